package obvatia.dal.ors;

import obvatia.bl.ors.PackContentsAlternative;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate of the alternatives of the contents of a pack product (child of the pack product).
 */
public interface IPDPackContentsAlternative extends IPDPOChild<PackContentsAlternative> {

}
