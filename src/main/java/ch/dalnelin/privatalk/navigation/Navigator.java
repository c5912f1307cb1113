/*
 * Starts the app's screens through explicit intents, one static method per destination, with no
 * state of its own. Each method builds an intent for a fixed activity, puts ids or shared content
 * under Const keys, sets launch flags and starts it from the given Context. Login and onboarding
 * clear the whole task. Message, contact and chat detail screens reuse an instance already on top,
 * and home is brought forward if it exists. Only the gallery pick returns a result.
 */
package ch.dalnelin.privatalk.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import ch.dalnelin.privatalk.activity.ChatDetailsActivity;
import ch.dalnelin.privatalk.activity.ContactAddActivity;
import ch.dalnelin.privatalk.activity.ContactDetailsActivity;
import ch.dalnelin.privatalk.activity.CreateChatActivity;
import ch.dalnelin.privatalk.activity.CreateChatBySMSActivity;
import ch.dalnelin.privatalk.activity.CreateChatInviteesActivity;
import ch.dalnelin.privatalk.activity.ExtendChatActivity;
import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.activity.TermsAndConditionsActivity;
import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.profile.ProfileActivity;

import com.dalrovia.commons.logging.Console;

import java.io.File;

public final class Navigator {

    /**
     * Private, so the class serves only as a holder for static methods.
     */
    private Navigator() {
    }

    public static void startLoginActivity(Context context) {

        Intent intent = new Intent(context, LoginActivity.class);

        // NEW_TASK with CLEAR_TASK finishes every activity in the target task first, so back
        // cannot return to the screen that called this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void startLoginActivity(Context context, long chatId) {

        Intent intent = new Intent(context, LoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same flags as the overload above; the only difference is the CHAT_ID extra, stored as a
        // primitive long.
        intent.putExtra(Const.CHAT_ID, chatId);
        context.startActivity(intent);
    }

    public static void startOnBoardingActivity(Context context) {

        Intent intent = new Intent(context, OnBoardingActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void startMessagingActivity(Context context, Long chatId) {
        // Passing nulls means neither pending extra is added by the overload.
        startMessagingActivity(context, chatId, null, null);
    }


    public static void startMessagingActivity(Context context, Long chatId,
                                              String pendingInviterContact, String pendingInviteesContact) {

        Intent intent = new Intent(context, MessageListActivity.class);

        // A Long argument selects the Serializable overload of putExtra, so a null chatId is
        // stored as null instead of failing on unboxing.
        intent.putExtra(Const.CHAT_ID, chatId);

        // TextUtils.isEmpty treats null and "" alike, so either one leaves this extra out.
        if (!TextUtils.isEmpty(pendingInviterContact)) {

            intent.putExtra(Const.CHAT_PENDING_ID, pendingInviterContact);
        }

        if (!TextUtils.isEmpty(pendingInviteesContact)) {

            intent.putExtra(Const.CHAT_PENDING_CONTACTS, pendingInviteesContact);
        }

        // SINGLE_TOP makes an instance already at the top of the stack receive onNewIntent with
        // these extras instead of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    public static void startCreateChatActivity(Context context) {

        Intent intent = new Intent(context, CreateChatActivity.class);

        // NEW_TASK lets callers pass a non-Activity Context, such as the application, to
        // startActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static void startCreateInviteesChatActivity(Context context) {

        Intent intent = new Intent(context, CreateChatInviteesActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static void startCreateBySMSChatActivity(Context context) {

        Intent intent = new Intent(context, CreateChatBySMSActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static void startContactAddActivity(Context context) {

        Intent intent = new Intent(context, ContactAddActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static void startContactDetailsActivity(Context context, Bundle extras) {

        Intent intent = new Intent(context, ContactDetailsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A null bundle starts the screen with no extras at all.
        if (extras != null) {

            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }

    public static void startChatDetailsActivity(Context context, long chatId, String pendingInviteesContact) {

        Intent intent = new Intent(context, ChatDetailsActivity.class);

        intent.putExtra(Const.CHAT_ID, chatId);
        // Put even when null or empty, unlike startMessagingActivity, so this key is always
        // present in the intent.
        intent.putExtra(Const.CHAT_PENDING_CONTACTS, pendingInviteesContact);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    public static void startExtendChatActivity(Activity activity, long chatId) {

        Intent intent = new Intent(activity, ExtendChatActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Const.CHAT_ID, chatId);

        activity.startActivity(intent);
    }

    public static void startHomeActivity(Context context, Long chatId, File shareFile, String shareText) {

        Console.log("Starting home activity");

        Intent intent = new Intent(context, HomeActivity.class);

        // REORDER_TO_FRONT brings an existing HomeActivity forward instead of starting another;
        // with null id and share values, no extras are added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (chatId != null) {
            intent.putExtra(Const.CHAT_ID, chatId);
        }

        if (shareFile != null) {
            // Only the absolute path is sent; the receiving screen opens the file itself.
            intent.putExtra(Const.CHAT_SHARE_FILE, shareFile.getAbsolutePath());
        }

        if (shareText != null) {

            intent.putExtra(Const.CHAT_SHARE_TEXT, shareText);
        }

        // setClass keeps every extra and flag, so a share that comes with a chat id opens that
        // chat with the same REORDER_TO_FRONT behaviour.
        if (shareFile != null || shareText != null) {
            // Home does not pass shared content on: the chat, which reads it, opens directly.
            intent.setClass(context, MessageListActivity.class);
        }

        context.startActivity(intent);
    }

    public static void startGalleryActivity(Activity activity) {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("image/*");

        // The user's choice comes back to activity.onActivityResult under the request code
        // Const.REQUEST_GALLERY_PHOTO.
        activity.startActivityForResult(intent, Const.REQUEST_GALLERY_PHOTO);
    }

    public static void startProfileActivity(Context context) {

        Intent intent = new Intent(context, ProfileActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static void startTermsAndConditionsActivity(Context context) {

        Intent intent = new Intent(context, TermsAndConditionsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
