// Stand-in for the printer SDK (com.lvrenyang.io), which no registry serves: the Bluetooth
// transport, a serial-port (RFCOMM) link opened through Android's Bluetooth API.
package com.lvrenyang.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTPrinting extends IO {
    /** The serial port profile's service class id. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket = null;
    private InputStream mInput = null;
    private OutputStream mOutput = null;
    private IOCallBack mCallBack = null;

    public void SetCallBack(IOCallBack callBack) {
        mCallBack = callBack;
    }

    /** Blocks until connected; context is taken as the SDK takes it, the default adapter serves. */
    public boolean Open(String address, Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            mSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            mSocket.connect();
            mInput = mSocket.getInputStream();
            mOutput = mSocket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            closeSocket();
            if (mCallBack != null) {
                mCallBack.OnOpenFailed();
            }
            return false;
        }
        if (mCallBack != null) {
            mCallBack.OnOpen();
        }
        return true;
    }

    public void Close() {
        closeSocket();
        if (mCallBack != null) {
            mCallBack.OnClose();
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
        mSocket = null;
        mInput = null;
        mOutput = null;
    }

    @Override
    public boolean IsOpened() {
        return mSocket != null;
    }

    @Override
    public int Write(byte[] buffer, int offset, int count) {
        try {
            mOutput.write(buffer, offset, count);
            mOutput.flush();
            return count;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Override
    public int Read(byte[] buffer, int offset, int count, int timeout) {
        try {
            long end = System.currentTimeMillis() + timeout;
            while (mInput.available() <= 0) {
                if (System.currentTimeMillis() >= end) {
                    return 0;
                }
                Thread.sleep(5);
            }
            return mInput.read(buffer, offset, Math.min(count, mInput.available()));
        } catch (IOException | InterruptedException | RuntimeException e) {
            return -1;
        }
    }
}
