package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSSystemUserDetail;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step of the SYSTEMUSERDETAIL function: unmarshals the request and header, hands
 * both to the system user bean and marshals the header it reports back. Also builds the response
 * XML: the system user read in retrieve mode.
 */
public class ProcessSystemUserDetail extends WebServiceProcess {

	/**
	 * Does the same steps as getHeader and getObjectBodyRequest inline, but builds the response
	 * itself, so the body is never zipped, even with encodeXML set.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		InterfaceBOSSystemUserDetail interfaceBOSSystemUserDetail = Main.getBean(InterfaceBOSSystemUserDetail.class);

		// The body is parsed first: a missing body fails with an UnmarshalException before the
		// header is looked at.
		SystemUserDetailRequest request = (SystemUserDetailRequest) convertXMLToObject(
				SystemUserDetailRequest.class.getPackage().getName(), (String) webServiceRequest.getWebServiceRequest());
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(ABSServiceHeader.class.getPackage().getName(),
				(String) webServiceRequest.getWebServiceHeaderRequest());
		// Stores the function code on the request as getHeader does.
		webServiceRequest.setFunction(msgHeader.getFunction());

		webServiceResponse.setWebServiceResponse(interfaceBOSSystemUserDetail.processSystemUserDetail(session, request, msgHeader));
		// the header response is filled by processSystemUserDetail
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(ABSServiceResponse.class.getPackage().getName(),
				interfaceBOSSystemUserDetail.getABSServerResponse()));
		// A null header response from the bean gives an empty header string, not XML.
		return webServiceResponse;
	}

	/**
	 * Gives the user with its group, employee and language; null gives an empty response.
	 */
	public static String convertToXML(SysUserProfile sysUser) throws JAXBException, FileNotFoundException, IOException {
		// A null user gives only the empty root element.
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SystemUserDetailResponse");
		if (sysUser != null) {
			xml.begin("SystemUserDetail");
			xml.add("SystemUser_ID", Long.valueOf(sysUser.getID()));
			xml.add("Name", sysUser.getName());
			xml.add("FullName", sysUser.getFullName());
			xml.add("Remark", sysUser.getRemark());
			// -1 stands for a user without a group; Employee_ID below uses the same rule.
			xml.add("UserGroup_ID", Long.valueOf(sysUser.getUserGroup() != null ? sysUser.getUserGroup().getID() : -1L));
			xml.add("Employee_ID", Long.valueOf(sysUser.getEmployee() != null ? sysUser.getEmployee().getID() : -1L));
			// A user without a language gives an empty LanguageCode element.
			xml.add("LanguageCode", sysUser.getLanguage() != null ? sysUser.getLanguage().getCode() : null);
			xml.add("PasswordExpires", Short.valueOf(sysUser.getPasswordExpires()));
			xml.end();
		}
		return xml.toXML();
	}
}
