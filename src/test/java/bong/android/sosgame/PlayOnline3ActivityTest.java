/*
 * Pairs PlayOnline3Activity screens through Firestore channels, each screen signed in under a
 * given name. The tests check the names shown, move order and relay, colours, scoring, the turn
 * timer, a player leaving and a cancelled sign-in. Every screen is built from the intent that
 * MainActivity's online button starts, and the main looper is idled after each move so the
 * listeners deliver it to the other screen. TestSupport.closeOnlineScreens runs after each test.
 */
package bong.android.sosgame;

import static bong.android.sosgame.PlayActivityTest.BLUE;
import static bong.android.sosgame.PlayActivityTest.RED;
import static bong.android.sosgame.PlayActivityTest.cell;
import static bong.android.sosgame.PlayActivityTest.color;
import static bong.android.sosgame.PlayActivityTest.play;
import static bong.android.sosgame.PlayActivityTest.press;
import static bong.android.sosgame.PlayActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayOnline3ActivityTest {

    @Before
    public void setUp() {
        TestSupport.clearStoredData();
    }

    @After
    public void tearDown() {
        TestSupport.closeOnlineScreens();
    }

    @Test
    public void twoPlayersPairAndTheirMovesCross() {
        // The first player waits behind the progress dialog until a second one signs in. Each
        // screen then shows its own name first and the opponent's second.
        PlayOnline3Activity alice = player("alice").get();
        assertTrue(alice.progressDialog.isShowing());
        PlayOnline3Activity bob = player("bob").get();

        assertFalse(alice.progressDialog.isShowing());
        assertFalse(bob.progressDialog.isShowing());
        assertEquals("alice", text(alice, R.id.tvUser0Name));
        assertEquals("bob", text(alice, R.id.tvUser1Name));
        assertEquals("bob", text(bob, R.id.tvUser0Name));
        assertEquals("alice", text(bob, R.id.tvUser1Name));

        // bob may not move first: the channel's creator does
        play(bob, "S", 40);
        play(alice, "S", 0);
        idle();
        // The second player's early tap at 40 was neither applied nor sent, since the first
        // player's board has nothing there.
        assertEquals("", cell(alice, 40));
        assertEquals("S", cell(bob, 0));
        // A received move shows in the opponent's colour: RED on the receiving board and BLUE on
        // the sender's.
        assertEquals(RED, color(bob, 0));

        play(bob, "O", 8);
        idle();
        assertEquals("O", cell(alice, 8));
        assertEquals(RED, color(alice, 8));
        assertEquals(BLUE, color(bob, 8));

        // alice closes 0-8-16 and keeps the turn after the flash on both boards
        play(alice, "S", 16);
        idle();
        // Cells 0, 8 and 16 form a diagonal reading S-O-S, which scores 1 for the first player on
        // both boards.
        assertEquals("1", text(alice, R.id.tvUser0Score));
        assertEquals("1", text(bob, R.id.tvUser1Score));
        // Polling continues until both flashes are over and each screen's state again gives the
        // first player the turn, GM_STATE_TERN_USER1 on hers and GM_STATE_TERN_USER2 on the other.
        TestSupport.waitFor(() -> alice.nGameState == alice.GM_STATE_TERN_USER1
                && bob.nGameState == bob.GM_STATE_TERN_USER2);

        // alice lets her time run out: a random move is made and sent like a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        int random = -1;
        for (int i = 0; i < 49; i++) {
            if (i != 0 && i != 8 && i != 16 && !cell(alice, i).isEmpty()) {
                random = i;
            }
        }
        assertEquals(cell(alice, random), cell(bob, random));
        assertEquals(BLUE, color(alice, random));
        assertEquals(RED, color(bob, random));

        // The second player takes cell 40, or 41 when the random move already took 40.
        int bobsCell = random == 40 ? 41 : 40;
        play(bob, "O", bobsCell);
        idle();
        assertEquals("O", cell(alice, bobsCell));
        // The scores are still 1 : 0 after both moves.
        assertEquals("1", text(alice, R.id.tvUser0Score));
        assertEquals("0", text(alice, R.id.tvUser1Score));
    }

    @Test
    public void aLeavingPlayerEndsTheOthersGameAndTheClosedScreensPlayNoMore() {
        ActivityController<PlayOnline3Activity> carol = player("carol");
        ActivityController<PlayOnline3Activity> dave = player("dave");
        assertEquals("dave", text(carol.get(), R.id.tvUser1Name));
        play(carol.get(), "S", 0);
        idle();
        play(dave.get(), "O", 1);
        idle();

        // Finishing and destroying the second screen ends its side. After idling, the first screen
        // shows the connect_problem dialog, and OK finishes it.
        dave.get().finish();
        dave.pause().stop().destroy();
        idle();
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(carol.get().getString(R.string.connect_problem), shadowOf(problem).getMessage().toString());
        press(problem, AlertDialog.BUTTON_POSITIVE);
        assertTrue(carol.get().isFinishing());
        carol.pause().stop().destroy();

        // it was carol's turn: no timer of a closed screen moves for her, nor answers for dave
        List<Object> states = new ArrayList<>();
        // A listener of its own on the channel document named after the first player records each
        // state written there. Thirty-one seconds of looper time would let any leftover turn timer
        // fire.
        ListenerRegistration channel = FirebaseFirestore.getInstance().collection("gm_chnnel").document("carol")
                .addSnapshotListener((snapshot, e) -> states.add(snapshot.getData().get("state")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        channel.remove();
        // Only the state present when listening began is seen, so nothing was written during those
        // 31 seconds.
        assertEquals(List.of(0L), states);

        // carol plays again, in a channel of the same id, and her closed screen takes none of it
        PlayOnline3Activity carolAgain = player("carol").get();
        PlayOnline3Activity erin = player("erin").get();
        assertEquals("erin", text(carolAgain, R.id.tvUser1Name));
        play(carolAgain, "O", 24);
        idle();
        assertEquals("O", cell(erin, 24));
        play(erin, "O", 25);
        idle();
        assertEquals("O", cell(carolAgain, 25));
        // The closed first screen still has nothing at 25, so the reused channel id feeds only the
        // new screen.
        assertEquals("", cell(carol.get(), 25));
    }

    @Test
    public void aCancelledSignInShowsTheErrorAndLooksForNoOpponent() {
        // With a null name TestSupport.signIn does not complete the sign-in, so the screen shows
        // the error and hides the progress dialog instead of waiting.
        ActivityController<PlayOnline3Activity> screen = TestSupport.signIn(PlayOnline3Activity.class, onlineIntent(), null);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign-in was cancelled.", shadowOf(error).getMessage().toString());
        assertFalse(screen.get().progressDialog.isShowing());
        // it has no channel, so closing it writes none
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    private ActivityController<PlayOnline3Activity> player(String name) {
        // Idling after the sign-in lets pairing with a waiting screen finish before the next
        // player is created.
        ActivityController<PlayOnline3Activity> screen = TestSupport.signIn(PlayOnline3Activity.class, onlineIntent(), name);
        idle();
        return screen;
    }

    /** The intent MainActivity's online button opens, after its ad. */
    private Intent onlineIntent() {
        // A fresh MainActivity's click adds one to the ad count, and idling lets any ad close
        // before the intent is taken.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_online_play).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
