package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCustomer pdCustomer;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    private IPDContractsPerCustomer pdContractsPerCustomer;
    private IPDWearer pdWearer;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearerInventory pdWearerInventory;
    private IPDStop pdStop;
    private IPDRouteStop pdRouteStop;
    private IPDRoute pdRoute;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDContractCustomer pdContractCustomer;

    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays);
    }

    public ArrayList getNextDeliveryDateAndRouteWithRouteStop(Date date, long customerID, long departmentID,
            int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        // The result always holds exactly two entries: the delivery date at index 0, then the
        // route, or null when none was found.
        ArrayList list = new ArrayList<>(2);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                typeOfMerchandise, checkNonBusinessDays);
        // A customer with no route stops at the current plant can never match a route, so the
        // scheduled date is returned at once with a null route in the second slot.
        if (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID,
                getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            return list;
        }
        date = firstDeliveryDate;
        // look ahead day by day for the next delivery date that has a route stop
        for (int contor = 1; contor < 200; contor++) {
            date = ABSUtil.getDatePlusDays(date, 1);
            Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                    typeOfMerchandise, checkNonBusinessDays);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                list.add(deliveryDate);
                list.add(rs.getRoute());
                return list;
            }
        }
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }

    public Date getNextDeliveryDateWithRouteStop(Date date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                typeOfMerchandise, checkNonBusinessDays);
        if (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID,
                getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            return firstDeliveryDate;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            return firstDeliveryDate;
        }
        date = firstDeliveryDate;
        // look ahead day by day for the next delivery date that has a route stop
        for (int contor = 1; contor < 200; contor++) {
            date = ABSUtil.getDatePlusDays(date, 1);
            Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                    typeOfMerchandise, checkNonBusinessDays);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                return deliveryDate;
            }
        }
        return firstDeliveryDate;
    }

    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(Date startDate, long processingPlantID,
            long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)
            throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Plant processingPlant = new Plant(processingPlantID);
        Date firstDeliveryDate = getNextDeliveryDateWithinTrans(startDate, customerID, -1L, typeOfMerchandise, true,
                true, 1L, deliveryPointID);
        // Mode 3 asks for a stop moved to a date between the start date and the computed delivery
        // date; when one is found, its driving date replaces the scheduled date and its route stop
        // is used further down.
        Stop s = pdRoute.getNextDateFromMovedStops(startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if (s != null) {
            firstDeliveryDate = s.getRouteControl().getDrivingDate();
        }
        DTORouteDeliveryDateInfo dto = null;
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, processingPlantID);
        if (noOfRouteStops <= 0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }
        RouteStop routeStop = null;
        if (s != null) {
            routeStop = s.getRouteStop();
        } else {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID,
                    deliveryPointID, processingPlant, 0L);
        }
        if (routeStop != null) {
            // A route stop from the scheme alone is only accepted if its route is set and that
            // route is visited for this customer on the first delivery date; otherwise the date is
            // returned with no route. A moved stop skips this check.
            if (s == null && (routeStop.getRoute() == null
                    || !pdRoute.isRouteStopVisited(firstDeliveryDate, customerID, routeStop.getRoute().getID()))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            // A moved stop carries its own route control, so its route takes precedence over the
            // one on the route stop.
            dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(),
                    firstDeliveryDate);
            return dto;
        }
        Date deliveryDate = null;
        startDate = firstDeliveryDate;
        // look ahead day by day for the next delivery date that has a route stop or a moved stop
        for (int contor = 1; contor < 200; contor++) {
            startDate = ABSUtil.getDatePlusDays(startDate, 1);
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, -1L, typeOfMerchandise,
                    checkNonBusinessDays, -1L);
            s = pdRoute.getNextDateFromMovedStops(startDate, deliveryDate, customerID, 3, deliveryPointID);
            if (s != null) {
                deliveryDate = s.getRouteControl().getDrivingDate();
                routeStop = s.getRouteStop();
            } else {
                routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID,
                        processingPlant, 0L);
            }
            if (routeStop != null) {
                dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(),
                        deliveryDate);
                return dto;
            }
        }
        // Reached only when no day in the look-ahead yields a route stop; dto is still null here,
        // unlike the early returns, which always carry a date.
        return dto;
    }

    public Date getNextDeliveryDate(DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, Date startDate,
            long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
            throws ServerArchipelException {
        long deliveryPointID = -1L;
        Date nextDeliveryDate = null;
        // A wearer's delivery point of employment decides which route stops count; without a
        // wearer, the plain delivery scheme date is used and route stops are ignored.
        if (wearerID > 0L) {
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(startDate, customerID, departmentID, typeOfMerchandise,
                    checkNonBusinessDays, deliveryPointID);
        } else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, departmentID,
                    typeOfMerchandise, checkNonBusinessDays);
        }
        return nextDeliveryDate;
    }

    public Date getNextDeliveryDateWithinTrans(Date date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID)
            throws ServerArchipelException {
        Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise,
                    checkNonBusinessDays);
            if (lookForStopMovedin) {
                Stop s = null;
                Stop sMovedOutForDate = null;
                boolean existsMovedOutStopForDate = false;
                // The moved-out lookup (mode 2) only matters when extra days are requested.
                if (addNrDays > 0L) {
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = sMovedOutForDate != null;
                }
                // When a stop was moved out and the scheduled date falls on the start date itself,
                // the moved-in search window is widened to the delivery date computed from start
                // date plus addNrDays. For example, start 10th, addNrDays 1: the window ends at
                // the delivery date found from the 11th.
                if (addNrDays > 0L && existsMovedOutStopForDate && ABSUtil.getDaysBetween(date, nextDeliveryDate) == 0) {
                    Date nextDeliveryDatePlusNr = getNextDeliveryDate(ABSUtil.getDatePlusDays(date, (int) addNrDays),
                            customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                } else {
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDate, customerID, deliveryPointID);
                }
                if (s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }
        } catch (Exception ex) {
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }

    public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID)
            throws ServerArchipelException {
        RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
        // Only a route assistant transaction with a distribution point line that has no ID yet
        // resolves the line first. An existing line with the same point, product, size and
        // finishing method is reused and keeps its stored count sequence.
        if (routeAssistantTransaction_ID > 0L && rqa.getProductListPerDistributionPoint() != null
                && rqa.getProductListPerDistributionPoint().getID() < 0L) {
            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(rqa.getProductListPerDistributionPoint()
                    .getDistributionPoint().getID(), rqa.getProductListPerDistributionPoint().getProduct().getID(),
                    rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
                    rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            if (plpdpID > 0L) {
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
                pdProductListPerDistributionPoint.loadInfo(plpdp);
                rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
                pdProductListPerDistributionPoint.store(rqa.getProductListPerDistributionPoint());
            } else {
                // A new line is placed after the highest existing count sequence of its
                // distribution point, for example after 7 it gets 8. The value is narrowed to
                // short.
                int seq = 1
                        + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(rqa.getProductListPerDistributionPoint()
                        .getDistributionPoint().getID());
                rqa.getProductListPerDistributionPoint().setCountSequence((short) seq);
                plpdpID = pdProductListPerDistributionPoint.create(rqa.getProductListPerDistributionPoint());
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                // A new distribution point line also gets a standard delivery line unless one
                // already exists, so deliveries can be planned for it.
                pdStandardDeliveryLine.createNotExistingSDL(plpdpID,
                        rqa.getProductListPerDistributionPoint().getProduct().getID(),
                        rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
                        rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            }
        }
        // The adjustment is created only after its line has a real ID, because it refers to that
        // line. The transaction is then updated with the stored adjustment.
        pdRentalQuantityAdjustment.create(rqa);
        if (routeAssistantTransaction_ID > 0L) {
            pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, rqa);
        }
        return rqa.getID();
    }

    public void recordLostBusiness(CallbackObject pl, Customer customer, boolean lostCompleteCustomer,
            Activity activity, long linactiveDate, GainLostReason lostReason, Competitor competitor,
            boolean markAllWearersAsInactive, long lflagStartDate) throws ServerArchipelException {
        Date inactiveDate = ABSUtil.fromLongToDate(linactiveDate);
        // The maximum date acts as "no flag"; any other value becomes the start date of the unique
        // item flag written when the whole customer is lost.
        Date flagStartDate = lflagStartDate == ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()) ? null
                : ABSUtil.fromLongToDate(lflagStartDate);
        try {
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            setProductListPerCustomerInactive(proxyPL, customer.getID(), activity != null ? activity.getID() : -1L,
                    inactiveDate, lostReason, competitor);
            // Product groups are only made inactive when a real inactive date is given, not the
            // maximum date.
            if (ABSUtil.compareSQLDates(inactiveDate, ABSUtil.getABSMaxDate()) != 0) {
                pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, customer, activity);
            }
            if (markAllWearersAsInactive) {
                pdWearer.setWearerInactive(customer, inactiveDate);
                pdWearerInventory.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(customer.getID());
            }
            // End dates are set before future standard delivery lines after the inactive date are
            // deleted, both limited to the activity when one is given.
            pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(customer.getID(), inactiveDate, activity);
            pdStandardDeliveryLine.deleteFutureSDLofCustomer(customer.getID(), inactiveDate, activity);
            if (lostCompleteCustomer) {
                pdCustomer.setCustomerInactive(customer, inactiveDate);
                if (flagStartDate != null) {
                    pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customer.getID(), flagStartDate);
                }
                pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, customer, inactiveDate);
                // Contract usage 0 inactivates the per-customer contracts directly; any other
                // value goes through the master account contracts, and each affected contract is
                // written to a success log with code and description, sign date and start date.
                if (customer.getContractUsage() == 0) {
                    pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate, lostReason,
                            competitor);
                } else {
                    ArrayList arrayCust = pdContractCustomer.setContractsCustomerMasterAcc(proxyPL, customer,
                            inactiveDate);
                    if (arrayCust != null && arrayCust.size() > 0) {
                        Iterator it = arrayCust.iterator();
                        ScheduledProcessLogFile logOk = null;
                        logOk = new ScheduledProcessLogFile("RecordLostBusiness",
                                ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "_Ok", 3);
                        logOk.addMessageLine(new StringBuilder(String.valueOf(ABSUtil.rightPad(getResourceBundle()
                                .getString("msgContract"), 30, ' ')))
                                .append(ABSUtil.rightPad(getResourceBundle().getString("msgSignDate"), 15, ' '))
                                .append(ABSUtil.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' '))
                                .toString());
                        logOk.addMessageLine(ABSUtil.rightPad("-", 70, '-'));
                        // Dates in the log are formatted as day, short month name and four-digit
                        // year, for example 05-Mar-2021.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        while (it.hasNext()) {
                            Contract contract = (Contract) it.next();
                            logOk.addMessageLine(new StringBuilder(String.valueOf(ABSUtil.rightPad(new StringBuilder(String.valueOf(contract.getCode()))
                                    .append(" ").append(contract.getDescription()).toString(), 30, ' ')))
                                    .append(ABSUtil.rightPad(dateFormat.format(contract.getSignDate()), 15, ' '))
                                    .append(ABSUtil.rightPad(dateFormat.format(contract.getStartDate()), 15, ' '))
                                    .toString());
                            ABSUtil.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
                        }
                        if (logOk != null) {
                            logOk.end();
                        }
                    }
                }
                // Mats are flagged for quitting only when the current plant has the MATSTORAGE
                // module and auto flag 13 is set for that plant.
                if (AppServer.getInstance()
                        .hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE")
                        && AppServer.getInstance()
                        .getAutoFlag(13,
                        getSession() != null && getSession().getCurrentBusinessUnit() != null
                        && getSession().getCurrentBusinessUnit().getPlant() != null
                        ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1L) != null) {
                    pdUniqueItem.putFlagForQuitMat(customer.getID(), inactiveDate);
                }
                // Stops are made inactive last, only for a completely lost customer.
                pdStop.setStopsInactive(proxyPL, customer, inactiveDate);
            }
            // The progress listener is ended only on success; on a handled exception the process
            // is left unended.
            proxyPL.endProcess(getSession());
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    private void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID,
            long activityID, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws SQLException,
            ServerArchipelException {
        // With merchandise buyout enabled, each affected product line first gets the new inactive
        // date, then buyout processing runs with its previous inactive date so the change can be
        // compared. This happens before the bulk inactivation below.
        if (hasModuleMerchandiseBuyoutCharge()) {
            List<ProductListPerCustomer> plpcsWithMBYO = pdProductListPerCustomer.getPLPCsForInactivateCustomerWithMBYO(customerID,
                    activityID, inactiveDate);
            if (!ABSUtil.isEmpty(plpcsWithMBYO)) {
                MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                for (ProductListPerCustomer plpc : plpcsWithMBYO) {
                    Date oldDateInactive = plpc.getDateInactive();
                    plpc.setDateInactive(inactiveDate);
                    mbyoProcessing.processingForPLPC(plpc, oldDateInactive);
                }
            }
        }
        pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, customerID, activityID, inactiveDate,
                lostReason, competitor);
    }
}
