package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.AbsTransactional;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Residential items (PWB) manager. The work is done by the PWB service and the persistence
 * delegates of the residential objects. Its calls join the caller's transaction or, for a client
 * call, open one of their own (the class-level default).
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	/**
	 * Transient, so it is not part of the serialized state of the manager.
	 */
	private transient IPDResidentialItemScan pdResidentialItemScan;

	/**
	 * Only forwards to the PWB service; the transaction comes from the class-level annotation.
	 */
	public @Override BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException {
		return pwbService.calculateBusinessUnitForPrintingLabels(customer, product);
	}

	public @Override ArrayList<String> getOutscanWorkstationsCodes(long clientDeliveryNoteID) throws ServerArchipelException {
		ArrayList<String> codes = pdResidentialItemScan.getOutscanWorkstationsCodes(clientDeliveryNoteID);
		// A null from the persistence delegate becomes an empty list, so callers never receive
		// null.
		return codes == null ? new ArrayList<String>() : codes;
	}
}
