package obvatia.bl.webservice.process;

import obvatia.bl.applicationaccess.SysUserProfile;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the SYSTEMUSERDETAIL function: the system user read in retrieve mode.
 */
public class ProcessSystemUserDetail {

	private ProcessSystemUserDetail() {
	}

	/**
	 * Gives the user with its group, employee and language; null gives an empty response.
	 */
	public static String convertToXML(SysUserProfile sysUser) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SystemUserDetailResponse");
		if (sysUser != null) {
			xml.begin("SystemUserDetail");
			xml.add("SystemUser_ID", Long.valueOf(sysUser.getID()));
			xml.add("Name", sysUser.getName());
			xml.add("FullName", sysUser.getFullName());
			xml.add("Remark", sysUser.getRemark());
			xml.add("UserGroup_ID", Long.valueOf(sysUser.getUserGroup() != null ? sysUser.getUserGroup().getID() : -1L));
			xml.add("Employee_ID", Long.valueOf(sysUser.getEmployee() != null ? sysUser.getEmployee().getID() : -1L));
			xml.add("LanguageCode", sysUser.getLanguage() != null ? sysUser.getLanguage().getCode() : null);
			xml.add("PasswordExpires", Short.valueOf(sysUser.getPasswordExpires()));
			xml.end();
		}
		return xml.toXML();
	}
}
