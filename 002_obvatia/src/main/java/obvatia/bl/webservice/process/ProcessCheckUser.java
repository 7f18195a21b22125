package obvatia.bl.webservice.process;

import obvatia.bl.applicationaccess.SysUserProfile;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the CHECKUSER function of the soil-count frame: the system user that was found.
 */
public class ProcessCheckUser {

	private ProcessCheckUser() {
	}

	/**
	 * Gives the ID, name and full name of the user; a null user (not found) gives ID -1.
	 */
	public static String convertUserToXML(SysUserProfile user) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CheckUserResponse");
		xml.begin("User");
		if (user == null) {
			xml.add("UserID", Long.valueOf(-1L));
		} else {
			xml.add("UserID", Long.valueOf(user.getID()));
			xml.add("UserName", user.getName());
			xml.add("FullName", user.getFullName());
			xml.add("Language", user.getLanguage() != null ? user.getLanguage().getCode() : null);
		}
		xml.end();
		return xml.toXML();
	}
}
