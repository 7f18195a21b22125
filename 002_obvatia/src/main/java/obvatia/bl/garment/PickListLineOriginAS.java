/*
 * Counterpart of PickListLineOrigin for PickListLineAS: it ties such a line to a base line given
 * by a type code, table name and link value, with a quantity to pick but no picked quantity.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick list line origin as of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListLineOriginAS extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int baseLineType;
	/**
	 * A table name and a long link rather than an object reference, so the row it names is neither
	 * held nor checked here.
	 */
	private String baseLineTable;
	private long baseLineTableLink;
	/**
	 * Holds the caller's PickListLineAS itself, not a copy.
	 */
	private PickListLineAS pickListLineAS;
	private int qtyToPick;

	public PickListLineOriginAS() {
		super();
	}

	public PickListLineOriginAS(long id) {
		super(id);
	}

	public int getBaseLineType() {
		return baseLineType;
	}

	public void setBaseLineType(int baseLineType) {
		this.baseLineType = baseLineType;
	}

	public String getBaseLineTable() {
		return baseLineTable;
	}

	public void setBaseLineTable(String baseLineTable) {
		this.baseLineTable = baseLineTable;
	}

	public long getBaseLineTableLink() {
		return baseLineTableLink;
	}

	public void setBaseLineTableLink(long baseLineTableLink) {
		this.baseLineTableLink = baseLineTableLink;
	}

	public PickListLineAS getPickListLineAS() {
		return pickListLineAS;
	}

	public void setPickListLineAS(PickListLineAS pickListLineAS) {
		this.pickListLineAS = pickListLineAS;
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

}
