/*
 * Replacement for the JNI wrapper of the LAME MP3 encoder, whose native library can't be had here.
 * It hands on to jump3r, a Java port of LAME, and writes a mono MP3 at the decoder's sample rate.
 */
package com.example.lame.lame;

import com.taltavel.lmtpdecorder.FhrDecoder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class JNIMp3eNCODE {
    private static final int BIT_RATE = 32;
    private LameEncoder encoder;
    private FileOutputStream out;

    public void initMp3(String path) {
        try {
            out = new FileOutputStream(path);
            encoder = new LameEncoder(new AudioFormat(FhrDecoder.SAMPLE_RATE, 16, 1, true, false),
                    BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void encode(short[] buffer, int samples) {
        if (encoder == null) {
            return;
        }
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(buffer, 0, samples);
        // LAME's rule for the output room: 1.25 times the samples, plus 7200 bytes.
        byte[] mp3 = new byte[samples * 5 / 4 + 7200];
        write(mp3, encoder.encodeBuffer(pcm.array(), 0, pcm.capacity(), mp3));
    }

    public void closeMp3() {
        if (encoder == null) {
            return;
        }
        byte[] mp3 = new byte[7200];
        write(mp3, encoder.encodeFinish(mp3));
        encoder.close();
        encoder = null;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void write(byte[] mp3, int length) {
        try {
            out.write(mp3, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
