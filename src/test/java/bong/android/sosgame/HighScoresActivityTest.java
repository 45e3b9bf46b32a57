/*
 * Checks that stats saved through SPManager reach the high-score screen. MainActivity loads them
 * at start, its high-score button starts HighScoresActivity, and each level's line shows the saved
 * numbers.
 */
package bong.android.sosgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighScoresActivityTest {

    @Test
    public void showsEachLevelsStoredWinsLossesAndHighScore() {
        TestSupport.clearStoredData();
        SPManager.setWinCount(0, 3);
        SPManager.setLoseCount(0, 1);
        SPManager.setHighScore(0, 6);
        SPManager.setLoseCount(1, 2);
        SPManager.setWinCount(2, 5);
        SPManager.setHighScore(2, 9);

        // Setup runs MainActivity's start, which copies the stored stats into AppApplication
        // before the button is clicked. A first menu click adds one to the ad count, staying below
        // the threshold the gate test shows, so the screen starts at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_high_score).performClick();
        HighScoresActivity scores = Robolectric.buildActivity(HighScoresActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Easy  Win 3  Lose 1  High Score 6", PlayActivityTest.text(scores, R.id.tvEasyScore));
        // Normal has only a saved loss, so its win count and high score, never set, read as 0.
        assertEquals("Normal  Win 0  Lose 2  High Score 0", PlayActivityTest.text(scores, R.id.tvNormalScore));
        assertEquals("Hard  Win 5  Lose 0  High Score 9", PlayActivityTest.text(scores, R.id.tvHardScore));
    }
}
