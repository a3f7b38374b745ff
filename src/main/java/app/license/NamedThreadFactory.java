/*
 * Makes threads that are named, non-daemon and normal-priority, placed in one thread group. Names
 * take the form prefix-pool-thread-n, where pool comes from a process-wide counter and n from a
 * per-factory counter. For example, the first factory built with "fonts" names its threads
 * fonts-1-thread-1, then fonts-1-thread-2.
 */
package app.license;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Static and atomic, so each factory gets a distinct pool number even when factories are built
     * on different threads.
     */
    public static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    public final AtomicInteger threadNumber = new AtomicInteger(1);

    public final ThreadGroup group;

    public final String namePrefix;

    public NamedThreadFactory(final String groupName) {
        final SecurityManager s = System.getSecurityManager();
        // The group is taken from the SecurityManager when one is installed, else from the thread
        // running the constructor.
        this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = groupName + "-" + POOL_NUMBER.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(final Runnable target) {
        // A stack size of 0 lets the VM choose its default.
        final Thread thread = new Thread(this.group, target, this.namePrefix + this.threadNumber.getAndIncrement(), 0);
        // new Thread inherits daemon status and priority from the calling thread, so both are
        // reset here.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
