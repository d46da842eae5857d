/*
 * Checks how TimeoutSupervisor parses a per-name spec of bound=minutes pairs plus a trailing
 * catch-all, and how it maps a file size to a wait time in milliseconds.
 */
package com.dorvador.rpc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimeoutSupervisorTest {
    private static long minutes(String name, long size) {
        return TimeUnit.MILLISECONDS.toMinutes(TimeoutSupervisor.maxWaitTime(name, size));
    }

    @Test
    void intervalsByBoundsInAnyOrder() {
        // Bounds are inclusive, with K meaning 1024: 10240 still gets 5 and 10241 moves to 10.
        // Sizes above 1M and a negative size get the catch-all 30, as does the one-argument form,
        // while an unknown name gets 15.
        TimeoutSupervisor.addTimeInterval("a", "1M=15; 10K=5;50K=10;30");
        assertEquals(5, minutes("a", 0));
        assertEquals(5, minutes("a", 10240));
        assertEquals(10, minutes("a", 10241));
        assertEquals(15, minutes("a", 1048576));
        assertEquals(30, minutes("a", 1048577));
        assertEquals(30, minutes("a", -1));
        assertEquals(30, TimeUnit.MILLISECONDS.toMinutes(TimeoutSupervisor.maxWaitTime("a")));
        assertEquals(15, minutes("unknown", 100));
    }

    @Test
    void catchAllCoversSizesPastTwoGigabytes() {
        // 3L << 30 is 3 GiB, beyond int range; it falls to the catch-all under a 1K bound, matches
        // a 3G bound exactly, and 4 GiB goes past that bound to 20.
        TimeoutSupervisor.addTimeInterval("big", "1K=1;30");
        assertEquals(30, minutes("big", 3L << 30));
        TimeoutSupervisor.addTimeInterval("huge", "3G=5;20");
        assertEquals(5, minutes("huge", 3L << 30));
        assertEquals(20, minutes("huge", 4L << 30));
    }
}
