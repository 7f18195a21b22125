package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction 
{
	
	@Override
	public ArrayList getRevenueInvoices(long invoiceID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		InvoiceHeader ih = null;
		ARTransaction ar = null;
		boolean isClient = false;
		int settingInternalBU = 0;
		try {
			// A failure reading the setting is only logged and treated as 0, so the query falls
			// back to the form without the sales area join and columns.
			settingInternalBU = AppServer.getIntSettingValue("INTERNALBUSINESSUNIT");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting INTERNALBUSINESSUNIT");
			settingInternalBU = 0;
		}
		try {
			String sqlStatement = "select ar.artransaction_id,\n" +
					"       ar.artransactiondate,\n" +
					"       ar.client_link_id,\n" +
					"(select bu.code from businessunit bu where bu.businessunit_id = ar.processbusinessunit_id)," +
					"        ih.billtocustomer_link_id,\n" +
					"       ih.billtocustomernumber,\n" +
					"       ih.deltocustomer_link_id,\n" +
					"       ih.deltocustomernumber,\n" +
					"       (select bu.code\n" +
					"          from businessunit bu\n" +
					"         where bu.businessunit_id = ar.businessunit_id),\n" +
					"       clientbi.debtornumber,\n" +
					"       debtor.legacycustomernumber,\n" +
					"       debtor.taxable,\n" +
					"       debtor.country_id,\n" +
					"       ih.invoicedate,\n" +
					"       ih.paythisamount,\n" +
					"       cc.code,\n" +
					"       cc.invoiceamountdecimals,\n" +
					"       payterm.paymentterms_id,\n" +
					"       payterm.code,\n" +
					"       (case\n" +
					"         when ar.client_link_id is not null and cat.creditsqueezeperc > 0 then\n" +
					"          cat.creditsqueezeperc\n" +
					"         else\n" +
					"          (case\n" +
					"         when cbi.creditsqueezeperc > 0 then\n" +
					"          cbi.creditsqueezeperc\n" +
					"         else\n" +
					"          payterm.paymentdiscount\n" +
					"       end) end),\n" +
					"       p.discountdays,\n" +
					"       p.discountdays2,\n" +
					"       p.netpaymentdays,\n" +
					"       payterm.discountdays,\n" +
					"       payterm.discountdays2,\n" +
					"       payterm.netpaymentdays,\n" +
					"       (case\n" +
					"         when cat.invoiceto <> 0 and ar.client_link_id is not null then\n" +
					"          clientbi.paymenttype\n" +
					"         else\n" +
					"          debtor.paymenttype\n" +
					"       end),\n" +
					"       ih.splitupcode,\n" +
					"       ih.splitupdescription,\n" +
					"       ih.startdate,\n" +
					"       ih.enddate,\n" +
					"       ih.invoicetype,\n" +
					"       (select b.code\n" +
					"          from businessunit b\n" +
					"         where b.businessunit_id =\n" +
					"               (select cust.defaultbusinessunit_id\n" +
					"                  from customer cust\n" +
					"                 where cust.customer_id = ih.deltocustomer_link_id))\n"  
					+ (settingInternalBU == 1 ?  ", sa.salesarea_id, sa.code " : "") +
					"  from invoiceheader       ih,\n" +
					(settingInternalBU == 1 ? " salesarea sa, customer            delto, " : "") +
					"       currency            cc,\n" +
					"       customer            debtor,\n" +
					"       customerbillinginfo cbi,\n" +
					"       paymentterms        payterm,\n" +
					"       artransaction       ar\n" +
					"  left outer join clientbillinginfo clientbi on clientbi.client_id =\n" +
					"                                                ar.client_link_id\n" +
					"  left outer join clientinvoicecategory cat on cat.clientinvoicecategory_id =\n" +
					"                                               clientbi.clientinvoicecategory_id\n" +
					"  left outer join paymentterms p on p.paymentterms_id = cat.paymentterms_id\n" +
					" where ar.invoiceheader_id = ih.invoiceheader_id\n" +
					"   and ih.billtocustomer_link_id = debtor.customer_id\n" +
					"   and cbi.customer_id = debtor.customer_id\n" +
					"   and cc.currency_id = ih.currency_id\n" +
					"   and payterm.paymentterms_id = cbi.paymentterms_id\n" +
					(settingInternalBU == 1 ? "  and ih.deltocustomer_link_id = delto.customer_id\n" +
					"  and delto.salesarea_id = sa.salesarea_id " : "")	+
					"   and ih.invoiceheader_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			//set input parameters
			stmt.setLong(idx++, invoiceID);

			rs = stmt.executeQuery();

			// At most one row is read, since the query filters on a single invoice header; an
			// unknown invoice gives an empty list.
			if (rs.next()) {
				idx = 1;
				ih = new InvoiceHeader(invoiceID);
				ar = new ARTransaction(rs.getLong(idx++));
				ar.setArtransactionDate(rs.getDate(idx++));
				long clientID = rs.getLong(idx++);
				// wasNull is checked after getLong because getLong returns 0 for SQL NULL; a null
				// client_link_id marks a transaction without a client, and isClient then decides
				// which later columns are read or skipped.
				if (!rs.wasNull()) {
					ar.setClientLink(new ClientLink(clientID));
					isClient = true;
					ih.setInvoiceHeaderClient(new InvoiceHeaderClient());
					ih.getInvoiceHeaderClient().setClient(new Client(clientID));
				}
				ar.setProcessBusinessUnitID(new BusinessUnit());
				ar.getProcessBusinessUnit().setCode(rs.getString(idx++));
				Customer debtor = new Customer(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++));
				ih.setBillToCustomer(debtor);
				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				ih.setCustomer(customer);
				ar.setBusinessUnit(new BusinessUnit());
				ar.getBusinessUnit().setCode(rs.getString(idx++));
				if (isClient) {
					ClientBillingInfo clientBI = new ClientBillingInfo();
					clientBI.setDebtorNr(rs.getLong(idx++));
					ih.getInvoiceHeaderClient().getClient().setBillingInfo(clientBI);
				} else {
					// Without a client link the client debtor number column is skipped, so idx
					// stays aligned with the select list for the columns that follow.
					idx++;
				}

				debtor.setLegacyCustomerNumber(rs.getString(idx++));
				debtor.setTaxable("Y".equals(rs.getString(idx++)));
				debtor.setCountry(new Country(rs.getLong(idx++)));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				Currency currency = new Currency();
				ih.setCurrency(currency);
				ih.getCurrency().setCode(rs.getString(idx++));
				ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				debtor.setCustomerBillingInfo(new CustomerBillingInfo());

				//set paymentterm
				debtor.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
				debtor.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));

				// The query picks this percentage in order: the client invoice category's credit
				// squeeze when the transaction has a client and it is above 0, else the customer
				// billing info's credit squeeze when above 0, else the payment term's payment
				// discount.
				debtor.getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
				if (isClient) {
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory());
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().setPaymentTerms(new PaymentTerms());
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays2(rs.getInt(idx++));
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
				} else {
					// The three client invoice-category payment term columns are skipped for
					// non-client transactions, keeping the column index in step with the query.
					idx++;
					idx++;
					idx++;
				}
				debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
				debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays2(rs.getInt(idx++));
				debtor.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
				// The query takes the payment type from the client billing info when the invoice
				// category's invoiceto is nonzero and a client is linked; otherwise it comes from
				// the debtor.
				debtor.setPaymentType(rs.getInt(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				ih.setSplitUpDesc(rs.getString(idx++));
				ih.setStartDate(rs.getDate(idx++));
				ih.setEndDate(rs.getDate(idx++));
				ih.setInvoiceType(rs.getInt(idx++));
				ih.getCustomer().setDefaultBU(new BusinessUnit());
				ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++));
				// The sales area id and code columns exist only when INTERNALBUSINESSUNIT is 1, so
				// they must be read last and only under the same condition that added them to the
				// select.
				if(settingInternalBU == 1) {
					SalesArea sa = new SalesArea(rs.getLong(idx++));
					sa.setCode(rs.getString(idx++));
					customer.setSalesArea(sa);
				}
				ar.setInvoiceHeader(ih);
				all.add(ar);
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);	
			return all; 
		} finally {
			DbUtils.close(rs, stmt);
		}

		return all;
	}

	/**
	 * Returns false when the module lookup throws, so a failed lookup counts as no credit card
	 * interface.
	 */
	private boolean hasCreditCardInterface() 
	{
		boolean hasCreditCardInterface = false;
		try {
			hasCreditCardInterface = AppServer.getInstance().hasModule("CREDITCARDINTERFACE");
		} catch (Exception e) {
			hasCreditCardInterface = false;
		}
		return hasCreditCardInterface;
	}	
	
	@Override
	public void updateARTransWithClosingInfo(final long arTrans_ID, final String remark) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int idx = 1;

			// The REMARK assignment and its parameter are present only for a non-null remark, so a
			// null remark leaves the stored remark unchanged, and the parameter positions shift by
			// one.
			String sqlStatement = "update ARTRANSACTION \n" +
					"set " +
					(remark != null ? "    ARTRANSACTION.REMARK = ?,  \n" : " ") +
					"    ARTRANSACTION.TIMESTAMP = ?, ARTRANSACTION.SYSTEMUSER_ID = ? " +
					"where ARTRANSACTION.ARTRANSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;

			//set remark
			if (remark != null) {
				stmt.setString(idx++, remark);
			}

			//set timestamp
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			//set user_id
			stmt.setLong(idx++, getSysUserID());

			//set artransid
			stmt.setLong(idx++, arTrans_ID);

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



	@Override
	public void updateRemitBatchForARTrans(final long arTrans_ID, final long remitbatch_ID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int idx = 1;
			String sqlStatement =
					" update ARTRANSACTION \n" +
					"    set REMITBATCH_ID = ?, " +
					"        TIMESTAMP = ?, " +
					"SYSTEMUSER_ID = ? " +
					"   where ARTRANSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;

			//set remitbatch_ID - null allowed
			if (remitbatch_ID == -1) stmt.setNull(idx++, java.sql.Types.NUMERIC); else stmt.setLong(idx++, remitbatch_ID);

			//set timestamp
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			//set user_id
			stmt.setLong(idx++, getSysUserID());

			//set artransid
			stmt.setLong(idx++, arTrans_ID);

			//execute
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


	@Override
	public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID) throws ServerArchipelException {
		return getOpenDebitArtransForCCTAcceptPayment(invoiceHeader_ID, false);
	}
	/** 
	 * Loads the open debit AR transactions of an invoice, or of a statement when isStatement is set.
	 * 
	 * @param invoiceHeader_ID
	 * @param isStatement
	 * @return 	List<ARTransaction>
	 */	
	@Override
	public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID, final boolean isStatement) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays the empty immutable list if anything fails before the query runs, so callers get
		// an empty result on early errors.
		List<ARTransaction> al = Collections.emptyList();
		try {
			
			String from = "FROM ARTRANSACTION  A, " +
					"       CURRENCY, " +
					"       INVOICEHEADEREXTRAINFO IHEXTR, " +
					"       ARTRANSACTIONTYPE      ART " +
					(isStatement ? " ,STATEMENTLINE SL " : " ");
			
			String sqlStatement =
					" SELECT A.ARTRANSACTION_ID, " +
					"       A.ARTRANSACTIONDATE, " +
					"       A.DEBITCREDIT, " +
					"       A.CURRENCY_ID, " +
					"       CURRENCY.INVOICEAMOUNTDECIMALS, " +
					"       A.AMOUNT, " +
					"       A.INVOICENUMBER, " +
					"       A.ARTRANSACTIONTYPE_ID, " +
					"       art.typenumber, " +
					getCFsDescriptionSubSelect( "A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, " +
					"       A.ROUTE_ID, " +
					"       A.INVOICEHEADER_ID, " +
					"       IHEXTR.PAYMENTDISCOUNT, " +
					"       IHEXTR.DISCOUNTDAYS, " +
					"       A.PROCESSBUSINESSUNIT_ID, " +
					"       A.BUSINESSUNIT_ID, " +
					"       A.originaltransaction_id, " +
					"       A.paymenttype, " +
					"       (CASE " +
					"         WHEN (SELECT MIN(s.statementline_id) " +
					"                 FROM statementline s " +
					"                WHERE s.artransaction_id = a.artransaction_id) > 0 THEN " +
					"          (SELECT MIN(s.statementline_id) " +
					"             FROM statementline s, invoiceheaderextrainfo ihei " +
					"            WHERE s.artransaction_id = a.artransaction_id " +
					"              AND ihei.invoiceheader_id = a.invoiceheader_id " +
					"              AND getdatediff(SYSDATE, " +
					"                              (SELECT MIN(i.invoicedate) " +
					"                                 FROM invoiceheader i " +
					"                                WHERE i.invoiceheader_id = s.invoiceheader_id)) > " +
					"                  ihei.discountdays) " +
					"         ELSE -1 " +
					"       END) invoiceInEarlPpaymentterm, \n " +
					 "     A.TOTALAPPLIEDAMOUNT, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID \n" +
					from +
					" WHERE A.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
					"   AND A.ISOPEN_YN='Y' \n" +
					"   AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID " +
					"   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID " +
					 " ";
			
			if(!isStatement) {
				sqlStatement += " AND A.INVOICEHEADER_ID =  ? and A.AMOUNT > 0 \n" +
						" AND A.DEBITCREDIT = 'D' \n ";
			} else {
				sqlStatement += " AND SL.INVOICEHEADER_ID = ? \n" +
						" AND SL.ARTRANSACTION_ID = A.ARTRANSACTION_ID " + 
						" AND SL.DEBITCREDIT = 'D' "; 
				sqlStatement += " order by A.AMOUNT ASC ";
			}


			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			//set invoiceheader_id to select associated ARTRansactions
			stmt.setLong(idx++, invoiceHeader_ID);

			rs = stmt.executeQuery();
			al = new ArrayList<ARTransaction>();
			ARTransaction artransaction = null;
			idx = 1;
			while (rs.next()) {
				idx = 1;

				//ARTRANSACTION info
				long artrans_id = rs.getLong(idx++);
				artransaction = new ARTransaction(artrans_id);
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setCurrency(new Currency(rs.getLong(idx++)));
				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				// A NULL route id gives a null route rather than a Route with id 0.
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				} else {
					artransaction.setRoute(new Route(id, false));
				}

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else {
					artransaction.setInvoiceHeader(new InvoiceHeader(id));
				}

				// With no invoice header the payment discount and discount days columns are
				// skipped so the index stays aligned.
				if (artransaction.getInvoiceHeader() != null) {
					artransaction.getInvoiceHeader().setPaymentDiscount(rs.getDouble(idx++));
					artransaction.getInvoiceHeader().setPaymentDiscountDays(rs.getInt(idx++));
				} else {
					idx++; idx++;
				}

				artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				// the originalArtransactionID
				artransaction.setOriginalArtransaction(rs.getLong(idx++));
				//paymenttype
				artransaction.setPaymenttype(rs.getInt(idx++));
				//statement line past the discount term, -1 when the transaction has no statement line
				long statementlineID = rs.getLong(idx++);
				// True when the case column is NULL or -1; only a found statement line id marks
				// the transaction as outside the early payment term.
				artransaction.setInvoiceInEarlyPaymentTerm(rs.wasNull() || (statementlineID == -1) );
				//set totalAppliedAmount
				double totalAppliedAmount = rs.getDouble(idx++);
				// Applied amount holds the amount still open, e.g. amount 100.00 with 30.00 total
				// applied gives 70.00; a NULL total applied reads as 0, leaving the full amount.
				artransaction.setAppliedAmount(artransaction.getAmount() - totalAppliedAmount);
				artransaction.setTotalAppliedAmount(totalAppliedAmount);
				// get billToCustomerLink
				long billToCustID = rs.getLong(idx++); 
				if (!rs.wasNull()) {
					artransaction.setBillToCustomerLinK(new CustomerLink(billToCustID));
				} else  {
					artransaction.setBillToCustomerLinK(null);
				}
				// get delToCustomerLink
				long delToCustID = rs.getLong(idx++); 
				if (!rs.wasNull()) {
					artransaction.setDelToCustomerLink(new CustomerLink(delToCustID));
				} else  {
					artransaction.setDelToCustomerLink(null);
				}

				al.add(artransaction);
			}
			// The list is returned from inside the try so the finally block still closes the
			// result set and statement.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
}
