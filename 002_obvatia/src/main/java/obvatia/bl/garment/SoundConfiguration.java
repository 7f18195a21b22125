package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Sound configuration of the garment module, with the values its persistence delegate loads and stores.
 */
public class SoundConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The sound is kept as a raw string with no check or trimming, and null stays null.
	 */
	private String sound;

	public SoundConfiguration() {
		super();
	}

	public SoundConfiguration(long id) {
		super(id);
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

}
