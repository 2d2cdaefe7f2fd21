/*
 * Shows a feedback prompt as a single system notification with a fixed ID, so a new call replaces
 * the one already shown. Tapping it opens the link in whatever app handles it, and the
 * notification then clears itself. The manager used last is kept, so dismiss can cancel the
 * notification without a context.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import velverix.activitysdk.ContextSdk;

/**
 * Puts a feedback form before the user as a notification whose tap opens the form's link.
 */
public class FeedbackLauncher {

    /**
     * Fixed, so there is at most one feedback notification at a time, and show and dismiss always
     * refer to the same one.
     */
    private static final int NOTIFICATION_ID = 7301;
    private static final String CHANNEL_ID = "velverix_feedback";
    /**
     * Set by show and cleared by dismiss.
     */
    private static NotificationManager shownOn = null;

    public static void show(Context context, String link) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android O and later need a channel before posting; creating a channel that already
        // exists does not reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Feedback", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK is needed because the activity may be started from a context that is not an
        // activity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes
        // its extras; FLAG_IMMUTABLE stops others from changing it, and Android 12 and later
        // require a mutability flag.
        builder.setSmallIcon(smallIcon(context))
                .setContentTitle("Feedback")
                .setContentText("Tell us what you think")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
        shownOn = manager;
    }

    /**
     * Takes a shown form away. Does nothing when none is shown.
     */
    public static void dismiss() {
        if (shownOn != null) {
            shownOn.cancel(NOTIFICATION_ID);
            shownOn = null;
        }
    }

    /**
     * The drawable named with ContextSdk.setSmallIcon, else the app's icon, else a framework icon.
     */
    private static int smallIcon(Context context) {
        // Falls back in steps because setSmallIcon needs a non-zero resource: first a non-empty
        // string variable naming a drawable, then the app's icon, then ic_dialog_info.
        // getIdentifier returns 0 for an unknown name, so a misspelled name falls through to the
        // app icon.
        Object name = ContextSdk.getCustomVariable("notificationSmallIcon", context);
        int icon = 0;
        if (name instanceof String && ((String) name).length() > 0) {
            icon = context.getResources().getIdentifier((String) name, "drawable", context.getPackageName());
        }
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
    }
}
