package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, so the session captured at construction
 * belongs to the caller that created it rather than to one shared bean.
 */
@Service
@Scope("prototype")
public class GarmentDispenserInterface extends Object implements  MethodObject {

	private Session session;
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	ABSResourceBundle res;


	{
		// Runs when the instance is built, so the session is the one current at creation time. An
		// instance reused under another session would keep writing against the first one's
		// business unit.
		session = AppServer.getCurrentSession();
	}


	/************* Export Garments ****************/

	public void exportGarments(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate) throws ServerArchipelException 
	{
		BufferedWriter file = null;
		String path = "";
		MyLogFile log = null;
		
 
		try
		{
			// Garment line length depends on the company short name
			boolean isLTS = false;
			boolean isBOH = false;
			boolean isVOS = false;
			int IDCodeLength = 15;
			int sizeCodeLength = 3;
			
			isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			isBOH= CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// The ID code field is 16 characters for LTS, BOH and VOS and 15 for every other
			// company. Every later ID write is cut or padded to this width, so the record length
			// changes with the company.
			IDCodeLength = (isLTS || isBOH || isVOS)?16:15;
			// For LTS, the size field and the three blank size fields written after it become 10
			// wide instead of 3. For LTS that adds 4 × 7 = 28 characters to each record.
			sizeCodeLength = (isLTS) ? 10 : 3;

			Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
			log = new MyLogFile("InitialUpload_ExportGarments_Customer"+customer.getNumber()+res.getString("KEY3")+ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
			log.write(res.getString("msgProcess_started_on") + " " + new java.util.Date());
			proxyPL.setMessage(res.getString(" proxyPL_Message88"));
			log.write(res.getString(" proxyPL_Message88"));
			boolean exportSecondary = false;//taken from the setting EXPORTSECONDARYIDCODE
			try{
         		
         		// Both settings are read before any folder or file exists. A missing setting ends
         		// the process without leaving an empty Garment.txt behind.
         		path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"PATHFORTRANSFERGDINFO");
			}
			catch(Exception e)
			{
 				proxyPL.setMessage(res.getString(" proxyPL_Message6")+" "+"PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
 				proxyPL.endProcess(session);
 				log.write(res.getString(" proxyPL_Message6")+" "+"PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
 				ExceptionHandlerServer.handle(e);
 				return;
			}
			try{
 				exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"EXPORTSECONDARYIDCODE");
			}
			catch(Exception e)
			{
 				proxyPL.setMessage(res.getString(" proxyPL_Message6")+" "+"EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
 				log.write(res.getString(" proxyPL_Message6")+" "+"EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
 				proxyPL.endProcess(session);
 				ExceptionHandlerServer.handle(e);
 				return;
			}

			// The export goes to <setting path>/<customer number>/DOWNLOAD. Each customer gets its
			// own folder, and an earlier Garment.txt in it is written again by the same name.
			path = path + File.separatorChar +  customer.getNumber() + File.separatorChar + "DOWNLOAD";
			
			File dir=new File(path);
			boolean folderCreated = false;
			if (!dir.isDirectory())
			{
				folderCreated=dir.mkdirs();
				if(!folderCreated){
					throw new Exception("Failed to create file!");
				}
			}
			path=dir.getPath();
			
			
			String fileName = path + File.separatorChar +  "Garment.txt";	
			Charset asciiCharset = getAsciiCharset();
			try
			{
				file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
			}
			catch (Exception ex)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301")+" "+fileName + " " + ex.getMessage());
				proxyPL.endProcess(session);
				log.write(res.getString("proxyPL_Message301")+" "+fileName + " " + ex.getMessage());
				ExceptionHandlerServer.handle(ex);
				return;
			}

			ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate);
			// With no garments the method returns after the file has been opened. The finally
			// block still closes it, so the file is left empty.
			if(garments == null || garments.size() == 0)
			{
				proxyPL.setMessage(res.getString(" proxyPL_Message89"));
				log.write(res.getString(" proxyPL_Message89"));
				return;
			}
			file.write(customer.getSearchName()+ "\r\n");
			
			Calendar cal = Calendar.getInstance();
			// The header line is DDMMHHmm followed by the garment count padded to 4 digits. For 9
			// March 14:05 with 37 garments it is "090314050037". This count includes the garments
			// skipped later for a missing secondary ID, so it can be larger than the number of
			// lines written.
			file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ 
					   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + 
					   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + 
					   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
			           ABSUtil.LeftPad(String.valueOf(garments.size()), 4, '0') + "\r\n");
			proxyPL.setNoOfUnitsBar(garments.size());
			String prdCode = "";
			String sizeCode = "";
			long prevWearer = -1;
			
			for( Iterator it = garments.iterator(); it.hasNext(); )
			{
				UniqueItemNonPool ui = (UniqueItemNonPool)it.next();
				// A wearer line is reported only when the wearer number changes. This relies on
				// the DAL returning the garments grouped by wearer.
				if(prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber())
				{
					proxyPL.setMessage(res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
					log.write(res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
					prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
				}
				//when the secondary ID is exported, records without a secondary ID are not exported
				if(exportSecondary && (ui.getSecondaryID() == null || ui.getSecondaryID().equals("")))
				{
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message92") + " " + ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
					log.write("\t" + res.getString(" proxyPL_Message92") + " " + ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
					proxyPL.incrementBar();
					continue;
				}
				//write to the proxy report the record that will be exported
				if(exportSecondary)
				{
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
					log.write("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
				}
				else
				{
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
					log.write("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
				}
				//begin writing in the file  			
				file.write("2");
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber()), 15, '0'));
				String hlpStr = ui.getWearerEmployment().getWearer().getSearchName();
				if(hlpStr.length() > 16)
					hlpStr = hlpStr.substring(0, 16);
				file.write(ABSUtil.rightPad(hlpStr, 16, ' '));
				prdCode = (ui.getProduct().getLegacyProductCode() == null) ? ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
				// This check replaces the assignment above it. An empty legacy code also falls
				// back to the product code, which the null check alone did not do.
				if(ui.getProduct().getLegacyProductCode()!=null && !ui.getProduct().getLegacyProductCode().equals("")){
					prdCode = ui.getProduct().getLegacyProductCode();
				}else{
					prdCode = ui.getProduct().getCode();
				}
				if(prdCode.length() > 6)
				{
					file.write(prdCode.substring(0, 6));
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message91") + " " + prdCode + " " + res.getString(" proxyPL_Message83"));
					log.write("\t" + res.getString(" proxyPL_Message91") + " " + prdCode + " " + res.getString(" proxyPL_Message83"));
				}
				else
					file.write(ABSUtil.rightPad(prdCode, 6, ' '));
				//write the primary or the secondary ID code, cut or padded to IDCodeLength
				if(!exportSecondary)
				{
					// The ID is cut from the left when it is too long, but zero-padded on the left
					// when it is too short. For example, "12345" with width 15 becomes
					// "000000000012345".
					if(ui.getPrimaryID().length() > IDCodeLength)
					{
						file.write(ui.getPrimaryID().substring(0, IDCodeLength));
						proxyPL.setMessage("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID() + " " + res.getString(" proxyPL_Message93_2") +
									  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID() + " " + res.getString(" proxyPL_Message93_2") +
								  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					}
					else
						file.write(ABSUtil.LeftPad(ui.getPrimaryID(), IDCodeLength, '0'));
				}
				else
				{
					if(ui.getSecondaryID().length() > IDCodeLength)
					{
						file.write(ui.getSecondaryID().substring(0, IDCodeLength));
						proxyPL.setMessage("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID() + " " + res.getString(" proxyPL_Message93_2") +
								  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID() + " " + res.getString(" proxyPL_Message93_2") +
								  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					}
					else
						file.write(ABSUtil.LeftPad(ui.getSecondaryID(), IDCodeLength, '0'));
				}
				// A garment with no last issue date gets today's date. The date is written as
				// DDMMYYYY, for example "05032024".
				if(ui.getUniqueItemFixedInfo().getLastIssueDate() == null)
				{
					cal.setTime(new Timestamp(System.currentTimeMillis()));
				}
				else
				{
					cal.setTime(ui.getUniqueItemFixedInfo().getLastIssueDate());
				}
				file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) +
						   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + String.valueOf(cal.get(Calendar.YEAR)));
				// Unlike the product code, only a null legacy size code falls back to the size
				// code. An empty legacy size code is written as blanks.
				sizeCode = ui.getSizeDefinition().getLegacySizeCode() == null?ui.getSizeDefinition().getCode():ui.getSizeDefinition().getLegacySizeCode();
				if(sizeCode.length() > sizeCodeLength)
				{
					file.write(sizeCode.substring(0, sizeCodeLength));
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message95") + " " + sizeCode + " " + res.getString(" proxyPL_Message96"));
					log.write("\t" + res.getString(" proxyPL_Message95") + " " + sizeCode + " " + res.getString(" proxyPL_Message96"));
				}
				else
					file.write(ABSUtil.rightPad(sizeCode, sizeCodeLength, ' '));
 				hlpStr = "";
				hlpStr = "00";
				boolean is90 = false;
				try
				{
					// The flag is "90" when the DAL check for this customer and wearer is true,
					// and "00" otherwise. If the check fails, it is handled and the line still
					// gets "00", so the export does not stop.
					is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(customer.getNumber(), ui.getWearerEmployment().getWearer().getWearerNumber());
				}
				catch(Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				if(is90)
					hlpStr = "90";
				// A padding width of 1 does not shorten the number, so a dispenser number of 10 or
				// more makes the line one character longer or more.
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getGarmentDispenser().getDispenserNumber()), 1, '0') + hlpStr);
				// These are constant filler fields that keep the positions of the later columns.
				// The three blank fields after them each follow sizeCodeLength.
				file.write("0000000000");
				file.write("00");
				file.write(" ");
				file.write("  ");
				file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
				// "N" marks a garment whose quality grade is new, and "G" marks all others.
				file.write(ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()?"N":"G");
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWashesTotal()), 4, '0'));
				file.write("        ");
				file.write("\r\n");
				proxyPL.incrementBar();
			}			
			proxyPL.setMessage(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
			log.write(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);

		}			
		catch(ProcessCancelledException cancel)
		{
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
			catch(IOException exc)
			{
			}
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closing the writer flushes the buffered records. If it is not closed, the end of
			// Garment.txt may be lost.
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			if (log != null)
			{
				try
				{
					log.close();
				}
				catch(IOException e)
				{
				}
			}
		}		
	}

	/**
	 * A convenience overload that passes false and null for the last two arguments of the full
	 * exportGarmentsKR. The caller owns the log and the writer passed in.
	 */
	public void exportGarmentsKR(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode,
								 Date fromIssueDate, Date toIssueDate) throws IOException, ServerArchipelException {
		exportGarmentsKR(proxyPL, log, file, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, false, null);
	}
}
