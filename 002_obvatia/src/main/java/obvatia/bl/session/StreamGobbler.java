package obvatia.bl.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads an output stream of an external process (sqlplus) on its own thread and writes every
 * line to the log, so that a full pipe buffer never blocks the process.
 */
public class StreamGobbler extends Thread {

    private final Logger logger;
    private final InputStream inputStream;

    public StreamGobbler(Logger logger, InputStream inputStream) {
        this.logger = logger;
        this.inputStream = inputStream;
        // This is a daemon thread, so a process that never closes its output does not keep the JVM
        // alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        // The stream is read in the platform default charset; try-with-resources closes it when
        // the output ends or reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (logger != null) {
                    logger.info(line);
                } else {
                    System.out.println(line);
                }
            }
        } catch (IOException ioe) {
            // A read error ends the thread; without a logger it is not reported anywhere.
            if (logger != null) {
                logger.error("Error reading process output", ioe);
            }
        }
    }
}
