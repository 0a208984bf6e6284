/*
 * Stand-in for the APICloud engine's call context (the engine is a host program that can't be had
 * here): the JSON arguments of one JS call, and its callback, which success and error answer.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

public class UZModuleContext {

    /** The script's callback: err is null for a success. */
    public interface Callback {
        void answer(JSONObject ret, JSONObject err, boolean delete);
    }

    private final UZWebView webView;
    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(UZWebView webView, JSONObject args, Callback callback) {
        this.webView = webView;
        this.args = args;
        this.callback = callback;
    }

    public Context getContext() {
        return webView.getContext();
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public double optDouble(String name) {
        return args.optDouble(name);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.answer(ret, err, delete);
    }
}
