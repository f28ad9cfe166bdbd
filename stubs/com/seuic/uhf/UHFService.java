// Stand-in for the Seuic UHF reader device (com.seuic.uhf.UHFService). The tags in its field are the
// lines of a plain text file (one EPC per line) named by the system property "uhf.tags"
// (default target/uhf-tags.txt); a closed or stopped reader reports none.
package com.seuic.uhf;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UHFService {
    private static UHFService instance;

    private volatile boolean open;
    private volatile boolean inventory;

    public static synchronized UHFService getInstance(Context context) {
        if (instance == null) instance = new UHFService();
        return instance;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        inventory = false;
        open = false;
    }

    public boolean inventoryStart() {
        inventory = open;
        return inventory;
    }

    public boolean inventoryStop() {
        inventory = false;
        return true;
    }

    public List<EPC> getTagIDs() {
        List<EPC> tags = new ArrayList<EPC>();
        File field = new File(System.getProperty("uhf.tags", "target/uhf-tags.txt"));
        if (!open || !inventory || !field.isFile()) return tags;
        try {
            for (String line : Files.readAllLines(field.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) tags.add(new EPC(line.trim()));
            }
        } catch (IOException e) {
            // an unreadable file puts no tag in range
        }
        return tags;
    }
}
