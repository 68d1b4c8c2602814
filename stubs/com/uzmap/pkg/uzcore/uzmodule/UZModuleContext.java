// Stand-in for the hybrid-app engine's SDK: one JavaScript call, its parameters and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    /** Whoever made the call: gets each result, and whether the callback is done with. */
    public interface Callback {
        void onResult(JSONObject ret, boolean delete);
    }

    private final JSONObject mParams;
    private final Callback mCallback;

    public UZModuleContext(JSONObject params, Callback callback) {
        mParams = params;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public void success(JSONObject ret, boolean delete) {
        mCallback.onResult(ret, delete);
    }
}
