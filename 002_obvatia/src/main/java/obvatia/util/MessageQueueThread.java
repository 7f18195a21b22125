package obvatia.util;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Writes messages to a log file in its own thread, so the caller (for example label printing)
 * never waits for the disk. Messages are queued with addMessage; done() lets the thread write
 * what is queued, close the file and end.
 */
public class MessageQueueThread extends Thread {

    private static final Logger logger = Logger.getLogger(MessageQueueThread.class);
    /**
     * A distinct String object: run compares by identity, so a real message "<stop>" does not end
     * the thread.
     */
    private static final String STOP = new String("<stop>");

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    private final String fileName;
    private volatile boolean finished = false;

    /** The thread writes into fileName (appending); it must still be started. */
    public MessageQueueThread(String fileName) {
        super("MessageQueue-" + fileName);
        this.fileName = fileName;
        // A daemon thread does not keep the JVM alive. Lines still queued when the JVM exits are
        // not written.
        setDaemon(true);
    }

    public String getFileName() {
        return fileName;
    }

    /** Queues one line; ignored once done() was called. */
    public void addMessage(String message) {
        // The queue is unbounded, so offer always succeeds. Null messages are dropped.
        if (!finished && message != null) {
            queue.offer(message);
        }
    }

    /** Writes the queued messages, closes the file and ends the thread. */
    public void done() {
        if (!finished) {
            finished = true;
            // The stop marker goes in after all earlier messages, so they are written first.
            queue.offer(STOP);
        }
    }

    public boolean isDone() {
        return finished;
    }

    @Override
    public void run() {
        Writer out = null;
        try {
            // Opened in append mode on this thread, so existing content is kept and the caller
            // never waits for the open.
            out = new FileEncodingWriter(fileName, true);
            while (true) {
                String msg = queue.take();
                if (msg == STOP) {
                    break;
                }
                out.write(msg);
                out.write("\r\n");
                // Flushes only when the queue is drained, so a burst of messages is written in one
                // go.
                if (queue.isEmpty()) {
                    out.flush();
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. Messages still queued are not written.
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            logger.error("Cannot write message log " + fileName + ": " + ex.getMessage());
        } finally {
            // Also set after an error, so later addMessage calls are ignored.
            finished = true;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    logger.warn("Cannot close message log " + fileName);
                }
            }
        }
    }
}
