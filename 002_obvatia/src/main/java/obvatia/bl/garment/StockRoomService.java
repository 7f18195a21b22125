package obvatia.bl.garment;

import obvatia.bl.GenericService;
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

import java.sql.Date;
import java.sql.Timestamp;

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
		long relatedCustomerID = customerID > 0 ? customerID : -1L;
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(
				stockRoomID, productID, sizeDefinitionID, customerOwned, relatedCustomerID);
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
		return genericCreate(wost);
	}

	/**
	 * Adds the unique quantity (negative to take off) to the stock of the reservation at the
	 * location, creating the stock row when there is none. Items in the standard size count as
	 * unique stock, the others as unique stock with modifications.
	 */
	public void createOrStoreStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID, int quantity,
			boolean standardSize) throws ServerArchipelException {
		StockQuantity sq = pdStockQuantity.getStockQuantityPerLocation(stockRoomLocationID, stockReservationPerGradeID);
		if (sq == null || sq.getID() <= 0) {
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
		if (sq == null || sq.getID() <= 0) {
			sq = new StockQuantity();
			sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
			sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
			sq.setQtyNonUnique(quantity);
			pdStockQuantity.create(sq);
			return;
		}
		pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID, quantity, stockRoomLocationID, addQuantity);
	}

	/**
	 * Stores the FIFO valuation row: an already stored row is updated, a new one created.
	 */
	public void createOrStoreStockValueFifo(StockValueFifo stockValueFifo) throws ServerArchipelException {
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
		sc.addCondition("A.STOCKRESERVATIONPERGRADE_ID", 1, Long.valueOf(stockReservationPerGradeID), 9);
		StockReservationPerGrade srpg = new StockReservationPerGrade(stockReservationPerGradeID);
		pdStockQuantity.getSumQtyUniqueAndNonUnique(sc, srpg);
		return srpg.getSumQtyNonUnique();
	}
}
