/*
 * Declares sterilizer data access, adding a lookup by sterilizer code.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.Sterilizer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for Sterilizer, implemented by PDSterilizer.
 */
public interface IPDSterilizer extends IPersistenceDelegate<Sterilizer> {

	public Sterilizer getSterilizerByCode(String sterilizerCode) throws ServerArchipelException;
}
