package obvatia.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Thread factory of the server: every thread gets a name and a handler that logs uncaught
 * exceptions instead of losing them.
 */
public class AbsThreadFactory implements ThreadFactory {

    private static final Logger logger = Logger.getLogger(AbsThreadFactory.class);
    private static final AbsThreadFactory instance = new AbsThreadFactory();

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logger.error("Uncaught exception in thread " + t.getName(), e);
        }
    };

    private AbsThreadFactory() {
    }

    public static AbsThreadFactory getInstance() {
        return instance;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement gives each caller its own number even under concurrent use: the first
        // thread is ABS-Thread-1, the next ABS-Thread-2.
        return newThread(r, "ABS-Thread-" + threadNumber.getAndIncrement());
    }

    /** A new (not started) thread with the given name. */
    public Thread newThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setUncaughtExceptionHandler(handler);
        // A new thread inherits the priority of the thread that creates it, so this resets it and
        // no server thread runs above or below normal.
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        return t;
    }
}
