package obvatia.bl.garment;

import obvatia.exceptions.ServerArchipelException;

/**
 * Exchanges product data with the lean lift (vertical storage) system.
 */
public interface ILeanLiftProcedures {

	/**
	 * Exports products to the lean lift; any failure comes back as a ServerArchipelException.
	 */
	public void exportProducts(boolean hasKARDEXSHUTTLE) throws ServerArchipelException;
}
