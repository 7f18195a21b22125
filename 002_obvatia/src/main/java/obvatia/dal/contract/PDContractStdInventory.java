/*
 * Maps ContractStdInventory records to and from the CONTRACTSTDINVENTORY table. Each row sits
 * under a contract wearer function and references a product plus an optional embroidery template,
 * season and finishing method. The PDPOChild base receives the insert, update and delete SQL and
 * drives writes through create or store, followed by actionsAfterCreate or actionsAfterStore,
 * which save the record's default prices. loadAll and load read rows and fill in referenced
 * entities by ID through genericLoadInfo; loadAll also asks pdContractDefWearInvPrice for the
 * actual price, and default prices are loaded separately through loadPrices. existsPLPC checks
 * whether a customer's product list already holds the record's product.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractDefWearInvPrice;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractStdInventory
        extends PDPOChild<ContractStdInventory>
        implements IPDContractStdInventory {

    /**
     * Single-row select SQL, built once when the class is initialised.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    /**
     * Collaborator that loadAll asks for each record's actual price, keyed by record ID.
     */
    private IPDContractDefWearInvPrice pdContractDefWearInvPrice;

    public PDContractStdInventory() {
        // The SQL strings come from static builders so they can be passed to super before the
        // instance exists.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public ArrayList<ContractStdInventory> loadAll(long parentID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<ContractStdInventory> al = null;

        try {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            // The placeholder is CONTRACTWEARERFUNCTION_ID, so the result is every inventory line
            // of one wearer function, or an empty list if there are none.
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<>();

            while (rs.next()) {
                // Columns are read in the order of getSQLSelectAll, so every index++ must stay in
                // step with that column list.
                int index = 1;
                ContractStdInventory contractstdinventory = new ContractStdInventory(
                        rs.getLong(index++));

                // The wearer function is set as a stub holding only its ID; unlike the product,
                // template, season and finishing method, it is not filled in through
                // genericLoadInfo.
                contractstdinventory
                        .setContractWearerFunction(new ContractWearerFunction(
                                rs.getLong(index++)));

                contractstdinventory
                        .setProduct(new Product(rs.getLong(index++)));

                // The product stub is filled in by genericLoadInfo, which costs one extra lookup
                // per row.
                genericLoadInfo(contractstdinventory.getProduct());

                long contractEmbTempID = rs.getLong(index++);
                // wasNull refers to the last column read, so it must follow this getLong directly.
                // A NULL template reads as 0 from getLong and would otherwise look like ID 0.
                if (rs.wasNull()) {
                    contractstdinventory.setContractEmbTemp(null);
                } else {
                    contractstdinventory.setContractEmbTemp(
                            new ContractEmbTemp(contractEmbTempID));
                    genericLoadInfo(contractstdinventory.getContractEmbTemp());
                }

                contractstdinventory.setPutInUse(rs.getInt(index++));

                // CHANGESPERWEEK is read as a short, matching the setShort in createOrStore.
                contractstdinventory
                        .setChangesPerWeek(rs.getShort(index++));

                contractstdinventory
                        .setDispenseCredit(rs.getInt(index++));

                long seasonID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractstdinventory.setSeason(null);
                } else {
                    contractstdinventory.setSeason(new Season(seasonID));
                    genericLoadInfo(contractstdinventory.getSeason());
                }

                contractstdinventory.setSeasonChangeMode(rs.getInt(index++));

                long finishingMethodID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractstdinventory.setFinishingMethod(null);
                } else {
                    contractstdinventory.setFinishingMethod(new FinishingMethod(finishingMethodID));
                    genericLoadInfo(contractstdinventory.getFinishingMethod());
                }
                contractstdinventory.setFmChangeMode(rs.getInt(index++));

                contractstdinventory.setSystemUserID(rs.getLong(index++));
                contractstdinventory.setTimestamp(rs.getTimestamp(index++));
                // The actual price is fetched after all columns are read, by a separate call for
                // each row; load does not set it.
                contractstdinventory.setActualPrice(pdContractDefWearInvPrice.getActualPrice(contractstdinventory.getID()));
                al.add(contractstdinventory);
            }
            return al;
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the rows read so far, or
            // null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
    }

    @Override
    public void load(ContractStdInventory contractstdinventory)
            throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractstdinventory.getID());

            rs = stmt.executeQuery();

            // A missing row is raised as an SQLException with the NO_DATA_FOUND state, so the
            // handler treats it like a database error.
            if (!rs.next()) {
                throw new SQLException("", "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 1 is CONTRACTSTDINVENTORY_ID, which the object already holds, so reading
            // starts at column 2; the remaining columns follow the same order as in loadAll.
            index = 2;
            contractstdinventory
                    .setContractWearerFunction(new ContractWearerFunction(
                            rs.getLong(index++)));
            contractstdinventory.setProduct(new Product(rs.getLong(index++)));

            genericLoadInfo(contractstdinventory.getProduct());

            long contractEmbTempID = rs.getLong(index++);
            // As in loadAll, each nullable reference is checked with wasNull right after its
            // getLong, so NULL leaves the reference null instead of a stub with ID 0.
            if (rs.wasNull()) {
                contractstdinventory.setContractEmbTemp(null);
            } else {
                contractstdinventory.setContractEmbTemp(
                        new ContractEmbTemp(contractEmbTempID));
                genericLoadInfo(contractstdinventory.getContractEmbTemp());
            }

            contractstdinventory.setPutInUse(rs.getInt(index++));
            contractstdinventory.setChangesPerWeek(rs.getShort(index++));
            contractstdinventory.setDispenseCredit(rs.getInt(index++));

            long seasonID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractstdinventory.setSeason(null);
            } else {
                contractstdinventory.setSeason(new Season(seasonID));
                genericLoadInfo(contractstdinventory.getSeason());
            }

            contractstdinventory.setSeasonChangeMode(rs.getInt(index++));

            long finishingMethodID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractstdinventory.setFinishingMethod(null);
            } else {
                contractstdinventory.setFinishingMethod(new FinishingMethod(finishingMethodID));
                genericLoadInfo(contractstdinventory.getFinishingMethod());
            }
            contractstdinventory.setFmChangeMode(rs.getInt(index++));

            contractstdinventory.setSystemUserID(rs.getLong(index++));
            contractstdinventory.setTimestamp(rs.getTimestamp(index++));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared body of create and store. On create it takes a fresh ID, stores it on the object and
     * binds it at position 1, followed by twelve data columns for the insert's 13 placeholders. On
     * store the twelve data columns take positions 1 to 12 and the ID is bound last at 13 for the
     * WHERE clause. The wearer function position is filled from parentID, not from the object.
     * Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, long parentID,
            ContractStdInventory contractstdinventory, long sysUserID,
            boolean createOperation)
            throws SQLException {

        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                id = getTableNextID("CONTRACTSTDINVENTORY");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle()
                        .getString("msgFail_to_get_nextID"));
            }

            contractstdinventory.setID(id);

            stmt.setLong(index++, contractstdinventory.getID());
        }

        stmt.setLong(index++, parentID);
        // A product is required here: a null product throws NullPointerException before the
        // statement runs.
        stmt.setLong(index++, contractstdinventory.getProduct().getID());

        // Missing optional references are written as SQL NULL of type NUMERIC, which load and
        // loadAll turn back into null through wasNull.
        if (contractstdinventory.getContractEmbTemp() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractstdinventory.getContractEmbTemp().getID());
        }

        stmt.setInt(index++, contractstdinventory.getPutInUse());
        stmt.setShort(index++, contractstdinventory.getChangesPerWeek());
        stmt.setInt(index++, contractstdinventory.getDispenseCredit());

        if (contractstdinventory.getSeason() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractstdinventory.getSeason().getID());
        }

        stmt.setInt(index++, contractstdinventory.getSeasonChangeMode());

        if (contractstdinventory.getFinishingMethod() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractstdinventory.getFinishingMethod().getID());
        }
        stmt.setInt(index++, contractstdinventory.getFmChangeMode());

        stmt.setLong(index++, sysUserID);
        // The timestamp written is the current server time, not the object's stored timestamp.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, contractstdinventory.getID());
        }

        int rows = stmt.executeUpdate();

        // A store that changes no row means the record no longer exists, and it is reported as
        // NO_DATA_FOUND; the insert's row count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID,
            ContractStdInventory contractstdinventory, long sysUserID)
            throws SQLException {
        return createOrStore(stmt, parentID, contractstdinventory,
                sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID,
            ContractStdInventory contractstdinventory, long sysUserID)
            throws SQLException {
        createOrStore(stmt, parentID, contractstdinventory, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        ContractStdInventory contractstdinventory = (ContractStdInventory) po;
        // Returns the ID of the contract wearer function, the same parent under which loadAll
        // selects rows.
        return contractstdinventory.getContractWearerFunction().getID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        ContractStdInventory contractstdinventory = (ContractStdInventory) po;
        return contractstdinventory.toString();
    }

    private static String getSQLSelectAll() {
        return new StringBuilder(" select CONTRACTSTDINVENTORY_ID,"
                + " CONTRACTWEARERFUNCTION_ID, PRODUCT_ID, CONTRACTEMBTEMP_ID,"
                + " PUTINUSE, CHANGESPERWEEK, DISPENSECREDIT, SEASON_ID,"
                + " SEASONCHANGEMODE, FINISHINGMETHOD_ID, FMCHANGEMODE,"
                + " SYSTEMUSER_ID, TIMESTAMP ").append(
                        " from CONTRACTSTDINVENTORY ").append(
                        " where CONTRACTWEARERFUNCTION_ID = ? ").toString();
    }

    private static String getSQLSelectOneRecord() {
        return new StringBuilder(" select "
                + "CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID,"
                + " PRODUCT_ID, CONTRACTEMBTEMP_ID, PUTINUSE, CHANGESPERWEEK,"
                + " DISPENSECREDIT, SEASON_ID, SEASONCHANGEMODE,"
                + " FINISHINGMETHOD_ID, FMCHANGEMODE, SYSTEMUSER_ID, TIMESTAMP ")
                .append(" from CONTRACTSTDINVENTORY ")
                .append(" where CONTRACTSTDINVENTORY_ID = ? ").toString();
    }

    private static String getSQLInsert() {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into CONTRACTSTDINVENTORY ");
        sql.append(" (CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID,");
        sql.append(" PRODUCT_ID, CONTRACTEMBTEMP_ID, PUTINUSE, CHANGESPERWEEK,");
        sql.append(" DISPENSECREDIT, SEASON_ID, SEASONCHANGEMODE,");
        sql.append(" FINISHINGMETHOD_ID, FMCHANGEMODE, SYSTEMUSER_ID,");
        sql.append(" TIMESTAMP ) ");
        sql.append(" values ( ").append(PDContractStdInventory.getParams(13))
                .append(" )");
        return sql.toString();
    }

    private static String getSQLUpdate() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update CONTRACTSTDINVENTORY ");
        sql.append(" set  CONTRACTWEARERFUNCTION_ID = ?, PRODUCT_ID = ?,");
        sql.append(" CONTRACTEMBTEMP_ID = ?, PUTINUSE = ?, CHANGESPERWEEK = ?,");
        sql.append(" DISPENSECREDIT = ?, SEASON_ID = ?,");
        sql.append(" SEASONCHANGEMODE = ?, FINISHINGMETHOD_ID = ?,");
        sql.append(" FMCHANGEMODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
        sql.append(" where CONTRACTSTDINVENTORY_ID = ? ");

        return sql.toString();
    }

    private static String getSQLDelete() {
        StringBuilder sql = new StringBuilder();
        sql.append(" delete from CONTRACTSTDINVENTORY");
        sql.append(" where CONTRACTSTDINVENTORY_ID = ? ");
        return sql.toString();
    }

    private static String getLockAndGetUpdateInfo() {
        StringBuilder sql = new StringBuilder();
        sql.append(" select SYSTEMUSER_ID, TIMESTAMP");
        sql.append(" from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ?"
                + " for update ");
        return sql.toString();
    }

    @Override
    protected void actionsAfterCreate(ContractStdInventory po) throws ServerArchipelException {
        // The record is handled as a StandardInventory here, and its default prices are saved
        // under the record's ID; store does the same below.
        final StandardInventory si = po;
        genericStoreAll(si.getID(), si.getDefaultPrices());
    }

    @Override
    protected void actionsAfterStore(ContractStdInventory po) throws ServerArchipelException {
        final StandardInventory si = po;
        genericStoreAll(si.getID(), si.getDefaultPrices());
    }

    @Override
    public void loadPrices(ContractStdInventory contractStdInventory) throws ServerArchipelException {
        // load and loadAll do not read default prices, so callers that need them call this after
        // loading.
        contractStdInventory.setDefaultPrices(genericLoadAll(contractStdInventory.getID(),
                ContractDefWearInvPrice.class));
    }

    /**
     * Counts PRODUCTLISTPERCUSTOMER rows for the customer and the record's product, narrowed to
     * its finishing method when one is set. The third placeholder is appended and bound only in
     * that case, so the SQL and the bindings agree: two parameters without a finishing method,
     * three with one. Returns true when the count is above zero, and false when it is zero or when
     * the handler returns after an error.
     */
    @Override
    public boolean existsPLPC(long customerID, ContractStdInventory contractStdInventory)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = new StringBuilder("select count(1) ")
                    .append("  from PRODUCTLISTPERCUSTOMER PLPC ")
                    .append(" where PLPC.CUSTOMER_ID = ? ")
                    .append("   and PLPC.PRODUCT_ID = ? ")
                    .append(contractStdInventory.getFinishingMethod() != null
                                    ? "   and PLPC.FINISHINGMETHOD_ID = ? "
                                    : "")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, contractStdInventory.getProduct().getID());
            if (contractStdInventory.getFinishingMethod() != null) {
                stmt.setLong(3, contractStdInventory.getFinishingMethod().getID());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

}
