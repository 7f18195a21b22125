package obvatia.dal.product;

/**
 * Persistence of product groups (table PRODUCTGROUP): the database columns of its properties, as named in
 * statements that join PRODUCTGROUP under its table name (for example the product list of
 * {@link PDProduct}, which hands the properties with the matching prefix to this class).
 */
public class PDProductGroup {

    /**
     * The column of property, for SelectionCriteria and sorting.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("id")) return "PRODUCTGROUP.PRODUCTGROUP_ID";
        if (property.equals("code")) return "PRODUCTGROUP.CODE";
        if (property.equals("activity")) return "PRODUCTGROUP.ACTIVITY_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
