package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

	/**
	 * Builds the handheld configuration document as CRLF-separated XML: plant identity and
	 * address, currency decimals, route man, truck, plant-level settings as Y/N or a number, and
	 * the distinct ID code lengths.
	 */
	public String exportConfigXML(Plant plant, Employee employee, RouteControl routeControl) throws ServerArchipelException {
		try {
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
			// PriceDecimals comes from the default currency of the plant's country, not from any
			// setting read below.
			strLine = new StringBuilder(strLine).append("<PriceDecimals>").append(plant.getCountry().getDefaultCurrency().getDecimals())
					.append("</PriceDecimals>").append("\r\n").toString();
			strLine = new StringBuilder(strLine).append("<RouteManNumber>").append(employee.getEmployeeNumber()).append("</RouteManNumber>")
					.append("\r\n").append("<RouteManName>").append(getTextToExport(employee.getName())).append("</RouteManName>")
					.append("\r\n").toString();

			// Without a truck the two tags are still written empty, so the element set stays the
			// same for every route.
			if (routeControl.getTruck() != null){
				strLine = new StringBuilder(strLine).append("<TruckCode>")
						.append(getTextToExport(routeControl.getTruck().getCode())).append("</TruckCode>").append("\r\n").append("<TruckDescription>")
						.append(getTextToExport(routeControl.getTruck().getDescription())).append("</TruckDescription>").append("\r\n").toString();
			}else{
				strLine = new StringBuilder(strLine).append("<TruckCode>").append("</TruckCode>").append("\r\n")
						.append("<TruckDescription>").append("</TruckDescription>").append("\r\n").toString();
			}

			// Each setting read below starts at its default (false or 0) and keeps it when the
			// lookup throws, so a missing or unreadable setting is written as N or 0 instead of
			// aborting the whole config export.
			boolean settlementAdjDelQty = false;
			String setAdjDelQty = "N";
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
			// LaundryCode is written between reading PDAINVOICEADJUST and writing
			// AllowInvoiceAdjust; the element order in the output follows these appends, not the
			// setting reads.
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
		
			// The second argument 1 is passed through to the lookup unchanged; each distinct
			// length becomes one tab-indented Length child.
			strLine = new StringBuilder(strLine).append("<IDCodeLengths>").append("\r\n").toString();
			// With no lengths the result still contains an empty IDCodeLengths element before the
			// closing Config tag.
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
	 * Builds the plain XML list of adjustment reasons with one AdjReason element per selected
	 * reason code and Y/N flags derived from that code.
	 */
	public String exportAdjReasonsXML(Language plantLanguage) throws ServerArchipelException {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Both exports select only reason codes flagged for the handheld whose
			// invoiceAdjustment condition against 0 holds; keep the two criteria identical so
			// zipped and plain output list the same reasons.
			sc.addCondition("exportToHandHeld", 1, "Y", 9);
			sc.addCondition("invoiceAdjustment", 3, Integer.valueOf(0), 9);

			ArrayList al = new ArrayList();
			String line = "";
			try {
				al = pdReasoncode1.getCollection(sc);
			} catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			// If the reason code lookup failed, al is still the empty list, so an empty AdjReasons
			// element is returned rather than an error.
			line = "<AdjReasons>".concat("\r\n");
			Iterator it = al.iterator();
			while (it.hasNext()) {
				ReasonCode reasonCode = (ReasonCode) it.next();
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
			// The zipped variant wraps each tag name in ST and ED instead of literal angle
			// brackets and writes no line breaks or tabs, so it must be read with the same
			// markers, not as plain XML.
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
	 * Picks the zipped or plain builder by isUsedZip, records the result under
	 * ContactCategory.xml, and returns it.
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

			// If the builder above threw, line is still the empty buffer, so the file name is
			// paired with empty content rather than being skipped; if the zip builder returned
			// null, toString throws here, the outer catch logs it, and the method returns null
			// with only the name added.
			xmlFileReturned.add("ContactCategory.xml");
			// Entries go into xmlFileReturned as name-then-content pairs, so the two adds must
			// stay together and in this order for readers that walk the list two items at a time.
			xmlFileReturned.add(line.toString());

			return line;

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return null;
		}
	}

	public StringBuffer exportContactCategoryZipXML(Plant plant) throws ServerArchipelException {
		try {
			StringBuffer line = new StringBuffer("");

			line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("ContactCategories").append(IRouteAssistantBasicWebServices.ED).toString());

			ArrayList contactCategories = new ArrayList();
			try {
				// Categories are read with a null criteria and then filtered per plant language
				// below.
				contactCategories = pdContactCategory.getCollection(null);
			} catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			// A null collection from the lookup leaves only the opening and closing
			// ContactCategories tags.
			if (contactCategories != null) {
				Iterator it = contactCategories.iterator();
				ContactCategory cc = null;
				while (it.hasNext()) {
					cc = (ContactCategory) it.next();
					// Categories with no description in the plant's language are skipped entirely,
					// so the null check inside the append below never yields the empty-string
					// branch.
					if (cc.getDescription(plant.getLanguage()) == null) {
						continue;
					}
					// In the zipped form the code and description tags are shortened to C and
					// Desc, while the plain form uses Code and Description.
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
	 * Builds the safety check file the same way as the contact categories and records it under
	 * Safety.xml without returning it.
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

			// Same pairing as the contact category export: the name is added first, then the
			// content, and a failed build still yields an empty Safety.xml entry rather than none.
			xmlFileReturned.add("Safety.xml");
			xmlFileReturned.add(line.toString());

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
		}
	}
	
}
