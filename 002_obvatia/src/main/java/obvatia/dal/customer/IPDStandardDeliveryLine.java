package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.Activity;
import obvatia.dal.IPDPOChild;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Standard delivery lines are handled as child records through IPDPOChild.
 */
public interface IPDStandardDeliveryLine extends IPDPOChild<StandardDeliveryLine> {

    /**
     * The active flag decides whether active or inactive lines are checked for the given id.
     */
    boolean existsLinesForPLPC(long ptatcpId, boolean active) throws ServerArchipelException;

	/**
	 * Short form of the overload below, without the includeDivers flag or a row limit.
	 */
	public ArrayList getSDLToInvoice(long customerId, Date fromDate,
			Date toDate) throws ServerArchipelException;

	/**
	 * includeDivers widens the invoiced selection, and noOfRows limits how many lines come back.
	 */
	public ArrayList getSDLToInvoice(long customerId, Date fromDate,
			Date toDate, boolean includeDivers, int noOfRows)
			throws ServerArchipelException;

	/**
	 * Updates the lifespan of a standard delivery line
	 * 
	 * @param standardDeliveryLineId
	 * @param startDate
	 * @param endDate
	 * @throws ServerArchipelException
	 */
    void updateSDLLifespan(long standardDeliveryLineId, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Retrieves all delivery schemes for the given combination
	 * active=false are filtered out
	 * @param customerId
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	ArrayList getAllDeliverySchemes(long customerId) throws ServerArchipelException;
	
	/**
	 * Retrieves all delivery schemes for the given combination
	 * @param customerId
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	ArrayList getAllDeliverySchemes(long customerId , Date dateActive) throws ServerArchipelException;
	
	/**
	 * Checks if there exists a standard delivery line for the given combination
	 * 
	 * @param customerId
	 * @param deliverySchemeId
	 * @param deliveryPointId
	 * @return
	 * @throws ServerArchipelException
	 */
	boolean existsStandardDeliveryForDeliveryScheme(long customerId, long deliverySchemeId, long deliveryPointId) throws ServerArchipelException;
	
	/**
	 * Checks if there exists a standard delivery on the given moment of the active day and deliveryscheme
	 * 
	 * @param customerId
	 * @param deliverySchemeId
	 * @param weekDay
	 * @return
	 * @throws ServerArchipelException
	 */
	boolean existsStandardDeliveryForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long weekDay,long plantId) throws ServerArchipelException;

	
	/**
	 * Checks if there exists a standard delivery line for the given combination
	 * 
	 * @param deliverySchemeId
	 * @param customerId
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	boolean existsStandardDeliveryForStandardDeliveryLine(long deliverySchemeId, long standardDeliveryLineId) throws ServerArchipelException;

	/**
	 * Checks if there exists a standard delivery on the given moment of the active day and deliveryscheme and product
	 * 
	 * @param customerId
	 * @param deliverySchemeId
	 * @param weekDay
	 * @return
	 * @throws ServerArchipelException
	 */
	boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(long customerId, long deliverySchemeId, long weekDay,long plantId, long productId, long processingMethodId) throws ServerArchipelException;

	/**
	 * deliveryscheme +customer +plant +laundry department
     *
	 * @param customerId
	 * @param deliverySchemeId
	 * @param deliveryPointId
	 * @return
	 * @throws ServerArchipelException
	 */
	ArrayList getStandardDeliveriesForDeliveryScheme(long customerId, long deliverySchemeId, long deliveryPointId) throws ServerArchipelException;
	
	/**
	 * deliveryscheme +customer +plant +laundry department
     *
	 * @param customerId
	 * @param deliverySchemeId
	 * @param weekDay
	 * @return
	 * @throws ServerArchipelException
	 */
	ArrayList getStandardDeliveriesForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long weekDay, long plantId) throws ServerArchipelException;

	/**
	 * searchInActiveSDLinesToo also takes inactive lines into account, which the overload above
	 * leaves out.
	 */
	ArrayList getStandardDeliveriesForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long weekDay,
			long plantId, boolean searchInActiveSDLinesToo) throws ServerArchipelException;

    /**
	 * get the number of SL linked to PLPD(DPid)
	 * @param DPid
	 * @throws ServerArchipelException
	 */
	public int getLineCountPerPLPDP(long ptatcpdpId) throws ServerArchipelException;

    /**
     * For a list of standarddeliverylines which are able to be scanned to be activated
     * @param customerId
     * @param lifeSpanDate
     * @return
     * @throws ServerArchipelException
     */
    ArrayList getAllActiveForStorageScan(long customerId, long plantId, long customerDepartmentId) throws ServerArchipelException;

	/**
	 * retrieves the amount of a standard delivery line
	 * @param customerId
	 * @param date
	 * @param orderDate
	 * @param plantId
	 * @param productId
	 * @param isBasketAtCP
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getStandardAmount(long customerId, long plantId, long customerDepartmentId,
	        long productId, Date date, boolean isBasketAtCP) throws ServerArchipelException;

	/**
	 * Method that returns matching SL's, with particulary date.
	 * @param Customer, Plant, CustomerDepartment, Date)
	 * @return SDL (ArrayList)
	 * */
	public ArrayList getMatchingSDL(long customerId, long plantId, long customerDepartmentId,Date date) throws ServerArchipelException;

    /**
     * With searchInActiveSDLinesToo set, inactive lines can match as well.
     */
    ArrayList getMatchingSDL(long customerId, long plantId, long customerDepartmentId,Date date, boolean searchInActiveSDLinesToo) throws ServerArchipelException;

	/**
	 * Returns the difference of the amounts of basket(inscan) - delivery line(order)
	 * @param standardDeliveryLineId
	 * @return int
	 */
	public int getQtyToBeDeliveredForInscan(long standardDeliveryLineId) throws ServerArchipelException;



	/**
	 * return the standarddeliveryline that fits an orderline
	 * weekday,
	 * date
	 * customer
	 * plant
	 * department
	 *
	 * @param orderLine
	 * @return
	 * @throws ServerArchipelException
	 */
	public StandardDeliveryLine getStandardDeliveryLine(long customerId, long plantId,long customerDepartmentId, long productId,
                                                        Date arrivalDate) throws ServerArchipelException;


	/**
	 * The lines with a free-of-charge quantity of the distribution point of the cost center for the
	 * product, size and finishing method active on the date; the invoice frequency gives the
	 * frequency of the free quantity.
	 */
	ArrayList getSDLinesWithFreeOfCharge(long productId, long sizeId,
			long finishingMethodId, long costCenterId, long distributionPointId,
			Date date, int invoiceFrequencyId) throws ServerArchipelException;

	/**
	 * As getSDLinesWithFreeOfCharge, for the lines active on at least one day from startDate to
	 * endDate.
	 */
	ArrayList getSDLinesWithFreeOfChargeInCplPerDate(long productId,
            long sizeId, long finishingMethodId, long costCenterId,
            long distributionPointId, Date startDate, Date endDate, int invoiceFrequencyId)
    		throws ServerArchipelException;


	/**
	 * lastOrderDate is the reference date for choosing which lines are recorded for a lost
	 * customer.
	 */
	public ArrayList getLinesToRecordLostCustomer(long customerId, Date lastOrderDate)
            throws ServerArchipelException;

    /**
     * Retrieves the amount of a standard delivery line ==> this is a sum of the
     * amounts standard delivery line amounts detail with given product
     * @param standardDeliveryLineId
     * @param productId
     * @return
     */
    public int getAmountForStdDeliveryLine(long standardDeliveryLineId, long productId) throws ServerArchipelException;

    /**
     * @param distributionPointId
     * @param productId
     * @param sizeId
     * @param finishingMethodId
     * @param dayNumber
     * @param average
     * @param addOnwithdrawalentryappliddate
     * @return
     */
	public int updateStdDelAmntForAvgCalculation(long distributionPointId,
			long productId, long sizeId, long finishingMethodId, int dayNumber, int average, Date addOnwithdrawalentryappliddate)
			throws ServerArchipelException;

	/**
	 * Loads lines using the filters held in the parameter object.
	 */
	public ArrayList<StandardDeliveryLine> loadAll(DTOStandardDeliveryLineLoadParameters parms)
			throws ServerArchipelException;

	/**
	 * Overrides the loadAll of the parent interface and narrows the result to
	 * ArrayList<StandardDeliveryLine>.
	 */
	@Override
	public ArrayList<StandardDeliveryLine> loadAll(long customerId) throws ServerArchipelException;

	/**
	 * Returns an array of lists; columnNames and the two include flags shape the exported columns,
	 * and latestChange narrows the rows by change date.
	 */
	public ArrayList[] getLinesForRouteInfoExport(long customerId, Date date, Date latestChange, boolean incDepartureLocation,
			boolean incDeliveryInstructions, String[] columnNames) throws ServerArchipelException;
	
	/**
	 * Declares the broad Exception and hands the PreparedStatement to the caller, who must close
	 * it.
	 */
	public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(boolean incDepartureLocation, boolean incDeliveryInstructions,
			String[] columnNames) throws Exception;

	/**
	 * Returns for active lines ONLY
	 * For garments, the date distribution works differently
	 *  each international route is optimized seperately
	 *   start = year before now
	 *   end = year + 2 days ( the current week) after now
	 * @param customerId
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getMinMaxDateActiveForExternalRouteOptimizationForGarments(long customerId, long plantId) throws ServerArchipelException;
	/**
	 * general date distribution (can be non-garments as garments appear weekly with delivery scheme)
	 * returns active minDate->maxDate
	 * returns inactive on maxDate + 1 SECOND	 
	 * @param customerId
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getDateActiveAndInactiveForExternalRouteOptimizationForNonGarments(long customerId, long plantId) throws ServerArchipelException;

	/**
	 * Writes progress to the given FileWriter and listener; the id and list parameters are plain
	 * Strings, so their format must match what the implementation parses.
	 */
	public long processRenewal(long customerId, long plantId, Date startDateActive, Date endDateActive, String customerCode,
								   String customerName, String customerDepartmentCodesList,
								   String includedProductsList, long packingInstruction, boolean isBudgetRelevant, FileWriter log,
								   String path, String fileSeparator,
								   ProxyCallbackProgressListener listener)
            throws ServerArchipelException;

	/**
	 * Searches lines by customer, plant, code, name and weekday.
	 */
	public ArrayList getStandardDeliveriesLines(long customerId, long plantId, String code, String name,
			long weekDay)  throws ServerArchipelException;

	/**
	 * Returns lines that overlap for the same customer, plant, department and weekday.
	 */
	public ArrayList getAllOverlapSDL(long customerId, long plantId, long
            customerDepartmentId, long weekdayId) throws ServerArchipelException;

	/**
	 * Shorter form of the overload that also takes an Activity.
	 */
	public void updateStandardDeliveryLineEndDate(long standardDeliveryLineId, Date endDate)
			throws ServerArchipelException;

	/**
	 * Also passes an Activity along with the end date change.
	 */
	public void updateStandardDeliveryLineEndDate(long standardDeliveryLineId, Date endDate, Activity activity)
			throws ServerArchipelException;

    /**
     * Sets the start date on lines linked to the given product definition finishing method id.
     */
    public void updateStartDateForConfirmMountingOrder(long prodctDefinitionFinishingMethodId, Date startDate)
            throws ServerArchipelException;

	/**
	 * Stores the location and floor for a single line.
	 */
	public void updateStandardDeliveryLineLocation(long standardDeliveryLineId, String location, String floor)
			throws ServerArchipelException;

	/**
	 * Returns the standard delivery linked to the given product definition finishing method id.
	 */
	public StandardDelivery  getStartDeliveryForConfirmMountingOrder(long productDefinitionFinishingMethodId)
			throws ServerArchipelException;

	/**
	 * Filters on the original weekday and departure timestamp, not on the current values.
	 */
	public ArrayList getStandardDeliveriesLines(long customerId, long plantId,
			long customerDepartmentId, int originalWeekDay, Timestamp originalDepartureDate)
			throws ServerArchipelException;

	/**
	 * Many positional String parameters; swapping any address or code value still compiles.
	 */
	public ArrayList getStandardDeliveriesLinesForCancellation(long customerId, long plantId,
                                                               long customerDepartmentId, long orderId, long routeId, String customerCode,
                                                               String customerName, String addressStreetString, String addressZipCodeCode,
                                                               String invoiceAddressStreetString, String invoiceAddressZipCodeCode) throws ServerArchipelException;

	/**
	 * Shorter form of the overload that also takes a cancel Activity.
	 */
	public void deleteFutureSDLofCustomer(long customerId, Date endDate)
			throws ServerArchipelException;

	/**
	 * Also passes a cancel Activity along with the customer and end date.
	 */
	public void deleteFutureSDLofCustomer(long customerId, Date endDate, Activity cancelActivity)
			throws ServerArchipelException;

	/**
	 * Returns a line rather than a DeliveryScheme, even though the name says scheme.
	 */
	public StandardDeliveryLine getDeliverySchemeForMountingOrder(long mountingOrderId)
			throws ServerArchipelException;

	/**
	 * Checks the lifespan of the given line.
	 */
	public void checkLifespan(StandardDeliveryLine sd)
			throws ServerArchipelException;

	/**
	 * tomorrowDate is supplied by the caller, and validateTempDelStop turns the temporary delivery
	 * stop check on or off.
	 */
	public void storeStandardDeliveryLine(StandardDeliveryLine sdl, Date tomorrowDate, boolean validateTempDelStop)
			throws ServerArchipelException;

	/**
	 * overlappingTempDelStopsIds is a raw ArrayList of the stop ids to leave out.
	 */
	public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(
			long customerId, long productId, long sizeId,
			long finishingMethodId, Date sdlStartDate, Date sdlEndDate,
			ArrayList overlappingTempDelStopsIds) throws ServerArchipelException;

	/**
	 * Tells whether an active line exists for the department and distribution point pair.
	 */
	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentId,
																 long distId)
			throws ServerArchipelException;

	/**
	 * Inactivates the lines for the same department and distribution point pair.
	 */
	public void inactivateSDLForDepartmentDistributionPoint(long departmentId,
            long distId) throws ServerArchipelException;

	/**
	 * Tells whether lines exist for the product list of the given distribution point.
	 */
	public boolean existsLinesForProductListDistributionPoint(long distId) throws ServerArchipelException;

    /**
     * Short form of the overload below, without amntOfRecentDays.
     */
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(Date date, long daysInterval) throws ServerArchipelException;
    
    /**
     * amntOfRecentDays also limits how many recent days are considered.
     */
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(Date date, long daysInterval, int amntOfRecentDays) throws ServerArchipelException;
    
    /**
     * Loads a line for the given standard delivery id and order date.
     */
    public StandardDeliveryLine getDataForPDAExchangeCartAssistant(long standardDeliveryId, Date orderDate) throws ServerArchipelException;

    /**
     * Checks for an active line on the given date.
     */
    boolean checkActiveSDLForPNGeneration(long customerId, long plantId, long customerDepartmentId, long productTypeId, long processingMethodId, Date date) throws ServerArchipelException;

    /**
     * Checks for lines of the customer, plant and department starting between the two dates.
     */
    public boolean existsDeliveryStandardLinesStartDate(long customerId, long plantId, long departmentId, Date startDate, Date followingWeekStartDate) throws ServerArchipelException;

    /**
     * Updates the dates on every matching line, not just one.
     */
    public void updateAllDeliveryStandardLinesStartDate(long customerId, long plantId, long departmentId, Date startDate, Date endDate) throws ServerArchipelException;

    /**
     * Returns the packing instructions as a String.
     */
    public String getPackingInstructionsForProduct(long customerId, long plantId, long departmentId, long productId) throws ServerArchipelException;

    /**
	 * For sorting and processing
	 * Fill all amounts via the underlying standard delivery line amounts
	 * so that you can use the amounts in a static way via the client
	 * @param lines
	 */
	public void fillAllAmounts(List<StandardDeliveryLine> lines, long excludedCustdelStopId) throws SQLException;
	
	/**
	 * Takes the delivery variations of the order into account.
	 */
	public boolean isSDLOnlyNotActive(long customerId, DeliveryVariations deliveryVariationsInOrder, Date date) throws ServerArchipelException;

	/**
	 * Returns the lines of the distribution points of the delivery point active on the required
	 * date; the language chooses the descriptions of their product groups.
	 */
	public List<StandardDeliveryLine> getMatchingSDLForDeliverypoint(long deliveryPointId, Date requirementDate, long languageId) throws ServerArchipelException;

	/**
	 * minDate and the active flag narrow which lines of the id are returned.
	 */
	public List<StandardDeliveryLine> getStandardDeliveryLineForPLPD(long plpdId, Date minDate, boolean active) throws ServerArchipelException;
	
	/**
	 * Creates a line only when none exists yet for the combination.
	 */
	public void createNotExistingSDL(long customerId, long plantId, long departmentId, long productId) throws ServerArchipelException;

    /**
     * useDeleted decides whether deleted lines are included.
     */
    public StandardDeliveryLine getStandardDeliveryLine(long customerId,Date dateActive, boolean useDeleted) throws ServerArchipelException;

    /**
     * For a list of sdls > when deleting the last sdl of a cl plpd related to a distpoint
     * There can more than one sdl to be updated because when you add a customer to a route, you can do this for multiple mircodays
     * @param customerId
     * @param newDateInactive
     * @throws ServerArchipelException
     */
    public void updateDateInactiveOnStandardDeliveryLines(long customerId, Date newDateInactive, boolean forUnlimitedTempStop, Date todayDate ) throws ServerArchipelException;
	/**
	 * used for any department specific SDL or all generic SDL (all departments) 
	 * @param productSizeId
	 * @param productDefinitionId
	 * @param finishingMethodId
	 * @param distributionPointId
	 */
	public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(long productSizeId, long productDefinitionId,long finishingMethodId,long distributionPointId) throws ServerArchipelException;

	/**
	 * Returns a long total even though the single-line amount methods return int.
	 */
	public long getAllSDLAmountInInterval(long customerId, long plantId,long departmentId, long productId, Date startDate,Date endDate) throws ServerArchipelException;
    
    /**
     * Loads lines for the given id and date.
     */
    public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(long plpcId, Date date) throws ServerArchipelException;
    
    /**
     * Returns lines for the given id up to the end date.
     */
    public List<StandardDeliveryLine> getStandardDeliveryLineList(long plpd, Date endDate) throws ServerArchipelException;

	/**
	 * The date parameter sets the end applied when the id is quit.
	 */
	public void updateSDLsForQuitPLPC(Date yesterdayDateNoLatest, long plpcId) throws ServerArchipelException;

}
