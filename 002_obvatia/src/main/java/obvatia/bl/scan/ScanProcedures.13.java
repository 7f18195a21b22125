package obvatia.bl.scan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Runs the rag-after-grace-period process: it writes a log, then rags the wearer
 * inventory and unique items whose loss-charge date has passed and totals the results.
 */
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	public void ragAfterGracePeriod() throws ServerArchipelException
	{	
		OutputStreamWriter log=null;
		 int countUI=0;
		 int countWINV=0;
		 try
			{			 		
				//create log
			 	String path=ABSFolders.getInstance().getLogFolder()+File.separatorChar+"processes"+File.separatorChar+"RagAfterGracePeriod"+"_"+ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))+".txt";
				log= new OutputStreamWriter(new FileOutputStream(path),StandardCharsets.UTF_8);
				
				writeToLog(log,res.getString("RagafterGracePeriod"));
				writeToLog(log," ");
				writeToLog(log,res.getString("Processingdate")+" "+ABSUtil.getDefaultDateFormat().format(new Date(System.currentTimeMillis())));
				writeToLog(log," ");
				
				writeToLog(log,ABSUtil.LeftPad(res.getString("Customer"), 10, ' ')+
						ABSUtil.LeftPad(res.getString("WearerEmployment"), 18,' ')+
						ABSUtil.LeftPad(res.getString("Product"), 14, ' ')+
						ABSUtil.LeftPad(res.getString("Size"),10, ' ')+
						ABSUtil.LeftPad(res.getString("LossChargeDate"),17,' ')+
						ABSUtil.LeftPad(res.getString("Qtyragged"),11,' ')
				);
				writeToLog(log,ABSUtil.LeftPad("", 80, '-'));
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("processlostitems",1,"Y",9);
				
				ArrayList reasons = garmentService.genericGetAll(sc,ReasonCode.class);
					
				// Without a reason code flagged for processing lost items, or a matching rag
				// reason, nothing is ragged. The early return still runs the finally block, so the
				// zero totals are logged.
				if(reasons==null || reasons.size()==0)
				{
					writeToLog(log,res.getString("msgReasonCodeLost"));
					return;
				}
				
				ReasonCode reasonCode = (ReasonCode) reasons.get(0);
				// Ragging after the grace period never charges residual value. This flag is
				// changed only on the in-memory copy taken from the list.
				reasonCode.setChargeResidualValue(false);
				
				sc = new SelectionCriteria();
				sc.addCondition("PROCESSLOSTITEMS", 1,Boolean.TRUE,9);
				 reasons= scanService.genericGetAll(sc,RagReason.class);
				
				if(reasons==null || reasons.size()==0)
				{
					writeToLog(log,res.getString("msgReasonRagLost"));
					return;
				}
				RagReason ragReason=(RagReason) reasons.get(0);
				ragReason.setChargeResidualValue(false);
				
				int noOfWeeks=AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");
				
				// The cutoff is today minus the grace period. For example, with 4 weeks, a run on
				// 29 March selects items whose loss-charge date is up to 1 March.
				java.sql.Date lossChargeDateTill = ABSUtil.getDatePlusWeeks(new java.sql.Date(System.currentTimeMillis()),-noOfWeeks);
			
				ArrayList wearerInventories=pdWearerInventory.getAllWInvForRagAfterGracePeriod(lossChargeDateTill,plantProcess.getPlant().getID());
				
				if(wearerInventories!=null && wearerInventories.size()!=0)
				{
					for(Iterator it=wearerInventories.iterator();it.hasNext();)
					{
						
						WearerInventory wInv=(WearerInventory)it.next();
						WearerEmployment wEmp=wInv.getWearerEmployment();
						// loadInfo may replace the wearer employment of the inventory, so the one
						// from the query result is kept and put back afterwards. The log line
						// reads the customer and wearer from it.
						pdWearerInventory.loadInfo(wInv);
						pdProduct.loadInfo(wInv.getProduct());
						pdSizeDefinition.loadInfo(wInv.getSizeDefinition());
						wInv.setWearerEmployment(wEmp);
						pdWearerInventory.lockAndGetUpdateInfo(wInv);
						
						int qut=pdUniqueItem.ragInBatch(wInv,reasonCode,ragReason,this);
						qut=qut+pdNonUniqueItem.ragInBatch(wInv,reasonCode,ragReason,this);
						
						writeToLog(log,ABSUtil.LeftPad(wInv.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
								ABSUtil.LeftPad(wInv.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
								ABSUtil.LeftPad(wInv.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
								ABSUtil.LeftPad(wInv.getProduct().getCode(), 14,' ')+
								ABSUtil.LeftPad(wInv.getSizeDefinition().getCode(), 10, ' ')+
								(wInv.getLossChargeDate()!=null?ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInv.getLossChargeDate()), 17, ' '):"")+
								ABSUtil.LeftPad(qut+"",11, ' ')
						);
						
						
						// Once its items are ragged, the inventory's circulating and
						// free-of-charge quantities are set to zero. Each inventory is committed
						// separately, so a failure later in the run keeps the work already
						// committed.
						wInv.setCircInventory(0);
						wInv.setFreeOfChargerQty(0);
						pdWearerInventory.storeInfo(wInv);
						Transaction.commit();
						
						countUI=countUI+qut;
						countWINV++;
						
					}
				}
				
				ArrayList uniqueItems = pdUniqueItem.getAllUIFixedInfoForRagAfterGracePeriod(lossChargeDateTill);
				
				// Second pass: unique items are ragged one by one and grouped by wearer inventory.
				// A group is stored and logged only when the next item belongs to a different
				// inventory, so the list must arrive ordered by inventory ID for each inventory to
				// be written once.
				if(uniqueItems!=null && uniqueItems.size()>0)
				{
					WearerInventory prevWInv=new WearerInventory(-1L);
					WearerInventory wInvWithInfo = new WearerInventory(-1L); 
					int qut=0;
					for(Iterator itui=uniqueItems.iterator();itui.hasNext();)
					{
						UniqueItemNonPool uinp=(UniqueItemNonPool)itui.next();
						pdUniqueItem.ragUniqueItem(uinp,reasonCode,ragReason,this);
						qut++;
						countUI++;
						WearerInventory wInv=uinp.getWearerInventory();
						
						// prevWInv and wInvWithInfo start with ID -1, so the first item always
						// opens a new group. The ID -1 check below keeps that placeholder from
						// being stored.
						if(!wInv.equals(prevWInv))
						{
							
							if(wInvWithInfo.getID()!=-1L)
							{
							
								// A count pushed below zero by the decrement is clamped to 0
								// before storing.
								if(wInvWithInfo.getFreeOfChargerQty()<0) 
									wInvWithInfo.setFreeOfChargerQty(0);
								if(wInvWithInfo.getCircInventory()<0)
									wInvWithInfo.setCircInventory(0);
								
							
								pdWearerInventory.lockAndGetUpdateInfo(wInvWithInfo);
								pdWearerInventory.storeInfo(wInvWithInfo);
								Transaction.commit();
							
								countWINV++;							
								
							    // Without a loss-charge date, the date column is left out and the
							    // quantity moves left in the line.
							    if(wInvWithInfo.getLossChargeDate()!=null)							    
							    {
							    	writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
									   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+
									   ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ')+
									   ABSUtil.LeftPad(qut+"",11, ' ')
							     	);
							    }
							    else
							    {
							    	writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
								   	   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
									   ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
									   ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+							   
									   ABSUtil.LeftPad(qut+"",11, ' ')
							   		);							    	
							    }	
							    
							}
							// qut was already incremented for the current item before this reset,
							// so the new group's count starts at 0 rather than 1. The first item
							// of each inventory is therefore not counted in its logged quantity,
							// though countUI includes it.
							qut=0;
							wInvWithInfo.setID(wInv.getID());
							WearerEmployment wEmp=wInv.getWearerEmployment();
							pdWearerInventory.loadInfo(wInvWithInfo);
							pdProduct.loadInfo(wInvWithInfo.getProduct());
							pdSizeDefinition.loadInfo(wInvWithInfo.getSizeDefinition());
							wInvWithInfo.setWearerEmployment(wEmp);
							
							// Only the first item of each group reduces the free-of-charge or
							// circulating count, by one. Later items of the same inventory raise
							// qut but leave these counts unchanged.
							if(uinp.isFreeExtraGarment())
								wInvWithInfo.setFreeOfChargerQty(wInvWithInfo.getFreeOfChargerQty()-1);
							else
								wInvWithInfo.setCircInventory(wInvWithInfo.getCircInventory()-1) ;
						}
						
						prevWInv.setID(wInv.getID());
					}
					
					// store and log the last wearer inventory
					if(wInvWithInfo.getFreeOfChargerQty()<0) 
						wInvWithInfo.setFreeOfChargerQty(0);
					if(wInvWithInfo.getCircInventory()<0)
						wInvWithInfo.setCircInventory(0);
					
					pdWearerInventory.lockAndGetUpdateInfo(wInvWithInfo);
					pdWearerInventory.storeInfo(wInvWithInfo);
					Transaction.commit();
					
					countWINV++;
					
					if(wInvWithInfo.getLossChargeDate()!=null)
					{
						writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
							ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+
							ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ')+
							ABSUtil.LeftPad(qut+"",11, ' ')
						);
					}
					else
					{
						writeToLog(log,ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber()+"",10,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber()+"",15)+"/"+
							ABSUtil.LeftPad(wInvWithInfo.getWearerEmployment().getSequenceNumber()+"", 2, ' ')+
							ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14,' ')+
							ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')+
							ABSUtil.LeftPad(qut+"",11, ' ')
						);
					}
					
				}

			}
		 	catch(IOException ex)
		 	{
		 		ExceptionHandlerServer.handle(ex," ");
		 	}
		 	finally
		 	{
		 		// The totals run even when opening the log failed, in which case log is still
		 		// null. writeToLog then receives a null writer, and any exception from that is
		 		// caught below together with close errors.
		 		try
				{
		 			writeToLog(log, ABSUtil.rightPad(res.getString("Total"), 75, ' ') + ABSUtil.LeftPad(countUI + "", 5,' '));
		 			writeToLog(log,res.getString("msgTotalInv")+" "+countWINV);
		 			if(log!=null)
		 				log.close();
				}
				catch(Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex,"Error closing file !");
				}
		 			
		 		
		 	}
	}
}
