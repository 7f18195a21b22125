// Stands in for the string functions stringlength and concatenate of the Oracle database schema (stored
// functions, not available here) that the customer export SQL of PDCustomer calls; h2-schema-customer.sql
// registers them as H2 aliases.
package obvatia.dal.customer;

/**
 * Static bodies of the database functions the customer delegates call.
 */
public final class H2CustomerFunctions {

    private H2CustomerFunctions() {
    }

    /**
     * stringlength(text): the number of characters of the text; NULL for NULL, as the database's length.
     */
    public static Integer stringLength(String text) {
        // Empty text gives 0; Oracle treats '' as NULL, so its length is NULL.
        return text == null ? null : Integer.valueOf(text.length());
    }

    /**
     * concatenate(first, second): the two texts joined; a NULL part counts as empty, as in the database's
     * concatenation, and two NULL parts give NULL.
     */
    public static String concatenate(String first, String second) {
        if (first == null && second == null) {
            return null;
        }
        return (first == null ? "" : first) + (second == null ? "" : second);
    }

    /**
     * getabsdaynumber(date): the day of the week of the date as the schema numbers its days (1 Monday ... 7
     * Sunday, table DAY); NULL for NULL. The web order SQL of PDWebOrder calls it.
     */
    public static Integer absDayNumber(java.sql.Date date) {
        return date == null ? null : Integer.valueOf(date.toLocalDate().getDayOfWeek().getValue());
    }
}
