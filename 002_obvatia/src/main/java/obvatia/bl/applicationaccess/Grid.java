package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Grid as loaded and stored by its persistence delegate.
 */
public class Grid extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * There are no own fields, so this holds only the inherited identity.
	 */
	public Grid() {
		super();
	}

	public Grid(long id) {
		super(id);
	}


}
