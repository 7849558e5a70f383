/*
 * Plays a video from a URL into an external texture and reports progress to a listener id through
 * Messanger. The URL goes through a cache proxy shared by every instance. The constructor swaps
 * the URL for its proxy URL and registers for activity lifecycle callbacks. prepare() builds the
 * MediaPlayer and starts asynchronous preparation, and onPrepared() sizes the inherited
 * SurfaceTexture to the video, attaches the inherited surface and sends the prepared event. play()
 * and pause() toggle playback, pausing the Unity activity pauses the video, and destroy() undoes
 * the registrations, releases the player and schedules the texture's deletion.
 */
package com.pelrivia.renderingplugin;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ETMediaPlayer extends ExternalTextureClass implements MediaPlayer.OnPreparedListener, CacheListener, Application.ActivityLifecycleCallbacks
{
    /**
     * Shared by all instances and used in the constructor. It is created with the class, when the
     * first player is created, so UnityPlayer.currentActivity must be set before then.
     */
    private static HttpProxyCacheServer proxy = new HttpProxyCacheServer(UnityPlayer.currentActivity);

    /**
     * Codes sent with the listener id through Messanger; the receiving side must use the same
     * numbers.
     */
    private final int TEXTURE_CREATED_EVENT = 0;
    private final int TEXTURE_UPDATED_EVENT = 1;
    private final int MEDIA_PLAYER_PREPARED_EVENT = 2;
    private final int ERROR_EVENT = -1;

    private MediaPlayer mediaPlayer;
    private int width,height;
    /**
     * Tracks what play() and pause() last did, so repeated calls are no-ops and destroy() can
     * reset it.
     */
    private boolean isPlaying;
    private String uri;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The cache listener is keyed by the original url, while uri, the proxy URL, is what
     * MediaPlayer later reads.
     */
    public ETMediaPlayer(int listenerId, String url) {
        super(listenerId);
        proxy.registerCacheListener(this, url);
        uri = proxy.getProxyUrl(url);

        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void onSurfaceCreated() {
        Messanger.send(getListenerId(), TEXTURE_CREATED_EVENT);
    }

    @Override
    protected void onSurfaceUpdated() {
        Messanger.send(getListenerId(), TEXTURE_UPDATED_EVENT);
    }

    /**
     * Must run before play() or pause(), which use mediaPlayer without a null check. Only
     * exceptions thrown while setting up become ERROR_EVENT; completion arrives later through
     * onPrepared.
     */
    public void prepare()
    {
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setDataSource(uri);
            mediaPlayer.prepareAsync();
        }
        catch(Exception ex)
        {
            Messanger.send(getListenerId(), ERROR_EVENT);
        }
    }

    public void play()
    {
        if(isPlaying)
            return;

        mediaPlayer.start();
        isPlaying = true;
    }

    public void pause()
    {
        if(!isPlaying)
            return;

        isPlaying = false;
        mediaPlayer.pause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Width and height stay 0 until here; a 1280x720 video gets a 1280x720 buffer, so frames
        // are not rescaled. This needs the SurfaceTexture from ExternalTextureClass to exist
        // already.
        width = mediaPlayer.getVideoWidth();
        height = mediaPlayer.getVideoHeight();

        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0, 0);

        getSurfaceTexture().setDefaultBufferSize(width, height);
        getSurfaceTexture().setOnFrameAvailableListener(this);

        mediaPlayer.setSurface(surface);
        Messanger.send(getListenerId(), MEDIA_PLAYER_PREPARED_EVENT);
    }

    @Override
    public void destroy() {
        // Releasing the surface first stops further frames from reaching the texture.
        super.destroy();
        proxy.unregisterCacheListener(this);

        // Stop receiving lifecycle callbacks once the player is gone
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        if (mediaPlayer != null) {

            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            // GL texture deletion is queued to the rendering thread, where GL calls belong.
            Renderer.runOnRenderingThread(new ExternalTextureDeleter());
        }
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Only the Unity activity matters; a pause of any other activity is ignored.
        if (activity != UnityPlayer.currentActivity) return;
        if (!isPlaying) return;

        pause();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
