/*
 * Shows the actions for one message: reply, copy its text and, for outgoing messages, delete after
 * a confirmation. show looks the message up on the MAIN executor and builds the dialog on the UI
 * executor; if the message is not found, no dialog appears. Delete fetches the message again by id
 * from MessagesManager, marks it deleted and passes it with its chat to Messaging.deleteMessage.
 * Any failure on that path is logged and shown as a generic error dialog. Reply is reported to the
 * MessageOptionsDialogCallback.
 */
package ch.dalnelin.privatalk.activity.message;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.dalnelin.privatalk.R.id;
import ch.dalnelin.privatalk.R.layout;
import ch.dalnelin.privatalk.R.string;
import ch.dalnelin.privatalk.R.style;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection;
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

public class MessageOptionsDialog {

    /**
     * Null whenever no dialog is open; it is read and written only inside UI-executor tasks.
     */
    private Dialog dialog;
    private final SekurActivity context;
    private final MessageOptionsDialogCallback callback;

    public MessageOptionsDialog(SekurActivity context, MessageOptionsDialogCallback callback) {

        this.context = context;
        this.callback = callback;
    }

    public void dismiss() {

        // Posted to the UI executor so it stays ordered with show's UI task; the null check makes
        // repeat calls do nothing.
        Executor.UI.execute(() -> {

            if (dialog != null) {

                Console.log("We are about to dismiss message options dialog.");

                dialog.dismiss();
                dialog = null;
            }
        });
    }

    /**
     * The throws clause is only declared: the IllegalArgumentExceptions below are thrown on the
     * MAIN executor and caught there.
     */
    public void show(long chatId,

                     long messageId,

                     int optionsType) throws IllegalArgumentException {

        Executor.MAIN.execute(() -> {

            MessageEntity message = ChatsRepositorySingletonImpl.INSTANCE
                    .getMessage(chatId, messageId);

            if (message == null) {

                return;
            }

            Executor.UI.execute(() -> {

                if (dialog == null) {

                    View view = LayoutInflater.from(context)
                            .inflate(layout.dialog_message_options, null);

                    ContextThemeWrapper ctw = new ContextThemeWrapper(context, style.AlertDialog);
                    dialog = new AlertDialog.Builder(ctw, style.AlertDialog)
                            .setView(view)
                            .setCancelable(true)
                            .setOnCancelListener(dialogInterface -> {

                                dismiss();

                            }).create();

                    View buttonDelete = view.findViewById(id.button_dialog_message_options_delete);
                    View buttonReply = view.findViewById(id.button_dialog_message_options_reply);
                    View buttonCopy = view.findViewById(id.button_dialog_message_options_copy);

                    buttonReply.setOnClickListener(v -> {

                        // The callback receives no message data, so the owner must already know
                        // which message was picked.
                        callback.onReplyOptionClicked();

                        dismiss();
                    });

                    buttonCopy.setOnClickListener(view1 -> {

                        dismiss();

                        // Copies the text captured at lookup time; null or empty text copies
                        // nothing.
                        CharSequence messageText = message.getText();

                        if (!TextUtils.isEmpty(messageText)) {

                            String text = messageText.toString();

                            ClipboardManager clipboard = (ClipboardManager) context
                                    .getSystemService(Context.CLIPBOARD_SERVICE);

                            if (clipboard != null) {

                                Console.log("Copied message text to the clipboard.");

                                // "message_text" is only the clip's label; the clipboard content
                                // is the plain text.
                                ClipData clip = ClipData.newPlainText("message_text", text);
                                clipboard.setPrimaryClip(clip);
                            }
                        }
                    });

                    // Deleting is offered only for options types 2 and 4
                    if (optionsType == MessageEntity.OUTGOING ||

                            optionsType == MessageEntity.OUTGOING_SHARE) {

                        buttonDelete.setVisibility(View.VISIBLE);

                        buttonDelete.setOnClickListener(v -> {

                            // The options dialog closes before the confirmation opens.
                            dismiss();

                            DialogFactory.createConfirmationDialog(

                                    context,

                                    string.dialog_title_confirm,
                                    string.dialog_message_messages_options_delete,

                                    () -> Executor.MAIN.execute(() -> {

                                        try {

                                            // The message is fetched again by id instead of
                                            // reusing the looked-up object, so a message removed
                                            // since the dialog opened ends in the error path.
                                            MessagesManager manager = MessagesManager.Companion.obtain(chatId);
                                            DataCollection<MessageEntity> messages = manager.getData();

                                            if (messages != null) {

                                                MessageEntity messageToDelete = messages.getById(messageId);

                                                if (messageToDelete != null) {

                                                    ChatEntity targetChat = SekurDataManager.Companion.obtain().get(chatId);
                                                    // The deleted flag is set on the fetched entity
                                                    // before Messaging.deleteMessage receives it along
                                                    // with its chat.
                                                    messageToDelete.deleted = 1;

                                                    Messaging.INSTANCE.deleteMessage(targetChat, messageToDelete);

                                                } else {

                                                    throw new IllegalArgumentException(String.format("Message with id %s doesn't exist anymore.", messageId));
                                                }

                                            } else {

                                                throw new IllegalArgumentException("Messages are null.");
                                            }

                                        } catch (Throwable e) {

                                            // Catching Throwable covers both thrown
                                            // IllegalArgumentExceptions and any failure in the
                                            // managers. The error dialog is posted to the UI
                                            // executor because this code runs on MAIN.
                                            Console.error(e);
                                            Executor.UI.execute(() -> DialogFactory.createInformationDialog(

                                                    context,
                                                    string.dialog_title_generic_error,
                                                    string.ide_generic_error));
                                        }
                                    })
                            );
                        });

                    } else {

                        // Hidden for every other options type.
                        buttonDelete.setVisibility(View.GONE);
                    }

                    Console.log("We are about to show file attach dialog.");

                    dialog.show();

                } else {

                    Console.warning("Message options dialog is already opened");
                }
            });
        });
    }
}
