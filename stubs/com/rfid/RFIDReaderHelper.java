// Stand-in for RFIDReaderHelper of the serial RFID reader maker's SDK (com.rfid), not served by any
// registry. The reader is a device: here the tags in its field are the EPC lines (one per line) the
// device side writes to the port ReaderConnector opened.
package com.rfid;

import com.module.interaction.DataPackageProcess;
import com.rfid.rxobserver.RXObserver;
import com.rfid.rxobserver.bean.RXInventoryTag;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class RFIDReaderHelper extends DataPackageProcess {
    private static final RFIDReaderHelper defaultHelper = new RFIDReaderHelper();

    private final List<RXObserver> observers = new CopyOnWriteArrayList<RXObserver>();
    private final BlockingQueue<String> waiting = new LinkedBlockingQueue<String>();
    private final StringBuilder partLine = new StringBuilder();
    /** Rounds run one after another on the reader's own thread, as the reader answers them. */
    private final ExecutorService rounds = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "rfid reader");
            t.setDaemon(true);
            return t;
        }
    });

    public static RFIDReaderHelper getDefaultHelper() {
        return defaultHelper;
    }

    public void registerObserver(RXObserver observer) {
        observers.add(observer);
    }

    public void unRegisterObserver(RXObserver observer) {
        observers.remove(observer);
    }

    /** What arrives on the port: each whole line is the EPC of a tag waiting to be read. */
    @Override
    public synchronized void analyData(byte[] data) {
        partLine.append(new String(data, StandardCharsets.US_ASCII));
        for (int end; (end = partLine.indexOf("\n")) >= 0; ) {
            String epc = partLine.substring(0, end).trim();
            partLine.delete(0, end + 1);
            if (epc.length() > 0) {
                waiting.add(epc);
            }
        }
    }

    synchronized void clear() {
        partLine.setLength(0);
        waiting.clear();
    }

    /**
     * One inventory round by reader btReadId: reads the EPC lines waiting (waiting up to 100 ms for
     * the first), reports each to the observers, then reports the end of the round.
     */
    public void realTimeInventory(byte btReadId, byte btRepeat) {
        rounds.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String epc = waiting.poll(100, TimeUnit.MILLISECONDS); epc != null; epc = waiting.poll()) {
                        RXInventoryTag tag = new RXInventoryTag();
                        tag.strEPC = epc;
                        for (RXObserver observer : observers) {
                            observer.update(tag);
                        }
                    }
                } catch (InterruptedException ignored) {
                }
                RXInventoryTag.RXInventoryTagEnd end = new RXInventoryTag.RXInventoryTagEnd();
                for (RXObserver observer : observers) {
                    observer.update(end);
                }
            }
        });
    }
}
