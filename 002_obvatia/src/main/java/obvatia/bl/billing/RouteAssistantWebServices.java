/*
 * Builds the data a route handheld downloads for one route control and reads back what it uploads,
 * as text assembled by string concatenation. Most sections have two writers: a plain layout with
 * angle-bracket tags and CRLF line ends, and a compact layout that wraps tag names between ST and
 * ED; isUsedZip() picks between them. The route export walks the stops and, for each stop, its
 * invoices, calls and customer data, then adds shared lists. In file mode each piece is appended
 * to xmlFileReturned as a name followed by its content; otherwise pieces go under fixed keys in
 * xmlReturned. Inherited fields such as exportedCusts, exportedProducts and countMaxWearers carry
 * state between calls, so the order of calls matters.
 */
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
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.util.SelectionCriteria;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.util.ABSUtil;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.callback.CallbackObject;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.sql.Date;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import static obvatia.bl.billing.IRouteAssistantBasicWebServices.ED;
import static obvatia.bl.billing.IRouteAssistantBasicWebServices.ST;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.util.XMLHelper;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest.PDARouteDataUSUploadRequest;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prototype scope makes Spring create a new instance for each lookup. That matters because the
 * methods here keep per-request state in instance fields such as xmlReturned, xmlFileReturned,
 * msgResponse, log and the export bookkeeping lists; one instance shared by two requests would mix
 * their output.
 */
@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

    /**
     * Prepares an instance before use: initPD always runs, and fillSystemSettings runs only when a
     * plant is given, so a null plant skips the settings step entirely.
     */
    public void initialize(Plant plant) throws ServerArchipelException {
        initPD();
        if (plant != null) {
            fillSystemSettings(plant);
        }
    }

    /**
     * Builds the full download for the first route control found for the handheld and returns
     * xmlReturned, the shared map from section key to text. msgResponse carries the outcome: it
     * starts as OK, and a failed check or an exception replaces that with a warning or an error
     * code while the map comes back empty or partly filled. On success the route control is marked
     * as downloaded and the transaction is committed; an exception rolls it back.
     */
    @Override
    @AbsTransactional
    public HashMap downloadRouteDataUS(String plantCode, String pdaCode, String versionPDA) throws ServerArchipelException {
        // Captured once, so the START and END log lines both show this request's start time.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        ObjectFactory objFactory = new ObjectFactory();
        // xmlReturned is an instance field reused across calls, so it is emptied first; otherwise
        // sections from an earlier request could be returned with this one.
        xmlReturned.clear();
        try {
            // The response is prefilled with OK and a blank message and code, so a successful run
            // needs no further change to it; only the failure paths below overwrite these fields.
            msgResponse = objFactory.createABSServiceResponse();
            msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
            msgResponse.setMessage(" ");
            msgResponse.setResponseCode("OK");
            msgResponse.setCode(" ");
            // The branches below read the result this way: 0 for a valid request, a positive value
            // for a warning case and a negative value for an error case. The code after this check
            // reads the plant and routeControlList fields, which this method does not set itself.
            int status = isValidRequest(plantCode, pdaCode, true, "Download to PDA");
            if (status != 0) {
                // Positive statuses 1 to 4 map to codes PDA001 to PDA004; status 3, for example,
                // gives WARNING with code PDA003 and its text from ErrorMessages. Any other
                // positive status leaves codeError empty, so the response is a WARNING with an
                // empty code.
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
                    // Negative statuses are treated as errors and all share PDA005, the same code
                    // the catch block below uses.
                    msgResponse.setResponseCode("ERROR");
                    msgResponse.setCode("PDA005");
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
                }
                // Returning here skips the export and the commit; xmlReturned is still empty
                // because it was cleared above.
                return xmlReturned;
            }
            writeInLog("START downloadRouteData US for plant " + plantCode + " and mobile " + pdaCode + " at : " + sdftLogUS.format(today), 1);
            // Settings are reloaded for the plant, and the handheld version is recorded before any
            // section is built, because exportConfigZipXML writes getVersionPDA() into
            // FileVersion.
            fillSystemSettings(plant);
            setVersionPDA(versionPDA);
            debugLevel = getDebugLevel(plant);
            // No route control means nothing to download: the response stays OK and an empty map
            // is returned, so the caller sees success with no data.
            if (routeControlList == null || routeControlList.size() == 0) {
                writeInLog(" No route control found !", 1);
                return xmlReturned;
            }
            // Only the first route control in the list is exported; any further entries are
            // ignored by this method.
            RouteControl routeControl = (RouteControl) routeControlList.get(0);
            writeInLog("Retrieve businessunit for routeControl ID " + routeControl.getID(), 1);
            // The business unit is looked up from the route control and stored in the session
            // before exporting, because the export paths read session.getCurrentBusinessUnit(). If
            // none is found the method returns the empty map with the response still OK.
            session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(routeControl.getID()));
            if (session.getCurrentBusinessUnit() == null) {
                writeInLog("No businessunit found for routeControl ID " + routeControl.getID() + " " + ".Download data process will be stopped. Please check data ! ", 1);
                return xmlReturned;
            } else {
                // The request's plant is attached to the loaded business unit, so later calls
                // through the session see the same plant object.
                session.getCurrentBusinessUnit().setPlant(plant);
                writeInLog("Found businessunit with code " + session.getCurrentBusinessUnit().getCode(), 1);
            }
            // Configuration and adjustment reasons go under configXML and adjreasonXML in the
            // layout isUsedZip() selects. The compact writers return StringBuffer and the plain
            // ones String, and either is stored as the map value.
            if (isUsedZip()) {
                xmlReturned.put("configXML", exportConfigZipXML(plant, routeControl.getDriver(), routeControl));
                xmlReturned.put("adjreasonXML", exportAdjReasonsZipXML(plant.getLanguage()));
            } else {
                xmlReturned.put("configXML", exportConfigXML(plant, routeControl.getDriver(), routeControl));
                xmlReturned.put("adjreasonXML", exportAdjReasonsXML(plant.getLanguage()));
            }
            // The route export fills the rest of xmlReturned itself, because the file-mode flag is
            // false here; its return value is only used to detect failure. Only the compact call
            // receives the current log, while the plain variant closes the log field when it
            // starts.
            ArrayList exported;
            if (isUsedZip()) {
                exported = exportRouteControlZipXML(null, routeControl, false, plant, plant.getLanguage(), log);
            } else {
                exported = exportRouteControlXML(null, routeControl, false, plant, plant.getLanguage());
            }
            // Both route exporters set xmlFileReturned to null when they catch an error and then
            // return it, so a null result means the export failed. Throwing here sends control to
            // the outer catch, which rolls back and answers with PDA005.
            if (exported == null) {
                throw new IllegalStateException("Route export failed for route control ID " + routeControl.getID());
            }
            // Setting pocket PC status 1 on the route control, storing it and updating the mobile
            // device run in their own try block. A failure here is only logged and the commit
            // below still runs, so the export is returned even if the status was not saved.
            try {
                routeControl.setPocketPCStatus(1);
                pdRouteControl.storeInfo(routeControl);
                updateMobileDevice(versionPDA);
                writeInLog(" Route " + routeControl.getRoute().getRouteNumber() + " for " + sdftLogUS.format(routeControl.getDrivingDate()) + " successfully downloaded ", 1);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when update route control for route control ID ! " + routeControl.getID() + " error msg" + e.getMessage());
                writeInLog("Error when update route control for route control ID ! " + routeControl.getID() + " error msg" + e.getMessage(), 3);
            }

            // Commit happens only after all sections were built and the status update was
            // attempted; the early returns above leave the transaction untouched by this method.
            Transaction.commit();
            return xmlReturned;
        } catch (Exception ex) {
            writeInLog("Error dowloading data from ABSSolute ! " + ex.getMessage(), 3);
            Transaction.rollback();
            msgResponse.setResponseCode(CODE_ERROR);
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
            return xmlReturned;
        } finally {
            // The finally block logs END and closes the log on every path, including the early
            // returns.
            writeInLog("END downloadRouteData " + sdftLogUS.format(today), 1);
            if (log != null) {
                log.close();
            }
        }
    }

    /**
     * Writes the Config section in the compact layout: plant identity and address, price decimals,
     * driver number and name, truck, Y/N switches read from system settings, the distinct ID code
     * lengths, and the contract and billing-method switches. Each setting lookup has its own try
     * block, so one failing setting is logged and falls back to its default (N or 0) without
     * losing the rest. Any other failure is logged and null is returned.
     */
    public StringBuffer exportConfigZipXML(Plant plant,
            Employee employee, RouteControl routeControl) throws ServerArchipelException
    {
        try
        {
            StringBuffer strLine = new StringBuffer();

            // FileVersion carries getVersionPDA(), set by setVersionPDA before this call.
            // PriceDecimals comes from the decimals of the country's default currency, with 0
            // written when the country has none; a currency with 2 decimals, for example, writes
            // 2.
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

            // A route control without a truck still gets both truck elements, written as
            // self-closing empty tags, so the reader finds the same elements either way.
            if (routeControl.getTruck() != null) {
                strLine.append(ST + "TruckCode" + ED +
                        getTextToExport(routeControl.getTruck().getCode()) + ST + "/TruckCode" + ED + ST + "TruckDescription" + ED +
                        getTextToExport(routeControl.getTruck().getDescription()) + ST + "/TruckDescription" + ED);
            } else {
                strLine.append(ST + "TruckCode/" + ED + ST + "TruckDescription/" + ED);
            }

            boolean settlementAdjDelQty = false;
            String setAdjDelQty = "N";

            // If getBooleanSettingValue throws, the default false stays and AllowAdjustmentDelQty
            // becomes N; the error goes to both the exception handler and the route log at level
            // 3.
            try {
                settlementAdjDelQty = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTADJDELIVERQTY");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when determine system setting SETTLEMENTADJDELIVERQTY ! " + e.getMessage());
                writeInLog(log, "Error when determine system setting SETTLEMENTADJDELIVERQTY ! " + e.getMessage(), 3);
            }
            setAdjDelQty = settlementAdjDelQty ? "Y" : "N";
            strLine.append(ST + "AllowAdjustmentDelQty" + ED + setAdjDelQty + ST + "/AllowAdjustmentDelQty" + ED);

            // GarmentOrderingActive mirrors BKLModuleActive, the same flag that gates departments,
            // functions, lockers, emblem templates, wearers, flags, finishing methods and products
            // elsewhere in this class.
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
            // LaundryCode is written from the laundryCode field as it is, without getTextToExport,
            // unlike the plant and driver texts.
            strLine.append(ST + "LaundryCode" + ED + laundryCode + ST + "/LaundryCode" + ED + ST + "AllowInvoiceAdjust" + ED + setAllowInvoiceAdjust + ST + "/AllowInvoiceAdjust" + ED);

            // DEFAULTWEARERNR is read as an integer; when the lookup throws, 0 is written.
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
            // IDCodeLengths holds one Length element per value getAllDistinctIDLengths returns for
            // the plant with argument 1; an empty list gives an IDCodeLengths element with no
            // children.
            strLine.append(ST + "IDCodeLengths" + ED);
            ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);
            Iterator it = lengthsID.iterator();
            while (it.hasNext()) {
                Integer lengthID = (Integer) it.next();
                strLine.append(ST + "Length" + ED + lengthID + ST + "/Length" + ED);
            }
            strLine.append(ST + "/IDCodeLengths" + ED);

            strLine.append(ST + "ContractModule" + ED + ((hasModuleContract) ? "Y" : "N") + ST + "/ContractModule" + ED);

            // billingMethod is read at indexes 0 to 3 for BillingMethod1 to BillingMethod4, so it
            // must hold at least four entries; a shorter array throws, and the catch below turns
            // that into a null result.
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

	/**
	 * Writes the Config section in the plain layout, one element per line. Unlike
	 * exportConfigZipXML, FileVersion is the fixed text 11.10 rather than getVersionPDA(), and the
	 * contract module and billing-method switches are not written. Setting lookups fall back to N
	 * or 0 when they throw, and any other failure gives an empty string.
	 */
	public String exportConfigXML(Plant plant, Employee employee, RouteControl routeControl) throws ServerArchipelException {
		try {
			// The text is rebuilt at each step by wrapping the current string in a new
			// StringBuilder and converting it back; the result equals plain concatenation in the
			// same order.
			String strLine = new StringBuilder("<Config>\r\n<FileVersion>11.10</FileVersion>\r\n<PlantNumber>")
					.append(getTextToExport(plant.getCode())).append("</PlantNumber>").append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<PlantName>").append(getTextToExport(plant.getName())).toString();
			strLine = new StringBuilder(strLine).append("</PlantName>\r\n<PlantAddress>")
					.append(getTextToExport(plant.getAddress().getStreet())).append("</PlantAddress>").append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<PlantCity>").append(getTextToExport(plant.getAddress().getCity())).append("</PlantCity>")
					.append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<PlantState>").append(getTextToExport(plant.getAddress().getState())).append("</PlantState>")
					.append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<PlantZip>").append(getTextToExport(plant.getAddress().getZipCode())).append("</PlantZip>")
					.append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<PriceDecimals>").append((plant.getCountry().getDefaultCurrency() != null) ? plant.getCountry().getDefaultCurrency().getDecimals() : "0")
					.append("</PriceDecimals>").append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<RouteManNumber>").append(employee.getEmployeeNumber()).append("</RouteManNumber>")
					.append("\r\n").append("<RouteManName>").append(getTextToExport(employee.getName())).append("</RouteManName>")
					.append("\r\n").toString();

			// With no truck both elements are written empty, so every route has the same element
			// list.
			if (routeControl.getTruck() != null){
				strLine = new StringBuilder(strLine).append("<TruckCode>")
						.append(getTextToExport(routeControl.getTruck().getCode())).append("</TruckCode>").append("\r\n").append("<TruckDescription>")
						.append(getTextToExport(routeControl.getTruck().getDescription())).append("</TruckDescription>").append("\r\n").toString();
			}else{
				strLine = new StringBuilder(strLine).append("<TruckCode>").append("</TruckCode>").append("\r\n")
						.append("<TruckDescription>").append("</TruckDescription>").append("\r\n").toString();
			}

			boolean settlementAdjDelQty = false;
			String setAdjDelQty = "N";
			// Unlike the compact writer, a failed setting lookup here goes only to the exception
			// handler, not to the route log.
			try {
				settlementAdjDelQty = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTADJDELIVERQTY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e,
						"Error when determine system setting SETTLEMENTADJDELIVERQTY ! " + e.getMessage());
			}
			setAdjDelQty = settlementAdjDelQty ? "Y": "N";
			strLine = new StringBuilder(strLine).append("<AllowAdjustmentDelQty>").append(setAdjDelQty).append("</AllowAdjustmentDelQty>").append("\r\n").toString();

			String setBklModuleActive = BKLModuleActive ? "Y": "N";
			strLine = new StringBuilder(strLine).append("<GarmentOrderingActive>").append(setBklModuleActive).append("</GarmentOrderingActive>").append("\r\n").toString();

			boolean wearerinvprice = false;
			String exportwearerinvprice = "N";
			try {
				wearerinvprice = AppServer.getInstance().getBooleanSettingValue(plant, "WEARERINVENTPRICE");

			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			exportwearerinvprice = wearerinvprice ? "Y": "N";
			strLine = new StringBuilder(strLine).append("<WearerInventoryPrice>").append(exportwearerinvprice).append("</WearerInventoryPrice>").append("\r\n").toString();
			
			
			boolean bAllowInvoiceAdjust = false;
			String setAllowInvoiceAdjust = "N";
			try {
				bAllowInvoiceAdjust = AppServer.getInstance().getBooleanSettingValue(plant, "PDAINVOICEADJUST");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			setAllowInvoiceAdjust = bAllowInvoiceAdjust ? "Y": "N";
			// LaundryCode comes before AllowInvoiceAdjust, as in the compact layout, even though
			// the switch value was computed just above.
			strLine = new StringBuilder(strLine).append("<LaundryCode>").append(laundryCode).append("</LaundryCode>").append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<AllowInvoiceAdjust>").append(setAllowInvoiceAdjust).append("</AllowInvoiceAdjust>").append("\r\n").toString();
			
			int defaultWearerNr = 0;
			try {
				defaultWearerNr = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTWEARERNR");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			strLine = new StringBuilder(strLine).append("<DefaultWearernr>").append(defaultWearerNr).append("</DefaultWearernr>").append("\r\n").toString();

			
			boolean bVoiceRecording = false;
			try {
				bVoiceRecording = AppServer.getInstance().getBooleanSettingValue(plant, "PDAVOICERECORDING");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			strLine = new StringBuilder(strLine).append("<VoiceRecording>").append(bVoiceRecording ? "Y" : "N").append("</VoiceRecording>").append("\r\n").toString();
		
			strLine = new StringBuilder(strLine).append("<IDCodeLengths>").append("\r\n").toString();
			// Each distinct ID length becomes a tab-indented Length element; the closing
			// IDCodeLengths and Config tags are appended together after the loop.
			ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);
			Iterator it = lengthsID.iterator();
			StringBuilder strLineSB = new StringBuilder();
			while (it.hasNext()) {
				Integer lengthID = (Integer) it.next();
				strLineSB.append(new StringBuilder("\t").append("<Length>")
						.append(lengthID)
						.append("</Length>").append("\r\n").toString());
			}
			strLine = new StringBuilder(strLine).append(strLineSB.toString()).append("</IDCodeLengths>").append("\r\n")
					.append("</Config>").append("\r\n").toString();
			return strLine;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return "";
		}
	}

	

	/**
	 * Writes the adjustment reasons in the plain layout. Reason codes are selected by two
	 * conditions, on exportToHandHeld and on invoiceAdjustment, and each becomes an AdjReason
	 * element whose Y/N children come from the reason's properties. A failed lookup leaves the
	 * list empty, so an AdjReasons element without children is returned; other failures give an
	 * empty string.
	 */
	public String exportAdjReasonsXML(Language plantLanguage) throws ServerArchipelException {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("exportToHandHeld", 1, "Y", 9);
			sc.addCondition("invoiceAdjustment", 3, Integer.valueOf(0), 9);

			ArrayList al = new ArrayList();
			String line = "";
			try {
				// If getCollection throws, al stays the empty list created above and the loop
				// below writes nothing.
				al = pdReasoncode1.getCollection(sc);
			} catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			line = "<AdjReasons>".concat("\r\n");
			Iterator it = al.iterator();
			while (it.hasNext()) {
				ReasonCode reasonCode = (ReasonCode) it.next();
				// UndeliverableReason is Y when getInvoiceAdjustment() is 1; InventoryAdjReason is
				// Y for a garment or linen reason; LossChargeReason is always N; BillingAdjReason
				// follows isAffectCurrentInvoice() and OrderingReason follows
				// isAffectNextInvoice(). A garment reason that affects only the next invoice, for
				// example, gives N, Y, N, N, Y. The description is taken in the plant language and
				// passed through getTextToExport.
				line = new StringBuilder(line).append("\t").append("<AdjReason>").append("\r\n").append("<ReasonCode>")
						.append(getTextToExport(reasonCode.getCode())).append("</ReasonCode>").append("\r\n").append("\t")
						.append("<ReasonDescription>")
						.append(getTextToExport(getDescriptionToExport(reasonCode, plantLanguage))).append("</ReasonDescription>")
						.append("\r\n").append("\t").append("<UndeliverableReason>")
						.append(reasonCode.getInvoiceAdjustment() == 1 ? "Y" : "N")
						.append("</UndeliverableReason>").append("\r\n").append("\t").append("<InventoryAdjReason>")
						.append(reasonCode.isGarmentReason() || reasonCode.isLinenReason() ? "Y" : "N")
						.append("</InventoryAdjReason>")
						.append("\r\n").append("\t").append("<LossChargeReason>").append("N").append("</LossChargeReason>").append("\r\n")
						.append("\t").append("<BillingAdjReason>").append(reasonCode.isAffectCurrentInvoice() ? "Y" : "N")
						.append("</BillingAdjReason>").append("\r\n").append("\t").append("<OrderingReason>")
						.append(reasonCode.isAffectNextInvoice() ? "Y" : "N").append("</OrderingReason>").append("\r\n")
						.append("\t").append("</AdjReason>").append("\r\n").toString();
			}
			line = line.concat("</AdjReasons>").concat("\r\n");
			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}

	}

	/**
	 * Compact twin of exportAdjReasonsXML with the same selection and the same derived flags. The
	 * description from getDescriptionToExport is appended as returned, without getTextToExport,
	 * while the code still goes through it. Errors other than the lookup give null.
	 */
	public StringBuffer exportAdjReasonsZipXML(Language plantLanguage) throws ServerArchipelException {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("exportToHandHeld", 1, "Y", 9);
			sc.addCondition("invoiceAdjustment", 3, Integer.valueOf(0), 9);

			ArrayList al = new ArrayList();
			StringBuffer line = new StringBuffer("");
			try {
				al = pdReasoncode1.getCollection(sc);
			} catch (Exception ex) {
				writeInLog(log, ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			// Every element is written as ST, tag name, ED and closed with ST, slash and name, ED.
			// Nothing separates the elements, so the whole section is one run of text.
			line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("AdjReasons").append(IRouteAssistantBasicWebServices.ED).toString());
			Iterator it = al.iterator();

			ReasonCode reasonCode = null;
			while (it.hasNext()) {
				reasonCode = (ReasonCode) it.next();
				line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("AdjReason").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("ReasonCode").append(IRouteAssistantBasicWebServices.ED)
						.append(getTextToExport(reasonCode.getCode()))
						.append(IRouteAssistantBasicWebServices.ST).append("/ReasonCode").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("ReasonDescription").append(IRouteAssistantBasicWebServices.ED)
						.append(getDescriptionToExport(reasonCode, plantLanguage))
						.append(IRouteAssistantBasicWebServices.ST).append("/ReasonDescription").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("UndeliverableReason").append(IRouteAssistantBasicWebServices.ED)
						.append(reasonCode.getInvoiceAdjustment() == 1 ? "Y" : "N")
						.append(IRouteAssistantBasicWebServices.ST).append("/UndeliverableReason").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("InventoryAdjReason").append(IRouteAssistantBasicWebServices.ED)
						.append(reasonCode.isGarmentReason() || reasonCode.isLinenReason() ? "Y" : "N")
						.append(IRouteAssistantBasicWebServices.ST).append("/InventoryAdjReason").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("LossChargeReason").append(IRouteAssistantBasicWebServices.ED)
						.append("N")
						.append(IRouteAssistantBasicWebServices.ST).append("/LossChargeReason").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("BillingAdjReason").append(IRouteAssistantBasicWebServices.ED)
						.append(reasonCode.isAffectCurrentInvoice() ? "Y" : "N")
						.append(IRouteAssistantBasicWebServices.ST).append("/BillingAdjReason").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("OrderingReason").append(IRouteAssistantBasicWebServices.ED)
						.append(reasonCode.isAffectNextInvoice() ? "Y" : "N")
						.append(IRouteAssistantBasicWebServices.ST).append("/OrderingReason").append(IRouteAssistantBasicWebServices.ED)
						.append(IRouteAssistantBasicWebServices.ST).append("/AdjReason").append(IRouteAssistantBasicWebServices.ED).toString());
			}
			line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/AdjReasons").append(IRouteAssistantBasicWebServices.ED).toString());
			return line;
		} catch (Exception ex) {
			writeInLog(log, ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}

	/**
	 * Builds the contact category section in the layout isUsedZip() selects, records it as the
	 * file ContactCategory.xml in xmlFileReturned and also returns it. A failure in the outer
	 * block is logged and gives null.
	 */
	public StringBuffer exportContactCategory(Plant plant) throws ServerArchipelException {
		try {
			StringBuffer line = new StringBuffer("");

			// build the contact category file, zipped or plain
			try {
				if (isUsedZip()) {
					line = exportContactCategoryZipXML(plant);
				} else {
					line = new StringBuffer(exportContactCategoryXML(plant));
				}

			} catch (Exception e) {
				writeInLog(e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}

			// xmlFileReturned holds file names and contents in alternating order, so a name and
			// its text are always added together, name first.
			xmlFileReturned.add("ContactCategory.xml");
			xmlFileReturned.add(line.toString());

			return line;

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return null;
		}
	}

	/**
	 * Compact contact categories for the plant language. All categories are read with no criteria;
	 * a failed lookup leaves the empty list and yields only the opening and closing elements.
	 */
	public StringBuffer exportContactCategoryZipXML(Plant plant) throws ServerArchipelException {
		try {
			StringBuffer line = new StringBuffer("");

			line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("ContactCategories").append(IRouteAssistantBasicWebServices.ED).toString());

			ArrayList contactCategories = new ArrayList();
			try {
				contactCategories = pdContactCategory.getCollection(null);
			} catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			if (contactCategories != null) {
				Iterator it = contactCategories.iterator();
				ContactCategory cc = null;
				while (it.hasNext()) {
					cc = (ContactCategory) it.next();
					// Categories without a description in the plant language are skipped, so each
					// ContactCategory written has one; the code goes into C and the escaped
					// description into Desc.
					if (cc.getDescription(plant.getLanguage()) == null) {
						continue;
					}
					line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("ContactCategory").append(IRouteAssistantBasicWebServices.ED)
							.append(IRouteAssistantBasicWebServices.ST).append("C").append(IRouteAssistantBasicWebServices.ED)
							.append(getTextToExport(cc.getCode())).append(IRouteAssistantBasicWebServices.ST).append("/C")
							.append(IRouteAssistantBasicWebServices.ED).append(IRouteAssistantBasicWebServices.ST).append("Desc")
							.append(IRouteAssistantBasicWebServices.ED)
							.append(
									(cc.getDescription(plant.getLanguage()) != null) ? getTextToExport(cc.getDescription(plant.getLanguage())
											.getDescription()) : "").append(IRouteAssistantBasicWebServices.ST).append("/Desc")
							.append(IRouteAssistantBasicWebServices.ED).append(IRouteAssistantBasicWebServices.ST).append("/ContactCategory")
							.append(IRouteAssistantBasicWebServices.ED).toString());
				}
			}
			line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/ContactCategories").append(IRouteAssistantBasicWebServices.ED).toString());

			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}

	/**
	 * Plain counterpart of exportContactCategoryZipXML, writing Code and Description elements one
	 * per line. The same filter applies: categories without a description in the plant language
	 * are left out, and a failed lookup leaves an element with no children.
	 */
	public String exportContactCategoryXML(Plant plant) throws ServerArchipelException {
		try {
			String line = "";
			line = "<ContactCategories>\r\n";

			ArrayList contactCategories = new ArrayList();
			try {
				contactCategories = pdContactCategory.getCollection(null);
			} catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			if (contactCategories != null) {
				Iterator it = contactCategories.iterator();
				StringBuilder lineSB = new StringBuilder();
				while (it.hasNext()) {
					ContactCategory cc = (ContactCategory) it.next();
					if (cc.getDescription(plant.getLanguage()) == null) {
						continue;
					}
					lineSB.append(new StringBuilder("<ContactCategory>\r\n").append("<Code>")
							.append(getTextToExport(cc.getCode())).append("</Code>").append("\r\n")
							.toString());
					String descr = (cc.getDescription(plant.getLanguage()) != null) ? cc.getDescription(plant.getLanguage())
							.getDescription() : "";
					lineSB.append(new StringBuilder("<Description>")
							.append(getTextToExport(descr)).append("</Description>").append("\r\n").append("</ContactCategory>")
							.append("\r\n").toString());

				}
				line = new StringBuilder(line).append(lineSB.toString()).toString();
			}
			line = line.concat("</ContactCategories>").concat("\r\n");
			return line;

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return "";
		}
	}
	
	/**
	 * Builds the safety check section for the given checks and records it as Safety.xml in
	 * xmlFileReturned. The route exporters call it in file mode with the checks they found due on
	 * the driving date.
	 */
	public void exportSafetyChecks(ArrayList safetyChecks) throws ServerArchipelException {

		try {

			StringBuffer line = new StringBuffer("");

			// build the safety check file, zipped or plain
			try {
				if (isUsedZip()) {
					line = exportSafetyChecksZipXML(safetyChecks);
				} else {
					line = new StringBuffer(exportSafetyChecksXML(safetyChecks));
				}

			} catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			xmlFileReturned.add("Safety.xml");
			xmlFileReturned.add(line.toString());

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
		}
	}

	/**
	 * Compact safety check list: an empty self-closing TruckID, then one SafCk per check with its
	 * code and description, and with Ok and NM written as N for every check.
	 */
	public StringBuffer exportSafetyChecksZipXML(@SuppressWarnings("rawtypes") ArrayList safetyChecks) throws ServerArchipelException{
		try{
			StringBuffer line = new StringBuffer(ST + "SafetyChecks" + ED + ST + "TruckID/" + ED);
			
			@SuppressWarnings({ "rawtypes"})
			Iterator it = safetyChecks.iterator();
			SafetyCheck sc = null;
			while(it.hasNext()){
				sc = (SafetyCheck)it.next();
				line.append(ST + "SafCk" + ED + ST + "Code" + ED + getTextToExport(sc.getCode()) + ST + "/Code" + ED + ST + "Des" + ED + 
							getTextToExport(sc.getDescription()) + ST + "/Des" + ED +
							ST + "Ok" + ED + "N" + ST + "/Ok" + ED + 
							ST + "NM" + ED + "N" + ST + "/NM" + ED + 
							ST + "/SafCk" + ED);
			}
			
			line.append(ST + "/SafetyChecks" + ED);
			
			return line;
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return null;
		}
	}		

	/**
	 * Plain layout of the same list under SafetyCheck, Description, Ok and NeedMaintenance; Ok and
	 * NeedMaintenance are N for every check, and TruckID is always empty.
	 */
	public String exportSafetyChecksXML(@SuppressWarnings("rawtypes") ArrayList safetyChecks) throws ServerArchipelException{
		try{
			String line = "";
			line = "<SafetyChecks>\r\n<TruckID></TruckID>\r\n";
			
			@SuppressWarnings({ "rawtypes"})
			Iterator it = safetyChecks.iterator();
			StringBuilder lineSB = new StringBuilder();
			while(it.hasNext()){
				SafetyCheck sc = (SafetyCheck)it.next();
				
				lineSB.append("\t<SafetyCheck" +
							  ">\r\n\t\t<Code>" + getTextToExport(sc.getCode()) + "</Code>\r\n" +
							  "\t" + "\t" + 
							  "<Description>" + getTextToExport(sc.getDescription()) + "</Description>\r\n" + 
							  "\t" + "\t" + "<Ok>" + "N" + "</Ok>\r\n" + 
							  "\t" + "\t" + "<NeedMaintenance>" + "N" + "</NeedMaintenance>\r\n" + 
							  "\t" + "</SafetyCheck>\r\n");
			}
			
			line = line + lineSB.toString() + "</SafetyChecks>\r\n";
			
			return line;
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return "";
		}
	}
	
	/**
	 * Adds one call to xmlFileReturned under the name Call_ plus the call number plus .xml, in the
	 * layout isUsedZip() selects. The route exporters call it in file mode for each call they list
	 * on a stop.
	 */
	public void exportCall(@SuppressWarnings("rawtypes") Contact call) throws ServerArchipelException{
		try{
			StringBuffer line=new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportCallZipXML(call);
				}else{
					line = new StringBuffer(exportCallXML(call));
				}
			}catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				writeInLog(e.getMessage());
			}
			
			xmlFileReturned.add("Call_" + call.getCallNumber() + ".xml");
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
		}
	}

	/**
	 * Compact call record: ND is the new date formatted with sdf, P the contact person number or
	 * empty when the call has none, Cat the category code, S the status, N the contact notes and
	 * FN the follow-up notes. The call must have a category; without one, getCode() fails here and
	 * the catch returns null.
	 */
	public StringBuffer exportCallZipXML(@SuppressWarnings("rawtypes") Contact call) throws ServerArchipelException{
		try{
			StringBuffer line = new StringBuffer(ST + "Call" + ED + 
								   ST + "ND" + ED + sdf.format(call.getNewDate()) + ST + "/ND" + ED + 
								   ST + "P" + ED + (call.getContactPerson() == null ? "" : String.valueOf(call.getContactPerson().getContactPersonNumber())) + ST + "/P" + ED +  
								   ST + "Cat" + ED + getTextToExport(call.getContactCategory().getCode()) + ST + "/Cat" + ED + 
								   ST + "S" + ED + call.getStatus() + ST + "/S" + ED + 
								   ST + "N" + ED + getTextToExport(call.getContactNotes()) + ST + "/N" + ED + 
								   ST + "FN" + ED + getTextToExport(call.getFollowUpNotes()) + ST + "/FN" + ED + 
								   ST + "/Call" + ED);				

			return line;
		}catch(Exception ex){
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}	
	
	/**
	 * Plain call record with the same fields under NewDate, Person, Category, Status, Notes and
	 * FollowupNotes; failures give an empty string. The plain route export wraps this text in a
	 * CallData element carrying the call number.
	 */
	public String exportCallXML(@SuppressWarnings("rawtypes") Contact call) throws ServerArchipelException{
		try{
			String line = "";
			line = "<Call>\r\n" +
					   "\t<NewDate>" + sdf.format(call.getNewDate()) + "</NewDate>\r\n" +
					   "\t" + "<Person>" + (call.getContactPerson() == null ? "" : String.valueOf(call.getContactPerson().getContactPersonNumber())) + "</Person>\r\n" +  
					   "\t" + "<Category>" + getTextToExport(call.getContactCategory().getCode()) + "</Category>\r\n" + 
					   "\t" + "<Status>" + call.getStatus() + "</Status>\r\n" + 
					   "\t" + "<Notes>" + getTextToExport(call.getContactNotes()) + "</Notes>\r\n" + 
					   "\t" + "<FollowupNotes>" + getTextToExport(call.getFollowUpNotes()) + "</FollowupNotes>\r\n" + 
					   "</Call>\r\n" ;
			
			return line;
		}catch(Exception ex){
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}
	
	@SuppressWarnings("unchecked")
	public void exportDepartment(long custID) throws ServerArchipelException{
		// Exports one customer's departments as Department_ plus the customer ID plus .xml, and
		// does nothing when BKLModuleActive is off.
		if(!BKLModuleActive) return;
		try{
			StringBuffer line=new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportDepartmentZipXML(custID, true); //crea file
				}else{
					line = new StringBuffer( exportDepartmentXML(custID, true) ); //crea file
				}
				
			}catch(Exception e){
				writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			// An empty or null section adds no file; the name and content pair is added only when
			// there is text.
			if((line == null) || (line.toString().equals(""))) return;
			
			String filename = "Department_" + String.valueOf(custID) + ".xml";
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	/**
	 * Plain department list for one customer. createFileYN true wraps it in Departments for its
	 * own file; false wraps it in DeptData with a CustID attribute so many customers can share one
	 * combined section. Departments without a description are skipped, and each written one
	 * carries its ID, description and an Active Y/N.
	 */
	@SuppressWarnings("unchecked")
	public String exportDepartmentXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return "";
		try{
			String line = "";
			
			if(createFileYN)
				line += "<Departments>\r\n";
			else
				line += "<DeptData CustID =\"" + custID + "\"" + ">" + "\r\n";
			

			String active = "";
			
			ArrayList departments = new ArrayList();
			try{
				// getInfoCollection is called with false as its second argument. If it throws, the
				// empty list stays, which produces just the opening and closing tags rather than
				// an empty string.
				departments = pdDepartment.getInfoCollection(custID, false);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				writeInLog(ex.getMessage());
			}
			
			if(departments != null){
				
				Iterator it = departments.iterator();
				StringBuilder lineSB = new StringBuilder();
				Department dept = null;
				
				while(it.hasNext()){
					dept = (Department)it.next();
					if(dept.getDescription() == null) continue;
					
					lineSB.append("\t<Dept>\r\n" + "\t\t<DeptID>" + dept.getID() + "</DeptID>\r\n" + 
								  "\t" + "\t" + "<Description>" + getTextToExport(dept.getDescription()) + "</Description>\r\n");
				
					active = (dept.isActive() ? "Y" : "N");
					
					lineSB.append("\t\t<Active>" + active + "</Active>\r\n" +
							"\t" + "</Dept>\r\n");
				}
				
				line += lineSB.toString();
				
				if(createFileYN){
					line += "</Departments>\r\n";
					return line;
				}else{
					line += "</DeptData>" + "\r\n";
					return line;
				}
			}else{
				// A null department list gives an empty string, which exportDepartment treats as
				// nothing to export; the opening tag built above is dropped.
				return "";
			}
			
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}	
	
	/**
	 * Compact department list. The body comes ready-made from pdDepartment.getInfoPDACollection,
	 * and this method only wraps it: in Departments for a file, or in DpD with a CustID attribute
	 * for the combined section. A null body returns null, which the route exporter skips.
	 */
	@SuppressWarnings("unchecked")
	public StringBuffer exportDepartmentZipXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return null;
		try{
			StringBuffer line = new StringBuffer("");
			
			if(createFileYN)
				line.append(ST + "Departments" + ED);
			else
				line.append(ST + "DpD CustID =\"" + custID + "\"" + ED);
			
			try{
				StringBuffer lineDept = pdDepartment.getInfoPDACollection(custID);
				
				if(lineDept == null) return null;
				
				line.append(lineDept);
			}catch(Exception ex){
				// If getInfoPDACollection throws, the wrapper is still closed and returned, so the
				// caller gets an element with no body rather than null.
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			if(createFileYN)
				line.append(ST + "/Departments" + ED);
			else
				line.append(ST + "/DpD" + ED);
				
			return line;
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void exportFunction(long custID) throws ServerArchipelException{
		// Exports one customer's wearer functions as Function_ plus the customer ID plus .xml when
		// BKLModuleActive is on; an empty or null result adds nothing.
		if(!BKLModuleActive) return;
		try{
			StringBuffer line = new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportFunctionZipXML(custID, true); //crea file
				}else{
					line = new StringBuffer( exportFunctionXML(custID, true) ); //crea file
				}
				
			}catch(Exception e){
				writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			if((line == null) || (line.toString().equals(""))) return;
			
			String filename = "Function_" + String.valueOf(custID) + ".xml";
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	/**
	 * Plain function list for one customer, selected by a customer condition on custID. The
	 * combined form wraps in FctData with a CustID attribute and, unlike the other plain sections,
	 * writes no CRLF after the opening or closing FctData tag. Functions without a description are
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	public String exportFunctionXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return "";
		try{
			String line = "";
			
			if(createFileYN)
				line += "<Functions>\r\n";
			else
				line += "<FctData CustID =\"" + custID + "\"" + ">";
			
			
			ArrayList functions = new ArrayList();
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			try{
				functions = pdWearerFunction.getShortCollection(sc);
			}catch(Exception ex){
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			// An empty list or a failed lookup returns an empty string, not an empty wrapper, so
			// neither a file nor a FctData block appears for that customer.
			if((functions != null) && (functions.size() > 0)){
				Iterator it = functions.iterator();
				StringBuilder lineSB = new StringBuilder();
				WearerFunction wf = null;
				
				while(it.hasNext()){
					wf = (WearerFunction)it.next();
					if(wf.getDescription() == null) continue;
					lineSB.append("\t<Function>\r\n" + "\t\t<FunctionID>" + wf.getID() + "</FunctionID>\r\n" + 
								  "\t" + "\t" + "<Description>" + 
								  getTextToExport(wf.getDescription()) + "</Description>\r\n" + 
								  "\t" + "</Function>\r\n");
				}
				
				line += lineSB.toString();
				
				if(createFileYN){
					line += "</Functions>\r\n";
					return line;
				}else{
					line += "</FctData>";
					return line;
				}
			}else{
				return "";
			}
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}

	@SuppressWarnings("unchecked")
	public StringBuffer exportFunctionZipXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return null;
		try{
			StringBuffer line = new StringBuffer("");
			
			if(createFileYN)
				line.append(ST + "Functions" + ED);
			else
				line.append(ST + "FctD CustID =\"" + custID + "\"" + ED);
			
			ArrayList functions = new ArrayList();
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			try{
				functions = pdWearerFunction.getShortCollection(sc);
			}catch(Exception ex){
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			if((functions != null) && (functions.size() > 0)){
				Iterator it = functions.iterator();
				WearerFunction wf = null;
				
				while(it.hasNext()){
					wf = (WearerFunction)it.next();
					if(wf.getDescription() == null) continue;
					line.append(ST + 
					 			  "Fun I=\"" + wf.getID() + "\" " + 
							  	  "D=\"" + getTextToExport(wf.getDescription()) + "\" " + 
							  	  "/" +  ED);
				}
				
				if(createFileYN)
					line.append(ST + "/Functions" + ED);
				else
					line.append(ST + "/FctD" + ED);
				
				functions.clear();
				functions = null;
				return line;
			}else{
				// No functions gives null rather than an empty wrapper; the route exporter checks
				// for null before appending.
				return null;
			}
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}	
	
	@SuppressWarnings("unchecked")
	public void exportLocker(long custID) throws ServerArchipelException{
		// Exports one customer's lockers as Locker_ plus the customer ID plus .xml when
		// BKLModuleActive is on; an empty or null result adds nothing.
		if(!BKLModuleActive) return;
		try{
			StringBuffer line=new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportLockerZipXML(custID, true); //crea file
				}else{
					line = new StringBuffer( exportLockerXML(custID, true) ); //crea file
				}
				
			}catch(Exception e){
				writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			if((line == null) || (line.toString().equals(""))) return;
			
			String filename = "Locker_" + String.valueOf(custID) + ".xml";
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}

	/**
	 * Exports one customer's emblem templates as EmblemTemplate_ plus the customer ID plus .xml
	 * when BKLModuleActive is on. Only a null result is skipped here.
	 */
	public void exportEmblemTemplate(long custID) throws ServerArchipelException {
		if (!BKLModuleActive) {
			return;
		}
		try {
			StringBuffer line = new StringBuffer();
			try {
				if (this.isUsedZip())
					line = exportEmblemTemplateZipXML(custID, true);
				else
					line = new StringBuffer(exportEmblemTemplateXML(custID, true));
			} catch (Exception e) {
				this.writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			if (line == null) {
				return;
			}
			String filename = "EmblemTemplate_" + String.valueOf(custID) + ".xml";
			this.xmlFileReturned.add(filename);
			this.xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		
	}

	/**
	 * exportLockerXML
	 * Exportar una coleccion de lockers en formato XML
	 *
	 * @param custID
	 * @return String
	 */
	public String exportLockerXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// Plain locker list for one customer. The selection combines a customer condition with a
		// lockerStatus condition on the value 1, and each locker gives its ID, bank and locker
		// texts.
		if (!BKLModuleActive) {
			return "";
		}
		try {
			String line;
			if (createFileYN) {
				line = "<Lockers>" + "\r\n";
			}
			else {
				line = "<LockerData CustID =\"" + custID + "\"" + ">" + "\r\n";
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			sc.addCondition("lockerStatus", 1, Integer.valueOf(1), 9);
			ArrayList lockers = this.pdLocker.getCollection(sc);
			// An empty or null list returns an empty string; a lookup that throws goes to the
			// catch, which ends in an empty string too.
			if ((lockers == null) || (lockers.size() <= 0)) {
				return "";
			}
			Iterator it = lockers.iterator();
			StringBuilder lineSB = new StringBuilder();
			while (it.hasNext()) {
				Locker locker = (Locker)it.next();
		        // The combined form wraps all lockers of the customer in LockerData with a CustID
		        // attribute, and the file form wraps them in Lockers.
		        lineSB.append("\t<Locker>" + "\r\n" + "\t" + "\t" + "<LockerID>" + locker.getID() + "</LockerID>" + "\r\n" + "\t" + "\t" + "<Bank>" + this.getTextToExport(locker.getBank()) + "</Bank>" + "\r\n" + "\t" + "\t" + "<Locker>" + this.getTextToExport(locker.getLocker()) + "</Locker>" + "\r\n" + "\t" + "</Locker>" + "\r\n");
			}
			line = line + lineSB.toString();

			if (createFileYN) {
				line += "</Lockers>" + "\r\n";
			}
			else {
				line += "</LockerData>" + "\r\n";
			}

			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return "";
	}

	/**
	 * exportLockerZipXML
	 * Exportar una coleccion de lockers en formato XML optimizado basado en ZIP
	 *
	 * @param custID
	 * @return StringBuffer
	 */
	public StringBuffer exportLockerZipXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// Compact locker list: one self-closing Lok element per locker, with ID in I, bank in B
		// and locker in L, wrapped in Lockers for a file or in LkD with a CustID attribute. Null
		// is returned when BKLModuleActive is off, when no locker matches and on any error.
		if (!BKLModuleActive) {
			return null;
		}
		try {
			StringBuffer line = new StringBuffer();
			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "Lockers" + IRouteAssistantBasicWebServices.ED);
			}
			else {
				line.append(IRouteAssistantBasicWebServices.ST + "LkD CustID =\"" + custID + "\"" + IRouteAssistantBasicWebServices.ED);
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			sc.addCondition("lockerStatus", 1, Integer.valueOf(1), 9);
			ArrayList lockers = this.pdLocker.getCollection(sc);
			if ((lockers == null) || (lockers.size() <= 0)) {
				return null;
			}
			Iterator it = lockers.iterator();
			Locker locker = null;
			while (it.hasNext()) {
				locker = (Locker)it.next();
				line.append(IRouteAssistantBasicWebServices.ST + "Lok I=\"" + locker.getID() + "\" " + "B=\"" + this.getTextToExport(locker.getBank()) + "\" " + "L=\"" + this.getTextToExport(locker.getLocker()) + "\" " + "/" + IRouteAssistantBasicWebServices.ED);
			}
			lockers.clear();
			lockers = null;
			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "Lockers" + IRouteAssistantBasicWebServices.ED);
			} else {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "LkD" + IRouteAssistantBasicWebServices.ED);
			}
			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}

	/**
	 * exportEmblemTemplateZipXML
	 * Exportar una coleccion de templateEmblem en formato XML optimizado basado en ZIP
	 *
	 * @param custID
	 * @return StringBuffer
	 * @throws ServerArchipelException
	 */
	public StringBuffer exportEmblemTemplateZipXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// Compact emblem templates. The body comes prebuilt from pdEmblemTemplate.getPDACollection
		// and is wrapped in EmblemTemplates or EmbTD. A null body returns null; if the lookup
		// throws, the wrapper is closed with no body and returned.
		if (!BKLModuleActive) {
			return null;
		}
		try {
			StringBuffer line = new StringBuffer();
			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "EmblemTemplates" + IRouteAssistantBasicWebServices.ED);
			}
			else {
				line.append(IRouteAssistantBasicWebServices.ST + "EmbTD CustID =\"" + custID + "\"" + IRouteAssistantBasicWebServices.ED);
			}
			try {
				StringBuffer lineEmb = this.pdEmblemTemplate.getPDACollection(custID);
				if  (lineEmb == null) {
					return null;
				}
                line.append(lineEmb);
			} catch (Exception ex) {
				this.writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "EmblemTemplates" + IRouteAssistantBasicWebServices.ED);
			}
			else {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "EmbTD" + IRouteAssistantBasicWebServices.ED);
			}
			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}
	
	/**
	 * exportEmblemTemplateXML
	 * Exportar una coleccion de templateEmblem en formato XML
	 */
	public String exportEmblemTemplateXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// Plain emblem templates for one customer, each with ID, description and Active Y/N.
		// Templates without a description are skipped; no templates, or a failed lookup, give an
		// empty string.
		if (!BKLModuleActive) {
			return "";
		}
		try {
			String line;
			if (createFileYN) {
				line = "<EmblemTemplates>" + "\r\n";
			}
			else {
				line = "<EmblemTmpData CustID =\"" + custID + "\"" + ">" + "\r\n";
			}
			String active = "";
			ArrayList emblemTemplates = new ArrayList();
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			try {
				emblemTemplates = this.pdEmblemTemplate.getInfoCollection(sc);
			} catch (Exception ex) {
				this.writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			if ((emblemTemplates == null) || (emblemTemplates.size() <= 0)) {
				return "";
			}
			Iterator it = emblemTemplates.iterator();
			StringBuilder lineSB = new StringBuilder();
			while (it.hasNext()) {
				EmblemTemplate emblem = (EmblemTemplate)it.next();
		        if (emblem.getDescription() == null) {
		            continue;
		        }
		        lineSB.append("\t<EmblemTemplate>" + "\r\n" + "\t" + "\t" + "<EmblemTemplateID>" + emblem.getID() + "</EmblemTemplateID>" + "\r\n" + "\t" + "\t" + "<Description>" + this.getTextToExport(emblem.getDescription()) + "</Description>" + "\r\n");
		        active = emblem.isActive() ? "Y" : "N";
		        lineSB.append("\t\t<Active>" + active + "</Active>" + "\r\n" + "\t" + "</EmblemTemplate>" + "\r\n");
			}
			line = line + lineSB.toString();

			if (createFileYN) {
				line += "</EmblemTemplates>" + "\r\n";
			}
			else {
				line += "</EmblemTmpData>" + "\r\n";
			}

			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return "";
	}
	
	
	/**
	 * Adds one invoice as Inv_ plus the invoice number plus .xml in the selected layout; an empty
	 * or null result adds nothing. Both layout writers replace the customer on the header passed
	 * in, so the caller's object is changed.
	 */
	public void exportInvoice(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges) throws Exception {
		try {
			StringBuffer line = new StringBuffer("");
			try {
				if (this.isUsedZip())
					line = exportInvoiceZipXML(invoiceHeader, invoiceSpecialCharges, true);
				else {
					line = new StringBuffer(exportInvoiceXML(invoiceHeader, invoiceSpecialCharges, true));
				}
			} catch (Exception ex) {
				this.writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			if (
				(line == null) ||
				(line.toString().equals(""))
			){
				return;
			}
			this.xmlFileReturned.add("Inv_" + invoiceHeader.getInvoiceNumber() + ".xml");
			this.xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		
	}

    /**
     * Writes one invoice with all its lines in the compact layout. The header's customer is first
     * replaced by minimal customer data, whose currency sets the price format. Then either the
     * ABSUtil switch hands the whole body to pdInvoiceHeader, or the header and lines are loaded
     * and each line is written field by field. createFileYN true gives a bare Invoice element for
     * its own file; false adds an InvD wrapper with the invoice number for the combined invoices
     * section.
     */
    public StringBuffer exportInvoiceZipXML(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges, boolean createFileYN) 
			throws Exception
	{
		try {		
			
			// A stub holding only the ID is kept if getCustomerMinimalInfoForPDA throws, and the
			// header then carries that stub.
			Customer customer = new Customer();
			customer.setID(invoiceHeader.getCustomer().getID());
			
			try {
				customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceHeader.getCustomer().getID());
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

    	   invoiceHeader.setCustomer(customer);
    		// The price pattern gets one 0 per currency decimal plus an optional trailing digit,
    		// rounded half up. With 2 decimals it is ###0.00#, so a net price of 8.5 prints as
    		// 8.50 and 8.1234 as 8.123; with 0 decimals it is ###0.#, and 8.5 prints as 8.5.
    		int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
    		String patern = "###0.";
    		StringBuilder paternSB = new StringBuilder();
    		while(decimals > 0)
    		{
    			paternSB.append("0");
    			decimals--;
    		}
    		patern = patern + paternSB.toString();
    		DecimalFormat priceFormat = new DecimalFormat(patern + "#");
    		priceFormat.setRoundingMode(RoundingMode.HALF_UP);	
    		
    		StringBuffer line = new StringBuffer("");
    		          
    		// When this ABSUtil switch is on, pdInvoiceHeader builds the invoice body from the
    		// invoice ID, the special charges, the currency decimals and the customer's minimum
    		// invoice amount, and none of the per-line code below runs.
    		if (ABSUtil.getUseOracleExpInvPDA())
    		{ 	
    		    if (!createFileYN) 
    		    {
    		    	line.append(IRouteAssistantBasicWebServices.ST+"InvD InvID =\"" + invoiceHeader.getInvoiceNumber()+ "\""+IRouteAssistantBasicWebServices.ED);
    		    }

    		    String expInvoices = pdInvoiceHeader.getExportInvoiceForPDA(invoiceHeader.getID(), invoiceSpecialCharges, invoiceHeader.getCustomer().getCurrency().getDecimals(), invoiceHeader.getCustomer().getMinimumInvoiceAmount());
    		    // The returned text uses angle brackets, so each < and > is replaced with ST and
    		    // ED to match the rest of the compact output. replaceAll reads its first argument
    		    // as a regular expression and its second as a replacement pattern.
    		    expInvoices = expInvoices.replaceAll("<", IRouteAssistantBasicWebServices.ST);
    		    expInvoices = expInvoices.replaceAll(">", IRouteAssistantBasicWebServices.ED);
    		    line.append(expInvoices);
    		   
    		    if (!createFileYN) 
    		    {
    		    	line.append(IRouteAssistantBasicWebServices.ST+"/InvD"+IRouteAssistantBasicWebServices.ED);

    		    }  		    
        		return 	line;

    		}
    		else
    		{    
    		
    			// Header details and invoice lines are loaded onto the object passed in. If that
    			// fails, the error is only logged and the invoice is written with whatever the
    			// header already holds.
    			try {
    				pdInvoiceHeader.loadInfo(invoiceHeader);
    				pdInvoiceHeader.loadDetails(invoiceHeader);
    			} catch (Exception ex) {
    				writeInLog(ex.getMessage(), 3);
    				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    			}
    		
    			if (createFileYN) {
    				line.append(IRouteAssistantBasicWebServices.ST+"Invoice"+IRouteAssistantBasicWebServices.ED);
    			}
    			else {
    				line.append(IRouteAssistantBasicWebServices.ST + "InvD InvID =\"" + invoiceHeader.getInvoiceNumber() 
    						+ "\"" + IRouteAssistantBasicWebServices.ED 
    						+ IRouteAssistantBasicWebServices.ST + "Invoice" + IRouteAssistantBasicWebServices.ED);
    			}

    			// Header fields: invoice ID, date, type, COD as Y when getOriginalCollectionType()
    			// is 1, then the prebilled, plus-adjustment, minus-adjustment, pay-this and
    			// collected amounts and the customer's minimum invoice amount, all through
    			// floatFormat. UND, PID, STA and CHK are written empty, and IIS opens the line
    			// list.
    			line.append(IRouteAssistantBasicWebServices.ST+"ID"+IRouteAssistantBasicWebServices.ED+invoiceHeader.getID()+IRouteAssistantBasicWebServices.ST+"/ID"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"DAT"+IRouteAssistantBasicWebServices.ED+sdf.format(invoiceHeader.getInvoiceDate())+IRouteAssistantBasicWebServices.ST+"/DAT"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"TYPE"+IRouteAssistantBasicWebServices.ED+invoiceHeader.getInvoiceType()+IRouteAssistantBasicWebServices.ST+"/TYPE"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"COD"+IRouteAssistantBasicWebServices.ED+(invoiceHeader.getOriginalCollectionType()==1 ? "Y" : "N")+IRouteAssistantBasicWebServices.ST+"/COD"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"PAM"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getPreBilledAmount())+IRouteAssistantBasicWebServices.ST+"/PAM"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"TPL"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getTotalPlusAdjustment())+IRouteAssistantBasicWebServices.ST+"/TPL"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"TMA"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getTotalMinusAdjustment())+IRouteAssistantBasicWebServices.ST+"/TMA"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"PAY"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getPayThisAmount())+IRouteAssistantBasicWebServices.ST+"/PAY"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"COL"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getCashCollected())+IRouteAssistantBasicWebServices.ST+"/COL"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"UND/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"PID/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"MIN"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getCustomer().getMinimumInvoiceAmount())+IRouteAssistantBasicWebServices.ST+"/MIN"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"STA/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"CHK/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"IIS"+IRouteAssistantBasicWebServices.ED);
    			
    			if (invoiceHeader.getInvoiceLines()!=null)
    			{	
    				Iterator it = invoiceHeader.getInvoiceLines().iterator();
    				while(it.hasNext())                                       
    				{
    					InvoiceLine invoiceLine = (InvoiceLine)it.next();
    					InvoiceLineProduct invoiceLineProduct = null;
    					InvoiceLineVarious invoiceLineVarious = null;
    					
    					// A line can be a product line, a various line or neither. The two locals
    					// stay null for a type they do not match, and most fields below fall back
    					// to empty or zero values when the product line is null.
    					if (invoiceLine instanceof InvoiceLineProduct) {
    						invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
    					}
    					if (invoiceLine instanceof InvoiceLineVarious) {
    						invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
    					}
        
    					// Special charge codes of this line, compared further down with the
    					// invoice-level list to fill S1 to S5.
    					ArrayList lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
    					line.append(IRouteAssistantBasicWebServices.ST+"IIS_ROW"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"ID"+IRouteAssistantBasicWebServices.ED+invoiceLine.getID()+IRouteAssistantBasicWebServices.ST+"/ID"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"N"+IRouteAssistantBasicWebServices.ED+invoiceLine.getLineNumber()+IRouteAssistantBasicWebServices.ST+"/N"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"T"+IRouteAssistantBasicWebServices.ED+invoiceLine.getInvoiceLineType().getID()+IRouteAssistantBasicWebServices.ST+"/T"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"C"+IRouteAssistantBasicWebServices.ED+getTextToExport(invoiceLine.getCode())+IRouteAssistantBasicWebServices.ST+"/C"+IRouteAssistantBasicWebServices.ED);
    					
    					// DSC line
    					if (invoiceLineProduct!=null && 
    							invoiceLineProduct.getProduct()!=null && 
    							invoiceLineProduct.getWearerEmployment()!=null && 
    							invoiceLineProduct.getWearerEmployment().getWearer()!=null && 
    							invoiceLine.getInvoiceLineType().getID() == 1L && 
    							(invoiceLineProduct.getInvoiceLineSubType() == 1L || 
    							invoiceLineProduct.getInvoiceLineSubType() == 2L)) 
    					{
    						// A product line of line type 1 and subtype 1 or 2 that has a product
    						// and a wearer is described by the product short description, a space
    						// and the wearer's full name; the short description is left out when
    						// null. Line type 18 uses code plus description, and every other line
    						// uses its description.
    						String str = null;
    						str = invoiceLineProduct.getProduct().getShortDescription();
    						line.append(IRouteAssistantBasicWebServices.ST+"DSC"+IRouteAssistantBasicWebServices.ED
                                    +((str != null)?(str+" "):"")
    								+getTextToExport(invoiceLineProduct.getWearerEmployment().getWearer().getFullName())
    								+IRouteAssistantBasicWebServices.ST+"/DSC"+IRouteAssistantBasicWebServices.ED);
    					} else if (invoiceLine.getInvoiceLineType().getID() == 18L) {
    						line.append(IRouteAssistantBasicWebServices.ST+"DSC"+IRouteAssistantBasicWebServices.ED
    								+getTextToExport(invoiceLine.getCode()+" "+invoiceLine.getDescription())
    								+IRouteAssistantBasicWebServices.ST+"/DSC"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"DSC"+IRouteAssistantBasicWebServices.ED
    								+getTextToExport(invoiceLine.getDescription())
    								+IRouteAssistantBasicWebServices.ST+"/DSC"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// SC - FM - wearer employment
    					if (invoiceLineProduct != null) 
    					{
    						// Product lines write size and finishing-method codes, empty when
    						// missing; lines of other kinds write SC, FM, WN, WM and WL all as
    						// empty self-closing tags.
    						line.append(IRouteAssistantBasicWebServices.ST+"SC"+IRouteAssistantBasicWebServices.ED+
    								(invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getCode() : "")+IRouteAssistantBasicWebServices.ST+"/SC"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"FM"+IRouteAssistantBasicWebServices.ED+
    								(invoiceLineProduct.getFinishingMethod()!=null?invoiceLineProduct.getFinishingMethod().getCode():"")+IRouteAssistantBasicWebServices.ST+"/FM"+IRouteAssistantBasicWebServices.ED);

    						if (invoiceLineProduct.getWearerEmployment() != null) 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"WN"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber()+IRouteAssistantBasicWebServices.ST+"/WN"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"WM"+IRouteAssistantBasicWebServices.ED+getTextToExport(invoiceLineProduct.getDescription())+IRouteAssistantBasicWebServices.ST+"/WM"+IRouteAssistantBasicWebServices.ED);

    							// WL joins bank and locker with a hyphen when the bank text is
    							// non-empty and a locker value exists, so bank B2 and locker 14
    							// give B2-14; with an empty bank only the locker text remains. No
    							// locker record gives an empty WL.
    							String bankLocker = "";
    							if (invoiceLineProduct.getWearerEmployment().getLocker() != null) 
    							{						
    								bankLocker = getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getBank());
    								if (!bankLocker.equals("") && invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null) {
    									bankLocker += "-";
    								}
    								bankLocker += getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
    							}	
    							line.append(IRouteAssistantBasicWebServices.ST+"WL"+IRouteAssistantBasicWebServices.ED+bankLocker+IRouteAssistantBasicWebServices.ST+"/WL"+IRouteAssistantBasicWebServices.ED);
    						} 
    						else 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"WN/"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"WM/"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"WL/"+IRouteAssistantBasicWebServices.ED);
    						}
    					} 
    					else 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"SC/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"FM/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"WN/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"WM/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"WL/"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// TT
    					line.append(IRouteAssistantBasicWebServices.ST+"TT"+IRouteAssistantBasicWebServices.ED+invoiceLine.getTaxType()+IRouteAssistantBasicWebServices.ST+"/TT"+IRouteAssistantBasicWebServices.ED);
    					
    					// BM
    					long billingmethod=0;
    					// billingmethod keeps the product line's billing method for the
    					// minimum-values block further down; it stays 0 for other lines.
    					if (invoiceLineProduct!=null) 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"BM"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getBillingMethod()+IRouteAssistantBasicWebServices.ST+"/BM"+IRouteAssistantBasicWebServices.ED);
    						billingmethod=invoiceLineProduct.getBillingMethod();
    					} 
    					else 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"BM"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/BM"+IRouteAssistantBasicWebServices.ED);
    					}
    					// SRC - SRP
    					if (invoiceLineProduct != null) 
    					{
    						// When the line has no product-list-per-customer record yet, one is
    						// looked up by invoice date, customer, product, size and finishing
    						// method, with -1 for any missing part. It is stored on the line
    						// through both setters, so later code and the caller see it on the
    						// line.
    						if (invoiceLineProduct.getProductListPerCustomer() == null) 
    						{
    							ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
    									invoiceLineProduct.getInvoiceHeader().getInvoiceDate(), 
    									invoiceLineProduct.getInvoiceHeader().getCustomer().getID(), 
    									(invoiceLineProduct.getProduct()!=null?invoiceLineProduct.getProduct().getID():-1L), 
    									(invoiceLineProduct.getSizeDefinition()!=null?invoiceLineProduct.getSizeDefinition().getID():-1L), 
    									(invoiceLineProduct.getFinishingMethod()!=null?invoiceLineProduct.getFinishingMethod().getID():-1L));
    							invoiceLineProduct.setProductListPerCustomer(plpc);
    							invoiceLineProduct.setPLPC(plpc);
    						}
    						
    						if (invoiceLineProduct.getProductListPerCustomer() != null) 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"SRC"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcMethod()+IRouteAssistantBasicWebServices.ST+"/SRC"+IRouteAssistantBasicWebServices.ED);
                                
    							// SRP depends on the SRC method: 1 takes the soil count
    							// percentage, 2 the inventory percentage, 4 the billed quantity
    							// percentage, and any other method writes 0. Method 2 with an
    							// inventory percentage of 80, for example, writes SRC 2 and SRP
    							// 80. Without a record both are 0.
    							switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
    							case 1:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount()+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							case 2:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory()+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							case 4:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty()+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							default:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							}
    						} 
    						else 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"SRC"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRC"+IRouteAssistantBasicWebServices.ED);
    							line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    						}   
    					} 
    					else 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"SRC"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRC"+IRouteAssistantBasicWebServices.ED);
    						line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);   						
    					}
    					
    					// Delivery Scheme Code
    					if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
    						// FC carries the escaped delivery scheme code of a product line; it is
    						// empty for other lines or when no code is set.
    						line.append(IRouteAssistantBasicWebServices.ST+"FC"+IRouteAssistantBasicWebServices.ED+getTextToExport(invoiceLineProduct.getDeliverySchemeCode())+IRouteAssistantBasicWebServices.ST+"/FC"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"FC/"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// DQ - IQ - PBQ - ADQ
    					if (invoiceLineProduct!=null)
    					{                    
    						// For line types 3 and 4 both quantities use floatFormat. For other
    						// product lines integerFormat is used, a quantity of -999.0 gives an
    						// empty tag, and types 7 and 8 write a delivered quantity of 0.
    						if (invoiceLine.getInvoiceLineType().getID()==4 || invoiceLine.getInvoiceLineType().getID()==3)
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLineProduct.getDeliveredQty())+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"IQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLineProduct.getInventoryQty())+IRouteAssistantBasicWebServices.ST+"/IQ"+IRouteAssistantBasicWebServices.ED);
    						}
    						else
    						{
    							if (invoiceLineProduct.getDeliveredQty() == -999.0)
    							{
    								line.append(IRouteAssistantBasicWebServices.ST+"DQ/"+IRouteAssistantBasicWebServices.ED);
    							} else {
    								if (invoiceLine.getInvoiceLineType().getID() == 7 || invoiceLine.getInvoiceLineType().getID() == 8) {
    									line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED);
    								} else {
    									line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLineProduct.getDeliveredQty())+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED);
    								}
    							}
    										
    							if (invoiceLineProduct.getInventoryQty() == -999.0)
    							{
    								line.append(IRouteAssistantBasicWebServices.ST+"IQ/"+IRouteAssistantBasicWebServices.ED);
    							} else {
    								line.append(IRouteAssistantBasicWebServices.ST+"IQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLineProduct.getInventoryQty())+IRouteAssistantBasicWebServices.ST+"/IQ"+IRouteAssistantBasicWebServices.ED);
    							}
    						}
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"IQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/IQ"+IRouteAssistantBasicWebServices.ED);
    					}
    						
    					// Billed and adjustment quantities follow the same split: floatFormat for
    					// line types 3 and 4, integerFormat otherwise.
    					if (invoiceLine.getInvoiceLineType().getID() == 4L || invoiceLine.getInvoiceLineType().getID() == 3L) 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"PBQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getBilledQty())+IRouteAssistantBasicWebServices.ST+"/PBQ"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"AQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getAdjustmentBilledQty())+IRouteAssistantBasicWebServices.ST+"/AQ"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"PBQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLine.getBilledQty())+IRouteAssistantBasicWebServices.ST+"/PBQ"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"AQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLine.getAdjustmentBilledQty())+IRouteAssistantBasicWebServices.ST+"/AQ"+IRouteAssistantBasicWebServices.ED);
    					}
    						
    					if (invoiceLineProduct!=null) {  
    						line.append(IRouteAssistantBasicWebServices.ST+"ADQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLineProduct.getAdjustmentDeliveredQty())+IRouteAssistantBasicWebServices.ST+"/ADQ"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"ADQ"+IRouteAssistantBasicWebServices.ED+"0.0"+IRouteAssistantBasicWebServices.ST+"/ADQ"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// PA - AA - PR 
    					double netPrice = (invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage())) / 100;
    					
    					// The net price removes the discount percentage: a price of 10.00 with 15
    					// percent gives 10 * 85 / 100 = 8.5, written through priceFormat as 8.50
    					// for a two-decimal currency. AA is the adjustment amount minus the line
    					// amount when an adjustment reason is set, so 35 and 40 give -5; without a
    					// reason it is the adjustment amount.
    					line.append(IRouteAssistantBasicWebServices.ST+"PA"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getAmount())+IRouteAssistantBasicWebServices.ST+"/PA"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"AA"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getAdjustmentReason() !=null ? invoiceLine.getAdjustmentAmount()-invoiceLine.getAmount(): invoiceLine.getAdjustmentAmount())+IRouteAssistantBasicWebServices.ST+"/AA"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"PR"+IRouteAssistantBasicWebServices.ED+priceFormat.format(netPrice)+IRouteAssistantBasicWebServices.ST+"/PR"+IRouteAssistantBasicWebServices.ED);
    							    					
    					// Various lines write their percentage and over amount; all other lines
    					// write 0 for both.
    					if (invoiceLineVarious!=null) 
    					{                    	
    						line.append(IRouteAssistantBasicWebServices.ST+"PC"+IRouteAssistantBasicWebServices.ED+invoiceLineVarious.getPercentage()+IRouteAssistantBasicWebServices.ST+"/PC"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"OA"+IRouteAssistantBasicWebServices.ED+ floatFormat.format(invoiceLineVarious.getOverAmount())+IRouteAssistantBasicWebServices.ST+"/OA"+IRouteAssistantBasicWebServices.ED);
    					}
    					else
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"PC"+IRouteAssistantBasicWebServices.ED+"0"+IRouteAssistantBasicWebServices.ST+"/PC"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"OA"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/OA"+IRouteAssistantBasicWebServices.ED);
    					}
    						
    					// ARC - E - SM  
    					line.append(IRouteAssistantBasicWebServices.ST+"ARC"+IRouteAssistantBasicWebServices.ED+(invoiceLine.getAdjustmentReason() !=null ? invoiceLine.getAdjustmentReason().getCode() : "")+IRouteAssistantBasicWebServices.ST+"/ARC"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"E"+IRouteAssistantBasicWebServices.ED+(invoiceLine.isExtend() ? "Y" : "N")+IRouteAssistantBasicWebServices.ST+"/E"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"SM"+IRouteAssistantBasicWebServices.ED+(invoiceLine.isSubjectToMinimum() ? "Y" : "N")+IRouteAssistantBasicWebServices.ST+"/SM"+IRouteAssistantBasicWebServices.ED);

    					// add min - max amounts for special charges	
    					if (invoiceLine.getInvoiceLineType().getID() == 16L) {
    						// Line type 16 looks up a special charge record for the customer and
    						// the line code. When one is found and it is not a fixed amount, MINA
    						// and MAXA are added; a failed lookup is logged and the line gets
    						// neither element.
    						CustomerSpecialCharge csc = null;
    						
    						try {
								csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceHeader.getCustomer().getID(), invoiceLine.getCode());
    						} catch (Exception ex) {
    			    				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    						}
    						
    						if (csc != null) {
    							if (!csc.isFixedAmount()) {
    								// A limit is written empty only when its has-flag is false and
    								// its amount is -999.0; in every other case the amount is
    								// written through floatFormat. The plain layout tests only the
    								// flag.
    								line.append(IRouteAssistantBasicWebServices.ST+"MINA"+IRouteAssistantBasicWebServices.ED+
    										(!csc.isHasMinim() && csc.getMinimumAmount()==-999.0 ? "" : floatFormat.format(csc.getMinimumAmount()))+
    										IRouteAssistantBasicWebServices.ST+"/MINA"+IRouteAssistantBasicWebServices.ED+
    										IRouteAssistantBasicWebServices.ST+"MAXA"+IRouteAssistantBasicWebServices.ED+
    										(!csc.isHasMaxim() && csc.getMaximumAmount()==-999.0 ? "" : floatFormat.format(csc.getMaximumAmount()))+
    										IRouteAssistantBasicWebServices.ST+"/MAXA"+IRouteAssistantBasicWebServices.ED);
    							}
    						}
    					}
    					
    					// S1-S5 
    					for(int i = 0; i < invoiceSpecialCharges.size(); i++) 
    					{
    						// S1 to S5 line up with the invoice-level special charge list:
    						// position i writes that charge code in S(i+1) when this line carries
    						// it, and an empty element otherwise. With invoice charges A, B, C and
    						// line charges B, for example, S1 is empty, S2 holds B, S3 is empty,
    						// and the next loop adds empty S4 and S5.
    						int index = i + 1;
    						if (lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"S"+index+IRouteAssistantBasicWebServices.ED+invoiceSpecialCharges.get(i).toString()+IRouteAssistantBasicWebServices.ST+"/S"+index+IRouteAssistantBasicWebServices.ED);
    						} 
    						else 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"S"+index+IRouteAssistantBasicWebServices.ED+IRouteAssistantBasicWebServices.ST+"/S"+index+IRouteAssistantBasicWebServices.ED);
    						}
    					}
    					for(int i = invoiceSpecialCharges.size(); i < 5; i++) 
    					{
    						int index = i + 1;
    						// The padding loop fills up to five S elements; the route exporters
    						// pass at most five invoice-level charges, since invoices with more
    						// are not exported.
    						line.append(IRouteAssistantBasicWebServices.ST+"S"+index+IRouteAssistantBasicWebServices.ED+IRouteAssistantBasicWebServices.ST+"/S"+index+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// ORC is always empty and OQ always 0 in this export.
    					line.append(IRouteAssistantBasicWebServices.ST+"ORC/"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"OQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/OQ"+IRouteAssistantBasicWebServices.ED);
    						    					
    					// minimum values
    					double minQty = 0, minPerc = 0;
    					int minFreq = 0;
    					ProductListPerCustomer plpc = null;
    					// Minimum values apply only to line type 1 with billing method 2 on a
    					// product line. With no minimum percentage MQ is the minimum quantity;
    					// otherwise it is that percentage of the inventory quantity passed to
    					// ABSUtil.round with 0 digits, so 50 percent of 7 passes 3.5. MP is the
    					// percentage, and MF comes from the product-list-per-customer record.
    					if (invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2 && invoiceLineProduct != null) {
    						if (invoiceLineProduct.getMinPercentage() == 0) {
    							minQty = invoiceLineProduct.getMinQuantity();
    						} else {
    							minQty = ABSUtil.round(invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100 , 0);
    						}
    						minPerc = invoiceLineProduct.getMinPercentage();
    						
    						// minimum frequency
    						try {
    							// Any exception in this lookup, including a missing size or
    							// finishing method, is caught without logging and MF stays 0.
    							plpc = pdProductListPerCustomer.getProductListPerCustomer(
    									invoiceHeader.getInvoiceDate(), 
    									invoiceHeader.getCustomer().getID(), 
    									invoiceLineProduct.getProduct().getID(), 
    									invoiceLineProduct.getSizeDefinition().getID(), 
    									invoiceLineProduct.getFinishingMethod().getID());
    							if (plpc != null) {
    								minFreq = plpc.getMinFrequency();
    							}
    						} catch (Exception ex) {
    						}
    					}
    					line.append(IRouteAssistantBasicWebServices.ST+"MQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(minQty)+IRouteAssistantBasicWebServices.ST+"/MQ"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"MF"+IRouteAssistantBasicWebServices.ED+minFreq+IRouteAssistantBasicWebServices.ST+"/MF"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"MP"+IRouteAssistantBasicWebServices.ED+integerFormat.format(minPerc)+IRouteAssistantBasicWebServices.ST+"/MP"+IRouteAssistantBasicWebServices.ED);
    						    					
    					// SER
    					int ser = 0;
    					long qtyToPick = 0;
    					// The SER block needs line type 1 or 2 and a product line with product,
    					// size and finishing method. It reuses the record fetched for the minimum
    					// values when there is one, and otherwise looks it up again.
    					if ((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L) 
    							&& invoiceLineProduct != null && invoiceLineProduct.getProduct() != null 
    							&& invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null) {
    						
    						if (plpc == null) {
        						try {
        							plpc= pdProductListPerCustomer.getProductListPerCustomer(
        									invoiceHeader.getInvoiceDate(), 
        									invoiceHeader.getCustomer().getID(), 
        									invoiceLineProduct.getProduct().getID(), 
        									invoiceLineProduct.getSizeDefinition().getID(), 
        									invoiceLineProduct.getFinishingMethod().getID());
        						} catch (Exception ex) {
        						}
        					}

    						if (plpc != null) {
	    						// SER takes the soil count method only when that method is not 3
	    						// and the record is a straight even exchange; otherwise it stays
	    						// 0. A non-zero SER fetches the quantity to pick for customer,
	    						// stop, product, size, finishing method and invoice date, and a
	    						// failure there keeps 0.
	    						if (plpc.getSoilCountMethod() != 3) {
	    							if (plpc.isStraightEvenExchange()) {
	    								ser = plpc.getSoilCountMethod();
	    							}
	    						}
		    					    						
	    						if (ser != 0) {
		    						try {
		    							qtyToPick = pdStraightEvenReturn.getQtyToPick(
		    									invoiceHeader.getCustomer().getID(), 
		    									invoiceHeader.getStop().getID(), 
		    									invoiceLineProduct.getProduct().getID(), 
		    									invoiceLineProduct.getSizeDefinition().getID(), 
		    									invoiceLineProduct.getFinishingMethod().getID(), 
		    									invoiceHeader.getInvoiceDate());
		    						} catch (Exception ex) {
		    						}
		    					}
    						}
    					}
    					line.append(IRouteAssistantBasicWebServices.ST+"SER"+IRouteAssistantBasicWebServices.ED+integerFormat.format(ser)+IRouteAssistantBasicWebServices.ST+"/SER"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"QTP"+IRouteAssistantBasicWebServices.ED+integerFormat.format(qtyToPick)+IRouteAssistantBasicWebServices.ST+"/QTP"+IRouteAssistantBasicWebServices.ED);
    					
    					// PQ
    					if (ser == 1 || ser == 0) {
    						// PQ repeats the quantity to pick only when SER is neither 0 nor 1.
    						// SER 2 with 6 to pick writes SER 2, QTP 6 and PQ 6, while SER 1
    						// writes QTP 6 and an empty PQ.
    						line.append(IRouteAssistantBasicWebServices.ST+"PQ/"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"PQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(qtyToPick)+IRouteAssistantBasicWebServices.ST+"/PQ"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					line.append(IRouteAssistantBasicWebServices.ST+"/IIS_ROW"+IRouteAssistantBasicWebServices.ED);
    				}
    			}
    			
    			// IIS and Invoice are closed even when the header has no lines, giving an empty
    			// line list.
    			line.append(IRouteAssistantBasicWebServices.ST+"/IIS"+IRouteAssistantBasicWebServices.ED+IRouteAssistantBasicWebServices.ST+"/Invoice"+IRouteAssistantBasicWebServices.ED);
    			
    			if (!createFileYN) 
    			{
    				line.append(IRouteAssistantBasicWebServices.ST+"/InvD"+IRouteAssistantBasicWebServices.ED);
    			}
    			
    			return line;
    		}
		} catch (Exception ex) {
				// Any failure while writing the invoice is logged, and null is returned below.
				writeInLog(ex.getMessage(), 3);
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}

	/**
	 * Plain invoice writer with the same field logic as exportInvoiceZipXML, using long tag names
	 * with tab indents and CRLF line ends. It loads the full customer and its currency separately
	 * instead of minimal data, does not load the header's lines, and always writes lines field by
	 * field. The file form is wrapped in Invoice; the combined form adds InvData with an InvID
	 * attribute.
	 */
	public String exportInvoiceXML(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges, boolean createFileYN) throws Exception {
		try {
			// Customer and currency start as stubs holding only their IDs; if loading throws,
			// those stubs are set on the header and exported as they are.
			Customer customer = new Customer();
			customer.setID(invoiceHeader.getCustomer().getID());		
			Currency currency = new Currency();		
			currency.setID(invoiceHeader.getCustomer().getCurrency().getID());
			try { 
				pdCustomer.loadInfo(customer); 
				pdCurrency.load(currency);
			}catch (Exception ex) {
				writeInLog(ex.getMessage());		
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}			
			invoiceHeader.setCustomer(customer);
			invoiceHeader.getCustomer().setCurrency(currency);
					
			// Same price pattern as the compact writer: one 0 per currency decimal plus an
			// optional digit, rounded half up, so 3 decimals give ###0.000#.
			int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
			String patern = "###0.";
			StringBuilder paternSB = new StringBuilder();
			while(decimals > 0){
				paternSB.append("0");
				decimals--;
			}
			patern += paternSB.toString();
			DecimalFormat priceFormat = new DecimalFormat(patern+"#");
			priceFormat.setRoundingMode(RoundingMode.HALF_UP);
			
			String line = "";
			if(createFileYN){
				line += "<Invoice>" + "\r\n";
			}else {
				line += "<InvData InvID =\"" + invoiceHeader.getInvoiceNumber() + "\"" + ">" + "\r\n";
				line += "<Invoice>" + "\r\n";
			}
			line += "<ID>"+invoiceHeader.getID() + "</ID>"+ "\r\n";
			line += "<InvoiceDate>"+sdf.format(invoiceHeader.getInvoiceDate()) + "</InvoiceDate>" + "\r\n";
			line += "<CODInvoice>"+(invoiceHeader.getOriginalCollectionType() == 1? "Y" : "N") + "</CODInvoice>" + "\r\n";
			line += "<PrebilledAmount>"+floatFormat.format(invoiceHeader.getPreBilledAmount()) + "</PrebilledAmount>" + "\r\n";
			line += "<TotalPlusAdjustments>"+floatFormat.format(invoiceHeader.getTotalPlusAdjustment()) + "</TotalPlusAdjustments>" + "\r\n";
			line += "<TotalMinusAdjustments>"+floatFormat.format(invoiceHeader.getTotalMinusAdjustment()) + "</TotalMinusAdjustments>" + "\r\n";
			line += "<PayThisAmount>"+floatFormat.format(invoiceHeader.getPayThisAmount()) + "</PayThisAmount>" + "\r\n";
			line += "<CashCollected>"+floatFormat.format(invoiceHeader.getCashCollected()) + "</CashCollected>" + "\r\n";
			line += "<UndeliverReasonCode>"+"" + "</UndeliverReasonCode>" + "\r\n";
			line += "<PersonIdentification>"+"" + "</PersonIdentification>" + "\r\n";
			line += "<MinimumInvoiceAmount>"+floatFormat.format(invoiceHeader.getCustomer().getMinimumInvoiceAmount()) + "</MinimumInvoiceAmount>" + "\r\n";
			line += "<Status>"+"" + "</Status>" + "\r\n";
			line += "<CheckNumber>"+"" + "</CheckNumber>" + "\r\n";
			// Unlike the compact layout, the header has no invoice type element; Invoice-Items
			// holds one Invoice-Item per line.
			line += "<Invoice-Items>" + "\r\n";
			
			if (invoiceHeader.getInvoiceLines() != null) {
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				InvoiceLineProduct invoiceLineProduct;
				InvoiceLineVarious invoiceLineVarious;
				while (it.hasNext()) {
					InvoiceLine invoiceLine= (InvoiceLine) it.next();
					invoiceLineProduct = null;
					invoiceLineVarious = null;
					if(invoiceLine instanceof InvoiceLineProduct)
						invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
					if(invoiceLine instanceof InvoiceLineVarious)
						invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
					
					ArrayList lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
					
					line += "	<Invoice-Item>" + "\r\n";
					line += "		<"+"LineID"+">"+invoiceLine.getID()+"</"+"LineID"+">" + "\r\n";
					line += "	" + "	"+"<"+"LineNumber"+">"+invoiceLine.getLineNumber()+"</"+"LineNumber"+">" + "\r\n";
					line += "	" + "	"+"<"+"LineType"+">"+ invoiceLine.getInvoiceLineType().getID() + "</"+"LineType"+">" + "\r\n";
					line += "	" + "	"+"<"+"Code"+">"+ getTextToExport(invoiceLine.getCode()) + "</"+"Code"+">" + "\r\n";
					// Description rules match the compact writer, except that the short
					// description also passes through getTextToExport here.
					if(invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().getWearer() != null 
						&& invoiceLine.getInvoiceLineType().getID() == 1L && (invoiceLineProduct.getInvoiceLineSubType() == 1L || invoiceLineProduct.getInvoiceLineSubType() == 2L)
					){
						String str = null;
						str = invoiceLineProduct.getProduct().getShortDescription();
						line += "	" + "	"+"<"+"Description"+">" + getTextToExport((str!=null ? str + " " : ""))+ getTextToExport(invoiceLineProduct.getWearerEmployment().getWearer().getFullName()) + "</"+"Description"+">" + "\r\n";
						
					}else if(invoiceLine.getInvoiceLineType().getID() == 18L){
						line += "	" + "	"+"<"+"Description"+">"+ getTextToExport(invoiceLine.getCode())+" "+ getTextToExport(invoiceLine.getDescription()) + "</"+"Description"+">" + "\r\n";
					}else{
						line += "	" + "	"+"<"+"Description"+">"+ getTextToExport(invoiceLine.getDescription()) + "</"+"Description"+">" + "\r\n";
					}
					
					if(invoiceLineProduct != null) {
						line += "	" + "	"+"<"+"SizeCode"+">"+(invoiceLineProduct.getSizeDefinition() != null ? getTextToExport(invoiceLineProduct.getSizeDefinition().getCode()) : "") + "</"+"SizeCode"+">" + "\r\n";
						line += "	" + "	"+"<"+"FinishingMethodCode"+">"+(invoiceLineProduct.getFinishingMethod() != null ? getTextToExport(invoiceLineProduct.getFinishingMethod().getCode()) : "") + "</"+"FinishingMethodCode"+">" + "\r\n";
						if(invoiceLineProduct.getWearerEmployment()!=null) {
							line += "	" + "	"+"<"+"WearerNumber"+">"+(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber()) + "</"+"WearerNumber"+">" + "\r\n";
							line += "	" + "	"+"<"+"WearerName"+">"+(getTextToExport(invoiceLineProduct.getDescription())) + "</"+"WearerName"+">" + "\r\n";
							String bankLocker = "";
							if(invoiceLineProduct.getWearerEmployment().getLocker() != null){
								bankLocker = getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getBank());
								// Same bank-and-locker joining as the compact writer; the joined
								// text goes through getTextToExport again when written.
								if(!bankLocker.equals("") && invoiceLineProduct.getWearerEmployment().getLocker().getLocker()!=null) bankLocker += "-";
								bankLocker += getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
								
							}
							line += "	" + "	"+"<"+"WearerLocker"+">"+(getTextToExport(bankLocker)) + "</"+"WearerLocker"+">" + "\r\n";
						}else {
							line += "	" + "	"+"<"+"WearerNumber"+"></"+"WearerNumber"+">" + "\r\n";
							line += "	" + "	"+"<"+"WearerName"+"></"+"WearerName"+">" + "\r\n";
							line += "	" + "	"+"<"+"WearerLocker"+"></"+"WearerLocker"+">" + "\r\n";
						}
					}else {
						line += "	" + "	"+"<"+"SizeCode"+"></"+"SizeCode"+">" + "\r\n";
						line += "	" + "	"+"<"+"FinishingMethodCode"+"></"+"FinishingMethodCode"+">" + "\r\n";
						line += "	" + "	"+"<"+"WearerNumber"+"></"+"WearerNumber"+">" + "\r\n";
						line += "	" + "	"+"<"+"WearerName"+"></"+"WearerName"+">" + "\r\n";
						line += "	" + "	"+"<"+"WearerLocker"+"></"+"WearerLocker"+">" + "\r\n";
					}
					line += "	" + "	"+"<"+"TaxType"+">"+ invoiceLine.getTaxType() + "</"+"TaxType"+">" + "\r\n";
					
					long billingmethod = 0;
					if(invoiceLineProduct != null) {
						line += "	" + "	"+"<"+"BillingMethod"+">"+ invoiceLineProduct.getBillingMethod() + "</"+"BillingMethod"+">" + "\r\n";
						billingmethod = invoiceLineProduct.getBillingMethod();
					}else	line += "	" + "	"+"<"+"BillingMethod"+">"+ "0" + "</"+"BillingMethod"+">" + "\r\n";
					
					if(invoiceLineProduct != null) {
						line += "	" + "	"+"<"+"FrequencyCode"+">"+ getTextToExport(invoiceLineProduct.getDeliverySchemeCode()) + "</"+"FrequencyCode"+">" + "\r\n";
						
					}else	line += "	" + "	"+"<"+"FrequencyCode"+">"+"" + "</"+"FrequencyCode"+">" + "\r\n";
					
					if(invoiceLineProduct != null) {
						if(invoiceLine.getInvoiceLineType().getID() == 4L || invoiceLine.getInvoiceLineType().getID() == 3L){
							line += "	" + "	"+"<"+"DeliveredQuantity"+">"+floatFormat.format(invoiceLineProduct.getDeliveredQty()) + "</"+"DeliveredQuantity"+">" + "\r\n";
							line += "	" + "	"+"<"+"InventoryQuantity"+">"+floatFormat.format(invoiceLineProduct.getInventoryQty()) + "</"+"InventoryQuantity"+">" + "\r\n";
						}else {
							// Delivered and inventory quantities follow the compact rules:
							// floatFormat for line types 3 and 4; otherwise -999 gives an empty
							// element, types 7 and 8 give delivered 0, and integerFormat is used.
							if(invoiceLineProduct.getDeliveredQty() == -999){
								line += "	" + "	"+"<"+"DeliveredQuantity"+">"+ "" + "</"+"DeliveredQuantity"+">" + "\r\n";
							}else if(invoiceLine.getInvoiceLineType().getID() ==7l || invoiceLine.getInvoiceLineType().getID() ==8l ) {
								line += "	" + "	"+"<"+"DeliveredQuantity"+">"+0 + "</"+"DeliveredQuantity"+">" + "\r\n";
							}else {
								line += "	" + "	"+"<"+"DeliveredQuantity"+">"+integerFormat.format(invoiceLineProduct.getDeliveredQty()) + "</"+"DeliveredQuantity"+">" + "\r\n";
							}
							if(invoiceLineProduct.getInventoryQty() == -999){
								line += "	" + "	"+"<"+"InventoryQuantity"+">"+ "" + "</"+"InventoryQuantity"+">" + "\r\n";
							}else {
								line += "	" + "	"+"<"+"InventoryQuantity"+">"+integerFormat.format(invoiceLineProduct.getInventoryQty()) + "</"+"InventoryQuantity"+">" + "\r\n";								
							}
						}		
					}else {
						line += "	" + "	"+"<"+"DeliveredQuantity"+">"+0 + "</"+"DeliveredQuantity"+">" + "\r\n";
						line += "	" + "	"+"<"+"InventoryQuantity"+">"+0 + "</"+"InventoryQuantity"+">" + "\r\n";
					}
					if(invoiceLine.getInvoiceLineType().getID() != 4L && invoiceLine.getInvoiceLineType().getID() != 3L){
						line += "	" + "	"+"<PreBilledQuantity>"+integerFormat.format(invoiceLine.getBilledQty()) + "</PreBilledQuantity>" + "\r\n";
						line += "	" + "	"+"<AdjustmentQuantity>"+integerFormat.format(invoiceLine.getAdjustmentBilledQty()) + "</AdjustmentQuantity>" + "\r\n";

					}else{
						line += "	" + "	"+"<PreBilledQuantity>"+floatFormat.format(invoiceLine.getBilledQty()) + "</PreBilledQuantity>" + "\r\n";
						line += "	" + "	"+"<AdjustmentQuantity>"+floatFormat.format(invoiceLine.getAdjustmentBilledQty()) + "</AdjustmentQuantity>" + "\r\n";						
					}
					
					if(invoiceLineProduct != null){
						line += "	" + "	"+"<AdjustmentDeliveredQuantity>"+floatFormat.format(invoiceLineProduct.getAdjustmentDeliveredQty()) + "</AdjustmentDeliveredQuantity>" + "\r\n";
					}else{
						line += "	" + "	"+"<AdjustmentDeliveredQuantity>"+"0.0" + "</AdjustmentDeliveredQuantity>" + "\r\n";
					}
					
					double netPrice = invoiceLine.getPrice()*(100-invoiceLine.getDiscountPercentage())/100;					
									
					line += "	" + "	"+"<PrebilledAmount>"+floatFormat.format(invoiceLine.getAmount()) + "</PrebilledAmount>" + "\r\n";
					// AdjustmentAmount is the stored adjustment amount as it is; the compact AA
					// subtracts the line amount when an adjustment reason is set.
					line += "	" + "	"+"<AdjustmentAmount>"+floatFormat.format(invoiceLine.getAdjustmentAmount()) + "</AdjustmentAmount>" + "\r\n";					
					line += "	" + "	"+"<"+"Price"+">"+ priceFormat.format(netPrice) + "</"+"Price"+">" + "\r\n";
	
					
					if(invoiceLineVarious != null) {
						line += "	" + "	"+"<"+"Percentage"+">"+invoiceLineVarious.getPercentage() + "</"+"Percentage"+">" + "\r\n";
						line += "	" + "	"+"<"+"OverAmount"+">"+floatFormat.format(invoiceLineVarious.getOverAmount()) + "</"+"OverAmount"+">" + "\r\n";
					}else {
						line += "	" + "	"+"<"+"Percentage"+">"+"0" + "</"+"Percentage"+">" + "\r\n";
						line += "	" + "	"+"<"+"OverAmount"+">"+"0" + "</"+"OverAmount"+">" + "\r\n";
					}
							
					line += "	" + "	"+"<"+"AdjustmentReasonCode"+">"+(invoiceLine.getAdjustmentReason() != null ? getTextToExport(invoiceLine.getAdjustmentReason().getCode()) : "") + "</"+"AdjustmentReasonCode"+">" + "\r\n";
					line += "	" + "	"+"<"+"Extend"+">"+(invoiceLine.isExtend() ? "Y" : "N") + "</"+"Extend"+">" + "\r\n";
					line += "	" + "	"+"<"+"SubjectToMinimum"+">"+(invoiceLine.isSubjectToMinimum() ? "Y" : "N") + "</"+"SubjectToMinimum"+">" + "\r\n";	
					
					if(invoiceLine.getInvoiceLineType().getID() == 16L) {
						CustomerSpecialCharge csc = null;
						try {
							csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceHeader.getCustomer().getID(), invoiceLine.getCode());
						}catch (Exception ex) {      
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
						}
						// MinimumAmount and MaximumAmount are empty whenever the matching has-flag
						// is false, whatever the stored amount.
						if(csc != null && csc.isFixedAmount() == false){
							line += "	" + "	"+"<"+"MinimumAmount"+">"+ (csc.isHasMinim() ? floatFormat.format(csc.getMinimumAmount()) : "") + "</"+"MinimumAmount"+">" + "\r\n";	
							line += "	" + "	"+"<"+"MaximumAmount"+">"+ (csc.isHasMaxim() ? floatFormat.format(csc.getMaximumAmount()) : "") + "</"+"MaximumAmount"+">" + "\r\n";	
						}
					}
					// The special charge elements are appended through a StringBuilder seeded with
					// the current text and copied back into line. Order and padding to five match
					// the compact S1 to S5 logic, with the values escaped.
					StringBuilder sb = new StringBuilder (line);
					int i;
					for (i = 0; i < invoiceSpecialCharges.size(); i++) {						
						int index = i + 1;
						if(lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "	", "	", "<SpecialChargeCode", String.valueOf(index), ">", getTextToExport(invoiceSpecialCharges.get(i).toString()), "</SpecialChargeCode", String.valueOf(index), ">", "\r\n" });
						else
							ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "	", "	", "<SpecialChargeCode", String.valueOf(index), ">", "</SpecialChargeCode", String.valueOf(index), ">", "\r\n" });
					}
					// empty special charge tags up to the fifth
					for (i = invoiceSpecialCharges.size(); i < 5; i++) {
						int index = i + 1;
						ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "	", "	", "<SpecialChargeCode", String.valueOf(index), ">", "</SpecialChargeCode", String.valueOf(index), ">", "\r\n" });
					}
					line = sb.toString();
					line += "	" + "	"+"<OrderingReasonCode>"+ "</OrderingReasonCode>" + "\r\n";	
					line += "	" + "	"+"<OrderQty>"+ "0" + "</OrderQty>" + "\r\n";	
					
					double minQty = 0;
					int minFreq = 0;
					double minPerc = 0;
					
					ProductListPerCustomer plpc = null;
					// Minimum values follow the compact writer; any lookup error leaves MinFreq at
					// 0.
					if(invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2 && invoiceLineProduct != null){
						if(invoiceLineProduct.getMinPercentage() == 0){
							minQty = invoiceLineProduct.getMinQuantity();
						}else{
							minQty = ABSUtil.round(invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100, 0);
						}						
						minPerc = invoiceLineProduct.getMinPercentage();						
						try{
							plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID());
							if(plpc != null) minFreq = plpc.getMinFrequency();
						}catch(Exception e){}							
					}
					line += "	" + "	"+"<"+"MinQty"+">"+ integerFormat.format(minQty) + "</"+"MinQty"+">" + "\r\n";	
					line += "	" + "	"+"<"+"MinFreq"+">"+ minFreq + "</"+"MinFreq"+">" + "\r\n";
					line += "	" + "	"+"<"+"MinPerc"+">"+ integerFormat.format(minPerc) + "</"+"MinPerc"+">" + "\r\n";
					
					int ser = 0;
					long qtyToPick = 0;
					// SER, QtyToPick and PickUpQty follow the compact rules and reuse the record
					// fetched for the minimum values when there is one.
					if((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L) 
						&& invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null
					){

						if(plpc == null){
							try{
								plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID());
							}catch(Exception e){}	
						}
						if(plpc != null){
							if(plpc.getSoilCountMethod() != 3 && plpc.isStraightEvenExchange())
								ser = plpc.getSoilCountMethod();
						
							if(ser != 0){
								try {
									qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceHeader.getCustomer().getID(), invoiceHeader.getStop().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate()) ;
								}catch(Exception e){}		
							}
						}
					}
					line += "	" + "	"+"<"+"SER"+">"+ integerFormat.format(ser) + "</"+"SER"+">" + "\r\n";
					line += "	" + "	"+"<"+"QtyToPick"+">"+ integerFormat.format(qtyToPick) + "</"+"QtyToPick"+">" + "\r\n";
					if(ser != 1 && ser != 0) 
						line += "	" + "	"+"<"+"PickUpQty"+">"+ integerFormat.format(qtyToPick) + "</"+"PickUpQty"+">" + "\r\n";						
					else 
						line += "	" + "	"+"<"+"PickUpQty"+">"+ "" + "</"+"PickUpQty"+">" + "\r\n";																			

					line += "	</Invoice-Item>" + "\r\n";
				}
				
			}				
			line += "</Invoice-Items>" + "\r\n";
			line += "</Invoice>" + "\r\n";
			// InvData is closed without a trailing CRLF.
			if(!createFileYN){
				line += "</InvData>";
			}
			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);		
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());	
		}		
		return "";
	}

	/**
	 * Compact route export for one route control. It writes the route header and each stop with
	 * its invoices, calls, aging and contacts, collects per-customer sections once per customer,
	 * and adds due truck safety checks, contact categories and, with BKLModuleActive, flags,
	 * finishing methods and products, ending with delivery schemes and product contracts.
	 * justCreateXmlfileYN true sends each piece to xmlFileReturned as its own file; false stores
	 * the pieces in xmlReturned. It returns xmlFileReturned, which is null after a caught error.
	 */
	public ArrayList exportRouteControlZipXML(CallbackObject pl, RouteControl rc, boolean justCreateXmlfileYN, Plant pl1, Language cLang, RALogFile log) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		Timestamp startSyncProcess = new Timestamp(System.currentTimeMillis());
		// Debug level is read from the plant argument; at 1 or more the progress messages are also
		// written to the log.
		debugLevel = getDebugLevel(pl1);
		// The progress callback is wrapped and started only when pl is given, and only then is a
		// missing log created, named from the session's current business unit plant and the
		// driver's PDA number.
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			String confExport = "Export configuration";
			proxyPL.setMessage(confExport);
			String arTyp = "Export adjustment reasons";
			proxyPL.setMessage(arTyp);
			String exportSelectedRouteMSG = "Export Route " + rc.getRoute().getRouteNumber() + " " + sdftLogUS.format(rc.getDrivingDate());
			proxyPL.setMessage(exportSelectedRouteMSG);
			if (log == null) {
				log = createLogFile(session.getCurrentBusinessUnit().getPlant(), String.valueOf(rc.getDriver().getPDANumber()), "Create log files for active Aync", session, "RouteAssistant", "Download to PDA");
			}
			String logStartSyncMsg = "START downloadRouteData at  " + sdftLogUS.format(startSyncProcess);
			writeInLog(log, logStartSyncMsg, 1);
		}
		if (debugLevel >= 1) {
			String confExport = "Export configuration";
			writeInLog(log, confExport, 5);
			String arTyp = "Export adjustment reasons";
			writeInLog(log, arTyp, 5);
			String exportSelectedRouteMSG = "Export Route " + rc.getRoute().getRouteNumber() + " " + sdftLogUS.format(rc.getDrivingDate());
			writeInLog(log, exportSelectedRouteMSG);
		}
		try {
			try {
				// Stops are loaded for this route control. A null list still produces the route
				// header with TotalStops 0 and an empty Stops element.
				ArrayList stops = pdStop.loadStopInfoForHHT(rc.getID());

				// Only file mode empties the file list here; keyed mode writes to xmlReturned,
				// which downloadRouteDataUS empties itself.
				if (justCreateXmlfileYN) {
					xmlFileReturned.clear(); // clear the list because is global
				}

				// One buffer per combined section; in keyed mode each is filled across all stops
				// and stored under its own key at the end.
				StringBuffer lineCalls = new StringBuffer(""), invLn = new StringBuffer(""), xmlDeptName = new StringBuffer(""), xmlCustomer = new StringBuffer(""), xmllocations = new StringBuffer(""), xmlEmblemTemplate = new StringBuffer(""),
								xmlWear = new StringBuffer(""), xmlCustProd = new StringBuffer(""), xmlCustContract = new StringBuffer("");
				// Route header: ID, driving date, route number and description, the charge and COD
				// totals for prebilled, plus and minus adjustments, undelivered, pay-this and
				// collections, the voucher amount, start and end times fixed at 00:00, mileages of
				// 0, safety remarks, the stop count and a settled count of 0. The Stops element
				// stays open for the stops appended below.
				StringBuffer lineStop = new StringBuffer(ST + "Route" + ED + ST + "ID" + ED + rc.getID() + ST + "/ID" + ED + ST + "Date" + ED + sdf.format(rc.getDrivingDate()) + ST + "/Date" + ED + ST + "RouteNumber" + ED
								+ rc.getRoute().getRouteNumber() + ST + "/RouteNumber" + ED + ST + "RouteDescription" + ED + getTextToExport(rc.getRoute().getDescription()) + ST + "/RouteDescription" + ED + ST + "PrebilledAmountCharge" + ED
								+ floatFormat.format(rc.getTotalChargePreBilled()) + ST + "/PrebilledAmountCharge" + ED + ST + "PrebilledAmountCOD" + ED + floatFormat.format(rc.getTotalCodPreBilled()) + ST + "/PrebilledAmountCOD" + ED + ST + "PlusAdjustmentsCharge"
								+ ED + floatFormat.format(rc.getTotalChargePlusAdj()) + ST + "/PlusAdjustmentsCharge" + ED + ST + "PlusAdjustmentsCOD" + ED + floatFormat.format(rc.getTotalCodPlusAdj()) + ST + "/PlusAdjustmentsCOD" + ED + ST
								+ "MinusAdjustmentsCharge" + ED + floatFormat.format(rc.getTotalChargeMinusAdj()) + ST + "/MinusAdjustmentsCharge" + ED + ST + "MinusAdjustmentsCOD" + ED + floatFormat.format(rc.getTotalCodMinusAdj()) + ST + "/MinusAdjustmentsCOD" + ED
								+ ST + "TotalUndeliveredCharge" + ED + floatFormat.format(rc.getTotalChargeUndelivered()) + ST + "/TotalUndeliveredCharge" + ED + ST + "TotalUndeliveredCOD" + ED + floatFormat.format(rc.getTotalCodUndelivered()) + ST + "/TotalUndeliveredCOD"
								+ ED + ST + "PayThisAmountCharge" + ED + floatFormat.format(rc.getTotalChargePayThisAmnt()) + ST + "/PayThisAmountCharge" + ED + ST + "PayThisAmountCOD" + ED + floatFormat.format(rc.getTotalCodPayThisAmnt()) + ST
								+ "/PayThisAmountCOD" + ED + ST + "TotalCollectionsCharge" + ED + floatFormat.format(rc.getTotalChargeCollections()) + ST + "/TotalCollectionsCharge" + ED + ST + "TotalCollectionsCOD" + ED + floatFormat.format(rc.getTotalCashCollected()) + ST
								+ "/TotalCollectionsCOD" + ED + ST + "VoucherAmount" + ED + floatFormat.format(rc.getVoucherAmount()) + ST + "/VoucherAmount" + ED + ST + "StartTime" + ED + "00:00" + ST + "/StartTime" + ED + ST + "EndTime" + ED + "00:00" + ST
								+ "/EndTime" + ED + ST + "StartMileage" + ED + "0" + ST + "/StartMileage" + ED + ST + "EndMileage" + ED + "0" + ST + "/EndMileage" + ED + ST + "SafetyRemarks" + ED + getTextToExport(rc.getSafetyRemarks()) + ST + "/SafetyRemarks" + ED
								+ ST + "TotalStops" + ED + (stops == null ? 0 : stops.size()) + ST + "/TotalStops" + ED + ST + "SettledStops" + ED + "0" + ST + "/SettledStops" + ED + ST + "Stops" + ED);
				// With BKLModuleActive the progress bar gets three units more than the stop count,
				// for the flags, finishing-methods and closing increments made at the end.
				if (stops != null) {
					if (proxyPL != null) {
						if (BKLModuleActive) {
							proxyPL.setNoOfSubunitsBar(stops.size() + 3);
						} else {
							proxyPL.setNoOfSubunitsBar(stops.size());
						}
					}

					Iterator it = stops.iterator();
					Stop stf = null;
					while (it.hasNext()) {
						stf = (Stop) it.next();
						if (proxyPL != null) {
							proxyPL.incrementSubUnitsBar();
							proxyPL.setMessage("\tExport Stop " + stf.getStopNumber());
						}
						if (debugLevel >= 1) {
							writeInLog(log, "\tExport Stop " + stf.getStopNumber() + " for customer " + stf.getCustomer().getNumber(), 5);
						}
						// Each stop is linked to this route control before export;
						// exportCustomerContractsXML later reads the route control ID and driving
						// date through the stop.
						stf.setRouteControl(rc);
						// The stop's invoices for IN status 3 are loaded, and their prebilled
						// amounts are summed into PT; invoices of 120.00 and 35.50, for example,
						// give 155.50.
						ArrayList invs = pdInvoiceHeader.getInvoicesForPDAStop(stf, AppServer.getInstance().getStatusID("IN", "3", session.getLocale()));
						double totalPayAmount = 0;
						Iterator iti = invs.iterator();
						InvoiceHeader ih = null;
						while (iti.hasNext()) {
							ih = (InvoiceHeader) iti.next();
							totalPayAmount += ih.getPreBilledAmount();
						}
						// The address comes from the delivery point when the stop has one and from
						// the customer's visit address otherwise; with neither, all address
						// elements are written empty.
						Address addr = null;
						if (stf.getDeliveryPoint() != null) {
							addr = stf.getDeliveryPoint().getDeliveryAddress();
						} else {
							addr = stf.getCustomer().getVisitAddress();
						}
						lineStop.append(ST + "Stop" + ED + ST + "ID" + ED + stf.getID() + ST + "/ID" + ED + ST + "StopNu" + ED + stf.getStopNumber() + ST + "/StopNu" + ED + ST + "CustID" + ED + stf.getCustomer().getID() + ST + "/CustID" + ED + ST + "CNr" + ED + stf.getCustomer().getNumber()
										+ ST + "/CNr" + ED + ST + "CNa" + ED + getTextToExport(stf.getCustomer().getName()) + ST + "/CNa" + ED + ST + "CA1" + ED + getTextToExport(addr != null ? addr.getStreet() : "") + ST + "/CA1" + ED + ST + "CA2" + ED
										+ getTextToExport(addr != null ? addr.getStreet2() : "") + ST + "/CA2" + ED + ST + "Cit" + ED + getTextToExport(addr != null ? addr.getCity() : "") + ST + "/Cit" + ED + ST + "Sta" + ED + getTextToExport(addr != null ? addr.getState() : "") + ST
										+ "/Sta" + ED + ST + "Zip" + ED + getTextToExport(addr != null ? addr.getZipCode() : "") + ST + "/Zip" + ED);
						// The contact person comes from the stop first, then from the route stop,
						// and last is built from the customer's phone number with an empty name
						// and mobile. When none exists, the three contact elements are written
						// empty.
						ContactPerson cp = null;
						if (stf.getContactPerson() != null) {
							cp = stf.getContactPerson();
						} else {
							if (stf.getRouteStop() != null && stf.getRouteStop().getContactPerson() != null) {
								cp = stf.getRouteStop().getContactPerson();
							} else {
								if (stf.getCustomer() != null && stf.getCustomer().getPhoneNo() != null) {
									cp = new ContactPerson();
									cp.setName("");
									cp.setPhone(stf.getCustomer().getPhoneNo());
									cp.setMobilePhone("");
								}
							}
						}
						if (cp != null) {
							lineStop.append(ST + "CPN" + ED + getTextToExport(cp.getName()) + ST + "/CPN" + ED + ST + "CPP" + ED + getTextToExport(cp.getPhone()) + ST + "/CPP" + ED + ST + "CPM" + ED + getTextToExport(cp.getMobilePhone()) + ST + "/CPM" + ED);
						} else {
							lineStop.append(ST + "CPN/" + ED + ST + "CPP/" + ED + ST + "CPM/" + ED);
						}
						String sDeliveryInstr = stf.getRouteListInstructions();
						// Delivery instructions are cut to their first 300 characters before
						// escaping; an empty or null text gives an empty DeI.
						if (sDeliveryInstr != null && sDeliveryInstr.length() > 0) {
							lineStop.append(ST + "DeI" + ED + getTextToExport(sDeliveryInstr.substring(0, Math.min(sDeliveryInstr.length(), 300))) + ST + "/DeI" + ED);
						} else {
							lineStop.append(ST + "DeI/" + ED);
						}
						// Driving instructions come from the customer's route info. Arrival and
						// departure times of 00:00, travel and visit minutes of 0 and a TCC of 0
						// are written as fixed values.
						lineStop.append(ST + "DrI" + ED + getTextToExport(stf.getCustomer().getCustomerRouteInfo().getRouteDescription()) + ST + "/DrI" + ED + ST + "Und/" + ED + ST + "AT" + ED + "00:00" + ST + "/AT" + ED + ST + "DT" + ED + "00:00" + ST + "/DT" + ED + ST
										+ "TM" + ED + "0" + ST + "/TM" + ED + ST + "VM" + ED + "0" + ST + "/VM" + ED + ST + "PT" + ED + floatFormat.format(totalPayAmount) + ST + "/PT" + ED + ST + "TCC" + ED + "0" + ST + "/TCC" + ED);
						// add satisfaction survey and signature required
						String yn = "N";
						// SS is Y when the customer has a survey type for the current system date,
						// not the driving date, with the third argument true; a failed check is
						// logged and leaves N. SR follows the customer's signature-required flag.
						try {
							if (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stf.getCustomer().getID(), new Date(System.currentTimeMillis()), true))
								yn = "Y";
						} catch (Exception e) {
							writeInLog(log, e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
						lineStop.append(ST + "SS" + ED + yn + ST + "/SS" + ED + ST + "SR" + ED + (stf.getCustomer().isSignatureRequired() ? "Y" : "N") + ST + "/SR" + ED);
						Date lastDate = null;
						double lastPayment = 0;
						String remitInd = "";
						// Aging comes from billingService for this customer with three conditions:
						// open, customer and not_child_consolid. A separate query reads the
						// customer's AR transactions of type 5 on the credit side to find the last
						// payment.
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("open", 1, "null", 9);
						sc.addCondition("customer", 1, stf.getCustomer().getID(), 9);
						sc.addCondition("not_child_consolid", 1, "null", 9);
						ARAgingControlDTO arad = null;
						ArrayList col = null;
						arad = billingService.getFinancialAggingInformation(sc);
						sc = new SelectionCriteria();
						sc.addCondition("customer", 1, stf.getCustomer().getID(), 9);
						sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
						sc.addCondition("DebitCredit", 1, "C", 9);
						try {
							col = pdARTransaction.getCollection(sc);
						} catch (Exception e) {
							writeInLog(log, e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
						// The loop keeps the transaction whose date compares later than the one
						// held, starting from null, and takes its amount and, when present, its
						// remit identification. A newer transaction without a remit text keeps the
						// earlier one.
						if (col != null && col.size() != 0) {
							ARTransaction at = null;
							Iterator itAg = col.iterator();
							for (; itAg.hasNext();) {
								at = (ARTransaction) itAg.next();
								if (ABSUtil.compareSQLDates(lastDate, at.getArtransactionDate()) < 0) {
									lastDate = at.getArtransactionDate();
									if (at.getRemitIdentification() != null)
										remitInd = at.getRemitIdentification();
									lastPayment = at.getAmount();
								}
							}
						}
						// A90 adds the 90-day and 120-day buckets, so 40.00 and 10.00 give 50.00.
						// OC is the unapplied amount, LD the last payment date or empty, LN the
						// remit text, LA the amount, and LM follows the customer's locker
						// management flag.
						lineStop.append(ST + "Ag" + ED + floatFormat.format(arad.getAmountCurrent()) + ST + "/Ag" + ED + ST + "A30" + ED + floatFormat.format(arad.getAmount30()) + ST + "/A30" + ED + ST + "A60" + ED + floatFormat.format(arad.getAmount60()) + ST + "/A60"
										+ ED + "\r\n" + ST + "A90" + ED + floatFormat.format(arad.getAmount90() + arad.getAmount120()) + ST + "/A90" + ED + ST + "OC" + ED + floatFormat.format(arad.getAmountUnapplied()) + ST + "/OC" + ED + ST + "LD" + ED
										+ (lastDate != null ? sdf.format(lastDate) : "") + ST + "/LD" + ED + ST + "LN" + ED + remitInd + ST + "/LN" + ED + ST + "LA" + ED + floatFormat.format(lastPayment) + ST + "/LA" + ED + ST + "LM" + ED
										+ (stf.getCustomer().isLockerManagement() ? "Y" : "N") + ST + "/LM" + ED);

						// Add information for the contact persons related to customer
						ArrayList coll = pdContactPerson.getInfoCollection(stf.getCustomer().getID(), -1);
						// All contact persons of the customer are listed with number, name and
						// function description in the given language; the function is empty when
						// that language has no description.
						if (coll != null) {
							Iterator itCP = coll.iterator();
							lineStop.append(ST + "CPs" + ED);
							ContactPerson obj = null;
							while (itCP.hasNext()) {
								obj = (ContactPerson) itCP.next();
								lineStop.append(ST + "CP" + ED + ST + "Nr" + ED + obj.getContactPersonNumber() + ST + "/Nr" + ED + ST + "M" + ED + getTextToExport(obj.getName()) + ST + "/M" + ED + ST + "F" + ED
												+ (obj.getContactPersonFunction().getDescription(cLang) != null ? getTextToExport(obj.getContactPersonFunction().getDescription(cLang).getDescription()) : "") + ST + "/F" + ED + ST + "/CP" + ED);
							}
							lineStop.append(ST + "/CPs" + ED);
						}

						// add call info
						sc = new SelectionCriteria();
						// Calls are selected by status, customer, showonroutelist Y and a
						// condition on newDate against the driving date. Each call number is
						// listed on the stop. In keyed mode the call's full data goes into
						// lineCalls inside a CallD element with a CallNr attribute; in file mode
						// it becomes its own file through exportCall.
						sc.addCondition("status", 2, Integer.valueOf(4), 9);
						sc.addCondition("customerLink", 1, stf.getCustomer().getID(), 9);
						sc.addCondition("showonroutelist", 1, "Y", 9);
						sc.addCondition("newDate", 5, rc.getDrivingDate(), 9);
						coll = pdContact.getCollection(sc);
						if (coll != null) {
							Iterator itCl = coll.iterator();
							lineStop.append(ST + "Cs" + ED);
							while (itCl.hasNext()) {
								Contact cntl = (Contact) itCl.next();
								lineStop.append(ST + "C" + ED + cntl.getCallNumber() + ST + "/C" + ED);
								if (!justCreateXmlfileYN) {
									lineCalls.append(ST + "CallD CallNr =\"" + cntl.getCallNumber() + "\"" + ED + exportCallZipXML(cntl) + ST + "/CallD" + ED);
								} else {
									exportCall(cntl);
								}
							}
							lineStop.append(ST + "/Cs" + ED);
						}
						// end add call info
						// add Special Instructions
						lineStop.append(ST + "SI" + ED + 0 + ST + "/SI" + ED);
						// end add special instructions

						lineStop.append(ST + "Invs" + ED);
						iti = invs.iterator();
						while (iti.hasNext()) {
							ih = (InvoiceHeader) iti.next();
							// check special charge codes
							ArrayList allSpecialCharges = new ArrayList();
							// If the special charge lookup fails, the empty list stays and the
							// invoice is exported as having no special charges.
							try {
								allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(ih.getID());
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
								writeInLog(log, e.getMessage(), 3);
							}
							if (allSpecialCharges.size() <= 5) { // only invoices with 5 or less special charges are exported
								lineStop.append(ST + "Inv" + ED + ih.getInvoiceNumber() + ST + "/Inv" + ED);
								// File mode writes the invoice as its own file; keyed mode appends
								// it to invLn in the InvD-wrapped form.
								if (justCreateXmlfileYN) {
									exportInvoice(ih, allSpecialCharges);
								} else {
									invLn.append(exportInvoiceZipXML(ih, allSpecialCharges, false));
								}
							} else {
								// A skipped invoice is left out of the stop's Invs list, and the
								// reason goes to the progress callback and the log.
								if (proxyPL != null) {
									String exportSelectedRouteMSG = "Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.";
									proxyPL.setMessage(exportSelectedRouteMSG);
								}
								writeInLog("Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.", 1);
							}
						}
						lineStop.append(ST + "/Invs" + ED + ST + "/Stop" + ED);
						/*
						 * Export full data for each customer only one time
						 */
						if (exportedCusts.contains(stf.getCustomer())) {
							// exportedCusts holds the customers already exported in this run. A
							// customer met again on a later stop gets only its stop data, so its
							// departments, functions, lockers, emblem templates, products, wearers
							// and contracts appear once; membership is decided by the list's
							// contains on Customer objects.
							continue;
						}
						// In file mode each per-customer section becomes its own file. Customer
						// products come before wearers: that step adds products to
						// exportedProducts, and wearer inventory is filtered with
						// checkProductIsExported.
						if (justCreateXmlfileYN) {
							exportDepartment(stf.getCustomer().getID());
							exportFunction(stf.getCustomer().getID());
							exportLocker(stf.getCustomer().getID());
							exportEmblemTemplate(stf.getCustomer().getID());
							exportCustomerProducts(pl1, stf.getCustomer().getID(), rc.getDrivingDate());
							exportWearer(stf.getCustomer().getID(), rc.getDrivingDate());
							exportCustomerContracts(stf);
						} else {
							// Keyed mode appends each non-null per-customer section to its buffer.
							// Functions go into the buffer named xmlCustomer, which is stored
							// under functionsXML.
							StringBuffer line = exportDepartmentZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmlDeptName.append(line.toString());
							}
							line = exportFunctionZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmlCustomer.append(line.toString());
							}
							line = exportLockerZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmllocations.append(line.toString());
							}
							line = exportEmblemTemplateZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmlEmblemTemplate.append(line.toString());
							}
							line = exportCustomerProductsZipXML(pl1, stf.getCustomer().getID(), rc.getDrivingDate(), false);
							if (line != null) {
								xmlCustProd.append(line.toString());
							}
							line = exportWearerZipXML(stf.getCustomer().getID(), rc.getDrivingDate(), false);
							if (line != null) {
								xmlWear.append(line.toString());
							}
							line = exportCustomerContractsXML(stf, false);
							if (line != null) {
								xmlCustContract.append(line.toString());
							}
						}
						// The customer is recorded only after its sections were written, so the
						// check above skips it on its next stop.
						exportedCusts.add(stf.getCustomer());
						// countMaxWearers is set by the wearer writers when the maxwearerspda
						// limit cut the list; while it is set, the message is written after each
						// customer whose sections were exported.
						if (countMaxWearers) {
							if (proxyPL != null) {
								String exportSelectedRouteMSG = "Maximum " + maxwearerspda + " wearers exported for customer: " + stf.getCustomer().getNumber();
								proxyPL.setMessage(exportSelectedRouteMSG);
							}
							writeInLog(log, "Maximum " + maxwearerspda + " wearers exported for customer: " + stf.getCustomer().getNumber(), 1);
						}
					}
				}
				lineStop.append(ST + "/Stops" + ED + ST + "/Route" + ED);
				// Export PDA Safety Checks
				if (rc.getTruck() != null && rc.getTruck().getCode() != null && !rc.getTruck().getCode().equals("")) {
					// Safety checks are read for the truck code and the route's plant; a truck
					// without a code skips this block.
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
					sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
					ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
					if (checks != null) {
						Iterator itCh = checks.iterator();
						ArrayList checksExp = null;
						while (itCh.hasNext()) {
							SafetyCheckPerTruck chec = (SafetyCheckPerTruck) itCh.next();
							// A check whose last date equals ABSUtil.getABSMaxDate() is always
							// exported. Others fall due 1, 7 or 30 days after the last check for
							// frequency 0, 1 or 2, any other frequency adds nothing, and a check
							// is exported when the driving date is on or after that date. A
							// frequency-1 check last done on the 3rd, for example, is due from the
							// 10th.
							if (ABSUtil.compareSQLDates(chec.getLastCheckDate(), ABSUtil.getABSMaxDate()) == 0) {
								if (checksExp == null) {
									checksExp = new ArrayList();
								}
								checksExp.add(chec.getSafetyCheck());
								continue;
							}
							Date checkExpDate = chec.getLastCheckDate();
							switch (chec.getSafetyCheck().getFrequency()) {
							case 0:
								checkExpDate = ABSUtil.getDatePlusDays(checkExpDate, 1);
								break;
							case 1:
								checkExpDate = ABSUtil.getDatePlusDays(checkExpDate, 7);
								break;
							case 2:
								checkExpDate = ABSUtil.getDatePlusDays(checkExpDate, 30);
								break;
							}
							if (ABSUtil.compareSQLDates(rc.getDrivingDate(), checkExpDate) >= 0) {
								if (checksExp == null) {
									checksExp = new ArrayList();
								}

								checksExp.add(chec.getSafetyCheck());
							}
						}

						// Without any due check no safety section is produced; in keyed mode the
						// result goes under safetyChecksXML.
						if (checksExp != null) {
							if (justCreateXmlfileYN) {
								exportSafetyChecks(checksExp);
							} else {
								xmlReturned.put("safetyChecksXML", exportSafetyChecksZipXML(checksExp));
							}
						}
					}
				}
				// File mode adds the route file, named Route_ plus route number, an underscore and
				// the sdf-formatted driving date, then the contact categories. Keyed mode stores
				// all collected buffers and the contact categories under fixed keys.
				if (justCreateXmlfileYN) {
					xmlFileReturned.add("Route_" + rc.getRoute().getRouteNumber() + "_" + sdf.format(rc.getDrivingDate()) + ".xml");
					xmlFileReturned.add(lineStop.toString());
					exportContactCategory(pl1);
				} else {
					xmlReturned.put("contactCategoriesXML", exportContactCategoryZipXML(pl1));
					xmlReturned.put("routeXML", lineStop);
					xmlReturned.put("callsXML", lineCalls);
					xmlReturned.put("departmentsXML", xmlDeptName);
					xmlReturned.put("functionsXML", xmlCustomer);
					xmlReturned.put("lockersXML", xmllocations);
					xmlReturned.put("emblemTemplatesXML", xmlEmblemTemplate);
					xmlReturned.put("wearersXML", xmlWear);
					xmlReturned.put("customerProductsXML", xmlCustProd);
					xmlReturned.put("customerContractsXML", xmlCustContract);
					xmlReturned.put("invoicesXML", invLn);
				}

				// Flags, finishing methods and products are exported only with BKLModuleActive.
				// Products come last because exportProductsZipXML writes exportedProducts, which
				// the customer-product exports filled during the stop loop.
				if (BKLModuleActive) {
					if (justCreateXmlfileYN) {
						exportFlags(pl1);
					} else {
						xmlReturned.put("flagsXML", exportFlagsZipXML(pl1));
					}
					if (proxyPL != null) {
						proxyPL.incrementSubUnitsBar();
						String exportSelectedRouteMSG = "Export Flags";
						proxyPL.setMessage(exportSelectedRouteMSG);
					}
					if (debugLevel >= 1)
						writeInLog(log, "Export Flags", 5);
					if (justCreateXmlfileYN) {
						exportFinishingMethods(pl1);
					} else {
						xmlReturned.put("finishingMethodsXML", exportFinishingMethodsZipXML(pl1));
					}
					if (proxyPL != null) {
						proxyPL.incrementSubUnitsBar();
						String exportSelectedRouteMSG = "Export FinishingMethods";
						proxyPL.setMessage(exportSelectedRouteMSG);
					}
					if (debugLevel >= 1)
						writeInLog(log, "Export FinishingMethods", 5);
					if (proxyPL != null) {
						String exportSelectedRouteMSG = "Export Products";
						proxyPL.setMessage(exportSelectedRouteMSG);
					}
					if (debugLevel >= 1)
						writeInLog(log, "Export Products", 5);
					if (justCreateXmlfileYN) {
						exportProducts();
					} else {
						xmlReturned.put("productsXML", exportProductsZipXML());
					}
				}
				// at the end export delivery scheme and contracts
				if (justCreateXmlfileYN) {
					// Delivery schemes and product contracts are exported after the BKL block in
					// both modes; their writers check hasModuleContract themselves.
					exportDeliveryScheme();
				} else {
					xmlReturned.put("delSchemeXML", exportDelSchemeXML());
				}
				if (justCreateXmlfileYN) {
					exportProductContracts();
				} else {
					// In keyed mode the product contracts are stored under contractProductsXML
					// with the ProductContractData wrapper.
					xmlReturned.put("contractProductsXML", exportProductContractsXML(false));
				}
				if (proxyPL != null) {
					proxyPL.incrementSubUnitsBar();
				}
			} catch (ProcessCancelledException e) {
				// Any caught failure sets xmlFileReturned to null, which the return statement
				// passes on as the failure signal; a cancellation is not logged.
				xmlFileReturned = null;
			} catch (IOException e) {
				xmlFileReturned = null;
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				writeInLog(log, e.getMessage(), 3);
			} catch (Exception e) {
				xmlFileReturned = null;
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				writeInLog(log, e.getMessage(), 3);
			}
		} catch (Throwable e) {
		}
		// The callback is ended and the log closed only when a callback was given; otherwise a log
		// passed in stays open for the caller to close.
		if (proxyPL != null) {
			proxyPL.endProcess(session);
			String endSyncProcess = "END downloadRouteData at : " + sdftLogUS.format(startSyncProcess);
			writeInLog(endSyncProcess, 1);
			if (log != null) {
				log.close();
			}
		}

		// In keyed mode the data is in xmlReturned, and the returned list matters only as a null
		// failure signal.
		return xmlFileReturned;
	}

	/**
	 * 
	 * @param pl
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void exportFlags (Plant pl) throws Exception {
		// Adds the flag list as Flags.xml when BKLModuleActive is on. Failures here are only
		// written to the log, not passed to the exception handler, and an empty string still
		// produces a file entry.
		if (!BKLModuleActive) return;
		try {
			String filename = "Flags.xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportFlagsZipXML(pl);
				} else {
					line = new StringBuffer (this.exportFlagsXML(pl));
				}
			}
			catch (Exception e) {
				writeInLog(e.getMessage());
			}
			if (line == null) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
		}
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public StringBuffer exportFlagsZipXML (Plant pl) throws ServerArchipelException {
		// Compact flag list from getAllFlagsNoAutomatic((short)1, true); each flag becomes a Flag
		// with its ID and the description getDescriptionToExport returns for the plant language. A
		// failed lookup leaves the empty list and gives an empty Flags element, a null list gives
		// only the opening tag, and other errors give an empty buffer.
		if (!BKLModuleActive) return null;
		Language plantLanguage = pl.getLanguage();
		StringBuffer line = null;
		try
		{
			line = new StringBuffer (IRouteAssistantBasicWebServices.ST + "Flags" + IRouteAssistantBasicWebServices.ED);
			ArrayList flags = new ArrayList();
			try {
				flags = this.pdFlag.getAllFlagsNoAutomatic((short)1, true);
			} 
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				writeInLog(ex.getMessage());
			}
			//adding all flags
			if (flags != null) {
				Flag flag = null;
				Iterator it = flags.iterator();
				while (it.hasNext()){
					flag = (Flag)it.next();
					line.append(IRouteAssistantBasicWebServices.ST + "Flag" + IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "ID" + IRouteAssistantBasicWebServices.ED + flag.getID() + IRouteAssistantBasicWebServices.ST + "/ID" + 
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "Des" + IRouteAssistantBasicWebServices.ED + this.getDescriptionToExport(flag, plantLanguage) + IRouteAssistantBasicWebServices.ST + "/Des" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "/Flag" + IRouteAssistantBasicWebServices.ED);
				}
				line.append(IRouteAssistantBasicWebServices.ST + "/Flags" + IRouteAssistantBasicWebServices.ED);
				flags.clear();
				flags = null;
				return line;
			}
			else {
				return line;
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return new StringBuffer("");
		}
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public String exportFlagsXML (Plant pl) throws ServerArchipelException {
		// Plain flag list, with each description passed through getTextToExport. A null list or an
		// error gives an empty string, and with BKLModuleActive off the method returns null.
		if (!BKLModuleActive) return null;
		String line;
		Language plantLanguage = pl.getLanguage();
		try {
			line = "<Flags>"+"\r\n";
			ArrayList flags = new ArrayList();
			try {
				flags = this.pdFlag.getAllFlagsNoAutomatic((short)1, true);
			} catch (Exception ex){
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			if (flags != null) {
				Flag flag;
				Iterator it = flags.iterator();
				StringBuilder lineSB = new StringBuilder();
				while (it.hasNext()){
					flag = (Flag)it.next();
					lineSB.append("\t<Flag>"+"\r\n"+
								  "\t\t<FlagID>" + flag.getID() + "</FlagID>"+"\r\n");
					String desc = getTextToExport(this.getDescriptionToExport(flag, plantLanguage));
					lineSB.append("\t\t<Description>" + desc + "</Description>"+"\r\n"+
								   "\t"+"</Flag>"+"\r\n");
				}
				line += lineSB.toString();
				line += "</Flags>"+"\r\n";
				return line;
			}
			else {
				return "";
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}


	/**
	 * 
	 * @param pl
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void exportFinishingMethods (Plant pl) throws Exception {
		// Adds the finishing methods as FinishingMethods.xml when BKLModuleActive is on and the
		// result is not empty.
		if (!BKLModuleActive) return;
		try {
			String filename = "FinishingMethods.xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportFinishingMethodsZipXML(pl);
				} else {
					line = new StringBuffer (this.exportFinishingMethodsXML(pl));
				}
			}
			catch (Exception e) {
				writeInLog(e.getMessage());
			}
			if (line == null || line.toString().equals("")) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
		}		
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public StringBuffer exportFinishingMethodsZipXML (Plant pl) throws ServerArchipelException {
		// Compact finishing methods: the body comes from pdFinishingMethod.getPDACollection for
		// the plant language and is wrapped in FMS. If that call throws, an empty FMS element is
		// returned.
		if (!BKLModuleActive) return null;
		Language plantLanguage = pl.getLanguage();
		StringBuffer line = null;
		try
		{
			line = new StringBuffer (IRouteAssistantBasicWebServices.ST + "FMS" + IRouteAssistantBasicWebServices.ED);
			try {
				line.append(this.pdFinishingMethod.getPDACollection(plantLanguage));
			} 
			catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			line.append(IRouteAssistantBasicWebServices.ST + "/FMS" + IRouteAssistantBasicWebServices.ED);
			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public String exportFinishingMethodsXML (Plant pl) throws ServerArchipelException {
		// Plain finishing methods: those matching an active Y condition, each with ID and
		// description in the plant language; when none are found an empty string is returned.
		if (!BKLModuleActive) return "";
		String line;
		Language plantLanguage = pl.getLanguage();
		try {
			line = "<FinishingMethods>"+"\r\n";
			ArrayList finMethods = new ArrayList();
			try {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("active", 1, "Y", 9);
				finMethods = this.pdFinishingMethod.getCollection(sc);
			} catch (Exception ex){
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			if (finMethods != null && finMethods.size () > 0) {
				FinishingMethod finMethod;
				Iterator it = finMethods.iterator();
				StringBuilder lineSB = new StringBuilder();
				while (it.hasNext()){
					finMethod = (FinishingMethod)it.next();
					lineSB.append(
							 "\t<FinMethod>"+"\r\n"+
							 "\t\t<ID>" + finMethod.getID() + "</ID>"+"\r\n");
					String desc = this.getTextToExport(getDescriptionToExport(finMethod, plantLanguage));
					lineSB.append( "\t\t<Desc>" + desc + "</Desc>"+"\r\n"+
								   "\t"+"</FinMethod>"+"\r\n");
				}
				line += lineSB.toString();
				line += "</FinishingMethods>"+"\r\n";
				return line;
			}
			else {
				return "";
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}


	/**
	 * 
	 * @throws Exception
	 */
	public void exportProducts () throws Exception {
		// Adds the product list as Products.xml when BKLModuleActive is on and the result is not
		// empty; the products are those gathered in exportedProducts during the stop loop.
		if (!BKLModuleActive) return;
		try {
			String filename = "Products.xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportProductsZipXML();
				} else {
					line = new StringBuffer (this.exportProductsXML());
				}
			}
			catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			if (line == null || line.toString().equals("")) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}



	/** Builds the compact Products section from the exported products,
	 * including the sizes of each product.
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public StringBuffer exportProductsZipXML () throws Exception {
		if (!BKLModuleActive) return null;
		try
		{
			StringBuffer line = new StringBuffer (IRouteAssistantBasicWebServices.ST + "Products" + IRouteAssistantBasicWebServices.ED);
			if (this.exportedProducts != null) {
				Iterator it = exportedProducts.iterator();
				Product p = null;
				ProductSize ps = null;
				while (it.hasNext()){
					p = (Product)it.next();
					line.append(IRouteAssistantBasicWebServices.ST + "P" + IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "PID" + IRouteAssistantBasicWebServices.ED + p.getID() + IRouteAssistantBasicWebServices.ST + "/PID" + 
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "C" + IRouteAssistantBasicWebServices.ED + getTextToExport(p.getCode()) + IRouteAssistantBasicWebServices.ST + "/C" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "D" + IRouteAssistantBasicWebServices.ED + getTextToExport(p.getStrDescription()) + IRouteAssistantBasicWebServices.ST + "/D" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "Ss" +
							IRouteAssistantBasicWebServices.ED);
					Iterator its = p.getAllProductSizes().iterator();
					StringBuffer sizeLine = new StringBuffer("");
					while (its.hasNext()){
						ps = (ProductSize)its.next();
						sizeLine.append(IRouteAssistantBasicWebServices.ST + "S I=\"" + ps.getID() + "\"" + " C=\"" + getTextToExport(ps.getCode()) + "\" /" + IRouteAssistantBasicWebServices.ED);
					}
					line.append(sizeLine.toString() +
							IRouteAssistantBasicWebServices.ST + "/Ss" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "/P" + IRouteAssistantBasicWebServices.ED);
				}
				line.append(IRouteAssistantBasicWebServices.ST + "/Products" + IRouteAssistantBasicWebServices.ED);
				return line;
			}
			else {
				return null;
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}		
	}


	/**
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public String exportProductsXML () throws Exception {
		// Plain product list from exportedProducts. The two builders are reset for each product
		// and their text appended to line; a null list gives an empty string.
		if (!BKLModuleActive) return "";
		try {
			String line = "<Products>" + "\r\n";
			if (this.exportedProducts != null) {
				Iterator it = this.exportedProducts.iterator();
				StringBuilder lineSB = new StringBuilder();
				StringBuilder sizeLineSB = new StringBuilder();
				while (it.hasNext()){
					// each product is written with its own header and sizes only
					lineSB.setLength(0);
					sizeLineSB.setLength(0);
					Product p = (Product)it.next();
					lineSB.append("\t<Product>"+"\r\n"+
								  "\t<ProductID>" + p.getID() + "</ProductID>"+"\r\n" +
								  "\t"+"<Code>" + getTextToExport(p.getCode()) + "</Code>"+"\r\n"+
								  "\t"+"<Description>" + getTextToExport(p.getStrDescription()) + "</Description>"+"\r\n"+
								  "\t"+"<Sizes>"+"\r\n");
					Iterator its = p.getAllProductSizes().iterator();
					while (its.hasNext()) {
						ProductSize ps = (ProductSize)its.next();
						sizeLineSB.append("\t\t<Size SizeID=\"" + ps.getID() + "\"" + " Code=\"" + getTextToExport(ps.getCode()) + "\" />"+"\r\n");
					}

					line += lineSB.toString() +
							sizeLineSB.toString() +
							"\t"+"</Sizes>"+"\r\n"+
							"\t"+"</Product>"+"\r\n";
				}
				line += "</Products>"+"\r\n";
				return line;
			}
			else {
				return "";
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}		
	}


	/**
	 * 
	 * @param custID
	 * @param dateRoute
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void exportWearer (long custID, Date dateRoute) throws Exception {
		// Adds one customer's wearers as Wearer_ plus the customer ID plus .xml when
		// BKLModuleActive is on and the result is not empty.
		if (!BKLModuleActive) return;
		try {
			String filename =  "Wearer_"+ String.valueOf(custID) +".xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportWearerZipXML(custID, dateRoute, true);
				} else {
					line = new StringBuffer (this.exportWearerXML(custID, dateRoute, true));
				}
			}
			catch (Exception e) {
				writeInLog(e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			if (line == null || line.toString().equals("")) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}

    /**
     * exportWearerZipXML
     * @param custID customer whose wearers are exported
     * @param dateRoute route date
     * @param createFileYN true for the file layout, false for the customer-tagged layout
     * @return the compact wearer data, or null when there is nothing to export or an error occurred
     * @throws Exception
     */
    public StringBuffer exportWearerZipXML (long custID,
                                 Date  dateRoute,
                                 boolean createFileYN)  throws Exception {
    	// Wearers come from getCollectionForPDA for the route date, one employment entry each, and
    	// no wearers gives null. Each wearer writes ID, number, full and first name, emblem name,
    	// the customer employee number under Ad, the department of its distribution point,
    	// function, locker, active flag and inventory.
    	if(!BKLModuleActive) return null;
        
        StringBuffer line = new StringBuffer("");
        try {
        	if(createFileYN) {
        		line.append(ST + "Wearers" + ED);
        	}
        	else {
        		line.append(ST + "WeaD CustID =\"" + custID + "\"" + ED);
        	}
        	String active = "";
        	ArrayList wearers = pdWearer.getCollectionForPDA(dateRoute, custID);
        	if(wearers == null || wearers.size() <= 0) {
            	return null;
        	}
        	Iterator it = wearers.iterator();
        	int count = 0;
        	WearerEmployment wemp = null;
        	while(it.hasNext()) {
        		wemp = (WearerEmployment) it.next();
        		// At most maxwearerspda wearers are written: the entry after the limit closes the
        		// wrapper, sets countMaxWearers and returns. With a limit of 100, the 101st entry
        		// triggers this, so 100 are exported.
        		if(++count > maxwearerspda) {
            		if(createFileYN) {
            			line.append(ST + "/Wearers" + ED);
            		}
            		else {
            			line.append(ST + "/WeaD" + ED);
            		}
            		countMaxWearers = true;
        			return line;
        		}
        		line.append(ST + "Wea" + ED + 
        				    ST + "ID" + ED + wemp.getWearer().getID() + ST + "/ID" + ED +
        				    ST + "Nr" + ED + wemp.getWearer().getWearerNumber() + ST + "/Nr" + ED +
        				    ST + "FM" + ED + getTextToExport(wemp.getWearer().getFullName()) + ST + "/FM" + ED +
        				    ST + "FN" + ED + getTextToExport(wemp.getWearer().getFirstName()) + ST + "/FN" + ED +
        				    ST + "EmbN" + ED + getTextToExport(wemp.getWearer().getEmblemName()) + ST + "/EmbN" + ED +
        				    ST + "Ad" + ED + getTextToExport(wemp.getWearer().getCustomerEmployeeNumber()) + ST + "/Ad" + ED +
        				    ST + "Dpt" + ED + wemp.getDistributionPoint().getDepartment().getID() + ST + "/Dpt" + ED);
        		// A missing function or locker gives empty self-closing elements, so each wearer
        		// has the same elements.
        		if(wemp.getWearerFunction() != null) {
            		line.append(ST + "FW" + ED + wemp.getWearerFunction().getID() + ST + "/FW" + ED);        			
        		}
        		else {
        			line.append(ST + "FW/" + ED);
        		}
        		if(wemp.getLocker() != null) {
            		line.append(ST + "LID" + ED + wemp.getLocker().getID() + ST + "/LID" + ED +
            				    ST + "Bk" + ED + getTextToExport(wemp.getLocker().getBank()) + ST + "/Bk" + ED +
            				    ST + "Lk" + ED + getTextToExport(wemp.getLocker().getLocker()) + ST + "/Lk" + ED);
        		}
        		else {
            		line.append(ST + "LID/" + ED +
	    				        ST + "Bk/" + ED +
	    				        ST + "Lk/" + ED);
        		}
        		// A wearer is active when its active date is on or before the route date and its
        		// inactive date is on or after it; active from the 1st with an inactive date of
        		// the 31st gives Y for a route on the 15th.
        		active = "N";
        		if(wemp.getWearer().getDateActive().compareTo(dateRoute) <= 0 &&
        		   wemp.getWearer().getDateInactive().compareTo(dateRoute) >= 0) {
        			active = "Y";
        		}
        		line.append(ST + "A" + ED + active + ST + "/A" + ED);
        		line.append(ST + "I" + ED);
        		// Inventory items whose product checkProductIsExported rejects are skipped. Each
        		// item writes product, size and finishing-method IDs, the maximum inventory,
        		// changes per week, the emblem template ID or empty, and the actual price through
        		// floatFormat or 0.
        		ArrayList winv = pdWearerInventory.getInfoWearerInventoryForPDA(wemp.getID(), dateRoute);
        		if(winv != null) {
        			Iterator itWI = winv.iterator();
        			WearerInventory wi = null;
        			while(itWI.hasNext()) {
        				wi = (WearerInventory) itWI.next();
                		if(!checkProductIsExported(wi.getProduct().getID())) {
                			continue;
                		}
                		line.append(ST + "P" + ED +
                                    ST + "I" + ED + wi.getProduct().getID() + ST + "/I" + ED +
                                    ST + "S" + ED + wi.getSizeDefinition().getID() + ST + "/S" + ED +
                                    ST + "F" + ED + wi.getFinishingMethod().getID() + ST + "/F" + ED +
                                    ST + "Q" + ED + wi.getMaxInventory() + ST + "/Q" + ED +
                                    ST + "C" + ED + wi.getChangesPerWeek() + ST + "/C" + ED +
                                    ST + "T" + ED + (wi.getEmblemTemplate() != null ? wi.getEmblemTemplate().getID() : "") + ST + "/T" + ED +
                                    ST + "R" + ED + (wi.getActualPrice() != null ? floatFormat.format(wi.getActualPrice().getPrice()) : "0") + ST + "/R" + ED +
                                    ST + "/P" + ED);
        			}
                    line.append(ST + "/I" + ED + ST + "/Wea" + ED);
        		}
        	}
        	if(createFileYN) {
        		line.append(ST + "/Wearers" + ED);
        	}
        	else {
        		line.append(ST + "/WeaD" + ED);
        	}
        	return line;
        }
        catch (Exception ex) {
            writeInLog(ex.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
		return null;
    }

    /**
     * exportWearerXML
     * 
     * @param custID customer whose wearers are exported
     * @param dateRoute route date
     * @param createFileYN true for the file layout, false for the customer-tagged layout
     * @return the wearer xml, or an empty string when there is nothing to export or an error occurred
     * @throws Exception
     */
    public String exportWearerXML (
                                 long custID,
                                 Date  dateRoute,
                                 boolean createFileYN)  throws Exception { 
        // Plain counterpart of exportWearerZipXML with long tag names and the same limit,
        // active-date and inventory rules; empty or failed results give an empty string.
        if(!BKLModuleActive) return "";
        String line = "";
        try {
        	if(createFileYN) {
        		line += "<Wearers>\r\n";
        	}
        	else {
        		line += "<WearerData CustID =\"" + custID + "\"" + ">" + "\r\n";
        	}
        	String active = "";
        	ArrayList wearers = pdWearer.getCollectionForPDA(dateRoute, custID);
        	if(wearers == null || wearers.size() <= 0) {
        		return "";
        	}
        	Iterator it = wearers.iterator();
        	int count = 0;
        	while(it.hasNext()) {
        		WearerEmployment wemp = (WearerEmployment) it.next();
        		if(++count > maxwearerspda) {
            		if(createFileYN) {
            			line += "</Wearers>\r\n";
            		}
            		else {
            			line += "</WearerData>\r\n";
            		}
            		countMaxWearers = true;
        			return line;
        		}
           		line += "\t<Wearer>" + "\r\n" +
           				"\t\t<ID>" + wemp.getWearer().getID() + "</ID>" +  "\r\n" +
           				"\t" + "\t" + "<Nr>" + wemp.getWearer().getWearerNumber() + "</Nr>" +  "\r\n" +
           				"\t" + "\t" + "<FName>" + getTextToExport(wemp.getWearer().getFullName()) + "</FName>" +  "\r\n" +
           				"\t" + "\t" + "<FirstName>" + getTextToExport(wemp.getWearer().getFirstName()) + "</FirstName>" +  "\r\n" +
           				"\t" + "\t" + "<EmblemName>" + getTextToExport(wemp.getWearer().getEmblemName()) + "</EmblemName>" +  "\r\n" +
           				"\t" + "\t" + "<Admin>" + getTextToExport(wemp.getWearer().getCustomerEmployeeNumber()) + "</Admin>" +  "\r\n" +
           				"\t" + "\t" + "<Dpt>" + wemp.getDistributionPoint().getDepartment().getID() + "</Dpt>" +  "\r\n";
           		if(wemp.getWearerFunction() != null) {
               		line += "\t\t<Fun>" + wemp.getWearerFunction().getID() + "</Fun>" +  "\r\n";        			
           		}
           		else {
           			line += "\t\t<Fun></Fun>" + "\r\n";
           		}
           		if(wemp.getLocker() != null)
           		{
	           		line += "\t\t<LockID>" + wemp.getLocker().getID() + "</LockID>" +  "\r\n" +
	           				"\t" + "\t" + "<Bank>" + getTextToExport(wemp.getLocker().getBank()) + "</Bank>" +  "\r\n" +
	           				"\t" + "\t" + "<Lock>" + getTextToExport(wemp.getLocker().getLocker()) + "</Lock>" +  "\r\n";
           		}
           		else
           		{
        			line += "\t\t<LockID></LockID>" + "\r\n" + "\t\t<Bank></Bank>" + "\r\n" + "\t\t<Lock></Lock>" + "\r\n";
           		}
           		active = "N";
           		if(wemp.getWearer().getDateActive().compareTo(dateRoute) <= 0 &&
        		   wemp.getWearer().getDateInactive().compareTo(dateRoute) >= 0) {
        			active = "Y";
           		}
           		line += "\t\t<Active>" + active + "</Active>" + "\r\n";
           		line += "\t\t<Inventory>" + "\r\n";
        		ArrayList winv = pdWearerInventory.getInfoWearerInventoryForPDA(wemp.getID(), dateRoute);
        		if(winv != null) {
        			Iterator itWI = winv.iterator();
        			while(itWI.hasNext()) {
            			WearerInventory wi = (WearerInventory) itWI.next();
               			if(!checkProductIsExported(wi.getProduct().getID())) {
               				continue;
               			}
            			line += 
                    			"\t\t\t<Product>" + "\r\n" +
                    			"\t\t\t\t<PID>" + wi.getProduct().getID() + "</PID>" +  "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<SID>" + wi.getSizeDefinition().getID() + "</SID>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<FID>" + wi.getFinishingMethod().getID() + "</FID>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<Qty>" + wi.getMaxInventory() + "</Qty>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<Chg>" + wi.getChangesPerWeek() + "</Chg>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<TID>" + (wi.getEmblemTemplate() != null ? wi.getEmblemTemplate().getID() : "") + "</TID>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<Price>" + (wi.getActualPrice() != null ? floatFormat.format(wi.getActualPrice().getPrice()) : "0") + "</Price>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "</Product>" + "\r\n";
        			}
                    line += "\t\t</Inventory>" + "\r\n" + "\t</Wearer>" + "\r\n";
        		}
        	}
        	if(createFileYN) {
        		line += "</Wearers>\r\n";
        	}
        	else {
        		line += "</WearerData>\r\n";
        	}
        	return line;
        }
        catch (Exception ex) {
            writeInLog(ex.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return "";
    }

    /**
     * exportCustomerProducts
     * @param plant
     * @param custID
     * @param dateRoute
     * @throws Exception
     */
    public void exportCustomerProducts (Plant plant,
                                 long custID,
                                 Date  dateRoute )
                                        throws Exception {
    	// Adds one customer's products as CustomerProduct_ plus the customer ID plus .xml when
    	// BKLModuleActive is on and the result is not empty; writer errors go to the exception
    	// handler only.
    	if(!BKLModuleActive) return;
        try {
        	String filename = "CustomerProduct_" + String.valueOf(custID) + ".xml";
        	StringBuffer line = new StringBuffer("");
        	try
        	{
        		if(isUsedZip()) {
        			line = exportCustomerProductsZipXML(plant, custID, dateRoute, true);
        		}
        		else
        			line = new StringBuffer(exportCustomerProductsXML(plant, custID, dateRoute, true));
        	}
        	catch(Exception e)
        	{
        		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	}

        	if(line == null || line.toString().equals("")) return;
        	xmlFileReturned.add(filename);
        	xmlFileReturned.add(line.toString());

        }
        catch (Exception ex) {
            writeInLog(ex.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
    }

	//exports all products of a customer with their finishing methods as XML

	
	public String exportCustomerProductsXML(Plant plant, long custID, Date dateRoute,boolean createFileYN) throws Exception {
		
		// Plain customer-product list: products from getAllProductListPerCustomerforPDAExport for
		// the plant language and route date, each with the finishing methods found for it. Each
		// product is also added to exportedProducts, which is how the later product export learns
		// which products to write.
		if (!BKLModuleActive)
			return "";

		try {

			String line = "";

			if (createFileYN == true)
				line+="<CustProducts>" + "\r\n";
			else
				 line+=	"<CustProductData CustID =\"" +custID+ "\"" + ">" +
				 "\r\n";
			

			// find all customer products
			ArrayList custproducts = pdProduct
					.getAllProductListPerCustomerforPDAExport(custID, plant.getLanguage().getID(), dateRoute);

			// An empty or null list gives an empty string and adds nothing to exportedProducts.
			if (custproducts != null && custproducts.size() > 0) {

				Iterator it = custproducts.iterator();

				StringBuilder lineSB = new StringBuilder();
				
				while (it.hasNext()) {

					Product p = (Product) it.next();

					lineSB.append("	<Prod>"
							+ "		<ProdID>" + p.getID() + "</ProdID>" + "\r\n"
							+ "	" + "	"
							+ "<FinMethods>");

					// Finishing methods are looked up per product for the customer and route date,
					// and their IDs are written as FID elements.
					ArrayList finMethodProducts = pdProduct
							.getAllFinMethodPLPCForPDAExport(custID,
									p.getID(), dateRoute);

					Iterator itFM = finMethodProducts.iterator();

					while (itFM.hasNext()) {

						FinishingMethod fm = (FinishingMethod) itFM.next();

						lineSB.append("			<FID>" + fm.getID() + " </FID>");

					}

					lineSB.append("		</FinMethods>" + "	</Prod>");

					// contains decides duplicates, so a product already gathered for an earlier
					// customer is not added again.
					if (!exportedProducts.contains(p))
						exportedProducts.add(p);
				}

				line += lineSB.toString();

				if (createFileYN == true)
					line+="</CustProducts>" + "\r\n";
				else
					line+="</CustProductData>" + "\r\n";

				return line;

			}

			else
				return "";

		} catch (Exception ex) {

			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex
					.getMessage());
			return "";
		} 

	}

	/**
	 * Compact variant of the customer product export; tags are delimited by
	 * IRouteAssistantBasicWebServices.ST and IRouteAssistantBasicWebServices.ED.
	 */
	public StringBuffer exportCustomerProductsZipXML(Plant plant, long custID, Date dateRoute,boolean createFileYN) throws Exception {
		// Compact customer-product list: one P element per product with its ID and an FMS list of
		// self-closing F elements carrying finishing-method IDs. Products are added to
		// exportedProducts as in the plain writer. With BKLModuleActive off, or with no products,
		// an empty buffer is returned; errors give null.
		if (!BKLModuleActive)
			return new StringBuffer("");

		try {

			StringBuffer line = new StringBuffer("");
			
			if (createFileYN == true)
				 line.append(""+ IRouteAssistantBasicWebServices.ST + "CustProducts"+
							 IRouteAssistantBasicWebServices.ED);
			else 
				 line.append(""+ IRouteAssistantBasicWebServices.ST + "CPD CustID =\"" +custID+ "\""+
							 IRouteAssistantBasicWebServices.ED );
					

			// find all customer products
			ArrayList custproducts = pdProduct
					.getAllProductListPerCustomerforPDAExport(custID, plant
							.getLanguage().getID(), dateRoute);

			if (custproducts != null && custproducts.size() > 0) {

				Iterator it = custproducts.iterator();
				Product p = null;
				FinishingMethod fm = null;

				while (it.hasNext())

				{

					p = (Product) it.next();
					line.append(IRouteAssistantBasicWebServices.ST+ "P"+
							     IRouteAssistantBasicWebServices.ED
								 + IRouteAssistantBasicWebServices.ST+ "ID"+
							       IRouteAssistantBasicWebServices.ED
								 + p.getID() + IRouteAssistantBasicWebServices.ST+
							     "/ID" + IRouteAssistantBasicWebServices.ED
								 + IRouteAssistantBasicWebServices.ST+ "FMS" + IRouteAssistantBasicWebServices.ED) ;

					ArrayList finMethodProducts = pdProduct
							.getAllFinMethodPLPCForPDAExport(custID, p.getID(),
									dateRoute);

					Iterator itFM = finMethodProducts.iterator();

					while (itFM.hasNext()) {

						fm = (FinishingMethod) itFM.next();
						line.append(IRouteAssistantBasicWebServices.ST + "F I=\""+ fm.getID()+
							        "\"/" + IRouteAssistantBasicWebServices.ED); 

			
					}
					
					line.append(IRouteAssistantBasicWebServices.ST + "/FMS" + IRouteAssistantBasicWebServices.ED+
							IRouteAssistantBasicWebServices.ST + "/P"+ IRouteAssistantBasicWebServices.ED);

					if (!exportedProducts.contains(p))
						exportedProducts.add(p);
				}

				if (createFileYN == true)
					 line.append(IRouteAssistantBasicWebServices.ST +
							 "/CustProducts" +IRouteAssistantBasicWebServices.ED);
				else 
					 line.append(IRouteAssistantBasicWebServices.ST +"/CPD"
							 +IRouteAssistantBasicWebServices.ED);
						
				custproducts.clear();
				
				return line;

			}

			else

				return new StringBuffer("");

		} catch (Exception ex) {

			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex
					.getMessage());
			return null;
		}

	}

    // ------------------------------
    // common method for exporting a route, generate export file for route
    // IT CAN BE GENERATED CONCATENATED STRING TYPE, OR ARRAY OF STRINGS TYPE
    // ------------------------------
    public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl routeControl, boolean createFileYN, Plant plant, Language currentLanguage) throws ServerArchipelException {
        // Plain route export with the same stop walk as exportRouteControlZipXML, but without the
        // exportedCusts check, so per-customer sections are produced again for every stop of the
        // same customer. Contact persons come only from the route stop, the address only from the
        // visit address, each invoice is reloaded through billingService, and contracts and
        // delivery schemes are not exported. It returns xmlFileReturned, or null after a caught
        // error.
        ProxyCallbackProgressListener proxyPL = null;
        //Set the new log once per call
        if ( log != null ) {
            // The log field is closed and cleared at the start, so each call begins without a log;
            // a new one is created only when a progress callback is given.
            log.close();
            log = null;
        }
        Timestamp today = new Timestamp( System.currentTimeMillis() );

        if ( pl != null ) {
            proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);
            proxyPL.setMessage("Export adjustment reasons");
            proxyPL.setMessage("Export configuration");
            proxyPL.setMessage("Export Route " + routeControl.getRoute().getRouteNumber() + sdftLogUS.format(routeControl.getDrivingDate()));
            if ( log == null )
                log = createLogFile(session.getCurrentBusinessUnit().getPlant(), String.valueOf(routeControl.getDriver().getPDANumber()), "Create log files for active Aync", session, "RouteAssistant", "Download to PDA");
            writeInLog(log, "START downloadRouteData at  " + sdftLogUS.format(today), 1);
        }

        // These three progress lines are written at level 5 or without a level whatever the debug
        // level, unlike the compact export, which writes them only at debug level 1 or more.
        writeInLog(log, "Export adjustment reasons", 5);
        writeInLog(log, "Export configuration", 5);
        writeInLog(log, "Export Route " + routeControl.getRoute().getRouteNumber() + sdftLogUS.format(routeControl.getDrivingDate()));
        try {
            try {

                ArrayList stops = pdStop.loadStopInfoForHHT(routeControl.getID());

                if (createFileYN) {
                    xmlFileReturned.clear();
                }

                String lineStop, lineCalls = "", lineInvoices = "", lineDepartments = "", lineFunctions = "", lineLockers = "", lineEmblemTmps = "", lineWearers = "", lineCustProds = "";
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
                        stop.setRouteControl(routeControl);
                        // This path uses getInvoicesForStop instead of the PDA variant used by the
                        // compact export; the prebilled amounts are summed into PayTotal.
                        ArrayList invoices = pdInvoiceHeader.getInvoicesForStop(stop, AppServer.getInstance().getStatusID("IN", "3", session.getLocale()));
                        double payAmount = 0;
                        Iterator itInvoices = invoices.iterator();
                        while (itInvoices.hasNext()) {
                            InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
                            payAmount += ih.getPreBilledAmount();
                        }
                        // Driving instructions come from a CustomerRouteInfo loaded separately by
                        // customer ID; a failed load is ignored and the route description of the
                        // unloaded object is written.
                        CustomerRouteInfo customerRouteInfo = new CustomerRouteInfo(stop.getCustomer().getID());
                        try {
                            pdCustomerRouteInfo.load(customerRouteInfo);
                        } catch (Exception ignore) {
                        }

                        // The text is built by wrapping the current string in a new StringBuilder
                        // at each step; the output is the concatenation in order, with two tabs
                        // before each stop field.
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
                        // Only the route stop's contact person is used here; without one the three
                        // contact elements are written empty.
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
                        try {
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
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("open", 1, "null", 9);
                        sc.addCondition("customer", 1,  stop.getCustomer().getID(), 9);
                        sc.addCondition("not_child_consolid", 1, "null", 9);
                        ArrayList data = null;
                        // Aging and last payment use the same queries and selection as the compact
                        // export, and Aging90 sums the 90-day and 120-day buckets.
                        ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
                        sc = new SelectionCriteria();
                        sc.addCondition("customer", 1, stop.getCustomer().getID(), 9);
                        sc.addCondition("ARTransactionType", 1, 5, 9);
                        sc.addCondition("DebitCredit", 1, "C", 9);
                        data = null;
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
                        sc.addCondition("status", 2, 4, 9);
                        sc.addCondition("customerLink", 1, stop.getCustomer().getID(), 9);
                        sc.addCondition("showonroutelist", 1, "Y", 9);
                        sc.addCondition("newDate", 5, routeControl.getDrivingDate(), 9);
                        // Calls use the same selection as the compact export; in keyed mode each
                        // call's plain text goes into lineCalls inside CallData with a CallNr
                        // attribute.
                        ArrayList calls = pdContact.getCollection(sc);
                        if (calls != null) {
                            Iterator it3 = calls.iterator();
                            lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<Calls>").append("\r\n").toString();
                            StringBuilder sb = new StringBuilder(lineStop);
                            while (it3.hasNext()) {
                                Contact c = (Contact) it3.next();
                                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{"\t", "\t", "\t", "<Call>", String.valueOf(c.getCallNumber()), "</Call>", "\r\n"});
                                // In XML mode each call's full data goes into the calls XML.
                                // In file mode each call is written out separately through
                                // exportCall.
                                if (!createFileYN) {
                                    lineCalls = new StringBuilder().append(lineCalls).append("\t").append("<CallData CallNr =\"").append(String.valueOf(c.getCallNumber())).append("\"").append(">").append("\t").append("\t").append(exportCallXML(c)).append("\t").append("</CallData>").toString();
                                } else {
                                    exportCall(c);
                                }
                            }
                            lineStop = sb.toString();
                            lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("</Calls>").append("\r\n").toString();
                        }
                        // SignedInvoices is always 0. The invoice list is appended through a
                        // StringBuilder seeded with the stop text and copied back afterwards.
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("<SignedInvoices>").append(0).append("</SignedInvoices>").append("\r\n")
                                .append("\t").append("\t").append("<Invoices>").append("\r\n").toString();
                        StringBuilder sb = new StringBuilder(lineStop);
                        itInvoices = invoices.iterator();
                        while (itInvoices.hasNext()) {
                            InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
                            ArrayList allSpecialCharges = new ArrayList();
                            try {
                                allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(ih.getID());
                            } catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                                writeInLog(ex.getMessage(), 3);
                            }
                            if (allSpecialCharges.size() <= 5) {
                                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{"\t", "\t", "\t", "<Invoice>", String.valueOf(ih.getInvoiceNumber()), "</Invoice>", "\r\n"});
                                // exportInvoiceXML reads the lines already on the header and does
                                // not load them, so the header passed to it is the one returned by
                                // billingService.getInvoiceHeader.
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
                                // Skipped invoices are reported to the callback, the route log and
                                // the exception handler log.
                                ExceptionHandlerServer.addToLogOnly("Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.");
                            }
                        }
                        lineStop = sb.toString();
                        lineStop = new StringBuilder().append(lineStop).append("\t").append("\t").append("</Invoices>").append("\r\n")
                                .append("\t").append("</Stop>").append("\r\n").toString();

                        // Per-customer sections are written for every stop here, repeated
                        // customers included. File mode writes each as its own file; keyed mode
                        // appends each plain block after two tabs.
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
                        // The wearer-limit message is repeated for each stop while countMaxWearers
                        // is set.
                        if (countMaxWearers) {
                            if ( proxyPL != null )
                                proxyPL.setMessage("Maximum " + maxwearerspda + " wearers exported for customer: " + stop.getCustomer().getNumber());
                            writeInLog("Maximum " + maxwearerspda + " wearers exported for customer: " + stop.getCustomer().getNumber());
                        }
                    }

                }
                lineStop = new StringBuilder().append(lineStop).append("</Stops>").append("\r\n").toString();
                lineStop = new StringBuilder().append(lineStop).append("</Route>").append("\r\n").toString();

                //safety checks of the truck that are due on the driving date --------
                if (routeControl.getTruck() != null && routeControl.getTruck().getCode() != null && !routeControl.getTruck().getCode().equals("")) {
                    // Due safety checks follow the compact export's rules: a check at
                    // ABSUtil.getABSMaxDate() always, others after 1, 7 or 30 days by frequency.
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
                    sc.addCondition("plant", 1, routeControl.getPlant().getID(), 9);
                    ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
                    if (checks != null) {
                        Iterator it = checks.iterator();
                        ArrayList toExport = null;
                        while (it.hasNext()) {
                            SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
                            if (ABSUtil.compareSQLDates(sct.getLastCheckDate(), ABSUtil.getABSMaxDate()) == 0) {
                                if (toExport == null)
                                    toExport = new ArrayList();
                                toExport.add(sct.getSafetyCheck());
                            } else {
                                Date date = sct.getLastCheckDate();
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
                                if (ABSUtil.compareSQLDates(routeControl.getDrivingDate(), date) >= 0) {
                                    if (toExport == null)
                                        toExport = new ArrayList();
                                    toExport.add(sct.getSafetyCheck());
                                }
                            }
                        }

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
                    // File mode adds the route file and the contact category file. Keyed mode
                    // stores the plain sections under the same keys the compact export uses,
                    // except that it has no customerContractsXML.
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
                if (BKLModuleActive) {
                    //Flags
                    if (createFileYN) {
                        // Flags, finishing methods and products follow the same order as in the
                        // compact export.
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
                        // Keyed mode passes the plant field here, not the plant argument used for
                        // flags.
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
                // A cancellation or caught error sets xmlFileReturned to null for the caller; the
                // finally block ends the progress callback either way.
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
            if ( proxyPL != null )
                proxyPL.endProcess(session);
        }
        // The END line and the closing of the log run after every path through the export.
        writeInLog("END downloadRouteData at : " + sdftLogUS.format(today), 1);
        if ( log != null )
            log.close();
        return xmlFileReturned;
    }

    /**
     * Adds the Delivery Schemes XML file to the returned files.
     */
    public void exportDeliveryScheme() throws Exception {
    	// Adds DeliverySchemes.xml when hasModuleContract is on. The scheme text always comes from
    	// exportDelSchemeXML in the compact layout, whatever isUsedZip() says.
    	if (!hasModuleContract) return;
        try {
        	final String filename = "DeliverySchemes.xml";
            StringBuffer line = new StringBuffer("");
            try {
                line = exportDelSchemeXML();
            }
            catch ( Exception e ) {
            	writeInLog( e.getMessage() );
            }
            if ( (line == null) || ( line.toString().equals( "" ) ) ) {
                return;
            }
            //Add file name and data to the returned files
            xmlFileReturned.add(filename);
            xmlFileReturned.add(line.toString() );
        }
        catch (Exception ex) {
        	writeInLog( ex.getMessage(), 3 );
        }
    }

    /**
     * Returns the Delivery Schemes xml string
     */
    public StringBuffer exportDelSchemeXML()  throws ServerArchipelException {
        try {
            // The language comes from the plant field when set and from the session otherwise.
            // Each scheme gives its ID, code and description in that language, with code and
            // description written without getTextToExport.
            if (!hasModuleContract) return null;
            StringBuffer strLine = new StringBuffer();
            strLine.append( IRouteAssistantBasicWebServices.ST ).append( "DSS" ).append( IRouteAssistantBasicWebServices.ED );
            Language currentLang = null;

            if ( this.plant != null ) {
                currentLang = this.plant.getLanguage();
            }
            else {
                currentLang = this.session.getCurrentLanguage();
            }
            ArrayList delSchemes = pdDeliveryScheme.getCollectionForPDA( currentLang );
            Iterator it = delSchemes.iterator();
            if( delSchemes!=null && delSchemes.size()>0 ){
               while ( it.hasNext() ){
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "DS" ).append( IRouteAssistantBasicWebServices.ED );
                  DeliveryScheme ds = (DeliveryScheme) it.next();
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "I" ).append( IRouteAssistantBasicWebServices.ED ).append( ds.getID() ).append( IRouteAssistantBasicWebServices.ST ).append( "/I" ).append( IRouteAssistantBasicWebServices.ED );
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "C" ).append( IRouteAssistantBasicWebServices.ED ).append( ds.getCode() ).append( IRouteAssistantBasicWebServices.ST ).append( "/C" ).append( IRouteAssistantBasicWebServices.ED );
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "D" ).append( IRouteAssistantBasicWebServices.ED ).append( ds.getDescription( currentLang ).getDescription() ).append( IRouteAssistantBasicWebServices.ST ).append( "/D" ).append( IRouteAssistantBasicWebServices.ED );
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "/DS" ).append( IRouteAssistantBasicWebServices.ED );
                }
            }
            strLine.append( IRouteAssistantBasicWebServices.ST ).append( "/DSS" ).append( IRouteAssistantBasicWebServices.ED );
            return strLine;
        }
        catch ( Exception ex ) {
            writeInLog( this.log, ex.getMessage() );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
        return null;
    }

    /**
     * Adds the Customer Contracts XML file to the returned files.
     */
    public void exportCustomerContracts(Stop stop) throws Exception {
    	if (!BKLModuleActive) return;
    	if (!hasModuleContract) return;
    	// Customer contracts need BKLModuleActive, hasModuleContract and, when a mobile device is
    	// known, a route assistant version not below 13.00 by string comparison; 12.10, for
    	// example, returns here. With no mobile device the version check is skipped.
    	if (mobileDevice != null && mobileDevice.getRouteAssistantVersion().compareTo("13.00") < 0) return;
        try {
        	final String filename = "Contracts_" + String.valueOf(stop.getCustomer().getID()) + ".xml" ;
            StringBuffer line = new StringBuffer( "" );
            try{
                line = exportCustomerContractsXML( stop,true );
            }
            catch ( Exception e ) {
            	writeInLog( e.getMessage() );
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage() );
            }
            // A null or empty result adds no file entry.
            if ((line == null) || (line.toString() == null) || ( line.toString().equals( "" ) ) ) return;
            //Add file name and data to the returned files
            xmlFileReturned.add(filename);
            xmlFileReturned.add(line.toString() );
        }
        catch ( Exception ex ) {
        	writeInLog( ex.getMessage(), 3 );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
    }

    /**
     * Returns the Customer Contracts xml string
     */
    public StringBuffer exportCustomerContractsXML( Stop stop, boolean createFileYN )  throws ServerArchipelException {
        try {
            // Returns null without output when hasModuleContract is off; the body otherwise comes
            // from pdProductListPerCustomer for this stop's customer.
            if ( !hasModuleContract ) return null;
            StringBuffer strLine = new StringBuffer();
            long currentLang = -1;
            if ( this.plant != null ) {
            	currentLang = this.plant.getLanguage().getID();
            }
            else {
            	currentLang = this.session.getCurrentLanguage().getID();
            }
           // getPDAContractCustomer receives the customer ID and number, the stop's route control
           // ID and driving date, the ABS day of week of that date, the language ID and false. The
           // stop must already carry its route control, which the route export sets before this
           // call.
           StringBuffer strBuf = pdProductListPerCustomer.getPDAContractCustomer(stop.getCustomer().getID(), stop.getCustomer().getNumber(),stop.getRouteControl().getID(),stop.getRouteControl().getDrivingDate(),ABSUtil.getABSDayOfWeek(stop.getRouteControl().getDrivingDate()) , currentLang, false );
           // A null body leaves the buffer empty, so an empty buffer is returned rather than null;
           // exportCustomerContracts skips it by its empty text.
           if ( strBuf != null && strBuf.toString() != null) {
        	   if (!createFileYN) {
        		   strLine.append(IRouteAssistantBasicWebServices.ST + "CustContractData CustID =\"" + stop.getCustomer().getID()
                           + "\"" + IRouteAssistantBasicWebServices.ED );
                 }
                 else {
                   strLine.append( IRouteAssistantBasicWebServices.ST ).append( "CCS" ).append( IRouteAssistantBasicWebServices.ED );
                 }
        	   strLine.append(strBuf);
        	   if (!createFileYN) {
        		   strLine.append(IRouteAssistantBasicWebServices.ST + "/CustContractData" + IRouteAssistantBasicWebServices.ED );
                 }
                 else {
                   strLine.append( IRouteAssistantBasicWebServices.ST ).append( "/CCS" ).append( IRouteAssistantBasicWebServices.ED );
                 }
           }

            return strLine;
        }
        catch ( Exception ex ) {
            writeInLog( this.log, ex.getMessage() );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return null;
    }

    /**
     * Adds the Product Contracts XML file to the returned files.
     */
    public void exportProductContracts() throws Exception {
    	if (!BKLModuleActive) return;
    	if (!hasModuleContract) return;
    	// Same module and version gate as exportCustomerContracts.
    	if (mobileDevice != null && mobileDevice.getRouteAssistantVersion().compareTo("13.00") < 0) return;
        try {
        	final String filename = "ContractProduct.xml";
            StringBuffer line = new StringBuffer( "" );
            try{
                line = exportProductContractsXML( true );
            }
            catch ( Exception e ) {
            	writeInLog( e.getMessage() );
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
            if ( (line == null) || ( line.toString().equals( "" ) ) ) return;
            //Add file name and data to the returned files
            xmlFileReturned.add(filename);
            xmlFileReturned.add(line.toString() );
        }
        catch ( Exception ex ) {
           writeInLog( ex.getMessage(), 3 );
           ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
    }

    /**
     * Returns the Product Contracts xml string
     */
    public StringBuffer exportProductContractsXML( boolean createFileYN )  throws ServerArchipelException {
        try {
        	if (!hasModuleContract) return null;
            StringBuffer strLine = new StringBuffer();

            // Keyed mode wraps the body in ProductContractData; file mode writes the body alone.
            if (!createFileYN) {
            	strLine.append( IRouteAssistantBasicWebServices.ST + "ProductContractData " + IRouteAssistantBasicWebServices.ED );
            }
            long currentLang = -1;
            long plantID = -1;
            // Plant ID and language come from the plant field when set, otherwise from the
            // session's language and business unit plant.
            if ( this.plant != null ) {
            	plantID = this.plant.getID();
            	currentLang = this.plant.getLanguage().getID();
            }
            else {
            	currentLang = this.session.getCurrentLanguage().getID();
            	plantID = this.session.getCurrentBusinessUnit().getPlant().getID();
            }
            // The timestamp argument is null when no mobile device is known or the device needs an
            // initial load; otherwise it is the device's last load start timestamp.
            strLine.append(this.pdProductListPerCustomer.getPDAContractProducts(plantID,((this.mobileDevice == null) || mobileDevice.isInitialLoadRequired()) ? null : mobileDevice.getLastLoadStartTimestamp(), currentLang, false) );
            if (!createFileYN) {
            	strLine.append( IRouteAssistantBasicWebServices.ST + "/ProductContractData " + IRouteAssistantBasicWebServices.ED );
            }
            return strLine;
        }
        catch ( Exception ex ) {
            writeInLog( this.log, ex.getMessage() );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
        return null;
    }
    
    /**
     * Imports the data a handheld sends back: route controls with their invoices, calls and
     * signatures, safety checks, garment flags, garments to replace, inventory and contract
     * inventory transactions, and the config. The parsed pieces go together to
     * billingService.uploadRouteControlsFromPocketPC. Results are reported only through
     * msgResponse: OK by default, a warning for the request or settlement status, and ERROR with
     * PDA005 for a null result or any exception.
     */
    @AbsTransactional
    public void uploadRouteDataUS(final PDARouteDataUSUploadRequest pdaDataRequest) throws ServerArchipelException {
        ArrayList safety = null;
        ArrayList routeControls = null;
        ArrayList invTransPerCust = null;
        ArrayList invTransContractPerCust = null;
        ArrayList garmentFlagsPerCust = null;
        ArrayList garmentToReplacePerCust = null;
        final Timestamp today = new Timestamp(System.currentTimeMillis());
        final ObjectFactory objFactory = new ObjectFactory();
        this.xmlReturned.clear();
        final String plantCode = pdaDataRequest.getPDARouteDataUSUpload().getPlantCode();
        final String pdaCode = pdaDataRequest.getPDARouteDataUSUpload().getPDACode();
        try {msgResponse=objFactory.createABSServiceResponse();
          msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");	  
          msgResponse.setMessage(" ");
          msgResponse.setResponseCode(CODE_OK);
          msgResponse.setCode(" ");
          // Validation uses the upload variant, with false. Only statuses 1 and 2 get codes here,
          // so any other positive status gives a warning with an empty code.
          final int status = isValidRequest(plantCode,pdaCode, false, "Upload from PDA");
          // Debug level and version are set before the status check, so the START line is logged
          // even for rejected requests.
          this.debugLevel = getDebugLevel(this.plant);
          this.setVersionPDA(this.versionPDA);
          this.writeInLog("START import US for plant "+plantCode+" and mobile "+pdaCode+" at : "+this.sdftLogUS.format(today));
          if (status != 0) {
            if (status > 0) {
              msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
              msgResponse.setResponseCode(CODE_WARNING);
              String codeError = "";
              if (status == 1) {
                codeError = "PDA001";
              }
              if (status == 2) {
                codeError = "PDA002";
              }
              msgResponse.setCode(codeError);
              msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));              
              return;
            }
            else {
              msgResponse.setResponseCode(CODE_ERROR);
              msgResponse.setCode("PDA005");
              msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
              return;
            }
          }
          // At debug level 6 or more every received string is logged in its converted form. Call
          // data is logged with its Wav recordings cut out by the loop below, while the import
          // itself reads the call string unchanged.
          if (this.debugLevel>=6) {
              this.writeInLog("Received XML strings :",5);
              this.writeInLog("Routes: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getRoutes(),true,false,true),5);
              this.writeInLog("GarmentFlags: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags(),true,true,true),5);
              this.writeInLog("InvTransactions: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions(),true,true,true),5);
              this.writeInLog("Invoices: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices(),true,true,true),5);
              this.writeInLog("GarmToReplace: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace(),true,true,true),5);
             // remove Wav string
              String callstr = getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls(),true,true,true);
              String calls = callstr;
              // Each pass cuts one escaped Wav element, from its opening tag through its closing
              // tag, so the logged call data leaves out the recordings. The test is "> 0", so a
              // Wav tag at the very start of the string is never removed; a Wav without a closing
              // tag is cut off with the rest of the string.
              while(calls.indexOf("&lt;Wav&gt;")>0){
            	 int idxWavStart = calls.indexOf("&lt;Wav&gt;");
                 int idxWavEnd = calls.indexOf("&lt;/Wav&gt;", idxWavStart);  
                 if (idxWavEnd < 0) {
                     calls = calls.substring(0, idxWavStart);
                     break;
                 }
                 calls = calls.substring(0, idxWavStart)+ calls.substring(idxWavEnd+"&lt;/Wav&gt;".length(),calls.length()); 
              }
              this.writeInLog("ContactCall: "+calls,5);
              this.writeInLog("Config: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getConfigXML(),true,false,true),5);
              this.writeInLog("Safety: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks()),5);
              this.writeInLog("Transaction: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions()),5);
          }
          routeControls = (ArrayList) null;
          boolean callChanged = false;
          // When the call string contains !quot; the calls are read with the three-flag
          // getXMLFromWS form, as routes and invoices are; otherwise the single-argument form is
          // used.
          if(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls().indexOf("!quot;") >=0)callChanged=true;
          // Routes, invoices, calls and signatures are passed together because each route node is
          // built by getRouteControlXML with the invoice, call and signature strings.
          routeControls = this.importRouteControls( getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getRoutes(),true,false,true),
        		  								    getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices(),true,true,true),
        		  								    callChanged?getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls(),true,true,true):
        		  								    	getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls()),
        		  								    getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()),plantCode,pdaCode );
          // Only the first imported route control is loaded, to check its settlement status and to
          // set the session business unit.
          if (routeControls != null && routeControls.size() > 0) {
              RouteControlXML rcXML = (RouteControlXML) routeControls.get(0);
              RouteControl rc = new RouteControl(rcXML.getID());
              pdRouteControl.load(rc);
              
              // A settlement status above 1 is only a warning and the upload goes on: status 2
              // gives PDA006, any higher status PDA007.
              if (rc.getSettlementstatus()>1) {
            	 if (rc.getSettlementstatus()==2) {
                   msgResponse.setResponseCode(CODE_WARNING);
                   msgResponse.setCode("PDA006");
                   msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA006"));
            	 }
            	 else {
            	   msgResponse.setResponseCode(CODE_WARNING);
                   msgResponse.setCode("PDA007");
                   msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA007"));
            	 }
              }
              // The business unit is looked up from the route control; when none is found the
              // message is logged, but unlike the download, the upload continues.
              session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(rc.getID()));
              if(session.getCurrentBusinessUnit() != null) {
                session.getCurrentBusinessUnit().setPlant(this.plant);
                writeInLog("Found businessunit with code " + session.getCurrentBusinessUnit().getCode(), 1);
              }
              else {
            	writeInLog("No businessunit found for routeControl ID " + rc.getID() + " ." + 
            			"Download data process will be stopped. Please check data ! " , 1);
              }
          }
          // The remaining sections are parsed one by one, and their results, including null from
          // empty input, go unchanged to the billing upload.
          safety = importSafety(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks(),true,false,true));
          garmentFlagsPerCust = importGarmentFlags(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags(),true,true,true));
          garmentToReplacePerCust = importGarmentToReplace(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace(),true,true,true));
          invTransPerCust = importInvTrans(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions(),true,true,true));
          // configXML.getVersion() is read when the billing upload is called, so a missing or
          // unparsable config ends in the catch below with PDA005.
          ConfigXML configXML = importConfig(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getConfigXML(),true,false,true));
          invTransContractPerCust = importInvContractTrans(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions(),true,true,true));
          routeControls = billingService.uploadRouteControlsFromPocketPC( null,
                                                                                      null, routeControls,
                                                                                      safety, "",
                                                                                      configXML.getVersion(),
                                                                                      garmentFlagsPerCust,
                                                                                      garmentToReplacePerCust,
                                                                                      invTransPerCust,
                                                                                      invTransContractPerCust,
                                                                                      log,
                                                                                      plantCode,pdaCode);

          // A null result from the billing upload is reported as ERROR PDA005; no other check is
          // made on the returned list.
          if (routeControls == null) {
            msgResponse.setResponseCode(CODE_ERROR);
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
            return;
          }
        }
        catch (Exception ex) {
	    	// Any exception is logged and turned into ERROR PDA005 without being rethrown, so the
	    	// caller learns of the failure only through msgResponse.
	    	writeInLog("Error upload data from ABSSolute ! " + ex.getMessage(), 3);
    	    ExceptionHandlerServer.handleWithLogOnly(ex, "Error upload data from ABSSolute ! " + ex.getMessage());
            msgResponse.setResponseCode(CODE_ERROR);
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
            return;            
        }            
    }
    

    /**
     * Parses the routes XML into route controls.
     *
     * @param routeString String
     * @return list of route controls, or null when the string is empty or cannot be parsed
     */
    public ArrayList importRouteControls(final String routeString, final String invoiceString, final String callString,
    		final String signString, final String plantCode, final String pdaCode) throws Exception {
      // Parses the routes text into one entry per route node, built by getRouteControlXML with the
      // invoice, call and signature strings and the plant and PDA codes; uploadRouteDataUS reads
      // the first entry as a RouteControlXML. An empty or null route string gives null.
      if (routeString == null || "".equals(routeString))
        return null;
      try {
        final ArrayList routeControls = new ArrayList();
        // XMLHelper.parseArgs receives the Routes element name and getCharsetName(), and each node
        // in the returned list becomes one entry.
        final NodeList nodeList = XMLHelper.parseArgs(routeString, "Routes", getCharsetName());

        for (int i = 0; i < nodeList.getLength(); i++) {
          final Node node = nodeList.item(i);
          routeControls.add(getRouteControlXML( node, invoiceString,callString, signString,plantCode,pdaCode ));
        }
        return routeControls;
      }
      catch (Exception e) {
        // On any parse error the whole route string is logged at level 3 and null is returned, so
        // no partial list reaches the caller.
        writeInLog(" while parsing routeString " + routeString,
                       3);
      }
      return null;
    }

   

    private String getValueNode(Node nodeArt, String nameNode) {
      String atrNodeStr = "";
      if (nodeArt.getAttributes() == null)
        atrNodeStr = "";
      else if (nodeArt.getAttributes().getNamedItem("name") == null)
        atrNodeStr = "";
      else
        atrNodeStr = nodeArt.getAttributes().getNamedItem("name").getNodeValue();
      if (atrNodeStr.equals(nameNode)) {
        return nodeArt.getChildNodes().item(0).
            getNodeValue();
      }
      return "";
    }

    /**
     *
     * @param configString String
     * @return ConfigXML
     */
    public ConfigXML importConfig(String configString) throws Exception {
      // Parses the Config text with the same helper and charset and builds the ConfigXML from the
      // node list. Empty input gives null; a parse error logs the config text and also gives null.
      if (configString == null || "".equals(configString))
        return null;
      try {
        final NodeList nodeList = XMLHelper.parseArgs(configString, "Config", this.getCharsetName());
        final ConfigXML configXML = XMLHelper.getConfigXML(nodeList);
        return configXML;
      }
      catch (Exception e) {
        writeInLog("Error when parse configString xml args \n  :  " + configString,
                       3);
        return null;
      }
    }
}
