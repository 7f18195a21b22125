package obvatia.dal.billing;

import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Database queries for AR transactions, their tax information and related ledger data.
 */
@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

    @Override
    public double getSumOfCashDelays(long customerID, long arTypeD1, long arTypeD2) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double amount = 0.0D;

        try {
            String sqlStatement = "select sum(amount) " + "\tfrom artransaction a " + "\twhere a.billtocustomer_link_id = ? and " + "\t\t\t\ta.debitcredit = 'D' and " + "\t\t\t\t(a.artransactiontype_id = ? or a.artransactiontype_id = ?) and " + "\t\t\t\ta.paymenttype = 0 and " + "\t\t\t\tnvl(a.closingtransaction_id, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, arTypeD1);
            stmt.setLong(idx++, arTypeD2);
            rs = stmt.executeQuery();
            // An aggregate without GROUP BY always returns one row, so this throw is not expected
            // in practice. With no matching rows the sum is SQL NULL and getDouble gives 0.0.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            amount = rs.getDouble(1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Stays 0.0 when the handler swallows an exception.
        return amount;
    }

    @Override
    public boolean canCloseCashDelaysTransactions(long customerID, long arTypeD1, double amount, long debitTransID, ArrayList cashDelays) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (cashDelays == null) {
            cashDelays = new ArrayList();
        }

        try {
            String sqlStatement = "select artransaction_id, amount, totalAppliedAmount  \n" + "from artransaction  \n" + "\twhere billtocustomer_link_id = ? and " + "\t\t\t\tdebitcredit = 'D' and " + "\t\t\t\t(artransactiontype_id = ? ) and " + "\t\t\t\tisOpen_yn = 'Y' and " + "      paymenttype = 0 and " + "      artransaction_id <> ? and " + "      paymentType = 0 ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, arTypeD1);
            stmt.setLong(idx++, debitTransID);
            rs = stmt.executeQuery();
            double remainingValueToPay = 0.0D;
            while (rs.next()) {
                ARTransaction ar = new ARTransaction();
                ar.setID(rs.getLong(1));
                ar.setAmount(rs.getDouble(2));
                ar.setTotalAppliedAmount(rs.getDouble(3));
                remainingValueToPay += ar.getAmount() - ar.getTotalAppliedAmount();
                // Rows are appended to the caller's list even when the totals do not match. A null
                // list is replaced locally, so the caller never sees those rows.
                cashDelays.add(ar);
            }
            // Compares with ABSUtil.compareDoubles, not ==, so sums of doubles can match. Example:
            // other open debits of 30 minus 10 applied and 50 minus 0 applied give 70, which
            // equals an amount of 70.
            return ABSUtil.compareDoubles(remainingValueToPay, amount) == 0;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler swallowed an exception.
        return false;
    }

    @Override
    public boolean isVATLineFIBU(long atLedgerAccID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select taxgroup.taxgroup_id from taxgroup \n" + "where taxgroup.turnovergroup_id in \n" + "(select ledgeracctsperturnovergroup.turnovergroup_id \n" + "from ledgeraccounts, ledgeracctsperturnovergroup \n" + "where ledgeraccounts.ledgeraccounts_id = ledgeracctsperturnovergroup.ledgeraccounts_id \n" + "and ledgeraccounts.ledgeraccounts_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, atLedgerAccID);
            rs = stmt.executeQuery();
            // Only whether any tax group exists matters, not which one.
            if (rs.next()) {
                result = true;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getTaxInfo(long arTransactionId, long ledgerAccountId, boolean isConsolidated) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList taxInfo = new ArrayList();

        String sqlStatement = new StringBuilder()
                .append("select la.taxgroup_id, ")
                .append("      c.country_id, ")
                .append("      tg1.exportcode, ")
                .append("      tg1.taxrate, ")
                .append("      tg1.country_id, ")
                .append("      (select tg2.exportcode ")
                .append("         from taxgroup tg2 ")
                .append("        where tg2.code = tg1.code ")
                .append("          and tg2.country_id = c.country_id) foreign_cust_tgCode, ")
                .append("      (select tg2.taxrate ")
                .append("         from taxgroup tg2 ")
                .append("        where tg2.code = tg1.code ")
                .append("          and tg2.country_id = c.country_id) foreign_cust_tgRate, ")
                .append("       (select 1 ")
                .append("         from taxgroup tg3, ledgeracctsperturnovergroup latg ")
                .append("         where latg.ledgeraccounts_id = la.ledgeraccounts_id ")
                .append("           and latg.turnovergroup_id = tg3.turnovergroup_id and rownum = 1) isVATLine ")
                .append("    from artransaction         ").append("ar, ")
                .append("      artransledgeraccounts atla, ")
                .append("      customer              c, ")
                .append("      ledgeraccounts        la ")
                .append(" left outer join taxgroup tg1 on tg1.taxgroup_id = la.taxgroup_id ")
                .append("where ar.artransaction_id = atla.artransaction_id ")
                .append("  and atla.ledgeraccounts_id = la.ledgeraccounts_id ")
                .append("  and ar.billtocustomer_link_id = c.customer_id")
                .append(isConsolidated ? "   and ar.parentartransaction_id = ?" : " and ar.artransaction_id = ?")
                .append("   and la.ledgeraccounts_id = ?")
                .toString();
        // The position of the transaction ID is the same in both variants. Parameter 1 is the
        // parent ID when consolidated, otherwise the transaction's own ID.
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionId);
            stmt.setLong(2, ledgerAccountId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long taxId = rs.getLong(1);
                // Tax ID 0 or SQL NULL means the ledger account has no tax group. Columns 3 and 4
                // are then read and will be null or 0. A differing country between customer and
                // tax group switches to the customer-country tax group with the same code.
                if (!rs.wasNull() && taxId != 0 &&
                        (rs.getLong(2) != rs.getLong(5))) { // identificato cliente straniero in paese diverso dalla FIBU export_code
                    String exportCode = rs.getString(6);// for foreign
                    if (rs.wasNull()) {
                        // A missing export code is stored as the string "0", so the first element
                        // is never null when a row exists.
                        taxInfo.add("0");
                    }
                    else {
                        taxInfo.add(exportCode);
                    }
                    taxInfo.add(rs.getDouble(7));
                }
                else {
                    String exportCode = rs.getString(3);// for cee
                    if (rs.wasNull()) {
                        taxInfo.add("0");
                    }
                    else {
                        taxInfo.add(exportCode);
                    }
                    taxInfo.add(rs.getDouble(4));
                }
                // Column 8 is SQL NULL when no turnover-group tax line exists, and getInt returns
                // 0 for it. The list is then [code, rate, 0 or 1]; it is empty when no row
                // matches.
                taxInfo.add(rs.getInt(8));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return taxInfo;
    }

    /**
     * Ritorna un arraylist contentente
     * in posizione 0 - la tax export code
     * in posizione 1 - la tax rate
     */
    @Override
    public ArrayList getTaxInfoLedgerAccount(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = " select  taxgroup.exportcode, taxgroup.taxrate from taxgroup";

        sqlStatement += ", ledgeraccounts where ledgeraccounts.ledgeraccounts_id = ? " + "and ledgeraccounts.taxgroup_id = taxgroup.taxgroup_id ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
            rs = stmt.executeQuery();

            // Only the first matching row is used. Null is returned when the ledger account has no
            // tax group.
            if (rs.next()) {

                ArrayList taxInfo = new ArrayList(2);
                String code = rs.getString(1);
                double rate = rs.getDouble(2);
                // Element 0 is the export code, which may be null; element 1 is the rate, 0.0 when
                // SQL NULL.
                taxInfo.add(0, code);
                taxInfo.add(1, rate);
                return taxInfo;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList getTaxInfoViaTurnoverGroup(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = " select tx.exportcode, tx.taxrate " + " from taxgroup tx " + " where tx.turnovergroup_id in " + "       (select lat.turnovergroup_id " + "           from ledgeracctsperturnovergroup lat " + "          where lat.ledgeraccounts_id = ?)";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
            rs = stmt.executeQuery();

            // A ledger account may map to several turnover groups and tax groups. The first row
            // returned, with no ordering, is taken.
            if (rs.next()) {

                ArrayList taxInfo = new ArrayList(2);
                String code = rs.getString(1);
                double rate = rs.getDouble(2);
                taxInfo.add(0, code);
                taxInfo.add(1, rate);
                return taxInfo;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public double getNotInBalanceAmount(long arTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double result = 0;

        try {
            // HAVING drops transactions whose detail lines match the header within 1e-7, so 0 is
            // returned both for balanced transactions and for ones with no details. Example:
            // amount 100, details 60+39.5 give 0.5.
            String sqlStatement = "select a.amount - sum(ad.amount) " + "\tfrom artransaction a, artransactiondetail ad " + "\twhere a.artransaction_id = ad.artransaction_id and " + "       a.artransaction_id = ? " + "\tgroup by a.artransaction_id, a.amount " + "\thaving abs(a.amount - sum(ad.amount)) > 0.0000001";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getDouble(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public double getAmountChildRecords(Connection con, long arTransactionID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double result = 0;

        try {
            // The parent row itself, where parent ID equals its own ID, is excluded so that only
            // children are summed. Uses the connection passed in, not Transaction.getConnection.
            String sqlStatement =

                    "select sum(a.amount) " + "\tfrom artransaction a " + "\twhere a.parentartransaction_id <> a.artransaction_id and  a.parentartransaction_id = ? "

            ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getDouble(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(long parentARTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        try {
            // FOR UPDATE locks the child AR rows until the surrounding transaction ends. The
            // header that is its own parent is excluded.
            String sqlStatement = "select ar.artransaction_id " + "\tfrom artransaction arp, invoiceheader ih, artransaction ar " + "\twhere arp.invoiceheader_id = ih.parentinvoiceheader_id and " + "\t\t\t\tih.parentinvoiceheader_id != ih.invoiceheader_id and " + "\t\t\t\tih.invoiceheader_id = ar.invoiceheader_id and " + "\t\t\t\tarp.artransaction_id = ? for update of ar.artransaction_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentARTransactionID);
            rs = stmt.executeQuery();
            data = new ArrayList();
            while (rs.next()) {
                ARTransaction arTrans = new ARTransaction(rs.getLong(1));
                data.add(arTrans);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        // Returns null if the query fails and the handler does not rethrow; otherwise a list that
        // may be empty.
        return data;
    }

    @Override
    public ArrayList getAllForCreditCardTransaction(long invoiceHeaderID, String creditDebit) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        try {
            // Oldest statement line first. A null closing transaction ID counts as still open.
            String sqlStatement = "select a.artransaction_id from artransaction a, statementline b " + "where b.invoiceheader_id = ? and b.artransaction_id = a.artransaction_id " + "and nvl(a.closingtransaction_id, 0) = 0 and a.debitcredit = ? order by b.transactiondate asc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setString(2, creditDebit);

            rs = stmt.executeQuery();
            data = new ArrayList();
            while (rs.next()) {
                ARTransaction artransaction = new ARTransaction(rs.getLong(1));
                // loadInfo is called per row, adding one further load for each transaction.
                loadInfo(artransaction);
                data.add(artransaction);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    @Override
    public ArrayList getAllOpenForInvoiceHeader(long invoiceHeaderID, String creditDebit) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        try {
            String sqlStatement = "select a.artransaction_id from artransaction a " + "where a.invoiceheader_id = ?" + " and nvl(a.closingtransaction_id, 0) = 0 and a.debitcredit = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setString(2, creditDebit);

            rs = stmt.executeQuery();
            data = new ArrayList();
            while (rs.next()) {
                ARTransaction artransaction = new ARTransaction(rs.getLong(1));
                loadInfo(artransaction);
                data.add(artransaction);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    @Override
    public boolean existsOpenCreditsDebits(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "SELECT AR.ARTRANSACTION_ID " +
                            "FROM  ARTRANSACTION AR, ARTRANSACTIONTYPE ART " +
                            "WHERE AR.BILLTOCUSTOMER_LINK_ID = ? " +
                            "AND AR.BUSINESSUNIT_ID = ? " +
                            "AND AR.DEBITCREDIT = 'C' " +
                            "AND AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID " +
                            "AND ART.TYPENUMBER = ? " +
                            "AND ART.DEBITCREDIT = 'C' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);
            stmt.setInt(3, 5);
            rs = stmt.executeQuery();
            // Each query is tested only on its first row: an ID of 0 or less counts as "none
            // found". The first query looks for credit transactions whose type number is 5.
            if (!(rs.next() && rs.getLong(1) > 0L)) {
                return false;
            }

            // Only the statement is closed here, and the result set from the first query is not
            // closed before rs is reassigned. DbUtils.close in the finally block sees only the
            // second pair.
            stmt.close();

            sqlStatement = "SELECT AR.ARTRANSACTION_ID " +
                    "FROM  ARTRANSACTION AR " +
                    " WHERE AR.BILLTOCUSTOMER_LINK_ID = ? " +
                    "AND AR.BUSINESSUNIT_ID = ? " +
                    " AND AR.ISOPEN_YN = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);
            rs = stmt.executeQuery();
            // True needs both a type-5 credit and at least one open transaction for the same
            // customer and business unit. The second query does not filter on debit or credit.
            if (!(rs.next() && rs.getLong(1) > 0L)) {
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // When the handler does not rethrow, this method reports false rather than a partial
            // answer.
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    @Override
    public ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException {
        return getLastCollectedARTransaction(customerID, false);
    }

    @Override
    public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select a.artransaction_id " +
                            "from artransaction a," +
                            "artransactiontype b," +
                            "customer_link cl " +
                            "where a.billtocustomer_link_id = cl.customer_link_id " +
                            "and cl.customer_id = ? " +
                            "and a.artransactiontype_id = b.artransactiontype_id " +
                            "and  b.typenumber = 5 " +
                            "and  a.debitcredit = 'C' ";

            // Newest transaction date first, with the higher ID breaking ties, so the first row is
            // the latest type-5 credit. The isWMU flag has no effect on the query.
            sqlStatement += " order by a.artransactiondate desc, a.artransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                long artransaction_id = rs.getLong(1);
                ARTransaction artrans = new ARTransaction(artransaction_id);
                loadInfo(artrans);
                return artrans;
            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        // Null when the customer has no such credit or the query failed.
        return null;
    }


}
