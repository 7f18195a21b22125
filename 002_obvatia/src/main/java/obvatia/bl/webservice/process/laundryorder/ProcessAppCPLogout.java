/*
 * Handles a packing-assistant count web-service call and builds its XML reply. doExecute
 * unmarshals the PackingAssistantCountRequest body and the service header with JAXB, and copies
 * the header's function onto the request. It passes both to the packing-assistant bean's
 * processPackingAssistantPackingNote and returns that reply, with the bean's server response
 * marshalled as the header. The static methods turn a packing note ID, a status code and packing
 * note lines into a PackingAssistantCountResponse, with descriptions in a given language, and
 * marshal it to XML.
 */
package obvatia.bl.webservice.process.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantCount;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantcountrequest.PackingAssistantCountRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantcountresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.packingassistantcountresponse.PackingAssistantCountResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantcountresponse.PackingAssistantPackingNoteLineType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

public class ProcessAppCPLogout extends WebServiceProcess
{
	/**
	 * Looked up on each doExecute call and kept in a field, so the later getABSServerResponse read
	 * uses the same instance that processed the request.
	 */
	private InterfaceBOSPackingAssistantCount interfaceBOSPackingAssistantCount;
	
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception
	{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		interfaceBOSPackingAssistantCount = Main.getBean(InterfaceBOSPackingAssistantCount.class);

		//Deserialize the XML messages
		String jaxbContext = PackingAssistantCountRequest.class.getPackage().getName();
		// The body must match the PackingAssistantCountRequest bindings, and both parts must
		// arrive as XML strings because of the casts.
		PackingAssistantCountRequest request =  (PackingAssistantCountRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();		
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());
		
		//execute the business logic
		webServiceResponse.setWebServiceResponse(interfaceBOSPackingAssistantCount.processPackingAssistantPackingNote(session, request, msgHeader));		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read after the business call, so the header reflects the state the bean holds once
		// processPackingAssistantPackingNote has run.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSPackingAssistantCount.getABSServerResponse()));
		
		return webServiceResponse;
	}
		
	/**
	 * Builds the response with a factory from the PackingAssistantCountResponse package and
	 * marshals it with a context from that same package.
	 */
	public static String convertToXML(ArrayList<PackingNoteLine> pnlList, long packingNoteID, String statusCode, Language language) throws JAXBException, FileNotFoundException, IOException, Exception {
		String convertedToXML = null;
		String jaxbContext = PackingAssistantCountResponse.class.getPackage().getName();
		ObjectFactory objFactory= new ObjectFactory();
		PackingAssistantCountResponse packingnoteResponseType  = convertPersistenObjectToToXML(objFactory, pnlList, packingNoteID, statusCode, language);
		convertedToXML = convertObjectToXML(jaxbContext, packingnoteResponseType);
		
		return convertedToXML; 
	}
	
	/**
	 * pnlList is a raw list, but every element is cast to PackingNoteLine, so any other element
	 * type throws ClassCastException.
	 */
	public static  PackingAssistantCountResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp, ArrayList pnlList, long packingNoteID, String statusCode, Language language) throws JAXBException,
			FileNotFoundException, IOException {
		
		PackingAssistantCountResponse packingAssistantCountResponse=objFactoryResp.createPackingAssistantCountResponse();
		// One wrapper collects every line and is attached as CountProduct only when pnlList is not
		// null. A null list gives no CountProduct; an empty list gives an empty one.
		PackingAssistantPackingNoteLineType packingNoteLineType = objFactoryResp.createPackingAssistantPackingNoteLineType();

		packingAssistantCountResponse.setPackingNoteID(packingNoteID);		
		packingAssistantCountResponse.setStatusCode(ABSUtil.formatXMLString(statusCode));		
		
		if (pnlList != null) {
			for (PackingNoteLine pnl : (ArrayList<PackingNoteLine>)pnlList) {
				PackingAssistantPackingNoteLineType.PNL pnlType = objFactoryResp.createPackingAssistantPackingNoteLineTypePNL();
				
				pnlType.setPNLID(pnl.getID());				
				pnlType.setPS(DatatypeConverter.parseInteger(String.valueOf(pnl.getPackingSequence())));				
				// getProduct() is used without a null check, so every line must have a product.
				pnlType.setPC(ABSUtil.formatXMLString(pnl.getProduct().getCode()));
				// Each description falls back to an empty string when its object, the description
				// for the language, or that description's text is missing.
				pnlType.setPD(pnl.getProduct().getDescription(language) != null && pnl.getProduct().getDescription(language).getDescription() != null ? ABSUtil.formatXMLString(pnl.getProduct().getDescription(language).getDescription()) : "");
				pnlType.setSD(pnl.getSizeDefinition() != null && pnl.getSizeDefinition().getDescription(language) != null && pnl.getSizeDefinition().getDescription(language).getDescription() != null ? ABSUtil.formatXMLString(pnl.getSizeDefinition().getDescription(language).getDescription()) : "");
				pnlType.setFMD(pnl.getFinishingMethod() != null && pnl.getFinishingMethod().getDescription(language) != null && pnl.getFinishingMethod().getDescription(language).getDescription() != null ? ABSUtil.formatXMLString(pnl.getFinishingMethod().getDescription(language).getDescription()) : "");
				// Quantities are passed as text to DatatypeConverter.parseUnsignedInt, which
				// yields the long the binding uses. A delivered amount of 12 becomes "12" and then
				// 12L.
				pnlType.setQO(DatatypeConverter.parseUnsignedInt(String.valueOf(pnl.getToBeDeliveredAmount())));
				pnlType.setQD(DatatypeConverter.parseUnsignedInt(String.valueOf(pnl.getDeliveredAmount())));				
				// Lines without a per-customer product list report 0 for both the minimum and the
				// maximum quantity to deliver.
				pnlType.setMINQD(DatatypeConverter.parseUnsignedInt(pnl.getProductListPerCustomer() != null ? String.valueOf(pnl.getProductListPerCustomer().getMinQtyToDeliver()) : "0"));
				pnlType.setMAXQD(DatatypeConverter.parseUnsignedInt(pnl.getProductListPerCustomer() != null ? String.valueOf(pnl.getProductListPerCustomer().getMaxQtyToDeliver()) : "0"));
			
				packingNoteLineType.getPNL().add(pnlType);
			}
			
			packingAssistantCountResponse.setCountProduct(packingNoteLineType);

			// Both returns give back the same response object.
			return  packingAssistantCountResponse;
		}
	
		return packingAssistantCountResponse;
	}
}
