package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.delivery.IPDAllocationStatus;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Allocation of products to consumption points from the counts of the linen assistant (PDA and
 * mobile app): reallocations up to the par level, emergency deliveries and returns become
 * delivery variations, and the allocation status of a consumption point per delivery date and
 * replenishment schedule is kept.
 */
@Service
@Scope("prototype")
public class AllocationProcessor extends GenericService implements MethodObject {

	/** Origins of the delivery variations created here. */
	private static final int ORIGIN_REALLOCATE = 7;
	private static final int ORIGIN_EMERGENCY = 8;
	private static final int ORIGIN_RETURN = 9;

	private IPDAllocationStatus pdAllocationStatus;

	/**
	 * Allocation status of the consumption point for the date and replenishment schedule; created
	 * with the given status and origin when there is none.
	 */
	public AllocationStatus findAndCreateAllocationStatus(long webUserID, Date requestedDeliveryDate, long replenishmentScheduleID,
			long consumptionPointID, int status, int origin) throws ServerArchipelException {
		// The lookup key is date, schedule and consumption point. The web user is not part of it,
		// so a status uploaded by another user is returned. An id of 0 or less means none was
		// found.
		long id = pdAllocationStatus.getAllocationStatusForConsumptionPoint(requestedDeliveryDate, replenishmentScheduleID,
				consumptionPointID);
		if (id > 0) {
			// An existing status is returned unchanged; the status and origin arguments then have
			// no effect.
			return genericLoad(id, AllocationStatus.class);
		}
		AllocationStatus as = new AllocationStatus();
		as.setAllocationDate(requestedDeliveryDate);
		as.setDistributionPointLink(new DistributionPointLink(consumptionPointID));
		as.setStockCountScheduleLink(new StockCountScheduleLink(replenishmentScheduleID));
		as.setStatus(status);
		as.setOrigin(origin);
		as.setWebUser(new WEBUser(webUserID));
		as.setUploadTimestamp(new Date(System.currentTimeMillis()));
		// The id from create is set on the returned object so callers get a stored, identifiable
		// status.
		as.setID(pdAllocationStatus.create(as));
		return as;
	}

	/**
	 * Stores the new status of the allocation status, with the web user and upload time.
	 */
	public void updateAllocationStatus(long allocationStatusID, int status, long webUserID) throws ServerArchipelException {
		// The previous web user and upload time are overwritten, not kept.
		AllocationStatus as = genericLoad(allocationStatusID, AllocationStatus.class);
		as.setStatus(status);
		as.setWebUser(new WEBUser(webUserID));
		as.setUploadTimestamp(new Date(System.currentTimeMillis()));
		pdAllocationStatus.store(as);
	}

	/**
	 * Reallocation from the Windows PDA: the quantity to deliver is the allocated quantity, or,
	 * when none is given, what is missing up to the par level (par level minus on hand). The
	 * quantity is booked as a delivery variation of the consumption point (or its bulk point).
	 */
	public void processReallocateWindowsPDA(Date deliveryDate, long stockCountScheduleID, long distributionPointID,
			long bulkDistributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int parLevel, int onHand,
			int allocatedQty, int locationID, long customerID, boolean overwrite) throws ServerArchipelException {
		// Any allocated quantity of 0 or less counts as none. With par level 20 and on hand 14 the
		// quantity is 6. With on hand 25 it is 0, and no variation is created.
		int qty = allocatedQty > 0 ? allocatedQty : Math.max(0, parLevel - onHand);
		// A positive bulk point id takes precedence over the consumption point.
		long dpID = bulkDistributionPointID > 0 ? bulkDistributionPointID : distributionPointID;
		// A size or finishing id of 0 or less means none, passed as null.
		createDeliveryVariation(deliveryDate, dpID, new Product(productID), sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null,
				finishingMethodID > 0 ? new FinishingMethod(finishingMethodID) : null, qty, parLevel, onHand, ORIGIN_REALLOCATE);
	}

	/**
	 * Reallocation counted in the mobile app: the entered quantity (or what is missing up to the
	 * norm stock) is delivered on the requested date.
	 */
	public void processReallocatePDA(LACountTransactionDTO ct, long webUserID) throws ServerArchipelException {
		int normStock = (int) ct.getNormStockQty();
		int onHand = (int) ct.getScannedQuantity();
		// With nothing entered, norm stock 12 and scanned 9 give 3; an entered 5 gives 5
		// regardless of stock.
		int qty = ct.getEnteredQuantity() > 0 ? (int) ct.getEnteredQuantity() : Math.max(0, normStock - onHand);
		createForTransaction(ct, qty, normStock, onHand, ORIGIN_REALLOCATE);
	}

	/**
	 * Emergency order from the mobile app: the entered quantity is delivered on top of the
	 * standard delivery.
	 */
	public void processEmergencyPDA(LACountTransactionDTO ct, long webUserID) throws ServerArchipelException {
		// The entered quantity is used as is. Zero creates nothing, and a negative entry becomes a
		// negative variation.
		createForTransaction(ct, (int) ct.getEnteredQuantity(), (int) ct.getNormStockQty(), (int) ct.getScannedQuantity(),
				ORIGIN_EMERGENCY);
	}

	/**
	 * Return from the mobile app: the entered quantity is taken back (a negative delivery
	 * variation).
	 */
	public void processReturnPDA(LACountTransactionDTO ct, long webUserID) throws ServerArchipelException {
		// The sign is forced, so an entry of 5 or -5 both book -5.
		createForTransaction(ct, -Math.abs((int) ct.getEnteredQuantity()), (int) ct.getNormStockQty(),
				(int) ct.getScannedQuantity(), ORIGIN_RETURN);
	}

	private void createForTransaction(LACountTransactionDTO ct, int qty, int normStock, int onHand, int origin)
			throws ServerArchipelException {
		// Product, size and finishing always come from the loaded product list entry, never from
		// the transaction.
		ProductListPerDistributionPoint plpd = genericLoad(ct.getProductListPerDistributionPointID(),
				ProductListPerDistributionPoint.class);
		// The list's distribution point wins; the transaction's consumption point is only used
		// when the list has none.
		long dpID = plpd.getDistributionPoint() != null ? plpd.getDistributionPoint().getID() : ct.getConsumptionPointID();
		// A requested date of 0 or less falls back to the day of the transaction timestamp.
		Date date = ct.getRequestedDelDate() > 0 ? ABSUtil.fromLongToDate(ct.getRequestedDelDate())
				: new Date(ct.getTransactionTimestamp());
		createDeliveryVariation(date, dpID, plpd.getProduct(), plpd.getSizeDefinition(), plpd.getFinishingMethod(), qty, normStock,
				onHand, origin);
	}

	/**
	 * Creates the (not yet processed) delivery variation; nothing when the quantity is 0.
	 */
	private void createDeliveryVariation(Date deliveryDate, long distributionPointID, Product product, SizeDefinition size,
			FinishingMethod finishingMethod, int qty, int normStock, int onHand, int origin) throws ServerArchipelException {
		// Zero means nothing to book, so no empty variation row is written.
		if (qty == 0) {
			return;
		}
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(distributionPointID));
		dv.setProduct(product);
		dv.setSizeDefinition(size);
		dv.setFinishingMethod(finishingMethod);
		dv.setDeliveryDate(deliveryDate);
		dv.setAmount(qty);
		dv.setNormStockLevel(normStock);
		dv.setStockCountQty(onHand);
		dv.setOrigin(origin);
		dv.setProcessed(false);
		genericCreate(dv);
		logger.debug("Allocated " + qty + " for distribution point " + distributionPointID + " at "
				+ new Timestamp(System.currentTimeMillis()));
	}
}
