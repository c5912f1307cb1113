/*
 * Abstract RecyclerView holder that binds one MessageEntity to a chat row. The row shows the text
 * or a file-share caption, a timestamp, a status, sender initials or picture, a quote preview,
 * clickable links and an error or progress state. initialize stores the message and looks up its
 * FileShareEntity through Executor.MAIN. It then runs initializeView, setFileShareFileAndIcon and
 * setLinksHandler, in that order, on Executor.UI. Most lookups go through getShareEntity, which
 * answers its OnObtain callback from Executor.MAIN work, so callers post view changes back to
 * Executor.UI. Subclasses supply the concrete views through instantiateViews and the abstract
 * setters. The message field is shared and can be replaced while callbacks are pending, so several
 * callbacks compare it with the message they started from.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import annotations.FieldKeep;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.AudioMessagingActivity;
import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler;
import ch.dalnelin.privatalk.commons.audio.AudioMessaging;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.SekurData;
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts;
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback;
import ch.dalnelin.privatalk.feature.profile.ValidatorUtil;
import ch.dalnelin.privatalk.util.DateUtil;
import ch.dalnelin.privatalk.util.TextViewUtil;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

/**
 * Only subclasses in this package can construct a holder, because the constructor has no access
 * modifier.
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the bound message and its cached share when resendMessage is called.
     */
    private final MessageRetryCallback retryCallback;

    /**
     * Target of showError and showInformation. The int overloads first resolve the string resource
     * through the root view's context.
     */
    private final MessageActivityDialogHandler dialogHandler;
    public View root;
    /**
     * These view fields stay null until initializeView looks them up, which is why
     * getMeasuredHeight and setMessageText check for null.
     */
    protected MessageViewHolderView messageLayout;
    protected TextView messageTextView;
    protected LinearLayout quoteRootLayout;
    protected TextView timestampTextView;
    protected TextView quoteParticipant;
    protected TextView quoteMessageText;

    /**
     * Puts the generic file drawable in place, so the row never shows a stale icon while the
     * app-specific lookup is pending.
     */
    protected void setDefaultFileIcon() {
        setFileIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_file));
    }

    /**
     * Shows the generic icon at once, then swaps in the icon of the first activity that can view
     * the share's file. When the share or its file is null, the generic icon stays.
     */
    protected void setFileIcon() {

        setDefaultFileIcon();

        Context context = getContext();

        // Uses whatever message is bound when this call is made, not a snapshot taken earlier.
        getShareEntity(message, new OnObtain<FileShareEntity>() {

            @Override
            public void onCompleted(FileShareEntity share) {

                if (share == null) {

                    return;
                }

                // The share callback arrives from Executor.MAIN work, so the PackageManager query
                // and the icon change are posted to Executor.UI.
                Executor.UI.execute(() -> {

                    // Get from file
                    File file = share.file;

                    if (file != null) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This file Uri is only used to ask which activities could open the file.
                        // The intent is never started, so no FileProvider Uri is needed here.
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, share.mimeType);
                        PackageManager pm = context.getPackageManager();
                        // Flag 0 lists every matching activity, not only those in the default
                        // category.
                        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

                        if (apps.isEmpty()) {

                            Console.log("SETTING GENERIC ICON");

                            // Set icon to generic
                            setFileIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_file));

                        } else {

                            Console.log("MESSAGE SETTING APP ICON");

                            // The first resolver wins. With several viewer apps installed, the
                            // icon comes from whichever one PackageManager lists first.
                            Drawable icon = apps.get(0).loadIcon(pm);
                            setFileIcon(icon);
                        }
                    }
                });
            }

            @Override
            public void onFailure(@FieldKeep Throwable error) {

                Console.error(error);
            }
        });
    }

    private final TextViewUtil util = new TextViewUtil(false);

    /**
     * Resource-id overload that converts the id to a string and delegates to the String version.
     */
    protected final void showError(int message) {

        showError(getContext().getString(message));
    }

    protected final void showInformation(int message) {

        showInformation(getContext().getString(message));
    }

    protected final void showError(String message) {

        dialogHandler.showError(message);
    }

    protected final void showInformation(String message) {

        dialogHandler.showInformation(message);
    }

    /**
     * Keeps the root view for later findViewById and context lookups. Nothing else is resolved
     * until initialize is called.
     */
    MessageViewHolder(View root, MessageRetryCallback retryCallback, MessageActivityDialogHandler dialogHandler) {

        super(root);
        this.root = root;
        this.dialogHandler = dialogHandler;
        this.retryCallback = retryCallback;
    }

    /**
     * Currently bound message. It is replaced by initialize and every update method, and async
     * callbacks compare against it to detect that the holder was rebound.
     */
    protected MessageEntity message;
    /**
     * Share cached by initialize for resendMessage. It is reset to null on each bind and filled
     * only if the lookup finishes for the same message.
     */
    protected FileShareEntity share;

    /**
     * Entry point when the adapter binds a message. The view setup always happens, even when the
     * share lookup fails or finds nothing.
     */
    public void initialize(MessageEntity message) {

        this.message = message;
        this.share = null;

        // The share lookup runs on Executor.MAIN before the view setup is posted to Executor.UI,
        // so the share field is assigned first. If the lookup throws, share stays null and
        // the view is still set up.
        Executor.MAIN.execute(() -> {

            try {

                SekurData sekurData = SekurDataManager.Companion.obtain().obtain();

                // A message with no id keeps share at null, and the view setup below still runs.
                if (sekurData != null && message.getId() != null) {

                    FileShareEntity found = sekurData.getShares().getByMessageId(message.getId());

                    // Identity check: if the holder was rebound while the lookup ran, the result
                    // belongs to an old message and is dropped.
                    if (this.message == message) share = found;
                }

            } catch (Throwable e) {

                // Some throwables carry no message, so the simple class name is logged instead.
                String msg = e.getMessage();

                Console.error(msg != null ? msg : e.getClass().getSimpleName());
            }

            // initializeView must run first because it fills messageTextView, which
            // setLinksHandler dereferences directly.
            Executor.UI.execute(() -> {

                initializeView();

                setFileShareFileAndIcon();

                setLinksHandler();
            });
        });
    }

    private final boolean fadeEffectsEnabled = false;

    /**
     * Finds the base views, asks the subclass for its own views, and then fills in status, text,
     * timestamp, sender and quote. Several of these fill in asynchronously.
     */
    protected void initializeView() {

        messageLayout = root.findViewById(R.id.message_layout);
        messageTextView = root.findViewById(R.id.message_text_view);
        quoteRootLayout = root.findViewById(R.id.quoteRootLayout);
        timestampTextView = root.findViewById(R.id.timestamp_text_view);
        quoteMessageText = root.findViewById(R.id.quote_message_text);
        quoteParticipant = root.findViewById(R.id.quote_participant);

        // Focusing the message text is announced through an app broadcast, so listeners outside
        // this holder can react.
        messageTextView.setOnFocusChangeListener((view, hasFocus) -> {

            if (hasFocus) {

                getContext().sendBroadcast(new Intent(ch.dalnelin.privatalk.commons.util.Const.BROADCAST_MESSAGE_ITEM_FOCUSED));
            }
        });

        // Runs after the shared views are found, so subclasses can rely on them, and before any
        // setter that subclasses implement is called.
        instantiateViews();

        // The status may arrive immediately or later from a share lookup. Either way it is applied
        // through Executor.UI.
        getMessageStatus(new OnObtain<String>() {

            @Override
            public void onCompleted(String status) {

                Executor.UI.execute(() -> setMessageStatus(status));
            }

            @Override
            public void onFailure(@FieldKeep Throwable error) {

                Console.error(error);
            }
        });

        // Placeholder initials. For messages with a null contactAccountId this "?" is never
        // replaced below.
        setInitials("?");

        // Snapshot of the bound message, so the async share result can be discarded if the holder
        // is rebound meanwhile.
        MessageEntity bound = this.message;

        getShareEntity(bound, new OnObtain<FileShareEntity>() {

            @Override
            public void onCompleted(FileShareEntity share) {

                Executor.UI.execute(() -> {

                    // The holder may show another message by now
                    if (message != bound) return;

                    if (share != null) {

                        String filename = share.filename;

                        if (!TextUtils.isEmpty(filename)) {

                            Context ctx = messageTextView.getContext();
                            String audioMessageTitle = ctx.getString(R.string.title_audio_message);

                            // A share counts as audio when the entity says so, or when its
                            // filename starts with the localized audio title or the fixed English
                            // prefix. For example, "Privatalk Audio Message 1.m4a" is shown with
                            // the generic audio label instead of its filename.
                            if (share.isAudioMessage() || filename.startsWith(audioMessageTitle) || filename.startsWith("Privatalk Audio Message")) {

                                filename = ctx.getString(R.string.message_with_type_audio);
                            }

                            // Caption built from the display name and the size formatted for the
                            // default locale by ValidatorUtil.
                            String template = getContext().getString(R.string.file_share_message, filename, ValidatorUtil.getFileSizeWithUnits(Locale.getDefault(), share.size));

                            setMessageText(template);

                        } else {

                            Console.log("Share filename is null for message ID: %d, fileShareId: %s", message.getId(), share.fileShareId);

                            // When the share has no filename, a fixed "Shared File" name is used
                            // with the same size formatting.
                            String template = getContext().getString(R.string.file_share_message, "Shared File", ValidatorUtil.getFileSizeWithUnits(Locale.getDefault(), share.size));

                            setMessageText(template);
                        }

                        boolean sending = message.isSending();
                        boolean aborted = message.getAborted();
                        boolean downloading = Messaging.INSTANCE.isDownloading(message);

                        // Progress shows while the message is uploading or downloading, unless it
                        // was aborted. For example, sending=true with aborted=true hides the
                        // progress.
                        if ((sending || downloading) && !aborted) {

                            Console.log("We are about to show progress: sending=%b, downloading=%b, aborted=%b", sending, downloading, aborted);

                            showProgress();

                        } else {

                            hideProgress();
                        }

                    } else {

                        // With no share the plain message text is shown. A null text becomes an
                        // empty string in setMessageText.
                        String text = message.getText();
                        setMessageText(text);
                    }
                });
            }

            @Override
            public void onFailure(@FieldKeep Throwable error) {

                Console.error(error);
            }
        });

        // With no contact account id, the timestamp uses the read date when there is one,
        // otherwise the creation date. Participant name and initials are not touched on this path.
        if (message.contactAccountId == null) {

            if (message.getDateRead() != null) {

                String timestamp = formatMessageTimestamp(DateUtil.applyTimezone(message.getDateRead()));
                setMessageTimestamp(timestamp);

            } else {

                String timestamp = formatMessageTimestamp(DateUtil.applyTimezone(message.dateCreated));
                setMessageTimestamp(timestamp);
            }

        } else {

            // The contact lookup runs through Executor.MAIN. Any error is logged and treated as if
            // no contact were found.
            Executor.MAIN.execute(() -> {

                Contact contact = null;

                try {

                    Contacts contacts = ContactsManager.Companion.obtain().obtain();

                    if (contacts != null) {

                        contact = contacts.getContactByAccountId(message.contactAccountId);
                    }

                } catch (Throwable e) {

                    Console.error(e);
                }

                Contact finalContact = contact;

                Executor.UI.execute(() -> {

                    String timestamp = formatMessageTimestamp(DateUtil.applyTimezone(message.dateCreated));
                    setMessageTimestamp(timestamp);

                    if (finalContact != null) {

                        // Without a profile image, initials come from the first letters of the
                        // first and last names. For example, "ada" and "lovelace" give "AL", a
                        // last name alone gives "L", and no names give "".
                        if (TextUtils.isEmpty(finalContact.getImg512())) {

                            String text = "";

                            if (!TextUtils.isEmpty(finalContact.getFirstName())) {

                                text = finalContact.getFirstName().substring(0, 1).toUpperCase();
                            }

                            if (!TextUtils.isEmpty(finalContact.getLastName())) {

                                text = text + finalContact.getLastName().substring(0, 1).toUpperCase();
                            }

                            setInitials(text);

                        } else {

                            // With an image URL, the picture is shown and the initials are cleared
                            // so they do not overlap it.
                            setProfileImageFromUrl(finalContact.getImg512());
                            setInitials("");
                        }

                        String participant = finalContact.getFirstName();

                        if (!TextUtils.isEmpty(finalContact.getLastName())) {

                            // Name is "first last", or the last name alone when the first is
                            // empty. When the last name is empty, the first name is used as it is.
                            participant = TextUtils.isEmpty(participant) ? finalContact.getLastName() : participant + " " + finalContact.getLastName();
                        }

                        setParticipantName(participant);

                    } else {

                        // Without a contact, the raw sender name is used. Initials come from its
                        // first two whitespace-separated words, so "  jane  doe smith " gives
                        // "JD".
                        setParticipantName(message.senderName);

                        String initials = "";

                        if (!TextUtils.isEmpty(message.senderName)) {

                            String[] split = message.senderName.trim().split("\\s+");

                            if (split.length > 0 && !split[0].isEmpty()) {

                                initials = split[0].substring(0, 1).toUpperCase();
                            }

                            if (split.length > 1) {

                                initials += split[1].substring(0, 1).toUpperCase();
                            }
                        }

                        setInitials(initials);
                    }
                });
            });
        }

        setUpQuote();

        // The failed state is applied synchronously from the message, separate from the async
        // status text.
        if (message.isFailed()) {

            showErrorIcon();

        } else {

            hideErrorIcon();
        }
    }

    protected abstract void instantiateViews();

    /**
     * Acts on a tap on a file share. Audio opens the in-app player, other files open in an
     * external viewer, and a file that is missing locally is downloaded. A null message throws,
     * and a message still sending is ignored.
     */
    public final void executeShare() throws IllegalArgumentException {

        if (message == null) {

            throw new IllegalArgumentException("Message is null");
        }

        if (message.isSending()) {

            Console.warning("Message is being sent");
            return;
        }

        getShareEntity(message, new OnObtain<FileShareEntity>() {

            @Override
            public void onCompleted(FileShareEntity share) {

                // The null check runs on Executor.UI, but the file work is posted back to
                // Executor.MAIN. Exceptions from that posting are only logged.
                Executor.UI.execute(() -> {

                    if (share == null) {

                        return;
                    }

                    try {

                        Executor.MAIN.execute(() -> {

                            // This check comes first, so with no network the user gets the error
                            // even when the file is already on disk.
                            if (NetworkUtil.isOffline()) {

                                Executor.UI.execute(() -> showError(R.string.internet_required));
                                return;
                            }

                            File file = share.file;
                            boolean tryDownload = false;

                            if (file != null) {

                                if (file.exists()) {

                                    Context ctx = getContext();

                                    // For audio, the path is compared with the player's current
                                    // input to tell whether this message is the one already
                                    // loaded.
                                    if (share.isAudioMessage()) {

                                        String path = file.getAbsolutePath();
                                        boolean alreadyVisible = false;

                                        File activeInputFile = AudioMessaging.INSTANCE.getInput();

                                        if (activeInputFile != null) {

                                            String activeInputFilePath = activeInputFile.getAbsolutePath();

                                            if (path.equals(activeInputFilePath)) {

                                                alreadyVisible = true;
                                            }
                                        }

                                        // Playback of a different audio file is stopped before the
                                        // player is opened for this one. A failure to stop is
                                        // logged and does not block opening.
                                        if (AudioMessaging.INSTANCE.isPlaying() && !alreadyVisible) {

                                            try {

                                                AudioMessaging.INSTANCE.stopPlaying();

                                            } catch (Exception e) {

                                                Console.error(e);
                                            }
                                        }

                                        Console.log("Opening audio message");

                                        Intent intent = new Intent(ctx, AudioMessagingActivity.class);

                                        // FLAG_ACTIVITY_NEW_TASK is added only when nothing is
                                        // playing or recording. SINGLE_TOP is set in both cases.
                                        if (AudioMessaging.INSTANCE.isPlaying() || AudioMessaging.INSTANCE.isRecording()) {

                                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        } else {

                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        }

                                        // The path extra is left out when this file is already
                                        // loaded, so the running player keeps its current state.
                                        if (!alreadyVisible) {

                                            intent.putExtra(ch.dalnelin.privatalk.commons.util.Const.APSOULTE_FILE_PATH, path);
                                        }

                                        ctx.startActivity(intent);
                                        return;
                                    }

                                    try {

                                        Console.debug("Opening file %s of type %s.", file, share.mimeType);

                                        // On Android Q and below, every activity that resolves the
                                        // view intent gets an explicit read and write grant. The
                                        // FileProvider authority is the package name plus
                                        // ".main.provider".
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

                                            PackageManager pm = ctx.getPackageManager();
                                            Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".main.provider", file);
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setDataAndType(uri, share.mimeType);

                                            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                            for (ResolveInfo resolveInfo : resInfoList) {

                                                String packageName = resolveInfo.activityInfo.packageName;
                                                ctx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }

                                            ctx.startActivity(intent);
                                            return;
                                        }

                                        // On newer versions only the read-grant flag goes on the
                                        // intent, and no MIME type is set, so the resolver matches
                                        // on the content Uri alone.
                                        Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".main.provider", file);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        ctx.startActivity(intent);

                                    } catch (ActivityNotFoundException e) {

                                        String msg = ctx.getString(R.string.no_apps_to_handle_file, share.filename);

                                        Executor.UI.execute(() -> showInformation(msg));

                                    } catch (IllegalArgumentException e) {

                                        Executor.UI.execute(() -> showInformation(R.string.file_name_empty));
                                    }

                                } else {

                                    tryDownload = true;
                                }

                            } else {

                                tryDownload = true;
                            }

                            // Reached when the share has no file or the file is missing on disk.
                            // The download itself is left to Messaging.
                            if (tryDownload) {

                                Messaging.INSTANCE.download(message);
                            }
                        });

                    } catch (Exception e) {

                        Console.error(e);
                    }
                });
            }

            @Override
            public void onFailure(@FieldKeep Throwable error) {

                Console.error(error);
                // A failed share lookup is logged and also reported to the user as a general
                // error.
                Executor.UI.execute(() -> showError(R.string.general_error));
            }
        });
    }

    protected final Context getContext() {

        return root.getContext();
    }

    /**
     * Estimated content height: the message and timestamp views, plus the quote views only while
     * the quote is visible. Layout padding and margins are not included.
     */
    public int getMeasuredHeight() {

        int mh = 0;

        mh += measureViewHeight(messageTextView);
        mh += measureViewHeight(timestampTextView);

        if (quoteRootLayout != null) {

            if (quoteRootLayout.getVisibility() == View.VISIBLE) {

                mh += measureViewHeight(quoteParticipant);
                mh += measureViewHeight(quoteMessageText);
            }
        }
        return mh;
    }

    public MessageEntity getMessage() {
        return this.message;
    }

    public View getMessageLayout() {
        return messageLayout;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public LinearLayout getQuoteLayout() {
        return quoteRootLayout;
    }

    public TextView getQuoteMessageText() {
        return quoteMessageText;
    }

    public final View getView() {
        return root;
    }

    /**
     * Status decision order: aborted gives "not sent". Sending gives "sent" once the share reports
     * 100% progress, and "sending" before that. Otherwise, a creation date with no read date gives
     * "sent", and a read date gives "read".
     */
    private void getMessageStatus(OnObtain<String> callback) {

        Context context = getContext();

        if (message.isAborted()) {

            callback.onCompleted(context.getString(R.string.message_not_sent));
            return;
        }

        if (message.isSending()) {

            getShareEntity(message, new OnObtain<FileShareEntity>() {

                @Override
                public void onCompleted(FileShareEntity share) {

                    Executor.UI.execute(() -> {

                        // An upload at 100% is shown as sent even though the message is still
                        // flagged as sending.
                        if (share != null && share.progressPercentage == 100) {

                            Console.log("%s Sent", "Upload progress ::");

                            String status = context.getString(R.string.status_sent);
                            callback.onCompleted(status);

                        } else {

                            Console.log("%s Sending", "Upload progress ::");

                            String status = context.getString(R.string.status_sending);
                            callback.onCompleted(status);
                        }
                    });
                }

                @Override
                public void onFailure(@FieldKeep Throwable error) {

                    Console.error(error);
                }
            });

        } else {

            if (message.dateCreated != null && message.getDateRead() == null) {

                callback.onCompleted(context.getString(R.string.status_sent));
                return;
            }

            if (message.getDateRead() != null) {

                callback.onCompleted(context.getString(R.string.message_read));
                return;
            }
        }

        callback.onCompleted("");
    }

    /**
     * Measures a single view on demand. Once the view has a width, the text wraps to that width.
     * Before layout the width is unbounded, so the text is measured without wrapping.
     */
    protected int measureViewHeight(View view) {

        if (view == null) {

            return 0;
        }

        int widthSpec = view.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthSpec, heightSpec);

        return view.getMeasuredHeight();
    }

    /**
     * Works out where a share's file should be locally, checks that it is complete, and records
     * the result in share.file before refreshing the icon. Messages that are not file shares are
     * skipped entirely.
     */
    private void setFileShareFileAndIcon() {

        if (!message.isFileShare()) {

            return;
        }

        getShareEntity(message, new OnObtain<FileShareEntity>() {

            @Override
            public void onCompleted(FileShareEntity share) {

                Executor.UI.execute(() -> {

                    if (share != null) {

                        File file = share.file;
                        boolean fileMissed = false;

                        if (file == null) {

                            // Default location is the app's external Downloads directory with the
                            // storage filename. Audio uses the Podcasts directory and the share
                            // key plus ".m4a".
                            String filename = share.getStorageFilename();
                            String downloadsDir = Environment.DIRECTORY_DOWNLOADS;

                            if (share.isAudioMessage()) {

                                filename = share.key + ".m4a";
                                downloadsDir = Environment.DIRECTORY_PODCASTS;
                            }

                            // getExternalFilesDir returns null when shared storage is unavailable.
                            // The file is then treated as absent, and only the icon is refreshed.
                            File dir = ContextProviderImpl.INSTANCE.getContext().getExternalFilesDir(downloadsDir);

                            if (dir == null) {

                                Console.error("Storage directory is null");
                                share.file = null;
                                setFileIcon();
                                return;
                            }

                            String absolutePath = dir.getAbsolutePath();
                            file = new File(absolutePath, filename);
                        }

                        // Audio counts as present when the file exists at all. Other files must
                        // also match the recorded size, so a 1024-byte partial copy of a 2048-byte
                        // share counts as missing.
                        if (share.isAudioMessage()) {

                            if (!file.exists()) {

                                Console.log("AUDIO FILE DOES NOT EXIST");
                                fileMissed = true;
                            }

                        } else {

                            if (!file.exists() || file.length() != share.size) {

                                Console.log("FILE SIZE DIFFERS");
                                fileMissed = true;
                            }
                        }

                        if (fileMissed) {

                            share.file = null;

                        } else {

                            share.file = file;

                            Console.log("FILE %s MIME TYPE: %s", file.getAbsolutePath(), share.mimeType);
                        }
                    }

                    // The icon is refreshed even when the share is null, which leaves the generic
                    // icon in place.
                    setFileIcon();
                });
            }

            @Override
            public void onFailure(@FieldKeep Throwable error) {

                Console.error(error);
            }
        });
    }

    /**
     * Installs the link movement method once per TextView, so repeated calls do not replace it.
     */
    private void setLinksHandler() {

        if (!(messageTextView.getMovementMethod() instanceof BetterLinkMovementMethod)) {

            messageTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        }

        Handler handler = new Handler(Looper.getMainLooper());

        // The linkify pass runs 50 ms later on the main looper. It is skipped if the activity is
        // finishing by then.
        handler.postDelayed(() -> {

            Activity activity = (Activity) messageTextView.getContext();

            if (activity != null && !activity.isFinishing()) {

                // Web URLs and e-mail addresses are linkified across the activity, and every click
                // goes to linkClickListener.
                BetterLinkMovementMethod.linkify(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES, activity).setOnLinkClickListener(linkClickListener);
            }

        }, 50L);
    }

    /**
     * Shows a preview of the quoted message when quote holds a positive id, and hides the quote
     * block for null or non-positive ids. If the quoted message cannot be found, visibility is
     * left unchanged.
     */
    protected void setUpQuote() {

        Long quote = message.quote;
        long chatId = message.chatId;
        // Snapshot used to drop the async result if the holder is rebound before it arrives.
        MessageEntity bound = message;

        if (quote != null && quote > 0) {

            Executor.MAIN.execute(() -> {

                MessageEntity quoted = ChatsRepositorySingletonImpl.INSTANCE.getMessage(chatId, quote);

                if (quoted != null) {

                    // A quoted message with no contact account id gets the "sender profile data
                    // missing" label instead of a name.
                    if (quoted.contactAccountId == null) {

                        setQuoteParticipant(messageTextView.getContext().getString(R.string.sender_profile_data_missing));

                    } else {

                        try {

                            Contacts contacts = ContactsManager.Companion.obtain().obtain();

                            if (contacts != null) {

                                Contact contact = contacts.getContactByAccountId(quoted.contactAccountId);

                                if (contact != null) {

                                    // A null first name becomes "", so a contact with only a last
                                    // name "Doe" shows " Doe" with a leading space.
                                    String name = Objects.toString(contact.getFirstName(), "");

                                    if (!TextUtils.isEmpty(contact.getLastName())) {

                                        name += " " + contact.getLastName();
                                    }

                                    setQuoteParticipant(name);

                                } else {

                                    setQuoteParticipant(messageTextView.getContext().getString(R.string.sender_profile_data_missing));
                                }

                            } else {

                                // Missing contact storage is only logged, and the participant text
                                // keeps whatever it showed before.
                                Console.error("Contacts are null");
                            }

                        } catch (Throwable e) {

                            Console.error(e);
                        }
                    }

                    // The quoted file's name is preferred over the quoted text. If neither is set,
                    // the preview text is empty.
                    getShareEntity(quoted, new OnObtain<FileShareEntity>() {

                        @Override
                        public void onCompleted(FileShareEntity share) {

                            Executor.UI.execute(() -> {

                                // The holder may show another message by now
                                if (message != bound) return;

                                String quoteMessage = "";

                                String shareFilename = share != null ? share.filename : null;

                                if (shareFilename != null) {

                                    quoteMessage = shareFilename;

                                } else {

                                    if (quoted != null) {

                                        String quotedMessageText = quoted.getText();

                                        if (quotedMessageText != null) {

                                            quoteMessage = quotedMessageText;
                                        }
                                    }
                                }

                                setQuoteMessageText(quoteMessage);

                                setQuoteVisible(true);
                            });
                        }

                        @Override
                        public void onFailure(@FieldKeep Throwable error) {

                            Console.error(error);
                        }
                    });
                }
            });

            return;
        }

        setQuoteVisible(false);
    }

    public abstract void closeView();

    /**
     * Loads the share stored for a message, always reporting through the callback from
     * Executor.MAIN work. Null is reported when the message, its id, its id validity or the
     * storage is missing. Any throwable, including one thrown by onCompleted itself, is passed to
     * onFailure.
     */
    protected void getShareEntity(MessageEntity message, OnObtain<FileShareEntity> callback) {

        Executor.MAIN.execute(() -> {

            FileShareEntity share = null;

            if (message != null && message.getId() != null && message.hasValidId()) {

                try {

                    SekurData sekurData = SekurDataManager.Companion.obtain().obtain();

                    if (sekurData != null) {

                        share = sekurData.getShares().getByMessageId(message.getId());
                    }

                    callback.onCompleted(share);

                } catch (Throwable e) {

                    callback.onFailure(e);
                }

            } else {

                callback.onCompleted(null);
            }
        });
    }

    /**
     * Clicked links are not opened here. The URL is sent as an in-app broadcast limited to this
     * package. Returning true marks the click as handled, so the movement method does nothing
     * further.
     */
    private final BetterLinkMovementMethod.OnLinkClickListener linkClickListener = (tv, url) -> {

        Console.log("Handling URL: %s", url);

        if (tv != null) {

            Context context = tv.getContext();
            // The application context is used for the broadcast, so the send does not depend on
            // the TextView's activity.
            context = context.getApplicationContext();

            try {

                Intent intent = new Intent(ch.dalnelin.privatalk.commons.util.Const.BROADCAST_URL);
                intent.setPackage(context.getPackageName());
                intent.putExtra(ch.dalnelin.privatalk.commons.util.Const.BROADCAST_PAYLOAD, url);
                context.sendBroadcast(intent);

            } catch (Exception e) {

                Console.error(e);
            }
        }

        return true;
    };

    public abstract void hideErrorIcon();

    public abstract void hideProgress();

    /**
     * The cached share may still be null if the bind-time lookup has not finished, failed or found
     * nothing.
     */
    public final void resendMessage() {

        retryCallback.resendMessage(message, this.share);
    }

    public abstract void setFileIcon(Drawable drawable);

    public abstract void setInitials(String initials);

    public abstract void setMessageStatus(String status);

    /**
     * Ignored until initializeView has found the text view. Null text becomes an empty string, and
     * links are re-applied after every change.
     */
    public final void setMessageText(String messageText) {

        if (messageTextView != null) {

            final String finalMessage;

            if (messageText == null) {

                finalMessage = "";

            } else {

                finalMessage = messageText;
            }

            util.setText(messageTextView, finalMessage);

            // Selection is switched off so the link movement method handles touches.
            messageTextView.setTextIsSelectable(false);

            setLinksHandler();
        }
    }

    public final void setMessageTimestamp(String messageTimestamp) {

        String finalizedMessageTimestamp;

        if (messageTimestamp == null) {

            finalizedMessageTimestamp = "";

        } else {

            finalizedMessageTimestamp = messageTimestamp;
        }

        util.setText(timestampTextView, finalizedMessageTimestamp);
    }

    public abstract void setParticipantName(String name);

    public abstract void setProfileImageFromUrl(String url);

    /**
     * Null becomes an empty string, and the change is posted to Executor.UI so setUpQuote can call
     * this from its Executor.MAIN work.
     */
    protected final void setQuoteMessageText(String messageText) {

        String s;

        if (messageText == null) {

            s = "";

        } else {

            s = messageText;
        }

        Executor.UI.execute(() -> util.setText(quoteMessageText, s));
    }

    /**
     * Same null handling and UI posting as setQuoteMessageText, applied to the quote's participant
     * line.
     */
    protected final void setQuoteParticipant(String quoteParticipantName) {

        String s;

        if (quoteParticipantName == null) {

            s = "";

        } else {

            s = quoteParticipantName;
        }

        Executor.UI.execute(() -> util.setText(quoteParticipant, s));
    }

    /**
     * No-op when the layout has no quote block, since quoteRootLayout is null then.
     */
    protected final void setQuoteVisible(boolean visible) {

        if (quoteRootLayout != null) {

            Executor.UI.execute(() -> quoteRootLayout.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }

    public abstract void showErrorAndClose(int errorMessage);

    public abstract void showErrorIcon();

    public abstract void showProgress();

    public abstract void showProgress(int percentageDone);

    /**
     * Only swaps the bound message. The position is unused, and no view is refreshed.
     */
    public void updateContext(MessageEntity message, int position) {

        this.message = message;
    }

    /**
     * Re-applies progress and the error icon from the new message. Unlike initializeView, it
     * ignores aborted and downloading states.
     */
    public void updateMessageStatus(MessageEntity message) {

        this.message = message;

        if (message.isSending()) {

            showProgress();

        } else {

            hideProgress();
        }

        if (message.isFailed()) {

            showErrorIcon();

        } else {

            hideErrorIcon();
        }
    }

    public void updateReadStatus(MessageEntity message) {

        this.message = message;
    }

    /**
     * Can only show progress. Hiding it is left to updateMessageStatus or a new bind.
     */
    public void updateUploadProgress(MessageEntity message) {

        this.message = message;

        if (message.isFileShare() && message.isSending()) {

            showProgress();
        }
    }

    /**
     * Formats the date in the default locale's long style and the time in its short style. The two
     * parts are then placed into the messenger_album_message string template.
     */
    private String formatMessageTimestamp(Date date) {

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        String datePart = dateFormat.format(date);

        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        String timePart = timeFormat.format(date);

        return getContext().getString(R.string.messenger_album_message, datePart, timePart);
    }
}
