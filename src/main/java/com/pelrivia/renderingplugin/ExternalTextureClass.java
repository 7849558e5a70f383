/*
 * Base for objects that render into an OpenGL external texture. The constructor asks Renderer for
 * a texture id, and SurfaceCreator wraps the returned id in a SurfaceTexture and Surface for
 * subclasses to draw or decode into, then runs onSurfaceCreated on the UI thread. Each available
 * frame makes SurfaceUpdater latch it with updateTexImage on the rendering thread, then runs
 * onSurfaceUpdated on the UI thread. The frame listener is never set here, so subclasses must set
 * it, and they delete the texture through ExternalTextureDeleter.
 */
package com.pelrivia.renderingplugin;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

public class ExternalTextureClass extends NativeClass implements SurfaceTexture.OnFrameAvailableListener
{
    private SurfaceTexture surfaceTexture;
    private int textureId;
    /**
     * Set by destroy() and read by SurfaceCreator, which may run after it.
     */
    private boolean destroyed;

    protected Surface surface;

    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    public ExternalTextureClass(int listenerId) {
        super(listenerId);
        Renderer.requestExternalTexture(new SurfaceCreator());
    }

    private class SurfaceCreator implements ExternalTextureRunnable
    {
        @Override
        public void run(int externalTextureId)
        {
            // The id is kept even after destroy(), so ExternalTextureDeleter can still delete the
            // texture.
            ExternalTextureClass.this.textureId = externalTextureId;
            // After an early destroy() no surface is made, so none is left unreleased.
            if (destroyed) return;
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceCreated();
                }
            });
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        update();
    }

    private class SurfaceUpdater implements Runnable
    {
        @Override
        public void run()
        {
            // An update queued before destroy() finds surfaceTexture null and is skipped.
            if (surfaceTexture == null) return;
            surfaceTexture.updateTexImage();

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceUpdated();
                }
            });
        }
    }

    protected class ExternalTextureDeleter implements Runnable
    {
        @Override
        public void run()
        {
            GLUtil.deleteExternalTexture(getTextureId());
        }
    }

    private void update()
    {
        Renderer.runOnRenderingThread(new SurfaceUpdater());
    }

    public void destroy()
    {
        destroyed = true;
        if(surface != null)
        {
            surface.release();
            surface = null;
        }

        if(surfaceTexture != null)
        {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    protected void onSurfaceCreated() {

    }

    protected void onSurfaceUpdated() {

    }
}
