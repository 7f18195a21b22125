package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Treatments Per Subcontractor business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class TreatmentsPerSubcontractor extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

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
}
