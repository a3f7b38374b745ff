/*
 * Supplies threads that each run one task at a fixed priority. Every thread from one factory
 * carries the same name, so nothing in the name tells two of them apart.
 */
package font;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Threads named threadName that set their process priority (android.os.Process) when they start.
 */
public class FontThreadFactory implements ThreadFactory {

    private final String threadName;
    private final int priority;

    public FontThreadFactory(final String threadName, final int priority) {
        this.threadName = threadName;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable target) {
        return new Thread(threadName) {
            @Override
            public void run() {
                // setThreadPriority acts on the calling thread, so it has to run here, on the new
                // thread, rather than in newThread, which runs on the caller's thread.
                Process.setThreadPriority(priority);
                target.run();
            }
        };
    }
}
