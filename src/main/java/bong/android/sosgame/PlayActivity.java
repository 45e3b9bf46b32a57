/*
 * Runs one game of SOS on a 7x7 grid of 49 cells, numbered row * 7 + column, where each cell is a
 * FrameLayout for its color, a clickable LinearLayout and a TextView holding its letter. A move,
 * made by a tap or by the computer, writes a letter and then calls processSuccess, which scores
 * the lines it closes. When nothing scores the turn passes; when something scores the same player
 * keeps the turn and the scored cells flash through two Handlers and a worker thread. In single
 * mode aiCall and mAiHanler drive the computer's turns, checkGameOver ends the game once every
 * cell is filled, and drawGameOver shows the result before resetData clears the board. nUserCount
 * and nGameState are the shared state that gate taps and choose the scoring player.
 */
package bong.android.sosgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlayActivity extends Activity {
	String TAG = "PlayActivity";

	/**
	 * Values of nGameState: in single mode taps are taken only in state 1, state 3 is held while
	 * scored cells flash, and state 9 is set once the board is full.
	 */
	final int GM_STATE_TERN_USER1 = 1;
	final int GM_STATE_TERN_USER2 = 2;
	final int GM_STATE_ANI_SUCSS = 3;
	final int GM_STATE_PAUSE = 5;
	final int GM_STATE_GAMEOVER = 9;
	/**
	 * gameMode comes from the "gameType" extra; only modes 1 and 2 accept taps and get player
	 * names in initData.
	 */
	final int GM_MODE_SINGLE = 1;
	final int GM_MODE_TWO = 2; // two
	final int GM_MODE_ONLINE = 3;
	/**
	 * gameLevel indexes the stored statistics and tunes aiProcess: easy skips its search more
	 * often and takes any empty cell, normal skips after a longer run of scoring moves, and hard
	 * never skips.
	 */
	final int GM_LEVEL_EASY = 0;
	final int GM_LEVEL_NORMAL = 1;
	final int GM_LEVEL_HARD = 2;

	/**
	 * Cell views share one index from 0 to 48, filled in initData from the id arrays below.
	 */
	FrameLayout[] frameBox = new FrameLayout[49];
	LinearLayout[] linearBox = new LinearLayout[49];
	TextView[] tvBox = new TextView[49];
	/**
	 * tvScore, linearScoreTurn and nScores are indexed by nUserCount: 0 is player 1, 1 is player 2
	 * or the computer.
	 */
	TextView[] tvScore = new TextView[2];// score TextView
	LinearLayout[] linearScoreTurn = new LinearLayout[2];// user layout
	TextView tvUserName1, tvUserName2;
	Button btnSelS, btnSelO;
	Dialog dialog;
	int nGameState = 0;
	String strSel = "S";
	/**
	 * Column count used by the edge checks; the direction steps 8, 7, 6 and 1 only hold for this
	 * width, and processSuccess and aiProcess set it and nBoxSize back to 7 and 49 before each
	 * use.
	 */
	int nBoxColSize = 7; // gridsize
	int nBoxSize = nBoxColSize * nBoxColSize;

	int gameMode = GM_MODE_SINGLE;
	int gameLevel = GM_LEVEL_NORMAL;
	/**
	 * Counts the computer's scoring moves in a row; it is set to 0 by any non-scoring computer
	 * move and compared in aiProcess against 2 or 4 times a random 1 or 2.
	 */
	int aiComboCount = 0;
	boolean isAI = false;
	/**
	 * Whose turn it is, 0 or 1; it changes only in processSuccess when a move scores nothing, and
	 * resetData sets it back to 0.
	 */
	int nUserCount = 0;
	int[] nScores = { 0, 0 };
	String strUserName1 = "", strUserName2 = "";
	/**
	 * Cell indexes of the lines scored by the last move, three per line and possibly repeated;
	 * processSuccess clears and refills it, and the flash handler reads it.
	 */
	ArrayList<Integer> listAniIndex = new ArrayList<Integer>();
	AppApplication app;
	int nTvUserScoreId[] = new int[] { R.id.tvUser0Score, R.id.tvUser1Score };
	int nLinerUserTurnId[] = new int[] { R.id.linearUser0Score,
			R.id.linearUser1Score };
	/**
	 * Ids are listed in cell order, so entry i of each of these arrays is the view for cell i, and
	 * the three arrays must keep the same order.
	 */
	int nFrameBox[] = new int[] { R.id.frame_box_0, R.id.frame_box_1,
			R.id.frame_box_2, R.id.frame_box_3, R.id.frame_box_4,
			R.id.frame_box_5, R.id.frame_box_6, R.id.frame_box_7,
			R.id.frame_box_8, R.id.frame_box_9, R.id.frame_box_10,
			R.id.frame_box_11, R.id.frame_box_12, R.id.frame_box_13,
			R.id.frame_box_14, R.id.frame_box_15, R.id.frame_box_16,
			R.id.frame_box_17, R.id.frame_box_18, R.id.frame_box_19,
			R.id.frame_box_20, R.id.frame_box_21, R.id.frame_box_22,
			R.id.frame_box_23, R.id.frame_box_24, R.id.frame_box_25,
			R.id.frame_box_26, R.id.frame_box_27, R.id.frame_box_28,
			R.id.frame_box_29, R.id.frame_box_30, R.id.frame_box_31,
			R.id.frame_box_32, R.id.frame_box_33, R.id.frame_box_34,
			R.id.frame_box_35, R.id.frame_box_36, R.id.frame_box_37,
			R.id.frame_box_38, R.id.frame_box_39, R.id.frame_box_40,
			R.id.frame_box_41, R.id.frame_box_42, R.id.frame_box_43,
			R.id.frame_box_44, R.id.frame_box_45, R.id.frame_box_46,
			R.id.frame_box_47, R.id.frame_box_48 };
	int nLineaerBox[] = new int[] { R.id.linear_box_0, R.id.linear_box_1,
			R.id.linear_box_2, R.id.linear_box_3, R.id.linear_box_4,
			R.id.linear_box_5, R.id.linear_box_6, R.id.linear_box_7,
			R.id.linear_box_8, R.id.linear_box_9, R.id.linear_box_10,
			R.id.linear_box_11, R.id.linear_box_12, R.id.linear_box_13,
			R.id.linear_box_14, R.id.linear_box_15, R.id.linear_box_16,
			R.id.linear_box_17, R.id.linear_box_18, R.id.linear_box_19,
			R.id.linear_box_20, R.id.linear_box_21, R.id.linear_box_22,
			R.id.linear_box_23, R.id.linear_box_24, R.id.linear_box_25,
			R.id.linear_box_26, R.id.linear_box_27, R.id.linear_box_28,
			R.id.linear_box_29, R.id.linear_box_30, R.id.linear_box_31,
			R.id.linear_box_32, R.id.linear_box_33, R.id.linear_box_34,
			R.id.linear_box_35, R.id.linear_box_36, R.id.linear_box_37,
			R.id.linear_box_38, R.id.linear_box_39, R.id.linear_box_40,
			R.id.linear_box_41, R.id.linear_box_42, R.id.linear_box_43,
			R.id.linear_box_44, R.id.linear_box_45, R.id.linear_box_46,
			R.id.linear_box_47, R.id.linear_box_48 };
	int nTvBox[] = new int[] { R.id.text_box_0, R.id.text_box_1,
			R.id.text_box_2, R.id.text_box_3, R.id.text_box_4, R.id.text_box_5,
			R.id.text_box_6, R.id.text_box_7, R.id.text_box_8, R.id.text_box_9,
			R.id.text_box_10, R.id.text_box_11, R.id.text_box_12,
			R.id.text_box_13, R.id.text_box_14, R.id.text_box_15,
			R.id.text_box_16, R.id.text_box_17, R.id.text_box_18,
			R.id.text_box_19, R.id.text_box_20, R.id.text_box_21,
			R.id.text_box_22, R.id.text_box_23, R.id.text_box_24,
			R.id.text_box_25, R.id.text_box_26, R.id.text_box_27,
			R.id.text_box_28, R.id.text_box_29, R.id.text_box_30,
			R.id.text_box_31, R.id.text_box_32, R.id.text_box_33,
			R.id.text_box_34, R.id.text_box_35, R.id.text_box_36,
			R.id.text_box_37, R.id.text_box_38, R.id.text_box_39,
			R.id.text_box_40, R.id.text_box_41, R.id.text_box_42,
			R.id.text_box_43, R.id.text_box_44, R.id.text_box_45,
			R.id.text_box_46, R.id.text_box_47, R.id.text_box_48 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initData looks up views by id.
		setContentView(R.layout.activity_play);

		// SPManager is initialized before any game can end, because checkGameOver writes results
		// through it.
		SPManager.init(this);
		initData();
	}

	private void initData() {
		app = (AppApplication) getApplicationContext();

		Intent intent = getIntent();
		// The activity must be started with extras, or getExtras() returns null and this line
		// throws; a missing key reads as 0, which matches no mode.
		gameMode = intent.getExtras().getInt("gameType");
		gameLevel = intent.getExtras().getInt("gameLevel");

		nGameState = GM_STATE_TERN_USER1;

		for (int i = 0; i < 2; i++) {
			nScores[i] = 0;
			tvScore[i] = findViewById(nTvUserScoreId[i]);
			linearScoreTurn[i] = findViewById(nLinerUserTurnId[i]);
		}

		for (int i = 0; i < nBoxSize; i++) {
			frameBox[i] = findViewById(nFrameBox[i]);
			linearBox[i] = findViewById(nLineaerBox[i]);
			tvBox[i] = findViewById(nTvBox[i]);
			// Each tap reads its cell index from the view's tag, so every clickable cell needs a
			// decimal string tag equal to its index.
			linearBox[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In single mode a tap counts only on player 1's turn, so taps during the
					// computer's turn, the flash or after game over are dropped; in two-player
					// mode the state is not checked.
					if ((nGameState == GM_STATE_TERN_USER1 && gameMode == GM_MODE_SINGLE)
							|| gameMode == GM_MODE_TWO) {
						String strColor;
						// The mark color is chosen from whose turn it is before the move, because
						// processSuccess may change nUserCount.
						strColor = nUserCount == 0 ? "#3597d9" : "#ff5f3a";

						int nIndex = Integer.parseInt((String) v.getTag());
						// Filled cells are left alone, so a tap can never overwrite a letter.
						if (tvBox[nIndex].getText().toString().equals("")) {
							tvBox[nIndex].setText(strSel);
							frameBox[nIndex]
									.setBackgroundColor(Color.parseColor(strColor));
							processSuccess(nIndex);
						}
						// Runs after every tap that passes the mode check, even on a filled cell,
						// to end the game or hand the turn to the computer.
						aiCall();
					}
				}
			});
		}

		tvUserName1 = findViewById(R.id.tvUser0Name);
		tvUserName2 = findViewById(R.id.tvUser1Name);
		// Only the single-player name depends on the level; other modes leave both names empty.
		String strName = "Computer";
		if (gameMode == GM_MODE_SINGLE) {
			tvUserName2.setTextSize(19);

			if (gameLevel == GM_LEVEL_EASY) {
				strName = "Easy " + strName;
			} else if (gameLevel == GM_LEVEL_NORMAL) {
				strName = "Normal " + strName;
			} else if (gameLevel == GM_LEVEL_HARD) {
				strName = "Hard " + strName;
			}

			strUserName1 = "player 1";
			strUserName2 = strName;
		} else if (gameMode == GM_MODE_TWO) {
			strUserName1 = "player 1";
			strUserName2 = "player 2";
		}

		tvUserName1.setText(strUserName1);
		tvUserName2.setText(strUserName2);

		btnSelS = findViewById(R.id.btnSelS);
		btnSelO = findViewById(R.id.btnSelO);

		// Every game starts with S selected.
		strSel = "S";
		btnSelS.setText("S");
		btnSelO.setText("O");
	}

	/**
	 * Reached from the game-over dialog's OK button: empties every cell, resets its background and
	 * gives player 1 the first turn, on the turn panels too, with both scores at 0.
	 */
	private void resetData() {
		nGameState = GM_STATE_TERN_USER1;
		for (int i = 0; i < nBoxSize; i++) {
			tvBox[i].setText("");
			frameBox[i].setBackgroundColor(Color.parseColor("#ffffff"));
		}
		nUserCount = 0;
		linearScoreTurn[0].setBackgroundResource(R.drawable.menu_blue);
		linearScoreTurn[1].setBackgroundResource(R.drawable.box_base);
		nScores[0] = 0;
		nScores[1] = 0;
		tvScore[0].setText("0");
		tvScore[1].setText("0");
	}

	/**
	 * The game counts as over only when every cell has a letter. On a full board in single mode it
	 * also adds a win or a loss for player 1 at this level (a tie adds neither) and raises the
	 * high score to player 1's score if larger. All three values are stored in the application
	 * object and through SPManager, and every call on a full board records again, so callers must
	 * call it only once per finished game.
	 */
	private boolean checkGameOver() {
		boolean bGameOver = true;
		for (int i = 0; i < nBoxSize; i++) {
			if (tvBox[i].getText().toString().length() == 0) {
				bGameOver = false;
				break;
			}
		}

		if (bGameOver) {
			if (gameMode == GM_MODE_SINGLE) {
				int nHighScore = app.getHighScoure(gameLevel);
				int nLoseCount = app.getLoseCount(gameLevel);
				int nWinCount = app.getWinCount(gameLevel);

				if (nScores[0] > nScores[1]) {
					nWinCount++;
				} else if (nScores[0] < nScores[1]) {
					nLoseCount++;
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
		}

		return bGameOver;
	}

	// key press asks whether to leave the game
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key-down, not only back, opens the exit dialog; keys other than back still go on
		// to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			dialogBackKey();
			// consume back so the activity waits for the dialog's answer
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void dialogBackKey() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.real_exit_game));
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Leaving ends the activity, and the unfinished game is not recorded.
						finish();
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Scores are reported from player 1's side: more than the opponent is a win, fewer is a loss
	 * and equal is a draw; for example 5 and 3 gives the win text followed by "Score  5 : 3".
	 */
	public void drawGameOver() {
		String strMsg = "";
		if (nScores[0] > nScores[1]) {
			strMsg = "\n" + getString(R.string.win) + "\n";
			strMsg += "Score  " + nScores[0] + " : " + nScores[1];
		} else if (nScores[0] < nScores[1]) {
			strMsg = "\n" + getString(R.string.lose) + "\n";
			strMsg += "Score  " + nScores[0] + " : " + nScores[1];
		} else {
			strMsg = "\n" + getString(R.string.draw) + "\n";
			strMsg += "Score  " + nScores[0] + " : " + nScores[1];
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GameOver").setMessage(strMsg);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK starts a new game on the same board.
						resetData();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void dialogGameOver() {

	}

	/**
	 * Picks the letter the next tap writes from the id of the pressed button and highlights that
	 * button.
	 */
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelS:
			strSel = "S";
			btnSelS.setBackgroundResource(R.drawable.menu_green);
			btnSelO.setBackgroundResource(R.drawable.box_base);
			break;
		case R.id.btnSelO:
			strSel = "O";
			btnSelO.setBackgroundResource(R.drawable.menu_green);
			btnSelS.setBackgroundResource(R.drawable.box_base);
			break;
		}
	}

	/**
	 * Scores the letter just placed at nIndex. For each direction step (8 down-right, 7 down, 6
	 * down-left, 1 right) it tries the cell as the last, middle and first cell of a three-cell
	 * line, compares that line's texts with S, O and S, and records the cells of each match in
	 * listAniIndex.
	 */
	public void processSuccess(int nIndex) {
		nBoxColSize = 7;
		nBoxSize = nBoxColSize * nBoxColSize;
		listAniIndex.clear();
		int nSuccess = 0;
		for (int i = 0; i < 4; i++) {
			int moveValue;
			if (i == 0) {
				moveValue = 8;
			} else if (i == 1) {
				moveValue = 7;
			} else if (i == 2) {
				moveValue = 6;
			} else {
				moveValue = 1;
			}
			// valueIndex is the offset of the line's far end; for example from cell 24 with step
			// 8, the last-cell line is 8, 16, 24.
			int valueIndex = moveValue * 2;

			boolean bCheck = false;
			// In the last-cell case the line runs back to nIndex - 2*step. Steps 8 and 1 move one
			// column left each time, so columns 0 and 1 would wrap into the row above, while step
			// 6 moves right and wraps from columns 5 and 6. For example, cell 15 is in column 1,
			// and the cells 13, 14 and 15 span two rows, so that line is skipped.
			if (nIndex >= valueIndex) {
				bCheck = false;
				if (moveValue == 8 || moveValue == 1) {
					if (nIndex % nBoxColSize <= 1) {
						bCheck = true;
					}
				}
				if (moveValue == 6 && (nIndex % nBoxColSize) >= 5) {
					bCheck = true;
				}
				if (!bCheck) {
					if (tvBox[nIndex - valueIndex].getText() == "S") {
						if (tvBox[nIndex - moveValue].getText() == "O") {
							if (tvBox[nIndex].getText() == "S") {
								nSuccess++;
								listAniIndex.add(nIndex - valueIndex);
								listAniIndex.add(nIndex - moveValue);
								listAniIndex.add(nIndex);
							}
						}
					}
				}
			}

			// The middle case needs a neighbor on both sides, so the sideways and diagonal steps
			// skip columns 0 and 6; the vertical step needs only the bounds check.
			if (nIndex >= moveValue && nIndex + moveValue < nBoxSize) {
				bCheck = false;
				if (moveValue == 8 || moveValue == 1 || moveValue == 6) {
					if (nIndex % nBoxColSize == 0
							|| nIndex % nBoxColSize == (nBoxColSize - 1)) {
						bCheck = true;
					}
				}

				if (!bCheck) {
					if (tvBox[nIndex - moveValue].getText() == "S") {
						if (tvBox[nIndex].getText() == "O") {
							if (tvBox[nIndex + moveValue].getText() == "S") {
								nSuccess++;
								listAniIndex.add(nIndex - moveValue);
								listAniIndex.add(nIndex + moveValue);
								listAniIndex.add(nIndex);
							}
						}
					}
				}

			}
			// The first-cell case mirrors the last-cell one: steps 8 and 1 move right and wrap
			// from columns 5 and 6, while step 6 moves left and wraps from columns 0 and 1.
			if (nIndex + valueIndex < nBoxSize) {
				bCheck = false;
				if (moveValue == 8 || moveValue == 1) {
					if (nIndex % nBoxColSize >= (nBoxColSize - 2)) {
						bCheck = true;
					}
				}
				if (moveValue == 6 && (nIndex % nBoxColSize <= 1)) {
					bCheck = true;
				}

				if (!bCheck) {
					if (tvBox[nIndex].getText() == "S") {
						if (tvBox[nIndex + moveValue].getText() == "O") {
							if (tvBox[nIndex + valueIndex].getText() == "S") {
								nSuccess++;
								listAniIndex.add(nIndex + valueIndex);
								listAniIndex.add(nIndex + moveValue);
								listAniIndex.add(nIndex);
							}
						}
					}
				}
			}
		}

		// A move that closes two lines at once adds 2.
		nScores[nUserCount] += nSuccess;
		tvScore[nUserCount].setText(nScores[nUserCount] + "");

		if (nSuccess == 0) {
			// Only a move that scores nothing passes the turn, and the turn panels are repainted
			// to show the new player.
			nUserCount = nUserCount == 1 ? 0 : 1;
			if (nUserCount == 0) {
				linearScoreTurn[0].setBackgroundResource(R.drawable.menu_blue);
				linearScoreTurn[1].setBackgroundResource(R.drawable.box_base);
			} else {
				linearScoreTurn[1].setBackgroundResource(R.drawable.menu_red);
				linearScoreTurn[0].setBackgroundResource(R.drawable.box_base);
			}
			if (nUserCount == 0) {
				nGameState = GM_STATE_TERN_USER1;
			} else {
				nGameState = GM_STATE_TERN_USER2;
			}
		} else {
			// While the flash runs, single-mode taps are ignored; the flash handler restores the
			// turn state on its last frame, 150 ms after this message plus the frames, unless the
			// game is over by then.
			nGameState = GM_STATE_ANI_SUCSS;
			mSuccessAniStartAiHanler.sendEmptyMessageDelayed(100, 150);
		}
	}

	/**
	 * A Handler made with no argument uses the looper of the thread that creates the activity, so
	 * these messages run on that thread and may change views.
	 */
	private Handler mSuccessAniStartAiHanler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			animationSuccess();
		};
	};

	/**
	 * Draws one flash frame: even frames give the scored cells one color and odd frames another.
	 * Frame 4 is the last and is even, so the cells end in that color instead of the player's
	 * color, and only then does the state return to the current player's turn, unless the game is
	 * over (GM_STATE_GAMEOVER stays).
	 */
	private Handler mSuccessAniAiHanler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			String strColor;
			if (msg.what % 2 == 0) {
				strColor = "#9a9a9a";
			} else {
				strColor = "#ffffff";
			}
			for (int i = 0; i < listAniIndex.size(); i++) {
				int nIndex = listAniIndex.get(i);
				frameBox[nIndex].setBackgroundColor(Color.parseColor(strColor));
			}

			if (msg.what == 4 && nGameState != GM_STATE_GAMEOVER) {
				nGameState = nUserCount == 0 ? GM_STATE_TERN_USER1
						: GM_STATE_TERN_USER2;
			}
		};
	};

	/**
	 * Sends frames 0 to 4 at 150 ms steps from a background thread, so the flash lasts about 600
	 * ms. The thread only posts messages; all view changes happen in the handler.
	 */
	private void animationSuccess() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				while (i < 5) {
					// If the sleep is interrupted, i is not advanced, so the same frame is sent
					// again.
					try {
						mSuccessAniAiHanler.sendEmptyMessage(i);
						Thread.sleep(150);
						i++;
					} catch (Throwable t) {

					}
				}
			}
		});
		t.start();
	}

	/**
	 * Ends the game when the board is full. Otherwise, in single mode on the computer's turn, it
	 * schedules the computer's move 1200 ms later on mAiHanler; in two-player mode with a free
	 * cell it does nothing.
	 */
	private void aiCall() {
		if (!checkGameOver()) {
			if (gameMode == GM_MODE_SINGLE && nUserCount == 1) {
				nGameState = GM_STATE_TERN_USER2;
				mAiHanler.sendEmptyMessageDelayed(100, 1200);
			}
		} else {
			nGameState = GM_STATE_GAMEOVER;
			drawGameOver();
		}
	}

	/**
	 * Writes strSel1 into cell nIndex3 when strSel1 is non-empty, and otherwise writes the letter
	 * opposite to the one in cell nIndex2. The cell gets the current player's color and is scored
	 * with processSuccess.
	 */
	private void aiProcessSub(int nIndex1, int nIndex2, int nIndex3,
			String strLog, String strSel1) {
		String strSel;
		if (tvBox[nIndex2].getText().toString().equals("S")) {
			strSel = "O";
		} else {
			strSel = "S";
		}

		if (strSel1.length() > 0) {
			strSel = strSel1;
		}
		String strColor;
		strColor = nUserCount == 0 ? "#3597d9" : "#ff5f3a";
		tvBox[nIndex3].setText(strSel);
		frameBox[nIndex3].setBackgroundColor(Color.parseColor(strColor));
		processSuccess(nIndex3);
	}

	/**
	 * Makes one computer move. Unless the level's randomness says to skip, it first scans the
	 * filled cells for a line that holds two letters and needs one more to read S-O-S, and fills
	 * that line. Failing that, it picks a random empty cell; on normal and hard it picks only
	 * among cell and letter pairs that leave the opponent no such line. It needs at least one
	 * empty cell, which aiCall ensures before scheduling it.
	 */
	public void aiProcess() {
		nBoxColSize = 7;
		nBoxSize = nBoxColSize * nBoxColSize;
		boolean bCheck = false;
		boolean bSuccess = false;

		// nRate is 1 or 2 and nRand is 0, 1 or 2. Easy skips the search one time in three, and
		// also after more than 2 or 4 scoring moves in a row; normal skips after more than 4 or 8;
		// hard never skips. For example, on normal with nRate 2 and aiComboCount 9, the computer
		// plays a random move.
		int nRate = 1 + (int) (Math.random() * 2);
		int nRand = (int) (Math.random() * 3);
		if ((gameLevel == GM_LEVEL_EASY && nRand == 1)
				|| (gameLevel == GM_LEVEL_EASY && aiComboCount > (2 * nRate))
				|| (gameLevel == GM_LEVEL_NORMAL && aiComboCount > (4 * nRate))) {
			// skip looking for a scoring move and place a random one
		} else {
			for (int i = 0; i < nBoxSize; i++) {
				if (tvBox[i].getText().toString().length() > 0) {
					for (int j = 0; j < 4; j++) {
						int moveValue;
						if (j == 0) {
							moveValue = 8;
						} else if (j == 1) {
							moveValue = 7;
						} else if (j == 2) {
							moveValue = 6;
						} else {
							moveValue = 1;
						}
						int nValue = i;
						int valueIndex = moveValue * 2;

						bCheck = false;
						// On hard, the same column guard as in processSuccess keeps the last-cell
						// line from wrapping; the other levels test the line without it.
						if (gameLevel == GM_LEVEL_HARD) {
							if (moveValue == 8 || moveValue == 1) {
								if (nValue % nBoxColSize <= 1) {
									bCheck = true;
								}
							}
							if (moveValue == 6 && (nValue % nBoxColSize) >= 5) {
								bCheck = true;
							}
						}
						if (!bCheck) {
							if (nValue >= valueIndex) {
								// Each cell holds at most one letter, so a total length of 2 means
								// exactly one cell of the line is empty.
								if (tvBox[nValue - valueIndex].getText()
										.toString().length()
										+ tvBox[nValue - moveValue].getText()
												.toString().length()
										+ tvBox[nValue].getText().toString()
												.length() == 2) {
									// With an S at i as the last cell, an S at the far end leaves
									// the middle cell for an O; otherwise an O in the middle
									// leaves the far end for an S.
									if (tvBox[nValue].getText().toString()
											.equals("S")) {
										if (tvBox[nValue - valueIndex]
												.getText().toString()
												.equals("S")) {
											aiProcessSub(i, nValue
													- valueIndex, nValue
													- moveValue,
													j + "-" + 1, "O");
											bSuccess = true;
											// break leaves the direction loop, and bSuccess then
											// stops the cell scan, so only one move is made.
											break;
										} else if (tvBox[nValue - moveValue]
												.getText().toString()
												.equals("O")) {
											aiProcessSub(i, nValue - moveValue,
													nValue - valueIndex,
													j + "-" + 2, "S");
											bSuccess = true;
											break;
										}
									}
								}
							}
						}

						bCheck = false;
						if (moveValue == 8 || moveValue == 1
								|| moveValue == 6) {
							if (nValue % nBoxColSize == 0
									|| nValue % nBoxColSize == (nBoxColSize - 1)) {
								bCheck = true;
							}
						}
						if (!bCheck) {
							if (nValue >= moveValue
									&& nValue + moveValue < nBoxSize) {
								if (tvBox[nValue - moveValue].getText()
										.toString().length()
										+ tvBox[nValue].getText().toString()
												.length()
										+ tvBox[nValue + moveValue].getText()
												.toString().length() == 2) {
									// With an O at i in the middle, whichever neighbor already
									// holds an S decides which side gets the other S.
									if (tvBox[nValue].getText().toString()
											.equals("O")) {
										if (tvBox[nValue - moveValue].getText()
												.toString().equals("S")) {
											aiProcessSub(i, nValue - moveValue,
													nValue + moveValue,
													j + "-" + 3, "S");
											bSuccess = true;
											break;
										} else if (tvBox[nValue + moveValue]
												.getText().toString()
												.equals("S")) {
											aiProcessSub(i, nValue + moveValue,
													nValue - moveValue,
													j + "-" + 4, "S");
											bSuccess = true;
											break;
										}
									}
								}
							}
						}

						bCheck = false;
						if (gameLevel == GM_LEVEL_HARD) {
							if (moveValue == 8 || moveValue == 1) {
								if (nValue % nBoxColSize >= (nBoxColSize - 2)) {
									bCheck = true;
								}
							}
							if (moveValue == 6 && (nValue % nBoxColSize <= 1)) {
								bCheck = true;
							}
						}
						if (!bCheck) {
							if (nValue + valueIndex < nBoxSize) {
								if (tvBox[nValue].getText().toString().length()
										+ tvBox[nValue + moveValue].getText()
												.toString().length()
										+ tvBox[nValue + valueIndex].getText()
												.toString().length() == 2) {
									// With an S at i as the first cell, an O next to it leaves the
									// far end for an S; otherwise an S at the far end leaves the
									// middle cell for an O.
									if (tvBox[nValue].getText().toString()
											.equals("S")) {
										if (tvBox[nValue + moveValue].getText()
												.toString().equals("O")) {
											aiProcessSub(i, nValue + moveValue,
													nValue + valueIndex,
													j + "-" + 5, "S");
											bSuccess = true;
											break;
										} else if (tvBox[nValue + valueIndex]
												.getText().toString()
												.equals("S")) {
											aiProcessSub(i,
													nValue + valueIndex,
													nValue + moveValue,
													j + "-" + 6, "O");
											bSuccess = true;
											break;
										}
									}
								}
							}
						}
					}
				}
				if (bSuccess) {
					aiComboCount++;
					break;
				}
			}
		}

		ArrayList<Integer> arrIndex = new ArrayList<Integer>();
		ArrayList<Integer> arrIndexSub = new ArrayList<Integer>();
		ArrayList<String> arrIndexSelText = new ArrayList<String>();
		if (!bSuccess) {
			// A non-scoring move ends the combo, so the next search is no longer skipped because
			// of it.
			aiComboCount = 0;

			for (int i = 0; i < nBoxSize; i++) {
				if (tvBox[i].getText().toString().length() == 0) {
					arrIndex.add(i);
				}
			}

			// keep only empty cells and letters that leave no open S-O-S
			if (gameLevel != GM_LEVEL_EASY) {
				int nIndex;
				for (int j = 0; j < arrIndex.size(); j++) {
					nIndex = arrIndex.get(j);
					// Only an S at an end or an O in the middle can help make S-O-S, so each
					// letter is tested in just those positions. A line with exactly one other
					// letter is unsafe when placing this letter would leave two letters of S-O-S
					// with the third cell empty.
					for (int k = 0; k < 2; k++) {
						boolean bDanger = false;
						String strSel = "";
						if (k == 0) {
							strSel = "S";
						} else {
							strSel = "O";
						}

						for (int i = 0; i < 4; i++) {
							int moveValue;
							if (i == 0) {
								moveValue = 8;
							} else if (i == 1) {
								moveValue = 7;
							} else if (i == 2) {
								moveValue = 6;
							} else {
								moveValue = 1;
							}
							int nValue = nIndex;
							int valueIndex = moveValue * 2;

							if (nValue >= valueIndex) {
								bCheck = false;
								if (moveValue == 8 || moveValue == 1) {
									if (nValue % nBoxColSize <= 1) {
										bCheck = true;
									}
								}
								if (moveValue == 6
										&& (nValue % nBoxColSize) >= 5) {
									bCheck = true;
								}
								if (!bCheck) {
									// The candidate cell is empty, so a total of 1 means exactly
									// one other cell of the line already has a letter.
									if (tvBox[nValue - valueIndex].getText()
											.toString().length()
											+ tvBox[nValue - moveValue]
													.getText().toString()
													.length()
											+ tvBox[nValue].getText()
													.toString().length() == 1) {
										if (strSel.equals("S")) {
											if (tvBox[nIndex - valueIndex]
													.getText().toString()
													.equals("S")) {
												bDanger = true;
											} else if (tvBox[nIndex - moveValue]
													.getText().toString()
													.equals("O")) {
												bDanger = true;
											}
										}
									}
								}
							}

							bCheck = false;
							if (nValue >= moveValue
									&& nValue + moveValue < nBoxSize) {
								if (moveValue == 8 || moveValue == 1
										|| moveValue == 6) {
									if (nValue % nBoxColSize == 0
											|| nValue % nBoxColSize == (nBoxColSize - 1)) {
										bCheck = true;
									}
								}
								if (!bCheck) {
									if (tvBox[nIndex - moveValue].getText()
											.toString().length()
											+ tvBox[nIndex].getText()
													.toString().length()
											+ tvBox[nIndex + moveValue]
													.getText().toString()
													.length() == 1) {
										if (strSel.equals("O")) {
											if (tvBox[nIndex - moveValue]
													.getText().toString()
													.equals("S")) {
												bDanger = true;
											} else if (tvBox[nIndex + moveValue]
													.getText().toString()
													.equals("S")) {
												bDanger = true;
											}
										}
									}
								}
							}

							bCheck = false;
							if (nValue + valueIndex < nBoxSize) {
								if (moveValue == 8 || moveValue == 1) {
									if (nValue % nBoxColSize >= 5) {
										bCheck = true;
									}
								}
								if (moveValue == 6
										&& (nValue % nBoxColSize <= 1)) {
									bCheck = true;
								}
								if (!bCheck) {
									if (tvBox[nIndex].getText().toString()
											.length()
											+ tvBox[nIndex + moveValue]
													.getText().toString()
													.length()
											+ tvBox[nIndex + valueIndex]
													.getText().toString()
													.length() == 1) {
										if (strSel.equals("S")) {
											if (tvBox[nIndex + moveValue]
													.getText().toString()
													.equals("O")) {
												bDanger = true;
											} else if (tvBox[nIndex
													+ valueIndex].getText()
													.toString().equals("S")) {
												bDanger = true;
											}
										}
									}
								}
							}

							if (bDanger) {
								break;
							}
						}
						// Safe pairs go into two parallel lists; for example, cell 10 safe with
						// both letters adds 10 twice along with S and then O, so one random index
						// picks a cell and its letter together.
						if (!bDanger) {
							arrIndexSub.add(nIndex);
							arrIndexSelText.add(strSel);
						}
					}
				}
			}

			int nRandIdx, nIndex;
			// With no safe pair, or on easy where no pairs are collected, any empty cell is chosen
			// with a random letter.
			if (arrIndexSub.size() > 0) {
				nRandIdx = (int) (Math.random() * arrIndexSub.size());
				nIndex = arrIndexSub.get(nRandIdx);
			} else {
				nRandIdx = (int) (Math.random() * arrIndex.size());
				nIndex = arrIndex.get(nRandIdx);
			}
			nRand = (int) (Math.random() * 2);
			String strSel;
			if (nRand == 0) {
				strSel = "O";
			} else {
				strSel = "S";
			}
			// When safe pairs exist, the letter comes from the chosen pair and replaces the random
			// one; nRandIdx indexes both lists, which always have the same size.
			if (arrIndexSelText.size() > 0) {
				strSel = arrIndexSelText.get(nRandIdx).toString();
			}

			String strColor;
			strColor = nUserCount == 0 ? "#3597d9" : "#ff5f3a";
			tvBox[nIndex].setText(strSel);
			frameBox[nIndex].setBackgroundColor(Color.parseColor(strColor));
			processSuccess(nIndex);
		}
	}

	/**
	 * Runs a scheduled computer move. If it scored, the turn stays with the computer and aiCall
	 * either schedules the next move or ends the game; otherwise the turn has passed to player 1,
	 * and only the end of the game is checked.
	 */
	private Handler mAiHanler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			aiProcess();

			if (nUserCount == 1) {
				aiCall();
			} else {
				if (checkGameOver()) {
					nGameState = GM_STATE_GAMEOVER;
					drawGameOver();
				}
			}
		};
	};
}
