/*
 * Moves garment stock from a source stockroom location to a target location and writes a padded
 * text log of every row and the totals. It handles unique items, which are tracked one by one, and
 * non-unique quantities, which are counted. The entry points are moveStock (stockroom and code
 * ranges), moveCWSStock (one location to one target location, with an optional grade change) and
 * moveStockQuickScan (each item to its own target). Each creates a log under the Processes folder,
 * writes a header, then runs the unique and/or non-unique workers. The workers update the instance
 * counters nrOfErrors, nrItemsMoved and nrItemToBeMoved; the entry point resets them before each
 * section and reads them afterwards, so one instance must run one process at a time. Stock changes
 * are booked as stock transactions: decreases are stamped at the run's start time and increases
 * one second later.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the counters and
 * receivedUniqueItems of one process are not shared with another process obtained separately.
 */
@Service
@Scope("prototype")
public class MoveStockProcess implements IMoveStockProcess, MethodObject {

	/**
	 * Message bundle for the moveStock log texts and for the pre-check result column of both
	 * pre-check passes.
	 */
	private ABSResourceBundle res;
	/**
	 * Message bundle for the moveCWSStock and quick-scan logs and for the per-row move results
	 * written by writeUniqueItemToLog and writeNonUniqueItemToLog.
	 */
	private ABSResourceBundle resCWS;
	
	/**
	 * Used through charAt(0) as the pad character for the fixed-width log columns.
	 */
	private static final String SPACE = " ";

	/**
	 * Field initializers run before the constructor body, so the constructor can already read the
	 * session's language to build the bundle locales. The session also supplies the user name and
	 * the scan user.
	 */
	private Session session = AppServer.getCurrentSession();

    /**
     * Collaborators used to read, create and store stock records; stockRoomService additionally
     * creates stock transactions and FIFO stock values.
     */
    private StockRoomService stockRoomService;
	private IPDStockRoom pdStockRoom;
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private IPDStockQuantity pdStockQuantity;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDSupplier pdSupplier;
	private IPDReasonCode pdReasonCode;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDScan pdScan;
	private IPDStockTransaction pdStockTransaction;
	private IPDCustomer pdCustomer;
  	private IPDStandardLocationPerProduct pdStandardLocationPerProduct;
  	private IPDQualityGrade pdQualityGrade;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDReceiveInStockHistory pdReceiveInStockHistory;

	/**
	 * Subfolder of the log folder that receives every log file written here and the path built by
	 * getOutputFilePath.
	 */
	public static final String PROCESSED_DIR = "Processes";
	/**
	 * Rows (unique) or reservations/quantities (non-unique) that failed a check or a move; reset
	 * by the entry points before each section and printed as the error total afterwards.
	 */
	private long nrOfErrors;
	/**
	 * Unique moves add one per item, CWS non-unique moves add the moved quantity, and the range
	 * non-unique path copies the pre-check total.
	 */
	private long nrItemsMoved;
	/**
	 * Set by the pre-check passes to the number planned for moving. The unique move loop resets it
	 * and recounts only the items actually moved, so after a real run it matches nrItemsMoved.
	 */
	private long nrItemToBeMoved;
	/**
	 * Unique items successfully moved by the last processUniqueStock run that reached the move
	 * loop; moveStockQuickScan returns it to its caller.
	 */
	private ArrayList receivedUniqueItems;
		
	/**
	 * Both bundles use the session language code in lower case plus the JVM's default country. For
	 * example, a language code of FR on a server whose default country is CH gives the locale
	 * fr_CH.
	 */
	public MoveStockProcess() throws ServerArchipelException {
    	this.res = ABSResourceBundle.getBundle(
                "ServerMessages_Res",
                new Locale(
                    session.getCurrentLanguage().getCode().toLowerCase(), 
                    Locale.getDefault().getCountry()
                )
	        );
    	this.resCWS = ABSResourceBundle.getBundle(
                "MoveStockWithinStockroomForm_Res",
                new Locale(
                    session.getCurrentLanguage().getCode().toLowerCase(), 
                    Locale.getDefault().getCountry()
                )
	        );
	}
	
	/**
	 * Pre-check for the range move. It logs each unique item with its status and returns false if
	 * any item has a non-zero getRepairsTotal, which the code uses as a status code: 0 ok, 1
	 * location error, 2 business-unit error. nrItemToBeMoved counts only the items before the
	 * first error, because processOk never turns back to true. For example, statuses 0,0,1,0 give
	 * nrItemToBeMoved 2, nrOfErrors 1, and a return of false.
	 */
	private boolean writeProcessUniqueStock(ArrayList uiArray, OutputStreamWriter log) throws ServerArchipelException {
		Iterator it = uiArray.iterator();
		UniqueItem uinp = null;
		boolean processOk = true;
		String msgResult = "";		long nrItems = 0;
		// The planned count is rebuilt from zero on every pre-check.
		nrItemToBeMoved = 0;
		
		try {
			while (it.hasNext()) {
				uinp = (UniqueItem)it.next();
				// Any non-zero status counts as an error. A value other than 1 or 2 keeps the
				// previous row's message text.
				if (uinp.getRepairsTotal() != 0) {
					processOk = false;
					nrOfErrors++;
				}
				if (uinp.getRepairsTotal() == 0) {
					msgResult = res.getString("msgResultOk");
				}
				if (uinp.getRepairsTotal() == 1) {
					msgResult = res.getString("msgResultLocationErr_Unique");
				}
				if (uinp.getRepairsTotal() == 2) {
					msgResult = res.getString("msgResultBUErr");
				}
				nrItems++;
				// After the first error processOk stays false, so later good items are no longer
				// added to the planned count.
				if (processOk) {
					nrItemToBeMoved++;
				}
				// Only the first 300 items are written to the log; the checks and counters still
				// cover every item.
				if (nrItems <= 300) {
					log.write(ABSUtil.rightPad(uinp.getProduct().getCode(), 15, SPACE.charAt(0)) + 
							  ABSUtil.rightPad(uinp.getSizeDefinition().getCode(), 15, SPACE.charAt(0)) + 
							  ABSUtil.rightPad(uinp.getPrimaryID(), 25, SPACE.charAt(0)) + 
							  msgResult);
				}
			}
			return processOk;
		} catch(Exception ex) {
			// On an unexpected failure the exception goes to the server handler, and the method
			// returns the result gathered so far.
			ExceptionHandlerServer.handle(ex);
		}
		return processOk;
	}
	
	/**
	 * Convenience overload that forwards to the full version in range mode: no CWS handling, no
	 * explicit item IDs, no target location object, no grade change, no service locations, and
	 * transaction type 93.
	 */
	private void processUniqueStock(ProxyCallbackProgressListener proxyPL, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, 
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, 
			int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, 
			boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo,
			long reasonCodeID,
			boolean testRun,
			OutputStreamWriter log
			) throws ServerArchipelException {
		processUniqueStock(
				proxyPL,
				minStockroomID,
				maxStockroomID,
				minLocationID,
				maxLocationID,
				minProductCode,
				maxProductCode,
				minSizeCode,
				maxSizeCode,
				stockType,
				stockGrade,
				bStockCustRelated,
				bStockCustOwned, 
				stockCustomerNo,
				bOverflowLocation,
				bChangeStockCustRelated,
				bChangeStockCustOwned,
				bGeneralStock,
				changeCustomerNo,
				reasonCodeID,
				testRun,
				log,
				false, //boolean isCWS,
				false, //boolean moveCompletely,
				null, //ArrayList uniqueItemsIDs
				null, //StockRoomLocation srlTo,
				false, //boolean changeGrade, 
				null, //QualityGrade newQualityGrade, 
				false, // boolean isFromLocTypeService, 
				false, // boolean isToLocTypeService,
				93L //long transactionTypeID
				);
	}	

	/**
	 * Moves unique items in one of two modes. In range mode (isCWS false) it selects items by
	 * stockroom, location, code, grade and customer criteria, runs writeProcessUniqueStock as a
	 * pre-check and moves only in a non-test run that passed it. In CWS mode it selects items at
	 * one location (all, or the given IDs) and always moves them. Per item it checks business
	 * unit, standard location and volume, decreases the source stock, relocates and possibly
	 * regrades the item, books it into a target reservation and stock quantity, creates a scan,
	 * and writes a log row.
	 */
	public void processUniqueStock(ProxyCallbackProgressListener proxyPL, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, 
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, 
			boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNoOrID, 
			boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo,
			long reasonCodeID,
			boolean testRun,
			OutputStreamWriter log,
			boolean isCWS, boolean moveCompletely, ArrayList uniqueItemsIDs, StockRoomLocation srlTo, boolean changeGrade, QualityGrade newQualityGrade, boolean isFromLocTypeService, boolean isToLocTypeService, long transactionTypeID
			) throws ServerArchipelException {
		try {
			// Stock type 2 means non-unique stock only (see the moveStock header), so there is
			// nothing to do here.
			if (stockType == 2) {
				return;
			}
			
			// The same parameter holds a customer ID in CWS mode and a customer number in range
			// mode; the unused one stays -1.
			long stockCustomerNo = -1L;
			long stockRelatedCustomerID = -1L;
			
			if (isCWS) {
				stockRelatedCustomerID = stockCustomerNoOrID;
			} else {
				stockCustomerNo = stockCustomerNoOrID;
			}
			
			// Counters are reset here as well as by the callers, so the totals reflect only this
			// run.
			nrItemsMoved = 0;
			nrItemToBeMoved = 0;
			if (!isCWS) {
				// The reservation warning appears only when the move leaves the stockroom or
				// involves customer-owned stock. It is only logged and does not stop the move.
				if ((minStockroomID != maxStockroomID || bChangeStockCustOwned || bStockCustOwned)
					&& pdStockRoom.getReservationForStock(minStockroomID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, 
							stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo)) {
					log.write(res.getString("msgWarningStockRes"));
				}
			}
			ArrayList uiArrayList = null;
			// CWS mode selects by source location and source stockroom; a complete move passes
			// null IDs so every matching item is included.
			if (isCWS) {
				if (moveCompletely) {
					uiArrayList = pdUniqueItem.getInfoForMoveStockWithinStockRoom(minLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGrade, bStockCustRelated, bStockCustOwned, stockRelatedCustomerID, null, minStockroomID);
				} else {
					// A partial CWS move with no selected items returns before any logging. The
					// counters stay zero and receivedUniqueItems is not replaced.
					if (uniqueItemsIDs == null || uniqueItemsIDs.size() == 0) {
						return;
					}
					uiArrayList = pdUniqueItem.getInfoForMoveStockWithinStockRoom(minLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGrade, bStockCustRelated, bStockCustOwned, stockRelatedCustomerID, uniqueItemsIDs, minStockroomID);
				}
			} else {
				uiArrayList = pdUniqueItem.getUniqueItemForProcessUniqueStock(minStockroomID, maxStockroomID, minLocationID, maxLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation, bChangeStockCustRelated, bChangeStockCustOwned, changeCustomerNo);
			}
			UniqueItem ui = null;
			StockDefinitionPerItem sdi = null;
			StockReservationPerGrade srg = null;

			boolean resultProcess = true;
			// Only range mode runs the pre-check; in CWS mode resultProcess stays true, so the
			// move always proceeds.
			if (!isCWS) {
				resultProcess = writeProcessUniqueStock(uiArrayList, log);
			}
			// In CWS mode the move runs even when testRun is set; range mode moves only in a
			// non-test run.
			if (isCWS || !testRun) {
    			long transTypeID = transactionTypeID;
    			// When a service-type location is the source, these replace transactionTypeID on
    			// the outgoing record (415 for a new-garment grade, 416 otherwise). When it is the
    			// target, the incoming record uses 405 or 406 on the same basis.
    			long moveNewItemTransID = 415L;
    			long moveUsedItemTransID = 416L;
    			long moveToNewItemTransID = 405L;
    			long moveToUsedItemTransID = 406L;
    			// The pre-check figure is discarded; from here the count grows only with items
    			// actually moved.
    			nrItemToBeMoved = 0;
    			// Cache key for the last resolved target definition and reservation. Consecutive
    			// items with the same product, size, grade and modification flag reuse sdi and srg
    			// without touching the database. With a list ordered A,A,B the lookup runs twice;
    			// with A,B,A it runs three times.
    			long prevProdId = -1;
    			long prevSizeID = -1;
    			long prevQualityGradeID = -1;
    			long prevModification = -1;
    			sdi = null;
    			srg = null;
    			String cwsErrMsg = null;
    			// The result list is replaced on each run that reaches this point, so
    			// moveStockQuickScan never returns items from an earlier run.
    			receivedUniqueItems = new ArrayList();
				// A failed pre-check skips the whole move loop, so no stock is changed and no
				// result rows follow the pre-check rows.
				if (resultProcess) {
					if (proxyPL != null) {
						if (uiArrayList.size() > 0 ) {
							// CWS callers use the main bar for the unique and non-unique sections,
							// so items advance the sub-unit bar instead.
							if (isCWS) {
								proxyPL.setNoOfSubunitsBar(uiArrayList.size());
							} else {
								proxyPL.setNoOfUnitsBar(uiArrayList.size());
							}
						}
					}
					boolean gradeChanged = false;
					Iterator uiIt = uiArrayList.iterator();
					// All transactions of the run share one date. Outgoing ones are stamped nowNeg
					// and incoming ones nowPos, one second (1000 ms) later, so each increase is
					// timestamped after its decrease.
					long now = System.currentTimeMillis();
					Timestamp nowNeg = new Timestamp(System.currentTimeMillis());
					Timestamp nowPos = ABSUtil.getDateTimePlusMillis(nowNeg, 1000); 
					// a target location of -1 means each item carries its own target location
					boolean isQuickScan = (maxLocationID == -1);
					while (uiIt.hasNext()) {
						ui = (UniqueItem)uiIt.next();
						cwsErrMsg = null;
						gradeChanged = false;
						// In quick scan the target location comes from each item's
						// getLastDeliveryNoteNumber. maxLocationID is overwritten per item because
						// the stock quantity, fixed info and transactions below all read it. srlTo
						// is reloaded with its current used volume so the volume check sees the
						// real fill.
						if (isQuickScan) {
							maxLocationID = ui.getLastDeliveryNoteNumber();
							srlTo = new StockRoomLocation(maxLocationID);
							pdStockRoomLocation.loadInfo(srlTo);
							srlTo.setNoOfItemsStocked(pdStockRoomLocation.getUsedVolume(srlTo.getID(), true));
							pdStockRoom.loadInfo(srlTo.getStockRoom());
						}
						// Reloads the item so the checks below use current business unit, product
						// and customer data.
						pdUniqueItem.loadInfo(ui);
			        	// Business-unit and standard-location checks run only for a complete move.
			        	// Each failing check overwrites cwsErrMsg, so the row shows the last
			        	// failure found.
			        	if (moveCompletely) {
				            if (!pdStockRoom.isBUServicingStockroom(maxStockroomID, ui.getBusinessUnit().getID())) {
				            	cwsErrMsg = resCWS.getString("msgWrongBU");
				            }
				    		if (!bOverflowLocation) {
					            boolean b = pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(
					            		srlTo.getID(), bStockCustRelated, stockRelatedCustomerID, bStockCustOwned, bGeneralStock, 
					            		ui, (changeGrade && newQualityGrade != null ? newQualityGrade : null)
					            		);
					            if (!b) {
					            	cwsErrMsg = resCWS.getString("msgWrongLocation");
					            }
				    		}
			        	}
			            // The volume check applies in every mode when the target stockroom has
			            // volume checking on. For example, 48 units stocked plus an item of 3
			            // volume units against a location volume of 50 gives 51 > 50, so the item
			            // is rejected.
			            if (srlTo.getStockRoom().isVolumeCheck() && (srlTo.getNoOfItemsStocked() + ui.getProduct().getVolumeUnits()) > srlTo.getVolume()) {
			            	cwsErrMsg = resCWS.getString("msgOverVolume");
			            }
			        	
			            // Only items that passed every check are moved; the others count as errors
			            // and are still logged below.
			            if (cwsErrMsg == null) {
							String msgError = res.getString("msgErrDecreaseStockQty");
							// The source stock quantity is decreased first. A null result means no
							// source quantity was decreased, so no outgoing transaction is
							// written, but the item is still relocated and booked at the target.
							StockQuantity sq = pdStockRoom.decreaseUniqueStock(ui.getID(), isCWS);
							long oldStockReservationPerGradeID = -1;
							long stockTransactionID = -1;
							if (sq != null) {
								oldStockReservationPerGradeID = sq.getStockReservationPerGrade().getID();
								// In CWS mode transTypeID is reset per item, so a service-type
								// choice for one item does not carry over to the next.
								if (isCWS) {
									transTypeID = transactionTypeID;
						    		// For a service-type source, the grade of the source
						    		// reservation decides the type: a new-garment grade gives 415,
						    		// any other grade 416.
						    		if (isFromLocTypeService) {
						    			StockReservationPerGrade theSrg = new StockReservationPerGrade(sq.getStockReservationPerGrade().getID());
						    			pdStockReservationPerGrade.loadInfo(theSrg);
						    			pdQualityGrade.loadInfo(theSrg.getQualityGrade());
						    			if (theSrg.getQualityGrade().isNewGarment()) {
						    				transTypeID = moveNewItemTransID;
						    			} else {
						    				transTypeID = moveUsedItemTransID;
						    			}
						    		}
									// Quantity -1 books one item out of the source reservation,
									// between the source and target location IDs. The update call
									// then sets the type and reservation on the created record.
									stockTransactionID = stockRoomService.createOrStoreStockTransaction(sq.getStockReservationPerGrade().getID(), reasonCodeID, -1, true, transTypeID, false, new Date(now), nowNeg, minLocationID, maxLocationID, 0, 0, null, 0, 0, ui.getID(), -1, "");
									pdStockTransaction.updateStockTransaction(stockTransactionID, transTypeID, sq.getStockReservationPerGrade().getID());
								} else {
									stockTransactionID = stockRoomService.createOrStoreStockTransaction(sq.getStockReservationPerGrade().getID(), reasonCodeID, -1, true, transactionTypeID, false, new Date(now), nowNeg, minLocationID, maxLocationID, 0, 0, null, 0, 0, ui.getID(), -1, "");
									pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, sq.getStockReservationPerGrade().getID());
								}
								// FIFO stock values are reduced only in range mode and only when
								// the FIFO valuation module is present.
								if (!isCWS && stockRoomService.hasModuleFifoValuation()) {
									stockRoomService.decreaseStockValueFifo(sq.getStockReservationPerGrade(), 1, 4, null, null, System.currentTimeMillis());
								}
							}
							msgError = res.getString("msgErrUpdateLocation");
							UniqueItemFixedInfo uif = ui.getUniqueItemFixedInfo();
							pdUniqueItemFixedInfo.loadInfo(uif);
							long oldQualityGradeID = ((uif.getQualityGrade() != null) ? uif.getQualityGrade().getID() : -1); 
							// The grade changes only in CWS mode with a requested new grade that
							// differs from the item's current one or when the item has none;
							// gradeChanged drives the note on the log row.
							if (isCWS && changeGrade && newQualityGrade != null && (uif.getQualityGrade() == null || newQualityGrade.getID() != uif.getQualityGrade().getID())) {
								uif.setQualityGrade(newQualityGrade);
								gradeChanged = true;
							}
							// The item's fixed info gets the target location and is stored before
							// any customer or business-unit change to the item itself.
							uif.setStockRoomLocation(new StockRoomLocation(maxLocationID));
							pdUniqueItemFixedInfo.store(uif);
							pdUniqueItem.loadInfo(ui);
							boolean bStore = false;
							// Moving to general stock clears the customer link and the
							// customer-owned flag in every mode.
							if (bGeneralStock) {
								pdUniqueItem.loadInfo(ui);
								ui.setRelatedCustomer(null);
								ui.setCustomerOwned(false);
								bStore = true;
							} else {
								// In range mode a requested change sets both the owned flag and
								// the customer number. In CWS mode the customer data is left
								// unchanged unless the move is to general stock.
								if (!isCWS) {
									if (bChangeStockCustRelated || bChangeStockCustOwned) {
						                ui.setCustomerOwned(bChangeStockCustOwned);
						                ui.setRelatedCustomer(new Customer(changeCustomerNo));
						                bStore = true;
									}
								}
							}
				            StockRoom toStockRoom = srlTo.getStockRoom();
				            pdStockRoom.load(toStockRoom);
				            // The item is moved to the business unit that manages the target
				            // stockroom, when that stockroom has one and it differs.
				            if ((srlTo.getStockRoom().getManagedByBU() != null) && (ui.getBusinessUnit().getID() != srlTo.getStockRoom().getManagedByBU().getID())) {
				            	ui.setBusinessUnit(srlTo.getStockRoom().getManagedByBU());
				            	bStore = true;
				            }
				            // The item row is written only when a customer or business-unit field
				            // was changed.
				            if (bStore) {
				            	pdUniqueItem.store(ui);
				            }
							//create new StockReservationPerGrade if needed
							long hasModification = (ui.getAllUniqueItemModifications() == null ? 0 : 1);
    						// The comparison reads the grade of the item's fixed info, so every
    						// moved item must have a quality grade here.
    						if ((prevProdId != ui.getProduct().getID()) || 
    							(prevSizeID != ui.getSizeDefinition().getID()) || 
    							(prevQualityGradeID != uif.getQualityGrade().getID()) ||
    							(prevModification != hasModification)
    							) {
        						prevProdId = ui.getProduct().getID();
        						prevSizeID = ui.getSizeDefinition().getID();
        						prevQualityGradeID = uif.getQualityGrade().getID();
        						prevModification = hasModification;
        						try {
        							// A new target definition is tried first, in the target
        							// stockroom with the item's product, size, customer and owned
        							// flag. If create throws, the code takes it as already
        							// existing and reads the existing one.
        							sdi = new StockDefinitionPerItem();
        			                sdi.setStockRoom(new StockRoom(maxStockroomID));
        			                sdi.setProduct(ui.getProduct());
        			                sdi.setSizeDefinition(ui.getSizeDefinition());
        			                sdi.setCustomer(ui.getRelatedCustomer());
        			                sdi.setCustomerOwned(ui.isCustomerOwned());
        			                // Definitions created by this process get 999 for both maximum
        			                // quantities.
        			                sdi.setMaxQtyNew(999);
        			                sdi.setMaxQtyUsed(999);
        			                if (!isCWS) {
        			                	pdProduct.loadInfo(ui.getProduct());
        			                }
        			                sdi.setDefaultSupplier(ui.getProduct().getSupplier());
									try {
										pdStockDefinitionPerItem.create(sdi, false);
									} catch (Exception eExists) {
					    				// The existing definition is found by stockroom, product,
					    				// size, owned flag and customer ID, with -1 when the item
					    				// has no customer.
					    				sdi = (StockDefinitionPerItem)pdStockDefinitionPerItem.getStockDefinitionPerItem(
					    						maxStockroomID, 
					    						ui.getProduct().getID(),
												ui.getSizeDefinition().getID(),
												ui.isCustomerOwned(),
												(ui.getRelatedCustomer() == null ? -1 : ui.getRelatedCustomer().getID())
					    						);
            			                if (!isCWS) {
            			                	pdProduct.loadInfo(ui.getProduct());
            			                }
            			                sdi.setDefaultSupplier(ui.getProduct().getSupplier());
									}
            						// Likewise the reservation per grade is created first. On
            						// failure the existing one for the same definition keys and
            						// grade is read.
            						srg = new StockReservationPerGrade();
            						try {
            							srg.setStockDefinitionPerItem(sdi);
            							srg.setQualityGrade(uif.getQualityGrade());
            							pdStockReservationPerGrade.create(srg, false);
									} catch (Exception eNotExists) {
					    				srg = pdStockReservationPerGrade.getStockReservationPerGrade(
					    						maxStockroomID,
					    						ui.getProduct().getID(),
												ui.getSizeDefinition().getID(),
												ui.isCustomerOwned(),
												(ui.getRelatedCustomer() == null ? -1 : ui.getRelatedCustomer().getID()),
												uif.getQualityGrade().getID()
					    					);
									} 
        						} catch(Exception e) {
        							// Failures while resolving the target records are logged only;
        							// the item continues with whatever sdi and srg now hold.
        							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        		}
    						}
    						//create/increase new StockQuantity on new Location
    						if (srg != null) {
    							// A stockroom mismatch reported for the reservation is written to
    							// the server log only and does not block the move.
    							String wrongStockMsg = pdStockQuantity.checkStockroomForSQ(srg.getID());
    							if(wrongStockMsg != null){
    								ExceptionHandlerServer.addToLogOnly("WrongStockRoom for SRG: "+ srg.getID() + "\n" + wrongStockMsg);
    							}
    							// Range mode books the incoming item with +1 and
    							// transactionTypeID. With FIFO valuation it also records one piece
    							// at the definition's value, converted from the default supplier's
    							// currency to the plant currency.
    							if (!isCWS) {
        							stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, 1, true, transactionTypeID, false, new Date(now), nowPos, minLocationID, maxLocationID, 0, 0, null, 0, 0, ui.getID(), -1, "");
        							pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
        							if (stockRoomService.hasModuleFifoValuation()) {
    									StockValueFifo svf = new StockValueFifo();
    									svf.setStockReservationPerGrade(srg);
    									svf.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
    									svf.setTransactionType(1);
    									svf.setOrigin(4);
    									pdSupplier.loadInfo(sdi.getDefaultSupplier());
    									svf.setPieceValue(stockRoomService.convertToPlantCurrency(stockRoomService.getPieceValue(sdi), sdi.getDefaultSupplier().getCurrency()));
    									svf.setQuantity(1);
    									svf.setQtyActualStock(1);
    									stockRoomService.createOrStoreStockValueFifo(svf);
        							}
    							}
    							// In CWS mode the incoming type is transactionTypeID, or for a
    							// service-type target 405 when the target grade is a new-garment
    							// grade and 406 otherwise.
    							if (isCWS) {
    								transTypeID = transactionTypeID;
						    		if (isToLocTypeService) {
						    			pdQualityGrade.loadInfo(srg.getQualityGrade());
						    			if (srg.getQualityGrade().isNewGarment()) {
						    				transTypeID = moveToNewItemTransID;
						    			} else {
						    				transTypeID = moveToUsedItemTransID;
						    			}
						    		}
        							stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, 1, true, transTypeID, false, new Date(now), nowPos, minLocationID, maxLocationID, 0, 0, null, 0, 0, ui.getID(), -1, "");
        							pdStockTransaction.updateStockTransaction(stockTransactionID, transTypeID, srg.getID());
    							}
    							// The target stock quantity for the reservation at the target
    							// location gains one item, counted separately for items with and
    							// without modifications.
    							StockQuantity sqNew = new StockQuantity();
    							sqNew.setStockReservationPerGrade(srg);
    							sqNew.setStockRoomLocation(new StockRoomLocation(maxLocationID));
    							try {
    								pdStockQuantity.loadInfo(sqNew, false);
    	        					if (ui.getAllUniqueItemModifications() != null) {
    	        						sqNew.setQtyUniqueWithModifications(sqNew.getQtyUniqueWithModifications() + 1);
    	        					} else {
    	        						sqNew.setQtyUnique(sqNew.getQtyUnique() + 1);
    	        					}
    	        					pdStockQuantity.store(sqNew, false);
								} catch (Exception eNotExists) {
    	        					// If loading fails the row is taken as missing and created
    	        					// with a count of one.
    	        					if (ui.getAllUniqueItemModifications() != null) {
    	        						sqNew.setQtyUniqueWithModifications(1);
    	        					} else {
    	        						sqNew.setQtyUnique(1);
    	        					}
    		        				pdStockQuantity.create(sqNew);
								}
    						}
    						//create Scan for this UniqueItem
    						Scan scan = ui.makeScan(session.toUserSession(), transactionTypeID);
    						scan.setReasonCode(new ReasonCode(reasonCodeID));
    						//clear fields of the scan taken over from the UniqueItem
    						scan.setCustomerLink(null);
    						scan.setWearerEmploymentLink(null);
    						scan.setDistributionPointLink(null);
    						scan.setStatus(ui.getStatus());
    						scan.setStay(ui.getStay());
    						scan.setIssueDate(null);
    						scan.setRoute(null);
    						scan.setCustomerOwned(ui.isCustomerOwned());
    						// A scan that cannot be created does not undo the stock changes: the
    						// row shows the scan error, and the item is still counted as moved
    						// below.
    						try {
    							String msg = res.getString("msgScanExists") + " " + 
    									scan.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
    							pdScan.create(scan, false);
							} catch (Exception e) {
			                    ExceptionHandlerServer.handle(e);
			                    cwsErrMsg = resCWS.getString("msgScanExists") + " " + 
    							scan.getPrimaryID() + ", " + resCWS.getString("msgTimestamp") + " " + scan.getScanTimestamp();
							}
			        		// In this loop both counters grow together, so after it
			        		// nrItemToBeMoved equals nrItemsMoved.
			        		nrItemsMoved++;
			        		nrItemToBeMoved++;
			        		// Adding the item's volume units keeps the running fill current for
			        		// later items. For example, 48 stocked plus 3 gives 51 for the next
			        		// check.
			        		srlTo.setNoOfItemsStocked(srlTo.getNoOfItemsStocked() + ui.getProduct().getVolumeUnits());
			        		// Loads the item's grade before the item is added to
			        		// receivedUniqueItems.
			        		pdQualityGrade.load(ui.getUniqueItemFixedInfo().getQualityGrade());
			        		receivedUniqueItems.add(ui);
			            } else {
			        		// A failed check counts one error; no stock, item or scan is changed
			        		// for that item.
			        		nrOfErrors++;
			            }
			            //write row
			            if (isCWS) {
							pdProduct.loadInfo(ui.getProduct());
	    	                pdSizeDefinition.load(ui.getSizeDefinition());
			            }
			            // Every item gets a row, with either the OK text (plus the grade note) or
			            // the error message.
			            writeUniqueItemToLog(log, ui, cwsErrMsg, gradeChanged);
			            if(proxyPL!=null){
			                if(isCWS){
			                    proxyPL.incrementSubUnitsBar();
			                }else{
			                    proxyPL.incrementBar();
			                }
			            }
					}
				}
			}
		} catch(ServerArchipelException | IOException ex) {
			// Only server and I/O exceptions are handled here; other runtime exceptions reach the
			// calling entry point.
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Pre-check for the range non-unique move. Each stock definition is checked for a valid target
	 * location, the row is logged with its quantity and a result or warning, and the method
	 * returns false once any location is invalid. Unlike the unique pre-check, every row is
	 * logged. nrItemToBeMoved sums getMaxQtyNew up to the first error; for example, rows with 5,
	 * 3, an invalid row, then 4 give 8.
	 */
	private boolean writeProcessNonUniqueStock(long minStockroomID, long maxStockroomID, long maxLocationID
			, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, ArrayList uiArray, OutputStreamWriter log) throws ServerArchipelException {
		Iterator it = uiArray.iterator();
		StockDefinitionPerItem sdi = null;
		boolean processOk = true;
		String msgResult = ""; 
		// The planned count is rebuilt from zero on every pre-check.
		nrItemToBeMoved = 0;
		
		try {
			while (it.hasNext()) {
				sdi = (StockDefinitionPerItem) it.next();
				msgResult = res.getString("msgResultOk");
	            // The target must be valid for the product, size and the customer after the
	            // change; an invalid target is the only case that fails the pre-check.
	            if (!pdStockRoom.isValidLocation(sdi.getProduct().getID(),
	            								 sdi.getSizeDefinition().getID(),
	            								 maxLocationID,
	            								 bChangeStockCustRelated,
	            								 changeCustomerNo)) {
	            	msgResult = res.getString("msgResultLocationErr_NonUnique");
	            	nrOfErrors++;
	            	processOk = false;
	            } else {
	        		// Leaving the stockroom or changing ownership gives a reservation warning when
	        		// getMaxQtyUsed is positive. Otherwise a cross-stockroom move warns when the
	        		// product and size sit in several locations. Warnings do not fail the
	        		// pre-check.
	        		if ((minStockroomID != maxStockroomID || bChangeStockCustRelated || bChangeStockCustOwned || bGeneralStock) 
	        				&& sdi.getMaxQtyUsed() > 0) {
	        			msgResult = res.getString("msgWarningStockRes");
	        		} else {
	        			if (minStockroomID != maxStockroomID) {
	            			if (pdStockRoom.isStoredInMultipleLocation(sdi.getProduct().getID(), sdi.getSizeDefinition().getID())) {
	            				msgResult = res.getString("msgWarningStockMultipleLoc");
	            			}
	        			}
	        		}
	            }
				log.write(ABSUtil.rightPad(sdi.getProduct().getCode(), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(sdi.getSizeDefinition().getCode(), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(String.valueOf(sdi.getMaxQtyNew()), 10, SPACE.charAt(0)) + 
						  msgResult);
				// Once processOk is false the sum stops growing.
				if (processOk) {
					nrItemToBeMoved += sdi.getMaxQtyNew();
				}
			}
			// The result decides whether processNonUniqueStock goes on to move anything.
			return processOk;
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return processOk;
	}	

	/**
	 * Moves non-unique stock in range mode. It reads the per-location storage setting of both
	 * plants, runs the pre-check, and in a non-test run that passed it moves each reservation per
	 * grade. Inside the same stockroom without customer changes and without per-location storage
	 * at the target, only the location row is replaced. Otherwise the source quantity is zeroed
	 * and booked out, and the same quantity is booked into a target definition and reservation
	 * with a stock quantity at the target location.
	 */
	public void processNonUniqueStock(ProxyCallbackProgressListener proxyPL, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, 
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, 
			int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, 
			boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo,
			long reasonCodeID,
			boolean testRun,
			OutputStreamWriter log
			) throws ServerArchipelException {
		ArrayList arrayResult;
		boolean isStoreNonUniqueQtyPerLocationMin = false;
		boolean isStoreNonUniqueQtyPerLocationMax = false;
		long plantIdMin = -1;
		long plantIdMax = -1;

		//Stockroom settings : Get the system setting for StoreNonUniqueQtyPerLocation
		try {
			// Each stockroom's plant is found through the business unit that manages it, and that
			// plant's STORENONUNIQUEPERLOCATION setting is read. If any step fails the settings
			// found so far are kept and the rest stay false.
			SelectionCriteria sc = new SelectionCriteria();
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT  P.PLANT_ID ")
				.append(" FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P ")
				.append(" WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID ")
				.append(" AND P.PLANT_ID = BU.PLANT_ID ");
			sc.addCondition("S.STOCKROOM_ID", 1, Long.valueOf(minStockroomID), 9);
			// A stockroom with no managing business unit gives plant -1.
			plantIdMin = ABSUtil.toLong(pdStockRoom.selectOneColumnGeneric(sql.toString(), sc), -1L); 
			isStoreNonUniqueQtyPerLocationMin = 
					AppServer.getInstance().getBooleanSettingValue(new Plant(plantIdMin), "STORENONUNIQUEPERLOCATION");
			sc = new SelectionCriteria();
			sc.addCondition("S.STOCKROOM_ID", 1, Long.valueOf(maxStockroomID), 9);
			plantIdMax = ABSUtil.toLong(pdStockRoom.selectOneColumnGeneric(sql.toString(), sc), -1L); 
			isStoreNonUniqueQtyPerLocationMax = 
					AppServer.getInstance().getBooleanSettingValue(new Plant(plantIdMax), "STORENONUNIQUEPERLOCATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}		
		StockReservationPerGrade srg = null;
		StockDefinitionPerItem sdi = null;
		long time = System.currentTimeMillis();
		Timestamp nowNeg = new Timestamp(System.currentTimeMillis());
		Timestamp nowPos = ABSUtil.getDateTimePlusMillis(nowNeg, 1000);
		
		// Stock type 1 means unique stock only, so nothing non-unique is moved; the settings above
		// have already been read.
		if (stockType == 1) {
			return;
		}
		try {
			// The pre-check works on stock definitions; the move below reads reservations per
			// grade, queried again with the same criteria.
			arrayResult = pdStockRoom.getProductsForProcessNonUniqueStock(minStockroomID, maxStockroomID, 
					minLocationID, maxLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, 
					stockGrade, bStockCustRelated, bStockCustOwned, 
					stockCustomerNo, bOverflowLocation, 
					bChangeStockCustRelated, bChangeStockCustOwned, changeCustomerNo, isStoreNonUniqueQtyPerLocationMin);
			boolean resultProcess = writeProcessNonUniqueStock(minStockroomID, maxStockroomID, 
					maxLocationID
					, bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo, arrayResult, log);
			// Any invalid target location stops the whole non-unique move, and a test run stops
			// after the pre-check log.
			if (!resultProcess) {
				return;
			}
			if (testRun) {
				return;
			}
			arrayResult = pdStockRoom.getStockResForProcessNonUniqueStock(minStockroomID, maxStockroomID, 
				minLocationID, maxLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, 
				stockGrade, bStockCustRelated, bStockCustOwned, 
				stockCustomerNo, bOverflowLocation, 
				bChangeStockCustRelated, bChangeStockCustOwned, changeCustomerNo, isStoreNonUniqueQtyPerLocationMin);
			
			// The moved total is taken from the pre-check sum up front, not counted per
			// reservation.
			nrItemsMoved = nrItemToBeMoved;
			Iterator it = arrayResult.iterator();
			if (arrayResult.size() > 0 ) {
				// proxyPL is used without a null check here and in the loop, so callers must pass
				// one whenever there are rows.
				proxyPL.setNoOfUnitsBar(arrayResult.size());
			}
			while (it.hasNext()) {
				srg = (StockReservationPerGrade) it.next();
				sdi = srg.getStockDefinitionPerItem();
				// A load failure is handled and the loop continues with the partly loaded objects.
				try {
					pdStockReservationPerGrade.loadInfo(srg);
					pdStockDefinitionPerItem.loadInfo(sdi);
				} catch(Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				// With per-location storage at the source plant the quantity moved is the
				// reservation's stock on hand; otherwise it is the reservation's non-unique
				// quantity.
				long m_nonUnique = isStoreNonUniqueQtyPerLocationMin ? srg.getQtyOnStock() : srg.getQtyNonUnique();
				// The short path applies only when stock stays in one stockroom, no customer or
				// general-stock change is asked for, and the target plant does not store
				// quantities per location. Then only the location row moves and no transaction is
				// written.
				if (minStockroomID == maxStockroomID 
					&& !bChangeStockCustRelated && !bChangeStockCustOwned && !bGeneralStock
					&& !isStoreNonUniqueQtyPerLocationMax
				) {
					//remove StockQuantity for original stockroomlocation and create a new one for maxlocation
					pdStockQuantity.deleteOldLocationFromStock(minLocationID, srg.getID(), isStoreNonUniqueQtyPerLocationMin);
					// An existing target row is left as it is; only a missing one is created, with
					// default quantities.
					StockQuantity sq = new StockQuantity();
					sq.setStockReservationPerGrade(srg);
					sq.setStockRoomLocation(new StockRoomLocation(maxLocationID));
					try {
						pdStockQuantity.load(sq);
					} catch (Exception e) {
						try {
							pdStockQuantity.create(sq);
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
						}
					}
				} else {
					// The source reservation's non-unique and reserved-with-modification
					// quantities are zeroed. Under per-location storage the source location row is
					// zeroed too, then the source location row is deleted.
					try {
						StockQuantity sq = new StockQuantity();
						sq.setStockReservationPerGrade(srg);
						sq.setStockRoomLocation(new StockRoomLocation(minLocationID));
						pdStockQuantity.load(sq);
						
						srg.setQtyNonUnique(0);
						srg.setQtyUniqueWithModifReserved(0);
						pdStockReservationPerGrade.store(srg);
						if (isStoreNonUniqueQtyPerLocationMin) {
							sq.setQtyNonUnique(0);
							pdStockQuantity.storeInfo(sq);
						}
						pdStockQuantity.deleteOldLocationFromStock(minLocationID, srg.getID(), isStoreNonUniqueQtyPerLocationMin);
					} catch(Exception e) {
						ExceptionHandlerServer.handle(e);
					}
        			// The outgoing transaction books -m_nonUnique at nowNeg from the source to the
        			// target location, and FIFO value is reduced by the same quantity when
        			// valuation is active.
        			long transactionTypeID = 93L;
					long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -1*m_nonUnique, false, transactionTypeID, false, new Date(time), nowNeg, minLocationID, maxLocationID, -1, "");
					pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());

					if (stockRoomService.hasModuleFifoValuation()) {
						stockRoomService.decreaseStockValueFifo(srg, m_nonUnique, 4, null, null, System.currentTimeMillis());
					}
		    		try {
		                // The target definition lives in the target stockroom and carries the
		                // requested customer number and owned flag; the product's supplier ID is
		                // passed, or -1 when it has none.
		                long newSdpiID = stockRoomService.createOrGetStockDefinitionPerItem(
		                		maxStockroomID, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), 
		                		changeCustomerNo, bChangeStockCustOwned, true, 
		                		sdi.getProduct().getSupplier() != null ? sdi.getProduct().getSupplier().getID() : -1
		                		);
		                StockDefinitionPerItem newSDI = new StockDefinitionPerItem(newSdpiID);
		                pdStockDefinitionPerItem.load(newSDI); 
						StockReservationPerGrade srgNew = new StockReservationPerGrade();
						try {
							srgNew.setStockDefinitionPerItem(newSDI);
							srgNew.setQualityGrade(srg.getQualityGrade());
							// Without per-location storage at the target the quantity sits on the
							// reservation; with it the reservation gets 0 and the location row
							// carries the quantity. If create fails, the existing reservation is
							// read and the quantity is added, for example 4 already there plus 6
							// moved gives 10.
							srgNew.setQtyNonUnique(isStoreNonUniqueQtyPerLocationMax ? 0 : m_nonUnique);
							pdStockReservationPerGrade.create(srgNew);
						} catch (Exception eNotExists) {
							srgNew = pdStockReservationPerGrade.getStockReservationPerGrade(newSDI.getID(), srg.getQualityGrade().getID());
							srgNew.setQtyNonUnique(isStoreNonUniqueQtyPerLocationMax ? 0 : m_nonUnique + srgNew.getQtyNonUnique());
							pdStockReservationPerGrade.store(srgNew);
						}
						StockQuantity sq = new StockQuantity();
						sq.setStockReservationPerGrade(srgNew);
						sq.setStockRoomLocation(new StockRoomLocation(maxLocationID));
						try {
							pdStockQuantity.loadInfo(sq);
							// The location row gets the moved quantity only under per-location
							// storage, added to what is there; for example, 2 plus 6 gives 8.
							// Otherwise it is set to 0.
							sq.setQtyNonUnique(isStoreNonUniqueQtyPerLocationMax ? sq.getQtyNonUnique() + m_nonUnique : 0);
							pdStockQuantity.store(sq);
						} catch (Exception eNotExists) {
							// A row that failed to load is created with the same rule.
							sq.setQtyNonUnique(isStoreNonUniqueQtyPerLocationMax ? sq.getQtyNonUnique() + m_nonUnique : 0);
							pdStockQuantity.create(sq);
						}
					// The incoming transaction books +m_nonUnique on the new reservation at
					// nowPos, so it sorts after the outgoing one.
					stockTransactionID = stockRoomService.createOrStoreStockTransaction(srgNew.getID(), reasonCodeID, m_nonUnique, false, transactionTypeID, false, new Date(time), nowPos, minLocationID, maxLocationID, -1, "");
					pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srgNew.getID());

					// The FIFO entry records the moved quantity at the target definition's piece
					// value converted to plant currency.
					if (stockRoomService.hasModuleFifoValuation()) {
							StockValueFifo svf = new StockValueFifo();
							svf.setStockReservationPerGrade(srgNew);
							svf.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
							svf.setTransactionType(1);
							svf.setOrigin(4);
							pdSupplier.loadInfo(newSDI.getDefaultSupplier());
							svf.setPieceValue(stockRoomService.convertToPlantCurrency(stockRoomService.getPieceValue(newSDI), newSDI.getDefaultSupplier().getCurrency()));
							svf.setQuantity(m_nonUnique);
							svf.setQtyActualStock(m_nonUnique);
							stockRoomService.createOrStoreStockValueFifo(svf);
					}
		    		} catch(Exception e) {
						ExceptionHandlerServer.handle(e);
		    		}
				}
				// The bar advances once per reservation, whichever branch ran.
				proxyPL.incrementBar();
			}
		} catch(Exception ex) {
			// On an unexpected failure the totals report nothing moved and every planned item as
			// an error.
			nrItemsMoved = 0;
			nrOfErrors = nrItemToBeMoved;
			ExceptionHandlerServer.handle(ex);
		}
	}	
	
	/**
	 * Range entry point. It opens a timestamped log, loads the source and target stockrooms,
	 * locations and reason code for the header, then runs the unique section and the non-unique
	 * section, each with freshly reset counters followed by its totals. A cancellation or a
	 * changed-record failure rolls the transaction back unless it is a test run. The progress
	 * process is always ended and the log closed in the finally block.
	 */
	public void moveStock(CallbackObject progress, 
						long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, 
						String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, 
						int stockType, int stockGrade, 
						boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, 
						boolean bOverflowLocation, 
						boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo,
						long reasonCodeID,
						boolean testRun) 
	throws ServerArchipelException {
		// Never increased, so the cancellation message always starts with 0.
		int nrRecords = 0;
		OutputStreamWriter log = null;
		final ProxyCallbackProgressListener proxyPL 
		                            = new ProxyCallbackProgressListener(progress);
		try {
			proxyPL.startProcess();
			{
				// The Processes folder is created on first use; failing to create it throws a
				// plain exception, which the generic handler at the end catches.
				File processedDir = new File(
					ABSFolders.getInstance().getLogFolder() + File.separatorChar + PROCESSED_DIR
				);
				if (!processedDir.exists() || !processedDir.isDirectory()) {
					boolean folderCreated = processedDir.mkdirs();
					if (!folderCreated) {
						throw new Exception("Failed to create file!");
					}
				}
			}
			// The file name carries the start timestamp, so each run writes a new file.
			String path = ABSFolders.getInstance().getLogFolder() + 
						  File.separatorChar + PROCESSED_DIR + 
						  File.separatorChar + "MoveStockLog" + "_" + 
					  	  ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + 
					  	  ".txt";
			// Every write appends CRLF, mirrors the line to the progress message and flushes, so
			// an interrupted run leaves its log complete up to the last row.
			log = new FileEncodingWriter(path) {
				public void write(String str) throws IOException {
	        		super.write(str);
	        		super.write("\r\n");
	        		proxyPL.setMessage(str);
	        		flush();
				}
			};
			StockRoom srFrom = new StockRoom(minStockroomID);
			StockRoomLocation srlFrom = new StockRoomLocation(minLocationID);
			StockRoom srTo = new StockRoom(maxStockroomID);
			StockRoomLocation srlTo = new StockRoomLocation(maxLocationID);
			ReasonCode rc = new ReasonCode(reasonCodeID);
            // Load failures are handled and the header is written with whatever was loaded.
            try {
				pdStockRoom.loadInfo(srFrom);
            	pdStockRoomLocation.loadInfo(srlFrom);
				pdStockRoom.loadInfo(srTo);
            	pdStockRoomLocation.loadInfo(srlTo);
            	pdReasonCode.loadInfo(rc);
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
			// Header labels are padded to 20 characters so the values line up.
			log.write(ABSUtil.rightPad(res.getString("msgMoveStock") + ":", 20, SPACE.charAt(0)) + 
					  (testRun ? res.getString("msgSPTest") : res.getString("msgSPDefinitive")));
			log.write(ABSUtil.rightPad(res.getString("msgSPDateTime") + ":", 20, SPACE.charAt(0)) + 
					  new Timestamp(System.currentTimeMillis()));
			log.write(ABSUtil.rightPad(res.getString("msgSPUser") + ":", 20, SPACE.charAt(0)) + 
					  session.getSysUserProfile().getName());
			log.write(ABSUtil.rightPad(res.getString("msgFromStockRoom") + ":", 20, SPACE.charAt(0)) + 
					  srFrom.getCode() + " " + srFrom.getName());
			log.write(ABSUtil.rightPad(res.getString("msgFromLocation") + ":", 20, SPACE.charAt(0)) + 
					  srlFrom.getRowCode() + " " + srlFrom.getLocationCode() + " " + srlFrom.getID());
			log.write(ABSUtil.rightPad(res.getString("msgFromProduct") + ":", 20, SPACE.charAt(0)) + 
					  minProductCode + " " + res.getString("msgto") +
					  " " + maxProductCode);
			log.write(ABSUtil.rightPad(res.getString("msgFromSize") + ":", 20, SPACE.charAt(0)) + 
					  minSizeCode + " " + res.getString("msgto") + 
					  " " + maxSizeCode);
			// Grade 1 prints new, 2 used, any other value both.
			String msgStockGrade = res.getString("msgBoth");
			if (stockGrade == 1) {
				msgStockGrade = res.getString("msgNew");
			}
			if (stockGrade == 2) {
				msgStockGrade = res.getString("msgUsed");
			}
			log.write(ABSUtil.rightPad(res.getString("msgStock_Grade") + ":", 20, SPACE.charAt(0)) + 
					  msgStockGrade);
			// Type 1 prints unique, 2 non-unique, any other value both.
			String msgStockType = res.getString("msgBoth");
			if (stockType == 1) {
				msgStockType = res.getString("msgUnique");
			}
			if (stockType == 2) {
				msgStockType = res.getString("msgNonUnique");
			}
			log.write(ABSUtil.rightPad(res.getString("msgStock_Type") + ":", 20, SPACE.charAt(0)) + 
					  msgStockType);
			// The source stock line always prints the general-stock text, whatever the customer
			// filters are.
			log.write(ABSUtil.rightPad(res.getString("msgFromStock") + ":", 20, SPACE.charAt(0)) + res.getString("msgGeneral"));
			log.write(ABSUtil.rightPad(res.getString("msgChange") + ":", 20, SPACE.charAt(0)));
			log.write(ABSUtil.rightPad(res.getString("msgToStockRoom") + ":", 20, SPACE.charAt(0)) +
					  srTo.getCode() + " " + srTo.getName());
			log.write(ABSUtil.rightPad(res.getString("msgToLocation") + ":", 20, SPACE.charAt(0)) + 
					  srlTo.getRowCode() + " " + srlTo.getLocationCode() + " " + srlTo.getID());
			log.write(ABSUtil.rightPad(res.getString("msgReasonCode") + ":", 20, SPACE.charAt(0)) + 
					  rc.getCode() + " " + rc.getDescription(session.getCurrentLanguage())
					  );
			log.write("");
			{
				log.write(ABSUtil.rightPad(res.getString("msgMoveUniqueStock") + ":", 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(res.getString("msgProduct"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(res.getString("msgSize"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(res.getString("msgIDCode"), 25, SPACE.charAt(0)) + 
						  res.getString("msgResult"));
				log.write(ABSUtil.rightPad("-", 120, '-'));
				// The counters are reset before each section so its totals cover only that
				// section.
				nrOfErrors = 0;
				nrItemsMoved = 0;
				nrItemToBeMoved = 0;
				// The loaded target location is passed as srlTo for the volume check; type 93 is
				// the transaction type for the range move.
				processUniqueStock(proxyPL, minStockroomID, maxStockroomID, minLocationID, maxLocationID, 
						minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockType, 
						stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, 
						bOverflowLocation, 
						bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo,
						reasonCodeID, testRun, log,
						false, false, null, srlTo, false, null, false, false, 93L);
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(res.getString("msgNrItemToBeMoved") + ":" + 
						  String.valueOf(nrItemToBeMoved), 20, SPACE.charAt(0)));
				// A test run prints 0 moved, whatever the counter holds.
				log.write(ABSUtil.rightPad(res.getString("msgNrItemMoved") + ":" + (testRun ? 0 : String.valueOf(nrItemsMoved)), 20, ' '));
				log.write(ABSUtil.rightPad(res.getString("msgNrErrors") + ":" + String.valueOf(nrOfErrors), 20, ' '));
			}
			{
				log.write(" ");
				log.write(ABSUtil.rightPad(res.getString("msgMoveNonUniqueStock") + ":", 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(res.getString("msgProduct"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(res.getString("msgSize"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(res.getString("msgQty"), 10, SPACE.charAt(0)) + 
						  res.getString("msgResult"));
				log.write(ABSUtil.rightPad("-", 120, '-'));
				nrOfErrors = 0;
				nrItemsMoved = 0;
				nrItemToBeMoved = 0;
				processNonUniqueStock(proxyPL, minStockroomID, maxStockroomID, minLocationID, maxLocationID, 
						minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockType, 
						stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, 
						bOverflowLocation, 
						bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo,
						reasonCodeID, testRun, log);
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(res.getString("msgNrItemToBeMoved") + ":" + 
						  String.valueOf(nrItemToBeMoved), 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad(res.getString("msgNrItemMoved") + ":" + (testRun ? 0 : String.valueOf(nrItemsMoved)), 20, ' '));
				log.write(ABSUtil.rightPad(res.getString("msgNrErrors") + ":" + String.valueOf(nrOfErrors), 20, ' '));
			}
		} catch (ProcessCancelledException pce) {
            // Test runs change nothing, so only a real run rolls back when cancelled.
            if (!testRun) {
                Transaction.rollback();
            }
            proxyPL.setCancelledMessage(nrRecords + " " + 
            		res.getString("proxyPL_CancelledMessage100"));
		} catch (RecordChangedException rce) {
            // A record changed by someone else during the run undoes the run's changes (real run
            // only) and shows a stock-quantity-changed message.
            if (!testRun) {
                Transaction.rollback();
            }
            proxyPL.setErrorMessage(
            		res.getString("msgStockQtyChanged")
            	);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress process is ended before the log is closed, and both happen on every
			// exit path.
			proxyPL.endProcess(session);
			try {
				if (log != null) {
					log.close();
				}
			} catch(IOException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Writes the header of the CWS log from the resCWS texts: the run mode, date and user, source
	 * and target, filters, optional grade change and reason code. A product or size range is shown
	 * only when both bounds are non-null, otherwise the "All" text from res.
	 */
	private void writeCWSSelectionsInLog(OutputStreamWriter log, boolean testRun, StockRoom srFrom, StockRoomLocation srlFrom, boolean moveCompletely, 
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned, Customer relatedCustomer, 
			StockRoom srTo, StockRoomLocation srlTo, ReasonCode rc, boolean changeGrade, QualityGrade newQualityGrade) throws IOException {
		log.write(ABSUtil.rightPad(resCWS.getString("titleMoveStock") + ":", 20, SPACE.charAt(0)) + 
				  (testRun ? resCWS.getString("msgSPTest") : resCWS.getString("msgSPDefinitive")));
		log.write(ABSUtil.rightPad(resCWS.getString("msgSPDateTime") + ":", 20, SPACE.charAt(0)) + 
				  new Timestamp(System.currentTimeMillis()));
		log.write(ABSUtil.rightPad(resCWS.getString("msgSPUser") + ":", 20, SPACE.charAt(0)) + 
				  session.getSysUserProfile().getName());
		log.write(ABSUtil.rightPad(resCWS.getString("msgFromStockRoom") + ":", 20, SPACE.charAt(0)) + 
				  srFrom.getCode() + " " + srFrom.getName());
		log.write(ABSUtil.rightPad(resCWS.getString("msgFromLocation") + ":", 20, SPACE.charAt(0)) + 
			srlFrom.getRowCode() + " " + srlFrom.getLocationCode() + " " + srlFrom.getID() +
			(moveCompletely ? " " + resCWS.getString("cbMoveCompletely_Text") : "")
		);
		log.write(ABSUtil.rightPad(resCWS.getString("msgFromProduct") + ":", 20, SPACE.charAt(0)) + 
				(minProductCode != null && maxProductCode != null ? minProductCode + " " + res.getString("msgto") + " " + maxProductCode : res.getString("All"))
				);
		log.write(ABSUtil.rightPad(resCWS.getString("msgFromSize") + ":", 20, SPACE.charAt(0)) + 
				(minSizeCode != null && maxSizeCode != null ? minSizeCode + " " + res.getString("msgto") + " " + maxSizeCode : res.getString("All"))
				);
		// Grade 1 prints new, 2 used, 4 defect, any other value both.
		String msgStockGrade = resCWS.getString("rbStockGradeBoth");
		if (stockGradeType == 1) {
			msgStockGrade = resCWS.getString("rbStockGradeNew");
		}
		if (stockGradeType == 2) {
			msgStockGrade = resCWS.getString("rbStockGradeUsed");
		}
		if (stockGradeType == 4) {
			msgStockGrade = resCWS.getString("rbStockGradeDefect");
		}				
		log.write(ABSUtil.rightPad(resCWS.getString("msgStock_Grade") + ":", 20, SPACE.charAt(0)) + 
				  msgStockGrade);
		String msgStockType = resCWS.getString("rbBoth");
		if (stockType == 1) {
			msgStockType = resCWS.getString("rbUnique");
		}
		if (stockType == 2) {
			msgStockType = resCWS.getString("rbNon_Unique");
		}
		log.write(ABSUtil.rightPad(resCWS.getString("msgStock_Type") + ":", 20, SPACE.charAt(0)) + 
				  msgStockType);
		// The customer label joins the related and owned captions with a comma when both are set.
		// For example, both set gives "related, owned:" followed by the customer's number and
		// name.
		String hlp = null;
		if (stockCustomerRelated) {
			if (hlp == null) {
				hlp = "";
			}
			hlp += resCWS.getString("cbFromCustomerRelated");
		}
		if (stockCustomerOwned) {
			if (hlp == null) {
				hlp = resCWS.getString("cbFromCustomerOwned");
			} else {
				hlp += ", " + resCWS.getString("cbFromCustomerOwned");
			}
		}
		// relatedCustomer must be non-null whenever either flag is set; moveCWSStock loads it in
		// exactly that case.
		if (stockCustomerRelated || stockCustomerOwned) {
			log.write(ABSUtil.rightPad(hlp + ":", 20, SPACE.charAt(0)) + " " +
					  relatedCustomer.getNumber() + " " + relatedCustomer.getName());
		}
		log.write(ABSUtil.rightPad(resCWS.getString("msgFromStock") + ":", 20, SPACE.charAt(0)) + resCWS.getString("msgGeneral"));
		log.write(ABSUtil.rightPad(resCWS.getString("msgChange") + ":", 20, SPACE.charAt(0)));
		log.write(ABSUtil.rightPad(resCWS.getString("msgToStockRoom") + ":", 20, SPACE.charAt(0)) +
				  srTo.getCode() + " " + srTo.getName());
		log.write(ABSUtil.rightPad(resCWS.getString("msgToLocation") + ":", 20, SPACE.charAt(0)) + 
				  srlTo.getRowCode() + " " + srlTo.getLocationCode() + " " + srlTo.getID());
		// The target grade line appears only when a grade change with a grade is requested.
		if (changeGrade && newQualityGrade != null) {
			log.write(ABSUtil.rightPad(resCWS.getString("msgToGrade") + ":", 20, SPACE.charAt(0)) + 
					  newQualityGrade.getCode() + " " + newQualityGrade.getDescription(session.getCurrentLanguage()));
		}
		log.write(ABSUtil.rightPad(resCWS.getString("msgReasonCode") + ":", 20, SPACE.charAt(0)) + 
				  rc.getCode() + " " + rc.getDescription(session.getCurrentLanguage())
				  );
		log.write("");
	}
	
	/**
	 * Moves stock from one location to one target location. It loads the locations (with the
	 * target's current used volume), their stockrooms, the new grade, reason code and customer,
	 * writes the header, then runs the unique section for stock type 1 or 3 and the non-unique
	 * section for 2 or 3. Each section resets the counters and writes its totals. A progress
	 * callback is optional. A cancellation rolls back unless testRun is set; other exceptions go
	 * to the handler.
	 */
	public void moveCWSStock(CallbackObject progress, 
			long fromStockRoomLocationID, boolean moveCompletely, 
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, 
			int stockGradeType, int stockType, 
			boolean stockCustomerRelated, boolean stockCustomerOwned, boolean bGeneralStock, long stockRelatedCustomerID, 
			long toLocationTypeID, long toStockRoomLocationID, boolean overflowLocation, 
			boolean changeGrade, QualityGrade newQualityGrade, 
			long reasonCodeID,
			boolean testRun,
			ArrayList uniqueItemsIDs,
			ArrayList nonUniqueItems, // Array of StockReservationPerGrade
			boolean isFromLocTypeService,
			boolean isToLocTypeService,
			// Used to mark completely moved stock as no longer available for checkout.
			boolean calledFromCheckInMonitor
			) 
	throws ServerArchipelException {
		int nrRecords = 0;
		OutputStreamWriter log = null;
		// Without a progress object every progress call below is skipped.
		final ProxyCallbackProgressListener proxyPL 
		                            = progress == null ? null : new ProxyCallbackProgressListener(progress);
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			{
				File processedDir = new File(
					ABSFolders.getInstance().getLogFolder() + File.separatorChar + PROCESSED_DIR
				);
				if (!processedDir.exists() || !processedDir.isDirectory()) {
					boolean folderCreated = processedDir.mkdirs();
					if (!folderCreated) {
						throw new Exception("Failed to create file!");
					}
				}
			}
			// This log uses the .log extension, unlike the .txt of moveStock.
			String path = ABSFolders.getInstance().getLogFolder() + 
						  File.separatorChar + PROCESSED_DIR + 
						  File.separatorChar + "MoveStockLog" + "_" + 
					  	  ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + 
					  	  ".log";
			// Same line writer as moveStock, except that the progress message is sent only when a
			// listener exists.
			log = new FileEncodingWriter(path) {
				public void write(String str) throws IOException {
	        		super.write(str);
	        		super.write("\r\n");
	        		if (proxyPL != null) {
	        			proxyPL.setMessage(str);
	        		}
	        		flush();
				}
			};
			StockRoomLocation srlFrom = new StockRoomLocation(fromStockRoomLocationID);
			StockRoomLocation srlTo = new StockRoomLocation(toStockRoomLocationID);
            try {
            	pdStockRoomLocation.loadInfo(srlFrom);
            	pdStockRoomLocation.loadInfo(srlTo);
    			// The target's current used volume is the starting fill for the volume checks in
    			// both sections, which then add each moved item or quantity to it.
    			srlTo.setNoOfItemsStocked(pdStockRoomLocation.getUsedVolume(srlTo.getID(), true));
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
			// Both stockrooms come from the loaded locations, so the caller passes location IDs
			// only.
			StockRoom srFrom = srlFrom.getStockRoom();
			StockRoom srTo = srlTo.getStockRoom();
            try {
				pdStockRoom.loadInfo(srFrom);
				pdStockRoom.loadInfo(srTo);
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
            // The new grade is loaded only when a grade change is requested, so its code and
            // description can be logged.
            if (changeGrade && newQualityGrade != null) {
            	try {
            		pdQualityGrade.loadInfo(newQualityGrade);
    			} catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
    			}
            }
			ReasonCode reasonCode = new ReasonCode(reasonCodeID);
            try {
            	pdReasonCode.loadInfo(reasonCode);
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
            // The customer is loaded only when a customer filter is set; otherwise it stays null
            // and the header skips the customer line.
            Customer relatedCustomer = null;
            if (stockCustomerRelated || stockCustomerOwned) {
            	relatedCustomer = new Customer(stockRelatedCustomerID);
            	try {
            		pdCustomer.loadInfo(relatedCustomer);
				} catch (Exception e) {
	                ExceptionHandlerServer.handle(e);
				}
            }
			// Type 3 runs both sections, so the main bar gets two units; each section advances it
			// once.
			if (proxyPL != null) {
				if (stockType == 3) {
					proxyPL.setNoOfUnitsBar(2);
				} else {
					proxyPL.setNoOfUnitsBar(1);
				}
			}
			writeCWSSelectionsInLog(
					log, testRun, srFrom, srlFrom, moveCompletely, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, stockType, 
					stockCustomerRelated, stockCustomerOwned, relatedCustomer, srTo, srlTo, reasonCode, changeGrade, newQualityGrade);
			// Stock type 1 or 3 runs the unique section.
			if (stockType == 1 || stockType == 3) {
				log.write(ABSUtil.rightPad(resCWS.getString("msgMoveUniqueStock") + ":", 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(resCWS.getString("msgProduct"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(resCWS.getString("msgSize"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(resCWS.getString("msgIDCode"), 25, SPACE.charAt(0)) + 
						  resCWS.getString("msgResult")
				);
				log.write(ABSUtil.rightPad("-", 120, '-'));
				nrOfErrors = 0;
				nrItemsMoved = 0;
				nrItemToBeMoved = 0;
				// Passing stock type 1 keeps processUniqueStock from returning early. The change
				// flags are false and the change customer is -1, because in CWS mode only a
				// general-stock move changes customer data.
				processUniqueStock(proxyPL, srlFrom.getStockRoom().getID(), srlTo.getStockRoom().getID(), srlFrom.getID(), srlTo.getID(), 
						minProductCode, maxProductCode, minSizeCode, maxSizeCode, 1, 
						stockGradeType, stockCustomerRelated, stockCustomerOwned, stockRelatedCustomerID, 
						overflowLocation, 
						false, false, bGeneralStock, -1, 
						reasonCode.getID(), testRun, log, 
						true, moveCompletely, uniqueItemsIDs, srlTo, changeGrade, newQualityGrade, 
						isFromLocTypeService, isToLocTypeService, 93L
				);
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(resCWS.getString("msgNrItemToBeMoved") + ":" + " " + 
						String.valueOf(nrItemToBeMoved), 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad(resCWS.getString("msgNrItemMoved") + ":" + " " + (testRun ? 0 : String.valueOf(nrItemsMoved)), 20, ' '));
				log.write(ABSUtil.rightPad(resCWS.getString("msgNrErrors") + ":" + " " + String.valueOf(nrOfErrors), 20, ' '));
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			// Stock type 2 or 3 runs the non-unique section.
			if (stockType == 2 || stockType == 3) {
				log.write(" ");
				log.write(ABSUtil.rightPad(resCWS.getString("msgMoveNonUniqueStock") + ":", 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(resCWS.getString("msgProduct"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(resCWS.getString("msgSize"), 15, SPACE.charAt(0)) + 
						  ABSUtil.rightPad(resCWS.getString("msgQty"), 10, SPACE.charAt(0)) + 
						  resCWS.getString("msgResult")
						  );
				log.write(ABSUtil.rightPad("-", 120, '-'));
				nrOfErrors = 0;
				nrItemsMoved = 0;
				nrItemToBeMoved = 0;
				// The caller's nonUniqueItems list supplies the selected reservations and their
				// ordered quantities for a partial move.
				processCWSNonUniqueStock(proxyPL, log,
						moveCompletely, nonUniqueItems,
						srlFrom.getStockRoom().getID(), srlFrom.getID(), 
						minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, 
						stockCustomerRelated, stockCustomerOwned, bGeneralStock, stockRelatedCustomerID, 
						srlTo, overflowLocation, changeGrade, newQualityGrade, reasonCode.getID(), 
						isFromLocTypeService, isToLocTypeService, calledFromCheckInMonitor);
				log.write(ABSUtil.rightPad("-", 120, '-'));
				log.write(ABSUtil.rightPad(resCWS.getString("msgNrItemToBeMoved") + ":" + " " + 
						  String.valueOf(nrItemToBeMoved), 20, SPACE.charAt(0)));
				log.write(ABSUtil.rightPad(resCWS.getString("msgNrItemMoved") + ":" + " " + (testRun ? 0 : String.valueOf(nrItemsMoved)), 20, ' '));
				log.write(ABSUtil.rightPad(resCWS.getString("msgNrErrors") + ":" + " " + String.valueOf(nrOfErrors), 20, ' '));
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (ProcessCancelledException pce) {
            // Only a real run is rolled back; a changed-record exception is not caught separately
            // here and goes to the generic handler.
            if (!testRun) {
                Transaction.rollback();
            }
            if (proxyPL != null) {
            	proxyPL.setCancelledMessage(nrRecords + " " + 
            		resCWS.getString("proxyPL_CancelledMessage100"));
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
			try {
				if (log != null) {
					log.close();
				}
			} catch(IOException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Moves the given unique items each to its own target location. It writes a short header and
	 * calls processUniqueStock in CWS mode with target location -1, which makes it read each
	 * item's target from the item. The run is always definitive and only the selected items are
	 * moved. It returns the items moved. If the list is empty, the worker returns before replacing
	 * the field, so the method returns whatever the field held before, or null on a new instance.
	 */
	public ArrayList moveStockQuickScan(CallbackObject progress, 
			long fromStockRoomLocationID, 
			long reasonCodeID,
			ArrayList uniqueItemsIDs,
			boolean isFromLocTypeService) 
	throws ServerArchipelException {
		int nrRecords = 0;
		OutputStreamWriter log = null;
		final ProxyCallbackProgressListener proxyPL 
		                            = progress == null ? null : new ProxyCallbackProgressListener(progress);
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			{
				File processedDir = new File(
					ABSFolders.getInstance().getLogFolder() + File.separatorChar + PROCESSED_DIR
				);
				if (!processedDir.exists() || !processedDir.isDirectory()) {
					boolean folderCreated = processedDir.mkdirs();
					if (!folderCreated) {
						throw new Exception("Failed to create file!");
					}
				}
			}
			String path = ABSFolders.getInstance().getLogFolder() + 
						  File.separatorChar + PROCESSED_DIR + 
						  File.separatorChar + "MoveStockLog" + "_" + 
					  	  ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + 
					  	  ".log";
			log = new FileEncodingWriter(path) {
				public void write(String str) throws IOException {
	        		super.write(str);
	        		super.write("\r\n");
	        		if (proxyPL != null) {
	        			proxyPL.setMessage(str);
	        		}
	        		flush();
				}
			};
			StockRoomLocation srlFrom = new StockRoomLocation(fromStockRoomLocationID);
			try {
            	pdStockRoomLocation.loadInfo(srlFrom);
    			// Used volume is loaded here for the source location; each item's target location
    			// loads its own volume in processUniqueStock.
    			srlFrom.setNoOfItemsStocked(pdStockRoomLocation.getUsedVolume(srlFrom.getID(), true));
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
			StockRoom srFrom = srlFrom.getStockRoom();
            try {
				pdStockRoom.loadInfo(srFrom);
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
            ReasonCode reasonCode = new ReasonCode(reasonCodeID);
            try {
            	pdReasonCode.loadInfo(reasonCode);
			} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
			}
			// The single unit of the main bar advances once the whole run is done; items advance
			// the sub-unit bar.
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(1);
			}
			// The header always says definitive, because quick scan never runs as a test.
			log.write(ABSUtil.rightPad(resCWS.getString("titleMoveStock") + ":", 20, SPACE.charAt(0)) + 
					resCWS.getString("msgSPDefinitive"));
			log.write(ABSUtil.rightPad(resCWS.getString("msgSPDateTime") + ":", 20,SPACE.charAt(0)) + 
					new Timestamp(System.currentTimeMillis()));
			log.write(ABSUtil.rightPad(resCWS.getString("msgSPUser") + ":", 20, SPACE.charAt(0)) + 
					session.getSysUserProfile().getName());
			log.write(ABSUtil.rightPad(resCWS.getString("msgFromStockRoom") + ":", 20, SPACE.charAt(0)) + 
					srFrom.getCode() + " " + srFrom.getName());
			log.write(ABSUtil.rightPad(resCWS.getString("msgFromLocation") + ":", 20, SPACE.charAt(0)) + 
			srlFrom.getRowCode() + " " + srlFrom.getLocationCode() + " " + srlFrom.getID()
			);
			log.write(ABSUtil.rightPad(resCWS.getString("msgReasonCode") + ":", 20, SPACE.charAt(0)) + 
			reasonCode.getCode() + " " + reasonCode.getDescription(session.getCurrentLanguage())
			);
			log.write("");
			log.write(ABSUtil.rightPad(resCWS.getString("msgMoveUniqueStock") + ":", 20, SPACE.charAt(0)));
			// The fourth 25-wide column lines up with the batch number that writeUniqueItemToLog
			// writes in each row.
			log.write(ABSUtil.rightPad(resCWS.getString("msgProduct"), 15, SPACE.charAt(0)) + 
					  ABSUtil.rightPad(resCWS.getString("msgSize"), 15, SPACE.charAt(0)) + 
					  ABSUtil.rightPad(resCWS.getString("msgIDCode"), 25, SPACE.charAt(0)) + 
					  ABSUtil.rightPad(resCWS.getString("msgDefLocation"), 25, SPACE.charAt(0)) + 
					  resCWS.getString("msgResult")
					  );
			log.write(ABSUtil.rightPad("-", 120, '-'));
			nrOfErrors = 0;
			nrItemsMoved = 0;
			nrItemToBeMoved = 0;
			// Target location -1 switches processUniqueStock to each item's own target. Stock type
			// and grade -1 and null code ranges fall through to the CWS selection with only the
			// explicit item IDs.
			processUniqueStock(proxyPL, srlFrom.getStockRoom().getID(), srlFrom.getStockRoom().getID(), srlFrom.getID(), -1, 
					null, null, null, null, -1, -1, false, false, -1, 
					false, false, false, false, -1,
					reasonCode.getID(), false, log, 
					true, false, uniqueItemsIDs, null, false, null, isFromLocTypeService, false, 93L
			);
			log.write(ABSUtil.rightPad("-", 120, '-'));
			log.write(ABSUtil.rightPad(resCWS.getString("msgNrItemToBeMoved") + ":" + " " + 
					String.valueOf(nrItemToBeMoved), 20, SPACE.charAt(0)));
			// There is no test-run case here, so the moved total is printed as counted.
			log.write(ABSUtil.rightPad(resCWS.getString("msgNrItemMoved") + ":" + " " + String.valueOf(nrItemsMoved), 20, ' '));
			log.write(ABSUtil.rightPad(resCWS.getString("msgNrErrors") + ":" + " " + String.valueOf(nrOfErrors), 20, ' '));
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException pce) {
			// Every cancelled quick scan is rolled back, since it never runs as a test.
			Transaction.rollback();
			if (proxyPL != null) {
				proxyPL.setCancelledMessage(nrRecords + " " + 
					resCWS.getString("proxyPL_CancelledMessage100"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
			try {
				if (log != null) {
					log.close();
				}
			} catch(IOException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		// Returned after the finally block, so callers get the moved items even when the run ended
		// with a handled exception.
		return receivedUniqueItems;
	}
	
	/**
	 * Writes one unique-item result row: product and size in 15-character columns, primary ID and
	 * batch number in 25-character columns, then the result.
	 */
	private void writeUniqueItemToLog(OutputStreamWriter log, UniqueItem ui, String errMsg, boolean gradeChanged) throws IOException {
		// No error gives the OK text, plus the grade-changed note when the grade changed; an error
		// gives the error caption followed by the message.
		String msgResult = (errMsg == null ? resCWS.getString("moveOK") + (gradeChanged ? ", " + resCWS.getString("msgGradeChanged") : "") : resCWS.getString("moveError") + ":" + " " + errMsg);
		log.write(
			ABSUtil.rightPad(ui.getProduct().getCode(), 15, SPACE.charAt(0)) + 
			ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 15, SPACE.charAt(0)) + 
			ABSUtil.rightPad(ui.getPrimaryID(), 25, SPACE.charAt(0)) + 
			ABSUtil.rightPad(ui.getBatchNumber(), 25, SPACE.charAt(0)) + 
			msgResult);
	}

	/**
	 * Writes one non-unique result row: product and size codes in 15-character columns, the
	 * quantity in 10 characters, then the same OK or error result text as the unique rows.
	 */
	private void writeNonUniqueItemToLog(OutputStreamWriter log, StockDefinitionPerItem sdi, String errMsg, long qty, boolean gradeChanged) throws IOException {
		String msgResult = (errMsg == null ? resCWS.getString("moveOK") + (gradeChanged ? ", " + resCWS.getString("msgGradeChanged") : "") : resCWS.getString("moveError") + ":" + " " + errMsg);
		log.write(
			ABSUtil.rightPad(sdi.getProduct().getCode(), 15, SPACE.charAt(0)) + 
			ABSUtil.rightPad(sdi.getSizeDefinition().getCode(), 15, SPACE.charAt(0)) + 
			ABSUtil.rightPad(String.valueOf(qty), 10, SPACE.charAt(0)) + 
			msgResult);
	}
	
	/**
	 * Moves non-unique stock from one location to one target location. It selects the source stock
	 * quantities (all matching ones for a complete move, otherwise only the given reservations),
	 * works out the quantity of each, checks standard location and volume, and resolves the target
	 * definition and reservation (customer-neutral for general stock, a new grade when asked). It
	 * then adjusts the location rows, books an outgoing and an incoming transaction, and
	 * optionally flags the source as checked out. Each row is logged, and failures count as errors
	 * without stopping the loop.
	 */
	private void processCWSNonUniqueStock(final ProxyCallbackProgressListener proxyPL, OutputStreamWriter log, final boolean moveCompletely, ArrayList productsToBeMoved,
			final long fromStockRoomID, final long fromStockRoomLocationID, 
			final String minProductCode, final String maxProductCode, 
			final String minSizeCode, final String maxSizeCode, 
			final int stockGradeType, final boolean customerRelatedStock, final boolean customerOwnedStock, final boolean bGeneralStock, final long relatedCustomerID, 
			final StockRoomLocation srlTo, final boolean overflowLocation, final boolean changeGrade, final QualityGrade newQualityGrade, 
			final long reasonCodeID, 
			final boolean isFromLocTypeService,
			final boolean isToLocTypeService,
			// Used to mark completely moved stock as no longer available for checkout.
			boolean calledFromCheckInMonitor
			) 
	throws ServerArchipelException, IOException {
		// The per-location storage setting comes from the plant of the session's current business
		// unit; if reading it fails it stays false.
		boolean isStoreNonUniqueQtyPerLocationSysSetting = false;
		try {
			isStoreNonUniqueQtyPerLocationSysSetting = 
					AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
									"STORENONUNIQUEPERLOCATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}		
    	// 93 is the default type of both transactions. 415/416 replace it on the outgoing record
    	// for a service-type source, and 405/406 on the incoming record for a service-type target,
    	// by whether the grade is a new-garment grade.
    	long transactionTypeID = 93L;
		long moveNewItemTransID = 415L;
		long moveUsedItemTransID = 416L;
		long moveToNewItemTransID = 405L;
		long moveToUsedItemTransID = 406L;

		ArrayList selectedData = null;
		// A complete move selects every matching quantity at the source location; a partial move
		// restricts the selection to the reservations in productsToBeMoved.
		if (moveCompletely) {
			selectedData = pdStockReservationPerGrade.getCollectionForMoveStockWithinStockroomProcess(
					fromStockRoomID, fromStockRoomLocationID, 
					minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, customerRelatedStock, customerOwnedStock, relatedCustomerID,
					isStoreNonUniqueQtyPerLocationSysSetting,
					null
					);
		} else {
			// A partial move with nothing selected returns before any row is logged.
			if (productsToBeMoved == null || productsToBeMoved.size() == 0) {
				return;
			}
			selectedData = pdStockReservationPerGrade.getCollectionForMoveStockWithinStockroomProcess(
					fromStockRoomID, fromStockRoomLocationID, 
					minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, customerRelatedStock, customerOwnedStock, relatedCustomerID,
					isStoreNonUniqueQtyPerLocationSysSetting, productsToBeMoved
					);
		}
		// An empty selection also returns early, so the counters keep the values the caller reset
		// them to.
		if (selectedData == null || selectedData.size() == 0) {
			return;
		}
		// The counters are reset only after a non-empty selection has been found.
		nrItemsMoved = 0;
		nrItemToBeMoved = 0;
		if (proxyPL != null) {
			proxyPL.setNoOfSubunitsBar(selectedData.size());
		}
		Iterator it = selectedData.iterator();
		StockQuantity stockQuantity = null;
		StockQuantity sqOld = null;
		StockQuantity sqNew = null;
		StockDefinitionPerItem sdi = null;
		StockReservationPerGrade srgOld = null;
		StockReservationPerGrade srgNew = null;
		boolean gradeChanged = false;
		String cwsErrMsg = null;
		Exception eStockQuantity = null;
		while (it.hasNext()) {
			// Each selected element is a stock quantity whose reservation and definition identify
			// what is moved.
			stockQuantity = (StockQuantity)it.next();
			srgOld = stockQuantity.getStockReservationPerGrade();
			sdi = stockQuantity.getStockReservationPerGrade().getStockDefinitionPerItem();
			cwsErrMsg = null;
			gradeChanged = false;
			eStockQuantity = null;
			long qtyToMove = 0;
			// The source row is reloaded at the source location so the current quantities are
			// used.
			sqOld = new StockQuantity();
			sqOld.setStockReservationPerGrade(stockQuantity.getStockReservationPerGrade());
			sqOld.setStockRoomLocation(new StockRoomLocation(fromStockRoomLocationID));
			// A source load failure is remembered and rethrown later only if no check failed, so a
			// location or volume error message takes precedence on the row.
			try {
				pdStockQuantity.loadInfo(sqOld);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				cwsErrMsg = "Unable to determine source StockQuantity (" + stockQuantity.getStockReservationPerGrade().getID() + "," + fromStockRoomLocationID + ") : " + e.getMessage();
				eStockQuantity = e;
			}
			// Without per-location storage the whole reservation's non-unique quantity moves. With
			// it, a complete move takes the source row's quantity and a partial move takes the
			// ordered quantity given by the caller.
			if (!isStoreNonUniqueQtyPerLocationSysSetting) {
				qtyToMove = stockQuantity.getStockReservationPerGrade().getQtyNonUnique();
			} else {
				if (moveCompletely) {
					qtyToMove = sqOld.getQtyNonUnique();
				} else {
					qtyToMove = getQtyToMove(stockQuantity.getStockReservationPerGrade().getID(), productsToBeMoved);
				}
			}
			// The standard-location check applies only to complete moves to a non-overflow
			// location, and uses the new grade when a grade change is requested.
			if (moveCompletely && !overflowLocation) {
	            boolean b = pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(
	            	srlTo.getID(), 
	            	customerRelatedStock, 
	            	relatedCustomerID, 
	            	customerOwnedStock, 
	            	bGeneralStock, 
	            	sdi.getProduct().getID(), 
	            	sdi.getSizeDefinition().getID(), 
	            	(changeGrade && newQualityGrade != null ? newQualityGrade : stockQuantity.getStockReservationPerGrade().getQualityGrade()),
		            sdi.getCustomer() == null ? -1 : sdi.getCustomer().getID(),
		            sdi.isCustomerOwned()
	            );
	            if (!b) {
	            	cwsErrMsg = resCWS.getString("msgWrongLocation");
	            }
			}
            // Volume is volume units times quantity. For example, 2 units × 10 pieces added to 35
            // stocked against a volume of 50 gives 55 > 50, so the row is rejected.
            if (srlTo.getStockRoom().isVolumeCheck() && (srlTo.getNoOfItemsStocked() + (sdi.getProduct().getVolumeUnits() * qtyToMove)) > srlTo.getVolume()) {
            	cwsErrMsg = resCWS.getString("msgOverVolume");
            }
    		// For general stock the target definition is a customer-neutral one in the same
    		// stockroom, created or fetched with customer 0 and not owned; otherwise the source
    		// definition is kept. This lookup runs even when a check has already failed.
    		StockDefinitionPerItem newSDI = bGeneralStock ? new StockDefinitionPerItem(-1) : sdi;
            if (bGeneralStock) {
                long newSdpiID = stockRoomService.createOrGetStockDefinitionPerItem(
                		fromStockRoomID, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), 
                		0, false, true, 
                		sdi.getProduct().getSupplier() != null ? sdi.getProduct().getSupplier().getID() : -1
                		);
                newSDI.setID(newSdpiID);
                pdStockDefinitionPerItem.load(newSDI);
                newSDI.setCustomer(null);
                newSDI.setCustomerOwned(false);
            }
            try {
            	// Only rows without a check error are moved; the others count as errors and are
            	// still logged.
            	if (cwsErrMsg == null) {
					// A deferred source load failure now aborts this row's move and is counted in
					// the catch below.
					if (eStockQuantity != null) {
						throw eStockQuantity;
					}
					// The source reservation is reused when the stock is not going to general
					// stock and the grade effectively stays the same.
					if (!bGeneralStock && (!changeGrade || newQualityGrade == null || srgOld.getQualityGrade().getID() == newQualityGrade.getID())) {
						srgNew = srgOld;
					} else {
						// Otherwise the target reservation is looked up by the target definition
						// and the new grade, or the old grade when none is given.
						try {
							srgNew =  pdStockReservationPerGrade.getStockReservationPerGrade(
									newSDI.getID(), newQualityGrade != null ? newQualityGrade.getID() : srgOld.getQualityGrade().getID());
							// A missing reservation is created, then read back so srgNew carries
							// its stored ID.
							if (srgNew == null) {
								srgNew = new StockReservationPerGrade();
								srgNew.setStockDefinitionPerItem(newSDI);
								srgNew.setQualityGrade(newQualityGrade != null ? newQualityGrade : srgOld.getQualityGrade());
								pdStockReservationPerGrade.create(srgNew, false);
								srgNew =  pdStockReservationPerGrade.getStockReservationPerGrade(
										newSDI.getID(), newQualityGrade != null ? newQualityGrade.getID() : srgOld.getQualityGrade().getID());
							} 
							// srgNew is linked to the in-memory target definition for the steps
							// below.
							srgNew.setStockDefinitionPerItem(newSDI);					
						} catch (Exception exSrg) {
							cwsErrMsg = "Error selecting/creating target StockReservationPerGrade!";
							ExceptionHandlerServer.handleWithLogOnly(exSrg, cwsErrMsg);
							throw exSrg;
						}
					}
					// The grade note on the row follows the changeGrade request, even when the
					// reservation did not change.
					if (changeGrade) {
						gradeChanged = true;
					} else {
						gradeChanged = false;
					}
					//remove old StockQuantity if needed
					if (!isStoreNonUniqueQtyPerLocationSysSetting) {
						// Without per-location storage this branch changes no quantity. It deletes
						// the source row only when it holds no unique items (plain or with
						// modifications), then makes sure a target row exists.
						if (sqOld.getQtyUnique() == 0 && sqOld.getQtyUniqueWithModifications() == 0) {
							try {
								pdStockQuantity.removeStockQuantity(sqOld.getStockReservationPerGrade().getID(), sqOld.getStockRoomLocation().getID());
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
								cwsErrMsg = "Unable to delete source StockQuantity (" + "false," + stockQuantity.getStockReservationPerGrade().getID() + "," + fromStockRoomLocationID + ") : " + e.getMessage();
								throw e;
							}
						}
						//create/increase new StockQuantity on new Location
						sqNew = new StockQuantity();
						// Target row for the target reservation at the target location.
						sqNew.setStockReservationPerGrade(srgNew);
						sqNew.setStockRoomLocation(new StockRoomLocation(srlTo.getID()));
						// An existing target row is only loaded; a missing one is created with
						// zero quantities and no count data.
						try {
		        			pdStockQuantity.loadInfo(sqNew, false);
						} catch (Exception exSQNotExists) {
		        			sqNew = new StockQuantity();
		        			sqNew.setStockReservationPerGrade(srgNew);
		        			sqNew.setStockRoomLocation(new StockRoomLocation(srlTo.getID()));
		        			sqNew.setQtyNonUnique(0);
		        			sqNew.setQtyUnique(0);
		        			sqNew.setQtyUniqueWithModifications(0);
		    				sqNew.setQtyCounted(null);
		    				sqNew.setDateCounted(null);
		    				try {
		    					pdStockQuantity.create(sqNew);
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
								cwsErrMsg = "Unable to create destination StockQuantity (" + "false," + stockQuantity.getStockReservationPerGrade().getID() + "," + srlTo.getID() + ") : " + e.getMessage();
								throw e;
							}
						}
					} else {
						//remove qty on old stockquantity and add to new stockquantity which may or maynot exist
						if (sqOld.getQtyNonUnique() >= qtyToMove) {
							// Under per-location storage the source row is reduced, but never
							// below zero. For example, 7 minus 3 gives 4, while 7 minus 10 gives
							// 0.
							sqOld.setQtyNonUnique(sqOld.getQtyNonUnique() - qtyToMove);
						} else {
							sqOld.setQtyNonUnique(0);
						}
						// The reduced source row is stored before the target is touched.
						pdStockQuantity.store(sqOld);
						//create/increase new StockQuantity on new Location
						sqNew = new StockQuantity();
						// The target row for the target reservation at the target location.
						sqNew.setStockReservationPerGrade(srgNew);
						sqNew.setStockRoomLocation(new StockRoomLocation(srlTo.getID()));
						try {
		        			// An existing target row gains the moved quantity; if loading fails, a
		        			// new row is created holding exactly that quantity.
		        			pdStockQuantity.loadInfo(sqNew, false);
		        			sqNew.setQtyNonUnique(sqNew.getQtyNonUnique() + qtyToMove);
		    				pdStockQuantity.store(sqNew);
						} catch (Exception exSQNotExists) {
		        			sqNew = new StockQuantity();
		        			sqNew.setStockReservationPerGrade(srgNew);
		        			sqNew.setStockRoomLocation(new StockRoomLocation(srlTo.getID()));
		        			sqNew.setQtyNonUnique(qtyToMove);
		        			sqNew.setQtyUnique(0);
		        			sqNew.setQtyUniqueWithModifications(0);
		    				sqNew.setQtyCounted(null);
		    				sqNew.setDateCounted(null);
		    				try {
		    					pdStockQuantity.create(sqNew);
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
								cwsErrMsg = "Unable to create destination StockQuantity (" + "true," + stockQuantity.getStockReservationPerGrade().getID() + "," + srlTo.getID() + ", qty=" + qtyToMove + ") : " + e.getMessage();
								throw e;
							}
						}
					}
					//create StockTransactions
	    			long time = System.currentTimeMillis();
	    			// Each row gets its own date. The outgoing record is stamped nowNeg and the
	    			// incoming one nowPos, one second later.
	    			Timestamp nowNeg = new Timestamp(System.currentTimeMillis());
	    			Timestamp nowPos = ABSUtil.getDateTimePlusMillis(nowNeg, 1000);
	    			long transType1ID = transactionTypeID;
	    			long transType2ID = transactionTypeID;
		    		// Both grades are loaded so isNewGarment can be read. The service-specific
		    		// types are chosen only when both reservations have a grade; otherwise both
		    		// records keep 93.
		    		if ((srgOld.getQualityGrade() != null) && (srgNew.getQualityGrade() != null)) {
		    			pdQualityGrade.loadInfo(srgOld.getQualityGrade());
		    			pdQualityGrade.loadInfo(srgNew.getQualityGrade());
		    			// A service-type source uses the source grade for the outgoing type, and a
		    			// service-type target uses the target grade for the incoming type.
		    			if (isFromLocTypeService) {
			    			if (srgOld.getQualityGrade().isNewGarment()) {
			    				transType1ID = moveNewItemTransID;
			    			} else {
			    				transType1ID = moveUsedItemTransID;
			    			}
		    			}
		    			if (isToLocTypeService) {
			    			if (srgNew.getQualityGrade().isNewGarment()) {
			    				transType2ID = moveToNewItemTransID;
			    			} else {
			    				transType2ID = moveToUsedItemTransID;
			    			}
		    			}
		    		}
					// The outgoing record books -qtyToMove on the source reservation, with the
					// source location first and the target location second.
					long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srgOld.getID(), reasonCodeID, -1 * qtyToMove, false, transType1ID, false, new Date(time), nowNeg, fromStockRoomLocationID, srlTo.getID(), -1, "");
					pdStockTransaction.updateStockTransaction(stockTransactionID, transType1ID, srgOld.getID());
					// When both types remain the default, the incoming record lists the target
					// location first and the source second. When either type was replaced, it
					// keeps the same order as the outgoing record.
					if (transType1ID == transType2ID && transType1ID == transactionTypeID) {
						stockTransactionID = stockRoomService.createOrStoreStockTransaction(srgNew.getID(), reasonCodeID, qtyToMove, false, transType2ID, false, new Date(time), nowPos, srlTo.getID(), fromStockRoomLocationID, -1, "");
					} else {
						stockTransactionID = stockRoomService.createOrStoreStockTransaction(srgNew.getID(), reasonCodeID, qtyToMove, false, transType2ID, false, new Date(time), nowPos, fromStockRoomLocationID, srlTo.getID(), -1, "");
					}
					// The incoming transaction is linked to the new reservation ID.
					pdStockTransaction.updateStockTransaction(stockTransactionID, transType2ID, srgNew.getID());
            		// Flag the completely moved StockQuantity as checked out.
					if (calledFromCheckInMonitor && sqOld.getQtyNonUnique() == 0) {
						// Only a call from the check-in monitor flags the source, and only when
						// the source row's quantity, as it now stands, is zero.
						pdReceiveInStockHistory.updateCheckedOutCompletelyForMoveStock(
								fromStockRoomLocationID, sqOld.getStockReservationPerGrade().getID(), 1);
	            	}
					//update volumes
					nrItemsMoved += qtyToMove;
	        		// The totals count moved pieces, not rows, and the target's running fill grows
	        		// by volume units times quantity for the next volume check.
	        		nrItemToBeMoved += qtyToMove;
	        		srlTo.setNoOfItemsStocked(srlTo.getNoOfItemsStocked() + sdi.getProduct().getVolumeUnits() * qtyToMove);
	            } else {
	        		// A check failure counts one error; no quantity or transaction is changed for
	        		// that row.
	        		nrOfErrors++;
	            }
            } catch(Exception e) {
				// Any exception during the move, including a deferred source load failure, is
				// logged and counted as one error. Later rows are still processed.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        		nrOfErrors++;
            }
            // Every selected row is logged with the quantity computed for it, whether it moved or
            // not.
            writeNonUniqueItemToLog(log, sdi, cwsErrMsg, qtyToMove, gradeChanged);
            if(proxyPL!=null){
            	proxyPL.incrementSubUnitsBar();
            }
		}
	}
	
	/**
	 * Returns the ordered non-unique quantity of the first entry in productsToBeMoved whose
	 * reservation ID matches, stopping at that match. A null or empty list, or no match, gives 0.
	 * For example, entries with IDs 7 and 9 and a lookup of 9 return entry 9's
	 * getQtyNonUniqueOrdered.
	 */
	private long getQtyToMove(long stockReservationPerGradeID, ArrayList productsToBeMoved) {
		long qty = 0;
		if (productsToBeMoved == null || productsToBeMoved.size() == 0) {
			return qty;
		}
		boolean found = false;
		Iterator it = productsToBeMoved.iterator();
		StockReservationPerGrade srg = null;
		while (!found && it.hasNext()) {
			srg = (StockReservationPerGrade)it.next();
			if (srg.getID() == stockReservationPerGradeID) {
				qty = srg.getQtyNonUniqueOrdered();
				found = true;
			}
		}
		return qty;
	}
	
	/**
	 * Builds a timestamped path for a "MoveStockProcess" .txt file in the Processes folder. It
	 * neither creates the folder nor opens the file.
	 */
	public static String getOutputFilePath() throws ServerArchipelException {
		String path = ABSFolders.getInstance().getLogFolder() + 
		  			  File.separatorChar + PROCESSED_DIR + 
		  			  File.separatorChar + "MoveStockProcess" + "_" + 
		  			  ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + 
		  			  ".txt";
		return path;
	}

}
