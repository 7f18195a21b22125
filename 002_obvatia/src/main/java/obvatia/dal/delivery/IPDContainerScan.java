/*
 * Declares the persistence contract for ContainerScan. Scans are found by container id code,
 * optionally after a timestamp, and a scan id can be paired with a previous stay id. It also
 * counts inscanned containers per department and customer.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

public interface IPDContainerScan extends IPersistenceDelegate<ContainerScan> {
  public ContainerScan getCurrentAndPreviousStay(String idCode) throws ServerArchipelException;

  public ContainerScan getNextContainerScan(Timestamp timestamp, String idCode) throws ServerArchipelException;

  public void updateNextContainerScan(long containerScanID, long prevStayID) throws ServerArchipelException;

  public long getNrOfInscannedContainersByCustomer(long departmentID, long customerID) throws ServerArchipelException;
}
