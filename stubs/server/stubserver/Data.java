/*
 * Holds every record in one list in file order. load builds each line's map by splitting on | and
 * each field at its first =, and a missing file gives empty data.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's seed data, read from a plain text file: one record a line,
 * {@code kind|key=value|key=value...}; blank lines and lines starting with # are skipped.
 */
public class Data {

    private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();

    public static Data load(File file) throws IOException {
        Data data = new Data();
        if (!file.isFile()) return data;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Map<String, String> record = new LinkedHashMap<String, String>();
            record.put("kind", parts[0]);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                record.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            data.records.add(record);
        }
        return data;
    }

    /** Every record of that kind, in file order (live: handlers may change them). */
    public synchronized List<Map<String, String>> all(String kind) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : records) if (kind.equals(r.get("kind"))) out.add(r);
        return out;
    }

    /** The first record of that kind whose key has that value, or null. */
    public synchronized Map<String, String> find(String kind, String key, String value) {
        for (Map<String, String> r : all(kind)) if (value != null && value.equals(r.get(key))) return r;
        return null;
    }

    public synchronized void add(Map<String, String> record) {
        records.add(record);
    }

    public synchronized void remove(Map<String, String> record) {
        records.remove(record);
    }
}
