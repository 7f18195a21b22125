package obvatia.bl.contract;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Adds the products of a contract (all or the chosen ones) to the product lists of every active
 * customer of the contract. A customer that already has a product in that size keeps its own
 * line. With copy prices set, the customer also gets the contract price lists it lacks.
 */
@Service
@Scope("prototype")
public class ProcessAddPLPCToContract implements MethodObject {

	private IPDContractCustomer pdContractCustomer;
	private IPDContractProduct pdContractProduct;
	private IPDCustomer pdCustomer;
	private ContractService contractService;

	private CallbackObject pl;
	private Contract contract;
	private boolean copyPrices;
	/**
	 * COPY_ALL stays in effect until initialize sets another choice.
	 */
	private int rbCopyProductSelected = ProcessAddCustomerToContract.COPY_ALL;
	private ArrayList<Long> contractProductIDs;

	public void initialize(CallbackObject pl, Contract contract, boolean copyPrices, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) {
		this.pl = pl;
		this.contract = contract;
		this.copyPrices = copyPrices;
		this.rbCopyProductSelected = rbCopyProductSelected;
		this.contractProductIDs = contractProductIDs;
	}

	/**
	 * Runs over the active customers of the contract, one unit of the progress bar per customer.
	 * A customer that fails is reported and logged; the others are still done.
	 */
	public void doProcess() throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContractComponents_Res");
		// Without a callback, a proxy is still built so the progress calls below can be made
		// either way.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : new ProxyCallbackProgressListener();
		try {
			proxyPL.startProcess();
			// With COPY_NONE nothing is added, but the finally block still ends the process.
			if (rbCopyProductSelected == ProcessAddCustomerToContract.COPY_NONE) {
				return;
			}
			ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getActiveContractCustomerForContractID(contract.getID());
			// A contract without active customers ends here; endProcess still runs in the finally
			// block.
			if (contractCustomers == null || contractCustomers.isEmpty()) {
				return;
			}
			proxyPL.setNoOfUnitsBar(contractCustomers.size());
			ProcessAddCustomerToContract addToCustomer = Main.getBean(ProcessAddCustomerToContract.class);
			// The settings are read once and shared by all customers in the loop.
			addToCustomer.readSystemSettingsAndModules();
			// The ID list is passed on only for COPY_SELECTED; for any other choice null is
			// passed.
			List<Long> selectedIDs = rbCopyProductSelected == ProcessAddCustomerToContract.COPY_SELECTED ? contractProductIDs : null;
			for (ContractCustomer contractCustomer : contractCustomers) {
				try {
					// the active contract customers come with their id and dates only: load the
					// customer and the period of the customer on the contract
					pdContractCustomer.loadInfo(contractCustomer);
					if (contractCustomer.getCustomer() != null) {
						pdCustomer.loadInfo(contractCustomer.getCustomer());
						proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
					}
					// The call goes through self(this) so the REQUIRES_NEW transaction declared on
					// addProductsToOneCustomer applies to each customer. A plain this-call would
					// not pass through the Spring proxy.
					self(this).addProductsToOneCustomer(addToCustomer, contractCustomer, selectedIDs);
				} catch (ProcessCancelledException e) {
					throw e;
				} catch (Exception e) {
					proxyPL.setErrorMessage(e.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(e, "Error adding products of contract " + contract.getID());
				}
				// The bar also moves for a failed customer, so it ends at the number of customers.
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(AppServer.getCurrentSession());
		}
	}

	/**
	 * Adds the contract products to one customer in a transaction of its own.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void addProductsToOneCustomer(ProcessAddCustomerToContract addToCustomer, ContractCustomer contractCustomer, List<Long> selectedIDs)
			throws ServerArchipelException {
		Map<ContractProduct, List<ContractProduct>> contractProducts = pdContractProduct.getContractProductsForCopyPLPC(contract.getID(),
				contractCustomer.getStartDateCustomerContract(), contractCustomer.getEndDateCustomerContract(), selectedIDs, false,
				contractCustomer.getID());
		// A null map means there is nothing to add for this customer.
		if (contractProducts == null) {
			return;
		}
		for (Map.Entry<ContractProduct, List<ContractProduct>> entry : contractProducts.entrySet()) {
			// With copyPrices, the missing price lists of a product are copied before its customer
			// product line is created.
			if (copyPrices) {
				addToCustomer.copyListIfNecessary(entry.getKey(), addToCustomer, contractCustomer, entry.getValue(), contractService);
			}
			addToCustomer.createAndInsertToDBProductListPerCustomer(entry.getKey(), entry.getValue(), contractCustomer);
		}
	}
}
