package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(
	proxyMode = ScopedProxyMode.TARGET_CLASS
)  
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDStatus pdStatus;
	private transient IPDPackingNote pdPackingNote;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDCommunicationMethod pdCommunicationMethod;
	

	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode ) throws ServerArchipelException
    {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
    	proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ProcessDeliveryNotes", getSession(), true);            

		ArrayList rcList = new ArrayList();
		ArrayList<ConsignmentNote> consNotesToBePrinted = new ArrayList<ConsignmentNote>();
		int allowDeliveryBeforeCutOff = 0;
		try {
		  allowDeliveryBeforeCutOff = AppServer.getIntSettingValue("ALLOWDELIVERYBEFORECUTOFF");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		boolean doCommit = true;
  		try
		{
  			proxyPL.startProcess();
    			    		    		    		    		    		
   		    proxyPL.setNoOfUnitsBar(packingNotes.size());
    		
    		Status statusPrinted = deliveryService.getStatus("PN", "30");
    		pdStatus.loadInfo(statusPrinted);
    		Status statusCancelled = deliveryService.getStatus("PN", "40");
    		
    		proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + 
    						   ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));
    		Iterator it = packingNotes.iterator();
    		int processed = 0;
    		int errors = 0;
    		PackingNote pn = null;
    		String statusCode = "";
    		
    		//----------- Export of delivery note info ---------------------//
    		Object pnObj = null;
    		// Export and LCT objects are created once per call and reused for every note; only the
    		// note id fed to them changes per iteration.
    		ExportDeliveryNoteToCSV exporter = null;
    		ArrayList notesToExport = null;
    		boolean hasExportDelNoteInfo = AppServer.getInstance().hasModule("EXPORTDELNOTEINFO");
    		if (hasExportDelNoteInfo) {
	    		// Create exporter 
				exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
				exporter.initialize(null, proxyPL);
				notesToExport = new ArrayList();
				// The list always holds exactly one slot; each exported note overwrites index 0,
				// so the exporter sees one id per startExport call.
				notesToExport.add(null);				
    		}
    		// -------------------------------------------------------------------------------------------- //
    		
    		//----------- LCT transactions export -------------------------------------//
    		ExportLCTTransactions exportLCTTrans = null;
    		boolean hasLCTTransactions = AppServer.getInstance().hasModule("LCTTRANSACTIONS");
    		if (hasLCTTransactions) {
				exportLCTTrans = Main.getBean(ExportLCTTransactions.class);
    		}    		
    		// ---------------------------------------------------------------------------------------------- //

    		//----------- Checking open cleanroom batches while processing delivery notes -----
    		boolean hasCleanroomBatches = AppServer.getInstance().hasModule("CLEANROOMBATCHES");
    		int checkOpenCrbInProcessDN = AppServer.getIntSettingValue("CHECKOPENCRBINPROCESSDN");
    		String statusPN = getResourceBundle().getString("Packingnote1");
    		if (statusPN.length() > 20) statusPN = statusPN.substring(0,20);
    		
    		// ------------------------------------------------------------------------------------------//
    		
    		while (it.hasNext())
    		{
    			pnObj = it.next();					
    			doCommit = true;
    			try 
        		{
    				if (pnObj instanceof DTOPackingNote ) {
    					pn = new PackingNote(((DTOPackingNote) pnObj).getID());
    					pn.setOrigin(((DTOPackingNote) pnObj).getOrigin());
    					statusCode = ((DTOPackingNote) pnObj).getStatusCode();
    					pn.setTimestamp(((DTOPackingNote) pnObj).getTimestamp());
    				} else if (pnObj instanceof PackingNoteVO) {
    					pn = new PackingNote(((PackingNoteVO) pnObj).getID());
    					pn.setOrigin(((PackingNoteVO) pnObj).getOrigin());
    					statusCode = ((PackingNoteVO) pnObj).getStatusCode();
    					pn.setTimestamp(((PackingNoteVO) pnObj).getTimestamp());
    				} else if (pnObj instanceof PackingNote) {
    					pn = (PackingNote) pnObj;
    					statusCode = ((PackingNote) pnObj).getStatus().getCode();
    					pn.setOrigin(((PackingNote) pnObj).getOrigin());
						pn.setTimestamp(((PackingNote) pnObj).getTimestamp());
						pn.setNoteNumber(((PackingNote)pnObj).getNoteNumber());
    				}
    				//------- set export and transaction modules to false for origins 11 and 12 ----------//
    				if ( pn.getOrigin() == 12 || pn.getOrigin() == 11) {
    					hasExportDelNoteInfo = false;
    					hasLCTTransactions = false;
    				} else {
    					hasExportDelNoteInfo = AppServer.getInstance().hasModule("EXPORTDELNOTEINFO");
    					hasLCTTransactions = AppServer.getInstance().hasModule("LCTTRANSACTIONS");
    				}
    				
    				if(pn.isShouldRestoreDeliveryVariations())
    					restoreDeliveryVariationsForCancelledPackingNote(pn);
        			
        			//special handling of cancelling: the packing note only gets the cancelled status.
        			if (statusCode.equals("40"))
                    {
                    	pdPackingNote.updatePackingNoteStatus(pn.getID(), statusCancelled.getID());
                    	proxyPL.setMessage( ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')+
                    			               ABSUtil.rightPad(pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName(), 25, ' ')+
                    			               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + 		
						                       ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ')+
						                       ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') +
                    			               ABSUtil.rightPad(statusPN, 20, ' ') +	
                    			               ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"), 20, ' '));

    				    proxyPL.incrementBar();
                    	processed++;
                    	
                    	//link the route control to the processed packing note
            			if (pn.getOrigin() != 3) {
            				pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn);
            			}
                    	if(pnObj instanceof PackingNote && ((PackingNote) pnObj).isPrintConsignmentNote())
    		        	{
    		        		if(AppServer.getInstance().hasModule("BAGTRANSFER") && pn.getCustomer() != null
    		    					&& pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0)
    		    				pdCommunicationMethod.loadInfo(pn.getCustomer().getCommunicationMethod());
    		        		
    		        			List<ConsignmentNote> consNote = deliveryService.generateConsignmentNoteForCustomer(proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true, pn.getReferenceNumber());
    		        			// The null and empty check guards addAll; the regular path further
    		        			// down adds the result without that check.
    		        			if(consNote != null && !consNote.isEmpty())
    		        				consNotesToBePrinted.addAll(consNote);
		        		}
                    	
                    	// The commit at the loop end is skipped by this continue; the cancellation
                    	// update is committed with the next note's commit or the final one.
                    	continue;
                    }
        			
        			//*********************************************************************************
	    			// Skip the packing note when it is in process at another workstation.
	    			//*********************************************************************************
        			Workstation processingWorkstation = pdPackingNote.getInProcessAtWorkstation(pn.getID(), getSession().getWorkstation().getID());
					// A note that is in process at another workstation is skipped without counting
					// it as processed or as an error; the same workstation may go on.
					if ((processingWorkstation != null) && (getSession().getWorkstation().getID() != processingWorkstation.getID())){
				        if (proxyPL != null) {
				        	proxyPL.setErrorMessage(getResourceBundle().getString("Error") +" "+ 
									getResourceBundle().getString("msgPackingDeliveryNote") +" "+
									pn.getNoteNumber() +" "+
									getResourceBundle().getString("msgIsProcessedByWorkstation")+" "+
									processingWorkstation.getCode()+" "+
									processingWorkstation.getDescription()+". "+
									getResourceBundle().getString("msgProcessNotAllowed"));
				        	proxyPL.incrementBar();	
						}            	            
						// Skipping here also skips the loop-end commit and the bar increment
						// below, so the bar is advanced inside the branch.
						continue;
					}
    		    			
    		    	if(hasExportDelNoteInfo) {
    		    		proxyPL.setMessage("packing note no = " + ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') +
    		    				", timestamp of the packingnote = " + ABSUtil.rightPad(String.valueOf(pn.getTimestamp()), 20, ' '));
    		    	
    		    		proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + 
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));
    		    	}
        		} catch (ServerArchipelException | ProcessCancelledException e) {            		
        			ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailLoadPN"));
        		}
        		// Only status "10" shows the packing note label as old status; any other code
        		// shows the in-progress label.
        		String status = statusCode.equals("10") ? getResourceBundle().getString("Packingnote1") : getResourceBundle().getString("In_Progress");
    			
    	    	try
            	{
                     //check on the cutoffdate
    					if(pnObj instanceof PackingNote && packingNotes.size() > 1 && allowDeliveryBeforeCutOff > 0) {
    						Date oldestCutoffDate = ABSUtil.fromLongToDate(getOldestCutoffDate(pn.getID()));
    							//check if the cut off date has passed the delivery date
    							//check if delivery is allowed by the settings
    							if(allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {
    							//warning
    							if(allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()) {
    								if(proxyPL != null)
    									proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + 
    											ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
    											getResourceBundle().getString("msgCutOffDateLog2"));																		
    							//error
    							} else if (allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()  
    									|| allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isDirectInvDeliveries() ) {
    									if(proxyPL != null) {
    										proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + 
        											getResourceBundle().getString("msgCutOffDateErrorLog") + " " + 
        											ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
        											getResourceBundle().getString("msgCutOffDateErrorLog2"));									    			
											proxyPL.incrementBar();
    									}									
    									// Rejected notes are not counted as errors and skip the
    									// loop-end commit.
    									continue;
    							//warning only
    							} else if (allowDeliveryBeforeCutOff == 3) {
    									if(proxyPL != null)
    										proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + 
    												ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
    												getResourceBundle().getString("msgCutOffDateLog2"));									
    							}	
    						}					
        				}
    					
        				//check for open cleanroom batches of the packing note
        				if (proxyPL != null && pnObj instanceof PackingNote && packingNotes.size() > 1 && hasCleanroomBatches && checkOpenCrbInProcessDN > 0) {
        					String openCRBforPN = getOpenCRBforPN(pn.getID());
        					// getOpenCRBforPN returns an empty string when the note has no open
        					// batch.
        					if (!"".equals(openCRBforPN)) {
        						if (checkOpenCrbInProcessDN == 1) {
        							proxyPL.setMessage(getResourceBundle().getString("msgWarning") + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch1") + " " + openCRBforPN + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch2"));
        		    			} else if (checkOpenCrbInProcessDN == 2) {
        							proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch1") + " " +
        			    					openCRBforPN + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch3"));	
        							proxyPL.incrementBar();
        			    			continue;	
        		    			}	
        					}
        				}
            			
    					// Origin 16 goes through customer delivery processing; a failure there is
    					// swallowed and only stops the commit for this note, while the note is
    					// still marked printed and reported as processed.
    					if (pn.getOrigin() == 16) {						
    						try {
    							deliveryService.processCustomerDeliveryNote(pn, plant, false, true);
    						} catch (Exception e) {
    							doCommit = false;
    						}
    					}else {
								// processDeliveryNote returns the note used from here on. The
								// on-site inventory flag is passed on only for origin 3; other
								// origins always pass true.
								pn = deliveryService.processDeliveryNote(proxyPL, pn, plant, pn.getOrigin() == 3, pn.getOrigin() == 3
									? correctOnSiteInventory : true);
            		}             		
					
    				//collect the route controls of the processed packing notes;
        			//they are updated after processing all packing notes.
    				if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0
    						&& !rcList.contains(pn.getRouteControl().getID()))
    					rcList.add(pn.getRouteControl().getID());
    					
            		// The status object is set in memory for the value object handed to the
            		// listener; the printed status was loaded up front.
            		pn.setStatus(statusPrinted);
	        		proxyPL.addProcessedObject(pn.createVO());
	        		
	        		// Truncate to the 20-character column width so the fixed-width log line stays
	        		// aligned.
	        		if(status.length() > 20) status = status.substring(0, 20);
	        		
	        		proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')+
                			               ABSUtil.rightPad(pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName(), 25, ' ')+
                			               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + 		
                			               ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ')+
                			               ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') +
                			               ABSUtil.rightPad(status, 20, ' ') +	
                			               ABSUtil.rightPad(getResourceBundle().getString("Processed"), 20, ' '));
	        		
	        		processed++;
	        		
	        		//generate the consignment notes after processing
	        		if(pnObj instanceof PackingNote && ((PackingNote) pnObj).isPrintConsignmentNote())
		        	{
		        		if(AppServer.getInstance().hasModule("BAGTRANSFER") && pn.getCustomer() != null
		        			&& pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0)
		        				pdCommunicationMethod.loadInfo(pn.getCustomer().getCommunicationMethod());  
		        		
	        			List<ConsignmentNote> consNote = deliveryService.generateConsignmentNoteForCustomer(proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true, pn.getReferenceNumber());
		        		consNotesToBePrinted.addAll(consNote);
		        	}
					
	    	    	//----------- Export of delivery note info ---------------//
	        		if(hasExportDelNoteInfo && pn.getCustomer().isExportDelNoteInfo()) {	        		
	        			// Add packing note id 		
	        			notesToExport.set(0, pn.getID());
	        			// Configure exporter
	        			exporter.setPackingNoteIDs(notesToExport);
	        			exporter.startExport();					
	        		}
	        		//-------------------------------------------------------------------------------//

	        		//----------- LCT transactions export --------------------------------------//
	        		if(hasLCTTransactions && pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {	        		
	        			exportLCTTrans.setPackingNoteIDToExport(pn.getID());
	        			exportLCTTrans.setProxyPL(proxyPL);
	        			exportLCTTrans.export();					
	        		}
	        		//------------------------------------------------------------------------------//        		
					
        		} catch (Exception e) {            			
        			// The exact class is compared, so subclasses of these exceptions get the
        			// generic message with e.getMessage().
        			if (e.getClass() == RecordChangedException.class)
        				proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
        			else if (e.getClass() == IntegrityConstraintException.class)
    				{
    					String errOriginalMessage = ((IntegrityConstraintException)e).getOriginalMessage();
    					// An integrity violation names a constraint; only the two product-list
    					// constraints give a message, others give no error line but are still
    					// counted.
    					if (errOriginalMessage != null && (errOriginalMessage.indexOf("RENTQTYADJ_PRODUCTLISTPERDISTR") != -1 || errOriginalMessage.indexOf("STDDELLINE_PRODUCTLISTPERDISTR") != -1))
    		        		proxyPL.setErrorMessage(getResourceBundle().getString("Error") + "\n" +  getResourceBundle().getString("msgPackingnote_ProductNotInCPL"));
    				}    				
        			else
        				proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + e.getMessage());
        			
        			PackingNote pnMsg = null;
        	    	
        			// The loaded note may lack the distribution point, department or customer
        			// needed for the log line; then a reduced record is loaded just for the
        			// message.
        			if ((pn.getDistributionPoint() != null) &&
    	    			(pn.getDistributionPoint().getDepartment() != null) &&
    	    			(pn.getCustomer() != null)) {
        				pnMsg = pn;
					} else {
						try {
							pnMsg = pdPackingNote.loadInfoForErrorMessage(pn.getID());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
							pnMsg = null;				
						}
					}
    	        	
	        		// When even that load fails, only the generic error line is written.
	        		if (pnMsg != null) {
        				proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pnMsg.getNoteNumber()), 20, ' ')+
			               ABSUtil.rightPad(pnMsg.getCustomer().getName().length() > 25 ? pnMsg.getCustomer().getName().substring(0, 25) : pnMsg.getCustomer().getName(), 25, ' ')+
			               ABSUtil.rightPad(String.valueOf(pnMsg.getDepartment().getNumber()), 10, ' ') + 		
			               ABSUtil.rightPad(String.valueOf(pnMsg.getDistributionPoint().getDistributionPointNumber()), 10, ' ')+
			               ABSUtil.rightPad(String.valueOf(pnMsg.getDeliveryDate()), 20, ' ') +
			               ABSUtil.rightPad(status, 20, ' ') +	
            			ABSUtil.rightPad(status, 20, ' '));
    				}
            		errors++;
            		ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_process_note"));
            		
            		//rollback transaction in case of exception
            		Transaction.rollback();
            	}
    	    	proxyPL.incrementBar();
    	    	            			    			
    			// doCommit is reset to true at the top of each iteration, so only this note
    			// decides whether its changes are committed.
    			if (doCommit)
    				Transaction.commit();					
    		}
    		
    		//Update the packing status of the collected route controls.
			if (rcList.size() > 0)
				pdRouteControl.updatePackingStatusAfterPNProcessing(rcList);
			
    		proxyPL.setMessage(processed+" "+getResourceBundle().getString("notes_processed")+","+errors+" "+getResourceBundle().getString("errors")+".");
    		// This commit covers the route control status update and any cancellations left
    		// uncommitted by continue; doCommit holds the last note's value, so a failed origin 16
    		// note as the last one also skips it.
    		if (doCommit)
    			Transaction.commit();			
    		return consNotesToBePrinted;
    	} catch (Exception e) {
    		proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_process_deliverynotes") + " " +e.getMessage());		
    		ExceptionHandlerServer.handle( e);
    		return consNotesToBePrinted;
		}finally {
			// endProcess always runs, so the listener is closed even after an error or
			// cancellation.
			proxyPL.endProcess(getSession());
		}    					    					    					
    }
	
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		return deliveryService.hasPackingnoteSoilCountProducts(packingNoteID, customerID, deliveryDate);
	}
	
}
