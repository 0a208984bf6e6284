/*
 * Drives two modules the way a script host would: each is built on a UZWebView over the
 * Robolectric application, its jsmethod_ entries are invoked reflectively with JSON arguments, and
 * every answer reaching the context callback is collected and printed. The static helpers prepare
 * the simulated phone, fire an LE advertisement, finish the GATT connection and push
 * notifications. Order matters in run: scanDevice before advertise, connectBt before bind, bind
 * before send. HeadsetModuleTest reuses call, so its behaviour is shared.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorrobex.blefetal.zhaofei.BLEBluetoothService;
import com.dorrobex.blefetal.zhaofei.BleFetalHeartModule;
import com.dorrobex.blefetal.zhaofei.SPPBluetoothService;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzmodules.headset.HeadsetModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.FetalMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: does the engine's part for both modules (creates them with a UZWebView, calls their
 * jsmethods with JSON arguments as scripts do, prints every answer), with Robolectric as the phone
 * and monitor.FetalMonitor as the monitor. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleEngine {

    /** A JS call: its answers, success or error objects, in the order the module gave them. */
    public static List<JSONObject> call(UZModule module, String method, String args) throws Exception {
        // Answers can keep arriving after call returns, whenever a listener the method registered
        // fires later. A copy-on-write list lets that adding overlap with the caller reading or
        // printing the list.
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        // The callback ignores the delete flag and stores the error object when there is one,
        // otherwise the success object, so each answer is one entry.
        UZModuleContext context = new UZModuleContext(new UZWebView(module.context()), new JSONObject(args),
                (ret, err, delete) -> answers.add(err == null ? ret : err));
        // getMethod finds only public methods, so an unknown name throws NoSuchMethodException.
        // Anything the module method throws comes back wrapped in InvocationTargetException.
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return answers;
    }

    /** The page closes. */
    public static void clean(UZModule module) {
        module.onClean();
    }

    /** A phone with Bluetooth LE, the app's permissions and its two services installed. */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants the modules' permission checks would fail before any scan or
        // connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Registering both services lets a bind or start intent aimed at them resolve inside
        // Robolectric.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, BLEBluetoothService.class));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, SPPBluetoothService.class));
        return app;
    }

    /** A monitor advertises; a scan record holding ff a8 11 10 21 marks a BLE one. */
    public static BluetoothDevice advertise(String name, String address, boolean ble) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The first three bytes are the same in both records; only a BLE monitor's record carries
        // the trailing bytes the doc comment names.
        byte[] record = ble ? new byte[]{0x02, 0x01, 0x06, (byte) 0xff, (byte) 0xa8, 0x11, 0x10, 0x21}
                : new byte[]{0x02, 0x01, 0x06};
        // Only callbacks registered by a running scan hear the advertisement, so scanDevice must
        // already have been called. -60 is the RSSI passed along.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
        return device;
    }

    /** Lets the bound service start; a BLE monitor then offers its data service and connects. */
    public static BluetoothGatt bind(BluetoothDevice device) {
        // Runs the main looper's pending work, letting the service bind and open its GATT before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            // No GATT was opened for this device, as for a monitor that is not BLE, so there is
            // nothing to connect.
            return null;
        }
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The UUIDs come from BLEBluetoothService so the discovered service and characteristics
        // match what it looks up. The notify characteristic carries its client config descriptor.
        BluetoothGattService service = new BluetoothGattService(BLEBluetoothService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEBluetoothService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BLEBluetoothService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEBluetoothService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting a successful change to connected fires the service's GATT callback, which is
        // what starts its own handling of the connection.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The BLE monitor notifies bytes. */
    public static void send(BluetoothGatt gatt, byte[] bytes) {
        // Needs bind to have run, or getService returns null and this throws.
        BluetoothGattCharacteristic notify = gatt.getService(BLEBluetoothService.SERVICE_UUID)
                .getCharacteristic(BLEBluetoothService.NOTIFY_UUID);
        notify.setValue(bytes);
        // The three-argument overload is called directly on the registered callback, standing in
        // for a notification from the device.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, bytes);
    }

    /**
     * Every field derives from rate. For 138: fhr1 138, fhr2 131, toco 27, afm 5, devicePower 3,
     * fhrSignal 2, afmFlag 0, tocoFlag 1, fhr2 present, toco absent. fmFlag keeps its default.
     */
    public static FhrData reading(int rate) {
        FhrData data = new FhrData();
        data.fhr1 = rate;
        data.fhr2 = rate - 7;
        data.toco = rate / 5;
        data.afm = rate % 7;
        data.devicePower = rate % 5;
        data.fhrSignal = rate % 4;
        data.afmFlag = rate % 2;
        data.tocoFlag = 1 - rate % 2;
        data.isHaveFhr1 = true;
        data.isHaveFhr2 = rate % 2 == 0;
        data.isHaveToco = rate % 2 == 1;
        data.isHaveAfm = true;
        return data;
    }

    /**
     * 97 samples, the count one sound packet holds. The phase runs on across seeds, so packets 0,
     * 1, 2 join up. Values span 28 to 228; the byte cast wraps those above 127 to negatives, e.g.
     * seed 0, i 0 gives 128 and so -128.
     */
    public static byte[] sound(int seed) {
        byte[] sound = new byte[97];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (128 + 100 * Math.sin((seed * 97 + i) * 0.4));
        }
        return sound;
    }

    @Test
    public void run() throws Exception {
        Application app = phone();
        UZWebView webView = new UZWebView(app);
        BleFetalHeartModule fetal = new BleFetalHeartModule(webView);
        print("initManager", call(fetal, "initManager", "{}"));
        List<JSONObject> scan = call(fetal, "scanDevice", "{}");
        // Must follow scanDevice so the scan's callback sees it.
        BluetoothDevice device = advertise("FetalMonitor", "00:11:22:33:44:55", true);
        print("scanDevice", scan);
        print("getPeripheral", call(fetal, "getPeripheral", "{}"));
        List<JSONObject> heart = call(fetal, "heartEventListener", "{}");
        List<JSONObject> connect = call(fetal, "connectBt", "{address:'00:11:22:33:44:55'}");
        // connectBt comes first so the service has opened a GATT for bind to find.
        BluetoothGatt gatt = bind(device);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Delivers the ACL broadcast before the connect answers are printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("connectBt", connect);
        print("startRealSound", call(fetal, "startRealSound", "{}"));
        print("startMonitorFHRandSound", call(fetal, "startMonitorFHRandSound", "{}"));
        print("setFM", call(fetal, "setFM", "{}"));
        for (int i = 0; i < 3; i++) {
            // Three 107-byte packets with rates 138, 139 and 140.
            send(gatt, FetalMonitor.packet(reading(138 + i), sound(i)));
        }
        print("heartEventListener", heart);
        print("tocoReset", call(fetal, "tocoReset", "{tocoValue:2}"));
        // Shows the bytes tocoReset wrote to the monitor, the latest write on this GATT.
        System.out.println("  the monitor got " + hex(shadowOf(gatt).getLatestWrittenBytes()));
        print("stopRealSound", call(fetal, "stopRealSound", "{}"));
        print("stopMontiorFHRandSound", call(fetal, "stopMontiorFHRandSound", "{}"));
        print("disConnectBt", call(fetal, "disConnectBt", "{}"));

        HeadsetModule headset = new HeadsetModule(webView);
        List<JSONObject> plugs = call(headset, "addHeadphonePluggedListener", "{enable:true}");
        // State 1 and then 0, a plug followed by an unplug, each delivered before the next.
        for (int state = 1; state >= 0; state--) {
            app.sendBroadcast(new Intent(HeadsetModule.HEAD_SET_ACTION).putExtra("state", state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("addHeadphonePluggedListener", plugs);
        print("setVolume", call(headset, "setVolume", "{type:'MUSIC', volume:0.5}"));
        print("getVolume", call(headset, "getVolume", "{type:'MUSIC'}"));
        clean(headset);
    }

    private static void print(String method, List<JSONObject> answers) {
        // An empty list prints as "(no answer)" rather than [].
        System.out.println(method + ": " + (answers.isEmpty() ? "(no answer)" : answers));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits and a space per byte; trim drops the last space.
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
