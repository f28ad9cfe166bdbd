// Stand-in for RXObserver of the serial RFID reader maker's SDK (com.rfid.rxobserver), not served by
// any registry: gets what the reader reports.
package com.rfid.rxobserver;

import com.rfid.rxobserver.bean.RXInventoryTag;

public abstract class RXObserver {

    /** The reader (RFIDReaderHelper) reports a tag or the end of a round through here. */
    public void update(Object report) {
        if (report instanceof RXInventoryTag) {
            onInventoryTag((RXInventoryTag) report);
        } else if (report instanceof RXInventoryTag.RXInventoryTagEnd) {
            onInventoryTagEnd((RXInventoryTag.RXInventoryTagEnd) report);
        }
    }

    protected abstract void onInventoryTag(RXInventoryTag tag);

    protected abstract void onInventoryTagEnd(RXInventoryTag.RXInventoryTagEnd endTag);

    protected abstract void onExeCMDStatus(byte cmd, byte status);
}
