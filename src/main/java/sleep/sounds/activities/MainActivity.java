/*
 * Drives the main screen: a 17-by-3 grid of sound buttons, a pause/play control, a mixer counter,
 * the sleep timer, purchases and ads. onCreate fills the button, animator, timer-label and handler
 * grids that SoundClickListener, CountdownRunnable and RepeatAnimatorListener index by row and
 * column, then binds PlayerService. Once it connects, restoreSounds replays the saved selection by
 * clicking buttons. The static flags userTapEnabled, autoPausing and restoringSounds tell click
 * handlers whether the user or this code clicked. Paused state lives in the "isPaused" preference.
 * An owned purchase or promotion runs showProStars, whose repository flags then switch off ads and
 * premium previews.
 */
package sleep.sounds.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.callbacks.PlayerCallback;
import app.data.SoundRepository;
import sleep.sounds.R;
import sleep.sounds.extra.ForegroundTracker;
import sleep.sounds.extra.SoundManager;
import sleep.sounds.services.PlayerService;

/**
 * Also the billing listener: the client built in onCreate reports purchase flow results to
 * onPurchasesUpdated.
 */
public class MainActivity
        extends AppCompatActivity implements PlayerCallback, PurchasesUpdatedListener {
    /**
     * Assigned in onCreate after the sound list is populated, and read through getInstance.
     */
    private static MainActivity instance;
    /**
     * False while this code clicks buttons itself. SoundClickListener then skips the favorite
     * reset, analytics and auto-resume, and updateMixerIcon skips auto-pausing. The pause/play
     * handler sets it false on entry and true on exit, so a caller that needs it false must set it
     * again after such a click.
     */
    public static boolean userTapEnabled = true;
    /**
     * True only around the pause/play clicks in restoreSounds, so the pause path keeps the
     * notification up.
     */
    public static boolean restoringSounds;
    /**
     * Set true when playback resumes and false on pause or in stopPlayback; refreshPlayer does
     * nothing while it is false.
     */
    public static boolean playing;
    TextView mixerCountText = null;
    HorizontalScrollView scrollView = null;
    LinearLayout bannerContainer = null;
    ImageView backgroundImage = null;
    ImageView backgroundActiveImage = null;
    ImageView splashImage = null;
    public ImageButton pausePlayButton = null;
    public ImageButton favoritesButton = null;
    public ImageButton addFeaturesButton = null;
    public ImageButton recommendButton = null;
    public ImageButton mixerButton = null;
    public TextView timerText = null;
    public ImageButton timerButton = null;
    Handler uiHandler = null;
    /**
     * State of the background pulse loop posted on uiHandler. alphaRising and lastAlpha detect the
     * peak, while pulsePeriod and pulseStartTime define the cosine wave.
     */
    boolean alphaRising = true;
    float pulsePeriod = 1000;
    float lastAlpha = 0;
    long pulseStartTime = 0;
    /**
     * Time playback last started. The pause path shows an interstitial only when more than 60000
     * ms have passed since then.
     */
    long lastAdTime = 0;
    long elapsedPulse = 0;
    /**
     * Set when the favorites screen opens. Request code 3 clears it unless returningFromFavorites
     * is set, in which case that flag is cleared instead.
     */
    public boolean awaitingFavoritesResult = false;
    public boolean returningFromFavorites = false;
    public static ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    public static int historyPosition = 0;
    /**
     * Cleared around restoreSounds' pause/play clicks. Inside that handler userTapEnabled is
     * always false, so this flag alone decides whether a pause may show an interstitial.
     */
    public static boolean autoPausing = true;
    
    /**
     * Grids are indexed [row - 1][column - 1] for rows 1 to 17 and columns 1 to 3. The matching
     * sound is list index (row - 1) * 3 + column - 1, so row 4, column 2 is sound 10.
     */
    public AnimatorSet[][] soundAnimators;
    public TextView[][] soundTimerViews;
    /**
     * One handler per cell carries only that cell's countdown, so clearing its callbacks cancels
     * just that preview.
     */
    public Handler[][] soundHandlers;
    
    public ImageButton[][] soundButtons;

    /**
     * Null until onServiceConnected and again after unbindPlayerService, which is why most uses
     * check it first.
     */
    public PlayerService playerService = null;
    Intent serviceIntent = null;
    SharedPreferences prefs = null;
    FirebaseAnalytics firebaseAnalytics;
    InterstitialAd adInterstitial;

    private BillingClient billingClient;
    /**
     * Filled by queryPurchases with the product details list. startPurchase casts each entry back
     * to SkuDetails and returns early while the list is still null.
     */
    public static List purchases;

    String licenseKeyHead = "MIIBIiKMLooshrzA5d3DPKMTRSZXIA9UCILPMrYIGTPUokUXsWUWCdrrF91wdB7NlBZ9JRGlnLAxiwz5Iff9KfYlomBnBmjv";
    String licenseKeyTail = "RHnIimfMrkKooYwFwRqUIj277Vdiay9WAU+E0Ij4hPo8Y+FwSAWrCS9NFQ99oSNgQsrInVPC4kK/rqwMELyzch/FZMbp0OaV/VtcsZ/WeDRV/Uzvn4fhR8RfQSpKLgLV5Imnuwxm0oU2vgHo8pQSbyEGV2SDBWPQFrzrZkr9TtQZfAFdhkvbR1SMpEladn5tsRBFJNK";

    /**
     * Unlocks the full version in the UI: sets the repository's ready, paused and active flags,
     * hides the banner and add-features button, and shows the recommend button. With ready true,
     * later banner and interstitial loads are skipped. With the paused flag set, premium cells no
     * longer start the 60-second countdown.
     */
    private void showProStars() {

        SoundRepository.getInstance().setReady(true);
        SoundRepository.getInstance().setPaused(true);
        SoundRepository.getInstance().setActive(true);
        bannerContainer.setVisibility(View.GONE);
        addFeaturesButton.setVisibility(View.GONE);
        recommendButton.setVisibility(View.VISIBLE);
        // Repaints only premium cells, mapping list index to cell by i / 3 and i % 3. Sound 10
        // lands at [3][1], and gets the active rune if it is playing.
        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            if (SoundRepository.getInstance().getSounds().get(i).isPremiumFlag()) {
                int r = i / 3;
                int c = i % 3;
                if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                    soundButtons[r][c].setBackgroundResource(R.drawable.star_rune_active);
                } else
                    soundButtons[r][c].setBackgroundResource(R.drawable.star_rune);
            }
        }
    }

    /**
     * Hides the notification only when the service is bound. playing is cleared either way, which
     * turns refreshPlayer into a no-op.
     */
    private void stopPlayback() {
        if (playerService != null) {
            playerService.hideNotification();
        }
        playing = false;
    }

    /**
     * Asks the billing client asynchronously for details of the single product id
     * "sleep.sounds.full". The callback runs later and acts only on an OK result with a non-null
     * list.
     */
    private void queryPurchases() {
        List<String> skuList = new ArrayList<>();
        skuList.add("sleep.sounds.full");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    // Kept for startPurchase, which needs these details objects to launch the
                    // purchase flow.
                    purchases = list;
                    for (int i = 0; i < list.size(); i++) {
                        String sku = list.get(i).c();
                        String name = list.get(i).b();
                        String discount = list.get(i).a();
                        if ("sleep.sounds.full".equals(sku)) {
                            // A "%%" in the value read into discount marks a promotion. The first
                            // time it is seen, the preference is set and the stars are shown.
                            // Later responses without it only clear the preference; the UI is not
                            // reverted here.
                            if (discount.contains("%%")) {
                                if (!prefs.getBoolean("hasPromotion", false)) {
                                    prefs.edit().putBoolean("hasPromotion", true).apply();
                                    showProStars();
                                }
                            } else if (prefs.getBoolean("hasPromotion", false)) {
                                prefs.edit().putBoolean("hasPromotion", false).apply();
                            }
                            SoundRepository.getInstance().setProductName(name);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds at most one banner. It runs only while the repository is not ready and no child tagged
     * "banner" exists, so repeated checkPurchases calls from onResume don't stack views. The
     * container becomes visible only if an ad loads before the full version is unlocked, and is
     * hidden again when loading fails.
     */
    private void loadBanner() {

        if (!SoundRepository.getInstance().isReady() && bannerContainer.findViewWithTag("banner") == null) {
            AdView bnr = new AdView(this.getApplicationContext());
            bnr.setTag("banner");
            bnr.setAdSize(AdSize.BANNER);
            bnr.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            bnr.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    if (SoundRepository.getInstance().isReady()) {
                        return;
                    }
                    bannerContainer.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    bannerContainer.setVisibility(View.GONE);
                }
            });
            bannerContainer.addView(bnr);
            final AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("FE8AD8A28B90EDF7E7614219AF199C19");
            builder.addTestDevice("ED612A992DE477167A33FAB15E8CF81F");
            AdRequest adRequest = builder.build();
            // Initialization runs right before the first load and, because of the tag check above,
            // only when the banner is first created.
            MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
            bnr.loadAd(adRequest);
        }
    }

    /**
     * Synchronized static accessor for the activity stored in onCreate; it returns null before the
     * first onCreate.
     */
    public static synchronized MainActivity getInstance() {
        return instance;
    }

    /**
     * Runs a synchronous purchase query on the connected billing client and unlocks the UI when an
     * owned purchase's d() value matches "sleep.sounds.full". Only if that left the repository not
     * ready are product details queried, which may still unlock through a promotion, and a banner
     * loaded. Called from onBillingSetupFinished and from onResume once the client is ready.
     */
    private void checkPurchases() {

        Purchase.PurchasesResult skuResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> skuResults = skuResult.getPurchasesList();
        for (Purchase purchase : skuResults) {
            if (purchase.d().equals("sleep.sounds.full")) {
                showProStars();
            }
        }
        if (!SoundRepository.getInstance().isReady()) {
            queryPurchases();
            loadBanner();
        }
    }

    /**
     * Builds an interstitial request with an empty extras bundle for the AdMob adapter and loads
     * it into adInterstitial, which must already exist. onCreate creates it first, and its
     * onAdClosed calls this again so a fresh ad is ready for the next pause.
     */
    private void loadInterstitial() {
        if (prefs == null) {
            prefs = getSharedPreferences("soundMeter", MODE_PRIVATE);
        }
        Bundle extras = new Bundle();
        final AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        builder.addTestDevice("ED612A992DE477167A33FAB15E8CF81F");
        builder.addTestDevice("14A6450DFA164AA587F92599615C2EBE");
        builder.addTestDevice("53B410845AC172427307D3DD024DA576");
        builder.addTestDevice("D576C408A03A1144D5785A194F5828E6");
        builder.addTestDevice("ED612A992DE477167A33FAB15E8CF81F");
        AdRequest adRequest = builder.build();
        adInterstitial.loadAd(adRequest);
    }

    //Restore the saved active sounds and the paused state
    public void restoreSounds() {
        String[] sounds;
        String savedSounds;
        // The saved list is read before stopAllSounds and written back after it, because each
        // stopping click calls SoundManager.saveState. The value parsed below is the one read
        // here.
        savedSounds = prefs.getString("soundsActive", "");
        stopAllSounds();
        prefs.edit().putString("soundsActive", savedSounds).apply();
        // Set after stopAllSounds, which turns the flag back on when it finishes. This makes the
        // replay clicks programmatic: no analytics, no favorite reset, no auto-resume.
        userTapEnabled = false;
        // The stored list ends with a comma that is cut before splitting, so "3,12," becomes "3"
        // and "12". An empty preference gives no ids.
        if (prefs.getString("soundsActive", "").length() > 0)
            sounds = prefs.getString("soundsActive", "").substring(0, prefs.getString("soundsActive", "").length()-1).split(",");
        else sounds = new String[0];

        for (int i = 0; i < sounds.length; i++) {
            for (int j = 0; j < SoundRepository.getInstance().getSounds().size(); j++) {
                // Each id is matched against every sound's getId. The sound's 1-based group and
                // position then pick the button to click, and break stops at the first match.
                if (!sounds[i].equals("") && Integer.parseInt(sounds[i]) == SoundRepository.getInstance().getSounds().get(j).getId()) {
                    soundButtons[SoundRepository.getInstance().getSounds().get(j).getGroup() - 1][SoundRepository.getInstance().getSounds().get(j).getPosition() - 1].performClick();
                    if (prefs.getBoolean("isPaused", false))
                        SoundRepository.getInstance().getSounds().get(j).setMuted(false);
                    else
                        SoundRepository.getInstance().getSounds().get(j).setMuted(true);
                    break;
                }
            }
        }
        // The clicks below rely on pause/play toggling the "isPaused" preference. If the saved
        // state is paused, the preference is forced false, so one click takes the pause path and
        // leaves it true. If it is playing, the preference is forced true, and three clicks go
        // play, pause, play, ending with playback running. autoPausing false keeps those pause
        // paths from showing an interstitial, and restoringSounds keeps them from hiding the
        // notification.
        restoringSounds = true;
        if (prefs.getBoolean("isPaused", false)) {
            prefs.edit().putBoolean("isPaused", false).apply();
            autoPausing = false;
            pausePlayButton.performClick();
            autoPausing = true;
        } else {
            prefs.edit().putBoolean("isPaused", true).apply();
            autoPausing = false;
            pausePlayButton.performClick();
            pausePlayButton.performClick();
            pausePlayButton.performClick();
            autoPausing = true;
        }
        restoringSounds = false;
        userTapEnabled = true;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
     * serviceConnection, so playerService stays null until then.
     */
    public void bindPlayerService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //Handle results from the timer, mixer, favorites and features screens
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match the startActivityForResult calls in onCreate: 1 timer, 3 favorites
        // and 4 features here, with 2 for the mixer handled after the switch.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The timer screen stores its choice in the "timer" preference. A nonzero
                    // value is shown in timerText, passed to the repository and started on the
                    // service. Zero hides the label, clears the repository value and cancels every
                    // pending message on the service's timer handler. Both branches assume the
                    // service is bound.
                    if (prefs.getInt("timer", 0) != 0) {
                        timerText.setVisibility(View.VISIBLE);
                        timerButton.setVisibility(View.GONE);
                        timerText.setText(String.valueOf(prefs.getInt("timer", 0)));
                        SoundRepository.getInstance().setTimerMinutes(Integer.parseInt(timerText.getText().toString()));
                        playerService.startTimer();
                    } else {
                        timerText.setVisibility(View.GONE);
                        timerButton.setVisibility(View.VISIBLE);
                        SoundRepository.getInstance().setTimerMinutes(0);
                        playerService.timerHandler.removeCallbacksAndMessages(null);
                        refreshPlayer();
                    }
                }
                break;
            case 3:
                if (!returningFromFavorites) {
                    awaitingFavoritesResult = false;
                } else {
                    returningFromFavorites = false;
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    // The features screen returns the chosen product id under "purchaseSelection";
                    // data must be non-null on RESULT_OK.
                    String sku = data.getStringExtra("purchaseSelection");
                    startPurchase(sku);
                }
                break;

        }
        // On RESULT_OK, each index in the "deleted" list is clicked once to stop that sound,
        // mapped as index / 3 and index % 3, so index 8 is cell [2][2]. The current volumes are
        // then saved.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                for (int i = 0; i < data.getExtras().getIntegerArrayList("deleted").size(); i++) {
                    int c = data.getExtras().getIntegerArrayList("deleted").get(i) % 3;
                    int r = data.getExtras().getIntegerArrayList("deleted").get(i) / 3;
                    soundButtons[r][c].performClick();
                }
                saveVolumes(prefs);
            } else {
                // On cancel, the saved volumes replace the mixer's edits. Each deleted index is
                // clicked twice, running the stop and start paths and leaving its playing flag as
                // before. Missing extras throw NullPointerException, which is caught so the volume
                // push below still runs.
                restoreVolumes(prefs);
                try {
                    if (data != null) {
                        if (data.getExtras().getIntegerArrayList("deleted") != null) {
                            for (int i = 0; i < data.getExtras().getIntegerArrayList("deleted").size(); i++) {
                                int c = data.getExtras().getIntegerArrayList("deleted").get(i) % 3;
                                int r = data.getExtras().getIntegerArrayList("deleted").get(i) / 3;
                                soundButtons[r][c].performClick();
                                soundButtons[r][c].performClick();
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Pushes the restored volumes to the sound manager for every sound still playing;
                // this assumes the service is bound.
                for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
                    if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                        playerService.soundManager.setSoundVolume(SoundRepository.getInstance().getSounds().get(i).getId(), SoundRepository.getInstance().getSounds().get(i).getVolume());
                    }
                }
            }
        }
    }

    private final String LICENSE_KEY = licenseKeyHead + SoundRepository.getInstance().getKeyPart() + licenseKeyTail;

    //-----Main app start-----//

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The "sounds" preferences file holds the state read here and by the click handlers.
        prefs = this.getSharedPreferences("sounds", Context.MODE_PRIVATE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The activity is the purchases listener, so purchase flow results reach
        // onPurchasesUpdated.
        BillingClient.Builder builderBilling = BillingClient.newBuilder(this);
        builderBilling.setListener(this);
        builderBilling.enablePendingPurchases();
        billingClient = builderBilling.build();

        // The connection is asynchronous, so onResume usually finds the client not yet ready and
        // this callback performs the first checkPurchases. It is skipped when a promotion is
        // recorded, because showProStars then runs from the preference further down.
        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (!prefs.getBoolean("hasPromotion", false)) checkPurchases();
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                            }
                        });

        // Programmatic clicks during setup are kept from acting as user taps until the flag is set
        // back near the end of onCreate.
        userTapEnabled = false;
        serviceIntent = new Intent(this, PlayerService.class);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Connection callbacks run on the main thread, so onServiceConnected fires only after
        // onCreate returns and the grids built below exist; restoreSounds depends on them.
        bindPlayerService();
        createNotificationChannel(this);
        setContentView(R.layout.activity_main);
        scrollView = findViewById(R.id.svSounds);

        LinearLayout llSounds = findViewById(R.id.llSounds);
        LinearLayout llColumn1 = findViewById(R.id.llColumn1);
        LinearLayout llColumn2 = findViewById(R.id.llColumn2);
        LinearLayout llColumn3 = findViewById(R.id.llColumn3);
        LinearLayout llColumn4 = findViewById(R.id.llColumn4);
        LinearLayout llColumn5 = findViewById(R.id.llColumn5);
        LinearLayout llColumn6 = findViewById(R.id.llColumn6);
        LinearLayout llColumn7 = findViewById(R.id.llColumn7);
        LinearLayout llColumn8 = findViewById(R.id.llColumn8);
        LinearLayout llControls = findViewById(R.id.llControls);
        bannerContainer = findViewById(R.id.llBannerAd);

        LinearLayout llRate = findViewById(R.id.llRate);
        Button btRatePositive = findViewById(R.id.btRatePositive);
        Button btRateLater = findViewById(R.id.btRateLater);
        Button btRateNegative = findViewById(R.id.btRateNegative);
        backgroundImage = findViewById(R.id.ivBackground);
        backgroundActiveImage = findViewById(R.id.ivBackground_active);
        splashImage = findViewById(R.id.ivSplash);

        // The splash is hidden after 4000 ms or at the first tap on it, whichever comes first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashImage.setVisibility(View.GONE);
            }
        }, 4000);
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splashImage.setVisibility(View.GONE);
            }
        });

        if (SoundRepository.getInstance().isReady()) bannerContainer.setVisibility(View.GONE);

        // Any timer from an earlier session is reset, so the timer label starts hidden.
        prefs.edit().putInt("timer", 0).apply();
        SoundRepository.getInstance().loadFavorites(prefs);
        // The sound list must be populated before the grid loop, which reads entries 0 to 50.
        // restoreVolumes also needs it, since it skips indexes beyond the list size.
        SoundRepository.getInstance().populateSounds(getApplicationContext());
        restoreVolumes(prefs);
        instance = this;
        Handler statusChecker = new Handler();
        Handler randomIcons = new Handler();
        uiHandler = new Handler();

        pausePlayButton = findViewById(R.id.ibPausePlay);
        favoritesButton = findViewById(R.id.ibFavorites);
        addFeaturesButton = findViewById(R.id.ibAddFeatures);
        recommendButton = findViewById(R.id.ibRecommend);
        mixerButton = findViewById(R.id.ibMixer);
        timerButton = findViewById(R.id.ibTimer);
        timerText = findViewById(R.id.tvTimer);
        mixerCountText = findViewById(R.id.tvMixer);

        if (timerText.getText().toString().equals("0")) {
            timerText.setVisibility(View.GONE);
            timerButton.setVisibility(View.VISIBLE);
        }

        // Launches are counted only on a fresh start, not on recreation with saved state. The
        // count drives the rating prompt at the end of onCreate.
        if (savedInstanceState == null) {
            prefs.edit().putInt("launchTimes", prefs.getInt("launchTimes", 0) + 1).apply();
        }

        // -1 means no favorite mix is playing; SoundClickListener writes -1 on every user tap.
        if (prefs.getInt("playingFavoriteId", -1) == -1) favoritesButton.setImageResource(R.drawable.favorites);
        else favoritesButton.setImageResource(R.drawable.favorites_playing);
        LinearLayoutManager horizontalManager = new LinearLayoutManager(getBaseContext());
        horizontalManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Parallax: both backgrounds shift left by 0.46 of the horizontal scroll, so scrolling 500
        // px moves them 230 px. The listener exists only from API 23, so older devices get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    backgroundImage.setTranslationX(-0.46f * scrollX);
                    backgroundActiveImage.setTranslationX(-0.46f * scrollX);
                }
            });
        }
        // Cell layouts are looked up by generated names "llIb" + row + column, so row 12, column 3
        // gives "llIb123". Each gets a random left padding of 0 to 99 px and top padding of 0 to
        // 29 px to scatter the grid.
        RelativeLayout[][] ibLayouts = new RelativeLayout[17][3];
        for (int i = 1; i <= 17; i++) {
            for (int j = 1; j <= 3; j++) {
                String llIbid = "llIb" + i + j;
                int llIbresID = getResources().getIdentifier(llIbid, "id", getPackageName());
                ibLayouts[i - 1][j - 1] = findViewById(llIbresID);
                ibLayouts[i - 1][j - 1].setPadding(new Random().nextInt(100), new Random().nextInt(30), 0, 0);
            }
        }
        soundButtons = new ImageButton[17][3];
        soundAnimators = new AnimatorSet[17][3];
        soundTimerViews = new TextView[17][3];
        soundHandlers = new Handler[17][3];
        for (int i = 1; i <= 17; i++) {
            for (int j = 1; j <= 3; j++) {
                final int row = i;
                final int col = j;
                String idString = "ib" + row + col;
                int resID = getResources().getIdentifier(idString, "id", getPackageName());
                soundButtons[row - 1][col - 1] = findViewById(resID);
                String timerId = "tv" + row + col;
                int timerResId = getResources().getIdentifier(timerId, "id", getPackageName());
                soundTimerViews[row - 1][col - 1] = findViewById(timerResId);
                soundHandlers[row - 1][col - 1] = new Handler();
                // Premium cells get the pro rune only while the repository's paused flag is clear,
                // the same condition SoundClickListener uses for the 60-second preview.
                if (SoundRepository.getInstance().getSounds().get((row - 1) * 3 + col - 1).isPremiumFlag() && !SoundRepository.getInstance().isPaused())
                    soundButtons[row - 1][col - 1].setBackgroundResource(R.drawable.star_rune_pro);
                soundButtons[row - 1][col - 1].setImageResource(getResources().getIdentifier(SoundRepository.getInstance().getSounds().get((row - 1) * 3 + col - 1).getResourceName(), "drawable", getPackageName()));
                soundAnimators[row - 1][col - 1] = new AnimatorSet();
                // The two playSequentially calls share no link, so the X and Y pairs run together.
                // setDuration gives each child 2000 ms, producing a pulse up to 1.1 over two
                // seconds and back to 1 over the next two.
                soundAnimators[row - 1][col - 1].playSequentially(ObjectAnimator.ofFloat(ibLayouts[row - 1][col - 1], "scaleX", 1.1f), ObjectAnimator.ofFloat(ibLayouts[row - 1][col - 1], "scaleX", 1f));
                soundAnimators[row - 1][col - 1].playSequentially(ObjectAnimator.ofFloat(ibLayouts[row - 1][col - 1], "scaleY", 1.1f), ObjectAnimator.ofFloat(ibLayouts[row - 1][col - 1], "scaleY", 1));
                soundAnimators[row - 1][col - 1].setInterpolator(new AccelerateDecelerateInterpolator());
                soundAnimators[row - 1][col - 1].setDuration(2000);
                final int soundIndex = (row - 1) * 3 + col - 1;

                // Each cell gets its own listener holding its sound index and 1-based row and
                // column, which CountdownRunnable and RepeatAnimatorListener read back.
                soundButtons[row - 1][col - 1].setOnClickListener(new SoundClickListener(this, soundIndex, row, col));
            }
        }

        //Start playing or pause sounds
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {

                if (playerService != null && playerService.isFading) {
                    playerService.cancelFade();
                }
                // Stays false for the whole handler, so clicks and icon updates it triggers count
                // as programmatic.
                userTapEnabled = false;
                if (SoundRepository.getInstance().getSounds().size() == 0)
                    SoundRepository.getInstance().populateSounds(getApplicationContext());
                // The preference holds the state before this tap: true means resume, false means
                // pause. It is flipped only after both branches below.
                if (prefs.getBoolean("isPaused", false)) {
                    pausePlayButton.setImageResource(R.drawable.pause);

                    for (int i = 0; i < 17; i++) {
                        for (int j = 0; j < 3; j++) {
                            int soundIndex = i * 3 + j;
                            // start() then end() snaps the animator to its final values before the
                            // repeat listener is attached, so the loop restarts from scale 1.
                            // Muted sounds still animate but are not played.
                            if (SoundRepository.getInstance().getSounds().get(soundIndex).isPlaying() && soundAnimators[i][j] != null) {
                                soundAnimators[i][j].start();
                                soundAnimators[i][j].end();
                                final int finalI = i;
                                final int finalJ = j;
                                soundAnimators[i][j].addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        soundAnimators[finalI][finalJ].start();
                                    }
                                });
                                soundAnimators[i][j].start();
                                if (!SoundRepository.getInstance().getSounds().get(soundIndex).isMuted() && playerService != null) {
                                    playerService.soundManager.playSound(getBaseContext(), SoundRepository.getInstance().getSounds().get(soundIndex).getId());
                                }
                            }
                        }
                    }
                } else {
                    pausePlayButton.setImageResource(R.drawable.play);
                    for (int i = 0; i < 17; i++) {
                        for (int j = 0; j < 3; j++) {
                            int index = i * 3 + j;
                            if (SoundRepository.getInstance().getSounds().get(index).isPlaying()) {
                                // Listeners are removed first so end() does not restart the loop;
                                // start() then end() leaves the cell at its final scale of 1.
                                soundAnimators[i][j].removeAllListeners();
                                soundAnimators[i][j].end();
                                soundAnimators[i][j].start();
                                soundAnimators[i][j].end();

                            }
                        }
                    }
                    // During restoreSounds the notification is left up.
                    if (playerService != null && !restoringSounds) {
                        playerService.hideNotification();
                    }

                    // An interstitial needs all of these: the app in the background, a user or
                    // auto pause, the full version not unlocked, a loaded ad, and more than 60000
                    // ms since playback last started. Pausing 30 s after pressing play shows
                    // nothing.
                    if (!ForegroundTracker.isForeground) {
                        if ((userTapEnabled || autoPausing) && !SoundRepository.getInstance().isReady()) {
                            if (adInterstitial.isLoaded()) {
                                long now = System.currentTimeMillis();
                                if (now - lastAdTime > 60000) {
                                    adInterstitial.show();
                                }
                            }
                        }
                    }
                }
                // Sound manager playback is synced and state saved only while the service is
                // bound.
                if (playerService != null) {
                    playerService.soundManager.syncPlayback();
                    SoundManager.saveState(prefs);
                }
                // Flips the preference; when resuming, it also stamps lastAdTime and starts the
                // background pulse every 50 ms.
                if (prefs.getBoolean("isPaused", false)) {
                    prefs.edit().putBoolean("isPaused", false).apply();
                    playing = true;
                    lastAdTime = System.currentTimeMillis();
                    elapsedPulse = System.currentTimeMillis();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            elapsedPulse = System.currentTimeMillis() - pulseStartTime;
                            // Alpha follows (cos(6.28·t/period) + 1) / 8 + 0.75, which ranges from
                            // 0.75 to 1. At t = 0 it is 1, and at half a period it is about 0.75.
                            backgroundImage.setAlpha(((float) Math.cos(elapsedPulse / pulsePeriod * 6.28) + 1) / 8 + 0.75f);
                            // Once alpha falls while rising, a peak has passed: a new period of
                            // 5000 to 14999 ms is drawn and the wave restarts at 1. The falling
                            // phase ends at the next rise, so cycle lengths vary.
                            if (alphaRising) {
                                if (backgroundImage.getAlpha() - lastAlpha < 0) {
                                    pulsePeriod = new Random().nextInt(10000) + 5000;
                                    pulseStartTime = System.currentTimeMillis();
                                    alphaRising = false;
                                }
                            } else {
                                if (backgroundImage.getAlpha() - lastAlpha > 0) {
                                    alphaRising = true;
                                }
                            }
                            lastAlpha = backgroundImage.getAlpha();
                            uiHandler.postDelayed(this, 50);
                        }
                    }, 50);
                } else {
                    // Pausing stops the pulse by clearing every callback on uiHandler, which
                    // carries only this loop, and resets the background to full opacity.
                    prefs.edit().putBoolean("isPaused", true).apply();
                    backgroundImage.setAlpha(1f);
                    uiHandler.removeCallbacksAndMessages(null);
                }

                refreshPlayer();
                userTapEnabled = true;
            }
        });
        // The timer icon and the minutes label both open the timer screen with the current value,
        // under request code 1.
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {

                Intent timerIntent = new Intent(MainActivity.this, TimerActivity.class);
                timerIntent.putExtra("checked", prefs.getInt("timer", 0));
                startActivityForResult(timerIntent, 1);
            }
        });
        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {

                Intent timerIntent = new Intent(MainActivity.this, TimerActivity.class);
                timerIntent.putExtra("checked", prefs.getInt("timer", 0));
                startActivityForResult(timerIntent, 1);
            }
        });
        mixerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {

                Intent myIntent = new Intent(MainActivity.this, MixerActivity.class);
                startActivityForResult(myIntent, 2);
            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {

                // Set before the favorites screen opens; request code 3 in onActivityResult clears
                // it.
                awaitingFavoritesResult = true;
                Intent intent = new Intent(MainActivity.this, FavoritesActivity.class);
                startActivityForResult(intent, 3);
            }
        });
        addFeaturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                Intent intent = new Intent(MainActivity.this, FeaturesActivity.class);
                startActivityForResult(intent, 4);
            }
        });
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                // Shares a fixed plain-text message through the system chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBodyText = "Sleep Sounds for Android -> https://play.google.com/store/apps/details?id=sleep.sounds";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.recommend)));
            }
        });

        // Runs while userTapEnabled is still false, so an empty selection does not trigger a pause
        // click during setup.
        updateMixerIcon();
        userTapEnabled = true;

        // A recorded promotion unlocks the UI without waiting for billing.
        if (prefs.getBoolean("hasPromotion", false)) showProStars();

        // The interstitial is created even when the full version is unlocked, but loaded only
        // otherwise. Closing one loads the next.
        adInterstitial = new InterstitialAd(this);
        adInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        adInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });
        if (!SoundRepository.getInstance().isReady()) loadInterstitial();
        // The rating prompt opens when launchTimes + 2 equals 2^(ratingDialogs + 2), while
        // ratingDialogs is under 5 and rating is not complete. That gives launches 2, 6, 14, 30
        // and 62 for 0 to 4 earlier prompts.
        if ((prefs.getInt("launchTimes", 0) + 2L == (long) Math.pow(2, prefs.getInt("ratingDialogs", 0) + 2)) && !prefs.getBoolean("ratingComplete", false)) {
            if (prefs.getInt("ratingDialogs", 0) < 5) {
                startActivity(new Intent(this, DialogActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pulse loop stops first. The first stopPlayback hides the notification through the
        // still-bound service; the second only clears playing, since playerService is then null.
        uiHandler.removeCallbacksAndMessages(null);
        stopPlayback();
        unbindPlayerService();
        stopPlayback();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so onPostResume reads the extras of the latest launch.
        setIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Notification actions ask for a screen. The extra is removed before the click so a later
        // resume does not open the screen again.
        if (getIntent() != null && getIntent().hasExtra("fromNotification")) {
            String action = getIntent().getStringExtra("fromNotification");

            switch (action) {
                case "openTimer": {
                    getIntent().removeExtra("fromNotification");
                    timerButton.performClick();
                    break;
                }
                case "openAddFeatures": {
                    getIntent().removeExtra("fromNotification");
                    addFeaturesButton.performClick();
                    break;
                }
            }
        }
    }

    /**
     * On connection, the service is stored, given this activity, and the saved sounds are
     * restored. Disconnection leaves playerService as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) iBinder;
            playerService = binder.getService();
            playerService.setActivity(MainActivity.this);
            restoreSounds();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped on the first resume while billing is still connecting; onBillingSetupFinished
        // covers that case.
        if (billingClient.isReady()) {
            checkPurchases();
        }
        // The icon is re-synced with the stored pause state on every resume.
        if (prefs.getBoolean("isPaused", false)) {
            pausePlayButton.setImageResource(R.drawable.play);
        } else {
            pausePlayButton.setImageResource(R.drawable.pause);
        }
    }

    /**
     * Stops every playing sound by clicking its button with userTapEnabled false. The favorite is
     * kept, and updateMixerIcon does not auto-pause when the count hits zero. Each animator is
     * ended and stripped of listeners so no pulse restarts. It leaves userTapEnabled true.
     */
    public void stopAllSounds() {
        userTapEnabled=false;
        for (int i=0;i<SoundRepository.getInstance().getSounds().size(); i++){
            if(SoundRepository.getInstance().getSounds().get(i).isPlaying()){
                soundButtons[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].performClick();
                soundAnimators[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].end();
                soundAnimators[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].removeAllListeners();
            }
        }
        userTapEnabled = true;
    }

    public void refreshPlayer() {
        // No notification update while not playing. Exceptions from the service, including a null
        // one, are caught and printed.
        if (!playing) return;
        try {
            playerService.updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so the reference is cleared here; the null
     * check makes repeated calls do nothing.
     */
    public void unbindPlayerService() {
        if (playerService == null) return;
        unbindService(serviceConnection);
        playerService = null;
    }

    //Keep main mixer icon updated and pause playback when no sound is active
    public void updateMixerIcon() {
        // Counts playing sounds and shows the number only outside 1 to 5, where a numbered icon
        // covers it. With 7 playing, "7" shows beside the generic icon; with 3, the mixer3 icon
        // shows and the label is hidden.
        int playingCount = 0;
        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                playingCount++;
            }
        }
        mixerCountText.setText(String.valueOf(playingCount));
        if (playingCount > 5 || playingCount <= 0) {
            mixerCountText.setVisibility(View.VISIBLE);
        } else mixerCountText.setVisibility(View.GONE);
        // The pause click happens only when the preference says playing and the change came from a
        // user tap.
        if (playingCount == 0) {
            mixerButton.setImageResource(R.drawable.mixer0);
            if (!prefs.getBoolean("isPaused", false) && userTapEnabled)
                pausePlayButton.performClick();
        } else
            switch (playingCount) {
                case 1:
                    mixerButton.setImageResource(R.drawable.mixer1);
                    break;
                case 2:
                    mixerButton.setImageResource(R.drawable.mixer2);
                    break;
                case 3:
                    mixerButton.setImageResource(R.drawable.mixer3);
                    break;
                case 4:
                    mixerButton.setImageResource(R.drawable.mixer4);
                    break;
                case 5:
                    mixerButton.setImageResource(R.drawable.mixer5);
                    break;
                default:
                    mixerButton.setImageResource(R.drawable.mixer);
                    break;
            }
    }

    /**
     * Callable with any context. The channel is created without a sound, and creating it again
     * with the same id does not duplicate it.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, only on API 26+ where the class exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("RELAXING_SOUNDS_NOTIFICATION_CHANNEL", name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every sound's volume as a comma-separated list in list order, so 0.5 and 1.0 give
     * "0.5,1.0". An empty list stores an empty string.
     */
    public static void saveVolumes(SharedPreferences prefs) {
        String volumes = "";

        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            volumes += String.valueOf(SoundRepository.getInstance().getSounds().get(i).getVolume()) + ",";
        }
        if (!volumes.equals("")) {
            volumes = volumes.substring(0, volumes.length() - 1);
        }
        prefs.edit().putString("volumes", volumes).apply();
    }

    /**
     * Reads that list back by position, so entry i sets sound i's volume. Empty entries and
     * entries beyond the list size are skipped, so an empty preference changes nothing. A
     * non-numeric entry throws NumberFormatException.
     */
    public static void restoreVolumes(SharedPreferences prefs) {
        String[] volumes = prefs.getString("volumes", "").split(",");
        for (int i = 0; i < volumes.length; i++) {
            if (!volumes[i].equals("") && SoundRepository.getInstance().getSounds().size() > i)
                SoundRepository.getInstance().getSounds().get(i).setVolume(Float.valueOf(volumes[i]));
        }
    }

    /**
     * Looks up the cached details whose c() value equals the requested id, keeping the last match,
     * and launches the purchase flow. The outcome arrives in onPurchasesUpdated. Nothing happens
     * until queryPurchases has cached the list.
     */
    private void startPurchase(String sku) {
        if (purchases == null) return;
        SkuDetails details = null;
        for (int i = 0; i < purchases.size(); i++) {
            if (((SkuDetails) purchases.get(i)).c().equals(sku))
                details = (SkuDetails) purchases.get(i);
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(details);
        BillingFlowParams flowParams = builder.build();


        billingClient.launchBillingFlow(this, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.d().equals("sleep.sounds.full")) {
                    showProStars();
                }
            }
        }
    }

}
