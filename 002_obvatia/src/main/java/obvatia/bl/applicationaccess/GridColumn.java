package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Grid column as loaded and stored by its persistence delegate.
 */
public class GridColumn extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * There are no own fields, so this holds only the inherited identity.
	 */
	public GridColumn() {
		super();
	}

	public GridColumn(long id) {
		super(id);
	}


}
