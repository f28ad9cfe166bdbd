// Stand-in for SerialPortFinder of the serial reader maker's SDK (com.nativec.tools), not served by any
// registry: the host's serial ports, then the device links in the folder named by the setting
// serial.links (system property, else environment variable SERIAL_LINKS), so a run can offer a
// pseudo-terminal as a port.
package com.nativec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortFinder {

    /** The port names (device file names), in the order of getAllDevicesPath(). */
    public String[] getAllDevices() {
        List<File> devices = devices();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        return names;
    }

    public String[] getAllDevicesPath() {
        List<File> devices = devices();
        String[] paths = new String[devices.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = devices.get(i).getPath();
        }
        return paths;
    }

    private static List<File> devices() {
        List<File> devices = new ArrayList<File>();
        // each line of /proc/tty/drivers: name, device root (e.g. /dev/ttyS), major, minors, type
        try (BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            for (String line; (line = drivers.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w.length < 5 || !"serial".equals(w[w.length - 1])) {
                    continue;
                }
                File root = new File(w[1]);
                devices.addAll(sorted(root.getParentFile(), root.getName()));
            }
        } catch (IOException noDrivers) {
        }
        String links = System.getProperty("serial.links", System.getenv("SERIAL_LINKS"));
        if (links != null) {
            devices.addAll(sorted(new File(links), ""));
        }
        return devices;
    }

    private static List<File> sorted(File dir, String prefix) {
        List<File> found = new ArrayList<File>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().startsWith(prefix) && !f.isDirectory()) {
                    found.add(f);
                }
            }
        }
        return found;
    }
}
