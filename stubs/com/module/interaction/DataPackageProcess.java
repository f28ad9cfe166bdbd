// Stand-in for DataPackageProcess of the serial reader maker's SDK (com.module.interaction), not served
// by any registry: takes the bytes a module sends over its port.
package com.module.interaction;

public abstract class DataPackageProcess {
    public abstract void analyData(byte[] data);
}
