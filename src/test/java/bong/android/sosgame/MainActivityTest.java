/*
 * Drives MainActivity under Robolectric and checks three things: the startup copy of SPManager
 * stats into AppApplication together with its event and ad log lines, the screen and gameType each
 * menu button starts, and the interstitial gate. That gate counts clicks in SPManager and, when
 * the count reaches 3, holds the screen back until the ad closes. Every test starts from cleared
 * stored data.
 */
package bong.android.sosgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearStoredData() {
        // Every test relies on stored values starting empty; the gate test, for example, expects
        // the count to go from nothing to exactly 1 on the first click.
        TestSupport.clearStoredData();
    }

    @Test
    public void startShowsMenuAndLoadsStoredStats() {
        SPManager.setWinCount(0, 4);
        SPManager.setLoseCount(1, 2);
        SPManager.setHighScore(2, 7);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button single = main.findViewById(R.id.btn_single_play);
        assertEquals("Single Play", single.getText().toString());
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        assertEquals(4, app.getWinCount(0));
        assertEquals(2, app.getLoseCount(1));
        assertEquals(7, app.getHighScoure(2));
        // These log lines show that startup sends app_start with no event values and loads both
        // the rewarded and the interstitial ad.
        assertTrue(TestSupport.logged("AppsFlyer", "trackEvent app_start null"));
        assertTrue(TestSupport.logged("bongtest", "onRewardedAdLoaded "));
        assertTrue(TestSupport.logged("BTEST", "The interstitial onAdLoaded "));
    }

    @Test
    public void eachMenuButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(SingleSettingActivity.class.getName(), click(main, R.id.btn_single_play).getComponent().getClassName());
        Intent multi = click(main, R.id.btn_multi_play);
        assertEquals(PlayActivity.class.getName(), multi.getComponent().getClassName());
        assertEquals(2, multi.getIntExtra("gameType", 0));
        assertEquals(HighScoresActivity.class.getName(), click(main, R.id.btn_high_score).getComponent().getClassName());
        Intent online = click(main, R.id.btn_online_play);
        assertEquals(PlayOnline3Activity.class.getName(), online.getComponent().getClassName());
        assertEquals(3, online.getIntExtra("gameType", 0));
        // The older online button starts no screen at all, even after the looper has run.
        assertNull(click(main, R.id.btn_online_play_bef));
    }

    @Test
    public void interstitialGateAddsWeightsAndOpensScreenWhenAdCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_single_play).performClick();
        assertEquals(1, SPManager.getInterAdCnt());
        assertEquals(SingleSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_multi_play).performClick();
        assertEquals(2, SPManager.getInterAdCnt());
        shadowOf(main).getNextStartedActivity();

        // the third weight reaches 3: the ad shows first, and the screen opens when it closes
        main.findViewById(R.id.btn_high_score).performClick();
        // When the count reaches 3, nothing is started yet and the stored count still reads 2.
        // Idling the main looper lets the ad close, which resets the count to 0 and only then
        // starts the held screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, SPManager.getInterAdCnt());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SPManager.getInterAdCnt());
        assertTrue(TestSupport.logged("BTEST", "The interstitial onAdClosed "));
        assertEquals(HighScoresActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks a menu button from a zero count and returns the screen it opened, after any ad. */
    private Intent click(MainActivity main, int buttonId) {
        // Starting from 0 puts the gate in the same state for every button, whatever earlier
        // clicks added, so a single click never reaches the ad threshold.
        SPManager.setInterAdCnt(0);
        main.findViewById(buttonId).performClick();
        // Idling runs anything the click posted, such as an ad closing, so the intent returned is
        // the one the click finally started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }
}
