package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Time;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    ABSResourceBundle res;

    private Session session = AppServer.getCurrentSession();
    private Status genPackingNoteStatus;

    /**
     * Data access layer components
     */
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDPackingNote pdPackingNote;
    private IPDProduct pdProduct;
    private IPDTransportArticle pdTransportArticle;

    private boolean hasInternalcalc;
    private boolean hasORS;
    private boolean hasFixedDeliveryAdjustCirc;

    private boolean generatePrePackingNotes;
    private int settingALWAYSCONSIDERDELSTOPCPL;

    public static class HelperDay {
        public Date date;
        public int closeStatus;

        HelperDay(Date date, int closeStatus) {
            this.date = date;
            this.closeStatus = closeStatus;
        }
    }

    private ArrayList<PackingNote> createPackingNote(ProxyCallbackProgressListener proxyPL, StandardDelivery stdDelivery, RouteControl routeControl, Route route, RouteStop rs, Stop stop, BusinessUnit processBU, Date deliveryDate,
            Time packDeadlineDate, Date productionDate, boolean stdDelOnly, ArrayList helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, PlantDepartment plantDepartment, ArrayList<StandardDeliveryLine> stdDelLines,
            ArrayList<DeliveryVariations> delVarLines, boolean packNoteFound, PackingNote bulkPackingNote, boolean includeHolidayUsageFactor, ProductListPerCustomer plpc, DistributionPoint distributionPoint, String pnRemark, String dnRemark,
            boolean fromExchangeCart, boolean isSplitByReference) throws Exception {
        ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
        PackingNote packNote;

        long prevDepartmentID = -1;
        if (packNoteFound) {
            plpc = null; // packing note already exists: no product list per customer
        }

        boolean writeLogMessageForDepartment = false;
        // prevDepartmentID is always -1 here, so the department message is written whenever the
        // department number is not -1.
        writeLogMessageForDepartment = prevDepartmentID != (stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() : distributionPoint.getDepartment().getNumber());


        if (proxyPL != null && writeLogMessageForDepartment) {
            proxyPL.setMessage(new StringBuilder("\t").append(res.getString("Processing_department")).append(" ").append((stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() : distributionPoint.getDepartment().getNumber())).append(" ").append(res.getString("_Consumption_Point")).append(" ").append(
                    (stdDelivery != null ? stdDelivery.getDistributionPoint().getDistributionPointNumber() : distributionPoint.getDistributionPointNumber())).append(" ").append(res.getString("msgPNGen2")).append(" ").append(plantDepartment.getCode()).toString());
        }

        // A stop whose services value is 1 unlinks the note from the route. Route control, route,
        // route stop and stop are all cleared, so the note gets stop number 0.
        boolean linkToStop = stop != null ? stop.getServices() != 1 : true;
        if (!linkToStop) {
            routeControl = null;
            route = null;
            rs = null;
            stop = null;
            if (proxyPL != null) {
                proxyPL.setWarningMessage(new StringBuilder("\t\t").append(res.getString("Generate_Packing_Services_2")).toString());
            }
        }

        //create packing notes
        packNote = new PackingNote();
        packNote.setNoteNumber(0);

        //production date, may be overridden later
        packNote.setProductionDate(productionDate);
        // Status 3 on a linked stop takes the delivery date from the route control's driving date.
        // In every other case the date passed in is used.
        if (stop != null && stop.getStatus() == 3 && routeControl != null) {
            packNote.setDeliveryDate(routeControl.getDrivingDate());
        } else {
            packNote.setDeliveryDate(deliveryDate);
        }
        packNote.setEndDateForUse(deliveryDate);
        // For standard quantity definition 2, the note stays in use until the last helper date.
        // helperDates must not be empty in that case. The plpc branch reads from distributionPoint
        // and is only reached when the product list was kept, that is, when no packing note was
        // found.
        if (stdDelivery != null && (stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2
                || plpc != null && distributionPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)) {
            HelperDay helperDay = (HelperDay) helperDates.get(helperDates.size() - 1);
            packNote.setEndDateForUse(helperDay.date);
        }

        packNote.setOriginalDate(deliveryDate);
        packNote.setStatus(genPackingNoteStatus); //Generated

        packNote.setDistributionPoint(stdDelivery != null ? stdDelivery.getDistributionPoint() : distributionPoint);
        packNote.setDeliveryPoint(stdDelivery != null ? stdDelivery.getDistributionPoint().getDeliveryPoint() : distributionPoint.getDeliveryPoint());
        packNote.setPlantDepartment(plantDepartment);

        packNote.setTransportArticle(
                stdDelivery != null ? stdDelivery.getTransportArticle() : (TransportArticle) pdTransportArticle.getDefaultTransportArticle());

        packNote.setEmployee(null); // null by default
        packNote.setProcessBU(processBU); // default process business unit
        packNote.setInvoiceBU(processBU); // default invoice business unit

        // An invoice business unit found for the customer replaces the default set above. A null
        // result keeps processBU.
        BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(packNote.getDistributionPoint().getDepartment().getCustomer().getID(), -1);
        if (invBU != null) {
            packNote.setInvoiceBU(invBU);
        }


        // The internal processing unit is only set when internal calculation is on.
        packNote.setInternalProcessingBU(hasInternalcalc ? processBU : null); // internal processing business unit only with internal calculation

        packNote.setRoute(route);

        packNote.setRouteControl(routeControl);
        packNote.setDeadline(packDeadlineDate);
        DistributionPoint dipForRemark = stdDelivery != null ? stdDelivery.getDistributionPoint() : distributionPoint;
        packNote.setRemark(dnRemark == null ? dipForRemark.getRemarkOnDeliveryNote(deliveryDate) : dnRemark);
        packNote.setPnRemark(pnRemark == null ? dipForRemark.getRemarkOnPackingNote(deliveryDate) : pnRemark);

        packNote.setCleanReturn(false);
        packNote.setOccupancy(stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getOccupancy()
                : distributionPoint.getDepartment().getOccupancy());

        // A new note is given sequence 1 unless it is already 2. Sequence 2 is set only for
        // cancellation notes further down.
        if (packNote.getSequenceNumber() != 2) {
            packNote.setSequenceNumber((byte) 1);
        }
        packNote.setOrigin(0);

        packNote.setConsignmentNoteID(-1);
        packNote.setStraightEvenReturn(false);


        packNote.setStop(stop);
        // With split by reference, the note takes the reference of the first variation, so all
        // variations passed in should share it.
        if (isSplitByReference && delVarLines != null && !delVarLines.isEmpty()) {
            packNote.setReferenceNumber(delVarLines.get(0).getReference());
        }
        if (stop != null) {
            packNote.setStopNumber(stop.getStopNumber());
        } else {
            packNote.setStopNumber(rs == null ? 0 : rs.getStopNumber());
        }
        // -999 marks notes with no standard delivery and so no combined transportation number.
        packNote.setCombinedTransportationNr(stdDelivery != null ? stdDelivery.getCombinedTransportationNr() : -999);

        // Pre-packing notes take the linen reduction from the standard delivery. Without one, it
        // is read for the distribution point, and the customer factor stays 0 unless a product
        // list is present.
        if (generatePrePackingNotes) {
            int standardDeliveryLinenReduction = stdDelivery != null ? stdDelivery.getLinenReduction() : pdStandardDelivery.getLinenReduction(distributionPoint.getID(),
                    1);
            int customerLinenReduceFactor = 0;
            if (stdDelivery != null) {
                customerLinenReduceFactor = stdDelivery.getDistributionPoint().getDepartment().getCustomer().getLinenReduceFactor();
            } else if (plpc != null) {
                customerLinenReduceFactor = distributionPoint.getDepartment().getCustomer().getLinenReduceFactor();
            }

            computeStatusAndReduceFactorForPrePackingNotes(packNote, customerLinenReduceFactor, standardDeliveryLinenReduction);
        }
        //copy packnote
        PackingNote packNoteStr = (PackingNote) packNote.makeCopy();
        packNoteStr.setStraightEvenReturn(true);
        packNoteStr.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());

        // add packing note lines
        ArrayList<DeliveryVariations> processedDelVars = addLinesToPackingNote(proxyPL, packNote, packNoteStr, stdDelLines, delVarLines,
                stdDelivery == null ? true : stdDelivery.isGeneratingZeroLines(), helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor,
                plpc, (settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1L), fromExchangeCart);

        boolean pnCreated = false;
        boolean pnToCancel = false;
        boolean pnNoRouteToMatch = false;
        if (!ABSUtil.isEmpty(processedDelVars)) {
            if (stdDelivery != null && stdDelivery.getDistributionPoint().getDeliveryPoint() != null) {

                long stdDeliveryPointID = stdDelivery.getDistributionPoint().getDeliveryPoint().getID();
                // A stop or route stop whose delivery point differs from the standard delivery's
                // point clears all lines on both notes and all variations. No note is then
                // created, and the final message gives the mismatch as the reason.
                if (stop != null && stop.getDeliveryPoint() != null && stop.getDeliveryPoint().getID() != stdDeliveryPointID || rs != null && rs.getDeliveryPoint() != null && rs.getDeliveryPoint().getID() != stdDeliveryPointID) {
                    pnNoRouteToMatch = true;
                    ABSUtil.removeAll(processedDelVars);
                    ABSUtil.removeAll(packNote.getAllPackingNoteLines());
                    ABSUtil.removeAll(packNoteStr.getAllPackingNoteLines());
                }
            }
        }
        if (hasFixedDeliveryAdjustCirc && packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0) {
            // With fixed-delivery adjustment, a note whose to-be-delivered and replace-no-delivery
            // amounts add up to zero is not saved as a normal note. It is created later as a
            // cancellation note instead.
            pnToCancel = (getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote)) == 0;
        }

        boolean bothPNHaveLines = (packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0)
                && (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0)
                && !pnToCancel;

        ArrayList<DeliveryVariations> delVarsSER = new ArrayList<>();

        // Matches are taken out of processedDelVars with the iterator's remove, not the list's, so
        // the loop can keep going. This only happens when both notes have lines; otherwise every
        // variation stays with the note that gets saved.
        for (Iterator itDelVarsSER = processedDelVars.iterator(); bothPNHaveLines && itDelVarsSER.hasNext();) {
            DeliveryVariations dvSER = (DeliveryVariations) itDelVarsSER.next();
            for (PackingNoteLine pnLineSER : packNoteStr.getAllPackingNoteLines()) {
                // Only variations that already exist (ID above 0) are matched, on product, size
                // and finishing method, to a line on the straight-even-return copy.
                if (dvSER.getID() > 0 && pnLineSER.getProduct().getID() == dvSER.getProduct().getID()
                        && pnLineSER.getSizeDefinition().getID() == dvSER.getSizeDefinition().getID()
                        && pnLineSER.getFinishingMethod().getID() == dvSER.getFinishingMethod().getID()) {
                    delVarsSER.add(dvSER);
                    itDelVarsSER.remove();
                }
            }
        }
   
        
        // save packing note for lines with service
        if (packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0) {
            pnCreated = true;
            // The seventh argument tells savePackingNote whether this copy is the only note with
            // lines. The other note passes true for it.
            generatePackNotes.addAll(savePackingNote(proxyPL, packNoteStr, routeControl, rs, bothPNHaveLines ? delVarsSER : processedDelVars, stdDelivery != null ? (int) stdDelivery.getNumberOfTransportArticles() : 1, packNote.getAllPackingNoteLines() == null || (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().isEmpty()), bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false, fromExchangeCart));

            // The last packing date is stored and committed here only when no second note follows.
            // Otherwise the block below does it after the second save, so there is one commit per
            // delivery.
            if (packNote.getAllPackingNoteLines() == null || packNote.getAllPackingNoteLines().isEmpty()) {
                if (stdDelivery != null) {
                    stdDelivery.setLastPackingDate(deliveryDate);
                    pdStandardDelivery.storeInfo(stdDelivery);
                }
                //persist
                Transaction.commit();
            }
        }

            // save packing note for other lines  
        if (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0 && !pnToCancel) {
            pnCreated = true;
            generatePackNotes.addAll(savePackingNote(proxyPL, packNote, routeControl, rs, processedDelVars, stdDelivery != null ? (int) stdDelivery.getNumberOfTransportArticles() : 1, true, bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false, fromExchangeCart));

            if (stdDelivery != null) {
                stdDelivery.setLastPackingDate(deliveryDate);
                pdStandardDelivery.storeInfo(stdDelivery);
            }
            //persist
            Transaction.commit();
        }

        // ORS Change production date if needed
        if (hasORS && hasInternalcalc && deliveryDate != null) {
            int serviceDays = pdPackingNote.getServiceDaysForPackingNoteProdDate(packNote.getID());

            if (serviceDays > 0) {
                Date newProductionDate = ABSUtil.getDatePlusDays(deliveryDate, -serviceDays);
                Date currentDate = new Date(System.currentTimeMillis());


                // skip non business days
                int daysToDecrease = 0;
                Date dateCheck = newProductionDate;
                // count closed days and weekend days up to the delivery date
                while (ABSUtil.compareSQLDates(dateCheck, deliveryDate) <= 0) {
                    if (pdNonBusinessDay.isNonBusinessDay(1, packNote.getPlantDepartment().getPlant().getID(), dateCheck)
                            || pdNonBusinessDay.isNonBusinessDay(2, packNote.getCustomer().getID(), dateCheck)
                            || pdNonBusinessDay.isNonBusinessDay(3, packNote.getDepartment().getID(), dateCheck)
                            || ABSUtil.getABSDayOfWeek(dateCheck) == 6 || ABSUtil.getABSDayOfWeek(dateCheck) == 7) {

                        daysToDecrease++;
                    }
                    dateCheck = ABSUtil.getDatePlusDays(dateCheck, 1);
                }

                // The closed days are counted over the original span only, so moving further back
                // can land on more closed days that are not counted again. Only the weekend check
                // below handles that.
                newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -daysToDecrease);


                // if it is on Saturday or Sunday, push it to Friday
                if (ABSUtil.getABSDayOfWeek(newProductionDate) == 6) {
                    newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -1);
                }
                if (ABSUtil.getABSDayOfWeek(newProductionDate) == 7) {
                    newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -2);
                }
                // if the new production date is before today, set the production date to today
                if (ABSUtil.compareSQLDates(newProductionDate, new Date(System.currentTimeMillis())) < 0) {
                    newProductionDate = currentDate;
                }
                packNote.setProductionDate(newProductionDate);
                pdPackingNote.updatePNProductionDate(packNote.getID(), newProductionDate);

                Transaction.commit();
                if (proxyPL != null) {
                    proxyPL.setWarningMessage(new StringBuilder(String.valueOf(res.getString("msgChangeProductionDate"))).append(" ").append(newProductionDate).toString());
                }
            }
        }

        // save cancelation packing note if necessary
        if (processedDelVars != null && processedDelVars.size() != 0) {
            boolean found = false;
            for (DeliveryVariations delVars1 : processedDelVars) {
                if (!delVars1.isOnlyProcessed()) {
                    found = true;
                    break;
                }
            }

            // The cancellation note reuses packNote. Note number 0, status "40" and sequence 2
            // mark it as a new note to create, and pdPackingNote.create then gives it the ID that
            // the loop below checks.
            if (found || pnToCancel) {
                pnCreated = true;

                packNote.setNoteNumber(0);
                packNote.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "40", session.getLocale()))); //Cancellation
                packNote.setSequenceNumber((byte) 2);

                pdPackingNote.create(packNote);

                if (proxyPL != null) {
                    proxyPL.setMessage(new StringBuilder("\t\t").append(res.getString("_Create_cancel_packing_note")).append(" ").append(packNote.getNoteNumber()).toString());
                }
            }

            for (Iterator itDelVars = processedDelVars.iterator(); itDelVars.hasNext();) {
                DeliveryVariations delVars = (DeliveryVariations) itDelVars.next();

                if (delVars.isOnlyProcessed()) {
                    delVars.setPackingNote(null);
                    delVars.setProcessed(true);
                    if (proxyPL != null) {
                        proxyPL.setMessage(new StringBuilder("\t\t").append(res.getString("The_Following_Product")).append(" ").append(delVars.getProduct().getCode()).append(" ").append(res.getString("having")).append(res.getString("msgSPSize")).append(" ").append(delVars.getSizeDefinition().getCode()).append(" ").append(res.getString("and")).append(res.getString("Finishing_Method")).append(" ").append(delVars.getFinishingMethod().getCode()).append(" ").append(res.getString("not_active_counted_and_processed")).toString());
                    }
                    // An ID of -1 means packNote was never stored, so the variation is saved here
                    // without a packing note. Otherwise it is handled in the block below.
                    if (packNote.getID() == -1) {
                        pdDeliveryVariations.storeInfo(delVars);
                    }
                }

                if (packNote.getID() != -1) {
                    if (delVars.getID() == -1) //delivery variation does not exist yet
                    {

                        // A new variation records the note that caused it, not a packing note.
                        delVars.setCauseNote(packNote);
                        try {
                            pdDeliveryVariations.create(delVars);
                        } catch (UniqueConstrainedException ex) {
                            // Find the delivery variation using the unique index.
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
                                    delVars.getDistributionPoint().getID(), delVars.getProduct().getID(),
                                    delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),
                                    delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1L,
                                    delVars.isProcessed(),
                                    delVars.getDeliveryDate(), delVars.getOrigin(),
                                    delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1L,
                                    delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(),
                                    delVars.getWebOrderLine() == null ? -1L : delVars.getWebOrderLine().getID(),
                                    delVars.getID(), delVars.getReasonCode() != null ? delVars.getReasonCode().getID() : -1L,
                                    delVars.getAdjustmentReason() != null ? delVars.getAdjustmentReason().getID() : -1L
                            );
                            if (delVarTemp != null) {
                                delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
                                pdDeliveryVariations.storeInfo(delVarTemp);
                            } else {
                                throw ex;
                            }
                        }
                    } else {
                        // Existing variations are attached to the saved note and updated.
                        delVars.setPackingNote(packNote);
                        pdDeliveryVariations.storeInfo(delVars);
                    }

                }
            }
            //persist
            Transaction.commit();
        }

        // When no note was made, the message gives the reason: the stop does not match, or a note
        // already exists. For an existing note it shows that note's number and whether its
        // delivery date differs from its original date.
        if (!pnCreated) {
            String messageStr = new StringBuilder("\t\t").append(res.getString("_No_products_to_be")).toString();
            if (pnNoRouteToMatch) {
                messageStr = new StringBuilder(messageStr).append(" ").append(res.getString("msgStopDeliveryPointNotMatch")).toString();
            } else if (packNoteFound) {
                PackingNote packingNote = pdPackingNote.getPackingNote(stdDelivery != null ? stdDelivery.getDistributionPoint().getID() : distributionPoint.getID(),
                        deliveryDate, 0, plantDepartment != null ? plantDepartment.getID() : -1L, bulkPackingNote != null ? bulkPackingNote.getID() : -1L);
                if (packingNote == null) {
                    messageStr = new StringBuilder(messageStr).append(" ").append(res.getString("because_a_packing")).toString();
                } else {
                    String pattern = res.getString("because_a_packing_note_number");
                    MessageFormat messageFormat = new MessageFormat("");
                    messageFormat.applyPattern(pattern);
                    String message = messageFormat.format(new String[]{String.valueOf(packingNote.getNoteNumber())});
                    messageStr = new StringBuilder(messageStr).append(" ").append(message).toString();
                    // Show message 'Delivery date is changed'
                    if (ABSUtil.compareSQLDates(packingNote.getOriginalDate(), packingNote.getDeliveryDate()) != 0) {
                        pattern = res.getString("msgDeliveryDateChanged");
                        messageFormat = new MessageFormat("");
                        messageFormat.applyPattern(pattern);
                        message = messageFormat.format(new String[]{String.valueOf(packingNote.getOriginalDate()), String.valueOf(packingNote.getDeliveryDate())});
                        messageStr = new StringBuilder(messageStr).append(" ").append(message).toString();
                    }
                }
            }
            if (proxyPL != null) {
                proxyPL.setMessage(messageStr);
            }
        }

        return generatePackNotes;
    }
}
