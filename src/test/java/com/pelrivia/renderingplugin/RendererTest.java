/*
 * Checks that work queued from the test thread and from another thread runs only inside
 * runQueuedWork, in the order it was queued, including work that a callback queues during that
 * same drain.
 */
package com.pelrivia.renderingplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RendererTest extends UnityHostTest
{
    @Test
    public void queuedWorkRunsInOrderOnlyWhenTheRenderingThreadRunsIt() throws Exception {
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final int[] textures = new int[2];
        Renderer.runOnRenderingThread(() -> ran.add("first"));
        // The texture request is queued from another thread; its callback runs during the drain
        // and queues one more job there.
        Thread other = new Thread(() -> Renderer.requestExternalTexture(id -> {
            textures[0] = id;
            ran.add("texture");
            Renderer.runOnRenderingThread(() -> ran.add("queued while running"));
        }));
        other.start();
        other.join();
        Renderer.requestExternalTexture(id -> textures[1] = id);
        // Queuing alone runs nothing, whichever thread queued the work.
        assertTrue(ran.isEmpty());

        Renderer.runQueuedWork();

        // The job queued while the drain ran still runs in that same runQueuedWork call, last.
        assertEquals(asList("first", "texture", "queued while running"), ran);
        assertTrue(textures[0] > 0);
        // Each request creates its own texture, so the two names differ.
        assertNotEquals(textures[0], textures[1]);
    }
}
