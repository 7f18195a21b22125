package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService
{
	private IPDStates pdStates;
	private IPDCityCounty pdCityCounty;
	private IPDTaxGroup pdTaxGroup;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDCustomer pdCustomer;
	private IPDSoilTicket pdSoilTicket;
	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDPackingNote pdPackingNote;
	private IPDProduct pdProduct;
	private IPDWearerInventory pdWearerInventory;

	/**
	 * Fills newInvoiceLine from invLine; both must be InvoiceLineProduct instances or the casts
	 * fail. The line type is fixed to type 8 and the new line copies the PLPC, product and pricing
	 * context of the source.
	 */
	public void fillPSFMInfoForInvoiceLine(InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException
	{
		 newInvoiceLine.setInvoiceHeader(((InvoiceLine)invLine).getInvoiceHeader());
		 newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(8));
		 newInvoiceLine.setInvoiceLineSubType(0);
		 // Custom code and description on the PLPC take precedence over the product's own.
		 newInvoiceLine.setCode(((InvoiceLineProduct)invLine).getPLPC().getCustomCode() != null ? ((InvoiceLineProduct)invLine).getPLPC().getCustomCode() :
			 														((InvoiceLineProduct)invLine).getPLPC().getProduct().getCode());
		 if(((InvoiceLineProduct)invLine).getPLPC().getCustomDescription() != null)
			 newInvoiceLine.setDescription(((InvoiceLineProduct)invLine).getPLPC().getCustomDescription());
		 else 
		 {
			 // Product description is loaded on demand only when it is missing for the session
			 // language.
			 if(((InvoiceLineProduct)invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null)
				 pdProduct.load(((InvoiceLineProduct)invLine).getPLPC().getProduct());
			 newInvoiceLine.setDescription(((InvoiceLineProduct)invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()).getDescription());
		 }
		 newInvoiceLine.setExtend(true);
		 newInvoiceLine.setDiscountPercentage(0);
		 
		 PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		 GenericPrice genericPrice = pdPrices.findPrice(3,
					    									((InvoiceLineProduct)invLine).getPLPC(), new Date(System.currentTimeMillis()));
		 if(genericPrice != null)
			 newInvoiceLine.setPrice(genericPrice.getPrice());
		 
		 pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());
		 // States, city and county tax authority are loaded only when present but still carrying
		 // an empty code.
		 if(newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode()))
			 pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
		 if(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null &&
					"".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))
			 pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());
		 if(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null &&
					"".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))
			 pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());
		 
		 ((InvoiceLineProduct)invLine).getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());
		 
		 // Source qty scaled by the PLPC's percentage, then rounded up by roundUpAutoReplQty, e.g.
		 // 7 billed at 30% gives 2.1 before rounding.
		 newInvoiceLine.setBilledQty(ABSUtil.roundUpAutoReplQty(invLine.getBilledQty() * ((InvoiceLineProduct)invLine).getPLPC().getSrcPercentageBilledQty()/100.0));
		 // Amount uses the price set above; if no price of kind 3 was found, the line keeps
		 // whatever price it already had.
		 newInvoiceLine.setAmount(ABSUtil.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
		 newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
		 if(invLine.getAdjustmentReason() != null)
		 {
			  // Remaining items are billed qty plus adjustment qty; the new line's adjustment is
			  // the scaled remaining count minus its own billed qty, so billed plus adjustment
			  // equals the scaled remaining total.
			  double noRemainingItems = ((InvoiceLineProduct)invLine).getBilledQty() + ((InvoiceLineProduct)invLine).getAdjustmentBilledQty();
			  long noSrcItems = ABSUtil.roundUpAutoReplQty(noRemainingItems * ((InvoiceLineProduct)invLine).getPLPC().getSrcPercentageBilledQty()/100.0);
			  newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());
			  // Adjustment amount is priced on billed plus adjustment qty, not on the adjustment
			  // alone, rounded to the customer currency's invoice decimals.
			  newInvoiceLine.setAdjustmentAmount(ABSUtil.round((newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty()) * newInvoiceLine.getPrice(),
							newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
		 }else
		 {
			 newInvoiceLine.setAdjustmentBilledQty(0);
			 newInvoiceLine.setAdjustmentAmount(0);
		 }
		 newInvoiceLine.setTaxGroup(pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(newInvoiceLine.getInvoiceHeader().getCustomer().getID(),
				 															((InvoiceLineProduct)invLine).getPLPC().getProduct().getID(),
				 															newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(), 
				 															newInvoiceLine.getInvoiceLineType().getID()));
		 String taxDefinition="";
			taxDefinition=AppServer.getStringSettingValue("TAXDEFINITION");
		 // Tax type comes from the line type except under EU, or under US for a non-taxable
		 // customer, where it is 0.
		 if(!taxDefinition.equals("EU") && (!taxDefinition.equals("US") || newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable()))
				 newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());
			 else  
			 	 newInvoiceLine.setTaxType(0);
		 
		  newInvoiceLine.setSubjectToMinimum(invLine.getInvoiceLineType().isIncludeInMinimumCalc());
		  newInvoiceLine.setRemark(null);
		  newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());
		 
		  newInvoiceLine.setTurnoverGroup(((InvoiceLineProduct)invLine).getProduct().getReplacementTurnoverGroup());
		  // Special charges are read after the line is filled, because they depend on its fields.
		  newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(newInvoiceLine));
		  
		  InvoiceLineProduct invLineProduct = (InvoiceLineProduct)invLine;
		  ((InvoiceLineProduct)newInvoiceLine).setPLPC(invLineProduct.getPLPC());
		  ((InvoiceLineProduct)newInvoiceLine).setProduct(invLineProduct.getPLPC().getProduct());
		  ((InvoiceLineProduct)newInvoiceLine).setFinishingMethod(invLineProduct.getPLPC().getFinishingMethod());
		  ((InvoiceLineProduct)newInvoiceLine).setSizeDefinition(invLineProduct.getPLPC().getSizeDefinition());
		  ((InvoiceLineProduct)newInvoiceLine).setProductListPerCustomer(new ProductListPerCustomer(invLineProduct.getPLPC().getID()));
		  ((InvoiceLineProduct)newInvoiceLine).setWeighingCategory(null);
		  ((InvoiceLineProduct)newInvoiceLine).setWearerEmployment(null);
		  ((InvoiceLineProduct)newInvoiceLine).setInventoryQty(0);
		  ((InvoiceLineProduct)newInvoiceLine).setInvoiceQtyColumn(0);
		  ((InvoiceLineProduct)newInvoiceLine).setDeliveredQty(0.0);
		  ((InvoiceLineProduct)newInvoiceLine).setProductGroup(invLineProduct.getProductGroup());
		  ((InvoiceLineProduct)newInvoiceLine).setAbusedQuantity(0);
		  ((InvoiceLineProduct)newInvoiceLine).setSoilQuantity(0);
		  ((InvoiceLineProduct)newInvoiceLine).setSoilCountMethod(0);
		  ((InvoiceLineProduct)newInvoiceLine).setDelayedEvenExchange(0);
		  ((InvoiceLineProduct)newInvoiceLine).setReplacementPrice(0.0);
		  ((InvoiceLineProduct)newInvoiceLine).setQtyOverUnderUse(0.0);
		  ((InvoiceLineProduct)newInvoiceLine).setPriceFactor(invLineProduct.getPriceFactor());
		  ((InvoiceLineProduct)newInvoiceLine).setBillingMethod(invLineProduct.getBillingMethod());
		  // Stamp and user are set last, for the current session.
		  newInvoiceLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
		  newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
	}
	
	/**
	 * Always refreshes the manual maintenance DB info before reading charges.
	 */
	public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		return getSpecialChargeCollection(invoiceLine, true);
	}
	
	public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException
	{
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		
		if(refresh)
			invoiceManualMaintenance.refreshDBInfoForManualIH();
		
		return invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine);
			
	}
	
	/**
	 * Cancels the header together with its added split-up invoices, frees their packing notes,
	 * deletes unrelated loans and soil tickets, and resets route control and finance charge info.
	 */
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException
	{
		ArrayList routeControls = new ArrayList();
		ArrayList addInvoices = null;
		if(invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null)
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderToCancel.getID(), invoiceHeaderToCancel.getCustomer().getID(), 
									   invoiceHeaderToCancel.getInvoiceDate(),
									   invoiceHeaderToCancel.getInvoiceFrequency().getID(), 
									   invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
		// The target header is always in the list, even without split-up invoices.
		if(addInvoices == null)
			 addInvoices = new ArrayList();
		 
		 addInvoices.add(invoiceHeaderToCancel);
		 
		 
		 
		 // Packing notes are collected and their invoice status updated before the headers are
		 // cancelled, while they still reference these invoices.
		 ArrayList packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(addInvoices);
		 pdPackingNote.updateInvoiceStatus(packingNotesIDs, true);
	 
		 Iterator it = addInvoices.iterator();
		 while(it.hasNext())
		 {
			 InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();
			 // Route controls are gathered without duplicates.
			 if(invoiceHeader.getRouteControl() != null && !routeControls.contains(invoiceHeader.getRouteControl()))
				 routeControls.add(invoiceHeader.getRouteControl());
		 
		 //delete unrelated loan items (if any)
			 long packingNoteID = -1;
			 // When no packing note of origin 5 exists, the lookup throws; packingNoteID stays -1
			 // and loan deletion is skipped.
			 try
			 {
			 	packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
			 }catch(ExhaustedResultSetException e)
			 {
				 
			 }
			 if(packingNoteID > 0)
			 {
				 PackingNote packingNote = new PackingNote(packingNoteID);
				 pdPackingNote.loadInfo(packingNote);
				 String referenceNumber = packingNote.getReferenceNumber();
				 // A blank reference number falls back to the invoice number when matching loans.
				 if(referenceNumber == null || referenceNumber.trim().equals(""))
					 referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber()); 
				 if(invoiceHeader.getCustomer() != null)
					 pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(), referenceNumber, invoiceHeader.getCustomer().getID());
			}
		 }
		 
		 // Status "IN"/"3" is resolved as the cancelled status for the session locale.
		 long cancelledStatusID = AppServer.getInstance().getStatusID("IN", "3",getSession().getLocale());
		 pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		 pdInvoiceHeader.cancelInvoiceHeader(addInvoices, cancelledStatusID);
		 // Only the target header's ID is used to clear credit links, delete soil tickets, update
		 // finance charges and update wearer inventory, not the added split-up invoices.
		 pdInvoiceLine.removeCreditInvoiceLineIDFromOriginalLines(invoiceHeaderToCancel.getID());
		 pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);
		 //delete soil tickets related to the invoice number
		 pdSoilTicket.deleteSoilTickets(invoiceHeaderToCancel.getInvoiceNumber());
		 if(pdInvoiceHeader.existsInvoiceLinesFinanceCharge(invoiceHeaderToCancel.getID()))
			 pdInvoiceHeader.updateFinanceChargeForCancel(invoiceHeaderToCancel);
		 
		 pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);
		 pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(invoiceHeaderToCancel.getID());
	}
	
	/**
	 * Credits the original header and, unless skipped, its split-up invoices; returns the ID from
	 * the last header processed, or -1 if none is.
	 */
	protected long addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException
	{
		ArrayList addInvoices = new ArrayList();
		boolean addSplitUp = true;
		
		//no split-up invoices are added when crediting a header that has a parent or a credited header
		if(createCreditInvoice && (originalInvoiceHeader.getParentInvoiceHeaderID() >= 0
							|| originalInvoiceHeader.getCreditedInvoiceHeader() != null))
				addSplitUp = false;
		 // With addSplitUp false, only the original header is credited.
		 if(originalInvoiceHeader.getSplitUpCode() != null && originalInvoiceHeader.getCustomer() != null  && addSplitUp)
			 addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(), originalInvoiceHeader.getCustomer().getID(), 
					   	 originalInvoiceHeader.getInvoiceDate(), originalInvoiceHeader.getInvoiceFrequency().getID(), 
					   	 originalInvoiceHeader.getInvoiceBusinessUnit().getID(), 
					   	 0, "2");
		 
		 if(addInvoices == null)
			 addInvoices = new ArrayList();
		 
		 // The original goes first, so the comment pattern is built from it before the split-ups
		 // are handled.
		 addInvoices.add(0, originalInvoiceHeader);
		 
		 long idIH = -1;
		 Iterator it = addInvoices.iterator();
		 String commentPattern = null;
		 String comment = null;
		 while(it.hasNext())
		 {
			 InvoiceHeader ih = (InvoiceHeader)it.next();
			 pdInvoiceHeader.load(ih);
			 //update invoice number for the invoice key field in the comment
			 if(originalInvoiceHeader.getSplitUpCode() != null && addSplitUp && invoiceComments != null && invoiceComments.get(0) != null)
			 {
			 if(originalInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber())
			 {
				 commentPattern = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), "XXX");
				 comment = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(ih.getInvoiceNumber()));
			 }else if(commentPattern != null)
				 comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
			 invoiceComments.set(0, comment);
			 }
			 idIH = addManualCreditInvoiceHeader(ih, restoreCutOff, createCreditInvoice, invoiceComments);
		 }
		 
		 return idIH;
	}
	
	/**
	 * Delegates with the last flag false.
	 */
	protected long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException
	{
		return addManualCreditInvoiceHeader(originalInvoiceHeader, restoreCutOff, createCreditInvoice, invoiceComments, false);
	}
	
}
