/*
 * Runs a started service that shows a media-style playback notification backed by a MediaSession,
 * and forwards control presses as action names to QGAppPlugin.emitMediaAction. Callers send
 * ACTION_UPDATE intents with title, artist and playing. onStartCommand stores these in fields, and
 * build() copies them into the session metadata and playback state before making the notification.
 * While playing, the service runs in the foreground. When paused, it detaches and the notification
 * stays posted but can be swiped away. Notification buttons and swipe-dismiss return to this same
 * service as ACTION_BUTTON intents.
 */
package com.nordevio.qurangate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/**
 * خدمة إشعار تشغيل الوسائط (تظهر كإعلام رسمي يمكن إغلاقه بالسحب).
 * تُظهر العنوان (اسم المقرئ) والأزرار: سابق / تشغيل-إيقاف / تالي.
 * وبتفعيل MediaSession يُصنَّف الإشعار كإعلام وسائط
 * (مطابق لمشغلات الموسيقى). الضغط يُرسل حدث تحكّم للواجهة.
 */
public class QGMediaService extends Service {

    /**
     * Any other action, or a null intent, skips the field update and just rebuilds the
     * notification from the current fields.
     */
    static final String ACTION_UPDATE = "com.nordevio.qurangate.media.UPDATE";
    /**
     * The "button" extra holds prev, play, pause, next or stop.
     */
    static final String ACTION_BUTTON = "com.nordevio.qurangate.media.BUTTON";

    private static final String CHANNEL = "qg-playback";
    /**
     * The same id is used by startForeground, notify and cancel, so each rebuild replaces the one
     * notification rather than adding another.
     */
    private static final int NOTIF_ID = 4242;

    /**
     * Created in onCreate; build dereferences it without a null check, so build must only run
     * after onCreate.
     */
    private MediaSession session;

    /**
     * These fields persist across start commands, so an intent without ACTION_UPDATE redraws the
     * last known values.
     */
    private String title = "QuranGate";
    private String artist = "";
    private boolean playing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "التلاوة الجارية", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("أزرار التحكم في التلاوة أثناء التشغيل");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        session = new MediaSession(this, "QuranGate");
        // These callbacks handle controls routed through the session, such as lock-screen
        // controls, rather than the notification buttons; onStop also ends the service.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { QGAppPlugin.emitMediaAction("play"); }
            @Override public void onPause() { QGAppPlugin.emitMediaAction("pause"); }
            @Override public void onSkipToNext() { QGAppPlugin.emitMediaAction("next"); }
            @Override public void onSkipToPrevious() { QGAppPlugin.emitMediaAction("prev"); }
            @Override public void onStop() {
                QGAppPlugin.emitMediaAction("pause");
                stopSelf();
            }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Button intents return before build, so a press does not redraw the notification; it
        // changes only when a later ACTION_UPDATE arrives.
        if (intent != null && ACTION_BUTTON.equals(intent.getAction())) {
            String b = intent.getStringExtra("button");
            // "stop" comes from the delete intent set in build, which fires when the user swipes
            // the notification away.
            if ("stop".equals(b)) {            // أُزيل الإشعار بسحبه
                QGAppPlugin.emitMediaAction("pause");
                stopSelf();
                return START_NOT_STICKY;
            }
            if (b != null) QGAppPlugin.emitMediaAction(b); // prev|play|pause|next
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            // Both a missing and an empty title fall back: a title of "" is shown as QuranGate.
            title = orDefault(intent.getStringExtra("title"), "QuranGate");
            artist = orDefault(intent.getStringExtra("artist"), "");
            // A missing playing extra counts as paused.
            playing = intent.getBooleanExtra("playing", false);
        }
        Notification n = build();
        if (playing) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIF_ID, n);
                }
            } catch (Exception e) {
                // تعذّر البدء كمقدّمة — أظهر الإشعار فقط
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.notify(NOTIF_ID, n);
            }
        } else {
            // DETACH leaves the notification posted but no longer tied to the service; notify then
            // reposts it with the paused state and setOngoing(false).
            stopForeground(STOP_FOREGROUND_DETACH);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, n); // يبقى كإعلام عند الإيقاف المؤقت
        }
        return START_NOT_STICKY;
    }

    private static String orDefault(String v, String d) { return (v == null || v.isEmpty()) ? d : v; }

    /**
     * Each button needs a distinct reqCode. PendingIntents with the same action and request code
     * are treated as one, so with FLAG_UPDATE_CURRENT the last "button" extra would overwrite the
     * others. Codes 2 to 5 keep them apart. Play and pause share 3 because only one of the two is
     * shown at a time.
     */
    private PendingIntent button(String name, int reqCode) {
        Intent i = new Intent(this, QGMediaService.class)
                .setAction(ACTION_BUTTON)
                .putExtra("button", name);
        return PendingIntent.getService(this, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Action action(int icon, String label, String name, int reqCode) {
        return new Notification.Action.Builder(
                Icon.createWithResource(this, icon), label,
                button(name, reqCode)).build();
    }

    private Notification build() {
        // بيانات الوسائط (تظهر في تفاصيل الإشعار/الشاشة المقفلة)
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .build());
        // The action mask lets the session accept every control the callbacks handle. Position is
        // reported as unknown, with speed 1.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());

        // لمس الإشعار يفتح التطبيق
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel-aware constructor exists only from Android O; older versions use the plain
        // builder.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);

        b.setSmallIcon(R.drawable.ic_stat_name)
         .setContentTitle(title)
         .setContentText(artist)
         .setContentIntent(open)
         .setDeleteIntent(button("stop", 5))   // إزالة بالسحب تُبلّغ التطبيق
         .setVisibility(Notification.VISIBILITY_PUBLIC) // مرئي على الشاشة المقفلة
         .setOngoing(playing)
         .setShowWhen(false)
         .setColor(0xFF1F8A6B)
         .addAction(action(android.R.drawable.ic_media_previous, "السابق", "prev", 2))
         .addAction(playing
                 ? action(android.R.drawable.ic_media_pause, "إيقاف مؤقت", "pause", 3)
                 : action(android.R.drawable.ic_media_play, "تشغيل", "play", 3))
         .addAction(action(android.R.drawable.ic_media_next, "التالي", "next", 4))
         .setStyle(new Notification.MediaStyle()
                 .setMediaSession(session.getSessionToken())
                 .setShowActionsInCompactView(0, 1, 2));
        return b.build();
    }

    @Override
    public void onDestroy() {
        // Clearing the notification here also removes a paused notification that was posted with
        // notify.
        if (session != null) {
            session.setActive(false);
            session.release();
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
