// Stand-in for the hybrid-app engine's SDK: the base class of a module, created with the engine's web view.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }
}
