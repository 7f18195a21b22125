package obvatia.bl.billing;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

    // ------------------------------
    // common method for exporting a route, generate export file for route
    // IT CAN BE GENERATED CONCATENATED STRING TYPE, OR ARRAY OF STRINGS TYPE
    // ------------------------------
    public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl routeControl, boolean createFileYN, Plant plant, Language currentLanguage) throws ServerArchipelException {
        // Stays null when no callback object is given, so every progress call below is guarded and
        // the export runs without progress reporting.
        ProxyCallbackProgressListener proxyPL = null;
        //Set the new log once per call
        if ( log != null ) {
            log.close();
            log = null;
        }
        Timestamp today = new Timestamp( System.currentTimeMillis() );

        // A new log is created only when a callback is present. Without one, log stays null and
        // the writeInLog calls below receive a null log.
        if ( pl != null ) {
            proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            // The whole export counts as one unit. Stops are tracked as subunits, set once the
            // stop list is known.
            proxyPL.setNoOfUnitsBar(1);
            proxyPL.setMessage("Export adjustment reasons");
            proxyPL.setMessage("Export configuration");
            proxyPL.setMessage("Export Route " + routeControl.getRoute().getRouteNumber() + sdftLogUS.format(routeControl.getDrivingDate()));
            if ( log == null )
                log = createLogFile(session.getCurrentBusinessUnit().getPlant(), String.valueOf(routeControl.getDriver().getPDANumber()), "Create log files for active Aync", session, "RouteAssistant", "Download to PDA");
            writeInLog(log, "START downloadRouteData at  " + sdftLogUS.format(today), 1);
        }

        writeInLog(log, "Export adjustment reasons", 5);
        writeInLog(log, "Export configuration", 5);
        writeInLog(log, "Export Route " + routeControl.getRoute().getRouteNumber() + sdftLogUS.format(routeControl.getDrivingDate()));
        try {
            try {

                // Loaded before the header is built because TotalStops in the route header needs
                // the stop count. A null list is exported as zero stops and an empty Stops
                // element.
                ArrayList stops = pdStop.loadStopInfoForHHT(routeControl.getID());

                // In file mode the shared result list is emptied so that only this route's file
                // name and content are returned. In XML mode it is left as it is and the results
                // go into xmlReturned instead.
                if (createFileYN) {
                    xmlFileReturned.clear();
                }

                // Each per-stop section is collected in its own string so that, in XML mode,
                // departments, functions, lockers, emblem templates, wearers, customer products
                // and invoices can be returned as separate entries under their own keys.
                String lineStop, lineCalls = "", lineInvoices = "", lineDepartments = "", lineFunctions = "", lineLockers = "", lineEmblemTmps = "", lineWearers = "", lineCustProds = "";
                // Times, mileage and settled stops are written as fixed zero values. The monetary
                // totals come from the route control and are formatted with floatFormat.
                lineStop = new StringBuilder().append("<Route>\r\n<ID>").append(routeControl.getID()).append("</ID>").append("\r\n").append("<Date>").append(sdf.format(routeControl.getDrivingDate())).append("</Date>").append("\r\n")
                        .append("<RouteNumber>").append(routeControl.getRoute().getRouteNumber()).append("</RouteNumber>").append("\r\n")
                        .append("<RouteDescription>").append(getTextToExport(routeControl.getRoute().getDescription())).append("</RouteDescription>").append("\r\n")
                        .append("<PrebilledAmountCharge>").append(floatFormat.format(routeControl.getTotalChargePreBilled())).append("</PrebilledAmountCharge>").append("\r\n")
                        .append("<PrebilledAmountCOD>").append(floatFormat.format(routeControl.getTotalCodPreBilled())).append("</PrebilledAmountCOD>").append("\r\n")
                        .append("<PlusAdjustmentsCharge>").append(floatFormat.format(routeControl.getTotalChargePlusAdj())).append("</PlusAdjustmentsCharge>").append("\r\n")
                        .append("<PlusAdjustmentsCOD>").append(floatFormat.format(routeControl.getTotalCodPlusAdj())).append("</PlusAdjustmentsCOD>").append("\r\n")
                        .append("<MinusAdjustmentsCharge>").append(floatFormat.format(routeControl.getTotalChargeMinusAdj())).append("</MinusAdjustmentsCharge>").append("\r\n")
                        .append("<MinusAdjustmentsCOD>").append(floatFormat.format(routeControl.getTotalCodMinusAdj())).append("</MinusAdjustmentsCOD>").append("\r\n")
                        .append("<TotalUndeliveredCharge>").append(floatFormat.format(routeControl.getTotalChargeUndelivered())).append("</TotalUndeliveredCharge>").append("\r\n")
                        .append("<TotalUndeliveredCOD>").append(floatFormat.format(routeControl.getTotalCodUndelivered())).append("</TotalUndeliveredCOD>").append("\r\n")
                        .append("<PayThisAmountCharge>").append(floatFormat.format(routeControl.getTotalChargePayThisAmnt())).append("</PayThisAmountCharge>").append("\r\n")
                        .append("<PayThisAmountCOD>").append(floatFormat.format(routeControl.getTotalCodPayThisAmnt())).append("</PayThisAmountCOD>").append("\r\n")
                        .append("<TotalCollectionsCharge>").append(floatFormat.format(routeControl.getTotalChargeCollections())).append("</TotalCollectionsCharge>").append("\r\n")
                        .append("<TotalCollectionsCOD>").append(floatFormat.format(routeControl.getTotalCashCollected())).append("</TotalCollectionsCOD>").append("\r\n")
                        .append("<VoucherAmount>").append(floatFormat.format(routeControl.getVoucherAmount())).append("</VoucherAmount>").append("\r\n")
                        .append("<StartTime>").append("00:00").append("</StartTime>").append("\r\n")
                        .append("<EndTime>").append("00:00").append("</EndTime>").append("\r\n")
                        .append("<StartMileage>").append("0").append("</StartMileage>").append("\r\n")
                        .append("<EndMileage>").append("0").append("</EndMileage>").append("\r\n")
                        .append("<SafetyRemarks>").append(getTextToExport(routeControl.getSafetyRemarks())).append("</SafetyRemarks>").append("\r\n")
                        .append("<TotalStops>").append(stops == null ? 0 : stops.size()).append("</TotalStops>").append("\r\n")
                        .append("<SettledStops>").append("0").append("</SettledStops>").append("\r\n")
                        .append("<Stops>").append("\r\n").toString();
                if (stops != null) {
                    if ( proxyPL != null ) {
                        // Three extra subunits are reserved when the BKL module is active. They
                        // cover the increments after Flags, after FinishingMethods and the final
                        // increment after Products, so the bar can reach the end.
                        if ( BKLModuleActive )
                            proxyPL.setNoOfSubunitsBar( stops.size() + 3 );
                        else
                            proxyPL.setNoOfSubunitsBar( stops.size() );
                    }
                    Iterator it = stops.iterator();
                    while (it.hasNext()) {

                        Stop stop = (Stop) it.next();
                        if ( proxyPL != null ) {
                            proxyPL.incrementSubUnitsBar();
                            proxyPL.setMessage("\tExport Stop " + stop.getStopNumber());
                        }
                        writeInLog(log, "Export Stop " + stop.getStopNumber(), 5);
                        // Set before the invoice lookup, which takes the stop as its argument.
                        stop.setRouteControl(routeControl);
                        // Only invoices with status IN/3 are picked up. Their pre-billed amounts
                        // are summed into PayTotal. For example, invoices of 12.50 and 7.25 give a
                        // PayTotal of 19.75.
                        ArrayList invoices = pdInvoiceHeader.getInvoicesForStop(stop, AppServer.getInstance().getStatusID("IN", "3", session.getLocale()));
                        double payAmount = 0;
                        Iterator itInvoices = invoices.iterator();
                        while (itInvoices.hasNext()) {
                            InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
                            payAmount += ih.getPreBilledAmount();
                        }
                        CustomerRouteInfo customerRouteInfo = new CustomerRouteInfo(stop.getCustomer().getID());
                        // A failed load is ignored on purpose. The stop is still exported, with
                        // whatever route description the freshly built info object carries.
                        try {
                            pdCustomerRouteInfo.load(customerRouteInfo);
                        } catch (Exception ignore) {
                        }

                        lineStop = new StringBuilder().append(lineStop).append("\t").append("<Stop>").append("\r\n")
                                .append("\t").append("\t").append("<StopID>").append(stop.getID()).append("</StopID>").append("\r\n")
                                .append("\t").append("\t").append("<StopNumber>").append(stop.getStopNumber()).append("</StopNumber>").append("\r\n")
                                .append("\t").append("\t").append("<CustID>").append(stop.getCustomer().getID()).append("</CustID>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerNumber>").append(stop.getCustomer().getNumber()).append("</CustomerNumber>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerName>").append(getTextToExport(stop.getCustomer().getName())).append("</CustomerName>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerAddress1>").append(getTextToExport(stop.getCustomer().getVisitAddress() != null ? stop.getCustomer().getVisitAddress().getStreet() : "")).append("</CustomerAddress1>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerAddress2>").append(getTextToExport(stop.getCustomer().getVisitAddress() != null ? stop.getCustomer().getVisitAddress().getStreet2() : "")).append("</CustomerAddress2>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerCity>").append(getTextToExport(stop.getCustomer().getVisitAddress() != null ? stop.getCustomer().getVisitAddress().getCity() : "")).append("</CustomerCity>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerState>").append(getTextToExport(stop.getCustomer().getVisitAddress() != null ? stop.getCustomer().getVisitAddress().getState() : "")).append("</CustomerState>").append("\r\n")
                                .append("\t").append("\t").append("<CustomerZipcode>").append(getTextToExport(stop.getCustomer().getVisitAddress() != null ? stop.getCustomer().getVisitAddress().getZipCode() : "")).append("</CustomerZipcode>").append("\r\n")
                                .toString();
                        // The contact person elements are always written, empty when the route
                        // stop or its contact person is missing. This keeps the element set the
                        // same for every stop.
                        if (stop.getRouteStop() != null && stop.getRouteStop().getContactPerson() != null) {
                            lineStop =
                                    new StringBuilder().append(lineStop).append("\t").append("\t").append("<ContactPersonName>").append(getTextToExport(stop.getRouteStop().getContactPerson().getName())).append("</ContactPersonName>").append("\r\n")
                                            .append("\t").append("\t").append("<ContactPersonPhone>").append(getTextToExport(stop.getRouteStop().getContactPerson().getPhone())).append("</ContactPersonPhone>").append("\r\n")
                                            .append("\t").append("\t").append("<ContactPersonMobile>").append(getTextToExport(stop.getRouteStop().getContactPerson().getMobilePhone())).append("</ContactPersonMobile>").append("\r\n").toString();
                        } else {
                            lineStop =
                                    new StringBuilder().append(lineStop).append("\t").append("\t").append("<ContactPersonName>").append("</ContactPersonName>").append("\r\n")
                                            .append("\t").append("\t").append("<ContactPersonPhone>").append("</ContactPersonPhone>").append("\r\n")
                                            .append("\t").append("\t").append("<ContactPersonMobile>").append("</ContactPersonMobile>").append("\r\n").toString();
                        }
                        String sDeliveryInstr = stop.getRouteListInstructions();
                        if (sDeliveryInstr != null && sDeliveryInstr.length() > 0) {
                            // Delivery instructions are cut to at most 300 characters before
                            // escaping. For example, a 450-character text is exported as its first
                            // 300 characters.
                            lineStop =
                                    new StringBuilder().append(lineStop).append("\t").append("\t").append("<DeliveryInstructions>").append(getTextToExport(sDeliveryInstr.substring(0, Math.min(sDeliveryInstr.length(), 300)))).append("</DeliveryInstructions>").append("\r\n").toString();
                        } else {
                            lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<DeliveryInstructions></DeliveryInstructions>").append("\r\n").toString();
                        }
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<DrivingInstructions>").append(getTextToExport(customerRouteInfo.getRouteDescription())).append("</DrivingInstructions>").append("\r\n")
                                .append("\t").append("\t").append("<UndeliverReasonCode>").append("</UndeliverReasonCode>").append("\r\n")
                                .append("\t").append("\t").append("<ArrivalTime>").append("00:00").append("</ArrivalTime>").append("\r\n")
                                .append("\t").append("\t").append("<DepartureTime>").append("00:00").append("</DepartureTime>").append("\r\n")
                                .append("\t").append("\t").append("<TravelMinutes>").append("0").append("</TravelMinutes>").append("\r\n")
                                .append("\t").append("\t").append("<VisitMinutes>").append("0").append("</VisitMinutes>").append("\r\n")
                                .append("\t").append("\t").append("<PayTotal>").append(floatFormat.format(payAmount)).append("</PayTotal>").append("\r\n")
                                .append("\t").append("\t").append("<TotalCashCollected>").append(0).append("</TotalCashCollected>").append("\r\n")
                                .toString();

                        //customer survey
                        String satisfactionSurvey = "N";
                        // A failing survey lookup is logged and the stop is exported with N, so
                        // one customer cannot stop the route export.
                        try {
                            // The check is made against today's date, not the driving date.
                            if (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true)) {
                                satisfactionSurvey = "Y";
                            }
                        } catch (Exception ex) {
                            writeInLog(ex.getMessage(), 3);
                            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        }
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<SatisfactionSurvey>").append(satisfactionSurvey).append("</SatisfactionSurvey>").append("\r\n").toString();

                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<SignatureRequired>").append(stop.getCustomer().isSignatureRequired() ? "Y" : "N").append("</SignatureRequired>").append("\r\n").toString();

                        //Customer Last payment
                        Date lastPaymentDate = null;
                        double lastPaymentAmount = 0;
                        String lastPaymentNumber = "";
                        // Aging covers only open items of this customer and leaves out children of
                        // consolidations.
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("open", 1, "null", 9);
                        sc.addCondition("customer", 1,  stop.getCustomer().getID(), 9);
                        sc.addCondition("not_child_consolid", 1, "null", 9);
                        ArrayList data = null;
                        ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
                        // A new criteria object is needed because the aging query's conditions
                        // must not carry over into the payment query. The payment query selects
                        // credit AR transactions of type 5 for the customer.
                        sc = new SelectionCriteria();
                        sc.addCondition("customer", 1, stop.getCustomer().getID(), 9);
                        sc.addCondition("ARTransactionType", 1, 5, 9);
                        sc.addCondition("DebitCredit", 1, "C", 9);
                        data = null;
                        // If the payment lookup fails, the last-payment fields keep their
                        // defaults: empty date, empty number and 0 amount.
                        try {
                            data = pdARTransaction.getCollection(sc);
                        } catch (Exception ex) {
                            writeInLog(ex.getMessage(), 3);
                            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        }
                        if (data != null && data.size() != 0) {
                            Iterator itAg = data.iterator();
                            while (itAg.hasNext()) {
                                ARTransaction at = (ARTransaction) itAg.next();
                                // Keeps the transaction with the latest date. When two dates are
                                // equal, the earlier one in the list wins. The payment number is
                                // replaced only when the newer transaction has one, so a null
                                // remittance id keeps the previous number.
                                if (ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
                                    lastPaymentDate = at.getArtransactionDate();
                                    if (at.getRemitIdentification() != null) {
                                        lastPaymentNumber = at.getRemitIdentification();
                                    }
                                    lastPaymentAmount = at.getAmount();
                                }
                            }
                        }
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<AgingCurrent>").append(floatFormat.format(arAgingControlDTO.getAmountCurrent())).append("</AgingCurrent>").append("\r\n")
                                .append("\t").append("\t").append("<Aging30>").append(floatFormat.format(arAgingControlDTO.getAmount30())).append("</Aging30>").append("\r\n")
                                .append("\t").append("\t").append("<Aging60>").append(floatFormat.format(arAgingControlDTO.getAmount60())).append("</Aging60>").append("\r\n")
                                .append("\t").append("\t").append("<Aging90>").append(floatFormat.format(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120())).append("</Aging90>").append("\r\n")
                                .append("\t").append("\t").append("<OpenCredit>").append(floatFormat.format(arAgingControlDTO.getAmountUnapplied())).append("</OpenCredit>").append("\r\n")
                                .append("\t").append("\t").append("<LastPaymentDate>").append(lastPaymentDate != null ? sdf.format(lastPaymentDate) : "").append("</LastPaymentDate>").append("\r\n")
                                .append("\t").append("\t").append("<LastPaymentNumber>").append(lastPaymentNumber).append("</LastPaymentNumber>").append("\r\n")
                                .append("\t").append("\t").append("<LastPaymentAmount>").append(floatFormat.format(lastPaymentAmount)).append("</LastPaymentAmount>").append("\r\n")
                                .append("\t").append("\t").append("<LockerManagement>").append(stop.getCustomer().isLockerManagement() ? "Y" : "N").append("</LockerManagement>").append("\r\n")
                                .toString();
                        //contact persons
                        ArrayList contactPersons = pdContactPerson.getInfoCollection(stop.getCustomer().getID(), -1L);
                        // When the lookup returns null, the ContactPersons element is left out
                        // entirely. An empty list gives an empty element.
                        if (contactPersons != null) {
                            Iterator it2 = contactPersons.iterator();

                            lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<ContactPersons>").append("\r\n").toString();
                            StringBuilder lineStopSB = new StringBuilder();
                            while (it2.hasNext()) {
                                ContactPerson cp = (ContactPerson) it2.next();
                                lineStopSB.append(new StringBuilder().append("\t\t\t").append("<ContactPerson>").append("\r\n").append("\t\t\t\t").append("<Number>").append(cp.getContactPersonNumber()).append("</Number>").append("\r\n")
                                        .append("\t").append("\t").append("\t").append("\t").append("<Name>").append(getTextToExport(cp.getName())).append("</Name>").append("\r\n")
                                        .append("\t").append("\t").append("\t").append("\t").append("<Function>").append(cp.getContactPersonFunction().getDescription(currentLanguage) != null ? getTextToExport(cp.getContactPersonFunction().getDescription(currentLanguage).getDescription()) : "").append("</Function>").append("\r\n")
                                        .append("\t").append("\t").append("\t").append("</ContactPerson>").append("\r\n").toString());
                            }
                            lineStop = new StringBuilder().append(lineStop).append(lineStopSB.toString())
                                    .append("\t").append("\t").append("</ContactPersons>").append("\r\n").toString();
                        }

                        //calls
                        sc = new SelectionCriteria();
                        // Calls are limited to those flagged for the route list, for this
                        // customer, matched on newDate against the driving date, and filtered on
                        // status 4.
                        sc.addCondition("status", 2, 4, 9);
                        sc.addCondition("customerLink", 1, stop.getCustomer().getID(), 9);
                        sc.addCondition("showonroutelist", 1, "Y", 9);
                        sc.addCondition("newDate", 5, routeControl.getDrivingDate(), 9);
                        ArrayList calls = pdContact.getCollection(sc);
                        if (calls != null) {
                            Iterator it3 = calls.iterator();
                            lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<Calls>").append("\r\n").toString();
                            StringBuilder sb = new StringBuilder(lineStop);
                            while (it3.hasNext()) {
                                Contact c = (Contact) it3.next();
                                lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("\t").append("<Call>").append(c.getCallNumber()).append("</Call>").append("\r\n").toString();
                                // In XML mode each call's full data is embedded in the route XML.
                                // In file mode each call is written out separately through
                                // exportCall.
                                if (!createFileYN) {
                                    ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{"\t", "<CallData CallNr =\"", String.valueOf(c.getCallNumber()), "\"", ">", "\t", "\t", exportCallXML(c), "\t", "</CallData>"});
                                } else {
                                    exportCall(c);
                                }
                            }
                            lineStop = sb.toString();
                            lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("</Calls>").append("\r\n").toString();
                        }
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<SignedInvoices>").append(0).append("</SignedInvoices>").append("\r\n")
                                .append("\t").append("\t").append("<Invoices>").append("\r\n").toString();
                        // Invoice numbers are appended to this builder. Each invoice's full data
                        // goes either to its own export or into lineInvoices.
                        StringBuilder sb = new StringBuilder(lineStop);
                        itInvoices = invoices.iterator();
                        while (itInvoices.hasNext()) {
                            InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
                            // Starts as an empty list so that a failed lookup counts as zero
                            // special charges and the invoice is still exported.
                            ArrayList allSpecialCharges = new ArrayList();
                            try {
                                allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(ih.getID());
                            } catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                                writeInLog(ex.getMessage(), 3);
                            }
                            // Invoices with more than 5 special charges are skipped. The skip is
                            // reported to the progress listener, the route log and the server log.
                            // This matches the export format, which carries at most 5 special
                            // charges per invoice.
                            if (allSpecialCharges.size() <= 5) {
                                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{"\t", "\t", "\t", "<Invoice>", String.valueOf(ih.getInvoiceNumber()), "</Invoice>", "\r\n"});
                                // Reloaded so that the export works on the complete invoice
                                // header, not on the summary loaded for the stop.
                                ih = (InvoiceHeader) billingService.getInvoiceHeader(ih.getID());
                                if (createFileYN) {
                                    exportInvoice(ih, allSpecialCharges);
                                } else {
                                    lineInvoices = new StringBuilder().append(lineInvoices).append(exportInvoiceXML(ih, allSpecialCharges, false)).toString();
                                }
                            } else {
                                if (proxyPL != null)
                                    proxyPL.setMessage("Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.");

                                writeInLog("Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.", 1);
                                ExceptionHandlerServer.addToLogOnly("Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.");
                            }
                        }
                        lineStop = sb.toString();
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("</Invoices>").append("\r\n")
                                .append("\t").append("</Stop>").append("\r\n").toString();

                        // Customer master data is exported per stop. A customer that appears on
                        // several stops is exported once for each stop.
                        if (createFileYN) {
                            exportDepartment(stop.getCustomer().getID());
                            exportFunction(stop.getCustomer().getID());
                            exportLocker(stop.getCustomer().getID());
                            exportEmblemTemplate(stop.getCustomer().getID());
                            exportCustomerProducts(plant, stop.getCustomer().getID(), routeControl.getDrivingDate());
                            exportWearer(stop.getCustomer().getID(), routeControl.getDrivingDate());
                        } else {
                            lineDepartments = new StringBuilder().append(lineDepartments).append("\t\t").append(exportDepartmentXML(stop.getCustomer().getID(), false)).toString();
                            lineFunctions = new StringBuilder().append(lineFunctions).append("\t\t").append(exportFunctionXML(stop.getCustomer().getID(), false)).toString();
                            lineLockers = new StringBuilder().append(lineLockers).append("\t\t").append(exportLockerXML(stop.getCustomer().getID(), false)).toString();
                            lineEmblemTmps = new StringBuilder().append(lineEmblemTmps).append("\t\t").append(exportEmblemTemplateXML(stop.getCustomer().getID(), false)).toString();
                            lineCustProds = new StringBuilder().append(lineCustProds).append("\t\t").append(exportCustomerProductsXML(plant, stop.getCustomer().getID(), routeControl.getDrivingDate(), false)).toString();
                            lineWearers = new StringBuilder().append(lineWearers).append("\t\t").append(exportWearerXML(stop.getCustomer().getID(), routeControl.getDrivingDate(), false)).toString();
                        }
                        // Reports that the wearer export for this customer was capped at
                        // maxwearerspda.
                        if (countMaxWearers) {
                            if ( proxyPL != null )
                                proxyPL.setMessage("Maximum " + maxwearerspda + " wearers exported for customer: " + stop.getCustomer().getNumber());
                            writeInLog("Maximum " + maxwearerspda + " wearers exported for customer: " + stop.getCustomer().getNumber());
                        }
                    }

                }
                // The closing tags are written even when there are no stops, so the route XML is
                // always well formed.
                lineStop = new StringBuilder().append(lineStop).append("</Stops>").append("\r\n").toString();
                lineStop = new StringBuilder().append(lineStop).append("</Route>").append("\r\n").toString();

                //safety checks of the truck that are due on the driving date --------
                if (routeControl.getTruck().getCode() != null && !routeControl.getTruck().getCode().equals("")) {
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
                    sc.addCondition("plant", 1, routeControl.getPlant().getID(), 9);
                    ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
                    if (checks != null) {
                        Iterator it = checks.iterator();
                        ArrayList toExport = null;
                        while (it.hasNext()) {
                            SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
                            // A last-check date equal to the system maximum date means the check
                            // has no real last date. Such a check is always exported as due.
                            if (ABSUtil.compareSQLDates(sct.getLastCheckDate(), ABSUtil.getABSMaxDate()) == 0) {
                                if (toExport == null)
                                    toExport = new ArrayList();
                                toExport.add(sct.getSafetyCheck());
                            } else {
                                Date date = sct.getLastCheckDate();
                                // Frequencies 0, 1 and 2 add 1, 7 and 30 days to the last check
                                // date. Any other frequency leaves the date unchanged, so the
                                // check is due from the last check date on.
                                switch (sct.getSafetyCheck().getFrequency()) {
                                    case 0:
                                        date = ABSUtil.getDatePlusDays(date, 1);
                                        break;
                                    case 1:
                                        date = ABSUtil.getDatePlusDays(date, 7);
                                        break;
                                    case 2:
                                        date = ABSUtil.getDatePlusDays(date, 30);
                                        break;

                                }
                                // The check is due when the driving date is on or after the next
                                // due date. For example, a weekly check last done on the 3rd is
                                // due for driving on the 10th or later.
                                if (ABSUtil.compareSQLDates(routeControl.getDrivingDate(), date) >= 0) {
                                    if (toExport == null)
                                        toExport = new ArrayList();
                                    toExport.add(sct.getSafetyCheck());
                                }
                            }
                        }

                        // When no check is due, nothing is exported and no safetyChecksXML entry
                        // is set.
                        if (toExport != null) {
                            if (createFileYN) {
                                exportSafetyChecks(toExport);
                            } else {
                                xmlReturned.put("safetyChecksXML", exportSafetyChecksXML(toExport));
                            }
                        }
                    }
                }
                //end safety checks ----------------------------------------

                if (createFileYN) {
                    // In file mode the list holds pairs: a file name followed by that file's
                    // content.
                    xmlFileReturned.add("Route_" + routeControl.getRoute().getRouteNumber() + "_" + sdf.format(routeControl.getDrivingDate()) + ".xml");
                    xmlFileReturned.add(lineStop.toString());
                    exportContactCategory(plant);
                } else {
                    xmlReturned.put("contactCategoriesXML", exportContactCategoryXML(plant));
                    xmlReturned.put("routeXML", lineStop);
                    xmlReturned.put("callsXML", lineCalls);
                    xmlReturned.put("departmentsXML", lineDepartments);
                    xmlReturned.put("functionsXML", lineFunctions);
                    xmlReturned.put("lockersXML", lineLockers);
                    xmlReturned.put("emblemTemplatesXML", lineEmblemTmps);
                    xmlReturned.put("wearersXML", lineWearers);
                    xmlReturned.put("customerProductsXML", lineCustProds);
                    xmlReturned.put("invoicesXML", lineInvoices);
                }
                // Flags, finishing methods and products are exported only when the BKL module is
                // active. Each step advances one of the extra subunits reserved above.
                if (BKLModuleActive) {
                    //Flags
                    if (createFileYN) {
                        exportFlags(plant);
                    } else {
                        xmlReturned.put("flagsXML", exportFlagsXML(plant));
                    }
                    if ( proxyPL != null ) {
                        proxyPL.incrementSubUnitsBar();
                        proxyPL.setMessage("Export Flags");
                    }

                    writeInLog("Export FinishingMethods", 5);
                    //FinishingMethods
                    if (createFileYN) {
                        exportFinishingMethods(plant);
                    } else {
                        xmlReturned.put("finishingMethodsXML", exportFinishingMethodsXML(this.plant));
                    }
                    if ( proxyPL != null ) {
                        proxyPL.incrementSubUnitsBar();
                        proxyPL.setMessage("Export FinishingMethods");
                    }
                    if ( proxyPL != null )
                        proxyPL.setMessage("Export Products");

                    writeInLog("Export Products", 5);
                    //Products
                    if (createFileYN) {
                        exportProducts();
                    } else {
                        xmlReturned.put("productsXML", exportProductsXML());
                    }
                }
                if ( proxyPL != null )
                    proxyPL.incrementSubUnitsBar();
            } catch (ProcessCancelledException pce) {
                xmlFileReturned = null;
            } catch (IOException ex) {
                xmlFileReturned = null;
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            } catch (Exception ex) {
                xmlFileReturned = null;
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
        } catch(Throwable t) {

        } finally {
            // Ends the progress run on every path, including cancellation and errors, so the
            // client's progress display is always closed.
            if ( proxyPL != null )
                proxyPL.endProcess(session);
        }
        // Written after the progress has ended. The log is then closed so the next call starts a
        // new one.
        writeInLog("END downloadRouteData at : " + sdftLogUS.format(today), 1);
        if ( log != null )
            log.close();
        return xmlFileReturned;
    }
}
