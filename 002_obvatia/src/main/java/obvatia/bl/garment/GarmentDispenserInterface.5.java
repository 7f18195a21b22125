package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup its own instance, so the per-run state in recordsUnimat and
 * interfaceType is not shared between exports.
 */
@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject 
{
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearer pdWearer;
	private IPDWearerInventory pdWearerInventory;
	ABSResourceBundle res;
	private int interfaceType;
	
	private ArrayList recordsUnimat = null;
	
/**
 * Exports one record per wearer employment of the customer whose dispenser code is in the given
 * range. Interface types 3 and 4 collect strings in recordsUnimat. Every other type writes
 * fixed-width "400" wearer lines and "600" inventory lines to file, each ended by CRLF.
 */
public void exportWearersKR(
	ProxyCallbackProgressListener proxyPL,
	ScheduledProcessLogFile log,
	BufferedWriter file,
	long customerID,
	String minGDCode,
	String maxGDCode,
	CustomerGarmentDispenser cgd,
	int gdInterface) throws IOException, ServerArchipelException 
{
	String hlpStr;
	String garmCode;
	ArrayList employments;
	ArrayList winv;
	Iterator it1;
	WearerEmployment we;
	Calendar cal2; 
	WearerInventory wi;
	long deptNumber;
	String prdCode;
	String sizeCode;
	long maxGarmNr;
	Customer customer;

	customer = pdCustomer.getCustomerMinimalInfo(customerID);

	proxyPL.setMessage(res.getString(" proxyPL_Message97"));
	log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));
	employments =
		pdWearerEmployment.getEmploymentsWithGarmentDispenser(
			customerID,minGDCode, maxGDCode);
	if (employments != null && employments.size() != 0) 
	{
		proxyPL.setNoOfUnitsBar(employments.size());
		Iterator it = employments.iterator();
		while (it.hasNext()) 
		{
			we = (WearerEmployment) it.next();
			proxyPL.setMessage("\t" + res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber());
			log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber());
			hlpStr = "";
			// Interface types 3 and 4 collect their records in recordsUnimat instead of writing them to the file
			if (interfaceType == 3 || interfaceType == 4)
			{
				maxGarmNr = 0;
				try
				{
					// If the credit lookup fails, the error is handled and logged, and the wearer
					// is still exported with maxGarmNr 0.
					maxGarmNr = pdWearer.getSumDispensCredit(we.getWearer().getID());					
				}
				catch(Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
					log.addMessageLinePlusNewLine("\t" + res.getString("msgErrorWhenDetMaxNrOfGarm") + " " + we.getWearer().getFullName());
				}
				garmCode = we.getGarmentDispenser()==null?"":we.getGarmentDispenser().getCode();
				// A dispenser code with non-digit characters is only logged, and no record is
				// added for that employment.
				if (!ABSUtil.containsJustDigits(garmCode)) 
				{
					log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode + " " + res.getString("GarmentDisp_NotNumeric2"));
				}
				else
				{
					deptNumber = 0;
					// The list is created on first use and only ever appended to here, so records
					// from earlier calls on the same instance stay in it.
					if (recordsUnimat == null)
					{
						recordsUnimat = new ArrayList();
					}
					if (we.getDistributionPoint() != null
						&& we.getDistributionPoint().getDepartment() != null)
					{
						deptNumber = we.getDistributionPoint().getDepartment().getNumber();
					}
					// The function code sent is the export GD code when it is non-empty, otherwise
					// the plain function code. It is empty when there is no function.
					hlpStr = getAddWearer(
							we.getWearer().getWearerNumber(),
							we.getWearer().getFullName(), 
							we.getWearer(), 
							deptNumber,   
							garmCode,   
							customer,   
							we.getWearerFunction()==null?
								"":
								((we.getWearerFunction().getExportGDCode() != null && !we.getWearerFunction().getExportGDCode().isEmpty())? 
										we.getWearerFunction().getExportGDCode():
										we.getWearerFunction().getCode()),
							String.valueOf(we.getWearer().getSex()),
							log,
							maxGarmNr, 
							-1,
							"",
							gdInterface);
					recordsUnimat.add(hlpStr); 
				}
			}
			else
			{
				// Layout after the "400" tag: id 12, card 24, search name 40, first name 20,
				// customer 12, department 12, point or cost centre 12, active date 8, inactive
				// date 8, dispenser 2, credit 2, function 6.
				file.write("400");
				// The customer employee number replaces the wearer number only for type 2 when the
				// dispenser setup asks for it.
				boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
				hlpStr
					= useAdminNumber?
						we.getWearer().getCustomerEmployeeNumber():
						 String.valueOf(we.getWearer().getWearerNumber());
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));				
				// A null card number is replaced by "" on the employment itself, not just in the
				// output.
				if (we.getCardNumber() == null) we.setCardNumber("");
				file.write(ABSUtil.rightPad(we.getCardNumber(), 24, ' '));
				file.write(ABSUtil.rightPad(we.getWearer().getSearchName(), 40, ' '));
				if (we.getWearer().getFirstName() == null) we.getWearer().setFirstName("");
				// First names longer than 20 characters are cut to 20 and a warning is reported,
				// so the column width holds.
				if (we.getWearer().getFirstName().length() > 20) 
				{
					file.write(we.getWearer().getFirstName().substring(0, 20));
					proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message711"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message711"));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(we.getWearer().getFirstName(), 20, ' '));
				}
				hlpStr = String.valueOf(customer.getNumber()).trim() ;
				if (hlpStr.length() > 12) 
				{
					file.write(ABSUtil.rightPad(hlpStr.substring(0, 12), 12, ' '));
					proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				}
				hlpStr = String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).trim();
				if (hlpStr.length() > 12) 
				{
					file.write(ABSUtil.rightPad(hlpStr.substring(0, 12), 12, ' '));
					proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				}
				// Enhanced dispensers get the distribution point number, others the cost centre
				// code, in the same 12-character column.
				if(cgd.isEnhanced())
				{
					hlpStr =  String.valueOf(we.getDistributionPoint().getDistributionPointNumber()); 
				}
				else
				{
					hlpStr = we.getDistributionPoint().getCostCenter().getCode();
				}
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				cal2 = Calendar.getInstance();
				cal2.setTime(we.getWearer().getDateActive());
				// Written as yyyyMMdd. Calendar months start at 0, hence the +1. For 5 March 2021
				// this gives "20210305" when fill2chars pads to two characters.
				file.write(
						String
							.valueOf(cal2.get(Calendar.YEAR))
								+ ABSUtil.fill2chars(String.valueOf(1 + cal2.get(Calendar.MONTH)))
								+ ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE))));
				cal2.setTime(we.getWearer().getDateInactive());
				file.write(
						String.valueOf(cal2.get(Calendar.YEAR))
							+ ABSUtil.fill2chars(String.valueOf(1 + cal2.get(Calendar.MONTH)))
							+ ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE))));
				hlpStr = String.valueOf(we.getGarmentDispenser().getDispenserNumber()).trim();
				// Longer numbers keep their leading two digits, so 123 becomes "12" and a warning
				// is given.
				if (hlpStr.length() > 2) 
				{
					hlpStr = hlpStr.substring(0, 2);
					proxyPL.setMessage("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
					log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
				}				
				file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
				hlpStr = String.valueOf(we.getDispenseCredit()).trim();
				if (hlpStr.length() > 2) 
				{
					hlpStr = hlpStr.substring(0, 2);
					proxyPL.setMessage("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
					log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
				}
				file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
				if (we.getWearerFunction() == null) 
				{
					file.write(ABSUtil.rightPad(" ", 6, ' '));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(), 6, ' '));
				}
				file.write("\r\n");			
			}
			// Inventory lines are written only for the file-based interface types, after that
			// wearer's 400 line.
			if (interfaceType != 3 && interfaceType != 4)
			{
				winv =
					pdWearerInventory.getWInvForInitialUpload(
						we.getID());
				if (winv == null || winv.size() == 0) 
				{
					proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message714"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message714"));
				} 
				else 
				{
					it1 = winv.iterator();
					prdCode = "";
					sizeCode = "";
					while (it1.hasNext()) 
					{
						wi = (WearerInventory) it1.next();
						prdCode = (wi.getProduct().getLegacyProductCode() == null)?
								wi.getProduct().getCode():
								wi.getProduct().getLegacyProductCode();
					    // An empty legacy product code also falls back to the product code, and
					    // this choice is the one that is written.
					    if(wi.getProduct().getLegacyProductCode() == null || wi.getProduct().getLegacyProductCode().equals(""))
					    {
							prdCode = wi.getProduct().getCode();
					    }
					    else
					    {
							prdCode = wi.getProduct().getLegacyProductCode();
					    }
						// For sizes only a null legacy code falls back. An empty legacy size code
						// is written as blanks.
						sizeCode =  (wi.getSizeDefinition().getLegacySizeCode() == null)?wi.getSizeDefinition().getCode():wi.getSizeDefinition().getLegacySizeCode();
						proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message715") + " " + prdCode + " " + sizeCode);
						log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message715") + " " + prdCode + " " + sizeCode);
						file.write("600");
						boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
						hlpStr
							= useAdminNumber?
								we.getWearer().getCustomerEmployeeNumber():
								 String.valueOf(we.getWearer().getWearerNumber());
						file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
						file.write(ABSUtil.rightPad(prdCode, 12, ' '));
						file.write(ABSUtil.rightPad(sizeCode, 12, ' '));
						hlpStr = String.valueOf(wi.getDispenseCredit()).trim();
						if (hlpStr.length() > 2) 
						{
							hlpStr = hlpStr.substring(0, 2);
							proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
							log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
						}				
						file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
						hlpStr = String.valueOf(wi.getChangesPerWeek()).trim();
						if (hlpStr.length() > 2) 
						{
							hlpStr = hlpStr.substring(0, 2);
							proxyPL.setMessage("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
							log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
						}				
						// Unlike the other numeric fields, changes per week are zero-padded on the
						// left, so 5 becomes "05".
						file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
						hlpStr = "0";
						// Personalisation flag is a single character, "1" or "0".
						if (wi.isPersonalizedGarment()) 
						{
							hlpStr = "1";
						}
						file.write(hlpStr);
						file.write("\r\n");			
					}
				}
			}
			// The bar advances once per employment, including ones skipped for a non-numeric
			// dispenser code.
			proxyPL.incrementBar();
		}	
	} 
	else 
	{
		proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
		log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
	}
}



}
