/*
 * Bridges a script front end to a fetal heart monitor over Bluetooth. initManager prepares the
 * adapter and a broadcast receiver, scanDevice collects advertising devices into a list, and
 * connectBt binds either a BLE or an SPP service for the chosen device. Once that service
 * connects, its Callback turns each FhrData into a JSON "heart" event for the context given to
 * heartEventListener. The recording, sound, toco and FM calls act on the bound service. Each
 * UZModuleContext passed in is kept in a field and answered later through the successPublic and
 * errorPulbic helpers, and initManager must run before connectBt, which uses mContext and
 * mBluetoothAdapter.
 */
package com.dorrobex.blefetal.zhaofei;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.taltavel.lmtpdecorder.data.FhrData;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through obtain, holds all Bluetooth state, so every script call
 * sees the same device list, binding and stored contexts.
 */
public class FetalHeartService {
    private static FetalHeartService manager;
    /**
     * Taken from initManager; connectBt binds and unbinds services through it, so it must be set
     * before connectBt runs.
     */
    private Context mContext;
    /**
     * The context the receiver is registered on, or null when none is, so the context that
     * registered the receiver is the one that unregisters it.
     */
    private Context mReceiverContext;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The device chosen by the last connectBt; onServiceConnected hands it to the new service, and
     * disConnectBt clears it.
     */
    private BluetoothDevice connectedPeripheral;
    /**
     * Scan results, at most one per address; the list grows across scans and is emptied only by
     * disConnectBt.
     */
    private List<CustomBluetoothDevice> deviceBt = new ArrayList<>();
    /**
     * True when connectBt bound the BLE service and false for SPP; onServiceConnected casts the
     * binder by it and tocoReset picks the command form by it.
     */
    private boolean isBleSate = false;
    public boolean serveiceBindFlag = false;//判断服务是否绑定


    /**
     * Scan results answer onScanContext, connection and bond events answer onConnectContext, and
     * measurement data answers heartEventContext; until one is set, its messages are dropped
     * because the helpers skip a null context.
     */
    private UZModuleContext onScanContext;
    private UZModuleContext onConnectContext;
    private UZModuleContext heartEventContext;
    /**
     * Path returned by recordStart, so a repeated start call can report the same file; reset to
     * null whenever recording is finished.
     */
    private String audioFilePath;


    /**
     * Set in onServiceConnected and cleared on unbinding; every command method returns early while
     * it is null.
     */
    private BluetoothBaseService mBluetoothBaseService = null;


    public static FetalHeartService obtain() {
        if (null == manager) {
            manager = new FetalHeartService();
        }

        return manager;
    }

    /**
     * 初始化蓝牙
     */
    public void initManager(UZModuleContext uzModuleContext) {
        mContext = uzModuleContext.getContext();
        // Without permission or support only the state is reported, mBluetoothAdapter stays null,
        // and later scans do nothing.
        if (!BleUtil.isBlePermission(mContext)) {
            successPublic(uzModuleContext, "state", "unauthorized");
            return;
        }
        if (!BleUtil.isBleSupported(mContext)) {
            successPublic(uzModuleContext, "state", "unsupported");
            return;
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only asks the system to turn Bluetooth on and returns at once, so the state
        // read below can be TURNING_ON and is reported as resetting.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        IntentFilter inte = new IntentFilter();
        inte.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        inte.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        inte.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        inte.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Removing any earlier registration first keeps a second initManager from registering the
        // same receiver twice.
        unregisterReceiver();
        mContext.registerReceiver(connectEventReceiver, inte);
        mReceiverContext = mContext;
        // For example STATE_ON answers {"status":true,"state":"poweredOn"}.
        switch (mBluetoothAdapter.getState()) {
            case BluetoothAdapter.STATE_OFF:
                successPublic(uzModuleContext, "state", "poweredOff");
                break;
            case BluetoothAdapter.STATE_ON:
                successPublic(uzModuleContext, "state", "poweredOn");
                break;
            case BluetoothAdapter.STATE_CONNECTING:
            case BluetoothAdapter.STATE_DISCONNECTING:
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_TURNING_ON:
                successPublic(uzModuleContext, "state", "resetting");
                break;
            default:
                successPublic(uzModuleContext, "state", "unknown");
                break;
        }

    }

    /**
     * 扫描胎心设备
     *
     * @param uzModuleContext
     */
    public void scanDevice(UZModuleContext uzModuleContext) {
        // Kept because each device found later answers this context, many times for one scan call.
        this.onScanContext = uzModuleContext;
        // Scanning runs until connectBt stops it.
        scanLeDevice(true);
    }

    /**
     * 扫描蓝牙
     *
     * @param enable
     */
    private void scanLeDevice(boolean enable) {
        // With a null adapter both branches do nothing; the same callback object is passed to
        // start and stop so the stop matches the running scan.
        if (enable) {
            if (null != mBluetoothAdapter) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            if (null != mBluetoothAdapter) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // An address already stored is ignored, so each device is reported once until
            // disConnectBt clears the list; the rssi and scan record kept are from its first
            // sighting.
            CustomBluetoothDevice mDevice = null;
            for (CustomBluetoothDevice bl : deviceBt) {
                if (bl.getDevice().getAddress().equals(device.getAddress())) {
                    mDevice = bl;
                    break;
                }
            }
            if (null != mDevice) {
                return;
            }
            String name = device.getName();
            String address = device.getAddress();
            // Unnamed devices are not stored, so a later advertisement carrying a name can still
            // add them.
            if (null == name || name.length() == 0 || null == address) {
                return;
            }
            mDevice = new CustomBluetoothDevice();
            mDevice.setDevice(device);
            mDevice.setRssi(rssi);
            // connectBt reads this record to choose between the BLE and SPP services.
            mDevice.setScanRecord(scanRecord);
            deviceBt.add(mDevice);
            //回调给前端
            JSONObject ret = new JSONObject();
            try {
                ret.put("name", name);
                ret.put("address", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            successPublic(onScanContext, "data", ret);

        }
    };

    /**
     * Drops the receiver that initManager registered, as when the page closes; a later initManager
     * registers it again.
     */
    public void unregisterReceiver() {
        // The guard means unregistering is never tried for a receiver that is not registered,
        // which Android rejects with an exception.
        if (mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(connectEventReceiver);
            mReceiverContext = null;
        }
    }

    private BroadcastReceiver connectEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events use the evenType form, for example {"status":true,"evenType":"bondBonded"};
            // before any connectBt the context is null and they are dropped.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                successPublic(onConnectContext, "Success");

            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                successPublic(onConnectContext, "pairingRequest");

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The bond state of the device in EXTRA_DEVICE picks the event name; other states
                // send nothing.
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDED:
                        successPublic(onConnectContext, "bondBonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        successPublic(onConnectContext, "bondBonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        successPublic(onConnectContext, "bondNone");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 获取扫描的蓝牙列表
     *
     * @param uzModuleContext
     */
    public void getPeripheral(UZModuleContext uzModuleContext) {
        // Lists every stored device, including ones from earlier scans, under "peripherals"; an
        // empty list gives an empty array.
        JSONArray ret = new JSONArray();
        for (CustomBluetoothDevice bl : deviceBt) {
            BluetoothDevice device = bl.getDevice();
            String name = device.getName();
            String address = device.getAddress();
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("address", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret.put(obj);
        }
        successPublic(uzModuleContext, "peripherals", ret);
    }

    /**
     * 连接蓝牙
     *
     * @param uzModuleContext
     */
    public void connectBt(UZModuleContext uzModuleContext) {
        // Codes: 1 for an empty address, 2 for an address no scan found, 3 for the device already
        // held; only scanned devices can be connected.
        String address = uzModuleContext.optString("address");
        if (TextUtils.isEmpty(address)) {
            errorPulbic(uzModuleContext, 1, "address is null");
            return;
        }
        CustomBluetoothDevice mDevice = null;
        for (CustomBluetoothDevice bl : deviceBt) {
            if (address.equals(bl.getDevice().getAddress())) {
                mDevice = bl;
                break;
            }
        }
        if (null == mDevice) {
            errorPulbic(uzModuleContext, 2, "address not find");
            return;
        }
        // Held when the stored address ends with the requested one; this runs before any state
        // changes, so a refused call leaves the current connection alone.
        if (null != connectedPeripheral && connectedPeripheral.getAddress().endsWith(mDevice.getDevice().getAddress())) {
            errorPulbic(uzModuleContext, 3, "Bluetooth has been connected");
            return;
        }
        // Set before binding so the Start report, a failure and the receiver's events reach this
        // caller.
        this.onConnectContext = uzModuleContext;
        Intent intent = null;
        // Assigned before the service connects because onServiceConnected passes this field to it.
        connectedPeripheral = mDevice.getDevice();
        byte[] btData = mDevice.getScanRecord();
        // A device still connected is let go first, so that its service stops and any recording
        // it holds is finished.
        if (mBluetoothBaseService != null) {
            if (mBluetoothBaseService.getRecordStatus()) {
                mBluetoothBaseService.recordFinished();
                audioFilePath = null;
            }
            mBluetoothBaseService.cancel();
        }
        // Unbinding also clears mBluetoothBaseService, so commands return early until the new
        // service connects.
        unbindBluerService();
        scanLeDevice(false);//停止扫描蓝牙设备
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Bytes become hex with no padding, so a byte below 0x10 gives one digit: bytes 0x0A and
        // 0xFF give "aff". The marker test below works on this text.
        String str = "";
        for (int i = 0; i < btData.length; i++) {
            str = str + Integer.toHexString(btData[i] & 0xFF);
        }
        // A record holding the marker selects the BLE service and any other selects SPP.
        if (str.contains("ffa8111021")) {//是否包含ffa8111021字符   包含为ble  不包含为spp
            intent = new Intent(mContext, BLEBluetoothService.class);//开启ble连接
            isBleSate = true;
        } else {
            intent = new Intent(mContext, SPPBluetoothService.class);//开启spp连接
            isBleSate = false;
        }
        // Binding is asynchronous; the service is usable only once mSCon.onServiceConnected runs,
        // which also starts it.
        mContext.bindService(intent, mSCon, Context.BIND_AUTO_CREATE);
        serveiceBindFlag = true;

    }

    /**
     * 断开连接
     *
     * @param uzModuleContext
     */
    public void disConnectBt(UZModuleContext uzModuleContext) {

        if (mBluetoothBaseService == null) return;

        // Recording is finished before cancel so the file is closed while the service still runs.
        if (mBluetoothBaseService.getRecordStatus()) {//如果录音还在继续 保存录音
            mBluetoothBaseService.recordFinished();
        }

        mBluetoothBaseService.cancel();//销毁蓝牙线程
        // After clearing, the next scan reports every device again, and connectBt needs a new scan
        // before it can find an address.
        deviceBt.clear();
        audioFilePath = null;
        connectedPeripheral = null;
        unbindBluerService();
        successPublic(uzModuleContext);
    }

    /**
     * 解绑定服务
     */
    public void unbindBluerService() {
        // Unbinding does not trigger onServiceDisconnected, so the service reference is cleared
        // here.
        if (serveiceBindFlag) {
            mContext.unbindService(mSCon);
            serveiceBindFlag = false;
            mBluetoothBaseService = null;
        }
    }

    /**
     * 实现服务连接状态的监听
     */
    private ServiceConnection mSCon = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the bound service is lost, not after unbindService; the
            // connect caller gets an error with msg only.
            mBluetoothBaseService = null;
            errorPulbic(onConnectContext, "连接设备失败");

        }

        /**
         * 执行回调函数
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // isBleSate must match the class bound in connectBt for the binder cast to succeed.
            if (isBleSate) {//ble 连接
                BLEBluetoothService.BluetoothBinder binder = (BLEBluetoothService.BluetoothBinder) service;
                //获取service
                mBluetoothBaseService = binder.getService();
            } else {//spp连接
                SPPBluetoothService.BluetoothBinder binder = (SPPBluetoothService.BluetoothBinder) service;
                mBluetoothBaseService = binder.getService();
            }
            // Device and callback are given before start so the service knows which device to open
            // and where to send data.
            mBluetoothBaseService.setBluetoothDevice(connectedPeripheral);
            mBluetoothBaseService.setCallback(mCallback);

            mBluetoothBaseService.start();
            successPublic(onConnectContext, "Start");
        }
    };

    BluetoothBaseService.Callback mCallback = new BluetoothBaseService.Callback() {

        @Override
        public void dispData(FhrData data) {
            // Copies each FhrData field into the "heart" event; data arriving before
            // heartEventListener is dropped.
            JSONObject ret = new JSONObject();
            try {
                ret.put("rate", data.fhr1);
                ret.put("rate2", data.fhr2);
                ret.put("tocoValue", data.toco);
                ret.put("battValue", data.devicePower);
                ret.put("signal", data.fhrSignal);
                ret.put("afm", data.afm);
                ret.put("afmFlag", data.afmFlag);
                ret.put("fmFlag", data.fmFlag);
                ret.put("tocoFlag", data.tocoFlag);
                ret.put("isRate", data.isHaveFhr1);
                ret.put("isRate2", data.isHaveFhr2);
                ret.put("isToco", data.isHaveToco);
                ret.put("isAfm", data.isHaveAfm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            successPublic(heartEventContext, "heart", ret);
        }

        @Override
        public void dispInfor(String str) {

        }

        @Override
        public void dispServiceStatus(String str) {

        }
    };


    /**
     * 监听胎心
     *
     * @param uzModuleContext
     */

    public void heartEventListener(final UZModuleContext uzModuleContext) {
        // Only the latest context is kept, and every later FhrData answers it.
        this.heartEventContext = uzModuleContext;
    }

    /**
     * 开始录音
     *
     * @param uzModuleContext
     */
    public void startMonitorFHRandSound(UZModuleContext uzModuleContext, String path) {

        if (mBluetoothBaseService == null) return;

        // If a recording already runs, the stored path is sent again and no new file is started.
        if (mBluetoothBaseService.getRecordStatus() == false) {
            audioFilePath = mBluetoothBaseService.recordStart(path);
        }
        successPublic(uzModuleContext, "audioFilePath", audioFilePath);
    }

    /**
     * 停止录音
     *
     * @param uzModuleContext
     */
    public void stopMontiorFHRandSound(UZModuleContext uzModuleContext) {

        if (mBluetoothBaseService == null) return;

        // Finishes only a running recording; the caller gets a plain success either way.
        if (mBluetoothBaseService.getRecordStatus()) {
            mBluetoothBaseService.recordFinished();
            audioFilePath = null;
        }
        successPublic(uzModuleContext);
    }

    /**
     * 开始实时音频
     *
     * @param uzModuleContext
     */
    public void startRealSound(UZModuleContext uzModuleContext) {

        if (mBluetoothBaseService == null) return;
        // 7 here and 0 in stopRealSound are the two volume levels this pair switches between.
        mBluetoothBaseService.setFhrVolume(7);
        successPublic(uzModuleContext);

    }

    /**
     * 停止实时音频
     *
     * @param uzModuleContext
     */
    public void stopRealSound(UZModuleContext uzModuleContext) {

        if (mBluetoothBaseService == null) return;

        mBluetoothBaseService.setFhrVolume(0);
        successPublic(uzModuleContext);
    }

    /**
     * 宫切校准
     *
     * @param uzModuleContext
     */
    public void tocoReset(UZModuleContext uzModuleContext) {
        if (mBluetoothBaseService == null) return;
        // A missing tocoValue reads as 0; BLE gets the full built command, SPP the raw value.
        int tocoValue = uzModuleContext.optInt("tocoValue", 0);
        if (isBleSate) {//ble
            mBluetoothBaseService.setTocoResetBLE(FetalHeartService.tocoReset(tocoValue));
        } else {
            mBluetoothBaseService.setTocoResetSpp(tocoValue);
        }

    }

    /**
     * 宫切校准组装指令
     *
     * @param tocoValue
     * @return
     */
    public static byte[] tocoReset(int tocoValue) {
        // A fixed 9-byte command whose only variable byte is index 4, with a checksum in the last
        // byte.
        byte[] command = new byte[9];
        byte value = 0;
        // Values outside 0 to 3 are sent as 0, so 5 or -1 gives the same command as 0.
        if (tocoValue > 3 || tocoValue < 0) {
            value = 0;
        } else {
            value = (byte) tocoValue;
        }

        command[0] = 0x55;
        command[1] = (byte) 0xAA;

        command[2] = 0x0A;
        command[3] = (byte) 0xFF;

        command[4] = value;
        command[5] = 0x01;

        command[6] = (byte) 0xFF;
        command[7] = (byte) 0xFF;

        // Computed after bytes 0 to 7 are filled, since makeSum reads them; for tocoValue 2, bytes
        // 3 to 7 are 0xFF, 0x02, 0x01, 0xFF, 0xFF, summing to 0x300, so byte 8 is 0x00.
        command[8] = makeSum(command);
        return command;
    }

    private static byte makeSum(byte[] commandBuffer) {
        int length = commandBuffer.length;
        int sum = 0;
        // For 9 bytes the loop covers indexes 3 to 7, leaving out the header and the checksum
        // slot. Masking after each addition turns a byte such as 0xFF (-1) into its unsigned value
        // and keeps the low 8 bits; for tocoValue 0 the sum 0x2FE gives 0xFE.
        for (int nBufferIndex = 0; nBufferIndex < length - 4; nBufferIndex++) {
            sum += commandBuffer[nBufferIndex + 3];
            sum = sum & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * 胎动校准
     *
     * @param uzModuleContext
     */
    public void setFM(UZModuleContext uzModuleContext) {
        if (mBluetoothBaseService == null) return;
        mBluetoothBaseService.setFM();
        successPublic(uzModuleContext);
    }

    public void successPublic(UZModuleContext uzModuleContext) {
        successPublic(uzModuleContext, true);
    }

    /**
     * Sends only {"status":status}.
     */
    public void successPublic(UZModuleContext uzModuleContext, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != uzModuleContext) {
            uzModuleContext.success(ret, false);
        }
    }

    /**
     * 返回成功给前台JS标准方法，status为true，参数key为dataKey，参数值为dataValue
     *
     * @param uzModuleContext
     * @param dataKey
     * @param dataValue
     */
    public void successPublic(UZModuleContext uzModuleContext, String dataKey, Object dataValue) {
        // With an empty or null key only status is sent.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            if (!TextUtils.isEmpty(dataKey)) {
                ret.put(dataKey, dataValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != uzModuleContext) {
            uzModuleContext.success(ret, false);
        }
    }

    /**
     * 返回成功给前台JS标准方法，status为true，参数值为evenType
     *
     * @param uzModuleContext
     * @param evenType
     */
    public void successPublic(UZModuleContext uzModuleContext, String evenType) {
        // A String second argument picks this overload rather than the boolean one; it adds
        // evenType and no data key.
        successPublic(uzModuleContext, evenType, null, null);
    }

    /**
     * 返回成功给前台JS标准方法，status为true，参数值为evenType,参数key为dataKey，参数值为dataValue
     *
     * @param uzModuleContext
     * @param evenType
     * @param dataKey
     * @param dataValue
     */
    public void successPublic(UZModuleContext uzModuleContext, String evenType, String dataKey, Object dataValue) {
        // Connect and bond events arrive through this form, with evenType holding names such as
        // "Start" or "bondNone".
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
            if (!TextUtils.isEmpty(dataKey)) {
                ret.put(dataKey, dataValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != uzModuleContext) {
            uzModuleContext.success(ret, false);
        }
    }

    /**
     * 返回错误给前台JS标准方法，status为false，参数key为msg
     *
     * @param uzModuleContext
     * @param mString
     */
    public void errorPulbic(UZModuleContext uzModuleContext, String mString) {
        // The first object carries status false and the second the message; onServiceDisconnected
        // uses this form without a code.
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", mString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != uzModuleContext) {
            uzModuleContext.error(ret, err, false);
        }
    }

    /**
     * 返回错误给前台JS标准方法，status为false，code为mCode，msg为mString
     *
     * @param uzModuleContext
     * @param mCode
     * @param mString
     */
    public void errorPulbic(UZModuleContext uzModuleContext, int mCode, String mString) {
        // connectBt uses this form; an unknown address gives code 2 and msg "address not find".
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("code", mCode);
            err.put("msg", mString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != uzModuleContext) {
            uzModuleContext.error(ret, err, false);
        }
    }
}
