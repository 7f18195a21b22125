/*
 * Turns an existing invoice into a credit invoice whose billing-measure product lines are rebuilt,
 * flagging the entities as from-in-advance-to-in-arrear. validateCustomerAndLogInfo stores the
 * source invoice. createInvoiceHeaderObject reloads that invoice and makes a credit copy, which
 * becomes the new header with the debtor as customer. doGenerateInvoiceLines credits the source's
 * product lines into that header, and saveInvoiceHeaderAndLines creates it without splitting.
 * Because the stored source invoice and the inherited invoiceHeader field are shared, validation
 * must run before header creation, and header creation before line generation.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.rent.InvoiceLineRentRqa;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorFromAdvanceInArrear extends AbstractCustomerInvoiceGenerator<InvoiceHeader> {

	private IPDAddress pdAddress;
	private IPDLanguage pdLanguage;
	
	/**
	 * Source invoice being credited. It is set by validateCustomerAndLogInfo and read by header
	 * creation, header loading and getComment, which throw NullPointerException if it is still
	 * null.
	 */
	private InvoiceHeader originalInvoiceHeader;

	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, 	ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
	}

	@Override
	protected void resetInvoiceEntities() {
	}
	
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, 
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException { 
		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		// Only a header that received lines is saved; the entities flag is set first. A header
		// without lines gives null.
		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
			invoiceEntities.setFromInAdvToInArrear(true);
			return ihc.createInvoiceNoSplit(this, parameters, invoiceHeader, false);
		}
		return null;
	}//saveInvoiceHeaderAndLines
	
	
	@Override
	protected boolean validateCustomerAndLogInfo(InvoiceHeader po, Customer customer, java.sql.Date invoiceDate) throws ServerArchipelException {
		originalInvoiceHeader = po;
		return true;
	}//validateCustomerAndLogInfo

	@Override
	protected void doGenerateInvoiceLines(InvoiceHeader po) throws ServerArchipelException {
		InvoiceHeader originalInvoiceHeader = po;
		
		ArrayList invoiceLines = originalInvoiceHeader.getInvoiceLines();
		ProductListPerCustomer plpc;
		
		if(invoiceLines != null) {
			boolean otherBM = false;
			ArrayList invoiceLinesOtherBM = new ArrayList();
			
			for (Iterator it = invoiceLines.iterator(); it.hasNext();) {
				InvoiceLine crtIl = (InvoiceLine)it.next();
				// sub types 7 and 8: billing measure lines
				if ((crtIl instanceof InvoiceLineProduct) && ( (crtIl.getInvoiceLineSubType() == 7L) 
						|| (crtIl.getInvoiceLineSubType() == 8L))) {
					
					//it gets the InvoiceLineDetails		
					ArrayList oldInvoiceLineDetails = crtIl.getAllInvoiceLineDetails();
					// Each matching line is moved onto the new credit header before its details
					// are copied. Lines that are not products with sub type 7 or 8 are skipped
					// entirely.
					crtIl.setInvoiceHeader(invoiceHeader);
					if ((oldInvoiceLineDetails != null) && (oldInvoiceLineDetails.size() > 0)) {
						// When details exist, credit copies of them are made against the new
						// header. The rent RQA builder then creates fresh lines from these copies,
						// using product settings taken from the old line.
						ArrayList allInvoiceLineDetails = InvoiceHeader.makeCreditInvoiceLineDetails(crtIl.getAllInvoiceLineDetails(), invoiceHeader);
						
						//the product info is set to a product list per customer object
						plpc = addPLPCInfo(crtIl);	
	
						InvoiceLineRentRqa ilrentRQA = Main.getBean(InvoiceLineRentRqa.class);
						ilrentRQA.createInvoiceLines(invoiceHeader, plpc, allInvoiceLineDetails, null, false);
					} else {
						otherBM = true;
						invoiceLinesOtherBM.add(crtIl);
					}
				}
			}
			// Lines without details are credited as whole lines: the header's line list is
			// replaced by their credit copies, and the entities are flagged.
			if (otherBM) {
				getInvoiceEntities().setFromInAdvToInArrear(true);
				invoiceHeader.setInvoiceLines(InvoiceHeader.makeCreditInvoiceLines(invoiceLinesOtherBM, true));
			}
		}
	}
		
	/**
	 * Copies the product, size, finishing, billing and soil-count settings, plus the line's code
	 * and description, into a fresh ProductListPerCustomer for the line builder.
	 */
	private ProductListPerCustomer addPLPCInfo(InvoiceLine crtIl) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setProduct(((InvoiceLineProduct)crtIl).getProduct());
		plpc.setSizeDefinition(((InvoiceLineProduct)crtIl).getSizeDefinition());
		plpc.setFinishingMethod(((InvoiceLineProduct)crtIl).getFinishingMethod());
		plpc.setCustomCode(crtIl.getCode());
		plpc.setCustomDescription(crtIl.getDescription());
		plpc.setBillingMethod(((InvoiceLineProduct)crtIl).getBillingMethod());
		plpc.setSoilCountMethod(((InvoiceLineProduct)crtIl).getSoilCountMethod());
		return plpc;
	}//addPLPCInfo
		
	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer cu, 
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		//It creates the credit invoice as a credit copy of the original invoice
		pdInvoiceHeader.load(originalInvoiceHeader);
		// The source invoice is reloaded from storage first, so the credit copy reflects its
		// stored state. The copy then gets the status looked up under "1".
		invoiceHeader = originalInvoiceHeader.makeCreditCopy(false);
		
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		
//LOAD HEADER INFO *****************************************************************************
		loadInvoiceHeaderInfo();
		return invoiceHeader;
	}//createInvoiceHeaderObject
	
	private void loadInvoiceHeaderInfo() throws ServerArchipelException {
		// The comment ends with the number carried by the credit copy, which is read here before
		// it is overwritten with -999 below.
		invoiceHeader.setInvoiceComments(getComment() + " " + invoiceHeader.getInvoiceNumber());
		
	//the customer and his address	
		Customer customer = new Customer (originalInvoiceHeader.getCustomer().getID());
		pdCustomer.loadInfo(customer);
		
		pdAddress.loadInfo(customer.getVisitAddress());
		
		Customer cust = new Customer (originalInvoiceHeader.getDebtor().getID());
		pdCustomer.loadCustomerInfoForInvoice(cust);
		
		invoiceHeader.setCustomer(cust);
		// The customer's invoice address is preferred, with the debtor's as fallback; if both are
		// null, the header gets a null address.
		Address invAddress = customer.getInvoiceAddress(); 
		if (invAddress == null) {
			invAddress = cust.getInvoiceAddress();
		}
		if (invAddress != null) {
			pdAddress.loadInfo(invAddress);
		}//if
		invoiceHeader.setAddress(invAddress);
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
		invoiceHeader.setDebtor(cust.getDebtor());
		
		invoiceHeader.setInvoiceNumber(-999L);
		invoiceHeader.setInvoiceLines(null);
		//the invoice lines will be created after...
	}//loadInvoiceHeaderInfo
	
	@Override
	protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
		// No collections are provided; callers get null.
		return null;
	}//collect
	
	private String getComment() throws ServerArchipelException {
		String commInCustLang = null;
		//take the comment in the customer's language
		Language lang = (originalInvoiceHeader.getCustomer() == null || originalInvoiceHeader.getCustomer().getLanguage() == null) ? null :
			new Language(originalInvoiceHeader.getCustomer().getLanguage().getID());
        if (lang != null) {
        	pdLanguage.loadInfo(lang);
	        // Expects a language code of at least five characters, such as "ab_CD". The first two
	        // characters become the lowercase language and positions 3 and 4 the uppercase
	        // country; a shorter code throws StringIndexOutOfBoundsException.
	        String langCode = lang.getCode().substring(0,2).toLowerCase();
			String country = lang.getCode().substring(3,5).toUpperCase();
			ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res",new Locale(langCode, country));
			if (myResources != null) {
				commInCustLang = myResources.getString("txtCreditComment");
			}
		}
		// Falls back to the default bundle res when the customer has no language or the localized
		// text is null or blank.
		if (commInCustLang == null || commInCustLang.trim().equals("")){
			commInCustLang = res.getString("txtCreditComment");
		}//if
		return commInCustLang;
	}
	
}//class
