/*
 * Names a kind of web event by id and description, and offers fixed instances for the event ids
 * listed below.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Web event type as loaded and stored by its persistence delegate.
 */
public class WebEventType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;

	public WebEventType() {
		super();
	}

	/**
	 * The constants are built with this id-only constructor, so their description stays null and
	 * only the id tells them apart.
	 */
	public WebEventType(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	/*
	 * Rows of WEBEVENTTYPE written by the laundry order and SI tag apps.
	 */
	public static final WebEventType LOGIN_LAUNDRY_ORDER = new WebEventType(101L);
	public static final WebEventType CUSTOMER_SELECT_LAUNDRY_ORDER = new WebEventType(102L);
	public static final WebEventType ADD_LAUNDRY_ORDER = new WebEventType(103L);
	public static final WebEventType EDIT_LAUNDRY_ORDER = new WebEventType(104L);
	public static final WebEventType CONFIRM_LAUNDRY_ORDER = new WebEventType(105L);
	public static final WebEventType APP_REVOKE_ORDER = new WebEventType(106L);
	public static final WebEventType APP_REVOKE_FAILED = new WebEventType(107L);
	/**
	 * The ids form two separate blocks, 101 to 107 for the laundry order events and 201 to 202 for
	 * the SI tag mobile events.
	 */
	public static final WebEventType SITAG_MOBILE_LOGIN = new WebEventType(201L);
	public static final WebEventType SITAG_MOBILE_IDCODE_SCAN = new WebEventType(202L);

}
