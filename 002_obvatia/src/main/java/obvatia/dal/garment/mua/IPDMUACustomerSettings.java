/*
 * Persistence contract for customer-specific MUA setting values: the generic delegate operations
 * plus a check whether a given setting and customer already share a row.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.MUACustomerSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMUACustomerSettings extends IPersistenceDelegate<MUACustomerSettings> 
{
   boolean existsMUACustomerSettingsForCustomer(long muaSettingID, long customerID) throws ServerArchipelException;
}
