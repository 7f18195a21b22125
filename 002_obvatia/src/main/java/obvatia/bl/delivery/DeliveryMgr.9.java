package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private transient IPDProduct pdProduct;
	private transient IPDCustomer pdCustomer;
	private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDStop pdStop;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDPackContents pdPackContent;
	private transient IPDPlantDepartment pdPlantDepartment;
	
	public ArrayList getAllRoutesFromRouteControls(final SelectionCriteria sc) throws ServerArchipelException{
		return pdRoute.getAllRoutesFromRouteControls(sc);
	}

	public ArrayList getAllRoutesForSchemes(final SelectionCriteria sc, final ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException{
		return pdRoute.getAllRoutesForSchemes(sc,dSchemes);
	}
	
	public ArrayList getAllRoutesForCustomerForDay(long customerID,long dayID,long plantID,long deliveryPointID,final boolean isOrderByDayNo,final long pnDrivingDate) throws ServerArchipelException{
		Date drivingDate = ABSUtil.fromLongToDate(pnDrivingDate);
		return pdRoute.getAllRoutesForCustomerForDay(customerID, dayID,plantID,deliveryPointID,isOrderByDayNo,drivingDate);
	}
	
	/**
	 * A null scheme gives an empty list, without a lookup.
	 */
	public ArrayList getAllRoutesForDayAndScheme(final long dayID, final DeliveryScheme dScheme) throws ServerArchipelException{
        if(dScheme == null){
            return new ArrayList();
        }else{
            return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(dayID,dScheme);
        }
	}
	public ArrayList getAllRoutesForDay(long dayID,String activeRoute) throws ServerArchipelException{
		return pdRoute.getAllRoutesForDay(dayID,activeRoute);
	}
	
	public ArrayList getAllRoutesForDay(long dayID,long plantID,String activeRoute,long onlyDrivenRoutesAtDateL)throws ServerArchipelException{
		Date onlyDrivenRoutesAtDate = ABSUtil.fromLongToDate(onlyDrivenRoutesAtDateL); 
		return pdRoute.getAllRoutesForDay(dayID,plantID,activeRoute,onlyDrivenRoutesAtDate);
	}
	
    public ArrayList getAllRoutesForDay(long dayID,long plantID,String activeRoute, boolean isPackingDay)throws ServerArchipelException{
        return pdRoute.getAllRoutesForDay(dayID,plantID,activeRoute,isPackingDay);
    }
	
	public ArrayList getAllRoutesForDayAndSystemUser(long dayID,long sysUserID,String activeRoute) throws ServerArchipelException{
		return pdRoute.getAllRoutesForDayAndSystemUser(dayID,sysUserID,activeRoute);
	}
	
	public ArrayList getAllActiveRoutesForTSPWB(final long dayID,final long customerID,final long date) throws ServerArchipelException{
		return deliveryService.getAllActiveRoutesForTSPWB( dayID,customerID,date);
	}
	
	
	public ArrayList getAllActiveRoutesForTS(final long plantID,final long dayID,final long customerID,final long date) throws ServerArchipelException{
		return deliveryService.getAllActiveRoutesForTS( plantID, dayID,customerID,date);
	}

	
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID,long plantID,String activeRoute,long onlyDrivenRoutesAtDate,
			                                                 final String minDistrictCode,final String maxDistrictCode, final long minRouteMgrNo,final long maxRouteMgrNo) throws ServerArchipelException{
		return pdRoute.getAllRoutesForDayDistrictRouteManager(dayID,plantID,activeRoute,ABSUtil.fromLongToDate(onlyDrivenRoutesAtDate),
				                                                minDistrictCode, maxDistrictCode,  minRouteMgrNo, maxRouteMgrNo);
	}
	
	public ArrayList getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException{
		final Date drivingDay = ABSUtil.fromLongToDate(ldrivingDay);
		return pdRoute.getAllRoutesValidForDay(dayID, plantID, activeRoute, drivingDay);
	}
	
	/**
	 * When distinctRouteNumbers is set, each route number is listed once.
	 */
	public ArrayList getAllRoutesForCombo(long plantID,String activeRoute,boolean distinctRouteNumbers) throws ServerArchipelException{
		if(!distinctRouteNumbers){
			return pdRoute.getAllRoutesForCombo(plantID, activeRoute);
		}
		return pdRoute.getAllUniqueRoutesForCombo(plantID, activeRoute);
	}
	
	public RouteStop getRouteStopForCustomerForDate(long customerID,long ldate,long deliveryPointID)throws ServerArchipelException{
		final Date date = ABSUtil.fromLongToDate(ldate);
		// -1 is passed as the last argument of the route stop lookup.
		return deliveryService.getRouteStopForCustomerForDate(customerID,date,deliveryPointID, -1L);
	}
	
	public RouteStop getRouteStopForCustomerForRoute_WithSetOutgoingRoute(final long uiID,final long customerID,final long routeID) throws ServerArchipelException{
		// Failing to set the outgoing route is only logged; the route stop is returned anyway.
		try{
			final ScanProcedures scanProcedures = (ScanProcedures) Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			scanProcedures.setOutgoingRouteAsPlannedOutRoute(uiID);
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}	
		return pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID);
	}
	
	public RouteStop getRouteStopForCustomerForRoute(long customerID,long routeID, final long activeStop)throws ServerArchipelException{
		final Date activeStopDate = ABSUtil.fromLongToDate(activeStop);
		return pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID,activeStopDate);
	}
	/**
	 * Refuses to delete while the stop has an active stop for a future date; with ROUTEOBLIGATED
	 * the stop's delivery schemes are also removed from the customer.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteRouteStop(long id)throws ServerArchipelException{
        
		if(pdStop.existsActiveStop(id)){
            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in") +
                                                                getResourceBundle().getString("msgfor_a_future_date"));
        }
        
		boolean routeObligated = AppServer.getBooleanSettingValue("ROUTEOBLIGATED");  
		RouteStop rs = new RouteStop(id);
		pdRouteStop.loadInfo(rs);
		pdRoute.loadInfo(rs.getRoute());
		// Counted before the stop is removed, so at least one stop here means the customer keeps
		// another stop on this driving day besides the one being deleted.
		boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID())>=1;
		// Starts with "-1" so the list of scheme IDs passed on at the end is never empty; each
		// scheme found is appended after a comma, for example "-1,12,37".
		StringBuilder result = new StringBuilder("-1");
        if(routeObligated){
            // Only when this is the customer's last stop on the day: if the customer has delivery
            // days of kind 2, another stop with garment delivery days must exist, otherwise the
            // delete is refused.
            if(otherStops == false){
                if (pdCustomer.getAllDeliveryDays(rs.getCustomer().getID(),2).size()>0){
                    if (!pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(rs.getCustomer().getID(),id)){
                        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other")); 
                    } 
                }
            }
            // Read before the stop is removed, because the schemes are looked up by this route
            // stop's ID.
            final ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(rs.getID());
            if(deliverySchemesPerStop != null)
            {
                Iterator it = deliverySchemesPerStop.iterator();
                while(it.hasNext())
                {
                    DeliverySchemesPerStop dsps = (DeliverySchemesPerStop)it.next();
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{",",dsps.getDeliveryscheme().getID()+""});
                    // Schemes are removed from the customer only when no other stop on the day
                    // still serves them; the ID is added to the list either way.
                    if(!otherStops)
                    {
                        deliveryService.deleteDeliveryScheme(rs.getCustomer().getID(),dsps.getDeliveryscheme().getID(),dsps.getDay().getID(), 
                                                             rs.getDeliveryPoint() == null ? -1L : rs.getDeliveryPoint().getID(),false );
                    }
                }
            }
           
        }
     
        final String delSchemes = result.toString();
            
            // A stop that is already gone is not an error here; the cleanup below still runs.
            try{
                pdRouteStop.remove(id);
            }catch(NoDataFoundException e){
            }
            // Runs after the remove so that the customer's schemes for the day that no longer have
            // a route stop can be found; the collected list is passed along with them.
            if(routeObligated){
                pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID() ,delSchemes);
            }
            // Always runs, with or without ROUTEOBLIGATED, so the customer's delivery days follow
            // the stops that remain.
            pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(rs.getCustomer().getID());
	}
	public ArrayList getAllRouteStops(long routeID)throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID);
	}
	public ArrayList getAllRouteStops(long routeID, final boolean onlyActive)throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID,onlyActive);
	}
	
	public ArrayList getFutureRouteStops(RouteStop routeStop)throws ServerArchipelException{
		return pdRouteStop.getFutureStops(routeStop);
	}
	@AbsTransactional(doCommit = true)
	public void updateAllRouteStops(long routeID,ArrayList routeStops)throws ServerArchipelException{
		pdRouteStop.storeAll(routeID, routeStops);
	}
	public boolean isAllowedStopNumber(RouteStop routeStop,long ldateActive,long ldateInactive,boolean checkCustomer)throws ServerArchipelException{
		final Date dateActive = ABSUtil.fromLongToDate(ldateActive);
		final Date dateInactive = ABSUtil.fromLongToDate(ldateInactive);
		return pdRouteStop.isAllowedStopNumber(routeStop, dateActive, dateInactive, checkCustomer);
	}
	/**
	 * has RouteStops for customer and Route
	 * @param customerID
	 * @param routeID
	 * @throws ServerArchipelException
	 */
	public boolean hasRouteStopsForCustomerAndRoute(long customerID,long routeID)throws ServerArchipelException{
		return pdRouteStop.hasRouteStopsForCustomerAndRoute(customerID,routeID);
	}
	public ArrayList getAllSortBatchDefinitionsContents(long batchID)throws ServerArchipelException{
		return pdRouteStop.getAllSortBatchDefinitionsContents(batchID);
	}
	public ArrayList getContentsPerSortBatch(long batchID)throws ServerArchipelException{
		return pdRouteStop.getContentsPerSortBatch(batchID);
	}
	
	public ArrayList getAllSoilCountRoutesFromRouteControls(long ldate,long plantID,String routeActive) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
		return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantID, routeActive);
	}
	
	
	/**
	 * Fills in the defaults of a correction packing note, works out its route control, stores the
	 * note and then updates that route control's packing status. Returns the new note's ID.
	 */
	@AbsTransactional(doCommit = true)
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID)throws ServerArchipelException{
		final PackingNote pn = obj;
		pn.setStatus(deliveryService.getStatus("PN","20"));
		
		// The workstation's department is used first; otherwise the first department of the
		// current plant, loaded from storage when the plant holds none. An empty list from storage
		// makes get(0) throw.
		if(getSession().getWorkstation().getPlantDepartment()!= null) {
			  pn.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		}else{
			  ArrayList<PlantDepartment> deps = getSession().getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
			  if(deps==null || deps.isEmpty()){
				  long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
				  deps =  pdPlantDepartment.loadAll(plantID);
			  }
			  pn.setPlantDepartment(deps.get(0));
		}
		
		if (pn.getProcessBU() == null){
			pn.setProcessBU(getSession().getCurrentBusinessUnit());    
		}
		// When the process business unit has no plant, the plant ID is looked up from the business
		// unit's ID.
		if (pn.getProcessBU().getPlant() == null){
			long id = HelperService.getIDByCode("BUSINESSUNIT","BUSINESSUNIT_ID","PLANT_ID",pn.getProcessBU().getID());
			pn.getProcessBU().setPlant(new Plant(id));
		}
		if (hasInternalCalcAndOverallUniqueID){
			if (pn.getInternalProcessingBU() == null){
				pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
			}
		}
		// The invoice business unit is derived from the first line's product only when no
		// corrected note number is set or no invoice unit is given; without lines, the current
		// business unit is used.
		if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU() == null){
			if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0){
				PackingNoteLine pnl = (PackingNoteLine)pn.getAllPackingNoteLines().get(0);
		        Product product = pnl.getProduct();
				pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(),product.getID(),hasInternalCalcAndOverallUniqueID));
				  Iterator it = pn.getAllPackingNoteLines().iterator();
				  while (it.hasNext()){
					   pnl = (PackingNoteLine)it.next();
					   // A failure to load pack contents for one line is handled and does not stop
					   // the other lines or the note.
					   try{
					   		final ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(),pn.getDeliveryDate());
					   		if(contents != null){
					   			pnl.getProduct().setAllPackContents(contents);
					   			pnl.getProduct().setPack(true);
					   		}
					   }catch(Exception ex){
					   		ExceptionHandlerServer.handle(ex,"","",false,true);
					   }
				   }
			}else{
				  pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
			}
		}
		
		// Every correction note gets these fixed values: sequence 1, occupancy 100, no clean
		// return, origin 3, and the delivery date as original, end-of-use and production date.
		pn.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale())));
        pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
        pn.setSequenceNumber((byte)1);
        pn.setOccupancy((short)100);
        pn.setCleanReturn(false);
        pn.setOrigin(3);
        pn.setOriginalDate(pn.getDeliveryDate());
        pn.setEndDateForUse(pn.getDeliveryDate());
        pn.setProductionDate(pn.getDeliveryDate());
        // The route is calculated before create so the note is stored with it, and the route
        // control returned is updated only after the note exists.
        final RouteControl rc = deliveryService.calculateRouteOnPackingNote(pn);
        long id = pdPackingNote.create(obj);
       	pdRouteControl.updateRouteControlPackingStatus(rc);
		return id;
	}
	
	/**
	 * Cancels the note by giving it packing note status 40.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelCorrectionTicket(PackingNote pn)throws ServerArchipelException{
		Status status = deliveryService.getStatus("PN","40");
		final DeliveryNoteProcessing dnp = (DeliveryNoteProcessing)Main.getBean(DeliveryNoteProcessing.class); 
		dnp.initialize(false,null);
		dnp.cancelPackingNote(null, pn, status.getID(), false);
	}

	 /**
     * Gets the delivery scheme with max frequency for the route stop on the given day.
     * 
     */
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(final long customerID, final int dayID,final long routestop_id)throws ServerArchipelException{
    	return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(customerID, dayID, routestop_id);
    }
	
    /**
     * Gets all packing notes for the given routes.
     * 
     */
	public ArrayList getPackingNotesForRouteControls(ArrayList routes,String minPlantDep,String maxPlantDep,boolean fromGeneration)throws ServerArchipelException{
		return pdPackingNote.getPackingNotesForRouteControls(routes,minPlantDep,maxPlantDep,fromGeneration);
	}
	
    /**
     * Gets Stop minim info for straight even return.
     * 
     */
	public Stop getStopMinInfoForSR(long stopID)throws ServerArchipelException{
		return pdStraightEvenReturn.getStopMinInfo(stopID);
	}
	/**
	 * Gets all deliveries and pick-ups
	 * @param routeControls
	 * @param onlySoilCounted
     * @param stop_id selection criteria
     * @param distributionPoint_id selection criteria
     * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls,boolean onlySoilCounted, long stop_id, long distributionPoint_id)throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls,onlySoilCounted, stop_id, distributionPoint_id);
	}
	
	
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls,boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate)throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls,onlySoilCounted, stop_id, distributionPoint_id,checkOnPLPCEndDate);
	}
	
	/**
	 * Updates all deliveries and pick-ups
	 * @param routeControls
	 * @param allDeliveriesAndPickUps
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls,ArrayList allDeliveriesAndPickUps)throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = (StraightEvenReturnProcessing)Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
	}
	
	/**
	 * Process all deliveries and pick-ups
	 * @param routeControls
	 * @param allDeliveriesAndPickUps
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,ArrayList allDeliveriesAndPickUps)throws ServerArchipelException{
		try {
			deliveryService.processDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),getResourceBundle().getString("Packingnote_is_locked"));
			
		}
	}
	
	/**
	 * Updates all records needed for straight and even returns
	 * for all routes generated
	 * @param routeControls
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls)throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = (StraightEvenReturnProcessing)Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}
	
	
	 /**
     * Returns the quantity by which the week's free-of-charge quantity is exceeded, or 0.
     * 
     */
	 public int checkQuantityOfDeliveryVariation(long customerID,long distributionPointID,long productID,long sizeID,long finishingID,long ldeliveryDate,int orderedQty,long id)throws ServerArchipelException
    {
		 Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		 // The week is the one that holds the delivery date, from its first to its last day.
		 Date startDate = ABSUtil.getDateFirstDayOfWeek(deliveryDate);
		 Date endDate = ABSUtil.getDateLastDayOfWeek(deliveryDate);
		 // A split invoice value of 2 takes the free quantity from the standard delivery line of
		 // the distribution point; any other value takes it from the customer's product list.
		 int splitinvoices = pdCustomer.getCustomerSplitInvoices(customerID);
		 int qtyFreeOfCharge=0;
		 int freeFrequency=0;
		 if(splitinvoices==2){
			 StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(distributionPointID,productID,sizeID,finishingID,deliveryDate);
			 if(sdl!=null)
			 {
				qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
				freeFrequency = sdl.getFreeQtyFrequency();
			 }
		 }else{
			 ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryDate,customerID,productID,sizeID,finishingID);
			 if(plpc!=null)
			 {
				 qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
				 freeFrequency = plpc.getFreeQtyFrequency();
			 }
		 }
		 
		 // Only a weekly free quantity with no free frequency is checked; no free quantity, or a
		 // set frequency, gives 0.
		 if(qtyFreeOfCharge==0 || freeFrequency !=0){
			 return 0; 
		 }
		 
		 int amDV;
		 int amPNL;
		// The id is passed so the variation being edited is not counted twice next to orderedQty.
		amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(customerID, productID, sizeID, finishingID, startDate, endDate,id);
		amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(customerID, productID, sizeID, finishingID, startDate, endDate);
		 
		 if(amDV+amPNL+ orderedQty> qtyFreeOfCharge)
		 {
			 return amDV + amPNL + orderedQty- qtyFreeOfCharge; 
		 }
		 return 0; 
	 	 
	 }
	
	 
	 /**
	     * cleanup pickup quantities.
	     * 
	     */
	@AbsTransactional(doCommit = true)
	public void cleanUpPickUpQuantities(CallbackObject progress,long lfromPickUpDate,long ltoPickUpDate,long minCustomerNo,long maxCustomerNo,long minDepartmentNo,long maxDepartmentNo,long minDistributionPointNo,long maxDistributionPointNo,String statusCode,int action)throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = (StraightEvenReturnProcessing)Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress,lfromPickUpDate,ltoPickUpDate,minCustomerNo,maxCustomerNo,minDepartmentNo,maxDepartmentNo,minDistributionPointNo,maxDistributionPointNo,statusCode,action);
	}

	
}
