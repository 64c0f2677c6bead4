/*
 * Plays one media source on a full-screen SurfaceView and reports back to the plugin that started
 * it. onCreate registers the activity as the player's prepared, completion and error listener and
 * starts an asynchronous prepare. onPrepared starts playback. Completion, an error or back all end
 * in finishWithPosition, which reads the player's position before finishing, so these paths must
 * run before onDestroy releases and clears mMediaPlayer.
 */
package com.milarel.cordova.plugins.vitamio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

/**
 * Full-screen player that the Vitamio plugin starts for a result to play the mediaUrl extra, video
 * or audio. Playback starts and pauses are broadcast to the plugin with the position in ms, and the
 * activity finishes with the position reached: RESULT_OK on completion, RESULT_CANCELED on an error
 * (with a message) or on back.
 */
public class VitamioMedia extends Activity implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    SurfaceHolder.Callback {
    private static final String TAG = "VitamioMedia";

    /**
     * The plugin's receiver must filter on this exact string to get the play and pause reports.
     */
    public static final String ACTION_MEDIA_INFO = "com.milarel.cordova.plugins.vitamio-broadcastVitamioMediaInfo";

    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);

        io.vov.vitamio.Vitamio.isInitialized(this);
        mMediaPlayer = new MediaPlayer(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(getIntent().getStringExtra("mediaUrl"));
            // Preparation finishes later in onPrepared; if setDataSource throws, the activity
            // finishes at once with a message naming the URL.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            this.finishWithError("Cannot play " + getIntent().getStringExtra("mediaUrl") + ": " + e.getMessage());
        }
    }

    public void onPrepared(MediaPlayer mp) {
        mp.start();
        this.broadcastMediaInfo("play");
    }

    public void onCompletion(MediaPlayer mp) {
        this.finishWithPosition(RESULT_OK, new Intent());
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.finishWithError("Media player error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the player does not also call onCompletion
        // and finish a second time with RESULT_OK.
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finishWithPosition(RESULT_CANCELED, new Intent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and reports only while actually playing, so a pause during preparation sends no
        // broadcast.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            this.broadcastMediaInfo("pause");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            // The null check covers a surface destroyed after onDestroy has cleared the field.
            mMediaPlayer.setDisplay(null);
        }
    }

    private void broadcastMediaInfo(String action) {
        Intent intent = new Intent(ACTION_MEDIA_INFO);
        // Delivery is limited to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("action", action);
        // The position in ms is narrowed to int, which holds up to about 24.8 days of playback.
        intent.putExtra("pos", (int) mMediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void finishWithError(String message) {
        Intent intent = new Intent();
        intent.putExtra("message", message);
        this.finishWithPosition(RESULT_CANCELED, intent);
    }

    private void finishWithPosition(int resultCode, Intent intent) {
        // Callers put their own extras, such as message, in first; the position reached is then
        // added to every result.
        intent.putExtra("pos", (int) mMediaPlayer.getCurrentPosition());
        setResult(resultCode, intent);
        finish();
    }
}
