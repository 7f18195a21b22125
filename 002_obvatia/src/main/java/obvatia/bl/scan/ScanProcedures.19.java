package obvatia.bl.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FabricCharge;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	/**
	 * Prepares a pool unique item for outscan: updates scan dates, stay, batch
	 * number, wash count and distribution point.
	 */
	public UniqueItemPool updateUniqueItemForPoolOutscan(String cleanroombatchNumber, long uiID, long dipID,
			java.sql.Timestamp timestamp) throws ScanException, ServerArchipelException {
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		if (!(currentUniqueItem instanceof UniqueItemPool)) {
			throw new ScanException(res.getString("msgUniqueItemNonPool"));
		}
		UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
		pdUniqueItem.loadInfo(uniqueItem);
		// The timestamp argument is always replaced by the current time, so the value the caller
		// passes has no effect.
		timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setActiveStockLocation(null);
		// the current stay of the uniqueItem becomes the previous stay
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		uniqueItem.setBatchNumber(cleanroombatchNumber);
		long stayID = getStayIdForOutscanGarment();
		uniqueItem.setStay(new Stay(stayID));
		setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setPlannedDeliveryDate(null);
		// The old distribution point is kept as the last link before it is replaced by dipID. With
		// no current point, the last link stays unchanged.
		if (uniqueItem.getDistributionPoint() != null) {

			uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
		}
		uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
		return uniqueItem;
	}

	public long getStayIdForOutscanGarment() throws ServerArchipelException {
		// hard coded stay keys
		return AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
	}

	public void setTotalWashesAndPutFlagIfNeeded(java.sql.Date currentDate, UniqueItemPool uniqueItem, long stayID)
			throws ServerArchipelException {
		char countWashesAt = getCountWashesAt(); // I : InScan, O : OutScan

		int outscanAllowHourInterval = getOutscanAllowHourInterval();

		Flag flagMaxWashes = getAutomaticFlag(1); // 1 is key for this flag type

		// Washes are counted in two cases. With outscan counting ('O'), the count rises unless the
		// item is delivered from stock, but stock items issued more than once are still counted.
		// With inscan counting ('I'), the count rises only when an outscan window is set and the
		// item was already at the outscan stay before this call.
		if ((countWashesAt == 'O' && (!uniqueItem.isDeliveryFromStock() || uniqueItem.getUniqueItemFixedInfo() != null
				&& uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1))
				|| (countWashesAt == 'I' && outscanAllowHourInterval > 0
						&& uniqueItem.getPrevStay().getID() == stayID)) {
			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
			int maxWashes = getMaxWashes(uniqueItem, null);
			// The flag is added only when the total equals the maximum, not when it exceeds it, so
			// one item gets it once. A maximum of 0 means no limit.
			if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null) { // flag
				// exceed
				// max
				// washes
				// needs
				// to
				// be
				// added
				// automatically
				UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
				uif.setFlagType((short) 1);
				uif.setStartDate(currentDate);
				uif.setDbFlag('I');
				if (uniqueItem.getAllUniqueItemFlags() == null) {
					uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
				}
				uniqueItem.getAllUniqueItemFlags().add(uif);
			}

		}

	}

	/* ======================================BEFORE ISSUE THINGS====================================================== */

	/**
	 * Returns per fabric of the product the fabric charge ID, -2 if the first
	 * charge is consumed or -1 if several charges are available.
	 */
	public long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException {
		long[] fabricCharges = new long[3];

		long[] fabrics = pdProduct.getFabricIDsForProduct(productID);

		for (int i = 0; i < 3; i++) {
			// A fabric ID of 0 or less leaves 0 in the result. An empty charge list also leaves 0.
			if (fabrics[i] > 0) {
				List<FabricCharge> fabricChargesPerFabric = pdFabricCharge.getFabricCharges(fabrics[i], stockroomID);
				if (!fabricChargesPerFabric.isEmpty()) {
					// This relies on the charge list being ordered with consumed charges after
					// open ones. A consumed first entry means none is open.
					if (fabricChargesPerFabric.get(0).getConsumed() == 1) {
						fabricCharges[i] = -2L;
					} else if (fabricChargesPerFabric.size() == 1 || fabricChargesPerFabric.get(1).getConsumed() == 1) {
						fabricCharges[i] = fabricChargesPerFabric.get(0).getID();
					}

					else {
						fabricCharges[i] = -1L;
					}

				}

			} // no fabric = no fabricCharge

		}

		return fabricCharges;

	}


	/*
	 * Determines the PO_LINE for FIFO
	 */
	public long determinePurchaseOrderLineForFIFOUniqueItem(UniqueItemFixedInfo uniqueItemFixedInfo, long customerID,
			long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

		long poLineID = -1;
		QualityGrade qg = new QualityGrade(qualityGradeID);
		pdQualityGrade.load(qg);
		// Only valuation method 1 looks up a purchase order line. Any other method returns -1.
		if (qg.getStockValuationMethod() == 1) {
			try {
				// customerID is not used here
				pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1, uniqueItemFixedInfo
						.getIssuedByWorkOrder().getID(), productID, sizeDefinitionID, qualityGradeID, new java.sql.Date(
						System.currentTimeMillis()));
				if (uniqueItemFixedInfo.getPurchaseOrderLine() != null)
					poLineID = uniqueItemFixedInfo.getPurchaseOrderLine().getID();
			} // it is possible that no PO is available
			catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
			}
		}
		return poLineID;
	}

}
