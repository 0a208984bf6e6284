package com.dorrobex.blefetal.zhaofei;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Reaches the monitor over an RFCOMM socket of the serial port profile, read by a thread of its own.
 */
public class SPPBluetoothService extends BluetoothBaseService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final IBinder mBinder = new BluetoothBinder();
    private volatile BluetoothSocket mSocket;
    private Thread mReader;

    public class BluetoothBinder extends Binder {
        public SPPBluetoothService getService() {
            return SPPBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void start() {
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "SPPRead");
        mReader.start();
    }

    private void read() {
        try {
            BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket = socket;
            socket.connect();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                onReceive(buffer, length);
            }
        } catch (IOException e) {
            // The socket was closed, or the monitor went away.
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        BluetoothSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Ends a read that closing the socket doesn't wake.
        mReader.interrupt();
    }

    /** Writes the toco-zero command for this value to the socket. */
    @Override
    public void setTocoResetSpp(int tocoValue) {
        BluetoothSocket socket = mSocket;
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(FetalHeartService.tocoReset(tocoValue));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
