package com.taltavel.lmtpdecorder.data;

/**
 * One packet cut by FhrByteDataBuffer.getBag(): dataType 1 or 11 for 107 bytes, 2 for 10 bytes,
 * 0 for an unknown type.
 */
public class BluetoothData {
	public int dataType;
	public byte[] mValue = new byte[107];
}
