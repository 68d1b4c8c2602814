/*
 * Exposes the Bluetooth manager to scripts as module methods and sends each result back to the
 * callback stored for that operation. The discovery, connect, disconnect and writeCMD methods each
 * replace the context kept under their own key in the shared static list, then call into the
 * manager. The manager's integer codes arrive on the static handler, which maps each code to a key
 * and answers the stored context with a JSON object of status, flag and any name, address or data.
 * jsmethod_initBluetooth must run first, since it creates the manager the other methods use.
 */
package com.dorrobex.uzble;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UzSppBluetooth extends UZModule {
    private ConnetBluetoothManager mConnetBluetoothManager;
    static final String TAG = "LEASHENUZBLE";

    // save the callBack
    public static List<Map<String, UZModuleContext>> uzContextList = new ArrayList<>();

    /**
     * Constructed without a Looper, so it binds to the thread that first loads this class, and
     * codes posted from the manager's threads are handled there. Codes 4, 9, 10 and 11 all answer
     * the "connect" context, so received data arrives on the connect callback.
     */
    public static Handler mHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //设备扫描回调

                    statusCallBack(uzContextList, "discovery", true, 1, msg.getData());
                    break;
                case 2:
                    //设备扫描完毕
                    statusCallBack(uzContextList, "discovery", false, 2, null);
                    break;
                case 3:
                    //连接失败
                    statusCallBack(uzContextList, "connect", false, 3, null);
                    break;
                case 4:
                    //连接成功
                    statusCallBack(uzContextList, "connect", true, 4, null);
                    break;
                case 5:
                    //写入成功
                    statusCallBack(uzContextList, "writeCMD", true, 5, null);
                    break;
                case 6:
                    //写入失败
                    statusCallBack(uzContextList, "writeCMD", false, 6, null);
                    break;
                case 7:
                    //断开成功
                    statusCallBack(uzContextList, "disconnect", true, 7, null);
                    break;
                case 8:
                    //断开失败
                    statusCallBack(uzContextList, "disconnect", false, 8, null);
                    break;

                case 9:
                    //收到数据
                    statusCallBack(uzContextList, "connect", true, 9, msg.getData());
                    break;
                case 10:
                    //连接已配对蓝牙失败
                    statusCallBack(uzContextList, "connect", false, 10, null);
                    break;
                case 11:
                    //连接已配对蓝牙成功
                    statusCallBack(uzContextList, "connect", true, 11, null);
                    break;
                default:
                    break;
            }
        }
    };


    public UzSppBluetooth(UZWebView webView) {
        super(webView);

    }

    /*
     * <b>Brief:</b><br>
     * <p>初始化蓝牙操作</p>

     **/
    public void jsmethod_initBluetooth(UZModuleContext moduleContext) {
        //初始化
        Log.w(TAG, "jsmethod_initBluetooth");
        // Each call builds a new manager that registers its own receiver. It answers status true
        // with flag 0 at once, before the adapter is necessarily on.
        mConnetBluetoothManager = new ConnetBluetoothManager(mContext, mHanler);
        statusCallBack(moduleContext, true, 0, null);
    }

    /*
     * <b>Brief:</b><br>
     * <p>蓝牙扫描</p>

     **/
    public void jsmethod_discovery(UZModuleContext moduleContext) {
        Log.w(TAG, "jsmethod_discovery");
        String name = moduleContext.optString("name");
        // Removing the first entry for the key before adding one keeps at most one context per key
        // in the list.
        for (Map<String, UZModuleContext> item : uzContextList) {
            if (item.containsKey("discovery")) {
                uzContextList.remove(item);
                break;
            }
        }
        Map<String, UZModuleContext> newItem = new HashMap<>();
        newItem.put("discovery", moduleContext);
        uzContextList.add(newItem);
        mConnetBluetoothManager.discovery(name);
    }

    /*
     * <b>Brief:</b><br>
     * <p>蓝牙连接</p>

     **/
    public void jsmethod_connect(UZModuleContext moduleContext) {
        Log.w(TAG, "jsmethod_connect");
        String mac = moduleContext.optString("mac");
        Log.w(TAG, "jsmethod_connect mac: " + mac);
        // connect() can post code 3 before the new context is stored. The handler delivers it
        // later on its own thread, so when that is this thread, the new context receives it.
        mConnetBluetoothManager.connect(mac);
        for (Map<String, UZModuleContext> item : uzContextList) {
            if (item.containsKey("connect")) {
                uzContextList.remove(item);
                break;
            }
        }
        Map<String, UZModuleContext> newItem = new HashMap<>();
        newItem.put("connect", moduleContext);
        uzContextList.add(newItem);
    }


    /*
     * <b>Brief:</b><br>
     * <p>断开蓝牙连接</p>

     **/
    public void jsmethod_disconnect(UZModuleContext moduleContext) {
        Log.w(TAG, "jsmethod_disconnect");
        // The receiver is unregistered first. Until jsmethod_initBluetooth runs again, scans
        // report nothing, and a second call here throws from unregisterReceiver.
        mConnetBluetoothManager.removeRegisterReceiver();
        mConnetBluetoothManager.disconnect();
        for (Map<String, UZModuleContext> item : uzContextList) {
            if (item.containsKey("disconnect")) {
                uzContextList.remove(item);
                break;
            }
        }
        Map<String, UZModuleContext> newItem = new HashMap<>();
        newItem.put("disconnect", moduleContext);
        uzContextList.add(newItem);

    }

    /*
     * <b>Brief:</b><br>
     * <p>蓝牙写入数据指令</p>

     **/
    public void jsmethod_writeCMD(UZModuleContext moduleContext) {
        Log.w(TAG, "jsmethod_writeCMD");

        String cmd = moduleContext.optString("cmd");
        Log.w(TAG, "jsmethod_writeCMD  cmd:" + cmd);
        //数据校验
        if (cmd.length() == 0 || cmd.length() % 2 != 0) {
            // An empty or odd-length command is rejected with flag -1 before anything is written,
            // e.g. "A1B"; so is one with a pair that is not hex, e.g. "ZZ", below.
            statusCallBack(moduleContext, false, -1, null);
            return;
        }

        // Splits into two-character pairs, e.g. "A1FF" into "A1" and "FF", which hexStringToBytes
        // turns into 0xA1 and 0xFF.
        String[] cmdSplit = new String[cmd.length() / 2];
        for (int i = 0; i < cmd.length() / 2; i++) {
            cmdSplit[i] = cmd.substring(i * 2, (i + 1) * 2);
            Log.w(TAG, "jsmethod_writeCMD  " + cmdSplit[i]);
        }
        byte[] bufferRS;
        try {
            bufferRS = hexStringToBytes(cmdSplit);
        } catch (NumberFormatException e) {
            statusCallBack(moduleContext, false, -1, null);
            return;
        }
        // The write runs here, so code 5 or 6 is posted before this call's context replaces the
        // old one, the same ordering as in jsmethod_connect.
        mConnetBluetoothManager.writeCMD(bufferRS);
        for (Map<String, UZModuleContext> item : uzContextList) {
            if (item.containsKey("writeCMD")) {
                uzContextList.remove(item);
                break;
            }
        }
        Map<String, UZModuleContext> newItem = new HashMap<>();
        newItem.put("writeCMD", moduleContext);
        uzContextList.add(newItem);
    }


    /**
     * 功能描述: 16进制转byte
     **/
    public static final byte[] hexStringToBytes(String[] cmdSplit) {
        byte[] mBuffer = new byte[cmdSplit.length];
        for (int i = 0; i < cmdSplit.length; i++) {
            mBuffer[i] = (byte) Integer.parseInt(cmdSplit[i], 16);
        }
        return mBuffer;
    }

    /*
     * <b>Brief:</b><br>
     * <p>触发状态返回</p>
     * <p>每个状态都需要向外传data，p1是该flag，data相关信息由"key--value"保存</p>
     * key data
     * "status" boolean
     * "flag" int
     *
     * "flag"
      [1] 	发现蓝牙信号（name，address）
     [2] 	发现蓝牙信号--完毕
     [3] 	蓝牙连接失败
     [4] 	蓝牙连接成功
     [5] 	蓝牙数据发送（写）成功
     [6] 	蓝牙数据发送（写）失败
     [7] 	蓝牙连接断开--ok
     [8] 	蓝牙连接断开--fail
     [9] 	返回接受到的数据
     [10] 	连接对点蓝牙失败
     [11] 	连接对点蓝牙成功
     *
     **/
    private static void statusCallBack(List<Map<String, UZModuleContext>> uzContextList, String type, boolean status, int flag, Bundle data) {
        // Answers every stored context under type; with none stored, the event is dropped.
        for (Map<String, UZModuleContext> item : uzContextList) {
            if (item.containsKey(type)) {
                UZModuleContext context = item.get(type);
                statusCallBack(context, status, flag, data);
            }
        }
    }

    /**
     * Builds status and flag, plus name, address and data from the bundle. A key missing from the
     * bundle yields null, and JSONObject.put with a null value leaves that key out. A
     * JSONException is printed and the callback is not answered.
     */
    private static void statusCallBack(UZModuleContext moduleContext, boolean status, int flag, Bundle data) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("flag", flag);
            if (data != null) {
                ret.put("name", data.get("name"));
                ret.put("address", data.get("address"));
                ret.put("data", data.get("data"));
            }
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
