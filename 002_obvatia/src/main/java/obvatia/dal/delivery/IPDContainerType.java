/*
 * Binds IPersistenceDelegate to ContainerType and adds no methods of its own.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContainerType extends IPersistenceDelegate<ContainerType> {

}
