/*
 * Extends IPersistenceDelegate for GainLostReason with one query for reason codes used on the PDA
 * side, returned as a raw ArrayList.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GainLostReason;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of gain lost reason rows.
 */
public interface IPDGainLostReason extends IPersistenceDelegate<GainLostReason> {

	public ArrayList getAllGainLostReasonCodesForPDA() throws ServerArchipelException;
}
