/*
 * A ring of 1024 FhrData references where add overwrites the oldest entry when full, moving
 * outIndex on, and get takes entries in insertion order. Callers check isEmpty before get, which
 * reads buffer[outIndex] and decrements count without checking.
 */
package com.taltavel.lmtpdecorder.data;

public class FhrDataBuffer {
	private static final int BUFFER_LEN = 1024;
	
	FhrData[] buffer =new FhrData[BUFFER_LEN];
	int inIndex = 0;
	int outIndex = 0;
	int count = 0;
	
	public synchronized void add(FhrData data)
	{
		buffer[inIndex] = data;
		 
		count++;
		inIndex++;
		if ( inIndex >= BUFFER_LEN )
			inIndex = inIndex % BUFFER_LEN;
		if ( count > BUFFER_LEN )
		{
			count = BUFFER_LEN;
			outIndex++;
			if ( outIndex >= BUFFER_LEN )
				outIndex = outIndex % BUFFER_LEN;
		}
	}
	
	/**
	 * Not synchronized itself, so other calls can interleave between the elements.
	 */
	public void add(FhrData[] dataList)
	{
		for (FhrData fhrData : dataList) {
			add(fhrData);
		}
	}
	
	public synchronized FhrData get()
	{
		FhrData data = buffer[outIndex];
		count--;
		outIndex++;
		if ( outIndex >= BUFFER_LEN )
			outIndex = outIndex % BUFFER_LEN;
		return data;
	}
	
	public synchronized void clean()
	{
		inIndex = 0;
		outIndex = 0;
		count = 0;
	}
	
	public synchronized boolean isEmpty()
	{
		return count == 0;
	}
}
