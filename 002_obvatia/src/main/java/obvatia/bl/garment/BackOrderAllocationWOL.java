package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back order allocation wol of the garment module, with the values its persistence delegate loads and stores.
 */
public class BackOrderAllocationWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public BackOrderAllocationWOL() {
		super();
	}

	public BackOrderAllocationWOL(long id) {
		super(id);
	}

}
