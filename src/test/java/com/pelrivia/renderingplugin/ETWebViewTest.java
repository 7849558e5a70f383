/*
 * Checks ETWebView through the WebView inside it, which is read by reflection, and through the
 * WebViewClient that it installed, which the tests call directly in place of the browser. The
 * event ids seen are 0 when the texture exists, 1 when a frame is drawn, 2 when a page has loaded,
 * 3 for a click-through and -1 for an error. Timing depends on the paused main looper, which
 * idleMainFor moves forward: page-loaded events and teardown both come 200 ms later.
 */
package com.pelrivia.renderingplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

public class ETWebViewTest extends UnityHostTest
{
    private static final int LISTENER = 11;
    /**
     * Port 1 is never contacted; the URL is only recorded and compared.
     */
    private static final String PAGE = "http://127.0.0.1:1/page.html";

    /** A main-frame navigation, as the WebView hands it to its client. */
    static class Navigation implements WebResourceRequest {
        private final Uri url;
        Navigation(String url) { this.url = Uri.parse(url); }
        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return true; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    private ETWebView view;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void createView() throws Exception {
        // The size is 400 by 300, the same as in the other ETWebView test cases.
        view = new ETWebView(LISTENER, 400, 300);
        webView = webViewOf(view);
        client = shadowOf(webView).getWebViewClient();
        // Robolectric loads nothing; this makes the next loads give the page-load callbacks.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    /**
     * webView is private, and destroy sets it to null once teardown is done.
     */
    private static WebView webViewOf(ETWebView view) throws Exception {
        java.lang.reflect.Field field = ETWebView.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(view);
    }

    @Test
    public void textureIsCreatedOnTheRenderingThread() throws Exception {
        assertTrue(webView instanceof CustomWebView);
        // Until the rendering thread runs, there is no texture name and no event.
        assertEquals(0, view.getTextureId());
        assertTrue(events(LISTENER).isEmpty());

        Renderer.runQueuedWork();

        assertTrue(view.getTextureId() > 0);
        assertEquals(asList(0), events(LISTENER));
    }

    @Test
    public void pageLoadedIsReported200msAfterTheLoadFinishes() throws Exception {
        Renderer.runQueuedWork();
        view.loadUrl(PAGE);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // After 199 ms the page-loaded event has not been sent; at exactly 200 ms it has.
        idleMainFor(199);
        assertEquals(asList(0), events(LISTENER));
        idleMainFor(1);
        assertEquals(asList(0, 2), events(LISTENER));

        // Data that is not base64 is read as URL-encoded: '%' escapes and '#' ends it.
        view.loadHtml("<p style='width:50%'>#1</p>");
        // The HTML is handed over base64-encoded, so its '%' and '#' come back unchanged after
        // decoding.
        ShadowWebView.LoadData html = shadowOf(webView).getLastLoadData();
        assertEquals("base64", html.encoding);
        assertEquals("<p style='width:50%'>#1</p>", new String(Base64.decode(html.data, 0), "UTF-8"));
    }

    @Test
    public void failedLoadsAreReportedAsErrors() throws Exception {
        Renderer.runQueuedWork();
        // An HTTP error with no response, and then a connection error, each give one -1.
        client.onReceivedHttpError(webView, new Navigation(PAGE), null);
        client.onReceivedError(webView, new Navigation(PAGE), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        // Lets any delayed main-thread work run before the check; no page-loaded event follows the
        // errors.
        idleMainFor(200);

        assertEquals(asList(0, -1, -1), events(LISTENER));
    }

    @Test
    public void frameDrawnFromUnitysThreadIsTakenIntoTheTextureOnTheRenderingThread() throws Exception {
        // Unity's thread is not the UI thread, so the WebView is built only once the UI thread runs.
        Thread unity = new Thread(() -> { view = new ETWebView(12, 400, 300); Renderer.runQueuedWork(); view.draw(); });
        unity.start();
        unity.join();
        Thread.sleep(100); // time for a draw on a thread of its own to fail
        // Runs the work that the other thread posted to the UI thread, which builds the WebView
        // and draws it.
        idleMainFor(0);
        // Only 0 is logged at this point: the frame has not yet gone into the texture.
        assertEquals(asList(0), events(12));

        // The second drain takes the drawn frame into the texture and sends 1.
        Renderer.runQueuedWork();
        assertEquals(asList(0, 1), events(12));
    }

    @Test
    public void navigationIsFollowedDuringALoadAndReportedAsClickThroughAfterIt() throws Exception {
        Renderer.runQueuedWork();
        view.loadUrl(PAGE);
        // While the page is still loading, a navigation returns false, so the WebView follows it
        // and no event is sent.
        assertFalse(client.shouldOverrideUrlLoading(webView, new Navigation("http://127.0.0.1:1/redirect.html")));
        idleMainFor(200);

        view.touch();
        // After the load and a touch, navigation is blocked. Both overloads return true, yet only
        // one 3 is logged, so the second call does not report again.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Navigation("http://127.0.0.1:1/target.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/target.html"));

        assertEquals(asList(0, 2, 3), events(LISTENER));
        // The third message for this listener is the click-through; its object carries the target
        // as the field Url.
        JSONObject args = messages(LISTENER).get(2).getJSONObject("object");
        assertEquals("ClickThroughArgs", args.getString("type"));
        assertEquals("http://127.0.0.1:1/target.html", args.getJSONObject("fields").getString("Url"));
    }

    @Test
    public void destroyReleasesTheSurfaceAndTearsTheWebViewDown200msLater() throws Exception {
        Renderer.runQueuedWork();
        view.destroy();
        // The surface and the SurfaceTexture are released at once, while the WebView itself lasts
        // 200 ms longer.
        assertNull(view.surface);
        assertNull(view.getSurfaceTexture());
        idleMainFor(199);
        assertFalse(shadowOf(webView).wasDestroyCalled());
        idleMainFor(1);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webViewOf(view));

        // A second destroy after teardown sends nothing and fails on nothing.
        view.destroy();
        idleMainFor(200);
        assertEquals(asList(0), events(LISTENER));
    }
}
