/*
 * Handles contact web-service calls and converts contacts to response XML. doExecute decodes the
 * request body and header XML, copies the header's function onto the request, and has the contact
 * interface build the response body. It then encodes that interface's server response as the
 * header. The static conversion builds a ContactResponse in one of two shapes chosen by
 * isRetrieveMode: full ContactType entries with creation, follow-up, in-progress, closing, person
 * and link details, or short ContactCallType entries with only call number and status. Status and
 * priority integers become fixed English labels.
 */
package obvatia.bl.webservice.process.contact;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.contact.InterfaceBOSContact;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.contactrequest.ContactRequest;
import obvatia.webservice.generated.xmlbindings.contactresponse.ContactCallType;
import obvatia.webservice.generated.xmlbindings.contactresponse.ContactResponse;
import obvatia.webservice.generated.xmlbindings.contactresponse.ContactType;
import obvatia.webservice.generated.xmlbindings.contactresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessContact extends WebServiceProcess {
	
	/**
	 * Fetched again on each doExecute call and kept as a field so its server response can be read
	 * after processContact on the same instance.
	 */
	private InterfaceBOSContact interfaceBOSContact;
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOSContact = Main.getBean(InterfaceBOSContact.class);

		// The package name of each binding class is the context string for conversion, so it is
		// recomputed for the header, which lives in another package.
		String jaxbContext = ContactRequest.class.getPackage()
				.getName();
		
		ContactRequest request = (ContactRequest) convertXMLToObject(jaxbContext,
				(String) webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage()
				.getName();

		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(
				jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
		// Stores the header's function on the request object so it stays with the request after
		// this method.
		webServiceRequest.setFunction(msgHeader.getFunction());

		// processContact must run before getABSServerResponse is read, because the header comes
		// from the same interface after processing.
		webServiceResponse.setWebServiceResponse(interfaceBOSContact.processContact(session, request, msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,
				interfaceBOSContact.getABSServerResponse()));

		return webServiceResponse;
	}
	
	/**
	 * isRetrieveMode true asks for full contact details; false asks for only the call-number
	 * summary.
	 */
	public static String convertToXML(ArrayList<Contact> contacts, boolean isRetrieveMode)
			throws JAXBException, FileNotFoundException, IOException {

		String jaxbContext = ContactResponse.class.getPackage().getName();
		/* creating jaxb object that is used to convert the persistent object to the XML structure */
		ObjectFactory objFactory = new ObjectFactory();

		ContactResponse contactResponse = convertPersistenObjectToXML(objFactory, contacts, isRetrieveMode);
		String convertedToXML = convertObjectToXML(jaxbContext, contactResponse);

		return convertedToXML;
	}
	
	public static ContactResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp,
			ArrayList<Contact> contacts, boolean isRetrieveMode)
			throws JAXBException, FileNotFoundException, IOException {
		
		ContactResponse contactResponse = objFactoryResp.createContactResponse();
		
		// A null or empty list returns an empty ContactResponse with neither the contact list nor
		// the call list filled.
		if(contacts != null && contacts.size() != 0){
			
			// Retrieve mode fills only the contact list, and the other branch fills only the call
			// list, so a response never carries both.
			if(isRetrieveMode == true){
				for(Contact contact : contacts){

					ContactType contactType = objFactoryResp.createContactType();

					ContactType.ContactCreation contactcreation =objFactoryResp.createContactTypeContactCreation();
					// Creation date and creator name are written for every contact, whereas the
					// follow-up, in-progress and closing blocks below are added only when their
					// user is set.
					contactcreation.setNewDate(ABSUtil.fromDateToXMLGregorianCalendar(contact.getNewDate()));
					contactcreation.setCreationUserName(contact.getCreatedByUser().getName());
					contactType.setContactCreation(contactcreation);

					if(contact.getFollowUpByUser()!= null) {
						ContactType.ContactFollowUp contactFollowUp = objFactoryResp.createContactTypeContactFollowUp();
						contactFollowUp.setFollowUpUserName(contact.getFollowUpByUser().getName());
						// The follow-up value goes through ABSUtil.fromTimestampToDate before the
						// calendar conversion, unlike the other dates, which are converted
						// directly.
						contactFollowUp.setFollowUpDate(ABSUtil.fromDateToXMLGregorianCalendar(ABSUtil.fromTimestampToDate(contact.getFollowUpdate())));
						// The follow-up, in-progress and closing blocks are passed through the
						// factory overload that takes the block before being set, whereas the
						// creation and person blocks are set directly.
						contactType.setContactFollowUp(objFactoryResp.createContactTypeContactFollowUp(contactFollowUp));
					}

					if(contact.getInProgressByUser() != null) {
						ContactType.ContactInProgress contactInProgress = objFactoryResp.createContactTypeContactInProgress();
						contactInProgress.setInProgressUserName(contact.getInProgressByUser().getName());
						contactInProgress.setInProgressDate(ABSUtil.fromDateToXMLGregorianCalendar(contact.getInprogressDate()));
						contactType.setContactInProgress(objFactoryResp.createContactTypeContactInProgress(contactInProgress));
					}

					if(contact.getClosedByUser() != null) {
						ContactType.ContactClosing contactClosing = objFactoryResp.createContactTypeContactClosing();
						contactClosing.setClosingUserName(contact.getClosedByUser().getName());
						contactClosing.setClosingDate(ABSUtil.fromDateToXMLGregorianCalendar(contact.getCloseDate()));
						contactType.setContactClosing(objFactoryResp.createContactTypeContactClosing(contactClosing));
					}

					// A linked contact person is sent by number only; without a link the free-text
					// name is sent instead, so only one of the two fields is filled.
					ContactType.ContactPerson contactPerson = objFactoryResp.createContactTypeContactPerson();
					if(contact.getContactPerson() != null)
						contactPerson.setContactPersonNumber(contact.getContactPerson().getContactPersonNumber());
					else
						contactPerson.setContactPersonName(contact.getContactPersonName());
					contactType.setContactPerson(contactPerson);

					// Customer, department, business unit and category are optional links; a
					// missing link leaves its element unset.
					if(contact.getCustomerLink() != null)
						contactType.setCustomerNumber(contact.getCustomerLink().getCustomerNumber());
					if(contact.getDepartmentLink() != null)
						contactType.setDepartmentNumber(contact.getDepartmentLink().getDepartmentNumber());
					if(contact.getBusinessUnit() != null)
						contactType.setBusinessUnitCode(contact.getBusinessUnit().getCode());
					if(contact.getContactCategory() != null)
						contactType.setContactCategoryCode(contact.getContactCategory().getCode());

					contactType.setCallNumber(contact.getCallNumber());

					// Status 1, 2 and 3 get their own labels; every other value, such as 0 or 4,
					// is reported as Closed.
					if(contact.getStatus() == 1) {
						contactType.setStatus("New");
					}else if(contact.getStatus() == 2) {
						contactType.setStatus("Follow up needed");
					}else if(contact.getStatus() == 3) {
						contactType.setStatus("In Progress");
					}else {
						contactType.setStatus("Closed");
					}

					// Priority 1 is Low and 2 is Medium; any other value, for example 0 or 3,
					// becomes High.
					if(contact.getPriority() == 1)
						contactType.setPriority("Low");
					else if(contact.getPriority() == 2)
						contactType.setPriority("Medium");
					else
						contactType.setPriority("High");

					contactType.setContactNotes(contact.getContactNotes());
					contactType.setAttachement(contact.getAttachment());
					contactType.setShowOnRouteList(contact.isShowOnRouteList());

					contactResponse.getContactList().add(contactType);
				}
				return contactResponse;
			}else {
				// Summary mode: one ContactCallType per contact with the call number and the same
				// status labels as retrieve mode, with 1 giving New and anything above 3 giving
				// Closed.
				for(Contact contact : contacts){
					ContactCallType contactCallType = objFactoryResp.createContactCallType();

					contactCallType.setCallNumber(contact.getCallNumber());
					if(contact.getStatus() == 1)
						contactCallType.setStatus("New");
					else if(contact.getStatus() == 2)
						contactCallType.setStatus("Follow up needed");
					else if(contact.getStatus() == 3)
						contactCallType.setStatus("In Progress");
					else
						contactCallType.setStatus("Closed");

					contactResponse.getContactCallList().add(contactCallType);
				}
				return contactResponse;
			}
		}else
			return contactResponse;
	
	}
}
