/*
 * Maps rows of SIZEBILLGROUPPERPRODGROUP, each tying a product group to a size billing group with
 * a surcharge percentage, to and from SizeBillGroupPerProdGroup objects. The constructor gives the
 * PDPOChild base its insert, update and delete statements and sets the remove-all and load
 * statements. create and store bind their values in the column order of those statements. All
 * reads go through query, which appends a where clause to SELECT, so loadInfo and loadAll share
 * one row mapping that also fills the joined group's code and description.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the size billing groups of a product group with their surcharge
 * percentage (table SIZEBILLGROUPPERPRODGROUP, child of PRODUCTGROUP).
 */
@Repository
public class PDSizeBillGroupPerProdGroup extends PDPOChild<SizeBillGroupPerProdGroup> implements IPDSizeBillGroupPerProdGroup {

    /**
     * The outer join keeps a row even when no SIZEBILLINGGROUP matches it; G.CODE and
     * G.DESCRIPTION then come back null. query reads these eight columns by position 0 to 7, so
     * adding or moving a column means shifting those indexes.
     */
    private static final String SELECT = "select X.SIZEBILLGROUPPERPRODGROUP_ID, X.PRODUCTGROUP_ID, X.SIZEBILLINGGROUP_ID, X.SURCHARGEPERCENTAGE, "
            + "X.SYSTEMUSER_ID, X.TIMESTAMP, G.CODE, G.DESCRIPTION from SIZEBILLGROUPPERPRODGROUP X "
            + "left outer join SIZEBILLINGGROUP G on G.SIZEBILLINGGROUP_ID = X.SIZEBILLINGGROUP_ID ";

    public PDSizeBillGroupPerProdGroup() {
        // Insert order is id, product group, billing group, surcharge, user, timestamp, which
        // create binds in that order. Update puts the row id last, where its where clause needs
        // it.
        super("insert into SIZEBILLGROUPPERPRODGROUP (SIZEBILLGROUPPERPRODGROUP_ID, PRODUCTGROUP_ID, SIZEBILLINGGROUP_ID, SURCHARGEPERCENTAGE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
                "update SIZEBILLGROUPPERPRODGROUP set PRODUCTGROUP_ID = ?, SIZEBILLINGGROUP_ID = ?, SURCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where SIZEBILLGROUPPERPRODGROUP_ID = ?",
                "delete from SIZEBILLGROUPPERPRODGROUP where SIZEBILLGROUPPERPRODGROUP_ID = ?");
        // Deletes every row of one product group, keyed by the parent id rather than the row id.
        REMOVE_ALL = "delete from SIZEBILLGROUPPERPRODGROUP where PRODUCTGROUP_ID = ?";
        LOAD = SELECT + "where X.SIZEBILLGROUPPERPRODGROUP_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, SizeBillGroupPerProdGroup po, long sysUserID) throws Exception {
        // The new id is taken from the table's id source on the transaction connection before the
        // insert, and the same value is returned to the caller.
        long id = getTableNextID(Transaction.getConnection(), "SIZEBILLGROUPPERPRODGROUP");
        // Writes the parent id into the object so that getParentID and getErrorMessage, which read
        // it back, agree with the inserted row.
        po.setProductGroupID(parentID);
        // group(po) may be null when no billing group is set, so that column is written as null.
        DbUtils.bind(stmt, id, parentID, group(po), po.getSurchargePercentage(), sysUserID, now());
        stmt.executeUpdate();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, SizeBillGroupPerProdGroup po, long sysUserID) throws Exception {
        // Keeps the object's own product group when it is positive, else uses parentID; for
        // example productGroupID 0 with parentID 17 writes 17. The row id is bound last for the
        // where clause.
        DbUtils.bind(stmt, po.getProductGroupID() > 0 ? po.getProductGroupID() : parentID, group(po), po.getSurchargePercentage(), sysUserID, now(), po.getID());
        // Zero updated rows means no row has this id; that case is raised as NO_DATA_FOUND rather
        // than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Returns null when the object has no billing group, otherwise the group's id passed through
     * fk.
     */
    private static Long group(SizeBillGroupPerProdGroup po) {
        return po.getSizeBillingGroup() != null ? fk(po.getSizeBillingGroup().getID()) : null;
    }

    @Override
    protected long getParentID(PersistentObject po) {
        return ((SizeBillGroupPerProdGroup) po).getProductGroupID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return po == null ? "" : "size billing group of product group " + ((SizeBillGroupPerProdGroup) po).getProductGroupID();
    }

    /**
     * where must begin with "where", since SELECT ends in a space and the clause is appended
     * directly. Each row gets a SizeBillingGroup carrying the joined code and description, and the
     * same db flag 'X'.
     */
    private ArrayList<SizeBillGroupPerProdGroup> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<SizeBillGroupPerProdGroup> list = new ArrayList<SizeBillGroupPerProdGroup>();
        for (Object[] row : rows(SELECT + where, params)) {
            SizeBillGroupPerProdGroup po = new SizeBillGroupPerProdGroup(toLong(row[0]));
            po.setProductGroupID(toLong(row[1]));
            SizeBillingGroup group = new SizeBillingGroup(toLong(row[2]));
            group.setCode(toStr(row[6]));
            group.setDescription(toStr(row[7]));
            po.setSizeBillingGroup(group);
            po.setSurchargePercentage(toDouble(row[3]));
            po.setSystemUserID(toLong(row[4]));
            po.setTimestamp(toTimestamp(row[5]));
            po.setDbFlag('X');
            list.add(po);
        }
        return list;
    }

    @Override
    public void loadInfo(SizeBillGroupPerProdGroup po) throws ServerArchipelException {
        // Filters on the row id; an empty result means no such row.
        ArrayList<SizeBillGroupPerProdGroup> found = query("where X.SIZEBILLGROUPPERPRODGROUP_ID = ?", po.getID());
        if (found.isEmpty()) {
            // With no row, NO_DATA_FOUND goes to the exception handler; if the handler returns, po
            // is left unchanged.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        SizeBillGroupPerProdGroup loaded = found.get(0);
        // Copies the loaded values onto the caller's object instead of replacing it, so references
        // the caller already holds see the loaded state.
        po.setProductGroupID(loaded.getProductGroupID());
        po.setSizeBillingGroup(loaded.getSizeBillingGroup());
        po.setSurchargePercentage(loaded.getSurchargePercentage());
        po.setSystemUserID(loaded.getSystemUserID());
        po.setTimestamp(loaded.getTimestamp());
    }

    @Override
    public ArrayList<SizeBillGroupPerProdGroup> loadAll(long parentID) throws ServerArchipelException {
        // Rows of one product group, sorted by the joined billing group code.
        return query("where X.PRODUCTGROUP_ID = ? order by G.CODE", parentID);
    }
}
