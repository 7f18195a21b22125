/*
 * Handles contact-category list web-service calls and converts categories to response XML.
 * doExecute decodes the request body and header XML, records the header's function, and has the
 * category-list interface build the response body. It then encodes that interface's server
 * response as the header. The static conversion turns each ContactCategory into a
 * ContactCategoryType with code, default flag and descriptions. Without a language code every
 * stored description is sent with its own language; with one, a single description is sent under
 * the given code.
 */
package obvatia.bl.webservice.process.contact;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.contact.InterfaceBOSContactCategoryList;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.contactcategorylistrequest.ContactCategoryListRequest;
import obvatia.webservice.generated.xmlbindings.contactcategorylistresponse.ContactCategoryListResponse;
import obvatia.webservice.generated.xmlbindings.contactcategorylistresponse.ContactCategoryType;
import obvatia.webservice.generated.xmlbindings.contactcategorylistresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessContactCategoryList extends WebServiceProcess {
	
	/**
	 * Fetched again on each doExecute call and kept so its server response can be read after
	 * processing on the same instance.
	 */
	private InterfaceBOSContactCategoryList interfaceBOSContactCategoryList;
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOSContactCategoryList = Main.getBean(InterfaceBOSContactCategoryList.class);

		// Package names of the generated classes act as the context strings, so a new one is taken
		// for the header conversion.
		String jaxbContext = ContactCategoryListRequest.class.getPackage()
				.getName();
		
		ContactCategoryListRequest request = (ContactCategoryListRequest) convertXMLToObject(jaxbContext,
				(String) webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage()
				.getName();

		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(
				jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
		// Stores the header's function on the request object so it stays with the request after
		// this method.
		webServiceRequest.setFunction(msgHeader.getFunction());

		// processContactCategoryList must run before getABSServerResponse is read, because the
		// header comes from the same interface afterward.
		webServiceResponse.setWebServiceResponse(interfaceBOSContactCategoryList.processContactCategoryList(session, request, msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,
				interfaceBOSContactCategoryList.getABSServerResponse()));

		return webServiceResponse;
	}
	
	/**
	 * A null languageCode asks for descriptions in every stored language; a non-null one asks for
	 * one description per category.
	 */
	public static String convertToXML(ArrayList<ContactCategory> contactCategories, String languageCode)
			throws JAXBException, FileNotFoundException, IOException {

		String jaxbContext = ContactCategoryListResponse.class.getPackage().getName();
		/* creating jaxb object that is used to convert the persistent object to the XML structure */
		ObjectFactory objFactory = new ObjectFactory();

		ContactCategoryListResponse contactCategoryResponse = convertPersistenObjectToXML(objFactory, contactCategories, languageCode);
		String convertedToXML = convertObjectToXML(jaxbContext, contactCategoryResponse);

		return convertedToXML;
	}
	
	public static ContactCategoryListResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp,
			ArrayList<ContactCategory> contactCategories, String languageCode)
			throws JAXBException, FileNotFoundException, IOException {
		
		ContactCategoryListResponse contactCategoryListResponse = objFactoryResp.createContactCategoryListResponse();
	
		// A null or empty list returns an empty ContactCategoryListResponse.
		if(contactCategories != null && contactCategories.size() != 0){
			
			for(ContactCategory contactCategory: contactCategories) {

				ContactCategoryType contactCategoryType = objFactoryResp.createContactCategoryType();

				contactCategoryType.setCode(contactCategory.getCode());
				contactCategoryType.setDefaultContactCategory(contactCategory.isDefaultContactCategory());
				
				// Null language: one DescriptionType per entry of getAllDescriptions, each tagged
				// with that entry's own language code.
				if(languageCode == null) {
					ContactCategoryType.DescriptionType descriptionType;
					for(DescriptionObject descr : contactCategory.getAllDescriptions()) {
						descriptionType = objFactoryResp.createContactCategoryTypeDescriptionType();
						descriptionType.setLanguageCode(descr.getLanguage().getCode());
						descriptionType.setDescription(descr.getDescription());
						contactCategoryType.getDescriptionType().add(descriptionType);
					}
				}else {
					ContactCategoryType.DescriptionType descriptionType;
					
					// With a language code, the text comes from getDescription and is only
					// labelled with the caller's code; the code is not used to choose which text
					// is returned.
					descriptionType = objFactoryResp.createContactCategoryTypeDescriptionType();
					descriptionType.setLanguageCode(languageCode);
					descriptionType.setDescription(contactCategory.getDescription());
					contactCategoryType.getDescriptionType().add(descriptionType);
				}
				
				// Categories are appended in input order, so the response keeps the caller's
				// order.
				contactCategoryListResponse.getContactCategoryList().add(contactCategoryType);
			}
	
			return contactCategoryListResponse;
		}else
			return contactCategoryListResponse;
	
	}
	
}
