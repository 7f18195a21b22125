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
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction
	extends PersistenceDelegate<ARTransaction> implements IPDARTransaction{

	/**
	 * Returns one aggregated open debit per invoice number for the given invoice header number.
	 * Discount and payment rows of the same invoice are merged into it rather than returned as
	 * separate entries.
	 */
	@Override
	public ArrayList getOpenDebitARTransactionsForASCIIReport(long invoiceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{
			String sqlStatement = "select a.invoicenumber, a.totalappliedamount, a.amount, " +
					"         a.artransaction_id, " +
					"        a.artransactiondate, a.debitcredit,  " +
					"			  a.artransactiontype_id, " +
					" 			  a.route_id, a.paymenttype, a.remitidentification, " +
					" 			  a.isopen_yn, " +
					" 			  null, a.invoiceheader_id, a1.typenumber " +
					" from artransaction a, artransactiontype a1, INVOICEHEADER H" +
					" where a.debitcredit = 'D' and " +
					"   		a.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and " +
					"   		a.businessunit_id = H.INVOICEBUSINESSUNIT_ID and " +
					"         (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) and " +
					" 			 a.artransactiontype_id = a1.artransactiontype_id and " +
					" 			(" +
					"          ((nvl(a.closingtransaction_id, 0) = 0) and " +
					"           a.artransactiontype_id in (select artransactiontype_id " +
					" 										from artransactiontype " +
					" 								    where typenumber = 1 or typenumber = 2 and debitcredit = 'D') " +
					"				) " +
					"         or " +
					"         (a.closingtransaction_id is not null and " +
					"   			a.invoicenumber in ( select b.invoicenumber from artransaction b" +
					"				                 where b.debitcredit = 'D' and " +
					"   		                               b.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and " +
					"   		                               b.businessunit_id = H.INVOICEBUSINESSUNIT_ID and " +
					"   		                               nvl(b.closingtransaction_id, 0) = 0 and " +
					"				                           b.artransactiontype_id in " +
					" 												(select d.artransactiontype_id from artransactiontype d " +
					" 												 where d.typenumber = 1 or d.typenumber = 2 " +
					"                                                         and d.debitcredit = 'D') " +
					" 						) and " +
					"					a.artransactiontype_id in " +
					"						(select artransactiontype_id from artransactiontype " +
					"						where (typenumber = 1 or typenumber = 2 or typenumber > 4 and debitcredit = 'D') or " +
					"                             (typenumber = 4 and debitcredit = 'C')) " +
					"			     )" +
					" 			)" +
					" 		  AND H.INVOICEHEADER_ID = A.INVOICEHEADER_ID " +
					"         and H.invoicenumber = ? order by a.invoicenumber, a1.typenumber ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceNumber);
			rs = stmt.executeQuery();
			result = new ArrayList();
			long no = -1;
			long id = -1;
			double amount = 0d;
			int typeNo = 0;
			// artrans starts as a placeholder with id -1 so the final check after the loop can
			// tell an empty result set from a real transaction.
			ARTransaction artransaction, artrans = new ARTransaction(-1);
			while (rs.next()){
				id = rs.getLong(1);
				// Rows come ordered by invoice number then type number, so all rows of one invoice
				// are adjacent and the first row of each invoice has the lowest type number. A
				// change in column 1 starts a new aggregated transaction. Note that id is reused
				// below for the route and header ids, so the comparison must read the fresh value
				// from column 1.
				if(no != id){//new transaction
					// The -1 sentinel means no invoice has been seen yet, so nothing is flushed on
					// the first row.
					if(no != -1){//add for the previous invoice number
						result.add(artrans);
					}
					no = id;
					artransaction = new ARTransaction(-1);
					artransaction.setInvoiceNumber(id);
					artransaction.setTotalAppliedAmount(rs.getDouble(2));
					artransaction.setAmount(rs.getDouble(3));
					artransaction.setID(rs.getLong(4));
					artransaction.setArtransactionDate(rs.getDate(5));
					artransaction.setDebitCredit(rs.getString(6));
					artransaction.setARTransactionType(new ARTransactionType(rs.getLong(7)));
					// debitcredit vaut D par definition
					id = rs.getLong(8);
					if(rs.wasNull()){
						artransaction.setRoute(null);
					}else{
						artransaction.setRoute(new Route(id));
					}
					artransaction.setPaymenttype(rs.getInt(9));
					artransaction.setRemitIdentification(rs.getString(10));
					artransaction.setIsOpen_YN(("Y".equals(rs.getString(11))));
					id = rs.getLong(13);
					if(rs.wasNull()){
						artransaction.setInvoiceHeader(null);
					}else{
						artransaction.setInvoiceHeader(new InvoiceHeader(id));
					}
					// The discount starts at zero so that follow-up rows can add to it.
					artransaction.setDiscount(0);
			    	// The type number is copied onto the type object because only the id was set
			    	// by the constructor.
			    	artransaction.getARTransactionType().setTypeNumber(rs.getInt(14));
			    	artrans = artransaction;
				}else{//other lines (discounts) for the same invoice
					typeNo = rs.getInt(14);
					amount = rs.getDouble(3);
					// The transaction keeps the amount and id of the largest row seen for the
					// invoice. For example, rows of 80 then 100 leave amount 100 and the id of the
					// second row.
					if(artrans.getAmount() < amount){
						artrans.setAmount(amount);
						artrans.setID(rs.getLong(4));
					}
					// A type 1 row sets the reported date. Any other type adds its applied amount
					// (column 2) to the discount, so two rows applying 5 and 3 give a discount of
					// 8.
					if(typeNo == 1){
						artrans.setArtransactionDate(rs.getDate(5));
					}else{
						artrans.setDiscount(artrans.getDiscount() + rs.getDouble(2));
					}
				}
			}
			// Only the last invoice is flushed here, because the loop adds a transaction only when
			// the next invoice begins. On an empty result artrans still has id -1 and nothing is
			// added.
			if(artrans.getID() > 0){//add the last element
				result.add(artrans);
			}
			return result;			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		// Reached only after the exception handler returns. The caller then gets null if the
		// failure came before the list was created, or a partly filled list if it came during the
		// loop.
		return result;		
	}

	/**
	 * Loads the open credits of a bill-to customer, restricted to type number 5 or non-predefined
	 * types, and keeping only rows that are their own original transaction. If memoryImpr is set,
	 * the linked objects are built as DTOs instead of business objects.
	 */
	@Override
	public ArrayList getOpenCreditARTransactions(long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{
			String sqlStatement = "select a.invoicenumber, a.totalappliedamount, a.amount, " +
					" a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id, " +
					" a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, " +
					" a.artransactiontype_id, a.currency_id, " +
					" a.route_id, a.paymenttype, a.remitidentification, " +
					" null, a.remark, null, a.timestamp, " +
					" a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, a1.typenumber, " +
					getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE",
							String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, " +
					" remitbatch.batchnumber,currency.invoiceamountdecimals " +
					",a1.predefined, " +
					" a.isopen_yn " +
					"from artransaction a\n" +
					"  left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id,\n" +
					" artransactiontype a1, currency\n" +
					" where a.debitcredit = 'C'\n" +
					"   and a.billtocustomer_link_id = ? \n" +
					"   and a.currency_id = currency.currency_id\n" + 	
					"   and a.artransactiontype_id = a1.artransactiontype_id\n" + 				
					(allBu ? " " : "and a.businessunit_id = ?   ") +
					"   and (a1.typenumber = 5 or a1.predefined = 'N') \n" +
					"   and a.artransaction_id = a.originaltransaction_id\n" +
					"   and a.isopen_yn = 'Y' " +
					" order by a.artransaction_id ";
			stmt = con.prepareStatement(sqlStatement);
			// idx tracks the next bind position because the number of parameters depends on allBu.
			int idx = 1;
			stmt.setLong(idx++, customerLinkID);
			if(!allBu){
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			result = new ArrayList();
			int typeNo = 0;
			long currentID = -1;
			while (rs.next()){
				typeNo = rs.getInt(22);
				ARTransaction artransaction = new ARTransaction(-1, null);
				artransaction.setInvoiceNumber(rs.getLong(1));
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(rs.getLong(4));
				if(memoryImpr){
					DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");
					artransaction.setBusinessUnit(bu);
				}else{
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				}
				if(memoryImpr){
					DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
					artransaction.setBillToCustomerLinK(billCustomer);
				}else{
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				}
				// currentID is reused for every nullable column, and wasNull always refers to the
				// getter just called. Each null check must therefore stay directly after its own
				// read.
				currentID = rs.getLong(7);
				if(rs.wasNull()){
					artransaction.setDelToCustomerLink(null);
				}else{
					if(memoryImpr){
						DTOCustomer delCustomer = new DTOCustomer(currentID);
						artransaction.setDelToCustomerLink(delCustomer);
					}else{
						artransaction.setDelToCustomerLink(new CustomerLink(currentID));
					}
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				currentID = rs.getLong(10);
				artransaction.setARTransactionType(new ARTransactionType(currentID));
				artransaction.setCurrency(new Currency(rs.getLong(11), false));
				currentID = rs.getLong(12);
				if(rs.wasNull()){
					artransaction.setRoute(null);
				}else{
					if(memoryImpr){
						DTORoute route = new DTORoute(currentID, 0);
						artransaction.setRoute(route);
					}else{
						artransaction.setRoute(new Route(currentID));
					}
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				currentID = rs.getLong(20);
				if(rs.wasNull()){
					artransaction.setRemitBatch(null);
				}else{
					artransaction.setRemitBatch(new RemitBatch(currentID, false));
				}
				currentID = rs.getLong(21);
				if(rs.wasNull()){
					artransaction.setInvoiceHeader(null);
				}else{
					if(memoryImpr){
						DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(currentID);
						artransaction.setInvoiceHeader(invoiceHeader);
					}else{
						artransaction.setInvoiceHeader(new InvoiceHeader(currentID));
					}
				}
				artransaction.setDiscount(0d);
				ArrayList allDescriptions = new ArrayList();
				// Only the description in the session language is loaded, stored under the 'U'
				// kind.
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				// The batch number comes from a left outer join, so it is set only when a remit
				// batch id was present.
				if(artransaction.getRemitBatch() != null){
					artransaction.getRemitBatch().setBatchNumber(rs.getLong(24));
				}
				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(25));
				result.add(artransaction);
			}
			return result;			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(rs, stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;		
	}
	
	

	/**
	 * Uses the language of the current session for the type descriptions.
	 */
	@Override
	public ArrayList getCreditsForDebit(long arTransactionID) throws ServerArchipelException {
		return getCreditsForDebit(arTransactionID, getSession().getCurrentLanguage().getID());
	}

	/**
	 * Returns one cash application per credit applied to the given debit transaction. Each entry
	 * carries its credit transaction, which includes the type descriptions and the bill-to
	 * customer number and name.
	 */
	@Override
	public ArrayList getCreditsForDebit(long arTransactionID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{
			String sqlStatement = " select a.invoicenumber,\n" +
					"       a.totalappliedamount ,\n" +
					"       a.amount,\n" +
					"       a.artransaction_id,\n" +
					"       a.businessunit_id,\n" +
					"       a.billtocustomer_link_id,\n" +
					"       a.deltocustomer_link_id,\n" +
					"       a.artransactiondate,\n" +
					"       a.debitcredit,\n" +
					"       a.artransactiontype_id,\n" +
					"       a.currency_id,\n" +
					"       a.route_id,\n" +
					"       a.paymenttype,\n" +
					"       a.remitidentification,\n" +
					"       null,\n" +
					"       a.remark,\n" +
					"       null,\n" +
					"       a.timestamp,\n" +
					"       a.systemuser_id,\n" +
					"       a.remitbatch_id,\n" +
					"       a.invoiceheader_id,\n" +
					"       a1.typenumber,\n" +
					getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(languageID)) + " DESCR, " +
					"       a1.factorydescription " + 
					"       " +			
					",c.customernumber,\n" +
					"       c.name, " +
					"       ca.cashapplication_id, ca.applydate,\n" +
					"       ca.amount,\n" +
					"       ca.unapplied_yn," +
					"       ca.applytimestamp,\n" +
					"       ca.applysystemuser_id,\n" +
					"       ca.unapplydate,\n" +
					"       ca.unapplysystemuser_id,\n" +
					"       ca.unapplytimestamp,\n" +
					"       ca.origin \n" +
					"  from artransaction a \n" +
					"  left outer join customer_link c on c.customer_link_id =\n" +
					"                                     a.billtocustomer_link_id,\n" +
					" artransactiontype a1, cashapplication ca\n" +
					" where a.debitcredit = 'C'\n" +
					"   and a.artransactiontype_id = a1.artransactiontype_id\n" + 	
					"   and a.artransaction_id = ca.creditartransaction_id" +
					"   and ca.debitartransaction_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();
			result = new ArrayList();
			long currentID = -1;
			ARTransaction artransaction = null;
			while (rs.next()){
				CashApplication ca = new CashApplication(-1);
				artransaction = new ARTransaction(-1);
				artransaction.setInvoiceNumber(rs.getLong(1));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				currentID = rs.getLong(4);
				artransaction.setID(currentID);
				// Columns 15 and 17 are selected as null placeholders and are skipped, which keeps
				// the numbering here in step with the other queries of this class.
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				currentID = rs.getLong(7);
				if(rs.wasNull()){
					artransaction.setDelToCustomerLink(null);
				}else{
					artransaction.setDelToCustomerLink(new CustomerLink(currentID));
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
				artransaction.setCurrency(new Currency(rs.getLong(11)));
				currentID = rs.getLong(12);
				if(rs.wasNull()){
					artransaction.setRoute(null);
				}else{
					artransaction.setRoute(new Route(currentID));
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				currentID = rs.getLong(20);
				if(rs.wasNull()){
					artransaction.setRemitBatch(null);
				}else{
					artransaction.setRemitBatch(new RemitBatch(currentID));
				}
				currentID = rs.getLong(21);
				if(rs.wasNull()){
					artransaction.setInvoiceHeader(null);
				}else{
					artransaction.setInvoiceHeader(new InvoiceHeader(currentID));
				}
				artransaction.setDiscount(0d);
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
		    	artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
		    	artransaction.getARTransactionType().setFactoryDescription(rs.getString(24));
		    	// The customer columns come from a left outer join, so for a missing customer link
		    	// row this reads 0 and null.
		    	artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(25));
		    	artransaction.getBillToCustomerLinK().setName(rs.getString(26));
		    	// CASH APPLICATION
		    	int idx = 27;
				ca.setID(rs.getLong(idx++));
				ca.setApplyDate(rs.getDate(idx++));
				ca.setAmount(rs.getDouble(idx++));
				// Only a value of Y, in any letter case, marks the application as unapplied.
				ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				ca.setApplyTimestamp(rs.getTimestamp(idx++));
				ca.setApplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyDate(rs.getDate(idx++));
				ca.setUnapplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
				ca.setOrigin(rs.getByte(idx++));
		    	ca.setCreditARTransaction(artransaction);
		    	result.add(ca);
			}
			return result;			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(rs, stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;		
	}

	/**
	 * Uses the business unit of the current session.
	 */
	@Override
	public ArrayList getDebitsForCredit(long paymentID, long custID, String remitID, Date date) throws ServerArchipelException {
		return getDebitsForCredit(paymentID, custID, remitID, date, getSession().getCurrentBusinessUnit().getID());
	}

}
