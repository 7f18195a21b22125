package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.PackContents;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject{

	ABSResourceBundle res;
    

    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDDeliveryVariations pdDeliveryVariations;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDCustomerWashPrice pdCustomerWashPrice;
    private IPDPackContents pdPackContent;
    private boolean allowDuplicteCPL;
    private boolean isCustomerANG;
    private boolean isCustomerSHL;
    
    /**
     * Scans the days from the start of the ABS week up to the day before deliveryDate; any
     * delivery day found there means this is not the first one.
     */
    private boolean isFirstDeliveryOfWeek(Date deliveryDate, Department department) throws ServerArchipelException{
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for(int i=1;i<currDayNo;i++){
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i-currDayNo);
            if(this.isDelivery(prevDate, department)){
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the days after deliveryDate up to day 7 of the ABS week; any delivery day found means
     * this is not the last one.
     */
    private boolean isLastDeliveryOfWeek(Date deliveryDate, Department department) throws ServerArchipelException{
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for(int i=currDayNo+1;i<=7;i++){
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i-currDayNo);
            if(this.isDelivery(prevDate, department)){
                return false;
            }
        }
        return true;
    }

    /**
     * The department close status wins; the customer close status is only consulted when the
     * department reports 0.
     */
    private boolean isDelivery(Date date,Department department) throws ServerArchipelException{
        int depCloseStatus = pdNonBusinessDay.getCloseStatusForDepartment(department.getID(), date);

        if(depCloseStatus==0){
            depCloseStatus = pdNonBusinessDay.getCloseStatusForCustomer(department.getCustomer().getID(),date);
        }


        // With standard quantity definition 2, a date to which a delivery was moved also counts as
        // a delivery day even if the department normally does not deliver on that weekday.
        if(department.getCustomer().getStandardQtyDefinition()==2){
            if((isDeptOpenned(depCloseStatus)) &&
                (department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date))
                    || pdNonBusinessDay.isDateAMovedDeliveryDate(department,date))) return true;
        }
        else if(department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date))) if((isDeptOpenned(depCloseStatus))) return true;
        return false;
    }

    /**
     * Builds the list of dates from the (possibly moved) delivery date up to, but not including,
     * the next delivery date, each with its close status. The first date is always included.
     */
    public static ArrayList<HelperDay> buildHelperDatesPerDepartment(Date deliveryDate, Department department, NonBusinessDay nbd, IPDNonBusinessDay pdNonBusinessDay) throws ServerArchipelException{
    	
    	ArrayList<HelperDay> helperDates = new ArrayList<HelperDay>();
    	Date nextDate = deliveryDate;
    	int depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
    	
    	// A non-business day with move days shifts the start date, and the close status is re-read
    	// for the shifted date.
    	if( nbd != null && nbd.getMoveDays() != 0 ){
    		nextDate = ABSUtil.getDatePlusDays(deliveryDate,nbd.getMoveDays());
    		nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(department,nextDate); 		
        	depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
    	}
    	
    	boolean nextDelDayFound = false;
    	
    	// Loops until a delivered, open weekday or an open moved delivery date is found; a
    	// department with no delivery days and no moved dates never ends this loop.
    	while(!nextDelDayFound){
    		helperDates.add(new HelperDay(nextDate,depCloseStatus));
    		
            nextDate = ABSUtil.getDatePlusDays(nextDate,1);
            int dayNo = ABSUtil.getABSDayOfWeek(nextDate);
            nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(department,nextDate);
        	depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
            nextDelDayFound = department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus);

            // On an open non-delivery weekday, a moved delivery date still ends the scan.
            if(!department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus)){
                nextDelDayFound = pdNonBusinessDay.isDateAMovedDeliveryDate(department,nextDate);
            }
		}
    	
    	return helperDates;
    }    

    /**
     * Close statuses 1, 2 and 4 mean closed; every other value, including 0 for no record, counts
     * as open.
     */
    private static boolean isDeptOpenned(int depCloseStatus){
    	if(depCloseStatus==1 || depCloseStatus==2 || depCloseStatus==4) return false;
        return true;
    }    

    /**
     * For merchandise types 1 and 2, the whole delivered amount is counted as COG quantity when
     * billing method 4 is combined with COG setting 3, or billing method 3 uses price usage 3, COG
     * setting 1 and a COG-only wash price.
     */
    private void checkCOGandSetDelCOGQty(PackingNoteLine pnl, ProductListPerCustomer plpc) throws ServerArchipelException{



        if (plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 ||
                pnl.getProduct().getTypeOfMerchandise() == 2)) {
            if ((plpc.getBillingMethod() == 4
                        && plpc.getChargeWashesOnlyForCOG() == 3)) {
                        pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
                    }
            else if (plpc.getBillingMethod() == 3) {
                if (plpc.getPriceUsage() == 3
                        && plpc.getChargeWashesOnlyForCOG() == 1) {
                    if (pdCustomerWashPrice.isOnlyCOGWashPrice(plpc.getID(),
                                    plpc.getProduct().getID(),
                                    plpc.getSizeDefinition().getID(),
                                    plpc.getFinishingMethod().getID())) {
                        pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
                    }
                }
            }
        }
    }    
    
    public static class HelperDay {
		public Date date;
    	public int closeStatus;
    	
    	HelperDay(Date date,int closeStatus){
    		this.date = date;
    		this.closeStatus = closeStatus;
    	}
		
	}
    
    /**
     * Compares longs without subtracting, so large values cannot overflow into the wrong sign.
     */
    private static int compareNumbers(long n1, long n2){
		if(n1==n2) return 0;
		return (n1 < n2 ? -1 : 1);
    }
    
    
    public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID,boolean isToBeDeliveredForAddToPN,boolean fromExchangeCart) throws ServerArchipelException{
        // Returns null, not an empty list, when there is no note or no variation IDs.
        if(pn==null || delVarID==null || delVarID.size() == 0) return null;
        ArrayList<PackingNoteLine> delVarReturned = new ArrayList<PackingNoteLine>();
        Iterator itDelVar = delVarID.iterator();
        ArrayList<DeliveryVariations> verifDelVar = new ArrayList<DeliveryVariations>();
        try{
            while(itDelVar.hasNext()){
        	    long idDV = ((Long)itDelVar.next());
                DeliveryVariations delVars = new DeliveryVariations(idDV);
                pdDeliveryVariations.loadInfo(delVars);
                //try to find existing lines in the packingnote
                ArrayList pns = new ArrayList();
                pns.add(pn);
                PackingNoteLine pnl = getMatchingPackingNoteLine(delVars,pns);
                long pnlID=0;
                //check if there is an adhoc item on this packingnote that is not part of the cart for this product
                if(pnl == null && pn.getID() > 0){
                    try{
                        pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(),delVars.getProduct().getID(),delVars.getSizeDefinition().getID(),delVars.getFinishingMethod().getID()); 
                        if(pnlID > 0){
                            pnl = new PackingNoteLine(pnlID);
                            pnl.setProduct(delVars.getProduct());
                            pnl.setSizeDefinition(delVars.getSizeDefinition());
                            pnl.setFinishingMethod(delVars.getFinishingMethod());
                            pnl.setID(pnlID);
                            pdPackingNoteLine.loadInfo(pnl); 

                        }//found an adhoc line item.
                    }catch(Exception ex){
                        ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
                    }
                }//check if there is an adhoc line item on the pn that was not placed on cart
                if(pnl !=null){
                        pnl.setProduct(delVars.getProduct());
                        pnl.setSizeDefinition(delVars.getSizeDefinition());
                        pnl.setFinishingMethod(delVars.getFinishingMethod());
                        if(pnlID > 0) pnl.setID(pnlID);                   			
                        pdPackingNoteLine.loadInfo(pnl); 

                        //This package delivery variation is to be added to the existing packingnote, so add this to the to be delivered amount of the items attached to the packingnote
                        if(isToBeDeliveredForAddToPN) {
                            pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount()+ delVars.getAmount());

                            //If this package is to be added, iterate through all the product contents of that package, and add that same amount to this item
                            createPackingNoteLinePackContents(pn,delVars,pnl);
                        }
                        else pnl.setDeliveredAmount(pnl.getDeliveredAmount()+ delVars.getAmount());


                        pnl.setVariationAmount(pnl.getVariationAmount()+ delVars.getAmount());	
                        // Either the rental quantity update grows, or the variation's adjustment
                        // reason is copied; never both.
                        if (delVars.isUpdateRentQty()) pnl.setUpdateRentQty(pnl.getUpdateRentQty()+
                                                                                                    delVars.getAmount());
                        else  pnl.setAdjustmentReason(delVars.getAdjustmentReason());
						
                        pnl.setPackingNote(pn);
                        pdPackingNoteLine.store(pnl); //update pnl.
                        if(!delVarReturned.contains(pnl)) delVarReturned.add(pnl);
                }//update the pnl.
                else{//THIS IS THE CASE WHEREIN WE NEED TO ADD THE ITEM AD HOC TO THE PACKING NOTE.

                    //skip delivery variations for an item that was already added ad hoc in this call
        	boolean foundDelVar = false;
                    // Negative amounts can only reduce an existing line; they can never create a
                    // new ad hoc line on the note.
                    if(delVars.getAmount()<0) throw new ServerArchipelException(res.getString("msgAddToExistingMinusDV"));
                    // Within one call, a second variation for the same distribution point,
                    // product, size and finishing method is not added again as a new line; only
                    // its bookkeeping below runs.
                    Iterator itList = verifDelVar.iterator();
                    while(itList.hasNext() && (!foundDelVar)){
                            DeliveryVariations delVarList = (DeliveryVariations)itList.next();
                            if(delVarList.getDistributionPoint().getID() == delVars.getDistributionPoint().getID() &&
                                    delVarList.getProduct().getID() == delVars.getProduct().getID() &&
                                    delVarList.getSizeDefinition().getID() == delVars.getSizeDefinition().getID() &&
                                    delVarList.getFinishingMethod().getID() == delVars.getFinishingMethod().getID())
                                    foundDelVar = true;
                    }
                    if(!foundDelVar){


                        int amount = delVars.getAmount();
                        int minQty = 0;
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForPNGeneration(pn.getDeliveryDate(),pn.getDistributionPoint().getDepartment().getCustomer().getID(),delVars.getProduct().getID(),delVars.getSizeDefinition().getID(),delVars.getFinishingMethod().getID());
                        // For periodically billed items (billing method 2) the ad hoc amount is
                        // raised to a minimum: the fixed minimum quantity if set, otherwise the
                        // turnaround percentage of the rental quantity.
                        if(plpc != null && plpc.getBillingMethod()==2){//Check to see if the item is to be billed periodically and if so does it have a minimum qty?

                    //if we have a minimum qty use it, otherwise take the minimum turnaround percentage of the current rental qty
                            if(plpc.getMinimumQuantity()> 0) minQty = plpc.getMinimumQuantity();
                            else{
                                    int newRentalAmount = pdRentalQuantityAdjustment.getRentAmountForCustomerAndProduct(delVars.getDistributionPoint().getDepartment().getCustomer().getID(),
                                                                                                 delVars.getProduct().getID(),
                                                                                                 delVars.getSizeDefinition().getID(),
                                                                                                 delVars.getFinishingMethod().getID(),
                                                                                                 pn.getDeliveryDate());
                            // Example: turnaround 15 with a rental amount of 42 gives 6.3, rounded
                            // up to 7.
                            minQty = (int) ABSUtil.roundUp(plpc.getMinimumTurnAround() * newRentalAmount / 100.0);
                    
                            }
                        }//then check to see if we have a minimum quantity and minimum turnaround.
                        // The minimum only raises the amount, never lowers it; e.g. amount 3 with
                        // minQty 7 becomes 7.
                        if(minQty !=0 && minQty > amount) amount = minQty;						
                        
                            //then add the adhoc item. We'll add the item with it's amount.
                            PackingNoteLine packNoteLine = new PackingNoteLine();
                            packNoteLine.setDetPlantProductSettings(false);
                            packNoteLine.setProduct(delVars.getProduct());
                            packNoteLine.setSizeDefinition(delVars.getSizeDefinition());
                            packNoteLine.setFinishingMethod(delVars.getFinishingMethod());
                            packNoteLine.setLocation(null);
                            packNoteLine.setRemarkForPackingInstructions(null);
                            packNoteLine.setPackingNote(new PackingNote(pn.getID()));//also set the pn of this line item
                				// The line is replaced by the result of the plant-settings lookup,
                				// so every field set above must be set before this call.
                				packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine,pn.getDistributionPoint().getID());
                            //check if this potential Ad-Hoc is a cart or exchangecard line.. if so set appropriate amounts.
                            
                            if(!isCustomerANG && !isCustomerSHL){ 
                            	setMaxCartQty(packNoteLine,pn,fromExchangeCart);
                            }
                            int stdPackAmount = packNoteLine.getBundleQty();
                            // Rounding to bundle quantity only applies when the bundle holds more
                            // than one item and the department uses standard pack amounts.
                            if(stdPackAmount > 1 && pn.getDistributionPoint().getDepartment().isStandardPackAmount()){
                                amount = calculateDelAmountBasedOnBundleQty(amount, stdPackAmount);
                            }
                            
                            if(isToBeDeliveredForAddToPN) packNoteLine.setToBeDeliveredAmount(amount+packNoteLine.getToBeDeliveredAmount());
                            else packNoteLine.setDeliveredAmount(amount + packNoteLine.getDeliveredAmount());
                                    packNoteLine.setVariationAmount(amount + packNoteLine.getVariationAmount());
                            //add the item if needed
                            if(!delVarReturned.contains(packNoteLine)) delVarReturned.add(packNoteLine);

                            // The stored ID is written back because the pack-content existence
                            // check below keys on it.
                            packNoteLine.setID(pdPackingNoteLine.create(packNoteLine));

                             
                            
                            //If this package is to be added, create the missing pack contents of that package for this item
                            if(isToBeDeliveredForAddToPN) {
                                ArrayList contents = pdPackContent.getAggregateContent(packNoteLine.getProduct().getID(), pn.getDeliveryDate());
                                if(contents != null){
                                    packNoteLine.getProduct().setAllPackContents(contents);
                                    packNoteLine.getProduct().setPack(true);
                                    Iterator it = contents.iterator();
                                    while(it.hasNext()){
                                        PackContents packContent = (PackContents)it.next();
                                        //check if packingnotelinecontent already exists before creating it.
                                        if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(packNoteLine.getID(),packContent.getProduct().getID(),packContent.getSizeDefinition().getID(),packContent.getFinishingMethod().getID())){
                                            pdPackingNoteLine.createPackingNoteLineContents(packNoteLine, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), packContent.getAmount());
                                        }
                                    }//each pack content
                                }
                            }//if packageRequired update packingNoteLineContents.
                            
                            



			    verifDelVar.add(delVars);
                    }
                }//add the item ad hoc

                
                //Deliveryvariation is added to the packingnote.
                try{
                    if(pn.getID()>0)delVars.setPackingNote(pn);
                    delVars.setProcessed(true);
                    // The copy is used for the unique lookup and the total query; delVars itself
                    // may later be reused for the carry-over row.
                    DeliveryVariations delVarsExist = (DeliveryVariations)delVars.makeCopy();
                    long idExist = -1;
                    int dvAmount = 0;
                    try{
							
							idExist = pdDeliveryVariations.getUnique(delVarsExist);
					}
					catch(Exception ex){
							ExceptionHandlerServer.addToLogOnly(ex.getMessage());
					}
                    // When another variation with the same unique key exists, this amount is
                    // folded into it and the current row is removed, so the key stays unique.
                    if(idExist > 0){
                    	delVarsExist.setAmount(delVarsExist.getAmount() + delVars.getAmount());                    	
                        pdDeliveryVariations.store(delVarsExist);
                        pdDeliveryVariations.remove(delVars.getID());
                    }else{
                        pdDeliveryVariations.store(delVars);
                    }
                    try{
                        dvAmount = pdDeliveryVariations.getExistenDeliveryVariationsTotalAmount(delVarsExist);
                    }
                    catch(Exception ex){
                        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }
                    // A negative running total for this item is not left on the note; it is
                    // re-created as a new unprocessed variation dated the day after the note, with
                    // origin 4 and this note as cause note, so the deficit is picked up by the
                    // next delivery.
                    if(dvAmount < 0){//carry the negative total over to a new delivery variation for the next day
                        delVars.setProcessed(false);
                        delVars.setCauseNote(delVars.getPackingNote());
                        delVars.setDeliveryDate(ABSUtil.getDatePlusDays(delVars.getPackingNote().getDeliveryDate(), 1));
                        delVars.setPackingNote(null);
                        delVars.setAmount(dvAmount);
                        delVars.setOrigin(4);
                        delVars.setReference(null);
                        // The ID is reset to -1 so create inserts a new row instead of overwriting
                        // the variation just stored above.
                        delVars.setID(-1); 
                       try{ 
                            pdDeliveryVariations.create(delVars);
                       }catch(UniqueConstrainedException ex){
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(),delVars.getProduct().getID(),delVars.getSizeDefinition().getID(),delVars.getFinishingMethod().getID(),(delVars.getPackingNote()!=null?delVars.getPackingNote().getID():-1),delVars.isProcessed(), delVars.getDeliveryDate(), delVars.getOrigin(), (delVars.getCauseNote()!=null?delVars.getCauseNote().getID():-1), delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), (delVars.getWebOrderLine()==null?-1:delVars.getWebOrderLine().getID()), delVars.getID(),(delVars.getReasonCode()!=null?delVars.getReasonCode().getID():-1), (delVars.getAdjustmentReason()!=null?delVars.getAdjustmentReason().getID():-1));
                           if(delVarTemp!=null){
                               delVarTemp.setAmount(delVarTemp.getAmount()+delVars.getAmount());
                               pdDeliveryVariations.storeInfo(delVarTemp);
                           }else throw ex;
                       }
                    }
                }
                catch(Exception ex){
                    // Any failure in this block is rewrapped as a plain Exception carrying only
                    // the message, so the outer handler logs it and the whole call returns null.
                    throw new Exception(ex.getMessage());
                }

            }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }

        return delVarReturned;
    }
    
    /**
     * This method creates all the PackingNoteLineContent for a specific PackingNoteLine
     * @param pn
     * @param delVars
     * @param pnl
     * @throws ServerArchipelException 
     */
    private void createPackingNoteLinePackContents(PackingNote pn, DeliveryVariations delVars, PackingNoteLine pnl) throws ServerArchipelException{
        ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
        if(contents != null){
            pnl.getProduct().setAllPackContents(contents);
            pnl.getProduct().setPack(true);
            Iterator it = contents.iterator();
            while(it.hasNext()){
                PackContents packContent = (PackContents)it.next();
                //check if packingnotelinecontent already exists before creating it.
                if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(pnl.getID(),packContent.getProduct().getID(),packContent.getSizeDefinition().getID(),packContent.getFinishingMethod().getID()))
                    pdPackingNoteLine.createPackingNoteLineContents(pnl, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), packContent.getAmount()+delVars.getAmount());
            }//each pack content
        }
    }
        
    /**
     * Copies the standard delivery details of one day onto the line, appending to any details it
     * already has.
     */
    private void createPackingNoteLineDetails(PackingNoteLine packNoteLine, StandardDeliveryLine sdl, int dayNR){
            //iterate only over the items of the given day (dayNR)
            ArrayList<StandardDeliveryAmntDetails> standardDeliveryAmtDetailsList = sdl.getAllAmountsDetails(dayNR);
            
            if(standardDeliveryAmtDetailsList != null && standardDeliveryAmtDetailsList.size() > 0){ 
                ArrayList<PackingNoteLineDetails> pnldls = new ArrayList<PackingNoteLineDetails>();
                Iterator it = standardDeliveryAmtDetailsList.iterator();
                int itemNRIndex = 0;
                while(it.hasNext()){
                    StandardDeliveryAmntDetails stdAmtDet = (StandardDeliveryAmntDetails) it.next();
                    PackingNoteLineDetails pnld = new PackingNoteLineDetails();
                    // With duplicate customer product lines allowed, the offset is computed once
                    // from the first detail and then applied to all details of this day.
                    if(allowDuplicteCPL && itemNRIndex == 0 && packNoteLine.getPackingNoteLineDetails() != null){
                        itemNRIndex = isItemDuplicated(packNoteLine.getPackingNoteLineDetails(),stdAmtDet.getItemNumber());
                    }
                    pnld.setItemNumber(stdAmtDet.getItemNumber()+itemNRIndex);
                    pnld.setQuantity(stdAmtDet.getQuantity());
                    pnld.setInstructions(stdAmtDet.getInstructions());
                    pnldls.add(pnld);
                }//iterate through the standard delivery amount details
                if(packNoteLine.getPackingNoteLineDetails() != null) packNoteLine.getPackingNoteLineDetails().addAll(pnldls);
                else packNoteLine.setPackingNoteLineDetails(pnldls);
            }            
        }

    /**
     * If the item number already occurs, returns the item number of the last existing detail to
     * use as an offset; otherwise 0.
     */
    private int isItemDuplicated(ArrayList<PackingNoteLineDetails> details,int itemNR){
        for(PackingNoteLineDetails pnlAmtDet:details){
            if(pnlAmtDet.getItemNumber()== itemNR) return details.get(details.size()-1).getItemNumber();
        }
        return 0;
    }

   public static class MaxCartException extends RuntimeException{
        public MaxCartException(String message){
            super(message);
        }
    }

    /**
     * Moves lines with no max cart quantity, no packing group or nothing to deliver from the given
     * note into a copy. The given note keeps only the remaining lines, and the copy is null when
     * no line moved.
     */
    private PackingNote makePackingNoteNotonCart(PackingNote packNote) throws ServerArchipelException{
        PackingNote pn = (PackingNote) packNote.makeCopy();
        pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
        // The containers list is shared with the original, not copied.
        pn.setAllPNContainers(packNote.getAllPNContainers());
        Iterator it = packNote.getAllPackingNoteLines().iterator();
        while(it.hasNext()){
            PackingNoteLine pnl = (PackingNoteLine)it.next();
            if (pnl.getProduct().getMaxCartQty() == 0 || pnl.getProduct().getPackingGroup() == 0 || pnl.getToBeDeliveredAmount() <=0){
            	pn.getAllPackingNoteLines().add(pnl);
            	it.remove();
            }
        }
        if(pn.getAllPackingNoteLines().isEmpty()){
            return null;
        }
        else return pn;
    }
    

}
