package obvatia.dal.billing;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

	@Override
	public String getDBColumnByProperty(String propertyName) {
		// Translates a search property name into the SQL column or expression used in the query's
		// WHERE or ORDER BY. The aliases A, B, C, CL1, CL2, H, IHC, CBI, CC and the views must
		// exist in the query that uses the result. Matching is case-sensitive, and an unknown name
		// throws.
		if (propertyName.equals("BillToCustomerLinK")) {
			return "A.BILLTOCUSTOMER_LINK_ID";
		} else if (propertyName.equals("customer")) {
			return "CL1.CUSTOMER_ID";
		} else if (propertyName.equals("deltocustomer_number")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (propertyName.equals("deltocustomer_name")) {
			return "CL2.NAME";
		} else if (propertyName.equals("currency_code")) {
			return "CURRENCY.CODE";
		} else if (propertyName.equals("route_number")) {
			return "ROUTE.ROUTENUMBER";
		} else if (propertyName.equals("closingtrans_remit")) {
			return "B.REMITIDENTIFICATION";
		} else if (propertyName.equals("ArtransactionDate")) {
			return "A.ARTRANSACTIONDATE";
		} else if (propertyName.equals("DebitCredit")) {
			return "A.DEBITCREDIT";
		} else if (propertyName.equals("Amount")) {
			return "A.AMOUNT";
		} else if (propertyName.equals("RemitIdentification")) {
			return "A.REMITIDENTIFICATION";
		} else if (propertyName.equals("Paymenttype")) {
			return "A.PAYMENTTYPE";
		} else if (propertyName.equals("InvoiceNumber")) {
			return "A.INVOICENUMBER";
		} else if (propertyName.equals("Remark")) {
			return "A.REMARK";
		} else if (propertyName.equals("ARTransactionType")) {
			return "C.TYPENUMBER";
		} else if (propertyName.equals("RemitBatch")) {
			return "A.REMITBATCH_ID";
		} else if (propertyName.equals("BusinessUnit")) {
			return "A.BUSINESSUNIT_ID";
		} else if (propertyName.equals("type_predefined")) {
			return "C.PREDEFINED";
		} else if (propertyName.equals("id")) {
			return "A.ARTRANSACTION_ID";
		} else if (propertyName.equals("exportStatus")) {
			return "A.EXPORTSTATUS";
		} else if (propertyName.equals("ArtransactionDate_trunc")) {
			// Compares on the date part only, so a filter on a day matches every time within it.
			return "GETDATEONLY(A.ARTRANSACTIONDATE)";
		} else if (propertyName.equals("billtocustomer_number")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (propertyName.equals("billtocustomer_name")) {
			return "CL1.NAME";
		} else if (propertyName.equals("cluster")) {
			return "CC.CODE";
		} else if (propertyName.equals("CLIENT_NR")) {
			return "IHC.CLIENTNUMBER";
		} else if (propertyName.equals("CLIENT_NAME")) {
			return "IHC.NAME";
		} else if (propertyName.equals("CLIENT_ROOM")) {
			return "IHC.ROOMNUMBER";
		} else if (propertyName.equals("CLIENT_TYPE")) {
			return "IHC.CLIENTTYPE";
		} else if (propertyName.equals("CLIENT_DEBITOR_NR")) {
			return "CBI.DEBTORNUMBER";
		} else if (propertyName.equals("dueDate")) {
			return  "(SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+"         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+"         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID)";
		} else if (propertyName.equals("DaysPastDue")) {
			// Number of days between now and the payment due date of the invoice, as an absolute
			// value after subtracting 1.
			return  "abs(getDateDiff(sysdate, (SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+"         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+"         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID))-1)";
		//now extended dynamic search properties
		} else if (propertyName.equals("EXTENDED_DELTO_NUMBER")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (propertyName.equals("EXTENDED_DELTO_SEARCHANAME")) {
			return "VDELTOCUST.SEARCHNAME";
		} else if (propertyName.equals("EXTENDED_BILLTO_NUMBER")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (propertyName.equals("EXTENDED_BILLTO_SEARCHANAME")) {
			return "(SELECT BILLTOCUST.SEARCHNAME FROM CUSTOMER BILLTOCUST WHERE BILLTOCUST.CUSTOMER_ID = A.BILLTOCUSTOMER_LINK_ID)";
		} else if (propertyName.equals("EXTENDED_PAYBY_NUMBER")) {
			return "VPAYBY.CUSTOMERNUMBER";
		} else if (propertyName.equals("EXTENDED_PAYBY_SEARCHANAME")) {
			return "VPAYBY.SEARCHNAME";
		} else if (propertyName.equals("EXTENDED_COMMON_NUMBER")) {
			return "VDELTOCUST.COMMONCUSTNR";
		} else if (propertyName.equals("EXTENDED_COMMON_SEARCHANAME")) {
			return "VDELTOCUST.COMMONSEARCHNAME";
		} else if (propertyName.equals("EXTENDED_MASTERACC_NUMBER")) {
			return "VDELTOCUST.MACCUSTNR";
		} else if (propertyName.equals("EXTENDED_MASTERACC_SEARCHANAME")) {
			return "VDELTOCUST.MACSEARCHNAME";
		} else if (propertyName.equals("EXTENDED_CHAIN_CODE")) {
			return "VDELTOCUST.CHCODE";
		} else if (propertyName.equals("EXTENDED_INVOICE_FREQUENCY")) {
			return "H.INVOICEFREQUENCY_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + propertyName);
		}
	}

	@Override
	public double getTaxAmount(ARTransaction artrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double taxAmount = 0;
		artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT sum(AD.AMOUNT) "
					+ "FROM ARTRANSACTIONDETAIL AD, (select distinct taxgroup.turnovergroup_id from taxgroup) tg "
					+ "WHERE AD.TURNOVERGROUP_ID = tg.turnovergroup_id and "
					+ "AD.ARTRANSACTION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();
			// An aggregate query always returns one row, so the else branch does not run on an
			// empty transaction. sum over no rows is null, which getDouble reads as 0.
			if (rs.next()) {
				taxAmount = rs.getDouble(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return taxAmount;
	}

	@Override
	public double processTransaction(ARTransaction artrans) throws ServerArchipelException {
		double retValue = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList arTransLedgerAccounts = new ArrayList();
		long previousTournoverGroup = -1;
		double amountPerTournoverGroup = 0;
		double amount = 0;
		int noOfDecimals = artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;

		try {
			// Check first if all legderaccounts are defined for this transaction
			sqlStatement = "select t.code " + "\tfrom artransactiondetail a, turnovergroup t "
					+ "\twhere a.turnovergroup_id = t.turnovergroup_id and " + "\t\t\t\ta.artransaction_id = ? and "
					+ "\t\t\t\tnot exists (select l.turnovergroup_id from LEDGERACCTSPERTURNOVERGROUP l "
					+ "\t\t\t\t\t\t\t\t\t\t\twhere l.turnovergroup_id = a.turnovergroup_id  " + "\t\t\t\t\t\t\t\t\t\tunion all "
					+ "\t\t\t\t\t\t\t\t\t\tselect s.turnovergroup_id from SPECIFICLEDGERACCOUNTLINK s, customer c, artransaction aa "
					+ "\t\t\t\t\t\t\t\t\t\twhere s.turnovergroup_id = a.turnovergroup_id and " + "\t\t\t\t\t\t\t\t\t\t\t\t\ta.artransaction_id = aa.artransaction_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\taa.deltocustomer_link_id = c.customer_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\ts.country_id = c.country_id and " + "\t\t\t\t\t\t\t\t\t\t\t\t\ts.marketsegment_id = c.marketsegment_id)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();

			StringBuilder msgSB = new StringBuilder();
			while (rs.next()) {
				msgSB.append(rs.getString(1) + ", ");
			}
			stmt.close();

			String msg = msgSB.toString();
			if (msg.length() > 0) {
				throw new ServerArchipelException(
						getResourceBundle().getString("msgNo_LedgerAccounts_are_defined") + " "
								+ msg.substring(0, msg.length() - 2) + "!",
						"");
			}

			// The tax amount is stored on the transaction before the ledger split, rounded to the
			// currency's invoice decimals.
			artrans.setTaxAmount(ABSUtil.round(getTaxAmount(artrans), noOfDecimals));

			// The first branch uses the general ledger accounts of a turnover group only where no
			// account link exists for the delivery customer's country and market segment; the
			// second branch takes those specific links. Together each detail row is split once,
			// never by both sets. The same transaction id is bound to both placeholders.
			sqlStatement = "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, LA.LEDGERACCOUNTS_ID, LA.PERCENTAGE, AD.BUSINESSUNIT_ID "
					+ "FROM ARTRANSACTIONDETAIL AD, LEDGERACCTSPERTURNOVERGROUP LA  "
					+ ", ARTRANSACTION AT left outer join CUSTOMER C on C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID "
					+ "WHERE AD.TURNOVERGROUP_ID = LA.TURNOVERGROUP_ID AND "
					+ "        AD.ARTRANSACTION_ID = ? and" + "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and"
					+ "        NOT EXISTS (SELECT SLA.LEDGERACCOUNTS_ID " + "FROM SPECIFICLEDGERACCOUNTLINK SLA "
					+ "WHERE  SLA.TURNOVERGROUP_ID = AD.TURNOVERGROUP_ID AND " + "SLA.COUNTRY_ID = C.COUNTRY_ID AND "
					+ " SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID) " + " UNION ALL " + "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, SLA.LEDGERACCOUNTS_ID, SLA.PERCENTAGE, AD.BUSINESSUNIT_ID "
					+ "FROM ARTRANSACTIONDETAIL AD, SPECIFICLEDGERACCOUNTLINK SLA " + ", ARTRANSACTION AT, CUSTOMER C "
					+ "WHERE AD.TURNOVERGROUP_ID = SLA.TURNOVERGROUP_ID AND "
					+ "        AD.ARTRANSACTION_ID = ? and" + "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and "
					+ "C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID and" + "        SLA.COUNTRY_ID = C.COUNTRY_ID AND "
					+ "SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID ORDER BY turnoverGroupID  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			stmt.setLong(2, artrans.getID());
			rs = stmt.executeQuery();

			ARTransLedgerAccounts tla;
			double lX = 0, X = 0, percX = 100.0;
			while (rs.next()) {
				long tournoverGroup = rs.getLong(2);
				amount = rs.getDouble(3);
				long ledgerAccId = rs.getLong(4);
				int percentage = rs.getInt(5);
				long buID = rs.getInt(6);

				tla = new ARTransLedgerAccounts();
				boolean bExist = false;
				// Accounts are merged per ledger account and business unit, so several turnover
				// groups booking to the same pair add up into one record.
				Iterator it = arTransLedgerAccounts.iterator();
				while (it.hasNext()) {
					ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();
					if (tlacc.getLedgerAccount().getID() == ledgerAccId && tlacc.getBusinessUnit().getID() == buID) {
						tla = tlacc;
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					tla.setArtransaction(artrans);
					tla.setLedgerAccount(new LedgerAccount(ledgerAccId));
					tla.setBusinessUnit(new BusinessUnit(buID));
					arTransLedgerAccounts.add(tla);
				}
				tla.setDbFlag('I');

				// Calculate the amount
				lX = ABSUtil.round(amount * percentage / 100, noOfDecimals);
				// A new turnover group resets the remainder tracking. The first row of a group
				// always uses its rounded share, even when it carries 100 percent.
				if (tournoverGroup != previousTournoverGroup) {
					percX = 100.0;
					X = amount;
				} else {
					// When this row's percentage closes the group at exactly 100, it takes the
					// remainder X instead of its own rounded share, so rounding differences land
					// on the last account. Example: amount 10.00 split 33/33/34 at 2 decimals
					// gives 3.30, 3.30, then 3.40 from the remainder, summing to 10.00. If the
					// percentages of a group do not reach 100, the remainder is never assigned.
					if ((percX - percentage) == 0) {
						lX = X;
					}
				}
				// Running totals per account are kept to 6 decimals, independent of the currency
				// decimals.
				tla.setAmount(ABSUtil.round(tla.getAmount() + lX, 6));
				X -= lX;
				percX -= percentage;
				previousTournoverGroup = tournoverGroup;
			}
			// Every merged account record is inserted, and the returned value is the sum of what
			// was written, again kept to 6 decimals.
			Iterator it = arTransLedgerAccounts.iterator();
			while (it.hasNext()) {
				ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();
				genericCreate(tlacc);

				retValue = ABSUtil.round(retValue + tlacc.getAmount(), 6);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return retValue;
	}

	@Override
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
		// For each transaction, the ledger account split is deleted and the export status is set
		// back to 0. Both statements run on the shared connection without a commit here.
		String sqlDel = "DELETE FROM artransledgeraccounts WHERE artransaction_id = ?";
		String sqlUpd = "UPDATE artransaction SET exportstatus = " + String.valueOf(0) + " "
				+ "WHERE  artransaction_id = ? ";
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmtDel = con.prepareStatement(sqlDel);
				PreparedStatement stmtUpd = con.prepareStatement(sqlUpd)) {
			Iterator it = transactions.iterator();
			ARTransaction at;
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				stmtDel.setLong(1, at.getID());
				stmtDel.execute();

				stmtUpd.setLong(1, at.getID());
				stmtUpd.execute();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void resetExportedFlag(ArrayList transactions, boolean updateStatusToProcessed)
			throws ServerArchipelException {
		int bookKeepingSystem = AppServer.getIntSettingValue("BOOKKEEPINGSYSTEM");

		// Settings 2 and 3 use the variant that follows the parent and child invoice links. Every
		// other value is handled by resetExportedFlagOther.
		if (bookKeepingSystem == 2 || bookKeepingSystem == 3) {
			resetExportedFlagFibu(transactions);
		} else {
			resetExportedFlagOther(transactions, bookKeepingSystem, updateStatusToProcessed);
		}
	}

	private void resetExportedFlagFibu(ArrayList transactions) throws ServerArchipelException {
		PreparedStatement stmt = null;
		PreparedStatement stmtChild = null;
		Connection con;
		try // database operation
		{
			con = Transaction.getConnection();
			// Marks a transaction as exported only when its invoice is not a child invoice,
			// meaning its id differs from its parent id.
			stmt = con.prepareStatement("UPDATE artransaction  " + "SET exportstatus = "
					+ String.valueOf(1) + " " + "WHERE artransaction_id = ? "
					+ "\t\t\t  and not exists (select ar.artransaction_id "
					+ "                       from artransaction ar, invoiceheader ih "
					+ "     \t\t\t\t\t\t\t\t\twhere ar.artransaction_id = artransaction.artransaction_id and "
					+ "     \t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.invoiceheader_id and "
					+ "     \t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id)");

			// Marks the transactions of the child invoices whose parent invoice belongs to the
			// given transaction, so a child is exported together with its parent.
			stmtChild = con.prepareStatement("UPDATE artransaction " + "  SET exportstatus = "
					+ String.valueOf(1) + " "
					+ "where exists (select arc.artransaction_id " + "\t\t\t\t\t\t\t\t\tfrom artransaction ar, invoiceheader ih, artransaction arc "
					+ "\t\t\t\t\t\t\t\t\twhere ar.artransaction_id = ? and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id = arc.invoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tarc.artransaction_id = artransaction.artransaction_id)");
			Iterator it = transactions.iterator();
			ARTransaction at;
			int rows = 0;
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				stmt.setLong(1, at.getID());
				rows = stmt.executeUpdate();

				stmtChild.setLong(1, at.getID());
				rows = stmtChild.executeUpdate();
			}
			// This variant commits itself; the other reset methods leave the commit to the caller.
			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtChild);
		}
	}

	@Override
	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem) throws ServerArchipelException {
		resetExportedFlagOther(transactions, bookKeepingSystem, false);
	}

	@Override
	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem, boolean updateStatusToProcessed)
			throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(
					"UPDATE artransaction SET exportstatus = ? " +
					// Set SYSTEMUSER_ID and TIMESTAMP
					((bookKeepingSystem == 7 || bookKeepingSystem == 8)
							&& !updateStatusToProcessed
									? ", systemuser_id = ?, timestamp = ? "
									: "")
					+
					"WHERE  artransaction_id = ? ");
			int idx = 2;
			if ((bookKeepingSystem == 7 || bookKeepingSystem == 8)
					&& !updateStatusToProcessed) {
				// System 7 writes status -2 and system 8 writes -1. Every other case writes 1.
				stmt.setInt(1, bookKeepingSystem == 7 ? -2
						: -1);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				idx = 4;
			} else {
				stmt.setInt(1, 1);
			}

			Iterator it = transactions.iterator();
			ARTransaction at;
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				stmt.setLong(idx, at.getID());
				stmt.execute();
			}
		} catch (Exception e) {
			// The rollback covers the whole shared transaction, not just the updates made in this
			// method.
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
