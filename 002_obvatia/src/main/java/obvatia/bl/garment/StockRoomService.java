package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.customer.Currency;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDStockValueFifo;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Stock bookkeeping of the stockrooms: finds or creates the stock definition of an item and its
 * reservation per grade, keeps the quantities per location and writes the stock transactions.
 * The methods run inside the transaction of the caller.
 */
@Service
public class StockRoomService extends GenericService {

	private static final String MODULE_FIFO_VALUATION = "FIFOVALUATION";

	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockQuantity pdStockQuantity;
	private IPDStockTransaction pdStockTransaction;
	private IPDStockRoom pdStockRoom;
	private IPDStockValueFifo pdStockValueFifo;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	/** Transaction type of a receipt into stock. */
	private static final long TRANSACTION_TYPE_RECEIVE = 10L;
	/** Transaction type of a stock correction. */
	private static final long TRANSACTION_TYPE_CORRECTION = 93L;
	/** FIFO valuation: transaction type of an issue out of stock. */
	private static final int FIFO_TRANSACTION_ISSUE = 2;
	/** FIFO valuation: transaction type of a receipt into stock. */
	private static final int FIFO_TRANSACTION_RECEIVE = 1;

	/**
	 * True when the plant of the current business unit has the FIFO stock valuation module. A
	 * failing license lookup is logged and counts as no module.
	 */
	public boolean hasModuleFifoValuation() {
		try {
			Session session = getSession();
			if (session == null || session.getCurrentBusinessUnit() == null) {
				return false;
			}
			return AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					MODULE_FIFO_VALUATION);
		} catch (Exception e) {
			// A failing lookup counts as a missing module, so receipts then write no FIFO layer.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module " + MODULE_FIFO_VALUATION);
			return false;
		}
	}

	/**
	 * ID of the stock definition of the item in the stockroom, created when there is none yet.
	 * A customer ID of 0 or less means general stock. With putDefaultSupplier true a new
	 * definition gets the default supplier of the product.
	 */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, boolean putDefaultSupplier) throws ServerArchipelException {
		return createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerID, customerOwned,
				putDefaultSupplier, -1L);
	}

	/**
	 * As {@link #createOrGetStockDefinitionPerItem(long, long, long, long, boolean, boolean)};
	 * a supplier ID above 0 becomes the default supplier of a new definition.
	 */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, boolean putDefaultSupplier, long supplierID)
			throws ServerArchipelException {
		// Any customer ID of 0 or less becomes -1, so the lookup and a new definition both treat
		// it as general stock without customer.
		long relatedCustomerID = customerID > 0 ? customerID : -1L;
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(
				stockRoomID, productID, sizeDefinitionID, customerOwned, relatedCustomerID);
		// An existing definition is returned unchanged; the supplier settings below apply only to
		// a newly created one.
		if (sdi != null && sdi.getID() > 0) {
			return sdi.getID();
		}
		sdi = new StockDefinitionPerItem();
		sdi.setStockRoom(new StockRoom(stockRoomID));
		sdi.setProduct(new Product(productID));
		sdi.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		sdi.setCustomerOwned(customerOwned);
		sdi.setCustomer(relatedCustomerID > 0 ? new Customer(relatedCustomerID) : null);
		long sdiID = pdStockDefinitionPerItem.create(sdi);
		sdi.setID(sdiID);
		// An explicit supplier wins over putDefaultSupplier; the default supplier is used only
		// when none is given.
		if (supplierID > 0) {
			pdStockDefinitionPerItem.updateSupplier(sdiID, supplierID);
		} else if (putDefaultSupplier) {
			pdStockDefinitionPerItem.putDefaultSupplier(sdi);
		}
		return sdiID;
	}

	/**
	 * ID of the reservation per grade of the stock definition, created with zero quantities when
	 * there is none and create is true; -1 when it is missing and create is false.
	 */
	public long createOrGetStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID, boolean create)
			throws ServerArchipelException {
		StockReservationPerGrade srpg = pdStockReservationPerGrade.getStockReservationPerGrade(stockDefinitionPerItemID,
				qualityGradeID);
		if (srpg != null && srpg.getID() > 0) {
			return srpg.getID();
		}
		// Callers passing false must check for -1 before using the ID.
		if (!create) {
			return -1L;
		}
		srpg = new StockReservationPerGrade();
		srpg.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
		srpg.setQualityGrade(new QualityGrade(qualityGradeID));
		return pdStockReservationPerGrade.create(srpg);
	}

	/**
	 * Reservation per grade of the general (not customer related) stock of the item, null when
	 * the stockroom has no such stock.
	 */
	public StockReservationPerGrade findStockReservationPerGrade(long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, boolean customerOwned) throws ServerArchipelException {
		return getStockReservationPerGrade(stockRoomID, productID, sizeDefinitionID, -1L, customerOwned, qualityGradeID);
	}

	/**
	 * Reservation per grade of the item in the stockroom for the customer (0 or less for general
	 * stock), null when there is none.
	 */
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID,
			long sizeDefinitionID, long customerID, boolean customerOwned, long qualityGradeID)
			throws ServerArchipelException {
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(
				stockRoomID, productID, sizeDefinitionID, customerOwned, customerID > 0 ? customerID : -1L);
		if (sdi == null || sdi.getID() <= 0) {
			return null;
		}
		StockReservationPerGrade srpg = pdStockReservationPerGrade.getStockReservationPerGrade(sdi.getID(),
				qualityGradeID);
		if (srpg == null || srpg.getID() <= 0) {
			return null;
		}
		// The reservation may come back without its definition. The definition found above is
		// filled in so callers can read it.
		if (srpg.getStockDefinitionPerItem() == null) {
			srpg.setStockDefinitionPerItem(sdi);
		}
		return srpg;
	}

	/**
	 * Writes a stock transaction without document and returns its ID. A location ID or unique
	 * item ID of 0 or less leaves that link empty.
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean uniqueStock, long transactionTypeID, boolean delayed, Date transactionDate,
			Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID, long uniqueItemID,
			String remark) throws ServerArchipelException {
		// Without a document the transaction gets document type 0, number 0, no prefix, valuation
		// method 0, price 0.0 and no new size.
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, uniqueStock,
				transactionTypeID, delayed, transactionDate, transactionTimestamp, fromStockRoomLocationID,
				toStockRoomLocationID, 0, 0L, null, 0, 0.0, uniqueItemID, -1L, remark);
	}

	/**
	 * Writes a stock transaction with its document (type, number and prefix), valuation method
	 * and calculation price, and returns its ID. A new size definition ID above 0 records a size
	 * change of the item.
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean uniqueStock, long transactionTypeID, boolean delayed, Date transactionDate,
			Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID, int documentType,
			long documentNumber, String documentNumberPrefix, int stockValuationMethod, double calculationPrice,
			long uniqueItemID, long newSizeDefinitionID, String remark) throws ServerArchipelException {
		StockTransaction st = new StockTransaction(stockReservationPerGradeID, transactionDate, reasonCodeID,
				transactionTypeID, uniqueStock, transactionTimestamp, fromStockRoomLocationID, toStockRoomLocationID,
				documentType, documentNumber, documentNumberPrefix, stockValuationMethod, calculationPrice, remark,
				quantity);
		st.setDelayed(delayed);
		if (uniqueItemID > 0) {
			st.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
		}
		if (newSizeDefinitionID > 0) {
			st.setNewSizeDefinition(new SizeDefinition(newSizeDefinitionID));
		}
		long id = pdStockTransaction.create(st);
		st.setID(id);
		return id;
	}

	/**
	 * Links a stock transaction to the work order line it was made for.
	 */
	public long createOrStoreWorkOrderStockTransaction(long stockTransactionID, long workOrderLineID, int quantity)
			throws ServerArchipelException {
		WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
		wost.setStockTransaction(new StockTransaction(stockTransactionID));
		wost.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		wost.setQuantity(quantity);
		// Returns the ID given by genericCreate.
		return genericCreate(wost);
	}

	/**
	 * Adds the unique quantity (negative to take off) to the stock of the reservation at the
	 * location, creating the stock row when there is none. Items in the standard size count as
	 * unique stock, the others as unique stock with modifications.
	 */
	public void createOrStoreStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID, int quantity,
			boolean standardSize) throws ServerArchipelException {
		// a stock row is keyed by reservation and location: it has no id of its own
		StockQuantity sq = pdStockQuantity.getStockQuantityPerLocation(stockRoomLocationID, stockReservationPerGradeID);
		// A missing row is created even for a negative quantity, so taking off at an empty
		// location leaves negative stock.
		if (sq == null) {
			sq = new StockQuantity();
			sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
			sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
			if (standardSize) {
				sq.setQtyUnique(quantity);
			} else {
				sq.setQtyUniqueWithModifications(quantity);
			}
			pdStockQuantity.create(sq);
			return;
		}
		// the lookup above reads the non-unique quantity only: load the whole row before adding
		pdStockQuantity.loadInfo(sq);
		if (standardSize) {
			sq.setQtyUnique(sq.getQtyUnique() + quantity);
		} else {
			sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() + quantity);
		}
		pdStockQuantity.store(sq);
	}

	/**
	 * Books a non-unique quantity on the location of the reservation: added to (addQuantity true)
	 * or replacing the quantity there; a missing stock row is created with the quantity.
	 */
	public void createOrStoreStockQuantityNonUnique(long stockReservationPerGradeID, long stockRoomLocationID,
			int quantity, boolean addQuantity) throws ServerArchipelException {
		StockQuantity sq = pdStockQuantity.getStockQuantityPerLocation(stockRoomLocationID, stockReservationPerGradeID);
		if (sq == null) {
			sq = new StockQuantity();
			sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
			sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
			sq.setQtyNonUnique(quantity);
			pdStockQuantity.create(sq);
			return;
		}
		// With addQuantity false the quantity replaces the stored one. A missing row is created
		// with the quantity either way, so the flag matters only for an existing row.
		pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID, quantity, stockRoomLocationID, addQuantity);
	}

	/**
	 * Stores the FIFO valuation row: an already stored row is updated, a new one created.
	 */
	public void createOrStoreStockValueFifo(StockValueFifo stockValueFifo) throws ServerArchipelException {
		// An ID above 0 means the row is already stored.
		if (stockValueFifo.getID() > 0) {
			genericStore(stockValueFifo);
		} else {
			stockValueFifo.setID(genericCreate(stockValueFifo));
		}
	}

	/**
	 * Stockroom with the highest priority among the stockrooms the business unit services, null
	 * when it services none.
	 */
	public StockRoom getStockRoomHighestPriorityForBU(long businessUnitID) throws ServerArchipelException {
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
	}

	/**
	 * Stockroom with the highest priority for the business unit of the current session.
	 */
	public StockRoom getStockRoomHighestPriority() throws ServerArchipelException {
		BusinessUnit businessUnit = getSession() != null ? getSession().getCurrentBusinessUnit() : null;
		if (businessUnit == null) {
			return null;
		}
		return getStockRoomHighestPriorityForBU(businessUnit.getID());
	}

	/**
	 * Total non-unique quantity on stock over all locations of the reservation per grade.
	 */
	public long getSumQtyNonUnique(long stockReservationPerGradeID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockReservationPerGrade", 1, Long.valueOf(stockReservationPerGradeID), 9);
		StockReservationPerGrade srpg = new StockReservationPerGrade(stockReservationPerGradeID);
		// The sum is written into srpg rather than returned; only the non-unique total is read
		// here.
		pdStockQuantity.getSumQtyUniqueAndNonUnique(sc, srpg);
		return srpg.getSumQtyNonUnique();
	}

	/**
	 * Receives items into stock: per location the quantity at the same index of quantities is
	 * booked on the reservation per grade of the item (created when missing), with a stock
	 * transaction of the given type (0 or less gives the receive type). Unique items (forUnique)
	 * are booked as unique stock, the others as non-unique stock. A purchase order line ID above
	 * 0 links the transactions to that line and adds the quantity to its received quantity.
	 * Returns the IDs of the stock transactions written, in location order.
	 */
	public ArrayList receiveItemIntoStock(boolean forUnique, boolean isGenerate, String idCode, int numberOfItems,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int documentType,
			int stockValuationMethod, long reasonCodeID, boolean customerOwned, long customerRelatedID,
			ArrayList stockRoomLocationIDs, ArrayList quantities, boolean delayed, String remark,
			Date transactionDate, String supplierDeliveryNoteNumber, LabelLayout labelLayout, int labelCopies,
			boolean printLabels, Timestamp transactionTimestamp, boolean putDefaultSupplier, long documentNumber,
			long purchaseOrderLineID, double calculationPrice, long transactionTypeID, long supplierID,
			boolean recordPassiveStock, Long purchaseOrderNumber, int origin, Long workOrderNumber,
			Long deliveryNoteNumber, boolean updateFifoValuation, String documentNumberPrefix)
			throws ServerArchipelException {
		ArrayList transactionIDs = new ArrayList();
		if (stockRoomLocationIDs == null || quantities == null) {
			return transactionIDs;
		}
		// The stock definition and reservation are created before the loop, so they exist even
		// when every quantity is 0.
		long sdiID = createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerRelatedID,
				customerOwned, putDefaultSupplier, supplierID);
		long srpgID = createOrGetStockReservationPerGrade(sdiID, qualityGradeID, true);
		// One date and one timestamp serve all transactions of the call.
		Date date = transactionDate != null ? transactionDate : new Date(System.currentTimeMillis());
		Timestamp timestamp = transactionTimestamp != null ? transactionTimestamp
				: new Timestamp(System.currentTimeMillis());
		long typeID = transactionTypeID > 0 ? transactionTypeID : TRANSACTION_TYPE_RECEIVE;
		long totalQuantity = 0;
		// With lists of different length the extra entries of the longer one are ignored.
		int count = Math.min(stockRoomLocationIDs.size(), quantities.size());
		for (int i = 0; i < count; i++) {
			long locationID = ((Number) stockRoomLocationIDs.get(i)).longValue();
			int quantity = ((Number) quantities.get(i)).intValue();
			// Zero quantities write no transaction and add no ID, so the returned list can be
			// shorter than the locations and its indexes need not match theirs.
			if (quantity == 0) {
				continue;
			}
			if (forUnique) {
				createOrStoreStockQuantity(srpgID, locationID, quantity, true);
			} else if (locationID > 0) {
				createOrStoreStockQuantityNonUnique(srpgID, locationID, quantity, true);
			} else {
				// without a location (no passive stock per location) the pieces are stock of the
				// grade, where ragging and issuing from stock take them off
				changeNonUniqueStockOfGrade(srpgID, quantity);
			}
			long stockTransactionID = createOrStoreStockTransaction(srpgID, reasonCodeID, quantity, forUnique, typeID,
					delayed, date, timestamp, -1L, locationID, documentType, documentNumber, documentNumberPrefix,
					stockValuationMethod, calculationPrice, -1L, -1L, remark != null ? remark : "");
			transactionIDs.add(Long.valueOf(stockTransactionID));
			if (purchaseOrderLineID > 0) {
				createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, quantity,
						supplierDeliveryNoteNumber);
			}
			// Quantities are summed with their sign, so negatives lower what is booked on the
			// order line and in the FIFO layer.
			totalQuantity += quantity;
		}
		// The received quantity of the order line is raised once, with the net total after the
		// loop, not per location.
		if (purchaseOrderLineID > 0 && totalQuantity != 0) {
			pdPurchaseOrderLine.updateQuantity(purchaseOrderLineID, "quantityReceived", (int) totalQuantity);
		}
		// New stock adds a FIFO layer valued at the calculation price or the piece value.
		if (updateFifoValuation && totalQuantity > 0 && !customerOwned && hasModuleFifoValuation()) {
			// A calculation price of 0 or less takes the piece value from the FIFO layers of the
			// item.
			double pieceValue = calculationPrice > 0 ? calculationPrice
					: getPieceValue(new StockDefinitionPerItem(sdiID));
			StockValueFifo svf = new StockValueFifo(new StockReservationPerGrade(srpgID), FIFO_TRANSACTION_RECEIVE,
					origin, pieceValue, totalQuantity, totalQuantity, purchaseOrderNumber, workOrderNumber,
					deliveryNoteNumber);
			svf.setRemark(remark);
			createOrStoreStockValueFifo(svf);
		}
		return transactionIDs;
	}

	/**
	 * Receives the items of a purchase order line into stock: as
	 * {@link #receiveItemIntoStock}, with the supplier of the order as default supplier of a new
	 * stock definition and the order number on the FIFO valuation. Returns the IDs of the stock
	 * transactions written.
	 */
	public ArrayList receiveItemIntoStockPO(boolean forUnique, boolean isGenerate, String idCode, int numberOfItems,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID,
			boolean customerOwned, long customerRelatedID, ArrayList stockRoomLocationIDs, ArrayList quantities,
			boolean delayed, LabelLayout labelLayout, long supplierID, boolean recordPassiveStock,
			long purchaseOrderHeaderID, long purchaseOrderLineID, boolean isUpdatingTransferStock,
			String supplierDeliveryNoteNumber, String remark) throws ServerArchipelException {
		Long purchaseOrderNumber = null;
		if (purchaseOrderHeaderID > 0) {
			PurchaseOrderHeader po = genericLoadInfo(purchaseOrderHeaderID, PurchaseOrderHeader.class);
			if (po != null && po.getPurchaseOrderNumber() > 0) {
				purchaseOrderNumber = Long.valueOf(po.getPurchaseOrderNumber());
			}
		}
		// The order number doubles as document number, 0 when there is none. Document type,
		// valuation method and calculation price go as 0, so the FIFO layer takes the piece value.
		// Labels print only when a layout is given. No FIFO layer is written while transfer stock
		// is being updated.
		return receiveItemIntoStock(forUnique, isGenerate, idCode, numberOfItems, stockRoomID, productID,
				sizeDefinitionID, qualityGradeID, 0, 0, reasonCodeID, customerOwned, customerRelatedID,
				stockRoomLocationIDs, quantities, delayed, remark, null, supplierDeliveryNoteNumber, labelLayout, -1,
				labelLayout != null, null, true, purchaseOrderNumber != null ? purchaseOrderNumber.longValue() : 0L,
				purchaseOrderLineID, 0.0, TRANSACTION_TYPE_RECEIVE, supplierID, recordPassiveStock,
				purchaseOrderNumber, 1, null, null, !isUpdatingTransferStock, null);
	}

	/**
	 * Quantity of the product and size that can be picked for a work order line: the stock of
	 * the grades with a priority up to the requested one, in the preferred stockroom (0 for all
	 * stockrooms), for the customer owned or related stock or the general stock, minus what is
	 * reserved. With onlyNonUnique only non-unique stock counts; includeModifications adds the
	 * unique stock with modifications.
	 */
	public long getQuantityPickableForWOL(long workOrderLineID, long customerID, boolean customerOwned,
			long productID, long sizeDefinitionID, int qualityGradePriority, boolean onlyNonUnique,
			boolean includeModifications, long relatedCustomerID, boolean customerRelated, long preferredStockroomID,
			int origin, boolean woForWearers) throws ServerArchipelException {
		// Customer owned wins over customerRelated; with neither, the stock without customer is
		// read.
		long stockCustomerID = customerOwned ? customerID : (customerRelated ? relatedCustomerID : -1L);
		// Conditions on the reservation and its stock definition, shared by both queries.
		StringBuilder conditions = new StringBuilder()
				.append(" and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID")
				.append(" and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID")
				.append(" and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and QG.PRIORITY <= ?")
				.append(" and SDI.CUSTOMEROWNED = ?")
				.append(stockCustomerID > 0 ? " and SDI.CUSTOMER_ID = ?" : " and nvl(SDI.CUSTOMER_ID, 0) = 0")
				.append(preferredStockroomID > 0 ? " and SDI.STOCKROOM_ID = ?" : "");
		// Each column gets nvl before the addition, so a column with no rows counts as 0 instead
		// of making the whole sum null. The modifications term is added whenever
		// includeModifications is true, also with onlyNonUnique.
		String onStockSql = "select nvl(sum(SQ.QTYNONUNIQUE), 0)"
				+ (onlyNonUnique ? "" : " + nvl(sum(SQ.QTYUNIQUE), 0)")
				+ (includeModifications ? " + nvl(sum(SQ.QTYUNIQUEWITHMODIFICATIONS), 0)" : "")
				+ " from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG"
				+ " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID" + conditions;
		// Reservations are summed per reservation row, without the STOCKQUANTITY join. A
		// reservation with no stock row still counts as reserved while adding nothing to the stock
		// on hand.
		String reservedSql = "select nvl(sum(SRG.QTYNONUNIQUERESERVED), 0)"
				+ (onlyNonUnique ? "" : " + nvl(sum(SRG.QTYUNIQUERESERVED), 0)")
				+ (includeModifications ? " + nvl(sum(SRG.QTYUNIQUEWIITHMODIFRESERVED), 0)" : "")
				+ " from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG"
				+ " where 1 = 1" + conditions;
		// querySum binds the markers in the order the conditions are appended: product, size,
		// grade priority and customer owned flag, then the customer and then the stockroom. The
		// last two are bound only when their ID is above 0, the same tests that add their "?" to
		// the conditions. Changing either side alone shifts the bindings.
		long onStock = querySum(onStockSql, productID, sizeDefinitionID, qualityGradePriority, customerOwned,
				stockCustomerID, preferredStockroomID);
		long reserved = querySum(reservedSql, productID, sizeDefinitionID, qualityGradePriority, customerOwned,
				stockCustomerID, preferredStockroomID);
		// What is reserved for this line itself can be picked for it.
		long ownReserved = 0L;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select nvl(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ownReserved = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is on stock minus all reservations plus those of this line. E.g. 10 on stock and 6
		// reserved, of which 2 for this line, gives 10 - 6 + 2 = 6. The result can be negative
		// when more is reserved than on stock. The line's own reservations are summed without the
		// product, grade or stockroom filters.
		return onStock - reserved + ownReserved;
	}

	private long querySum(String sql, long productID, long sizeDefinitionID, int qualityGradePriority,
			boolean customerOwned, long customerID, long stockRoomID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setInt(index++, qualityGradePriority);
			// The customer owned flag is stored as Y or N.
			stmt.setString(index++, customerOwned ? "Y" : "N");
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
			}
			if (stockRoomID > 0) {
				stmt.setLong(index++, stockRoomID);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0L;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Takes the quantity out of the FIFO valuation of the reservation: the oldest layers with
	 * stock left are reduced first, and an issue row (type 2, the quantity positive as the
	 * picking assistant writes it) valued at the average piece value of the layers used is
	 * written. A timestamp in milliseconds dates the issue (null for now).
	 */
	public void decreaseStockValueFifo(StockReservationPerGrade srg, long quantity, int origin,
			Long purchaseOrderNumber, Long workOrderNumber, Long timestampMillis) throws ServerArchipelException {
		// Nothing is written for a null reservation or a quantity of 0 or less.
		if (srg == null || quantity <= 0) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<long[]> layers = new ArrayList<long[]>();
		ArrayList<Double> values = new ArrayList<Double>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select STOCKVALUEFIFO_ID, QTYACTUALSTOCK, PIECEVALUE"
					+ " from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ? and QTYACTUALSTOCK > 0"
					+ " order by TRANSACTIONDATE, STOCKVALUEFIFO_ID");
			stmt.setLong(1, srg.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				layers.add(new long[] { rs.getLong(1), rs.getLong(2) });
				values.add(Double.valueOf(rs.getDouble(3)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		long rest = quantity;
		double totalValue = 0.0;
		// Layers are used oldest first, in the order of the query: date, then ID. E.g. layers of 4
		// at 10.0 and 6 at 12.0, issuing 7, empty the first and leave 3 in the second. The value
		// is 40 + 36 = 76, so the piece value is 76 / 7 ≈ 10.86.
		for (int i = 0; i < layers.size() && rest > 0; i++) {
			long[] layer = layers.get(i);
			long taken = Math.min(rest, layer[1]);
			StockValueFifo svf = new StockValueFifo(layer[0]);
			// The layer is loaded whole before the store so that only its actual stock changes.
			pdStockValueFifo.load(svf);
			svf.setQtyActualStock(layer[1] - taken);
			pdStockValueFifo.store(svf);
			totalValue += taken * values.get(i).doubleValue();
			rest -= taken;
		}
		// When the layers hold less than the quantity, only the covered pieces are valued and
		// averaged, yet the issue row still carries the full quantity. No layers at all gives
		// piece value 0.
		long valued = quantity - rest;
		double pieceValue = valued > 0 ? totalValue / valued : 0.0;
		// The issue row keeps 0 actual stock, so the layer query above never picks it up for a
		// later issue.
		StockValueFifo issue = new StockValueFifo(srg, FIFO_TRANSACTION_ISSUE, origin, pieceValue, quantity, 0L,
				purchaseOrderNumber, workOrderNumber, null);
		if (timestampMillis != null) {
			issue.setTransactionDate(new Date(timestampMillis.longValue()));
		}
		createOrStoreStockValueFifo(issue);
	}

	/**
	 * Value of one piece of the item: the average FIFO price of its reservations per grade, 0
	 * when none has a price.
	 */
	public double getPieceValue(StockDefinitionPerItem sdi) throws ServerArchipelException {
		if (sdi == null) {
			return 0.0;
		}
		// Reservations the definition already holds are used as they are. Their IDs are read from
		// the database only when none are loaded.
		ArrayList<StockReservationPerGrade> reservations = sdi.getAllStockReservationsPerGrade();
		if (reservations == null) {
			reservations = new ArrayList<StockReservationPerGrade>();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("select STOCKRESERVATIONPERGRADE_ID"
						+ " from STOCKRESERVATIONPERGRADE where STOCKDEFINITIONPERITEM_ID = ?");
				stmt.setLong(1, sdi.getID());
				rs = stmt.executeQuery();
				while (rs.next()) {
					reservations.add(new StockReservationPerGrade(rs.getLong(1)));
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		// The first reservation whose average FIFO price is above 0 gives the value; the remaining
		// reservations are not read.
		for (StockReservationPerGrade srpg : reservations) {
			double price = pdStockValueFifo.getAveragePricePerSRPG(srpg.getID());
			if (price > 0) {
				return price;
			}
		}
		return 0.0;
	}

	/**
	 * Converts an amount in the given currency into the plant currency with the exchange rate of
	 * that currency; without currency or rate the amount is returned as it is.
	 */
	public double convertToPlantCurrency(double amount, Currency currency) throws ServerArchipelException {
		if (currency == null) {
			return amount;
		}
		double rate = currency.getExchangeRate();
		// A rate of 0 or less on the passed currency loads the stored rate by ID. E.g. 100 at rate
		// 1.2 gives 120. With no rate found, the amount comes back unchanged.
		if (rate <= 0 && currency.getID() > 0) {
			Currency loaded = genericLoadInfo(currency.getID(), Currency.class);
			rate = loaded != null ? loaded.getExchangeRate() : 0;
		}
		return rate > 0 ? amount * rate : amount;
	}

	/**
	 * Corrects the stock of the reservation by the quantity (negative to take off): the
	 * non-unique quantity at the location (or unique quantity with unique true) is changed, without
	 * a location the non-unique quantity of the grade, and a correction transaction is written.
	 */
	public void correctStockReservation(StockReservationPerGrade srpg, long quantity, ReasonCode reasonCode,
			long stockRoomLocationID, boolean unique) throws ServerArchipelException {
		// A quantity of 0 books nothing and writes no transaction.
		if (srpg == null || quantity == 0) {
			return;
		}
		// A unique correction without a location changes no quantity but still writes the
		// correction transaction.
		if (stockRoomLocationID > 0) {
			if (unique) {
				createOrStoreStockQuantity(srpg.getID(), stockRoomLocationID, (int) quantity, true);
			} else {
				createOrStoreStockQuantityNonUnique(srpg.getID(), stockRoomLocationID, (int) quantity, true);
			}
		} else if (!unique) {
			// without a location the non-unique stock of the grade itself is corrected
			changeNonUniqueStockOfGrade(srpg.getID(), quantity);
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The location goes on the from side for a negative quantity and on the to side for a
		// positive one, so the transaction shows the direction of the correction.
		createOrStoreStockTransaction(srpg.getID(), reasonCode != null ? reasonCode.getID() : -1L, quantity, unique,
				TRANSACTION_TYPE_CORRECTION, false, new Date(now.getTime()), now,
				quantity < 0 ? stockRoomLocationID : -1L, quantity > 0 ? stockRoomLocationID : -1L, -1L, "");
	}

	/**
	 * Changes the non-unique stock of new items (grade of new garments) of the general stock of
	 * the product and size in the stockroom by the quantity, on the first location of the
	 * reservation (without one, on the grade itself), and writes a stock transaction for the
	 * document number.
	 */
	public void updateNonUniqueStockForNEW(long stockRoomID, long productID, long sizeDefinitionID, int quantity,
			long documentNumber, String remark) throws ServerArchipelException {
		if (quantity == 0) {
			return;
		}
		long gradeNewID = -1L;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = 'Y' order by PRIORITY, QUALITYGRADE_ID");
			rs = stmt.executeQuery();
			if (rs.next()) {
				gradeNewID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is general stock: no customer, not customer owned, and a new definition gets the
		// default supplier.
		long sdiID = createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, -1L, false, true);
		long srpgID = createOrGetStockReservationPerGrade(sdiID, gradeNewID, true);
		// the plain load leaves the location empty: this lookup gives the first stock location
		StockReservationPerGrade srpg = pdStockReservationPerGrade.getStockInfoForPickingAssistant(srpgID);
		long locationID = srpg != null && srpg.getLocationID() > 0 ? srpg.getLocationID() : -1L;
		if (locationID > 0) {
			createOrStoreStockQuantityNonUnique(srpgID, locationID, quantity, true);
		} else {
			// without a location the non-unique stock of the grade itself is changed
			changeNonUniqueStockOfGrade(srpgID, quantity);
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		createOrStoreStockTransaction(srpgID, -1L, quantity, false, TRANSACTION_TYPE_CORRECTION, false,
				new Date(now.getTime()), now, quantity < 0 ? locationID : -1L, quantity > 0 ? locationID : -1L, 0,
				documentNumber, null, 0, 0.0, -1L, -1L, remark != null ? remark : "");
	}

	/** Changes the non-unique quantity kept on the stock reservation per grade itself by the quantity. */
	private void changeNonUniqueStockOfGrade(long stockReservationPerGradeID, long quantity) throws ServerArchipelException {
		StockReservationPerGrade stored = new StockReservationPerGrade(stockReservationPerGradeID);
		pdStockReservationPerGrade.load(stored);
		// The quantity is added to the stored value, read and written within the caller's
		// transaction.
		stored.setQtyNonUnique(stored.getQtyNonUnique() + quantity);
		pdStockReservationPerGrade.store(stored);
	}

	/**
	 * Moves a unique item in stock from the customer owned stock to the stock related to the
	 * customer in the same stockroom: one piece less on the customer owned reservation and one
	 * more on the customer related one, each with a stock transaction for the item.
	 */
	public void moveUIFromCustomerOwnedStockToCustomerRelatedStock(UniqueItemNonPool ui, long customerID)
			throws ServerArchipelException {
		long qualityGradeID = ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getQualityGrade() != null
				? ui.getUniqueItemFixedInfo().getQualityGrade().getID() : -1L;
		// The item's place comes from its stock transactions; without a transaction to a location
		// nothing is moved.
		long[] stock = findUniqueItemStock(ui.getID());
		if (stock == null) {
			return;
		}
		long fromSrpgID = stock[0];
		long locationID = stock[1];
		StockReservationPerGrade from = genericLoadInfo(fromSrpgID, StockReservationPerGrade.class);
		StockDefinitionPerItem fromSdi = from != null && from.getStockDefinitionPerItem() != null
				? genericLoadInfo(from.getStockDefinitionPerItem().getID(), StockDefinitionPerItem.class) : null;
		if (fromSdi == null || fromSdi.getStockRoom() == null) {
			return;
		}
		// The grade of the item wins; the grade of the current reservation is only the fallback.
		if (qualityGradeID <= 0 && from.getQualityGrade() != null) {
			qualityGradeID = from.getQualityGrade().getID();
		}
		// Not customer owned with the customer ID gives the customer related stock in the same
		// stockroom.
		long toSdiID = createOrGetStockDefinitionPerItem(fromSdi.getStockRoom().getID(), ui.getProduct().getID(),
				ui.getSizeDefinition().getID(), customerID, false, true);
		long toSrpgID = createOrGetStockReservationPerGrade(toSdiID, qualityGradeID, true);
		boolean standardSize = ui.isStockWithStandardSize();
		// Both bookings use the same location and size kind, so the piece only changes
		// reservation.
		createOrStoreStockQuantity(fromSrpgID, locationID, -1, standardSize);
		createOrStoreStockQuantity(toSrpgID, locationID, 1, standardSize);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(now.getTime());
		createOrStoreStockTransaction(fromSrpgID, -1L, -1, true, TRANSACTION_TYPE_CORRECTION, false, today, now,
				locationID, -1L, ui.getID(), "");
		// This receiving transaction carries the to location that findUniqueItemStock reads to
		// find the item later.
		createOrStoreStockTransaction(toSrpgID, -1L, 1, true, TRANSACTION_TYPE_CORRECTION, false, today, now, -1L,
				locationID, ui.getID(), "");
	}

	/** Reservation per grade and location of the last stock transaction of the unique item. */
	private long[] findUniqueItemStock(long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Newest timestamp first. The higher ID decides between transactions with the same
			// timestamp, as the two of a move have.
			stmt = Transaction.getConnection().prepareStatement("select STOCKRESERVATIONPERGRADE_ID, TOSTOCKROOMLOCATION_ID"
					+ " from STOCKTRANSACTION where UNIQUEITEM_LINK_ID = ? and TOSTOCKROOMLOCATION_ID is not null"
					+ " order by TRANSACTIONTIMESTAMP desc, STOCKTRANSACTION_ID desc");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return new long[] { rs.getLong(1), rs.getLong(2) };
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Links the fabric charges to the unique item made from them.
	 */
	public void createUniqueItemFabricCharges(long[] fabricChargeIDs, long uniqueItemID) throws ServerArchipelException {
		if (fabricChargeIDs == null || fabricChargeIDs.length == 0) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement("insert into UNIQUEITEMFABRICCHARGE (UNIQUEITEMFABRICCHARGE_ID, UNIQUEITEM_ID,"
					+ " FABRICCHARGE_ID) values (SEQ_UNIQUEITEMFABRICCHARGE.nextval, ?, ?)");
			// IDs of 0 or less are skipped, and one prepared statement is reused for every insert.
			for (long fabricChargeID : fabricChargeIDs) {
				if (fabricChargeID <= 0) {
					continue;
				}
				stmt.setLong(1, uniqueItemID);
				stmt.setLong(2, fabricChargeID);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Links a stock transaction to the purchase order line it received (or, with a negative
	 * quantity, returned) items for, with the delivery note number of the supplier.
	 */
	public long createOrStorePurchaseOrderStockTransaction(long stockTransactionID, long purchaseOrderLineID,
			int quantity, String supplierDeliveryNoteNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			long id = -1L;
			// The ID is drawn from the sequence first so it can be returned to the caller.
			stmt = con.prepareStatement("select SEQ_PURCHASEORDERSTOCKTRANS.nextval from DUAL");
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
			// The first statement is closed and rs cleared before reuse, so the finally block does
			// not close them a second time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = con.prepareStatement("insert into PURCHASEORDERSTOCKTRANSACTION (PURCHASEORDERSTOCKTRANS_ID,"
					+ " STOCKTRANSACTION_ID, PURCHASEORDERLINE_ID, QUANTITY, SUPPLIERDELNOTENUMBER) values (?, ?, ?, ?, ?)");
			stmt.setLong(1, id);
			stmt.setLong(2, stockTransactionID);
			stmt.setLong(3, purchaseOrderLineID);
			stmt.setInt(4, quantity);
			stmt.setString(5, supplierDeliveryNoteNumber);
			stmt.executeUpdate();
			return id;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Supplier to order from under advanced purchasing: the first supplier of the stockroom with
	 * the highest priority of the business unit, loaded with its data (the scan procedures take
	 * its currency for the new item), null when it has none.
	 */
	public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException {
		StockRoom stockRoom = getStockRoomHighestPriorityForBU(businessUnitID);
		if (stockRoom == null) {
			return null;
		}
		ArrayList suppliers = pdStockRoom.getAllSuppliers(stockRoom.getID());
		if (suppliers == null) {
			return null;
		}
		for (Iterator it = suppliers.iterator(); it.hasNext();) {
			Object o = it.next();
			// The supplier list may hold StockRoomSupplier links or Supplier objects; the first
			// that yields a supplier is used.
			Supplier supplier = o instanceof StockRoomSupplier ? ((StockRoomSupplier) o).getSupplier()
					: o instanceof Supplier ? (Supplier) o : null;
			if (supplier != null) {
				// the stockroom lists its suppliers by ID only
				return genericLoadInfo(supplier.getID(), Supplier.class);
			}
		}
		return null;
	}

	/**
	 * Stores the quantity a picking assistant picked for a picking sequence of the pick list and
	 * takes it off the stock: the pick list line location (the one of the line at the given
	 * stock room location, else the one of the sequence) and the line get the picked quantity,
	 * the stock quantity and a stock transaction are booked, and the quantity is spread over the
	 * picking sequences and their originating lines. With pdaPickWithDifferences 1 the line is
	 * closed even when less than asked was picked.
	 */
	public void storePickedQuantityAndUpdateStock(long pickListID, long pickingSequenceID, long stockRoomLocationID,
			int qtyPicked, int pdaPickWithDifferences) throws ServerArchipelException {
		long pickListLineID = -1L;
		long pickListLineLocationID = -1L;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select PICKLISTLINE_ID, PICKLISTLOCATION_ID from PICKLISTPICKINGSEQUENCE"
							+ " where PICKLISTPICKINGSEQUENCE_ID = ? and PICKLIST_ID = ?");
			stmt.setLong(1, pickingSequenceID);
			stmt.setLong(2, pickListID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				pickListLineID = rs.getLong(1);
				pickListLineLocationID = rs.getLong(2);
			}
			// Closed and cleared, so the finally block closes only the second query when one is
			// made.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			// A line location at the given stockroom location takes precedence over the one of the
			// picking sequence.
			if (pickListLineID > 0 && stockRoomLocationID > 0) {
				stmt = Transaction.getConnection().prepareStatement(
						"select PICKLISTLINELOCATION_ID from PICKLISTLINELOCATION"
								+ " where PICKLISTLINE_ID = ? and STOCKROOMLOCATION_ID = ?");
				stmt.setLong(1, pickListLineID);
				stmt.setLong(2, stockRoomLocationID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					pickListLineLocationID = rs.getLong(1);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A sequence that is not on this pick list, or that has no line location, ends with an
		// exception before anything is booked.
		if (pickListLineID <= 0 || pickListLineLocationID <= 0) {
			throw new ServerArchipelException("No pick list line found for picking sequence " + pickingSequenceID
					+ " of pick list " + pickListID, "");
		}
		// A pick of 0 or less books nothing unless picking with differences is on. In that case
		// the line is still confirmed, so it can close short.
		if (qtyPicked <= 0 && pdaPickWithDifferences != 1) {
			return;
		}
		PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
		pickListGenerator.processConfirmPickingNonUnique(pdaPickWithDifferences == 1, qtyPicked, pickListID,
				pickListLineID, pickListLineLocationID);
		// Originating work order lines are only updated for a positive pick.
		if (qtyPicked > 0) {
			pickListGenerator.updatePickedQtysForOriginatingWOLines(pickListID, pickListLineID,
					pickListLineLocationID, qtyPicked);
		}
	}
}
