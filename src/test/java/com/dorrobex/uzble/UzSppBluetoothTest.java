package com.dorrobex.uzble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module's jobs, called as the engine calls them, with Robolectric's shadows as the radio. */
@RunWith(RobolectricTestRunner.class)
public class UzSppBluetoothTest {
    private BluetoothAdapter adapter;
    private UzSppBluetooth module;

    @Before
    public void setUp() {
        UzSppBluetooth.uzContextList.clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        module = new UzSppBluetooth(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    /** Calls a module method with the given parameters; the callbacks it gets land in the list. */
    private static UZModuleContext call(String params, List<String> results) throws Exception {
        return new UZModuleContext(new JSONObject(params), (ret, delete) -> results.add(ret.toString()));
    }

    @Test
    public void initBluetoothTurnsTheAdapterOn() throws Exception {
        List<String> results = new ArrayList<>();
        module.jsmethod_initBluetooth(call("{}", results));
        assertEquals("[{\"status\":true,\"flag\":0}]", results.toString());
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }
}
