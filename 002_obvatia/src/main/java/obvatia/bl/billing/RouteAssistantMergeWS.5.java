package obvatia.bl.billing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/*
 * Builds XML export fragments for the route assistant web services: finishing methods,
 * flags, functions, products, lockers, emblem templates, customer products, wearers,
 * and the per-customer export loop.
 */
@Service
@Scope("prototype")
public class RouteAssistantMergeWS  extends RouteAssistantEUWS{

	/**
	 * An error from the collection is logged and the FMS element is still closed, so the caller
	 * gets an empty element instead of null.
	 */
	public StringBuilder exportFinishingMethodsXML(Plant plant) throws ServerArchipelException {
		if (!BKLModuleActive){
			return null;
		}
		Language plantLanguage = plant.getLanguage();
		try{
			StringBuilder line = new StringBuilder(SIZEBUFF);
			line.append(new StringBuilder(ST).append("FMS").append(ED).toString());
			try{
				line.append(pdFinishingMethod.getPDACollection(plantLanguage));
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3, ex);
			}
			line.append(new StringBuilder(ST).append("/FMS").append(ED).toString());
			return line;
		}catch (Exception ex){
			writeInLog(ex.getMessage(), 3, ex);
			return null;
		}
	}
	    /**
	     * Flags that cannot be read are logged and the method continues with whatever list it has.
	     * A null list still gives the opening Flags tag but no closing tag.
	     */
	    public StringBuilder exportFlagsXML(Plant plant) throws ServerArchipelException {
			if (!BKLModuleActive){
				return null;
			}
			Language plantLanguage = plant.getLanguage();
			
	        try{
	    		StringBuilder line = new StringBuilder(SIZEBUFF);
	            line.append(new StringBuilder(ST).append("Flags").append(ED).toString());
	            ArrayList flags = new ArrayList();
	            try {
	                // Calls getAllFlagsNoAutomatic with (short) 1 and true as they stand. Any
	                // failure here only leaves the list as it was.
	                flags = pdFlag.getAllFlagsNoAutomatic((short) 1, true);                
	            } catch (Exception ex) {
	            	writeInLog(ex.getMessage(), 3, ex);
	            }
				if (debugLevel>=1){
					writeInLog(log, new StringBuilder("Number of flags exported ").append(flags != null ? flags.size() : 0).toString(), 5);
				}        
	            if (flags != null) {                
	                Iterator it = flags.iterator();
	                while (it.hasNext()) {
	                    Flag flag = (Flag) it.next();
	        			 line.append(new StringBuilder(ST).append("Flag")
	        					 .append(getNameValue("ID", flag.getID()))
	        					 .append(getNameValue("Des", getDescriptionToExport(flag, plantLanguage))).append("/")
	        					 .append(ED).toString());
	                }
						line.append(new StringBuilder(ST).append("/Flags").append(ED).toString());
		                flags.clear();
		                flags = null; 
		                return line;
	            }               
	            return line;
	        }catch (Exception ex){
	        	writeInLog(ex.getMessage(), 3, ex);
	        	return null;
	        }
	    }
    /**
     * Returns null when the customer has no functions. Functions with a null description are
     * skipped, so the closing tag can follow directly after the opening one.
     */
    public StringBuilder exportFunctionXML(long custID) throws ServerArchipelException {
		if (!BKLModuleActive){
			return null;
		}

		StringBuilder line = new StringBuilder(SIZEBUFF);
		line.append(new StringBuilder(ST).append("FctD CustID =\"").append(custID)
    		.append("\"").append(ED).toString());
        ArrayList functions = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        // The customer condition uses the same operator codes as exportLockerXML, which also
        // filters lockers by lockerStatus 1.
        sc.addCondition("customer", 1, custID, 9);

        try {
            functions = pdWearerFunction.getShortCollection(sc);
        } catch (Exception ex) {
        	writeInLog(ex.getMessage(),3);
        }

        if (functions != null && functions.size() > 0) {
            try {
                Iterator it = functions.iterator();
                WearerFunction wf = null;
                while (it.hasNext()) {
                    wf = (WearerFunction) it.next();
                    if (wf.getDescription() != null){
                    line.append(new StringBuilder(ST).append("Fun")
                                 .append(getNameValue("I", wf.getID()))
            					 .append(getNameValue("D", wf.getDescription()))
            					 .append(" /").append(ED).toString());
                    }
                }
            	line.append(new StringBuilder(ST).append("/FctD").append(ED).toString());
                functions.clear();
                functions = null;
                return line;
            } catch (Exception ex) {
            	writeInLog(ex.getMessage(),3,ex);
            }
        }
		return null;
    }
    /**
     * Lists every product collected in exportedProducts by the customer product exports, so it
     * gives a full result only after exportFilesOnCustomer has run. It returns null when that list
     * is null or when an error occurs.
     */
    public StringBuilder exportProductsXML() throws Exception
    {
		if (!BKLModuleActive){
			return null;
		}
		try
    	{
			if (debugLevel>=1){
				writeInLog(log, new StringBuilder("Number of products exported ").append(exportedProducts != null ? exportedProducts.size() : 0).toString(), 5);
			}
			StringBuilder line = new StringBuilder(SIZEBUFF);
	    	line.append(new StringBuilder(ST).append("Products").append(ED).toString());
	    	if(exportedProducts != null)
	    	{
		        Iterator it = exportedProducts.iterator();
		        Product p = null;
		        ProductSize ps = null;
		        while (it.hasNext()){
			    	p = (Product)it.next();
			    	line.append(new StringBuilder(ST).append("P")
			    			.append(getNameValue("PID", p.getID()))
			    			.append(getNameValue("C", getTextToExport(p.getCode())))
			    			.append(getNameValue("D", getTextToExport(p.getStrDescription())))
			    			.append(ED)
			    			.append(ST).append("Ss").append(ED)
			    			.toString());
			    	Iterator its = p.getAllProductSizes().iterator();
			    	// Sizes are collected into their own buffer so the whole Ss block is appended
			    	// in one step after the loop.
			    	StringBuffer sizeLine = new StringBuffer("");
    	            while (its.hasNext()) {
    	                ps = (ProductSize) its.next();
    	                sizeLine.append(new StringBuilder(ST).append("S I=\"").append(ps.getID()).append("\"")
    	                        .append(" C=\"").append(getTextToExport(ps.getCode())).append("\"/").append(ED).toString());
    	            }
			    	line.append(new StringBuilder(sizeLine.toString())
			    			.append(ST).append("/Ss").append(ED)
			    			.append(ST).append("/P").append(ED)
			    			.toString());
		        }
				line.append(new StringBuilder(ST).append("/Products").append(ED).toString());
            	return line;
            }
	    }catch (Exception ex) {
            	writeInLog(ex.getMessage(), 3, ex);
    	}
		return null;
    } 
    /**
     * Errors from pdLocker.getCollection are not caught here and reach the caller. Only the
     * closing step is wrapped in a try.
     */
    public StringBuilder exportLockerXML(long custID) throws ServerArchipelException {
		if (!BKLModuleActive){
			return null;
		}
			StringBuilder line = new StringBuilder(SIZEBUFF);
			line.append(new StringBuilder(ST).append("LkD CustID =\"").append(custID).append("\"").append(ED).toString());

		    SelectionCriteria sc = new SelectionCriteria();
		        sc.addCondition("customer", 1, custID, 9);
		        sc.addCondition("lockerStatus", 1, 1, 9);
		        ArrayList lockers = pdLocker.getCollection(sc);

		        if (lockers != null && lockers.size() > 0) {
		            Iterator it = lockers.iterator();
		            Locker locker = null;
		            while (it.hasNext()) {
		                locker = (Locker) it.next();
	                    line.append(new StringBuilder(ST).append("Lok")
	                            		 .append(getNameValue("I", locker.getID()))
	                            		 .append(getNameValue("B", locker.getBank()))
	                            		 .append(getNameValue("L", locker.getLocker())).append("/").append(ED).toString());
		            }
		            try{
	                	line.append(new StringBuilder(ST).append("/LkD").append(ED).toString());
			            lockers.clear();
			            lockers = null;
			            return line;
		            } catch (Exception ex) {
					        writeInLog(ex.getMessage(), 3, ex);
		            }
		        }
	    return null;
	}
    /**
     * The buffer is not given SIZEBUFF as a starting size. A null collection drops the whole
     * element, while an exception still produces the open and close tags with nothing between
     * them.
     */
    public StringBuilder exportEmblemTemplateXML(long custID) throws ServerArchipelException{
		if (!BKLModuleActive){
			return null;
		}
		StringBuilder line = new StringBuilder();
		line.append(new StringBuilder(ST).append("EmbTD CustID =\"").append(custID).append("\"").append(ED).toString());
		
		try{
	        StringBuffer lineEmb =  pdEmblemTemplate.getPDACollection(custID, true);
			if (lineEmb != null){
	        	line.append(lineEmb);
	        }else{
	   		 	return null;
	        }
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
		}
		line.append(new StringBuilder(ST).append("/EmbTD").append(ED).toString());
		return line;
    }
    /**
     * Returns an empty builder instead of null when the module is inactive or the customer has no
     * products. It also adds every product it writes to exportedProducts, which exportWearerXML
     * and exportProductsXML read later.
     */
    public StringBuilder exportCustomerProductsXML(Plant plant, long custID, Date dateRoute) throws ServerArchipelException {
		if (!BKLModuleActive){
			return new StringBuilder("");
		}
		StringBuilder line = new StringBuilder(SIZEBUFF);
        line.append(new StringBuilder(ST).append("CPD CustID =\"").append(custID).append("\"").append(ED).toString());

        //collect the products of the customer for the PDA export
        ArrayList custproducts =pdProduct.getAllProductListPerCustomerforPDAExport(custID, plant.getLanguage().getID(), dateRoute);
        if (custproducts == null || custproducts.size() == 0) {
        	return new StringBuilder("");
        }else{
        	try {
                Iterator it = custproducts.iterator();
            	Product p = null;
                FinishingMethod fm = null;
                while (it.hasNext()) {
                    p = (Product) it.next();
                    line.append(new StringBuilder(ST).append("P").append(getNameValue("ID", p.getID())).append(ED)
                    		.append(ST)
                    		.append("FMS").append(ED)
                    		.toString());
                    
                    // The finishing methods are looked up separately for each product. A product
                    // with none still gets an empty FMS element.
                    ArrayList finMethodProducts = pdProduct.getAllFinMethodPLPCForPDAExport(custID, p.getID(), dateRoute);
                    if (finMethodProducts != null && finMethodProducts.size() > 0){
	                    Iterator itFM = finMethodProducts.iterator();
	                    while (itFM.hasNext()) {
	                        fm = (FinishingMethod) itFM.next();
	                        line.append(new StringBuilder(ST).append("F I=\"").append(fm.getID()).append("\"/").append(ED).toString());
	                    }
                    }
                    
                    line.append(new StringBuilder(ST).append("/FMS").append(ED)
                    		.append(ST).append("/P").append(ED)
                    		.toString());
                    //remember the product so that it is exported with the wearers' inventory
                    if (!exportedProducts.contains(p)){
                    	exportedProducts.add(p);
                    }
                }
                line.append(new StringBuilder(ST).append("/CPD").append(ED).toString());
                custproducts.clear();
            	return line;
        	} catch (Exception ex) {
	            	writeInLog(ex.getMessage(), 3,ex);
	            return null;
            }
        }
    }
    /**
     * Produces one WeaD element per customer, or null when the module is inactive or the customer
     * has no wearers for the route date. The element always closes, including when it stops early
     * at the wearer limit.
     */
    public StringBuilder exportWearerXML(long custID, Date dateRoute) throws ServerArchipelException {
    	StringBuilder line= new StringBuilder(SIZEBUFF);
		if (!BKLModuleActive){
			return null;
		}
		WearerEmployment matSuppl = null;
		line.append(new StringBuilder(ST).append("WeaD CustID =\"").toString())
			.append(custID)
			.append(new StringBuilder("\"").append(ED).toString());
	    ArrayList wearers = pdWearer.getCollectionForPDA(dateRoute, custID);
	    if (wearers != null && wearers.size() > 0) {
	    	Language pdaPlantLanguage = plant.getLanguage();
	        Iterator it = wearers.iterator();
	        int count = 0;
	         while (it.hasNext()){
	        	 matSuppl = (WearerEmployment) it.next();
	        	 count++;
	        	 // The check runs after the counter is incremented, so when maxwearerspda is 50
	        	 // the 51st wearer makes the loop stop with exactly 50 wearers written. The flag
	        	 // stays set on the instance, so later customers also get the limit message after
	        	 // their own loop.
	        	 if (count > maxwearerspda){
						line.append(new StringBuilder(ST).append("/WeaD").append(ED).toString());
		        	 countMaxWearers = true;	        		 
	        		 return line;
	        	 }
	            line.append(new StringBuilder(ST).append("Wea")
	            		 .append(getNameValue("ID", matSuppl.getWearer().getID()))
	            		 .append(getNameValue("Nr", matSuppl.getWearer().getWearerNumber()))
	            		 .append(getNameValue("FM", matSuppl.getWearer().getFullName()))
	            		 .append(getNameValue("FN", matSuppl.getWearer().getFirstName()))
	            		 .append(getNameValue("EmbN", matSuppl.getWearer().getEmblemName()))
	            		 .append(getNameValue("Ad",matSuppl.getWearer().getCustomerEmployeeNumber()))
	            		 .append(getNameValue("Dpt", matSuppl.getDistributionPoint().getDepartment().getID()))
	            		 .toString());
	            
	            if (matSuppl.getWearerFunction() != null){
	            	line.append(getNameValue("FW", matSuppl.getWearerFunction().getID()));
	            }else{
	            	line.append(getNameValue("FW","",false));
	            }
					
					line.append(getNameValue("LID", matSuppl.getLocker() == null ? "" : String.valueOf(matSuppl.getLocker().getID()))
                        + getNameValue("Bk", matSuppl.getLocker() == null	? "" : matSuppl.getLocker().getBank())
                        + getNameValue("Lk", matSuppl.getLocker() == null ? "" : matSuppl.getLocker().getLocker()));

	            // A wearer counts as active only while the route date lies within the active and
	            // inactive dates, both included. With active on the 1st and inactive on the 10th,
	            // a route on the 10th gives Y and one on the 11th gives N.
	            String active = (matSuppl.getWearer().getDateActive().compareTo(dateRoute) <= 0
	            					&& matSuppl.getWearer().getDateInactive().compareTo(dateRoute) >= 0) ? "Y" : "N";
	            line.append(getNameValue("A", active, false));
	            
		        // Closes the opening Wea tag before the nested inventory element.
		        line.append(ED);

	            // inventory
	            line.append(ST + "I" + ED);
	            ArrayList winv = pdWearerInventory.getInfoWearerInventoryForPDA(matSuppl.getID(), dateRoute, pdaPlantLanguage);
	            if (winv != null){
	                Iterator itWI = winv.iterator();
	                WearerInventory wi = null;
	                while (itWI.hasNext()) {
	                	
	                    wi = (WearerInventory) itWI.next();
	                    
	    				// Inventory lines are written only for products already collected in
	    				// exportedProducts, so exportCustomerProductsXML must run first for the
	    				// same customer. exportFilesOnCustomer calls them in that order.
	    				if (exportedProducts != null && exportedProducts.contains(wi.getProduct())){
	    					//only exported if product exist on PDA
		                    line.append(new StringBuilder(ST).append("P").append(getNameValue("I", wi.getProduct().getID())).toString())//product ID
			                    		.append(getNameValue("S", wi.getSizeDefinition().getID())) //size ID
			                    		.append(getNameValue("SC", wi.getSizeDefinition().getCode())) //size code
			                    		.append(getNameValue("F", wi.getFinishingMethod().getID())) //finishing method ID
			                    		.append(getNameValue("Q", wi.getMaxInventory())) 
	                					.append(getNameValue("C", wi.getChangesPerWeek())) 
	                					.append(getNameValue("T", wi.getEmblemTemplate() == null ? "" : String.valueOf(wi.getEmblemTemplate().getID()), false))
			                    		.append(getNameValue("R", wi.getActualPrice() == null ? "0"
			                    								  : floatFormat.format(wi.getActualPrice().getPrice()),
			                    								  false));				            
	    				}
	    				// Modification attributes and the closing "/" are appended even when the
	    				// product line above was skipped. Their attribute names carry the sequence
	    				// number, so sequence 2 gives M2 and MG2.
	    				if (wi.getAllModifications() != null && !wi.getAllModifications().isEmpty()){
	    					List<WearerInventoryModification> allModifications = wi.getAllModifications();
	    					for (WearerInventoryModification wim : allModifications){
	    						line.append(getNameValue(new StringBuilder("M").append(wim.getSequenceNumber()).toString(), wim.getDescription()));
	    						line.append(getNameValue(new StringBuilder("MG").append(wim.getSequenceNumber()).toString(), wim.getLegacyModificationCode()));
	    					}
	    				}
 				line.append("/").append(ED);
	                }
	            }           
	            line.append(new StringBuilder(ST).append("/I").append(ED).append(ST).append("/Wea").append(ED).toString());
	        }
	        if (countMaxWearers){
	        	writeInLog(log, new StringBuilder("Maximum ").append(maxwearerspda).append(" wearers exported for customer: ").append(custID).toString(), 1);
	        }
	        try{
	        	line.append(new StringBuilder(ST).append("/WeaD").append(ED).toString());
		        return line;
	        } catch (Exception ex) {
		        writeInLog(ex.getMessage(), 3, ex);
	        }
	    }
    	return null;
    }
    /**
     * Builds each section separately for every customer and stores the combined text under fixed
     * keys through fillReturnedString. A null section for a customer simply adds nothing to that
     * key.
     */
    public void exportFilesOnCustomer(ArrayList customerExported, RouteControl routeControl) throws ServerArchipelException{
    	StringBuilder lineDepartments = new StringBuilder(SIZEBUFF);
        StringBuilder lineFunctions = new StringBuilder(SIZEBUFF);
        StringBuilder lineLockers = new StringBuilder(SIZEBUFF);
        StringBuilder lineEmblemTmps = new StringBuilder(SIZEBUFF);
        StringBuilder lineWearers = new StringBuilder(SIZEBUFF);
        StringBuilder lineCustProds = new StringBuilder(SIZEBUFF);
        StringBuilder lineCustContracts = new StringBuilder(SIZEBUFF);
    	// This count is logged only at debug level 6 or higher, unlike the other counts, which are
    	// logged from level 1.
    	if (debugLevel>=6){
    		writeInLog(new StringBuilder("Number of Customers to export: ").append(customerExported.size()).toString(), 5);
    	}
    	Iterator it = customerExported.iterator();
    	StringBuilder tmpBuffer = null;
    	while (it.hasNext()){
    		Customer cust = (Customer)it.next();
            tmpBuffer = exportDepartmentXML(cust.getID());
            if (tmpBuffer != null){
            	lineDepartments.append(tmpBuffer.toString());
            }
            tmpBuffer =  exportFunctionXML(cust.getID());
            if (tmpBuffer != null){
            	lineFunctions.append(tmpBuffer.toString());
            }
            tmpBuffer = exportLockerXML(cust.getID());
            if (tmpBuffer != null){
            	lineLockers.append(tmpBuffer.toString());
            }
            tmpBuffer = exportEmblemTemplateXML(cust.getID());
            if (tmpBuffer != null){
            	lineEmblemTmps.append(tmpBuffer.toString());
            }
            // Must run before exportWearerXML, because that method exports inventory only for the
            // products this call adds to exportedProducts.
            tmpBuffer = exportCustomerProductsXML(plant, cust.getID(), routeControl.getDrivingDate());
            if (tmpBuffer != null ){
            	lineCustProds.append(tmpBuffer.toString());
            }
            tmpBuffer = exportWearerXML(cust.getID(), routeControl.getDrivingDate());
            if (tmpBuffer != null){
            	lineWearers.append(tmpBuffer.toString());
            }
            tmpBuffer = exportCustomerContractsXML(cust, routeControl);
            if (tmpBuffer != null){
            	lineCustContracts.append(tmpBuffer.toString());
            }
            
    	}
    	fillReturnedString(lineDepartments, "departmentsXML");
    	fillReturnedString(lineFunctions, "functionsXML");
    	fillReturnedString(lineLockers, "lockersXML");
    	fillReturnedString(lineEmblemTmps, "emblemTemplatesXML");
    	fillReturnedString(lineWearers, "wearersXML");
    	fillReturnedString(lineCustProds, "customerProductsXML");
    	fillReturnedString(lineCustContracts, "customerContractsXML");
    }
}
