package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements
		IPDARTransaction {

	
	
	public ArrayList getDebitsForCredit(final long paymentID, 
										final long custID, 
										final String remitID, 
										final Date date, 
										final long businessUnitID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			
			String SQLStatement = 
				"select a.invoicenumber, a.totalappliedamount, a.amount, " + 
				"  a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id, " + 
				" a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, " + 
				"  a.artransactiontype_id, a.currency_id, " + 
				" a.route_id, a.paymenttype, a.remitidentification, null, a.remark, null," +
				" a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, " + 
				" a1.typenumber, " +
				getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", 
										   String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR " +
				" , c.customernumber, c.name  " + 
				" , a.isopen_yn, \n" +
				"       ca.cashapplication_id, ca.applydate,\n" +
				"       ca.amount,\n" +
				"       ca.unapplied_yn," +
				"       ca.applytimestamp,\n" +
				"       ca.applysystemuser_id,\n" +
				"       ca.unapplydate,\n" +
				"       ca.unapplysystemuser_id,\n" +
				"       ca.unapplytimestamp,\n" +
				"       ca.origin \n" +
	            "  from artransaction a\n" +
	            "  left outer join customer_link c on c.customer_link_id =\n" +
	            "                                     a.deltocustomer_link_id\n" +
	            "  left outer join invoiceheader ih on ih.invoiceheader_id =\n" +
	            "                                      a.invoiceheader_id,\n" +
				" artransaction creditArTrans,\n" +
				" artransactiontype a1, cashapplication ca\n" +
				" where a.debitcredit = 'D'\n" +
				"   and a.artransactiontype_id = a1.artransactiontype_id\n" +
                "   and a.artransaction_id = ca.debitartransaction_id " +
                "   and ca.creditartransaction_id = creditArTrans.Artransaction_Id\n" +
                "   and creditArTrans.Originaltransaction_Id = ? ";
			
			if (businessUnitID != -1)
				SQLStatement += " and a.businessunit_id = ?  ";
				
				SQLStatement += " order by a.invoicenumber, a1.typenumber ";

				stmt = con.prepareStatement(SQLStatement);
			
			int index = 1;

			stmt.setLong(index++, paymentID);

			if (businessUnitID != -1) {
				stmt.setLong(index++, businessUnitID);
			}

			rs = stmt.executeQuery();

			al = new ArrayList();
			int idx;
			ARTransaction artransaction;
			int typeNo = 0;
			CashApplication ca;
			
			while (rs.next()) {
				long id = rs.getLong(1);

				artransaction = new ARTransaction(-1);
												
				ca = new CashApplication(-1);
				
				artransaction.setInvoiceNumber(id);
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(rs.getLong(4));
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs
						.getLong(6)));

				id = rs.getLong(7);

				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
					artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(25));
					artransaction.getDelToCustomerLink().setName(rs.getString(26));
				}

				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs
						.getLong(10)));
				artransaction.setCurrency(new Currency(rs.getLong(11)));

				id = rs.getLong(12);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				} else {
					artransaction.setRoute(new Route(id));
				}

				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));

				id = rs.getLong(20);
				if (rs.wasNull()) {
					artransaction.setRemitBatch(null);
				} else {
					artransaction.setRemitBatch(new RemitBatch(id));
				}

				id = rs.getLong(21);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else {
					artransaction.setInvoiceHeader(new InvoiceHeader(id));
					
					id = rs.getLong(22);
					if(rs.wasNull()) {
					    artransaction.getInvoiceHeader().setParentInvoiceHeaderID(-1);
					} else {
					    artransaction.getInvoiceHeader().setParentInvoiceHeaderID(id);
					}
				}

				artransaction.setDiscount(0);

				artransaction.getARTransactionType().setTypeNumber(rs.getInt(23));

				ArrayList allDescriptions = new ArrayList();
					allDescriptions.add(new DescriptionObject	('U',
																getSession().getCurrentLanguage(),  
																rs.getString(24)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				
				artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(27)));
				
				idx = 28;
											
				ca.setID(rs.getLong(idx++));
				ca.setApplyDate(rs.getDate(idx++));
				ca.setAmount(rs.getDouble(idx++));
				ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				ca.setApplyTimestamp(rs.getTimestamp(idx++));
				ca.setApplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyDate(rs.getDate(idx++));
				ca.setUnapplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
				ca.setOrigin(rs.getByte(idx++));			
													
				ca.setDebitARTransaction(artransaction);
				
				al.add(ca);
			}
			
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public ArrayList getWriteOffTransaction(final long artransactionID, boolean findDebitTrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ARTransaction artransaction = null;
		
		ArrayList ar = new ArrayList();

		try {

			String SQLStatement = 
				" SELECT WRITEOFF.ARTRANSACTION_ID \n" +
				"          FROM CASHAPPLICATION   CA, \n" +
				"                ARTRANSACTION     WRITEOFF, \n" +
				"                ARTRANSACTIONTYPE ARTYPE  \n" +
				"          WHERE WRITEOFF.ARTRANSACTION_ID = CA.CREDITARTRANSACTION_ID  \n" +
				"            AND CA.UNAPPLIED_YN = 'N'  \n" +
				"            AND ARTYPE.ARTRANSACTIONTYPE_ID = WRITEOFF.ARTRANSACTIONTYPE_ID  \n" +
				"            AND ARTYPE.PREDEFINED = 'N'  \n" +
				"            AND WRITEOFF.ARTRANSACTION_ID <> WRITEOFF.ORIGINALTRANSACTION_ID  \n" +
				"            AND CA.DEBITARTRANSACTION_ID = ?  \n" +
				"            AND WRITEOFF.DEBITCREDIT = ? ";

			stmt = con.prepareStatement(SQLStatement);

			stmt.setLong(1, artransactionID);

			stmt.setString(2, findDebitTrans ? "D" : "C");

			rs = stmt.executeQuery();

			while (rs.next()) {				
				artransaction = new ARTransaction(rs.getLong(1));				
				this.load(artransaction);
				ar.add(artransaction);				
			}

			return ar;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ar;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public ArrayList getAppliedDebits(
			final long artransactionID,
			final long remitbatchID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			String SQLStatement = "SELECT D.ARTRANSACTION_ID \n,CA.APPLYDATE ,CA.AMOUNT"
								+ "              FROM ARTRANSACTION   D, \n"
								+ "                 CASHAPPLICATION CA \n"
								+ "           WHERE D.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID\n"
								+ "             AND CA.CREDITARTRANSACTION_ID = ? \n"
								+ "             AND CA.UNAPPLIED_YN = 'N' \n";

			if(remitbatchID > 0){
				SQLStatement += " AND D.REMITBATCH_ID = ? ";
			}

			stmt = con.prepareStatement(SQLStatement);
			
			stmt.setLong(1, artransactionID);
			
			if(remitbatchID > 0){
				stmt.setLong(2, remitbatchID);
			}
				
			rs = stmt.executeQuery();

			data = new ArrayList();
						
			while (rs.next()) {
				
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				
				this.load(artransaction);
				
				artransaction.setLastApplyDate(rs.getDate(2));
				artransaction.setAppliedAmount(rs.getDouble(3));
				
				data.add(artransaction);
			}			
			return data;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return data;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final Date cutOffDate) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, cutOffDate, false);
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final Date cutOffDate, boolean isAmm) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, -1, cutOffDate, isAmm);
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final long delTocustomerLinkID, final Date cutOffDate, boolean isAmm) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, -1, cutOffDate, isAmm, false);
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final long delTocustomerLinkID, final Date cutOffDate, boolean isAmm, boolean hasPeriodStatment) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			String SQLStatement = 
				"select a.artransaction_id, a.debitcredit, a.artransactiontype_id, a.artransactiondate, " +
				"       a.remitidentification, a.invoicenumber, a.deltocustomer_link_id, a.amount, " +
				"      ihex.invoiceheader_id, ihex.paymenttermsduedate, a.totalappliedamount from  " +
				(hasPeriodStatment ? "customerbillinginfo cbi , " : "") +
				" artransaction a" +
				"     left outer join invoiceheaderextrainfo ihex on a.invoiceheader_id = ihex.invoiceheader_id, " +
				" ARTRANSACTIONTYPE ARTYPE " +
				"where " +
				"a.isOpen_yn = 'Y' and " +
				"a.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID and " +
				"ARTYPE.typenumber <> 2 and " +
				"(nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
			
			if (isAmm) {
				SQLStatement += "and a.deltocustomer_link_id = ? ";
			} else {
				SQLStatement += "and a.billtocustomer_link_id = ? ";
				if (delTocustomerLinkID > 0) {
					SQLStatement += "and a.deltocustomer_link_id = ? ";
				}
			}
						
			if (cutOffDate != null)
				SQLStatement += "and a.artransactiondate <= ? ";
			
			if (hasPeriodStatment) {
			    SQLStatement += "and a.artransactiondate > cbi.statementcutoffdate and " +
                " a.billtocustomer_link_id = cbi.customer_id and a.debitcredit = 'D'";
			}
			
			stmt = con.prepareStatement(SQLStatement);
			int idx = 1;
			
			stmt.setLong(idx++, billToCustomerLinkID);
			
			// the delivery customer parameter is only part of the query outside AMM mode
			if (!isAmm && delTocustomerLinkID > 0) {
				stmt.setLong(idx++, delTocustomerLinkID);
			}
			
			if (cutOffDate != null)
				stmt.setDate(idx++, cutOffDate);
			rs = stmt.executeQuery();
			data = new ArrayList();
			ARTransaction artransaction;
			long id = -1;
			long invoiceHeader_id;
			while (rs.next()) {
				artransaction = new ARTransaction(rs.getLong(1));
				artransaction.setDebitCredit(rs.getString(2));
				artransaction.setARTransactionType( new ARTransactionType(rs.getLong(3)));
				artransaction.setArtransactionDate(rs.getDate(4));
				artransaction.setRemitIdentification(rs.getString(5));
				artransaction.setInvoiceNumber(rs.getLong(6));
				id = rs.getLong(7);

				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
				}

				artransaction.setAmount(rs.getDouble(8));
				invoiceHeader_id = rs.getLong(9);

				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else {
					artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeader_id));
					artransaction.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(10));
				}

				artransaction.setTotalAppliedAmount(rs.getDouble(11));
				
				data.add(artransaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	
	public void closeTransactions(ArrayList arTransactions, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			if(arTransactions != null  && arTransactions.size() != 0) {
				String SQLStatement = 
					"update ARTRANSACTION " +
					"set CLOSINGTRANSACTION_ID = ARTRANSACTION_ID, " +
					"INVOICEHEADER_ID = ?, " +
					"SYSTEMUSER_ID = ?, " + 
					"TIMESTAMP = ? " +
					"where ARTRANSACTION_ID = ?";

				stmt = con.prepareStatement(SQLStatement);
			
				Iterator it = arTransactions.iterator();
			
				while (it.hasNext()) {
					ARTransaction arTrans = (ARTransaction)it.next(); 
										
					stmt.setLong(1, invoiceHeader.getID());
					stmt.setLong(2, getSysUserID());
					stmt.setTimestamp(3, timestamp);
					stmt.setLong(4, arTrans.getID());
	
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public ArrayList getOutstandCashDelayTransactions(final long billToCustomerLinkID, final long dellToCustomerLinkID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			String SQLStatement = 
				"select AR.ARTRANSACTION_ID, AR.INVOICENUMBER, AR.AMOUNT, AR.ARTRANSACTIONDATE, " +
				"ARTYPE.CODE, AR.DEBITCREDIT, AR.TOTALAPPLIEDAMOUNT from ARTRANSACTION AR , " +
				"ARTRANSACTIONTYPE ARTYPE " + 
				"where (" +
				"(AR.BILLTOCUSTOMER_LINK_ID = ? and ARTYPE.DEBITCREDIT = 'C' and " + 
				"(ARTYPE.TYPENUMBER = 1  or " +
				"(ARTYPE.TYPENUMBER = 5 ))) " +
				"or " +
				"(AR.DELTOCUSTOMER_LINK_ID = ? and ARTYPE.DEBITCREDIT = 'D' " +
				"and (ARTYPE.TYPENUMBER = 1 ))" + 
				") " +
				"and AR.BUSINESSUNIT_ID = ? " +
				"and AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID " +
				"and AR.ISOPEN_YN = 'Y' " + 
				"for update of AR.ARTRANSACTION_ID";				

			stmt = con.prepareStatement(SQLStatement);
			
			stmt.setLong(1, billToCustomerLinkID);
			stmt.setLong(2, dellToCustomerLinkID);
			stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();
			
			data = new ArrayList();
			
			ARTransaction arTrans;
			
			while (rs.next()) {
				
				arTrans = new ARTransaction(rs.getLong(1));
				arTrans.setInvoiceNumber(rs.getLong(2));
				arTrans.setAmount(rs.getDouble(3));
				arTrans.setArtransactionDate(rs.getDate(4));
				arTrans.setARTransactionType(new ARTransactionType());
				arTrans.getARTransactionType().setCode(rs.getString(5));
				arTrans.setDebitCredit(rs.getString(6));
				arTrans.setTotalAppliedAmount(rs.getDouble(7));				
				
				data.add(arTrans);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}
	
	public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		
		boolean isPaymentReversed = false;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			
			String SQLStatement = 
				" SELECT CA.CASHAPPLICATION_ID \n" +
				"  FROM CASHAPPLICATION   CA, \n" +
				"       ARTRANSACTION     AR, \n" +
				"       ARTRANSACTIONTYPE ARTYPE \n" +
				" WHERE AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID \n" +
				"   AND ARTYPE.USAGE = ? \n" +
				"   AND CA.CREDITARTRANSACTION_ID = ? \n" +
				"   AND CA.UNAPPLIED_YN = 'N' \n" +
				"   AND CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID \n" +
				"   AND AR.DEBITCREDIT = 'D' ";
			
			stmt = con.prepareStatement(SQLStatement);
			
			
			stmt.setInt(1, 4);
			stmt.setLong(2, arTransactionID);
				
			rs = stmt.executeQuery();
						
			if(rs.next()) {
								
				long id = rs.getLong(1);
				
				if(!rs.wasNull()) {
				    isPaymentReversed = id > 0;				    
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return isPaymentReversed;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isPaymentReversed;
	}
	
}
