/*
 * Declares the persistence contract for MUAWearerProfile, adding one load by a long wearer id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.MUAWearerProfile;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMUAWearerProfile extends obvatia.dal.IPersistenceDelegate<MUAWearerProfile>
{
	public MUAWearerProfile loadWearerProfile(long wearerID) throws ServerArchipelException;
}
