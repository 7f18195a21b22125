package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Treatments Per Subcontractor business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class TreatmentsPerSubcontractor extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as a bare id, not a reference, so no supplier object comes with it. The value is 0
	 * until it is set.
	 */
	private long subcontractorID;

	/**
	 * The value is not interpreted in this class.
	 */
	private char dbFlag;

	public TreatmentsPerSubcontractor() {
		super();
	}

	public TreatmentsPerSubcontractor(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** Id of the subcontractor (supplier) that carries out the treatment; the object's id is the treatment type. */
	public long getSubcontractorID() {
		return subcontractorID;
	}

	public void setSubcontractorID(long subcontractorID) {
		this.subcontractorID = subcontractorID;
	}
}
