package obvatia.dal.customer;

import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Builds the grid rows of the product list per customer screen from the rows read by
 * PDProductListPerCustomer.
 */
@Repository
public class ProductListPerCustomerPDHelper {

    private static final Logger logger = Logger.getLogger(ProductListPerCustomerPDHelper.class);

    /**
     * Reads the product list of the customer through pd and returns one grid row per product
     * list entry, made by tableRowHelper (the entries themselves when there is no row helper).
     * visibleColumn lists the grid columns shown; it only decides whether rows are built at all
     * (an empty list gives the entries). enableRentOnStockAtCustomerLevel is logged only: the
     * rent on stock columns are shown or hidden by the row helper.
     */
    public ArrayList dynamicGetCollection(Session session, SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices,
            boolean loadRentalQuantity, boolean loadFixedQuantity, Date date, boolean loadDeliveryDays, String visibleColumn,
            PDProductListPerCustomer pd, ITableRowHelper tableRowHelper, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException {
        // The entries are always read, even when they are returned without building rows.
        ArrayList entries = pd.dynamicGetCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, date, loadDeliveryDays);
        // With no row helper, or a null or blank column list, the entries are returned as read.
        if (tableRowHelper == null || visibleColumn == null || visibleColumn.trim().isEmpty()) {
            return entries;
        }
        // One row per entry, in the order of the entries.
        ArrayList rows = new ArrayList(entries.size());
        for (Object o : entries) {
            rows.add(tableRowHelper.mapObjectToRow(o));
        }
        // Checked first so the message is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug(rows.size() + " product list rows for customer " + customerID + ", rent on stock " + enableRentOnStockAtCustomerLevel
                    + (session != null && session.getCurrentLanguage() != null ? " in language " + session.getCurrentLanguage().getID() : ""));
        }
        return rows;
    }
}
