/*
 * A 4096-byte ring buffer that collects incoming bytes and cuts them into packets that start with
 * 0x55 0xAA. Producers append with addData or addDatas, and consumers poll getBag, which returns
 * at most one packet per call. When the buffer is full, each new byte overwrites the oldest unread
 * one by moving outIndex forward. Every public method is synchronized on the instance, so producer
 * and consumer threads share inIndex, outIndex and count under one lock.
 */
package com.taltavel.lmtpdecorder.data;

public class FhrByteDataBuffer {
	private static final int BUFFER_LENGTH = 4096;
	
	private byte[] buffer = new byte[BUFFER_LENGTH];
	private int inIndex = 0;
	private int outIndex = 0;
	private int count = 0;
	
	public synchronized BluetoothData getBag()
	{
		// Works only when more than 107 bytes are buffered, so even the longest packet can be
		// copied whole.
		if ( count > 107 )
		{
			// 包头 0x55 0xAA，第三字节为包类型
			if ( (byte)0x55 == testBuffer( outIndex ) && (byte)0xaa == testBuffer( outIndex + 1 ) )
			{
				BluetoothData  pBag = new BluetoothData();
				// Bytes left before the array end, used to split a copy that wraps: with outIndex
				// 4050, size is 46, then 61 bytes come from index 0 and outIndex ends at 61.
				int size = BUFFER_LENGTH -outIndex;
				if ( 0x09 == testBuffer(outIndex + 2) || 0x08 == testBuffer(outIndex + 2) || 0x19 == testBuffer(outIndex + 2) )
				{
					pBag.dataType = 1;
					if ( 0x19 == testBuffer( outIndex + 2 ) )
					{
						pBag.dataType = 11;
					}
					if (size >= 107)
					{
						System.arraycopy(buffer, outIndex, pBag.mValue, 0, 107);
						outIndex = outIndex +107;
						outIndex = outIndex % BUFFER_LENGTH;
					}
					else
					{
						System.arraycopy(buffer, outIndex, pBag.mValue, 0, size);
						outIndex = outIndex + size;
						outIndex = outIndex % BUFFER_LENGTH;
						System.arraycopy(buffer, outIndex, pBag.mValue, size, 107 -size);
						outIndex = outIndex + (107 -size);
						outIndex = outIndex % BUFFER_LENGTH;
					}
					
					count = count - 107;
				}
				else if ( 3 == testBuffer( outIndex + 2 ) || 1 == testBuffer( outIndex + 2 ) )
				{
					pBag.dataType = 2;
					if (size >= 10)
					{
						System.arraycopy(buffer, outIndex, pBag.mValue, 0, 10);
						outIndex = outIndex +10;
						outIndex = outIndex % BUFFER_LENGTH;
					}
					else
					{
						System.arraycopy(buffer, outIndex, pBag.mValue, 0, size);
						outIndex = outIndex + size;
						outIndex = outIndex % BUFFER_LENGTH;
						System.arraycopy(buffer, outIndex, pBag.mValue, size, 10 -size);
						outIndex = outIndex + (10 - size);
						outIndex = outIndex % BUFFER_LENGTH;
					}	
					
					count = count - 10;
				}
				else
				{
					// Unknown type: only the two header bytes and the type byte are dropped, and
					// pBag is still returned without a dataType or mValue set here.
					outIndex = outIndex + 3;
					outIndex = outIndex % BUFFER_LENGTH;
					count = count - 3;
				}
				return pBag;
			}
			else
			{
				// No header at outIndex: one byte is discarded and null is returned, so
				// resynchronising takes one call per skipped byte.
				count--;
				outIndex++;
				if ( outIndex >= BUFFER_LENGTH )
				{
					outIndex %= BUFFER_LENGTH;
				}
			}
		}
		
		return null;
	}
	
	private byte testBuffer( int i )
	{
		// Wraps the index so header peeks at outIndex + 1 or + 2 work across the array end.
		i = i % BUFFER_LENGTH;
		return buffer[i];
	}
	
	public synchronized void addData(byte data)
	{
		buffer[inIndex] = data;
		inIndex++;
		if ( inIndex >= BUFFER_LENGTH )
		{
			inIndex = 0;
		}
		
		// Once full, count stays at 4096 and the oldest unread byte is dropped instead.
		if ( count < BUFFER_LENGTH )
			count++;
		else
		{
			++outIndex;
			if ( outIndex >= BUFFER_LENGTH )
			{
				outIndex = 0;
			}
		}
	}
	
	/**
	 * Copies data[start] up to data[last - 1]; last is exclusive.
	 */
	public synchronized void addDatas( byte[] data, int start, int last )
	{
		int length = last - start;
		for ( int i=0;i<length;i++ )
		{
			buffer[inIndex] = data[start+i];
			inIndex++;
			if ( inIndex >= BUFFER_LENGTH )
			{
				inIndex = 0;
			}
			
			if ( count < BUFFER_LENGTH )
				count++;
			else 
			{
				++outIndex;
				if ( outIndex >= BUFFER_LENGTH )
				{
					outIndex = 0;
				}
			}
		}
	}
	
	public synchronized void clean()
	{
		inIndex = 0;
		outIndex = 0;
		count = 0;
	}
	
	public synchronized boolean canRead()
	{
		return (count > 107);
	}
}
