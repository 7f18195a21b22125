/*
 * Declares a child persistence delegate for PickListPickingSequence with one boolean check per
 * pick list line id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListPickingSequence;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPickListPickingSequence extends obvatia.dal.IPDPOChild<PickListPickingSequence>
{
	public boolean existLinesNotConfirmedForPickLine( long pickListLineId ) throws ServerArchipelException;
}
