package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Budget unit of the garment module, with the values its persistence delegate loads and stores.
 */
public class BudgetUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * No fields of its own beyond the ID.
	 */
	public BudgetUnit() {
		super();
	}

	public BudgetUnit(long id) {
		super(id);
	}

}
