/*
 * Keeps two singleton notifiers, one for chapter audio and one for text-to-speech, each with its
 * own notification id, action prefix and media session, which is created the first time a
 * notification is built. A caller first promotes its service with startForeground, then pushes
 * changes through updateNotification, updatePlayButton and updateProgress. Each of these stores
 * its piece of state in a field and rebuilds the whole notification from all the fields, so a
 * later call keeps what earlier ones set. destroyNotification only cancels the notification;
 * destroyMediaSession releases the session, and the next build makes a new one.
 */
package com.jalbeza.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Build;

import com.jalbeza.bible.R;

/**
 * The media notification, with its media session, of the chapter player (getInstance(false)) or of
 * the text-to-speech reader (getInstance(true)). Its buttons broadcast "action_play/next/previous/
 * close#package" to AudioPlayService, or the same with "speak_" to SpeakPlayService.
 */
public class MediaNotificationManager {
    /**
     * Both instances post on this one channel, which each build on Android O and above creates
     * again with low importance.
     */
    private static final String CHANNEL_ID = "audio_play";
    private static MediaNotificationManager audioInstance;
    private static MediaNotificationManager ttsInstance;

    /**
     * "speak_" or "action_"; it starts every button's broadcast action and the media session's
     * tag.
     */
    private final String actionPrefix;
    /**
     * 1001 for audio and 1002 for speech, so both notifications can show at once; it is also the
     * request code of every button's PendingIntent.
     */
    private final int notificationId;
    private MediaSession mediaSession;
    /**
     * Until the first update, a notification shows an empty title and no progress text.
     */
    private String title = "";
    private String progressText;
    /**
     * Position on a 0 to 100 scale, matching setProgress(100, percent, false) in
     * buildNotification.
     */
    private int percent;
    /**
     * Picks the middle button: true shows pause, false shows play.
     */
    private boolean playing;

    private MediaNotificationManager(boolean isTts) {
        actionPrefix = isTts ? "speak_" : "action_";
        notificationId = isTts ? 1002 : 1001;
    }

    /**
     * Synchronized so two threads asking at the same time get the same instance of each kind.
     */
    public static synchronized MediaNotificationManager getInstance(boolean isTts) {
        if (isTts) {
            if (ttsInstance == null) {
                ttsInstance = new MediaNotificationManager(true);
            }
            return ttsInstance;
        }
        if (audioInstance == null) {
            audioInstance = new MediaNotificationManager(false);
        }
        return audioInstance;
    }

    public void startForeground(Service service) {
        Notification notification = buildNotification(service.getApplicationContext());
        // From Android Q on, the service is started with the media playback type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            service.startForeground(notificationId, notification);
        }
    }

    /**
     * Shows a new track or verse: its title (or the verse spoken) and, when playing, the pause
     * button. The book and chapter are those of the title.
     */
    public void updateNotification(Context context, String title, boolean playing, int bookId, int chapterId) {
        this.title = title;
        this.playing = playing;
        // A new track starts with no progress text and 0 percent, so the previous track's position
        // does not carry over.
        progressText = null;
        percent = 0;
        notifyChange(context);
    }

    /** Shows the play button (true, after a pause) or the pause button (false). */
    public void updatePlayButton(Context context, boolean showPlayIcon) {
        // The flag is inverted: showPlayIcon true means paused, so playing becomes false and the
        // play action is built.
        playing = !showPlayIcon;
        notifyChange(context);
    }

    /** Shows the position: a percentage and a text such as "1:5/3:20". */
    public void updateProgress(Context context, int percent, String progressText) {
        // For example, 30 and "1:5/3:20" show a bar at 30 of 100 and that text under the title.
        this.percent = percent;
        this.progressText = progressText;
        notifyChange(context);
    }

    public void destroyNotification(Context context) {
        // Only the notification goes; the media session stays active until destroyMediaSession.
        getNotificationManager(context).cancel(notificationId);
    }

    public void destroyMediaSession(Context context) {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void notifyChange(Context context) {
        // Posting with the same notificationId replaces the notification already shown.
        Context appContext = context.getApplicationContext();
        getNotificationManager(appContext).notify(notificationId, buildNotification(appContext));
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so updates arriving on different threads can't create two media sessions or
     * interleave their builds.
     */
    private synchronized Notification buildNotification(Context context) {
        if (mediaSession == null) {
            mediaSession = new MediaSession(context, actionPrefix + "session");
            mediaSession.setActive(true);
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager(context).createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOnlyAlertOnce keeps frequent progress updates silent; the four actions are added in
        // the order previous, play or pause, next, close, so the compact view's indices 0, 1 and 2
        // show all but close.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(progressText)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setProgress(100, percent, false)
                .addAction(buildAction(context, "previous", android.R.drawable.ic_media_previous, R.string.audio_button_previous))
                .addAction(playing
                        ? buildAction(context, "play", android.R.drawable.ic_media_pause, R.string.audio_button_pause)
                        : buildAction(context, "play", android.R.drawable.ic_media_play, R.string.audio_button_play))
                .addAction(buildAction(context, "next", android.R.drawable.ic_media_next, R.string.audio_button_next))
                .addAction(buildAction(context, "close", android.R.drawable.ic_menu_close_clear_cancel, R.string.audio_button_close))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    private Notification.Action buildAction(Context context, String name, int icon, int label) {
        // For the audio instance's next button this is "action_next#" followed by the package
        // name; the intent is also limited to this package.
        String action = actionPrefix + name + "#" + context.getPackageName();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // The four actions share one request code but differ in their action string, so each gets
        // its own PendingIntent; FLAG_IMMUTABLE lets it be created on Android versions that
        // require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(context, icon),
                context.getString(label), pendingIntent).build();
    }
}
