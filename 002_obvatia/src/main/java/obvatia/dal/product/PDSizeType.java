package obvatia.dal.product;

/**
 * Persistence of size types (table SIZETYPE): the database columns of its properties, as named in
 * statements that join SIZETYPE under its table name (for example the product list of
 * {@link PDProduct}, which hands the properties with the matching prefix to this class).
 */
public class PDSizeType {

    /**
     * The column of property, for SelectionCriteria and sorting.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("id")) return "SIZETYPE.SIZETYPE_ID";
        if (property.equals("code")) return "SIZETYPE.CODE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
