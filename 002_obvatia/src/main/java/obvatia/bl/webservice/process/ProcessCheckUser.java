package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceSoilCountFrame;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.checkuserrequest.CheckUserRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the CHECKUSER function of the soil-count frame: the
 * system user that was found by name.
 */
public class ProcessCheckUser extends WebServiceProcess {

	/**
	 * Stores the user named in the CheckUserRequest on the soil-count frame, which looks it up,
	 * answers the response and fills the response header (as for PRODUCTSSOILCOUNT). A request
	 * without a name gives the user with ID -1.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceSoilCountFrame interfaceSoilCountFrame = Main.getBean(InterfaceSoilCountFrame.class);
		CheckUserRequest request = (CheckUserRequest) getObjectBodyRequest(CheckUserRequest.class.getPackage().getName(), webServiceRequest);
		// No user is set when the name is absent, so the frame keeps whatever user it already had.
		if (request.getUserName() != null) {
			SysUserProfile user = new SysUserProfile();
			user.setName(request.getUserName());
			interfaceSoilCountFrame.setUser(user);
		}
		// The not-found body (ID -1) is built here and handed to the frame together with the
		// header.
		String response = interfaceSoilCountFrame.getResponse(getHeader(webServiceRequest), true, convertUserToXML(null));
		return getWebServResponse(response, interfaceSoilCountFrame.getABSServerResponse());
	}

	/**
	 * Gives the ID, name and full name of the user; a null user (not found) gives ID -1.
	 */
	public static String convertUserToXML(SysUserProfile user) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CheckUserResponse");
		// The User element is written even for a null user, so the response keeps the same shape
		// in both cases.
		xml.begin("User");
		if (user == null) {
			xml.add("UserID", Long.valueOf(-1L));
		} else {
			xml.add("UserID", Long.valueOf(user.getID()));
			xml.add("UserName", user.getName());
			xml.add("FullName", user.getFullName());
			// A user without a language gives a null code.
			xml.add("Language", user.getLanguage() != null ? user.getLanguage().getCode() : null);
		}
		xml.end();
		return xml.toXML();
	}
}
