/*
 * Holds one visit of a route control to a customer's delivery point as a mutable persistent bean.
 * Plain fields with getter/setter pairs carry the visit's times, contacts, invoices, bag counts,
 * transaction counts and money totals, plus links to the RouteControl, RouteStop, Customer and
 * DeliveryPoint. No setter checks, derives or syncs anything, so each value is whatever the caller
 * last stored, and numbers and flags read 0 or false until set. The nested comparator reads each
 * stop's route control, stop number and ID to order lists of stops. makeCopy narrows the inherited
 * copy to Stop.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.ProofOfVisitHistory;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Stop of a route control: visit to a customer's delivery point.
 */
public class Stop extends PersistentObject {

    /**
     * Fixed explicitly so Java serialization does not compute an ID from the class structure,
     * which keeps streams readable after compatible changes such as adding a field.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Time of day only (java.sql.Time), unlike the Timestamp fields below that also carry a date;
     * null until set.
     */
    private Time arrivalTime;
    /**
     * Starts as an empty list, so getCalls returns a non-null list unless setCalls was given null.
     */
    private ArrayList<Contact> calls = new ArrayList<>();
    private ContactPerson contactPerson;
    /**
     * Same handling as calls: empty by default, and replaced by reference with whatever list is
     * set.
     */
    private ArrayList<ContactPerson> contactPersons = new ArrayList<>();
    private String containerNumber;
    /**
     * Customer and deliveryPoint are independent references; nothing here checks that the delivery
     * point belongs to the customer.
     */
    private Customer customer;
    /**
     * Held as an int, while the other money amounts in this class are doubles, so it carries no
     * fractional part.
     */
    private int deliveryFee;
    private DeliveryPoint deliveryPoint;
    private Time departureTime;
    private int emailStatusCNTUsageRpt;
    private String houseNav;
    /**
     * Date plus time (java.sql.Timestamp), null until set; soilCountStartDate has the same type.
     */
    private Timestamp inscanStartDate;
    /**
     * Empty by default and stored by reference. It is not tied to noOfInvoices, which is set on
     * its own.
     */
    private ArrayList<InvoiceHeader> invoiceHeaders = new ArrayList<>();
    /**
     * Links to other Stop objects. Setting one side does not set the other: giving stop A a
     * moveToStop of B leaves B's moveOutStop null.
     */
    private Stop moveOutStop;
    private Stop moveToStop;
    /**
     * Bag counters default to 0 and are set one by one; no setter relates them, so none keeps, for
     * example, sorted at or below received.
     */
    private int noOfBagsGenerated;
    private int noOfBagsProcessed;
    private int noOfBagsReceived;
    private int noOfBagsSorted;
    private int noOfBagsToBeReturned;
    private int noOfBagsToBeReturnedSorted;
    private int noOfInvoices;
    private String pdfDocCntRpt;
    /**
     * Money amounts are binary doubles: 0.1 + 0.2 gives 0.30000000000000004, so sums built from
     * these fields may need rounding before display or an equality test.
     */
    private double prebilledAmountCOD;
    private double prebilledAmountCharge;
    private ProofOfVisitHistory proofOfVisitHistory;
    private ReasonCode reasonCode;
    /**
     * The comparator takes the driving date from this reference; when it is null, the stop sorts
     * after stops that have a date.
     */
    private RouteControl routeControl;
    private String routeListInstructions;
    private RouteStop routeStop;
    /**
     * Kept beside the routeStop reference but not derived from it, so the two can disagree.
     */
    private String routeStopCode;
    /**
     * Integer codes here and in status, stopType, sortingStatusBag and unloadingStatus are stored
     * without interpretation; this class defines no values for them.
     */
    private int scrutinyStatus;
    private int services;
    private Timestamp soilCountStartDate;
    private int status;
    private int stopNumber;
    private int stopType;
    private String streetNav;
    /**
     * Travel and visit durations as whole minutes; 0 until set.
     */
    private int travelMinutes;
    private int visitMinutes;
    private boolean hasContact;
    private boolean satisfacSurvey;
    private double cashCollected;
    /**
     * GPS coordinates are kept as text; nothing here parses or range-checks them.
     */
    private String gpsLatitude;
    private String gpsLongitude;
    private double lossAndRuinAmnt;
    private int noOfBagsNotProcessed;
    private int noOfBagsToBeReturnedToSort;
    private int noOfBagsToSort;
    private int noOfInvoiceLineAdjTransactions;
    private int noOfOrderTransactions;
    private int noOfRejectedTransactions;
    /**
     * Set directly, not summed from the order, rejected, approval and adjustment counts beside it.
     */
    private int noOfTotalTransactions;
    private int noOfTransactionsForApproval;
    private boolean onNonBusinessDay;
    private boolean packingNoteGenerated;
    private int sortingStatusBag;
    private double totalAmountCOD;
    private double totalAmountCharge;
    private double totalAmountUndeliveredCOD;
    private double totalAmountUndeliveredCharge;
    private double totalMinusAdjustments;
    private double totalPlusAdjustments;
    private int unloadingStatus;

    /**
     * Creates a stop with every field at its default: lists empty, references null, numbers 0 and
     * flags false.
     */
    public Stop() {
        super();
    }

    /**
     * Passes an existing ID to PersistentObject; all other fields start as in the no-argument
     * constructor.
     */
    public Stop(long ID) {
        super(ID);
    }

    public Time getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Time arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    /**
     * Returns the stored list, not a copy, so adding a call through it changes this stop.
     */
    public ArrayList<Contact> getCalls() {
        return calls;
    }

    /**
     * Accepts null, after which getCalls returns null instead of an empty list.
     */
    public void setCalls(ArrayList<Contact> calls) {
        this.calls = calls;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public ArrayList<ContactPerson> getContactPersons() {
        return contactPersons;
    }

    public void setContactPersons(ArrayList<ContactPerson> contactPersons) {
        this.contactPersons = contactPersons;
    }

    public String getContainerNumber() {
        return containerNumber;
    }

    public void setContainerNumber(String containerNumber) {
        this.containerNumber = containerNumber;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(int deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public Time getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Time departureTime) {
        this.departureTime = departureTime;
    }

    public int getEmailStatusCNTUsageRpt() {
        return emailStatusCNTUsageRpt;
    }

    public void setEmailStatusCNTUsageRpt(int emailStatusCNTUsageRpt) {
        this.emailStatusCNTUsageRpt = emailStatusCNTUsageRpt;
    }

    public String getHouseNav() {
        return houseNav;
    }

    public void setHouseNav(String houseNav) {
        this.houseNav = houseNav;
    }

    public Timestamp getInscanStartDate() {
        return inscanStartDate;
    }

    public void setInscanStartDate(Timestamp inscanStartDate) {
        this.inscanStartDate = inscanStartDate;
    }

    /**
     * Returns the stored list; its size need not match getNoOfInvoices.
     */
    public ArrayList<InvoiceHeader> getInvoiceHeaders() {
        return invoiceHeaders;
    }

    public void setInvoiceHeaders(ArrayList<InvoiceHeader> invoiceHeaders) {
        this.invoiceHeaders = invoiceHeaders;
    }

    /**
     * May be null; set only through setMoveOutStop.
     */
    public Stop getMoveOutStop() {
        return moveOutStop;
    }

    public void setMoveOutStop(Stop moveOutStop) {
        this.moveOutStop = moveOutStop;
    }

    public Stop getMoveToStop() {
        return moveToStop;
    }

    public void setMoveToStop(Stop moveToStop) {
        this.moveToStop = moveToStop;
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

    /**
     * An independent counter, not computed from the invoiceHeaders list.
     */
    public int getNoOfInvoices() {
        return noOfInvoices;
    }

    public void setNoOfInvoices(int noOfInvoices) {
        this.noOfInvoices = noOfInvoices;
    }

    public String getPdfDocCntRpt() {
        return pdfDocCntRpt;
    }

    public void setPdfDocCntRpt(String pdfDocCntRpt) {
        this.pdfDocCntRpt = pdfDocCntRpt;
    }

    public double getPrebilledAmountCOD() {
        return prebilledAmountCOD;
    }

    public void setPrebilledAmountCOD(double prebilledAmountCOD) {
        this.prebilledAmountCOD = prebilledAmountCOD;
    }

    public double getPrebilledAmountCharge() {
        return prebilledAmountCharge;
    }

    public void setPrebilledAmountCharge(double prebilledAmountCharge) {
        this.prebilledAmountCharge = prebilledAmountCharge;
    }

    public ProofOfVisitHistory getProofOfVisitHistory() {
        return proofOfVisitHistory;
    }

    public void setProofOfVisitHistory(ProofOfVisitHistory proofOfVisitHistory) {
        this.proofOfVisitHistory = proofOfVisitHistory;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    /**
     * May be null, since nothing requires a route control to be set.
     */
    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public String getRouteListInstructions() {
        return routeListInstructions;
    }

    public void setRouteListInstructions(String routeListInstructions) {
        this.routeListInstructions = routeListInstructions;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public String getRouteStopCode() {
        return routeStopCode;
    }

    public void setRouteStopCode(String routeStopCode) {
        this.routeStopCode = routeStopCode;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public int getServices() {
        return services;
    }

    public void setServices(int services) {
        this.services = services;
    }

    public Timestamp getSoilCountStartDate() {
        return soilCountStartDate;
    }

    public void setSoilCountStartDate(Timestamp soilCountStartDate) {
        this.soilCountStartDate = soilCountStartDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    /**
     * Second sort key of the comparator; equal numbers fall back to comparing IDs.
     */
    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getStopType() {
        return stopType;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public String getStreetNav() {
        return streetNav;
    }

    public void setStreetNav(String streetNav) {
        this.streetNav = streetNav;
    }

    public int getTravelMinutes() {
        return travelMinutes;
    }

    public void setTravelMinutes(int travelMinutes) {
        this.travelMinutes = travelMinutes;
    }

    public int getVisitMinutes() {
        return visitMinutes;
    }

    public void setVisitMinutes(int visitMinutes) {
        this.visitMinutes = visitMinutes;
    }

    public boolean isHasContact() {
        return hasContact;
    }

    public void setHasContact(boolean hasContact) {
        this.hasContact = hasContact;
    }

    public boolean isSatisfacSurvey() {
        return satisfacSurvey;
    }

    public void setSatisfacSurvey(boolean satisfacSurvey) {
        this.satisfacSurvey = satisfacSurvey;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(String gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(String gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public double getLossAndRuinAmnt() {
        return lossAndRuinAmnt;
    }

    public void setLossAndRuinAmnt(double lossAndRuinAmnt) {
        this.lossAndRuinAmnt = lossAndRuinAmnt;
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

    public boolean isOnNonBusinessDay() {
        return onNonBusinessDay;
    }

    public void setOnNonBusinessDay(boolean onNonBusinessDay) {
        this.onNonBusinessDay = onNonBusinessDay;
    }

    public boolean isPackingNoteGenerated() {
        return packingNoteGenerated;
    }

    public void setPackingNoteGenerated(boolean packingNoteGenerated) {
        this.packingNoteGenerated = packingNoteGenerated;
    }

    public int getSortingStatusBag() {
        return sortingStatusBag;
    }

    public void setSortingStatusBag(int sortingStatusBag) {
        this.sortingStatusBag = sortingStatusBag;
    }

    public double getTotalAmountCOD() {
        return totalAmountCOD;
    }

    public void setTotalAmountCOD(double totalAmountCOD) {
        this.totalAmountCOD = totalAmountCOD;
    }

    public double getTotalAmountCharge() {
        return totalAmountCharge;
    }

    public void setTotalAmountCharge(double totalAmountCharge) {
        this.totalAmountCharge = totalAmountCharge;
    }

    public double getTotalAmountUndeliveredCOD() {
        return totalAmountUndeliveredCOD;
    }

    public void setTotalAmountUndeliveredCOD(double totalAmountUndeliveredCOD) {
        this.totalAmountUndeliveredCOD = totalAmountUndeliveredCOD;
    }

    public double getTotalAmountUndeliveredCharge() {
        return totalAmountUndeliveredCharge;
    }

    public void setTotalAmountUndeliveredCharge(double totalAmountUndeliveredCharge) {
        this.totalAmountUndeliveredCharge = totalAmountUndeliveredCharge;
    }

    public double getTotalMinusAdjustments() {
        return totalMinusAdjustments;
    }

    public void setTotalMinusAdjustments(double totalMinusAdjustments) {
        this.totalMinusAdjustments = totalMinusAdjustments;
    }

    public double getTotalPlusAdjustments() {
        return totalPlusAdjustments;
    }

    public void setTotalPlusAdjustments(double totalPlusAdjustments) {
        this.totalPlusAdjustments = totalPlusAdjustments;
    }

    public int getUnloadingStatus() {
        return unloadingStatus;
    }

    public void setUnloadingStatus(int unloadingStatus) {
        this.unloadingStatus = unloadingStatus;
    }

    /**
     * Orders stops by route control driving date (latest first), then by stop number and ID,
     * so the most recent visit comes first.
     */
    public static class MyStopComparator implements Comparator<Object>, Serializable {

        /**
         * Explicit ID so a serialized comparator, such as one held by a serialized sorted
         * collection, keeps a stable form.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Casts both arguments to Stop, so sorting a collection that holds another type throws
         * ClassCastException, and a null element throws NullPointerException at its first getter.
         */
        @Override
        public int compare(Object o1, Object o2) {
            Stop s1 = (Stop) o1;
            Stop s2 = (Stop) o2;
            // A stop without a route control gets a null date, the same as a route control whose
            // driving date is null.
            java.util.Date d1 = s1.getRouteControl() != null ? s1.getRouteControl().getDrivingDate() : null;
            java.util.Date d2 = s2.getRouteControl() != null ? s2.getRouteControl().getDrivingDate() : null;
            // Differing dates decide alone. Swapping the operands of compareTo puts the later date
            // first: a stop on a later day returns a negative result against one from an earlier
            // day.
            if (d1 != null && d2 != null && !d1.equals(d2)) {
                return d2.compareTo(d1);
            }
            // Undated stops sort after dated ones whichever argument they are: this returns 1 and
            // the branch below returns -1, so swapping the arguments flips the sign.
            if (d1 == null && d2 != null) {
                return 1;
            }
            if (d1 != null && d2 == null) {
                return -1;
            }
            // Equal dates, or two missing dates, fall through to stop number ascending: stop 3
            // sorts before stop 5. Comparing rather than subtracting cannot overflow.
            if (s1.getStopNumber() != s2.getStopNumber()) {
                return s1.getStopNumber() < s2.getStopNumber() ? -1 : 1;
            }
            // Last key is ID ascending, so stops with the same date and number still get a fixed
            // order. The result is 0 only when the IDs match too, and a sorted set such as TreeSet
            // then keeps just one of them.
            return Long.compare(s1.getID(), s2.getID());
        }
    }

    /**
     * Covariant override so callers get a Stop without a cast; the cast throws ClassCastException
     * if the inherited copy is not a Stop.
     */
    @Override
    public Stop makeCopy() {
        return (Stop) super.makeCopy();
    }
}
