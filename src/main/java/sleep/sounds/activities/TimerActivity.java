/*
 * Sleep timer picker with eleven radio buttons, from 0 to 180 minutes. selectMinutes writes the
 * value to the "timer" preference at once and checks only the matching button, found by building
 * the id name "rb<minutes>Minutes". An incoming "checked" extra preselects a button at open. A tap
 * outside the panel writes selectedMinutes to "timer" and closes, while OK closes with RESULT_OK
 * and an empty intent.
 */
package sleep.sounds.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import sleep.sounds.R;

public class TimerActivity extends Activity {
    LinearLayout mainLayout = null;
    RadioButton zeroMinutesButton = null;
    RadioButton fiveMinutesButton = null;
    RadioButton tenMinutesButton = null;
    RadioButton fifteenMinutesButton = null;
    RadioButton twentyMinutesButton = null;
    RadioButton thirtyMinutesButton = null;
    RadioButton fortyFiveMinutesButton = null;
    RadioButton sixtyMinutesButton = null;
    RadioButton ninetyMinutesButton = null;
    RadioButton twoHoursButton = null;
    RadioButton threeHoursButton = null;
    Button okButton = null;
    SharedPreferences prefs = null;
    /**
     * Assigned only from the "checked" extra, and 0 when the extra is absent.
     */
    int selectedMinutes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        setContentView(R.layout.activity_timer);

        prefs = getSharedPreferences("sounds", MODE_PRIVATE);

        mainLayout = findViewById(R.id.llMain);
        okButton = findViewById(R.id.btOk);
        zeroMinutesButton = findViewById(R.id.rb0Minutes);
        fiveMinutesButton = findViewById(R.id.rb5Minutes);
        tenMinutesButton = findViewById(R.id.rb10Minutes);
        fifteenMinutesButton = findViewById(R.id.rb15Minutes);
        twentyMinutesButton = findViewById(R.id.rb20Minutes);
        thirtyMinutesButton = findViewById(R.id.rb30Minutes);
        fortyFiveMinutesButton = findViewById(R.id.rb45Minutes);
        sixtyMinutesButton = findViewById(R.id.rb60Minutes);
        ninetyMinutesButton = findViewById(R.id.rb90Minutes);
        twoHoursButton = findViewById(R.id.rb120Minutes);
        threeHoursButton = findViewById(R.id.rb180Minutes);

        // An empty listener keeps taps inside the panel from reaching mainLayout, which would set
        // the timer and close.
        findViewById(R.id.llTimerDuration).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // select the user's current timer setting
        if (getIntent().hasExtra("checked")) {
            // The extra must be one of the eleven button values so that selectMinutes finds a
            // view. This call also writes that value to "timer" as soon as the dialog opens.
            selectMinutes(getIntent().getExtras().getInt("checked"));
            selectedMinutes = getIntent().getExtras().getInt("checked");
        }

        mainLayout.setOnClickListener(new View.OnClickListener() { // set the timer
            public void onClick(View v) {
                // Writes selectedMinutes, which comes only from the extra, rather than the last
                // button tapped.
                prefs.edit().putInt("timer", selectedMinutes).apply();
                finish();
            }
        });

        // Each button passes the minutes that also appear in its id name, which the lookup in
        // selectMinutes depends on.
        zeroMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(0);
            }
        });

        fiveMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(5);
            }
        });

        tenMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(10);
            }
        });

        fifteenMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(15);
            }
        });

        twentyMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(20);
            }
        });

        thirtyMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(30);
            }
        });

        fortyFiveMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(45);
            }
        });

        sixtyMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(60);
            }
        });

        ninetyMinutesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(90);
            }
        });

        twoHoursButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(120);
            }
        });

        threeHoursButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMinutes(180);
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() { // just close the dialog
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The chosen value is already in preferences from selectMinutes, so the result
                // carries no data.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void selectMinutes(int minutes) {
        // Saving on each tap keeps the choice even if the dialog is left with the back key.
        prefs.edit().putInt("timer", minutes).apply(); // make it so

        // Every button is unchecked first, so only the one matched below stays checked.
        zeroMinutesButton.setChecked(false);
        fiveMinutesButton.setChecked(false);
        tenMinutesButton.setChecked(false);
        fifteenMinutesButton.setChecked(false);
        twentyMinutesButton.setChecked(false);
        thirtyMinutesButton.setChecked(false);
        fortyFiveMinutesButton.setChecked(false);
        sixtyMinutesButton.setChecked(false);
        ninetyMinutesButton.setChecked(false);
        twoHoursButton.setChecked(false);
        threeHoursButton.setChecked(false);

        // For example, 120 builds "rb120Minutes", which is the id of twoHoursButton.
        String resourceName = "rb" + String.valueOf(minutes) + "Minutes";
        int buttonId = getResources().getIdentifier(resourceName, "id", getPackageName());
        ((RadioButton)findViewById(buttonId)).setChecked(true);
    }
}
