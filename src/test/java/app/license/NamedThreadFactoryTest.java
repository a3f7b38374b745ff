/*
 * Checks the thread names that NamedThreadFactory gives, and checks that its threads are never
 * daemons, even when made from a daemon thread.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NamedThreadFactoryTest {
    @Test
    public void namesThreadsPerFactoryAndResetsDaemon() throws Exception {
        NamedThreadFactory first = new NamedThreadFactory("x");
        NamedThreadFactory second = new NamedThreadFactory("x");
        String prefix = first.namePrefix;
        // The pool number is read back from a prefix of the form "x-<n>-thread-", by cutting off
        // the leading "x-" and the trailing "-thread-".
        int pool = Integer.parseInt(prefix.substring(2, prefix.length() - "-thread-".length()));
        assertEquals("x-" + pool + "-thread-1", first.newThread(() -> { }).getName());
        assertEquals("x-" + pool + "-thread-2", first.newThread(() -> { }).getName());
        // A second factory takes the next pool number, so that counter is shared across factories.
        // Thread numbers, by contrast, start again at 1 for each factory.
        assertEquals("x-" + (pool + 1) + "-thread-1", second.newThread(() -> { }).getName());

        Thread[] made = new Thread[1];
        // A Java thread inherits daemon status from the thread that creates it, so this thread is
        // made from a daemon thread to check that the factory clears the flag.
        Thread daemon = new Thread(() -> made[0] = first.newThread(() -> { }));
        daemon.setDaemon(true);
        daemon.start();
        daemon.join();
        assertFalse(made[0].isDaemon());
    }
}
