/*
 * Stand-in for the device's media session service, which Robolectric does not run: a MediaSession
 * keeps the metadata, playback state, activity and callback that the app sets on it, and the
 * system's media controls reach the app through that callback on the handler that it gave.
 * latest() is the session that was created last.
 */
package xyz.telsalio.tongpin.stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;

@Implements(MediaSession.class)
public class SystemMediaSessions extends ShadowMediaSession {
    private static SystemMediaSessions latest;
    private MediaMetadata metadata;
    private PlaybackState state;
    private boolean active;
    private boolean released;
    private MediaSession.Callback callback;
    private Handler handler;

    public static SystemMediaSessions latest() {
        return latest;
    }

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        latest = this;
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) {
        metadata = value;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState value) {
        state = value;
    }

    @Implementation
    protected void setActive(boolean value) {
        active = value;
    }

    @Implementation
    protected boolean isActive() {
        return active;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback value, Handler on) {
        callback = value;
        handler = on;
    }

    @Implementation
    protected void release() {
        released = true;
        active = false;
    }

    public MediaMetadata metadata() {
        return metadata;
    }

    public PlaybackState state() {
        return state;
    }

    public boolean released() {
        return released;
    }

    /** The system's seek control, as a user drags the position. */
    public void seekTo(long position) {
        handler.post(() -> callback.onSeekTo(position));
    }

    /** The system's skip-to-previous control. */
    public void skipToPrevious() {
        handler.post(callback::onSkipToPrevious);
    }
}
