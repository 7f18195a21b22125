package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/*
 * Database query and update methods for AR transactions: open amounts,
 * open credits, and cash discounts.
 */
@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

	@Override
	public void updateARTransactionTotalAmount(long arTransactionID, double openAmount) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// Both placeholders in the CASE get the same amount, so ISOPEN_YN is set to N only
			// when the new applied total equals AMOUNT exactly; a double that misses by rounding
			// leaves the row open.
			String sqlStatement = "update ARTRANSACTION ART"
					+ "\n   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,"
					+ "\n       ART.ISOPEN_YN = case"
					+ "\n                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then?"
					+ "\n                         else ?"
					+ "\n                       end,"
					+ "\n       ART.TIMESTAMP = ?,"
					+ "\n       ART.SYSTEMUSER_ID = ?"
					+ "\n where ART.ARTRANSACTION_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setDouble(index++, openAmount);
			stmt.setDouble(index++, openAmount);
			stmt.setString(index++, "N");
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, arTransactionID);
			stmt.executeUpdate();

		} catch (Exception e) {
			// Errors go to the shared handler instead of propagating directly; whether this method
			// throws depends on that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public ARTransaction getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction arTransaction = new ARTransaction();

		try {

			String sqlStatement = "select ART.ARTRANSACTION_ID" + "\n  from ARTRANSACTION ART"
					+ "\n where ART.INVOICEHEADER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();
			// When no AR transaction exists for the invoice, an ARTransaction with no ID set is
			// returned rather than null; if several exist, only the first row's ID is taken.
			if (rs.next()) {
				arTransaction.setID(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return arTransaction;
	}

	@Override
	public double getOpenCreditAmount(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double openCredit = 0d;

		try {

			// Only originating credits are counted (ARTRANSACTION_ID = ORIGINALTRANSACTION_ID) of
			// type number 5 or any non-predefined type; getOpenCreditARTransactionList must keep
			// the same filter so its rows add up to this total.
			String sqlStatement = "select sum(AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT)" + "\n  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART"
					+ "\n where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID" + "\n and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID"
					+ "\n and AR.BILLTOCUSTOMER_LINK_ID = ?" + "\n and AR.DEBITCREDIT = ?" + "\n and AR.ISOPEN_YN = ?"
					+ "\n\tand (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");

			rs = stmt.executeQuery();
			// Sum always returns one row, so next() is not checked; with no matching credits the
			// sum is NULL and getDouble yields 0.
			rs.next();
			openCredit = rs.getDouble(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return openCredit;
	}

	@Override
	public double getDiscountAmount(List<Long> arTransactionIDList) throws ServerArchipelException {
		double discountAmount = 0d;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// The cap is read as a float and widened, so a setting like 0.1 arrives slightly off
			// its decimal value.
			double maxDiscountCahsAppl = AppServer.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
			// The discount per transaction is AMOUNT * PAYMENTDISCOUNT / 100 capped at the
			// setting; e.g. 1000 at 2% gives 20, and with a cap of 15 gives 15. Only untouched
			// transactions (applied amount 0 or null) still before their terms due date count.
			String sqlStatement = "select sum(case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?" + "\n           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100"
					+ "\n           end)" + "\n  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE" + "\n where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + "\n   and IHE.PAYMENTTERMSDUEDATE > ?"
					+ "\n   and NVL(ART.TOTALAPPLIEDAMOUNT, 0) = ?" + "   and ART.ARTRANSACTION_ID in ";

			// Build the "(id1,id2,...)" list; the trailing comma becomes the closing parenthesis
			StringBuilder arTransactionIDStr = new StringBuilder("(");
			for (long artID : arTransactionIDList) {
				ABSUtil.concatenateStringsToStringBuilder(arTransactionIDStr, new String[] { artID + "," });
			}
			arTransactionIDStr = arTransactionIDStr.replace(arTransactionIDStr.lastIndexOf(","), arTransactionIDStr.lastIndexOf(",") + 1, ")");

			sqlStatement += arTransactionIDStr.toString();

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDate(i++, Date.valueOf(LocalDate.now()));
			stmt.setDouble(i++, 0d);

			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return discountAmount;
	}

	@Override
	public List<ARTransaction> getOpenCreditARTransactionList(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> openCreditTransactionList = new ArrayList<ARTransaction>();

		try {

			// Rows come oldest first by transaction date, so callers applying credits in list
			// order use the oldest credits first.
			String sqlStatement = "select AR.ARTRANSACTION_ID, AR.AMOUNT, AR.TOTALAPPLIEDAMOUNT" + "\n  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART"
					+ "\n where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID" + "\n and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID"
					+ "\n and AR.BILLTOCUSTOMER_LINK_ID = ?" + "\n and AR.DEBITCREDIT = ?" + "\n and AR.ISOPEN_YN = ?"
					+ "\n\tand (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)" + "\n order by AR.ARTRANSACTIONDATE";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");

			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				ARTransaction art = new ARTransaction(rs.getLong(i++));
				art.setAmount(rs.getDouble(i++));
				art.setTotalAppliedAmount(rs.getDouble(i));
				// The query only returns open rows, so the flag is set without reading ISOPEN_YN.
				art.setIsOpen_YN(true);
				openCreditTransactionList.add(art);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return openCreditTransactionList;
	}

	@Override
	public double getDiscountAmountART(long arTransactionID) throws ServerArchipelException {
		double discountAmount = 0d;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			double maxDiscountCahsAppl = AppServer.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
			// Unlike getDiscountAmount, this does not require the applied amount to be zero, so a
			// partly paid transaction still gets the full capped discount while before its due
			// date.
			String sqlStatement = "select case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?" + "\n           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100"
					+ "\n           end" + "\n  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE" + "\n where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + "\n   and IHE.PAYMENTTERMSDUEDATE > ?"
					+ "\n   and ART.ARTRANSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDate(i++, Date.valueOf(LocalDate.now()));
			stmt.setLong(i, arTransactionID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return discountAmount;
	}
}
