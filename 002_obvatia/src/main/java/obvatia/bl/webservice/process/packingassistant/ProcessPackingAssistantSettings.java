/*
 * Serves the PACKINGASSISTANTSETTINGS call, which returns the configuration the packing assistant
 * device works with. doExecute hands the typed request, header and session to the settings bean
 * and wraps its XML body with the bean's server response. convertToXML flattens one PDASettings
 * into short-named fields: plant code, selected department ID, boolean flags and short-valued
 * options. These are followed by one PD element for each plant department.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PDASettings;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantSettings;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantsettingsrequest.PackingAssistantSettingsRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTSETTINGS function: the settings of the packing assistant
 * device.
 */
public class ProcessPackingAssistantSettings extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantSettingsRequest of the request to InterfaceBOSPackingAssistantSettings and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPackingAssistantSettings interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantSettings.class);
		PackingAssistantSettingsRequest request = (PackingAssistantSettingsRequest) getObjectBodyRequest(PackingAssistantSettingsRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantSettings(session, request, header);
		// The header comes from the bean after processing has returned the body.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param settings the device settings; null gives an empty response
	 */
	public static String convertToXML(PDASettings settings) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantSettingsResponse");
		// Null settings yield only the root element, with no fields and no PD list.
		if (settings == null) {
			return xml.toXML();
		}
		xml.add("PC", settings.getPlant() != null ? settings.getPlant().getCode() : "");
		// A value of -1 marks that no department is set. For example, settings without a
		// department send PDID -1.
		xml.add("PDID", Long.valueOf(settings.getPlantDepartment() != null ? settings.getPlantDepartment().getID() : -1L));
		// This short option, like DNAFC, DNPAP, POF and SPN below, is sent as a raw code with no
		// range check.
		xml.add("AORD", Short.valueOf(settings.getAcceptOtherRouteDay()));
		xml.add("ASB", Boolean.valueOf(settings.isAllowScanBundles()));
		xml.add("ASC", Boolean.valueOf(settings.isAllowScanContainers()));
		xml.add("DNAFC", Short.valueOf(settings.getDelNoteAddForCounting()));
		xml.add("DNPAP", Short.valueOf(settings.getDelNotePrintAndProcessing()));
		xml.add("DNREN", Boolean.valueOf(settings.isDelNoteReqEmployeeNumber()));
		xml.add("OPI", Boolean.valueOf(settings.isOutscanPoolItems()));
		xml.add("PCS", Boolean.valueOf(settings.isPrintContainerSticker()));
		xml.add("POF", Short.valueOf(settings.getPrintOrderForm()));
		xml.add("SPN", Short.valueOf(settings.getScanPackingNote()));
		// This list is separate from the selected department above. The top-level PDID and the
		// PDID inside each PD share a tag name and are told apart only by nesting.
		if (settings.getAllPlantDepartments() != null) {
			for (PlantDepartment pd : settings.getAllPlantDepartments()) {
				xml.begin("PD");
				xml.add("PDID", Long.valueOf(pd.getID()));
				xml.add("PDC", pd.getCode());
				// Each PD is closed before the next department starts.
				xml.end();
			}
		}
		return xml.toXML();
	}
}
