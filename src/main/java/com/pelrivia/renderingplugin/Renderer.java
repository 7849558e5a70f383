/*
 * One static queue serves the whole process: any thread adds Runnables, and the rendering thread
 * drains them first in, first out. requestExternalTexture is a queued job that creates the texture
 * and hands its name to the callback on that same thread.
 */
package com.pelrivia.renderingplugin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues GL work from any thread until Unity's rendering thread, which owns the GL context, runs it
 * in order through runQueuedWork().
 */
public class Renderer
{
    /**
     * A ConcurrentLinkedQueue lets any number of threads add while the rendering thread polls,
     * with no lock.
     */
    private static final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();

    public static void requestExternalTexture(final ExternalTextureRunnable runnable)
    {
        runOnRenderingThread(new Runnable() {
            @Override
            public void run() {
                runnable.run(GLUtil.createExternalTexture());
            }
        });
    }

    public static void runOnRenderingThread(Runnable runnable)
    {
        queue.add(runnable);
    }

    /**
     * Called by Unity's rendering thread each frame. Work queued while it runs is run in the same
     * call.
     */
    public static void runQueuedWork()
    {
        Runnable runnable;
        // Polling until empty, rather than iterating, picks up work added during the drain; a job
        // that always queues another keeps this loop going.
        while ((runnable = queue.poll()) != null)
            runnable.run();
    }
}
