/*
 * Serves handheld linen assistant and exchange-cart assistant devices. The export methods turn a
 * plant code and a device code into a nested tree: customer, day, route, department, consumption
 * point and product. The import methods turn a device upload back into internet orders, department
 * occupancies, allocations and count-sequence changes. The container methods read a container's
 * stock and turn clean counts into delivery variations and packing notes. Each export, import and
 * container entry point resolves the plant first, and device calls then resolve the device within
 * that plant; failures are reported mostly through the integer status constants. The log field is
 * created only by exportData4, exportData5 and importData4, and the private lookup helpers write
 * to it, so it must exist before they run.
 */
package obvatia.bl.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.CP;
import obvatia.bl.webservice.LinenAssist.CPU;
import obvatia.bl.webservice.LinenAssist.CleanCountStruct;
import obvatia.bl.webservice.LinenAssist.ConsPointUploadParam;
import obvatia.bl.webservice.LinenAssist.ConsumptionPointParam;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.Cust;
import obvatia.bl.webservice.LinenAssist.CustomerParam;
import obvatia.bl.webservice.LinenAssist.DayParam;
import obvatia.bl.webservice.LinenAssist.DayW;
import obvatia.bl.webservice.LinenAssist.DepartmentParam;
import obvatia.bl.webservice.LinenAssist.DepartmentUploadParam;
import obvatia.bl.webservice.LinenAssist.Dept;
import obvatia.bl.webservice.LinenAssist.DeptU;
import obvatia.bl.webservice.LinenAssist.DistributionPointStruct;
import obvatia.bl.webservice.LinenAssist.Download;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.LinenParam;
import obvatia.bl.webservice.LinenAssist.PackingNoteLineStruct;
import obvatia.bl.webservice.LinenAssist.PackingNoteStruct;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import obvatia.bl.webservice.LinenAssist.Prd;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.bl.webservice.LinenAssist.ProductParam;
import obvatia.bl.webservice.LinenAssist.ProductUploadParam;
import obvatia.bl.webservice.LinenAssist.RouteParam;
import obvatia.bl.webservice.LinenAssist.RouteW;
import obvatia.bl.webservice.LinenAssist.StockLevelStruct;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStockCountDevice;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance. The log file, debugLevel and the session
 * captured at construction therefore belong to one caller's use of the bean and are not shared
 * between beans.
 */
@Service
@Scope("prototype")
public class LinenAssistantPDA implements MethodObject{

	/**
	 * Version strings are compared as text with compareTo, not as numbers. The imports pass
	 * FILEVERSION_2 or FILEVERSION_3 to that comparison to decide whether pending internet orders
	 * are processed after an upload.
	 */
	private static final String FILEVERSION_1 = "1.0";
	private static final String FILEVERSION_2 = "2";
	private static final String FILEVERSION_3 = "3";	
	
	
    /**
     * Negative codes are failures of the imports and of order or allocation processing.
     * STATUS_UNEXPECTED is written first by every entry point, so a return caused by a caught
     * exception reports -1 unless a later step changed it.
     */
    public static final int STATUS_UNEXPECTED = -1;
    public static final int STATUS_ORDERSNOTPROCESSED = -4;
    public static final int STATUS_ALLOCATIONNOTPROCESSED = -5;

    /**
     * Codes 0 to 7 are the ordinary results of the export and import methods, checked in the order
     * plant, device, device setup and data.
     */
    public static final int STATUS_OK               = 0;
    public static final int STATUS_INVALIDPLANT     = 1;
    public static final int STATUS_PDACODENOTFOUND  = 2;
    public static final int STATUS_PDANOTSETUP      = 3;
    public static final int STATUS_NODATAFOUND      = 4;
    
    public static final int STATUS_UNSUPPORTEDVERSION = 5;
    public static final int STATUS_ORDERSEXIST        = 6;
    public static final int STATUS_PRODNOTCURRENTBU   = 7;
    
    //get container info
    public static final int STATUS_CONTAINERNOTFOUND     = 2;
    /**
     * The container codes reuse the integers of the device codes, for example 2 for both a missing
     * container and a missing device code. A returned value has to be read with the method that
     * produced it.
     */
    public static final int STATUS_CONTAINERNOTACTIVE    = 3;
    public static final int STATUS_NODISTRPOINT          = 4;
    public static final int STATUS_NOSTOCKEXISTS         = 5;

    /**
     * 6 and 7 overlap with STATUS_ORDERSEXIST and STATUS_PRODNOTCURRENTBU. Only
     * getContainerStockInfo returns these two, for an existing packing note and for a first stock
     * line flagged with this code.
     */
    public static final int STATUS_EXISTPACKINGNOTE      = 6;
    public static final int STATUS_PRODPROCESSID         = 7;
    
	/**
	 * The session current when the instance is built is kept. It supplies the language for the
	 * resource bundle, the locale for stay and status lookups, the plant for settings and, in
	 * processContainerCounts, the business unit that gets replaced before packing notes are
	 * generated.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * These data-access objects are called directly by the methods below. Commits and rollbacks
	 * are done through the static Transaction calls at the points where each method decides its
	 * work is complete.
	 */
	private IPDPlant pdPlant;
	private IPDMobileDevice pdMobileDevice;
	private IPDStockCountDevice pdStockCountDevice;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDInternetOrder pdInternetOrder;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDLanguage pdLanguage;
	private IPDCustomer pdCustomer;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProduct pdProduct;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDContainer pdContainer;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDStockCountSchedule pdStockCountSchedule;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDContainerScan pdContainerScan;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDDay pdDay;
	private IPDStop pdStop;
	private IPDRouteStop pdRouteStop;
	private IPDRouteControl pdRouteControl;
	
	/**
	 * null until exportData4, exportData5 or importData4 creates it, and closed again in their
	 * finally blocks. getPlant, getMobileDevice, isValidPlantCode, isValidMobileCode,
	 * createInternetOrder, createInternetOrderLines and processAllocation all write to it. Calling
	 * them outside those methods therefore needs a log file set first.
	 */
	protected LALogFile log = null;
	
	protected ABSResourceBundle res;
	/**
	 * Set by importData4 from the plant's DEBUG_LEVEL setting. A value of 6 or more makes
	 * allocation results write a detail line per product.
	 */
	protected int debugLevel = 0;
	
	/**
	 * billingService finds a stop for a route control when a packing note is built directly.
	 * stockCountingService processes the uploaded internet orders after an import when the device
	 * asks for confirmation.
	 */
	private BillingService billingService;
	private StockCountingService stockCountingService;
	
	public LinenAssistantPDA() throws ServerArchipelException{
		// The bundle locale combines the session language code in lower case with the country of
		// the JVM default locale.
		res = ABSResourceBundle.getBundle(
				"RouteAssistantWebServices_Res",
				new Locale(session.getCurrentLanguage().getCode().toLowerCase(),Locale.getDefault().getCountry()));
	}
	
	/**
	 * Builds the version-3 download tree for one device. Validation runs in this order: plant,
	 * device in that plant, linen-assistant flag, then the device's customer rows. The first
	 * failure returns STATUS_INVALIDPLANT, STATUS_PDACODENOTFOUND, STATUS_PDANOTSETUP or
	 * STATUS_NODATAFOUND. A data-access exception at any level returns at once with the status
	 * still STATUS_UNEXPECTED, possibly with a partly filled tree. STATUS_OK is set only when the
	 * whole walk finishes.
	 */
	public LinenAssistantDownload exportData3(String plantCode, String pdaCode, String version) throws ServerArchipelException{
	    LinenAssistantDownload returnValue = new LinenAssistantDownload();
	    try{
	        returnValue.setStatusCode(STATUS_UNEXPECTED);
            boolean ok = true;
            SelectionCriteria sc = new SelectionCriteria();
            ArrayList plants = null;
            // A null or empty plant code fails without a query. A code matching several plants
            // uses the first one returned.
            if (plantCode==null || plantCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("code",1, plantCode, 9);
                    plants = pdPlant.getCollection(sc);
                    // A null or empty query result is treated like an empty code and leads to
                    // STATUS_INVALIDPLANT below.
                    if (plants == null || plants.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    // A query exception returns before the plant status is set, so the caller sees
                    // STATUS_UNEXPECTED rather than STATUS_INVALIDPLANT.
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_INVALIDPLANT);
                return returnValue;
            }
            // plants is non-null and non-empty here, because any other outcome has already
            // returned.
            Plant plant = (Plant)plants.get(0);
            plants = null;
            ok = true;

            ArrayList mobileDevices = null;
            if (pdaCode==null || pdaCode.length()==0){
                ok = false;
            }else{
                try{
                    // The same SelectionCriteria is reused, so resetConditions drops the
                    // plant-code condition first. The device is then matched by plant ID and
                    // device code together; the same code under another plant does not match.
                    sc.resetConditions();
                    sc.addCondition("plant",1, plant.getID(), 9);
                    sc.addCondition("code",1, pdaCode, 9);
                    mobileDevices = pdMobileDevice.getCollection(sc);
                    if (mobileDevices == null || mobileDevices.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_PDACODENOTFOUND);
                return returnValue;
            }
            MobileDevice mobileDevice = (MobileDevice)mobileDevices.get(0);
            mobileDevices = null;
            // A device that exists but is not flagged as a linen assistant is refused before any
            // customer data is read.
            if (!mobileDevice.isLinenAssistant()){
                returnValue.setStatusCode(STATUS_PDANOTSETUP);
                return returnValue;
            }
            ok = true;
            
            ArrayList stockCountDevices = null;
            try{        
                // getCustomers returns StockCountDevice rows. The loop below reaches each customer
                // through the row's stock count schedule.
                stockCountDevices = pdStockCountDevice.getCustomers(mobileDevice.getID());
                if (stockCountDevices == null || stockCountDevices.size()==0){
                    ok = false;
                }
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                return returnValue;
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_NODATAFOUND);
                return returnValue;
            }
            
            // The Download is attached to the response before it is filled. A later early return
            // therefore still sends the plant fields and whatever customers were added by then.
            Download ret = new Download();
            returnValue.setLinen(ret);
            
            ret.setFileVersion(version);
            ret.setPlantName(plant.getName());
            ret.setPlantNumber(plant.getCode());
            // getString turns a missing street line into an empty string. An address without a
            // second line ends in a trailing space rather than the text null.
            ret.setPlantAddress(getString(plant.getAddress().getStreet()) + " " + getString(plant.getAddress().getStreet2()));
            ret.setPlantCity(plant.getAddress().getCity());
            ret.setPlantState(getString(plant.getAddress().getState()));
            ret.setPlantZip(plant.getAddress().getZipCode());

            ArrayList customers = new ArrayList();
            // saveCust holds the ID of the customer emitted last. A row is skipped only when its
            // customer equals the previous row's customer, so rows of one customer merge into one
            // entry only when they arrive next to each other.
            long saveCust = 0;
            
            for (int i=0;i<stockCountDevices.size(); i++){
                StockCountDevice stockCountDevice = (StockCountDevice) stockCountDevices.get(i);
                Customer customer = stockCountDevice.getStockCountSchedule().getCustomer();
                Cust cp = null;
                if (saveCust != customer.getID()){
                    cp = new Cust();
                    customers.add(cp);
                    cp.setcustID(customer.getID());
                    cp.setcustName(customer.getName());
                    cp.setcustNr(customer.getNumber());
                    // Customer flags are sent as Y or N strings: whether occupancy is imported
                    // from the device and whether negative stock counts are allowed.
                    cp.setOcc(customer.isImportOccupancyHHT()?"Y":"N");
                    cp.setNegStck(customer.isAllowNegativeStockCount()?"Y":"N");
                                        
                    saveCust = customer.getID();
                    // Descriptions are requested in the customer's language only when that
                    // language is marked for translating descriptions. Otherwise -1 is passed in
                    // place of the customer language, and the plant language ID is always passed
                    // next to it.
                    long customerLanguageID = customer.getLanguage().getID();
                    // loadInfo fills the language object, so the translation flag tested on the
                    // next line reflects stored data.
                    pdLanguage.loadInfo(customer.getLanguage());
                    if (!customer.getLanguage().isTranslateDescription()){
                        customerLanguageID = -1;
                    }
                    ok = true;
                    ArrayList daysArray = null;
                    try{        
                        // Days are requested per device and customer. A customer without days is
                        // removed below, while a query error ends the whole export with
                        // STATUS_UNEXPECTED.
                        daysArray = pdStockCountDevice.getDays(mobileDevice.getID(),customer.getID(),customerLanguageID,plant.getLanguage().getID());
                        if (daysArray == null || daysArray.size()==0){
                            ok = false;
                        }
                    }catch(Exception ex){
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        return returnValue;
                    }
                    // Each level below follows one pattern. The wrapper is appended before its
                    // children are gathered, and it is removed again with remove(size-1) when it
                    // ends up with no children. At that moment it is always the last element of
                    // its list, so exactly the wrapper just built is dropped. Empty customers,
                    // days, routes, departments and points never reach the device.
                    if (ok){                
                        ArrayList days = new ArrayList();
                        for (int d=0; d<daysArray.size(); d++){
                            Day day = (Day)daysArray.get(d);
                            DayW dp = new DayW();
                            days.add(dp);
                            dp.setDayID(day.getID());
                            dp.setDayNr(day.getDayNumber());
                            // Only the first description of the day is used. A null description
                            // list yields an empty day text.
                            DescriptionObject descObj = day.getAllDescriptions()==null?null:day.getAllDescriptions().get(0);
                            if(descObj == null)
                                dp.setDayDesc("");
                            else
                                dp.setDayDesc(descObj.getDescription());
                            
                            ok = true;
                            ArrayList routesArray = null;
                            try{        
                                // Routes are the device's stock count schedules for this customer
                                // and day; a day without routes is removed further down.
                                routesArray = pdStockCountDevice.getRoutes(mobileDevice.getID(),customer.getID(),day.getID());
                                if (routesArray == null || routesArray.size()==0){
                                    ok = false;
                                }
                            }catch(Exception ex){
                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                return returnValue;
                            }
                            if (ok){                
                                ArrayList routes = new ArrayList();
                                for (int r=0; r<routesArray.size(); r++){
                                    // Each route is a StockCountSchedule, and its ID, code and
                                    // description are copied to the device as they are.
                                    StockCountSchedule route = (StockCountSchedule)routesArray.get(r);                  
                                    RouteW routeParam = new RouteW();
                                    routes.add(routeParam);
                                    routeParam.setRouteID(route.getID());
                                    routeParam.setRouteC(route.getCode());
                                    routeParam.setRouteD(route.getDescription());
        
                                    ok = true;
                                    ArrayList deptArray = null;
                                    try{        
                                        // Departments are read per route, and every department is
                                        // then queried again for its own distribution points.
                                        deptArray = pdStockCountDevice.getDepartments(route.getID());
                                        if (deptArray == null || deptArray.size()==0){
                                            ok = false;
                                        }
                                    }catch(Exception ex){
                                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                        return returnValue;
                                    }
                                    if (ok){                
                                        ArrayList departments = new ArrayList();
                                        for (int dept=0; dept<deptArray.size(); dept++){
                                            Department department = (Department)deptArray.get(dept);                    
                                            Dept deptParam = new Dept();
                                            departments.add(deptParam);
                                            deptParam.setDeptID(department.getID());
                                            deptParam.setDeptName(department.getDescription());
                                            deptParam.setDeptNr(department.getNumber());
                                            // Department occupancy is sent along. The imports
                                            // write the uploaded value back when the customer has
                                            // the occupancy import flag.
                                            deptParam.setOcc(department.getOccupancy());
                                            
                                            ArrayList distributionPointArray = null;
                                            try{        
                                                // A department without distribution points is
                                                // removed from the list at once, and continue moves
                                                // to the next department without further queries.
                                                distributionPointArray = pdDistributionPoint.loadAll(department.getID(),true);
                                                if (distributionPointArray == null || distributionPointArray.size()==0){
                                                    departments.remove(departments.size()-1);
                                                    continue;
                                                }
                                            }catch(Exception ex){
                                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                                return returnValue;
                                            }
                                            // Points are sorted in place, ascending by
                                            // distribution point number, so the device receives
                                            // them in that order.
                                            Collections.sort(distributionPointArray,new ComparatorDistributionPoints());
                                            
                                            ArrayList distributionPoints = new ArrayList();
                                            for (int x=0; x<distributionPointArray.size(); x++){
                                                DistributionPoint distributionPoint = (DistributionPoint)distributionPointArray.get(x);                                    
                                                CP cpParam = new CP();
                                                distributionPoints.add(cpParam);
                                                cpParam.setcpID(distributionPoint.getID());
                                                cpParam.setcpNr(distributionPoint.getDistributionPointNumber());
                                                cpParam.setcpName(distributionPoint.getDescription());

                                                ArrayList pldpArray = null;
                                                try{        
                                                    // The product query takes the customer, the point,
                                                    // the day and both language IDs. Its result
                                                    // alternates a ProductListPerDistributionPoint with
                                                    // the Double norm stock of that entry.
                                                    pldpArray = pdStockCountDevice.getDistributionPoints(cp.getcustID(),cpParam.getcpID(),dp.getDayID(),customerLanguageID,plant.getLanguage().getID());
                                                    if (pldpArray == null || pldpArray.size()==0){
                                                        distributionPoints.remove(distributionPoints.size()-1);
                                                        continue;
                                                    }
                                                }catch(Exception ex){
                                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                                    return returnValue;
                                                }
                                                
                                                ArrayList products = new ArrayList();
                                                // The step of 2 walks the alternating pairs: index y
                                                // holds the product list entry and y+1 its norm
                                                // stock. Example: six elements give three products
                                                // read at 0, 2 and 4, with norm stocks at 1, 3 and
                                                // 5.
                                                for (int y=0; y<pldpArray.size(); y+=2){
                                                    ProductListPerDistributionPoint plpd = (ProductListPerDistributionPoint)pldpArray.get(y);
                                                    Prd productParam = new Prd();
                                                    products.add(productParam);
                                                    productParam.setI(plpd.getID());
                                                    productParam.setC(plpd.getProduct().getCode());
                                                    // Product, size and finishing method descriptions
                                                    // take the last entry of each description list. The
                                                    // order in which those lists were filled therefore
                                                    // decides which language appears.
                                                    productParam.setD(plpd.getProduct().getAllDescriptions().get(plpd.getProduct().getAllDescriptions().size()-1).getDescription());
                                                    productParam.setS(plpd.getSizeDefinition().getAllDescriptions().get(plpd.getSizeDefinition().getAllDescriptions().size()-1).getDescription());
                                                    productParam.setF(plpd.getFinishingMethod().getAllDescriptions().get(plpd.getFinishingMethod().getAllDescriptions().size()-1).getDescription());
                                                    // Ordering method 1 is sent as N; any other value is
                                                    // sent as Y.
                                                    productParam.setO(plpd.getOrderingMethod()==1?"N":"Y");
                                                    // The odd element is cast to Double and holds the
                                                    // norm stock of the product list entry read just
                                                    // before it.
                                                    Double normStockQty = (Double)pldpArray.get(y+1);
                                                    productParam.setN(normStockQty);
                                                }
                                                // A point whose pairs produced no products is
                                                // removed, the same pruning rule as on every level
                                                // above.
                                                if(products.size() != 0)
                                                    cpParam.setPrds(products);
                                                else
                                                    distributionPoints.remove(distributionPoints.size()-1);
                                                // Clearing and nulling the working lists only
                                                // releases them before the next point; the output
                                                // tree keeps its own lists.
                                                pldpArray.clear();
                                                pldpArray = null;
                                                products = null;
                                                cpParam = null;
                                                distributionPoint = null;
                                            }
                                            // A department whose points all ended empty is removed
                                            // in the same way, one level up.
                                            if(distributionPoints.size() != 0)
                                                deptParam.setcps(distributionPoints);
                                            else
                                                departments.remove(departments.size()-1);
                                            distributionPointArray.clear();
                                            distributionPointArray = null;
                                            distributionPoints = null;
                                            deptParam = null;
                                            department = null;
                                        }
                                        if(departments.size() != 0)
                                            routeParam.setDepts(departments);
                                        else
                                            routes.remove(routes.size()-1);
                                        deptArray.clear();
                                        deptArray = null;
                                        departments = null;
                                        routeParam = null;
                                    }else
                                        routes.remove(routes.size()-1);
                                }
                                if(routes.size() != 0)
                                    dp.setRoutesArray(routes);
                                else
                                    days.remove(days.size()-1);
                                routesArray.clear();
                                routesArray = null;
                                routes = null;
                                dp = null;
                            }else
                                days.remove(days.size()-1);
                        }
                        if(days.size() != 0)
                            cp.setDaysArray(days);
                        else
                            customers.remove(customers.size()-1);
                        daysArray.clear();
                        daysArray = null;
                        cp = null;
                        days = null;
                    }else
                        customers.remove(customers.size()-1);
                }
            }
            // With no surviving customer the tree simply carries no customer array, and the status
            // below is STATUS_OK all the same.
            if(customers.size() != 0)
                ret.setCustsArray(customers);
            
            stockCountDevices.clear();
            stockCountDevices = null;
            customers = null;
            returnValue.setStatusCode(STATUS_OK);
	        
	    } catch (Exception ex) {
	        // An unexpected error is logged, and the response goes back with the status last set,
	        // normally STATUS_UNEXPECTED.
	        ExceptionHandlerServer.handleWithLogOnly(ex, "Error exporting data to PDA!");
	    }
	    return returnValue;
	}
    
	/**
	 * Builds the version-4 download. It matches exportData3 step for step with three additions: a
	 * log file per call, an allocation flag on each customer, and a holiday usage factor on each
	 * product. The log is opened before the try block and closed in finally, so every return path
	 * closes it, including the validation failures.
	 */
	public LinenAssistantDownload exportData4(String plantCode, String pdaCode, String version) throws ServerArchipelException{

		LinenAssistantDownload returnValue = new LinenAssistantDownload();
		// The log file is created from the plant and device codes with the Export_ prefix and kept
		// in the instance field. Helpers called during this export write into the same file.
		log = new LALogFile(plantCode, pdaCode ,"Export_","Start export data Linen Assistant");
	    try{
	        returnValue.setStatusCode(STATUS_UNEXPECTED);
            boolean ok = true;
            SelectionCriteria sc = new SelectionCriteria();
            ArrayList plants = null;
            if (plantCode==null || plantCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("code",1, plantCode, 9);
                    plants = pdPlant.getCollection(sc);
                    if (plants == null || plants.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_INVALIDPLANT);
                return returnValue;
            }
            Plant plant = (Plant)plants.get(0);
            // Only a successful plant lookup is logged; lookup failures go to
            // ExceptionHandlerServer.
            log.write("Plant code found " + plantCode);
            plants = null;
            ok = true;
            ArrayList mobileDevices = null;
            if (pdaCode==null || pdaCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("plant",1, plant.getID(), 9);
                    sc.addCondition("code",1, pdaCode, 9);
                    mobileDevices = pdMobileDevice.getCollection(sc);
                    if (mobileDevices == null || mobileDevices.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    // This line is written only when the device query throws. A device that is
                    // simply not found returns STATUS_PDACODENOTFOUND below without a log entry.
                    log.write("Mobile code not found " + pdaCode);
                    return returnValue;
                }
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_PDACODENOTFOUND);
                return returnValue;
            }
            MobileDevice mobileDevice = (MobileDevice)mobileDevices.get(0);
            mobileDevices = null;
            if (!mobileDevice.isLinenAssistant()){
                returnValue.setStatusCode(STATUS_PDANOTSETUP);
                return returnValue;
            }
            log.write("Mobile code found " + pdaCode);
            log.write("Export customers ");
            ok = true;
            
            ArrayList stockCountDevices = null;
            try{        
                stockCountDevices = pdStockCountDevice.getCustomers(mobileDevice.getID());
                if (stockCountDevices == null || stockCountDevices.size()==0){
                    ok = false;
                }
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                log.write("Customers not found per mobile device");
                return returnValue;
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_NODATAFOUND);
                return returnValue;
            }
            
            Download ret = new Download();
            returnValue.setLinen(ret);
            
            ret.setFileVersion(version);
            ret.setPlantName(plant.getName());
            ret.setPlantNumber(plant.getCode());
            ret.setPlantAddress(getString(plant.getAddress().getStreet()) + " " + getString(plant.getAddress().getStreet2()));
            ret.setPlantCity(plant.getAddress().getCity());
            ret.setPlantState(getString(plant.getAddress().getState()));
            ret.setPlantZip(plant.getAddress().getZipCode());

            ArrayList customers = new ArrayList();
            long saveCust = 0;
            
            for (int i=0;i<stockCountDevices.size(); i++){
                StockCountDevice stockCountDevice = (StockCountDevice) stockCountDevices.get(i);
                Customer customer = stockCountDevice.getStockCountSchedule().getCustomer();
                Cust cp = null;
                if (saveCust != customer.getID()){
                    cp = new Cust();
                    customers.add(cp);
                    cp.setcustID(customer.getID());
                    cp.setcustName(customer.getName());
                    cp.setcustNr(customer.getNumber());
                    cp.setOcc(customer.isImportOccupancyHHT()?"Y":"N");
                    cp.setNegStck(customer.isAllowNegativeStockCount()?"Y":"N");
                    // Customers whose allocation method is 2 are flagged Y for allocation; every
                    // other method gives N.
                    cp.setAllocYN((customer.getAllocationMethod() == 2)?"Y":"N");
                                        
                    saveCust = customer.getID();
                    long customerLanguageID = customer.getLanguage().getID();
                    pdLanguage.loadInfo(customer.getLanguage());
                    if (!customer.getLanguage().isTranslateDescription()){
                        customerLanguageID = -1;
                    }
                    
                    ok = true;
                    ArrayList daysArray = null;
                    try{        
                        daysArray = pdStockCountDevice.getDays(mobileDevice.getID(),customer.getID(),customerLanguageID,plant.getLanguage().getID());
                        if (daysArray == null || daysArray.size()==0){
                            ok = false;
                        }
                    }catch(Exception ex){
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        // A failing days query writes the exception into the log file and ends the
                        // export with STATUS_UNEXPECTED.
                        log.write(ex,"Export pdStockCountDevice.getDays Error ");
                        return returnValue;
                    }
                    if (ok){                
                        log.write("Export Days for customer " + customer.getNumber());
                        ArrayList days = new ArrayList();
                        for (int d=0; d<daysArray.size(); d++){
                            Day day = (Day)daysArray.get(d);
                            DayW dp = new DayW();
                            days.add(dp);
                            dp.setDayID(day.getID());
                            dp.setDayNr(day.getDayNumber());
                            DescriptionObject descObj = day.getAllDescriptions()==null?null:day.getAllDescriptions().get(0);
                            if(descObj == null)
                                dp.setDayDesc("");
                            else
                                dp.setDayDesc(descObj.getDescription());
                            // Each day writes its number and description to the log before its
                            // routes are read, which places a later failure within a day.
                            log.write("Export Routes per day " + dp.getDayNr() + " " + dp.getDayDesc());
                            ok = true;
                            ArrayList routesArray = null;
                            try{        
                                routesArray = pdStockCountDevice.getRoutes(mobileDevice.getID(),customer.getID(),day.getID());
                                if (routesArray == null || routesArray.size()==0){
                                    ok = false;
                                }
                            }catch(Exception ex){
                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                return returnValue;
                            }
                            if (ok){                
                                ArrayList routes = new ArrayList();
                                for (int r=0; r<routesArray.size(); r++){
                                    StockCountSchedule route = (StockCountSchedule)routesArray.get(r);                  
                                    RouteW routeParam = new RouteW();
                                    routes.add(routeParam);
                                    routeParam.setRouteID(route.getID());
                                    routeParam.setRouteC(route.getCode());
                                    routeParam.setRouteD(route.getDescription());
        
                                    ok = true;
                                    ArrayList deptArray = null;
                                    try{        
                                        deptArray = pdStockCountDevice.getDepartments(route.getID());
                                        if (deptArray == null || deptArray.size()==0){
                                            ok = false;
                                        }
                                    }catch(Exception ex){
                                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                        return returnValue;
                                    }
                                    if (ok){
                                        log.write("Export Departments per route " + route.getCode());
                                        ArrayList departments = new ArrayList();
                                        for (int dept=0; dept<deptArray.size(); dept++){
                                            Department department = (Department)deptArray.get(dept);                    
                                            Dept deptParam = new Dept();
                                            departments.add(deptParam);
                                            deptParam.setDeptID(department.getID());
                                            deptParam.setDeptName(department.getDescription());
                                            deptParam.setDeptNr(department.getNumber());
                                            deptParam.setOcc(department.getOccupancy());
                                            
                                            ArrayList distributionPointArray = null;
                                            try{        
                                                // loadAll takes an extra false argument here
                                                // compared with exportData3. The points returned are
                                                // still sorted by number before use.
                                                distributionPointArray = pdDistributionPoint.loadAll(department.getID(),true, false);
                                                if (distributionPointArray == null || distributionPointArray.size()==0){
                                                    departments.remove(departments.size()-1);
                                                    continue;
                                                }
                                            }catch(Exception ex){
                                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                                return returnValue;
                                            }
                                            Collections.sort(distributionPointArray,new ComparatorDistributionPoints());
                                            
                                            ArrayList distributionPoints = new ArrayList();
                                            for (int x=0; x<distributionPointArray.size(); x++){
                                                DistributionPoint distributionPoint = (DistributionPoint)distributionPointArray.get(x);                                    
                                                CP cpParam = new CP();
                                                distributionPoints.add(cpParam);
                                                cpParam.setcpID(distributionPoint.getID());
                                                cpParam.setcpNr(distributionPoint.getDistributionPointNumber());
                                                cpParam.setcpName(distributionPoint.getDescription());
                                                
                                                ArrayList pldpArray = null;
                                                try{
                                                    // The customer ID is read back from the Cust wrapper
                                                    // built for the current customer, so the query
                                                    // matches the loop's customer.
                                                    pldpArray = pdStockCountDevice.getDistributionPoints(cp.getcustID(),cpParam.getcpID(),dp.getDayID(),customerLanguageID,plant.getLanguage().getID());
                                                    if (pldpArray == null || pldpArray.size()==0){
                                                        distributionPoints.remove(distributionPoints.size()-1);
                                                        continue;
                                                    }
                                                }catch(Exception ex){
                                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                                    return returnValue;
                                                }
                                                
                                                ArrayList products = new ArrayList();
                                                for (int y=0; y<pldpArray.size(); y+=2){
                                                    ProductListPerDistributionPoint plpd = (ProductListPerDistributionPoint)pldpArray.get(y);
                                                    Prd productParam = new Prd();
                                                    products.add(productParam);
                                                    productParam.setI(plpd.getID());
                                                    productParam.setC(plpd.getProduct().getCode());
                                                    productParam.setD(plpd.getProduct().getAllDescriptions().get(plpd.getProduct().getAllDescriptions().size()-1).getDescription());
                                                    productParam.setS(plpd.getSizeDefinition().getAllDescriptions().get(plpd.getSizeDefinition().getAllDescriptions().size()-1).getDescription());
                                                    productParam.setF(plpd.getFinishingMethod().getAllDescriptions().get(plpd.getFinishingMethod().getAllDescriptions().size()-1).getDescription());
                                                    productParam.setO(plpd.getOrderingMethod()==1?"N":"Y");
                                                    Double normStockQty = (Double)pldpArray.get(y+1);
                                                    productParam.setN(normStockQty);
                                                    // The holiday usage factor of the product list entry
                                                    // is the one product field this version adds over
                                                    // exportData3.
                                                    productParam.setQ(plpd.getHolydayUsageFactor());
                                                }
                                                if(products.size() != 0)
                                                    cpParam.setPrds(products);
                                                else
                                                    distributionPoints.remove(distributionPoints.size()-1);
                                                pldpArray.clear();
                                                pldpArray = null;
                                                products = null;
                                                cpParam = null;
                                                distributionPoint = null;
                                            }
                                            if(distributionPoints.size() != 0)
                                                deptParam.setcps(distributionPoints);
                                            else
                                                departments.remove(departments.size()-1);
                                            distributionPointArray.clear();
                                            distributionPointArray = null;
                                            distributionPoints = null;
                                            deptParam = null;
                                            department = null;
                                        }
                                        if(departments.size() != 0)
                                            routeParam.setDepts(departments);
                                        else
                                            routes.remove(routes.size()-1);
                                        deptArray.clear();
                                        deptArray = null;
                                        departments = null;
                                        routeParam = null;
                                    }else
                                        routes.remove(routes.size()-1);
                                }
                                if(routes.size() != 0)
                                    dp.setRoutesArray(routes);
                                else
                                    days.remove(days.size()-1);
                                routesArray.clear();
                                routesArray = null;
                                routes = null;
                                dp = null;
                            }else
                                days.remove(days.size()-1);
                        }
                        if(days.size() != 0)
                            cp.setDaysArray(days);
                        else
                            customers.remove(customers.size()-1);
                        daysArray.clear();
                        daysArray = null;
                        cp = null;
                        days = null;
                    }else
                        customers.remove(customers.size()-1);
                }
            }
            if(customers.size() != 0)
                ret.setCustsArray(customers);
            
            stockCountDevices.clear();
            stockCountDevices = null;
            customers = null;
            returnValue.setStatusCode(STATUS_OK);
            // This line is reached only when the whole tree was built, so its presence in the log
            // marks a completed export.
            log.write("End export ");

	    } catch (Exception ex) {
	    	log.write(ex,"Error exporting data to PDA!");
	        ExceptionHandlerServer.handleWithLogOnly(ex, "Error exporting data to PDA!");
	    }finally{
	    	// finally runs after the return value is chosen, including the early returns for an
	    	// invalid plant or device.
	    	log.closeFile();
	    }
	    return returnValue;

	}

    /**
     * Looks up a plant by code and returns the first match. Returns null when the code is null,
     * empty or unmatched, or when the query fails. Uses log, so the log file must be created
     * before it is called.
     */
    private Plant getPlant(String plantCode) {
    	boolean ok = true;
    	SelectionCriteria sc = new SelectionCriteria();
    	ArrayList plants = null;
    	Plant plant = null;
        if (plantCode==null || plantCode.equals("")){
            ok = false;
        }else{
            try{
                sc.resetConditions();
                sc.addCondition("code",1, plantCode, 9);
                plants = pdPlant.getCollection(sc);
                if (plants == null || plants.size()==0){
                    ok = false;
                }
            }catch(Exception ex){
            	log.write(ex,"Error when determine plant " + plantCode);
            	return null;
            }
        }
        if (!ok){
            return null;
        }
        plant = (Plant)plants.get(0);
        log.write("Plant code found " + plantCode);
        return plant;
    }
	
    /**
     * Returns the first mobile device with this code under the given plant. Returns null for an
     * empty code, for no match or for a failed query. plant must not be null because its ID is
     * read whenever a code is given, and log must exist because failures are written to it.
     */
    public MobileDevice getMobileDevice(String pdaCode, Plant plant){
    	ArrayList mobileDevices = null;
    	MobileDevice mobileDevice = null;
        SelectionCriteria sc = new SelectionCriteria();
        boolean ok = true;
        if (pdaCode==null || pdaCode.equals("")){
            ok = false;
        }else{
            try{
                sc.resetConditions();
                sc.addCondition("plant",1, plant.getID(), 9);
                sc.addCondition("code",1, pdaCode, 9);
                mobileDevices = pdMobileDevice.getCollection(sc);
                if (mobileDevices == null || mobileDevices.size()==0){
                    ok = false;
                }
            }catch(Exception ex){
                log.write(ex,"Mobile code not found " + pdaCode);
                return null;
            }
        }
        if (!ok){
            return null;
        }
        return (MobileDevice)mobileDevices.get(0);    	
    }
    
	/**
	 * Builds the newest download format. It validates through getPlant and getMobileDevice and
	 * fills the tree through constructors. Departments are grouped from one combined
	 * department-and-point query per route. For devices of version 6.1 or higher, a route's
	 * replenishment type can be sent changed. Unlike exportData4, failures inside the tree walk
	 * are written only to the log file.
	 */
	public LinenAssistantDownload exportData5(String plantCode, String pdaCode, String version) throws ServerArchipelException{

		LinenAssistantDownload returnValue = new LinenAssistantDownload();
		log = new LALogFile(plantCode, pdaCode ,"Export_","Start export data Linen Assistant");
	    try{
	        returnValue.setStatusCode(STATUS_UNEXPECTED);
            boolean ok = true;
            // getPlant writes to log, which is why the log file is created before this call.
            Plant plant = getPlant(plantCode);

            if (plant==null){
                returnValue.setStatusCode(STATUS_INVALIDPLANT);
                return returnValue;
            }
            ok = true;
            MobileDevice mobileDevice = getMobileDevice(pdaCode, plant);

            if (mobileDevice == null){
                returnValue.setStatusCode(STATUS_PDACODENOTFOUND);
                return returnValue;
            }

            if (!mobileDevice.isLinenAssistant()){
                returnValue.setStatusCode(STATUS_PDANOTSETUP);
                return returnValue;
            }
            log.write("Mobile code found " + pdaCode);
            log.write("Export customers ");
            ok = true;
            
            ArrayList stockCountDevices = null;
            try{        
                stockCountDevices = pdStockCountDevice.getCustomers(mobileDevice.getID());
                if (stockCountDevices == null || stockCountDevices.size()==0){
                    ok = false;
                }
            }catch(Exception ex){
                // The exception goes only to the log file here, and the response keeps
                // STATUS_UNEXPECTED.
                log.write(ex,"Customers not found per mobile device");
                return returnValue;
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_NODATAFOUND);
                return returnValue;
            }
            
            // A version that does not parse as a number leaves versionPDA at 0. The device is then
            // treated as older than 6.1, and the export still continues.
            double versionPDA = 0;
            try{    
            	versionPDA = Double.valueOf(version).doubleValue();
            }catch(Exception ex){
            	ExceptionHandlerServer.handleWithLogOnly(ex, "version number exception " +version);
            }
            
            // The constructor takes the plant fields that exportData4 sets one by one; the address
            // is concatenated the same way, with getString covering null parts.
            Download ret = new Download(version, plant.getCode(), plant.getName()
            		, getString(plant.getAddress().getStreet()) + " " + getString(plant.getAddress().getStreet2())
            		, plant.getAddress().getCity()
            		, getString(plant.getAddress().getState())
            		, plant.getAddress().getZipCode());
            returnValue.setLinen(ret);
            

            ArrayList customers = new ArrayList();
            long saveCust = 0;
            
            for (int i=0;i<stockCountDevices.size(); i++){
                StockCountDevice stockCountDevice = (StockCountDevice) stockCountDevices.get(i);
                Customer customer = stockCountDevice.getStockCountSchedule().getCustomer();
                Cust cp = null;
                if (saveCust != customer.getID()){
                    // Only ID, number, name and the two Y/N flags go into the constructor. The
                    // allocation flag that exportData4 adds is not set in this export.
                    cp = new Cust(customer.getID()
                    		,customer.getNumber()
                    		,customer.getName()
                    		,customer.isImportOccupancyHHT()?"Y":"N"
                    		,customer.isAllowNegativeStockCount()?"Y":"N");
                    customers.add(cp);
                                        
                    saveCust = customer.getID();
                    long customerLanguageID = customer.getLanguage().getID();
                    pdLanguage.loadInfo(customer.getLanguage());
                    if (!customer.getLanguage().isTranslateDescription()){
                        customerLanguageID = -1;
                    }
                    
                    ok = true;
                    ArrayList daysArray = null;
                    try{        
                        daysArray = pdStockCountDevice.getDays(mobileDevice.getID(),customer.getID(),customerLanguageID,plant.getLanguage().getID());
                        if (daysArray == null || daysArray.size()==0){
                            ok = false;
                        }
                    }catch(Exception ex){
                        log.write(ex,"Export pdStockCountDevice.getDays Error ");
                        return returnValue;
                    }
                    if (ok){                
                        log.write("Export Days for customer " + customer.getNumber());
                        ArrayList days = new ArrayList();
                        for (int d=0; d<daysArray.size(); d++){
                            Day day = (Day)daysArray.get(d);
                            // Day ID and number go through the constructor; the description is set
                            // afterwards, with the same empty-text fallback.
                            DayW dp = new DayW(day.getID(),day.getDayNumber());
                            days.add(dp);
                            DescriptionObject descObj = day.getAllDescriptions()==null?null:day.getAllDescriptions().get(0);
                            if(descObj == null)
                                dp.setDayDesc("");
                            else
                                dp.setDayDesc(descObj.getDescription());
                            log.write("Export Routes per day " + dp.getDayNr() + " " + dp.getDayDesc());
                            ok = true;
                            ArrayList routesArray = null;
                            try{        
                                routesArray = pdStockCountDevice.getRoutes(mobileDevice.getID(),customer.getID(),day.getID());
                                if (routesArray == null || routesArray.size()==0){
                                    ok = false;
                                }
                            }catch(Exception ex){
                            	log.write(ex,"Export pdStockCountDevice.getRoutes Error ");
                                return returnValue;
                            }
                            if (ok){                
                                ArrayList routes = new ArrayList();
                                for (int r=0; r<routesArray.size(); r++){
                                    StockCountSchedule route = (StockCountSchedule)routesArray.get(r);                  
                                    // The stored type is sent as it is to devices below 6.1.
                                    // Example: a route of type 1 for a customer with allocation
                                    // method 2 is sent as 1 to a 5.0 device and as 2 to a 6.1
                                    // device. Every other combination is sent unchanged.
                                    int replenishType = route.getReplenishmentType();
                                    if (versionPDA<6.1){
                                        replenishType = route.getReplenishmentType();
                                    }else{
                                        // newer PDAs receive allocation routes for customers allocating on delivery variations
                                        if ((replenishType == 1) 
                                            && (customer.getAllocationMethod()==2)){
                                            replenishType = 2;
                                        }
                                    }
                                    // The possibly adjusted replenishment type becomes part of
                                    // every route this export sends.
                                    RouteW routeParam = new RouteW(route.getID(),route.getCode(),route.getDescription(),replenishType);
                                    routes.add(routeParam);
        
                                    ok = true;
                                    List<DistributionPoint> deptsAndDistrPointsArray = null;
                                    try{        
                                        // One query returns the route's distribution points with
                                        // their departments, in place of the separate department
                                        // and point queries. Points are used in the order
                                        // returned, without the number sort of the older exports.
                                        deptsAndDistrPointsArray = pdStockCountDevice.getDepartmentAndDistributionPointForLA(route.getID());
                                        if (deptsAndDistrPointsArray == null || deptsAndDistrPointsArray.size()==0){
                                            ok = false;
                                        }
                                    }catch(Exception ex){
                                        log.write(ex,"Export pdStockCountDevice.getDepartments Error ");
                                        return returnValue;
                                    }
                                    if (ok){
                                        log.write("Export Departments per route " + route.getCode());
                                        ArrayList<Dept> departments = new ArrayList<>();
                                        boolean found;
                              // The outer loop visits every point but acts once per department,
                              // and the inner loop scans the whole list again for that
                              // department's points, so the work grows with the square of the list
                              // length. Example: points A1, A2 and B1 give department A with A1
                              // and A2 and department B with B1; the row for A2 is skipped by the
                              // duplicate check.
                              for (DistributionPoint departmentPart : deptsAndDistrPointsArray){
                                Department department = departmentPart.getDepartment();                               
                                            Dept deptParam = new Dept(department.getID(), department.getNumber(), department.getDescription(), department.getOccupancy());
                                
                                // each department is exported only once
                                found = false;
                                // The duplicate check compares department IDs with the departments
                                // already in the list. A department added and then removed for
                                // having no points is no longer in the list, so a later row of the
                                // same department builds it and checks its points again.
                                for (Dept dpt:departments){
                                    if(dpt.getDeptID() == deptParam.getDeptID()){
                                        found = true;
                                        break;
                                    }
                                }
                                if(found)
                                    continue;
                                
                                            departments.add(deptParam);
                                            
                                            ArrayList distributionPoints = new ArrayList();
                                          for (DistributionPoint distributionPoint : deptsAndDistrPointsArray){
                                                
                                      // Rows of other departments are skipped, so each department
                                      // collects only its own points.
                                      if (distributionPoint.getDepartment().getID() != department.getID()){
                                                continue;
                                              }
                                                                                        
                                                // Consumption point ID, number and description go
                                                // through the constructor.
                                                CP cpParam = new CP(distributionPoint.getID(),distributionPoint.getDistributionPointNumber(),distributionPoint.getDescription());
                                                distributionPoints.add(cpParam);

                                                ArrayList pldpArray = null;
                                                try{
                                       // getDistributionPointsForLAPDA returns the same
                                       // alternating pairs of product list entry and norm stock as
                                       // the older query, read two at a time below.
                                       pldpArray = pdStockCountDevice.getDistributionPointsForLAPDA(cp.getcustID(),cpParam.getcpID(),dp.getDayID(),customerLanguageID,plant.getLanguage().getID());
                                                    if (pldpArray == null || pldpArray.size()==0){
                                                        distributionPoints.remove(distributionPoints.size()-1);
                                                        continue;
                                                    }
                                                }catch(Exception ex){
                                                	 log.write(ex,"Export pdStockCountDevice.getDistributionPoints Error ");
                                                    return returnValue;
                                                }
                                                
                                                ArrayList products = new ArrayList();
                                                for (int y=0; y<pldpArray.size(); y+=2){
                                                    ProductListPerDistributionPoint plpd = (ProductListPerDistributionPoint)pldpArray.get(y);
                                                    // The constructor arguments pass the finishing
                                                    // method description before the size description,
                                                    // which is the reverse of the setter order used in
                                                    // exportData4.
                                                    Prd productParam = new Prd(plpd.getID(),plpd.getProduct().getCode()
                                                    		,plpd.getProduct().getAllDescriptions().get(plpd.getProduct().getAllDescriptions().size()-1).getDescription()
                                                    		,plpd.getFinishingMethod().getAllDescriptions().get(plpd.getFinishingMethod().getAllDescriptions().size()-1).getDescription()
                                                    		,plpd.getSizeDefinition().getAllDescriptions().get(plpd.getSizeDefinition().getAllDescriptions().size()-1).getDescription()
                                                    		,plpd.getOrderingMethod()==1?"N":"Y"
                                                    		);
                                                    
                                                    products.add(productParam);
                                                    Double normStockQty = (Double)pldpArray.get(y+1);
                                                    // Norm stock and holiday usage factor are still set
                                                    // through setters after construction.
                                                    productParam.setN(normStockQty);
                                                    productParam.setQ(plpd.getHolydayUsageFactor());
                                                }
                                                if(products.size() != 0)
                                                    cpParam.setPrds(products);
                                                else
                                                    distributionPoints.remove(distributionPoints.size()-1);
                                                pldpArray.clear();
                                                pldpArray = null;
                                                products = null;
                                                cpParam = null;
                                                distributionPoint = null;
                                            }
                                            if(distributionPoints.size() != 0)
                                                deptParam.setcps(distributionPoints);
                                            else
                                                departments.remove(departments.size()-1);
                                            distributionPoints = null;
                                            deptParam = null;
                                            department = null;
                                        }
                                        if(departments.size() != 0)
                                            routeParam.setDepts(departments);
                                        else
                                            routes.remove(routes.size()-1);
                                        // The combined list is cleared only after all of its
                                        // departments are built, because each department's inner
                                        // loop reads the whole list.
                                        deptsAndDistrPointsArray.clear();
                                        deptsAndDistrPointsArray = null;
                                        departments = null;
                                        routeParam = null;
                                    }else
                                        routes.remove(routes.size()-1);
                                }
                                if(routes.size() != 0)
                                    dp.setRoutesArray(routes);
                                else
                                    days.remove(days.size()-1);
                                routesArray.clear();
                                routesArray = null;
                                routes = null;
                                dp = null;
                            }else
                                days.remove(days.size()-1);
                        }
                        if(days.size() != 0)
                            cp.setDaysArray(days);
                        else
                            customers.remove(customers.size()-1);
                        daysArray.clear();
                        daysArray = null;
                        cp = null;
                        days = null;
                    }else
                        customers.remove(customers.size()-1);
                }
            }
            if(customers.size() != 0)
                ret.setCustsArray(customers);
            
            stockCountDevices.clear();
            stockCountDevices = null;
            customers = null;
            returnValue.setStatusCode(STATUS_OK);
            log.write("End export ");

	    } catch (Exception ex) {
	    	log.write(ex,"Error exporting data to PDA!");
	    }finally{
	    	log.closeFile();
	    }
	    return returnValue;

	}
	
    /**
     * Builds the first download format, which uses the long-named parameter classes. Validation
     * and statuses match exportData3. There is no saveCust check, so every row from getCustomers
     * produces its own customer entry, and a customer reached through several rows is exported
     * several times.
     */
    public LinenAssistantDownloadReturnParam exportData(String plantCode, String pdaCode, String version) throws ServerArchipelException{
        
        LinenAssistantDownloadReturnParam returnValue = new LinenAssistantDownloadReturnParam();
        try{
            returnValue.setStatusCode(STATUS_UNEXPECTED);
            
            boolean ok = true;
            SelectionCriteria sc = new SelectionCriteria();
  
            ArrayList plants = null;
            if (plantCode==null || plantCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("code",1, plantCode, 9);
                    plants = pdPlant.getCollection(sc);
                    if (plants == null || plants.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_INVALIDPLANT);
                return returnValue;
            }
            Plant plant = (Plant)plants.get(0);
            plants = null;
            ok = true;

            ArrayList mobileDevices = null;
            if (pdaCode==null || pdaCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("plant",1, plant.getID(), 9);
                    sc.addCondition("code",1, pdaCode, 9);
                    mobileDevices = pdMobileDevice.getCollection(sc);
                    if (mobileDevices == null || mobileDevices.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_PDACODENOTFOUND);
                return returnValue;
            }
            MobileDevice mobileDevice = (MobileDevice)mobileDevices.get(0);
            mobileDevices = null;
            if (!mobileDevice.isLinenAssistant()){
                returnValue.setStatusCode(STATUS_PDANOTSETUP);
                return returnValue;
            }
            ok = true;
            
            ArrayList stockCountDevices = null;
            try{        
                stockCountDevices = pdStockCountDevice.getCustomers(mobileDevice.getID());
                if (stockCountDevices == null || stockCountDevices.size()==0){
                    ok = false;
                }
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                return returnValue;
            }
            if (!ok){
                returnValue.setStatusCode(STATUS_NODATAFOUND);
                return returnValue;
            }
            
            // LinenParam carries the same plant fields as Download, filled by setters.
            LinenParam ret = new LinenParam();
            returnValue.setLinen(ret);
            
            ret.setFileVersion(version);
            ret.setPlantName(plant.getName());
            ret.setPlantNumber(plant.getCode());
            ret.setPlantAddress(getString(plant.getAddress().getStreet()) + " " + getString(plant.getAddress().getStreet2()));
            ret.setPlantCity(plant.getAddress().getCity());
            ret.setPlantState(getString(plant.getAddress().getState()));
            ret.setPlantZip(plant.getAddress().getZipCode());

            ArrayList customers = new ArrayList();
            
            for (int i=0;i<stockCountDevices.size(); i++){
                StockCountDevice stockCountDevice = (StockCountDevice) stockCountDevices.get(i);
                Customer customer = stockCountDevice.getStockCountSchedule().getCustomer();
                // Each row adds a new CustomerParam at once. If its day list ends up empty, the
                // entry is removed again before the next row.
                CustomerParam cp = new CustomerParam();
                customers.add(cp);
                cp.setCustomerID(customer.getID());
                cp.setCustomerName(customer.getName());
                cp.setCustomerNumber(customer.getNumber());
                cp.setRecordOccupancy(customer.isImportOccupancyHHT()?"Y":"N");
                cp.setAllowNegativeStockcount(customer.isAllowNegativeStockCount()?"Y":"N");
                                
                long customerLanguageID = customer.getLanguage().getID();
                pdLanguage.loadInfo(customer.getLanguage());
                if (!customer.getLanguage().isTranslateDescription()){
                    customerLanguageID = -1;
                }
                
                ok = true;
                ArrayList daysArray = null;
                try{        
                    daysArray = pdStockCountDevice.getDays(mobileDevice.getID(),customer.getID(),customerLanguageID,plant.getLanguage().getID());
                    if (daysArray == null || daysArray.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
                if (ok){                
                    ArrayList days = new ArrayList();
                    for (int d=0; d<daysArray.size(); d++){
                        Day day = (Day)daysArray.get(d);
                        DayParam dp = new DayParam();
                        days.add(dp);
                        dp.setDayID(day.getID());
                        dp.setDayNumber(day.getDayNumber());
                        DescriptionObject descObj = day.getAllDescriptions()==null?null:day.getAllDescriptions().get(0);
                        if(descObj == null)
                            dp.setDayDescription("");
                        else
                            dp.setDayDescription(descObj.getDescription());
                        
                        ok = true;
                        ArrayList routesArray = null;
                        try{        
                            routesArray = pdStockCountDevice.getRoutes(mobileDevice.getID(),customer.getID(),day.getID());
                            if (routesArray == null || routesArray.size()==0){
                                ok = false;
                            }
                        }catch(Exception ex){
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                            return returnValue;
                        }
                        if (ok){                
                            ArrayList routes = new ArrayList();
                            for (int r=0; r<routesArray.size(); r++){
                                StockCountSchedule route = (StockCountSchedule)routesArray.get(r);                  
                                RouteParam routeParam = new RouteParam();
                                routes.add(routeParam);
                                routeParam.setRouteID(route.getID());
                                routeParam.setRouteCode(route.getCode());
                                routeParam.setRouteDescription(route.getDescription());
    
                                ok = true;
                                ArrayList deptArray = null;
                                try{        
                                    deptArray = pdStockCountDevice.getDepartments(route.getID());
                                    if (deptArray == null || deptArray.size()==0){
                                        ok = false;
                                    }
                                }catch(Exception ex){
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                    return returnValue;
                                }
                                if (ok){                
                                    ArrayList departments = new ArrayList();
                                    for (int dept=0; dept<deptArray.size(); dept++){
                                        Department department = (Department)deptArray.get(dept);                    
                                        DepartmentParam deptParam = new DepartmentParam();
                                        departments.add(deptParam);
                                        deptParam.setDeptID(department.getID());
                                        deptParam.setDeptName(department.getDescription());
                                        deptParam.setDeptNumber(department.getNumber());
                                        deptParam.setOccupation(department.getOccupancy());
                                        
                                        ArrayList distributionPointArray = null;
                                        try{        
                                            distributionPointArray = pdDistributionPoint.loadAll(department.getID(),true);
                                            if (distributionPointArray == null || distributionPointArray.size()==0){
                                                departments.remove(departments.size()-1);
                                                continue;
                                            }
                                        }catch(Exception ex){
                                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                            return returnValue;
                                        }
                                        // Sorting by distribution point number gives the same
                                        // point order as exportData3.
                                        Collections.sort(distributionPointArray,new ComparatorDistributionPoints());
                                        
                                        ArrayList distributionPoints = new ArrayList();
                                        for (int x=0; x<distributionPointArray.size(); x++){
                                            DistributionPoint distributionPoint = (DistributionPoint)distributionPointArray.get(x);                                    
                                            ConsumptionPointParam cpParam = new ConsumptionPointParam();
                                            distributionPoints.add(cpParam);
                                            cpParam.setConspntID(distributionPoint.getID());
                                            cpParam.setConspntNumber(distributionPoint.getDistributionPointNumber());
                                            cpParam.setConspntName(distributionPoint.getDescription());
                                        
                                            ArrayList pldpArray = null;
                                            try{        
                                                // The query reads the customer ID back from the
                                                // CustomerParam just built.
                                                pldpArray = pdStockCountDevice.getDistributionPoints(cp.getCustomerID(),cpParam.getConspntID(),dp.getDayID(),customerLanguageID,plant.getLanguage().getID());
                                                if (pldpArray == null || pldpArray.size()==0){
                                                    distributionPoints.remove(distributionPoints.size()-1);
                                                    continue;
                                                }
                                            }catch(Exception ex){
                                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                                return returnValue;
                                            }
                                            
                                            ArrayList products = new ArrayList();
                                            for (int y=0; y<pldpArray.size(); y+=2){
                                                ProductListPerDistributionPoint plpd = (ProductListPerDistributionPoint)pldpArray.get(y);
                                                ProductParam productParam = new ProductParam();
                                                products.add(productParam);
                                                productParam.setProductListID(plpd.getID());
                                                productParam.setCode(plpd.getProduct().getCode());
                                                productParam.setDescription(plpd.getProduct().getAllDescriptions().get(plpd.getProduct().getAllDescriptions().size()-1).getDescription());
                                                productParam.setSize(plpd.getSizeDefinition().getAllDescriptions().get(plpd.getSizeDefinition().getAllDescriptions().size()-1).getDescription());
                                                productParam.setFinMethod(plpd.getFinishingMethod().getAllDescriptions().get(plpd.getFinishingMethod().getAllDescriptions().size()-1).getDescription());
                                                productParam.setOrder(plpd.getOrderingMethod()==1?"N":"Y");
                                                Double normStockQty = (Double)pldpArray.get(y+1);
                                                productParam.setNormStockQty(normStockQty);
                                            }
                                            if(products.size() != 0)
                                                cpParam.setProducts(products);
                                            else
                                                distributionPoints.remove(distributionPoints.size()-1);
                                            pldpArray.clear();
                                            pldpArray = null;
                                            products = null;
                                            cpParam = null;
                                            distributionPoint = null;
                                        }
                                        if(distributionPoints.size() != 0)
                                            deptParam.setConsumptionPoints(distributionPoints);
                                        else
                                            departments.remove(departments.size()-1);
                                        distributionPointArray.clear();
                                        distributionPointArray = null;
                                        distributionPoints = null;
                                        deptParam = null;
                                        department = null;
                                    }
                                    if(departments.size() != 0)
                                        routeParam.setDepartments(departments);
                                    else
                                        routes.remove(routes.size()-1);
                                    deptArray.clear();
                                    deptArray = null;
                                    departments = null;
                                    routeParam = null;
                                }else
                                    routes.remove(routes.size()-1);
                            }
                            if(routes.size() != 0)
                                dp.setRoutesArray(routes);
                            else
                                days.remove(days.size()-1);
                            routesArray.clear();
                            routesArray = null;
                            routes = null;
                            dp = null;
                        }else
                            days.remove(days.size()-1);
                    }
                    if(days.size() != 0)
                        cp.setDaysArray(days);
                    else
                        customers.remove(customers.size()-1);
                    daysArray.clear();
                    daysArray = null;
                    cp = null;
                    days = null;
                }else
                    customers.remove(customers.size()-1);
            }
            // Only a non-empty customer list is attached, and STATUS_OK is set either way.
            if(customers.size() != 0)
                ret.setCustomersArray(customers);
            
            stockCountDevices.clear();
            stockCountDevices = null;
            customers = null;
            returnValue.setStatusCode(STATUS_OK);
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error exporting data to PDA!");
        }

        return returnValue;
    }
   
	/**
	 * Turns a version-3 upload into internet orders for the next occurrence of the uploaded
	 * weekday. For each consumption point it creates or reuses one order, then adds one line per
	 * uploaded product, with the quantity parsed from text. When the version string compares at
	 * least 3 and confirmYN is Y, the customer's internet orders are processed afterwards. Returns
	 * a status code only.
	 */
	public long importData3(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo) throws ServerArchipelException{
		
	    long returnValue = STATUS_UNEXPECTED;
        try{
            boolean ok = true;
            SelectionCriteria sc = new SelectionCriteria();
  
            ArrayList plants = null;
            if (plantCode==null || plantCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("code",1, plantCode, 9);
                    plants = pdPlant.getCollection(sc);
                    if (plants == null || plants.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            // Plant and device checks nest instead of returning early. The else branches at the
            // end map a failed plant check to STATUS_INVALIDPLANT and a failed device check to
            // STATUS_PDACODENOTFOUND.
            if (ok){
                Plant plant = (Plant)plants.get(0);
                plants = null;
                ok = true;

                ArrayList mobileDevices = null;
                if (pdaCode==null || pdaCode.length()==0){
                    ok = false;
                }else{
                    try{
                        sc.resetConditions();
                        sc.addCondition("plant",1, plant.getID(), 9);
                        sc.addCondition("code",1, pdaCode, 9);
                        mobileDevices = pdMobileDevice.getCollection(sc);
                        if (mobileDevices == null || mobileDevices.size()==0){
                            ok = false;
                        }
                    }catch(Exception ex){
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        return returnValue;
                    }
                }
                if (ok){
                    
                    Date orderdate = null;
                    Calendar cal = Calendar.getInstance();
                    Date today=new Date(cal.getTimeInMillis());
                    // The order date is today moved forward to the next day numbered like the
                    // upload's day, today included. Example: today 5 and upload day 2 give 7 - 5 +
                    // 2 = 4 days ahead; today 2 and upload day 5 give 3 days ahead; equal numbers
                    // keep today.
                    int dayNumberToday = ABSUtil.getABSDayOfWeek(today);
                    if (dayNumberToday <= uploadInfo.getDayNr()) {
                        cal.add(Calendar.DAY_OF_YEAR, uploadInfo.getDayNr() - dayNumberToday);
                    } else {
                        cal.add(Calendar.DAY_OF_YEAR, 7 - dayNumberToday + uploadInfo.getDayNr());
                    }
                    orderdate=new Date(cal.getTimeInMillis());

                    boolean importOccupancyHHT = false;
                    
                    // The customer is loaded once. Its occupancy flag decides whether department
                    // occupancies are written, and its language is used for line descriptions.
                    Customer customer = new Customer(uploadInfo.getCustID());
                    pdCustomer.loadInfo(customer);
                    importOccupancyHHT = customer.isImportOccupancyHHT();

                    DeptU[] departments = uploadInfo.getDepts();
                    for (int d=0; departments != null && d<departments.length; d++){
                    	DeptU departmentParam = departments[d];

                        // Occupancy is stored and committed per department before any of its
                        // orders. A missing department or a storage error stops the whole import
                        // with STATUS_UNEXPECTED, and the departments already written stay
                        // committed.
                        if (importOccupancyHHT){
                            Department dept = new Department(departmentParam.getDeptID());
                            try{
                                pdDepartment.load(dept);
                                dept.setOccupancy(departmentParam.getOcc());
                                pdDepartment.store(dept);
                                Transaction.commit();
                            }catch(ExhaustedResultSetException ers){
                                returnValue = STATUS_UNEXPECTED;
                                return returnValue;
                            }catch(ServerArchipelException sae){
                                ExceptionHandlerServer.handleWithLogOnly(sae, "");
                                returnValue = STATUS_UNEXPECTED;
                                return returnValue;
                            }
                        }
                        
                        CPU[] consPointParams = departmentParam.getcps();
                        // Each uploaded consumption point gets its own order. Order creation
                        // failures skip only that point, so the other points still run.
                        for (int c=0; consPointParams != null && c<consPointParams.length; c++){
                        	CPU consPointParam = consPointParams[c];

                        	InternetOrder internetOrder = new InternetOrder();
                        	internetOrder.setDistributionPoint(new DistributionPoint(consPointParam.getcpID()));
                        	// New orders start in status 2 on the computed order date. The create
                        	// is committed on its own, so the order exists even if all of its
                        	// lines fail.
                        	internetOrder.setStatus(2);
                        	internetOrder.setDate(orderdate);
                        	try{
                        		pdInternetOrder.create(internetOrder, false);
                        		Transaction.commit();
                        	}catch(UniqueConstrainedException uce){
                        		// A unique-constraint failure means an order for this point and
                        		// date exists. The attempt is rolled back and that order is
                        		// fetched. Status 3 or higher sets STATUS_ORDERSEXIST and skips
                        		// the point; a lower status is set back to 2 and stored.
                        		Transaction.rollback();

                        		sc.resetConditions();
                        		sc.addCondition("date",1, orderdate, 9);
                        		sc.addCondition("distributionPoint",1, consPointParam.getcpID(), 9);
                        		ArrayList internetOrdersArray=pdInternetOrder.getCollection(sc);
                        		if (internetOrdersArray.size()!=0){
                        			internetOrder=(InternetOrder)internetOrdersArray.get(0);
                        			if (internetOrder.getStatus() >= 3){
                        				returnValue = STATUS_ORDERSEXIST;
                        				continue;
                                    }
                        			try{
                        				internetOrder.setStatus(2);
                        				pdInternetOrder.store(internetOrder);
                        				Transaction.commit();
                        			}catch(Exception ex2){
                        				Transaction.rollback();
                        				ExceptionHandlerServer.handleWithLogOnly(ex2, "");
                        			}
                        		}
                        	}catch(Exception ex){
                        		// Any other failure while creating the order is passed to
                        		// ExceptionHandlerServer.handle, and the point is skipped without
                        		// lines.
                        		ExceptionHandlerServer.handle(ex);
                                continue;
                            }
                        	
                        	PrdU[] productParams = consPointParam.getPrds();
                        	for (int p=0; productParams!=null && p<productParams.length; p++){
                        		PrdU productParam = productParams[p];
                       
                        		// The product list entry supplies product, size and finishing
                        		// method. The customer product list for the order date, when
                        		// found, overrides code and description.
                        		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(productParam.getI());
                        		ProductListPerCustomer plpc = null;
                                try{
                                    pdProductListPerDistributionPoint.load(plpdp);
                                    plpc = pdProductListPerCustomer.getProductListPerCustomer(orderdate, uploadInfo.getCustID(), plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
                                }catch(Exception ex){
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                    continue;
                                }
                        		
                        		int qty = 0;
                        		try{
                        			// Quantities arrive as text. An unparsable value logs an error
                        			// and skips only this product.
                        			qty = Integer.parseInt(productParam.getQ());
                        		}catch(Exception ex){
                        			ExceptionHandlerServer.handleWithLogOnly(ex, "Error when convert qty in order to create Internet Order Line qty = " + productParam.getQ());
                                    continue;
                                }
                            
                            InternetOrderLine internetOrderLine = new InternetOrderLine();
                            // The line first gets the order's ID. addInternetOrderLine then
                            // replaces it with the ID of the existing or newly created line.
                            internetOrderLine.setID(internetOrder.getID());
                            internetOrderLine.setProduct(new Product(plpdp.getProduct().getID()));
                            // The line's product code is the customer's custom code when one
                            // exists; otherwise it is the product's own code.
                            internetOrderLine.getProduct().setCode(plpc!=null && plpc.getCustomCode()!= null?plpc.getCustomCode():plpdp.getProduct().getCode());
                            // The description falls back from the customer's language to the
                            // plant's language, and a customer custom description replaces both.
                            DescriptionObject objDesc = plpdp.getProduct().getDescription(customer.getLanguage());
                            String desc = null;
                            if (objDesc != null){
                            	desc = objDesc.getDescription();
                            }
                            if (desc == null){
                                objDesc = plpdp.getProduct().getDescription(plant.getLanguage());
                                if (objDesc != null){
                                    desc = objDesc.getDescription();
                                }
                            }
                            DescriptionObject descObj = new DescriptionObject('X',null,plpc!=null && plpc.getCustomDescription()!= null?plpc.getCustomDescription():desc);
                            internetOrderLine.getProduct().addDescription(descObj);
                            internetOrderLine.setSizeDefinition(plpdp.getSizeDefinition());
                            internetOrderLine.setFinishingMethod(plpdp.getFinishingMethod());
                            // O equal to Y gives line type 2, anything else type 1. X equal to Y
                            // marks the amount as fixed. Every line built here carries delivery
                            // variation ID -999.
                            internetOrderLine.setType("Y".equals(productParam.getO())?2:1);
                            internetOrderLine.setFixedAmount("Y".equals(productParam.getX()));
                            internetOrderLine.setDeliveryVariationID(-999);
                            internetOrderLine.setQuantity(qty);	
                        
                            try {
                                // addInternetOrderLine reuses the ID of an existing line with the
                                // same product, size and finishing method instead of adding a
                                // second line.
                                addInternetOrderLine(internetOrder.getID(), internetOrderLine);
                            	Transaction.commit();
                            }catch(Exception ex) {
                            	Transaction.rollback();
                                ExceptionHandlerServer.handle(ex);
                            }
                        	}
                        }
                    }
                    // Any value other than STATUS_ORDERSEXIST, including STATUS_UNEXPECTED,
                    // becomes STATUS_OK here. A processed order met at any point is still
                    // reported, even though the other points were imported.
                    if (returnValue == STATUS_UNEXPECTED || returnValue != STATUS_ORDERSEXIST){
                        returnValue = STATUS_OK;
                    }
                    // The version check compares strings, so 3, 3.5 and 4 pass while 2.9 does not.
                    // Processing is called for the uploaded customer; a failure sets
                    // STATUS_ORDERSNOTPROCESSED and leaves the imported orders stored.
                    if (((returnValue == STATUS_ORDERSEXIST) || (returnValue == STATUS_OK)) && (version.compareTo(FILEVERSION_3)>=0) && (confirmYN.equals("Y"))){
                        try{
                        	stockCountingService.processInternetOrdersWithTrans(null, uploadInfo.getCustID(), "", -1, true, null, null);
                        	Transaction.commit();
                        }catch (Exception e) {
                        	returnValue = STATUS_ORDERSNOTPROCESSED;
                        	ExceptionHandlerServer.handleWithLogOnly(e, "Error process internet orders");
                        }
                    }
                }else
                    returnValue = STATUS_PDACODENOTFOUND;
            }else
                returnValue = STATUS_INVALIDPLANT;
        } catch (ServerArchipelException exImport) {
            // Only ServerArchipelException is caught here; other runtime exceptions propagate to
            // the caller.
            ExceptionHandlerServer.handleWithLogOnly(exImport, "Error importing data from PDA!");
        }
        return returnValue;
	}

	/**
	 * Returns the first plant with the code, or null for a null or empty code, no match or a
	 * failed query. Only query failures are logged, so log must be set.
	 */
	private Plant isValidPlantCode(String plantCode){
        SelectionCriteria sc = new SelectionCriteria();
        if (plantCode!=null && plantCode.length()!=0){
            try{
                sc.addCondition("code",1, plantCode, 9);
                ArrayList plants = pdPlant.getCollection(sc);
                if (plants !=null && plants.size() !=0){
            		return (Plant)plants.get(0);
                }
            }catch(Exception ex){
                log.write(ex,"Fail to find plant code " + plantCode);
            }
        }
        return null;
	}
	
	/**
	 * Returns the first device with the code under the plant ID, or null for an empty code, no
	 * match or a failed query. It takes the plant ID rather than a plant object, and it logs
	 * failures, so log must be set.
	 */
	private MobileDevice isValidMobileCode(long plantID, String mobileCode){
		ArrayList mobileDevices = null;
		 SelectionCriteria sc = new SelectionCriteria();
		if (mobileCode!=null && mobileCode.length()!=0){
			try{
	            sc.addCondition("plant",1, plantID, 9);
	            sc.addCondition("code",1, mobileCode, 9);
	            mobileDevices = pdMobileDevice.getCollection(sc);
	            if (mobileDevices == null || mobileDevices.size()==0){
	            	return null;
	            }
	        }catch(Exception ex){
				log.write(ex," Error when determine mobile device code");
				return null;
	        }
			return (MobileDevice)mobileDevices.get(0);
		}
		return null;
	}
	
    /**
     * Creates or reuses the internet order of a consumption point. The returned order has
     * ID -3 when it was already processed and ID -2 when it could not be created or stored.
     */
    private InternetOrder createInternetOrder(CPU consPointParam, DeptU departmentParam, Date countdate, long customerID) throws ServerArchipelException{

        InternetOrder internetOrder = new InternetOrder();
        SelectionCriteria sc = new SelectionCriteria();
                
        String msgSkip = " Skip InternetOrder process for : Consumption Point ID  " + consPointParam.getcpID() + " / Department ID " + departmentParam.getDeptID();
        // The distribution point is linked to the uploaded department before it is set on the
        // order.
        DistributionPoint distributionPoint = new DistributionPoint(consPointParam.getcpID());
        distributionPoint.setDepartment(new Department(departmentParam.getDeptID()));
        internetOrder.setDistributionPoint(distributionPoint);
        internetOrder.setStatus(2);
        internetOrder.setDate(countdate);
        // Each creation commits on its own, so orders made for earlier points stay stored if a
        // later point fails.
        try{
            pdInternetOrder.create(internetOrder, false);
            Transaction.commit();
            log.write("\tCreate internet Order for Consumption Point ID " + consPointParam.getcpID() + " on date " + countdate + " internet order ID= " + internetOrder.getID() );
        }catch(UniqueConstrainedException uce){
            Transaction.rollback();
            
            sc.addCondition("date",1, countdate, 9);
            sc.addCondition("distributionPoint",1, consPointParam.getcpID(), 9);
            
            // The existing order is searched by count date, customer ID and consumption point.
            ArrayList internetOrdersArray=pdInternetOrder.getCollection(countdate, customerID, -1, consPointParam.getcpID());
            
            if (internetOrdersArray !=null && internetOrdersArray.size() >0){
            	internetOrder=(InternetOrder)internetOrdersArray.get(0);
                // importData4 turns the marker -3 into STATUS_ORDERSEXIST and treats -2 as a point
                // to skip.
                if (internetOrder.getStatus() >= 3){
                    internetOrder.setID(-3);
                    log.write("\tOrder internet found already processed, " + msgSkip );
                }else{
                    try{
                        internetOrder.setStatus(2);
                        pdInternetOrder.storeInfo(internetOrder);
                        Transaction.commit();
                        log.write("\tSave internet Order for Consumption Point ID " + consPointParam.getcpID() 
                        		+ " internet order ID= " + internetOrder.getID() );
                    }catch(Exception ex2){
                        Transaction.rollback();
                        internetOrder.setID(-2);
                        log.write(ex2,"\tError when store internet Order, " + msgSkip );
                    }
                }
            }
        }catch(Exception ex) {
            // Any other creation error also yields -2, logged without a rollback.
            internetOrder.setID(-2);
            log.write(ex,"\tError when create an internet order " + msgSkip );
        }
        return internetOrder;
        
    }
    
    /**
     * True when at least one uploaded product has a non-empty quantity text; a null product array
     * counts as no quantity. importData4 uses it to decide whether an internet order is created
     * for the point.
     */
    private boolean isQtyEnteredPerCP_Dept(CPU consPointParam){
        PrdU[] productParams = consPointParam.getPrds();
        for (int p=0; productParams!=null && p<productParams.length; p++){
            PrdU productParam = productParams[p];
            if(productParam.getQ() != null && !productParam.getQ().equals("")){
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when at least one product carries a non-zero allocation amount A; a null array gives
     * false. Such a point enters the product loop in importData4 even without quantities.
     */
    private boolean isAllocationEnteredPerCP_Dept(CPU consPointParam){
        PrdU[] productParams = consPointParam.getPrds();
        for (int p=0; productParams!=null && p<productParams.length; p++){
            PrdU productParam = productParams[p];
            if(productParam.getA() != 0){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Imports a version-4 or later upload. It validates plant and device, optionally saves the raw
     * upload as XML, and derives order and count dates from the uploaded day. Then, per
     * department, it stores occupancy, and per consumption point it creates internet orders,
     * allocations and count-sequence changes. Only orders from this call are processed at the end,
     * and only when the version string is at least 3 and confirmYN is Y. The log file is closed in
     * finally.
     */
    public long importData4(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo) throws ServerArchipelException{
        
        long returnValue = STATUS_UNEXPECTED;
        long plantID = -1;
        try{
        	log = new LALogFile(plantCode, pdaCode ,"Import_","Start import Linen Assistant");
        	// Holds only the orders created or reused in this call, leaving out already processed
        	// and failed ones. The final processing step therefore handles just this upload's
        	// orders.
        	ArrayList orderListCreated = new ArrayList();
        	Plant plant = isValidPlantCode(plantCode);
        	if (plant == null){
        		log.write("Status invalid Plant code, import stoped! ");
        		// The status is assigned and returned in one statement; finally still writes the
        		// end line and closes the log.
        		return returnValue = STATUS_INVALIDPLANT;
        	}
        	try{
        		// plantID is fetched separately and decides only the message written when the
        		// lookup fails. If the lookup throws, getDebugLevel is skipped and debugLevel
        		// keeps its current value.
        		plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
        		debugLevel = getDebugLevel(plant);    
        	}catch(Exception ex){
        		if (plantID == -1 ){
        			ExceptionHandlerServer.addToLogOnly("no plants found for plant code = " + plantCode);
        		}
        	}
        	boolean writeInXmlFiles = uploadInfo.getWriteXML();
        	// The device must belong to the plant found above. A missing device stops the import
        	// with STATUS_PDACODENOTFOUND.
        	MobileDevice mobileDevice = isValidMobileCode(plant.getID(), pdaCode);
        	if (mobileDevice == null){
        		log.write("Status invalid PDA Code, import stoped! ");
        		return returnValue = STATUS_PDACODENOTFOUND;
        	}

        	// When the upload asks for it, its text form is saved to XML files under the plant and
        	// device codes before any processing, so the file exists even if processing fails.
        	if (writeInXmlFiles){
        		String uploadStr = uploadInfo.toString();
        		LALogFile.saveXMLIntoFiles(plant.getCode(), pdaCode, uploadStr);
        	}
        	
        	// Only the integer part of the version counts: 6.1 gives 6 and 5 gives 5. An
        	// unparsable version leaves -1, which turns off the version 5 count-sequence update
        	// and the version 6 schedule checks.
        	int versionMajor = -1;
        	try{    
        		versionMajor = Double.valueOf(version).intValue();
        	}catch(Exception ex){
        		ExceptionHandlerServer.handleWithLogOnly(ex, "version number exception " +version);
        	}
        	log.write("Version PDA LinenAssistant is " +versionMajor);
        	
            Date orderdate = null;
            Date countdate = null;
            Calendar cal = Calendar.getInstance();
            Date today=new Date(cal.getTimeInMillis());
            // Order and count dates start from the same calculation. Equal day numbers keep today,
            // and a today one higher than the upload day moves back one day. Otherwise the date
            // moves forward to the next such day. Example: with today 5, upload day 4 gives
            // yesterday, upload day 3 gives 7 - 5 + 3 = 5 days ahead, and upload day 6 gives 1 day
            // ahead.
            int dayNumberToday = ABSUtil.getABSDayOfWeek(today);
            if(dayNumberToday != uploadInfo.getDayNr()){
                if (dayNumberToday - uploadInfo.getDayNr()== 1)
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                else if (dayNumberToday <= uploadInfo.getDayNr()) {
                    cal.add(Calendar.DAY_OF_YEAR, uploadInfo.getDayNr() - dayNumberToday);
                } else {
                    cal.add(Calendar.DAY_OF_YEAR, 7 - dayNumberToday + uploadInfo.getDayNr());
                }
            }
            orderdate=new Date(cal.getTimeInMillis());
            countdate=new Date(cal.getTimeInMillis());
            log.write("Order date is " + orderdate + ", Count date is " + countdate);
            
            boolean importOccupancyHHT = false;
            
            Customer customer = new Customer(uploadInfo.getCustID());
            // The loaded customer supplies the allocation method, the occupancy flag, the currency
            // passed to allocation and the language used for line descriptions.
            pdCustomer.loadInfo(customer);
            boolean processOrdersFromPDA = false;
            
            // Get bulk delivery department
            long bulkDeptID = pdCustomer.getBulkDeliveryDepartment(uploadInfo.getCustID());
            // When no bulk delivery department is configured, the customer's first department is
            // used, and the bulk point is that department's first point. Either value stays -1
            // when not found and is passed to processAllocation as -1.
            long bulkDP = -1;
            if (bulkDeptID == -1)
            	bulkDeptID = pdDepartment.getFirstDepartmentIdForCustomer(uploadInfo.getCustID());
            // Get bulk distribution point
            if(bulkDeptID != -1){
            	try{
            		bulkDP = pdDistributionPoint.getFirstDistributionPointOfDepartment(bulkDeptID, false);
            	}catch(Exception ex){
            		log.write(ex,"No bulk distribution point found! ");
            	}
            }
            
            importOccupancyHHT = customer.isImportOccupancyHHT();
            
            // These flags decide what each consumption point produces. Before version 6, order
            // creation stays on, and allocation applies to every customer with allocation method
            // 2. From version 6 the route schedule is loaded. Replenishment type 0 allows orders
            // and any other type suppresses them, and allocation additionally needs type 1.
            boolean createInternetOrder = true;
            long stockCountScheduleID = uploadInfo.getRouteID();
            StockCountSchedule sc = new StockCountSchedule();
            sc.setID(stockCountScheduleID);
            // determineCountDate starts true for allocation method 2 and, from version 6, also
            // needs delivery day determination 1 on the schedule.
            boolean determineCountDate = customer.getAllocationMethod() == 2 ? true : false;
            boolean isForAllocation = customer.getAllocationMethod() == 2 ? true : false;
            if (versionMajor >=6){
            	// loadInfo fills the schedule from the uploaded route ID. The same object is
            	// passed to processAllocation for each product.
            	pdStockCountSchedule.loadInfo(sc);
            	if (determineCountDate)
            		determineCountDate = (sc.getDeliveryDayDetermination()== 1)?true:false;
            	if (isForAllocation)
            		isForAllocation = (sc.getReplenishmentType() == 1) ? true:false;
            	if (sc.getReplenishmentType() == 0){
            		createInternetOrder = true;
            	}else{
            		createInternetOrder = false;    		
            	}
            }
            if (determineCountDate){
            	// count date sent by the PDA as yyyyMMdd
            	String scountdate = uploadInfo.getCountDate();
            	if (scountdate!=null && !scountdate.equals("")){
                	// Characters 0 to 3 give the year, 4 to 5 the month and 6 to 7 the day, and
                	// the month is passed minus one. An empty text keeps the count date computed
                	// above and only writes a warning.
                	int year = Integer.parseInt(scountdate.substring(0,4));
                	int month = Integer.parseInt(scountdate.substring(4,6));
                	int day = Integer.parseInt(scountdate.substring(6,8));
                	countdate = ABSUtil.getDateFromYearMonthDay(year, month - 1, day);
                	log.write("Countdate recalculated when allocation methid is WEB_PDA " + countdate);
            	}else{
                	log.write("Please check Countdate is empty !!! " + countdate);
            	}
            }
            	
            // For allocation, when the days differ, the count date moves back to the most recent
            // past day with the upload's number, replacing any date taken from the upload.
            // Example: today 5 and upload day 3 go back 2 days; today 2 and upload day 5 go back 7
            // - 5 + 2 = 4 days.
            if (isForAllocation && (dayNumberToday != uploadInfo.getDayNr())){
            	cal.setTime(today);
                if (dayNumberToday > uploadInfo.getDayNr()) {
                    cal.add(Calendar.DAY_OF_YEAR, (dayNumberToday - uploadInfo.getDayNr()) * -1);
                } else {
                    cal.add(Calendar.DAY_OF_YEAR, (7 - uploadInfo.getDayNr() + dayNumberToday) * -1);
                }
                countdate = new Date(cal.getTimeInMillis());
            }
            	
            DeptU[] departments = uploadInfo.getDepts();
            for (int d=0; departments != null && d<departments.length; d++){
            	DeptU departmentParam = departments[d];
            	log.write("process department deptID " + departmentParam.getDeptID());
                // Occupancy is stored per department before its points. A failure stops the import
                // with STATUS_UNEXPECTED, and because the return is inside the try, finally still
                // closes the log.
                if (importOccupancyHHT){
                    Department dept = new Department(departmentParam.getDeptID());
                    try{
                        pdDepartment.loadInfo(dept);
                        dept.setOccupancy(departmentParam.getOcc());
                        pdDepartment.storeInfo(dept);
                        log.write("Store Occupancy for department dept ID " + departmentParam.getDeptID() + " department number " + dept.getNumber());
                        Transaction.commit();
                    } catch(ExhaustedResultSetException ers){
		                    returnValue = STATUS_UNEXPECTED;
		                    log.write("Error Unexpected : Store Occupancy for department dept ID " + departmentParam.getDeptID() + " department number " + dept.getNumber());
		                    return returnValue;
                    }catch(ServerArchipelException sae){
		                    returnValue = STATUS_UNEXPECTED;
		                    log.write(sae,"Error Unexpected : Store Occupancy for department dept ID " + departmentParam.getDeptID() + " department number " + dept.getNumber());
		                    return returnValue;
                    }
                }
            	
                CPU[] consPointParams = departmentParam.getcps();
                for (int c=0; consPointParams != null && c<consPointParams.length; c++){
                	CPU consPointParam = consPointParams[c];
                	log.write("\tProcess Consumption Point ID " + consPointParam.getcpID());
                	PrdU[] productParams = consPointParam.getPrds();
                	InternetOrder internetOrder = null;
                	boolean processInternetOrders = false;
                	// Create IO
                	if (isQtyEnteredPerCP_Dept(consPointParam)){
                		
                        if (createInternetOrder){
                            // The order is made for the count date, which differs from the order
                            // date when the count date was read from the upload or moved for
                            // allocation.
                            internetOrder = createInternetOrder(consPointParam, departmentParam, countdate, uploadInfo.getCustID());
                            processInternetOrders = true;
	                    	// A marker of -3 or -2 leaves processInternetOrders false, so no lines
	                    	// are written for that point.
	                    	if (internetOrder.getID() == -3 ){
	                    		returnValue = STATUS_ORDERSEXIST;
	                    		processInternetOrders = false;
	                    	}else if (internetOrder.getID() == -2 ){
	                    		processInternetOrders = false;
	                    	}else{
                                orderListCreated.add(internetOrder);
	                    	}
                        }else{
                            processInternetOrders = false;
                        }
                        
                	}
                	// process IO's or create allocation
                	if ((processInternetOrders && (internetOrder != null)) || (isAllocationEnteredPerCP_Dept(consPointParam))){
                		ArrayList iolinesList = null;
                		for (int p=0; productParams!=null && p<productParams.length; p++){
                			PrdU productParam = productParams[p];
                			
                			if (((processInternetOrders && (internetOrder != null))) || (productParam.getA() != 0)){
	                			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(productParam.getI());
	                			ProductListPerCustomer plpc = null;
	                			try{
	                				pdProductListPerDistributionPoint.load(plpdp);
	                				// The customer product list is looked up for the count date,
	                				// where importData3 used the order date. A lookup failure
	                				// skips the product.
	                				plpc = pdProductListPerCustomer.getProductListPerCustomer(countdate, uploadInfo.getCustID(), plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
	
	                			}catch(Exception ex3){
	                				log.write(ex3,"Error when determine product list per customer, product is skiped prodID = " + productParam.getI() 
	                						+ " Qty " + productParam.getQ());
	                				continue;
	                			}
	                			if (processInternetOrders && internetOrder != null){
		                			InternetOrderLine iol = null;
		                			// createInternetOrderLines returns null for a product without
		                			// quantity, and that value is added to iolinesList as it is.
		                			iol = createInternetOrderLines(internetOrder, plpdp, plpc, customer, plant, productParam);
		                			if (iolinesList != null){
		                				iolinesList.add(iol);
		                			}else{
		                				iolinesList = new ArrayList();
		                				iolinesList.add(iol);
		                			}
	                			}
//	                    		If allocation found, process it
	                			try{
	                				// Allocation runs only when the customer qualifies and this
	                				// product has an amount; the uploaded Q text goes along as the
	                				// on-hand count. The commit follows each product, so a failing
	                				// product is rolled back alone.
	                				if (isForAllocation && (productParam.getA() != 0))	{
	                					if(processAllocation(uploadInfo.getCustID(), productParam.getA(), countdate, departmentParam.getDeptID(), 
	                							consPointParam.getcpID(), plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID(),
	                							customer.getCurrency().getID(), bulkDeptID, bulkDP,sc, productParam.getQ(), plpdp.getID()) == 0){
	                						
	                					}
	                					Transaction.commit();
	                					if (debugLevel >=6)
	                						log.write("\t\tDelivery history created/updated for CP " + consPointParam.getcpID() + " for product"+ plpdp.getProduct().getCode() + " qty =" + productParam.getA());
	                				}
	                			}catch(Exception ex){
	                				Transaction.rollback();
	                				log.write(ex,"Error when Process Allocation ");
	                			}
                			}
                		}
                		if ((iolinesList != null) && (iolinesList.size()>0)){
                			// The collected lines are attached to the same order object already
                			// held in orderListCreated, so processing at the end sees them.
                			internetOrder.setInternetOrderLines(iolinesList);
                		}
                		// An H value of Y, in any letter case, on any product of the point
                		// triggers the count-sequence update below.
                		boolean orderHasChanged = false;
                		for(int q = 0; q < productParams.length; q++){
                			if(productParams[q] != null && productParams[q].getH() != null && productParams[q].getH().equalsIgnoreCase("Y")){
                				orderHasChanged = true;
                			}
                		}
                		// Count sequences are rewritten only from version 5. After the lock call,
                		// the uploaded products are passed with offset 5001, then a range call for
                		// the whole point uses bounds 5000 and length + 1 + 5000. Finally the
                		// uploaded products are passed with -5000. All of this is one transaction
                		// that rolls back on any failure. Example: 12 uploaded products give the
                		// bound 5013.
                		if (versionMajor>=5 && orderHasChanged){
		                	try{
		                		pdProductListPerDistributionPoint.selectWithLockCountSequenceForDistribPoint(consPointParam.getcpID());
		                		pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(productParams, 5001, false);
		                		int tryIdx = 0;
		                		// Only the range call is retried, up to three times with a
		                		// one-second pause, and setting tryIdx to 3 ends the loop after a
		                		// success. After three failures the code moves on to the last step
		                		// without raising an error.
		                		while (tryIdx<3){
		                			try{
		                				pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(consPointParam.getcpID(), 5000, productParams.length + 1 + 5000);
		                				tryIdx=3;
		                			}catch(Exception ex1){
		                				log.write(ex1,"Error when update Count Sequence for existing products!");
		                				try{
		                					java.lang.Thread.sleep(1000);
		                				}catch(InterruptedException e){}
		                				tryIdx++;
		                			}
		                		}
		                		pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(productParams, -5000, true);
		                		Transaction.commit();
		                	}catch(Exception ex){
		                		Transaction.rollback();
		                		log.write(ex,"Error when update Count Sequence!");
		                	}
                		}else{
                    		// Without a sequence change, the point's work is committed here.
                    		Transaction.commit();
                		}
                	}
                }
            }
            log.write("confirm internet orders confirmYN = " + confirmYN);
            // STATUS_ORDERSEXIST is kept; every other value, including STATUS_UNEXPECTED, becomes
            // STATUS_OK.
            if ((returnValue != STATUS_UNEXPECTED) && (returnValue == STATUS_ORDERSEXIST)){
            	returnValue =  returnValue;
            }else{
            	returnValue = STATUS_OK;	
            }
            // Processing needs three things: a version string of at least 3 by string comparison,
            // confirmYN equal to Y, and at least one order from this call. The order list is also
            // handed to the log file before processing starts.
            if ((version.compareTo(FILEVERSION_3)>=0) && (confirmYN.equals("Y")) && ((orderListCreated != null) && (orderListCreated.size()>0))){
                try{
                    log.write("Start  process Internet Orders  ");
                    log.setOrderList(orderListCreated);
                    stockCountingService.processInternetOrdersWithTrans(null, uploadInfo.getCustID(), "", -1, true, null, log, orderListCreated);
                    log.write("End process Internet Order!");
                    Transaction.commit();
                	
                }catch (Exception e) {
                    returnValue = STATUS_ORDERSNOTPROCESSED;
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error process internet orders");
                    log.write(e, "Error process internet orders");
                }
            }
        } catch (ServerArchipelException exImport) {
            // Only ServerArchipelException is mapped to STATUS_UNEXPECTED here; finally then
            // writes the end line and closes the log.
            returnValue = STATUS_UNEXPECTED;
            ExceptionHandlerServer.handleWithLogOnly(exImport, "Error importing data from PDA!");
            log.write(exImport, "Error importing data from PDA!");
        }finally{
        	log.write("End process Import Data!");
        	log.closeFile();
        }
        return returnValue;
    }
    
    /**
     * Builds an unsaved delivery history record for an allocated quantity. The ordered amount is 0
     * and the delivered amount is allocQty, with day, week and year derived from the delivery
     * date. Pack products get pack indication 3 and others 1, and the parent product ID fills both
     * parent fields.
     */
    private DeliveryHistory getDeliveryHistory(
			long customerID, long idDept, long idDP, long idProd, long idSize,
			long idFinMethod, long currencyID, Date delDate, int allocQty, Product product, BusinessUnit buInvoice, BusinessUnit buProcess, double pieceWeight) throws ServerArchipelException {
		
		DeliveryHistory dh = new DeliveryHistory();
		
		dh.setCustomerLink(new CustomerLink(customerID));
		dh.setDepartmentLink(new DepartmentLink(idDept));
		dh.setDistributionPointLink(new DistributionPointLink(idDP));
		dh.setProductLink(new ProductLink(idProd));
		dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));
		dh.setFinishingMethod(new FinishingMethod(idFinMethod));
		dh.setCurrency(new Currency(currencyID));
		dh.setDeliveryDate(delDate);
		dh.setDayNumber(ABSUtil.getABSDayOfWeek(delDate));
		dh.setWeek(ABSUtil.getWeekNumber(delDate));
		dh.setYear(ABSUtil.getYearNumberOfWeek(delDate));
		dh.setAmountOrdered(0);
		dh.setAmountDelivered(allocQty);
		dh.setProcessBusinessUnit(buProcess);
		dh.setInvoiceBusinessUnit(buInvoice);
    	dh.setPackIndication(product.isPack()?(short) 3:(short) 1);
    	dh.setParentProductID(product.getParentProduct().getID());
    	dh.setParentPackProductID(product.getParentProduct().getID());
    	dh.setPieceWeight(pieceWeight);
    	
		return dh;
	}

    /**
     * Runs one reallocation for a product at a consumption point. On-hand comes from the uploaded
     * text, and null or non-numeric text gives 0. The par level is the entry's standard delivery
     * quantity for the delivery date's weekday. Returns 0 on success or
     * STATUS_ALLOCATIONNOTPROCESSED when the processor throws; commit and rollback are left to the
     * caller.
     */
    public long processAllocation(long customerID, int allocQty
    		, Date delDate, long idDept
    		, long idDP, long idProd, long idSize
    		, long idFinMethod, long currencyID, long bulkDeptID
    		, long bulkDpID, StockCountSchedule sc, String onHandString
    		, long plpdID) throws ServerArchipelException{
    	
    	long id = -1;
    	long returnValue = 0;
		BusinessUnit buProcess = null;
		// The processor is fetched from the application context on every call.
		AllocationProcessor allocationProcessor = Main.getBean(AllocationProcessor.class);
		int onHand = 0;
		int parLevel = 0;
		
		try{
			onHand = Integer.parseInt(onHandString);
		}catch(NumberFormatException | NullPointerException e){
			onHand = 0;
		}
		
		try{
			// Only NumberFormatException and NullPointerException fall back to 0 here; other
			// exceptions from the lookup propagate to the caller.
			parLevel = pdProductListPerDistributionPoint.getStandardDelQtyForPLPD(plpdID, ABSUtil.getABSDayOfWeek(delDate));
		}catch(NumberFormatException | NullPointerException e){
			parLevel = 0;
		}

		try{
			log.write("Calling allocationProcessor.processReallocate "+idProd + " " + parLevel + " " + onHand + " " + allocQty + " " + customerID );
			// The schedule ID becomes -1 when sc is null. Par level, on-hand and allocated
			// quantity follow the product, size and finishing method IDs in that order.
			allocationProcessor.processReallocateWindowsPDA(delDate, 
					(sc != null ? sc.getID():-1), idDP, bulkDpID, 
					idProd, idSize, idFinMethod, 
					parLevel, onHand, allocQty, -1, customerID, true);
		}catch(Exception e1){
			returnValue=STATUS_ALLOCATIONNOTPROCESSED;
			log.write(e1,"Error calling allocationProcessor.processReallocate");
		}
    	return returnValue;
    }
    
	public long importData5(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo) throws ServerArchipelException{
		// Version-5 uploads take exactly the importData4 path, with the same statuses and log
		// file.
		return importData4(plantCode, pdaCode,  version,  confirmYN,  uploadInfo);
	}

	/**
	 * Imports the oldest upload format along the lines of importData3. The quantity arrives as a
	 * number, so no parsing step can skip a product, and no order processing follows. After the
	 * loops it returns STATUS_ORDERSEXIST when any point had a processed order, otherwise
	 * STATUS_OK.
	 */
	public long importData(String plantCode, String pdaCode, String version, UploadInfoParam uploadInfo) throws ServerArchipelException{
        
        long returnValue = STATUS_UNEXPECTED;
        try{
            boolean ok = true;
            SelectionCriteria sc = new SelectionCriteria();
  
            ArrayList plants = null;
            if (plantCode==null || plantCode.length()==0){
                ok = false;
            }else{
                try{
                    sc.resetConditions();
                    sc.addCondition("code",1, plantCode, 9);
                    plants = pdPlant.getCollection(sc);
                    if (plants == null || plants.size()==0){
                        ok = false;
                    }
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    return returnValue;
                }
            }
            if (ok){
                Plant plant = (Plant)plants.get(0);
                plants = null;
                ok = true;

                ArrayList mobileDevices = null;
                if (pdaCode==null || pdaCode.length()==0){
                    ok = false;
                }else{
                    try{
                        sc.resetConditions();
                        sc.addCondition("plant",1, plant.getID(), 9);
                        sc.addCondition("code",1, pdaCode, 9);
                        mobileDevices = pdMobileDevice.getCollection(sc);
                        if (mobileDevices == null || mobileDevices.size()==0){
                            ok = false;
                        }
                    }catch(Exception ex){
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        return returnValue;
                    }
                }
                if (ok){
                    
                    Date orderdate = null;
                    Calendar cal = Calendar.getInstance();
                    Date today=new Date(cal.getTimeInMillis());
                    int dayNumberToday = ABSUtil.getABSDayOfWeek(today);
                    // The date moves to the next day with the upload's number, today included.
                    // Example: today 6 and upload day 1 give 7 - 6 + 1 = 2 days ahead.
                    if (dayNumberToday <= uploadInfo.getDayNumber()) {
                        cal.add(Calendar.DAY_OF_YEAR, uploadInfo.getDayNumber() - dayNumberToday);
                    } else {
                        cal.add(Calendar.DAY_OF_YEAR, 7 - dayNumberToday + uploadInfo.getDayNumber());
                    }
                    orderdate=new Date(cal.getTimeInMillis());

                    boolean importOccupancyHHT = false;
                    
                    Customer customer = new Customer(uploadInfo.getCustomerID());
                    pdCustomer.loadInfo(customer);
                    importOccupancyHHT = customer.isImportOccupancyHHT();

                    DepartmentUploadParam[] departments = uploadInfo.getDepartments();
                    for (int d=0; departments != null && d<departments.length; d++){
                        DepartmentUploadParam departmentParam = departments[d];

                        // Occupancy uses load and store here, as in importData3, while importData4
                        // uses loadInfo and storeInfo.
                        if (importOccupancyHHT){
                            Department dept = new Department(departmentParam.getDeptID());
                            try{
                                pdDepartment.load(dept);
                                dept.setOccupancy(departmentParam.getOccupation());
                                pdDepartment.store(dept);
                                Transaction.commit();
                            }catch(ExhaustedResultSetException ers){
                                returnValue = STATUS_UNEXPECTED;
                                return returnValue;
                            }catch(ServerArchipelException sae){
                                ExceptionHandlerServer.handleWithLogOnly(sae, "");
                                returnValue = STATUS_UNEXPECTED;
                                return returnValue;
                            }
                        }
                        
                        ConsPointUploadParam[] consPointParams = departmentParam.getConsumptionPoints();
                        for (int c=0; consPointParams != null && c<consPointParams.length; c++){
                            ConsPointUploadParam consPointParam = consPointParams[c];

                            InternetOrder internetOrder = new InternetOrder();
                            internetOrder.setDistributionPoint(new DistributionPoint(consPointParam.getConspntID()));
                            internetOrder.setStatus(2);
                            internetOrder.setDate(orderdate);
                            try{
                                pdInternetOrder.create(internetOrder, false);
                                Transaction.commit();
                            }catch(UniqueConstrainedException uce){
                                Transaction.rollback();
                                
                                sc.resetConditions();
                                sc.addCondition("date",1, orderdate, 9);
                                sc.addCondition("distributionPoint",1, consPointParam.getConspntID(), 9);
                                
                                ArrayList internetOrdersArray=pdInternetOrder.getCollection(sc);
                                if (internetOrdersArray.size()!=0){
                                    internetOrder=(InternetOrder)internetOrdersArray.get(0);
                                    if (internetOrder.getStatus() >= 3){
                                        returnValue = STATUS_ORDERSEXIST;
                                        continue;
                                    }
                                    try{
                                        internetOrder.setStatus(2);
                                        pdInternetOrder.store(internetOrder);
                                        Transaction.commit();
                                    }catch(Exception ex2){
                                        Transaction.rollback();
                                        ExceptionHandlerServer.handleWithLogOnly(ex2, "");
                                    }
                                }
                            }catch(Exception ex){
                                ExceptionHandlerServer.handle(ex);
                                continue;
                            }
                            
                            ProductUploadParam[] productParams = consPointParam.getProducts();
                            for (int p=0; productParams!=null && p<productParams.length; p++){
                                ProductUploadParam productParam = productParams[p];
                                
                                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(productParam.getProductListID());
                                ProductListPerCustomer plpc = null;
                                try{
                                    pdProductListPerDistributionPoint.load(plpdp);
                                    plpc = pdProductListPerCustomer.getProductListPerCustomer(orderdate, uploadInfo.getCustomerID(), plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
                                }catch(Exception ex3){
                                    ExceptionHandlerServer.handleWithLogOnly(ex3, "");
                                    continue;
                                }
                                
                                InternetOrderLine internetOrderLine = new InternetOrderLine();
                                internetOrderLine.setID(internetOrder.getID());
                                internetOrderLine.setProduct(new Product(plpdp.getProduct().getID()));
                                internetOrderLine.getProduct().setCode(plpc!=null && plpc.getCustomCode()!= null?plpc.getCustomCode():plpdp.getProduct().getCode());
                                DescriptionObject objDesc = plpdp.getProduct().getDescription(customer.getLanguage());
                                String desc = null;
                                if (objDesc != null){
                                    desc = objDesc.getDescription();
                                }
                                if (desc == null){
                                    objDesc = plpdp.getProduct().getDescription(plant.getLanguage());
                                    if (objDesc != null){
                                        desc = objDesc.getDescription();
                                    }
                                }
                                DescriptionObject descObj = new DescriptionObject('X',null,plpc!=null && plpc.getCustomDescription()!= null?plpc.getCustomDescription():desc);
                                internetOrderLine.getProduct().addDescription(descObj);
                                internetOrderLine.setSizeDefinition(plpdp.getSizeDefinition());
                                internetOrderLine.setFinishingMethod(plpdp.getFinishingMethod());
                                internetOrderLine.setType("Y".equals(productParam.getOrder())?2:1);
                                internetOrderLine.setFixedAmount("Y".equals(productParam.getFixed()));
                                internetOrderLine.setDeliveryVariationID(-999);
                                internetOrderLine.setQuantity(productParam.getQuantity());  
                            
                                try {
                                    addInternetOrderLine(internetOrder.getID(), internetOrderLine);
                                    Transaction.commit();
                                }catch(Exception ex) {
                                    Transaction.rollback();
                                    ExceptionHandlerServer.handle(ex);
                                }
                            }
                        }
                    }
                    // True only for STATUS_ORDERSEXIST. Everything else, including
                    // STATUS_UNEXPECTED left from the start, is replaced by STATUS_OK.
                    if (returnValue != STATUS_UNEXPECTED && returnValue == STATUS_ORDERSEXIST){
                    	return returnValue;
                    }else{
                    	returnValue = STATUS_OK;	
                	}
                }else
                    returnValue = STATUS_PDACODENOTFOUND;
            }else
                returnValue = STATUS_INVALIDPLANT;
        } catch (Exception exImport) {
            // Errors outside the inner handlers are logged, and whatever status was last set is
            // returned.
            ExceptionHandlerServer.handleWithLogOnly(exImport, "Error importing data from PDA!");
        }
        return returnValue;
	}
    
	/**
	 * Runs importData and then, for version strings of at least 2 and confirmYN equal to Y,
	 * processes the customer's internet orders, also after STATUS_ORDERSEXIST. A processing
	 * failure turns the result into STATUS_ORDERSNOTPROCESSED while the imported orders stay
	 * stored.
	 */
	public long importData2(String plantCode, String pdaCode, String version, String confirmYN, UploadInfoParam uploadInfo) throws ServerArchipelException{
		
		long returnValue = importData(plantCode, pdaCode, version,uploadInfo);
		if ((returnValue == STATUS_ORDERSEXIST || returnValue == STATUS_OK) && (version.compareTo(FILEVERSION_2)>=0) && (confirmYN.equals("Y"))){
		            
            try{
            	ArrayList all = null;
            	try{
            		all = stockCountingService.processInternetOrdersWithTrans(null, uploadInfo.getCustomerID(), "", -1, true, null, null);
            		Transaction.commit();
            	}catch(ServerArchipelException ex){
            		all = null;
            		returnValue = STATUS_ORDERSNOTPROCESSED;
            		ExceptionHandlerServer.handleWithLogOnly(ex, "Error process internet orders");
            	}

            }
            catch (Exception e) {
                returnValue = STATUS_ORDERSNOTPROCESSED;
                ExceptionHandlerServer.handleWithLogOnly(e, "Error process internet orders");
            }
        }

		return returnValue;
	}

	/**
	 * Builds and stores one order line for importData4 and returns it, or returns null when the
	 * product has no quantity text. An unparsable quantity is logged and leaves 0, so the line is
	 * still written with quantity 0. Code and description follow the same custom-then-language
	 * fallback as importData3.
	 */
	private InternetOrderLine createInternetOrderLines(InternetOrder internetOrder, ProductListPerDistributionPoint plpdp, ProductListPerCustomer plpc, Customer customer, Plant plant, PrdU productParam) throws ServerArchipelException{
        if(productParam.getQ() != null && !productParam.getQ().equals("")){
            Calendar cal=Calendar.getInstance();  
            cal.setTime(internetOrder.getDate());
            // DAY_OF_WEEK uses Java's numbering, so it is converted before the per-weekday norm
            // stock and standard delivery lookups below.
            int dayOfWeek = ABSUtil.fromJavaToABSDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
            
            int qty = 0;
            try{
            	qty = Integer.parseInt(productParam.getQ());
            }catch(Exception ex){
            	log.write(ex,"Error when convert qty in order to create Internet Order Line qty = " + productParam.getQ());
            }
        	InternetOrderLine internetOrderLine = new InternetOrderLine();
        	internetOrderLine.setID(internetOrder.getID());
        	internetOrderLine.setProduct(new Product(plpdp.getProduct().getID()));
        	internetOrderLine.getProduct().setCode(plpc!=null && plpc.getCustomCode()!= null?plpc.getCustomCode():plpdp.getProduct().getCode());
        	DescriptionObject objDesc = plpdp.getProduct().getDescription(customer.getLanguage());
        	String desc = null;
        	if (objDesc != null){
        		desc = objDesc.getDescription();
        	}
        	if (desc == null){
        		objDesc = plpdp.getProduct().getDescription(plant.getLanguage());
        		if (objDesc != null){
        			desc = objDesc.getDescription();
        		}
        	}
        	
            DescriptionObject descObj = new DescriptionObject('X',null,plpc!=null && plpc.getCustomDescription()!= null?plpc.getCustomDescription():desc);
            internetOrderLine.getProduct().addDescription(descObj);
            
            internetOrderLine.setSizeDefinition(plpdp.getSizeDefinition());
            internetOrderLine.setFinishingMethod(plpdp.getFinishingMethod());
            internetOrderLine.setType("Y".equals(productParam.getO())?2:1);
            internetOrderLine.setFixedAmount("Y".equals(productParam.getX()));
            internetOrderLine.setDeliveryVariationID(-999);
            internetOrderLine.setNormStockAmount(pdProductListPerDistributionPoint.getNormStockQtyForPLPD(plpdp.getID(), dayOfWeek));
            internetOrderLine.setStandardDeliveryAmount(pdProductListPerDistributionPoint.getStandardDelQtyForPLPD(plpdp.getID(), dayOfWeek));
            internetOrderLine.setQuantity(qty);  
        	// Each line commits on its own; a failure is rolled back and logged, and the line
        	// object is returned either way.
        	try {
        	    addInternetOrderLine(internetOrder.getID(), internetOrderLine);
            	Transaction.commit();
                log.write("\t\tCreate / Save Internet Order Line for Product " + internetOrderLine.getProduct().getCode() + " Size " + internetOrderLine.getSizeDefinition().getCode()
                		+ " Finishing Method " + internetOrderLine.getFinishingMethod().getCode() + " Order Line id = " + internetOrderLine.getID());
        	}catch(Exception ex) {
            	Transaction.rollback();
                log.write(ex,"Error when create Internet Order Line ");
        	}
        	return internetOrderLine;
        }
        return null;
	}
	
	/**
	 * Stores the line on the existing internet order line with the same product, size and
	 * finishing method, or creates a new line when none exists.
	 */
    public void addInternetOrderLine(long internetOrderID, InternetOrderLine internetOrderLine) throws ServerArchipelException{
        // The lookup matches order ID, product link, size definition link and finishing method. A
        // failed lookup is ignored and leaves -1, which leads to the create branch.
        long id = -1;
        try{
            id = HelperService.getIDByCode("INTERNETORDERLINE", "INTERNETORDERLINE_ID",4, new String[]{"INTERNETORDER_ID","PRODUCT_LINK_ID","SIZEDEFINITION_LINK_ID","FINISHINGMETHOD_ID"}, new Object[]{Long.valueOf(internetOrderID), Long.valueOf(internetOrderLine.getProduct().getID()), Long.valueOf(internetOrderLine.getSizeDefinition().getID()), Long.valueOf(internetOrderLine.getFinishingMethod().getID())});
        }catch(ServerArchipelException e){}
        if (id > 0){
            internetOrderLine.setID(id);
            pdInternetOrder.createOrStoreLine(internetOrderID, internetOrderLine, false);
        }else{
            // On create, the ID returned by createOrStoreLine becomes the line's ID, which
            // createInternetOrderLines then logs.
            internetOrderLine.setID(pdInternetOrder.createOrStoreLine(internetOrderID, internetOrderLine, true)); 
        }
    }
	
	/**
	 * null becomes an empty string; any other value is returned unchanged.
	 */
	static String getString(String s){
		return s == null ? "" : s;
	}
	
	/**
	 * Orders DistributionPoint objects ascending by distribution point number. Equal numbers
	 * compare as 0, so Collections.sort keeps their previous relative order.
	 */
	static class ComparatorDistributionPoints implements Comparator{
		
		public ComparatorDistributionPoints(){
		
		}
		
		public int compare(Object o1, Object o2){
			DistributionPoint dp1 = (DistributionPoint)o1;
			DistributionPoint dp2 = (DistributionPoint)o2;
			if (dp1.getDistributionPointNumber() == dp2.getDistributionPointNumber())
				return 0;
			else if (dp1.getDistributionPointNumber() < dp2.getDistributionPointNumber())
				return -1;
			else
				return 1;
		}
	}
	
	
	/*******************************************************/
	/******* Export data for Exchangecart Assistant ********/
	/******************************************************/

		public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version) throws ServerArchipelException{
			// Checks that the plant code resolves and returns the plant's name and address with
			// the distinct ID code lengths. A failed plant lookup gives STATUS_INVALIDPLANT, no
			// lengths give status 2 and success gives STATUS_OK. Unlike the linen exports, the
			// state is copied without getString, so a missing state stays null.
			PlantStruct returnValue = new PlantStruct();
			try{
				returnValue.setStatusCode(STATUS_UNEXPECTED);
				long plantID = 0;
				Plant plant = null;
				try{
					plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
					plant = new Plant(plantID);
					pdPlant.load(plant);
				}catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					returnValue.setStatusCode(STATUS_INVALIDPLANT);
					return returnValue;
				}
				
				returnValue.setFileVersion(version);
				returnValue.setPlantCode(plant.getCode());
				returnValue.setPlantName(plant.getName());
				returnValue.setPlantAddress(getString(plant.getAddress().getStreet()) + " " 
						+ getString(plant.getAddress().getStreet2()));
				returnValue.setPlantCity(plant.getAddress().getCity());
				returnValue.setPlantState(plant.getAddress().getState());
				returnValue.setPlantZip(plant.getAddress().getZipCode());
		
				// An empty or null result ends the call with status 2, after the plant fields are
				// already filled.
				ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(-1, 3);
				if (lengthsID == null || lengthsID.size()==0){
					returnValue.setStatusCode(2);
					return returnValue;
				}
				
	            returnValue.setIDCodeRangesArray(lengthsID);
				returnValue.setStatusCode(STATUS_OK);
				
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error exporting exchangecart assistant data to PDA!");
				
			}
			return returnValue;
		}
		
		/**
		 * Finds the distribution point a container belongs to and returns its stock lines for the
		 * count day. Checks run in order: plant, container active today, a current or last
		 * distribution point, a delivery day, an existing packing note for containers already in
		 * the compared stay, and a process-ID code on the first stock line. Any exception in the
		 * container part returns STATUS_CONTAINERNOTFOUND.
		 */
		public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version) throws ServerArchipelException{
			ContainerStruct returnValue = new ContainerStruct();
			try{
				returnValue.setStatusCode(STATUS_UNEXPECTED);
				returnValue.setVersion(version);
				Calendar cal= Calendar.getInstance();
				Date today = new Date(cal.getTimeInMillis());
				
				long plantID = 0;
				long containerID = 0;
				Container container = null;
				DistributionPoint dp = null;
				try{
					// The plant ID is used later only to build the stock lines.
					plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
				}catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					returnValue.setStatusCode(STATUS_INVALIDPLANT);
					return returnValue;
				}
				try{
					// The container is found by its primary ID code. Its ID goes into the response
					// before the checks, so even a refused container is reported with it.
					containerID = HelperService.getIDByCode("CONTAINER","PRIMARYID" , "CONTAINER_ID", containerIDCode);
					container = new Container(containerID);
					pdContainer.loadInfo(container);
					returnValue.setContainerID(container.getID());
					// A container is active when dateActive is on or before today and dateInactive
					// is after today. Example: a container that becomes inactive today already
					// counts as inactive.
					if(!(( ABSUtil.compareSQLDates(container.getDateActive(), today) <= 0) && (ABSUtil.compareSQLDates(container.getDateInactive(), today) > 0))){
						returnValue.setStatusCode(STATUS_CONTAINERNOTACTIVE);
						return returnValue;
					}
					// With neither a current nor a last distribution point, the container cannot
					// be placed and STATUS_NODISTRPOINT is returned.
					if(container.getDistributionPoint() == null && container.getLastDistributionPoint() == null){
						returnValue.setStatusCode(STATUS_NODISTRPOINT);
						return returnValue;
					}
					// The current distribution point wins; the last one is used only when there is
					// no current one.
					if(container.getDistributionPoint() != null){
						dp = new DistributionPoint(container.getDistributionPoint().getID());
						pdDistributionPoint.loadRelatedInfo(dp);
					}else if (container.getLastDistributionPoint() != null){
						dp = new DistributionPoint(container.getLastDistributionPoint().getID());
						pdDistributionPoint.loadRelatedInfo(dp);
					}
						
					// When the related load leaves the department without a customer, department
					// and customer are loaded explicitly, so customer ID, number and name are
					// available below.
					if (dp != null && dp.getDepartment().getCustomer() == null){
						pdDepartment.loadInfo(dp.getDepartment());
						pdCustomer.loadInfo(dp.getDepartment().getCustomer());
					}
						
					ArrayList deliveryDayResults = pdStockCountScheduleDist.getDeliveryDay(dp.getDepartment().getCustomer().getID(), countDayID, dp.getID());
					// A null result means no delivery day and returns STATUS_NOSTOCKEXISTS;
					// otherwise the first value is read as a Long.
					long deliveryDay = (deliveryDayResults == null ? -1 : ((Long)deliveryDayResults.get(0)).longValue());
					if(deliveryDay == -1){
						returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
						return returnValue;
					}
						
					// The stay looked up with arguments 2 and 10 is compared with the container's
					// stay. processContainerCounts moves containers into this same stay after a
					// packing note is generated.
					Stay stayContainer = new Stay(AppServer.getInstance().getStayID(2, 10, session.getLocale()));
                    DistributionPointStruct distrPoint = new DistributionPointStruct(dp.getDepartment().getCustomer().getID()
                            , dp.getDepartment().getCustomer().getNumber(), dp.getDepartment().getCustomer().getName()
                            , dp.getDepartment().getID(), dp.getDepartment().getNumber(), dp.getDepartment().getDescription()
                            , dp.getID(), dp.getDistributionPointNumber(), dp.getDescription());
                    returnValue.setDistrPointStruct(distrPoint);
                    if (container.getStay().getID() == stayContainer.getID()){
//                    	Find last existing packingNote and send the PackingNote to the PDA
                    	try{
                    		// The note is searched by the container's last note number within the
                    		// container's business unit. When found, it is returned with
                    		// STATUS_EXISTPACKINGNOTE instead of stock lines; a lookup error is
                    		// logged and the call goes on to the stock lines.
                    		PackingNoteStruct pn = pdPackingNote.getNoteNumber_PDAInfo(container.getLastNoteNumber(), container.getBusinessUnit().getID());
                    		if (pn!=null){
                    			returnValue.setPackingNote(pn);
                    			returnValue.setStatusCode(STATUS_EXISTPACKINGNOTE);
                    			return returnValue;
                    		}
                    	}catch(Exception ex){
                    		ExceptionHandlerServer.handleWithLogOnly(ex, "Error determining packingNote!");
                    	}
                        
                    }                    

					// Whether an allocation schedule exists is passed to getStockLines and changes
					// how the lines are built.
					boolean allocation = pdProductListPerDistributionPoint.existsStockCountScheduleAllocation(countDayID,dp.getDepartment().getCustomer().getID(), dp.getID());
					ArrayList list = pdProductListPerDistributionPoint.getStockLines(dp.getID(),countDayID, plantID, allocation);
					if (list != null && list.size()>0){
						StockLevelStruct stock = (StockLevelStruct) list.get(0);
						// Only the first line's status is checked; STATUS_PRODPROCESSID returns
						// without the lines.
						if (stock.getStatusCode() == STATUS_PRODPROCESSID){
							returnValue.setStatusCode(STATUS_PRODPROCESSID);
							return returnValue;
						}
					}
                    returnValue.setStatusCode(STATUS_OK);
                    returnValue.setStockLevelsArray(list);
					return returnValue;
					
				}catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					returnValue.setStatusCode(STATUS_CONTAINERNOTFOUND);
					return returnValue;
				}
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error exporting exchangecart assistant data to PDA!");
			}
			return returnValue;
		}
		
		
	    /**
	     * Turns clean counts from a container into a delivery for its distribution point. With an
	     * allocation schedule, it builds one packing note directly from counts below the standard
	     * delivery amount. Otherwise it records an internet order and delivery variations for
	     * counts at or below the norm stock, generates packing notes and moves the container into
	     * the stay that getContainerStockInfo compares. The result carries the point, the note
	     * with its lines and fresh stock lines, or a status.
	     */
	    public ContainerStruct processContainerCounts(InputProcessContainer processContainer) throws ServerArchipelException{
	    	ContainerStruct returnValue = new ContainerStruct();
	    	try{
	    		returnValue.setStatusCode(STATUS_UNEXPECTED);
		        returnValue.setVersion(processContainer.getVersion());
		        Calendar cal= Calendar.getInstance();
		        Date today = new Date(cal.getTimeInMillis());
		        SelectionCriteria sc = new SelectionCriteria();
			    long plantID = 0;
			    long containerID = 0;
			    Container container = null;
			    DistributionPoint dp = null;
				BusinessUnit buProcess = null;					
			    try{
			        // An unknown plant code stops the call with STATUS_INVALIDPLANT before the
			        // container is read.
			        plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", processContainer.getPlantCode());
			    }catch(Exception e){
			        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			        returnValue.setStatusCode(STATUS_INVALIDPLANT);
			        return returnValue;
			    }
			    try{
			    	try{
						// The container is loaded by the ID the device sends, not by code as in
						// getContainerStockInfo. A failed load gives STATUS_CONTAINERNOTFOUND.
						containerID = processContainer.getContainerID();
						container = new Container(containerID);
						pdContainer.loadInfo(container);
			    	}catch(Exception e){
			    		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			    		returnValue.setStatusCode(STATUS_CONTAINERNOTFOUND);
			    		return returnValue;
	                }			        
			        returnValue.setContainerID(container.getID());
			        
			        try{
			        	// A failed distribution point load is reported as
			        	// STATUS_CONTAINERNOTACTIVE.
			        	dp = new DistributionPoint(processContainer.getDistribPointID());
				        pdDistributionPoint.loadRelatedInfo(dp);
				        if (dp.getDepartment().getCustomer() == null){
                            pdDepartment.loadInfo(dp.getDepartment());
                            pdCustomer.loadInfo(dp.getDepartment().getCustomer());
				        }
			        }catch(Exception e){
			        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			        	returnValue.setStatusCode(STATUS_CONTAINERNOTACTIVE);
			        	return returnValue;
	                }			        

	                // A point without a norm stock for the count day gives STATUS_NODISTRPOINT.
	                if(!pdProductListPerDistributionPoint.existsNormStockAmount(dp.getID(),processContainer.getCountDay())){
	                    returnValue.setStatusCode(STATUS_NODISTRPOINT);
	                    return returnValue;
	                }
	                
	                Date countDate = null;
	                // The count date is the next day with the device's count day number, today
	                // included. Example: today 4 and count day 6 give 2 days ahead; today 6 and
	                // count day 4 give 7 - 6 + 4 = 5 days ahead.
	                int countDay = ABSUtil.getABSDayOfWeek(today);
	                if (countDay <= processContainer.getCountDay()) {
	                    cal.add(Calendar.DAY_OF_YEAR, processContainer.getCountDay() - countDay);
                    } else {
                        cal.add(Calendar.DAY_OF_YEAR, 7 - countDay + processContainer.getCountDay());
                    }
	                countDate = new Date(cal.getTimeInMillis());
                        
                    long deliveryDay = -1;
                    Date deliveryDateVar = null; 
                    // Notes, variations and stops all use this delivery date, derived from the
                    // point and the count date by the manual determination query.
                    deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(dp, countDate);
                    
                    returnValue.setDistrPointStruct(new DistributionPointStruct(dp.getDepartment().getCustomer().getID()
                            , dp.getDepartment().getCustomer().getNumber(), dp.getDepartment().getCustomer().getName()
                            , dp.getDepartment().getID(), dp.getDepartment().getNumber(), dp.getDepartment().getDescription()
                            , dp.getID(), dp.getDistributionPointNumber(), dp.getDescription()));
//                  Check whether a stock count schedule with allocation exists for this distribution point
                    boolean allocation = pdProductListPerDistributionPoint.existsStockCountScheduleAllocation(processContainer.getCountDay(),dp.getDepartment().getCustomer().getID(), dp.getID());
                    if (allocation){
                    	// With allocation a packing note is built directly for every product counted below its standard delivery amount
                    	if (processContainer.getCleanCounts() != null && processContainer.getCleanCounts().length > 0){
                    		// firstTime makes sure the packing note header, business units, stop
                    		// and route are resolved once only, for the first product counted
                    		// short; every later line reuses pnId.
                    		boolean firstTime = true;
                    		ProductListPerDistributionPoint plpd = null;
                    		BusinessUnit buInvoice = null;
                    		BusinessUnit buInternal = null;
                    		PackingNote pn = null;
                    		Stop stop = null;
                    		long pnId = -1;
                    		for (int i = 0; i < processContainer.getCleanCounts().length; i++){
                    			CleanCountStruct count = processContainer.getCleanCounts()[i];
                    			plpd = new ProductListPerDistributionPoint(count.getPlpdID());
                    			pdProductListPerDistributionPoint.loadInfo(plpd);
                    			StandardDeliveryLine sdl = pdStandardDeliveryLine.getDataForPDAExchangeCartAssistant(plpd.getID(), deliveryDateVar);
                    			// The standard delivery amount is the first amount of the line for
                    			// the delivery date, and only counts strictly below it produce a
                    			// line. Example: standard 20 and count 14 give variation -14 and 6
                    			// to be delivered, while a count of 20 produces nothing.
                    			int sdaAmount = sdl.getAllAmounts().get(0).getAmount();
                    			if (count.getCleanCount() < sdaAmount){
                    				// the packing note header is created once, with the first product found
                    				if (firstTime){
                    					try{
                    						// Business units are resolved from the first short
                    						// product and apply to the whole note.
                    						buProcess = pdProduct.getProcessBusinessUnit(dp.getDepartment().getCustomer().getID(), plpd.getProduct().getID());
                    						buInvoice = pdProduct.getInvoiceBusinessUnit(dp.getDepartment().getCustomer().getID(), plpd.getProduct().getID());
                    						buInternal = pdProduct.getInternalProcessingBusinessUnitForProduct(buProcess.getID(), dp.getDepartment().getCustomer().getID(), plpd.getProduct().getID());
                    						RouteControl routeControl = null;
                    						Route route = null;
                    						// An existing stop for customer, date and delivery
                    						// point supplies route control and route. Otherwise
                    						// ROUTECONTROLCREATION decides: only 2 or 4 look up a
                    						// route stop, first for the delivery point and then
                    						// with -2, take its route, find or create the route
                    						// control for the date and get the stop from the
                    						// billing service. Other values leave route, route
                    						// control and stop empty.
                    						stop = pdStop.getStopForCustomerForDate(dp.getDepartment().getCustomer().getID(), deliveryDateVar, false, dp.getDeliveryPoint().getID(), -1);
                    						if (stop == null){
                    							int val = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
                    							boolean createRouteControl = val == 2 || val == 4;
                    							if (createRouteControl){
                    								RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(dp.getDepartment().getCustomer().getID(), deliveryDateVar, dp.getDeliveryPoint().getID(), buProcess.getID());
                    								if (rs == null){
                    									rs = pdRouteStop.getRouteStopForCustomerForDate(dp.getDepartment().getCustomer().getID(), deliveryDateVar, -2, buProcess.getID());
                    								}
                    								if (rs != null){
                    									route = rs.getRoute();
                    								}
                    								if (route != null){
                    									routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDateVar);
                    								}
                    								if (route != null && routeControl == null && createRouteControl){
                    									routeControl = PackingNoteGenerator.createNewRouteControl(session, pdRouteControl, route, deliveryDateVar);
                    								}
                    								if (routeControl != null){
                    									stop = billingService.getStopForRouteControlAndCustomer(dp.getDepartment().getCustomer(), routeControl, rs);
                    								}
                    							}
                    						}else{
                    							routeControl = stop.getRouteControl();
                    							route = routeControl.getRoute();
                    						}
                    						pn = new PackingNote(-1);
                    						pn.setProductionDate(today);
                    						pn.setDeliveryDate(deliveryDateVar);
                    						pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "10", session.getLocale())));
                    						// The point's packing remark is copied only while the
                    						// delivery date is on or before the remark end date.
                    						if (ABSUtil.compareSQLDates(deliveryDateVar, dp.getPackRemarkEndDate()) <= 0){
                    							pn.setRemark(dp.getRemarkOnPackingNote());
                    						}
                    						pn.setDistributionPoint(dp);
                    						pn.setDeliveryPoint(dp.getDeliveryPoint());
                    						// Plant department, transport article and the clean
                    						// return flag come from the standard delivery of the
                    						// first short product.
                    						pn.setPlantDepartment(new PlantDepartment(sdl.getStandardDelivery().getPlantDepartment().getID()));
                    						pn.setTransportArticle(sdl.getStandardDelivery().getTransportArticle());
                    						pn.setProcessBU(buProcess);
                    						if (route != null){
                    							pn.setRoute(route);
                    							pn.setDeadline(route.getPackingDeadLine());
                    						}
                    						pn.setCleanReturn(sdl.getStandardDelivery().isCleanReturn());
                    						pn.setSequenceNumber((byte) 1);
                    						pn.setOccupancy(dp.getDepartment().getOccupancy());
                    						pn.setInvoiceBU(buInvoice);
                    						if (routeControl != null){
                    							pn.setRouteControl(routeControl);
                    						}
                    						pn.setOriginalDate(deliveryDateVar);
                    						pn.setEndDateForUse(deliveryDateVar);
                    						pn.setOrigin(0);
                    						pn.setStopNumber(stop != null ? stop.getStopNumber() : 0);
                    						pn.setDayNumber(ABSUtil.getABSDayOfWeek(deliveryDateVar));
                    						pn.setCorrectedNoteNumber(0);
                    						pn.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                    						if (stop != null){
                    							pn.setStop(stop);
                    						}
                    						pn.setStraightEvenReturn(false);
                    						pn.setNoOfGarmentsInLocker(0);
                    						pn.setNoOfLockers(0);
                    						pn.setWeek(ABSUtil.getWeekNumber(deliveryDateVar));
                    						pn.setYear(Integer.parseInt(ABSUtil.getYYWK(deliveryDateVar)));
                    						pn.setInternalProcessingBU(buInternal);
                    						pn.setCreationSystemUserID(AppServer.getCurrentSysUserID());
                    						// A creation error is handled and leaves pnId at -1.
                    						// firstTime is still cleared, so no second attempt is
                    						// made, and the call ends with STATUS_NOSTOCKEXISTS.
                    						pnId = pdPackingNote.create(pn);
                    					}catch(ServerArchipelException e){
                    						ExceptionHandlerServer.handle(e);
                    					}
                    					firstTime = false;
                    				}
                    				PackingNoteLine pnl = new PackingNoteLine(-1);
                    				pnl.setPackingNote(new PackingNote(pnId));
                    				Product prod = sdl.getProductListPerDistrPoint().getProduct();
                    				pnl.setProduct(prod);
                    				pnl.setPackingSequence(prod.getPackingSequence());
                    				pnl.setStandardAmount(sdaAmount);
                    				// The variation is the negated count and the amount to deliver
                    				// is the shortfall, so standard amount plus variation equals
                    				// the amount to deliver.
                    				pnl.setVariationAmount(-count.getCleanCount());
                    				pnl.setToBeDeliveredAmount(sdaAmount - count.getCleanCount());
                    				pnl.setSizeDefinition(sdl.getProductListPerDistrPoint().getSizeDefinition());
                    				pnl.setFinishingMethod(sdl.getProductListPerDistrPoint().getFinishingMethod());
                    				// The three settings and two modules are read again for each
                    				// line; a failed read falls back to 0 or false.
                    				int forcePickingFromStock = 0;
                    				try{
                    					forcePickingFromStock = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
                    				}catch(Exception ex){
                    					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_setting") + " FORCEPICKINGFROMSTOCK");
                    					forcePickingFromStock = 0;
                    				}
                    				int fillDeliveredAmount = 0;
                    				try{
                    					fillDeliveredAmount = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FILLDELIVEREDAMOUNT");
                    				}catch(Exception ex){
                    					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_setting") + " FILLDELIVEREDAMOUNT");
                    					fillDeliveredAmount = 0;
                    				}
                    				boolean hasOrderBasedSorting = false;
                    				try{
                    					hasOrderBasedSorting = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
                    				}catch(Exception ex){
                    					ExceptionHandlerServer.handleWithLogOnly(ex, "Error get module ORDERBASEDSORTING in LinenAssistantPDA");
                    				}
                    				boolean hasUniqueBundles = false;
                    				try{
                    					hasUniqueBundles = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
                    				}catch(Exception ex){
                    					ExceptionHandlerServer.handleWithLogOnly(ex, "Error get module UNIQUEBUNDLES in LinenAssistantPDA");
                    				}
                    				// The delivered amount starts at 0 when any case holds:
                    				// passive-stock type 3 with forced picking; type 2 with order
                    				// based sorting in department METRIC; unique pool item with
                    				// unique bundles, packed or with a packing amount; unique pool
                    				// item with FILLDELIVEREDAMOUNT 0; unique pool item coded
                    				// uniquely for the customer with setting 1; or setting 2.
                    				// Otherwise it equals the amount to deliver.
                    				if ((prod.getTypeOfMerchandise() == 3 && prod.isRecordPassiveStock() && forcePickingFromStock == 1)
                    						|| (prod.getTypeOfMerchandise() == 2 && hasOrderBasedSorting && sdl.getStandardDelivery().getPlantDepartment().getCode().equalsIgnoreCase("METRIC"))
                    						|| (hasUniqueBundles && prod.isUniquePoolItem() && (prod.getPackingAmount() > 0 || prod.isPack()))
                    						|| (fillDeliveredAmount == 0 && prod.isUniquePoolItem())
                    						|| (fillDeliveredAmount == 1 && prod.isUniquePoolItem() && sdl.getProductListPerCustomer() != null && sdl.getProductListPerCustomer().isCodeUniquely())
                    						|| fillDeliveredAmount == 2){
                    					pnl.setDeliveredAmount(0);
                    				}else{
                    					pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
                    				}
                    				pnl.setPrice(0.0);
                    				pnl.setDiscount((byte) 0);
                    				pnl.setLocation(sdl.getLocation());
                    				// Custom code and description are copied only when the
                    				// standard delivery line has a customer product list.
                    				if (sdl.getProductListPerCustomer() != null){
                    					pnl.setCustomCode(sdl.getProductListPerCustomer().getCustomCode());
                    					pnl.setCustomDesc(sdl.getProductListPerCustomer().getCustomDescription());
                    				}
                    				pnl.setAutoReplacementQty(0);
                    				pnl.setReplacementQty(0);
                    				pnl.setUpdateRentQty(0);
                    				pnl.setOrigin(0);
                    				pnl.setPutUpType(prod.getPutUpType());
                    				pnl.setNoChargeFirstIssue(0);
                    				pnl.setNoChargeActiveSeason(0);
                    				pnl.setPriceCOG(0.0);
                    				pnl.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                    				pdPackingNoteLine.create(pnl);
                    			}
                    		}
                    		// A positive pnId means the header was created. The response then
                    		// carries the note, converted to its value object, and stock lines
                    		// rebuilt without allocation.
                    		if (pnId > 0){
                    			PackingNoteVO pnVO = pn.createVO();
                    			Day d = null;
                    			try{
                    				d = new Day(ABSUtil.getABSDayOfWeek(deliveryDateVar));
                    				pdDay.loadInfo(d);
                    			}
                    			catch(Exception e) {
                    				ExceptionHandlerServer.handle(e);
                    			}

                    			// Note texts use the processing plant's language. The day name
                    			// uses the language with code EN_US when found and the plant
                    			// language otherwise.
                    			Language language = buProcess.getPlant().getLanguage();
                    			long lgID = 0;
                    			try{
                    				lgID = HelperService.getIDByCode("LANGUAGES", "CODE", "LANGUAGE_ID", "EN_US");
                    			}catch(Exception e){
                    				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    				lgID = 0;
                    			}
                    			Language lg = null;
                    			if (lgID != 0){
                    				lg = new Language(lgID);
                    			}else{
                    				lg = language;
                    			}

                    			// getFromPackingNote also rewrites the lines' packing sequences
                    			// from the point's product list before reading them back.
                    			returnValue.setPackingNote(getFromPackingNote(pnVO, dp.getID(), language, deliveryDateVar, (lg!=null?d.getDescription(lg).getDescription():"")));
                    			returnValue.setStockLevelsArray(pdProductListPerDistributionPoint.getStockLines(dp.getID(),processContainer.getCountDay(), plantID, false));
                    			returnValue.setStatusCode(STATUS_OK);
                    			return returnValue;
                    		}
                    		// Counts existed, but none was below its standard amount or the header
                    		// failed; STATUS_NOSTOCKEXISTS either way.
                    		returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
                    		return returnValue;
                    	}
                    	// With allocation and no counts at all, STATUS_NOSTOCKEXISTS is returned
                    	// without touching orders or variations.
                    	returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
                    	return returnValue;
                    }
                    	// Without allocation, an order with status 3 is recorded for the count
                    	// date. No commit follows the create directly; the next Transaction.commit
                    	// comes after each delivery variation below.
                    	InternetOrder internetOrder = new InternetOrder();
                    	internetOrder.setDistributionPoint(dp);
                    	internetOrder.setStatus(3);
                    	internetOrder.setDate(countDate);
                    	try{
                    		pdInternetOrder.create(internetOrder, false);
                    	}catch(UniqueConstrainedException uce){
                    		sc.resetConditions();
                    		sc.addCondition("date",1, countDate, 9);
                    		sc.addCondition("distributionPoint",1, dp.getID(), 9);
                    		ArrayList internetOrdersArray=pdInternetOrder.getCollection(sc);
                    		if (!internetOrdersArray.isEmpty()){
                    			internetOrder=(InternetOrder)internetOrdersArray.get(0);
                    			if (internetOrder.getStatus() < 3){
                    				try{
                    					internetOrder.setStatus(3);
                    					pdInternetOrder.store(internetOrder);
                    				}catch(Exception ex2){
                    					ExceptionHandlerServer.handleWithLogOnly(ex2,"  internet order can not be stored with status processed ");
                    					
				                        returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
				                        return returnValue;
                    				}
			                    }
                    		}
                    	}
                    	
	                    try{
	                    	sc.resetConditions();
	                   		// The selection adds the point, origin conditions for 1, 3, 6 and 7,
	                   		// plus 2 for customers with allocation method 2, and processed N.
	                   		// Every variation returned is marked processed and stored one by one;
	                   		// errors are logged and processing continues.
	                   		sc.addCondition("distributionpoint_id",1, dp.getID(), 9);
	                   		sc.addCondition("origin",2, 1, 9);
	                   		sc.addCondition("origin",2, 3, 9);
	                   		sc.addCondition("origin",2, 6, 9);
	                    	sc.addCondition("origin",2, 7, 9);
	                    	if (dp.getDepartment().getCustomer().getAllocationMethod() == 2){
	                    		sc.addCondition("origin",2, 2, 9);
	                    	}
	                    	sc.addCondition("processed",1, "N", 9);
	                        ArrayList delVars = pdDeliveryVariations.getCollection(sc);
	                        if (delVars != null && delVars.size()!=0){
		                        Iterator itdelVars = delVars.iterator();
		                        while (itdelVars.hasNext()){
		                        	DeliveryVariations delVar = (DeliveryVariations)itdelVars.next();
		                            delVar.setProcessed(true);
		                            pdDeliveryVariations.storeInfo(delVar);
		                        }
	                        }
	                    }catch(Exception ex){
	                    	ExceptionHandlerServer.handleWithLogOnly(ex,"  update delivery variation error  ");
	                    }

	                    boolean createDelVar = false;
	                    if(processContainer.getCleanCounts() != null){
		                    for(int i = 0; i < processContainer.getCleanCounts().length; i++){
		                    	CleanCountStruct count = processContainer.getCleanCounts()[i];
		                        long plpdID = count.getPlpdID();
		                        ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(plpdID);
		                        pdProductListPerDistributionPoint.loadInfo(plpd);
		                        
						
		                        // Norm stock is looked up for the count date's weekday. Counts at
		                        // or below it create a variation, and an equal count gives amount
		                        // 0. Example: norm 30 and count 22 give a variation of 8.
		                        int normStock = pdProductListPerDistributionPoint.getNormStockAmount(dp.getID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(countDate));
		                        
		                        
//		                        create a Delivery Variation
		                        if(count.getCleanCount() <= normStock){
		                        	// The processing business unit is resolved once, from the
		                        	// first qualifying product, and reused for all later products
		                        	// and for packing note generation.
		                        	if(buProcess == null){
		                        		try{
		                        			buProcess = pdProduct.getProcessBusinessUnit(dp.getDepartment().getCustomer().getID(), plpd.getProduct().getID());	
		                        		}catch(Exception e){
		                        			ExceptionHandlerServer.handle(e);
	                                    }
			                        }
			                        if(buProcess != null){
			                            // A product without a loaded code is loaded first, so its
			                            // code is available for the variation and the order line.
			                            if(plpd.getProduct() != null && (plpd.getProduct().getCode() == null || plpd.getProduct().getCode().equals(""))){
			                        		try{
			                        			pdProduct.loadInfo(plpd.getProduct());	
			                        		}catch(Exception e){
			                        			ExceptionHandlerServer.handle(e);
		                                    }
			                            }
				                        try {
						                        	DeliveryVariations delVar = null;
						        				    long idDevVar = -1;
						        				    delVar = new DeliveryVariations();
						        					delVar.setDistributionPoint(dp);
						        					delVar.setProduct(plpd.getProduct());
						        					delVar.setSizeDefinition(plpd.getSizeDefinition());
						        					delVar.setFinishingMethod(plpd.getFinishingMethod());
						        					delVar.setPackingNote(null);
						        					delVar.setCauseNote(null);
						        					delVar.setOrigin(2);
						        					delVar.setDeliveryDate(deliveryDateVar);
						        					delVar.setAmount(normStock - count.getCleanCount());
						        					delVar.setFixedAmount(false);
						        					delVar.setReference(null);
						        					delVar.setProcessed(false);
						        					delVar.setUpdateRentQty(false);
						        					delVar.setAdjustmentReason(null);
						        					delVar.setEndDate(null);
					        						// When create fails, getUnique is asked for the ID
					        						// of a matching stored variation, which the order
					        						// line then references.
					        						try{
						        						pdDeliveryVariations.create(delVar);
					        							idDevVar = delVar.getID();
					        						}
					        						catch(Exception e){
					        							ExceptionHandlerServer.addToLog(e.getMessage());
					        							idDevVar = pdDeliveryVariations.getUnique(delVar);
					        						}
				        						
					        						InternetOrderLine iol = new InternetOrderLine();
					        						// The line copies its type from the ordering method,
					        						// takes product, size and finishing method, and
					        						// links the variation ID.
					        						if(internetOrder != null){
						        						iol.setType(plpd.getOrderingMethod());
						        						iol.setProduct(plpd.getProduct());
						        						iol.setSizeDefinition(plpd.getSizeDefinition());
						        						iol.setFinishingMethod(plpd.getFinishingMethod());
						        						iol.setFixedAmount(false);
						        						iol.setDeliveryVariationID(idDevVar);	        						
					        						}
						        					// look back up to a week for the last day with a norm stock
						        					int normStockcurrent = -1;
						        					Date startDate = today;
						        					// Example: today's norm stock is 0 and yesterday's
						        					// is 25, so the loop ends after two lookups with 25,
						        					// and a count of 22 gives a line quantity of 3. The
						        					// norm stock is set on the line only when the search
						        					// found a positive value.
						        					while(normStockcurrent <= 0  && ABSUtil.getDaysBetween(today, startDate) < 7){
						    		                    normStockcurrent = pdProductListPerDistributionPoint.getNormStockAmount(dp.getID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(startDate));
						    		                    startDate = ABSUtil.getDatePlusDays(startDate, -1);
						        					}
						        					if(normStockcurrent > 0)
						        						iol.setNormStockAmount(normStockcurrent);
						        					iol.setQuantity(normStockcurrent - count.getCleanCount());
						        					try {
						        						// The product description in the session language is
						        						// added before the line is created. A failure
						        						// creating the line is logged, and the variation is
						        						// still committed.
						        						String description = pdProduct.getDescription(iol.getProduct().getID(), session.getCurrentLanguage().getID());
						        						iol.getProduct().addDescription(new DescriptionObject('X',null,description));
						        						pdInternetOrder.createLine(internetOrder.getID(), iol);   
						        					}catch(Exception ex) {
						        						ExceptionHandlerServer.addToLog(ex.getMessage());
						        					}
				        							// Each product commits separately; createDelVar
				        							// records that at least one product reached this
				        							// commit.
				        							Transaction.commit();
				        							createDelVar = true;
			                        	}catch(Exception e) {
		                					Transaction.rollback();
			                        		ExceptionHandlerServer.handle(e);
			                        	}
			                        }
	                            }
		                    }
	                    }
	                    // Without any committed variation, the call ends with STATUS_NOSTOCKEXISTS
	                    // and no packing notes are generated.
	                    if (!createDelVar){
	                		returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
	                		return returnValue;
	                	}
                    	ArrayList<DistributionPoint> distrPoint = new  ArrayList<DistributionPoint>();
                    	distrPoint.add(dp);
                    	// Business unit and plant are fully loaded and made the session's current
                    	// business unit before generation, so later calls reading the session's
                    	// business unit get this one.
                    	if (buProcess!=null)
                    		pdBusinessUnit.load(buProcess);
                    	if (buProcess!=null && buProcess.getPlant()!=null)
                    		pdPlant.load(buProcess.getPlant());
                    	if (buProcess!=null)
                    		session.setBusinessUnit(buProcess);
                    	// Notes are generated for this single point and the delivery date, with
                    	// the current date and time passed in.
                    	ArrayList packNotes = Main.getBean(PackingNoteGenerator.class).generatePackingNotes(null, buProcess.getID()
                    			, distrPoint, deliveryDateVar
                    			, new Date(System.currentTimeMillis()), new Time(System.currentTimeMillis())
                    			, false
                    			, true, -1, false, false);
                    	if (packNotes != null && packNotes.size()>0){
                    		try{
	                    		PackingNoteVO pnVO = null; 
	                    		// Only the first generated note is returned. It can come back as a
	                    		// value object or as an entity, which is converted with createVO.
	                    		Object pn = packNotes.get(0);
	                    		if (pn instanceof PackingNoteVO){
	                    			pnVO = (PackingNoteVO)pn;
	                    		}else if (pn instanceof PackingNote) {
	                    			pnVO = ((PackingNote)pn).createVO();
	                    		}

	                    		Stay stayContainer = new Stay(AppServer.getInstance().getStayID(2, 10, session.getLocale()));
	        					// A container not yet in the stay is moved. Its business unit and
	        					// point become the previous ones and the point is cleared. Stay,
	        					// timestamps and last note number are updated, and the days at the
	        					// customer grow by the days since the last out scan when one
	        					// exists. A scan record is created, and everything is committed
	        					// together.
	        					if (container.getStay().getID() != stayContainer.getID()){
	        						container.setLastBusinessUnit(container.getBusinessUnit());
	        						container.setBusinessUnit(buProcess);
	        						container.setLastDistributionPoint(new DistributionPointLink(dp.getID()));
	        						container.setDistributionPoint(null);
	        						container.setPrevStay(container.getStay());
	        						container.setStay(stayContainer);
	        						container.setStayChangeDate(new Timestamp(System.currentTimeMillis()));
	        			        	container.setLastInScanDate(new Timestamp( System.currentTimeMillis() ));
	        			        	if (container.getLastOutScanDate() != null){
	        			        		container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() + ABSUtil.getDaysBetween(new Date(Calendar.getInstance().getTimeInMillis()), new Date(container.getLastOutScanDate().getTime())));
	        			        	}
	        			        	container.setLastNoteNumber(pnVO.getNoteNumber());
	        			        	pdContainer.store(container);
	        			        	ContainerScan containerScan = container.makeScan(session.toUserSession(), 511);
	        			            pdContainerScan.create(containerScan);

	        						Transaction.commit();
	        					}
                    			
                    			Day d = null;
                    			try{
                    				d = new Day(ABSUtil.getABSDayOfWeek(deliveryDateVar));
                    				pdDay.loadInfo(d);
                    			}
                    			catch(Exception e) {
                    				ExceptionHandlerServer.handle(e);
                    			}

                    			Language language = buProcess.getPlant().getLanguage();
                    			long lgID = 0;
                    			try{
                    				lgID = HelperService.getIDByCode("LANGUAGES", "CODE", "LANGUAGE_ID", "EN_US");
                    			}catch(Exception e){
                    				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    				lgID = 0;
                    			}
                    			Language lg = null;
                    			if (lgID != 0){
                    				lg = new Language(lgID);
                    			}else{
                    				lg = language;
                    			}

                    			
	        					returnValue.setPackingNote(getFromPackingNote(pnVO, dp.getID(), language, deliveryDateVar, (lg!=null?d.getDescription(lg).getDescription():"")));
	        					returnValue.setStockLevelsArray(pdProductListPerDistributionPoint.getStockLines(dp.getID(),processContainer.getCountDay(), plantID, false));
	        					returnValue.setStatusCode(STATUS_OK);
	        					return returnValue;
                    		}catch(Exception e){ 
    							Transaction.rollback();
                    			ExceptionHandlerServer.handle(e);
                    			return returnValue;
                    		}
                    	}
		                // Generation returned no notes, so nothing is sent to the device.
		                returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
		                return returnValue;
					
			        
			    }catch(Exception e){
			        // Errors after the container and point loads are logged and reported as
			        // STATUS_NOSTOCKEXISTS.
			        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			        returnValue.setStatusCode(STATUS_NOSTOCKEXISTS);
			        return returnValue;
			        
			    }
	    	}catch(Exception ex){
	    		ExceptionHandlerServer.handleWithLogOnly(ex, "Error exporting exchangecart assistant data to PDA!");
	    	}
	        return returnValue;
	   }
	
	    /**
	     * Converts a packing note into the device structure. First it rewrites each line's packing
	     * sequence from the distribution point's product list and commits. Then it reloads the
	     * lines ordered by that sequence and copies codes, descriptions in the given language and
	     * amounts. With no lines the structure has no line array; an error rolls back and returns
	     * what was filled so far.
	     */
	    private PackingNoteStruct getFromPackingNote(PackingNoteVO pn, long dpID, Language language, Date deliveryDate, String dayDelivery) throws ServerArchipelException{
	    	PackingNoteStruct pnStruct = new PackingNoteStruct();
	    	pnStruct.setPackingNoteID(pn.getID());
	    	pnStruct.setPackingNoteNumber(pn.getNoteNumber());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(deliveryDate.getTime());
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            // The delivery date text is the day name, a space and the date as MM/dd/yyyy; the
            // timestamp below uses MM/dd/yyyy HH:mm.
            pnStruct.setDeliveryDate(dayDelivery + " " + df.format(deliveryDate));
            
			df = new SimpleDateFormat("MM/dd/yyyy HH:mm");	            
            pnStruct.setTimestamp(df.format(pn.getTimestamp()));
    	
	        try{
	        	ArrayList pnlLines = pdPackingNoteLine.loadAll(pn.getID());
	        	if (pnlLines != null && pnlLines.size()>0){
	        		Iterator it = pnlLines.iterator();
	        		while(it.hasNext()){
	        			PackingNoteLine pnline = (PackingNoteLine)it.next();
	        			// getSeqPLPDP_PDA gives the sequence of the matching product, size and
	        			// finishing method at this point. Each line is stored with it before the
	        			// single commit.
	        			pnline.setPackingSequence(pdProductListPerDistributionPoint.getSeqPLPDP_PDA(dpID,pnline.getProduct().getID()
	        					, pnline.getSizeDefinition().getID(), pnline.getFinishingMethod().getID()));
	        			pdPackingNoteLine.store(pnline);
	        		}
        		}
	        	Transaction.commit();
	        	// The reload uses a query ordered by packingsequence, so the lines reach the
	        	// device in the sequence just written.
	        	pnlLines = pdPackingNoteLine.loadAll(pn.getID()
	        			, " select packingnoteline_id "
	        			+ "    from packingnoteline "
	        			+ " where packingnote_id = ? order by packingsequence");
	        	ArrayList pnlLinesStruct = new ArrayList();
	        	if (pnlLines != null && pnlLines.size()>0){
	        		Iterator it = pnlLines.iterator();
	        		while(it.hasNext()){
	        			PackingNoteLine pnline = (PackingNoteLine)it.next();
	        			PackingNoteLineStruct pnlLineStruct = new PackingNoteLineStruct();
	        			pnlLineStruct.setID(pnline.getID());
	        			pnlLineStruct.setFMCode(pnline.getFinishingMethod().getCode());
	        			// Descriptions missing in the requested language become empty strings
	        			// instead of null.
	        			pnlLineStruct.setFMDescription((pnline.getFinishingMethod().getDescription(language)!=null?pnline.getFinishingMethod().getDescription(language).getDescription():""));
	        			pnlLineStruct.setProductCode(pnline.getProduct().getCode());
	        			pnlLineStruct.setProductDescription(pnline.getProduct().getDescription(language)!=null?pnline.getProduct().getDescription(language).getDescription():"");
	        			pnlLineStruct.setSizeCode(pnline.getSizeDefinition().getCode());
	        			pnlLineStruct.setSizeDescription((pnline.getSizeDefinition().getDescription(language)!=null?pnline.getSizeDefinition().getDescription(language).getDescription():""));
	        			pnlLineStruct.setToBeDeliveredAmount(pnline.getToBeDeliveredAmount());
	        			try{
	        				// A failure reading the sequence is logged and leaves the struct's
	        				// default sequence, without dropping the line.
	        				pnlLineStruct.setPackingSeq(pnline.getPackingSequence());
	        			}catch(Exception ex){
		            		ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
	        			}
	        			pnlLinesStruct.add(pnlLineStruct);
	        		}
	        		pnStruct.setPackingNoteLinesArray(pnlLinesStruct);
	    			return pnStruct;
        		}
	        	
	        }catch(Exception ex){
    			Transaction.rollback();
            	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() + " Error when fill pnlines !");
	        }
	    	
			return pnStruct;
			
		}	    	    

	   
		/**
		 * Orders packing note line structures ascending by packing sequence; equal sequences
		 * compare as 0.
		 */
		protected static class MyPNLComparator implements Comparator{
			public int compare(Object o1, Object o2){
				PackingNoteLineStruct pnl1 = (PackingNoteLineStruct)o1;
				PackingNoteLineStruct pnl2 = (PackingNoteLineStruct)o2;
				if (pnl1.getPackingSeq() > pnl2.getPackingSeq()){
					return 1;
				}else if (pnl1.getPackingSeq() < pnl2.getPackingSeq()){
					return -1;
				}else{
					return 0;
				}
			}
		}

	    /**
	     * Reads the plant's DEBUG_LEVEL setting and returns 0 when it cannot be read. importData4
	     * writes allocation detail lines when the level is 6 or more.
	     */
	    protected int getDebugLevel(Plant plant){
	        int debug_level=0;

	        try{
	            debug_level = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
	        }catch(Exception ex){
	            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_setting") + " " + "DEBUG_LEVEL");
	            debug_level = 0;
	        }
	        return debug_level;
	    }
}
