package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.garment.WearerInventory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism{

	private ScheduledProcessLogFile logProcessing = null;

	private int chargeReplacement;
	 
	private boolean forCompanyPCO;
	 
	private boolean washOnWearerLevel;
	 
	private boolean hasDeliveredQtyPerInventory;

	private boolean hasSRCRENT;
	
	private int directInvoiceHandlingCharges;

	private boolean isAUS;
	
	private Date lastCustomerInvoicedBillingDate;
	
	
	/**
	 * Adds the rent, wash, sales, replacement, loss and image care lines for one product list per customer
	 * to the invoice and returns the last line number used.
	 */
	private int processProductListPerCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc, ArrayList deliveryNotes,
			List<WearerInventory> wearerInventories, List<WearerInventory> wearerInventoriesCopyForWash, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, List<WearerInventory> oldWearerInventories, boolean existsAnotherInvoice, 
			List<WearerInventory> processedWearerInventories, boolean garmentRentStop, ArrayList processedLossWearerInventories, ArrayList deliveryScansForWash, ArrayList processedLossWearerInventoriesR, ArrayList processedWearerInventoriesForDeliveredQty, ArrayList processedLossDecreaseWearerInventories, ArrayList notInvoicedReplacingWI) throws ServerArchipelException
	{
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Process ").append(plpc.getProduct().getCode()).append(", ").append(plpc.getSizeDefinition().getCode()).append(", ").append(plpc.getFinishingMethod().getCode()).append(", ").append("Billing method ").append(plpc.getBillingMethod()).append(", charge wash charges for ").append(plpc.getDescriptionChargeWashesOnlyForCOG()).toString());
		InvoiceLineProduct invoiceLine;
		// The week bounds of the invoice date limit the lookup of rent already billed this week
		// when the min frequency is 1.
		Date startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
		Date endDayOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());
		// Maps each YearWeek of a delivery date to the chargeable quantity delivered that week.
		// The free-of-charge deduction is applied per week from this map when the free quantity
		// frequency is 0.
		Hashtable htable = new Hashtable();
		int deliveredAmount = 0, deliveredAmountCOG = 0, deliveredAmountIncludingNoCharge= 0, replaceAmount = 0, replaceAmountBilled = 0, replaceAmountLoss = 0, replaceAmountLossBilled = 0, autoReplaceAmount = 0;
		// A separate COG wash line is needed when COG is enabled or when washes are charged for
		// all garments (value 0). In that case COG quantities are split out of the normal
		// delivered amount below.
		boolean createWashCOGLine = plpc.isCOGEnabled(ssCogEnabled) || plpc.getChargeWashesOnlyForCOG() == 0;
		boolean createWashLOGLine = plpc.isLOGEnabled();
		YearWeek yw;
		PackingNote deliveryNote;
		ArrayList deliveryNoteLines;
		PackingNoteLine delNoteLine;
		int deliveredAmt;
		Integer amount;
		boolean bExtend;
		int billQuantity;
		int minQuantity;
		double price,discount;
		boolean parentExtend = false;
		InvoiceLineProduct rentInvoiceLine, autoReplacementInvoiceLine;
		int replaceLineNumber = 0;
		int deliveredQtyPerInventory = 0;
		// The previous distribution point and delivery date are used to limit auto replacement to
		// one pickup per distribution point and date for SRC methods 2 and 3. A value of -1 means
		// no note has been seen yet.
		long prevDistribPoint = -1, prevProd = -1;
        boolean found = false;
        java.util.Date prevDate = null;
		// Delivered quantity per wearer inventory applies only to garments (merchandise type 2)
		// with billing method 1 that change per week.
		boolean isDeliveredQtyPerInventory = hasDeliveredQtyPerInventory && (plpc.getProduct().getTypeOfMerchandise() == 2)  && (plpc.getBillingMethod() == 1) 
				&& (plpc.isChangesPerWeek());
		// This variant applies to garments with billing method 4, excluding the COG charge setting
		// 4 and uniquely coded products. It routes the wash lines to createWashInvLinesForLease.
		boolean isDeliveredQtyPerInventoryUnitex = hasDeliveredQtyPerInventory && (plpc.getProduct().getTypeOfMerchandise() == 2)  && (plpc.getBillingMethod() == 4) 
				&& (plpc.getChargeWashesOnlyForCOG() != 4) && 
				!plpc.isCodeUniquely();
		
		// Replacement lines are extended only under delivery days. With handling setting 1 the
		// customer must be billed linen on the invoice date. With setting 2 the plpc must be
		// billed on that date. Setting 0 always extends.
		boolean replaceExtend = (deliveryDaysUS && (directInvoiceHandlingCharges == 0 || (directInvoiceHandlingCharges == 1
			&& invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) || (directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))));
		int alreadyBilledAmount;
		ArrayList standardDeliveryLines = null;
		// Holds the delivered quantity per delivery scheme, summed across all notes. Even exchange
		// lines read the SEE scheme rows, and all others read the non-SEE rows.
		Hashtable delAmountsPerScheme = new Hashtable();
		String delSchemeCode = null;
		if(deliveryNotes != null) {
            for(Iterator it = deliveryNotes.iterator(); it.hasNext();) {
                deliveryNote = (PackingNote)it.next();
				deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
				if(deliveryNoteLines != null)
					for(Iterator itDelNoteLines = deliveryNoteLines.iterator(); itDelNoteLines.hasNext();) {
						delNoteLine = (PackingNoteLine)itDelNoteLines.next();
						// Every matching line is removed from its note once it is counted, so a
						// later plpc that also matches cannot count the same line twice.
						if(lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(), delNoteLine.getFinishingMethod())) {
							
							yw = new YearWeek(deliveryNote.getDeliveryDate());
							// Under the PCO setting with deliver-replace-qty, replacements are
							// taken out of the delivered amount. This changes the packing note
							// line itself, so the reduced value is also what later readers see.
							if (plpc.isDeliverReplaceQty() && forCompanyPCO)
								delNoteLine.setDeliveredAmount(delNoteLine.getDeliveredAmount()-delNoteLine.getReplacementQty());
		
							// regular invoice remove sales
							if ((plpc.getBillingMethod() == 4)  && (plpc.getChargeWashesOnlyForCOG() == 4) && (deliveryNote.getOrigin() == 4))  
							{
								showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("Removing line as Sales : DelivNote=").append(deliveryNote.getNoteNumber()).append(", DelAmt=").append(delNoteLine.getDeliveredAmount()).append(", ReplAmt=").append(delNoteLine.getReplacementQty()).append(", AutoReplAmt=").append(delNoteLine.getAutoReplacementQty()).append(createWashCOGLine ? new StringBuilder(", DelAmtCOG=").append(delNoteLine.getDeliveredCogQty()).append(", NoChargeFirstIssueCOG=").append(delNoteLine.getNoChargeFirstIssueCog()).toString() : " ").toString());
								// These sales lines are removed from the note without being
								// counted toward rent or wash.
								itDelNoteLines.remove();
								continue; 
							}
							
							// The chargeable quantity excludes every no-charge category. Example:
							// delivered 10 with 2 first-issue and 1 active-season items gives 7.
							deliveredAmt = delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue() - delNoteLine.getNoChargeActiveSeason() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPool() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
							if (createWashCOGLine)
							{
								// The no-charge COG amounts were already subtracted above, so they
								// are added back here to avoid subtracting them twice. COG then
								// moves to its own counter. Example: delivered 10, COG 4,
								// first-issue COG 1 gives 10-1-4+1 = 6 non-COG and 4-1 = 3 COG.
								deliveredAmt = deliveredAmt - delNoteLine.getDeliveredCogQty() + delNoteLine.getNoChargeFirstIssueCog() + delNoteLine.getNoChargeGDDeliveryForPoolCOG();
								deliveredAmountCOG = deliveredAmountCOG + delNoteLine.getDeliveredCogQty() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
							}	
		
							if(htable.containsKey(yw)) {
								amount = (Integer)htable.get(yw);
								htable.put(yw, amount.intValue()+deliveredAmt);
							}
							else
								htable.put(yw, deliveredAmt);
		
		                    if(plpc.isStraightEvenExchange())
		                    {
								if(delNoteLine.getAllDeliverySchemes() != null)
								{
									for(Iterator itSchemes = delNoteLine.getAllDeliverySchemes().iterator(); itSchemes.hasNext();)
									{
										PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
										if(delAmountsPerScheme.containsKey(pnlds.getDeliveryScheme()))
										{
											amount = (Integer)delAmountsPerScheme.get(pnlds.getDeliveryScheme());
											delAmountsPerScheme.put(pnlds.getDeliveryScheme(), amount.intValue()+pnlds.getDeliveredQty());
										}
										else
											delAmountsPerScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
									}
								}
				            }
				            else 
							if(delNoteLine.getAllDeliverySchemesNonSee() != null)
							{
								for(Iterator itSchemes = delNoteLine.getAllDeliverySchemesNonSee().iterator(); itSchemes.hasNext();)
								{
									PnLinePerDelSchemeNonSee pnldsNonSee = (PnLinePerDelSchemeNonSee) itSchemes.next();
									if(delAmountsPerScheme.containsKey(pnldsNonSee.getDeliveryScheme()))
									{
										amount = (Integer)delAmountsPerScheme.get(pnldsNonSee.getDeliveryScheme());
										delAmountsPerScheme.put(pnldsNonSee.getDeliveryScheme(), amount.intValue()+pnldsNonSee.getDeliveredQty());
									}
									else
										delAmountsPerScheme.put(pnldsNonSee.getDeliveryScheme(), pnldsNonSee.getDeliveredQty());
								}
							}
							
							deliveredAmount += deliveredAmt;
							replaceAmount += delNoteLine.getReplacementQty();
							replaceAmountLoss += delNoteLine.getReplacementLossQty();
							
							/* For SRC methods 2 and 3 the auto replacement is only taken once per distribution point and delivery date. */
							if ((plpc.getSrcMethod() == 2) || (plpc.getSrcMethod() == 3)) {
								// The first matching line always counts. After that, a line counts
								// when both the distribution point and the date changed, or when
								// the date is the same but the point differs. The found flag is
								// never reset, so it only guards the first pass.
								if (((prevDistribPoint != deliveryNote.getDistributionPoint().getID()) && (ABSUtil.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) != 0)) || ((prevDate != null) && (ABSUtil.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) == 0)) && (prevDistribPoint != -1) && (prevDistribPoint != deliveryNote.getDistributionPoint().getID())
			                		|| (found == false)) {
										autoReplaceAmount+= delNoteLine.getAutoReplacementQty();
										found = true;
								}
							} else {
								autoReplaceAmount+= delNoteLine.getAutoReplacementQty();
							}
							// This total includes the no-charge quantities. It is the delivered
							// figure shown on rent lines when the line is extended or uses even
							// exchange.
							deliveredAmountIncludingNoCharge += delNoteLine.getDeliveredAmount();
							
							showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("DelivNote=").append(deliveryNote.getNoteNumber()).append(", DelAmt=").append(deliveredAmt).append(", DelAmtNoCharge=").append(delNoteLine.getDeliveredAmount() - deliveredAmt).append(", ReplAmt=").append(delNoteLine.getReplacementQty()).append(", AutoReplAmt=").append(delNoteLine.getAutoReplacementQty()).append(createWashCOGLine ? new StringBuilder(", DelAmtCOG=").append(delNoteLine.getDeliveredCogQty()).append(", NoChargeFirstIssueCOG=").append(delNoteLine.getNoChargeFirstIssueCog()).toString() : " ").toString());
							itDelNoteLines.remove();
						}
					}
				// These are updated per note, even for notes that had no matching line.
				prevDistribPoint = deliveryNote.getDistributionPoint().getID();
				prevDate = deliveryNote.getDeliveryDate();
			}
		}

		if(isDeliveredQtyPerInventory && wearerInventories != null)
			for(Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wi = (WearerInventory)it.next();
				// An inventory counts when it has circulating stock. In the AUS case with billing
				// method 3 and inventory billing type 2, zero-stock inventories also count.
				if(lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())&&(wi.getCircInventory() != 0 || (isAUS && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2))) { 
					deliveredQtyPerInventory += wi.getDeliveredQtyPerInventory();
				}
			}
		
			
		int amountToMinus = 0;
		// Frequency 0 applies the free quantity per week, capped at what was delivered that week.
		// Example: free 5 and weekly deliveries of 3 and 8 give 3+5 = 8. Any other frequency
		// subtracts the free quantity once.
		if(plpc.getFreeQtyFrequency() == 0)
		{
			for(Iterator itAmounts = htable.values().iterator(); itAmounts.hasNext();) {
				amount = (Integer)itAmounts.next();
				amountToMinus += Math.min(amount.intValue(), plpc.getQtyFreeOfCharge());
			}
		}
		else
			amountToMinus = plpc.getQtyFreeOfCharge();
		
		showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("DelAmt=").append(deliveredAmount).append(", DelAmtNoCharge=").append(deliveredAmountIncludingNoCharge - deliveredAmount).append(", ReplAmt=").append(replaceAmount).append(", ReplAmtLoss=").append(replaceAmountLoss).append(", AutoReplAmt=").append(autoReplaceAmount).append(", Free Of Charge from plpc=").append(amountToMinus).append(createWashCOGLine ? new StringBuilder(", DelAmtCOG excludingNoChargeFirstIssueCOG=").append(deliveredAmountCOG).toString() : " ").toString());
		TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		ArrayList specialCharges = getApplicableCharges(customer, pdProductFinishingMethod.loadRelatedSpecialCharges(plpc.getProduct().getID(),  plpc.getFinishingMethod().getID(), 0, specialChargeDelPerPieceRent));
		boolean rentCreated = false;
		boolean firstLineExtend = true;
		boolean tempDelStopDefined = false;
		
		showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Plpc is delivered on invoicedate : ").append(plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate())).toString());
		// Rent is skipped when the invoice line type 1 is not defined, when an ARW company plpc is
		// not delivered on the invoice date, or when another invoice already exists.
		if(isInvoiceLineTypeDefined(1) && plpc.shouldInvoice(1, customer.getGarmentRentSpecification()) && !(forCompanyARW && !plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate())) && !existsAnotherInvoice) {
			// The rent block covers linen, and garments with billing method 2 (rent based on a
			// minimum).
			if (plpc.getProduct().getTypeOfMerchandise() == 1 || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 2)) {
				billQuantity = 0;
				price = plpc.getCurrentPriceValue(2);
				discount = plpc.getCurrentDiscountValue(2);
				bExtend = true;
				standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), invoiceHeader.getInvoiceDate(), invoiceHeader.getInvoiceDate());
				SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
				if (plpc.getBillingMethod() == 1) {
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("standardDeliveryLines=").append(standardDeliveryLines == null ? 0 : standardDeliveryLines.size()).toString());
					if (plpc.isRentPriceFrequency()) {
						showDebugMessage(proxyPL, logProcessing, 4, "Rent price frequency");
						// Groups the standard delivery lines by the price found for their scheme
						// frequency. A missing price is keyed as -999, which checkInvoiceLineData
						// then sees.
						Hashtable sdlPerPrice = new Hashtable();
						if (standardDeliveryLines != null && standardDeliveryLines.size() != 0) {
							int frequency = -1;
							ArrayList currentList = null;
							for (Iterator it = standardDeliveryLines.iterator(); it.hasNext();) {
								StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
								if (sdl.getDeliveryScheme() != null && shouldBillRentFromSDL(sdl, invoiceHeader.getInvoiceDate(), false, true)) {
									// A price lookup happens only when the frequency changes
									// between consecutive lines. Lines with equal frequency that
									// are not adjacent fetch it again and land in the same price
									// bucket.
									if (frequency == -1 || frequency != sdl.getDeliveryScheme().getFrequency()) {
										frequency = sdl.getDeliveryScheme().getFrequency();
										GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), invoiceHeader.getEndDate());
										Double dprice = gPrice == null ? -999.0 : gPrice.getPrice();
										currentList = (ArrayList)sdlPerPrice.get(dprice);
										if (currentList == null)
											currentList = new ArrayList();
										sdlPerPrice.put(dprice, currentList);
										showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Frequency=").append(frequency).append(", Price=").append(dprice).toString());
									}
									currentList.add(sdl);
								}
							}
							// This is reset so that each price bucket reports only the deliveries
							// of its own schemes.
							deliveredAmountIncludingNoCharge = 0;
							// every price but the last gets its own line here, the last one is handled by the rent line below
							for (Enumeration enumIter = sdlPerPrice.keys(); enumIter.hasMoreElements();) {
								Double dprice = (Double)enumIter.nextElement();
								price = dprice == null ? -999.0 : dprice.doubleValue();
								deliveredAmountIncludingNoCharge = calculateDeliveredAmount((ArrayList)sdlPerPrice.get(dprice), delAmountsPerScheme);
								billQuantity = calculateRentQtyFromSDL(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
								delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
								bExtend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1);
								if (bExtend)
									bExtend = isDelivered(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
								// hasMoreElements is checked before creating a line, so the last
								// enumerated price gets no line here. Its price, quantity and
								// extend values stay in the variables for the shared rent line
								// further down. Hashtable order is unspecified, so which price is
								// last is arbitrary.
								if (enumIter.hasMoreElements() && checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber())) {
									InvoiceLineProduct invoiceLine2 = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
											plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
											plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
											price, discount,
											(bExtend && firstLineExtend) || plpc.isStraightEvenExchange() ? deliveredAmountIncludingNoCharge : deliveredAmount,
											billQuantity, plpc.getInventoryInCirc(), bExtend, taxGroup, null,
											PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts,
											plpc.getCurrentPriceValue(3), 
											plpc.getProcessBU_ID(),
											plpc);
									// Only the first extended line carries the full delivered
									// amount including no-charge items. Later lines use the plain
									// delivered amount, so the same amount is not reported twice.
									if (bExtend && firstLineExtend)
										firstLineExtend = false;
									lastLineNumber++;
									invoiceLine2.setLineNumber(lastLineNumber);
									invoiceLine2.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
									invoiceLine2.setDeliverySchemeCode(delSchemeCode);
	        						if (soilResonability != null)
									{
	        							invoiceLine2.setSoil1(soilResonability.getCurrentQty());
	        							invoiceLine2.setSoil2(soilResonability.getPickupQty1());
										invoiceLine2.setSoilAverage(soilResonability.getSoilAverage());
									}
		        					invoiceHeader.getInvoiceLines().add(invoiceLine2);
		        					// SRC method 4 adds an empty auto replacement line right after
		        					// each extended rent line. It copies the product, size and
		        					// finishing data of the rent line and takes the next line
		        					// number.
		        					if ((plpc.getSrcMethod() == 4) && invoiceLine2.isExtend()) {
			        					autoReplacementInvoiceLine = new InvoiceLineProduct();
			        					invoiceLine2.setPLPC(plpc);
			        					billingService.fillPSFMInfoForInvoiceLine(invoiceLine2, autoReplacementInvoiceLine);
			        					lastLineNumber++;
			        					autoReplacementInvoiceLine.setLineNumber(lastLineNumber);
			        					autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
										addSpecialChargesToInvLine(autoReplacementInvoiceLine, 
												PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[8]), custSpecChargeAmounts);
										invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
		        					}
								}
							}
						}
					} else {
						showDebugMessage(proxyPL, logProcessing, 4, "Rent price normal");
						billQuantity = calculateRentQtyFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
						bExtend = isDelivered(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
						delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
		        	}
    				// An extra budget protection line is created for linen when the customer
    				// percentage is positive and the plpc has either a specific positive
    				// percentage or -999, which is passed through to createBudgetProtectionLine.
    				// Nothing is billed when the quantity is 0.
    				if ((plpc.getProduct().getTypeOfMerchandise() == 1) && (customer.getCustomerBudgetProtection()!= null && customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() > 0) && (plpc.getPlpcBudgetProtection() != null) && 
    					((plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999) || (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0)) && (billQuantity != 0)) {
    					lastLineNumber = createBudgetProtectionLine(proxyPL, billQuantity, customer, invoiceHeader, specialCharges, custSpecChargeAmounts, lastLineNumber, plpc, 0);	
    				}	
	        	} else if (plpc.getBillingMethod() == 2) {
					// With SRC rent and deliver-replace-qty, auto replacements were delivered
					// inside the delivered amount, so they are removed here and not billed twice.
					if (hasSRCRENT && plpc.getSrcMethod() > 0 && plpc.isDeliverReplaceQty())
		        		deliveredAmount-= autoReplaceAmount;
	                delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
					showDebugMessage(proxyPL, logProcessing, 4, "Rent based on min");
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("standardDeliveryLines=").append(standardDeliveryLines == null ? 0 : standardDeliveryLines.size()).toString());
					boolean billDeliveredAmt_YN = false;
					bExtend = true;
					// The min frequency decides when the minimum applies. 1 is the last delivery
					// of the week, 2 is the scheme delivery week, 4 is a delivery with more than
					// the auto replacement, and 5 is the scheme week and delivery day. Other
					// values never apply it.
					switch(plpc.getMinFrequency()){
					case 1:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) && plpc.isDateLastDeliveryOfWeek(invoiceHeader.getInvoiceDate());
						break;
					case 2:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
						int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
						int week = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
						if(plpc.getDeeDeliveryScheme() != null){
							billDeliveredAmt_YN = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
						}
						break;
					case 4:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) && (deliveredAmount > autoReplaceAmount);
						break;
					case 5:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
						if (plpc.getDeeDeliveryScheme() == null) {
							showWarningMessage(proxyPL, logProcessing, new StringBuilder("Customer ").append(customer.getNumber()).append(": ").append("No delivery scheme is set in product list per customer for product").append(plpc.getProduct().getCode()).append(", size ").append(plpc.getSizeDefinition().getCode()).append(", finishing method ").append(plpc.getFinishingMethod().getCode()).append("!").toString());
			        		// This changes the plpc in memory to frequency 4 when no scheme is
			        		// set. The frequency 5 branch below reads getDeeDeliveryScheme, which
			        		// would be null without this fallback.
			        		plpc.setMinFrequency(4);
							billDeliveredAmt_YN = billDeliveredAmt_YN && (deliveredAmount > autoReplaceAmount);
						}
						break;
					default:
						break;
					}
					
					if(billDeliveredAmt_YN) {
						// Only weekly minimums subtract rent already billed this week. A negative
						// result is treated as nothing billed.
						alreadyBilledAmount = plpc.getMinFrequency() == 1 ? pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDayOfWeek, endDayOfWeek, true) : 0;
						if (alreadyBilledAmount < 0) alreadyBilledAmount = 0;
						showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Already billed ").append(alreadyBilledAmount).append(" in ").append(startDayOfWeek).append("/").append(endDayOfWeek).toString());
						minQuantity = plpc.getMinQuantityToInvoice();
						// When charge replacement setting 2 cannot bill auto replacements on their
						// own line, they are added to the minimum so they still get charged.
						if(chargeReplacement == 2 && (plpc.isPriceZero(3) || !isInvoiceLineTypeDefined(8) || !plpc.shouldInvoice(8, 0) || plpc.getProduct().getTypeOfMerchandise() != 1)) {
							minQuantity+=autoReplaceAmount;
							if(plpc.getMinFrequency() != 4)
								showWarningMessage(proxyPL, logProcessing, new StringBuilder("Customer ").append(customer.getNumber()).append(": ").append("Charge replacement system setting is on, but min frequency is ").append(plpc.getMinFrequency()).toString());
						}
						// Under delivery days, rent already generated this week and not yet billed
						// is added back to the delivered amount on the billing day.
						if(deliveryDaysUS && (plpc.getMinFrequency() == 1) && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
							deliveredAmount += pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDayOfWeek, endDayOfWeek, false);
	
						// The bill is the remaining minimum or the delivered amount, whichever is
						// larger. Example: minimum 50, already billed 20, delivered 25 gives
						// max(30, 25) = 30.
						billQuantity = Math.max(minQuantity-alreadyBilledAmount, deliveredAmount);
						if(plpc.getMinFrequency() == 4 && deliveredAmount <= 0) billQuantity = 0;
						if(plpc.getMinFrequency() == 5) {
							int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
							int week = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
							boolean isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
							if(!isWeekDeliveryWeek) {
								billQuantity = 0;
								bExtend = false;
							}
							else {
								if(deliveryDaysUS) {
									if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
										billQuantity = 0;
										bExtend = false;
									}
								}
								else {
									int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
									boolean isCustDelivered = pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(invoiceHeader.getCustomer().getID(), plpc.getDeeDeliveryScheme().getID(), plpc.getProduct().getTypeOfMerchandise(), day);
									if(!isCustDelivered) {
										billQuantity = 0;
										bExtend = false;
									}
								}
							}
						}
					}
					else
						billQuantity = deliveredAmount;

					// Auto replacement difference bills only the delivered items beyond the auto
					// replacements, even when the minimum set a higher quantity.
					if (plpc.isAutoReplacementDifference())
						billQuantity = deliveredAmount - autoReplaceAmount;

					// a temporary delivery stop for rent sets the quantities to zero
					tempDelStopDefined = false;
					if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
						if (tempDelStopDefined) {
							billQuantity = 0;
							autoReplaceAmount = 0;
						}
					}
					
				} else if (plpc.getBillingMethod() == 3) {
					delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
					if(plpc.getInventoryBillingType()==3) {
						if(recOnSiteInventory) 
							billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
						else
							showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("On-Site Inventory Only for Product").append(" ").append(plpc.getProduct().getCode()).append(", ").append(" ").append("Size").append(" ").append(plpc.getSizeDefinition().getCode()).append(", ").append(" ").append("Finishing Method").append(" ").append(plpc.getFinishingMethod().getCode()).toString());
					}
					else
						billQuantity = plpc.getInventoryInCirc();
				}
				
// SRC BASED ON RENT
		    	if((plpc.getProduct().getTypeOfMerchandise() ==	1) && hasSRCRENT && plpc.getSrcMethod() != 0 
		    			&& plpc.getSrcChargeRent() == 1 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
		    		// SRC charged as rent adds auto replacements to the rent quantity. The
		    		// temporary stop check below is repeated so that a stop zeroes the added
		    		// quantity as well.
		    		billQuantity += autoReplaceAmount;
					tempDelStopDefined = false;
					if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
						if (tempDelStopDefined) {
							billQuantity = 0;
							autoReplaceAmount = 0; 							
						}
					}
		    	}
					
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", invoiceHeader.getCustomer().getNumber())) {
					boolean extend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1);
					// The extend flag is narrowed further by the delivery state only for billing
					// method 1, and for billing method 2 with frequency 5.
					if(plpc.getBillingMethod() == 1 && extend)
						extend = bExtend;
					if(plpc.getBillingMethod() == 2 && plpc.getMinFrequency() == 5 && extend)
						extend = bExtend;
					rentInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
													plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
													plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
													price, discount, 
													plpc.getBillingMethod()== 2 && plpc.isAutoReplacementDifference() ? billQuantity : ((bExtend && firstLineExtend) || plpc.isStraightEvenExchange() ? deliveredAmountIncludingNoCharge : 0)
													, billQuantity, plpc.getInventoryInCirc(), extend, taxGroup, null,
													PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts,
													plpc.getCurrentPriceValue(3), 
													plpc.getProcessBU_ID(),
													plpc);
					lastLineNumber++;
					rentInvoiceLine.setLineNumber(lastLineNumber);
					rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					rentInvoiceLine.setDeliverySchemeCode(delSchemeCode);
					if (plpc.getBillingMethod() == 2) {
						rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
						rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
					}
					if (soilResonability != null)
					{
						rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
						rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
						rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
					}
					// Replacement and auto replacement lines reuse this line number to attach to
					// their parent rent line.
					replaceLineNumber = lastLineNumber;
					invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
					rentCreated = true;
					parentExtend =	rentInvoiceLine.isExtend();
					if ((plpc.getSrcMethod() == 4) && rentInvoiceLine.isExtend()) {
        				autoReplacementInvoiceLine = new InvoiceLineProduct();
        				rentInvoiceLine.setPLPC(plpc);
        				billingService.fillPSFMInfoForInvoiceLine(rentInvoiceLine, autoReplacementInvoiceLine);
        				lastLineNumber++;
        				autoReplacementInvoiceLine.setLineNumber(lastLineNumber);
        				autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
						addSpecialChargesToInvLine(autoReplacementInvoiceLine, 
								PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[8]), custSpecChargeAmounts);
						invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
					}
				}
	        } else if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 3) {
	        	if (recOnSiteInventory) {
					SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
					billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
					price = plpc.getCurrentPriceValue(2);
					discount = plpc.getCurrentDiscountValue(2);
					bExtend = true;
					if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber())) {
						boolean extend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1);
						if(plpc.getBillingMethod() == 1 && extend)
							extend = bExtend;
						rentInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
														plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
														plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
														price, discount, 
														isDeliveredQtyPerInventory ? deliveredQtyPerInventory : deliveredAmountIncludingNoCharge,
														billQuantity, plpc.getInventoryInCirc(), extend, taxGroup, null,
														PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts,
														plpc.getCurrentPriceValue(3), 
														plpc.getProcessBU_ID(),
														plpc);
						lastLineNumber++;
						rentInvoiceLine.setLineNumber(lastLineNumber);
						rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						if (plpc.getBillingMethod() == 2) {
							rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
							rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
						}
						if (soilResonability != null)
						{
							rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
							rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
							rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
						}
						replaceLineNumber = lastLineNumber;
						invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
						rentCreated = true;
						parentExtend =	rentInvoiceLine.isExtend();
						if (isDeliveredQtyPerInventory)
							processedWearerInventoriesForDeliveredQty.addAll(wearerInventories);
						if ((plpc.getSrcMethod() == 4) && rentInvoiceLine.isExtend()) {
	        				autoReplacementInvoiceLine = new InvoiceLineProduct();
	        				rentInvoiceLine.setPLPC(plpc);
	        				billingService.fillPSFMInfoForInvoiceLine(rentInvoiceLine, autoReplacementInvoiceLine);
	        				lastLineNumber++;
	        				autoReplacementInvoiceLine.setLineNumber(lastLineNumber);
	        				autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
							addSpecialChargesToInvLine(autoReplacementInvoiceLine, 
									PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[8]), custSpecChargeAmounts);
							invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
						}
					}
	        	}
	        	else
	        		showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("On-Site Inventory Only for Product").append(" ").append(plpc.getProduct().getCode()).append(", ").append(" ").append("Size").append(" ").append(plpc.getSizeDefinition().getCode()).append(", ").append(" ").append("Finishing Method").append(" ").append(plpc.getFinishingMethod().getCode()).toString());
	        } else if (plpc.getProduct().getTypeOfMerchandise() == 2  && !garmentRentStop && 
					!(plpc.getBillingMethod() == 2)) {
	        		// All other garment rent goes through per-wearer handling. It is skipped under
	        		// a garment rent stop and for billing method 2.
	        		lastLineNumber = createGarmentRentInvLinesPerPLPC(proxyPL, customer, invoiceHeader, plpc, wearerInventories, 
	        		taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts, lastLineNumber, processedWearerInventories, deliveryNotes, isDeliveredQtyPerInventory, processedWearerInventoriesForDeliveredQty, notInvoicedReplacingWI);
	        }
		}
		
		if(isInvoiceLineTypeDefined(2)  && plpc.shouldInvoice(2, 0)) {
			showDebugMessage(proxyPL, logProcessing, 4, "Wash");
			double price1 = 0, priceCOG;
			GenericWashPrice gwpCOG = null;
			GenericWashPrice gwp = null;
			gwp = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					  											plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
			if (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)
				gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
			// Charge setting 0 uses the normal wash price for COG too. Settings 1 and 3 look up a
			// separate COG price. When either is missing, the lookup is repeated with the extra
			// true flag.
			if(plpc.getChargeWashesOnlyForCOG() == 0)
				gwpCOG = gwp;
			price1 = (gwp == null) ? -999 : gwp.getPrice();
			if(gwpCOG == null)
			{
				if(plpc.getChargeWashesOnlyForCOG() == 0)
					gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, plpc.getID());
				if(plpc.getChargeWashesOnlyForCOG() == 1)
					gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, plpc.getID());
			}
			discount = plpc.getCurrentDiscountValue(1);
			// The check uses the LOG price when a LOG line is wanted and the COG price otherwise,
			// together with the combined quantity.
			if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), createWashLOGLine ? price1: (gwpCOG != null ? gwpCOG.getPrice() : -999), (deliveredAmount+ deliveredAmountCOG), "Wash", invoiceHeader.getCustomer().getNumber())) {
				showDebugMessage(proxyPL, logProcessing, 4, "checkInvoiceLineDataOK");
				if ((hasModuleWashChangesPerWeek) && (plpc.getBillingMethod() == 5) && (plpc.getProduct().getTypeOfMerchandise() == 2) && (plpc.isChangesPerWeek())) {
					int prevLastLineNumber = lastLineNumber;
					lastLineNumber = createWashInvLinesForLease(proxyPL, customer, invoiceHeader, plpc, deliveryNotes, wearerInventoriesCopyForWash, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, lastLineNumber, false);
					// When no rent line was made, the first wash line created becomes the parent
					// for replacements.
					if (replaceLineNumber == 0 && prevLastLineNumber != lastLineNumber ) {
						replaceLineNumber = prevLastLineNumber + 1;
						parentExtend = deliveryDaysUS ? true : (customer.getPaymentMethod() == 1);
					}
				} else {
					// The free quantity is subtracted only here, for wash. A negative result is
					// clamped to 0.
					billQuantity = deliveredAmount-amountToMinus;
					if(billQuantity < 0) billQuantity = 0;
					if(isDeliveredQtyPerInventoryUnitex) {
						lastLineNumber = createWashInvLinesForLease(proxyPL, customer, invoiceHeader, plpc, deliveryNotes, wearerInventoriesCopyForWash, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, lastLineNumber, true);
						processedWearerInventoriesForDeliveredQty.addAll(wearerInventoriesCopyForWash);
					}
					else
					if(customer.getGarmentRentSpecification()==1&&washOnWearerLevel) {
						int prevLastLineNumber = lastLineNumber;
						int checkCOG = 0;
						if (createWashCOGLine)
							checkCOG = 1;
						if (isAUS && plpc.getBillingMethod() == 3 && plpc.getProduct().getTypeOfMerchandise() == 2  && price1 == 0)
							createWashLOGLine = false;
						if (createWashLOGLine) {	
							lastLineNumber = createWashInvLinesPerWearer(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc, price1 , discount, deliveredAmount, billQuantity, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
							, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, deliveryScansForWash, lastLineNumber, checkCOG);
							if (replaceLineNumber == 0 && prevLastLineNumber != lastLineNumber ) {
								replaceLineNumber = prevLastLineNumber + 1;
								parentExtend = deliveryDaysUS ? true : (customer.getPaymentMethod() == 1);
							}
						}	
						if (createWashCOGLine) {
							checkCOG = 2;
							priceCOG = 0;
							if(plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)
								priceCOG = (gwpCOG != null ? gwpCOG.getPrice() : -999);
							else
								priceCOG = (gwp != null ? gwp.getPrice() : -999);
							if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", invoiceHeader.getCustomer().getNumber())) {
								lastLineNumber = createWashInvLinesPerWearer(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc, priceCOG , discount, deliveredAmountCOG, deliveredAmountCOG, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
								, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, deliveryScansForWash, lastLineNumber, checkCOG);
								if (replaceLineNumber == 0 && prevLastLineNumber != lastLineNumber ) {
									replaceLineNumber = prevLastLineNumber + 1;
									parentExtend = deliveryDaysUS ? true : (customer.getPaymentMethod() == 1);
								}
							}
						}	
					}
					else {
						if (createWashLOGLine) {	
							invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
																	plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price1, discount,
																	deliveredAmount, billQuantity, 0, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
																	, taxGroup, null,
																	PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts,
																	plpc.getCurrentPriceValue(3), 
																	plpc.getProcessBU_ID(),
																	plpc);
							lastLineNumber++;
							invoiceLine.setLineNumber(lastLineNumber);
							invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
							if (replaceLineNumber == 0) {
								replaceLineNumber = lastLineNumber;
								parentExtend = invoiceLine.isExtend();
							}
							invoiceHeader.getInvoiceLines().add(invoiceLine);
						}
						if (createWashCOGLine && deliveredAmountCOG > 0) {
							priceCOG = (gwpCOG == null ? -999 : gwpCOG.getPrice());
							if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", invoiceHeader.getCustomer().getNumber())) {
								invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
																		plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceCOG, discount,
																		deliveredAmountCOG, deliveredAmountCOG, 0, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
																		, taxGroup, null,
																		PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts,
																		plpc.getCurrentPriceValue(3), 
																		plpc.getProcessBU_ID(),
																		plpc);
								lastLineNumber++;
								invoiceLine.setLineNumber(lastLineNumber);
								invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
								invoiceLine.setInvoiceLineSubType(15L);
								if (replaceLineNumber == 0) {
									replaceLineNumber = lastLineNumber;
									parentExtend = invoiceLine.isExtend();
								}
								invoiceHeader.getInvoiceLines().add(invoiceLine);
							}
						}	
					}
					// Wearer inventories for this plpc are removed from the wash copy so that
					// later plpcs or passes do not wash-bill them again. The "*" product matches
					// broadly, so its inventories are kept.
					if (!plpc.getProduct().getCode().equals("*") && !isDeliveredQtyPerInventoryUnitex) {
						for(Iterator itWI = wearerInventoriesCopyForWash.iterator(); itWI.hasNext();) {
							WearerInventory wi = (WearerInventory)itWI.next();
							if(lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
								itWI.remove();	
							}
						}
					}
					// Garment billing method 4 inventories are also consumed from the rent list
					// here, because they were billed through wash.
					boolean isGarmentBM4 = (plpc.getProduct().getTypeOfMerchandise() == 2  && !garmentRentStop
							&& (plpc.getBillingMethod() == 4)); 
					if (!plpc.getProduct().getCode().equals("*") && isGarmentBM4) {
						for(Iterator itWI = wearerInventories.iterator(); itWI.hasNext();) {
							WearerInventory wi = (WearerInventory)itWI.next();
							if(lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
								itWI.remove();	
							}
						}
					}
				}	
			}
		}
		
		if(isInvoiceLineTypeDefined(5)  && plpc.shouldInvoice(5, 0)) {
			// When delivery days handling settings 1 or 2 apply, sales are created only on a
			// billing day of the plpc.
			if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)
			&& !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
				showWarningMessage(proxyPL, logProcessing, "\t\tPLPC has no billing day. No SALES lines will be created!");
			else {
				price = plpc.getCurrentPriceValue(4);
				discount = plpc.getCurrentDiscountValue(4);
					if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, deliveredAmount, "Sales", invoiceHeader.getCustomer().getNumber())) {
						invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[5], invoiceHeader, plpc.getProduct(),
												plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
												plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
												price, discount, deliveredAmount, deliveredAmount, 0, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
												, taxGroup, null, 
												PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[5]), custSpecChargeAmounts, 0.0,
												plpc.getProcessBU_ID(),
												plpc);
						lastLineNumber++;
						invoiceLine.setLineNumber(lastLineNumber);
						invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						invoiceHeader.getInvoiceLines().add(invoiceLine);
					}
			}
		}
		
		// This block is for normal replacements. The block that follows repeats the same checks
		// for loss replacements, which are flagged with sub type 1.
		if(!plpc.isPriceZero(3) && isInvoiceLineTypeDefined(7)  && plpc.shouldInvoice(7, 0)) {
			if(plpc.getProduct().getTypeOfMerchandise() != 1)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. This is not linen. Quantity = ").append(replaceAmount).toString());
			else if (replaceLineNumber == 0)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. Neither rent nor wash created.").toString());
			else
			{
				price = plpc.getCurrentPriceValue(3);
				discount = plpc.getCurrentDiscountValue(3);
				// When not extended, the quantity billed includes replacements already generated
				// since the last invoiced billing date. The fallback window is the previous 7
				// days.
				if(deliveryDaysUS && replaceExtend && directInvoiceHandlingCharges != 0)
				{
					if(directInvoiceHandlingCharges == 1) 
						replaceAmountBilled= replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 0,
																(lastCustomerInvoicedBillingDate != null) ? lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					else {
						Date lastInvoicedBillingDateForPLPC = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
						replaceAmountBilled= replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 0,
																(lastInvoicedBillingDateForPLPC != null) ? lastInvoicedBillingDateForPLPC : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					}
				}
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, replaceAmount, "Replace", invoiceHeader.getCustomer().getNumber()) &&
					(replaceAmountBilled != 0 || replaceAmount != 0)) {
					invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[7], invoiceHeader, plpc.getProduct(),
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
										plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
										price, discount, replaceAmount, (replaceAmountBilled != 0 ? replaceAmountBilled : replaceAmount), 0, parentExtend, taxGroup, null, invLineTypeCustSpecCharges[7], custSpecChargeAmounts,
										price, 
										plpc.getProcessBU_ID(),
										plpc);
					// Replacement lines take the line number of the parent rent or wash line
					// rather than a new one.
					invoiceLine.setLineNumber(replaceLineNumber);
					invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					invoiceHeader.getInvoiceLines().add(invoiceLine);
					// The extend flag is set after the line is added, which overrides the
					// parentExtend value passed when it was created.
					invoiceLine.setExtend(replaceExtend);
				}
			}
		}

		if(!plpc.isPriceZero(3) && isInvoiceLineTypeDefined(7)  && plpc.shouldInvoice(7, 0)) {
			if(plpc.getProduct().getTypeOfMerchandise() != 1)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. This is not linen. Quantity = ").append(replaceAmountLoss).toString());
			else if (replaceLineNumber == 0)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. Neither rent nor wash created.").toString());
			else
			{
				price = plpc.getCurrentPriceValue(3);
				discount = plpc.getCurrentDiscountValue(3);
				if(deliveryDaysUS && replaceExtend && directInvoiceHandlingCharges != 0)
				{
					if(directInvoiceHandlingCharges == 1) 
						replaceAmountLossBilled= replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 1, 
																(lastCustomerInvoicedBillingDate != null) ? lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					else {
						Date lastInvoicedBillingDateForPLPC = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
						replaceAmountLossBilled= replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 1,
																(lastInvoicedBillingDateForPLPC != null) ? lastInvoicedBillingDateForPLPC : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					}
				}
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, replaceAmountLoss, "Replace", invoiceHeader.getCustomer().getNumber()) &&
					(replaceAmountLoss != 0 || replaceAmountLossBilled != 0)) {
					invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[7], invoiceHeader, plpc.getProduct(),
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
										plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
										price, discount, replaceAmountLoss, (replaceAmountLossBilled != 0 ? replaceAmountLossBilled : replaceAmountLoss), 0, parentExtend, taxGroup, null, invLineTypeCustSpecCharges[7], custSpecChargeAmounts,
										price, 
										plpc.getProcessBU_ID(),
										plpc);
					invoiceLine.setInvoiceLineSubType(1L);
					invoiceLine.setLineNumber(replaceLineNumber);
					invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					invoiceHeader.getInvoiceLines().add(invoiceLine);
					invoiceLine.setExtend(replaceExtend);
				}
			}
		}

		if(autoReplaceAmount != 0 && !plpc.isPriceZero(3) && isInvoiceLineTypeDefined(8)  && plpc.shouldInvoice(8, 0)) {
			if(plpc.getProduct().getTypeOfMerchandise() != 1)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Auto replacement ignored. This is not linen. Quantity = ").append(autoReplaceAmount).toString());
			else if (replaceLineNumber == 0)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Auto Replacement ignored. Neither rent nor wash created.").toString());
			else
			{
				price = plpc.getCurrentPriceValue(3);
				discount = plpc.getCurrentDiscountValue(3);
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, autoReplaceAmount, "Replace", invoiceHeader.getCustomer().getNumber())) {
					autoReplacementInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[8], invoiceHeader, plpc.getProduct(),
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
										plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
										//delivered quantity is zero unless auto replacement difference or deliver replace qty is set
										price, discount, (plpc.isAutoReplacementDifference()||plpc.isDeliverReplaceQty()) ? autoReplaceAmount : 0, autoReplaceAmount, 0, parentExtend, null, null, 
										invLineTypeCustSpecCharges[8], custSpecChargeAmounts,
										price, 
										plpc.getProcessBU_ID(),
										plpc);
					autoReplacementInvoiceLine.setLineNumber(replaceLineNumber);
					autoReplacementInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
					// The parent type points to rent when a rent line was made. Otherwise a wash
					// line was the parent, since replaceLineNumber is nonzero here.
					if (rentCreated)
	        			autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
	        		else
	        			autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[2]);
					autoReplacementInvoiceLine.setExtend(parentExtend);
				}
			}
		}

		// Without depreciation loss, all old inventories are checked for loss. With it, only the
		// selected ones are checked, and they are taken out of the shared old list so no other
		// plpc sees them.
		List<WearerInventory> wInvLinesDepreciation = oldWearerInventories;			
		if(plpc.getProduct().getTypeOfMerchandise() == 2  && customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
			wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(oldWearerInventories, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
			oldWearerInventories.removeAll(wInvLinesDepreciation);
		}
		if(wInvLinesDepreciation != null)
			for(Iterator it = wInvLinesDepreciation.iterator(); it.hasNext();) {
			    WearerInventory wInv = (WearerInventory)it.next();
				wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInv.getID(), false)); //already charged loss quantity
				// Loss is charged when there is stock left in circulation beyond what was already
				// charged and beyond COG, or when inventory was decreased. Lease billing method 5
				// is excluded.
				if(lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()) && 
						(wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()>0 || wInv.getDecreaseInventory()>0) && plpc.getBillingMethod() != 5) {
					Date dateInactive = null;
					long invoiceLineSubType = 1L;
					// The sub type records why loss is charged: 35 for an inactive wearer, 34 for
					// an inactive inventory, 39 for a decrease, 36 for a flag start before the max
					// date. The default 1 is used when none of these apply.
					if(ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0) {
						dateInactive = wInv.getWearerEmployment().getWearer().getDateInactive();
						invoiceLineSubType = 35L;
					}
					else if(ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0) {
						dateInactive = wInv.getDateInActive();
						invoiceLineSubType = 34L;
					}
					else if(wInv.getDecreaseInventory()>0) {
						dateInactive = wInv.getDummyFlagDecreaseStartDate();
						invoiceLineSubType = 39L;
					}
					else if(wInv.getDummyFlagStartDate() != null && ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0) {
						dateInactive = wInv.getDummyFlagStartDate();
						invoiceLineSubType = 36L;
					}
					boolean createLossLines = true;
					if(hasImageCare)
						createLossLines = (plpc.getImageCare() != 2) && (plpc.getImageCare() != 3) && (plpc.getImageCare() != 6) && (plpc.getImageCare() != 7);
					if(hasBudgetProtection) {
						createLossLines = (plpc.getPlpcBudgetProtection() == null) || (!plpc.getPlpcBudgetProtection().isGarmentLoss()) || (wInv.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection()==null) || (!wInv.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection().isGarmentLoss());
					}
					int oldlastLineNumber = lastLineNumber;
					if(createLossLines) {
						// Only the first non-empty percentage map is used, one loss line per
						// percentage. Without any map, the whole remaining quantity is charged in
						// a single line.
						if((wInv.getHashLossInactiveWearer() != null) && (wInv.getHashLossInactiveWearer().size()>0)) {
						    Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
						    double percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Double)itHash.next()).doubleValue();
							    qty = ((Integer)wInv.getHashLossInactiveWearer().get(percentage)).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else if((wInv.getHashLossReplacement() != null) && (wInv.getHashLossReplacement().size()>0)) {
						    Iterator itHash = wInv.getHashLossReplacement().keySet().iterator();
						    int percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Integer)itHash.next()).intValue();
							    qty = ((Integer)wInv.getHashLossReplacement().get(percentage)).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else if((wInv.getHashLossDecreaseInv() != null) && (wInv.getHashLossDecreaseInv().size()>0)) {
						    Iterator itHash = wInv.getHashLossDecreaseInv().keySet().iterator();
						    int percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Integer)itHash.next()).intValue();
							    qty = ((Integer)wInv.getHashLossDecreaseInv().get(percentage)).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else if((wInv.getHashLossInactivePLPC() != null) && (wInv.getHashLossInactivePLPC().size()>0)) {
						    Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
						    int percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Integer)itHash.next()).intValue();
							    qty = ((Integer)wInv.getHashLossInactivePLPC().get(percentage)).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else {
						    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
								lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, (wInv.getDecreaseInventory()>0 ? wInv.getDecreaseInventory(): (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG())), dateInactive, invoiceHeader, 
								lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType);
            			}
					}
					// An inventory leaves the list when loss lines were added, or when loss is not
					// charged at all. Otherwise it stays for a later plpc.
					if(!createLossLines || oldlastLineNumber != lastLineNumber) { //this wearer inventory is done for loss charging
					    it.remove();
					}
					// 33 is never assigned in this method, so only 34 and 35 reach this list here.
					if(invoiceLineSubType==33L||invoiceLineSubType==34L||invoiceLineSubType==35L) {
						processedLossWearerInventories.add(wInv);
					}
					if(invoiceLineSubType==39L) {
						processedLossDecreaseWearerInventories.add(wInv);
						wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
					}
					if(invoiceLineSubType==36L) {
						processedLossWearerInventoriesR.add(wInv);
						wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
					}
				}	
			}
		 
		if(isInvoiceLineTypeDefined(11) && hasImageCare && plpc.getImageCare() != 0) {
			Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate()); 
			Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
			// Image care and easy care are charged once per week, on the first billing day, unless
			// an earlier invoice this week already covered the plpc.
			if(plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate()) && 
					!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(), 
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
				showDebugMessage(proxyPL, logProcessing, 2, "CREATE IMAGECARE LINES ");
				lastLineNumber = createImageCareLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[11]), custSpecChargeAmounts);
			}
		}
		
		if(isInvoiceLineTypeDefined(11) && hasEasyCare && customer.getGarmentInsurance() != 0 && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && plpc.getImageCare() != 0) {
			Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate()); 
			Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
			if(plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate()) &&	
					!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
				showDebugMessage(proxyPL, logProcessing, 2, "CREATE EASYCARE LINES ");
				lastLineNumber = createEasyCareLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[11]), custSpecChargeAmounts);
			}
		}
		
		if(isInvoiceLineTypeDefined(11) && hasBudgetProtection && customer.getCustomerBudgetProtection() != null && plpc.getPlpcBudgetProtection() != null) {
			showDebugMessage(proxyPL, logProcessing, 2, "CREATE BUDGETPROTECTION LINES ");
			lastLineNumber = createBudgetProtectionLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[11]), custSpecChargeAmounts);
		}
		
		
		// This is the highest line number used so far. Replacement lines reuse parent numbers and
		// never increase it.
		return lastLineNumber;
	}

}
