package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * @see IPersistenceDelegate
 */
public interface IPDClient extends IPersistenceDelegate<Client> {

  /**
   * Redeclared with a raw ArrayList return type.
   */
  @Override
  ArrayList dynamicGetCollection (SelectionCriteria sc)
      throws ServerArchipelException;

  /* @return Client
   * @param clientID identifier of client object
   * @throws ServerArchipelException if any problem
   * Retrieves client for specified client ID
   */
  Client getClientByID (long clientID) throws ServerArchipelException;

  /* @return long
   * @param distributionPointID identifier of distribution point object
   * @param today Date
   * @throws ServerArchipelException if any problem
   * Retrieves cde_client_id if there is only one. If there is more => 0
   */
  long getActiveClientNumberIfOnlyOne (long distributionPointID, Date today)
      throws ServerArchipelException;

  /**
   * Same as above. Searches for client with status 'active in distribution point' (DIP) or
   * 'active in DIP week planning' (DIP WKLPL).
   * @param distributionPointID
   * @param today
   * @param inLaundryWeekPlanning
   * @return
   * @throws ServerArchipelException
   */
  long getActiveClientNumberIfOnlyOne (long distributionPointID, Date today,
      boolean inLaundryWeekPlanning) throws ServerArchipelException;

  /* @return ArrayList
   * @param sc selection criteria
   * @throws ServerArchipelException if any problem
   * Retrieves private person clients for the selection criteria
   */
  ArrayList getCollectionPrivatePersons (SelectionCriteria sc, boolean forCombo)
      throws ServerArchipelException;

  /**
   * Resident counterpart of getCollectionPrivatePersons. forCombo selects the combo box variant.
   */
  ArrayList getCollectionResidents (SelectionCriteria sc, boolean forCombo)
      throws ServerArchipelException;

  /* @return ArrayList
   * @param sc selection criteria
   * @throws ServerArchipelException if any problem
   * Retrieves clients for the selection criteria
   */
  ArrayList getCollectionForCombo (SelectionCriteria sc) throws ServerArchipelException;

  /* @return long
   * @param distributionPointID identifier of distributionpoint object
   * @throws ServerArchipelException if any problem
   * Retrieves next possible client number for specified distribution point
   */
  long getMaxClientNumber (long distributionPointID) throws ServerArchipelException;

  /* @return void
   * @param client client object
   * @throws ServerArchipelException if any problem
   * Retrieves department name for given client
   */
  void loadClientExtraInfoForMaintainScreen (Client client) throws ServerArchipelException;

  /* @return void
   * @param client client object
   * @throws ServerArchipelException if any problem
   * Retrieves client code and name for given client
   */
  void loadClientExtraInfoForPrintQueue (Client client) throws ServerArchipelException;

  /**
   * @param presortNumber
   * @return
   *         the size of the presort, i.e. how many clients are in this presort.
   * @throws ServerArchipelException
   */
  int getPresortSize (int presortNumber, long distributionPointID, long costCenterID)
      throws ServerArchipelException;

  /**
   * @return
   *         the presort with most clients within a distribution point which doesn't have a default
   *         presort.
   * @throws ServerArchipelException
   */
  int getDefaultPresortNumber (long distributionPointID, int nonDefaultPresortNumber)
      throws ServerArchipelException;

  /**
   * @param disPointID
   * @return
   *         detail information about client with mininmal presort within given distribution point
   * @throws ServerArchipelException
   */
  PersistentObject getMinClient (long disPointID) throws ServerArchipelException;

  /**
   * @param disPointID
   * @return
   *         detail information about client with maximal presort within given distribution point
   * @throws ServerArchipelException
   */
  PersistentObject getMaxClient (long disPointID) throws ServerArchipelException;

  /**
   * @param disPointID
   * @return
   *         detail information about dips and cc for given distribution point, in 1st record
   * @throws ServerArchipelException
   */
  DistributionPoint getDipAndCC (long disPointID) throws ServerArchipelException;

  /**
   * The client, cost center and payment option IDs narrow the result. inWeekPlanning selects the
   * week planning variant.
   */
  ArrayList getClientsToInvoice (long costCenterID, long paymentOptionID, long clientID,
      boolean inWeekPlanning) throws ServerArchipelException;

  /**
   * Invoicing counterpart of the other loadClientExtraInfo methods.
   */
  void loadClientExtraInfoForInvoicing (Client client) throws ServerArchipelException;

  /**
   * A client number is looked up within one distribution point, so the same number may exist
   * elsewhere.
   */
  Client getClientByNumber (long distributionPointID, long clientNumber)
      throws ServerArchipelException;

  /* @return void
  
   * @param long clientId
   * @param long departmentId
   * @throws ServerArchipelException
   * method updates the departmentId for a client used for HL7
   * Throws ServerArchipelException when client is not found
   */
  void updateForHL7DepartmentRoom (long clientID, long departmentid)
      throws ServerArchipelException;

  /* @return void
  
   * @param long clientId
   * @param long distributionPointId
   * @throws ServerArchipelException
   * method updates the distributionpoint for a client used for HL7
   * Throws ServerArchipelException when client is not found
   */
  void updateForHL7DistributionPoint (long clientID, long distributionPointId, long updureId)
      throws ServerArchipelException;

  /* @return void
  
   * @param long clientId
   * @param Date cle_enddate
   * @throws ServerArchipelException
   * method updates the client end date for a client used for HL7
   * Throws ServerArchipelException when client is not found
   */
  void updateForHL7ClientEndDate (long clientID, Date cleEnddate, Date dateTo)
      throws ServerArchipelException;

  /* @return void
  
   * @param long clientId
   * @param Date cle_enddate
   * @throws ServerArchipelException
   * method updates the clientenddate for a client used for HL7. A link with a remark is made
   * Throws ServerArchipelException when client is not found
   */
  void updateForHL7EndDateAndRemark (long clientID, Date cleEnddate, String remark)
      throws ServerArchipelException;

  /* @return string with client sorting info
   * method queries the database to get info for the client sort screen all clients are returned
   * (sorted)
   */
  public String getClientSortingInfo (int weeksAhead, long dipID, boolean filterCalls)
      throws ServerArchipelException;

  /**
   * @param clientID
   * @return delivery point type which corresponds to the one of the client.
   * @throws ServerArchipelException
   */
  public DeliveryPoint getClientDeliveryPoint (long clientID) throws ServerArchipelException;

  /* @return ArrayList
   * @param ArrayList clientIDs
   * @throws ServerArchipelException if any problem
   * Retrieves clients by using ids
   */
  public ArrayList getClientsByID (ArrayList clientIDs) throws ServerArchipelException;

  /**
   * Takes both a customer ID and a client ID.
   */
  public CostCenter getDefaultCostCenter (long customerID, long clientID)
      throws ServerArchipelException;

  /**
   * @param customerID
   * @param clientID
   * @param shortCountCode
   * @return
   * @throws ServerArchipelException
   */
  public long getClientSameShortCountCode (long customerID, long clientID, String shortCountCode)
      throws ServerArchipelException;

  /**
   * dipList limits the distribution points. setDIPAndCC controls whether distribution point and
   * cost center are filled in.
   */
  public ArrayList getAllResidentsForWeb (SelectionCriteria sc,
      ArrayList dipList, boolean setDIPAndCC) throws ServerArchipelException;

  /**
   * Exact short code match within one distribution point. Compare getAllClientsForShortCode, which
   * returns a list.
   */
  public DTOSelectClient getClientForExactMatchingShortCode (long disPointID, String shortCode)
      throws ServerArchipelException;

  /**
   * @param disPointID
   * @param shortCode
   * @param filterCalls
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList getAllClientsForShortCode (long disPointID, String shortCode, boolean filterCalls)
      throws ServerArchipelException;

  /**
   * @param disPointID
   * @param shortCode
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList<Client> getAllClientsForWebReporting (long disPointID, String shortCode)
      throws ServerArchipelException;

  /**
   * @param disPointID
   * @param shortCodes
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList<Client> getAllClientsForWebReporting (long disPointID,
      List<Long> shortCodes) throws ServerArchipelException;

  /**
   * Clients in batch for a sort device scan, per distribution point and cost center.
   */
  public ArrayList getClientsInBatchForSortDeviceScan (long disPointID, long costCenterID)
      throws ServerArchipelException;

  /**
   * Same as above, but leaving out clients of excludeclientTypeId.
   */
  public ArrayList getClientsInBatchForSortDeviceScan (long disPointID, long costCenterID,
      long excludeclientTypeId) throws ServerArchipelException;

  /**
   * Quantities for the same scan, narrowed to one batch.
   */
  public DTOSortBatchQuantities getQuantitiesForSortDeviceScan (long disPointID, long costCenterID,
      long batchid) throws ServerArchipelException;

  /**
   * Collection for the switchboard, driven by selection criteria.
   */
  public ArrayList getCollectionForSwitchBoard (SelectionCriteria sc)
      throws ServerArchipelException;

  /**
   * Date-bound overload of getCollectionResidents.
   */
  public ArrayList getCollectionResidents (SelectionCriteria sc, boolean forcombo, Date date)
      throws ServerArchipelException;

  /**
   * @param sc
   * @param forcombo
   * @param date
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList getCollectionPrivatePersons (SelectionCriteria sc, boolean forcombo, Date date)
      throws ServerArchipelException;

  /**
   * @param clientID
   * @return
   * @throws ServerArchipelException
   */
  public int isClientResidentOrPrivatePerson (long clientID) throws ServerArchipelException;

  /* method retrieves date of the previous interval from a rent period */
  public Date getLastClientRentdate (long clientID) throws ServerArchipelException;

  /**
   * Looked up by name within a distribution point. Returns a ClientResident.
   */
  public ClientResident getClientByName (long disPointID, String name)
      throws ServerArchipelException;

  /**
   * Loads link info onto an already loaded object.
   */
  public void loadInfoLink (PersistentObject po) throws ServerArchipelException;

  /**
   * @param clientID
   * @return
   * @throws ServerArchipelException
   */
  public long getClientDepartmentID (long clientID) throws ServerArchipelException;

  /**
   * @param clientIDs
   * @return
   * @throws ServerArchipelException
   */
  public boolean clientsHaveSameDepartment (ArrayList<Long> clientIDs)
      throws ServerArchipelException;


  /**
   * Resolves the pool client from the customer's residential settings and the given client.
   */
  Client getPoolClient (CustomerResidentialSettings customerResidentialSettings, Client client) throws ServerArchipelException;

  /**
   * All clients of one customer.
   */
  ArrayList<Client> getAllClientsForCustomer(long customerID) throws ServerArchipelException ;

  /**
   * Checks a client number within one customer. existsClientByNumber below checks across
   * customers.
   */
  boolean existsClientNoForCustomer(long customerID, long newClientNo) throws ServerArchipelException;
  /**
   * Check the count code in DB attached to any costcenter irrespective of customer.
   * @param orgId the org identifier for filtering call cost center
   * @param newClientNo
   * @return
   * @throws ServerArchipelException
   */
  boolean existsClientByNumber(long orgId, long newClientNo) throws ServerArchipelException;
}
