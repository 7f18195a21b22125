/*
 * Handles a general price list web-service call. It unmarshals the request body and header,
 * records the header's function, lets the price list bean process the request and returns its
 * result with the bean's marshalled header response. Two static helpers build the response XML.
 * convertNULLToXML marshals an empty response. convertToXML fills it from a list of IDs or
 * GeneralPriceList objects, chosen by isRetrieve.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.InterfaceBOSGeneralPriceList;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.generalpricelistrequest.GeneralPriceListRequest;
import obvatia.webservice.generated.xmlbindings.generalpricelistresponse.GeneralPriceListIDType;
import obvatia.webservice.generated.xmlbindings.generalpricelistresponse.GeneralPriceListResponse;
import obvatia.webservice.generated.xmlbindings.generalpricelistresponse.GeneralPriceListType;
import obvatia.webservice.generated.xmlbindings.generalpricelistresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessGeneralPriceList extends WebServiceProcess {

	/**
	 * Set from Main.getBean at the start of each doExecute and used there for processing and for
	 * the header response.
	 */
	InterfaceBOSGeneralPriceList iBOS;

	/**
	 * True only for a non-null, non-empty string; a string of spaces still counts as non-empty.
	 */
	protected boolean isNotNull(String obj) {
		if (obj != null && !obj.equals(""))
			return true;

		return false;
	}



	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, 
			WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {


		WebServiceResponse webServiceResponse = new WebServiceResponse(); 

		iBOS = Main.getBean(InterfaceBOSGeneralPriceList.class);

		String jaxbContext = GeneralPriceListRequest.class.getPackage().getName();
		GeneralPriceListRequest gplRequest = (GeneralPriceListRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// The header's function is stored on the request before the bean processes it.
		webServiceRequest.setFunction(msgHeader.getFunction());


		webServiceResponse.setWebServiceResponse(iBOS.processGeneralPriceList(gplRequest, msgHeader));

		jaxbContext =  ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, iBOS.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * Marshals a response with no entries at all, in contrast to convertToXML, which adds a -1
	 * entry for an empty list.
	 */
	public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext =  GeneralPriceListResponse.class.getPackage().getName(); 
		ObjectFactory objFactory = new ObjectFactory();


		GeneralPriceListResponse gplResponse = objFactory.createGeneralPriceListResponse();

		String convertedToXML = convertObjectToXML(jaxbContext, gplResponse);

		return convertedToXML;
	}

	/**
	 * With isRetrieve false every element must be a Long ID, with it true every element a
	 * GeneralPriceList, or the cast throws ClassCastException. A null or empty list yields one
	 * entry with ID -1.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext =  GeneralPriceListResponse.class.getPackage().getName(); 
		ObjectFactory objFactory = new ObjectFactory();


		GeneralPriceListResponse generalPriceListResponse = objFactory.createGeneralPriceListResponse();

		if (responseArray != null && responseArray.size() > 0) {
			Iterator itList = responseArray.iterator();

			while (itList.hasNext()) {
				GeneralPriceListIDType generalPriceListIdType = objFactory.createGeneralPriceListIDType();

				long generalPriceListID = -1L;
				GeneralPriceList generalPriceList = null;
				GeneralPriceListType generalPriceListType =  null;

				if(!isRetrieve)
					generalPriceListID = (Long) itList.next();
				else {
					generalPriceList = (GeneralPriceList) itList.next();					
					generalPriceListID = generalPriceList.getID();

					// The item type comes from the response factory here, whereas the other
					// handlers build it from the request package's factory.
					generalPriceListType = objFactory.createGeneralPriceListType();

					generalPriceListType.setPriceListCode(generalPriceList.getCode());
					// The price type is turned into decimal text and parsed into a BigInteger, so
					// for example 3 becomes "3" and then 3.
					generalPriceListType.setPriceType(new BigInteger(generalPriceList.getPriceType()+""));
					generalPriceListType.setDescription(generalPriceList.getDescription());
					generalPriceListType.setActive(generalPriceList.isActive());
					// The price list's currency is read without a null check, so it must be
					// present.
					generalPriceListType.setCurrencyCode(generalPriceList.getCurrency().getCode());
					generalPriceListType.setPriceIndexCode(generalPriceList.getPriceIndexCode());
					generalPriceListType.setAutoPriceUpdate(generalPriceList.isAutoPriceUpdate());


				}
				generalPriceListIdType.setGeneralPriceListID(generalPriceListID);
				// Null in ID-only mode, so the entry carries only the ID.
				generalPriceListIdType.setGeneralPriceList(generalPriceListType);

				generalPriceListResponse.getGeneralPriceListID().add(generalPriceListIdType);
			}
		} else {
			// Example: an empty list gives one GeneralPriceListIDType with ID -1 and a null price
			// list.
			GeneralPriceListIDType generalPriceListIdType = objFactory.createGeneralPriceListIDType();
			generalPriceListIdType.setGeneralPriceListID(-1L);
			generalPriceListIdType.setGeneralPriceList(null);
			generalPriceListResponse.getGeneralPriceListID().add(generalPriceListIdType);
		}

		String convertedToXML = convertObjectToXML(jaxbContext, generalPriceListResponse);

		return convertedToXML;
	}
}
