/*
 * Child persistence delegate contract for BusinessUnitsPerColor, declaring no methods beyond those
 * of IPDPOChild.
 */
package obvatia.dal.product;

import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.dal.IPDPOChild;

public interface IPDBusinessUnitsPerColor  extends IPDPOChild<BusinessUnitsPerColor>{

}
