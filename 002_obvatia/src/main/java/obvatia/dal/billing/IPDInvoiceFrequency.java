/*
 * Declares the persistence delegate for InvoiceFrequency, adding a statement header lookup and an
 * int frequency query by plant and customer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

public interface IPDInvoiceFrequency  extends IPersistenceDelegate<InvoiceFrequency> {

  /**
   * lFreqDays is a boxed Long, so a caller can pass null there.
   */
  public InvoiceHeader getInvoiceHeaderStatementFreq(long lSalesId, Date statementFromDate, Long lFreqDays) throws ServerArchipelException;

  public int getInvoiceFrequencyForPLPC(long lNrPlant, long lNrCust) throws ServerArchipelException;

}
