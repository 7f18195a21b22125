package obvatia.dal.product;

import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for registration units (the unit a product or weighing category is
 * counted in, with the number of decimals of its quantities). The generic load of a product
 * reaches it through its registration unit.
 */
public interface IPDRegistrationUnit extends IPersistenceDelegate<RegistrationUnit> {
}
