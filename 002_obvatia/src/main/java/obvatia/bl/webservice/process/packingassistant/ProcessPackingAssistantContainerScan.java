package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantContainerScan;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanrequest.PackingAssistantContainerScanRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanresponse.PackingAssistantContainerScanResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * 
 * ProcessPackingAssistantContainerScan is a company specific extension. The main purpose of
 * this class is to process a container scan of the packing assistant. It
 * uses an interface (InterfaceBOSPackingAssistantContainerScan) as a contract between implementing companies.<BR>
 * 
 */

public class ProcessPackingAssistantContainerScan extends WebServiceProcess {

	private InterfaceBOSPackingAssistantContainerScan interfaceBOSPackingAssistantContainerScan;

	 /**
	  * Same flow as the other processes: unmarshal body and header, copy the header function onto
	  * the request, let the bean process it, then marshal the bean's header reply from the same
	  * bean instance.
	  */
	 @Override
	    public WebServiceResponse doExecute(Session session,	ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception {

	        WebServiceResponse webServiceResponse = new WebServiceResponse();
	        interfaceBOSPackingAssistantContainerScan = Main.getBean(InterfaceBOSPackingAssistantContainerScan.class);

	        String jaxbContext = PackingAssistantContainerScanRequest.class.getPackage().getName();
	        PackingAssistantContainerScanRequest request = (PackingAssistantContainerScanRequest) convertXMLToObject(jaxbContext,	(String) webServiceRequest.getWebServiceRequest());

	        jaxbContext = ABSServiceHeader.class.getPackage().getName();
	        ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext,	(String) webServiceRequest.getWebServiceHeaderRequest());
	        webServiceRequest.setFunction(msgHeader.getFunction());

	        webServiceResponse.setWebServiceResponse(interfaceBOSPackingAssistantContainerScan.processPackingAssistantPackingNote(session,request, msgHeader));

	        jaxbContext = ABSServiceResponse.class.getPackage().getName();
	        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,	interfaceBOSPackingAssistantContainerScan.getABSServerResponse()));

	        return webServiceResponse;
	    }

	/**
	 * 
	 * Convert the persistent object to a string with XML content containing the container record.
	 * 
	 * @param packingNoteContainer
	 * @return String
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	public static String convertToXML(PackingNoteContainer packingNoteContainer) throws JAXBException,	FileNotFoundException, IOException, Exception {

		String jaxbContext = PackingAssistantContainerScanResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PackingAssistantContainerScanResponse packingnoteResponse;

		packingnoteResponse = convertPersistenObjectToToXML(objFactory,packingNoteContainer);
		String convertedToXML = convertObjectToXML(jaxbContext,packingnoteResponse);
		return (convertedToXML);
	}

	/**
	 * 
	 * Convert the persistent object to XML such that it can be returned. 
	 * 
	 * The following fields are returned:<BR>
	 * <table border="1">
	 * <tr><td>Container ID</td><td> PackingNoteContainer.getContainer().getPrimaryID </td></tr>
	 * <tr><td>Weighing Sequence nr</td><td> PackingNoteContainer.getWeighingSequencenr </td></tr>
	 * <tr><td>Packing Note ID</td><td> PackingNoteContainer.getPackingNoteID </td></tr>
	 * </table>
	 *  
	 * 
	 * @param objFactoryResp
	 * @param packingNoteContainer
	 * @return PackingAssistantContainerScanResponse
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static PackingAssistantContainerScanResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp,PackingNoteContainer packingNoteContainer) throws JAXBException, FileNotFoundException, IOException {

		PackingAssistantContainerScanResponse containerScanResponse = objFactoryResp.createPackingAssistantContainerScanResponse();
		
		if ( packingNoteContainer != null ){
			// A container without a linked container object gets an empty CPID instead of a null.
			// The primary ID is turned into text by appending "", so a numeric ID 7 becomes "7".
			containerScanResponse.setCPID(packingNoteContainer.getContainer() != null ? ABSUtil.formatXMLString(packingNoteContainer.getContainer().getPrimaryID() + "") : "" );
			containerScanResponse.setPNID(packingNoteContainer.getPackingNoteID());
			containerScanResponse.setSC(ABSUtil.formatXMLString(packingNoteContainer.getWeighingSequencenr() ));
		}
		return( containerScanResponse );
	}
}
