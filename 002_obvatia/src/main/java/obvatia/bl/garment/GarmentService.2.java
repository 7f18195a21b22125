package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private IPDCostCenter pdCostCenter;
	private IPDLocker pdLocker;
	private IPDWearer pdWearer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDCustomer pdCustomer;
	private IPDUniqueItem pdUniqueItem;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;

	public void cancelWorkOrder(final WorkOrder wo) {
		try {
			updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L);
		} catch (final Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgWork_Order_cannot_be"));
		}
	}

	public void updateWorkOrderExecutedBy(final long woID) throws ServerArchipelException{
		pdWorkOrder.updateWorkOrderExecutedBy(woID);
	}
	/**
	 * Updates the wearer with its locker
	 * 
	 * @param obj
	 * @param bCommitTrans
	 * @param bUpdateWearerInventory
	 *          there some use cases when dateInactive changes, but no inventory
	 *          update has to be done
	 * @param cancelWorkOrders
	 * @param releaseLockers
	 * @param isComingFromPDA
	 * @throws ServerArchipelException
	 */
	public void updateWearerAndLockerOnTrans(final PersistentObject obj, final boolean bCommitTrans, final boolean bUpdateWearerInventory, final boolean cancelWorkOrders, final boolean releaseLockers, final boolean isComingFromPDA) throws ServerArchipelException {
		try {
			Wearer wearer = (Wearer) obj;
			ArrayList empl = wearer.getWearerEmployments();
			ArrayList emplToAdd = null;
			WearerEmployment we;
			WearerEmployment prevWe;
			Locker prevLocker;
			Locker currLocker;
			Locker prevExternalLocker;
			Locker currExternalLocker;
			// per locker, how many connections were already released (+) or taken (-) in this run
			Map<Long, Integer> lockerAvailability = new HashMap<Long, Integer>();
			// Preset so a lookup under a null key yields 0.
			lockerAvailability.put(null, 0);
			if (empl != null && empl.size() > 0) {
				Iterator it = empl.iterator();
				prevWe = null;
				currLocker = prevLocker = currExternalLocker = prevExternalLocker = null;
				while (it.hasNext()) {
					we = (WearerEmployment) it.next();

					// When the inactive date changes, every employment's inventories are reset.
					// Lockers are released only if the wearer becomes inactive and the caller
					// allows it.
					if (wearer.isChangeDateInactive()) {
						// The maximum date means "no inactive date". Comparing to it tells
						// reactivation apart from quitting.
						boolean dateInactiveEmptied = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;

						// Inventories are loaded only if the employment has none attached. A
						// missing or empty result leaves the field null, and the loop below is
						// then skipped.
						if (we.getWearerInventories() == null) {
							ArrayList<WearerInventory> inventories = pdWearerInventory.loadAll(we.getID());
							if(inventories != null && !inventories.isEmpty()) {
								we.setWearerInventories(inventories);
							}
						}

						if (we.getWearerInventories() != null) {
							Iterator it2 = we.getWearerInventories().iterator();
							while (it2.hasNext()) {
								WearerInventory wi = (WearerInventory) it2.next();
								if (dateInactiveEmptied) {
									wi.setIssuedQuit(0);
								} else {
									// On quitting, the quantity to return is the circulating plus
									// free-of-charge quantity. Reactivating resets it to zero.
									wi.setIssuedQuit(wi.getCircInventory() + wi.getFreeOfChargerQty());
								}
							}
						}
						if (!dateInactiveEmptied && releaseLockers) {
							if (wearer.getCustomer().getMainCustomerType() == 3) {

								if (we.getExternalLocker() != null) {
									updateLockerToAvailable(we.getExternalLocker(), lockerAvailability);
									we.setExternalLocker(null);
								}
							}

							if (we.getLocker() != null) {
								updateLockerToAvailable(we.getLocker(), lockerAvailability);
								// Before the locker is dropped, its delivery point is kept on the
								// employment. If the locker has none, the distribution point's
								// delivery point is used instead.
								we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
								if (we.getDeliveryPoint() == null) {
									we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
								}
								we.setLocker(null);
							}

						}
					}

					// Read after the release block above, so a released locker counts as no
					// current locker here.
					currLocker = we.getLocker();
					currExternalLocker = we.getExternalLocker();

					// Only stored employments (ID > 0) have a previous state. New ones are
					// collected in emplToAdd and get no release of an earlier locker.
					if (we.getID() > 0) {
						prevWe = new WearerEmployment(we.getID());
						// Because we need the information for previous Locker field only! in the updateWearerAndLocker procedure
						pdWearerEmployment.loadJustInfo(prevWe);

						prevLocker = prevWe.getLocker();
						prevExternalLocker = prevWe.getExternalLocker();

						// The previous locker is released only when it was removed or replaced.
						// Keeping the same locker leaves the counter untouched before it is marked
						// used again below.
						if (prevLocker != null && (currLocker == null || currLocker.getID() != prevLocker.getID())) {
							updateLockerToAvailable(prevLocker, lockerAvailability);
						}

						if (wearer.getCustomer().getMainCustomerType() == 3) {

							if (prevExternalLocker != null) {
								if (currExternalLocker == null || currExternalLocker.getID() != prevExternalLocker.getID()) {
									// first mark as available the previous locker
									updateLockerToAvailable(prevExternalLocker, lockerAvailability);
									// then mark as used the new locker
									if (currExternalLocker != null) {
										updateLockerToUsed(currExternalLocker, lockerAvailability);
									}
								}
							} else if (currExternalLocker != null && currExternalLocker.getID() > 0) {
								updateLockerToUsed(currExternalLocker, lockerAvailability);
							}

						}

					} else {
						if (emplToAdd == null) {
							emplToAdd = new ArrayList<Object>();
						}
						emplToAdd.add(we);
					}

					if (currLocker != null) {
						if (currLocker.getID() > 0) {
							updateLockerToUsed(currLocker, lockerAvailability);
						} else {
							// A new locker needs a delivery point before it is created. The bank's
							// default for this customer is tried first, then the employment's
							// distribution point.
							if (currLocker.getDeliveryPoint() == null) {
								// if delivery point of the locker bank is not specified, use the
								// default delivery point of the bank
								long id = pdLocker.getBankDeliveryPoint(currLocker.getBank(), wearer.getCustomer().getID());
								if (id > 0) {
									currLocker.setDeliveryPoint(new DeliveryPoint(id));
								} else {
									// then try to use the delivery point
									// of distribution point; it has deliverpoint / translocationnumber specified
									DistributionPoint dp = genericLoad(we.getDistributionPoint().getID(), DistributionPoint.class);
									currLocker.setDeliveryPoint(dp.getDeliveryPoint());
								}
							}
							insertLockerToUsed(currLocker, lockerAvailability);
						}
						we.setLocker(currLocker);
					}

				}
			}
			if (wearer.isChangeDateInactive()) {
				if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0) {
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
				} else {
					// The plant is -1 when the session, business unit or plant is missing.
					Flag flag = AppServer.getInstance().getAutoFlag(8, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
					wearer.setFlag(flag);
					wearer.setFlagStartDate(wearer.getDateInactive());
				}
			}
			// Refreshed from the database before storing the wearer, which may depend on the
			// customer's budget setting.
			wearer.getCustomer().setWearerGarmentsBudget(pdCustomer.isWearerGarmentBudget(wearer.getCustomer().getID()));
			pdWearer.store(wearer);
			if (cancelWorkOrders) {
				ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(wearer.getID());
				Iterator it = wolist.iterator();
				while (it.hasNext()) {
					WorkOrder line = (WorkOrder) it.next();
					updateWorkOrderStatusToCancel(line.getID(), line.getDeliverFrom() == 1L);
				}
			}
			if (wearer.isRemoveResValueFromUI()) {
				pdUniqueItem.updateUIResValInfoForWearer(wearer.getID());
			}

			if (bUpdateWearerInventory) {
				pdWearerInventory.updateWearerInventoriesEndDate(wearer.getID(), wearer.getDateInactive());

				if (!isComingFromPDA && wearer != null && wearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
					pdWearerInventory.attachOrRemoveFlagUniqueItem(null, true, null, wearer);
				}
			}

			// When the caller owns the transaction, it is committed or rolled back here. Otherwise
			// the caller must finish it.
			if (bCommitTrans) {
				Transaction.commit();
			}
		}
		catch (Exception ex) {
			if (bCommitTrans) {
				Transaction.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Marks a locker as available only when the employment being released is the last one still
	 * holding it. The database count of connected employments is reduced by the releases already
	 * counted in this run. Example: 3 connected employments. The first call sees 3-0=3 and the
	 * second sees 3-1=2, so neither frees the locker. The third sees 3-2=1 and sets it available.
	 * The counter ends at 3 either way.
	 */
	private void updateLockerToAvailable(final Locker locker, final Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
		Integer la = lockerAvailability.get(locker.getID());
		if (pdLocker.getNoOfConnectedEmployments(locker.getID()) - (la != null ? la : 0) <= 1) {
			// only the last connected employment sets the locker as available
			pdLocker.loadInfo(locker);
			locker.setLockerStatus((short) 1);
			locker.setConnectedWearerEmp(null);
			pdLocker.store(locker);
		}
		// Counted even when the locker stays in use, so later calls for the same locker see the
		// earlier releases.
		lockerAvailability.put(locker.getID(), (la != null ? la : 0) + 1);
	}

	/**
	 * Always marks the locker as used and lowers its counter by one. A release followed by a take
	 * in the same run therefore cancels out, and a later release needs one more connection to free
	 * it.
	 */
	private void updateLockerToUsed(final Locker locker, final Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
		pdLocker.loadInfo(locker);
		locker.setLockerStatus((short) 2);
		pdLocker.store(locker);
		Integer la = lockerAvailability.get(locker.getID());
		lockerAvailability.put(locker.getID(), (la != null ? la : 0) - 1);
	}

	/**
	 * For lockers with no ID yet. The ID is set from create before the counter is touched, so the
	 * count is keyed by the new ID and not by the unsaved one.
	 */
	private void insertLockerToUsed(final Locker locker, final Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
		//newly added locker
		locker.setLockerStatus((short) 2);
		long id = pdLocker.create(locker);
		locker.setID(id);
		Integer la = lockerAvailability.get(locker.getID());
		lockerAvailability.put(locker.getID(), (la != null ? la : 0) - 1);
	}

	/**
	 * Recalculate reservations for a list of work orders
	 * 
	 * @param pl
	 * @param workOrders
	 * @param directIssue
	 * @param dialogCode
	 */
	public void recalculateReservations(final CallbackObject pl, final ArrayList workOrders, final boolean directIssue, final String dialogCode) throws ServerArchipelException {
		recalculateReservations(pl, workOrders, directIssue, dialogCode, false);
	}

	/**
	 * Recalculate reservations for a list of work orders
	 * 
	 * @param pl
	 * @param workOrders
	 * @param directIssue
	 * @param dialogCode
	 * @param forceRecalculation
	 */
	public void recalculateReservations(final CallbackObject pl, final ArrayList workOrders, final boolean directIssue, final String dialogCode, final boolean forceRecalculation) throws ServerArchipelException {
		ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", getSession().getLocale());
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "RecalculateReservations", getSession(), true);
		proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR") + "\n");
		proxyPL.startProcess();
		Iterator it = null;
		Iterator itWOL = null;
		WorkOrder wo = null;
		WorkOrderLine wol = null;
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		proxyPL.setNoOfUnitsBar(workOrders.size());
		try {
			it = workOrders.iterator();
			while (it.hasNext()) {
				wo = (WorkOrder) it.next();
				// Read before load, which may replace the flag from the database.
				boolean couldRecalculateReservations = wo.isRecalculateReservations();
				pdWorkOrder.load(wo);

				// Work orders with a printed pick list are skipped unless recalculation was
				// requested on the passed object.
				if (wo.isPickListPrinted() && !couldRecalculateReservations) {
					proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " " + wo.getWorkOrderNumber() + "\n ");
					continue;
				}

				proxyPL.setMessage("\n" + resWO.getString("msgRemovedForWO") + " " + wo.getWorkOrderNumber() + " " + resWO.getString("msgCustomerLC") + " " + (wo.getCustomer() != null ? String.valueOf(wo.getCustomer().getNumber()) : " ") + " " + resWO.getString("msgWearerLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()) : " ") + " " + resWO.getString("msgEmploymentLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getSequenceNumber() + 1) : " "));

				// Existing reservations are removed before new ones are made, so quantities are
				// not reserved twice.
				decreaseStockReservationPerGradeForWorkOrder(wo.getID());
				// update reservation timestamp
				pdWorkOrder.updateColumn("WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(), new Timestamp(System.currentTimeMillis()), Types.TIMESTAMP);
				// Lines and emblems are re-reserved only for delivery source 2. Other work orders
				// only lose their reservations and get a new timestamp.
				if (wo.getAllWorkOrderLines() != null && wo.getDeliverFrom() == 2L) {
					itWOL = wo.getAllWorkOrderLines().iterator();
					proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());
					while (itWOL.hasNext()) {
						proxyPL.setMessage("\n" + resWO.getString("msgRecalculateWOR") + " " + wo.getWorkOrderNumber() + " " + resWO.getString("msgCustomerLC") + " " + (wo.getCustomer() != null ? String.valueOf(wo.getCustomer().getNumber()) : " ") + " " + resWO.getString("msgWearerLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()) : " ") + " " + resWO.getString("msgEmploymentLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getSequenceNumber() + 1) : " "));
						wol = (WorkOrderLine) itWOL.next();
						// Only the unfilled rest is reserved. Example: 10 ordered and 4 filled
						// give 6. This changes the line object that was passed in.
						wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());
						reserve.makeWorkOrderLineReservation(wol, wo, false, forceRecalculation);
						proxyPL.incrementSubUnitsBar();
					}
					ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
					if (emblems != null && emblems.size() > 0) {
						Iterator it2 = emblems.iterator();
						while (it2.hasNext()) {
							WorkOrderLineEmblem embl = (WorkOrderLineEmblem) it2.next();
							reserve.makeWorkOrderLineEmblemReservation(embl);
						}
					}
				}
				proxyPL.incrementBar();
			}

		}
		catch (Exception ex) {
			// One failure rolls back the whole run, including work orders already processed in it.
			Transaction.rollback();
			if (proxyPL != null) {
				proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
			}
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Ends the progress process on success and on failure alike.
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Updates a wearer on starting a new transaction.
	 * 
	 * @param wearer
	 * @throws ServerArchipelException
	 */
	public void updateWearer(final Wearer wearer, final boolean quit, final boolean bCommit, final long webUserID, final boolean releaseLocker) throws ServerArchipelException {
		try {
			// Quitting with a locker release goes through the full locker logic. That path also
			// cancels work orders and updates inventories.
			if (quit && releaseLocker) {
				updateWearerAndLockerOnTrans(wearer, bCommit, true, true, true, false);
			} else {
				// for given wearer find out what is in the database
				Wearer prevWearer = new Wearer(wearer.getID());
				// The stored wearer is loaded into its own object, so the stored inactive date can
				// be compared to the new one.
				pdWearer.loadInfo(prevWearer);
				boolean dateInactiveChanged = ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0;
				boolean dateInactiveEmpty = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;
				// A flag is set on quit or on a change to a real inactive date. If no flag is
				// configured, the current flag is kept.
				if (quit || dateInactiveChanged && !dateInactiveEmpty) {
					// set flag and flag start date
					Flag flag = AppServer.getInstance().getAutoFlag(8, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
					if (flag != null) {
						wearer.setFlag(flag);
						wearer.setFlagStartDate(wearer.getDateInactive());
					}
				}
				if (dateInactiveChanged && dateInactiveEmpty) {
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
				}
				pdWearer.checkGarmentBudgetTransaction(wearer, webUserID);
				pdWearer.storeInfo(wearer);
				// Compared again after storeInfo, but against the copy loaded before it, so the
				// result matches dateInactiveChanged.
				if (ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0) {
					// date inactive changed, terminate transactions
					wearer.setChangeWearerGD(true);
					pdWearerEmployment.setWearer(wearer);
					Iterator it = wearer.getWearerEmployments().iterator();
					while (it.hasNext()) {
						WearerEmployment we = (WearerEmployment) it.next();
						if (we.getGarmentDispenser() != null) {

							// The distribution point, department and cost center are loaded as
							// needed so the dispenser transactions have the full chain.
							if (we.getDistributionPoint().getDepartment() == null) {
								pdDistributionPoint.loadInfo(we.getDistributionPoint());
							}
							if (we.getDistributionPoint().getDepartment().getCostCenter() == null) {
								pdDepartment.loadInfo(we.getDistributionPoint().getDepartment());
							}
							pdCostCenter.loadInfo(we.getDistributionPoint().getDepartment().getCostCenter());

							pdWearerEmployment.createGDTransactionsForChangeWearer(we);
						}
					}
				}
				pdWearerInventory.updateWearerInventoriesEndDate(wearer.getID(), wearer.getDateInactive());
			}
			if (bCommit) {
				Transaction.commit();
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Approve (set status) a list of workorders
	 * 
	 * @param proxyPL
	 * @param workOrders
	 * @param deliverFrom
	 * @param startRent
	 * @param lstartRentDate
	 * @param reasonCode
	 * @param salesPriceDefined
	 * @param discount
	 * @param generatePO
	 * @param skipReasonCode
	 * @throws ServerArchipelException
	 */
	public void approveWorkOrders(final ProxyCallbackProgressListener proxyPL, final ArrayList<WorkOrder> workOrders, final long deliverFrom, final int startRent, final long lstartRentDate, final ReasonCode reasonCode, final boolean salesPriceDefined, final double discount, final boolean generatePO, final boolean skipReasonCode) throws ServerArchipelException {
		Date startRentDate = ABSUtil.fromLongToDate(lstartRentDate);
		WorkOrder wo = null;
		boolean woApproved = false;
		int numberOfWOsApproved = 0;
		Status status = null;
		ReserveProductSizeGradeOnStock reserve = null;
		int useAutomProcIntPO = 0;
		try {

			// Delivery source 8 uses status "30" and needs no stock reservation, so reserve stays
			// null on that path.
			if (deliverFrom == 8L) {
				status = new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
				status.setCode("30");
			}
			else {
				status = new Status(AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
				status.setCode("10");
				reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
				reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
			}

			try {
				// If the setting cannot be read, the failure is only logged and the value stays 0.
				useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "AUTOMPROCINTPO");
			}

			boolean hasExtendedCustomerService = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");

			final IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

			Iterator iterator = workOrders.iterator();
			while (iterator.hasNext()) {
				wo = (WorkOrder) iterator.next();
				// Each work order gets its own commit or rollback. A failed one does not undo
				// those approved before it.
				woApproved = approveOneWorkOrder(proxyPL, wo, deliverFrom, startRent, reasonCode, salesPriceDefined, discount, generatePO, skipReasonCode, startRentDate, status, reserve, useAutomProcIntPO, pdPrices, hasExtendedCustomerService);
				if (woApproved) {
					proxyPL.setMessage(getResourceBundle().getString("msgWOApproved") + " " + wo.getWorkOrderNumber());
					numberOfWOsApproved++;
					Transaction.commit();
				} else {
					Transaction.rollback();
				}

			}

			proxyPL.setMessage("<" + numberOfWOsApproved + "> " + getResourceBundle().getString("msgNoOfWOsApproved"));

		} catch (final ProcessCancelledException pce) {
			Transaction.rollback();
		} catch (final Exception e) {
			Transaction.rollback();
			proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

}
