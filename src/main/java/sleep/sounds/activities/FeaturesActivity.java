/*
 * Offers the full-feature purchase, with the product name from SoundRepository in the summary. OK
 * returns RESULT_OK with extra "purchaseSelection" set to "sleep.sounds.full". Cancel and a tap
 * outside the panel finish without setting a result, so the caller gets the default
 * RESULT_CANCELED.
 */
package sleep.sounds.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.SoundRepository;

import sleep.sounds.R;

public class FeaturesActivity extends Activity {
    Button okButton = null;
    Button cancelButton = null;
    LinearLayout mainLayout = null;
    TextView summaryView = null;
    /**
     * Holds "none" until OK replaces it.
     */
    String selectedPurchase = "none";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below Android O the dialog is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_features);

        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        okButton = findViewById(R.id.btOk);
        cancelButton = findViewById(R.id.btCancel);
        mainLayout = findViewById(R.id.llMain);
        LinearLayout noAdsLayout = findViewById(R.id.llAds);
        LinearLayout moreSoundsLayout = findViewById(R.id.llSounds);
        LinearLayout favoritesLayout = findViewById(R.id.llFavorites);
        summaryView = findViewById(R.id.tvFeaturesSum);

        // The summary shows the product's name from the store.
        summaryView.setText(SoundRepository.getInstance().getProductName());

        // An empty listener takes taps inside the panel, so they don't reach mainLayout, which
        // would close the dialog.
        findViewById(R.id.llAddFeatures).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Every OK returns this same product id, because there is no other choice to make.
                selectedPurchase = "sleep.sounds.full";
                returnIntent.putExtra("purchaseSelection", selectedPurchase);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no setResult, the caller sees RESULT_CANCELED and no purchase extra.
                finish();
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
