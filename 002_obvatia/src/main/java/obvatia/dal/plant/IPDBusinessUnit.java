package obvatia.dal.plant;

import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * BusinessUnit PersistanceDelegate
 *
 */
public interface IPDBusinessUnit extends IPersistenceDelegate<BusinessUnit> {

    /**
     * returns the plantID for a given businessUnitID
     * @param businessUnitID
     * @throws ServerArchipelException
     */
    public long getPlantIdForBusinessUnitId(long businessUnitID) throws ServerArchipelException;


    /**
     * returns all businessUnits per systemUserID
     * @return ArrayList
     */
    public ArrayList<BusinessUnit> getCollectionPerSystemUser() throws ServerArchipelException;

    /**
     * return a list of BusinessUnits per systemUserID used in the selectionfield
     */
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField() throws ServerArchipelException;

    /**
     * return a list of BusinessUnits per systemUserID and given businessUnitIDs used in the selectionfield
     */
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField(List<Long> businessUnitIDs) throws ServerArchipelException;

    /**
     * Returns all BusinessUnits per plant and systemUserID
     * @return ArrayList
     */
    public ArrayList getCollectionPerSystemUserAndPlant(long plant_ID) throws ServerArchipelException;

    /**
     * Loads the description and plant of a given BusinessUnit
     * @param bu BusinessUnit
     */
    public void loadInfoAndPlant(BusinessUnit bu) throws ServerArchipelException;

    /**
     * return all businessUnit per systemUserID
     * @param includeInactive boolean
     * @param buIDs List a list of BU IDs (may be null)
     */
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean includeInactive, List<Long> buIDs) throws ServerArchipelException;

    /**
     * Returns all BusinessUnits per systemUserID for a description, code or service contract type
     * @param desc String
     * @param code String
     * @param plantCode String
     * @param serviceContractType String
     * @return ArrayList: BusinessUnit with minimal info
     */
    public ArrayList getAllBUPerSystemUser(String desc, String code, String plantCode, String serviceContractType) throws ServerArchipelException;

    /**
     * Removes all activities (BusinessUnitActivities) linked to a given BusinessUnit
     * @param bu_ID long
     */
    public void removeBusinessUnitActivities(long bu_ID) throws ServerArchipelException;

    /**
     * Creates a sequence with given name, start value and increment
     * @param seqName String
     * @param seqType String
     * @param startValue long
     * @param increment long
     */
    public void createSequence(String seqName, String seqType, long startValue, long increment) throws ServerArchipelException;

    /**
     * Returns the first (minID) BusinessUnit belonging to a given plantID
     * @param plant_ID long
     * @return BusinessUnit
     */
    public BusinessUnit getFirstBusinessUnitOfPlant(long plant_ID) throws ServerArchipelException;

    /**
     * Returns true if there is a sequence object in the DB with the given name, false otherwise
     * @param seqName String
     * @return boolean
     */
    public boolean hasSequences(String seqName) throws ServerArchipelException;

    /**
     * Returns the nextBatchNr when doing an ingoing scan with a given plant
     * @param plant_ID long
     * @return nextDocumentNumber String
     */
    public String getNextBatchNrInscan(long plant_ID) throws ServerArchipelException;

    /**
     * Returns the BusinessUnit with the minimum ID for a given plantCode.
     * @param plantCode String
     * @return BusinessUnit
     */
    public BusinessUnit getMinBusinessUnitForPlantCode(String plantCode) throws ServerArchipelException;

    /**
     * Returns the BusinessUnit of a given stop
     * @param stop_ID long
     * @return BusinessUnit
     */
    public BusinessUnit getBusinessUnitOfStop(long stop_ID) throws ServerArchipelException;

    /**
     * Returns the BusinessUnit of a given routeControl
     * @param rcID long
     * @return BusinessUnit
     */
    public BusinessUnit getBusinessUnitOfRouteControl(long rcID) throws ServerArchipelException;

    /**
     * Returns all BusinessUnit defined as invoice BusinessUnit for a plant
     * @param plant_ID long
     * @return allBUDefinedAsInvoiceForPlant ArrayList
     */
    public ArrayList getAllBUDefinedAsInvoiceForPlant(long plant_ID) throws ServerArchipelException;

    /**
     * Returns a list of all BusinessUnit (without details)
     * @return allBusinessUnits ArrayList
     */
    public ArrayList getAllBusinessUnits() throws ServerArchipelException;

    /**
     * Returns true if the given BusinessUnit deliver to other ones.
     * @param bu_ID long
     * @return isDeliverToBU boolean
     */
    public boolean isDeliverToBU(long bu_ID) throws ServerArchipelException;

    /**
     * Returns a list of all the BusinessUnit the given bu can deliver to. Returns the BusinessUnit with details
     * @param bu_ID long
     * @return allORDeliverToBU ArrayList
     */
    public ArrayList getAllORDeliverToBU(long bu_ID) throws ServerArchipelException;

    /**
     * Removes a record from ORDELIVERBUSINESSUNIT table where bu_ID is the ID of the BU with the record attatched & deliver_BU_ID the ID of the BU being removed.
     * @param bu_ID long
     * @param deliverBU_ID long
     */
    public void removeORDeliverToBU(long bu_ID, long deliverBU_ID) throws ServerArchipelException;

    /**
     * Returns a list of all the BusinessUnit of a given Plant (without details)
     * @param plant_ID long
     * @return allBusinessUnits ArrayList
     */
    public ArrayList getAllBusinessUnitsOfPlant(long plant_ID) throws ServerArchipelException;

    /**
    * Is called when pressing the send templates button in the subcontrolscreen
    * Changes password for an account on a SFTP server
    * @param bu_id ID of businessUnit being viewed
    * @param password new password acquired by password generator
    * @param oldPassword current password
    * @param currentTimestamp date when new password was generated (this might differ from the current date)
    * @return boolean when successful
    */
    public boolean changePasswordForSFTPAccount(long bu_id, String password, String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException;

    /**
     * Returns the BusinessUnit belonging to a given distributionPoint.
     * @param distributionPointID long
     * @return BusinessUnit
     */
    public BusinessUnit getBusinessUnitOfDistrPoint(long distributionPointID) throws ServerArchipelException;

    /**
     * Get BusinessUnits with SFTP settings filled in for the given id
     * @param ids id to fetch
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList getBUWithSFTPSettingsFilled(long ids) throws ServerArchipelException;

    /**
     * Load only PK and description into BU.
     *
     * @param pk pk of businessUnit whose information has to be fetched.
     * @return businessUnit object with only code and description filled
     * @throws ServerArchipelException
     */
    public BusinessUnit getBusinessUnitCodeAndDesc(long pk) throws ServerArchipelException;

    /**
     * Load only PK and description into BU.
     * @param pk pk of businessUnit whose information has to be fetched.
     * @return BusinessUnit object with only code and description filled
     * @throws ServerArchipelException
     */
    public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long pk) throws ServerArchipelException;

    /**
     * Load minimal Info of BU + translations for creditcard invoices
     * @param pk The primary key of the BU to fetch
     * @return BusinessUnit
     * @throws ServerArchipelException
     */
    public BusinessUnit loadBUforCreditCard(long pk) throws ServerArchipelException;

    /**
     * If true, resultfiles can only be accessed if their status is INQUIRY. If false, all files can be accessed.
     * @param businessUnitID
     * @return boolean
     */
    public boolean isInquiryAllowed(long businessUnitID) throws ServerArchipelException;

    /**
     * Returns a list of all the BusinessUnits defined for a given activity (without details)
     * @param activityID long
     * @return BusinessUnit ArrayList
     */
    public ArrayList getAllBUDefinedForActivity(long activityID) throws ServerArchipelException;

    /**
     * Returns all businessUnits which manage the stock per systemUserID
     * @return ArrayList
     */
    public ArrayList getAllBUsManagingStockForSysUser() throws ServerArchipelException;

    /**
     * Returns the first (minID) BusinessUnit belonging to a given plantID and canInvoice true
     *
     * @param rcID long
     * @return BusinessUnit
     * @throws Exception
     */
    public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(long rcID) throws ServerArchipelException;

    /**
     * Loads all attributes for a specific BU EXCEPT the object collections
     * @param businessUnitID
     * @return BusinessUnit
     * @throws ServerArchipelException
     */
    public BusinessUnit loadMinimalInfo(long businessUnitID) throws ServerArchipelException;

    /**
     * Loads only the code of the given BU
     * @param con
     * @param businessUnit
     * @return BusinessUnit
     */
    public BusinessUnit loadOnlyCode(Connection con, BusinessUnit businessUnit) throws ServerArchipelException;

    /**
     * Get Country ID from business unit address
     * @param pk the businessUnit Id
     * @return Country ID
     */
    public long getCountryIDFromBU(long pk) throws ServerArchipelException;

    /**
     * Load BU's minimal info with translations, bu_info, plants and processing plants
     * @param id
     * @return
     * @throws ServerArchipelException
     */
    public BusinessUnit loadMinimalInfoWithDescription(long id) throws ServerArchipelException;

    /**
     * Get all the business units that have an active color with the given id
     */
    public ArrayList getAllAvailableBusinessUnitsForColor(Connection con, long activeColor_ID) throws ServerArchipelException;

    /**
     * returns all scrutiny configurations for a given businessunit
     */
    public ArrayList getAllScrutinyMinNominal(long id) throws ServerArchipelException;

    /**
     * Returns true when the given bu is in the given usergroup, else false;
     */
    public boolean checkBUForUserGroup(long businessUnitID, long userGroupID) throws ServerArchipelException;

    /**
     * Updates the SFTP password of the given business unit
     */
    public boolean updateSFTPPasswordWithOldPassword(long businessUnitID, String newPassword) throws ServerArchipelException;

    /**
     * Returns a list of ID arrays containing two ID's
     * <br>Field 1 = custom_business_unit_id: the BU of the CustomerActivity
     * <br>Field 2 = contract_business_unit_id: the BU of the active billing or scrutiny contract
     * <br>Field 1 and Field 2 can be identical if there is an active billing contract
     * @param customer_ID long The ID of the Customer
     * @return ArrayList
     * @throws Exception
     */
    public ArrayList getBUsFromCustomerActivities(long customer_ID) throws ServerArchipelException;

    /**
     * Get all business units which can be the responsible business unit of the resident rent
     */
    public ArrayList getBUsForResidentialRent(long customerID, long residentialRentCID) throws ServerArchipelException;

    /**
     * Returns true if the given business unit id is also the customer id
     */
    public boolean isBusinessUnitForCustomer(long businessUnitID, long customerID) throws ServerArchipelException;

    /**
     * Returns a list of ID arrays containing two ID's
     * <br>Field 1 = custom_business_unit_id: the BU of the CustomerActivity
     * <br>Field 2 = contract_business_unit_id: the plant of the active billing or scrutiny contract
     * <br>Field 1 and Field 2 can be identical if there is an active billing contract
     * @param customerID long The ID of the Customer
     * @param internalBUID long
     * @param checkDefaultBU
     * @return ArrayList
     * @throws Exception
     */
    public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU)
            throws ServerArchipelException;

    /**
     * Returns a list of ID arrays containing two ID's based on CCO - The business_unit_id of custom_activity and contract_plant_id of the contract
     *
     * Field 1 = custom_business_unit_id: the BU of the CustomerActivity
     * <br>Field 2 = contract_business_unit_id: the plant of the active billing or scrutiny contract
     * <br> Field 1 and Field 2 can be identical if there is an active billing contract
     * @param customerID
     * @param processingBUID
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU)
            throws ServerArchipelException;

    /**
     * Returns a list of ID arrays containing two ID's
     * <br>Field 1 = custom_business_unit_id: the BU of the CustomerActivity
     * <br>Field 2 = contract_business_unit_id: the plant of the active billing or scrutiny contract
     * <br>Field 1 and Field 2 can be identical if there is an active billing contract
     * @param customerID long The ID of the Customer
     * @param processingBUID long
     * @param internalBUID long
     * @param checkDefaultBU
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList getInvoiceBUsFromCustomerActivities(long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU)
            throws ServerArchipelException;

    /**
     * Returns all BusinessUnits per systemUserID
     * @param includeInactive
     * @return ArrayList<BusinessUnit>
     * @throws Exception
     */
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean includeInactive) throws ServerArchipelException;

    /**
     * Returns the depositLocationID of a given businessUnit
     * @param businessUnit_ID long
     * @return depositLocationID
     * @throws Exception
     */
    public String getDepositStockLocationForBU(long businessUnit_ID) throws ServerArchipelException;

    /**
     * Returns a subcontractor list of the given type
     * @param subconType
     * @return sublist ArrayList
     * @throws Exception
     */
    public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subconType) throws ServerArchipelException;

    /**
     * get the inwash/outwash days
     */
    public int getPrewashDays(long business_unit_id, int prewash_type) throws ServerArchipelException;

    /**
     * Called when closing an invoice period per BusinessUnit
     */
    public void updateBusinessUnitInvoicePeriodCloseDate(long id, Date invoicePeriodCloseDate) throws ServerArchipelException;

    /**
     * Get all BusinessUnit which are defined for the given activity
     * @param activityID long
     * @return allBusinessUnits ArrayList
     */
    public ArrayList<BusinessUnit> getAllBUsForActivity(long activityID) throws ServerArchipelException;

    /**
     * get all BusinessUnits which can be assigned to a workflow
     */
    public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException;

    /**
     * Returns a list of all the bu's that manage stock and belong to the given plant
     * @param plant_ID long
     * @return all bu's that manage stock ArrayList
     */
    public ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(long plant_ID) throws ServerArchipelException;

    /**
     * This method will only get the deposit id where the right combination of sterile flag and deposit "isForLinenclub" flag is true
     *
     * @param businessUnitId
     * @param sterile
     * @return
     */
    public List<String> getDepositInSterileOrNonSterile(long businessUnitId, boolean sterile) throws ServerArchipelException;

    /**
     * get next available deposit option for business unit using sterile settings & if deposit is 'isForLinenclub'
     * @param businessUnitID
     * @param depositID
     * @param sterile is the business unit sterile
     * @param forLinenclub Is the deposit of type 'forLinenclub'
     * @return
     * @throws ServerArchipelException
     */
    public String getDepositSterileOrNonSterile(long businessUnitID, long depositID, boolean sterile, boolean forLinenclub)
            throws ServerArchipelException;

    /**
     * Gets first all business units who can deliver to the BU with the given id
     * @param businessUnitID
     * @return an arraylist of business units
     * @throws ServerArchipelException
     */
    public ArrayList getAllBUORDeliverToBU(long businessUnitID) throws ServerArchipelException;

    /**
     * Returns all record where BU_ID is the producing bu.
     */
    public ArrayList<BusinessUnit> getAllBUORProducingForBU(long bu_ID) throws ServerArchipelException;

    /**
     * load order entered BU
     * @param businessUnitID
     * @param depostiBusinessUnitID
     * @throws ServerArchipelException
     */
    public ORDeliverBusinessUnit getORDeliverBU(long businessUnitID, long depostiBusinessUnitID) throws ServerArchipelException;
}
