package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartCycle;
import obvatia.dal.delivery.IPDExchangeCartDeliveryStop;
import obvatia.dal.delivery.IPDExchangeCartSchedule;
import obvatia.dal.delivery.IPDPackingNoteExchangeCart;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.garment.IPDWearerAccountabilityHist;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	
	
	private transient IPDDeliveryVariations pdDeliveryVariations;
	
	private transient IPDPackingNoteLine pdPackingNoteLine;
	
	private transient IPDWeighingTicket pdWeighingTicket;
	
	private transient IPDWeighingTicketLine pdWeighingTicketLine;
	
	private transient IPDDistributionPoint pdDistributionPoint;
	
	private transient IPDRoute pdRoute;
	
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	
	private transient IPDExchangeCart pdExchangeCart;
	
	private transient IPDExchangeCartDeliveryStop pdExchangeCartDeliveryStop;
	
	private transient IPDExchangeCartSchedule pdExchangeCartSchedule;
	
	private transient IPDExchangeCartCycle pdExchangeCartCycle;
	
	private transient PDUniqueIdConfiguration pdUniqueIdConfiguration;
	
	private transient PDExchangeCartReplacement pdExchangeCartReplacement;
	
	private transient IPDWearerAccountabilityHist pdWearerAccountabilityHist;
	
	private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	
	private transient IPDPackingNoteExchangeCart pdPackingNoteExchangeCart;
	
	
	@Override
	public boolean arePrePackingNotes(List<Long> packingNoteIDs)
			throws ServerArchipelException {
		return deliveryService.arePrePackingNotes(packingNoteIDs);
	}
	
	@Override
	public List<DistributionPoint> getCollectionForDistributionPointSearchField(
			SelectionCriteria sc) throws ServerArchipelException {
		return pdDistributionPoint.getCollectionForSearchField(sc);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(
			CallbackObject progress, long cleanroomBatchID,
			long cleanroomBatchNumber) throws ServerArchipelException {

		// Unlike the other progress methods, this always wraps the callback, so the null check
		// before endProcess never fails. If the delivery service throws, endProcess is skipped,
		// because there is no finally block.
		ProxyCallbackProgressListener proxyPL = null;
		proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GeneratePackingNote", "GenerateDeliveryNotesForCleanRoomBatch", getSession());
		proxyPL.startProcess();
		
		// Returns whatever packing notes the delivery service generates for the batch. The method
		// is committed as one transaction.
		List<PackingNote> packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(proxyPL, cleanroomBatchID, cleanroomBatchNumber);
		if (proxyPL != null)
			proxyPL.endProcess(getSession());
		return packingNotes;
	}
	
	
	
	@Override
	public int getPLPCChargeWashOnlyForCog(long date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// The date arrives as a long and is turned into a Date before the charge query.
		return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(ABSUtil.fromLongToDate(date), customerID, 
				productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(
			long containerId) throws ServerArchipelException {
		return pdExchangeCartCycle.getProductsLinkedToExchangeCart(containerId);
	}

	@Override
	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(
			long containerId, long customerId) throws ServerArchipelException {
		// The clean-count procedures bean is fetched from the container on each call, not
		// injected.
		ExchangeCartCleanCountProcedures exchangeCartsProcedures = Main.getBean(ExchangeCartCleanCountProcedures.class);
		return exchangeCartsProcedures.getProductsForExchangeCartCleanReturn(containerId, customerId);
	}

	@Override
	public List<ExchangeCart> getExchangeCartsForCustomer(long customerId)
			throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomer(customerId);
	}

	@Override
	public boolean existsConfigurationForContainers()
			throws ServerArchipelException {
		return pdUniqueIdConfiguration.existsConfigurationForContainers();
	}

	@Override
	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdExchangeCart.getCollectionForExchangeCart(sc);
	}

	@Override
	public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, long dateL)
			throws ServerArchipelException {
		// Converts the long date before checking delivery stops for the cart on that day.
		Date date = ABSUtil.fromLongToDate(dateL);
		return pdExchangeCartDeliveryStop.existDeliveryStopsForExchangeCart(exchangeCartID, date);
	}

	@Override
	public List<ExchangeCartSchedule> getSchedulesForExchangeCart(
			long exchangeCartID) throws ServerArchipelException {
		return pdExchangeCartSchedule.getSchedulesForExchangeCart(exchangeCartID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void scanExchangeCart(PersistentObject obj)
			throws ServerArchipelException {
		// Exchange-cart processing is looked up per call, and the work runs inside this method's
		// committing transaction.
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.scanExchangeCart(obj);
	}

	@Override
	public boolean alreadyExistsExchangeCartForContainer(long containerID)
			throws ServerArchipelException {
		return pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID);
	}

	@Override
	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException{
		return pdExchangeCartSchedule.getDeliverySchemesForExchangeCartDay(dayID, customerID);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation)
			throws ServerArchipelException {
		// Looks up a variation that matches this one and its origin. A positive ID means a match
		// exists, so the amounts are added together instead of creating a second row. Calling this
		// twice with the same input therefore doubles the stored amount; it does not create a
		// duplicate.
		long existingDVID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, ((DeliveryVariations)deliveryVariation).getOrigin());
		if(existingDVID>0){
			// Builds a fresh object from the ID and loads it from storage, so that the stored
			// amount, not the caller's copy, is the base of the sum. For example, a stored 5 plus
			// an incoming 3 is saved as 8.
			DeliveryVariations dv = new DeliveryVariations(existingDVID);
			pdDeliveryVariations.loadInfo(dv);
			dv.setAmount(dv.getAmount() + ((DeliveryVariations)deliveryVariation).getAmount());
			pdDeliveryVariations.store(dv);
		}else{
			// Zero or a negative ID means no match, so the caller's object is created as it is.
			// The argument must be a DeliveryVariations, or the casts above throw
			// ClassCastException.
			pdDeliveryVariations.create((DeliveryVariations)deliveryVariation);
		}
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void generateAverageDeliveryVariations(CallbackObject pl, long ldeliveryDate, long minCustomerNo, long maxCustomerNo,
			long minDepartmentNo, long maxDepartmentNo,
			long minDistributionPointNo, long maxDistributionPointNo,
			String minActivityCode, String maxActivityCode,
			String minProductGroupCode, String maxProductGroupCode,
			String minProductCode, String maxProductCode, boolean garments,
			boolean nonGarments, boolean sales, ReasonCode reasonCode,
			int multiply, String reference, boolean fixedQuantity) throws ServerArchipelException {
		
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		// The progress listener stays null when no callback is passed, and every use below checks
		// for null.
		ProxyCallbackProgressListener proxyPL = null;
		try{
			if (pl != null)
				proxyPL = new ProxyCallbackProgressListener(pl);
			if (proxyPL != null)
				proxyPL.startProcess();
			
			Main.getBean(GenerateAverageDeliveryVariations.class).
				generateAverageDeliveryVariations(proxyPL, deliveryDate, minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo,
					minDistributionPointNo, maxDistributionPointNo, minActivityCode, maxActivityCode, minProductGroupCode, maxProductGroupCode,
					minProductCode, maxProductCode, garments, nonGarments, sales, reasonCode, multiply, reference, fixedQuantity);
			
		}catch (ProcessCancelledException e) {
			return;
		} catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
	}
	
	@Override
	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID)
			throws ServerArchipelException {
		return deliveryService.getPLCConfigForWorkorder(workstationID, workorderID);
	}
	
	@Override
	public DTODouble getCleanReturnWeight(long containerID)
			throws ServerArchipelException {
		return pdWeighingTicketLine.getCleanReturnWeight(containerID);
	}
	
	@Override
	public long isContainerUsedAsReplacement(long containerID)
			throws ServerArchipelException {
		
		// Calls the same replacement lookup as getContainerReplacement, but with mode 0 instead of
		// 2. The result is returned as a long, not a boolean.
		return pdExchangeCartReplacement.getExchangeCartReplacement(containerID,0);
	}
	
	@Override
	public void validateExchangeCart(long containerID, long dateLong, String dialogName)
			throws ServerArchipelException {
		// Converts the long date and hands the check to the validation bean, which signals failure
		// by throwing.
		Date date = ABSUtil.fromLongToDate(dateLong);
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCart(containerID, date, dialogName);
	}
	
	@Override
	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction)
			throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomerAndDay(sc, exchangeCartAction);
	}
	
	@Override
	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction,String dialogName) throws ServerArchipelException {
		return deliveryService.getCustomersForDateExchangeCartDetails(sc, exchangeCartAction,dialogName);
	}
	
	@Override
	public long getContainerReplacement(long containerID)throws ServerArchipelException {
		// Mode 2 of the replacement lookup. See isContainerUsedAsReplacement for mode 0.
		return pdExchangeCartReplacement.getExchangeCartReplacement(containerID,2);
	}
	
	@Override
	public DTODouble getCalculatedWeightForExchangeCart(long containerID)
			throws ServerArchipelException {
		return deliveryService.getCalculatedWeight(containerID);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public PackingNote processExchangeCartAndGeneratePackingNote(
			long containerId, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		return exchangeCartsProcessing.processExchangeCart(containerId, exchangeCart);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public WeighingTicket processExchangeCartFromCleanReturn(
			List<MultiReadExchangeCartCleanReturn> products, long containerId,
			ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// Weight and its decimal count are passed through unchanged to the processing bean, which
		// builds the weighing ticket.
		return exchangeCartsProcessing.processExchangeCartFromCleanReturn(products, containerId, exchangeCart, cleanReturnWeight, weightDecimals, weighingSequenceNo);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(
			Customer customer, Department department,
			long weighingCategoryId, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// Creates the soil weighing ticket and its line in the same committing transaction.
		return exchangeCartsProcessing.createWeighingTicketAndWTLForSoilWeighing(customer, department, weighingCategoryId, cleanReturnWeight, weightDecimals, weighingSequenceNo);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void processExchangeCartFromCleanReturnSubstitute(
			long containerId, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.processExchangeCartFromCleanReturnSubstitute(containerId, exchangeCart);
	}
	
	@Override
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(
			long distrPointId, long pickupDate, int exchangeCartStay) throws ServerArchipelException {
		// Converts the pickup date. exchangeCartStay is passed through unchanged to the count
		// query.
		return pdExchangeCart.getCountedInAndScannedInExchangeCartsForDistrPoint(distrPointId, ABSUtil.fromLongToDate(pickupDate), exchangeCartStay);
	}
	
	@Override
	public DeliveryPoint getDeliveryPointGeneralWithAddress(
			long deliveryPointID) throws ServerArchipelException {
		return deliveryService.getDeliveryPointGeneralWithAddress(deliveryPointID);
	}

	@Override
	public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteLine.getLinesForExchangeCartPacking(packingNoteID);
	}
	
	@Override
	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
		return pdExchangeCartSchedule.getExchangeCartSchedulesCollection(exchangeCartID, customerID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void fillWearerAccountabilityHist(CallbackObject pl, ArrayList<RouteControl> routeControls)	throws ServerArchipelException {
		// The callback is wrapped without a null check, and routeControls must not be null, since
		// its size sets the progress bar length.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			proxyPL.setNoOfUnitsBar(routeControls.size());
			for(RouteControl rc : routeControls) {
				proxyPL.setMessage(getResourceBundle().getString("msgProcessingRoute") + " " + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription() + " " + rc.getDrivingDate());
				// The previous driving date of the route is the start of the inscan window. The
				// current driving date is its end.
				Date previousDrivingDate = pdRoute.getPreviousDrivingDateOfCurrentRouteID(rc.getID());
				// without a previous driving date, look back one week from the current one
				if(previousDrivingDate == null) 
					previousDrivingDate = ABSUtil.getDatePlusDays(rc.getDrivingDate(), -7);
				proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateInscans"));
				// Inscans are counted over the window from the previous driving date to the
				// current driving date, while outscans are filled per route control only.
				pdWearerAccountabilityHist.fillWearerAccountabilityQtyInForRouteControlID(rc.getID(), previousDrivingDate, rc.getDrivingDate());
				proxyPL.setMessage(getResourceBundle().getString("msgDone"));
				proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateOutscans"));
				pdWearerAccountabilityHist.fillWearerAccountabilityQtyOutForRouteControlID(rc.getID());
				proxyPL.setMessage(getResourceBundle().getString("msgDone"));
				proxyPL.setMessage("--------------------------------------------------");
				proxyPL.incrementBar();
			}
		} catch(Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@AbsTransactional (doCommit=true)
	@Override
	public void updateContainerForReplacement(long oldContainerId,
			long newContainerId, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// Swapping the old container for the new one is committed as a single transaction.
		exchangeCartsProcessing.updateContainerForReplacement(oldContainerId, newContainerId, exchangeCart);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void processSubstituteContainer(long substituteId,
			ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.processSubstituteContainer(substituteId, exchangeCart);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void processSubstituteBackContainer(long substituteId,
			ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.processSubstituteBackContainer(substituteId, exchangeCart);
	}

	@Override
	public void validateExchangeCartForCleanReturn(long containerID)
			throws ServerArchipelException {
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCartForCleanReturn(containerID);
	}

	@Override
	public void validateExchangeCartReplacement(long containerID, long exchangeCartID)
			throws ServerArchipelException {
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCartForReplacement(containerID, exchangeCartID);
	}

	@Override
	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId)
			throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerForWeightClean(customerId);
	}

	
	@Override
	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID)
			throws ServerArchipelException {
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCartForSwapBack(containerID, exchangeCartID);
	}
	
	@AbsTransactional(doCommit=true) 
	@Override
	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// status is passed through unchanged. Its allowed values are set by the processing bean.
		exchangeCartsProcessing.updateContainerPackingStatus(exchangeCart, status);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public PackingNote processExchangeCartForPacking(long containerID,
			ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		return exchangeCartsProcessing.processExchangeCartForPacking(containerID, exchangeCart);
	}
	
	@Override
	public List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getWeighingCategorySoilForExchangeCart(customerId);
	}
	
	@Override
	public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException {
		return pdWeighingTicket.getWeightsForExchangeCart(customerId);
	}

	@Override
	public PersistentObject getExchangeCartOrReplacement(long containerID)
			throws ServerArchipelException {
		return deliveryService.getExchangeCartOrReplacement(containerID);
	}

	@Override
	public String getContainerReplacingExchangeCart(long exchangeCartID)throws ServerArchipelException {
		return pdExchangeCartReplacement.getContainerReplacingExchangeCart(exchangeCartID);
	}
	
	@AbsTransactional(doCommit = true)

	@Override
	public void disconnectExchangeCart(long exchangeCartID)
			throws ServerArchipelException {
		// Disconnecting removes the exchange cart record by its ID, and the change is committed.
		pdExchangeCart.remove(exchangeCartID);
		
	}
	
	@Override
	public Container getContainer(long containerID) throws ServerArchipelException {
		return deliveryService.getContainer(containerID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void withdrawExchangeCart(
			ExchangeCartDeliveryStop exchangeCartDeliveryStop)
			throws ServerArchipelException {
		
		// Withdrawing a cart is recorded by creating a delivery stop row. Nothing existing is
		// changed.
		pdExchangeCartDeliveryStop.create(exchangeCartDeliveryStop);
		
	}
	
	@AbsTransactional (doCommit=true)
	@Override
	public long addExchangeCart(ExchangeCart obj)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		return exchangeCartsProcessing.addExchangeCart(obj);
	}
	
	@Override
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException{
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		// Returns the validation bean's integer result for the packing note and container pair.
		return validateExchangeCart.validateExchangeCartFromDeliveryNote(packingNote, container);
	}
	
	@Override
	public long getExchangeCartFromPackingNoteExchangeCart(
			PackingNote packingNote) throws ServerArchipelException {
		// packingNote must not be null, because only its ID is used for the lookup.
		return pdPackingNoteExchangeCart.getExchangeCartIdFromPackingNoteExchangeCart(packingNote.getID());
	}

	@Override
	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId, long customerID)
			throws ServerArchipelException {
		return pdExchangeCartSchedule.isDeliverySchemeInUseForExchangeCart(deliverySchemeId, customerID);
	}

	@Override
	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(
			SelectionCriteria sc) throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomerAndDayCleanReturn(sc);
	}

}
