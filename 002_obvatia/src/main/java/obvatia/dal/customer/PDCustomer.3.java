package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	private boolean isAMM() {
		return CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	}
	
	/**
	 * A failure while reading the module list counts as the module being absent, so the create is
	 * not aborted.
	 */
	private boolean hasORS() {
		try {
			return (AppServer.getInstance().hasModule("ORS"));
		}
		catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasEasyCare() {
		 try {
		 	return (AppServer.getInstance().hasModule("EASYCARE"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasOneOffSpecialSizeCharge() {
		 try {
		 	return (AppServer.getInstance().hasModule("ONEOFFSPECIALSIZECHARGE"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasMerchandiseBuyOutCharge() {
		 try {
		 	return (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasContractManagement() {
		 try {
		 	return (AppServer.getInstance().hasModule("CONTRACTMANAGEMENT"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	/**
	 * Unlike the other module checks, a failure here is thrown to the caller.
	 */
	private boolean hasGuaranteedMinimumDelivery() throws ServerArchipelException {
		 	return (AppServer.getInstance().hasModule("GUARANTEEDMINIMUMDELIVERY"));

		}
	/**
	 * 
	 * Perform chores last second before creating the object 
	 * @param obj the object to be persisted in the DB
	 * @throws ServerArchipelException in case the transaction has to fail
	 */
	@Override
	protected void actionsBeforeCreatePO(Customer obj) throws ServerArchipelException {
		// Called with -1 as the customer id because the customer does not exist yet.
		checkCRMNumber(-1L, obj.getCrmCustomerNumber());
		genericCreate(obj.getMailAddress());
		genericCreate(obj.getVisitAddress());
		if (obj.getInvoiceAddress() == null) {
			obj.setInvoiceAddress(obj.getMailAddress());
		}
		// Runs also when the mail address was just copied in, so a customer with no invoice
		// address persists the mail address object a second time as its invoice address. Skipped
		// only when both are null.
		if (obj.getInvoiceAddress() != null) {
			genericCreate(obj.getInvoiceAddress());
		}

		// Falls back to the first default layout of type "IN"; if none is found or the lookup
		// fails, the delivery note layout is used, which may itself be null.
		if (obj.getInvoiceLayout() == null) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("type", 1, "IN", 9);
			sc.addCondition("defaultlayout", 1, "Y", 9);
			ArrayList layouts = null;
			try {
				layouts = genericGetAll(sc, FormLayout.class);
			} catch (Exception archipelEx) {
				// A failed lookup is only logged so the create still goes ahead with the fallback
				// layout.
				ExceptionHandlerServer.handleWithLogOnly(archipelEx,  "");
			}
			if (layouts != null && layouts.size() != 0) {
				FormLayout fl = (FormLayout)layouts.get(0);
				obj.setInvoiceLayout(fl);
			}
			else {
				obj.setInvoiceLayout(obj.getDeliveryNoteLayout());
			}
		}

	}
}
