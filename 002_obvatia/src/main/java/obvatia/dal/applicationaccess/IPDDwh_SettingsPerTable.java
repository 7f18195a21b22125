/*
 * Child-object persistence contract for Dwh_SettingsPerTable that adds nothing beyond IPDPOChild.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dwh_SettingsPerTable;
import obvatia.dal.IPDPOChild;

public interface IPDDwh_SettingsPerTable extends IPDPOChild<Dwh_SettingsPerTable> {
}
