/*
 * Mutable bean for one line of a characteristics template, pointing back to its
 * CharacteristicsTemplate and carrying a sequence number and the dbFlag that IPOChild requires.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Characteristics template line of the garment module, with the values its persistence delegate loads and stores.
 */
public class CharacteristicsTemplateLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private CharacteristicsTemplate characteristicsTemplate;
	/**
	 * A short, unlike the int sequence number of CharacteristicPredefValue, so it holds only
	 * -32768 to 32767 and a caller with an int must cast.
	 */
	private short sequenceNumber;
	/**
	 * Starts as a space until setDbFlag is called.
	 */
	private char dbFlag = ' ';

	public CharacteristicsTemplateLine() {
		super();
	}

	public CharacteristicsTemplateLine(long id) {
		super(id);
	}

	public CharacteristicsTemplate getCharacteristicsTemplate() {
		return characteristicsTemplate;
	}

	public void setCharacteristicsTemplate(CharacteristicsTemplate characteristicsTemplate) {
		this.characteristicsTemplate = characteristicsTemplate;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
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
