/*
 * Declares lookups for LabelLayoutEngine as a child persistence delegate: a String code resolved
 * from customer, wearer and size layout ids, and two long values read from a UniqueItemPool item.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayoutEngine;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.exceptions.ServerArchipelException;

public interface IPDLabelLayoutEngine extends obvatia.dal.IPDPOChild<LabelLayoutEngine>
{
	public String getInterfaceCode(long customerId, long wearerId, long sizeLabelLayoutId) throws ServerArchipelException;	
	public long getORSLabelLayoutID(UniqueItemPool orsItem, ProductListPerCustomer productSpec) throws ServerArchipelException;
	public long getORSCustomer( UniqueItemPool orsItem ) throws ServerArchipelException;	
}
