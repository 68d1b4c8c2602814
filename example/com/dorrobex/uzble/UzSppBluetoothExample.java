package com.dorrobex.uzble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Does the engine's part: runs the JavaScript calls of the file named by -Dcalls, one a line
 * ("method {json params}"), on the real module, and prints every callback as "method -> {json}".
 * Robolectric's shadows play the radio: the adapter starts off, SPP-Printer is paired, SPP-Scale
 * answers a scan, and the remote end sends back each write that it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSppDevice.class)
public class UzSppBluetoothExample {
    private int callbacks;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installing the app grants what the module's manifest asks for.
        Matcher permission = Pattern.compile("uses-permission android:name=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
        while (permission.find()) {
            shadowOf(app).grantPermissions(permission.group(1));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("SPP-Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice scanned = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(scanned).setName("SPP-Scale");
        echo(paired.createRfcommSocketToServiceRecord(ConnetBluetoothManager.uuid));

        UzSppBluetooth module = new UzSppBluetooth(new UZWebView(app));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
            UzSppBluetooth.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module,
                    new UZModuleContext(params, (ret, delete) -> {
                        callbacks++;
                        System.out.println(call[0] + " -> " + ret);
                    }));
            if (adapter.isDiscovering()) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scanned));
                adapter.cancelDiscovery();
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            settle();
        }
    }

    /** The remote end: every byte the module writes to the shared socket comes back to it. */
    private static void echo(BluetoothSocket socket) {
        InputStream written = shadowOf(socket).getOutputStreamSink();
        OutputStream back = shadowOf(socket).getInputStreamFeeder();
        Thread remote = new Thread(() -> {
            try {
                byte[] buffer = new byte[64];
                for (int count; (count = written.read(buffer)) > 0; ) {
                    back.write(buffer, 0, count);
                }
            } catch (Exception e) {
                // the link is gone
            }
        });
        remote.setDaemon(true);
        remote.start();
    }

    /** Runs the main looper until no callback has come for half a second, five seconds at most. */
    private void settle() throws InterruptedException {
        int seen = callbacks;
        for (int quiet = 0, i = 0; quiet < 25 && i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = callbacks == seen ? quiet + 1 : 0;
            seen = callbacks;
            Thread.sleep(20);
        }
    }
}
