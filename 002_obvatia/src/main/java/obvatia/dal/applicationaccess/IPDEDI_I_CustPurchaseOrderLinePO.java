package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EDI_I_CustPurchaseOrderLinePO;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the edi_i_cust purchase order line po records.
 */
public interface IPDEDI_I_CustPurchaseOrderLinePO extends IPersistenceDelegate<EDI_I_CustPurchaseOrderLinePO> {


}
