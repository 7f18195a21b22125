/*
 * Persistence delegate for FieldsPerDialog that only inherits IPersistenceDelegate's operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FieldsPerDialog;
import obvatia.dal.IPersistenceDelegate;

public interface IPDFieldsPerDialog extends IPersistenceDelegate<FieldsPerDialog> {
}
