/*
 * Runs an online game of SOS on a 7 by 7 board between two devices, paired through a Firestore
 * collection. After Google Play Games sign-in, the activity joins the first open channel created
 * by someone else, or creates its own, and then listens to that channel document. The document's
 * state field moves from 1 (open) to 2 (joined) to 3 (both ready), and each move is written as
 * state 5 with the letter and position. Local and remote moves both go through processSuccess,
 * which scores SOS lines and passes or keeps the turn, and through aiCall, which ends the game
 * once every box is filled. During an online game, index 0 of the score and turn arrays is the
 * local player, and a repeating 150 ms timer plays a random move for the local player when the
 * countdown runs out.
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayOnline3Activity extends Activity {
    String TAG = "PlayOnline3Activity";
    /**
     * Request code that ties the sign-in activity result back to onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Created by startTurnTimer; aiCall and onDestroy clear its queue and set it to null.
     */
    private Handler handler;
    /**
     * Registration of the snapshot listener on the joined channel document, removed in onDestroy.
     */
    private ListenerRegistration channelListener;
    private TextView mstateT;
    /**
     * Replaced by the Play Games display name in onConnected. It becomes the channel document id
     * when a channel is created, and it is compared with user1 to decide who moves first.
     */
    private String  mloginId="abc";//singin ID
    /**
     * Values for onlineState. ONLINE_STATE_CREATE_JOIN is also written as the channel's state
     * field (3) to confirm that both players are in. ONLINE_STATE_JOIN marks a running game and is
     * the only state in which box clicks are accepted.
     */
    final int ONLINE_STATE_NONE = 0;
    final int ONLINE_STATE_CONNECT = 1;
    final int ONLINE_STATE_CREATE_WAIT = 2;
    final int ONLINE_STATE_CREATE_JOIN = 3;
    final int ONLINE_STATE_JOIN=5;
    final int ONLINE_STATE_LEAVE=9;

    int onlineState=ONLINE_STATE_NONE;  //온라인 상태
    /**
     * Id of the channel document, set once the document has been written; onDestroy resets the
     * channel only when this is non-empty.
     */
    String strChannelId = "";
    /**
     * Same value as strOnlineId[0]; sent as tuser with every move so each device can ignore its
     * own writes.
     */
    String myOnlineId = "";
    private GoogleSignInClient mGoogleSignInClient;
    AppApplication app;
    ProgressDialog progressDialog;
    Button btnSelS, btnSelO;
    TextView tvUserName1, tvUserName2;
    private Runnable runnable;
    /**
     * Players in document order, user1 (the creator) first, kept so that every rewrite of the
     * channel document leaves user1 and user2 where they were.
     */
    String[] strOriginOnlineId= new String[2];      //player id array
    /**
     * Players as this device sees them: index 0 is the local player, index 1 the opponent.
     */
    String[] strOnlineId = new String[2];           //player id array
    /**
     * 0 if this device created the channel and moves first, 1 if it joined; initOnlineData copies
     * it into nUserCount.
     */
    int onlineGameTurn=0; //나의 턴 설정

    /**
     * Views for the 49 boxes, indexed row by row so that box = row * 7 + column; processSuccess
     * relies on that layout.
     */
    FrameLayout[] frameBox = new FrameLayout[49];
    LinearLayout[] linearBox = new LinearLayout[49];
    TextView[] tvBox = new TextView[49];
    TextView[] tvScore = new TextView[2];
    TextView[] tvUserTimer = new TextView[2];
    LinearLayout[] linearScoreTurn = new LinearLayout[2]; // turn

    /**
     * nGameState values. Box clicks are taken only in GM_STATE_TERN_USER1, which on this device
     * means the local player's turn. GM_STATE_ANI_SUCSS blocks input while a scored line flashes.
     */
    final int GM_STATE_TERN_USER1= 1;   //  턴사용자
    final int GM_STATE_TERN_USER2= 2;   //  턴사용자
    final int GM_STATE_ANI_SUCSS= 3;    // 성공시 에니메이션
    final int GM_STATE_PAUSE= 5;        // 일시정지
    final int GM_STATE_GAMEOVER= 9;   //  게임 종료

    /**
     * Read from the gameType extra; box clicks are ignored unless it is GM_MODE_ONLINE.
     */
    final int GM_MODE_SINGLE= 1;   //  싱글게임
    final int GM_MODE_TWO= 2;
    final int GM_MODE_ONLINE= 3;

    final int GM_LEVEL_EASY= 0;     //  쉬움
    final int GM_LEVEL_NORMAL= 1;   //  보통
    final int GM_LEVEL_HARD= 2;     //  어려움

    int nGameState = 0;             //게임 상태
    /**
     * Letter placed by a local click, switched by mOnClick.
     */
    String strSel = "S";            //isSelected
    /**
     * Board width and box count; processSuccess sets them again to 7 and 49 before it uses them.
     */
    int nBoxColSize = 7;            //박스 가로
    int nBoxSize = 49;              //박스 갯수
    int gameMode = GM_MODE_SINGLE;  //게임모드  single 1: two 2: online 3:
    int gameLevel = GM_LEVEL_NORMAL;  //게임level 0:easy  1:normal 2:hard
    int aiComboCount = 0;           //콤보 카운팅
    boolean isAI = false;           //컴퓨터는 AI
    /**
     * Whose turn it is: during an online game, 0 is the local player and 1 the opponent. It also
     * picks the score slot and the box colour for the move being made.
     */
    int nUserCount = 0;             //0:user1 1:user2
    int[] nScores = {0, 0};         // 0:user1score 1:user2score
    /**
     * Counts down by one on each 150 ms tick, starting from 99; the label shows nTurnTimer / 10.
     */
    int nTurnTimer = 0;             //턴타이머

    String strUserName1 = "";           //player id
    String strUserName2 = "";           //player id

    /**
     * Boxes of the SOS lines found by the last processSuccess call, read by the flash animation; a
     * box shared by two lines appears twice.
     */
    ArrayList<Integer> listAniIndex= new ArrayList<Integer>();

    /**
     * View ids listed in the same order as the view arrays they fill in initData.
     */
    int nTvUserScoreId[] = {
            R.id.tvUser0Score, R.id.tvUser1Score
    };

    int nTvUserTimerId[] = {
            R.id.tvUser1Timer, R.id.tvUser2Timer
    };

    int nLinerUserTurnId[] = {
            R.id.linearUser0Score, R.id.linearUser1Score
    };

    /**
     * Ids of the 49 box frames, row by row; index i here, in nLineaerBox and in nTvBox must refer
     * to the same box.
     */
    int nFrameBox[] = {
            R.id.frame_box_0, R.id.frame_box_1, R.id.frame_box_2, R.id.frame_box_3, R.id.frame_box_4, R.id.frame_box_5, R.id.frame_box_6,
            R.id.frame_box_7, R.id.frame_box_8, R.id.frame_box_9, R.id.frame_box_10, R.id.frame_box_11, R.id.frame_box_12, R.id.frame_box_13,
            R.id.frame_box_14, R.id.frame_box_15, R.id.frame_box_16, R.id.frame_box_17, R.id.frame_box_18, R.id.frame_box_19, R.id.frame_box_20,
            R.id.frame_box_21, R.id.frame_box_22, R.id.frame_box_23, R.id.frame_box_24, R.id.frame_box_25, R.id.frame_box_26, R.id.frame_box_27,
            R.id.frame_box_28, R.id.frame_box_29, R.id.frame_box_30, R.id.frame_box_31, R.id.frame_box_32, R.id.frame_box_33, R.id.frame_box_34,
            R.id.frame_box_35, R.id.frame_box_36, R.id.frame_box_37, R.id.frame_box_38, R.id.frame_box_39, R.id.frame_box_40, R.id.frame_box_41,
            R.id.frame_box_42, R.id.frame_box_43, R.id.frame_box_44, R.id.frame_box_45, R.id.frame_box_46, R.id.frame_box_47, R.id.frame_box_48
    };

    int nLineaerBox[] =
            {R.id.linear_box_0, R.id.linear_box_1, R.id.linear_box_2, R.id.linear_box_3, R.id.linear_box_4, R.id.linear_box_5, R.id.linear_box_6,
                    R.id.linear_box_7, R.id.linear_box_8, R.id.linear_box_9, R.id.linear_box_10, R.id.linear_box_11, R.id.linear_box_12, R.id.linear_box_13,
                    R.id.linear_box_14, R.id.linear_box_15, R.id.linear_box_16, R.id.linear_box_17, R.id.linear_box_18, R.id.linear_box_19, R.id.linear_box_20,
                    R.id.linear_box_21, R.id.linear_box_22, R.id.linear_box_23, R.id.linear_box_24, R.id.linear_box_25, R.id.linear_box_26, R.id.linear_box_27,
                    R.id.linear_box_28, R.id.linear_box_29, R.id.linear_box_30, R.id.linear_box_31, R.id.linear_box_32, R.id.linear_box_33, R.id.linear_box_34,
                    R.id.linear_box_35, R.id.linear_box_36, R.id.linear_box_37, R.id.linear_box_38, R.id.linear_box_39, R.id.linear_box_40, R.id.linear_box_41,
                    R.id.linear_box_42, R.id.linear_box_43, R.id.linear_box_44, R.id.linear_box_45, R.id.linear_box_46, R.id.linear_box_47, R.id.linear_box_48
            };

    int nTvBox[] =
            {R.id.text_box_0, R.id.text_box_1, R.id.text_box_2, R.id.text_box_3, R.id.text_box_4, R.id.text_box_5, R.id.text_box_6,
                    R.id.text_box_7, R.id.text_box_8, R.id.text_box_9, R.id.text_box_10, R.id.text_box_11, R.id.text_box_12, R.id.text_box_13,
                    R.id.text_box_14, R.id.text_box_15, R.id.text_box_16, R.id.text_box_17, R.id.text_box_18, R.id.text_box_19, R.id.text_box_20,
                    R.id.text_box_21, R.id.text_box_22, R.id.text_box_23, R.id.text_box_24, R.id.text_box_25, R.id.text_box_26, R.id.text_box_27,
                    R.id.text_box_28, R.id.text_box_29, R.id.text_box_30, R.id.text_box_31, R.id.text_box_32, R.id.text_box_33, R.id.text_box_34,
                    R.id.text_box_35, R.id.text_box_36, R.id.text_box_37, R.id.text_box_38, R.id.text_box_39, R.id.text_box_40, R.id.text_box_41,
                    R.id.text_box_42, R.id.text_box_43, R.id.text_box_44, R.id.text_box_45, R.id.text_box_46, R.id.text_box_47, R.id.text_box_48
            };

    /**
     * Shared Firestore instance for all channel reads, writes and the snapshot listener.
     */
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_play3);
        mstateT=findViewById(R.id.tv_state);
        // initData must run first, because it binds the box and score views that the sign-in and
        // channel callbacks later write to.
        initData();
        initProgressDialog();//다이얼로그 초기화
        // With no stored account this opens the sign-in screen; otherwise the silent sign-in in
        // onResume connects.
        initGoogleSingin();//구글로그인
    }

    /********************* Google Sign start **************************/
    public void initGoogleSingin(){
        // Create the client used to sign in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        // DEFAULT_GAMES_SIGN_IN requests the Play Games access that onConnected needs to read the
        // current player.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        if (!isSignedIn()) {//if(저장된 정보가 없음)
            startSignInIntent();//구글로그인 시작
        }
    }

    private boolean isSignedIn() {
        // Only checks for an account stored on the device, without contacting the server.
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    private void signInSilently() {
        Log.d(TAG, "signInSilently()");
        // Runs on every onResume. Success goes to onConnected, which starts matchmaking only the
        // first time; failure is only logged.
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
        super.onResume();
        Log.d(TAG, "onResume()");
        signInSilently();
    }

    private void startSignInIntent() {
        // The result comes back through onActivityResult with RC_SIGN_IN.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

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

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "Login-- onConnected(): connected to Google APIs");
        // Looks up the Play Games player for the account. The display name, not the player id,
        // becomes mloginId and so becomes the channel key.
        Games.getPlayersClient(this, googleSignInAccount)
                .getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        if (task.isSuccessful()) {
                            // Matchmaking starts once: the silent sign-in of every onResume
                            // connects again and leaves the channel as it is.
                            if(onlineState==ONLINE_STATE_NONE) {
                                onlineState=ONLINE_STATE_CONNECT;
                                String logId;
                                String displayName;
                                logId = task.getResult().getPlayerId();
                                displayName = task.getResult().getDisplayName();
                                // Both values are saved to preferences through SPManager.
                                SPManager.setGoogleSignIn(logId, displayName);
                                mloginId = displayName;
                                // Matchmaking starts only after mloginId holds the display name,
                                // since both the channel query and the channel id depend on it.
                                rtDbGetChannelList();
                            }
                        } else {
                            // On failure onlineState stays ONLINE_STATE_NONE, so a later
                            // onConnected call, such as the one from the next onResume, can still
                            // start matchmaking.
                            Exception e = task.getException();
                        }
                    }
                });
    }

    private void onDisconnected() {
        Log.d(TAG, "Login-- onDisconnected()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.w(TAG,"requestCode !" + requestCode);
        // Any other request code is ignored.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. The catch
                // shows the exception's message, or a stock text when the message is empty.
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

    @Override
    protected void onDestroy() {
        //룸데이타 초기화
        if (strChannelId.length() > 0) {
            rtDbChangeState(strChannelId, 0, strOriginOnlineId[0], strOriginOnlineId[1], "", "");
        }
        // Stops the turn timer and the channel listener, so a closed screen makes and takes no moves.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (channelListener != null) {
            channelListener.remove();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /********** realtime DB 관련 start******************************/
    private void rtDbGetChannelList(){
        // The dialog stays up until the listener sees state 3. It is cancelable, so the user can
        // dismiss it earlier.
        progressDialog.show();
        Log.d(TAG, "------- rtDbGetChannelList ");
        // Open channels are those with state 1: created and still waiting for a second player.
        db.collection("gm_chnnel")
                .whereEqualTo("state", 1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            String strKey = "";
                            String strUser = "";
                            // Takes the first returned channel with a different id and reads its
                            // creator from user1. strKey is blanked after each skipped document,
                            // so an empty key after the loop means no channel was found.
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, document.getId() + " => " + document.getData());
                                strKey = document.getId();
                                if(!strKey.equals(mloginId)) {
                                    strUser = document.getData().get("user1").toString();
                                    Log.d(TAG, " user1 => " + strUser);
                                    break;
                                }
                                // 내가 만든 채널은 참가 대상에서 제외
                                strKey = "";
                            }

                            // Example: with open channels keyed alice and me, and mloginId me, if
                            // alice comes first this device joins it as user2 with state 2. With
                            // only me open, it creates or rewrites its own channel instead.
                            if(strKey.length()>0) {
                                rtDbJoinChannel(strKey, 2, strUser,mloginId);
                            }else{
                                rtDbMakeChannel(mloginId, 1,mloginId);
                            }
                        } else {
                            // A failed query is only logged, and the progress dialog stays open.
                            Log.d(TAG, "Error getting documents: ",
                                    task.getException());
                        }
                    }
                });
    }

    // 1 . 만들의 전송
    private void rtDbMakeChannel(String iD, int state, String user1){
        Log.d(TAG, "------- rtDbMakeChannel ");
        // The document id is the creator's name, so creating again overwrites any earlier channel
        // of the same player. set replaces the whole document, clearing user2 and any turn data.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", iD);
        map.put("state", state);
        map.put("user1", user1);
        map.put("user2", "");
        map.put("tdata", "");
        map.put("tuser", "");

        db.collection("gm_chnnel").document(iD)
                .set(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot added with ID: " + iD);
                    // The id is stored and the listener attached only after the write succeeds. On
                    // failure no listener starts and the progress dialog stays.
                    strChannelId = iD;
                       rtDbrealTimeRecv(strChannelId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error adding document", e);
                    }
                });
    }

    // 2 . 채널 참가
    private void rtDbJoinChannel(String iD, int state, String user1, String user2){
        Log.d(TAG, "------- rtDbJoinChannel ");
        // Rewrites the whole channel with state 2 and both names; user1 is passed through from the
        // query, so the creator keeps the first slot.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", iD);
        map.put("state", state);
        map.put("user1", user1);
        map.put("user2", user2);
        map.put("tdata", "");
        map.put("tuser", "");

        db.collection("gm_chnnel").document(iD)
                .set(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot added with ID: " + iD);
                        // Once the write succeeds, this device listens to the same document that
                        // the creator is already watching.
                        strChannelId = iD;
                        rtDbrealTimeRecv(strChannelId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error adding document", e);
                    }
                });
    }

    // 3. 리얼타임 메제지 받음.
    private void rtDbrealTimeRecv(String iD){
        // Fires for every change to the channel, including writes made by this device, which is
        // why move handling compares tuser with the local id.
        channelListener = db.collection("gm_chnnel").document(iD)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }

                        if (snapshot != null && snapshot.exists()) {
                            Log.d(TAG, "Current data: " + snapshot.getData());
                            String strRealkey = snapshot.getData().get("id").toString();
                            // state comes back from Firestore as a Long, hence the cast. Missing
                            // user and turn fields are read as empty strings.
                            long nState = (long)snapshot.getData().get("state");

                            String strUser1 = "";
                            String strUser2 ="";
                            String strTdata ="";
                            String strTuser ="";

                            if(snapshot.getData().get("user1") != null) {
                                strUser1 = snapshot.getData().get("user1").toString();
                            }
                            if(snapshot.getData().get("user2") != null) {
                                strUser2 = snapshot.getData().get("user2").toString();
                            }
                            if(snapshot.getData().get("tdata") != null) {
                                strTdata = snapshot.getData().get("tdata").toString();
                            }
                            if(snapshot.getData().get("tuser") != null) {
                                strTuser = snapshot.getData().get("tuser").toString();
                            }

                            Log.d(TAG, "real id : "+strRealkey +" state : "+nState+ " user1 : "+strUser1
                                    +" user2 : "+strUser2 +" turn_data : "+strTdata +"turn_user"+strTuser );

                            // Shows the raw channel state number in the status text.
                            mstateT.setText(""+nState);

                            // Nothing happens until both names are present, so an open channel
                            // (state 1, user2 empty) just waits.
                            if(strUser1.length()>0 && strUser2.length()>0){
                                if(nState==2) { //만들어짐 - 참가됨. 참가하면
                                    // Confirms the pairing by writing state 3 with empty turn
                                    // data; the next event for the document starts the game.
                                    rtDbChangeState(iD,ONLINE_STATE_CREATE_JOIN,strUser1,strUser2,"","");
                                }else if(nState==3){ // 참가된다음...
                                    progressDialog.dismiss();
                                    // startOnlineGame works out from the names which side this
                                    // device is.
                                    startOnlineGame(strUser1,strUser2);
                                }else if(nState==5){ // 서로 진행...
                                    // Moves written by this device carry its own id in tuser and
                                    // are skipped, because they were already applied when clicked.
                                    if(!strOnlineId[0].equals(strTuser))
                                    {
                                        //String 자름
                                        String[] resultArr = strTdata.split("_");

                                        //resultArr[0] 글자
                                        //resultArr[1] 위치

                                        int selPosition = parseBoxPosition(resultArr);
                                        // A malformed or out-of-range move is logged and dropped
                                        // without changing the board.
                                        if(selPosition < 0) {
                                            Log.w(TAG, "Invalid turn data : " + strTdata);
                                            return;
                                        }
                                        String boxColor ="#3597d9";

                                        // nUserCount is still the mover's slot here, normally 1
                                        // for the opponent, so remote letters get the red colour
                                        // and local ones get blue.
                                        if(nUserCount==0) {
                                            boxColor = "#3597d9";
                                        }else{
                                            boxColor = "#ff5f3a";
                                        }

                                        tvBox[selPosition].setText(resultArr[0]);
                                        frameBox[selPosition].setBackgroundColor(Color.parseColor(boxColor));
                                        // processSuccess hands the turn back to this device unless
                                        // the opponent scored, in which case the opponent keeps
                                        // it.
                                        processSuccess(selPosition);
                                        aiCall();
                                    }
                                }else if(nState==0){
                                        // State 0 is written by the other device's onDestroy; OK
                                        // in this dialog closes this screen too.
                                        dialogAlert(getString(R.string.connect_problem));
                                }
                            }
                        } else {
                            Log.d(TAG, "Current data: null");
                        }
                    }
                });
    }

    // 턴 데이터의 위치값 확인 (잘못된 값이면 -1)
    private int parseBoxPosition(String[] resultArr){
        // Example: "S_12" splits into ["S", "12"] and gives 12. "S" alone, "S_x" or "O_49" give
        // -1, since only 0 to 48 address a box.
        if(resultArr == null || resultArr.length < 2) {
            return -1;
        }
        try {
            int position = Integer.parseInt(resultArr[1].trim());
            return (position >= 0 && position < tvBox.length) ? position : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // state 변경
    private void rtDbChangeState(String iD, int state, String user1, String user2, String tdata, String tuser){
        // set replaces the whole document, so every caller passes all six fields, including the
        // player names in their original order.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", iD);
        map.put("state", state);
        map.put("user1", user1);
        map.put("user2", user2);
        map.put("tdata", tdata);
        map.put("tuser", tuser);

        db.collection("gm_chnnel").document(iD)
                .set(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot added with ID: ");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error adding document", e);
                    }
                });
    }

    private void startOnlineGame(String user1, String user2){
        // From here box clicks are accepted, subject to the turn state.
        onlineState =ONLINE_STATE_JOIN;
        strOriginOnlineId[0] = user1; //순서 저장(최초접속 기준)
        strOriginOnlineId[1] = user2;

        // The creator, stored as user1, moves first. Example: with user1 alice and user2 bob,
        // bob's device gets onlineGameTurn 1 and strOnlineId [bob, alice].
        if(user1.equals(mloginId)){
            onlineGameTurn = 0;
            strOnlineId[0] = user1;
            myOnlineId = user1;
            strOnlineId[1] = user2;     //처음 접속자가 A 다른사람 B
        }else{
            onlineGameTurn=1;
            strOnlineId[0] = user2;
            myOnlineId = user2;
            strOnlineId[1] = user1;     //처음 접속자가 A 다른사람 B
        }
        // The name slots follow strOnlineId, so the local player is shown in the first slot.
        strUserName1= strOnlineId[0];
        strUserName2= strOnlineId[1];
        tvUserName1.setText(strUserName1);
        tvUserName2.setText(strUserName2);
        tvUserName2.setTextColor(Color.BLACK);
        initOnlineData();
    }

    //보내기
    public void sendGameData(String ToId, String gameData){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UID", myOnlineId);//보내는사람의 id 항상 먼저
            jsonObject.put("MSG", gameData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
         // Rewrites the channel as state 5, with the move as letter_position (for example "S_12")
         // and this device's id as tuser. The opponent's listener applies the move, and this
         // device's own listener skips it.
         rtDbChangeState(strChannelId, 5, strOriginOnlineId[0], strOriginOnlineId[1], gameData,myOnlineId);
    }

    /********** realtime DB 관련 end******************************/
    public void initOnlineData(){
        // Example: the creator gets nUserCount 0 and GM_STATE_TERN_USER1, so it can click at once;
        // the joiner gets 1 and GM_STATE_TERN_USER2 and waits for the first move.
        if(onlineGameTurn==0){
            nUserCount = 0;
        }else{
            nUserCount = 1;
        }

        // 99 ticks of 150 ms give about 15 seconds before the timer forces a move.
        nTurnTimer=99;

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

        // The timer starts before nGameState is set; its first tick comes 150 ms later.
        startTurnTimer();

        if(nUserCount==0) {
            nGameState = GM_STATE_TERN_USER1;
        }else{
            nGameState = GM_STATE_TERN_USER2;
        }
    }
    public void dialogAlert(String msg){
        // Skipped when the activity is already finishing; the OK button closes the screen.
        if(!isFinishing()) {
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
            alertdialog.setMessage(msg);
            alertdialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    PlayOnline3Activity.this.finish();
                }
            });

            AlertDialog dialog = alertdialog.create();
            dialog.show();
        }
    }
    public void initProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.looking_apponent));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    private void initData(){
        // The application object must be an AppApplication; checkGameOver updates its stats.
        app= (AppApplication)  getApplicationContext();
        onlineState=ONLINE_STATE_NONE;

        Intent intent = getIntent();
        // The starting intent must carry extras: gameType chooses the mode, gameLevel the
        // single-player difficulty.
        gameMode = intent.getExtras().getInt("gameType");
        gameLevel = intent.getExtras().getInt("gameLevel");

        // For an online game nUserCount starts at 1; initOnlineData sets the real value once the
        // pairing is known.
        if(gameMode==GM_MODE_SINGLE || gameMode==GM_MODE_TWO){
            nGameState= GM_STATE_TERN_USER1;
            nUserCount=0;//시작턴 항상 첫번째
        }else{
            nGameState= GM_STATE_TERN_USER1;
            nUserCount=1;
        }

        //score set
        for(int i=0; i<2;i++) {
            nScores[i]=0;
            tvScore[i] = findViewById(nTvUserScoreId[i]);
            tvUserTimer[i] = findViewById(nTvUserTimerId[i]);
            linearScoreTurn[i] = findViewById(nLinerUserTurnId[i]);
        }

        for(int i=0; i<nBoxSize;i++) {
            frameBox[i] = findViewById(nFrameBox[i]);
            linearBox[i] = findViewById(nLineaerBox[i]);
            tvBox[i] = findViewById(nTvBox[i]);

            // Each click reads the box index from the view's tag, so every linear_box view in the
            // layout must carry its index, 0 to 48, as a string tag.
            linearBox[i].setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Ignored unless an online game is running and it is this device's turn.
                    // During the success animation the state is GM_STATE_ANI_SUCSS, so clicks are
                    // dropped then.
                    if(onlineState!=ONLINE_STATE_JOIN || nGameState!= GM_STATE_TERN_USER1 || gameMode!=GM_MODE_ONLINE)
                        return;

                    String boxColor ="#3597d9";
                    if(nUserCount==0) {
                        boxColor = "#3597d9";
                    }else{
                        boxColor = "#ff5f3a";
                    }

                    // 유저턴에서 빈칸 체크
                    String strTag = (String)view.getTag();
                    int nPosition = Integer.parseInt(strTag);

                    // A click on an occupied box changes nothing and sends nothing.
                    if(tvBox[nPosition].getText().toString().equals(""))
                    {
                        //유저턴
                        tvBox[nPosition].setText(strSel);
                        frameBox[nPosition].setBackgroundColor(Color.parseColor(boxColor));

                        //성공처리
                        processSuccess(nPosition);
                        // The move is sent after processSuccess, so the local score and turn are
                        // already updated when the opponent receives it.
                        if(gameMode==GM_MODE_ONLINE){//선택하여 보내기
                            sendGameData(strOnlineId[0], strSel+"_"+nPosition);
                        }
                    }

                        // Runs for every accepted click, including one on an occupied box, to
                        // check whether the board is full.
                        aiCall();

                }
            });
        }
        tvUserName1= findViewById(R.id.tvUser0Name);
        tvUserName2= findViewById(R.id.tvUser1Name);

        // Labels for the single and two-player modes; in online mode the names are set again in
        // startOnlineGame.
        String strComputer="Computer";

        if(gameMode == GM_MODE_SINGLE){
            tvUserName2.setTextSize(19);//level
            if(gameLevel ==GM_LEVEL_EASY){
                strComputer ="Easy "+strComputer;
            }else if(gameLevel ==GM_LEVEL_NORMAL){
                strComputer ="Normal " +strComputer;
            }else if(gameLevel ==GM_LEVEL_HARD){
                strComputer ="Hard " +strComputer;
            }
            strUserName1= "player 1";
            strUserName2= strComputer;
        }else if(gameMode == GM_MODE_TWO){
            strUserName1= "player 1";
            strUserName2= "player 2";
        }else if(gameMode == GM_MODE_ONLINE){
            strUserName1= strOnlineId[0];
            strUserName2= strOnlineId[1];
        }

        tvUserName1.setText(strUserName1);
        tvUserName2.setText(strUserName2);

        btnSelS = findViewById(R.id.btnSelS);
        btnSelO = findViewById(R.id.btnSelO);
        // Each game starts with S selected.
        strSel ="S";
        btnSelS.setText("S");
        btnSelO.setText("O");

    }

    private void resetData(){

        nGameState= GM_STATE_TERN_USER1;
        for(int i=0; i<nBoxSize;i++){
            tvBox[i].setText("");
            frameBox[i].setBackgroundColor(Color.parseColor("#ffffff"));
        }

        nUserCount=0;//시작턴 항상 첫번째

        nScores[0]=0;
        nScores[1]=0;
        tvScore[0].setText("0");
        tvScore[1].setText("0");
    }

    private boolean checkGameOver(){
        boolean isGameOver = true;

        // The board is full when no box text is empty. Win, loss and high score for the level are
        // updated only in single-player mode, both in the application object and through
        // SPManager. Example: a 12 to 9 result adds one win and raises the high score to 12 if it
        // was lower.
        for (int i = 0; i < nBoxSize; i++) {
            if(tvBox[i].getText().toString().length()==0){
                isGameOver=false;
                break;
            }
        }

        if(isGameOver){//게임종료
            if(gameMode == GM_MODE_SINGLE) {//싱글
                int nGameHighScore = app.getHighScoure(gameLevel);
                int nGameLose = app.getLoseCount(gameLevel);
                int nGameWin = app.getWinCount(gameLevel);

                if (nScores[0] > nScores[1]) {
                    nGameWin++;//승리
                } else if (nScores[0] < nScores[1]) {
                    nGameLose++;//패배
                }
                if(nGameHighScore < nScores[0]) { // Hight Score
                    nGameHighScore = nScores[0];
                }
                app.setWinCount(gameLevel, nGameWin);
                app.setLoseCount(gameLevel, nGameLose);
                app.setHighScoure(gameLevel, nGameHighScore);

                //Shared
                SPManager.setWinCount(gameLevel,nGameWin);
                SPManager.setLoseCount(gameLevel,nGameLose);
                SPManager.setHighScore(gameLevel,nGameHighScore);
            }
        }
        return isGameOver;
    }

    /**
     * Any key press opens the exit dialog. Back is consumed so the activity waits for the answer;
     * other keys are passed on as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only ACTION_DOWN opens the dialog; any other action goes to the default handling.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                dialogBackKey();
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void dialogBackKey(){
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setMessage(getString(R.string.real_exit_game));
        alertdialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK finishes the activity, and onDestroy then writes state 0 so the opponent is
                // told.
                finish();
            }
        });
        alertdialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = alertdialog.create();
        alert.show();
    }

    public void drawGameOver(){
        String strMsg="";
        // Index 0 is the local player's score, so a higher first score is a win for this device;
        // equal scores show the draw text.
        if(nScores[0]>nScores[1]){   //승리
            strMsg ="\n"+ getString(R.string.win)+"\n";
            strMsg +="Score  "+ nScores[0]+" : "+ nScores[1];
        }else if(nScores[0]<nScores[1]){  //패배
            strMsg ="\n"+ getString(R.string.lose)+"\n";
            strMsg +="Score  "+ nScores[0]+" : "+ nScores[1];
        }else{
            strMsg ="\n"+ getString(R.string.draw)+"\n";
            strMsg +="Score  "+ nScores[0]+" : "+ nScores[1];
        }

        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setTitle("GameOver").setMessage(strMsg);
        alertdialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        if(!isFinishing()) {
            AlertDialog dialog = alertdialog.create();
            // Not cancelable, so the only way out is OK, which closes the screen.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void mOnClick(View v) {
        // Choosing a letter highlights its button green and resets the other button to the base
        // background.
        switch (v.getId()) {
            case R.id.btnSelO:
                strSel ="O";
                btnSelO.setBackgroundResource(R.drawable.menu_green);
                btnSelS.setBackgroundResource(R.drawable.box_base);
                break;
            case R.id.btnSelS:
                strSel ="S";
                btnSelS.setBackgroundResource(R.drawable.menu_green);
                btnSelO.setBackgroundResource(R.drawable.box_base);
                break;
        }
    }

    public void processSuccess(int nPosition){
        // Example: with S and O already on boxes 8 and 9 of one row, placing S at 10 matches the
        // left check with step 1 (boxes 8, 9, 10), scores 1 and keeps the turn.
        nBoxColSize =7;
        nBoxSize =49;

        int nSuccessTotal = 0;
        listAniIndex.clear();

        int arrSearchMove[] = new int[4];

        // The four directions as index steps on the 7-wide board: 8 goes one row down and one
        // column right, 7 one row down, 6 one row down and one column left, and 1 one column
        // right.
        arrSearchMove[0]=  nBoxColSize+1;   //대각(\)
        arrSearchMove[1]=  nBoxColSize;     //세로
        arrSearchMove[2]=  nBoxColSize-1;   //대각(/)
        arrSearchMove[3]=  1;               //가로

        // For each direction the new letter is tried in all three places of an SOS: final S,
        // middle O and first S. Every match adds one point, so a single move can score several
        // lines.
        for (int j = 0; j < 4; j++) {
            int nSearchMove= arrSearchMove[j];

            //좌
            if(nPosition >= (nSearchMove*2)){
                boolean isOver= false;
                // Steps 8 and 1 go left one column per step when walking back, so columns 0 and 1
                // would wrap onto the previous row; step 6 goes right, so columns 5 and 6 would
                // wrap. Example: box 14 (row 2, column 0) with step 1 would test 12 and 13 on row
                // 1, so it is skipped.
                if(nSearchMove==arrSearchMove[0] || nSearchMove==arrSearchMove[3]){
                    if(nPosition%nBoxColSize <=1){
                        isOver = true;
                    }
                }

                if(nSearchMove== arrSearchMove[2]){
                    if(nPosition%nBoxColSize >=5){
                        isOver = true;
                    }
                }

                if(!isOver){
                    if (tvBox[nPosition - (nSearchMove * 2)].getText().toString().equals("S") &&
                            tvBox[nPosition - (nSearchMove)].getText().toString().equals("O") &&
                            tvBox[nPosition].getText().toString().equals("S")) {
                        nSuccessTotal++;
                        listAniIndex.add(nPosition - (nSearchMove * 2));
                        listAniIndex.add(nPosition - (nSearchMove));
                        listAniIndex.add(nPosition);
                    }
                }
            }

            //가운데
            if((nPosition >= nSearchMove && (nPosition +(nSearchMove) < nBoxSize))){
                boolean isOver = false;
                if(nSearchMove== arrSearchMove[0] || nSearchMove== arrSearchMove[3] || nSearchMove== arrSearchMove[2]){
                    if(nPosition%nBoxColSize==0 || nPosition%nBoxColSize==nBoxColSize-1){//가장자리 pass
                        isOver = true;
                    }
                }

                if(!isOver) {
                    if (tvBox[nPosition - nSearchMove].getText().toString().equals("S") &&
                            tvBox[nPosition].getText().toString().equals("O") &&
                            tvBox[nPosition + nSearchMove].getText().toString().equals("S")) {
                        nSuccessTotal++;
                        listAniIndex.add(nPosition - nSearchMove);
                        listAniIndex.add(nPosition + nSearchMove);
                        listAniIndex.add(nPosition);
                    }
                }
            }

            //right
            if((nPosition+(nSearchMove*2) < nBoxSize )){
                boolean isOver = false;
                if(nSearchMove== arrSearchMove[0] || nSearchMove== arrSearchMove[3]){
                    if(nPosition%nBoxColSize >=5){
                        isOver = true;
                    }
                }

                if(nSearchMove== arrSearchMove[2]){
                    if(nPosition%nBoxColSize <=1){
                        isOver = true;
                    }
                }


                if(!isOver) {
                    if (tvBox[nPosition].getText().toString().equals("S") &&
                            tvBox[nPosition + nSearchMove].getText().toString().equals("O") &&
                            tvBox[nPosition + (nSearchMove * 2)].getText().toString().equals("S")) {
                        nSuccessTotal++;
                        listAniIndex.add(nPosition + (nSearchMove * 2));
                        listAniIndex.add(nPosition + (nSearchMove));
                        listAniIndex.add(nPosition);
                    }
                }
            }
        }
        // Points go to whoever is moving, nUserCount, before the turn is decided.
        nScores[nUserCount]=nScores[nUserCount]+nSuccessTotal;
        tvScore[nUserCount].setText(""+nScores[nUserCount]);

        // No SOS hands the turn over: nUserCount flips, the timer resets, and the highlight and
        // timer label move to the other player.
        if(nSuccessTotal==0){
            nUserCount = nUserCount==1?0:1;
            nTurnTimer=99;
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

            if(nUserCount==0) {
                nGameState = GM_STATE_TERN_USER1;
            }else{
                nGameState = GM_STATE_TERN_USER2;
            }
        }else{
            // A scoring player keeps the turn. Input is blocked in GM_STATE_ANI_SUCSS, and the
            // flash starts 150 ms later and restores the turn state when it ends.
            nTurnTimer=99;
            nGameState= GM_STATE_ANI_SUCSS;
            mSuccessAniStartAiHanler.sendEmptyMessageDelayed(100, 150);
        }
    }

    private void animationSuccess(){
        // The background thread only sends five messages, 0 to 4, 150 ms apart; the box colours
        // are changed by the handler on the main thread.
        new Thread(new Runnable() {
            public void run() {
                int i = 0;
                while (i < 5) {
                    try {
                        mSuccessAniAiHanler.sendEmptyMessage(i);
                        Thread.sleep(150);
                        i++;
                    }catch (Throwable t) {

                    }
                }
            }
        }).start();
    }

    // 성공 애니메이션 시작
    private Handler mSuccessAniStartAiHanler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            animationSuccess();
        }
    };

    private Handler mSuccessAniAiHanler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Even message numbers paint the scored boxes grey and odd ones white, so the boxes
            // flash grey, white, grey, white, grey and end grey.
            String strBoxColor = "#ffffff";
            if(nUserCount==0) {
                if(msg.what % 2 ==0){
                    strBoxColor = "#9a9a9a";
                }else{
                    strBoxColor = "#ffffff";
                }
            }else{
                if(msg.what % 2 ==0){
                    strBoxColor = "#9a9a9a";
                }else{
                    strBoxColor = "#ffffff";
                }
            }

            for (int j = 0; j < listAniIndex.size(); j++) {
                int nSel = listAniIndex.get(j);
                frameBox[nSel].setBackgroundColor(Color.parseColor(strBoxColor));
            }

            // The last message, 4, gives the turn back to whoever scored, which reopens clicks if
            // that is the local player.
            if(msg.what ==4){
                if(nUserCount==0) {
                    nGameState= GM_STATE_TERN_USER1;
                }else{
                    nGameState= GM_STATE_TERN_USER2;
                }
            }
        }
    };

    //게임 종료 확인
    private void aiCall(){
        // Stops the timer chain and marks the game over, so no further clicks or timed moves are
        // taken, then shows the result.
        if(checkGameOver()) {//게임 종료시 Handel release
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            nGameState= GM_STATE_GAMEOVER;
            drawGameOver();
        }
    }

    private Handler mAiHanler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(nUserCount == 1) {
                aiCall();
            } else if (checkGameOver()) {
                nGameState= GM_STATE_GAMEOVER;
                drawGameOver();
            }
        }
    };

    private void setTurnTimer(){
        // Example: 99 shows 9, 10 shows 1, and values from 9 down to 0 show 0; only the label of
        // the player to move changes.
        if(nTurnTimer>0) {
            tvUserTimer[nUserCount].setText("" + nTurnTimer/10);
        }else{
            tvUserTimer[nUserCount].setText("" +0);
        }

        // Below zero on the local turn a random move is made; on the opponent's turn the counter
        // keeps falling and the label stays at 0.
        if(nTurnTimer<0){
            if(nUserCount==0){
                simpleAi();
            }
        }
        // After a forced move, processSuccess has already reset the counter to 99, so this leaves
        // 98.
        nTurnTimer--;
    }

    private void changeTurn(){
    }

    private void simpleAi(){
        //simpleAi 로직
        ArrayList<Integer> arrIndex= new ArrayList<Integer>();
        // Collects every empty box, then picks one at random along with a random letter, S or O
        // with equal chance.
        for (int i = 0; i < nBoxSize ; i++) {
            if(tvBox[i].getText().toString().length()==0){
                arrIndex.add(i);
            }
        }
        int nRand = (int)(Math.random() * arrIndex.size());
        int nPosition = arrIndex.get(nRand);
        int nStr = (int)(Math.random() * 2);
        String strSelect ="O";
        if(nStr==0) {
            strSelect = "O";
        }else{
            strSelect = "S";
        }

        String boxColor ="#3597d9";
        if(nUserCount==0) {
            boxColor = "#3597d9";
        }else{
            boxColor = "#ff5f3a";
        }
        tvBox[nPosition].setText(strSelect);
        frameBox[nPosition].setBackgroundColor(Color.parseColor(boxColor));
        //성공처리
        processSuccess(nPosition);
        // A forced move is sent and checked for game over in the same way as a click.
        if(gameMode == GM_MODE_ONLINE){//선택하여 보내기
            sendGameData(strOnlineId[0], strSelect+"_"+nPosition);
        }
        aiCall();
    }

    private boolean isTunrTimerStart = false;

    /**
     * The flag keeps a second timer chain from starting. Once handler is set to null at game over
     * or when the screen closes, the runnable stops posting itself again.
     */
    private void startTurnTimer(){
            if(!isTunrTimerStart) {
                // Each tick calls setTurnTimer and posts itself again after 150 ms, so ten ticks
                // take about 1.5 seconds.
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setTurnTimer();
                        if(handler!=null) {
                            handler.postDelayed(runnable, 150);
                        }
                    }
                };
                handler.postDelayed(runnable,150);
                isTunrTimerStart = true;
            }
    }
}
