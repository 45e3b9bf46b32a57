/*
 * Difficulty picker for single-player games: each of its three buttons starts PlayActivity with
 * gameType 1 and a gameLevel of 0, 1 or 2 for easy, normal and hard.
 */
package bong.android.sosgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SingleSettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_setting);
    }
    /**
     * Bound from the layout by view id; any other id matches no case and starts nothing. This
     * screen stays on the back stack, since finish is never called.
     */
    public void mOnClick(View view){
        switch (view.getId()){
            case R.id.btn_easy:
                Intent intent = new Intent(SingleSettingActivity.this, PlayActivity.class);
                intent.putExtra("gameType", 1);
                intent.putExtra("gameLevel", 0);
                startActivity(intent);
                break;
            case R.id.btn_normal:
                intent = new Intent(SingleSettingActivity.this, PlayActivity.class);
                intent.putExtra("gameType", 1);
                intent.putExtra("gameLevel", 1);
                startActivity(intent);
                break;
            case R.id.btn_hard:
                intent = new Intent(SingleSettingActivity.this, PlayActivity.class);
                intent.putExtra("gameType", 1);
                intent.putExtra("gameLevel", 2);
                startActivity(intent);
                break;
        }
    }
}
