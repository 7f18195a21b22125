/*
 * Binds the IPDPOChild contract to ResValSchemeDefinition and declares nothing further.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.dal.IPDPOChild;

public interface IPDResValSchemeDefinition extends IPDPOChild<ResValSchemeDefinition> {

}
