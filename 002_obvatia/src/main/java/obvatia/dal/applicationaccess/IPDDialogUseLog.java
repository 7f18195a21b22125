package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogUseLog;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the dialog use log records.
 */
public interface IPDDialogUseLog extends IPersistenceDelegate<DialogUseLog> {


}
