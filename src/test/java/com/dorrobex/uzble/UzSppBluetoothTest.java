package com.dorrobex.uzble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

/** The module's jobs, called as the engine calls them, with Robolectric's shadows as the radio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSppDevice.class)
public class UzSppBluetoothTest {
    private static final String MAC = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private BluetoothDevice paired;
    private UzSppBluetooth module;

    @Before
    public void setUp() {
        UzSppBluetooth.uzContextList.clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        paired = adapter.getRemoteDevice(MAC);
        shadowOf(paired).setName("SPP");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        module = new UzSppBluetooth(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    /** Calls a module method with the given parameters; the callbacks it gets land in the list. */
    private static UZModuleContext call(String params, List<String> results) throws Exception {
        return new UZModuleContext(new JSONObject(params), (ret, delete) -> results.add(ret.toString()));
    }

    /** Runs the main looper until the list holds size results, or a bounded time has passed. */
    private static void await(List<String> results, int size) throws InterruptedException {
        for (int i = 0; i < 300 && results.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** initBluetooth, discovery of the paired device by name and connect to it: returns connect's callbacks. */
    private List<String> connectPaired() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        module.jsmethod_discovery(call("{\"name\":\"SPP\"}", new ArrayList<>()));
        List<String> connect = new ArrayList<>();
        module.jsmethod_connect(call("{\"mac\":\"" + MAC + "\"}", connect));
        await(connect, 1);
        return connect;
    }

    private BluetoothSocket socket() throws Exception {
        return paired.createRfcommSocketToServiceRecord(ConnetBluetoothManager.uuid);
    }

    @Test
    public void initBluetoothTurnsTheAdapterOn() throws Exception {
        List<String> results = new ArrayList<>();
        module.jsmethod_initBluetooth(call("{}", results));
        assertEquals("[{\"status\":true,\"flag\":0}]", results.toString());
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }

    @Test
    public void disconnectReportsClosedLinkOrNothingToClose() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        List<String> nothing = new ArrayList<>();
        module.jsmethod_disconnect(call("{}", nothing));
        await(nothing, 1);
        assertEquals("[{\"status\":false,\"flag\":8}]", nothing.toString());

        connectPaired();
        List<String> closed = new ArrayList<>();
        module.jsmethod_disconnect(call("{}", closed));
        await(closed, 1);
        assertEquals("[{\"status\":true,\"flag\":7}]", closed.toString());
    }

    @Test
    public void receivedDataArrivesOnTheConnectCallback() throws Exception {
        List<String> connect = connectPaired();
        shadowOf(socket()).getInputStreamFeeder().write("OK".getBytes(StandardCharsets.UTF_8));
        await(connect, 2);
        assertEquals("{\"status\":true,\"flag\":9,\"data\":\"OK\"}", connect.get(1));
    }

    @Test
    public void connectCallsTheA2dpBinderWithTheDevice() throws Exception {
        List<BluetoothDevice> a2dp = Collections.synchronizedList(new ArrayList<>());
        ShadowServiceManager.addBinderService("bluetooth_a2dp", IBluetoothA2dp.class, new IBluetoothA2dp.Stub() {
            @Override
            public boolean connect(BluetoothDevice device) {
                return a2dp.add(device);
            }
        });
        try {
            connectPaired();
            for (int i = 0; i < 300 && a2dp.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonList(paired), a2dp);
        } finally {
            ShadowServiceManager.setServiceAvailability("bluetooth_a2dp", false);
        }
    }
}
