package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

import java.util.ArrayList;

/**
 * Position in a set of signal lights, with the events that light it.
 */
public class SignalLightsPosition extends PersistentObject {

	/**
	 * Fixed so serialized positions stay readable after compatible class changes; change it only
	 * when the field layout breaks compatibility.
	 */
	private static final long serialVersionUID = 1L;

	private short position;
	/** events (scan results) that light this position */
	private ArrayList<Integer> events = new ArrayList<Integer>();
	/** flags that light this position */
	private ArrayList<Flag> flags = new ArrayList<Flag>();

	public SignalLightsPosition() {
		super();
	}

	public SignalLightsPosition(long id) {
		super(id);
	}

	public short getPosition() {
		return position;
	}

	public void setPosition(short position) {
		this.position = position;
	}

	/**
	 * Returns the live list, not a copy, so callers that add to it change this position.
	 */
	public ArrayList<Integer> getEvents() {
		return events;
	}

	public ArrayList<Flag> getFlags() {
		return flags;
	}

	/**
	 * Adds an event that lights this position.
	 */
	public void addEvents(int event) {
		// Duplicates are kept; the same event added twice is listed twice.
		events.add(Integer.valueOf(event));
	}

	/**
	 * Adds a flag that lights this position when an item carrying it is scanned.
	 */
	public void addFlags(Flag flag) {
		flags.add(flag);
	}
}
