/*
 * Stand-in for the APICloud engine's module base class (the engine is a host program that can't be
 * had here): the members the modules call, no more.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
    private static final String FS_SCHEME = "fs://";
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    /** fs:// is a folder of the app's own files; other paths are returned as they are. */
    public String makeRealPath(String path) {
        if (!path.startsWith(FS_SCHEME)) {
            return path;
        }
        File fs = new File(context().getFilesDir(), "fs");
        fs.mkdirs();
        return new File(fs, path.substring(FS_SCHEME.length())).getPath();
    }

    /** The engine calls this when the module's page closes. */
    protected void onClean() {
    }
}
