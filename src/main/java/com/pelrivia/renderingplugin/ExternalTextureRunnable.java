/*
 * Callback that receives the GL name of a texture made on the rendering thread.
 */
package com.pelrivia.renderingplugin;

/**
 * Work that receives a newly created external texture on the rendering thread.
 */
public interface ExternalTextureRunnable
{
    void run(int externalTextureId);
}
