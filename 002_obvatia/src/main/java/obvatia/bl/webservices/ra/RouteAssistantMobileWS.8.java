package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/***********************GARMENT RELATED METHODS**************************************/
    public void processAllGarmentFlagTransactions(List<TransactionDTO> allGarmentTrans) throws Exception{
        
        if(allGarmentTrans != null && allGarmentTrans.size() > 0){
            RouteTransaction rt = null;
            for(TransactionDTO garmentTrans : allGarmentTrans){
                rt = new RouteTransaction();
                Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                // Populate RouteTransaction with data received from app
                rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
                rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                rt.setMobileDevice(mobileDevice);
                rt.setStop(new Stop(garmentTrans.getStopID()));
                rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                rt.setImportedTimestamp(nowTS);
                rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
                rt.setReasonCode(null);
                rt.setStringValue1(garmentTrans.getString1()); //barcode
                rt.setStringValue2(garmentTrans.getString2()); //created user ID
                rt.setApprovalStatus(1);
                rt.setApprovalTimestamp(nowTS);
                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                rt.setProcessStatus(0);
                rt.setTimestamp(nowTS);
                rt.setProcessErrorMessage(null);
                // Save the RouteTransaction in table
                try {
                	// A failed insert is only logged; the loop keeps going and later loads and
                	// stores a transaction that may have no ID.
                	rt.setID(pdRouteTransaction.create(rt));
                } catch (Exception ex) {
                	writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
                }
                // Attach flag of interest to UniqueItem of interest
                Flag flag = new Flag(garmentTrans.getLong1());
                try {
                    // A flag that fails to load leaves process status 3, and no item is flagged.
                    pdFlag.load(flag);
                } catch (Exception ex) {
                    writeError("Error placing flag on" + rt.getStringValue1() + "  flag with ID " + garmentTrans.getLong1() + " deleted from flag table.", ex);
                    flag = null;
                    rt.setProcessStatus(3);
                }
                if (flag != null) {
                    UniqueItem ui = null;
                    try {
                        // Lookup failures are ignored on purpose; a null item falls into the "not
                        // found" branch with status 3.
                        ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), garmentTrans.getString1());
                    } catch (Exception e) {
                        // UniqueItem not found
                    }
                    if (ui != null) {
                        long time = System.currentTimeMillis();
                        try {
                            pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flag.getID(), new Date(time), rt.getStringValue2());
                            // Status 2 marks a flag placed on the item; status 3 marks any
                            // failure.
                            rt.setProcessStatus(2);
						} catch (Exception e) {
							writeError("Error placing flag " + flag.getCode() + " on "
									+ garmentTrans.getString1()
									+ " . Flag already put.",
									e);
							rt.setProcessStatus(3);
						}
					} else {
						writeError("Error placing flag "+ flag.getCode()+ " on "+ garmentTrans.getString1()+ " . Unique item not found.", null);
						rt.setProcessStatus(3);
					}
				}
				// Reloads before storing so the processed timestamp is written on top of the
				// stored record, not the local copy.
				pdRouteTransaction.load(rt);
				rt.setProcessedTimestamp(nowTS);
				pdRouteTransaction.store(rt);
			}
		} else {
			writeMessage("No Garment Flag Transactions found to import!",1);
		}
	}
	
	public void processAllGarmentReplaceTransactions(List<TransactionDTO> allGarmentTrans) throws Exception{
        
        if(allGarmentTrans != null && allGarmentTrans.size() > 0){
            RouteTransaction rt = null;
            for(TransactionDTO garmentTrans : allGarmentTrans){
                rt = new RouteTransaction();
                Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                // Populate RouteTransaction with data received from app
                rt.setRouteTransactionType(getScanGarmentTransaction(garmentTrans.getDouble3() != null, garmentTrans.getType()));
				pdRouteTransactionType.load(rt.getRouteTransactionType());
				// Types marked for manual approval are saved with status 0 and skipped below; the
				// rest are approved and processed at once.
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else {
					rt.setApprovalStatus(1);
				}
                rt.setNumberValue1(1L);
                rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                rt.setMobileDevice(mobileDevice);
                rt.setStop(new Stop(garmentTrans.getStopID()));
                rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                rt.setImportedTimestamp(nowTS);
                rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
                rt.setReasonCode(new ReasonCode(garmentTrans.getLong1()));
                rt.setStringValue1(garmentTrans.getString1()); //barcode
                rt.setStringValue2(garmentTrans.getString2()); //created user ID
                rt.setStringValue4(garmentTrans.getString4());
                rt.setApprovalTimestamp(nowTS);
                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                rt.setProcessStatus(0);
                rt.setTimestamp(nowTS);
                rt.setProcessErrorMessage(null);
                // A missing value is stored as 0 so the column is never null.
                rt.setDoubleValue3(garmentTrans.getDouble3() != null ? garmentTrans.getDouble3() : 0);
                // Save the RouteTransaction in table
                try {
                	rt.setID(pdRouteTransaction.create(rt));
                } catch (Exception ex) {
                	writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_REPLACE_ITEM ", ex);
                }
                // Manually approved transactions are processed later
                if (rt.getApprovalStatus() == 0) {
					continue;
				}
                processScanGarmentReplacement(rt);
                pdRouteTransaction.load(rt);
                rt.setProcessedTimestamp(nowTS);
                pdRouteTransaction.store(rt);
            }
        } else {
            writeMessage("No Garment Replace Transactions found to import!",1);
        }
    }
    
    private void processScanGarmentReplacement(RouteTransaction rt) throws ServerArchipelException {
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
		// An empty return string means success; anything else is logged as an error, and the
		// transaction is still stored.
		String msgProcessingScanGarment = routeOrderTransProcessing.processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag);
		if (!msgProcessingScanGarment.equals("")) {
			writeError(msgProcessingScanGarment);
		}
	}
    
    public void processModifyWearerTransaction(RouteTransaction routeTrans) throws Exception {
		Stop stop = null;
		Customer customer = null;
		Locker locker = null;
		DistributionPoint dp = null;
		long dpID = -1;
		try {
			// The customer link takes priority over the stop; if neither has a positive ID,
			// customer stays null and is passed to validation.
			if (routeTrans.getCustomerLink() != null
					&& routeTrans.getCustomerLink().getID() > 0) {
				customer = new Customer(routeTrans.getCustomerLink().getID());
				pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null
					&& routeTrans.getStop().getID() > 0) {
				stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
				customer = stop.getCustomer();
			}
		} catch (ServerArchipelException e) {
			// Uses the stop ID when a stop is present, otherwise the customer link ID.
			writeError("Error while searching stop for " + 
									((routeTrans.getStop() != null) ? "stopID " + routeTrans.getStop().getID()
									:("customerID " + routeTrans.getCustomerLink().getID())));
			return;
		}
		String msgError = "Error on creating modify wearer method";
		// Overwrites the default message; any non-empty result stops the change before the wearer
		// is touched.
		msgError = checkValidEditWearerInvTrans(routeTrans, customer);
		if (!msgError.equals("")) {
			writeError(msgError, null);
			return;
		}
		if (routeTrans.getWearer() != null) {
			Wearer wearer = routeTrans.getWearer();
			pdWearer.load(wearer);
			long oldWearerNumber = wearer.getWearerNumber();
			// A new wearer number must be free for the customer; the lookup returns the first free
			// number starting at the requested one.
			if (oldWearerNumber != routeTrans.getNumberValue7()) {
				try {
					// A zero default is raised to 1 before the free-number lookup.
					if (defaultWearerNr == 0) {
						defaultWearerNr=1;
					}
					long wearerNr = -1;
					msgError = "Check in the new wearer number if free for "
							+ routeTrans.getNumberValue7()
							+ " check for errors in server log !!";
					wearerNr = pdWearer
							.getFirstFreeWearerPerCustomerNumber(
									customer.getID(),
									routeTrans.getNumberValue7(),
									defaultWearerNr, null);
					// If the lookup returns another number, the requested one is taken and the
					// whole change stops.
					if (wearerNr != routeTrans.getNumberValue7()) {
						writeError("The wearer from PDA with number "
										+ routeTrans.getNumberValue7()
										+ " already exists! The modify wearer process in stopped! " );
						return;
					}
				} catch (Exception ex) {
					writeError(msgError);
					return;
				}
			}
			wearer.setWearerNumber(routeTrans.getNumberValue7());
			wearer.setCustomer(customer);
			wearer.setFullName(routeTrans.getStringValue1());
			wearer.setFirstName(routeTrans.getStringValue4());
			wearer.setEmblemName(routeTrans.getStringValue2());
			wearer.setSearchName(routeTrans.getStringValue3());
			wearer.setRemark(routeTrans.getStringValue5());
			// Sex is always set to 'M', whatever the device sent.
			wearer.setSex('M');
			wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
			try {
				pdWearer.store(wearer);
			} catch (ServerArchipelException e) {
				writeError("Error when modify  wearer record "
						+ oldWearerNumber + " for customer "
						+ wearer.getCustomer().getName());
				return;
			}
			ArrayList wearerEmployments = wearer.getWearerEmployments();
			for (Iterator it = wearerEmployments.iterator(); it.hasNext();) {
				WearerEmployment we = (WearerEmployment) it.next();
				pdWearerEmployment.load(we);
				String bankStr = routeTrans.getStringValue9();
				String lockerStr = routeTrans.getStringValue10();
				try {
					// Each step sets msgError first, so a failure reports the step that was
					// running.
					msgError = "First Distribution point record for wearer "
							+ routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8() + 
							" can not be found.";
					// Every employment of the wearer is moved to the first distribution point of
					// the department given in the transaction.
					dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(routeTrans.getNumberValue8(), false);
					dp = new DistributionPoint(dpID);
					pdDistributionPoint.load(dp); 
					we.setDistributionPoint(dp);
					// A bank, locker name or locker ID means the locker is used for delivery, so
					// the delivery point is cleared; otherwise the distribution point's delivery
					// point is used.
					if ((bankStr != null && !bankStr.equals(""))
							|| (lockerStr != null && !lockerStr.equals(""))
							|| routeTrans.getDoubleValue2() > 0) {
						we.setDeliveryPoint(null);
					} else {
						we.setDeliveryPoint(dp.getDeliveryPoint());
					}
				} catch (Exception e) {
					writeError(msgError);
					return;
				}
				// Updates Wearer Function of Wearer
				if (routeTrans.getNumberValue10() > 0
						&& we.getWearerFunction() != null
						&& we.getWearerFunction().getID() != routeTrans.getNumberValue10()) {
					we
							.setWearerFunction(new WearerFunction(routeTrans
									.getNumberValue10()));
				}
				// Update Wearer Locker if they are filled in
				if (routeTrans.getDoubleValue2() > 0) {
					try {
						msgError = "Error when load locker ID record "
								+ routeTrans.getDoubleValue2()
								+ " for wearer "
								+ routeTrans.getNumberValue7()
								+ " : Please check, locker does not exits ";
						locker = new Locker();
						locker.setID((long) routeTrans.getDoubleValue2());
						pdLocker.load(locker);
						locker.setLockerStatus((short) 2);
						msgError = "Error when update locker record with status occupied  : locker/ bank  "
								+ locker.getLocker()
								+ "/ "
								+ locker.getBank()
								+ " for wearer "
								+ routeTrans.getNumberValue7();
						pdLocker.store(locker);
					} catch (Exception e) {
						// Logs the exception message, not msgError, so the locker-specific text
						// above does not reach the log.
						writeError(e.getMessage(), e);
						return;
					}
				} else if (routeTrans.getStringValue10() != null
						&& !routeTrans.getStringValue10().equals("")) {
					try {
						locker = new Locker();
						locker.setLocker(routeTrans.getStringValue10());
						locker.setLockerStatus((short) 2);
						locker.setCustomer(customer);
						locker.setBank(routeTrans.getStringValue9());
						locker.setDeliveryPoint(dp.getDeliveryPoint());
						pdLocker.create(locker);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;
					}
				}
				// If no locker data was sent, this sets the locker left from an earlier
				// employment, or null on the first pass.
				we.setLocker(locker);
				we.setWearer(wearer);
				try {
					msgError = "Error when modify wearer employment record for wearer "
							+ routeTrans.getNumberValue7()
							+ ", customer "
							+ customer.getName() + "! Please check error logs!";
					pdWearerEmployment.store(we);
				} catch (Exception e) {
					writeError(msgError);
					return;
				}
			}
		}
	}
    
   public void processAllGarmentSoilTransactions(List<TransactionDTO> allGarmentSoilTrans, String mobileDeviceCode) throws Exception{
		
        if(allGarmentSoilTrans != null && allGarmentSoilTrans.size() > 0){
        	// set plant on current BU
    	    if(session.getCurrentBusinessUnit() != null){
    	    	// Sets the plant on the current business unit before scans are processed, since
    	    	// the on-site soil scan runs against the session business unit.
    	    	session.getCurrentBusinessUnit().setPlant(plant);
    	    }
    	    
    	    // create a hashmap with allSoilTrans from 1 stop and call for them func from ScanService for stop
    	    Map allSoilTransHMPerStop=null;
    	    for (TransactionDTO soilTrans: allGarmentSoilTrans){
    	    	if(allSoilTransHMPerStop==null){
    	    		allSoilTransHMPerStop=new HashMap();
    	    	}
    	    	// Groups scans by stop ID so the scan service is called once per stop; the map key
    	    	// is the boxed stop ID, later read back as a Long.
    	    	List soilTransactionsPerStop=(ArrayList)allSoilTransHMPerStop.get(soilTrans.getStopID());
    	    	if(soilTransactionsPerStop==null){
    	    		soilTransactionsPerStop=new ArrayList();
    	    	}
    	    	soilTransactionsPerStop.add(soilTrans);
    	    	allSoilTransHMPerStop.put(soilTrans.getStopID(), soilTransactionsPerStop);
            }
    	    Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
    	    Map.Entry pairsHash=null;
    	    long stopID=-1;
    	    List soilScansListPerStopList=null;
            while (itHash.hasNext()) {
             pairsHash = (Map.Entry)itHash.next();
             // The unboxing cast fails if a stop ID in the list was null.
             stopID=(Long)pairsHash.getKey();
             writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
             soilScansListPerStopList=(List)pairsHash.getValue();
             ListIterator<TransactionDTO> itTransPerStopList=soilScansListPerStopList.listIterator();
             ArrayList soilScans = new ArrayList();
             while(itTransPerStopList.hasNext()) {
            	TransactionDTO soilTrans=itTransPerStopList.next();
              	ArrayList soilScanValues = new ArrayList();
       		 	soilScanValues.add(soilTrans.getString1());
       		 	// Keeps characters 8 to 13 of the decimal form of the creation timestamp; the
       		 	// value must have at least 14 digits or substring throws and aborts the whole
       		 	// import.
       		 	soilScanValues.add(String.valueOf(soilTrans.getCreationTimestamp()).substring(8,14));
       		 	soilScans.add(soilScanValues);
            }
    	    // soilScans is never null here, so the service is called even for an empty list.
    	    if (soilScans != null){
             	try{
             		Main.getBean(ScanService.class).processOnSiteSoilScan(raLog, soilScans, stopID, mobileDeviceCode);
             	}catch(ServerArchipelException sae){
             		writeError("Error while processing on site soil scans." + sae);
             	}
         	}
        }
    }else{
     	writeMessage("No Garment Soil Transactions found to import!",1);
    }
   }
   
    
	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode,
			String mobileDeviceCode, List<RouteDownloadedDTO> routesList) throws Exception{
		Timestamp today=null;
		try {
			// validate request
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			
			writeMessage("");
			writeMessage("START markRoutesAsExportedToPDA for user " + mobileUser 
					+ " from plant " + plantCode + " mobile device " + mobileDeviceCode);
			writeMessage("RA version:" + appVersion);
			if(debugLevel >= 6) {
				writeDebug("Received Routes List To be marked as expoted:");
				for(RouteDownloadedDTO itTrans:routesList) {
					writeDebug(itTrans.toString());
				}
			}
			// 1. put received route IDs in a comma separated string
			StringBuilder  sbRouteControls=new StringBuilder();
			int index=1;
			for(ListIterator it = routesList.listIterator();it.hasNext();){
				RouteDownloadedDTO routeDown=(RouteDownloadedDTO)it.next();
				// Builds a list like "12, 15, 20"; the separator is left off only when index
				// equals the list size, so the last ID has no trailing comma.
				ABSUtil.concatenateStringsToStringBuilder(sbRouteControls, new String[]{String.valueOf(routeDown.getRouteID()), (index==routesList.size()? "":", ")});
				index++;
			}
			// 2. mark the route controls as exported to PDA
			pdRouteControl.updateRouteControlPocketPcStatus(sbRouteControls.toString(), 1);
			writeMessage("RouteControl with ID's: " + sbRouteControls.toString() + " successfully downloaded and marked as exported to PDA.");
			// 3. return OK.
			return "OK";
		}catch(Exception ex) {
			// A WebServicesException is logged twice, once with its error code and once by the
			// general line below.
			if(ex instanceof WebServicesException) {
				writeError("Error markRoutesAsExportedToPDA " + (((WebServicesException)ex).getErrorCode()) 
						+ ex.getMessage(), ex);	
			}
        	writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
        	throw ex;
		}finally {
			// Runs on success and on failure, so the end marker is always written and the log is
			// closed after each call.
			today = new Timestamp(System.currentTimeMillis());
			writeMessage("END markRoutesAsExportedToPDA " + sdftLogUS.format(today));
			if(raLog != null) {
				raLog.close();
			}
		}
	}
	
	public List<DistributionPointDTO> exportAllDistributionPointData(List<Long> customerIDList){
		// A null or empty ID list returns null, not an empty list.
		if(customerIDList==null || customerIDList.isEmpty()){
			return null;
		}
		List<DistributionPointDTO> distributionPointList=new ArrayList<DistributionPointDTO>();
		try {
			// 1. get all distribution points for each customer and convert them to DTOs
			for(Long customerId:customerIDList){
				List<DistributionPoint> distributionPoints=pdDistributionPoint.getAllDistributionPointsForCustomer(customerId);
				for(DistributionPoint dp:distributionPoints){
					DistributionPointDTO dpDTO=new DistributionPointDTO();
					dpDTO.setDistributionPointID(dp.getID());
					dpDTO.setCustomerID(customerId);
					dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
					dpDTO.setDistributionPointDescription(dp.getDescription());
					// A distribution point with no department or delivery point throws here; the
					// catch logs it and returns the points converted so far.
					dpDTO.setDepartmentID(dp.getDepartment().getID());
					dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
					dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
					dpDTO.setDriverInstruction(dp.getDriverInstruction());
					dpDTO.setActiveYn(dp.isActive());
					
					distributionPointList.add(dpDTO);
				}
			}
		} catch (Exception e) {
            writeError(e.getMessage(), e);
        }
		// Partial on error; callers get no exception.
		return distributionPointList;
	}
	
	public ArrayList<DeliveryNoteDTO> exportAllDeliveryNotesPerStop(Stop stop){
		ArrayList<DeliveryNoteDTO> deliveryNoteList=new ArrayList<DeliveryNoteDTO>();
		try{
			// 1. get all delivery notes for stop
			ArrayList<PackingNote> deliveryNotes=pdPackingNote.getPackingNotesForStop(stop);
			// 2. parse them to RA Delvery notes DTO
			for(PackingNote pn:deliveryNotes){
				DeliveryNoteDTO dnDTO=new DeliveryNoteDTO();
				dnDTO.setDeliveryNoteID(pn.getID());
				dnDTO.setStopID(stop.getID());
				dnDTO.setNoteNumber(pn.getNoteNumber());
				dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
				dnDTO.setOrigin(pn.getOrigin());
				
				deliveryNoteList.add(dnDTO);
			}
		}catch(Exception e){
			writeError(e.getMessage(),e);
		}
		return deliveryNoteList;
	}
}
