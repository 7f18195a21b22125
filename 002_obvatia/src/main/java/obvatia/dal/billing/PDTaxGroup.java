/*
 * Persists tax groups in the TAXGROUP table and answers the tax group lookups used by billing: by
 * selection criteria, by country, by state and invoice line type, by customer, and through link
 * tables that tie a product, product group, weighing category, invoice line type, special charge
 * or invoice line subtype to a tax group per country. The constructor fills the SQL strings of the
 * PersistenceDelegate base, whose create, store and load paths call back into create, store,
 * loadInfo and readDataIntoObject here. readDataIntoObject fixes the column order that
 * TABLE_FIELDS, LOAD and the queries built with getTableFields are read in. Methods that prepare
 * their own statements take the connection from Transaction.getConnection(), so their work joins
 * the caller's transaction. Checked failures of the database work are passed to
 * ExceptionHandlerServer.handle; if that returns, the method falls through to a default result
 * such as null, false or "N".
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * PD for the business object Tax Group.
 */
@Repository
public final class PDTaxGroup extends PersistenceDelegate<TaxGroup> implements IPDTaxGroup {

    //Used for reading the turnover group columns of a tax group.
    private IPDTurnoverGroup pdTurnoverGroup;
   
    /**
     * Creates a new Tax Group Persistence Delegate.
     */
    public PDTaxGroup() {
        // The 13 columns, in this order, are what readDataIntoObject expects after the ID: called
        // with start index 2 it reads startdatetaxrate at 2 through notallocatableturnover_id at
        // 13 and returns 14. A column added here has to be read there at the same position.
        TABLE_FIELDS =
                " taxgroup_id, startdatetaxrate, oldtaxrate, taxrate, active, description "
                        + " ,code, country_id, turnovergroup_id, systemuser_id, timestamp, exportcode "
                        + " ,notallocatableturnover_id ";


        // Placeholder order matches createOrStore with createOperation true: the new ID at 1, then
        // the twelve attribute columns in the same order as the SET list of STORE.
        CREATE =
                "insert into TAXGROUP ("
                        + "taxgroup_id, startdatetaxrate, oldtaxrate, taxrate, active, description "
                        + "\t, code, country_id, turnovergroup_id, systemuser_id, timestamp, exportcode "
                        + "\t, notallocatableturnover_id" + ") values ("
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" + ")";

        // The key sits last, at parameter 13, which is why createOrStore binds po.getID() only
        // after all attribute columns when storing.
        STORE =
                "update TAXGROUP set startdatetaxrate = ?, oldtaxrate = ?, taxrate = ?, active = ?, "
                        + " \tdescription = ?, code = ?, country_id = ?, turnovergroup_id = ?, systemuser_id = ?, timestamp = ?, "
                        + " \texportcode = ?, notallocatableturnover_id = ?   "
                        + "where taxgroup_id = ?";

        // loadInfo binds the ID to the single parameter and reads from column 2, since column 1
        // repeats the ID already held by the object.
        LOAD =
                new StringBuilder(" select ").append(TABLE_FIELDS).append("   from TAXGROUP ").append(
                        "  where taxgroup_id  = ? ").toString();

        REMOVE = "delete from TAXGROUP where taxgroup_id = ?";

        // Reads the last user and timestamp of one row and locks it with FOR UPDATE until the
        // transaction ends; these are the two audit columns that createOrStore rewrites on every
        // write.
        LOCK_AND_GET_UPD_INFO =
                "select systemuser_id, timestamp from TAXGROUP where taxgroup_id = ? for update";
    }

    /**
     * Returns the collection of Tax Group objects that satisfy the
     * SelectionCriteria.
     * 
     * @param sc
     *            Selection criteria for the Tax Group collection.
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Column order here differs from TABLE_FIELDS (tax rate comes before old rate and
            // start date, and the turnover group IDs are not in the first block), so the row loop
            // below reads positions by hand instead of calling this class's readDataIntoObject.
            // Each turnover group alias adds its generic fields followed by one description
            // sub-select whose ? is a language parameter.
            StringBuilder sql =
                    new StringBuilder(
                            "SELECT TAXGROUP.TAXGROUP_ID, TAXRATE, OLDTAXRATE, STARTDATETAXRATE, "
                                    + "TAXGROUP.ACTIVE, TAXGROUP.DESCRIPTION, TAXGROUP.CODE, "
                                    + "TAXGROUP.COUNTRY_ID, TAXGROUP.SYSTEMUSER_ID, TAXGROUP.TIMESTAMP, EXPORTCODE, "
                                    + "COUNTRY.CODE, COUNTRY.DESCRIPTION, COUNTRY.DEFINETAX, ");
            // TG1 is the turnover group joined on TURNOVERGROUP_ID; its description sub-select
            // holds the first ? of the statement.
            sql.append(getGenericTableFields("TG1", TurnoverGroup.class))
                    .append(", ").append(
                            PersistenceDelegate.getCFsDescriptionSubSelect("TG1.TURNOVERGROUP_ID",
                                    "TURNOVERGROUP", "?")).append(", ");
                // TG2 is the not-allocatable turnover group. Both are LEFT OUTER JOINs, so a tax
                // group without turnover groups still appears with null TG columns; the country is
                // joined in the WHERE clause as an inner join, so a tax group whose country row is
                // missing is left out.
                sql.append(getGenericTableFields("TG2", TurnoverGroup.class))
                    .append(", ").append(
                            PersistenceDelegate.getCFsDescriptionSubSelect("TG2.TURNOVERGROUP_ID",
                                    "TURNOVERGROUP", "?")).append(
                            "FROM COUNTRY, TAXGROUP").append(
                            "\tLEFT OUTER JOIN TURNOVERGROUP TG1 ON "
                                    + "TG1.TURNOVERGROUP_ID = TAXGROUP.TURNOVERGROUP_ID ").append(
                                     " LEFT OUTER JOIN TURNOVERGROUP TG2 ON "
                                     + "TG2.TURNOVERGROUP_ID = NOTALLOCATABLETURNOVER_ID ").append(
                            "WHERE COUNTRY.COUNTRY_ID = TAXGROUP.COUNTRY_ID ");
            String sqlStatement = sql.toString();

            // A null result means no extra filter; otherwise the condition is ANDed after the
            // country join condition.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // The first two parameters are the description sub-selects in the select list, which
            // precede any WHERE placeholder in the text, so they must be bound first; both take
            // the session's current language ID.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

            // Criteria values are bound starting at index 3, after the two language parameters.
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize is only used as the initial capacity; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                idx = 1;
                TaxGroup taxgroup;
                long id = rs.getLong(idx++);
                taxgroup = new TaxGroup(id);
                taxgroup.setTaxRate(rs.getDouble(idx++));
                taxgroup.setOldTaxRate(rs.getDouble(idx++));
                taxgroup.setStartDateTaxRate(rs.getDate(idx++));
                // Active is true only for the exact string Y; any other value, such as N, gives
                // false.
                taxgroup.setActive((rs.getString(idx++)).equals("Y"));
                taxgroup.setDescription(rs.getString(idx++));
                taxgroup.setCode(rs.getString(idx++));

                long countryID = rs.getLong(idx++);
                // The country is built as a stub and then given its code, description and
                // define-tax flag from the joined COUNTRY columns below.
                taxgroup.setCountry(new Country(countryID));
                taxgroup.setSystemUserID(rs.getLong(idx++));
                taxgroup.setTimestamp(rs.getTimestamp(idx++));
                taxgroup.setExportCode(rs.getString(idx++));

                //Country.
                taxgroup.getCountry().setCode(rs.getString(idx++));
                taxgroup.getCountry().setDescription(rs.getString(idx++));
                taxgroup.getCountry().setDefineTax((rs.getString(idx++)).equals("Y"));

                //Turnovergroup.
                long idTurnoverGroup = rs.getLong(idx++);
                // wasNull refers to the TG1 ID read just before. When it is NULL no turnover group
                // is built and idx is moved on by pdTurnoverGroup.getTableFieldsCount() instead of
                // reading those columns.
                if (rs.wasNull()) {
                    taxgroup.setTurnoverGroup(null);
                    idx += pdTurnoverGroup.getTableFieldsCount();
                } else {
                    taxgroup.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
                    // pdTurnoverGroup reads TG1's remaining fields starting at idx and returns the
                    // next unread position, which is then read as the description sub-select
                    // column.
                    idx = pdTurnoverGroup.readDataIntoObject(rs, taxgroup.getTurnoverGroup(), idx);
                    // The description is attached for the same session language that was bound
                    // into the sub-select, with the type character 'U'. The ledger accounts are
                    // then loaded by a further query for each turnover group of each row, so a
                    // large result set means many extra round trips.
                    taxgroup.getTurnoverGroup().addDescription(
                            new DescriptionObject('U', getSession().getCurrentLanguage(), rs
                                    .getString(idx++)));
                    //Set linked LedgerAccounts.
                    taxgroup.getTurnoverGroup().setLedgerAccounts(
                            genericLoadAll(idTurnoverGroup,LedgerAcctsPerTurnovergroup.class));
                }

                //Not Allocatable Turnovergroup.
                long idNotAllocatableTurnoverGroup = rs.getLong(idx++);
                // Same handling for the TG2 block; its ID column follows TG1's description column,
                // or the position reached after skipping TG1's columns.
                if (rs.wasNull()) {
                    taxgroup.setNotAllocatableTurnoverGroup(null);
                    idx += pdTurnoverGroup.getTableFieldsCount();
                } else {
                    taxgroup.setNotAllocatableTurnoverGroup(new TurnoverGroup(idNotAllocatableTurnoverGroup));
                    idx = pdTurnoverGroup.readDataIntoObject(rs, taxgroup.getNotAllocatableTurnoverGroup(), idx);
                    taxgroup.getNotAllocatableTurnoverGroup().addDescription(
                            new DescriptionObject('U', getSession().getCurrentLanguage(), rs
                                    .getString(idx++)));
                    //Set linked LedgerAccounts.
                    taxgroup.getNotAllocatableTurnoverGroup().setLedgerAccounts(
                            genericLoadAll(idNotAllocatableTurnoverGroup,LedgerAcctsPerTurnovergroup.class));
                }

                al.add(taxgroup);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown unchanged and so bypass ExceptionHandlerServer; only
            // checked exceptions are handed to it.
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection is the transaction's
            // and stays open.
            DbUtils.close(rs, stmt);
        }
        // If handle returns instead of throwing, al is null when the failure came before the list
        // was created, or holds the rows read up to the failure.
        return al;
    }

    /**
     * Retrieves the full taxgroup information.
     * 
     * @param stmt
     * @param po
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, TaxGroup po) throws Exception {

        ResultSet rs = null;
        try {
            TaxGroup taxgroup = po;
            // stmt is the prepared LOAD statement; its only parameter is the tax group ID.
            stmt.setLong(1, taxgroup.getID());
            rs = stmt.executeQuery();

            // A missing row raises an SQLException whose vendor code is
            // ExceptionHandlerServer.NO_DATA_FOUND, the same code updateRelatedTaxGroups checks
            // for, so a missing tax group can be told apart from other database errors.
            if (rs.next() == false) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the ID already held by po, so reading starts at 2; the returned next
            // index is not needed.
            readDataIntoObject(rs, taxgroup, 2);

        } finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Fills the Tax Group attributes into the Object retrieved from the Tax
     * Group ResultSet.
     * 
     * @param rs
     *            ResultSet.
     * @param po
     *            Tax Group Business Object.
     * @param idx
     *            Index for iterating over the ResultSet.
     * @return int
     * @throws SQLException
     */
    @Override
    public int readDataIntoObject(ResultSet rs, TaxGroup po, int idx) throws SQLException {
        // Reads the twelve columns that follow the ID in TABLE_FIELDS order and returns idx
        // advanced by twelve; e.g. called with 2 it reads columns 2 to 13 and returns 14. Country
        // and turnover groups become ID-only stubs that loadDetails can fill later.
        TaxGroup taxgroup = po;
        taxgroup.setStartDateTaxRate(rs.getDate(idx++));
        taxgroup.setOldTaxRate(rs.getDouble(idx++));
        taxgroup.setTaxRate(rs.getDouble(idx++));
        taxgroup.setActive((rs.getString(idx++)).equals("Y"));
        taxgroup.setDescription(rs.getString(idx++));
        taxgroup.setCode(rs.getString(idx++));
        // A NULL country_id reads as 0 under JDBC and still gives a Country stub, whereas the
        // turnover group IDs are checked with wasNull.
        long countryID = rs.getLong(idx++);
        taxgroup.setCountry(new Country(countryID));

        long idTurnoverGroup = rs.getLong(idx++);
        // wasNull refers to the turnover group ID just read; NULL leaves the reference null rather
        // than a stub with ID 0.
        if (rs.wasNull()) {
            taxgroup.setTurnoverGroup(null);
        } else {
            taxgroup.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
        }

        taxgroup.setSystemUserID(rs.getLong(idx++));
        taxgroup.setTimestamp(rs.getTimestamp(idx++));
        taxgroup.setExportCode(rs.getString(idx++));
        
        long idNotAllocatableTurnoverGroup = rs.getLong(idx++);
        if (rs.wasNull()) {
            taxgroup.setNotAllocatableTurnoverGroup(null);
        } else {
            taxgroup.setNotAllocatableTurnoverGroup(new TurnoverGroup(idNotAllocatableTurnoverGroup));
        }

        return idx;
    }

    /**
     * Loads the taxgroup details.
     * 
     * @param po
     *            Tax Group object.
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(TaxGroup po) throws ServerArchipelException {
        TaxGroup taxgroup = po;
        // Each reference that readDataIntoObject left as an ID-only stub is loaded in full by
        // genericLoadInfo; null references are skipped, so a tax group without turnover groups
        // costs only the country query.
        if (taxgroup.getCountry() != null) {
            genericLoadInfo(taxgroup.getCountry());
        }

        if (taxgroup.getTurnoverGroup() != null) {
            genericLoadInfo(taxgroup.getTurnoverGroup());
        }

        if (taxgroup.getNotAllocatableTurnoverGroup() != null) {
            genericLoadInfo(taxgroup.getNotAllocatableTurnoverGroup());
        }
    }

    /**
     * Creates or modifies the taxgroup object.
     * 
     * @param stmt
     *            Statement.
     * @param po
     *            Tax Group Object.
     * @param sysUserID
     *            System User ID.
     * @param createOperation
     *            Boolean for defining if the Operation is for a new created PO
     *            or not.
     * @return long Returns the identifier of the created object, 0 when storing.
     * @throws Exception
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {

        // Stays 0 when storing; only a create sets it to the new key.
        long id = 0;

        TaxGroup taxgroup = (TaxGroup) po;
        int index = 1;

        if (createOperation) {
            // The new key comes from getTableNextID on the current connection and is written into
            // po before the insert runs, so po already carries the ID even if the insert then
            // fails.
            id = getTableNextID(Transaction.getConnection(), "TAXGROUP");
            stmt.setLong(index++, id);
            po.setID(id);
        }

        // From here the parameter order has to match both CREATE and STORE: for a create it
        // continues at 2 after the ID, for a store it starts at 1.
        stmt.setDate(index++, taxgroup.getStartDateTaxRate());

        stmt.setDouble(index++, taxgroup.getOldTaxRate());
        stmt.setDouble(index++, taxgroup.getTaxRate());
        // The flag is written as Y or N, the values the readers in this class compare against.
        stmt.setString(index++, ((taxgroup.isActive()) ? "Y" : "N"));

        stmt.setString(index++, taxgroup.getDescription());
        stmt.setString(index++, taxgroup.getCode());

        // Missing references are bound as SQL NULL of type NUMERIC, so the wasNull checks in the
        // readers see them as absent.
        if (taxgroup.getCountry() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, taxgroup.getCountry().getID());
        }

        if (taxgroup.getTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, taxgroup.getTurnoverGroup().getID());
        }

        // The audit columns take the caller's user ID and the current server time, not the
        // timestamp held in po.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, taxgroup.getExportCode());

        if (taxgroup.getNotAllocatableTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, taxgroup.getNotAllocatableTurnoverGroup().getID());
        }

        // For a store the key is bound last, as parameter 13, matching the WHERE clause of STORE.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();

        if (!createOperation) {
            // A store that matches no row raises the NO_DATA_FOUND SQLException, so updating a tax
            // group that no longer exists does not pass silently; a create never checks the row
            // count.
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        return id;
    }

    /**
     * Creates the Tax Group.
     * 
     * @param stmt
     *            Statement.
     * @param po
     *            Tax Group business object.
     * @param sysUserID
     *            System User ID.
     * @return long Identifier of the created object in the database.
     * @throws Exception
     */
    @Override
    public long create(PreparedStatement stmt, TaxGroup po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Updates the Tax Group.
     * 
     * @param stmt
     *            Statement.
     * @param po
     *            Tax Group object.
     * @param sysUserID
     *            System User ID.
     * @throws Exception
     */
    @Override
    public void store(PreparedStatement stmt, TaxGroup po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Creates an empty Tax Group for each Country that defines taxes.
     * 
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadDefaultTaxGroups() throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        // One timestamp is taken for the whole call, so every default tax group built below
        // carries the same value.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Only countries with DEFINETAX = 'Y' get a default group, ordered by country code.
            stmt =
                    con
                            .prepareStatement("SELECT COUNTRY_ID, CODE FROM COUNTRY where DEFINETAX = 'Y' ORDER BY CODE ");

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            TaxGroup taxgroup;
            while (rs.next()) {

                int i = 1;
                
                // The ID -1 marks a tax group without a database row; updateRelatedTaxGroups and
                // updateORCreateRelatedTaxGroups bind such an ID as NULL.
                taxgroup = new TaxGroup(-1);
                // Code and description start as empty strings rather than null, and the country
                // carries only its ID and code.
                taxgroup.setDescription("");
                taxgroup.setCode("");

                Country country = new Country(rs.getLong(i++));
                country.setCode(rs.getString(i++));
                taxgroup.setCountry(country);

                // The user ID comes from the session's system user profile, not from a row.
                taxgroup.setSystemUserID(getSession().getSysUserProfile().getID());
                taxgroup.setTimestamp(sysDate);

                al.add(taxgroup);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Load the Tax Groups for the parameterized parent PO.
     * 
     * @param sqlStatement
     *            Statement.
     * @param parentID
     *            Parent PO Identifier.
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadRelatedTaxGroups(String sqlStatement, long parentID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            // sqlStatement comes from the caller and must take the parent ID as its only parameter
            // and return, from column 2 on: country ID, country code, tax group ID, tax group
            // code, description, the country's define-tax flag, system user ID and timestamp;
            // column 1 is never read.
            stmtLoadAll = con.prepareStatement(sqlStatement);

            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();

            ArrayList taxGroups = new ArrayList();
            int idx = 2;

            TaxGroup taxGroup;

            while (rs.next()) {

                // idx restarts at 2 for each row; the value set before the loop is overwritten
                // before use.
                idx = 2;

                Country country = new Country(rs.getLong(idx++));
                country.setCode(rs.getString(idx++));

                long taxGroupID = rs.getLong(idx++);

                // A NULL tax group ID becomes -1, the same marker loadDefaultTaxGroups uses for a
                // group without a row.
                if (rs.wasNull()) {
                    taxGroupID = -1;
                }

                taxGroup = new TaxGroup(taxGroupID);

                taxGroup.setCode(rs.getString(idx++));
                taxGroup.setDescription(rs.getString(idx++));

                taxGroup.setCountry(country);

                // The define-tax flag is set on the country, not on the tax group; "Y".equals
                // gives false for a NULL column too.
                taxGroup.getCountry().setDefineTax("Y".equals(rs.getString(idx++)));
                taxGroup.setSystemUserID(rs.getLong(idx++));

                taxGroup.setTimestamp(rs.getTimestamp(idx++));

                taxGroups.add(taxGroup);
            }

            // Reached only without an exception; the null at the end is returned only when
            // ExceptionHandlerServer.handle returns.
            return taxGroups;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // The statement is closed before the result set; an error while closing is also passed
            // to handle.
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;

    }

    /**
     * Verify if exists the taxdefinition for the tax group.
     * 
     * @param statesID
     * @param invoiceLineType
     * @param invLineTypeID
     * @return true if a matching tax definition exists.
     * @throws ServerArchipelException
     */
    @Override
    public boolean existsTaxGroupForStateAndInvLineType(long statesID, long invoiceLineType,
            long invLineTypeID) throws ServerArchipelException {

        // Counts TAXDEFINITION rows for the state, the invoice line type and a tax group; the
        // third argument, invLineTypeID, is compared with TAXGROUP_ID.
        String sqlStatement =
                "select count(1) from TAXDEFINITION "
                        + " where TAXDEFINITION.STATES_ID = ? "
                        + " and TAXDEFINITION.INVOICELINETYPE_ID = ? "
                        + " and TAXDEFINITION.TAXGROUP_ID = ? ";

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, statesID);
            stmt.setLong(idx++, invoiceLineType);
            stmt.setLong(idx++, invLineTypeID);

            rs = stmt.executeQuery();

            // count(1) without GROUP BY yields one row, so the result is true exactly when at
            // least one matching definition exists; the no-row branch and the final false apply
            // only if that row is absent or handle returns.
            if (rs.next() == false) {
                return false;
            }

            return rs.getLong(1) > 0;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Load the Tax Groups for the parameterized States PO.
     * 
     * @param statesID
     *            Parent PO Identifier.
     * @param invoiceLineType
     *            Invoice Line Type Identifier.
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadStatesTaxGroups(long statesID, long invoiceLineType)
            throws ServerArchipelException {

        // Only statesID is a bind parameter; invoiceLineType, a long, is appended to the text as a
        // number literal, so each line type produces a different statement text. The select list
        // from getTableFields("TG") is read with the ID at column 1 and readDataIntoObject from
        // column 2.
        String sqlStatement =
                new StringBuilder("select ").append(getTableFields("TG")).append(
                        "  from TAXDEFINITION, TAXGROUP TG ").append(" where TAXDEFINITION.STATES_ID = ? ").append(
                        "\t\tAND TG.TAXGROUP_ID = TAXDEFINITION.TAXGROUP_ID ").append(
                        "   AND TAXDEFINITION.INVOICELINETYPE_ID = ").append(invoiceLineType)
                        .toString();

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, statesID);
            rs = stmt.executeQuery();

            ArrayList taxGroups = new ArrayList();

            TaxGroup taxGroup;

            while (rs.next()) {

                taxGroup = new TaxGroup(rs.getLong(1));

                readDataIntoObject(rs, taxGroup, 2);

                taxGroups.add(taxGroup);
            }

            return taxGroups;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Updates the Tax Groups for the parameterized parent PO.
     * 
     * @param sqlStatement
     *            Statement.
     * @param parentID
     *            Parent PO Identifier.
     * @param taxGroups
     *            Tax Groups to be updated.
     * @param update
     *            True if needs to be updated, false otherwise.
     * @throws ServerArchipelException
     */
    @Override
    public void updateRelatedTaxGroups(String sqlStatement, long parentID, ArrayList taxGroups,
            boolean update) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // One timestamp for the whole batch, so all rows written in this call share it.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            // A null list is a no-op and nothing is prepared.
            if (taxGroups == null) {
                return;
            }

            // sqlStatement is supplied by the caller. Its parameters are, in order: parent ID,
            // country ID, tax group ID or NULL, system user ID and timestamp, followed by parent
            // ID and country ID again when update is true.
            stmt = con.prepareStatement(sqlStatement);
            Iterator it = taxGroups.iterator();
            TaxGroup taxGroup;

            while (it.hasNext()) {
                taxGroup = (TaxGroup) it.next();

                // A null element ends the whole call, so the elements after it are not written;
                // updateORCreateRelatedTaxGroups skips such an element instead.
                if (taxGroup == null) {
                    return;
                }

                int idx = 1;
                stmt.setLong(idx++, parentID);

                // Each element must have a country, since its ID is bound without a null check.
                stmt.setLong(idx++, taxGroup.getCountry().getID());

                // -1 marks a group without a database row and is written as NULL.
                if (taxGroup.getID() != -1) {
                    stmt.setLong(idx++, taxGroup.getID());
                } else {
                    stmt.setNull(idx++, Types.NUMERIC);
                }

                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, sysDate);

                if (update) {
                    stmt.setLong(idx++, parentID);
                    stmt.setLong(idx++, taxGroup.getCountry().getID());
                }
                try {
                    stmt.executeUpdate();
                } catch (SQLException sqle) {
                    // A database error carrying the NO_DATA_FOUND code becomes a
                    // NoDataFoundException, which ends the loop; any other SQLException goes to
                    // handle and, if that returns, the loop moves on to the next element.
                    if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                        throw new NoDataFoundException("AA", "BB");
                    } else {
                        ExceptionHandlerServer.handle(sqle);
                    }
                }
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updates or inserts the Tax Groups for the parameterized parent PO.
     * 
     * @param updateStatement
     *            Statement.
     * @param createStatement
     * @param parentID
     *            Parent PO Identifier.
     * @param taxGroups
     *            Tax Groups to be updated.
     * @throws ServerArchipelException
     */
    @Override
    public void updateORCreateRelatedTaxGroups(String updateStatement, String createStatement,
            long parentID, ArrayList taxGroups) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        PreparedStatement stmtCreate = null;

        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            if (taxGroups == null) {
                return;
            }

            // Both statements come from the caller. The update takes tax group ID or NULL, system
            // user ID, timestamp, parent ID and country ID; the create takes parent ID, country
            // ID, tax group ID or NULL, system user ID and timestamp.
            stmtUpdate = con.prepareStatement(updateStatement);
            stmtCreate = con.prepareStatement(createStatement);

            Iterator it = taxGroups.iterator();
            TaxGroup taxGroup;

            while (it.hasNext()) {

                taxGroup = (TaxGroup) it.next();

                // Elements that are null or have no country are skipped, and the rest of the list
                // is still processed.
                if (taxGroup == null) {
                    continue;
                }

                if (taxGroup.getCountry() == null) {
                    continue;
                }

                if (taxGroup.getID() != -1) {
                    stmtUpdate.setLong(1, taxGroup.getID());
                } else {
                    stmtUpdate.setNull(1, Types.NUMERIC);
                }

                stmtUpdate.setLong(2, getSysUserID());
                stmtUpdate.setTimestamp(3, sysDate);

                stmtUpdate.setLong(4, parentID);
                stmtUpdate.setLong(5, taxGroup.getCountry().getID());

                int noOfUpdatedRows = stmtUpdate.executeUpdate();

                // An update that touches no row means no link exists yet for this parent and
                // country, so the same values are inserted instead; e.g. the first save for a
                // country updates 0 rows and then inserts 1, a later save updates the existing row
                // and inserts nothing.
                if (noOfUpdatedRows == 0) {
                    stmtCreate.setLong(1, parentID);
                    stmtCreate.setLong(2, taxGroup.getCountry().getID());

                    if (taxGroup.getID() != -1) {
                        stmtCreate.setLong(3, taxGroup.getID());
                    } else {
                        stmtCreate.setNull(3, Types.NUMERIC);
                    }

                    stmtCreate.setLong(4, getSysUserID());
                    stmtCreate.setTimestamp(5, sysDate);

                    stmtCreate.executeUpdate();
                }

            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {

            // The create statement is closed before the update statement; an error while closing
            // goes to handle.
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }

                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Maps a selection property to its database column.
     */
    public static String getDBColumnByPropertyName(String property) {
        // Maps the six property names this class accepts to qualified columns; TAXGROUP and
        // COUNTRY are both in the FROM clause of getCollection. Any other name throws
        // IllegalArgumentException.
        if (property.equals("code"))       return "TAXGROUP.CODE";
        if (property.equals("country_id")) return "TAXGROUP.COUNTRY_ID";
        if (property.equals("active"))     return "TAXGROUP.ACTIVE";
        if (property.equals("description")) return "TAXGROUP.DESCRIPTION";
        if (property.equals("country_code")) return "COUNTRY.CODE";
        if (property.equals("country_description")) return "COUNTRY.DESCRIPTION"; 
        throw new IllegalArgumentException("Wrong property : " + property);
    }

	@Override
    public String getDBColumnByProperty(String property) {        
		// Instance form of the static mapping, as the inherited hook requires.
		return getDBColumnByPropertyName(property);
    }



    /**
     * Loads the taxgroup for a specific type of object.
     * 
     * @param type
     * @param parentID
     * @param countryID
     * @return the related tax group, or null if none is defined.
     * @throws ServerArchipelException
     */
    @Override
    public TaxGroup getRelatedTaxGroup(int type, long parentID, long countryID)
            throws ServerArchipelException {

 	 	Object cacheKey = null;
		try {
			// The cache key joins type, parent and country with '#' separators, e.g. type 2,
			// parent 15 and country 3 give "#2#15#3", so each combination has its own entry.
			cacheKey = new StringBuilder("#").append(type).append("#")
					.append(parentID).append("#").append(countryID).toString();
			// Cache 4 of the current transaction's cache manager is consulted only while
			// Transaction.isCaching() is true; an exception from the cache is only logged and the
			// lookup goes on to the database.
			if (Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager()
					 .getCache(4).isCached(cacheKey)) {
				TaxGroup cachedTaxGroup = (TaxGroup) AppServer.getCurrentTransaction().getCacheManager()
						 .getCache(4)
						 .get(cacheKey);
				return cachedTaxGroup;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}

        Connection con = Transaction.getConnection();

        String table = null;
        String column = null;

        // type selects the link table and its parent column: 1 product group, 2 product, 3
        // weighing category, 4 invoice line type, 5 special charge.
        switch (type) {
            case 1: {
                table = "PRODUCTGROUPTAX";
                column = "PRODUCTGROUP_ID";
                break;
            }
            case 2: {
                table = "PRODUCTTAX";
                column = "PRODUCT_ID";
                break;
            }
            case 3: {
                table = "WEIGHINGCATEGORYTAX";
                column = "WEIGHINGCATEGORY_ID";
                break;
            }
            case 4: {
                table = "INVOICELINETYPETAX";
                column = "INVOICELINETYPE_ID";
                break;
            }
            case 5: {
                table = "SPECIALCHARGETAX";
                column = "SPECIALCHARGE_ID";
                break;
            }
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The sub-select is compared with =, so it has to return at most one TAXGROUP_ID for
            // the parent and country.
            stmt =
                    con.prepareStatement(new StringBuilder(" select ").append(getTableFields()).append(
                            "   from TAXGROUP ").append("  where taxgroup_id  = (").append("select TAXGROUP_ID ")
                            .append("  from ").append(table).append(" where ").append(column).append(" = ? ")
                            .append("   and COUNTRY_ID = ?").append(")").toString());

            stmt.setLong(1, parentID);
            stmt.setLong(2, countryID);

            rs = stmt.executeQuery();

            // No link row or a NULL ID gives null, and null is never cached, so a missing link is
            // queried again on every call.
            if (rs.next() == false) {
                return null;
            }

            long id = rs.getLong(1);

            if (rs.wasNull()) {
                return null;
            }

            TaxGroup taxGroup = new TaxGroup(id);
            // The ID is column 1 of getTableFields() and readDataIntoObject reads the rest from
            // column 2; country and turnover groups stay ID-only stubs.
            readDataIntoObject(rs, taxGroup, 2);

			try {
				// Only a found group is cached, under the key built above; a cache failure is
				// logged and the group is still returned.
				if (Transaction.isCaching()) {
					AppServer.getCurrentTransaction().getCacheManager()
						.getCache(4)
							.addToCache(cacheKey, taxGroup);
					}
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}
 			return taxGroup;         
 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;

    }

    /**
     * Load the available Tax Groups for the default country.
     * 
     * @return the tax groups of the country that defines taxes.
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadTaxGroupsForDefaultCountry() throws ServerArchipelException {

        ArrayList taxes = null;

        long defaultCountryID = 0;
        try {
            // The country ID comes from HelperService.getIDByCode on COUNTRY with Y as the
            // DEFINETAX value; if that lookup fails and handle returns, no tax groups are loaded
            // and null is returned.
            defaultCountryID = HelperService.getIDByCode("COUNTRY", "DEFINETAX", "COUNTRY_ID", "Y");

            taxes = loadTaxGroupsForCountry(defaultCountryID);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        return taxes;
    }

    /**
     * Load all the tax groups for a country.
     * 
     * @param countryID
     *            the country identifier.
     * 
     * @return ArrayList
     * 
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadTaxGroupsForCountry(long countryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // This query has its own column order (timestamp and system user right after the ID,
            // export code last), so the loop reads fixed positions 1 to 13 instead of calling
            // readDataIntoObject. Rows come ordered by tax group code.
            stmt =
                    con.prepareStatement("select t.taxgroup_id, t.timestamp, t.systemuser_id, t.startdatetaxrate, t.oldtaxrate, t.taxrate, t.active, t.description, t.code, ".concat(
                            "t.country_id, t.turnovergroup_id, t.notallocatableturnover_id, t.exportcode from taxgroup t where t.country_id = ? ").concat(
                            "order by t.code"));

            stmt.setLong(1, countryID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            TaxGroup tg;
            long id = -1;

            while (rs.next()) {
                tg = new TaxGroup(rs.getLong(1));
                tg.setTimestamp(rs.getTimestamp(2));
                tg.setSystemUserID(rs.getLong(3));
                tg.setStartDateTaxRate(rs.getDate(4));
                tg.setOldTaxRate(rs.getDouble(5));
                tg.setTaxRate(rs.getDouble(6));
                tg.setActive((rs.getString(7)).equals("Y"));
                tg.setDescription(rs.getString(8));
                tg.setCode(rs.getString(9));

                tg.setCountry(new Country(rs.getLong(10)));

                id = rs.getLong(11);

                // id is reused for both nullable turnover columns; each wasNull check refers to
                // the getLong directly above it.
                if (rs.wasNull()) {
                    tg.setTurnoverGroup(null);
                } else {
                    tg.setTurnoverGroup(new TurnoverGroup(id));
                }

                id = rs.getLong(12);

                if (rs.wasNull()) {
                    tg.setNotAllocatableTurnoverGroup(null);
                } else {
                    tg.setNotAllocatableTurnoverGroup(new TurnoverGroup(id));
                }
                tg.setExportCode(rs.getString(13));    
                al.add(tg);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Load all the tax groups for all countries.
     * 
     * @return ArrayList
     * 
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadTaxGroupsForAllCountries() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Returns the tax groups of every country whose code also exists as a tax group code
            // in some country with DEFINETAX = 'Y'; e.g. if a define-tax country has a group with
            // code X, each country's group with code X is included, while a code found only in
            // other countries is left out. Columns 1 to 13 follow the order of
            // loadTaxGroupsForCountry, with the country code as column 14. There is no ORDER BY.
            stmt =
                    con.prepareStatement("select t.taxgroup_id, t.timestamp, t.systemuser_id, t.startdatetaxrate, t.oldtaxrate, t.taxrate, ".concat(
                            "t.active, t.description, t.code, t.country_id, t.turnovergroup_id, t.notallocatableturnover_id, t.exportcode, ").concat(
                            "cc.code ").concat("from ").concat("taxgroup t, ").concat("country cc ").concat("where t.country_id = cc.country_id and ").concat(
                            "     exists (select tax.taxgroup_id ").concat("               from taxgroup tax, country c ").concat(
                            "               where tax.country_id = c.country_id and ").concat("                     c.definetax = 'Y' and ").concat(
                            "                     tax.code = t.code)"));

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            TaxGroup tg;
            long id = -1;

            while (rs.next()) {
                tg = new TaxGroup(rs.getLong(1));
                tg.setTimestamp(rs.getTimestamp(2));
                tg.setSystemUserID(rs.getLong(3));
                tg.setStartDateTaxRate(rs.getDate(4));
                tg.setOldTaxRate(rs.getDouble(5));
                tg.setTaxRate(rs.getDouble(6));
                tg.setActive((rs.getString(7)).equals("Y"));
                tg.setDescription(rs.getString(8));
                tg.setCode(rs.getString(9));

                tg.setCountry(new Country(rs.getLong(10)));

                id = rs.getLong(11);
                if (rs.wasNull()) {
                    tg.setTurnoverGroup(null);
                } else {
                    tg.setTurnoverGroup(new TurnoverGroup(id));
                }

                id = rs.getLong(12);
                if (rs.wasNull()) {
                    tg.setNotAllocatableTurnoverGroup(null);
                } else {
                    tg.setNotAllocatableTurnoverGroup(new TurnoverGroup(id));
                }
                tg.setExportCode(rs.getString(13));
                // The country stub also gets its code from column 14.
                tg.getCountry().setCode(rs.getString(14));

                al.add(tg);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Load the Tax Group for a specific SpecialCharge.
     * @param code Code of the SpecialCharge.
     * @return TaxGroup for the SpecialCharge.
     * @throws ServerArchipelException
     */
    @Override
    public TaxGroup loadTaxGroupForSpecialCharge(String code)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TaxGroup tg = null;
        try {
            // Joins the special charge, found by its code, to its tax links for countries with
            // DEFINETAX = 'Y'. Column 11 is the special charge's own turnover group, not the tax
            // group's, so the returned group carries the special charge's turnover group ID.
            stmt =
                    con
                            .prepareStatement(
                                "select t.taxgroup_id, t.timestamp, "
                                + "t.systemuser_id, t.startdatetaxrate, t.oldtaxrate, t.taxrate, "
                                + "t.active, t.description, t.code, t.country_id, sc.turnovergroup_id, "
                                + "t.notallocatableturnover_id, "
                                + "t.exportcode "
                                + "from specialchargetax s, taxgroup t, country c, specialcharge sc "
                                + "where s.taxgroup_id = t.taxgroup_id "
                                + "and s.country_id = c.country_id "
                                + "and c.definetax = 'Y' "
                                + "and s.specialcharge_id = sc.specialcharge_id "
                                +"and sc.code = ? ");

            stmt.setString(1, code);

            rs = stmt.executeQuery();

            long id = -1;

            // Each row replaces tg, so with several matching rows the last one read wins; with
            // none, null is returned. The query has no ORDER BY.
            while (rs.next()) {
                tg = new TaxGroup(rs.getLong(1));
                tg.setTimestamp(rs.getTimestamp(2));
                tg.setSystemUserID(rs.getLong(3));
                tg.setStartDateTaxRate(rs.getDate(4));
                tg.setOldTaxRate(rs.getDouble(5));
                tg.setTaxRate(rs.getDouble(6));
                tg.setActive((rs.getString(7)).equals("Y"));
                tg.setDescription(rs.getString(8));
                tg.setCode(rs.getString(9));

                tg.setCountry(new Country(rs.getLong(10)));

                id = rs.getLong(11);
                if (rs.wasNull()) {
                    tg.setTurnoverGroup(null);
                } else {
                    tg.setTurnoverGroup(new TurnoverGroup(id));
                }

                id = rs.getLong(12);
                if (rs.wasNull()) {
                    tg.setNotAllocatableTurnoverGroup(null);
                } else {
                    tg.setNotAllocatableTurnoverGroup(new TurnoverGroup(id));
                }

                tg.setExportCode(rs.getString(13));

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return tg;
    }



    /**
     * Deletes the tax groups with the given code that belong to countries
     * which don't define taxes.
     * 
     * @param taxGroupCode
     *            tax group code to be deleted.
     * 
     * @throws ServerArchipelException
     */
    @Override
    public void deleteTaxGroupsOfForeignCountries(String taxGroupCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Removes every tax group with the given code whose country has DEFINETAX = 'N';
            // groups with that code in define-tax countries are kept, as are groups in countries
            // with any other flag value.
            stmt =
                    con
                            .prepareStatement("DELETE TAXGROUP "
                                    + "WHERE TAXGROUP.CODE = ? "
                                    + "AND TAXGROUP.COUNTRY_ID IN (SELECT COUNTRY_ID FROM COUNTRY WHERE DEFINETAX = 'N') ");

            stmt.setString(1, taxGroupCode);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }




    /**
     * Returns the turnover group of the first tax group with the given code.
     */
    @Override
    public TurnoverGroup getTurnoverForTax(ArrayList taxes, String taxCode, boolean notallocatabale) {

        // A null or empty list or a null code gives null without searching.
        if (taxes == null) {
            return null;
        }

        if (taxes.size() == 0) {
            return null;
        }

        if (taxCode == null) {
            return null;
        }

        TaxGroup tg;
        Iterator it = taxes.iterator();

        // Linear search in list order: the first group whose code equals taxCode decides, and
        // notallocatabale chooses which of its two turnover groups is returned, which may itself
        // be null.
        while (it.hasNext()) {
            tg = (TaxGroup) it.next();
            if (tg.getCode().equals(taxCode)) {
                if (notallocatabale) {
                    return tg.getNotAllocatableTurnoverGroup();
                }
                return tg.getTurnoverGroup();

            }
        }
        return null;
    }



    /**
     * Loads the TaxGroup for the given TaxGroup Code and Country .
     *
     * @param taxGroupCode String.
     * @param countryID Country Identifier.
     * @return TaxGroup for the given taxGroup Code.
     */
    @Override
    public TaxGroup getTaxGroupForCode(String taxGroupCode, long countryID) throws ServerArchipelException {

	    ArrayList oneTaxGroup = null;

	    // Filters getCollection on the code and country_id properties, both resolved by
	    // getDBColumnByPropertyName. Because this goes through getCollection, the result has its
	    // country and turnover groups filled, ledger accounts included.
	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("code",
	            1,
	            taxGroupCode,
	            9);

	    sc.addCondition("country_id",
	        	            1,
	        	            Long.valueOf(countryID),
	        	            9);
        
	    try {
		 oneTaxGroup = getCollection(sc);

		 // Only the first match is returned; no match gives null.
		 if(oneTaxGroup != null && oneTaxGroup.size() > 0){
		    return (TaxGroup) oneTaxGroup.get(0);
		 }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

	     return null;

    }


    /**
     * Loads the customer specific taxgroup for a specific type of object.
     * 
     * @param type
     * @param parentID
     * @param customerID
     * @param taxType
     * @param endDate
     * @return the related tax group, or null if none is defined.
     * @throws ServerArchipelException
     */
    @Override
    public TaxGroup getRelatedTaxGroupPerCustomer(int type, long parentID, long customerID,
            int taxType, Date endDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        String sqlStatement = null;

        // type selects the customer-specific link table: 2 product, 3 weighing category, 4 invoice
        // line type, 5 special charge. Each inner query takes the customer ID first and the parent
        // ID second.
        switch (type) {
            case 2: {
                sqlStatement =
                        "select TAXGROUP_ID from CUSTOMERPRODUCTTAXDEF "
                                + "where CUSTOMER_ID = ? AND PRODUCT_ID = ? and TYPE = ? ";
                break;
            }
            case 3: {
                sqlStatement =
                        "select TAXGROUP_ID from WEIGHINGCATEGPERCUSTOMER "
                                + "where CUSTOMER_ID = ? AND WEIGHINGCATEGORY_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ?";
                break;
            }
            case 4: {
                sqlStatement =
                        "select TAXGROUP_ID from CUSTOMERINVLINETYPETAXDEF "
                                + "where CUSTOMER_ID = ? AND INVOICELINETYPE_ID = ? ";
                break;
            }
            case 5: {
                sqlStatement =
                        "select TAXGROUP_ID from CUSTOMERSPECIALCHARGE "
                                + "where CUSTOMER_ID = ? AND SPECIALCHARGE_ID = ? ";
                break;
            }
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The inner query is used with IN, so several links may match; only the first row read
            // is returned and the query has no ORDER BY. Unlike getRelatedTaxGroup the result is
            // not cached.
            stmt =
                    con.prepareStatement(new StringBuilder(" select ").append(TABLE_FIELDS).append(
                            "   from TAXGROUP ").append("  where taxgroup_id  IN (").append(
                            sqlStatement).append(")").toString());

            stmt.setLong(1, customerID);
            stmt.setLong(2, parentID);

            // Extra parameters by type: type 2 filters on the tax type; type 3 binds endDate twice
            // so the link must be active on that date, DATEACTIVE <= endDate <= DATEINACTIVE, e.g.
            // a link active from the first to the last day of a year matches any endDate inside
            // that year.
            if (type == 2) {
                stmt.setInt(3, taxType);
            } else if (type == 3) {
                stmt.setDate(3, endDate);
                stmt.setDate(4, endDate);
            }

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                return null;
            }

            long id = rs.getLong(1);

            if (rs.wasNull()) {
                return null;
            }

            TaxGroup taxGroup = new TaxGroup(id);
            // The outer columns are TABLE_FIELDS, so the ID is column 1 and readDataIntoObject
            // starts at 2.
            readDataIntoObject(rs, taxGroup, 2);

            return taxGroup;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;

    }

    /**
     * Loads the tax groups of a country keyed by "invoiceLineTypeID*subtype".
     */
    @Override
    public Hashtable getTaxGroupPerInvoiceLineSubType(long countryID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        StringBuilder sb =  new StringBuilder(
                "select ils.invoicelinetype_id, ils.subtype, ");
        // Each row carries the invoice line type ID and the subtype before the tax group columns
        // from getTableFields("tg").
        sb.append(getTableFields("tg")).append(
                "from invoicelinesubtype ils, invoicelinesubtypetax ilst, "
                        + "taxgroup tg ").append("where ilst.country_id = ? and ").append(
                "ils.invoicelinesubtype_id = ilst.invoicelinesubtype_id and ").append(
                "ilst.taxgroup_id = tg.taxgroup_id");

        String sqlStatement = sb.toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Hashtable taxGroupPerInvoiceLineSubtype = new Hashtable();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, countryID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                // The key is the line type ID and the subtype joined by '*', e.g. line type 7 and
                // subtype 2 give "7*2". Rows with the same key overwrite each other, so the last
                // one read wins.
                String key = new StringBuilder(String.valueOf(rs.getLong(idx++))).append("*")
                        .append(rs.getLong(idx++)).toString();

                // The tax group ID is column 3, so readDataIntoObject starts at 4.
                TaxGroup taxGroup = new TaxGroup(rs.getLong(idx++));
                readDataIntoObject(rs, taxGroup, idx);

                taxGroupPerInvoiceLineSubtype.put(key, taxGroup);
            }

            return taxGroupPerInvoiceLineSubtype;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;

    }

    /**
     * Loads the first tax group defined for the customer product, the product
     * or the invoice line type, in that order.
     */
    @Override
    public TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType(long customerID,
            long productID, long countryID, long invoiceLineTypeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Three sources are unioned, each tagged with a priority: 0 for the customer's own
            // product definition, 1 for the product's tax in the country, 2 for the invoice line
            // type's tax in the country. Sorting on that tag puts the most specific source first,
            // e.g. with no customer definition but a product tax, the product's group is returned
            // even if an invoice line type tax also exists.
            stmt =
                    con.prepareStatement("select *  "
                            + " from (select tax.taxgroup_id, 0 as a "
                            + "          from customerproducttaxdef tax "
                            + "         where tax.customer_id = ? "
                            + "           and tax.product_id = ? " + "                union "
                            + "                 select pt.taxgroup_id, 1 as a "
                            + "          from producttax pt "
                            + "         where pt.product_id = ? "
                            + "           and pt.country_id = ? " + "                 union "
                            + "                 select ilt.taxgroup_id, 2 as a "
                            + "          from invoicelinetypetax ilt "
                            + "         where ilt.invoicelinetype_id = ? "
                            + "           and ilt.country_id = ? " + "               ) "
                            + " order by a");

            // Parameters follow the three branches in order: customer and product, product and
            // country, line type and country.
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, productID);
            stmt.setLong(4, countryID);
            stmt.setLong(5, invoiceLineTypeID);
            stmt.setLong(6, countryID);

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                return null;
            }

            long id = rs.getLong(1);

            // Only the first row counts: if its TAXGROUP_ID is NULL the method returns null
            // without looking at later rows.
            if (rs.wasNull()) {
                return null;
            }

            TaxGroup taxGroup = new TaxGroup(id);
            // Unlike the other related lookups, the group found is filled through the inherited
            // load, which costs a second query.
            load(taxGroup);

            return taxGroup;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    /**
     * Returns the suppress state tax flag of the tax group with the given code,
     * "N" if none is found.
     */
    @Override
    public String getSuppressStateTaxForInvoiceLineTaxGroup(long countryID, String taxGroupCode,
            long stateID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The tax group is found by country and code in a sub-select compared with =, then its
            // STATETAXGROUP row for the state gives the flag. No row gives "N"; a row with a NULL
            // flag gives null.
            stmt =
                    con
                            .prepareStatement("select STG.SUPPRESSSTATETAX  "
                                    + " from STATETAXGROUP STG "
                                    + " where STG.TAXGROUP_ID = (select TG.TAXGROUP_ID"
                                    + "                            from TAXGROUP TG"
                                    + "                           where TG.COUNTRY_ID = ? "
                                    + "                             and TG.CODE = ?)"
                                    + "   and STG.STATES_ID = ?");

            stmt.setLong(1, countryID);
            stmt.setString(2, taxGroupCode);
            stmt.setLong(3, stateID);

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                return "N";
            }

            return rs.getString(1);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return "N";
    }

    /**
     * Returns the suppress state tax flag of the product's tax group,
     * "N" if none is found.
     */
    @Override
    public String getSuppressStateTaxForProductTaxGroup(long countryID, long productID,
            long stateID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Same as the invoice line variant, but the tax group is taken from the product's
            // PRODUCTTAX link in the country.
            stmt =
                    con.prepareStatement("select STG.SUPPRESSSTATETAX "
                            + "  from STATETAXGROUP STG "
                            + " where STG.TAXGROUP_ID = (select PT.TAXGROUP_ID "
                            + "                            from PRODUCTTAX PT "
                            + "                           where PT.COUNTRY_ID = ? "
                            + "                             and PT.PRODUCT_ID = ?)"
                            + "    and STG.STATES_ID = ? ");

            stmt.setLong(1, countryID);
            stmt.setLong(2, productID);
            stmt.setLong(3, stateID);

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                return "N";
            }

            return rs.getString(1);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return "N";
    }
}
