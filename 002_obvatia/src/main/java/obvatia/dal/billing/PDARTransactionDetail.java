package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This class implements all operations to be made with details of a Transaction. It is not meant
 * to be used alone, but to be a sub-component of a different PD that takes care of principal
 * (header record) data of a particular item.
 *
 * 
 */
@Repository
public final class PDARTransactionDetail extends PDPOChild<ARTransactionDetail> implements IPDARTransactionDetail {

    /**
     * No-args constructor.
     *
     */
    public PDARTransactionDetail() {
        // The insert binds artransaction_id and turnovergroup_id first; the update binds them last
        // as its WHERE key. createOrStore relies on this order.
        super(
                "insert into ARTRANSACTIONDETAIL (artransaction_id, turnovergroup_id, amount, systemuser_id, timestamp, "
                + " amountinplantcurrency, businessunit_id \t) values (?, ?, ?, ?, ?, ?, ?)",
                "update ARTRANSACTIONDETAIL set amount = ?, systemuser_id = ?, timestamp = ?, "
                + "\tamountinplantcurrency = ?, businessunit_id = ?   where artransaction_id = ? and turnovergroup_id = ?",
                "delete from ARTRANSACTIONDETAIL where artransaction_id = ? and turnovergroup_id = ?");
        // LOAD is set on each construction after super() runs; load() reads columns 3 to 7 by
        // position from this list.
        LOAD
                = "select artransaction_id, turnovergroup_id, amount, systemuser_id, timestamp, "
                + " amountinplantcurrency, businessunit_id "
                + "\t from ARTRANSACTIONDETAIL where artransaction_id = ? "
                + " and \tturnovergroup_id = ? ";
    }//End constructor

    /**
     * Loads each and every detail of arttransaction.
     *
     * @param parentID ID of the parent class, it means arttransaction_id.
     * @return an ArrayList of ARTransactionDetail objects.
     */
    @Override
    public ArrayList loadAll(final long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            // The joined TURNOVERGROUP row supplies the code, and the description comes from a
            // sub-select in the session's current language. Detail rows with no matching turnover
            // group are dropped by the join.
            String sqlStatement
                    = "select A.ARTRANSACTION_ID, "
                    + "A.TURNOVERGROUP_ID, "
                    + "A.AMOUNT, "
                    + "A.SYSTEMUSER_ID, "
                    + "A.TIMESTAMP, "
                    + "T.CODE, "
                    + getCFsDescriptionSubSelect(
                            "A.TURNOVERGROUP_ID",
                            "TURNOVERGROUP",
                            String.valueOf(getSession().getCurrentLanguage().getID())
                    )
                    + ", A.AMOUNTINPLANTCURRENCY, "
                    + "A.BUSINESSUNIT_ID, "
                    + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID), "
                    + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID) "
                    + "FROM ARTRANSACTIONDETAIL A, TURNOVERGROUP T "
                    + "WHERE ARTRANSACTION_ID = ? "
                    + "AND T.TURNOVERGROUP_ID = A.TURNOVERGROUP_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentID);
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                ARTransactionDetail po = new ARTransactionDetail();
                int idx = 1;
                po.setArtransaction(new ARTransaction(rs.getLong(idx++)));
                po.setTurnoverGroup(new TurnoverGroup(rs.getLong(idx++)));
                po.setAmount(rs.getDouble(idx++));
                po.setSystemUserID(rs.getLong(idx++));
                po.setTimestamp(rs.getTimestamp(idx++));
                po.getTurnoverGroup().setCode(rs.getString(idx++));
                // The description is added under the current session language only.
                po.getTurnoverGroup().addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                po.setAmountInPlantCurrency(rs.getDouble(idx++));
                // The business unit code and description come from scalar sub-selects and are null
                // when the unit does not exist.
                po.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                po.getBusinessUnit().setCode(rs.getString(idx++));
                po.getBusinessUnit().setDescription(rs.getString(idx++));
                // Each loaded row is marked 'X'.
                po.setDbFlag('X');
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }//End method

    @Override
    public void load(ARTransactionDetail po) throws ServerArchipelException {
        ARTransactionDetail arTransactionDetail = po;
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        ResultSet rs = null;
        try {
            conn = obvatia.dal.Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            stmt.setLong(1, arTransactionDetail.getArtransaction().getID());
            stmt.setLong(2, arTransactionDetail.getTurnoverGroup().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Columns 1 and 2 are the key already bound and are skipped.
                arTransactionDetail.setAmount(rs.getDouble(3));
                arTransactionDetail.setSystemUserID(rs.getLong(4));
                arTransactionDetail.setTimestamp(rs.getTimestamp(5));
                arTransactionDetail.setAmountInPlantCurrency(rs.getDouble(6));
                // Only the business unit ID is loaded here, not its code or description.
                arTransactionDetail.setBusinessUnit(new BusinessUnit(rs.getLong(7)));
            } else {
                throw new SQLException("",
                        "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Creates or stores the persistent object given the primary keys and the transaction manager.
     *
     * @param stmt the prepared statement already containing the SQL query.
     * @param parentID the parent ID needed to create the appropriate SQL query.
     * @param po persistent object to create persistently.
     * @param sysUserID user ID of the logged user who made this op.
     * @param createOperation true if an instance of this object does not exist in the database.
     * @throws SQLException in case of an error during execution of the query.
     * @return ID of this object.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        ARTransactionDetail artransactiondetail = (ARTransactionDetail) po;
        int i = 1;
        if (createOperation) {
            // On create the parent key comes from parentID, not from po's ARTransaction.
            stmt.setLong(i++, parentID);
            stmt.setLong(i++, artransactiondetail.getTurnoverGroup().getID());
        }
        stmt.setDouble(i++, artransactiondetail.getAmount());
        stmt.setLong(i++, sysUserID);
        stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setDouble(i++, artransactiondetail.getAmountInPlantCurrency());
        // A business unit must be set; a null one fails here.
        stmt.setLong(i++, artransactiondetail.getBusinessUnit().getID());
        if (createOperation != true) {
            stmt.setLong(i++, parentID);
            stmt.setLong(i++, artransactiondetail.getTurnoverGroup().getID());
        }

        int rc = 0;
        try {
            // A SQL error is only logged and not rethrown, so a failed insert looks like success
            // to the caller, and a failed update is reported as NO_DATA_FOUND because rc stays 0.
            rc = stmt.executeUpdate();
        } catch (SQLException iex) {
            //--- If a problem occurs, log it !!!
            ExceptionHandlerServer.addToLogOnly(iex.getMessage()
                    + ",parentID "
                    + parentID
                    + "turnoverGroupID = "
                    + artransactiondetail.getTurnoverGroup().getID()
                    + ", "
                    + "artransactiondetail.getBusinessUnit().getID()= "
                    + artransactiondetail.getBusinessUnit().getID());
        }
        if (!createOperation && rc == 0) {
            throw new SQLException("",
                    "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // The key is not generated, so this constant is returned for every row.
        long generatedID = 1;
        return generatedID;
    }

    /**
     * It creates a persistent object in the DBMS.
     *
     * @param stmt the prepared statement already containing the SQL query.
     * @param parentID the parent ID needed to create the appropriate SQL query.
     * @param po the persistent object to be created persistently.
     * @param sysUserID user ID of the logged user who made this op.
     * @return whatever is innerly described in subclasses. The default method returns 0
     * to simplify the task made in subclasses.
     * @throws SQLException in case of an error during execution of the query.
     */
    @Override
    public long create(PreparedStatement stmt, long parentID, ARTransactionDetail po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    /**
     * It stores a persistent object in the DBMS. Template method
     * implemented by subclasses.
     *
     * @param stmt the prepared statement already containing the SQL query.
     * @param parentID the parent ID needed to create the appropriate SQL query.
     * @param po the persistent object to be stored persistently.
     * @param sysUserID user ID of the logged user who made this op.
     * @throws SQLException in case of an error during execution of the query.
     */
    @Override
    public void store(PreparedStatement stmt, long parentID, ARTransactionDetail po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }//End method

    /**
     * Returns the object ID of the Parent class. Useful to ensure to get the appropriate ID.
     *
     * @param po object from which ID should be retrieved.
     */
    @Override
    public long getParentID(PersistentObject po) {
        ARTransactionDetail artransactiondetail = (ARTransactionDetail) po;
        // The parent must be set; a null ARTransaction fails here.
        return artransactiondetail.getArtransaction().getID();
    }//End method

    /**
     * Returns the appropriate error message to be used for exceptions
     */
    @Override
    public String getErrorMessage(PersistentObject po) {
        ARTransactionDetail artransactiondetail = (ARTransactionDetail) po;
        String errorMessage = getResourceBundle().getString("arttransaction_detail");
        if (artransactiondetail.getArtransaction() != null) {
            // Appends the ARTransaction object itself, so the text depends on its toString.
            errorMessage = errorMessage + artransactiondetail.getArtransaction() + "/";
        }
        if (artransactiondetail.getTurnoverGroup() != null) {
            errorMessage = errorMessage + artransactiondetail.getTurnoverGroup().getID();
        }
        return errorMessage;
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, ARTransactionDetail po) throws SQLException {
        ARTransactionDetail artransactiondetail = po;
        // Binds parentID, not po's own ARTransaction ID, together with the turnover group to match
        // the delete statement.
        stmt.setLong(1, parentID);
        stmt.setLong(2, artransactiondetail.getTurnoverGroup().getID());
        stmt.execute();
    }//End method

}//End PDARTransactionDetail
