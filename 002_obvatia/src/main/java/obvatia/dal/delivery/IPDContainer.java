/*
 * Declares the persistence contract for Container, reached both by numeric id and by string id
 * codes, with a primary and a secondary code per container. It also exports to ContainerDTO and
 * PAContainerDTO and updates an int packing status.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pa.PAContainerDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDContainer extends IPersistenceDelegate<Container> {
  /**
   * Returns the general PersistentObject type, so a caller must cast the result to use Container
   * members.
   */
  public PersistentObject getContainer(String idCode) throws ServerArchipelException;

  public void changeIDCode(long id, String newIDCode, boolean updatePrimaryIDCode) throws ServerArchipelException;

  public void addSecondaryID(long containerId, String secondaryIDCode) throws ServerArchipelException;

  public String getPrimaryID(long containerId) throws ServerArchipelException;

  public String getSecondaryID(long containerId) throws ServerArchipelException;

  public long getContainerID(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  public ArrayList getContainersDifferenceForDeliveryNote(long deliveryNoteId, ArrayList nonReleasedContainers) throws ServerArchipelException;

  public boolean hasMoreBU() throws ServerArchipelException;

  public boolean checkOwnedCustomerForPackingAssistant(long containerId, long customerId) throws ServerArchipelException;

  @Override
  public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

  public ArrayList<ContainerDTO> getContainersForRAExport(long routeId) throws ServerArchipelException;

  public void updatePackingStatus(long containerId, int status) throws ServerArchipelException;
  
  public PAContainerDTO getContainerForPA(final String containerPrimaryId) throws ServerArchipelException;
  
}
