/*
 * Drives ETMediaPlayer against a small HTTP origin on 127.0.0.1. Shadows give MediaPlayer a fixed
 * video size, record the surface it is given and log the texture names passed to glDeleteTextures.
 * Before each test a player is built, the rendering queue is drained, and the proxy URL handed to
 * MediaPlayer is read from the private uri field. The tests then check the proxying, the events
 * after prepare, error reporting, play and pause against the activity lifecycle, and that teardown
 * deletes the texture only on the rendering thread.
 */
package com.pelrivia.renderingplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Surface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers both shadows for every test in this class; UnityHostExample reuses them.
 */
@Config(shadows = { ETMediaPlayerTest.ShadowVideo.class, ETMediaPlayerTest.ShadowGL.class })
public class ETMediaPlayerTest extends UnityHostTest
{
    // A listener id of its own keeps this player's messages apart from any other in the log.
    private static final int LISTENER = 21;
    // The bytes are never decoded: the shadow MediaPlayer only needs the proxy to pass them
    // through.
    private static final byte[] VIDEO = "a small video".getBytes();

    /** Robolectric's MediaPlayer has no video size and keeps no surface. */
    @Implements(MediaPlayer.class)
    public static class ShadowVideo extends ShadowMediaPlayer {
        /**
         * Kept so a test can compare it with the surface that ETMediaPlayer holds.
         */
        Surface surface;
        @Implementation protected int getVideoWidth() { return 640; }
        @Implementation protected int getVideoHeight() { return 360; }
        @Implementation protected void setSurface(Surface surface) { this.surface = surface; }
    }

    @Implements(GLES20.class)
    public static class ShadowGL extends ShadowGLES20 {
        /**
         * Static and shared across tests, so a test that counts deletions clears it first.
         */
        static final List<Integer> deleted = new ArrayList<>();
        /**
         * Only the name at offset is recorded, and no GL call is made.
         */
        @Implementation protected static void glDeleteTextures(int n, int[] textures, int offset) { deleted.add(textures[offset]); }
    }

    private HttpServer origin;
    private MediaPlayer player;
    private ETMediaPlayer video;
    private String proxyUrl;

    @Before
    public void createPlayerForServedVideo() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the origin URL is
        // built.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves exactly VIDEO with its Content-Length, so a read through the proxy can be
        // compared byte for byte.
        origin.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, VIDEO.length);
            exchange.getResponseBody().write(VIDEO);
            exchange.close();
        });
        origin.start();
        // Must be set before the player is constructed, so that it captures the MediaPlayer made
        // inside ETMediaPlayer for the tests to inspect.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);

        video = new ETMediaPlayer(LISTENER, "http://127.0.0.1:" + origin.getAddress().getPort() + "/clip.mp4");
        // Runs whatever the constructor queued for the rendering thread, so that getTextureId is
        // already set when a test runs.
        Renderer.runQueuedWork();
        // uri is private; it holds the address actually given to MediaPlayer, that is, the proxy's
        // and not the origin's.
        java.lang.reflect.Field uri = ETMediaPlayer.class.getDeclaredField("uri");
        uri.setAccessible(true);
        proxyUrl = (String) uri.get(video);
    }

    @After
    public void stopServing() {
        origin.stop(0);
    }

    private void prepare() {
        // The media info is registered for the proxy URL, the source MediaPlayer actually gets: a
        // duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(toDataSource(proxyUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
        video.prepare();
        // Runs the main-looper tasks due now, so callbacks posted with the 0 ms delay fire before
        // the test checks anything.
        idleMainFor(0);
    }

    @Test
    public void videoIsReadThroughTheCachingProxy() throws Exception {
        prepare();
        assertTrue(video.getTextureId() > 0);
        assertEquals(toDataSource(proxyUrl), shadowOf(player).getDataSource());
        // The stub proxy URL-encodes the whole origin URL into its path, so "/clip.mp4" appears
        // only as "%2Fclip.mp4".
        assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:") && !proxyUrl.contains("/clip.mp4"));
        // A real fetch through the proxy must give back exactly the origin's bytes.
        try (InputStream in = new URL(proxyUrl).openStream()) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }
    }

    @Test
    public void preparedVideoLoopsMutedOnTheTextureSurface() throws Exception {
        prepare();
        // The sequence is 0, then 2 once preparation finishes.
        assertEquals(asList(0, 2), events(LISTENER));
        assertEquals(640, video.getWidth());
        assertEquals(360, video.getHeight());
        assertTrue(player.isLooping());
        // Volumes are never negative, so a sum of zero means both channels are muted.
        assertEquals(0f, shadowOf(player).getLeftVolume() + shadowOf(player).getRightVolume(), 0f);
        assertEquals(video.surface, ((ShadowVideo) shadowOf(player)).surface);
    }

    @Test
    public void failingDataSourceIsReportedAsError() throws Exception {
        // The shadow throws this IOException when the proxy URL is set as the data source, so the
        // expected events are 0 and -1, with no 2.
        ShadowMediaPlayer.addException(toDataSource(proxyUrl), new IOException("unreachable"));
        video.prepare();
        assertEquals(asList(0, -1), events(LISTENER));
    }

    @Test
    public void playPausesOnPauseOrWhenUnitysActivityPauses() throws Exception {
        prepare();
        video.play();
        assertTrue(player.isPlaying());
        video.pause();
        assertFalse(player.isPlaying());

        video.play();
        // Pausing another activity must leave playback running; only pausing the activity in
        // unity, which UnityPlayer.currentActivity points to, stops it.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertTrue(player.isPlaying());
        unity.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void destroyReleasesOnceAndDeletesTheTextureOnTheRenderingThread() throws Exception {
        prepare();
        video.play();
        // Clears the names left by earlier tests in the same JVM.
        ShadowGL.deleted.clear();

        video.destroy();
        // A second destroy must change nothing: the state stays END, and only one name is deleted.
        video.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Reads Application's private callback list, to check that destroy removed the player as
        // an activity lifecycle callback.
        java.lang.reflect.Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        assertFalse(((List<?>) callbacks.get(activity.getApplication())).contains(video));
        // Nothing is deleted on the calling thread; the deletion waits in the rendering queue.
        assertTrue(ShadowGL.deleted.isEmpty());

        Renderer.runQueuedWork();
        // The single texture name is deleted on the drain, even though destroy was called twice.
        assertEquals(asList(video.getTextureId()), ShadowGL.deleted);
    }
}
