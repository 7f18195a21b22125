package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	//===== Attributes =====//
	private Session session = AppServer.getCurrentSession();
	
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerFunction pdWearerFunction;
	ABSResourceBundle res;

	//===== Private Methods =====/
	
	/**
	 * Method to add Wearer and Function.
	 * @param long wearerNumber 
	 * @param Wearer wer 
	 * @param String garmDispCode 
	 * @param String funcCode 
	 * @param Customer customer 
	 * @param long GarmentDispenser ID
	 * @param ScheduledProcessLogFile log
	 * @return a formatted string
	 * @throws ServerArchipelException
	 */
	private String getAddWearerFunction(long wearerNumber,
										Wearer wer,
										String garmDispCode,
										String funcCode,
										Customer customer,
										long gdID,
										ScheduledProcessLogFile log ) 
			throws ServerArchipelException
	{ 
		// The record is built as quoted, comma-separated fields starting with type "A". If any
		// step fails, the partial string built so far is still returned after logging.
		String hlpStr  = "\"A\",";
		try
		{
			hlpStr += getWearerNumber(wearerNumber, gdID, log);			
			hlpStr += getAdminNr(wer, gdID, log);			
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);			
			hlpStr += getFunctionCode(funcCode, gdID, log);	
			String desc = ""; 
			if(funcCode != null && !funcCode.equals(""))
			{
				//first get the wearer function description
				SelectionCriteria sc = new SelectionCriteria();
				// The function description is looked up by code and customer, and only the first
				// match is used. When there is no code, no match or a null description, an empty
				// quoted field is written.
				sc.addCondition("code", 1, funcCode, 9);
				sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);	
				ArrayList wf = pdWearerFunction.getShortCollection(sc);		
				if(wf != null)
				{
					Iterator itwf=wf.iterator();
					if(itwf.hasNext())
					{				
						WearerFunction wearerfunction = (WearerFunction)itwf.next();
						if(wearerfunction.getDescription() != null)
						{
							desc = wearerfunction.getDescription();
						}
					}
				}
			}
			hlpStr += "\"" + desc + "\",";
			hlpStr += getCustNr(customer, gdID, log);
			hlpStr += "\"\"";
		}
		catch(Exception e)
		{		
			try {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException sae2) {}		
		}	
		return hlpStr;
	}
	
	/**
	 * Method to add Product and Wearer Function.
	 * @param String funcCode 
	 * @param String prodCode 
	 * @param String garmDispCode 
	 * @param long gdID
	 * @param ScheduledProcessLogFile log
	 * @throws ServerArchipelException
	 */
	private String getAddProductWearerFunction( String funcCode, String prodCode,
												String garmDispCode, long gdID, 
												ScheduledProcessLogFile log )
			throws ServerArchipelException
	{ 		
		String hlpStr = ""; 
		try
		{	
			hlpStr = "\"C\",";
			hlpStr += getProductCode(prodCode, gdID, log);
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);
			hlpStr += getFunctionCode(funcCode, gdID, log);		
			// Each field helper ends with a comma, so the last one is stripped; e.g.
			// "C","P","G","F", becomes "C","P","G","F".
			hlpStr = hlpStr.substring(0, hlpStr.length() - 1); //remove comma
		}
		catch(Exception e)
		{		
			try {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException sae) {}
		}
		return hlpStr;
	}	
	
	/**
	 * Method to export Wearers data in file.
	 * @param ProxyCallbackProgressListener proxyPL
	 * @param long customerID
	 * @param String minGDCode
	 * @param String maxGDCode
	 * @throws ServerArchipelException
	 */
	public void exportWearers(ProxyCallbackProgressListener proxyPL,
							   long customerID,
							   String minGDCode,
							   String maxGDCode) 
			throws ServerArchipelException 
	{
		String path = "";
		MyLogFile log = null;
		
		BufferedWriter file = null;	
		
		int sizeCodeLength = 0;
		boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		if (isLTS) 
		{
			sizeCodeLength = 10;
		} 
		else 
		{
			sizeCodeLength = 3;
		}
		
		try
		{			
			String fileName;
			Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);		
			log = new MyLogFile("InitialUpload_ExportWearers_Customer" + customer.getNumber() +
								   "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
			
			proxyPL.setMessage(res.getString(" proxyPL_Message97"));
			
			try{
				// A missing PATHFORTRANSFERGDINFO setting for the plant ends the process before
				// any file is opened.
				path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), 
														"PATHFORTRANSFERGDINFO");
			}catch(Exception e){
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + 
								   "PATHFORTRANSFERGDINFO" + " " + 
								    res.getString("msgnot_defined_"));
				log.write(res.getString(" proxyPL_Message6") + " " + 
						  "PATHFORTRANSFERGDINFO" + " " + 
						  res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			// The target is <setting>/<customer number>/DOWNLOAD. It is created when missing, and
			// a failed mkdirs aborts through the general catch below.
			path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
				
			File dir = new File(path);					
			boolean folderCreated = false;
			if(!dir.isDirectory())
			{
				folderCreated = dir.mkdirs();
				if(!folderCreated)
				{
					String errorMessage = "Failed to create file!";
					Exception e = new Exception(errorMessage);
					throw e;
				}
			}
			path = dir.getPath();
			fileName = path + File.separatorChar + "Wearer.txt";
			
			// Create file 
			Charset asciiCharset = getAsciiCharset();
			try
			{
				// The file is written in the ASCII charset, so characters outside it depend on how
				// FileEncodingWriter handles them.
				file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
			}
			catch(Exception e)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + e.getMessage());				
				log.write(res.getString("proxyPL_Message301") + " " + fileName + " " + e.getMessage());
				
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
					
			ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(
						  customerID,
						  minGDCode,
						  maxGDCode);
			if(employments != null && employments.size()!=0)
			{				
				// write the first "1 line"
				//   Customer searchname
				file.write(customer.getSearchName()+"\r\n");
				
				// write the first header
				Calendar cal=Calendar.getInstance();
				//   Date and time when export taken, DDMMHHMM format, followed by the number of records
				file.write(  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))
							+ ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))
							+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
							+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))
							+ ABSUtil.LeftPad(String.valueOf(employments.size()), 4, '0')
							+ "\r\n");
				
				// The bar total is the full employment count, but skipped wearers never call
				// incrementBar, so the bar may not reach its end.
				proxyPL.setNoOfUnitsBar(employments.size());
				Iterator it=employments.iterator();
				while(it.hasNext())
				{
					WearerEmployment we=(WearerEmployment)it.next();
					proxyPL.setMessage(res.getString(" proxyPL_Message71")+" "+
							we.getWearer().getWearerNumber());
					log.write(res.getString(" proxyPL_Message71")+" "+
							we.getWearer().getWearerNumber());
	
					// small modification on the cardnumber 
					// in case the cards are not in numeric format -> do not export this wearer:
					if(we.getCardNumber()==null)
						we.setCardNumber("");
					// A wearer with a non-numeric card number is skipped entirely. No line is
					// written and the bar is not incremented, yet the header count written above
					// already includes this wearer.
					if(!we.getCardNumber().equals("") && !ABSUtil.containsJustDigits(we.getCardNumber()) )
					{
						proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage2") + " " 
								+ we.getCardNumber() + " " + res.getString(" proxyPL_ErrorMessage3"));
						log.write("\t" + res.getString(" proxyPL_ErrorMessage2") + " " 
								+ we.getCardNumber() + " " + res.getString(" proxyPL_ErrorMessage3"));
						continue;
					}							
					
					//   Action record
					file.write("1");
					//   Wearernumber 15 characters
					file.write(ABSUtil.LeftPad(String.valueOf(we.getWearer().getWearerNumber()), 15, '0'));
					//   wearername 16 characters
					
					if(we.getWearer().getSearchName().length()>16)
					{
						// Search names over 16 characters are cut and reported; shorter ones are
						// padded with spaces on the right, so the field is always 16 wide.
						file.write(we.getWearer().getSearchName().substring(0,16));
						
						proxyPL.setMessage( "\t" + res.getString(" proxyPL_Message72") 
											+ " " + we.getWearer().getSearchName() + " " 
											+ res.getString(" proxyPL_Message76"));
						log.write( "\t" + res.getString(" proxyPL_Message72") 
								+ " " + we.getWearer().getSearchName() + " " 
								+ res.getString(" proxyPL_Message76"));
					}
					else
						file.write(ABSUtil.rightPad(we.getWearer().getSearchName(), 16, ' '));
					//   departement 6 characters
					if((String.valueOf(we.getDistributionPoint().getDepartment().getNumber())).length()>6)
					{
						// Department numbers longer than 6 digits keep only their first 6
						// characters, e.g. 12345678 is written as "123456".
						file.write((String.valueOf(we.getDistributionPoint().getDepartment().getNumber())).substring(0,6));
						
						proxyPL.setMessage( "\t" + res.getString(" proxyPL_Message99") 
								+ " " + res.getString(" proxyPL_Message83"));
						log.write( "\t" + res.getString(" proxyPL_Message99") 
								+ " " + res.getString(" proxyPL_Message83"));
					}
						
					else
						file.write(ABSUtil.rightPad(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()), 6, ' '));
					//   ?? 15 characters
					file.write(ABSUtil.rightPad("", 15, ' '));
					//   today's date
					file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))
							+ ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))
							+ String.valueOf(cal.get(Calendar.YEAR)));				
	
					// LTS companies get a 10-character blank field here, all others get 3, so
					// record length depends on the company and a reader must use the same width.
					if(isLTS)
					{
						//   ?? 10 characters
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					}
					else
						file.write("   ");
					
					//   First GD (first number = garmentdispenser number)
					
					String hlpStr = "";
					hlpStr = "00"; //default
					
					boolean is90 = false;
					
					try
					{
						//"90" when all inventory lines of the wearer hold personalized garments
						is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(customer.getNumber(),
																							 we.getWearer().getWearerNumber());						
					}
					catch(Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
							   	
					// The default suffix "00" becomes "90" only when the check succeeds and
					// returns true. A failed check is logged and leaves "00", so the export
					// carries on.
					if(is90)
						hlpStr = "90";
					
					//   First GD (continued)
					file.write(ABSUtil.LeftPad(String.valueOf(we.getGarmentDispenser().getDispenserNumber()), 1, '0') 
							+ hlpStr);
					
					//   cardnumber (max 10 numbers)
					// if the card nr. is too long -> export the first 10 characters
					if(we.getCardNumber().length()>10)
					{
						// A card number longer than 10 digits is cut to its first 10 and reported.
						// Shorter ones are zero-padded on the left, e.g. "1234" becomes
						// "0000001234".
						file.write(we.getCardNumber().substring(0,10));
						
						proxyPL.setMessage( "\t" + res.getString(" proxyPL_ErrorMessage2")
								+ " " + we.getCardNumber() + " " + 
								res.getString(" proxyPL_Message84"));
						log.write( "\t" + res.getString(" proxyPL_ErrorMessage2")
								+ " " + we.getCardNumber() + " " + 
								res.getString(" proxyPL_Message84"));
						
					}
					else
						file.write(ABSUtil.LeftPad(we.getCardNumber(), 10, '0'));
					//   ?? 2 characters = always 00
					file.write("00");
					//   ?? 1 character = Sex
					file.write(we.getWearer().getSex());
					//   function 2 characters
					
					/*************************/
					/* get function export code
						export file should have the export gd code from the wearer function table
						"When no export gd code was given in the current wearer function should the export file contain the current function code
						 (instead of the previous code entered for that wearer full stop)" 
					*/
					if (we.getWearerFunction() == null)
					{
						file.write("  ");
					}	
					else if(we.getWearerFunction().getExportGDCode() == null 
							|| we.getWearerFunction().getExportGDCode().equals(""))
					{	
						proxyPL.setMessage( "\t" + res.getString("ExportGDCode_not_found")
								+ " " + res.getString("ExportCodeInstead")); 
						log.write( "\t" + res.getString("ExportGDCode_not_found")
								+ " " + res.getString("ExportCodeInstead")); 
						//we are going to export normal function code
						if(we.getWearerFunction().getCode() == null)
							we.getWearerFunction().setCode("");
						// A null function code is replaced by an empty string before the length
						// check, so it is written as two spaces.
						if(we.getWearerFunction().getCode().length()>2)
						{
							file.write(we.getWearerFunction().getCode().substring(0,2) );
							
							proxyPL.setMessage( "\t" + res.getString("WearerFunctionCode")
									 + " " + we.getWearerFunction().getCode() + " " + 
									 res.getString(" proxyPL_Message86"));
							log.write( "\t" + res.getString("WearerFunctionCode")
									+ " " + we.getWearerFunction().getCode() + " " + 
									res.getString(" proxyPL_Message86"));
						}
						else
							file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(), 2, ' '));
					}
					else
					{
						if(we.getWearerFunction().getExportGDCode().length()>2)
						{
							file.write(we.getWearerFunction().getExportGDCode().substring(0,2) );
							
							proxyPL.setMessage( "\t" + res.getString(" proxyPL_Message85") 
										+ " " + we.getWearerFunction().getExportGDCode() + " " + 
										res.getString(" proxyPL_Message86"));
							log.write( "\t" + res.getString(" proxyPL_Message85") 
									+ " " + we.getWearerFunction().getExportGDCode() + " " + 
									res.getString(" proxyPL_Message86"));											
						}
						else
							file.write(ABSUtil.rightPad(we.getWearerFunction().getExportGDCode(), 2, ' '));
					}
					/*************************/					
					
					//   first clothing code
					file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					//   Second GD
					file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					//   Third GD
					file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					//   Personal code
					file.write(" ");
					//   '0000 = normal
					file.write("0000");
					//   de datum & einde contract
					if(ABSUtil.compareSQLDates(we.getWearer().getDateInactive(),ABSUtil.getABSMaxDate()) != 0)
					{
						Calendar cal2=Calendar.getInstance();
						cal2.setTime(we.getWearer().getDateInactive());
						file.write( ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE)))
									+ ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH)))
									+ String.valueOf(cal2.get(Calendar.YEAR))
									);		
					}
					else
						file.write("        ");
				
					file.write("\r\n");
					
					proxyPL.incrementBar();
				}
				proxyPL.setMessage(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " "
						+ res.getString("msgcreated_succesfully_in") + " " + fileName);
				log.write(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " "
						+ res.getString("msgcreated_succesfully_in") + " " + fileName);
				// This return skips endProcess and the explicit log close on the success path; the
				// finally block still closes both the file and the log.
				return;
			}
			proxyPL.setMessage(res.getString(" proxyPL_Message98"));
			log.write(res.getString(" proxyPL_Message98"));
			proxyPL.endProcess(session);
			
			log.close();
		}
		catch(ProcessCancelledException pce)
		{
			// A cancelled run returns quietly, without ending the process or writing a message;
			// the finally block still closes the file and the log.
			return;
		}
		catch(Exception e)
		{
			proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());		
			proxyPL.endProcess(session);
			try
			{
				log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch (IOException ioe) {}			
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			if(file != null)
			{
				try
				{
					file.close();
				}
				catch(Exception fe)
				{
					ExceptionHandlerServer.handleWithLogOnly(fe, "");
				}
			}
			if(log != null)
			{
				try
				{
					log.close();
				}
				catch(IOException ioe)
				{
					//nothing to be done here
				}
			}
		}
	}	
}
