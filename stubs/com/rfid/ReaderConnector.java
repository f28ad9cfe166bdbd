// Stand-in for ReaderConnector of the serial RFID reader maker's SDK (com.rfid), not served by any
// registry: the UHF reader's port; what arrives goes to the reader (RFIDReaderHelper).
package com.rfid;

import com.module.interaction.ModuleConnector;

public class ReaderConnector extends ModuleConnector {

    /** A new connection starts with no tags waiting. */
    @Override
    public boolean connectCom(String path, int baud) {
        RFIDReaderHelper.getDefaultHelper().clear();
        return super.connectCom(path, baud);
    }

    @Override
    protected void received(byte[] data) {
        RFIDReaderHelper.getDefaultHelper().analyData(data);
    }
}
