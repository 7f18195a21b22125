package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back order wol of the garment module, with the values its persistence delegate loads and stores.
 */
public class BackOrderWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public BackOrderWOL() {
		super();
	}

	public BackOrderWOL(long id) {
		super(id);
	}

}
