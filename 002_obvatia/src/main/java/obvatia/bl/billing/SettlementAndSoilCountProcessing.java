package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Completion of route settlements and soil counts.
 * <p>
 * Settlement status of a route control: 1 open, 2 in progress, 3 complete. A soil count line
 * quantity of -999 stands for "no value" and counts as 0.
 */
@Service
@Scope("prototype")
public class SettlementAndSoilCountProcessing implements MethodObject {

    private static final Logger logger = Logger.getLogger(SettlementAndSoilCountProcessing.class);

    /** Settlement status of a route control whose settlement is complete. */
    public static final int SETTLEMENT_COMPLETE = 3;

    /** Quantity entered as "no value". */
    public static final int NO_VALUE = -999;

    private IPDRouteControl pdRouteControl;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDSoilTicket pdSoilTicket;
    private IPDSoilTicketLine pdSoilTicketLine;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    public SettlementAndSoilCountProcessing() {
        super();
    }

    /**
     * Completes the settlement of the route control: the route order transactions are processed
     * (when processOrders is set), the open soil tickets of the route are completed and the
     * settlement status is set to complete. A route control that is settled already is skipped
     * with a message.
     */
    public void completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID,
            boolean processOrders) throws ServerArchipelException {
        if (pdRouteControl.isRouteControlSettled(routeControlID)) {
            message(proxyPL, "Route control " + routeControlID + " is settled already.");
            return;
        }
        RouteControl routeControl = new RouteControl(routeControlID);
        pdRouteControl.loadInfo(routeControl);
        message(proxyPL, "Complete settlement of route control " + routeControlID);
        pdRouteControl.updateRouteControlSettlementStatusInProgress(routeControlID);

        if (processOrders) {
            RouteOrderTransactionProcessing orderProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
            orderProcessing.processRouteOrderTransactions(proxyPL, routeControl, this);
        }

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
        sc.addCondition("processed", 1, "N", 9);
        ArrayList soilTickets = pdSoilTicket.getCollection(sc);
        completeSoilTickets(proxyPL, soilTickets, routeControl, false);

        pdRouteControl.loadInfo(routeControl);
        routeControl.setSettlementstatus(SETTLEMENT_COMPLETE);
        pdRouteControl.store(routeControl);
        message(proxyPL, "Settlement of route control " + routeControlID + " completed.");
    }

    /**
     * Marks the soil tickets as processed and stores them with their lines. Tickets that are
     * processed already are skipped; with onlyWithLines tickets without lines are skipped too.
     * The route control, when given, is set on every ticket that has none.
     */
    public void completeSoilTickets(ProxyCallbackProgressListener proxyPL, ArrayList soilTickets,
            RouteControl routeControl, boolean onlyWithLines) throws ServerArchipelException {
        if (soilTickets == null || soilTickets.isEmpty()) {
            return;
        }
        if (proxyPL != null) {
            proxyPL.setNoOfUnitsBar(soilTickets.size());
        }
        for (Iterator it = soilTickets.iterator(); it.hasNext();) {
            SoilTicket soilTicket = (SoilTicket) it.next();
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
            if (soilTicket.isProcessed()) {
                continue;
            }
            ArrayList lines = soilTicket.getAllSoilLines();
            if (lines == null || lines.isEmpty()) {
                lines = pdSoilTicketLine.loadAll(soilTicket.getID());
                soilTicket.setAllSoilLines(lines);
            }
            if (onlyWithLines && (lines == null || lines.isEmpty())) {
                continue;
            }
            if (soilTicket.getRouteControl() == null && routeControl != null) {
                soilTicket.setRouteControl(routeControl);
            }
            soilTicket.setProcessed(true);
            pdSoilTicket.store(soilTicket);
            message(proxyPL, "Soil ticket " + soilTicket.getSoilTicketNumber() + " completed.");
        }
    }

    /**
     * Soil count lines counted for the customers of the route of the route control on its
     * driving date. With processedOnly only lines with a processed quantity are returned;
     * withAllLines also returns lines without any counted quantity. A stopID above 0 keeps the
     * lines of the soil counts of that stop's customer only (the caller passes the route control
     * of the stop).
     */
    public ArrayList getSoilCounts(RouteControl routeControl, boolean processedOnly, boolean withAllLines, long stopID,
            boolean forRouteAssistant) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        if (routeControl == null || routeControl.getRoute() == null) {
            return result;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("fromARouteControl", 1, Boolean.TRUE, 9);
        sc.addCondition("routeID", 1, Long.valueOf(routeControl.getRoute().getID()), 9);
        if (routeControl.getDrivingDate() != null) {
            sc.addCondition("countDate", 1, routeControl.getDrivingDate(), 9);
        }
        ArrayList soilCounts = pdSoilCount.getCollection(sc);
        if (soilCounts == null) {
            return result;
        }
        for (Object o : soilCounts) {
            SoilCount soilCount = (SoilCount) o;
            ArrayList lines = pdSoilCountLine.loadAll(soilCount.getID());
            if (lines == null) {
                continue;
            }
            for (Object l : lines) {
                SoilCountLine line = (SoilCountLine) l;
                line.setSoilCount(soilCount);
                if (processedOnly && line.getProcessedSoilCount() == 0) {
                    continue;
                }
                if (!withAllLines && value(line.getCountKeyPad()) == 0 && value(line.getCountAbused()) == 0) {
                    continue;
                }
                result.add(line);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Soil count lines of route control " + routeControl.getID() + " stop " + stopID
                    + (forRouteAssistant ? " (route assistant)" : "") + ": " + result.size());
        }
        return result;
    }

    /**
     * Completes the soil count: the counted quantities of every line become its processed
     * quantities, the lines are stored and the soil count delivery variations are written. The
     * count date (today when the count has none) is returned as the date the counted soil is
     * planned for delivery.
     */
    public Date processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, long cleanroomBatchID,
            String customerContainer, boolean fromRouteAssistant, Date sterilizationDate) throws ServerArchipelException {
        Date countDate = soilCount.getCountDate() != null ? soilCount.getCountDate() : new Date(System.currentTimeMillis());
        ArrayList lines = soilCount.getAllSoilLines();
        if (lines == null || lines.isEmpty()) {
            lines = pdSoilCountLine.loadAll(soilCount.getID());
            soilCount.setAllSoilLines(lines);
        }
        if (lines != null && !lines.isEmpty()) {
            for (Object o : lines) {
                SoilCountLine line = (SoilCountLine) o;
                line.setSoilCount(soilCount);
                line.setProcessedSoilCount(value(line.getCountKeyPad()) + value(line.getCountAbused()));
                line.setProcessedHeavySoil(value(line.getCountHeavySoil()));
                line.setProcessedCleanReturn(value(line.getCountCleanReturn()));
                line.setDbFlag('U');
            }
            pdSoilCountLine.updateAllSCLines(lines);
            pdDeliveryVariations.updateSoilCounts(lines);
        }
        if (soilCount.getCountDate() == null) {
            soilCount.setCountDate(countDate);
            pdSoilCount.store(soilCount);
        }
        logger.info("Soil count " + soilCount.getID() + " completed" + (useBatchJob ? " for the batch job" : "")
                + (cleanroomBatchID > 0 ? ", cleanroom batch " + cleanroomBatchID : "")
                + (customerContainer != null ? ", container " + customerContainer : "")
                + (sterilizationDate != null ? ", sterilized " + sterilizationDate : "")
                + (fromRouteAssistant ? ", from route assistant" : ""));
        return countDate;
    }

    /**
     * Completes the soil count of a route stop (read with the straight even returns of the
     * route).
     */
    public void processCompleteSoilHeader(boolean fromRouteAssistant, long routeID, SoilCount soilCount,
            boolean recordOnSiteInventory, boolean useBatchJob) throws ServerArchipelException {
        if (logger.isDebugEnabled()) {
            logger.debug("Complete soil count " + soilCount.getID() + " of route " + routeID
                    + (recordOnSiteInventory ? " with on site inventory" : ""));
        }
        processCompleteSoilCount(soilCount, useBatchJob, -1, null, fromRouteAssistant, null);
    }

    /**
     * Completes the soil count of a scanned bag tag. The lines are read in size ratio order for
     * the customer; a countMode other than -999 replaces the entered key pad count of every line
     * that has no value.
     */
    public void processCompleteSoilHeaderBagTag(int countMode, SoilCount soilCount, boolean recordOnSiteInventory,
            long customerID) throws ServerArchipelException {
        SoilCount withLines = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
        if (withLines != null && withLines.getAllSoilLines() != null && !withLines.getAllSoilLines().isEmpty()) {
            soilCount.setAllSoilLines(withLines.getAllSoilLines());
        }
        if (countMode != NO_VALUE && soilCount.getAllSoilLines() != null) {
            for (Object o : soilCount.getAllSoilLines()) {
                SoilCountLine line = (SoilCountLine) o;
                if (line.getCountKeyPad() == NO_VALUE) {
                    line.setCountKeyPad(countMode);
                }
            }
        }
        processCompleteSoilHeader(false, -1, soilCount, recordOnSiteInventory, false);
    }

    /**
     * Stores the delivery variation; when a variation with the same key and origin exists, its
     * amount is increased by the amount of the given one instead.
     */
    public void updateDeliveryVariations(DeliveryVariations deliveryVariation) throws ServerArchipelException {
        long existingID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, deliveryVariation.getOrigin());
        if (existingID > 0) {
            DeliveryVariations existing = new DeliveryVariations(existingID);
            pdDeliveryVariations.loadInfo(existing);
            existing.setAmount(existing.getAmount() + deliveryVariation.getAmount());
            pdDeliveryVariations.store(existing);
        } else {
            pdDeliveryVariations.create(deliveryVariation);
        }
    }

    /**
     * Stores a new rental quantity adjustment.
     */
    public void updateRentalQtyAdjustment(RentalQuantityAdjustment rentalQuantityAdjustment) throws ServerArchipelException {
        try {
            pdRentalQuantityAdjustment.create(rentalQuantityAdjustment);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Rental quantity adjustment not stored");
            throw ex;
        }
    }

    /** Quantity with "no value" counted as 0. */
    private static int value(int quantity) {
        return quantity == NO_VALUE ? 0 : quantity;
    }

    private static void message(ProxyCallbackProgressListener proxyPL, String message) {
        logger.info(message);
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
    }
}
