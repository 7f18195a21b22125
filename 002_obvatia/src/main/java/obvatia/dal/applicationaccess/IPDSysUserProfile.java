/*
 * Persistence delegate for SysUserProfile. It finds system users by name with or without a
 * password, and by id, employee, domain user or route. It also counts users per group, sets
 * password-related flags for a group or a single user, and updates logout, incorrect-login and
 * language data. Most methods address a user by a long systemUserId; a few use the user name
 * string.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IPDSysUserProfile extends IPersistenceDelegate<SysUserProfile> {
    /**
     * First findSysUser overload, taking a name and a password; the single-argument overload
     * further down takes only the name.
     */
    SysUserProfile findSysUser(String userName, String password) throws ServerArchipelException;

    boolean isSingleTaskSysUser(long systemUserId, long plantId) throws ServerArchipelException;

    BusinessUnit firstBusinessUnit() throws ServerArchipelException;

    SysUserProfile getABSSysUser() throws ServerArchipelException;

    void updateUserForLogOut(long systemUserId) throws ServerArchipelException;

    SysUserProfile findSysUser(String userName) throws ServerArchipelException;

    int getNumberOfUsersWithNoPasswordSetForUserGroup(long userGroupId) throws ServerArchipelException;

    ArrayList getPlantsForUserGroup(long userGroupId) throws ServerArchipelException;

    void updateUsersForChangePasswordNextLogin(long userGroupId) throws ServerArchipelException;

    /**
     * findSysUserForEmployee and getEmployeeByID map in opposite directions between employee and
     * system user ids, and both return a bare long rather than an object.
     */
    long findSysUserForEmployee(long employeeId) throws ServerArchipelException;

    String getUserNameByID(long systemUserId) throws ServerArchipelException;

    /**
     * The two flags are Boolean objects rather than primitives, so null is a possible argument for
     * either.
     */
    void updateUsersForChangePasswordForWebService(long systemUserId, String password, Boolean changePasswordNextLogin, Boolean locked) throws ServerArchipelException;

    long getEmployeeByID(long systemUserId) throws ServerArchipelException;

    /**
     * Overload of getUserNameByID that adds a fullName flag.
     */
    String getUserNameByID(long systemUserId, boolean fullName) throws ServerArchipelException;

    Language getLanguageFromSystemUser(String userName) throws ServerArchipelException;

    /**
     * Takes only the user name; no language value is passed in.
     */
    void updateLanguageFromSystemUser(String userName) throws ServerArchipelException;

    SysUserProfile getSystemUserByEmployee(long employeeId, boolean activeOnly) throws ServerArchipelException;

    /**
     * Returns a List of strings; the method below takes a Set of domain user names and returns a
     * Set.
     */
    List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException;

    Set<String> getDomainUsersThatHaveABSUsers(Set<String> domainUsers) throws ServerArchipelException;

    /**
     * The system user linked to the domain user (DOMAINUSERNAME, any case), with group and language;
     * null when no user is linked to it.
     */
    SysUserProfile findSysUserForDomainUser(String domainUserName) throws ServerArchipelException;

    int getNumberOfUsersForUserGroup(long userGroupId) throws ServerArchipelException;

    /**
     * id and systemUserId are both longs, so swapping them still compiles; callers must keep their
     * order.
     */
    void updateSystemUserAndTimestamp(long id, long systemUserId, Timestamp timestamp) throws ServerArchipelException;

    SysUserProfile getRouteMangerSystemUserForRouteControl(long routeId) throws ServerArchipelException;

    SysUserProfile loadSysUser(long systemUserId) throws ServerArchipelException;

    /**
     * Takes the count as an int value to store, alongside the user id.
     */
    void updateIncorrectLogins(long systemUserId, int incorrectLogins) throws ServerArchipelException;
}
