/*
 * Holds one scan result: the device together with the RSSI and scan record it was seen with. Each
 * setter stores its argument as given, the byte array included, and each getter hands it back.
 */
package com.dorrobex.blefetal.zhaofei;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with the rssi and scan record it was seen with.
 */
public class CustomBluetoothDevice {
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }
}
