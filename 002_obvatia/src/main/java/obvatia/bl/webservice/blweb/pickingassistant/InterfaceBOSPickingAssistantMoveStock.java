/*
 * Serves a picking-assistant move-stock request that relocates stock from a source stockroom
 * location to a target one. After checking update mode, the device, both locations and the stock
 * reservation, it moves the scanned unique items. It then takes the non-unique quantity off the
 * source reservation and location, and adds it to a reservation under a stock definition with the
 * same stockroom, product, size and customer at the target. The STORENONUNIQUEPERLOCATION setting
 * decides whether that quantity is kept on the per-location stock quantity or on the reservation.
 * Each side writes a stock transaction of type 93, negative at the source and positive at the
 * target, plus a FIFO value record when FIFO valuation is active. Everything is committed once at
 * the end, rolled back on failure, and the finally block logs the call and sets the reply.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantmovestockrequest.PickingAssistantMoveStockRequest;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantmovestockrequest.ScannedUniqueItemType;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value = "prototype")
@Service
public class InterfaceBOSPickingAssistantMoveStock extends
		InterfaceBOSGenericPickingAssistant
{

	protected IPDUniqueItem pdUniqueItem;

	/**
	 * Constructor
	 * 
	 * @throws ABSWebServiceException ABSWebServiceException
	 * @throws ServerArchipelException ServerArchipelException
	 */
	public InterfaceBOSPickingAssistantMoveStock()
			throws ABSWebServiceException, ServerArchipelException
	{
		super();
	}

	@AbsTransactional(doCommit = true)
	public String processPickingAssistantMoveStock(Session session,
			Object objType, ABSServiceHeader header)
			throws ServerArchipelException
	{
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		try
		{
			// Only update requests may move stock; anything else is rejected with ABS006.
			boolean updateMode = isUpdateMode(header, -1);
			if (updateMode == false)
			{
				throw new ABSWebServiceException(
						"ABS006",
						"Transaction " + header.getTransactionType()
								+ " " + "not allowed!");
			}

			PickingAssistantMoveStockRequest moveStockType = (PickingAssistantMoveStockRequest) objType;

			// validate mobile device
			MobileDevice mobileDevice = validateMobileDeviceID(moveStockType
					.getMobileDeviceID());
			// check if mobile device is picking assistant
			if (mobileDevice.isPickingAssistant() == false)
			{

				throw new ABSWebServiceException(
						"PIAS004");

			}

			// update version in mobile devices
			if (header.getVersion() != null
					&& !header.getVersion().equals(
							mobileDevice.getPackingAssistantVersion()))
			{
				pdMobileDevice.updatePickingAssistantVersion(
						header.getVersion(), mobileDevice.getID());
			}

			// validate source stockroom location
			validateStockroomLocationID(moveStockType
					.getSourceStockroomLocationID());

			// The reservation is checked between the two location checks, so a bad reservation
			// stops the move before the target is looked at.
			validateStockReservationPerGradeID(moveStockType
					.getStockReservationPerGradeID());

			// Target stock room location
			validateStockroomLocationID(moveStockType
					.getTargetStockroomLocationID());

			// System settings are loaded before the reason code lookup, which uses the inherited
			// moveStockReasonCode.
			retrieveSystemSettingList();

			/** Get the reason code **/
			long reasonCodeID = -1;
			try
			{
				// If the code cannot be resolved, the failure is only logged and reasonCodeID
				// stays -1 for every record written below.
				reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE",
						"REASONCODE_ID", moveStockReasonCode);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			ArrayList<Long> scannedItemsToMove = new ArrayList<Long>();
			ArrayList<ScannedUniqueItemType> scannedItems = (ArrayList<ScannedUniqueItemType>) moveStockType
					.getScannedUniqueItems();
			// A null or empty scan list leads to moveUniqueItems being called with an empty list.
			if (scannedItems != null && scannedItems.size() > 0)
			{
				Iterator<ScannedUniqueItemType> itS = scannedItems
						.iterator();
				while (itS.hasNext())
				{

					ScannedUniqueItemType ui = itS.next();
					long uniqueItemIDScanned = ui.getUID();
					scannedItemsToMove.add(uniqueItemIDScanned);

				}
			}

			// Unique items are moved first, in the same transaction as the non-unique quantity
			// move that follows.
			moveUniqueItems(scannedItemsToMove, moveStockType
					.getTargetStockroomLocationID(), moveStockType
					.getStockReservationPerGradeID(), reasonCodeID);

			/** Move stock **/
			long now = System.currentTimeMillis();
			Timestamp nowNeg = new Timestamp(System.currentTimeMillis());
			// The increase record gets a timestamp one second after the decrease record, so the
			// two entries have distinct, ordered times.
			Timestamp nowPos = ABSUtil.getDateTimePlusMillis(nowNeg, 1000);

			/** Check if we have to store non uniqueness per location **/
			boolean isStoreNonUniqueQtyPerLocation = false;
			try
			{
				// The setting is read for the plant of the session's current business unit; if
				// reading fails, the flag stays false.
				isStoreNonUniqueQtyPerLocation = AppServer
						.getInstance()
						.getBooleanSettingValue(
								session.getCurrentBusinessUnit().getPlant(),
								"STORENONUNIQUEPERLOCATION");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			StockReservationPerGrade srg = new StockReservationPerGrade(
					moveStockType.getStockReservationPerGradeID());
			
			StockDefinitionPerItem sdi = null;
			try
			{
				// The reservation must be loaded before its stock definition can be read, and that
				// definition supplies the product, supplier and key fields used later.
				pdStockReservationPerGrade.loadInfo(srg);
				sdi = srg.getStockDefinitionPerItem();

				pdStockDefinitionPerItem.loadInfo(sdi);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}

			/** Decrease from source stockroom location **/
			try
			{
				StockQuantity sq = new StockQuantity();
				sq.setStockReservationPerGrade(srg);
				sq
						.setStockRoomLocation(new StockRoomLocation(
								moveStockType
										.getSourceStockroomLocationID()));
				// Loads the stock quantity held by this reservation at the source location.
				pdStockQuantity.load(sq);

				// The source reservation's non-unique and reserved quantities are set to 0
				// outright rather than reduced by the moved amount.
				srg.setQtyNonUnique(0);
				srg.setQtyUniqueWithModifReserved(0);
				pdStockReservationPerGrade.store(srg);

				if (isStoreNonUniqueQtyPerLocation)
				{
					// With per-location storage, for example 10 at the source minus 3 moved leaves
					// 7.
					sq.setQtyNonUnique(sq.getQtyNonUnique() - moveStockType.getMovedQtyNonUnique());
					pdStockQuantity.storeInfo(sq);
				}

				// Removes the source location's stock entry for this reservation, with the
				// per-location flag passed on.
				pdStockQuantity.deleteOldLocationFromStock(
						moveStockType.getSourceStockroomLocationID(), srg
								.getID(), isStoreNonUniqueQtyPerLocation);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}

			/** Create transactions **/
			long transactionTypeID = 93L;
			// Records the outgoing side, for example moved quantity 4 gives -4, stamped nowNeg,
			// from source to target with no further reference.
			long stockTransactionID = stockRoomService
					.createOrStoreStockTransaction(srg.getID(), reasonCodeID,
							-1 * moveStockType.getMovedQtyNonUnique(), false, transactionTypeID,
							false, new Date(now), nowNeg, moveStockType
									.getSourceStockroomLocationID(),
							moveStockType.getTargetStockroomLocationID(), -1,
							"");
			pdStockTransaction.updateStockTransaction(stockTransactionID,
					transactionTypeID, srg.getID());

			/** Decrease from Stock Value Fifo **/

			// There is Fifo Valuation activated we have to create a stockValue
			// Fifo
			if (stockRoomService.hasModuleFifoValuation())
			{

				// The decrease FIFO record uses type 2, while the increase record below uses type
				// 1; both take the moved quantity as a positive number.
				StockValueFifo svf = new StockValueFifo();
				svf.setStockReservationPerGrade(srg);
				svf.setTransactionDate(new Date(System.currentTimeMillis()));
				svf.setTransactionType(2);

				svf.setOrigin(4);

				// The supplier must be loaded before its currency is read to convert the piece
				// value into plant currency.
				pdSupplier.loadInfo(sdi.getDefaultSupplier());

				svf.setPieceValue(stockRoomService
						.convertToPlantCurrency(stockRoomService
								.getPieceValue(sdi), sdi
								.getDefaultSupplier().getCurrency()));
				svf.setQuantity(moveStockType.getMovedQtyNonUnique());
				svf.setQtyActualStock(moveStockType.getMovedQtyNonUnique());
				stockRoomService.createOrStoreStockValueFifo(svf);

			}

			/**
			 * Add new stock definition per item, or load the existing one
			 **/
			try
			{
				// The target stock definition copies the stockroom, product, size and customer
				// keys from the source, with both maximum quantities set to 999.
				StockDefinitionPerItem newSDI = new StockDefinitionPerItem();
				newSDI.setStockRoom(sdi.getStockRoom());
				newSDI.setProduct(sdi.getProduct());
				newSDI.setSizeDefinition(sdi.getSizeDefinition());
				newSDI.setCustomer(sdi.getCustomer());
				newSDI.setCustomerOwned(sdi.isCustomerOwned());
				newSDI.setMaxQtyNew(999);
				newSDI.setMaxQtyUsed(999);

				// The product is loaded so its supplier can serve as the new definition's default
				// supplier.
				pdProduct.loadInfo(sdi.getProduct());
				newSDI.setDefaultSupplier(sdi.getProduct().getSupplier());

				try
				{
					pdStockDefinitionPerItem.create(newSDI);
				}
				catch (Exception eExists)
				{
					// Any create failure is treated as "already exists", and the definition is
					// looked up by its keys, using customer ID -1 when there is no customer.
					newSDI = (StockDefinitionPerItem) pdStockDefinitionPerItem
							.getStockDefinitionPerItem(sdi.getStockRoom()
									.getID(), sdi.getProduct().getID(), sdi
									.getSizeDefinition().getID(), sdi
									.isCustomerOwned(), sdi.getCustomer() == null ? -1
									: sdi.getCustomer().getID());
					newSDI.setDefaultSupplier(sdi.getProduct().getSupplier());
				}

				/* Create stock reservation per grade with qty non unique */
				StockReservationPerGrade srgNew = new StockReservationPerGrade();
				try
				{
					srgNew.setStockDefinitionPerItem(newSDI);
					srgNew.setQualityGrade(srg.getQualityGrade());
					// With per-location storage the reservation keeps 0 and the quantity lives on
					// the stock quantity; otherwise the reservation holds the moved amount.
					srgNew
							.setQtyNonUnique(isStoreNonUniqueQtyPerLocation ? 0
									: moveStockType.getMovedQtyNonUnique());
					pdStockReservationPerGrade.create(srgNew);

				}
				catch (Exception eNotExists)
				{
					// For an existing reservation the moved amount is added to what it holds, for
					// example 2 + 5 = 7, unless per-location storage keeps it at 0.
					srgNew = pdStockReservationPerGrade
							.getStockReservationPerGrade(newSDI.getID(), srg
									.getQualityGrade().getID());
					srgNew
							.setQtyNonUnique(isStoreNonUniqueQtyPerLocation ? 0
									: moveStockType.getMovedQtyNonUnique()
											+ srgNew.getQtyNonUnique());
					pdStockReservationPerGrade.store(srgNew);
				}

				/** Increase in target stockroom location **/
				StockQuantity sq = new StockQuantity();
				sq.setStockReservationPerGrade(srgNew);
				sq
						.setStockRoomLocation(new StockRoomLocation(
								moveStockType
										.getTargetStockroomLocationID()));
				try
				{
					// If loading the target stock quantity fails, the catch creates it with the
					// same quantity rule instead of storing it.
					pdStockQuantity.loadInfo(sq);
					sq
							.setQtyNonUnique(isStoreNonUniqueQtyPerLocation ? sq
									.getQtyNonUnique()
									+ moveStockType.getMovedQtyNonUnique()
									: 0);
					pdStockQuantity.store(sq);
				}
				catch (Exception eNotExists)
				{
					sq
							.setQtyNonUnique(isStoreNonUniqueQtyPerLocation ? sq
									.getQtyNonUnique()
									+ moveStockType.getMovedQtyNonUnique()
									: 0);
					pdStockQuantity.create(sq);
				}
				/** Create transactions **/
				stockTransactionID = stockRoomService
						.createOrStoreStockTransaction(srgNew.getID(),
								reasonCodeID, moveStockType.getMovedQtyNonUnique(),
								false, transactionTypeID, false, new Date(
										now), nowPos,
								moveStockType.getSourceStockroomLocationID(),
								moveStockType
										.getTargetStockroomLocationID(), -1,
								"");
				// Links the positive counterpart of the source transaction, stamped nowPos, to the
				// target reservation.
				pdStockTransaction.updateStockTransaction(stockTransactionID,
						transactionTypeID, srgNew.getID());

				/** Increase to Stock Value Fifo **/
				// There is Fifo Valuation activated we have to create a
				// stockValue
				// Fifo
				if (stockRoomService.hasModuleFifoValuation())
				{

					StockValueFifo svf = new StockValueFifo();
					svf.setStockReservationPerGrade(srg);
					svf.setTransactionDate(new Date(System
							.currentTimeMillis()));
					// Type 1 marks the FIFO increase, valued in the same way as the decrease
					// above.
					svf.setTransactionType(1);

					svf
							.setOrigin(4);

					pdSupplier.loadInfo(sdi.getDefaultSupplier());

					svf.setPieceValue(stockRoomService
							.convertToPlantCurrency(stockRoomService
									.getPieceValue(sdi), sdi
									.getDefaultSupplier().getCurrency()));

					svf.setQuantity(moveStockType.getMovedQtyNonUnique());
					svf.setQtyActualStock(moveStockType.getMovedQtyNonUnique());
					stockRoomService.createOrStoreStockValueFifo(svf);
				}

			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			// A successful move replies with an empty body.
			response = "";
			Transaction.commit();
		}

		catch (ABSWebServiceException wex)
		{
			// Business errors carry their code in the message and the detail in the additional
			// error message.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex)
		{
			// Unexpected errors are logged and reported under the generic code "Error".
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! "
					+ ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}

		finally
		{

			if (createWebServiceLog)
			{
				// Unlike the count-line service, there is no XML fallback here, so the log records
				// an empty response.
				if (response == null || response.equals(""))
				{
					try
					{
						response = "";
					}
					catch (Exception e1)
					{
						ExceptionHandlerServer.handleWithLogOnly(e1, "");
					}
				}
			}
			try
			{
				setWebServiceLogAndMessageResponse(header, errorCode,
						errorMessageDetailed, returnCode, response);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// The reply is an empty string in every case; the outcome is carried by the return and
		// error codes passed to setWebServiceLogAndMessageResponse.
		return response;
	}
}
