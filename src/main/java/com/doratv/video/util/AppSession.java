/*
 * Wraps the private "session" preferences that hold the login, theme and notification keys. Around
 * one Context it also bundles toasts, dialogs, and network, night-mode and layout-direction
 * checks. Each instance reads the stored values fresh, so screens create their own.
 */
package com.doratv.video.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.video.status.listener.ItemOpenListener;

/** The stored session (login, theme, notifications) and the small UI helpers the screens share. */
public class AppSession {

    public final String themeKey = "theme";
    public final String notificationKey = "notification";
    // Written by the app's login.
    public final String userIdKey = "user_id";
    public final SharedPreferences sharedPreferences;
    /**
     * Created once per instance; writes made through it take effect only after commit or apply.
     */
    public final SharedPreferences.Editor editor;
    private final Context context;

    public AppSession(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public AppSession(Context context, ItemOpenListener listener) {
        this(context);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return info != null && info.isConnected();
    }

    public boolean isLogin() {
        // Logged in means a non-empty stored user id, because a missing key reads as the empty
        // string.
        return !getUserId().isEmpty();
    }

    public String getUserId() {
        return sharedPreferences.getString(userIdKey, "");
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showStatusDialog(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public boolean isDarkMode() {
        // Masks the night bits of uiMode, so only the current night state is compared.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isRtl() {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
