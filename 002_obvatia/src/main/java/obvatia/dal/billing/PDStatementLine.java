/*
 * Maps StatementLine objects to and from the STATEMENTLINE table over the JDBC connection held by
 * Transaction. The constructor fills the inherited SQL templates, and loadInfo, create and store
 * read or bind one row on a statement prepared from them, with parameter positions tied to the
 * column order in that SQL. getCollection runs a filtered join and builds lines ordered by
 * transaction date. getInvoicesToPrintForStatement writes the statement IDs into
 * INVOICESTOBEDELETED, queries invoice numbers reachable from those statements through AR
 * transactions, then deletes the rows again; without the PERIODSTATEMENT module it runs one query
 * matched through that table instead of one per statement.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.StatementLine;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStatementLine extends PersistenceDelegate<StatementLine> implements IPDStatementLine {

    public PDStatementLine() {

        // Thirteen placeholders with statementline_id first, which is why createOrStore binds the
        // new ID before any other value on create.
        CREATE = "insert into STATEMENTLINE (statementline_id, invoiceheader_id, invoicelinetype_id, deltocustomer_link_id, "
                + "transactiontype_id, transactionreference " + "\t, transactiondate, debitcredit, amount, percentage, "
                + "systemuser_id, timestamp, artransaction_id ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The row ID is the thirteenth and last placeholder, in the where clause, so createOrStore
        // binds it after artransaction_id on store.
        STORE = "update STATEMENTLINE set invoiceheader_id = ?, invoicelinetype_id = ?, deltocustomer_link_id = ?, "
                + "transactiontype_id = ?,  " + "\ttransactionreference = ?, transactiondate = ?, debitcredit = ?, "
                + "amount = ?, percentage = ?, systemuser_id = ?,  " + "\ttimestamp = ?, artransaction_id = ?   where statementline_id = ?";

        // Column order here fixes the positions 1 to 13 that loadInfo reads.
        LOAD = "select statementline_id, invoiceheader_id, invoicelinetype_id, deltocustomer_link_id, transactiontype_id, "
                + "transactionreference " + "\t, transactiondate, debitcredit, amount, percentage, systemuser_id, "
                + "timestamp, artransaction_id from STATEMENTLINE where statementline_id = ? ";

        REMOVE = "delete from STATEMENTLINE where statementline_id = ?";
    }

    /**
     * Failures go to ExceptionHandlerServer and the method then returns the lines built so far,
     * which is null if the failure came before the list was created.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = null;

        try {

            // The left outer join leaves columns 14 and 15 null when no customer_link row matches,
            // while the comma join plus the where condition drops any line whose
            // invoicelinetype_id has no invoicelinetype row.
            String sqlStatement = "SELECT s.statementline_id, s.invoiceheader_id, s.invoicelinetype_id,  s.deltocustomer_link_id,"
                + " s.transactiontype_id, s.transactionreference,  s.transactiondate, s.debitcredit,"
                + " s.amount, s.percentage, s.systemuser_id, s.timestamp, s.artransaction_id , c.customernumber, c.name FROM STATEMENTLINE "
                + " s left outer join customer_link c on c.customer_id = s.deltocustomer_link_id,  invoicelinetype i where "
                + "s.invoicelinetype_id = i.invoicelinetype_id ";

            // A null result means no filter; placeholders exist only inside the where text, so
            // variables are bound only when it is present.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Ordering must be appended after the optional filter so the SQL stays valid.
            sqlStatement = sqlStatement.concat(" order by s.transactiondate ");

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a driver hint, used here as initial capacity; a value of 0
            // still works since the list grows.
            lines = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                long statementLineID = rs.getLong(1);  // from STATEMENTLINE
                StatementLine statementLine = new StatementLine(statementLineID);

                long headerID = rs.getLong(2);
                statementLine.setStatementHeader(new InvoiceHeader(headerID));

                long lineTypeID = rs.getLong(3);
                // getLong returns 0 for SQL NULL, so wasNull must be checked right after each read
                // to tell a missing reference from ID 0.
                if (rs.wasNull()) {
                    statementLine.setInvoiceLineType(null);
                } else {
                    statementLine.setInvoiceLineType(new InvoiceLineType(lineTypeID));
                }

                long customerLinkID = rs.getLong(4);
                if (rs.wasNull()) {
                    statementLine.setDelToCustomer(null);
                } else {
                    statementLine.setDelToCustomer(new CustomerLink(customerLinkID));
                    // Number and name come from the join columns, filled only when the line has a
                    // customer link ID; if no customer_link row matched, getLong gives 0 and
                    // getString gives null.
                    statementLine.getDelToCustomer().setCustomerNumber(rs.getLong(14));
                    statementLine.getDelToCustomer().setName(rs.getString(15));
                }

                long transactionTypeID = rs.getLong(5);
                if (rs.wasNull()) {
                    statementLine.setTransaction(null);
                } else {
                    statementLine.setTransaction(new ARTransactionType(transactionTypeID));
                    // Unlike loadInfo, which keeps only the type ID, the collection fills each
                    // transaction type through genericLoadInfo, one extra load per row that has a
                    // type.
                    genericLoadInfo(statementLine.getTransaction());
                }

                statementLine.setTransactionReference(rs.getString(6));
                statementLine.setTransactionDate(rs.getDate(7));
                statementLine.setDebitCredit(rs.getString(8));
                statementLine.setAmount(rs.getDouble(9));
                statementLine.setPercentage(rs.getDouble(10));
                statementLine.setSystemUserID(rs.getLong(11));
                statementLine.setTimestamp(rs.getTimestamp(12));

                long arTransactionID = rs.getLong(13);
                if (rs.wasNull()) {
                    statementLine.setARTransaction(null);
                } else {
                    statementLine.setARTransaction(new ARTransaction(arTransactionID));
                }

                lines.add(statementLine);

            }

            return (lines);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

            return (lines);

        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Binds the line's ID into the LOAD statement supplied by the caller; column 1 is not read
     * because the ID is already known. A missing row raises SQLException carrying NO_DATA_FOUND,
     * and related objects are created holding only their IDs.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, StatementLine po) throws Exception {
        ResultSet rs = null;

        try { // fullfill the StatementLine object

            StatementLine statementLine = po;

            stmt.setLong(1, statementLine.getID());

            rs = stmt.executeQuery();
            if (rs.next() == false) {
                throw (new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            }

            long headerID = rs.getLong(2);
            statementLine.setStatementHeader(new InvoiceHeader(headerID));

            long lineTypeID = rs.getLong(3);
            if (rs.wasNull()) {
                statementLine.setInvoiceLineType(null);
            } else {
                statementLine.setInvoiceLineType(new InvoiceLineType(lineTypeID));
            }

            long customerLinkID = rs.getLong(4);
            if (rs.wasNull()) {
                statementLine.setDelToCustomer(null);
            } else {
                statementLine.setDelToCustomer(new CustomerLink(customerLinkID));
            }

            long transactionTypeID = rs.getLong(5);
            if (rs.wasNull()) {
                statementLine.setTransaction(null);
            } else {
                statementLine.setTransaction(new ARTransactionType(transactionTypeID));
            }

            statementLine.setTransactionReference(rs.getString(6));
            statementLine.setTransactionDate(rs.getDate(7));
            statementLine.setDebitCredit(rs.getString(8));
            statementLine.setAmount(rs.getDouble(9));
            statementLine.setPercentage(rs.getDouble(10));
            statementLine.setSystemUserID(rs.getLong(11));
            statementLine.setTimestamp(rs.getTimestamp(12));

            long arTransactionID = rs.getLong(13);
            if (rs.wasNull()) {
                statementLine.setARTransaction(null);
            } else {
                statementLine.setARTransaction(new ARTransaction(arTransactionID));
            }

        } finally {
            // Only the result set is closed here; the statement stays with the caller.
            DbUtils.close(rs);

        }
    }

    /**
     * index tracks the next parameter position so one binding sequence serves both templates: on
     * create the new ID takes position 1 and the values run to 13, on store the values take 1 to
     * 12 and the row ID takes 13.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;

        StatementLine statementLine = (StatementLine) po;

        if (createOperation) {
            // assign the next line ID to the StatementLine object

            id = getTableNextID(Transaction.getConnection(), "STATEMENTLINE");
            // The object receives its new ID before the insert runs, so it keeps that ID even if
            // executeUpdate then fails.
            stmt.setLong(index++, id);
            po.setID(id);
        }

        // The header is dereferenced without a null check, so every line must have a statement
        // header before it is saved.
        stmt.setLong(index++, statementLine.getStatementHeader().getID());

        if (statementLine.getInvoiceLineType() == null) {
            // Null references are written as SQL NULL of type NUMERIC, which loadInfo and
            // getCollection read back as null through wasNull.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, statementLine.getInvoiceLineType().getID());
        }

        if (statementLine.getDelToCustomer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, statementLine.getDelToCustomer().getID());
        }

        if (statementLine.getTransaction() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, statementLine.getTransaction().getID());
        }

        stmt.setString(index++, statementLine.getTransactionReference());
        stmt.setDate(index++, statementLine.getTransactionDate());
        stmt.setString(index++, statementLine.getDebitCredit());
        stmt.setDouble(index++, statementLine.getAmount());
        stmt.setDouble(index++, statementLine.getPercentage());
        // The user ID comes from the caller and the timestamp is the current server time; the
        // object's own values for these fields are not written.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (statementLine.getARTransaction() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, statementLine.getARTransaction().getID());
        }

        if (createOperation == false) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // Only an update with zero affected rows is treated as a missing record; an insert is not
        // checked.
        if (createOperation == false) {
            if (rows == 0) {
                throw (new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            }
        }

        // Holds the generated ID on create and 0 on store.
        return id;

    }

    @Override
    public long create(PreparedStatement stmt, StatementLine po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, StatementLine po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * statementHeader is the only supported property, mapped to the aliased column used in
     * getCollection's query; any other name throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("statementHeader")) {
            return "s.invoiceheader_id";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Any failure while asking AppServer is treated as the module being absent. The check is
     * repeated several times per loop pass in getInvoicesToPrintForStatement.
     */
    private boolean hasPeriodStatement() {

        boolean hasModulePeriodStatement = false;
        try {
            hasModulePeriodStatement = AppServer.getInstance().hasModule("PERIODSTATEMENT");
        } catch (Exception e) {
            hasModulePeriodStatement = false;
        }

        return hasModulePeriodStatement;
    }

    /**
     * Passing null for the cut-off list means no transaction date filter is applied.
     */
    @Override
    public ArrayList getInvoicesToPrintForStatement(ArrayList statements) throws ServerArchipelException {
        return getInvoicesToPrintForStatement(statements, null);
    }

    /**
     * Returns null for a null or empty list; otherwise a list of Long values parsed from
     * invoiceheader.invoicenumber. The query links statement headers with documenttype 2 through
     * lines of line type 14 to AR transactions whose type has typenumber 1 with debitcredit D or
     * C, and on to invoice headers with documenttype 1.
     */
    @Override
    public ArrayList getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException {

        ArrayList invoiceIDs = new ArrayList();
        // The copy keeps every input ID, so all of them are inserted into and later deleted from
        // INVOICESTOBEDELETED even after the caller's list is cut down.
        ArrayList statementListCopy = new ArrayList();

        if (statements == null || statements.size() == 0) {
            return (null);
        }

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            long statementID = -1;
            statementListCopy.addAll(statements);
            insertStatementsInInvoicesToBeDeleted(statementListCopy);

            // The caller's list is changed in place. Without the module, the query joins
            // INVOICESTOBEDELETED and so matches every inserted ID at once, so a single pass over
            // the first element is enough.
            if (!this.hasPeriodStatement()) {
                Object firstStatement = statements.get(0);
                statements.clear();
                statements.add(firstStatement);
            }

            Iterator iterator = statements.iterator();

            int i = 0;
            while (iterator.hasNext()) {
                String sqlStatement = "select distinct ih.invoicenumber from invoiceheader sh, statementline sl, invoicelinetype ilt, "
                        + "     artransaction ar, artransactiontype tt, invoiceheader ih " + (!this.hasPeriodStatement() ? "     , INVOICESTOBEDELETED " : "")
                        + "where sh.documenttype = " + 2 + " " + "      and sh.invoiceheader_id = sl.invoiceheader_id "
                        + "      and sl.invoicelinetype_id = ilt.invoicelinetype_id " + "      and ilt.type = "
                        + 14 + " " + "      and sl.artransaction_id = ar.artransaction_id "
                        + "      and ar.artransactiontype_id = tt.artransactiontype_id " + "      and ((tt.debitcredit = 'D' and tt.typenumber = "
                        + 1 + ") or " + "           ("
                        + "tt.debitcredit = 'C' and tt.typenumber = " + 1 + ")) "
                        + "      and ar.invoiceheader_id = ih.invoiceheader_id " + "      and ih.documenttype = " + 1 + " ";

                // A date filter is added only in period mode when the cut-off list has a non-null
                // entry at the statement's index. Example: statements [101, 102] with dates [d1,
                // null] gives ar.artransactiondate >= d1 for 101 and no date filter for 102.
                if (this.hasPeriodStatement() && printStatementCutOffDateList != null && printStatementCutOffDateList.size() > i
                        && printStatementCutOffDateList.get(i) != null) {
                    sqlStatement = sqlStatement + "      and ar.artransactiondate >= ? ";
                }

                sqlStatement = sqlStatement + "      and sh.Invoicenumber = " + (this.hasPeriodStatement() ? " ? " : " INVOICESTOBEDELETED.invoice_id ");

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // The same condition as above is repeated so the bound values match the
                // placeholders: the date at 1 and the statement ID at 2, or the ID alone at 1.
                if (this.hasPeriodStatement() && printStatementCutOffDateList != null && printStatementCutOffDateList.size() > i
                        && printStatementCutOffDateList.get(i) != null) {
                    stmt.setDate(idx++, printStatementCutOffDateList.get(i));
                }

                if (this.hasPeriodStatement()) {
                    // Elements must be Long; any other type throws ClassCastException, which the
                    // outer catch handles.
                    statementID = (Long) iterator.next();
                    stmt.setLong(idx++, statementID);
                } else {
                    // The element is consumed without being read so the loop ends after its single
                    // pass.
                    iterator.next();
                }

                rs = stmt.executeQuery();

                // Non-numeric or zero invoice numbers are skipped. distinct applies within one
                // query only, so an invoice reached from two statements is added twice.
                while (rs.next() != false) {
                    String invoiceNumber = rs.getString(1);
                    try {
                        long invoiceID = Long.parseLong(invoiceNumber);
                        if (invoiceID != 0) {
                            invoiceIDs.add(Long.valueOf(invoiceID));
                        }
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
                i++;

                // Closed on every pass so each query's resources are released before the next
                // statement is prepared.
                DbUtils.close(rs, stmt);
            }

            // If an exception is thrown earlier, the catch returns directly and this deletion does
            // not run.
            deleteStatementsFromInvoicesToBeDeleted(statementListCopy);

            return (invoiceIDs);

        } catch (Exception e) {

            // Returns the invoice numbers collected before the failure.
            ExceptionHandlerServer.handle(e);

            return (invoiceIDs);

        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * One insert per ID on a shared statement; the first failure stops the loop and is passed to
     * the handler.
     */
    private void insertStatementsInInvoicesToBeDeleted(ArrayList statements) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        Iterator iterator = statements.iterator();
        long statementID = -1;
        try {

            stmt = con.prepareStatement("insert into INVOICESTOBEDELETED (invoice_id) values (?)");

            while (iterator.hasNext()) {
                statementID = (Long) iterator.next();
                stmt.setLong(1, statementID);
                stmt.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Removes exactly the IDs inserted by insertStatementsInInvoicesToBeDeleted, one delete per
     * ID, stopping at the first failure.
     */
    private void deleteStatementsFromInvoicesToBeDeleted(ArrayList statements) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        Iterator iterator = statements.iterator();
        long statementID = -1;
        try {

            stmt = con.prepareStatement("delete from INVOICESTOBEDELETED where invoice_id = ?");

            while (iterator.hasNext()) {
                statementID = (Long) iterator.next();
                stmt.setLong(1, statementID);
                stmt.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
