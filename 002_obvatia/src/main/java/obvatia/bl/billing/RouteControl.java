/*
 * Holds the state of a route control record in plain fields: route, driver, truck, plant and
 * workstation links, driving and return dates, status codes for each processing stage, print and
 * completion flags, mileage and expenses, COD and charge totals with their invoice sums, bag, stop
 * and transaction counters, and the list of route assistant transactions. Beyond getters and
 * setters, two places carry logic. The long constructor copies stored columns into the fields and
 * leaves every related object null. The six-argument setDTORoute builds a light route and puts it
 * into route when route is empty. Several values exist twice in different forms (route and
 * DTORoute, driver and DTODriver, truck, DTOTruck and truckcode, dnNotAssigned and
 * dnNotAssignedInteger). Only that setDTORoute links any pair, so whoever changes one form must
 * change the others. No setter validates or derives anything, so the order in which fields are set
 * does not matter.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.plant.DTOEmployee;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * One run of a route on a date: driver, truck, stops, settlement and soil count status.
 */
public class RouteControl extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The field shares its type's name. Inside this class, a bare ARBalance in an expression means
     * this field, not the class, so static members of the type need the qualified name
     * obvatia.bl.billing.ARBalance.
     */
    private ARBalance ARBalance;
    /**
     * Workstation object for collection. It is separate from lockWorkstationID below, which is a
     * bare long, so the two can name different workstations.
     */
    private Workstation collectWorkstation;
    /**
     * Light copy of the driver for lists. It and driver below are set apart, and neither setter
     * touches the other.
     */
    private DTOEmployee DTODriver;
    /**
     * Like ARBalance, the field has its type's name, so a bare DTORoute in an expression here
     * means this field. Type contexts, such as the new expression in setDTORoute, still resolve to
     * the class. This is the only paired value that a method here keeps in step with its
     * counterpart, and only through the six-argument setDTORoute.
     */
    private DTORoute DTORoute;
    /**
     * Truck as code and description. The truck and truckcode fields below hold the same truck in
     * two other forms, and none of the three is kept in step with the others.
     */
    private DTOCodeDesc DTOTruck;
    private Employee driver;
    /**
     * Current driving date, stored next to originalDrivingDate. The long constructor takes both,
     * and no method here compares them or copies one into the other.
     */
    private Date drivingDate;
    /**
     * Int code that the long constructor does not set, so it is 0 after that constructor.
     */
    private int emailStatusCNTUsageRPT;
    /**
     * Start and end mileage are stored as given. Distance is not computed here, and end may be
     * below start. For example, a start of 1200.5 and an end of 1275.0 leave the caller to work
     * out 74.5.
     */
    private double endMileage;
    /**
     * Six expense amounts, each in its own field. Nothing here totals them, and the long
     * constructor leaves all of them at 0.0.
     */
    private double expensefood;
    private double expensefuel;
    private double expenselodging;
    private double expenseparking;
    private double expenserepair;
    private double expensetolls;
    private Date exportDate;
    /**
     * Stage status codes such as this one, packingstatus, settlementstatus, soilcountstatus,
     * sortingStatus and scrutinyStatus are bare ints with no constants or checks. The long
     * constructor loads these, but not returnStatus, unloadingStatus or sortingStatusBag, which
     * stay 0.
     */
    private int invoicesGenStatus;
    private String loadingDock;
    /**
     * The lock values are only stored. No method here takes, checks or releases a lock, and the
     * long constructor loads neither, so after it they stay null and 0.
     */
    private Timestamp lockTimestamp;
    private long lockWorkstationID;
    /**
     * The bag counters are independent ints; none is derived from another. A caller updating one
     * must update the related ones itself. For example, with 10 generated and 7 processed,
     * noOfBagsNotProcessed still reads 0 until it is set.
     */
    private int noOfBagsGenerated;
    private int noOfBagsProcessed;
    private int noOfBagsReceived;
    private int noOfBagsSorted;
    private int noOfBagsToBeReturned;
    private int noOfBagsToBeReturnedSorted;
    /**
     * Count set from outside; nothing here increments it.
     */
    private int noOfConnectedUsers;
    private int optimizingStatus;
    private Date originalDrivingDate;
    /**
     * The overage and voucher amounts are loaded by the long constructor and otherwise only
     * stored.
     */
    private double overageAmount;
    /**
     * Packing day and packing deadline are stored apart. The long constructor loads the deadline
     * but leaves packingDay null.
     */
    private Day packingDay;
    private Time packingDeadline;
    private int packingNoteGeneration;
    private int packingstatus;
    /**
     * Plant, route, driver and truck links stay null after the long constructor and are filled
     * only through their setters.
     */
    private Plant plant;
    private int pocketPCStatus;
    /**
     * Int stored as given and not loaded by the long constructor.
     */
    private int raandroidversion;
    private Date returnDate;
    private int returnStatus;
    private Time returnTime;
    private Route route;
    private String safetyRemarks;
    private int scrutinyStatus;
    private int settlementstatus;
    private int soilcountstatus;
    private int sortingStatus;
    private double startMileage;
    private Time startTime;
    private int straightEvenReturnStatus;
    /**
     * Invoice sums for COD and charge. They parallel the total fields further down, but nothing
     * here compares a sum with its total. The long constructor loads only the totals and leaves
     * these sums at 0.0.
     */
    private double sumInvoicesCODPayThisAmnt;
    private double sumInvoicesChargePayThisAmnt;
    private double sumInvoicesTotalCODDelayed;
    private double sumInvoicesTotalCODMinusAdj;
    private double sumInvoicesTotalCODPlusAdj;
    private double sumInvoicesTotalCODUndelivered;
    private double sumInvoicesTotalChargeCollections;
    private double sumInvoicesTotalChargeMinusAdj;
    private double sumInvoicesTotalChargePlusAdj;
    private double sumInvoicesTotalChargeUndelivered;
    /**
     * These totals are loaded by the long constructor, and the class derives none of them from
     * another.
     */
    private double totalCashCollected;
    private double totalChargeCollections;
    private double totalChargeMinusAdj;
    private double totalChargePayThisAmnt;
    private double totalChargePlusAdj;
    private double totalChargePreBilled;
    private double totalChargeUndelivered;
    private double totalCodDelayed;
    private double totalCodMinusAdj;
    private double totalCodPayThisAmnt;
    private double totalCodPlusAdj;
    private double totalCodPreBilled;
    private double totalCodUndelivered;
    private Truck truck;
    private String truckcode;
    private double voucherAmount;
    /**
     * Flags default to false. The long constructor loads seven of them and leaves reliefDriver,
     * dnNotAssigned and hasOnlyPickStops false.
     */
    private boolean activeStockCompleted;
    private boolean bulkPutUpRouteCompleted;
    private boolean deliveryNotesPrinted;
    private boolean reliefDriver;
    private boolean routeListPrinted;
    private boolean routeSettlementPrinted;
    private boolean soilTicketPrinted;
    private boolean truckReloadCalculated;
    /**
     * The boolean here and the int form below are stored separately. Setting one leaves the other
     * unchanged, so the same caller must feed both if both are read.
     */
    private boolean dnNotAssigned;
    private int dnNotAssignedInteger;
    private boolean hasOnlyPickStops;
    /**
     * Amount stored as given and not loaded by the long constructor.
     */
    private double lossAndRuinAmnt;
    /**
     * The pending counts are independent ints, and totalPending is not computed from them here.
     * For example, 2 new products and 3 quit products pending still leave totalPending at 0 until
     * it is set.
     */
    private int modifyQuantityPending;
    private int newProductsPending;
    private int noOfBagsNotProcessed;
    private int noOfBagsToBeReturnedToSort;
    private int noOfBagsToSort;
    /**
     * The transaction counts are only stored. They are not recounted from the
     * routeAssistantTransaction list, so they can differ from its size.
     */
    private int noOfInvoiceLineAdjTransactions;
    private int noOfOrderTransactions;
    private int noOfRejectedTransactions;
    private int noOfTotalTransactions;
    private int noOfTransactionsForApproval;
    private int noOfUndeliveredStops;
    private int numberOfStops;
    /**
     * Held as an int with no range check, so values outside 0 to 100 are kept as given.
     */
    private int percentage;
    /**
     * The completed, in-progress and new quantities are not summed or checked against
     * numberOfStops or any other count.
     */
    private int qtyCompleted;
    private int qtyInProgress;
    private int qtyNew;
    private int quitProductsPending;
    /**
     * Starts as an empty list, so the getter does not return null unless the setter is given null.
     */
    private ArrayList<RouteAssistantTransaction> routeAssistantTransaction = new ArrayList<>();
    private int sortingStatusBag;
    private int stopChangesPending;
    private int stopsInProgress;
    private int tempStopsPending;
    private int totalPending;
    private int unloadingStatus;

    /**
     * Leaves the ID to PersistentObject's no-argument constructor; every field here keeps its
     * default.
     */
    public RouteControl() {
        super();
    }

    /**
     * Keeps the given ID through PersistentObject; every other field stays at its default.
     */
    public RouteControl(long ID) {
        super(ID);
    }

    public ARBalance getARBalance() {
        return ARBalance;
    }

    public void setARBalance(ARBalance ARBalance) {
        this.ARBalance = ARBalance;
    }

    public Workstation getCollectWorkstation() {
        return collectWorkstation;
    }

    public void setCollectWorkstation(Workstation collectWorkstation) {
        this.collectWorkstation = collectWorkstation;
    }

    public DTOEmployee getDTODriver() {
        return DTODriver;
    }

    public void setDTODriver(DTOEmployee DTODriver) {
        this.DTODriver = DTODriver;
    }

    public DTORoute getDTORoute() {
        return DTORoute;
    }

    /**
     * Replaces only DTORoute. Unlike the six-argument form, it never fills route.
     */
    public void setDTORoute(DTORoute DTORoute) {
        this.DTORoute = DTORoute;
    }

    public DTOCodeDesc getDTOTruck() {
        return DTOTruck;
    }

    public void setDTOTruck(DTOCodeDesc DTOTruck) {
        this.DTOTruck = DTOTruck;
    }

    public Employee getDriver() {
        return driver;
    }

    public void setDriver(Employee driver) {
        this.driver = driver;
    }

    public Date getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getEmailStatusCNTUsageRPT() {
        return emailStatusCNTUsageRPT;
    }

    public void setEmailStatusCNTUsageRPT(int emailStatusCNTUsageRPT) {
        this.emailStatusCNTUsageRPT = emailStatusCNTUsageRPT;
    }

    public double getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(double endMileage) {
        this.endMileage = endMileage;
    }

    public double getExpensefood() {
        return expensefood;
    }

    public void setExpensefood(double expensefood) {
        this.expensefood = expensefood;
    }

    public double getExpensefuel() {
        return expensefuel;
    }

    public void setExpensefuel(double expensefuel) {
        this.expensefuel = expensefuel;
    }

    public double getExpenselodging() {
        return expenselodging;
    }

    public void setExpenselodging(double expenselodging) {
        this.expenselodging = expenselodging;
    }

    public double getExpenseparking() {
        return expenseparking;
    }

    public void setExpenseparking(double expenseparking) {
        this.expenseparking = expenseparking;
    }

    public double getExpenserepair() {
        return expenserepair;
    }

    public void setExpenserepair(double expenserepair) {
        this.expenserepair = expenserepair;
    }

    public double getExpensetolls() {
        return expensetolls;
    }

    public void setExpensetolls(double expensetolls) {
        this.expensetolls = expensetolls;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public int getInvoicesGenStatus() {
        return invoicesGenStatus;
    }

    public void setInvoicesGenStatus(int invoicesGenStatus) {
        this.invoicesGenStatus = invoicesGenStatus;
    }

    public String getLoadingDock() {
        return loadingDock;
    }

    public void setLoadingDock(String loadingDock) {
        this.loadingDock = loadingDock;
    }

    public Timestamp getLockTimestamp() {
        return lockTimestamp;
    }

    public void setLockTimestamp(Timestamp lockTimestamp) {
        this.lockTimestamp = lockTimestamp;
    }

    public long getLockWorkstationID() {
        return lockWorkstationID;
    }

    public void setLockWorkstationID(long lockWorkstationID) {
        this.lockWorkstationID = lockWorkstationID;
    }

    public int getNoOfBagsGenerated() {
        return noOfBagsGenerated;
    }

    public void setNoOfBagsGenerated(int noOfBagsGenerated) {
        this.noOfBagsGenerated = noOfBagsGenerated;
    }

    public int getNoOfBagsProcessed() {
        return noOfBagsProcessed;
    }

    public void setNoOfBagsProcessed(int noOfBagsProcessed) {
        this.noOfBagsProcessed = noOfBagsProcessed;
    }

    public int getNoOfBagsReceived() {
        return noOfBagsReceived;
    }

    public void setNoOfBagsReceived(int noOfBagsReceived) {
        this.noOfBagsReceived = noOfBagsReceived;
    }

    public int getNoOfBagsSorted() {
        return noOfBagsSorted;
    }

    public void setNoOfBagsSorted(int noOfBagsSorted) {
        this.noOfBagsSorted = noOfBagsSorted;
    }

    public int getNoOfBagsToBeReturned() {
        return noOfBagsToBeReturned;
    }

    public void setNoOfBagsToBeReturned(int noOfBagsToBeReturned) {
        this.noOfBagsToBeReturned = noOfBagsToBeReturned;
    }

    public int getNoOfBagsToBeReturnedSorted() {
        return noOfBagsToBeReturnedSorted;
    }

    public void setNoOfBagsToBeReturnedSorted(int noOfBagsToBeReturnedSorted) {
        this.noOfBagsToBeReturnedSorted = noOfBagsToBeReturnedSorted;
    }

    public int getNoOfConnectedUsers() {
        return noOfConnectedUsers;
    }

    public void setNoOfConnectedUsers(int noOfConnectedUsers) {
        this.noOfConnectedUsers = noOfConnectedUsers;
    }

    public int getOptimizingStatus() {
        return optimizingStatus;
    }

    public void setOptimizingStatus(int optimizingStatus) {
        this.optimizingStatus = optimizingStatus;
    }

    public Date getOriginalDrivingDate() {
        return originalDrivingDate;
    }

    public void setOriginalDrivingDate(Date originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public double getOverageAmount() {
        return overageAmount;
    }

    public void setOverageAmount(double overageAmount) {
        this.overageAmount = overageAmount;
    }

    public Day getPackingDay() {
        return packingDay;
    }

    public void setPackingDay(Day packingDay) {
        this.packingDay = packingDay;
    }

    public Time getPackingDeadline() {
        return packingDeadline;
    }

    public void setPackingDeadline(Time packingDeadline) {
        this.packingDeadline = packingDeadline;
    }

    public int getPackingNoteGeneration() {
        return packingNoteGeneration;
    }

    public void setPackingNoteGeneration(int packingNoteGeneration) {
        this.packingNoteGeneration = packingNoteGeneration;
    }

    public int getPackingstatus() {
        return packingstatus;
    }

    public void setPackingstatus(int packingstatus) {
        this.packingstatus = packingstatus;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public int getPocketPCStatus() {
        return pocketPCStatus;
    }

    public void setPocketPCStatus(int pocketPCStatus) {
        this.pocketPCStatus = pocketPCStatus;
    }

    public int getRaandroidversion() {
        return raandroidversion;
    }

    public void setRaandroidversion(int raandroidversion) {
        this.raandroidversion = raandroidversion;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(int returnStatus) {
        this.returnStatus = returnStatus;
    }

    public Time getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Time returnTime) {
        this.returnTime = returnTime;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getSafetyRemarks() {
        return safetyRemarks;
    }

    public void setSafetyRemarks(String safetyRemarks) {
        this.safetyRemarks = safetyRemarks;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public int getSettlementstatus() {
        return settlementstatus;
    }

    public void setSettlementstatus(int settlementstatus) {
        this.settlementstatus = settlementstatus;
    }

    public int getSoilcountstatus() {
        return soilcountstatus;
    }

    public void setSoilcountstatus(int soilcountstatus) {
        this.soilcountstatus = soilcountstatus;
    }

    public int getSortingStatus() {
        return sortingStatus;
    }

    public void setSortingStatus(int sortingStatus) {
        this.sortingStatus = sortingStatus;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public int getStraightEvenReturnStatus() {
        return straightEvenReturnStatus;
    }

    public void setStraightEvenReturnStatus(int straightEvenReturnStatus) {
        this.straightEvenReturnStatus = straightEvenReturnStatus;
    }

    public double getSumInvoicesCODPayThisAmnt() {
        return sumInvoicesCODPayThisAmnt;
    }

    public void setSumInvoicesCODPayThisAmnt(double sumInvoicesCODPayThisAmnt) {
        this.sumInvoicesCODPayThisAmnt = sumInvoicesCODPayThisAmnt;
    }

    public double getSumInvoicesChargePayThisAmnt() {
        return sumInvoicesChargePayThisAmnt;
    }

    public void setSumInvoicesChargePayThisAmnt(double sumInvoicesChargePayThisAmnt) {
        this.sumInvoicesChargePayThisAmnt = sumInvoicesChargePayThisAmnt;
    }

    public double getSumInvoicesTotalCODDelayed() {
        return sumInvoicesTotalCODDelayed;
    }

    public void setSumInvoicesTotalCODDelayed(double sumInvoicesTotalCODDelayed) {
        this.sumInvoicesTotalCODDelayed = sumInvoicesTotalCODDelayed;
    }

    public double getSumInvoicesTotalCODMinusAdj() {
        return sumInvoicesTotalCODMinusAdj;
    }

    public void setSumInvoicesTotalCODMinusAdj(double sumInvoicesTotalCODMinusAdj) {
        this.sumInvoicesTotalCODMinusAdj = sumInvoicesTotalCODMinusAdj;
    }

    public double getSumInvoicesTotalCODPlusAdj() {
        return sumInvoicesTotalCODPlusAdj;
    }

    public void setSumInvoicesTotalCODPlusAdj(double sumInvoicesTotalCODPlusAdj) {
        this.sumInvoicesTotalCODPlusAdj = sumInvoicesTotalCODPlusAdj;
    }

    public double getSumInvoicesTotalCODUndelivered() {
        return sumInvoicesTotalCODUndelivered;
    }

    public void setSumInvoicesTotalCODUndelivered(double sumInvoicesTotalCODUndelivered) {
        this.sumInvoicesTotalCODUndelivered = sumInvoicesTotalCODUndelivered;
    }

    public double getSumInvoicesTotalChargeCollections() {
        return sumInvoicesTotalChargeCollections;
    }

    public void setSumInvoicesTotalChargeCollections(double sumInvoicesTotalChargeCollections) {
        this.sumInvoicesTotalChargeCollections = sumInvoicesTotalChargeCollections;
    }

    public double getSumInvoicesTotalChargeMinusAdj() {
        return sumInvoicesTotalChargeMinusAdj;
    }

    public void setSumInvoicesTotalChargeMinusAdj(double sumInvoicesTotalChargeMinusAdj) {
        this.sumInvoicesTotalChargeMinusAdj = sumInvoicesTotalChargeMinusAdj;
    }

    public double getSumInvoicesTotalChargePlusAdj() {
        return sumInvoicesTotalChargePlusAdj;
    }

    public void setSumInvoicesTotalChargePlusAdj(double sumInvoicesTotalChargePlusAdj) {
        this.sumInvoicesTotalChargePlusAdj = sumInvoicesTotalChargePlusAdj;
    }

    public double getSumInvoicesTotalChargeUndelivered() {
        return sumInvoicesTotalChargeUndelivered;
    }

    public void setSumInvoicesTotalChargeUndelivered(double sumInvoicesTotalChargeUndelivered) {
        this.sumInvoicesTotalChargeUndelivered = sumInvoicesTotalChargeUndelivered;
    }

    public double getTotalCashCollected() {
        return totalCashCollected;
    }

    public void setTotalCashCollected(double totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public double getTotalChargeCollections() {
        return totalChargeCollections;
    }

    public void setTotalChargeCollections(double totalChargeCollections) {
        this.totalChargeCollections = totalChargeCollections;
    }

    public double getTotalChargeMinusAdj() {
        return totalChargeMinusAdj;
    }

    public void setTotalChargeMinusAdj(double totalChargeMinusAdj) {
        this.totalChargeMinusAdj = totalChargeMinusAdj;
    }

    public double getTotalChargePayThisAmnt() {
        return totalChargePayThisAmnt;
    }

    public void setTotalChargePayThisAmnt(double totalChargePayThisAmnt) {
        this.totalChargePayThisAmnt = totalChargePayThisAmnt;
    }

    public double getTotalChargePlusAdj() {
        return totalChargePlusAdj;
    }

    public void setTotalChargePlusAdj(double totalChargePlusAdj) {
        this.totalChargePlusAdj = totalChargePlusAdj;
    }

    public double getTotalChargePreBilled() {
        return totalChargePreBilled;
    }

    public void setTotalChargePreBilled(double totalChargePreBilled) {
        this.totalChargePreBilled = totalChargePreBilled;
    }

    public double getTotalChargeUndelivered() {
        return totalChargeUndelivered;
    }

    public void setTotalChargeUndelivered(double totalChargeUndelivered) {
        this.totalChargeUndelivered = totalChargeUndelivered;
    }

    public double getTotalCodDelayed() {
        return totalCodDelayed;
    }

    public void setTotalCodDelayed(double totalCodDelayed) {
        this.totalCodDelayed = totalCodDelayed;
    }

    public double getTotalCodMinusAdj() {
        return totalCodMinusAdj;
    }

    public void setTotalCodMinusAdj(double totalCodMinusAdj) {
        this.totalCodMinusAdj = totalCodMinusAdj;
    }

    public double getTotalCodPayThisAmnt() {
        return totalCodPayThisAmnt;
    }

    public void setTotalCodPayThisAmnt(double totalCodPayThisAmnt) {
        this.totalCodPayThisAmnt = totalCodPayThisAmnt;
    }

    public double getTotalCodPlusAdj() {
        return totalCodPlusAdj;
    }

    public void setTotalCodPlusAdj(double totalCodPlusAdj) {
        this.totalCodPlusAdj = totalCodPlusAdj;
    }

    public double getTotalCodPreBilled() {
        return totalCodPreBilled;
    }

    public void setTotalCodPreBilled(double totalCodPreBilled) {
        this.totalCodPreBilled = totalCodPreBilled;
    }

    public double getTotalCodUndelivered() {
        return totalCodUndelivered;
    }

    public void setTotalCodUndelivered(double totalCodUndelivered) {
        this.totalCodUndelivered = totalCodUndelivered;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }

    public String getTruckcode() {
        return truckcode;
    }

    public void setTruckcode(String truckcode) {
        this.truckcode = truckcode;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public boolean isActiveStockCompleted() {
        return activeStockCompleted;
    }

    public void setActiveStockCompleted(boolean activeStockCompleted) {
        this.activeStockCompleted = activeStockCompleted;
    }

    public boolean isBulkPutUpRouteCompleted() {
        return bulkPutUpRouteCompleted;
    }

    public void setBulkPutUpRouteCompleted(boolean bulkPutUpRouteCompleted) {
        this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
    }

    public boolean isDeliveryNotesPrinted() {
        return deliveryNotesPrinted;
    }

    public void setDeliveryNotesPrinted(boolean deliveryNotesPrinted) {
        this.deliveryNotesPrinted = deliveryNotesPrinted;
    }

    public boolean isReliefDriver() {
        return reliefDriver;
    }

    public void setReliefDriver(boolean reliefDriver) {
        this.reliefDriver = reliefDriver;
    }

    public boolean isRouteListPrinted() {
        return routeListPrinted;
    }

    public void setRouteListPrinted(boolean routeListPrinted) {
        this.routeListPrinted = routeListPrinted;
    }

    public boolean isRouteSettlementPrinted() {
        return routeSettlementPrinted;
    }

    public void setRouteSettlementPrinted(boolean routeSettlementPrinted) {
        this.routeSettlementPrinted = routeSettlementPrinted;
    }

    public boolean isSoilTicketPrinted() {
        return soilTicketPrinted;
    }

    public void setSoilTicketPrinted(boolean soilTicketPrinted) {
        this.soilTicketPrinted = soilTicketPrinted;
    }

    public boolean isTruckReloadCalculated() {
        return truckReloadCalculated;
    }

    public void setTruckReloadCalculated(boolean truckReloadCalculated) {
        this.truckReloadCalculated = truckReloadCalculated;
    }

    public boolean isDnNotAssigned() {
        return dnNotAssigned;
    }

    public void setDnNotAssigned(boolean dnNotAssigned) {
        this.dnNotAssigned = dnNotAssigned;
    }

    public int getDnNotAssignedInteger() {
        return dnNotAssignedInteger;
    }

    public void setDnNotAssignedInteger(int dnNotAssignedInteger) {
        this.dnNotAssignedInteger = dnNotAssignedInteger;
    }

    public boolean isHasOnlyPickStops() {
        return hasOnlyPickStops;
    }

    public void setHasOnlyPickStops(boolean hasOnlyPickStops) {
        this.hasOnlyPickStops = hasOnlyPickStops;
    }

    public double getLossAndRuinAmnt() {
        return lossAndRuinAmnt;
    }

    public void setLossAndRuinAmnt(double lossAndRuinAmnt) {
        this.lossAndRuinAmnt = lossAndRuinAmnt;
    }

    public int getModifyQuantityPending() {
        return modifyQuantityPending;
    }

    public void setModifyQuantityPending(int modifyQuantityPending) {
        this.modifyQuantityPending = modifyQuantityPending;
    }

    public int getNewProductsPending() {
        return newProductsPending;
    }

    public void setNewProductsPending(int newProductsPending) {
        this.newProductsPending = newProductsPending;
    }

    public int getNoOfBagsNotProcessed() {
        return noOfBagsNotProcessed;
    }

    public void setNoOfBagsNotProcessed(int noOfBagsNotProcessed) {
        this.noOfBagsNotProcessed = noOfBagsNotProcessed;
    }

    public int getNoOfBagsToBeReturnedToSort() {
        return noOfBagsToBeReturnedToSort;
    }

    public void setNoOfBagsToBeReturnedToSort(int noOfBagsToBeReturnedToSort) {
        this.noOfBagsToBeReturnedToSort = noOfBagsToBeReturnedToSort;
    }

    public int getNoOfBagsToSort() {
        return noOfBagsToSort;
    }

    public void setNoOfBagsToSort(int noOfBagsToSort) {
        this.noOfBagsToSort = noOfBagsToSort;
    }

    public int getNoOfInvoiceLineAdjTransactions() {
        return noOfInvoiceLineAdjTransactions;
    }

    public void setNoOfInvoiceLineAdjTransactions(int noOfInvoiceLineAdjTransactions) {
        this.noOfInvoiceLineAdjTransactions = noOfInvoiceLineAdjTransactions;
    }

    public int getNoOfOrderTransactions() {
        return noOfOrderTransactions;
    }

    public void setNoOfOrderTransactions(int noOfOrderTransactions) {
        this.noOfOrderTransactions = noOfOrderTransactions;
    }

    public int getNoOfRejectedTransactions() {
        return noOfRejectedTransactions;
    }

    public void setNoOfRejectedTransactions(int noOfRejectedTransactions) {
        this.noOfRejectedTransactions = noOfRejectedTransactions;
    }

    public int getNoOfTotalTransactions() {
        return noOfTotalTransactions;
    }

    public void setNoOfTotalTransactions(int noOfTotalTransactions) {
        this.noOfTotalTransactions = noOfTotalTransactions;
    }

    public int getNoOfTransactionsForApproval() {
        return noOfTransactionsForApproval;
    }

    public void setNoOfTransactionsForApproval(int noOfTransactionsForApproval) {
        this.noOfTransactionsForApproval = noOfTransactionsForApproval;
    }

    public int getNoOfUndeliveredStops() {
        return noOfUndeliveredStops;
    }

    public void setNoOfUndeliveredStops(int noOfUndeliveredStops) {
        this.noOfUndeliveredStops = noOfUndeliveredStops;
    }

    public int getNumberOfStops() {
        return numberOfStops;
    }

    public void setNumberOfStops(int numberOfStops) {
        this.numberOfStops = numberOfStops;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getQtyCompleted() {
        return qtyCompleted;
    }

    public void setQtyCompleted(int qtyCompleted) {
        this.qtyCompleted = qtyCompleted;
    }

    public int getQtyInProgress() {
        return qtyInProgress;
    }

    public void setQtyInProgress(int qtyInProgress) {
        this.qtyInProgress = qtyInProgress;
    }

    public int getQtyNew() {
        return qtyNew;
    }

    public void setQtyNew(int qtyNew) {
        this.qtyNew = qtyNew;
    }

    public int getQuitProductsPending() {
        return quitProductsPending;
    }

    public void setQuitProductsPending(int quitProductsPending) {
        this.quitProductsPending = quitProductsPending;
    }

    /**
     * Returns the held list itself, not a copy, so adding or removing through the result changes
     * this object.
     */
    public ArrayList<RouteAssistantTransaction> getRouteAssistantTransaction() {
        return routeAssistantTransaction;
    }

    /**
     * Keeps the caller's list reference as is. Later changes to that list show here, and a null
     * argument makes the getter return null.
     */
    public void setRouteAssistantTransaction(ArrayList<RouteAssistantTransaction> routeAssistantTransaction) {
        this.routeAssistantTransaction = routeAssistantTransaction;
    }

    public int getSortingStatusBag() {
        return sortingStatusBag;
    }

    public void setSortingStatusBag(int sortingStatusBag) {
        this.sortingStatusBag = sortingStatusBag;
    }

    public int getStopChangesPending() {
        return stopChangesPending;
    }

    public void setStopChangesPending(int stopChangesPending) {
        this.stopChangesPending = stopChangesPending;
    }

    public int getStopsInProgress() {
        return stopsInProgress;
    }

    public void setStopsInProgress(int stopsInProgress) {
        this.stopsInProgress = stopsInProgress;
    }

    public int getTempStopsPending() {
        return tempStopsPending;
    }

    public void setTempStopsPending(int tempStopsPending) {
        this.tempStopsPending = tempStopsPending;
    }

    public int getTotalPending() {
        return totalPending;
    }

    public void setTotalPending(int totalPending) {
        this.totalPending = totalPending;
    }

    public int getUnloadingStatus() {
        return unloadingStatus;
    }

    public void setUnloadingStatus(int unloadingStatus) {
        this.unloadingStatus = unloadingStatus;
    }

    /**
     * Sets the light route shown in route control lists: route ID and number, description, spare
     * route flag, order form printing and delivery scheme. The route itself is set to the same
     * light route when it is not loaded.
     */
    public void setDTORoute(long routeID, int number, String description, boolean spareRoute, int printOrderForm,
            DeliveryScheme deliveryScheme) {
        // Builds a fresh light route on each call from the ID and number, then copies the other
        // arguments onto it. The delivery scheme is stored as given, including null.
        DTORoute dto = new DTORoute(routeID, number);
        dto.setDescription(description);
        dto.setSpareRoute(spareRoute);
        dto.setPrintOrderForm(printOrderForm);
        dto.setDeliveryScheme(deliveryScheme);
        // The new light route always replaces whatever DTORoute held before.
        this.DTORoute = dto;
        // Route is filled only when it is empty, so a loaded route is never overwritten; the
        // assignment compiles because DTORoute is assignable to Route. A second call therefore
        // updates DTORoute but not route. For example, after calls with route IDs 7 and then 9 on
        // an empty control, DTORoute holds route 9 while route still holds the light route for 7.
        // Calling setRoute(null) first lets the next call fill route again.
        if (this.route == null) {
            this.route = dto;
        }
    }

    /**
     * Route control as read for the route control list: the stored status and amount columns of
     * the row (the related objects are set afterwards).
     */
    public RouteControl(long ID, boolean routeListPrinted, boolean soilTicketPrinted, int invoicesGenStatus,
            int soilcountstatus, int settlementstatus, int packingstatus, Date originalDrivingDate, Date drivingDate,
            double overageAmount, double voucherAmount, double totalCashCollected, double totalCodDelayed,
            double totalCodPayThisAmnt, double totalCodUndelivered, double totalCodPlusAdj, double totalCodMinusAdj,
            double totalCodPreBilled, double totalChargeCollections, double totalChargePayThisAmnt,
            double totalChargeUndelivered, double totalChargePlusAdj, double totalChargeMinusAdj,
            double totalChargePreBilled, Time returnTime, Date returnDate, Time startTime, String loadingDock,
            Time packingDeadline, boolean truckReloadCalculated, int sortingStatus, String truckcode,
            int pocketPCStatus, double startMileage, double endMileage, int straightEvenReturnStatus,
            boolean routeSettlementPrinted, boolean activeStockCompleted, boolean bulkPutUpRouteCompleted,
            String safetyRemarks, int optimizingStatus, long systemUserID, Timestamp timestamp,
            boolean deliveryNotesPrinted, int scrutinyStatus, int packingNoteGeneration) {
        // The ID must reach PersistentObject before any field is set, since Java requires the
        // super call first. Arguments are taken by position, and many neighbouring parameters
        // share the type double, int or boolean. A swapped pair therefore compiles and lands in
        // the wrong field, so callers must pass values in exactly this parameter order.
        super(ID);
        // Fields missing from the parameter list keep their defaults: related objects null,
        // counters 0, amounts 0.0, flags false, and the transaction list empty.
        this.routeListPrinted = routeListPrinted;
        this.soilTicketPrinted = soilTicketPrinted;
        this.invoicesGenStatus = invoicesGenStatus;
        this.soilcountstatus = soilcountstatus;
        this.settlementstatus = settlementstatus;
        this.packingstatus = packingstatus;
        this.originalDrivingDate = originalDrivingDate;
        this.drivingDate = drivingDate;
        this.overageAmount = overageAmount;
        this.voucherAmount = voucherAmount;
        // The cash, COD and charge totals are copied as read; none is checked or rebalanced
        // against another.
        this.totalCashCollected = totalCashCollected;
        this.totalCodDelayed = totalCodDelayed;
        this.totalCodPayThisAmnt = totalCodPayThisAmnt;
        this.totalCodUndelivered = totalCodUndelivered;
        this.totalCodPlusAdj = totalCodPlusAdj;
        this.totalCodMinusAdj = totalCodMinusAdj;
        this.totalCodPreBilled = totalCodPreBilled;
        this.totalChargeCollections = totalChargeCollections;
        this.totalChargePayThisAmnt = totalChargePayThisAmnt;
        this.totalChargeUndelivered = totalChargeUndelivered;
        this.totalChargePlusAdj = totalChargePlusAdj;
        this.totalChargeMinusAdj = totalChargeMinusAdj;
        this.totalChargePreBilled = totalChargePreBilled;
        // Return time and return date arrive as separate Time and Date values and are stored
        // apart; nothing here joins them.
        this.returnTime = returnTime;
        this.returnDate = returnDate;
        this.startTime = startTime;
        this.loadingDock = loadingDock;
        this.packingDeadline = packingDeadline;
        this.truckReloadCalculated = truckReloadCalculated;
        this.sortingStatus = sortingStatus;
        // Only the truck code is loaded here; truck and DTOTruck stay null.
        this.truckcode = truckcode;
        this.pocketPCStatus = pocketPCStatus;
        // The mileage is loaded as read, and the constructor does not check that the end is at
        // least the start.
        this.startMileage = startMileage;
        this.endMileage = endMileage;
        this.straightEvenReturnStatus = straightEvenReturnStatus;
        this.routeSettlementPrinted = routeSettlementPrinted;
        this.activeStockCompleted = activeStockCompleted;
        this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
        this.safetyRemarks = safetyRemarks;
        this.optimizingStatus = optimizingStatus;
        // The system user ID and timestamp are not fields of this class, so they go through the
        // setters inherited from PersistentObject.
        setSystemUserID(systemUserID);
        setTimestamp(timestamp);
        this.deliveryNotesPrinted = deliveryNotesPrinted;
        this.scrutinyStatus = scrutinyStatus;
        this.packingNoteGeneration = packingNoteGeneration;
    }
}
