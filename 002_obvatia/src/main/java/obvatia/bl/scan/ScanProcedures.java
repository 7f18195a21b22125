package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import java.util.Calendar;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Supplier;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.util.ABSResourceBundle;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dto.DTONumber2;
import java.util.List;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.exceptions.NoDataFoundException;
import java.util.Optional;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Wearer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.garment.Locker;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.SmartBarcodeUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import java.sql.SQLException;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.bl.product.FabricCharge;

/**
 * Scan procedures class
 */
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	/**
	 * Builds and stores one delivery scan for a non-pool unique item before it goes back to stock.
	 * The item must be a UniqueItemNonPool, or the cast below throws. Pass -1 as
	 * newWearerEmploymentID to keep the item's current wearer employment.
	 */
	public void createDeliveryScanBeforeReturnToStockUniqueItem(UniqueItem uniqueItem, long newWearerEmploymentID) throws ServerArchipelException {
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
    WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
		DeliveryScan deliveryScan = new DeliveryScan();
		deliveryScan.setBusinessUnit(uniqueItem.getBusinessUnit());
		deliveryScan.setScanTimeStamp(timeStamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));

		// With no plant process, customer, employment and distribution point come straight from
		// the item, and the related distribution point info is loaded without the employment being
		// reloaded.
		if (plantProcess == null) {
			deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
			deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
			deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
			pdDistributionPoint.loadRelatedInfoLink(deliveryScan.getDistributionPointLink());
		}
    else {
			if (uniqueItem instanceof UniqueItemNonPool) { deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID())); }
      else { deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID())); }

      //a new wearer employment was given: store the info of that wearer employment
      if (newWearerEmploymentID != -1) {
        // A failed load is only handled, not rethrown, so the method goes on with whatever the
        // employment holds; the distribution point read below then needs to be set.
        try { pdWearerEmployment.loadJustInfo(delScanWE); } catch (Exception e) { ExceptionHandlerServer.handle(e); }

        pdDistributionPoint.loadInfo(delScanWE.getDistributionPoint());
        if (delScanWE.getWearer() != null) { pdWearer.loadInfo(delScanWE.getWearer()); }
        if (delScanWE.getGarmentDispenser() != null) { pdGarmentDispenser.loadInfo(delScanWE.getGarmentDispenser()); }
        if (delScanWE.getLocker() != null) { pdLocker.loadInfo(delScanWE.getLocker()); }

        deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
        deliveryScan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));

        // The distribution point number is copied onto the link so the scan carries it without
        // another lookup.
        long distribPointNumber = delScanWE.getDistributionPoint().getDistributionPointNumber();
        deliveryScan.getDistributionPointLink().setDistributionPointNumber(distribPointNumber);
        if (delScanWE.getDeliveryPoint() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getDeliveryPoint().getID())); }
        else if (delScanWE.getGarmentDispenser() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getGarmentDispenser().getDeliveryPoint().getID())); }
        else if (delScanWE.getLocker() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getLocker().getDeliveryPoint().getID())); }
      }
      else {
        try { pdWearerEmployment.loadJustInfo(uinp.getWearerEmployment()); } catch (Exception e) { ExceptionHandlerServer.handle(e); }

        pdDistributionPoint.loadInfo(uinp.getWearerEmployment().getDistributionPoint());
        if (uinp.getWearerEmployment().getWearer() != null) { pdWearer.loadInfo(uinp.getWearerEmployment().getWearer()); }
        if (uinp.getWearerEmployment().getGarmentDispenser() != null) { pdGarmentDispenser.loadInfo(uinp.getWearerEmployment().getGarmentDispenser()); }
        if (uinp.getWearerEmployment().getLocker() != null) { pdLocker.loadInfo(uinp.getWearerEmployment().getLocker()); }

        deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
        deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
        deliveryScan.getDistributionPointLink().setDistributionPointNumber(uinp.getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
      }      
		}
    
		// Runs when no new employment was given, or when the new employment yielded no delivery
		// point. The fallback then takes the item's own employment, checking delivery point, then
		// garment dispenser, then locker.
		if ((newWearerEmploymentID == -1) || (deliveryScan.getDeliveryPointLink() == null)) {
      if (uinp.getWearerEmployment().getDeliveryPoint() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID())); }
      else if (uinp.getWearerEmployment().getGarmentDispenser() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID())); }
      else if (uinp.getWearerEmployment().getLocker() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID())); }
    }

		// Last fallback: the delivery point of the employment's distribution point, so later
		// lookups such as the stop search always have a delivery point ID.
		if (deliveryScan.getDeliveryPointLink() == null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID())); }
    
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
    // Prefer the internal business unit configured for this customer and product; fall back to the
    // session's current business unit only when none is found and the session has one.
    deliveryScan.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(deliveryScan.getCustomerLink().getID(), deliveryScan.getProductLink().getID(), deliveryScan.getBusinessUnit().getID()));
    if ((deliveryScan.getInternalProcessingBU() == null) && (this.getSession().getCurrentBusinessUnit() != null)) {
      deliveryScan.setInternalProcessingBU(this.getSession().getCurrentBusinessUnit());
    }
    
		if (plantProcess == null) {
			if ((uniqueItem.getUniqueItemRoute() != null) && (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)) {
				//try to find the plant here
        Plant routePlant = null;
        // A plant is resolved only when the internal processing check is on and the pool item
        // value is not 3; otherwise createRouteControl receives a null plant.
        if (checkForInternalProcessingBU && uniqueItem.getPoolItem() != 3) {
          // Uses the plant already on the business unit when its ID is positive, otherwise looks
          // it up by business unit ID.
          if ((uniqueItem.getBusinessUnit().getPlant() != null) && (uniqueItem.getBusinessUnit().getPlant().getID() > 0)) { routePlant = uniqueItem.getBusinessUnit().getPlant(); }
          else {
            long idPlant = pdPlant.getPlantForBusinessUnit(uniqueItem.getBusinessUnit().getID());
            routePlant = new Plant(idPlant);
          }
        }
        // A failure here leaves the scan without route control and does not stop the scan from
        // being created.
        try { deliveryScan.setRouteControl(this.createRouteControl(uniqueItem.getUniqueItemRoute().getLastOutRoute(), uniqueItem.getUniqueItemRoute().getLastOutDate(), routePlant)); }
        catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
          deliveryScan.setRouteControl(null);
          System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
        }

				// A last out stop is filled in only when route control exists and the route has
				// none yet.
				if ((deliveryScan.getRouteControl() != null) && (uniqueItem.getUniqueItemRoute() != null) && (uniqueItem.getUniqueItemRoute().getLastOutStop() == null) && (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)) {
					RouteStop rs = null;
					if ((uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null) && (uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0)) {
						rs = uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
					}
					Stop fStop = null;
					if (rs != null) {
						// Stops are searched for the route's first route stop, limited to this
						// route control, customer and delivery point.
						ArrayList<Stop> allStops = pdStop.getStopsPerRouteStop(rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(), deliveryScan.getDeliveryPointLink().getID());
						if ((allStops != null) && (allStops.size() > 0)) {
							for (Stop s : allStops) {
								if (s.getStopNumber() == rs.getStopNumber()) {
									fStop = s;
									break;
								}
							}
							// When no stop has the same stop number as the route stop, the first
							// stop returned is used.
							if (fStop == null) {
								fStop = allStops.get(0);
							}
						}
					}
					if (fStop != null) {
						uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
					}
				}
			}
		}
		else {
			// Inside a plant process the scan carries no route control or packing note.
			deliveryScan.setRouteControl(null);
			deliveryScan.setPackingNote(null);
		}

		java.sql.Date deliveryDate = null;
		try {
      DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// The planned delivery date is the next one after today in the customer's delivery
			// scheme. On failure the error is only logged and the scan is stored without a planned
			// date.
			deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(currentDate, deliveryScan.getCustomerLink().getID(), -1, -1, false);
			deliveryScan.setPlannedDeliveryDate(deliveryDate);
		}
		catch (Exception e) { ExceptionHandlerServer.handleWithLogOnly(e, "Error"); }

		deliveryScan.setFromStock(false);
		deliveryScan.setChargeWashing(true);
		deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
		deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
		deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());

		deliveryScan.setReasonCode(null);
		deliveryScan.setScanStation(getSession().getWorkstationCode());
		// The scan is stored as an out scan of type 8, not from stock, with washing charged.
		deliveryScan.setOutScanNoDelivery(8);
		pdDeliveryScan.create(deliveryScan);
    
	}

    public void returnToStockUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, QualityGrade prevQuality,
            ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException {

        // If the setting cannot be read, the error is only logged and 0 is used.
        int settingOutOfCircHistOpn = 0;
        try {
            settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, new StringBuilder(String.valueOf(res.getString("Error_setting"))).append("OUTOFCIRCHISTORYTOPN").toString());
            settingOutOfCircHistOpn = 0;
        }

        // setting and variables used in several modules
        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        boolean isCustomerEUT = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("EUT");
        boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        boolean hasCleanroomBatches = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
        boolean isCustomerOwned = false;
        // if VARIABLESERVICES is licensed check if item is COG belonging
        if (hasVariableServices) {
            isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
        }

        // EUT databases get a delivery scan before the return.
        if (isCustomerEUT)
            createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);

        // updating ORPackStatus
        pdUniqueItem.updateORPackStatus(uniqueitem);

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(System.currentTimeMillis());

        boolean pool = (uniqueitem.getPoolItem() == 1) ? true : false;
        // The old business unit is kept before it is reassigned, because the history and the
        // garment dispenser transaction are booked for the unit the item came from.
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();

        // Passive stock items in a database with unique garment IDs across units go to the unit
        // that manages their stock room; all other items go to the session's current unit.
        if ((uniqueitem.getProduct().isRecordPassiveStock()) && (AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID())) {
            uniqueitem.setBusinessUnit(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getManagedByBU());
        } else {
            uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
        }

        // Previous status must be captured before the status is overwritten; every later branch
        // reads getPrevStatus.
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setStatus(getStatus("10"));
        uniqueitem.setStatusChangeDate(timestamp);

        // Previous stay is saved before the stay becomes "returned to stock".
        uniqueitem.setPrevStay(uniqueitem.getStay());
        uniqueitem.setStayChangeDate(timestamp);
        uniqueitem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, getSession().getLocale()))); // returned to stock

        // If the leaseWeeks are 0 it is difficult to know whether the item is on lease or not -> Null the leaseWeeks if 0.
        if (uniqueitem.getLeaseWeeks() != null && uniqueitem.getLeaseWeeks().intValue() == 0)
            uniqueitem.setLeaseWeeks(null);

        long transactionTypeID = 0;
        // The transaction type follows the previous status: 30 gives 16, 25 or 10 give 412, 70
        // gives 18, and any other status gives 15. The stock update and the scan both use this
        // value.
        if (uniqueitem.getPrevStatus().getCode().equals("30")) {
            transactionTypeID = 16L;
        } else if (uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode().equals("10")) {
            transactionTypeID = 412L;
        } else if (uniqueitem.getPrevStatus().getCode().equals("70")) {
            transactionTypeID = 18L;
        } else {
            transactionTypeID = 15;
        }

        // create scan
        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
        scan.setIssueDate(null);
        scan.setDaysLate(0);
        scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        scan.setRoute(null);
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());

        // determine residual value of garment on customer when customer had residualvaluehistory
        double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
        ArrayList residualValue = null;

        // For calculation basis 3 the residual value comes from actual weeks in use; element 0 of
        // the result is later read as the amount. For any other basis, residualValue stays null
        // and must not be read.
        if (hasResidualValueHistory && plpc != null) {
            ResidualValueScheme rvs = plpc.getResidualValueScheme();
            if (rvs.getCalculationBasis() == 3) {
                residualValue = calculateResidualValueActualWeeksInUse(rvs, uniqueitem, replacementPrice, null, true, true);
            }
        }

        // make out of circulation history
        OutOfCirculationHistory history = null;

        // History is only made for items that were at a customer; previous status 25 or 10 means
        // the item was already out of circulation, so no new out-of-circulation record is written.
        if ((uniqueitem.getCustomer() != null) && (!uniqueitem.getPrevStatus().getCode().equals("25")) && (!uniqueitem.getPrevStatus().getCode().equals("10"))) {
            history = new OutOfCirculationHistory();
            history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            history.setForBusinessUnit(oldBusinessUnit);
            history.setUniqueItem(uniqueitem);
            history.setOutOfCircDate(timestamp);
            history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
            history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            history.setQuantity(1);

            Calendar calendar = Calendar.getInstance();
            history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
            history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

            // Days are converted to whole weeks by rounding, e.g. 17 days / 7 = 2.43, stored as 2;
            // 18 days gives 2.57, stored as 3.
            history.setWeeksInUsePrevIssue((int) ABSUtil.round((double) (uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()) / 7, 0));
            // Weeks in this issue run from the last issue date to today and must be computed
            // before the days-in-circulation counter is updated further down.
            history.setWeeksInUseThisIssue((int) ABSUtil.round((double) (ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate)) / 7, 0));
            history.setNormLifeTime(normLifeTime);
            history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());

            if (uniqueitem.getLeaseWeeks() == null) {
                history.setTheoreticalPercentage(calculatedPercentage);
                history.setEnteredPercentage(enteredPercentage);
                history.setToBeChargePercentage(enteredPercentage);
            } else { // On lease -> No residualValue -> Theoretical percentage = residualValue.
                history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                history.setEnteredPercentage(0);
                history.setToBeChargePercentage(0);
            }
            history.setRagReason(null);

            if (pool == false)
                history.setCustomer(uniqueitem.getCustomer());
            else {
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
                } else {
                    history.setCustomer(uniqueitem.getRelatedCustomer());
                }
            }
            // Items on lease get status 4 and skip the residual value charge rules below.
            if (uniqueitem.getLeaseWeeks() != null) { // On lease hist Out of circ created with status 4
                history.setStatus(4);
            } else if (((history.getReasonCode() == null) || (history.getReasonCode().isChargeResidualValue() == true)) && ((pool == true) || ((((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate() == null) && (uniqueitem.getUniqueItemFixedInfo().getLossChargeDate() == null)))
                    && (uniqueitem.isCustomerOwned() == false) && (!(getChargeResValueForGrade() != 0 && plpc != null && plpc.isChargeResValueNewOnly() && (!prevQuality.isNewGarment())))) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }

            if (pool == false) {
                history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
            } else {
                history.setWearerEmployment(null);
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                } else if (uniqueitem.getRelatedCustomer() != null) {
                    // Falls back to the last distribution point of the customer's last department
                    // when neither the current point nor the last link is set.
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID()))); // When no distribution-point could be
                    // found we use the last one from the customer
                }
            }
            history.setInvoiceHeaderID(0);
            history.setProduct(uniqueitem.getProduct());
            history.setSizeDefinition(prevSize);
            history.setWorkstationCode(getSession().getWorkstationCode());
            history.setCustomerOwned(uniqueitem.isCustomerOwned());
            history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
            history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
            if (!hasResidualValueHistory) {
                history.setAmount(0);
            } else {
                history.setResidualValue(replacementPrice);
                // The customer's currency is loaded on demand because its decimals set the
                // rounding of the amount.
                if (uniqueitem.getCustomer().getCurrency() == null)
                    uniqueitem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
                // The amount is the replacement price times the entered percentage, rounded to the
                // currency decimals, e.g. 40.00 * 25 / 100 = 10.00. For calculation basis 3 it is
                // replaced by the weeks-in-use value.
                history.setAmount(ABSUtil.round(replacementPrice * enteredPercentage / 100, uniqueitem.getCustomer().getCurrency().getDecimals()));
                if (plpc != null) {
                    ResidualValueScheme rvs = plpc.getResidualValueScheme();
                    if (rvs.getCalculationBasis() == 3)
                        history.setAmount(((Double) residualValue.get(0)).doubleValue());
                }
                history.setCurrency(uniqueitem.getCustomer().getCurrency());
            }

            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
                history.setAreaCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getAreaCode());
            }
            history.setChargeType(1); // Returned to stock
            history.setPrimaryID(uniqueitem.getPrimaryID());
            history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
            // The packing note ID is -999 when the customer lists returned-to-stock items or the
            // OUTOFCIRCHISTORYTOPN setting is 1; otherwise it is -1.
            if (history.getCustomer().isReturnedToStockItems() || (settingOutOfCircHistOpn == 1)) {
                history.setPackingNoteID(-999);
            } else {
                history.setPackingNoteID(-1);
            }
            if (history.getCustomer() != null)
                history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID(), history.getProduct().getID(), true, false));
            else
                history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1, history.getProduct().getID(), true, false));
        }

        // residualvalueHistory first undo rag transactions if necessary
        // Undo rag residual value transaction
        scanService.undoRagResidualValueHistory(uniqueitem, plpc, history, residualValueHistoryTransactionType, enteredPercentage, calculatedPercentage);

        uniqueitem.setPlannedDeliveryDate(null);

        uniqueitem.setLastInScanDate(null);
        uniqueitem.setLastOutScanDate(null);
        uniqueitem.setLastScanDate(timestamp);

        // The last distribution point or wearer employment link is recorded before the live link
        // is cleared, so later lookups can still find the previous owner.
        if (pool) {
            // Add lastdistributionpointlink
            if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
            }

            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);

        } else {
            if (uniqueitem instanceof UniqueItemNonPool) {
                // Add lastwearerEmploymentLink
                uniqueitem.setLastWearerEmploymentLink(new WearerEmploymentLink((((UniqueItemNonPool) uniqueitem).getWearerEmployment()).getID()));
            }

        }

        uniqueitem.setDeliveryFromStock(false);
        uniqueitem.setPoolItem(0);

        // update last on stock date and days in circulation
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
        uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
        // Days in this issue are added to the running total; the last issue date is left unchanged
        // here.
        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + (ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate)));

        // Residualvalueamount is -999 for customers without residualvaluehistory
        if (!hasResidualValueHistory)
            uniqueitem.setResidualValueAmount(-999); // Not applicable
        else {
            // When the scheme resets on reissue, the stored residual amount is zeroed. Otherwise
            // the amount is either the weeks-in-use value or the calculated percentage of the
            // replacement price, e.g. 30 * 50.00 / 100 = 15.00.
            if (plpc != null && plpc.getResetRvUponReissue() == 1) {
                uniqueitem.setResidualValueAmount(0);
            } else {
                ResidualValueScheme rvs = (plpc != null) ? plpc.getResidualValueScheme() : null;
                if (rvs != null && rvs.getCalculationBasis() == 3)
                    uniqueitem.setResidualValueAmount(((Double) residualValue.get(0)).doubleValue());
                else
                    uniqueitem.setResidualValueAmount((calculatedPercentage * replacementPrice) / 100);
            }
            uniqueitem.setResidualValue(enteredPercentage);
        }

        // All existing flags are marked 'D' so that store removes them.
        ArrayList flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);
        if (flags != null) {
            Iterator it = flags.iterator();
            while (it.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) it.next();
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }
        String prevStatusCode = uniqueitem.getPrevStatus().getCode();
        int settingRouteReturnReduction = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");

        // Wearer inventory and credit are updated only for non-pool items that were at a wearer.
        // When ROUTERETURNITEMREDUCTION is 1, items now in status 80 are excluded.
        if (!pool && uniqueitem instanceof UniqueItemNonPool && !prevStatusCode.equals("25") && !prevStatusCode.equals("10") && !prevStatusCode.equals("70")
                && (settingRouteReturnReduction != 1 || (uniqueitem.getStatus() != null && !"80".equals(uniqueitem.getStatus().getCode())))) {

            createOrUpdateWearerInvAndInvCredit(uniqueitem, plpc, action, currentDate);
        }
        if (replacementWorkOrderID > 0) { // if the uniqueItem is returned as replacement, set the workorder
            uniqueitem.setReplacementWorkOrder(new WorkOrder(replacementWorkOrderID));
        }
        if (uniqueitem.getAllUniqueItemFlags() != null && uniqueitem.getAllUniqueItemFlags().size() > 0) {
            // mark all flags as dropped
            ArrayList uiFlags = new ArrayList();
            Iterator iter = uniqueitem.getAllUniqueItemFlags().iterator();
            while (iter.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) iter.next();
                flag.setDbFlag('D');
                uiFlags.add(flag);
            }
            uniqueitem.setAllUniqueItemFlags(uiFlags);
        }
        // fifo-purchaseinfo
        UniqueItemFixedInfo uniqueItemFixedInfo = uniqueitem.getUniqueItemFixedInfo();
        if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueitem.getProduct().isRecordPassiveStock() && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
            // A purchase price is looked up only when none is known (zero or less); a lookup
            // failure is handled and the return continues.
            if (uniqueItemFixedInfo.getPurchasePrice() <= 0.0d) {
                try {
                    pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1, uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), uniqueitem.getProduct().getID(),
                                                                   uniqueitem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        } else {
            if (uniqueItemFixedInfo.getPurchasePrice() <= 0.0d) {
                // make an attempt to get the purchase price from the default supplier
                try {
                    pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, -1, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), new Date(
                            System.currentTimeMillis()));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        // The item is stored before the route, non-pool row, scan and histories are written.
        pdUniqueItem.store(uniqueitem);
        if (hasCleanroomBatches)
            updateCleanroomBatchContentForReturnedToStockItem(uniqueitem);
        // Scan, route removal and web service transaction happen only when the item actually left
        // circulation.
        if (uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")) {
            long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);
            // maybe delete route
            UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
            try {
                pdUniqueItemRoute.loadInfo(uir, false);
                uniqueitem.setUniqueItemRoute(uir);
            } catch (Exception e) {
                // do nothing, no route
                uniqueitem.setUniqueItemRoute(null);
            }
            if (uniqueitem.getUniqueItemRoute() != null) {
                pdUniqueItemRoute.remove(uniqueitem.getID());
            }

            if (pool == false) {
                pdUniqueItemNonPool.remove(uniqueitem.getID());
            }

            pdScan.create(scan);
            // The web service transaction is created before the scan exists, so it is linked to
            // the scan ID once the scan has been created.
            pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
            pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);
        }

        if (history != null) {

            // The same history object is persisted twice: first as the returned-to-stock charge
            // (charge type 1, status from the residual value rules), then reused as the restocking
            // fee record (charge type 2) with its status recomputed. Changing fields between the
            // two create calls changes only the second record.
            pdOutOfCirculationHistory.create(history);
            // Status 0 on this second record means a restocking fee is charged; it requires a
            // reason code that charges restocking fees and a customer flagged for them, otherwise
            // status 1.
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());

            if (history.getReasonCode() != null && history.getReasonCode().isChargeRestockingFee() && (chargeCustomer == true)) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }

            pdOutOfCirculationHistory.create(history);

            if (hasVariableServices && !pool) {

                scanService.createRepairHistoryForVariableServices(false, history, isCustomerOwned);
            }
        }

        // Check if module passive stock is loaded
        int value = ServerMgr.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        if (value == 0) {
            // Check if the product is recorded as passive stock
            if (uniqueitem.getProduct().isRecordPassiveStock()) {
                updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
            }
        } else if (value == 1) {
            // Licence expired
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"), "Licence stockroom");
        }

        // create garmentdispensertransaction for return to stock
        if (!pool && uniqueitem instanceof UniqueItemNonPool && !uniqueitem.getPrevStatus().getCode().equals("25") && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("10")) {
            WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
            pdWearerEmployment.loadRelatedInfo(we);

            if (we.getGarmentDispenser() != null) {
                pdWearerEmployment.createGDTransactionForReturnToStockOrRag(oldBusinessUnit, we, uniqueitem, prevSize, prevQuality, false);
            }
            // budget transaction only when requested
            if (createWearerGarmBudgetTrans) {
                createWearerBudgetTransaction(uniqueitem, -1, -1, -1, -1, -1, 1);
            }
        } else {
            createGarmentDispenserTransactionWNC(uniqueitem, 21);
        }

        boolean hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();
        // Return rent is only created when settlement is not active.
        boolean settlementActive = isSettlementActive();

        // Return rent and minimum rent are charged only when the item was issued before today and
        // is not a free extra garment.
        if (hasRentBasedOnReturnWeeks && !settlementActive) {

            if (plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")
                    && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 && plpc.getCustomer().getReturnRentWeeks() > 0 && !pool
                    && uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()) {
                if (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
                    createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());

                }

            }

            // minimum rent based on return weeks
            if (plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")
                    && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 && plpc.getCustomer().getMinRentWeeks() > 0 && !pool
                    && uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()) {
                if (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
                    createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
                }
            }

        }

        // smart barcodes returned to stock are ragged with the configured rag reason
        if (hasSmartBarCodes() && uniqueitem.getPrimaryID().length() == SmartBarcodeUtils.SMART_BARCODE_LENGTH) {
            String ssRagReasonStockSmartBC = ssRagReasonStockSmartBC();
            if (ssRagReasonStockSmartBC == null) {
                throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
            }
            RagReason ragReason = pdRagReason.getRagReasonForCode(ssRagReasonStockSmartBC);
            if (ragReason == null) {
                throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
            }
            ragUniqueItemFromStock(false, uniqueitem, ragReason, false, false, uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        }

    }

    /**
     * Any error while reading the setting is logged and the result is false.
     */
    public boolean isSettlementActive()
    {
        boolean settlementActive = false;

        try
        {
            settlementActive = AppServer.getInstance().getBooleanSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")
                    + "SETTLEMENTACTIVE");
        }

        return settlementActive;
    }

    /**
     * Errors are swallowed without logging and give false, so a failed lookup looks like the
     * module is off.
     */
    public boolean hasRentBasedOnReturnWeeks()
    {
        boolean hasRentBasedOnReturnWeeks = false;

        try
        {
            hasRentBasedOnReturnWeeks = AppServer.getInstance().hasModule(
                    getSession().getCurrentBusinessUnit().getPlant().getCode(),
                    "RENTBASEDONRETURNWEEKS");
        }
        catch (Exception ex)
        {

        }

        return hasRentBasedOnReturnWeeks;
    }

	/**
	 * Errors are swallowed without logging and give false.
	 */
	public boolean hasSmartBarCodes()
	{
        boolean hasSmartBarCodes=false;

        try
		{
            hasSmartBarCodes = AppServer.getInstance().hasModule(
                    getSession().getCurrentBusinessUnit().getPlant().getCode(), "SMARTBARCODES");
		}
        catch(Exception ex)
		{

		}

        return hasSmartBarCodes;
	}

	/**
	 * Returns null when the setting cannot be read; the error is logged.
	 */
	public String ssRagReasonStockSmartBC()
	{
        String ragReasonStockSmartBC = null;

        try
		{
            ragReasonStockSmartBC = AppServer.getInstance().getStringSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "RAGREASONSTOCKSMARTBC");
		}
        catch(Exception e)
		{
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")
                    + "RAGREASONSTOCKSMARTBC");
		}

        return ragReasonStockSmartBC;
	}

    public void createOrUpdateWearerInventory(UniqueItem uniqueitem, ProductListPerCustomer plpc,
            int action, Date currentDate) throws ServerArchipelException
    {
        //update WearerInventory using the quantityToBeReturnedxxx fields
        updateWearerInventoryForReturnToStock(uniqueitem, action);
        // This runs between the inventory update and the conversion step, with the same
        // currentDate the caller passes for the credit check.
        contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);
        //create the WearerInventory for the destination when garment has to be converted
        createDestWearerInvForProductConversionLine(uniqueitem, plpc, action);
        //free the locker of the wearer
        disconnectLocker(((UniqueItemNonPool)uniqueitem).getWearerEmployment());
        //update UniqueItem substitute, if there is
        updateUniqueItemSubstitute(uniqueitem);
    }

    /**
     * Credit runs before createOrUpdateWearerInventory, so it reads the loss-charge fields of the
     * wearer inventory and fixed info before that call rewrites the inventory.
     */
    public void createOrUpdateWearerInvAndInvCredit(UniqueItem uniqueitem,
            ProductListPerCustomer plpc, int action, Date currentDate)
            throws ServerArchipelException
    {
        createOrUpdateWearerInventoryCredit(uniqueitem, currentDate);
        createOrUpdateWearerInventory(uniqueitem, plpc, action, currentDate);
    }

    private void updateUniqueItemSubstitute(UniqueItem uniqueitem) throws ServerArchipelException
    {
        //reset the substitute fields
        if (uniqueitem.getSubstituteProduct() != null
                || uniqueitem.getSubstituteSizeDefinition() != null)
        {
            //update the substituteQuantity field(+1) for WorkOrderLine
            if (uniqueitem.getSubstituteWorkOrderLine() != null)
            {
                pdWorkOrderLine.updateSubstituteQuantity(uniqueitem.getSubstituteWorkOrderLine()
                        .getID(), 1);
            }

            uniqueitem.setSubstituteProduct(null);
            uniqueitem.setSubstituteSizeDefinition(null);
            uniqueitem.setSubstituteWorkOrderLine(null);
        }
    }

    private void createDestWearerInvForProductConversionLine(UniqueItem uniqueitem,
            ProductListPerCustomer plpc, int action) throws ServerArchipelException
    {
        //if garment has to be proceeded
        //and garment has to be converted for the customer
        //and the garment is not a freeExtraGarment
        if (hasCustomerConversionProduct && !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment()
                && action == 2)
        {
            //check if there is a productConversionLine to convert from this product
            ProductConversionLine conversionLine = pdProductConversionLine
                    .getProductLineToConvertTo(plpc.getID(), -1L);

            //if so
            if (conversionLine != null)
            {
                //validate the destinationPlpc on its active dates
                pdProductListPerCustomer.loadInfo(conversionLine.getDestinationPLPC());

                // The destination list entry is checked against today's system date, not
                // currentDate, so its active range decides by wall-clock time.
                if(conversionLine.getDestinationPLPC().isActive(new Date(System.currentTimeMillis())))
                {
                    //get sizeDefinition to convert to for the product-conversion and the garment size
                    long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(
                            conversionLine.getProductConversion().getID(), uniqueitem
                                    .getSizeDefinition().getID(), -1L);

                    //Load destination wearerInventory if already exists for the person
                    //who is wearing the garment
                    WearerInventory destWi = pdWearerInventory.getWearerInventory(
                            ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID(), conversionLine.getDestinationPLPC()
                                    .getProduct().getID(), sizeToConvertTo);

                    //If the wearerInventory doesn't exists for the person
                    //wearing the garment, create the wearer inventory
                    if (destWi == null)
                    {
                        // The new destination record copies the garment's own wearer inventory and
                        // then clears quantities and return counters, so it begins empty but keeps
                        // the copied wearer fields. It stays active from the conversion start date
                        // until the maximum date.
                        destWi = ((UniqueItemNonPool)uniqueitem).getWearerInventory().makeCopy();
                        destWi.setProduct(conversionLine.getDestinationPLPC().getProduct());
                        destWi.setSizeDefinition(new SizeDefinition(sizeToConvertTo));
                        destWi.setMaxInventory(0);
                        destWi.setCircInventory(0);
                        destWi.setChangesPerWeek(0);
                        destWi.setDateActive(conversionLine.getProductConversion().getStartDate());
                        destWi.setDateInActive(ABSUtil.getABSMaxDate());
                        destWi.setReturnedQty(0);
                        destWi.setQtyToBeReturnedDecreaseMax(0);
                        destWi.setQtyToBeReturnedReplacement(0);
                        pdWearerInventory.create(destWi);
                    }
                }
            }
        }
    }

    //update the WearerInventory for the returned garment
    //using the automatic flags set on the garment
    private void updateWearerInventoryForReturnToStock(UniqueItem uniqueitem, int action)
            throws ServerArchipelException
    {
        Flag flagReplacement = getAutomaticFlag(4);
        Flag flagDecrease = getAutomaticFlag(7);
        Flag flagAutoDecrease = getAutomaticFlag(16);
        // Each automatic flag counts only when it is configured and a UniqueItemFlag with its ID
        // is among the item's loaded flags. A null list or an absent flag gives false.
        ArrayList flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);

        pdWearerInventory.updateWearerInventoryForReturnToStock(
                uniqueitem.getID(),
                flagReplacement != null && flags != null
                        && flags.contains(new UniqueItemFlag(flagReplacement.getID())),
                flagDecrease != null && flags != null
                        && flags.contains(new UniqueItemFlag(flagDecrease.getID())),
                flagAutoDecrease != null && flags != null
                        && flags.contains(new UniqueItemFlag(flagAutoDecrease.getID())),
                action == 2);
    }

    private void createOrUpdateWearerInventoryCredit(UniqueItem uniqueitem, Date currentDate)
            throws ServerArchipelException
    {
        Date lossChargeDate = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getLossChargeDate();
        InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool)uniqueitem).getWearerInventory()
                .getLossChargeInvoiceLine();

        Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
        InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo()
                .getLossChargeInvoiceLine();

        Date invoiceDate = null;
        int weeksGracePeriod = getWeeksLossGracePeriod();

        // The wearer inventory's loss-charge invoice line wins; the unique item's fixed-info line
        // is only looked at when the first is null or has an ID of 0 or less. invoiceDate stays
        // null when neither has a positive ID.
        if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
            invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
        } else if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() > 0) {
            invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
        }

        //current uniqueitem is charged for loss and the date of losscharge (+grace period)
        //is compared with the current date
        //if there was no grace period (so weeksGracePeriod == 0) there is no credit
        if (((UniqueItemNonPool)uniqueitem).isChargedForLoss()
                && weeksGracePeriod > 0
                && (lossChargeInvoiceLine != null
                && lossChargeInvoiceLine.getID() != 0
                && (lossChargeDate == null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, weeksGracePeriod*7),
                currentDate) >= 0
                || lossChargeDate != null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, weeksGracePeriod*7),
                currentDate) >= 0) || lossChargeInvoiceLineUI != null
                && lossChargeInvoiceLineUI.getID() != 0
                && (lossChargeDateUI == null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, weeksGracePeriod*7),
                currentDate) >= 0
                || lossChargeDateUI != null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDateUI,
                weeksGracePeriod*7), currentDate) >= 0)))
        {
            long wicID = createUpdateWearerInventoryCredit(uniqueitem,
                    ((UniqueItemNonPool)uniqueitem).getWearerInventory(),
                    ((UniqueItemNonPool)uniqueitem).isFreeExtraGarment(), 1, 0);
            // The new credit ID is kept on the fixed info, linking the item to the credit just
            // made.
            uniqueitem.getUniqueItemFixedInfo().setWearerInventoryCreditID(wicID);
        }
    }

    /**
     * The short overloads pass forReturnToStock false, no reason code, invoice header -1, no
     * budget transaction, no plpc and -1 for action and transaction type.
     */
    public void ragUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags)
            throws ServerArchipelException
    {
        ragUniqueItem(false, false, uniqueitem, prevSize, enteredPercentage, calculatedPercentage,
                normLifeTime, ragReason, prevQuality, scanFlags, null, -1L, false, null, -1, -1);
    }

    public void ragUniqueItem(boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags)
            throws ServerArchipelException
    {
        ragUniqueItem(false, forRagBatch, uniqueitem, prevSize, enteredPercentage,
                calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1L,
                false, null, -1, -1);
    }

    public void ragUniqueItem(boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags,
            ReasonCode reasonCode) throws ServerArchipelException
    {
        ragUniqueItem(false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason,
                prevQuality, scanFlags, reasonCode, -1L, false, null, -1, -1);
    }

    public void ragUniqueItem(boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags,
            ReasonCode reasonCode, long invoiceHeaderID) throws ServerArchipelException
    {
        ragUniqueItem(false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason,
                prevQuality, scanFlags, reasonCode, invoiceHeaderID, false, null, -1, -1);
    }


    public void ragUniqueItem(boolean forReturnToStock, boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags,
            ReasonCode reasonCode, long invoiceHeaderID, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc,
            int action, int transactionType)
            throws ServerArchipelException
    {
        // -1L is passed for the extra long argument of the full overload.
        ragUniqueItem(forReturnToStock, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason,
                prevQuality, scanFlags, reasonCode, invoiceHeaderID, createWearerGarmBudgetTrans,
                plpc, action, -1L, transactionType);
    }

    /**
     * Takes a unique item out of circulation. It records a RaggedItem, a scan, the
     * out-of-circulation history and, when the module is active, a residual value history row, and
     * then removes the unique item itself. The ragged item, OR pack rag contents and scan are all
     * written after the item's state has been copied into them, so most of the order below exists
     * to read the item before pdUniqueItem.remove deletes it.
     */
    public void ragUniqueItem(
            final boolean forReturnToStock,
            final boolean forRagBatch,
            final UniqueItem uniqueitem,
            final SizeDefinition prevSize,
            final double enteredPercentage,
            final double calculatedPercentage,
            final int normLifeTime,
            final RagReason ragReason,
            final QualityGrade prevQuality,
            final ArrayList scanFlags,
            final ReasonCode reasonCode,
            final long invoiceHeaderID,
            final boolean createWearerGarmBudgetTrans,
            final ProductListPerCustomer plpc,
            final int action,
            final long workOrderReplacementID,
            final int transactionType) throws ServerArchipelException {

        // EUT database only: a delivery scan is created first, and the same flag is passed to the
        // delivery scan cleanup near the end of this method.
        boolean isCustomerEUT = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("EUT");
        boolean isCustomerOwned = false;

        if (isCustomerEUT) {
            this.createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);
        }

        pdUniqueItem.updateORPackStatus(uniqueitem);

        // The previous status and stay are captured before any change. The transaction type
        // choice, the wearer inventory test and the return rent rules below all read
        // getPrevStatus.
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setPrevStay(uniqueitem.getStay());

        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        boolean hasBundleSort = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "BUNDLESORT");
        boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        boolean hasCleanroomBatches = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");

        IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.setPlantProcess(plantProcess);

        Date currentDate = new Date(System.currentTimeMillis());
        boolean pool = (uniqueitem.getPoolItem() == 1);

        int weeksGracePeriod = getWeeksLossGracePeriod();

        // The OR pack contents are read now because they are copied to rag contents and then
        // deleted further down. Reading them after that delete would find nothing.
        ArrayList<UniqueORPackUniqueContents> alUOPC = pdUniqueORPackUniqueContents.getUniqueORPackUniqueContentsForUniqueItem(uniqueitem.getID());

        RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);
        // An explicit replacement work order ID wins. Otherwise the ID comes from the item's own
        // replacement work order, and it is cleared when there is none.
        if (workOrderReplacementID > 0) {
            rag.setReplacementWorkOrderID(workOrderReplacementID);
        } else {
            if (uniqueitem.getReplacementWorkOrder() != null) {
                rag.setReplacementWorkOrderID(uniqueitem.getReplacementWorkOrder().getID());
            } else {
                rag.setReplacementWorkOrderID(null);
            }
        }
        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                rag.setGarmSequenceNumber(((UniqueItemNonPool) uniqueitem).getGarmentSequenceNumber());
            }
        }

        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                // A non-pool item takes its wearer employment and that employment's distribution
                // point. A pool item has no wearer and keeps only its own distribution point, if
                // it has one.
                rag.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
                rag.setDistributionPointLink(new DistributionPointLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint().getID()));
            }
        } else {
            rag.setWearerEmploymentLink(null);
            if (uniqueitem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    rag.setDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
                }
            }
        }
        // Days in circulation is the total from earlier issues plus the days since the last issue.
        // For example, 120 earlier days plus 30 days since the last issue gives 150.
        rag.setDaysInCirculation(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));
        rag.setDaysInStock(uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious());

        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                rag.setLastWearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getLastWearerEmploymentLink());
            }
        } else {
            if (uniqueitem instanceof UniqueItemPool) {
                if (uniqueitem.getLastDistributionPoint() != null) {
                    rag.setLastDistributionPointLink(((UniqueItemPool) uniqueitem).getLastDistributionPointLink());
                }
            }
        }
        if (reasonCode != null) {
            uniqueitem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
        }
        // A reason code that was passed in also overwrites the one stored on the fixed info.
        // Without one, the stored code is used for both the rag and the scan.
        rag.setReasonCode(reasonCode == null ? uniqueitem.getUniqueItemFixedInfo().getReasonCode() : reasonCode);

        // look up the price to compute the residual value
        GenericPrice price = null;
        ArrayList resV = null;
        // The price is only looked up for customer items without lease weeks. Leased items take
        // their stored residual value amount instead.
        if (uniqueitem.getCustomer() != null && uniqueitem.getLeaseWeeks() == null) {

            try {
                // 3 is the price type used for both the price list lookup and findPrice below.
                ArrayList prices = pdPrices.getAllActivePriceLists(uniqueitem.getCustomer(), 3, currentDate, true);
                ProductListPerCustomer myPlpc = new ProductListPerCustomer();
                myPlpc.setCustomerID(uniqueitem.getCustomer().getID());
                myPlpc.setProduct(uniqueitem.getProduct());
                myPlpc.setSizeDefinition(uniqueitem.getSizeDefinition());
                myPlpc.setFinishingMethod(uniqueitem.getFinishingMethod());

                if (uniqueitem instanceof UniqueItemNonPool) {
                    if (((UniqueItemNonPool) uniqueitem).getWearerInventory() != null) {
                        WearerInventory wearerInv = ((UniqueItemNonPool) uniqueitem).getWearerInventory();
                        pdWearerInventory.load(wearerInv);
                        // For a non-pool item, the wearer inventory's product and size replace the
                        // item's own for the price lookup.
                        myPlpc.setProduct(wearerInv.getProduct());
                        myPlpc.setSizeDefinition(wearerInv.getSizeDefinition());
                    }
                }
                price = pdPrices.findPrice(3, prices, myPlpc, currentDate);
                if (price != null) {
                    // The residual value is the price times the entered percentage. For example, a
                    // price of 40.00 at 25 percent gives 10.00, which is then rounded to the
                    // currency's decimals when a currency is known.
                    double residualValue = (price.getPrice() * enteredPercentage) / 100;
                    if (uniqueitem.getUniqueItemFixedInfo() != null
                            && uniqueitem.getUniqueItemFixedInfo().getCurrency() != null) {
                        residualValue = ABSUtil.round(residualValue, uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals());
                    }
                    rag.setResidualValue(residualValue);
                }

                // When residual value history is active, the scheme calculation overrides the
                // simple percentage value set above. resV index 0 holds the amount and index 1
                // holds the percentage, which is used for calculation basis 3. If no price was
                // found, the calculation runs with a price of 0.
                if (hasResidualValueHistory) {
                    // Also fill the myPlpc object with the Residual Value Scheme ID that was found
                    long resValueSchemeID = pdProductListPerCustomer.getResidualValueSchemeID(myPlpc.getCustomer().getID(),
                            myPlpc.getProduct().getID(), myPlpc.getSizeDefinition().getID(), myPlpc.getFinishingMethod().getID());
                    myPlpc.setResidualValueScheme(new ResidualValueScheme(resValueSchemeID));
                    resV = calculateResidualValue(myPlpc, uniqueitem, price != null ? price.getPrice() : 0);
                    rag.setResidualValue((Double) resV.get(0));
                }

            } catch (Exception e) {
                // Any failure in the price or scheme lookup is handled here, and the rag continues
                // without a residual value.
                ExceptionHandlerServer.handle(e);
            }
        } else {
            if (uniqueitem.getLeaseWeeks() != null) {
                rag.setResidualValue(uniqueitem.getResidualValueAmount());
            }
        }
        rag.setHistReplacementPriceFirstUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
        rag.setHistReplacementPriceLastUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse());
        rag.setResidualValuePercentage(enteredPercentage);

        // Leased items are always charged. Other items are not charged when neither reason charges
        // a residual value, when the item is customer owned, or when grading charges apply to new
        // items only and the item was not new.
        if (uniqueitem.getLeaseWeeks() != null) {
            rag.setResValueCharged(1);
        } else {
            if ((!rag.getReasonCode().isChargeResidualValue() && !ragReason.isChargeResidualValue())
                    || uniqueitem.isCustomerOwned()
                    || (getChargeResValueForGrade() != 0 && plpc.isChargeResValueNewOnly() && !prevQuality.isNewGarment())) {
                rag.setResValueCharged(0);
            } else {
                rag.setResValueCharged(1);
            }
        }

        long transactionTypeID;
        if (!forRagBatch) {
            // Status "70" as the previous status selects a separate transaction type, and a rag
            // batch uses its own pair of types. A plant process overrides the result with 45
            // below.
            if ((uniqueitem.getPrevStatus() != null) && ("70".equals(uniqueitem.getPrevStatus().getCode()))) {
                transactionTypeID = 47L;
            } else {
                transactionTypeID = 42L;
            }
        } else {
            if ((uniqueitem.getPrevStatus() != null) && ("70".equals(uniqueitem.getPrevStatus().getCode()))) {
                transactionTypeID = 48L;
            } else {
                transactionTypeID = 43L;
            }
        }

        // now create the scan
        Scan scan;
        if (plantProcess != null) {
            transactionTypeID = 45L;
        }
        if (plantProcess == null) {
            scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
        } else {
            // A plant process scan has no user session, so the business unit is taken from the
            // item.
            scan = uniqueitem.makeScan(null, transactionTypeID);
            scan.setBusinessUnit(uniqueitem.getBusinessUnit());
        }
        if (!forRagBatch) {
            scan.setIssueDate(null);
        } else {
            scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", getSession().getLocale())));
        }
        scan.setDaysLate(0);
        // use the selected reason code if there is one
        scan.setReasonCode(reasonCode == null ? uniqueitem.getUniqueItemFixedInfo().getReasonCode() : reasonCode);
        scan.setRoute(null);
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());
        // This loads flagOptionsPerDialog, which the next call reads for the ReturnToStock dialog.
        getFlagsForMultipleDialogs();
        updateFlagsList(uniqueitem, scanFlags, flagOptionsPerDialog.get("ReturnToStock"));
        scan.setAllFlags(scanFlags);

        if (uniqueitem.getCustomer() != null) {
            // The customer currency is refreshed here before the history is built from the item.
            uniqueitem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
        }

        OutOfCirculationHistory history = null;

        // Out of circulation history
        history = makeOutOfCirculationHistory(getSession(), uniqueitem, ragReason, enteredPercentage, calculatedPercentage, normLifeTime, price, prevSize,
                forRagBatch, pool, rag.getResidualValue(), plpc, prevQuality);

        // use the amount from the residual value scheme calculation
        if (hasResidualValueHistory && resV != null) {
            history.setAmount((Double) resV.get(0));
        }
        // The null check only guards the null case. Note that history is already dereferenced
        // above when residual value history is active.
        if (history != null) {
            history.setQualityGrade(null);
            if (invoiceHeaderID != -1) {
                history.setInvoiceHeaderID(invoiceHeaderID);
            }
            // Plant process rags record zero percentages in the history.
            if (plantProcess != null) {
                history.setTheoreticalPercentage(0);
                history.setEnteredPercentage(0);
                history.setToBeChargePercentage(0);
            }
        }

        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                Flag flagReplacement = getAutomaticFlag(4);
                Flag flagDecrease = getAutomaticFlag(7);
                Flag flagAutoDecrease = getAutomaticFlag(16);

                ArrayList activeFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);
                ArrayList allFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);

                // A non-pool item assumes a wearer inventory exists. Its loss charge fields are
                // checked before the unique item fixed info copies.
                Date lossChargeDate = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate();
                InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeInvoiceLine();
                Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
                InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
                Date invoiceDate = null;
                if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
                    invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
                } else if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() > 0) {
                    invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
                }
                // ROUTERETURNITEMREDUCTION decides for which statuses the wearer inventory is still updated here
                int settingRouteReturnReduction = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");
                if (uniqueitem.getPrevStatus() == null
                        || (settingRouteReturnReduction == 1 && uniqueitem.getStatus() != null && !"80".equals(uniqueitem.getStatus().getCode()))
                        || (settingRouteReturnReduction == 0 && uniqueitem.getPrevStatus() != null
                        && !"70".equals(uniqueitem.getPrevStatus().getCode()) && !"25".equals(uniqueitem.getPrevStatus().getCode()))) {
                    // credit the wearer inventory while the loss charge is still within the grace period
                    if (((UniqueItemNonPool) uniqueitem).isChargedForLoss() && weeksGracePeriod > 0
                            && ((lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0
                            && ((lossChargeDate == null && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate)) >= 0)
                            || (lossChargeDate != null
                            && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0
                            )))) || (lossChargeInvoiceLineUI != null
                            && lossChargeInvoiceLineUI.getID() != 0
                            && ((lossChargeDateUI == null && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate)) >= 0)
                            || (lossChargeDateUI != null
                            && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDateUI, 7 * weeksGracePeriod), currentDate) >= 0
                            )))))) {

                        long wicID = createUpdateWearerInventoryCredit(uniqueitem, ((UniqueItemNonPool) uniqueitem).getWearerInventory(), ((UniqueItemNonPool) uniqueitem).isFreeExtraGarment(),
                                1, 0);
                        // Only return to stock links the credit, and the item's loss charge line,
                        // onto the rag.
                        if (forReturnToStock) {
                            if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() != 0) {
                                rag.setLossChargeInvoiceLineID(lossChargeInvoiceLineUI.getID());
                            }
                            rag.setWearerInventoryCreditID(wicID);
                        }
                    }

                    // Replacement is tested against all flags, including inactive ones, while the
                    // two decrease flags count only when active. action == 2 is passed through as
                    // the last argument.
                    pdWearerInventory.updateWearerInventoryForReturnToStock(uniqueitem.getID(),
                            flagReplacement != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagReplacement.getID())),
                            flagDecrease != null && activeFlags != null && activeFlags.contains(new UniqueItemFlag(flagDecrease.getID())),
                            flagAutoDecrease != null && activeFlags != null && activeFlags.contains(new UniqueItemFlag(flagAutoDecrease.getID())), action == 2);

                    disconnectLocker(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                }
                contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);
                this.updateUniqueItemSubstitute(uniqueitem);
            }
        }

        if (hasBundleSort && pool) {
            pdBundleSortBox.deleteBundleSortBoxContentForRag(uniqueitem.getID());
        }
        // The rag must exist before the OR pack rag contents that reference it are created.
        pdRaggedItem.create(rag);

        if (alUOPC != null) {
            Iterator it = alUOPC.iterator();
            while (it.hasNext()) {
                UniqueORPackUniqueContents uopuc = (UniqueORPackUniqueContents) it.next();
                UniqueORPackRagContents uoprc = new UniqueORPackRagContents(uopuc.getID());
                uoprc.setRaggedItem(rag);
                uoprc.setUniqueORPackContents(uopuc.getUniqueORPackContents());
                pdUniqueORPackRagContents.create(uoprc);
            }
        }

        pdUniqueORPackUniqueContents.deleteUniqueORPackUniqueContents(uniqueitem.getID());

        // When the item is still linked, isUniqueItemCOG overrides the customer-owned value from
        // the history.
        if (hasVariableServices && history != null) {
            isCustomerOwned = history.isCustomerOwned();
            if (history.getUniqueItem() != null) {
                isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
            }
        }

        // usage service action D
        long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);

        // cleanroom batches
        if (hasCleanroomBatches) {
            this.updateCleanroomBatchContentForUniqueItem(uniqueitem, rag);
        }

        if (forRagBatch) {
            pdUniqueItem.remove(uniqueitem.getID());
        } else {
            // Outside rag batches, the action trigger is switched on only around the remove.
            pdUniqueItem.setActionTrigger(true);
            pdUniqueItem.remove(uniqueitem.getID());
            pdUniqueItem.setActionTrigger(false);
        }
        pdScan.create(scan);
        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

        pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);

        // Without a customer, no out-of-circulation history is stored.
        if (history != null && history.getCustomer() != null) {
            pdOutOfCirculationHistory.create(history);
            if (hasVariableServices && !pool) {
                scanService.createRepairHistoryForVariableServices(true, history, isCustomerOwned);
            }
        }

        if (!pool && plantProcess == null && uniqueitem instanceof UniqueItemNonPool) {
            WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
            pdWearerEmployment.loadRelatedInfo(we);
            if (we.getGarmentDispenser() != null) {
                pdWearerEmployment.createGDTransactionForReturnToStockOrRag(this.getSession().getCurrentBusinessUnit(), we, uniqueitem, prevSize, prevQuality, true);
            }
            if (createWearerGarmBudgetTrans) {
                createWearerBudgetTransaction(uniqueitem, -1, -1, -1, -1, -1, 1);
            }
        } else if (uniqueitem instanceof UniqueItemPool) {
            createGarmentDispenserTransactionWNC(uniqueitem, 22);
        }

        boolean hasRentBasedOnReturnWeeks = false;
        hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();

        boolean settlementActive = false;
        settlementActive = isSettlementActive();

        // Return rent and minimum rent are charged independently, so both can apply. Both require
        // the item to have been issued before today and not to be a free extra garment.
        if (hasRentBasedOnReturnWeeks
                && !settlementActive
                && plpc != null
                && plpc.getCustomer() != null
                && plpc.getCustomer().getAllowChargeReturnRent() == 1
                && plpc.getCustomer().getReturnRentWeeks() > 0
                && !pool
                && uniqueitem instanceof UniqueItemNonPool
                && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
                && (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0)) {
            createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());
        }
        if (hasRentBasedOnReturnWeeks
                && !settlementActive
                && plpc != null
                && plpc.getCustomer() != null
                && plpc.getCustomer().getAllowChargeMinRent() == 1
                && plpc.getCustomer().getMinRentWeeks() > 0
                && !pool
                && uniqueitem instanceof UniqueItemNonPool
                && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
                && (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0)) {
            createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
        }

        if (hasResidualValueHistory) {
            ResidualValueHistory rvh = new ResidualValueHistory();
            rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
            if (uniqueitem.getCustomer() != null) {
                rvh.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
            }
            if (uniqueitem.getDepartment() != null) {
                rvh.setDepartmentLink(new DepartmentLink(uniqueitem.getDepartment().getID()));
            }
            rvh.setDistributionPointLink(new DistributionPointLink(uniqueitem.getDistributionPointID()));
            if (uniqueitem instanceof UniqueItemNonPool) {
                WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
                if (we != null) {
                    rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
                }
            }
            if (uniqueitem.getProduct() != null) {
                rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
            }
            if (uniqueitem.getSizeDefinition() != null) {
                rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
            }
            rvh.setFinishingMethod(uniqueitem.getFinishingMethod());

            long now = System.currentTimeMillis();
            rvh.setCalculationDate(new Timestamp(now));
            if (transactionType == 3) {
                rvh.setTransactionType((byte) 3);
            } else {
                rvh.setTransactionType((byte) 4);
            }
            rvh.setYear(ABSUtil.getYearNumberOfWeek(new Date(now)));
            rvh.setWeek(ABSUtil.getWeekNumber(new Date(now)));

            ResidualValueScheme rvs = plpc != null ? plpc.getResidualValueScheme() : null;

            if (rvs != null) {
                rvh.setResidualValueScheme(rvs);
                pdResidualValueScheme.load(rvs);
                rvh.setResidualValueSchemeCode(rvs.getCode());
                rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
                rvh.setReplacementPriceType((byte) rvs.getReplacementPriceType());

                int age = 0;
                // The age in weeks is rounded up. For example, 150 days / 7 = 21.4, which becomes
                // 22.
                int ageInWeeks = (int) Math.ceil((uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), new Date(System.currentTimeMillis()))) / 7.0);

                // Calculation basis 1 measures age in weeks. Any other basis measures it in total
                // washes.
                if (rvs.getCalculationBasis() == 1) {
                    age = ageInWeeks;
                } else {
                    age = uniqueitem.getWashesTotal();
                }

                rvh.setCalculationBasis(rvs.getCalculationBasis());

                ResValSchemeDefinition def = rvs.getProperDefinition(age);
                if (def != null) {
                    rvh.setResValSchemeDefinition(def);
                    rvh.setDefinitionType((byte) def.getDefinitionType());
                    rvh.setStartRange(def.getRangeStart());
                    rvh.setEndRange(def.getRangeEnd());
                    rvh.setStartPercentage(def.getStartPercentage());
                    rvh.setEndPercentage(def.getEndPercentage());
                    rvh.setFixedPercentage(def.getFixedPercentage());
                }

                double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
                rvh.setReplacementPrice(replacementPrice);

                rvh.setResidualValuePercentage(enteredPercentage);
                rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());

                // history is assumed to be non-null here. resV must be non-null for basis 3, which
                // holds when the scheme lookup above succeeded.
                rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
                if (rvs.getCalculationBasis() == 3) {
                    rvh.setWeeksInCirc(history.getWeeksInUseThisIssue());
                    rvh.setResidualValuePercentage((Double) resV.get(1));
                } else {
                    rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
                }

                rvh.setWeeksOnStock((int) ABSUtil.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious() / 7.0));
                rvh.setWashes(uniqueitem.getWashesTotal());

                pdResidualValueHistory.create(rvh);
            }
        }
    }

    /**
     * This method is used to create a new GDTransaction for the UniqueItemPool parameter passed.
     * First the DistributionPoint of the item is taken; if it has none, its last DistributionPoint
     * link is used. If neither is found, nothing is done. Otherwise the GarmentDispenser for the
     * customer and the DeliveryPoint of that DistributionPoint is looked up. If the customer has a
     * garment dispenser, the item matches its Related_Pool or General_Pool setting and the
     * interfaceType of the GarmentDispenser is 6, the GDTransaction is created, its attributes
     * are assigned from the DistributionPoint and the item, and the method create is called.
     * 
     * @param uniqueItem Instance of UniqueItemPool.
     * @param gdTransactionType int which indicates if the transaction is for CheckIn or CheckOut.
     * @throws ServerArchipelException.
     */
    private void createGarmentDispenserTransactionWNC(UniqueItem uniqueItem, int gdTransactionType) throws ServerArchipelException{
        DistributionPoint dip = null;
        if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
            dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
            // loadRelatedInfo must run before the department and delivery point are read below;
            // the customer ID used for every lookup comes from that loaded data.
            pdDistributionPoint.loadRelatedInfo(dip);
        }
        else if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null){
            // The link only carries an ID, so a DistributionPoint is built from it and its
            // department, customer and delivery point are loaded on the next line before use.
            dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(dip);
        }
        
        // When the item has neither a DistributionPoint nor a last link, no transaction is created
        // and the method returns quietly.
        if(dip != null){
            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dip.getDepartment().getCustomer().getID(), dip.getDeliveryPoint().getID());
            //Checking if customerGarmentDispenser exists, the item is defined as Related_Pool or General_Pool for the found customerGarmentDispenser and the dispenser has interface type 6
            if(pdCustomerGarmentDispenser.existsGarmentDispenserForCustomer(dip.getDepartment().getCustomer().getID()) && ((pdCustomerGarmentDispenser.isRelatedPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() != null) || (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() == null)) && gd.getInterfaceType() == 6){
                // Only the product code and size code are passed to createGDTransaction; the two
                // trailing arguments are passed as null.
                GDTransaction gdTransaction = contractService.createGDTransaction(gdTransactionType, dip.getDepartment().getCustomer(), uniqueItem.getProduct().getCode(),
                        uniqueItem.getSizeDefinition().getCode(), null, null);
                gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                gdTransaction.setGarmentDispenserCode(gd.getCode());
                gdTransaction.setDepartmentNumber(dip.getDepartment().getNumber());
                gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
                gdTransaction.setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                // The quality grade is read through the fixed info, so the item must have fixed
                // info with a grade set.
                gdTransaction.setGradeCode(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getCode());
                gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
                gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
                // The transaction is persisted only after every attribute is set, so the stored
                // record is complete.
                pdGDTransaction.create(gdTransaction);
            }
        }
    }

    /**
     * Overload that forwards all arguments unchanged and passes null for the two extra trailing
     * parameters of the fuller issuePoolItem.
     */
    public ArrayList issuePoolItem(boolean isUniqueItem, boolean isDirectIssue, long workOrderID, long customerID, long productID, long sizeDefID, long finMethodID,
                                    long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID, long codeLabelLayoutID,
                                    long nameLabelLayoutID, ArrayList emblemTemplateLines, Date endDateFullRent, boolean isCustomerOwned, boolean isCustomerRelated,
                                    BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long nameLabelPrinterID, long uniqueItemID,
                                    boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem, double replacementPrice,
                                    boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, int qtyToIssue, WorkOrderLine workOrderLine, DistributionPoint dip,
                                    boolean itemWillBeSold) throws Exception{
        return issuePoolItem(isUniqueItem, isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID, reasonCodeID,
                                    requestedQualityGradeID, issuedQualityGradeID, primaryID, codeLabelLayoutID, nameLabelLayoutID, emblemTemplateLines,
                                    endDateFullRent, isCustomerOwned, isCustomerRelated, bu, supplier, codeLabelPrinterID, nameLabelPrinterID,
                                    uniqueItemID, calledFromReceiveItemsFromPO, purchaseOrderLine, issueAsLeaseItem, replacementPrice, putMissingFlag,
                                    missingFlagDate, missingFlagRemark, qtyToIssue, workOrderLine, dip, itemWillBeSold, null, null);
    }

	/**
	 * Issues one item into circulation as a pool item and returns a list. The list always holds
	 * the unique item first, then the print queue record when a code label was queued. With
	 * isDirectIssue or uniqueItemID == -1 a new item is created; otherwise the existing item
	 * uniqueItemID is loaded and reissued. wol is dereferenced unconditionally for the emblem
	 * update, so it must not be null.
	 */
	public ArrayList issuePoolItem(boolean isUniqueItem, boolean isDirectIssue, long workOrderID, long customerID,
			long productID, long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID,
			long issuedQualityGradeID, String primaryID, long codeLabelLayoutID, long nameLabelLayoutID,
			ArrayList emblemTemplateLines, Date endDateFullRent, boolean isCustomerOwned, boolean isCustomerRelated,
			BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long nameLabelPrinterID, long uniqueItemID,
			boolean calledFromReceiveItemsFromPO, PurchaseOrderLine pol, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, Date flagDate, String flagRemark, int qtyToIssue,
			WorkOrderLine wol, DistributionPoint dip, boolean chargeable, String secondaryID, long[] fabricChargeIDs)
			throws Exception {

		UniqueItem uniqueItem;
		GDTransaction gdt;
		Scan scan = null;
		StockReservationPerGrade srg;
		QualityGrade originalQualityGrade, newQualityGrade;

		Timestamp sysTimeStamp = new Timestamp(System.currentTimeMillis());
		Date todayDate = new Date(System.currentTimeMillis());

		// UI['20']; ST['10'] - default status and stay for issued unique items
		Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale()));
		Stay stayInStock = new Stay(AppServer.getInstance().getStayID(1, 10, getSession().getLocale()));

		long prevQualityGradeID = -1L;
		long prevStockRoomLocationID = -1L;
		long prevStockRoomID = -1L;

		long webServiceTransactionID = -1;
		// For a new item this holds the requested owned flag. For a reissue it is overwritten with
		// the owned flag the item had before this issue, which later drives the sales history
		// status.
		boolean saveCoGUnique = isCustomerOwned;
		// Direct issue always creates a new item, even when uniqueItemID is set. Later branches on
		// isDirectIssue and uniqueItemID rely on this split.
		if (isDirectIssue || uniqueItemID == -1l) {
			// new unique item
			uniqueItem = new UniqueItemPool(-1);
			uniqueItem.setBusinessUnit(bu);
			uniqueItem.setPrimaryID(primaryID);
			// assign primary ID also as secondary ID when configured for the business unit
			if (scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(), 1,
					uniqueItem.getPrimaryID())) {
				uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
			}
			// a secondary ID received with the request takes precedence
			if (secondaryID != null) {
				uniqueItem.setSecondaryID(secondaryID);
			}
			uniqueItem.setIdCodeSequenceNumber(1);
			// update status and statusChangeDate
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(sysTimeStamp);
			// update stay and stayChangeDate
			uniqueItem.setStay(stayInStock);
			uniqueItem.setStayChangeDate(sysTimeStamp);
			// update last scan date
			uniqueItem.setLastScanDate(sysTimeStamp);
			// update item info update date
			uniqueItem.setItemInfoUpdateDate(todayDate);
			// product
			uniqueItem.setProduct(new Product(productID));
			// size
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeDefID));
			// finishing method
			uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
			// update pool item
			uniqueItem.setPoolItem(1); // '1': unique item that was made 'into' a pool item
			// update customer owned status
			uniqueItem.setCustomerOwned(isCustomerOwned);
			// update related customer
			if (customerID != -1) {
				// relate to the master account when the customer belongs to one
				long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id",
						customerID);
				int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated",
						customerID);
				// The item is related to the master account only when the customer has a different
				// master account and customerrelated is 3. Otherwise the customer itself is the
				// related customer.
				if (masterAccount_id != customerID && customerRelatedType == 3) {
					uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
				} else {
					uniqueItem.setRelatedCustomer(new Customer(customerID));
				}

			} else {
				// no customer: reset related customer
				uniqueItem.setRelatedCustomer(null);
			}
			// update delivery from stock
			uniqueItem.setDeliveryFromStock(false);
			// update start rent when
			uniqueItem.setStartRentFrom(1);

			// -- UNIQUE ITEM FIXED INFO --
			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
			uniqueItemFixedInfo.setPurchaseDate(todayDate);
			uniqueItemFixedInfo.setFirstIssueDate(todayDate);
			uniqueItemFixedInfo.setLastIssueDate(todayDate);
			uniqueItemFixedInfo.setNumberOfIssues(1);
			uniqueItemFixedInfo.setEndDateFullRent(endDateFullRent);
			uniqueItemFixedInfo.setQualityGrade(new QualityGrade(issuedQualityGradeID));

			// currency of the supplier, otherwise of the business unit's country
			Currency currency = null;
			if (supplier != null) {
				currency = supplier.getCurrency();
			} else {
				// Without a supplier the currency comes from the business unit's country, so bu
				// must not be null here.
				currency = new Currency(pdCountry.getCurrencyIdForCountry(pdBusinessUnit.getCountryIDFromBU(bu.getID())));
			}

			// Outside PO receipt, purchase info is looked up. Lookup failures are only handled and
			// logged, so the item is still created with whatever price the fixed info holds.
			if (!calledFromReceiveItemsFromPO) {
				// valuation for FIFO
				if (AppServer.getInstance().hasModule("FIFOVALUATION")
						&& uniqueItem.getProduct().isRecordPassiveStock()
						&& uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {

					try {
						if (isDirectIssue) {
							pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, -1,
									uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
									new Date(System.currentTimeMillis()));
						} else {
							// getIssuedByWorkOrder is read before setIssuedByWorkOrder further
							// down, so on a fresh fixed info this work order comes from the
							// object's own state, not from workOrderID.
							WorkOrder workOrder = uniqueItemFixedInfo.getIssuedByWorkOrder();
							pdWorkOrder.loadInfo(workOrder);
							pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo,
									workOrder.getProcessingStockRoom().getID(), uniqueItem.getProduct().getID(),
									uniqueItem.getSizeDefinition().getID(),
									uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
						}
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}

				} else {

					// Falls back to the work order line price only when no price is set yet. This
					// needs a non-null wol.
					if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {

						try {
							pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, wol.getID(),
									new Date(System.currentTimeMillis()));
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}
					}
				}
			} else {
				// purchase info from the purchase order
				uniqueItemFixedInfo.setSupplier(pol != null && pol.getPurchaseOrderHeader() != null
						? pol.getPurchaseOrderHeader().getSupplier()
						: supplier);
				uniqueItemFixedInfo.setCurrency(pol != null && pol.getPurchaseOrderHeader() != null
						? pol.getPurchaseOrderHeader().getCurrency()
						: currency);
				// Without a purchase order line the price is 0.0; supplier and currency then fall
				// back to the arguments.
				uniqueItemFixedInfo.setPurchasePrice(pol != null ? pol.getPurchasePrice() : 0.0);
			}
			// update WorkOrder
			uniqueItemFixedInfo.setIssuedByWorkOrder(new WorkOrder(workOrderID));
			// update Reason Code
			uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
			uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

			// update LeaseWeeks and Residual Value
			if (issueAsLeaseItem) {
				uniqueItem.setLeaseWeeks(0);
				uniqueItem.setReplacementPrice(replacementPrice);
				uniqueItem.setResidualValueAmount(replacementPrice);
				uniqueItem.setResidualValue(100.0); // 100%
			} else {
				uniqueItem.setResidualValue(0.0);
			}
			// update unique item pool. Set distributionPointID
			((UniqueItemPool) uniqueItem).setDistributionPoint(dip);

			// add the new unique item
			long newID = pdUniqueItem.create(uniqueItem);

			// An empty secondary ID is not registered, only a non-empty one.
			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().equals("")) {
				pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(),
						uniqueItem.getBusinessUnit().getID());
			}
			// INSERT TRANSACTION
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);

			// 20 marks a new item and 22 a reissue; the scan record is typed from these.
			long transactionTypeID = 20; // inventory transaction type '20': new item

			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

		} else {
			// -----------------------------------------------------
			// Issue unique item from the pool
			// -----------------------------------------------------
			uniqueItem = new UniqueItemPool(uniqueItemID);
			// Loading replaces the object's fields, so every update below must come after this
			// call.
			pdUniqueItem.load(uniqueItem);

			if (pol != null && pol.getID() > 0) {
				pdPurchaseOrderLine.load(pol);
			}

			// before update
			Stay previousUniqueItemStay = uniqueItem.getStay();

			// update prev status and prev stay
			uniqueItem.setPrevStatus(uniqueItem.getStatus());
			uniqueItem.setPrevStay(uniqueItem.getStay());
			// update status and statusChangeDate
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(sysTimeStamp);
			// update secondaryID
			if (secondaryID != null) {
				uniqueItem.setSecondaryID(secondaryID);
			}
			// update stay change date
			if (uniqueItem.getStay() == null || uniqueItem.getStay().getID() != stayInStock.getID())
				uniqueItem.setStayChangeDate(sysTimeStamp);
			// update stay
			uniqueItem.setStay(stayInStock);
			// update finishing method
			uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
			// update pool item
			uniqueItem.setPoolItem(1); // '1': unique item that was made 'into' a pool item

			// keep the previous customer owned status
			saveCoGUnique = uniqueItem.isCustomerOwned();
			// update customer owned status
			uniqueItem.setCustomerOwned(isCustomerOwned);
			// update related customer
			if (customerID != -1) {
				// relate to the master account when the customer belongs to one
				long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id",
						customerID);
				int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated",
						customerID);
				if (masterAccount_id != customerID && customerRelatedType == 3) {
					uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
				} else {
					uniqueItem.setRelatedCustomer(new Customer(customerID));
				}

			} else {
				// no customer: reset related customer
				uniqueItem.setRelatedCustomer(null);
			}
			// update delivery from stock
			uniqueItem.setDeliveryFromStock(false);
			// update start rent when
			uniqueItem.setStartRentFrom(1);

			// -- UNIQUE ITEM FIXED INFO --
			// update first issue date if not set yet
			if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null)
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(todayDate);
			// update last issue date
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(todayDate);
			// update number of issues
			uniqueItem.getUniqueItemFixedInfo()
					.setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
			// update end date full rent
			uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
			// remember the previous quality grade and set the issued one
			originalQualityGrade = uniqueItem.getUniqueItemFixedInfo().getQualityGrade();
			// Captured before the grade is replaced, so issue history can record the grade the
			// item had in stock. originalQualityGrade must not be null.
			prevQualityGradeID = originalQualityGrade.getID();
			newQualityGrade = new QualityGrade(issuedQualityGradeID);
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(newQualityGrade);
			// update WorkOrder
			uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
			// update Reason Code
			uniqueItem.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));

			// update days in stock reset
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious( //
					uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getNoDaysInBetween( //
							uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), todayDate));

			// if was a temporary ID code assigned, reset now
			uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);

			// remember the previous stock room location and its stock room
			prevStockRoomLocationID = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null
					? uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID()
					: 0;
			if (prevStockRoomLocationID > 0) {
				prevStockRoomID = HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_id", "StockRoom_ID",
						prevStockRoomLocationID);
			}
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);

			// reset billing status
			uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
			uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);

			// update LeaseWeeks and Residual Value
			if (issueAsLeaseItem) {
				// On reissue, lease values are initialised only once; an item that already has
				// lease weeks keeps its lease state.
				if (uniqueItem.getLeaseWeeks() == null) {
					uniqueItem.setLeaseWeeks(0);
					uniqueItem.setReplacementPrice(replacementPrice);
					uniqueItem.setResidualValueAmount(replacementPrice);
					uniqueItem.setResidualValue(100.0); // 100%
				}
			} else {
				uniqueItem.setResidualValue(0.0);
			}
			// update unique item pool. Set distributionPointID
			((UniqueItemPool) uniqueItem).setDistributionPoint(dip);
			// PO
			if (pol != null && pol.getID() > 0 && !isDirectIssue) {
				uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(pol.getPurchasePrice());
				if (pol.getQuantityReceived() < pol.getQuantityOrdered()) {
					pol.setQuantityReceived(pol.getQuantityReceived() + 1);
					pdPurchaseOrderLine.store(pol);
				}
			}
			// valuation for FIFO
			UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();

			if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
					&& uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {

				// The FIFO price is looked up only when no price came from the purchase order
				// line.
				if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {

					try {
						pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1,
								uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), uniqueItem.getProduct().getID(),
								uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(),
								new Date(System.currentTimeMillis()));
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				}

			} else {

				if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {

					try {
						pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, wol.getID(),
								new Date(System.currentTimeMillis()));
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				}
			}

			// store pool item
			pdUniqueItem.store(uniqueItem);

			// INSERT TRANSACTION
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

			long transactionTypeID = 22; // inventory transaction type '22': issued item updated

			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
			// The scan keeps the stay from before this update. The item itself now holds the
			// in-stock stay.
			scan.setPrevStay(previousUniqueItemStay);
		}

		// put or not put missing-flag on issued item
		if (putMissingFlag) {
			// 11 selects the automatic flag used for a missing emblem. When no such flag is
			// configured, nothing is stored.
			Flag flagMissingEmblem = getAutomaticFlag(11);
			if (flagMissingEmblem != null) {
				UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, flagDate, flagRemark);
				// 'I' makes storeAll insert this flag. The other flags in the list are passed
				// along as they stand.
				uniqueItemFlag.setDbFlag('I'); // insert
				if (uniqueItem.getAllUniqueItemFlags() == null)
					uniqueItem.setAllUniqueItemFlags(new ArrayList());
				uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
				pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
			}
		}

		// CREATE SCAN RECORD
		pdScan.create(scan);
		// link the web service transaction to the scan
		pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

		// create issue history
		IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), todayDate,
				requestedQualityGradeID, uniqueItem.getRelatedCustomer() == null);

		// For PO receipts the issue history takes the PO's stock room. The direct issue branch
		// below may overwrite it.
		if (calledFromReceiveItemsFromPO && pol != null) {
			issueHistory.setStockRoom(pol.getPurchaseOrderHeader().getStockRoom());
		}

		// STORE ISSUE HISTORY
		issueHistory.setDistributionPoint(dip);
		issueHistory.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
		if (issueHistory.getCustomer() != null) {
			// billing business unit
			issueHistory.setInvoicedBusinessUnit( //
					pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), //
							issueHistory.getProduct().getID(), true, false));
		}

		// For a direct issue, the work order's processing stock room overrides any earlier stock
		// room. Without one, the stock room is cleared.
		if (isDirectIssue && workOrderID != -1) {
			// stock room of the work order
			long stockroomID = pdWorkOrder.getProcessingStockroom(workOrderID);
			if (stockroomID > 0)
				issueHistory.setStockRoom(new StockRoom(stockroomID));
			else
				issueHistory.setStockRoom(null);
		}
		if (isDirectIssue) {
			issueHistory.setOriginalGrade(uniqueItem.getUniqueItemFixedInfo() != null
					? uniqueItem.getUniqueItemFixedInfo().getQualityGrade()
					: null);
			issueHistory.setStockRoomLocation(null);
			// A direct issue counts as taken from non-unique stock only when no existing item ID
			// was given.
			issueHistory.setFromNonUniqueStock(uniqueItemID == -1);
		} else if (uniqueItemID != -1) {

			// stock reservation in the previous stock room
			srg = null;
			try {
				// A failed reservation lookup is only logged, and the issue goes on.
				srg = pdStockReservationPerGrade.getStockReservationPerGrade(prevStockRoomID,
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
						uniqueItem.isCustomerOwned(), isCustomerRelated ? customerID : -1,
						uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae,
						(new StringBuilder()).append("ERR-issueNonPoolUniqueItem-srg:").append(sae.getMessage()).toString());
			}
			// This value is overwritten with null two lines below, so issue history never keeps
			// the reservation's stock definition.
			issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
			issueHistory.setOriginalGrade(prevQualityGradeID > 0 ? new QualityGrade(prevQualityGradeID) : null);
			issueHistory.setOriginalStockDefPerItem(null);
			issueHistory.setStockRoomLocation(
					prevStockRoomLocationID > 0 ? new StockRoomLocation(prevStockRoomLocationID) : null);
			issueHistory.setFromNonUniqueStock(false);
		}
		pdIssueHistory.create(issueHistory);

		// update emblems of the unique item
		updateUIEmblems(emblemTemplateLines, uniqueItem, new Product(productID), issueHistory,
				customerID == -1 ? null : new Customer(customerID), null, null, new ReasonCode(reasonCodeID),
				issueHistory.getIssueStatus(), qtyToIssue, 1, wol.getID());

		// garment sales history only for items that will be sold
		if (chargeable) {
			// A chargeable issue without a distribution point falls back to the customer's first
			// one. This needs uniqueItem.getCustomer() to be non-null.
			if (dip == null) {
				dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uniqueItem.getCustomer().getID());
			}
			// Status 1 marks a sale of an item that was customer owned before this issue; 0 marks
			// any other sale.
			int status = 0;
			if (saveCoGUnique)
				status = 1;
			createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(),
					dip != null ? dip.getDepartment() : null, dip, null, uniqueItem.getProduct(),
					uniqueItem.getSizeDefinition(), new QualityGrade(requestedQualityGradeID),
					customerID != -1, 1, 0.0, calledFromReceiveItemsFromPO ? pol.getPurchaseOrderHeader().getStockRoom()
							: isDirectIssue ? issueHistory.getStockRoom() : null,
					wol, status, new ReasonCode(reasonCodeID));
		}

		// fabric charges
		stockRoomService.createUniqueItemFabricCharges(fabricChargeIDs, uniqueItem.getID());

		// The caller reads the item at index 0 and, when present, the print queue record at index
		// 1.
		ArrayList uniqueItemAndPo = new ArrayList();
		uniqueItemAndPo.add(uniqueItem);

		// add the code label to the print queue
		if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
			IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1,
					codeLabelPrinterID, codeLabelLayoutID, 1, todayDate, 0, false);
			uniqueItemAndPo.add(printQueue);
		}

		// A garment dispenser transaction is created only for a real customer with a dispenser
		// mapping for this product, size and grade. If the customer has no dispenser code, a log
		// entry is written and nothing is created.
		if (customerID > 0) {
			// ================================================
			// *** GARMENT DISPENSER mechanism ***
			// check if customer has relation to GD Transaction (via product, size and grade)
			// if so, check if customer has a garment dispenser
			// if so then create new transaction
			// ================================================
			gdt = pdGDTransaction.loadCodesForGDTransaction(customerID, productID, sizeDefID, issuedQualityGradeID);
			if (gdt != null) {
				// check garment dispenser record customer
				String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, true);
				if (gdCode == null) {
					ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
					ExceptionHandlerServer.addToLog(
							res.getString("msgNoGarmentDispenser") + " " + gdt.getCustomer().getNumber());
				} else {
					// create new GDTransaction record
					GDTransaction gdTransaction = contractService.createGDTransaction(20, //
							new Customer(customerID), //
							gdt.getProductCode(), //
							gdt.getSizeCode(), //
							null, //
							null //
					);
					gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
					gdTransaction.setGarmentDispenserCode(gdCode);
					gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
					gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
					gdTransaction.setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
					gdTransaction.setGradeCode(gdt.getGradeCode());
					gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
					gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
					pdGDTransaction.create(gdTransaction);
				}
			}
		}

		return uniqueItemAndPo;
	}

	/**
	 * Closes out a batch of non-unique items that all belong to the first item's wearer inventory.
	 * Writes two out-of-circulation history records, deletes the items, and updates stock, budget
	 * and wearer inventory. Returns at once on an empty list.
	 */
	public void returnToStockNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long quality_id, boolean customerRelated, int normLifeTime, long stockRoom_id, ArrayList locations, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		Date currentDate = new Date(System.currentTimeMillis());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        int weeksGracePeriod = getWeeksLossGracePeriod();

		int items = nonUniqueItems.size();
	
		// Guard needed because the first item is read next; with nothing to return, no history,
		// stock or inventory change is made.
		if (items < 1) return;

		// Wearer inventory, issue date and charged-for-loss state are taken from the first item
		// only and applied to the whole batch.
		NonUniqueItem nonunique = (NonUniqueItem) nonUniqueItems.get(0);
			
		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);

		// A failure reading the setting is only logged, and the value falls back to 0, so the
		// return still goes through.
		int settingOutOfCircHistOpn = 0;
		try {
			settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant() , "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}
		
		WearerInventory wi = nonunique.getWearerInventory();
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		Date invoiceDate = null;

		// The invoice date is only looked up for a positive line ID; otherwise it stays null.
		if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}

		// Count the free and the replaced items
		// One decrease max item marks the whole return as decrease max
		int freeItems = 0;
		// A replacement or decrease flag counts only once its start date is today or earlier.
		int replaced = 0;
		boolean returnDecreaseMax = false;
		for (Iterator it5 = nonUniqueItems.iterator(); it5.hasNext();) {
			NonUniqueItem nui = (NonUniqueItem) it5.next();
			if (nui.isFreeItem()) freeItems++;

			if (flagReplacement != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagReplacement.getID()) {
						if (ABSUtil.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0) replaced++;
					}
				}
			}
			
			if (flagDecrease != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagDecrease.getID()) {
						if (ABSUtil.compareSQLDates( currentDate, nui.getFlagStartDate()) >= 0) returnDecreaseMax = true;
					}
				}
			}
		}
		
		// based on nonunique.isChargedForLoss() ,  add credit in wearerinventory screen
		boolean incrementReturn = false; 
		if (nonunique.isChargedForLoss()) {

			// A credit is given only when a grace period is set and a loss-charge invoice line
			// exists. The window runs from the loss-charge date if set, else from the invoice
			// date. Example: 2 weeks of grace on a charge dated the 1st covers returns up to the
			// 15th.
			if (weeksGracePeriod > 0  && lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0) {

				// If the loss-charge date is null and the line ID is negative, invoiceDate is
				// still null when it reaches the date addition.
				if (	(lossChargeDate == null 
						&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, (7 * weeksGracePeriod)), currentDate) >= 0))
					||	
						 (lossChargeDate != null
						&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, (7 * weeksGracePeriod)), currentDate) >= 0))){

					// This flag also goes to the final wearer inventory update, so the return
					// count is kept in step with the credit created here.
					incrementReturn = true;
					createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);
				}
			}
		}

		disconnectLocker(new WearerEmployment(weareremployment_id));

		// Create history record for the returned items
		OutOfCirculationHistory history  = new OutOfCirculationHistory();
		history.setProcessBusinessUnit( getSession().getCurrentBusinessUnit());
		history.setForBusinessUnit(new BusinessUnit(customerDefBU_id));
		history.setUniqueItem( null);
		history.setOutOfCircDate( timestamp);
		history.setInCircDate( nonunique.getIssueDate());
		history.setReasonCode(reasonCode);
		
		history.setQuantity(items);

		Calendar calendar = Calendar.getInstance();
		history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Weeks in use are rounded to whole weeks. Example: 10 days gives 10 / 7.0 = 1.43, which
		// rounds to 1.
		history.setWeeksInUseThisIssue((int) ABSUtil.round( (ABSUtil.getDaysBetween( nonunique.getIssueDate(), currentDate) / 7.0),0));
		history.setNormLifeTime(normLifeTime);

		history.setTheoreticalPercentage(calculatedPercentage);
		history.setEnteredPercentage(enteredPercentage);
		history.setToBeChargePercentage(enteredPercentage); // to be charged percentage equals the entered percentage

		history.setCustomer( new Customer(customer_id));
		// Status 1 is written when the reason code has no residual-value charge; status 0 when it
		// has one.
		if (!reasonCode.isChargeResidualValue()) {
			history.setStatus(1);
		} else {
			history.setStatus(0);
		}
		history.setWearerEmployment( new WearerEmployment(weareremployment_id));
		history.setDistributionPoint( new DistributionPoint(dpoint_id));
		history.setProduct( new Product(product_id));
		history.setSizeDefinition( new SizeDefinition(size_id));
		history.setWorkstationCode( getSession().getWorkstationCode());
		history.setCustomerOwned(false);
		history.setCustomerRelated(customerRelated);

		history.setQualityGrade( new QualityGrade(quality_id));
		if (stockRoom_id > 0) {	
			history.setStockRoom( new StockRoom(stockRoom_id));	
		}

		// Charge type 1 is the residual-value record. The same history object is reused below as
		// charge type 2, so this first record must be created before the fields change.
		history.setChargeType(1);
		// Only the first location is recorded on the history.
		if (locations != null && locations.size() > 0) {
			StockRoomLocation srl = (StockRoomLocation) locations.get(0);
			history.setRowCode(srl.getRowCode());
			history.setLocationCode(srl.getLocationCode());
			history.setAreaCode(srl.getAreaCode());
		}
		
		pdOutOfCirculationHistory.create(history);	

		Customer cust = pdCustomer.getCustomerInfo(customer_id);
		
		// second history record for the restocking fee
		boolean chargeCustomer = cust.isChargeRestockingFee();
		// Charge type 2 is the restocking-fee record. It has status 0 only when both the reason
		// code and the customer ask for the fee.
		history.setChargeType(2);
		if (reasonCode.isChargeRestockingFee() && chargeCustomer) {
			history.setStatus(0); 
		} else {
			history.setStatus(1); 
		}

		// no restocking fee to check when a loss charge date is already set
		if (lossChargeDate != null) {
			history.setStatus(1); 
		}

		// Packing note ID -999 is used when the plant setting is 1 or the customer's
		// scans-on-delivery-note value is 8 or more; otherwise -1.
		if (settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8) {
			history.setPackingNoteID(-999L); 
		} else {
			history.setPackingNoteID(-1L); 
		}

		pdOutOfCirculationHistory.create(history);	

		// The repair history for variable services is built from the second, restocking-fee
		// record, because that is the state the object is in here.
		boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		if (hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(false, history, history.isCustomerOwned());
		}

		// Each item carrying a substitute work order line adds 1 to that line's substitute
		// quantity before the item is removed.
		for (Iterator it = nonUniqueItems.iterator(); it.hasNext();) {
			NonUniqueItem nu = (NonUniqueItem) it.next();

			if (nu.getSubstituteWorkOrderLine() != null) {
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			}
			pdNonUniqueItem.remove(nu.getID());
		}

		// Module result 1 only logs an expired-licence message and skips the stock update. Result
		// 2 does nothing. Only result 0 updates passive stock, and only for products that record
		// it.
		int value = ServerMgr.getInstance().hasModule( getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
		switch (value) {
		case 1: 
			Exception e = new Exception("Licence for stockroom has expired !");
			ExceptionHandlerServer.handleWithLogOnly(e, "Licence stockroom");
			break;
		case 2: break;
		case 0: if (pdProduct.isRecordPassiveStock( product_id)) {	
					updateStockQuantityForReturnToStockNonUnique(customerRelated, customer_id, stockRoom_id, product_id, size_id, quality_id, 15, items, reasonCode, locations, -1, "");	
				}
				break;
		}

		// create budget transaction for the returned items
		if (createWearerGarmBudgetTrans) {
			// wi.getFinishingMethod() is dereferenced here, so a budget transaction needs a
			// finishing method on the wearer inventory.
			createWearerBudgetTransaction( null, customer_id, weareremployment_id, product_id, size_id, wi.getFinishingMethod().getID(), items);
		}

		// at the end : update wearerinventory for data fields
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), freeItems, items, replaced, incrementReturn, returnDecreaseMax, (action == 2));

}

	/**
	 * Shorthand that rags outside a batch, with no action code.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragreason, boolean customerRelated, int normLifeTime, boolean createWearerGarmBudgetTrans) throws ServerArchipelException {

		ragNonUniqueItem(nonUniqueItems, product_id, size_id, customer_id, customerDefBU_id, weareremployment_id, dpoint_id, calculatedPercentage, enteredPercentage, reasonCode, ragreason, customerRelated, normLifeTime, false, createWearerGarmBudgetTrans, -1);
	}

	/**
	 * Shorthand that rags outside a batch, with no budget transaction and no action code.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragreason, boolean customerRelated, int normLifeTime) throws ServerArchipelException {

		ragNonUniqueItem(nonUniqueItems, product_id, size_id, customer_id, customerDefBU_id, weareremployment_id, dpoint_id, calculatedPercentage, enteredPercentage, reasonCode, ragreason, customerRelated, normLifeTime, false, false, -1);
	}

	/**
	 * Rags a batch of non-unique items from one wearer inventory. Writes a single charge-type-1
	 * history priced at the replacement value. Unlike the return path, it reads the first item
	 * without checking the list size, so an empty list fails here.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragreason, boolean customerRelated, int normLifeTime, boolean ragInBatch, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {

		Date currentDate = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		int items = nonUniqueItems.size();

		int weeksGracePeriod = getWeeksLossGracePeriod();
		
		NonUniqueItem nonunique = (NonUniqueItem) nonUniqueItems.get(0);

		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);

		int settingOutOfCircHistOpn = 0;
		try {
			settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant() , "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}

		WearerInventory wi = nonunique.getWearerInventory();
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		// If the wearer inventory has no loss-charge invoice line, the one on the first item is
		// used instead.
		if (lossChargeInvoiceLine == null) {
			lossChargeInvoiceLine = nonunique.getLossChargeInvoiceLine();
		}

		Date invoiceDate = null;

		if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}

		// Count the free and the replaced items
		// One decrease max item marks the whole return as decrease max
		int freeItems = 0;
		int replaced = 0;
		boolean returnDecreaseMax = false;
		for (Iterator it2 = nonUniqueItems.iterator(); it2.hasNext();) {
			NonUniqueItem nui = (NonUniqueItem) it2.next();
			if (nui.isFreeItem()) freeItems++;

			if (flagReplacement != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagReplacement.getID()) {
						if (ABSUtil.compareSQLDates( currentDate, nui.getFlagStartDate()) >= 0) replaced++;
					}
				}
			}

			if (flagDecrease != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagDecrease.getID()) {
						if (ABSUtil.compareSQLDates( currentDate, nui.getFlagStartDate()) >= 0) returnDecreaseMax = true;
					}
				}
			}
		}

		// based on nonunique.isChargedForLoss() ,  add credit in wearerinventory screen
		boolean incrementReturn = false; 
		if (nonunique.isChargedForLoss()) {

			if (weeksGracePeriod > 0  && lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0) {

				if (	(lossChargeDate == null 
						&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, (7 * weeksGracePeriod)), currentDate) >= 0))
						||	
						(lossChargeDate != null
								&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, (7 * weeksGracePeriod)), currentDate) >= 0))){

					incrementReturn = true;
					createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);
				}
			}
		}

		disconnectLocker(new WearerEmployment(weareremployment_id));

		// Create history record for the ragged items
		OutOfCirculationHistory history  = new OutOfCirculationHistory();
		// Without a current business unit, the customer's default unit is recorded as the process
		// unit.
		history.setProcessBusinessUnit( getSession().getCurrentBusinessUnit() == null ? new BusinessUnit(customerDefBU_id) :  getSession().getCurrentBusinessUnit());
		history.setForBusinessUnit(new BusinessUnit(customerDefBU_id));
		history.setUniqueItem( null);
		history.setOutOfCircDate( timestamp);
		history.setInCircDate( nonunique.getIssueDate());
		history.setReasonCode(reasonCode);

		history.setQuantity(items);

		Calendar calendar = Calendar.getInstance();
		history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		history.setWeeksInUseThisIssue((int) ABSUtil.round( (ABSUtil.getDaysBetween( nonunique.getIssueDate(), currentDate) / 7.0),0));
		history.setNormLifeTime(normLifeTime);

		history.setTheoreticalPercentage(calculatedPercentage);
		history.setEnteredPercentage(enteredPercentage);
		history.setToBeChargePercentage(enteredPercentage); // to be charged percentage equals the entered percentage

		history.setRagReason( ragreason);
		history.setCustomer( new Customer(customer_id));
		// Status 0 is written if either the reason code or the rag reason asks for a
		// residual-value charge. The rag reason must not be null here.
		if (!history.getReasonCode().isChargeResidualValue() && !history.getRagReason().isChargeResidualValue()) {
			history.setStatus(1);
		} else {
			history.setStatus(0);
		}
		history.setWearerEmployment( new WearerEmployment(weareremployment_id));

		history.setDistributionPoint( new DistributionPoint(dpoint_id));
		history.setProduct( new Product(product_id));
		history.setSizeDefinition( new SizeDefinition(size_id));
		history.setWorkstationCode( getSession().getWorkstationCode());
		// A blank workstation code is replaced by the plant's first workstation, but only when a
		// plant process is present.
		if ((history.getWorkstationCode() == null || "".equalsIgnoreCase(history.getWorkstationCode().trim())) &&
				plantProcess != null) {
			history.setWorkstationCode(pdWorkstation.getFirstWorkstationCode( plantProcess.getPlant().getID()));
		}
	
		history.setCustomerOwned(false);
		history.setCustomerRelated(customerRelated);
		// Ragged items are recorded without a quality grade.
		history.setQualityGrade( null);
		history.setChargeType(1);

		double replacePrice = 0.0;
		// This temporary product-list entry (billing method 1) exists only to look up price type 3
		// for this customer, product and size at today's date. If no price is found, both the
		// residual value and the amount stay 0.
		ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
		dummyPLPC.setBillingMethod(1);
		dummyPLPC.setCustomer(history.getCustomer());
		dummyPLPC.setProduct(history.getProduct());
		dummyPLPC.setSizeDefinition(history.getSizeDefinition());
		GenericPrice price = pdPrices.findPrice(3, dummyPLPC, currentDate);
		if (price != null) {
			replacePrice = price.getPrice();
		}
		
		history.setResidualValue(replacePrice);
		// replacement value multiplied by quantity and entered percentage
		history.setAmount(replacePrice * items * enteredPercentage / 100);

		Customer cust = pdCustomer.getCustomerInfo(customer_id);

		if (settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8) {
			history.setPackingNoteID(-999L); 
		} else {
			history.setPackingNoteID(-1L); 
		}

		pdOutOfCirculationHistory.create(history);	   


		// getSession().getCurrentBusinessUnit() is dereferenced here even though it was allowed to
		// be null above.
		boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		if (hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(true, history, history.isCustomerOwned());
		}


		for (Iterator it = nonUniqueItems.iterator(); it.hasNext();) {
			NonUniqueItem nu = (NonUniqueItem) it.next();

			if (nu.getSubstituteWorkOrderLine() != null) {
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			}
			pdNonUniqueItem.remove(nu.getID());
		}

		// create budget transaction for the ragged items
		if (createWearerGarmBudgetTrans) {
			createWearerBudgetTransaction( null, customer_id, weareremployment_id, product_id, size_id, wi.getFinishingMethod().getID(), items);
		}

		// The same inventory update as a return to stock is used, with the counts gathered above.
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), freeItems, items, replaced, incrementReturn, returnDecreaseMax, (action == 2));
	}

	/**
	 * Passes the call on to the fuller overload, filling the extra arguments with false, null and
	 * a trailing null.
	 */
	public ArrayList issueNonPoolUniqueItem(boolean issueDirect, WearerInventory wearerInventory, Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod, WearerEmployment wearerEmployment,
			long workOrderID, BusinessUnit processBusinessUnit, Date deliveryDate, Route route,int startRentFrom , Date startDateFullRent, Date endDateFullRent, ReasonCode reasonCode,
			Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated, boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade,
			int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem, ArrayList modifications, ArrayList emblems, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
			boolean issueFromUniqueStock, boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, boolean putMissingFlag,
			Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
			int qtyToIssue, WorkOrderLine workOrderLine, boolean issueCustomerOwned, boolean updateUniqueItemsProductSize,boolean calledFromDirectIssue, ArrayList uiFlagMissingModifications, int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, List<QualityGrade> cachedQG) throws ServerArchipelException {
			
		return issueNonPoolUniqueItem(issueDirect, wearerInventory, product, sizeDef, finishingMethod, wearerEmployment, workOrderID, processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent, endDateFullRent, reasonCode,
			flagStartDate, supplier, currency, customerRelated, itemWillBeSold,itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo, issueFromStock, uniqueItem, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
			issueFromUniqueStock, false, null, issueAsLeaseItem, replacementPrice, fromCustomerOwnedStock, putMissingFlag,
			missingFlagDate, missingFlagRemark, substProduct, substSize,
			qtyToIssue, workOrderLine, issueCustomerOwned, updateUniqueItemsProductSize, calledFromDirectIssue, uiFlagMissingModifications, optionSelected, stopID, dtoPhaseInQty, null, cachedQG);
	}

    /**
     * Issues one non-pool unique item to a wearer: updates the item's status, stay, fixed info,
     * flags, route, pricing and residual value, then creates or stores the item, writes a scan, an
     * issue history when issuing from unique stock, GD and repair records, and queues label
     * prints. Returns the created print queue records, in order code label then name label; the
     * list is empty when neither label is printed.
     */
    public ArrayList issueNonPoolUniqueItem(boolean issueDirect, WearerInventory wearerInventory, Product product,
            SizeDefinition sizeDef, FinishingMethod finishingMethod, WearerEmployment wearerEmployment,
            long workOrderID, BusinessUnit processBusinessUnit, Date deliveryDate,
            Route route, int startRentFrom, Date startDateFullRent,
            Date endDateFullRent, ReasonCode reasonCode, Date flagStartDate,
            Supplier supplier, Currency currency, Customer customerRelated, boolean itemWillBeSold, boolean itemFreeOfCharge,
            QualityGrade qualityGrade, QualityGrade requestedGrade, int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem,
            ArrayList modifications, ArrayList emblems, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID,
            long nameLabelPrinterID, boolean issueFromUniqueStock, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine,
            boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, boolean putMissingFlag,
            Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
            int qtyToIssue, WorkOrderLine workOrderLine, boolean issueCustomerOwned,
            boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, ArrayList uiFlagMissingModifications,
            int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer plpc, List<QualityGrade> listQG) throws ServerArchipelException {

        ArrayList returnVals = new ArrayList();
        long workOrderLineID = -1;
        long webServiceTransactionID = -1;
        boolean createWebServiceTransactionForProductSizChange = false;
        // An optionSelected of 0 means "use the plant setting"; if the setting lookup fails the
        // value stays 0, so only an explicit 2 forces the grade update further down.
        if (optionSelected == 0) {
            try {
                optionSelected = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        if (workOrderLine != null) {
            workOrderLineID = workOrderLine.getID();
        }

        boolean scanByRoute = isScanByRoute();
        // qualityGrade must not be null. The list acts as a cache shared across calls: a grade not
        // found by ID is loaded once and appended, so listQG must be mutable.
        long qg_id = qualityGrade.getID();
        Optional<QualityGrade> qgOptional = listQG.stream().filter(q -> q.getID() == qg_id).findFirst();
        if (qgOptional.isPresent()) {
            qualityGrade = qgOptional.get();
        } else {
            pdQualityGrade.loadInfo(qualityGrade);
            listQG.add(qualityGrade);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Date today = new Date(System.currentTimeMillis());
        Flag flagFreeOfCharge = getAutomaticFlag(5);
        Flag flagMissingEmblem = getAutomaticFlag(11);
        Flag flagSubstitute = getAutomaticFlag(12);

        UniqueItemNonPool oldUniqueItem = null;
        // An ID above 0 marks a reissue of a stored item; the stored copy supplies the secondary
        // ID and the old product, size and grade for later comparisons. A missing row aborts the
        // whole issue.
        if (uniqueItem.getID() > 0) {
            //load the stored item and keep its secondary ID
            oldUniqueItem = new UniqueItemNonPool(uniqueItem.getID());
            try {
                pdUniqueItem.load(oldUniqueItem);
                uniqueItem.setSecondaryID(oldUniqueItem.getSecondaryID());
            } catch (NoDataFoundException ndfe) {
                throw new ServerArchipelException(res.getString("msgUniqueItemNotFound"));
            }
        }

        uniqueItem.setBusinessUnit(processBusinessUnit);
        uniqueItem.setIdCodeSequenceNumber(1);
        uniqueItem.setPrevStatus(uniqueItem.getStatus());
        uniqueItem.setStartRentFrom(startRentFrom);
        // Without a plant process the status depends on startRentFrom: 1 or 5 gives "20", anything
        // else "30". With a plant process it is always "20".
        if (plantProcess == null) {
            uniqueItem.setStatus(getStatus(startRentFrom == 1 || startRentFrom == 5 ? "20" : "30"));
        } else {
            uniqueItem.setStatus(getStatus("20"));
        }
        uniqueItem.setStatusChangeDate(now);
        // The stay differs by caller: 10 for a normal issue, 23 when a plant process drives the
        // issue.
        if (plantProcess == null) {
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, getSession().getLocale())));
        } else {
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 23, getSession().getLocale())));
        }
        uniqueItem.setStayChangeDate(now);
        uniqueItem.setPlannedDeliveryDate(deliveryDate);
        uniqueItem.setLastInScanDate(null);
        uniqueItem.setLastOutScanDate(null);
        uniqueItem.setLastScanDate(now);
        uniqueItem.setItemInfoUpdateDate(today);

        // Only a reissue can have an alternative size; for a new item this is always false.
        boolean alternativeSize = oldUniqueItem != null ? pdAlternativeSizeDefinition.isAlternativeForSize(oldUniqueItem.getSizeDefinition().getID(), sizeDef.getID()) : false;

        // Product precedence: substitute, then the old or new product on reissue, then the given
        // product. With a phase-in quantity and no substitute or old item the product is left as
        // it was on uniqueItem.
        if (substProduct != null) {
            uniqueItem.setProduct(substProduct.getProduct());
            createWebServiceTransactionForProductSizChange = true;
        } else if (oldUniqueItem != null) {
            uniqueItem.setProduct(updateUniqueItemsProductSize ? product : oldUniqueItem.getProduct());
        } else if (dtoPhaseInQty == null) {
            uniqueItem.setProduct(product);
        }

        // An alternative size wins over both the substitute size and the stored size, so the
        // requested sizeDef is used whenever it is an alternative of the old size.
        if (substSize != null && !alternativeSize) {
            uniqueItem.setSizeDefinition(substSize.getSize());
            createWebServiceTransactionForProductSizChange = true;
        } else if (oldUniqueItem != null && !alternativeSize) {
            uniqueItem.setSizeDefinition(updateUniqueItemsProductSize ? sizeDef : oldUniqueItem.getSizeDefinition());
        } else if (dtoPhaseInQty == null || alternativeSize) {
            uniqueItem.setSizeDefinition(sizeDef);
        }

        // A phase-in DTO with a positive second number overrides the finishing method by ID.
        uniqueItem.setFinishingMethod(dtoPhaseInQty != null && dtoPhaseInQty.getNumber2() > 0 ? new FinishingMethod(dtoPhaseInQty.getNumber2()) : finishingMethod);
        uniqueItem.setPoolItem(2);
        // Captures the customer-owned flag as it was before this issue (or the requested one for a
        // new item); it later decides the garment sale status, so it must be read before
        // setCustomerOwned below.
        boolean saveCOGUnique = uniqueItem.getID() == -1 ? issueCustomerOwned : uniqueItem.isCustomerOwned();
        uniqueItem.setCustomerOwned(issueCustomerOwned);
        uniqueItem.setRelatedCustomer(customerRelated);
        uniqueItem.setDeliveryFromStock(true);
        uniqueItem.setStartRentFrom(startRentFrom);
        StockRoom stockRoom = null;

        if (uniqueItem.getUniqueItemFixedInfo() == null) {
            uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        }
        uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
        uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
        uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);
        boolean isFirstIssue = false;

        // The first issue date is set only once. Status "30" leaves it empty unless startRentFrom
        // is 4, which takes startDateFullRent regardless of status.
        if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
            isFirstIssue = true;
            if (startRentFrom == 4) {
                uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
            } else if (!uniqueItem.getStatus().getCode().equals("30")) {
                if (startRentFrom == 5) {
                    uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
                } else {
                    uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(today);
                }
            }
        }
        // Same precedence as above for the last issue date, except status "30" clears it rather
        // than leaving it.
        if (startRentFrom == 4) {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
        } else if (uniqueItem.getStatus().getCode().equals("30")) {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(null);
        } else if (startRentFrom == 5) {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
        } else {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(today);
        }

        // Status "30" counts neither as an issue nor towards days in stock.
        if (!uniqueItem.getStatus().getCode().equals("30")) {
            uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
        }
        uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
        // A substitute size's grade has priority; otherwise the given grade replaces the stored
        // one only when option 2 is active or no grade is stored yet.
        if (substSize != null && substSize.getQualityGrade() != null) {
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(substSize.getQualityGrade());
        } else if (optionSelected == 2 || uniqueItem.getUniqueItemFixedInfo().getQualityGrade() == null) {
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
        }
        if (!uniqueItem.getStatus().getCode().equals("30")) {
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), today));
        }

        uniqueItem.getUniqueItemFixedInfo().setSupplier(supplier);
        uniqueItem.getUniqueItemFixedInfo().setCurrency(currency);
        if (uniqueItem.getID() == -1) {
            uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(0.0);
        }
        // Items received from a purchase order take supplier, currency and price from the order,
        // overriding the values just set.
        if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) {
            if (purchaseOrderLine.getPurchaseOrderHeader() != null) {
                uniqueItem.getUniqueItemFixedInfo().setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
                uniqueItem.getUniqueItemFixedInfo().setCurrency(purchaseOrderLine.getPurchaseOrderHeader().getCurrency());
            }
            uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());
        }

        uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);

        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
            stockRoom = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom();
        }
        long moveItemsIntoTransit = 0L;
        // stockRoom may still be null here; the resulting exception is swallowed and leaves
        // moveItemsIntoTransit at 0.
        try {
            moveItemsIntoTransit = HelperService.getIDByCode("stockRoom", "stockRoom_ID", "MoveItemsIntoTransit", stockRoom.getID());
        } catch (Exception e) {
            // no stock room or no setting: the location is cleared below
        }

        // The stock room location is kept only when the stock room's setting equals 1; in every
        // other case, including a failed lookup, it is cleared.
        if (moveItemsIntoTransit != 1) {
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
        }

        if (workOrderID != -1) {
            uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
        }

        uniqueItem.setGarmentSequenceNumber(garmSeqNo);
        uniqueItem.setWearerInventory(wearerInventory);
        uniqueItem.setWearerEmployment(wearerEmployment);
        uniqueItem.setFreeExtraGarment(itemFreeOfCharge);

        // New flags are marked 'I' so that persisting the item inserts them; each block creates
        // the flag list on demand because it may be null.
        if (itemFreeOfCharge && flagFreeOfCharge != null) {
            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagFreeOfCharge, flagStartDate, "");
            uniqueItemFlag.setDbFlag('I');
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
        }

        if (putMissingFlag && flagMissingEmblem != null) {
            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
            uniqueItemFlag.setDbFlag('I');
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
        }

        if (substProduct != null && flagSubstitute != null) {
            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagSubstitute, null, "");
            // The substitute flag gets the maximum date as start date, not flagStartDate.
            uniqueItemFlag.setStartDate(ABSUtil.getABSMaxDate());
            uniqueItemFlag.setDbFlag('I');
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
        }

        if (uiFlagMissingModifications != null && uiFlagMissingModifications.size() > 0) {
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().addAll(uiFlagMissingModifications);
        }

        // Route data is recorded only for route scanning outside a plant process. For a new item
        // the route record is built with ID -1 and receives the real ID after create.
        if (scanByRoute && plantProcess == null) {
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(deliveryDate);
            if (route != null && route.getID() > 0) {
                uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
            }
            // An explicit stop wins; otherwise, for ROUTECONTROLCREATION 3 or 4, a route control
            // is created for route and date if missing and the stop is taken from the wearer's
            // next delivery. Failures are only logged, leaving the stop unset.
            if (stopID > 0) {
                uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(stopID));
            } else {
                try {
                    long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueItem.getBusinessUnit().getID());
                    int settingRouteControl = AppServer.getInstance().getIntSettingValue(new Plant(idPlant), "ROUTECONTROLCREATION");
                    //we initialise the route + stop.
                    //-->On the options of "ROUTECONTROLCREATION" these options are 3 and 4
                    if (settingRouteControl == 3 || settingRouteControl == 4) {

                        RouteControl rc = null;
                        if (route != null) {
                            rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
                        }
                        //create the routecontrol if it does not yet exist
                        if (route != null && route.getID() > 0 && rc == null) {
                            pdRoute.load(route);
                            rc = PackingNoteGenerator.createNewRouteControl(this.getSession(), pdRouteControl, route, deliveryDate, route.getPlant(), 1, true);
                        }
                        //not only we have to create the routecontrol, we should also initialise the stop
                        DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = contractService.getNextDeliveryDateWithRouteStopFromWearer(ABSUtil.fromDateToLong(deliveryDate), wearerEmployment.getWearer().getCustomer().getID(),
                                wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ? wearerEmployment.getDistributionPoint().getDepartment().getID() : -1, 2, true, wearerEmployment.getWearer().getID(), -1, true);

                        if (dtoDeliveryDateWithRouteStop != null && dtoDeliveryDateWithRouteStop.getPlannedOutStopID() > 0) {
                            uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(dtoDeliveryDateWithRouteStop.getPlannedOutStopID()));
                        }

                    }
                } catch (ServerArchipelException exc) {
                    ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0));
                }
            }
        }

        uniqueItem.setAllUniqueItemModifications(modifications);

        // A lease item starts at 0 weeks with a residual value of 100% of the replacement price,
        // but only when new or when lease weeks were never set; non-lease items get 0%.
        if (issueAsLeaseItem) {
            if (uniqueItem.getID() == -1 || uniqueItem.getLeaseWeeks() == null) {
                uniqueItem.setLeaseWeeks(0);
                uniqueItem.setReplacementPrice(replacementPrice);
                uniqueItem.setResidualValueAmount(replacementPrice);
                uniqueItem.setResidualValue(100.0);
            }
        } else {
            uniqueItem.setResidualValue(0.0);
        }

        try {
            if (plpc == null) {
                plpc = scanService.getProductListPerCustomer(wearerEmployment.getWearer().getCustomer().getID(), product.getID(), sizeDef.getID(), finishingMethod.getID(), ABSUtil.fromDateToLong(deliveryDate));
            }
            // Without a product list entry, or with billing method 5, the residual value is forced
            // to 0 and no price history is touched.
            if (plpc == null || plpc.getBillingMethod() == 5) {
                uniqueItem.setResidualValue(0.0);
            } else {
                boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
                double replacementPrice1 = 0;
                double actualPrice = 0;
                if (hasResidualValueHistory) {
                    GenericPrice price = null;
                    price = pdPrices.findPrice(3, plpc, new Date(System.currentTimeMillis()));
                    if (price != null) {
                        actualPrice = price.getPrice();
                    }

                    //initialise the historic price first use and/or last use when not yet set
                    if (!isFirstIssue) {
                        if (uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse() == 0) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
                        }
                        if (uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse() == 0) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
                        }
                    }

                    replacementPrice1 = contractService.calculateActualReplacementPrice(plpc, uniqueItem.getUniqueItemFixedInfo());

                    //update the unique item's replacement price according to the replacement price type
                    //(actual price, first use or last use)

                    //retrieve the residual value type
                    ResidualValueScheme rvs = plpc.getResidualValueScheme();
                    // Replacement price types 1, 2 and 3 use the current price, the first-use
                    // price and the calculated actual price. A first issue always takes the
                    // current price at 100% residual value.
                    if (rvs != null && (rvs.getReplacementPriceType() == 1 || rvs.getReplacementPriceType() == 2 || rvs.getReplacementPriceType() == 3)) {
                        if (isFirstIssue) {
                            uniqueItem.setReplacementPrice(actualPrice);
                            uniqueItem.setResidualValueAmount(uniqueItem.getReplacementPrice());
                            uniqueItem.setResidualValue(100.0);
                        } else {
                            if (rvs.getReplacementPriceType() == 1) {
                                uniqueItem.setReplacementPrice(actualPrice);
                            } else if (rvs.getReplacementPriceType() == 2) {
                                uniqueItem.setReplacementPrice(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
                            } else if (rvs.getReplacementPriceType() == 3) {
                                uniqueItem.setReplacementPrice(replacementPrice1);
                            }
                            if (!isFirstIssue) {
                                // When resetting residual value on reissue, the customer reissue
                                // price is added to the current amount and the percentage is
                                // recomputed and truncated to a whole number. Example: amount 30 +
                                // reissue price 20 over replacement price 80 gives 62.5, stored as
                                // 62.
                                if (plpc.getResetRvUponReissue() == 1) {
                                    CustomerReissuePrice crprice = pdCustomerReissuePrice.getActualPrice(plpc.getID(), new java.sql.Date(System.currentTimeMillis()));
                                    if (crprice != null) {
                                        uniqueItem.setResidualValueAmount(crprice.getPrice() + uniqueItem.getResidualValueAmount());
                                    }

                                    //recalculate rv because the value change
                                    if (uniqueItem.getReplacementPrice() != 0) {
                                        uniqueItem.setResidualValue((long) (uniqueItem.getResidualValueAmount() / uniqueItem.getReplacementPrice() * 100.0));
                                    }
                                }
                            }
                        }
                    }

                    // The historic prices are written after the residual value step so that it
                    // reads the values from before this issue.
                    if (isFirstIssue) {
                        uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
                        uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
                    } else {
                        //on a reissue, update the historic replacement price
                        if (plpc.getResetRvUponReissue() == 0) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
                        } else if (plpc.getResetRvUponReissue() == 1) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
                        }
                    }
                }
            }
        } catch (ServerArchipelException exc) {
            ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0));
        }

        if (substProduct != null) {
            uniqueItem.setSubstituteProduct(product);
            createWebServiceTransactionForProductSizChange = true;
        }

        if (substSize != null) {
            uniqueItem.setSubstituteSizeDefinition(sizeDef);
            createWebServiceTransactionForProductSizChange = true;
        }

        UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();
        // A new item has ID -1. Purchase info is looked up by FIFO when the FIFOVALUATION module,
        // passive stock and valuation method 1 all apply, otherwise only when no positive purchase
        // price is known; the source depends on whether a work order is given and whether the
        // issue is direct. Lookup failures are handled without stopping the issue.
        if (uniqueItem.getID() == -1) { //new item (not a reissue)
            if (workOrderID == -1) {
                // Determine purchase price information
                if ((AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) || uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try {
                        pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, (stockRoom != null ? stockRoom.getID() : -1),
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }

            } else {
                long stockRoomID = pdWorkOrder.getProcessingStockroom(workOrderID);
                if (issueDirect) {
                    if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                            && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                        try {
                            pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, stockRoomID,
                                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                    new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                        try {
                            pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineID, new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                } else {
                    if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                            && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {

                        try {
                            pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo, stockRoomID,
                                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(),
                                    new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                        try {
                            pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineID, new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
            }

            // After create, uniqueItem.getID() is read again for the update info, so create is
            // expected to assign the new ID to the item.
            long newID = pdUniqueItem.create(uniqueItem);
            POUpdateInfo poUpdateInfo = PersistenceDelegate.getPOUpdateInfo("UNIQUEITEM", uniqueItem.getID(), getSession().getLocale());
            uniqueItem.setTimestamp(poUpdateInfo.getTimestamp());
            uniqueItem.setSystemUserID(poUpdateInfo.getSystemUserID());

            if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().isEmpty()) {
                pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
            }
            // The web service transaction ID is kept so the scan ID can be attached to it once the
            // scan exists.
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);
        } else {
            if (updateUniqueItemsProductSize) {
                try {
                    scanService.updateStockWhenChangingUniqueItem(uniqueItem, oldUniqueItem);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                }
            }

            // clean up the previous status, back to null for subsequent cases
            uniqueItem.setLastWearerEmploymentLink(null);
            uniqueItem.setReplacementWorkOrder(null);

            if (workOrderID == -1) {
                if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                    try {
                        // This path reads the issuing work order from the stored fixed info; it
                        // must be set for a reissue without a work order.
                        pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, (stockRoom != null ? stockRoom.getID() : -1),
                                uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }

                } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try {
                        pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, (stockRoom != null ? stockRoom.getID() : -1),
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            } else {
                if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                    try {
                        pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1, uniqueItemFixedInfo.getIssuedByWorkOrder().getID(),
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try {
                        pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineID, new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            pdUniqueItem.store(uniqueItem);
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
        }

        // Runs after create or store so the route record carries the final item ID.
        if (scanByRoute && plantProcess == null) {
            uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
            pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
        }

        long transactionTypeID = getTransactionTypeID((issueDirect || calledFromDirectIssue), (workOrderID == -1), uniqueItem.getStatus().getCode());
        // Plant process issues always use transaction type 28 and have no user session on the
        // scan.
        if (plantProcess != null) {
            transactionTypeID = 28;
        }
        Scan scan = null;
        if (plantProcess == null) {
            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        } else {
            scan = uniqueItem.makeScan(null, transactionTypeID);
            scan.setBusinessUnit(processBusinessUnit);
        }
        if (scanByRoute && route != null && route.getID() > 0) {
            scan.setRoute(route);
        }
        // The scan is stamped one second ahead of now, which orders it after other records written
        // in this call that use the current time.
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + (1000)));
        pdScan.create(scan);

        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
        // Product or size substitution produces an extra "U" transaction after the scan.
        if (createWebServiceTransactionForProductSizChange) {
            pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
        }

        IssueHistory issueHistory = null;
        if (issueFromUniqueStock) {
            if (plantProcess == null) {
                issueHistory = uniqueItem.makeIssueHistory(this.getSession().toUserSession(), (uniqueItem.getStatus().getCode().equals("20")
                        ? today
                        : null), uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
                // For flat-rate customers only the first issue per employment keeps status 0;
                // later issues become 1. Plant process issues are always status 1.
                if (issueHistory.getIssueStatus() == 0 && wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isFlatRatedTypeCharge()) {
                    boolean firstIssue = isFirstIssuePerEmployment(wearerEmployment.getID());
                    if (!firstIssue) {
                        issueHistory.setIssueStatus(1);
                    }
                }
            } else {
                issueHistory = uniqueItem.makeIssueHistory(null, (uniqueItem.getStatus().getCode().equals("20")
                        ? today
                        : null), uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
                issueHistory.setProcessBusinessUnit(processBusinessUnit);
                String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID());
                issueHistory.setWorkstationCode(importGDWorkstation);

                issueHistory.setIssueStatus(1);
            }
            issueHistory.setWearerEmployment(wearerEmployment);
            issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
            issueHistory.setStockRoom(stockRoom);
            if (calledFromReceiveItemsFromPO && purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null) {
                issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
            }
            if (substProduct != null) {
                issueHistory.setSubstituteProduct(product);
            }

            // sizeDef is stored as substitute size even without a substitute size.
            if (sizeDef != null) {
                issueHistory.setSubstituteSizeDefinition(sizeDef);
            }

            issueHistory.setWorkOrder((workOrderID != -1 ? new WorkOrder(workOrderID) : null));

            if (issueHistory.getCustomer() != null) {
                issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
            }

            if (issueDirect) {
                issueHistory.setOriginalGrade(oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null
                        ? oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade()
                        : null);
                issueHistory.setOriginalStockDefPerItem(null);
                issueHistory.setStockRoomLocation(null);
                issueHistory.setFromNonUniqueStock(false);
            } else {
                if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
                    StockRoomLocation srl = null;
                    srl = oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null
                            ? oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation()
                            : null;
                    if (srl == null && oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
                        pdUniqueItemFixedInfo.loadInfo(oldUniqueItem.getUniqueItemFixedInfo());
                        srl = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
                    }
                    StockReservationPerGrade srg = null;
                    try {
                        // When no stock room is known, the old item's location supplies it; if
                        // both are missing the lookup throws before any exception handler applies.
                        srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockRoom != null ? stockRoom.getID() : srl.getStockRoom().getID(),
                                uniqueItem.getProduct().getID(),
                                uniqueItem.getSizeDefinition().getID(),
                                uniqueItem.isCustomerOwned(),
                                customerRelated == null ? -1 : customerRelated.getID(),
                                uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() : qualityGrade.getID());
                    } catch (ServerArchipelException sae) {
                        ExceptionHandlerServer.handleWithLogOnly(sae, new StringBuilder("ERR-issueNonPoolUniqueItem-srg:").append(sae.getMessage()).toString());
                    }
                    issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
                    issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
                    issueHistory.setStockRoomLocation(srl);
                    issueHistory.setFromNonUniqueStock(false);
                }
            }
            pdIssueHistory.create(issueHistory);

            updateUIEmblems(emblems, uniqueItem, uniqueItem.getProduct(), issueHistory, uniqueItem.getCustomer(),
                    wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, issueHistory.getIssueStatus(), qtyToIssue, 1, workOrderLineID);

            // Record the garment sale when the item is sold
            if (itemWillBeSold) {
                double resValue = 0;
                if (issueFromStock) {
                    // The residual value is determined only when issuing from stock; otherwise the
                    // sale is recorded with 0.
                    ArrayList normValueAndResValue = determineResidualValue(uniqueItem, new Date(System.currentTimeMillis()));
                    resValue = (Double) normValueAndResValue.get(1);
                }

                int status = 0;
                // Status 1 marks a sale of an item that was already customer owned before this
                // issue, unless the issue is direct.
                if (saveCOGUnique && !issueDirect) {
                    status = 1;
                }

                createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint().getDepartment(),
                        wearerEmployment.getDistributionPoint(), wearerEmployment, uniqueItem.getProduct(), uniqueItem.getSizeDefinition(),
                        requestedGrade, customerRelated != null, 1, resValue, (calledFromReceiveItemsFromPO && purchaseOrderLine != null
                                ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : stockRoom), workOrderLine, status, reasonCode);
            }
        }

        // Garment dispenser transactions are skipped for plant processes and substitutes; the
        // legacy size code is loaded first because the transaction is built from the size
        // definition.
        if (wearerEmployment.getGarmentDispenser() != null && plantProcess == null && substProduct == null) {
            long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", this.getSession().getLocale());
            if (uniqueItem.getSizeDefinition() != null) {
                String sizeDefinitionLegacySizeCode = (String) HelperService.getObjectByCode("sizedefinition", "legacysizecode", 1, new String[]{"sizedefinition_id"}, new Long[]{uniqueItem.getSizeDefinition().getID()});
                uniqueItem.getSizeDefinition().setLegacySizeCode(sizeDefinitionLegacySizeCode);
            }
            GDTransaction gdTransaction = uniqueItem.makeGDTransactionForIssue(gdTransactionStatusID);
            gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
            gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
            gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
            gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
            gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
            gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
            pdGDTransaction.create(gdTransaction);
        }

        if (uniqueItem.getCustomer() != null) {
            // Only customers with variable services get repair history, one zero-amount record per
            // billable modification.
            if (uniqueItem.getCustomer().getVariableServices() != 0 && modifications != null && modifications.size() > 0) {
                //check whether any modifciation does have an effect on the billing
                ArrayList modificationsRepair = pdModification.getModificationRepair(modifications, uniqueItem.isCustomerOwned());
                for (int j = 0; j < modificationsRepair.size(); j++) {
                    RepairHistory rh = new RepairHistory();
                    RepairType repair = (RepairType) modificationsRepair.get(j);
                    rh.setRepairType(repair);
                    rh.setCustomer(uniqueItem.getCustomer());
                    rh.setDistributionPoint(wearerEmployment.getDistributionPoint());
                    rh.setWearerEmployment(wearerEmployment);
                    rh.setProduct(uniqueItem.getProduct());
                    rh.setUniqueItem(uniqueItem);
                    rh.setRepairDate(now);
                    rh.setYear(ABSUtil.getYearNumber(today));
                    rh.setWeek(ABSUtil.getWeekNumber(today));
                    rh.setDay(ABSUtil.getDayOfMonth(today));
                    rh.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
                    rh.setPrimaryID(uniqueItem.getPrimaryID());
                    rh.setAmount(0);
                    rh.setQuantity(repair.getDefaultFor());
                    rh.setMinutes(repair.getDefaultTime());
                    rh.setCustomerOwned(uniqueItem.isCustomerOwned());
                    pdRepairHistory.create(rh);
                }
            }
        }

        BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID());

        //create the printer queue record
        WearerEmployment savWearerEmployment = wearerEmployment.makeCopy();
        try {
            // A printer or layout ID of -1 disables that label; print failures are logged and
            // never abort the issue.
            if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
                IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false);
                returnVals.add(printQueue);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Code Label not printed when issuing unique item ").append(uniqueItem.getPrimaryID()).toString());
        }

        try {
            if (nameLabelPrinterID != -1 && nameLabelLayoutID != -1) {
                // The first invoice business unit lookup only decides whether a name label is
                // possible; the label itself uses the lookup with the extra flags.
                if (invoiceBU != null) {
                    invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID(), true, false);
                    IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false);
                    returnVals.add(printQueue);
                } else {
                    ExceptionHandlerServer.addToLog(new StringBuilder("Name Label not printed when issuing unique item ").append(uniqueItem.getPrimaryID()).append("; no invoiceBU found for customer/product!").toString());
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Name Label not printed when issuing unique item ").append(uniqueItem.getPrimaryID()).toString());
        }
        uniqueItem.setWearerEmployment(savWearerEmployment);
        return returnVals;
    }

    /**
     * Issue a non-pooled, non-unique item to the wearer and queues the code and name labels to print.
     *
     * @param itemFreeOfCharge shows if the item is free of charge or not.
     * @return the created printer queue records
     * @throws ServerArchipelException
     */
    public ArrayList issueNonPoolNonUniqueItem(WearerInventory sourceInventory, WearerEmployment wearerEmployment, BusinessUnit processBusinessUnit, Date deliveryDate,
                                               Route route, int startRentFrom, Date startDateFullRent, Date endDateFullRent,
                                               Date flagStartDate, ReasonCode reasonCode, Customer customer,
                                               Customer relatedCustomer, boolean itemWillBeSold, boolean itemFreeOfCharge,
                                               QualityGrade qualityGrade, QualityGrade requestedGrade, int garmSeqNo, boolean issueFromStock, ArrayList emblems,
                                               long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID,long nameLabelPrinterID ,
                                               boolean putMissingFlag, Date missingFlagDate, SubstituteProduct substProduct, SubstituteSize substSize,long workorderLineID,long stopID) throws ServerArchipelException
    {
        Date today = new Date(System.currentTimeMillis());
        Flag flagSubstitute = getAutomaticFlag(12);
        
        NonUniqueItem nonUniqueItem = new NonUniqueItem(-1L);
        //set wearer inventory for the non-unique item
        nonUniqueItem.setWearerInventory(sourceInventory);
        nonUniqueItem.setIssueDate(today);
        nonUniqueItem.setStartRentDate(startDateFullRent);
        nonUniqueItem.setSequenceNumber(garmSeqNo);
        nonUniqueItem.setReasonCode(reasonCode);
        // Free of charge takes precedence over the missing flag; only one of flags 5 or 11 is set.
        // The start date is set only when the automatic flag actually resolves.
        if (itemFreeOfCharge)
        {
            nonUniqueItem.setFlag(getAutomaticFlag(5));
            if (nonUniqueItem.getFlag() != null)
            {
                nonUniqueItem.setFlagStartDate(flagStartDate);
            }
        }
        else if (putMissingFlag)
        {
            nonUniqueItem.setFlag(getAutomaticFlag(11));
            if (nonUniqueItem.getFlag() != null)
            {
                nonUniqueItem.setFlagStartDate(missingFlagDate);
            }
        }
        nonUniqueItem.setFreeItem(itemFreeOfCharge);
        if (substProduct != null)
        {
            nonUniqueItem.setSubstituteProduct(substProduct.getProduct());
            nonUniqueItem.setSubstituteSizeDefinition(substSize.getSize());
            // A substitute product overrides any free-of-charge or missing flag set above, using
            // automatic flag 12 with the maximum system date as start date. substSize must be
            // non-null whenever substProduct is given.
            nonUniqueItem.setFlag(flagSubstitute);
            nonUniqueItem.setFlagStartDate(ABSUtil.getABSMaxDate());
        }
        // The work order line is linked only for a substitute, and only when a positive ID is
        // given.
        if (substProduct != null && workorderLineID > 0)
        {
        	nonUniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(workorderLineID));
        }
        // The item is created before any label is queued, so its ID is available for the label
        // records and for the log messages.
        pdNonUniqueItem.create(nonUniqueItem);
        
        ArrayList printQueuesToReturn = new ArrayList();
        // Each label is queued in its own try block. A failure is only logged, so the item stays
        // issued and the other label can still be queued.
        try
        {
            // A value of -1 for either the printer ID or the layout ID means no code label is
            // queued.
            if (codeLabelPrinterID!=-1 && codeLabelLayoutID!=-1)
            {
                printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(nonUniqueItem, 4, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo,false));
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing non unique item "+nonUniqueItem.getID());
        }
        
        try
        {
            if (nameLabelPrinterID!=-1 && nameLabelLayoutID!=-1)
            {
            	// The name label is printed for the wearer employment and uses the invoice
            	// business unit of the wearer's customer for this product.
            	BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), nonUniqueItem.getWearerInventory().getProduct().getID());
                printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo,invoiceBU,false));
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing non unique item "+nonUniqueItem.getID());
        }
        
        return printQueuesToReturn;
    }

    public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate) throws ServerArchipelException
    {
        putAssignedInCirculationOnDeliveryNote(uniqueItemID, deliveryDate, true);
    }

    /**
     * Overload that keeps the status change immediate (bDelayInCirc false).
     */
    public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate, boolean decrementScanTimestamp) throws ServerArchipelException
    {
        putAssignedInCirculationOnDeliveryNote(uniqueItemID, deliveryDate, decrementScanTimestamp, false);
    }
    /**
     * Acts only when uniqueItemID is positive and the item found by its ID code has the assigned
     * status with start-rent mode 0 or 2; any other item is left unchanged. The bDelayInCirc
     * argument is also stored on this object, so a later call on the same instance sees the last
     * value passed in.
     */
    public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate, boolean decrementScanTimestamp, boolean bDelayInCirc) throws ServerArchipelException
    {
        if (uniqueItemID > 0)
        {
            this.bDelayInCirc = bDelayInCirc;
            String IDCode = pdUniqueItem.getPrimaryOrSecondaryID(uniqueItemID, true);
            if (logger.isDebugEnabled() && IDCode == null )
            {
                logger.debug("putAssignedInCirculationOnDeliveryNote. Cannot find IDCode for uniqueItemID = " + uniqueItemID);
            }
            //find unique item
            UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(this.getSession().getCurrentBusinessUnit().getID(), IDCode);
            
            // Status code "30" is looked up as the assigned status and "20" below as in
            // circulation, both in the session locale.
            Status statusAssigned = new Status(AppServer.getInstance().getStatusID("UI", "30",
                    this.getSession().getLocale()));
            //check status and start rent
            if ( uniqueItem.getStatus().getID()==statusAssigned.getID() &&
            ( uniqueItem.getStartRentFrom() == 2 || 
            		uniqueItem.getStartRentFrom() == 0 )) 
            {
                UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
              
                
                Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20",
                        this.getSession().getLocale()));
                // Before storing, the last distribution point or wearer employment link is filled
                // with its number, description, department and customer. This way the stored item
                // carries readable link data, not just IDs.
                if (uniqueItem instanceof UniqueItemPool)
                {  
                    if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
                    {
                    	pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint());
                    }
                    else if ( ((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null )
                    {
                        DistributionPoint  dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());            
                        pdDistributionPoint.loadRelatedInfo(dip);
                        
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                        
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                    }
                }
                else if (uniqueItem instanceof UniqueItemNonPool)
                {
                    if(((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null)
                    {
                    	pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                    }
                      
                    // This runs even when a current wearer employment exists, so the last link is
                    // always refreshed if it is present.
                    if ( ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink() != null )
                    {
                        pdWearerEmploymentLink.loadInfo(((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink())	;
                        
                        DistributionPoint  dip = new DistributionPoint(((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().getID());          
                        pdDistributionPoint.loadRelatedInfo(dip);
                        
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDescription(dip.getDescription());
                       
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(dept);
                        

                    }
                   
                }
                // An immediate change moves the item from assigned to in circulation, keeps the
                // old status as previous, dates the change at the delivery date and resets
                // start-rent mode to 0. A delayed change keeps the item assigned and sets
                // start-rent mode 4, so this method will not pick the item up again, because it
                // only accepts modes 0 and 2.
                if (!bDelayInCirc)
                {
                    uniqueItem.setPrevStatus(uniqueItem.getStatus());
                    uniqueItem.setStatus(statusInCirc);
                    uniqueItem.setStatusChangeDate(new Timestamp(deliveryDate.getTime()));
                    uniqueItem.setStartRentFrom(0);
                }
                else
                {
                    uniqueItem.setStatus(statusAssigned);
                    uniqueItem.setPrevStatus(uniqueItem.getPrevStatus());
                    uniqueItem.setStartRentFrom(4);
                    
                }
                
                // The item is stored before the transaction is written, so
                // putAssignedInCirculation works on the item with its new status already saved.
                pdUniqueItem.storeInfo(uniqueItem);

                // Transaction type 24 is used for an immediate move into circulation and 35 for a
                // delayed one. The delivery date is passed both as the delivery date and as the
                // final date argument.
                if (!bDelayInCirc)
                {
                    long transactionTypeID = 24L;
                    putAssignedInCirculation(uniqueItem, deliveryDate, new java.sql.Timestamp(System.currentTimeMillis()),
                                             transactionTypeID, decrementScanTimestamp, deliveryDate,bDelayInCirc);
                }
                else
                {   
                    long transactionTypeID = 35L;
                    putAssignedInCirculation(uniqueItem, deliveryDate, new java.sql.Timestamp(System.currentTimeMillis()),
                                             transactionTypeID, decrementScanTimestamp, deliveryDate,bDelayInCirc);
                }
            }
        }
    }

    /**
     * Rags a unique item from stock as a correction.
     * 
     * @param uniqueitem UniqueItem
     * @param ragReason RagReason
     * @param modifiedStock boolean
     * @param reason ReasonCode
     * @throws ServerArchipelException
     */
    public void ragUniqueItemFromStockCorrection( UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, ReasonCode reason ) throws ServerArchipelException
    {
    	this.ragUniqueItemFromStock(false, uniqueitem, ragReason, modifiedStock, true, reason);
    }
    
    /**
     * Non-correction variant: passes false and no reason code.
     */
    public void ragUniqueItemFromStock( UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock
    		) throws ServerArchipelException
    {
    	this.ragUniqueItemFromStock(false, uniqueitem, ragReason, modifiedStock, false, null);
    }

    public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, boolean correction, ReasonCode reason) throws ServerArchipelException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(System.currentTimeMillis());
        long time = System.currentTimeMillis();
        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        boolean hasCleanroomBatches = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");

        RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);

        if (forRagBatch) {
            rag.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            if (uniqueitem.getLeaseWeeks() != null) {
                rag.setResidualValue(uniqueitem.getResidualValueAmount());
            }
        }
        if (correction){
            rag.setReasonCode(reason);
        }

        // set last wearer employment
        rag.setLastWearerEmploymentLink(uniqueitem.getLastWearerEmploymentLink());

        // Leased items are always charged. Otherwise the charge is dropped if the correction
        // reason or rag reason opts out, or if the item is customer-owned.
        if (uniqueitem.getLeaseWeeks() != null) {
            rag.setResValueCharged(1);
        } else if ((reason != null && reason.isChargeResidualValue() == false) || ragReason.isChargeResidualValue() == false || uniqueitem.isCustomerOwned()) {
            rag.setResValueCharged(0);
        } else {
            rag.setResValueCharged(1);
        }

        long transactionTypeID = 0;

        // set transactiontype
        if (correction) {
            transactionTypeID = 44L;
        } else if (!forRagBatch) {
            transactionTypeID = 40L;
        } else {
            transactionTypeID = 41L;
        }

        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

        // A direct rag clears the issue, wearer and distribution point from the scan. A batch rag
        // keeps them and takes over the previous stay, if there is one.
        if (!forRagBatch) {
            // clear out some Rag things from the scan-record
            scan.setIssueDate(null);
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
        } else {
            // get stay from prev
            if (uniqueitem.getPrevStay() != null) {
                scan.setStay(uniqueitem.getPrevStay());
            }
        }

        if (correction) {
            scan.setReasonCode(reason);
        }

        // no route
        scan.setRoute(null);

        // no days late
        scan.setDaysLate(0);

        // set customerOwned
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());

        // Status The functional Status
        scan.setStatus(getStatus("40"));

        OutOfStockHistory history = null;

        // create outofstockhistory if in stock
        StockReservationPerGrade srg = null;
        // Stock bookkeeping happens only for items that currently sit on a stock room location.
        // Without one, srg and history stay null and the stock transaction is skipped.
        if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            history = uniqueitem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), ragReason);
            // set the correct reasonCode on UniqueItem
            history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());

            if (correction) {
                history.setReasoncode(reason);
            }

            // load srg-record
            srg = pdStockReservationPerGrade.getStockReservationPerGrade(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.isCustomerOwned(), (uniqueitem.getRelatedCustomer() == null ? 0 : uniqueitem.getRelatedCustomer().getID()), uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
            if (srg != null) {
                ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());

                // decrease number in stock
                stockRoomService.createOrStoreStockQuantity(srg.getID(), uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, !modifiedStock);

                if (correction) {
                    StockQuantity sq = new StockQuantity();
                    sq.setStockReservationPerGrade(srg);
                    sq.setStockRoomLocation(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockQuantity.load(sq);

                    // For a correction, an outstanding stock difference on the location is
                    // adjusted by 1. A null or zero difference is left untouched.
                    if (sq.getStockDifference() != null && sq.getStockDifference().longValue() != 0) {
                        pdStockQuantity.updateStockDifference(sq, 1);
                    }

                }

                // recalculate reservations when the plant setting asks for it
                try {

                    int settingRECALCSTOCKRESERVAFTERRAG = 0;
                    settingRECALCSTOCKRESERVAFTERRAG = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");

                    if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
                        if (pdStockRoom.isStockRegisterPicking(srg.getID()) == false) {
                            garmentService.recalculateReservations(null, woList, false, null);
                        }
                    }
                } catch (Exception exc) {
                    ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1) + exc.getMessage());
                }
            }

            // decrease stockvalue, only if new garment
            if (srg != null && stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
                stockRoomService.decreaseStockValueFifo(srg, 1L, 3, null, null, null);
            }
        }

        // create outofcirculationhistory on ragitem of rentgarment
        OutOfCirculationHistory history2 = null;
        // Circulation history is written only for leased items.
        if (uniqueitem.getLeaseWeeks() != null) {
            history2 = new OutOfCirculationHistory();

            history2.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            history2.setForBusinessUnit(rag.getBusinessUnit());

            history2.setUniqueItem(uniqueitem);

            // OutOfCircDate Datum en tijd van uit zijn verdwijnen uit de voorraad
            history2.setOutOfCircDate(timestamp);

            // InCircDate Datum en tijd waarop het gekocht of afgeschreven is.
            if (forRagBatch) {
                history2.setInCircDate(rag.getFirstIssueDate());
            } else {
                history2.setInCircDate(rag.getLastIssueDate());
            }

            // get reasonCode
            history2.setReasonCode(rag.getReasonCode());

            // Quantity Aantal garderobegoederen dat uit voorraad verdwijnt met deze reden
            history2.setQuantity(1);

            // OutOfCircYear Jaar en weeknummer waarin het uuit voorraad verdwijnt
            history2.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(currentDate));
            // OutOfCircWeek Jaar en weeknummer waarin het uuit voorraad verdwijnt
            history2.setOutOfCircWeek(ABSUtil.getWeekNumber(currentDate));

            // OutOfCircDay dag van week
            history2.setOutOfCircDay(ABSUtil.getABSDayOfWeek(currentDate));

            // WeeksInUsePrevIssue Het verschil tussen ‘in’ productiedatum en ‘uit’ productiedatum
            history2.setWeeksInUsePrevIssue((int) ABSUtil.roundUp((double) uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / (double) 7));

            // EndDateFullRent het creatiedatum van deze record plus het aantal weken op full rent
            history2.setEndDateFullRent(rag.getEndDateFullRent());

            // TheoreticalPercentage This is the other residuale percentage - theoretical
            history2.setTheoreticalPercentage(uniqueitem.getResidualValue());
            // EnteredPercentage This is the percentage the user enter on screen
            history2.setEnteredPercentage(0.0);
            // ToBeChargePercentage This is the percentage this record will finally be calculated with
            history2.setToBeChargePercentage(uniqueitem.getResidualValue());

            // ragReason set ragReasn
            history2.setRagReason(rag.getRagReason());

            // Customer
            history2.setCustomer(uniqueitem.getLastCustomer());
            // Falls back to the related customer when the item has no last customer.
            if (history2.getCustomer() == null) {
                history2.setCustomer(uniqueitem.getRelatedCustomer());
            }

            // set status
            history2.setStatus(5);

            //WearerEmployment
            if (uniqueitem.getLastWearerEmploymentLink() != null) {
                WearerEmployment we = new WearerEmployment(uniqueitem.getLastWearerEmploymentLink().getID());
                history2.setWearerEmployment(we);
            }

            // DistributionPoint
            history2.setDistributionPoint(uniqueitem.getLastDistributionPoint());

            // lees de eerste distrpoint van de klant als het nog null is
            if (history2.getDistributionPoint() == null && history2.getCustomer() != null) {
                history2.setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(history2.getCustomer().getID()));
            }

            history2.setProduct(new Product(rag.getProductLink().getID()));
            history2.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
            history2.setWorkstationCode(getSession().getWorkstationCode());

            // extra velden
            history2.setCustomerOwned(rag.isCustomerOwned());
            history2.setCustomerRelated(rag.getRelatedCustomer() != null);
            history2.setResidualValue(uniqueitem.getResidualValueAmount());
            history2.setAmount(uniqueitem.getResidualValueAmount());
            history2.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history2.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            }

            // barcode
            history2.setPrimaryID(uniqueitem.getPrimaryID());

            // set the charge type
            history2.setChargeType(3);

            // set actual rowcode + location code on history
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history2.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history2.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }

            // This overwrites the reason code set from rag earlier, so a correction reason does
            // not reach this record.
            history2.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        }

        // create raggeditem en remove uniqueitem en maak scan-record
        pdRaggedItem.create(rag);
        pdScan.create(scan);

        // Cleanroom contents must be updated while the unique item still exists, before the remove
        // below.
        if (hasCleanroomBatches) {
            updateCleanroomBatchContentForUniqueItem(uniqueitem, rag);
        }
        // The unique item is removed only after the ragged item and scan exist and cleanroom
        // contents have been repointed to rag's ID. Moving this earlier would lose the source data
        // those steps read.
        pdUniqueItem.remove(uniqueitem.getID());

        if (srg != null) {
            // create stocktransaction record
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), (correction ? reason.getID() : uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID()), -1, true, transactionTypeID, false, new Date(time), new Timestamp(time), uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, 0, 0, null, 0, 0, rag.getID(), -1, "");
            // transactionTypeID is always 40, 41 or 44 at this point, so this condition is always
            // true.
            if (transactionTypeID == 41L || transactionTypeID == 40L || transactionTypeID == 44L) {
                // update to perform recalcs
                pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
            }
        }

        // create outofstockhistory
        if (history != null) {
            pdOutOfStockHistory.create(history);
        }

        if (history2 != null) {
            pdOutOfCirculationHistory.create(history2);
        }

        // cleanup res-value history
        if (hasResidualValueHistory) {
            // Condition type and operator codes are passed to SelectionCriteria as they stand.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("UNIQUEITEM_LINK_ID", 1, uniqueitem.getID(), 9);
            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
            ResidualValueHistory rvh = null;
            if (list != null && list.size() > 0) {
                rvh = list.get(0);
                // Resetting the ID makes create() below insert a new history row copied from the
                // first existing one, rather than changing it. Type 4 with amount 0 records that
                // the value ended at ragging.
                rvh.setID(0);
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                rvh.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSUtil.getWeekNumber(currentDate));
                rvh.setResidualValueAmount(0.0);
            } else {
                rvh = new ResidualValueHistory();
                rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
                if (uniqueitem.getProduct() != null) {
                    rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
                }
                if (uniqueitem.getSizeDefinition() != null) {
                    rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
                }
                rvh.setFinishingMethod(uniqueitem.getFinishingMethod());
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                rvh.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSUtil.getWeekNumber(currentDate));
                rvh.setBaseCalculationWeeks(0);
                rvh.setReplacementPriceType((byte) 1);
                rvh.setDefinitionType((byte) 1);
                rvh.setReplacementPrice(0);
                if (uniqueitem.getCustomer() != null) {

                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()), uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), (uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1));
                    ResidualValueScheme rvs = null;
                    if (plpc != null) {
                        rvs = plpc.getResidualValueScheme();
                        pdResidualValueScheme.load(rvs);
                    }
                    if (rvs != null) {
                        rvh.setCalculationBasis(rvs.getCalculationBasis());
                    }
                }
                rvh.setResidualValuePercentage(0.0);
                rvh.setResidualValueAmount(0.0);
                rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                // Days in circulation become whole weeks, rounded up: 10 days gives 2 weeks, 14
                // days gives 2 and 15 gives 3.
                rvh.setCalculationWeeks((int) ABSUtil.roundUp((double) uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / (double) 7));
                rvh.setWeeksInCirc((int) ABSUtil.roundUp((double) uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / (double) 7));
                // Weeks on stock combine the stored previous stock days with the days since the
                // last on-stock date. For example, 5 + 4 = 9 days gives 2 weeks.
                rvh.setWeeksOnStock((int) ABSUtil.roundUp(((double) uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious() + (double) ABSUtil.getDaysBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastOnStockDate())) / (double) 7));
                rvh.setWashes(uniqueitem.getWashesTotal());
            }
            pdResidualValueHistory.create(rvh);
        }
    }

    /**
     * Completed batches (status 2) keep their content lines, repointed in one update to the ragged
     * item. Other batches have the item's lines deleted.
     */
    private void updateCleanroomBatchContentForUniqueItem(UniqueItem uniqueitem, RaggedItem rag) throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());
        List<Long> cleanroomBatchCompletedIdList = new ArrayList<Long>();

        for (CleanroomBatch cleanroomBatch : cleanroomBatchList) {

            if (cleanroomBatch.getBatchStatus() == 2) {
                cleanroomBatchCompletedIdList.add(cleanroomBatch.getID());
            } else {
                //Status not completed
                updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
            }
        }

        if (!cleanroomBatchCompletedIdList.isEmpty()) {
            pdCleanroomBatchContent.updateCleanroomBatchContentForUniqueItem(uniqueitem.getID(), rag.getID(), cleanroomBatchCompletedIdList);
        }
    }

    /**
     * After deleting the item's lines, a batch customer is removed only when neither count records
     * nor unique-item records still refer to it.
     */
    private void updateCleanroomBatchWhenStatusIsNotCompleted(UniqueItem uniqueitem, CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent.getCleanroomBatchCustomerForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());

        pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());

        // The customer IDs are read before the delete, because they can no longer be found once
        // the content lines are gone.
        for (long cleanroomBatchCustomerId : cleanroomBatchCustomerList) {
            boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);
            boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);

            if (!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer) {
                pdCleanroomBatchCust.remove(cleanroomBatchCustomerId);
            }
        }
    }

    /**
     * Only batches that are not completed are cleaned. Completed ones keep their history
     * untouched.
     */
    private void updateCleanroomBatchContentForReturnedToStockItem(UniqueItem uniqueitem) throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());

        for (CleanroomBatch cleanroomBatch : cleanroomBatchList) {
            if (cleanroomBatch.getBatchStatus() != 2) { //Status not completed
                updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
            }
        }
    }

    /**
     * Rags a quantity of non-unique stock. When storeNonUniqueLoc is set, the quantity is taken
     * from the given location, otherwise from the reservation total.
     */
    public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID, long productID, long supplierID, long sizeID, long gradeID, long ragReasonID, int quantity, long reasonCodeID, boolean storeNonUniqueLoc, long locationID, long stockResGradeID) throws ServerArchipelException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        OutOfStockHistory history = new OutOfStockHistory();

        history.setProcessedBusinessUnit(getSession().getCurrentBusinessUnit());
        history.setStockroom(new StockRoom(stockRoomID));
        history.setUniqueitem(null);
        history.setOutOfStockDate(timestamp);
        history.setQuantity(quantity);
        history.setProduct(new Product(productID));
        history.setSizeDefinition(new SizeDefinition(sizeID));
        history.setQualityGrade(new QualityGrade(gradeID));
        history.setCustomerOwned(customerOwned);
        history.setRelatedCustomer((customerID > 0 ? new Customer(customerID) : null));

        // add date -- ORS
        Calendar calendar = Calendar.getInstance();
        history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

        history.setRagReason(new RagReason(ragReasonID));
        if (supplierID > 0) {
            history.setSupplier(new Supplier(supplierID));
        } else {
            history.setSupplier(null);
        }
        history.setReasoncode(new ReasonCode(reasonCodeID));

        // load stockreservationpergrade
        StockReservationPerGrade srg = new StockReservationPerGrade(stockResGradeID);
        pdStockReservationPerGrade.load(srg);

        // srg was just constructed, so this check is always true; the stock-side steps below run
        // even when the load finds no record.
        if (srg != null) {

            if (storeNonUniqueLoc == false) {

                // get the qty-nonuniques of punching in stock
                srg.setQtyNonUnique(srg.getQtyNonUnique() - quantity);
                if (srg.getQtyNonUnique() < 0) {
                    srg.setQtyNonUnique(0);
                }

                pdStockReservationPerGrade.store(srg);
            } else {

                StockQuantity sq = new StockQuantity();
                sq.setStockReservationPerGrade(new StockReservationPerGrade(stockResGradeID));
                sq.setStockRoomLocation(new StockRoomLocation(locationID));
                pdStockQuantity.load(sq);

                // get the qty-nonuniques of punching in stock - previous location
                sq.setQtyNonUnique(sq.getQtyNonUnique() - quantity);
                if (sq.getQtyNonUnique() < 0) {
                    sq.setQtyNonUnique(0);
                }

                pdStockQuantity.store(sq);

            }

            // recalculate reservations of the workorders for this stock reservation when the plant setting asks for it
            try {

                int settingRECALCSTOCKRESERVAFTERRAG = 0;
                settingRECALCSTOCKRESERVAFTERRAG = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");
                ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());

                if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
                    if (pdStockRoom.isStockRegisterPicking(srg.getID()) == false) {
                        garmentService.recalculateReservations(null, woList, false, null);
                    }
                }
            } catch (Exception exc) {
                ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1) + exc.getMessage());
            }

            long time = System.currentTimeMillis();

            // create stocktransaction record
            long transactionTypeID = 40L;
            // Here the quantity is negated, while the FIFO decrease below uses it positive.
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -quantity, false, transactionTypeID, false, new Date(time), new Timestamp(time), locationID, -1, 0, 0, null, 0, 0, -1, -1, "");
            // update to perform recalcs
            pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());

            // get quality-grade
            pdQualityGrade.loadInfo(srg.getQualityGrade());

        }

        // decrease stockvalue, only if new garment
        if (stockRoomService.hasModuleFifoValuation() && !customerOwned && srg.getQualityGrade().isNewGarment()) {
            stockRoomService.decreaseStockValueFifo(srg, quantity, 3, null, null, null);
        }

        pdOutOfStockHistory.create(history);
    }

    /**
     * Writes the warning at log priority 2. A log write failure is logged and swallowed.
     */
    private void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        try {
            proxyPL.setWarningMessage(message);
            addToLog(fw, message, 2);
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Errors use log priority 3 and normal messages priority 1.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
        try {
            if (error) {
                proxyPL.setErrorMessage(message);
                addToLog(fw, message, 3);
            } else {
                proxyPL.setMessage(message);
                addToLog(fw, message, 1);
            }
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Log file errors from the server are logged and swallowed, so only IOException reaches the
     * caller.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    @SuppressWarnings("resource")
	public void ragItemsInBatch(CallbackObject progress,
            SelectionCriteria sc, int settingLogDestination,
            long absLogProcessJobID, ArrayList stays) throws ServerArchipelException {
        
        boolean ragUnique               = false;
        boolean ragNonUnique            = false;
        boolean testRun                 = true;
        boolean ragNonPoolItems         = false;
        boolean ragPoolItems            = false;
        boolean ragStockItems           = false;
        int poolType                    = 0;
        long customerStockRelatedID     = -1;
        String stockRoomCode            = null;
        String stockRoomName            = null;
        String rowCode                  = null;
        String locationCode             = null;        
        long minCustomerNo              = -1;
        long maxCustomerNo              = -1;
        long minDepartmentNo            = -1;
        long maxDepartmentNo            = -1;
        long minWearerNo                = -1;
        long maxWearerNo                = -1;
        long minWearerEmpNo             = -1;
        long maxWearerEmpNo             = -1;
        String minProductCode           = null;
        String maxProductCode           = null;
        String minSizeCode              = null;
        String maxSizeCode              = null;
        String minQualityGradeCode      = null;
        String maxQualityGradeCode      = null;
        Date   minDate                  = null;
        Date   maxDate                  = null;
        ReasonCode adjustmentReason     = null;
        RagReason ragReason             = null;
        boolean allCustomers            = true;
        boolean allDepartments          = true;
        boolean allWearers              = true;
        boolean allWearerEmployments    = true;
        boolean allProducts             = true;
        boolean allSizes                = true;
        boolean allQualityGrades        = true;
        boolean allDates                = true;
        UniqueItem  uniqueItem          = null;
        NonUniqueItem nonUniqueItem     = null; 
        Customer previousCustomer       = null;
        Customer customer               = null;
        Wearer wearer                   = null;
        Wearer previousWearer           = null;
        long totalWearer                = 0;
        long totalCustomer              = 0;
        long totalNotRaggedWearer       = 0;
        long totalNotRaggedCustomer     = 0;
        Customer customerRelated        = null;
        Flag flag                       = null;
        Date flagStartDate_StartDate    = null;
        Date flagStartDate_EndDate      = null;
        boolean createWearerGarmBudgetTrans = false;
        boolean includeAssigned         = true;
        ArrayList assignedItems         = null;
        ArrayList returnedItems         = null;
        ArrayList notDeliveredItems     = null;
        ArrayList invalidStayItems      = null;
        boolean includeReturned         = false;
        
        // setting for checking if a customer is allowed to have his items ragged depending on the included stay(s)
        int settingRagInBatchStay = 0;
        // A failure to read the setting is passed to the handler and the method carries on with 0.
        // With 0, the stay's own isIncludedRagInBatch flag is never consulted.
        try {
            settingRagInBatchStay = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"RAGINBATCHSTAY");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        // setting for log the items with a reason not to be ragged during the batch
        int settingRagInBatchExtraLog = 0;
        // Only the value 1 turns on the extra log. That log adds "not ragged" counts and lists the
        // items that were skipped for being assigned, returned, not delivered or in an invalid
        // stay.
        try {
            settingRagInBatchExtraLog = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"RAGINBATCHEXTRALOG");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
               
        //extract the testRun parameter
        SelectionCriteria.ConditionObject co = sc.getConditionForField("testRun");
        // testRun starts out true, so ragging is only definitive when the criteria carry an
        // explicit false.
        if(co != null)
            testRun = ((Boolean)co.value).booleanValue();
        
        //extract the adjustmentReason parameter
        co = sc.getConditionForField("adjustmentReason");
        if(co != null)
            adjustmentReason = (ReasonCode)co.value;
        
        //extract the ragReason parameter
        co = sc.getConditionForField("ragReason");
        if(co != null)
            ragReason = (RagReason)co.value;
        
        //extract the ragNonPoolItems parameter and remove it from the selection criteria
        co = sc.getConditionForField("ragNonPoolItems");
        // This flag is removed before sc is copied, so the item query never sees it as a column.
        // Each run adds its own marker condition to its copy instead.
        if(co != null) {
            ragNonPoolItems = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        
        //extract the ragStockItems parameter and remove it from the selection criteria
        co = sc.getConditionForField("ragStockItems");
        if(co != null) {
            ragStockItems = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        
        //extract the ragPoolItems parameter, poolType and customerRelated and remove ragPoolItems and customerRelated from the selection criteria
        co = sc.getConditionForField("ragPoolItems");
        // poolType and customerRelated are read only when ragPoolItems is present. poolType is
        // left in sc, but customerRelated is removed. The code uses 1, 2 and 3 for the three pool
        // kinds named in the log header.
        if(co != null) {
            ragPoolItems = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
            co = sc.getConditionForField("poolType");
            if(co != null) {
                poolType = ((Integer)co.value).intValue();
                co = sc.getConditionForField("customerRelated");
                if(co != null) {
                    customerRelated = (Customer)co.value;
                    sc.removeCondition(co);
                }
            }
        }
        
        // The stock location fields are read only for the stock run. They stay in sc, so the stock
        // query still filters on them.
        if(ragStockItems) {
            co = sc.getConditionForField("customerStockRelatedID");
            if(co != null)
                customerStockRelatedID = ((Long)co.value).longValue();
            
            co = sc.getConditionForField("stockRoomCode");
            if(co != null)
                stockRoomCode = (String)co.value;
            
            co = sc.getConditionForField("stockRoomName");
            if(co != null)
                stockRoomName = (String)co.value;
            
            co = sc.getConditionForField("rowCode");
            if(co != null)
                rowCode = (String)co.value;
            
            co = sc.getConditionForField("locationCode");
            if(co != null)
                locationCode = (String)co.value;
        }
        
        //extract the uniqueness parameter and remove it from selection criteria
        co = sc.getConditionForField("uniqueness");
        // 1 means unique only, 2 means non-unique only, and 3 means both. Any other value, or no
        // condition at all, leaves both flags false, and then the non-pool run fetches nothing.
        if(co != null) {
            int uniqueness = ((Integer)co.value).intValue();
            sc.removeCondition(co);
            if(uniqueness == 1 || uniqueness == 3)
                ragUnique = true;
            if(uniqueness == 2 || uniqueness == 3)
                ragNonUnique = true;
        }
        
        //get the parameters
        co = sc.getConditionForField("minCustomerNo");
        if(co != null)
            minCustomerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxCustomerNo");
        if(co != null)
            maxCustomerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minDepartmentNo");
        if(co != null)
            minDepartmentNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxDepartmentNo");
        if(co != null)
            maxDepartmentNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minWearerNo");
        if(co != null)
            minWearerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxWearerNo");
        if(co != null)
            maxWearerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minWearerEmpNo");
        if(co != null)
            minWearerEmpNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxWearerEmpNo");
        if(co != null)
            maxWearerEmpNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minProductCode");
        if(co != null)
            minProductCode = (String)co.value;
        
        co = sc.getConditionForField("maxProductCode");
        if(co != null)
            maxProductCode = (String)co.value;
        
        co = sc.getConditionForField("minSizeCode");
        if(co != null)
            minSizeCode = (String)co.value;
        
        co = sc.getConditionForField("maxSizeCode");
        if(co != null)
            maxSizeCode = (String)co.value;
        
        co = sc.getConditionForField("minDate");
        if(co != null)
            minDate = (Date)co.value;
        
        co = sc.getConditionForField("maxDate");
        if(co != null)
            maxDate = (Date)co.value;
        
        co = sc.getConditionForField("minQualityGradeCode");
        if(co != null)
            minQualityGradeCode = (String)co.value;
        
        co = sc.getConditionForField("maxQualityGradeCode");
        if(co != null)
            maxQualityGradeCode = (String)co.value;
        
        co = sc.getConditionForField("flag");
        if(co != null)
            flag = (Flag)co.value;
        
        co = sc.getConditionForField("flagStartDate_StartDate");
        if(co != null)
            flagStartDate_StartDate = (Date)co.value;
        
        co = sc.getConditionForField("flagStartDate_EndDate");
        if(co != null)
            flagStartDate_EndDate = (Date)co.value;
        
        co = sc.getConditionForField("createWearerGarmBudgetTrans");
        if(co != null) {
            createWearerGarmBudgetTrans = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        
        co = sc.getConditionForField("includeAssigned");
        if(co != null) {
            includeAssigned = ((Boolean)co.value).booleanValue();
        }
        
        co = sc.getConditionForField("includeReturned");
        if(co != null) {
            includeReturned = ((Boolean)co.value).booleanValue();
        }
        
        // A range counts as "all" only when its minimum is missing. A maximum given without a
        // minimum still counts as "all" in the log header.
        if(minCustomerNo == -1)
            allCustomers = true;
        else
            allCustomers = false;
        
        if(minDepartmentNo == -1)
            allDepartments = true;
        else
            allDepartments = false;
        
        if(minWearerNo == -1)
            allWearers = true;
        else
            allWearers = false;
        
        if(minWearerEmpNo == -1)
            allWearerEmployments = true;
        else
            allWearerEmployments = false;
        
        if(minProductCode == null)
            allProducts = true;
        else
            allProducts = false;
        
        if(minSizeCode == null)
            allSizes = true;
        else
            allSizes = false;
        
        if(minDate == null)
            allDates = true;
        else
            allDates = false;
        
        if(minQualityGradeCode == null)
            allQualityGrades = true;
        else
            allQualityGrades = false;
        
        // The cancel handler reports nrRecords, but the loops below never change it, so a cancel
        // always reports 0.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ScheduledProcessLogFile logProcessing = null;
        int nrRecords = 0;
        String name = "RagInBatch";
        String msg = "";
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        
        try {
            proxyPL.startProcess();
            // The log file name carries a timestamp built from the pattern above, down to the
            // minute, for example "20240131_14h05".
            logProcessing = new ScheduledProcessLogFile(name, sdf.format(java.util.Calendar.getInstance().getTime()), "", -1, absLogProcessJobID, settingLogDestination);
            msg = ABSUtil.rightPad(res.getString("msgSPDateTime")+":", 15, ' ')+ new java.sql.Timestamp(System.currentTimeMillis());
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPUser")+":", 15, ' ')+getSession().getSysUserProfile().getName();
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPTypeRun")+":", 15, ' ')+(testRun ? res.getString("msgSPTest") : res.getString("msgSPDefinitive"));
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPRagFromCirc")+":", 25, ' ')+((ragNonPoolItems || ragPoolItems) ? "Y":"N");
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPRagStock")+":", 25, ' ')+(ragStockItems ? "Y":"N");
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgStockRoom")+":", 25, ' ')+stockRoomCode+" "+stockRoomName;
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgRowLocation")+":", 25, ' ')+rowCode+" / "+locationCode;
            showMessage(proxyPL, logProcessing, msg, false);
            String strC = "";
            if(ragPoolItems && customerRelated != null)
                strC = customerRelated.getNumber()+" "+customerRelated.getName();
            else
                if(allCustomers)
                    strC = res.getString("msgSPAll");
                else
                    strC = minCustomerNo+" - "+maxCustomerNo;
            msg = ABSUtil.rightPad(res.getString("msgSPCustomer")+":", 15, ' ')+ strC;
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPDepartment")+":", 15, ' ')+(allDepartments ? res.getString("msgSPAll") : minDepartmentNo+" - "+maxDepartmentNo);
            showMessage(proxyPL, logProcessing, msg, false);
            if(ragNonPoolItems) {
                msg = ABSUtil.rightPad(res.getString("msgSPWearer")+":", 15, ' ')+(allWearers ? res.getString("msgSPAll") : minWearerNo+" - "+maxWearerNo);
                showMessage(proxyPL, logProcessing, msg, false);
                msg = ABSUtil.rightPad(res.getString("msgSPWearerEmp")+":", 15, ' ')+(allWearerEmployments ? res.getString("msgSPAll") : minWearerEmpNo+" - "+maxWearerEmpNo);
                showMessage(proxyPL, logProcessing, msg, false);
            }
            msg = ABSUtil.rightPad(res.getString("msgSPProduct")+":", 15, ' ')+(allProducts ? res.getString("msgSPAll") : minProductCode+" - "+maxProductCode);
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPSize")+":", 15, ' ')+(allSizes ? res.getString("msgSPAll") : minSizeCode+" - "+maxSizeCode);
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgQualityGrade")+":", 15, ' ')+(allQualityGrades ? res.getString("msgSPAll") : minQualityGradeCode+" - "+maxQualityGradeCode);
            showMessage(proxyPL, logProcessing, msg, false);
            msg = res.getString("msgSPEndContr")+": "+(allDates ? res.getString("msgSPAll") : ABSUtil.getDefaultDateFormat().format(minDate)+" - "+ABSUtil.getDefaultDateFormat().format(maxDate));
            showMessage(proxyPL, logProcessing, msg, false);
            // When a flag is given, both flag start dates are formatted, so both must be present
            // whenever a flag is set.
            msg = res.getString("msgSPForFlag")+": "+(flag == null ? res.getString("msgSPAll") : flag.getCode()+" "+(flag.getDescription(getSession().getCurrentLanguage()) != null ?
                    flag.getDescription(getSession().getCurrentLanguage()).getDescription() : "") +", "+res.getString("msgSPForFlagStartDate")+ABSUtil.getDefaultDateFormat().format(flagStartDate_StartDate)+" - "+ABSUtil.getDefaultDateFormat().format(flagStartDate_EndDate));
            showMessage(proxyPL, logProcessing, msg, false);
            if(ragNonPoolItems) {
                msg = res.getString("msgSPRagFromCirc")+" "+res.getString("msgSPRagNonPool");
                showMessage(proxyPL, logProcessing, msg, false);
                if(ragUnique && !ragNonUnique) {
                    msg = res.getString("lblRagFrom")+" "+res.getString("rbUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                }
                else if(!ragUnique && ragNonUnique) {
                    msg = res.getString("lblRagFrom")+" "+res.getString("rbNonUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                }
                else {
                    msg = res.getString("lblRagFrom")+" "+res.getString("rbUniqueAndNot");
                    showMessage(proxyPL, logProcessing, msg, false);
                }

                // The copy keeps the range conditions and adds a marker telling the item query to
                // return non-pool circulation items.
                SelectionCriteria scInCirculation = sc.makeCopy();
                scInCirculation.addCondition("ragNonPoolItems", 1, Boolean.TRUE, 9);

                java.util.ArrayList allUniqueItemsToRag = null;
                if(ragUnique) {
                    msg = res.getString("msgPleaseWaitUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                    allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);
                }

                java.util.ArrayList allNonUniqueItemsToRag = null;
                if(ragNonUnique) {
                    msg = res.getString("msgPleaseWaitNUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                    allNonUniqueItemsToRag = pdNonUniqueItem.getNonUniqueItemsToRag(scInCirculation);
                }

                //now we have all unique and non-unique items that are to be ragged
                //mix the two arrays
                msg = res.getString("msgStartPr");
                showMessage(proxyPL, logProcessing, msg, false);

                // Unique and non-unique results are merged into one list. The customer and wearer
                // break logic below expects items of one customer, and of one wearer within it, to
                // come one after another.
                java.util.ArrayList mixedItemsToRag = mixArrays(allUniqueItemsToRag, allNonUniqueItemsToRag);
                // Returning here skips the pool and stock runs too. The finally block still closes
                // the progress and the log.
                if(mixedItemsToRag == null)
                    return;

                //do the processing
                java.util.Iterator it = mixedItemsToRag.iterator();
                Product crtProduct = null;
                SizeDefinition crtSizeDefinition = null;
                WearerEmployment crtWEmp = null;
                Product previousProduct = null;
                PersistentObject po;

                while(it.hasNext()) {
                    po = (PersistentObject)it.next();

                    if(po instanceof UniqueItemNonPool) {
                        uniqueItem = (UniqueItemNonPool)po;
                        
                        // If a customer has any rag reason configured (ID -1 checks for any), then
                        // the chosen reason must be one of them. Otherwise the item is skipped,
                        // and the message is printed only once per run of consecutive items of
                        // that customer.
                        if(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer() != null) {
                            if(pdCustomerRagReason.isCustomerRagReasonForCustomer(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(), -1) &&
                               !pdCustomerRagReason.isCustomerRagReasonForCustomer(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(), ragReason.getID())) {
                                if(!((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().equals(previousCustomer)) {
                                    msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber()+".";
                                    showMessage(proxyPL, logProcessing, msg, false);
                                }
                                // Setting previousCustomer here means the customer-change block
                                // below is not entered for the next accepted item of the same
                                // customer. Its header is then not printed, and its totals are not
                                // reset.
                                previousCustomer = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer();
                                continue;
                            }
                        }

                        // Full item data is loaded only for items that passed the rag reason
                        // check. The fixed info is rebuilt from the item ID so that its reason
                        // code and end date are current.
                        pdUniqueItem.loadInfo(uniqueItem);
                        pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
                        pdProduct.loadInfo(uniqueItem.getProduct());
                        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
                        pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueItem);
                        pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                        pdStatus.loadInfo(uniqueItem.getStatus());
                        if(uniqueItem.getPrevStatus() != null)
                            pdStatus.loadInfo(uniqueItem.getPrevStatus());
                        pdStay.loadInfo(uniqueItem.getStay());
                        if(uniqueItem.getPrevStay() != null)
                            pdStay.loadInfo(uniqueItem.getPrevStay());
                        UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                        pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

                        nonUniqueItem = null;
                        crtProduct = uniqueItem.getProduct();
                        crtSizeDefinition = uniqueItem.getSizeDefinition();
                        crtWEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
                        customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
                    }
                    else {
                        uniqueItem = null;
                        nonUniqueItem = (NonUniqueItem)po;

                        crtProduct = nonUniqueItem.getWearerInventory().getProduct();
                        crtSizeDefinition = nonUniqueItem.getWearerInventory().getSizeDefinition();
                        crtWEmp = nonUniqueItem.getWearerInventory().getWearerEmployment();
                        customer = nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer();
                        if(customer != null) {
                            if(pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) &&
                                   !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID())) {
                                if(!customer.equals(previousCustomer)) {
                                    msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
                                    showMessage(proxyPL, logProcessing, msg, false);
                                }
                                previousCustomer = customer;
                                continue;
                            }
                        }
                    }

                    wearer = crtWEmp.getWearer();

                    // changed customer
                    if(previousCustomer == null || (customer != null && !customer.equals(previousCustomer))) {

                        // print total for the previous wearer
                        if(previousWearer != null) {
                            // These are the previous wearer's totals, printed before the customer
                            // totals. previousWearer is cleared afterwards, so the wearer-change
                            // block below does not print them a second time.
                            msg = "    "+res.getString("msgSPTotalWearer")+" "+previousWearer.getWearerNumber()+" "+res.getString("msgSPRagged")+": "+totalWearer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedWearer;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        // print total for the previous customer
                        if(previousCustomer != null) {
                            if(settingRagInBatchExtraLog == 1) {
                                // print assigned, returned, not delivered and invalid stay items
                                printAssignedItems(assignedItems, proxyPL, logProcessing);
                                // Skipped items are counted into the customer's not-ragged total
                                // only here, from the collected lists. The per-wearer counters are
                                // incremented directly.
                                if(assignedItems != null) totalNotRaggedCustomer += assignedItems.size();
                                assignedItems = null;

                                printReturnedItems(returnedItems, proxyPL, logProcessing);
                                if(returnedItems != null) totalNotRaggedCustomer += returnedItems.size();
                                returnedItems = null;

                                printNotDeliveredItems(notDeliveredItems, proxyPL, logProcessing);
                                if(notDeliveredItems != null) totalNotRaggedCustomer += notDeliveredItems.size();
                                notDeliveredItems = null;

                                printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, true);
                                if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                                invalidStayItems = null;
                            }

                            msg = res.getString("msgSPTotalCustomer")+" "+previousCustomer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        msg = res.getString("msgSPCustomer")+": "+customer.getNumber()+" "+customer.getName();
                        showMessage(proxyPL, logProcessing, msg, false);
                        previousCustomer = customer;
                        previousWearer = null;
                        previousProduct = null;
                        totalWearer = 0;
                        totalNotRaggedWearer = 0;
                        totalCustomer = 0;
                        totalNotRaggedCustomer = 0;
                    }

                    // changed wearer
                    if(previousWearer == null || !wearer.equals(previousWearer)) {
                        previousProduct = null;
                        if(previousWearer != null) {
                            msg = "  "+res.getString("msgSPTotalWearer")+" "+previousWearer.getWearerNumber()+" "+res.getString("msgSPRagged")+": "+totalWearer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedWearer;
                            showMessage(proxyPL, logProcessing, msg, false);
                            totalWearer = 0;
                            totalNotRaggedWearer = 0;
                        }

                        msg = "  "+res.getString("msgSPWearer")+": "+wearer.getWearerNumber()+" "+wearer.getFullName();
                        showMessage(proxyPL, logProcessing, msg, false);
                        previousWearer = wearer;
                    }

                    // In a definitive run, work is committed each time the product changes within
                    // one wearer or customer, which keeps transactions bounded. The last batch is
                    // committed after the loop.
                    if(!testRun && previousProduct != null && !previousProduct.equals(crtProduct))
                        Transaction.commit();

                    String productDesc = "";
                    if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null)
                        productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();

                    // exclude assigned items unless includeAssigned is checked
                    boolean assigned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        assigned = !includeAssigned && uniqueItem.getStatus().equals(getStatus("30"));

                    // exclude returned items unless includeReturned is checked
                    boolean returned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        returned = !includeReturned && uniqueItem.getStatus().equals(getStatus("70"));

                    // exclude not delivered items
                    boolean notDelivered = uniqueItem != null ? uniqueItem.isNotDelivered() : false;

                    // always exclude items whose stay elements are not selected
                    boolean invalidStay = false;
                    // An explicit stays list always takes precedence. Only when no list is passed
                    // and the setting is 1 does the stay's own isIncludedRagInBatch flag decide.
                    // An item with no stay is never excluded here.
                    if(uniqueItem != null && uniqueItem.getStay() != null)
                    	invalidStay = (stays != null && !stays.contains(uniqueItem.getStay())) ||
                    				  (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch());

                    // Non-unique items are always listed and counted as ragged, with a blank ID
                    // column. Every exclusion check above applies only to unique items.
                    if(uniqueItem == null || !(uniqueItem instanceof UniqueItemNonPool) || (assigned || returned || notDelivered || invalidStay)) {
                        if(uniqueItem == null || !(uniqueItem instanceof UniqueItemNonPool)) {
                            msg = "    "+ABSUtil.rightPad(" ", 20, ' ')+" "+ABSUtil.rightPad(crtProduct.getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(crtSizeDefinition.getCode(), 8, ' ');
                            showMessage(proxyPL, logProcessing, msg, false);
                            totalWearer++;
                            totalCustomer++;
                        }
                        else {
                            // An item can be both assigned and returned only if both status checks
                            // match. In that case it is counted twice toward the wearer's
                            // not-ragged total.
                            if(assigned || returned) {
                                if(assigned) {
                                    if(assignedItems == null) assignedItems = new ArrayList();
                                    assignedItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }

                                if(returned) {
                                    if(returnedItems == null) returnedItems = new ArrayList();
                                    returnedItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }
                            }
                            else {
                                if(notDelivered) {
                                    if(notDeliveredItems == null) notDeliveredItems = new ArrayList();
                                    notDeliveredItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }
                                else // only an invalid stay is left here
                                {
                                    if(invalidStayItems == null) invalidStayItems = new ArrayList();
                                    invalidStayItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }
                            }
                        }
                    }
                    else {
                        // Only unique non-pool items show their full-rent end date, and that date
                        // is taken from the fixed info loaded above.
                        msg = "    "+ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(crtProduct.getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(crtSizeDefinition.getCode(), 8, ' ')+" "+ABSUtil.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent());
                        showMessage(proxyPL, logProcessing, msg, false);
                        totalWearer++;
                        totalCustomer++;
                    }

                    if(!testRun) {
                    
                        if(uniqueItem instanceof UniqueItemNonPool) {

                            if(!(assigned || returned || notDelivered || invalidStay)) {
                                // The residual value is computed as of today, using the item's old
                                // reason code. Only after that is the reason replaced by
                                // adjustmentReason. The returned list holds the norm lifetime,
                                // then the percentage, then the product list entry.
                                ArrayList normValueAndResValue = determineResidualValue(uniqueItem, uniqueItem.getUniqueItemFixedInfo().getReasonCode(), new java.sql.Date(System.currentTimeMillis()));
                                int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                                double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
                                ProductListPerCustomer plpc = (ProductListPerCustomer)normValueAndResValue.get(2);

                                uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                                ragUniqueItem(false, true, uniqueItem, uniqueItem.getSizeDefinition(), calculatedPercentage, calculatedPercentage, normLifeTime, ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null, null, -1, createWearerGarmBudgetTrans, plpc, -1, 3);
                            }
                        }
                        else {
                            // A missing finishing method or reason code is passed on as -1.
                            long finID = -1;
                            if(nonUniqueItem.getWearerInventory().getFinishingMethod() != null)
                                finID = nonUniqueItem.getWearerInventory().getFinishingMethod().getID();

                            long reasonID = -1;
                            if(nonUniqueItem.getReasonCode() != null)
                                reasonID = nonUniqueItem.getReasonCode().getID();

                            ArrayList normValueAndResValue = determineResidualValue(customer.getID(), nonUniqueItem.getWearerInventory().getProduct().getID(), nonUniqueItem.getWearerInventory().getSizeDefinition().getID(), finID, reasonID, nonUniqueItem.getIssueDate(), new java.sql.Date(System.currentTimeMillis()));
                            int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                            double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();

                            ArrayList nonUniqueItems = new java.util.ArrayList();
                            nonUniqueItems.add(nonUniqueItem);
                            ragNonUniqueItem(nonUniqueItems, crtProduct.getID(), crtSizeDefinition.getID(), customer.getID(), customer.getDefaultBU().getID(), crtWEmp.getID(), crtWEmp.getDistributionPoint().getID(), calculatedPercentage, calculatedPercentage, adjustmentReason, ragReason, false, normLifeTime, true, createWearerGarmBudgetTrans, -1);
                        }
                        
                    }
                }

                // This final commit covers the items processed after the last product change.
                if(!testRun)
                    Transaction.commit();

                // print total for the last wearer
                if(wearer != null) {
                    msg = " "+res.getString("msgSPTotalWearer")+" "+wearer.getWearerNumber()+" "+res.getString("msgSPRagged")+": "+totalWearer;
                    if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedWearer;
                    showMessage(proxyPL, logProcessing, msg, false);
                }

                // print total for the last customer
                if(customer != null) {
                    // The customer's not-ragged total is reset here and then rebuilt from the
                    // lists that are still open. Wearer-level increments are not carried into it.
                    totalNotRaggedCustomer = 0;
                    if(settingRagInBatchExtraLog == 1) {
                        printAssignedItems(assignedItems, proxyPL, logProcessing);
                        if(assignedItems != null) totalNotRaggedCustomer += assignedItems.size();
                        assignedItems = null;

                        printReturnedItems(returnedItems, proxyPL, logProcessing);
                        if(returnedItems != null) totalNotRaggedCustomer += returnedItems.size();
                        returnedItems = null;

                        printNotDeliveredItems(notDeliveredItems, proxyPL, logProcessing);
                        if(notDeliveredItems != null) totalNotRaggedCustomer += notDeliveredItems.size();
                        notDeliveredItems = null;

                        printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, true);
                        if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                        invalidStayItems = null;
                    }

                    msg = res.getString("msgSPTotalCustomer")+" "+customer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                    if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                    showMessage(proxyPL, logProcessing, msg, false);
                }
            }

            if(ragPoolItems) {
                // Any poolType other than 1 or 2 gets the third label. Only unique items are
                // ragged from pools.
                msg = res.getString("msgSPRagFromCirc")+" "+res.getString(poolType == 1 ? "msgSPRagGenPool" : poolType == 2 ? "msgSPRagCRPool" : "msgSPRagAtCustPool");
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("lblRagFrom")+" "+res.getString("rbUnique");
                showMessage(proxyPL, logProcessing, msg, false);

                SelectionCriteria scInCirculation = sc.makeCopy();
                scInCirculation.addCondition("ragPoolItems", 1, Boolean.TRUE, 9);

                msg = res.getString("msgPleaseWaitUnique");
                showMessage(proxyPL, logProcessing, msg, false);
                // Unlike the non-pool run, the pool run fetches only unique items.
                ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);
                msg = res.getString("msgStartPr");
                showMessage(proxyPL, logProcessing, msg, false);

                if(allUniqueItemsToRag == null)
                    return;

                //do the processing
                java.util.Iterator it = allUniqueItemsToRag.iterator();
                Product crtProduct = null;
                SizeDefinition crtSizeDefinition = null;
                Product previousProduct = null;
                PersistentObject po;
                // The distribution point is saved before loadInfo and restored afterwards, because
                // reloading the item or its link could replace it.
                DistributionPoint savedDip;
                long                totalQty        = 0;

                while(it.hasNext()) {
                    po = (PersistentObject)it.next();

                    uniqueItem = (UniqueItemPool)po;
                    savedDip = ((UniqueItemPool)uniqueItem).getDistributionPoint();

                    // For pool type 3, the customer comes from the item's distribution point when
                    // it has one, and otherwise from the related customer. For type 1, customer is
                    // not set here and keeps whatever value the previous run left in it.
                    if(poolType == 3 && ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
                        customer = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
                    }
                    else if(poolType == 2 || poolType == 3) {
                        customer = ((UniqueItemPool)uniqueItem).getRelatedCustomer();
                    }

                    // For pool type 1 there is no customer check and no per-customer grouping. Its
                    // only result line is the overall total, totalQty.
                    if(poolType != 1)
                        if(pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) &&
                           !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID())) {
                            if(poolType != 1 && !customer.equals(previousCustomer)) {
                                msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
                                showMessage(proxyPL, logProcessing, msg, false);
                            }
                            previousCustomer = customer;
                            continue;
                        }

                    pdUniqueItem.loadInfo(uniqueItem);
                    pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
                    if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null)
                        pdDistributionPoint.loadRelatedInfoLink(((UniqueItemPool)uniqueItem).getLastDistributionPointLink());
                    ((UniqueItemPool)uniqueItem).setDistributionPoint(savedDip);
                    pdProduct.loadInfo(uniqueItem.getProduct());
                    pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
                    UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                    uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                    pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

                    crtProduct = uniqueItem.getProduct();
                    crtSizeDefinition = uniqueItem.getSizeDefinition();

                    // Because customer grouping is skipped for pool type 1, the not-ragged lists
                    // collected under it are never printed.
                    if(poolType != 1 && (previousCustomer == null || !customer.equals(previousCustomer))) {
                        // print total for the previous customer
                        if(previousCustomer != null) {
                            if(settingRagInBatchExtraLog == 1) {
                                // print invalid stay items
                                printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
                                if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                                invalidStayItems = null;
                            }
                            msg = res.getString("msgSPTotalCustomer")+" "+previousCustomer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        msg = res.getString("msgSPCustomer")+": "+customer.getNumber()+" "+customer.getName();
                        showMessage(proxyPL, logProcessing, msg, false);
                        previousCustomer = customer;
                        previousProduct = null;
                        totalCustomer = 0;
                        totalNotRaggedCustomer = 0;
                    }

                    if(!testRun && previousProduct != null && !previousProduct.equals(crtProduct))
                        Transaction.commit();

                    String productDesc = "";
                    if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null)
                        productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();

                    // exclude assigned items unless includeAssigned is checked
                    boolean assigned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        assigned = !includeAssigned && uniqueItem.getStatus().equals(getStatus("30"));

                    // exclude returned items unless includeReturned is checked
                    boolean returned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        returned = !includeReturned && uniqueItem.getStatus().equals(getStatus("70"));

                    // exclude not delivered items
                    boolean notDelivered = uniqueItem != null ? uniqueItem.isNotDelivered() : false;

                    // always exclude items whose stay elements are not selected
                    boolean invalidStay = false;
                    if(uniqueItem != null && uniqueItem.getStay() != null)
                    	invalidStay = (stays != null && !stays.contains(uniqueItem.getStay())) ||
                    				  (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch());

                    // Skipped pool items are collected in lists but are not added to any
                    // not-ragged counter here. Only the invalid stay list is added, when it is
                    // printed.
                    if(assigned || returned) {
                        if(assigned) {
                            if(assignedItems == null) assignedItems = new ArrayList();
                            assignedItems.add(uniqueItem);
                        }

                        if(returned) {
                            if(returnedItems == null) returnedItems = new ArrayList();
                            returnedItems.add(uniqueItem);
                        }
                    }
                    else if(notDelivered) {
                        if(notDeliveredItems == null) notDeliveredItems = new ArrayList();
                        notDeliveredItems.add(uniqueItem);
                    }
                    else if(invalidStay) {
                        if(invalidStayItems == null) invalidStayItems = new ArrayList();
                        invalidStayItems.add(uniqueItem);
                    }
                    else {
                        msg = "    "+ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(crtProduct.getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(crtSizeDefinition.getCode(), 8, ' ');
                        showMessage(proxyPL, logProcessing, msg, false);
                        totalCustomer++;
                        totalQty++;
                    }

                    if(!testRun && !(assigned || returned || notDelivered || invalidStay)) {
                        // Pool items use the overload that takes only the item and today's date.
                        // No wearer garment budget transaction is ever requested for them.
                        ArrayList normValueAndResValue = determineResidualValue(uniqueItem, new java.sql.Date(System.currentTimeMillis()));
                        int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                        double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
                        ProductListPerCustomer plpc = (ProductListPerCustomer)normValueAndResValue.get(2);

                        uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                        ragUniqueItem(false, true, uniqueItem, uniqueItem.getSizeDefinition(), calculatedPercentage, calculatedPercentage, normLifeTime, ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null, null, -1, false, plpc, -1, 3);
                    }
                }

                if(!testRun)
                    Transaction.commit();

                // print total for the last customer
                if(poolType != 1 && customer != null) {
                    // In this final block, only the invalid stay items feed the not-ragged total.
                    // The assigned, returned and not delivered items are printed but not counted.
                    totalNotRaggedCustomer = 0;
                    if(settingRagInBatchExtraLog == 1) {
                        printAssignedItems(assignedItems, proxyPL, logProcessing);
                        assignedItems = null;

                        printReturnedItems(returnedItems, proxyPL, logProcessing);
                        returnedItems = null;

                        // This list is printed inline rather than through a helper, and every
                        // entry in it must be a UniqueItemPool.
                        if(notDeliveredItems != null) {
                            msg = "    "+res.getString("msgNotRaggedNotDelivered");
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = "    "+ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')+" "+ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')+" "+ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')+" "+ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')+" "+ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
                            showMessage(proxyPL, logProcessing, msg, false);
                            Iterator it1 = notDeliveredItems.iterator();
                            while(it1.hasNext()) {
                                UniqueItemPool ui = (UniqueItemPool)it1.next();
                                String productDesc = "";
                                if(ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
                                    productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
                                msg = "    "+ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')+" "+ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
                                showMessage(proxyPL, logProcessing, msg, false);
                            }
                        }

                        if(settingRagInBatchExtraLog == 1) {
                            printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
                            if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                            invalidStayItems = null;
                        }
                    }

                    msg = res.getString("msgSPTotalCustomer")+" "+customer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                    if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                    showMessage(proxyPL, logProcessing, msg, false);
                }

                if(poolType == 1) {
                    msg = res.getString("msgSPTotalRagStoc")+": "+totalQty;
                    showMessage(proxyPL, logProcessing, msg, false);
                }
            }
            
            msg = "";
            showMessage(proxyPL, logProcessing, msg, false);
            
            //process stock items
            if(ragStockItems) {
                msg = res.getString("msgSPRagStock");
                showMessage(proxyPL, logProcessing, msg, false);

                SelectionCriteria scStock = sc.makeCopy();
                scStock.addCondition("ragStockItems", 1, Boolean.valueOf(true), 9);
                ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scStock);
                // The query result is iterated directly, so it must not be null.
                java.util.Iterator it = allUniqueItemsToRag.iterator();

                long totalragStock = 0;
                long prevCustID = -1;
                while(it.hasNext()) {
                    uniqueItem = (UniqueItem)it.next();

                    // The rag reason check uses customerStockRelatedID taken from the criteria,
                    // not the item's own customer, and it applies only to items that have a
                    // related customer. ID -1 checks whether the customer has any rag reasons at
                    // all.
                    if(uniqueItem.getRelatedCustomer() != null &&
                        pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, -1) &&
                        !pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, ragReason.getID())) {

                        // The message is repeated only when the related customer ID changes
                        // between consecutive skipped items.
                        if(prevCustID != uniqueItem.getRelatedCustomer().getID()) {
                            msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+uniqueItem.getRelatedCustomer().getNumber()+".";
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        prevCustID = uniqueItem.getRelatedCustomer().getID();
                        continue;
                    }

                    pdUniqueItem.loadInfo(uniqueItem);
                    pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
                    pdProduct.loadInfo(uniqueItem.getProduct());
                    pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());

                    String productDesc = "";
                    if(uniqueItem.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
                        productDesc = uniqueItem.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
                    
                    // always exclude items whose stay elements are not selected
                    boolean invalidStay = false;
                    if(uniqueItem != null && uniqueItem.getStay() != null)
                    	invalidStay = (stays != null && !stays.contains(uniqueItem.getStay())) ||
                    				  (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch());

                    // Invalid stay items from this run are collected, but no code after this point
                    // prints them.
                    if(invalidStay) {
                        if(invalidStayItems == null) invalidStayItems = new ArrayList();
                        invalidStayItems.add(uniqueItem);
                    }
                    else {
                        msg = ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(uniqueItem.getProduct().getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(uniqueItem.getSizeDefinition().getCode(), 8, ' ');
                        showMessage(proxyPL, logProcessing, msg, false);
                    }
                    
                    // In a definitive run, each stock item is committed on its own, right after it
                    // is ragged.
                    if(!testRun && !invalidStay) {
                        UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                        pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

                        uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);

                        if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
                            pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());

                        // All earlier modifications of the item are loaded before ragging from
                        // stock.
                        uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));

                        ragUniqueItemFromStock(true, uniqueItem, ragReason, !uniqueItem.isStockWithStandardSize(), false, null);
                        Transaction.commit();
                    }
                    
                    // This counts every stock item that passes the reason check, including items
                    // excluded for an invalid stay and items in a test run.
                    totalragStock++;
                }
                msg = res.getString("msgSPTotalRagStoc")+" "+totalragStock;
                showMessage(proxyPL, logProcessing, msg, false);
                
            }
        }
        catch (ProcessCancelledException pce) {
            // Cancelling ends the run and skips any remaining runs. Work already committed stays
            // committed.
            proxyPL.setCancelledMessage(new StringBuilder().append(nrRecords).append(" ").append(res.getString("proxyPL_CancelledMessage100")).toString());
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Progress and the log file are closed on every path, including early returns and
            // caught exceptions. A failure while closing the log is reported to the handler and
            // does not propagate.
            proxyPL.endProcess(getSession());
            try {
                if(logProcessing != null)
                    logProcessing.end();
            }
            catch(Exception x) {
                ExceptionHandlerServer.handle(x);
            }
        }
    }

  /**
   * Writes to the report the given non-pool items that are not ragged
   * because they are still assigned, together with their "repl end date".
   * @param assignedItems Item list that is not ragged because it is assigned.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   */
  private void printAssignedItems(final ArrayList assignedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing)
  {
    String msg = "";
    // A null list prints nothing, not even the heading. An empty list still prints the heading and
    // column header.
    if (assignedItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedAssigned");
      showWarningMessage(proxyPL, logProcessing, msg);

      // Column widths 10, 20, 8, 30, 8 and 10 must match those of the data rows below so the
      // columns line up.
      msg = "    "
          + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = assignedItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        // Elements of other types are skipped silently, so the list can mix item kinds.
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          msg = "    "
              + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + (ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Writes to the report the given non-pool items that are not ragged
   * because they are not delivered, together with their last scan date.
   * @param notDeliveredItems Item list that is not ragged because it is not delivered.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   */
  private void printNotDeliveredItems(final ArrayList notDeliveredItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing)
  {
    String msg = "";
    if (notDeliveredItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedNotDelivered");
      showWarningMessage(proxyPL, logProcessing, msg);

      msg = "    "
          + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgScanDate"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = notDeliveredItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          msg = "    "
              + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + (ABSUtil.getDefaultDateFormat().format(ui.getLastScanDate()));

          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Writes to the report the given pool and non-pool items that are not
   * ragged because of an invalid stay.
   * @param invalidStayItems Item list that is not ragged because of an invalid stay.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   * @param nonPool Whether the header gets the wearer column.
   */
  private void printInvalidStayItems(final ArrayList invalidStayItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing, final boolean nonPool)
  {
    String msg = "";
    if (invalidStayItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedInvalidStay");
      showWarningMessage(proxyPL, logProcessing, msg);

      msg = "    ";
      // Pool items have no wearer, so the wearer column is only added to the header for non-pool
      // lists.
      if (nonPool)
      {
        msg += ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "; // En el caso del pool, no hay SPWearer
      }
      msg += ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgStay"), 30, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = invalidStayItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          String stayDesc = "";
          if (ui.getStay().getDescription(getSession().getCurrentLanguage()) != null)
          {
            stayDesc = ui.getStay().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          else
          {
            // The factory description is the fallback when the stay has no description in the
            // session language.
            stayDesc = ui.getStay().getFactoryDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(stayDesc, 30, ' ');

          showWarningMessage(proxyPL, logProcessing, msg);
        }
        else
        {
          // Any element that is not a non-pool item is cast to a pool item. Other types in the
          // list would fail with a ClassCastException.
          UniqueItemPool ui = (UniqueItemPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }

          msg = "    " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(ui.getStay().getFactoryDescription() + "", 30, ' ');

          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Writes to the report the given non-pool items that are not ragged
   * because they are returned, together with their "repl end date".
   * @param returnedItems Item list that is not ragged because it is returned.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   */
  private void printReturnedItems(final ArrayList returnedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing)
  {
    String msg = "";
    if (returnedItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedReturned");
      showWarningMessage(proxyPL, logProcessing, msg);

      msg = "    "
          + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = returnedItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          msg = "    "
              + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + (ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Assigns a new primary or secondary item code to the item, depending on
   * the mode, and inserts a new scan in the system.
   *
   * @param uniqueItemID The id of the current item.
   * @param newChipCode An item-code to be set to the item.
   * @param mode The current mode for change ID code (1 primary, 2 secondary)
   *
   * @throws ServerArchipelException
   * @throws ScanException When UniqueItem is not found after a reconnection.
   */
  public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException, ScanException
  {
    UniqueItem uniqueItem = getCurrentUniqueItem(uniqueItemID);

    // A null item outside a reconnected session is not caught here; the setter calls below then
    // dereference it.
    if (uniqueItem == null && getSession().isReconnected())
    {
      throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
    }

    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    if (mode == 2)
    {
      try
      {
        pdUniqueItem.addSecondaryID(uniqueItemID, newChipCode, null, getSession().getCurrentBusinessUnit().getID());
      }
      catch (Exception e)
      {
        // Only unique-constraint failures are handled. Any other exception from addSecondaryID is
        // swallowed and the secondary ID is still set on the item below.
        if (e instanceof UniqueConstrainedException)
        {
          // This constraint name means the item already has a secondary ID row, so its ID code is
          // changed instead of adding a second one.
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XPKSECONDARYUNIQUEITEM"))
          {
            pdUniqueItem.changeUniqueItemIDCode(uniqueItemID, newChipCode, false);
          }

          // This constraint name means another unique item already holds the code. The assignment
          // is aborted before anything is stored.
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XAK1SECONDARYUNIQUEITEM"))
          { // the ID is used by another unique Item.
            // This local bundle shadows the class field res only for this message.
            ABSResourceBundle res = ABSResourceBundle.getBundle("AssignChipScanForm_Res");
            throw new ServerArchipelException(res.getString("msgChiIsStillInUse"));
          }
        }
      }
      uniqueItem.setSecondaryID(newChipCode);
    }
    // Any mode other than 1 or 2 changes no ID code but still stores the item and creates a scan.
    if (mode == 1)
    {
      uniqueItem.setPrimaryID(newChipCode);
    }

    // The same timestamp is used for the last scan date and, through makeScan, for the scan that
    // records this change.
    uniqueItem.setLastScanDate(timestamp);

    // Create the Scan
    pdUniqueItem.storeInfo(uniqueItem);
    Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 91L);
    // Fields that do not apply to an ID-code change are cleared or zeroed explicitly before the
    // scan is created.
    scan.setDaysLate(0);
    scan.setReasonCode(null);
    scan.setRoute(null);
    scan.setBatchnumber(null);
    scan.setScanDateOffset(0);
    scan.setQualityTestType(null);

    pdScan.create(scan);

    // The item is dropped from the processing cache only after the scan is created, so a failure
    // earlier leaves it cached.
    removeUI(uniqueItemID);
  }

  /**
   * This method verifies and sets the maxXXwashes flag
   *
   * @param uiID The id of the current item.
   * @param scanType The scan type.
   * @return true if the flag was created, i.e. the total number of washes
   *             including this scan is a multiple of the number of washes
   *             at the product list per customer, else false.
   * @throws ServerArchipelException
   * @throws ScanException When UniqueItem is not found.
   */
  public boolean attachMaxXXWashesFlag(long uiID, int scanType)
      throws ServerArchipelException, ScanException
  {
    UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
    // A missing item is treated as a lost session after a reconnect, and the user must scan again.
    if (currentUniqueItem == null) {
      throw new ScanException("Reconnected to server "
          + AppServer.getInstance().getHostName() + ". Please scan again the item.");
    }

    int inscanAllowHourInterval = getInscanAllowHourInterval();
    int outscanAllowHourInterval = getOutscanAllowHourInterval();

    // CHECK THE MAXXXWASHES
    Flag flagMaxXXWashes = getAutomaticFlag(6);
    // Without the automatic flag configured there is nothing to attach.
    if (flagMaxXXWashes == null) {
      return false;
    }
    // get the max xx Washes flag
    UniqueItemFlag uif =
        pdUniqueItemFlag.getUniqueItemFlag(currentUniqueItem.getID(), flagMaxXXWashes.getID());
    // An item keeps at most one flag of this kind, so an existing one ends the check before any
    // counting.
    if (uif != null) {
      return false; // the current item already has the max wash flag
    }
    // The product list lookup needs the item's customer, so items without one never get the flag.
    if (currentUniqueItem.getCustomer() == null) {
      return false;
    }

    ProductListPerCustomer plpc = pdProductListPerCustomer
        .getProductListPerCustomerForUniqueItem(new Date(System.currentTimeMillis()),
            currentUniqueItem,
            -1, false, true);

    if (plpc == null) {
      return false;
    }

    // The stored wash total does not yet include this scan, so one is added. With 11 stored washes
    // and 12 washes per flag, the total is 12 and 12 % 12 == 0 creates the flag; with 12 stored,
    // 13 % 12 is 1 and nothing is created.
    int noOfWashesTotal = currentUniqueItem.getWashesTotal() + 1; // add 1 for the current scan
    int plpcNoWashes = pdProductListPerCustomer.getNumberWashesSpecialTreatment(plpc.getID());

    // Zero or negative means no wash limit is configured. This return also keeps the modulo
    // operations below from dividing by zero.
    if (plpcNoWashes <= 0) {
      return false; // to avoid "/by zero" down in the code...
    }

    boolean createUIFlag = true; // flag that indicates wether a flag should be created or not
    // depending on the scantype
    char countWashesAt = getCountWashesAt();
    // Only scan types 1, 2, 22, 4, 11, 52 and 15 can create the flag. Every other type, listed or
    // caught by the default, leaves it uncreated.
    switch (scanType) {
      case 1:
        // In inscan counting mode the check always applies. In outscan counting mode it applies
        // only when an inscan hour interval is configured and the item's stay number is 30.
        if (countWashesAt == 'I'
            || (countWashesAt == 'O' && inscanAllowHourInterval >
            0 &&
            currentUniqueItem.getStay().getStayNr() == 30)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;

      case 2:
      case 22:
        // Mirror of case 1 for outscans. In inscan counting mode the check applies only when an
        // outscan hour interval is configured and the stay number is 20.
        if (countWashesAt == 'O'
            || (countWashesAt == 'I'
            && outscanAllowHourInterval > 0 && currentUniqueItem.getStay().getStayNr() ==
            20)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;

      case 3:
        createUIFlag = false;
        break;

      // Scan type 4 checks the wash multiple whatever the count mode or stay.
      case 4:
        createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        break;

      case 6:
        createUIFlag = false;
        break;

      case 7:
        createUIFlag = false;
        break;

      case 11:
      case 52:
        // Unlike case 15, outscan counting only qualifies here when the treatment check setting is
        // 0.
        if ((getUseTreatmentCheck() == 0 && countWashesAt == 'O')
            || (countWashesAt == 'I' && outscanAllowHourInterval >
            0 &&
            currentUniqueItem.getStay().getStayNr() == 20)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;
      case 13:
        createUIFlag = false;
        break;
      case 14:
        createUIFlag = false;
        break;
      case 15:
        if (countWashesAt == 'O'
            || (countWashesAt == 'I'
            && outscanAllowHourInterval > 0 && currentUniqueItem.getStay().getStayNr() ==
            20)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;
      case 16:
        createUIFlag = false;
        break;
      default:
        createUIFlag = false;
    }

    if (!createUIFlag) {
      return false;
    }

    // The flag's db state 'I' is passed to storeAll together with the item id; the list holds this
    // one flag.
    uif = new UniqueItemFlag(flagMaxXXWashes, new Date(System.currentTimeMillis()), "");
    uif.setDbFlag('I');
    ArrayList flags = new ArrayList();
    flags.add(uif);

    pdUniqueItemFlag.storeAll(currentUniqueItem.getID(), flags);

    return true;
  }

  /**
   * Removes the locker for current Wearer Employment
   * @param we The current Wearer Employment that you want to disconnect.
   * @throws ServerArchipelException
   */
  public void disconnectLocker(WearerEmployment we) throws ServerArchipelException
  {
    try
    {
      pdWearerEmployment.loadJustInfo(we);
      // Employments without a locker need no release.
      if (we.getLocker() == null)
      {
        return;
      }

      // A locker is only released when the employment has no circulating inventory and its
      // inactive date is before the maximum date, i.e. the employment has actually been ended.
      if (pdWearerInventory.countWearerInventoryWithCircInventory(we.getID()) == 0 && (
          ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(),
              pdWearerEmployment.getWearerDateInactive(we.getID())) > 0))
      {
        Locker locker = we.getLocker();
        pdLocker.loadInfo(locker);
        // The locker is marked free only when this is its last connected employment. Otherwise
        // other employments keep it occupied, and only this link is removed.
        if (pdLocker.getNoOfConnectedEmployments(locker.getID()) == 1)
        {
          locker.setLockerStatus((short) 1);
          locker.setConnectedWearerEmp(null);
          pdLocker.store(locker);
        }

        we.setLocker(null);
        // The delivery point is taken from the locker before the link is dropped, so the
        // employment keeps getting deliveries at the same place.
        we.setDeliveryPoint(locker.getDeliveryPoint());
        // The wearer is loaded before the employment is stored, since storeInfo writes the
        // employment together with its wearer.
        pdWearer.loadInfo(we.getWearer());
        pdWearerEmployment.storeInfo(we);
      }
    }
    catch (Exception e)
    {
      // All failures, including the store calls, are routed to the server exception handler
      // instead of being thrown to the caller.
      ExceptionHandlerServer.handle(e);
    }
  }

	public void ragAfterGracePeriod() throws ServerArchipelException
	{	
		OutputStreamWriter log=null;
		 int countUI=0;
		 int countWINV=0;
		 try
			{			 		
				//create log
			 	String path=ABSFolders.getInstance().getLogFolder()+File.separatorChar+"processes"+File.separatorChar+"RagAfterGracePeriod"+"_"+ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))+".txt";
				log= new OutputStreamWriter(new FileOutputStream(path),StandardCharsets.UTF_8);
				
				writeToLog(log,res.getString("RagafterGracePeriod"));
				writeToLog(log," ");
				writeToLog(log,res.getString("Processingdate")+" "+ABSUtil.getDefaultDateFormat().format(new Date(System.currentTimeMillis())));
				writeToLog(log," ");
				
				writeToLog(log,ABSUtil.LeftPad(res.getString("Customer"), 10, ' ')+
						ABSUtil.LeftPad(res.getString("WearerEmployment"), 18,' ')+
						ABSUtil.LeftPad(res.getString("Product"), 14, ' ')+
						ABSUtil.LeftPad(res.getString("Size"),10, ' ')+
						ABSUtil.LeftPad(res.getString("LossChargeDate"),17,' ')+
						ABSUtil.LeftPad(res.getString("Qtyragged"),11,' ')
				);
				writeToLog(log,ABSUtil.LeftPad("", 80, '-'));
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("processlostitems",1,"Y",9);
				
				ArrayList reasons = garmentService.genericGetAll(sc,ReasonCode.class);
					
				// Without a reason code flagged for processing lost items, or a matching rag
				// reason, nothing is ragged. The early return still runs the finally block, so the
				// zero totals are logged.
				if(reasons==null || reasons.size()==0)
				{
					writeToLog(log,res.getString("msgReasonCodeLost"));
					return;
				}
				
				ReasonCode reasonCode = (ReasonCode) reasons.get(0);
				// Ragging after the grace period never charges residual value. This flag is
				// changed only on the in-memory copy taken from the list.
				reasonCode.setChargeResidualValue(false);
				
				sc = new SelectionCriteria();
				sc.addCondition("PROCESSLOSTITEMS", 1,Boolean.TRUE,9);
				 reasons= scanService.genericGetAll(sc,RagReason.class);
				
				if(reasons==null || reasons.size()==0)
				{
					writeToLog(log,res.getString("msgReasonRagLost"));
					return;
				}
				RagReason ragReason=(RagReason) reasons.get(0);
				ragReason.setChargeResidualValue(false);
				
				int noOfWeeks=AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");
				
				// The cutoff is today minus the grace period. For example, with 4 weeks, a run on
				// 29 March selects items whose loss-charge date is up to 1 March.
				java.sql.Date lossChargeDateTill = ABSUtil.getDatePlusWeeks(new java.sql.Date(System.currentTimeMillis()),-noOfWeeks);
			
				ArrayList wearerInventories=pdWearerInventory.getAllWInvForRagAfterGracePeriod(lossChargeDateTill,plantProcess.getPlant().getID());
				
				if(wearerInventories!=null && wearerInventories.size()!=0)
				{
					for(Iterator it=wearerInventories.iterator();it.hasNext();)
					{
						
						WearerInventory wInv=(WearerInventory)it.next();
						WearerEmployment wEmp=wInv.getWearerEmployment();
						// loadInfo may replace the wearer employment of the inventory, so the one
						// from the query result is kept and put back afterwards. The log line
						// reads the customer and wearer from it.
						pdWearerInventory.loadInfo(wInv);
						pdProduct.loadInfo(wInv.getProduct());
						pdSizeDefinition.loadInfo(wInv.getSizeDefinition());
						wInv.setWearerEmployment(wEmp);
						pdWearerInventory.lockAndGetUpdateInfo(wInv);
						
						int qut=pdUniqueItem.ragInBatch(wInv,reasonCode,ragReason,this);
						qut=qut+pdNonUniqueItem.ragInBatch(wInv,reasonCode,ragReason,this);
						
						writeToLog(log,ABSUtil.LeftPad(wInv.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
								ABSUtil.LeftPad(wInv.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
								ABSUtil.LeftPad(wInv.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
								ABSUtil.LeftPad(wInv.getProduct().getCode(), 14,' ')+
								ABSUtil.LeftPad(wInv.getSizeDefinition().getCode(), 10, ' ')+
								(wInv.getLossChargeDate()!=null?ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInv.getLossChargeDate()), 17, ' '):"")+
								ABSUtil.LeftPad(qut+"",11, ' ')
						);
						
						
						// Once its items are ragged, the inventory's circulating and
						// free-of-charge quantities are set to zero. Each inventory is committed
						// separately, so a failure later in the run keeps the work already
						// committed.
						wInv.setCircInventory(0);
						wInv.setFreeOfChargerQty(0);
						pdWearerInventory.storeInfo(wInv);
						Transaction.commit();
						
						countUI=countUI+qut;
						countWINV++;
						
					}
				}
				
				ArrayList uniqueItems = pdUniqueItem.getAllUIFixedInfoForRagAfterGracePeriod(lossChargeDateTill);
				
				// Second pass: unique items are ragged one by one and grouped by wearer inventory.
				// A group is stored and logged only when the next item belongs to a different
				// inventory, so the list must arrive ordered by inventory ID for each inventory to
				// be written once.
				if(uniqueItems!=null && uniqueItems.size()>0)
				{
					WearerInventory prevWInv=new WearerInventory(-1L);
					WearerInventory wInvWithInfo = new WearerInventory(-1L); 
					int qut=0;
					for(Iterator itui=uniqueItems.iterator();itui.hasNext();)
					{
						UniqueItemNonPool uinp=(UniqueItemNonPool)itui.next();
						pdUniqueItem.ragUniqueItem(uinp,reasonCode,ragReason,this);
						qut++;
						countUI++;
						WearerInventory wInv=uinp.getWearerInventory();
						
						// prevWInv and wInvWithInfo start with ID -1, so the first item always
						// opens a new group. The ID -1 check below keeps that placeholder from
						// being stored.
						if(!wInv.equals(prevWInv))
						{
							
							if(wInvWithInfo.getID()!=-1L)
							{
							
								// A count pushed below zero by the decrement is clamped to 0
								// before storing.
								if(wInvWithInfo.getFreeOfChargerQty()<0) 
									wInvWithInfo.setFreeOfChargerQty(0);
								if(wInvWithInfo.getCircInventory()<0)
									wInvWithInfo.setCircInventory(0);
								
							
								pdWearerInventory.lockAndGetUpdateInfo(wInvWithInfo);
								pdWearerInventory.storeInfo(wInvWithInfo);
								Transaction.commit();
							
								countWINV++;							
								
							    // Without a loss-charge date, the date column is left out and the
							    // quantity moves left in the line.
							    if(wInvWithInfo.getLossChargeDate()!=null)							    
							    {
							    	writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
									   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+
									   ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ')+
									   ABSUtil.LeftPad(qut+"",11, ' ')
							     	);
							    }
							    else
							    {
							    	writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
								   	   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
									   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+							   
									   ABSUtil.LeftPad(qut+"",11, ' ')
							   		);							    	
							    }	
							    
							}
							// qut was already incremented for the current item before this reset,
							// so the new group's count starts at 0 rather than 1. The first item
							// of each inventory is therefore not counted in its logged quantity,
							// though countUI includes it.
							qut=0;
							wInvWithInfo.setID(wInv.getID());
							WearerEmployment wEmp=wInv.getWearerEmployment();
							pdWearerInventory.loadInfo(wInvWithInfo);
							pdProduct.loadInfo(wInvWithInfo.getProduct());
							pdSizeDefinition.loadInfo(wInvWithInfo.getSizeDefinition());
							wInvWithInfo.setWearerEmployment(wEmp);
							
							// Only the first item of each group reduces the free-of-charge or
							// circulating count, by one. Later items of the same inventory raise
							// qut but leave these counts unchanged.
							if(uinp.isFreeExtraGarment())
								wInvWithInfo.setFreeOfChargerQty(wInvWithInfo.getFreeOfChargerQty()-1);
							else
								wInvWithInfo.setCircInventory(wInvWithInfo.getCircInventory()-1) ;
						}
						
						prevWInv.setID(wInv.getID());
					}
					
					// store and log the last wearer inventory
					if(wInvWithInfo.getFreeOfChargerQty()<0) 
						wInvWithInfo.setFreeOfChargerQty(0);
					if(wInvWithInfo.getCircInventory()<0)
						wInvWithInfo.setCircInventory(0);
					
					pdWearerInventory.lockAndGetUpdateInfo(wInvWithInfo);
					pdWearerInventory.storeInfo(wInvWithInfo);
					Transaction.commit();
					
					countWINV++;
					
					if(wInvWithInfo.getLossChargeDate()!=null)
					{
						writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
							ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+
							ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ')+
							ABSUtil.LeftPad(qut+"",11, ' ')
						);
					}
					else
					{
						writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
							ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+
							ABSUtil.LeftPad(qut+"",11, ' ')
						);
					}
					
				}

			}
		 	catch(IOException ex)
		 	{
		 		ExceptionHandlerServer.handle(ex," ");
		 	}
		 	finally
		 	{
		 		// The totals run even when opening the log failed, in which case log is still
		 		// null. writeToLog then receives a null writer, and any exception from that is
		 		// caught below together with close errors.
		 		try
				{
		 			writeToLog(log, ABSUtil.rightPad(res.getString("Total"), 75, ' ') + ABSUtil.LeftPad(countUI + "", 5,' '));
		 			writeToLog(log,res.getString("msgTotalInv")+" "+countWINV);
		 			if(log!=null)
		 				log.close();
				}
				catch(Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex,"Error closing file !");
				}
		 			
		 		
		 	}
	}

	/**
	 * Receive credit items by work order. 
	 * @param uniqueItem garment
	 * @param workorderID is work order id
	 * @param updateStatusToInProgress is true if method must update work order status to in progress
	 * @param updateStatusToCompleted is true if method must update work order status to completed
	 * @param workorderLineID is work order line id
	 * @param qtyReturned is credited quantity
	 * @param unique if true uniqueitem is unique else non unique
	 * @param srl is stock room location
	 * @param customerRelated is true if credit must be done to customer related stockroom else to distribution company stockroom
	 * @param sizeID is size id
	 * @param grade is quality grade of credit item
	 * @param rag is true if item receiving item is ragged
	 * @param ragReason is rag reason
	 * @throws ServerArchipelException
	 */ 
	public void returnCreditItems(UniqueItem uniqueItem ,
			long workorderID ,
			boolean updateStatusToInProgress,
			boolean updateStatusToCompleted ,
			long workorderLineID ,
			int qtyReturned , boolean unique , 
			StockRoomLocation srl, boolean customerRelated,
			long sizeID , QualityGrade grade , boolean rag , RagReason ragReason) throws ServerArchipelException{

		RaggedItem ragitem = null;
		long statusID;
		// Transaction type used for every scan and stock movement of a credit return.
		long transactionTypeID = 53;
		Date today = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		// ophalen van wo obv id
		WorkOrder wo = new WorkOrder(workorderID);
		pdWorkOrder.load(wo);
		pdCustomer.loadInfo(wo.getCustomer());
		pdCurrency.loadInfo(wo.getCustomer().getCurrency());

		//controle op wo status
		if (updateStatusToCompleted){
			//wo afsluiten
			statusID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			wo.setStatus(new Status(statusID));
			wo.setCompletionDate(today);
			pdWorkOrder.store(wo);
		} else if (updateStatusToInProgress){
			statusID = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
			// wo in progress 
			wo.setStatus(new Status(statusID));
			pdWorkOrder.store(wo);
		}

		//ophalen van wol obv id
		WorkOrderLine wol = new WorkOrderLine(workorderLineID);
		pdWorkOrderLine.load(wol);
		//creditquantity + no credits
		wol.setQuantityReturned( wol.getQuantityReturned() + qtyReturned );
		// The line counts as complete only when the returned total equals the quantity to be
		// credited exactly; a total that goes past it never sets the completion date.
		if (wol.getQuantityReturned() == wol.getQuantityToBeCredited()){
			//alle items binnen dus wol reads "COMPLETED"
			wol.setCompletionDate(today);
		}
		pdWorkOrderLine.store(wol);
		long invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(), 
				wol.getProduct().getID(),
				getSession().getCurrentBusinessUnit().getID());

		// The invoice business unit is looked up first for the current business unit, then for any
		// business unit (-1), and finally falls back to the customer's default.
		if (invoiceBU == -1) {
			invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(),
					wol.getProduct().getID(),
					-1);
		}

		if (invoiceBU == -1) {
			invoiceBU = wo.getCustomer().getDefaultBU().getID();
		}
		//store negative line in garmentsaleshistory

		GarmentSalesHistory gsh = new GarmentSalesHistory();
		gsh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		gsh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU));
		gsh.setCustomer(wo.getCustomer());
		gsh.setDepartment(wo.getDistributionPoint().getDepartment());
		gsh.setDistributionPoint(wo.getDistributionPoint());
		gsh.setProduct(wol.getProduct());
		gsh.setSizeDefinition(wol.getSizeDefinition());
		// A unique item is booked as a single piece with quantity -1, while non-unique items are
		// booked as minus the returned quantity.
		if(unique){
			gsh.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
			gsh.setUniqueItem(uniqueItem);
			gsh.setQuantity(-1);
			gsh.setPrimaryID(uniqueItem.getPrimaryID());
		} else {
			gsh.setQualityGrade(wol.getRequestedGrade());
			gsh.setQuantity(-qtyReturned);
		}
		if(srl != null)
			gsh.setStockRoom(srl.getStockRoom());
		gsh.setSalesdate(timestamp);
		gsh.setCustomerRelated(customerRelated);
		gsh.setResValPercentage(100.00);
		gsh.setSalesPrice(wol.getSalesPrice());
		gsh.setStatus(1);
		gsh.setYear(ABSUtil.getYearNumber(today));
		gsh.setWeek(ABSUtil.getWeekNumber(today));
		gsh.setDay(ABSUtil.getABSDayOfWeek(today));
		gsh.setCurrency(wo.getCustomer().getCurrency());
		// The amount is positive even though the quantity is negative; for example 3 items at
		// 2.505 with 2 invoice decimals gives round(7.515, 2).
		gsh.setAmount(ABSUtil.round((qtyReturned * wol.getSalesPrice()), wo.getCustomer().getCurrency().getInvoiceAmountDecimals()));
		gsh.setWorkOrderLine(wol);
		gsh.setReasonCode(wol.getReasonCode());
		pdGarmentSalesHistory.create(gsh);

		// For a ragged item the ragged record is built here, before the item's stay is read for
		// the scan, and it is only stored after the item itself has been removed.
		if (rag && uniqueItem != null) {
			ragitem = uniqueItem.makeRaggedItem(ragReason);
			if (uniqueItem instanceof UniqueItemPool){

				// The current distribution point of a pool item is carried over to the ragged
				// record before the item is removed.
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null){
					ragitem.setDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
				}
				if (uniqueItem.getLastDistributionPoint() != null){
					ragitem.setLastDistributionPointLink(((UniqueItemPool) uniqueItem).getLastDistributionPointLink());
				}
			}
			ragitem.setReasonCode(wol.getReasonCode());
		}
		// An item that is not ragged goes back to stock: it is no longer customer owned, its
		// status becomes "10", and its current status and stay are saved as the previous ones.
		if (uniqueItem != null && !rag){
			uniqueItem.setCustomerOwned(false);
			if (customerRelated) {
				uniqueItem.setRelatedCustomer(pdCustomer.getCustomerRelatedInfo(wo.getCustomer().getID()));
			} else {
				uniqueItem.setRelatedCustomer(null);
			}
			uniqueItem.setPrevStatus(uniqueItem.getStatus());
			uniqueItem.setStatus(getStatus("10"));
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStayChangeDate(timestamp);
			uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, this.getSession().getLocale())));
			uniqueItem.setLastScanDate(timestamp);
			uniqueItem.setPoolItem(0);
			if (uniqueItem instanceof UniqueItemPool){
				UniqueItemPool uinp = (UniqueItemPool) uniqueItem;
				if (uinp.getDistributionPoint() != null){
					uinp.setLastDistributionPointLink(new DistributionPointLink(uinp.getDistributionPoint().getID()));
				}
				// The current distribution point is saved as the last one, then cleared.
				uinp.setDistributionPoint(null);
			}
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));

			uniqueItem.setItemInfoUpdateDate(today);

			uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(today);
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(grade);
			uniqueItem.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());

			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
			pdUniqueItem.store(uniqueItem);
		} 
		if (uniqueItem != null){
			Scan scan = new Scan();
			scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
			scan.setPrimaryID(uniqueItem.getPrimaryID());
			scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			scan.setScanTimestamp(timestamp);
			scan.setCustomerLink(new CustomerLink(wo.getCustomer().getID()));
			scan.setDistributionPointLink(new DistributionPointLink(wo.getDistributionPoint().getID()));
			scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			// A ragged item is scanned with status "40", and its current stay is recorded as the
			// previous stay, because the item itself was not updated.
			if (!rag){
				scan.setStay(uniqueItem.getStay());
				scan.setStatus(uniqueItem.getStatus());
				scan.setPrevStay(uniqueItem.getPrevStay());
			} else {
				scan.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, this.getSession().getLocale())));
				scan.setStatus(this.getStatus("40"));
				scan.setPrevStay(uniqueItem.getStay());
			}
			scan.setScanStation(getSession().getWorkstationCode());
			scan.setTransactionType(new TransactionType(transactionTypeID));
			scan.setReasonCode(wol.getReasonCode());
			scan.setCustomerOwned(false);
			scan.setQualityGrade(grade);
			scan.setYear(ABSUtil.getYearNumber(today));
			scan.setWeek(ABSUtil.getWeekNumber(today));
			scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
			pdScan.create(scan);
		}
		if (rag && uniqueItem != null){
			pdUniqueItem.remove(uniqueItem.getID());
			pdRaggedItem.create(ragitem);
		}
		// Non-unique stock is booked on srl alone, so srl must be non-null on this path.
		if (!rag && wol.getProduct().isRecordPassiveStock()){
			if(uniqueItem != null)
				updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID, workorderLineID);
			else{
				ArrayList locations=new ArrayList();
				locations.add(srl);
				updateStockQuantityForReturnToStockNonUnique(customerRelated, wo.getCustomer().getID(), 
						srl.getStockRoom().getID(),wol.getProduct().getID(), wol.getSizeDefinition().getID(),
						grade.getID(), wol.getID(), transactionTypeID, qtyReturned, 
						wol.getReasonCode(), null, locations,-1, "");
			}
		}
	}

	/**
	 * @param uniqueItemID gives unique item values in unique item property
	 * @param customerID new customerID
	 * @param temporary true if it is a temporary movement, false if final unmounted for example
	 * @throws ServerArchipelException
	 */
	public void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary) throws ServerArchipelException {
		UniqueItemNonPool uinp = new UniqueItemNonPool(uniqueItemID);
		this.pdUniqueItem.loadInfo(uinp);
		this.pdUniqueItemNonPool.loadInfo(uinp);
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
		this.pdUniqueItemFixedInfo.loadInfo(uif);
		if (uif.getQualityGrade() != null) {
			this.pdQualityGrade.loadInfo(uif.getQualityGrade());
		}
		uinp.setUniqueItemFixedInfo(uif);
		// The target wearer is looked up from the highest active wearer number of the new
		// customer; no match stops the move with a "no wearer" message.
		long wearernr = this.pdWearer.getMaxWearerActive(customerID);
		long wearerID = 0;
		try {
			wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customerID, "WEARERNUMBER", wearernr);
		} catch (ExhaustedResultSetException e2) {
			throw new ServerArchipelException(res.getString("msgNoWearer"));
		}
		WearerInventory wi = this.pdWearerInventory.getFirstWearerInventory(wearerID, uinp.getProduct().getID(), uinp.getSizeDefinition().getID());
		// Without an inventory line for this product and size, one is created holding just this
		// garment, counted as free of charge or as circulating.
		if (wi == null){
			ArrayList employments = this.pdWearerEmployment.loadAll(wearerID);
			wi = new WearerInventory();
			// A new inventory line is attached to the first employment of the wearer, so the
			// wearer needs at least one employment.
			wi.setWearerEmployment((WearerEmployment)employments.get(0));
			wi.setProduct(uinp.getProduct());
			wi.setSizeDefinition(uinp.getSizeDefinition());
			wi.setFinishingMethod(uinp.getFinishingMethod());
			wi.setChangesPerWeek(1);
			if (uinp.isFreeExtraGarment()) {
				wi.setFreeOfChargerQty(1);
				wi.setMaxFreeOfCharge(1);
			} else {
				wi.setCircInventory(1);
				wi.setMaxInventory(1);
			}
			wi.setDateActive(new java.sql.Date(System.currentTimeMillis()));
			wi.setDateInActive(ABSUtil.getABSMaxDate());
			wi.setPersonalizedGarment(true);
			this.pdWearerInventory.create(wi);
		} else {
			if (uinp.isFreeExtraGarment()){
				wi.setFreeOfChargerQty(wi.getFreeOfChargerQty() + 1);
				wi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge() + 1);
			} else {
				wi.setCircInventory(wi.getCircInventory() + 1);
				wi.setMaxInventory(wi.getMaxInventory() + 1);
			}
			this.pdWearerInventory.store(wi);
		}
		this.pdWearerInventory.loadInfo(uinp.getWearerInventory());
		// The item's old wearer inventory loses one circulating and one maximum unit, floored at
		// zero; for example a circulating count of 0 stays 0 instead of becoming -1.
		uinp.getWearerInventory().setCircInventory(uinp.getWearerInventory().getCircInventory() - 1);
		if (uinp.getWearerInventory().getCircInventory() < 0){
			uinp.getWearerInventory().setCircInventory(0);
		}
		uinp.getWearerInventory().setMaxInventory(uinp.getWearerInventory().getMaxInventory() - 1);
		if (uinp.getWearerInventory().getMaxInventory() < 0){
			uinp.getWearerInventory().setMaxInventory(0);
		}
		this.pdWearerInventory.store(uinp.getWearerInventory());
		
		// A temporary move keeps the original employment and inventory so the item can be traced
		// back; a final move clears them and the moved date.
		if (temporary){
			// This must run before the wearer employment and inventory are replaced below, or the
			// new values would be saved as the originals.
			uinp.setOriginalWearerEmployment(uinp.getWearerEmployment());
			uinp.setOriginalWearerInventory(uinp.getWearerInventory());
			uinp.setMovedDate(new Date(System.currentTimeMillis()));
		} else {
			uinp.setOriginalWearerEmployment(null);
			uinp.setOriginalWearerInventory(null);
			uinp.setMovedDate(null);
		}
		uinp.setWearerEmployment(wi.getWearerEmployment());
		this.pdWearerEmployment.loadInfo(uinp.getWearerEmployment());
		uinp.setWearerInventory(wi);
		this.pdUniqueItemNonPool.storeInfo(uinp);
		uinp.getWearerEmployment().getWearer().setCustomer(pdCustomer.getCustomerMinimalInfo(customerID));
		// The scan needs the wearer's customer to be set to the new customer first.
		Scan scan = uinp.makeScan(this.getSession().toUserSession(), 88); //improve transactiontype handling
		pdScan.create(scan);
	}

	public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException, ScanException {
		Date currentDate = new Date(System.currentTimeMillis());

		BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();

		//determine transaction type
		long transactionTypeID = 0;
		if (uniqueitem.getPrevStatus() != null){
			this.pdStatus.loadInfo(uniqueitem.getPrevStatus());
			if (uniqueitem.getPrevStatus().getCode().equals("30")){
				// Transaction type stays 0 when a previous status is present but its code is not
				// "30"; only a missing previous status gives 15, a previous status "30" gives 16.
				transactionTypeID = 16;
			}   		}else{
				transactionTypeID = 15;
			}   	
			//fill uniqueitem  
			fillUniqueItemForDismounting(uniqueitem, workOrder, isCustomerRelated);
			QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
			uniqueitem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
			uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
			uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
			uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

			UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
			// Any failure while loading the route is taken to mean there is no route to remove.
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				uniqueitem.setUniqueItemRoute(uir);
			} catch (Exception e) {
				uniqueitem.setUniqueItemRoute(null);
			}
			if (uniqueitem.getUniqueItemRoute() != null){
				pdUniqueItemRoute.remove(uniqueitem.getID());
			}

			ArrayList flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);		
			if (flags != null) {
				Iterator it = flags.iterator();
				while (it.hasNext()) {
					UniqueItemFlag flag = (UniqueItemFlag)it.next();
					// Every flag is marked 'D' so that storing the item deletes it.
					flag.setDbFlag('D');
				}
				uniqueitem.setAllUniqueItemFlags(flags);
			}
			pdUniqueItem.store(uniqueitem);

			//create a 'receiving' scan for the unique item
			Scan scan = fillScanForDismounting(uniqueitem, workOrder, transactionTypeID);
			pdScan.create(scan);

			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID());

			//create an out of circulation entry
			OutOfCirculationHistory history = fillOutOfCirculationHistoryForDismounting(uniqueitem, workOrder, oldBusinessUnit, normLifeTime);
			if(history != null){
				pdOutOfCirculationHistory.create(history);
				//create the restocking cost entry
				history.setChargeType(2);
				// The second history row reuses the same object with charge type 2, so it must be
				// created after the first row is stored; it gets status 0 only when both the
				// reason code and the customer ask for a restocking fee, otherwise status 1.
				boolean chargeCustomer = this.pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
				if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer)
					history.setStatus(0);
				else
					history.setStatus(1);
				pdOutOfCirculationHistory.create(history);
			}

			long stockTransactionID = -1;

			// Stock is only updated when the module check returns 0; a return of 1 means the stock
			// room licence has expired and is only logged.
			int value = ServerMgr.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
			if(value == 0){
				if(pdProduct.isRecordPassiveStock(uniqueitem.getProduct().getID()))
					stockTransactionID = updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
			}else if(value == 1 )
				ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),"Licence stockroom");

			WorkOrderLine wol = new WorkOrderLine(wolID);
			pdWorkOrderLine.loadInfo(wol);
			wol.setQuantityReturned(wol.getQuantityReturned() + 1);
			pdWorkOrderLine.store(wol);

			WorkOrder wo = wol.getWorkOrder();
			pdWorkOrder.loadInfo(wo);
			long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", this.getSession().getLocale());
			// An order that is already completed keeps its status; any other status is moved to in
			// progress.
			if (wo.getStatus().getID() != statusMOCompleted){
				long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", this.getSession().getLocale());
				wo.setStatus(new Status(statusMoInProgress));
				pdWorkOrder.store(wo);
			}
			//update stockwhenreceiving table
			if (stockTransactionID > 0){
				this.stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wol.getID(), 1);
			}
		}

		public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime,  boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException, ScanException {
			OutOfCirculationHistory history=null;
			StockRoomLocation srl=null;
			long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", this.getSession().getLocale());
			//receive non-unique items
			if(stockRoomLocations !=null && stockRoomLocations.size()>0){
				srl=(StockRoomLocation)stockRoomLocations.get(0);
			}

			history = fillOutOfCirculationHistoryForDismountingNU(workOrder, workOrderLine, normLifeTime, reasonCode, qualityGradeID, srl, quantity);
			if(history != null){
				pdOutOfCirculationHistory.create(history);
				//create the restocking cost entry
				history.setChargeType(2);
				boolean chargeCustomer = this.pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
				if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer)
					history.setStatus(0);
				else
					history.setStatus(1);
				pdOutOfCirculationHistory.create(history);
			}

			int value = ServerMgr.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
			if(value == 0){
				// The returned quantity on the line is only raised when passive stock is recorded
				// and a stock room exists, so without a first location the line count is not
				// updated.
				if(pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID()) && srl!=null && srl.getStockRoom() !=null){
					pdWorkOrderLine.loadInfo(workOrderLine);
					workOrderLine.setQuantityReturned(workOrderLine.getQuantityReturned() + quantity);
					pdWorkOrderLine.store(workOrderLine);
					
					// Stock transactions are delayed while the movement order is not yet completed
					// ("MO" status "30").
					boolean stockTransactionDelayed = statusMOCompleted != workOrder.getStatus().getID();
					updateStockQuantityForReturnToStockNonUnique(customerRelated, workOrder.getCustomer().getID(), srl.getStockRoom().getID(),workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
							qualityGradeID, workOrderLine.getID(),15L, quantity, reasonCode, stockTransactionDelayed,stockRoomLocations,-1, "");
				}
			}else if(value == 1 )
				ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),"Licence stockroom");
			pdWorkOrder.loadInfo(workOrder);
			if (workOrder.getStatus().getID() != statusMOCompleted){
				long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", this.getSession().getLocale());
				workOrder.setStatus(new Status(statusMoInProgress));
				pdWorkOrder.store(workOrder);
			}
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode)throws ServerArchipelException {
			return this.undoOutscanSortBatch(idCode, null, 0);
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param scanTimestamp time of the scan
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode, Timestamp scanTimestamp, boolean isOverAllUniqueGarmentID) throws ServerArchipelException{
			return this.undoOutscanSortBatch(idCode, scanTimestamp, isOverAllUniqueGarmentID, 0);
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param outScanNoDelivery outscan type
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode,int outScanNoDelivery) throws ServerArchipelException{
			return this.undoOutscanSortBatch(idCode,null,outScanNoDelivery);
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param scanTimestamp time of the scan
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode, Timestamp scanTimestamp,int outScanNoDelivery)throws ServerArchipelException {
			return this.undoOutscanSortBatch(idCode, scanTimestamp, false, outScanNoDelivery);
		}


		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param scanTimestamp time of the scan
		 * @param isOverAllUniqueGarmentID 
		 * @param outScanNoDelivery outscan type
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode, Timestamp scanTimestamp, boolean isOverAllUniqueGarmentID,int outScanNoDelivery) throws ServerArchipelException  {
			// The remaining overloads all lead here, using false for the garment ID flag and 0 for
			// the out-scan type when these are not given.
			return this.undoOutscanSortBatch(idCode, scanTimestamp, isOverAllUniqueGarmentID, outScanNoDelivery, true);
	}

	/**
	 * Undoes an Outscan on a sort batch or a treatments outscan
	 * 
	 * @param idCode
	 * @param scanTime timestamp of original scan
	 * @param outScanNoDelivery indicates whether the outscan was before or on the presentation date for non pool customers,
	 *  	   or was on one of the dates in the period selection for pool customers
	 *            -1 = outscan was on presentation date or later
	 *             1 = outscan was before presentation date
	 *             0 = no action needed
	 * @return   0 = successfully undone, or nothing to undo because the delivery date has passed
	 *           1 = nothing has been done because uniqueitem isn't at this location or wasn't found
	 *           2 = uniqueitem is on a packing note (BNL only)
	 * @throws ServerArchipelException
	 */
	public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB) throws ServerArchipelException
	{
		// Passes -1 as scan type, which selects the replacement wording and still keeps the
		// from-stock flag.
		return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, fromOSB, -1);
	}
	
	/**
	 *  Undoes an Outscan on a sort batch or a treatments outscan
	 * 
	 * @param idCode
	 * @param scanTime timestamp of original scan
	 * @param outScanNoDelivery indicates whether the outscan was before or on the presentation date for non pool customers,
	 *  	   or was on one of the dates in the period selection for pool customers
	 *            -1 = outscan was on presentation date or later
	 *             1 = outscan was before presentation date
	 *             0 = no action needed
	 * @param scanType 3 = repair, 4 = rewash, 25 = treatment
	 * @return   0 = successfully undone, or nothing to undo because the delivery date has passed
	 *           1 = nothing has been done because uniqueitem isn't at this location or wasn't found
	 *           2 = uniqueitem is on a packing note (BNL only)
	 * @throws ServerArchipelException
	 */
	public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB, int scanType) throws ServerArchipelException
	{
		UniqueItem currentUniqueItem = getCurrentUniqueItem(idCode);
		int retVal = 0;
		if ( currentUniqueItem == null )
		{
			// Without a current business unit the lookup uses -1 and always searches over all
			// unique garment IDs.
			if ( getSession().getCurrentBusinessUnit() != null )
				currentUniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), idCode, true, isOverAllUniqueGarmentID);
			else
				currentUniqueItem = getUniqueItemByIDCode(-1L, idCode, true, true);
		}
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(currentUniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		currentUniqueItem.setUniqueItemFixedInfo(uif);
		// The route is loaded only when there is no plant process and scanning is by route; a
		// failed load leaves an empty route with ID 0.
		boolean scanByRoute = (plantProcess == null && isScanByRoute());
		if ( scanByRoute )
		{
			UniqueItemRoute uir = new UniqueItemRoute(currentUniqueItem.getID());
			try
			{
				pdUniqueItemRoute.loadInfo(uir, false);
				currentUniqueItem.setUniqueItemRoute(uir);
			}
			catch (Exception e)
			{
				currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
			}
		}


		if ((currentUniqueItem instanceof UniqueItemNonPool) && ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null)
		{
			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
		}
		long stayID = getStayIdForOutscanGarment();
		// Only an item whose current stay is the outscan stay can be undone; anything else returns
		// 1 without touching delivery scans.
		if ( currentUniqueItem.getStay().getID() != stayID )
		{
			return 1;
		}
		Date today = new Date(System.currentTimeMillis());
		Date deliveryDate = pdDeliveryScan.getDeliveryDateForDeliveryNoteOnDeliveryScans(currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID());
		if ( deliveryDate != null )
		{
			// A delivery date before today means the delivery has already passed, so there is
			// nothing left to undo and the call counts as success.
			if ( ABSUtil.compareSQLDates(deliveryDate, today) < 0 )
				return 0;
			else
			{
				String scanAction = null;
				switch (scanType)
				{
					case 3:
						scanAction = res.getString("msgTypeRepair");
						break;
	
					case 4:
						scanAction = res.getString("msgTypeRewash");
						break;
						
					case 25:
						scanAction = res.getString("msgTypeTreatment");
						break;
						
					default:
						scanAction = res.getString("msgTypeReplacement");
						break;
				}
				boolean bnl = false;
				try
				{
					// A failure to read the database code is logged and treated as non-BNL, which
					// makes the call throw instead of returning 2.
					bnl = AppServer.getInstance().getDatabaseCode().equals(CustomerCode.BNL.getCode());
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					bnl = false;
				}
				if (bnl)
					return 2;
				else
				{
					throw new ServerArchipelException(res.getString("msgOutscanItemOnPackingNote1") +
							" " + scanAction + " " + res.getString("msgOutscanItemOnPackingNote2"));	
				}
			}
		}
		else
		{
			// Delivery scans are cleared first, then the item is restored to its previous stay,
			// outscan date and planned delivery date before being stored.
			deleteOrUpdateDeliveryScansOutscanSortBatch(scanTime, outScanNoDelivery, fromOSB, scanType,
					currentUniqueItem);
			pdProduct.loadInfo(currentUniqueItem.getProduct());
			createOptimaHistory(currentUniqueItem.getProduct(), 1.0, false);
			currentUniqueItem.setStay(currentUniqueItem.getPrevStay());
			currentUniqueItem.setLastOutScanDate((m_lastoutscandate == null) ? currentUniqueItem.getLastOutScanDate() : m_lastoutscandate);
			currentUniqueItem.setPlannedDeliveryDate(m_planneddeliverydate);
			
			// The outscan counted one wash; undoing it takes one off both the total and the
			// current issue count, and only then is the non-pool record stored.
			if (m_increaseWashes)
			{
				currentUniqueItem.setWashesTotal(currentUniqueItem.getWashesTotal() - 1);
				((UniqueItemNonPool) currentUniqueItem).setWashesThisIssue(((UniqueItemNonPool) currentUniqueItem).getWashesThisIssue() - 1);
			}
			pdUniqueItem.storeInfo(currentUniqueItem);
			// Reloads the stored item so the replayed scan below works on the persisted state.
			pdUniqueItem.load(currentUniqueItem);
			if (m_increaseWashes)
				pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) currentUniqueItem);
				
			try
			{
				// Without an original scan time the replay is stamped one second in the past.
				if ( scanTime == null )
				{
					processOutScan(currentUniqueItem, null, false, true, null, new Timestamp(System.currentTimeMillis() - 1000), 0, 22);
				}
				else
				{
					processOutScan(currentUniqueItem, null, false, true, null, scanTime, 0, 22);
				}
			}
			catch (NoDataFoundException e)
			{
				return 1;
			}
			addUI(currentUniqueItem);
		}
		if ( retVal != 0 )
			return retVal;
		return 0;
	}
	
	/**
	 * Deletes or updates delivery scans for latest outscan sort batch or repair
	 * 
	 * @param scanTime
	 * @param outScanNoDelivery
	 * @param fromOSB: true from sort batch - false from check scan
	 * @param scanType
	 * @param currentUniqueItem
	 * @throws ServerArchipelException
	 */
	private void deleteOrUpdateDeliveryScansOutscanSortBatch(Timestamp scanTime, int outScanNoDelivery, boolean fromOSB, int scanType,
			UniqueItem currentUniqueItem) throws ServerArchipelException
	{
		boolean isFromStock = pdDeliveryScan.isFromStock(currentUniqueItem.getID());
		if ( fromOSB )
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromOutscanSortBatch(currentUniqueItem.getID(), scanTime, outScanNoDelivery);
		else
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(currentUniqueItem.getID(), outScanNoDelivery, currentUniqueItem.getBusinessUnit().getID());

		// Repair, rewash, type 6 and the -1 default keep the from-stock flag; it is read before
		// the delivery scans are deleted, because deleting them could change the answer.
		if (( scanType == 4 || scanType == 3 || scanType == 6 || scanType == -1) && isFromStock)
		{
			currentUniqueItem.setDeliveryFromStock(true);
		}
	}
	
	/**
	 * Clears active stock locations because of an alternative procedure
	 * 
	 * @param routeControlID
	 * @throws ServerArchipelException
	 */
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException
	{
		ArrayList aSDDForAlternativeProcedures = pdActiveStockDelivery.getAllForActiveOutscanAlternativeProcedure(routeControlID);
		// A null or empty list leaves the route control untouched, so ACTIVESTOCKCOMPLETED is set
		// only after at least one detail has been outscanned.
		if ( aSDDForAlternativeProcedures != null && aSDDForAlternativeProcedures.size() != 0 )
		{
			Iterator it = aSDDForAlternativeProcedures.iterator();
			while (it.hasNext())
			{
				ActiveStockDeliveryDetail asdd = (ActiveStockDeliveryDetail) it.next();
				pdActiveStockDelivery.load(asdd.getActiveStockDelivery());

				UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), asdd.getUniqueID(), true);
				// Fill UniqueItemFixedInfo
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
				pdUniqueItemFixedInfo.loadInfo(uif);
				uniqueItem.setUniqueItemFixedInfo(uif);
				// Fill status and stay
				pdStatus.loadInfo(uniqueItem.getStatus());
				pdStay.loadInfo(uniqueItem.getStay());
				// Fill UniqueItemRoute
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try
				{
					pdUniqueItemRoute.loadInfo(uir, false);
					uniqueItem.setUniqueItemRoute(uir);
				}
				catch (Exception e)
				{
					uniqueItem.setUniqueItemRoute(null);
				}
				// A failed route load leaves null, which is replaced here by an empty route with
				// ID 0 before the outscan.
				if ( uniqueItem.getUniqueItemRoute() == null )
				{
					uir = new UniqueItemRoute(0);
					uniqueItem.setUniqueItemRoute(uir);
				}
				setActiveStockOutscanDelivery(asdd.getActiveStockDelivery(), null, null);
				// The cast assumes every detail refers to a pool item.
				processActiveStockOutScan((UniqueItemPool) uniqueItem, null, true, true, true);
			}
			pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "ACTIVESTOCKCOMPLETED", "Y",  java.sql.Types.VARCHAR);
		}
	}

	public void undoStockReceptionUnique(long stockRoomID, UniqueItem uniqueitem, ReceiveInStockHistory receiveInStockHistory, PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException
	{
		long			purchaseOrderLineID = purchaseOrderLine.getID();
		long			time = System.currentTimeMillis();
		long			ragReasonDefaultID = -1;
		long			rcDefaultID = -1;
		try
		{
			// Both default reasons must exist before anything is changed; a missing one aborts the
			// undo with a message.
			ragReasonDefaultID = HelperService.getIDByCode("RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
		} catch (Exception sae)
		{
			throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
		}
		try
		{
			rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
		} catch (Exception re)
		{
			throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
		}
		// The stockroom is always taken from the purchase order header
		stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));
		RaggedItem rag = uniqueitem.makeRaggedItem(new RagReason(ragReasonDefaultID));
		rag.setReasonCode(new ReasonCode(rcDefaultID));
		long transactionTypeID = 102;
		Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

		// The unique item is removed and replaced by a ragged item, and the scan links to the
		// ragged item's ID, so the rag must be created before the scan.
		pdUniqueItem.remove(uniqueitem.getID());
		pdRaggedItem.create(rag);
		// Create a scan entry
		scan.setUniqueItemLink(new UniqueItemLink(rag.getID()));
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", getSession().getLocale())));
		scan.setReasonCode(rag.getReasonCode());
		pdScan.create(scan);

		OutOfStockHistory history = null;
		StockReservationPerGrade srg = null;
		long srlID = -1;
		// Determine the stock room location
		if(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
		{
			srlID = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		}
		else
		{
			String[] fieldNames = {"STOCKROOM_ID","ROWCODE","LOCATIONCODE"};
			Object[] values = {receiveInStockHistory.getStockRoom().getID(),receiveInStockHistory.getRowCode(),receiveInStockHistory.getLocationCode()};
			srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
			StockRoomLocation srl = new StockRoomLocation(srlID);
			pdStockRoomLocation.loadInfo(srl);
		}
		history = uniqueitem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), rag.getRagReason());
		// This reason code is overwritten by the ragged item's reason code on the next line.
		history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		history.setReasoncode(rag.getReasonCode());
		history.setStockroom(new StockRoom(stockRoomID));
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID,
				uniqueitem.getProduct().getID(),
				uniqueitem.getSizeDefinition().getID(),
				uniqueitem.getRelatedCustomer() == null ? -1: uniqueitem.getRelatedCustomer().getID(),
				uniqueitem.isCustomerOwned(),
				true);
		long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID,
				uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(),
				true);

		srg = new StockReservationPerGrade(srgID);

		long stockQuantityID = -1;
		long stockTransactionID = -1;

		// Decrease stock quantity
		stockRoomService.createOrStoreStockQuantity(srg.getID(), srlID, -1, true);
		stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), rag.getReasonCode().getID(), -1, true, transactionTypeID, false, new java.sql.Date(time),
				new Timestamp(time), srlID, -1, 0, 0, null, 0, 0, rag.getID(), -1,"");
		pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID(),
				purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(),
				(purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0) ? 2 : 1);

		long m_pol_RemainingQty = purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived()
				- purchaseOrderLine.getQuantityCancelled();
		try
		{
			m_pol_RemainingQty = HelperService.getIDByCode("PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", "QUANTITYORDERED - QUANTITYRECEIVED", Long.valueOf(purchaseOrderLineID));
		} catch (ExhaustedResultSetException ndfe)
		{
			ExceptionHandlerServer.addToLog("ScanProcedures.undoStockReceptionUnique, purchaseOrderLineID=" + purchaseOrderLineID + ", stacktrace:\n" + ABSUtil.getPrintStackTrace(0, -1));
			m_pol_RemainingQty = 0;
		}
		// The purchase-order link and the received quantity are changed only for a real order line
		// and a created transaction.
		if (purchaseOrderLineID > 0 && stockTransactionID != -1)
		{			
			stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, -1, 
				(String)HelperService.getObjectByCode("receiveInStockHistory", "supplierdelnotenumber", 1, 
				new String[]{"receiveInStockHistory_id"}, new Object[]{Long.valueOf(receiveInStockHistory.getID())}));

			pdPurchaseOrderLine.updateQuantity(purchaseOrderLineID, "quantityReceived", -1);
		}
		// FIFO value is reduced only for company-owned new garments and only when the FIFO
		// valuation module is active.
		if (stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
			stockRoomService.decreaseStockValueFifo(srg, 1, 3, null, null, null);            
		// Decrease qty ordered (if there was one)
		if (m_pol_RemainingQty >= 0)
		{
			boolean polUnique = "Y".equals(HelperService.getObjectByCode("PURCHASEORDERLINE", "UNIQUEITEM", 1, new String[]{"PURCHASEORDERLINE_ID"}, new Object[]{Long.valueOf(purchaseOrderLineID)}));
			pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -1, polUnique);
		}
		// The out-of-stock history is written and the reception history removed last, after all
		// stock changes.
		pdOutOfStockHistory.create(history);
		pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
	}

    /**
     * Reverses part or all of a non-unique purchase order reception. The history row, stock
     * quantity, stock transaction, order line and stock reservation are each adjusted by the same
     * quantity. Throws when the history row has less available than requested.
     */
    public void undoStockReceptionNonUnique(long stockRoomID, ReceiveInStockHistory receiveInStockHistory,
            PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID, int quantity)
            throws ServerArchipelException {
        long time = System.currentTimeMillis();
        long srlID = -1;
        String supplDelNoteNumber = (String) HelperService.getObjectByCode("receiveInStockHistory", "supplierdelnotenumber",
                1, new String[] { "receiveInStockHistory_id" }, new Object[] { receiveInStockHistory.getID() });
        int qtyStock = pdReceiveInStockHistory.getAvailableQtyForReceiveHistory(receiveInStockHistory.getID());
        if (qtyStock < quantity) {
            throw new ServerArchipelException(res.getString("msgQtyNotEnoughStock"));
        }

        pdReceiveInStockHistory.loadInfo(receiveInStockHistory);
        // A partial undo lowers the history quantity. Undoing the whole quantity or more deletes
        // the row instead, so no history row is kept at zero.
        if (receiveInStockHistory.getQuantity() > quantity) {
            pdReceiveInStockHistory.updateQuantity(receiveInStockHistory.getID(), "quantity", -quantity);
        } else {
            pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
        }

        long ragReasonDefaultID = -1;
        long rcDefaultID = -1;
        // Both default reasons must be configured. Any lookup failure is reported as a missing
        // default, not as the underlying error.
        try {
            ragReasonDefaultID = HelperService.getIDByCode("RAGREASON",
                    "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
        } catch (Exception sae) {
            throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
        }
        try {
            rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
        } catch (Exception re) {
            throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
        }

        // The stockRoomID argument is overwritten here with the purchase order header's stock
        // room, so the value passed in is never used.
        stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", purchaseOrderLine.getPurchaseOrderHeader().getID());
        boolean hasTransferStock = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");

        OutOfStockHistory history = new OutOfStockHistory();
        history.setProcessedBusinessUnit(this.getSession().getCurrentBusinessUnit());
        history.setStockroom(new StockRoom(stockRoomID));
        history.setUniqueitem(null);
        history.setOutOfStockDate(new Timestamp(time));
        history.setQuantity(quantity);
        history.setProduct(receiveInStockHistory.getProduct());
        history.setSizeDefinition(receiveInStockHistory.getSizeDefinition());
        history.setQualityGrade(receiveInStockHistory.getQualityGrade());
        history.setCustomerOwned(receiveInStockHistory.isCustomerOwned());
        history.setRelatedCustomer((receiveInStockHistory.getCustomer() != null && receiveInStockHistory.getCustomer().getID() > 0) ? receiveInStockHistory
                .getCustomer() : null);
        Calendar calendar = Calendar.getInstance();
        history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
        history.setRagReason(new RagReason(ragReasonDefaultID));
        history.setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
        history.setReasoncode(new ReasonCode(rcDefaultID));

        long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID,
                receiveInStockHistory.getProduct().getID(), receiveInStockHistory.getSizeDefinition().getID(),
                receiveInStockHistory.getCustomer().getID(), receiveInStockHistory.isCustomerOwned(), true,
                (purchaseOrderLine.getPurchaseOrderHeader().getSupplier() == null) ? -1 : purchaseOrderLine
                        .getPurchaseOrderHeader().getSupplier().getID());
        long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(stockDefPerItemID, receiveInStockHistory
                .getQualityGrade().getID(), true);

        String[] fieldNames = new String[] { "STOCKROOM_ID", "ROWCODE", "LOCATIONCODE" };
        Object[] values = new Object[] { receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(),
                receiveInStockHistory.getLocationCode() };
        // The location comes from the row and location codes stored on the history row. The code
        // fails when no location matches them.
        try {
            srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
        } catch (ExhaustedResultSetException ndfe) {
            throw new ServerArchipelException(res.getString("msgStockRoomLocNotDetermined"));
        }
        StockRoomLocation srl = new StockRoomLocation(srlID);
        pdStockRoomLocation.loadInfo(srl);

        long stockQuantityID = HelperService.getIDByCode("STOCKQUANTITY", "STOCKRESERVATIONPERGRADE_ID",
                "STOCKRESERVATIONPERGRADE_ID", stockResPerGradeID, "STOCKROOMLOCATION_ID", srlID);
        StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
        stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
        stockQuantity.setStockRoomLocation(new StockRoomLocation(srlID));

        // An ID of zero or less means no stock quantity row exists yet. The object then starts
        // from its defaults and is created instead of stored.
        if (stockQuantityID > 0) {
            pdStockQuantity.load(stockQuantity);
        }
        long qtyNU = stockQuantity.getQtyNonUnique() - quantity;
        // Non-unique stock is floored at zero rather than going negative. For example, 3 on hand
        // minus an undo of 5 leaves 0.
        stockQuantity.setQtyNonUnique((qtyNU < 0) ? 0 : qtyNU);

        if (stockQuantityID <= 0) {
            pdStockQuantity.create(stockQuantity);
        } else {
            pdStockQuantity.store(stockQuantity);
        }

        long transactionTypeID = 102L;
        // The transaction carries the negative quantity so it offsets the original reception. Type
        // 102 is fixed for this path.
        long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockResPerGradeID, rcDefaultID, -quantity, false,
                transactionTypeID, false, new Date(time), new Timestamp(time), srlID, -1, 0, purchaseOrderLine
                        .getPurchaseOrderHeader().getPurchaseOrderNumber(), null, 0, 0.0, -1, -1, "");
        pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockResPerGradeID, purchaseOrderLine
                .getPurchaseOrderHeader().getPurchaseOrderNumber(),
                (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0) ? 2 : 1);

        // The remaining quantity is read before the received quantity is lowered below. The check
        // further down depends on this value from before the undo.
        long m_pol_RemainingQty = purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived()
                - purchaseOrderLine.getQuantityCancelled();

        // The order line link and the received quantity change only when the line has an ID and a
        // stock transaction was actually returned.
        if (purchaseOrderLine.getID() > -1l && stockTransactionID != -1L) {
            stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLine.getID(),
                    -quantity, supplDelNoteNumber);

            // update the qty received for the purchase order line
            pdPurchaseOrderLine.updateQuantity(purchaseOrderLine.getID(), "quantityReceived", -quantity);
        }

        StockReservationPerGrade srg = new StockReservationPerGrade(stockResPerGradeID);
        if (srg != null && stockRoomService.hasModuleFifoValuation()) {
            // FIFO value is decreased only for stock that is customer-owned and of a new-garment
            // grade. The order is still adjusted for all other stock.
            if (receiveInStockHistory.isCustomerOwned() && receiveInStockHistory.getQualityGrade().isNewGarment()) {
                stockRoomService.decreaseStockValueFifo(srg, quantity, 3, null, null, null);
            }
        }

        // a line with nothing left open only gets back the quantity that the undo reopens
        long m_ToReduce = quantity;
        if (m_pol_RemainingQty <= 0) {
            // On a fully received line, only the part of the undone quantity that falls within the
            // ordered amount counts. For example, with 10 ordered, 12 received and 4 undone: 10 -
            // (12 - 4) = 2. So only 2 goes back to the ordered quantity, and a negative result
            // becomes 0.
            m_ToReduce = purchaseOrderLine.getQuantityOrdered()
                    - (purchaseOrderLine.getQuantityReceived() - quantity);
            if (m_ToReduce < 0) {
                m_ToReduce = 0;
            }
        }
        pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -(int) m_ToReduce, false);

        // The history row is written only after the stock changes above it succeed.
        pdOutOfStockHistory.create(history);

        if (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 1
                && hasTransferStock) {
            // A missing transfer header is looked up from the order's business unit, stock room
            // and order.
            if (stockTransferHeaderID <= 0) {
                StockTransferHeader sth = pdStockTransferHeader.getStockTransferHeaderForPurchaseOrder(purchaseOrderLine
                        .getPurchaseOrderHeader().getBusinessUnit().getID(), purchaseOrderLine.getPurchaseOrderHeader()
                        .getStockRoom().getID(), purchaseOrderLine.getPurchaseOrderHeader().getID());
                stockTransferHeaderID = sth.getID();
            }

            String[] fieldNamesSTL = new String[] { "STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID",
                    "QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED", "UNIQUELYCODED" };
            try {
                // The uniquely-coded value in the lookup depends on whether a transfer line ID was
                // passed in. Without one it is 2 for unique items; with one it is 0 for unique
                // items. That lookup result replaces the given line ID.
                if (stockTransferLineID <= 0) {
                    Object[] valuesSTL = new Object[] { stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                            purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(),
                            null, "N", purchaseOrderLine.isUniqueitem() ? 2l : 0l };
                    stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length,
                            fieldNamesSTL, valuesSTL);
                } else {
                    Object[] valuesSTL = new Object[] { stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                            purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(),
                            null, "N", purchaseOrderLine.isUniqueitem() ? 0l : 2l };
                    stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length,
                            fieldNamesSTL, valuesSTL);
                }
            } catch (ServerArchipelException sae) {
                logger.error("STOCKTRANSFERLINE not found for  stockTransferHeaderID / ProductID / SizeDefinitionID / QualityGrade /  Uniqueitem:"
                        + stockTransferHeaderID + " / " + purchaseOrderLine.getProduct().getID() + " / "
                        + purchaseOrderLine.getSizeDefinition().getID() + " / " + purchaseOrderLine.getQualityGrade().getID()
                        + " / " + purchaseOrderLine.isUniqueitem());
            }
        }

        // The transfer line is updated first, then the header is updated from its ID. A line ID
        // passed in is used here even when the module check above is skipped.
        if (stockTransferLineID > 0) {

            pdStockTransferLine.updateQuantityReceivedForSDOPush(stockTransferLineID, -quantity);
            pdStockTransferHeader.updateQuantityReceivedForSDOPush(stockTransferHeaderID);
        }
    }

	/**
	 * @throws ScanException */
	public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, Date refDate,
			long depID, long dipID, ArrayList scanFlags) throws ServerArchipelException, ScanException{
		Date currentDate = new Date(System.currentTimeMillis());
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		// A null item after a session reconnect asks the user to scan again. Without a reconnect,
		// the null goes on to the pool check below.
		if (currentUniqueItem ==null && getSession().isReconnected()){
			throw new ScanException(res.getString("msgReconnectedTo")+" "+
					AppServer.getInstance().getHostName()+":"+AppServer.getInstance().getPortNumber()+
					"."+" "+res.getString("msgScanAgain"));
		}
		DeliverySchemeProcedures deliverySchemeProcedures=Main.getBean(DeliverySchemeProcedures.class);

		// instanceof is false for null, so a missing item without a reconnect ends here too.
		if(!(currentUniqueItem instanceof UniqueItemPool)) { // Unique_item is not a pool item
			throw new ScanException(res.getString("msgUnique_item_is_not"));
		}
		
		// When a plant process is set, route lookup is always skipped.
		boolean scanByRoute = (plantProcess==null ? isScanByRoute() : false);
		UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
		pdUniqueItem.loadInfo(uniqueItem);
		DistributionPoint dp = uniqueItem.getDistributionPoint();

		// A GD transaction is only queued for items with no related customer whose current
		// distribution point has a garment dispenser.
		if (uniqueItem.getRelatedCustomer()==null && dp != null) {
			pdDistributionPoint.loadRelatedInfo(dp);
			GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(),dp.getDeliveryPoint().getID());
			if (gd != null ){
				if (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID())) {
					CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(dp.getDepartment().getCustomer().getID());
					pdCustomerGarmentDispenser.loadInfo(cgd);
					
					if (cgd.getInterfaceI()!=6) {
						long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale());
						Timestamp now = new Timestamp(System.currentTimeMillis());
						GDTransaction gdTransaction = new GDTransaction();
						gdTransaction.setCustomer(dp.getDepartment().getCustomer());
						gdTransaction.setGdTransactionType(21);
						gdTransaction.setCreationDate(now);
						gdTransaction.setStatus(new Status(gdTransactionStatusID));
						gdTransaction.setGarmentDispenserCode(gd.getCode());
						gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
						// The last issue date falls back to now when the item has never been
						// out-scanned.
						gdTransaction.setLastIssueDate((uniqueItem.getLastOutScanDate()==null ? ABSUtil.fromTimestampToDate(now) : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate())));
						gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
						gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
						gdTransaction.setNumberOfWashings(0L);
						gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
						gdTransaction.setChangesPerWeek(0);
						gdTransaction.setPersonalizedItem(false);
						gdTransaction.setCredit(0);
						gdTransaction.setCustomerOwned(false);
						pdGDTransaction.create(gdTransaction);
					}
				}
			}
		}

		// One timestamp is shared by the item's scan dates, the stay change and the delivery scan,
		// so they match exactly.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setActiveStockLocation(null);
		// The previous stay must be saved before the stay is replaced. The "no change in stay"
		// check further down compares these two.
		uniqueItem.setPrevStay(uniqueItem.getStay());

		uniqueItem.setStayChangeDate(timestamp);
		long stayID = getStayIdForOutscanGarment();
		uniqueItem.setStay(new Stay(stayID));
		setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setPlannedDeliveryDate(null);
		if (uniqueItem.getDistributionPoint() != null){
			// The old distribution point is kept as the last link before dipID overwrites it. The
			// on-site inventory and variation logic below depends on it.
			uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
		}		
		uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
		uniqueItem.setFinishingMethod(new FinishingMethod(newFmID));
		// An open unrelated loan counts this item as returned and is then detached from the item.
		if (uniqueItem.getUnrelatedLoan()!=null){
			UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
			pdUnrelatedLoan.loadInfo(unrelatedLoan);
			unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
			unrelatedLoan.setReturnDate(currentDate);
			pdUnrelatedLoan.storeInfo(unrelatedLoan);
			uniqueItem.setUnrelatedLoan(null);
		}

		DeliveryScan deliveryScan = new DeliveryScan();																			
		
		deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
		
		deliveryScan.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(
				customerID, uniqueItem.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
		deliveryScan.setTimestamp(timestamp);
		deliveryScan.setScanTimeStamp(timestamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		deliveryScan.setCustomerLink(new CustomerLink(customerID));
		deliveryScan.setWearerEmploymentLink(null);
		DistributionPoint distrPoint = new DistributionPoint(dipID);
		pdDistributionPoint.load(distrPoint);
		deliveryScan.setDistributionPointLink(new DistributionPointLink(dipID));
		deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
		deliveryScan.setPackingNote(null);
		// Delivery from stock was cleared above, so this is always false and the previous stay is
		// always the new out-scan stay.
		deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
		deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock()?null:uniqueItem.getStay());
		deliveryScan.setReasonCode(null);

		deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		deliveryScan.setChargeWashing(true);
		deliveryScan.setOutScanNoDelivery(0);
		deliveryScan.setPlannedDeliveryDate(refDate);
		
		
		if (scanByRoute){
			Route outgoingRoute = null; //null indicates no route is related to this delivery
			Date routeDate = currentDate;
			try {
				DeliveryPoint delPoint = new DeliveryPoint(deliveryScan.getDeliveryPointLink().getID());
				// The loop only runs if the customer has at least one route stop at this delivery
				// point in the relevant plant.
				boolean hasStops = (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(), (plantProcess==null ? getSession().getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID())) !=0); 
				// Searches up to 365 candidate dates for a delivery date with a matching route
				// stop. If no stop is found on a date, the search moves one day past it before
				// asking for the next delivery date.
				for (int count =0; hasStops && count<365 && outgoingRoute==null; count++) {
					routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, -1L, 2, false);
					RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID, delPoint.getID(), (plantProcess==null ? null : plantProcess.getPlant()), 0L);
					if (routeStop!=null) {
						outgoingRoute = routeStop.getRoute();
						ArrayList rs = new ArrayList();
						rs.add(routeStop);
						// The route carries only the matching stop.
						outgoingRoute.setAllRouteStops(rs);
					} else {
						routeDate = ABSUtil.getDatePlusDays(routeDate, 1);
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

			if (outgoingRoute != null) {
				deliveryScan.setRouteControl(
						pdRouteControl.getRouteControlForRouteAndDate(
								outgoingRoute.getID(),
								routeDate
								));
			}
		}


		long transactionTypeID = getTransactionTypeIdForOutscan();
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
		pdUniqueItem.storeInfo(uniqueItem);

		// Since this is an out-scan, set the returned date of the unique item loss
		pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(),new java.sql.Date(System.currentTimeMillis()));

		updateFlagsForPoolOutscan(scanFlags, uniqueItem);

		pdDeliveryScan.create(deliveryScan);
		// Flags are updated before being attached to the scan, so the scan stores the pool
		// out-scan flags.
		scan.setAllFlags(scanFlags);
		pdScan.create(scan);

		// Update on-site inventory
		boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		
		// This lookup is for the scanning customer. It is reassigned below for the customer of the
		// last distribution point.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
		// For Label printers
		if (uniqueItem.getPoolItem() == 3){
			if (plpc!=null && plpc.getDeliveryLabelLayout() != null && getSession().getWorkstation().getWorkstationLabelPrinters()!=null && getSession().getWorkstation().getWorkstationLabelPrinters().size()>0) {
				try {
					long labelLayoutID = -1L;
					if (plpc.getDeliveryLabelLayout()!=null) {
						labelLayoutID = plpc.getDeliveryLabelLayout().getID();
					}

					long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
					if (labelPrinterID!=-1 && labelLayoutID!=-1) {
						// Sets the related customer and loads the reference data a label needs.
						// This is done only when both printer and layout IDs are valid.
						uniqueItem.setRelatedCustomer(new Customer(customerID));
						pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
						pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
						pdDeliveryPoint.loadInfo(uniqueItem.getDistributionPoint().getDeliveryPoint());
						pdProduct.load(uniqueItem.getProduct());
						if (uniqueItem.getBusinessUnit().getPlant() != null){
							pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
						}

					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}

		// This branch runs only when the stay ID did not change and the item had a previous
		// distribution point.
		if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() &&
				uniqueItem.getLastDistributionPointLink() != null){ // no change in stay
			DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
			// The customer is that of the previous distribution point, not customerID.
			Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(dip.getID()));
			
			if (recOnSiteInv) {
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate, cust.getID(), dip.getID(),
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
						5, null, -1);
			}
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
			if (plpc != null && plpc.getDelayedEvenExchange() > 0){ // log variation
				DistributionPoint packingNoteDistributionPoint = new DistributionPoint(dipID);
				// A variation is logged only when the item moves to a different distribution
				// point. packingNoteDistributionPoint is newly constructed and never null here.
				if (packingNoteDistributionPoint!=null && packingNoteDistributionPoint.getID() != uniqueItem.getLastDistributionPointLink().getID()) {
					DeliveryVariations delVars = new DeliveryVariations(-1);
					delVars.setDistributionPoint(dip);
					delVars.setProduct(uniqueItem.getProduct());
					delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
					delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
					delVars.setDeliveryDate(currentDate);
					delVars.setAmount(1);
					delVars.setFixedAmount(false);
					delVars.setProcessed(false);
					delVars.setOrigin(1);
					delVars.setUpdateRentQty(false);
					try {
						
						pdDeliveryVariations.create(delVars);
						
					} catch (Exception e) {
						// A duplicate on the variation's unique index is turned into an update:
						// the existing row's amount is raised by one instead. Any other failure,
						// or a duplicate whose row cannot be found, is passed to the handler.
						if (e instanceof UniqueConstrainedException ||
								(e instanceof SQLException && 
										(((SQLException)e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
										 ((SQLException)e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
								) {
							//update
							DeliveryVariations delVar = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
									delVars.getDistributionPoint().getID(), delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),-1,false, delVars.getDeliveryDate(), delVars.getOrigin(), delVars.getCauseNote().getID(), delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), ( delVars.getWebOrderLine()==null ? -1 : delVars.getWebOrderLine().getID()), -1,-1, -1);
							if (delVar !=null) {
								delVar.setAmount(delVar.getAmount()+1);
								pdDeliveryVariations.store(delVar);
							} else {
								ExceptionHandlerServer.handle(e);
							}
						} else {
							ExceptionHandlerServer.handle(e);
						}

					}
				}
			}
		}
		
		// In batch-job mode, one unit of this product is recorded for the workstation's plant
		// department.
		if (useBatchJob){
			pdProduct.loadInfo(uniqueItem.getProduct());
			PlantDepartment plantDepartment = new PlantDepartment(getSession().getWorkstation().getPlantDepartment().getID());
			pdPlantDepartment.load(plantDepartment);
			
			createOptimaHistory(uniqueItem.getProduct(),1.0,true, plantDepartment);
			
		}		
	}

	/**
	 * Creates pool items for a bundle sort scan, each with a scan, an issue history and, where
	 * configured, a garment dispenser transaction. Returns print queue records for code labels
	 * only when printLabels is set and a layout and printer are configured.
	 */
	public ArrayList<IPrintQueue> issueItemsForBundleSortScan(int qty, String primaryID, long productID, long sizeID, int poolType, long customerID, int qualityGradeType, long reasonCodeID, boolean printLabels, long bundleSortBoxID) throws ServerArchipelException {
		ArrayList<IPrintQueue> labelsForPrinting = new ArrayList<IPrintQueue>(qty);
		ArrayList<UniqueItemPool> itemsToIssue = new ArrayList<UniqueItemPool>(qty);
		if(primaryID == null) {
			for(int i = 1; i <= qty; i++) {
				String idCode = scanService.generateIdCode(1);
				UniqueItemPool ui = new UniqueItemPool(-1);
				ui.setPrimaryID(idCode);
				itemsToIssue.add(ui);
			}
		} else {
			UniqueItemPool ui = new UniqueItemPool(-1);
			ui.setPrimaryID(primaryID);
			itemsToIssue.add(ui);
		}
		BusinessUnit bu = getSession().getCurrentBusinessUnit();
		Timestamp todayTimestamp = new Timestamp(System.currentTimeMillis());
		Date todayDate = new Date(System.currentTimeMillis());
		Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20",
				getSession().getLocale()));
		Stay stayBundleScan = new Stay(AppServer.getInstance().getStayID(1,
				39, getSession().getLocale()));
		for (UniqueItemPool uniqueItem : itemsToIssue) {
			uniqueItem.setBusinessUnit(bu);
			// The secondary ID copies the primary ID only when the scan service says so for this
			// business unit; the secondary ID is registered after the item is created, because
			// that step needs the new item ID.
			if(scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(), 1,uniqueItem.getPrimaryID())){uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());}
			uniqueItem.setIdCodeSequenceNumber(1);
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(todayTimestamp);
			uniqueItem.setStay(stayBundleScan);
			uniqueItem.setStayChangeDate(todayTimestamp);
			uniqueItem.setLastScanDate(todayTimestamp);
			uniqueItem.setItemInfoUpdateDate(todayDate);
			uniqueItem.setProduct(new Product(productID));
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
			uniqueItem.setFinishingMethod(null);
	
			uniqueItem.setPoolItem(1);
	
			// A non-zero quality grade type starts the item at 5 washes; type 0 leaves the count
			// unset and also selects the conversion grade for new items.
			if (qualityGradeType != 0) {
				uniqueItem.setWashesTotal(5);
			}
			// Pool type 2 marks the item as customer owned; any non-zero pool type links the
			// customer, but only when customerID is positive.
			uniqueItem.setCustomerOwned(poolType == 2);
			if(poolType != 0 && customerID > 0) {
				uniqueItem.setRelatedCustomer(new Customer(customerID));
			}
			uniqueItem.setDeliveryFromStock(false);
			uniqueItem.setStartRentFrom(1);
	
			UniqueItemFixedInfo uf = new UniqueItemFixedInfo();
			uf.setPurchaseDate(todayDate);
			uf.setFirstIssueDate(todayDate);
			uf.setLastIssueDate(todayDate);
			uf.setNumberOfIssues(1);
			// A null primaryID issues qty items, each with its own generated ID code; a non-null
			// primaryID issues exactly one item and qty only sizes the lists.
			uf.setEndDateFullRent(ABSUtil.getABSMaxDate());
			uf.setQualityGrade(new QualityGrade(pdQualityGrade.getQualityGradeForConversion(qualityGradeType == 0)));
			
			Supplier supplier;
			if(this.hasAdvancedPurchasing()) {
				supplier = this.stockRoomService.getProductDefaultSupplierForAdvancePurchasing(getSession().getCurrentBusinessUnit().getID());
			} else {
				supplier = pdProduct.getSupplierInfo(productID);
			}
			
			uf.setSupplier(supplier);
			uf.setCurrency(supplier.getCurrency());
			uf.setReasonCode(new ReasonCode(reasonCodeID));
			uniqueItem.setUniqueItemFixedInfo(uf);
	
			long newID = pdUniqueItem.create(uniqueItem);
			if(uniqueItem.getSecondaryID()!= null && !uniqueItem.getSecondaryID().equals("")){
				pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
			}
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 37L);
			pdScan.create(scan);
			IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), todayDate, uf.getQualityGrade().getID(), uniqueItem.getRelatedCustomer() == null);
			issueHistory.setFromNonUniqueStock(false);
			// Pool type 1 depends on the customer's chargeprecharges column: "N" gives issue
			// status 1, any other value, including no row, gives 0. Every other pool type always
			// gets 1.
			if(poolType != 1){
				issueHistory.setIssueStatus(1);
			}else{
				Object customerChargePreCharges = pdCustomer.selectOneColumnGeneric("SELECT chargeprecharges FROM CUSTOMER WHERE CUSTOMER_ID = "+customerID);
				if ("N".equals(customerChargePreCharges)) {
					issueHistory.setIssueStatus(1);
				} else {
					issueHistory.setIssueStatus(0);
				}
			}
			// The invoiced business unit is only looked up when the issue is left at status 0 and
			// a customer is attached.
			if(issueHistory.getIssueStatus() == 0 && issueHistory.getCustomer() != null){
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
			}
			pdIssueHistory.create(issueHistory);
	
			// A garment dispenser transaction is only written when codes exist for this customer,
			// product, size and grade. With no dispenser code the item stays issued and only a log
			// entry is made.
			if (poolType > 0 && customerID > 0) {
				GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(customerID, productID, sizeID, uf.getQualityGrade().getID());
				if (gdtCheck != null) {
					String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, true);
					if (gdCode == null) {
						ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
						ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
					} else {
						GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
						gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
						gdTransaction.setGarmentDispenserCode(gdCode);
						gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
						gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
						gdTransaction.setLastIssueDate(uf.getLastIssueDate());
						gdTransaction.setGradeCode(gdtCheck.getGradeCode());
						gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
						gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
						pdGDTransaction.create(gdTransaction);
					}
				}
			}
			//get the bundle sort box that was used 
			pdBundleSortBox.getBundleSortBoxForScan(uniqueItem, bundleSortBoxID);
			//print code label
			if(printLabels) {
				long codeLabelLayoutID = -1;
				long codeLabelPrinterID = -1;
				//get the configured label printer layout to print the code label
				codeLabelLayoutID = ABSUtil.toInt(pdCustomer.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = "+getSession().getCurrentBusinessUnit().getID()), -1);
				//get the configured label printer for the layout for the code label
				if(codeLabelLayoutID > 0) {
					codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
				}
				if(codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
					// A failure to queue one label is logged and does not stop the remaining items
					// from being issued.
					try {
						IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, todayDate, 0, false);
						labelsForPrinting.add(printQueue);
					}catch(Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e,this.res.getString("Error"));
					}
				}
			}
		}
		return labelsForPrinting;
		
	}
	
	/**
	 * Creates one bundle, or nrBundles bundles with generated IDs when generate is set. A non-null
	 * bsbcList makes a unique-item bundle: its contents are linked to the bundle, and the sort box
	 * is then removed.
	 */
	public ArrayList<String> createBundles(String idCode, boolean generate, int nrBundles, long customerID, long productID, long sizeID, long finishingMethodID, int qty, int maxQty, ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException {
		ArrayList<String> bundles = new ArrayList<String>(nrBundles);
		UniqueBundle ub = new UniqueBundle();
		ub.setBusinessUnit(getSession().getCurrentBusinessUnit());
		ub.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
		if(customerID > 0) {
			ub.setCustomer(new Customer(customerID));
		}
		ub.setStatus(new Status(AppServer.getInstance().getStatusID("BN", "10", getSession().getLocale())));
		ub.setStay(new Stay(AppServer.getInstance().getStayID(4, 10, getSession().getLocale())));
		ub.setProduct(new Product(productID));
		ub.setSizeDefinition(new SizeDefinition(sizeID));
		// Unique-item bundles carry no finishing method and get a max quantity; other bundles use
		// finishingMethodID and keep the default max.
		ub.setFinishingMethod(bsbcList != null ? null : new FinishingMethod(finishingMethodID));
		ub.setContentsType(bsbcList != null ? "U" : "N");
		ub.setQuantity(qty);
		if(bsbcList != null) {
			ub.setMaxQuantity(maxQty);
		}
		// The same UniqueBundle object is created once per generated ID, so after the loop it
		// holds the last ID, and any contents below are linked to that last bundle only.
		if(generate) {
			for(int i = 1; i <= nrBundles; i++) {
				idCode = scanService.generateIdCode(4);
				ub.setPrimaryID(idCode);
				pdUniqueBundle.create(ub);
				bundles.add(idCode);
			}
		} else {
			ub.setPrimaryID(idCode);
			pdUniqueBundle.create(ub);
			bundles.add(idCode);
		}
		if(bsbcList != null) {
			long bsbID = 0;
			for(BundleSortBoxContents bsbc:bsbcList) {
				UniqueBundleItemLink ubil = new UniqueBundleItemLink();
				ubil.setUniqueBundle(ub);
				ubil.setBundleScanDate(bsbc.getTimestamp());
				ubil.setUniqueItem(bsbc.getUniqueitem());
				pdUniqueBundleItemLink.create(ubil);
				pdUniqueBundleItemLink.updateUniqueItem(bsbc.getUniqueitem().getID(), ub.getID());
				// The box ID is taken from the first content row; an empty list leaves it at 0,
				// which is still passed to remove.
				if(bsbID == 0) {
					bsbID = bsbc.getID();
				}
			}
			pdBundleSortBox.remove(bsbID);
			return bundles;
		}else {
			return bundles;
		}
		
	}
	
	
	/**
	 * Any failure to read the module setting is logged and treated as not having advanced
	 * purchasing.
	 */
	private boolean hasAdvancedPurchasing() {
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
		}
		catch(Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasADVANCEDPURCHASING;
	}
	
	/**
	 * Main procedures to perform the scan
	 * @param cleanroombatchNumber
	 * @param cleanroomBatchId
	 * @param uiID
	 * @param customerID
	 * @param depID
	 * @param dipID
	 * @param scanFlags
	 * @param customerContainer
	 * @param productWeight
	 * @param updateCleanroomBatchStatus
	 * @throws ScanException
	 * @throws ServerArchipelException
	 */
	public void processPoolOutscanFromCleanroomBatch(String cleanroombatchNumber,
			long cleanroomBatchId, long uiID, long customerID, long depID, long dipID,
			ArrayList scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus) 
					throws ScanException,ServerArchipelException {
		// One timestamp is shared by the item update, the scan and the delivery scan so their
		// times match.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		UniqueItemPool uniqueItem = updateUniqueItemForPoolOutscan(cleanroombatchNumber, uiID, dipID, timestamp);
		updateFlagsForPoolOutscan(scanFlags, uniqueItem);
		pdUniqueItem.storeInfo(uniqueItem);
		Scan scan = createScan(uniqueItem, timestamp, dipID, customerID, scanFlags, cleanroombatchNumber);
		List<CleanroomBatchContent> crbc = getCleanroomBatchContentRecords(uniqueItem, cleanroomBatchId);
		CleanroomBatchCustomer crbcust  = getCleanroombatchCustomerForProcessPoolOutscan(cleanroomBatchId, uniqueItem, 
				dipID, customerContainer, depID, customerID);
		// An existing content row for this item in the batch gets only its outscan reference
		// updated; otherwise a new row is created with no inscan record.
		if(crbc.isEmpty()) {
			createCleanroombatchContentForPoolOutscan(crbcust, uniqueItem, cleanroomBatchId, scan, dipID, customerContainer, productWeight);
		} else {
			CleanroomBatchContent cleanroomBatchContent = crbc.get(0);
			updateCleanroomBatchContentOutscanColumn(scan, cleanroomBatchContent);
		}
		if (updateCleanroomBatchStatus)
		    updateCleanroomBatchStatus(cleanroomBatchId);
		createDeliveryScan(uniqueItem, timestamp, dipID, customerID, crbcust, cleanroombatchNumber);
	}

	/**
	 * Only the flags offered on the OutScan dialog are updated from scanFlags, and only the flag
	 * records are stored.
	 */
	public void updateFlagsForPoolOutscan(ArrayList scanFlags, UniqueItemPool uniqueItem)
			throws ServerArchipelException {
		//get all flags
		getFlagsForMultipleDialogs();
		String[] scanDialogs = { "OutScan"};
		//update flags according old outscan details dialog
	    updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get(scanDialogs[0]));
		//save only flags
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
	}

	public void createDeliveryScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID,
			CleanroomBatchCustomer cleanroomBatchCustomer, String cleanroombatchNumber) throws ServerArchipelException {
		DeliveryScan deliveryScan = new DeliveryScan();
		deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
		deliveryScan.setInternalProcessingBU(
				pdCustomerActivities.getInternalBUForProduct(customerID, uniqueItem.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
		deliveryScan.setTimestamp(timestamp);
		deliveryScan.setScanTimeStamp(timestamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		deliveryScan.setCustomerLink(new CustomerLink(customerID));
		deliveryScan.setWearerEmploymentLink(null);
		DistributionPoint distrPoint = new DistributionPoint(dipID);
		pdDistributionPoint.load(distrPoint);// set delivery_point
		deliveryScan.setDistributionPointLink(new DistributionPointLink(dipID));
		deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		// The item must have a finishing method here; a null one fails at this point.
		deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
		deliveryScan.setPackingNote(null);
		deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
		deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getStay());
		deliveryScan.setReasonCode(null);
		deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		deliveryScan.setScanStation(getSession().getWorkstation().getCode());
		deliveryScan.setChargeWashing(true);
		deliveryScan.setOutScanNoDelivery(0);
		deliveryScan.setBatchNumber(cleanroombatchNumber);
		Date deliveryDate = cleanroomBatchCustomer.getDeliveryDate();
		deliveryScan.setPlannedDeliveryDate(deliveryDate);

		// Delivery scans are tied to route control only when no plant process is set,
		// scan-by-route is on and the batch customer has a route.
		boolean scanByRoute = (plantProcess == null ? isScanByRoute() : false);
		if (scanByRoute) {
			Route outgoingRoute = cleanroomBatchCustomer.getDeliveryRoute();
			if (outgoingRoute != null) {
				deliveryScan.setRouteControl(
						pdRouteControl.getRouteControlForRouteAndDate(outgoingRoute.getID(), deliveryDate));
			}
		}

		pdDeliveryScan.create(deliveryScan);
	}
	
	public Scan createScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID, ArrayList scanFlags, String cleanroombatchNumber) throws ServerArchipelException {
		long transactionTypeID = getTransactionTypeIdForOutscan();
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
		scan.setAllFlags(scanFlags);
		scan.setBatchnumber(cleanroombatchNumber);
		pdScan.create(scan);
		return scan;
	}
	
	/**
	 * Outscans always use transaction type 2.
	 */
	public long getTransactionTypeIdForOutscan() throws ServerArchipelException {
		return 2L;
	}
	
	public void createCleanroombatchContentForPoolOutscan(CleanroomBatchCustomer cbCust, UniqueItemPool uniqueItem, long cleanroomBatchId, Scan scan, long dipID, 
			String customerContainer, double productWeight) throws ServerArchipelException {
		CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
		CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();
		cleanroomBatchContent.setCleanroomBatch(cb);
		cleanroomBatchContent.setUniqueItem(uniqueItem);
		cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
		cleanroomBatchContent.setInscanRecord(null);
		cleanroomBatchContent.setOutscanRecord(scan);
		cleanroomBatchContent.setProductWeight(productWeight);
		cleanroomBatchContent.setCleanroomBatchCustomer(cbCust);
		cleanroomBatchContent.setCustomerContainer(customerContainer);
		pdCleanroomBatchContent.create(cleanroomBatchContent);
	}
	
	/**
	 * Status 8 is written for the whole batch.
	 */
	public void updateCleanroomBatchStatus(long cleanroomBatchID) throws ServerArchipelException {
		CleanroomBatch cb = new CleanroomBatch(cleanroomBatchID);
		cb.setBatchStatus(8);
		pdCleanroomBatch.changeCleanroomBatchStatus(cb);
	}
	/**
	 * Picks the batch customer line matching the item's product, finishing method, size and
	 * container. If none matches, the line with the earliest delivery date for the same batch and
	 * distribution point is used. With no line at all, a new one is created from the route and
	 * delivery date for the delivery point and customer.
	 */
	public CleanroomBatchCustomer getCleanroombatchCustomerForProcessPoolOutscan(long cleanroomBatchId, UniqueItemPool uniqueItem,
			long dipID, String container, long depId, long customerId) throws ServerArchipelException {
		
		CleanroomBatchCustomer cleanroomBatchCustomer = pdCleanroomBatchCust.getCleanroombatchCustomerForPoolItem(cleanroomBatchId, dipID,
				uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID(),uniqueItem.getSizeDefinition().getID(), container);
		
		if(cleanroomBatchCustomer == null) {
	    	List<CleanroomBatchCustomer> cleanroomBatchCustomerList = getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(cleanroomBatchId, dipID);
	    	if(cleanroomBatchCustomerList!=null && !cleanroomBatchCustomerList.isEmpty()) {
	    		cleanroomBatchCustomer = getCleanroombatchCustomerFromListWithClosestDeliveryDate(cleanroomBatchCustomerList);
	    	}
	    }
		
		//If no cleanroombatchcustomer line exists: create new one
		if (cleanroomBatchCustomer == null) {
			DTORouteDeliveryDateInfo dtoRouteDeliveryDate = getDeliveryRouteAndDate(dipID, depId, customerId);
			cleanroomBatchCustomer = createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatchId, 
					dtoRouteDeliveryDate.getDeliveryDate(), dtoRouteDeliveryDate.getID(), null);
		}
		return cleanroomBatchCustomer;
	}
    
   /**
    * Sorts the given list in place by delivery date, ascending, and returns the first entry. A
    * null delivery date in the list makes the sort fail.
    */
   public CleanroomBatchCustomer getCleanroombatchCustomerFromListWithClosestDeliveryDate(List<CleanroomBatchCustomer> cleanroomBatchCustomerList) {
	   if (cleanroomBatchCustomerList.isEmpty()) {
	        return null;
	    }
	    cleanroomBatchCustomerList.sort((c1, c2) -> c1.getDeliveryDate().compareTo(c2.getDeliveryDate()));
	    return cleanroomBatchCustomerList.get(0);
   }
   
   public List<CleanroomBatchCustomer> getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(long cleanroomBatchId, long dipID) throws ServerArchipelException {
	   SelectionCriteria scCleanroomBatchCustomer = new SelectionCriteria();
	    scCleanroomBatchCustomer.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatchId), 9);
	    scCleanroomBatchCustomer.addCondition("DISTRIBUTIONPOINT", 1, Long.valueOf(dipID), 9);
	    return pdCleanroomBatchCust.getCollection(scCleanroomBatchCustomer);
   }

	/**
	 * Prepares a pool unique item for outscan: updates scan dates, stay, batch
	 * number, wash count and distribution point.
	 */
	public UniqueItemPool updateUniqueItemForPoolOutscan(String cleanroombatchNumber, long uiID, long dipID,
			java.sql.Timestamp timestamp) throws ScanException, ServerArchipelException {
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		if (!(currentUniqueItem instanceof UniqueItemPool)) {
			throw new ScanException(res.getString("msgUniqueItemNonPool"));
		}
		UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
		pdUniqueItem.loadInfo(uniqueItem);
		// The timestamp argument is always replaced by the current time, so the value the caller
		// passes has no effect.
		timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setActiveStockLocation(null);
		// the current stay of the uniqueItem becomes the previous stay
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		uniqueItem.setBatchNumber(cleanroombatchNumber);
		long stayID = getStayIdForOutscanGarment();
		uniqueItem.setStay(new Stay(stayID));
		setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setPlannedDeliveryDate(null);
		// The old distribution point is kept as the last link before it is replaced by dipID. With
		// no current point, the last link stays unchanged.
		if (uniqueItem.getDistributionPoint() != null) {

			uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
		}
		uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
		return uniqueItem;
	}

	public long getStayIdForOutscanGarment() throws ServerArchipelException {
		// hard coded stay keys
		return AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
	}

	public void setTotalWashesAndPutFlagIfNeeded(java.sql.Date currentDate, UniqueItemPool uniqueItem, long stayID)
			throws ServerArchipelException {
		char countWashesAt = getCountWashesAt(); // I : InScan, O : OutScan

		int outscanAllowHourInterval = getOutscanAllowHourInterval();

		Flag flagMaxWashes = getAutomaticFlag(1); // 1 is key for this flag type

		// Washes are counted in two cases. With outscan counting ('O'), the count rises unless the
		// item is delivered from stock, but stock items issued more than once are still counted.
		// With inscan counting ('I'), the count rises only when an outscan window is set and the
		// item was already at the outscan stay before this call.
		if ((countWashesAt == 'O' && (!uniqueItem.isDeliveryFromStock() || uniqueItem.getUniqueItemFixedInfo() != null
				&& uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1))
				|| (countWashesAt == 'I' && outscanAllowHourInterval > 0
						&& uniqueItem.getPrevStay().getID() == stayID)) {
			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
			int maxWashes = getMaxWashes(uniqueItem, null);
			// The flag is added only when the total equals the maximum, not when it exceeds it, so
			// one item gets it once. A maximum of 0 means no limit.
			if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null) { // flag
				// exceed
				// max
				// washes
				// needs
				// to
				// be
				// added
				// automatically
				UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
				uif.setFlagType((short) 1);
				uif.setStartDate(currentDate);
				uif.setDbFlag('I');
				if (uniqueItem.getAllUniqueItemFlags() == null) {
					uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
				}
				uniqueItem.getAllUniqueItemFlags().add(uif);
			}

		}

	}

	/* ======================================BEFORE ISSUE THINGS====================================================== */

	/**
	 * Returns per fabric of the product the fabric charge ID, -2 if the first
	 * charge is consumed or -1 if several charges are available.
	 */
	public long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException {
		long[] fabricCharges = new long[3];

		long[] fabrics = pdProduct.getFabricIDsForProduct(productID);

		for (int i = 0; i < 3; i++) {
			// A fabric ID of 0 or less leaves 0 in the result. An empty charge list also leaves 0.
			if (fabrics[i] > 0) {
				List<FabricCharge> fabricChargesPerFabric = pdFabricCharge.getFabricCharges(fabrics[i], stockroomID);
				if (!fabricChargesPerFabric.isEmpty()) {
					// This relies on the charge list being ordered with consumed charges after
					// open ones. A consumed first entry means none is open.
					if (fabricChargesPerFabric.get(0).getConsumed() == 1) {
						fabricCharges[i] = -2L;
					} else if (fabricChargesPerFabric.size() == 1 || fabricChargesPerFabric.get(1).getConsumed() == 1) {
						fabricCharges[i] = fabricChargesPerFabric.get(0).getID();
					}

					else {
						fabricCharges[i] = -1L;
					}

				}

			} // no fabric = no fabricCharge

		}

		return fabricCharges;

	}


	/*
	 * Determines the PO_LINE for FIFO
	 */
	public long determinePurchaseOrderLineForFIFOUniqueItem(UniqueItemFixedInfo uniqueItemFixedInfo, long customerID,
			long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

		long poLineID = -1;
		QualityGrade qg = new QualityGrade(qualityGradeID);
		pdQualityGrade.load(qg);
		// Only valuation method 1 looks up a purchase order line. Any other method returns -1.
		if (qg.getStockValuationMethod() == 1) {
			try {
				// customerID is not used here
				pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1, uniqueItemFixedInfo
						.getIssuedByWorkOrder().getID(), productID, sizeDefinitionID, qualityGradeID, new java.sql.Date(
						System.currentTimeMillis()));
				if (uniqueItemFixedInfo.getPurchaseOrderLine() != null)
					poLineID = uniqueItemFixedInfo.getPurchaseOrderLine().getID();
			} // it is possible that no PO is available
			catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
			}
		}
		return poLineID;
	}
}
