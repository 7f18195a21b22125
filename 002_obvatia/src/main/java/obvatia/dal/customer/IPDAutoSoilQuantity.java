/*
 * Persistence delegate contract for auto soil quantities held per plpc_id and day. Beyond loading,
 * storing and removing a whole set, it reads, updates and removes single-day quantities and
 * removes quantities when a customer delivery day is deleted. It also checks whether an existing
 * quantity exceeds a given delivery quantity.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDAutoSoilQuantity extends IPersistenceDelegate<AutoSoilQuantity> {

    public boolean existsAutoSoilThatExceedsDelQty(long plpc_id, int quantity, int dayOfWeek, long newPlpcId) throws ServerArchipelException;

    public ArrayList loadAutoSoilQuantities(long plpc_id) throws  ServerArchipelException;

    public void storeAutoSoilQuantities(long plpc_id, ArrayList customerPriceLineEntrys) throws ServerArchipelException;

    public void removeAutoSoilQuantities(long plpc_id) throws ServerArchipelException;

    public int getQtyForPlpcAndDay(long plpc_id, long deliveryday_id) throws ServerArchipelException;

    public void updateASQ(long plpc_id, int dayOfWeek, int quantity) throws ServerArchipelException;

    public void removeASQ(long plpc_id, int a_dayofweek) throws ServerArchipelException;

    public void removeASQOnDeleteCustomerDeliveryDay(long plpc_id, long customerDeliveryDay_id) throws ServerArchipelException;
}
