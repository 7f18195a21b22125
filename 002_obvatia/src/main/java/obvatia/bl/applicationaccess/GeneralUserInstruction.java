package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * General user instruction as loaded and stored by its persistence delegate.
 */
public class GeneralUserInstruction extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * There are no own fields, so this holds only the inherited identity.
	 */
	public GeneralUserInstruction() {
		super();
	}

	public GeneralUserInstruction(long id) {
		super(id);
	}


}
