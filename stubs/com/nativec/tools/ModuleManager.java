// Stand-in for ModuleManager of the serial reader maker's SDK (com.nativec.tools), not served by any
// registry: the handheld's power switches of its UHF module and scan head, kept as plain state.
package com.nativec.tools;

public class ModuleManager {
    private static ModuleManager instance;
    private volatile boolean uhfStatus;
    private volatile boolean scanStatus;

    public static synchronized ModuleManager newInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }

    public void setUHFStatus(boolean on) {
        uhfStatus = on;
    }

    public boolean getUHFStatus() {
        return uhfStatus;
    }

    public void setScanStatus(boolean on) {
        scanStatus = on;
    }

    public boolean getScanStatus() {
        return scanStatus;
    }

    /** Switches both modules off and lets go of them; the next newInstance() starts afresh. */
    public void release() {
        uhfStatus = false;
        scanStatus = false;
        synchronized (ModuleManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
