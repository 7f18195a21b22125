package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for WearerEmploymentLink; the methods report database failures as ServerArchipelException.
 */
public interface IPDWearerEmploymentLink extends IPersistenceDelegate<WearerEmploymentLink> {

	/**
	 * Returns void, so whatever is loaded reaches the caller through the given object rather than
	 * a return value.
	 */
	public void loadRelatedInfoForInvoice(WearerEmployment wEmployment) throws ServerArchipelException;
}
