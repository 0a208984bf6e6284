package com.dorrobex.blefetal.zhaofei;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taltavel.lmtpdecorder.FhrDecoder;
import com.taltavel.lmtpdecorder.data.BluetoothData;
import com.taltavel.lmtpdecorder.data.FhrByteDataBuffer;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.data.FhrDataBuffer;
import com.taltavel.lmtpdecorder.record.FileRecord16;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The connection's work that BLE and SPP share: bytes from the monitor are cut into packets,
 * decoded and handed to the Callback, while their sound plays live and is recorded on request.
 * Subclasses connect in start(), close in cancel() and feed what they receive to onReceive.
 */
public abstract class BluetoothBaseService extends Service {
    /** Live sound volumes run from 0 (silent) to this, the steps of the music stream. */
    private static final int MAX_VOLUME = 15;

    public interface Callback {
        void dispData(FhrData data);

        void dispInfor(String str);

        void dispServiceStatus(String str);
    }

    protected BluetoothDevice mDevice;
    private Callback mCallback;
    private final FhrByteDataBuffer mByteBuffer = new FhrByteDataBuffer();
    private final FhrDataBuffer mDataBuffer = new FhrDataBuffer();
    private FileRecord16 mFileRecord;
    private AudioTrack mAudioTrack;
    private volatile boolean mFmMark = false;

    public void setBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** Connects to the device and starts reading. */
    public abstract void start();

    /** Stops the live sound and drops what is buffered; subclasses close the connection. */
    public void cancel() {
        setFhrVolume(0);
        mByteBuffer.clean();
        mDataBuffer.clean();
    }

    /** Only the BLE service takes the assembled command. */
    public void setTocoResetBLE(byte[] command) {
    }

    /** Only the SPP service takes the value. */
    public void setTocoResetSpp(int tocoValue) {
    }

    /** The next data handed on carries the fetal-movement mark. */
    public void setFM() {
        mFmMark = true;
    }

    protected synchronized void onReceive(byte[] bytes, int length) {
        mByteBuffer.addDatas(bytes, 0, length);
        while (mByteBuffer.canRead()) {
            BluetoothData bag = mByteBuffer.getBag();
            FhrData data = bag == null ? null : FhrDecoder.decode(bag);
            if (data == null) {
                continue;
            }
            short[] sound = FhrDecoder.sound(bag);
            if (sound.length > 0) {
                play(sound);
                if (mFileRecord != null) {
                    mFileRecord.encodeMp3(sound, 0, sound.length);
                }
            }
            if (mFmMark) {
                data.fmFlag = 1;
                mFmMark = false;
            }
            mDataBuffer.add(data);
        }
        while (!mDataBuffer.isEmpty()) {
            mCallback.dispData(mDataBuffer.get());
        }
    }

    public synchronized boolean getRecordStatus() {
        return mFileRecord != null;
    }

    /** Prepares the recording files in the folder and returns the MP3's path. */
    public synchronized String recordStart(String folder) {
        String name = String.valueOf(System.currentTimeMillis());
        mFileRecord = new FileRecord16();
        mFileRecord.prepareWaveFile(new File(folder), name);
        return new File(folder, name + ".mp3").getPath();
    }

    public synchronized void recordFinished() {
        mFileRecord.finished();
        mFileRecord = null;
    }

    /** Plays the monitor's sound live at this volume; 0 silences it. */
    public synchronized void setFhrVolume(int volume) {
        if (volume <= 0) {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            return;
        }
        if (mAudioTrack == null) {
            int bufferSize = AudioTrack.getMinBufferSize(FhrDecoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FhrDecoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        mAudioTrack.setVolume((float) volume / MAX_VOLUME);
    }

    private void play(short[] sound) {
        if (mAudioTrack == null) {
            return;
        }
        ByteBuffer pcm = ByteBuffer.allocate(sound.length * 2).order(ByteOrder.nativeOrder());
        pcm.asShortBuffer().put(sound);
        mAudioTrack.write(pcm.array(), 0, pcm.capacity());
    }
}
