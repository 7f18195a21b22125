package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.dto.ga.GAWebUserDepartmentDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.dto.la.LAWebUserDepartmentDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for web users, their sessions and passwords.
 */
public interface IPDWEBUser extends IPersistenceDelegate<WEBUser> {

	/**
	 * Method to retrieve a WEBUser for the given loginname for which the given
	 * password is correct. <br/>
	 * <br/>
	 * 
	 * -----------------<br/>
	 * 
	 * @param password
	 * @param loginname
	 */
	WEBUser getWEBUserByLoginInfo(String loginname, String password) throws ServerArchipelException;

	/**
	 * NOTE Necessary for ABSWEBTEST
	 * 
	 * @return WebUser
	 * @throws ServerArchipelException
	 */
	public WEBUser getWEBUserForABSWEBTEST() throws ServerArchipelException;

	/**
	 * Method to retrieve all customers for which the current web user can
	 * access the portal.
	 * 
	 * @param webuserId
	 * @return
	 */
	ArrayList<Customer> getAllCustomersForWEBPortalUser(long webuserId, boolean includeOOO) throws ServerArchipelException;

	/**
	 * Retrieve all departments for a given webuser + customer combination
	 */
	ArrayList<Department> getAllDepartmentsForWEBUserAndCustomer(long webuserId, long customerId) throws ServerArchipelException;

	/**
	 * Method to clean up all sessions which have currentsessionid <> ''
	 * 
	 * @param expiredBySystem
	 *            - if true the connectionEsat = 1
	 * @throws ServerArchipelException
	 */
	void cleanUpWEBSessions(boolean expiredBySystem) throws ServerArchipelException;

	/**
	 * Method to clean up the session which have eventually the given current
	 * sesssionId
	 * 
	 * @param expiredBySystem
	 *            - if true the connectionEsat = 1
	 * @param currentSessionID
	 * @throws ServerArchipelException
	 */
	void cleanUpWEBSession(String currentSessionID, boolean expiredBySystem) throws ServerArchipelException;

	/**
	 * The loggedIn flag sets whether the user is stored as logged in or logged off.
	 */
	public void updateWebUserForLogInLogOff(long webuserId, boolean loggedIn) throws ServerArchipelException;

	/**
	 * Method to update the WEBUser for the given webuserId
	 * 
	 * @param webuserId
	 * @param customerId
	 * @throws ServerArchipelException
	 */
	public void webUserCustomerSelected(long webuserId, long customerId) throws ServerArchipelException;

	/**
	 * Method to insert of update the WEBSession table The sessionId is stored
	 * within WEBUser.sessionId as well
	 * 
	 * @param sessionId
	 * @param webuserId
	 * @throws ServerArchipelException
	 */
	public void insertOrUpdateWEBSession(String sessionId, long webuserId) throws ServerArchipelException;

	/**
	 * Method to change the password of the given webuserId
	 * 
	 * @param webuserId
	 * @param newPassword
	 * @throws ServerArchipelException
	 */
	public void changePassword(long webuserId, String newPassword) throws ServerArchipelException;

	/**
	 * Method to change the email address of the given webuserId
	 * 
	 * @param webuserId
	 * @param newEmail
	 * @throws ServerArchipelException
	 */
	public void changeEmailAddress(long webuserId, String newEmail) throws ServerArchipelException;

	/**
	 * Method to verify if given password occurs within database under the same
	 * webuserId or not.
	 * 
	 * @param webuserId
	 * @param oldPassword
	 * @return True for success, False for failure.
	 */
	public boolean checkOldPassword(long webuserId, String oldPassword) throws ServerArchipelException;

	/**
	 * Retrieve the WebUser by LoginName
	 * 
	 * @param loginName
	 * @return
	 * @throws ServerArchipelException
	 */
	public WEBUser getWEBUserByLoginName(String loginName) throws ServerArchipelException;

	/**
	 * Webusers, who active, belongs to specified customer ordered by webuser
	 * username (LoginName)
	 * 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<WEBUser> getWebUsersPerCustomer(long customerId) throws ServerArchipelException;

	/**
	 * Returns the customers the user may place laundry orders for.
	 */
	public ArrayList<Customer> getAllCustomersForLaundryOrder(long webUserId) throws ServerArchipelException;

	/**
	 * retrieve all delivery directions for a given webuser + customer
	 */
	public ArrayList<DistributionPoint> getAllDistributionPointsForLaundryOrder(long customerId, long webUserId, Date dateWanted)
			throws ServerArchipelException;

	/**
	 * Returns a system user id for the login name.
	 */
	public long getSystemUserByWebUser(String loginName) throws ServerArchipelException;

	/**
	 * Retrieve the PlantID Of a WebUser
	 * 
	 * @param webUserId
	 * @return plantId
	 * @throws ServerArchipelException
	 */
	public long getWEBUserPlantID(long webUserId) throws ServerArchipelException;

	/**
	 * Short form of the overload that also takes a dataQueryId.
	 */
	public boolean existsDepartmentsForWEBUserAndCustomer(long webUserId, long customerId) throws ServerArchipelException;

	/**
	 * dataQueryId sits between the two ids; since all three are long, a wrong order still
	 * compiles.
	 */
	public boolean existsDepartmentsForWEBUserAndCustomer(long webUserId, long dataQueryId, long customerId)
			throws ServerArchipelException;

	/**
	 * Stores the password again for a user whose password was converted.
	 */
	public void updatePasswordForConvertedWebUser(long webUserId, String actualPassword) throws ServerArchipelException;

	/**
	 * Check the webUser - Password concerning the password conversion
	 * 
	 * @param loginName
	 * @param dbPassword
	 * @throws ServerArchipelException
	 */
	public void checkForConvertedPassword(String loginName, String dbPassword) throws ServerArchipelException;

	/**
	 * Login lookup for LA users.
	 */
	public LAWebUserDTO getWebUserLALogin(String loginName) throws ServerArchipelException;

	/**
	 * The two flags are stored along with the phone id.
	 */
	void updatePhoneId(long webuserId, String phoneId, boolean loggedIn, boolean localization) throws ServerArchipelException;

	/**
	 * Returns the department DTOs of the user.
	 */
	public ArrayList<LAWebUserDepartmentDTO> getWebUserDepartments(long webuserId) throws ServerArchipelException;

	/**
	 * Login lookup for GA users.
	 */
	GAWebUserDTO getWebUserGALogin(String loginname) throws ServerArchipelException;

	/**
	 * GA counterpart of getWebUserDepartments.
	 */
	public ArrayList<GAWebUserDepartmentDTO> getWebUserDepartmentsGA(long webuserId) throws ServerArchipelException;

	/**
	 * Returns the user only as linked to the given customer.
	 */
	public WEBUser getWebUserCustomerLinked(long webUserId, long customerId) throws ServerArchipelException;

	/**
	 * Fills the language on the passed user in place.
	 */
	public void loadLanguagePerWebUser(WEBUser webUser) throws ServerArchipelException;

	/**
	 * Raw list of the budget relevant departments.
	 */
	public ArrayList getAllDepartmentsForWEBUserAndCustomerBudgetRelevant(long webuserId, long customerId)
			throws ServerArchipelException;

	/**
	 * Login lookup for SI users.
	 */
	WEBUser getWebUserSILogin(String loginName) throws ServerArchipelException;

	/**
	 * Returns the web users of the customer that use item dispense.
	 */
	List<WEBUser> getWebUsersThatUseItemDispense(long customerId)throws ServerArchipelException;

	/**
	 * Login lookup for item dispense users.
	 */
	public WEBUser getWebUserItemDispLogin(String loginName) throws ServerArchipelException;

	/**
	 * Unlike the other methods here, this one declares no checked exception.
	 */
	boolean checkCredentialsForAuthentication(String loginName, String password);

	/**
	 * Takes lists of web user ids and customer ids.
	 */
	List<DistributionPoint> getAllDistributionPointsForWebUser(List<Long> webUserIds, List<Long> customerIds)
			throws ServerArchipelException;

	/**
	 * Sets the password of the given user.
	 */
	void updatePassword(long webUserId, String password) throws ServerArchipelException;

	/**
	 * Loads a Language by its id.
	 */
	public Language getLanguage(long runningLanguageId) throws ServerArchipelException;

	/**
	 * Returns the Plant object itself, while getWEBUserPlantID returns only its id.
	 */
	public Plant getWEBUserPlant(long webuserId) throws ServerArchipelException;

}
