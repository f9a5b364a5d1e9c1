/*
 * Logs request frames found in a byte stream that it only reads and never changes. Parser progress
 * lives in fields, so chunks may be split at any byte but must arrive in stream order.
 */
package resilient.client;

import java.util.function.Consumer;

/** Reports JS5 group requests seen in an observed byte stream without rewriting the stream. */
final class JS5RequestDiagnostics951 {
    private final Consumer<String> log;
    private final byte[] frame = new byte[10];
    private int state;
    private int remaining;
    private int used;
    private long requests;
    private long lastReport;

    JS5RequestDiagnostics951(Consumer<String> log) {
        this.log = log;
    }

    void observe(byte[] bytes, int offset, int length) {
        for (int index = offset, end = offset + length; index < end; index++) {
            int value = bytes[index] & 255;
            switch (state) {
                // A first byte other than 15 moves to state 5, whose default branch returns at
                // once on every later call, so the rest of the stream is ignored.
                case 0 -> { state = value == 15 ? 1 : 5; remaining = 9; }
                // Skips nine bytes, then state 2 scans at most 256 bytes for a zero and stops
                // parsing for good if none appears.
                case 1 -> { if (--remaining == 0) { state = 2; remaining = 256; } }
                case 2 -> {
                    if (value == 0) state = 3;
                    else if (--remaining == 0) state = 5;
                }
                case 3 -> state = 4;
                case 4 -> {
                    frame[used++] = (byte) value;
                    if (used == frame.length) {
                        used = 0;
                        int type = frame[0] & 255;
                        // used is already reset, so a rejected frame still consumes its 10 bytes
                        // but is not counted.
                        if (type > 127 || (type & 14) != 0) break;
                        int archiveIndex = frame[1] & 255;
                        int group = (frame[2] & 255) << 24 | (frame[3] & 255) << 16 | (frame[4] & 255) << 8 | (frame[5] & 255);
                        requests++;
                        long now = System.nanoTime();
                        // after the first 16 requests, report at most once per second
                        if (requests <= 16 || now - lastReport >= 1_000_000_000L) {
                            lastReport = now;
                            log.accept("JS5 request=" + requests + " index=" + archiveIndex + " group=" + group);
                        }
                    }
                }
                default -> { return; }
            }
        }
    }
}
