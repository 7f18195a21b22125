/*
 * Supports customer invoice generation with date checks, skip flags, packing-note line edits and
 * data lookups. The first-of-week checks compare a date's weekday with the customer's delivery
 * days and ask the route-stop store whether an earlier day of the same week already had a stop.
 * defineSkipVariables copies invoice settings and billing-day checks into flags on
 * InvoiceEntities. Other methods load not-invoiced packing notes and weighing tickets, expand or
 * remove packing-note lines in place, list planned delivery dates and group delivery dates per
 * business unit and cost center. The only shared state is the data-access fields, which must be
 * set before any method that queries them runs.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDTemporaryGarmentRentStop;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container hand out a new instance on each lookup, so the
 * data-access fields belong to that one instance.
 */
@Service
@Scope("prototype")
public class CustomerInvoice_UtillityBean {
    
	/**
	 * Queried by both first-of-week checks to see whether a route stop already exists for the
	 * customer on an earlier day of the week.
	 */
	IPDRouteStop pdRouteStop;
    
	IPDCountry pdCountry;
	
	/**
	 * Queried by setGarmentRentStop to test whether the invoice date falls in a rent stop period.
	 */
	IPDTemporaryGarmentRentStop pdTemporaryGarmentRentStop;
	
	/**
	 * Supplies the weekly delivery schemes that calculateDeliveries walks.
	 */
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	/**
	 * Supplies the closed days that calculateDeliveries leaves out.
	 */
	private IPDNonBusinessDay pdNonBusinessDay;
	
	/**
	 * Source of the not-invoiced packing notes and correction notes in findDeliveryNotesToInvoice.
	 */
	private IPDPackingNote pdPackingNote;
		
	/**
	 * Fills the lines of the weighing tickets found by findWeighingTicketsToInvoice.
	 */
	IPDWeighingTicketLine pdWeighingTicketLine;

	/**
	 * Source of the not-invoiced and older correction weighing tickets.
	 */
	IPDWeighingTicket pdWeighingTicket;
	

	/**
	 * Applies the generic first-of-week check to the customer's linen delivery days with delivery
	 * type 'B'.
	 */
	public boolean isFirstOfWeekBilledLinenOnDate(Date date, Customer cu) throws ServerArchipelException{
		return (isFirstOfWeekTypeOnDate(date, cu.getLinenDeliveryDays(),'B', cu.getID()));
	}

	/**
	 * Same check as the linen variant, run on the garment delivery days.
	 */
	protected boolean isFirstOfWeekBilledGarmentOnDate(Date date, Customer cu) throws ServerArchipelException{
		return (isFirstOfWeekTypeOnDate(date, cu.getGarmentDeliveryDays(),'B', cu.getID()));
	}
	
	/**
	 * Returns true only when the date's weekday has an entry of the given type and no earlier
	 * same-type day of that week had a route stop. Example: entries for days 2 and 4, both of the
	 * type, and a date on day 4; day 2 maps back two days, and a stop there gives false. A null or
	 * empty list gives false, and if the weekday occurs twice, the last entry decides isType.
	 */
	protected boolean isFirstOfWeekTypeOnDate(Date date, ArrayList deliveryDays, char type, long custID) 
		throws ServerArchipelException {

		if (deliveryDays==null || deliveryDays.size()==0) return false;
        int dayNo = ABSUtil.getABSDayOfWeek(date);
        Iterator it = deliveryDays.iterator();
        DeliveryDay dd;
        boolean isType = false;
        boolean isFirst = true;
        while (it.hasNext()) {
            dd = (DeliveryDay)it.next();
            if (dd.getDayNumber() == dayNo)
                isType = (dd.getDeliveryType() == type);
            if (dd.getDayNumber() < dayNo && dd.getDeliveryType()==type) {
                // Steps back by the gap in day numbers, so the checked date lies in the same week
                // as the given date.
                Date date1 = ABSUtil.getDatePlusDays(date, -(dayNo - dd.getDayNumber()));
                if (pdRouteStop.checkIfExistsRouteStop(-1, date1, -1, custID, dd.getDayNumber()))
                    isFirst = false;
            }
        }
        if (isType && isFirst)
            return true;
		return false;
	}
	
	/**
	 * When the route is obligated, this returns false as soon as an earlier linen delivery day of
	 * the week had a route stop, and true otherwise, without checking delivery type or whether the
	 * date itself is a delivery day. Otherwise only the first list entry is compared, so the
	 * result depends on the list order.
	 */
	public boolean isFirstActiveDeliveryDayOfWeek (boolean isRouteObligated, Customer customer, Date date) throws ServerArchipelException {
		if (customer.getLinenDeliveryDays()==null || customer.getLinenDeliveryDays().isEmpty()) return false;
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		if (isRouteObligated) { 
			 for (DeliveryDay deliveryDay: customer.getLinenDeliveryDays()) {
			     if (deliveryDay.getDayNumber() < dayNo) {
			    	 Date dateForDeliveryDay = ABSUtil.getDatePlusDays(date, deliveryDay.getDayNumber()-dayNo);
			    	 if (pdRouteStop.checkIfExistsRouteStop(-1, dateForDeliveryDay, -1, customer.getID(), deliveryDay.getDayNumber()))				     
			             return false;
			     }			 
			 }
			 return true;
		}
		else { 
			if (customer.getLinenDeliveryDays().get(0).getDayNumber()==dayNo) return true;
		    return false;
		}
	}

	/**
	 * Sets six skip flags, and all of them need isDeliveryDaysUS. Setting value 1 turns on every
	 * flag whose billing check fails, while value 2 affects only the general, garment and linen
	 * line flags. Example: value 2, customer not billed for linen but billed for garments on the
	 * date, gives general and linen true and the other four false.
	 */
	void defineSkipVariables(InvoiceParametersForCustomerDTO param, InvoiceEntities invoiceEntities, InvoiceSettingAndModulesReader invSettingsAndModules, Date invoiceDate){
	     Customer customer = param.getCustomer();
	     
	     boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES=false;
	     if (invSettingsAndModules.isDeliveryDaysUS() && invSettingsAndModules.getDirectInvoiceHandlingCharges()==1 
		 		 && !customer.isBilledLinenOnDate(invoiceDate)) skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES=true;
	     
	     invoiceEntities.setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
	     

	     
	     boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES=false; 
	     if (invSettingsAndModules.isDeliveryDaysUS() && invSettingsAndModules.getDirectInvoiceHandlingCharges()==1
		 		 && !customer.isBilledLinenOnDate(invoiceDate)) skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES=true;
	
	     invoiceEntities.setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
	     
	   
	     // The general line flag uses the linen billing check, so it always equals the linen flag
	     // computed below.
	     boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES=false;  
	     if (invSettingsAndModules.isDeliveryDaysUS() && 
	    		 (invSettingsAndModules.getDirectInvoiceHandlingCharges()==1
	    		 || invSettingsAndModules.getDirectInvoiceHandlingCharges()==2) 
	    		 && !customer.isBilledLinenOnDate(invoiceDate)) skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES=true;
	     
	     invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
	     
	     
	     // Unlike the other line flags, this one follows the garment billing day.
	     boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm=false;  
	     if (invSettingsAndModules.isDeliveryDaysUS() && 
	    		 (invSettingsAndModules.getDirectInvoiceHandlingCharges()==1
	    		 || invSettingsAndModules.getDirectInvoiceHandlingCharges()==2 
	    		 ) && !customer.isBilledGarmOnDate(invoiceDate)) skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm=true;
	     
	     invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm);
	     
	     
	     boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen=false;  
	     if (invSettingsAndModules.isDeliveryDaysUS() && 
	    		 (invSettingsAndModules.getDirectInvoiceHandlingCharges()==1
	    		 || invSettingsAndModules.getDirectInvoiceHandlingCharges()==2) 
	    		 && !customer.isBilledLinenOnDate(invoiceDate)) skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen=true;
	     
	     invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen);
	     
	     
	     // Loss credits follow garment billing and only setting value 1.
	     boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
	     if (invSettingsAndModules.isDeliveryDaysUS() && invSettingsAndModules.getDirectInvoiceHandlingCharges()==1
		 		 && !customer.isBilledGarmOnDate(invoiceDate)) skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES=true;
	
	     invoiceEntities.setSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
	}

    /**
     * Removes, in place, every line whose product or substitute product, size or substitute size,
     * and finishing method match the entry. Without exactMatch, a size code "*" on the entry
     * matches any size. Packing notes stay in the list even when all their lines are removed, and
     * notes with a null line list are passed over. Removal goes through the iterator, so the list
     * is not changed behind the running loop.
     */
    protected void removeMatchingLines(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean exactMatch) {
        Iterator it = deliveryNotes.iterator();     
        while (it.hasNext()) {
        	PackingNote packingNote = (PackingNote)it.next();
            if (packingNote.getAllPackingNoteLines() == null)
                continue;
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            while (itLines.hasNext()) {
            	PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                boolean sizeMatch = plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || 
                		plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID();
                if (!exactMatch)
                    sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
                
                if ((plpc.getProduct().getID() == pnLine.getProduct().getID() || plpc.getProduct().getID() == pnLine.getSubstituteProductID()) && 
                        sizeMatch && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) 
                    itLines.remove();
            }
        }
    }

	/**
	 * Stores whether the invoice date lies in the customer's garment rent stop period and logs a
	 * level-2 debug message when it does.
	 */
	public void setGarmentRentStop(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, AbstractInvoiceGenerator<? extends PersistentObject> parentInvoiceGenerator) throws ServerArchipelException {	
		boolean garmentRentStop = pdTemporaryGarmentRentStop.isDateInStopPeriod(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
		invoiceEntities.setGarmentRentStop(garmentRentStop);
		
		if (garmentRentStop)
			parentInvoiceGenerator.writeDebugMessage(2,"Customer is in rent stop period");
	}
	/**
	 * Gives the label for origin codes 1 to 6 and "unknown origin" for any other value.
	 */
	protected String getOriginForCDN(int origin) {
	    switch (origin) {
	        case 1: return "ORIGIN_MANUAL";
	        case 2: return "ORIGIN_SOIL_RECEIVING_SCAN_WASH";
	        case 3: return "ORIGIN_SOIL_RECEIVING_SCAN_BULK";
	        case 4: return "ORIGIN_OUTSCAN";
	        case 5: return "ORIGIN_CONVERSION";
	        case 6: return "ORIGIN_SOIL_RECEIVING_RETURN_TO_OWNER";
	    }
	    return "unknown origin";
	}

	/**
	 * Returns the earliest cut-off date among the activities. The first entry seeds the minimum,
	 * and a later entry replaces it when compareSQLDates reports the current minimum as greater. A
	 * null or empty list returns null.
	 */
	protected Date calculateMinInvoicedTillDate(ArrayList custActivities){
		
		Date minDate = null;
		
		if(custActivities!=null){
			Iterator it = custActivities.iterator();
			if(it.hasNext()){
				CustomerActivities custActivity =  (CustomerActivities) it.next();
				minDate = custActivity.getCutOffDate();
			}
			while(it.hasNext()){
				CustomerActivities custActivity =  (CustomerActivities) it.next();
				if(ABSUtil.compareSQLDates(minDate,  custActivity.getCutOffDate()) > 0)
					minDate = custActivity.getCutOffDate();
			}
		}
		
		return minDate;
	}

	/**
	 * Lists every date from startDate to endDate inclusive whose weekday appears in a delivery
	 * scheme active on that date, skipping the customer's closed days. Returns null when the
	 * customer has no schemes and an empty list when nothing matches. Example: a scheme for one
	 * weekday over a two-week range with one of those two days closed yields a single date. The
	 * found flag adds each date at most once even when several schemes cover it.
	 */
	public ArrayList calculateDeliveries(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer, Date startDate, Date endDate)
	throws ServerArchipelException {
		// find the delivery schemes of the customer
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(customer.getID());
		
		if (deliverySchemes == null || deliverySchemes.size() == 0) return null;// customer has no delivery schemes
		// even though Delivery schemes are defined per week, we must also take into account
		// the non-business days of the customer
		ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(customer.getID(), startDate, endDate);
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// sorted so that the next closed day is always the first entry
		Collections.sort(nonDeliveryDays);
		ArrayList deliveryDates = new ArrayList();
		Date date = startDate;
		// The walk stops after endDate or if date arithmetic yields null.
		while (ABSUtil.compareSQLDates(date, endDate) <= 0 && date != null) {	
			boolean bOk = true;
			if (!nonDeliveryDays.isEmpty()) {
				Date firstNDD = (Date) nonDeliveryDays.get(0);
				if (ABSUtil.compareSQLDates(date, firstNDD) == 0) {
					custInvGen.write_debugMessage(5, "Non Business Day: " + date);
					nonDeliveryDays.remove(0);
					bOk = false;
				}
			}
			if (bOk) {
				boolean found = false;
				Iterator it = deliverySchemes.iterator();
				while (it.hasNext() && !found) {
					CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
					// Schemes that are inactive on the date or have no days are skipped, and the
					// next scheme is tried.
					if (DeliverySchemeProcedures.isDeliverySchemeActive(cdsw, date) && cdsw.getAllDays() != null) {
						Iterator itDays = cdsw.getAllDays().iterator();
						while (itDays.hasNext() && !found) {
							Day day = (Day) itDays.next();
							if (ABSUtil.getABSDayOfWeek(date) == day.getID()) {
								found = true;
								deliveryDates.add(date);
							}
						}
					}
				}
			}
			// Moves on one calendar day whether or not the current date was a closed day.
			date = ABSUtil.getDatePlusDays(date, 1);
		}
		return deliveryDates;
	}
	/**
	 * Applies the same product, substitute, size, wildcard and finishing-method rules as the
	 * three-argument removeMatchingLines, removing lines in place.
	 */
	public void removeMatchingLines(AbstractCustomerInvoiceGenerator<?> custInvGen, ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean exactMatch) {
        Iterator it = deliveryNotes.iterator();     
        while (it.hasNext()) {
        	PackingNote packingNote = (PackingNote)it.next();
            if (packingNote.getAllPackingNoteLines() == null)
                continue;
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            while (itLines.hasNext()) {
            	PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                boolean sizeMatch = plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID();
                if (!exactMatch)
                    sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
                if ((plpc.getProduct().getID() == pnLine.getProduct().getID() || plpc.getProduct().getID() == pnLine.getSubstituteProductID()) && 
                        sizeMatch && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) 
                    itLines.remove();
            }
        }
	}
    
    /**
     * Adds the pack contents of matching pack lines as separate delivery note lines.
     */
    public void prepareDeliveryNoteLines(AbstractCustomerInvoiceGenerator<?> custInvGen, ArrayList plpcLines, ArrayList deliveryNotes, boolean skipLines) throws ServerArchipelException {
    	// Nothing happens when either list is null or empty. For each entry that passes any of the
    	// three shouldInvoice checks and has chargeWashesPack 2 or 3, matching pack lines are
    	// expanded into their contents. An entry that fails all three checks only has its exact
    	// matches removed when skipLines is set.
    	if (plpcLines == null || plpcLines.size() == 0) return;
        if (deliveryNotes == null || deliveryNotes.size() == 0) return;
        Iterator it = plpcLines.iterator();
        ProductListPerCustomer plpc = null;
        PackingNote packingNote = null;
        // The module and setting flags are read once, before the loop, and reused for every entry.
        boolean hasUnderUse = custInvGen.getSettingOrModule().hasModule("UNDERUSE");
        boolean ssCogEnabled = custInvGen.getSettingOrModule().isSsCogEnabled();
        boolean ssChargeWashChangesWeek = custInvGen.getSettingOrModule().isSsChargeWashChangesWeek();
        while (it.hasNext()) {
            plpc = (ProductListPerCustomer) it.next();    
           
            if (plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) ||
				plpc.shouldInvoice(5, 0) ||
				plpc.shouldInvoice(1, -1)) {
                if (plpc.getChargeWashesPack() == 2 || plpc.getChargeWashesPack() == 3) {
                	custInvGen.write_debugMessage(2, "PREPARE " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                	// prepare lines
                	Iterator itDN = deliveryNotes.iterator();
                	while (itDN.hasNext()) {
						packingNote = (PackingNote) itDN.next();
						// Free-of-charge notes, notes on which the entry is not active, and notes
						// without lines are not expanded.
						if (packingNote.getFreeOfChargeReason() != null) continue;
						if (!plpc.isActive(packingNote.getDeliveryDate())) continue;
						if (packingNote.getAllPackingNoteLines() == null) continue;
						Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
						PackingNoteLine pnLine;
						// New lines are collected and appended after the scan, so the line list is
						// not grown while its iterator runs.
						ArrayList linesToAdd = new ArrayList();
			            while (itLines.hasNext()) {
							pnLine = (PackingNoteLine) itLines.next();
			                // Every line visited here gets flag 'X', whether or not it matches the
			                // pack.
			                pnLine.setDbFlag('X');
			                // Pack matching ignores substitute product and size, and it accepts a
			                // "*" size code regardless of any exactMatch setting.
			                if (pnLine.getProduct().isPack() && pnLine.getProduct().getAllPackContents() != null && plpc.getProduct().getID() == pnLine.getProduct().getID() &&
			                    (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
			                    plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
								Iterator itPack = pnLine.getProduct().getAllPackContents().iterator();
								while (itPack.hasNext()) {
								    PackContents pc = (PackContents) itPack.next();
                                    PackingNoteLine pnl = new PackingNoteLine();
                                    pnl.setPnlIdForPACK(pnLine.getID());
									pnl.setProduct(pc.getProduct());
									pnl.setSizeDefinition(pc.getSizeDefinition());
									pnl.setFinishingMethod(pc.getFinishingMethod());
									// Each content line gets the content amount times the pack's
									// delivered amount. Example: 3 pieces per pack and 4 packs
									// delivered give 12.
									pnl.setDeliveredAmount(pc.getAmount() * pnLine.getDeliveredAmount());
			                        linesToAdd.add(pnl);
								}
								// With value 2 the contents replace the pack line. With value 3
								// the pack line stays beside its contents.
								if (plpc.getChargeWashesPack() == 2)
								   itLines.remove(); // replace the pack line by its contents
							}
			            }
			            if (linesToAdd != null && linesToAdd.size() != 0)
			            	packingNote.getAllPackingNoteLines().addAll(linesToAdd);
                	}
                }
            } else if (skipLines) {
                custInvGen.write_debugMessage(2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                removeMatchingLines(plpc, deliveryNotes, true);
            }
        }
    }
    
    
	
	/**
	 * Picks the data-access call by two tests: whether invoice line types 2 or 5 are defined, and
	 * whether customer activities were given. A non-null activity list is passed on as an extra
	 * argument. When direct invoicing of all services is on, the direct-delivery filter is passed
	 * as false instead of the customer's setting.
	 */
	public ArrayList<PackingNote> findDeliveryNotesToInvoice(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader ih, ArrayList custActivities) throws ServerArchipelException {
		boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();
		Status statusDelNotePrinted = custInvGen.getInvoiceEntities().getStatusPackingNote().get("30");
		// The global parameter must be a periodical invoice DTO, or the cast throws
		// ClassCastException.
		boolean tgForecastGen = ((InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam()).isTgForecastGen();
		
		//For LLG, when the period starts before Sunday and a next period exists,
		//the Delivery Notes are selected from the day before the first day of the week.
		ArrayList deliveryNotes = null;
		Date startDateForDN = ih.getStartDate();
		// For LLG, when the start weekday comes before Sunday and a next period exists, notes are
		// read from the day before the first day of that week.
		if (custInvGen.getSettingOrModule().isForCompanyLLG() && ABSUtil.getABSDayOfWeek(startDateForDN) < ABSUtil.fromJavaToABSDayOfWeek(Calendar.SUNDAY) && ih.getNextPeriodStartDate() != null) {
			startDateForDN = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(ih.getStartDate()), -1);
		}
		
		// Only when neither line type 2 nor 5 is defined does this branch run, and only here are
		// correction notes added.
		if (!isInvoiceLineTypeDefined(custInvGen, 2) && 
				!isInvoiceLineTypeDefined(custInvGen, 5)) {
			if(custActivities != null){
				deliveryNotes = 
					pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(), statusDelNotePrinted.getID(),
							checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1, 
									startDateForDN,  ih.getEndDate(), directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(), true,
										ih.getInvoiceType(), tgForecastGen, custActivities);
			}
			else{
				deliveryNotes = 
					pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(), statusDelNotePrinted.getID(),
							checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1, 
									startDateForDN,  ih.getEndDate(), directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(), true,
										ih.getInvoiceType(), tgForecastGen);
			}
			// Correction notes are added only for invoice type 1 outside forecast generation, and
			// they are appended to the regular notes or used alone when those are null.
			if (ih.getInvoiceType() == 1 && !tgForecastGen) {
				// add the correction notes not invoiced yet
				ArrayList correctionTickets = null;
				if(custActivities != null){
					correctionTickets = 
							pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(), statusDelNotePrinted.getID(),
									checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1,  startDateForDN, 3,   true, custActivities);
				}
				else{
					correctionTickets = 
							pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(), statusDelNotePrinted.getID(),
									checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1,  startDateForDN, 3,   true);
				}
				if (deliveryNotes == null)
					deliveryNotes = correctionTickets;
				else
					deliveryNotes.addAll(correctionTickets);
			}
		}
		else{
			if(custActivities != null){
				deliveryNotes = 
					pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(), statusDelNotePrinted.getID(),
							checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1, 
									startDateForDN,  ih.getEndDate(), 
										directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(), true,
										ih.getInvoiceType(), tgForecastGen, true, custActivities);
			}else{
				deliveryNotes = 
						pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(), statusDelNotePrinted.getID(),
								checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1, 
										startDateForDN,  ih.getEndDate(), directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(), true, 
											ih.getInvoiceType(), tgForecastGen, true);				
			}
		}
		return deliveryNotes;
	}
	
	/**
	 * A type counts as defined when the invoice line type map holds a non-null value under that
	 * key.
	 */
	protected boolean isInvoiceLineTypeDefined(AbstractCustomerInvoiceGenerator<?> custInvGen, int type) throws ServerArchipelException{
    	if(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(type)!=null)
    		return true;
    	return false;
    }

	/**
	 * Builds a map from process business unit to cost center ID to a set of delivery entries. It
	 * returns null for a null or empty input list and when no note qualifies. Notes are left out
	 * when they have neither lines nor containers, are free of charge, have origin 3, lack a
	 * process business unit, or have no positive cost center ID.
	 */
	public HashMap getDistinctDeliveryDatesNoCorrTickets(ArrayList deliveryNotes, int ssSpcChargePerDelNot) {
		HashMap deliveryDatesPerBu = null;
		HashMap deliveryDatesPerCostCenter = null;
		HashSet deliveryDates = null;

		if(deliveryNotes == null || deliveryNotes.size() < 1) return deliveryDatesPerBu;

		Iterator itDNotes = deliveryNotes.iterator();
		while(itDNotes.hasNext()){
			PackingNote pn = (PackingNote)itDNotes.next();
			ArrayList pnContainer = pn.getAllPNContainers();
            if((pn.getAllPackingNoteLines() == null || pn.getAllPackingNoteLines().size() == 0) &&
                    (pnContainer == null || pnContainer.size() == 0)){
                continue;
            }
			BusinessUnit processBU = pn.getProcessBU();
			// Stays -1 when the note has no distribution point or cost center, which makes the
			// note fail the positive-ID test.
			long ccID = -1;
			if(pn.getDistributionPoint() != null && pn.getDistributionPoint().getCostCenter() != null)
	                ccID = pn.getDistributionPoint().getCostCenter().getID();				
			
			if(pn.getFreeOfChargeReason() == null && pn.getOrigin() != 3 &&
					processBU != null &&
					ccID > 0 ){
				if(deliveryDatesPerBu == null)
					deliveryDatesPerBu = new HashMap();

			    // Business units are map keys, so grouping relies on BusinessUnit's equals and
			    // hashCode.
			    deliveryDatesPerCostCenter = (HashMap)deliveryDatesPerBu.get(processBU); 
				if(deliveryDatesPerCostCenter == null)
					deliveryDatesPerCostCenter = new HashMap();

				deliveryDates = (HashSet)deliveryDatesPerCostCenter.get(ccID);
				if(deliveryDates == null)
					deliveryDates = new HashSet();

				// With 0, each note adds its own DTO carrying ID, date and reference, with an
				// empty reference when none is set. Otherwise only the date is added. Example: two
				// notes on one date for the same unit and cost center then leave one entry.
				if (ssSpcChargePerDelNot == 0){
				    DTOPackingNote dtopn = new DTOPackingNote(pn.getID());
				    dtopn.setDeliveryDate(pn.getDeliveryDate());
				    dtopn.setReferenceNumber(pn.getReferenceNumber() != null ? pn.getReferenceNumber() : "");
				    deliveryDates.add(dtopn);
				}
                else
                    deliveryDates.add(pn.getDeliveryDate());
				
                
				//the set keeps each entry only once
				deliveryDatesPerCostCenter.put(ccID,deliveryDates);
                // Writing both levels back on every pass stores newly created inner maps and sets,
                // so later notes find them.
                deliveryDatesPerBu.put(processBU,deliveryDatesPerCostCenter);
			}
		}
		return deliveryDatesPerBu;
	}
	
	/**
	 * Loads not-invoiced weighing tickets for the period. invoiceBU is only read when the
	 * check-invoiced-BU setting is on, so it may be null otherwise.
	 */
	public ArrayList findWeighingTicketsToInvoice(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer, int invoiceType, boolean soil, Date startDate, Date endDate, BusinessUnit invoiceBU, boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException {
    	boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
		Status statusWNotePrinted = custInvGen.getInvoiceEntities().getStatusWeighingTicket().get("30");
		
    	ArrayList tickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, 
    			tgForecastGen, customerActivities);
    	
		// As with packing notes, older correction tickets are appended only for invoice type 1
		// outside forecast generation.
		if (invoiceType == 1 && !tgForecastGen) {
			// add the older correction tickets not invoiced yet
			ArrayList correctionTickets = pdWeighingTicket.getOldNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, 2);
			if (tickets == null)
				tickets = correctionTickets;
			else
				tickets.addAll(correctionTickets);
		}
		
		// Lines are filled after any correction tickets have been merged, so the whole returned
		// list is processed together.
		pdWeighingTicketLine.fillLinesToInvoice(tickets, customerActivities, custInvGen.getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER));        				
	    return tickets;
	}
}
