package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back order wole of the garment module, with the values its persistence delegate loads and stores.
 */
public class BackOrderWOLE extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public BackOrderWOLE() {
		super();
	}

	public BackOrderWOLE(long id) {
		super(id);
	}

}
