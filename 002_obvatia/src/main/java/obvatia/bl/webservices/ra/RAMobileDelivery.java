package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Route Assistant Web services for Deliveries Downloads (GSI, Customer name,
 * customer code, stop, cusomter ID, stop ID, product, size, Finishung Method,
 * Distribution Points, order, Del Qty), Export information
 */

@Service
@Scope("prototype")
public class RAMobileDelivery extends RouteAssistantMobileBasicWS {

	/**
	 * @param stopistForRoutesDownloaded
	 *            list of stop IDs to filter customers with
	 * @return @ list of del and pick ups
	 * @throws ServerArchipelException
	 */
	public List<DeliveryPickUpDTO> exportDelPickUpInfo(String stopistForRoutesDownloaded)
			throws ServerArchipelException {

		return pdPackingNote.getDelPickUpInfoForRAMobile(stopistForRoutesDownloaded);

	}

	/**
	 * @param allDeliveryTrans
	 *            list of deliveries and pickUps
	 * @throws Exception
	 */
	public void processDeliveryTransactions(List<TransactionDTO> allDeliveryTrans) throws Exception {

		// A null or empty list does nothing but log a message; any exception raised further down
		// is logged here and rethrown, so earlier routes stay processed while later ones are never
		// reached.
		if (allDeliveryTrans != null && allDeliveryTrans.size() > 0) {

			try {

				// Transactions are bucketed by route ID so each route control is loaded once and
				// its delivery records are fetched once for all of its transactions; order within
				// a route follows the incoming list, while the order of routes follows the
				// HashMap.
				Map<Long, List<TransactionDTO>> allDelivTransHMPerRoute = null;
				for (TransactionDTO delivTrans : allDeliveryTrans) {
					if (allDelivTransHMPerRoute == null) {
						allDelivTransHMPerRoute = new HashMap<Long, List<TransactionDTO>>();
					}
					// A transaction with a null route ID still lands in a bucket under the null
					// key, but then fails on unboxing when that key is read back.
					List<TransactionDTO> delivTransPerRoute = allDelivTransHMPerRoute.get(delivTrans.getRouteID());
					if (delivTransPerRoute == null) {
						delivTransPerRoute = new ArrayList<TransactionDTO>();
					}
					delivTransPerRoute.add(delivTrans);
					allDelivTransHMPerRoute.put(delivTrans.getRouteID(), delivTransPerRoute);
				}

				if (allDelivTransHMPerRoute != null && allDelivTransHMPerRoute.size() > 0) {
					// group by Route

					Iterator<Map.Entry<Long, List<TransactionDTO>>> itHash = allDelivTransHMPerRoute.entrySet()
							.iterator();
					Map.Entry<Long, List<TransactionDTO>> pairsHash = null;
					long routeControlID = -1;
					RouteControl rc = null;
					List<TransactionDTO> deliveryTransPerRouteList = null;
					while (itHash.hasNext()) {
						pairsHash = itHash.next();
						routeControlID = pairsHash.getKey().longValue();

						deliveryTransPerRouteList = pairsHash.getValue();

						// The route control is loaded before the log lines because the message
						// needs its route number and driving date; a missing route fails here
						// before any of its transactions are touched.
						rc = pdRouteControl.loadRouteControlMinInfo(routeControlID);
						writeMessage("START processing Delivery Transactions for route:" + rc.getRoute().getRouteNumber()
								+ " " + sdftLogUS.format(rc.getDrivingDate()) + " RouteControlID=" + rc.getID());

						if (deliveryTransPerRouteList != null && deliveryTransPerRouteList.size() > 0) {
							processDeliveryTransPerRoute(rc, deliveryTransPerRouteList);
						}
						writeMessage("END processing Delivery Transactions for route:" + rc.getRoute().getRouteNumber()
								+ " " + sdftLogUS.format(rc.getDrivingDate()) + " RouteControlID=" + rc.getID());
					}

				}
			} catch (Exception ex) {
				writeError("Error while processing DeliveryTransactions ", ex);
				throw ex;
			}
		} else {
			writeMessage("No Delivery Transactions found to import!");
		}

	}

	/**
	 * @param rc
	 *            route control
	 * @param deliveryTransPerRouteList
	 *            delivery transactions per route
	 * @throws ServerArchipelException
	 */
	private void processDeliveryTransPerRoute(RouteControl rc, List<TransactionDTO> deliveryTransPerRouteList)
			throws ServerArchipelException {

		/* take all deliveries and pickUps per route */
		ArrayList<DeliveryOrPickUp> delAndPickUpsList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1,
				-1, true, true, false, null, false);

		// Debug dump of the records as read from the database, taken before any transaction
		// changes them, so the log shows the starting state.
		printAllDeliveriesAndPickUpsLog(rc, delAndPickUpsList);

		Iterator<TransactionDTO> itDelivTransDTO = deliveryTransPerRouteList.iterator();
		TransactionDTO transDTO = null;
		// Read once per route rather than per transaction; when false, delivered quantities sent
		// by the device are ignored and only pick ups are applied.
		boolean editDelQty = getEditDelQty();

		while (itDelivTransDTO.hasNext()) {
			transDTO = itDelivTransDTO.next();
			// Transactions already recorded as uploaded are skipped entirely, so a device
			// resending the same batch does not add pick up counts twice.
			if (!pdRouteTransaction.isTransactionAlreadyUploaded(transDTO)) {
				/* 403 = soil count transaction */
				if (transDTO.getType().intValue() == 403) {
					// Type 403 goes straight to the soil ticket line; every other type is matched
					// against the delivery and pick up records loaded above.
					processSoilCountTrans(rc, transDTO);
				} else {
					processDeliveriesAndPickUpTrans(rc, delAndPickUpsList, editDelQty, transDTO);
				}

				/* create route transaction */
				createRouteTransaction(transDTO);
			}
		}

	}

	/**
	 * @param rc
	 *            route control
	 * @param transDTO
	 *            transaction DeliveryPickUp dto
	 * @throws ServerArchipelException
	 */
	private void processSoilCountTrans(RouteControl rc, TransactionDTO transDTO) throws ServerArchipelException {
		if (transDTO.getLong1() != null) {

			// Long1 carries the soil ticket line ID and Long2 the keypad count; without Long1 the
			// transaction changes nothing, though a route transaction is still created for it.
			SoilTicketLine soilTicketLine = new SoilTicketLine(transDTO.getLong1().longValue());

			pdSoilTicketLine.load(soilTicketLine);

			if (transDTO.getLong2() != null) {
				soilTicketLine.setCountKeyPad(transDTO.getLong2().intValue());
			}

			pdSoilTicketLine.store(soilTicketLine);

			/* update soil count date */
			SoilTicket soilTicket = soilTicketLine.getSoilTicket();
			if (soilTicket != null) {
				pdSoilTicket.loadInfo(soilTicket);
				// The ticket count date is only moved when compareSQLDates returns 1 for the
				// stored date against the device date, so a later upload cannot overwrite it with
				// a date that fails that test.
				if (transDTO.getLongDate1() != null) {
					Date countDate = ABSUtil.fromLongToDate(transDTO.getLongDate1());
					if (soilTicketLine.getSoilTicket() != null
							&& ABSUtil.compareSQLDates(soilTicketLine.getSoilTicket().getCountDate(), countDate) == 1) {

						soilTicketLine.getSoilTicket().setCountDate(countDate);
						pdSoilTicket.storeInfo(soilTicket);
					}
				}

				// Reasonability is evaluated against this route, so the route control is attached
				// before the update.
				soilTicketLine.getSoilTicket().setRouteControl(rc);
				pdSoilTicketLine.updateSoilReasonability(soilTicketLine);

				// Status moves from 1 to 2 only once; routes already at another status are left as
				// they are.
				if (rc.getSoilcountstatus() == 1) {
					rc.setSoilcountstatus(2);

					/* update soil count status of the route */
					pdRouteControl.updateColumn("ROUTECONTROL", "soilcountstatus", rc.getID(),
							Integer.valueOf(rc.getSoilcountstatus()), 2);
				}
			}

		}

	}

	/**
	 * @param rc
	 *            route control
	 * @param delAndPickUpsList
	 *            all deliveries and pickUps
	 * @param editDelQty
	 *            edit del qty param
	 * @param transDTO
	 *            transaction DeliveryPickUp dto
	 * @throws ServerArchipelException
	 */
	private void processDeliveriesAndPickUpTrans(RouteControl rc, ArrayList<DeliveryOrPickUp> delAndPickUpsList,
			boolean editDelQty, TransactionDTO transDTO) throws ServerArchipelException {

		/* packingNote record ID, straight/even Return, soilCountLine ID */
		long pnlID = -1;
		long straightEvenReturnID = -1;
		long sclID = -1;
		/* either packingNote , pre-packed or soil count only lines */
		int sourceRecord = transDTO.getLong2().intValue();
		switch (sourceRecord) {
		case 1: /* packingNote */
			pnlID = transDTO.getLong3();
			break;
		case 2:/* pre-packed */
			straightEvenReturnID = transDTO.getLong3();
			break;
		case 3: /* soil count only */
			sclID = transDTO.getLong3();
			break;
		default:
			break;
		}
		/* del */
		Integer delQty = (transDTO.getLong4() != null ? Integer.valueOf(transDTO.getLong4().intValue()) : null);
		/* pickUp */
		Integer pickQty = (transDTO.getLong5() != null ? Integer.valueOf(transDTO.getLong5().intValue()) : null);
		/* delivery scheme ID */
		Integer dsID = (transDTO.getLong6() != null ? Integer.valueOf(transDTO.getLong6().intValue()) : null);

		DeliveryOrPickUp deliveryOrPickUp = null;
		// Clears update flags left on soil count lines, which matters because the same list is
		// reused for every transaction of the route.
		removeUpdateFlagForSoilCountLines(delAndPickUpsList);

		// Every record in the route's list is offered to each handler; each handler acts only when
		// the record matches its own ID, so one transaction normally changes one record or its
		// linked ones.
		Iterator<DeliveryOrPickUp> itDelAndPickUp = delAndPickUpsList.iterator();
		// find if we have existing DeliveryoR
		// PickUp entry based on product ID,
		// sizeDefinitionID, fmID, distrPointID,stopID
		while (itDelAndPickUp.hasNext()) {
			deliveryOrPickUp = itDelAndPickUp.next();

			if (editDelQty) {
				/* update delivery Qty */
				processDeliveryInfo(pnlID, delQty, deliveryOrPickUp, dsID);
			}

			if (pickQty != null) {

				/* update pickUp Qty */
				processPickUpInfo(pnlID, dsID, pickQty, deliveryOrPickUp, delAndPickUpsList, straightEvenReturnID);

				/* update straight/even/return pick up Qty */
				processStraightEvenReturn(straightEvenReturnID, deliveryOrPickUp, pickQty);
			}

			// A pick up of zero is not written to a soil count only line, so an untouched count
			// stays as it was.
			if (pickQty != null && sclID > 0 && pickQty != 0) {
				/* SOIL COUNT ONLY, NO DELIVERIES OR PICK UPS */
				processSoilCountOnly(deliveryOrPickUp, sclID, pickQty);
			}
		}

		// Saved after every transaction rather than once per route, so each transaction's changes
		// are stored before the next is applied; errors in this save are logged and rethrown.
		updateAllDeliveriesAndPickUps(rc, delAndPickUpsList);
	}

	/**
	 * @param rc
	 *            route control
	 * @param delAndPickUpsList
	 *            all deliveries and pickUps
	 * @throws ServerArchipelException
	 */
	private void printAllDeliveriesAndPickUpsLog(RouteControl rc, ArrayList<DeliveryOrPickUp> delAndPickUpsList)
			throws ServerArchipelException {
		Iterator<DeliveryOrPickUp> itDelAndPickUp;
		DeliveryOrPickUp deliveryOrPickUp;
		/* DEBUG */
		itDelAndPickUp = delAndPickUpsList.iterator();
		writeMessage("Delivery/PickUp records retrieved from database for route:" + rc.getRoute().getRouteNumber() + " "
				+ sdftLogUS.format(rc.getDrivingDate()) + " RouteControlID=" + rc.getID());
		while (itDelAndPickUp.hasNext()) {
			deliveryOrPickUp = itDelAndPickUp.next();
			writeMessage("DeliveryOrPickUp record " + "serID=" + deliveryOrPickUp.getID() + " packingNoteID="
					+ (deliveryOrPickUp.getPackingNoteLine() != null ? deliveryOrPickUp.getPackingNoteLine().getID()
							: -1L)
					+ " prodID=" + deliveryOrPickUp.getProduct().getID() + " sizeID="
					+ deliveryOrPickUp.getSizeDefinition().getID() + " fmID="
					+ deliveryOrPickUp.getFinishingMethod().getID() + " distrPointID="
					+ deliveryOrPickUp.getDistributionPoint().getID() + " stopID=" + deliveryOrPickUp.getStop().getID()
					+ " deliveryOrPickUp.getSoilCountLine()=" + deliveryOrPickUp.getSoilCountLine(), 6);
		}
		/* END DEBUG */
	}

	/**
	 * @param pnlID
	 *            packingNoteLine ID
	 * @param delQty
	 *            delivery Qty
	 * @param deliveryOrPickUp
	 *            delivery or pickUp
	 * @param dsID
	 *            delivery scheme ID
	 * @throws ServerArchipelException
	 */
	private void processDeliveryInfo(long pnlID, Integer delQty, DeliveryOrPickUp deliveryOrPickUp, Integer dsID)
			throws ServerArchipelException {
		if (pnlID > 0 && delQty != null && deliveryOrPickUp.getPackingNoteLine() != null
				&& deliveryOrPickUp.getPackingNoteLine().getID() == pnlID) {

			writeMessage("Set delQty=" + delQty + " for packingNoteLineID=" + pnlID + " and deliveryschemeID=" + dsID,
					2);
			deliveryOrPickUp.setQtyDelivered(delQty);
			deliveryOrPickUp.setDbFlagPNLPDS('U');

			/* Update quantities for on site inventory */
			PackingNoteLine pnl = pdPackingNoteLine.getDetailsForInventoryAdjustment(pnlID);
			// Status code "30" packing notes get an on site inventory adjustment for the
			// difference only. Example: 10 recorded as delivered, device reports 7, adjustment is
			// -10 + 7 = -3.
			if (pnl != null && pnl.getPackingNote().getStatus().getCode().equals("30")
					&& pnl.getDeliveredAmount() != deliveryOrPickUp.getQtyDelivered()) {

				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pnl.getPackingNote().getDeliveryDate(),
						pnl.getPackingNote().getStop().getCustomer().getID(),
						pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), 2,
						String.valueOf(pnl.getPackingNote().getNoteNumber()),
						-pnl.getDeliveredAmount() + deliveryOrPickUp.getQtyDelivered(), true, null, true);
			}
		}

	}

	/**
	 * @param pnlID
	 *            packingNoteLine ID
	 * @param dsID
	 *            delivery scheme ID
	 * @param pickQty
	 *            pick up Qty
	 * @param deliveryOrPickUp
	 *            delivery or pickUp
	 * @param delAndPickUpsList
	 *            all deliveries and pickUps
	 * @param straightEvenReturnID
	 *            straight even return ID
	 * @throws ServerArchipelException
	 */
	private void processPickUpInfo(long pnlID, Integer dsID, Integer pickQty, DeliveryOrPickUp deliveryOrPickUp,
			ArrayList<DeliveryOrPickUp> delAndPickUpsList, long straightEvenReturnID) throws ServerArchipelException {
		if (pnlID > 0 && deliveryOrPickUp.getPackingNoteLine() != null
				&& deliveryOrPickUp.getPackingNoteLine().getID() == pnlID) {

			if (dsID != null && dsID > -1 && deliveryOrPickUp.getDeliveryScheme() != null
					&& deliveryOrPickUp.getDeliveryScheme().getID() == dsID) {

				// A positive ID marks a record already in the database and is updated; -1 marks
				// one still to be inserted.
				if (deliveryOrPickUp.getID() > 0) {
					// the record exists into DB -
					// update
					writeMessage(
							"Set pickpQty=" + pickQty + " for straightEvenReturnID=" + deliveryOrPickUp.getID()
									+ " and deliveryschemeID=" + dsID,
							2);
					deliveryOrPickUp.setQtyReturned(pickQty);
					deliveryOrPickUp.setDbFlag('U');
				} else if (deliveryOrPickUp.getID() == -1) {
					writeMessage("Insert pickupQty=" + pickQty + " for straightEvenReturnID=" + straightEvenReturnID,
							2);

					deliveryOrPickUp.setDbFlag('I');
					deliveryOrPickUp.setQtyReturned(pickQty);
				}
			} else {
				// A pick up not on a soil count line is added to every soil count line with the
				// same product, size, finishing method, distribution point and stop. -999 stands
				// for not counted yet and is read as 0, so 0 plus a pick up of 4 gives 4.
				if (deliveryOrPickUp.getSoilCountLine() == null) {
					// in case of even return pick up
					// Qty -> add pickup count to the soil count
					// lines for the same product

					Iterator<DeliveryOrPickUp> itDelAndPickUpSameProduct = delAndPickUpsList.iterator();
					DeliveryOrPickUp deliveryOrPickUpSameProduct = null;
					while (itDelAndPickUpSameProduct.hasNext()) {
						deliveryOrPickUpSameProduct = itDelAndPickUpSameProduct.next();
						if (deliveryOrPickUpSameProduct.getSoilCountLine() != null) {
							if (deliveryOrPickUp.getProduct().getID() == deliveryOrPickUpSameProduct.getProduct()
									.getID()
									&& deliveryOrPickUp.getSizeDefinition()
											.getID() == deliveryOrPickUpSameProduct.getSizeDefinition().getID()
									&& deliveryOrPickUp.getFinishingMethod()
											.getID() == deliveryOrPickUpSameProduct.getFinishingMethod().getID()
									&& deliveryOrPickUp.getDistributionPoint()
											.getID() == deliveryOrPickUpSameProduct.getDistributionPoint().getID()
									&& deliveryOrPickUp.getStop().getID() == deliveryOrPickUpSameProduct
											.getStop().getID()) {

								int prevCountedQty = deliveryOrPickUpSameProduct.getSoilCountLine()
										.getCounted() != -999
												? deliveryOrPickUpSameProduct.getSoilCountLine().getCounted()
												: 0;
								deliveryOrPickUpSameProduct.getSoilCountLine()
										.setCounted(prevCountedQty + pickQty);
							}
						}
					}
				} else if (pickQty != 0) {
					writeMessage("Set pickupQty=" + pickQty + " for SoilCountLineID="
							+ deliveryOrPickUp.getSoilCountLine().getID(), 5);
					deliveryOrPickUp.getSoilCountLine().setDbFlag('U');
					int prevCountedQty = deliveryOrPickUp.getSoilCountLine()
							.getCounted() != -999 ? deliveryOrPickUp.getSoilCountLine().getCounted() : 0;

					deliveryOrPickUp.getSoilCountLine().setCounted(prevCountedQty + pickQty);
				} else {
					writeMessage("Skip updating pickupQty=" + pickQty + " for SoilCountLineID="
							+ deliveryOrPickUp.getSoilCountLine().getID(), 2);
				}

			}
		}
	}

	/**
	 * @param straightEvenReturnID
	 *            straight even return ID
	 * @param deliveryOrPickUp
	 *            delivery or pickUp
	 * @param pickQty
	 *            pickUp Qty
	 * @throws ServerArchipelException
	 */
	private void processStraightEvenReturn(long straightEvenReturnID, DeliveryOrPickUp deliveryOrPickUp, Integer pickQty)
			throws ServerArchipelException {
		// Matches either the record itself or a record that lists this straight/even/return ID
		// among its links.
		if (straightEvenReturnID > 0 && (deliveryOrPickUp.getID() == straightEvenReturnID || deliveryOrPickUp
				.getLinkedStrEvenReturnRecords() != null && deliveryOrPickUp.isSERInLinkList(straightEvenReturnID))) {
			if (deliveryOrPickUp.getLinkedStrEvenReturnRecords() != null
					&& deliveryOrPickUp.isSERInLinkList(straightEvenReturnID)
					&& deliveryOrPickUp.getID() != straightEvenReturnID) {
				writeMessage("Set pickupQty=" + pickQty + " for straightEvenReturnID=" + straightEvenReturnID
						+ " in link with deliveryOrPickUp.getID()=" + deliveryOrPickUp.getID(), 2);
				// the record exists into DB - update
				if (deliveryOrPickUp.getDbFlag() == 'U') {
					deliveryOrPickUp.setQtyReturned(deliveryOrPickUp.getQtyReturned() + pickQty);
					writeMessage("Update - set pickupQty=" + deliveryOrPickUp.getQtyReturned() + pickQty, 2);
				} else {
					deliveryOrPickUp.setQtyReturned(pickQty);
				}
				deliveryOrPickUp.setDbFlag('U');
			} else {
				writeMessage(
						"Set pickupQty=" + pickQty + " for straightEvenReturnID="
								+ straightEvenReturnID,
						2);
				// the record exists into DB - update
				if (deliveryOrPickUp.getDbFlag() == 'U') {
					deliveryOrPickUp.setQtyReturned(deliveryOrPickUp.getQtyReturned() + pickQty);
					writeMessage("Update - set pickupQty=" + deliveryOrPickUp.getQtyReturned() + pickQty, 2);
				} else {
					deliveryOrPickUp.setQtyReturned(pickQty);
				}
				deliveryOrPickUp.setDbFlag('U');
			}
		}
	}

	/**
	 * @param deliveryOrPickUp
	 *            delivery or pickUp
	 * @param sclID
	 *            soil count line ID
	 * @param pickQty
	 *            pickUp quantity
	 */
	private void processSoilCountOnly(DeliveryOrPickUp deliveryOrPickUp, long sclID, Integer pickQty) {
		if (deliveryOrPickUp.getSoilCountLine() != null && deliveryOrPickUp.getSoilCountLine().getID() == sclID) {
			writeMessage("Set pickupQty=" + pickQty + " for SOILCOUNT ONLY,SoilCountLineID=" + sclID + pickQty, 2);
			deliveryOrPickUp.getSoilCountLine().setDbFlag('U');
			// A keypad count of -999 means none was entered, so the pick up is the count;
			// otherwise keypad 5 plus pick up 3 gives 6.
			if (deliveryOrPickUp.getSoilCountLine().getCountKeyPad() == -999) {
				deliveryOrPickUp.getSoilCountLine().setCounted(pickQty);
			} else {
				deliveryOrPickUp.getSoilCountLine()
						.setCounted(pickQty + deliveryOrPickUp.getSoilCountLine().getCountKeyPad());
			}
		}

	}

	/**
	 * @param rc
	 *            route control
	 * @param delAndPickUpsList
	 *            all deliveries and pickUps
	 */
	private void updateAllDeliveriesAndPickUps(RouteControl rc, ArrayList<DeliveryOrPickUp> delAndPickUpsList) {
		try {

			// at this point delAndPickUpsList
			// contains all deliveries and pickups records
			writeMessage("Update all delivery and pickUps for route:" + rc.getRoute().getRouteNumber() + " "
					+ sdftLogUS.format(rc.getDrivingDate()) + " RouteControlID=" + rc.getID(), 2);

			// Exceptions here are logged and rethrown, so the caller does not record the route
			// transaction when this save fails.
			straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, delAndPickUpsList, true, false);

		} catch (Exception e) {
			writeError(
					"Error when process / update all delivery and pickUps \\n exception msg : " + e.getMessage(), e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * @param stopList
	 *            list of stops
	 * @throws ServerArchipelException
	 */
	public void createSoilCount(List<Stop> stopList) throws ServerArchipelException {

		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
				.getBean(SettlementAndSoilCountProcessing.class);

		// The plant is set on the session's business unit before soil counts are read for the
		// stops.
		session.getCurrentBusinessUnit().setPlant(getPlant());

		try {

			// Soil counts are only produced when this setting is on; otherwise the method does
			// nothing. An error on one stop ends the loop for the rest and is only logged.
			if (isSOILCOUNTINSTREVENEXCH) {
				for (Stop stop : stopList) {
					settlementAndSoilCountProcessing.getSoilCounts(stop.getRouteControl(), false,
							isLST || isSOILCOUNTINSTREVENEXCH, stop.getID(), true);
				}
			}

		} catch (Exception e) {
			writeError("Error when retrieving all soil counts  \\n exception msg : " + e.getMessage(), e);
		}

	}

	/**
	 * This method is used to create the route transaction for the current Del
	 * Pick Up and Soil Count Transaction
	 * 
	 * @param deliveryTrans
	 *            transaction DeliveryPickUp dto
	 * @throws ServerArchipelException
	 */
	private void createRouteTransaction(TransactionDTO deliveryTrans) throws ServerArchipelException {
		RouteTransaction rt = new RouteTransaction();
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());
		// Processing happens synchronously before this point, so import, process and creation
		// timestamps all share one value.
		rt.setRouteTransactionType(new RouteTransactionType(deliveryTrans.getType().intValue()));
		rt.setRouteControl(new RouteControl(deliveryTrans.getRouteID().longValue()));
		rt.setApprovalStatus(1);
		rt.setProcessStatus(2);
		rt.setMobileDevice(mobileDevice);
		rt.setCreationSystemUserID(deliveryTrans.getCreationSystemUserID());
		rt.setTimestamp(nowTS);
		rt.setImportedTimestamp(nowTS);
		rt.setProcessedTimestamp(nowTS);
		// Keeps the device's own transaction ID and creation time next to the server times; the
		// stop ID must not be null.
		rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(deliveryTrans.getCreationTimestamp()));
		rt.setDeviceTransaction_ID(deliveryTrans.getTransactionDtoID());
		rt.setStop(new Stop(deliveryTrans.getStopID().longValue()));
		pdRouteTransaction.create(rt);
	}

}
