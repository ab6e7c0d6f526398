/*
 * Builds the settings screen, where each row opens another screen, changes a preference, or starts
 * an action. onCreateView inflates the layout, fills in the theme label, the notification switch
 * and the cache size from AppSession, and hides the account rows for signed-out users. It then
 * binds each row to a private handler. The theme dialog writes into the shared selectedTheme
 * field, and confirming saves that value and restarts the app from the splash screen. The
 * verification row posts a profile_status request and opens one of two screens, depending on the
 * status the server returns.
 */
package app.favorites;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.doratv.video.R;
import com.doratv.video.activity.AVStatus;
import com.doratv.video.activity.AboutUs;
import com.doratv.video.activity.AccountVerification;
import com.doratv.video.activity.ContactUs;
import com.doratv.video.activity.DeleteAccount;
import com.doratv.video.activity.EarnPoint;
import com.doratv.video.activity.Faq;
import com.doratv.video.activity.Language;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.activity.PrivacyPolice;
import com.doratv.video.activity.SplashScreen;
import com.doratv.video.util.ApiConstants;
import com.doratv.video.util.ApiRequest;
import com.doratv.video.util.AppSession;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment {

    /**
     * Created once per view and reused by checkProfileStatus, which shows it while the request
     * runs; every callback path dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared preference wrapper, created in onCreateView; the click handlers read from it, so no
     * handler runs before that point.
     */
    private AppSession prefs;
    /**
     * Theme chosen in the open dialog, one of "system", "light" or "dark"; showThemeDialog seeds
     * it, onThemeChecked updates it, and saveThemeAndRestart persists it.
     */
    private String selectedTheme;

    /**
     * Converts bytes to megabytes with a double divisor, so the division does not truncate; for
     * example 2,621,440 bytes gives 2.5.
     */
    private static double fileSizeInMb(File file) {
        return file.length() / (1024 * 1024.0);
    }

    /**
     * Clears whatever items the host activity inflated, so the settings screen shows no toolbar
     * menu items of its own.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is attached by the fragment manager rather than here, hence attachToRoot is
        // false.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.setting_fragment, container, false);
        // Writes the title into the activity's static toolbar, so this assumes MainActivity has
        // already set that toolbar up.
        MainActivity.toolbar.setTitle(getResources().getString(R.string.setting));
        prefs = new AppSession(getActivity());

        progressDialog = new ProgressDialog(getActivity());

        SwitchMaterial switch_setting = view.findViewById(R.id.switch_setting);
        MaterialTextView textView_shareApp_setting = view.findViewById(R.id.textView_shareApp_setting);
        MaterialTextView textView_rateApp_setting = view.findViewById(R.id.textView_rateApp_setting);
        MaterialTextView textView_moreApp_setting = view.findViewById(R.id.textView_moreApp_setting);
        MaterialTextView textView_privacy_policy_setting = view.findViewById(R.id.textView_privacy_policy_setting);
        MaterialTextView textView_aboutUs_setting = view.findViewById(R.id.textView_aboutUs_setting);
        MaterialTextView textView_language_setting = view.findViewById(R.id.textView_language_setting);
        MaterialTextView textView_contactUs_setting = view.findViewById(R.id.textView_contactUs_setting);
        MaterialTextView textView_faq_setting = view.findViewById(R.id.textView_faq_setting);
        MaterialTextView textView_point_setting = view.findViewById(R.id.textView_point_setting);
        MaterialTextView textView_verification_setting = view.findViewById(R.id.textView_verification_setting);
        MaterialTextView textView_deleteAccount_setting = view.findViewById(R.id.textView_deleteAccount_setting);
        MaterialTextView textView_themType_setting = view.findViewById(R.id.textView_themType_setting);
        RelativeLayout rel_them_setting = view.findViewById(R.id.rel_them_setting);
        View view_deleteAccount_setting = view.findViewById(R.id.view_deleteAccount_setting);
        View view_verification_setting = view.findViewById(R.id.view_verification_setting);
        MaterialTextView textView_size_setting = view.findViewById(R.id.textView_size_setting);
        ImageView imageView_clear_setting = view.findViewById(R.id.imageView_clear_setting);
        ImageView imageView_them_setting = view.findViewById(R.id.imageView_them_setting);

        // Uses the application context, so the Glide request is not bound to this fragment's
        // lifecycle; the icon shows the current mode, not the saved preference.
        if (prefs.isDarkMode()) {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.mode_dark)
                    .placeholder(R.drawable.placeholder_portable).into(imageView_them_setting);
        } else {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.mode_icon)
                    .placeholder(R.drawable.placeholder_portable).into(imageView_them_setting);
        }

        // Absent preference counts as "system"; any other unknown value leaves the label's text as
        // it comes from the layout.
        switch (prefs.sharedPreferences.getString(prefs.themeKey, "system")) {
            case "system":
                textView_themType_setting.setText(getResources().getString(R.string.system_default));
                break;
            case "dark":
                textView_themType_setting.setText(getResources().getString(R.string.dark));
                break;
            case "light":
                textView_themType_setting.setText(getResources().getString(R.string.light));
                break;
            default:
                break;
        }

        // Delete-account and verification rows, with their divider views, appear only for a
        // signed-in user; their handlers also check login themselves.
        int visibility = prefs.isLogin() ? View.VISIBLE : View.GONE;

        textView_deleteAccount_setting.setVisibility(visibility);
        view_deleteAccount_setting.setVisibility(visibility);
        textView_verification_setting.setVisibility(visibility);
        view_verification_setting.setVisibility(visibility);

        // Adds up only the top-level entries of the external cache directory and does not walk
        // into subdirectories; for example, files of 1.5 MB and 1.64159 MB give 3.14159, shown as
        // "3.14".
        double cacheSize = 0.0;
        // getExternalCacheDir can return null when external storage is unavailable, and this call
        // sits outside the try below.
        String externalStorageDir = getActivity().getExternalCacheDir().getAbsolutePath();
        try {
            File file = new File(externalStorageDir);
            if (file.isDirectory()) {
                for (String str : file.list()) {
                    cacheSize = cacheSize + fileSizeInMb(new File(externalStorageDir + "/" + str));
                }
            }
        } catch (Exception e) {
            // Whatever was summed before the exception remains in cacheSize, and the text set just
            // after the try replaces this one.
            textView_size_setting.setText("Size 0.0 mb");
        }

        textView_size_setting.setText(getResources().getString(R.string.size) + " " + new DecimalFormat("##.##").format(cacheSize) + " " + getResources().getString(R.string.mb));

        // Passes the size label along so clearCache can reset it after deleting.
        imageView_clear_setting.setOnClickListener(v1 -> clearCache(textView_size_setting, v1));

        // Defaults to on when nothing is stored; the state is set before the listener is attached,
        // so restoring it does not call OneSignal.
        switch_setting.setChecked(prefs.sharedPreferences.getBoolean(prefs.notificationKey, true));
        switch_setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the push subscription, then stores the choice with commit, which writes
                // synchronously so the switch reads it back on the next visit.
                OneSignal.setSubscription(isChecked);
                prefs.editor.putBoolean(prefs.notificationKey, isChecked);
                prefs.editor.commit();
            }
        });

        textView_shareApp_setting.setOnClickListener(this::shareApp);
        textView_rateApp_setting.setOnClickListener(this::rateApp);
        textView_moreApp_setting.setOnClickListener(this::openMoreApps);
        textView_aboutUs_setting.setOnClickListener(this::openAboutUs);
        textView_privacy_policy_setting.setOnClickListener(this::openPrivacyPolicy);
        textView_language_setting.setOnClickListener(this::openLanguage);
        textView_contactUs_setting.setOnClickListener(this::openContactUs);
        textView_faq_setting.setOnClickListener(this::openFaq);
        textView_point_setting.setOnClickListener(this::openEarnPoints);
        textView_verification_setting.setOnClickListener(this::openVerification);
        textView_deleteAccount_setting.setOnClickListener(this::openDeleteAccount);
        rel_them_setting.setOnClickListener(this::showThemeDialog);

        // Pairs with onCreateOptionsMenu, which clears the menu so no items show on this screen.
        setHasOptionsMenu(false);
        return view;
    }

    /**
     * Deletes only the direct children of the external cache directory; File.delete fails on a
     * non-empty directory, so nested content can remain. The label is reset to 0.0 without
     * measuring the directory again, and nothing happens when the path is not a directory.
     */
    private void clearCache(MaterialTextView textView_size_setting, View v) {
        String externalStorageDir = getActivity().getExternalCacheDir().getAbsolutePath();
        File file = new File(externalStorageDir);
        if (file.isDirectory()) {
            for (String str : file.list()) {
                new File(file, str).delete();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.locally_cached_data), Toast.LENGTH_SHORT).show();
            textView_size_setting.setText(getResources().getString(R.string.size) + " 0.0 " + getResources().getString(R.string.mb));
        }
    }

    private void shareApp(View v) {
        shareAppIntent();
    }

    /**
     * The network check comes before the login check, so an offline user sees the connection
     * message even when signed out.
     */
    private void openVerification(View v) {
        if (prefs.isNetworkAvailable()) {
            if (prefs.isLogin()) {
                checkProfileStatus(prefs.getUserId());
            } else {
                prefs.showToast(getResources().getString(R.string.you_have_not_login));
            }
        } else {
            prefs.showToast(getResources().getString(R.string.internet_connection));
        }
    }

    private void openDeleteAccount(View v) {
        if (prefs.isLogin()) {
            startActivity(new Intent(getActivity(), DeleteAccount.class));
        } else {
            prefs.showToast(getResources().getString(R.string.you_have_not_login));
        }
    }

    /**
     * Builds a fresh dialog on each tap, so the radio state always starts from the stored
     * preference and not from an earlier, cancelled choice.
     */
    private void showThemeDialog(View v) {
        Dialog dialogbox_them = new Dialog(getActivity());
        dialogbox_them.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogbox_them.setContentView(R.layout.dialogbox_them);

        // Flips the dialog's layout direction for right-to-left languages, since the custom window
        // may not follow the activity's direction.
        if (prefs.isRtl()) {
            dialogbox_them.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        dialogbox_them.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogbox_them.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RadioGroup radioGroup_them = dialogbox_them.findViewById(R.id.radioGroup_them);
        MaterialTextView textView_ok_them = dialogbox_them.findViewById(R.id.textView_ok_them);
        MaterialTextView textView_cancel_them = dialogbox_them.findViewById(R.id.textView_cancel_them);

        // Start from the saved theme so confirming without a change keeps it
        selectedTheme = prefs.sharedPreferences.getString(prefs.themeKey, "system");
        // Maps the stored value to a child position: 0 is system, 1 is light, 2 is dark. This
        // relies on the order of the radio buttons in the dialog layout. The check runs before the
        // listener is attached, so the initial selection does not call onThemeChecked.
        switch (prefs.sharedPreferences.getString(prefs.themeKey, "system")) {
            case "system":
                radioGroup_them.check(radioGroup_them.getChildAt(0).getId());
                break;
            case "dark":
                radioGroup_them.check(radioGroup_them.getChildAt(2).getId());
                break;
            case "light":
                radioGroup_them.check(radioGroup_them.getChildAt(1).getId());
                break;
            default:
                break;
        }
        radioGroup_them.setOnCheckedChangeListener((group, id) -> onThemeChecked(group, id));

        textView_ok_them.setOnClickListener(v1 -> saveThemeAndRestart(dialogbox_them, v1));

        // Cancel only dismisses; selectedTheme may keep the value picked in this dialog, but the
        // next dialog seeds it again before use.
        textView_cancel_them.setOnClickListener(v1 -> dialogbox_them.dismiss());

        dialogbox_them.show();
    }

    /**
     * Maps the checked button id to a theme string. It ignores View.NO_ID (-1), which RadioGroup
     * reports when the selection is cleared, and ids that match none of the three buttons.
     */
    private void onThemeChecked(RadioGroup group, int checkedId) {
        MaterialRadioButton radioButton = group.findViewById(checkedId);
        if (radioButton != null && checkedId > View.NO_ID) {
            switch (checkedId) {
                case R.id.radioButton_system_them:
                    selectedTheme = "system";
                    break;
                case R.id.radioButton_light_them:
                    selectedTheme = "light";
                    break;
                case R.id.radioButton_dark_them:
                    selectedTheme = "dark";
                    break;
            }
        }
    }

    /**
     * Uses commit rather than apply, so the new theme is on disk before restartApp launches the
     * splash screen that reads it.
     */
    private void saveThemeAndRestart(Dialog dialogbox_them, View v) {
        prefs.editor.putString(prefs.themeKey, selectedTheme);
        prefs.editor.commit();
        dialogbox_them.dismiss();
        restartApp();
    }

    /**
     * Starts the splash screen, then closes every activity in this task, so the app reloads with
     * the new theme and back does not return to the old screens.
     */
    private void restartApp() {
        startActivity(new Intent(getActivity(), SplashScreen.class));
        getActivity().finishAffinity();
    }

    private void rateApp(View v) {
        openPlayStore();
    }

    private void openMoreApps(View v) {
        openMoreAppsLink();
    }

    private void openAboutUs(View v) {
        startActivity(new Intent(getActivity(), AboutUs.class));
    }

    private void openPrivacyPolicy(View v) {
        startActivity(new Intent(getActivity(), PrivacyPolice.class));
    }

    private void openLanguage(View v) {
        // The "type" extra tells the language screen it was opened from settings.
        startActivity(new Intent(getActivity(), Language.class).putExtra("type", "setting"));
    }

    private void openContactUs(View v) {
        startActivity(new Intent(getActivity(), ContactUs.class));
    }

    private void openFaq(View v) {
        startActivity(new Intent(getActivity(), Faq.class));
    }

    private void openEarnPoints(View v) {
        startActivity(new Intent(getActivity(), EarnPoint.class));
    }

    private void openMoreAppsLink() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.play_more_app))));
    }

    /**
     * Tries the market: scheme first; if no installed app handles it, the
     * ActivityNotFoundException path opens the same listing over http in a browser.
     */
    private void openPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplication().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the store as a separate document task that is left out of history, so returning
        // from it comes back to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName())
                    )
            );
        }
    }

    /**
     * Sends a "profile_status" call for the user and routes by the result. The request is the
     * ApiRequest fields turned into a JSON tree by Gson, plus method_name and user_id, then
     * encoded and posted as the single form field "data".
     */
    private void checkProfileStatus(String user_id) {
        // The fragment may already be detached when this runs or when the callbacks arrive, so
        // every path that uses the activity or its resources checks getActivity() first.
        if (getActivity() != null) {
            progressDialog.show();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);

            final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            final RequestParams requestParams = new RequestParams();
            JsonObject jsonObjectBuilder = (JsonObject) new Gson().toJsonTree(new ApiRequest(getActivity()));
            jsonObjectBuilder.addProperty("method_name", "profile_status");
            jsonObjectBuilder.addProperty("user_id", user_id);
            requestParams.put("data", ApiRequest.encode(jsonObjectBuilder.toString()));
            asyncHttpClient.post(
                    ApiConstants.SERVER_URL,
                    requestParams,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(
                                int statusCode,
                                Header[] headers,
                                byte[] responseBody,
                                Throwable error
                        ) {
                            // Dismisses before the activity check, so the dialog closes even when
                            // the fragment has been detached.
                            progressDialog.dismiss();
                            if (getActivity() != null) {
                                prefs.showToast(getResources().getString(R.string.failed_try_again));
                            }
                        }

                        @Override
                        public void onSuccess(
                                int statusCode, Header[] headers, byte[] responseBody) {
                            if (getActivity() != null) {
                                String result = new String(responseBody);
                                try {
                                    JSONObject mainJson = new JSONObject(result);
                                    // A top-level error key means the server rejected the call
                                    // itself; status and message are then read from the top level
                                    // and not from the data object.
                                    if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                        String error = mainJson.getString("status");
                                        String msg = mainJson.getString("message");
                                        // Status "-2" is handled by the session, others are just shown
                                        if (error.equals("-2")) {
                                            prefs.showStatusDialog(msg);
                                        } else {
                                            prefs.showToast(msg);
                                        }
                                    } else {
                                        JSONObject jsonObject = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                        String success = jsonObject.getString("success");

                                        // Only success "1" is acted on. Status "0", "1" or "2"
                                        // opens the status screen, "3" opens verification with the
                                        // user's name, and any other status does nothing beyond
                                        // closing the dialog.
                                        if (success.equals("1")) {
                                            String status = jsonObject.getString("status");
                                            jsonObject.getString("message");
                                            String name = jsonObject.getString("name");
                                            switch (status) {
                                                case "0":
                                                case "1":
                                                case "2":
                                                    startActivity(new Intent(getActivity(), AVStatus.class));
                                                    break;
                                                case "3":
                                                    startActivity(new Intent(getActivity(), AccountVerification.class).putExtra("name", name));
                                                    break;
                                            }
                                        } else {
                                            prefs.showToast(getResources().getString(R.string.wrong));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    prefs.showToast(getResources().getString(R.string.failed_try_again));
                                }
                            }
                            // Runs on every success path, including when the fragment was
                            // detached, so the blocking dialog never stays on screen.
                            progressDialog.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Shares a recommendation text followed by the store link for this package, through a system
     * chooser titled with the choose_one string. Any exception, such as a detached fragment, ends
     * the share with no message.
     */
    private void shareAppIntent() {
        try {
            String shareMessage = "\n" + getResources().getString(R.string.Let_me_recommend_you_this_application) + "\n\n";
            shareMessage =
                    shareMessage
                            + "https://play.google.com/store/apps/details?id="
                            + getActivity().getApplication().getPackageName();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            startActivity(
                    Intent.createChooser(shareIntent, getResources().getString(R.string.choose_one)));
        } catch (Exception ignored) {
        }
    }
}
