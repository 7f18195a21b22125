package obvatia.bl.webservices.pa;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProceduresHelper;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.pa.PAUniqueItemPoolValidationAndProcessingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PAUniqueItemPoolScan {
	
	private ConfigurationService configurationService;
	private PAUniqueItemPoolValidationAndProcessingDTO uniqueItemPool;
	private IPDPackingNote pdPackingNote;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDDepartment pdDepartment; 
	private PackingNote packingNote;
	private PackingNoteLine packingNoteLine;
	private IPDUniqueItem pdUniqueItem;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDStay pdStay;
	
	private Plant plant;
	
	/*
	 * This method is called after receiving the object. It propagates the received objects to the local scope. 
	 */
	public void initComponents(final PAUniqueItemPoolValidationAndProcessingDTO uniqueItemPool, final Plant plant) throws ServerArchipelException{
		this.uniqueItemPool = uniqueItemPool;
		this.plant = plant;
		
	}
	
	
	/*
	 * This method validates and process the UI on out in pool. In the backend pool out scan a validation is done for the scanned
	 * ID Code. The UI is then associated to the specific line on the Packing Note. If a validation fails, a
	 * WebServicesException with the corresponding error code is thrown. 
	 */
	public void validateAndProcessIDCode(final ScanProceduresHelper scanProceduresHelper) 
			throws ServerArchipelException, WebServicesException, Exception{
		
		// The packing note, its line, distribution point and department are loaded first because
		// every later check reads the note's process business unit, customer and status.
		packingNote = new PackingNote(uniqueItemPool.getPnID());
		pdPackingNote.loadInfo(packingNote);
		packingNoteLine = new PackingNoteLine(uniqueItemPool.getPackingNoteLineID());
		pdPackingNoteLine.loadInfo(packingNoteLine);
		pdDistributionPoint.loadInfo(packingNote.getDistributionPoint());
		pdDepartment.loadInfo(packingNote.getDistributionPoint().getDepartment());
		
		// Each check below throws on the first failure, so the error code identifies the earliest
		// rule broken. The range check comes before the lookup, so an ID code outside every
		// configured format yields ERR_UI_001 even if it names a known item.
		if(!isInValidRange()){
			throw new WebServicesException("ERR_UI_001");
		}
		
		if(!existsIDCode()){
			throw new WebServicesException("ERR_UI_002");
		}
		
		validateUniqueItem(scanProceduresHelper);
		processUniqueItemScan(scanProceduresHelper);
		
	}
	
	
	/*
	 * This method loads all the Unique Id Configurations and checks if the scanned ID Code is part of a valid range or not. 
	 */
	private boolean isInValidRange() throws ServerArchipelException{
		final SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("businessUnit", 1, packingNote.getProcessBU().getID(),
				9);
		sc.addCondition("packageType", 1, Integer.valueOf(1),
				9);
		
		final List<UniqueIdConfiguration> idCodeRanges = configurationService.getAllUniqueIdConfigurations(sc);
		
		// A null or empty configuration list means no ID code can be in range.
		if (idCodeRanges != null && !idCodeRanges.isEmpty()) {
			return (idCodeRanges
					.stream()
					.filter(uiConf -> (uiConf.doesMatchConfiguration(uiConf.getFormat(), uniqueItemPool.getUniqueItemIdCode())))
					.findFirst())
					.isPresent();
		} else {
			return false;
		}
	}
	
	
	/*
	 * This method checks if the ID Code has been asociated at some point before to a UI. 
	 */
	private boolean existsIDCode() throws ServerArchipelException, WebServicesException{
		// -1 is the value for an ID code with no unique item in the note's process business unit.
		final long uniqueItemID = pdUniqueItem.getUniqueItemID(uniqueItemPool.getUniqueItemIdCode(), true, false,
				true, false, packingNote.getProcessBU().getID());

		if (uniqueItemID != -1)
			return true;
		
		return false;
	}
	
	
	/*
	 * This method contains a lot of validation on the UI. 
	 */
	private void validateUniqueItem(final ScanProceduresHelper scanProceduresHelper) 
			throws ServerArchipelException, WebServicesException{
		

		int outscanAllowHourInterval = scanProceduresHelper.getOutscanAllowHourInterval();
		final UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(
				packingNote.getProcessBU().getID(),
				uniqueItemPool.getUniqueItemIdCode(), false, AppServer.getInstance()
						.isDatabaseSettingsOverAllUniqueGarmentID(),
				false, false);

		if (uniqueItem.getPoolItem() != 1) {
			throw new WebServicesException("ERR_UI_003");
		}
		if (uniqueItem.getProduct().getID() != packingNoteLine.getProduct().getID()) {
			throw new WebServicesException("ERR_UI_010");
		}
		long statusUniqueItemInCirc = pdUniqueItem.getStatusInCirculationID();
		if (uniqueItem.getStatus().getID() != statusUniqueItemInCirc) {
			throw new WebServicesException("ERR_UI_004");
		}
		pdStay.loadInfo(uniqueItem.getStay());
		// Rejects a repeat out scan of an item at stay 20 within outscanAllowHourInterval hours of
		// its last out scan. With an interval of 0 or less, no elapsed time is below it and this
		// never fires.
		if (uniqueItem.getLastOutScanDate() != null
				&& uniqueItem.getStay().getStayNr() == 20
				&& ABSUtil.getNoHoursInBetween(
						uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
			throw new WebServicesException("ERR_UI_005");
		}
		// The related-customer rules apply only when the item has a related customer and its
		// customer differs from the note's customer.
		if (uniqueItem.getRelatedCustomer() != null
				&& uniqueItem.getCustomer().getID() != packingNote.getCustomer().getID()) {
			pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
			if (belongsToAnotherRelatedCustomer(uniqueItem)) {
				throw new WebServicesException("ERR_UI_006");
			}
		}
		

		if (uniqueItem.getUniqueBundle() != null) {
			throw new WebServicesException("ERR_UI_007");
		}
		
		checkMaxNumberOfWashes(outscanAllowHourInterval, uniqueItem, scanProceduresHelper);
		
	}
	
	
	/*
	 * This method checks the number of washes against the max washes defined in the system at multiple levels.
	 */
	private void checkMaxNumberOfWashes(int outscanAllowHourInterval, UniqueItem uniqueItem, ScanProceduresHelper scanProceduresHelper) 
		throws ServerArchipelException, WebServicesException{
		
		char ssCountWashesAt = scanProceduresHelper.getCountWashesAt();
		pdProduct.loadInfo(uniqueItem.getProduct());
		int maxWashes = uniqueItem.getProduct().getMaxWashes();
		// Applies when treatment check is off and washes are counted at out scan, or when they are
		// counted at in scan with a positive hour interval and the stay number is 20.
		if ((getUseTreatmentCheck() == 0 && ssCountWashesAt == 'O')
				|| (ssCountWashesAt == 'I' 
						&& outscanAllowHourInterval > 0
						&& uniqueItem.getStay().getStayNr() == 20)) {
			if (isMaxWashReached(uniqueItem, maxWashes)) {
				throw new WebServicesException("ERR_UI_008");
			}
		}

		// Unlike isMaxWashReached, this compares against the current total without the + 1.
		if (ssCountWashesAt != 'O'
				&& maxWashes > 0
				&& maxWashes < uniqueItem.getWashesTotal()) {
			throw new WebServicesException("ERR_UI_008");
		}

		// Runs unconditionally, so the conditional block above and the check on the current total
		// never let an item through that this one would reject.
		if (isMaxWashReached(uniqueItem, maxWashes)) {
			throw new WebServicesException("ERR_UI_008");
		}

	}
	
	
	/*
	 * This method prepares the unique item to be added by the scan process and then calls the method responsible for the out scan
	 * and processing it on the packing note. 
	 */
	private void processUniqueItemScan(final ScanProceduresHelper scanProceduresHelper) throws ServerArchipelException, ScanException, WebServicesException {

		// Obtained from the container for each call and initialized with null before use.
		final ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		// Must be initialized before getUniqueItemForPoolOutScan is called.
		scanProcesses.initialize(null);
		
		
		final UniqueItemPool uiPool = (UniqueItemPool) scanProcesses.getUniqueItemForPoolOutScan(
				packingNote.getProcessBU().getID(),
				uniqueItemPool.getUniqueItemIdCode(), null, -1);
		
		final UniqueItemScanInfo uisi = new UniqueItemScanInfo();
		

		loadUniqueItemScanInfoFromUIPool(uiPool, uisi);
		
		checkUIFlags(scanProceduresHelper, uiPool, uisi);
		
		// The session workstation code is swapped to the caller's code only around addUI and
		// processOutScanOnDeliveryNote. If either throws, the restore below is skipped and the
		// session keeps the caller's code.
		String oldWsCode = AppServer.getCurrentSession().getWorkstation().getCode();
		AppServer.getCurrentSession().getWorkstation().setCode(uniqueItemPool.getWsCode());

		scanProcesses.addUI(uiPool);

		final long statusPackingNoteNew = AppServer.getInstance().getStatusID("PN",
				"10", AppServer.getCurrentSession().getLocale());
		// The delivered amount is raised on the in-memory line before processOutScanOnDeliveryNote
		// receives it, so that call sees the count including this item. For example, 4 delivered
		// becomes 5.
		packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + 1);
				
		scanProcesses.processOutScanOnDeliveryNote(uiPool.getID(), null, true, packingNote.getCustomer().getID(),
				packingNoteLine, packingNote.getStatus().getID() == statusPackingNoteNew , packingNote.getID());
		
		AppServer.getCurrentSession().getWorkstation().setCode(oldWsCode);
	
	}
	
	
	/*
	 * This method checks if the every UI flag that needs to be checked if prevents the delivery. If yes, then a 
	 * WebServicesException is thrown. 
	 */
	private void checkUIFlags(ScanProceduresHelper scanProceduresHelper, UniqueItemPool uiPool, UniqueItemScanInfo uisi) 
			throws ServerArchipelException, WebServicesException{
	
		ArrayList<UniqueItemFlag> flagList = uiPool.getAllUniqueItemFlags();
		

		if (getUseTreatmentCheck() == 1) {
			int treatmentCheckNeeded = scanProceduresHelper.treatmentCheckNeeded(uisi);
			
			// With treatment check on, the flags are reloaded by item ID instead of coming from
			// the pool item. They are attached to the scan info only when a treatment check is
			// needed and the list is not empty.
			flagList = pdUniqueItemFlag.loadAll(uisi.getId(), false);
			
			if (treatmentCheckNeeded != 0 && flagList != null && !flagList.isEmpty()) {
				uisi.setFlags(flagList);
			}
			
		}
	
		ArrayList<UniqueItemFlag> allFlagsOutscan = scanProceduresHelper
				.getShowFlagsPerDialog(2);
		if (flagList != null) {
			// Sorting only orders the flags by the out scan dialog setting. Any flag that
			// prohibits delivery throws ERR_UI_009 regardless of its position.
			Collections.sort(flagList, new ABSUtil.MyFlagComparator(allFlagsOutscan));
			for (UniqueItemFlag uiFlag : flagList) {
				if (uiFlag.isProhibitDelivery()) {
					throw new WebServicesException("ERR_UI_009");
				}
			}
		}
	}
	
	
	/*
	 * This method returns true is the max number of washes set in UI is reached in the UI Pool. 
	 */
	private boolean isMaxWashReached(UniqueItem uniqueItem, int maxWashes){
		// Uses washes + 1 because this out scan will add a wash. With maxWashes 50, an item at 49
		// washes is rejected (50 < 50 is false, 49 + 1 = 50 < 51 is true... ) precisely: 50 < 49 +
		// 1 is false, so 49 passes; at 50 washes 50 < 51 is true and it is rejected. A maxWashes
		// of 0 or less never limits.
		if (maxWashes > 0
				&& maxWashes < (uniqueItem.getWashesTotal() + 1)) {
			return true;
		}
		return false;
		
	}
	
	
	/*
	 * This method checks if the UI belongs to another related customer. If yes, then it returns true. 
	 */
	private boolean belongsToAnotherRelatedCustomer(UniqueItem uniqueItem){
		
		// Each rule below tests one customerRelated value (2 to 5), so at most one of them can
		// apply for a given note customer.
		if (isUIForAnotherDebtor(uniqueItem)) {
			return true;
		}
		if (isUIForAnotherMaster(uniqueItem)) {
			return true;
		}
		if (isUIForAnotherCommonCustomer(uniqueItem)) {
			return true;
		}
		if (isUIForAnotherCustomer(uniqueItem)) {
			return true;
		}
		return false;
		
	}
	
	
	/*
	 * This method returns true is the if the PN is connectec to a UI for another customer and the relationship is the special.
	 */
	private boolean isUIForAnotherCustomer(UniqueItem uniqueItem){
		// With customerRelated 5 and no other customer set, this returns false instead of
		// rejecting.
		if ((packingNote.getCustomer().getCustomerRelated() == 5)
				&& packingNote.getCustomer().getOtherCustomer() != null
				&& packingNote.getCustomer().getOtherCustomer().getID() != uniqueItem
						.getCustomer().getID()) {
			return true;
		}
		
		return false;
	}
	

	/*
	 * This method returns true is the if the PN is connectec to a UI for another customer and the relationship is over the common
	 * customer. 
	 */
	private boolean isUIForAnotherCommonCustomer(UniqueItem uniqueItem){
		if ((packingNote.getCustomer().getCustomerRelated() == 4)
				&& packingNote.getCustomer().getCommonCustomer() != null
				&& packingNote.getCustomer().getCommonCustomer().getID() != uniqueItem
						.getCustomer().getID()) {
			return true;
		}
		return false;
	}
	
	
	/*
	 * This method returns true is the if the PN is connectec to a UI for another customer and the relationship is over the master
	 * account. 
	 */
	private boolean isUIForAnotherMaster(UniqueItem uniqueItem){
		// Unlike values 4 and 5, there is no null guard here, so getMasterAccount must be set
		// whenever customerRelated is 3. The same holds for getDebtor in the debtor check with
		// value 2.
		if ((packingNote.getCustomer().getCustomerRelated() == 3)
				&& packingNote.getCustomer().getMasterAccount().getID() != uniqueItem
						.getCustomer().getID()) {
			return true;
		}
		return false;
		
	}
	
	
	/*
	 * This method returns true is the if the PN is connectec to a UI for another customer and the relationship is over the debtor
	 * account. 
	 */
	private boolean isUIForAnotherDebtor(UniqueItem uniqueItem){
		if (((packingNote.getCustomer().getCustomerRelated() == 2))
				&& packingNote.getCustomer().getDebtor().getID() != uniqueItem
						.getCustomer().getID()) {
			return true;
		}
		return false;
		
	}
	
	
	/*
	 * This method returns the SS UseTreatmentCheck. 
	 */
	private int getUseTreatmentCheck() throws ServerArchipelException {
		int useTreatmentCheck = 0;
		try {
			// If reading the setting fails, the error is only logged and 0 is returned, which
			// callers treat as treatment check off.
			useTreatmentCheck = AppServer.getInstance().getIntSettingValue(plant, "USETREATMENTCHECK");
		} catch (final Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return useTreatmentCheck;
		
	}
	
	
	/*
	 * This method loads the fields of the UniqueItemPool into the UniqueItemScanInfo object. 
	 */
	public void loadUniqueItemScanInfoFromUIPool(UniqueItemPool uiPool, UniqueItemScanInfo uisi){
		
		uisi.setPoolItem(uiPool.getPoolItem() == 1);
		uisi.setId(uiPool.getID());
		uisi.setProductID(uiPool.getProduct().getID());
		uisi.setSizeID(uiPool.getSizeDefinition().getID());
		// A missing finishing method or related customer is stored as -1.
		uisi.setFinishingMethodID((uiPool.getFinishingMethod() != null) ? uiPool.getFinishingMethod().getID() : -1);
		uisi.setRelatedCustomerID((uiPool.getRelatedCustomer() != null) ? uiPool.getRelatedCustomer().getID() : -1);
		uisi.setPlantID(uiPool.getBusinessUnit().getPlant().getID());
		
	}

}
