/*
 * Wraps the default Bluetooth adapter to find a remote device, open an RFCOMM socket to it,
 * exchange bytes and report outcomes to a caller's Handler as integer codes. discovery() either
 * answers at once from a bonded device matching a name or starts a scan, whose results are
 * collected by the receiver registered in the constructor; both fill mSearchResult, and connect()
 * requires the address to be in it. A ConnectThread opens the socket off the caller's thread,
 * publishes its streams in shared volatile fields and starts a ReadThread that forwards incoming
 * text. A connected device also gets an A2DP connection attempt by reflection.
 */
package com.dorrobex.uzble;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConnetBluetoothManager {
    static final String TAG = "LEASHEN";
    /**
     * Service record UUID used to create the socket; connect() succeeds only if the remote device
     * advertises a service under the same UUID.
     */
    static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * Reader for the latest connection. ConnectThread starts it after the streams are set, and it
     * ends once a read on the closed socket throws.
     */
    private ReadThread mReadThread;
    private Handler mHandler;

    /**
     * Latest connection attempt; connect() closes its socket before replacing it, and disconnect()
     * closes it through cancel().
     */
    private ConnectThread mConnectThread;

    // 地址 -> 检索到的设备
    private Map<String, BluetoothDevice> mSearchResult = new HashMap<String, BluetoothDevice>();

    /**
     * Only ConnectThread assigns these, once a socket connects. writeCMD reads them on the
     * caller's thread and ReadThread reads them on its own, hence volatile. Both stay null until
     * the first successful connection, and nothing sets them back to null.
     */
    private volatile OutputStream mmOutStream;
    private volatile InputStream mmInStream;
    /**
     * Set by discovery(): true when the name matched a bonded device, false when a scan was
     * started. ConnectThread reads it to report 11 or 10 instead of 4 or 3.
     */
    private boolean isFromPairedDevices = false;

    /**
     * Must be constructed before any other call, since it takes the default adapter and registers
     * mReceiver on the given context. On hardware without Bluetooth, getDefaultAdapter() returns
     * null and the getState() call throws NullPointerException.
     */
    public ConnetBluetoothManager(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only starts turning the adapter on, so discovery called right away can still
        // fail.
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            //打开蓝牙
            Log.w(TAG, " openning bluetooth ");
            mBluetoothAdapter.enable();
        }
        // 注册广播接收者
        IntentFilter filter = new IntentFilter();
        // 查找到设备
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 开始搜索
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // 搜索结束
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //注册广播接收者
        mContext.registerReceiver(mReceiver, filter);

        Log.w(TAG, " register ");
    }

    /**
     * Unregisters the receiver added by the constructor; a second call on the same instance makes
     * unregisterReceiver throw IllegalArgumentException.
     */
    public void removeRegisterReceiver() {
        Log.w(TAG, " unregister ");
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread. It turns broadcasts into
     * codes: 1 with name and address for each found device, and 2 when the scan ends; a scan start
     * only logs a line.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.w(TAG, " discover started ");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.w(TAG, " discover finish ");
                Message message = Message.obtain();
                message.what = 2;
                mHandler.sendMessage(message);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.w(TAG, " discover name = " + device.getName() + "  address: " + device.getAddress());
                mSearchResult.put(device.getAddress(), device);
                Message message = Message.obtain();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("name", device.getName());
                bundle.putString("address", device.getAddress());
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        }
    };


    /**
     * Clears earlier results, then looks for a bonded device whose name equals the argument. On a
     * match it posts code 1 at once, stores only that device and returns without scanning. With a
     * null name or no match it starts a scan, whose devices arrive through mReceiver.
     */
    public void discovery(String name) {
        mSearchResult.clear();
        //通过已经配对的设备名称来连接
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0 && name != null) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                Log.w(TAG, "device name:" + device.getName());
                if (name.equals(device.getName())) {
                    Message message = Message.obtain();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("name", device.getName());
                    bundle.putString("address", device.getAddress());
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                    isFromPairedDevices = true;
                    mSearchResult.put(device.getAddress(), device);

                    return;
                }
            }
        }
        Log.w(TAG, "discover occur");
        mBluetoothAdapter.startDiscovery();
        isFromPairedDevices = false;
    }

    /**
     * Only addresses stored since the last discovery() can connect. Any other address, null
     * included, gets code 3 at once, even after a bonded-name match. Any running scan is stopped
     * first.
     */
    public void connect(String address) {
        mBluetoothAdapter.cancelDiscovery();
        //判断该mac地址是否被检索到
        if (mSearchResult.containsKey(address)) {
            BluetoothDevice device = mSearchResult.get(address);
            Log.e("leashen", "connecting..." + device.getName());
            mBluetoothAdapter.cancelDiscovery();
            if (mConnectThread != null && mConnectThread.mmSocket != null) {
                try {
                    // Closing the previous connection's socket also ends its ReadThread.
                    mConnectThread.mmSocket.close();
                } catch (IOException e) {
                    Log.w(TAG, "mmSocket.close: " + e.getMessage());
                }
            }
            // Starts the attempt without waiting; its result comes back later as code 4 or 11 on
            // success and 3 or 10 on failure.
            mConnectThread = new ConnectThread(device);
            mConnectThread.start();
        } else {
            Message message = Message.obtain();
            message.what = 3;
            mHandler.sendMessage(message);
        }
    }


    /**
     * Acts only on the latest ConnectThread. Before any connect() it posts code 8; otherwise
     * cancel() posts 7 or 8.
     */
    public void disconnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
        } else {
            Log.w(TAG, "mConnectThread is null");
            Message message = Message.obtain();
            message.what = 8;
            mHandler.sendMessage(message);
        }
    }


    /* Call this from the main activity to send data to the remote device */
    public void writeCMD(byte[] bytes) {

        // Runs on the caller's thread and can block on the socket. An IOException, or no
        // connection yet, becomes flag 6; success is flag 5.
        try {
            if (mmOutStream == null) {
                throw new IOException("not connected");
            }
            Log.w(TAG, "mmOutStream.write");
            Log.w(TAG, "Current thread: " + Thread.currentThread().getId());
            mmOutStream.write(bytes);
            Message message = Message.obtain();
            message.what = 5;
            mHandler.sendMessage(message);
        } catch (IOException e) {
            Log.w(TAG, "mmOutStream throws io exception: " + e.getMessage());

            Message message = Message.obtain();
            message.what = 6;
            mHandler.sendMessage(message);
        }
    }


    /**
     * Asks for an A2DP connection to the device. If the system service lookup returns a binder, it
     * is wrapped via a nested class of IBluetoothA2dp and connect is called directly; otherwise a
     * profile proxy is requested and its connect is invoked by reflection. Exceptions are printed
     * and swallowed, so callers learn nothing of the outcome.
     */
    public void connectUsingBluetoothA2dp(Context activity, final BluetoothDevice deviceToConnect) {
        try {
            Class clazz = Class.forName("android.os.ServiceManager");
            Method method_getService = clazz.getDeclaredMethod("getService", String.class);
            IBinder binder = (IBinder) method_getService.invoke(clazz.newInstance(), "bluetooth_a2dp");
            if (binder == null) {
                // 如果用ServiceManager形式获取不到服务，再用profile的形式获取。
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(activity, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        BluetoothA2dp blue = (BluetoothA2dp) proxy;
                        try {
                            // 通过反射调用隐藏的connect(BluetoothDevice)
                            Method connect = blue.getClass().getMethod("connect", BluetoothDevice.class);
                            connect.invoke(blue, deviceToConnect);
                            Log.w(TAG, "a2dp connected");

                        } catch (Exception e) {
                            if(e instanceof InvocationTargetException) {
                                Log.e("leashenxxxxx", "" + ((InvocationTargetException) e).getTargetException().getMessage());
                            }
                            e.printStackTrace();
                        }
                        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                    }
                }, BluetoothProfile.A2DP);
            } else {
                // 通过反射获取IBluetoothA2dp对象
                Class iBluetoothA2dpClazz = Class.forName("com.dorrobex.uzble.IBluetoothA2dp");
                Class iBluetoothA2dpClasses[] = iBluetoothA2dpClazz.getDeclaredClasses();
                // Takes the first nested class as the one declaring a static asInterface(IBinder).
                // If it does not declare it, the lookup throws NoSuchMethodException, which the
                // outer catch swallows.
                Class stubClass = iBluetoothA2dpClasses[0];
                Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
                asInterface.setAccessible(true);
                IBluetoothA2dp iBluetoothA2dp = (IBluetoothA2dp) asInterface.invoke(null, binder);
                iBluetoothA2dp.connect(deviceToConnect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the first count bytes as two upper-case hex digits each. For {0x0A, 0xFF} and count
     * 2, 10 gives "a", padded to "0A", and 0xFF & -1 gives "ff", so the result is "0AFF". A count
     * above bArray.length throws ArrayIndexOutOfBoundsException.
     */
    public static final String bytesToHexString(byte[] bArray, int count) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < count; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }


    /**
     * One instance per connect() call: the constructor builds the socket, run() connects it on
     * this thread, and then the streams are handed to the outer class.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            // 使用临时对象，因为 mmSocket是final，只能赋值一次
            Log.w(TAG, "new connect Thread");
            BluetoothSocket tmp = null;
            mmDevice = device;
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                Log.w(TAG, "createRfcommSocketToServiceRecord fail: " + e.getCause());
            }
            // If socket creation failed, mmSocket stays null; run() then sends the connect failure
            // flag and cancel() sends flag 8.
            mmSocket = tmp;
        }

        public void run() {
            Log.w(TAG, "connect thread running");
            //在连接前停止搜索设备
            mBluetoothAdapter.cancelDiscovery();
            try {
                //已经获得蓝牙套接字，可以建立uuid rfcomm channel 与远端设备的连接了。
                if (mmSocket != null) {
                    Log.w(TAG, "mmSocket.connect");
                    Log.w(TAG, "Current thread id: " + Thread.currentThread().getId());
                    // Blocks until the link is up or fails. If cancel() closes the socket from
                    // another thread, the wait also ends with IOException, which is reported as a
                    // connect failure.
                    mmSocket.connect();
                    // The success code shows how the device was found: 11 for a bonded-name match,
                    // 4 for a scanned one.
                    if (ConnetBluetoothManager.this.isFromPairedDevices) {
                        Message message = Message.obtain();
                        message.what = 11;
                        mHandler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = 4;
                        mHandler.sendMessage(message);
                    }

                } else {
                    Log.w(TAG, "mmSocket is null");
                    Message message = Message.obtain();
                    message.what = ConnetBluetoothManager.this.isFromPairedDevices ? 10 : 3;
                    mHandler.sendMessage(message);
                    return;
                }
            } catch (IOException eConnect) {
                try {
                    //在遇到不能建立channel的情况，则取消掉
                    Log.w(TAG, "mmSocket.connet throws io exception: " +eConnect.getMessage());
                    if (ConnetBluetoothManager.this.isFromPairedDevices) {
                        Message message = Message.obtain();
                        message.what = 10;
                        mHandler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = 3;
                        mHandler.sendMessage(message);
                    }
                    // The failure code is posted before close, so it is sent even if closing
                    // throws.
                    mmSocket.close();
                    return;
                } catch (IOException closeException) {
                    //  不能关闭套接字的话，我们只能放弃了
                    return;
                }
            }

            //连接成功，下面做连接时候的初始化动作
            Log.w(TAG, "mmSocket.connet success");

            OutputStream tmpOut = null;
            InputStream tmpIn = null;
            // The streams are published before the reader starts, so ReadThread finds mmInStream
            // set. An IOException here ends the thread after the success code was already posted,
            // with no reader started.
            try {
                tmpOut = mmSocket.getOutputStream();
                tmpIn = mmSocket.getInputStream();
                mmOutStream = tmpOut;
                mmInStream = tmpIn;
                mReadThread = new ReadThread();
                mReadThread.start();
                connectUsingBluetoothA2dp(mContext, mmDevice);
            } catch (IOException e) {
                Log.w(TAG, "mmSocket io exception: " + e.getMessage());
                return;
            }

        }

        /* Call this from the main activity to shutdown the connection */
        public void cancel() {
            // Closing the socket makes a blocked read in ReadThread throw, which ends that thread.
            // Sends flag 7 on success or flag 8 on IOException or with no socket.
            try {
                if (mmSocket != null) {
                    Log.w(TAG, "mmSocket.close");
                    mmSocket.close();
                    Message message = Message.obtain();
                    message.what = 7;
                    mHandler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    message.what = 8;
                    mHandler.sendMessage(message);
                }

            } catch (IOException e) {
                Log.w(TAG, "mmSocket.close: " + e.getMessage());
                Message message = Message.obtain();
                message.what = 8;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Blocks on reads of up to 64 bytes and posts each non-empty chunk as code 9, with its text
     * under "data". It stops when mmInStream is null, when a read throws IOException (as after the
     * socket closes), or when the thread is interrupted.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                Log.w(TAG, "read thread is runing");
                int count = 0;
                try {
                    if (mmInStream != null) {
                        byte[] readBuffer = new byte[64];
                        count = mmInStream.read(readBuffer);
                        if (count > 0) {
                            Log.w(TAG, "result is gain");
                            // Each chunk is decoded on its own, so a multi-byte UTF-8 character
                            // split across two reads comes out as replacement characters in both
                            // messages.
                            String results = new String(readBuffer, 0, count, "UTF-8");
                            Message message = Message.obtain();
                            message.what = 9;
                            Bundle bundle = new Bundle();
                            bundle.putString("data", results);
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                        }
                    } else {
                        // 没有输入流，结束读取
                        break;
                    }
                } catch (IOException e) {
                    // 套接字已关闭，结束读取
                    break;
                } catch (Exception e) {
                    // 其他异常忽略，继续读取
                }
            }
        }
    }


}
