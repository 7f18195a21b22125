package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

// Generates packing notes for standard deliveries and their delivery variations.
@Service
@Scope(value = "prototype")
public class PackingNoteGenerator implements MethodObject {
	
    ABSResourceBundle res;
    private Session 							session = AppServer.getCurrentSession();
   
    private  DeliveryService deliveryService;
    
    private IPDDistributionPoint pdDistributionPoint ;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDStandardDeliveryLine pdStandardDeliveryLine ;
    private IPDProductListPerCustomer pdProductListPerCustomer ;
    private IPDDeliveryVariations pdDeliveryVariations ;
  	private IPDPackingNote pdPackingNote;
  	private IPDPackingNoteLine pdPackingNoteLine;
  	private IPDPlantDepartment pdPlantDepartment;
  	private IPDProductConversion pdProductConversion;

    private boolean isCalledFromDeliveryVarForm ;
    private boolean hasInternalcalc ;

    private int settingALWAYSCONSIDERDELSTOPCPL;                       //setting to filter DV that concern customers with delivery stop and no pcpl
    
    private ArrayList<String> dvToBeUpdated ;							// DV id's to be closed at the end of generating packNote process
    
    private HashMap <Long,DistributionPoint > hashDistribPoint = new HashMap<Long,DistributionPoint> ();     // This map stores all customer's first found distributionpoint

    
    public static class HelperDay{
    	public Date date;
    	public int closeStatus;
    	
    	HelperDay(Date date,int closeStatus){
    		this.date=date;
    		this.closeStatus=closeStatus;
    	}
    	
    }

    
    public static class MaxCartException extends RuntimeException {
        public MaxCartException(String message) {
            super(message);
        }
    }
   

	/**
	 * Generates packing notes for the lines of a PLPC, without a standard delivery.
	 * 
	 * @param plpc the product list per customer to process
	 * @return the generated packing notes
	 * @throws Exception
	 */
    private ArrayList<PackingNote> processPLPC(ProxyCallbackProgressListener proxyPL,StandardDelivery stdDelivery, RouteControl routeControl,Route route,RouteStop rs,
			Stop stop,BusinessUnit processBU, Date deliveryDate,Time packDeadlineDate, Date productionDate,boolean stdDelOnly, ArrayList<HelperDay> helperDates,boolean firstDeliveryOfWeek,boolean lastDeliveryOfWeek,
			String minPackingDepartmentCode,String maxPackingDepartmentCode,PackingNote bulkPackingNote,boolean includeHolidayUsageFactor,ProductListPerCustomer plpc, boolean fromExchangeCart, boolean isSplitByReference) throws Exception {
    	
    	return processStandardDelivery(proxyPL, null, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates, 
    			firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor,plpc, false, 1, null, -1, null, null, fromExchangeCart, isSplitByReference);

    }
    
    
    
   
    /**
     * This method returns an ArrayList of generated packingNote objects. It is called for Packing note generation.
     * 
     * @param proxyPL         A progress listener proxy object that allows feedback about the progression of the process.
     * @param stdDelivery     The standard delivery object holding all its properties.
     * @param deliveryDate		Date for which the packingnote should be generated.
	 * @param productionDate	Production date passed on to the packing note generation.
	 * @param stdDelOnly	Only standard delivery analyse or not otherwise it will generate for all the delivery variations where is possible.
	 * @param helperDates   Holiday delivery dates passed on to the packing note generation.
	 * @param bulkPackingNote Bulk packing note, or null.
     * @param ssRestrictGeneratePN If set to 1 will prevent PN's being created with no Content
     * @param isSplitByReference Tells if we want to split products based on reference (if true will create multiple packNotes, for each different reference)
     * @return                An ArrayList of generated packingnote objects.
     * @throws                Exception Exception thrown during the processing.
     */
    private ArrayList<PackingNote> processStandardDelivery(ProxyCallbackProgressListener proxyPL,StandardDelivery stdDelivery, 
    		RouteControl routeControl,Route route,RouteStop rs,
			Stop stop,BusinessUnit processBU, Date deliveryDate,Time packDeadlineDate, Date productionDate,boolean stdDelOnly, ArrayList<HelperDay> helperDates,boolean firstDeliveryOfWeek,boolean lastDeliveryOfWeek,
			String minPackingDepartmentCode,String maxPackingDepartmentCode,PackingNote bulkPackingNote,boolean includeHolidayUsageFactor,int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference) throws Exception {
    
    	return processStandardDelivery(proxyPL, stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates, 
    			firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor,null, false, 1, null, ssRestrictGeneratePN, null, null, fromExchangeCart, isSplitByReference);
    }
    
    
    
    /**
     * This method returns an ArrayList of generated packingNote objects. It is called for Packing note generation.
     * 
     * @param proxyPL         A progress listener proxy object that allows feedback about the progression of the process.
     * @param stdDelivery     The standard delivery object holding all its properties.
     * @param deliveryDate	Date for which the packingnote should be generated.
	 * @param productionDate	Production date passed on to the packing note generation.
	 * @param stdDelOnly	Only standard delivery analyse or not otherwise it will generate for all the delivery variations where is possible.
	 * @param helperDates   Holiday delivery dates passed on to the packing note generation.
	 * @param bulkPackingNote Bulk packing note, or null.
     * @param isCalledFromPDA If true, locking the standard delivery is retried a few times without waiting.
     * @param deliveriesType Type of deliveries to process; 2 and 3 skip the standard delivery lines.
     * @param reference       Reference used to select the delivery variations
     * @param ssRestrictGeneratePN If set to 1 will prevent PN's being created with no Content
     * @param pnRemark Remark to be set on the generated packnotes
     * @param dnRemark Remark to be set on the generated "Delivery Note"
     * @param isSplitByReference Tells if we want to split products based on reference (if true will create multiple packNotes, for each different reference)
     * @return                An ArrayList of generated packingnote objects, or null if the processing failed.
     * @throws                Exception Exception thrown during the processing.
     */
	private ArrayList<PackingNote> processStandardDelivery(ProxyCallbackProgressListener proxyPL,StandardDelivery stdDelivery, RouteControl routeControl,Route route,RouteStop rs,
			Stop stop,BusinessUnit processBU, Date deliveryDate,Time packDeadlineDate, Date productionDate,boolean stdDelOnly, ArrayList<HelperDay> helperDates,
			boolean firstDeliveryOfWeek,boolean lastDeliveryOfWeek,String minPackingDepartmentCode,String maxPackingDepartmentCode,PackingNote bulkPackingNote
    		,boolean includeHolidayUsageFactor,ProductListPerCustomer plpc, boolean isCalledFromPDA, int deliveriesType, String reference, int ssRestrictGeneratePN, String pnRemark, String dnRemark, boolean fromExchangeCart, boolean isSplitByReference) throws Exception{

    	try {	                                 // handle the commit/rollback of transaction

	        ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
	
	        ArrayList<StandardDeliveryLine> stdDelLines = null;					                    // list of standard delivery lines to be processed for a standard delivery
	        ArrayList<DeliveryVariations> delVarLines = null;					                    // list of delivery variations to be processed for a standard delivery
	        DistributionPoint distributionPoint=null;
	        
	        DeliverySchemeProcedures 	deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			
	        if (plpc == null && stdDelivery !=null){		// stddelivery != null, call from plpc changes = false
		        boolean lockOk = false;
		        int tryIdx = 1;
		        POUpdateInfo poUpdateInfo = null;
		        
		        if(isCalledFromPDA){
			        // Five NOWAIT lock attempts are made (tryIdx 1 to 5), one second apart, so a
			        // PDA caller waits about five seconds at most before giving up with null.
			        while (!lockOk && tryIdx < 6) {
			        	try {
			        		poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo(stdDelivery,"NOWAIT");
			        		lockOk = true;
			        	} catch (ResourceBusyException e) {
			        		ExceptionHandlerServer.addToLog("ResourceBusyException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
			        		try {
			        			// wait a while before the next try
			        			Thread.sleep(1000);
			        		} catch (InterruptedException ex) {
			        		}
			        	} catch (DeadlockException e) {
			        		ExceptionHandlerServer.addToLog(" DeadlockException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
			        		try {
			        			// wait a while before the next try
			        			Thread.sleep(1000);
			        		} catch (InterruptedException ex) {
			        		}
			        	} catch (Exception e) {
			        		// Any other failure while locking is not retried; the transaction is
			        		// rolled back and the exception rethrown.
			        		Transaction.rollback();
			        		throw e;
			        	}
			        	tryIdx++;
			        }
			        if (!lockOk) {
			        	ExceptionHandlerServer.addToLog(res.getString("Generate_Packing") + " error when locking standard delivery record id = " + stdDelivery.getID());
			        	Transaction.rollback();
			        	return null;
			        }
		        }else{
	   				// Outside the PDA path the lock call has no NOWAIT option and can block until
	   				// the record is free.
	   				poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo(stdDelivery);
		        }
		        
				// Update timestamp and user from the locked record.
				stdDelivery.setSystemUserID(poUpdateInfo.getSystemUserID());
				// The timestamp and user come from the locked row so later stores of stdDelivery
				// match the current database version.
				stdDelivery.setTimestamp(poUpdateInfo.getTimestamp());
		
			      // Types 2 and 3 leave stdDelLines null, so later code that iterates it must
			      // tolerate null.
			      if (deliveriesType != 2 && deliveriesType != 3  ) { // PROCESS SCHEDULE DELIVERY
		        	   DTOStandardDeliveryLineLoadParameters sdlLoadDTO = createSDLLoadParams(stdDelivery, rs, deliveryDate);
		        	   stdDelLines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);
		        }
		        
		        if(!stdDelOnly) {
		        	Date dvDate;
	
		        	// For a moved-in stop, the delivery variations are taken on the later of the source and destination driving dates.
		        	if((stop != null) && (stop.getStatus() == 3) && (stop.getMoveOutStop()!=null) && (stop.getMoveOutStop().getRouteControl()!=null) && (stop.getMoveOutStop().getRouteControl().getDrivingDate() != null) && (stop.getRouteControl()!=null) && (stop.getRouteControl().getDrivingDate() != null)){
		        		// Taking the later of the two driving dates means variations for the
		        		// moved-in stop are picked up on whichever date comes last, e.g. source on
		        		// the 3rd and destination on the 5th gives the 5th.
		        		if(ABSUtil.compareSQLDates(stop.getMoveOutStop().getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) < 0) dvDate = stop.getRouteControl().getDrivingDate();
		        		else dvDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
		        	} else {
		        		dvDate = deliveryDate;
		        	}
		        	
		        	// The variations come back locked, so they stay reserved for this transaction
		        	// until commit or rollback.
		        	delVarLines = pdDeliveryVariations.lockNotProcessedDeliveryVariations(stdDelivery.getDistributionPoint().getID(), dvDate, reference, (!isCalledFromDeliveryVarForm && hasInternalcalc), deliveriesType == 3);
		        	
			        for(Iterator<DeliveryVariations> delVarsIT = delVarLines.iterator();delVarsIT.hasNext();){
			            DeliveryVariations deliveryVariations = delVarsIT.next();

			            boolean processOutstandingDV = false;
	
			            boolean itRemoved = false;
			            // With this setting on, a variation hit by a temporary delivery stop is
			            // moved to the next delivery date after deliveryDate and dropped from this
			            // run.
			            if(settingALWAYSCONSIDERDELSTOPCPL == 1){
				            Date newDeliveryDate = null;
							boolean hasDeliveryStop = deliveryService.existsTemporaryDeliveryStop(deliveryDate, stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), stdDelivery.getDistributionPoint().getID(), deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), deliveryVariations.getFinishingMethod().getID());
				            if(hasDeliveryStop){ // temporary delivery stop exists
				            	// update the delivery date of the deliveryvariations
				            	newDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(deliveryDate, 1), stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
				            			stdDelivery.getDistributionPoint().getDepartment().getID(), deliveryVariations.getProduct().getTypeOfMerchandise(), false);
				            	deliveryVariations.setDeliveryDate(newDeliveryDate);
				            	try {
				            		pdDeliveryVariations.store(deliveryVariations);
				            	}catch (UniqueConstrainedException e) {
				            	    // Moving the date can collide with an existing variation with
				            	    // the same unique key on the new date; the amounts are then
				            	    // merged into that one and the moved one is removed.
				            	    DeliveryVariations duplicateDV = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(stdDelivery.getDistributionPoint().getID(), 
				            				deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), 
				            				deliveryVariations.getFinishingMethod().getID(), -1, false, newDeliveryDate, deliveryVariations
				            				.getOrigin(), deliveryVariations.getCauseNote() == null ? -1 : deliveryVariations.getCauseNote()
				            				.getID(), deliveryVariations.isUpdateRentQty(), -1, null, deliveryVariations.getWebOrderLine() != null ? deliveryVariations.getWebOrderLine()
				            				.getID() : -1, deliveryVariations.getID(), deliveryVariations.getReasonCode() != null ? deliveryVariations
				            				.getReasonCode().getID() : -1,deliveryVariations.getAdjustmentReason()!=null? deliveryVariations.getAdjustmentReason().getID():-1);
				            		    
				            		    if (duplicateDV!=null){
				            		       duplicateDV.setAmount(duplicateDV.getAmount()+deliveryVariations.getAmount());
				            		       pdDeliveryVariations.store(duplicateDV);
				            		       pdDeliveryVariations.remove(deliveryVariations.getID());
				            		    }
				            	}
	
				            	// itRemoved guards against a second Iterator.remove on the same
				            	// element, which would throw IllegalStateException.
				            	if(!itRemoved){
				            		delVarsIT.remove();
				            		itRemoved = true;	
				            	}
				            }		            	
			            }
		            	
			            ProductListPerCustomer plpcForDVCheck = new ProductListPerCustomer();
			            plpcForDVCheck.setCustomer(new Customer(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()));
			            plpcForDVCheck.setProduct(new Product(deliveryVariations.getProduct().getID()));
			            plpcForDVCheck.setSizeDefinition(new SizeDefinition(deliveryVariations.getSizeDefinition().getID()));
			            plpcForDVCheck.setFinishingMethod(new FinishingMethod(deliveryVariations.getFinishingMethod().getID()));
			            
			            int plpcCheck = pdProductListPerCustomer.existsProductListPerCustomer(plpcForDVCheck, true, true, deliveryDate);
			            // Results 1 and 3 of the PLPC check lead to the outstanding handling
			            // below; any other result only continues when an active standard delivery
			            // line already covers the product.
			            if(plpcCheck == 1 || plpcCheck == 3){
			            	
			            	processOutstandingDV = isProcessOutstandingDV(stdDelivery,deliveryVariations); 
			            	

			            	deliveryVariations.setOutstanding(true);
			            	if (!processOutstandingDV){
			            		// mark to be updated at exit
			            		deliveryVariations.setProcessed(true);
			            		// Ids collected here are closed after the whole run, not now, so
			            		// they can still be discarded by the error handlers.
			            		dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
			            		// remove from list
				            	if(!itRemoved) delVarsIT.remove();
			            		proxyPL.setMessage("Delivery variation for customer " + stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber()
			            				+ ", product "+deliveryVariations.getProduct().getCode() +", size " +deliveryVariations.getSizeDefinition().getCode()
			            				+ ", finishing method " + deliveryVariations.getFinishingMethod().getCode() + ", date "+ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate) +" is not added on the packingnote"
			            				+ " because the PLPC is not active."); 
			            	}
			            	// This continue skips the conversion check below even when the
			            	// variation was kept as outstanding.
			            	continue;
			            } else {
			            	if(pdStandardDeliveryLine.checkActiveSDLForPNGeneration(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()
			    					, deliveryVariations.getProduct().getID()
			    					, deliveryVariations.getSizeDefinition().getID()
			    					, deliveryVariations.getFinishingMethod().getID()
			    					, stdDelivery.getDistributionPoint().getID(), deliveryDate))
			            		continue; // an active standard delivery line covers this delivery variation
			            }
			            
			            DTOProductConversion dtopc = null;
			            try{
			            	dtopc = pdProductConversion.getProductConversionDTO(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(),deliveryVariations.getProduct().getID(), true, 1,stdDelivery.getDistributionPoint().getID());
			            }catch (Exception e) {
			            	// A failing conversion lookup is only logged and treated as no
			            	// conversion, so one bad product does not stop the run.
			            	ExceptionHandlerServer.handleWithLogOnly(e, "");
			            	dtopc = null;
						}
			            
			            // Without the setting and without a conversion the variation stays in the
			            // list and is generated normally.
			            if(settingALWAYSCONSIDERDELSTOPCPL == 1 || dtopc != null){ // only when the setting is on or the product is in a conversion list of the customer
							processOutstandingDV = isProcessOutstandingDV(stdDelivery,deliveryVariations);
			            	deliveryVariations.setOutstanding(true);
			            	
							if (!processOutstandingDV){
								// mark to be updated at exit
								deliveryVariations.setProcessed(true);
			            		dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
			            		// remove from list
				            	if(!itRemoved) delVarsIT.remove();
				            	
				            	if(settingALWAYSCONSIDERDELSTOPCPL == 1)
				            		proxyPL.setErrorMessage("\t"+res.getString("msgDVCust")+" "+stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber()
				            				+", "+res.getString("tproxyPL_Message14")+deliveryVariations.getProduct().getCode() +res.getString("msg_Size")+deliveryVariations.getSizeDefinition().getCode()
				            				+res.getString("_Finishing_Method_")+ deliveryVariations.getFinishingMethod().getCode() + "," + res.getString("Date") +ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate)
				            				+" "+res.getString("msgNotAdded")+"");	
				            	
							} 
							
			            }	
			        }
		        }

			} else if (plpc != null && hashDistribPoint != null){ // called from plpc control
				// The first active distribution point of each customer is cached for the lifetime
				// of this prototype bean, so repeated PLPC calls for one customer query it once.
				if(hashDistribPoint.containsKey(plpc.getCustomer().getID())){
					distributionPoint = hashDistribPoint.get(plpc.getCustomer().getID());
				}else{
					distributionPoint = pdDistributionPoint.getFirstActiveDistrbutionPoints(plpc.getCustomer().getID());
					if(distributionPoint.getDepartment()!=null){
						distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
					}
					hashDistribPoint.put(plpc.getCustomer().getID(), distributionPoint);
				}
				// The customer is set again on cache hits too, so the department always carries
				// the plpc's customer object for this call.
				if(distributionPoint.getDepartment()!=null){
					distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
				}
			}
	        
			boolean hasSomethingToGenerateOn=false;
			// This check only runs when empty notes are restricted and the run is not split by
			// reference; otherwise hasSomethingToGenerateOn stays false but is not used.
			if(ssRestrictGeneratePN == 1 && !isSplitByReference){
				// stdDelLines is null for deliveries types 2 and 3 and on the PLPC path, which
				// this loop does not guard against.
				for(StandardDeliveryLine sdl : stdDelLines){
					if(sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty())
						continue;
		
					for(AmountPerDay amt : sdl.getAllAmounts())
						if(amt.getAmount() > 0){
							hasSomethingToGenerateOn = true;
							break;
						}
					if(hasSomethingToGenerateOn)
						break;
				}
		        
			if(!hasSomethingToGenerateOn && delVarLines != null && delVarLines.size() > 0){
				for(DeliveryVariations deliveryLine : delVarLines){
					int origin = deliveryLine.getOrigin();
					// Only variations with origin 1, 2, 3 or 6 count as content for the empty note
					// restriction; their amount is not checked.
					if(origin == 1 || origin == 2 || origin == 3 || origin == 6)
						hasSomethingToGenerateOn = true;
				}
			}
			}
			
			

	        if(ssRestrictGeneratePN == 1 && ! hasSomethingToGenerateOn && !isSplitByReference) {
	        	// Items 0 and 1 of the log info fill the message; a shorter list leaves the gaps
	        	// empty.
	        	ArrayList stdDeliveryInfo = pdStandardDelivery.getInfoForLog(stdDelivery.getID());
	        	proxyPL.setMessage(res.getString("msgRestrictGeneratePNNoPNCreated1") +" " + (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(0) : "") + " "+
	        			res.getString("msgRestrictGeneratePNNoPNCreated2") + " "+ (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(1) : "") +  " "+
	        			res.getString("msgRestrictGeneratePNNoPNCreated3"));
	        	return generatePackNotes;
	        }
	        
	        boolean atLeastOnePlantDepartmentProcessed = false;

	        // Without a plant department on the delivery, each plant department found on the lines
	        // gets its own packing note.
	        if(stdDelivery == null || stdDelivery.getPlantDepartment() == null) {  // distribute the lines among all found plant departments

				// find all plant departments
	        	ArrayList<PlantDepartment> plantDepartments = getAllPlantDepartments(stdDelLines, delVarLines);
				
				for(PlantDepartment pd : plantDepartments) {
					pdPlantDepartment.loadPlantDepartment(pd, false);

					PlantDepartment oPlantDepartment = pd;
					boolean packNoteFound = false;
					PackingNote pn = null;
					if(plpc==null){
						packNoteFound = pdPackingNote.isPackingNoteFound(stdDelivery!=null?stdDelivery.getDistributionPoint().getID():distributionPoint.getID(), deliveryDate, 0, oPlantDepartment.getID(),
								bulkPackingNote== null ? -1:bulkPackingNote.getID());
					}else{
						// Straight even exchange and put-up types 2, 4 and 5 look for a straight
						// even return packing note.
						boolean pnStr=plpc.isStraightEvenExchange() || plpc.getSpecificPutUpType() == 2 || plpc.getSpecificPutUpType() == 4 || plpc.getSpecificPutUpType() == 5 ;
						pn = pdPackingNote.getPackingNoteFound(stdDelivery!=null?stdDelivery.getDistributionPoint().getID():distributionPoint.getID(), deliveryDate, 0, oPlantDepartment.getID(), pnStr);
						packNoteFound = (pn != null);
					}
					
					// initialize lists of standard delivery and delivery lines for the current processing plant department
					ArrayList<StandardDeliveryLine> myStdDelLines = new ArrayList<StandardDeliveryLine>();
					ArrayList<DeliveryVariations> myDelVarLines = new ArrayList<DeliveryVariations>();
					
					fillPlantDepartmentLines(oPlantDepartment, stdDelLines, delVarLines, myStdDelLines, myDelVarLines);

					// For a PLPC with an existing note, lines are added to it and its straight
					// even counterpart, which is a fresh empty copy of whichever side is missing,
					// and committed per plant department.
					if(plpc != null && packNoteFound){
						PackingNote packNote = null; 
						PackingNote packNoteStr = null;
						if(pn.isStraightEvenReturn()){
							
							packNote = (PackingNote) pn.makeCopy();
							packNote.setStraightEvenReturn(false);
							packNote.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());

							packNoteStr = pn;
						}else{

							packNote = pn;
							packNoteStr = (PackingNote) pn.makeCopy();
							packNoteStr.setStraightEvenReturn(true);
							packNoteStr.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
						}
						
						addLinesToPackingNote(proxyPL, packNote, packNoteStr, null, null, stdDelivery!=null?stdDelivery.isGeneratingZeroLines():true, helperDates,firstDeliveryOfWeek,lastDeliveryOfWeek, includeHolidayUsageFactor, plpc,
								settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery!=null ? stdDelivery.getID() : -1, fromExchangeCart);

						// Only the lines of the note that was loaded are stored; the copy made
						// above is not stored here.
						if(!pn.isStraightEvenReturn()) pdPackingNoteLine.storeAll(packNote.getID(), pn.getAllPackingNoteLines());
						else pdPackingNoteLine.storeAll(packNoteStr.getID(), packNoteStr.getAllPackingNoteLines());

						atLeastOnePlantDepartmentProcessed = true;
						Transaction.commit();
						continue;
					} else if(packNoteFound && pdPackingNote.isStandardDeliveryProcessedOnPackingNote(stdDelivery!=null?stdDelivery.getDistributionPoint().getID():distributionPoint.getID(), deliveryDate, 0,
							oPlantDepartment.getID(), bulkPackingNote== null ? -1:bulkPackingNote.getID())){
						

						// When the standard delivery was already processed on the found note, only
						// the delivery variations are added to it.
						myStdDelLines = null;
					}
					
					// Only plant departments whose code lies between the min and max codes,
					// inclusive, are generated.
					if(ABSUtil.compareStrings(minPackingDepartmentCode, pd.getCode()) <= 0 && ABSUtil.compareStrings(maxPackingDepartmentCode, pd.getCode()) >= 0) {
						if(isSplitByReference){
							// generatePNByReference returns the whole list, so it replaces
							// generatePackNotes rather than appending.
							generatePackNotes = generatePNByReference(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
									firstDeliveryOfWeek, lastDeliveryOfWeek, bulkPackingNote, includeHolidayUsageFactor, plpc, pnRemark, dnRemark, fromExchangeCart, generatePackNotes, distributionPoint
									, oPlantDepartment, packNoteFound, myStdDelLines, myDelVarLines);
							atLeastOnePlantDepartmentProcessed = true;
						} else {
							generatePackNotes.addAll(createPackingNote(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
									firstDeliveryOfWeek, lastDeliveryOfWeek, oPlantDepartment, myStdDelLines, myDelVarLines, packNoteFound, bulkPackingNote, includeHolidayUsageFactor, plpc, distributionPoint, pnRemark, dnRemark, fromExchangeCart, false));
							atLeastOnePlantDepartmentProcessed = true;
						}
					}
				}

		        if(!atLeastOnePlantDepartmentProcessed) {
		        	proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
		        }

				// collect a list of product groups that had lines on it (either normal or delivery variations) and
				// show them as warnings
	        	ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();
	        	
	        	if(stdDelLines != null && stdDelLines.size() != 0) {
		        	for(StandardDeliveryLine sdl : stdDelLines) {
						if(!productGroups.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup())) {
							productGroups.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
						}
		        	}
	        	}
	        	
	        	if(delVarLines != null && delVarLines.size() != 0) {
	            	for(DeliveryVariations dv : delVarLines) {
						if(!productGroups.contains(dv.getProduct().getProductGroup())) {
							productGroups.add(dv.getProduct().getProductGroup());
						}
	            	}
	        	}
	        	
	        	if(productGroups != null && productGroups.size() != 0) {
	        		// This message dereferences stdDelivery, which is null on the PLPC path when
	        		// product groups are found.
	        		if(proxyPL != null) proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("_Consumption_Point") + " " + stdDelivery.getDistributionPoint().getDistributionPointNumber() + ": " + res.getString("msgPNGen1"));
					for(ProductGroup pg : productGroups) {
						if(proxyPL != null) proxyPL.setWarningMessage("\t\t" + pg.getCode() + " " + pg.getDescription(session.getCurrentLanguage()));
					}
	        	}
	        	// Returning here means the no-eligible-department message below is shown only for
	        	// the single plant department branch.
	        	return generatePackNotes;
	        } else {  // distribute the lines of the delivery only on the delivery's specified plant department
				pdPlantDepartment.loadPlantDepartment(stdDelivery.getPlantDepartment(), false);
				boolean packNoteFound = pdPackingNote.isPackingNoteFound(stdDelivery.getDistributionPoint().getID(), deliveryDate, 0,
						stdDelivery.getPlantDepartment().getID(), bulkPackingNote == null ? -1 : bulkPackingNote.getID());
				if (packNoteFound) {
					// An existing note for this plant department already holds the standard lines;
					// only the variations are added.
					stdDelLines = null; // do not add the standard delivery lines again
				}
				
				if (ABSUtil.compareStrings(minPackingDepartmentCode, stdDelivery.getPlantDepartment().getCode()) <= 0 && ABSUtil.compareStrings(maxPackingDepartmentCode, stdDelivery.getPlantDepartment().getCode()) >= 0) {
					if(isSplitByReference){
						generatePackNotes = generatePNByReference(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
								firstDeliveryOfWeek, lastDeliveryOfWeek, bulkPackingNote, includeHolidayUsageFactor, plpc, pnRemark, dnRemark, fromExchangeCart, generatePackNotes, distributionPoint
								, stdDelivery.getPlantDepartment(), packNoteFound, stdDelLines, delVarLines);
						atLeastOnePlantDepartmentProcessed = true;
					} else {
						generatePackNotes.addAll(createPackingNote(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
								firstDeliveryOfWeek, lastDeliveryOfWeek, stdDelivery.getPlantDepartment(), stdDelLines, delVarLines, packNoteFound, bulkPackingNote, includeHolidayUsageFactor, pnRemark, dnRemark, fromExchangeCart, false));
						atLeastOnePlantDepartmentProcessed = true;
					}
				}
			}

	        if(!atLeastOnePlantDepartmentProcessed) {
	        	proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
	        }

	        return generatePackNotes;
    	}
    	catch (ProcessCancelledException pce) {
    		// The pending delivery variation ids are dropped so they are not closed at the end of
    		// the run for a delivery whose notes were not generated.
    		dvToBeUpdated.clear();
    		throw pce;
    	} catch (SeqNextValFailure snvfe) {
    		// Sequence maximum reached: commit what has been done and report it through the proxyPL.
    		Transaction.commit(); 
    		if(proxyPL != null) {
    			proxyPL.setErrorMessage(res.getString("Error_Maximum"));
    		}
    		throw snvfe;
    	} catch (ServerArchipelException sae) {
	    	if(proxyPL != null && stdDelivery!=null && stdDelivery.getDistributionPoint() != null){
	    		proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + (stdDelivery.getDistributionPoint().getDepartment() != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() : "") + " " + res.getString("_Consumption_Point") + " " + stdDelivery.getDistributionPoint().getDistributionPointNumber());
	    	}
	        if(proxyPL != null) proxyPL.setErrorMessage("\t\t" + res.getString("Error") + sae.getMessage()); 
	        ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));        
	        Transaction.rollback();                                                  
	        // Clearing the pending ids keeps the rolled back delivery variations from being marked
	        // processed later.
	        dvToBeUpdated.clear();
	    	// A ServerArchipelException is logged and reported through proxyPL instead of
	    	// propagating; callers get null rather than an exception and must handle that.
	    	return null;
    	} catch (MaxCartException ex) {
    		dvToBeUpdated.clear();
    		throw ex;
    	} catch (Exception ex) {
			if(proxyPL != null) {
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " " + ex.getMessage());
			}
			dvToBeUpdated.clear();
			throw ex;
    	}
    	
    	finally{
			// The finally block always rolls back, so anything not committed before leaving is
			// discarded, including on the normal return paths; only the commits done per plant
			// department and on SeqNextValFailure survive.
			Transaction.rollback();
    	}
    }
    
    
	
}
