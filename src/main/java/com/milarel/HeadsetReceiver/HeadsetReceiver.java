/*
 * Bridges Android headset plug broadcasts to the web page. A register call builds an inner
 * receiver filtered on the headset-plug action and registers it with the Cordova activity. An
 * unregister call removes it, and onDestroy removes any receiver still held. On each broadcast the
 * receiver reads the state extra and, for 0 or 1, passes UNPLUGGED or PLUGGED to
 * headsetreceiver.onHeadsetStatusUpdate in the page.
 */
package com.milarel.HeadsetReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HeadsetReceiver extends CordovaPlugin {
    public static final String ACTION_REGISTER_HEADSET_LISTENER = "registerHeadsetListener";
    public static final String ACTION_UNREGISTER_HEADSET_LISTENER = "unregisterHeadsetListener";

    private HeadsetBroadcastReceiver receiver;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success = true;

        // Any exception from registering or unregistering is caught and sent to the caller's error
        // callback, and execute then returns false.
        try {
            if (ACTION_REGISTER_HEADSET_LISTENER.equals(action)) {
                // A new register call first unregisters the receiver that the field still holds,
                // so only one receiver is ever registered.
                if (receiver != null) {
                    cordova.getActivity().unregisterReceiver(this.receiver);
                }
                receiver = new HeadsetBroadcastReceiver(callbackContext);
                cordova.getActivity().registerReceiver(this.receiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
            } else if (ACTION_UNREGISTER_HEADSET_LISTENER.equals(action)) {
                cordova.getActivity().unregisterReceiver(this.receiver);
                this.receiver = null;

            } else {
                // An unknown action reports an error but still returns true, because success is
                // cleared only in the catch block.
                callbackContext.error("Invalid action");
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            success = false;
        }

        return success;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            cordova.getActivity().unregisterReceiver(this.receiver);
        }
    }

    public class HeadsetBroadcastReceiver extends BroadcastReceiver {

        private CallbackContext ctx = null;

        public HeadsetBroadcastReceiver(CallbackContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            if(intent.getAction().equals("android.intent.action.HEADSET_PLUG")){
		// The extra defaults to -1 when it is absent, which falls to the default case and is only
		// logged.
		int state = intent.getIntExtra("state", -1);
		switch (state) {
		case 0:
	        	Log.d("", "Headset is unplugged");
                    // The status reaches the page by evaluating a JavaScript call in the webview,
                    // posted to the UI thread, rather than through the stored callback context.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:headsetreceiver.onHeadsetStatusUpdate('UNPLUGGED')");
                        }
                    });
		    break;
		case 1:
	        	Log.d("", "Headset is plugged");
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:headsetreceiver.onHeadsetStatusUpdate('PLUGGED')");
                        }
                    });
		    break;
		default:
	        	Log.d("", "I have no idea what the headset state is");
              }
	    }
        }
    }
}
