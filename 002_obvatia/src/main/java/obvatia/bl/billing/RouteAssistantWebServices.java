package obvatia.bl.billing;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, because the download keeps per-call state
 * in inherited fields such as xmlReturned, msgResponse, log and routeControlList.
 */
@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

    /**
     * Clears and reloads the inherited data-access state; plant settings are only read when a
     * plant is given, so a null plant leaves the settings as they were.
     */
    public void initialize(Plant plant) throws ServerArchipelException {
        initPD();
        if (plant != null) {
            fillSystemSettings(plant);
        }
    }

    @Override
    @AbsTransactional
    public HashMap downloadRouteDataUS(String plantCode, String pdaCode, String versionPDA) throws ServerArchipelException {
        Timestamp today = new Timestamp(System.currentTimeMillis());
        ObjectFactory objFactory = new ObjectFactory();
        // The result map is an inherited field and is reused, so it is emptied first; every exit
        // below returns this same map, so callers get an empty map on any early stop or failure.
        xmlReturned.clear();
        try {
            msgResponse = objFactory.createABSServiceResponse();
            msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
            msgResponse.setMessage(" ");
            msgResponse.setResponseCode("OK");
            msgResponse.setCode(" ");
            // A status of 0 lets the download go on. A positive status of 1 to 4 is reported as a
            // WARNING with code PDA001 to PDA004, and a negative status is reported as an ERROR
            // with PDA005. A positive status outside 1 to 4 gives a WARNING with an empty code.
            int status = isValidRequest(plantCode, pdaCode, true, "Download to PDA");
            if (status != 0) {
                if (status > 0) {
                    msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
                    msgResponse.setResponseCode("WARNING");
                    String codeError = "";
                    if (status == 1) {
                        codeError = "PDA001";
                    }
                    if (status == 2) {
                        codeError = "PDA002";
                    }
                    if (status == 3) {
                        codeError = "PDA003";
                    }
                    if (status == 4) {
                        codeError = "PDA004";
                    }
                    msgResponse.setCode(codeError);
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));
                } else {
                    msgResponse.setResponseCode("ERROR");
                    msgResponse.setCode("PDA005");
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
                }
                return xmlReturned;
            }
            writeInLog("START downloadRouteData US for plant " + plantCode + " and mobile " + pdaCode + " at : " + sdftLogUS.format(today), 1);
            // The plant field used here is not a parameter of this method; it is expected to have
            // been set by the validity check above.
            fillSystemSettings(plant);
            setVersionPDA(versionPDA);
            debugLevel = getDebugLevel(plant);
            // Only the first route control in the list is downloaded; any others are ignored.
            if (routeControlList == null || routeControlList.size() == 0) {
                writeInLog(" No route control found !", 1);
                return xmlReturned;
            }
            RouteControl routeControl = (RouteControl) routeControlList.get(0);
            writeInLog("Retrieve businessunit for routeControl ID " + routeControl.getID(), 1);
            session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(routeControl.getID()));
            // Without a business unit nothing is exported and nothing is committed.
            if (session.getCurrentBusinessUnit() == null) {
                writeInLog("No businessunit found for routeControl ID " + routeControl.getID() + " " + ".Download data process will be stopped. Please check data ! ", 1);
                return xmlReturned;
            } else {
                session.getCurrentBusinessUnit().setPlant(plant);
                writeInLog("Found businessunit with code " + session.getCurrentBusinessUnit().getCode(), 1);
            }
            // The zip choice is checked for each step, so the config, the adjustment reasons and
            // the route control data always use the same format.
            if (isUsedZip()) {
                xmlReturned.put("configXML", exportConfigZipXML(plant, routeControl.getDriver(), routeControl));
                xmlReturned.put("adjreasonXML", exportAdjReasonsZipXML(plant.getLanguage()));
            } else {
                xmlReturned.put("configXML", exportConfigXML(plant, routeControl.getDriver(), routeControl));
                xmlReturned.put("adjreasonXML", exportAdjReasonsXML(plant.getLanguage()));
            }
            if (isUsedZip()) {
                exportRouteControlZipXML(null, routeControl, false, plant, plant.getLanguage(), log);
            } else {
                exportRouteControlXML(null, routeControl, false, plant, plant.getLanguage());
            }
            // A failure while storing the route control status or updating the mobile device is
            // only logged. The outer transaction is still committed, so the exported data is
            // returned even when the status update fails.
            try {
                routeControl.setPocketPCStatus(1);
                pdRouteControl.storeInfo(routeControl);
                updateMobileDevice(versionPDA);
                writeInLog(" Route " + routeControl.getRoute().getRouteNumber() + " for " + sdftLogUS.format(routeControl.getDrivingDate()) + " successfully downloaded ", 1);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when update route control for route control ID ! " + routeControl.getID() + " error msg" + e.getMessage());
                writeInLog("Error when update route control for route control ID ! " + routeControl.getID() + " error msg" + e.getMessage(), 3);
            }

            // The commit is explicit because the outer catch rolls back by hand on any other
            // failure and still returns the partly filled map.
            Transaction.commit();
            return xmlReturned;
        } catch (Exception ex) {
            writeInLog("Error dowloading data from ABSSolute ! " + ex.getMessage(), 3);
            Transaction.rollback();
            return xmlReturned;
        } finally {
            writeInLog("END downloadRouteData " + sdftLogUS.format(today), 1);
            if (log != null) {
                log.close();
            }
        }
    }

    /**
     * Builds the Config block as tag text from the ST and ED delimiters, with closing tags written
     * as "/Name". It returns null on any failure that is not caught by a per-setting handler, so
     * callers can store null under "configXML".
     */
    public StringBuffer exportConfigZipXML(Plant plant,
            Employee employee, RouteControl routeControl) throws ServerArchipelException
    {
        try
        {
            StringBuffer strLine = new StringBuffer();

            strLine.append(ST + "Config" + ED + ST + "FileVersion" + ED +
                    getVersionPDA() + ST + "/FileVersion" + ED + ST + "PlantNumber" + ED +
                    getTextToExport(plant.getCode()) + ST + "/PlantNumber" + ED + ST + "PlantName" + ED +
                    getTextToExport(plant.getName()) + ST + "/PlantName" + ED + ST + "PlantAddress" + ED +
                    getTextToExport(plant.getAddress().getStreet()) + ST + "/PlantAddress" + ED + ST + "PlantCity" + ED +
                    getTextToExport(plant.getAddress().getCity()) + ST + "/PlantCity" + ED + ST + "PlantState" + ED +
                    getTextToExport(plant.getAddress().getState()) + ST + "/PlantState" + ED + ST + "PlantZip" + ED +
                    getTextToExport(plant.getAddress().getZipCode()) + ST + "/PlantZip" + ED + ST + "PriceDecimals" + ED +
                    ((plant.getCountry().getDefaultCurrency() != null) ? plant.getCountry().getDefaultCurrency().getDecimals() : "0") + ST + "/PriceDecimals" + ED + ST + "RouteManNumber" + ED +
                    employee.getEmployeeNumber() + ST + "/RouteManNumber" + ED + ST + "RouteManName" + ED +
                    getTextToExport(employee.getName()) + ST + "/RouteManName" + ED);

            if (routeControl.getTruck() != null) {
                strLine.append(ST + "TruckCode" + ED +
                        getTextToExport(routeControl.getTruck().getCode()) + ST + "/TruckCode" + ED + ST + "TruckDescription" + ED +
                        getTextToExport(routeControl.getTruck().getDescription()) + ST + "/TruckDescription" + ED);
            } else {
                // With no truck assigned, empty self-closing tags are written so the element is
                // still present.
                strLine.append(ST + "TruckCode/" + ED + ST + "TruckDescription/" + ED);
            }

            boolean settlementAdjDelQty = false;
            String setAdjDelQty = "N";

            // Each system setting is read on its own. A failed read is only logged and the field
            // falls back to its default ("N" or 0), so one bad setting does not stop the export.
            try {
                settlementAdjDelQty = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTADJDELIVERQTY");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when determine system setting SETTLEMENTADJDELIVERQTY ! " + e.getMessage());
                writeInLog(log, "Error when determine system setting SETTLEMENTADJDELIVERQTY ! " + e.getMessage(), 3);
            }
            setAdjDelQty = settlementAdjDelQty ? "Y" : "N";
            strLine.append(ST + "AllowAdjustmentDelQty" + ED + setAdjDelQty + ST + "/AllowAdjustmentDelQty" + ED);

            strLine.append(ST + "GarmentOrderingActive" + ED + ((BKLModuleActive) ? "Y" : "N") + ST + "/GarmentOrderingActive" + ED);  // BKL ordering active?

            boolean wearerinvprice = false;
            String exportwearerinvprice = "N";
            try {
                wearerinvprice = AppServer.getInstance().getBooleanSettingValue(plant, "WEARERINVENTPRICE");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                writeInLog(log, e.getMessage(), 3);
            }
            exportwearerinvprice = wearerinvprice ? "Y" : "N";
            strLine.append(ST + "WearerInventoryPrice" + ED + exportwearerinvprice + ST + "/WearerInventoryPrice" + ED);

            boolean bAllowInvoiceAdjust = false;
            String setAllowInvoiceAdjust = "N";
            try {
                bAllowInvoiceAdjust = AppServer.getInstance().getBooleanSettingValue(plant, "PDAINVOICEADJUST");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                writeInLog(log, e.getMessage(), 3);
            }
            setAllowInvoiceAdjust = bAllowInvoiceAdjust ? "Y" : "N";
            strLine.append(ST + "LaundryCode" + ED + laundryCode + ST + "/LaundryCode" + ED + ST + "AllowInvoiceAdjust" + ED + setAllowInvoiceAdjust + ST + "/AllowInvoiceAdjust" + ED);

            int defaultWearerNr = 0;
            try {
                defaultWearerNr = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTWEARERNR");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                writeInLog(log, e.getMessage(), 3);
            }
            strLine.append(ST + "DefaultWearernr" + ED + defaultWearerNr + ST + "/DefaultWearernr" + ED);

            boolean bVoiceRecording = false;
            try {
                bVoiceRecording = AppServer.getInstance().getBooleanSettingValue(plant, "PDAVOICERECORDING");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                writeInLog(log, e.getMessage(), 3);
            }
            strLine.append(ST + "VoiceRecording" + ED + ((bVoiceRecording) ? "Y" : "N") + ST + "/VoiceRecording" + ED);
            strLine.append(ST + "IDCodeLengths" + ED);
            // One Length element is written for each distinct ID length configured for the plant.
            // An empty list still produces an empty IDCodeLengths element.
            ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);
            Iterator it = lengthsID.iterator();
            while (it.hasNext()) {
                Integer lengthID = (Integer) it.next();
                strLine.append(ST + "Length" + ED + lengthID + ST + "/Length" + ED);
            }
            strLine.append(ST + "/IDCodeLengths" + ED);

            strLine.append(ST + "ContractModule" + ED + ((hasModuleContract) ? "Y" : "N") + ST + "/ContractModule" + ED);

            // This step assumes billingMethod holds at least four entries; they are written in
            // index order as BillingMethod1 to BillingMethod4.
            strLine.append(ST + "BillingMethod1" + ED + ((billingMethod[0]) ? "Y" : "N") + ST + "/BillingMethod1" + ED);
            strLine.append(ST + "BillingMethod2" + ED + ((billingMethod[1]) ? "Y" : "N") + ST + "/BillingMethod2" + ED);
            strLine.append(ST + "BillingMethod3" + ED + ((billingMethod[2]) ? "Y" : "N") + ST + "/BillingMethod3" + ED);
            strLine.append(ST + "BillingMethod4" + ED + ((billingMethod[3]) ? "Y" : "N") + ST + "/BillingMethod4" + ED);

            strLine.append(ST + "/Config" + ED);

            return strLine;
        } catch (Exception ex) {
            writeInLog(log, ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return null;
        }
    }

}
