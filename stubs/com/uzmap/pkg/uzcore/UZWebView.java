// Stand-in for the hybrid-app engine's SDK: the engine's web view, here only the Context it runs in.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
