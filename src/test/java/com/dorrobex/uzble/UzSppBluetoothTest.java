/*
 * Drives the module's jsmethod_ calls as the engine would, each with a UZModuleContext whose
 * callbacks are collected as JSON strings, then idles the main looper so posted callbacks arrive.
 * Every test starts with the adapter off, one bonded device named SPP and one unbonded device
 * named Scale that only a scan can find. A scan is played by broadcasting ACTION_FOUND for Scale
 * and then ACTION_DISCOVERY_FINISHED. Assertions pin the status and flag numbers each call
 * reports.
 */
package com.dorrobex.uzble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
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
    private static final String SCANNED_MAC = "66:77:88:99:AA:BB";
    private BluetoothAdapter adapter;
    private BluetoothDevice paired;
    private BluetoothDevice scanned;
    private UzSppBluetooth module;

    @Before
    public void setUp() {
        // uzContextList is static, so without clearing it entries from an earlier test would
        // remain across tests.
        UzSppBluetooth.uzContextList.clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting off means initBluetooth has to turn the adapter on, which the first test
        // checks.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        paired = adapter.getRemoteDevice(MAC);
        // These names drive discovery's match: "SPP" finds the bonded device, "Other" matches
        // neither.
        shadowOf(paired).setName("SPP");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        scanned = adapter.getRemoteDevice(SCANNED_MAC);
        shadowOf(scanned).setName("Scale");
        module = new UzSppBluetooth(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    /** Calls a module method with the given parameters; the callbacks it gets land in the list. */
    private static UZModuleContext call(String params, List<String> results) throws Exception {
        // The delete flag is ignored; because assertions compare List.toString, two results read
        // as "[{...}, {...}]" with a comma and space between them.
        return new UZModuleContext(new JSONObject(params), (ret, delete) -> results.add(ret.toString()));
    }

    /** Runs the main looper until the list holds size results, or a bounded time has passed. */
    private static void await(List<String> results, int size) throws InterruptedException {
        // 300 rounds of 10 ms is about three seconds; on timeout it returns quietly and the
        // following assertion shows what is missing.
        for (int i = 0; i < 300 && results.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Discovery with the given parameters; a scan that it starts finds the scanned device, then ends. */
    private List<String> discover(String params) throws Exception {
        List<String> results = new ArrayList<>();
        module.jsmethod_discovery(call(params, results));
        // Only a started scan gets the broadcasts; a name matching the bonded device starts none,
        // as the second test checks.
        if (adapter.isDiscovering()) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scanned));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        // The broadcasts reach registered receivers only when the main looper runs, so this idle
        // delivers them and the callbacks they cause.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private List<String> connect(String mac) throws Exception {
        List<String> results = new ArrayList<>();
        module.jsmethod_connect(call("{\"mac\":\"" + mac + "\"}", results));
        // Connect's result is waited for, up to about three seconds, rather than taken after a
        // single idle.
        await(results, 1);
        return results;
    }

    /** initBluetooth, discovery of the paired device by name and connect to it: returns connect's callbacks. */
    private List<String> connectPaired() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        discover("{\"name\":\"SPP\"}");
        return connect(MAC);
    }

    private List<String> writeCmd(String cmd) throws Exception {
        List<String> results = new ArrayList<>();
        module.jsmethod_writeCMD(call("{\"cmd\":\"" + cmd + "\"}", results));
        // A single idle is enough here: writeCmd's callback is expected at once.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private BluetoothSocket socket() throws Exception {
        // The same device and UUID as the module uses, giving tests the stream the module writes
        // to and the feeder it reads from.
        return paired.createRfcommSocketToServiceRecord(ConnetBluetoothManager.uuid);
    }

    @Test
    public void initBluetoothTurnsTheAdapterOn() throws Exception {
        List<String> results = new ArrayList<>();
        module.jsmethod_initBluetooth(call("{}", results));
        // Flag 0 marks a finished init.
        assertEquals("[{\"status\":true,\"flag\":0}]", results.toString());
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }

    @Test
    public void discoveryReportsAPairedDeviceByNameWithoutAScan() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        assertEquals("[{\"status\":true,\"flag\":1,\"name\":\"SPP\",\"address\":\"" + MAC + "\"}]",
                discover("{\"name\":\"SPP\"}").toString());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void discoveryScansWhenNoPairedDeviceHasTheName() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        // The scanned device is reported although its name is not "Other", and the finished scan
        // ends with status false and flag 2.
        assertEquals("[{\"status\":true,\"flag\":1,\"name\":\"Scale\",\"address\":\"" + SCANNED_MAC + "\"}, "
                + "{\"status\":false,\"flag\":2}]", discover("{\"name\":\"Other\"}").toString());
    }

    @Test
    public void connectToAScannedDeviceGives4() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        // An empty name starts a scan, so the helper feeds Scale to the module before connect.
        discover("{}");
        assertEquals("[{\"status\":true,\"flag\":4}]", connect(SCANNED_MAC).toString());
    }

    @Test
    public void connectFailuresGive3Or10() throws Exception {
        // Closing the socket first makes connecting to the bonded device fail with flag 10.
        socket().close();
        assertEquals("[{\"status\":false,\"flag\":10}]", connectPaired().toString());
        discover("{}");
        assertEquals("[{\"status\":false,\"flag\":3}]", connect(SCANNED_MAC).toString());
        // A MAC no discovery has reported fails the same way as Scale, with flag 3.
        assertEquals("[{\"status\":false,\"flag\":3}]", connect("AA:BB:CC:DD:EE:FF").toString());
    }

    @Test
    public void writeCmdSendsTheHexBytes() throws Exception {
        connectPaired();
        // "A10F" is split into pairs, so exactly two bytes, 0xA1 then 0x0F, reach the socket.
        assertEquals("[{\"status\":true,\"flag\":5}]", writeCmd("A10F").toString());
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // available() counts every byte written so far, so this reads the whole write.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertArrayEquals(new byte[] {(byte) 0xA1, 0x0F}, sent);
    }

    @Test
    public void writeCmdRejectsBadCommandsAndReportsNoOrABrokenLink() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        // Before any connect there is no link, giving flag 6.
        assertEquals("[{\"status\":false,\"flag\":6}]", writeCmd("A1").toString());
        connectPaired();
        assertEquals("[{\"status\":false,\"flag\":-1}]", writeCmd("").toString());
        // Empty, odd-length and non-hex commands each give flag -1, and the check below shows none
        // of them wrote a byte.
        assertEquals("[{\"status\":false,\"flag\":-1}]", writeCmd("A1B").toString());
        assertEquals("[{\"status\":false,\"flag\":-1}]", writeCmd("ZZ").toString());
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        assertEquals(0, sink.available());
        // Closing the sink breaks the link, so a valid command now also gives flag 6.
        sink.close();
        assertEquals("[{\"status\":false,\"flag\":6}]", writeCmd("A1").toString());
    }

    @Test
    public void hexHelpersConvertBothWays() {
        // "FF" becomes 255, which a signed byte holds as -1.
        assertArrayEquals(new byte[] {-1}, UzSppBluetooth.hexStringToBytes(new String[] {"FF"}));
        // The length argument of 2 converts both bytes, each as two uppercase digits with a
        // leading zero, giving "0AFF".
        assertEquals("0AFF", ConnetBluetoothManager.bytesToHexString(new byte[] {0x0A, (byte) 0xFF}, 2));
    }

    @Test
    public void disconnectReportsClosedLinkOrNothingToClose() throws Exception {
        module.jsmethod_initBluetooth(call("{}", new ArrayList<>()));
        List<String> nothing = new ArrayList<>();
        module.jsmethod_disconnect(call("{}", nothing));
        await(nothing, 1);
        // With nothing connected, disconnect reports flag 8; after a connection it reports 7
        // below.
        assertEquals("[{\"status\":false,\"flag\":8}]", nothing.toString());

        connectPaired();
        List<String> closed = new ArrayList<>();
        module.jsmethod_disconnect(call("{}", closed));
        await(closed, 1);
        assertEquals("[{\"status\":true,\"flag\":7}]", closed.toString());
    }

    @Test
    public void connectToAPairedDeviceGives11ThenTheReceivedData() throws Exception {
        List<String> connect = connectPaired();
        // Bytes fed to the socket's input arrive as a second callback on connect's own context,
        // flag 9 with the text as data, after flag 11.
        shadowOf(socket()).getInputStreamFeeder().write("OK".getBytes(StandardCharsets.UTF_8));
        await(connect, 2);
        assertEquals("[{\"status\":true,\"flag\":11}, {\"status\":true,\"flag\":9,\"data\":\"OK\"}]",
                connect.toString());
    }

    @Test
    public void connectCallsTheA2dpBinderWithTheDevice() throws Exception {
        List<BluetoothDevice> a2dp = Collections.synchronizedList(new ArrayList<>());
        // Registering a local Stub means asInterface returns it directly, so connect is called
        // with the device itself and no Parcel is involved.
        ShadowServiceManager.addBinderService("bluetooth_a2dp", IBluetoothA2dp.class, new IBluetoothA2dp.Stub() {
            @Override
            public boolean connect(BluetoothDevice device) {
                return a2dp.add(device);
            }
        });
        try {
            connectPaired();
            // The binder call is not made on the test thread here, so this polls for up to about
            // three seconds.
            for (int i = 0; i < 300 && a2dp.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonList(paired), a2dp);
        } finally {
            // ShadowServiceManager's registrations are not cleared between these tests, so the
            // service is switched off for the ones that follow.
            ShadowServiceManager.setServiceAvailability("bluetooth_a2dp", false);
        }
    }
}
