/*
 * Stand-in for the handheld's scanner hardware: its serial port (open into an fd, read, close)
 * and its GPIO pins. Powering the engine (pin 78) and then triggering it (pin 86) hands the next
 * label to every open port. The labels are read, one a line, when a port is opened, from the
 * text file that the system property "scanner.labels" names (default stubs/scanner-labels.txt).
 */
package com.qs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ScannerDevice {
    private static final String POWER_PIN = "78";
    private static final String TRIGGER_PIN = "86";
    private static final Map<Integer, BlockingQueue<byte[]>> ports = new ConcurrentHashMap<>();
    private static final Deque<String> labels = new ArrayDeque<>();
    private static boolean powered;
    private static int nextFd = 3;

    public static synchronized int openPort(String path, int baudRate) {
        labels.clear();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("scanner.labels", "stubs/scanner-labels.txt")))) {
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
        } catch (IOException e) {
            return -1;
        }
        ports.put(nextFd, new LinkedBlockingQueue<byte[]>());
        return nextFd++;
    }

    /** Waits a moment for data; returns its length, 0 when none came, -1 for a closed port. */
    public static int read(int fd, byte[] buf, int len) {
        BlockingQueue<byte[]> port = ports.get(fd);
        if (port == null) {
            return -1;
        }
        try {
            byte[] data = port.poll(200, TimeUnit.MILLISECONDS);
            if (data == null) {
                return 0;
            }
            int n = Math.min(len, data.length);
            System.arraycopy(data, 0, buf, 0, n);
            return n;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    public static void closePort(int fd) {
        ports.remove(fd);
    }

    public static synchronized void setGpio(String pin, int value) {
        if (POWER_PIN.equals(pin)) {
            powered = value == 1;
        } else if (TRIGGER_PIN.equals(pin) && value == 1 && powered && !labels.isEmpty()) {
            byte[] label = labels.poll().getBytes(StandardCharsets.UTF_8);
            for (BlockingQueue<byte[]> port : ports.values()) {
                port.add(label);
            }
        }
    }
}
