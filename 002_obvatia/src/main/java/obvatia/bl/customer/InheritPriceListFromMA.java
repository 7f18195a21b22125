package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Passes a change of a master account's price list on to its customers that inherit the master
 * account's price lists (CUSTOMER.INHERITMAPRICELIST). Runs in the caller's transaction; the
 * progress is reported to the client's callback object.
 */
@Service
@Scope(value = "prototype")
public class InheritPriceListFromMA implements InheritPriceListFromMAInterface {

	/**
	 * Runs the steps in the order delete, update, add, each only when its flag is set. All three
	 * flags may be set in one call. With none set, only the progress is started and ended.
	 */
	@Override
	public void inheritPriceListMA(boolean add, boolean update, boolean delete, CallbackObject callback,
			PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {
		// Looked up through Main on each call rather than injected.
		IPDPriceListPerCustomer pdPriceListPerCustomer = Main.getBean(IPDPriceListPerCustomer.class);
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callback);
		try {
			proxyPL.startProcess();
			if (delete) {
				// the deleted line is the one before the change when the client gives it
				pdPriceListPerCustomer.deletePriceListOfMA(null, null, proxyPL, plpcOld != null ? plpcOld : plpc);
			}
			if (update) {
				// plpcOld is passed as given, even when it is null.
				pdPriceListPerCustomer.updatePriceListOfMA(null, null, proxyPL, plpcOld, plpc);
			}
			if (add) {
				pdPriceListPerCustomer.addPriceListOfMA(null, null, proxyPL, plpc);
			}
		} finally {
			// Kept in finally so the client's progress is ended even when a step throws.
			proxyPL.endProcess();
		}
	}
}
