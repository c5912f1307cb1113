/*
 * Shows an alert dialog for entering a chat alias and, when the alias is non-empty and a user is
 * cached, sends it to the server for the chat given at construction. The dialog closes before the
 * request starts, and the answer reaches ChatAliasDialogCallback as onSuccess with the new alias
 * or, through fail(), as onFailure plus a warning toast. show() builds the dialog once, and
 * dismiss() drops it so the next show() inflates a fresh view.
 */
package ch.dalnelin.privatalk.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import com.dalrovia.commons.logging.Console;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatAliasDialog {

    private final long chatId;
    private final Context context;
    /**
     * Null while no dialog is open; show() and dismiss() both test it, so a second show() while
     * open, or a second dismiss(), does nothing.
     */
    private Dialog alertDialog;

    /**
     * Called without a null check, so it must not be null.
     */
    final ChatAliasDialogCallback callback;

    public ChatAliasDialog(Context context, long chatId, ChatAliasDialogCallback callback) {

        this.chatId = chatId;
        this.context = context;
        this.callback = callback;
    }

    public void dismiss() {

        if (alertDialog != null) {

            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void show() {

        if (alertDialog == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_chat_alias, null);
            Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.MyAlertDialogTheme);

            // With setCancelable(false), back and outside touches do not cancel; the cancel
            // listener runs only if cancel() is called on the dialog, and routes that through
            // dismiss() so the field is reset.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                    contextThemeWrapper, R.style.MyAlertDialogTheme)
                    .setView(view)
                    .setCancelable(false)
                    .setOnCancelListener(dialog -> dismiss());

            alertDialog = alertBuilder.create();

            Button okBtn = view.findViewById(R.id.ok);
            Button cancelButton = view.findViewById(R.id.cancel);
            EditText aliasEt = view.findViewById(R.id.alias_et);

            if (okBtn != null) {

                okBtn.setOnClickListener(v -> {

                    String alias = aliasEt.getText().toString().trim();

                    // An empty or whitespace-only alias such as "  " shows a toast and keeps the
                    // dialog open.
                    if (TextUtils.isEmpty(alias)) {

                        Toast msg = Toast.makeText(context, R.string.error_no_alias, Toast.LENGTH_LONG);
                        msg.show();

                    } else {

                        // Closed before the request, so from here on the user hears only through
                        // the callback and toasts.
                        dismiss();

                        User user = UserCacheSingletonImpl.INSTANCE.get();

                        // Without a cached user no request is sent and the failure path runs at
                        // once.
                        if (user != null) {

                            String username = user.getSipUsername();

                            String newAlias = aliasEt.getText().toString().trim();
                            Call<ResponseData> alias1 = RestApiImpl.INSTANCE.aliasChat(
                                    username, chatId, newAlias);

                            // Retrofit delivers enqueue callbacks on the Android main thread by
                            // default, so the callback and the toasts run there.
                            alias1.enqueue(
                                    new Callback<ResponseData>() {

                                        @Override
                                        public void onFailure(@NonNull Call<ResponseData> call, @NonNull Throwable t) {

                                            Console.error("Participants notify: not triggered: " + t);

                                            fail();
                                        }

                                        @Override
                                        public void onResponse(@NonNull Call<ResponseData> call,
                                                               @NonNull Response<ResponseData> response) {

                                            if (response.isSuccessful()) {

                                                Console.log("Alias: OK.");

                                                callback.onSuccess(newAlias);

                                            } else {

                                                // An error body is logged and the call fails;
                                                // reading it can throw IOException, which is logged,
                                                // and fail() runs either way.
                                                if (response.errorBody() != null) {

                                                    try {

                                                        Console.error("Alias: %s",
                                                                response.errorBody().string());

                                                    } catch (IOException e) {

                                                        Console.error(e);
                                                    }

                                                    fail();

                                                } else {

                                                    // With neither an error body nor a body, only a log
                                                    // line is written and the callback hears nothing.
                                                    if (response.body() != null) {

                                                        fail();

                                                    } else {

                                                        Console.error("Alias: NOT TRIGGERED [1].");
                                                    }
                                                }
                                            }
                                        }
                                    }
                            );

                        } else fail();
                    }
                });
            }

            if (cancelButton != null) {

                cancelButton.setOnClickListener(v -> dismiss());
            }

            alertDialog.show();
        }
    }

    /**
     * onFailure runs before the toast; the constructor's context must still be usable for the
     * toast after the dialog is gone.
     */
    final void fail() {

        callback.onFailure();
        Toast.makeText(context, context.getString(R.string.warning),
                Toast.LENGTH_SHORT).show();
    }
}
