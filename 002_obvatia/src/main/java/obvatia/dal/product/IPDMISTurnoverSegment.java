package obvatia.dal.product;

import obvatia.bl.product.MISTurnoverSegment;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for mis turnover segment objects, implemented by PDMISTurnoverSegment; database failures surface as ServerArchipelException.
 */
public interface IPDMISTurnoverSegment extends IPersistenceDelegate<MISTurnoverSegment> {
}
