/*
 * Handles the app login web-service call and builds its XML reply. doExecute unmarshals the
 * request body and the service header with JAXB, and copies the header's function onto the
 * request. It then hands both to the login business bean and returns the bean's reply, with the
 * bean's server response marshalled as the header. The static methods turn a login status, contact
 * details, web user, settings, customers and delivery dates into an AppCPLoginResponse, then
 * marshal it into an XML string.
 */
package obvatia.bl.webservice.process.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.laundryorder.InterfaceBOSAppCPLogin;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dto.DTODate;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.DeliveryDateType;
import obvatia.webservice.generated.xmlbindings.appcploginrequest.AppCPLoginRequest;
import obvatia.webservice.generated.xmlbindings.appcploginresponse.AppCPLoginResponse;
import obvatia.webservice.generated.xmlbindings.appcploginresponse.CustType;
import obvatia.webservice.generated.xmlbindings.appcploginresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

public class ProcessAppCPLogin extends WebServiceProcess
{
	/**
	 * Looked up on every doExecute call and held in a field, so that one instance serves both
	 * processAppCPLogin and the later getABSServerResponse read.
	 */
	private InterfaceBOSAppCPLogin interfaceBOSAppCPLogin;
	
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception
	{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		interfaceBOSAppCPLogin = Main.getBean(InterfaceBOSAppCPLogin.class);

		//Deserialize the XML messages
		String jaxbContext = AppCPLoginRequest.class.getPackage().getName();
		// Each JAXB context is named by the package of its generated binding class, so the body
		// must match the AppCPLoginRequest bindings. The request and header are cast to String, so
		// both must arrive as XML text.
		AppCPLoginRequest request =  (AppCPLoginRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();		
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// The header's function is copied onto the request before the business call runs.
		webServiceRequest.setFunction(msgHeader.getFunction());
		
		//execute the business logic
		webServiceResponse.setWebServiceResponse(interfaceBOSAppCPLogin.processAppCPLogin(session, request, msgHeader));		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read after processAppCPLogin, so the header is built from whatever server response the
		// bean holds once that call has run.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSAppCPLogin.getABSServerResponse()));
		
		return webServiceResponse;
	}


	/**
	 * Non-static inner class pairing a Customer with a raw, untyped department list. Each instance
	 * needs an enclosing ProcessAppCPLogin, and departmentList stays null until setDepartmentList
	 * is called.
	 */
	public class CustomerExt {
		Customer customer;
		ArrayList departmentList;
		
		public CustomerExt(Customer customer){
			this.customer = customer;
		}
		
		public void setCustomer(Customer customer) {
			this.customer = customer;
		}
		public Customer getCustomer() {
			return customer;
		}
		public void setDepartmentList(ArrayList departmentList) {
			this.departmentList = departmentList;
		}
		public ArrayList getDepartmentList() {
			return departmentList;
		}
		
	}

	/**
	 * Passes every argument unchanged to convertPersistenObjectToToXML, then marshals the result
	 * with a context from the AppCPLoginResponse package.
	 */
	public static String convertToXML(int loginStatus, String email, String phone, WEBUser webUser, ArrayList<Customer> dpList, ArrayList deliveryDateList, String countryCode, int minMaxQtyToDeliverSetting, int webMaxOrderWarningSetting, int webWkSaverAgeDeliverySetting) throws JAXBException, FileNotFoundException, IOException, Exception {
		String convertedToXML = null;
		String jaxbContext = AppCPLoginResponse.class.getPackage().getName();
		ObjectFactory objFactory= new ObjectFactory();
		AppCPLoginResponse responseType  = convertPersistenObjectToToXML(objFactory, loginStatus, email, phone, webUser, dpList, deliveryDateList, countryCode, minMaxQtyToDeliverSetting, webMaxOrderWarningSetting, webWkSaverAgeDeliverySetting);
		convertedToXML = convertObjectToXML(jaxbContext, responseType);
		
		return convertedToXML; 
	}
	
	/**
	 * Fills a new AppCPLoginResponse in three steps: the scalar fields, then one CustType per
	 * customer, then the delivery dates. objFactoryResp creates the response and customer entries,
	 * while date elements and timestamps come from their own binding factories created here.
	 */
	public static  AppCPLoginResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp,int loginStatus,
			String email, String phone, WEBUser webUser, ArrayList<Customer> custList, ArrayList deliveryDateList, String countryCode, int minMaxQtyToDeliverSetting, int webMaxOrderWarningSetting, int webWkSaverAgeDeliverySetting) throws JAXBException,
			FileNotFoundException, IOException {
		

		AppCPLoginResponse appCPLoginResponse=objFactoryResp.createAppCPLoginResponse();
		
		CustType custType=objFactoryResp.createCustType();
		DeliveryDateType deliveryDateType = new obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory().createDeliveryDateType();
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
		

			// Each int goes through String.valueOf and DatatypeConverter.parseInteger to become
			// the BigInteger the binding expects. A loginStatus of 3 becomes "3" and then
			// BigInteger 3.
			appCPLoginResponse.setLS(DatatypeConverter.parseInteger(String.valueOf(loginStatus)));
			appCPLoginResponse.setEm(ABSUtil.formatXMLString2(email));
			appCPLoginResponse.setPh(ABSUtil.formatXMLString2(phone));
			// A missing web user or welcome message gives an empty welcome text. A missing web
			// user also gives user ID -1 on the next line.
			appCPLoginResponse.setWM(ABSUtil.formatXMLString2(webUser!=null && webUser.getWelcomeMessage() !=  null ?  webUser.getWelcomeMessage() :""));
			appCPLoginResponse.setWU(DatatypeConverter.parseInteger(String.valueOf(webUser !=  null ? webUser.getID() : -1)));
			appCPLoginResponse.setMQV(DatatypeConverter.parseInteger(String.valueOf(minMaxQtyToDeliverSetting)));
			appCPLoginResponse.setMQW(DatatypeConverter.parseInteger(String.valueOf(webMaxOrderWarningSetting)));
			appCPLoginResponse.setADT(DatatypeConverter.parseInteger(String.valueOf(webWkSaverAgeDeliverySetting)));

			// With a null customer list, no customer or delivery date entries are written, and the
			// response carries only the scalar fields above.
			if (custList != null) {
			for (Customer c : custList) {
				// A fresh CustType per customer, so each list entry is a separate object.
				custType=objFactoryResp.createCustType();
				
				custType.setCID(DatatypeConverter.parseInteger(""+c.getID()));
				custType.setN(ABSUtil.formatXMLString2(c.getName()));
				// countryCode is compared with equals, so it must be non-null once the list has a
				// customer. Address parts are joined with single spaces in a country-specific
				// order, and a customer without a visit address gets an empty string. For example,
				// street Main St, city Springfield, state IL and zip 62701 gives "Main St
				// Springfield IL 62701" here, but "Main St 62701 Springfield" in the default
				// order.
				if (countryCode.equals("US") || countryCode.equals("CA")){
					//USA, CANADA
					custType.setAd(ABSUtil.formatXMLString2(c.getVisitAddress()!=null? c.getVisitAddress().getStreet()+" "+c.getVisitAddress().getCity()+" "+c.getVisitAddress().getState()+" "+c.getVisitAddress().getZipCode():""));								
				}
				else if (countryCode.equals("IE")){
					// For IE the county comes last, after the zip code.
					custType.setAd(ABSUtil.formatXMLString2(c.getVisitAddress()!=null?c.getVisitAddress().getStreet()+" "+c.getVisitAddress().getCity()+" "+c.getVisitAddress().getZipCode()+" "+c.getVisitAddress().getCounty():""));
				}else {
					//default
					custType.setAd(ABSUtil.formatXMLString2(c.getVisitAddress()!=null? c.getVisitAddress().getStreet()+" "+c.getVisitAddress().getZipCode()+" "+c.getVisitAddress().getCity():""));			
				}
				
				appCPLoginResponse.getC().add(custType);
			}

			// This block sits inside the customer-list check, so delivery dates are written only
			// when custList is not null. The unchecked cast means every element must be a DTODate,
			// or the loop throws ClassCastException.
			if (deliveryDateList!= null){
				for (DTODate dtoDate : (ArrayList<DTODate>)deliveryDateList){
					
					java.sql.Date dd = dtoDate.getNextDeliveryDate(); 
					// A new element per date; reusing one object would add the same element
					// repeatedly, each copy holding only the last date's values.
					deliveryDateType=new obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory().createDeliveryDateType();
					
					deliveryDateType.setDVDAY(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp( objFactoryTypes, dd, false));
					deliveryDateType.setORD(dtoDate.isOrdered());
					// The deadline is converted from an SQL timestamp, and DD is left unset when
					// that conversion returns null. DVDAY above is converted with the flag false.
					DateTimeStamp dateTimeStampDeadline = InterfaceBOSBasicWebSrv.convertFromSQLTimestampToDateTimeStampType( objFactoryTypes, dtoDate.getDeadlineTime());
					if (dateTimeStampDeadline != null){
						deliveryDateType.setDD(dateTimeStampDeadline);
					}
					// custType here is the entry of the last customer from the loop above, so
					// every delivery date is placed under that customer.
					custType.getDL().add(deliveryDateType);
				
				}
				// All three return paths hand back the same response object; they differ only in
				// which parts were filled.
				return  appCPLoginResponse;
			}
			
			
			return appCPLoginResponse;

		}

		return appCPLoginResponse;

	}


}
