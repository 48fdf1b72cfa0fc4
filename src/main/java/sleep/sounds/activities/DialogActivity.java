/*
 * Shows a rating prompt that scales in from nothing, and counts each opening in the "sounds"
 * preferences. Checking the yes box opens the store page for this package and sets
 * "ratingComplete". Checking the no box closes the dialog. onResume reads that flag, so when the
 * user comes back from the store the dialog switches to a thank-you text, shrinks after one second
 * and finishes after 1.5 seconds.
 */
package sleep.sounds.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import sleep.sounds.R;

public class DialogActivity extends Activity {
    CheckBox rateYesBox;
    CheckBox rateNoBox;
    TextView titleView;
    TextView textView;
    Handler handler;
    SharedPreferences prefs;
    LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // The same still animation is used for entering and leaving, so the system's window
        // transition is replaced by the scale animation below.
        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        prefs = getSharedPreferences("sounds", MODE_PRIVATE);
        // Counts every time this dialog opens, in the "sounds" preferences where MainActivity
        // reads it.
        prefs.edit().putInt("ratingDialogs", prefs.getInt("ratingDialogs", 0) + 1).apply();

        contentLayout = findViewById(R.id.llvContent);
        rateYesBox = findViewById(R.id.cbRateYes);
        rateNoBox = findViewById(R.id.cbRateNo);
        titleView = findViewById(R.id.tvTitle);
        textView = findViewById(R.id.tvText);

        // Scale starts at zero so the two animate calls grow the panel to full size over 500 ms;
        // both calls go to the view's single animator, so they run together.
        contentLayout.setScaleX(0);
        contentLayout.setScaleY(0);
        contentLayout.animate().scaleX(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
        contentLayout.animate().scaleY(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);

        // Only the literal phrase "This app" in the layout text is swapped for the app name; text
        // without that phrase is shown unchanged.
        textView.setText(textView.getText().toString().replace( "This app",getResources().getString(R.string.app_name)));

        final String packageName = getPackageName();
        // Created on the main thread in onCreate, so the delayed finish posted in onResume runs on
        // the UI thread.
        handler = new Handler();

        rateYesBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // onClick fires on every toggle, so the store is opened only when the box becomes
                // checked and unchecking does nothing.
                if (rateYesBox.isChecked()) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    // The flag is written right after launching the store, so onResume sees it
                    // when the user returns to this activity.
                    prefs.edit().putBoolean("ratingComplete", true).apply();
                }
            }
        });

        rateNoBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rateNoBox.isChecked()) {
                    finish();
                }
            }
        });

        String ratingTitle = getResources().getString(R.string.rating_title);

        // The title resource holds a backslash followed by n, and this step turns each such
        // two-character pair into a real line break.
        if (System.getProperty("line.separator") != null) {
            ratingTitle = ratingTitle.replace("\\n",
                    System.getProperty("line.separator"));
        }

        titleView.setText(ratingTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate never clears this flag, so once it is set, any later resume of this dialog goes
        // straight to the thank-you and close sequence.
        if (prefs.getBoolean("ratingComplete", false)) {
            textView.setText(getResources().getString(R.string.thanks));
            titleView.setText("");
            rateNoBox.setVisibility(View.INVISIBLE);

            // The shrink starts at 1000 ms and lasts 500 ms, so it ends just as the finish posted
            // for 1500 ms runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    contentLayout.animate().scaleX(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                    contentLayout.animate().scaleY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                }
            }, 1000);

            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 1500);
        }
    }
}
