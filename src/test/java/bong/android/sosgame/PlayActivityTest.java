/*
 * Plays PlayActivity's 7 by 7 S-O-S board through its letter buttons and cell views. It covers the
 * computer opponent and its reply delay, two-player turns, line scoring at the board edges, the
 * exit dialogs of the local and online screens, and how game results reach AppApplication and
 * SPManager. The static helpers find cells by the resource names linear_box_, text_box_ and
 * frame_box_ followed by an index from 0 to 48, row by row, and the online tests reuse them. Many
 * tests pre-fill cells with setText to set up the board without taking turns.
 */
package bong.android.sosgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Player 1's cells are drawn in BLUE, and player 2's or the computer's in RED; the online
     * tests compare against the same two values.
     */
    static final int BLUE = Color.parseColor("#3597d9");
    static final int RED = Color.parseColor("#ff5f3a");

    /**
     * Holds the in-memory stats that the game screens update; the tests check them against
     * SPManager's stored copies.
     */
    AppApplication app;

    @Before
    public void setUp() {
        TestSupport.clearStoredData();
        app = (AppApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void singlePlayAgainstTheComputerIsRecorded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_single_play).performClick();
        SingleSettingActivity setting = Robolectric.buildActivity(SingleSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The hard button starts PlayActivity with gameType 1, the computer game, and gameLevel 2.
        setting.findViewById(R.id.btn_hard).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("gameType", 0));
        assertEquals(2, intent.getIntExtra("gameLevel", 0));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // The computer takes the second player's slot and is named after its level.
        assertEquals("Hard Computer", text(play, R.id.tvUser1Name));

        play(play, "O", 24);
        assertEquals("O", cell(play, 24));
        assertEquals(BLUE, color(play, 24));

        // the computer answers 1200 ms later, in its own colour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // At 1100 ms only the player's O is on the board; the next 100 ms crosses the 1200 ms
        // mark, and the computer's letter appears.
        assertEquals(48, emptyCells(play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(47, emptyCells(play));
        int computerCell = -1;
        for (int i = 0; i < 49; i++) {
            if (i != 24 && !cell(play, i).isEmpty()) {
                computerCell = i;
            }
        }
        assertEquals(RED, color(play, computerCell));

        // on a row the computer left alone, the last empty cell completes S-O-S for player 1
        int row = computerCell / 7 == 0 ? 7 : 0;
        textBox(play, row).setText("S");
        textBox(play, row + 1).setText("O");
        // Filling every other empty cell with O leaves row + 2 as the last empty cell, so the S
        // placed there scores and ends the game in one move.
        fill(play, "O", row + 2);
        play(play, "S", row + 2);

        // The dialog and both stores must agree with whatever score the board shows for player 1.
        int score = Integer.parseInt(text(play, R.id.tvUser0Score));
        AlertDialog gameOver = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\n" + play.getString(R.string.win) + "\nScore  " + score + " : 0",
                shadowOf(gameOver).getMessage().toString());
        // A win at level 2 adds one to the hard win count. Because the old high score was 0, it
        // also makes this score the high score, in memory and in SPManager alike.
        assertEquals(1, app.getWinCount(2));
        assertEquals(score, app.getHighScoure(2));
        assertEquals(1, SPManager.getWinCount(2));
        assertEquals(score, SPManager.getHighScore(2));

        // OK on the game-over dialog starts a new game, with the board empty again and the score
        // back to 0.
        press(gameOver, AlertDialog.BUTTON_POSITIVE);
        assertEquals(49, emptyCells(play));
        assertEquals("0", text(play, R.id.tvUser0Score));

        // a new start of the app loads the saved stats again
        app.setWinCount(2, 0);
        app.setHighScoure(2, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, app.getWinCount(2));
        assertEquals(score, app.getHighScoure(2));
    }

    @Test
    public void twoPlayersTakeTurnsAndAScorerKeepsTheTurn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_multi_play).performClick();
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The multi button's two-player mode, gameType 2, uses the fixed names player 1 and player
        // 2.
        assertEquals("player 1", text(play, R.id.tvUser0Name));
        assertEquals("player 2", text(play, R.id.tvUser1Name));

        // Player 1 plays cells 0 and 2, and player 2 plays cell 1 between them. The S at 2 closes
        // 0-1-2 for player 1, whose next move at 10 is still BLUE, so scoring keeps the turn.
        play(play, "S", 0);
        play(play, "O", 1);
        play(play, "S", 2);
        assertEquals(BLUE, color(play, 0));
        assertEquals(RED, color(play, 1));
        assertEquals("1", text(play, R.id.tvUser0Score));
        play(play, "O", 10);
        assertEquals(BLUE, color(play, 10));

        // Pre-filled cells are not moves, so only the final O at 48 is played; it ends the game at
        // 1 : 0.
        fill(play, "O", 48);
        play(play, "O", 48);
        AlertDialog gameOver = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\n" + play.getString(R.string.win) + "\nScore  1 : 0",
                shadowOf(gameOver).getMessage().toString());
        // Two-player games touch no level's stats: win, loss and high score stay 0 for all three
        // levels, in memory and stored.
        for (int level = 0; level < 3; level++) {
            assertEquals(0, app.getWinCount(level) + app.getLoseCount(level) + app.getHighScoure(level));
            assertEquals(0, SPManager.getWinCount(level) + SPManager.getLoseCount(level));
        }
    }

    @Test
    public void keyPressAsksBeforeLeaving() {
        // A back press on the local screen asks first; the negative button keeps the game running,
        // and the positive one finishes the screen.
        PlayActivity play = start(2, 0);

        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(play.getString(R.string.real_exit_game), shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(play.isFinishing());

        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(play.isFinishing());

        // the online screens wait for the answer too, through a whole press of back
        for (Class<? extends Activity> screen : List.of(PlayOnlineActivity.class, PlayOnline2Activity.class,
                PlayOnline3Activity.class)) {
            // TestSupport.signIn is given a null name here, as in the cancelled sign-in test. Both
            // halves of the back press are dispatched before the dialog is checked.
            Activity online = TestSupport.signIn(screen, new Intent(app, screen).putExtra("gameType", 3), null).get();
            online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(online.getString(R.string.real_exit_game), shadowOf(ask).getMessage().toString());
            assertFalse(online.isFinishing());
            press(ask, AlertDialog.BUTTON_POSITIVE);
            assertTrue(online.isFinishing());
        }
        TestSupport.closeOnlineScreens();
    }

    @Test
    public void linesDoNotWrapAcrossEdgesAndOneLetterCanScoreTwo() {
        PlayActivity play = start(2, 0);
        // 5-6-7 and 20-21-22 would wrap at the left edge, 12-13-14 at the right one
        play(play, "S", 5);
        play(play, "O", 6);
        play(play, "S", 7);
        play(play, "O", 13);
        play(play, "S", 14);
        play(play, "S", 12);
        play(play, "S", 20);
        play(play, "S", 22);
        play(play, "O", 21);
        assertEquals("0", text(play, R.id.tvUser0Score));
        assertEquals("0", text(play, R.id.tvUser1Score));

        // player 2's O closes 37-38-39 and 31-38-45 at once
        play(play, "S", 37);
        play(play, "S", 39);
        play(play, "S", 31);
        play(play, "S", 45);
        // Cell 38 is the middle of row 5's cells 37 to 39 and of the column 31, 38, 45, so one O
        // scores 2.
        play(play, "O", 38);
        assertEquals("0", text(play, R.id.tvUser0Score));
        assertEquals("2", text(play, R.id.tvUser1Score));
        play(play, "S", 0);
        // Player 2 scored, so the next move is again player 2's and is drawn RED.
        assertEquals(RED, color(play, 0));
    }

    @Test
    public void computerCompletesAnOpenSosOnHard() {
        // On hard, the computer answers player 1's O at 48 by completing the open S-O at cells 0
        // and 1 with an S at 2.
        PlayActivity play = start(1, 2);
        textBox(play, 0).setText("S");
        textBox(play, 1).setText("O");

        play(play, "O", 48);
        // 1200 ms is the computer's reply delay seen in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        assertEquals("S", cell(play, 2));
        assertEquals(RED, color(play, 2));
        assertEquals("1", text(play, R.id.tvUser1Score));
    }

    @Test
    public void gameOverRecordsWinLoseAndDrawAndTheHighScoreOnlyRises() {
        // easy: a win 1 : 0 raises the high score, a draw after it keeps it
        PlayActivity easy = start(1, 0);
        // An S at 2, with O filled into 1, leaves cell 0 as the only empty cell; player 1's S
        // there closes 0-1-2.
        textBox(easy, 2).setText("S");
        fill(easy, "O", 0);
        play(easy, "S", 0);
        assertGameOver(easy, R.string.win, "1 : 0");
        // OK restarted the board, so the same fill now ends with an O that scores nothing. The
        // resulting draw leaves the win count and the high score of 1 unchanged and records no
        // loss.
        fill(easy, "O", 0);
        play(easy, "O", 0);
        assertGameOver(easy, R.string.draw, "0 : 0");
        assertEquals(1, app.getWinCount(0));
        assertEquals(0, app.getLoseCount(0));
        assertEquals(1, app.getHighScoure(0));
        assertEquals(1, SPManager.getHighScore(0));

        // hard: the computer takes the last cell with S-O-S
        PlayActivity hard = start(1, 2);
        // Cells 0 and 48 stay empty. Player 1's O at 48 scores nothing, then the computer's S at 0
        // closes 0-1-2 on the last cell, ending the game 0 : 1.
        textBox(hard, 2).setText("S");
        fill(hard, "O", 0, 48);
        play(hard, "O", 48);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertGameOver(hard, R.string.lose, "0 : 1");
        assertEquals(1, app.getLoseCount(2));
        assertEquals(1, SPManager.getLoseCount(2));
        // A loss leaves the hard high score at 0.
        assertEquals(0, app.getHighScoure(2));
        // after OK the turn panels show player 1's turn again
        assertEquals(R.drawable.menu_blue, panel(hard, R.id.linearUser0Score));
        assertEquals(R.drawable.box_base, panel(hard, R.id.linearUser1Score));
    }

    @Test
    public void aGameEndedByAScoringMoveIsRecordedOnce() {
        // Ending the game with a scoring S starts a flash of the scored line. The test checks that
        // neither the end of the flash nor a later tap records the result again or opens a second
        // dialog.
        PlayActivity easy = start(1, 0);
        textBox(easy, 2).setText("S");
        fill(easy, "O", 0);
        play(easy, "S", 0);
        // the flash ends about 600 ms later; then the dialog is closed with BACK and a cell tapped
        long flashEnd = System.currentTimeMillis() + 1000;
        // The flash is awaited in real time with TestSupport.waitFor; one second leaves room
        // beyond its roughly 600 ms.
        TestSupport.waitFor(() -> System.currentTimeMillis() > flashEnd);
        AlertDialog gameOver = ShadowAlertDialog.getLatestAlertDialog();
        // BACK closes the dialog without using its OK button.
        gameOver.onBackPressed();
        play(easy, "S", 5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, app.getWinCount(0));
        assertEquals(1, SPManager.getWinCount(0));
        assertFalse(gameOver.isShowing());
        // The latest dialog is still the first one, so no second game-over dialog was shown.
        assertEquals(gameOver, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static int panel(Activity play, int id) {
        // Returns the drawable resource a panel's background was created from, which tells whose
        // turn the panel shows.
        return shadowOf(play.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void assertGameOver(PlayActivity play, int resultId, String score) {
        AlertDialog gameOver = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a line break, the result string, another line break and the score as
        // player 1 : player 2; OK then starts the next game.
        assertEquals("\n" + play.getString(resultId) + "\nScore  " + score,
                shadowOf(gameOver).getMessage().toString());
        press(gameOver, AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlayActivity start(int gameType, int gameLevel) {
        // Opens PlayActivity directly, with gameType 1 for the computer or 2 for two players, and
        // gameLevel 0 to 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra("gameType", gameType);
        intent.putExtra("gameLevel", gameLevel);
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    /** Chooses the letter with its button, then taps the cell. */
    static void play(Activity play, String letter, int cell) {
        // The letter button sets the letter that the next tap writes; any letter other than S
        // selects O.
        play.findViewById(letter.equals("S") ? R.id.btnSelS : R.id.btnSelO).performClick();
        view(play, "linear_box_" + cell).performClick();
    }

    /** Writes the letter into every empty cell but the given ones, as earlier moves would. */
    static void fill(Activity play, String letter, int... keepEmpty) {
        // Writing the text views directly changes the board without a tap, so no turn passes and
        // no score is counted for these cells.
        for (int i = 0; i < 49; i++) {
            boolean keep = false;
            for (int k : keepEmpty) {
                // keep becomes true when i matches any index to leave empty; with no indexes
                // given, every empty cell is filled.
                keep |= k == i;
            }
            // Cells that already hold text are left alone, so earlier moves keep their letters.
            if (!keep && cell(play, i).isEmpty()) {
                textBox(play, i).setText(letter);
            }
        }
    }

    static String cell(Activity play, int i) {
        return textBox(play, i).getText().toString();
    }

    static int color(Activity play, int i) {
        // The frame behind a cell carries the colour of the player who wrote into it.
        return ((ColorDrawable) view(play, "frame_box_" + i).getBackground()).getColor();
    }

    static int emptyCells(Activity play) {
        int count = 0;
        for (int i = 0; i < 49; i++) {
            // A fresh board has 49 empty cells.
            count += cell(play, i).isEmpty() ? 1 : 0;
        }
        return count;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static TextView textBox(Activity play, int i) {
        return (TextView) view(play, "text_box_" + i);
    }

    static View view(Activity activity, String idName) {
        // Cell ids are named by index, so each id is looked up by name in this package's
        // resources.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }
}
