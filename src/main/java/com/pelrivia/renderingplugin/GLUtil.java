/*
 * Wraps the GLES20 calls that make and free one external (OES) texture name. Both must run on the
 * thread that holds the GL context, which Renderer's queue provides.
 */
package com.pelrivia.renderingplugin;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * External OES textures, created and deleted on the rendering thread.
 */
public class GLUtil
{
    public static int createExternalTexture()
    {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The first bind makes it an external texture; its default filtering and wrapping suit one.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // Unbinding afterwards leaves nothing bound to the external target for later GL calls on
        // this context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }

    public static void deleteExternalTexture(int textureId)
    {
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
    }
}
