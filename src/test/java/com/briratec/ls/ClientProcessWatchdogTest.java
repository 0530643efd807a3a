/*
 * Checks that ClientProcessWatchdog.check runs its callback for a process that has exited and does
 * not run it for one still alive.
 */
package com.briratec.ls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ClientProcessWatchdogTest {
    @Test
    void runsItsCallbackOnlyOnceTheClientIsGone() throws Exception {
        // java -version exits on its own, so after waitFor this pid belongs to a finished process.
        final Process ended = new ProcessBuilder("java", "-version").start();
        ended.waitFor();
        final AtomicInteger calls = new AtomicInteger();
        new ClientProcessWatchdog(ended.pid(), calls::incrementAndGet).check();
        assertEquals(1, calls.get());
        new ClientProcessWatchdog(ProcessHandle.current().pid(), calls::incrementAndGet).check();
        assertEquals(1, calls.get());
    }
}
