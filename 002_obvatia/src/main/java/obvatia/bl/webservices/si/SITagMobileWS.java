/*
 * Serves a mobile tag app. loginWebUserSI authenticates a web user, and retrieveClientItem looks
 * up items for a scanned ID code. Both report their outcome through an error code on the returned
 * DTO instead of by exception, with "OK" for success, and both write web portal events. The web
 * user ID set on a successful login is the kind of ID that retrieveClientItem takes.
 */
package obvatia.bl.webservices.si;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.applicationaccess.IPDWebPortalEvent;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dto.la.LACustomerDTO;
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class SITagMobileWS implements ISITagMobileWS,MethodObject {
	
	@Autowired
	private IPDUniqueResidentialItem pdUniqueResidentialItem;
	
	@Autowired
	private IPDWEBUser pdWebUser;
	
	@Autowired
	private IPDWEBUserCustomer pdWebUserCustomer;
	
	@Autowired
	private IPDWebPortalEvent pdWebPortalEvent;

	
	/**
	 * Checks run in a fixed order and stop at the first failure: unknown login gives WU001, wrong
	 * password WU005, inactive WU002, read-only WU003 and no customers WU004. Because the password
	 * is tested before the active flag, an inactive user with a wrong password gets WU005. The
	 * login event and the phone ID update happen only after every check passes.
	 */
	@Override
	public SIWebUserDTO loginWebUserSI(String appVersion,String webUserLoginName,String webUserPassword, String deviceUID) 
			throws Exception {
		
		SIWebUserDTO responseDTO = new SIWebUserDTO();
		WEBUser webUser = null;
		webUser = pdWebUser.getWebUserSILogin(webUserLoginName);	
		if (webUser == null){
			responseDTO.setErrorCode("WU001");
			return responseDTO;
		}
			
		// The submitted password is first decrypted with ABSCripto. It is then verified by the
		// algorithm chosen from the user's stored encryption type, which also receives the user
		// ID.
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(webUser.getPasswordEncryption());
		if (!absEncryption.verify(ABSCripto.decryptPassword(webUserPassword), webUser.getEncryptedPassword(), webUser.getID())){
			responseDTO.setErrorCode("WU005");
			return responseDTO;
		}
		
		if (!webUser.isActive()){
			responseDTO.setErrorCode("WU002");
			return responseDTO;
		}
		
		//read-only web users are rejected
		if (webUser.isReadOnly()){
			responseDTO.setErrorCode("WU003");
			return responseDTO;
		}
		ArrayList<LACustomerDTO> customers =  pdWebUserCustomer.getWebUserCustomersForLA(webUser.getID());
    
		if (customers == null || customers.size() == 0){
			responseDTO.setErrorCode("WU004");
			return responseDTO;
		}
		pdWebPortalEvent.createWebPortalEventForSITagMobileApp(webUser.getID(), WebEventType.SITAG_MOBILE_LOGIN, "Login");

		responseDTO.setWebUserID(webUser.getID());
		// This count is filled from the user's getUseForWearerWeb value, not from
		// customers.size().
		responseDTO.setNrOfCustomers(webUser.getUseForWearerWeb());
		responseDTO.setAbsInterfaceVersion("1");
		//save phone_id
		pdWebUser.updatePhoneId(webUser.getID(), deviceUID, false, false);
		
		responseDTO.setErrorCode("OK");
		return responseDTO;
	}
	
	/**
	 * The scan event is written before the lookup, so every scan is logged, including scans that
	 * find nothing. A null or empty result gives WU006 and leaves the item list unset.
	 */
	public SIClientItemDTO retrieveClientItem(long webUserID, String idCode, String versionNumber, String deviceUID)
	throws Exception{
		SIClientItemDTO clientItemDTO = new SIClientItemDTO();
		pdWebPortalEvent.createWebPortalEventForSITagMobileApp(webUserID, WebEventType.SITAG_MOBILE_IDCODE_SCAN,
				"ID Code Scan:" + idCode);
		List<SIUniqueResidentialItemDTO> unqResItems = pdUniqueResidentialItem.retrieveUniqueResItemsForSIApp(webUserID,idCode);
	  if(unqResItems == null || unqResItems.size() == 0){
			clientItemDTO.setErrorCode("WU006");
		}else{
			clientItemDTO.setUniqueResidentialItems(unqResItems);
			clientItemDTO.setErrorCode("OK");
		} 
		return clientItemDTO;
	}


	
	
}
