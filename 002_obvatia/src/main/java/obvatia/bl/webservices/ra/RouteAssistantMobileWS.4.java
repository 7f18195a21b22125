package obvatia.bl.webservices.ra;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    private void setLineTypeDescription(Language plantLanguage, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {

        // The subtype description is used only when both the buyout-charge and budget-protection
        // flags are set and the line is type 9 with subtype 31, or type 11 with a subtype from 26
        // to 31. Every other line gets the line type's own description.
        if (hasMerchandiseBuyoutCharge && hasBudgetProtectionModule
                && (invoiceLine.getInvoiceLineType().getID() == 9L
                && invoiceLine.getInvoiceLineSubType() == 31L
                || invoiceLine.getInvoiceLineType().getID() == 11L
                && (invoiceLine.getInvoiceLineSubType() == 26L
                || invoiceLine.getInvoiceLineSubType() == 27L
                || invoiceLine.getInvoiceLineSubType() == 28L
                || invoiceLine.getInvoiceLineSubType() == 29L
                || invoiceLine.getInvoiceLineSubType() == 30L
                || invoiceLine.getInvoiceLineSubType() == 31L))) {
            invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoicelineSubTypeDescription());
        } else {
            // The plant-language description is preferred. When that language has no description
            // object, or its text is null, the factory description is used instead.
            invoiceLineDTO.setLineTypeDesc(
                    invoiceLine.getInvoiceLineType().getDescription(plantLanguage) != null
                            && invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() != null
                            ? invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription()
                            : invoiceLine.getInvoiceLineType().getFactoryDescription()
            );
        }
    }

    private void fillInvoiceLineDTOLossInfo(InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {
        /* Set Loss info */
        invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());
        // Only type 16 lines are checked for a special loss charge. A lookup failure is logged and
        // not rethrown, so the flag simply stays unset and the rest of the line is still filled.
        if (invoiceLine.getInvoiceLineType().getID() == 16L) {
            try {
                if (pdInvoiceLine.hasSpecialChargeLinePercForLoss(invoiceLine.getID())) {
                    invoiceLineDTO.setLossSpecialCharge("Y");
                }
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }

        // The wearer inventory id is looked up only for type 9 lines. As with the loss check, a
        // failure is logged and the field is left as it was.
        if (invoiceLine.getInvoiceLineType().getID() == 9L) {
            try {
                invoiceLineDTO.setExtWearerInventoryID(pdInvoiceLine.getWearerInventoryIdForInvoiceLine(invoiceLine.getID()));
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }
    }

    /**
     * Returns an empty string, not null, when the object has no description in the plant language.
     */
    protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage) {
        DescriptionObject dObj = poDesc.getDescription(plantLanguage);
        if (dObj == null) {
            return "";
        }
        return dObj.getDescription();
    }

    public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode,
                                  String mobileDeviceCode, List<TransactionDTO> transactionList) throws Exception {
        Timestamp today = null;
        List<TransactionDTO> transList = transactionList;
        // set when invoices are sent by a background thread; the log is then not closed here
        boolean hasInvoicesToBeEmailed = false;
        try {
            // Check request
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
            // use the workstation assigned to the mobile device
            session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());
            writeMessage("");
            writeMessage(new StringBuilder("START uploadRouteData for user ")
                    .append(mobileUser)
                    .append(" from plant ")
                    .append(plantCode)
                    .append(" mobile device ")
                    .append(mobileDeviceCode)
                    .toString());
            writeMessage(new StringBuilder("RA version:").append(appVersion).toString());
            // Received transactions are dumped one per line, but only at debug level 6 or higher.
            if (debugLevel >= 6 && transactionList != null) {
                writeDebug("Received Transaction List :");
                for (TransactionDTO itTrans : transactionList) {
                    writeDebug(itTrans.toString());
                }
            }

            // This stays null when no transactions are received, which is why the result check
            // below tests for null.
            List<Long> alreadySettledRouteControlIds = null;

            Map allInvoiceAdjAndSettleTransHM = null;
            List<TransactionDTO> allRouteTrans = null;
            List<TransactionDTO> allRouteSafety = null;
            List<TransactionDTO> allStopTrans = null;
            List<TransactionDTO> allGarmentTrans = null;
            List<TransactionDTO> allGarmentFlagTrans = null;
            List<TransactionDTO> allGarmentReplaceTrans = null;
            List<TransactionDTO> allGarmentSoilTrans = null;
            List<TransactionDTO> allDeliveryTrans = null;
            List<TransactionDTO> allGarmentScanReturnTrans = null;
            List<TransactionDTO> allStatementTransactions = null;
            List<TransactionDTO> allContractTransactions = null;

            writeMessage("Start Import Transactions");
            // With a null or empty list every group below stays null. The processing steps are
            // still called and receive null.
            if (transList != null && transList.size() > 0) {
                TransactionDTO transDTO = null;
                ListIterator<TransactionDTO> transItr = transList.listIterator();
                int transType = -1;
                // This is computed once for the whole upload, so each route is checked against the
                // settled state it had before this upload was applied.
                alreadySettledRouteControlIds = getAlreadySettledRouteList(transList);

                while (transItr.hasNext()) {
                    transDTO = transItr.next();
                    transType = transDTO.getType();
                    // Every transaction belonging to an already-settled route is dropped, whatever
                    // its type. Those route ids are returned to the caller in the "OK [...]"
                    // reply.
                    if (alreadySettledRouteControlIds.contains(transDTO.getRouteID())) {
                        continue;
                    }
                    if (transType >= 100 && transType <= 101) {
                        if (allRouteTrans == null) {
                            allRouteTrans = new ArrayList<>();
                        }
                        allRouteTrans.add(transDTO);
                    } else if (transType >= 102 && transType <= 103) {
                        if (allRouteSafety == null) {
                            allRouteSafety = new ArrayList<>();
                        }
                        allRouteSafety.add(transDTO);
                    } else if (transType >= 200 && transType <= 299) {
                        if (allStopTrans == null) {
                            allStopTrans = new ArrayList<>();
                        }
                        allStopTrans.add(transDTO);
                    } else if (
                            (transType >= 300 && transType <= 399) && (transType != 308 && transType != 309 && transType != 310)
                    ) {
                        if (allGarmentTrans == null) {
                            allGarmentTrans = new ArrayList<>();
                        }
                        allGarmentTrans.add(transDTO);
                    } else if (transType >= 400 && transType <= 499) {
                        if (allDeliveryTrans == null) {
                            allDeliveryTrans = new ArrayList<>();
                        }
                        allDeliveryTrans.add(transDTO);
                    } else if (transType >= 500 && transType <= 599) {
                        //add the contract service transactions to list
                        if (allContractTransactions == null) {
                            allContractTransactions = new ArrayList<>();
                        }
                        allContractTransactions.add(transDTO);
                    } else if (transType >= 600 && transType <= 699) {
                        // range 600 - 699 is skipped
                    } else if (
                            (transType == 701) ||
                                    (transType == 702) ||
                                    (transType == 703) ||
                                    (transType == 704) ||
                                    (transType == 705) ||
                                    (transType == 700) ||
                                    (transType == 310)
                    ) {
                        // invoice adjustment and settlement transactions, grouped by invoice
                        if (allInvoiceAdjAndSettleTransHM == null) {
                            allInvoiceAdjAndSettleTransHM = new HashMap();
                        }
                        // Transactions are grouped by invoice id, keeping their arrival order
                        // within each invoice. A null invoice id is a valid HashMap key, so those
                        // transactions form a group of their own.
                        ArrayList allInAdjAndSettleTrans = (ArrayList) allInvoiceAdjAndSettleTransHM.get(transDTO.getInvoiceID());
                        if (allInAdjAndSettleTrans == null) {
                            allInAdjAndSettleTrans = new ArrayList<>();
                        }
                        allInAdjAndSettleTrans.add(transDTO);
                        allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);
                    } else if (transType == 800) {
                        if (allGarmentFlagTrans == null) {
                            allGarmentFlagTrans = new ArrayList<>();
                        }
                        allGarmentFlagTrans.add(transDTO);
                    } else if (transType == 801 || transType == 806) {
                        if (allGarmentReplaceTrans == null) {
                            allGarmentReplaceTrans = new ArrayList<>();
                        }
                        allGarmentReplaceTrans.add(transDTO);
                    } else if (transType == 803) {
                        if (allGarmentSoilTrans == null) {
                            allGarmentSoilTrans = new ArrayList<>();
                        }
                        allGarmentSoilTrans.add(transDTO);
                    } else if (transType == 804) {
                        if (allGarmentScanReturnTrans == null) {
                            allGarmentScanReturnTrans = new ArrayList<>();
                        }
                        allGarmentScanReturnTrans.add(transDTO);
                    } else if (transType == 750 || transType == 751 || transType == 752) {
                        if (allStatementTransactions == null) {
                            allStatementTransactions = new ArrayList<>();
                        }
                        allStatementTransactions.add(transDTO);
                    }
                }
            }

            // Each helper bean gets the same plant, log and mobile device before it processes its
            // group. That way all output from one upload goes to a single log.
            RAMobileDelivery raDelivery = Main.getBean(RAMobileDelivery.class);
            raDelivery.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raDelivery.setMobileDevice(mobileDevice);
            // The groups are processed in a fixed order: deliveries, garments, invoicing, stops,
            // route safety, routes, scan returns, then contracts. A group that fails throws, and
            // every group after it is then not processed.
            raDelivery.processDeliveryTransactions(allDeliveryTrans);

            /* Process Garment Transactions*/
            processAllGarmentTransactions(allGarmentTrans);

            processAllGarmentFlagTransactions(allGarmentFlagTrans);

            processAllGarmentReplaceTransactions(allGarmentReplaceTrans);

            processAllGarmentSoilTransactions(allGarmentSoilTrans, mobileDeviceCode);

            /*Handle RA Invoicing Process*/
            RAMobileInvoicing raInvoicing = Main.getBean(RAMobileInvoicing.class);
            raInvoicing.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raInvoicing.setMobileDevice(mobileDevice);
            //process all statement transactions
            List<InvoiceHeader> invoicesToBeEmailed = raInvoicing.processAllStatementsTransactions(allStatementTransactions);
            //process all invoice transactions
            raInvoicing.processAllInvoicesAdjAndSettleTransactions(allInvoiceAdjAndSettleTransHM);

            /*Process Stop Transactions*/
            processStopTransactions(allStopTrans);

            /*Process Route Safety Transactions */
            processRouteSafetyTransactions(allRouteSafety);

            /* Process Route Transactions */
            processRouteTransactions(allRouteTrans, appVersion);

            /*Process Garment Scan Return Transactions*/
            RAMobileGarmentScanReturn raScanReturn = Main.getBean(RAMobileGarmentScanReturn.class);
            raScanReturn.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raScanReturn.setMobileDevice(mobileDevice);
            raScanReturn.processAllGarmentScanReturnTransactions(allGarmentScanReturnTrans);

            /*Process Contract Management*/
            raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
            raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raMobileContractManagement.setMobileDevice(mobileDevice);
            raMobileContractManagement.processAllContractTrans(allContractTransactions);

            writeMessage("End Import Transactions");

            // send the statement invoices by e-mail in the background
            if (!invoicesToBeEmailed.isEmpty()) {
                hasInvoicesToBeEmailed = true;
                emailInvoices(invoicesToBeEmailed, plant, raLog);
            }

            // A plain "OK" means no route was skipped. Otherwise the skipped route ids are
            // appended in List.toString form, for example "OK [12, 15]".
            if (alreadySettledRouteControlIds == null || alreadySettledRouteControlIds.isEmpty()) {
                return "OK";
            } else {
                return new StringBuilder("OK ").append(alreadySettledRouteControlIds.toString()).toString();
            }

        } catch (Exception ex) {
            if (ex instanceof WebServicesException) {
                writeError(
                        new StringBuilder("Error uploadRouteData from ABSSolute ! ")
                                .append(((WebServicesException) ex).getErrorCode())
                                .append(ex.getMessage())
                                .toString(),
                        ex
                );
            } else {
                writeError(
                        new StringBuilder("Error uploadRouteData from ABSSolute ! ")
                                .append(ex.getMessage())
                                .toString(),
                        ex
                );
            }
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure. The finally block still writes the END line.
            throw ex;
        } finally {
            // End log
            today = new Timestamp(System.currentTimeMillis());
            writeMessage(new StringBuilder("END uploadRouteData ").append(sdftLogUS.format(today)).toString());
            // The log is closed here only when no background e-mailing was started. Otherwise that
            // thread is still writing to the same log.
            if (!hasInvoicesToBeEmailed && raLog != null) {
                raLog.close();
            }
        }
    }

    private List<Long> getAlreadySettledRouteList(List<TransactionDTO> transList) throws ServerArchipelException {
        // Route ids are made distinct so that each route's settled state is queried only once. For
        // example, five transactions on routes 7, 7, 8, 7, 8 cause two queries.
        List<Long> routeControlIDs = transList.stream().map(TransactionDTO::getRouteID).distinct().collect(Collectors.toList());
        List<Long> alreadySettledRouteControlIds = new ArrayList<>();
        for (Long routeControlID : routeControlIDs) {
            if (pdRouteControl.isRouteControlSettled(routeControlID)) {
                alreadySettledRouteControlIds.add(routeControlID);
            }
        }
        return alreadySettledRouteControlIds;
    }

    private void emailInvoices(List<InvoiceHeader> invoicesToBeEmailed, Plant plant, RALogFile ralogFile) {
        Runnable task = () -> {
            try {
                // The background thread works in its own nested session derived from the request
                // session. It does not use the request session directly.
                Session ds = AppServer.getInstance().createNewDummySessionFromSession(session);
                AppServer.startNestedSession(ds);
                ExportAndSendInvoicesForRA sendInvoicesProcess = Main.getBean(ExportAndSendInvoicesForRA.class);
                sendInvoicesProcess.initialize(invoicesToBeEmailed, plant, ralogFile);
                sendInvoicesProcess.exportAndEmailInvoices();
            } catch (Exception ex) {
                // Failures on the background thread are only logged, because the upload reply has
                // already been returned.
                writeError(
                        new StringBuilder("Error sending emails on upload! ").append(ex.getMessage()).toString(),
                        ex
                );
            } finally {
                // The nested session is ended on every path, including when export or sending
                // throws.
                AppServer.endNestedSession();
            }
        };
        // A plain new thread is started for each upload that has invoices to e-mail, and nothing
        // waits for it to finish.
        new Thread(task).start();
    }

}
