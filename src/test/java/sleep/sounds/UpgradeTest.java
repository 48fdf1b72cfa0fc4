/*
 * Checks MainActivity's free and paid paths against the billing, ads and analytics stubs. A test
 * unlocks the full version by adding its SKU to BillingClient.ownedSkus before Launch.start,
 * because the stub's queryPurchases answers from that static list. Without that SKU the app sees
 * no purchase, the stub ads never load and the analytics stub records each event name.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.SoundRepository;
import sleep.sounds.activities.FeaturesActivity;
import sleep.sounds.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void upgradeShowsTheStoreNameAndAPurchaseEndsUnpaid() {
        MainActivity main = Launch.start().get();
        main.addFeaturesButton.performClick();
        FeaturesActivity features = Launch.open(main, FeaturesActivity.class).get();
        // The stub's SkuDetails uses the SKU itself as the title, so the name shown must match the
        // repository's product name and not be empty.
        String name = ((TextView) features.findViewById(R.id.tvFeaturesSum)).getText().toString();
        assertFalse(name.isEmpty());
        assertEquals(SoundRepository.getInstance().getProductName(), name);

        features.findViewById(R.id.btOk).performClick();
        Launch.back(main, features);
        // The stub answers a billing flow with USER_CANCELED from a posted runnable; passing a
        // second lets such a callback run before the checks.
        Launch.pass(1000);
        main.soundButtons[15][0].performClick();
        assertEquals("the preview still counts down", View.VISIBLE, main.soundTimerViews[15][0].getVisibility());
        assertEquals(View.VISIBLE, main.addFeaturesButton.getVisibility());
    }

    @Test
    public void aBoughtFullVersionUnlocksEverything() {
        BillingClient.ownedSkus.add("sleep.sounds.full");
        MainActivity main = Launch.start().get();
        assertEquals(View.GONE, main.findViewById(R.id.llBannerAd).getVisibility());
        assertEquals(View.GONE, main.addFeaturesButton.getVisibility());
        assertEquals(View.VISIBLE, main.recommendButton.getVisibility());
        assertEquals(R.drawable.star_rune, shadowOf(main.soundButtons[15][0].getBackground()).getCreatedFromResId());

        main.soundButtons[15][0].performClick();
        // 61 s runs past the first minute, yet with the full version the sound still plays and
        // shows no countdown view, unlike the free preview above.
        Launch.pass(61000);
        assertTrue(SoundRepository.getInstance().getSounds().get(45).isPlaying());
        assertEquals(View.GONE, main.soundTimerViews[15][0].getVisibility());
    }

    @Test
    public void recommendSharesTheAppsText() {
        BillingClient.ownedSkus.add("sleep.sounds.full");
        MainActivity main = Launch.start().get();
        main.recommendButton.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must carry the app's package as an id= parameter.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=sleep.sounds"));
    }

    @Test
    public void theFreeVersionHidesTheEmptyBannerSlotAndLogsEachTap() {
        MainActivity main = Launch.start().get();
        LinearLayout banner = main.findViewById(R.id.llBannerAd);
        assertNotNull(banner.findViewWithTag("banner"));
        // The slot holds the tagged banner view but stays hidden, since the stub AdView reports
        // ERROR_CODE_NO_FILL on every load.
        assertEquals(View.GONE, banner.getVisibility());

        main.soundButtons[0][1].performClick();
        // One tap logs exactly one event, named tap_sound_ followed by the sound's name.
        assertEquals("tap_sound_Wind", FirebaseAnalytics.getInstance(main).events.get(0));
        assertEquals(1, FirebaseAnalytics.getInstance(main).events.size());
    }
}
