/*
 * Handles the packing-assistant packing-note list web service call and builds the XML listing
 * several packing notes. doExecute follows the same sequence as the single-note process. It parses
 * the request and header with JAXB, stores the header's function on the request, runs the list
 * bean's processing, then serializes the bean's server response as the header XML. convertToXML
 * maps a list of PackingNote objects to one PNT entry per note and marshals the result with the
 * list response's JAXB context.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPackingNoteList;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistrequest.PackingAssistantPackingNoteListRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistresponse.PackingAssistantPackingNoteListResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistresponse.PackingAssistantPackingNoteType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessPackingAssistantPackingNoteList extends WebServiceProcess{

	/**
	 * Looked up on each doExecute call; the processing call and getABSServerResponse use this same
	 * instance.
	 */
	private InterfaceBOSPackingAssistantPackingNoteList interfaceBOSPackingAssistantPackingNoteList;

	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception{

		WebServiceResponse webServiceResponse = new WebServiceResponse();

		interfaceBOSPackingAssistantPackingNoteList = Main.getBean(InterfaceBOSPackingAssistantPackingNoteList.class);

		//Preluare obiect JaxbContext pentru request
		String jaxbContext = PackingAssistantPackingNoteListRequest.class.getPackage().getName();

		//Conversie XML Java Object request
		PackingAssistantPackingNoteListRequest request = (PackingAssistantPackingNoteListRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		//Preluare obiect JaxbContext pentru header
		jaxbContext = ABSServiceHeader.class.getPackage().getName();

		//Conversie XML Java Object header
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());

		//Executare procesare comanda
		webServiceResponse.setWebServiceResponse(interfaceBOSPackingAssistantPackingNoteList.processPackingAssistantPackingNote(session, request, msgHeader));

		//Preluare obiect JaxbContext pentru response
		jaxbContext = ABSServiceResponse.class.getPackage().getName();

		//Conversie Java Object XML
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSPackingAssistantPackingNoteList.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * A null list gives a response without a packing-note element, while an empty list gives a
	 * packing-note element with no PNT entries.
	 */
	public static String convertToXML(ArrayList<PackingNote> pnList) throws JAXBException, FileNotFoundException, IOException, Exception{
		
		String jaxbContext = PackingAssistantPackingNoteListResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PackingAssistantPackingNoteListResponse packingnoteResponse = convertPersistenObjectToToXML(objFactory, pnList);
		String convertedToXML = convertObjectToXML(jaxbContext,packingnoteResponse);
		return convertedToXML;
	}

	public static PackingAssistantPackingNoteListResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp, ArrayList pnList) throws JAXBException, FileNotFoundException, IOException{
		
		PackingAssistantPackingNoteListResponse packingNoteListResponse = objFactoryResp.createPackingAssistantPackingNoteListResponse();
		PackingAssistantPackingNoteType packingNoteType = objFactoryResp.createPackingAssistantPackingNoteType();		
		if(pnList != null){			
			PackingAssistantPackingNoteType.PNT pntType;			
			// Each note becomes one PNT in list order; the customer comes straight from the note
			// here, not through the distribution point.
			for(PackingNote pn : (ArrayList<PackingNote>)pnList){
				pntType = objFactoryResp.createPackingAssistantPackingNoteTypePNT();
				pntType.setCN(ABSUtil.formatXMLString(pn.getCustomer().getName()));
				pntType.setNNR(pn.getNoteNumber());
				pntType.setPNID(pn.getID());
				pntType.setSP(pn.getCustomer().isSuppressPrintDelNote());
				packingNoteType.getPNT().add(pntType);
				// Setting PNCN after the add still shows up in the output, because the list holds
				// a reference to this same pntType object.
				pntType.setPNCN(pn.getContainersNumber());
			}
			packingNoteListResponse.setPackingNote(packingNoteType);
			// Both returns hand back the same response object; with a null list, setPackingNote is
			// simply never called.
			return packingNoteListResponse;
		}
		return packingNoteListResponse;
	}
}
