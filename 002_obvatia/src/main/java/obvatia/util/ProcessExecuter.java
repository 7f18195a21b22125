/*
 * Runs an external command through one shared instance. The command line is split into arguments,
 * and double quotes keep blanks inside an argument. The command is started with its error output
 * merged into its standard output, and each output line is logged at info level. The exit code is
 * returned once the command has ended, and a nonzero code is also logged as a warning.
 */
package obvatia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs operating system commands (scripts) for the server and logs their output.
 */
public class ProcessExecuter {

    private static final Logger logger = Logger.getLogger(ProcessExecuter.class);
    private static final ProcessExecuter instance = new ProcessExecuter();

    private ProcessExecuter() {
    }

    public static ProcessExecuter getInstance() {
        return instance;
    }

    /**
     * Runs the command line (split at blanks, quotes keep blanks inside an argument), waits for
     * its end and logs its output.
     *
     * @return the exit code of the command
     */
    public int executeProcess(String commandLine) throws IOException, InterruptedException {
        List<String> command = splitCommandLine(commandLine);
        // A null or all-blank command line splits into no parts, so it fails here before any
        // process is started.
        if (command.isEmpty()) {
            throw new IOException("Empty command");
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        // With the two streams merged, the single reader below drains all output, so the command
        // cannot stall on a full error pipe.
        pb.redirectErrorStream(true);
        logger.info("Executing: " + commandLine);
        Process process = pb.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
        } finally {
            reader.close();
        }
        // This is reached only after the output has hit end of stream.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            logger.warn("Command ended with exit code " + exitCode + ": " + commandLine);
        }
        return exitCode;
    }

    /**
     * For example, run "a b" c gives [run, a b, c]: the quote characters are dropped and the blank
     * between them is kept. An empty "" adds nothing, and an unclosed quote keeps blanks up to the
     * end.
     */
    static List<String> splitCommandLine(String commandLine) {
        List<String> parts = new ArrayList<String>();
        if (commandLine == null) {
            return parts;
        }
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (current.length() > 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        // This adds the last argument, which has no blank after it.
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        return parts;
    }
}
