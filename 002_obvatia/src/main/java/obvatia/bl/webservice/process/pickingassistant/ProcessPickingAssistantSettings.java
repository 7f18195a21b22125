/*
 * Serves the picking-assistant settings request and builds the settings XML that goes back with
 * it. doExecute unmarshals the request body and the message header, and records the header's
 * function on the request. It then passes both to the business bean and marshals the bean's server
 * response as the reply header. The static convertToXML and convertPersistentObjectToXML pair turn
 * a settings value, a plant and two stock room lists into a PickingAssistantSettingsResponse and
 * then into an XML string. The settings block is always included; the plant and both lists are
 * optional.
 */
package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantSettings;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsrequest.PickingAssistantSettingsRequest;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse.PickingAssistantSettingsResponse;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse.PickingAssistantSettingsType;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse.PlantType;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse.StockRoomAreasType;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse.StockroomsType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

public class ProcessPickingAssistantSettings extends WebServiceProcess {

	/**
	 * Looked up again at the start of every doExecute, then used both for the business call and
	 * for the response header read after it within the same call.
	 */
	private InterfaceBOSPickingAssistantSettings interfaceBOSPickingAssistantSettings;
	
	public ProcessPickingAssistantSettings() {

	}

	/**
	 * The request and the header must arrive as XML text, because both are cast to String before
	 * unmarshalling. The business call's result becomes the response body unchanged; only the
	 * header is marshalled here.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse();
		ABSServiceHeader msgHeader;
		interfaceBOSPickingAssistantSettings = Main.getBean(InterfaceBOSPickingAssistantSettings.class);
		/*XML to Object*/
		String jaxbContext = PickingAssistantSettingsRequest.class.getPackage().getName();
		// The package name of the generated request class serves as the JAXB context path, so the
		// context path is switched before each of the three conversions in this method.
		PickingAssistantSettingsRequest request = (PickingAssistantSettingsRequest)convertXMLToObject( jaxbContext , (String) webServiceRequest.getWebServiceRequest());
        
		// convert message head request  XML to Object
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		// The function is copied from the header before the business call, so it is already on the
		// request if that call throws.
		msgHeader = (ABSServiceHeader)convertXMLToObject( jaxbContext , (String) webServiceRequest.getWebServiceHeaderRequest());
		// save server function to log in caller... http listener
		webServiceRequest.setFunction(msgHeader.getFunction());
		/*Call BL*/
		webServiceResponse.setWebServiceResponse(interfaceBOSPickingAssistantSettings.processPickingAssistantSettings(session, request, msgHeader));
		// convert message head response Object to XML
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// The server response is read from the bean only after the business call, so it carries
		// whatever that call left there.
		webServiceResponse.setWebServiceHeaderResponse( convertObjectToXML( jaxbContext , interfaceBOSPickingAssistantSettings.getABSServerResponse() ));
		return webServiceResponse;
	}

	/**
	 * Chains the two steps: it builds the response tree with a fresh ObjectFactory, then marshals
	 * it using the response package as the context path. A null plant or a null list simply leaves
	 * that element out of the XML.
	 */
	public static String convertToXML( int systemSettingUSESTOCKROOMLOCATIONAREA,
												long stockRoomID, 
												String areaCode,
												long mobileDeviceID,
												Plant plant, 
												ArrayList stockroooms,
												ArrayList stockroomLocations ) throws JAXBException, FileNotFoundException, IOException {

		String jaxbContext = PickingAssistantSettingsResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PickingAssistantSettingsResponse settingsResponse = convertPersistentObjectToXML( objFactory,
													systemSettingUSESTOCKROOMLOCATIONAREA, 
													stockRoomID, 
													areaCode,
													mobileDeviceID, 
													plant,
													stockroooms,
													stockroomLocations );

		String convertedToXML = convertObjectToXML( jaxbContext , settingsResponse );

		
		return convertedToXML;
	}

	public static PickingAssistantSettingsResponse convertPersistentObjectToXML(ObjectFactory objFactoryResp, 
													int systemSettingUSESTOCKROOMLOCATIONAREA,
													long stockRoomID, 
													String areaCode, 
													long mobileDeviceID,
													Plant plant, 
													ArrayList stockroooms,
													ArrayList stockroomLocations) throws JAXBException, FileNotFoundException, IOException {

		// All five generated objects are created up front. The plant, stockrooms and areas types
		// are attached only when their input is not null.
		PickingAssistantSettingsResponse settingsResponse = objFactoryResp.createPickingAssistantSettingsResponse();
        PickingAssistantSettingsType setttingResponseType = objFactoryResp.createPickingAssistantSettingsType();
        PlantType plantType =  objFactoryResp.createPlantType();
        StockroomsType stockRoomsType =  objFactoryResp.createStockroomsType();
        StockRoomAreasType stockRoomAreasType =  objFactoryResp.createStockRoomAreasType();
        
        /*settings*/
        setttingResponseType.setUSLA(((short)systemSettingUSESTOCKROOMLOCATIONAREA));
        setttingResponseType.setSRID(stockRoomID);
        setttingResponseType.setAREA(ABSUtil.formatXMLString(areaCode));
        setttingResponseType.setMDID(mobileDeviceID);
		
		// The settings block is attached whatever the other arguments are. Its flag was narrowed
		// from int to short above, so values outside the short range wrap; for example, 70000
		// becomes 4464.
		settingsResponse.setSettings(setttingResponseType);
		
		// A null plant leaves out the plant element. A non-null plant must have an address,
		// because street, city, zip code and state are read from it without a check.
		if (plant!=null) {
			plantType.setPID(plant.getID());
			plantType.setPN(ABSUtil.formatXMLString(plant.getName()));
			plantType.setS(ABSUtil.formatXMLString(plant.getAddress().getStreet()));
			plantType.setC(ABSUtil.formatXMLString(plant.getAddress().getCity()));
			plantType.setZIP(ABSUtil.formatXMLString(plant.getAddress().getZipCode()));
			plantType.setST(ABSUtil.formatXMLString(plant.getAddress().getState()));
			settingsResponse.setPlant(plantType);			
		}

		// Each element of the raw list must be a StockRoom, or the cast throws ClassCastException.
		// The JAXB getter returns the live list, so adding to it fills the element in place. An
		// empty but non-null list still attaches an empty stockrooms element.
		if (stockroooms!=null) {
	        List stockRoomList =  stockRoomsType.getStock();
			for (Iterator iterator = stockroooms.iterator(); iterator.hasNext();) {
				StockRoom st = (StockRoom) iterator.next();
				StockroomsType.Stock stock = objFactoryResp.createStockroomsTypeStock();
				stock.setSRIDS(st.getID());
				stock.setSRC(ABSUtil.formatXMLString(st.getCode()));
				stock.setPDD(ABSUtil.formatXMLString(st.getName()));
				// The boolean pick-list-per-area flag is sent as 1 for true and 0 for false.
				stock.setPLPA(st.isCreatePickListPerArea() ? (short)1 : (short)0);
				stockRoomList.add(stock);
			}
		    settingsResponse.setStockrooms(stockRoomsType);			
		}
		
		// Each entry must be a StockRoomLocation with a non-null stock room, whose ID and code are
		// copied beside the location's area code. As with the stockrooms, an empty list yields an
		// empty element and a null list yields none.
		if (stockroomLocations!=null) {
	        List stockRoomAreaList =  stockRoomAreasType.getSA();
			for (Iterator iterator = stockroomLocations.iterator(); iterator.hasNext();) {
				StockRoomLocation stl = (StockRoomLocation) iterator.next();
				StockRoomAreasType.SA stockArea = objFactoryResp.createStockRoomAreasTypeSA();
				stockArea.setSRIDS(stl.getStockRoom().getID());
				stockArea.setSRC(ABSUtil.formatXMLString(stl.getStockRoom().getCode()));
				stockArea.setARCD(ABSUtil.formatXMLString(stl.getAreaCode()));
				stockRoomAreaList.add(stockArea);
			}
		    settingsResponse.setStockRoomAreas(stockRoomAreasType);
		}
		
		
		return settingsResponse;
		
	}

	
}
