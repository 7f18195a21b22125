/*
 * Declares the persistence contract for invoice lines, on top of
 * IPersistenceDelegate<InvoiceLine>. It covers totals over an invoice's lines, amount updates for
 * special-charge, tax and state-tax lines, and turnover-group assignment. It also covers
 * cost-center, addition and excess-amount side records keyed by invoice header id, and line feeds
 * for several export formats. Most methods take a header or line id as a long and return a scalar
 * or a raw ArrayList, so callers must cast the elements they read. Every method declares
 * ServerArchipelException, and Date here is java.sql.Date from the import.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDInvoiceLine extends IPersistenceDelegate<InvoiceLine> 
{
	/**
	 * The result is scoped by three ids at once: the invoice, the line type and the line sub type.
	 * A caller working within one type group must pass all three.
	 */
	public int getMaxLineNumber(long invoiceID, int lineTypeID, int lineSubTypeID) throws ServerArchipelException;

	public InvoiceLineType getInvoiceLineTypeForInvoiceLine(long lineID) throws ServerArchipelException;

	/**
	 * Sums come back as double, so totals built from several of these calls carry floating-point
	 * rounding and should not be compared for exact equality.
	 */
	public double getSumOfInvoiceLineAmounts(SelectionCriteria selCriteria) throws ServerArchipelException;

	public void updateAmount(long invoiceLineID, double amount) throws ServerArchipelException;
	
	/**
	 * The three overloads each append one input to the previous one: first an int quantity, then a
	 * GenericSpecialChargePrice.
	 */
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious ivlVarious, SpecialCharge specCharge) throws ServerArchipelException;

	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious ivlVarious, SpecialCharge specCharge, int quantity) throws ServerArchipelException;

	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious ivlVarious, SpecialCharge specCharge, int quantity, GenericSpecialChargePrice spcPrice) throws ServerArchipelException;

	/**
	 * Returns a single InvoiceLineVarious rather than a list, so the lookup is by special-charge
	 * code within one invoice header.
	 */
	public InvoiceLineVarious getSpecialChargeInvoiceLine(String code, long invoiceHeaderId) throws ServerArchipelException;

	public ArrayList getSoilCountInvLines(long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * Two overloads: one filters by a single invoice header id, the other by a SelectionCriteria
	 * for callers that need a wider or different filter.
	 */
	public double getSumOfAmountsOrAdjustments(long invoiceHeaderId) throws ServerArchipelException;
	
	public double getSumOfAmountsOrAdjustments(SelectionCriteria selCriteria) throws ServerArchipelException;

	/**
	 * The invoice sum is an input, not read here, so the caller must compute it before asking. The
	 * answer comes back only as a boolean.
	 */
	public boolean shouldAddMinInvAmountLine(double invoiceSum, InvoiceLine invLine, boolean includeSpecialCharges) throws ServerArchipelException;

	public double getSumOfInvoiceLinePlusAdjustments(long invoiceHeaderId) throws ServerArchipelException;

	public double getSumOfInvoiceLineMinusAdjustments(long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * The getCollection chain here and at the next overloads appends one positional boolean at a
	 * time after selCriteria. The order is special charges, FSC, tax, wearer movement, pool group,
	 * then excludeDummy. Because all of them are booleans, a swapped argument still compiles, so
	 * check positions when calling.
	 */
	public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges) throws ServerArchipelException;

	public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax) throws ServerArchipelException;
	public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax, boolean aggregateWearerMovement) throws ServerArchipelException;
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax, boolean aggregateWearerMovement, boolean aggregatePoolGroup) throws ServerArchipelException;
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax, boolean aggregateWearerMovement, boolean aggregatePoolGroup, boolean excludeDummy) throws ServerArchipelException;

	/**
	 * The create methods for cost-center lines, cost-center reports and additions each take an
	 * invoice header id with a raw ArrayList. The getters below read records back by the same
	 * header id.
	 */
	public void createCostCenterInvoiceLines(long invoiceHeaderID, ArrayList costCenterLines) throws ServerArchipelException;
	
	public void createCostCenterReport(long invoiceHeaderID, ArrayList lines) throws ServerArchipelException;

	public void createInvoiceLineAddition(long invoiceHeaderID, ArrayList lines) throws ServerArchipelException;

	public ArrayList getCostCenterReports(long invoiceHeaderID) throws ServerArchipelException;

	public ArrayList getInvoiceLinesAddition(long invoiceHeaderID) throws ServerArchipelException;

	public ArrayList getCostCenterReportLines(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * The one-argument overload covers the whole invoice header. The two-argument overload narrows
	 * the removal to one cost center id.
	 */
	public void deleteCostCenterInfo(long invoiceHeaderID) throws ServerArchipelException;

	public void deleteCostCenterInfo(long invoiceHeaderID, long costCenterID) throws ServerArchipelException;

	public CostCenter getCostCenter(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Returns a long rather than void. consinv (int) and consinvSub (String) are the same pair
	 * that getAmountForTax takes. The second overload appends consinvplant as an int.
	 */
	public long updateAmountForTaxInvoiceLine(InvoiceLineVarious ivlVarious, int consinv, String consinvSub) throws ServerArchipelException;
	
	public long updateAmountForTaxInvoiceLine(InvoiceLineVarious ivlVarious, int consinv, String consinvSub, int consinvplant) throws ServerArchipelException;

	public ArrayList processPossibleLossInvoiceLine(long customerId, java.sql.Date fromDate, int servTypeId, int accountSubType, boolean controlWearerWashesMin) throws ServerArchipelException;

	/**
	 * Fourteen positional parameters. Five leading ids are all long: customer, product, size
	 * definition, finishing method and wearer employment. A swapped pair therefore compiles.
	 * quantity is a double, while relatedProduct and processLossInSettlement are ints, not
	 * booleans.
	 */
	public ArrayList processLossInvoiceLine(long customerId, long productID, long sizeDefinitionID, long finishingMethodID, long wearerEmploymentID, Date invoiceDate, double quantity, long subType, int relatedProduct, String wearerNumber, int processLossInSettlement, boolean gracePeriod, boolean inAdvance, long invoiceLineID) throws ServerArchipelException;

	/**
	 * There are eight overloads, and each is the previous one with one parameter appended. In
	 * order these are isUES, customerTurnoverGroups, customerSpecificTurnoverGroups,
	 * resValueTurnoverGroups, customerTaxGroupDefLines, certificateOfDestructionTurnoverGroups and
	 * invLineTypeTurnoverGroups. All group tables arrive as parameters (ArrayList, arrays, raw
	 * HashMap), so building them is the caller's job.
	 */
	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas) throws ServerArchipelException;
	
	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES) throws ServerArchipelException;

	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups) throws ServerArchipelException;

	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups, TurnoverGroup[] customerSpecificTurnoverGroups) throws ServerArchipelException;

	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups, TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups) throws ServerArchipelException;

	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups, TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups, HashMap customerTaxGroupDefLines) throws ServerArchipelException;

	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups, TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups, HashMap customerTaxGroupDefLines, TurnoverGroup[] certificateOfDestructionTurnoverGroups) throws ServerArchipelException;

	public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups, Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups, TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups, HashMap customerTaxGroupDefLines, TurnoverGroup[] certificateOfDestructionTurnoverGroups, HashMap invLineTypeTurnoverGroups) throws ServerArchipelException;

	/**
	 * Takes the same customer, currency, isAMINS and isRemas inputs as the shortest
	 * updateTurnoverGroupForInvoiceLine, but no turnover-group tables.
	 */
	public void fillCustomerTurnoverGroupForInvoiceLine(InvoiceLine invLine, Customer customer, Currency currency, boolean isAMINS, boolean isRemas) throws ServerArchipelException;

	public ArrayList getInvoiceLineCodeAndDescription(int invoiceLineType, long invoiceLineSubTypeID, long customerID, long acsryPlanID, long defaulterID) throws ServerArchipelException;

	/**
	 * The two overloads differ in return type. This one yields a single int for the window from
	 * oneDayBeforeLastBilling to upToDate. The other returns a HashMap<Integer, Integer>, takes
	 * numberOfRentInvLines and has no dates.
	 */
	public int getBilledAmountRentGenerated(long acsryPlnCstmrId, long labelID, long acsryCstmrDfltrId, long wrInvId, java.sql.Date oneDayBeforeLastBilling, Date upToDate, boolean shouldCountRentPersCostCenter) throws ServerArchipelException;

	public HashMap<Integer, Integer> getBilledAmountRentGenerated(long acsryPlnCstmrId, long wrId, long labelID, long acsryCstmrDfltrId, int numberOfRentInvLines) throws ServerArchipelException;

	public ArrayList getSpecChargeCodes(long invoiceLineId) throws ServerArchipelException;

	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceHeaderId) throws ServerArchipelException;

	public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * Not part of the getCollection chain above. Its second boolean is aggregateVATLines, whereas
	 * the four-argument form's second boolean is aggregateFSC, so the two are easy to confuse.
	 */
	public ArrayList getCollection(SelectionCriteria invhcr, boolean aggregateSpecialCharges, boolean aggregateVATLines) throws ServerArchipelException;

	/**
	 * The Seeburger feed is read through three queries on the same InvoiceHeader: general lines,
	 * one residual InvoiceLineProduct, and residual-value lines for a VAT id.
	 * getTaxPercForEDIFaktSeeburger gives the rate for that VAT id over a billing date range.
	 */
	public ArrayList getLinesForEDIFaktSeeburger(InvoiceHeader invHeader) throws ServerArchipelException;

	public InvoiceLineProduct getResidualLineForEDIFaktSeeburger(InvoiceHeader invHeader) throws ServerArchipelException;

    public ArrayList getResValueLinesForEDIFaktSeeburger(InvoiceHeader invHeader, long vatID) throws ServerArchipelException;
	
	public double getTaxPercForEDIFaktSeeburger(long vatID, java.sql.Date fromBillingDate, java.sql.Date upToBillingDate) throws ServerArchipelException;
	
	public ArrayList getLinesForEDIFaktRipplinger(InvoiceHeader invHeader) throws ServerArchipelException;

	public double getAmountForTax(long customerID, int consInv, String consInvSub) throws ServerArchipelException;
	
	/**
	 * The US form narrows by consInv plus state and county ids. The EU form takes only the
	 * consinvsub String.
	 */
	public double getAmountForStatesForTaxUS(long customerID, int consInv, long taxStateId, long taxCountyId) throws ServerArchipelException;
	public double getAmountForStatesForTaxEU(long customerID, String consinvsub) throws ServerArchipelException;
	
	/**
	 * Returns double, while getDeliveredQtyForSoilTicketLine below takes the same soil ticket line
	 * id and returns int, so pick the one whose type the caller needs.
	 */
	public double getDeliveryQtyForSoilTicketLine(long soilTicketLineID) throws ServerArchipelException;

	public boolean hasUnSettledInvoiceLine(String code) throws ServerArchipelException;

	public double getOverAmountForInvAmtDependentSpecialCharge(long invoiceHeaderID, String scCode) throws ServerArchipelException;

	public CostCenterInvoiceLine getCostCenterInvoiceLine(long invoiceHeaderID, long costcenterID) throws ServerArchipelException;

	public CostCenterReport getCostCenterReportLine(long invoiceHeaderID, long costcenterID) throws ServerArchipelException;

	/**
	 * The two overloads share only the header id. One filters by sub type, line type, account sub
	 * type and sub-sub type. The other filters by consinvsub and one cost center id.
	 */
	public ArrayList getSumAmountAndQtyForTaxAndCostCenter(long invoiceHeaderID, String subType, long invoiceLineTypeID, int accountSubType, int subSubType) throws ServerArchipelException;
	
	public ArrayList getSumAmountAndQtyForTaxAndCostCenter(long invoiceHeaderID, String consinvsub, long costCenterID) throws ServerArchipelException;

	public ArrayList getLinesToRecordLostCustomer(long customerID) throws ServerArchipelException;

	/**
	 * The Rotaform consolidated and normal exports take a Language object. The additions export
	 * takes only the header id.
	 */
	public ArrayList getLinesRotaformExport_NormalInvoice(long invoiceHeaderID, Language customerLanguage) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_Additions(long invoiceHeaderID) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_ConsInvoice(long invoiceHeaderID, Language customerLanguage) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_ConsInvoiceLayout3(long invoiceHeaderID, Language customerLanguage) throws ServerArchipelException;
	public ArrayList getAllLinesForConsolidatedVolvoExport(long invoiceHeaderID) throws ServerArchipelException;
	public ArrayList getAllLinesForVolvoExport(long invoiceHeaderID) throws ServerArchipelException;
	public ArrayList getAllTaxLinesForVolvoExport(long invoiceHeaderID) throws ServerArchipelException;

	public long getInvoiceLineForLossCharge(long wearerInventortyID) throws ServerArchipelException;

	public ArrayList getInvoiceLinesCorrection(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * This seven-argument form adds getOnlyGarments. fetchFSC is an int, unlike the boolean flags
	 * beside it.
	 */
	public ArrayList getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long headerEntityID, boolean aggregatePrepayment, int fetchFSC, Language customerLanguage, boolean includeImageCareRent, boolean getOnlyGarments) throws ServerArchipelException;

	public ArrayList getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long headerEntityID, boolean aggregatePrepayment, int fetchFSC, Language customerLanguage, boolean includeImageCareRent) throws ServerArchipelException;

	public ArrayList getAllInvoiceLinesForStralforsExportCostReport(long invoiceHeaderID, long headerEntityID, Language customerLanguage) throws ServerArchipelException;

	public ArrayList getCummulatedInvoiceLineInfo(long fatherInvoiceLineID, Date billingDate) throws ServerArchipelException;

	public ArrayList getCollectionSimple(SelectionCriteria selCriteria) throws ServerArchipelException;

	/**
	 * The VAT percentage is passed in as a double rather than looked up. As with
	 * updateAmountForTaxInvoiceLine, the second overload appends consinvplant.
	 */
	public long updateAmountForStatesTaxInvoiceLine(InvoiceLineVarious ivlVarious, double vatTaxPercentige) throws ServerArchipelException;

	public long updateAmountForStatesTaxInvoiceLine(InvoiceLineVarious ivlVarious, double vatTaxPercentige, int consinvplant) throws ServerArchipelException;

	public void createInvoiceLineDetail(InvoiceLine invLine, ArrayList lines) throws ServerArchipelException;

	public double getTotalInvoiceAmount(long invoiceHeaderID) throws ServerArchipelException;
	
	public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Date dateFrom, Date dateTo, long acsryPlanPerCustomerID, long wrInvPlanID, long CustomerDefaulterID, long acsryID) throws ServerArchipelException;

	public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invHeader) throws ServerArchipelException;
	
	/**
	 * Both arguments are long ids of different kinds, a header to update and a cost center, so
	 * their order must be kept.
	 */
	public void updateCostCenterInvLines(long invoiceHeaderIDtoByUpdated, long costcenterIDfromCreditInfoInHeader) throws ServerArchipelException;

	public String getInvoiceLineSubTypeDescription(long id_invoiceln) throws ServerArchipelException;
	
	/**
	 * Original and credit line ids are both long, so passing them in the wrong order compiles but
	 * swaps the roles.
	 */
	public void updateCreditInvoiceLine(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException;

    public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(long idInvoiceLine) throws ServerArchipelException;

    public boolean isInvoiceLineCredited(long idInvoiceLine) throws ServerArchipelException;

	public void createCostReportExtraInfo(long invoiceHeaderID, ArrayList lines) throws ServerArchipelException;
	public ArrayList getCostReportExtraInfoLines(long invoiceHeaderID) throws ServerArchipelException;

	public ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria selCriteria) throws ServerArchipelException;
	
	public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria selCriteria) throws ServerArchipelException;

    /**
     * The argument order is list first, then header id, which is the reverse of the create methods
     * above.
     */
    public void updateInvoiceLineExcessAmount(ArrayList excessAmountList, long invoiceHeaderID) throws ServerArchipelException;
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ifcusnvestid_d_invoiceln) throws ServerArchipelException;

	public ArrayList getWearerInventoriesToCreditLossChargeLine(long lossChargeInvoiceLineID, long costCenterID, long invoiceID) throws ServerArchipelException;
	
	public void createInvoiceLineClientRents(long invoiceHeaderID, ArrayList lines) throws ServerArchipelException;
	
	public void createInvoiceLineActivitiesPerProcBU(long invoiceHeaderID, ArrayList lines) throws ServerArchipelException;

    public int getDeliveredQtyForSoilTicketLine(long soilTicketLineID) throws ServerArchipelException;

    public void removeAllInvoiceLineAdjustments(long creditedInvoiceLineID) throws ServerArchipelException;

	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceLineID, long plistpercustom_invln, long wearerinventory_d_invoiceln, long ifcusnvestid_d_invoiceln, int type) throws ServerArchipelException;

	/**
	 * Eight inputs, four of them long ids in a row. isFirstPeriodFlag marks the first billing
	 * period, and the date pair bounds the count.
	 */
	public int getBilledAmountReplacementGenerated(long plpc, long plantID_d_invoiceln, long wearerinventory_d_invoiceln, long ifcusnvestid_d_invoiceln, int lineTypeReplacement, Date dateFrom, Date dateTo, boolean isFirstPeriodFlag) throws ServerArchipelException;

	public Date getLastInvoicedBillingDateForPLPC(long idInvoiceHeader, long plpcId, long CustomerDefaulterID, long WearerInventoryID) throws ServerArchipelException;

	public boolean existsInvoiceLineForContractPOCustomer(long contractPoId, long customerID) throws ServerArchipelException;

	public double getSumInvoiceLineAmountWithoutPO(long idInvoiceHeader) throws ServerArchipelException;

	public boolean existsInvoiceLineWithoutContractPO(long idInvoiceHeader, long id_contract_po) throws ServerArchipelException;

	public boolean hasSpecialChargeLinePercForLoss(long idInvoiceHeader) throws ServerArchipelException;
	
	public long getWearerInventoryIdForInvoiceLine(long idInvoiceLine) throws ServerArchipelException;

	public void createInvoiceLineCurrency(long invoiceID, ArrayList currencyLines) throws ServerArchipelException;
	
	public void createInvoiceLineVariousCurrency(long fatherInvoiceLineId, ArrayList currencyLines) throws ServerArchipelException;

	/**
	 * The HU tax exports return typed List<DTOInvoiceLineRequest> and take a language as a long
	 * id, unlike the Rotaform exports. The credited variant needs both the credit header and the
	 * credited header.
	 */
	public List<DTOInvoiceLineRequest> getAllLinesForConsolidatedHUTaxExport(long invoiceHeaderID, long languageID) throws ServerArchipelException;

	public List<DTOInvoiceLineRequest> getAllLinesForRegularInvoicesHUTaxExport(long invoiceHeaderID, long languageID) throws ServerArchipelException;
	
	public List<DTOInvoiceLineRequest> getAllLinesForCreditedInvoicesHUTaxExport(long invoiceHeaderID, long creditedInvoiceHeaderID, long languageID) throws ServerArchipelException;

	public double getInvoiceAmountForPO(long contractPOId, long fatherInvoiceID) throws ServerArchipelException;


	/**
	 * Old and new contract PO ids are both long and come before the header id, so keep their
	 * order.
	 */
	public void changeContractPO(long contractPOIDOld, long contractPOIDNEW, long invoiceHeaderID) throws ServerArchipelException;

	public String getInvoiceLinesAndDescriptionConnectedToCPO(long contractPOID, long invoiceID) throws ServerArchipelException;

	public double getAmountOfInvoiceLinesWithNoAttachedPO(long fatherInvoiceLineID) throws ServerArchipelException;

	public List<DTOInvoiceVATSummary> getAllTaxLinesforHUTaxExport(long invoiceHeaderID) throws ServerArchipelException;

	public boolean existsReplacementInvoicedForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Takes an int type and only the siRevenue group table, unlike the
	 * updateTurnoverGroupForInvoiceLine overloads that receive all tables.
	 */
	public void determineTurnoverGroupForInvoiceLine(InvoiceLine invLine, int type, TurnoverGroup[] siRevenueTurnoverGroups) throws ServerArchipelException;

	/**
	 * Only a lower date bound is passed. addWnvBefore is a separate boolean switch on the count,
	 * and the total is returned as an int.
	 */
	public int sumOfDeliveredQtysForGarmentWash(long plistpercus_invline, long wearerinventory_invline, long ifcusnvestid_invline, long wearer_invline, Date dateFrom, boolean addWnvBefore) throws ServerArchipelException;

	public void removeCreditInvoiceLineIDFromOriginalLines(long fatherInvoiceLineId) throws ServerArchipelException;
	
}
