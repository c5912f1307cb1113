/*
 * Shows the login screen, collects a username and password, and hands the login to a
 * LoginPresenter, which reports back through the LoginContract.View methods for progress, field
 * errors and error dialogs. onCreate registers one receiver for two login-failure broadcast
 * actions, wires up the views and builds the presenter. onResume binds the presenter to this view
 * and onPause unbinds it. After each resume, a LoginHelper check runs on the MAIN executor and may
 * supply stored credentials, which are filled in on the UI thread and submitted at once. One
 * progress dialog and one error dialog are held in fields, and each is replaced or torn down with
 * fallbacks for IllegalStateException.
 */
package ch.dalnelin.privatalk.activity.login;

import annotations.FieldKeep;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.transition.Fade;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import ch.dalnelin.privatalk.R.drawable;
import ch.dalnelin.privatalk.R.id;
import ch.dalnelin.privatalk.R.layout;
import ch.dalnelin.privatalk.R.string;
import ch.dalnelin.privatalk.R.style;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.login.LoginContract;
import ch.dalnelin.privatalk.feature.login.LoginPresenter;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.Calendar;

import kotlin.Pair;

public class LoginActivity extends SekurActivity implements LoginContract.View {

    private TextInputEditText textEditUsername;
    private TextInputEditText textEditPassword;

    /**
     * Created in onCreate, then bound to this view in onResume and unbound in onPause.
     */
    private LoginContract.Presenter vPresenter;
    /**
     * Non-null while a progress dialog is held; showProgress, hideProgress and onDestroy each
     * dismiss it and set it back to null.
     */
    private LoginProgressDialog progressDialog;
    private SwitchCompat switchCompatHideUsername;
    /**
     * The current error alert. showError replaces a showing one, and the callback handed to
     * DialogFactory clears this field.
     */
    private Dialog dialogHandlingError;

    // The presenter broadcasts a failed login; the credentials action gets its own message.
    private final BroadcastReceiver loginFailsReceiver = new BroadcastReceiver() {

        // BROADCAST_POPUP_LOGIN_FAILS_CREDENTIALS maps to error_could_not_login;
        // BROADCAST_POPUP_LOGIN_FAILS, the only other action in the filter, maps to general_error.
        @Override
        public void onReceive(Context context, Intent intent) {

            ((LoginContract.View) LoginActivity.this).showError(Const.BROADCAST_POPUP_LOGIN_FAILS_CREDENTIALS.equals(intent.getAction())
                    ? string.error_could_not_login : string.general_error);
        }
    };

    @Override
    public void closeView() {

        // Once the activity is finishing, a second finish() call is skipped.
        if (isFinishing()) {

            return;
        }

        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getPassword() {

        // Returns null only when the field has no Editable; otherwise it returns the text, which
        // may be empty, so callers must handle both cases.
        String result = null;
        if (textEditPassword.getText() != null) {

            result = textEditPassword.getText().toString();
        }

        return result;
    }

    @Override
    public String getUsername() {

        String result = null;
        if (textEditUsername.getText() != null) {

            result = textEditUsername.getText().toString();
        }

        return result;
    }

    @Override
    public void hideProgress() {

        if (isFinishing()) {

            return;
        }

        // The work is posted with runOnUiThread so presenter callbacks on other threads can call
        // this. The fields are re-enabled even when there is no dialog to remove.
        runOnUiThread(() -> {

            textEditUsername.setEnabled(true);
            textEditPassword.setEnabled(true);

            if (progressDialog != null) {

                try {

                    // dismiss() is tried only when the fragment is attached and not already being
                    // removed; otherwise the reference is just dropped.
                    if (progressDialog.isAdded() && !progressDialog.isRemoving()) {

                        progressDialog.dismiss();
                    }

                    progressDialog = null;

                } catch (IllegalStateException ex) {

                    // dismiss() throws IllegalStateException once the activity's state is saved,
                    // so the fallback dismissAllowingStateLoss still removes the fragment, and the
                    // finally block clears the field whatever happens.
                    Console.error("IllegalStateException dismissing progress dialog", ex);

                    try {

                        if (progressDialog != null && progressDialog.isAdded()) {

                            progressDialog.dismissAllowingStateLoss();
                        }

                    } catch (Exception e) {

                        Console.error("Error dismissing progress dialog with state loss", e);

                    } finally {

                        progressDialog = null;
                    }

                } catch (Exception ex) {

                    Console.error("Error dismissing progress dialog", ex);
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        startServices();

        // One receiver handles both failure actions, and the intent's action chooses the message.
        IntentFilter loginFails = new IntentFilter(Const.BROADCAST_POPUP_LOGIN_FAILS);
        loginFails.addAction(Const.BROADCAST_POPUP_LOGIN_FAILS_CREDENTIALS);
        // Registered here and unregistered in onDestroy, so the two calls are paired over the
        // activity's life.
        doRegisterReceiver(loginFailsReceiver, loginFails);

        getWindow().setEnterTransition(new Fade(Fade.IN));
        setContentView(layout.screen_activity_login);

        ImageView imageViewLogo = findViewById(id.image_view_screen_activity_login_logo);
        Glide.with(this)
                .load(drawable.logo_accent)
                .placeholder(drawable.shape_image_placeholder)
                .into(imageViewLogo);

        // Built before the listeners that call doLogin are set, but bound to the view only in
        // onResume.
        vPresenter = new LoginPresenter(this);

        TextView textViewTitle = findViewById(id.text_view_screen_activity_login_title);
        switchCompatHideUsername = findViewById(id.switch_compat_screen_activity_login_hide_username);
        textEditUsername = findViewById(id.text_edit_screen_activity_login_username);
        textEditPassword = findViewById(id.text_edit_screen_activity_login_password);
        TextView textViewTerms = findViewById(id.text_view_screen_activity_login_terms);

        View buttonLogin = findViewById(id.button_screen_activity_login_login);
        buttonLogin.setOnClickListener(view -> doLogin());

        View toolbarKu = findViewById(id.button_bottom_nav_menu_home_icon);
        toolbarKu.setOnClickListener(view -> {

            ContextThemeWrapper ctw = new ContextThemeWrapper(this, style.AlertDialog);

            // Builds "version (versionCode)"; for example, version 2.4 with code 57 gives "2.4
            // (57)". That string and the current calendar year fill the about_text message.
            String title = String.format(

                    "%s (%s)",
                    BaseApplication.Companion.getVersion(),
                    BaseApplication.Companion.getVersionCode());

            AlertDialog.Builder adb = new AlertDialog.Builder(ctw, style.AlertDialog)

                    .setTitle(string.app_name)
                    .setMessage(getString(string.about_text,

                            title,
                            Calendar.getInstance().get(Calendar.YEAR)
                    ))

                    .setPositiveButton(string.dialog_button_indeed, (dialogInterface, i) -> {

                        dialogInterface.dismiss();
                    });

            adb.show();
        });

        switchCompatHideUsername.setOnCheckedChangeListener((compoundButton, isChecked) -> {

            // When checked, the username is masked like a password; when unchecked, it is plain
            // text.
            if (switchCompatHideUsername.isChecked()) {

                textEditUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            } else {

                textEditUsername.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Password input types switch the field to a monospace font, so the typeface is forced
            // back to sans-serif and the cursor is put after the last character.
            textEditUsername.setTypeface(Typeface.SANS_SERIF);
            if (textEditUsername.getText() != null) {

                textEditUsername.setSelection(textEditUsername.getText().length());
            }
        });

        textViewTitle.setMovementMethod(LinkMovementMethod.getInstance());
        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());

        textEditPassword.setOnEditorActionListener((textView, i, keyEvent) -> {

            // Fires on a hardware Enter key-down, or on the IME Done action when there is no key
            // event or the event is a key-down, so the matching key-up does not log in a second
            // time.
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    || (i == EditorInfo.IME_ACTION_DONE
                    && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {

                doLogin();
            }

            // Returning false leaves the default editor-action handling in place, such as closing
            // the keyboard on Done.
            return false;
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Pairs with doRegisterReceiver in onCreate.
        unregisterReceiver(loginFailsReceiver);

        // Same dismiss chain as hideProgress, but run directly on the calling thread.
        if (progressDialog != null) {

            try {

                if (progressDialog.isAdded() && !progressDialog.isRemoving()) {

                    progressDialog.dismiss();
                }

                progressDialog = null;

            } catch (IllegalStateException ex) {

                Console.error("IllegalStateException dismissing progress dialog in onDestroy", ex);

                try {

                    if (progressDialog != null && progressDialog.isAdded()) {

                        progressDialog.dismissAllowingStateLoss();
                    }

                } catch (Exception e) {

                    Console.error("Error dismissing progress dialog with state loss in onDestroy", e);

                } finally {

                    progressDialog = null;
                }

            } catch (Exception ex) {

                Console.error("Error dismissing progress dialog in onDestroy", ex);
                progressDialog = null;
            }
        }

        if (dialogHandlingError != null) {

            // Errors from dismissing the alert are logged, and the field is cleared anyway.
            try {

                if (dialogHandlingError.isShowing()) {

                    dialogHandlingError.dismiss();
                }

            } catch (Exception e) {

                Console.error("Error dismissing alert dialog in onDestroy", e);
            }

            dialogHandlingError = null;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Pairs with bindView in onResume.
        vPresenter.unbindView();
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // The credential check runs on the MAIN executor; only the field updates and doLogin hop
        // back to the UI executor. This runs on every resume, so while check() returns true, each
        // return to this screen logs in again.
        Executor.MAIN.execute(() -> {

            LoginHelper loginHelper = new LoginHelper();

            if (loginHelper.check()) {

                Pair<String, String> auth = loginHelper.credentials();

                // The first value goes into the username field and the second into the password
                // field.
                String passCode = auth.getFirst();
                String password = auth.getSecond();

                Executor.UI.execute(() -> {

                    textEditUsername.setText(passCode);
                    textEditPassword.setText(password);

                    doLogin();
                });
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        vPresenter.bindView(this);
    }

    @Override
    public void showError(int messageId, Object... parameters) {

        if (isFinishing()) {

            return;
        }

        // Closes any progress dialog first; the second isFinishing check covers the activity
        // starting to finish in the meantime.
        hideProgress();

        if (isFinishing()) {

            return;
        }

        runOnUiThread(() -> {

            // Only one error alert is kept: a showing one is dismissed before the new one is
            // created. The parameters are not used in the message.
            if (dialogHandlingError != null && dialogHandlingError.isShowing()) {

                dialogHandlingError.dismiss();
                dialogHandlingError = null;
            }

            dialogHandlingError = DialogFactory.createAlertDialog(
                    this,
                    string.page_title_login,
                    messageId, () -> dialogHandlingError = null
            );
        });
    }

    @Override
    public void showErrorAndClose(int messageId, Object... parameters) {

    }

    @Override
    public void showInformation(int messageId, Object... parameters) {

    }

    @Override
    public void showInformationAndClose(int messageId, Object... parameters) {

    }

    @Override
    public void showPasswordError(int messageId) {

        if (isFinishing()) {

            return;
        }

        // Puts the error text on the field and moves focus there.
        textEditPassword.setError(getString(messageId));
        textEditPassword.requestFocus();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void showProgress(int stringId, Object... parameters) {

        if (isFinishing()) {

            return;
        }

        // Disabled until hideProgress re-enables them.
        textEditUsername.setEnabled(false);
        textEditPassword.setEnabled(false);

        // An earlier dialog goes through the same dismiss chain before a fresh one is shown, so
        // the field never points at two dialogs. Unlike hideProgress, this runs on the caller's
        // thread.
        if (progressDialog != null) {

            try {

                if (progressDialog.isAdded() && !progressDialog.isRemoving()) {

                    progressDialog.dismiss();
                }

                progressDialog = null;

            } catch (IllegalStateException ex) {

                Console.error("IllegalStateException dismissing progress dialog in showProgress", ex);

                try {

                    if (progressDialog != null && progressDialog.isAdded()) {

                        progressDialog.dismissAllowingStateLoss();
                    }

                } catch (Exception e) {

                    Console.error("Error dismissing progress dialog with state loss in showProgress", e);

                } finally {

                    progressDialog = null;
                }

            } catch (Exception ex) {

                Console.error("Error dismissing progress dialog in showProgress", ex);
                progressDialog = null;
            }
        }

        progressDialog = new LoginProgressDialog();

        try {

            // show() throws IllegalStateException after state is saved. The error is only logged,
            // and progressDialog still refers to the unshown dialog, which the isAdded checks in
            // the dismiss paths then skip.
            progressDialog.show(getSupportFragmentManager(), "LoginProgressDialog");

        } catch (IllegalStateException ex) {

            Console.error("IllegalStateException showing progress dialog", ex);
        }
    }

    @Override
    public void showUsernameError(int messageId) {

        if (isFinishing()) {

            return;
        }

        textEditUsername.setError(getString(messageId));
        textEditUsername.requestFocus();
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {
        return true;
    }

    @Override
    @FieldKeep
    protected View mainView() {
        // Returns the login screen's root layout to the base class.
        return findViewById(id.layout_screen_activity_login);
    }

    private void doLogin() {

        // Without a CHAT_ID extra the default -1 selects a plain login; any other value, such as
        // 42, is passed to loginAndShowChat.
        long chatId = getIntent().getLongExtra(Const.CHAT_ID, -1);

        if (chatId == -1) {

            vPresenter.login();

        } else {

            vPresenter.loginAndShowChat(chatId);
        }
    }
}
