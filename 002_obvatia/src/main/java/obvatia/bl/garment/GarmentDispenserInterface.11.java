package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class GarmentDispenserInterface implements MethodObject
{				

    /**
     * The session is read when the bean is created. Prototype scope gives each use its own
     * instance, its own date formats and its own counters.
     */
    private Session session = AppServer.getCurrentSession();
	
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDUniqueItem pdUniqueItem;
	private IPDWearer pdWearer;
	
	ABSResourceBundle res;
	private ArrayList plantCodesWithKUAModule;
	private Plant processPlant = null;
	private int interfaceType;
	
    protected SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
    
    private long nG1;
    private long nG2;
    private ArrayList exportCustG1 = null;
    private ArrayList exportCustG2 = null; 
    
    public void exportToUNIMATGarmentDispenser(ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException
    {
        // status exported
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD","20",session.getLocale()));
        
		BufferedWriter file;
        String path;
        String fileName;
        String hlpStr;
        String errorMsg = null;
        ArrayList transactions;
        ArrayList arrayRecall;
        ArrayList removeLeftTransaction;
        Wearer wer;
        List<String> wearerFunction = null;
        String functionCode = null;
        boolean exportSecondary;
        
        try
        {
        	processPlant = plantprocess.getPlant();
        	
        	try
        	{
        		// The message is built before the lookup so that the catch block can log which
        		// setting is missing. A missing path ends the whole run before any customer is
        		// touched.
        		errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
        		path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
        		exportSecondary = false;
        	}
        	catch (Exception e)
        	{
        		log.addMessageLinePlusNewLine(errorMsg, 3);
        		ExceptionHandlerServer.handle(e);
        		return;
        	}
        	try
        	{
        		errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
        		exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE"); 
        	}
        	catch (Exception e)
        	{
        		log.addMessageLinePlusNewLine(errorMsg, 3);
        		ExceptionHandlerServer.handle(e);
        		return;
        	}
            
        	java.util.Date now = new Date(System.currentTimeMillis());

        	exportCustG1 = new ArrayList();
        	exportCustG2 = new ArrayList();
        	nG1 = 0;
        	nG2 = 0;
        	
        	// get collection of customers with association or checkin  
        	ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), 3, 4);
        	// When no customer qualifies, the method returns before any commit and without writing
        	// the group export.
        	if (null  == customers || customers.size() == 0)
        	{
        		log.addMessageLinePlusNewLine(res.getString("There_are_no1"));
        		return;
        	}
        	else 
        	{
				Iterator itCust = customers.iterator();

				while (itCust.hasNext()) 
				{
					ArrayList gdNATransactions = new ArrayList();
					
					Customer customer = (Customer) itCust.next();
					if (customer.getAssociationType() == 4)
					{
						log.addMessageLinePlusNewLine(res.getString("Customer") +" "+ customer.getNumber() +" "+res.getString("msgInterfaceUnimatCheckIn"));
					}
					else
					{
						log.addMessageLinePlusNewLine(res.getString("Customer") +" "+ customer.getNumber() +" "+res.getString("msgInterfaceUnimat"));
					}
					
	    			// Customers whose active date is still in the future are logged and skipped,
	    			// so they get no folder and no file.
	    			if ( ABSUtil.compareSQLDates(customer.getDateActive(),now) > 0)  
	    			{
	    				log.addMessageLinePlusNewLine("\t"+res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
	    	    	}	
	    	    	else
	    	    	{			
						// path which depends on the customernumber 
						String customerPath = path + File.separatorChar + customer.getNumber() + File.separatorChar +"DOWNLOAD";
						File dir = new File(customerPath);
						boolean folderCreated = false;
						// The customer's DOWNLOAD folder is created on demand. If that fails, an
						// IOException aborts the whole run and rolls back.
						if (!dir.isDirectory()) 
						{
							folderCreated = dir.mkdirs();
							if (!folderCreated)
							{
								throw new IOException("Failed to create file!");
							}
						}
						customerPath = dir.getPath();
						
						getKRFileName(true);

						// Exists DOWNLOAD file?
						fileName = customerPath + File.separatorChar + "EXP2UNI.TXT";
						File outFile = new File(fileName);
						// The missing export file is the trigger to move this customer's created
						// transactions to sent, and this happens before a new file is opened for
						// writing.
						if (!outFile.exists())
						{
							//Update all with statuscreated
							pdGDTransaction.updateExportCreatedToSent(customer.getID(),plantCodesWithKUAModule);
							log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_UnimatFileNotExists"));
						}
						else
						{
							log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_UnimatFileExists"));
						}			

						// create export
						file = null;
						try
						{
							final Charset asciiCharset = getAsciiCharset();
							try 
							{
								file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
							}
							catch (Exception ex)
							{
								log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message301")+ " " + fileName + " " + ex.getMessage());
								ExceptionHandlerServer.handle(ex);
								// This skips the customer without writing a file. The finally
								// block below still runs, and it does nothing because file is
								// null.
								continue;
							}

							//Perform export
							long nrTransExported = 0;
							int nrErrors = 0;
							
							// fill with data 
							ArrayList leftTransaction = new ArrayList();
						    transactions = pdGDTransaction.getCollectionToExport(customer.getID(),1);
						    
						    if (null != transactions && transactions.size() > 0)
						    {
								Iterator it = transactions.iterator();
								while (it.hasNext())
								{	
									GDTransaction gdTrans = (GDTransaction)it.next();
																
									// These types produce no line in the file. Their IDs are only
									// collected so they can be marked exported after the file is
									// written.
									if (gdTrans.getGdTransactionType() == 90 || gdTrans.getGdTransactionType() == 50 || 
												gdTrans.getGdTransactionType() == 51 || gdTrans.getGdTransactionType() == 52 || 
												gdTrans.getGdTransactionType() == 30 || gdTrans.getGdTransactionType() == 31 ||
												gdTrans.getGdTransactionType() == 32 || gdTrans.getGdTransactionType() == 33 || 
												gdTrans.getGdTransactionType() == 34
											)
									{
										gdNATransactions.add(gdTrans.getID());	
									}
									
									else if (gdTrans.getGdTransactionType() == 40 &&
												gdTrans.getProductCode() != null &&		
												!gdTrans.getProductCode().equals(""))
									{
										// A type 40 with a product code is queued only together
										// with the issue transaction for the same product from
										// this batch, and both go into the list once. Without such
										// a partner, it is queued only if a matching transaction
										// is already known. Otherwise it is logged and left out.
										GDTransaction issueTrans = checkIssueProdCode(transactions, gdTrans.getProductCode());
										if (issueTrans != null)
										{
											if (!leftTransaction.contains(issueTrans))
												leftTransaction.add(issueTrans);
											if (!leftTransaction.contains(gdTrans))
												leftTransaction.add(gdTrans);
										}
										else if(!pdGDTransaction.isFoundTransaction(gdTrans.getProductCode()))
										{											
											log.addMessageLinePlusNewLine("\t"+gdTrans.getID()+": "+res.getString("msgAddproduct")+" "+gdTrans.getProductCode()+" "+res.getString("msgToFunction")+" "+gdTrans.getFunctionCode()+" "+res.getString("msgNotExportNoIssueForThisProduct")); 										
										}
										else
										{
											if (!leftTransaction.contains(gdTrans))
												leftTransaction.add(gdTrans);
										}
									}
									else
									{		
										if (!leftTransaction.contains(gdTrans))
											leftTransaction.add(gdTrans);
									}

								}
							}						
						    							    
							
							// set the exportable transactions to exported; drop the ones that could not be stored
							//---------------------------------------------------------------------------------------------- 
							removeLeftTransaction = new ArrayList();
							long initialTransNr = leftTransaction.size();
							Iterator it = leftTransaction.iterator();
							while (it.hasNext())
							{	
								GDTransaction gdTrans = (GDTransaction)it.next();
																						 						
								// Only rows that will actually be written get status 20, using the
								// same three tests as the write loop. A row whose store fails is
								// dropped from the list, so it is neither counted nor written, and
								// it keeps its old status.
								if (isValidSecondaryID(exportSecondary, gdTrans) && 
											((gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("") && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || 
											(gdTrans.getGdTransactionType() != 40 && 
													 gdTrans.getGdTransactionType() != 41 && 
													 gdTrans.getGdTransactionType() != 42)) &&  
											ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
								{		
									// update status to 20
									try 
								    {
										gdTrans.setStatus(statusExported);
										pdGDTransaction.store(gdTrans);
									} 
								    catch (Exception e) 
								    {
								    	log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus")+ " : " + gdTrans);
								    	removeLeftTransaction.add(gdTrans);
								    	nrErrors++;
									}
								}									
							}
							
							if (null != removeLeftTransaction && removeLeftTransaction.size() > 0)
							{
								it = removeLeftTransaction.iterator();
								while (it.hasNext())
								{
									GDTransaction gdTrans = (GDTransaction)it.next();
									// This removal runs after the loop because removing from
									// leftTransaction while iterating it would break that
									// iterator.
									leftTransaction.remove(gdTrans);
								}
							}
							
							//---------------------------------------------------------------------------------------------- 	
							
							// count the transactions that will not be exported
							it = leftTransaction.iterator();
							while (it.hasNext())
							{	
								GDTransaction gdTrans = (GDTransaction)it.next();
																						 															
								if (!isValidSecondaryID(exportSecondary, gdTrans))
								{
									nrErrors++;
									continue;
								}			
								
								// This mirrors the write-loop rule: types 40, 41 and 42 need a
								// purely numeric function code. The other types pass without one.
								if ((gdTrans.getFunctionCode() == null || gdTrans.getFunctionCode().equals("") || !ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) && 
										(gdTrans.getGdTransactionType() == 40 || 
										 gdTrans.getGdTransactionType() == 41 || 
										 gdTrans.getGdTransactionType() == 42)) 
								{	
									nrErrors++;
									continue;	
								}
								
								if (!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
								{
									nrErrors++;
								}						
							
							}
							nrTransExported = leftTransaction.size();
							//------------------------------------------------------------------------------------------- 
							
							
																			
							//------------------------------------------------------------------------------------------
							// get recalls only for Hire Association
							arrayRecall = null;
							if (customer.getAssociationType() != 4)
							{
								// flat list of (primary ID, garment dispenser code, secondary ID) triples
								arrayRecall = pdUniqueItem.getNonPoolItemsForUnimat(null, customer.getID());
								// check
								if (null != arrayRecall && arrayRecall.size() > 0)
								{
									Iterator it_rec = arrayRecall.iterator();
									while (it_rec.hasNext())
									{								
										String code = (String) it_rec.next();
										String gcode = (String) it_rec.next();
										String secID = (String) it_rec.next();
										
										if (!ABSUtil.containsJustDigits(gcode))
										{
											nrErrors++;
											continue;
										}
										
										// Secondary ID, look if secondaryID exists
										if (exportSecondary && (secID == null || secID.equals("")))
										{
											nrErrors++;
										}													
									}
								}
								// The recall list is flat, with three strings per item (primary
								// ID, dispenser code, secondary ID), so size()/3 is the item
								// count. For example, 12 entries are 4 recall lines.
								nrTransExported = nrTransExported + arrayRecall.size()/3;
							}
							ArrayList arrayUniqueItemInCirc = new ArrayList();
							if (customer.getAssociationType() == 4)
							{
								// flat list of (primary ID, garment dispenser code, date of out scan, secondary ID) entries
								arrayUniqueItemInCirc = pdUniqueItem.getNonPoolItemsForUnimatCheckIn(null, customer.getID());
								// check
								if (null != arrayUniqueItemInCirc && arrayUniqueItemInCirc.size() > 0)
								{
									Iterator it_in = arrayUniqueItemInCirc.iterator();
									while (it_in.hasNext())
									{								
										String code = (String) it_in.next();
										String gcode = (String) it_in.next();
										String date = (String) it_in.next();
										String secID = (String) it_in.next();
										
										if (!ABSUtil.containsJustDigits(gcode))
										{
											nrErrors++;
											continue;
										}
										
										// Secondary ID, look if secondaryID exists
										if (exportSecondary && (secID == null || secID.equals("")))
										{
											nrErrors++;
										}			
									}
								}
								// The check-in list holds four strings per item (primary ID,
								// dispenser code, out-scan date, secondary ID), so size()/4 is the
								// item count. For example, 20 entries are 5 lines.
								nrTransExported = nrTransExported + arrayUniqueItemInCirc.size()/4;
							}
							//------------------------------------------------------------------------------------------

							

							nrTransExported = nrTransExported - nrErrors;
                            if ( nrTransExported <= 0)
                            {
                            	log.addMessageLinePlusNewLine("\t"+res.getString("NoLinesExported"));
                            }
                            
                            // This local variable hides the field of the same name. Only interface
                            // types 1 and 2 add to the per-group totals and customer lists that
                            // exportInterfaceType uses after the commit.
                            int interfaceType = pdGarmentDispenser.getInterfaceTypeGarmentDispenser(customer.getID());
                            if ( interfaceType == 1 )
                            {	
								nG1 = nG1 + nrTransExported;
								exportCustG1.add(Long.valueOf(customer.getNumber()));
                            }
                            if ( interfaceType == 2 )
                            {	
								nG2 = nG2 + nrTransExported;
								exportCustG2.add(Long.valueOf(customer.getNumber()));
                            }                            
                            							

							// write header (creationdate,creationtime,count)
							file.write("\"0\",\""+ fmt.format(Calendar.getInstance().getTime()) + "\",");
							file.write("\""+ timeFormat.format(Calendar.getInstance().getTime()) +"\",\""+ nrTransExported +"\""); 
							file.write("\r\n");
						    
							
							hlpStr = "";
							it = leftTransaction.iterator();
							while (it.hasNext())
							{	
								GDTransaction gdTrans = (GDTransaction)it.next();
								
								wearerFunction = null;
								
								if(!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
								{
									// Garmentdispenser is not numeric
									log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("GarmentDisp_NotNumeric1") + " " + gdTrans.getGarmentDispenserCode() + " " +res.getString("GarmentDisp_NotNumeric2"));
									continue;
								}
								
								if (!(gdTrans.getFunctionCode() == null || gdTrans.getFunctionCode().equals("") || !ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || 
										(gdTrans.getGdTransactionType() != 40 && 
										 gdTrans.getGdTransactionType() != 41 && 
										 gdTrans.getGdTransactionType() != 42)) 
								{								
									// Secondary ID
									if (!isValidSecondaryID(exportSecondary, gdTrans))
									{					
										log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found") + " " +gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));	
										continue;
									}
								
									// wearer
									wer = null;									
									
									// -1 means no wearer with this number exists for the customer.
									// In that case wer stays null and the dispensing credit stays
									// 0.
									long wearerID = -1;
									try {
										wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", new Long(customer.getID()), "WEARERNUMBER", new Long(gdTrans.getWearerNumber()));
									} catch (ExhaustedResultSetException erse) {
										wearerID = -1;
										ExceptionHandlerServer.handleWithLogOnly(erse,"");
									}
									long maxGarmNr = 0;
									if (wearerID > 0)
									{
										wer = new Wearer(wearerID);
										try {							
											pdWearer.loadInfo(wer);
											maxGarmNr = pdWearer.getSumDispensCredit(wearerID);
										} 
										catch (Exception ex)
										{						
											ExceptionHandlerServer.handle(ex);
											log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("msgErrorWhenLoadWearerInfo") + " " + gdTrans.getWearerName());
										}					
									}
									
									switch (gdTrans.getGdTransactionType()) 
									{
			// add / change wearer
			//----------------------------------------------------------------------------------							        
											case 10:
											case 14:
												
												if (customer != null && customer.getID() > 0 &&
													gdTrans.getWearerNumber() > 0)
												{
													wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(customer.getID(), gdTrans.getWearerNumber());
												}									
												
												functionCode = null;
												// Function code precedence: the transaction's own
												// code first, then the wearer's first function, then
												// the second, and otherwise an empty string.
												if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().isEmpty())
												{
													functionCode = gdTrans.getFunctionCode();
												}
												else if (wearerFunction != null && !wearerFunction.isEmpty())
												{
													if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty())
													{
														functionCode = wearerFunction.get(0);
													}
													else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty())
													{
														functionCode = wearerFunction.get(1);
													}
													else
													{
														functionCode = "";
													}
												}
												else
												{
													functionCode = "";
												}
												// add wearer
												hlpStr = getAddWearer(gdTrans.getWearerNumber(),(gdTrans.getWearerName() != null ? gdTrans.getWearerName() : ""),wer,gdTrans.getDepartmentNumber(),gdTrans.getGarmentDispenserCode(),customer,functionCode,gdTrans.getSex(),log,maxGarmNr, gdTrans.getID(), (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : ""),3);										
												file.write(hlpStr);
												file.write("\r\n");
												break;
			// wearer records
			//----------------------------------------------------------------------------------		
											case 11:
											case 12:
											case 13:

												if (gdTrans.getGdTransactionType() == 11) {
													// Type 11 writes record "5". Types 12 and 13 write
													// record "7", which ends after the customer number.
													hlpStr = "\"5\",";
												} 
												
												if (gdTrans.getGdTransactionType() == 12 || gdTrans.getGdTransactionType() == 13) {
													hlpStr = "\"7\",";
												}												

												// WearerNumber
												hlpStr = hlpStr + getWearerNumber(gdTrans.getWearerNumber(),gdTrans.getID(),log);																							
												if (wer == null)
												{
													// Without a loaded wearer, the admin number falls
													// back to the wearer number from the transaction.
													hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() == null ? String.valueOf(gdTrans.getWearerNumber()) : gdTrans.getAdminNr()) +"\","; 
												}
												else
												{
													if (gdTrans.getGdTransactionType() == 11)
													{
														// old Admin Number
														hlpStr = hlpStr + "\"" + (gdTrans.getOldAdminNumber() != null ? gdTrans.getOldAdminNumber() : (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "" )) + "\",";
													}
													else
													{
														hlpStr = hlpStr + getAdminNr(wer,gdTrans.getID(),log);
													}
												}
												if (gdTrans.getGdTransactionType() == 11)
												{									
													// The wearer name is only sent when the wearer
													// record was found. Otherwise an empty field is
													// written.
													hlpStr = hlpStr + getExportStr((wer != null ? gdTrans.getWearerName() : ""), 40)+ ",";
													hlpStr = hlpStr + "\"" + (gdTrans.getOldGDNumber() != null ? gdTrans.getOldGDNumber() : gdTrans.getGarmentDispenserCode()) + "\",";
												}
												else
												{
													hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);														
												}	

												// Function code
												if (gdTrans.getGdTransactionType() == 11)
												{																					
													hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(),gdTrans.getID(),log);	
													// Sex
													hlpStr = hlpStr + "\""+gdTrans.getSex()+"\",";	
												}		
												// CustomerNumber
												hlpStr = hlpStr + getCustNr(customer,gdTrans.getID(),log);
												if (gdTrans.getGdTransactionType() == 12 || gdTrans.getGdTransactionType() == 13)
												{
													// This drops the trailing comma left by the
													// customer-number field, because records 12 and 13
													// end there.
													hlpStr = hlpStr.substring(0,hlpStr.length()-1);
												}	

												if (gdTrans.getGdTransactionType() == 11)
												{
													// Department Number																					
													if (gdTrans.getDepartmentNumber() > 999)
													{
														log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("Dept_BigValue") + " " + gdTrans.getDepartmentNumber() + " " +res.getString("GarmentDisp_BigValue"));
														// cut it after 3 chars
														hlpStr = hlpStr + "\""+ String.valueOf(gdTrans.getDepartmentNumber()).trim().substring(0,3)+"\",";
													}
													else
													{
														hlpStr = hlpStr + "\""+ String.valueOf(gdTrans.getDepartmentNumber()).trim()+"\",";
													}
													// Max Number of Garments
													if (maxGarmNr > 999)
													{
														log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("MaxNrOfGarm") + " " + maxGarmNr + " " +res.getString("GarmentDisp_BigValue"));
														// cut it after 3 chars
														hlpStr = hlpStr + "\""+ String.valueOf(maxGarmNr).substring(0,3)+"\"";
													}
													else
													{							
														hlpStr = hlpStr + "\""+maxGarmNr+"\"";
													}

													// empty field
													hlpStr = hlpStr + ",\"\","; 
													// new GD when it differs from the old one, else empty
													if (gdTrans.getOldGDNumber() != null && gdTrans.getGarmentDispenserCode() != null && !gdTrans.getOldGDNumber().equals(gdTrans.getGarmentDispenserCode()))
													{
														hlpStr = hlpStr + "\"" + gdTrans.getGarmentDispenserCode() +"\",";															
													}
													else
													{
														hlpStr = hlpStr + "\"\","; 
													}
													// new config
													hlpStr = hlpStr + "\"\","; 

													// admin number
													hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "") + "\"";
													hlpStr = hlpStr.substring(0,hlpStr.length());
												}			
												file.write(hlpStr);												
												file.write("\r\n");
												break;	
												
			// issue garments to wearer
			//----------------------------------------------------------------------------------
											case 20:
												// Primary ID, Garmentdispenser Number
												
												String strID = "";
												// With EXPORTSECONDARYIDCODE set, the secondary ID
												// replaces the primary ID as the match code.
												if (exportSecondary)
												{
													strID = getSecondaryID(gdTrans);
												}
												else
												{
													strID = gdTrans.getPrimaryID();
												}
												hlpStr = getIssueGarmentsToWearer(gdTrans.getWearerNumber(), wer, strID, gdTrans.getProductCode(), gdTrans.getSizeCode(), gdTrans.getGarmentDispenserCode(), customer, gdTrans.getID(), gdTrans.getProductCode(), log);
												file.write(hlpStr);												
												file.write("\r\n");
												break;	
												
												
			// item records for the garment dispenser
			//----------------------------------------------------------------------------------
											case 21:
											case 22:
											case 23:		
												String secID = "";
												if (exportSecondary)
												{
													secID = getSecondaryID(gdTrans);
												}
												else
												{
													secID = gdTrans.getPrimaryID();
												}
												// record type
												hlpStr = "\"4\",";
												
												// MatchCode
												hlpStr = hlpStr + getPrimaryID(secID,gdTrans.getID(),log);
												// GarmentDispenserNumber
												hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);		
												// This strips the comma left by the last field so
												// the line ends without a separator.
												hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
												// transfer		
												file.write(hlpStr);												
												file.write("\r\n");
												break;
												
	
			// add function to wearer
			//----------------------------------------------------------------------------------						
											case 40:
											case 41:									
												
												if (customer != null && customer.getID() > 0 &&
													gdTrans.getWearerNumber() > 0)
												{
													wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(customer.getID(), gdTrans.getWearerNumber());
												}									
												
												functionCode = null;
												if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().isEmpty())
												{
													functionCode = gdTrans.getFunctionCode();
												}
												else if (wearerFunction != null && !wearerFunction.isEmpty())
												{
													if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty())
													{
														functionCode = wearerFunction.get(0);
													}
													else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty())
													{
														functionCode = wearerFunction.get(1);
													}
													else
													{
														functionCode = "";
													}
												}
												else
												{
													functionCode = "";
												}
												
												
												if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
												{
													// add product to wearer function
													hlpStr = getAddProductWearerFunction(functionCode,gdTrans.getProductCode(),gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);	
													file.write(hlpStr);												
													file.write("\r\n");
													// Inside the switch, continue moves on to the next
													// transaction. The product line replaces the
													// add-function line, so only one of the two is
													// written.
													continue;
												}
												
												// add function to wearer
												hlpStr = getAddWearerFunction(gdTrans.getWearerNumber(), wer, gdTrans.getGarmentDispenserCode(), functionCode, customer, gdTrans.getID(),log);	
												file.write(hlpStr);												
												file.write("\r\n");
												break;			
												
	
			// product code / function configuration
			//----------------------------------------------------------------------------------													
											case 42:			
												if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
												{
													// With a product code, type 42 writes record "D".
													// Without one, it writes record "B" with only the
													// dispenser and function code.
													hlpStr = "\"D\",";
													
													// new ProductCode
													hlpStr = hlpStr + getProductCode(gdTrans.getProductCode(),gdTrans.getID(),log);
													
													// GarmentDispenserNumber
													hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);
													// Function code
													hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(),gdTrans.getID(),log);	
													
													// transfer												
													hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
													file.write(hlpStr);													
													file.write("\r\n");
													continue;
												}
												
												hlpStr = "\"B\",";
										
												// GarmentDispenserNumber
												hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);
												// Function code
												hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(),gdTrans.getID(),log);	
												
												// transfer												
												hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
												file.write(hlpStr);													
												file.write("\r\n");
												break;	
											default:
												// Types not listed write nothing, but they were
												// still counted in the header.
												continue;
									}
								}
								else
								{
									// This branch only logs. Types 40 to 42 without a valid
									// numeric function code are never written.
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals(""))
									{
										// function code is not numeric
										if (!ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim()) )
										{
											log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("FuncCode_NotNumeric") + " " + res.getString("msgInvalid"));
										}
									}
									else
									{
										// function code is empty
										log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("FuncCode_NotNumeric") + " " + res.getString("msgIsEmpty"));
									}		
								}						

							}						
							// check for recalls
							if  (arrayRecall != null && arrayRecall.size() != 0)
							{
								it = arrayRecall.iterator();
								while (it.hasNext())
								{								
									String primaryID = (String) it.next();
									String gcode = (String) it.next();
									String secID = (String) it.next();
									
									if (!ABSUtil.containsJustDigits(gcode))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("GarmentDisp_NotNumeric1") + " " + gcode + " " + res.getString("GarmentDisp_NotNumeric2"));
										continue;
									}
									
									// Secondary ID
									if (exportSecondary && (secID == null || secID.equals("")))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found") + " " +primaryID + "." + res.getString("Line_not_exported"));
										continue;
									}									
									
									// record type
									hlpStr = "\"3\",";
									// MatchCode
									if (!exportSecondary)
									{
										hlpStr = hlpStr + getPrimaryID(primaryID,-1,log);	
									}
									else
									{
										hlpStr = hlpStr + getPrimaryID(secID,-1,log);										
									}
									
	
									// GarmentDispenserNumber
									hlpStr = hlpStr + getGarmDispenser(gcode,-1,log);			
									hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
									// transfer		
									file.write(hlpStr + "\r\n");												
								}		
								
							}
							
							// Unique Item in Circulation, only for check in
							if  (customer.getAssociationType() == 4 && 
									arrayUniqueItemInCirc != null && arrayUniqueItemInCirc.size() != 0)
							{
								Iterator it_in = arrayUniqueItemInCirc.iterator();
								while (it_in.hasNext())
								{								
									String primaryID = (String) it_in.next();
									String gcode = (String) it_in.next();
									String dateOutScan = (String) it_in.next();
									String secID = (String) it_in.next();
									
									if (!ABSUtil.containsJustDigits(gcode))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("GarmentDisp_NotNumeric1") + " " + gcode + " " + res.getString("GarmentDisp_NotNumeric2"));
										continue;
									}									
									
									// Secondary ID
									if (exportSecondary && (secID == null || secID.equals("")))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found") + " " +primaryID + "." + res.getString("Line_not_exported"));
										continue;
									}									
								
									// record type
									hlpStr = "\"9\",";
									
									// MatchCode
									if (!exportSecondary)
									{
										hlpStr = hlpStr + getPrimaryID(primaryID,-1,log);	
									}
									else
									{
										hlpStr = hlpStr + getPrimaryID(secID,-1,log);	
									}
									
	
									// GarmentDispenserNumber
									hlpStr = hlpStr + getGarmDispenser(gcode,-1,log);
									
									// DateOfOutscan
									hlpStr = hlpStr + "\"" + dateOutScan + "\"";
									
									// transfer
									file.write(hlpStr + "\r\n");												
								}		
								
							}
							
							// update the exported Non Auto.Garm. Transactions
							if(null != gdNATransactions && gdNATransactions.size() != 0)
							{
								// The non-automatic transactions are marked exported only after
								// the file has been written, and only when some were collected.
								pdGDTransaction.setNAGDTransactionsExported(customer.getID(),gdNATransactions,3);
							}
							
							
							CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
							pdCustomerGarmentDispenser.loadInfo(cgd);							
							// set last export on actual time							
							cgd.setLastExport(new Date(System.currentTimeMillis()));
							// The count stored for the customer is the same net figure written in
							// the header.
							cgd.setNumberTransExported((int)nrTransExported);
							cgd.setNumberErrors(nrErrors);
							
							pdCustomerGarmentDispenser.store(cgd);							
							
							// Update of UniqueItem which were missing
							if (customer.getAssociationType() == 4)
							{
								// Only check-in customers get their items updated after the
								// export.
								pdUniqueItem.updateToCleanInGarmDisp(customer.getID());
							}
						}	
						finally
						{
							if (file != null)
							{
								try
								{
									// Close errors are only logged, so one customer's file cannot
									// stop the loop.
									file.close();	
								}
								catch (Exception e) 
								{
									ExceptionHandlerServer.handleWithLogOnly(e,"");
								}
							} 
						}
	    			}
				}
				
				// There is one commit for all customers. An IOException or ServerArchipelException
				// in any customer rolls back the status changes of every customer, although files
				// already written stay on disk.
				Transaction.commit();
				
				// The per-group files are written only after the commit, from the totals collected
				// above.
				exportInterfaceType(path, log);
												    		    			
			}
        }
        catch (IOException | ServerArchipelException e) 
        {
        	Transaction.rollback();
   			try 
   			{
       			log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " "+ e.getMessage());
			} 
   			catch (ServerArchipelException e1) 
   			{				
			}
			ExceptionHandlerServer.handle(e);
        }

    }
    
}
