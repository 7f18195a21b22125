package obvatia.dal.product;

import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
final public class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    @Override
    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {
        // The connection belongs to the current transaction, so only the statement and result set
        // are closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            // Ordering by SEQUENCENUMBER makes the list order match the stored sequence.
            stmtLoadAll = con.prepareStatement("select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER");
            stmtLoadAll.setLong(1, productID);
            rs = stmtLoadAll.executeQuery();
            ArrayList<ProductModificationGroup> productModifGroups = new ArrayList<ProductModificationGroup>();
            while (rs.next()) {
                // The link row's sequence number is read before the group is loaded, and it is set
                // on the group after loading, so the returned group carries the value from this
                // product's link row.
                short realSequence = rs.getShort(3);
                final ProductModificationGroup pmg = new ProductModificationGroup(rs.getLong(2));
                // A load failure for one group goes to the handler and the loop goes on, so that
                // group is still added to the list.
                try {
                    //delegate work based on fully loaded or only loaded info
                    if (loadDetails) {
                        genericLoad(pmg, ModificationGroup.class);
                    } else {
                        genericLoadInfo(pmg, ModificationGroup.class);
                    }
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
                pmg.setSequenceNumber(realSequence);
                pmg.setSystemUserID(rs.getLong(4));
                pmg.setTimestamp(rs.getTimestamp(5));
                productModifGroups.add(pmg);
            }
            return productModifGroups;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            // Null is returned only when the handler itself returns.
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handleWithLogOnly(sqle,"");
            }
        }
    }

    @Override
    public void storeAllModificationGroups(long productID, ArrayList allModificationGroups) throws ServerArchipelException {
        // A null or empty list returns before the delete, so the product's existing links are kept
        // rather than cleared.
        if (allModificationGroups == null || allModificationGroups.size() < 1) {
            return;
        }

        // One timestamp and one user ID are used for every row written in this call.
        final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = Transaction.getConnection();
        final long sysUserID = getSysUserID();
        //save modif groups
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        try {
            stmtCreate = con.prepareStatement("insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?)");
            stmtRemove = con.prepareStatement("delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?");
            //first remove any children and then add them again
            stmtRemove.setLong(1, productID);
            // All of the product's link rows are deleted before the inserts, so the list must hold
            // every group to keep, not only changed ones.
            stmtRemove.executeUpdate();
            Iterator it = allModificationGroups.iterator();
            while (it.hasNext()) {
                ProductModificationGroup pmg = (ProductModificationGroup) it.next();
                // Null entries are skipped, so they do not count as stored rows.
                if (pmg != null) {
                    stmtCreate.setLong(1, productID);
                    stmtCreate.setLong(2, pmg.getID());
                    stmtCreate.setShort(3, pmg.getSequenceNumber());
                    stmtCreate.setLong(4, sysUserID);
                    stmtCreate.setTimestamp(5, sysDate);
                    // The sequence number is stored as given, with no renumbering or duplicate
                    // check here.
                    stmtCreate.executeUpdate();
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception re) {
                ExceptionHandlerServer.handleWithLogOnly(re,"");
            }
        }
    }

}
