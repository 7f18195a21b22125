package obvatia.dal.garment;

import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for SoundConfiguration; the methods report database failures as ServerArchipelException.
 */
public interface IPDSoundConfiguration extends IPersistenceDelegate<SoundConfiguration> {

	/**
	 * The sound configured for the event (and the value the event was raised with), or null when none is configured.
	 */
	public SoundConfiguration getSoundConfigurationForEvent(String event, String value) throws ServerArchipelException;
}
