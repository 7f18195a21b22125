package obvatia.bl.invgen.cust;

/**
 * Names of the lists a client invoice generator collects for one client.
 */
public enum ClientCollection {
	/**
	 * The order of the constants fixes their ordinal values, so add new names at the end where
	 * ordinals are used.
	 */
	CLIENTDELIVERYNOTES,
	CLIENTDELIVERYNOTELINES,
	CLIENTDELIVERYNOTESPECIALCHARGE,
	PRINTQUEUERESIDENTIAL,
	SPECIALCHARGEPERINVCATEGORY
}
