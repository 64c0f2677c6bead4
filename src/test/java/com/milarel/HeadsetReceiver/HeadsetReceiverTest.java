/*
 * Drives the HeadsetReceiver plugin through PluginHost. Each test registers or unregisters the
 * headset listener by action name, fires ACTION_HEADSET_PLUG broadcasts, and checks the JavaScript
 * url last loaded into the page's WebView along with the plugin results the callback collected.
 */
package com.milarel.HeadsetReceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.milarel.PluginHost;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HeadsetReceiverTest {
    private PluginHost host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PluginHost.class).setup().get();
    }

    private PluginHost.Callback exec(String action) throws Exception {
        return host.exec("HeadsetReceiver", action, "[]");
    }

    /**
     * Leaves out the state extra when given null. Idling the main looper delivers the broadcast
     * before the page's last url is read, so an ignored broadcast returns the url from before.
     */
    private String plug(Integer state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        if (state != null) {
            intent.putExtra("state", state);
        }
        host.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) host.getAppView().getView()).getLastLoadedUrl();
    }

    @Test
    public void registeredListenerTellsThePageOfEachPlugAndUnplug() throws Exception {
        exec("registerHeadsetListener");
        assertEquals("javascript:headsetreceiver.onHeadsetStatusUpdate('PLUGGED')", plug(1));
        // Counting the url in pageCalls shows that one registration gives exactly one page call
        // per broadcast.
        assertEquals("one receiver, so one call", 1,
            Collections.frequency(host.pageCalls, "javascript:headsetreceiver.onHeadsetStatusUpdate('PLUGGED')"));
        assertEquals("javascript:headsetreceiver.onHeadsetStatusUpdate('UNPLUGGED')", plug(0));
        assertEquals("an unknown state only logs",
            "javascript:headsetreceiver.onHeadsetStatusUpdate('UNPLUGGED')", plug(null));
    }

    @Test
    public void unregisteredListenerStopsUpdatesAndASecondUnregisterFails() throws Exception {
        exec("registerHeadsetListener");
        String before = plug(0);
        // A successful unregister sends no result at all.
        assertEquals(0, exec("unregisterHeadsetListener").results.size());
        assertEquals(before, plug(1));
        // The receiver is already gone, so the second unregister answers with an error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("unregisterHeadsetListener").last().getStatus());
    }

    @Test
    public void unknownActionGivesInvalidAction() throws Exception {
        PluginResult result = exec("listen").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The message is JSON-encoded, hence the quotes.
        assertEquals("\"Invalid action\"", result.getMessage());
    }
}
