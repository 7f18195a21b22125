package obvatia.dal.session;

import java.io.File;
import java.util.Comparator;

/**
 * Orders update script files by their script number (see
 * {@link DBToolUtils#convertScriptNameToNumber(String)}); files with the same number are ordered
 * by name.
 */
public class FileComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        long no1 = DBToolUtils.convertScriptNameToNumber(f1.getName());
        long no2 = DBToolUtils.convertScriptNameToNumber(f2.getName());
        if (no1 != no2) {
            // The longs are compared directly because subtracting them and casting to int could
            // overflow and flip the sign.
            return no1 < no2 ? -1 : 1;
        }
        // Names with equal numbers, such as unreadable names that all give -1, still get a fixed
        // order, ignoring case.
        return f1.getName().compareToIgnoreCase(f2.getName());
    }
}
