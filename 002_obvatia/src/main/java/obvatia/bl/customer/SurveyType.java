package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Survey type of the customer data, as loaded and stored by its persistence delegate.
 */
public class SurveyType extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Has no fields of its own beyond those of PersistentObject.
	 */
	public SurveyType() {
		super();
	}

	public SurveyType(long id) {
		super(id);
	}
}
