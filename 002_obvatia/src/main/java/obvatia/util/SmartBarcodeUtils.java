package obvatia.util;

/**
 * Reads the parts of a smart barcode, the 10-digit code printed on garments of route customers
 * that carries where the garment belongs:
 * <pre>
 * position 1-2   route number
 * position 3     route day (1 = Monday ... 7 = Sunday)
 * position 4-6   sort sequence of the customer stop on the route
 * position 7-9   locker number of the wearer
 * position 10    product sort group code
 * </pre>
 */
public final class SmartBarcodeUtils {

    public static final int SMART_BARCODE_LENGTH = 10;

    /** Steps of the selection a route return of an unknown smart barcode goes through. */
    public enum SelectionSteps {
        SELECT_WEARER_EMPLOYMENT,
        SELECT_WEARER_INVENTORY_PRODUCT,
        SELECT_WEARER_INVENTORY_SIZE
    }

    private SmartBarcodeUtils() {
    }

    /** True when the code has the smart barcode form (10 digits). */
    public static boolean isSmartBarcode(String idCode) {
        if (idCode == null || idCode.length() != SMART_BARCODE_LENGTH) {
            return false;
        }
        for (int i = 0; i < idCode.length(); i++) {
            // Character.isDigit accepts any Unicode digit, not only 0-9. Integer.parseInt reads
            // those digits as well.
            if (!Character.isDigit(idCode.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int getRouteNumber(String idCode) {
        // Example: "1234567890" gives route 12, day 3, sort sequence "456", locker "789" and group
        // code "0".
        return Integer.parseInt(part(idCode, 0, 2));
    }

    public static int getRouteDay(String idCode) {
        // The digit is returned as it is. 0, 8 and 9 pass isSmartBarcode and are not rejected
        // here.
        return Integer.parseInt(part(idCode, 2, 3));
    }

    /** The sort sequence as printed (3 digits, with leading zeros). */
    public static String getSortSequence(String idCode) {
        // This is kept as text so that leading zeros survive; parsing would turn "007" into 7.
        return part(idCode, 3, 6);
    }

    /** The locker number as printed (3 digits, with leading zeros). */
    public static String getLockerNumber(String idCode) {
        return part(idCode, 6, 9);
    }

    public static String getProductSortGroupCode(String idCode) {
        return part(idCode, 9, 10);
    }

    /** True when the route day in the code is the given day. */
    public static boolean validateRouteDay(String idCode, long routeDay) {
        // Throws IllegalArgumentException rather than returning false when idCode is not a smart
        // barcode, so call isSmartBarcode first.
        return getRouteDay(idCode) == routeDay;
    }

    private static String part(String idCode, int begin, int end) {
        // Every getter checks the form here, so bad input fails with IllegalArgumentException, not
        // NumberFormatException or StringIndexOutOfBoundsException.
        if (!isSmartBarcode(idCode)) {
            throw new IllegalArgumentException("Not a smart barcode: " + idCode);
        }
        return idCode.substring(begin, end);
    }
}
