/*
 * Handles a user-group web-service call and converts user groups to response XML. doExecute
 * decodes the request body and header XML, copies the header's function onto the request, and has
 * the user-group interface build the response body. It then encodes that interface's server
 * response as the response header. The static convertToXML path is separate: it copies each
 * UserGroup's fields into a generated UserGroupType, maps byte access codes to DashboardType, and
 * encodes the result.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSUserGroup;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.usergrouprequest.UserGroupRequest;
import obvatia.webservice.generated.xmlbindings.usergroupresponse.DashboardType;
import obvatia.webservice.generated.xmlbindings.usergroupresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.usergroupresponse.UserGroupResponse;
import obvatia.webservice.generated.xmlbindings.usergroupresponse.UserGroupType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessUserGroup extends WebServiceProcess {
	
	/**
	 * Fetched again on each doExecute call and kept as a field so the header response can be read
	 * from the same instance right after processing.
	 */
	private InterfaceBOSUserGroup interfaceBOSUserGroup;
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOSUserGroup = Main.getBean(InterfaceBOSUserGroup.class);

		// The binding class's package name is the context string passed to convertXMLToObject;
		// body and header come from different generated packages, so the string is recomputed
		// before each conversion.
		String jaxbContext = UserGroupRequest.class.getPackage()
				.getName();
		
		UserGroupRequest request = (UserGroupRequest) convertXMLToObject(jaxbContext,
				(String) webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage()
				.getName();

		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(
				jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
		// Stores the header's function on the request object so it travels with the request after
		// this method returns.
		webServiceRequest.setFunction(msgHeader.getFunction());

		// processUserGroup must run before getABSServerResponse is read below, because the header
		// is taken from the same interface after processing.
		webServiceResponse.setWebServiceResponse(interfaceBOSUserGroup.processUserGroup(session, request, msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, 
				interfaceBOSUserGroup.getABSServerResponse()));

		return webServiceResponse;
	}
	
	/**
	 * Static entry point needing no instance: builds the response tree, then encodes it with the
	 * UserGroupResponse package as context.
	 */
	public static String convertToXML(ArrayList<UserGroup> userGroupList)
			throws JAXBException, FileNotFoundException, IOException {

		String jaxbContext = UserGroupResponse.class.getPackage().getName();
		/* creating jaxb object that is used to convert the persistent object to the XML structure */
		ObjectFactory objFactory = new ObjectFactory();

		UserGroupResponse userGroupResponse = convertPersistenObjectToToXML(objFactory, userGroupList);
		String convertedToXML = convertObjectToXML(jaxbContext, userGroupResponse);

		return convertedToXML;
	}
	
	/**
	 * A null list returns an empty UserGroupResponse instead of failing, and an empty list gives
	 * the same result because the loop never runs; otherwise each UserGroup becomes one
	 * UserGroupType in list order.
	 */
	public static UserGroupResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp,
			ArrayList<UserGroup> userGroupList)
			throws JAXBException, FileNotFoundException, IOException {
		
		UserGroupResponse userGroupResponse = objFactoryResp.createUserGroupResponse();
		
		if(userGroupList != null ){
			for(UserGroup ug : userGroupList){
				UserGroupType userGroupType = objFactoryResp.createUserGroupType();
				userGroupType.setGroupName(ug.getGroupName());
				userGroupType.setDescription(ug.getDescription());
				userGroupType.setActive(ug.isActive());
				userGroupType.setRemark(ug.getRemark());
				userGroupType.setSingleTask(ug.isSingleTask());
				userGroupType.setContactManagerActive(ug.isContactManagerActive());
				userGroupType.setEnableLeaseBuyBack(ug.isEnableLeaseBuyBack());
				userGroupType.setAllowChangeCustomerPaymentTerm(ug.isAllowChngCustPaymentTerm());
				// Any dashboard code outside 0 to 2 throws IllegalArgumentException, which stops
				// the whole conversion.
				userGroupType.setDashBoard(fromUserGroupDashboardToDashboardTypeEnum(ug.getDashboard()));
				userGroupType.setAuthRightsContract(ug.isAuthRightsContract());
				userGroupType.setAuthRightsPriceList(ug.isAuthRightsPricelist());
				// Sent as a number rather than a flag: true becomes 1, false becomes 0.
				userGroupType.setPassWordRequired(ug.isPasswordRequired() ? 1 : 0);
				userGroupType.setMultipleLoginAllowedCheck(ug.isMultipleLoginAllowed());
				userGroupType.setPassWordChangeAllowedFromMenu(ug.isPasswordChangeAllowed());
				// Complexity is turned into text with String.valueOf before being set.
				userGroupType.setPassWordComplexity(String.valueOf(ug.getPasswordComplexity()));
				userGroupType.setMinPassWordLength(ug.getMinPasswordLength());
				userGroupType.setNoAccessInvoicedTillDate(ug.isInvoicedTillDate());
				// Wearer and client switchboard codes use the same 0/1/2 mapping and the same
				// DashboardType enum as the dashboard.
				userGroupType.setSwitchBoardWearers(fromUserGroupSwitchboardWearerToDashboardTypeEnum(ug.getDashboardWearer()));
				userGroupType.setSwitchBoardClients(fromUserGroupSwitchboardClientToDashboardTypeEnum(ug.getDashboardClient()));
				
				// A fresh BusinessUnits element is created for every business unit, each carrying
				// only its code; this variable just holds the current one.
				UserGroupType.BusinessUnits businessUnitType = null;
				for(BusinessUnit businessUnit: ug.getAllBusinessUnits()){
					businessUnitType = objFactoryResp.createUserGroupTypeBusinessUnits();
					businessUnitType.setBusinessUnitCode(businessUnit.getCode());
					userGroupType.getBusinessUnits().add(businessUnitType);
				}
				userGroupResponse.getUserGroup().add(userGroupType);	
			}	
		
			return userGroupResponse;
		}else
			return userGroupResponse;
	
	}
	
	/* Maps the user group access code (0 = no access, 1 = inquiry only, 2 = inquiry and modify) to the interface enum */
	private static DashboardType fromUserGroupDashboardToDashboardTypeEnum(byte ugValue) {
		
		// Example: 1 returns INQUIRY_ONLY, while 3 or any negative byte falls to default and
		// throws with the value in the message.
		switch(ugValue){
			case 0:
				return DashboardType.NO_ACCESS;
				
			case 1:
				return DashboardType.INQUIRY_ONLY;
				
			case 2:
				return DashboardType.INQUIRY_AND_MODIFY;
				
			default:
				throw new IllegalArgumentException("Invalid value: " + ugValue);
		}
		
	}
	
	
	
	/**
	 * Same mapping as the dashboard conversion, applied to the wearer switchboard code; an
	 * unmapped value throws IllegalArgumentException.
	 */
	private static DashboardType fromUserGroupSwitchboardWearerToDashboardTypeEnum(byte ugValue) {
		
		switch(ugValue){
			case 0:
				return DashboardType.NO_ACCESS;
				
			case 1:
				return DashboardType.INQUIRY_ONLY;
				
			case 2:
				return DashboardType.INQUIRY_AND_MODIFY;
				
			default:
				throw new IllegalArgumentException("Invalid value: " + ugValue);
		}
		}
	
	/**
	 * Same mapping again for the client switchboard code; a change to the accepted codes has to be
	 * made in all three methods to keep them consistent.
	 */
	private static DashboardType fromUserGroupSwitchboardClientToDashboardTypeEnum(byte ugValue) {
		
		switch(ugValue){
			case 0:
				return DashboardType.NO_ACCESS;
				
			case 1:
				return DashboardType.INQUIRY_ONLY;
				
			case 2:
				return DashboardType.INQUIRY_AND_MODIFY;
				
			default:
				throw new IllegalArgumentException("Invalid value: " + ugValue);
		}
	}
	
	
}
