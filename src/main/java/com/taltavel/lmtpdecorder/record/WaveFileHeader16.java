package com.taltavel.lmtpdecorder.record;

import com.taltavel.lmtpdecorder.FhrDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 44-byte header of a 16-bit mono PCM WAV file at the decoder's sample rate.
 */
public class WaveFileHeader16 {
	private int dataSize = 0;

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Writes the header over the first 44 bytes of the file.
	 */
	public void writeFileHeader(File file)
	{
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1)
				.putInt(FhrDecoder.SAMPLE_RATE).putInt(FhrDecoder.SAMPLE_RATE * 2)
				.putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write(header.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
