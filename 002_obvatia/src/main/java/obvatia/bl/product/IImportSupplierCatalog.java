package obvatia.bl.product;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Import of a supplier's product catalogue file (supplier product codes, sizes and prices),
 * implemented by ImportSupplierCatalog.
 */
public interface IImportSupplierCatalog {

    /**
     * Takes the import settings and runs the import of the given file lines for the supplier;
     * progress is reported to the callback and prices start at startDate.
     */
    public void initialize(CallbackObject pl, long supplierID, int importFormat, String fileName, Date startDate,
            ArrayList linesFile, Session session) throws ServerArchipelException;
}
