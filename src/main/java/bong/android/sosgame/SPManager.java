/*
 * Static wrapper over one private SharedPreferences file. It stores per-index win, loss and
 * high-score counts, the interstitial click counter, and a sign-in id and name. init must be
 * called once with a Context before any getter or setter is used. Every setter writes with commit,
 * which saves synchronously before it returns.
 */
package bong.android.sosgame;

import android.content.Context;
import android.content.SharedPreferences;

public class SPManager {
    private static final String TAG = SPManager.class.getSimpleName();

    private static SharedPreferences spre = null;
    private static Context context;
	
	public static void init(Context ctx){
        context = ctx;
		// Caches the store so that later getInstance calls return it without touching the context
		// again.
		spre = getInstance();
	}
	
	public static SharedPreferences getInstance(){
		// Before init, both fields are null, so dereferencing context here throws
		// NullPointerException.
		if(spre == null){
			return context.getSharedPreferences("pref_sotrage", Context.MODE_PRIVATE);
		} else {
			return spre;
	    }
	}

    public static int getWinCount(int index) {
        // Each key joins a prefix and the index, so index 2 reads pref_key_win_count2; an unset
        // key reads as 0.
        return getInstance().getInt("pref_key_win_count"+index, 0);
    }

    public static void setWinCount(int index, int count) {
        SharedPreferences.Editor editor = getInstance().edit();
        editor.putInt("pref_key_win_count"+index, count);
        editor.commit();
    }

    public static int getLoseCount(int index) {
        return getInstance().getInt("pref_key_lose_count"+index, 0);
    }

    public static void setLoseCount(int index, int count) {
        SharedPreferences.Editor editor = getInstance().edit();
        editor.putInt("pref_key_lose_count"+index, count);
        editor.commit();
    }

    public static int getHighScore(int index) {
        return getInstance().getInt("pref_key_high_score"+index, 0);
    }

    public static void setHighScore(int index, int count) {
        SharedPreferences.Editor editor = getInstance().edit();
        editor.putInt("pref_key_high_score"+index, count);
        editor.commit();
    }

    public static int getInterAdCnt() {
        return getInstance().getInt("pref_key_itad_cnt", 0);
    }

    public static void setInterAdCnt(int count) {
        SharedPreferences.Editor editor = getInstance().edit();
        editor.putInt("pref_key_itad_cnt", count);
        editor.commit();
    }

    public static void setGoogleSignIn(String signId, String signName) {
        SharedPreferences.Editor editor = getInstance().edit();
        editor.putString("pref_key_google_sign_id", signId);
        editor.putString("pref_key_google_sign_name", signName);
        editor.commit();
    }
    public static String getGoogleSignInId() {
        // Returns an empty string when no id has been saved.
        return getInstance().getString("pref_key_google_sign_id", "");
    }
    
}
