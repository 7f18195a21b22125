package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * User defined report as loaded and stored by its persistence delegate.
 */
public class UserDefinedReport extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Holds nothing beyond the inherited persistent state.
	 */
	public UserDefinedReport() {
		super();
	}

	public UserDefinedReport(long id) {
		super(id);
	}


}
