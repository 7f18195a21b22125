package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the per-run fields below (flags,
 * column tables, log file) are not shared between concurrent invoice runs.
 */
@Deprecated 
@Service
@Scope("prototype")
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {
	/**
	 * Indexed by a product's invoice column; holds the line number that column's lines are matched
	 * against when garment rent specification is not 1.
	 */
	private int[] lineNoForColumn;
	/**
	 * Indexed by a product's invoice column; its text becomes the short description of every line
	 * merged under specification 2.
	 */
	private String[] descColumn;
	private ScheduledProcessLogFile logProcessing = null;
	private boolean hasChargeSpecialSize;
	private boolean isAUS;

	private boolean chargeReplacedProduct;
	
	private int changesPerWeekPricing;

	/**
	 * Appends rent lines for one product list entry and returns the new last line number. Every
	 * wearer inventory matched to this entry is removed from wearerInventories and added to
	 * processedWearerInventories, even when no line results, so a later call for another entry
	 * never bills it twice.
	 */
	private int createGarmentRentInvLinesPerPLPC(ProxyCallbackProgressListener proxyPL,
													  Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
													  List<WearerInventory> wearerInventories,													  
													  TaxGroup taxGroup, ArrayList specialCharges,
													  Hashtable custSpecChargeAmounts, int lastLineNumber, 
													  List<WearerInventory> processedWearerInventories, ArrayList deliveryNotes,
													  boolean isDeliveredQtyPerInventory,
													  List<WearerInventory> processedWearerInventoriesForDeliveredQty,
													  ArrayList notInvoicedReplacingWI
			)
		throws ServerArchipelException {
		// Null or empty input adds no lines and leaves the line counter unchanged.
		if (wearerInventories == null || wearerInventories.size() == 0)
			return lastLineNumber;

		// Garment rent specifications 3 and 5 are not billed here
		if ((customer.getGarmentRentSpecification() == 3 || customer.getGarmentRentSpecification() == 5)) {
			return lastLineNumber;
		}
		showDebugMessage(proxyPL, logProcessing, 5,
							"GRSPEC=" + customer.getGarmentRentSpecification() 
							+ " Product=" + plpc.getProduct().getID()
							+ ", Size=" + plpc.getSizeDefinition().getID()
							+ ", FinMethod=" + plpc.getFinishingMethod().getID());
						
		// These stay outside the loop: under specification 4 the dates of the last inventory
		// visited are reused after the loop for the rent stop description.
		Date tempStartDate = null;
		Date tempEndDate = null;	
		// Once set, stays true for every later line of this call, so each later line is created
		// with the swing suit flag too.
		boolean hasInvoicedSwingSuit = false;
		
		boolean isSetForCustomGarmentCharge = false;
		// The residual value scheme is loaded once here, before the loop, because the custom
		// garment charge lines created inside the loop rely on it.
		if (isInvoiceLineTypeDefined(34) && hasCustomGarmentCharge && customer.isCustomGarmentCharge()) {
			isSetForCustomGarmentCharge = true;
			if (plpc.getResidualValueScheme() != null)
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		}
		
		// Specifications 1 and 2 bill per wearer inventory; 1 adds a new line each time, 2 merges
		// lines of the same employment and product.
		if ((customer.getGarmentRentSpecification() == 1) 
			|| (customer.getGarmentRentSpecification() == 2)) {
						
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInventory = (WearerInventory) it.next();
				
				// Loss charge is calculated at invoice line creation time
    			wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), false));
				
				if (!lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod())) {
					continue;
				}

				// An inventory with nothing in circulation is skipped, except on invoice type 9
				// or, when isAUS is set, for billing method 1 or billing method 3 with inventory
				// billing type 2.
				if (wInventory.getCircInventory() == 0 && invoiceHeader.getInvoiceType() != 9 && !(isAUS && ((plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) || plpc.getBillingMethod() == 1))){
					continue;
				}
				
				// With replaced products charged, only flag "Y" or no flag goes on; "N" has
				// already been settled.
				if (chargeReplacedProduct && wInventory.getReplStillToBeCharged() != null && !wInventory.getReplStillToBeCharged().equals("Y"))
					continue;

				showDebugMessage(proxyPL, logProcessing, 6,
						"WInventory=" + wInventory.getID()
						+ " Product=" + wInventory.getProduct().getID()
						+ ", Size=" + wInventory.getSizeDefinition().getID()
						+ ", FinMethod=" + wInventory.getFinishingMethod().getID()
						+ ", winv.circ=" + wInventory.getCircInventory()
						+ ", winv.loss=" + wInventory.getLossChargedQty()
						+ ", winv.changes=" + wInventory.getChangesPerWeek());
				
				boolean considerLine = true;
				boolean hasTempRentStop = false;

				// This list holds replacing inventory IDs already processed; such an inventory was
				// accounted for through the item it replaced.
				if (notInvoicedReplacingWI.size() > 0) {					
					if (notInvoicedReplacingWI.contains(wInventory.getID())) {
						showDebugMessage(proxyPL, logProcessing, 6,
								"Not invoiced processed WI" + wInventory.getID());
						continue;
					}
				}
				
				// Check if there is an old discarded item
				if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
					// The replacing inventory is looked up here only to decide whether the old,
					// replaced quantity still has to be billed on this invoice.
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
					if (replWiID > 0) {
						//New replaced WI exists
						considerLine = notInvoicedReplacingWI.contains(replWiID); //only if is been processed
						
						if (!considerLine) {
							// A changed quantity (max inventory for method 3, changes per week for
							// method 1) clears the flag so the line is billed at the current
							// value; otherwise it is marked "N" and not billed again. Either way
							// the flag change is marked to be stored.
							if ((plpc.getBillingMethod() == 3
									&& ((wInventory.getMaxInventory() > 0 && wInventory.getOldMaxInventory() > 0 
										&& wInventory.getOldMaxInventory() != wInventory.getMaxInventory()))) 			 
								|| (plpc.getBillingMethod() == 1
										&& ((wInventory.getChangesPerWeek() > 0 && wInventory.getOldChangesPerWeek() > 0 
												&& wInventory.getChangesPerWeek() != wInventory.getOldChangesPerWeek())))
								) {
								wInventory.setReplStillToBeCharged(null);
								considerLine = true;
							} else {
								wInventory.setReplStillToBeCharged("N");
							}							
							
							wInventory.setStore_replStillToBeCharged(true);
						}
					}
				} else if (!chargeReplacedProduct) {
				 
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), true);
					
					showDebugMessage(proxyPL, logProcessing, 6,
							"    Found workorder for replacement " + replWiID+")");

					// A replacement exists and losses exceed circulation, e.g. 2 in circulation
					// and 3 loss charged gives -1, so the replaced item is left out.
					if (replWiID > 0 && ((wInventory.getCircInventory() - wInventory.getLossChargedQty()) < 0)) {
						
						showDebugMessage(proxyPL, logProcessing, 6,
								"Not invoiced replaced" + wInventory.getID());
						continue;
					}
					
					considerLine = invoiceHeader.getInvoiceType() == 9 || pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
					if (!considerLine)
						showDebugMessage(proxyPL, logProcessing, 6,
							"    WInv not considered because there is no unique or non unique item in circulation issued based on it");
				}	
				
				// Verify sufficient inventory in case of max changes per week
				if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1
					&& plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct) {
					// Check if there is inventory in circulation
					considerLine = (wInventory.getCircInventory() - wInventory.getLossChargedQty()) >= 0 || invoiceHeader.getInvoiceType() == 9;
					if (!considerLine) {
						showDebugMessage(proxyPL, logProcessing, 6,
								"    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
					} else {			
						considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
						if (!considerLine)
							showDebugMessage(proxyPL, logProcessing, 6,
								"    WInv not considered because there is no unique or non unique item in circulation issued based on it");										
					}
				}
				
				// Only companies who take into consideration this setting
				if (forCompanyWMU) {
					
					// tempStartDate and tempEndDate are overwritten for every inventory.
					tempStartDate = wInventory.getTemporaryRentStopStartDate();
					tempEndDate = wInventory.getTemporaryRentStopEndDate();
					
					// Check if rent stop applies on the invoice date
					if (tempStartDate != null && tempEndDate != null && 
							(ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0
							&& ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0))
						hasTempRentStop = true;
				}						
				
				boolean tempDelStopDefined = false;
				if (plpc.getBillingMethod() == 3) {
					// Only billing method 3 checks the per-distribution-point delivery stop; an
					// active stop drops the line completely.
					tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate());										
				}
				
				if (considerLine && !tempDelStopDefined) { 
					int billedQty = 0;
					int deliveredQty = 0;					
										
					// The delivered quantity per inventory, when given, is used instead of a scan
					// lookup for each line.
					if (isDeliveredQtyPerInventory) {
						deliveredQty = wInventory.getDeliveredQtyPerInventory();	
					} else {				
						deliveredQty = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(), invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, deliveryNotes);					
					}
					showDebugMessage(proxyPL, logProcessing, 6,
							"Delqty=" + deliveredQty);
					if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()) {
						// With a pending replacement, "Y" bills the old changes per week when
						// replaced products are charged, else nothing. The swing suit adds one
						// change.
						billedQty = "Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldChangesPerWeek() : 0) : wInventory.getChangesPerWeek();	
						// consider swing suit
						if(wInventory.getSwingSuitStatus() == 1) {
							billedQty++;
							hasInvoicedSwingSuit = true;
						}
						
						// rent billing for changes per week
						if (plpc.isChargeOverUse()) {							
							// Over-use raises the billed quantity to what was delivered, e.g. 3
							// changes per week with 5 delivered bills 5.
							if (billedQty < deliveredQty)
								billedQty = deliveredQty;
						}
					} else {					
						if (plpc.getInventoryBillingType() == 1)
							billedQty = invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0 ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty();
						else if (plpc.getInventoryBillingType() == 2) {
							billedQty = "Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldMaxInventory() : 0) : wInventory.getMaxInventory();
						}												
						// consider swing suit
						if(wInventory.getSwingSuitStatus() == 1 && plpc.getBillingMethod() == 1) {
							billedQty++;
							hasInvoicedSwingSuit = true;
						}					
					}

					// No rent is billed while a temporary delivery stop for rent is defined
					tempDelStopDefined = false;
					if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
						if (tempDelStopDefined)
							billedQty = 0;
					}
					
					//Retrieve price					
					double price = wInventory.getActualPrice() != null ? wInventory.getActualPrice().getPrice() : -999;
					if (price == -999) {
						if (plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5) {
						
							if (hasChargeSpecialSize) {
								// A copy with the wearer's size looks up the size billing group
								// price without changing the shared entry.
								ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
								plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
								GenericRentPrice grp = pdPrices.findRentPriceBySizeBillingGroup(plpcCopy, invoiceHeader.getInvoiceDate());
								if (grp != null) 
									price = grp.getPrice();
							} else
								price = plpc.getCurrentPriceValue(2);
						}
						
						// Prices per changes per week use the old changes per week while a
						// replaced product is still charged.
						if (plpc.getRentType(hasUnderUse) == 2) {
							//Get the price from the prices per changes per week
							GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2,
									chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek(),
									customer.getID(), plpc.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
									invoiceHeader.getInvoiceDate(), changesPerWeekPricing == 0, true);
							if (grp != null)
								price = grp.getPrice();
						}
					}
					double discount = plpc.getCurrentDiscountValue(2);

					//Check Invoice Line Data
					boolean dataOk = true; //Default value
					// Only specification 1 checks the data here; specification 2 lines go on
					// unless the rent stop rule below applies.
					if (customer.getGarmentRentSpecification() == 1) 									
						dataOk = checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber());
					// With a rent stop, skip the line if other wearer inventories exist for the employment in the stop period
					if (forCompanyWMU) {
						if (customer.getGarmentRentSpecification() == 2 && hasTempRentStop) {
							// Under a rent stop, if another wearer inventory exists for the
							// employment in the stop period, this line is dropped.
							if (pdWearerInventory.existsOtherWearerInvEmployment(wInventory.getWearerEmployment().getID(), invoiceHeader.getInvoiceDate(), tempStartDate, tempEndDate))
								dataOk = false;
						}
					}										
										
					if (dataOk) {
						loadSizeDefinitionFromList(wInventory.getSizeDefinition());
						updateStrDescription(wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
						
						// Only lines that pass the checks are recorded as using the delivered
						// quantity per inventory.
						if (isDeliveredQtyPerInventory)
							processedWearerInventoriesForDeliveredQty.add(wInventory); 
												
						InvoiceLineProduct prodInvLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], 
									invoiceHeader, plpc.getProduct(), wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
									forCompanyWMU && hasTempRentStop ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : plpc.getCustomDescription(),//Copy custom description from plpc
									plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, 
									deliveredQty,
									billedQty, 
									plpc.getBillingMethod() == 1 && "PCO".equals(AppServer.getInstance().getDatabaseCode()) ? (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory()) : (invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0 ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty()),
									deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
									taxGroup,									
									null,
									specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, hasInvoicedSwingSuit); 
				
						// A rent stop line is not extended.
						if (forCompanyWMU && hasTempRentStop) 
							prodInvLine.setExtend(false);						
							
						if (customer.getGarmentRentSpecification() == 1) {
							lastLineNumber++;
							prodInvLine.setLineNumber(lastLineNumber);
							invoiceHeader.getInvoiceLines().add(prodInvLine);
						}
						else {
							// The product is passed too, so that different products of the same employment are not merged
							int matchLine = findMatchingLineNumber(wInventory.getWearerEmployment(), invoiceHeader.getInvoiceLines(), 
									lineNoForColumn[plpc.getProduct().getInvoiceColumn()], plpc.getProduct().getID());
							if (matchLine != -1) {
								InvoiceLineProduct prodInvLineParent = (InvoiceLineProduct)invoiceHeader.getInvoiceLines().get(matchLine);
								prodInvLine.setLineNumber(prodInvLineParent.getLineNumber());
								
								//Check again if we are sure is the same
								if (prodInvLine.getCode().equals(prodInvLineParent.getCode())) {
									// The merged line can cover several sizes, so the parent keeps
									// no size.
									prodInvLineParent.setSizeDefinition(null); //In case the size is not the same, remove it from the parent line
									prodInvLineParent.setBilledQty(prodInvLineParent.getBilledQty() + prodInvLine.getBilledQty());
									prodInvLineParent.setAmount(prodInvLineParent.getAmount() + prodInvLine.getAmount());									

									prodInvLineParent.setDeliveredQty(prodInvLineParent.getDeliveredQty() + prodInvLine.getDeliveredQty());
									prodInvLineParent.setInventoryQty(prodInvLineParent.getInventoryQty() + prodInvLine.getInventoryQty());
									// The parent keeps its first non-zero price; merged amounts
									// are summed, not recomputed from price times quantity.
									if (prodInvLineParent.getPrice() == 0)
										prodInvLineParent.setPrice(prodInvLine.getPrice());
								}
								else
									invoiceHeader.getInvoiceLines().add(matchLine, prodInvLine);
								
							} 
							else {
								//First line of the product
								lastLineNumber++;
								prodInvLine.setLineNumber(lastLineNumber);											
								invoiceHeader.getInvoiceLines().add(prodInvLine);												
							}
							//Update short description
							prodInvLine.getProduct().setShortDescription(descColumn[plpc.getProduct().getInvoiceColumn()]);
						}
										
						prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
						
						if (wInventory.getWearerEmployment() != null)
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment()); //load link BU_ID
						
						prodInvLine.setWearerEmployment(wInventory.getWearerEmployment());
						//Contract PO setting
						if (hasContractPO) {
							prodInvLine.setContractPOLine(wInventory.getContractPurchaseOrderLine());
							prodInvLine.setContractPO(wInventory.getContractPurchaseOrder());
						}					
						prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
						
						// The custom garment charge is added only for a billed quantity above zero
						// and gets its own line number after the rent line.
						if (isSetForCustomGarmentCharge && (plpc.getProduct().isCustomGarmentCharge() || (wInventory.getEmblemTemplate() != null && wInventory.getEmblemTemplate().isEmbroidery())) && plpc.getResidualValueScheme() != null && billedQty > 0) {
							showDebugMessage(proxyPL, logProcessing, 4,
									"CREATE CUSTOM GARMENT CHARGE LINE");	
							
							InvoiceLineProduct ilCGC = createCustomGarmentChargeLine(proxyPL, customer, invoiceHeader, specialCharges, custSpecChargeAmounts, billedQty, plpc, wInventory);
							lastLineNumber++;
							ilCGC.setLineNumber(lastLineNumber);
							invoiceHeader.getInvoiceLines().add(ilCGC);
						}
					}					
				}
								
				// Removal happens for every inventory that matched this entry, billed or not, so
				// it is never revisited.
				it.remove();
				processedWearerInventories.add(wInventory);
			}		
		}
		//One line per PLPC for the whole customer
		else if (customer.getGarmentRentSpecification() == 4) {
			int billedQty = 0;
			int inventory = 0;															
			int deliveredQty = 0;			

			// Becomes false as soon as two inventories in a row have different rent stop start or
			// end dates.
			boolean haveWInvSameTempRentStop = true;
			boolean hasTempRentStop = false;
			// Without WMU this stays true, so the rent stop rule never holds back the line.
			boolean existWInvWithoutTempRentStop = true;
			
			//Only WMU
			if (forCompanyWMU)
				existWInvWithoutTempRentStop = false;
			
			Date prevTempStartDate = null;
			Date prevTempEndDate = null;
			
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInventory = (WearerInventory) it.next();
				
				showDebugMessage(proxyPL, logProcessing, 6,
						"WInventory=" 
						+ " Product=" + wInventory.getProduct().getID()
						+ ", Size=" + wInventory.getSizeDefinition().getID()
						+ ", FinMethod=" + wInventory.getFinishingMethod().getID());
				
				if (lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod())) {
					//First test the data
					if ((wInventory.getCircInventory() == 0) && 
						!(plpc.getInventoryBillingType() == 1
						&& invoiceHeader.getInvoiceType() == 9)
						&& !(isAUS && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2)
						&& plpc.getBillingMethod() != 1) {
						continue;
					}

					if (chargeReplacedProduct && wInventory.getReplStillToBeCharged() != null && !wInventory.getReplStillToBeCharged().equals("Y"))
						continue;

					hasTempRentStop = false;
					
					//Check if temp del stop active on this date
					boolean tempDelStopDefined = false;
					if (plpc.getBillingMethod() == 3) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate());										
					}
					
					boolean considerLine = true;							
					// Check if there is an old discarded item
					if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
						long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
						if (replWiID > 0) {
							//New replaced WI exists
							considerLine = !pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());
							if (!considerLine) {
								if ((wInventory.getMaxInventory() > 0 && wInventory.getOldMaxInventory() > 0 
											&& wInventory.getOldMaxInventory() != wInventory.getMaxInventory())
									|| (wInventory.getChangesPerWeek() > 0 && wInventory.getOldChangesPerWeek() > 0 
											&& wInventory.getChangesPerWeek() != wInventory.getOldChangesPerWeek()))
								{
									wInventory.setReplStillToBeCharged(null);
								} else {
									wInventory.setReplStillToBeCharged("N");										
								}															
							}
						}
					}
											
					// Verify sufficient inventory in case of max changes per week
					if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1
						&& plpc.isChangesPerWeek() && considerLine) {
						// Check if there is inventory in circulation
						considerLine = (wInventory.getCircInventory() - wInventory.getLossChargedQty()) > 0;
						if (!considerLine) {
							showDebugMessage(proxyPL, logProcessing, 6,
									"    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
						} else {			
							considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
							if (!considerLine)
								showDebugMessage(proxyPL, logProcessing, 6,
									"    WInv not considered because there is no unique or non unique item in circulation issued based on it");										
						}
					}
					
					if (forCompanyWMU) {
						tempStartDate = wInventory.getTemporaryRentStopStartDate();
						tempEndDate = wInventory.getTemporaryRentStopEndDate();
						if (prevTempStartDate != null && tempStartDate != null && ABSUtil.compareSQLDates(tempStartDate, prevTempStartDate) != 0
							|| prevTempEndDate != null && tempEndDate != null && ABSUtil.compareSQLDates(tempEndDate, prevTempEndDate) != 0)
							haveWInvSameTempRentStop = false;
						
						if (tempStartDate != null && tempEndDate != null
								&& ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0
								&& ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
							hasTempRentStop = true;
						else
							existWInvWithoutTempRentStop = true;						
						// Remembered so the next inventory can be compared; a null date on either
						// side skips the comparison.
						prevTempStartDate = tempStartDate;
						prevTempEndDate = tempEndDate;							
					}
										
					// Inventories in an active rent stop add nothing to the totals but are still
					// removed as processed.
					if (considerLine && !hasTempRentStop && !tempDelStopDefined) {
						
						int deliveredQtyA = 0;
						
						if (isDeliveredQtyPerInventory) {
							deliveredQtyA = wInventory.getDeliveredQtyPerInventory();	
						} else {										
							deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(),  invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, deliveryNotes);
							
						}
						showDebugMessage(proxyPL, logProcessing, 6,
								"Delqty=" + deliveredQtyA);
						
						//Retrieve quantity
						if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()) {
							billedQty += chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek();									
							
							// rent billing for changes per week
							if (plpc.isChargeOverUse()) {
								if (wInventory.getChangesPerWeek() < deliveredQtyA)
									billedQty += (deliveredQtyA - wInventory.getChangesPerWeek());														
							}
						}
						else {						
							if (plpc.getInventoryBillingType() == 1)
								billedQty += invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0 ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty();
							else if (plpc.getInventoryBillingType() == 2)
								billedQty += chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory();									 									
						}
						inventory += wInventory.getCircInventory() - wInventory.getLossChargedQty();
								
						deliveredQty += deliveredQtyA;																														
					}
				
					it.remove();
					processedWearerInventories.add(wInventory);							
						
					if (isDeliveredQtyPerInventory)
						processedWearerInventoriesForDeliveredQty.addAll(wearerInventories);			
				}	
			}

			// Method 3 with an inventory billing type other than 1 or 2 ignores the summed
			// quantities and bills the entry's inventory in circulation.
			if (plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() != 1 && plpc.getInventoryBillingType() != 2)
			{
				billedQty = plpc.getInventoryInCirc();
			}	
			
			//Rent stop from the temp_del_stop table
			boolean tempDelStopDefined = false;
			if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
				tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
				if (tempDelStopDefined)
					billedQty = 0;							
			}
			
			//Retrieve price					
			double price = -999;						
			if (plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5) {						
				price = plpc.getCurrentPriceValue(2);
			}
			
			if (plpc.getRentType(hasUnderUse) == 2) {
				//Get the price from the prices per changes per week
				GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2,
							1,
							customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(), false, setPricePerChange);									
				if (grp != null)
					price = grp.getPrice();
			}
					
			double discount = plpc.getCurrentDiscountValue(2);
							
			//Check Invoice Line Data						
			if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber())
					&& (existWInvWithoutTempRentStop || haveWInvSameTempRentStop)) {									

				// Uses the dates left by the last inventory, which stand for all of them only when
				// haveWInvSameTempRentStop holds.
				if (tempStartDate != null && tempEndDate != null
						&& ABSUtil.compareSQLDates(tempStartDate, invoiceHeader.getInvoiceDate()) <= 0
						&& ABSUtil.compareSQLDates(tempEndDate, invoiceHeader.getInvoiceDate()) >= 0)
					hasTempRentStop = true;
						
				InvoiceLineProduct prodInvLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], 
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
							forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : plpc.getCustomDescription(),//Copy custom description from plpc
							plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty, inventory, 
							deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,//Period of charge depends on the payment method
							taxGroup,									 
							null,
							specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc); 

				//one line per plpc
				lastLineNumber++;
				prodInvLine.setLineNumber(lastLineNumber);														
				invoiceHeader.getInvoiceLines().add(prodInvLine);
				
				prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
				prodInvLine.setWearerEmployment(null);	
				prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());		
				
				// The early return has the same result as the final one; it only ends the WMU rent
				// stop case directly.
				if (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) {
					prodInvLine.setExtend(false);
					return lastLineNumber;
				}
			}					
		}
		
		return lastLineNumber;
	}
}
