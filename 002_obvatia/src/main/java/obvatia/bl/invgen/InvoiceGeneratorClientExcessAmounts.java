/*
 * Generates invoices for customers' client excess amounts, one customer per doGenerate call, as a
 * prototype-scoped bean on top of AbstractInvoiceGenerator. initializeFixedData loads a map from
 * each customer to that customer's invoices, makes the map's keys the persistent objects to
 * process, sizes the progress bar from the map's entries and writes the log header. doGenerate
 * looks up the given customer in that map and hands the list, with invoice type 7, to a
 * CustomerInvoiceGeneratorClientExcess bean. The other overridden hooks return null or true, or do
 * nothing.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorClientExcess;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceGeneratorClientExcessAmounts extends AbstractInvoiceGenerator<Customer>{

	protected static final String DASH = "-";
	protected static final char DASH_CH = '-';
	protected HashMap invoicesPerCustomer;
	
	@Override
	protected List<?> collect(Customer po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		
		return null;
	}

	@Override
	protected boolean validateParameters(Customer obj)
			throws ServerArchipelException {
		return true;
	}

	@Override
	protected void initializeFixedData(List<Customer> inputParams,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		
		// doGenerate reads this map with get(po), so it relies on this step having filled
		// invoicesPerCustomer first.
		invoicesPerCustomer =  pdCustomer.getInvoicesPerCustomerForClientExcessAmount((ArrayList)inputParams);
		// On a null or empty map the bar and inputPersistentObjects are left as they were, but the
		// log header is still written below.
		if(invoicesPerCustomer != null && invoicesPerCustomer.size() > 0){
			setNoOfUnitsBar(invoicesPerCustomer.values().size());
			// The customers to process are exactly the map's keys.
			inputPersistentObjects = new ArrayList(invoicesPerCustomer.keySet());
		}
		initialLogMessages();
		
	}
	
	private void initialLogMessages() {
		writeProcessLOG(res.getString("logClientExcessAmountInvoices"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(Calendar.getInstance().getTime());
		writeProcessLOG(res.getString("logDateTime") + hlp);
		writeProcessLOG(res.getString("logUser") + session.getSysUserProfile().getName());
		writeProcessLOG(ABSUtil.RightPad("",60,' '));
		// Write header
		String lString = ABSUtil.RightPad(res.getString("logCustomer"),10,' ');
		lString += ABSUtil.RightPad("",5,' ');
		lString += ABSUtil.RightPad("",16,' ');
		lString += ABSUtil.RightPad("",5,' ');
		lString += ABSUtil.RightPad(res.getString("logInvoiceDate"),12,' ');
		lString += ABSUtil.RightPad("",5,' ');
		lString += ABSUtil.RightPad(res.getString("logAmount"),8,' ');
		writeProcessLOG(lString);
		// Padding a single dash with dashes yields a 60-character rule under the header.
		writeProcessLOG(ABSUtil.RightPad(DASH,60,DASH_CH));
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(
			Customer obj) throws ServerArchipelException {
		
	}

	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj)
			throws ServerArchipelException {
		
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer po) throws ServerArchipelException {
		
		CustomerInvoiceGeneratorClientExcess cigCE =  Main.getBean(CustomerInvoiceGeneratorClientExcess.class);
		// The child generator gets this customer's invoices through the shared invoiceEntities
		// rather than through its parameters.
		invoiceEntities.setInvoicesForClientExcessAmounts((ArrayList)invoicesPerCustomer.get(po));
		cigCE.setParentAbstractInvoiceGenerator(this);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(po);
		custParams.setInvoiceType(7);
		cigCE.setGlobalParam(invoiceParametersForGlobalUseDTO);
		cigCE.doGenerate(po, invoiceEntities, custParams);
		return null;
	}
	
	
	@Override
	public boolean initializeGeneralData(
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {
		return true;
	}
}
