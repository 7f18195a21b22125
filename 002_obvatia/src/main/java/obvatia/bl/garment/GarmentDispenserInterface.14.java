package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject
{
	private Session session = AppServer.getCurrentSession();
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDProductSize pdProductSize;
	private IPDRaggedItem pdRaggedItem;
	private IPDImage pdImage;
	ABSResourceBundle res;

	/**
	 * Export for the standard garment dispenser interface: writes per-customer CSV files
	 * from pending garment dispenser transactions.
	 */
	public void exportABSStandardGarmentDispenser(ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException 
	{
		Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
		String errorMsg = null;
		String path;
		String path2;
		String fileName;
		long nrTransExportedAll = 0;
		long nrTransExported;
		long nrTransactionRead;
		long nrTransAll = 0;
		long nrErrorsAll = 0;
		long nrErrors;
		boolean exportSecondary = false;

		try 
		{
			try 
			{
				// errorMsg is set before each settings read, so the catch logs the name of the
				// setting whose read failed.
				errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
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
			
			// When no customer is due for export, the method returns before the commit at the end
			// is reached.
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), 5, 5);
			if (customers == null || customers.size() == 0)
				return;
			
			Iterator it = customers.iterator();

			while (it.hasNext()) 
			{
				ArrayList gdNATransactions = new ArrayList();
				
				Customer customer = (Customer)it.next();

				log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceABSStandard"));

				// Customers whose active date is still in the future are skipped for this run.
				// Their transactions stay pending.
				if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) 
				{
					log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate")+ " " +customer.getDateActive());
					continue;
				}
				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
				pdCustomerGarmentDispenser.loadInfo(cgd);
				
				ArrayList transactions = pdGDTransaction.getCollectionToExport(customer.getID(), 5);

				if (transactions == null || transactions.size() == 0) 
				{
					log.addMessageLinePlusNewLine("\t"+ res.getString("There_are_no2"));
					continue;
				}
				nrTransAll = nrTransAll + transactions.size();

				// directory's name	
				path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

				File dir = new File(path2);
				
				boolean folderCreated = false;
				if (!dir.isDirectory()) 
				{
					folderCreated = dir.mkdirs();
					if (!folderCreated)
						throw new Exception("Failed to create file!");
				}
				path2 = dir.getPath();
				Calendar cal = Calendar.getInstance();

				// The file stamp is yyyyMMddHHmm, so two runs in the same minute produce the same
				// file name for a customer.
				String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));

				String fileNameABSStandard = "Exp2gd_" + customer.getNumber() + "_" + nameDate + ".csv";
				fileName = path2 + File.separatorChar + fileNameABSStandard;
					
				BufferedWriter file = null;
				
				Charset asciiCharset = getAsciiCharset();

				try 
				{
					try 
					{
						// All export files are written in the charset returned by getAsciiCharset.
						// If the file cannot be opened, this customer is skipped and the run moves
						// on to the next one.
						file = new BufferedWriter(new FileEncodingWriter(fileName,asciiCharset));
					} 
					catch (Exception ex) 
					{
						log.addMessageLinePlusNewLine("\t"+ res.getString("proxyPL_Message301")+ " " + fileName + " " + ex.getMessage());

						ExceptionHandlerServer.handle(ex);
						// The finally block below still runs on this continue, but file is null,
						// so nothing is closed.
						continue;
					}

					Iterator it2 = transactions.iterator();
					nrTransExported = 0;
					nrTransactionRead = 0;
					nrErrors = 0;
					while (it2.hasNext()) 
					{
						GDTransaction gdTrans = (GDTransaction) it2.next();
						

						if (gdTrans != null) 
						{
							// Type 90 transactions write no record and never reach the
							// per-transaction store below. Their IDs are collected here and, once
							// the file is done, marked exported in one bulk call for this
							// customer.
							if (gdTrans.getGdTransactionType() == 90)
							{
								gdNATransactions.add(gdTrans.getID());
								continue;
							}
							//try to retrieve garment dispenser ID through the code
							long dispenserID = 0;
							if(gdTrans.getGarmentDispenserCode()!=null && !gdTrans.getGarmentDispenserCode().equals("")){
								try{
									dispenserID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
								}catch(ExhaustedResultSetException e){
									log.addMessageLinePlusNewLine("\t"+res.getString("No_garment_dispenser")+" "+gdTrans.getGarmentDispenserCode()+"."+ res.getString("Line_not_exported"));
									nrErrors++;
									// The continue goes to the next transaction, not out of the
									// switch. The failed row is neither counted as read nor
									// stored.
									continue;
								}
								
							}

							// get garment Dispener UseSecondaryID
							boolean bUseSecondayID = false;
							if(dispenserID>0){
								GarmentDispenser gd = new GarmentDispenser(dispenserID);
								if (gd != null){
									pdGarmentDispenser.loadInfo(gd);
									bUseSecondayID = gd.isUseSecondaryID();
								}
							}
							// The plant-wide EXPORTSECONDARYIDCODE setting overrides the
							// per-dispenser flag. When the setting is on, the secondary ID is
							// always the public ID.
							bUseSecondayID =  bUseSecondayID || exportSecondary;
							
							switch (gdTrans.getGdTransactionType()) 
							{
								case 10:
								case 11:
								case 14:
									// Types 10, 11 and 14 are marked exported even when
									// isDummyForPool is null or true, although no record is
									// written for them. Only a non-dummy transaction produces a 30
									// or 32 record.
									if (gdTrans.isDummyForPool() != null && !gdTrans.isDummyForPool()) 
									{
										// If garment dispenser number is used:
										long dispenserNr = 0;
										if(gdTrans.getGarmentDispenserCode()!=null && !gdTrans.getGarmentDispenserCode().equals("")){
											try{
												dispenserNr = HelperService.getIDByCode("GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
											}catch(ExhaustedResultSetException e){
												log.addMessageLinePlusNewLine("\t"+res.getString("No_garment_dispenser")+" "+gdTrans.getGarmentDispenserCode()+"."+ res.getString("Line_not_exported"));
												nrErrors++;
												continue;
											}
											
										}

										// Types 10 and 14 produce record 30 and type 11 produces
										// record 32. Both use the same wearer field layout.
										if (gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14) 
											file.write("30;"); 
										else
											file.write("32;");

										// Transaction number
										file.write(gdTrans.getID() + ";");
										// Customer number
										file.write(customer.getNumber() + ";");

										// Wearer General Number
										file.write(gdTrans.getWearerNumber() + ";");

										// Wearer Last Name
										file.write(gdTrans.getWearerName() + ";");

										// Garment dispenser code
										file.write(gdTrans.getGarmentDispenserCode() + ";");

										// Sex (1 = female, 0 = male)
										if (gdTrans.getSex().equals("M")) 
											file.write("0;");
										else 
											file.write("1;");	
										// Transaction info file (default 0)
										file.write("0;");

										// Wearer card Number
										if (gdTrans.getCardNumber() != null)
											file.write(gdTrans.getCardNumber());
										
										file.write(";");

										// Wearer first name
										if (gdTrans.getWearerFirstName() != null)
											file.write(gdTrans.getWearerFirstName());

										file.write(";");

										// Wearer Department
										if (gdTrans.getDepartmentNumber() > 0)
											file.write(gdTrans.getDepartmentNumber() + "");

										file.write(";");

										// Wearer Cost center
										if (gdTrans.getCostCenterCode() != null)
											file.write(gdTrans.getCostCenterCode() + "");

										file.write(";");

										// Wearer DateActive
										if (gdTrans.getWearerDateActive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(),ABSUtil.getABSMaxDate())<0)
											file.write(gdTrans.getWearerDateActive().toString());

										file.write(";");

										// Wearer DateInactive
										if (gdTrans.getWearerDateInactive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(),ABSUtil.getABSMaxDate())<0)
											file.write(gdTrans.getWearerDateInactive().toString());

										file.write(";");

										// Wearer Credit
										if (gdTrans.getCredit() > 0 )
											file.write(gdTrans.getCredit() + "");

										file.write(";");

										// Wearer Function
										if (gdTrans.getFunctionCode() != null )
											file.write(gdTrans.getFunctionCode() + "");
										file.write(";");

										file.write("\r\n");
									}

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;

								case 12:

									file.write("31;"); 
									// Transaction number
									file.write(gdTrans.getID() + ";");
									// Customer number
									file.write(customer.getNumber() + ";");
									// Wearer General Number
									file.write(gdTrans.getWearerNumber() + "");

									file.write("\r\n");

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;

								case 20:

									UniqueItem ui = null;

									RaggedItem rag = null;

									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) 
									{
										try 
										{
											ui = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
										} 

										catch (Exception e) 
										{
											// A failed unique-item lookup falls back to a ragged
											// item with the same primary ID. The line is dropped
											// only when neither is found and the secondary ID is
											// needed. Otherwise the record is written with the
											// primary ID.
											rag = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());

											if (rag == null && bUseSecondayID) 
											{
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
												
												nrErrors++;
												continue;
											}
										}
									}
									String secondaryID = "";
									secondaryID =  gdTrans.getSecondaryID();
									if (bUseSecondayID && ui !=null) 
									{
										// The secondary ID on the transaction takes precedence.
										// The item's own secondary ID is used only when the
										// transaction has none, and the line is dropped when both
										// are empty.
										if ((secondaryID == null || secondaryID.equals("")) && (ui.getSecondaryID()==null || ui.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID == null || secondaryID.equals(""))
												secondaryID = ui.getSecondaryID();
									}
									if (bUseSecondayID && rag !=null) 
									{
										if ((secondaryID == null || secondaryID.equals("")) && (rag.getSecondaryID()==null || rag.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID == null || secondaryID.equals(""))
												secondaryID = rag.getSecondaryID();
									}
									file.write("50;" + gdTrans.getID() + ";");

									// Item PublicID
									if(bUseSecondayID)
										file.write(secondaryID);
									else
										file.write(gdTrans.getPrimaryID());
									file.write(";");
									// Second item ID
									if(secondaryID!=null && !secondaryID.equals("") && !bUseSecondayID)
										file.write(secondaryID);
									else
										if(exportSecondary)
											file.write(gdTrans.getPrimaryID());
									file.write(";");


									// Is personalized (0 = true, 1 = false)
									if (gdTrans.isPersonalizedItem())
										file.write("0;");									
									else 
										file.write("1;");
									
									file.write(gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";" + customer.getNumber() + ";");
									// Wearer number
									if ( gdTrans.getWearerNumber() > 0 && gdTrans.isPersonalizedItem() && !gdTrans.isDummyForPool() ) 
										file.write(gdTrans.getWearerNumber() + "");
									file.write(";");
									file.write(gdTrans.getGarmentDispenserCode() + ";");
									// Is the Issue owned by the customer (0 = true, 1 = false)
									if (gdTrans.isCustomerOwned())
										file.write("0;");									
									else 
										file.write("1;");
									// Last Issue Date
									if(gdTrans.getLastIssueDate()!=null)
										file.write(gdTrans.getLastIssueDate()+"");
									file.write(";");
									// Item Number of washings
									if(gdTrans.getNumberOfWashings()>= 0)
										file.write(gdTrans.getNumberOfWashings()+"");
									file.write(";");


									file.write("\r\n");

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;
								case 21:
								case 22:
								case 23:
									
									UniqueItem ui1 = null;

									RaggedItem rag1 = null;

									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) 
									{
										try 
										{
											ui1 = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
										} 

										catch (Exception e) 
										{
											rag1 = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());

											if (rag1 == null && bUseSecondayID) 
											{
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
												nrErrors++;
												continue;
											}
										}
									}
									String secondaryID1 = "";
									secondaryID1 =  gdTrans.getSecondaryID();
									if (bUseSecondayID && ui1 !=null ) 
									{
										if ((secondaryID1 == null || secondaryID1.equals("")) && (ui1.getSecondaryID()==null || ui1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID1 == null || secondaryID1.equals(""))
												secondaryID1 = ui1.getSecondaryID();
									}
									if (bUseSecondayID && rag1 !=null) 
									{
										if ((secondaryID1 == null || secondaryID1.equals("")) && (rag1.getSecondaryID()==null || rag1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID1 == null || secondaryID1.equals(""))
												secondaryID1 = rag1.getSecondaryID();
									}
									
									// Types 21, 22 and 23 map to record identifiers 51, 52 and 53.
									// Each of these records carries only the transaction ID and
									// the item's public ID.
									if(gdTrans.getGdTransactionType() == 21)
										file.write("51;"); 
									if(gdTrans.getGdTransactionType() == 22)
										file.write("52;"); 
									if(gdTrans.getGdTransactionType() == 23)
										file.write("53;"); 
									
									file.write(gdTrans.getID() + ";");
									
									
									// Item PublicID
									if(bUseSecondayID)
										file.write(secondaryID1);
									else
										file.write(gdTrans.getPrimaryID());
									file.write(";");


									file.write("\r\n");

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;


								case 30:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) 
									{
										// The product description is written as it is. A value
										// containing a semicolon would shift the CSV columns.
										file.write("10;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode() + ";");
										// Image Code
										String imageCode = pdImage.getImageCodeForProduct(gdTrans.getProductCode());
										file.write(imageCode + ";");
										file.write("\r\n");

										gdTrans.setStatus(statusExported);
										nrTransExported++;

									} 
									else 
									{
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
									break;

								case 32:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) 
									{
										file.write("11;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + "\r\n");

										gdTrans.setStatus(statusExported);
										nrTransExported++;

									} 
									else 
									{
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
									break;
								case 33:
									
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) 
									{
										file.write("12;" + gdTrans.getID() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");
										// A sequence number of zero or less leaves the column
										// empty, but the record still has the same number of
										// fields.
										int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(gdTrans.getProductCode(), gdTrans.getSizeCode());
										
										if(sequenceNumber>0)
											file.write(sequenceNumber + ";" + "\r\n");
										else {
											file.write(";" + "\r\n");
										}

										gdTrans.setStatus(statusExported);
										nrTransExported++;

									} 
									else 
									{
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
									
									
									break;

								default:
									// Unknown types are not counted as errors. They are set to
									// status 60 and stored, so they are not offered again.
									String msg = "\t" + res.getString("Transaction_not") + " "+ " - transaction type : "+ gdTrans.getGdTransactionType()+ "." + res.getString("Line_not_exported");
									int priority = 5;
									log.addMessageLinePlusNewLine(msg, priority);
									gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID(
											"GD", "60", session.getLocale())));
								
									break;
							}

							try 
							{
								// Every transaction that gets past the switch, including unknown
								// types set to status 60, gets an export date and is stored. Rows
								// that hit a continue inside the switch keep their old status and
								// will be picked up again on the next run.
								gdTrans.setExportDate(new Date(System.currentTimeMillis()));
								nrTransactionRead++;
								pdGDTransaction.store(gdTrans);
							} 
							catch (Exception e) 
							{
								log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus")+" : "+gdTrans);
								nrErrors++;
							}
						}
					}// end while
					
					// export non-pool items for recall
					ArrayList uiRecall = pdUniqueItem.getNonPoolItemsForRecall(customer.getID());
					if (uiRecall != null && uiRecall.size() > 0)
					{
						Iterator uiRecallIt = uiRecall.iterator();
						while (uiRecallIt.hasNext())
						{
							UniqueItemNonPool ui = (UniqueItemNonPool) uiRecallIt.next();
							WearerEmployment we = ui.getWearerEmployment();
							pdWearerEmployment.load(we);
							boolean bUseSecondayID = false;
							if (we.getGarmentDispenser() != null)
							{
								GarmentDispenser gd = we.getGarmentDispenser();
								bUseSecondayID = gd.isUseSecondaryID();
							}
							// A recall line is skipped only when its dispenser needs the secondary
							// ID and the item has none. These records go into the same export file
							// and are not counted in nrTransExported.
							if (!bUseSecondayID || ui.getSecondaryID() != null)
							{
								// record identifier
								file.write("60;");
								// Item PublicID
								if(bUseSecondayID)
									file.write(ui.getSecondaryID());
								else
									file.write(ui.getPrimaryID());
								file.write(";");
								file.write("\r\n");
							}
						}
					}
					
					// export scan interface data
					ArrayList uiInscan = pdUniqueItem.getNonPoolItemsForInscanTransaction(customer.getID());
					if(uiInscan != null && uiInscan.size() > 0)
					{
						// This reuses the Calendar captured earlier, so the scan file carries the
						// same yyyyMMddHHmm stamp as the transaction file. For example, 2024-03-05
						// 09:07 gives 202403050907.
						nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
						String fileNameABSScans = "ABSSCANS_" + customer.getNumber() + "_" + nameDate + ".csv";
						String fileNameScans = path2 + File.separatorChar + fileNameABSScans;
							
						BufferedWriter bf = null;
						
						try 
						{
								// If this open fails the error is only logged and bf stays null.
								// The writes below are not guarded against that.
								bf = new BufferedWriter(new FileEncodingWriter(fileNameScans,asciiCharset));
						} 
						catch (Exception ex) 
						{
								log.addMessageLinePlusNewLine("\t"+ res.getString("proxyPL_Message301")+ " " + fileNameScans + " " + ex.getMessage());

								ExceptionHandlerServer.handle(ex);
						}
						Iterator uiInscanIt = uiInscan.iterator();
						while (uiInscanIt.hasNext())
						{
							long uinpID = (Long) uiInscanIt.next();
							UniqueItemNonPool uinp = new UniqueItemNonPool(uinpID);
							pdUniqueItemNonPool.loadInfo(uinp);
							WearerEmployment we = uinp.getWearerEmployment();
							pdWearerEmployment.load(we);
							boolean bUseSecondayID = false;
							if (we.getGarmentDispenser() != null)
							{
								GarmentDispenser gd = we.getGarmentDispenser();
								bUseSecondayID = gd.isUseSecondaryID();
							}
							if (!bUseSecondayID || uinp.getSecondaryID() != null)
							{
								pdUniqueItem.load(uinp);
								// record identifier
								bf.write("200;");
								// Item PublicID
								if(bUseSecondayID)
									bf.write(uinp.getSecondaryID());
								else
									bf.write(uinp.getPrimaryID());
								// The in-scan record is layout 200;publicID;lastInScanDate; and is
								// written to its own ABSSCANS_ file, not to the Exp2gd_ file.
								bf.write(";" + uinp.getLastInScanDate().toString() + ";");
								bf.write("\r\n");
							}
						}
							if (bf != null) 
							{
								try 
								{
									bf.flush();
									bf.close();
								}
								catch (Exception e) 
								{
									log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileNameScans + "	" + e.getMessage()+ "\r\n"+ res.getString("msgFailedExportGD"));
									// A failed flush or close resets the overall exported count to
									// zero, so the run total no longer reflects what was already
									// counted.
									nrTransExportedAll = 0;
									ExceptionHandlerServer.handle(e);
								}
							}
					}
					
					log.addMessageLinePlusNewLine(">" + nrTransactionRead + res.getString("msgTransactionRead") + "" + nrTransExported + res.getString("transactions_exported") + " " + nrErrors + " " + res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " +res.getString("msgcreated_succesfully_in") +" "+ fileName);
					log.addMessageLinePlusNewLine("");

					// mark the collected type 90 transactions as exported
					if(gdNATransactions!=null && gdNATransactions.size()!=0)
						pdGDTransaction.setNAGDTransactionsExported(customer.getID(), gdNATransactions, 5);
					
					
					cgd.setLastExport( new Date(System.currentTimeMillis()));
					cgd.setNumberTransExported((int)nrTransExported);
					// The error count stored on the customer dispenser is every transaction that
					// was not exported. That includes type 90 rows, unknown types and rows skipped
					// on errors, so it can differ from nrErrors. For example, 12 transactions with
					// 9 exported store 3 here.
					cgd.setNumberErrors((int)(transactions.size() - nrTransExported));
					pdCustomerGarmentDispenser.store(cgd);

					nrTransExportedAll = nrTransExportedAll + nrTransExported;
					nrErrorsAll = nrErrorsAll + nrErrors;

				} 
				catch (ServerArchipelException | IOException e) 
				{
					ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87")+ ABSUtil.getPrintStackTrace(0, -1));

					log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+ " " + e.getMessage());
				} 
				finally 
				{
					if (file != null) 
					{
						try 
						{
							file.flush();
							file.close();
						} 
						catch (Exception e) 
						{
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileName + "	" + e.getMessage()+ "\r\n"+ res.getString("msgFailedExportGD"));
							nrTransExportedAll = 0;

							ExceptionHandlerServer.handle(e);
						}
					}
				}
			}
			// A single commit covers the status changes for all customers. Any exception that
			// escapes the loop rolls back every customer's changes, even though files may already
			// have been written.
			Transaction.commit();
		}
		catch (Exception e) 
		{
			Transaction.rollback();
			try 
			{
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+ " " + e.getMessage());
			} 
			catch (ServerArchipelException e1) { }
			ExceptionHandlerServer.handle(e);
		}
	}
}
