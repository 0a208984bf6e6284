/*
 * Exposes headset-plug events and per-stream volume control to the web view through jsmethod_
 * methods. Each listener method registers one shared HeadsetPlugReceiver for the plug broadcast,
 * and whichever listener method runs first owns it, because later calls return while mReceiver is
 * set. setVolume and getVolume map a type string to an AudioManager stream, with STREAM_SYSTEM for
 * any other value. onClean unregisters the receiver and clears mReceiver, so a listener can be
 * registered again afterwards.
 */
package com.uzmap.pkg.uzmodules.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadsetModule extends UZModule {

	public static final String HEAD_SET_ACTION = "android.intent.action.HEADSET_PLUG";
	public static final String HEAD_SET_ACTION_IMMEDIATELY = "android.media.AUDIO_BECOMING_NOISY";
	private HeadsetPlugReceiver mReceiver;

	public HeadsetModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_addHeadphonePluggedListener( final UZModuleContext uzContext) 
	{
		// Defaults to true; when false the receiver is still registered but events are not passed
		// to the script.
		boolean enable = uzContext.optBoolean("enable", true);

		// A receiver already exists, so this context gets no events and the current listener is
		// kept.
		if (mReceiver != null) {
			return;
		}
		// The receiver is registered before its listener is set, and onReceive ignores broadcasts
		// while mListener is null.
		registerHeadsetPlugReceiver();
		mReceiver.setOnHeadsetPluggedListener(new OnHeadsetPluggedListener() {
			@Override
			public void onPlugged(boolean plugged) {
				if (enable) {
				callback(uzContext, plugged);
				}
			}
		});
	}

	/**
	 * Registers the same headset-plug receiver and reports plug state on every event, with no
	 * enable flag.
	 */
	public void jsmethod_ringerModeSilentListener( final UZModuleContext uzContext) 
	{

		if (mReceiver != null) {
			return;
		}
		registerHeadsetPlugReceiver();
		mReceiver.setOnHeadsetPluggedListener(new OnHeadsetPluggedListener() {
			@Override
			public void onPlugged(boolean plugged) {
				callback(uzContext, plugged);
			}
		});
	}

	 /**
     * 设置音量。
     * API: setVolume({type:type,volume:0.5})
     * type: VOICE_CALL、RING、MUSIC、ALARM或SYSTEM(默认SYSTEM)
     * volume: 音量 0-1
     */
	public void jsmethod_setVolume(final UZModuleContext moduleContext)
 	{
		String type = moduleContext.optString("type", "SYSTEM");
		// Expected in the range 0 to 1, as a fraction of the stream's maximum.
		float volume = (float)(moduleContext.optDouble("volume"));
        
	    AudioManager am = (AudioManager) this.context().getSystemService(Context.AUDIO_SERVICE);
  	    int streamType = AudioManager.STREAM_SYSTEM;
		if (type.equals("VOICE_CALL")) {
			streamType =  AudioManager.STREAM_VOICE_CALL;
		}else if(type.equals("RING")) {
			streamType = AudioManager.STREAM_RING;
		}else if(type.equals("MUSIC")) {
			streamType = AudioManager.STREAM_MUSIC;
		}else if(type.equals("ALARM")) {
			streamType = AudioManager.STREAM_ALARM;
		}
		int maxVolume = am.getStreamMaxVolume(streamType);
	    // Truncates toward zero: volume 0.5 with a maximum of 15 sets level 7. Flag 0 shows no
	    // volume UI.
	    am.setStreamVolume(streamType, (int)(volume*maxVolume), 0);
	
    }
	
	 public void jsmethod_getVolume(final UZModuleContext moduleContext)
 	{
		String type = moduleContext.optString("type", "SYSTEM");
		
	    AudioManager am = (AudioManager)
		this.context().getSystemService(Context.AUDIO_SERVICE);
 	    int streamType = AudioManager.STREAM_SYSTEM;
	   	if (type.equals("VOICE_CALL")) {
	   		streamType =  AudioManager.STREAM_VOICE_CALL;
		}else if(type.equals("RING")) {
			streamType = AudioManager.STREAM_RING;
		}else if(type.equals("MUSIC")) {
			streamType = AudioManager.STREAM_MUSIC;
		}else if(type.equals("ALARM")) {
			streamType = AudioManager.STREAM_ALARM;
		}
	   	int maxVolume = am.getStreamMaxVolume(streamType);
	   	int curVolume = am.getStreamVolume(streamType);
	   	
	   	// Reported as a fraction of the maximum, not as a raw level.
	   	getVolumnCallBack(moduleContext, curVolume, maxVolume); 	   
	 }
	
	/**
	 * Sends {state: isPlug} to the script; the false argument is passed on every success call in
	 * this module.
	 */
	public void callback(UZModuleContext moduleContext, boolean isPlug) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("state", isPlug);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(jsonObject, false);
	}
	private  void getVolumnCallBack(UZModuleContext moduleContext ,int curVolume, int maxVolume)
 	 {
		JSONObject jsonObject = new JSONObject();
		try {
		 DecimalFormat fnum = new DecimalFormat("#0.0");
		// One decimal place as a string: level 7 of 15 gives 0.4666, reported as "0.5".
		String volume= fnum.format(1.0*curVolume/maxVolume );
		jsonObject.put("volume", volume);
		moduleContext.success(jsonObject, false);
		} catch (JSONException e) {
		 e.printStackTrace();
		 }
		
		}
	/**
	 * Only the plug action is added to the filter.
	 */
	private void registerHeadsetPlugReceiver() {
		mReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HEAD_SET_ACTION);
		context().registerReceiver(mReceiver, intentFilter);
	}

	public class HeadsetPlugReceiver extends BroadcastReceiver {

		private OnHeadsetPluggedListener mListener;

		public void setOnHeadsetPluggedListener(OnHeadsetPluggedListener l) {
			mListener = l;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mListener == null) {
				return;
			}
			// A state extra of 0 means unplugged and 1 means plugged; any other value, or a
			// missing extra, is ignored.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					mListener.onPlugged(false);
				} else if (intent.getIntExtra("state", 0) == 1) {
					mListener.onPlugged(true);
				}
			}
		}
	}

	public interface OnHeadsetPluggedListener {
		public void onPlugged(boolean plugged);
	}

	@Override
	protected void onClean() {
		super.onClean();
		if (mReceiver != null) {
			context().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
