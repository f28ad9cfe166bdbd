// Stand-in for the phone maker's (Huawei HMS) pending result: a request whose answer await() blocks for.
package com.huawei.hms.support.api.client;

public interface PendingResult<R> {
    R await();
}
