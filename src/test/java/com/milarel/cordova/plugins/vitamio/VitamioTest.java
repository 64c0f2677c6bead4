/*
 * Checks the plugin's audio actions through PluginHost. ShadowMediaPlayer serves two registered
 * sources, and a create listener records each android player built. Actions go in by name with
 * JSON arguments. Their answers are read from the callback's results, and status changes from the
 * last javascript url loaded into the page. Time moves only when a test idles the main looper, so
 * prepares, completion, scheduled errors and buffering all happen inside play(ms).
 */
package com.milarel.cordova.plugins.vitamio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.milarel.PluginHost;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio player, through Cordova with the stand-in over the android player. */
@RunWith(RobolectricTestRunner.class)
public class VitamioTest {
    private static final String URL = "http://localhost/one.mp3";
    private static final String URL2 = "http://localhost/two.mp3";

    private final List<MediaPlayer> players = new ArrayList<>();
    private MediaInfo media;
    private PluginHost host;

    @Before
    public void setUp() {
        // 60,000 ms long and prepared 100 ms after prepareAsync, which is why startPlaying idles
        // 100 ms.
        media = new MediaInfo(60000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new MediaInfo(30000, 100));
        // Recording each created player lets tests count how many the plugin built and inspect
        // their states.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = Robolectric.buildActivity(PluginHost.class).setup().get();
    }

    private PluginHost.Callback exec(String action, String args) throws Exception {
        return host.exec("Vitamio", action, args);
    }

    /**
     * Runs an action with no arguments and returns its last result's message, which is
     * JSON-encoded, so strings arrive quoted.
     */
    private String answer(String action) throws Exception {
        return exec(action, "[]").last().getMessage();
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String page() {
        return shadowOf((WebView) host.getAppView().getView()).getLastLoadedUrl();
    }

    private static String status(String status) {
        return "javascript:MediaPlayerAudio.onStatusUpdate('" + status + "')";
    }

    /**
     * After setUrl reports PREPARING, 100 ms lets the prepare finish and playback start.
     */
    private void startPlaying(String url) throws Exception {
        exec("setUrl", "[\"" + url + "\"]");
        play(100);
    }

    @Test
    public void preloadLeavesAnIdlePlayer() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("preload", "[]").last().getStatus());
        assertEquals("\"IDLE\"", answer("getState"));
        exec("preload", "[]");
        // END is the state a released player reaches.
        assertEquals("a second preload releases the first player", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void setUrlPreparesThenPlays() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("missing.mp3"), new IOException("unreadable"));
        exec("setUrl", "[\"missing.mp3\"]");
        // The IOException from setDataSource becomes an ERROR status and leaves the player idle.
        assertEquals("a source that can't be set is an error", status("ERROR"), page());
        assertEquals("\"IDLE\"", answer("getState"));
        assertEquals(PluginResult.Status.OK.ordinal(), exec("setUrl", "[\"" + URL + "\"]").last().getStatus());
        assertEquals(status("PREPARING"), page());
        play(100);
        assertEquals(status("STARTED"), page());
        assertEquals("1", answer("isPlaying"));
        assertEquals("60000", answer("getDuration"));
        play(1000);
        int position = Integer.parseInt(answer("getCurrentPosition"));
        play(1000);
        // Two 1000 ms steps show the position rising from a value above zero.
        assertTrue(position > 0 && Integer.parseInt(answer("getCurrentPosition")) > position);
    }

    @Test
    public void pausePlayAndStop() throws Exception {
        startPlaying(URL);
        exec("pause", "[]");
        assertEquals(status("PAUSED"), page());
        assertEquals("0", answer("isPlaying"));
        // While paused, the plugin answers 0 for the position as well as for isPlaying.
        assertEquals("0", answer("getCurrentPosition"));
        exec("play", "[]");
        assertEquals(status("STARTED"), page());
        ((Vitamio) host.getAppView().getPluginManager().getPlugin("Vitamio")).stop();
        assertEquals(status("STOPPED"), page());
    }

    @Test
    public void togglePausesResumesAndReloadsLive() throws Exception {
        startPlaying(URL);
        // Toggling the playing url in ONDEMAND mode pauses it, and a second toggle resumes it.
        exec("toggle", "[\"" + URL + "\", \"ONDEMAND\"]");
        assertEquals(status("PAUSED"), page());
        exec("toggle", "[\"" + URL + "\", \"ONDEMAND\"]");
        assertEquals(status("STARTED"), page());
        exec("pause", "[]");
        // From a pause, a LIVE toggle loads the given url afresh: first PREPARING, then the second
        // source's 30,000 ms duration.
        exec("toggle", "[\"" + URL2 + "\", \"LIVE\"]");
        assertEquals(status("PREPARING"), page());
        play(100);
        assertEquals("30000", answer("getDuration"));
    }

    @Test
    public void seekToIsRefusedWhenIdleAndPlaysOnOnceDone() throws Exception {
        exec("preload", "[]");
        // Seeking with no source set is refused with JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("seekTo", "[\"3000\"]").last().getStatus());
        startPlaying(URL);
        // A blank page clears the last url, so the STARTED check below can only come from the
        // seek.
        host.getAppView().loadUrl("about:blank");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("seekTo", "[\"3000\"]").last().getStatus());
        // Idling with no delay delivers the seek completion, after which playback goes on from at
        // least 3000 ms.
        play(0);
        assertEquals(status("STARTED"), page());
        assertTrue(Integer.parseInt(answer("getCurrentPosition")) >= 3000);
    }

    @Test
    public void releaseAnswersOkAndTheNextActionBuildsANewPlayer() throws Exception {
        startPlaying(URL);
        assertEquals(PluginResult.Status.OK.ordinal(), exec("release", "[]").results.get(0).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("pause", "[]").last().getStatus());
        assertEquals("0", answer("isPlaying"));
        // After release, pause and isPlaying answer without building a player; getState is the
        // first action that builds the second one.
        assertEquals(1, players.size());
        assertEquals("\"IDLE\"", answer("getState"));
        assertEquals(2, players.size());
    }

    @Test
    public void completionEndsAndPlayReloads() throws Exception {
        startPlaying(URL);
        // Idling through the full 60,000 ms completes playback, and play afterwards prepares the
        // source again.
        play(60000);
        assertEquals(status("END"), page());
        exec("play", "[]");
        assertEquals(status("PREPARING"), page());
        play(100);
        assertEquals(status("STARTED"), page());
    }

    @Test
    public void playerErrorReachesThePage() throws Exception {
        media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        startPlaying(URL);
        play(1000);
        int calls = host.pageCalls.size();
        // An error reports ERROR and then END as the last two page calls, in that order.
        assertEquals(Arrays.asList(status("ERROR"), status("END")), host.pageCalls.subList(calls - 2, calls));
    }

    @Test
    public void infoEventsReachThePage() throws Exception {
        // The underrun starts at 1000 ms and lasts 500 ms, giving BUFFER_START and then
        // BUFFER_END.
        media.scheduleBufferUnderrunAtOffset(1000, 500);
        startPlaying(URL);
        play(1000);
        assertEquals(status("BUFFER_START"), page());
        play(500);
        assertEquals(status("BUFFER_END"), page());
        host.getAppView().loadUrl("about:blank");
        // The file-open info event alone reaches the page as STARTED.
        shadowOf(players.get(0)).invokeInfoListener(io.vov.vitamio.MediaPlayer.MEDIA_INFO_FILE_OPEN_OK, 0);
        assertEquals(status("STARTED"), page());
    }

    @Test
    public void bufferingUpdatesSetTheBufferPercentage() throws Exception {
        startPlaying(URL);
        // The plugin's buffering listener is read from the android player's field and called with
        // 42 percent.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(players.get(0), "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(players.get(0), 42);
        assertEquals("\"42\"", answer("getBufferPercentage"));
    }

    @Test
    public void unknownActionIsNotSupported() throws Exception {
        PluginResult result = exec("rewind", "[]").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("\"vitamio.rewind is not a supported method.\"", result.getMessage());
    }

    @Test
    public void resetAndDestroyUnregisterTheMediaInfoReceiverUntilTheNextCall() throws Exception {
        String broadcast = "com.milarel.cordova.plugins.vitamio-broadcastVitamioMediaInfo";
        Vitamio vitamio = (Vitamio) host.getAppView().getPluginManager().getPlugin("Vitamio");
        exec("preload", "[]");
        // preload registers exactly one receiver for the broadcast.
        assertEquals(1, receivers(broadcast));
        vitamio.onReset();
        // onReset unregisters it; the getState that follows registers it again, and onDestroy
        // removes it once more.
        assertEquals(0, receivers(broadcast));
        exec("getState", "[]");
        vitamio.onDestroy();
        assertEquals(0, receivers(broadcast));
        assertEquals("destroy releases the player", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        exec("getState", "[]");
        // An action after onDestroy registers the receiver again.
        assertEquals(1, receivers(broadcast));
    }

    private long receivers(String action) {
        // Counts the registered receivers whose filter includes the action.
        return shadowOf(host.getApplication()).getRegisteredReceivers().stream()
            .filter(wrapper -> wrapper.intentFilter.hasAction(action)).count();
    }
}
