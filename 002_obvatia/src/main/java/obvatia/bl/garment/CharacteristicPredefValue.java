/*
 * Holds one predefined value of a characteristic as a mutable bean: a link back to the owning
 * Characteristic, a text value, a number value kept as text, a default marker, a sequence number
 * and the one-character flag that IPOChild requires. Each setter stores its argument as given and
 * each getter returns it, with no validation.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Characteristic predef value of the garment module, with the values its persistence delegate loads and stores.
 */
public class CharacteristicPredefValue extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Characteristic characteristic;
	private String stringValue;
	private boolean defaultValue;
	private int sequenceNumber;
	/**
	 * Kept as a String, so no numeric parsing or range check happens here.
	 */
	private String numberValue;
	/**
	 * Starts as a space, so a new instance returns ' ' from getDbFlag until setDbFlag replaces it.
	 */
	private char dbFlag = ' ';

	public CharacteristicPredefValue() {
		super();
	}

	public CharacteristicPredefValue(long id) {
		super(id);
	}

	public Characteristic getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getNumberValue() {
		return numberValue;
	}

	public void setNumberValue(String numberValue) {
		this.numberValue = numberValue;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
