/*
 * Connects to the monitor over BLE GATT and feeds what it notifies into the decoding shared with
 * BluetoothBaseService. start() opens the connection. Once the link is up, the callback discovers
 * services and then turns notifications on for NOTIFY_UUID. Each changed value goes to onReceive.
 * setTocoResetBLE writes commands to WRITE_UUID. Until discovery has finished, and after cancel()
 * has cleared mGatt, no characteristic is found and the command is dropped.
 */
package com.dorrobex.blefetal.zhaofei;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Reaches the monitor over GATT: its data service notifies on NOTIFY_UUID and takes commands on
 * WRITE_UUID.
 */
public class BLEBluetoothService extends BluetoothBaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** The client characteristic configuration descriptor, which turns notifications on. */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new BluetoothBinder();
    private BluetoothGatt mGatt;

    public class BluetoothBinder extends Binder {
        public BLEBluetoothService getService() {
            return BLEBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void start() {
        // autoConnect false makes a single direct attempt. mDevice must already be set through
        // setBluetoothDevice, and the result is reported only through mGattCallback.
        mGatt = mDevice.connectGatt(this, false, mGattCallback);
    }

    @Override
    public void cancel() {
        // Stops the live sound and empties the buffers before the link goes away.
        super.cancel();
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            // Clearing the field makes later setTocoResetBLE calls find no characteristic instead
            // of using a closed client.
            mGatt = null;
        }
    }

    @Override
    public void setTocoResetBLE(byte[] command) {
        BluetoothGattCharacteristic write = characteristic(mGatt, WRITE_UUID);
        if (write != null) {
            write.setValue(command);
            mGatt.writeCharacteristic(write);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        // Returns null when there is no GATT yet or the data service is not among those
        // discovered; getService knows nothing before discovery.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only the connected state starts discovery; other states, disconnection included,
                // are not acted on here.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic notify = characteristic(gatt, NOTIFY_UUID);
            if (notify == null) {
                return;
            }
            // Enabling notifications on the client alone does not make the device send them. The
            // descriptor write that follows switches them on at the device.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The whole notified value is passed on; onReceive joins and cuts it into packets.
            onReceive(value, value.length);
        }
    };
}
