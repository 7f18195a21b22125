package obvatia.dal.product;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;

/**
 * Builds the rows of the products-in-service table: the product list lines of the customers that
 * match the criteria, each turned into table row data by the row helper. A new instance is made
 * per request (prototype scope) because initialize stores the options of that request.
 */
@Repository
@Scope("prototype")
public class ProductInServiceTableHelper implements MethodObject {

    private static final Logger logger = Logger.getLogger(ProductInServiceTableHelper.class);

    private final IPDProductListPerCustomer pdProductListPerCustomer;

    private ProductsInServiceTableRowHelper tableRowHelper;
    private boolean loadPrices;
    private boolean loadRentalQuantity;
    private boolean recordOnSite;

    @Autowired
    public ProductInServiceTableHelper(IPDProductListPerCustomer pdProductListPerCustomer) {
        this.pdProductListPerCustomer = pdProductListPerCustomer;
    }

    /**
     * Stores the row helper and the options; must be called before dynamicGetCollection.
     * With loadPrices or loadRentalQuantity set, the details of every line (prices, quantities in
     * rental) are loaded before the row is built.
     */
    public void initialize(ProductsInServiceTableRowHelper tableRowHelper, boolean loadPrices,
            boolean loadRentalQuantity, boolean recordOnSite) {
        this.tableRowHelper = tableRowHelper;
        this.loadPrices = loadPrices;
        this.loadRentalQuantity = loadRentalQuantity;
        this.recordOnSite = recordOnSite;
    }

    /**
     * Returns one table row per product list line matching the criteria, in the order the lines
     * are loaded. When the criteria ask for begin row 0, the lines themselves are returned
     * without row mapping, as the other table helpers do.
     */
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        // initialize is required first: a new prototype instance has a null row helper, and
        // failing here gives a clearer error than a NullPointerException inside mapObjectToRow.
        if (tableRowHelper == null) {
            throw new IllegalStateException("ProductInServiceTableHelper used before initialize");
        }
        ArrayList<ProductListPerCustomer> lines = pdProductListPerCustomer.getCollection(sc);
        ArrayList rows = new ArrayList();
        // A null result from the delegate is treated as no lines and gives an empty list.
        if (lines == null) {
            return rows;
        }
        // A null criteria object skips this shortcut and always goes through row mapping.
        if (sc != null && sc.getBeginRow() == 0) {
            return lines;
        }
        for (ProductListPerCustomer line : lines) {
            // Either option costs one extra loadDetails call per line, so a page of 50 lines means
            // 50 more loads.
            if (loadPrices || loadRentalQuantity) {
                pdProductListPerCustomer.loadDetails(line);
            }
            rows.add(tableRowHelper.mapObjectToRow(line));
        }
        // The check avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Products in service: " + rows.size() + " rows (onsite inventory recorded: " + recordOnSite + ")");
        }
        return rows;
    }
}
