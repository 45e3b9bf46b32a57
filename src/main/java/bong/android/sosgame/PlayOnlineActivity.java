/*
 * Runs an online two-player S-O-S match on a 7x7 board. After Google Play Games sign-in, the
 * player's display name becomes the online id, a Socket.IO connection opens, and the client asks
 * the server to create or join a channel. Moves then travel between the two devices as text such
 * as "S_16". Socket listeners run off the UI thread and post view changes with runOnUiThread. The
 * board is kept only in the tvBox texts, while nGameState and nUserCount decide who may move. Each
 * placed letter goes through processSuccess for scoring and turn handling, and then through
 * aiCall, which checks whether the board is full.
 */
package bong.android.sosgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayOnlineActivity extends Activity {

    String TAG = "PlayOnlineActivity";

    /**
     * Three parallel arrays indexed by cell number 0..48, counted row by row. The frame carries
     * the cell's background colour, the linear layout receives taps, and the text view holds "S",
     * "O" or "", which is the only record of the board.
     */
    FrameLayout[] frameBox = new FrameLayout[49];
    LinearLayout[] linearBox = new LinearLayout[49];
    TextView[] tvBox = new TextView[49];

    TextView tvUserName1, tvUserName2;
    /**
     * Each two-element array is indexed by nUserCount, so slot 0 is the player who moves in
     * GM_STATE_TERN_USER1; in online mode that is the local player.
     */
    TextView[] tvScore = new TextView[2];
    TextView[] tvUserTimer = new TextView[2];
    LinearLayout[] linearScoreTurn = new LinearLayout[2];

    /**
     * Values for nGameState. Taps are accepted only in TERN_USER1 and remote moves only in
     * TERN_USER2. ANI_SUCSS holds both off while a scoring flash plays, and GAMEOVER is set once
     * the board is full.
     */
    final int GM_STATE_TERN_USER1 = 1;
    final int GM_STATE_TERN_USER2 = 2;
    final int GM_STATE_ANI_SUCSS = 3;
    final int GM_STATE_PAUSE = 5;
    final int GM_STATE_GAMEOVER = 9;

    final int GM_MODE_SINGLE = 1;
    final int GM_MODE_TWO = 2;
    final int GM_MODE_ONLINE = 3;

    final int GM_LEVEL_EASY = 0;
    final int GM_LEVEL_NORMAL = 1;
    final int GM_LEVEL_HARD = 2;

    /**
     * Stays 0 until initData sets a turn state, so nothing can be played before then.
     */
    int nGameState = 0;
    /**
     * Letter the local player places next. mOnClick switches it between "S" and "O".
     */
    String strSel = "S";
    Button btnSelS, btnSelO;

    /**
     * processSuccess resets these to 7 and 49, and every cell array is sized 49, so the board size
     * cannot change through these fields alone.
     */
    int nBoxColSize = 7;
    int nBoxSize = nBoxColSize * nBoxColSize;

    int gameMode = GM_MODE_SINGLE;
    int gameLevel = GM_LEVEL_NORMAL;

    int aiComboCount = 0;
    boolean isAI = false;

    /**
     * Player whose turn it is, 0 or 1. It picks the score, timer and colour used for a move, and
     * processSuccess flips it when a move scores nothing.
     */
    int nUserCount = 0;
    int[] nScores = new int[]{0, 0};
    /**
     * Turn countdown in 150 ms ticks, reset to 99 at each turn start. setTurnTimer shows it
     * divided by 10, so 99 displays "9", and it goes negative on the 101st tick, about 15 s in.
     */
    int nTurnTimer = 0;

    String strUserName1 = "";
    String strUserName2 = "";

    /**
     * Cells to flash for the last scoring move, filled by processSuccess and read by
     * mSuccessAniAiHanler. A move that makes several lines adds the placed cell once per line.
     */
    ArrayList<Integer> listAniIndex = new ArrayList<Integer>();
    AppApplication app;

    /**
     * Slot i of each id array is bound to slot i of tvScore, tvUserTimer and linearScoreTurn in
     * initData.
     */
    int[] nTvUserScoreId = new int[]{R.id.tvUser0Score, R.id.tvUser1Score};
    int[] nTvUserTimerId = new int[]{R.id.tvUser1Timer, R.id.tvUser2Timer};
    int[] nLinerUserTurnId = new int[]{R.id.linearUser0Score, R.id.linearUser1Score};

    /**
     * Layout ids in cell order, so entry i must be the view for cell i. The click handler reads
     * the cell number from the view's tag instead, so tags and this order must agree.
     */
    int[] nFrameBox = new int[]{
            R.id.frame_box_0, R.id.frame_box_1, R.id.frame_box_2, R.id.frame_box_3, R.id.frame_box_4, R.id.frame_box_5, R.id.frame_box_6,
            R.id.frame_box_7, R.id.frame_box_8, R.id.frame_box_9, R.id.frame_box_10, R.id.frame_box_11, R.id.frame_box_12, R.id.frame_box_13,
            R.id.frame_box_14, R.id.frame_box_15, R.id.frame_box_16, R.id.frame_box_17, R.id.frame_box_18, R.id.frame_box_19, R.id.frame_box_20,
            R.id.frame_box_21, R.id.frame_box_22, R.id.frame_box_23, R.id.frame_box_24, R.id.frame_box_25, R.id.frame_box_26, R.id.frame_box_27,
            R.id.frame_box_28, R.id.frame_box_29, R.id.frame_box_30, R.id.frame_box_31, R.id.frame_box_32, R.id.frame_box_33, R.id.frame_box_34,
            R.id.frame_box_35, R.id.frame_box_36, R.id.frame_box_37, R.id.frame_box_38, R.id.frame_box_39, R.id.frame_box_40, R.id.frame_box_41,
            R.id.frame_box_42, R.id.frame_box_43, R.id.frame_box_44, R.id.frame_box_45, R.id.frame_box_46, R.id.frame_box_47, R.id.frame_box_48};

    int[] nLineaerBox = new int[]{
            R.id.linear_box_0, R.id.linear_box_1, R.id.linear_box_2, R.id.linear_box_3, R.id.linear_box_4, R.id.linear_box_5, R.id.linear_box_6,
            R.id.linear_box_7, R.id.linear_box_8, R.id.linear_box_9, R.id.linear_box_10, R.id.linear_box_11, R.id.linear_box_12, R.id.linear_box_13,
            R.id.linear_box_14, R.id.linear_box_15, R.id.linear_box_16, R.id.linear_box_17, R.id.linear_box_18, R.id.linear_box_19, R.id.linear_box_20,
            R.id.linear_box_21, R.id.linear_box_22, R.id.linear_box_23, R.id.linear_box_24, R.id.linear_box_25, R.id.linear_box_26, R.id.linear_box_27,
            R.id.linear_box_28, R.id.linear_box_29, R.id.linear_box_30, R.id.linear_box_31, R.id.linear_box_32, R.id.linear_box_33, R.id.linear_box_34,
            R.id.linear_box_35, R.id.linear_box_36, R.id.linear_box_37, R.id.linear_box_38, R.id.linear_box_39, R.id.linear_box_40, R.id.linear_box_41,
            R.id.linear_box_42, R.id.linear_box_43, R.id.linear_box_44, R.id.linear_box_45, R.id.linear_box_46, R.id.linear_box_47, R.id.linear_box_48};

    int[] nTvBox = new int[]{
            R.id.text_box_0, R.id.text_box_1, R.id.text_box_2, R.id.text_box_3, R.id.text_box_4, R.id.text_box_5, R.id.text_box_6,
            R.id.text_box_7, R.id.text_box_8, R.id.text_box_9, R.id.text_box_10, R.id.text_box_11, R.id.text_box_12, R.id.text_box_13,
            R.id.text_box_14, R.id.text_box_15, R.id.text_box_16, R.id.text_box_17, R.id.text_box_18, R.id.text_box_19, R.id.text_box_20,
            R.id.text_box_21, R.id.text_box_22, R.id.text_box_23, R.id.text_box_24, R.id.text_box_25, R.id.text_box_26, R.id.text_box_27,
            R.id.text_box_28, R.id.text_box_29, R.id.text_box_30, R.id.text_box_31, R.id.text_box_32, R.id.text_box_33, R.id.text_box_34,
            R.id.text_box_35, R.id.text_box_36, R.id.text_box_37, R.id.text_box_38, R.id.text_box_39, R.id.text_box_40, R.id.text_box_41,
            R.id.text_box_42, R.id.text_box_43, R.id.text_box_44, R.id.text_box_45, R.id.text_box_46, R.id.text_box_47, R.id.text_box_48};


    /**
     * Drives the turn timer. Setting handler to null after removing its callbacks stops the
     * runnable from posting itself again.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Diagnostic views bound by testInit. They show the local id, the online state and the raw
     * text of received socket messages.
     */
    EditText sendText, sendNum;
    TextView onMyId, onState;
    TextView revInfo, revText, recvNum;

    // The system property sos.server.url points the game at another server (runs and tests: 127.0.0.1).
    String BASE_SERVER_URL = System.getProperty("sos.server.url", "http://203.0.113.10:3000");
    /**
     * Event names shared with the server; each name is used both to emit and to listen.
     */
    final String EVENT_SG_EVEMT_PUT = "socket_sos_event_put_sos";
    final String EVENT_SG_CREATE_CHANNEL = "socket_sos_create_channel";
    final String EVENT_SG_JOIN_CHANNEL = "socket_sos_event_join";
    final String EVENT_SG_LEAVE_CHANNEL = "socket_sos_event_leave";

    /**
     * Online progress: NONE, then CONNECT when the socket connects. Next comes CREATE_WAIT if the
     * channel has only the local user, or CREATE_JOIN if another user is already in it. JOIN
     * follows once paired, and LEAVE when a leave for this channel arrives.
     */
    final int ONLINE_STATE_NONE = 0;
    final int ONLINE_STATE_CONNECT = 1;
    final int ONLINE_STATE_CREATE_WAIT = 2;
    final int ONLINE_STATE_CREATE_JOIN = 3;
    final int ONLINE_STATE_JOIN = 5;
    final int ONLINE_STATE_LEAVE = 9;
    int onlineState = ONLINE_STATE_NONE;

    /**
     * Starts as "ch_" plus the local id and is replaced by the channel name the server reports.
     */
    String strChannelId = "";
    String myOnlineId = "";
    /**
     * Once paired, slot 0 holds the local id and slot 1 the opponent's. onlineGameTurn is 0 when
     * the local player moves first, 1 otherwise.
     */
    String[] strOnlineId = new String[2];
    int onlineGameTurn = 0;

    /**
     * Null until initSocket runs. onConnected checks it to open only one connection, and onDestroy
     * checks it before sending the leave and disconnecting.
     */
    Socket mSocket;

    /**
     * Shown while waiting for an opponent and dismissed by onJoinChannel when pairing completes.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData needs the inflated layout. testInit and initProgressDialog must come before
        // sign-in, because a sign-in result leads to initSocket and progressDialog.show(), which
        // use those views and the dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_play);
        initData();

        testInit();

        initProgressDialog();

        initGoogleSingin();
    }

    /**
     * Request code that onActivityResult matches to recognise the result of the sign-in screen.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Builds a client for Games sign-in. With no cached account it launches the interactive
     * sign-in screen, whose result comes back in onActivityResult. With a cached account, the
     * silent sign-in from onResume reaches onConnected instead.
     */
    public void initGoogleSingin() {
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        if (!isSignedIn()) {
            startSignInIntent();
        }
    }

    /**
     * Checks only for a cached account on the device; it does not contact the server.
     */
    private boolean isSignedIn() {
        return (GoogleSignIn.getLastSignedInAccount(this) != null);
    }

    /**
     * Attempts sign-in without UI. Success goes to onConnected; failure only logs through
     * onDisconnected.
     */
    private void signInSilently() {
        Log.d(TAG, "signInSilently()");

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            onDisconnected();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, so onConnected can be reached
        // more than once per activity.
        super.onResume();
        Log.d(TAG, "onResume()");
        signInSilently();
    }

    private void startSignInIntent() {
        // The result arrives in onActivityResult with RC_SIGN_IN.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Returns early when no account is cached. Otherwise it calls onDisconnected after the
     * sign-out task completes, whether or not it succeeded.
     */
    private void signOut() {
        Log.d(TAG, "signOut()");

        if (!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));
                        onDisconnected();
                    }
                });
    }

    /**
     * Fetches the current Play Games player asynchronously. Only a successful fetch opens the
     * socket, using the display name as the online id. On failure the placeholder values are only
     * logged and nothing else changes.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "Login-- onConnected(): connected to Google APIs");

        Task<Player> task = Games.getPlayersClient(PlayOnlineActivity.this,
                googleSignInAccount).getCurrentPlayer();
        task.addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                String playerId = "????";
                String displayName = "???";
                if (task.isSuccessful()) {
                    playerId = task.getResult().getPlayerId();
                    displayName = task.getResult().getDisplayName();
                    // One socket a screen: the silent sign-in of every onResume connects again.
                    if (mSocket == null) {
                        initSocket(displayName);
                        progressDialog.show();
                    }
                } else {
                    task.getException();
                }
                Log.d(TAG, "Login-- playerId " + playerId + " displayName- " + displayName);
            }
        });
    }

    private void onDisconnected() {
        Log.d(TAG, "Login-- onDisconnected()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w(TAG, "requestCode !" + requestCode);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.signin_other_error);
                }
                onDisconnected();
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Resets the online state, shows the local name as player 1 and "Waiting..." for player 2, and
     * proposes a channel named after the id; for example, id "p1" gives "ch_p1". Listeners are
     * registered before connect() so no early event is missed. A malformed server URL is rethrown
     * unchecked from here.
     */
    public void initSocket(String id) {
        onlineState = ONLINE_STATE_NONE;
        onState.setText("ONLINE_STATE_NONE");

        myOnlineId = "" + id;
        onMyId.setText("myid : " + myOnlineId);
        tvUserName1.setText(myOnlineId);
        tvUserName2.setTextColor(Color.RED);
        tvUserName2.setText("Waiting...");

        strChannelId = "ch_" + myOnlineId;

        try {
            mSocket = IO.socket(BASE_SERVER_URL);
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(EVENT_SG_CREATE_CHANNEL, onCreateChannel);
            mSocket.on(EVENT_SG_JOIN_CHANNEL, onJoinChannel);
            mSocket.on(EVENT_SG_LEAVE_CHANNEL, onLeaveChannel);
            mSocket.on(EVENT_SG_EVEMT_PUT, onOnReceived);
            mSocket.connect();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the socket thread when the connection opens. The create request goes out at once,
     * and only the text updates are posted to the UI thread.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d("BTEST_SOCKET", "connected");

            onlineState = ONLINE_STATE_CONNECT;
            sendChannelCreate(strChannelId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    revInfo.setText("onConnect : ");
                    onState.setText("ONLINE_STATE_CONNECT");
                }
            });
        }
    };

    /**
     * Sends the current strChannelId and myOnlineId as JSON text with keys CID and UID.
     */
    public void sendChannelCreate(String str) {
        JSONObject sender = new JSONObject();

        try {
            sender.put("CID", strChannelId);
            sender.put("UID", myOnlineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_CREATE_CHANNEL, sender.toString());
    }

    /**
     * Server reply to a create request, with chName, user1 and user2. The reply's channel name and
     * position are always adopted, but the state only moves on from CONNECT. For example,
     * {"chName":"ch_p1","user1":"p1","user2":"p2"} seen by p2 gives turn 1 and CREATE_JOIN, and a
     * join is sent. If neither condition holds, the state stays CONNECT while the label still
     * shows CREATE_WAIT.
     */
    private Emitter.Listener onCreateChannel = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d("BTEST_SOCKET", "onJoinChannel" + args[0].toString());
            final String data = args[0].toString();

            String chName = "";
            String strUserId1 = "", strUserId2 = "";
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(data);
                chName = jsonObject.optString("chName");
                strUserId1 = jsonObject.optString("user1");
                strUserId2 = jsonObject.optString("user2");
            } catch (JSONException e) {
            }

            // If the reply is not valid JSON, chName stays "" and becomes the channel id.
            strChannelId = chName;

            if (myOnlineId.equals(strUserId1)) {
                onlineGameTurn = 0;
            } else if (myOnlineId.equals(strUserId2)) {
                onlineGameTurn = 1;
            }

            if (onlineState == ONLINE_STATE_CONNECT) {
                if (strUserId1.length() > 0 && strUserId2.length() > 0) {
                    onlineState = ONLINE_STATE_CREATE_JOIN;

                    Log.d(TAG, "1 strOnlineId[0] " + strOnlineId[0] + "strOnlineId[1] " + strOnlineId[1]);

                    sendChannelJoin(strChannelId);
                } else if (strUserId1.length() > 0 && strUserId2.length() == 0) {
                    onlineState = ONLINE_STATE_CREATE_WAIT;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onlineState == ONLINE_STATE_CREATE_JOIN) {
                            onState.setText("ONLINE_STATE_CREATE_JOIN");
                        } else {
                            onState.setText("ONLINE_STATE_CREATE_WAIT");
                        }
                        revInfo.setText(" Create : " + data);
                    }
                });
            }
        }
    };

    /**
     * Same payload as the create request, sent with the join event. The joining side sends it
     * after the create reply, and the waiting creator sends it back so the joiner learns the
     * creator's id.
     */
    public void sendChannelJoin(String str) {
        JSONObject sender = new JSONObject();

        try {
            sender.put("CID", strChannelId);
            sender.put("UID", myOnlineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_JOIN_CHANNEL, sender.toString());
    }

    /**
     * Counts only joins for this channel from another UID, so echoes of the local join are
     * ignored. Trace: p1 waits, p2 sends a join, and p1 moves to JOIN with turn 0 and sends its
     * own join. p2 then receives that join and moves to JOIN with turn 1, without replying, which
     * ends the exchange.
     */
    private Emitter.Listener onJoinChannel = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d("BTEST_SOCKET", "onJoinChannel" + args[0].toString());
            final String data = args[0].toString();

            String chName = "";
            String uid = "";
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                chName = jsonObject.optString("CID");
                uid = jsonObject.optString("UID");
            } catch (JSONException e) {
            }

            // Computed before the state changes below and captured as final, so the UI runnable
            // sets up the game only for this message. Later joins arriving in JOIN state leave
            // paired false.
            final boolean paired = strChannelId.equals(chName) && !myOnlineId.equals(uid)
                    && (onlineState == ONLINE_STATE_CREATE_WAIT || onlineState == ONLINE_STATE_CREATE_JOIN);
            if (strChannelId.equals(chName) && !myOnlineId.equals(uid)) {
                if (onlineState == ONLINE_STATE_CREATE_WAIT) {
                    onlineState = ONLINE_STATE_JOIN;

                    strOnlineId[0] = myOnlineId;
                    strOnlineId[1] = uid;

                    sendChannelJoin(strChannelId);

                    onlineGameTurn = 0;
                }
                else if (onlineState == ONLINE_STATE_CREATE_JOIN) {
                    onlineState = ONLINE_STATE_JOIN;

                    strOnlineId[0] = myOnlineId;
                    strOnlineId[1] = uid;

                    onlineGameTurn = 1;
                }
            }

            // Every join message is shown, but only the one that completes the pairing sets up
            // the players, the turn and the timer.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onlineState == ONLINE_STATE_JOIN) {
                        onState.setText("ONLINE_STATE_JOIN");
                    }
                    revInfo.setText("Join : " + data);
                    if (!paired) {
                        return;
                    }

                    strUserName1 = strOnlineId[0];
                    strUserName2 = strOnlineId[1];

                    Log.d(TAG, "2 strOnlineId[0] " + strOnlineId[0] + "strOnlineId[1] " + strOnlineId[1]);

                    tvUserName1.setText(strUserName1);
                    tvUserName2.setText(strUserName2);
                    tvUserName2.setTextColor(Color.BLACK);

                    onMyId.setText(myOnlineId + "(" + onlineGameTurn + ")");
                    initOnlineData();

                    progressDialog.dismiss();
                }
            });
        }
    };

    /**
     * Sent from onDestroy so the opponent's device can end the match.
     */
    public void sendChannelLeave(String str) {
        JSONObject sender = new JSONObject();

        try {
            sender.put("CID", strChannelId);
            sender.put("UID", myOnlineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_LEAVE_CHANNEL, sender.toString());
    }

    /**
     * A leave for this channel moves the state to LEAVE. If the game is not over, it stops the
     * turn timer and shows a dialog whose OK closes the screen.
     */
    private Emitter.Listener onLeaveChannel = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d("BTEST_SOCKET", "onLeaveChannel" + args[0].toString() + "nGameState " + nGameState);
            final String data = args[0].toString();

            // Leaves from other channels are ignored, as joins are.
            try {
                // If the payload is not JSON, the exception skips this check and the leave is
                // treated as one for this channel.
                if (!strChannelId.equals(new JSONObject(data).optString("CID"))) {
                    return;
                }
            } catch (JSONException e) {
            }

            onlineState = ONLINE_STATE_LEAVE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    revInfo.setText("leave : " + data);
                    onState.setText("ONLINE_STATE_LEAVE");

                    if (nGameState != GM_STATE_GAMEOVER) {
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                            handler = null;
                        }
                        dialogAlert(getString(R.string.connect_problem));
                    }
                }
            });

        }
    };

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread. It is used only to retry a remote move that arrived during a flash, and onDestroy
     * clears it.
     */
    private Handler mOnlineHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Relays a move as JSON with CID, UID and MSG, where MSG is a letter, an underscore and a cell
     * number, such as "O_24".
     */
    public void sendGameData(String uid, String msg) {
        JSONObject sender = new JSONObject();

        try {
            sender.put("CID", strChannelId);
            sender.put("UID", myOnlineId);
            sender.put("MSG", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_EVEMT_PUT, sender.toString());
    }

    /**
     * Handles a move relayed by the server. It runs on the socket thread, so board changes are
     * posted to the UI thread. A move is applied only in online mode while it is the opponent's
     * turn; one that arrives during a flash waits for its end.
     */
    private Emitter.Listener onOnReceived = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "onMsg" + args[0].toString());
            final String data = args[0].toString();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    revText.setText(data);
                }
            });

            Log.d(TAG, "onMsg" + args[0].toString());

            // The mode check and JSON parsing happen on the socket thread. Only the board update
            // below is posted to the UI thread.
            if (gameMode == GM_MODE_ONLINE) {
                String chName = "";
                String uid = "";
                String strMsg = "";
                String[] recDatas;

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    chName = jsonObject.optString("CID");
                    uid = jsonObject.optString("UID");
                    strMsg = jsonObject.optString("MSG");
                } catch (JSONException e) {
                }

                // message format: "<S|O>_<box index>"
                recDatas = strMsg.split("_");

                // Drops messages carrying the local id, so only the opponent's moves are applied.
                // Before pairing, strOnlineId[0] is null and the comparison is false.
                if (uid.equals(strOnlineId[0])) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nGameState == GM_STATE_ANI_SUCSS) {
                            // Posts this same runnable again every 150 ms until the flash handler
                            // restores a turn state, so the move is applied late rather than lost.
                            mOnlineHanler.postDelayed(this, 150);
                            return;
                        }
                        if (nGameState != GM_STATE_TERN_USER2) {
                            return;
                        }
                        // Checks the message shape, cell range, letter and that the cell is empty.
                        // A message failing any check is dropped without reply.
                        if (recDatas.length < 2) {
                            return;
                        }
                        int nIndex;
                        try {
                            nIndex = Integer.parseInt(recDatas[1]);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        if (nIndex < 0 || nIndex >= nBoxSize || nIndex >= tvBox.length) {
                            return;
                        }
                        String selText = recDatas[0];
                        if (!selText.equals("S") && !selText.equals("O")) {
                            return;
                        }
                        if (!tvBox[nIndex].getText().toString().equals("")) {
                            return;
                        }
                        String selColor = "#ff5f3a";
                        // Uses the colour of the player in nUserCount, which is 1 here because the
                        // move is accepted only in TERN_USER2.
                        if (nUserCount == 0) {
                            selColor = "#3597d9";
                        } else {
                            selColor = "#ff5f3a";
                        }

                        tvBox[nIndex].setText(selText);
                        frameBox[nIndex].setBackgroundColor(Color.parseColor(selColor));

                        // Scoring runs first, so the turn state and scores are current before
                        // aiCall checks for a full board.
                        processSuccess(nIndex);
                        aiCall();
                    }
                });
            }
        }
    };


    @Override
    protected void onDestroy() {
        // The leave goes out before disconnect() so the server receives it on the open connection.
        if (mSocket != null) {
            sendChannelLeave(strChannelId);
        }
        super.onDestroy();

        // Stops the turn timer and any move waiting for a flash, so neither runs after the
        // activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        mOnlineHanler.removeCallbacksAndMessages(null);

        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off(EVENT_SG_CREATE_CHANNEL, onCreateChannel);
            mSocket.off(EVENT_SG_JOIN_CHANNEL, onJoinChannel);
            mSocket.off(EVENT_SG_LEAVE_CHANNEL, onLeaveChannel);
            mSocket.off(EVENT_SG_EVEMT_PUT, onOnReceived);
        }
    }


    /**
     * Receives the message that processSuccess sends with what 100, 150 ms after a scoring move,
     * and starts the flash thread on the main thread.
     */
    private Handler mSuccessAniStartAiHanler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            animationSuccess();
        }
    };

    /**
     * Receives steps 0 to 4, one every 150 ms. Even steps paint every listed cell in one colour
     * and odd steps in the other, so the cells end in the even-step colour. Step 4 restores the
     * turn state from nUserCount, which a scoring move left unchanged, so the scorer moves again.
     */
    private Handler mSuccessAniAiHanler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String selColor = "#ff5f3a";
            if (msg.what % 2 == 0) {
                selColor = "#9a9a9a";
            } else {
                selColor = "#ffffff";
            }

            for (int i = 0; i < listAniIndex.size(); i++) {
                int nIndex = listAniIndex.get(i);
                frameBox[nIndex].setBackgroundColor(Color.parseColor(selColor));
            }

            if (msg.what == 4) {
                if (nUserCount == 0) {
                    nGameState = GM_STATE_TERN_USER1;
                } else {
                    nGameState = GM_STATE_TERN_USER2;
                }
            }
        }
    };

    /**
     * Called once on pairing. Turn 0 lets the local player start, highlights the side to move and
     * shows its timer, then starts the shared turn timer.
     */
    public void initOnlineData() {
        if (onlineGameTurn == 0) {
            nUserCount = 0;
        } else {
            nUserCount = 1;
        }

        nTurnTimer = 99;
        if (nUserCount == 0) {
            linearScoreTurn[0].setBackgroundResource(R.drawable.menu_blue);
            linearScoreTurn[1].setBackgroundResource(R.drawable.box_base);

            tvUserTimer[0].setVisibility(View.VISIBLE);
            tvUserTimer[1].setVisibility(View.INVISIBLE);
        } else {
            linearScoreTurn[1].setBackgroundResource(R.drawable.menu_red);
            linearScoreTurn[0].setBackgroundResource(R.drawable.box_base);

            tvUserTimer[0].setVisibility(View.INVISIBLE);
            tvUserTimer[1].setVisibility(View.VISIBLE);
        }


        // startTurnTimer does nothing after its first call, so only one timer loop runs.
        startTurnTimer();

        if (nUserCount == 0) {
            nGameState = GM_STATE_TERN_USER1;
        } else {
            nGameState = GM_STATE_TERN_USER2;
        }
    }


    /**
     * Must run before initSocket, which writes to onState and onMyId.
     */
    public void testInit() {
        sendText = findViewById(R.id.sendText);
        sendNum = findViewById(R.id.sendNum);
        onMyId = findViewById(R.id.onlineMyId);
        onState = findViewById(R.id.onlineState);
        revInfo = findViewById(R.id.revInfo);
        revText = findViewById(R.id.revText);
        recvNum = findViewById(R.id.recvNum);
    }

    /**
     * Sends the raw text from sendText as MSG. The receiver applies it only if it has the form
     * letter, underscore, cell number.
     */
    public void mOnClickTest(View v) {
        switch (v.getId()) {
            case R.id.btnSend: {
                sendGameData(myOnlineId, sendText.getText().toString());
            }
            break;
        }
    }


    /**
     * OK dismisses the dialog and finishes the screen, which runs onDestroy and its cleanup.
     */
    public void dialogAlert(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PlayOnlineActivity.this.finish();
            }
        });
        alert.create().show();
    }

    /**
     * Cancelable, so the back key dismisses the waiting dialog without leaving the screen.
     */
    public void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.looking_apponent));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * Reads the mode and level from the launching intent, binds every view and installs a tap
     * listener on each cell. In online mode it sets nUserCount 1 and TERN_USER1 here;
     * initOnlineData sets the real values once paired, and taps are refused until then by the
     * onlineState check.
     */
    private void initData() {
        app = (AppApplication) getApplicationContext();

        Intent intent = getIntent();
        gameMode = intent.getExtras().getInt("gameType");
        gameLevel = intent.getExtras().getInt("gameLevel");

        if (gameMode == GM_MODE_SINGLE || gameMode == GM_MODE_TWO) {
            nGameState = GM_STATE_TERN_USER1;
            nUserCount = 0;
        } else {
            nGameState = GM_STATE_TERN_USER1;
            nUserCount = 1;
        }

        for (int i = 0; i < 2; i++) {
            nScores[i] = 0;
            tvScore[i] = findViewById(nTvUserScoreId[i]);
            tvUserTimer[i] = findViewById(nTvUserTimerId[i]);
            linearScoreTurn[i] = findViewById(nLinerUserTurnId[i]);
        }

        for (int i = 0; i < nBoxSize; i++) {
            frameBox[i] = findViewById(nFrameBox[i]);
            linearBox[i] = findViewById(nLineaerBox[i]);
            tvBox[i] = findViewById(nTvBox[i]);

            // A tap counts only after pairing, in the local turn and in online mode. The cell
            // number comes from the view's tag.
            linearBox[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onlineState != ONLINE_STATE_JOIN) {
                        return;
                    }

                    if (nGameState != GM_STATE_TERN_USER1 || gameMode != GM_MODE_ONLINE) {
                        return;
                    }

                    String selColor = "#ff5f3a";

                    if (nUserCount == 0) {
                        selColor = "#3597d9";
                    } else {
                        selColor = "#ff5f3a";
                    }

                    int nIndex = Integer.parseInt((String) v.getTag());

                    // Tapping an occupied cell places and sends nothing, though aiCall still runs.
                    if (tvBox[nIndex].getText().toString().equals("")) {
                        tvBox[nIndex].setText(strSel);
                        frameBox[nIndex].setBackgroundColor(Color.parseColor(selColor));
                        processSuccess(nIndex);

                        if (gameMode == GM_MODE_ONLINE) {
                            // The letter and cell are sent only after processSuccess has scored
                            // them locally. For example, "S" on cell 16 sends "S_16".
                            sendGameData(strOnlineId[0], strSel + "_" + nIndex);
                        }
                    }

                    aiCall();
                }
            });
        }

        tvUserName1 = findViewById(R.id.tvUser0Name);
        tvUserName2 = findViewById(R.id.tvUser1Name);

        // Sets name labels for the single and two-player modes. Online mode copies strOnlineId,
        // which onJoinChannel fills later.
        if (gameMode == GM_MODE_SINGLE) {
            tvUserName2.setTextSize(19f);

            String cmUser = "Computer";
            if (gameLevel == GM_LEVEL_EASY) {
                cmUser = "Easy " + cmUser;
            } else if (gameLevel == GM_LEVEL_NORMAL) {
                cmUser = "Normal " + cmUser;
            } else if (gameLevel == GM_LEVEL_HARD) {
                cmUser = "Hard " + cmUser;
            }

            strUserName1 = "player 1";
            strUserName2 = cmUser;

        } else if (gameMode == GM_MODE_TWO) {
            strUserName1 = "player 1";
            strUserName2 = "player 2";

        } else if (gameMode == GM_MODE_ONLINE) {
            strUserName1 = strOnlineId[0];
            strUserName2 = strOnlineId[1];
        }

        tvUserName1.setText(strUserName1);
        tvUserName2.setText(strUserName2);

        btnSelS = findViewById(R.id.btnSelS);
        btnSelO = findViewById(R.id.btnSelO);

        // Each start selects "S"; the button highlights change only when mOnClick runs.
        strSel = "S";
        btnSelS.setText("S");
        btnSelO.setText("O");
    }

    /**
     * Clears all 49 cells to empty and white, zeroes both scores and their labels, and gives the
     * first turn to player 0.
     */
    private void resetData() {
        nGameState = GM_STATE_TERN_USER1;

        for (int i = 0; i < nBoxSize; i++) {
            tvBox[i].setText("");
            frameBox[i].setBackgroundColor(Color.parseColor("#ffffff"));
        }

        nUserCount = 0;
        nScores[0] = 0;
        nScores[1] = 0;

        tvScore[0].setText("0");
        tvScore[1].setText("0");
    }

    /**
     * Reports game over only when no cell is empty. In single mode it also records the result for
     * the level in both the application object and SPManager. A tie changes neither count, and the
     * high score keeps the larger of the old value and player 0's score. For example, 12 to 9 adds
     * one win and raises a high score of 10 to 12.
     */
    private boolean checkGameOver() {
        boolean bFlag = true;

        for (int i = 0; i < nBoxSize; i++) {
            String strTval = tvBox[i].getText().toString();
            if (strTval.length() == 0) {
                bFlag = false;
                break;
            }
        }

        if (bFlag && gameMode == GM_MODE_SINGLE) {
            int nHighScore = app.getHighScoure(gameLevel);
            int nLoseCount = app.getLoseCount(gameLevel);
            int nWinCount = app.getWinCount(gameLevel);

            if (nScores[0] > nScores[1]) {
                nWinCount = nWinCount + 1;
            } else if (nScores[0] < nScores[1]) {
                nLoseCount = nLoseCount + 1;
            }

            if (nHighScore < nScores[0]) {
                nHighScore = nScores[0];
            }

            app.setWinCount(gameLevel, nWinCount);
            app.setLoseCount(gameLevel, nLoseCount);
            app.setHighScoure(gameLevel, nHighScore);

            SPManager.setWinCount(gameLevel, nWinCount);
            SPManager.setLoseCount(gameLevel, nLoseCount);
            SPManager.setHighScore(gameLevel, nHighScore);
        }

        return bFlag;
    }

    /**
     * Any key-down event, not only back, asks for confirmation. Back is consumed so the activity
     * waits for the answer; other keys are still passed on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog is shown on any key-down event, before the back-key check.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dialogBackKey();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * OK finishes the screen, which also sends the leave to the opponent through onDestroy. Cancel
     * only closes the dialog.
     */
    public void dialogBackKey() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.real_exit_game));

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayOnlineActivity.this.finish();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Compares score slot 0 with slot 1, so the result is from the point of view of slot 0, the
     * local player online. For example, 10 to 8 shows the win text with "Score  10 : 8". OK closes
     * the screen.
     */
    public void drawGameOver() {
        String message = "";

        if (nScores[0] > nScores[1]) {
            message = "\n" + getString(R.string.win) + "\n";
            message += "Score  " + nScores[0] + " : " + nScores[1];
        } else if (nScores[0] < nScores[1]) {
            message = "\n" + getString(R.string.lose) + "\n";
            message += "Score  " + nScores[0] + " : " + nScores[1];
        } else {
            message = "\n" + getString(R.string.draw) + "\n";
            message += "Score  " + nScores[0] + " : " + nScores[1];
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("GameOver")
                .setMessage(message);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayOnlineActivity.this.finish();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Sets the letter for the next local tap and highlights its button. The other button gets the
     * base background.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelS: {
                strSel = "S";
                btnSelS.setBackgroundResource(R.drawable.menu_green);
                btnSelO.setBackgroundResource(R.drawable.box_base);
            }
            break;
            case R.id.btnSelO: {
                strSel = "O";
                btnSelO.setBackgroundResource(R.drawable.menu_green);
                btnSelS.setBackgroundResource(R.drawable.box_base);
            }
            break;
        }
    }

    /**
     * Scores the move just placed at nIndex on the 7x7 board. Cells are numbered row by row, so
     * cell = row * 7 + col; cell 16 is row 2, col 2. Each S-O-S that uses the placed cell adds one
     * point to the player in nUserCount. If no point is made, the turn passes to the other player.
     * If a point is made, the same player keeps the turn and the success animation plays first.
     */
    public void processSuccess(int nIndex) {
        // Reset here so the index arithmetic below always assumes a 7-wide, 49-cell board.
        nBoxColSize = 7;
        nBoxSize = nBoxColSize * nBoxColSize;

        // Cleared so the flash shows only the lines made by this move.
        listAniIndex.clear();

        int nSuccessCount = 0;

        // For each of the four line directions, look for an S-O-S with the placed cell
        // at either end or in the middle; bCheck skips lines that would wrap across a row edge.
        for (int nDir = 0; nDir < 4; nDir++) {
            // The step between neighbouring cells in each line: 8 is the down-right diagonal, 7 is
            // vertical, 6 is the down-left diagonal and 1 is horizontal. For example, with nIndex
            // 16, direction 0 checks cells 0, 8 and 16 as the backward triple.
            int nDirIndex = 0;

            if (nDir == 0) {
                nDirIndex = nBoxColSize + 1;
            } else if (nDir == 1) {
                nDirIndex = nBoxColSize;
            } else if (nDir == 2) {
                nDirIndex = nBoxColSize - 1;
            } else if (nDir == 3) {
                nDirIndex = 1;
            }

            // The placed cell is the last S of the line. Both earlier cells must be on the board,
            // so nIndex must be at least twice the step.
            if (nIndex >= nDirIndex * 2) {
                boolean bCheck = false;

                // For steps 8 and 1 the two earlier cells lie to the left. A placed cell in column
                // 0 or 1 would wrap into the row above; for example, cell 15 with step 1 would
                // check cells 13, 14 and 15, and cell 13 ends row 1.
                if ((nDirIndex == nBoxColSize + 1 || nDirIndex == 1) && ((nIndex % nBoxColSize) <= 1)) {
                    bCheck = true;
                }

                // For step 6 the earlier cells lie to the right, so columns 5 and 6 wrap. Cell 19
                // in column 5 would check cells 7, 13 and 19 across two rows.
                if ((nDirIndex == nBoxColSize - 1) && ((nIndex % nBoxColSize) >= nBoxColSize - 2)) {
                    bCheck = true;
                }

                if (bCheck == false
                        && tvBox[nIndex - nDirIndex * 2].getText().toString().equals("S")
                        && tvBox[nIndex - nDirIndex].getText().toString().equals("O")
                        && tvBox[nIndex].getText().toString().equals("S")
                        ) {
                    nSuccessCount++;
                    listAniIndex.add(nIndex - nDirIndex * 2);
                    listAniIndex.add(nIndex - nDirIndex);
                    listAniIndex.add(nIndex);
                }
            }

            // The placed cell is the middle O. Both neighbours must be on the board, and for the
            // horizontal and diagonal steps it must not sit in column 0 or 6. For example, cell 21
            // with step 1 would pair cell 20 from the row above.
            if (nIndex >= nDirIndex && nIndex + nDirIndex < nBoxSize) {
                boolean bCheck = false;

                if ((nDirIndex == nBoxColSize + 1 || nDirIndex == nBoxColSize - 1 || nDirIndex == 1) && ((nIndex % nBoxColSize) == 0 || (nIndex % nBoxColSize) == nBoxColSize - 1)) {
                    bCheck = true;
                }

                if (bCheck == false
                        && tvBox[nIndex - nDirIndex].getText().toString().equals("S")
                        && tvBox[nIndex].getText().toString().equals("O")
                        && tvBox[nIndex + nDirIndex].getText().toString().equals("S")
                        ) {
                    nSuccessCount++;
                    listAniIndex.add(nIndex - nDirIndex);
                    listAniIndex.add(nIndex + nDirIndex);
                    listAniIndex.add(nIndex);
                }
            }

            // The placed cell is the first S and the line runs forward. Steps 8 and 1 need column
            // 4 or less, and step 6 needs column 2 or more, for the same wrap reasons as the
            // backward check.
            if (nIndex + nDirIndex * 2 < nBoxSize) {
                boolean bCheck = false;

                if ((nDirIndex == nBoxColSize + 1 || nDirIndex == 1) && ((nIndex % nBoxColSize) >= nBoxColSize - 2)) {
                    bCheck = true;
                }

                if ((nDirIndex == nBoxColSize - 1) && ((nIndex % nBoxColSize) <= 1)) {
                    bCheck = true;
                }

                if (bCheck == false
                        && tvBox[nIndex].getText().toString().equals("S")
                        && tvBox[nIndex + nDirIndex].getText().toString().equals("O")
                        && tvBox[nIndex + nDirIndex * 2].getText().toString().equals("S")
                        ) {
                    nSuccessCount++;
                    listAniIndex.add(nIndex + nDirIndex * 2);
                    listAniIndex.add(nIndex + nDirIndex);
                    listAniIndex.add(nIndex);
                }
            }
        }


        // Points go to the current player before any turn change. One move can score up to twelve,
        // three positions in each of four directions.
        nScores[nUserCount] = nScores[nUserCount] + nSuccessCount;

        tvScore[nUserCount].setText(nScores[nUserCount] + "");

        // With no point, the other player gets the turn, a fresh countdown and the highlight.
        if (nSuccessCount == 0) {
            if (nUserCount == 1) {
                nUserCount = 0;
            } else {
                nUserCount = 1;
            }

            nTurnTimer = 99;
            if (nUserCount == 0) {
                linearScoreTurn[0].setBackgroundResource(R.drawable.menu_blue);
                linearScoreTurn[1].setBackgroundResource(R.drawable.box_base);
                tvUserTimer[0].setVisibility(View.VISIBLE);
                tvUserTimer[1].setVisibility(View.INVISIBLE);
            } else {
                linearScoreTurn[1].setBackgroundResource(R.drawable.menu_red);
                linearScoreTurn[0].setBackgroundResource(R.drawable.box_base);
                tvUserTimer[0].setVisibility(View.INVISIBLE);
                tvUserTimer[1].setVisibility(View.VISIBLE);
            }

            if (nUserCount == 0) {
                nGameState = GM_STATE_TERN_USER1;
            } else {
                nGameState = GM_STATE_TERN_USER2;
            }

        } else {
            // With a point, nUserCount stays the same and only the countdown restarts.
            nTurnTimer = 99;

            // While the animation runs, local taps are ignored and remote moves wait. The handler
            // restores the turn state when the animation ends.
            nGameState = GM_STATE_ANI_SUCSS;
            mSuccessAniStartAiHanler.sendEmptyMessageDelayed(100, 150);
        }

    }

    /**
     * A background thread sends steps 0 to 4 to the main-thread handler 150 ms apart, so all view
     * changes stay on the UI thread. If sleep throws, i is not incremented, so that step is sent
     * again.
     */
    private void animationSuccess() {
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 5; ) {
                    try {
                        mSuccessAniAiHanler.sendEmptyMessage(i);
                        Thread.sleep(150);
                        i++;
                    } catch (Throwable t) {
                    }
                }
            }
        }).start();
    }

    /**
     * Ends the game once the board is full. It stops the timer, and GAMEOVER blocks further taps
     * and remote moves and makes a later leave skip its dialog. Then it shows the result.
     */
    private void aiCall() {
        if (checkGameOver()) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            nGameState = GM_STATE_GAMEOVER;
            drawGameOver();
        }
    }

    /**
     * Runs every 150 ms. It shows the seconds left for the current player, and once the countdown
     * is below zero on player 0's turn it makes a random move for that player. On player 1's turn
     * it keeps counting down below zero and shows "0".
     */
    private void setTurnTimer() {
        if (nTurnTimer > 0) {
            tvUserTimer[nUserCount].setText((nTurnTimer / 10) + "");
        } else {
            tvUserTimer[nUserCount].setText("0");
        }

        if (nTurnTimer < 0) {

            if (nUserCount == 0) {
                simpleAi();
            }
        }

        nTurnTimer--;
    }

    /**
     * Picks an empty cell uniformly at random and "S" or "O" with equal chance. It needs at least
     * one empty cell. In online mode the move is sent to the opponent like a tap.
     */
    private void simpleAi() {
        ArrayList<Integer> nList = new ArrayList<Integer>();

        for (int i = 0; i < nBoxSize; i++) {
            String strTval = tvBox[i].getText().toString();
            if (strTval.length() == 0) {
                nList.add(i);
            }
        }

        double dRandom = Math.random() * nList.size();
        int nIndex = nList.get((int) dRandom);
        dRandom = Math.random() * 2;

        String selText = ((int) dRandom == 0) ? "O" : "S";
        String selColor = "#ff5f3a";

        if (nUserCount == 0) {
            selColor = "#3597d9";
        } else {
            selColor = "#ff5f3a";
        }

        tvBox[nIndex].setText(selText);
        frameBox[nIndex].setBackgroundColor(Color.parseColor(selColor));
        processSuccess(nIndex);

        if (gameMode == GM_MODE_ONLINE) {
            sendGameData(strOnlineId[0], selText + "_" + nIndex);
        }


        aiCall();
    }


    /**
     * Once set, this flag stays true, so startTurnTimer never builds a second loop.
     */
    private boolean isTunrTimerStart = false;

    /**
     * The runnable posts itself every 150 ms while handler is non-null. Game over, a leave and
     * onDestroy end the loop by removing callbacks and nulling handler.
     */
    private void startTurnTimer() {
        if (!isTunrTimerStart) {
            isTunrTimerStart = true;

            handler = new Handler();
            runnable = new Runnable() {
                public void run() {
                    setTurnTimer();
                    if (handler != null) {
                        handler.postDelayed(runnable, 150);
                    }
                }
            };
            handler.postDelayed(runnable, 150);
        }
    }

    private void changeTurn() {

    }

}
