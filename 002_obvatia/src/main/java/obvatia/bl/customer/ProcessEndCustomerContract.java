/*
 * Ends one customer's participation in a contract as of a given date. When the contract customer
 * starts on or after that date, it is removed, and its price-list-per-customer rows and
 * contract-PO-customer rows are removed too. Otherwise the end date is set on all three.
 * initialize must be called before doProcess, because doProcess reads the contract customer,
 * callback and date it stores. Progress goes through a proxy on the callback with five bar steps,
 * one after each stage.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessEndCustomerContract implements MethodObject
{
	private IPDContractCustomer pdContractCustomer;
	private IPDContractPriceList pdContractPriceList;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDContractPOCustomer pdContractPOCustomer;

	private ContractCustomer contractCustomer = null;
	private CallbackObject pl = null;
	/**
	 * Epoch-based long, changed to an SQL date with ABSUtil.fromLongToDate wherever a date is
	 * needed.
	 */
	private long endDateLong = -1;

	public void initialize(CallbackObject pl, ContractCustomer contractCustomer, long endDateLong)
	{
		this.pl = pl;
		this.contractCustomer = contractCustomer;
		this.endDateLong = endDateLong;
	}

	public void doProcess() throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerEnd_Res");

		if (pl != null)
			proxyPL = new ProxyCallbackProgressListener(pl);

		try
		{
			if (proxyPL != null)
				proxyPL.startProcess();
			// Five units match the five incrementBar calls: contract customer, price list
			// retrieval, price list loop, purchase order retrieval and purchase order loop.
			proxyPL.setNoOfUnitsBar(5);

			// if the contract customer starts on or after the end date, it will be deleted
			boolean shouldDelete = false;
			if (ABSUtil.compareSQLDates(contractCustomer.getStartDateCustomerContract(), ABSUtil.fromLongToDate(endDateLong)) >= 0)
				shouldDelete = true;

			// contractCustomer
			if (shouldDelete)
			{
				proxyPL.setMessage(res.getString("removeCC"));
				pdContractCustomer.remove(contractCustomer.getID());
				proxyPL.incrementBar();
			}
			else
			{
				proxyPL.setMessage(res.getString("updateCC"));
				// A fresh object carries only the ID and the new end date, and that is what
				// updateEndDateOnCustContract receives.
				ContractCustomer cc = new ContractCustomer(contractCustomer.getID());
				cc.setEndDateCustomerContract(ABSUtil.fromLongToDate(endDateLong));
				pdContractCustomer.updateEndDateOnCustContract(cc);
				proxyPL.incrementBar();
			}

			// contractPriceLists
			proxyPL.setMessage(res.getString("retrieveCPL"));
			// Selected by contract ID and end date. The customer is narrowed only in the
			// per-price-list calls below, through the customer ID.
			ArrayList<ContractPriceList> contractPriceLists = pdContractPriceList.getActiveContractCustomerForContractID(contractCustomer.getContract().getID(), endDateLong);
			proxyPL.incrementBar();

			proxyPL.setMessage(shouldDelete ? res.getString("removeCPL") : res.getString("updateCPL"));
			// One message before the loop and one increment after it, so the bar moves once
			// whether the list has zero or many entries.
			for(ContractPriceList cpl: contractPriceLists)
			{
				if(shouldDelete)
					pdPriceListPerCustomer.removePriceListPerCustomerForCPLAndCustomer(cpl, contractCustomer.getCustomer().getID(), endDateLong);
				else
					pdPriceListPerCustomer.updatePriceListPerCustomerForCPLAndCustomer(cpl, contractCustomer.getCustomer().getID(), endDateLong);
			}
			proxyPL.incrementBar();

			// contractPurchaseOrders
			proxyPL.setMessage(res.getString("retrieveCPO"));
			ArrayList<ContractPurchaseOrder> contractPurchaseOrders = pdContractPurchaseOrder.getAllCPOForContractIDAndEndDate(contractCustomer.getContract().getID(), endDateLong);
			proxyPL.incrementBar();

			proxyPL.setMessage(shouldDelete ? res.getString("removeCPO") : res.getString("updateCPO"));
			for(ContractPurchaseOrder cpo: contractPurchaseOrders)
			{
				// Rows are matched by purchase order ID, contract customer ID and end date.
				if(shouldDelete)
					pdContractPOCustomer.removeCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(cpo.getID(), contractCustomer.getID(), endDateLong);
				else
					pdContractPOCustomer.updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(cpo.getID(), contractCustomer.getID(), endDateLong);
			}
			proxyPL.incrementBar();
		}
		catch (ProcessCancelledException e)
		{
			// Only cancellation is caught here: its message is shown and then handled. Other
			// ServerArchipelExceptions propagate after the finally block.
			if (proxyPL != null)
				proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// endProcess runs on success, cancellation and failure, using the current session.
			if (proxyPL != null)
				proxyPL.endProcess(AppServer.getCurrentSession());
		}
	}

}
