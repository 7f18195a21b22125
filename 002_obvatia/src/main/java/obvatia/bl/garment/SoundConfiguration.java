/*
 * Persistent bean that holds three strings: an event, a value for that event and a sound. Each is
 * read and written through its own getter and setter, with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Sound configuration of the garment module, with the values its persistence delegate loads and stores.
 */
public class SoundConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String event;
	private String eventValue;
	private String sound;

	/**
	 * The fields stay null until their setters run; the id constructor only passes the id on to
	 * PersistentObject.
	 */
	public SoundConfiguration() {
		super();
	}

	public SoundConfiguration(long id) {
		super(id);
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEventValue() {
		return eventValue;
	}

	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

}
