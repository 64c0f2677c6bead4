/*
 * Runs the whole video round trip. The plugin's playVideo action starts VitamioMedia for a result.
 * The test builds that activity from the started intent and advances the main looper to play it.
 * It then hands the player's result back to the host, so the plugin's callback gets the final
 * answer. Positions reach the page formatted as hours, minutes and seconds.
 */
package com.milarel.cordova.plugins.vitamio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.milarel.PluginHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The player activity: started by the plugin, its news and result sent back to it. */
@RunWith(RobolectricTestRunner.class)
public class VitamioMediaTest {
    private static final String URL = "http://localhost/film.mp4";

    private MediaInfo media;
    private PluginHost host;
    private PluginHost.Callback callback;
    private IntentForResult started;

    @Before
    public void setUp() {
        // Duration 4,000,000 ms and preparation delay 0, so the source is ready as soon as the
        // looper idles.
        media = new MediaInfo(4000000, 0);
        // Must be registered before any player sets this URL as its source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        host = Robolectric.buildActivity(PluginHost.class).setup().get();
    }

    private ActivityController<VitamioMedia> playVideo() throws Exception {
        callback = host.exec("Vitamio", "playVideo", "[\"" + URL + "\", {}]");
        // Kept so that finish can hand the result back against the same request.
        started = shadowOf(host).getNextStartedActivityForResult();
        ActivityController<VitamioMedia> player = Robolectric.buildActivity(VitamioMedia.class, started.intent).setup();
        // Idling with no delay lets the prepare finish, so onPrepared starts playback and
        // broadcasts play to the plugin.
        play(0);
        return player;
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands the player's result to the host, as Android does once the player has finished. */
    private PluginResult finish(Activity player) {
        assertTrue(player.isFinishing());
        // Android delivers a result only after the activity finishes; receiveResult matches the
        // stored intent to the plugin's request code.
        shadowOf(host).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        return callback.last();
    }

    @Test
    public void playVideoAndPlayAudioStartThePlayerWithTheirOptions() throws Exception {
        host.exec("Vitamio", "playVideo", "[\"" + URL + "\", {\"title\": \"T\", \"autoClose\": true, \"count\": 3}]");
        IntentForResult video = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, video.requestCode);
        assertEquals(VitamioMedia.class.getName(), video.intent.getComponent().getClassName());
        Bundle extras = video.intent.getExtras();
        assertEquals(URL, extras.getString("mediaUrl"));
        assertEquals("video", extras.getString("type"));
        assertEquals("T", extras.getString("title"));
        assertTrue(extras.getBoolean("autoClose"));
        // Only the known options, such as title and autoClose, are copied into the extras.
        assertFalse(extras.containsKey("count"));

        host.exec("Vitamio", "playAudio", "[\"" + URL + "\", {}]");
        assertEquals("audio", shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra("type"));

        PluginHost.Callback refused = host.exec("Vitamio", "playVideo", "[\"" + URL + "\", \"not an object\"]");
        // Options that are not a JSON object are refused with JSON_EXCEPTION before any activity
        // starts.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), refused.last().getStatus());
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void playbackIsReportedUntilItCompletes() throws Exception {
        ActivityController<VitamioMedia> player = playVideo();
        // The play update keeps the callback open for later updates and the final result.
        assertTrue(callback.last().getKeepCallback());
        assertEquals("{\"action\":\"play\",\"pos\":\"00:00:00\",\"isDone\":false}", callback.last().getMessage());

        // Idling through the whole 4,000,000 ms reaches completion, so the player finishes with
        // RESULT_OK.
        play(4000000);
        PluginResult result = finish(player.get());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // 4,000,000 ms is 4000 s, which is 1 h 6 min 40 s, hence 01:06:40.
        assertEquals("{\"isDone\":true,\"pos\":\"01:06:40\"}", result.getMessage());
    }

    @Test
    public void pauseIsReportedAndBackCancelsAtThePosition() throws Exception {
        ActivityController<VitamioMedia> player = playVideo();
        // 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, shown as 01:02:05. play(0) then lets the pause
        // broadcast reach the plugin.
        play(3725000);
        player.pause();
        play(0);
        assertEquals("{\"action\":\"pause\",\"pos\":\"01:02:05\",\"isDone\":false}", callback.last().getMessage());

        player.get().onBackPressed();
        PluginResult result = finish(player.get());
        // Back finishes with RESULT_CANCELED, which the plugin answers as an ERROR carrying only
        // the position.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("{\"pos\":\"01:02:05\"}", result.getMessage());
    }

    @Test
    public void playerErrorCancelsWithAMessage() throws Exception {
        // An error with what 1 and extra -1004 at 2000 ms; the message quotes both codes, and the
        // position reads 00:00:02.
        media.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ActivityController<VitamioMedia> player = playVideo();
        play(2000);
        PluginResult result = finish(player.get());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        JSONObject error = new JSONObject(result.getMessage());
        assertTrue(error.getString("message").contains("error 1 (-1004)"));
        assertEquals("00:00:02", error.getString("pos"));
    }
}
