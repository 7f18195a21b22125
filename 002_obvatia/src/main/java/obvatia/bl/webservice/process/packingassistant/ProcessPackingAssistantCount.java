package obvatia.bl.webservice.process.packingassistant;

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

/**
 * 
 * ProcessPackingAssistantCount is a company specific extension. The main purpose of
 * this class is to process the product count of a packing note by the packing assistant. It
 * uses an interface (InterfaceBOSPackingAssistantCount) as a contract between implementing companies.<BR>
 * 
 */

public class ProcessPackingAssistantCount extends WebServiceProcess {

	private InterfaceBOSPackingAssistantCount interfaceBOSPackingAssistantCount;

	 /**
	  * Unmarshals body and header, copies the header function onto the request, processes it via
	  * the bean, and marshals that bean's header reply after processing.
	  */
	 @Override
	    public WebServiceResponse doExecute(Session session,	ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception {

	        WebServiceResponse webServiceResponse = new WebServiceResponse();
	        interfaceBOSPackingAssistantCount = Main.getBean(InterfaceBOSPackingAssistantCount.class);

	        String jaxbContext = PackingAssistantCountRequest.class.getPackage().getName();
	        PackingAssistantCountRequest request = (PackingAssistantCountRequest) convertXMLToObject(jaxbContext,	(String) webServiceRequest.getWebServiceRequest());

	        jaxbContext = ABSServiceHeader.class.getPackage().getName();
	        ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext,	(String) webServiceRequest.getWebServiceHeaderRequest());
	        webServiceRequest.setFunction(msgHeader.getFunction());

	        webServiceResponse.setWebServiceResponse(interfaceBOSPackingAssistantCount.processPackingAssistantPackingNote(session,request, msgHeader));

	        jaxbContext = ABSServiceResponse.class.getPackage().getName();
	        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,	interfaceBOSPackingAssistantCount.getABSServerResponse()));

	        return webServiceResponse;
	    }

	/**
	 * 
	 * Convert the persistent object to a string with XML content containing the packing note lines.
	 * 
	 * @param pnlList
	 * @param packingNoteID
	 * @param statusCode
	 * @param language
	 * @return String
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	public static String convertToXML(ArrayList<PackingNoteLine> pnlList, long packingNoteID, String statusCode, Language language) throws JAXBException,	FileNotFoundException, IOException, Exception {

		String jaxbContext = PackingAssistantCountResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PackingAssistantCountResponse packingnoteResponseType;

		packingnoteResponseType = convertPersistenObjectToToXML(objFactory,pnlList,packingNoteID,statusCode,language);
		String convertedToXML = convertObjectToXML(jaxbContext,packingnoteResponseType);
		return (convertedToXML);
	}

	/**
	 * 
	 * Convert the persistent object to XML such that it can be returned. The object includes the PNL tags that
	 * contain the lines of the packing note.
	 * 
	 * The following fields are returned:<BR>
	 * <table border="1">
	 * <tr><td></td><td>Packing Sequence</td><td>PackingNoteLine.getPackingSequence</td></tr>
	 * <tr><td></td><td>Product Code</td><td>PackingNoteLine.getProduct.getCode</td></tr>
	 * <tr><td></td><td>Product Description</td><td>PackingNoteLine.getProduct.getDescription.getDescription</td></tr>
	 * <tr><td></td><td>Finishing Method Description</td><td>PackingNoteLine.getFinishingMethod.getDescription.getDescription</td></tr>
	 * <tr><td></td><td>Size Description</td><td>PackingNoteLine.getSizeDefinition.getDescription.getDescription</td></tr>
	 * <tr><td></td><td>To Be Delivered Quantity</td><td>PackingNoteLine.getToBeDeliveredAmount</td></tr>
	 * <tr><td></td><td>Delivered Quantity</td><td>PackingNoteLine.getDeliveredAmount</td></tr>
	 * <tr><td></td><td>Min Quantity to Deliver</td><td>PackingNoteLine.getProductListPerCustomer.getMinQtyToDeliver</td></tr>
	 * <tr><td></td><td>Max Quantity to Deliver</td><td>PackingNoteLine.getProductListPerCustomer.getMaxQtyToDeliver</td></tr>
	 * </table>
	 * 
	 * @param objFactoryResp
	 * @param pnlList
	 * @param packingNoteID
	 * @param statusCode
	 * @param language
	 * @return PackingAssistantCountResponse
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static PackingAssistantCountResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp,ArrayList pnlList, long packingNoteID, String statusCode, Language language) throws JAXBException, FileNotFoundException, IOException {

		PackingAssistantCountResponse packingAssistantCountResponse = objFactoryResp.createPackingAssistantCountResponse();
		// One shared container collects every PNL, so all lines end up under a single CountProduct
		// element.
		PackingAssistantPackingNoteLineType packingNoteLineType = objFactoryResp.createPackingAssistantPackingNoteLineType();
		packingAssistantCountResponse.setPackingNoteID(packingNoteID);
		packingAssistantCountResponse.setStatusCode(ABSUtil.formatXMLString(statusCode));

		if ( pnlList != null ) {
			for (PackingNoteLine pnl: (ArrayList<PackingNoteLine>) pnlList) {
				PackingAssistantPackingNoteLineType.PNL pnlType = objFactoryResp.createPackingAssistantPackingNoteLineTypePNL();
				pnlType.setPNLID(pnl.getID());
				pnlType.setPS(DatatypeConverter.parseInteger(String.valueOf(pnl.getPackingSequence())));
				pnlType.setPC(ABSUtil.formatXMLString(pnl.getProduct().getCode()));
				// Descriptions fall back to "" when either the description object or its text is
				// missing, so PD, SD and FMD are never null. Product, size definition and
				// finishing method themselves must be set.
				pnlType.setPD(pnl.getProduct().getDescription(language) != null && pnl.getProduct().getDescription(language).getDescription() != null  ? 
						ABSUtil.formatXMLString(pnl.getProduct().getDescription(language).getDescription()) : "");
				pnlType.setSD(pnl.getSizeDefinition().getDescription(language) != null && pnl.getSizeDefinition().getDescription(language).getDescription() != null ? 
						ABSUtil.formatXMLString(pnl.getSizeDefinition().getDescription(language).getDescription()) : "");
				pnlType.setFMD(pnl.getFinishingMethod().getDescription(language) != null && pnl.getFinishingMethod().getDescription(language).getDescription() != null ? 
						ABSUtil.formatXMLString(pnl.getFinishingMethod().getDescription(language).getDescription()) : "");				
				// parseUnsignedInt accepts only values from 0 up to 4294967295, so a negative
				// amount here throws rather than being written.
				pnlType.setQO(DatatypeConverter.parseUnsignedInt(String.valueOf(pnl.getToBeDeliveredAmount())));
				pnlType.setQD(DatatypeConverter.parseUnsignedInt(String.valueOf(pnl.getDeliveredAmount())));
				// Without a ProductListPerCustomer, both MINQD and MAXQD default to 0.
				pnlType.setMINQD(DatatypeConverter.parseUnsignedInt(pnl.getProductListPerCustomer() != null ? String.valueOf(pnl.getProductListPerCustomer().getMinQtyToDeliver()):"0"));
				pnlType.setMAXQD(DatatypeConverter.parseUnsignedInt(pnl.getProductListPerCustomer() != null ? String.valueOf(pnl.getProductListPerCustomer().getMaxQtyToDeliver()):"0"));
				packingNoteLineType.getPNL().add( pnlType );
			}
			packingAssistantCountResponse.setCountProduct(packingNoteLineType);
			return ( packingAssistantCountResponse );
		}

		return ( packingAssistantCountResponse );
	}
}
