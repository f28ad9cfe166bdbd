// Stand-in for the Seuic UHF reader SDK's tag record (com.seuic.uhf.EPC): one tag's EPC id.
package com.seuic.uhf;

public class EPC {
    private final String id;

    public EPC(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
