// Stand-in for ModuleConnector of the serial reader maker's SDK (com.module.interaction), not served
// by any registry: a serial port is the device file its path names (a pseudo-terminal in runs and tests).
package com.module.interaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Opens the port for reading and writing (the baud rate is noted, not set: the device file is used
 * as it is) and hands every piece of what arrives to {@link #received} on a reading thread.
 */
public abstract class ModuleConnector {
    private volatile RandomAccessFile port;
    protected int baud;

    public boolean connectCom(String path, int baud) {
        if (path == null || path.length() == 0 || baud <= 0) {
            throw new InvalidParameterException("serial port " + path + " at " + baud);
        }
        File device = new File(path);
        if (!device.exists()) {
            return false;
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write permission on " + path);
        }
        disConnect();
        final RandomAccessFile opened;
        try {
            opened = new RandomAccessFile(device, "rw");
        } catch (IOException e) {
            return false;
        }
        this.baud = baud;
        port = opened;
        Thread reading = new Thread(new Runnable() {
            @Override
            public void run() {
                read(opened);
            }
        }, "serial " + path);
        reading.setDaemon(true);
        reading.start();
        return true;
    }

    /** Polls the port (a blocking read could not be ended by closing it) until it is closed. */
    private void read(RandomAccessFile opened) {
        try {
            FileInputStream in = new FileInputStream(opened.getFD());
            byte[] buffer = new byte[1024];
            while (port == opened) {
                int n = in.available();
                if (n > 0) {
                    n = in.read(buffer, 0, Math.min(n, buffer.length));
                    received(Arrays.copyOf(buffer, n));
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException closed) {
        }
    }

    /** What the device sent, in the order it arrived. */
    protected abstract void received(byte[] data);

    public void disConnect() {
        RandomAccessFile opened = port;
        port = null;
        if (opened != null) {
            try {
                opened.close();
            } catch (IOException ignored) {
            }
        }
    }
}
