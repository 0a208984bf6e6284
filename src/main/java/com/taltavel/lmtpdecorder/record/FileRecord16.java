/*
 * Handles one recording: prepareWaveFile creates a .wav file with a WaveFileHeader16 header and
 * starts an MP3 encoder on the same path with a .mp3 suffix. encodeMp3 passes PCM samples to the
 * encoder. finished closes the wave stream, rewrites the header with dataLength, deletes the .wav
 * file and closes the encoder. prepareWaveFile must run before encodeMp3, because that is where
 * mLame is created.
 */
package com.taltavel.lmtpdecorder.record;

import android.util.Log;

import com.example.lame.lame.JNIMp3eNCODE;
import com.taltavel.lmtpdecorder.help.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecord16
{
	public static final String mWaveFileSuffix = ".wav";
	private WaveFileHeader16 mWaveFileHeader = null;
	private File path = Utils.getRecordFilePath();
	
	// 文件名称无后缀，以生成时间命名
	private String mFileName = null;
	File mWaveFile = null;
	private FileOutputStream mWaveFileOutputStream = null;

	private int dataLength = 0;
	
	public String LAMETAG = "LAME_MAIN";
	  public JNIMp3eNCODE  mLame = null;
	public FileRecord16()
	{
		mFileName = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * The mFileName parameter hides the field, so the file is named from the argument, not from
	 * the time set in the constructor.
	 */
	public void prepareWaveFile( File recordFilePath, String mFileName )
	{
		dataLength = 0;
		synchronized (this) {
			try
			{
				Log.e(LAMETAG, "prepareWaveFile()... ");
				// The file is created once per instance, and later calls keep it, yet still run
				// prepareMp3 again.
				if(mWaveFile == null)
				{
					mWaveFile = new File( recordFilePath, mFileName + mWaveFileSuffix);
					// Opened in append mode.
					mWaveFileOutputStream = new FileOutputStream( mWaveFile, true );
					
					mWaveFileHeader = new WaveFileHeader16();
					mWaveFileHeader.writeFileHeader(mWaveFile);
				}
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			// mWaveFile is assigned before the stream is opened, so it is non-null here even when
			// opening threw.
			if(mWaveFile != null)
			{
				prepareMp3();
			}
		}
	}
 
	public void finished()
	{
		// 结束写音数据
		if ( mWaveFileOutputStream != null )
		{
			try {
				mWaveFileOutputStream.close();
				mWaveFileOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// 录音结束后回写文件头
		if ( mWaveFileHeader != null )
		{
			mWaveFileHeader.setDataSize(dataLength);
			mWaveFileHeader.writeFileHeader( mWaveFile );
			mWaveFileHeader = null;
		}
		
		// The .wav file is deleted right after its header is rewritten.
		if (mWaveFile != null && mWaveFile.exists())
		{
			mWaveFile.delete();
			mWaveFile = null;
		}
		// mLame is kept after closeMp3, and prepareMp3 reuses it.
		if(mLame != null)
		{
			Log.e(LAMETAG, "stopMp3()... ");
			  mLame.closeMp3();
		}
	}
	
	 public  void prepareMp3() {
		  Log.e(LAMETAG, "prepareMp3()... ");
		 if(mLame == null)
		 {
			 mLame = new JNIMp3eNCODE();
		 }
		 
		 if(mWaveFile != null)
		 {
		 String pathString =  mWaveFile.toString();
		
		 // Swaps the extension: "/rec/123.wav" becomes "/rec/123.mp3".
		 String outPath = pathString.substring(0, pathString.lastIndexOf("."));
		
		 outPath = outPath+".mp3";
		 
		 mLame.initMp3(outPath);
		 }
	  }
	    /*** 关闭MP3编码**/
	    public  void stopMp3()
	    {
	    	if(mLame != null)
			{
	    		Log.e(LAMETAG, "stopMp3()... ");
	    		  mLame.closeMp3();
			}
	    }
	    
	    /**
		 * 编码方法
		 * 将PCM数据编码为MP3
		 */
	    public  void encodeMp3(short [] buffer, int lastSamplePos, int recordFrameSize)
	    {
	     
	        // mLame must already exist through prepareMp3(). Only recordFrameSize samples of
	        // buffer are encoded.
	        mLame.encode(buffer, recordFrameSize);
	    }
	
	
}
