/*
 * Reads the stored theme choice and sets the app-wide night mode from it. It then starts
 * MainActivity and finishes itself, so Back does not return here.
 */
package com.doratv.video.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.doratv.video.util.AppSession;

/** Applies the stored theme and opens the main screen. */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession session = new AppSession(this);
        // A missing key, or any value other than "light" or "dark", follows the system setting.
        switch (session.sharedPreferences.getString(session.themeKey, "system")) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        // The night mode is set before the next activity is created, so that activity starts in
        // the chosen theme.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
