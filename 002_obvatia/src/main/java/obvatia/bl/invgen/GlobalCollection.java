package obvatia.bl.invgen;

/**
 * Names of the lists an invoice generator collects once per input object (see
 * AbstractInvoiceGenerator.getInitialGlobalCollection).
 */
public enum GlobalCollection {
	/** route stops of the route control at customers to invoice */
	ROUTESTOP
}
