/*
 * Corrects the quantity received against a delivery document, one stock transaction line at a
 * time. For each line it adjusts the non-unique stock quantity at the line's stock room location,
 * creates and stores a correction stock transaction, and links that transaction to the document.
 * When FIFO valuation applies, it also stores a FIFO value entry. The session is captured in the
 * constructor and the two module flags are set once in initialize, which reads the plant through
 * that session. processCorrection therefore depends on both having run, and it runs its steps in
 * the same order for every line.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dto.garment.DTOCorrectReceivedQtySDO;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class CorrectReceivedQtyFromSDOProcessing implements MethodObject {

	// Collaborators
	private Session session;

	private StockRoomService stockRoomService;

	private IPDStockQuantity pdStockQuantity;

	private IPDStockRoom pdStockRoom;

	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;

	/**
	 * Set once in initialize. When true, each correction transaction gets the document number
	 * prefix "C"; when false, or when the lookup failed, the prefix stays null.
	 */
	private boolean hasHTSSTOCKTRANSACTIONS;

	/**
	 * Read for the plant of the current business unit. It is the first condition checked in
	 * processingForFIFOValuation, so it turns off all FIFO entries when false.
	 */
	private boolean hasModuleFifoValuation;

	public CorrectReceivedQtyFromSDOProcessing() {
		// The instance stays bound to the session that was current when it was constructed.
		session = AppServer.getCurrentSession();
	}

	/**
	 * A failed module lookup is only logged and leaves its flag at false, so processing continues
	 * without that module's behaviour.
	 */
	@PostConstruct
	private void initialize() {
		try {
			hasHTSSTOCKTRANSACTIONS = AppServer.getInstance().hasModule("HTSSTOCKTRANSACTIONS");
		} catch (ServerArchipelException e) {
			// log only this error
			ExceptionHandlerServer.handleWithLogOnly(e, "Error loading module HTSSTOCKTRANSACTIONS");
		}
		try {
			// Catches any Exception, because the plant code is reached through the session,
			// business unit and plant chain.
			hasModuleFifoValuation = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FIFOVALUATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading module FIFOVALUATION");
		}
	}

	/**
	 * The same signed qtyToCorrect is applied to every line: a negative value takes pieces out of
	 * the location and a positive value puts them in.
	 */
	public void processCorrection(long stockroomID, DTOCorrectReceivedQtySDO dto, long reasonCodeID, int qtyToCorrect,
			List<DTOStockTransaction> lines) throws ServerArchipelException {
		// An empty list returns before anything is loaded or written.
		if (lines.isEmpty()) {
			return;
		}
		for (DTOStockTransaction line : lines) {
			StockRoomLocation slocation = stockRoomService.genericLoad(line.getStockRoomLocationID(),
					StockRoomLocation.class);

			createOrStoreStockQuantity(line.getStockReservationPerGradeID(), slocation, qtyToCorrect);

			StockReservationPerGrade srg = stockRoomService.genericLoadInfo(line.getStockReservationPerGradeID(),
					StockReservationPerGrade.class);
			QualityGrade qualityGrade = stockRoomService.genericLoadInfo(srg.getQualityGrade().getID(),
					QualityGrade.class);
			// transaction type: new pieces, unclear pieces or defect pieces
			long transactionTypeID = -1;
			// isNewGarment is tested first, so a grade marked both new and defect still gets 1030.
			// Otherwise a non-defect grade gets 1031 and a defect grade gets 1032.
			if (qualityGrade.isNewGarment()) {
				transactionTypeID = 1030L;
			} else if (!qualityGrade.isDefectItem()) {
				transactionTypeID = 1031L;
			} else {
				transactionTypeID = 1032L;
			}

			long stockDefPerItemID = pdStockDefinitionPerItem
					.getStockDefintionPerItemID(line.getStockReservationPerGradeID());

			StockTransaction stockTransaction = createStockTransaction(line.getDocumentNumber(), reasonCodeID,
					slocation, qtyToCorrect, stockDefPerItemID, line.getStockReservationPerGradeID(), qualityGrade,
					transactionTypeID, line.getCalculationPrice());

			// Needs the ID of the transaction just created, so it must come after
			// createStockTransaction.
			stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransaction.getID(), dto.getID(), qtyToCorrect);

			// process FifoValue if exists
			processingForFIFOValuation(false, qtyToCorrect, null, 0, stockTransaction.getCalculationPrice(), srg,
					qualityGrade, stockTransaction.getID());

		}
	}

	/**
	 * Writes a FIFO entry only when the module is on, the stock is not customer-owned, the grade
	 * uses valuation method 1 and the grade is a new garment; in every other case it does nothing.
	 * For example, a quantity of -5 gives transType 2 and +5 gives 1; zero also gives 1.
	 */
	public void processingForFIFOValuation(boolean isCustomerOwned, int quantityPerStockRoomLocation,
			Supplier supplier, long poNumber, double pieceValue, StockReservationPerGrade stockReservationPerGrade,
			QualityGrade qualityGrade, long stockTransactionId) throws ServerArchipelException {
		if (hasModuleFifoValuation && !isCustomerOwned
				&& qualityGrade.getStockValuationMethod() == 1
				&& qualityGrade.isNewGarment()) {
			// 2 = out of warehouse, 1 = into warehouse
			int transType = quantityPerStockRoomLocation < 0 ? 2
					: 1;
			int origin = transType == 2
					? 4 : 4;
			StockValueFifo stockValueFifo = new StockValueFifo(stockReservationPerGrade, transType, origin, pieceValue,
					quantityPerStockRoomLocation, quantityPerStockRoomLocation, Long.valueOf(poNumber), null, null); 
			stockRoomService.createOrStoreStockValueFifo(stockValueFifo);
		}
	}

	/**
	 * The same instant is used for both the date and the timestamp. For example, quantity -3 at
	 * location 42 gives from=42 and to=-1, while quantity 0 counts as an inbound movement.
	 */
	private StockTransaction createStockTransaction(long documentNumber, long reasonCodeID,
			StockRoomLocation location, int quantity, long stockDefPerItemID, long stockResPerGradeID,
			QualityGrade qualityGrade, long transactionTypeID, double price) throws ServerArchipelException {
		long time = System.currentTimeMillis();
		int documentType = 9;
		String documentNumberPrefix = null;
		if (hasHTSSTOCKTRANSACTIONS) {
			documentNumberPrefix = "C";
		}

		long fromStockRoomLocationID = -1L;
		long toStockRoomLocationID = -1L;
		//put the stockRoomLocation in correct field according to the movement
		if (quantity >= 0) {
			toStockRoomLocationID = location.getID();
		} else {
			fromStockRoomLocationID = location.getID();
		}
		StockTransaction stockTransaction = new StockTransaction(stockResPerGradeID, new java.sql.Date(time),
				reasonCodeID, transactionTypeID, false, new Timestamp(time), fromStockRoomLocationID,
				toStockRoomLocationID, documentType, documentNumber, documentNumberPrefix,
				qualityGrade.getStockValuationMethod(), price, null, quantity);
		stockRoomService.genericCreate(stockTransaction);
		return stockTransaction;
	}

	/**
	 * If the lookup of an existing row fails, that is treated as no row: a row is created only for
	 * a positive quantity, so a negative correction with no row changes nothing. For example,
	 * existing 4 plus correction -4 gives 0, so the call with flag false and quantity 0 is taken.
	 */
	private void createOrStoreStockQuantity(long stockResPerGradeID, StockRoomLocation location, int qtyNonUnique)
			throws ServerArchipelException {
		long existingStockQuantityNonUnique = 0;
		try {
			existingStockQuantityNonUnique = HelperService.getIDByCode("STOCKQUANTITY", "QTYNONUNIQUE",
					"STOCKRESERVATIONPERGRADE_ID", stockResPerGradeID, "STOCKROOMLOCATION_ID", location.getID());
		} catch (Exception ex) {
			if (qtyNonUnique > 0) {
				StockQuantity stockQuantity = new StockQuantity(stockResPerGradeID);
				stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
				stockQuantity.setStockRoomLocation(location);
				stockQuantity.setQtyNonUnique(qtyNonUnique);
				pdStockQuantity.create(stockQuantity);
			}
			return;
		}

		if (existingStockQuantityNonUnique + qtyNonUnique > 0) {
			//Update qtynonunique sq
			pdStockQuantity.updateQtyNONUniqueSQ(stockResPerGradeID, qtyNonUnique, location.getID(), true);
		} else {
			//Delete stockQuantity
			pdStockQuantity.updateQtyNONUniqueSQ(stockResPerGradeID, 0, location.getID(), false);
		}
	}

}
