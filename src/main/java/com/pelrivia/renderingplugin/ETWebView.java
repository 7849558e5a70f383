/*
 * Renders an offscreen WebView into an external texture. The view is built and driven on the UI
 * thread, and each draw() paints it onto the inherited surface, whose frames reach the texture
 * through ExternalTextureClass. loadUrl() and loadHtml() set isLoading. When the page finishes,
 * isLoading clears and PAGE_LOADED_EVENT is sent after a delay, and HTTP or network errors send
 * ERROR_EVENT after the same delay. Otherwise, any navigation the page attempts is cancelled and
 * its URL is sent as a click-through object. touch() fakes a tap at the view's centre, and
 * destroy() releases the surface under the lock draw() uses before tearing the WebView down.
 */
package com.pelrivia.renderingplugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

public class ETWebView extends ExternalTextureClass {

    /**
     * Codes sent with the listener id; PAGE_LOADED_EVENT and ERROR_EVENT go out 200 ms after the
     * WebView callback that causes them.
     */
    private final int TEXTURE_CREATED_EVENT = 0;
    private final int TEXTURE_UPDATED_EVENT = 1;
    private final int PAGE_LOADED_EVENT = 2;
    private final int CLICK_THROUGH_EVENT = 3;
    private final int ERROR_EVENT = -1;

    /**
     * Type and field names passed to UnityObject to build the click-through payload.
     */
    private final String CLICK_THROUGH_TYPE_NAME = "ClickThroughArgs";
    private final String URL_FIELD_NAME = "Url";

    private WebView webView;
    /**
     * True from a load call until 200 ms after onPageFinished; while set, navigation proceeds
     * instead of being reported. It is read and written only on the UI thread.
     */
    private boolean isLoading;

    /**
     * webView is only assigned when the UI thread runs this; later calls that also go through
     * runOnUiThread from another thread are queued after it.
     */
    public ETWebView(int listenerId, final int width, final int height) {
        super(listenerId);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = createWebView(width, height);
            }
        });
    }

    /**
     * The view is never attached to a window, so layout() alone gives it the size that
     * onSurfaceCreated, draw() and touch() rely on. clearCache(true) also drops cached files on
     * disk.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(int width, int height)
    {
        final CustomWebView webView = new CustomWebView(UnityPlayer.currentActivity);
        webView.layout(0, 0, width, height);
        webView.setDrawingCacheEnabled(true);
        webView.clearCache(true);

        WebSettings settings = webView.getSettings();
        // Together these zoom the page out so its full width fits the view's width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lets HTTP resources load inside HTTPS pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(getWebViewClient());
        return webView;
    }

    private WebViewClient getWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Handler() binds to this callback's thread, the UI thread, so the delayed
                // runnable runs there too; isLoading stays true for those 200 ms, so navigation in
                // that window still loads normally.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        Messanger.send(getListenerId(), PAGE_LOADED_EVENT);
                    }
                }, 200);
            }

            @Override
            public void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                // This can fire for subresources as well as the page, so one load may send several
                // ERROR_EVENTs; isLoading is left unchanged.
                super.onReceivedHttpError(view, request, errorResponse);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Messanger.send(getListenerId(), ERROR_EVENT);
                    }
                }, 200);
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Messanger.send(getListenerId(), ERROR_EVENT);
                    }
                }, 200);
            }

            // Navigation after the initial load is reported as a click-through instead of being followed
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // During a load, returning false lets the WebView follow the navigation itself.
                if(isLoading)
                    return false;

                // WebView calls this overload on API 24 and up and the string one below, so each
                // sends only in its own range and a navigation is reported once; returning true
                // cancels it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    UnityObject object = UnityObject.create(CLICK_THROUGH_TYPE_NAME);
                    object.setString(URL_FIELD_NAME, request.getUrl().toString());
                    Messanger.sendAndForget(getListenerId(), CLICK_THROUGH_EVENT, object);
                }
                return true;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if(isLoading)
                    return false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    UnityObject object = UnityObject.create(CLICK_THROUGH_TYPE_NAME);
                    object.setString(URL_FIELD_NAME, url);
                    Messanger.sendAndForget(getListenerId(), CLICK_THROUGH_EVENT, object);
                }
                return true;
            }

        };
    }

    /**
     * Runs on the UI thread after the surface exists; sizing the buffer to the view, e.g. 800x600,
     * makes draw() fill it 1:1. The frame listener is set here because the base class sets none.
     */
    @Override
    protected void onSurfaceCreated()
    {
        getSurfaceTexture().setDefaultBufferSize(webView.getWidth(), webView.getHeight());
        getSurfaceTexture().setOnFrameAvailableListener(this);

        Messanger.send(getListenerId(), TEXTURE_CREATED_EVENT);
    }

    @Override
    protected void onSurfaceUpdated() {
        Messanger.send(getListenerId(), TEXTURE_UPDATED_EVENT);
    }

    public void loadUrl(final String url)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;
                webView.loadUrl(url);
            }
        });
    }

    public void loadHtml(final String data)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;
                // Data in any other encoding is read as URL-encoded, which '%' and '#' break.
                webView.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),"text/html; charset=utf-8", "base64");
            }
        });
    }

    public void draw()
    {
        // Each call draws on the UI thread, which owns webView and runs after it is built. Locking
        // on surface keeps destroy() from releasing it during a draw.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // A local copy keeps the same object locked, checked and unlocked even if
                // destroy() clears the field meanwhile.
                final Surface surface = ETWebView.this.surface;
                if (surface == null) return;
                synchronized(surface)
                {
                    // destroy() may have released it before the lock was taken.
                    if (!surface.isValid()) return;
                    // Posting the canvas queues one frame to the SurfaceTexture, which fires
                    // onFrameAvailable and updates the texture on the rendering thread.
                    Canvas canvas = surface.lockCanvas(null);
                    webView.draw(canvas);
                    surface.unlockCanvasAndPost(canvas);
                }
            }
        });
    }

    public void touch()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Down and up share one position and timing, downTime now and eventTime 100 ms
                // later; for an 800x600 view the tap lands at (400, 300).
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                float x = webView.getWidth() * 0.5f;
                float y = webView.getHeight() * 0.5f;
                int metaState = 0;

                MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
                MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);

                // Calling onTouchEvent directly delivers the tap without a window or input
                // dispatch.
                webView.onTouchEvent(downEvent);
                webView.onTouchEvent(upEvent);
            }
        });
    }

    @Override
    public void destroy()
    {
        // Before the surface exists there is nothing to lock. A repeated destroy() finds webView
        // already cleared.
        if (surface == null)
            super.destroy();
        else synchronized(surface)
        {
            super.destroy();
        }

        // Teardown runs on the UI thread, which owns webView, 200 ms after destroy().
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (webView == null) return;

                        if(isLoading)
                        {
                            webView.stopLoading();
                        }
                        webView.destroy();
                        webView = null;
                    }
                }, 200);
            }
        });
    }
}
