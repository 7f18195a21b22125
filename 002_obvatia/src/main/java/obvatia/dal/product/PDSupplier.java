package obvatia.dal.product;

/**
 * Persistence of suppliers (table SUPPLIER): the database columns of its properties, as named in
 * statements that join SUPPLIER under its table name (for example the product list of
 * {@link PDProduct}, which hands the properties with the matching prefix to this class).
 */
public class PDSupplier {

    /**
     * The column of property, for SelectionCriteria and sorting.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("id")) return "SUPPLIER.SUPPLIER_ID";
        if (property.equals("supplierNumber")) return "SUPPLIER.SUPPLIERNUMBER";
        if (property.equals("name")) return "SUPPLIER.NAME";
        if (property.equals("supplierType")) return "SUPPLIER.SUPPLIERTYPE";
        if (property.equals("dateactive")) return "SUPPLIER.DATEACTIVE";
        if (property.equals("dateinactive")) return "SUPPLIER.DATEINACTIVE";
        if (property.equals("currency")) return "SUPPLIER.CURRENCY_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
