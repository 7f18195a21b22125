/*
 * Declares the persistence delegate for InvoiceJobSchedule: status and post-generation updates, a
 * filtered schedule lookup, and the latest cut-off date across a list of clusters.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDInvoiceJobSchedule extends IPersistenceDelegate<InvoiceJobSchedule> {

  public void updateStatus(long lInvoiceJobScheduleId, long lInvoiceJobStatusId) throws ServerArchipelException;

  public void updateAfterGeneratingProcess(InvoiceJobSchedule invJobSch) throws ServerArchipelException;

  /**
   * The cut-off date and the onlyActive flag are passed beside the SelectionCriteria, not inside
   * it.
   */
  public ArrayList getInvoiceJobSchedules(SelectionCriteria selCrit, Date cutOffDate, boolean onlyActive) throws
      ServerArchipelException;

  /**
   * clusters is a raw ArrayList, so its element type is not checked at compile time.
   */
  public Date getMostRecentCutOffDateFromClusters(ArrayList clusters) throws ServerArchipelException;
}
