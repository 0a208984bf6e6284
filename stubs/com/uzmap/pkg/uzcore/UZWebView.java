/*
 * Stand-in for the APICloud engine's web view. The engine is a host program that can't be had
 * here; this only carries the app's Context to the modules created with it.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
