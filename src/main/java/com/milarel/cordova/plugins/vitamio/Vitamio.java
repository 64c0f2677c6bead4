/*
 * Plays audio streams in-process with a Vitamio MediaPlayer, and launches a separate VitamioMedia
 * activity for audio or video. execute dispatches on the action name: most actions create the
 * player lazily and then call methods that move it through a state kept in m_eState and mirrored
 * as the string mStatus. The player's listener callbacks, implemented by this class, advance that
 * state and push each change to the page through MediaPlayerAudio.onStatusUpdate. A broadcast
 * receiver registered on the first execute call forwards media-info broadcasts to the latest
 * callback, and that same callback receives the activity's result. Loading a URL is asynchronous:
 * setUrl starts preparation and onPrepared starts playback.
 */
package com.milarel.cordova.plugins.vitamio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vitamio extends CordovaPlugin implements MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnErrorListener {
    private static final String TAG = "VitamioPlugin";

    public static final String ACTION_PLAY_AUDIO = "playAudio";
    public static final String ACTION_PLAY_VIDEO = "playVideo";
    private static final String MEDIA = "media";

    /**
     * Request code that onActivityResult matches to recognise the result of the media activity.
     */
    private static final int ACTIVITY_CODE_PLAY_MEDIA = 7;

    private MediaPlayer mMediaPlayer;
    private String path;
    public Vitamio service;
    private boolean monitorBuffering = false;
    /**
     * Status string returned by getState and sent to the page. It is empty until the first player
     * is created, and is then set by each transition to IDLE, INITIALIZED, PREPARING, PREPARED,
     * STARTED, PAUSED, STOPPED or END.
     */
    private String mStatus = "";
    /**
     * Null until preloadAudio first sets it to MPS_IDLE. seekTo and the switches in audioplay,
     * pause and stop read it.
     */
    private MP_STATES m_eState;
    /**
     * Last percentage from onBufferingUpdate. It is kept after the player is released and is
     * returned as a string by getBufferPercentage.
     */
    private int percentage = 0;

    /**
     * Overwritten on every execute call, so broadcast updates and the media activity's result go
     * to the most recent caller's callback.
     */
    private CallbackContext callbackContext;
    /**
     * Registered once, on the first execute call. removeMediaListener clears it, so a later call
     * registers a new one.
     */
    private BroadcastReceiver receiver;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success = false;
        this.callbackContext = callbackContext;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milarel.cordova.plugins.vitamio-broadcastVitamioMediaInfo");

        // The receiver is created and registered only while the field is null, so repeated calls
        // do not stack registrations.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateMediaInfo(intent);
                }
            };

            cordova.getActivity().registerReceiver(this.receiver, intentFilter);
        }

        // For every other action, including play, setUrl, toggle, seekTo and the duration and
        // position queries, an idle player is created if none exists. Those branches can therefore
        // use mMediaPlayer without a null check.
        if (
            !action.equals("preload") &&
                !ACTION_PLAY_VIDEO.equals(action) &&
                !action.equals("isPlaying") &&
                !action.equals("pause")
            ) {
            if (mMediaPlayer == null) {
                preloadAudio();
            }
        }

        if (action.equals("play")) {
            Log.e(TAG, "plugin started ");
            this.audioplay();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("pause")) {
            Log.e(TAG, "Pause started ");
            this.pause();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("preload")) {
            Log.e(TAG, "preload plugin started ");
            // A player that already exists is released before the new one replaces it.
            this.releaseMediaPlayer();
            this.preloadAudio();
            Log.e(TAG, "preload send status ");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("setUrl")) {
            this.path = args.getString(0);
            Log.e(TAG, "plugin started ");
            this.setUrl();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("isPlaying")) {
            Log.e(TAG, "plugin started ");
            // Sends 1 while playing, otherwise 0, also when there is no player.
            callbackContext.success((mMediaPlayer == null || !mMediaPlayer.isPlaying()) ? 0 : 1);
        } else if (action.equals("getCurrentPosition")) {
            Log.e(TAG, "plugin started ");
            // The position is a long cast to int. 0 is sent whenever the player is not playing,
            // including while it is paused.
            if (mMediaPlayer.isPlaying()) {
                callbackContext.success((int) mMediaPlayer.getCurrentPosition());
            } else {
                callbackContext.success(0);
            }
        } else if (action.equals("seekTo")) {
            Log.e(TAG, "plugin started ");
            this.seekTo(args.getString(0), callbackContext);
        } else if (action.equals("getDuration")) {
            Log.e(TAG, "plugin started ");
            // The duration is cast from long to int, as in getCurrentPosition.
            callbackContext.success((int) mMediaPlayer.getDuration());
        } else if (action.equals("toggle")) {
            Log.e(TAG, "plugin started ");
            // The path is replaced before the state check, so a later play or setUrl uses this URL
            // even when this call only pauses.
            this.path = args.getString(0);
            String type = args.getString(1);
            Log.e(TAG, "type : " + type);
            if (mMediaPlayer.isPlaying()) {
                this.pause();
            } else {
                // ONDEMAND resumes through audioplay and keeps a paused player's position. Any
                // other type reloads through setUrl, which resets the player and prepares the URL
                // again.
                if (type.equals("ONDEMAND")) {
                    this.audioplay();
                } else {
                    this.setUrl();
                }
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("getState")) {
            Log.e(TAG, "plugin started ");
            callbackContext.success(this.getState());
        } else if (action.equals("release")) {
            this.releaseMediaPlayer();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("getBufferPercentage")) {
            Log.e(TAG, "plugin started ");
            // Sent as a string, unlike the integer results of the other queries.
            callbackContext.success(Integer.toString(this.percentage));
        } else if (ACTION_PLAY_VIDEO.equals(action) || ACTION_PLAY_AUDIO.equals(action)) {
            JSONObject options;

            try {
                // The options object is the second argument. Without it the caller gets
                // JSON_EXCEPTION and nothing is launched.
                options = args.getJSONObject(1);
            } catch (JSONException e) {
                Log.e("PhoneGapLog", "Share Plugin: Error: " + PluginResult.Status.JSON_EXCEPTION);
                e.printStackTrace();

                PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
                callbackContext.sendPluginResult(result);
                return false;
            }

            // The in-process player is released before the separate activity takes over playback.
            this.releaseMediaPlayer();
            // Only this branch sets success to true. The other branches report through the
            // callback and return false.
            success = ACTION_PLAY_AUDIO.equals(action) ? playAudio(args.getString(0), options) : playVideo(args.getString(0), options);
        } else {
            success = false;
            callbackContext.error("vitamio." + action + " is not a supported method.");
        }

        return success;
    }

    /**
     * Seeks only from states in which the player holds a prepared source. The time string is
     * parsed as a long in the unit of getCurrentPosition, and playback restarts in onSeekComplete.
     * Any other state answers with JSON_EXCEPTION as a failure status.
     */
    private void seekTo(String time, CallbackContext callbackContext) {

        if (m_eState == MP_STATES.MPS_PREPARED || m_eState == MP_STATES.MPS_STARTED || m_eState == MP_STATES.MPS_PAUSED || m_eState == MP_STATES.MPS_PLAYBACK_COMPLETED) {
            mMediaPlayer.seekTo(Long.valueOf(time));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Null-safe. Clearing the field makes the next execute that needs a player build a fresh one.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Builds a new player with this plugin as each listener and leaves it idle with no source, so
     * setUrl must set the path and prepare it. execute calls it when no player exists, and preload
     * calls it after releasing the old player.
     */
    private void preloadAudio() {
        io.vov.vitamio.Vitamio.isInitialized(cordova.getActivity());
        mMediaPlayer = new MediaPlayer(cordova.getActivity());
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        // This replaces the info listener set above; the events it does not handle go on to the
        // class's own onInfo, with its buffering events.
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d("MEDIA STATUS", String.valueOf(what));
                switch (what) {

                    // file opened: set up the audio track
                    case MediaPlayer.MEDIA_INFO_FILE_OPEN_OK:
                        Log.d("XXX", ">>>>>>>>>>>>>>>>>>>>>>>> onInfo: MEDIA_INFO_FILE_OPEN_OK");
                        // The buffer size returned by audioTrackInit is handed straight to
                        // audioInitedOk.
                        long buffersize = mMediaPlayer.audioTrackInit();
                        mMediaPlayer.audioInitedOk(buffersize);
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
                            }
                        });
                        break;
                    default:
                        return Vitamio.this.onInfo(mp, what, extra);
                }
                return true;
            }
        });
        m_eState = MP_STATES.MPS_IDLE;
        mStatus = "IDLE";
    }

    /**
     * Turns buffering start and end into BUFFER_START and BUFFER_END page updates without changing
     * m_eState. It returns true for every code, so each one is reported as handled.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('BUFFER_START')");
                    }
                });
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('BUFFER_END')");
                    }
                });
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Playback always restarts after a seek. Seeking a paused player, for example, resumes it and
     * sends STARTED.
     */
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("VID_PLAYER", "Seek Complete. Current Position: " + mp.getCurrentPosition());
        m_eState = MP_STATES.MPS_STARTED;
        mStatus = "STARTED";
        mp.start();
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
            }
        });
    }

    /**
     * Runs once the prepareAsync call from setUrl finishes. Playback starts at once, so preparing
     * a URL is enough to play it.
     */
    public void onPrepared(MediaPlayer mp) {
        m_eState = MP_STATES.MPS_PREPARED;
        mStatus = "PREPARED";
        mMediaPlayer.start();
        m_eState = MP_STATES.MPS_STARTED;
        mStatus = "STARTED";
        // The runnable reads mStatus when it runs, and STARTED has already replaced PREPARED, so
        // the page is sent STARTED.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
            }
        });
    }

    /**
     * Drops the tracked state to idle without resetting the player, so a following audioplay goes
     * through setUrl, which resets and reloads it. The page gets ERROR rather than the mStatus
     * value. setUrl also calls this directly when setting the source fails.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        m_eState = MP_STATES.MPS_IDLE;
        mStatus = "IDLE";
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('ERROR')");
            }
        });
        return false;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.percentage = percent;
    }

    /**
     * Marks the end state. audioplay answers that state by loading the URL again from the start.
     */
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion called");
        m_eState = MP_STATES.MPS_END;
        mStatus = "END";
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
            }
        });
    }

    @Override
    public void onDestroy() {
        // The broadcast receiver is removed and the player released.
        this.removeMediaListener();
        this.releaseMediaPlayer();
    }

    @Override
    public void onReset() {
        this.removeMediaListener();
    }

    /**
     * Returns the status string, which is empty before any player has been created.
     */
    public String getState() {
        return mStatus;
    }

    /**
     * Loads this.path into the existing player: resets it to idle, sets the data source, then
     * starts asynchronous preparation, after which onPrepared starts playback. A player must
     * already be in mMediaPlayer; execute's lazy creation provides one for the actions that reach
     * here.
     */
    public void setUrl() {
        this.bringToIdleState();

        try {
            mMediaPlayer.setDataSource(this.path);
            m_eState = MP_STATES.MPS_INITIALIZED;
            mStatus = "INITIALIZED";
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If setDataSource threw, the player is idle: the page is sent ERROR, as for any player
        // error, and nothing is prepared.
        if (m_eState != MP_STATES.MPS_INITIALIZED) {
            this.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // PREPARING is sent now. Later updates come from the player's listeners.
        mMediaPlayer.prepareAsync();
        m_eState = MP_STATES.MPS_PREPARING;
        mStatus = "PREPARING";
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
            }
        });
    }

    /**
     * Stops a playing player before the reset. With no player it does nothing, and m_eState keeps
     * its value.
     */
    private void bringToIdleState() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            m_eState = MP_STATES.MPS_IDLE;
            mStatus = "IDLE";
        }
    }

    /**
     * Picks the start path from the tracked state. Idle and ended players load and prepare the URL
     * through setUrl, while stopped and paused ones resume where they were. Initialized,
     * preparing, prepared or already started players are left alone, so repeating play while a
     * load is running does not restart it.
     */
    public void audioplay() {
        Log.e(TAG, "play started " + m_eState);
        switch (m_eState) {
            case MPS_IDLE:
                this.setUrl();
                break;
            case MPS_STOPPED:
                /* 如果已启动，则继续播放 */
                mMediaPlayer.start();
                m_eState = MP_STATES.MPS_STARTED;
                mStatus = "STARTED";
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
                    }
                });
                break;
            case MPS_PAUSED:
                /* 如果已启动，则继续播放 */
                mMediaPlayer.start();
                m_eState = MP_STATES.MPS_STARTED;
                mStatus = "STARTED";
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
                    }
                });
                break;
            case MPS_END:
                // After setUrl the case falls through to the default break, which does nothing
                // more.
                this.setUrl();
            default:
                break;
        }
    }

    public void pause() {
        // Only a started player is paused. Any other state, or no player, is ignored and sends no
        // status update.
        if (mMediaPlayer == null) {
            return;
        }
        switch (m_eState) {
            case MPS_STARTED:
                mMediaPlayer.pause();
                m_eState = MP_STATES.MPS_PAUSED;
                mStatus = "PAUSED";
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
                    }
                });
        }
    }

    /**
     * Stops only a started player and leaves MPS_STOPPED, a state from which audioplay calls start
     * again.
     */
    public void stop() {
        switch (m_eState) {
            case MPS_STARTED:
                mMediaPlayer.stop();
                m_eState = MP_STATES.MPS_STOPPED;
                mStatus = "STOPPED";
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:MediaPlayerAudio.onStatusUpdate('" + mStatus + "')");
                    }
                });
        }
    }

    /**
     * Unlike releaseMediaPlayer, this expects a player to exist.
     */
    public void release() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * To create a JSON representation of a status
     *
     * @param status      <code>String</code> status of media being played
     * @return <code>String</code> JSON representation of the status object
     */
    private String createStatusEvent(String status) {
        JSONObject obj = new JSONObject();
        try {
            addStatus(status, obj);
        } catch (JSONException e) {
            // A serialization failure is rethrown unchecked, with the JSONException as its cause.
            throw new RuntimeException("Status could not be serialized to json", e);
        }
        return obj.toString();
    }

    private void addStatus(String status, JSONObject obj) throws JSONException {
        obj.put("status", status);
    }

    /**
     * If unregistering throws, the error is logged and the field keeps the receiver.
     */
    private void removeMediaListener() {
        if (this.receiver != null) {
            try {
                cordova.getActivity().unregisterReceiver(this.receiver);
                this.receiver = null;
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering media receiver: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Each broadcast becomes a JSON update on the latest callback. The callback is kept open so
     * that later broadcasts can use it too.
     */
    private void updateMediaInfo(Intent mediaIntent) {
        JSONObject obj = getMediaInfo(mediaIntent);
        this.sendUpdate(obj, true);
    }

    /**
     * Create a new plugin result and send it back to JavaScript
     *
     * @param info                 a JSONObject containing the media information
     */
    private void sendUpdate(JSONObject info, boolean keepCallback) {
        // No update is sent before an execute call has stored a callback.
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            result.setKeepCallback(keepCallback);
            this.callbackContext.sendPluginResult(result);
        }
    }

    /**
     * The object always holds action and isDone set to false. pos is added only when the broadcast
     * carries it, formatted by getTimeString.
     */
    private JSONObject getMediaInfo(Intent mediaIntent) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", mediaIntent.getStringExtra("action"));
            if (mediaIntent.hasExtra("pos"))
                obj.put("pos", getTimeString(mediaIntent.getIntExtra("pos", -1)));
            obj.put("isDone", false);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return obj;
    }

    /**
     * Marks the options as audio and launches the same VitamioMedia activity that video uses, with
     * the type carried along in the intent extras. The caller's options object is modified in
     * place.
     */
    private boolean playAudio(String file, JSONObject options) throws JSONException {
        options.put("type", "audio");
        return play(VitamioMedia.class, file, options);
    }

    private boolean playVideo(String file, JSONObject options) throws JSONException {
        options.put("type", "video");
        return play(VitamioMedia.class, file, options);
    }

    /**
     * Launches activityClass on the UI thread with mediaUrl, plus every String or Boolean option,
     * as intent extras. Values of other JSON types, such as numbers or nested objects, are
     * skipped. It returns true as soon as the launch is posted, and the outcome arrives later in
     * onActivityResult under ACTIVITY_CODE_PLAY_MEDIA.
     */
    private boolean play(final Class activityClass, final String url, final JSONObject options) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent streamIntent = new Intent(cordova.getActivity().getApplicationContext(), activityClass);
                Bundle extras = new Bundle();
                extras.putString("mediaUrl", url);

                if (options != null) {
                    Iterator<String> optKeys = options.keys();

                    while (optKeys.hasNext()) {
                        try {
                            String optKey = optKeys.next();
                            // Options are copied after mediaUrl, so an option named mediaUrl with
                            // a string value replaces the URL.
                            if (options.get(optKey).getClass().equals(String.class)) {
                                extras.putString(optKey, (String) options.get(optKey));
                                Log.v(TAG, "Added option: " + optKey + " -> " + options.get(optKey));
                            } else if (options.get(optKey).getClass().equals(Boolean.class)) {
                                extras.putBoolean(optKey, (Boolean) options.get(optKey));
                                Log.v(TAG, "Added option: " + optKey + " -> " + options.get(optKey));
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException while trying to read options. Skipping option.");
                        }
                    }

                    streamIntent.putExtras(extras);
                }

                // Passing this plugin as the result handler routes the activity's result to
                // onActivityResult below.
                cordova.startActivityForResult(Vitamio.this, streamIntent, ACTIVITY_CODE_PLAY_MEDIA);
            }
        });

        return true;
    }

    /**
     * Formats milliseconds as hh:mm:ss and drops the remainder below a second. For example,
     * 3723500 gives 1 hour, 2 minutes and 3 seconds, so 01:02:03. Hours do not wrap at 24, so
     * 90000000 gives 25:00:00.
     */
    private String getTimeString(int millis) {
        StringBuffer buf = new StringBuffer();

        // -1 is the default the callers pass to getIntExtra, and it is shown as zero time.
        if (millis == -1) {
            return "00:00:00";
        }

        int hours = millis / (1000 * 60 * 60);
        int minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

        buf.append(String.format("%02d", hours)).append(":").append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));

        return buf.toString();
    }

    /**
     * Called when the video view exits.
     *
     * @param requestCode     The request code originally supplied to startActivityForResult(),
     *                        allowing you to identify who this result came from.
     * @param resultCode      The integer result code returned by the child activity through its setResult().
     * @param intent          An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);

        // Only results for the media activity are handled; other request codes are ignored.
        if (ACTIVITY_CODE_PLAY_MEDIA == requestCode) {
            JSONObject obj = new JSONObject();

            // RESULT_OK goes to success with isDone set to true, and RESULT_CANCELED goes to error
            // with any message. Other result codes send nothing. Both handled cases include pos
            // when the activity returned it.
            if (Activity.RESULT_OK == resultCode) {
                try {
                    obj.put("isDone", true);
                    if (intent.hasExtra("pos"))
                        obj.put("pos", getTimeString(intent.getIntExtra("pos", -1)));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                callbackContext.success(obj);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    // A cancelled activity may return no intent, so its extras are read only when
                    // one is present.
                    if (intent != null) {
                        if (intent.hasExtra("message"))
                            obj.put("message", intent.getStringExtra("message"));
                        if (intent.hasExtra("pos"))
                            obj.put("pos", getTimeString(intent.getIntExtra("pos", -1)));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                callbackContext.error(obj);
            }
        }
    }

    /**
     * Tracks the player's lifecycle for the dispatch in audioplay, pause, stop and seekTo. The
     * page sees the separate mStatus string instead.
     */
    enum MP_STATES {
        MPS_IDLE,
        MPS_INITIALIZED,
        MPS_PREPARING,
        MPS_PREPARED,
        MPS_STARTED,
        MPS_STOPPED,
        MPS_PAUSED,
        MPS_PLAYBACK_COMPLETED,
        MPS_ERROR,
        MPS_SEEKING,
        MPS_END;

        @Override
        public String toString() {
            String retval = null;
            switch (this) {
                case MPS_IDLE:
                    retval = "MPS_IDLE";
                    break;
                case MPS_INITIALIZED:
                    retval = "MPS_INITIALIZED";
                    break;
                case MPS_PREPARED:
                    retval = "MPS_PREPARED";
                    break;
                case MPS_STOPPED:
                    retval = "MPS_STOPPED";
                    break;
                case MPS_PAUSED:
                    retval = "MPS_PAUSED";
                    break;
                case MPS_PLAYBACK_COMPLETED:
                    retval = "MPS_PLAYBACK_COMPLETED";
                    break;
                case MPS_ERROR:
                    retval = "MPS_PLAYBACK_COMPLETED";
                    break;
                case MPS_END:
                    retval = "MPS_END";
                    break;
                default:
                    break;
            }
            return retval;
        }
    }
}
