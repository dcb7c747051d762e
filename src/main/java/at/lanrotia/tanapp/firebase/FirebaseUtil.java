package at.lanrotia.tanapp.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firebase utility class
 */
public class FirebaseUtil {

    /**
     * Static helpers for push handling; the private constructor keeps the class from being
     * instantiated.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FirebaseUtil.class);
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    /**
     * Every notification posts under this one id, so a new message replaces the previous one in
     * the shade instead of stacking.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 0;
    /**
     * Doubles as the notification channel id and as the marker for refresh pushes in
     * handleMessage; changing it changes both behaviours.
     */
    private static final String CHANNEL_ID_SIGNATURE = "newSignatureChannelId";
    private static final String DEFAULT_MESSAGE_TEXT = "Sie haben eine neue TAN erhalten";
    private static final String DEFAULT_MESSAGE_TITLE = "A-Trust Signatur App";
    /**
     * Request code of the PendingIntent that reopens MainActivity from a notification.
     */
    public static final int LAUNCH_APP_AFTER_CLOUD_MESSAGE = 18;
    /**
     * Set from outside to receive refresh pushes; when null, updateActivity only vibrates.
     */
    public static MainActivity activity = null;

    private FirebaseUtil() {

    }

    /**
     * save firebase token and set update required flag
     *
     * @param context context
     * @param token   firebase token
     */
    public static void updateToken(Context context, String token) {
        // The update flag tells other code that the stored token still has to be sent on; it is
        // set after the id so the new token is already stored when the flag is seen.
        PreferenceData.setFirebaseId(context, token);
        PreferenceData.setFirebaseUpdateRequired(context, true);
    }

    /**
     * handle received message
     *
     * @param context       context
     * @param remoteMessage remote message
     */
    public static void handleMessage(Context context, RemoteMessage remoteMessage) {
        // Data-only messages carry no notification block and are only logged, never shown.
        if (remoteMessage.getNotification() != null) {
            String channelId = remoteMessage.getNotification().getChannelId();
            // A push on the signature channel only refreshes the open activity and shows nothing;
            // any other channel, or none, becomes a visible notification.
            if (channelId != null && channelId.equals(new String(CHANNEL_ID_SIGNATURE))) {
                LOGGER.debug("Refresh triggered");
                // refresh
                updateActivity(context);
            } else {
                String title = remoteMessage.getNotification().getTitle();
                String text = remoteMessage.getNotification().getBody();
                LOGGER.debug("Show message Title: " + title + " / Body " + text);
                notifyUser(context, title, text);
            }
        } else {
            LOGGER.error("received message without notification");
        }
    }

    /**
     * notify user
     *
     * @param context context
     * @param intent  intent
     */
    public static void notifyUser(Context context, Intent intent) {
        notifyUser(context, getMessageTitle(intent), getMessageText(intent));
    }


    /**
     * notify user
     *
     * @param context context
     * @param bundle  bundle
     */
    public static void notifyUser(Context context, Bundle bundle) {
        notifyUser(context, getMessageTitle(bundle), getMessageText(bundle));
    }

    /**
     * notify user
     *
     * @param context context
     * @param title   title
     * @param text    text
     */
    public static void notifyUser(Context context, String title, String text) {
        // Both branches post the same notification, so visibility of MainActivity currently makes
        // no difference.
        if (MainActivity.isVisible) {
            sendSignatureNotification(context, title, text);
        } else {
            sendSignatureNotification(context, title, text);
        }
    }

    /**
     * inform the registered activity about the push and vibrate
     *
     * @param context context
     */
    private static void updateActivity(Context context) {
        // Exceptions from the activity are logged and swallowed so the vibration still happens.
        if (activity != null) {
            try {
                activity.onPushReceived();
            } catch (Exception e) {
                LOGGER.error("exception updateActivity", e);
            }
        }
        vibrateIfNotSilenced(context);
    }


    /**
     * send signature notification
     *
     * @param context context
     * @param title   title
     * @param message message
     */
    private static void sendSignatureNotification(Context context, String title, String message) {
        // Creating the channel on every send is needed before posting on Android O and later;
        // re-creating an existing channel does not change its importance.
        createSignatureNotificationChannel(context);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, which
        // is not added here.
        Intent notifyIntent = new Intent(context, MainActivity.class);
        // Set the Activity to start in a new, empty task
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Create the PendingIntent
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context, LAUNCH_APP_AFTER_CLOUD_MESSAGE, notifyIntent, PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_IMMUTABLE);
        // The sound only applies below Android O; from O on the channel settings decide the sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_SIGNATURE)
                .setSmallIcon(R.drawable.ic_notificiation)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(notifyPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Notification notification = mBuilder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(DEFAULT_NOTIFICATION_ID, notification);
        // Vibrates in addition to any channel vibration, unless the ringer is silent.
        vibrateIfNotSilenced(context);
    }

    /**
     * create signature notification channel
     *
     * @param context context
     */
    public static void createSignatureNotificationChannel(Context context) {
        // Channels do not exist below Android O, so nothing is done there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_signature_name);
            String description = context.getString(R.string.notification_channel_signature_description);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SIGNATURE, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * get message text
     *
     * @param extras extras bundle
     * @return message text
     */
    private static String getMessageText(Bundle extras) {
        // A missing extra falls back to the fixed German default text, so the notification never
        // has an empty body from this path.
        String messageText = extras.getString(KEY_MESSAGE);
        if (messageText == null) {
            LOGGER.debug("message is null, using default message");
            messageText = DEFAULT_MESSAGE_TEXT;
        }
        LOGGER.debug("message :  " + messageText);
        return messageText;
    }

    /**
     * get message text
     *
     * @param intent intent
     * @return message text
     */
    private static String getMessageText(Intent intent) {
        String messageText = intent.getStringExtra(KEY_MESSAGE);
        if (messageText == null) {
            LOGGER.debug("message is null, using default message");
            messageText = DEFAULT_MESSAGE_TEXT;
        }
        LOGGER.debug("message :  " + messageText);
        return messageText;
    }

    /**
     * @param extras extras bundle
     * @return message title
     */
    private static String getMessageTitle(Bundle extras) {
        // A missing title falls back to the app name default.
        String messageTitle = extras.getString(KEY_TITLE);
        if (messageTitle == null) {
            LOGGER.debug("title is null, using default title");
            messageTitle = DEFAULT_MESSAGE_TITLE;
        }
        LOGGER.debug("title : " + messageTitle);
        return messageTitle;
    }

    /**
     * get message title
     *
     * @param intent intent
     * @return message title
     */
    private static String getMessageTitle(Intent intent) {
        String messageTitle = intent.getStringExtra(KEY_TITLE);
        if (messageTitle == null) {
            LOGGER.debug("title is null, using default title");
            messageTitle = DEFAULT_MESSAGE_TITLE;
        }
        LOGGER.debug("title : " + messageTitle);
        return messageTitle;
    }

    /**
     * vibrate
     *
     * @param context context
     */
    private static void vibrateIfNotSilenced(Context context) {
        if (!isSilenced(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Fixed one-second vibration; this single-argument overload is deprecated from API 26
            // on but still works.
            vibrator.vibrate(1000);
        }
    }

    /**
     * return true if silenced
     *
     * @param context context
     * @return true if silenced
     */
    private static boolean isSilenced(Context context) {
        // Only RINGER_MODE_SILENT counts as silenced; vibrate mode still vibrates.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }
}
