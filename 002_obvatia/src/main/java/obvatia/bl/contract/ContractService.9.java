package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractBillingComments;
import obvatia.dal.contract.IPDContractComponentBgProtection;
import obvatia.dal.contract.IPDContractComponentBilling;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentGrmSettings;
import obvatia.dal.contract.IPDContractComponentMisc;
import obvatia.dal.contract.IPDContractComponentPayment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDPlantsPerRSContract;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDContractPriceList pdContractPriceList;
	private IPDContractProduct pdContractProduct;
	private IPDContractDiscountList pdContractDiscountList;
	private IPDContractCustomer pdContractCustomer;
	private IPDContractProductMiscellaneous pdContractProductMiscellaneous;
	private IPDAddress pdAddress;
	private IPDStatus pdStatus;
	private IPDContract pdContract;
	private IPDPlantsPerRSContract pdPlantsPerRSContract;
	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;
	private IPDContractComponentPayment pdContractComponentPayment;
	private IPDContractComponentBilling pdContractComponentBilling;
	private IPDContractBillingComments pdContractBillingComments;
	private IPDContractComponentBgProtection pdContractComponentBgProtection;
	private IPDContractComponentMisc pdContractComponentMisc;
	private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private IPDContractPrice pdContractPrice;

	protected void copyPrimaryContractAttributes(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		// Every component is built from the primary before anything is created, so a failed load
		// only leaves that one component out.
		ContractComponentGrmCharges grmCharges = buildSecondaryGrmCharges(secondaryContractID, primaryContractID);
		ContractComponentGrmSettings grmSettings = buildSecondaryGrmSettings(secondaryContractID, primaryContractID);
		ContractComponentBilling billing = buildSecondaryBilling(secondaryContractID, primaryContractID);
		ContractComponentPayment payment = buildSecondaryPayment(secondaryContractID, primaryContractID);
		ContractComponentMisc misc = buildSecondaryMisc(secondaryContractID, primaryContractID);
		ContractComponentBgProtection bgProtection = buildSecondaryBgProtection(secondaryContractID, primaryContractID);
		ArrayList<ContractBillingComments> billingComments = buildSecondaryBillingComments(secondaryContractID, primaryContractID);

		if (grmCharges != null) {
			pdContractComponentGrmCharges.create(grmCharges);
			// The general prep charge price valid today is copied to the secondary together with
			// the GRM charges. No price is copied when the primary has no GRM charges.
			ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(primaryContractID, new Date(System.currentTimeMillis()),
					ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
			if (grmChargePrice != null) {
				grmChargePrice.setContract(new Contract(secondaryContractID));
				pdContractPrice.create(grmChargePrice);
			}
		}
		if (grmSettings != null) {
			pdContractComponentGrmSettings.create(grmSettings);
		}
		if (billing != null) {
			pdContractComponentBilling.create(billing);
		}
		if (payment != null) {
			pdContractComponentPayment.create(payment);
		}
		if (misc != null) {
			pdContractComponentMisc.create(misc);
		}
		if (bgProtection != null) {
			pdContractComponentBgProtection.create(bgProtection);
		}
		if (billingComments != null) {
			for (ContractBillingComments b : billingComments) {
				// A failure on one comment is handled and the loop carries on, so the other
				// comments are still created.
				try {
					pdContractBillingComments.create(b);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	protected ContractComponentBgProtection buildSecondaryBgProtection(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		// Loads the primary's component and then moves it to the secondary's ID. Any failure while
		// loading, including no data, returns null, which tells the caller to skip this component.
		ContractComponentBgProtection bgProtection = new ContractComponentBgProtection(primaryContractID);

		try {
			pdContractComponentBgProtection.loadInfo(bgProtection);
			bgProtection.setID(secondaryContractID);
		} catch (Exception ex) {
			bgProtection = null;
		}

		return bgProtection;
	}

	protected ContractComponentMisc buildSecondaryMisc(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentMisc misc = new ContractComponentMisc(primaryContractID);

		try {
			pdContractComponentMisc.loadInfo(misc);
			misc.setID(secondaryContractID);
		} catch (Exception ex) {
			misc = null;
		}

		return misc;
	}

	protected ContractComponentPayment buildSecondaryPayment(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentPayment payment = new ContractComponentPayment(primaryContractID);

		try {
			pdContractComponentPayment.loadInfo(payment);
			payment.setID(secondaryContractID);
		} catch (Exception ex) {
			payment = null;
		}

		return payment;
	}

	protected ContractComponentBilling buildSecondaryBilling(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentBilling billing = new ContractComponentBilling(primaryContractID);

		try {
			pdContractComponentBilling.loadInfo(billing);
			billing.setID(secondaryContractID);
		} catch (Exception ex) {
			billing = null;
		}

		return billing;
	}

	protected ContractComponentGrmSettings buildSecondaryGrmSettings(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmSettings grmSettings = new ContractComponentGrmSettings(primaryContractID);

		try {
			pdContractComponentGrmSettings.loadInfo(grmSettings);
			grmSettings.setID(secondaryContractID);
		} catch (Exception ex) {
			grmSettings = null;
		}

		return grmSettings;
	}

	protected ContractComponentGrmCharges buildSecondaryGrmCharges(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmCharges grmCharges = new ContractComponentGrmCharges(primaryContractID);

		try {
			// The budget protection part is cleared after loading, so the copied charges do not
			// carry the primary's budget protection; that component is copied separately by
			// buildSecondaryBgProtection.
			pdContractComponentGrmCharges.loadInfo(grmCharges, false);
			grmCharges.setBudgetProtectionComponent(null);
			grmCharges.setID(secondaryContractID);
		} catch (Exception ex) {
			grmCharges = null;
		}
		return grmCharges;
	}

	protected ArrayList<ContractBillingComments> buildSecondaryBillingComments(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ArrayList<ContractBillingComments> billingCommentsList = new ArrayList<ContractBillingComments>();
		try {
			// On any failure null is returned instead of an empty list, and the caller then
			// creates no comments.
			billingCommentsList = pdContractBillingComments.getContractBillingCommentsForContractID(primaryContractID);
			billingCommentsList.stream().forEach(b -> b.setContract(new Contract(secondaryContractID)));
		} catch (Exception ex) {
			billingCommentsList = null;
		}
		return billingCommentsList;
	}

	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID,
			long chainID, String customerName, long customerNumber) throws ServerArchipelException {
		int contractCategory = pdContract.getContractCategory(contractID);
		// Category 3 and category 1 use different lookups. Any other category returns null, not an
		// empty list.
		if (contractCategory == 3) {
			return pdContractCustomer.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID, nationalAccountID, chainID, customerName,
					customerNumber);
		} else if (contractCategory == 1) {
			return pdContractCustomer.getAvailableCustomersForAddingToSecondaryContract(contractID, currencyID, nationalAccountID, chainID, customerName,
					customerNumber);
		}
		return null;
	}

	protected void linkSecondaryToPrimary(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractPrimaryToSecLink link = new ContractPrimaryToSecLink(secondaryContractID);
		link.setPrimaryContractID(primaryContractID);
		pdContractPrimaryToSecLink.create(link);
	
	}

	public void terminateContractReferences(Contract contract) throws ServerArchipelException
	{
			terminateOneContractReferences(contract);

			// For category 3 the same termination is repeated for every linked secondary contract,
			// each loaded fresh.
			if (contract.getCategory() == 3) {
				List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
				for (long secondaryContractId : secondaryContractIdList) {
					Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
					terminateOneContractReferences(secondaryContract);
				}
			}
	}
	
	public void terminateOneContractReferences(Contract contract) throws ServerArchipelException
	{
		pdContract.endContractPriceList(contract);
		pdContract.updateGeneralPriceListWhenContractPriceListEnded(contract);
		pdContract.endContractCustomers(contract);
		pdContract.endContractAmendments(contract);
		pdContract.endPriceListPerCustomers(contract);
	}

	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException
	{
		if (contract.getAddress() != null) {
			// An ID of -1 marks a new address that has to be created instead of stored.
			if (contract.getAddress().getID() == -1l) {
				pdAddress.create(contract.getAddress());
			} else {
				pdAddress.store(contract.getAddress());
			}
		}
		// A status without a positive ID is resolved through its unique index before the contract
		// is stored.
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}
		pdContract.store(contract);
	
		// References are ended only when the termination date is not the maximum date.
		if(ABSUtil.compareSQLDates(contract.getTerminationDate(), ABSUtil.getABSMaxDate()) != 0){
			terminateContractReferences(contract);
		}
		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		}
	
		// Check if secondary contract is changed to another primary contract
		if (contract.getCategory() == 1) {
			// The secondary's components are rebuilt only when its stored primary differs from the
			// one now set on the contract. Each remove tolerates missing data, so components that
			// were never copied do not stop the rebuild.
			Contract primaryContract = pdContractPrimaryToSecLink.getPrimaryContract(contract.getID());
			if(primaryContract != null && primaryContract.getID() != contract.getPrimaryContractID()) {
				try {
					pdContractComponentGrmCharges.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				
				ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(contract.getID(), new Date(System.currentTimeMillis()),
						ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
				if (grmChargePrice != null) {
					try {
						pdContractPrice.remove(grmChargePrice.getID());
					} catch (NoDataFoundException e) {
						// nothing to do
					}
				}
					
				try {
					pdContractComponentGrmSettings.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentBilling.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentPayment.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentMisc.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentBgProtection.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
						
				// Copying must come after the removes so that the secondary ends up with exactly
				// the new primary's components. The old link is removed before the new one is
				// created.
				copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());		
				// remove link
				pdContractPrimaryToSecLink.remove(contract.getID());
				// create link with the new primary
				linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
			}
		}
	}


	/**
	 * Stores the component for the given contract, then pushes the same values to every secondary
	 * linked to that ID. The component object itself is reused for each secondary.
	 */
	public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
		genericStore(component);
		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePricePrimary = (ContractPrice) pdContractPrice.getActualPrice(component.getID(), Date.valueOf(LocalDate.now()),
						ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
				if (grmChargePricePrimary != null) {
					ContractPrice grmChargePriceSecondary = (ContractPrice) pdContractPrice.getActualPrice(secondaryContractID,
							grmChargePricePrimary.getStartDate(), ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE,
							ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
					// A new price row is created when the secondary has no price at the primary's
					// start date or its start date differs; otherwise the secondary's row is
					// updated in place.
					if (grmChargePriceSecondary == null
							|| ABSUtil.compareSQLDates(grmChargePricePrimary.getStartDate(), grmChargePriceSecondary.getStartDate()) != 0) {
						grmChargePricePrimary.setContract(new Contract(secondaryContractID));
						pdContractPrice.create(grmChargePricePrimary);
					} else {
						grmChargePriceSecondary.setPrice(grmChargePricePrimary.getPrice());
						Date priceStartDate = grmChargePricePrimary.getStartDate();
						try {
							// The later of the two start dates is kept. If the comparison throws,
							// the primary's start date is used.
							priceStartDate = ABSUtil.getMaxDate(priceStartDate, grmChargePriceSecondary.getStartDate());
						} catch (Exception e) {
							// nothing to do
						}
						grmChargePriceSecondary.setStartDate(priceStartDate);
						pdContractPrice.store(grmChargePriceSecondary);
					}
				}
				// From here on the component carries the secondary ID, and each later pass
				// overwrites it, so after the loop it no longer holds the primary's ID.
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);
					try {
						// The budget protection row of the secondary is locked and its timestamp
						// and user are taken for the store; if no row exists, the component is
						// flagged 'I' so the store inserts it.
						POUpdateInfo poui = pdContractComponentBgProtection.lockAndGetUpdateInfo(cbg);
						if (poui != null) {
							cbg.setTimestamp(poui.getTimestamp());
							cbg.setSystemUserID(poui.getSystemUserID());
						}
					} catch (NoDataFoundException e) {
						cbg.setDbFlag('I');
					}
				}
			} else {
				component.setID(secondaryContractID);
			}

			// The loaded timestamp is copied onto the component before storing, so the store runs
			// against the secondary row's current timestamp and not the primary's.
			PersistentObject tempComponent = genericLoadInfo(component.getID(), component.getClass());
			component.setTimestamp(tempComponent.getTimestamp());
			genericStore(component);
		}
	}

	/**
	 * Creates the component and then creates a copy for every linked secondary. The GRM charge
	 * price valid today is copied along with it.
	 */
	public void createContractComponents(PersistentObject component) throws ServerArchipelException {
		genericCreate(component);

		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(component.getID(), new Date(System.currentTimeMillis()),
						ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
				if (grmChargePrice != null) {
					grmChargePrice.setContract(new Contract(secondaryContractID));
					pdContractPrice.create(grmChargePrice);
				}
				// The ID is switched before genericCreate, so each pass creates the row under the
				// secondary's ID.
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);
				}
			} else {
				component.setID(secondaryContractID);
			}
			genericCreate(component);
		}
	}

	/**
	 * Returns null when there are no criteria or no "contract" condition. The condition is removed
	 * from the criteria that were passed in, so the caller's object is changed.
	 */
	public ArrayList<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null && !sc.getConditions().isEmpty()) {
			SelectionCriteria.ConditionObject co = null;
			long id = -1l;
			co = sc.getConditionForField("contract");
			if (co != null) {
				// The condition value has to be a Long; any other type fails the cast.
				id = (Long) co.value;
				sc.removeCondition(co);
			}
			if (id == -1l) {
				return null;
			}
			ArrayList<ContractDTO> c = new ArrayList<ContractDTO>();
			ArrayList<Long> ids = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
			for (Long id1 : ids) {
				c.add(pdContract.getContractMinimalInfo(id1));
			}
			return c;
		}
		return null;
	}
	
	public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID,
			long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
		
		terminateOneContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
		
		// Secondaries are terminated with the same dates, reasons and flag as the primary, one
		// after another.
		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
			for (long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
				terminateOneContract(pl, secondaryContract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
			}
		}
	}
	public void terminateOneContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID,
			long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		// Progress messages are read from this resource bundle; each step sends a start message
		// and an end message.
		ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			// update the Contract Customers
			proxyPL.setNoOfUnitsBar(3);
			proxyPL.setMessage(res.getString("msgStartUpdateCC"));
			pdContractCustomer.updateContractCustomersForTerminatedContract(contract.getID(), newTerminationDateLong);
			proxyPL.setMessage(res.getString("msgEndUpdateCC"));
			proxyPL.incrementBar();

			// update the Contract Price Lists
			proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
			// The current end date is passed along with the new termination date, so price lists
			// can be adjusted relative to it.
			pdContractPriceList.updateContractPriceListsForTerminatedContract(contract, ABSUtil.fromDateToLong(contract.getEndDate()),
					newTerminationDateLong, shouldTerminateComponents);

			proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
			proxyPL.incrementBar();

			// update the Contract Products and Contract Products Misc
			proxyPL.setMessage(res.getString("msgStartUpdateCP"));
			pdContractProduct.updateContractProductsForTerminatedContract(contract, newTerminationDateLong);
			//update dates of contract products misc
			pdContractProductMiscellaneous.updateContractProductsMiscForTerminatedContract(contract, newTerminationDateLong, lostReasonCodeID,
					lostCompetitorID);
			
			proxyPL.setMessage(res.getString("msgEndUpdateCP"));
			proxyPL.incrementBar();
			
			//update the Contract Discount Lists
			proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
			pdContractDiscountList.updateContractDiscountListsForTerminatedContract(contract, newTerminationDateLong);
			proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
			proxyPL.incrementBar();

			// update the Contract
			proxyPL.setMessage(res.getString("msgStartUpdateContract"));
			// The contract row itself is updated last, after all of its dependent records.
			pdContract.updateTerminatedContract(contract.getID(), ABSUtil.fromDateToLong(contract.getStartDate()), lostReasonCodeID, lostCompetitorID,
					newTerminationDateLong);
			proxyPL.setMessage(res.getString("msgEndUpdateContract"));
			proxyPL.incrementBar();
			
		} catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				// The progress process is always ended, whether or not an error occurred.
				proxyPL.endProcess(getSession());
			}
		}
	}

}
