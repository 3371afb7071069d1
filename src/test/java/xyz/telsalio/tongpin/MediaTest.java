/*
 * Tests the media bridge: the page posts TONGPIN_MEDIA_STATE messages, the app shows a foreground
 * notification from RoomMediaService and a system media session, and their controls come back into
 * the page as window.TongpinMediaCommand script calls. It also checks which artwork RoomArtwork
 * accepts and how NetEase public audio requests are answered. The @Before method creates the
 * service and registers its binder, so the app's bind reaches it; @After clears what the hosts
 * published.
 */
package xyz.telsalio.tongpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import xyz.telsalio.tongpin.stubs.StandInHosts;
import xyz.telsalio.tongpin.stubs.SystemMediaSessions;
import xyz.telsalio.tongpin.stubs.WebEngine;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private StandInHosts hosts;
    private ServiceController<RoomMediaService> service;

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, served as artwork by the hosts.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    /** Android creates the service for a bind; Robolectric needs its binder registered. */
    @Before
    public void bindable() throws Exception {
        hosts = StandInHosts.get();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RoomMediaService.class).create();
        // Robolectric does not create a service on bindService, so the binder from onBind is
        // registered for the component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RoomMediaService.class), service.get().onBind(new Intent()));
    }

    @After
    public void unpublish() {
        hosts.clear();
    }

    private static Notification notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // Notification id 1 is the one the service puts in the foreground; this is null once it is
        // cancelled.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void playingStateShowsSessionAndNotificationAndItsControlsReachThePage() throws Exception {
        hosts.put("https://p1.music.126.net/cover.png", png(640, 480), "image/png");
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        page.postMessage("{\"type\":\"TONGPIN_MEDIA_STATE\",\"version\":1,\"status\":\"playing\","
                + "\"title\":\"晴天\",\"artist\":\"周杰伦\",\"album\":\"叶惠美\",\"durationMs\":240000,"
                + "\"positionMs\":1000,\"canNext\":true,\"artwork\":\"https://p1.music.126.net/cover.png\"}");
        // Artwork arrives later, but title, text, actions and session metadata are set once the
        // looper idles.
        Screen.idle();
        Notification shown = notification();
        assertEquals("晴天", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("周杰伦", shown.extras.getString(Notification.EXTRA_TEXT));
        // Two actions for a playing state with canNext: pause, then next.
        assertEquals(2, shown.actions.length);
        assertEquals("暂停", shown.actions[0].title);
        assertEquals("下一首", shown.actions[1].title);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        SystemMediaSessions session = SystemMediaSessions.latest();
        assertEquals("叶惠美", session.metadata().getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(240000, session.metadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, session.state().getState());

        // The cover loads in the background, so the test waits for the large icon before checking
        // the art.
        Screen.await(() -> notification().getLargeIcon() != null);
        // A 640x480 cover comes out 320 wide, so the artwork is scaled down.
        assertEquals(320, session.metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART).getWidth());

        Intent next = shadowOf(notification().actions[1].actionIntent).getSavedIntent();
        // Delivers the next action's own pending intent to the service, as a notification tap
        // would.
        service.withIntent(next).startCommand(0, 1);
        assertEquals("window.TongpinMediaCommand?.(\"next\",0);",
                page.scripts.get(page.scripts.size() - 1));

        // A "none" status removes the notification, releases the session and unbinds the service
        // connection.
        page.postMessage("{\"type\":\"TONGPIN_MEDIA_STATE\",\"version\":1,\"status\":\"none\"}");
        assertNull(notification());
        assertTrue(session.released());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void onlyControlsThatTheLastStateAllowsReachThePage() {
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        // A paused state with canSeek but no canNext or canPrevious, so only play and seek are
        // allowed.
        page.postMessage("{\"type\":\"TONGPIN_MEDIA_STATE\",\"version\":1,\"status\":\"paused\","
                + "\"title\":\"晴天\",\"durationMs\":240000,\"canSeek\":true}");
        Screen.idle();
        assertEquals("播放", notification().actions[0].title);
        int before = page.scripts.size();
        // Previous, pause and stop are not allowed by this state, so none of them may add a
        // script.
        SystemMediaSessions.latest().skipToPrevious();
        service.withIntent(new Intent("pause")).startCommand(0, 1);
        service.withIntent(new Intent("stop")).startCommand(0, 2);
        Screen.idle();
        assertEquals(before, page.scripts.size());
        // Seeking to 300000 past the 240000 duration is clamped, giving "seek",240000.
        SystemMediaSessions.latest().seekTo(300_000);
        Screen.idle();
        assertEquals("window.TongpinMediaCommand?.(\"seek\",240000);", Screen.lastScript(activity));

        // The version is the string "1", not the number, so this message is dropped and the paused
        // state stays.
        page.postMessage("{\"type\":\"TONGPIN_MEDIA_STATE\",\"version\":\"1\",\"status\":\"playing\"}");
        Screen.idle();
        assertEquals("播放", notification().actions[0].title);
    }

    @Test
    public void artworkComesOnlyFromItsHostsWithinItsSize() throws Exception {
        byte[] cover = png(100, 100);
        hosts.put("https://y.gtimg.cn/cover.png", cover, "image/png");
        // music.163.com is not an artwork host, so this cover loads as null though its bytes are
        // the same.
        hosts.put("https://music.163.com/cover.png", cover, "image/png");
        // The redirect starts on an accepted host but ends on music.163.com, and the result is
        // null.
        hosts.redirect("https://p1.music.126.net/moved.png", "https://music.163.com/cover.png");
        // A 3 MiB body, 3,145,728 bytes, is rejected for its size.
        hosts.put("https://p1.music.126.net/large.png", new byte[3 * 1024 * 1024], "image/png");
        // Valid PNG bytes served as text/html are rejected for their content type.
        hosts.put("https://p1.music.126.net/page.png", cover, "text/html");
        assertEquals(100, RoomArtwork.load("https://y.gtimg.cn/cover.png").getWidth());
        assertNull(RoomArtwork.load("https://music.163.com/cover.png"));
        assertNull(RoomArtwork.load("https://p1.music.126.net/moved.png"));
        assertNull(RoomArtwork.load("https://p1.music.126.net/large.png"));
        assertNull(RoomArtwork.load("https://p1.music.126.net/page.png"));
    }

    /**
     * Posts a resolve request whose trackId is inserted as raw JSON, so callers pass a quoted
     * string or a bare number, then waits for a new reply and checks its type and requestId.
     */
    private static JSONObject resolve(WebEngine.Page page, String trackId) throws Exception {
        int before = page.replies.size();
        page.postMessage("{\"type\":\"TONGPIN_RESOLVE_NETEASE_PUBLIC_AUDIO\",\"version\":1,"
                + "\"requestId\":\"audio_request_0001\",\"trackId\":" + trackId + "}");
        Screen.await(() -> page.replies.size() > before);
        JSONObject reply = new JSONObject(page.replies.get(before));
        assertEquals("TONGPIN_NETEASE_PUBLIC_AUDIO_RESULT", reply.getString("type"));
        assertEquals("audio_request_0001", reply.getString("requestId"));
        return reply;
    }

    @Test
    public void publicAudioResolvesHeldTracksToTheirMediaUrl() throws Exception {
        // publishTrack returns the media URL on m701.music.126.net that the track id resolves to.
        String media = hosts.publishTrack("186016", new byte[4096]);
        // Id 7 redirects to music.163.com rather than a media host, so its url is null.
        hosts.redirect("https://music.163.com/song/media/outer/url?id=7.mp3",
                "https://music.163.com/7.mp3");
        WebEngine.Page page = Screen.page(Screen.ready());
        assertTrue(media.startsWith("https://m701.music.126.net/"));
        assertEquals(media, resolve(page, "\"186016\"").getString("url"));
        // An unpublished track id gets a null url.
        assertTrue(resolve(page, "\"404\"").isNull("url"));
        assertTrue(resolve(page, "\"7\"").isNull("url"));
        // A numeric trackId gets a null url even for a held track.
        assertTrue(resolve(page, "186016").isNull("url"));
    }
}
