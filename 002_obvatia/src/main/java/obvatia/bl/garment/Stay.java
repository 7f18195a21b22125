/*
 * Carries one stay record: a type, a number, a factory description, a rag-in-batch switch and a
 * location, on top of the fields inherited from PersistentObjectDesc.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Stay of the garment module, stored in table STAY by PDStay.
 */
public class Stay extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Short code with no checked range; 0 until set.
	 */
	private short stayType;
	private int stayNr;
	private String factoryDescription;
	private boolean includedRagInBatch;
	/**
	 * Short here although stayNr is an int, so a location above 32767 does not fit.
	 */
	private short location;

	public Stay() {
		super();
	}

	public Stay(long id) {
		super(id);
	}

	public short getStayType() {
		return stayType;
	}

	public void setStayType(short stayType) {
		this.stayType = stayType;
	}

	public int getStayNr() {
		return stayNr;
	}

	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public boolean isIncludedRagInBatch() {
		return includedRagInBatch;
	}

	public void setIncludedRagInBatch(boolean includedRagInBatch) {
		this.includedRagInBatch = includedRagInBatch;
	}

	public short getLocation() {
		return location;
	}

	public void setLocation(short location) {
		this.location = location;
	}

}
