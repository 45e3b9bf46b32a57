/*
 * Runs one online SOS match on a 7x7 board against a remote player. Google Play Games sign-in
 * supplies the player's display name, which becomes this device's id and opens a Socket.IO
 * connection. The socket then creates a channel and pairs the two players through join messages. A
 * local tap and a remote "put" message both write a letter into a square and go through
 * processSuccess, which scores S-O-S lines through that square, then passes or keeps the turn and
 * starts a flash of the scored squares. A repeating 150 ms handler counts down the turn timer, and
 * aiCall ends the game once every square is filled. Socket callbacks and the UI thread share the
 * state fields, so the socket callbacks hand their view updates and remote moves to runOnUiThread.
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view lookup below depends on activity_online_play holding the ids listed in the arrays, in
 * index order.
 */
public class PlayOnline2Activity extends Activity {
    String TAG = "PlayOnline2Activity";

    /**
     * Stays null until onConnected first gets a player. onConnected checks it so that only one
     * connection is opened, and onDestroy checks it before emitting or disconnecting.
     */
    Socket mSocket;

    /**
     * Shown once the socket is created, and dismissed only when the join that completes the
     * pairing is handled.
     */
    ProgressDialog progressDialog;

    /**
     * Status views filled by testInit. onState shows the online state's name, revInfo the last
     * create, join or leave payload, and revText the last put payload.
     */
    TextView onMyId;
    TextView onState;
    TextView revInfo;
    TextView revText;
    TextView recvNum;
    EditText sendText;
    EditText sendNum;

    /**
     * Board views for squares 0 to 48, in row-major order, so square = row * 7 + column. frameBox
     * carries the owner's colour, linearBox takes the tap and tvBox holds the letter.
     */
    FrameLayout[] frameBox = new FrameLayout[49];
    LinearLayout[] linearBox = new LinearLayout[49];
    TextView[] tvBox = new TextView[49];
    /**
     * Index 0 is the local player and index 1 the opponent. nUserCount selects the entry that
     * belongs to the side to move.
     */
    TextView[] tvScore = new TextView[2];
    TextView[] tvUserTimer = new TextView[2];
    LinearLayout[] linearScoreTurn = new LinearLayout[2];

    /**
     * TERN_USER1 means the local player may tap, TERN_USER2 means a remote move is accepted, and
     * ANI_SUCSS blocks both while scored squares flash.
     */
    final int GM_STATE_TERN_USER1 = 1;
    final int GM_STATE_TERN_USER2 = 2;
    final int GM_STATE_ANI_SUCSS = 3;
    final int GM_STATE_PAUSE = 5;
    final int GM_STATE_GAMEOVER = 9;

    /**
     * Read from the "gameType" intent extra. Taps and remote moves are handled only in
     * GM_MODE_ONLINE.
     */
    final int GM_MODE_SINGLE = 1;
    final int GM_MODE_TWO = 2;
    final int GM_MODE_ONLINE = 3;

    /**
     * Read from the "gameLevel" extra. In single mode the level picks the computer's label and the
     * record slot that checkGameOver updates.
     */
    final int GM_LEVEL_EASY = 0;
    final int GM_LEVEL_NORMAL = 1;
    final int GM_LEVEL_HARD = 2;

    /**
     * Stays 0 until initData runs. The pairing and each move reassign it.
     */
    int nGameState = 0;
    /**
     * The letter that the next local tap writes. mOnClick sets it, and remote moves use their own
     * letter.
     */
    String strSel = "S";
    /**
     * processSuccess sets these again to 7 and 49. 49 has to match the length of the view and id
     * arrays.
     */
    int nBoxColSize = 7;
    int nBoxSize = nBoxColSize * nBoxColSize;
    int gameMode = GM_MODE_SINGLE;
    int gameLevel = GM_LEVEL_NORMAL;
    int aiComboCount = 0;
    boolean isAI = false;
    /**
     * Side to move: 0 for the local player, 1 for the opponent. It selects the entry in nScores,
     * tvScore, tvUserTimer and linearScoreTurn.
     */
    int nUserCount = 0;
    int[] nScores = {0, 0};
    /**
     * Counts timer ticks of 150 ms. A value of 99 gives about 15 seconds, and setTurnTimer shows
     * it divided by 10, so the display runs from 9 down to 0.
     */
    int nTurnTimer = 0;
    /**
     * Application object that holds the win, lose and high-score records for each level.
     */
    AppApplication app;
    /**
     * Turn-timer handler and its self-reposting runnable. Setting handler to null breaks the
     * reposting chain.
     */
    private Handler handler;
    private Runnable runnable;

    TextView tvUserName1;
    TextView tvUserName2;
    Button btnSelS;
    Button btnSelO;
    String strUserName1 = "";
    String strUserName2 = "";
    /**
     * Squares of the lines that the last processSuccess completed, three for each line, so a
     * square shared by two lines appears twice. The flash handler reads it.
     */
    ArrayList<Integer> listAniIndex = new ArrayList<Integer>();


    /**
     * Each id table lists its ids in index order, so entry i belongs to slot or square i.
     */
    int[] nTvUserScoreId = {R.id.tvUser0Score, R.id.tvUser1Score};
    int[] nTvUserTimerId = {R.id.tvUser1Timer, R.id.tvUser2Timer};
    int[] nLinerUserTurnId = {R.id.linearUser0Score, R.id.linearUser1Score};
    /**
     * One id per square, 49 in all. initData looks up square i from entry i.
     */
    int[] nFrameBox = {R.id.frame_box_0, R.id.frame_box_1, R.id.frame_box_2, R.id.frame_box_3, R.id.frame_box_4, R.id.frame_box_5, R.id.frame_box_6,
            R.id.frame_box_7, R.id.frame_box_8, R.id.frame_box_9, R.id.frame_box_10, R.id.frame_box_11, R.id.frame_box_12, R.id.frame_box_13,
            R.id.frame_box_14, R.id.frame_box_15, R.id.frame_box_16, R.id.frame_box_17, R.id.frame_box_18, R.id.frame_box_19, R.id.frame_box_20,
            R.id.frame_box_21, R.id.frame_box_22, R.id.frame_box_23, R.id.frame_box_24, R.id.frame_box_25, R.id.frame_box_26, R.id.frame_box_27,
            R.id.frame_box_28, R.id.frame_box_29, R.id.frame_box_30, R.id.frame_box_31, R.id.frame_box_32, R.id.frame_box_33, R.id.frame_box_34,
            R.id.frame_box_35, R.id.frame_box_36, R.id.frame_box_37, R.id.frame_box_38, R.id.frame_box_39, R.id.frame_box_40, R.id.frame_box_41,
            R.id.frame_box_42, R.id.frame_box_43, R.id.frame_box_44, R.id.frame_box_45, R.id.frame_box_46, R.id.frame_box_47, R.id.frame_box_48,
    };
    int[] nLineaerBox = {
            R.id.linear_box_0, R.id.linear_box_1, R.id.linear_box_2, R.id.linear_box_3, R.id.linear_box_4, R.id.linear_box_5, R.id.linear_box_6,
            R.id.linear_box_7, R.id.linear_box_8, R.id.linear_box_9, R.id.linear_box_10, R.id.linear_box_11, R.id.linear_box_12, R.id.linear_box_13,
            R.id.linear_box_14, R.id.linear_box_15, R.id.linear_box_16, R.id.linear_box_17, R.id.linear_box_18, R.id.linear_box_19, R.id.linear_box_20,
            R.id.linear_box_21, R.id.linear_box_22, R.id.linear_box_23, R.id.linear_box_24, R.id.linear_box_25, R.id.linear_box_26, R.id.linear_box_27,
            R.id.linear_box_28, R.id.linear_box_29, R.id.linear_box_30, R.id.linear_box_31, R.id.linear_box_32, R.id.linear_box_33, R.id.linear_box_34,
            R.id.linear_box_35, R.id.linear_box_36, R.id.linear_box_37, R.id.linear_box_38, R.id.linear_box_39, R.id.linear_box_40, R.id.linear_box_41,
            R.id.linear_box_42, R.id.linear_box_43, R.id.linear_box_44, R.id.linear_box_45, R.id.linear_box_46, R.id.linear_box_47, R.id.linear_box_48,
    };

    int[] nTvBox = {R.id.text_box_0, R.id.text_box_1, R.id.text_box_2, R.id.text_box_3, R.id.text_box_4, R.id.text_box_5, R.id.text_box_6,
            R.id.text_box_7, R.id.text_box_8, R.id.text_box_9, R.id.text_box_10, R.id.text_box_11, R.id.text_box_12, R.id.text_box_13,
            R.id.text_box_14, R.id.text_box_15, R.id.text_box_16, R.id.text_box_17, R.id.text_box_18, R.id.text_box_19, R.id.text_box_20,
            R.id.text_box_21, R.id.text_box_22, R.id.text_box_23, R.id.text_box_24, R.id.text_box_25, R.id.text_box_26, R.id.text_box_27,
            R.id.text_box_28, R.id.text_box_29, R.id.text_box_30, R.id.text_box_31, R.id.text_box_32, R.id.text_box_33, R.id.text_box_34,
            R.id.text_box_35, R.id.text_box_36, R.id.text_box_37, R.id.text_box_38, R.id.text_box_39, R.id.text_box_40, R.id.text_box_41,
            R.id.text_box_42, R.id.text_box_43, R.id.text_box_44, R.id.text_box_45, R.id.text_box_46, R.id.text_box_47, R.id.text_box_48,
    };

    // The system property sos.server.url points the game at another server (runs and tests: 127.0.0.1).
    String BASE_SERVER_URL = System.getProperty("sos.server.url", "http://203.0.113.21:3000");
    /**
     * Each event name is used both to emit and to listen, and the server's replies arrive on the
     * same name.
     */
    final String EVENT_SG_EVEMT_PUT = "socket_sos_event_put_sos";
    final String EVENT_SG_CREATE_CHANNEL = "socket_sos_create_channel";
    final String EVENT_SG_JOIN_CHANNEL = "socket_sos_event_join";
    final String EVENT_SG_LEAVE_CHANNEL = "socket_sos_event_leave";

    /**
     * Order of progress: NONE, then CONNECT when the socket connects, then CREATE_WAIT (the
     * channel has only user1) or CREATE_JOIN (the channel has both users), then JOIN once paired.
     * LEAVE is set when a leave for this channel arrives.
     */
    final int ONLINE_STATE_NONE = 0;
    final int ONLINE_STATE_CONNECT = 1;
    final int ONLINE_STATE_CREATE_WAIT = 2;
    final int ONLINE_STATE_CREATE_JOIN = 3;
    final int ONLINE_STATE_JOIN = 5;
    final int ONLINE_STATE_LEAVE = 9;
    int onlineState = ONLINE_STATE_NONE;
    /**
     * Starts as "ch_" plus the local id, and the chName from the server's create reply then
     * replaces it.
     */
    String strChannelId ="";
    String myOnlineId ="";
    /**
     * Entry 0 holds the local id and entry 1 the opponent's id. Both stay null until the pairing
     * join.
     */
    String[] strOnlineId = new String[2];
    /**
     * 0 when the local player is the channel's user1, which means moving first, and 1 when it is
     * user2.
     */
    int onlineGameTurn = 0;

    FirebaseFirestore db = FirebaseFirestore.getInstance();

    private GoogleSignInClient mGoogleSignInClient;
    private static final int RC_SIGN_IN = 9001;


    /**
     * Writes a document named channelId in the "channel" collection, with channelId as its only
     * field. set replaces any existing document, and both outcomes are only logged.
     */
    private void requestFsCreateChannel(String channelId) {

        Map<String, Object> data = new HashMap<>();
        data.put("channelId", channelId);

        db.collection("channel")
                .document(channelId)
                .set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error writing document", e);
                    }
                });

    }

    private void reqeustFsJoinChannel() {


    }

    private void changeTurn() {

    }


    private void reqeustFsLeaveChannel() {

    }

    private void requestFsConnect() {

    }

    private void requestFsSendData() {

    }


    /**
     * initData and testInit find views in the layout, so they must follow setContentView. The
     * progress dialog has to exist before sign-in can reach onConnected, which shows it and calls
     * initSocket, and initSocket writes to those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_play);
        initData();
        testInit();
        initProgressDialog();
        initGoogleSingin();
    }

    /**
     * Builds the Games sign-in client. Only when no account is cached does it launch the
     * interactive sign-in, and otherwise the silent sign-in from onResume connects.
     */
    public void initGoogleSingin() {

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions);

        if (!isSignedIn()) {
            startSignInIntent();
        }
    }

    /**
     * Checks only that a last signed-in account is cached, not that it is still valid.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Success leads to onConnected. Failure leads to onDisconnected, which only logs.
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


    /**
     * Runs after onCreate, so on a first launch the interactive and the silent sign-in can both be
     * running, and each success reaches onConnected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        signInSilently();
    }

    /**
     * The result comes back in onActivityResult under RC_SIGN_IN.
     */
    private void startSignInIntent() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Returns early when no account is cached. Otherwise onDisconnected runs after the sign-out
     * completes, whether or not it succeeded.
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
     * Asks Games for the current player, whose display name becomes the online id.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "Login-- onConnected(): connected to Google APIs");

        Games.getPlayersClient(this, googleSignInAccount)
                .getCurrentPlayer()
                .addOnCompleteListener(
                        new OnCompleteListener<Player>() {
                            @Override
                            public void onComplete(Task<Player> task) {
                                String displayName;
                                String playerId;
                                if (task.isSuccessful()) {
                                    playerId = task.getResult().getPlayerId();
                                    displayName = task.getResult().getDisplayName();
                                    // One socket a screen: the silent sign-in of every onResume
                                    // connects again.
                                    if (mSocket == null) {
                                        initSocket(displayName);

                                        progressDialog.show();
                                    }
                                } else {
                                    // The exception is read and dropped. The placeholder names go
                                    // only to the log, and no socket is opened.
                                    task.getException();
                                    displayName = "???";
                                    playerId = "????";

                                }
                                Log.d(TAG, "Login-- playerId " + playerId + " displayName- " + displayName);
                            }
                        });
    }

    /**
     * Only logs. The socket and the game state stay as they are.
     */
    private void onDisconnected() {
        Log.d(TAG, "Login-- onDisconnected()");
    }

    /**
     * An ApiException shows its message, or signin_other_error when it has none. The OK button
     * only closes the dialog, so the activity stays open without a socket.
     */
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
                new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
    }


    /**
     * Resets the online state, shows the local id and builds the channel id. For example, an id of
     * "p1" gives "ch_p1". Every listener is registered before connect so that no early event is
     * missed. A malformed server URL makes IO.socket throw URISyntaxException, which is rethrown
     * unchecked.
     */
    public void initSocket(String userId) {
        onlineState = ONLINE_STATE_NONE;
        onState.setText("ONLINE_STATE_NONE");
        myOnlineId = "" + userId;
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
     * Runs on a socket thread. It sets CONNECT before emitting create, so onCreateChannel finds
     * CONNECT when the reply arrives. Only the view updates go to the UI thread.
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
     * Reads the create reply. optString gives "" for a missing key, and a parse error leaves all
     * three as "", so strChannelId then becomes "". The turn is set whichever state the activity
     * is in, and stays unchanged when the local id is neither user.
     */
    private Emitter.Listener onCreateChannel = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.d("BTEST_SOCKET", "onJoinChannel" + args[0].toString());
            final String data = args[0].toString();

            String CID = "";
            String UID1 = "";
            String UID2 = "";

            try {
                JSONObject obj = new JSONObject(data);
                CID = obj.optString("chName");
                UID1 = obj.optString("user1");
                UID2 = obj.optString("user2");
            } catch (JSONException e) {

            }

            strChannelId = CID;

            if (myOnlineId.equals(UID1)) {
                onlineGameTurn = 0;
            } else if (myOnlineId.equals(UID2)) {
                onlineGameTurn = 1;
            }

            // Only the first reply after connecting moves the state. With both users present, this
            // side is the joiner and emits join. With only user1 present, it waits for a join.
            if (onlineState == ONLINE_STATE_CONNECT) {
                if (UID1.length() > 0 && UID2.length() > 0) {
                    onlineState = ONLINE_STATE_CREATE_JOIN;

                    Log.d(TAG, "1 strOnlineId[0] " + strOnlineId[0] + "strOnlineId[1] " + strOnlineId[1]);
                    sendChannelJoin(strChannelId);

                } else if (UID1.length() > 0 && UID2.length() == 0) {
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
     * Handles both halves of the pairing. Creator A, in CREATE_WAIT, gets B's join, records B,
     * echoes a join so that B learns A's id, and takes turn 0. B, in CREATE_JOIN, gets that echo
     * and takes turn 1. A join with this device's own UID, or for another channel, changes
     * nothing.
     */
    private Emitter.Listener onJoinChannel = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.d("BTEST_SOCKET", "onJoinChannel" + args[0].toString());
            final String data = args[0].toString();
            String CID = "";
            String UID = "";

            try {
                JSONObject obj = new JSONObject(data);
                CID = obj.optString("CID");
                UID = obj.optString("UID");
            } catch (JSONException e) {

            }

            // Computed before the states below change. If it were computed afterwards, the state
            // would already be JOIN and the pairing would never finish. Once both sides are in
            // JOIN, later joins fail this test, so initOnlineData runs once on each side.
            final boolean paired = strChannelId.equals(CID) && !myOnlineId.equals(UID)
                    && (onlineState == ONLINE_STATE_CREATE_WAIT || onlineState == ONLINE_STATE_CREATE_JOIN);
            if (strChannelId.equals(CID)) {
                if (!myOnlineId.equals(UID)) {
                    if (onlineState == ONLINE_STATE_CREATE_WAIT) {
                        onlineState = ONLINE_STATE_JOIN;
                        strOnlineId[0] = myOnlineId;
                        strOnlineId[1] = UID;
                        sendChannelJoin(strChannelId);
                        onlineGameTurn = 0;

                    } else if (onlineState == ONLINE_STATE_CREATE_JOIN) {
                        onlineState = ONLINE_STATE_JOIN;
                        strOnlineId[0] = myOnlineId;
                        strOnlineId[1] = UID;
                        onlineGameTurn = 1;
                    }
                }
            }

            // Every join message is shown, but only the one that completes the pairing reads
            // strOnlineId and calls initOnlineData, which sets the turn and timer.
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
                    onMyId.setText(myOnlineId + "(" + onlineGameTurn +")" );
                    initOnlineData();
                    progressDialog.dismiss();
                }
            });
        }
    };

    /**
     * Sets LEAVE for a leave on this channel. A payload that is not JSON skips the channel check
     * and counts as a leave too.
     */
    private Emitter.Listener onLeaveChannel = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.d("BTEST_SOCKET", "onLeaveChannel" + args[0].toString() + "nGameState " + nGameState);
            final  String data = args[0].toString();
            // Leaves from other channels are ignored, as joins are.
            try {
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

                    // Before game over, the turn timer stops, and the dialog's OK button closes
                    // the activity. After game over, the leave only updates the status views.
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
     * Handles a move from the opponent. It is applied only in online mode while it is the
     * opponent's turn, and only when the sender differs from this device's id. The turn is read
     * on the UI thread, and a move that arrives during a flash waits for its end.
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
            if (gameMode == GM_MODE_ONLINE) {
                String CID = "";
                String UID = "";
                String MSG = "";
                try {
                    JSONObject obj = new JSONObject(data);
                    CID = obj.optString("CID");
                    UID = obj.optString("UID");
                    MSG = obj.optString("MSG");
                } catch (JSONException e) {

                }

                // message format: "<S|O>_<box index>"
                final String[] recDatas = MSG.split("_");

                // Skips echoes of this device's own moves. Before pairing, strOnlineId[0] is null,
                // so the check lets the message through, but nGameState is then TERN_USER1 and the
                // move is dropped below.
                if (!UID.equals(strOnlineId[0])) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (nGameState == GM_STATE_ANI_SUCSS) {
                                // mOnlineHanler is created on the main thread, so the same
                                // runnable runs there again every 150 ms until the flash handler
                                // sets the state back to a turn.
                                mOnlineHanler.postDelayed(this, 150);
                                return;
                            }
                            // A move that arrives while it is the local player's turn is dropped
                            // and not queued. Messages without a "_" part are dropped as well.
                            if (nGameState != GM_STATE_TERN_USER2 || recDatas.length < 2) {
                                return;
                            }
                            int boxNum;
                            try {
                                boxNum = Integer.parseInt(recDatas[1]);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Checked against both the board size and the array length, so a bad
                            // index from the network cannot reach tvBox or frameBox.
                            if (boxNum < 0 || boxNum >= nBoxSize || boxNum >= tvBox.length) {
                                return;
                            }
                            // Only an S or an O into an empty square is applied.
                            String strSel = recDatas[0];
                            if (!strSel.equals("S") && !strSel.equals("O")
                                    || !tvBox[boxNum].getText().toString().equals("")) {
                                return;
                            }
                            // nUserCount is 1 here, because TERN_USER2 is always paired with it,
                            // so remote letters get the opponent's colour.
                            String strColor = (nUserCount == 0) ? "#3597d9" : "#ff5f3a";
                            tvBox[boxNum].setText(strSel);
                            frameBox[boxNum].setBackgroundColor(Color.parseColor(strColor));
                            // Scores first and then checks for a full board, in the same order as
                            // a local tap.
                            processSuccess(boxNum);
                            aiCall();
                        }
                    });
                }
            }
        }
    };


    /**
     * The payload takes CID from the strChannelId field, and the parameter is not read. mSocket
     * must already exist.
     */
    public void sendChannelCreate(String channelId) {
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("CID", strChannelId);
            sendData.put("UID", myOnlineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_CREATE_CHANNEL, sendData.toString());
    }

    /**
     * The joiner sends this after its create reply, and the creator sends it again as the echo
     * that completes the pairing.
     */
    public void sendChannelJoin(String channelId) {
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("CID", strChannelId);
            sendData.put("UID", myOnlineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_JOIN_CHANNEL, sendData.toString());
    }

    /**
     * Uses the same CID and UID payload, and onDestroy sends it so the server can tell the other
     * player.
     */
    public void sendChannelLeave(String channelId) {
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("CID", strChannelId);
            sendData.put("UID", myOnlineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_LEAVE_CHANNEL, sendData.toString());
    }

    /**
     * MSG holds the move, for example "O_24" for an O in square 24 (row 3, column 3). The singleId
     * argument is not read.
     */
    public void sendGameData(String singleId, String strMsg) {

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("CID", strChannelId);
            sendData.put("UID", myOnlineId);
            sendData.put("MSG", strMsg);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit(EVENT_SG_EVEMT_PUT, sendData.toString());
    }

    @Override
    protected void onDestroy() {
        // Leave is emitted while the socket is still connected. Disconnecting first would drop it.
        if (mSocket != null) {
            sendChannelLeave(strChannelId);
        }
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Drops any remote move that is still waiting for a flash to end.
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
     * Maps the pairing turn onto the side to move, highlights that side and starts the timer. For
     * example, the joiner has turn 1, so nUserCount becomes 1, the red panel and the opponent's
     * timer show, and the state is TERN_USER2, so taps are ignored until the creator's move
     * arrives.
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

        // startTurnTimer builds its handler only on the first call, so later calls do nothing.
        startTurnTimer();

        if (nUserCount == 0) {
            nGameState = GM_STATE_TERN_USER1;
        } else {
            nGameState = GM_STATE_TERN_USER2;
        }
    }

    /**
     * Finds the status and test views. It must run before initSocket, which writes to them.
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
     * Sends the typed text as a raw MSG. The receiver applies it only if it matches
     * "<S|O>_<index>" and the receiver is waiting for the opponent.
     */
    public void mOnClickTest(View v) {
        switch (v.getId() ) {
            case R.id.btnSend : {
                sendGameData(myOnlineId, sendText.getText().toString());

                break;
            }
        }

    }

    /**
     * The OK button closes the dialog and finishes the activity, so every caller ends the screen.
     */
    public void dialogAlert(String strMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(strMsg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PlayOnline2Activity.this.finish();
                    }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancelling the dialog only hides it, because no cancel listener is set, so the connection
     * keeps looking for an opponent.
     */
    public void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.looking_apponent));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * getExtras() must not be null. getInt returns 0 for a missing key, and mode 0 is not online,
     * so every tap would be ignored.
     */
    private void initData() {

        app = (AppApplication) getApplicationContext();
        Intent intent = getIntent();
        gameMode = intent.getExtras().getInt("gameType");
        gameLevel = intent.getExtras().getInt("gameLevel");
        // For the online mode these values are temporary. initOnlineData sets both state and side
        // again once the players are paired.
        if (gameMode == GM_MODE_SINGLE || gameMode == GM_MODE_TWO) {
            nGameState = GM_STATE_TERN_USER1;
            nUserCount = 0;
        } else {
            nGameState = GM_STATE_TERN_USER1;
            nUserCount = 1;

        }

        for (int i = 0; i < 2; ++i) {
            nScores[i] = 0;
            tvScore[i] = findViewById(nTvUserScoreId[i]);
            tvUserTimer[i] = findViewById(nTvUserTimerId[i]);
            linearScoreTurn[i] = findViewById(nLinerUserTurnId[i]);
        }

        for (int i = 0; i < nBoxSize; ++i) {
            frameBox[i] = findViewById(nFrameBox[i]);
            linearBox[i] = findViewById(nLineaerBox[i]);
            tvBox[i] = findViewById(nTvBox[i]);

            // Each linear_box needs a String tag holding its square index, because the tag is cast
            // and parsed. Taps count only after pairing, on the local turn, in online mode.
            linearBox[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onlineState == ONLINE_STATE_JOIN && nGameState == GM_STATE_TERN_USER1 && gameMode == GM_MODE_ONLINE) {
                        String strColor = (nUserCount == 0) ? "#3597d9" : "#ff5f3a";
                        int boxNum = Integer.parseInt((String) v.getTag());

                        // An occupied square is ignored. The move is scored before it is sent, and
                        // both sides apply the same scoring to it.
                        if (tvBox[boxNum].getText().toString().equals("")) {
                            tvBox[boxNum].setText(strSel);
                            frameBox[boxNum].setBackgroundColor(Color.parseColor(strColor));
                            processSuccess(boxNum);

                            if (gameMode == GM_MODE_ONLINE) {
                                sendGameData(strOnlineId[0], strSel + "_" + boxNum);
                            }
                        }

                        // Runs even when the tapped square was occupied, and ends the game once
                        // the board is full.
                        aiCall();
                    }
                }
            });
        }

        tvUserName1 = findViewById(R.id.tvUser0Name);
        tvUserName2 = findViewById(R.id.tvUser1Name);
        String strComputer = "Computer";

        if (gameMode == GM_MODE_SINGLE) {
            tvUserName2.setTextSize(19);

            if (gameLevel == GM_LEVEL_EASY) {
                strComputer = "Easy " + strComputer;
            } else if (gameLevel == GM_LEVEL_NORMAL) {
                strComputer = "Normal " + strComputer;

            } else if (gameLevel == GM_LEVEL_HARD) {
                strComputer = "Hard " + strComputer;
            }

            strUserName1 = "player 1";
            strUserName2 = strComputer;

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
        strSel = "S";
        btnSelS.setText("S");
        btnSelO.setText("O");
    }

    /**
     * Empties every square, makes it white, zeroes both scores and gives the first move to side 0.
     */
    private void resetData() {
        nGameState = GM_STATE_TERN_USER1;

        for (int i = 0; i < nBoxSize; ++i) {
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
     * The game is over when no square is empty. In single mode the result also updates the records
     * for the level. For example, 20:18 adds a win and raises the high score to 20 if it was
     * lower, while a draw changes only the high score.
     */
    private boolean checkGameOver() {
        boolean isOver = true;

        for (int i = 0; i < nBoxSize; ++i) {
            if (tvBox[i].getText().toString().length() == 0) {
                isOver = false;
                break;
            }
        }

        if (isOver) {
            if (gameMode == GM_MODE_SINGLE) {
                int highScore = app.getHighScoure(gameLevel);
                int loseCount = app.getLoseCount(gameLevel);
                int winCount = app.getWinCount(gameLevel);

                if (nScores[0] > nScores[1]) {
                    ++winCount;
                } else if (nScores[0] < nScores[1]) {
                    ++loseCount;
                }

                if (highScore < nScores[0]) {
                    highScore = nScores[0];
                }

                app.setWinCount(gameLevel, winCount);
                app.setLoseCount(gameLevel, loseCount);
                app.setHighScoure(gameLevel, highScore);

                // Keeps the persisted records in step with the in-memory ones in AppApplication.
                SPManager.setWinCount(gameLevel, winCount);
                SPManager.setLoseCount(gameLevel, loseCount);
                SPManager.setHighScore(gameLevel, highScore);
            }
        }

        return isOver;
    }


    /**
     * Every key-down, not only Back, opens the exit dialog. Back is consumed so the activity waits
     * for the answer; other keys are still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dialogBackKey();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void dialogBackKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.real_exit_game));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayOnline2Activity.this.finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Compares the local score (index 0) with the opponent's, giving for example the win string
     * followed by "Score  12 : 9". OK finishes the activity.
     */
    public void drawGameOver() {
        String strMsg = "";
        if (nScores[0] > nScores[1]) {
            strMsg += "\n" + getString(R.string.win) + "\n";
            strMsg +=  "Score  " + nScores[0] + " : " + nScores[1];
        } else if (nScores[0] < nScores[1]) {
            strMsg += "\n" + getString(R.string.lose) + "\n";
            strMsg +=  "Score  " + nScores[0] + " : " + nScores[1];
        } else {
            strMsg += "\n" + getString(R.string.draw) + "\n";
            strMsg +=  "Score  " + nScores[0] + " : " + nScores[1];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GameOver")
                .setMessage(strMsg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayOnline2Activity.this.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Changes the letter only for later local taps and moves the green highlight to the chosen
     * button.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelO:
                strSel = "O";
                btnSelO.setBackgroundResource(R.drawable.menu_green);
                btnSelS.setBackgroundResource(R.drawable.box_base);
                break;
            case R.id.btnSelS:
                strSel = "S";
                btnSelS.setBackgroundResource(R.drawable.menu_green);
                btnSelO.setBackgroundResource(R.drawable.box_base);
                break;

        }
    }

    /**
     * Scores every S-O-S line that runs through the newly filled boxNum. It tries four steps
     * between squares, 8 down-right, 7 down, 6 down-left and 1 right, and for each step checks
     * boxNum as the end S, the middle O and the start S. Each line found adds one point, so one
     * move can score several.
     */
    public void processSuccess(int boxNum) {
        nBoxColSize = 7;
        nBoxSize = nBoxColSize * nBoxColSize;
        boolean isLeftOrRightSide; // 좌우측 체크
        boolean isLeftSide; // 좌측 체크
        boolean isRightSide; // 우측 체크
        int successCount = 0;
        listAniIndex.clear();

        // check the four line directions through boxNum; side flags skip lines that would wrap across a row edge
        for (int i = 0; i < 4; ++i) {
            int boxDirect = 0;

            switch (i) {
                case 0:
                    boxDirect = nBoxColSize + 1;
                    break;
                case 1:
                    boxDirect = nBoxColSize;
                    break;
                case 2:
                    boxDirect = nBoxColSize - 1;
                    break;
                case 3:
                    boxDirect = 1;
                    break;
            }

            // boxNum is the last S of the line
            if (boxNum >= (boxDirect * 2)) {
                isLeftSide = false;
                isRightSide = false;

                // Going back two steps of 8 or 1 moves two columns left. From column 0 or 1 that
                // would wrap into the row above, for example square 7 would pair with squares 5
                // and 6.
                if ((boxDirect == nBoxColSize + 1) || (boxDirect == 1)) {
                    if ((boxNum % nBoxColSize) <= 1) {
                        isLeftSide = true;
                    }
                }

                // Going back by 6 moves up and to the right, so from column 5 or 6 the line would
                // wrap past the right edge.
                if (boxDirect == nBoxColSize - 1) {
                    if ((boxNum % nBoxColSize) >= nBoxColSize - 2) {
                        isRightSide = true;
                    }
                }

                if (isLeftSide || isRightSide) {
                } else {
                    // The letter at boxNum is checked too, so an S can complete only end positions
                    // and an O only the middle. Example with step 1: S at 0, O at 1, S placed at 2
                    // scores one point.
                    if (tvBox[boxNum - (boxDirect * 2)].getText().toString().equals("S")) {
                        if (tvBox[boxNum - boxDirect].getText().toString().equals("O")) {
                            if (tvBox[boxNum].getText().toString().equals("S")) {
                                ++successCount;

                                listAniIndex.add(boxNum - (boxDirect * 2));
                                listAniIndex.add(boxNum - boxDirect);
                                listAniIndex.add(boxNum);

                            }
                        }
                    }
                }

            }

            // boxNum is the middle O of the line
            if (boxNum >= boxDirect) {
                // The middle needs a square on both sides. Diagonals and rows cannot have their
                // middle in column 0 or 6, while columns have no such limit.
                if (boxNum + boxDirect < nBoxSize) {
                    isLeftOrRightSide = false;

                    if ((boxDirect == nBoxColSize + 1) || (boxDirect == nBoxColSize - 1) || (boxDirect == 1)) {
                        if (((boxNum % nBoxColSize) == 0) || ((boxNum % nBoxColSize) == (nBoxColSize - 1))) {
                            isLeftOrRightSide = true;
                        }
                    }

                    if (isLeftOrRightSide) {

                    } else {
                        if (tvBox[boxNum - boxDirect].getText().toString().equals("S")) {
                            if (tvBox[boxNum].getText().toString().equals("O")) {
                                if (tvBox[boxNum + boxDirect].getText().toString().equals("S")) { // S O S
                                    ++successCount;

                                    listAniIndex.add(boxNum - boxDirect);
                                    listAniIndex.add(boxNum + boxDirect);
                                    listAniIndex.add(boxNum);
                                }
                            }
                        }
                    }
                }
            }

            // boxNum is the first S of the line
            if ((boxNum + (boxDirect * 2)) < nBoxSize) {
                isLeftSide = false;
                isRightSide = false;

                // Going forward two steps of 8 or 1 moves two columns right, which wraps from
                // column 5 or 6.
                if ((boxDirect == nBoxColSize + 1) || (boxDirect == 1)) {
                    if ((boxNum % nBoxColSize) >= nBoxColSize - 2) {
                        isRightSide = true;
                    }
                }

                // Going forward by 6 moves left, which wraps from column 0 or 1.
                if (boxDirect == nBoxColSize - 1) {
                    if ((boxNum % nBoxColSize) <= 1) {
                        isLeftSide = true;
                    }
                }

                if (isLeftSide || isRightSide) {

                } else {
                    if (tvBox[boxNum].getText().toString().equals("S")) {
                        if (tvBox[boxNum + boxDirect].getText().toString().equals("O")) {
                            if (tvBox[boxNum + (boxDirect * 2)].getText().toString().equals("S")) {
                                ++successCount;

                                listAniIndex.add(boxNum + (boxDirect * 2));
                                listAniIndex.add(boxNum + boxDirect);
                                listAniIndex.add(boxNum);
                            }
                        }
                    }
                }
            }
        }

        // Points go to the side that made the move. A move that completes two lines at once adds
        // 2.
        nScores[nUserCount] += successCount;
        tvScore[nUserCount].setText("" + nScores[nUserCount]);

        // With no score, the turn passes to the other side. With a score, the same side moves
        // again after the flash animation, and the state stays ANI_SUCSS until that animation
        // ends, which blocks taps and holds remote moves back.
        if (successCount == 0) {
            // Toggles between the two sides, from 0 to 1 and from 1 to 0.
            nUserCount = (nUserCount == 1) ? 0 : 1;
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
            // A scoring move also resets the timer, because the same side keeps the turn.
            nTurnTimer = 99;
            nGameState = GM_STATE_ANI_SUCSS;
            // The message's what value is ignored. Any message starts the flash after 150 ms.
            mSuccessAniStartAiHanler.sendEmptyMessageDelayed(100, 150);
        }
    }

    /**
     * Its handleMessage does nothing. It is used only through postDelayed to retry remote moves,
     * and onDestroy clears it.
     */
    private Handler mOnlineHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    private Handler mSuccessAniStartAiHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            animationSuccess();
        }
    };

    /**
     * A background thread paces five messages 150 ms apart, so that the colour changes happen on
     * the main thread. It catches and ignores every Throwable, including an interrupt.
     */
    private void animationSuccess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i= 0; i<5; ++i) {
                    try {
                        mSuccessAniAiHanler.sendEmptyMessage(i);
                        Thread.sleep(150);
                    } catch (Throwable t) {
                    }
                }
            }
        }).start();
    }

    /**
     * Even steps set gray and odd steps white: 0 gray, 1 white, 2 gray, 3 white, 4 gray. The
     * scored squares therefore stay gray instead of keeping their owner's colour. Step 4 restores
     * the turn state from nUserCount.
     */
    private Handler mSuccessAniAiHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strColor = (msg.what % 2 == 0) ? "#9a9a9a" : "#ffffff";

            for (int i = 0; i < listAniIndex.size(); ++i) {
                int boxNum = listAniIndex.get(i);
                frameBox[boxNum].setBackgroundColor(Color.parseColor(strColor));
            }

            if (msg.what == 4) {
                nGameState = (nUserCount == 0) ? GM_STATE_TERN_USER1 : GM_STATE_TERN_USER2;
            }
        }
    };

    /**
     * Only checks for a full board. At game over it stops the timer and sets GAMEOVER, which no
     * tap, remote move or leave dialog accepts, and then shows the result.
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
     * Never set back to false, so startTurnTimer can start its handler only once for each
     * activity. After game over or a leave has nulled it, no timer runs again.
     */
    private boolean isTunrTimerStart = false;

    /**
     * The runnable posts itself again every 150 ms while handler is not null. Setting handler to
     * null ends the chain, and removeCallbacksAndMessages drops the pending post.
     */
    private void startTurnTimer() {
        if (!isTunrTimerStart) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    setTurnTimer();

                    if (handler != null) {
                        handler.postDelayed(runnable, 150);
                    }
                }
            };

            handler.postDelayed(runnable, 150);
            isTunrTimerStart = true;
        }
    }

    /**
     * Shows whole tens of ticks, so 99 shows "9" and 9 shows "0". When the count goes below 0 on
     * the local side, a random move is played. Starting from 99, that happens at the 101st tick,
     * after about 15.15 seconds. On the opponent's side the count just keeps falling and the
     * display stays at "0".
     */
    private void setTurnTimer() {
        if (nTurnTimer > 0) {
            tvUserTimer[nUserCount].setText("" + nTurnTimer / 10);
        } else {
            tvUserTimer[nUserCount].setText("0");
        }

        if (nTurnTimer < 0 && nUserCount == 0) {
            simpleAi();
        }
        --nTurnTimer;
    }

    /**
     * Plays a random letter into a random empty square for the local side and sends the move to
     * the opponent. It needs at least one empty square, and aiCall stops the timer as soon as the
     * board is full.
     */
    private void simpleAi() {
        ArrayList<Integer> emList = new ArrayList<Integer>();
        for (int i = 0; i < nBoxSize; ++i) {
            if (tvBox[i].getText().toString().length() == 0) {
                emList.add(i);
            }
        }

        int nIndex = emList.get((int)(Math.random() * emList.size()));
        String strSelTemp = ((int) (Math.random() * 2) == 0) ? "O" : "S";
        String strColor = (nUserCount == 0) ? "#3597d9" : "#ff5f3a";
        tvBox[nIndex].setText(strSelTemp);
        frameBox[nIndex].setBackgroundColor(Color.parseColor(strColor));

        // processSuccess sets the timer back to 99, and setTurnTimer's decrement follows, so the
        // next turn starts at 98.
        processSuccess(nIndex);
        if (gameMode == GM_MODE_ONLINE) {
            sendGameData(strOnlineId[0], strSelTemp + "_" + nIndex);
        }
        aiCall();
    }

}
