/*
 * Reads CPU facts from files under /sys/devices/system/cpu. The core count comes from the
 * "possible" range, or else from the runtime's processor count. The top clock is the highest
 * cpuinfo_max_freq over those cores, and the GHz string formats it. Any file that can't be read
 * counts as missing.
 */
package com.torvator.camera.yearclass;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * CPU facts read from the kernel's sysfs; -1 where the device does not tell.
 */
public class DeviceInfo {

    private static final String CPU_DIR = "/sys/devices/system/cpu/";

    private DeviceInfo() {
    }

    public static int getNumberOfCPUCores() {
        // "possible" reads like "0-7"; offline cores still count.
        String possible = readFirstLine(new File(CPU_DIR + "possible"));
        if (possible != null && possible.matches("0-\\d+")) {
            // substring(2) drops "0-", so "0-7" gives 8; a range such as "0-3,5" fails the match
            // and falls back.
            return Integer.parseInt(possible.substring(2)) + 1;
        }
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getCPUMaxFreqKHz() {
        long max = -1;
        // Cores whose frequency file can't be read are skipped; max stays -1 if none can.
        for (int i = 0; i < getNumberOfCPUCores(); i++) {
            String line = readFirstLine(new File(CPU_DIR + "cpu" + i + "/cpufreq/cpuinfo_max_freq"));
            if (line != null && line.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(line));
            }
        }
        return max;
    }

    public static String getCPUMaxFreqGHzString() {
        long kHz = getCPUMaxFreqKHz();
        // 2400000 kHz gives "2.40 GHz"; Locale.ROOT keeps the decimal point a dot.
        return kHz < 0 ? "unknown" : String.format(Locale.ROOT, "%.2f GHz", kHz / 1000000.0);
    }

    private static String readFirstLine(File file) {
        try {
            // Trimmed first, so a trailing newline doesn't leave an empty last line.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
            int end = text.indexOf('\n');
            return end < 0 ? text : text.substring(0, end);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
