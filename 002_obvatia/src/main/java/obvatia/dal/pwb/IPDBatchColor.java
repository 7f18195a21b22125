package obvatia.dal.pwb;

import obvatia.bl.pwb.BatchColor;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * @see IPersistenceDelegate
 */
public interface IPDBatchColor extends IPersistenceDelegate<BatchColor> {

  /* @return BatchColor
   * method returns the next batch color for printing
   */
  public BatchColor getNextBatchColor() throws ServerArchipelException;

}
