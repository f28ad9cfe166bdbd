/*
 * Callbacks for a request tagged by an int id: before, after, response text or error.
 */
package com.alrovan.icmp.demo.huanxinutil;

public interface JsonCallback {

    void onError(Exception e, final int id);

    void onResponse(String response, final int id);

    void onBefore(final int id);

    void onAfter(final int id);
}
