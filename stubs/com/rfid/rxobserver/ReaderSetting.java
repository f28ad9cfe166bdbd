// Stand-in for ReaderSetting of the serial RFID reader maker's SDK (com.rfid.rxobserver), not served by
// any registry: the reader's settings, here only its address.
package com.rfid.rxobserver;

public class ReaderSetting {
    private static final ReaderSetting setting = new ReaderSetting();

    /** The reader's address; 0xFF (broadcast) reaches the one reader on the port. */
    public byte btReadId = (byte) 0xFF;

    public static ReaderSetting newInstance() {
        return setting;
    }
}
