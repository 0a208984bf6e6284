package com.taltavel.lmtpdecorder;

import com.taltavel.lmtpdecorder.data.BluetoothData;
import com.taltavel.lmtpdecorder.data.FhrData;

/**
 * Turns a packet cut by FhrByteDataBuffer.getBag() into FhrData and sound.
 *
 * Packet layout, byte by byte (values unsigned):
 *   0-1     0x55 0xAA
 *   2       type: 0x08, 0x09, 0x19 for a 107-byte packet with sound, 0x01, 0x03 for a 10-byte one
 *   3       fhr1          4  fhr2          5  toco          6  afm
 *   7       devicePower in the low 4 bits, fhrSignal in the high 4 bits
 *   8       bit 0 isHaveFhr1, 1 isHaveFhr2, 2 isHaveToco, 3 isHaveAfm, 4 afmFlag, 5 fmFlag, 6 tocoFlag
 *   9-105   107-byte packets only: 97 sound samples, 8-bit unsigned PCM at SAMPLE_RATE
 *   last    checksum: the sum of bytes 3 to length-2, & 0xFF
 */
public class FhrDecoder {
	public static final int SAMPLE_RATE = 8000;
	private static final int SOUND_OFFSET = 9;
	private static final int SOUND_LENGTH = 97;

	private static int length(BluetoothData bag)
	{
		if ( bag.dataType == 2 )
			return 10;
		if ( bag.dataType == 1 || bag.dataType == 11 )
			return 107;
		return 0;
	}

	/**
	 * Null for a packet of unknown type or with a wrong checksum.
	 */
	public static FhrData decode(BluetoothData bag)
	{
		int length = length(bag);
		if ( length == 0 )
			return null;
		byte[] v = bag.mValue;
		int sum = 0;
		for ( int i = 3; i < length - 1; i++ )
			sum += v[i] & 0xFF;
		if ( (byte) sum != v[length - 1] )
			return null;

		FhrData data = new FhrData();
		data.fhr1 = v[3] & 0xFF;
		data.fhr2 = v[4] & 0xFF;
		data.toco = v[5] & 0xFF;
		data.afm = v[6] & 0xFF;
		data.devicePower = v[7] & 0x0F;
		data.fhrSignal = (v[7] >> 4) & 0x0F;
		int flags = v[8];
		data.isHaveFhr1 = (flags & 0x01) != 0;
		data.isHaveFhr2 = (flags & 0x02) != 0;
		data.isHaveToco = (flags & 0x04) != 0;
		data.isHaveAfm = (flags & 0x08) != 0;
		data.afmFlag = (flags >> 4) & 1;
		data.fmFlag = (flags >> 5) & 1;
		data.tocoFlag = (flags >> 6) & 1;
		return data;
	}

	/**
	 * The sound of a 107-byte packet as 16-bit PCM; a 10-byte packet has none.
	 */
	public static short[] sound(BluetoothData bag)
	{
		if ( length(bag) != 107 )
			return new short[0];
		short[] samples = new short[SOUND_LENGTH];
		for ( int i = 0; i < SOUND_LENGTH; i++ )
			samples[i] = (short) (((bag.mValue[SOUND_OFFSET + i] & 0xFF) - 128) << 8);
		return samples;
	}
}
