/*
 * Builds one summary line per single-play level from the counts AppApplication holds in memory. It
 * therefore shows what MainActivity loaded from SPManager plus any results recorded since.
 */
package bong.android.sosgame;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the wins, losses and high score of each single-play level, as AppApplication holds them.
 */
public class HighScoresActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_scores);

        AppApplication app = (AppApplication) getApplicationContext();
        // Both arrays are indexed by level, so index 0 pairs tvEasyScore and "Easy" with
        // AppApplication's easy counts, up to 2 for hard.
        int[] tvScoreId = new int[] { R.id.tvEasyScore, R.id.tvNormalScore, R.id.tvHardScore };
        String[] levelName = new String[] { "Easy", "Normal", "Hard" };
        for (int i = 0; i < 3; i++) {
            TextView tvScore = findViewById(tvScoreId[i]);
            tvScore.setText(levelName[i] + "  Win " + app.getWinCount(i) + "  Lose " + app.getLoseCount(i)
                    + "  High Score " + app.getHighScoure(i));
        }
    }
}
