/*
 * Records the cash collected on an invoice as a credit shadow AR transaction and links it to AR
 * debit transactions through cash-application shadow rows. createPaymentTransForArTransShadow acts
 * only when cash was collected. It fills in and creates the shadow transaction, applies it to the
 * invoice's D1 transaction, adds one application for each apply-payment route transaction whose AR
 * transaction exists, and then stores the shadow. A failed create is logged and leaves the shadow
 * ID at -1, and the later steps check for that value before they act.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionShadow;
import obvatia.dal.billing.IPDCashApplicationShadow;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessPaymentTransForArTransShadow {
	/**
	 * An empty string means success in processApplyPaymentTrans; any other value is a user-facing
	 * error text.
	 */
	public static final String PROCESS_OK = "";
	private Session session = AppServer.getCurrentSession();
	ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
	// Necessary data objects
	IPDARTransaction pdARTransaction;
	IPDARTransactionShadow pdARTransactionShadow;
	IPDCashApplicationShadow pdCashApplicationShadow;
	IPDRouteTransaction pdRouteTransaction;

	/**
	 * The caller's billToCustomer, delToCustomer, arType and arTransShadow objects are modified in
	 * place, and arTransShadow receives the generated ID.
	 */
	public void createPaymentTransForArTransShadow(ProxyCallbackProgressListenerWithLogger proxyPL,boolean hasBlueMartiniModule, long arTransIDForInvoiceD1, CustomerLink billToCustomer, CustomerLink delToCustomer, ARTransactionType arType, long arTypeC5ID, RouteControl routeControl, ARTransaction arTrans, ARTransactionShadow arTransShadow, InvoiceHeader invoice) throws ServerArchipelException{
		if (invoice.getCashCollected() != 0) {
			createArShadowPaymentTrans(hasBlueMartiniModule,billToCustomer, delToCustomer, arType, arTypeC5ID, routeControl, arTransShadow, invoice);
			createCashApplicationShadowTrans(arTransIDForInvoiceD1,arTransShadow, invoice, null);

			// In these route transactions, number value 1 holds the AR transaction ID, and double
			// value 1 holds the amount to apply.
			List<RouteTransaction> routeControlTransactions = pdRouteTransaction.getApplyPaymentTransactionsForRoute(invoice);

			for(RouteTransaction routeTransaction : routeControlTransactions){
				if(pdARTransaction.getARTransactionByID(routeTransaction.getNumberValue1()) != null) {
					createCashApplicationShadowTrans(arTransIDForInvoiceD1,arTransShadow, invoice, routeTransaction);    		
				}
			}

			this.storeArTransShadowInfo(arTransShadow);
		}
	}
	private void storeArTransShadowInfo(ARTransactionShadow arTransShadow) throws ServerArchipelException{
		// An ID of -1 marks a failed create, and in that case nothing is stored.
		if (arTransShadow.getID() > -1) {
			pdARTransactionShadow.storeInfo(arTransShadow);
		}
	}

	/**
	 * Checks that the AR transaction referenced by number value 1 exists; if it does not, the
	 * message carries that ID.
	 */
	public String processApplyPaymentTrans(RouteTransaction routeTransaction) throws ServerArchipelException{
		String message = PROCESS_OK;
		if(pdARTransaction.getARTransactionByID(routeTransaction.getNumberValue1()) == null){
			message = resSettlement.getString("msgCompleteSettlement_44") +" "+ routeTransaction.getNumberValue1();
		}
		return message;
	}

	/**
	 * Fills the shadow as a credit ("C") of the collected cash, dated on the route's driving date,
	 * with type ID arTypeC5ID and the remit identification set to the check number or to
	 * "Settlement".
	 */
	public void createArShadowPaymentTrans(boolean hasBlueMartiniModule, CustomerLink billToCustomer, CustomerLink delToCustomer, ARTransactionType arType, long arTypeC5ID, RouteControl routeControl, ARTransactionShadow arTransShadow, InvoiceHeader invoice){
		arTransShadow.setBusinessUnit(invoice.getInvoiceBusinessUnit());
		billToCustomer.setID(invoice.getDebtor().getID());
		delToCustomer.setID(invoice.getCustomer().getID());						
		arTransShadow.setBillToCustomerLink(billToCustomer);
		arTransShadow.setDelToCustomerLink(delToCustomer);
		arTransShadow.setArtransactionDate(routeControl.getDrivingDate());
		arTransShadow.setDebitCredit("C");
		arType.setID(arTypeC5ID);
		arTransShadow.setArtransactionType(arType);
		arTransShadow.setCurrency(invoice.getCurrency());
		arTransShadow.setAmount(invoice.getCashCollected());
		arTransShadow.setRoute(routeControl.getRoute());
		if(invoice.getCheckNumber() == null){
			arTransShadow.setRemitIdentification("Settlement");
		}else{
			arTransShadow.setRemitIdentification(invoice.getCheckNumber());
		}
		// Payment type 2 applies only with the module flag, route number 1000 and layout "BM",
		// even when a check number exists; otherwise it is 1 with a check number and 0 without.
		if (hasBlueMartiniModule && (routeControl.getRoute().getRouteNumber() == 1000 && invoice.getFormLayoutCode().equals("BM"))){
			arTransShadow.setPaymentType(2);
		}else{
			if (invoice.getCheckNumber() == null){
				arTransShadow.setPaymentType(0);
			}else{
				arTransShadow.setPaymentType(1);
			}
		}
		arTransShadow.setTimestamp(new Timestamp(System.currentTimeMillis()));
		arTransShadow.setSystemUserID(session.getSysUserProfile().getID());
		arTransShadow.setExported(false);

		long arTransShadowID = createArTransactionShadowWithExtraLog( arTransShadow,  invoice);
		arTransShadow.setID(arTransShadowID);
	}

	public void createCashApplicationShadowTrans(long arTransIDForInvoiceD1,ARTransactionShadow arTransShadow, InvoiceHeader invoice, RouteTransaction routeTransaction) throws ServerArchipelException{
		CashApplicationShadow ca = new CashApplicationShadow();
		// Nothing is created when the pay amount is zero or the shadow is missing or failed to
		// create (ID -1).
		if(invoice.getPayThisAmount() != 0 && arTransShadow != null && arTransShadow.getID() > -1){
			ca.setCreditARTransactionShadow(arTransShadow);
			ca.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));
			// Without a route transaction, the amount is the smaller of pay amount and cash
			// collected (pay 80, cash 100 gives 80); with one, it is that transaction's double
			// value 1.
			ca.setAmount(routeTransaction == null ? (invoice.getPayThisAmount() < invoice.getCashCollected() ? invoice.getPayThisAmount() : invoice.getCashCollected()) : routeTransaction.getDoubleValue1());
			ca.setApplyDate(new java.sql.Date(System.currentTimeMillis()));
			ca.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
			ca.setApplySystemUserID(session.getSysUserProfile().getID());
			ca.setExportTimestamp(null);
			try {
				pdCashApplicationShadow.create(ca);
			}catch (Exception e) {
				java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
				// A fresh exception carries the invoice and business-unit details into the log,
				// while the caught exception is logged separately below; neither is rethrown.
				Exception exe = new Exception();
				if(invoice != null)ExceptionHandlerServer.handleWithLogOnly(exe ,"Error in creating cashApplicationShadow in complete settlement : " + date + " BusinessUnit_id : " + (session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID():-1)+" For invoice nr : " + invoice.getInvoiceNumber() + " invoice_id" + invoice.getID() + " invoice status" + (invoice.getStatus() != null ? invoice.getStatus().getID():-1));
				ExceptionHandlerServer.handleWithLogOnly(e ,"");
			}
		}
	}

	/**
	 * Returns the ID generated by the create call, or -1 after logging when the create throws.
	 */
	public long createArTransactionShadowWithExtraLog(ARTransactionShadow arTransShadow, InvoiceHeader invoice ){
		try {
			return pdARTransactionShadow.create(arTransShadow);
		}catch (Exception e) {
			java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
			Exception exe = new Exception();
			if(invoice != null)ExceptionHandlerServer.handleWithLogOnly(exe ,"Error in creating arTransactionShadow in complete settlement : " + date + " BusinessUnit_id : " + (session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID():-1)+" For invoice nr : " + invoice.getInvoiceNumber() + " invoice_id" + invoice.getID() + " invoice status" + (invoice.getStatus() != null ? invoice.getStatus().getID():-1));				
			ExceptionHandlerServer.handleWithLogOnly(e ,"");
			return -1;
		}
	}
}
