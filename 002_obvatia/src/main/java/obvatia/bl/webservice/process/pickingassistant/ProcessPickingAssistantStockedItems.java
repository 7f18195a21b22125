/*
 * Serves the picking-assistant stocked-items request and builds the XML describing the move item
 * lines at one location. doExecute unmarshals the request body and the header, and records the
 * header's function on the request. It then passes both to the business bean and marshals the
 * bean's server response as the reply header. convertToXML wraps convertPersistentObjectToXML,
 * which copies the location codes and each move item line of a DTOMoveItems into the generated
 * response types before marshalling.
 */
package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantStockedItems;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dto.garment.DTOMoveItemLine;
import obvatia.dto.garment.DTOMoveItems;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsrequest.PickingAssistantStockedItemsRequest;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsresponse.PickingAssistantMoveItemLinesType;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsresponse.PickingAssistantStockedItemsResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessPickingAssistantStockedItems extends WebServiceProcess {

	/**
	 * Package-private and reassigned at the start of every doExecute. The same instance serves the
	 * business call and the header response read after it.
	 */
	InterfaceBOSPickingAssistantStockedItems interfaceBOSPickingAssistantStockedItems;
	
	public ProcessPickingAssistantStockedItems() {

	}

	/**
	 * Both request parts are cast to String, so they must arrive as XML text. The business result
	 * becomes the response body unchanged.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse();
		ABSServiceHeader msgHeader;
		/*inject business logic*/
		interfaceBOSPickingAssistantStockedItems = Main.getBean(InterfaceBOSPickingAssistantStockedItems.class);
		/*XML to Object*/
		String jaxbContext = PickingAssistantStockedItemsRequest.class.getPackage().getName();
		// Each conversion uses the generated class's package name as its JAXB context path. The
		// header's function is copied onto the request before the business call, so it stays set
		// if that call throws.
		PickingAssistantStockedItemsRequest request = (PickingAssistantStockedItemsRequest)convertXMLToObject( jaxbContext , (String) webServiceRequest.getWebServiceRequest());
        
		// convert message head request  XML to Object
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		msgHeader = (ABSServiceHeader)convertXMLToObject( jaxbContext , (String) webServiceRequest.getWebServiceHeaderRequest());
		// save server function to log in caller... http listener
		webServiceRequest.setFunction(msgHeader.getFunction());

		/*Call BL*/
		webServiceResponse.setWebServiceResponse(interfaceBOSPickingAssistantStockedItems.processPickingAssistantStockedItems(session, request, msgHeader));

		// convert message head response Object to XML
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read only after the business call, so the header reflects what that call left on the
		// bean.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML( jaxbContext , interfaceBOSPickingAssistantStockedItems.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * Converts DTOMoveItems to Serial XML
	 * 
	 * @param dtoMoveItemsList
	 * @return String - Serial XML to send as Webservice response
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String convertToXML( DTOMoveItems dtoMoveItemsList ) throws JAXBException, FileNotFoundException, IOException {

		// Builds the tree with a fresh ObjectFactory and marshals it under the response package. A
		// null or empty DTO still yields a response, just one with no fields set.
		String jaxbContext = PickingAssistantStockedItemsResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PickingAssistantStockedItemsResponse settingsResponse = convertPersistentObjectToXML( objFactory,
																				dtoMoveItemsList );
		
		String convertedToXML = convertObjectToXML( jaxbContext , settingsResponse );
		
		return convertedToXML;
	}	

	/**
	 * Persistent Object conversion to 
	 * serializable XML format
	 * 
	 * @param objFactoryResp
	 * @param dtoMoveItemsList
	 * @return
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static PickingAssistantStockedItemsResponse convertPersistentObjectToXML(ObjectFactory objFactoryResp,
																				 DTOMoveItems dtoMoveItemsList) throws JAXBException, FileNotFoundException, IOException {

		// The lines container is created on every call but attached only when there is at least
		// one line to send.
		PickingAssistantStockedItemsResponse uniqueStockItemResponse = objFactoryResp.createPickingAssistantStockedItemsResponse();
		PickingAssistantMoveItemLinesType moveItemLineList = objFactoryResp.createPickingAssistantMoveItemLinesType();
		
		// A null DTO, a null line list and an empty line list all skip this branch and return the
		// bare response, with no location codes and no lines.
		if (dtoMoveItemsList!=null && 
				dtoMoveItemsList.getMoveItemLines()!=null && 
					!dtoMoveItemsList.getMoveItemLines().isEmpty()) {

			// The location codes are set only on this branch, so they appear in the XML only
			// together with a lines element.
			uniqueStockItemResponse.setAreaCode(ABSUtil.formatXMLString(dtoMoveItemsList.getAreaCode()));
			uniqueStockItemResponse.setRowCode(ABSUtil.formatXMLString(dtoMoveItemsList.getRowCode()));
			uniqueStockItemResponse.setLocationCode(ABSUtil.formatXMLString(dtoMoveItemsList.getLocationCode()));
			uniqueStockItemResponse.setStockroomLocationUniqueID(ABSUtil.formatXMLString(dtoMoveItemsList.getStockroomLocationUniqueID()));
			
			ArrayList<DTOMoveItemLine> itemList = dtoMoveItemsList.getMoveItemLines();

			for (DTOMoveItemLine mil : itemList) {

				// Null entries are skipped rather than failing, so the output can hold fewer lines
				// than the input list. For example, a list of three with one null yields two
				// lines.
				if (mil!=null) {
					PickingAssistantMoveItemLinesType.MoveItemLine moveItemLine = objFactoryResp.createPickingAssistantMoveItemLinesTypeMoveItemLine();
					moveItemLine.setSRG(mil.getStockReservationPerGradeID());
					moveItemLine.setPC(ABSUtil.formatXMLString(mil.getProductCode()));
					moveItemLine.setPCD(ABSUtil.formatXMLString(mil.getProductDescription()));
					moveItemLine.setSC(ABSUtil.formatXMLString(mil.getSizeCode()));
					moveItemLine.setSCD(ABSUtil.formatXMLString(mil.getSizeDescription()));
					moveItemLine.setGC(ABSUtil.formatXMLString(mil.getGradeCode()));
					moveItemLine.setGD(ABSUtil.formatXMLString(mil.getGradeDescription()));
					moveItemLine.setCNO(mil.getCustomerNumber());
					// Only the customer name is checked for null here, and it is sent as an empty
					// string in that case. The other text fields go straight to formatXMLString.
					moveItemLine.setCAN(mil.getCustomerName()!=null ? ABSUtil.formatXMLString(mil.getCustomerName()) : "");
					moveItemLine.setCUO(ABSUtil.formatXMLString(mil.getCustomerOwned()));
					// These setters take BigInteger, so each quantity is converted with
					// BigInteger.valueOf; for example, a quantity of 5 becomes BigInteger 5.
					moveItemLine.setQUN(BigInteger.valueOf(mil.getQtyUnique()));
					moveItemLine.setQUM(BigInteger.valueOf(mil.getQtyUniqueMonif()));
					moveItemLine.setQNU(BigInteger.valueOf(mil.getQtyNonUnique()));
					moveItemLine.setQUC(BigInteger.valueOf(mil.getQtyUniqueCalculated()));
					/*add line to list*/
					moveItemLineList.getMoveItemLine().add(moveItemLine);
				}	
			}
			
			// Both return paths hand back the same response object; only this one has the lines
			// attached.
			uniqueStockItemResponse.setMoveItemLines(moveItemLineList);
			return uniqueStockItemResponse;
		}
		
		return uniqueStockItemResponse;
	}
	
}
