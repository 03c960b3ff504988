/*
 * Parses text files the kernel exposes to report the CPU name, maximum frequency and total RAM,
 * and joins them into short summary strings. Every reader returns "" or 0 instead of throwing when
 * a file is missing or its contents do not parse.
 */
package com.uc.vadda.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU and memory facts read from /proc and /sys.
 */
public class DeviceInfo {

    /** The processor's name from /proc/cpuinfo ("Hardware", "model name" or "Processor"), or "". */
    public static String getCpuName() {
        // Both stay "" if the file cannot be read, so the method then returns "".
        String hardware = "";
        String model = "";
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (key.equals("Hardware")) {
                        hardware = value;
                    } else if (model.isEmpty() && (key.equals("model name") || key.equals("Processor"))) {
                        model = value;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ignored) {
        }
        // A Hardware value, when present, wins over the model name.
        return !hardware.isEmpty() ? hardware : model;
    }

    /** The highest frequency of the first core in kHz, or 0. */
    public static long getCpuFrequency() {
        // The file holds the value in kHz; readLong turns any failure into 0.
        return readLong("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    /** Total memory in kB from /proc/meminfo, or 0. */
    public static long getTotalMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("MemTotal:")) {
                        // Every non-digit is stripped, so "MemTotal:  3855000 kB" parses as
                        // 3855000.
                        return Long.parseLong(line.replaceAll("[^0-9]", ""));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return 0;
    }

    public static String getCpuInfo() {
        // E.g. "Qualcomm 2000MHz x8" for a 2000000 kHz maximum and 8 available processors; an
        // unreadable frequency gives "0MHz".
        return getCpuName() + " " + getCpuFrequency() / 1000 + "MHz x" + Runtime.getRuntime().availableProcessors();
    }

    public static String getRamInfo() {
        // kB / 1024 by integer division, so 3855000 kB reports "3764MB".
        return getTotalMemory() / 1024 + "MB";
    }

    private static long readLong(String path) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                // An empty file makes readLine return null, and the resulting NullPointerException
                // is caught below and turned into 0.
                return Long.parseLong(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
