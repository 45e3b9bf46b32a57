/*
 * Main menu screen. On creation it opens the preference store and copies stored win, loss and
 * high-score figures for three indices into the application object. It also starts loading one
 * interstitial ad and one rewarded ad. Each menu button adds a weight to a saved click counter
 * through showinterstitialAd. Once the counter reaches COUNT_INTERAD_SHOW and the interstitial is
 * loaded, the ad is shown and the chosen screen opens only after the ad closes; otherwise
 * nextAdOpen opens it at once, and adNextMenu carries the choice from the click to the close
 * callback.
 */
package bong.android.sosgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class MainActivity extends Activity {

    /**
     * Set in onCreate before initGameData, which writes the loaded stats into it.
     */
    AppApplication app;
    private RewardedAd rewardedAd;
    private static final String AD_INTER_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String AD_REWARD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";

    private InterstitialAd mInterstitialAd;
    /**
     * Threshold for the saved counter: a total of 3 or more shows the interstitial if one is
     * loaded.
     */
    int COUNT_INTERAD_SHOW = 3;
    /**
     * Menu code saved by showinterstitialAd so the close listener can open the screen that was
     * clicked; the values match the cases in nextAdOpen.
     */
    int adNextMenu = 0;
    int testNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (AppApplication)getApplicationContext();
        // Must run before initGameData and before any click, since every SPManager read and write
        // goes through the context stored here.
        SPManager.init(this);

        initGameData();

        initAD();
        initRewardAD();

        AppsFlyerUtil.trackEvent(MainActivity.this, "app_start");
    }

    public void initRewardAD() {
        // Starts one rewarded ad load whose callbacks only log, so shoRewardAD has to check
        // isLoaded itself before showing.
        rewardedAd = new RewardedAd(this, AD_REWARD_UNIT_ID);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
                Log.d("bongtest", "onRewardedAdLoaded ");
            }
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
                Log.d("bongtest", "onRewardedAdFailedToLoad " + errorCode);
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    public void shoRewardAD() {
        // If nothing has loaded yet, no ad is shown and only a log line is written.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                    Log.d("bongtest", "onRewardedAdOpened ");
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    Log.d("bongtest", "onRewardedAdClosed ");
                    // next load
                    rewardedAd = createAndLoadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    Log.d("bongtest", "onUserEarnedReward ");

                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.
                    Log.d("bongtest", "onRewardedAdFailedToShow " + errorCode);
                }
            };
            rewardedAd.show(this, adCallback);
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.");
        }
    }

    /**
     * Builds a fresh rewarded ad, starts its load and returns it at once, before loading finishes;
     * unlike initRewardAD, this request names a test device.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, AD_REWARD_UNIT_ID);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
                Log.d("bongtest", "onRewardedAdLoaded2 ");
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
                Log.d("bongtest", "onRewardedAdFailedToLoad2 ");
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build(), adLoadCallback);
        return rewardedAd;
    }


    public void initAD() {



        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AD_INTER_UNIT_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // This one listener serves every later load, because onAdClosed reloads the same
        // InterstitialAd object.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // Reload for next time, then open the menu that was requested.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Log.d("BTEST", "The interstitial onAdClosed ");
                // Opens the screen chosen by the click that showed the ad; showinterstitialAd
                // returned true in that case, so mOnClick did not open it.
                nextAdOpen(adNextMenu);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("BTEST", "The interstitial onAdFailedToLoad " + i);
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened() {
                // Resets the saved counter when the ad appears, which is why showinterstitialAd
                // does not save the total on the path where it shows the ad.
                SPManager.setInterAdCnt(0);
                Log.d("BTEST", "The interstitial onAdOpened ");
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                Log.d("BTEST", "The interstitial onAdLoaded ");
                super.onAdLoaded();
            }
        });


    }


    // Accumulates click weight; shows the interstitial once the threshold is reached and an ad is loaded.
    public boolean showinterstitialAd(int addCount, int adNextMenu) {
        // Example: a saved count of 1 plus a single-play click of weight 1 gives 2, which is below
        // 3, so 2 is saved and false is returned. The next such click gives 3 and shows the ad if
        // it is loaded.
        this.adNextMenu = adNextMenu;
        int adInterCnt = SPManager.getInterAdCnt();
        adInterCnt += addCount;
        Log.d("BTEST", "The interstitial adInterCnt " + adInterCnt);

        if(adInterCnt >= COUNT_INTERAD_SHOW) {
            Log.d("BTEST", "mInterstitialAd.isLoaded() " + mInterstitialAd.isLoaded());
            if(mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return true;
            } else {
                // The ad is not ready, so the raised total is kept; the next click adds to it and
                // tries again.
                SPManager.setInterAdCnt(adInterCnt);
                return false;
            }
        } else {
            SPManager.setInterAdCnt(adInterCnt);
            return false;
        }

    }
    /**
     * Codes: 1 opens single-player settings, 2 opens PlayActivity with gameType 2, 4 opens
     * PlayOnline3Activity with gameType 3, and 5 opens high scores; any other code opens nothing.
     */
    public void nextAdOpen(int adNextMenu) {

        switch (adNextMenu) {
            case 1:
                Intent intent = new Intent(MainActivity.this, SingleSettingActivity.class);
                intent.putExtra("gameType", 1);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(MainActivity.this, PlayActivity.class);
                intent.putExtra("gameType", 2);
                startActivity(intent);
                break;
            case 3:
                // Code 3 starts no activity, so a click on btn_online_play_bef can only raise the
                // counter or show the ad.
                break;
            case 4:
                intent = new Intent(MainActivity.this, PlayOnline3Activity.class);
                intent.putExtra("gameType", 3);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(MainActivity.this, HighScoresActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Each button passes a weight and a menu code. The two online buttons weigh 3, so one tap on a
     * zero counter already reaches the threshold. When showinterstitialAd returns false, the
     * screen opens right away.
     */
    public void mOnClick(View view){
        switch (view.getId()){
            case R.id.btn_single_play:
                if(!showinterstitialAd(1, 1)) {
                    nextAdOpen(1);
                }
                break;
            case R.id.btn_multi_play:
                if(!showinterstitialAd(1, 2)) {
                    nextAdOpen(2);
                }
                break;
            case R.id.btn_online_play_bef:
                if(!showinterstitialAd(3, 3)) {
                    nextAdOpen(3);
                }
                break;
            case R.id.btn_online_play:
                if(!showinterstitialAd(3, 4)) {
                    nextAdOpen(4);
                }
                break;
            case R.id.btn_high_score:
                if(!showinterstitialAd(1, 5)) {
                    nextAdOpen(5);
                }
                break;
        }
    }

    /**
     * Copies stored stats for indices 0 to 2 into the application object; keys that were never
     * written read as 0.
     */
    public void initGameData() {
        int winCount;
        int loseCount;
        int highScore;

        for(int i=0;i<3;i++) {
            winCount = SPManager.getWinCount(i);
            loseCount = SPManager.getLoseCount(i);
            highScore = SPManager.getHighScore(i);
            app.setWinCount(i, winCount);
            app.setLoseCount(i, loseCount);
            app.setHighScoure(i, highScore);
        }
    }
}
