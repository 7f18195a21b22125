/*
 * Handles a web-service request that adds, updates or retrieves general price list lines. Each
 * line goes through the same steps. The price list is found from the line's price type and code.
 * The product, size, finishing method and start date are checked and defaulted. In update or
 * retrieve mode, a first switch on price type finds the ID of the existing line from its key
 * columns. A second switch then loads, stores or creates the record for that type: wash, rent,
 * replacement, sales, soil weight, repair, emblem or insurance. The response holds retrieved
 * objects or line IDs and is converted to XML. All lines share one transaction: it is committed
 * only after every line succeeds and rolled back on the first error. In a finally block, the error
 * code and response are handed to the web-service log. Plant settings read once after construction
 * feed the rent checks.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.process.ProcessGeneralPriceListLine;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.GeneralPriceListLineRequest;
import obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.GeneralPriceListLineType;

import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each lookup or injection, so the settings
 * read in initialize belong to the plant that was current when this instance was created.
 */
@Service
@Scope("prototype")
public class InterfaceBOSGeneralPriceListLine extends InterfaceBOSGenericWebSrv {

	
	/**
	 * Integer setting BILL3PRICETYPE for the plant, or 0 if it cannot be read. While it is 0, a
	 * rent line with type of rent 7 is rejected with ABS005.
	 */
	private int sysBill3PriceType;
	/**
	 * Integer setting DEFAULTRENTMETHODGARMENTS, or 0 if it cannot be read. It becomes the type of
	 * rent for a garment product when a rent line sends none, except that the value 3 is turned
	 * into 1.
	 */
	private int sysDefaultRentMethodGarments;
    /**
     * Whether the plant has the INVOICEPERACTIVITY module. Without it, type of rent 8 (per
     * activity) is rejected with ABS005.
     */
    private boolean hasModuleInvoicePerActivity;
    
    /**
     * Runs once after Spring has injected the dependencies, so the inherited session must already
     * hold a business unit with a plant. Both readers take that plant.
     */
    @PostConstruct
    private void initialize() {
        // Settings are read before modules, but the two are independent: each catches and logs its
        // own failure and falls back to a default.
        readSystemSettings(session.getCurrentBusinessUnit().getPlant());
        readModules(session.getCurrentBusinessUnit().getPlant().getCode());
    }
    
    /**
     * Any exception while checking the module is logged and treated as the module being absent, so
     * per-activity rent is then refused rather than the service failing to start.
     */
    private void readModules(String plantCode) {
        try {
            // Module flag for the plant with this code, as answered by AppServer.
            hasModuleInvoicePerActivity = AppServer.getInstance().hasModule(plantCode, "INVOICEPERACTIVITY");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module INVOICEPERACTIVITY for plant "+plantCode);
            hasModuleInvoicePerActivity = false;
        }       
    }
    
    /**
     * Reads the two integer settings in separate try blocks, so a failure on the first still lets
     * the second load. Each falls back to 0, and the log text shows "null" when no plant is given.
     */
    private void readSystemSettings(Plant plant) {
        try{
            this.sysBill3PriceType=AppServer.getInstance().getIntSettingValue(plant, "BILL3PRICETYPE");
        }catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL3PRICETYPE for plant " + (plant==null?"null":plant.getCode()));
            this.sysBill3PriceType=0;
        }
        try{
            this.sysDefaultRentMethodGarments=AppServer.getInstance().getIntSettingValue(plant, "DEFAULTRENTMETHODGARMENTS");
        }catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting DEFAULTRENTMETHODGARMENTS for plant " + (plant==null?"null":plant.getCode()));
            this.sysDefaultRentMethodGarments=0;
        }
    }
    
    /**
     * processGeneralPriceListLine executes the logic for general price list lines.
     * controls are performed on the XML data. DAL operations are in a 
     * transaction context. 
     */
    @AbsTransactional(doCommit=true)
	public String processGeneralPriceListLine(GeneralPriceListLineRequest generalPriceListLineRequest, ABSServiceHeader header) throws ServerArchipelException {
        
    	// returnCode, codeError and codeAdittion are only handed on in the finally block; they
    	// stay "OK" and empty unless one of the outer catches sets them.
    	String returnCode = "";
    	String codeError = "";
		// Collects one entry per line: the loaded price object in retrieve mode, or the line ID as
		// a boxed long in add and update mode. The list goes to convertToXML after the loop.
		ArrayList responseArray = new ArrayList();
		String codeAdittion = "";
		String response = "";
		// ID of the general price list of the current line. It is found from the line's price type
		// and list code and reused as a key in every lookup and stored record below.
		long generalPriceListID = -1;
		// Reset to -1 for each line and passed to the mode checks, so a line's checks never see
		// the ID of the previous line.
		long generalPriceListLineID = -1;
		// Taken once per request, so every line without StartDate gets the same timestamp.
		Date currentDate = null;
        
        // If reIssue returns a non-null string, the method returns it before any line is read. The
        // finally block still runs for that return, logging with the still-empty response.
        String reissueCode = null;
        
		try{ 
			
			// Set before any check, so only a catch below can turn the result into "ERROR".
			returnCode = "OK";
			
			//check if the web service is disable
            initializeWebServiceForUsage(hasWS_PRICELISTS, "WS_PRICELISTS");
            
            
            //check reIssue
            if ((reissueCode = reIssue(header)) != null) 
                return reissueCode;
            
			// A java.sql.Date built from the current milliseconds, so it also carries the time of
			// day. That matters because STARTDATE is a lookup key.
			currentDate = new Date(System.currentTimeMillis());
			
			/**
			 * initialization
			 * instances for product, sizeDefinition and finishingMethod
			 */
			Product product = null; 
			// The product, size and finishing method are declared outside the loop and never reset
			// per line. A line that skips one of these validations keeps the value set by an
			// earlier line.
			SizeDefinition size = null;
			FinishingMethod finishingMethod = null;
			// Start date of the current line. It comes from StartDate or the current date, and may
			// later be replaced by ChangeStartDate before it is stored.
			Date gpllStartDate = null;

			// Lines are handled in request order. The first exception leaves the loop, and the
			// outer catch then rolls back every line already written in this request.
			for(Iterator generalPriceListLinesIterator = generalPriceListLineRequest.getGeneralPriceListLine().iterator();generalPriceListLinesIterator.hasNext();){
				
				GeneralPriceListLineType generalPriceListLineType = (GeneralPriceListLineType)generalPriceListLinesIterator.next();
				generalPriceListLineID = -1;
				
				/**
				 * test if exist the PriceType - ABS005
				 */
                if (generalPriceListLineType.getPriceType().intValue() < 1 || generalPriceListLineType.getPriceType().intValue() > 9 || generalPriceListLineType.getPriceType().intValue() == 8)
                    throw new ABSWebServiceException("ABS005","","");
                
                /**
                 * get PriceList ID by PriceListCode
                 */
				try {
                    // Finds the list by the two key columns PRICETYPE and CODE; the count argument
                    // matches the two names given. Any failure, including no matching list, is
                    // reported as GPL003.
                    generalPriceListID = HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", 
                            2, new String[]{"PRICETYPE", "CODE"}, 
                            new Object[]{generalPriceListLineType.getPriceType(), generalPriceListLineType.getPriceListCode()});
                }catch(Exception e){
                    // When levelLog is 2 the cause is not logged, but the web-service error code
                    // is thrown either way. The same pattern repeats for the lookups below.
                    if(levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                    throw new ABSWebServiceException("GPL003","","");
                }
				
				/**
                 * status validations, if is active or not.
                 * - for add and update 
                 */
                if (isUpdateMode(header, generalPriceListLineID) || isAddMode(header, generalPriceListLineID)) {
                    // Only adding and updating need the list to be active; retrieve mode reads
                    // lines of an inactive list as well. An inactive list gives GPL004.
                    GeneralPriceList gpl = new GeneralPriceList(generalPriceListID);
                    pdGeneralPriceList.load(gpl);

                    // check if is active
                    if(!gpl.isActive()) {
                        throw new ABSWebServiceException("GPL004", "", "");
                    }
                }
				
			    /**
				 * test if Product attribute is filled, - ABS007
				 */
                if (generalPriceListLineType.getPriceType().intValue() == 1 || generalPriceListLineType.getPriceType().intValue() == 2 || 
                    generalPriceListLineType.getPriceType().intValue() == 3 || generalPriceListLineType.getPriceType().intValue() == 4 ||
                    generalPriceListLineType.getPriceType().intValue() == 7 || generalPriceListLineType.getPriceType().intValue() == 9) {
                    // Price types 1, 2, 3, 4, 7 and 9 are tied to a product, so a missing or empty
                    // ProductCode is ABS007 with "Product".
                    if (generalPriceListLineType.getProductCode() == null || generalPriceListLineType.getProductCode().equals(""))
                        throw new ABSWebServiceException("ABS007","","Product");
                    /**
                     * validate the product Code.
                     */
                    product = validateProduct(generalPriceListLineType.getProductCode());
                    // test the type of merchandise
                    if ((generalPriceListLineType.getPriceType().intValue() == 1 || generalPriceListLineType.getPriceType().intValue() == 2
                            || generalPriceListLineType.getPriceType().intValue() == 3) && product.getTypeOfMerchandise() == 3){
                        // The merchandise type must fit the price type. Wash, rent and replacement
                        // refuse type 3, emblem needs 4, and insurance needs 2. For example, price
                        // type 7 with a product of merchandise type 2 fails with PRD001.
                        throw new ABSWebServiceException("PRD001", null, "Product is a DISPONSIBLE product!");
                    }
                    if (generalPriceListLineType.getPriceType().intValue() == 7 && product.getTypeOfMerchandise() != 4)
                        throw new ABSWebServiceException("PRD001", null, "Product is not a EMBLEM product!");
                    if (generalPriceListLineType.getPriceType().intValue() == 9 && product.getTypeOfMerchandise() != 2)
                        throw new ABSWebServiceException("PRD001", null, "Product is not a GARMENT product!");
                }
				
				/**
                 * test if SizeDefinitionCode is filled, - ABS007
				 */
                if(generalPriceListLineType.getPriceType().intValue()==7) {
	                // Emblem lines must name a concrete size: a missing or empty code is ABS007,
	                // and the wildcard "*" is PRD002. The wildcard default below does not apply to
	                // type 7.
	                if(generalPriceListLineType.getSizeDefinitionCode()==null || generalPriceListLineType.getSizeDefinitionCode().equals("")) {
	                    throw new ABSWebServiceException("ABS007","","SizeDefinition");
	                }
	                if(generalPriceListLineType.getSizeDefinitionCode().equals("*")) {
	                    throw new ABSWebServiceException("PRD002","","");
	                }
                }
				
                // Records that the size was defaulted to "*", so that validateSizeDefinition
                // reports a missing field (ABS007) instead of an unknown size (PRD002) when the
                // product has no "*" size.
                boolean sizeEmptyAndMandatory=false;
				if ((generalPriceListLineType.getPriceType().intValue() == 1 || generalPriceListLineType.getPriceType().intValue() == 2 || 
						generalPriceListLineType.getPriceType().intValue() == 3 || generalPriceListLineType.getPriceType().intValue() == 4 || 
						generalPriceListLineType.getPriceType().intValue() == 9) && (generalPriceListLineType.getSizeDefinitionCode() == null 
						|| generalPriceListLineType.getSizeDefinitionCode().equals(""))){
                	// The default is written back into the request object, so later code,
                	// including the codes copied into retrieved objects, sees "*". For example, a
                	// sales line without a size code is looked up and stored with the "*" size.
                	generalPriceListLineType.setSizeDefinitionCode("*");
                	sizeEmptyAndMandatory=true;
				}
				
                /**
                 * validate the size code.
                 */
				if(product!=null && generalPriceListLineType.getPriceType().intValue() != 5 && generalPriceListLineType.getPriceType().intValue() != 6) {
					// Skipped for types 5 and 6, and while product is still null, that is, before
					// any line has set a product; it then keeps the size from an earlier line.
					size = validateSizeDefinition(generalPriceListLineType.getSizeDefinitionCode(), product.getID(), false,sizeEmptyAndMandatory);
				}
				
				/**
				 * test if FinishingMethodCode is filled, if not - set *
				 */
				if(generalPriceListLineType.getPriceType().intValue() == 1 || generalPriceListLineType.getPriceType().intValue() == 2 || generalPriceListLineType.getPriceType().intValue() == 9){
					// Wash, rent and insurance default a missing finishing method to "*", also
					// written back into the request. validateFinishingMethod uses product.getID();
					// product is always set for these three types, because they are in the product
					// check above.
					if(generalPriceListLineType.getFinishingMethodCode() == null || generalPriceListLineType.getFinishingMethodCode().equals(""))
						generalPriceListLineType.setFinishingMethodCode("*");
				    finishingMethod = validateFinishingMethod(generalPriceListLineType.getFinishingMethodCode(), product.getID(), false);
				}
				
				/**
				 * if start date is filled - set it, else set current date
				 */
				if(generalPriceListLineType.getStartDate() != null){
					// Year, month and day are read without null checks, while hours, minutes,
					// seconds and milliseconds default to 0 when absent. For example, a StartDate
					// with only a date gives midnight of that day.
					int year=generalPriceListLineType.getStartDate().getYear().intValue();
					int month=generalPriceListLineType.getStartDate().getMonth().intValue(); 
					int day=generalPriceListLineType.getStartDate().getDay().intValue();
					int minutes=0;
					int hour=0;
					int seconds=0;
					int miliseconds=0;
					if(generalPriceListLineType.getStartDate().getMinutes() != null)
						minutes=generalPriceListLineType.getStartDate().getMinutes().intValue();
					if(generalPriceListLineType.getStartDate().getHours() != null)
						hour=generalPriceListLineType.getStartDate().getHours().intValue();
					if(generalPriceListLineType.getStartDate().getSeconds() != null)
						seconds=generalPriceListLineType.getStartDate().getSeconds().intValue();
					if(generalPriceListLineType.getStartDate().getMilliseconds() != null)
						miliseconds=generalPriceListLineType.getStartDate().getMilliseconds().intValue();
					// The parts are checked here before ABSUtil.getDate combines them into the
					// start date.
					validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
					gpllStartDate = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
				}else{
					// Without StartDate the line uses the request time, including the time of day.
					// Update and retrieve lookups then match STARTDATE against that value.
					gpllStartDate = currentDate;
				}
						
				/**
				 * test the if requested record exists
				 */
				long weighingCategoryId=-1;
				long repairTypeId = -1;
				// First switch: checks that depend on the price type and, in update or retrieve
				// mode, finds the ID of the existing line from its key columns. A line that cannot
				// be found gives ABS002.
				try{
				switch(generalPriceListLineType.getPriceType().intValue()){
				
				/**
				 * for Wash
				 */
				case 1:
					
				    
					// Outside retrieve mode, WashPriceType defaults to 1 and must be 1, 2 or 4.
					// For example, WashPriceType 3 gives ABS005 with "WashPriceType".
					if(!isRetrieveMode(header, generalPriceListLineID)){
					    if(!generalPriceListLineType.isSetWashPriceType()||generalPriceListLineType.getWashPriceType()==null) {
					        generalPriceListLineType.setWashPriceType(new BigInteger("1"));
                        }
					    // test if exists the washing price type - ABS005
					    if(generalPriceListLineType.getWashPriceType().intValue() != 1 
				                && generalPriceListLineType.getWashPriceType().intValue() != 2 && generalPriceListLineType.getWashPriceType().intValue() != 4){
					    	throw new ABSWebServiceException("ABS005","","WashPriceType");
					    }
					}

					/**
					 * If Update or Retrieve
					 */
				    if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get the GWPID
				    	try{
				    		// Six key columns. The list, product, size and finishing method IDs
				    		// are passed as strings; the start date and wash price type are passed
				    		// as objects. All four reference variables must have been set by the
				    		// validations above.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALWASHPRICE", "GENERALWASHPRICE_ID", 6, 
				   			   new String[] {"GENERALPRICELIST_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "STARTDATE", "PRICETYPE"}, 
				   			   new Object[] {generalPriceListID+"", product.getID()+"", size.getID()+"", finishingMethod.getID()+"", gpllStartDate, generalPriceListLineType.getWashPriceType()});
			   			}catch(Exception e){
			   				if(levelLog != 2) {
			   					ExceptionHandlerServer.handleWithLogOnly(e, "");
			   				}
			   				throw new ABSWebServiceException("ABS002","","");
			   			}
			   		}
				
				break;
				
				/**
				 * Rent
				 */
				case 2:
				    // if is for store it in DB
                   if(!isRetrieveMode(header, generalPriceListLineID)) {
				        // if not contain typeOfRent - set it
				        if(!generalPriceListLineType.isSetTypeOfRent() || generalPriceListLineType.getTypeOfRent() == null)
				            if(product.getTypeOfMerchandise() == 1){ // if type of merchandise is 1
				                // When TypeOfRent is not sent, merchandise type 1 gets 1 and
				                // merchandise type 2 gets the plant default, with 3 mapped to 1.
				                // For example, a default of 5 gives 5, and a default of 3 gives 1.
				                generalPriceListLineType.setTypeOfRent(new BigInteger("1"));
				            }else if(product.getTypeOfMerchandise() == 2){ // if is for Garment
				                // The setting's int value is turned into a BigInteger through its
				                // decimal string.
				                generalPriceListLineType.setTypeOfRent(sysDefaultRentMethodGarments==3?new BigInteger("1"):new BigInteger(sysDefaultRentMethodGarments+""));
				            }
				        // if typeOfRent is 7 and Bill3PriceType is 0 - ABS005
				        if(generalPriceListLineType.getTypeOfRent().intValue() == 7 && sysBill3PriceType == 0)
				            throw new ABSWebServiceException("ABS005","","");
				        // if typeOfRent is per Activity and the module INVOICEPERACTIVITY is not active - ABS005
				        if(!hasModuleInvoicePerActivity && generalPriceListLineType.getTypeOfRent().intValue() == 8)
				            throw new ABSWebServiceException("ABS005","","");
				        // if not exists the typeOfRent - ABS005
				        if (generalPriceListLineType.getTypeOfRent().intValue() < 1 || generalPriceListLineType.getTypeOfRent().intValue() > 8)
				            throw new ABSWebServiceException("ABS005","","");
				        // if not contain ChangesPerWeek and is for per Changes - set it
				        if(generalPriceListLineType.getTypeOfRent().intValue() == 2){
				            // Type of rent 2 defaults ChangesPerWeek to 5 when it is not sent.
				            if(!generalPriceListLineType.isSetChangesPerWeek() || generalPriceListLineType.getChangesPerWeek() == null)
				                generalPriceListLineType.setChangesPerWeek(new BigInteger("5"));
				            // This range of 1 to 99 is checked again just below with 1 to 53 for
				            // any rent line that has a value. A value of 60 passes here but fails
				            // there, both times with ABS005 "ChangesPerWeek".
				            if(generalPriceListLineType.getChangesPerWeek().intValue() < 1 || generalPriceListLineType.getChangesPerWeek().intValue() > 99)
				                throw new ABSWebServiceException("ABS005","","ChangesPerWeek");
				        }	        
				        // if not contain ChangesPerWeek and typeOfRent is 4 - set it
				        if(generalPriceListLineType.getTypeOfRent().intValue() == 4 && (!generalPriceListLineType.isSetChangesPerWeek() || generalPriceListLineType.getChangesPerWeek() == null))
				            generalPriceListLineType.setChangesPerWeek(new BigInteger("1"));
					    // test the ChangesPerWeek range
	                    if(generalPriceListLineType.getChangesPerWeek() != null && (generalPriceListLineType.getChangesPerWeek().intValue() < 1 || generalPriceListLineType.getChangesPerWeek().intValue() > 53))
				            throw new ABSWebServiceException("ABS005","","ChangesPerWeek");
	                    // if is for per Activity - test the Frequency - 10, 40, 110
	                    if(generalPriceListLineType.getTypeOfRent().intValue() == 8 && (generalPriceListLineType.getFrequency().intValue() != 10
	                            && generalPriceListLineType.getFrequency().intValue() != 40 && generalPriceListLineType.getFrequency().intValue() != 110))
	                        throw new ABSWebServiceException("ABS005","","");
				    }
                   /* If Update or Retrieve */
                   if (isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)) {
				    	// get GRPID by unique index 
				    	try {
				    	    // Seven key columns, adding TYPEOFRENT and CHANGESPERWEEK. In retrieve
				    	    // mode the defaults above are skipped, so these two key values come
				    	    // straight from the request as sent.
				    	    generalPriceListLineID = HelperService.getIDByCode("GENERALRENTPRICE", "GENERALRENTPRICE_ID", 7, 
	                                new String[] {"GENERALPRICELIST_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "STARTDATE", "TYPEOFRENT", "CHANGESPERWEEK"}, 
	                                new Object[] {generalPriceListID+"", product.getID()+"", size.getID()+"", finishingMethod.getID()+"", gpllStartDate, generalPriceListLineType.getTypeOfRent(), generalPriceListLineType.getChangesPerWeek()});
					    	
		   				}catch(Exception e){
		   					if(levelLog != 2) {
		   						ExceptionHandlerServer.handleWithLogOnly(e, "");
		   					}
		   					throw new ABSWebServiceException("ABS002","","");
		   				}
				    }
				break;
				
				/**
				 * Replacement
				 */
				case 3:
					
					/**
					 * If Update or Retrieve
					 */
				    if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get the GRPID
				    	try{
				    		// Replacement lines are keyed on list, product, size and start date
				    		// only; there is no finishing method.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALREPLACEMENTPRICE", "GENERALREPLACEMENTPRICE_ID", 
				   			   4, new String[] {"GENERALPRICELIST_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "STARTDATE"}, new Object[] {generalPriceListID+"", product.getID()+"", size.getID()+"", gpllStartDate});
				    	}catch(Exception e){
				    		if(levelLog != 2) {
				    			ExceptionHandlerServer.handleWithLogOnly(e, "");
				    		}
				    		throw new ABSWebServiceException("ABS002","","");
				    	}
				    	
				    }

				break;
				
				/**
				 * Sales
				 */
				case 4:
					
					/* If Update or Retrieve */
				    if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get the GSLSID
				    	try{
				    		// Sales lines use the same four key columns as replacement, on their
				    		// own table.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALSALESPRICE", "GENERALSALESPRICE_ID", 
				   			   4, new String[] {"GENERALPRICELIST_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "STARTDATE"}, new Object[] {generalPriceListID+"", product.getID()+"", size.getID()+"", gpllStartDate});
				    	}catch(Exception e){
				    		if(levelLog != 2) {
				    			ExceptionHandlerServer.handleWithLogOnly(e, "");
				    		}
				    		throw new ABSWebServiceException("ABS002","","");
				    	}
				    }
				    
				break;
				
				/**
				 * Soil
				 */
				case 5:
					
					/**
					 * If not Retrieve
					 */
					if(!isRetrieveMode(header, generalPriceListLineID)){
					    // If not contain Soil - set it
					    if(!generalPriceListLineType.isSetSoil())
					        generalPriceListLineType.setSoil(true);
					    // Outside retrieve mode, Soil defaults to true and the weighing category
					    // is optional. When a code is sent it is resolved to an ID, and for add or
					    // update the category must be active, or PRD200 is thrown.
					    if(generalPriceListLineType.getWeighingCategoryCode() != null){
					        /**
	                         * get the WeighingCategoryID
	                         */
					        try{
					            // Resolves the category by its CODE column. A failure to resolve
					            // or load it falls to the generic catch and becomes PRD039.
					            weighingCategoryId = HelperService.getIDByCode("WEIGHINGCATEGORY", "CODE", "WEIGHINGCATEGORY_ID", generalPriceListLineType.getWeighingCategoryCode());
					            
					            WeighingCategory wc = new WeighingCategory(weighingCategoryId);
					            // The category is loaded only to read its active flag; the stored
					            // record below references it by ID alone.
					            pdWeighingCategory.load(wc);
					            
					            // test if can be use
					            if((isUpdateMode(header, generalPriceListLineID) || isAddMode(header, generalPriceListLineID)) && !wc.isActive()){
					                throw new ABSWebServiceException("PRD200","","");
					            }
					        }catch(ABSWebServiceException wex){
					            // Rethrown unchanged so that PRD200 is not replaced by PRD039 in
					            // the generic catch below.
					            throw wex;
					        }catch(Exception e){
					            throw new ABSWebServiceException("PRD039","","");
					        }
					    }
					}
					
					/**
					 * If Update or Retrieve
					 */
					if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get the general weight price ID
				    	try{
				    		// The boolean Soil flag is matched as "Y" or "N" in the key.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALWEIGHTPRICE", "GENERALWEIGHTPRICE_ID", 4, 
				    			new String[] {"GENERALPRICELIST_ID", "WEIGHINGCATEGORY_ID", "SOIL", "STARTDATE"}, 
				   				new Object[] {generalPriceListID+"", weighingCategoryId+"", (generalPriceListLineType.isSoil()?"Y":"N"), gpllStartDate});
				    	}catch(Exception e){
				    		if(levelLog != 2) {
				    			ExceptionHandlerServer.handleWithLogOnly(e, "");
				    		}
				    		throw new ABSWebServiceException("ABS002","","");
				    	}
				    }
				break;
				
				/**
				 * repair
				 */
				case 6:
					
					/**
					 * If not Retrieve
					 */
					if(!isRetrieveMode(header, generalPriceListLineID)){
					    // If not contain RepaitCode - error ABS007
					    if(generalPriceListLineType.getRepairTypeCode() == null)
					        throw new ABSWebServiceException("ABS007", "", "RepairType");
					    /**
					     * Get RepairTypeID
					     */
					    try{
					        // Outside retrieve mode a repair type code is required (ABS007
					        // "RepairType"). It must resolve and load, or GPL005 is thrown, and
					        // for add or update it must be active, or GPL006 is thrown.
					        repairTypeId = HelperService.getIDByCode("REPAIRTYPE", "CODE", "REPAIRTYPE_ID", generalPriceListLineType.getRepairTypeCode());
					        // test if can be use
					        RepairType rt = new RepairType(repairTypeId);
		                    pdRepairType.load(rt);
		                    if((isUpdateMode(header, generalPriceListLineID) || isAddMode(header, generalPriceListLineID)) && !rt.isActive()){
		                        throw new ABSWebServiceException("GPL006","","");
		                    }
					    }catch(ABSWebServiceException wex){
					        // Rethrown as is, so GPL006 survives instead of being turned into
					        // GPL005.
					        throw wex;
					    }catch(Exception e){
					        throw new ABSWebServiceException("GPL005","","");
					    }
					}
					
					/**
					 * If Update or Retrieve
					 */
					if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get RPID
				    	try{
				    		// Repair lines are keyed on three columns: list, repair type and start
				    		// date.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALREPAIRPRICE", "GENERALREPAIRPRICE_ID", 3, 
				    			new String[] {"GENERALPRICELIST_ID", "REPAIRTYPE_ID", "STARTDATE"}, 
				   				new Object[] {generalPriceListID+"", repairTypeId+"", gpllStartDate});
				    	}catch(Exception e){
				    		if(levelLog != 2) {
				    			ExceptionHandlerServer.handleWithLogOnly(e, "");
				    		}
				    		throw new ABSWebServiceException("ABS002","","");
				    	}
				    }
					
					/* If contain PricePerMinute for Add */
					if(isAddMode(header, generalPriceListID) && !generalPriceListLineType.isSetPricePerMinute())
						throw new ABSWebServiceException("ABS007", null, "PricePerMinute");					
				    
				// Repair lines are not tied to a product, so the product, size and finishing
				// method set for earlier lines are not used here.
				break;
				
				/**
				 * Emblem
				 */
				case 7:
					
					/**
					 * If Update or Retrieve
					 */
					if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get GEPID
				    	try{
				    		// Emblem lines use the same four key columns as replacement and sales,
				    		// on their own table.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALEMBLEMPRICE", "GENERALEMBLEMPRICE_ID", 
				   			   4, new String[] {"GENERALPRICELIST_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "STARTDATE"}, new Object[] {generalPriceListID+"", product.getID()+"", size.getID()+"", gpllStartDate});
				    	}catch(Exception e){
				    		if(levelLog != 2) {
				    			ExceptionHandlerServer.handleWithLogOnly(e, "");
				    		}
				    		throw new ABSWebServiceException("ABS002","","");
				    	}
				    }
					
				break;
				
				/**
				 * Insurance
				 */
				case 9:
					
					/**
					 * If Update or Retrieve
					 */
					if(isUpdateMode(header, generalPriceListLineID) || isRetrieveMode(header, generalPriceListLineID)){
				    	// get the GIPID
				    	try{
				    		// Insurance lines are keyed on five columns: list, product, size,
				    		// finishing method and start date.
				    		generalPriceListLineID = HelperService.getIDByCode("GENERALINSURANCEPRICE", 
                                    "GENERALINSURANCEPRICE_ID", 
                                    5, 
                                        new String[] {"GENERALPRICELIST_ID", 
                                                      "PRODUCT_ID", 
                                                      "SIZEDEFINITION_ID", 
                                                      "FINISHINGMETHOD_ID", 
                                                      "STARTDATE"}, 
                                        new Object[] {generalPriceListID+"", 
                                                      product.getID()+"", 
                                                      size.getID()+"", 
                                                      finishingMethod.getID()+"", 
                                                      gpllStartDate});
				    	}catch(Exception e){
				    		if(levelLog != 2) {
				    			ExceptionHandlerServer.handleWithLogOnly(e, "");
				    		}
				    		throw new ABSWebServiceException("ABS002","","");
				    	}
				    }
				break;
				}
				
				}catch(Exception ex){
	    			// Logs any exception from the first switch, unless levelLog is 2, then
	    			// rethrows it unchanged. The outer catches decide the returned error code.
	    			if(levelLog != 2) {
	        			ExceptionHandlerServer.handleWithLogOnly(ex, "");
	        		}
					throw ex;
				}
				
				/**
				 * Price is mandatory in add mode
				 */
				if(isAddMode(header, generalPriceListID) && !generalPriceListLineType.isSetPrice()){
					// Price is required only when adding. In update mode a missing Price leaves
					// the loaded record's price in place, because the setters below skip it.
					throw new ABSWebServiceException("ABS007", null, "Price");
				}
                
				/**
				 * Test if can be updated the StarDate with ChangeStartDate
				 */
                if(generalPriceListLineType.getChangeStartDate() != null){
                    // Applied after the key lookups, which used the old StartDate. In update mode
                    // the existing line is therefore found by its old date and stored with the new
                    // one. A null result keeps the old date.
                    Date changeStartDate = InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(generalPriceListLineType.getChangeStartDate());
                    if(changeStartDate != null)
                        gpllStartDate = changeStartDate;
                }
			    				
				/**
				 * typeSwitch
				 */
				switch(generalPriceListLineType.getPriceType().intValue()){
									
				/**
				 * for Wash
				 */
				case 1:
					
					// Second switch, again on price type: it builds the record for the line and
					// either adds it to the response or stores it.
					GeneralWashPrice gwp = null;
					
					/**
					 * Get values for Retrieve
					 */
					if(isRetrieveMode(header, generalPriceListLineID)){
					    // In retrieve mode the record is loaded by the ID found above. The codes
					    // from the request, including any "*" defaults, are then set on its
					    // referenced objects so the response can show codes.
					    gwp = new GeneralWashPrice(generalPriceListLineID);
					    pdGeneralWashPrice.load(gwp);
					    // add info for Get	    
					    gwp.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    gwp.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    gwp.getProduct().setCode(generalPriceListLineType.getProductCode());
					    gwp.getSizeDefinition().setCode(generalPriceListLineType.getSizeDefinitionCode());
					    gwp.getFinishingMethod().setCode(generalPriceListLineType.getFinishingMethodCode());
					    // add to response
					    responseArray.add(gwp);
					}else{
					    
					    // Update loads the stored record first, so fields not set below keep their
					    // stored values. Add starts from an empty object. The key fields are then
					    // overwritten from the validated line in both cases.
					    if(isUpdateMode(header, generalPriceListLineID)){
					        gwp = new GeneralWashPrice(generalPriceListLineID);
					        pdGeneralWashPrice.load(gwp);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        gwp = new GeneralWashPrice();
			            }
					    gwp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    gwp.setProduct(product);
					    gwp.setSizeDefinition(size);
					    gwp.setFinishingMethod(finishingMethod);
					    gwp.setPriceType(generalPriceListLineType.getWashPriceType().intValue());
					    gwp.setStartDate(gpllStartDate);
					    // The price is overwritten only when it was sent. Its numeric value is
					    // narrowed to a float.
					    if(generalPriceListLineType.isSetPrice())
					        gwp.setPrice(generalPriceListLineType.getPrice().floatValue());
					    // Update stores in place. Add creates a record and takes its returned ID,
					    // which is the value later added to the response.
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralWashPrice.store(gwp);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralWashPrice.create(gwp);
                            }
					    }catch(Exception e){
					        // Rolls back at once and maps any persistence error to ABS005 "Error
					        // while storing."; the outer catch then calls rollback as well.
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        throw new ABSWebServiceException("ABS005","","Error while storing.");
					    }
					}
					    
				break;
				
				/**
				 * Rent
				 */
				case 2:
					
					// Rent follows the same retrieve, update and add pattern as wash, with the
					// rent-specific fields added.
					GeneralRentPrice grp = null;
					
					/**
					 * Get values for Retrieve
					 */
					if(isRetrieveMode(header, generalPriceListLineID)){
					    grp = new GeneralRentPrice(generalPriceListLineID);
					    pdGeneralRentPrice.load(grp);
					    // add info for Get
					    grp.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    grp.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    grp.getProduct().setCode(generalPriceListLineType.getProductCode());
					    grp.getSizeDefinition().setCode(generalPriceListLineType.getSizeDefinitionCode());
					    grp.getFinishingMethod().setCode(generalPriceListLineType.getFinishingMethodCode());
					    // add to response
					    responseArray.add(grp);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        grp = new GeneralRentPrice(generalPriceListLineID);
					        pdGeneralRentPrice.load(grp);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        grp = new GeneralRentPrice();
			            }
					    grp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    grp.setProduct(product);
					    grp.setSizeDefinition(size);
					    grp.setFinishingMethod(finishingMethod);					    
					    grp.setTypeOfRent(generalPriceListLineType.getTypeOfRent().intValue());
					    // ChangesPerWeek is stored only for types of rent 2 and 4, and the invoice
					    // frequency only for type 8. Other rent types keep whatever the object
					    // already holds in these fields.
					    if(generalPriceListLineType.getTypeOfRent().intValue() == 2 || generalPriceListLineType.getTypeOfRent().intValue() == 4)
					        grp.setChangesPerWeek(generalPriceListLineType.getChangesPerWeek().intValue());
					    if(generalPriceListLineType.getTypeOfRent().intValue() == 8)
					        grp.setInvoiceFrequencyNumber(generalPriceListLineType.getFrequency().intValue());
					    grp.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        grp.setPrice(generalPriceListLineType.getPrice().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralRentPrice.store(grp);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralRentPrice.create(grp);
                            }
					    }catch(Exception e){
					        // A storing failure for rent rolls back and gives ABS005, the same as
					        // wash.
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        throw new ABSWebServiceException("ABS005","","Error while storing.");
					    }
					}
					    
				break;
				
				/**
				 * Replacement
				 */
				case 3:
					
					// Replacement has no finishing method, so only the list, product, size and
					// start date are set.
					GeneralReplacementPrice greplp = null;
					
					if(isRetrieveMode(header, generalPriceListLineID)){
					    greplp = new GeneralReplacementPrice(generalPriceListLineID);
					    pdGeneralReplacementPrice.load(greplp);
					    // add info for Get
					    greplp.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    greplp.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    greplp.getProduct().setCode(generalPriceListLineType.getProductCode());
					    greplp.getSizeDefinition().setCode(generalPriceListLineType.getSizeDefinitionCode());
					    // add to response
					    responseArray.add(greplp);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        greplp = new GeneralReplacementPrice(generalPriceListLineID);
					        pdGeneralReplacementPrice.load(greplp);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        greplp = new GeneralReplacementPrice();
			            }
					    greplp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    greplp.setProduct(product);
					    greplp.setSizeDefinition(size);
					    greplp.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        greplp.setPrice(generalPriceListLineType.getPrice().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralReplacementPrice.store(greplp);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralReplacementPrice.create(greplp);
                            }
					    }catch(Exception e){
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        // A storing failure for replacement gives ABS005 "Error while
					        // storing."
					        throw new ABSWebServiceException("ABS005","","Error while storing.");
					    }
					}
					
				break;
				
				/**
				 * Sales
				 */
				case 4:
					
					// Sales uses the same fields as replacement, but a storing failure is reported
					// as GPL100.
					GeneralSalesPrice gsp = null;
					
					if(isRetrieveMode(header, generalPriceListLineID)){
					    gsp = new GeneralSalesPrice(generalPriceListLineID);
					    pdGeneralSalesPrice.load(gsp);
					    // add info for Get
					    gsp.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    gsp.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    gsp.getProduct().setCode(generalPriceListLineType.getProductCode());
					    gsp.getSizeDefinition().setCode(generalPriceListLineType.getSizeDefinitionCode());
					    // add to response
					    responseArray.add(gsp);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        gsp = new GeneralSalesPrice(generalPriceListLineID);
					        pdGeneralSalesPrice.load(gsp);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        gsp = new GeneralSalesPrice();
			            }
					    gsp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    gsp.setProduct(product);
					    gsp.setSizeDefinition(size);
					    gsp.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        gsp.setPrice(generalPriceListLineType.getPrice().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralSalesPrice.store(gsp);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralSalesPrice.create(gsp);
                            }
					    }catch(Exception e){
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        throw new ABSWebServiceException("GPL100","","");
					    }
					}
					
				break;
				
				/**
				 * Soil
				 */
				case 5:
					
					// The soil weight record references its weighing category by ID only. That ID
					// is -1 when the line sent no category code.
					GeneralWeightPrice gweightp = null;
					
					/**
					 * Get values for Retrieve
					 */
					if(isRetrieveMode(header, generalPriceListLineID)){
					    gweightp = new GeneralWeightPrice(generalPriceListLineID);
					    pdGeneralWeightPrice.load(gweightp);
					    // add info for Get
					    gweightp.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    gweightp.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    gweightp.getWeighingCategory().setCode(generalPriceListLineType.getWeighingCategoryCode());
					    // add to response
					    responseArray.add(gweightp);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        gweightp = new GeneralWeightPrice(generalPriceListLineID);
					        pdGeneralWeightPrice.load(gweightp);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        gweightp = new GeneralWeightPrice();
			            }
					    gweightp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    // A new WeighingCategory holding only the ID is enough as the reference
					    // for storing.
					    gweightp.setWeighingCategory(new WeighingCategory(weighingCategoryId));
					    gweightp.setSoil(generalPriceListLineType.isSoil());
					    gweightp.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        gweightp.setPrice(generalPriceListLineType.getPrice().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralWeightPrice.store(gweightp);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralWeightPrice.create(gweightp);
                            }
					    }catch(Exception e){
					        Transaction.rollback();
					        if(levelLog != 2) {
					        	ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        // A storing failure for soil weight is reported as GPL100.
					        throw new ABSWebServiceException("GPL100","","");
					    }
					}
					
				break;
				
				/**
				 * repair
				 */
				case 6:
					
					// The repair record references its repair type by ID and may also carry a
					// price per minute.
					GeneralRepairPrice grepairp = null;
					
					/**
					 * Get values for Retrieve
					 */
					if(isRetrieveMode(header, generalPriceListLineID)){
					    grepairp = new GeneralRepairPrice(generalPriceListLineID);
					    pdGeneralRepairPrice.load(grepairp);
					    // add info for Get
					    grepairp.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    grepairp.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    grepairp.getRepairType().setCode(generalPriceListLineType.getRepairTypeCode());
					    // add to response
					    responseArray.add(grepairp);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        grepairp = new GeneralRepairPrice(generalPriceListLineID);
					        pdGeneralRepairPrice.load(grepairp);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        grepairp = new GeneralRepairPrice(generalPriceListLineID);
			            }
					    grepairp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    grepairp.setRepairType(new RepairType(repairTypeId));
					    grepairp.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        grepairp.setPrice(generalPriceListLineType.getPrice().floatValue());
					    // Set only when sent, for both add and update; only add mode checks that
					    // PricePerMinute was sent.
					    if(generalPriceListLineType.isSetPricePerMinute())
					        grepairp.setPricePerMinute(generalPriceListLineType.getPricePerMinute().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralRepairPrice.store(grepairp);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralRepairPrice.create(grepairp);
                            }
					    }catch(Exception e){
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        throw new ABSWebServiceException("GPL100","","");
					    }
					}
					    
				break;
				
				/**
				 * Emblem
				 */
				case 7:
					
					// The emblem record stores a product and size. In retrieve mode only the list
					// and size codes are copied back, so the product's code is not set on the
					// response object.
					GeneralEmblemPrice gep = null;
					
					/**
					 * Get values for Retrieve
					 */
					if(isRetrieveMode(header, generalPriceListLineID)){
					    gep = new GeneralEmblemPrice(generalPriceListLineID);
					    pdGeneralEmblemPrice.load(gep);
					    // add info for Get
					    gep.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    gep.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    gep.getSizeDefinition().setCode(generalPriceListLineType.getSizeDefinitionCode());
					    // add to response
					    responseArray.add(gep);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        gep = new GeneralEmblemPrice(generalPriceListLineID);
					        pdGeneralEmblemPrice.load(gep);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        gep = new GeneralEmblemPrice(generalPriceListLineID);
			            }
					    gep.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    gep.setProduct(product);
					    gep.setSizeDefinition(size);
					    gep.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        gep.setPrice(generalPriceListLineType.getPrice().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralEmblemPrice.store(gep);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralEmblemPrice.create(gep);
                            }
					    }catch(Exception e){
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        throw new ABSWebServiceException("ABS005","","Error while storing.");
					    }
					}
					    
				break;
				/**
				 * Insurance
				 */
				case 9:
					
					// The insurance record carries the same references as wash: product, size and
					// finishing method.
					GeneralInsurancePrice gip = null;
					
					/**
					 * Get values for Retrieve
					 */
					if(isRetrieveMode(header, generalPriceListLineID)){
					    gip = new GeneralInsurancePrice(generalPriceListLineID);
					    pdGeneralInsurancePrice.load(gip);
					    // add info for Get
					    gip.getGeneralPriceList().setPriceType(generalPriceListLineType.getPriceType().intValue());
					    gip.getGeneralPriceList().setCode(generalPriceListLineType.getPriceListCode());
					    gip.getProduct().setCode(generalPriceListLineType.getProductCode());
                        gip.getSizeDefinition().setCode(generalPriceListLineType.getSizeDefinitionCode());
					    gip.getFinishingMethod().setCode(generalPriceListLineType.getFinishingMethodCode());
					    // add to response
					    responseArray.add(gip);
					}else{
					    if(isUpdateMode(header, generalPriceListLineID)){
					        gip = new GeneralInsurancePrice(generalPriceListLineID);
					        pdGeneralInsurancePrice.load(gip);
					    }
					    if(isAddMode(header, generalPriceListLineID)){
					        gip = new GeneralInsurancePrice();
			            }
					    gip.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					    gip.setProduct(product);
					    gip.setSizeDefinition(size);
					    gip.setFinishingMethod(finishingMethod);
					    gip.setStartDate(gpllStartDate);
					    if(generalPriceListLineType.isSetPrice())
					        gip.setPrice(generalPriceListLineType.getPrice().floatValue());
					    try{
					        /**
					         * in update mode
					         */
					        if(isUpdateMode(header, generalPriceListID)){
					        	pdGeneralInsurancePrice.store(gip);
					        }
					        /**
					         * in add mode
					         */
					        if (isAddMode(header, generalPriceListID)) {
					            generalPriceListLineID = pdGeneralInsurancePrice.create(gip);
                            }
					    }catch(Exception e){
					        Transaction.rollback();
					        if(levelLog != 2) {
					            ExceptionHandlerServer.handleWithLogOnly(e, "");
					        }
					        // A storing failure for insurance gives ABS005 "Error while storing."
					        throw new ABSWebServiceException("ABS005","","Error while storing.");
					    }
					}
					    
				break;    
				}
						            
				// For add and update lines the line ID is appended: the new ID from create, or the
				// ID found by the lookup. For example, adding three lines yields three IDs in
				// request order.
				if(!isRetrieveMode(header, generalPriceListLineID))
				    responseArray.add(generalPriceListLineID);
				
			}
			
			/**
			 * convert the response to string
			 */
			response = ProcessGeneralPriceListLine.convertToXML(responseArray, isRetrieveMode(header, generalPriceListLineID));
			
			// Commit happens only after every line and the XML conversion have succeeded, so one
			// failing line undoes all lines of the request.
			Transaction.commit();
			
		}catch(ABSWebServiceException webEx){
			// The exception's message is used as the error code (for example GPL003), together
			// with its additional text. The response stays empty when the error came before
			// conversion.
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage(); 
			returnCode = "ERROR";
			
		}catch(Exception ex){
			// Any other exception gets a generic error code and text and is always logged with its
			// message.
			Transaction.rollback();
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !"+"error : "+ex.getMessage());
			
		}finally{
			try{
			    // When web-service logging is on and no response was built, because of an error or
			    // the early reissue return, an empty response XML is made for the log. The mode
			    // check passes -1 as the line ID.
			    if(createWebServiceLog){
			        if(response == null || response.equals(""))
			            response = ProcessGeneralPriceListLine.convertToXML(null, isRetrieveMode(header, -1));
			    }
			}catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, "");	
			}
			try{
				// Each step of the finally block has its own catch, so a logging failure cannot
				// hide the real result or stop the return below.
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
        // After an error this is either the empty string or the empty-response XML built for the
        // log.
        return response;

	}
    
    /**
     * Validate StringValue
     */
    @Override
    protected boolean isNotEmpty(String obj){
        // Only null and "" count as empty; a string of spaces counts as filled.
        if(obj == null || obj.isEmpty())
            return false;
        return true;
    }
    
    /**
     * validate the SizeDefinition code. Test the existence.
     */
    protected SizeDefinition validateSizeDefinition(String sizeCode, long productID, boolean loadInfo,boolean sizeEmptyAndMandatory) throws ABSWebServiceException, ServerArchipelException{
        // Resolves the size code to an ID and checks that the product has that size in the
        // product-size data. It returns a SizeDefinition holding only the ID, loading its details
        // only when loadInfo is true. The flag sizeEmptyAndMandatory makes both failures ABS007
        // "SizeDefinition" instead of PRD002 with details.
        SizeDefinition size = null;
        try{
            /**
             * get the size ID
             */
            long sizeID=-1;
            try{
            	// A code with no matching row comes back as ExhaustedResultSetException. It is
            	// mapped to -1 so that it shares the not-found path below.
            	sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
            }catch(ExhaustedResultSetException erse){
            	sizeID=-1;
            }
            // Any ID of 0 or less counts as not found. For example, a defaulted "*" code with no
            // "*" size gives ABS007, while an unknown size that was sent gives PRD002 with the
            // code in the text.
            if(sizeID<=0){
                if(sizeEmptyAndMandatory){
                    throw new ABSWebServiceException("ABS007", null, "SizeDefinition");
                }else{
                    throw new ABSWebServiceException("PRD002", null, "SizeDefinition not found! Code "+sizeCode);
                }
           }
            /**
             * test the product size
             */
            if(!pdProductSize.existsProductSize(productID, sizeID)){
            	// The size exists but is not linked to this product. The same flag decides between
            	// a missing-field error and PRD002 with the product ID.
            	if(sizeEmptyAndMandatory){
                    throw new ABSWebServiceException("ABS007", null, "SizeDefinition");
                }else{
                    throw new ABSWebServiceException("PRD002", null, "SizeDefinition does not exists in ProductSize table for product ID "+productID);
                }
            }
            /**
             * create the ProductSize object
             */
            size = new SizeDefinition(sizeID);
            if(loadInfo)
                pdSizeDefinition.loadInfo(size);
                
        }catch(ABSWebServiceException wex){
        	// Rethrown unchanged so the specific codes above reach the caller instead of ABS999.
        	throw wex;
        }catch(Exception ex){
            // Other exceptions become ABS999, and are logged unless levelLog is 2.
            if(levelLog != 2  && !(ex instanceof ABSWebServiceException)) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            // ABS999 is thrown without any additional text.
            throw new ABSWebServiceException("ABS999");
        }
        return size;
    }
}
