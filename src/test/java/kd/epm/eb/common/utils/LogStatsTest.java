/*
 * Checks LogStats timing and text: before any timed entry, cost is the time since construction,
 * and toString gives the name, the total time, timed steps with their use time and untimed info
 * lines, separated by CRLF.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogStatsTest {

    @Test
    void costAndTextOfTimedAndUntimedEntries() throws InterruptedException {
        LogStats stats = new LogStats("save");
        Thread.sleep(30);
        assertTrue(stats.cost() >= 30, "no timed entry yet: cost is the time elapsed");
        stats.add("step1");
        stats.addInfo("note");
        stats.add(" ");
        String text = stats.toString();
        assertTrue(text.startsWith("save\r\nall-use-time = "));
        assertTrue(text.contains("step1; use = ") && text.contains("\r\nnote\r\n"));
    }
}
