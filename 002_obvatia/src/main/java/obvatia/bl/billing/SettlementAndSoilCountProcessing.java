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

    /** Origin of a delivery variation written by a soil count. */
    public static final int ORIGIN_SOILCOUNT = 1;

    /** Soil count sub types of the delivery variations, as the packing note generation reads them. */
    public static final int SUBTYPE_SOILCOUNT = 1;
    public static final int SUBTYPE_SHORTAGE = 2;
    public static final int SUBTYPE_REJECTED = 3;
    public static final int SUBTYPE_HEAVYSOIL = 4;
    public static final int SUBTYPE_CLEANRETURN = 5;

    /**
     * Every method uses these data access objects without a null check, so they must all be set
     * before any call.
     */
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
        // Checked first so that a second call neither reprocesses the orders nor writes the status
        // again.
        if (pdRouteControl.isRouteControlSettled(routeControlID)) {
            message(proxyPL, "Route control " + routeControlID + " is settled already.");
            return;
        }
        RouteControl routeControl = new RouteControl(routeControlID);
        pdRouteControl.loadInfo(routeControl);
        message(proxyPL, "Complete settlement of route control " + routeControlID);
        // Set before the order processing runs. If a later step throws, the control stays in
        // progress instead of complete, so the settled check lets a new call run again.
        pdRouteControl.updateRouteControlSettlementStatusInProgress(routeControlID);

        if (processOrders) {
            RouteOrderTransactionProcessing orderProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
            // The order processing gets this instance and can call back into it. Prototype scope
            // gives each getBean call its own instance.
            orderProcessing.processRouteOrderTransactions(proxyPL, routeControl, this);
        }

        SelectionCriteria sc = new SelectionCriteria();
        // Only this control's tickets that are still unprocessed ("N") are selected.
        sc.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
        sc.addCondition("processed", 1, "N", 9);
        ArrayList soilTickets = pdSoilTicket.getCollection(sc);
        // onlyWithLines is false here, so tickets that have no lines are still completed.
        completeSoilTickets(proxyPL, soilTickets, routeControl, false);

        // Read again so that the store writes over the current record, not over the copy read
        // before the orders and tickets were processed.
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
            // The bar counts every ticket, including the ones skipped below.
            proxyPL.setNoOfUnitsBar(soilTickets.size());
        }
        for (Iterator it = soilTickets.iterator(); it.hasNext();) {
            SoilTicket soilTicket = (SoilTicket) it.next();
            if (proxyPL != null) {
                // Incremented before the skip checks so that the bar reaches its total.
                proxyPL.incrementBar();
            }
            if (soilTicket.isProcessed()) {
                continue;
            }
            ArrayList lines = soilTicket.getAllSoilLines();
            if (lines == null || lines.isEmpty()) {
                // Lines are read from the store only when the ticket carries none. The list is
                // kept on the ticket so its store writes them.
                lines = pdSoilTicketLine.loadAll(soilTicket.getID());
                soilTicket.setAllSoilLines(lines);
            }
            if (onlyWithLines && (lines == null || lines.isEmpty())) {
                continue;
            }
            // A route control the ticket already has is kept.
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
        // Returns an empty list, never null.
        if (routeControl == null || routeControl.getRoute() == null) {
            return result;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("fromARouteControl", 1, Boolean.TRUE, 9);
        sc.addCondition("routeID", 1, Long.valueOf(routeControl.getRoute().getID()), 9);
        // Without a driving date there is no date condition, so counts of every date of the route
        // are returned.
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
                // Each returned line carries its own count.
                line.setSoilCount(soilCount);
                if (processedOnly && line.getProcessedSoilCount() == 0) {
                    continue;
                }
                // A value of -999 counts as 0. For example, key pad -999 with abused 0 is skipped.
                // Heavy soil and clean return do not keep a line.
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
     * quantities (key pad and abused as soil count, heavy soil, clean return) and the lines are
     * stored. A line given by its id only (the web service completes a single line) is read
     * first. The soil count delivery variations of the lines are written (origin 1, see
     * {@link #soilCountDeliveryVariations}). The count date (today when the count has none) is
     * returned as the date the counted soil is planned for delivery.
     */
    public Date processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, long cleanroomBatchID,
            String customerContainer, boolean fromRouteAssistant, Date sterilizationDate) throws ServerArchipelException {
        // Falls back to today. This local variable is never null, so the checks below test the
        // count itself.
        Date countDate = soilCount.getCountDate() != null ? soilCount.getCountDate() : new Date(System.currentTimeMillis());
        ArrayList lines = soilCount.getAllSoilLines();
        if (lines == null || lines.isEmpty()) {
            lines = pdSoilCountLine.loadAll(soilCount.getID());
            soilCount.setAllSoilLines(lines);
        }
        if (lines != null && !lines.isEmpty()) {
            for (Object o : lines) {
                SoilCountLine line = (SoilCountLine) o;
                // Only stored lines (id above 0) without a product are read. New lines are taken
                // as they are.
                if (line.getID() > 0 && line.getProduct() == null) {
                    pdSoilCountLine.load(line);
                }
                line.setSoilCount(soilCount);
                // For example, key pad 5 and abused -999 give 5; both -999 give 0.
                line.setProcessedSoilCount(value(line.getCountKeyPad()) + value(line.getCountAbused()));
                line.setProcessedHeavySoil(value(line.getCountHeavySoil()));
                line.setProcessedCleanReturn(value(line.getCountCleanReturn()));
                // A stored line is updated and a new line inserted.
                line.setDbFlag(line.getID() > 0 ? 'U' : 'I');
            }
        }
        if (soilCount.getCountDate() == null) {
            // the store of the count stores its lines too
            soilCount.setCountDate(countDate);
            pdSoilCount.store(soilCount);
        } else if (lines != null && !lines.isEmpty()) {
            // With a count date but no lines, nothing is stored.
            pdSoilCountLine.storeAll(soilCount.getID(), lines);
        }
        if (lines != null && !lines.isEmpty()) {
            // No lines means no variations are written.
            pdDeliveryVariations.updateSoilCounts(soilCountDeliveryVariations(soilCount, lines, countDate));
        }
        logger.info("Soil count " + soilCount.getID() + " completed" + (useBatchJob ? " for the batch job" : "")
                + (cleanroomBatchID > 0 ? ", cleanroom batch " + cleanroomBatchID : "")
                + (customerContainer != null ? ", container " + customerContainer : "")
                + (sterilizationDate != null ? ", sterilized " + sterilizationDate : "")
                + (fromRouteAssistant ? ", from route assistant" : ""));
        return countDate;
    }

    /**
     * The soil count delivery variations of the lines at the distribution point of the count,
     * for delivery on the count date: origin 1 with the sub type the packing note generation
     * reads, {@link #SUBTYPE_SOILCOUNT} for the processed soil count, {@link #SUBTYPE_HEAVYSOIL}
     * and {@link #SUBTYPE_CLEANRETURN} for the processed heavy soil and clean returns,
     * {@link #SUBTYPE_SHORTAGE} and {@link #SUBTYPE_REJECTED} for the counted shortages and
     * rejects of the previous delivery. Zero amounts are kept, so a count completed again sets an
     * open variation of an earlier completion back.
     */
    private static ArrayList soilCountDeliveryVariations(SoilCount soilCount, ArrayList lines, Date countDate) {
        ArrayList result = new ArrayList();
        // Five variations per line, zero amounts included. For example, 3 lines give 15
        // variations.
        for (Object o : lines) {
            SoilCountLine line = (SoilCountLine) o;
            result.add(soilCountVariation(soilCount, line, countDate, SUBTYPE_SOILCOUNT, line.getProcessedSoilCount()));
            result.add(soilCountVariation(soilCount, line, countDate, SUBTYPE_HEAVYSOIL, line.getProcessedHeavySoil()));
            result.add(soilCountVariation(soilCount, line, countDate, SUBTYPE_CLEANRETURN, line.getProcessedCleanReturn()));
            // Shortage and rejects come straight from the counted values, with -999 as 0, since
            // they have no processed field.
            result.add(soilCountVariation(soilCount, line, countDate, SUBTYPE_SHORTAGE, value(line.getCountShortage())));
            result.add(soilCountVariation(soilCount, line, countDate, SUBTYPE_REJECTED, value(line.getCountRejected())));
        }
        return result;
    }

    private static DeliveryVariations soilCountVariation(SoilCount soilCount, SoilCountLine line, Date countDate,
            int subType, int amount) {
        DeliveryVariations dv = new DeliveryVariations(-1);
        dv.setDistributionPoint(soilCount.getDistributionPoint());
        dv.setProduct(line.getProduct());
        dv.setSizeDefinition(line.getSizeDefinition());
        dv.setFinishingMethod(line.getFinishingMethod());
        dv.setDeliveryDate(countDate);
        dv.setSoilCountDate(countDate);
        dv.setOrigin(ORIGIN_SOILCOUNT);
        dv.setSoilCountSubType(subType);
        dv.setAmount(amount);
        // Written unprocessed and without updating the rent quantity.
        dv.setProcessed(false);
        dv.setUpdateRentQty(false);
        return dv;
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
        // A batch id of -1 and null container and sterilization date mean none. Only the log reads
        // them.
        processCompleteSoilCount(soilCount, useBatchJob, -1, null, fromRouteAssistant, null);
    }

    /**
     * Completes the soil count of a scanned bag tag. The lines are read in size ratio order for
     * the customer; a countMode other than -999 replaces the entered key pad count of every line
     * that has no value.
     */
    public void processCompleteSoilHeaderBagTag(int countMode, SoilCount soilCount, boolean recordOnSiteInventory,
            long customerID) throws ServerArchipelException {
        // The size ratio lines replace the count's lines only when the lookup returns any;
        // otherwise the count keeps its own lines.
        SoilCount withLines = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
        if (withLines != null && withLines.getAllSoilLines() != null && !withLines.getAllSoilLines().isEmpty()) {
            soilCount.setAllSoilLines(withLines.getAllSoilLines());
        }
        // For example, with countMode 4 a key pad of -999 becomes 4, while a key pad of 0 stays 0.
        if (countMode != NO_VALUE && soilCount.getAllSoilLines() != null) {
            for (Object o : soilCount.getAllSoilLines()) {
                SoilCountLine line = (SoilCountLine) o;
                if (line.getCountKeyPad() == NO_VALUE) {
                    line.setCountKeyPad(countMode);
                }
            }
        }
        // Route -1, not from the route assistant, no batch job.
        processCompleteSoilHeader(false, -1, soilCount, recordOnSiteInventory, false);
    }

    /**
     * Stores the delivery variation; when a variation with the same key and origin exists, its
     * amount is increased by the amount of the given one instead.
     */
    public void updateDeliveryVariations(DeliveryVariations deliveryVariation) throws ServerArchipelException {
        // The existing variation is looked up by the variation's key and origin; an id above 0
        // means one exists.
        long existingID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, deliveryVariation.getOrigin());
        if (existingID > 0) {
            DeliveryVariations existing = new DeliveryVariations(existingID);
            pdDeliveryVariations.loadInfo(existing);
            // Amounts add up, for example 5 and 3 give 8, so passing the same variation twice
            // doubles it. No other field of the given variation is copied.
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
            // Logged and then rethrown, so the caller still sees the failure.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Rental quantity adjustment not stored");
            throw ex;
        }
    }

    /** Quantity with "no value" counted as 0. */
    private static int value(int quantity) {
        // Only exactly -999 maps to 0; other negative quantities pass through unchanged.
        return quantity == NO_VALUE ? 0 : quantity;
    }

    private static void message(ProxyCallbackProgressListener proxyPL, String message) {
        logger.info(message);
        // The message is always logged; the progress listener is optional.
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
    }
}
