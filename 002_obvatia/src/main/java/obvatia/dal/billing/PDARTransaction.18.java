package obvatia.dal.billing;

import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.OpenInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction
{
	private final DescriptionObjectPDHelper	pdDescriptionObject;
	
	@Override
	public ArrayList getARTransactionForComboBox(long cct_artransID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try
		{
			String sqlStatement =
										" SELECT CA.DEBITARTRANSACTION_ID,\n" +
										"             AR.INVOICENUMBER,\n" +
										"             AR.INVOICEHEADER_ID,\n" +
										"             AR.ARTRANSACTIONTYPE_ID,\n" +
										"             CA.AMOUNT \n" +
										"              FROM CASHAPPLICATION CA,\n" +
										"             ARTRANSACTION AR, CREDITCARDTRANSACTION CCT \n" +
										"             WHERE CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID\n" +
										"                  AND CA.CREDITARTRANSACTION_ID = CCT.ARTRANSACTION_ID\n" +
										"                  AND CCT.CREDITCARDTRANSACTION_ID = ?\n" +
										"                  AND CA.UNAPPLIED_YN = 'N'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cct_artransID);
			rs = stmt.executeQuery();
			
			al = new ArrayList();
			ARTransaction artransaction = null;
			int i = 0;
			
			// Index i is reset for every row so the columns are read in SELECT order. Inserting a
			// column into the query means shifting these reads to match.
			while(rs.next())
			{
				i = 1;
				
				artransaction = new ARTransaction(rs.getLong(i++));
				artransaction.setInvoiceNumber(rs.getLong(i++));
				long invID = rs.getLong(i++);
				
				// The invoice header is attached only when the column is not NULL, because getLong
				// would turn NULL into 0.
				if(!rs.wasNull())
					artransaction.setInvoiceHeader(new InvoiceHeader(invID));
				
				long artransType_id = rs.getLong(i++);
				artransaction.setARTransactionType(new ARTransactionType(artransType_id));
				// Descriptions of the transaction type are loaded once per row, so each returned
				// row costs an extra lookup.
				artransaction.getARTransactionType().setAllDescriptions(pdDescriptionObject.loadDescriptions(artransType_id));
				artransaction.setAppliedAmount(rs.getDouble(i++));
				
				al.add(artransaction);
			}
			return al;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	@Override
	public long getMaxInvNumberForDebitsInApplyCash(ArrayList arDebitIDs) throws ServerArchipelException
	{
		// A null or empty id list returns -1 without opening a query.
		if(arDebitIDs == null || arDebitIDs.size() == 0)
			return -1;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Builds the IN list as text, e.g. ids 7 and 9 give "( 7,  9)". Each pass trims the
			// last character of the builder text and appends ')'. On the final item the separator
			// is empty, so the trim removes the id's last digit instead of a space.
			String debitArtransactionIDs = "";
			StringBuilder builder = new StringBuilder("(");
			for(int i = 0; i < arDebitIDs.size(); i++)
			{
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" ", String.valueOf(arDebitIDs.get(i)), i == arDebitIDs.size()-1 ? "" : ", "});
				debitArtransactionIDs = builder.toString();
				debitArtransactionIDs = debitArtransactionIDs.substring(0, debitArtransactionIDs.length()-1)+")";					
			}
			
			String sqlStatement =
				" SELECT MAX(AR.INVOICENUMBER)\n" +
				" FROM ARTRANSACTION AR\n" +
				" WHERE AR.ARTRANSACTION_ID IN "+debitArtransactionIDs;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			// MAX over rows that match nothing returns one row with SQL NULL, which getLong reads
			// as 0. So no match gives 0 here, while an empty argument list gives -1.
			if(rs.next())
				return rs.getLong(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return -1;
	}
	
	@Override
	public long getDriverForInvoiceHeaderRoute(long routeID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		
		try
		{
			String sqlStatement =
				" select r.driver_id\n" +
				"  from route r, invoiceheader ih\n" +
				" where r.route_id = ih.route_id\n" +
				"   and r.commissionpayabledriver = 'Y'\n" +
				"   and ih.route_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			
			// Only the first matching row is used, so if several commission-paying routes match,
			// the driver chosen depends on the database's row order. With no match the result
			// stays -1.
			if(rs.next())
			{
				driverID = rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return driverID;
	}
	
	@Override
	public long getDriverForRoute(long delToCustomerID, java.sql.Date arTransactionDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		
		try
		{
			String sqlStatement =
				" select r.driver_id\n" +
				"  from route r, routestop rs\n" +
				" where r.route_id = rs.route_id\n" +
				"   and r.commissionpayabledriver = 'Y'\n" +
				"   and rs.customer_id = ?\n" +
				"   and rs.dateactive <= ?\n" +
				"   and rs.dateinactive > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, delToCustomerID);
			stmt.setDate(2, arTransactionDate);
			stmt.setDate(3, arTransactionDate);
			
			rs = stmt.executeQuery();
			
			if(rs.next())
			{
				driverID = rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return driverID;
	}
	
	@Override
	public ARAgingControlDTO getAgingAmountsForAUS(long debtorID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARAgingControlDTO arAgingDTO = null;
		
		try
		{
			String sqlStatement =
				  " select earb.current_balance,\n"
				+ "       earb.\"30DAYS\",\n"
				+ "       earb.\"60DAYS\",\n"
				+ "       earb.\"90DAYS\",\n"
				+ "        earb.\"120DAYS\" + earb.\"120DAYSPLUS\",\n"
				+ "       earb.open_balance \n"
				+ "  from external_ar_balances earb\n"
				+ " where earb.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();
			
			// Returns null when the customer has no balance row.
			if(rs.next())
			{
				arAgingDTO = new ARAgingControlDTO();
				arAgingDTO.setAmountCurrent(rs.getDouble(1));
				arAgingDTO.setAmount30(rs.getDouble(2));
				arAgingDTO.setAmount60(rs.getDouble(3));
				arAgingDTO.setAmount90(rs.getDouble(4));
				arAgingDTO.setAmount120(rs.getDouble(5));
				arAgingDTO.setAmountUnapplied(rs.getDouble(6));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return arAgingDTO;
	}
	
	@Override
	public void updateAfterCreateCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException
	{
		// loadInfo runs first so the currency and current totals are read from storage, and the
		// new total is built on stored values rather than on what the caller holds.
		loadInfo(arTrans);
		// rounding
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		// Amounts are rounded to the currency's invoice decimals before comparing, so double drift
		// such as 99.999999 against 100.00 does not keep the entry open. The entry stays open
		// until the rounded amount equals the applied total exactly.
		double totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() + cashApplication.getAmount(), noOfDecimals);
		arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);
		arTrans.setTimestamp(cashApplication.getApplyTimestamp());
		arTrans.setSystemUserID(cashApplication.getApplySystemUserID());
		
		store(arTrans);
	}
	
	@Override
	public void updateAfterDeleteCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException
	{
		loadInfo(arTrans);
		// rounding
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		// The application's amount is added exactly as in the create case. Any reversal of sign
		// has to come from the amount the caller passes in.
		double totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() + cashApplication.getAmount(), noOfDecimals);
		arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);
		// The delete case stamps the current server time, because the cash application carries no
		// timestamp for deletion.
		arTrans.setTimestamp(new Timestamp(System.currentTimeMillis()));
		
		store(arTrans);
	}
	
	@Override
	public void updateAfterStoreCashApplication(ARTransaction arTrans, CashApplication newCashApplication, CashApplication oldCashApplication) throws ServerArchipelException
	{
		loadInfo(arTrans);
		// rounding
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = 0;
		
		// Both rows applied: take out the old amount and add the new one. Example with 2 decimals:
		// total 100.00, old 40.00, new 55.00 gives 115.00.
		if(!oldCashApplication.isUnapplied_YN() && !newCashApplication.isUnapplied_YN())
		{
			totalAppliedAmount = (ABSUtil.round(arTrans.getTotalAppliedAmount() - oldCashApplication.getAmount() + newCashApplication.getAmount(), noOfDecimals));
			arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		}
		else if(!oldCashApplication.isUnapplied_YN() && newCashApplication.isUnapplied_YN())
		{
			totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() - oldCashApplication.getAmount(), noOfDecimals);
			
			// Unlike the other branches, an entry whose amount rounds to zero is never treated as
			// closed here, so it stays open even when the applied total is also zero.
			boolean arTransClose = (ABSUtil.round(arTrans.getAmount(), noOfDecimals) != 0 && ABSUtil.round(arTrans.getAmount(), noOfDecimals) == totalAppliedAmount);
			
			arTrans.setIsOpen_YN(!arTransClose);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getUnapplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getUnapplySystemUserID());
		}
		else
		{
			totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() + newCashApplication.getAmount(), noOfDecimals);
			arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		}
		
		store(arTrans);
	}

	@Override
	public ARTransaction getArTransactionForCreditCardPortal(long buID, long billToCustID, Date arTransDate, String debitCredit, long arTransTypeID, String remitIdent, boolean isSetAlreadyPaid) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement =
				  "select ar.artransaction_id " 
				+ "  from artransaction ar, remitbatch rb " 
				+ " where ar.businessunit_id = ? " 
				+ "   and ar.billtocustomer_link_id = ? " 
				+ "   and ar.artransactiondate = ? " 
				+ "   and ar.debitcredit = ? " 
				+ "   and ar.artransactiontype_id = ? " 
				+ "   and rb.remitbatch_id = ar.remitbatch_id "
				+ "   and rb.status_id = ? ";
			
			// Placeholders are bound in the order they occur in the SQL. The status placeholder is
			// always sixth and remitIdent comes last, only when it is not null. The open-flag
			// condition is a literal and takes no parameter.
			if(remitIdent != null)
				sqlStatement += "   and ar.remitidentification = ? ";
			else
				sqlStatement += "   and ar.remitidentification is null ";
			
			if(isSetAlreadyPaid)
				sqlStatement += "   and ar.isopen_yn = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, buID);
			stmt.setLong(index++, billToCustID);
			stmt.setDate(index++, arTransDate);
			stmt.setString(index++, debitCredit);
			stmt.setLong(index++, arTransTypeID);
			
			// With isSetAlreadyPaid the search looks for open entries in completed batches;
			// without it, entries in batches still in progress.
			if(isSetAlreadyPaid)
			{
				long statusCompletedID = AppServer.getInstance().getStatusID("RB", "2", getSession().getLocale());
				stmt.setLong(index++, statusCompletedID);
			}
			else
			{
				long statusInProgressID = AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale());
				stmt.setLong(index++, statusInProgressID);
			}
			
			if(remitIdent != null)
				stmt.setString(index++, remitIdent);
			
			rs = stmt.executeQuery();
			
			// Only the first match is loaded in full, and null means nothing matched.
			if(rs.next())
			{
				ARTransaction arTrans = new ARTransaction(rs.getLong(1));
				// the rest of attributes are needed
				load(arTrans);
				return arTrans;
			}
			else
				return null;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	@Override
	public long getARTransBillToCustID(long invoicenr) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement =
				  "SELECT ar.billtocustomer_link_id "
				+ "FROM artransaction ar "
				+ "WHERE ar.invoicenumber = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoicenr);
			rs = stmt.executeQuery();
			
			// If an invoice number matches several entries, the bill-to id of the first row
			// returned is used. No match gives -1.
			if(rs.next())
			{
				return rs.getLong(1);
			}
			else
				return -1;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return -1;
	}
	
	@Override
	public List<ARTransaction> getAllArTransactionForCustomerForRa(long customerID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> arTransactionList = new ArrayList<ARTransaction>();
		
		try
		{
			String sqlStatement =
				  "select AT.ARTRANSACTION_ID,\r\n" + 
				  "\t\t\t\t\tAT.ARTRANSACTIONDATE,\r\n" + 
				  "\t\t\t\t\tAT.REMITIDENTIFICATION,\r\n" +
				  "   \t\t\tAT.AMOUNT\r\n" + 
				  " from ARTRANSACTION AT, ARTRANSACTIONTYPE ATT\r\n" + 
				  " where AT.ARTRANSACTIONTYPE_ID = ATT.ARTRANSACTIONTYPE_ID\r\n" + 
				  " and AT.BILLTOCUSTOMER_LINK_ID = ?\r\n" + 
				  " and ATT.TYPENUMBER = 5\r\n" + 
				  " and AT.DEBITCREDIT = 'C'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				int index = 1;
				
				ARTransaction arTransaction = new ARTransaction(rs.getLong(index++));
				arTransaction.setArtransactionDate(rs.getDate(index++));
				arTransaction.setRemitIdentification(rs.getString(index++));
				arTransaction.setAmount(rs.getDouble(index++));
				
				arTransactionList.add(arTransaction);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return arTransactionList;
	}

	@Override
	public List<OpenInvoiceDTO> getOpenedInvoices(List<Long> customerIDList) throws ServerArchipelException 
	{
		// Null or empty input returns null here, while a query with no results returns an empty
		// list.
		if (customerIDList == null || customerIDList.isEmpty())
		{
			return null;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OpenInvoiceDTO> openInvoiceDTOList = new ArrayList<OpenInvoiceDTO>();
		
		try
		{
			String sqlStatement =
					"select A.ARTRANSACTION_ID,\r\n" + 
					"       A.BILLTOCUSTOMER_LINK_ID,\r\n" + 
					"       NVL(TO_CHAR(INVOICENUMBER), ART.CODE) as DESCRIPTION,\r\n" + 
					"       A.ARTRANSACTIONDATE,\r\n" + 
					"       A.DEBITCREDIT,\r\n" + 
					"       case\r\n" + 
					"         when A.DEBITCREDIT = ? then\r\n" + 
					"          (A.AMOUNT - A.TOTALAPPLIEDAMOUNT) * -1\r\n" + 
					"         else\r\n" + 
					"          A.AMOUNT - A.TOTALAPPLIEDAMOUNT\r\n" + 
					"       end as OPENAMOUNT,\r\n" + 
					"       case\r\n" + 
					"         when ART.TYPENUMBER = ? then\r\n" + 
					"          'Y'\r\n" + 
					"         else\r\n" + 
					"          'N'\r\n" + 
					"       end as INVOICEYN " + 
					" from ARTRANSACTION A, ARTRANSACTIONTYPE ART\r\n" + 
					" where ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\r\n" + 
					"   and A.ISOPEN_YN = ?\r\n" + 
					"   and " + ABSUtil.prepareConditionsForSqlInSplitted("A.BILLTOCUSTOMER_LINK_ID", customerIDList, customerIDList.size());

			stmt = con.prepareStatement(sqlStatement);
			// The binds must follow the placeholder order of the SQL: debit-credit code, invoice
			// type number, then the open flag.
			stmt.setString(1, "C");
			stmt.setInt(2, 1);
			stmt.setString(3, "Y");
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				int index = 1;
				
				OpenInvoiceDTO openInvoiceDTO = new OpenInvoiceDTO();
				openInvoiceDTO.setId(rs.getLong(index++));
				openInvoiceDTO.setCustomerID(rs.getLong(index++));
				openInvoiceDTO.setDescription(rs.getString(index++));
				openInvoiceDTO.setTransactionDate(ABSUtil.fromDateToLong(rs.getDate(index++)));
				openInvoiceDTO.setDebitCredit(rs.getString(index++));
				openInvoiceDTO.setOpenAmount(rs.getDouble(index++));
				openInvoiceDTO.setInvoiceYN("Y".equalsIgnoreCase(rs.getString(index++)));
				
				openInvoiceDTOList.add(openInvoiceDTO);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return openInvoiceDTOList;
	}

	@Override
	public ARTransaction getARTransactionByID(long aRTransactionID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction arTransaction = null;
		
		try
		{
			String sqlStatement =
					"select A.ARTRANSACTION_ID from ARTRANSACTION A where A.ARTRANSACTION_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, aRTransactionID);
			
			rs = stmt.executeQuery();
			// Only the id is filled in and no other column is loaded. The result is null when no
			// row has that id.
			if(rs.next())
			{
				arTransaction = new ARTransaction();
				arTransaction.setID(aRTransactionID);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return arTransaction;
	}
}
