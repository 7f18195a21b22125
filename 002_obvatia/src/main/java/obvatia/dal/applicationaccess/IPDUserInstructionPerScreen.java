/*
 * Persistence delegate for UserInstructionPerScreen. It returns instructions per screen as raw
 * HashMaps, either for a Customer object or for a customer id with a checkIfExists flag, and
 * answers boolean checks for a dialog and for automatic display.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserInstructionPerScreen;
import obvatia.bl.customer.Customer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;

public interface IPDUserInstructionPerScreen extends IPersistenceDelegate<UserInstructionPerScreen> {
    HashMap getInstructionsPerScreen(Customer customer, String screenName) throws ServerArchipelException;

    /**
     * Overload keyed by a customer id rather than a Customer object; the raw HashMap result leaves
     * key and value types unfixed.
     */
    HashMap getInstructionsPerScreen(long customerId, String screenName, boolean checkIfExists) throws ServerArchipelException;

    boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException;

    boolean isAutomaticDisplay(Customer customer, String screenName) throws ServerArchipelException;
}
