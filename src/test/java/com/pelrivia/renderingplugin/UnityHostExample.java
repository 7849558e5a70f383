/*
 * Walks through the plugin the way Unity uses it and prints each step with the messages logged
 * since the previous step, rather than asserting anything. The steps are a page load and an HTML
 * load, a draw, a click-through, a video player prepared through the caching proxy and fetched
 * twice, play and pause, and then destroying everything.
 */
package com.pelrivia.renderingplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: plays Unity's part with a page and a video served on 127.0.0.1, and prints every
 * message Unity receives. Run with: mvn -B test -Dtest=UnityHostExample
 */
@Config(shadows = { ETMediaPlayerTest.ShadowVideo.class, ETMediaPlayerTest.ShadowGL.class })
public class UnityHostExample extends UnityHostTest
{
    // Index of the first logged message not yet printed; show moves it forward, so each message is
    // printed exactly once.
    private int shown;

    private void show(String step) {
        System.out.println("== " + step);
        List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; shown < received.size(); shown++)
            System.out.println("   Unity received " + received.get(shown).msg);
    }

    // getClass() looks only at fields declared on the object's own class, such as webView or uri.
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void runPluginAsUnityDoes() throws Exception {
        // Counts requests for .mp4 paths; the stub proxy goes to the origin only on the first
        // request for a URL, so both fetches print a count of 1.
        final AtomicInteger videoFetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: .mp4 paths get the video bytes, and any other path gets a
        // page that links to /next.html.
        server.createContext("/", exchange -> {
            boolean video = exchange.getRequestURI().getPath().endsWith(".mp4");
            if (video) videoFetches.incrementAndGet();
            byte[] body = (video ? "small video bytes" : "<a href='/next.html'>next</a>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();

        ETWebView web = new ETWebView(1, 400, 300);
        Renderer.runQueuedWork();
        show("ETWebView created, texture id " + web.getTextureId());

        WebView webView = (WebView) field(web, "webView");
        // Robolectric loads nothing, so this makes the loads that follow give the page-load
        // callbacks.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(site + "/");
        idleMainFor(200);
        show("loadUrl " + site + "/");
        web.loadHtml("<a href='" + site + "/next.html'>next</a>");
        idleMainFor(200);
        show("loadHtml");

        web.draw();
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        idleMainFor(0);
        Renderer.runQueuedWork();
        show("draw");

        web.touch();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new ETWebViewTest.Navigation(site + "/next.html"));
        show("touch on the link to " + site + "/next.html");

        // Listener 2 keeps the player's messages apart from the WebView's, which use 1.
        ETMediaPlayer player = new ETMediaPlayer(2, site + "/clip.mp4");
        Renderer.runQueuedWork();
        show("ETMediaPlayer created, texture id " + player.getTextureId());
        // A provider gives every data source 1000 ms and no delay, so the proxy URL, which is only
        // known after construction, needs no registration of its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.prepare();
        idleMainFor(0);
        show("prepare: " + player.getWidth() + "x" + player.getHeight());
        String proxyUrl = (String) field(player, "uri");
        for (int i = 1; i <= 2; i++) {
            try (InputStream in = new URL(proxyUrl).openStream()) {
                show("fetch " + i + " of the proxy's " + proxyUrl + ": " + in.readAllBytes().length
                        + " bytes, origin asked " + videoFetches.get() + " time(s)");
            }
        }
        player.play();
        player.pause();
        show("play, pause");

        // Destroys both objects, then drains the queue so their textures are deleted, and waits
        // 200 ms for the WebView teardown. The last destroy shows that a repeated call does
        // nothing.
        web.destroy();
        player.destroy();
        Renderer.runQueuedWork();
        idleMainFor(200);
        web.destroy();
        show("destroy; textures deleted on the rendering thread: " + ETMediaPlayerTest.ShadowGL.deleted);
        server.stop(0);
    }
}
