/*
 * Declares persistence for States, with a lookup that returns one States object for a string code.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDStates extends IPersistenceDelegate<States> {

  States getState(String stateCode) throws ServerArchipelException;
}
