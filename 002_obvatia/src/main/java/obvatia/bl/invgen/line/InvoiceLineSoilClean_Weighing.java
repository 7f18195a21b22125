/*
 * Builds invoice lines whose quantity is a net weight (gross minus tare) per weighing category of
 * the customer, priced from that category entry's current price and discount. The direct path sums
 * soil or clean ticket lines and delivery note containers per category and adds one line per
 * category to the header. The residential path adds up client delivery notes for entries with
 * invoice method 2, always as soil lines. The periodical path spreads ticket, delivery note and
 * client delivery note weights over cost centers and budgets, then writes one line per budget.
 * Both of these paths walk the category entries in order, write the collected line whenever the
 * category changes and once more after the loop. The soil flag and the processing business unit ID
 * are instance fields that these paths set and that line creation reads.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the soil flag and
 * processing business unit ID below belong to one generator run and are not shared between runs.
 */
@Service
@Scope("prototype")
public class InvoiceLineSoilClean_Weighing extends AbstractInvoiceLineGenerator {
	
	/**
	 * Loads the special charges linked to a weighing category for the direct path; it must be
	 * injected before doGenerateDirectLines runs.
	 */
	IPDSpecialCharge pdSpecialCharge;
	/**
	 * Processing business unit for the next line; -1 means not yet known. The ticket and note
	 * loops overwrite it with the unit of the last matching item, setProcessBU_ID fills it only
	 * while it is -1 or 0, and createWeighingInvoiceLineEU falls back to the session's unit when
	 * it is below 1 and keeps that value.
	 */
	long processBU_ID = -1;
	/**
	 * Chooses between line type key 3 (soil) and key 4 (clean) in createWeighingInvoiceLineEU. The
	 * residential path sets it to true and the periodical path copies its argument, so it must be
	 * set before any line is built.
	 */
	private boolean soil;
	
	InvoiceLineSoilClean_Weighing() {
		super(3, 42);		
	}
	
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// With no line type under key 3 on the customer generator, no direct weighing line is
		// built at all, clean ones included.
		if ( ! custInvGen.isInvoiceLineTypeDefined( 3 ) ) return;

		// The initial collection holds the customer's weighing category entries; each entry is
		// turned into at most one line, in list order.
		ArrayList<WeighingCategory> weighingCategories = (ArrayList<WeighingCategory>) 
		        custInvGen.getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER);		
		if (weighingCategories == null || weighingCategories.size() == 0) return;
		
		for (Iterator itWCat = weighingCategories.iterator(); itWCat.hasNext();) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) itWCat.next();
			processWeighingCategoryPerCustomer( invoiceHeader, wcpc, custInvGen.getParam());
		}
	}
	
	private void processWeighingCategoryPerCustomer( InvoiceHeader invoiceHeader, WeighingCategoryPerCustomer wcpc,
	        InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		
		// The three collections are fetched again for each entry; matched ticket lines and
		// containers are removed from them below, so a later entry can't count the same weight
		// again.
		ArrayList<PackingNote> deliveryNotes = (ArrayList<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		ArrayList<SoilTicketLine> soilTickets = (ArrayList<SoilTicketLine>) custInvGen.getInitialCollection(CustomerCollection.SOILTICKETLINES);
		ArrayList<SoilTicketLine> cleanTickets = (ArrayList<SoilTicketLine>) custInvGen.getInitialCollection(CustomerCollection.CLEANTICKETLINES);
		
		// Entries with invoice method 1 get no direct line.
		if (wcpc.getInvoiceMethod() == 1) return;
		
		double billedQty = 0d;
		InvoiceLineType invoiceLineType = null;
		if (wcpc.getInvoiceMethod() == 2) {
			// Soil tickets are summed and their matched lines removed before the line type check
			// below. The tickets are therefore consumed even when no line type under key 3 exists
			// and the method returns without a line.
			billedQty = getWCategNetAmount( wcpc.getWeighingCategory(), soilTickets);
			custInvGen.reduceDataToProcess(CustomerCollection.SOILTICKETLINES, soilTickets);
			if ( ! isInvoiceLineTypeDefined(3) ) return;
		}
		// Method 3 starts from the clean ticket lines and then adds the matching delivery note
		// containers.
		if (wcpc.getInvoiceMethod() == 3) {
			billedQty = getWCategNetAmount( wcpc.getWeighingCategory(), cleanTickets);
			custInvGen.reduceDataToProcess(CustomerCollection.CLEANTICKETLINES, cleanTickets);
			if ( ! isInvoiceLineTypeDefined(4) ) return;
			
			// delivered clean weights are added from the delivery note containers
			if ( deliveryNotes!=null && deliveryNotes.size() != 0 ) {
				for (Iterator it=deliveryNotes.iterator(); it.hasNext();) {
					PackingNote pn = (PackingNote) it.next();
					if (pn.getAllPNContainers()==null || pn.getAllPNContainers().size() == 0) continue;
					for (Iterator itPNC = pn.getAllPNContainers().iterator(); itPNC.hasNext();) {
						PackingNoteContainer pnc = (PackingNoteContainer) itPNC.next();
						// Containers with no category are left untouched. Each matching container
						// adds its net weight and is removed from its note, so a note ends up
						// holding only the containers of other categories.
						if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID() ) {
							billedQty +=  pnc.getGrossWeight() - pnc.getTareWeight();
							itPNC.remove();
						}
					}
				}
				// The reduced delivery notes are handed back only when the list was non-empty, in
				// the same way as the ticket lists above.
				custInvGen.reduceDataToProcess( CustomerCollection.DELIVERYNOTE, deliveryNotes);
			}
		}
		
		// The utility bean decides from the category, the current price, the summed quantity and
		// the zero-lines setting whether a line is built at all; when it refuses, the tickets and
		// containers are still consumed.
		if (!iL_UtilityBean.checkInvoiceLineData(custInvGen, wcpc.getWeighingCategory(), wcpc.getCurrentPriceValue(0), 
		        billedQty, settingsAndModules.isZeroLines())) return;
			
		Customer customer = invoiceHeader.getCustomer();
		// The tax group is always looked up with line type key 3, for clean lines too.
		TaxGroup taxGroup = iL_UtilityBean.getTaxGroup( custInvGen, invoiceEntities, customer,
		        3, wcpc.getWeighingCategory().getID() );		

		// The extend flag comes from the customer's billed-on-date check when the delivery-days
		// setting is on, and otherwise from whether the payment method is 1. Special charges are
		// read with a query keyed by the category ID and then narrowed to those that apply to the
		// customer.
		InvoiceLineProduct weighingInvLine = createWeighingInvoiceLine( invoiceEntities, 
		        (wcpc.getInvoiceMethod() == 2),
			    invoiceHeader, wcpc, billedQty,  
			    (settingsAndModules.isDeliveryDaysUS() ? customer.isBilledLinenOnDate( invoiceHeader.getInvoiceDate() )
	            	: (customer.getPaymentMethod()== 1)), taxGroup,
			        iL_UtilityBean.getApplicableCharges(customer,  pdSpecialCharge.loadRelatedChildren(
			                "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", 
			                    wcpc.getWeighingCategory().getID(), "obvatia.bl.billing.SpecialCharge")),
			                      customer.getLanguage(), 
			        		pdCustomerActivities.getProcessBUForWeighingCategory( customer.getID(), wcpc.getWeighingCategory().getID()));
		// createWeighingInvoiceLine leaves the line number at 0; the real number is taken from the
		// shared counter only here, right before the line joins the header, so numbers follow the
		// order in which lines are added.
		weighingInvLine.setLineNumber( invoiceEntities.getAndIncrementLastLineNumber() );
		invoiceHeader.getInvoiceLines().add( weighingInvLine );
	}

	/**
	 * Create a soil or clean weighing line for a weighing category of the customer.
	 * The special charges are added to the line using the customer's special charge amounts.
	 */
	private InvoiceLineProduct createWeighingInvoiceLine(
			InvoiceEntities invoiceEntities, boolean soil, InvoiceHeader invoiceHeader,
			WeighingCategoryPerCustomer wcpc, double billedQty, boolean extend,
			TaxGroup taxGroup, ArrayList specialCharges, Language language, long processBU_ID ) 
		throws ServerArchipelException {
		// Builds the line in full without adding it to the header; the caller numbers it and adds
		// it.
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType( soil ? 
				invoiceEntities.getInvoiceLineTypes().get(Integer.valueOf(3)) 
				: invoiceEntities.getInvoiceLineTypes().get(Integer.valueOf(4)));		
		// Sub type 42 is set only for clean lines whose category has weighting use 1; every soil
		// line gets 0.
		if ( soil || wcpc.getWeighingCategory().getWeightingUse() != 1 ) {
			invoiceLine.setInvoiceLineSubType( 0L );
		} else {
			invoiceLine.setInvoiceLineSubType( 42L );
		}
		invoiceLine.setProduct( null );
		invoiceLine.setSizeDefinition( null );
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment( null );
		invoiceLine.setWeighingCategory( wcpc.getWeighingCategory() );						
		invoiceLine.setCode( wcpc.getWeighingCategory().getCode() );
	    DescriptionObject dObj = wcpc.getWeighingCategory().getDescription(language);
	    // When the category has no description in the customer's language, the plant language of
	    // the session's business unit is tried next; if that fails too, the description stays
	    // null.
	    if (dObj == null) dObj = wcpc.getWeighingCategory().getDescription( session.getCurrentBusinessUnit().getPlant().getLanguage() );
	    invoiceLine.setDescription( dObj==null ? null : dObj.getDescription() );
		// Billed weight is kept to 5 decimals. A clean line reports the same value as delivered, a
		// soil line reports 0 delivered.
		invoiceLine.setBilledQty( ABSUtil.round( billedQty, 5 ) );
		invoiceLine.setDeliveredQty( soil ? 0 : invoiceLine.getBilledQty());
		invoiceLine.setInventoryQty( 0.0 );
		invoiceLine.setInvoiceQtyColumn( 0 );
		// no adjustments on created lines
		invoiceLine.setAdjustmentBilledQty( 0.0 );
		invoiceLine.setAdjustmentPrice( 0.0 );
		invoiceLine.setAdjustmentAmount( 0.0 );
		invoiceLine.setAdjustmentReason( null );
		// Whether the line counts toward the invoice minimum is taken from its line type.
		invoiceLine.setSubjectToMinimum( invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc() );
		invoiceLine.setBillingMethod( 0 );
		invoiceLine.setSoilCountMethod( 0 );
		invoiceLine.setSoilQuantity( 0 );
		invoiceLine.setAbusedQuantity( 0 );
		invoiceLine.setProductGroup( null );
		invoiceLine.setTurnoverGroup( null );
		invoiceLine.setTaxGroup( taxGroup );
		invoiceLine.setExtend( extend );
		invoiceLine.setGenerated( true );

	    invoiceLine.setPrice( wcpc.getCurrentPriceValue(5) );
		invoiceLine.setDiscountPercentage( wcpc.getCurrentDiscountValue(5) );
		double notRoundAmount = 0.0;
        // A price of -999 is stored as 0 first, so the amount below is then always computed from
        // the stored price and a -999 price yields an amount of 0.
        if(invoiceLine.getPrice() == -999)
            invoiceLine.setPrice(0);                    
        if(invoiceLine.getPrice() != -999)
            notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice() * 
        		(100 - invoiceLine.getDiscountPercentage()) / 100; 
		
        // The amount is rounded to the invoice currency's decimals. Example: billed 12.5, price
        // 3.2, discount 20 gives 12.5 * 3.2 * 80 / 100 = 32.0.
        invoiceLine.setAmount( ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()) );

        // This processBU_ID is the parameter, which hides the field; the fallback to the session's
        // business unit changes only this call's value and leaves the field as it was.
        if (processBU_ID == -1) processBU_ID = session.getCurrentBusinessUnit().getID();
		invoiceLine.setProcessingBusinessUnit( new BusinessUnit(processBU_ID) );
		
		// The customer's own special charge amounts, valid on the invoice date, are passed along
		// with the charge list so the utility bean can price each charge on the line.
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate() );
		if ( iL_UtilityBean == null ) iL_UtilityBean = Main.getBean( InvoiceLineUtilityBean.class );
		iL_UtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		return invoiceLine;
	}
	
	private double getWCategNetAmount(WeighingCategory wCateg, ArrayList weighTicketLines) {
		if (weighTicketLines == null || weighTicketLines.size() == 0) return 0.0d;
		double netAmount = 0.0d;
		for (Iterator it = weighTicketLines.iterator(); it.hasNext();) {
			WeighingTicketLine wtl = (WeighingTicketLine) it.next();
			// Category matching here uses equals on the category object, while the container and
			// note loops compare IDs.
			if ( wtl.getWeighingCategory().equals(wCateg)) {
				netAmount += wtl.getGrossWeight() - wtl.getTareWeight();
				it.remove();
			}
		}
		return netAmount;
	}
	
	/**
	 * Builds soil weight lines for a residential client invoice from the client delivery notes.
	 * The category entries must list one category in adjacent entries to end up on one line,
	 * because a line is written each time the category differs from the previous match.
	 */
	public void doGenerateResidentialLines(AbstractCustomerInvoiceGenerator custInvGen, ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities ) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(3)) return;	
		// Residential weights are always soil, so createWeighingInvoiceLineEU picks line type key
		// 3.
		soil = true;
		custInvGen.write_debugMessage(1,"Create SOIL WEIGHT Lines");
		InvoiceParametersForClientDTO parameters = clientInvoiceGenerator.getInvoiceParametersForClientDTO();
		ArrayList wCategPerCust = parameters.getWcpcLines();
		ArrayList cdnHeaders = parameters.getCdnHeaders();
		if(wCategPerCust == null || wCategPerCust.isEmpty()) return;
		if(cdnHeaders == null || cdnHeaders.isEmpty()) return;
		// Each delivery note is billed at least this weight (see the max below); the minimum comes
		// from the client's invoice category.
		double minInvAmtWeight = invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getMinimumInvoiceWeight();
		custInvGen.write_debugMessage(3,"Min Inv Amt Weight of the inv categ= " + minInvAmtWeight);
		
		WeighingCategory wCategory = null;
		double price=0.0d, discount=0.0d, billeqQty = 0.0d, deliveredQty = 0.0d;
		int weightDecimals = custInvGen.getSettingOrModule().getWeightDecimals();
		// This list is shared with the invoice entities, so the notes added below stay marked as
		// processed for later steps of the same invoice run.
		ArrayList<ClientDeliveryNote> processedCDNHeaders = invoiceEntities.getProcessedInvoiceEntities().getProcessedCDN();
		ArrayList<ClientDeliveryNote> categoryCDNHeaders = new ArrayList<ClientDeliveryNote>();
		String budgetCode = "";
		boolean customerIsCappedClientInvoice = hasModule( "CAPPEDCLIENTINVOICES" );
		// The inventory category depends on whether the customer has the capped-client-invoice
		// module; when one is found, its code and ID are stamped on every line written here.
		InventoryCategory ic = iL_UtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), invoiceHeader, -1, parameters.getClientCategoryID(), customerIsCappedClientInvoice, 4);
		
		// With week statistics, per-budget cost center report and invoice lines are collected here
		// and turned into one line per budget by createWEIGHTInvoiceLine.
		HashMap costCenterInvoiceLinesPerBudget = new HashMap();
		HashMap costCenterReportLinesPerBudget = new HashMap();
		
		for (Iterator it = wCategPerCust.iterator(); it.hasNext();) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
			custInvGen.write_debugMessage(2,"TRY " + wcpc.getWeighingCategory().getCode() + ", invoice method=" + wcpc.getInvoiceMethod());

			// Entries with any invoice method other than 2 add nothing here.
			if (wcpc.getInvoiceMethod() != 2) continue;
			
			//If weightcategory has changed create invoice line for previous weightcategory
			if(wCategory != null && wCategory.getID()!= wcpc.getWeighingCategory().getID() ) {
				// Only the first processed note's business unit is used, and only while the field
				// is still unset.
				setProcessBU_ID(processedCDNHeaders);
				// Without week statistics, one line is written per category, using the price,
				// discount and budget code of the entry that filled it; with week statistics, one
				// line per budget is written from the cost center maps.
				if (!custInvGen.hasModule("WEEKSTATISTICS")) {
					//create invoice line for previous weightcategory
					InvoiceLine invLine = createWeighingInvoiceLineEU(custInvGen, clientInvoiceGenerator, invoiceHeader, wCategory,
							price, discount, ABSUtil.round(billeqQty, weightDecimals), budgetCode);	
					((InvoiceLineProduct)invLine).setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
					invLine.setTemporarDummyID(clientInvoiceGenerator.incrementCrtTemporarDummyID());
					if (ic != null) {invLine.setInventoryCategoryCode(ic.getCategoryCode()); invLine.setInventoryCategoryID(ic.getID());}
						//set cdn-invline
					setCDNInfo(price, categoryCDNHeaders, invLine);
				} else {
					//create invoice line for previous weightcategory
					createWEIGHTInvoiceLine(custInvGen, clientInvoiceGenerator, invoiceHeader, wCategory,
					price, discount, 0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, categoryCDNHeaders, ic, null);
				}
				// The totals, cost center maps and category note list start again for the next
				// category; wCategory itself is replaced only when a note of the new category
				// matches.
				billeqQty=0; deliveredQty=0;
				costCenterInvoiceLinesPerBudget = new HashMap();
				costCenterReportLinesPerBudget = new HashMap();
				categoryCDNHeaders = new ArrayList<ClientDeliveryNote>();
			}
			// The budget code is taken from the current category once the previous category's line is written.
			budgetCode = getBudgetCode( invoiceHeader, wcpc );
			// Price and discount are read before the notes are scanned, so the values of the last
			// entry for a category are the ones its line is written with.
			price=wcpc.getCurrentPriceValue(5);
			discount=wcpc.getCurrentDiscountValue(5);
				
			custInvGen.write_debugMessage(2,"PROCESS " + wcpc.getWeighingCategory().getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
			// The cost center helper beans are fetched once per entry and used only in the
			// week-statistics branch.
			CostCenterReportProcess ccrp = obvatia.bl.Main.getBean( CostCenterReportProcess.class );
			CostCenterInvoiceLineProcess ccil = obvatia.bl.Main.getBean( CostCenterInvoiceLineProcess.class );
			Iterator itCDN = cdnHeaders.iterator();
			while(itCDN.hasNext()) {
				ClientDeliveryNote pn = (ClientDeliveryNote) itCDN.next();
				// A note counts only if the entry is active on the note's delivery date; every
				// other note is skipped for this entry.
				boolean acceptPN = wcpc.isActive(pn.getDeliveryDate() );
				if (!acceptPN) {
					custInvGen.write_debugMessage(4,"Not accepted CDN=" + pn.getNoteNumber() + ", delivery date =" + pn.getDeliveryDate());
				} else {
					// The billed and the delivered quantities both add up across the matching notes.
					if (pn.getWeighingCategory() != null && pn.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID() ) {
						// With week statistics, a note whose client has no distribution point is
						// reported and skipped.
						DistributionPoint dp = custInvGen.hasModule("WEEKSTATISTICS") ? getClientDistributionPoint(pn.getClient().getID()) : null;
						if (custInvGen.hasModule("WEEKSTATISTICS") && dp == null) {
							continue;
						}
						// Billed weight is raised to the invoice category's minimum while
						// delivered weight stays the real net. Example: gross 12, tare 2, minimum
						// 15 gives billed 15 and delivered 10.
						double noteQty = Math.max( pn.getGrossWeight() - pn.getTareWeight(), minInvAmtWeight );
						billeqQty += noteQty;
						deliveredQty += pn.getGrossWeight() - pn.getTareWeight();
	                	custInvGen.write_debugMessage(3,"CDN=" + pn.getNoteNumber() + ", QTY="+billeqQty);
						
	                	// Year and week are computed for every matching note but are used only
	                	// with week statistics.
	                	int year = ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate());
						int week = ABSUtil.getWeekNumber(pn.getDeliveryDate());
						if (custInvGen.hasModule("WEEKSTATISTICS")) {
							CostCenter cc = dp.getCostCenter();
                            // When the client invoice basis setting is 0, the note's delivery week
                            // is used; otherwise the year and week of the note's batch are used.
                            if (custInvGen.getSettingOrModule().getClientInvoicedBasedOn()==0)
                                ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, noteQty, budgetCode);
                            else
                                ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, pn.getBatch().getYear(), pn.getBatch().getWeek(), noteQty, budgetCode);
							ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, noteQty, true, budgetCode);
						} 
						
						// The note goes both into the shared processed list and into this
						// category's list; only the latter gets the line stamped on it by
						// setCDNInfo.
						processedCDNHeaders.add(pn);
						categoryCDNHeaders.add(pn);
						
						// Keeps the note with the latest delivery date on the client generator; on
						// equal dates the first note found stays.
						if (clientInvoiceGenerator.getLatestClientDeliveryNote() == null || 
								ABSUtil.compareSQLDates( clientInvoiceGenerator.getLatestClientDeliveryNote().getDeliveryDate(),pn.getDeliveryDate()) < 0)						
							clientInvoiceGenerator.setLatestClientDeliveryNote(pn);
	                	
						// The current category is recorded only after a note matches, so entries
						// without matching notes never start a line.
						wCategory = wcpc.getWeighingCategory();
					}
				}
			}
		}
		//Create last invoiceLine with item and quantity that were not created yet
		if(wCategory != null) {
			// The final category's line is written with the same steps as inside the loop.
			this.setProcessBU_ID(processedCDNHeaders);
			if (!custInvGen.hasModule("WEEKSTATISTICS")) {
				//create invoice line for previous weightcategory
				processBU_ID = wCategory.getProcessBU_ID();
				InvoiceLine invLine = createWeighingInvoiceLineEU(custInvGen, clientInvoiceGenerator, invoiceHeader, wCategory,
						price, discount, ABSUtil.round(billeqQty, weightDecimals), budgetCode);
				((InvoiceLineProduct)invLine).setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
				invLine.setTemporarDummyID(clientInvoiceGenerator.incrementCrtTemporarDummyID());
				if (ic != null) {invLine.setInventoryCategoryCode(ic.getCategoryCode()); invLine.setInventoryCategoryID(ic.getID());}
				//set cdn-invline
				setCDNInfo(price, categoryCDNHeaders, invLine);
			} else {
				//create invoice line for previous weightcategory
				createWEIGHTInvoiceLine(custInvGen, clientInvoiceGenerator, invoiceHeader, wCategory, price, discount,
						0d, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, categoryCDNHeaders, ic, null);
			}
		}
	}
	
	/**
	 * Fills the field from the first processed note's business unit when it is still -1 or 0 and
	 * the list is not empty; once set to another value it is left alone.
	 */
	private void setProcessBU_ID(ArrayList processedCDNHeaders) {
		if ((processBU_ID==-1 || processBU_ID==0) && processedCDNHeaders.size() > 0) {
			processBU_ID=((ClientDeliveryNote) processedCDNHeaders.get(0)).getProcessBU().getID();
		}
	}

	/**
	 * Returns the budget definition's code when budget usage is 2 and the definition exists, is
	 * used for invoicing and covers the invoice end date (start <= end date <= budget end).
	 * Example: budget from the 1st to the 31st and an invoice ending on the 15th gives the code;
	 * any other case gives an empty string.
	 */
	private String getBudgetCode(InvoiceHeader invoiceHeader, WeighingCategoryPerCustomer wcpc) {
		String budgetCode = "";
		if (wcpc.getBudgetUsage() == 2) {
			if (wcpc.getCustomerBudgetDef() != null) {
				CustomerBudgetDefinition budget = wcpc.getCustomerBudgetDef();
				if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
		 			  	&& ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
		 			    && budget.isUsedForInvoicing()) {
					budgetCode = wcpc.getCustomerBudgetDef().getCode();
				}
			}
		}
		return budgetCode;
	}
	
	/*
	 * Creates one weighing line per budget from the collected cost center lines.
	 */
	protected void createWEIGHTInvoiceLine(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
	    ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader, WeighingCategory wCategory,
	    double price, double discount, double soilPerc, HashMap costCenterReportLinesPerBudget, HashMap costCenterInvoiceLinesPerBudget,
	    ArrayList<ClientDeliveryNote> processedCDNHeaders, InventoryCategory ic, ArrayList invoiceLineActivitiesPerProcBU) throws ServerArchipelException {

	    // With net prices on the invoice, the discount is folded into the price at the customer
	    // currency's decimals and set to 0, so the lines below show one net price; a -999 price is
	    // left as it is.
	    if(customerInvoiceGenerator.getSettingOrModule().isNETPRICEONINVOICE() && price != -999) {
	        price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
	        discount = 0d;
	    }
	    InvoiceLineActivityProcess ila = Main.getBean( InvoiceLineActivityProcess.class );

	    // Nothing is written when no category is given or no cost center report lines were
	    // collected.
	    if (wCategory!=null && costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size() != 0) {                       
	        // Quantities round to the registration unit's decimals only for categories with
	        // weighting use 1 that have a registration unit; all others use the weight decimals
	        // setting.
	        int decimals = (wCategory.getWeightingUse()!= 1 || 
                                    wCategory.getRegistrationUnit()==null)
                                    ? customerInvoiceGenerator.getSettingOrModule().getWeightDecimals()
                                            : wCategory.getRegistrationUnit().getDecimals();
	        // One line per budget code key. A budget that has report lines but no invoice line
	        // list would fail inside setCCInfo, so both maps must be filled with the same keys.
	        for (Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator(); itCostCenterReportLinesPerBudget.hasNext();) {

	            String budget = (String) itCostCenterReportLinesPerBudget.next();
	            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get( budget );
	            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get( budget );
	            if (costCenterReportLines == null || costCenterReportLines.size() == 0)
	                continue;
	            customerInvoiceGenerator.write_debugMessage(4,"soilPerc=" + soilPerc);
	            double quantity = 0.0d;
	            quantity = setCCInfo(invoiceHeader, price, discount, soilPerc, decimals, costCenterReportLines, costCenterInvoiceLines, quantity);
	            
	            // The summed base weight is raised by the soil percentage. Example: 200 with
	            // soilPerc 10 gives 200 * 110 / 100 = 220.
	            double round_value =ABSUtil.round(quantity* (100 + soilPerc) / 100, decimals);				           

	            InvoiceLine invLine = createWeighingInvoiceLineEU(customerInvoiceGenerator, clientInvoiceGenerator, invoiceHeader, wCategory,
	                    price, discount, round_value, budget);
	            invLine.setAllCostCenterReportLines(costCenterReportLines);
	            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
	            if (clientInvoiceGenerator != null)
	                invLine.setTemporarDummyID(clientInvoiceGenerator.incrementCrtTemporarDummyID());
	            if (ic != null) {
	                invLine.setInventoryCategoryCode(ic.getCategoryCode());
	                invLine.setInventoryCategoryID(ic.getID());
	            }
	            
	            // Activities are priced with two more decimals than the invoice amount; the result
	            // is attached to the line only when hasMoreBU returns true for the list.
	            ila.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1,1d);
	            boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
	            if (hasMoreBU) 
	                ila.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
	            
	            //set cdn-invline
	            setCDNInfo(price, processedCDNHeaders, invLine);
	        }
	    }
	}

	/**
	 * Retour quantity.
	 */
	private double setCCInfo(InvoiceHeader invoiceHeader, double price, double discount, double soilPerc, int decimals,
			ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, double quantity) {
		// Report lines are first rounded, summed at their base weight and then raised by the soil
		// percentage; invoice lines are only raised. The returned value is the passed-in quantity
		// plus the rounded base sum. Example: 10.004 and 5.0 with 2 decimals give 10.0 + 5.0 =
		// 15.0.
		CostCenterReport costReportInfo;
		for (Iterator it = costCenterReportLines.iterator();it.hasNext();) {
			costReportInfo = (CostCenterReport) it.next();
			costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
			quantity += costReportInfo.getQuantity();
			costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity()*(100+soilPerc)/100, decimals));
			// Each report line's amount uses its raised quantity and the line discount, rounded to
			// the currency's invoice decimals; with a -999 price no amount is set.
			if(price != -999d) costReportInfo.setAmount(ABSUtil.round(price * costReportInfo.getQuantity() * (100 - discount) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		}
		for (Iterator it = costCenterInvoiceLines.iterator();it.hasNext();) { // invoice lines
			CostCenterInvoiceLine costInvoiceInfo = (CostCenterInvoiceLine) it.next();
			costInvoiceInfo.setQuantity(ABSUtil.round(costInvoiceInfo.getQuantity()*(100+soilPerc)/100, decimals));
			if(price != -999d) costInvoiceInfo.setAmount(ABSUtil.round(price * costInvoiceInfo.getQuantity() * (100 - discount) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		}
		return quantity;
	}

	/**
	 * Links each note to the line and records the weight price on it; a later call for the same
	 * notes overwrites both values.
	 */
	private void setCDNInfo(double price, ArrayList<ClientDeliveryNote> processedCDNHeaders, InvoiceLine invLine) {
		for (ClientDeliveryNote cdn : processedCDNHeaders) {
			cdn.setInvoiceLine( invLine );
			cdn.setWeightPrice( price );
		}
	}
	
	protected InvoiceLineProduct createWeighingInvoiceLineEU(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
			ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader, 
			WeighingCategory weighingCategory, double price, double discount, double billedQty, String budget ) 
			throws ServerArchipelException {
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		double notRoundAmount = 0.0;
        // With a -999 price the amount stays 0. Example: billed 120, price 0.5, discount 10 gives
        // 120 * 0.5 * 90 / 100 = 54.
        if(price != -999) notRoundAmount = billedQty * price * (100 - discount) / 100;

		// The soil field, not a parameter, picks the line type, so callers must set it first.
		boolean cleanWeight = soil ? false : true;
		InvoiceLineType invLineTypeSoilOrClean = cleanWeight
				? customerInvoiceGenerator.getInvoiceEntities().getInvoiceLineTypes().get( Integer.valueOf(4) )
				: customerInvoiceGenerator.getInvoiceEntities().getInvoiceLineTypes().get( Integer.valueOf(3) );

		// The description comes from the category's string description, which the periodical path
		// refreshes for the customer's language before lines are built.
		fillInvoiceLine(invoiceLine, invLineTypeSoilOrClean, invoiceHeader, weighingCategory.getCode(), weighingCategory.getStrDescription(),
				billedQty, price, discount, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1, budget);
		
		// This writes the session's business unit into the field when it is below 1, so later
		// lines in the same run reuse it unless a loop sets it again.
		if (processBU_ID < 1) processBU_ID = session.getCurrentBusinessUnit().getID();
		if ( weighingCategory.getWeightingUse() == 1 ) {
			invoiceLine.setInvoiceLineSubType( 42L );
		} else {
			invoiceLine.setInvoiceLineSubType( 0L );
		}
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWeighingCategory(weighingCategory);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty(0);
		// Delivered weight starts at 0 here; the residential path sets it right after the call,
		// while the per-budget path leaves it at 0.
		invoiceLine.setDeliveredQty(0);
		invoiceLine.setAbusedQuantity( 0 );
		invoiceLine.setSoilQuantity( 0 );
		invoiceLine.setSoilCountMethod( 0 );
		invoiceLine.setDelayedEvenExchange( 0 );
		invoiceLine.setReplacementPrice(0d);
		invoiceLine.setProcessingBusinessUnit( new BusinessUnit(processBU_ID) );
	
		return invoiceLine;
	}

	/**
	 * Builds soil or clean weight lines for a periodical invoice. Cost center, budget and activity
	 * data are collected per category from weighing tickets, delivery notes and, for soil, client
	 * delivery notes, and a line per budget is written whenever the category changes and after the
	 * loop.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader, boolean soil) throws ServerArchipelException {
		// Clean lines need line type key 4 through this class's own check; soil lines need key 3
		// on the customer generator.
		if ( !isInvoiceLineTypeDefined( 4 ) && ! soil) return;
		if ( !custInvGen.isInvoiceLineTypeDefined( 3 ) && soil) return;

		ArrayList weighingTickets = null;
		// Weighing tickets are read only for non-direct invoices; for direct invoices the ticket
		// loop below is skipped.
		if (!custInvGen.getParam().isDirect()){
			weighingTickets= custInvGen.getInitialCollection( soil ? 
					CustomerCollection.SOILTICKET : CustomerCollection.CLEANTICKET );
		}
		this.soil = soil;
	    ArrayList cdnHeaders = custInvGen.getInitialCollection( CustomerCollection.CLIENTDELIVERYNOTE );
	    
	    // For the periodical generator, the client delivery notes are first filled through its
	    // special charge step, with a new empty list as the second argument.
	    if(custInvGen instanceof CustomerInvoiceGeneratorPeriodical) {
		    ((CustomerInvoiceGeneratorPeriodical)custInvGen).fillCDNForCustomerSpecialCharge(cdnHeaders, new ArrayList());
	    }
	    ArrayList<PackingNote> deliveryNotes = custInvGen.getParam().getDeliveryNotes();	
		boolean hasWeekStatistics = custInvGen.getSettingOrModule().hasModule("WEEKSTATISTICS");
		
	    // Soil weights can be dated by delivery date instead of weighing date when the customer
	    // setting asks for it; clean weights always use the weighing date.
	    boolean useDeliveryDate = soil && custInvGen.getSettingOrModule().isChargeSoilOnDelDate(); 
	    
		boolean checkInternalBusinessUnit = custInvGen.getSettingOrModule().getSettingInternalBusinessUnit()==1;
	    
		if ( custInvGen.isInvoiceLineTypeDefined( 4 ) && ! soil) 
			custInvGen.write_debugMessage(1,"Create CLEAN WEIGHT Lines");
		if ( custInvGen.isInvoiceLineTypeDefined( 3 ) && soil) 
			custInvGen.write_debugMessage(1,"Create SOIL WEIGHT Lines");
		
		ArrayList wCategPerCust = null;
		// Category entries are loaded only when the customer has direct clean or soil weight
		// invoicing or the invoice is not direct, and a weighing line type under key 3 or 4
		// exists; otherwise no line is written.
		if ((invoiceHeader.getCustomer().isDirectInvCleanWeights() || invoiceHeader.getCustomer().isDirectInvSoilWeights() 
				|| !custInvGen.getParam().isDirect()) 
				&& (custInvGen.isInvoiceLineTypeDefined( 4 ) 
						|| custInvGen.isInvoiceLineTypeDefined( 3 )) ) {
	
			wCategPerCust = custInvGen.getInitialCollection( CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER);
			if(wCategPerCust != null) {
	            for (Iterator it = wCategPerCust.iterator(); it.hasNext();) {
	            	WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
	            	// Refreshing each category's description in the customer's language lets
	            	// createWeighingInvoiceLineEU use it later.
	            	invoiceEntities.updateStrDescription( wcpc.getWeighingCategory(), invoiceHeader.getCustomer().getLanguage());				
	            }
			}
		    custInvGen.write_debugMessage(1,"Number of WCPC lines=" + (wCategPerCust == null ? 0 : wCategPerCust.size()));
		}
		
		if(wCategPerCust != null && wCategPerCust.size() > 0) {
			WeighingCategory wCategory = null;
			double price=0.0d, discount=0.0d, soilPerc=0.0d;
			int invoiceMethod = 0;
			HashMap costCenterInvoiceLinesPerBudget = new HashMap();
			HashMap costCenterReportLinesPerBudget = new HashMap();
			ArrayList processedCDNHeaders = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
			boolean useBudget = false;
			
			//A copy of all weighing tickets with their lines is registered as the processed soil or clean tickets
			ArrayList weighingTicketsCopy=null;
			// The copies hold new line lists holding the same line objects, so removing matched
			// lines from the original tickets below leaves the full line set in the processed
			// tickets.
			if(weighingTickets!=null && weighingTickets.size() > 0) {
				weighingTicketsCopy = new ArrayList();
				for(int i=0; i<weighingTickets.size(); i++) {
					WeighingTicket wt=(WeighingTicket) weighingTickets.get(i);
					WeighingTicket wtCopy = new WeighingTicket();
					wtCopy.setID(wt.getID());
					ArrayList wtlCopy = new ArrayList();
					for(Iterator itWTLines = wt.getWeighingTicketLines().iterator(); itWTLines.hasNext();) {
						WeighingTicketLine wtLine = (WeighingTicketLine) itWTLines.next();
						wtlCopy.add(wtLine);
					}
					wtCopy.setWeighingTicketLines(wtlCopy);
					wtCopy.setTicketNumber(wt.getTicketNumber());
					wtCopy.setWeighingDate(wt.getWeighingDate());
					wtCopy.setDeliveryDate(wt.getDeliveryDate());
					
					wtCopy.setWeighingTicketLinesIds(wt.getWeighingTicketLinesIds());
					
					weighingTicketsCopy.add(wtCopy);
				}
				if (soil) {
					custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().setProcessedSoilTickets(weighingTicketsCopy);
				} else {
					custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().setProcessedCleanTickets(weighingTicketsCopy);
				}
			}
			for (Iterator it = wCategPerCust.iterator(); it.hasNext();) {
				WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
				custInvGen.write_debugMessage(2,"TRY " + wcpc.getWeighingCategory().getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
				
				// Soil accepts invoice methods 2 and 4, clean only 3; every other entry is skipped
				// without ending the current category.
				if((soil && wcpc.getInvoiceMethod() != 2 && wcpc.getInvoiceMethod() != 4)
			    || (!soil && wcpc.getInvoiceMethod() != 3)) continue;
				
				// if budget used, process weight tickets that belong to this budget				
				useBudget = false;
				String budgetCode = "";
				// Same budget test as getBudgetCode; here it also sets useBudget, which decides
				// the budget code for each ticket line and note below.
				if (wcpc.getBudgetUsage() == 2 ){
					CustomerBudgetDefinition budget = null;
					
					if (wcpc.getCustomerBudgetDef() != null) {
						budget = wcpc.getCustomerBudgetDef();
						if(ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
					 			  	&& ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
					 			    && budget.isUsedForInvoicing()) {					 			    		
							useBudget = true;
							budgetCode=wcpc.getCustomerBudgetDef().getCode();
						}
					}
				} 
				
				// The first accepted entry opens the first category; later entries of the same
				// category keep the price, discount and invoice method read from that first entry.
				if(wCategory == null) {
					wCategory = wcpc.getWeighingCategory(); 
					custInvGen.write_debugMessage(2,"PROCESS " + wCategory.getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
					price=wcpc.getCurrentPriceValue(5);
					discount=wcpc.getCurrentDiscountValue(5);
					if ( ! soil ) soilPerc=wcpc.getSoilPercentage();
					invoiceMethod = wcpc.getInvoiceMethod(); 
				} else {
					// On a category change the collected data is written first, then the maps,
					// activities and note list are replaced or cleared, so each category's data
					// reaches only its own line.
					if (wCategory.getID() != wcpc.getWeighingCategory().getID() ) {
						//create invoice line for previous weightcategory
						createWEIGHTInvoiceLine(custInvGen, null, invoiceHeader, wCategory, price, discount,
								0d, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, null, invoiceLineActivitiesPerProcBU);
						wCategory = wcpc.getWeighingCategory();
						price=wcpc.getCurrentPriceValue(5);
						discount=wcpc.getCurrentDiscountValue(5);
						invoiceMethod = wcpc.getInvoiceMethod(); 
						if ( ! soil ) {
							soilPerc=wcpc.getSoilPercentage();
						}
						costCenterInvoiceLinesPerBudget = new HashMap();
						costCenterReportLinesPerBudget = new HashMap();
						invoiceLineActivitiesPerProcBU = new ArrayList();
						processedCDNHeaders.clear();
						custInvGen.write_debugMessage(2,"PROCESS " + wCategory.getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
					}
				}
				
				// Ticket lines are matched against the current category, which for repeated
				// entries of one category is still the first entry's.
				if(weighingTickets != null) {
	    	    	for (Iterator itWeekTickets = weighingTickets.iterator(); itWeekTickets.hasNext();) {
		    	    	WeighingTicket wt = (WeighingTicket)itWeekTickets.next();
		    	    	
		    	    	// With invoice method 4, only tickets with origin 2 count.
		    	    	if( invoiceMethod==4 
		    	    			&& wt.getOrigin() != 2 ) continue;
		    	    	
		                //Note: verify that weighingcategory is active again
                        if(!wcpc.isActive( wt.getWeighingDate() ) || wt.getWeighingTicketLines() == null) continue;
	    	            
						for (Iterator itWTLines = wt.getWeighingTicketLines().iterator(); itWTLines.hasNext();) {
	    		    	    WeighingTicketLine wtLine = (WeighingTicketLine)itWTLines.next();
	    		    	    if(wtLine.getWeighingCategory().getID() == wCategory.getID()) {
		    		    	    // The line's processing business unit follows the ticket of the
		    		    	    // last matching line.
		    		    	    processBU_ID = wt.getProcessBU().getID();
		                    	custInvGen.write_debugMessage(3,"WT=" + wt.getTicketNumber() + ", QTY="+(wtLine.getGrossWeight() - wtLine.getTareWeight())+", procBU="+wt.getProcessBU().getID());
		                		
		                		CostCenter cc = null;
		                		// Cost center comes from the line's distribution point, or from
		                		// its department when there is none.
		                		if(wtLine.getDistributionPoint() == null) {
		                			cc = wtLine.getDepartment().getCostCenter();
		                		} else {
		                			cc = wtLine.getDistributionPoint().getCostCenter();
		                		}
		                		
		                		Date deliveryDate = useDeliveryDate ? wt.getDeliveryDate() : wt.getWeighingDate();
	                			int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
	                			int week = ABSUtil.getWeekNumber(deliveryDate);
		                    	
		                    	// With a budget in use, lines marked as having no department
		                    	// budget still go to the empty budget code.
		                    	if ( useBudget && ! wtLine.isNoDepartmentBudget()) budgetCode=wcpc.getCustomerBudgetDef().getCode();
		                    	else					      				       budgetCode = "";
		                    	ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, wtLine.getGrossWeight() - wtLine.getTareWeight(), budgetCode);
		                		ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, wtLine.getGrossWeight() - wtLine.getTareWeight(), true, budgetCode);
		                		if (checkInternalBusinessUnit || hasWeekStatistics) {
		                            ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, wt.getProcessBU(), null, useDeliveryDate ? wt.getDeliveryDate() : wt.getWeighingDate(), wtLine.getGrossWeight() - wtLine.getTareWeight() );
		                		}
		                		// Removing the matched line lets a later entry of the same
		                		// category (for another active period) count each ticket line only
		                		// once; the processed copies still hold it.
		                		itWTLines.remove(); 
	    		    	    }
	    	    		}    	    		    	    		
	    	    	}
				}				
				
				// A new list is made for each entry, and both processed lists are set again on
				// every pass, so after the loop they hold what the last accepted entry left.
				ArrayList transferDeliveryNotes = new ArrayList();
				if ( deliveryNotes != null && !deliveryNotes.isEmpty() 
						 && ( !soil || (soil && invoiceMethod == 4))) {
					for (Iterator itPN=deliveryNotes.iterator();itPN.hasNext();) {
						PackingNote pn = (PackingNote)itPN.next();
						// A note is accepted when it has no free-of-charge reason, the entry is
						// active on its delivery date and it has containers; clean weights then
						// need an origin other than 8, soil weights need origin 8.
						boolean acceptPN = (pn.getFreeOfChargeReason() == null && wcpc.isActive( pn.getDeliveryDate() )
	    	                	&& (pn.getAllPNContainers() != null && pn.getAllPNContainers().size() != 0) );
	                    if (!soil)
	                        acceptPN = acceptPN && pn.getOrigin() != 8;
	                    else
	                        acceptPN = acceptPN && pn.getOrigin() == 8;
	                    
	                    if (!acceptPN) {
							custInvGen.write_debugMessage(4,"Not accepted PN=" + pn.getNoteNumber() +
								(pn.getFreeOfChargeReason() != null ? " has FreeOfChargeReason=" : "") +
	                			", WCPC is " + (!wcpc.isActive( pn.getDeliveryDate() ) ? "not" : "") +
	                			" active on " + pn.getDeliveryDate()+", origin="+pn.getOrigin() +
	                			", no of PNContainers=" + 
	                				(pn.getAllPNContainers()!=null ? pn.getAllPNContainers().size() : 0) );
	                    } else {
	
	                    	// Only origin-8 notes are recorded as transfer notes, by ID.
	                    	if ( transferDeliveryNotes != null && pn.getOrigin() == 8) 
	            	    		transferDeliveryNotes.add( Long.valueOf(pn.getID()) ); 
	                    	
							if ( useBudget )			{
								budgetCode = wcpc.getCustomerBudgetDef().getCode();
							} else {      				
								budgetCode = "";
							}                		    	
							for (Iterator itPNC = pn.getAllPNContainers().iterator(); itPNC.hasNext();) {
								PackingNoteContainer pnc = (PackingNoteContainer)itPNC.next();
								// Matching containers are booked to the cost center of the note's
								// distribution point, by delivery week and the entry's budget
								// code.
								if(pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() == wCategory.getID()) {
									processBU_ID = pn.getProcessBU().getID();
		                	    	custInvGen.write_debugMessage(3,"PN=" + pn.getNoteNumber() + ", QTY="+
		                	    			(pnc.getGrossWeight() - pnc.getTareWeight())+", procBU="+pn.getProcessBU().getID());
	
		                	    	ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, 
		                	    			pn.getDistributionPoint().getCostCenter(), 
		                	    			ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate() ), 
		                	    			ABSUtil.getWeekNumber(pn.getDeliveryDate()), 
		                	    			pnc.getGrossWeight() - pnc.getTareWeight(), 
	            		    				budgetCode);
	                    			ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, pn.getDistributionPoint().getCostCenter(), pnc.getGrossWeight() - pnc.getTareWeight(), true, budgetCode); 
									if ( checkInternalBusinessUnit || hasWeekStatistics) 
										ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pn.getProcessBU(), null, pn.getDeliveryDate(), pnc.getGrossWeight() - pnc.getTareWeight());
								}
							}						
	                    }
					}
				}
				invoiceEntities.getProcessedInvoiceEntities().setProcessedDeliveryNotes( deliveryNotes );				
				custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().setTransferDeliveryNotes( transferDeliveryNotes );
				
				// Client delivery notes add soil weight only; each matching note is booked to its
				// client's distribution point cost center and remembered for stamping.
				if( cdnHeaders != null && !cdnHeaders.isEmpty() && soil ) {
					Iterator itCDN = cdnHeaders.iterator();
					while(itCDN.hasNext()) {
						ClientDeliveryNote pn = (ClientDeliveryNote) itCDN.next();
						boolean acceptPN = wcpc.isActive( pn.getDeliveryDate() );
						if (!acceptPN) {
							custInvGen.write_debugMessage(4,"Not accepted CDN=" + pn.getNoteNumber());
						} else {
							if (pn.getWeighingCategory() != null && pn.getWeighingCategory().getID() == wCategory.getID() ) { 
								processBU_ID = pn.getProcessBU().getID();
								custInvGen.write_debugMessage(3,"CDN=" + pn.getNoteNumber() +
	                				", QTY="+(pn.getGrossWeight() - pn.getTareWeight())+", procBU="+pn.getProcessBU().getID());
		                	    
		                	    DistributionPoint dp = getClientDistributionPoint(pn.getClient().getID());
		                	    // A note whose client has no distribution point is reported and skipped.
		                	    if (dp == null) {
		                	    	continue;
		                	    }
		                	    CostCenter cc = dp.getCostCenter();
		                	    if ( useBudget )      budgetCode=wcpc.getCustomerBudgetDef().getCode();
		                    	else					      budgetCode = "";
		                	    ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, 
		                	    		ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), 
	            		    			ABSUtil.getWeekNumber(pn.getDeliveryDate()), 
	            		    			(pn.getGrossWeight() - pn.getTareWeight()) , 
	            		    			budgetCode);
		                		ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, pn.getGrossWeight() - pn.getTareWeight(), true, budgetCode);
	            		    	if (checkInternalBusinessUnit || hasWeekStatistics)
	                            	ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pn.getProcessBU(), null, pn.getDeliveryDate(), pn.getGrossWeight() - pn.getTareWeight());
		                	    processedCDNHeaders.add( pn );
							}
						}
					}
				}
			}//end for wcpc
			
			//Create last invoiceLine with item and quantity that were not created yet
			if(wCategory != null) {
				// The last category's lines are written; only its notes are still in
				// processedCDNHeaders, since earlier categories cleared it.
				createWEIGHTInvoiceLine(custInvGen, null, invoiceHeader, wCategory, price, discount,
						0d, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, null, invoiceLineActivitiesPerProcBU);

				//set cdn-invline
				if(processedCDNHeaders != null && processedCDNHeaders.size() > 0) {
		    		for (Iterator it = processedCDNHeaders.iterator(); it.hasNext();) {
		    			ClientDeliveryNote procCdn = (ClientDeliveryNote) it.next();
		    			// Each processed note came from cdnHeaders, so indexOf finds its entry
		    			// there, which then takes the note's line and weight price.
		    			ClientDeliveryNote cdn = (ClientDeliveryNote) cdnHeaders.get(cdnHeaders.indexOf(procCdn));
		    			cdn.setInvoiceLine( procCdn.getInvoiceLine() );
		    			cdn.setWeightPrice( procCdn.getWeightPrice() );
		    		}
				} 
			}
		}
	}

}
