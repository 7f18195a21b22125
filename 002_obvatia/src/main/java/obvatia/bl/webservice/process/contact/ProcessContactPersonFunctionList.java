/*
 * Serves the contact person function list web service call and builds its XML reply. doExecute
 * unmarshals the request body and the service header from the request's XML strings, copies the
 * header's function onto the request, passes both to the business bean to get the body reply, and
 * then marshals that bean's server response as the reply header. The static convertToXML turns a
 * list of contact person functions into the reply body document through
 * convertPersistenObjectToXML.
 */
package obvatia.bl.webservice.process.contact;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.contact.InterfaceBOSContactPersonFunctionList;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistrequest.ContactPersonFunctionListRequest;
import obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistresponse.ContactPersonFunctionListResponse;
import obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistresponse.ContactPersonFunctionType;
import obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessContactPersonFunctionList extends WebServiceProcess{

	/**
	 * Looked up again on every doExecute call and used for both the body reply and the server
	 * response header, so within one call both come from the same bean instance.
	 */
	private InterfaceBOSContactPersonFunctionList interfaceBOSContactPersonFunctionList;

	@Override
	public WebServiceResponse doExecute(Session session,ProxyCallbackProgressListener proxyPL,WebServiceRequest webServiceRequest) throws JAXBException, Exception {
				
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		this.interfaceBOSContactPersonFunctionList = Main.getBean(InterfaceBOSContactPersonFunctionList.class);
		
		// The package name of the JAXB binding class is the context handed to the converter; the
		// body, the header and the reply header each have their own package, which is why the
		// variable is reassigned before each conversion.
		String jaxbContext = ContactPersonFunctionListRequest.class.getPackage().getName();
		ContactPersonFunctionListRequest request = (ContactPersonFunctionListRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
				
		jaxbContext = ABSServiceHeader.class.getPackage().getName();	
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// Set before processing so the request carries the function named in the header.
		webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceBOSContactPersonFunctionList.processContactPersonFunctionList(session, request, msgHeader));
		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();			
		// Read only after processContactPersonFunctionList has run, so the reply header reflects
		// what that call left on the bean.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSContactPersonFunctionList.getABSServerResponse()));
		return webServiceResponse;
	}
	
	public static String convertToXML(ArrayList<ContactPersonFunction> contactPersonFunctions, String languageCode) throws JAXBException, FileNotFoundException, IOException{

		String jaxbContext = ContactPersonFunctionListResponse.class.getPackage().getName();

		ObjectFactory objFactory = new ObjectFactory();
		ContactPersonFunctionListResponse contactPersonFunctionListResponse = convertPersistenObjectToXML(objFactory,contactPersonFunctions, languageCode);
		String convertedToXML = convertObjectToXML(jaxbContext, contactPersonFunctionListResponse);
		return convertedToXML;
	}
	
	public static ContactPersonFunctionListResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp, ArrayList<ContactPersonFunction> contactPersonFunctions, String languageCode) throws JAXBException, FileNotFoundException, IOException{

		ContactPersonFunctionListResponse contactPersonFunctionListResponseType = objFactoryResp.createContactPersonFunctionListResponse();

		
		// A null list and an empty list both return a response with an empty function list, never
		// null.
		if(contactPersonFunctions!=null && (contactPersonFunctions.size()!=0)){
			for(ContactPersonFunction contactPersonFunction : contactPersonFunctions){

				ContactPersonFunctionType contactPersonType = objFactoryResp.createContactPersonFunctionType();
				
				contactPersonType.setCode(contactPersonFunction.getCode());
				// With no language code, every stored description is sent, each tagged with its
				// own language, so a function holding three descriptions yields three description
				// entries. With a code, exactly one entry is sent, labelled with the given code
				// and carrying the value of getDescription().
				if(languageCode==null){
					for(DescriptionObject descr : contactPersonFunction.getAllDescriptions()){
						ContactPersonFunctionType.DescriptionType descriptionType = objFactoryResp.createContactPersonFunctionTypeDescriptionType();
						descriptionType.setLanguageCode(descr.getLanguage().getCode());
						descriptionType.setDescription(descr.getDescription());
						contactPersonType.getDescriptionType().add(descriptionType);
					}				
				}else{
					ContactPersonFunctionType.DescriptionType descriptionType = objFactoryResp.createContactPersonFunctionTypeDescriptionType();
					descriptionType.setLanguageCode(languageCode);
					descriptionType.setDescription(contactPersonFunction.getDescription());
					contactPersonType.getDescriptionType().add(descriptionType);
				}
				contactPersonFunctionListResponseType.getContactPersonFunctionList().add(contactPersonType);

			}
			return contactPersonFunctionListResponseType;
		}else{ // not items
			return contactPersonFunctionListResponseType;
		}
	}


}
