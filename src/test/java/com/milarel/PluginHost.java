package com.milarel;

import android.os.Bundle;
import android.util.Xml;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The test host: a Cordova app's activity whose configuration also holds the features that
 * plugin.xml declares, as `cordova plugin add` puts them into an app's config.xml.
 */
public class PluginHost extends CordovaActivity {
    /** Each url the page was sent, in order. */
    public final List<String> pageCalls = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        try (FileReader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(xml);
            pluginEntries.addAll(parser.getPluginEntries());
        } catch (Exception e) {
            throw new IllegalStateException("plugin.xml could not be read", e);
        }
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        return new SystemWebViewEngine(new SystemWebView(this) {
            @Override
            public void loadUrl(String url) {
                pageCalls.add(url);
                super.loadUrl(url);
            }
        }, preferences);
    }

    public CordovaWebView getAppView() {
        return appView;
    }

    /** Runs an action on the plugin that Cordova's PluginManager holds for the service. */
    public Callback exec(String service, String action, String args) throws JSONException {
        Callback callback = new Callback(appView);
        appView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** A callback that keeps each result the page would receive. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            if (!isFinished()) {
                results.add(result);
            }
            super.sendPluginResult(result);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }
    }
}
