/*
 * Maps ContractQM records to and from the CONTRACTQMGROUP table, where each row belongs to a
 * contract through CONTRACT_ID. The constructor passes insert, update and delete SQL to the
 * PDPOChild base. Writes run through create or store with a prepared statement, then
 * actionsAfterCreate or actionsAfterStore save the product limits and customers attached to the
 * group. Reads come through getCollection (filtered by selection criteria), loadAll (all groups of
 * one contract) and load (one group plus its product limits and customers). Every statement runs
 * on the connection from Transaction.getConnection, and errors go to ExceptionHandlerServer.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCustomerQM;
import obvatia.bl.contract.ContractProductQMGLimit;
import obvatia.bl.contract.ContractQM;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractQM extends PDPOChild<ContractQM> implements IPDContractQM {

    /**
     * Collaborator that load asks for the product limits of a group, passing both the group ID and
     * its contract ID.
     */
    private IPDContractProductQMGLimit pdContractProductQMGLimit;

    public PDContractQM() {
        // The SQL strings come from static builders so they can be passed to super before the
        // instance exists; LOAD is set to the single-row select right after.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        LOAD = getSQLSelectOneRecord();
    }

    @Override
    public ArrayList<ContractQM> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractQM> al = null;

        try {
            // The base query ends in "where 0 = 0", so criteria can always be appended with " AND
            // " without checking whether a WHERE clause already exists.
            String sqlStatement = getSQLForSelectAll();
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement
                        .concat(new StringBuilder(" AND ")
                                .append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            // Variables are bound only when a where clause was added; with no criteria the
            // statement has no placeholders to fill.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The driver's fetch size only sets the list's starting capacity; the list grows as
            // rows are added.
            al = new ArrayList<ContractQM>(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;
                ContractQM contractQM = new ContractQM(rs.getLong(index++));
                contractQM.setContractID(rs.getLong(index++));
                contractQM.setCode(rs.getString(index++));
                contractQM.setDescription(rs.getString(index++));
                contractQM.setSystemUserID(rs.getLong(index++));
                contractQM.setTimestamp(rs.getTimestamp(index++));
                al.add(contractQM);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<ContractQM> loadAll(long parentID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<ContractQM> al = null;

        try {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            // The single placeholder is CONTRACT_ID, so this returns every group of the given
            // contract, or an empty list when it has none.
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<ContractQM>();

            while (rs.next()) {
                int index = 1;
                ContractQM contractQM = new ContractQM(rs.getLong(index++));
                contractQM.setContractID(rs.getLong(index++));
                contractQM.setCode(rs.getString(index++));
                contractQM.setDescription(rs.getString(index++));
                contractQM.setSystemUserID(rs.getLong(index++));
                contractQM.setTimestamp(rs.getTimestamp(index++));
                al.add(contractQM);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
    }

    @Override
    public void load(ContractQM contractQM) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractQM.getID());
            index++;
            rs = stmt.executeQuery();

            // A missing row becomes an SQLException with the NO_DATA_FOUND state, so it passes
            // through the same handler as database errors.
            if (!rs.next()) {
                throw new SQLException("", "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // The single-row select leaves out CONTRACTQMGROUP_ID because the object already holds
            // it, so reading starts with CONTRACT_ID at column 1.
            index = 1;
            contractQM.setContractID(rs.getLong(index++));
            contractQM.setCode(rs.getString(index++));
            contractQM.setDescription(rs.getString(index++));
            contractQM.setSystemUserID(rs.getLong(index++));
            contractQM.setTimestamp(rs.getTimestamp(index++));
            // Children are loaded only after the columns are set, because the product lookup needs
            // the contract ID just read.
            contractQM.setContractProducts(pdContractProductQMGLimit
                    .loadAll(contractQM.getID(), contractQM.getContractID()));
            contractQM.setContractCustomers(genericLoadAll(contractQM.getID(),
                    ContractCustomerQM.class));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared body of create and store; the flag decides where the ID is bound. On create it takes
     * a fresh ID, stores it on the object and binds it first, matching the insert's six
     * placeholders (ID, contract, code, description, user, timestamp). On store the five data
     * columns take positions 1 to 5 and the ID goes to position 6 for the WHERE clause. parentID
     * is not bound; the contract comes from the object. Returns the new ID on create and 0 on
     * store.
     */
    public long createOrStore(PreparedStatement stmt, long parentID,
            ContractQM contractQM, long sysUserID, boolean createOperation)
            throws SQLException {
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                id = getTableNextID("CONTRACTQMGROUP");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle()
                        .getString("msgFail_to_get_nextID"));
            }

            contractQM.setID(id);
            stmt.setLong(index++, contractQM.getID());
        }

        stmt.setLong(index++, contractQM.getContractID());
        stmt.setString(index++, contractQM.getCode());
        stmt.setString(index++, contractQM.getDescription());
        stmt.setLong(index++, sysUserID);
        // The timestamp written is the current server time, not the value held by the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, contractQM.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that changes no row means the group no longer exists, and it is reported as
        // NO_DATA_FOUND; an insert's row count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID,
            ContractQM contractQM, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, contractQM, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID,
            ContractQM contractQM, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, contractQM, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        ContractQM contractQM = (ContractQM) po;
        // A null object yields -1 in place of a contract ID.
        if (contractQM != null) {
            return contractQM.getContractID();
        }
        return -1L;
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        ContractQM contractQM = (ContractQM) po;
        return contractQM.toString();
    }

    private static String getSQLSelectAll() {
        return new StringBuilder(" select CONTRACTQMGROUP_ID, CONTRACT_ID,"
                + " CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ")
                .append(" from CONTRACTQMGROUP ")
                .append(" where CONTRACT_ID = ? ").toString();
    }

    private static String getSQLForSelectAll() {
        return new StringBuilder(" select CONTRACTQMGROUP_ID, CONTRACT_ID,"
                + " CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ")
                .append(" from CONTRACTQMGROUP ").append(" where 0 = 0 ")
                .toString();
    }

    private static String getSQLSelectOneRecord() {
        return new StringBuilder(" select CONTRACT_ID,"
                + " CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ")
                .append(" from CONTRACTQMGROUP ")
                .append(" where CONTRACTQMGROUP_ID = ? ").toString();
    }

    @Override
    public String getDBColumnByProperty(String property) {

        // Only contractID and code map to columns; any other property name gives null.
        if (property.equals("contractID")) {
            return "CONTRACT_ID";
        }

        if (property.equals("code")) {
            return "CODE";
        }

        return null;
    }

    private static String getSQLInsert() {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into CONTRACTQMGROUP ");
        sql.append(" (CONTRACTQMGROUP_ID, CONTRACT_ID,");
        sql.append(" CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) ");
        sql.append(" values ( ").append(PDContractQM.getParams(6));
        sql.append(" )");
        return sql.toString();
    }

    private static String getSQLUpdate() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update CONTRACTQMGROUP ");
        sql.append(" set  CONTRACT_ID = ?, CODE = ?,");
        sql.append(" DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
        sql.append(" where CONTRACTQMGROUP_ID = ? ");

        return sql.toString();
    }

    private static String getSQLDelete() {
        StringBuilder sql = new StringBuilder();
        sql.append(" delete from CONTRACTQMGROUP where CONTRACTQMGROUP_ID = ? ");
        return sql.toString();
    }

    @Override
    protected void actionsAfterCreate(ContractQM po)
            throws ServerArchipelException {
        // Create and store share the same follow-up, so a new group saves its children exactly as
        // an updated one does.
        actionsAfterStore(po);
    }

    @Override
    protected void actionsAfterStore(ContractQM po)
            throws ServerArchipelException {
        // Products are filtered before saving, so only limits with at least one positive value are
        // written; the customer list is passed unchanged.
        genericStoreAll(po.getID(),
                filterContractProducts(po.getContractProducts()),
                ContractProductQMGLimit.class);
        genericStoreAll(po.getID(), po.getContractCustomers(),
                ContractCustomerQM.class);
    }

    /**
     * Keeps a product limit if max billing quantity, max circulating inventory or max delivery
     * quantity is above zero. For example, limits of 0, 0 and 5 keep the entry, while 0, 0 and 0
     * drop it, and negative values count as unset. An empty list gives an empty list, and a null
     * list throws NullPointerException when stream is called.
     */
    private ArrayList filterContractProducts(ArrayList<ContractProductQMGLimit> contractProducts) {
        return contractProducts.stream()
                .filter(p -> p.getMaxBillingQuantity() > 0 ||
                        p.getMaxCirculatingInventory() > 0 ||
                        p.getMaxDeliveryQuantity() > 0)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
