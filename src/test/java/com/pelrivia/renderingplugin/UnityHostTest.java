/*
 * Base class for the Robolectric tests. Before each test it starts an Activity to act as Unity's
 * and publishes it in UnityPlayer.currentActivity; after each test it drains the rendering queue.
 * It reads back the messages that the UnitySendMessage stub logged, filtered by listener id.
 */
package com.pelrivia.renderingplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Plays Unity's part: its activity, its rendering thread, and the messages that it receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest
{
    protected ActivityController<Activity> unity;
    protected Activity activity;

    @Before
    public void startUnity() {
        unity = Robolectric.buildActivity(Activity.class).setup();
        activity = unity.get();
        // JUnit runs a superclass's @Before first, so the activity is in place before a subclass
        // builds any plugin object.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void drainRenderingThread() {
        // The queue is static, so work a test left queued would otherwise run during the next
        // test.
        Renderer.runQueuedWork();
    }

    /** The messages that Unity received for the listener, in order. */
    protected static List<JSONObject> messages(int listenerId) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Every logged line must have the form "ETNativeReceiver.OnNativeEvent {...}"; any
            // other line fails the test.
            assertTrue(item.msg, item.msg.startsWith(Messanger.RECEIVER_GAME_OBJECT + "." + Messanger.RECEIVER_METHOD + " {"));
            // The JSON starts at the first '{', for example {"listenerId":11,"eventId":0}.
            JSONObject message = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
            if (message.getInt("listenerId") == listenerId)
                messages.add(message);
        }
        return messages;
    }

    protected static List<Integer> events(int listenerId) throws JSONException {
        // optInt reads eventId, and gives 0 where the key is absent.
        return messages(listenerId).stream().map(message -> message.optInt("eventId")).collect(Collectors.toList());
    }

    protected static void idleMainFor(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks that fall due; with 0,
        // only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
