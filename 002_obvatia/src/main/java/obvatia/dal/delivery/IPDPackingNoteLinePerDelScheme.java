/*
 * Declares the persistence contract for PackingNoteLinePerDelScheme through IPDPOChild, adding one
 * existence check keyed by packingNoteLineId and podetailId.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPackingNoteLinePerDelScheme extends IPDPOChild<PackingNoteLinePerDelScheme> {
	
	boolean existsPackingNoteLinePerDelivScheme(long packingNoteLineId, long podetailId) throws ServerArchipelException;


}
