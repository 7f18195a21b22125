package obvatia.dal.session;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers of the database tool for the names of the update scripts.
 * <p>
 * An update script is named prefix_major.minor[.micro].number.sql, e.g. Script_07.05.00.12.sql or
 * Script_08.03.12.100.sql. A name with three numeric parts (Script_08.03.99.sql) has no number
 * part. The script number packs the four parts, each in four decimal digits, so that numbers
 * order like versions.
 */
public final class DBToolUtils {

    private static final Logger logger = Logger.getLogger(DBToolUtils.class);

    /**
     * Weight of one part of the script number.
     */
    private static final long PART_WEIGHT = 10000L;

    private DBToolUtils() {
    }

    /**
     * Returns the numeric parts of a script name (the text between the first "_" and ".sql"),
     * or null if the name does not have the form prefix_nn.nn[.nn[.nn]].sql.
     */
    private static long[] getScriptParts(String scriptName) {
        if (scriptName == null) {
            return null;
        }
        // The last "_" is used, so a prefix may itself contain "_". A name without "_" is read
        // whole.
        int start = scriptName.lastIndexOf('_');
        String body = scriptName.substring(start + 1);
        // The ".sql" ending is matched in any case. Any other ending stays in the last token and
        // fails to parse.
        if (body.toLowerCase().endsWith(".sql")) {
            body = body.substring(0, body.length() - 4);
        }
        String[] tokens = body.split("\\.");
        // Two to four parts are accepted. Missing trailing parts stay 0, so Script_08.03.99.sql
        // reads as 8, 3, 99, 0.
        if (tokens.length < 2 || tokens.length > 4) {
            return null;
        }
        long[] parts = new long[4];
        try {
            for (int i = 0; i < tokens.length; i++) {
                parts[i] = Long.parseLong(tokens[i].trim());
                // Each part must fit in four decimal digits. Otherwise it would carry into the
                // next part of the packed number, and numbers would no longer order like versions.
                if (parts[i] < 0 || parts[i] >= PART_WEIGHT) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return parts;
    }

    /**
     * Converts a script name into its script number (major, minor, micro and number, each in
     * four digits). A null name gives 0, a name that cannot be read gives -1.
     */
    public static long convertScriptNameToNumber(String scriptName) {
        // A null name gives 0, the same number as a name of all zeros. An unreadable name gives
        // -1, which sorts below every valid name.
        if (scriptName == null) {
            return 0;
        }
        long[] parts = getScriptParts(scriptName);
        if (parts == null) {
            logger.warn("Script name cannot be converted to a number: " + scriptName);
            return -1;
        }
        long number = 0;
        for (int i = 0; i < parts.length; i++) {
            number = number * PART_WEIGHT + parts[i];
        }
        return number;
    }

    /**
     * Returns the "major.minor" version of a script name, e.g. "08.03" for Script_08.03.12.100.sql.
     *
     * @param scriptName the script name
     * @param what       what the name stands for, used in the error message
     * @throws ServerArchipelException if the name has no version
     */
    public static String getVersionMajorAndMinorFromScript(String scriptName, String what) throws ServerArchipelException {
        if (scriptName != null) {
            int start = scriptName.lastIndexOf('_');
            String body = scriptName.substring(start + 1);
            // The ".sql" ending is not removed here, so it counts as a token. "08.03.sql" passes
            // the check and "08.03" does not.
            String[] tokens = body.split("\\.");
            if (tokens.length >= 3 && isNumber(tokens[0]) && isNumber(tokens[1])) {
                // The tokens are returned as written, keeping leading zeros ("08", not "8").
                return tokens[0] + "." + tokens[1];
            }
        }
        throw new ServerArchipelException("The version cannot be read from the script name " + scriptName + " (" + what + ").",
                "Invalid script name: " + scriptName);
    }

    private static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the scripts of the given version that lie strictly between two recorded scripts
     * (fromScriptNo and toScriptNo) and are in the scripts folder but were not run. Scripts that
     * are about to be run (existingScripts) are not reported.
     *
     * @return true if no script is missing
     */
    public static boolean areMissingScriptsAux(long fromScriptNo, long toScriptNo, final String prefix, final String sufix,
            final String version, List<File> existingScripts, File sqlScriptsDir) {
        // Adjacent numbers leave no room for a script between them, so nothing can be missing.
        if (sqlScriptsDir == null || toScriptNo - fromScriptNo <= 1) {
            return true;
        }
        // The prefix, version and ending are all compared in lower case, so the file name's case
        // does not matter.
        final String start = (prefix + "_" + version + ".").toLowerCase();
        final String end = sufix.toLowerCase();
        File[] files = sqlScriptsDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String lower = name.toLowerCase();
                // Names ending in ".99" plus the ending, such as Script_08.03.99.sql, are never
                // reported.
                return lower.startsWith(start) && lower.endsWith(end) && !lower.endsWith(".99" + end);
            }
        });
        // listFiles gives null when the folder is not a directory or cannot be read. That case
        // counts as no script missing.
        if (files == null) {
            return true;
        }
        // The loop does not stop at the first gap, so every missing script gets its own log line.
        boolean ok = true;
        for (File f : files) {
            long no = convertScriptNameToNumber(f.getName());
            if (no > fromScriptNo && no < toScriptNo) {
                // contains compares File paths, so existingScripts must hold the same paths that
                // listFiles builds from sqlScriptsDir.
                if (existingScripts != null && existingScripts.contains(f)) {
                    continue;
                }
                ExceptionHandlerServer.addToLog(f.getName() + " was not run.", ExceptionHandlerServer.LEVEL_ERROR);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Moves scripts that are no longer needed into the folder of completed scripts. A file of the
     * same name already there is replaced.
     */
    public static void moveOldScripts(List<File> oldScripts) {
        if (oldScripts == null || oldScripts.isEmpty()) {
            return;
        }
        File completedDir = new File(ABSFolders.getInstance().getSQLScriptsCompletedFolder());
        // The folder is created on first use. If it cannot be created, no script is moved.
        if (!completedDir.isDirectory() && !completedDir.mkdirs()) {
            ExceptionHandlerServer.addToLog("The folder " + completedDir + " cannot be created; old scripts stay in place.", ExceptionHandlerServer.LEVEL_ERROR);
            return;
        }
        for (File f : oldScripts) {
            File target = new File(completedDir, f.getName());
            // The old copy is deleted first because File.renameTo can fail when the target exists
            // on some platforms.
            if (target.exists() && !target.delete()) {
                ExceptionHandlerServer.addToLog("The script " + target + " cannot be replaced.", ExceptionHandlerServer.LEVEL_ERROR);
                continue;
            }
            // A failed move is logged and the script stays where it is. The remaining scripts are
            // still moved.
            if (!f.renameTo(target)) {
                ExceptionHandlerServer.addToLog("The script " + f + " cannot be moved to " + completedDir + ".", ExceptionHandlerServer.LEVEL_ERROR);
            } else {
                logger.info("Moved old script " + f.getName() + " to " + completedDir);
            }
        }
    }
}
