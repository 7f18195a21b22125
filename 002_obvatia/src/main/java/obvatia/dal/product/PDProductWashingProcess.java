/*
 * Saves and loads the links between a product and its washing processes as rows of
 * PRODUCTWASHINGPROCESS keyed by PRODUCT_ID and WASHINGPROCESS_ID. The constructor hands the
 * insert, update and delete text to PDPOChild, and the create, store and remove overrides bind
 * their values in the placeholder order of those statements. Reads go through query, which builds
 * the objects from rows and is shared by loadInfo and loadAll.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the washing processes of a product (table PRODUCTWASHINGPROCESS, child
 * of PRODUCT). The id of a ProductWashingProcess is the id of the washing process.
 */
@Repository
public class PDProductWashingProcess extends PDPOChild<ProductWashingProcess> implements IPDProductWashingProcess {

    private static final String SELECT = "select WASHINGPROCESS_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTWASHINGPROCESS ";

    public PDProductWashingProcess() {
        super("insert into PRODUCTWASHINGPROCESS (PRODUCT_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
                "update PRODUCTWASHINGPROCESS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and WASHINGPROCESS_ID = ?",
                "delete from PRODUCTWASHINGPROCESS where PRODUCT_ID = ? and WASHINGPROCESS_ID = ?");
        // Deletes the links to every washing process of one product.
        REMOVE_ALL = "delete from PRODUCTWASHINGPROCESS where PRODUCT_ID = ?";
        // Keyed by washing process alone, so it can match rows of several products.
        LOAD = SELECT + "where WASHINGPROCESS_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, ProductWashingProcess po, long sysUserID) throws Exception {
        // No ID is generated: the washing process ID already on po forms the row key together with
        // the parent and is returned unchanged.
        po.setProductID(parentID);
        DbUtils.bind(stmt, parentID, po.getID(), sysUserID, now());
        stmt.executeUpdate();
        return po.getID();
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, ProductWashingProcess po, long sysUserID) throws Exception {
        // owner prefers the product stored on po, so an object loaded for another product is
        // updated under that product.
        DbUtils.bind(stmt, sysUserID, now(), owner(po, parentID), po.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, ProductWashingProcess po) throws SQLException {
        DbUtils.bind(stmt, owner(po, parentID), po.getID());
        // Fewer than one deleted row means the link did not exist.
        if (stmt.executeUpdate() < 1) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static long owner(ProductWashingProcess po, long parentID) {
        // Example: a po with product 12 and parentID 7 gives 12; product 0 gives 7.
        return po.getProductID() > 0 ? po.getProductID() : parentID;
    }

    @Override
    protected long getParentID(PersistentObject po) {
        return ((ProductWashingProcess) po).getProductID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        // A null object gives an empty text.
        return po == null ? "" : "washing process " + po.getID() + " of product " + getParentID(po);
    }

    private ArrayList<ProductWashingProcess> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<ProductWashingProcess> list = new ArrayList<ProductWashingProcess>();
        // Row values come in SELECT order: washing process, product, user, timestamp.
        for (Object[] row : rows(SELECT + where, params)) {
            ProductWashingProcess po = new ProductWashingProcess(toLong(row[0]));
            po.setProductID(toLong(row[1]));
            po.setSystemUserID(toLong(row[2]));
            po.setTimestamp(toTimestamp(row[3]));
            po.setDbFlag('X');
            list.add(po);
        }
        return list;
    }

    @Override
    public void loadInfo(ProductWashingProcess po) throws ServerArchipelException {
        // With a product known the match is exact; without one, only the washing process ID is
        // used and the first row returned is taken, in no fixed order.
        ArrayList<ProductWashingProcess> found = po.getProductID() > 0
                ? query("where WASHINGPROCESS_ID = ? and PRODUCT_ID = ?", po.getID(), po.getProductID())
                : query("where WASHINGPROCESS_ID = ?", po.getID());
        if (found.isEmpty()) {
            // A missing row goes to the handler, and po is left unchanged.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        po.setProductID(found.get(0).getProductID());
        po.setSystemUserID(found.get(0).getSystemUserID());
        po.setTimestamp(found.get(0).getTimestamp());
    }

    @Override
    public ArrayList<ProductWashingProcess> loadAll(long parentID) throws ServerArchipelException {
        return query("where PRODUCT_ID = ? order by WASHINGPROCESS_ID", parentID);
    }
}
