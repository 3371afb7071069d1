/*
 * Mirrors a host's playback snapshots into a MediaSession and a media notification, and routes
 * system and notification controls back to the host. update turns each JSON snapshot into a state,
 * allowed actions and a Track, opens the session lazily, and rebuilds the notification only when
 * something shown changed. dispatch forwards to the CommandHandler only commands the last snapshot
 * allowed. While playing or buffering the service tries to run in the foreground, and otherwise it
 * detaches. Artwork is fetched on one worker thread and applied on the main looper, where the
 * session callbacks also run.
 */
package xyz.telsalio.tongpin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class RoomMediaService extends Service {
    private static final String CHANNEL = "room_playback";
    private static final int NOTIFICATION = 1;

    interface CommandHandler {
        void run(String command, long milliseconds);
    }

    private record Track(String title, String artist, String album, long duration,
                          String artwork) {}

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final ExecutorService artworkWorker = Executors.newSingleThreadExecutor();
    /**
     * Posted 10 s after a play command promoted the service; if no snapshot has reported playing
     * or buffering by then, it leaves the foreground again.
     */
    private final Runnable demote = () -> {
        if (!isPlaying()) leaveForeground();
    };
    private MediaSession session;
    private NotificationManager notifications;
    private CommandHandler commandHandler;
    private Notification notification;
    private Track track;
    private Bitmap cover;
    private Future<?> artworkRequest;
    /**
     * Bumped by every clearArtwork; a posted artwork result is applied only if it still carries
     * the current value.
     */
    private long artworkGeneration;
    /**
     * True only from a successful startForeground until leaveForeground detaches.
     */
    private boolean foreground;
    private int state = PlaybackState.STATE_NONE;
    /**
     * PlaybackState action bits from the last snapshot; they gate dispatch and decide which
     * notification buttons appear.
     */
    private long actions;

    final class LocalBinder extends Binder {
        RoomMediaService service() {
            return RoomMediaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "同频播放", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent ignored) {
        return new LocalBinder();
    }

    void setCommandHandler(CommandHandler handler) {
        commandHandler = handler;
    }

    private void openSession() {
        session = new MediaSession(this, "TongpinRoom");
        Intent activity = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        session.setSessionActivity(PendingIntent.getActivity(
                this, 0, activity, PendingIntent.FLAG_IMMUTABLE));
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                dispatch("play", 0);
            }

            @Override
            public void onPause() {
                dispatch("pause", 0);
            }

            @Override
            public void onSkipToNext() {
                dispatch("next", 0);
            }

            @Override
            public void onSkipToPrevious() {
                dispatch("previous", 0);
            }

            @Override
            public void onSeekTo(long position) {
                dispatch("seek", position);
            }
        }, mainThread);
    }

    /**
     * Reads status, durationMs, positionMs, canNext, canPrevious, canSeek, artwork, title, artist
     * and album from the snapshot; missing keys fall back to empty or zero.
     */
    void update(JSONObject data) {
        int nextState = switch (data.optString("status")) {
            case "playing" -> PlaybackState.STATE_PLAYING;
            case "buffering" -> PlaybackState.STATE_BUFFERING;
            case "paused" -> PlaybackState.STATE_PAUSED;
            default -> PlaybackState.STATE_NONE;
        };
        // Any other status, including a missing one, leaves session, notification and foreground
        // untouched.
        if (nextState == PlaybackState.STATE_NONE) return;
        long duration = Math.max(0, data.optLong("durationMs"));
        long position = Math.max(0, data.optLong("positionMs"));
        // Negatives become 0 and, when the duration is known, the position is capped: 250000 ms on
        // a 240000 ms track is reported as 240000.
        if (duration > 0) position = Math.min(position, duration);
        long nextActions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE;
        if (data.optBoolean("canNext"))
            nextActions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        if (data.optBoolean("canPrevious"))
            nextActions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        // Seeking needs both a known duration and the host's permission.
        if (duration > 0 && data.optBoolean("canSeek"))
            nextActions |= PlaybackState.ACTION_SEEK_TO;
        // Overlong artwork URLs are dropped.
        String artwork = data.optString("artwork");
        // An empty artwork string clears the current cover without starting a download.
        if (artwork.length() > 1000) artwork = "";
        var nextTrack = new Track(data.optString("title", "同频"), data.optString("artist"),
                data.optString("album"), duration, artwork);

        if (session == null) openSession();
        // Track is a record, so a change in any field, not just the title, counts as a new track.
        boolean trackChanged = !nextTrack.equals(track);
        boolean notificationChanged = trackChanged || state != nextState || actions != nextActions;
        state = nextState;
        actions = nextActions;
        if (trackChanged) {
            // Artwork is reloaded only when its URL differs, so a title change with the same URL
            // keeps the loaded cover.
            boolean artworkChanged = track == null || !nextTrack.artwork().equals(track.artwork());
            track = nextTrack;
            if (artworkChanged) loadArtwork(track.artwork());
            publishTrackMetadata();
        }
        // Speed is 1 only while playing, and the position is stamped with elapsedRealtime so
        // controllers can advance it on their own.
        session.setPlaybackState(new PlaybackState.Builder().setActions(actions).setState(
                state, position, state == PlaybackState.STATE_PLAYING ? 1 : 0,
                SystemClock.elapsedRealtime()).build());
        if (!session.isActive()) session.setActive(true);
        if (!notificationChanged) return;

        // The notification is rebuilt only after the session state has been committed.
        notification = buildNotification();
        // A fresh snapshot decides the foreground state itself, so a demotion still pending from
        // an earlier play command is dropped.
        mainThread.removeCallbacks(demote);
        // A successful startForeground already shows the notification, so it is not posted again;
        // if promotion fails, the notification is posted below.
        if (isPlaying() && !foreground && promote()) return;
        // Pausing detaches from the foreground but keeps the notification, which is then reposted
        // as not ongoing.
        if (!isPlaying()) leaveForeground();
        postMediaNotification();
    }

    /**
     * Duration is set only when positive, and album art only once a cover has loaded.
     */
    private void publishTrackMetadata() {
        var metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, track.title())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album());
        if (track.duration() > 0) {
            metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, track.duration());
        }
        if (cover != null) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);
        }
        session.setMetadata(metadata.build());
    }

    private void loadArtwork(String artwork) {
        clearArtwork();
        if (artwork.isEmpty()) return;

        // A stale download can finish after playback moves on. The generation is monotonic, so an
        // older request is rejected if an earlier cancellation lost the race.
        long generation = artworkGeneration;
        artworkRequest = artworkWorker.submit(() -> {
            Bitmap loaded = RoomArtwork.load(artwork);
            // A failed load changes nothing and leaves the track without a cover.
            if (loaded == null) return;
            mainThread.post(() -> {
                // A clear or another artwork change between download and post makes the result
                // stale, so it is dropped.
                if (session == null || artworkGeneration != generation) return;
                cover = loaded;
                publishTrackMetadata();
                notification = buildNotification();
                postMediaNotification();
            });
        });
    }

    private void clearArtwork() {
        artworkGeneration += 1;
        // cancel(true) interrupts the worker, which RoomArtwork's deadline checks notice between
        // hops and between reads.
        if (artworkRequest != null) artworkRequest.cancel(true);
        artworkRequest = null;
        cover = null;
    }

    private void postMediaNotification() {
        notifications.notify(NOTIFICATION, notification);
    }

    private boolean isPlaying() {
        return state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING;
    }

    private Notification buildNotification() {
        var media = new Notification.MediaStyle().setMediaSession(session.getSessionToken());
        var builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_media_notification).setContentTitle(track.title())
                .setContentText(track.artist())
                .setContentIntent(session.getController().getSessionActivity())
                .setOnlyAlertOnce(true).setShowWhen(false).setOngoing(isPlaying())
                // Show the controls on the lock screen as well.
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(media);
        if (cover != null) builder.setLargeIcon(cover);
        // Buttons are added in the order previous, play or pause, next. With only next allowed,
        // the compact indices 0 and 1 point at play/pause and next.
        boolean canPrevious = (actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0;
        boolean canNext = (actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0;
        if (canPrevious) builder.addAction(action(
                "previous", android.R.drawable.ic_media_previous, "上一首"));
        builder.addAction(isPlaying() ? action("pause", android.R.drawable.ic_media_pause, "暂停")
                : action("play", android.R.drawable.ic_media_play, "播放"));
        if (canNext) builder.addAction(action("next", android.R.drawable.ic_media_next, "下一首"));
        // The compact view lists only the actions that were added.
        media.setShowActionsInCompactView(canPrevious && canNext ? new int[]{0, 1, 2}
                : canPrevious || canNext ? new int[]{0, 1} : new int[]{0});
        return builder.build();
    }

    /**
     * All actions use request code 0; their PendingIntents stay distinct because the Intents
     * differ in action.
     */
    private Notification.Action action(String command, int icon, String title) {
        var intent = new Intent(this, RoomMediaService.class).setAction(command);
        var pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, pending)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons arrive here, with the command as the Intent action.
        if (intent != null && intent.getAction() != null)
            dispatch(intent.getAction(), 0);
        // stopSelf(startId) ends only the started state, since a bound client keeps the service
        // alive. START_NOT_STICKY avoids a restart with no command.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void dispatch(String command, long milliseconds) {
        // Drop user input while no handler or session is attached.
        if (commandHandler == null || session == null) return;
        // Only the controls rendered from the latest host snapshot are accepted. A play request
        // keeps the service in the foreground for a short grace period.
        switch (command) {
            case "play" -> {
                if (isPlaying()) return;
                // If promotion succeeds, demote is rescheduled, so the service leaves the
                // foreground after 10 s unless a snapshot reports playing by then. The command is
                // forwarded whether or not promotion worked.
                if (promote()) {
                    mainThread.removeCallbacks(demote);
                    mainThread.postDelayed(demote, 10_000);
                }
            }
            case "pause" -> {
                if (!isPlaying()) return;
            }
            case "next" -> {
                if ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) == 0) return;
            }
            case "previous" -> {
                if ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) == 0) return;
            }
            case "seek" -> {
                if ((actions & PlaybackState.ACTION_SEEK_TO) == 0) return;
                // Seek is allowed only with a known duration, so the track exists; 300000 ms on a
                // 240000 ms track is sent as 240000.
                milliseconds = Math.max(0, Math.min(milliseconds, track.duration()));
            }
            default -> {
                return;
            }
        }
        commandHandler.run(command, milliseconds);
    }

    /**
     * Does nothing before the first update has built a notification, or once the service is
     * already foreground.
     */
    void refreshForeground() {
        // Retry the foreground promotion for a playing session that is not yet promoted.
        if (isPlaying() && !foreground && notification != null) promote();
    }

    private boolean promote() {
        try {
            startForeground(NOTIFICATION, notification);
            foreground = true;
            return true;
        } catch (IllegalStateException | SecurityException unavailable) {
            // Android may refuse this while the app is in the background; the session and the
            // regular notification remain.
            return false;
        }
    }

    private void leaveForeground() {
        if (!foreground) return;
        // STOP_FOREGROUND_DETACH keeps the notification shown after the foreground ends.
        stopForeground(STOP_FOREGROUND_DETACH);
        foreground = false;
    }

    /**
     * Releases the session and resets all state, so the next update opens a fresh session and
     * treats its track as new.
     */
    void clear() {
        mainThread.removeCallbacks(demote);
        clearArtwork();
        if (session != null) session.release();
        session = null;
        track = null;
        notification = null;
        state = PlaybackState.STATE_NONE;
        actions = 0;
        leaveForeground();
        notifications.cancel(NOTIFICATION);
    }

    @Override
    public void onDestroy() {
        clear();
        // shutdownNow interrupts a running download and drops queued ones before the handler is
        // detached.
        artworkWorker.shutdownNow();
        commandHandler = null;
        super.onDestroy();
    }
}
