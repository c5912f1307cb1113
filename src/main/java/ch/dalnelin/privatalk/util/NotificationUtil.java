/*
 * Posts and cancels status-bar notifications for new chat messages, contact requests, contact
 * responses and free-text alerts. Each post or cancel method wraps its work in a Runnable posted
 * to the main looper, so the notification manager and the shared sound timestamp are only touched
 * on the main thread. Chat and contact ids become notification ids through Long.hashCode. The
 * message and contact posts first look for an active notification with that id and skip a
 * duplicate instead of replacing it. Every posted notification opens HomeActivity with ids or text
 * as extras, on one of four channels created on the spot.
 */
package ch.dalnelin.privatalk.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.ApplicationUtil;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.util.Random;

public abstract class NotificationUtil {

    /**
     * Epoch milliseconds of the last notification sound. Every post that builds a notification
     * sets it, and so does the throttled replay. The contact request and response duplicate paths
     * compare against it, so the ringtone replays at most once per 2000 ms. It is only read and
     * written inside main-looper runnables.
     */
    private static long lastNotificationSoundTime;

    public static boolean isAppOnForeground(Context context) {

        return ApplicationUtil.isAppOnForeground(context);
    }

    public static void postMessageNotification(Context context, long chatId) {
        // An empty sender selects the default message text in the three-argument version.
        postMessageNotification(context, chatId, "");
    }

    public static void postMessageNotification(Context context, long chatId, String sender) {

        // Checked on the caller's thread before anything is posted: unless the user exists and has
        // a SIP username, no notification is shown at all.
        User user = UserRepositorySingletonImpl.INSTANCE.getUser(false);

        if (user == null || TextUtils.isEmpty(user.getSipUsername())) {

            Console.warning("No logged in user to handle received message");

            return;
        }

        Context applicationContext = context.getApplicationContext();
        // Long.hashCode XORs the high and low 32 bits. So chatId 42 gives 42, while 4294967338
        // (2^32 + 42) gives 1 ^ 42 = 43, and 4294967296 and 1 both give 1.
        int notificationId = Long.valueOf(chatId).hashCode();

        // The runnable runs later on the main thread, so this method returns before the
        // notification exists.
        Handler handler = new Handler(Looper.getMainLooper());

        // All use of the NotificationManager and of lastNotificationSoundTime for this post
        // happens inside this runnable.
        Runnable runnable = () -> {

            NotificationManager notificationManager = getNotificationManager(
                    applicationContext);

            if (notificationManager != null) {

                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                boolean exist = false;

                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == notificationId) {
                        exist = true;
                    }
                }

                // An active notification with this id is left as it is: its text is not updated
                // and no sound plays.
                if (exist) {

                    Console.warning("Notification for chat %s already exist.", chatId);

                } else {

                    Console.log("Posting message notification [ 1 ].");

                    // Stamped here, so a contact request or response duplicate within the next
                    // 2000 ms stays silent.
                    lastNotificationSoundTime = System.currentTimeMillis();

                    Intent homeIntent = new Intent(context, HomeActivity.class);

                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // This intent alone enters the task stack, so a tap opens HomeActivity
                    // carrying the CHAT_ID extra.
                    Intent notificationIntent = new Intent(context, HomeActivity.class);

                    notificationIntent.putExtra(Const.CHAT_ID, chatId);

                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

                    taskStackBuilder.addNextIntent(notificationIntent);

                    // The notification id doubles as the request code, so each chat keeps its own
                    // PendingIntent. FLAG_CANCEL_CURRENT drops an earlier one with the same code
                    // so the new extras apply, and FLAG_MUTABLE lets the intent be filled in when
                    // sent.
                    PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
                            notificationId, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                    // A null or empty sender gives the default text; otherwise the sender is
                    // formatted into the message string.
                    CharSequence contentText = TextUtils.isEmpty(sender) ?
                            context.getText(R.string.text_notification_ticker_message_default) :
                            context.getString(R.string.text_notification_ticker_message, sender);

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    // Priority 1 is PRIORITY_HIGH; grouping by the id string puts each chat in its
                    // own group.
                    builder.setSmallIcon(R.drawable.logo_notification_bar)
                            .setPriority(1)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_circle))
                            .setContentTitle(context.getText(R.string.text_notification_ticker))
                            .setContentText(contentText)
                            .setContentIntent(pendingIntent)
                            .setGroup(String.valueOf(notificationId))
                            .setSound(defaultSoundUri);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    // Creating a channel whose id already exists leaves its importance, lights and
                    // vibration as first set, so these settings only count the first time.
                    NotificationChannel mChannel = new NotificationChannel(
                            "sekur_messages_channel",
                            "Privatalk Application", importance);

                    mChannel.enableLights(true);
                    mChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(mChannel);

                    builder.setChannelId("sekur_messages_channel");

                    Console.log("Posting message notification [ 2 ].");

                    notificationManager.notify(notificationId, builder.build());
                }

            } else {

                IllegalStateException exception =
                        new IllegalStateException("The notification manager is null (2)");

                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        };

        // post returns false when the main looper is quitting; the notification is then lost, and
        // only a Crashlytics report is left.
        if (!handler.post(runnable)) {

            IllegalStateException exception =
                    new IllegalStateException("Could not schedule the message notification");

            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static void cancelNotification(Context context, long chatId) {

        // Derived the same way as in the post methods, so the chatId given to
        // postMessageNotification removes that chat's notification.
        int notificationId = Long.valueOf(chatId).hashCode();

        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = () -> {

            NotificationManager notificationManager = getNotificationManager(
                    context.getApplicationContext());

            if (notificationManager != null) {

                notificationManager.cancel(notificationId);

            } else {

                IllegalStateException exception =
                        new IllegalStateException("The notification manager is null (1)");

                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        };

        // The log marks scheduling, not completion; the cancel runs later on the main thread.
        if (handler.post(runnable)) {
            Console.log("Cancelling the notification");
        } else {

            IllegalStateException exception =
                    new IllegalStateException("Could not schedule the notification dismissing");

            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Goes through the application context; each caller reports a null result instead of throwing.
     */
    private static NotificationManager getNotificationManager(Context context) {

        return (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void postContactRequestNotification(
            Context context, long chatId, @Nullable String contactName) {

        // chatId is hashed like a chat id, so a contact and a chat with the same number share one
        // notification id; whichever posts second finds the first one active and takes the
        // duplicate path.
        int notificationId = Long.valueOf(chatId).hashCode();

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {

            NotificationManager notificationManager = getNotificationManager(context);

            if (notificationManager != null) {

                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                boolean exist = false;

                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == notificationId) {
                        exist = true;
                    }
                }

                if (exist) {

                    Console.warning("Notification for contact request %s already exist.", chatId);

                    // Throttled replay: with the last sound at 10000 ms, a duplicate at 11500
                    // stays silent because 1500 < 2000, and one at 12000 plays and moves the stamp
                    // to 12000.
                    if (System.currentTimeMillis() - lastNotificationSoundTime >= 2000) {

                        lastNotificationSoundTime = System.currentTimeMillis();
                        RingtoneUtil.play();
                    }

                } else {

                    String notificationTitle;

                    // A null or empty contactName gives the generic request text; otherwise the
                    // name is formatted in.
                    notificationTitle = TextUtils.isEmpty(contactName) ?
                            context.getString(R.string.notification_contact_request) :
                            context.getString(R.string.notification_contact_name_request, contactName);

                    Console.log("Posting contact request notification ( 1 )");

                    lastNotificationSoundTime = System.currentTimeMillis();

                    Intent startIntent = new Intent(context, HomeActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Intent notificationIntent = new Intent(context, HomeActivity.class);

                    // The chatId parameter is sent as the CONTACT_ID extra.
                    notificationIntent.putExtra(Const.CONTACT_ID, chatId);
                    // The cast selects the CharSequence overload of putExtra; the title goes to
                    // HomeActivity along with the id.
                    notificationIntent.putExtra(Const.CONTACT_REQUEST_MESSAGE, (CharSequence) notificationTitle);

                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addNextIntent(notificationIntent);
                    PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
                            notificationId, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    builder.setSmallIcon(R.drawable.logo_notification_bar)
                            .setPriority(1)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_circle))
                            .setContentTitle(context.getText(R.string.text_notification_ticker))
                            .setContentText(notificationTitle)
                            .setContentIntent(pendingIntent)
                            .setGroup(String.valueOf(notificationId))
                            .setSound(defaultSoundUri);

                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    NotificationChannel mChannel = new NotificationChannel(
                            "sekur_contact_request_channel",
                            "Privatalk Application", importance);

                    mChannel.enableLights(true);
                    mChannel.enableVibration(true);

                    notificationManager.createNotificationChannel(mChannel);

                    builder.setChannelId("sekur_contact_request_channel");

                    Console.log("Posting contact request notification ( 2 )");

                    notificationManager.notify(notificationId, builder.build());
                }

            } else {

                Console.error("Posting contact request notification ( 2 )");
                Console.error("Notification manager is null ( 2 )");
            }
        });
    }

    public static void postContactResponseNotification(

            Context context,
            long contactId,
            @Nullable String contactName,
            boolean accepted) {

        int notificationId = Long.valueOf(contactId).hashCode();

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {

            NotificationManager notificationManager = getNotificationManager(context);

            if (notificationManager != null) {

                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                boolean exist = false;

                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == notificationId) {
                        exist = true;
                    }
                }

                if (exist) {

                    Console.warning("Notification for contact response %s already exist.", contactId);

                    if (System.currentTimeMillis() - lastNotificationSoundTime >= 2000) {

                        lastNotificationSoundTime = System.currentTimeMillis();
                        RingtoneUtil.play();
                    }

                } else {

                    String notificationTitle;

                    // Four possible texts: accepted or declined, each with or without the name;
                    // null and empty names both take the nameless strings.
                    if (TextUtils.isEmpty(contactName)) {
                        notificationTitle = accepted ?
                                context.getString(R.string.notification_contact_confirmed) :
                                context.getString(R.string.notification_contact_declined);
                    } else {
                        notificationTitle = accepted ?
                                context.getString(R.string.notification_contact_name_confirm, contactName) :
                                context.getString(R.string.notification_contact_name_decline, contactName);
                    }

                    Console.log("Posting contact response notification ( 1 )");

                    lastNotificationSoundTime = System.currentTimeMillis();

                    Intent startIntent = new Intent(context, HomeActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Intent notificationIntent = new Intent(context, HomeActivity.class);

                    notificationIntent.putExtra(Const.CONTACT_ID, contactId);
                    // The response text travels under its own key, CONTACT_RESPONSE_MESSAGE,
                    // separate from the request message key.
                    notificationIntent.putExtra(Const.CONTACT_RESPONSE_MESSAGE, (CharSequence) notificationTitle);

                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addNextIntent(notificationIntent);
                    PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
                            notificationId, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    builder
                            .setSmallIcon(R.drawable.logo_notification_bar).setPriority(1)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_circle)).setContentTitle(context.getText(R.string.text_notification_ticker))
                            .setContentText(notificationTitle).setContentIntent(pendingIntent).setGroup(String.valueOf(notificationId)).setSound(defaultSoundUri);

                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    // A separate channel id from requests, so response notifications get their own
                    // channel with its own settings.
                    NotificationChannel mChannel = new NotificationChannel(
                            "sekur_contact_response_channel",
                            "Privatalk Application", importance);

                    mChannel.enableLights(true);
                    mChannel.enableVibration(true);

                    notificationManager.createNotificationChannel(mChannel);
                    builder.setChannelId("sekur_contact_response_channel");

                    Console.log("Posting contact response notification ( 2 )");

                    notificationManager.notify(notificationId, builder.build());
                }

            } else {

                Console.error("Posting contact response notification ( 2 )");
                Console.error("Notification manager is null ( 2 )");
            }
        });
    }

    public static void postNotification(Context context, String title) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {

            NotificationManager notificationManager = getNotificationManager(context);

            if (notificationManager != null) {

                // A random id means no duplicate check and no replacement, so each call adds
                // another notification. nextInt spans all ints, negatives included, and the same
                // value serves as notification id, request code, group and NOTIFICATION_ID extra.
                int notificationId = new Random().nextInt();

                String notificationTitle = title;

                Console.log("Posting contact request notification ( 1 )");

                lastNotificationSoundTime = System.currentTimeMillis();

                Intent startIntent = new Intent(context, HomeActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Intent notificationIntent = new Intent(context, HomeActivity.class);

                notificationIntent.putExtra(Const.NOTIFICATION_ID, notificationId);

                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                taskStackBuilder.addNextIntent(notificationIntent);
                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
                        notificationId, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                // Unlike the other posts, this one sets auto-cancel, so a tap removes the
                // notification.
                builder.setSmallIcon(R.drawable.logo_notification_bar)
                        .setPriority(1)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_circle))
                        .setContentTitle(context.getText(R.string.text_notification_ticker))
                        .setContentText(notificationTitle)
                        .setContentIntent(pendingIntent)
                        .setGroup(String.valueOf(notificationId))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(
                        "sekur_notification_channel",
                        "Privatalk Application", importance);

                mChannel.enableLights(true);
                mChannel.enableVibration(true);

                notificationManager.createNotificationChannel(mChannel);

                builder.setChannelId("sekur_notification_channel");

                Console.log("Posting contact request notification ( 2 )");

                notificationManager.notify(notificationId, builder.build());

            } else {

                Console.error("Posting contact request notification ( 2 )");
                Console.error("Notification manager is null ( 2 )");
            }
        });
    }
}
