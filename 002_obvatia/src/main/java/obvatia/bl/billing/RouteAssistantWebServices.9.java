package obvatia.bl.billing;
import static obvatia.bl.billing.IRouteAssistantBasicWebServices.ED;
import static obvatia.bl.billing.IRouteAssistantBasicWebServices.ST;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** 
 * Helper class to assist with the
 * generation of the xml data
 * exported to the route assistant PDAs
 */
@org.springframework.stereotype.Service
@Scope(value = "prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {
    /**
     * exportWearerZipXML
     * @param custID customer whose wearers are exported
     * @param dateRoute route date
     * @param createFileYN true for the file layout, false for the customer-tagged layout
     * @return the compact wearer data, or null when there is nothing to export or an error occurred
     * @throws Exception
     */
    public StringBuffer exportWearerZipXML (long custID,
                                 Date  dateRoute,
                                 boolean createFileYN)  throws Exception {
    	// When the module is off nothing is queried and null is returned, the same as when there
    	// are no wearers.
    	if(!BKLModuleActive) return null;
        
        StringBuffer line = new StringBuffer("");
        try {
        	if(createFileYN) {
        		line.append(ST + "Wearers" + ED);
        	}
        	else {
        		// The customer-tagged layout carries the customer ID as an attribute. The file
        		// layout omits it, since the file name or context identifies the customer.
        		line.append(ST + "WeaD CustID =\"" + custID + "\"" + ED);
        	}
        	String active = "";
        	ArrayList wearers = pdWearer.getCollectionForPDA(dateRoute, custID);
        	// The opening tag already appended is discarded. An empty or null wearer list yields
        	// null rather than an empty root element, and callers treat null as nothing to export.
        	if(wearers == null || wearers.size() <= 0) {
            	return null;
        	}
        	Iterator it = wearers.iterator();
        	int count = 0;
        	WearerEmployment wemp = null;
        	while(it.hasNext()) {
        		wemp = (WearerEmployment) it.next();
        		// Count is incremented before the test, so wearer number maxwearerspda + 1
        		// triggers the cut. With a limit of 50, wearers 1 to 50 are written and the 51st
        		// only closes the root and returns.
        		if(++count > maxwearerspda) {
            		if(createFileYN) {
            			line.append(ST + "/Wearers" + ED);
            		}
            		else {
            			line.append(ST + "/WeaD" + ED);
            		}
            		// Tells the caller the export was truncated. This method only ever sets the
            		// flag and never clears it.
            		countMaxWearers = true;
        			return line;
        		}
        		line.append(ST + "Wea" + ED + 
        				    ST + "ID" + ED + wemp.getWearer().getID() + ST + "/ID" + ED +
        				    ST + "Nr" + ED + wemp.getWearer().getWearerNumber() + ST + "/Nr" + ED +
        				    ST + "FM" + ED + getTextToExport(wemp.getWearer().getFullName()) + ST + "/FM" + ED +
        				    ST + "FN" + ED + getTextToExport(wemp.getWearer().getFirstName()) + ST + "/FN" + ED +
        				    ST + "EmbN" + ED + getTextToExport(wemp.getWearer().getEmblemName()) + ST + "/EmbN" + ED +
        				    ST + "Ad" + ED + getTextToExport(wemp.getWearer().getCustomerEmployeeNumber()) + ST + "/Ad" + ED +
        				    ST + "Dpt" + ED + wemp.getDistributionPoint().getDepartment().getID() + ST + "/Dpt" + ED);
        		if(wemp.getWearerFunction() != null) {
            		line.append(ST + "FW" + ED + wemp.getWearerFunction().getID() + ST + "/FW" + ED);        			
        		}
        		else {
        			// A missing function still emits an empty element so the field order per
        			// wearer stays fixed for the PDA parser.
        			line.append(ST + "FW/" + ED);
        		}
        		if(wemp.getLocker() != null) {
            		line.append(ST + "LID" + ED + wemp.getLocker().getID() + ST + "/LID" + ED +
            				    ST + "Bk" + ED + getTextToExport(wemp.getLocker().getBank()) + ST + "/Bk" + ED +
            				    ST + "Lk" + ED + getTextToExport(wemp.getLocker().getLocker()) + ST + "/Lk" + ED);
        		}
        		else {
            		// A missing locker still emits the three empty elements to keep every wearer
            		// record the same shape.
            		line.append(ST + "LID/" + ED +
	    				        ST + "Bk/" + ED +
	    				        ST + "Lk/" + ED);
        		}
        		active = "N";
        		// Active means the route date lies within both bounds inclusively. A wearer active
        		// from the 1st and inactive from the 10th counts as active on both the 1st and the
        		// 10th. Both dates must be non-null, or the catch below returns null for the whole
        		// export.
        		if(wemp.getWearer().getDateActive().compareTo(dateRoute) <= 0 &&
        		   wemp.getWearer().getDateInactive().compareTo(dateRoute) >= 0) {
        			active = "Y";
        		}
        		line.append(ST + "A" + ED + active + ST + "/A" + ED);
        		line.append(ST + "I" + ED);
        		ArrayList winv = pdWearerInventory.getInfoWearerInventoryForPDA(wemp.getID(), dateRoute);
        		if(winv != null) {
        			Iterator itWI = winv.iterator();
        			WearerInventory wi = null;
        			while(itWI.hasNext()) {
        				wi = (WearerInventory) itWI.next();
                		// Inventory lines for products that are not flagged for export are
                		// dropped, but the wearer element itself is still written.
                		if(!checkProductIsExported(wi.getProduct().getID())) {
                			continue;
                		}
                		// The emblem template is left empty and the price written as "0" when
                		// absent, so every product carries all seven child elements.
                		line.append(ST + "P" + ED +
                                    ST + "I" + ED + wi.getProduct().getID() + ST + "/I" + ED +
                                    ST + "S" + ED + wi.getSizeDefinition().getID() + ST + "/S" + ED +
                                    ST + "F" + ED + wi.getFinishingMethod().getID() + ST + "/F" + ED +
                                    ST + "Q" + ED + wi.getMaxInventory() + ST + "/Q" + ED +
                                    ST + "C" + ED + wi.getChangesPerWeek() + ST + "/C" + ED +
                                    ST + "T" + ED + (wi.getEmblemTemplate() != null ? wi.getEmblemTemplate().getID() : "") + ST + "/T" + ED +
                                    ST + "R" + ED + (wi.getActualPrice() != null ? floatFormat.format(wi.getActualPrice().getPrice()) : "0") + ST + "/R" + ED +
                                    ST + "/P" + ED);
        			}
                    // Inventory and wearer close tags are written only when the inventory list is
                    // non-null. A null list leaves the "I" and "Wea" elements open, so the output
                    // depends on the inventory lookup returning a list, possibly empty, for every
                    // wearer.
                    line.append(ST + "/I" + ED + ST + "/Wea" + ED);
        		}
        	}
        	if(createFileYN) {
        		line.append(ST + "/Wearers" + ED);
        	}
        	else {
        		line.append(ST + "/WeaD" + ED);
        	}
        	return line;
        }
        catch (Exception ex) {
            // Any failure, including a null wearer, distribution point or department, discards the
            // partial buffer. The exception is only logged, so callers see null instead of an
            // exception.
            writeInLog(ex.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
		return null;
    }

    /**
     * exportWearerXML
     * 
     * @param custID customer whose wearers are exported
     * @param dateRoute route date
     * @param createFileYN true for the file layout, false for the customer-tagged layout
     * @return the wearer xml, or an empty string when there is nothing to export or an error occurred
     * @throws Exception
     */
    public String exportWearerXML (
                                 long custID,
                                 Date  dateRoute,
                                 boolean createFileYN)  throws Exception { 
        // When the module is off this returns "", the same value as for no wearers or an error.
        if(!BKLModuleActive) return "";
        String line = "";
        try {
        	if(createFileYN) {
        		line += "<Wearers>\r\n";
        	}
        	else {
        		line += "<WearerData CustID =\"" + custID + "\"" + ">" + "\r\n";
        	}
        	String active = "";
        	ArrayList wearers = pdWearer.getCollectionForPDA(dateRoute, custID);
        	// An empty wearer list returns "" instead of an empty root element, so the caller can
        	// skip the file entirely.
        	if(wearers == null || wearers.size() <= 0) {
        		return "";
        	}
        	Iterator it = wearers.iterator();
        	int count = 0;
        	while(it.hasNext()) {
        		WearerEmployment wemp = (WearerEmployment) it.next();
        		// Same limit rule as the compact layout: the wearer past maxwearerspda is not
        		// written, the root is closed, and countMaxWearers records the truncation.
        		if(++count > maxwearerspda) {
            		if(createFileYN) {
            			line += "</Wearers>\r\n";
            		}
            		else {
            			line += "</WearerData>\r\n";
            		}
            		countMaxWearers = true;
        			return line;
        		}
           		line += "\t<Wearer>" + "\r\n" +
           				"\t\t<ID>" + wemp.getWearer().getID() + "</ID>" +  "\r\n" +
           				"\t" + "\t" + "<Nr>" + wemp.getWearer().getWearerNumber() + "</Nr>" +  "\r\n" +
           				"\t" + "\t" + "<FName>" + getTextToExport(wemp.getWearer().getFullName()) + "</FName>" +  "\r\n" +
           				"\t" + "\t" + "<FirstName>" + getTextToExport(wemp.getWearer().getFirstName()) + "</FirstName>" +  "\r\n" +
           				"\t" + "\t" + "<EmblemName>" + getTextToExport(wemp.getWearer().getEmblemName()) + "</EmblemName>" +  "\r\n" +
           				"\t" + "\t" + "<Admin>" + getTextToExport(wemp.getWearer().getCustomerEmployeeNumber()) + "</Admin>" +  "\r\n" +
           				"\t" + "\t" + "<Dpt>" + wemp.getDistributionPoint().getDepartment().getID() + "</Dpt>" +  "\r\n";
           		if(wemp.getWearerFunction() != null) {
               		line += "\t\t<Fun>" + wemp.getWearerFunction().getID() + "</Fun>" +  "\r\n";        			
           		}
           		else {
           			line += "\t\t<Fun></Fun>" + "\r\n";
           		}
           		if(wemp.getLocker() != null)
           		{
	           		line += "\t\t<LockID>" + wemp.getLocker().getID() + "</LockID>" +  "\r\n" +
	           				"\t" + "\t" + "<Bank>" + getTextToExport(wemp.getLocker().getBank()) + "</Bank>" +  "\r\n" +
	           				"\t" + "\t" + "<Lock>" + getTextToExport(wemp.getLocker().getLocker()) + "</Lock>" +  "\r\n";
           		}
           		else
           		{
        			line += "\t\t<LockID></LockID>" + "\r\n" + "\t\t<Bank></Bank>" + "\r\n" + "\t\t<Lock></Lock>" + "\r\n";
           		}
           		active = "N";
           		if(wemp.getWearer().getDateActive().compareTo(dateRoute) <= 0 &&
        		   wemp.getWearer().getDateInactive().compareTo(dateRoute) >= 0) {
        			active = "Y";
           		}
           		line += "\t\t<Active>" + active + "</Active>" + "\r\n";
           		line += "\t\t<Inventory>" + "\r\n";
        		ArrayList winv = pdWearerInventory.getInfoWearerInventoryForPDA(wemp.getID(), dateRoute);
        		if(winv != null) {
        			Iterator itWI = winv.iterator();
        			while(itWI.hasNext()) {
            			WearerInventory wi = (WearerInventory) itWI.next();
               			if(!checkProductIsExported(wi.getProduct().getID())) {
               				continue;
               			}
            			line += 
                    			"\t\t\t<Product>" + "\r\n" +
                    			"\t\t\t\t<PID>" + wi.getProduct().getID() + "</PID>" +  "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<SID>" + wi.getSizeDefinition().getID() + "</SID>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<FID>" + wi.getFinishingMethod().getID() + "</FID>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<Qty>" + wi.getMaxInventory() + "</Qty>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<Chg>" + wi.getChangesPerWeek() + "</Chg>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<TID>" + (wi.getEmblemTemplate() != null ? wi.getEmblemTemplate().getID() : "") + "</TID>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "\t" + "<Price>" + (wi.getActualPrice() != null ? floatFormat.format(wi.getActualPrice().getPrice()) : "0") + "</Price>" + "\r\n" +
                    			"\t" + "\t" + "\t" + "</Product>" + "\r\n";
        			}
                    // Closing tags are emitted only inside the non-null branch. A null inventory
                    // list leaves Inventory and Wearer unclosed while the root is still closed
                    // below.
                    line += "\t\t</Inventory>" + "\r\n" + "\t</Wearer>" + "\r\n";
        		}
        	}
        	if(createFileYN) {
        		line += "</Wearers>\r\n";
        	}
        	else {
        		line += "</WearerData>\r\n";
        	}
        	return line;
        }
        catch (Exception ex) {
            // Failures are logged and swallowed, and the partially built string is dropped in
            // favour of "".
            writeInLog(ex.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return "";
    }

    /**
     * exportCustomerProducts
     * @param plant
     * @param custID
     * @param dateRoute
     * @throws Exception
     */
    public void exportCustomerProducts (Plant plant,
                                 long custID,
                                 Date  dateRoute )
                                        throws Exception {
    	if(!BKLModuleActive) return;
        try {
        	String filename = "CustomerProduct_" + String.valueOf(custID) + ".xml";
        	StringBuffer line = new StringBuffer("");
        	try
        	{
        		// The zip setting picks the compact tag layout. Both paths are called with
        		// createFileYN true, so the file root element is used.
        		if(isUsedZip()) {
        			line = exportCustomerProductsZipXML(plant, custID, dateRoute, true);
        		}
        		else
        			line = new StringBuffer(exportCustomerProductsXML(plant, custID, dateRoute, true));
        	}
        	catch(Exception e)
        	{
        		// A failure while building the content is logged here. line then keeps its
        		// previous value, the empty buffer or null from the zip export, and the check
        		// below skips the file.
        		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	}

        	// Both null, from the zip builder, and empty text, from the plain builder, mean there
        	// is no file to add.
        	if(line == null || line.toString().equals("")) return;
        	// xmlFileReturned holds pairs in order: the file name first, then its content. The two
        	// adds must stay together and in this order.
        	xmlFileReturned.add(filename);
        	xmlFileReturned.add(line.toString());

        }
        catch (Exception ex) {
            writeInLog(ex.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
    }
}
