package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Res val scheme per PLPC reason code of the customer data, as loaded and stored by its persistence delegate.
 */
public class ResValSchemePerPLPCReasonCode extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public ResValSchemePerPLPCReasonCode() {
		super();
	}

	public ResValSchemePerPLPCReasonCode(long id) {
		super(id);
	}
}
