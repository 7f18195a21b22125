/*
 * Child persistence delegate contract for Machine, adding nothing to IPDPOChild.
 */
package obvatia.dal.product;

import obvatia.bl.product.Machine;
import obvatia.dal.IPDPOChild;

public interface IPDMachine  extends IPDPOChild<Machine>{

}
