/*
 * Processes the approved route transactions of one route control. It dispatches each transaction
 * by its type ID to a handler that creates or quits wearers, adds, quits, resizes or exchanges
 * wearer inventory lines, records inventory adjustments, replaces scanned garments or applies
 * payments, and then stores the outcome on the transaction. Handlers report a result as a string,
 * where the empty PROCESS_OK means success and any other text becomes the stored error. initialize
 * must run first, because it reads the plant settings and creates the list in which inventory
 * lines collect until a work order is generated for their wearer.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerationResult;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each request to the container its own instance, which matters because the
 * fields below hold state that belongs to a single processing run.
 */
@Service
@Scope("prototype")
public class RouteOrderTransactionProcessing implements MethodObject {
    /**
     * Captured when the instance is constructed and used throughout for the plant's settings, the
     * business unit, the locale and the user ID stamped on processed transactions.
     */
    private Session session = AppServer.getCurrentSession();
    private ContractService contractService;
    private GarmentService garmentService;

    private static final String TAB = "\t";
    private static final String SPACE = " ";
    public static final String CRLF = "\r\n";
    /**
     * The dispatcher and updateProcessingStatusOnRouteTrans treat only this empty string as
     * success, so any other text, including GENERIC_ERROR, marks the transaction as failed.
     */
    public static final String PROCESS_OK = "";
    public static final String GENERIC_ERROR = "Error";

    private IPDUniqueItem pdUniqueItem;
    private IPDWearer pdWearer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWorkOrder pdWorkOrder;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDStop pdStop;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDRouteTransactionType pdRouteTransactionType;
    private IPDReasonCode pdReasonCode;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDCustomer pdCustomer;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDPackingNote pdPackingNote;
    private IPDOrderPriority pdOrderPriority;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDLocker pdLocker;
    private IPDScan pdScan;
    private IPDDefaultWearerPrice pdDefaultWearerPrice;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDDepartment pdDepartment;
    private BillingService billingService;
    private PDCustomerExtraInfo pdCustomerExtraInfo;

    /**
     * Read from the plant setting in initialize, defaulting to false, and only passed on to the
     * work order generator.
     */
    private boolean settingSwingSuitDelivery;    
    /**
     * Today, as of initialize. It is compared with inactive dates when reusing inventory lines and
     * is returned as the driving date when the route control lookup fails.
     */
    Date currentDate;
    /**
     * The earlier of the route date and today, or null when initialize had no route date. It
     * becomes the active date of new inventory lines whose transaction carries none.
     */
    Date dateForUpdate;
    /**
     * Assigned by processRouteOrderTransactions. Many handlers call it without a null check, so it
     * must be set before they run on their own.
     */
    ProxyCallbackProgressListenerWithLogger proxyPL;
    private boolean isAUS;    
    /**
     * Start value for finding a free wearer number. It stays at 0 when the setting can't be read,
     * and processAddWearerTrans then raises it to 1.
     */
    private int defaultWearerNr;
    /**
     * Defaults to 1 when the setting can't be read and is passed unchanged to the replacement
     * procedure.
     */
    private int settingActivateReplacementFlag;
    /**
     * Only the value 1 makes work order generation receive the collected inventory lines; any
     * other value passes null instead.
     */
    private int wearerInventorySelection;
    /**
     * Filled at the start of a run and shrunk as each transaction is taken from it, so at any
     * moment it holds only the transactions still waiting. The sibling and remaining-transaction
     * scans below depend on this.
     */
    ArrayList<RouteTransaction> approvedRouteTransactions;
    /**
     * Collects inventory lines created or raised during the run until generateWorkOrderImportPDA
     * hands them over and replaces the list with a new empty one.
     */
    private ArrayList wearerInventoriesForWorkOrders;

    /**
     * Loads every setting in its own try block, so one unreadable setting is only logged and the
     * others are still read. It must run before processing, because the inventory collection list
     * is only ever created here and in generateWorkOrderImportPDA.
     */
    public void initialize(Date dateRoute) throws ServerArchipelException {
        wearerInventoriesForWorkOrders = new ArrayList();
        settingSwingSuitDelivery = false;
        try {
            settingSwingSuitDelivery = 
                    AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SWINGSUITDELIVERY");  
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SWINGSUITDELIVERY System setting");
        }
        
        // The default is set before the lookup, so a failed lookup leaves 1 in place.
        settingActivateReplacementFlag = 1;
        try {
            settingActivateReplacementFlag = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ACTIVATEREPLACEMENTFLAG");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
        }
        
        // Dates are compared to the millisecond, so a route date later the same day still counts
        // as after now and is clamped. For example, a route date tomorrow yields today, while a
        // route date last week is kept.
        currentDate = new Date(System.currentTimeMillis());
        if (dateRoute != null) {
            dateForUpdate = dateRoute.after(currentDate) ? currentDate : dateRoute;
        } else {
            dateForUpdate = null;
        }
        
        try {
            defaultWearerNr = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTWEARERNR");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DEFAULTWEARERNR System setting");
        }
        try {
            isAUS = AppServer.getInstance().getDatabaseCode().equals("AUS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        } 
        
        // Reset to 0 before the lookup so that a failed read disables passing the inventory lines
        // to work order generation.
        wearerInventorySelection = 0;
        try {
            wearerInventorySelection = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEARERINVENTORYSELECTION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting WEARERINVENTORYSELECTION System setting");
        }

    }

    /**
     * Runs the whole batch. It loads the approved transactions, resolves each one's customer and
     * type, calls the handler that matches the type ID, and stores the status and message. A
     * failure while resolving the customer returns at once, which leaves the remaining
     * transactions and the rejected-transaction step undone. Types with no branch are still
     * reloaded and stored.
     */
    public void processRouteOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing) {
        ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = Main.getBean(ProcessPaymentTransForArTransShadow.class);

        approvedRouteTransactions = null;
        this.proxyPL = proxyPL;
        RouteTransaction routeTrans;
        Stop stop;
        Customer customer;
        try {
            // Selects only the transactions of this route control whose approvalStatus is 1. The
            // loop checks that value again before processing each one.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("ROUTECONTROL_ID", 1, rc.getID(), 9);          
            sc.addCondition("approvalStatus", 1, 1L, 9);          
            approvedRouteTransactions = pdRouteTransaction.getRouteOrderTransactionsForProcessing(sc);
            if (proxyPL != null) {
               // The extra unit covers the processing of rejected transactions after the loop,
               // which also increments the bar.
               proxyPL.setNoOfSubunitsBar(approvedRouteTransactions.size() + 1);
            }

            String m = "";
            if (approvedRouteTransactions != null && approvedRouteTransactions.size() > 0) {
                Iterator<RouteTransaction> itr = approvedRouteTransactions.iterator();
                String errorMessage = "";
                routeTrans = null;
                stop = null;
                long routeControlID = rc.getID();
                // Read once for the whole batch. It may be null when the route control ID is 0,
                // and it is then passed as the route date to the quit, increase, decrease and
                // exchange handlers.
                Date drivingDate = getDrivingDate(routeControlID);
                Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
                customer = null;
                while (itr.hasNext()) {
                    if (proxyPL != null) {
                        proxyPL.incrementSubUnitsBar();
                    }
                    routeTrans = itr.next();
                    // Removing the current transaction here is what lets later helpers treat the
                    // list as "still to come". For example, an add-product line for a wearer skips
                    // work order creation while a later 302 or 307 for the same wearer remains.
                    itr.remove();
                    stop = null;
                    customer = null;
                    try {
                        // A direct customer link wins over a stop. When neither has a positive ID,
                        // customer stays null, and the progress messages in the branches below
                        // then dereference it.
                        if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
                            customer = new Customer(routeTrans.getCustomerLink().getID());
                            pdCustomer.load(customer);
                        } else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
                            stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
                            customer = stop.getCustomer();
                            pdCustomer.load(customer);
                        }
                    } catch (ServerArchipelException e) {
                        // The message names the stop when the transaction has one, and otherwise
                        // the customer link.
                        m = "Error while searching stop for" + (routeTrans.getStop() != null ? " stopID " + routeTrans.getStop().getID() : " customerID " + routeTrans.getCustomerLink().getID());
                        proxyPL.setErrorMessage(TAB + TAB + m);
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                        return;
                    }
                    long transTypeID = routeTrans.getRouteTransactionType().getID();
                    RouteTransactionType rtt = new RouteTransactionType(transTypeID);
                    try {
                        // A failed type load is only logged. The transaction goes on with the
                        // unloaded type object, so its description falls back to the factory
                        // description.
                        pdRouteTransactionType.load(rtt);
                    } catch (ServerArchipelException e) {
                        proxyPL.setErrorMessage("\t\tError : "+e.getMessage());
                        ExceptionHandlerServer.addToLogOnly("Error loading info for  with id" + transTypeID);
                    }

                    routeTrans.setRouteTransactionType(rtt);                    
                    if (routeTrans.getApprovalStatus() == 1) {
                        // Uses the description in the plant's language when one exists, and
                        // otherwise the factory description.
                        String rttDesc = rtt.getDescription(plantLanguage) != null ? rtt.getDescription(plantLanguage).getDescription() : rtt.getFactoryDescription();
                        // Each branch reports the same progress line and then assigns errorMessage
                        // from its handler. Types 304 and 305 share the exchange handler, types
                        // 308 and 309 share the inventory adjustment handler, and types 805 and
                        // 807 share the garment replacement handler.
                        if (transTypeID == 300) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processAddWearerTrans(routeTrans, customer);
                        } else if (transTypeID == 301) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processQuitWearerTrans(routeTrans, drivingDate);
                        } else if (transTypeID == 302) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processAddProduct(routeTrans, customer);
                        } else if (transTypeID == 303) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processQuitProduct(routeTrans, customer);
                        } else if (transTypeID == 307) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processIncreaseQtyProductTrans(routeTrans, drivingDate, customer);
                        } else if (transTypeID == 306) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processDecreaseQtyProductTrans(routeTrans, drivingDate);
                        } else if (transTypeID == 305) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processExchangeProductTrans(routeTrans, customer,drivingDate);
                        } else if (transTypeID == 304) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processExchangeProductTrans(routeTrans, customer,drivingDate);                        
                        } else if (transTypeID == 309 || transTypeID == 308) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processIncreaseOrDecreaseInventory(routeTrans, customer, settlementAndSoilCountProcessing);
                        } else if (transTypeID == 310) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processOneTimeOrder(routeTrans, customer, settlementAndSoilCountProcessing);
                        } else if (transTypeID == 805 || transTypeID == 807) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            errorMessage = processScanGarmentReplaceTrans(routeTrans, settingActivateReplacementFlag);
                            // The replacement and payment handlers produce no progress error of
                            // their own, so their messages are forwarded here. The other handlers
                            // report through proxyPL themselves.
                            if(!errorMessage.equals(""))
                                proxyPL.setErrorMessage(TAB+TAB+errorMessage);
                        } else if (transTypeID == 752) {
                            proxyPL.setMessage(TAB + TAB + "Process transaction " + rttDesc + 
                                   (stop != null ? " for stop " + stop.getStopNumber() + ",": "") + " customer " 
                                    + customer.getNumber() + " " + customer.getName());
                            // Payment application is delegated to a separately obtained bean. Its
                            // message is stored like that of any other handler.
                            errorMessage = processPaymentTransForArTransShadow.processApplyPaymentTrans(routeTrans);
                            if(!errorMessage.equals(""))
                                proxyPL.setErrorMessage(errorMessage);
                            
                        }   

                        // The record is reloaded before the status is written, because handlers
                        // such as work order generation may already have stored the transaction,
                        // for example to add its work order number.
                        pdRouteTransaction.load(routeTrans);
                        updateProcessingStatusOnRouteTrans(routeTrans, errorMessage);                    
                        pdRouteTransaction.store(routeTrans);
                    }
                }
            }
            // Called after the loop whether or not any approved transaction existed, so rejected
            // transactions are handled even for an empty batch.
            pdRouteTransaction.processRejectedTransForRouteControl(rc.getID());
            if (proxyPL != null) {
                proxyPL.incrementSubUnitsBar();
            }         
            
        } catch (Exception e) {
            proxyPL.setErrorMessage(TAB+TAB+e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return;
        }
    }

    /**
     * When the transaction has no wearer yet, it creates the wearer, its first employment,
     * optional default prices and locker. It then shares the new wearer with the remaining
     * add-wearer transactions of the same master, so each of those only adds its own inventory
     * line. Every path ends in processCreateWearerInvTrans with the first employment.
     */
    public String processAddWearerTrans(RouteTransaction invTrans, Customer cust) {
        String msgError = "Error on creating wearer method";
        msgError = checkValidAddWearerInvTrans(invTrans, cust);
        if (!msgError.equals(""))
            return msgError;
        
        // A wearer is already set when an earlier add-wearer transaction with the same master
        // created it, and in that case the whole creation block is skipped.
        if (invTrans.getWearer() == null) {
            try {
                if (defaultWearerNr == 0)
                    defaultWearerNr = 1;
                long wearerNr = -1;
                msgError = "Get a new wearer number when necessary for " + invTrans.getNumberValue7() + " check for errors in server log !!";
                // The repository picks a free number for the customer starting from the number
                // sent by the device and from defaultWearerNr. When that number is already taken,
                // the transaction is changed to carry the new one. For example, a request for 15
                // may return 16.
                wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(cust.getID(), invTrans.getNumberValue7(), defaultWearerNr, null);
                // If the lookup throws, the message prepared just before it is the one reported,
                // not the exception text.
                if (wearerNr != invTrans.getNumberValue7()) {
                    msgError = "A new wearer number " + wearerNr + " was generated because the wearer from PDA with number " + invTrans.getNumberValue7() + " already exists!";
                    proxyPL.setMessage(TAB + TAB + msgError);
                    invTrans.setNumberValue7(wearerNr);
                }
            } catch (Exception ex) {
                proxyPL.setErrorMessage(TAB + TAB + msgError);
                return msgError;
            }
            
            Wearer wearer = new Wearer();
            wearer.setWearerNumber(invTrans.getNumberValue7());
            wearer.setCustomer(cust);
            wearer.setFullName(invTrans.getStringValue1());
            wearer.setFirstName(invTrans.getStringValue4());
            wearer.setEmblemName(invTrans.getStringValue2());
            wearer.setSearchName(invTrans.getStringValue3());
            wearer.setRemark(invTrans.getStringValue5());
            wearer.setDateActive(invTrans.getDateValue1());
            wearer.setDateInactive(invTrans.getDateValue2());    
            // New wearers from this path are never pool dummies. They always get sex 'M' and start
            // without a flag.
            wearer.setDummyForPool(false);
            wearer.setSex('M');
            wearer.setCustomerEmployeeNumber(invTrans.getStringValue8());
            wearer.setFlag(null);
            wearer.setFlagStartDate(null);
            
            try {
                proxyPL.setMessage(TAB + TAB + "Creating wearer  " + wearer.getWearerNumber() + ", " + wearer.getFullName());
                pdWearer.create(wearer);
            } catch (Exception e) {
                msgError = "Error when create wearer record " + invTrans.getNumberValue7();
                proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
                return msgError;
            }

            WearerEmployment we = new WearerEmployment();
            we.fillDefaultValues();
            we.setWearer(wearer);
            // The employment is created with sequence 1, which is the one getWearerEmpl later
            // prefers.
            we.setSequenceNumber((short)1);
            long dpID = -1;
            DistributionPoint dp = null;
            String bankStr = invTrans.getStringValue9();
            String lockerStr = invTrans.getStringValue10();
            try {
                msgError = "Department ID " + invTrans.getNumberValue8() + "does not exists";
                long deptNr = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER", invTrans.getNumberValue8());
                msgError = "First Distribution point record for wearer " + invTrans.getNumberValue7() + " on department " + deptNr + " can not be found.";
                // The distribution point is the first one of the department in NumberValue8. A
                // failure in this block reports the message set last, so the text tells which of
                // the two lookups failed.
                dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(invTrans.getNumberValue8(), false);
                dp = new DistributionPoint(dpID);
                pdDistributionPoint.load(dp);
                we.setDistributionPoint(dp);
                // When a bank, a locker name or a locker ID is given, the employment gets no
                // direct delivery point, because delivery goes through the locker that
                // createOrUpdateLocker assigns. Otherwise the distribution point's delivery point
                // is used.
                if ((bankStr != null && !bankStr.equals("")) || (lockerStr != null && !lockerStr.equals("")) 
                        || (invTrans.getDoubleValue2() > 0)) {
                    we.setDeliveryPoint(null);
                } else
                    we.setDeliveryPoint(dp.getDeliveryPoint());
            } catch (Exception e) {
                proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
                return msgError;
            }
            
            // A function is set only for a positive ID, and fixed prices below are copied only
            // when a function exists.
            we.setWearerFunction(invTrans.getNumberValue10() > 0 ? new WearerFunction(invTrans.getNumberValue10()) : null );
            // Fixed function prices are copied only for customers whose garment rent specification
            // is 3 or 5. A failed price lookup is reported but doesn't stop the wearer from being
            // created.
            if ((cust.getGarmentRentSpecification() == 3 || cust.getGarmentRentSpecification() == 5)
                   && we.getWearerFunction() != null) { 
                ArrayList prices = null;
                ArrayList wearerEmpPrices = null;
                try {
                    prices = pdDefaultWearerPrice.loadAll(we.getWearerFunction().getID());
                } catch (Exception e) {
                    msgError = "No fixed wearer price found for this wearer function";
                    proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
                }
                if (prices != null && prices.size() > 0) {                                                                                        
                    DefaultWearerPrice dwp = null;
                    wearerEmpPrices = new ArrayList();
                    Iterator it = prices.iterator();

                    while (it.hasNext()) {
                        dwp = (DefaultWearerPrice) it.next();
                        WearerEmpPrice wep = new WearerEmpPrice(-1);
                        wep.setDbFlag('I');
                        wep.setPrice(dwp.getPrice());
                        wep.setStartDate(dwp.getStartDate());
                        wep.setSystemUserID(dwp.getSystemUserID());
                        wep.setTimestamp(dwp.getTimestamp());
                        // Each default price becomes a new employment price marked for insert, and
                        // the first one copied becomes the actual price. For example, with two
                        // default prices the first in load order is the actual one.
                        wep.setWearerEmployment(we);                        
                        wearerEmpPrices.add(wep);
                        //set the actual for wearer employment
                        if (we.getActualPrice() == null) {
                            we.setActualPrice(wep);
                        }
                    }
                    we.setDefaultPrices(wearerEmpPrices);
                }
            }                    
            we.setFlagStartDate(null);
            // The transaction has no wearer yet at this point, so createOrUpdateLocker finds no
            // employment and links the locker without one. When the locker step fails it returns
            // null, and the employment is stored without a locker.
            we.setLocker(createOrUpdateLocker(invTrans, cust));
           
            try {
                msgError = "Error when create wearer employment record for wearer " + invTrans.getNumberValue7() + " :please check if wearer employment already exists.";
                pdWearerEmployment.create(we);
            } catch (Exception e) {
                // A failed insert returns without a progress message, leaving the wearer row
                // already created.
                return msgError;
            }
            ArrayList wearerEmployments = new ArrayList();
            wearerEmployments.add(we);
            wearer.setWearerEmployments(wearerEmployments);
            invTrans.setWearer(wearer);
            // Walks only the remaining transactions, because the current one was removed by the
            // dispatcher. Only type 300 entries with a master equal to this one's master receive
            // the new wearer.
            Iterator itTrans = approvedRouteTransactions.listIterator();
            RouteTransaction currentTrans;

            //change for all add wearer transactions linked to the same master transaction
            while (itTrans.hasNext()) {
                currentTrans = (RouteTransaction) itTrans.next();
                if (currentTrans.getRouteTransactionType().getID() == 300
                        && invTrans.getMasterRouteTransaction() != null && currentTrans.getMasterRouteTransaction() != null) {
                    if (currentTrans.getMasterRouteTransaction().getID() == invTrans.getMasterRouteTransaction().getID()) {
                        currentTrans.setWearer(wearer);
                    }
                }
            }
        }
        // For a wearer created earlier in the run, this is the employment list set when that
        // wearer was built, so its first entry is the sequence 1 employment.
        WearerEmployment wemp = invTrans.getWearer().getWearerEmployments().get(0);
        return processCreateWearerInvTrans(invTrans, cust, wemp, invTrans.getDateValue1());
    }

    /**
     * Validates an add-wearer transaction against the customer before anything is created, and
     * returns "" when every check passes. Runtime exceptions propagate, while checked ones become
     * the message that was current when they were thrown.
     */
    public String checkValidAddWearerInvTrans(RouteTransaction invTrans, Customer cust){
       String msgError = "Error on checking if valid Add Wrarer Transaction";
       try{
           // Rejects a transaction that the repository reports as already processed as type 300,
           // which keeps the same wearer from being created twice.
           if(pdRouteTransaction.isRouteTransactionAlreadyProcessed(invTrans, 300)){
                msgError = "Transaction was already processed! ";
                return msgError;
           }
       }
       catch(RuntimeException re){
           throw re;
       }
       catch(Exception ex){
          proxyPL.setErrorMessage(TAB+TAB+msgError);
          return msgError;
       }
        
       long custID = -1;
       // Each reference is checked only when its ID is positive. The customer found through the
       // lookup must equal the transaction's customer, otherwise the reference is treated as
       // belonging elsewhere.
       if(invTrans.getNumberValue8()>0){
           try{             
             custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getNumberValue8());             
             msgError = "Department ID "+invTrans.getNumberValue8()+" does not exist any longer for customer "+cust.getNumber();             
             if(custID != cust.getID()){
                 proxyPL.setErrorMessage(TAB+TAB+msgError);
                 return msgError;
             }
           }
           catch(RuntimeException re){
               throw re;
           }
           catch(Exception ex){
              proxyPL.setErrorMessage(TAB+TAB+msgError);
              return msgError;
           }
       }
       if(invTrans.getNumberValue10()>0){
           try{
               msgError = "Function ID "+invTrans.getNumberValue10()+" does not exist any longer for customer "+cust.getNumber();             
               custID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getNumberValue10());
               if(custID != cust.getID()){
                 proxyPL.setErrorMessage(TAB+TAB+msgError);
                 return msgError;
               }
           }
           catch(RuntimeException re){
               throw re;
           }
           catch(Exception ex){
              proxyPL.setErrorMessage(TAB+TAB+msgError);
              return msgError;
           }
       }
       // The locker ID travels in a double and is truncated to long. This check runs last, so
       // returning "" on a match ends validation with nothing left to check.
       if(invTrans.getDoubleValue2() > 0){
           try{
             msgError = "Locker ID "+(long)invTrans.getDoubleValue2()+" does not exist any longer for customer "+cust.getNumber();         
             custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", Double.valueOf(invTrans.getDoubleValue2()).longValue());
             if(custID == cust.getID()){
               return "";
             }
             proxyPL.setErrorMessage(TAB+TAB+msgError);
             return msgError;
           }
           catch(RuntimeException re){
               throw re;
           }
           catch(Exception ex){
              proxyPL.setErrorMessage(TAB+TAB+msgError);
              return msgError;
           }
       }
       return "";
    } 
            
    /**
     * Builds a locker for a wearer transaction in one of two ways. When a locker name comes with
     * no locker ID, a new locker is created in status 2. When a positive locker ID comes, that
     * locker is loaded, set to status 2, linked and stored. Otherwise it returns null, as it does
     * on any failure.
     */
    public Locker createOrUpdateLocker(RouteTransaction invTrans, Customer cust) { //at wearer trans.
        String msgError = "Error on create locker method";
        Locker locker = null;
        WearerEmployment we = null;
        Wearer w = null; //wearer related to this trans
//create locker assigned to this wearer
        if (invTrans.getWearer() != null) {
            // The wearer is reloaded so that its employment can be linked to the locker. When
            // loading fails, the locker is still made, just without an employment.
            w = new Wearer(invTrans.getWearer().getID());
            try {
                pdWearer.load(w);
            } catch (ServerArchipelException e) {
                w = null;
            }
            if (w != null) { //search wearer employment
                we = getWearerEmpl(w, invTrans.getRouteTransactionType());
            } 
        }
        // A positive locker ID takes precedence. The name branch applies only when DoubleValue2 is
        // zero or negative.
        if(invTrans.getStringValue10() != null && !invTrans.getStringValue10().equals("") 
                && invTrans.getDoubleValue2() <=0){
            try {
                locker = new Locker();
                locker.setLocker(invTrans.getStringValue10());        
                locker.setLockerStatus((short) 2);
                
                locker.setConnectedWearerEmp(we);
                locker.setCustomer(cust);
                locker.setBank(invTrans.getStringValue9());
                // The new locker's delivery point comes from the first distribution point of the
                // transaction's department.
                long dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(invTrans.getNumberValue8(), false);
                DistributionPoint dp = new DistributionPoint(dpID);
                pdDistributionPoint.load(dp);
                locker.setDeliveryPoint(dp.getDeliveryPoint());
                pdLocker.create(locker);
            } catch (Exception ex) {
                proxyPL.setErrorMessage(TAB + TAB + msgError + ex.getMessage());
                return null;
            }
        }
//update locker if assigned with this wearer
        else if (invTrans.getDoubleValue2() > 0) {
            try {
                // The message is switched before the store, so a failure says whether loading or
                // updating the locker went wrong.
                msgError = "Error when load locker ID record " + invTrans.getDoubleValue2() + " for wearer " + invTrans.getNumberValue7() + " : Please check, locker does not exits ";
                locker = new Locker();
                locker.setID((long)invTrans.getDoubleValue2());
                pdLocker.load(locker);
                locker.setLockerStatus((short) 2);
                locker.setConnectedWearerEmp(we);
                msgError = "Error when update locker record with status occupied  : " + "locker/ bank  " + locker.getLocker() + "/ " + locker.getBank() + " for wearer " + invTrans.getNumberValue7();
                pdLocker.store(locker);
            } catch (Exception e) {
                proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
                return null;
            }                   
        }
        return locker;
    }

    /**
     * Quits a wearer as of DateValue2 once the wearer exists and the route date isn't before the
     * wearer's active date. It releases the lockers of its employments, creates buyout records
     * when that module is on, and saves everything through garmentService.
     */
    public String processQuitWearerTrans(RouteTransaction routeTrans, Date routeDate) {
        String msgError = "Error on quit wearer method";       
        try {
            // Looking up WEARER_ID by itself confirms that the row still exists. A different value
            // drops through to the "does not exist" result at the end.
            long idW = HelperService.getIDByCode("WEARER", "WEARER_ID", "WEARER_ID", routeTrans.getWearer().getID());
            if(idW == routeTrans.getWearer().getID()){
                Wearer w = new Wearer(idW);
                try {
                    pdWearer.load(w);  
                } catch (Exception ex) {
                  msgError = "Error when loading wearer information : ";
                  return msgError;
                }                
 
                // A null route date, for example from a route control with ID 0, reaches compareTo
                // here and ends in the outer catch, so it reports the wearer as missing.
                if(routeDate.compareTo(w.getDateActive())<0){
                   msgError = "Route date is smaller than start date of wearer  " + w.getWearerNumber()+", wearer can not be quit ";
                   return msgError;
                }
                w.setChangeDateInactive(true);
                w.setDateInactive(routeTrans.getDateValue2());
                ArrayList wearerEmplList = w.getWearerEmployments();
                WearerEmployment we;
                Iterator it = wearerEmplList.iterator();
                int i = 0;
                while (it.hasNext()) {
                    // Each employment holding a locker falls back to the locker's delivery point,
                    // or, when that is empty, to its distribution point's delivery point. The
                    // employment is then marked for update.
                    we = (WearerEmployment) it.next();
                    if (we.getLocker() != null) {
                        //release locker
                        we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                        we.setLocker(null);
                        we.setDbFlag('U');
                        we.setWearer(w);
                        if (we.getDeliveryPoint() == null)
                            we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                    }
                    // Buyout records are made per employment, whether or not it had a locker.
                    if (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")) {
                        createMBYORecords(we);
                    }
                }
      
                try {
                     msgError = "Error on procedure for quit wearer: update wearer/ release lockers "+ String.valueOf(w.getWearerNumber()) +", wearer can not be quit";
                     // The boolean arguments are passed as given to the service, which stores the
                     // wearer together with its released lockers.
                     garmentService.updateWearerAndLockerOnTrans(w, false, true, true, true, true);
                     return PROCESS_OK;                     
                }catch(RuntimeException re){
                   throw re;
                }catch (Exception e) {                    
                   return msgError;
                }               
            }
        } catch(RuntimeException re){
           throw re;
        } catch (Exception e) {
            msgError = "Wearer does not exists anymore. ";
            return msgError;
        }
        msgError = "Wearer does not exists anymore.";
        return msgError;
    }

    /**
     * Quits one inventory line of a wearer. It sets the line's inactive date to DateValue2, marks
     * all circulating pieces to be returned, sets the maximum to zero, and flags the garments in
     * circulation. A transaction without a linked inventory line ends with "Wearer inventory
     * cannot be found".
     */
    public String processQuitProduct(RouteTransaction routeTrans, Customer cust) {
        String msgError = "Error on quit product method";    
        try {            
            Wearer w = null;           
            msgError = "Wearer does not exist anymore";                       
            w = checkIfExistsWearer(routeTrans.getWearer().getID(), routeTrans.getRouteTransactionType());
            if(w == null){                    
                return msgError;
            }
           
            msgError = getTransInvDetail(routeTrans, w);
            if(routeTrans == null)
                return PROCESS_OK;
            
            WearerEmployment we = null;
            
            msgError = existsProdSize(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), cust);
            if(!msgError.equals(""))
                return msgError;
            msgError = "Error when determining wearer employment!";
            we = getWearerEmpl(w, routeTrans.getRouteTransactionType());
            if(we == null){                    
                return msgError;
            }

            msgError = "Product does not exists when try to quit a wearer inventory record";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());                        
            msgError = "Size definition does not exists when try to quit a wearer inventory record";
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());                                                       
            // Only the inventory line linked to the transaction is quit. Product and size codes
            // are read here only for the messages.
            WearerInventory wInv = routeTrans.getWearerInventory();
            Date routeDate = routeTrans.getDateValue2();
            //wearer inventory is imported
            if(wInv != null){
               pdWearerInventory.load(wInv);
               // The line can't end before it started. For example, a line active from the 10th
               // can't be quit with a DateValue2 of the 8th.
               if(routeDate.compareTo(wInv.getDateActive())<0){
                   msgError = "Route date is smaller than start date of wearer inventory of wearer "+ String.valueOf(w.getWearerNumber()) +" this product "+prodCode+" size "+sizeCode+"  can not be quit on this date";
                   proxyPL.setErrorMessage(TAB+TAB+msgError);
                   return msgError;
               }    
               wInv.setDateInActive(routeTrans.getDateValue2());                      
               // The whole circulating quantity becomes the quantity to return. For example, 6
               // pieces in circulation give 6 to return and a maximum of 0.
               wInv.setQtyToBeReturnedDecreaseMax(wInv.getCircInventory());               
               wInv.setMaxInventory(0);
               try {
                    msgError = "Error when update wearer inventory for quit. ";
                    pdWearerInventory.store(wInv); 
                    msgError = "Error when update with flag for quit wearer all garments in circulation.";
                    // Flags are applied only when the plant has auto flag 24. With no business
                    // unit or plant, -1 is passed as the plant ID.
                    Flag flag = AppServer.getInstance().getAutoFlag(24, (session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null ? session.getCurrentBusinessUnit().getPlant().getID() : -1));                    
                    if (flag != null) { //flag exists for wearer quit
                        //garment in circulation of this wearer will get the flag quit, the flag change date will be the date of trans.
                        //C: insert flag
                        Calendar cal = Calendar.getInstance();                 
                        Date currentDate = new Date(cal.getTime().getTime());
                        // The flag date is the earlier of today and the route date. For example,
                        // with today the 10th, a route date of the 12th flags on the 10th and a
                        // route date of the 8th flags on the 8th.
                        if(currentDate.compareTo(new Date(routeDate.getTime()))<=0){
                            pdUniqueItem.putFlagForWInvInCirculationGarments(wInv.getID(), AppServer.getInstance().getStatusID("UI", "20", session.getLocale()), 
                                        flag.getID(), currentDate);
                            pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1, currentDate, wInv.getID(), false);
                        }
                        else{
                            pdUniqueItem.putFlagForWInvInCirculationGarments(wInv.getID(), AppServer.getInstance().getStatusID("UI", "20", session.getLocale()), 
                                        flag.getID(), new Date(routeDate.getTime()));
                            pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1, new Date(routeDate.getTime()), wInv.getID(), false);
                        }
                    }                 
                     if(AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")){
                        MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                        CustomerExtraInfo cei = new CustomerExtraInfo(cust.getID());
                        try{
                            pdCustomerExtraInfo.loadInfo(cei);
                        }
                        catch(NoDataFoundException sqle){
                            cei = null;
                        }

                        // Buyout records need the wearer's customer to carry extra info and the
                        // customer's own extra info to have the buyout charge set. A missing extra
                        // info row means no records.
                        if(w.getCustomer().getCustomerExtraInfo() != null && cei != null && cei.isMerchandiseBuyoutCharge()){
                           mbyoProcessing.createMBYOPerWinv(cust.getID(), wInv.getID(), routeDate, null, false, false);
                        }                     
                     }
                     return PROCESS_OK;                     
                } catch (ServerArchipelException ex) {
                        proxyPL.setErrorMessage(TAB + TAB + msgError);
                        return msgError;
                }
            }
            
        } catch (ServerArchipelException | ProcessCancelledException ex) {
            proxyPL.setErrorMessage(TAB + TAB + msgError +" "+ ex.getMessage());
            return msgError;
        }

        msgError = "Wearer inventory cannot be found";
        return msgError;        
    }

    /**
     * Adds a product line to an existing wearer. It confirms the wearer and its preferred
     * employment, reloads the employment and hands off to processCreateWearerInvTrans with
     * DateValue1 as the route date. Any exception in between is reported with the message of the
     * step that failed.
     */
    public String processAddProduct(RouteTransaction routeTrans, Customer cust) {
        String msgError = "Error on add product method";
        try {
            Wearer w = null;
            msgError = "Wearer does not exist anymore";
            w = checkIfExistsWearer(routeTrans.getWearer().getID(), routeTrans.getRouteTransactionType());
            if(w == null){                    
                return msgError;
            }
            msgError = "Error when determining wearer employment!";
            WearerEmployment we = getWearerEmpl(w, routeTrans.getRouteTransactionType());     
            if(we == null){                    
                return msgError;
            }
            else{                               
                msgError = "Error importing wearer inventory!";
                // The reload replaces the employment's fields, so the wearer back-reference is
                // restored right after it.
                pdWearerEmployment.load(we);
                we.setWearer(w);
                getTransInvDetail(routeTrans, w);
                return processCreateWearerInvTrans(routeTrans, cust, we, routeTrans.getDateValue1());
            }           
        } catch (Exception e) {
            proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());
            return msgError;
        }
    }
    
    /**
     * Creates or reuses the inventory line that a type 300, 302 or other transaction asks for. It
     * then triggers work order generation once no later transaction for the same wearer remains.
     * The line collects in wearerInventoriesForWorkOrders, so a single work order can cover all
     * lines added for a wearer during the run.
     */
    public String processCreateWearerInvTrans(RouteTransaction routeTrans, Customer cust, WearerEmployment we, Date routeDate){
        String msgError = "Error on creating wearer inventory method";    
        WearerInventory updateWearerInventory = null;
        boolean wiFound = false;
        // For a new wearer only the IDs themselves are checked. The per-wearer duplicate check
        // below is skipped, because existing lines are reused instead.
        if (routeTrans.getRouteTransactionType().getID() == 300) {//add wearer
            msgError = existsProdSize(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), cust);
            if (!msgError.equals(""))
                return msgError;
        }
        // Types other than 300 and 302 must not already hold the same product, size, finishing
        // method and emblem. For those types, which all reach here with IDs of 302 or more, a
        // non-empty result stops the process.
        if (routeTrans.getRouteTransactionType().getID() != 300) {
            if (routeTrans.getRouteTransactionType().getID() != 302) { //not add product
                msgError = checkIfProdSizeExistsPerWearer(routeTrans.getWearer().getID(), routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), we, cust);
                if (!msgError.equals("") && routeTrans.getRouteTransactionType().getID() >= 302)
                    return msgError;
            }
        } else {
            //search if the same prod size fin already exists on the wearer
            ArrayList listWI = getProductSizePerWearer(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), we, cust);
            try{
                if (listWI != null && listWI.size() != 0) { 
                    wiFound = true;
                    Iterator it = listWI.iterator();
                    while (it.hasNext()) {
                        WearerInventory wi = (WearerInventory) it.next();
                        // A line that ended on or before today with nothing in circulation is
                        // deleted. Any such deletion clears wiFound, even when other matching
                        // lines are still there, so a new line is then created.
                        if (wi.getDateInActive().compareTo(currentDate)<=0 && wi.getCircInventory()==0) {
                            pdWearerInventory.deleteWearerInventory(wi.getID());
                            wiFound = false;
                        } else {
                            // A line still within the ABSUtil maximum date and not yet on a work
                            // order line is kept for reuse. When several qualify, the last one in
                            // the list wins.
                            if (wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate())<=0 && 
                                    !pdWorkOrder.existsWorkOrderLine(wi)) {
                                updateWearerInventory = wi;
                            }             
                        }
                    }
                }
            }
            catch(Exception ex){
              proxyPL.setErrorMessage(TAB+TAB+ex.getMessage());
            }
        }

        // The new line starts from the entity's defaults and then gets the values carried by the
        // transaction.
        WearerInventory wi = new WearerInventory();
        wi.fillDefaultValues();
        wi.setWearerEmployment(we);

        wi.setProduct(new Product(routeTrans.getNumberValue3()));
        wi.setSizeDefinition(new SizeDefinition(routeTrans.getNumberValue4()));
        String prodCode = "";
        String sizeCode = "";
        String finMethodCode = "";
        msgError = "";
        try {
            msgError = "Product does not exists";
            prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
            msgError = "Size definition does not exists";
            sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
        } catch(RuntimeException re){
            throw re;
        } catch (Exception e) {            
            return msgError;
        }

        // A finishing method of 0 means none was sent, so the first finishing method of the
        // customer's product and size is taken. When there is still none, the method ends with the
        // "No finishing method" message.
        long idFM = routeTrans.getNumberValue5();
        if (idFM == 0) {
            try{
               // take the first finishing method of product-size
               ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(cust.getID(), routeTrans.getNumberValue3(), routeTrans.getNumberValue4());
               if (plpc.getFinishingMethod() != null) {
                 idFM = plpc.getFinishingMethod().getID();
               }
            }
            catch(RuntimeException re){
               throw re;
            }
            catch(Exception e){
               msgError = "Error when determine first finishing method for customer "+cust.getNumber()+" product "+prodCode+" size "+sizeCode;
               return msgError;
            }
        }

        if (idFM > 0) {
            wi.setFinishingMethod(new FinishingMethod(idFM));

            try {
                msgError = "Finishing method ID " + idFM + "does not exists";
                finMethodCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", idFM);
            } catch(RuntimeException re){
                throw re;
            } catch (Exception e) {
                return msgError;
            }

            if (routeTrans.getNumberValue6() > 0) 
                wi.setEmblemTemplate(new EmblemTemplate(routeTrans.getNumberValue6()));

            wi.setMaxInventory((int)routeTrans.getNumberValue1());
            wi.setChangesPerWeek((int)routeTrans.getNumberValue2());
            // Without a DateValue1, the line starts on dateForUpdate, which may be null when
            // initialize had no route date.
            wi.setDateActive(routeTrans.getDateValue1() != null ? routeTrans.getDateValue1() : dateForUpdate);
            wi.setDateInActive(routeTrans.getDateValue2());
            // This second setter runs last, so the line always ends open until the ABSUtil maximum
            // date, whatever DateValue2 held.
            wi.setDateInActive(ABSUtil.getABSMaxDate());
            wi.setPersonalizedGarment(true);

            // The grade ID arrives in a double and is truncated. A failed grade lookup only
            // produces a message, and the grade is set anyway.
            long gradeID = (long)routeTrans.getDoubleValue3();
            if (gradeID > 0) {
                String qgCode = "";
                try{
                    qgCode = getCodeValue("QUALITYGRADE", "QUALITYGRADE_ID", gradeID);                
                }
                catch(Exception e){
                  proxyPL.setMessage(TAB + TAB + "Requested grade does not exists: "+qgCode+" "+e.getMessage());                   
                }                
                wi.setSpecialGrade(new QualityGrade(gradeID));
            }

            try {
                if (wiFound) {
                    if (updateWearerInventory != null) { //update wearer inventory
                        // Reusing a line copies its ID and timestamp onto the new object, so the
                        // store overwrites that row with the transaction's values.
                        wi.setID(updateWearerInventory.getID());
                        wi.setTimestamp(updateWearerInventory.getTimestamp());
                        pdWearerInventory.store(wi);
                    } else {
                        msgError = "Error importing wearer inventory for wearer " + we.getWearer().getWearerNumber() + " product " + prodCode + " size " + sizeCode + " finishing method " + finMethodCode + ". " + "Inventory line already exists!";
                        proxyPL.setMessage(TAB + TAB + msgError);
                        return msgError;
                    }
                }
                else {
                    pdWearerInventory.create(wi);
                }                
            } catch (Exception e) {
                 msgError = "Error importing wearer inventory for wearer " + we.getWearer().getWearerNumber() + " product " + prodCode + " size " + sizeCode + " finishing method " + finMethodCode + ". " + "Inventory line already exists!";
                 proxyPL.setMessage(TAB + TAB + msgError + " "+ e.getMessage());
                 return msgError;
            }
            
            // Collected even when no work order follows, because a later transaction for the same
            // wearer triggers the work order that then covers it.
            wearerInventoriesForWorkOrders.add(wi);
            
            
            long transTypeID = routeTrans.getRouteTransactionType().getID();
            // Type 300 waits only for remaining add-wearer transactions for the wearer, while
            // other types wait for remaining 302 or 307 ones. For example, with three add-product
            // lines for one wearer, only the last one generates the work order.
            boolean existAnyOtherTransOfTheseTypes = transTypeID == 300 ? existsOtherTransAddWearerForThisWearer(routeTrans) : existsTransOfAddProductOrIncreaseInventoryForThisWearer(routeTrans);
            if (!existAnyOtherTransOfTheseTypes) {
                try {
                    msgError = "Error when create work order for wearer " + String.valueOf(we.getWearer().getWearerNumber()) + ".";    
                    long woNumber = generateWorkOrderImportPDA(routeDate, routeTrans, cust, we);

                    // A result of -1 means no work order came back, and the transaction is then
                    // stored as failed with this message.
                    if (woNumber > -1) {
                        msgError = "Work order " + String.valueOf(woNumber) + " is created for wearer " + String.valueOf(we.getWearer().getWearerNumber()) + ".";
                        proxyPL.setMessage(TAB + TAB + msgError);
                    } else { 
                        msgError = "No Work Order it is created for wearer " + String.valueOf(we.getWearer().getWearerNumber()) + ".";
                        proxyPL.setMessage(TAB + TAB + msgError);
                        return msgError;
                    }
                    
                } catch (Exception e) {
                    proxyPL.setErrorMessage(TAB + TAB + msgError + " " + e.getMessage());
                    return msgError;
                }
            }            
            return PROCESS_OK;
        }
        msgError = "No finishing method for customer " + cust.getNumber() + " product " + prodCode + " size " + sizeCode + ".";
        return msgError;
    }

    /**
     * Returns the loaded wearer, or null when the row is gone or can't be loaded. A missing row
     * reports a progress error, but a checked exception from the lookup returns null silently.
     */
    public Wearer checkIfExistsWearer(long wID, RouteTransactionType routeTransType){
        String msgError = "Error on checking if exists wearer method";    
        Wearer w = null;
        try {
            long idW = HelperService.getIDByCode("WEARER", "WEARER_ID", "WEARER_ID", wID);
            if(idW != wID){
                msgError = "Wearer does not exists anymore.";
                proxyPL.setErrorMessage(TAB+TAB+msgError);
                return null;
            }
            w = new Wearer(idW);
            try{
                pdWearer.load(w);
            }
            catch (Exception ex) {
               msgError = "Error when load wearer ";
               proxyPL.setErrorMessage(TAB+TAB+msgError+ex.getMessage());
               return null;
            }
            return w;
        }
        catch(RuntimeException re){
            throw re;
        }
        catch (Exception ex) {
            msgError = "Wearer does not exists anymore.";
            return null;
        }        
    }
    
    /**
     * Lowers the maximum of every inventory line that matches the product and size on the wearer's
     * preferred employment. When the new maximum is below circulation, the excess is flagged for
     * return, after subtracting pieces already covered by flag 7, replacement flags or customer
     * ownership.
     */
    public String processDecreaseQtyProductTrans(RouteTransaction routeTrans, Date routeDate) {
        String msgError = "Error on decreasing quantity product method";                
        try {            
            Wearer w = null;
            try {                               
                msgError = "Wearer does not exist anymore";                       
                w = checkIfExistsWearer(routeTrans.getWearer().getID(), routeTrans.getRouteTransactionType());
                if(w == null){                    
                   return msgError;
                }
            } catch (Exception e) {
                proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                return msgError;
            }
            WearerEmployment we = getWearerEmpl(w, routeTrans.getRouteTransactionType());
            msgError = getTransInvDetail(routeTrans, w);
            if(!msgError.equals(""))
               return msgError;

            msgError = "Product does not exist for this wearer";
            // Returns null both when no line matches and when the lookup fails, and both give the
            // "does not exist" message.
            ArrayList listWI = getWearerInvForProdSizePerWearer(routeTrans.getWearer().getID(), routeTrans.getNumberValue3(), -1, routeTrans.getNumberValue4(), w, we);
            if (listWI == null) {
                return msgError;
            }
            Iterator itWearerInv = listWI.iterator();
            WearerInventory wInv;
            while (itWearerInv.hasNext()) {
                wInv = (WearerInventory) itWearerInv.next();
                // The price arrives in a double and is truncated to int, so 12.75 becomes 12. A
                // result of 0 creates no price record.
                int newMaxInventoryTrans = (int)routeTrans.getNumberValue1();
                int chgTrans = (int)routeTrans.getNumberValue2();
                int priceTrans =(int)routeTrans.getDoubleValue1();
                if (newMaxInventoryTrans < wInv.getCircInventory()){
                    int itemsRetToStock = pdScan.getNoOfUniqueItemNonPoolForFlag(wInv.getID(), 7, false);
                    int itemsWithFlagReplacement = (int) pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(wInv.getID(), false, false);
                    int itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wInv.getID(), false);                    
                    // For example, circulation 10, a new maximum of 6, 1 flag 7 item, 1
                    // replacement and 0 customer-owned pieces give 10 - 6 - 2 = 2 to return,
                    // leaving circulation at 8. A negative result is clamped to 0.
                    int difference  = wInv.getCircInventory() - newMaxInventoryTrans - (itemsRetToStock + itemsWithFlagReplacement + itemsCustomerOwned);
                    wInv.setQtyToBeReturnedDecreaseMax(difference > 0 ? difference : 0); //>0 for decrease
                    wInv.setCircInventory(wInv.getCircInventory() - wInv.getQtyToBeReturnedDecreaseMax());
                }
                
                // With smart barcodes, the pieces that the repository already flags as returned
                // reduce the quantity still to return, again clamped at 0.
                if(AppServer.getInstance().hasModule("SMARTBARCODES")){
                   int difference = wInv.getQtyToBeReturnedDecreaseMax();
                   difference -= pdWearerInventory.attachOrRemoveFlagUniqueItemWhenReturned(wInv,w);
                   wInv.setQtyToBeReturnedDecreaseMax(difference > 0 ? difference : 0);
                }
                
                // Flags are updated on the unique items first. A non-unique decrease flag is
                // attached only for a quantity that is still positive.
                pdWearerInventory.attachOrRemoveFlagUniqueItem(wInv, false, null, null);
                if(wInv.getQtyToBeReturnedDecreaseMax() > 0){
                    pdWearerInventory.attachDecreaseFlagNonUniqueItem(wInv.getID(), wInv.getQtyToBeReturnedDecreaseMax());
                }
                wInv.setMaxInventory(newMaxInventoryTrans);
                wInv.setChangesPerWeek(chgTrans);
                msgError = "Product does not exists when try to decrease qty on a wearer inventory record";
                String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());                        
                msgError = "Size definition does not exists when try to decrease qty on a wearer inventory record";
                String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());                                           
                msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " product " + prodCode + " size " + sizeCode;
                pdWearerInventory.store(wInv);         
                // The price starts on the route date. A duplicate start date for the same line
                // fails the create, and the message prepared just before explains that case.
                if (priceTrans != 0) {
                    WearerInvPrice wiPrice = new WearerInvPrice();
                    wiPrice.setWearerInventory(wInv);
                    wiPrice.setPrice(priceTrans);
                    wiPrice.setStartDate(new Date(routeDate.getTime()));
                    msgError = "Error importing wearer inventory price record for wearer : " + w.getWearerNumber() + ". " + "Please check if already exist a price for the same product "+prodCode+" size "+sizeCode+" start date "+wiPrice.getStartDate();
                    pdWearerInvPrice.create(wiPrice);
                }               
                if(AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")){
                   MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                   if(routeTrans.getWearer().getCustomer() == null){                                         
                       pdWearer.loadInfo(routeTrans.getWearer());
                   }
                   CustomerExtraInfo cei = new CustomerExtraInfo(routeTrans.getWearer().getCustomer().getID());
                   try{
                       pdCustomerExtraInfo.loadInfo(cei);
                   }
                   catch(NoDataFoundException sqle){
                       cei = null;
                   }
                   if(cei != null && cei.isMerchandiseBuyoutCharge()){
                      mbyoProcessing.createMBYOPerWinv(routeTrans.getWearer().getCustomer().getID(), wInv.getID(), routeDate, null, false, false);
                   }
                }                
            }
            return PROCESS_OK;
        } catch (ProcessCancelledException ex) {
            proxyPL.setErrorMessage(TAB + TAB + msgError);
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");            
            return msgError;
        } catch (Exception ex) {  
            proxyPL.setErrorMessage(TAB + TAB + msgError);
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");            
            return msgError;
        }
    }
      
    /**
     * For every type except 300, it only checks that the product and size IDs resolve to a code,
     * returning the message of the first failing lookup. It returns "" otherwise.
     */
    public String getTransInvDetail(RouteTransaction routeTrans, Wearer w) {
        String msg = "Error getting inventory transaction details method"; 
        if (routeTrans.getRouteTransactionType().getID() != 300) { //add wearer
            msg = "Product does not exists";
            try {
                getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
                msg = "Size definition  does not exists";
                getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());                    
            } catch(RuntimeException re){
                throw re;
            } catch (Exception e) {
                return msg;
            }
        }
        return "";
    }

    /**
     * Raises the maximum of the first inventory line matching the product and size on the wearer's
     * preferred employment. Any pending return quantity shrinks by the increase. The line joins
     * the work order collection, and a work order is made once no remaining 302 or 307 transaction
     * for the wearer exists.
     */
    public String processIncreaseQtyProductTrans(RouteTransaction routeTrans, Date routeDate, Customer customer) {
        String msgError = "Error on increasing quantity product method";     
        Wearer w;              
        try {            
            w = null;
            try {                               
                msgError = "Wearer does not exist anymore";                       
                w = checkIfExistsWearer(routeTrans.getWearer().getID(), routeTrans.getRouteTransactionType());
                if(w == null){                    
                   return msgError;
                }
            } catch (Exception e) {
                proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                return msgError;
            }
            msgError = "Error while determining wearer employment";
            WearerEmployment we = getWearerEmpl(w, routeTrans.getRouteTransactionType());     
            if(we == null){                    
                return msgError;
            }

            getTransInvDetail(routeTrans, w);
            msgError = "Product does not exist for this wearer";
            ArrayList listWI = getWearerInvForProdSizePerWearer(routeTrans.getWearer().getID(), routeTrans.getNumberValue3(), -1, routeTrans.getNumberValue4(), w, we);
            if (listWI == null) {
                return msgError;
            }
            Iterator itWearerInv = listWI.iterator();
            // With an empty match list the transaction counts as processed without any change.
            if (!itWearerInv.hasNext())
               return PROCESS_OK;

            WearerInventory wInv = (WearerInventory) itWearerInv.next();
            int maxInventoryTrans = (int)routeTrans.getNumberValue1();
            int chgTrans = (int)routeTrans.getNumberValue2();
            int priceTrans = (int)routeTrans.getDoubleValue1();                                      

            //increase inventory
            if(wInv.getQtyToBeReturnedDecreaseMax() > 0){
                // For example, 3 pending returns with the maximum raised from 5 to 7 leave 1, and
                // a raise from 5 to 9 would give -1, which is clamped to 0. A lowered maximum
                // raises the pending count.
                int diffNewOldMaxInv = maxInventoryTrans - wInv.getMaxInventory();
                int newQtyToBeReturnedDecreaseMax = wInv.getQtyToBeReturnedDecreaseMax() - diffNewOldMaxInv;
                wInv.setQtyToBeReturnedDecreaseMax(newQtyToBeReturnedDecreaseMax >= 0 ? newQtyToBeReturnedDecreaseMax : 0);
            }

            wInv.setMaxInventory(maxInventoryTrans);
            wInv.setChangesPerWeek(chgTrans);                                       
            long gradeID = (long)routeTrans.getDoubleValue3();
            // An unknown grade throws from the lookup and is caught by the outer handler, which
            // returns the grade message.
            if(gradeID > 0){
                msgError = "Requested grade does not exists when try to increase qty on a wearer inventory record";
                getCodeValue("QUALITYGRADE", "QUALITYGRADE_ID", gradeID);           
                wInv.setSpecialGrade(new QualityGrade(gradeID));
            }

            msgError = "Product does not exists when try to increase qty on a wearer inventory record";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());                        
            msgError = "Size definition does not exists when try to increase qty on a wearer inventory record";
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());                                           
            try{
                msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " Product " + prodCode + " Size " + sizeCode;               
                pdWearerInventory.store(wInv); 
                // Added before the price and work order steps, so even a failed price record
                // leaves the line collected for the next generation.
                wearerInventoriesForWorkOrders.add(wInv);
                if (priceTrans != 0) {
                    WearerInvPrice wiPrice = new WearerInvPrice();
                    wiPrice.setWearerInventory(wInv);
                    wiPrice.setPrice(priceTrans);
                    wiPrice.setStartDate(new Date(routeDate.getTime()));
                    try{
                        msgError = "Error importing wearer inventory price record for wearer : " + w.getWearerNumber() + ". " + "Please check if already exists a price for the same product "+prodCode+" size "+sizeCode+" and start date "+wiPrice.getStartDate();
                        pdWearerInvPrice.create(wiPrice);
                    }catch(Exception e){
                        proxyPL.setErrorMessage(TAB+TAB+msgError);
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                        return msgError;
                    }
                }
                // When woNumber comes back as -1, no error is returned here, unlike the create
                // path.
                if(!existsTransOfAddProductOrIncreaseInventoryForThisWearer(routeTrans)){
                    //generate work order per trans. for all the works orders of this wearer, then update also subsequent trans.
                    try{
                        msgError = "Error when create work order for this transaction for wearer "+ String.valueOf(w.getWearerNumber()) +".";
                        long woNumber = generateWorkOrderImportPDA(routeDate, routeTrans, customer, we);
                        if (woNumber > -1) {
                            msgError = "\t\tWork order " + String.valueOf(woNumber) + " is created for wearer " + String.valueOf(we.getWearer().getWearerNumber()) + ".";
                            proxyPL.setMessage(msgError);
                        }
                    }
                    catch(Exception e){
                        proxyPL.setErrorMessage(TAB+TAB+e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                        return msgError;
                    }
                }
            }
            catch (Exception ex) {
                proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                return msgError;
            }          
            return PROCESS_OK;
        } catch (ServerArchipelException | ProcessCancelledException ex) {            
            proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            return msgError;
        } 
    }

    //product size change
    public String processExchangeProductTrans(RouteTransaction invTrans, Customer cust, Date routeDate) {       
        // Handles types 304 and 305 as a product or size change. It checks the wearer, confirms
        // the destination combination isn't already on the wearer, builds one replacement
        // selection, and runs the replacement procedure with a requested date on the next delivery
        // after the route date.
        String msgError = "Error on exchangeProduct method";
        int transID = invTrans.getRouteTransactionType().getID() == 304 ? 304 : 305;
        try {            
            Wearer w = null;            
            try {                           
                msgError = "Wearer does not exist anymore";                       
                w = checkIfExistsWearer(invTrans.getWearer().getID(), invTrans.getRouteTransactionType());
                if(w == null){                    
                    return msgError;
                }
            } catch (Exception e) {
                proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(e, "Error" + e.getMessage());
                return msgError;
            }
                                  
            WearerEmployment we = getWearerEmpl(w, invTrans.getRouteTransactionType());
            msgError = getTransInvDetail(invTrans, w);
            if(!msgError.equals(""))
                return msgError;
            try {
                // Loads the employment's related data, including the wearer and customer that are
                // dereferenced further down.
                pdWearerEmployment.loadRelatedInfo(we);
                
                ReasonCode reasonCode = null;
                long reasonCodeID = -1;
                // A failed reason code load is only reported, and processing goes on with the
                // unloaded reason code object.
                try {
                    reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
                    pdReasonCode.load(reasonCode);
                } catch (Exception e) {
                    proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                    ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID " + reasonCodeID);
                }
                
                long newProdID = 0, newSizeID = 0, fmID = 0, embTmpID = 0;
                newProdID = invTrans.getNumberValue3();
                newSizeID = invTrans.getNumberValue4();                     
                fmID = invTrans.getNumberValue5();
                embTmpID = invTrans.getNumberValue6();
                // The destination combination must not already exist on the wearer, otherwise the
                // change is refused.
                msgError = checkIfProdSizeExistsPerWearer(we.getWearer().getID(), newProdID, newSizeID, fmID, embTmpID, we, cust);
                if (!msgError.equals(""))
                    return msgError;
                msgError = "Error on Product size change function!";
                ArrayList selections = null;
                // productSizeChange returns null on failure and one selection otherwise, so an
                // empty or null result means the change couldn't be built.
                selections = productSizeChange(we, invTrans, routeDate, cust);
                if(selections == null || selections.size() < 1)
                    return msgError;
                msgError = "Replacement : Error, please see log file of this process: ";
                ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
                long dpID = pdWearer.getDeliveryPointOfEmployment(w.getID(), we.getSequenceNumber());
                // The requested date is the next delivery date from the day after the route date,
                // for the delivery point of this employment. For example, a route date of Monday
                // starts the search on Tuesday.
                Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(routeDate, 1), we.getWearer().getCustomer().getID(), -1, 2, true, dpID);
                OrderPriority orderPriority = null;                 
                orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);
                
                if (orderPriority == null) {
                    orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
                }
                // Both values are passed unchanged into the replacement procedure.
                replren.setDiffCircMethod(1);
                String workOrderRef = invTrans.getStringValue6();
                String workOrderRemark = invTrans.getStringValue7();                
                // Reference and remark come from StringValue6 and StringValue7, the start from
                // DateValue1, the end from DateValue2 and the grade from the truncated
                // DoubleValue3.
                ArrayList woList = replren.replaceSelectionsOnTrans(null, true, we.getWearer().getCustomer().getID(), selections, false, workOrderRef, invTrans.getDateValue1(), requestedDate, reasonCode, 2, false, false, 
                                                     settingActivateReplacementFlag, workOrderRemark, false, null, -1, we.getWearer().getID(), false, null, false, 4, orderPriority.getID(), -1, invTrans.getDateValue2(), null,(long)invTrans.getDoubleValue3(), false);
                if (woList != null && woList.size() > 0) {
                    Iterator itWO = woList.iterator();
                    StringBuilder buff = new StringBuilder(TAB);
                    buff.append("Replacement: Work order(s) created:");

                    while (itWO.hasNext()) {
                        WorkOrder woGen = (WorkOrder) itWO.next();
                        //store the replacement wo link on trans
                        invTrans.setWorkOrderNumber(woGen.getWorkOrderNumber());
                        // The transaction is stored once per work order, so with several work
                        // orders it keeps the number of the last one.
                        pdRouteTransaction.store(invTrans);
                        buff.append(woGen.getWorkOrderNumber());
                        buff.append("; ");
                    }
                    proxyPL.setMessage(TAB + TAB + buff.toString());
                } else {
                    msgError = "Replacement: no work orders created, please check log file for existing work orders ";
                    proxyPL.setMessage(TAB + TAB + msgError); 
                }
                
                // Buyout records are made only when the transaction names its old inventory line.
                if (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE") && invTrans.getWearerInventory() != null) {                  
                    CustomerExtraInfo cei = new CustomerExtraInfo(cust.getID());
                    try {
                       pdCustomerExtraInfo.loadInfo(cei);
                    } catch(NoDataFoundException sqle) {
                        cei = null;
                    }

                    if (cei != null && cei.isMerchandiseBuyoutCharge()) {                        
                        MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                        mbyoProcessing.createMBYOPerWinv(cust.getID(), invTrans.getWearerInventory().getID(), routeDate, null, false, false);
                    }
                }                
               
                return PROCESS_OK;
            } catch (ServerArchipelException | ProcessCancelledException e) {
                proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                return msgError;
            }            
        } catch (ProcessCancelledException ex) {            
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
            return msgError;
        }
    }
  
    //getEmployment wearer record
    public WearerEmployment getWearerEmpl(Wearer w, RouteTransactionType routeTransType){
        // Picks the employment with sequence 1 and falls back to the last one in the list. For
        // example, sequences [2, 3] return 3. Each employment visited gets the wearer set as its
        // back-reference, and null means there is none or the walk failed.
        String msgError = "Error when get wearer employment for wearer : " + w.getWearerNumber();            
        WearerEmployment we = null;
        try {
            ArrayList weList = w.getWearerEmployments();
            if (weList != null && weList.size() > 0) {
                Iterator itWE = weList.iterator();
                while (itWE.hasNext()) {
                    we = (WearerEmployment) itWE.next();
                    we.setWearer(w);
                    // Stops at the first sequence 1. Later employments in the list are then left
                    // without the back-reference set in this loop.
                    if (we.getSequenceNumber() == 1)
                        break;
                }
            }

            if (we == null) {
                msgError = "There are no wearer employments for this wearer " + w.getWearerNumber();
                return null;
            }    
            
             return we;
        }
        catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(TAB + TAB + ex.getMessage());
            }
            return null;
        }
    }

    /**
     * Checks in order that the product, size, finishing method and emblem template still exist,
     * and returns the first failure's message or "". An ID of zero or less is skipped, so 0 passes
     * as "not given".
     */
    public String existsProdSize(long pID, long sID, long fID, long tID, Customer cust){
        String msgError = "Error when checking if product, size, fm exists method";   
        // For product, size and finishing method, the lookup of an ID by itself must return the
        // same ID.
        if(pID > 0){
            try{
              msgError="Product "+pID+" does not exist any longer!";
              long prodID = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "PRODUCT_ID", pID);
              if(prodID != pID){
                  if (proxyPL != null) {
                      proxyPL.setErrorMessage(TAB + TAB + msgError);                      
                  }
                  return msgError;
              }
            }
            catch (Exception ex) {
              if (proxyPL != null) {
                  proxyPL.setErrorMessage(TAB + TAB + msgError + " " + ex.getMessage());                  
              }
              return msgError;
            }
        }
        if(sID > 0){
            try{
                msgError = "Size "+sID+" does not exist any longer!";
                long sizeID = HelperService.getIDByCode("SIZEDEFINITION", "SIZEDEFINITION_ID", "SIZEDEFINITION_ID", sID);
               if(sizeID != sID){
                  if (proxyPL != null) {
                      proxyPL.setErrorMessage(TAB + TAB + msgError);                      
                  }
                  return msgError;
               }
            }
            catch (Exception ex) {
                if (proxyPL != null) {
                    proxyPL.setErrorMessage(TAB + TAB + msgError + " " + ex.getMessage());
                }
                return msgError;
            }
        }
        if(fID > 0){
            try{
                msgError = "Fin method "+fID+" does not exist any longer!";
                long finID = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID", "FINISHINGMETHOD_ID", fID);
                if(finID != fID){
                  if (proxyPL != null) {
                      proxyPL.setErrorMessage(TAB + TAB + msgError);                      
                  }
                  return msgError;
                }
            }
            catch (Exception ex) {
                if (proxyPL != null) {
                    proxyPL.setErrorMessage(TAB + TAB + msgError + " " + ex.getMessage());                     
                }
                return msgError;
            }
        }
        // The emblem template lookup's result isn't compared. Only a thrown exception counts as
        // failure.
        if(tID > 0){
            try{
                 msgError = "Emblem template "+tID+" does not exist any longer for customer "+cust.getNumber();
                 HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", "CUSTOMER_ID", tID);                            
            }
            catch (Exception ex) {
                if (proxyPL != null) {
                    proxyPL.setErrorMessage(TAB + TAB + msgError + " " + ex.getMessage());                    
                }
                return msgError;
            }
        }
        return "";
    }

    /**
     * Reads the CODE column of the row whose idStr column equals idValue, and uses it for readable
     * messages. An empty or null code falls back to the column name. For example, a product
     * without a code yields "PRODUCT_ID".
     */
    private String getCodeValue(String tableName, String idStr, long idValue) throws ServerArchipelException {
        // A null or empty column name is returned as it is, with no lookup.
        if (idStr == null || idStr.equals("")) {
            return idStr;
        } else {
            String rtn = "";
            String[] codeFld = new String[1];
            codeFld[0] = idStr;
            Long[] codeVal = new Long[1];
            codeVal[0] = idValue;
            String fldName = "CODE";

            try {
                // Every lookup failure becomes ExhaustedResultSetException, so callers see one
                // checked type for a missing row.
                rtn = (String)HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
            } catch(Exception ex) {
                rtn = "";
                throw new ExhaustedResultSetException("No data found !");
            }

            if (rtn == null || rtn.equals(""))
                rtn = idStr;
            return rtn;
        }
    }

    /**
     * Returns "" only when the IDs are valid and the wearer's employment has no inventory line
     * with this product and size, and with the finishing method or emblem when those are given.
     * Any exception returns GENERIC_ERROR, which callers also treat as failure.
     */
    public String checkIfProdSizeExistsPerWearer(long wID, long pID, long sID, long fID, long tID, WearerEmployment we, Customer cust) {
        String msgError = "Error when checking if product,size,fm exists per wearer method";   
        try {
            msgError = existsProdSize(pID, sID, fID, tID, cust);
            if(!msgError.equals(""))
                return msgError;
            msgError = "Product does not exists";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);
            msgError = "Size definition does not exists";
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);                
            msgError = "Fin method does not exists";
            String finCode = "";
            if (fID > 0) {
                finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, pID, 9);
            sc.addCondition("sizeDefinition", 1, sID, 9);
            if (fID > 0)
                sc.addCondition("finishingMethod", 1, fID, 9);
            if (tID > 0)
                sc.addCondition("emblemTemplate", 1, tID, 9);
            // The search is limited to the given employment, so the same product on another
            // employment of the wearer isn't counted.
            sc.addCondition("weareremployment_id", 1, we.getID(), 9);
            ArrayList listWI = pdWearerInventory.getCollection(sc);

            if (listWI == null || listWI.size() == 0) {
                return PROCESS_OK;
            }
           
            msgError = "Product " + prodCode + " size " + sizeCode + " fin method " + finCode + " already exist for this wearer " + String.valueOf(we.getWearer().getWearerNumber());
            proxyPL.setErrorMessage(TAB+TAB+msgError);
            return msgError;  
        }
        catch(Exception ex){
           if (proxyPL != null) {
               proxyPL.setErrorMessage(TAB + TAB + ex.getMessage());
           }
           // Reports the exception text itself, because msgError may still describe an earlier
           // step.
           return GENERIC_ERROR;
        }
    }

    /**
     * Returns the inventory lines for product, size and, when given, finishing method on the
     * employment. It returns null when the IDs fail existsProdSize or the query throws. The emblem
     * template is validated but not used as a filter.
     */
    public ArrayList getProductSizePerWearer(long pID, long sID, long fID, long tID, WearerEmployment we, Customer cust) {
        String msgError = "Error getting product,size, fm per wearer method";                                
        try {
           boolean bOkProdSize = this.existsProdSize(pID, sID, fID, tID, cust).equals("");
           if(!bOkProdSize)
              return null;
           SelectionCriteria sc = new SelectionCriteria();
           sc.addCondition("product", 1, pID, 9);
           sc.addCondition("sizeDefinition", 1, sID, 9);
           if(fID > 0)
              sc.addCondition("finishingMethod", 1, fID, 9);
           sc.addCondition("weareremployment_id", 1, we.getID(), 9);
           ArrayList listWI = pdWearerInventory.getCollection(sc);
           return listWI;
        }
        catch(Exception ex){
           proxyPL.setErrorMessage(TAB + TAB + "Error: " + ex.getMessage());                        
           return null;
        }
    }

    /**
     * Generates a work order from the employment's inventory and returns the first work order's
     * number, or -1 when none is made or a checked failure occurs. It also stores that number on
     * the transaction and on its siblings, and empties the collected inventory list on both
     * success and failure.
     */
    public long generateWorkOrderImportPDA(Date dateRoute, RouteTransaction routeTrans, Customer cust, WearerEmployment we) {
        long woNumber = -1;                   
        OrderPriority orderPriority = null;
        
        try{
            // The transaction must carry a reason code, because its ID is read unguarded.
            long idReason = routeTrans.getReasonCode().getID();
            // switch off the garment use function flag for the work order generation
            CustomerInternetOptions cio = new CustomerInternetOptions();
            // A fresh options object replaces the customer's options with garment functions off.
            // The same Customer object is used for the rest of this transaction's processing.
            cio.setID(cust.getID());
            cio.setGarmentsUseFunctions(false);
            cust.setCustomerInternetOptions(cio);
            
            // Unlike the replacement paths, this default priority lookup passes false. A missing
            // default falls back to a bare work order priority.
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
            if (orderPriority == null){
                orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
            }            
            
            WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
            // The route date stands as the requested date when the next delivery date can't be
            // found. For example, when the lookup fails on route date the 10th, the work order
            // asks for the 10th.
            Date requestedDate = new Date(dateRoute.getTime());
            try {
                long dpID = pdWearer.getDeliveryPointOfEmployment(we.getWearer().getID(), we.getSequenceNumber());                
                requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(dateRoute, 1), we.getWearer().getCustomer().getID(), -1, 2, true, dpID);
            } catch(Exception ex) {
                proxyPL.setErrorMessage(TAB+TAB+"Error: "+ex.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            
            // StringValue6 is passed as both of the two reference arguments. The collected
            // inventory lines are passed only when wearerInventorySelection is 1.
            WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTransProcess(false, we.getID(), idReason, requestedDate, routeTrans.getStringValue6(), routeTrans.getStringValue6(), 
                                                                                             settingSwingSuitDelivery, cust.getCustomerInternetOptions().isGarmentsUseFunctions(), null, false,                                                                             
                                                                                 false, 4, false, -1, -1, orderPriority.getID() , false, false, wearerInventorySelection == 1 ? wearerInventoriesForWorkOrders : null, -1, null);
            // Reset right after generation so that the next wearer's lines start an empty list,
            // whatever the outcome.
            wearerInventoriesForWorkOrders = new ArrayList();
            List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
            if (workOrderList == null || workOrderList.isEmpty())
                return -1;
            
            // Only the first work order is linked, even when the generator returns several.
            WorkOrder work = workOrderList.get(0);
            routeTrans.setWorkOrderNumber(work.getWorkOrderNumber());
            pdRouteTransaction.store(routeTrans);
            
            // Because && binds tighter than ||, the condition reads as: type 300 with a master, or
            // any type 302 or 307. All transactions with the same master are then stored with this
            // work order number.
            if (routeTrans.getRouteTransactionType().getID() == 300 && routeTrans.getMasterRouteTransaction() != null || 
               routeTrans.getRouteTransactionType().getID() == 302 || routeTrans.getRouteTransactionType().getID() == 307 ) { //link all trans. with the same master to the new work order                
                List<RouteTransaction> transactionList = pdRouteTransaction.getRouteTransactionsWithSameMaster(routeTrans, routeTrans.getRouteTransactionType().getID() == 300);
                if (transactionList != null && transactionList.size() > 0) {
                    RouteTransaction rt;
                    Iterator<RouteTransaction> it = transactionList.iterator();
                    while (it.hasNext()) {
                        rt = it.next();
                        pdRouteTransaction.load(rt);
                        rt.setWorkOrderNumber(work.getWorkOrderNumber());
                        pdRouteTransaction.store(rt);
                    }                
                }
            }return routeTrans.getWorkOrderNumber();
         } catch (ServerArchipelException | ProcessCancelledException e) {
            wearerInventoriesForWorkOrders = new ArrayList();
            proxyPL.setErrorMessage(TAB+TAB+"Error: "+e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "");
         }

        return woNumber;
    }    
      
    /**
     * Maps the handler's result to a processing status, 2 for PROCESS_OK and 3 otherwise, and
     * stamps the user and time. The message is stored as given, so success stores "".
     */
    private void updateProcessingStatusOnRouteTrans(RouteTransaction rt, String errorMessage){
        rt.setProcessStatus(errorMessage.equals(PROCESS_OK) ? 2 : 3);
        rt.setProcessedBySystemUserID(session.getSysUserProfile().getID());
        rt.setProcessedTimestamp(new Timestamp(System.currentTimeMillis()));
        rt.setProcessErrorMessage(errorMessage);
    }

    //getDrivingDate for a route control
    private Date getDrivingDate(long routeControlID) throws Exception{       
       // Reads DRIVINGDATE from the route control row. A checked failure returns currentDate,
       // while an ID of 0 returns null after a progress error.
       if(routeControlID != 0){
            try{
               String[] colNames = {"ROUTECONTROL_ID"};
               Object[] colValues = {routeControlID};
               return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, colNames, colValues, java.sql.Date.class);
            }
            catch(RuntimeException re){
                throw re;
            }
            catch(Exception ex){
               if (proxyPL != null) {
                    proxyPL.setErrorMessage(TAB + TAB + "Error when determine driving date route    " + routeControlID);
               }
               // Falls back to the date taken in initialize. Called before initialize, this would
               // be null.
               return currentDate;
            }
        }
        if (proxyPL != null) {
            proxyPL.setErrorMessage(TAB + TAB + "Error routeControlID not set, please check!" + routeControlID);
        }
        return null;
    }

    /**
     * Returns a collection of wearer inventories for the given criteria.
     * @param wID wearer id
     * @param pID product id
     * @param tID emblem template id
     * @param sID size id
     * @return a Arraylist of <CODE>WearerInventory</CODE>-objects, null if none.
     */
    public ArrayList getWearerInvForProdSizePerWearer(long wID, long pID, long tID, long sID, Wearer w, WearerEmployment we) {
        String msgError = "";               
        try {
            msgError = "Product does not exists";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);
            msgError = "Size definition does not exists";
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);                            
            // Filters on product, size and the employment only, so several finishing methods of
            // one product and size all come back.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, pID, 9);
            sc.addCondition("sizeDefinition", 1, sID, 9);
            sc.addCondition("weareremployment_id", 1, we.getID(), 9);
            msgError= "Error when get the product " + prodCode +" size "+ sizeCode+" for this wearer "+ String.valueOf(w.getWearerNumber());
            ArrayList listWI = pdWearerInventory.getCollection(sc);
            // An empty result is reported to the progress listener and turned into null, which
            // callers read as "product not on wearer".
            if (listWI == null || listWI.size() == 0){
                if(proxyPL != null)
                    proxyPL.setErrorMessage(TAB + TAB + "Product "+prodCode+" size  "+sizeCode+" does not exist for this wearer " + String.valueOf(w.getWearerNumber()));
                return null;
            }

            return listWI;
        } catch(Exception ex){
            proxyPL.setErrorMessage(TAB+TAB+msgError);
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            return null;
        }
    }       

    /**
     * Builds the single ReplacementRenewal selection for a product or size change, from the old
     * line to the destination values carried in the transaction. It returns null on any failure,
     * which makes the exchange report an error.
     */
    private ArrayList productSizeChange(WearerEmployment wearerEmployment, RouteTransaction invTrans, Date routeDate, Customer cust) throws ServerArchipelException {
        WearerInventory wearerInventoryOld = null;
        ReplacementRenewal replace = null;
        ArrayList selections = null;
        ProductListPerCustomer oldPLPC = null;
        
        try {            
            long wearerInventoryID = 0;
            long prodID = 0;
            long sizeID = 0;
            long newProdID = 0;
            long newSizeID = 0;
            long fmID = 0;
            long embTmpID = 0;
            newProdID = invTrans.getNumberValue3();
            newSizeID = invTrans.getNumberValue4();                     
            fmID = invTrans.getNumberValue5();
            embTmpID = invTrans.getNumberValue6();
            // The old product and size come from the transaction's inventory line, or failing that
            // from its old customer product list entry. When neither is set, both stay 0.
            if(invTrans.getWearerInventory() != null){
                WearerInventory wiOld = invTrans.getWearerInventory();
                pdWearerInventory.load(wiOld);
                prodID = wiOld.getProduct().getID();
                sizeID = wiOld.getSizeDefinition().getID();
            }
            else if(invTrans.getOldPlpc() != null){
                oldPLPC = pdProductListPerCustomer.loadPLPCminInfo(invTrans.getOldPlpc().getID());
                prodID = oldPLPC.getProduct().getID();
                sizeID = oldPLPC.getSizeDefinition().getID();
            }
            replace = new ReplacementRenewal();
            replace.setWearerEmployment(wearerEmployment);
            replace.setProduct(new Product(prodID));
            replace.setSize(new SizeDefinition(sizeID));
            replace.setDestProduct(new Product(newProdID));
            replace.setDestSize(new SizeDefinition(newSizeID));
            // A finishing method is set for any non-zero ID, while the emblem template needs a
            // positive ID.
            if (fmID != 0)
                replace.setDestFinishingMethod(new FinishingMethod(fmID));
            if (embTmpID > 0)
                replace.setDestEmblemTemplate(new EmblemTemplate(embTmpID));
            replace.setDestMaxInventory((int)invTrans.getNumberValue1());
            replace.setDestChangesPerWeek((int)invTrans.getNumberValue2());
            // The destination starts on the route date and stays open until the ABSUtil maximum
            // date.
            replace.setDestStartDate(new Date(routeDate.getTime()));
            replace.setDestEndDate(ABSUtil.getABSMaxDate());
           
            if (selections == null)
                    selections = new ArrayList();

                    selections.add(replace);     
             
            return selections;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Product size change function!" + ex.getMessage());
            return null;
        }  
    }    

    /**
     * Records a 308 or 309 quantity change for the customer's first distribution point. The reason
     * code's inventory trigger chooses the effect: 1 a rental adjustment, 2 one delivery
     * variation, 3 an invoice-linked variation and its reversal, 4 a minimum quantity update, and
     * 6 a variation without rent update.
     */
    public String processIncreaseOrDecreaseInventory(RouteTransaction invTrans, Customer customer, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing) { 
        String msgError = "Error on processIncreaseOrDecreaseInventory method";                   
        int transTypeID = invTrans.getRouteTransactionType().getID() == 308 ? 308 : 309;
        try            
        {          
            ReasonCode reasonCode = null;
            long reasonCodeID = -1;
            try {
                reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
                pdReasonCode.load(reasonCode);
            } catch (Exception e) {
                proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID " + reasonCodeID);
            }

            Product product = new Product(invTrans.getNumberValue3());
            SizeDefinition size = new SizeDefinition(invTrans.getNumberValue4());
            FinishingMethod finMethod = new FinishingMethod(invTrans.getNumberValue5());
            // The distribution point is the first one of the customer's first department. The
            // product list entry for it, with product, size and finishing method, must exist or
            // nothing is recorded.
            long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(pdDepartment.getFirstDepartmentOfCustomer(customer.getID()), false);
            DistributionPoint dip = new DistributionPoint(dipID);
            ProductListPerDistributionPoint plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, product.getID(), size.getID(), finMethod.getID());
            msgError = "No actions based on adjustment reasons will be done for this routetransaction because product list per distribution point was not found (dip/ product/ size/ finMeth) : "+dipID + "/ "+product.getID() + "/ "+size.getID() + "/ "+finMethod.getID();
            if(plpdp == null){               
               return msgError;
            }

            int qtyFromTrans = (int)invTrans.getNumberValue1();
            // Type 309 keeps the quantity as sent, while 308 always makes it negative. For
            // example, 308 with 5 gives -5, 308 with -3 stays -3, and 309 with 5 stays 5.
            int qty = transTypeID == 309 ? qtyFromTrans : (qtyFromTrans < 0 ? qtyFromTrans : qtyFromTrans*-1);                        
            Date deliveryDate = (invTrans.getDateValue1());
            
            // Without a delivery date, an invoice-linked transaction takes the next delivery date
            // after the invoice date. For trigger 3 it also sets an end date seven days later, for
            // example a delivery on the 3rd ending on the 10th.
            if (deliveryDate == null && invTrans.getInvoiceLine() != null) {
                try {
                    DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
                    Date invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(invTrans.getInvoiceLine().getID());
                    deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoiceDate, 1), customer.getID(), -1, 0, false);
                }
                catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
                }
                invTrans.setDateValue1(deliveryDate);
                if(reasonCode.getInventoryTrigger() == 3){
                  invTrans.setDateValue2(ABSUtil.getDatePlusDays(deliveryDate, 7));
                }
            }

            // One variation object is built here and reused, and later branches change its date,
            // amount and fields before passing it again.
            DeliveryVariations delVar = null;
            delVar = new DeliveryVariations();
            delVar.setDistributionPoint(dip);
            delVar.setProduct(product);
            delVar.setSizeDefinition(size);
            delVar.setFinishingMethod(finMethod);
            delVar.setFixedAmount(false);
            delVar.setReference(null);
            delVar.setProcessed(false);
            delVar.setPackingNote(null);
            delVar.setCauseNote(null);
            delVar.setOrigin(8);
            delVar.setUpdateRentQty(true);
            delVar.setAdjustmentReason(reasonCode);
            delVar.setAmount(qty);
            delVar.setDeliveryDate(deliveryDate);
            // The triggers are tested one after another, but a reason code has a single trigger
            // value, so only one branch acts.
            if(reasonCode.getInventoryTrigger() == 1){
                //RENTAL : Create a record in PDRENTALQUANTITYADJUST
                RentalQuantityAdjustment rentQty = null;
                rentQty = new RentalQuantityAdjustment();
                rentQty.setProductListPerDistributionPoint(plpdp);
                rentQty.setRemark(null);
                rentQty.setReasonCode(reasonCode);
                rentQty.setAdjustmentDate(deliveryDate);
                rentQty.setQuantity(qty);
                settlementAndSoilCountProcessing.updateRentalQtyAdjustment(rentQty);
            }                
            if(reasonCode.getInventoryTrigger() == 2){
               //SOILCOUNT : Create a record in PDDELIVERYVARIATIONS
                settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
            } 
            if(reasonCode.getInventoryTrigger() == 3){
               //PDDELIVERYVARIATIONS
                InvoiceLineProduct il = new InvoiceLineProduct(invTrans.getInvoiceLine().getID());
                // Trigger 3 needs an invoice line and an invoice header on the transaction,
                // because both IDs are read without a check.
                pdInvoiceLine.loadInfo(il);
                long packingNoteIDForSpecialOrder = -1;
                try {
                    // A failed packing note lookup leaves -1, which counts as "no special order
                    // packing note".
                    packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invTrans.getInvoiceHeader().getID(), 5);  
                } catch (Exception erse) {
                    ExceptionHandlerServer.handleWithLogOnly(erse, "Error");                                 
                }
                
                // Lines of type 1 with related product 2 record nothing. Other lines record the
                // variation, except a type 1 line whose invoice has a packing note of origin 5.
                if (il.getInvoiceLineType().getID() != 1 || il.getRelatedProduct() != 2) {
                    if (packingNoteIDForSpecialOrder > 0 && il.getInvoiceLineType().getID() == 1){                        
                        //don't do anything
                    } else 
                        settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
                    
                    // The reversal takes the negated first amount on the end date.
                    delVar.setDeliveryDate(invTrans.getDateValue2());
                    // The reversal is written even when the first variation was skipped. For
                    // example, qty -5 on the 3rd gives +5 on the end date.
                    delVar.setAmount(-qty);
                    settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
                }
            } 

            if(reasonCode.getInventoryTrigger() == 4){
               //MININUM QUANTITY : Update the minimum quantity in the PDPRODUCTLISTPERCUSTOMER record
                pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(customer.getID(), product.getID(), size.getID(), finMethod.getID(), qty, deliveryDate);
            }            

            // Trigger 6 reuses the object with rent update off, no reason and origin 7, on the
            // delivery date.
            if(reasonCode.getInventoryTrigger() == 6){
               delVar.setUpdateRentQty(false);
               delVar.setAdjustmentReason(null);
               delVar.setOrigin(7);
               delVar.setDeliveryDate(deliveryDate);
               settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
            }
          
            return PROCESS_OK;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
            return msgError;
        }
    }

    //method for one time order 
    public String processOneTimeOrder(RouteTransaction invTrans, Customer customer, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing) { 
        // Records a one-time order as a single delivery variation of the sent quantity for the
        // customer's first distribution point. It uses origin 8 with no rent update, and the date
        // comes from the transaction or the invoice line. The product list entry must exist.
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        String msgError = "Error on processIncreaseOrDecreaseInventory method";                   
        int transTypeID = (int)invTrans.getRouteTransactionType().getID();       
        try            
        {          
            ReasonCode reasonCode = null;          
            long reasonCodeID = -1;
            try {
                reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
                pdReasonCode.load(reasonCode);
            } catch (Exception e) {
                proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
                ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID " + reasonCodeID);
            }
            Product product = new Product(invTrans.getNumberValue3());
            SizeDefinition size = new SizeDefinition(invTrans.getNumberValue4());
            FinishingMethod finMethod = new FinishingMethod(invTrans.getNumberValue5());
            long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(pdDepartment.getFirstDepartmentOfCustomer(customer.getID()), false);
            DistributionPoint dip = new DistributionPoint(dipID);
            ProductListPerDistributionPoint plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, product.getID(), size.getID(), finMethod.getID());
            msgError = "No actions based on adjustment reasons will be done for this routetransaction because product list per distribution point was not found (dip/ product/ size/ finMeth) : "+dipID + "/ "+product.getID() + "/ "+size.getID() + "/ "+finMethod.getID();
            if(plpdp == null)
               return msgError;             

            // The quantity is used as sent, with no sign change, unlike the 308 and 309 path.
            int qty = (int)invTrans.getNumberValue1();
            //once trans: qty fixed
            Date deliveryDate = (invTrans.getDateValue1());
           
            if (deliveryDate == null && invTrans.getInvoiceLine() != null) {
                try {                    
                    pdInvoiceHeader.getInvoiceDateFromInvoiceLine(invTrans.getInvoiceLine().getID());
                    // Without a delivery date, an invoice-linked transaction takes the billing
                    // service's default start date for that invoice line, and trigger 3 adds an
                    // end date seven days later.
                    deliveryDate = billingService.getDefaultStartDateForInvoiceLineAdjust(invTrans.getInvoiceLine().getID());
                }
                catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
                }
                invTrans.setDateValue1(deliveryDate);
                if(reasonCode.getInventoryTrigger() == 3){
                  invTrans.setDateValue2(ABSUtil.getDatePlusDays(deliveryDate, 7));
                }                
            }

            DeliveryVariations delVar = null;
            delVar = new DeliveryVariations();
            delVar.setDistributionPoint(dip);
            delVar.setProduct(product);
            delVar.setSizeDefinition(size);
            delVar.setFinishingMethod(finMethod);
            delVar.setFixedAmount(false);
            delVar.setReference(null);
            delVar.setProcessed(false);
            delVar.setPackingNote(null);
            delVar.setCauseNote(null);
            delVar.setOrigin(8);
            // No adjustment reason is set on this variation, so the reason code only affects the
            // derived dates.
            delVar.setUpdateRentQty(false);
            delVar.setAmount(qty);
            //once trans: changed by trans 
            delVar.setDeliveryDate(deliveryDate);
            // Called once with the fully built object, and its failure is caught below and
            // reported with the prepared message.
            settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
            return PROCESS_OK;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
            return msgError;
        }
    }

    /**
     * Tells whether any remaining transaction is another add-wearer for the same wearer. The
     * current one was already removed from the list, so it never matches itself. A transaction
     * without a wearer never matches.
     */
    private boolean existsOtherTransAddWearerForThisWearer(RouteTransaction routeTrans) {
        boolean exists = false;
        Iterator<RouteTransaction> it = approvedRouteTransactions.iterator();
        while (it.hasNext()) {
            RouteTransaction rtIt = it.next();
            if (rtIt.getRouteTransactionType().getID() == 300 &&                    
                    routeTrans.getWearer() != null && rtIt.getWearer() != null && 
                    routeTrans.getWearer().getID() == rtIt.getWearer().getID()) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Tells whether any remaining 302 or 307 transaction targets the same wearer, so work order
     * creation can wait for the last one.
     */
    private boolean existsTransOfAddProductOrIncreaseInventoryForThisWearer(RouteTransaction routeTrans) {
        boolean exists = false;
        Iterator<RouteTransaction> it = approvedRouteTransactions.iterator();
        while (it.hasNext()) {
            RouteTransaction rtIt = it.next();
            if ((rtIt.getRouteTransactionType().getID() == 302 ||
                    rtIt.getRouteTransactionType().getID() == 307) &&
                    routeTrans.getWearer() != null && rtIt.getWearer() != null && 
                    routeTrans.getWearer().getID() == rtIt.getWearer().getID())
            {
                exists = true;
                break;
            }
        }
        return exists;
    } 
  //805 = used garment replaced, 807 = used garment replaced with overruled grade
     public String processScanGarmentReplaceTrans(RouteTransaction routeTransaction, int settingActivateReplacementFlag) throws ServerArchipelException{
        // Replaces one scanned garment of a wearer, identified by the ID code in StringValue1. It
        // creates a replacement work order from the driving date unless the item is a pool item or
        // already has a replacement pending. The status set here is overwritten by the dispatcher,
        // which sets it from the returned message.
        ReasonCode reasonCode = new ReasonCode(routeTransaction.getReasonCode().getID());  
        // Starts as failed and is moved to 2 only after the replacement procedure returns.
        routeTransaction.setProcessStatus(3);
        String msgError = "";
        UniqueItem ui;
        
        try {                       
            pdReasonCode.load(reasonCode);
            
            boolean isOverruledGradeRouteTransaction =  routeTransaction.getRouteTransactionType().getID() == 805 || 
                                                        routeTransaction.getRouteTransactionType().getID() == 807;
            
            // The dispatcher sends only 805 and 807 here, and both use the two-argument lookup by
            // business unit and ID code.
            if (isOverruledGradeRouteTransaction) {   
                ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), routeTransaction.getStringValue1());
            } else {
                ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), routeTransaction.getStringValue1(), 
                                                          false, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
            }
            
            pdUniqueItem.load(ui);
            Date drivingDate = getDrivingDate(routeTransaction.getRouteControl().getID());
            
            // A non-pool item with no replacement work order line is required. Pool items and
            // items already being replaced return their own messages.
            if (ui != null) {
                if (ui instanceof UniqueItemNonPool) {
                    UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
                    pdUniqueItemNonPool.load(uip);
                    // A replacement work order line already on the item means a replacement is
                    // pending, so a second one is refused.
                    if(uip.getReplacementWorkOrderLine() == null) {
                        pdWearerEmployment.loadRelatedInfo(uip.getWearerEmployment());
                        ArrayList<ReplacementRenewal> selections = new ArrayList<ReplacementRenewal>();
                        selections.add(createReplacementRenewal(ui, uip));
                        ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
                        Wearer wearer = uip.getWearerEmployment().getWearer();
                        Date requestedDate = calculateRequestedDate(drivingDate, uip, wearer);
                        OrderPriority orderPriority = getOrderPriority();

                        // True for 807 and false for 805, and it is passed as the last argument of
                        // the replacement procedure.
                        boolean searchForDamageScanFlag =   routeTransaction.getRouteTransactionType().getID() == 806 ||
                                routeTransaction.getRouteTransactionType().getID() == 807;

                        replren.replaceSelectionsOnTrans(null, false, uip.getWearerEmployment().getWearer().getCustomer().getID(), selections, false, routeTransaction.getStringValue2(), new Date(drivingDate.getTime()), requestedDate, reasonCode, 2, false, 
                                    false, settingActivateReplacementFlag, routeTransaction.getStringValue4(), false, null, -1, uip.getWearerEmployment().getWearer().getID(), false, 
                                    null,false, 4, orderPriority.getID(), -1, ABSUtil.getABSMaxDate(), null, (long)routeTransaction.getDoubleValue3(), searchForDamageScanFlag);
                        // Reference and remark come from StringValue2 and StringValue4, the start
                        // is the driving date, the end is the ABSUtil maximum date and the grade
                        // is the truncated DoubleValue3.
                        routeTransaction.setProcessStatus(2);
                        return PROCESS_OK;
                    } else {
                        msgError = new StringBuilder("Error replacing ").append(routeTransaction.getStringValue1()).append(" . Replacement already in progress.").toString();
                        return msgError;
                    }
                } else {
                    // Items that aren't UniqueItemNonPool are treated as pool items and can't be
                    // replaced here.
                    msgError = new StringBuilder("Error replacing ").append(routeTransaction.getStringValue1()).append(" . Replace not allowed for pool items.").toString();
                    return msgError;
                }
            } else {
                // The message carries its own line breaks and tabs, so it prints as a separate
                // indented line.
                msgError = new StringBuilder("If not found then store error message").append("\n").append(TAB).append(TAB).append("Error replacing ").append(routeTransaction.getStringValue1())
                        .append(" . Unique item not found.").append("\n").toString();
                return msgError;
            }
        
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error");  
            msgError = new StringBuilder("Error replacing ").append(routeTransaction.getStringValue1()).append(".  reasoncode with ID ")
                    .append(routeTransaction.getReasonCode().getID()).append(" deleted from flag table.").toString();
            return msgError;
        }
    }

    /**
     * Uses the default work order priority with the flag true, and falls back to a bare work order
     * priority when none is configured.
     */
    private OrderPriority getOrderPriority() throws ServerArchipelException {
        OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);
        if (orderPriority == null) {
            orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
        } 
        return orderPriority;
    }

    /**
     * Asks for the next delivery date on or after the day after driving, for the employment's
     * delivery point. When that fails, it keeps the plain day after, for example the 11th for a
     * drive on the 10th.
     */
    private Date calculateRequestedDate(Date drivingDate, UniqueItemNonPool uip, Wearer wearer) {
        Date requestedDate = ABSUtil.getDatePlusDays(drivingDate, 1);
        try {
            long dpID = pdWearer.getDeliveryPointOfEmployment(wearer.getID(), uip.getWearerEmployment().getSequenceNumber());
            requestedDate = contractService.getNextDeliveryDateWithRouteStop(requestedDate, uip.getWearerEmployment().getWearer().getCustomer().getID(), -1, 2, true, dpID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            if (proxyPL != null)
                proxyPL.setDebugMessage("\t\tError getting requestedDate " + ex.getMessage());
        }
        return requestedDate;        
    }

    /**
     * One selection for the scanned item, taking product, size and finishing method from the item
     * and employment and sequence from its non-pool record. It carries only that item's ID.
     */
    private ReplacementRenewal createReplacementRenewal(UniqueItem ui, UniqueItemNonPool uip) {
        ReplacementRenewal rr = new ReplacementRenewal();
        rr.setWearerEmployment(uip.getWearerEmployment());
        rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
        rr.setProduct(ui.getProduct());
        rr.setSize(ui.getSizeDefinition());
        rr.setFinishingMethod(ui.getFinishingMethod());
        rr.addUniqueID(uip.getID());
        return rr;
    }

    /**
     * Creates buyout records for one employment when the wearer's customer has extra info with the
     * buyout charge set. No extra info row means nothing is created.
     */
    private void createMBYORecords(WearerEmployment we) throws ServerArchipelException {
        MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
        Wearer w = we.getWearer();
        // The wearer's own info is loaded first when its customer isn't set, because the customer
        // ID is needed next.
        if (w.getCustomer() == null) {
            pdWearer.loadInfo(w);
        }

        CustomerExtraInfo cei = new CustomerExtraInfo(w.getCustomer().getID());
        try {
            pdCustomerExtraInfo.loadInfo(cei);
        } catch (NoDataFoundException sqle) {
            cei = null;
        }

        if (cei != null && cei.isMerchandiseBuyoutCharge()) {
            mbyoProcessing.createMBYORecordsPerWempl(we, w.getCustomer().getID());
        }
    }
}
