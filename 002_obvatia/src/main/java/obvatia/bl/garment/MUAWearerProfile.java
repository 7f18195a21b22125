package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * MUA wearer profile of the garment module, with the values its persistence delegate loads and stores.
 */
public class MUAWearerProfile extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public MUAWearerProfile() {
		super();
	}

	public MUAWearerProfile(long id) {
		super(id);
	}

}
