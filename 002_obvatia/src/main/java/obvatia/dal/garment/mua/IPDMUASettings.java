/*
 * Persistence contract for MUA setting definitions: the generic delegate operations, a customer's
 * effective setting values keyed by name, and the ID of one particular setting.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.MUASettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;

public interface IPDMUASettings extends IPersistenceDelegate<MUASettings> 
{
   HashMap<String, String> getSettingsForCustomer(long custId) throws ServerArchipelException;
   long getSysUserNameMUASettingID() throws ServerArchipelException;
}
