/*
 * Applies a stock correction sent by a picking-assistant device for one stockroom location and one
 * stock reservation per grade. It checks the header and the device, then compares the scanned
 * unique items with the expected ones: unexpected items are moved to the location and missing ones
 * are ragged from stock. It then recounts the stock quantity record and, when the non-unique
 * quantity changes, records a stock transaction, a stock history entry and, when the FIFO module
 * applies, a FIFO valuation change. All steps share one transaction that is committed at the end
 * or rolled back on any exception. The pd* data objects, validators, settings and logger come from
 * the superclass chain.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.scan.OutOfStockHistory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcorrectionrequest.PickingAssistantStockCorrectionRequest;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcorrectionrequest.ScannedUniqueItemType;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
* This class implements the functionality for stock correction comming from Picking Assistant device
*/
@Service
@Scope("prototype")
public class InterfaceBOSPickingAssistantStockCorrection extends InterfaceBOSGenericPickingAssistant
{
	public InterfaceBOSPickingAssistantStockCorrection() 
		throws ABSWebServiceException, ServerArchipelException 
	{
	}		
	
	/**
	 * Returns an empty response on both success and failure; the outcome is reported only through
	 * setWebServiceLogAndMessageResponse, which receives the return code "OK" or "ERROR" with the
	 * error code and detail.
	 */
	@AbsTransactional(doCommit=true) 
	public String processPickingAssistantStockCorrection(Session session, Object objType, ABSServiceHeader header) 
		    throws ServerArchipelException
	{        		    	
		logger.debug(objType);
		String response ="";		
				
		// The bean is initialized with null before any rag call below uses it.
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
	    		
	    String returnCode = "OK";
	    String errorCode = null, errorMessageDetailed = null; 
	    
	    try{ 
	    	
	    	long recordID = -1;
	    	
	    	// Only update-mode requests proceed; any other transaction type is rejected with
	    	// ABS006 before the request body is read.
	    	boolean updateMode = isUpdateMode(header, recordID);
			
			if(!updateMode)
			{
				throw new ABSWebServiceException("ABS006", "Transaction "+header.getTransactionType()+" "+"not allowed!"); 
			}
			
	    	PickingAssistantStockCorrectionRequest stockCorrectionType = (PickingAssistantStockCorrectionRequest)objType;
	    	
	    	MobileDevice mobileDevice = validateMobileDeviceID(stockCorrectionType.getMobileDeviceID());
	    	
	    	if(!mobileDevice.isPickingAssistant())
	    	{
	    		throw new ABSWebServiceException("PIAS004");
	    	}
	    	
	    	// The stored version is updated only when the header carries a version that differs
	    	// from the device's stored version; a missing version leaves it unchanged.
	    	if(header.getVersion() != null)
	    	{
	    		if(!header.getVersion().equals(mobileDevice.getPackingAssistantVersion()))
	    		{
	    			pdMobileDevice.updatePickingAssistantVersion(header.getVersion(), mobileDevice.getID());
	    		}
    		}
	    				    				    		
			validateStockroomLocationID(stockCorrectionType.getStockroomLocationID());
			validateStockReservationPerGradeID(stockCorrectionType.getStockReservationPerGradeID());
			
			// Runs before the reason-code fields such as moveStockReasonCode and ragReasonCode are
			// read further down.
			retrieveSystemSettingList();
			
			ArrayList<Long> expectedUIList = pdUniqueItem.getExpectedUniqueItemsForPickingAssistant(stockCorrectionType.getStockroomLocationID(), stockCorrectionType.getStockReservationPerGradeID());
			
			ArrayList<ScannedUniqueItemType> scannedUIList = (ArrayList<ScannedUniqueItemType>)stockCorrectionType.getScannedUniqueItems();
			
			ArrayList<Long> currentList = new ArrayList<Long>();
			ArrayList<Long> scannedButNotExpectedList = new ArrayList<Long>();
			//get scanned but not expected -> move UI to new location
			if(expectedUIList != null && scannedUIList != null && scannedUIList.size() > 0)
			{
				for(ScannedUniqueItemType ui : scannedUIList) // Iterate through the scanned items
				{
					 long uniqueItemIDScanned = ui.getUID();
					 
					 if(!expectedUIList.contains(uniqueItemIDScanned)){
						 scannedButNotExpectedList.add(uniqueItemIDScanned);
						 currentList.add(uniqueItemIDScanned);
					 }
				}// end for		
			}	
			
			//move scanned but not expected
			long reasonCodeID = -1;
			// A failed lookup is only logged, so the move still runs with reasonCodeID left at -1.
			try
			{	
				reasonCodeID = HelperService.getIDByCode("REASONCODE","CODE","REASONCODE_ID",moveStockReasonCode);
			}catch(Exception ex)
			{		
				ExceptionHandlerServer.handleWithLogOnly(ex,"");				
			}
			
			moveUniqueItems(scannedButNotExpectedList, stockCorrectionType.getStockroomLocationID(), stockCorrectionType.getStockReservationPerGradeID(), reasonCodeID);				
			
			Timestamp nowNeg = new Timestamp(System.currentTimeMillis());
			
			//get expected but not scanned -> rag them from stock
			ArrayList<Long> expectedButNotScannedList = new ArrayList<Long>();
			// With a non-null but empty scanned list, every expected item lands in the missing
			// list and is ragged; with a null scanned list, none is.
			if(expectedUIList != null && scannedUIList != null && expectedUIList.size() > 0)
			{
				// Scanned items are reduced to their IDs so that contains compares Long values
				// rather than request objects.
				ArrayList<Long> scannedUIIDList = new ArrayList<Long>();
				for(ScannedUniqueItemType scannedItem : scannedUIList) // Iterate through the scanned items
				{
					 scannedUIIDList.add(scannedItem.getUID());
				}// end for	
				
				for(long uniqueItemIDExpected : expectedUIList) // Iterate through the expected items
				{
					 if(!scannedUIIDList.contains(uniqueItemIDExpected)){
						 expectedButNotScannedList.add(uniqueItemIDExpected);
						 currentList.remove(uniqueItemIDExpected);
					 }
				}// end for	
			}	
						
			//RAG expected but not scanned
			if(expectedButNotScannedList != null && expectedButNotScannedList.size() > 0){
				for (Iterator<Long> itt = expectedButNotScannedList.iterator();itt.hasNext();)
				{	
					UniqueItem uniqueItem = new UniqueItemNonPool(itt.next());						
					
					//load unique item
					pdUniqueItem.load(uniqueItem);
					
					//Rag Unique Item
					long ragReasonCodeID = -1;
			  		// Both rag reason codes are looked up again for each missing item; a failed
			  		// lookup is logged and falls back to -1 instead of stopping the correction.
			  		try{
			  			ragReasonCodeID = HelperService.getIDByCode("RAGREASON","CODE","RAGREASON_ID",ragReasonCode);
			  		}catch(Exception ex){
			  			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			  			ragReasonCodeID = -1;
			  		}
			  		
			  		long ragFromStockReasonCodeID = -1;
			  		try{
			  			ragFromStockReasonCodeID = HelperService.getIDByCode("REASONCODE","CODE","REASONCODE_ID",ragFromStockReasonCode);
			  		}catch(Exception ex){
			  			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			  			ragFromStockReasonCodeID = -1;
			  		}
			  		
			  		RagReason ragReason = new RagReason(ragReasonCodeID);
			  		ReasonCode reasonCode = new ReasonCode(ragFromStockReasonCodeID);
						
			  		// The location is loaded only when it is set but its stock room is not yet
			  		// filled in, so the rag procedure sees the full location.
			  		if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null && uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() == null)
			  			pdStockRoomLocation.load(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
			  
			  		// Passing false means the ragged item is not written off.
			  		boolean writeOff = false;
			  		scanProcedures.ragUniqueItemFromStockCorrection(uniqueItem, ragReason, writeOff, reasonCode);
				}
			}
			
			//STOCKQUANTITY handling
			//------------------------------------------------------------------------------
			//also add current location modifications ( = scanned but not expected)
			ArrayList<Long> uniqueItemListWithModif = pdUniqueItem.getExpectedUniqueItemsForPickingAssistant(stockCorrectionType.getStockroomLocationID(), stockCorrectionType.getStockReservationPerGradeID(), true) ;
			// This second query passes true, so it runs after the moves and rags above and counts
			// the items at the location that carry modifications.
			long qtyUniqueWithModif = uniqueItemListWithModif.size();
			
			long qtyUniqueTotal = 0;
			if(scannedUIList != null)
			{
				qtyUniqueTotal =  scannedUIList.size();
			}
						
			// Example: 6 scanned items, 2 of them with modifications, gives qtyUniqueNoModif 4.
			long qtyUniqueNoModif = qtyUniqueTotal - qtyUniqueWithModif;

			//get StockQuantity & update								
			StockQuantity sq = pdStockQuantity.getStockQuantityInfoForPickingAssistant(stockCorrectionType.getStockroomLocationID(), stockCorrectionType.getStockReservationPerGradeID());
			// A missing record is built in memory from the request IDs and created after the
			// quantities are set, instead of stored.
			boolean shouldCreateSQ = false;
			if(sq != null){
				//load QtyCounted
				pdStockQuantity.load(sq);
			
			}else{
				//create SQ entity
				shouldCreateSQ = true;
				sq = new StockQuantity();
				sq.setStockReservationPerGrade(new StockReservationPerGrade(stockCorrectionType.getStockReservationPerGradeID()));
				sq.setStockRoomLocation(new StockRoomLocation(stockCorrectionType.getStockroomLocationID()));
			}
			
			// The non-unique quantity is the counted total minus the scanned unique items; a null
			// counted quantity counts as 0. Example: counted 10 and 6 scanned gives 4.
			long qtyNonUnique = (sq.getQtyCounted() != null ? sq.getQtyCounted().longValue() : 0) - qtyUniqueTotal;
			
			long qtyDifference = 0;
			if(qtyNonUnique != sq.getQtyNonUnique())
			{
				qtyDifference = qtyNonUnique - sq.getQtyNonUnique(); //pozitive -> increase, negative -> decrease
			}
			
			sq.setQtyUnique(qtyUniqueNoModif);
			sq.setQtyUniqueWithModifications(qtyUniqueWithModif);
			sq.setQtyNonUnique(sq.getQtyNonUnique() + qtyDifference);
			sq.setDateCounted(nowNeg);
			
			if(shouldCreateSQ)
			{
				pdStockQuantity.create(sq);
			}else{
				pdStockQuantity.store(sq);
			}			
			
			//update STOCKROOMLOCATION
			try
			{
				// The location's last inventory check date is set to today; a failure here goes to
				// the full exception handler instead of log-only.
				pdStockRoomLocation.updateColumn("STOCKROOMLOCATION", "DATELASTINVCHECK", stockCorrectionType.getStockroomLocationID(), new java.sql.Date(System.currentTimeMillis()));
			
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);			
			}
			
			//record a stock transaction and stock history for the difference
			long sysDate = System.currentTimeMillis();

			long corrReasonCodeID = - 1;
	  		try
	  		{	  			
	  			// As with the other lookups, a failure only logs and leaves corrReasonCodeID at -1
	  			// for the transaction and histories.
	  			corrReasonCodeID = HelperService.getIDByCode("REASONCODE","CODE","REASONCODE_ID",correctionReasonCode);
  			
    		}
    		catch(Exception ex)
    		{
			  	ExceptionHandlerServer.handleWithLogOnly(ex,"");				  	
	  		}
	  		
			// Transaction type 84 is the default. It is replaced only when the plant setting
			// RECORDPASSIVETRUCKSTOCK is on and the location type is 8: then 414 is used for an
			// increase and 444 for a decrease.
			long transactionID = 84;
			boolean isRecordPassiveStock = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECORDPASSIVETRUCKSTOCK");
			long locationTypeID = pdStockRoomLocation.getLocationTypeFromStockRoomLocation(stockCorrectionType.getStockroomLocationID());
			
			if(qtyDifference != 0)
			{
				// passive truck locations use their own transaction types
				if(isRecordPassiveStock && (locationTypeID == 8))
				{
					if(qtyDifference > 0)
					{
						transactionID = 414;
					} 
					else
					{
						transactionID = 444;
					}
				}
				
	  			// The from and to locations are both the corrected location, and the signed
	  			// difference is the quantity.
	  			StockTransaction st = new StockTransaction(stockCorrectionType.getStockReservationPerGradeID(), new Date(sysDate), corrReasonCodeID, transactionID, false, new Timestamp(System.currentTimeMillis()), stockCorrectionType.getStockroomLocationID(), stockCorrectionType.getStockroomLocationID(), qtyDifference);
	  			
	  		  	if(st != null)
		    	{
		    		pdStockTransaction.create(st);
		    		
		    		// Runs after create because it needs the ID that the created transaction now
		    		// carries.
		    		pdStockTransaction.updateStockTransaction(st.getID(), transactionID, stockCorrectionType.getStockReservationPerGradeID());
		    	}
				
				// The grade's stock definition supplies the stock room, customer, product, size
				// and ownership for whichever history entry follows.
				StockReservationPerGrade srpg = pdStockReservationPerGrade.getStockInfoForPickingAssistant(stockCorrectionType.getStockReservationPerGradeID());
								
				if(qtyDifference > 0)
				{		    				
					//INCREASE
		    		ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(session.getCurrentBusinessUnit(), srpg.getStockDefinitionPerItem().getStockRoom(), new ReasonCode(corrReasonCodeID), srpg.getStockDefinitionPerItem().getCustomer(), srpg.getStockDefinitionPerItem().getProduct(), 
							srpg.getStockDefinitionPerItem().getSizeDefinition(), srpg.getQualityGrade(), srpg.getStockDefinitionPerItem().isCustomerOwned(), 0, 0, qtyDifference, 0, sysDate);								
					
					// The workstation code is taken from the request's session, after the
					// constructor has filled in the other fields.
					receiveInStockHistory.setWorkstationCode(session.getWorkstationCode());
					
					pdReceiveInStockHistory.create(receiveInStockHistory);
					
					//FIFOVALUATION
				    //--------------------------------------------------------
				    if(hasModuleFifoValuation() && !srpg.getStockDefinitionPerItem().isCustomerOwned() && srpg.getQualityGrade().isNewGarment() && srpg.getQualityGrade().getStockValuationMethod() == 1)
				    {					    	
				    	StockValueFifo svf = new StockValueFifo();
						svf.setStockReservationPerGrade(srpg);
						svf.setTransactionDate(new Date(System.currentTimeMillis()));
						svf.setTransactionType(1);
						svf.setOrigin(4);										
						
						// The definition and its default supplier must be loaded first, because
						// the piece value and the supplier's currency are read from them.
						pdStockDefinitionPerItem.loadInfo(srpg.getStockDefinitionPerItem());
						pdSupplier.loadInfo(srpg.getStockDefinitionPerItem().getDefaultSupplier());
						
						// The piece value is converted from the default supplier's currency into
						// the plant currency.
						svf.setPieceValue(stockRoomService.convertToPlantCurrency(stockRoomService.getPieceValue(srpg.getStockDefinitionPerItem()), srpg.getStockDefinitionPerItem().getDefaultSupplier().getCurrency()));																						
						
						// The increase fills both the entry's quantity and its actual stock.
						svf.setQuantity(qtyDifference);
						svf.setQtyActualStock(qtyDifference);								
					    		
						stockRoomService.createOrStoreStockValueFifo(svf);
				    }
				    	//---------------------------------------------------------
					
				}
				else if(qtyDifference < 0)
				{
					//DECREASE
		    		
	        		OutOfStockHistory outOfStockHistory = new OutOfStockHistory(session.getCurrentBusinessUnit(), srpg.getStockDefinitionPerItem().getStockRoom(), new ReasonCode(corrReasonCodeID), srpg.getStockDefinitionPerItem().getCustomer(), srpg.getStockDefinitionPerItem().getProduct(), 
							srpg.getStockDefinitionPerItem().getSizeDefinition(), srpg.getQualityGrade(), srpg.getStockDefinitionPerItem().isCustomerOwned(), (int)-qtyDifference, sysDate);
			  		
	        		// The history constructor above gets the decrease as a positive int, for
	        		// example -3 becomes 3.
	        		pdOutOfStockHistory.create(outOfStockHistory);
	        		
	        		//FIFOVALUATION
					//--------------------------------------------------------------
	    			if(hasModuleFifoValuation() && !srpg.getStockDefinitionPerItem().isCustomerOwned() && srpg.getQualityGrade().isNewGarment() && srpg.getQualityGrade().getStockValuationMethod() == 1)
	    			{
	    				// The same FIFO conditions as for an increase apply; the positive amount
	    				// removed is passed with origin 4.
	    				stockRoomService.decreaseStockValueFifo(srpg, -qtyDifference, 4, null, null, sysDate);
	    			}
	    			//--------------------------------------------------------------
				}
			}
						
	    	response = "";
	    	Transaction.commit();
			
	    }catch(ABSWebServiceException wex){				
			// Business errors roll back everything, including moves, rags and quantity updates,
			// and the exception message becomes the error code.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";									
		}catch(Exception ex) {	
			// Any other exception also rolls back, is logged, and is reported with the generic
			// code "Error" plus its message.
			Transaction.rollback();		
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! "+ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: "+ ex.getMessage();
			returnCode = "ERROR";				
		}
    	finally	
    	{	
    		// With web service logging on, an empty or null response is reset to an empty string
    		// before it is logged.
    		if (createWebServiceLog)
    		{
    			if (response == null || response.equals(""))
				{
    				try 
					{
    					response = "";
						
					} catch (Exception e) 
					{
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}		    					
				}			
 		    }        		
    			
     		// The log and response call runs after both commit and rollback; a failure in it is
     		// only logged, so the method still returns.
     		try 
     		{
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);					
			} 
     		catch (Exception ex) 
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
    	}  
		
	    return response;         
	}
	
	/**
	 * Reads the plant from the inherited session field rather than from a session passed in, so
	 * that field must be set before this is called.
	 */
	public boolean hasModuleFifoValuation() throws ServerArchipelException 
	{
		return AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FIFOVALUATION");
	}
	
}
