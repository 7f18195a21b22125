package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Workstation plcconfig as loaded and stored by its persistence delegate.
 */
public class WorkstationPLCConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public WorkstationPLCConfig() {
		super();
	}

	public WorkstationPLCConfig(long id) {
		super(id);
	}


}
