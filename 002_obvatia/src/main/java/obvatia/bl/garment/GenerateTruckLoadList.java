package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDPickListLineAS;
import obvatia.dal.garment.IPDPickListLineLocation;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPickListLineOriginAS;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a fresh instance. This matters because the run keeps per-call
 * state in fields: the progress proxy, the log writer and the linking and update lists.
 */
@Service
@Scope(value = "prototype")
public class GenerateTruckLoadList implements MethodObject {
	ABSResourceBundle res;
	
	public static final String LOG_DIRECTORY = "processes"; 
	private static final String PROCESSING_FILE_NAME = "GenerateTruckLoadList";
	
	private static final String SPACE = " ";
	private static final String NEWLINE = "\r\n";
	private static final String TAB = "\t";
	private static final String COLUMN = ":";
	private static final String COMMA = ",";
	
	private static final int LINE_LENGTH = 120;
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy'_'MM'_'dd'_'HH'h'mm");
	private FileWriter logProcessing = null;
	
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	
	/**
	 * The session is captured when the bean is created. Locale, user and creation user all come
	 * from the session current at that moment.
	 */
	private Session session = AppServer.getCurrentSession();
	
	private ArrayList pickListLineListForLinking = null;
	private ArrayList pickListLineListForLinkingAS = null;
	private ArrayList packingNoteLineListForUpdate = null;
	private ArrayList workOrderLineListForUpdate = null;
	private ArrayList workOrderLineFromASListForUpdate = null;
	
	private IPDRouteControl pdRouteControl;
	private IPDPickList pdPickList;
	private IPDPickListLine pdPickListLine;
	private IPDPickListLineAS pdPickListLineAS;
	private IPDPickListLineOrigin pdPickListLineOrigin;
	private IPDPickListLineOriginAS pdPickListLineOriginAS;
	private IPDPickListLineLocation pdPickListLineLocation;
	private IPDPackingNote pdPackingNote;
	private IPDWorkOrder pdWorkOrder;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDWorkOrderLine pdWorkOrderLine;
	
	/**
	 * CONSTRUCTOR 
	 */
	public GenerateTruckLoadList(){
		// Every user-facing and log text is looked up in this bundle under the session locale.
		res = ABSResourceBundle.getBundle("PickList_Res", session.getLocale());
		
	}

	/**
	 * Generate pick list for the lines from Packing Note Line, Packing Note Line AS, WO lines, 
	 * WO lines AS which are ready for processing
	 **/
	public Result generateTruckLoadFromRouteStatusControl(CallbackObject pl, ArrayList routeControlIds) throws ServerArchipelException {
		
		return generateTruckLoadFromRouteStatusControl(pl, routeControlIds, null);
	}
	
	/**
	 * Generate pick list for the lines from Packing Note Line, Packing Note Line AS, WO lines, 
	 * WO lines AS which are ready for processing
	 * @param pl
	 * @param routeControlIds
	 * @param dialogCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public Result generateTruckLoadFromRouteStatusControl(CallbackObject pl, ArrayList routeControlIds, String dialogCode) throws ServerArchipelException {
		
		proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, PROCESSING_FILE_NAME, session, true);
		
		PickList pickList = null;
		long currPickListID = -1;
		long prevRouteControlID = -1;  
		ArrayList resultList = new ArrayList();
		Result result = new Result();
		boolean processOK = false;
		 
		try {
			ArrayList stockRoomPerRouteList = pdRouteControl.getCollectionFromVStockRoomPerRoute(routeControlIds);
			
			// Each route gets 7 progress units. Routes that fail the checks advance all 7 at once
			// so that the bar still reaches its end.
			proxyPL.setNoOfUnitsBar(7 * stockRoomPerRouteList.size());
			
			// Print begin log info
			Iterator iterStockRoomPerRoute = stockRoomPerRouteList.iterator();
			proxyPL.startProcess();
			// The log file is opened only after the process has started, and it is closed in the
			// finally block on every exit path.
			logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
			createLogHeader(stockRoomPerRouteList);
			// Each iteration handles one stockroom-per-route row and produces at most one pick
			// list.
			while (iterStockRoomPerRoute.hasNext()) {
				// Empty collections
				pickListLineListForLinking = new ArrayList();
				pickListLineListForLinkingAS = new ArrayList(); 
				packingNoteLineListForUpdate = new ArrayList(); 
				workOrderLineListForUpdate = new ArrayList();
				workOrderLineFromASListForUpdate = new ArrayList();
				
				// Get the data for each loop
				VStockRoomPerRoute vStockRoomPerRoute = (VStockRoomPerRoute) iterStockRoomPerRoute.next();
				
				// Test the stockroom per route. certain conditions for route control, stockroom or orders must be passed for processing!
				if (!checkStockRoomPerRoute(vStockRoomPerRoute)){
					for(int i = 1; i <= 7; i++){
						proxyPL.incrementBar();
					}
					continue;
				}
				// Create the pick list
				pickList = createPickList(vStockRoomPerRoute.getTruck().getStockRoom().getManagedByBU().getID(), vStockRoomPerRoute.getTruck().getStockRoom(),vStockRoomPerRoute.getRouteControl().getID());
				if (pickList == null){
					result.setResultOk(false);
					result.setPickLists(resultList);
					return result;
				}
				resultList.add(pickList);
				proxyPL.incrementBar();
				currPickListID = pickList.getID();
				prevRouteControlID = vStockRoomPerRoute.getRouteControl().getID();
				
				// Add the Packing Notes lines from active stock. Expect AS lines table
				processPNAS(vStockRoomPerRoute.getRouteControl().getID(), pickList.getID());
				proxyPL.incrementBar();
				
				// Add the Work Order lines from active stock. Expect AS lines table
				processWOAS(vStockRoomPerRoute.getRouteControl().getID(), pickList.getID());
				proxyPL.incrementBar();
								
				// Add the Packing Notes lines to the pick list lines
				processPNPS(vStockRoomPerRoute.getRouteControl().getID(), vStockRoomPerRoute.getRoute().getRouteNumber(), pickList.getID(), vStockRoomPerRoute.getTruck().getStockRoom().getID() );
				proxyPL.incrementBar();
				
				// Add the Work Order lines to the pick list lines
				processWOPS(vStockRoomPerRoute.getRouteControl().getID(), pickList.getID());
				proxyPL.incrementBar();
				
				// Link the quantities of the pick list lines to stock room locations
				processOK = linkQuantitiesToLocation(pickListLineListForLinking, pickListLineListForLinkingAS);
				
				// if only AS picking list lines are to be linked, complete picking
				if (pickListLineListForLinking.size()==0 && pickListLineListForLinkingAS.size()>0) {
					addToLog(logProcessing, res.getString("msgActiveStockOnly"), false);
					PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
					Iterator itLines = pickListLineListForLinkingAS.iterator();
					PickListLineAS line=null;
					try {
						while (itLines.hasNext()) {
							line = (PickListLineAS) itLines.next();
							pickListGenerator.processCompletePicking(line.getPickList().getID(), line.getID(), true);
							
							// Update the filled quantities for active stock
							if (workOrderLineFromASListForUpdate != null && workOrderLineFromASListForUpdate.size() > 0)
								pdWorkOrderLine.updateQtyFilledForActiveStock(workOrderLineFromASListForUpdate);
						}
					} catch (Exception e){
						processOK = false; 
						addToLog(logProcessing, "Generate TruckLoadFromRouteStatusControl. Error on completing active stock lines", false);
						ExceptionHandlerServer.handleWithLogOnly(e, "Generate TruckLoadFromRouteStatusControl. Error on completing active stock lines");
					}
				}
				
				// Update the truck load packing status for the route control
				pdRouteControl.updateRouteControlPackingStatus(vStockRoomPerRoute.getRouteControl().getID(), 2);	
				
				result.setResultOk(processOK);
				result.setPickLists(resultList);
				
				// The first failing route ends the whole run. Routes after it are not processed,
				// while pick lists already created stay in the result.
				if (!processOK){
					return result;
				}

				// Put packing notes and Work orders into Truck load list status, only if there have been pick list lines created for it
				if (workOrderLineListForUpdate.size()>0) pdWorkOrder.updateWorkOrderForTruckLoadList (workOrderLineListForUpdate);
				if (workOrderLineFromASListForUpdate.size()>0) pdWorkOrder.updateWorkOrderForTruckLoadList (workOrderLineFromASListForUpdate);
				if (packingNoteLineListForUpdate.size()>0) pdPackingNote.updatePackingNoteForTruckLoadList (packingNoteLineListForUpdate);
				
				// The pick list is reported as processed only when its route completed without
				// failure.
				proxyPL.addProcessedObject(currPickListID);
				proxyPL.incrementBar();				
			}
			
			return result;
		
		}
		catch (ProcessCancelledException pce){
			Transaction.rollback();
			return result;
		}
		catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Cannot_write_into_log"));
			return result;
		}
		catch (Exception ex){
			// Any other exception is logged and shown. The result keeps whatever was set by the
			// last completed route, which is false/empty if none completed.
			showErrorMessage(proxyPL, logProcessing, "ERROR " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate TruckLoadFromRouteStatusControl");
		} finally {
			proxyPL.endProcess(session);
			closeLog(logProcessing);
		}
		
		return result;
	}
	
	/**
	 * Test the basic preconditions for replenishment truck load list procession
	 * @param vStockRoomPerRoute
	 * @return
	 * @throws ServerArchipelException
	 * @throws IOException
	 */
	public boolean checkStockRoomPerRoute(VStockRoomPerRoute vStockRoomPerRoute) throws ServerArchipelException, IOException{
		// Stop processing if the route does not allow replenishment truck load processing
		if (!vStockRoomPerRoute.getRoute().isPrintPickListRSC()){
			addToLog(logProcessing, res.getString("msgNoTruckLoadForRoute") + SPACE + vStockRoomPerRoute.getRoute().getRouteNumber(), true);
			return false;
		}
		// Stop processing if the truck is null
		if (vStockRoomPerRoute.getRouteControl().getTruckcode() == null){
			addToLog(logProcessing, res.getString("msgNoTruckDefinedForRoute") + SPACE + vStockRoomPerRoute.getRoute().getRouteNumber() + ". " + res.getString("msgCannotCreateTruckLoadList"), true);
			return false;
		}
		// Stop if the stockroom is null
		if (vStockRoomPerRoute.getTruck().getStockRoom() == null){
			addToLog(logProcessing, res.getString("msgNoStockRoomDefinedForRoute") + vStockRoomPerRoute.getRoute().getRouteNumber() + SPACE + res.getString("msgAndTruck") + SPACE + vStockRoomPerRoute.getRouteControl().getTruckcode() + ". " + res.getString("msgCannotCreateTruckLoadList"), true);
			return false;
		}
		
		// Stop if no valid orders for pick list processing to be found 
		if (!pdWorkOrder.hasTruckLoadForRoute(vStockRoomPerRoute.getRouteControl().getID())){
			addToLog(logProcessing, res.getString("pick_list") + TAB + res.getString("msgPickListNotCreated"), true);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Insert and return a new truck load pick list
	 * @param buId
	 * @param stockRoom
	 * @param routeControlID
	 * @return
	 */
	private PickList createPickList(long buId, StockRoom stockRoom, long routeControlID){
		// An id of -1 marks an unsaved pick list.
		PickList pl = new PickList(-1);
		try {
			pl.setBusinessUnit(new BusinessUnit(buId));
			pl.setProcessingStockroom(stockRoom);
			// Origin 2 and pick list type 4 are the fixed values for truck load pick lists. The
			// initial status is PL status "10".
			pl.setOrigin(2);
			Status status = null;
			status = new Status(AppServer.getInstance().getStatusID("PL", "10", session.getLocale()));
			pl.setStatus(status);
			pl.setPickListType(4);
			pl.setCreationUser(session.getSysUserProfile());
			pl.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
			pl.setRouteControl(new RouteControl(routeControlID));
			pl.setAreaCode(null);
			pl.setMobileDevice(null);
			pdPickList.create(pl);
			createLogPickListTableHeader(stockRoom, pl.getPicklistNumber());
		} catch (ServerArchipelException e) { 
			addToLog(logProcessing, res.getString("msgError1") + COLUMN + stockRoom.getCode() + SPACE + stockRoom.getName() + SPACE + e.getOriginalMessage(), true);
			pl = null;
		}
		
		return pl;	
	}
	
	
	/**
	 * Fill the pick list lines from active stock with the data from Packing Notes
	 * @param routeControlId
	 * @param pickListId
	 */
	private void processPNAS(long routeControlId, long pickListId) {
		// A single line object is reused for every row. A copy is stored for linking so that later
		// iterations do not overwrite earlier entries.
		PickListLineAS pickListLineAS = new PickListLineAS(-1);
		VCreatePickListRscPnas vcplRscPnas = null;
		boolean isCreated = true;
		QuantityDTO quantityDTO = null;
		long lineNumber = 0;
		
		try {
			PickListLineOriginAS pickListLineOriginAS = new PickListLineOriginAS(-1); //transient
			
			// Retrieve data
			ArrayList pnasList = pdPackingNote.getCollectionFromVCreatePickListRscPnas(routeControlId);
			Iterator iterPnas = pnasList.iterator();
			Iterator iterPackingNoteLineIDs = null;
			proxyPL.setNoOfSubunitsBar(pnasList.size());
			
			// Start processing
			if (iterPnas.hasNext())addToLog(logProcessing, res.getString("processingPNAS"));
			while (iterPnas.hasNext()){
				proxyPL.incrementSubUnitsBar();
				isCreated = true;
				vcplRscPnas = (VCreatePickListRscPnas) iterPnas.next();
				
				// Fill the whole line
				pickListLineAS.setPickList(new PickList(pickListId));
				pickListLineAS.setProduct(new Product(vcplRscPnas.getProduct().getID()));
				pickListLineAS.setSizeDefinition(new SizeDefinition(vcplRscPnas.getSizeDefinition().getID()));
				// Stock type 2 means the item is coded uniquely, and 1 means it is not. The same
				// mapping is used in all four process methods.
				pickListLineAS.setStockType(vcplRscPnas.isCodeUniquely() ? 2 : 1);
				pickListLineAS.setQtyToPick(vcplRscPnas.getQuantity());
				pickListLineAS.setQtyRequired(vcplRscPnas.getQuantity());
				// Numbering restarts at 1 here. processWOAS also starts again from 1 for the AS
				// lines it creates.
				pickListLineAS.setLineNumber(++lineNumber);
				pdPickListLineAS.create(pickListLineAS);
				
				pickListLineListForLinkingAS.add(pickListLineAS.makeCopy());
				
				// Create the origin relations
				iterPackingNoteLineIDs = vcplRscPnas.getPackingNoteLineIDs().iterator();
				while (iterPackingNoteLineIDs.hasNext()){
					// One origin row is written per packing note line behind the aggregated
					// quantity. Its quantity is that line's own share.
					pickListLineOriginAS.setPickListLineAS(new PickListLineAS(pickListLineAS.getID()));
					// Base line type 90 identifies packing note line origins. The work order
					// variants take their type from the DTO instead.
					pickListLineOriginAS.setBaseLineType(90);
					pickListLineOriginAS.setBaseLineTable("PACKINGNOTELINE");
					quantityDTO = (QuantityDTO) iterPackingNoteLineIDs.next();
					pickListLineOriginAS.setBaseLineTableLink(quantityDTO.getID());
					pickListLineOriginAS.setQtyToPick(quantityDTO.getQuantity());
					pdPickListLineOriginAS.create(pickListLineOriginAS);
					
					// Every linked packing note line is collected so that its note can be moved to
					// truck load list status later.
					packingNoteLineListForUpdate.add(new Long(pickListLineOriginAS.getBaseLineTableLink()));
				}				
								
				
				// Log info
				addPickListLineToLog(logProcessing, vcplRscPnas.getProduct().getCode(), vcplRscPnas.getSizeDefinition().getCode(), SPACE, false, vcplRscPnas.isCodeUniquely(), vcplRscPnas.getQuantity(), res.getString("pick_list_lineAS") + SPACE + pickListLineAS.getID() + SPACE + (isCreated ? res.getString("created") : res.getString("updated")));
				
			}
		} catch (ServerArchipelException e){
			addPickListLineToLog(logProcessing, (vcplRscPnas != null ? vcplRscPnas.getProduct().getCode() : SPACE) , (vcplRscPnas != null ? vcplRscPnas.getSizeDefinition().getCode() : SPACE), SPACE, false, (vcplRscPnas != null ? vcplRscPnas.isCodeUniquely() : false), (vcplRscPnas != null ? vcplRscPnas.getQuantity() : 0), res.getString("msgCouldNotLink") + SPACE + res.getString("msgPackingNote") + SPACE + (vcplRscPnas != null ? vcplRscPnas.getPackingNote().getNoteNumber() : 0) + SPACE + res.getString("to_pick_list_lineAS") + SPACE + pickListLineAS.getID() + SPACE + e.getOriginalMessage(), true);
		}
	}
	
	
	/**
	 * Fill the pick list lines from active stock with the data from work orders
	 * @param routeControlId
	 * @param pickListId
	 */
	private void processWOAS(long routeControlId, long pickListId) {
		VCreatePickListRscWoas vcplRscWoas = null;
		PickListLineAS pickListLineAS = new PickListLineAS(-1);
		long currPickListLineAS = -1;
		boolean isCreated = true;
		QuantityDTO quantityDTO = null;
		long lineNumber = 0;
		try {
			PickListLineOriginAS pickListLineOriginAS = new PickListLineOriginAS(-1);
			
			// Retrieve data
			ArrayList woasList = pdWorkOrder.getCollectionFromVCreatePickListRscWoas(routeControlId);
			Iterator iterWoas = woasList.iterator();
			Iterator iterWolIDs = null;
			proxyPL.setNoOfSubunitsBar(woasList.size());
			
			// Start processing
			if (iterWoas.hasNext())addToLog(logProcessing, res.getString("processingWOAS"));
			while (iterWoas.hasNext()){
				proxyPL.incrementSubUnitsBar();
				isCreated = true;
				vcplRscWoas = (VCreatePickListRscWoas) iterWoas.next();
				
				// Fill the whole line
					// Use an existing AS line in which the additional quantity will be summed
				currPickListLineAS = getExistingPickListLineAS(pickListId, vcplRscWoas.getProduct().getID(), vcplRscWoas.getSizeDefinition().getID(), vcplRscWoas.isCodeUniquely() ? 2 : 1);
				// getExistingPickListLineAS returns -1 both when no line exists and when the
				// lookup fails.
				if (currPickListLineAS < 0){
					pickListLineAS.setPickList(new PickList(pickListId));
					pickListLineAS.setProduct(new Product(vcplRscWoas.getProduct().getID()));
					pickListLineAS.setSizeDefinition(new SizeDefinition(vcplRscWoas.getSizeDefinition().getID()));
					pickListLineAS.setStockType(vcplRscWoas.isCodeUniquely() ? 2 : 1);
					pickListLineAS.setQtyToPick(vcplRscWoas.getQuantity());
					pickListLineAS.setQtyRequired(vcplRscWoas.getQuantity());
					pickListLineAS.setLineNumber(++lineNumber);
					pdPickListLineAS.create(pickListLineAS);
					
					pickListLineListForLinkingAS.add(pickListLineAS.makeCopy()); 
				} 
				// update existing line
				else{
					pickListLineAS = new PickListLineAS(currPickListLineAS);
					pdPickListLineAS.load(pickListLineAS);
					pickListLineAS.setQtyToPick(pickListLineAS.getQtyToPick() + vcplRscWoas.getQuantity());
					pickListLineAS.setQtyRequired(pickListLineAS.getQtyRequired() + vcplRscWoas.getQuantity());
					pdPickListLineAS.store(pickListLineAS);
					isCreated = false;
				}
								
				// Log info
				addPickListLineToLog(logProcessing, vcplRscWoas.getProduct().getCode(), vcplRscWoas.getSizeDefinition().getCode(), SPACE, false, vcplRscWoas.isCodeUniquely(), vcplRscWoas.getQuantity(), res.getString("pick_list_lineAS") + SPACE + pickListLineAS.getID() + SPACE + (isCreated ? res.getString("created") : res.getString("updated")) + SPACE + (vcplRscWoas.getWorkOrder().getOrigin()==6 ? res.getString("msgForSalesNote") : res.getString("msgForMountingOrder")) + SPACE + vcplRscWoas.getWorkOrder().getWorkOrderNumber());	
				
				// Create the origin relations
				iterWolIDs = vcplRscWoas.getWorkOrderLineIDs().iterator();
				while (iterWolIDs.hasNext()){
					pickListLineOriginAS.setPickListLineAS(new PickListLineAS(pickListLineAS.getID()));
					pickListLineOriginAS.setBaseLineTable("WORKORDERLINE");
					quantityDTO = (QuantityDTO) iterWolIDs.next();
					pickListLineOriginAS.setBaseLineTableLink(quantityDTO.getID());
					pickListLineOriginAS.setQtyToPick(quantityDTO.getQuantity());
					pickListLineOriginAS.setBaseLineType(quantityDTO.getOrigin());
					
					// Each origin insert is guarded on its own, so one failed link is logged and
					// the remaining work order lines are still processed.
					try {
						pdPickListLineOriginAS.create(pickListLineOriginAS);
						workOrderLineFromASListForUpdate.add(new Long(pickListLineOriginAS.getBaseLineTableLink()));
					} catch (ServerArchipelException e) {
						addPickListLineToLog(logProcessing, vcplRscWoas.getProduct().getCode(), vcplRscWoas.getSizeDefinition().getCode(), SPACE, false, vcplRscWoas.isCodeUniquely(), vcplRscWoas.getQuantity(), res.getString("msgCouldNotLink") + SPACE + (vcplRscWoas.getWorkOrder().getOrigin()==6 ? res.getString("msgForSalesNote") : res.getString("msgForMountingOrder")) + SPACE + vcplRscWoas.getWorkOrder().getWorkOrderNumber() + SPACE + res.getString("to_pick_list_lineAS") + SPACE + pickListLineAS.getID() + SPACE + e.getOriginalMessage(), true);
					}
				}
				
				
			}
		} catch (ServerArchipelException e){
			addPickListLineToLog(logProcessing, vcplRscWoas != null ? vcplRscWoas.getProduct().getCode() : SPACE, (vcplRscWoas != null ? vcplRscWoas.getSizeDefinition().getCode() : SPACE), SPACE, false, vcplRscWoas != null ? vcplRscWoas.isCodeUniquely() : false, vcplRscWoas != null ? vcplRscWoas.getQuantity() : 0, e.getOriginalMessage(), true);
		}
	}

	
	/**
	 * Fill the pick list lines with the data from Packing Notes
	 * @param routeControlId
	 * @param routeNumber
	 * @param pickListId
	 * @param stockRoomID
	 */
	private void processPNPS(long routeControlId, long routeNumber, long pickListId, long stockRoomID) {
		PickListLine pickListLine = new PickListLine(-1);
		VCreatePickListRscPnps vcplRscPnps = null;
		boolean isCreated = true;
		QuantityDTO quantityDTO = null;
		long lineNumber = 0;
		
		try {
			PickListLineOrigin pickListLineOrigin = new PickListLineOrigin(-1); //transient
			
			// Retrieve data
			ArrayList pnpsList = pdPackingNote.getCollectionFromVCreatePickListRscPnps(routeControlId, stockRoomID);
			Iterator iterPnps = pnpsList.iterator();
			Iterator iterPackingNoteLineIDs = null;
			proxyPL.setNoOfSubunitsBar(pnpsList.size());
			
			// Start processing
			if (iterPnps.hasNext())addToLog(logProcessing, res.getString("processingPNPS"));
			while (iterPnps.hasNext()){
				proxyPL.incrementSubUnitsBar();
				isCreated = true;
				vcplRscPnps = (VCreatePickListRscPnps) iterPnps.next();
				
				// Rows without a stock reservation per grade cannot be picked from physical stock.
				// They are logged and skipped.
				if (vcplRscPnps.getStockReservationPerGrade() == null){
					addToLog(logProcessing, res.getString("msgNoSRPG_Determined") + SPACE + vcplRscPnps.getProduct().getCode() + SPACE + res.getString("size") + SPACE + vcplRscPnps.getSizeDefinition().getCode() + SPACE + res.getString("msgFromPackingNote") + SPACE + vcplRscPnps.getNoteNumber() + SPACE + res.getString("msgWithinRoute") + SPACE + routeNumber, true);
					continue;
				}
				
				// Fill the whole line
				// Always INSERT new line!
				pickListLine.setPickList(new PickList(pickListId));
				pickListLine.setStockReservationPerGrade(vcplRscPnps.getStockReservationPerGrade());
				pickListLine.setStockType(vcplRscPnps.isCodeUniquely() ? 2 : 1);
				pickListLine.setQtyToPick(vcplRscPnps.getQuantity());
				pickListLine.setQtyRequired(vcplRscPnps.getQuantity());
				pickListLine.setLineNumber(++lineNumber);
				pdPickListLine.create(pickListLine);
				
				// Fill the reservation details used for linking and logging
				pickListLine.getStockReservationPerGrade().setQualityGrade(new QualityGrade(-1));
				pickListLine.getStockReservationPerGrade().getQualityGrade().setCode(vcplRscPnps.getQualityGrade().getCode());
				pickListLine.getStockReservationPerGrade().setStockDefinitionPerItem(new StockDefinitionPerItem(-1));
				pickListLine.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(vcplRscPnps.getProduct());
				pickListLine.getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(vcplRscPnps.getSizeDefinition());
								
				// The packing note number is kept only for messages. It also tells
				// linkQuantitiesToLocation that the line came from a packing note.
				pickListLine.setDummyPackingNoteNumber(vcplRscPnps.getNoteNumber());
				pickListLineListForLinking.add(pickListLine.makeCopy());
				
				// Create the origin relations
				iterPackingNoteLineIDs = vcplRscPnps.getPackingNoteLineIDs().iterator();
				while (iterPackingNoteLineIDs.hasNext()){
					pickListLineOrigin.setPickListLine(pickListLine);
					pickListLineOrigin.setBaseLineType(90);
					pickListLineOrigin.setBaseLineTable("PACKINGNOTELINE");
					quantityDTO = (QuantityDTO) iterPackingNoteLineIDs.next();
					pickListLineOrigin.setBaseLineTableLink(quantityDTO.getID());
					pickListLineOrigin.setQtyToPick(quantityDTO.getQuantity());
					pdPickListLineOrigin.create(pickListLineOrigin);
					
					packingNoteLineListForUpdate.add(new Long(pickListLineOrigin.getBaseLineTableLink()));
				}				
								
				
				// Log info
				addPickListLineToLog(logProcessing, vcplRscPnps.getProduct().getCode(), vcplRscPnps.getSizeDefinition().getCode(), vcplRscPnps.getQualityGrade().getCode(), false, vcplRscPnps.isCodeUniquely(), vcplRscPnps.getQuantity(), res.getString("pick_list_line") + SPACE + pickListLine.getID() + SPACE + (isCreated ? res.getString("created") : res.getString("updated")));
				
			}
		} catch (ServerArchipelException e){
			addPickListLineToLog(logProcessing, vcplRscPnps != null ? vcplRscPnps.getProduct().getCode() : SPACE, vcplRscPnps != null ? vcplRscPnps.getSizeDefinition().getCode() : SPACE, SPACE, false, vcplRscPnps != null ? vcplRscPnps.isCodeUniquely() : false, vcplRscPnps != null ? vcplRscPnps.getQuantity() : 0, e.getOriginalMessage(), true);
		}
	}
	

	/**
	 * Fill the pick list lines with the data from work orders
	 * @param routeControlId
	 * @param pickListId
	 */
	private void processWOPS(long routeControlId, long pickListId) {
		VCreatePickListRscWops vcplRscWops = null;
		PickListLine pickListLine = new PickListLine(-1);
		long currPickListLine = -1;
		boolean isCreated = true;
		QuantityDTO quantityDTO = null;
		long lineNumber = 0;
			
		try {
			// Line numbers continue after the highest existing number, so new work order lines
			// follow the packing note lines.
			lineNumber = pdPickListLine.getMaxLineNumber(pickListId);
			PickListLineOrigin pickListLineOrigin = new PickListLineOrigin(-1); //transient
			// Retrieve data
			ArrayList woList = pdWorkOrder.getCollectionFromVCreatePickListRscWops(routeControlId);
			Iterator iterWops = woList.iterator();
			Iterator iterWolIDs = null;
			proxyPL.setNoOfSubunitsBar(woList.size());
			
			// Start processing
			if (iterWops.hasNext())addToLog(logProcessing, res.getString("processingWOPS"));
			while (iterWops.hasNext()){
				proxyPL.incrementSubUnitsBar();
				isCreated = true;
				vcplRscWops = (VCreatePickListRscWops) iterWops.next();
				
				// Orders reserved in another stockroom than the truck stockroom are only reported
				if(vcplRscWops.getStockroom_id()!=0 &&
				vcplRscWops.getTruckstockroom_id()!=0 && 
				vcplRscWops.getStockroom_id()!=vcplRscWops.getTruckstockroom_id()){
					VStockRoomPerRoute vStockRoomPerRoute = pdRouteControl.getRouteFromVStockRoomPerRouteControl(routeControlId);
					ArrayList orders = pdWorkOrder.getWorkOrdersFromVCreatePickListRscWops(vcplRscWops
							.getStockReservationPerGrade().getID(), vcplRscWops
							.getStockType());
					
					// The stockroom code is looked up per order. It is reset after each message,
					// so a failed lookup leaves it empty instead of repeating the previous code.
					String stockCode1 = "";
					if (orders != null && orders.size() > 0) {
						Iterator it = orders.iterator();
						while (it.hasNext()) {
							VCreatePickListRscWops vpsr = (VCreatePickListRscWops) it
									.next();
							
							try {
								String[] colNames = { "STOCKROOM_ID" };
								Object[] colValues = { new Long(vpsr.getStockroom_id()) };
								Object result = HelperService.getObjectByCode("STOCKROOM",
										"CODE",
										1, colNames, colValues);
								stockCode1 = result.toString();
	
							} catch (Exception e) {
								ExceptionHandlerServer.handle(e);
							}
							String messageOrder = res.getString("msgCancelWO21");
							// Origin 10 chooses the second wording. All other origins use the
							// first.
							if(vpsr.getWorkOrder().getOrigin() == 10)
								messageOrder = res.getString("msgCancelWO22");
							
							String message = res.getString("msgCancelWO1")
									+ " " + stockCode1 + " " + messageOrder + " "
									+ vpsr.getWorkOrder().getWorkOrderNumber() + " "
									+ res.getString("msgCancelWO3") + " "
									+ (vStockRoomPerRoute != null 
										&& vStockRoomPerRoute.getTruck().getStockRoom() != null ? 
												vStockRoomPerRoute.getTruck().getStockRoom().getCode() : "")
									+ " " + res.getString("msgCancelWO4") + " "
									+ (vStockRoomPerRoute != null ? 
											vStockRoomPerRoute.getRoute().getRouteNumber() + "" : "")
									+ " " + res.getString("msgCancelWO5") + " "
									+ (vStockRoomPerRoute != null ? 
											vStockRoomPerRoute.getRouteControl().getTruckcode() : "")
									+ " " + res.getString("msgCancelWO6");
							addToLog(logProcessing, message, true);
							stockCode1 = "";
						}
					}
					continue;
				}
				// Fill the whole line
					// Use an existing line in which the additional quantity will be summed
				currPickListLine = getExistingPickListLine(pickListId, vcplRscWops.getStockReservationPerGrade().getID(), vcplRscWops.getStockType());
				if (currPickListLine >= 0){
					pickListLine = new PickListLine(currPickListLine);
					pdPickListLine.load(pickListLine);
					pickListLine.setQtyToPick(pickListLine.getQtyToPick() + vcplRscWops.getQuantity());
					pickListLine.setQtyRequired(pickListLine.getQtyRequired() + vcplRscWops.getQuantity());
					// The truck difference accumulates the active-stock delivery quantity of every
					// merged work order.
					pickListLine.setQtyTruckDifference(pickListLine.getQtyTruckDifference() + vcplRscWops.getDelFromActive());
					pdPickListLine.store(pickListLine);
					isCreated = false;
					
					// Add current quantity to pickListLineListForLinking
					Iterator iterLink = pickListLineListForLinking.iterator();
					while (iterLink.hasNext()){
						PickListLine pllLink = (PickListLine) iterLink.next();
						if (pllLink.getPickList().getID() == pickListId && pllLink.getStockReservationPerGrade().getID() == vcplRscWops.getStockReservationPerGrade().getID() && pllLink.getStockType() == vcplRscWops.getStockType()){
							pllLink.setQtyToPick(pllLink.getQtyToPick() + vcplRscWops.getQuantity());
							pllLink.setQtyRequired(pllLink.getQtyRequired() + vcplRscWops.getQuantity());
						}
					}
				} else {
					pickListLine = new PickListLine(-1);
					pickListLine.setPickList(new PickList(pickListId));
					pickListLine.setStockReservationPerGrade(vcplRscWops.getStockReservationPerGrade());
					pickListLine.setStockType(vcplRscWops.getStockType());
					pickListLine.setQtyToPick(vcplRscWops.getQuantity());
					pickListLine.setQtyRequired(vcplRscWops.getQuantity());
					pickListLine.setQtyTruckDifference(vcplRscWops.getDelFromActive());
					//generate pick list line number
					pickListLine.setLineNumber(++lineNumber);
					pdPickListLine.create(pickListLine);
					
					// Fill the reservation details used for linking and logging
					pickListLine.getStockReservationPerGrade().setQualityGrade(vcplRscWops.getQualityGrade());
					pickListLine.getStockReservationPerGrade().setStockDefinitionPerItem(new StockDefinitionPerItem(-1));
					pickListLine.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(vcplRscWops.getProduct());
					pickListLine.getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(vcplRscWops.getSizeDefinition());
									
					// The work order number and origin are kept only for shortage messages. Origin
					// 6 is reported as a sales note.
					pickListLine.setDummyWorkOrderNumber(vcplRscWops.getWorkOrder().getWorkOrderNumber());
					pickListLine.setDummyWorkOrderOrigin(vcplRscWops.getWorkOrder().getOrigin());
					pickListLineListForLinking.add(pickListLine.makeCopy());
					
				}
				// Create the origin relations
					// Get all ids (even for the lines in which just the qtyFromActive has changed)
				iterWolIDs = vcplRscWops.getWorkOrderLineIDs().iterator();
				while (iterWolIDs.hasNext()){
					pickListLineOrigin.setPickListLine(pickListLine);
					pickListLineOrigin.setBaseLineTable("WORKORDERLINE");
					quantityDTO = (QuantityDTO) iterWolIDs.next();
					pickListLineOrigin.setBaseLineTableLink(quantityDTO.getID());
					pickListLineOrigin.setQtyToPick(quantityDTO.getQuantity());
					pickListLineOrigin.setBaseLineType(quantityDTO.getOrigin());
					
					pdPickListLineOrigin.create(pickListLineOrigin);
					workOrderLineListForUpdate.add(new Long(pickListLineOrigin.getBaseLineTableLink()));
				}
				
				// Log info
				addPickListLineToLog(logProcessing, vcplRscWops.getProduct().getCode(), vcplRscWops.getSizeDefinition().getCode(), vcplRscWops.getQualityGrade().getCode(), false, vcplRscWops.getStockType()>1, vcplRscWops.getQuantity(), res.getString("pick_list_line") + SPACE + pickListLine.getID() + SPACE + (isCreated ? res.getString("created") : res.getString("updated")));
				
			}
		} catch (ServerArchipelException e){
			addPickListLineToLog(logProcessing, vcplRscWops != null ? vcplRscWops.getProduct().getCode() : SPACE, (vcplRscWops != null ? vcplRscWops.getSizeDefinition().getCode() : SPACE), vcplRscWops != null ? vcplRscWops.getQualityGrade().getCode() : SPACE, false, vcplRscWops != null ? vcplRscWops.getStockType() > 1 : false, vcplRscWops != null ? vcplRscWops.getQuantity() : 0, e.getOriginalMessage() + SPACE, true);
		}
	}

	/**
	 * Link the quantity of every pick list line to its allowed locations by creating a pick list line
	 * location per location; a quantity fulfilled from several locations gets several pick list line locations.
	 * Returns false if there is nothing to link or if items are missing for some lines.
	 * @param pickListLines
	 * @param pickListLinesAS
	 * @throws ServerArchipelException
	 */
	public boolean linkQuantitiesToLocation(ArrayList pickListLines, ArrayList pickListLinesAS) throws ServerArchipelException {
		if (pickListLines.size()==0 && pickListLinesAS.size()==0) {
			addToLog(logProcessing, NEWLINE + res.getString("msgCreationCancelled"), true);
			return false;
		}
		
		long firstPlloLineId = 0;
		int qtyNeeded = 0;
		int qtyToPick = 0;
		int noOfErrors = 0;
		boolean ret = true;
		// Only physical-stock lines are linked here. AS lines count only for the empty check
		// above.
		proxyPL.setNoOfSubunitsBar(pickListLines.size());
		String firstRowLocation = null;

		//create an iterator to loop through list items
		PickListLineLocation plll = null;
		Iterator itLines = pickListLines.iterator();
		
		addToLog(logProcessing, NEWLINE);
		addToLog(logProcessing, res.getString("linking_locations"));
		addToLog(logProcessing, ABSUtil.LeftPad("", LINE_LENGTH, '-'));
		addToLog(logProcessing, res.getString("row") + TAB + res.getString("location") + TAB + TAB + res.getString("result"));
		addToLog(logProcessing, ABSUtil.LeftPad("", LINE_LENGTH, '-'));

		try {
			/// Process pick list lines
			while (itLines.hasNext()) 
			{
				proxyPL.incrementSubUnitsBar();
				PickListLine line = (PickListLine)itLines.next();
				qtyNeeded = line.getQtyToPick();
				qtyToPick = qtyNeeded;
				ArrayList allowedLocations = pdPickListLine.getCollectionForAllowedLocations(line.getStockReservationPerGrade().getID(), line.getStockType());
				//create an iterator to loop through 
				Iterator itLocations = allowedLocations.iterator();

				/// Process pick list line locations
				while (itLocations.hasNext()){
					PickListLineLocation location = (PickListLineLocation)itLocations.next();

					if (qtyToPick > 0){
						// A negative location quantity ends the scan for this line once a first
						// location line has been stored.
						if (location.getQtyToPick() < 0 && firstPlloLineId > 0){
							break;
						} else {
							plll = createPickListLineLocation(line.getID(), location.getStockRoomLocation().getID(), (location.getQtyToPick() >= qtyToPick ? qtyToPick : location.getQtyToPick()));
							if (location.getQtyToPick() >= qtyToPick){
								qtyToPick = 0;
								// store the first location line id
								if (firstPlloLineId == 0) firstPlloLineId = plll.getID();
							} else {
								qtyToPick = qtyToPick - location.getQtyToPick();
								// store the first location line id
								if (firstPlloLineId == 0) firstPlloLineId = plll.getID();
							}
						}  
					} else {
						plll = createPickListLineLocation(line.getID(), location.getStockRoomLocation().getID(), 0);
					}
					// even if there are not enough items, the locations are logged & the pick list line locations are stored in db too if they have quantity 0
					StockRoomLocation srl = plll.getStockRoomLocation();
					pdStockRoomLocation.loadInfo(srl);
					
					addToLog(logProcessing, (srl!=null ? srl.getRowCode() : "") +	TAB +
							(srl!=null ? srl.getLocationCode() : "") + TAB + TAB + TAB +
							res.getString("linked_to") + SPACE + res.getString("pick_list_line") + SPACE + res.getString("with_id") + SPACE + plll.getPickListLine().getID());
					
					// The first logged location is remembered for the shortage message of this
					// line.
					if(firstRowLocation == null){
						firstRowLocation = res.getString("msgAtRow") + SPACE + (srl!=null ? srl.getRowCode() : "") + SPACE + res.getString("msgAndLocation") + SPACE + (srl!=null ? srl.getLocationCode() : "");
					}
				}

				// create messages
				if (qtyToPick > 0){
					++noOfErrors;
					String msg = res.getString("unique1") + "=" + (line.getStockType() == 1 ? "N" : "Y") + COMMA + SPACE;
					if (line.getDummyPackingNoteNumber() != 0) {
						msg += res.getString("msgPackingNote") + SPACE + line.getDummyPackingNoteNumber();
					} else if (line.getDummyWorkOrderNumber() != 0){
						msg += (line.getDummyWorkOrderOrigin() == 6 ? res.getString("msgForSalesNote") : res.getString("msgForMountingOrder")) + SPACE + line.getDummyWorkOrderNumber();
					}
					addToLog(logProcessing, res.getString("msgNotEnaughItems") + SPACE + 
											(line.getStockReservationPerGrade() != null && line.getStockReservationPerGrade().getStockDefinitionPerItem() != null && line.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct() != null ? line.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().getCode() : " ") + COMMA + SPACE +
											res.getString("size") + SPACE + (line.getStockReservationPerGrade() != null && line.getStockReservationPerGrade().getStockDefinitionPerItem() != null && line.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition() != null ? line.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().getCode() : " ") + COMMA + SPACE +
											res.getString("msgGrade") + SPACE + (line.getStockReservationPerGrade() != null && line.getStockReservationPerGrade().getQualityGrade() != null ? line.getStockReservationPerGrade().getQualityGrade().getCode() : "") + COMMA + SPACE + msg + COMMA + SPACE + (firstRowLocation!= null ? firstRowLocation : "") + ". " + qtyToPick + SPACE + res.getString("msgItemsMissing"), 
											true);
				}

				// These are reset per line so that the first-location data does not carry over to
				// the next line.
				firstPlloLineId = 0;
				firstRowLocation = null;
			}

			if (noOfErrors>0) {
				addToLog(logProcessing, NEWLINE + res.getString("msgCreationCancelled"), true);
				ret = false;
			}
			
			return ret;
		} catch (Exception e){
			addToLog(logProcessing, "Error on linkQuantitiesToLocation: " + e.getMessage(), true);
			throw new ServerArchipelException(e.getMessage());
		}
	}

	/**
	 * Create a pick list line location
	 * @param pickListLineID
	 * @param stockRoomLocationID
	 * @param qty
	 * @return
	 * @throws ServerArchipelException
	 */
	private PickListLineLocation createPickListLineLocation(long pickListLineID, long stockRoomLocationID, int qty) throws ServerArchipelException{
		PickListLineLocation plll = new PickListLineLocation(-1);

		plll.setPickListLine(new PickListLine(pickListLineID));
		plll.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		plll.setQtyToPick(qty);	

		pdPickListLineLocation.create(plll);
		
		return plll;
	}
	
	/**
	 * Return the id of the line, if it is already inserted into pick list table with a quantity under same picklist, otherwise -1
	 * @param pickListId
	 * @param prevProductID
	 * @param prevSizeDefinitionID
	 * @param prevStockType
	 * @return
	 */
	private long getExistingPickListLineAS(long pickListId, long prevProductID, long prevSizeDefinitionID, long prevStockType){
		long id = -1;
		String [] fieldNames = {"PICKLIST_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID", "STOCKTYPE"};
		// Primitives are autoboxed to match the lookup's Object values.
		Object [] values = {pickListId, prevProductID, prevSizeDefinitionID, prevStockType};
		
		try{
			// The number 4 and the 3 below match the count of key columns passed.
			// ExhaustedResultSetException means no row matched.
			id = HelperService.getIDByCode("PICKLISTLINEAS", "PICKLISTLINEAS_ID", 4, fieldNames, values);
		} catch (ExhaustedResultSetException e){
			return -1;
		} catch (ServerArchipelException e){
			addToLog(logProcessing, res.getString("msgError1") + e.getOriginalMessage(), true);
		}
		
		return id;
	}
	
	/**
	 * Return the id of the line, if it is already inserted into pick list table with a quantity under same picklist, otherwise -1
	 * @param pickListId
	 * @param srpgID
	 * @param stockType
	 * @return
	 */
	private long getExistingPickListLine(long pickListId, long srpgID, int stockType){
		long id = -1;
		String [] fieldNames = {"PICKLIST_ID", "STOCKRESERVATIONPERGRADE_ID", "STOCKTYPE"};
		Object [] values = {pickListId, srpgID, stockType};

		try{
			id = HelperService.getIDByCode("PICKLISTLINE", "PICKLISTLINE_ID", 3, fieldNames, values);
		} catch (ExhaustedResultSetException e){
			return -1;
		} catch (ServerArchipelException e){
			addToLog(logProcessing, res.getString("msgError1") + e.getOriginalMessage(), true);
		}
		
		return id;
	}
	
	// Methods for handling the log file
	/**
	 * Create starting informations for the log file
	 */
	private void createLogHeader(ArrayList selectedRoutes){
		addToLog(logProcessing, res.getString("generateTruckLoadList"));
		addToLog(logProcessing, NEWLINE);
		addToLog(logProcessing, res.getString("date_time") + TAB + sdf.format(Calendar.getInstance().getTime()));
		addToLog(logProcessing, res.getString("user") + TAB + TAB + session.getSysUserProfile().getFullName());
		addToLog(logProcessing, NEWLINE);
		addSelectedRoutesToLog(logProcessing, selectedRoutes);
		addToLog(logProcessing, NEWLINE);
		addToLog(logProcessing, res.getString("created_pick_lists_for"));
		
	}
	/**
	 * Add to log info for new pick list, should precede all pick list lines
	 * @param stockRoom
	 * @param pickListNumber
	 */
	private void createLogPickListTableHeader(StockRoom stockRoom, long pickListNumber){
		addToLog(logProcessing, NEWLINE);
		addToLog(logProcessing, res.getString("stockroom") + TAB + stockRoom.getCode() + SPACE + stockRoom.getName());
		addToLog(logProcessing, res.getString("pick_list") + TAB + pickListNumber);
		addToLog(logProcessing, ABSUtil.LeftPad("", LINE_LENGTH, '-'));
		addToLog(logProcessing, res.getString("product") + TAB + TAB + res.getString("size") + TAB + res.getString("grade") + TAB + res.getString("cust") + TAB + res.getString("unique") + TAB + res.getString("qty") + TAB + res.getString("result") + TAB);
		addToLog(logProcessing, TAB + TAB + TAB + TAB + res.getString("owned"));
		addToLog(logProcessing, ABSUtil.LeftPad("", LINE_LENGTH, '-'));
	}
	/**
	 * Add all routes information to log
	 * @param fw
	 * @param selectedRoutes
	 */
	private void addSelectedRoutesToLog(FileWriter fw, ArrayList selectedRoutes){
		addToLog(logProcessing, res.getString("selectedRoutes"));

		Iterator it = selectedRoutes.iterator();
		String rcLine = "";
		while (it.hasNext()){
			VStockRoomPerRoute vStockRoomPerRoute = (VStockRoomPerRoute) it.next();
			// Only if the Id is not yet added!!!
			if (rcLine.indexOf(vStockRoomPerRoute.getRoute().getRouteNumber() + "") >= 0) continue;
			// Route numbers are wrapped into log lines shorter than LINE_LENGTH (120) characters.
			if ((rcLine + vStockRoomPerRoute.getRoute().getRouteNumber() + "").length() < LINE_LENGTH){ 
				rcLine += vStockRoomPerRoute.getRoute().getRouteNumber() + COMMA + SPACE;
			} else {
				// The trailing ", " is removed before the line is written.
				addToLog(fw, rcLine.length() > 1 ? rcLine.substring(0, rcLine.length() - 2) : rcLine);
				rcLine = vStockRoomPerRoute.getRoute().getRouteNumber() + COMMA + SPACE;
			}
		}
		
		if (rcLine.length() > 0) addToLog(fw, rcLine.length() > 1 ? rcLine.substring(0, rcLine.length() - 2) : rcLine);		
	}

	/**
	 * Add all logging info for pick list line to log
	 * @param fw
	 * @param productCode
	 * @param sizeCode
	 * @param gradeCode
	 * @param customerOwned
	 * @param unique
	 * @param qty
	 * @param result
	 */
	private void addPickListLineToLog(FileWriter fw, String productCode, String sizeCode, String gradeCode, boolean customerOwned, boolean unique, int qty, String result){
		addPickListLineToLog(fw, productCode, sizeCode, gradeCode, customerOwned, unique, qty, result, false);
	}
	/**
	 * Add all logging info for pick list line to log
	 * @param fw
	 * @param productCode
	 * @param sizeCode
	 * @param gradeCode
	 * @param customerOwned
	 * @param unique
	 * @param qty
	 * @param result
	 * @param isError
	 */
	private void addPickListLineToLog(FileWriter fw, String productCode, String sizeCode, String gradeCode, boolean customerOwned, boolean unique, int qty, String result, boolean isError){
		addToLog(fw, arrangeProductCode(productCode) + TAB +
				(sizeCode.length() > 7 ? sizeCode + SPACE : sizeCode + TAB) +
				gradeCode + TAB +
				(customerOwned ? "Y" : "N") + TAB +
				(unique ? "Y" : "N") + TAB + 
				(qty > -1 ? qty + "" : SPACE) + TAB + 
				result + NEWLINE,
				isError);
	}
	/**
	 * Arrange the text representing the product, so it fits in place
	 * @param productCode
	 * @return
	 */
	private String arrangeProductCode(String productCode){
		return (productCode.length() > 7 ? productCode : productCode + TAB);  
	}
	
	/**
	 * Create a process log file in the processes folder
	 * @param fileName
	 * @return log file
	 */
	private File createLogFile(String fileName){	
		Calendar cal = Calendar.getInstance();
		
		// The file name is the process name followed by a yyyy_MM_dd_HHhmm timestamp and ".log".
		// Two runs in the same minute therefore get the same name.
		fileName += sdf.format(cal.getTime()) + ".log";
		
		String folder = null;
		// Without a configured log folder, the processes directory is resolved relative to the
		// working directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0){
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
		} else {
			folder = LOG_DIRECTORY;
		}
		
		HelperTools.makeFolder(folder);
		
		return new File(folder, fileName);
	}
	
	/**
	 * Show the message in the UI
	 * @param proxyPL
	 * @param message
	 * @param error
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, String message, boolean error){
		if (error)
			proxyPL.setErrorMessage(message);
		else
			proxyPL.setMessage(message);
	}
	
	/**
	 * Write info into log file. Only wrapper for method addToLog() for which only second parameter is significant 
	 * @param fw
	 * @param message
	 */
	private void addToLog(FileWriter fw, String message){
		addToLog(fw, message, false);
	}
	
	/**
	 * Write info into log file and show it in the user interface
	 * parameters: 
	 * fw - FileWriter for log file
	 * message - message to be shown
	 * error - true - Error message for log file and user interface
	 * false - Info message for log file and user interface 
	 */
	private void addToLog(FileWriter fw, String message, boolean error){
		try {
			// Every log line is also pushed to the UI, as an error when the error flag is set.
			showMessage(proxyPL, message, error);
			fw.write(message + NEWLINE);
		} catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Cannot_write_into_log"));
		}
	}
	
	/**
	 * Close an opened log file
	 * @param logProcessing
	 */
	private void closeLog(FileWriter logProcessing){
		try {
			if (logProcessing != null) logProcessing.close();
		} catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
		}
	}
	
	/**
	 * Show error message to server and (if necessary) to log file  
	 * @param proxyPL
	 * @param fw
	 * @param message
	 */
	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message){
		// Both targets are null-checked, because this runs from the catch block where the writer
		// may not have been opened.
		if (proxyPL != null) proxyPL.setErrorMessage(message);
		if (fw != null) addToLog(fw, message);
	}
	

	
	/** 
	 * Class holding the method result
	 */
	public class Result{
		/**
		 * If false some error occured with the parameters, or process
		 */
		private boolean resultOk;
		
		/**
		 * The created pick lists
		 */
		private ArrayList pickLists = new ArrayList();
	
		public void setResultOk(boolean resultOk) {
			this.resultOk = resultOk;
		}
	
		public boolean isResultOk() {
			return resultOk;
		}
	
		public void setPickLists(ArrayList pickLists) {
			this.pickLists = pickLists;
		}
	
		public ArrayList getPickLists() {
			return pickLists;
		}
	}
}
