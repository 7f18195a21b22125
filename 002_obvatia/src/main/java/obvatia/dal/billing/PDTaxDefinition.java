/*
 * Persists tax definitions, each pairing a state with a tax group and recording which invoice line
 * type IDs are taxable plus a suppress-state-tax flag. Taxable types are stored as one
 * TAXDEFINITION row per state, group and type, while the flag is one STATETAXGROUP row per state
 * and group. loadAllTaxDefinitions and load read these rows into TaxDefinition objects,
 * storeAllTaxDefinitions writes changed objects back, and getTaxGroupsToSuppress lists the groups
 * whose flag is "Y". Every method uses the connection from Transaction.getConnection and none of
 * them commits or closes it.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxDefinition;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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

import org.springframework.stereotype.Repository;

/**
 * The row-level loadInfo, create and store hooks of the base class are stubs that do nothing, so
 * all reading and writing goes through the list-based methods below.
 */
@Repository
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PDTaxDefinition extends PersistenceDelegate<TaxDefinition> implements IPDTaxDefinition {

    @Override
    @Deprecated
    public void loadInfo(PreparedStatement stmt, TaxDefinition obj) throws Exception { }

    @Override
    @Deprecated
    public long create(PreparedStatement stmt, TaxDefinition obj, long sysUserID) throws Exception {
        // Returns -1 without touching the database.
        return -1;
    }

    public PDTaxDefinition() {
        // These inherited SQL fields match the statements that storeAllTaxDefinitions prepares for
        // itself; nothing in this class reads them.
        CREATE = "insert into TAXDEFINITION (taxgroup_id, states_id, invoicelinetype_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
        REMOVE = "delete from TAXDEFINITION where taxgroup_id = ? and states_id = ? and invoicelinetype_id = ?";
    }

    @Override
    @Deprecated
    public void store(PreparedStatement stmt, TaxDefinition obj, long sysUserID) throws Exception { }

    @Override
    public ArrayList<TaxDefinition> loadAllTaxDefinitions(long parentID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        // Stays null if an exception thrown before the list is created is passed to the handler
        // and the handler returns, so callers can receive null.
        ArrayList<TaxDefinition> al = null;

        try {

            // Prepared once and re-executed for each new tax group to fetch that group's suppress
            // flag for the state.
            stmt2 = con.prepareStatement("select SUPPRESSSTATETAX from STATETAXGROUP WHERE STATES_ID = ? AND TAXGROUP_ID = ?");

            // defined lines of the state, plus tax groups of the state's country without any definition
            String sqlStatement =
                    "select TAXGROUP_ID, INVOICELINETYPE_ID from TAXDEFINITION where STATES_ID = ? "+
                    "union all "+
                    "select TAXGROUP_ID, null from TAXGROUP where "+
                    "not exists (select a.TAXGROUP_ID from TAXDEFINITION a where a.STATES_ID = ? and a.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID) "+
                    "and exists (select * from STATES where STATES.STATES_ID = ? and STATES.COUNTRY_ID = TAXGROUP.COUNTRY_ID) "+
                    "order by 1 ";

            // All three placeholders take the same state ID. Ordering by tax group ID keeps the
            // rows of each group next to each other, which the grouping loop below relies on.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentID);
            stmt.setLong(2, parentID);
            stmt.setLong(3, parentID);
            rs = stmt.executeQuery();

            al = new ArrayList<TaxDefinition>();
            // A new TaxDefinition is started whenever the group ID differs from the previous row.
            // For rows (5,2), (5,7), (9,null) this yields two definitions: group 5 with types 2
            // and 7 taxable, and group 9 with none.
            long lastTaxGroupID = -1;
            TaxDefinition taxdefinition = null;
            // One States instance is shared by every definition in the result.
            States states = new States(parentID);

            while (rs.next()) {
                long taxGroupID = rs.getLong(1);
                if (taxGroupID != lastTaxGroupID) {

                    lastTaxGroupID = taxGroupID;
                    taxdefinition = new TaxDefinition();
                    taxdefinition.setStates(states);
                    taxdefinition.setTaxGroup(new TaxGroup(taxGroupID));

                    genericLoadInfo(taxdefinition.getTaxGroup());

                    stmt2.setLong(1, parentID);
                    stmt2.setLong(2, taxGroupID);

                    rs2 = stmt2.executeQuery();
                    // Without a STATETAXGROUP row the definition keeps its default suppress flag.
                    // With a non-blank value the flag becomes true only for exactly "Y", so "y" or
                    // "N" both give false.
                    if (rs2.next()) {
                        String suppressStateTax = rs2.getString(1);
                        if (rs.wasNull() == false && (suppressStateTax != null && suppressStateTax.trim().equals("") == false)) {
                            // prende il valore
                            taxdefinition.setSuppressStateTax(suppressStateTax.equals("Y"));
                        }
                    }

                    al.add(taxdefinition);
                }

                // A null type ID comes from the second branch of the union, a group with no
                // definition rows, so nothing is marked taxable for it.
                long iltID = rs.getLong(2);
                if (rs.wasNull() == false) {
                    taxdefinition.setInvoiceLineTaxable(iltID, true);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rs2 != null) {
                    rs2.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    @Override
    public void load(TaxDefinition po) throws ServerArchipelException {

        TaxDefinition taxdefinition = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select INVOICELINETYPE_ID FROM TAXDEFINITION WHERE STATES_ID = ? AND TAXGROUP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // Requires the states and tax group of po to be set. Matching type IDs are marked
            // taxable, flags already true are not cleared, and the suppress flag is not read.
            stmt.setLong(1, taxdefinition.getStates().getID());
            stmt.setLong(2, taxdefinition.getTaxGroup().getID());
            rs = stmt.executeQuery();

            while (rs.next()) {
                long iltID = rs.getLong(1);
                taxdefinition.setInvoiceLineTaxable(iltID, true);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void storeAllTaxDefinitions(ArrayList objectList) throws ServerArchipelException {

        // A null or empty list returns before any connection or statement is obtained.
        if (objectList == null || objectList.size() < 1) {
            return;
        }

        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        // One timestamp and one user ID are stamped on every row written in this call.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        
        PreparedStatement stmtCreate2 = null;
        PreparedStatement stmtUpdate2 = null;
        
        try {
            stmtCreate = con.prepareStatement("insert into TAXDEFINITION(TAXGROUP_ID, STATES_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?) ");
            stmtRemove = con.prepareStatement("delete from TAXDEFINITION where TAXGROUP_ID = ? and STATES_ID = ? and INVOICELINETYPE_ID = ?");
            
            stmtCreate2 = con.prepareStatement("insert into STATETAXGROUP(TAXGROUP_ID, STATES_ID, SUPPRESSSTATETAX, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?) ");
            stmtUpdate2 = con.prepareStatement("update STATETAXGROUP set SUPPRESSSTATETAX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where TAXGROUP_ID = ? and STATES_ID = ? ");

            for (TaxDefinition td : (ArrayList<TaxDefinition>) objectList) {
                // Only definitions flagged 'U' are written; any other flag leaves the database
                // untouched for that definition.
                if (td.getDbFlag() != 'U') {
                    continue;
                }

                // Each type ID from 1 to 34 is reconciled: taxable IDs are inserted and all others
                // deleted, so type IDs above 34 are neither inserted nor removed.
                for (int i = 0; i < 34/* inv type count */; i++) {
                    if (td.isInvoiceLineTaxable(i + 1)) {
                        try {
                            stmtCreate.setLong(1, td.getTaxGroup().getID());
                            stmtCreate.setLong(2, td.getStates().getID());
                            stmtCreate.setLong(3, i + 1);
                            stmtCreate.setLong(4, sysUserID);
                            stmtCreate.setTimestamp(5, timestamp);
                            stmtCreate.execute();
                        } catch (SQLException sqle) {

                            // A duplicate-key error means the row already exists, which is the
                            // wanted state, so it is ignored; any other SQL error is rethrown and
                            // stops processing of the rest of the list.
                            if (sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX && sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                                throw sqle;
                            }
                        }
                    } else {
                        stmtRemove.setLong(1, td.getTaxGroup().getID());
                        stmtRemove.setLong(2, td.getStates().getID());
                        stmtRemove.setLong(3, i + 1);
                        // Deleting a type that has no row affects nothing and raises no error.
                        stmtRemove.execute();
                    }
                }
                
                // Upsert of the suppress flag: the insert is tried first, and the code falls back
                // to an update when the state and group pair already has a row.
                try {
                    stmtCreate2.setLong(1, td.getTaxGroup().getID());
                    stmtCreate2.setLong(2, td.getStates().getID());
                    stmtCreate2.setString(3, (td.isSuppressStateTax() ? "Y" : "N"));
                    stmtCreate2.setLong(4, sysUserID);
                    stmtCreate2.setTimestamp(5, timestamp);
                    stmtCreate2.execute();
                } catch (SQLException sqle) {

                    if (sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX && sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                        throw sqle;
                    }
                    else {
                        stmtUpdate2.setString(1, (td.isSuppressStateTax() ? "Y" : "N"));
                        stmtUpdate2.setLong(2, sysUserID);
                        stmtUpdate2.setTimestamp(3, timestamp);

                        stmtUpdate2.setLong(4, td.getTaxGroup().getID());
                        stmtUpdate2.setLong(5, td.getStates().getID());
                        stmtUpdate2.execute();
                    }
                }
               
            }
        } catch (Exception sqle) {
            // Errors, including rethrown SQL errors, go to the handler; rows already written for
            // earlier definitions are not undone in this method.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
                if (stmtCreate2 != null) {
                    stmtCreate2.close();
                }
                if (stmtUpdate2 != null) {
                    stmtUpdate2.close();
                }
                
            } catch (Exception ex) {
                // Close failures go to the log-only handler rather than to handle.
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
        }
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

        // Criteria-based lookup is not offered by this delegate.
        throw new UnsupportedOperationException("method getCollection not implemented");
    }

    @Override
    public ArrayList<TaxGroup> getTaxGroupsToSuppress(States states) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<TaxGroup> taxGroupsToSuppressPerState = new ArrayList<TaxGroup>();
        try {
            String sqlStatement =
                    "select TAXGROUP_ID FROM STATETAXGROUP WHERE STATES_ID = ? AND SUPPRESSSTATETAX = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            // Only rows whose flag is exactly "Y" match, and each returned TaxGroup carries just
            // its ID.
            stmt.setLong(1, states.getID());
            stmt.setString(2, "Y");
            rs = stmt.executeQuery();

            while (rs.next()) {
                taxGroupsToSuppressPerState.add(new TaxGroup(rs.getLong(1)));
            }
            
            return taxGroupsToSuppressPerState;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Reached only when an exception was passed to the handler and the handler returned, so
        // callers get null on that path.
        return null;
    }
}
