/*
 * Handles the packing-assistant packing-note web service call and builds the XML for one packing
 * note. doExecute parses the request and header XML with JAXB and copies the header's function
 * onto the request. It then passes both to the packing-note business bean and returns the bean's
 * result, plus the bean's server response serialized as the header XML. convertToXML and
 * convertPersistenObjectToToXML map a PackingNote, a customer-keyed map of compressed user
 * instructions and a language ID onto the generated response types: a note summary, a detail block
 * with containers and instructions, and an optional route change block.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPackingNote;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest.PackingAssistantPackingnoteRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantContainerType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantPackingNoteDetailType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantPackingNoteResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantPackingNoteType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantRouteChangeType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantUserInstructionsType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DataFormatException;

import javax.xml.bind.JAXBException;

public class ProcessPackingAssistantPackingNote extends WebServiceProcess{

	/**
	 * Fetched from Main on each doExecute call and kept here, so the processing call and the later
	 * getABSServerResponse call go to the same bean instance.
	 */
	private InterfaceBOSPackingAssistantPackingNote interfaceBOSPackingAssistantPackingNote;

	/**
	 * The header response is read from the bean only after processPackingAssistantPackingNote has
	 * run on it, so the two bean calls below must stay in this order.
	 */
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception{

		WebServiceResponse webServiceResponse = new WebServiceResponse();

		interfaceBOSPackingAssistantPackingNote = Main.getBean(InterfaceBOSPackingAssistantPackingNote.class);

		//Preluare obiect JaxbContext pentru request
		String jaxbContext = PackingAssistantPackingnoteRequest.class.getPackage().getName();

		//Conversie XML Java Object request
		PackingAssistantPackingnoteRequest request = (PackingAssistantPackingnoteRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		//Preluare obiect JaxbContext pentru header
		jaxbContext = ABSServiceHeader.class.getPackage().getName();

		//Conversie XML Java Object header
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// Copies the function parsed from the header onto the caller's WebServiceRequest object.
		webServiceRequest.setFunction(msgHeader.getFunction());

		//Executare procesare comanda
		webServiceResponse.setWebServiceResponse(interfaceBOSPackingAssistantPackingNote.processPackingAssistantPackingNote(session, request, msgHeader));

		//Preluare obiect JaxbContext pentru response
		jaxbContext = ABSServiceResponse.class.getPackage().getName();

		//Conversie Java Object XML
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSPackingAssistantPackingNote.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * Builds the response object, then marshals it with the JAXB context named by the response
	 * package; a null packing note yields a response with no child elements set.
	 */
	public static String convertToXML(PackingNote packingnote, HashMap instructionMap, long languageID) throws JAXBException, FileNotFoundException, IOException, Exception{
		String jaxbContext = PackingAssistantPackingNoteResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PackingAssistantPackingNoteResponse packingnoteResponse = null;
		String convertedToXML = null;
		packingnoteResponse = convertPersistenObjectToToXML(objFactory, packingnote, instructionMap, languageID);
		convertedToXML = convertObjectToXML(jaxbContext,packingnoteResponse);
		return convertedToXML;
	}

	/**
	 * Text fields pass through ABSUtil.formatXMLString before they are set; the unchecked cast
	 * applies to the instruction map's values, which are read as ArrayList<byte[]>.
	 */
	@SuppressWarnings({ "static-access", "unchecked" })
	public static PackingAssistantPackingNoteResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp, PackingNote packingnote, HashMap instructionMap, long languegeID) throws JAXBException, FileNotFoundException, IOException{
		PackingAssistantPackingNoteResponse packingnoteResponse = objFactoryResp.createPackingAssistantPackingNoteResponse();
		if(packingnote != null){
			PackingAssistantPackingNoteType packingnoteType = objFactoryResp.createPackingAssistantPackingNoteType();
			PackingAssistantPackingNoteDetailType packingnoteDetailType = objFactoryResp.createPackingAssistantPackingNoteDetailType();
			// The customer may be null, so the name, the suppress-print flag (falling back to
			// false) and the instruction lookup are each guarded; the distribution point and
			// department are dereferenced without a check.
			Customer cust = packingnote.getDistributionPoint().getDepartment().getCustomer();			
			packingnoteType.setCN(cust != null ? ABSUtil.formatXMLString(cust.getName()) : null);
			packingnoteType.setNNR(packingnote.getNoteNumber());
			packingnoteType.setPNID(packingnote.getID());
			packingnoteType.setSP(cust != null ? cust.isSuppressPrintDelNote() : false);
			packingnoteType.setSC(packingnote.getStatus().getCode());
			packingnoteDetailType.setSN(packingnote.getStopNumber());
			packingnoteDetailType.setDN(packingnote.getDistributionPoint().getDepartment().getNumber());
			packingnoteDetailType.setDD(ABSUtil.formatXMLString(packingnote.getDistributionPoint().getDepartment().getDescription()));
			packingnoteDetailType.setCPN(packingnote.getDistributionPoint().getDistributionPointNumber());
			packingnoteDetailType.setCPD(ABSUtil.formatXMLString(packingnote.getDistributionPoint().getDescription()));
			// The description is looked up in the requested language; if none exists, TA is set to
			// null rather than failing.
			DescriptionObject desc = packingnote.getTransportArticle().getDescription(new Language(languegeID));
			packingnoteDetailType.setTA(desc != null ? ABSUtil.formatXMLString(desc.getDescription()) : null);
			packingnoteDetailType.setR(ABSUtil.formatXMLString(packingnote.getRemark()));
			PackingAssistantContainerType.PACT pactType = null;
			PackingAssistantContainerType containerType = objFactoryResp.createPackingAssistantContainerType();
			// Only entries that reference a container produce a PACT holding its primary ID as a
			// string, e.g. three entries with one null container give two PACTs; the container
			// element is set even when empty.
			for(PackingNoteContainer pnc : packingnote.getAllPNContainers()){				
				if(pnc.getContainer() != null){
					pactType = objFactoryResp.createPackingAssistantContainerTypePACT();
					pactType.setCPID(ABSUtil.formatXMLString(String.valueOf(pnc.getContainer().getPrimaryID())));
					containerType.getPACT().add(pactType);
				}
			}					
			packingnoteDetailType.setC(containerType);
			PackingAssistantUserInstructionsType instructionType = objFactoryResp.createPackingAssistantUserInstructionsType();
			try{
				// An empty or null map, a missing customer or no entry for its ID leaves the
				// instructions element unset rather than empty.
				if(instructionMap != null && !instructionMap.isEmpty() && cust != null && instructionMap.get(cust.getID()) != null){				
					PackingAssistantUserInstructionsType.PAUIT pauitType = null;
					// The map is keyed by customer ID with lists of compressed instructions.
					for(byte[] crtCust : (ArrayList<byte[]>)instructionMap.get(cust.getID())){
						pauitType = objFactoryResp.createPackingAssistantUserInstructionsTypePAUIT();
						// Each byte array is decompressed to a string, and its first character is
						// dropped before formatting.
						String crtInstruction = ABSUtil.unzipString(crtCust);
						crtInstruction = crtInstruction.substring(1);
						pauitType.setUI(ABSUtil.formatXMLString(crtInstruction));
						instructionType.getPAUIT().add(pauitType);
					}									
					// Reached only when every entry decodes; if one throws, the UI element stays
					// unset.
					packingnoteDetailType.setUI(instructionType);
				}
			}catch(UnsupportedEncodingException uee){
				// Decoding errors are only logged, so the rest of the note is still built and
				// returned.
				ExceptionHandlerServer.handleWithLogOnly(uee, "");
			}catch(DataFormatException dfe){
				ExceptionHandlerServer.handleWithLogOnly(dfe, "");
			}
			
			PackingAssistantRouteChangeType routeChangeType = null;
			// Needs both a route and a route control; the driving day's description uses the same
			// language as the transport article.
			if(packingnote.getRoute() != null && packingnote.getRouteControl() != null){
				routeChangeType = objFactoryResp.createPackingAssistantRouteChangeType();
				desc = packingnote.getRoute().getDrivingDay().getDescription(new Language(languegeID));
				routeChangeType.setFD(desc != null ? desc.getDescription() : null);
				routeChangeType.setRCID(packingnote.getRouteControl().getID());
				routeChangeType.setRNR(packingnote.getRoute().getRouteNumber());
				routeChangeType.setD(ABSUtil.formatXMLString(packingnote.getRoute().getDescription()));
				// The new, in-progress and completed quantities go through BigInteger.valueOf to
				// fit the schema's integer fields.
				routeChangeType.setQN(BigInteger.valueOf(packingnote.getRouteControl().getQtyNew()));
				routeChangeType.setQP(BigInteger.valueOf(packingnote.getRouteControl().getQtyInProgress()));
				routeChangeType.setQC(BigInteger.valueOf(packingnote.getRouteControl().getQtyCompleted()));
			}
			packingnoteResponse.setPackingNote(packingnoteType);
			packingnoteResponse.setPackingNoteDetails(packingnoteDetailType);
			// Attached whenever a route exists; with a route but no route control, routeChangeType
			// is still null, so no route change is produced.
			if(packingnote.getRoute() != null)
				packingnoteResponse.setRouteChange(routeChangeType);
		}
		return packingnoteResponse;
	}
}
