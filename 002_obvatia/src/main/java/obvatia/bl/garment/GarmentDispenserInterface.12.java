package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	private Session session = AppServer.getCurrentSession();	
	private IPDUniqueItem 					pdUniqueItem;	
	private IPDRaggedItem 					pdRaggedItem;
	private IPDProduct 						pdProduct;
	private IPDPlant 						pdPlant;

	/** Resource bundle for the log messages. */
	ABSResourceBundle res;
	private Plant processPlant = null;



	/*
	 * Wearer
	 */
	private String getAddWearer(long wearerNr, 
								  String wName, 
								  Wearer w,
								  long deptNr,
								  String garmDispCode,
								  Customer cust,
								  String functionCode,
								  String sex,
								  ScheduledProcessLogFile log,
								  long maxGarmNr,
								  long gdID,
								  String adminNr,
								  int gdInterface) throws ServerArchipelException {

		// Builds a quoted, comma-separated record of type "1" (add wearer); the last field has no
		// trailing comma. On any failure the error is logged and the partly built string is
		// returned.
		String hlpStr = "";
		try {
				hlpStr = "\"1\",";	
				hlpStr = hlpStr + getWearerNumber(wearerNr, gdID, log);
				// With gdID set the given administration number is written as is; otherwise it
				// comes from the wearer.
				if (gdID != -1) { // administration number is passed in directly
					hlpStr = hlpStr + "\"" + adminNr + "\",";
				}
				else {
					hlpStr = hlpStr + getAdminNr(w, gdID, log);
				}

				// The wearer name is limited to 40 characters by getExportStr.
				hlpStr = hlpStr + getExportStr(wName,40) + ",";
				hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);		
				hlpStr = hlpStr + getFunctionCode(functionCode, gdID, log, gdInterface); 
				hlpStr = hlpStr + "\"" + sex + "\",";
				hlpStr = hlpStr + getCustNr(cust, gdID, log);
				// Departments above 999 keep only their first three digits, e.g. 12345 becomes
				// "123"; a warning is logged.
				if (deptNr > 999) {
					log.addMessageLinePlusNewLine("\t" + res.getString("Dept_BigValue")	+ " " + deptNr + " " + res.getString("GarmentDisp_BigValue"));
					// keep first three digits
					hlpStr = hlpStr + "\"" + (String.valueOf(deptNr)).trim().substring(0,3) + "\","; 					
					}
				else {
					hlpStr = hlpStr + "\"" + (String.valueOf(deptNr)).trim() + "\",";
				}
				// Same cut as for departments: 4500 is exported as "450".
				if (maxGarmNr > 999) {
				log.addMessageLinePlusNewLine("\t" + res.getString("MaxNrOfGarm") + " " + maxGarmNr);	
				hlpStr = hlpStr + "\"" + (String.valueOf(maxGarmNr).substring(0,3)) + "\""; 
				}
				else {
					hlpStr = hlpStr + "\"" + maxGarmNr + "\"";
				}
			}
			catch (Exception e) {
				try {
					ExceptionHandlerServer.handleWithLogOnly(e,res.getString(" proxyPL_Message87")+ ABSUtil.getPrintStackTrace(0, -1));
					log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+ " " + e.getMessage());
				} catch (ServerArchipelException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				}

			}

		return hlpStr;
	}

	/**
	 * Builds a record of type "2" (issue garments) with the same quoting rules; a failure is
	 * logged and the partial string returned.
	 */
	private String getIssueGarmentsToWearer(long wearerNr,
											       Wearer w,
												   String primaryID,
												   String prodCode,
												   String sizeCode,	
												   String garmDispCode,
												   Customer cust,
												   long gdID,
												   String orgProdCode,
												   ScheduledProcessLogFile log) throws ServerArchipelException {

		String hlpStr = "";
		try {
			// First field "2", issue garments to wearer
			hlpStr = "\"2\",";

			// Wearer
			hlpStr = hlpStr + getWearerNumber(wearerNr, gdID, log);
			hlpStr = hlpStr + getAdminNr(w, gdID, log);
			hlpStr = hlpStr + getPrimaryID(primaryID, gdID, log);
			hlpStr = hlpStr + getProductCode(prodCode, gdID, log); 

			
			// -1 means no product link was found, and then the description field is written empty.
			long prodID = -1;			
			if (orgProdCode != null && !orgProdCode.equals("")) {
				try {
					prodID = HelperService.getIDByCode(
							"PRODUCT_LINK","CODE","PRODUCT_LINK_ID",orgProdCode);									
				}
				catch (Exception e) {
					prodID = -1;
					// Log lines carry the gdID prefix only when a dispenser record ID is given.
					if (gdID != -1) { 											
						log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("ProdDesc") +
							" " + orgProdCode);
					}
					else { 											
						log.addMessageLinePlusNewLine("\t" + res.getString("ProdDesc") +
							" " + orgProdCode);
					}
				}
			}	
			  
		
			if (prodID!= -1) {
				long plantLanguageID = -1;
				// Without a process plant the language comes from the session's current business
				// unit plant; the plant's details are loaded first when its language is not yet
				// known.
				if (processPlant == null) {
					try {
						if (session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) {
							if (session.getCurrentBusinessUnit().getPlant().getLanguage() == null) {
								pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
							}
							plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
						}
					}
					catch (Exception e) {
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant") +
								" started manually ");
					}					
				}
				else {
					try {
						if (processPlant.getLanguage() == null) {
							pdPlant.loadInfo(processPlant);
						}
						plantLanguageID = processPlant.getLanguage().getID();
					}
					catch (Exception e) {
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant"));
					}					
				}
				// If no plant language can be determined the description stays empty instead of
				// failing the record.
				if (plantLanguageID != -1) {			
					// prodCodeDesc
					hlpStr = hlpStr + "\"" + pdProduct.getLinkDescription(prodID, plantLanguageID)  + "\",";
				}	
				else {			
					// prodCodeDesc
					hlpStr = hlpStr + "\"" + "" + "\",";			
				}
			}
			else {			
				// prodCodeDesc
				hlpStr = hlpStr + "\"" + "" + "\",";			
			}

			// sizeCode
			if (sizeCode == null) {					
				hlpStr = hlpStr + "\"" + "" + "\",";								
			}
			else {
				// Size codes longer than four characters are cut, e.g. "XXLLT" becomes "XXLL", and
				// a warning is logged with the full code.
				if (sizeCode.length() > 4) {	
					hlpStr = hlpStr + "\"" + sizeCode.substring(0,4) + "\","; // First four characters					
					if (gdID != -1) { 											
						log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("SizeCode_BigStr1") + 
								" " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
					}
					else { 											
						log.addMessageLinePlusNewLine("\t" + res.getString("SizeCode_BigStr1") + 
								" " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
					}
				}									
				else {
					hlpStr = hlpStr + "\"" + sizeCode + "\",";					
				}

			}
			hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);	
			hlpStr = hlpStr + getCustNr(cust, gdID, log);
			// four empty fields
			hlpStr = hlpStr + "\"" + "" + "\",";								
			hlpStr = hlpStr + "\"" + "" + "\",";								
			hlpStr = hlpStr + "\"" + "" + "\",";								
			hlpStr = hlpStr + "\"" + "" + "\"";								
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87")+ ABSUtil.getPrintStackTrace(0, -1));				
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}
		return hlpStr;
	}

	/**
	 * Counts the transactions that would be exported: a transaction is skipped for types 31-34,
	 * 40-42 and 50-52, for an unknown dispenser code, for a grade that cannot be checked, for a
	 * primary ID matching no unique or ragged item, or, with exportSecondary, when neither
	 * transaction nor item has a secondary ID.
	 */
	private int getNrOfTransactionsOK(Customer customer,
			ArrayList transactions,
			ArrayList grades,
			boolean exportSecondary) throws ServerArchipelException {
		int numberOfTransactionsOK = 0;

		// Transactions
		Iterator it3 = transactions.iterator();
		boolean isNewGrade;
		while(it3.hasNext()) {
			GDTransaction gdTrans = (GDTransaction) it3.next();
			// skip transactiontype 31,32,33,34,40,41,42,50,51,52
			if (gdTrans.getGdTransactionType() != 31 && 
				gdTrans.getGdTransactionType() != 32 &&
				gdTrans.getGdTransactionType() != 33 &&
				gdTrans.getGdTransactionType() != 34 &&
				gdTrans.getGdTransactionType() != 40 &&
				gdTrans.getGdTransactionType() != 41 &&
				gdTrans.getGdTransactionType() != 42 &&
				gdTrans.getGdTransactionType() != 50 &&
				gdTrans.getGdTransactionType() != 51 &&
				gdTrans.getGdTransactionType() != 52)
			{

				// With an empty or null dispenser code no lookup is made and the transaction still
				// counts.
				long dispenserNr = 0;
				if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals("")) {
					
					try {
						dispenserNr = HelperService.getIDByCode(
								"GARMENTDISPENSER","DISPENSERNUMBER", "CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
					}
					catch (ExhaustedResultSetException e) {
						// dispenser code not found: transaction is not counted
						continue;
					}
				}


				isNewGrade = false;
				try {
					// Only whether the check throws matters here; the isNewGrade value itself does
					// not decide the count.
					isNewGrade = isGradeNew(gdTrans.getGradeCode(), grades);
				} catch (Exception e) {
					continue;
				}

				// check secondaryID

				UniqueItem ui = null;
				RaggedItem rag = null;
				if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
					try {
						ui = pdUniqueItem.getUniqueItemByIDCode(
								gdTrans.getBusinessUnit().getID(),
								gdTrans.getPrimaryID());									
					} catch (Exception e) {
						// no unique item found: look for a ragged item
						rag  = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());										
						if (rag == null) {
							// item not found
							continue;
						}
					}
				}		

				String secondaryID = "";		
				secondaryID = gdTrans.getSecondaryID();
				// A non-empty secondary ID on the item replaces the transaction's own; if the item
				// has none but the transaction has one, the empty item value still replaces it.
				if (exportSecondary && ui != null) {
					if ((secondaryID == null || secondaryID.equals("")) &&
						(ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {						
						continue;
					}
					else {
						secondaryID = ui.getSecondaryID();
					}
				}
				if (exportSecondary && rag != null) {						
					if ((secondaryID == null || secondaryID.equals("")) &&
						(rag.getSecondaryID() == null || rag.getSecondaryID().equals(""))) {							
						continue;
					}
					else {
						secondaryID = rag.getSecondaryID();	 	
					}
				}

				numberOfTransactionsOK++;
			}

		}
		return numberOfTransactionsOK;

	}


}
