/*
 * Base for the login screens: on each resume, it locks the screen to portrait unless a boolean
 * resource allows rotation.
 */
package com.raltalin.ondemand.login;

import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

public class LoginBaseActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        if (!getResources().getBoolean(R.bool.sbslogin_rotation_supported)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
