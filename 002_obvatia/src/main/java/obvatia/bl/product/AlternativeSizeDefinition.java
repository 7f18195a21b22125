/*
 * Holds one pairing of a size definition with another size definition, plus a sequence number and
 * a one-character flag, as a mutable bean. Each setter stores the value as given and each getter
 * returns it, with no checks between fields.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Alternative Size Definition business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class AlternativeSizeDefinition extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here stops this and sizedefinition from referring to the same object.
	 */
	private SizeDefinition alternativesizedefinition;
	/**
	 * Defaults to the char zero when never set.
	 */
	private char dbFlag;
	/**
	 * A short, so values run from -32768 to 32767; defaults to 0 when never set.
	 */
	private short sequenceNumber;
	private SizeDefinition sizedefinition;

	public AlternativeSizeDefinition() {
		super();
	}

	public AlternativeSizeDefinition(long id) {
		super(id);
	}

	public SizeDefinition getAlternativesizedefinition() {
		return alternativesizedefinition;
	}

	public void setAlternativesizedefinition(SizeDefinition alternativesizedefinition) {
		this.alternativesizedefinition = alternativesizedefinition;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public SizeDefinition getSizedefinition() {
		return sizedefinition;
	}

	public void setSizedefinition(SizeDefinition sizedefinition) {
		this.sizedefinition = sizedefinition;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
