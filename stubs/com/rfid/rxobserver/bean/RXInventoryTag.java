// Stand-in for RXInventoryTag of the serial RFID reader maker's SDK (com.rfid.rxobserver.bean), not
// served by any registry: a tag read in an inventory round, and the end of a round.
package com.rfid.rxobserver.bean;

public class RXInventoryTag {
    public String strEPC;

    public static class RXInventoryTagEnd {
    }
}
