package bong.android.sosgame;

import android.app.Application;

/**
 * Holds the stats of the three levels (0 easy, 1 normal, 2 hard) for the whole process:
 * MainActivity fills them from SPManager and the play screens update them after each game.
 */
public class AppApplication extends Application {
    private int[] winCount = new int[3];
    private int[] loseCount = new int[3];
    private int[] highScore = new int[3];

    public int getWinCount(int level) {
        return winCount[level];
    }

    public void setWinCount(int level, int count) {
        winCount[level] = count;
    }

    public int getLoseCount(int level) {
        return loseCount[level];
    }

    public void setLoseCount(int level, int count) {
        loseCount[level] = count;
    }

    public int getHighScoure(int level) {
        return highScore[level];
    }

    public void setHighScoure(int level, int score) {
        highScore[level] = score;
    }
}
