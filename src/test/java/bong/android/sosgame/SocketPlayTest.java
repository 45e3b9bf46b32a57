/*
 * Runs PlayOnlineActivity and PlayOnline2Activity against a local socket.io server process on a
 * free loopback port, whose address reaches the app through the sos.server.url system property.
 * Each test signs in a creator, waits for its channel to open, then signs in a joiner and waits
 * until both screens see each other. Moves travel over real sockets, so the checks poll with
 * waitFor instead of only idling the looper, whose clock is advanced just for the turn timer. The
 * tests cover relay, a repeated join, sends during a score flash, the send box, invalid moves, a
 * timeout and a leaving player.
 */
package bong.android.sosgame;

import static bong.android.sosgame.PlayActivityTest.BLUE;
import static bong.android.sosgame.PlayActivityTest.RED;
import static bong.android.sosgame.PlayActivityTest.cell;
import static bong.android.sosgame.PlayActivityTest.color;
import static bong.android.sosgame.PlayActivityTest.play;
import static bong.android.sosgame.PlayActivityTest.press;
import static bong.android.sosgame.PlayActivityTest.text;
import static bong.android.sosgame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** PlayOnlineActivity and PlayOnline2Activity against the socket.io server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketPlayTest {
    /**
     * The server process is started once for the class and destroyed after all of its tests.
     */
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released at once so the server can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("node", "stubs/socket-server/server.js", String.valueOf(port))
                .redirectErrorStream(true).start();
        // The server's first output line must announce its address; reading that line also blocks
        // until the server is listening, before any screen connects.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertEquals("listening on 127.0.0.1:" + port, line);
        // The screens built after this point use the address in this property.
        System.setProperty("sos.server.url", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void tearDown() {
        TestSupport.closeOnlineScreens();
    }

    @Test
    public void playOnlineActivityPairsAndRelaysMoves() {
        PlayOnlineActivity ann = creator(PlayOnlineActivity.class, "ann").get();
        // The creator waits behind the progress dialog until the joiner arrives.
        assertTrue(ann.progressDialog.isShowing());
        PlayOnlineActivity ben = joiner(PlayOnlineActivity.class, "ben", ann);
        assertFalse(ann.progressDialog.isShowing());

        play(ann, "S", 0);
        waitFor(() -> cell(ben, 0).equals("S"));
        // The joiner sees the S in RED, the opponent's colour.
        assertEquals(RED, color(ben, 0));
        // a join that pairs no one, ben announcing himself again, leaves the turn as it is
        ben.sendChannelJoin("");
        // Both screens' revInfo must show the repeated join before the turn states are compared.
        waitFor(() -> text(ann, R.id.revInfo).contains("\"UID\":\"ben\"")
                && text(ben, R.id.revInfo).contains("\"UID\":\"ben\""));
        // The turn stays with the joiner: GM_STATE_TERN_USER2 on the creator's screen and
        // GM_STATE_TERN_USER1 on his own.
        assertEquals(ann.GM_STATE_TERN_USER2, ann.nGameState);
        assertEquals(ben.GM_STATE_TERN_USER1, ben.nGameState);
        play(ben, "O", 1);
        waitFor(() -> cell(ann, 1).equals("O"));
        assertEquals(RED, color(ann, 1));
        assertEquals(BLUE, color(ben, 1));

        // ann closes 0-1-2 and keeps the turn once both boards have flashed
        play(ann, "S", 2);
        waitFor(() -> text(ben, R.id.tvUser1Score).equals("1"));
        assertEquals("1", text(ann, R.id.tvUser0Score));
        // her next move, sent while ben's board still flashes, is applied once it has flashed
        ((EditText) ann.findViewById(R.id.sendText)).setText("O_20");
        ann.findViewById(R.id.btnSend).performClick();
        // The O appears on the joiner's board only after his flash; by then the creator's state
        // shows her turn again.
        waitFor(() -> ann.nGameState == ann.GM_STATE_TERN_USER1 && cell(ben, 20).equals("O"));
        assertEquals(RED, color(ben, 20));
        play(ann, "O", 20);
        // The joiner's own state now shows that it is his turn.
        assertEquals(ben.GM_STATE_TERN_USER1, ben.nGameState);

        // then ben's time runs out: the random move reaches ann like a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The loop keeps the last filled cell from 3 up other than 20; that cell is the timer's
        // random move, while cells 0 to 2 hold the earlier moves.
        int random = 0;
        for (int i = 3; i < 49; i++) {
            random = cell(ben, i).isEmpty() || i == 20 ? random : i;
        }
        // The lambda below needs an effectively final copy of the index.
        int cell = random;
        waitFor(() -> !cell(ann, cell).isEmpty());
        assertEquals(cell(ben, cell), cell(ann, cell));
        // The move arrives in RED, and once it is made for the joiner the turn passes back to the
        // creator.
        assertEquals(RED, color(ann, cell));
        assertEquals(ann.GM_STATE_TERN_USER1, ann.nGameState);
    }

    @Test
    public void playOnline2ActivityPairsAndRelaysMovesAndTheDebugSend() {
        PlayOnline2Activity cat = creator(PlayOnline2Activity.class, "cat").get();
        PlayOnline2Activity dan = joiner(PlayOnline2Activity.class, "dan", cat);

        play(cat, "S", 0);
        waitFor(() -> cell(dan, 0).equals("S"));
        assertEquals(RED, color(dan, 0));
        // a join that pairs no one, dan announcing himself again, leaves the turn as it is
        dan.sendChannelJoin("");
        waitFor(() -> text(cat, R.id.revInfo).contains("\"UID\":\"dan\"")
                && text(dan, R.id.revInfo).contains("\"UID\":\"dan\""));
        assertEquals(cat.GM_STATE_TERN_USER2, cat.nGameState);
        assertEquals(dan.GM_STATE_TERN_USER1, dan.nGameState);
        play(dan, "O", 1);
        waitFor(() -> cell(cat, 1).equals("O"));
        assertEquals(RED, color(cat, 1));

        // the send button sends what is typed as a move
        ((EditText) cat.findViewById(R.id.sendText)).setText("S_2");
        cat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> cell(dan, 2).equals("S"));
        // The S at 2 closes 0-1-2, so the joiner's board scores 1 for the creator.
        assertEquals("1", text(dan, R.id.tvUser1Score));

        // a letter other than S or O, and a letter onto a filled cell, change nothing
        waitFor(() -> dan.nGameState == dan.GM_STATE_TERN_USER2);
        int flashed = color(dan, 0);
        // Q_3 carries an unknown letter and O_0 targets the filled cell 0. Both are sent before a
        // valid O at 10, which the joiner must still receive, showing that the two were dropped
        // without disturbing the turn.
        for (String move : new String[] {"Q_3", "O_0"}) {
            ((EditText) cat.findViewById(R.id.sendText)).setText(move);
            cat.findViewById(R.id.btnSend).performClick();
        }
        play(cat, "O", 10);
        waitFor(() -> cell(dan, 10).equals("O"));
        assertEquals("", cell(dan, 3));
        assertEquals("S", cell(dan, 0));
        assertEquals(flashed, color(dan, 0));
        // After the valid move it is the joiner's turn.
        assertEquals(dan.GM_STATE_TERN_USER1, dan.nGameState);

        // cat closes 9-10-11; her next move, sent while dan's board flashes, follows the flash
        play(dan, "S", 9);
        waitFor(() -> cell(cat, 9).equals("S"));
        // The S at 11 closes 9-10-11 for the creator's second point.
        play(cat, "S", 11);
        waitFor(() -> text(dan, R.id.tvUser1Score).equals("2"));
        ((EditText) cat.findViewById(R.id.sendText)).setText("O_40");
        cat.findViewById(R.id.btnSend).performClick();
        // The O at 40 arrives only after the flash on the joiner's board.
        waitFor(() -> cell(dan, 40).equals("O"));
    }

    @Test
    public void aLeavingPlayerEndsTheOthersGame() {
        ActivityController<PlayOnlineActivity> eve = creator(PlayOnlineActivity.class, "eve");
        PlayOnlineActivity fay = joiner(PlayOnlineActivity.class, "fay", eve.get());

        eve.get().finish();
        // The creator's screen closing ends the joiner's game. The connect_problem dialog comes
        // over the socket, so it is polled for, and OK then finishes the joiner's screen.
        eve.pause().stop().destroy();
        String connectProblem = fay.getString(R.string.connect_problem);
        waitFor(() -> connectProblem.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        press(problem, AlertDialog.BUTTON_POSITIVE);
        assertTrue(fay.isFinishing());
    }

    /** Signs in a first player, who opens a channel and waits. */
    private <T extends Activity> ActivityController<T> creator(Class<T> screen, String name) {
        // gameType 3 is the online type that MainActivity's online button passes.
        ActivityController<T> first = TestSupport.signIn(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("gameType", 3), name);
        // onlineState reads ONLINE_STATE_CREATE_WAIT once the channel exists, and the opponent's
        // name line says Waiting...
        waitFor(() -> text(first.get(), R.id.onlineState).equals("ONLINE_STATE_CREATE_WAIT"));
        assertEquals("Waiting...", text(first.get(), R.id.tvUser1Name));
        return first;
    }

    /** Signs in a second player and waits until both know each other, the creator's join echo included. */
    private <T extends Activity> T joiner(Class<T> screen, String name, T first) {
        // The creator's shown name is read first so that it can be matched on the joiner's
        // opponent line.
        String creator = text(first, R.id.tvUser0Name);
        T second = TestSupport.signIn(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("gameType", 3), name).get();
        waitFor(() -> text(first, R.id.tvUser1Name).equals(name) && text(second, R.id.tvUser1Name).equals(creator)
                && text(first, R.id.revInfo).contains("\"UID\":\"" + creator + "\"")
                && text(second, R.id.revInfo).contains("\"UID\":\"" + creator + "\""));
        return second;
    }
}
