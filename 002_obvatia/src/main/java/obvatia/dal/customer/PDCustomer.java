package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientBillingInfo;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.DbUtils;
import obvatia.exceptions.NoDataFoundException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.stream.Collectors;
import obvatia.bl.customer.MasterAccount;
import java.sql.SQLException;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerStockChargeInfo;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.WarningException;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.States;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.VisitingMonth;
import obvatia.callback.CallbackObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dto.customer.DTOPayByCustomer;
import obvatia.bl.customer.Cluster;
import obvatia.util.ABSCripto;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import java.sql.SQLIntegrityConstraintViolationException;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.util.Calendar;
import java.util.HashMap;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.dto.DTONumber;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.pwb.Client;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.la.LACustomerDTO;
import obvatia.dto.ga.GACustomerDTO;
import java.util.List;
import obvatia.bl.garment.MobileDevice;
import obvatia.dto.DTONumber2;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.customer.DTOCustomerInfo;

/**
 * Persistence delegate for Customer records and their child rows; the IPD fields hold the
 * delegates that handle each related table.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private static final int LINEN_TYPE = 1; // type 1 means linen products
    private static final int GARMENT_TYPE = 2; // type 2 means garment products
    private static final int PWB_TYPE = 5; // type 5 means pwb products
    private static final int REP_RES_LOSS = 7;
    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every caller of the
     * repository bean, so concurrent formatting must not use it unsynchronised. The pattern uses
     * hh, a 12-hour clock with no AM/PM marker, so 13:05 and 01:05 format to the same text.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");

    protected final String TABLE_FIELDS_INI;

    /**
     * Returns the delivery days of one customer for one merchandise type (LINEN_TYPE, GARMENT_TYPE
     * or PWB_TYPE); the column name is spelled TYPEOFMERCHADISE in the table.
     */
    private static final String LOAD_DELIVERYDAYS = "select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP " +
            "from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ";

    /**
     * getParams(6) supplies the placeholders for the six listed columns; the count must change
     * whenever a column is added or removed.
     */
    private static final String ADD_DELIVERYDAY = "insert into CUSTOMERDELIVERYDAY(  CUSTOMER_ID," +
            "DAY_ID,TYPEOFMERCHADISE,DELIVERYTYPE,SYSTEMUSER_ID,TIMESTAMP)  values (" + getParams(6) + ") ";

    /**
     * Deletes every delivery day of one customer and merchandise type, so the set can be written
     * again with ADD_DELIVERYDAY.
     */
    private static final String REMOVEALL_DELIVERYDAYS = "delete from CUSTOMERDELIVERYDAY  where CUSTOMER_ID=? " +
            "and TYPEOFMERCHADISE=? ";

    private static final String LOAD_CUSTOMER_LINK = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER," +
            "SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK " +
            "where CUSTOMER_LINK_ID = ?";

    private static final String LOAD_CUSTOMER_SHORTINFO = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n" +
            "       c.systemuser_id, c.timestamp, c.active, c.dateInactive, c.dateactive\n" +
            "  from customer c where c.customer_id = ? ";

    private HelperService helperService;

    private IPDBusinessUnit pdBusinessUnit;
    private IPDCurrency pdCurrency;
    private IPDAddress pdAddress;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDCustomerEnvInfo pdCustomerEnvInfo;
    private IPDContactPerson pdContactPerson;
    private IPDCostCenter pdCostCenter;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDClientBillingInfo pdClientBillingInfo;
    private IPDDeliveryTerm pdDeliveryTerm;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDDialogFlexFields pdDialogFlexFields;
    private IPDSizeDefinition pdSizeDefinition;

    private static final String CREATELINK = "insert into customer_link ( " +
            "\t\tcustomer_link_id, " +
            "\t\tcustomer_id, " +
            "\t\tcustomernumber, " +
            "\t\tname, " +
            "\t\tlegacycustomernumber, " +
            "\t\tlanguagecode, " +
            "\t\tsystemuser_id, " +
            "\t\ttimestamp) " +
            "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * The language code is not passed in; it is read from the customer's language_id, so the same
     * customer id is bound twice, once in the subselect and once in the where clause.
     */
    private static final String STORELINK = "update customer_link set customernumber = ? , name = ? , " +
            "\t\tlanguagecode = (select l.code from customer c, languages l                    " +
            "where c.language_id = l.language_id and                           " +
            "c.customer_id = ?), " +
            "\t\tlegacycustomernumber = ?," +
            "    systemuser_id = ?, timestamp = ? where customer_id = ? ";

    /**
     * The order of the assignments below matters: TABLE_FIELDS_NOTLOADED comes first, then
     * TABLE_FIELDS, then LOAD and TABLE_FIELDS_INI, because each of these reads the fields
     * assigned before it.
     */
    public PDCustomer(){
    // The column list and getParams(249) must stay equal in count, because each column needs
    // exactly one placeholder. When a column is added or removed here, the argument to getParams
    // has to change with it, and so does the code that binds the insert values in this same order.
    // A mismatch only fails when the statement runs, not when it compiles. CUSTOMER_ID is the
    // first column, so the key is bound as the first parameter.
    CREATE = new StringBuilder("insert into CUSTOMER (customer_id, customernumber, name, phoneno, legalname, faxno " +
"	, email, dateactive, dateinactive, active, remark, siccode " +
"	, searchname, legacycustomernumber, occupancyfromstockcount, debtor_id, defaultbusinessunit_id, masteraccount_id " +
"	, masteraccount, marketsegment_id, salesarea_id, currency_id, country_id, language_id " +
"	, visitaddress_id, mailaddress_id, communicationmethod_id, soilcount, deliverynotelayout_id, consignmentnotelayout_id " +
"	, consignmentnotelevel, internetordering, importoccupancyhht, returnlinen, returngarments, codegarmentsuniquely " +
"	, daysnoprepcharge, chargerepairs, garmentrentspecification, swingsuitdelivery, usesgarmentdispenser, lockermanagement " +
"	, firstdaysgrade_id, daysspecialgrade, firstissuegrade_id, qualitygrade_id, serviceteam_id, standardqtydefinition " +
"	, correctshortages, correctoverdeliveries, invoicelayout_id, invoicecopies, minimuminvoiceamount, taxable " +
"	, paymentmethod, paymenttype, states_id, countytaxauthority_id, citytaxauthority_id, systemuser_id " +
"	, timestamp, customermarkinggarment, invoicefrequency_id, codelabellayout_id " +
"	, namelabellayout_id, allowprepchargepertemplate, emblemspecification, allownegativestockcount, outscansort, chargewashfirstissue " +
"	, allowautomaticsales, customerrelated, chargeresidualvalue, rentperiod, splitinvoices " +
"	, vatnumber, chain_id, garmentinsurance, invoiceaddress_id, ilnnumber, usesbundles " +
"	, extraname1, extraname2, scansondeliverynote, associationtype " +
"	, directinvdeliveries, directinvcleanweights, directinvsoilweights, directinvminimumamount, usecoverpage, bulkpacking " +
"	, ownedcontainer, edimethod, delnoteforbulkputupitems, insurancepricetype,passerbycustomer,misturnoversegment_id  " +
", depositstockallowed,seasonautoflagallowed,signaturerequired, weeklyMinInvAmount, outscanconfirmwearerchng, flatratedtypecharge, inscanbasedforecast, loadingprogram, directinvsalesnotes, deliverynotewithprices  " +
", autoloadpacking,chargeprecharges,chargerestockingfee,chargestockcharge,plantdepartment_id,chargelosscharge,nationalaccount_id, alternatesorting " +
", inheritmapricelist,restrictonmaproducts, LOSTDATE, CONTRACTWEEKSLEFT, LOSTREVENUEAMOUNT, chargerepaircog, completnesscheckcontainer, allocationmethod" +
", cogallowedonlyplpc , standardsbasedon, COCNUMBER, PNNUMBER, SERVICEEMPLOYEE_ID, COMMONCUSTOMER_ID, BONUSAGREEMENT, ACQUISIONCODE_ID, CUSTOMERRANKING_ID, TDCCode, SENDINVOICETO, USEWEARERGARMENTSBUDGET, exportDateFin" +
",allowothercontracts, allowotherpricelists, masteraccountrelation " +
", priceconcerncode, invoicecouplingcode, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, customertype, orderingstockroom_id " +
", soldtocustomer, billtocustomer, mininvamounttobereached, splitinvoicesperactivity  " +
", contractperiod, prolongationperiod, canceladvanceperiod, taxexemptcode, contractusage, salesemployee1_id, salesemployee2_id, variableservices" +
", exportdelnoteinfo , csvFileSeparator, chargeservicecosts, labelcolor, crmcustomernumber, printtaxonappendix, mininvoicepersplitgroup, internalbusinessunit_id, phaseddeliverywo, phaseddeliverysalesnote	" +
", defaultinvoicebusinessunit_id, consignmentcontactperson_id, consignmentnotetoemail, linenOrderingMethod, CHARGELOSSFORPOOLITEMS, inoutscanconfirmdeptchange, directinvallservices " +
", internalcalcpercentagelog, internalcalcpercentagecog, printloadoptimizerdocument, deliveryterm_id, informpriceupdate, allowpartialinvoicing, cleanReturnFreeOfCharge, siccode_id" +
", mainordercutoffdate , mainorderexpecteddeliverydate, routeassistantonsitesoilscan, targetaccount, maincustomertype, sortcustomer_id, scrutinyexcludecheckbags, scrutinyexcludecheckdv" +
",  taxexemptcertificatedocument, taxexemptcertificatereceived, encryptedId, notchargeoutstandingloans " +
", garmentbatchsorting, boxdeliverydocument, allowchargereturnrent, returnrentweeks, allowchargeminrent, minrentweeks, chargelossuniquepooldays, lossgracescheme_id, CUSTOMER.LOSSCHARGETRIGGER " +
",cgpSortDefinition, cgpSeal, cgpContainer, preWashForGarments, bonuspaidto " +
", bonuscustomer_id, bonuspayable, bonus, bonusinterval, bonusremark, othercustomer_id, secondlanguage_id, insurancestartdate, invwearerbreakdown" +
", ediinfo_id, edivalue1, edivalue2, edivalue3, edivalue4, depreciationlosscharge" +
", receivefromlaundryscan, sendtolaundryscan, repairspecificationoninvoice, porequired  " +
", showreasoncodeoutscan, suppresscoldelnotelinen, allowrecalcplanneddata, salesorderdiscount" +
", chargeamortizeduniqueitems, subcontractor, competitor_id, CNTUsageReportToEmail, CNTUsageReportContactPerson_ID, linenReduceFactor" +
", contractcoefficient, usecontractcoefficient, returnsamecontainer, ownbatch  " +
", usespecificinvoicecurrency, invoicecurrency_id, customgarmentcharge, useprodsizesurchargepricing, LOSSCHARGESTARTDATE" +
", STACKCHECKMIXEDPRODUCTS, autosoilpercentage, galaxieincinlosspoolws " +
	") values (").append(getParams(249)).append(")").toString();  
    // TABLE_FIELDS_NOTLOADED holds two column groups that are spliced into TABLE_FIELDS below:
    // index 0 holds customer columns and index 1 holds master account columns read through the
    // "ma" alias. It must be assigned before TABLE_FIELDS is built, because that concatenation
    // reads both entries. A group must keep its leading comma, because it is inserted between two
    // column lists.
    TABLE_FIELDS_NOTLOADED = new String[] {", c.TAXEXEMPTCODE, c.contractusage, c.salesemployee1_id," +
                                           "c.salesemployee2_id, c.variableservices ", 
                                           " , ma.allowothercontracts, ma.allowotherpricelists, ma.masteraccountrelation, ma.ASSOCIATIONTYPE  "
    };    
    // TABLE_FIELDS is the select list shared by LOAD and TABLE_FIELDS_INI. Its column order
    // differs from CREATE and STORE, for example SYSTEMUSER_ID and TIMESTAMP sit after CHAIN_ID
    // here. Anything that reads result columns by position has to follow this order, not the
    // insert order. The list has no CUSTOMER_ID or SICCODE_ID, so those values are not returned by
    // a load.
    TABLE_FIELDS = new StringBuilder(" c.CUSTOMERNUMBER, c.NAME, c.PHONENO, c.LEGALNAME, c.FAXNO,c.EMAIL, c.DATEACTIVE, c.DATEINACTIVE, c.ACTIVE, c.REMARK, c.SICCODE," +
"c.SEARCHNAME, c.LEGACYCUSTOMERNUMBER, c.OCCUPANCYFROMSTOCKCOUNT, c.DEBTOR_ID, c.DEFAULTBUSINESSUNIT_ID, c.MASTERACCOUNT_ID," +
"c.MASTERACCOUNT, c.MARKETSEGMENT_ID, c.SALESAREA_ID, c.CURRENCY_ID, c.COUNTRY_ID, c.LANGUAGE_ID," +
"c.VISITADDRESS_ID, c.MAILADDRESS_ID, c.COMMUNICATIONMETHOD_ID, c.SOILCOUNT, c.DELIVERYNOTELAYOUT_ID, c.CONSIGNMENTNOTELAYOUT_ID," +
"c.consignmentnotelevel, c.INTERNETORDERING, c.IMPORTOCCUPANCYHHT, c.RETURNLINEN, c.RETURNGARMENTS, c.CODEGARMENTSUNIQUELY," +
"c.DAYSNOPREPCHARGE, c.CHARGEREPAIRS, c.GARMENTRENTSPECIFICATION, c.SWINGSUITDELIVERY, c.USESGARMENTDISPENSER, c.LOCKERMANAGEMENT," +
"c.FIRSTDAYSGRADE_ID, c.DAYSSPECIALGRADE, c.FIRSTISSUEGRADE_ID, c.QUALITYGRADE_ID, c.SERVICETEAM_ID, c.STANDARDQTYDEFINITION," +
"c.CORRECTSHORTAGES, c.CORRECTOVERDELIVERIES, c.INVOICELAYOUT_ID, c.INVOICECOPIES, c.MINIMUMINVOICEAMOUNT, c.TAXABLE," +
"c.PAYMENTMETHOD, c.PAYMENTTYPE, c.STATES_ID, c.COUNTYTAXAUTHORITY_ID, c.CITYTAXAUTHORITY_ID, c.CUSTOMERMARKINGGARMENT, c.INVOICEFREQUENCY_ID," +
"c.CODELABELLAYOUT_ID, c.NAMELABELLAYOUT_ID, c.ALLOWPREPCHARGEPERTEMPLATE, c.EMBLEMSPECIFICATION, c.ALLOWNEGATIVESTOCKCOUNT, c.OUTSCANSORT, c.CHARGEWASHFIRSTISSUE," +
"c.ALLOWAUTOMATICSALES, c.CUSTOMERRELATED, c.CHARGERESIDUALVALUE, c.RENTPERIOD, c.SPLITINVOICES," + 
"c.VATNUMBER, c.CHAIN_ID, c.SYSTEMUSER_ID, c.TIMESTAMP, c.GARMENTINSURANCE, c.INVOICEADDRESS_ID, c.ILNNUMBER, c.USESBUNDLES," +
"c.EXTRANAME1, c.EXTRANAME2, c.SCANSONDELIVERYNOTE, c.ASSOCIATIONTYPE," +
"c.DIRECTINVDELIVERIES, c.DIRECTINVCLEANWEIGHTS, c.DIRECTINVSOILWEIGHTS, c.DIRECTINVMINIMUMAMOUNT, c.USECOVERPAGE, c.BULKPACKING," +
"c.OWNEDCONTAINER, c.EDIMETHOD, c.delnoteforbulkputupitems, c.insurancepricetype, c.passerbycustomer, c.misturnoversegment_id," +
"c.depositstockallowed, c.seasonautoflagallowed, c.signaturerequired, c.weeklyMinInvAmount, c.outscanconfirmwearerchng, c.flatratedtypecharge, c.inscanbasedforecast, c.loadingprogram," +
"c.directinvsalesnotes, c.deliverynotewithprices, c.autoloadpacking, c.chargeprecharges, c.chargerestockingfee, c.chargestockcharge," +
"c.plantdepartment_id, c.chargelosscharge, c.nationalaccount_id, c.alternatesorting, c.inheritmapricelist, c.restrictonmaproducts," +
"c.LOSTDATE, c.CONTRACTWEEKSLEFT, c.LOSTREVENUEAMOUNT, c.chargerepaircog, c.completnesscheckcontainer, c.allocationmethod, c.cogallowedonlyplpc, c.standardsbasedon " +
", c.COCNUMBER, c.PNNUMBER, c.SERVICEEMPLOYEE_ID, c.COMMONCUSTOMER_ID, c.BONUSAGREEMENT, c.ACQUISIONCODE_ID, c.CUSTOMERRANKING_ID, c.TDCCode, c.SENDINVOICETO, c.USEWEARERGARMENTSBUDGET, c.exportDateFin" +
", c.allowothercontracts, c.allowotherpricelists, c.masteraccountrelation, c.crmcustomernumber, c.printtaxonappendix, c.internalbusinessunit_id, c.consignmentcontactperson_id, c.consignmentnotetoemail, c.linenOrderingMethod, c.CHARGELOSSFORPOOLITEMS" +
", c.internalcalcpercentagelog, c.internalcalcpercentagecog, c.printLoadOptimizerDocument, c.deliveryterm_id, c.informpriceupdate, c.allowpartialinvoicing, c.cleanReturnFreeOfCharge" +
", c.scrutinyexcludecheckbags, c.scrutinyexcludecheckdv, c.NOTCHARGEOUTSTANDINGLOANS, c.insurancestartdate, c.invwearerbreakdown, c.salesorderdiscount, c.CNTUsageReportToEmail, c.CNTUsageReportContactPerson_ID  " +
TABLE_FIELDS_NOTLOADED[1] + ",c.priceconcerncode, c.invoicecouplingcode, c.SUPPRESSPRINTDELNOTE, c.SUPPRESSPRINTDELNOTEBATCH, c.customertype, c.orderingstockroom_id, " +
"c.soldtocustomer, c.billtocustomer, c.mininvamounttobereached, c.splitinvoicesperactivity, " +
"c.contractperiod, c.prolongationperiod, c.canceladvanceperiod " +
TABLE_FIELDS_NOTLOADED[0] + ", c.exportdelnoteinfo, c.csvfileseparator, c.chargeservicecosts, c.labelcolor, c.mininvoicepersplitgroup, c.phaseddeliverywo, c.phaseddeliverysalesnote" +
", c.defaultinvoicebusinessunit_id, c.inoutscanconfirmdeptchange, c.directinvallservices,  c.mainordercutoffdate, c.mainorderexpecteddeliverydate" +
", c.routeassistantonsitesoilscan, c.targetaccount, c.maincustomertype, c.sortcustomer_id, c.taxexemptcertificatedocument, c.taxexemptcertificatereceived, c.encryptedId, c.garmentbatchsorting" +
", c.boxdeliverydocument, c.allowchargereturnrent, c.returnrentweeks, c.allowchargeminrent, c.minrentweeks, c.chargelossuniquepooldays, c.lossgracescheme_id, c.LOSSCHARGETRIGGER" +
", c.cgpSortDefinition, c.cgpSeal, c.cgpContainer, c.preWashForGarments, c.bonuspaidto, c.bonuscustomer_id, c.bonuspayable, c.bonus, c.bonusinterval, c.bonusremark, c.othercustomer_id, c.secondlanguage_id, c.ediinfo_id, c.edivalue1, c.edivalue2, c.edivalue3, c.edivalue4, c.depreciationlosscharge, c.receivefromlaundryscan, c.sendtolaundryscan, c.repairspecificationoninvoice, c.porequired " +
", c.showreasoncodeoutscan, c.suppresscoldelnotelinen, c.allowrecalcplanneddata, c.chargeamortizeduniqueitems, c.subcontractor, c.competitor_id, c.linenReduceFactor" +
",c.contractcoefficient, c.usecontractcoefficient, c.returnsamecontainer, c.ownbatch, c.usespecificinvoicecurrency, c.invoicecurrency_id " +
", c.customgarmentcharge, c.useprodsizesurchargepricing, c.LOSSCHARGESTARTDATE , c.STACKCHECKMIXEDPRODUCTS, c.autosoilpercentage, c.galaxieincinlosspoolws ").toString();
    // The join on c.masteraccount_id = ma.customer_id requires the master account row to exist. If
    // masteraccount_id is null or points at a missing row, the load returns no row for that
    // customer. The "ma" alias is only referenced through TABLE_FIELDS_NOTLOADED[1], so the list
    // and this from clause have to change together.
    LOAD = new StringBuilder("select  ").append(TABLE_FIELDS).append(" from CUSTOMER c, CUSTOMER ma ") 
.append(" where c.CUSTOMER_ID = ? and c.masteraccount_id = ma.customer_id").toString();

    
    // The SET list has one placeholder per column and a final placeholder for CUSTOMER_ID in the
    // where clause. The binding code has to supply the column values in exactly this order and
    // then the key last. The order matches CREATE without its leading customer_id only in parts,
    // for example SYSTEMUSER_ID and TIMESTAMP are placed after CHAIN_ID here. So the insert
    // binding order cannot be reused unchanged for an update.
    STORE = "update CUSTOMER set CUSTOMERNUMBER = ?,NAME = ?," +
"PHONENO = ?,LEGALNAME = ?,FAXNO = ?,EMAIL = ?,DATEACTIVE = ?,DATEINACTIVE = ?," +
"ACTIVE = ?, REMARK = ?,SICCODE = ?,SEARCHNAME = ?,LEGACYCUSTOMERNUMBER = ?," +
"OCCUPANCYFROMSTOCKCOUNT = ?,DEBTOR_ID = ?,DEFAULTBUSINESSUNIT_ID = ?,MASTERACCOUNT_ID = ?,MASTERACCOUNT=?,MARKETSEGMENT_ID=?,SALESAREA_ID = ?," +
"CURRENCY_ID = ?,COUNTRY_ID = ?,LANGUAGE_ID = ?,VISITADDRESS_ID = ?,MAILADDRESS_ID = ?,COMMUNICATIONMETHOD_ID = ?," +
"SOILCOUNT=?,DELIVERYNOTELAYOUT_ID=?,CONSIGNMENTNOTELAYOUT_ID=?,consignmentnotelevel=?,INTERNETORDERING=?,IMPORTOCCUPANCYHHT=?,"+
"RETURNLINEN=?,RETURNGARMENTS=?,CODEGARMENTSUNIQUELY=?,DAYSNOPREPCHARGE=?,CHARGEREPAIRS=?," +
"GARMENTRENTSPECIFICATION=?,SWINGSUITDELIVERY=?,USESGARMENTDISPENSER=?,LOCKERMANAGEMENT=?," +
"FIRSTDAYSGRADE_ID=?,DAYSSPECIALGRADE=?,FIRSTISSUEGRADE_ID=?,QUALITYGRADE_ID=?,SERVICETEAM_ID=?,STANDARDQTYDEFINITION=?,"+
"CORRECTSHORTAGES=?,CORRECTOVERDELIVERIES=?,INVOICELAYOUT_ID=?,INVOICECOPIES=?," +
"MINIMUMINVOICEAMOUNT=?,TAXABLE=?,PAYMENTMETHOD=?,PAYMENTTYPE=?,STATES_ID=?," +
"COUNTYTAXAUTHORITY_ID=?,CITYTAXAUTHORITY_ID=?,CUSTOMERMARKINGGARMENT=?,INVOICEFREQUENCY_ID=?," +
"CODELABELLAYOUT_ID=?,NAMELABELLAYOUT_ID=?,ALLOWPREPCHARGEPERTEMPLATE=?,EMBLEMSPECIFICATION=?,ALLOWNEGATIVESTOCKCOUNT=?,OUTSCANSORT=?,CHARGEWASHFIRSTISSUE=?," +
"ALLOWAUTOMATICSALES=?,CUSTOMERRELATED=?,CHARGERESIDUALVALUE=?,RENTPERIOD=?,SPLITINVOICES=?," + 
"VATNUMBER=?,CHAIN_ID=?,SYSTEMUSER_ID=?,TIMESTAMP=?,GARMENTINSURANCE=?,INVOICEADDRESS_ID=?,ILNNUMBER=?,USESBUNDLES=?," +
"EXTRANAME1=?,EXTRANAME2=?,SCANSONDELIVERYNOTE=?,ASSOCIATIONTYPE=?," +
"DIRECTINVDELIVERIES=?,DIRECTINVCLEANWEIGHTS=?,DIRECTINVSOILWEIGHTS=?,DIRECTINVMINIMUMAMOUNT=?,USECOVERPAGE=?," +
"BULKPACKING=?,OWNEDCONTAINER=?,EDIMETHOD=?,delnoteforbulkputupitems=?," +
"insurancepricetype = ?,passerbycustomer = ?, misturnoversegment_id = ?," +
"depositstockallowed = ?,seasonautoflagallowed = ?, signaturerequired = ?, weeklyMinInvAmount = ?, outscanconfirmwearerchng = ?, flatratedtypecharge = ?, inscanbasedforecast  = ?, loadingprogram = ?, directinvsalesnotes = ?, deliverynotewithprices = ?, autoloadpacking = ?" +
",chargeprecharges = ?,chargerestockingfee = ?,chargestockcharge = ?, plantdepartment_id = ?, chargelosscharge = ?, nationalaccount_id = ?, alternatesorting = ?, inheritmapricelist = ?, restrictonmaproducts = ?," +
" LOSTDATE = ?, CONTRACTWEEKSLEFT = ?, LOSTREVENUEAMOUNT = ?, chargerepaircog = ?, completnesscheckcontainer = ?, allocationmethod = ?, cogallowedonlyplpc = ?, standardsbasedon = ?, COCNUMBER = ?, PNNUMBER = ?, SERVICEEMPLOYEE_ID = ?" +
", COMMONCUSTOMER_ID = ?, BONUSAGREEMENT = ?, ACQUISIONCODE_ID = ?, CUSTOMERRANKING_ID = ?, TDCCode = ?, SENDINVOICETO = ?, USEWEARERGARMENTSBUDGET = ?, exportDateFin = ? ,allowothercontracts = ?, allowotherpricelists = ?, masteraccountrelation = ?, priceconcerncode = ?" +
",  invoicecouplingcode = ?, SUPPRESSPRINTDELNOTE = ?, SUPPRESSPRINTDELNOTEBATCH = ? , customertype = ?, orderingstockroom_id = ?, SOLDTOCUSTOMER = ?, BILLTOCUSTOMER = ?, mininvamounttobereached = ?, splitinvoicesperactivity = ?" +
", contractperiod = ?, prolongationperiod = ?, canceladvanceperiod = ?, TAXEXEMPTCODE=?, contractusage = ?, salesemployee1_id = ?, salesemployee2_id = ?, variableservices = ?, exportdelnoteinfo = ?, csvFileSeparator = ?, chargeservicecosts = ?" +
" , labelcolor = ?, crmcustomernumber = ?, printtaxonappendix = ?, mininvoicepersplitgroup = ?, internalbusinessunit_id = ?, phaseddeliverywo = ?, phaseddeliverysalesnote = ?" +
", DEFAULTINVOICEBUSINESSUNIT_ID = ?, consignmentcontactperson_id = ?, consignmentnotetoemail = ? , linenOrderingMethod = ?, CHARGELOSSFORPOOLITEMS = ?, inoutscanconfirmdeptchange = ? , directinvallservices = ?" +
", internalcalcpercentagelog = ?, internalcalcpercentagecog =? , printloadoptimizerdocument = ?, deliveryterm_id = ?, informpriceupdate = ?, allowpartialinvoicing = ?, cleanReturnFreeOfCharge = ?, siccode_id = ?" +
",mainordercutoffdate = ?, mainorderexpecteddeliverydate = ?, routeassistantonsitesoilscan = ?, targetaccount = ?, maincustomertype = ?, sortcustomer_id = ?, scrutinyexcludecheckbags = ?, scrutinyexcludecheckdv = ?" +
", taxexemptcertificatedocument = ?, taxexemptcertificatereceived = ?, encryptedId = ?, NOTCHARGEOUTSTANDINGLOANS = ?, garmentbatchsorting = ?, boxdeliverydocument = ?, allowchargereturnrent = ?, returnrentweeks = ?, allowchargeminrent = ?, minrentweeks = ?" +
", chargelossuniquepooldays = ?, lossgracescheme_id = ?, CUSTOMER.LOSSCHARGETRIGGER = ?" +
",cgpSortDefinition = ?, cgpSeal = ?, cgpContainer = ?, preWashForGarments = ?, bonuspaidto = ?" +
", bonuscustomer_id = ?, bonuspayable = ?, bonus = ?, bonusinterval = ?, bonusremark = ?, othercustomer_id = ?, secondlanguage_id = ?, insurancestartdate = ?, invwearerbreakdown = ?" +
", ediinfo_id = ?, edivalue1 = ?, edivalue2 = ?, edivalue3 = ?, edivalue4 = ? , depreciationlosscharge = ?" +
", receivefromlaundryscan = ?, sendtolaundryscan = ?, repairspecificationoninvoice = ?, porequired = ?" +
", showreasoncodeoutscan = ? , suppresscoldelnotelinen = ?, allowrecalcplanneddata = ?, salesorderdiscount = ?" +
", chargeamortizeduniqueitems = ?, subcontractor = ?, competitor_id = ?, CNTUsageReportToEmail = ?, CNTUsageReportContactPerson_ID = ?" +
", linenReduceFactor = ? " +
", contractcoefficient = ?, usecontractcoefficient = ?, returnsamecontainer = ?, ownbatch = ?" +
", usespecificinvoicecurrency = ?, invoicecurrency_id = ?" +
", customgarmentcharge = ?, useprodsizesurchargepricing = ?, LOSSCHARGESTARTDATE = ?" +
",  STACKCHECKMIXEDPRODUCTS = ?, autosoilpercentage = ?, galaxieincinlosspoolws = ? "
+ " where CUSTOMER_ID = ? ";
    
    // The delete removes only the CUSTOMER row with the given key.
    REMOVE = "delete from CUSTOMER where customer_id = ? ";
    
    // "for update" locks the row until the surrounding transaction ends. That holds other writers
    // off while systemuser_id and timestamp are read, and these two values are the last-change
    // information that the lock reads. Without an open transaction, the lock is released as soon
    // as the statement completes.
    LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from CUSTOMER where customer_id = ? " + " for update";
    
        // This is the select list without a from or where clause, so a caller must append its own
        // from clause that defines both the "c" and "ma" aliases. The "ma" alias is needed because
        // TABLE_FIELDS contains ma columns. It is built last because it depends on TABLE_FIELDS
        // having been assigned first.
        TABLE_FIELDS_INI = new StringBuilder("select  ").append(TABLE_FIELDS).toString();
    }

	private boolean isAMM() {
		return CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	}
	
	/**
	 * A failure while reading the module list counts as the module being absent, so the create is
	 * not aborted.
	 */
	private boolean hasORS() {
		try {
			return (AppServer.getInstance().hasModule("ORS"));
		}
		catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasEasyCare() {
		 try {
		 	return (AppServer.getInstance().hasModule("EASYCARE"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasOneOffSpecialSizeCharge() {
		 try {
		 	return (AppServer.getInstance().hasModule("ONEOFFSPECIALSIZECHARGE"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasMerchandiseBuyOutCharge() {
		 try {
		 	return (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	private boolean hasContractManagement() {
		 try {
		 	return (AppServer.getInstance().hasModule("CONTRACTMANAGEMENT"));
		 }
		 catch (Exception archipelEx) {
			ExceptionHandlerServer.handleWithLogOnly(archipelEx, archipelEx.getMessage());
			return false;
		}
	}

	/**
	 * Unlike the other module checks, a failure here is thrown to the caller.
	 */
	private boolean hasGuaranteedMinimumDelivery() throws ServerArchipelException {
		 	return (AppServer.getInstance().hasModule("GUARANTEEDMINIMUMDELIVERY"));

		}
	/**
	 * 
	 * Perform chores last second before creating the object 
	 * @param obj the object to be persisted in the DB
	 * @throws ServerArchipelException in case the transaction has to fail
	 */
	@Override
	protected void actionsBeforeCreatePO(Customer obj) throws ServerArchipelException {
		// Called with -1 as the customer id because the customer does not exist yet.
		checkCRMNumber(-1L, obj.getCrmCustomerNumber());
		genericCreate(obj.getMailAddress());
		genericCreate(obj.getVisitAddress());
		if (obj.getInvoiceAddress() == null) {
			obj.setInvoiceAddress(obj.getMailAddress());
		}
		// Runs also when the mail address was just copied in, so a customer with no invoice
		// address persists the mail address object a second time as its invoice address. Skipped
		// only when both are null.
		if (obj.getInvoiceAddress() != null) {
			genericCreate(obj.getInvoiceAddress());
		}

		// Falls back to the first default layout of type "IN"; if none is found or the lookup
		// fails, the delivery note layout is used, which may itself be null.
		if (obj.getInvoiceLayout() == null) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("type", 1, "IN", 9);
			sc.addCondition("defaultlayout", 1, "Y", 9);
			ArrayList layouts = null;
			try {
				layouts = genericGetAll(sc, FormLayout.class);
			} catch (Exception archipelEx) {
				// A failed lookup is only logged so the create still goes ahead with the fallback
				// layout.
				ExceptionHandlerServer.handleWithLogOnly(archipelEx,  "");
			}
			if (layouts != null && layouts.size() != 0) {
				FormLayout fl = (FormLayout)layouts.get(0);
				obj.setInvoiceLayout(fl);
			}
			else {
				obj.setInvoiceLayout(obj.getDeliveryNoteLayout());
			}
		}

	}

    /**
     * Inserts a new row into the CUSTOMER table.
     * 
     * @param stmt Reference to the PreparedStatement object that is used in the insert statement to the database.
     * @param obj Reference to the customer object that needs to be saved.
     * @return ID of the customer object that is saved in the database.
     */
	@Override
    public long create(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        Customer customer = obj;
        long id = 0;
        // The new ID is fetched and stored on the object before any parameter is bound. The
        // self-references for debtor, master account and related customer below read it back
        // through getID().
        id = getTableNextID(Transaction.getConnection(), "CUSTOMER");
        stmt.setLong(1, id);
            obj.setID(id);
    	
        // Parameter 1 is set again with the same value. Both bindings hold the ID fetched above.
        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getNumber());
        stmt.setString(3, customer.getName());
        stmt.setString(4, customer.getPhoneNo());
        stmt.setString(5, customer.getLegalName());
        stmt.setString(6, customer.getFaxNo());
        stmt.setString(7, customer.getEMail());
        stmt.setDate(8, customer.getDateActive());
        stmt.setDate(9, customer.getDateInactive());
        // Booleans are stored as the single characters "Y" and "N" throughout this insert.
        stmt.setString(10, customer.isActive() ? "Y" : "N");
        stmt.setString(11, customer.getRemark());
        stmt.setString(12, customer.getSicCode());
        stmt.setString(13, customer.getSearchName());
        stmt.setString(14, customer.getLegacyCustomerNumber());
        stmt.setString(15, customer.isOccupancyFromStockCount() ? "Y" : "N");

        // The field 'Debtor' has a reference to the same table. A NULL value is not allowed.
        // In case of an own debtor (or no valid debtor), the field 'Debtor' refers to the customer itself.
        long debtorID = -1;
        // An own debtor first gets a placeholder of 1. The check after this if/else replaces it
        // with the customer's own ID, so the column is never NULL.
        if ( customer.isOwnDebtor() == true )
        {
            debtorID = 1;
        }
        else
        {
        	debtorID = customer.getDebtor().getID();
        	// A debtor whose ID is 0 or -1 counts as no debtor. The flag is switched on the
        	// customer object itself, so the caller sees it as its own debtor after the insert.
        	if (customer.getDebtor().getID() == 0 || customer.getDebtor().getID() == -1) {
        		customer.setOwnDebtor(true);
        	}
		}
        if (customer.isOwnDebtor())
        {
        	debtorID = customer.getID();
        }
        stmt.setLong(16, debtorID);

        // The default business unit, market segment, sales area, country, language, addresses,
        // communication method, delivery note layout and invoice layout are bound without null
        // checks. They must be set before create is called.
        stmt.setLong(17, customer.getDefaultBU().getID());


        // The field 'Master Account' has a reference to the same table. A NULL value is not allowed.
        // In case of an own master account (or none), the field 'Master Account' refers to the customer itself.
        long masterAccountID = -1;
        // A missing master account is treated like an own master account. The flag is written back
        // to the object and resolved to the customer's own ID below, because the column must not
        // be NULL.
        if (customer.isOwnMasterAccount()==false && customer.getMasterAccount()!=null)
        {
        	masterAccountID = customer.getMasterAccount().getID();
        }
        else
        {
        	masterAccountID = 1;
        	customer.setOwnMasterAccount(true);
        }
        if (customer.isOwnMasterAccount())
        {
        	masterAccountID = customer.getID();
        }
        stmt.setLong(18, masterAccountID);
        stmt.setInt(19, customer.getUseMasterAccount());

        stmt.setLong(20, customer.getMarketSegment().getID());
        stmt.setLong(21, customer.getSalesArea().getID());
        // Without a currency, the country's default currency is stored on the object before
        // binding. This requires a country even when a currency is set, since the country is bound
        // later as well.
        if (customer.getCurrency() == null) {
			customer.setCurrency(customer.getCountry().getDefaultCurrency());
		}
        stmt.setLong(22, customer.getCurrency().getID());
        stmt.setLong(23, customer.getCountry().getID());
        stmt.setLong(24, customer.getLanguage().getID());
        stmt.setLong(25, customer.getVisitAddress().getID());
        stmt.setLong(26, customer.getMailAddress().getID());

        stmt.setLong(27, customer.getCommunicationMethod().getID());
        stmt.setString(28, customer.isSoilCount()?"Y":"N");
        stmt.setLong(29, customer.getDeliveryNoteLayout().getID());
		// Optional references such as this one are written as NUMERIC NULL when absent, so the
		// foreign key column stays empty rather than pointing to ID 0.
		if (customer.getConsignmentNoteLayout() == null) {
			stmt.setNull(30, Types.NUMERIC);
		} else {
			stmt.setLong(30, customer.getConsignmentNoteLayout().getID());
		}
		stmt.setInt(31, customer.getConsignmentNoteLevel());

        stmt.setString(32, customer.isInternetOrdering()?"Y":"N");
        stmt.setString(33, customer.isImportOccupancyHHT() ? "Y" : "N");
        stmt.setInt(34, customer.getReturnLinen());
        stmt.setInt(35, customer.getReturnGarments());
        stmt.setString(36, customer.isCodeGarmentsUniquely()?"Y":"N");
        stmt.setShort(37, customer.getDaysNoPrepCharge());
        stmt.setInt(38, customer.getChargeRepairs());
        stmt.setInt(39, customer.getGarmentRentSpecification());
        stmt.setString(40, customer.isSwingSuitDelivery()?"Y":"N");
        stmt.setString(41, customer.isUsesGarmentDispenser()?"Y":"N");
        stmt.setString(42, customer.isLockerManagement()?"Y":"N");
        
        if(customer.getFirstDaysGrade() != null)
        	stmt.setLong(43, customer.getFirstDaysGrade().getID());
        else
        	stmt.setNull(43, Types.NUMERIC);
        
        stmt.setShort(44, customer.getDaysSpecialGrade());
        
        if (customer.getFirstIssueGrade() != null) 
        	stmt.setLong(45, customer.getFirstIssueGrade().getID());
        else
        	stmt.setNull(45, Types.NUMERIC);
        
        if(customer.getQualityGrade() != null)
        	stmt.setLong(46, customer.getQualityGrade().getID());
        else
        	stmt.setNull(46, Types.NUMERIC);
        
        if(customer.getServiceTeam() != null)
        	stmt.setLong(47, customer.getServiceTeam().getID());
        else
        	stmt.setNull(47, Types.NUMERIC);
        
        stmt.setInt(48, customer.getStandardQtyDefinition());
        stmt.setString(49, customer.isCorrectShortages()?"Y":"N");
        stmt.setString(50, customer.isCorrectOverDeliveries()?"Y":"N");
        stmt.setLong(51, customer.getInvoiceLayout().getID());
        stmt.setInt(52, customer.getInvoiceCopies());
        stmt.setDouble(53, customer.getMinimumInvoiceAmount());
        stmt.setString(54, customer.isTaxable()?"Y":"N");
        // Parameters 1 to 54 use fixed positions. From here a running index is used, so each field
        // must advance it exactly once, including the NULL branches. The order must match the
        // column order of the INSERT statement.
        int i=55;
        stmt.setInt(i++, customer.getPaymentMethod());
        stmt.setInt(i++, customer.getPaymentType());
        if (customer.getStates() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getStates().getID());
        if (customer.getCountyTaxAuthority() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getCountyTaxAuthority().getID());
        if (customer.getCityTaxAuthority() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getCityTaxAuthority().getID());
        stmt.setLong(i++, sysUserID);
        // The creation timestamp comes from this JVM's clock, not from the database server.
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(i++, customer.getMarkingGarment());
        if(customer.getInvoiceFrequency() == null)
        	customer.setInvoiceFrequency(new InvoiceFrequency(100L));
        stmt.setLong(i++, customer.getInvoiceFrequency().getID());
        // Here the index is advanced after the if/else instead of inside it. The effect is the
        // same: one position per field.
        if (customer.getCodeLabelLayout() == null)
        	stmt.setNull(i, Types.NUMERIC);
        else
        	stmt.setLong(i, customer.getCodeLabelLayout().getID());
        i++;
        if (customer.getNameLabelLayout() == null)
        	stmt.setNull(i, Types.NUMERIC);
        else
        	stmt.setLong(i, customer.getNameLabelLayout().getID());
        i++;
		stmt.setString(i++, customer.isAllowPrepChargePerTemplate()?"Y":"N");
		stmt.setInt(i++, customer.getEmblemSpecification());
		stmt.setString(i++, customer.isAllowNegativeStockCount()?"Y":"N");
		stmt.setInt(i++, customer.getOutScanSort());
		stmt.setString(i++, customer.isChargeWashFirstIssue()?"Y":"N");
		stmt.setString(i++, customer.isAllowAutomaticSales()?"Y":"N");
		stmt.setInt(i++, customer.getCustomerRelated());
        stmt.setString(i++, customer.isChargeResidualValue()?"Y":"N");
        stmt.setInt(i++, customer.getRentPeriod());
		stmt.setInt(i++, customer.getSplitInvoices());
		stmt.setString(i++, customer.getVatNumber());
		if (customer.getChain() != null)
			stmt.setLong(i, customer.getChain().getID());
		else
			stmt.setNull(i, Types.NUMERIC);
		i++;
		stmt.setLong(i++, customer.getGarmentInsurance());
		if (customer.getInvoiceAddress() == null)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, customer.getInvoiceAddress().getID());
		i++;
		stmt.setLong(i++, customer.getIlnNumber());
		stmt.setString(i++, customer.isUsesBundles()?"Y":"N");
		stmt.setString(i++, customer.getExtraname1());
		stmt.setString(i++, customer.getExtraname2());
		stmt.setInt(i++, customer.getScansOnDeliveryNote());
		stmt.setInt(i++, customer.getAssociationType());
		stmt.setString(i++, customer.isDirectInvDeliveries()?"Y":"N");
		stmt.setString(i++, customer.isDirectInvCleanWeights()?"Y":"N");
		stmt.setString(i++, customer.isDirectInvSoilWeights()?"Y":"N");
		stmt.setDouble(i++, customer.getDirectInvMinimumAmount());
		stmt.setString(i++, customer.isUseCoverPage()?"Y":"N");
		stmt.setString(i++, customer.isBulkDelivery()?"Y":"N");
		stmt.setInt(i++, customer.getOwnedContainer());
		stmt.setInt(i++, customer.getEdiMethod());
		stmt.setInt(i++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(i++, customer.getInsurancePriceType());
		stmt.setString(i++, customer.isPasserByCustomer() ? "Y" : "N");
		if (customer.getMISTurnoverSegment() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getMISTurnoverSegment().getID());
		stmt.setString(i++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(i++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(i++, customer.isSignatureRequired()?"Y":"N");
		stmt.setString(i++, customer.isWeeklyMinInvAmount()?"Y":"N");
		stmt.setString(i++, customer.isOutscanconfirmwearerchng()?"Y":"N");
		stmt.setString(i++, customer.isFlatRatedTypeCharge()?"Y":"N");
		stmt.setString(i++, customer.isInscanBasedForecast()?"Y":"N");
		stmt.setString(i++, customer.getLoadingProgram());
		stmt.setString(i++, customer.isDirectInvSalesNotes()?"Y":"N");
		stmt.setString(i++, customer.isDeliveryNoteWithPrices()?"Y":"N");
		stmt.setString(i++, customer.isAutoLoadPacking()?"Y":"N");
		stmt.setString(i++, customer.isChargePreCharge()?"Y":"N");
		stmt.setString(i++, customer.isChargeRestockingFee()?"Y":"N");
		stmt.setString(i++, customer.isChargeStockCharge()?"Y":"N");
		if (customer.getPlantDepartment() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, customer.getPlantDepartment().getID());
		stmt.setString(i++, customer.isChargeLossCharge()?"Y":"N");
		if((customer.getNationalAccount()!=null))
        	stmt.setLong(i++,customer.getNationalAccount().getID());
	    else
	    	stmt.setNull(i++, Types.NUMERIC);
		stmt.setString(i++, customer.isAlternateSorting()?"Y":"N");
		stmt.setString(i++, customer.isInheritMAPriceList()?"Y":"N");
		stmt.setString(i++, customer.isRestrictOnMAProducts()?"Y":"N");
		// A missing lost date is written as a DATE NULL. Other date fields, such as the
		// certificate receipt date and the insurance start date, are passed directly to setDate.
		if (customer.getLostDate() != null)
			stmt.setDate(i++, customer.getLostDate());
		else
			stmt.setNull(i++, Types.DATE);

		stmt.setLong(i++, customer.getContractWeeksLeft());
		stmt.setDouble(i++, customer.getLostRevenueAmount());
		
		stmt.setInt(i++, customer.getChargeRepairCog());
		stmt.setString(i++, customer.isCompletnessCheckContainer() ? "Y" : "N");
		stmt.setInt(i++, customer.getAllocationMethod());
		stmt.setString(i++, customer.isCOGAllowedOnlyPLPC() ? "Y" : "N");
		stmt.setInt(i++, customer.getStandardsBasedOn());
		stmt.setString(i++, customer.getCocNumber());
		stmt.setString(i++, customer.getPnNumber());
		
		if(customer.getServiceEmployee()==null)
            stmt.setNull(i++, Types.NUMERIC);
        else
            stmt.setLong(i++, customer.getServiceEmployee().getID());
		if (customer.getCommonCustomer() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, customer.getCommonCustomer().getID());
		}
		stmt.setString(i++, customer.isBonusAgreement() ? "Y" : "N");
		if (customer.getAcquisitionCode() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, customer.getAcquisitionCode().getID());
		if (customer.getCustomerRanking() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, customer.getCustomerRanking().getID());
		stmt.setLong(i++, customer.getTdcCode());
		stmt.setInt(i++, customer.getSendInvoiceTo());
		stmt.setString(i++, customer.isWearerGarmentsBudget() ? "Y" : "N");
		stmt.setTimestamp(i++, customer.getExportDateFin());
		stmt.setString(i++, customer.isAllowOtherContracts() ? "Y" : "N");
		stmt.setString(i++, customer.isAllowOtherPriceLists() ? "Y" : "N");
		stmt.setInt(i++, customer.getMasterAccountRelation());
		stmt.setString(i++, customer.getPriceConcernCode());
		stmt.setString(i++, customer.getInvoiceCouplingCode());
		stmt.setString(i++, customer.isSuppressPrintDelNote() ? "Y" : "N");
		stmt.setString(i++, customer.isSuppressPrintDelNoteBatch() ? "Y" : "N");
		
		stmt.setInt(i++, customer.getCustomerType());
		if (customer.getOrderingStockRoom() != null)
		{
			stmt.setLong(i++, customer.getOrderingStockRoom().getID());
		}
		else
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		// Sold-to and bill-to numbers are stored only when the company short name equals the MAL
		// code, compared case-insensitively. For all other companies both columns are NULL,
		// whatever the object holds.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
		{
			stmt.setString(i++, customer.getSoldToCustomer());
			stmt.setString(i++, customer.getBillToCustomer());
		}
		else
		{
			stmt.setNull(i++, Types.CHAR);
			stmt.setNull(i++, Types.CHAR);
		}
		
		stmt.setDouble(i++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(i++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");
		
		stmt.setInt(i++, customer.getContractPeriod());
		stmt.setInt(i++, customer.getProlongationPeriod());
		stmt.setInt(i++, customer.getCancelAdvancePeriod());
		stmt.setString(i++, customer.getTaxExemptCode());
		stmt.setInt(i++, customer.getContractUsage());

		if (customer.getSalesEmployee1() == null)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(i++, customer.getSalesEmployee1().getID());
		}
		if (customer.getSalesEmployee2() == null)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(i++, customer.getSalesEmployee2().getID());
		}
		stmt.setInt(i++, customer.getVariableServices());
		stmt.setString(i++, customer.isExportDelNoteInfo() ? "Y" : "N");
		stmt.setString(i++, customer.getCsvFileSeparator());
		stmt.setString(i++, customer.isChargeServiceCosts() ? "Y" : "N");
		stmt.setString(i++, customer.getLabelColor());
		stmt.setString(i++, customer.getCrmCustomerNumber());
		stmt.setString(i++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
		stmt.setString(i++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
		if (customer.getInternalBU() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, customer.getInternalBU().getID());
		}
		stmt.setInt(i++, customer.getPhasedDeliveryWO());
		stmt.setInt(i++, customer.getPhasedDeliverySalesNotes());
		// The default invoice business unit has no null check and must be present.
		stmt.setLong(i++, customer.getDefaultInvoiceBU().getID());
		if (customer.getConsignmentContactPerson() != null) {
			stmt.setLong(i++, customer.getConsignmentContactPerson().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(i++, customer.getLinenOrderingMethod());
		stmt.setInt(i++, customer.getChargeLossForPoolItems());
		stmt.setString(i++, customer.isInOutscanConfirmDept()?"Y":"N");
		stmt.setString(i++, customer.isDirectInvAllServices() ? "Y" : "N");
		// -999 marks an unset percentage
		if(customer.getInternalCalcPercentageLog() == -999)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setDouble(i++, customer.getInternalCalcPercentageLog());
		}
		
		if(customer.getInternalCalcPercentageCog() == -999)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setDouble(i++, customer.getInternalCalcPercentageCog());
		}

		stmt.setByte(i++, customer.getPrintLoadOptimizerDocument());
		if (customer.getDeliveryTerm() != null) {
			stmt.setLong(i++, customer.getDeliveryTerm().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isInformPriceUpdate()?"Y":"N");
		stmt.setString(i++, customer.isAllowPartialInvoicing() ? "Y" : "N");
		// Customer is granted free cleaned returns
		stmt.setString(i++, customer.isCleanReturnFreeOfCharge()?"Y":"N");
		// A SIC code ID of -999 means no SIC code and is written as NULL.
		if (customer.getSicCodeId() == -999) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, customer.getSicCodeId());
		}
		if(customer.getMainOrderCutOffDate() == null) {
			stmt.setNull(i++, Types.DATE);
		} else {
			stmt.setDate(i++, customer.getMainOrderCutOffDate());
		}
		if(customer.getMainOrderExpectedDeliveryDate() == null) {
			stmt.setNull(i++, Types.DATE);
		} else {
			stmt.setDate(i++, customer.getMainOrderExpectedDeliveryDate());
		}
		stmt.setString(i++, customer.isRouteAssistantOnSiteSoilScan()?"Y":"N");
		stmt.setString(i++, customer.isTargetAccount()?"Y":"N");
		stmt.setInt(i++, customer.getMainCustomerType());
		if(customer.getSortCustomer() != null)
			stmt.setLong(i++, customer.getSortCustomer().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(i++, customer.getScrutinyExcludeCheckDV());
		stmt.setString(i++, customer.getCertificate());
		stmt.setDate(i++, customer.getCertifRecDate());
		
		stmt.setString(i++, customer.getEncryptedId());
		stmt.setString(i++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setInt(i++, customer.getGarmentBatchSorting());
		stmt.setString(i++, customer.isBoxDeliveryDocument()?"Y":"N");
		stmt.setByte(i++, customer.getAllowChargeReturnRent());
		stmt.setInt(i++, customer.getReturnRentWeeks());
		stmt.setByte(i++, customer.getAllowChargeMinRent());
		stmt.setInt(i++, customer.getMinRentWeeks());
		
		stmt.setInt(i++, customer.getChargeLossUniquePoolDays());
		if(customer.getLossGraceScheme()!= null)
			stmt.setLong(i++, customer.getLossGraceScheme().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, customer.getLossChargeTrigger());
		
		stmt.setInt(i++, customer.getCgpSortDefinition());
		stmt.setByte(i++, customer.getCgpSeal());
		stmt.setByte(i++, customer.getCgpContainer());
		
		stmt.setInt(i++, customer.getPreWashForGarments());
		
		stmt.setInt(i++, customer.getBonusPaidTo());
		// Code 4 in bonus-paid-to requires a bonus customer, whose ID is bound here. Any other
		// code writes NULL.
		if (customer.getBonusPaidTo() == 4) {
			stmt.setLong(i++, customer.getBonusCustomer().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isBonusPayable() ? "Y" : "N");
		stmt.setDouble(i++, customer.getBonus());
		stmt.setInt(i++, customer.getBonusInterval());
		stmt.setString(i++, customer.getBonusRemark());
		
		// For relation codes 4 and 5 the other customer's ID fills the related-customer column.
		// The switch below has no case for these codes, so this is their only binding.
		if (customer.getOtherCustomer() != null
				&& (customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5)) {
			stmt.setLong(i++, customer.getOtherCustomer().getID());
		}
		// Relation codes 0 to 3 bind the related customer here: none, the customer itself, its
		// debtor or its master account. Codes 4 and 5 were bound by the preceding block. Together
		// they must bind exactly one parameter, or every later index shifts by one.
		switch (customer.getCustomerRelated()) {
		case 0:
			stmt.setNull(i++, Types.NUMERIC);
			break;
		case 1:
			stmt.setLong(i++, customer.getID());
			break;
		case 2:
			stmt.setLong(i++, customer.getDebtor().getID());
			break;
		case 3:
			stmt.setLong(i++, customer.getMasterAccount().getID());
			break;
		}
		if (customer.getSecondLanguage() != null) {
			stmt.setLong(i++, customer.getSecondLanguage().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setDate(i++, customer.getInsuranceStartDate());
		stmt.setInt(i++, customer.getInvWearerBreakdown());
		if (customer.getEdiInfo() != null) {
			stmt.setLong(i++, customer.getEdiInfo().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.getEdiValue1());
		stmt.setString(i++, customer.getEdiValue2());
		stmt.setString(i++, customer.getEdiValue3());
		stmt.setString(i++, customer.getEdiValue4());
		stmt.setString(i++, customer.isDepreciationLossCharge() ? "Y" : "N");
		stmt.setString(i++, customer.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(i++, customer.isSendToLaundryScan() ? "Y" : "N");
		stmt.setLong(i++, customer.getRepairSpecifOnInvoice());
		stmt.setInt(i++, customer.getPoRequired());
		stmt.setString(i++, customer.isShowReasonCodeOutscan() ? "Y" : "N");
		stmt.setString(i++, customer.isSuppressColDelNoteLinen() ? "Y" : "N");
		stmt.setInt(i++, customer.getAllowRecalcPlannedData());
		stmt.setDouble(i++, customer.getSalesOrderDisc());
		stmt.setInt(i++, customer.getChargeAmortizedUniqueItems());
		stmt.setInt(i++, customer.getSubcontractor());
		if (customer.getSubcontractPartner() != null) {
			stmt.setLong(i++, customer.getSubcontractPartner().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.iscNTUsageReportToEmail() ? "Y" : "N");
		if (customer.getcNTUsageReportContactPerson() != null) {
			stmt.setLong(i++, customer.getcNTUsageReportContactPerson().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setInt(i++, customer.getLinenReduceFactor());
		//direct coefficient
		stmt.setDouble(i++, customer.getContractCoefficient());
		//direct coefficient
		stmt.setString(i++, customer.isUseContractCoefficient() ? "Y" : "N");
		//Return with same container
		stmt.setString(i++, customer.isReturnSameContainer() ? "Y" : "N");
		stmt.setString(i++, customer.isOwnBatch() ? "Y" : "N");
		stmt.setInt(i++, customer.getUseSpecificInvoiceCurrency());
		if (customer.getInvoiceCurrency() != null) {
			stmt.setLong(i++, customer.getInvoiceCurrency().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isCustomGarmentCharge() ? "Y" : "N");
		stmt.setString(i++, customer.isUseProdSizeSurchargePricing() ? "Y" : "N");
		// A missing charge-loss reference date is stored as the application's maximum date, never
		// as NULL.
		stmt.setDate(i++, customer.getChargeLossReferenceDate() != null ? customer.getChargeLossReferenceDate() : ABSUtil.getABSMaxDate());
		stmt.setInt(i++, customer.getStackCheckMixedProducts());
		stmt.setDouble(i++, customer.getAutoSoilPercentage());
		stmt.setString(i++, customer.isGalaxieIncInLossPoolWS() ? "Y" : "N");
        // The link rows are created only after the customer row exists, on the same transaction
        // connection, so they can refer to the new ID.
        stmt.execute();        
        
        createLink(Transaction.getConnection(), customer, sysUserID);

        // Returns the ID assigned above, which is also stored on the passed customer object.
        return customer.getID();
    }

    @Override
    protected void actionsAfterCreatePO(Customer obj) throws ServerArchipelException {
        Customer customer = obj;

        // A customer that is its own debtor and has no debtor ID yet takes the new customer ID as
        // its debtor ID.
        if (customer.isOwnDebtor() && customer.getDebtor().getID() <= 0) {
            customer.getDebtor().setID(customer.getID());
        }

        // Child records share the customer's primary key, so each ID is set from the newly created
        // customer before it is created.
        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            genericCreate(cio);
        }
        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            cei.setID(customer.getID());
            genericCreate(cei);
        }

        // type of merchandise: 1 = linen, 2 = garments, 5 = PWB
        storeDeliveryDays(customer.getID(), LINEN_TYPE, customer.getLinenDeliveryDays());
        storeDeliveryDays(customer.getID(), GARMENT_TYPE, customer.getGarmentDeliveryDays());
        storeDeliveryDays(customer.getID(), PWB_TYPE, customer.getPwbDeliveryDays());

        if (customer.isOwnDebtor() && customer.getCustomerBillingInfo() != null) {
            customer.getCustomerBillingInfo().setID(customer.getID());
            genericCreate(customer.getCustomerBillingInfo());
            // The statement comment belongs to the billing info and is only stored for a customer
            // that is its own debtor with a comment that is not empty.
            if (customer.getStatementComment() != null && customer.getStatementComment().getDescription() != null
                    && !customer.getStatementComment().getDescription().equals("")) {
                customer.getStatementComment().setID(customer.getID());
                genericCreate(customer.getStatementComment());
            }
        }
        // An empty invoice comment is not stored.
        if (customer.getInvoiceComment() != null && customer.getInvoiceComment().getDescription() != null
                && !customer.getInvoiceComment().getDescription().equals("")) {
            customer.getInvoiceComment().setID(customer.getID());
            genericCreate(customer.getInvoiceComment());
        }
        genericStoreAll(customer.getID(), customer.getAllSpecialCharges());
        genericStoreAll(customer.getID(), customer.getAllPrepChargePrices());
        genericStoreAll(customer.getID(), customer.getAllCodeLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllNameLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllInsurancePrices());
        genericStoreAll(customer.getID(), customer.getAllRestockingFeePrices());
        genericStoreAll(customer.getID(), customer.getAllStockChargePrices());
        genericStoreAll(customer.getID(), customer.getAllCustomersPerCluster());
        genericStoreAll(customer.getID(), customer.getTransportArticles());
        // The container types are copied into an ArrayList because genericStoreAll takes that
        // type; null is stored as an empty list.
        genericStoreAll(customer.getID(), customer.getCustomerContainerTypes() != null ?
                (ArrayList) customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>());

        if (customer.getCustomerRouteInfo() != null) {
            customer.getCustomerRouteInfo().setID(customer.getID());
            genericCreate(customer.getCustomerRouteInfo());
        }

        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            genericCreate(customer.getCustomerLockerManagement());
        }

        if (hasPWBBASSIS()) {
            if (customer.getCustomerResidentialSettings() != null) {
                customer.getCustomerResidentialSettings().setID(customer.getID());
                genericCreate(customer.getCustomerResidentialSettings());
            }
        }

        if (hasCRM()) {
            if (customer.getCustInterfaceID() > 0) {
                CustomerInterface ciNew = new CustomerInterface(customer.getCustInterfaceID());
                ciNew.setAbsDelToCustNr(customer.getABSDelToCustomer());
                ciNew.setPlantNumber(getSession().getCurrentBusinessUnit().getPlant().getCode());
                ciNew.setRecNum(customer.getCustInterfaceRecNum());
                // Failures in the interface export are handled here so that creating the customer
                // still completes.
                try {
                    pdCustomerInterface.loadInfoOnRecNum(ciNew);
                    // The bill-to and delivery numbers are set after the record is loaded, so the
                    // loaded data cannot overwrite them.
                    ciNew.setAbsBillToCustNr(customer.getDebtor().getNumber());
                    ciNew.setAbsDelToCustNr(String.valueOf(customer.getNumber()));
                    ciNew.setInsertStatus(1);
                    try {
                        pdCustomerInterface.storeOnUniqueIndex(ciNew);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                    // The export needs the market segment code, so the segment is loaded when only
                    // its ID is set.
                    if (customer.getMarketSegment().getCode() == null)
                        genericLoadInfo(customer.getMarketSegment());
                    pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(),
                            customer, null, "N");
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        if (hasBDE()) {
            genericStoreAll(customer.getID(), customer.getAllVisitingMonths());
        }

        if (customer.addCogPrice())
            createCogPriceListPerCustomer(customer.getID());
        genericStoreAll(customer.getID(), customer.getAllCustomerServiceCostsPrices());

        export_AxaptaDK(customer, null);

        if (hasFlexFields()) {
            long dialogID =
                    HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Customer");
            // The old flex fields for this customer and dialog are removed before every field is
            // stored again as an insert.
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);

            if (obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
                DialogFlexFields dff;
                for (Iterator<DialogFlexFields> i = obj.getAllDialogFlexFields().iterator(); i.hasNext(); ) {
                    dff = i.next();
                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                    addLog(dff);
                }
                genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
            }
        }
        if (obj.getCustomerBudgetProtection() != null) {
            obj.getCustomerBudgetProtection().setID(customer.getID());
            // The budget protection record is created, updated or removed according to its flag;
            // other flags leave it alone.
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'I')
                genericCreate(obj.getCustomerBudgetProtection());
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'U')
                genericStore(obj.getCustomerBudgetProtection());
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'D')
                genericRemove(obj.getCustomerBudgetProtection().getID(),
                        CustomerBudgetProtection.class);
        }

        if (obj.getCustomerStockChargeInfo() != null) {
            obj.getCustomerStockChargeInfo().setID(customer.getID());
            genericCreate(obj.getCustomerStockChargeInfo());
        }

        // Extra info is only stored when one of these modules is active; special size charges need
        // contract management as well.
        if (obj.getCustomerExtraInfo() != null &&
                (hasOneOffSpecialSizeCharge() && hasContractManagement() ||
                        hasMerchandiseBuyOutCharge() ||
                        hasGuaranteedMinimumDelivery())) {

            obj.getCustomerExtraInfo().setID(obj.getID());
            genericCreate(obj.getCustomerExtraInfo());
        }
    }

    // Marks the interface row with the same transfer ID as transferred, then logs its error text
    // if there is one. Failures are handled in place and do not stop the caller.
    private void addLog(DialogFlexFields dff) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    " update ERP_I_DIALOGFLEXFIELDS EF\r\n" +
                            "   set EF.TRANSFER_STATUS = 1\r\n" +
                            " where EF.TRANSFER_ID = ? ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dff.getTransferId());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        // The error log row is written only when the flex field carries an error message.
        if (dff.getErrMessage() == null)
            return;

        try {
            sqlStatement =
                    " INSERT INTO Erp_i_Dialogflexfields_Log (TRANSFER_ID, TRANSFER_STATUS, " +
                            "TEXT, PROCESS_STATUS) VALUES (?, 0, ?, 0) ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, dff.getTransferId());
            stmt.setString(idx++, dff.getErrMessage());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    // Any failure while checking the module is handled and counts as the module being absent.
    private boolean hasCRM() throws ServerArchipelException {
        try {
            return AppServer.getInstance().hasModule("CRMINTERFACE");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return false;
    }

    @Override
    public boolean isCustDebtor(long cust_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean customerIsDebtor = false;
        try {
            String sqlStatement =
                    " select 1 from customer c " +
                            " where c.customer_id = c.debtor_id and c.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            rs = stmt.executeQuery();
            // A row exists only when the customer's debtor ID equals its own ID. A failed query is
            // handled and the result stays false.
            if (!rs.next()) {
                customerIsDebtor = false;
            } else {
                customerIsDebtor = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return customerIsDebtor;
    }

    @Override
    protected void actionsBeforeStorePO(Customer obj) throws ServerArchipelException {
        Customer customer = obj;

        checkCRMNumber(obj.getID(), customer.getCrmCustomerNumber());

        boolean isNewCustDebtor = false;
        // A customer is its own debtor when its ID equals the debtor ID in the new data.
        if (customer.getID() == customer.getDebtor().getID())
            isNewCustDebtor = true;
        else
            isNewCustDebtor = false;

        // This reads the stored row, so it gives the state before this store.
        boolean isCustDebtor = isCustDebtor(customer.getID());

        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        if (cbi != null) {
            cbi.setID(customer.getID());

            // The billing info row follows the customer's own debtor status: created when the
            // customer becomes its own debtor, created or updated by its flag when it stays one,
            // and removed when it stops being one. Nothing is done when it was never one.
            if (!isCustDebtor && isNewCustDebtor) {
                genericCreate(cbi);
            } else if (isCustDebtor && isNewCustDebtor) {
                if (cbi.getDbFlag() == 'I')
                    genericCreate(cbi);
                else
                    genericStore(cbi);
            } else if (isCustDebtor && !isNewCustDebtor) {
                genericRemove(cbi.getID(), CustomerBillingInfo.class);
            }
        }

        genericStore(customer.getMailAddress());
        genericStore(customer.getVisitAddress());

        if (customer.getInvoiceAddress() != null) {
            try {
                pdAddress.store(customer.getInvoiceAddress(), true, false);
            } catch (NoDataFoundException e) {
                genericCreate(customer.getInvoiceAddress());
                pdCostCenter.updateCostCenterInvoiceAddressForCustomer(
                        customer.getInvoiceAddress().getID(), customer.getID());
                // Split invoice mode 4 also links the new invoice address to the cost center
                // groups.
                if (customer.getSplitInvoices() == 4)
                    pdCostCenter.updateCostCenterGroupInvoiceAddressForCustomer(
                            customer.getInvoiceAddress().getID(), customer.getID());
            }
        }
        // Without an invoice layout the default one of type IN is taken; if the lookup fails or
        // finds nothing, the delivery note layout is used instead.
        if (customer.getInvoiceLayout() == null) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition(
                    "type", 1, "IN", 9);
            sc.addCondition(
                    "defaultlayout", 1, "Y", 9);
            ArrayList layouts = null;
            try {
                layouts = genericGetAll(sc, FormLayout.class);
            } catch (Exception e) {
            }
            if (layouts != null && layouts.size() != 0) {
                FormLayout fl = (FormLayout) layouts.get(0);
                customer.setInvoiceLayout(fl);
            } else
                customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
        }
        if (AppServer.getInstance().hasModule("BDE")) {
            if (!customer.isDirectInvDeliveries())
                if (customerWasDirectInvDeliveries(customer.getID())) {
                    updateCutOffDate(customer.getID());
                }
        }
        if (AppServer.getInstance().hasModule("RELATEDLOANBILLING")) {
            if (customer.isNotChargeOutstandingLoans()) {
                String[] colNames = {"CUSTOMER_ID"};
                Object[] colValues = {customer.getID()};
                Object result = HelperService.getObjectByCode("CUSTOMER", "NOTCHARGEOUTSTANDINGLOANS", 1,
                        colNames, colValues);
                // The stored flag is read before the new one is saved, so the product lists are
                // only updated when the value changes from N to set.
                if (result.toString().equals("N"))
                    updatePLPCNotChargeOutstandingLoans(customer.getID());
            }
        }

        boolean isPrewashForGarmentsDefault = true;

        try {
            // If the setting cannot be read the default stays true and the stored value is still
            // compared.
            isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(),
                    "PREWASHFORGARMENTS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PREWASHFORGARMENTS");
        }
        if (isPrewashForGarmentsDefault) {
            String[] colNames = {"CUSTOMER_ID"};
            Object[] colValues = {customer.getID()};
            Object result = HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 1,
                    colNames, colValues);
            // The product lists are updated only on a change from 0 in the stored row to 1 in the
            // new data, so the comparison must read the database before the customer row is
            // written.
            if ((Integer.parseInt(result.toString()) == 0) && customer.getPreWashForGarments() == 1) {
                pdProductListPerCustomer.updatePLPCPreWashFromCustomer(customer.getID(), 1);
            }
        }

        if (customer.getSplitInvoices() == 4)
            pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(customer.getID());
    }

    private void updateCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    "SELECT MAX(IH.INVOICEDATE)" +
                            " FROM INVOICEHEADER IH" +
                            " WHERE IH.DELTOCUSTOMER_LINK_ID = ?" +
                            " AND IH.INVOICEFREQUENCY_ID = ?" +
                            " AND EXISTS" +
                            " (SELECT IL.INVOICELINE_ID" +
                            " FROM INVOICELINE IL" +
                            " WHERE IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
                            " AND IL.INVOICELINETYPE_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Frequency 0 and line type 1 restrict the search to invoices with at least one line
            // of that type; MAX returns one row holding NULL when none match, which the wasNull
            // check catches.
            stmt.setLong(2, 0L);
            stmt.setInt(3, 1);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Date lastInvoiceDate = rs.getDate(1);
                if (!rs.wasNull() && lastInvoiceDate != null) {
                    // The first statement is closed before the update statement is prepared,
                    // because only the second one is closed in the finally block.
                    stmt.close();
                    // The cutoff moves to the end of the week holding the last invoice, and only
                    // rows whose cutoff is still earlier than that invoice date are updated, so a
                    // later cutoff is never pulled back.
                    Date lastSunday = ABSUtil.getDateLastDayOfWeek(lastInvoiceDate);
                    stmt = con.prepareStatement(
                            " UPDATE CUSTOMERACTIVITIES " +
                                    " SET CUTOFFDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                                    " WHERE CUSTOMER_ID = ? AND CUTOFFDATE < ?");

                    stmt.setDate(1, lastSunday);
                    stmt.setLong(2, getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, customerID);
                    stmt.setDate(5, lastInvoiceDate);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private boolean customerWasDirectInvDeliveries(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT DIRECTINVDELIVERIES" +
                    " FROM CUSTOMER" +
                    " WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1).equals("Y");
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

	@Override
	public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
		final Customer customer = obj;
		// The running index means inserting, removing or reordering any bind shifts every later
		// parameter, so the SQL text and this method must always change together.
		int index = 1;
		stmt.setLong(index++, customer.getNumber());
		stmt.setString(index++, customer.getName());
		stmt.setString(index++, customer.getPhoneNo());
		stmt.setString(index++, customer.getLegalName());
		stmt.setString(index++, customer.getFaxNo());
		stmt.setString(index++, customer.getEMail());
		stmt.setDate(index++, customer.getDateActive());
		stmt.setDate(index++, customer.getDateInactive());
		// Flags are stored as the characters "Y" and "N" rather than as booleans; every boolean
		// column below follows the same convention.
		stmt.setString(index++, customer.isActive() ? "Y" : "N");
		stmt.setString(index++, customer.getRemark());
		stmt.setString(index++, customer.getSicCode());
		stmt.setString(index++, customer.getSearchName());
		stmt.setString(index++, customer.getLegacyCustomerNumber());
		stmt.setString(index++, customer.isOccupancyFromStockCount() ? "Y" : "N");
		// Debtor, default BU, market segment, sales area, currency, country, language, both
		// addresses, communication method and delivery note layout are dereferenced without a null
		// check, so a missing one fails with a NullPointerException before the update runs.
		stmt.setLong(index++, customer.getDebtor().getID());
		stmt.setLong(index++, customer.getDefaultBU().getID());
		// A customer without a master account is given one built from its own ID, so it acts as
		// its own master account; this also mutates the passed object, and the assignment must
		// precede the master-account bind and the customerRelated case 3 further down.
		if ( customer.getMasterAccount() == null ) {
			customer.setMasterAccount( new  MasterAccount( customer.getID() ) );
		}
		stmt.setLong(index++, customer.getMasterAccount().getID());
		stmt.setInt(index++, customer.getUseMasterAccount());
		stmt.setLong(index++, customer.getMarketSegment().getID());
		stmt.setLong(index++, customer.getSalesArea().getID());
		stmt.setLong(index++, customer.getCurrency().getID());
		stmt.setLong(index++, customer.getCountry().getID());
		stmt.setLong(index++, customer.getLanguage().getID());
		stmt.setLong(index++, customer.getVisitAddress().getID());
		stmt.setLong(index++, customer.getMailAddress().getID());
		stmt.setLong(index++, customer.getCommunicationMethod().getID());
		stmt.setString(index++, customer.isSoilCount() ? "Y" : "N");
		stmt.setLong(index++, customer.getDeliveryNoteLayout().getID());
		// Optional references are written as NUMERIC nulls so the parameter count stays constant
		// whether or not the reference is set.
		if (customer.getConsignmentNoteLayout() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, customer.getConsignmentNoteLayout().getID());
		stmt.setInt(index++, customer.getConsignmentNoteLevel());
		stmt.setString(index++, customer.isInternetOrdering() ? "Y" : "N");
		stmt.setString(index++, customer.isImportOccupancyHHT() ? "Y" : "N");
		stmt.setInt(index++, customer.getReturnLinen());
		stmt.setInt(index++, customer.getReturnGarments());
		stmt.setString(index++, customer.isCodeGarmentsUniquely() ? "Y" : "N");
		stmt.setShort(index++, customer.getDaysNoPrepCharge());
		stmt.setInt(index++, customer.getChargeRepairs());
		stmt.setInt(index++, customer.getGarmentRentSpecification());
		stmt.setString(index++, customer.isSwingSuitDelivery() ? "Y" : "N");
		stmt.setString(index++, customer.isUsesGarmentDispenser() ? "Y" : "N");
		stmt.setString(index++, customer.isLockerManagement() ? "Y" : "N");
		if ( customer.getFirstDaysGrade() != null ) 
			stmt.setLong(index++, customer.getFirstDaysGrade().getID());
		else 
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setShort(index++, customer.getDaysSpecialGrade());
		if ( customer.getFirstIssueGrade() != null ) 
			stmt.setLong(index++, customer.getFirstIssueGrade().getID() );
		else 
			stmt.setNull(index++, Types.NUMERIC);
		if (customer.getQualityGrade() != null)
			stmt.setLong(index++, customer.getQualityGrade().getID() );
		else 
			stmt.setNull(index++, Types.NUMERIC);
		if (customer.getServiceTeam() != null)
			stmt.setLong(index++, customer.getServiceTeam().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);        
		stmt.setLong(index++, customer.getStandardQtyDefinition());
		stmt.setString(index++, customer.isCorrectShortages() ? "Y" : "N");
		stmt.setString(index++, customer.isCorrectOverDeliveries() ? "Y" : "N");
		stmt.setLong(index++, customer.getInvoiceLayout().getID());
		stmt.setInt(index++, customer.getInvoiceCopies());
		stmt.setDouble(index++, customer.getMinimumInvoiceAmount());
		stmt.setString(index++, customer.isTaxable() ? "Y" : "N");
		stmt.setInt(index++, customer.getPaymentMethod());
		stmt.setInt(index++, customer.getPaymentType());
		if (customer.getStates() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getStates().getID());
		}
		if (customer.getCountyTaxAuthority() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getCountyTaxAuthority().getID());
		}
		if (customer.getCityTaxAuthority() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getCityTaxAuthority().getID());
		}
		stmt.setString(index++, customer.getMarkingGarment());
		stmt.setLong(index++, customer.getInvoiceFrequency().getID());
		if (customer.getCodeLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getCodeLabelLayout().getID());
		}
		if (customer.getNameLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getNameLabelLayout().getID());
		}
		stmt.setString(index++, customer.isAllowPrepChargePerTemplate() ? "Y" : "N");
		stmt.setInt(index++, customer.getEmblemSpecification());
		stmt.setString(index++, customer.isAllowNegativeStockCount() ? "Y" : "N");
		stmt.setInt(index++, customer.getOutScanSort());
		stmt.setString(index++, customer. isChargeWashFirstIssue() ? "Y" : "N");
		stmt.setString(index++, customer. isAllowAutomaticSales() ? "Y" : "N");
		stmt.setInt(index++, customer.getCustomerRelated());
		stmt.setString(index++, customer. isChargeResidualValue() ? "Y" : "N");
		stmt.setInt(index++, customer.getRentPeriod());
		stmt.setInt(index++, customer.getSplitInvoices());
		stmt.setString(index++, customer.getVatNumber());
		if (customer.getChain() != null )
			stmt.setLong(index++, customer.getChain().getID() );
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// The change timestamp is taken from the application server clock at bind time, not from
		// the database.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, customer.getGarmentInsurance());
		if (customer.getInvoiceAddress() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getInvoiceAddress().getID());
		}
		stmt.setLong(index++, customer.getIlnNumber());
		stmt.setString(index++, customer.isUsesBundles() ? "Y" : "N");
		stmt.setString(index++, customer.getExtraname1());
		stmt.setString(index++, customer.getExtraname2());
		stmt.setInt(index++, customer.getScansOnDeliveryNote());
		stmt.setInt(index++, customer.getAssociationType());
		stmt.setString(index++, customer.isDirectInvDeliveries() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvCleanWeights() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvSoilWeights() ? "Y" : "N");
		stmt.setDouble(index++, customer.getDirectInvMinimumAmount());
		stmt.setString(index++, customer.isUseCoverPage() ? "Y" : "N");
		stmt.setString(index++, customer.isBulkDelivery() ? "Y" : "N");
		stmt.setInt(index++, customer.getOwnedContainer());
		stmt.setInt(index++, customer.getEdiMethod());
		stmt.setInt(index++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(index++, customer.getInsurancePriceType());
		stmt.setString(index++, customer.isPasserByCustomer() ? "Y" : "N");
		if (customer.getMISTurnoverSegment() == null) stmt.setNull(index++, java.sql.Types.NUMERIC); else stmt.setLong(index++, customer.getMISTurnoverSegment().getID());
		stmt.setString(index++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSignatureRequired() ? "Y" : "N");
		stmt.setString(index++, customer.isWeeklyMinInvAmount() ? "Y" : "N");
		stmt.setString(index++, customer.isOutscanconfirmwearerchng() ? "Y" : "N");
		stmt.setString(index++, customer.isFlatRatedTypeCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isInscanBasedForecast() ? "Y" : "N");
		stmt.setString(index++, customer.getLoadingProgram());
		stmt.setString(index++, customer.isDirectInvSalesNotes() ? "Y" : "N");
		stmt.setString(index++, customer.isDeliveryNoteWithPrices()? "Y" : "N");
		stmt.setString(index++, customer.isAutoLoadPacking() ? "Y" : "N");
		stmt.setString(index++, customer.isChargePreCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeRestockingFee() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeStockCharge() ? "Y" : "N");
		if (customer.getPlantDepartment() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getPlantDepartment().getID());
		stmt.setString(index++, customer.isChargeLossCharge() ? "Y" : "N");
		if (customer.getNationalAccount() == null )
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getNationalAccount().getID() );
		stmt.setString(index++, customer.isAlternateSorting() ?  "Y" : "N" );
		stmt.setString(index++, customer.isInheritMAPriceList() ?  "Y" : "N" );
		stmt.setString(index++, customer.isRestrictOnMAProducts() ?  "Y" : "N" );
		if ( customer.getLostDate() != null )
			stmt.setDate(index++, customer.getLostDate());
		else
			stmt.setNull(index++, java.sql.Types.DATE);
		stmt.setLong(index++, customer.getContractWeeksLeft());
		stmt.setDouble(index++, customer.getLostRevenueAmount());
		stmt.setInt(index++, customer.getChargeRepairCog());
		stmt.setString(index++, customer.isCompletnessCheckContainer() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getAllocationMethod());
		stmt.setString(index++, customer.isCOGAllowedOnlyPLPC() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getStandardsBasedOn());
		stmt.setString(index++, customer.getCocNumber());
		stmt.setString(index++, customer.getPnNumber());
		if (customer.getServiceEmployee() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getServiceEmployee().getID() );
		if (customer.getCommonCustomer() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getCommonCustomer().getID());
		stmt.setString(index++, customer.isBonusAgreement() ?  "Y" : "N" );
		if (customer.getAcquisitionCode() == null) stmt.setNull(index++, java.sql.Types.NUMERIC); else stmt.setLong(index++, customer.getAcquisitionCode().getID() );
		if (customer.getCustomerRanking() == null) stmt.setNull(index++, java.sql.Types.NUMERIC); else stmt.setLong(index++, customer.getCustomerRanking().getID() );
		stmt.setLong(index++, customer.getTdcCode());
		stmt.setInt(index++, customer.getSendInvoiceTo());
		stmt.setString(index++, customer.isWearerGarmentsBudget() ?  "Y" : "N" );
		stmt.setTimestamp(index++, customer.getExportDateFin() );
		stmt.setString(index++, customer.isAllowOtherContracts() ?  "Y" : "N" );
		stmt.setString(index++, customer.isAllowOtherPriceLists() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getMasterAccountRelation());
		stmt.setString(index++, customer.getPriceConcernCode());
		stmt.setString(index++, customer.getInvoiceCouplingCode());
		stmt.setString(index++, customer.isSuppressPrintDelNote() ?  "Y" : "N");
		stmt.setString(index++, customer.isSuppressPrintDelNoteBatch() ?  "Y" : "N");
		stmt.setInt(index++, customer.getCustomerType() );
		if (customer.getOrderingStockRoom() != null ) 
			stmt.setLong(index++, customer.getOrderingStockRoom().getID()); 
		else 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		// Sold-to and bill-to customer codes are only kept for the company whose short name
		// matches the MAL code, compared case-insensitively; for every other company both columns
		// are cleared to null even if the object carries values.
		if ( CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()) ) {
			stmt.setString(index++, customer.getSoldToCustomer() );
			stmt.setString(index++, customer.getBillToCustomer() );
		} else {
			stmt.setNull(index++, java.sql.Types.CHAR);
			stmt.setNull(index++, java.sql.Types.CHAR);			
		}
		stmt.setDouble(index++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(index++, customer.isSplitInvoicesPerActivity() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getContractPeriod() );
		stmt.setInt(index++, customer.getProlongationPeriod());
		stmt.setInt(index++, customer.getCancelAdvancePeriod()); 
		stmt.setString(index++, customer.getTaxExemptCode());
		stmt.setInt(index++, customer.getContractUsage());
		if ( customer.getSalesEmployee1() == null ) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getSalesEmployee1().getID() );
		if ( customer.getSalesEmployee2() == null )
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSalesEmployee2().getID() );
		stmt.setInt(index++, customer.getVariableServices());
		stmt.setString(index++, customer.isExportDelNoteInfo() ?  "Y" : "N");
		stmt.setString(index++, customer.getCsvFileSeparator());
		stmt.setString(index++, customer.isChargeServiceCosts() ?  "Y" : "N");
		stmt.setString(index++, customer.getLabelColor());
		stmt.setString(index++, customer.getCrmCustomerNumber());
		stmt.setString(index++, customer.isPrintTaxOnAppendix() ?  "Y" : "N");
		stmt.setString(index++, customer.isMinInvoicePerSplitGroup() ?  "Y" : "N");
		if (customer.getInternalBU() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getInternalBU().getID());
		stmt.setInt(index++, customer.getPhasedDeliveryWO());
		stmt.setInt(index++, customer.getPhasedDeliverySalesNotes());
		stmt.setLong(index++, customer.getDefaultInvoiceBU().getID() );
		if (customer.getConsignmentContactPerson() != null ) stmt.setLong(index++, customer.getConsignmentContactPerson().getID() ); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(index++, customer.getLinenOrderingMethod());
		stmt.setInt(index++, customer.getChargeLossForPoolItems());
		stmt.setString(index++, customer.isInOutscanConfirmDept() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvAllServices() ? "Y" : "N");
		// -999 marks a percentage that is not set
		if (customer.getInternalCalcPercentageLog() == -999)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageLog());
		if (customer.getInternalCalcPercentageCog()  == -999)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageCog());
		stmt.setByte(index++, customer.getPrintLoadOptimizerDocument());
		if ( customer.getDeliveryTerm() != null ) 
			stmt.setLong(index++, customer.getDeliveryTerm().getID() );
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.isInformPriceUpdate() ?  "Y" : "N");
		stmt.setString(index++, customer.isAllowPartialInvoicing() ?  "Y" : "N");
		stmt.setString(index++, customer.isCleanReturnFreeOfCharge() ?  "Y" : "N");
		// As with the percentages above, -999 is the unset marker for the SIC code ID and becomes
		// a database null.
		if ( customer.getSicCodeId() == -999 ) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSicCodeId());
		if ( customer.getMainOrderCutOffDate() == null ) 
			stmt.setNull(index++, java.sql.Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderCutOffDate());
		if ( customer.getMainOrderExpectedDeliveryDate() == null )
			stmt.setNull(index++, java.sql.Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderExpectedDeliveryDate());
		stmt.setString(index++, customer.isRouteAssistantOnSiteSoilScan() ?  "Y" : "N");
		stmt.setString(index++, customer.isTargetAccount() ?  "Y" : "N");
		stmt.setInt(index++, customer.getMainCustomerType());
		if ( customer.getSortCustomer() != null ) 
			stmt.setLong(index++, customer.getSortCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setInt(index++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(index++, customer.getScrutinyExcludeCheckDV());
		stmt.setString(index++, customer.getCertificate());
		stmt.setDate(index++,customer.getCertifRecDate());
		stmt.setString(index++, customer.getEncryptedId());
		stmt.setString(index++, customer.isNotChargeOutstandingLoans() ?  "Y" : "N");
		stmt.setInt(index++, customer.getGarmentBatchSorting());
		stmt.setString(index++, customer.isBoxDeliveryDocument() ?  "Y" : "N");
		stmt.setByte(index++, customer.getAllowChargeReturnRent());
		stmt.setInt(index++, customer.getReturnRentWeeks() );
		stmt.setByte(index++, customer.getAllowChargeMinRent());
		stmt.setInt(index++, customer.getMinRentWeeks());
		stmt.setInt(index++, customer.getChargeLossUniquePoolDays());
		if (customer.getLossGraceScheme() != null)
			stmt.setLong(index++, customer.getLossGraceScheme().getID());  
		else
			stmt.setNull( index ++, java.sql.Types.NUMERIC);
		stmt.setInt(index++, customer.getLossChargeTrigger());
		stmt.setInt(index++, customer.getCgpSortDefinition() );
		stmt.setByte(index++, customer.getCgpSeal() );
		stmt.setByte(index++, customer.getCgpContainer() );
		stmt.setInt(index++, customer.getPreWashForGarments());
		stmt.setInt(index++, customer.getBonusPaidTo() );
		// The bonus customer column is only filled when bonus is paid to option 4; in that case
		// the bonus customer must be set, otherwise the dereference throws.
		if (customer.getBonusPaidTo() == 4) 
			stmt.setLong(index++, customer.getBonusCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.isBonusPayable() ? "Y" : "N" );
		stmt.setDouble(index++, customer.getBonus() );
		stmt.setInt(index++, customer.getBonusInterval() );
		stmt.setString(index++, customer.getBonusRemark() );
		// This bind happens only for customerRelated 4 or 5 with another customer present; in that
		// branch no parameter is bound by the switch below, so the position is consumed exactly
		// once. For 4 or 5 without another customer, or for any value above 5, no parameter is
		// bound here, the index runs one short and every later column lands one position early.
		if ( customer.getOtherCustomer() != null && ( customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5 ) ) {
			stmt.setLong(index++, customer.getOtherCustomer().getID() );
		}
		// For customerRelated 0 to 3 the related-customer column is derived: 0 gives null, 1 the
		// customer itself, 2 its debtor, 3 its master account.
		switch ( customer.getCustomerRelated() )  {
			case 0:
				stmt.setNull(index++, java.sql.Types.NUMERIC);
				break;
			case 1:
				stmt.setLong(index++, customer.getID());
				break;
			case 2:
				stmt.setLong(index++, customer.getDebtor().getID());
				break;
			case 3:
				// The master account is never null here because a missing one was filled in before
				// the first master account bind.
				stmt.setLong(index++, customer.getMasterAccount().getID());
				break;
		}
		if (customer.getSecondLanguage() != null) stmt.setLong(index++, customer.getSecondLanguage().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, customer.getInsuranceStartDate());
		stmt.setInt(index++, customer.getInvWearerBreakdown() );
		if ( customer.getEdiInfo() != null )
			stmt.setLong(index++, customer.getEdiInfo().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.getEdiValue1());
		stmt.setString(index++, customer.getEdiValue2());
		stmt.setString(index++, customer.getEdiValue3());
		stmt.setString(index++, customer.getEdiValue4());
		stmt.setString(index++, customer.isDepreciationLossCharge() ?  "Y" : "N");
		stmt.setString(index++, customer.isReceiveFromLaundryScan() ?  "Y" : "N");
		stmt.setString(index++, customer.isSendToLaundryScan() ?  "Y" : "N");
		stmt.setInt(index++,  customer.getRepairSpecifOnInvoice() );
		stmt.setInt(index++, customer.getPoRequired());
		stmt.setString(index++, customer.isShowReasonCodeOutscan() ?  "Y" : "N");
		stmt.setString(index++, customer.isSuppressColDelNoteLinen() ?  "Y" : "N");
		stmt.setInt(index++, customer.getAllowRecalcPlannedData() );
		stmt.setDouble(index++, customer.getSalesOrderDisc());
		stmt.setInt(index++, customer.getChargeAmortizedUniqueItems());
		stmt.setInt(index++, customer.getSubcontractor());
		if( customer.getSubcontractPartner() != null )
			stmt.setLong(index++, customer.getSubcontractPartner().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, customer.iscNTUsageReportToEmail() ?  "Y" : "N");
		// A contact person with an ID of zero or less is treated as unset and stored as null.
		if(customer.getcNTUsageReportContactPerson()!= null && customer.getcNTUsageReportContactPerson().getID()> 0)
			stmt.setLong(index++, customer.getcNTUsageReportContactPerson().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, customer.getLinenReduceFactor());
		stmt.setDouble(index++, customer.getContractCoefficient());
		stmt.setString(index++, customer.isUseContractCoefficient() ? "Y" : "N");
		stmt.setString(index++, customer.isReturnSameContainer() ?  "Y" : "N" );
		stmt.setString(index++, customer.isOwnBatch() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getUseSpecificInvoiceCurrency() );
		if (customer.getInvoiceCurrency() != null )
			stmt.setLong(index++, customer.getInvoiceCurrency().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.isCustomGarmentCharge() ?  "Y" : "N" );
		stmt.setString(index++, customer.isUseProdSizeSurchargePricing() ?  "Y" : "N" );	
		// A missing charge-loss reference date is stored as the application's maximum date instead
		// of null, so the column always holds a date.
		stmt.setDate(index++, customer.getChargeLossReferenceDate() != null ? customer.getChargeLossReferenceDate() : ABSUtil.getABSMaxDate() );
		stmt.setInt(index++, customer.getStackCheckMixedProducts() );
		stmt.setDouble(index++, customer.getAutoSoilPercentage() );
		stmt.setString(index++, customer.isGalaxieIncInLossPoolWS() ? "Y" : "N");
		// The WHERE-clause key comes last; it is the same object as customer, since obj was only
		// aliased.
		stmt.setLong(index++, obj.getID());
		// executeUpdate returns the number of rows changed, and zero means no customer row has
		// this ID.
		int rows = stmt.executeUpdate();
		if ( rows == 0 ) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} else {
			// The linked customer_link row is kept in step only after the main update succeeded,
			// so a failed customer update never touches it.
			PreparedStatement stmtLink = null;
			try {
				// The language code is read back with a subquery on the customer table rather than
				// taken from the object, so it reflects the language just written by the update
				// above on the same connection.
				stmtLink = stmt.getConnection().prepareStatement( "update customer_link set customernumber = ? , name = ? , " + 
				"		languagecode = (select l.code from customer c, languages l " + 
				"                   where c.language_id = l.language_id and " + 
		        "                          c.customer_id = ?), " +
				"		legacycustomernumber = ?," +
				"    systemuser_id = ?, timestamp = ? where customer_id = ? ");
				// storeLink must bind in the order of this SQL: customer number, name, customer ID
				// for the subquery, legacy number, system user, timestamp and finally the customer
				// ID of the link row.
				storeLink(stmtLink, customer, sysUserID);
			} finally {
				// The link statement is closed even when binding or executing it throws; the outer
				// statement is owned and closed by the caller.
				if ( stmtLink != null ) { 
					stmtLink.close();
				}
			}
		}
	}

    /**
     * Uses the current transaction's connection and the session's system user, so the link row is
     * written in the same transaction as the customer.
     */
    public void createLink(Customer customer) throws ServerArchipelException {
        createLink(Transaction.getConnection(), customer, getSysUserID());
    }

    /**
     * The customer row must already exist: the language code is read from it, and a missing row
     * ends in ExhaustedResultSetException. Errors of any kind go to ExceptionHandlerServer instead
     * of propagating as SQLException.
     */
    public void createLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        String sql;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String languageCode;

        try {
            sql =
                "select l.code from customer c, languages l "
                    + "where c.language_id = l.language_id and c.customer_id = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                languageCode = rs.getString(1);

            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            // The lookup statement is closed before stmt is reused for the insert. Only the last
            // statement is left for the finally block to close.
            stmt.close();
            rs.close();

            sql =
                "insert into customer_link ( "
                    + "		customer_link_id, "
                    + "		customer_id, "
                    + "		customernumber, "
                    + "		name, "
                    + "		legacycustomernumber, "
                    + "		languagecode, "
                    + "		systemuser_id, "
                    + "		timestamp) "
                    + "	values ( ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sql);
            createLink(stmt, customer, sysUserID, languageCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The link row reuses the customer ID as its own key, so placeholders 1 and 2 both get
     * customer.getID(). At most one link per customer can be created this way. The statement is
     * executed and closed here, so the caller must not execute it again.
     */
    public void createLink(PreparedStatement stmt, Customer customer, long sysUserID, String languageCode) throws SQLException {
        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getID());
        stmt.setLong(3, customer.getNumber());
        stmt.setString(4, customer.getName());
        stmt.setString(5, customer.getLegacyCustomerNumber());
        stmt.setString(6, languageCode);
        stmt.setLong(7, sysUserID);
        // The timestamp is the application server's clock at execution, not a database time.
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        stmt.close();
    }

    public void storeLink(Customer customer) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), customer, getSysUserID());
    }

    /**
     * The language code is re-derived in the update's subquery from the stored customer row. A
     * language change therefore shows up here only once the customer row itself has been written.
     */
    public void storeLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        String sql;
        PreparedStatement stmt = null;

        try {
            sql =
                "update customer_link set customernumber = ? , name = ? , "
                    + "		languagecode = (select l.code from customer c, languages l "
                    + "                   where c.language_id = l.language_id and "
                    + "                          c.customer_id = ?), "
                    + "		legacycustomernumber = ?, "
                    + "   systemuser_id = ?, timestamp = ? where customer_id = ? ";
            stmt = con.prepareStatement(sql);
            storeLink(stmt, customer, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Placeholder order follows the SQL text. Number 3 is the subquery's customer_id and number 7
     * is the where clause, and both are the customer ID. Reordering the set columns means
     * renumbering these. The statement is closed after a single update.
     */
    public void storeLink(PreparedStatement stmt, Customer customer, long sysUserID) throws SQLException {

        stmt.setLong(1, customer.getNumber());
        stmt.setString(2, customer.getName());
        stmt.setLong(3, customer.getID());
        stmt.setString(4, customer.getLegacyCustomerNumber());
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(7, customer.getID());
        stmt.executeUpdate();
        stmt.close();
    }

    @Override
    protected void actionsAfterStorePO(Customer obj) throws ServerArchipelException {

        Customer customer = obj;

        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            boolean result = pdCustomerInternetOptions.existsInternetOptionsForCustomer(cio.getID());
            if (!result) {
                genericCreate(cio);
            } else {
                genericStore(cio);
            }
        } else {
            try {
                pdCustomerInternetOptions.remove(customer.getID(), false);
            } catch (NoDataFoundException e) {
                cio = null;
            } catch (Exception e) {
                // do nothing
            }
        }

        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            try {
                cei.setID(customer.getID());
                // Updates first and creates only when no row exists to update.
                pdCustomerEnvInfo.store(cei, false);
            } catch (NoDataFoundException nfe) {
                genericCreate(cei);
            }
        }

        // Delivery days are rewritten only for the kinds flagged as changed, each under its own
        // fixed type number.
        if (customer.isSaveLinenDeliveryDays()) {
            storeDeliveryDays(customer.getID(), LINEN_TYPE, customer.getLinenDeliveryDays());
        }

        if (customer.isSaveGarmentDeliveryDays()) {
            storeDeliveryDays(customer.getID(), GARMENT_TYPE, customer.getGarmentDeliveryDays());
        }
        if (customer.isSavePwbDeliveryDays()) {
            storeDeliveryDays(customer.getID(), PWB_TYPE, customer.getPwbDeliveryDays());
        }
        
        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        // Billing info and the statement comment are handled only when the customer is its own
        // debtor. An empty or missing description writes nothing and leaves any stored comment as
        // it is.
        if (cbi != null && customer.getDebtor().getID() == customer.getID()) {
            cbi.setID(obj.getID());
            if (customer.getStatementComment() != null
                && customer.getStatementComment().getDescription() != null
                && !customer.getStatementComment().getDescription().equals("")) {
                customer.getStatementComment().setID(customer.getID());
                if (customer.getStatementComment().getDbFlag() == 'I') {
                    genericCreate(customer.getStatementComment());
                } else {
                    genericStore(customer.getStatementComment());
                }
            }
        }

        if (customer.getInvoiceComment() != null
            && customer.getInvoiceComment().getDescription() != null
            && !customer.getInvoiceComment().getDescription().equals("")) {
            customer.getInvoiceComment().setID(customer.getID());
            if (customer.getInvoiceComment().getDbFlag() == 'I') {
                genericCreate(customer.getInvoiceComment());
            } else {
                genericStore(customer.getInvoiceComment());
            }
        }

        // With pre-charge turned off, all pre-charge prices are deleted whatever the in-memory
        // list holds.
        if (!customer.isChargePreCharge()) {
            pdCustomerPrepCharge.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllPrepChargePrices());
        }
        genericStoreAll(customer.getID(), customer.getAllCodeLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllNameLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllCustomersPerCluster());

        genericStoreAll(customer.getID(), customer.getTransportArticles());
        // The container types are copied into a new ArrayList, and null becomes an empty list,
        // because genericStoreAll is called with an ArrayList.
        genericStoreAll(customer.getID(),customer.getCustomerContainerTypes()!= null?customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)):new ArrayList<> ());  
        // Without garment insurance, or with insurance price type 1, the stored insurance prices
        // replace the in-memory ones and all are flagged 'D'. The following genericStoreAll then
        // deletes them.
        if (customer.getGarmentInsurance() == 0 || customer.getInsurancePriceType() == 1) {
            customer.setAllInsurancePrices(genericLoadAll(customer.getID(), CustomerInsurancePrice.class));
            if (customer.getAllInsurancePrices() != null) {
                Iterator<CustomerInsurancePrice> it = customer.getAllInsurancePrices().iterator();
                CustomerInsurancePrice price;
                while (it.hasNext()) {
                    price = it.next();
                    price.setDbFlag('D');
                }
            }
        }
        genericStoreAll(customer.getID(), customer.getAllInsurancePrices());
        if (!customer.isChargeRestockingFee()) {
            pdCustomerRestockingFeePrice.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllRestockingFeePrices());
        }
        if (!customer.isChargeStockCharge()) {
            pdCustomerStockChargePrice.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllStockChargePrices());
        }
        if (customer.getCustomerRouteInfo() != null
            && customer.getCustomerRouteInfo().getRouteDescription() != null
            && !customer.getCustomerRouteInfo().getRouteDescription().equals("")) {
            // A route info flag other than 'I' or 'U' writes nothing.
            if (customer.getCustomerRouteInfo().getDbFlag() == 'I') {
                genericCreate(customer.getCustomerRouteInfo());
            } else if (customer.getCustomerRouteInfo().getDbFlag() == 'U') {
                genericStore(customer.getCustomerRouteInfo());
            }
        }
        // Standard pack amounts are updated only when the bundles setting actually changed and the
        // customer has exactly one active department.
        if (customer.isPreviousUsesBundles() != customer.isUsesBundles() && getNrActiveDepartments(customer.getID()) == 1) {
            updateStandardPackAmount(customer.getID(), customer.isUsesBundles());
        }
        int billingtab = AppServer.getIntSettingValue("BILLINGTAB");
        // With BILLINGTAB set to 2 and an invoice frequency ID of 0, every invoice appendix of the
        // customer is removed one by one.
        if (billingtab == 2 && customer.getInvoiceFrequency().getID() == 0) {
            ArrayList appendixes = pdCustomerInvoiceAppendix.loadAllCustomerInvoiceAppendixes(
                customer.getID(), false);
            if (appendixes != null) {
                PersistentObject po;
                Iterator it = appendixes.iterator();
                while (it.hasNext()) {
                    po = (PersistentObject) it.next();
                    pdCustomerInvoiceAppendix.removeCustomerInvoiceAppendix(customer.getID(), po.getID());
                }
            }
        }

        // Turning locker management off deletes its stored row. A non-'I' row is stored only if it
        // still exists, so an update never recreates a deleted row.
        if (!customer.isLockerManagement() && existsCustomerLockerManagement(customer.getID())) {
            genericRemove(customer.getID(), CustomerLockerManagement.class);
        }

        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            if (customer.getCustomerLockerManagement().getDBFlag() == 'I') {
                genericCreate(customer.getCustomerLockerManagement());
            } else {
                if (existsCustomerLockerManagement(customer.getID())) {
                    genericStore(customer.getCustomerLockerManagement());
                }
            }
        }

        if (hasPWBBASSIS() && customer.getCustomerResidentialSettings() != null) {
            customer.getCustomerResidentialSettings().setID(customer.getID());
            // Any flag other than 'D', 'I' or 'U' leaves the residential settings untouched.
            switch (customer.getCustomerResidentialSettings().getDbFlag()) {
                case 'D':
                    genericRemove(customer.getID(), CustomerResidentialSettings.class);
                    break;
                case 'I':
                    genericCreate(customer.getCustomerResidentialSettings());
                    break;
                case 'U':
                    genericStore(customer.getCustomerResidentialSettings());
                    break;
            }
        }

        if (hasCRM()) {
            try {
                // Zero updated rows in the CRM interface raise a warning naming the customer
                // number. The warning and any other failure go to the handler and do not stop the
                // remaining steps.
                if (pdCustomerInterface.updateBillCust(customer.getNumber(), customer.getDebtor().getNumber()) == 0) {
                    throw new WarningException(getResourceBundle().getString("msgPDCustomerInterface") + " " + customer.getNumber(), "");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        if (hasCRM() && customer.isInformationChanged()) {
            // The export needs the market segment code, so the segment is loaded when only its ID
            // is known.
            if (customer.getMarketSegment().getCode() == null) {
                genericLoadInfo(customer.getMarketSegment());
            }
            // The export mode is "N" for the new CRM interface and "C" otherwise.
            if (customer.isNewCRMInterface()) {
                pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), customer, null, "N");
            } else {
                pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), customer, null, "C");
            }
        }

        if (customer.addCogPrice()) {
            createCogPriceListPerCustomer(customer.getID());
        }
        if (hasBDE()) {
            genericStoreAll(customer.getID(), customer.getAllVisitingMonths());
        }

        if (hasCRM()) {
            genericLoad(customer.getDefaultBU());
            pdCustomerInterface.updatePlantForCustomer(customer.getDefaultBU().getPlant().getCode(), customer.getNumber());
        }

        // Service cost prices are stored only when isChargeServiceCosts is false.
        if (!customer.isChargeServiceCosts()) {            
            genericStoreAll(customer.getID(), customer.getAllCustomerServiceCostsPrices());
        }
        
        export_AxaptaDK(customer, null);
        if (hasEasyCare()) {
            pdProductListPerCustomer.updateImageCare(customer.getID(), customer.getGarmentInsurance());
            if (customer.getGarmentInsurance() != 0) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("pricetype", 1,
                    Long.valueOf(9L), 9);
                sc.addCondition("defaultpricelist", 1,
                    "Y", 9);
                ArrayList<GeneralPriceList> gpls = genericGetAll(sc, GeneralPriceList.class);
                // No default general price list (price type 9) ends the whole method here, and all
                // later steps are skipped.
                if (gpls == null || gpls.size() == 0) {
                    return;
                }
                GeneralPriceList defaultGeneralPriceList = gpls.get(0);

                sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1,
                    Long.valueOf(customer.getID()), 9);
                sc.addCondition("generalPriceListID", 1,
                    Long.valueOf(defaultGeneralPriceList.getID()), 9);
                ArrayList<PriceListPerCustomer> plcs = genericGetAll(sc, PriceListPerCustomer.class);
                // With no price list link for this customer and the default list, one is added.
                // Otherwise the first link found is reactivated.
                if (plcs == null || plcs.size() == 0) {
                    pdPriceListPerCustomer.addPriceListPerCustomer(customer,
                        9L, 99L, defaultGeneralPriceList.getID());
                } else {
                    PriceListPerCustomer plc = plcs.get(0);
                    // This return also skips all remaining steps of the method.
                    if (plc.getDateInactive() == ABSUtil.getABSMaxDate()) {
                        return;
                    }
                    Date currentDate = new java.sql.Date(System.currentTimeMillis());
                    // The new active date is the current date when compareSQLDates returns 1 for
                    // it against the insurance start date, and the insurance start date otherwise.
                    // The inactive date becomes the ABS maximum date.
                    if (ABSUtil.compareSQLDates(currentDate, customer.getInsuranceStartDate()) == 1) {
                        plc.setDateActive(currentDate);
                    } else {
                        plc.setDateActive(customer.getInsuranceStartDate());
                    }
                    plc.setDateInactive(ABSUtil.getABSMaxDate());
                    genericStore(plc);
                }
            } else {
                pdPriceListPerCustomer.inactivateAllPlcsEasyCare(customer.getID());
            }
        }

        if (hasKNT() && !customer.iscNTUsageReportToEmail()) {
            pdDeliveryPoint.inactivateAllContainerUsageReportsByEmail(customer.getID());
        }
        
        // Flex fields are replaced as a whole. All stored ones for this customer's dialog are
        // deleted, then every in-memory field is tied to the dialog and customer and flagged 'I'
        // for reinsertion. An empty list leaves the customer with none.
        if (hasFlexFields()){
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Customer");
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
            if (obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
                Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
                while (it.hasNext()) {
                    DialogFlexFields dff = it.next();
                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                }

                genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
            }
        }
        
        if (obj.getCustomerBudgetProtection() != null) {
            obj.getCustomerBudgetProtection().setID(obj.getID());
            // The flags are tested one after another, not as else branches. A 'D' removes the row
            // and drops the object from the customer.
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'I') {
                genericCreate(obj.getCustomerBudgetProtection());
            }
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'U') {
                genericStore(obj.getCustomerBudgetProtection());
            }
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'D') {
                genericRemove(obj.getCustomerBudgetProtection().getID(), CustomerBudgetProtection.class);
                obj.setCustomerBudgetProtection(null);
            }
        }
        if (obj.getCustomerStockChargeInfo() != null) {
            obj.getCustomerStockChargeInfo().setID(obj.getID());
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'I') {
                genericCreate(obj.getCustomerStockChargeInfo());
            }
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'U') {
                genericStore(obj.getCustomerStockChargeInfo());
            }
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'D') {
                genericRemove(obj.getCustomerStockChargeInfo().getID(), CustomerStockChargeInfo.class);
                obj.setCustomerStockChargeInfo(null);
            }
        }
        
        // An image ID of -1 means the image is not stored.
        if(obj.getMyUniformAssistantImage().getID() != -1)  {
            genericStore(obj.getMyUniformAssistantImage());
        }
        
        if((hasOneOffSpecialSizeCharge() && hasContractManagement()) 
            || hasMerchandiseBuyOutCharge()
            || hasGuaranteedMinimumDelivery()) {
            // A timestamp means the row was loaded before, so an update is tried first and falls
            // back to create when no row exists. Without a timestamp a new row is created.
            if(obj.getCustomerExtraInfo() != null && obj.getCustomerExtraInfo().getTimestamp() != null ) {
                try {  
                    genericStore(obj.getCustomerExtraInfo());
                } catch (NoDataFoundException ex) {
                    genericCreate(obj.getCustomerExtraInfo());
                }
            } else {
                genericCreate(obj.getCustomerExtraInfo());
            }
        }
    }

  /**
   * Writes one XML file per call describing the customer, its debtor and pay-by data, and at most
   * one contact. Nothing is written when the AXAPTADK module is absent or the customer has no
   * billing info.
   */
  @Override
  public void export_AxaptaDK(Customer customer, Contact contact)
          throws ServerArchipelException {
    boolean hasAxaptaDK = false;
    // A failure while checking the module is handled and treated as "module not present", so the
    // export is skipped.
    try {
      hasAxaptaDK = AppServer.getInstance().hasModule("AXAPTADK");
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }

    if (!hasAxaptaDK) {
      return;
    }

    // Everything below reads getCustomerBillingInfo() without a further null check, so this early
    // return is what keeps those calls valid.
    if (customer.getCustomerBillingInfo() == null) {
      return;
    }
    String charsetName = ABSUtil.getCharsetForSystemSetting(0);

    String exportDirName = null;

    try {
      // Without an export directory there is nowhere to write, so a failed lookup ends the export
      // instead of falling back to a default.
      exportDirName = AppServer.getStringSettingValue("EXPDIRAXAPTA");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");

      return;
    }
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    SimpleDateFormat sdfExp = new SimpleDateFormat("ddMMyyyy");


    // The pay-by customer's number takes precedence. For a pay-by customer numbered 1234 the file
    // is named Export_Customer_<yyyyMMdd_hhmmss>_1234.xml.
    long custNr = customer.getNumber();


    if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
      custNr = customer.getCustomerBillingInfo().getPayByCustomer().getNumber();
    }

    String FileName = "Export_Customer_" + this.sdf.format(new Timestamp(System.currentTimeMillis())) + "_" + custNr + ".xml";


    try {
      File file = new File(exportDirName, FileName);

      // append=false, so a file that already has the same name is overwritten rather than
      // extended.
      fos = new FileOutputStream(file.getAbsolutePath(), false);
      osw = new OutputStreamWriter(fos, charsetName);

      // The encoding declared in the header is the same charset the writer encodes with, so
      // readers decode the bytes as written.
      osw.write("<?xml version=\"1.0\" encoding =\"" + charsetName + "\"?>" + "\r\n");

      osw.write("<Customer>\r\n");

      osw.write("\t<DATEACTIVE>" + sdfExp.format(customer.getDateActive()) + "</DATEACTIVE>" + "\r\n");


      // The maximum ABS date means "no end date", and it is exported as an empty element, the same
      // as null.
      if ((customer.getDateInactive() != null) && (ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), customer.getDateInactive()) != 0)) {
        osw.write("\t<DATEINACTIVE>" +
                sdfExp.format(customer.getDateInactive()) +
                "</DATEINACTIVE>" + "\r\n");
      } else {
        osw.write("\t<DATEINACTIVE></DATEINACTIVE>\r\n");
      }

      // Customer whose master data is exported: the pay-by customer when the customer is its own debtor, otherwise the debtor
      Customer useCust = customer;


      if ((customer.getDebtor() != null) &&
              (customer.getID() == customer.getDebtor().getID()) &&
              (customer.getCustomerBillingInfo().getPayByCustomer() != null)) {
        useCust = customer.getCustomerBillingInfo().getPayByCustomer();
        load(useCust);

      } else if ((customer.getDebtor() != null) &&
              (customer.getID() == customer.getDebtor().getID()) &&
              (customer.getCustomerBillingInfo().getPayByCustomer() == null)) {
        useCust = customer;
      } else if (customer.getDebtor() != null) {
        useCust = customer.getDebtor();
        load(useCust);

      }


      // Guarantees a non-null source for the master-data fields that follow.
      if (useCust == null) {
        useCust = customer;
      }

      osw.write("\t<BUSINESSUNITCODE>" + ABSUtil.formatXMLString(useCust.getDefaultBU().getCode()) + "</BUSINESSUNITCODE>" + "\r\n");
      osw.write("\t<LEGALNAME>" + ABSUtil.formatXMLString(useCust.getLegalName()) + "</LEGALNAME>" + "\r\n");
      osw.write("\t<NAME>" + ABSUtil.formatXMLString(useCust.getName()) + "</NAME>" + "\r\n");
      osw.write("\t<EXTRANAME2>" + ABSUtil.formatXMLString(useCust.getExtraname2()) + "</EXTRANAME2>" + "\r\n");


      Customer invoiceCust = null;

      // Only the values 0 (customer itself) and 1 (debtor) select an invoice recipient. The debtor
      // is loaded first so its invoice address is populated.
      if (customer.getSendInvoiceTo() == 0) {
        invoiceCust = customer;

      } else if (customer.getSendInvoiceTo() == 1) {
        invoiceCust = customer.getDebtor();
        load(invoiceCust);
      }

      osw.write("\t<INVOICEADDRESS>" + ((invoiceCust.getInvoiceAddress() != null) ?
              ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getStreet()) : "") + "</INVOICEADDRESS>" + "\r\n");

      osw.write("\t<COUNTRYCODE>" + ABSUtil.formatXMLString(useCust.getCountry().getCode()) + "</COUNTRYCODE>" + "\r\n");

      osw.write("\t<CURRENCYCODE>" + ABSUtil.formatXMLString(useCust.getCurrency().getCode()) + "</CURRENCYCODE>" + "\r\n");

      osw.write("\t<LANGUAGECODE>" + ABSUtil.formatXMLString(useCust.getLanguage().getCode()) + "</LANGUAGECODE>" + "\r\n");

      osw.write("\t<INVOICEZIPCODE>" + ((invoiceCust.getInvoiceAddress() != null) ?
              ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getZipCode()) : "") + "</INVOICEZIPCODE>" + "\r\n");

      osw.write("\t<INVOICECITY>" + ((invoiceCust.getInvoiceAddress() != null) ?
              ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getCity()) : "") + "</INVOICECITY>" + "\r\n");

      osw.write("\t<PHONENO>" + ABSUtil.formatXMLString(useCust.getPhoneNo()) + "</PHONENO>" + "\r\n");


      // The contact person is looked up under the pay-by customer when one exists, matching the
      // customer number used in the file name.
      long custID = customer.getID();
      if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
        custID = customer.getCustomerBillingInfo().getPayByCustomer().getID();
      }
      ContactPerson cp = getContactPersonForExportAxaptaDK(custID);

      if (cp != null) {

        osw.write("\t<CONTACTPERSONNAME>" + ABSUtil.formatXMLString(cp.getName()) + "</CONTACTPERSONNAME>" + "\r\n");


        if (cp.getPhone() != null) {
          osw.write("\t<CONTACTPERSONPHONE>" + ABSUtil.formatXMLString(cp.getPhone()) + "</CONTACTPERSONPHONE>" + "\r\n");
        } else {
          osw.write("\t<CONTACTPERSONPHONE></CONTACTPERSONPHONE>\r\n");
        }
      } else {
        osw.write("\t<CONTACTPERSONNAME></CONTACTPERSONNAME>\r\n");
        osw.write("\t<CONTACTPERSONPHONE></CONTACTPERSONPHONE>\r\n");
      }


      osw.write("\t<FAX>" + ((useCust.getFaxNo() != null) ? ABSUtil.formatXMLString(useCust.getFaxNo()) : "") + "</FAX>" + "\r\n");


      if (customer.getDebtor() != null) {
        osw.write("\t<BILLTOCUSTOMERNUMBER>" + customer.getDebtor().getNumber() + "</BILLTOCUSTOMERNUMBER>" + "\r\n");
      } else {
        osw.write("\t<BILLTOCUSTOMERNUMBER></BILLTOCUSTOMERNUMBER>\r\n");
      }


      // The debtor is loaded only when its billing info is missing, so the pay-by and payment-term
      // checks below see its data.
      if ((customer.getDebtor() != null) && (customer.getDebtor().getCustomerBillingInfo() == null)) {
        load(customer.getDebtor());
      }


      if ((customer.getDebtor() != null) &&
              (customer.getDebtor().getCustomerBillingInfo() != null) && (customer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null)) {
        osw.write("\t<PAYBYCUSTOMERNUMBER>" + customer.getDebtor().getCustomerBillingInfo().getPayByCustomer().getNumber() + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
      } else {
        // Without a debtor-level pay-by customer, the debtor's number is used, or the customer's
        // own number when there is no debtor.
        osw.write("\t<PAYBYCUSTOMERNUMBER>" + ((customer.getDebtor() != null) ? customer.getDebtor().getNumber() : customer.getNumber()) + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
      }


      String marketSegmentDescription = "";
      if (useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()) != null) {
        marketSegmentDescription = useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()).getDescription();
      }
      osw.write("\t<MARKETSEGMENTDESC>" + ABSUtil.formatXMLString(marketSegmentDescription) + "</MARKETSEGMENTDESC>" + "\r\n");


      osw.write("\t<TAXABLE>" + (useCust.isTaxable() ? "Y" : "N") + "</TAXABLE>" + "\r\n");

      osw.write("\t<COCNUMBER>" + useCust.getCocNumber() + "</COCNUMBER>" + "\r\n");

      // A flag value of 1 always yields an empty master account. A customer that is its own master
      // account exports its own number.
      if (useCust.getUseMasterAccount() == 1) {
        osw.write("\t<MASTERACCOUNTNUMBER></MASTERACCOUNTNUMBER>\r\n");
      } else if (useCust.getMasterAccount() != null) {
        if (useCust.getMasterAccount().getID() == useCust.getID()) {
          osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
        } else {
          osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getMasterAccount().getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
        }
      } else {
        osw.write("\t<MASTERACCOUNTNUMBER></MASTERACCOUNTNUMBER>\r\n");
      }
      osw.write("\t<ILNNUMBER>" + useCust.getIlnNumber() + "</ILNNUMBER>" + "\r\n");


      if ((customer.getDebtor() != null) &&
              (customer.getDebtor().getCustomerBillingInfo() != null) &&
              (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null)) {
        osw.write("\t<PAYMENTTERMCODE>" +
                ABSUtil.formatXMLString(
                        customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode()) +
                "</PAYMENTTERMCODE>" + "\r\n");
      } else {
        osw.write("\t<PAYMENTTERMCODE></PAYMENTTERMCODE>\r\n");
      }

      if (useCust.getAcquisitionCode() != null) {
        osw.write("\t<ACQUISITIONDESC>" + ABSUtil.formatXMLString(useCust.getAcquisitionCode().getDescription()) + "</ACQUISITIONDESC>" + "\r\n");
      } else {
        osw.write("\t<ACQUISITIONDESC></ACQUISITIONDESC>\r\n");
      }


      // A credit limit of 0 counts as unset. The value is truncated, not rounded: 1500.75 is
      // written as 1500. The debtor's limit is used only when the customer itself has no billing
      // info.
      if ((useCust.getCustomerBillingInfo() != null) && (useCust.getCustomerBillingInfo().getCreditLimit() != 0.0D)) {
        osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
      } else if ((useCust.getCustomerBillingInfo() == null) && useCust.getDebtor() != null &&
              (useCust.getDebtor().getCustomerBillingInfo() != null) && (useCust.getDebtor().getCustomerBillingInfo().getCreditLimit() != 0.0D)) {
        osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getDebtor().getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
      } else {
        osw.write("\t<CREDITLIMIT></CREDITLIMIT>\r\n");
      }

      osw.write("\t<EXTRANAME1>" + ABSUtil.formatXMLString(useCust.getExtraname1()) + "</EXTRANAME1>" + "\r\n");

      osw.write("\t<CUSTOMERCONTACTS>\r\n");
      if (contact != null) {
        osw.write("\t\t<CONTACT>\r\n");
        osw.write("\t\t\t<CONTACTDATE>" + contact.getNewDate() + "</CONTACTDATE>" + "\r\n");
        osw.write("\t\t\t<CALLNUMBER>" + contact.getCallNumber() + "</CALLNUMBER>" + "\r\n");
        // Newlines become spaces so each note stays on one line inside the element.
        osw.write("\t\t\t<CONTACTNOTE>" + ABSUtil.formatXMLString(contact.getContactNotes().replaceAll("\n", " ")) + "</CONTACTNOTE>" + "\r\n");
        osw.write("\t\t</CONTACT>\r\n");
      }

      osw.write("\t</CUSTOMERCONTACTS>\r\n");


      osw.write("</Customer>\r\n");
    } catch (IOException ex) {
      // Failures are handled here and not rethrown, so the caller gets no exception and a partly
      // written file can remain.
      ExceptionHandlerServer.handle(ex, " ");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    } finally {
      // The writer is closed before the stream so its buffered characters are flushed into the
      // file first.
      try {
        if (osw != null) {
          osw.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex, " ");
      }
    }
  }

  /**
   * Returns the first contact person with the BOGHOL function code for the customer, or null when
   * there is no match or the query fails.
   */
  private ContactPerson getContactPersonForExportAxaptaDK(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    ContactPerson cp = null;

    try {
      String sqlStatement = " select cp.contactperson_id, cp.name, cp.phone  from contactperson cp   where cp.customer_id = ? and        cp.contactpersonfunction_id = (                                        select cpf.contactpersonfunction_id                                        from contactpersonfunction cpf                                        where cpf.code = 'BOGHOL'                                      ) ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();

      // Only the first row is used. Any further matching contact persons are ignored.
      if (rs.next()) {
        cp = new ContactPerson(rs.getLong(1));
        cp.setName(rs.getString(2));
        cp.setPhone(rs.getString(3));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return cp;
  }

  /**
   * Returns the customer's contacts whose date falls on or after the day of ts. trunc drops the
   * time part, so a ts of 14:30 still includes contacts from earlier that day. The list is empty
   * when none match or the query fails.
   */
  private ArrayList getContactsForExportAxaptaDK(long customerID, Timestamp ts) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList ar = new ArrayList();

    try {
      String sqlStatement = " select c.newdate, c.callnumber, c.contactnotes    from contact c   where c.customer_link_id = ? and         c.newdate >= trunc( ? ) ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);
      stmt.setTimestamp(2, ts);

      rs = stmt.executeQuery();


      while (rs.next()) {
        Contact c = new Contact();

        c.setNewDate(rs.getDate(1));
        c.setCallNumber(rs.getLong(2));
        c.setContactNotes(rs.getString(3));

        ar.add(c);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ar;
  }

	/**
	 * Reads the customer columns in order, starting at the given index, and
	 * returns the index of the next unread column.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Customer po, int index, boolean loadAll) throws SQLException {
		// The index moves forward once per column read; a row with loadAll false consumes nine
		// fewer columns than one with loadAll true (four master account columns plus five sales
		// columns).
		Customer cust = po;
		cust.setNumber(rs.getLong(index++));
		cust.setName(rs.getString(index++));
		cust.setPhoneNo(rs.getString(index++));
		cust.setLegalName(rs.getString(index++));
		cust.setFaxNo(rs.getString(index++));
		cust.setEMail(rs.getString(index++));
		cust.setDateActive(rs.getDate(index++));
		cust.setDateInactive(rs.getDate(index++));
		// Y/N columns become true only for an exact "Y"; NULL, "N" or lowercase "y" all give
		// false.
		cust.setActive(("Y".equals(rs.getString(index++))));
		cust.setRemark(rs.getString(index++));
		cust.setSicCode(rs.getString(index++));
		cust.setSearchName(rs.getString(index++));
		cust.setLegacyCustomerNumber(rs.getString(index++));
		cust.setOccupancyFromStockCount(("Y".equals(rs.getString(index++))));
		// Links read without a NULL check become objects with id 0 when the column is NULL.
		cust.setDebtor(new Debtor(rs.getLong(index++)));
		cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
		cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
		cust.setUseMasterAccount(rs.getInt(index++));
		cust.setMarketSegment(new MarketSegment(rs.getLong(index++)));
		cust.setSalesArea(new SalesArea(rs.getLong(index++)));
		// we need to read the currency symbol aswell:
		Currency currency = new Currency(rs.getLong(index++));
		// A failure to load the currency is logged and swallowed, so the customer still loads,
		// carrying a currency that holds only its id.
		try {
			genericLoad(currency);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Could not load currency, error is ").append(
					ex.getMessage()).toString());
		}
		cust.setCurrency(currency);

		cust.setCountry(new Country(rs.getLong(index++)));
		cust.setLanguage(new Language(rs.getLong(index++)));
		cust.setVisitAddress(new Address(rs.getLong(index++)));
		cust.setMailAddress(new Address(rs.getLong(index++)));
		cust.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
		cust.setSoilCount(("Y".equals(rs.getString(index++))));
		cust.setDeliveryNoteLayout(new FormLayout(rs.getLong(index++)));
		long consigID = rs.getLong(index++);
		// wasNull must be checked right after the getLong it belongs to; getLong returns 0 for
		// NULL, so the id alone cannot show a missing link.
		if (rs.wasNull()) {
			cust.setConsignmentNoteLayout(null);
		} else {
			cust.setConsignmentNoteLayout(new FormLayout(consigID));
		}

		cust.setConsignmentNoteLevel(rs.getInt(index++));
		cust.setInternetOrdering(("Y".equals(rs.getString(index++))));
		cust.setImportOccupancyHHT(("Y".equals(rs.getString(index++))));
		cust.setReturnLinen(rs.getInt(index++));
		cust.setReturnGarments(rs.getInt(index++));
		cust.setCodeGarmentsUniquely(("Y".equals(rs.getString(index++))));
		cust.setDaysNoPrepCharge(rs.getShort(index++));
		cust.setChargeRepairs(rs.getInt(index++));
		cust.setGarmentRentSpecification(rs.getInt(index++));
		cust.setSwingSuitDelivery(("Y".equals(rs.getString(index++))));
		cust.setUsesGarmentDispenser(("Y".equals(rs.getString(index++))));
		cust.setLockerManagement(("Y".equals(rs.getString(index++))));
		long firstDaysGradeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setFirstDaysGrade(null);
		} else {
			QualityGrade grade = new QualityGrade(firstDaysGradeId);
			cust.setFirstDaysGrade(grade);
		}

		cust.setDaysSpecialGrade(rs.getShort(index++));
		long firstIssueGradeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setFirstIssueGrade(null);
		} else {
			QualityGrade grade = new QualityGrade(firstIssueGradeId);
			cust.setFirstIssueGrade(grade);
		}
		long qualityGradeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setQualityGrade(null);
		} else {
			QualityGrade grade = new QualityGrade(qualityGradeId);
			cust.setQualityGrade(grade);
		}
		long serviceTeamId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setServiceTeam(null);
		} else {
			ServiceTeam team = new ServiceTeam(serviceTeamId);
			cust.setServiceTeam(team);
		}
		cust.setStandardQtyDefinition(rs.getInt(index++));
		cust.setCorrectShortages(("Y".equals(rs.getString(index++))));
		cust.setCorrectOverDeliveries(("Y".equals(rs.getString(index++))));
		cust.setInvoiceLayout(new FormLayout(rs.getLong(index++)));
		cust.setInvoiceCopies(rs.getInt(index++));
		cust.setMinimumInvoiceAmount(rs.getDouble(index++));
		cust.setTaxable(("Y".equals(rs.getString(index++))));
		cust.setPaymentMethod(rs.getInt(index++));
		cust.setPaymentType(rs.getInt(index++));
		long idStates = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setStates(null);
		} else {
			cust.setStates(new States(idStates));
		}
		long idCountyTax = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCountyTaxAuthority(null);
		} else {
			cust.setCountyTaxAuthority(new CityCounty(idCountyTax));
		}
		long idCityTax = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCityTaxAuthority(null);
		} else {
			cust.setCityTaxAuthority(new CityCounty(idCityTax));
		}
		cust.setMarkingGarment(rs.getString(index++));
		cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));

		long codeLabelLayoutId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCodeLabelLayout(null);
		} else {
			LabelLayout layout = new LabelLayout(codeLabelLayoutId);
			cust.setCodeLabelLayout(layout);
		}

		long nameLabelLayoutId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setNameLabelLayout(null);
		} else {
			LabelLayout layout = new LabelLayout(nameLabelLayoutId);
			cust.setNameLabelLayout(layout);
		}
		cust.setAllowPrepChargePerTemplate(("Y".equals(rs.getString(index++))));
		cust.setEmblemSpecification(rs.getInt(index++));
		cust.setAllowNegativeStockCount(("Y".equals(rs.getString(index++))));
		cust.setOutScanSort(rs.getInt(index++));
		cust.setChargeWashFirstIssue(("Y".equals(rs.getString(index++))));
		cust.setAllowAutomaticSales(("Y".equals(rs.getString(index++))));
		cust.setCustomerRelated(rs.getInt(index++));
		cust.setChargeResidualValue(("Y".equals(rs.getString(index++))));
		cust.setRentPeriod(rs.getInt(index++));
		cust.setSplitInvoices(rs.getInt(index++));
		cust.setVatNumber(rs.getString(index++));
		long chainId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setChain(null);
		} else {
			cust.setChain(new Chain(chainId));
		}
		cust.setSystemUserID(rs.getLong(index++));
		cust.setTimestamp(rs.getTimestamp(index++));
		cust.setGarmentInsurance(rs.getInt(index++));

		long invoiceAddressId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setInvoiceAddress(null);
		} else {
			cust.setInvoiceAddress(new Address(invoiceAddressId));
		}
		cust.setIlnNumber(rs.getLong(index++));
		cust.setUsesBundles(("Y".equals(rs.getString(index++))));
		// The previous value keeps the loaded state so a later change to the bundle setting can be
		// detected.
		cust.setPreviousUsesBundles(cust.isUsesBundles());
		cust.setExtraname1(rs.getString(index++));
		cust.setExtraname2(rs.getString(index++));
		cust.setScansOnDeliveryNote(rs.getInt(index++));
		cust.setAssociationType(rs.getInt(index++));
		cust.setDirectInvDeliveries(("Y".equals(rs.getString(index++))));
		cust.setDirectInvCleanWeights(("Y".equals(rs.getString(index++))));
		cust.setDirectInvSoilWeights(("Y".equals(rs.getString(index++))));
		cust.setDirectInvMinimumAmount(rs.getDouble(index++));
		cust.setUseCoverPage(("Y".equals(rs.getString(index++))));
		cust.setBulkDelivery(("Y".equals(rs.getString(index++))));
		cust.setOwnedContainer(rs.getInt(index++));
		cust.setEdiMethod(rs.getInt(index++));
		cust.setDelnoteForBulkputupItems(rs.getInt(index++));
		cust.setInsurancePriceType(rs.getInt(index++));
		cust.setPasserByCustomer(("Y".equals(rs.getString(index++))));
		long misTurnoverSegmentId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setMISTurnoverSegment(null);
		} else {
			cust.setMISTurnoverSegment(new MISTurnoverSegment(misTurnoverSegmentId));
		}
		cust.setDepositStockAllowed(("Y".equals(rs.getString(index++))));
		cust.setSeasonAutoflagAllowed(("Y".equals(rs.getString(index++))));
		cust.setSignatureRequired(("Y".equals(rs.getString(index++))));
		cust.setWeeklyMinInvAmount(("Y".equals(rs.getString(index++))));
		cust.setOutscanconfirmwearerchng(("Y".equals(rs.getString(index++))));
		cust.setFlatRatedTypeCharge(("Y".equals(rs.getString(index++))));
		cust.setInscanBasedForecast(("Y".equals(rs.getString(index++))));
		cust.setLoadingProgram(rs.getString(index++));
		cust.setDirectInvSalesNotes(("Y".equals(rs.getString(index++))));
		cust.setDeliveryNoteWithPrices(("Y".equals(rs.getString(index++))));
		cust.setAutoLoadPacking(("Y".equals(rs.getString(index++))));
		cust.setChargePreCharge(("Y".equals(rs.getString(index++))));
		cust.setChargeRestockingFee(("Y".equals(rs.getString(index++))));
		cust.setChargeStockCharge(("Y".equals(rs.getString(index++))));
		long plantDepartmentId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setPlantDepartment(null);
		} else {
			cust.setPlantDepartment(new PlantDepartment(plantDepartmentId));
		}
		cust.setChargeLossCharge(("Y".equals(rs.getString(index++))));
		long nationalAccountId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setNationalAccount(null);
		} else {
			cust.setNationalAccount(new NationalAccount(nationalAccountId));
		}
		cust.setAlternateSorting(("Y".equals(rs.getString(index++))));
		cust.setInheritMaPriceList(("Y".equals(rs.getString(index++))));
		cust.setRestrictOnMAProducts(("Y".equals(rs.getString(index++))));
		Date lostDate = rs.getDate(index++);
		// getDate already returns null for SQL NULL; the wasNull check makes that explicit.
		cust.setLostDate(rs.wasNull() ? null : lostDate);
		cust.setContractWeeksLeft(rs.getLong(index++));
		cust.setLostRevenueAmount(rs.getDouble(index++));
		cust.setChargeRepairCog(rs.getInt(index++));
		cust.setCompletnessCheckContainer(("Y".equals(rs.getString(index++))));
		cust.setAllocationMethod(rs.getInt(index++));
		cust.setCOGAllowedOnlyPLPC(("Y".equals(rs.getString(index++))));
		cust.setStandardsBasedOn(rs.getInt(index++));
		// for business logic purpose fill the boolean field 'own MA'
		cust.setOwnMasterAccount(cust.getUseMasterAccount() == 2 && cust.getID() == cust.getMasterAccount().getID());
		// for business logic purpose fill the boolean field 'own debtor'
		cust.setOwnDebtor(cust.getID() == cust.getDebtor().getID());
		cust.setCocNumber(rs.getString(index++));
		cust.setPnNumber(rs.getString(index++));
		long serviceEmployeeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setServiceEmployee(null);
		} else {
			cust.setServiceEmployee(new Employee(serviceEmployeeId));
		}

		long commonCustomerId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCommonCustomer(null);
		} else {
			cust.setCommonCustomer(new Customer(commonCustomerId));
		}
		cust.setBonusAgreement(("Y".equals(rs.getString(index++))));
		long acquisitionCodeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setAcquisitionCode(null);
		} else {
			cust.setAcquisitionCode(new AcquisitionCode(acquisitionCodeId));
		}
		long customerRankingId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCustomerRanking(null);
		} else {
			cust.setCustomerRanking(new CustomerRanking(customerRankingId));
		}
		cust.setTdcCode(rs.getLong(index++));
		cust.setSendInvoiceTo(rs.getInt(index++));
		cust.setWearerGarmentsBudget(("Y".equals(rs.getString(index++))));
		cust.setExportDateFin(rs.getTimestamp(index++));
		cust.setAllowOtherContracts(("Y".equals(rs.getString(index++))));
		cust.setAllowOtherPriceLists(("Y".equals(rs.getString(index++))));
		cust.setMasterAccountRelation(rs.getInt(index++));
		cust.setCrmCustomerNumber(rs.getString(index++));
		cust.setPrintTaxOnAppendix(("Y".equals(rs.getString(index++))));
		// InternalBU
		long internalBUId = rs.getLong(index++);
		if (!rs.wasNull()) {
			cust.setInternalBU(new BusinessUnit(internalBUId));
		} else {
			cust.setInternalBU(null);
		}

		// ContactPerson Consignmentnote
		long consignmentContactPersonID = rs.getLong(index++);
		// When the column is NULL the consignment contact person is left as it was, not set to
		// null.
		if (!rs.wasNull()) {
			cust.setConsignmentContactPerson(new ContactPerson(consignmentContactPersonID));
		}
		// Consignmentnote To Email
		cust.setConsignmentnoteToEmail(("Y".equals(rs.getString(index++))));

		// LinenOrderingMethodID
		cust.setLinenOrderingMethod(rs.getInt(index++));

		// ChargeLossForPoolItems
		cust.setChargeLossForPoolItems(rs.getInt(index++));

		// InternalCalcPercentageLog
		double intCalc = rs.getDouble(index++);
		// A NULL percentage is stored as -999.0 so it can be told apart from a real 0 percent.
		if (rs.wasNull()) {
			cust.setInternalCalcPercentageLog(-999.0);
		} else {
			cust.setInternalCalcPercentageLog(intCalc);
		}

		// InternalCalcPercentageCog
		intCalc = rs.getDouble(index++);
		// Same NULL sentinel, -999.0, as the logistics percentage above.
		if (rs.wasNull()) {
			cust.setInternalCalcPercentageCog(-999.0);
		} else {
			cust.setInternalCalcPercentageCog(intCalc);
		}

		// PrintLoadOptimizerDocument
		cust.setPrintLoadOptimizerDocument(rs.getByte(index++));

		// DeliveryTerm
		long deliveryTermID = rs.getLong(index++);
		// A NULL delivery term leaves the existing value unchanged.
		if (!rs.wasNull()) {
			cust.setDeliveryTerm(new DeliveryTerm(deliveryTermID));
		}

		// setInformPriceUpdate
		cust.setInformPriceUpdate(("Y".equals(rs.getString(index++))));

		// setAllowPartialInvoicing
		cust.setAllowPartialInvoicing(("Y".equals(rs.getString(index++))));

		// CleanReturnFreeOfCharge
		cust.setCleanReturnFreeOfCharge(("Y".equals(rs.getString(index++))));

		// ScrutinyExcludeCheckBags
		cust.setScrutinyExcludeCheckBags(rs.getInt(index++));

		// ScrutinyExcludeCheckDV
		cust.setScrutinyExcludeCheckDV(rs.getInt(index++));

		// NotChargeOutstandingLoans
		cust.setNotChargeOutstandingLoans(("Y".equals(rs.getString(index++))));

		// InsuranceStartDate
		cust.setInsuranceStartDate(rs.getDate(index++));

		// InvWearerBreakdown
		cust.setInvWearerBreakdown(rs.getInt(index++));

		// SalesOrderDisc
		cust.setSalesOrderDisc(rs.getDouble(index++));
		// CNTUsageReportToEmail
		cust.setcNTUsageReportToEmail(("Y".equals(rs.getString(index++))));

		// CntUsageReportContactPerson
		long contactPerson_id = rs.getLong(index++);
		// A zero or NULL id (getLong returns 0 for NULL) leaves the usage report contact person
		// unchanged rather than clearing it.
		if (contactPerson_id > 0) {
			ContactPerson contactperson = new ContactPerson(contactPerson_id);
			cust.setcNTUsageReportContactPerson(contactperson);
		}
		// load other master account properties now (redundant data)
		if (loadAll) {
			// AllowOtherContracts
			cust.getMasterAccount().setAllowOtherContracts(("Y".equals(rs.getString(index++))));

			// AllowOtherPriceLists
			cust.getMasterAccount().setAllowOtherPriceLists(("Y".equals(rs.getString(index++))));

			// MasterAccountRelation
			cust.getMasterAccount().setMasterAccountRelation(rs.getInt(index++));
			cust.getMasterAccount().setAssociationType(rs.getInt(index++));
		}
		// PriceConcernCode
		cust.setPriceConcernCode(rs.getString(index++));

		// InvoiceCouplingCode
		cust.setInvoiceCouplingCode(rs.getString(index++));

		// SuppressPrintDelNote
		cust.setSuppressPrintDelNote(("Y".equals(rs.getString(index++))));

		// SuppressPrintDelNoteBatch
		cust.setSuppressPrintDelNoteBatch(("Y".equals(rs.getString(index++))));

		// CustomerType
		cust.setCustomerType(rs.getInt(index++));

		// OrderingStockRoom
		long orderingStockRoom_id = rs.getLong(index++);
		if (!rs.wasNull()) {
			cust.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
		} else {
			cust.setOrderingStockRoom(null);
		}

		// SoldToCustomer and BillToCustomer are read only when the company short name matches the
		// MAL code, compared ignoring case; any other company leaves both fields unset.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			// SoldToCustomer
			cust.setSoldToCustomer(rs.getString(index++));

			// BillToCustomer
			cust.setBillToCustomer(rs.getString(index++));
		} else {
			// Skips the SoldToCustomer and BillToCustomer columns without reading them, so the
			// index stays aligned with the SELECT, which always carries these two columns.
			index = index + 2;
		}

		// MinInvoiceAmountToBeReached
		cust.setMinInvoiceAmountToBeReached(rs.getDouble(index++));

		// SplitInvoicesPerActivity
		cust.setSplitInvoicesPerActivity(rs.getString(index++).equalsIgnoreCase("Y") ? true : false);

		// ContractPeriod
		cust.setContractPeriod(rs.getInt(index++));

		// ProlongationPeriod
		cust.setProlongationPeriod(rs.getInt(index++));

		// CancellationAdvancePeriod
		cust.setCancelAdvancePeriod(rs.getInt(index++));

		// These five extra columns are only present when loadAll is true; reading them in any
		// other case would shift every later column by five.
		if (loadAll) {
			// TaxExemptCode
			cust.setTaxExemptCode(rs.getString(index++));

			// ContractUsage
			cust.setContractUsage(rs.getInt(index++));

			// SalesEmployee1
			long id = rs.getLong(index++);
			if (!rs.wasNull()) {
				cust.setSalesEmployee1(new Employee(id));
			} else {
				cust.setSalesEmployee1(null);
			}

			// SalesEmployee2
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				cust.setSalesEmployee2(new Employee(id));
			} else {
				cust.setSalesEmployee2(null);
			}

			cust.setVariableServices(rs.getInt(index++));
		}

		// ExportDelNoteInfo
		cust.setExportDelNoteInfo("Y".equalsIgnoreCase(rs.getString(index++)));

		// CSVFileSeparator
		cust.setCsvFileSeparator(rs.getString(index++));

		// ChargeServiceCosts
		cust.setChargeServiceCosts("Y".equalsIgnoreCase(rs.getString(index++)));

		// LabelColor
		cust.setLabelColor(rs.getString(index++));

		// MinInvoicePerSplitGroup
		cust.setMinInvoicePerSplitGroup("Y".equalsIgnoreCase(rs.getString(index++)));

		// PhasedDeliveryWO
		cust.setPhasedDeliveryWO(rs.getInt(index++));

		// PhasedDeliverySalesNotes
		cust.setPhasedDeliverySalesNotes(rs.getInt(index++));

		// DefaultInvoiceBU
		cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(index++)));

		// InOutscanConfirmDept
		cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));

		// DirectInvAllServices
		cust.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(index++)));

		// MainOrderCutOffDate
		cust.setMainOrderCutOffDate(rs.getDate(index++));

		// MainOrderExpectedDeliveryDate
		cust.setMainOrderExpectedDeliveryDate(rs.getDate(index++));

		// RouteAssistantOnSiteSoilScan
		cust.setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(index++)));

		// TargetAccount
		cust.setTargetAccount("Y".equals(rs.getString(index++)));

		// MainCustomerType
		cust.setMainCustomerType(rs.getInt(index++));

		// SortCustomer_id
		long sortCustomerId = rs.getLong(index++);
		if (!rs.wasNull()) {
			Customer customer = new Customer(sortCustomerId);
			cust.setSortCustomer(customer);
		} else {
			cust.setSortCustomer(null);
		}

		// Certificate
		cust.setCertificate(rs.getString(index++));

		// CertifRecDate
		cust.setCertifRecDate(rs.getDate(index++));

		// EncryptedId
		cust.setEncryptedId(rs.getString(index++));

		// GarmentBatchSorting
		cust.setGarmentBatchSorting(rs.getInt(index++));

		// BoxDeliveryDocument
		cust.setBoxDeliveryDocument("Y".equals(rs.getString(index++)));

		// AllowChargeReturnRent
		cust.setAllowChargeReturnRent(rs.getByte(index++));

		// ReturnRentWeeks
		cust.setReturnRentWeeks(rs.getInt(index++));

		// AllowChargeMinRent
		cust.setAllowChargeMinRent(rs.getByte(index++));

		// MinRentWeeks
		cust.setMinRentWeeks(rs.getInt(index++));

		// ChargeLossUniquePoolDays
		cust.setChargeLossUniquePoolDays(rs.getInt(index++));

		// LossGraceScheme_id
		long lossGraceSchemeId = rs.getLong(index++);
		if (!rs.wasNull()) {
			LossGraceScheme lossGraceScheme = new LossGraceScheme(lossGraceSchemeId);
			cust.setLossGraceScheme(lossGraceScheme);
		} else {
			cust.setLossGraceScheme(null);
		}

		// Loss Charge Trigger
		int lossChargeTrigger = rs.getInt(index++);
		cust.setLossChargeTrigger(lossChargeTrigger);

		// CGPSortDefinition
		cust.setCgpSortDefinition(rs.getInt(index++));

		// CGPSeal
		cust.setCgpSeal(rs.getByte(index++));

		// CGPContainer
		cust.setCgpContainer(rs.getByte(index++));

		// PreWashForGarments
		cust.setPreWashForGarments(rs.getInt(index++));

		// BonusPaidTo
		cust.setBonusPaidTo(rs.getInt(index++));

		// BonusCustomer
		cust.setBonusCustomer(new Customer(rs.getLong(index++)));

		// BonusPayable
		cust.setBonusPayable("Y".equals(rs.getString(index++)));

		// Bonus
		cust.setBonus(rs.getDouble(index++));

		// BonusInterval
		cust.setBonusInterval(rs.getInt(index++));

		// BonusRemark
		cust.setBonusRemark(rs.getString(index++));

		// OtherCustomer_id
		cust.setOtherCustomer(new Customer(rs.getLong(index++)));

		// SecondLanguage_id
		long idLang = rs.getLong(index++);
		// A NULL second language leaves the field unchanged.
		if (!rs.wasNull()) {
			cust.setSecondLanguage(new Language(idLang));
		}
		// EdiInfo
		long ediInfoID = rs.getLong(index++);
		// The EDI info is set only when an EDI feature is on and the id is positive; the column is
		// still read in every case, so the index stays aligned.
		if ((hasEDIFaktUS() || hasINTERTRADE()) && ediInfoID > 0) {
			cust.setEdiInfo(new EDIInfo(ediInfoID));
		} else {
			cust.setEdiInfo(null);
		}
		// EDIValue1
		cust.setEdiValue1(rs.getString(index++));
		// EDIValue2
		cust.setEdiValue2(rs.getString(index++));
		// EDIValue3
		cust.setEdiValue3(rs.getString(index++));
		// EDIValue4
		cust.setEdiValue4(rs.getString(index++));
		// DepreciationLossCharge
		cust.setDepreciationLossCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		// ReceiveFromLaundryScan
		cust.setReceiveFromLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		// SendToLaundryScan
		cust.setSendToLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		// RepairSpecifOnInvoice
		cust.setRepairSpecifOnInvoice(rs.getInt(index++));
		// POReq
		cust.setPoRequired(rs.getInt(index++));
		// ShowReasonCodeOutscan
		cust.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(index++)));
		// SuppressColDelNoteLinen
		cust.setSuppressColDelNoteLinen("Y".equalsIgnoreCase(rs.getString(index++)));
		// AllowRecalcPlannedData
		cust.setAllowRecalcPlannedData(rs.getInt(index++));
		// ChargeAmortizedUniqueItems
		cust.setChargeAmortizedUniqueItems(rs.getInt(index++));
		// Subcontractor
		cust.setSubcontractor(rs.getInt(index++));
		// Contract Competitor
		long competitorID = rs.getLong(index++);
		// The subcontract partner is set only with the contract feature on and a positive id;
		// otherwise it is null, though the column is always consumed.
		if (hasContractPO() && competitorID > 0) {
			cust.setSubcontractPartner(new Competitor(competitorID));
		} else {
			cust.setSubcontractPartner(null);
		}
		// Linen Reduce Factor
		cust.setLinenReduceFactor(rs.getInt(index++));
		// ContractCoefficient
		cust.setContractCoefficient(rs.getDouble(index++));
		// UseContractCoefficient
		cust.setUseContractCoefficient("Y".equals(rs.getString(index++)));
		// ReturnSameContainer
		cust.setReturnSameContainer("Y".equalsIgnoreCase(rs.getString(index++)));
		// OwnBatch
		cust.setOwnBatch("Y".equalsIgnoreCase(rs.getString(index++)));

		// UseSpecificInvoiceCurrency
		cust.setUseSpecificInvoiceCurrency(rs.getInt(index++));

		// InvoiceCurrency
		long invoiceCurrencyID = rs.getLong(index++);
		// A NULL invoice currency leaves the field unchanged.
		if (!rs.wasNull()) {
			cust.setInvoiceCurrency(new Currency(invoiceCurrencyID));
		}

		// CustomGarmentCharge
		cust.setCustomGarmentCharge("Y".equalsIgnoreCase(rs.getString(index++)));

		// UseProdSizeSurchargePricing
		cust.setUseProdSizeSurchargePricing("Y".equalsIgnoreCase(rs.getString(index++)));

		// ChargeLossReferenceDate
		cust.setChargeLossReferenceDate(rs.getDate(index++));

		// StackCheckMixedProducts
		cust.setStackCheckMixedProducts(rs.getInt(index++));

		// AutoSoilPercentage
		cust.setAutoSoilPercentage(rs.getDouble(index++));

		// GalaxieIncInLossPoolWS
		cust.setGalaxieIncInLossPoolWS("Y".equalsIgnoreCase(rs.getString(index++)));
		// The returned index points at the first column after this customer's, so a caller can
		// keep reading joined data from it.
		return index;
	}

	public void loadInfo(PreparedStatement stmt, Customer obj) throws Exception {
		ResultSet rs = null;
		try {
			// These feature checks run before the query, and their results are not used here.
			hasCappedClientInvoices();
			hasResidentialFlatRate();
			Customer customer = obj;
			int index = 1;
			stmt.setLong(index, customer.getID());
			rs = stmt.executeQuery();
			// Only the first row is read; the statement binds a single customer ID at position 1.
			if (rs.next()) {
				readDataIntoObject(rs, customer, 1, true);
			} else {
				// An empty result is raised as an SQLException carrying the NO_DATA_FOUND code, so
				// callers can tell a missing customer apart from other SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	public void loadDetails(Customer obj) throws ServerArchipelException {
		loadCustomerDetails(obj, true);
	}

	/**
	 * Loads only the internet-ordering and locker-management parts needed by the web side. A
	 * missing row for either is logged and the customer is left without that part.
	 */
	public void loadDetailForWeb(Customer c) throws ServerArchipelException {
		if (c.isInternetOrdering()) {
			try {
				c.setCustomerInternetOptions(new CustomerInternetOptions(c.getID()));
				genericLoadInfo(c.getCustomerInternetOptions(), false);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			}
		}
		if (c.isLockerManagement()) {
			try {
				CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
				genericLoadInfo(clm, false);
				c.setCustomerLockerManagement(clm);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			}
		}
	}

	/**
	 * Fills in every related object of the customer. Order matters where later steps read earlier
	 * results: the debtor is settled before its ID is compared again below. Optional parts whose
	 * rows are missing are skipped or set to null, while a missing row for a mandatory part
	 * propagates as an exception.
	 */
	public void loadCustomerDetails(PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException {
		Customer c = (Customer) obj;
		if (c.getDebtor() == null) {
			c.setDebtor(new Debtor(c.getID()));
		}
		// When the customer is its own debtor, the debtor fields are copied from the customer
		// itself instead of being read again; otherwise the debtor is fetched as a separate
		// minimal record.
		if (c.getID() == c.getDebtor().getID()) {
			c.getDebtor().setNumber(c.getNumber());
			c.getDebtor().setName(c.getName());
			c.getDebtor().setActive(c.isActive());
			c.getDebtor().setDateActive(c.getDateActive());
			c.getDebtor().setDateInactive(c.getDateInactive());
			c.getDebtor().setInformPriceUpdate(c.isInformPriceUpdate());
			c.getDebtor().setBonus(c.getBonus());
			c.getDebtor().setBonusInterval(c.getBonusInterval());
			c.getDebtor().setBonusPayable(c.isBonusPayable());
		} else {
			CustomerBillingInfo cbi;
			Customer debtor = getCustomerMinimalInfo(c.getDebtor().getID());
			c.getDebtor().setNumber(debtor.getNumber());
			c.getDebtor().setName(debtor.getName());
			c.getDebtor().setPaymentType(debtor.getPaymentType());
			c.getDebtor().setOwnedContainer(debtor.getOwnedContainer());
			c.getDebtor().setEdiMethod(debtor.getEdiMethod());
			c.getDebtor().setActive(debtor.isActive());
			c.getDebtor().setDateInactive(debtor.getDateInactive());
			c.getDebtor().setInformPriceUpdate(debtor.isInformPriceUpdate());
			// The billing info is keyed by the debtor's ID but linked back to this customer; if no
			// row exists it is still attached, just without the 'U' flag.
			cbi = new CustomerBillingInfo();
			cbi.setID(debtor.getID());
			cbi.setCustomer(c);
			try {
				genericLoad(cbi);
				// The 'U' flag is set only after a successful load, so a record that was never
				// found keeps its default flag.
				cbi.setDbFlag('U');
			} catch (NoDataFoundException e) {
			}
			c.getDebtor().setCustomerBillingInfo(cbi);
			c.getDebtor().setBonus(debtor.getBonus());
			c.getDebtor().setBonusInterval(debtor.getBonusInterval());
			c.getDebtor().setBonusPayable(debtor.isBonusPayable());
		}
		genericLoadInfo(c.getDefaultBU());
		// The master account follows the same rule as the debtor: copy from the customer when it
		// is its own master account, otherwise fetch it.
		if (c.getID() == c.getMasterAccount().getID()) {
			c.getMasterAccount().setNumber(c.getNumber());
			c.getMasterAccount().setName(c.getName());
			c.getMasterAccount().setBonus(c.getBonus());
			c.getMasterAccount().setBonusInterval(c.getBonusInterval());
			c.getMasterAccount().setBonusPayable(c.isBonusPayable());
		} else {
			Customer macc = getCustomerMinimalInfo(c.getMasterAccount().getID());
			c.getMasterAccount().setNumber(macc.getNumber());
			c.getMasterAccount().setName(macc.getName());
			c.getMasterAccount().setEdiMethod(macc.getEdiMethod());
			c.getMasterAccount().setOwnedContainer(macc.getOwnedContainer());
			c.getMasterAccount().setActive(macc.isActive());
			c.getMasterAccount().setDateInactive(macc.getDateInactive());
			c.getMasterAccount().setBonus(macc.getBonus());
			c.getMasterAccount().setBonusInterval(macc.getBonusInterval());
			c.getMasterAccount().setBonusPayable(macc.isBonusPayable());
		}
		genericLoadInfo(c.getMarketSegment());
		genericLoadInfo(c.getSalesArea());
		genericLoadInfo(c.getCurrency());
		if (c.getChain() != null) {
			genericLoadInfo(c.getChain());
		}
		genericLoadInfo(c.getCountry());
		genericLoadInfo(c.getLanguage());
		if (c.getInvoiceAddress() != null) {
			genericLoadInfo(c.getInvoiceAddress());
		}
		genericLoadInfo(c.getVisitAddress());
		genericLoadInfo(c.getMailAddress());
		genericLoadInfo(c.getCommunicationMethod());
		genericLoad(c.getDeliveryNoteLayout());
		if (c.getConsignmentNoteLayout() != null) {
			genericLoad(c.getConsignmentNoteLayout());
		}
		if (c.getInvoiceLayout() != null) {
			genericLoadInfo(c.getInvoiceLayout());
		}
		// The options object is attached before loading, so a customer flagged for internet
		// ordering keeps an empty options object when no row exists.
		if (c.isInternetOrdering()) {
			CustomerInternetOptions cio = new CustomerInternetOptions();
			cio.setID(c.getID());
			c.setCustomerInternetOptions(cio);
			try {
				genericLoadInfo(c.getCustomerInternetOptions(), false);
			} catch (NoDataFoundException e) {
			}
		}
		try {
			CustomerEnvInfo cei = new CustomerEnvInfo();
			cei.setID(c.getID());
			genericLoadInfo(cei, false);
			c.setCustomerEnvInfo(cei);
		} catch (NoDataFoundException nfe) {
			// A missing environment row clears any earlier value rather than keeping it.
			c.setCustomerEnvInfo(null);
		}
		// Delivery days are loaded per kind: 1, 2 and 5 select linen, garment and residential days
		// respectively.
		c.setLinenDeliveryDays(loadDeliveryDays(c.getID(), 1));
		c.setGarmentDeliveryDays(loadDeliveryDays(c.getID(), 2));
		c.setPwbDeliveryDays(loadDeliveryDays(c.getID(), 5));
		// Billing info is loaded for the customer itself only when it is its own debtor; for other
		// customers it lives on the debtor.
		if (c.getID() == c.getDebtor().getID()) {
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			cbi.setID(c.getID());
			try {
				genericLoad(cbi);
				cbi.setDbFlag('U');
				c.setCustomerBillingInfo(cbi);
			} catch (NoDataFoundException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		c.setStatementComment(this.pdCustomerBillingComment.loadStatementComment(c.getID()));
		c.setAllSpecialCharges(this.pdCustomerSpecialCharge.loadAll(c.getID(), false, false, false, true));
		c.setInvoiceComment(this.pdCustomerBillingComment.loadInvoiceComment(c.getID()));
		// Delivery schemes can be left out by callers that do not need them; loadDetails always
		// includes them.
		if (withDeliverySchemes) {
			c.setAllDeliverySchemes(genericLoadAll(c.getID(), CustomerDeliveryScheme.class));
		}
		c.setAllCustomersPerCluster(genericLoadAll(c.getID(), CustomersPerCluster.class));
		c.setTransportArticles(genericLoadAll(c.getID(), CustomerTransportArticle.class));
		c.setCustomerContainerTypes(genericLoadAll(c.getID(), CustomerContainerType.class));
		try {
			CustomerRouteInfo routeInfo = new CustomerRouteInfo(c.getID());
			genericLoadInfo(routeInfo, false);
			c.setCustomerRouteInfo(routeInfo);
		} catch (NoDataFoundException e) {
		}
		c.setNrActiveDepartments(getNrActiveDepartments(c.getID()));
		if (c.isLockerManagement()) {
			try {
				CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
				genericLoadInfo(clm, false);
				c.setCustomerLockerManagement(clm);
			} catch (NoDataFoundException e) {
			}
		}
		if (hasPWBBASSIS()) {
			loadCustomerResidentialSettings(c);
		}
		// The insurance-company flag is read only when one of these two features is active;
		// otherwise the field keeps whatever value it already had.
		if (hasCappedClientInvoices() || hasResidentialFlatRate()) {
			c.setInsuranceCompany(this.pdClientBillingInfo.isInsuranceCompany(c.getID()));
		}
		// The common customer is first refreshed from its minimal record under this feature, and
		// is later given its short info regardless of the feature.
		if (hasBDE() && c.getCommonCustomer() != null) {
			Customer commonCustomer = getCustomerMinimalInfo(c.getCommonCustomer().getID());
			c.getCommonCustomer().setNumber(commonCustomer.getNumber());
			c.getCommonCustomer().setName(commonCustomer.getName());
			c.getCommonCustomer().setActive(commonCustomer.isActive());
			c.getCommonCustomer().setDateInactive(commonCustomer.getDateInactive());
		}
		if (c.getCustomerRanking() != null) {
			genericLoadInfo(c.getCustomerRanking());
		}
		if (hasBDE()) {
			c.setAllVisitingMonths(genericLoadAll(c.getID(), VisitingMonth.class));
		}
		if (c.getServiceEmployee() != null) {
			genericLoad(c.getServiceEmployee());
		}
		if (c.getServiceTeam() != null) {
			genericLoad(c.getServiceTeam());
		}
		try {
			if (c.getOrderingStockRoom() != null) {
				genericLoadInfo(c.getOrderingStockRoom(), false);
			}
		} catch (NoDataFoundException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		if (c.getCommonCustomer() != null) {
			loadCustomerShortInfo(c.getCommonCustomer());
		}
		if (c.getSalesEmployee1() != null) {
			genericLoad(c.getSalesEmployee1());
		}
		if (c.getSalesEmployee2() != null) {
			genericLoad(c.getSalesEmployee2());
		}
		if (c.getNationalAccount() != null) {
			genericLoadInfo(c.getNationalAccount());
		}
		if (c.getCodeLabelLayout() != null) {
			genericLoadInfo(c.getCodeLabelLayout());
		}
		if (c.getPlantDepartment() != null) {
			genericLoadInfo(c.getPlantDepartment());
		}
		if (c.getInternalBU() != null) {
			genericLoadInfo(c.getInternalBU());
		}
		if (c.getAcquisitionCode() != null) {
			genericLoadInfo(c.getAcquisitionCode());
		}
		if (c.getDeliveryTerm() != null) {
			genericLoadInfo(c.getDeliveryTerm());
		}
		if (c.getInvoiceFrequency() != null) {
			genericLoadInfo(c.getInvoiceFrequency());
			// The description for the session language may be absent; in that case the frequency
			// gets null.
			c.getInvoiceFrequency().setCustLanguageDescription(c.getInvoiceFrequency().getDescription(getSession().getCurrentLanguage()) != null ? c.getInvoiceFrequency().getDescription(getSession().getCurrentLanguage()).getDescription() : null);
		}
		// An ID of zero or below means no scheme is set, so nothing is loaded.
		if (c.getLossGraceScheme() != null && c.getLossGraceScheme().getID() > 0) {
			genericLoadInfo(c.getLossGraceScheme());
			// Unlike the invoice frequency, a missing description here becomes an empty string,
			// not null.
			c.setLossGraceSchemeCurrentLanguageDesc(c.getLossGraceScheme().getDescription(getSession().getCurrentLanguage()) != null ? c.getLossGraceScheme().getDescription(getSession().getCurrentLanguage()).getDescription() : "");
		}
		if (c.getSortCustomer() != null) {
			loadInfo(c.getSortCustomer());
		}
		if (c.getBonusCustomer() != null) {
			// If the bonus customer cannot be loaded, the link is dropped instead of failing the
			// whole load.
			try {
				Customer bonusCustomer = getCustomerMinimalInfo(c.getBonusCustomer().getID());
				c.getBonusCustomer().setNumber(bonusCustomer.getNumber());
				c.getBonusCustomer().setName(bonusCustomer.getName());
				c.getBonusCustomer().setPaymentType(bonusCustomer.getPaymentType());
				c.getBonusCustomer().setOwnedContainer(bonusCustomer.getOwnedContainer());
				c.getBonusCustomer().setEdiMethod(bonusCustomer.getEdiMethod());
				c.getBonusCustomer().setActive(bonusCustomer.isActive());
				c.getBonusCustomer().setDateInactive(bonusCustomer.getDateInactive());
				loadInfo(c.getBonusCustomer());
			} catch (ServerArchipelException e) {
				c.setBonusCustomer(null);
			}
		}
		if (c.getOtherCustomer() != null) {
			// A failing load of the other customer also drops the link rather than aborting.
			try {
				Customer otherCustomer = getCustomerMinimalInfo(c.getOtherCustomer().getID());
				c.getOtherCustomer().setNumber(otherCustomer.getNumber());
				c.getOtherCustomer().setName(otherCustomer.getName());
				c.getOtherCustomer().setPaymentType(otherCustomer.getPaymentType());
				c.getOtherCustomer().setOwnedContainer(otherCustomer.getOwnedContainer());
				c.getOtherCustomer().setEdiMethod(otherCustomer.getEdiMethod());
				c.getOtherCustomer().setActive(otherCustomer.isActive());
				c.getOtherCustomer().setDateInactive(otherCustomer.getDateInactive());
			} catch (ServerArchipelException e) {
				c.setOtherCustomer(null);
			}
		}
		// The second language is loaded only when it is set and the ORS feature is on.
		if (!(c.getSecondLanguage() == null || !hasORS())) {
			genericLoadInfo(c.getSecondLanguage());
		}
		if (hasEDIFaktUS() && c.getEdiInfo() != null && c.getEdiInfo().getID() > 0) {
			genericLoadInfo(c.getEdiInfo());
		}
		if (hasContractPO() && c.getSubcontractPartner() != null && c.getSubcontractPartner().getID() > 0) {
			genericLoadInfo(c.getSubcontractPartner());
		}
		if (c.getcNTUsageReportContactPerson() != null) {
			genericLoadInfo(c.getcNTUsageReportContactPerson());
		}
		loadEncryptedIds(c);
		if (hasFlexFields()) {
			c.setAllDialogFlexFields(this.pdDialogFlexFields.loadAll(c.getID(), "Customer"));
		}
		if (hasDownPayments()) {
            c.setAllCustomerDownPayments(genericLoadAll(c.getID(), CustomerDownPayment.class));
        }
		if (c.getInvoiceCurrency() != null) {
			genericLoadInfo(c.getInvoiceCurrency());
		}
		// Extra info is needed by any of these features; when its row is missing it is set to
		// null.
		if (hasWEARERSERVICE() || (hasOneOffSpecialSizeCharge() && hasContractManagement())
				|| hasMerchandiseBuyOutCharge() || hasGuaranteedMinimumDelivery()) {
			c.setCustomerExtraInfo(new CustomerExtraInfo(c.getID()));
            try {
                genericLoadInfo(c.getCustomerExtraInfo(), false, CustomerExtraInfo.class);
            } catch (NoDataFoundException e) {
                c.setCustomerExtraInfo(null);
            }
		}
	}

	/**
	 * Residential settings are replaced with null when no row exists, so stale settings are not
	 * kept.
	 */
	public void loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(customer.getID());
		try {
			genericLoadInfo(crs, false);
			genericLoadDetails(crs);
			customer.setCustomerResidentialSettings(crs);
		} catch (NoDataFoundException nfe) {
			customer.setCustomerResidentialSettings(null);
		}
	}

	public void loadDeliveryNoteLayout(Customer customer) throws ServerArchipelException {
		genericLoad(customer.getDeliveryNoteLayout());
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionForSearchField(pl, sc, false, false);
	}

   public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean alsoNotExisting) throws ServerArchipelException {
		return getCollectionForSearchField(pl, sc, false, alsoNotExisting);
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting) throws ServerArchipelException {
		return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, "");
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns) throws ServerArchipelException{
		return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, null);
	}
	
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns, ArrayList allowedGarmentInsurances) throws ServerArchipelException{
		return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, allowedGarmentInsurances);
	}

	public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		super.doBindVariables(startBindingFrom, stmt, sc);
	}

	public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
		return super.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
	}

	/**
	 * The subcontractor condition is turned into a literal 1 or 0 here and removed from the
	 * criteria, so the parent does not build or bind it again. Any value other than "Y" counts as
	 * 0.
	 */
	public String getSQLWhere(SelectionCriteria sc) {
		String whereClause = "";
		if (!(sc == null || sc.getConditionForField("subcontractor") == null)) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("subcontractor");
			whereClause = whereClause + " AND CUSTOMER.subcontractor = " + ("Y".equals(co.value) ? 1 : 0);
			// Removal has to come before the super calls below; otherwise the condition would
			// appear twice.
			sc.removeCondition(co);
		}
		// Without a subcontractor condition, the parent's clause is returned unchanged.
		if (whereClause.equals("")) {
			return super.getSQLWhere(sc);
		}
		// With only the subcontractor condition, the clause starts with " AND", so callers must
		// already have a WHERE to append it to.
		if (super.getSQLWhere(sc) == null) {
			return whereClause;
		}
		// The extra condition is appended after the parent's conditions.
		return super.getSQLWhere(sc) + whereClause;
	}

	public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		super.doBindVariables(stmt, sc);
	}

	public Object getBinding(int index, SelectionCriteria sc) {
		return super.getBinding(index, sc);
	}

	public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
		return super.getOneWhereClause(fieldName, propertyName, relOperator);
	}

    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg)throws ServerArchipelException {
        return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, haveSoilWCateg, haveCleanWCateg, "", null);
    }

	/**
	 * Runs a customer search for the given criteria and returns the matching rows, or a
	 * single-element list holding the count for count selects. When nothing matches and the
	 * criteria filter on CUSTOMER.CUSTOMERNUMBER = ?, it re-reads that customer without the other
	 * filters. It then rechecks every condition and throws a WarningException listing each one
	 * that failed, or a "not found" message if the number itself does not exist. A
	 * ProcessCancelledException returns whatever was collected so far. Any other exception goes to
	 * ExceptionHandlerServer, and the method then falls through to return null.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc,
			boolean onlyDebtors, boolean alsoNotExisting,
			boolean haveSoilWCateg, boolean haveCleanWCateg,
			String visibleColumnsSpecification,
			ArrayList allowedGarmentInsurances)
						throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		long filterForBUID = 0;
		long filterForPlantID = 0;
		long filterForDefBUofPlantID = 0;
		String remitIdentification = null;
		String masterAgreement = null;
		String referenceNo = null;
		String filterForConsolidatedInvoice = null;
		long filterContract_ID = -1;
		UserGroup filterForBUPerUserGroup = null;
		UserGroup filterForDefaultBUOrInvoicedBUPerUserGroup = null;
		String sqlFiltersOnCustDelDays = "";
		String sqlFilterForNotDebtors = "";
		boolean selectBUSSINESSUNIT_ID_DorPorI = false;
		boolean selectBUSSINESSUNIT_ID_DorIorCAIorP = false;
		boolean selectBUSSINESSUNIT_ID_DorI = false;
		boolean selectBUSSINESSUNIT_ID_DorP = false;
		boolean selectBUSSINESSUNIT_ID_DorPandPD = false;
		boolean selectBUSSINESSUNIT_ID_DorP_SR = false;
		boolean selectBUSSINESSUNIT_ID_PorIorDandnotCA = false;
		boolean selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = false;
		boolean selectPLANT_ID_DorP = false;
		boolean selectPLANT_ID_Default = false;
		boolean selectBUSSINESSUNIT_ID_PorI = false;
		boolean selectFutureDate = false;
		boolean selectBUSSINESSUNIT_ID_AndNotCA = false;
		boolean selectExistsInSortBatchContents = false;
		boolean selectIsLinkedToWebUser = false;
		boolean filterHasSurveyType = false;
		Boolean filterForPWB = null;
		Integer filterForPWBScannedOut = null;
		boolean justFirstRecord = false;
		boolean isFilterForEDIFAKTOIO = false;
		boolean isFilterForInvoiceFrequencyPerAcitvity = false;
		boolean hasGarmentsWearersPortal = false;
		long invFreqNrForInvoiceFrequencyPerAcitvity = -1;
		String sqlWhere = "";
		Date futureDate = null;
		long filterForBUPerUserGroupID = -1;
		long filterForBU_orPBUPerUserGroupID = -1;
		long filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = -1;
		boolean filterForRegularOrInternalCustomersOnly = false;
		long filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = -1;
		boolean searchForQualityGrade = false;
		boolean customerRagReason = false;
		boolean onlyMainLockerCustomers = false;
		long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
		long filterForDefaultOrProcessingOrInvoicingBusinessUnitId = -1;
		long filterForDeliveryDayID = -1;
		long filterForPackingDayID = -1;
		// -999 disables the OR delivery check; -1 is a valid "any" value there.
		long filterForORDeliveryBU = -999;
		long filterForORProcessingBU = -1;
		String filterForNationalAccount = null;
		String filterForChain = null;
		long filterForBelongsToMA = -1;
		long filterForBelongsToDebtor = -1;
		long filterForRelatedPLPCProductID = -1;
		long filterForRelatedPLPCSizeID = -1;
		long filterForExistInvoiceHeaderForBusinessUnitID = -1;
		boolean filterForPLPCCustomerRelated = false;

		boolean filterForReferenceWeighingSoilOrClean = false;
		
		try {
			if (pl != null) {
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.setNoOfUnitsBar(100);
				proxyPL.startProcess();
				proxyPL.setMessage("");
			}
			// Module lookups that fail are treated as "module not installed". Only WEBPLANNEDDATA
			// and CUSTOMERRAGREASON report the failure to the handler.
			boolean hasBDE = hasBDE();
			boolean hasCUSTOMERBONUS = false;
			try {
				hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
			} catch (Exception ex) {
				hasCUSTOMERBONUS = false;
			}
			boolean hasTrade = false;
			try {
				hasTrade = AppServer.getInstance().hasModule("TRADE");
			} catch (Exception ex) {
				hasTrade = false;
			}
			boolean hasMasterAccountManagement = false;
			try {
				hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
			} catch (Exception ex) {
				hasMasterAccountManagement = false;
			}
			boolean hasInternalCalc = false;
			try {
				hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			} catch (Exception ex) {
				hasInternalCalc = false;
			}
			boolean hasDirectInvoiceAllServices = false;
			try {
				hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
			} catch (Exception ex) {
				hasDirectInvoiceAllServices = false;
			}
			// A failed setting read counts as 0. Only the value 1 enables the feature.
			int chainPerGeneralPriceListSystemSetting = 0;
			try {
				chainPerGeneralPriceListSystemSetting = AppServer.getIntSettingValue("CHAINPERGENERALPRICELIST");
			} catch (Exception e) {
				chainPerGeneralPriceListSystemSetting = 0;
			}
			int ssALLOWCUSTLOCKERSHARING = 0;
			try {
				ssALLOWCUSTLOCKERSHARING = AppServer.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
			} catch (Exception e) {
				ssALLOWCUSTLOCKERSHARING = 0;
			}
			boolean loadInformPriceUpdate = chainPerGeneralPriceListSystemSetting == 1; //CHAINPERGENERALPRICELIST
			boolean bPayByCust = sc.getConditionForField("paybycustomer") != null;
			boolean hasWebPlannedData = false;
			try {
				hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			boolean hasCustomerRagReason = false;
			try {
				hasCustomerRagReason = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			//obtinem informatiile speciale, necesare caracterizarii erorii
			SelectionCriteria.ConditionObject co = null;
			co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				// These special conditions are removed from sc so they never reach the SQL
				// builder. The other flag conditions stay in sc for the helper to handle.
				justFirstRecord = ((Boolean)co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForEDIFAKTOIO");
			if (co != null) isFilterForEDIFAKTOIO = true;
			co = sc.getConditionForField("INVOICEFREQUENCYPERACTIVITY");
			if (co != null) {
				isFilterForInvoiceFrequencyPerAcitvity = true;
				invFreqNrForInvoiceFrequencyPerAcitvity = co.value != null ? ((Long) co.value).longValue() : -1;
			}

			//RemitIdentification
			co = sc.getConditionForField("filterForRemitIdentification");
			if (co != null) {
				remitIdentification = (String) co.value;
			}

			//MasterAgreement
			co = sc.getConditionForField("filterForMasterAgreement");
			if (co != null) {
				masterAgreement = (String) co.value;
			}

			//ReferenceNo
			co = sc.getConditionForField("filterForReferenceNoPayByOrBillToCust");
			if (co != null) {
				referenceNo = (String) co.value;
			}

			// Several conditions share filterForBUID. When more than one is present, the last one
			// in this sequence sets the value used by every flag. Except for businessunit_id, a
			// flag is only enabled for ids greater than 0.
			co = sc.getConditionForField("businessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorPorI = true;
			}
			co = sc.getConditionForField("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorIorCAIorP = filterForBUID > 0;
			}
			co = sc.getConditionForField("PIbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_PorI = filterForBUID > 0;
			}
			co = sc.getConditionForField("DIbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorI = filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorP = filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_idAndPlantDepartment");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorPandPD = filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_id_sr");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorP_SR = filterForBUID > 0;
			}
			co = sc.getConditionForField("CPInotCAbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_PorIorDandnotCA = filterForBUID > 0;
			}
			co = sc.getConditionForField("CAPBUinORDBUforBUbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = filterForBUID > 0;
			}
			co = sc.getConditionForField("ExistsInSortBatchContents");
			if (co != null) selectExistsInSortBatchContents = true;
			co = sc.getConditionForField("IsLinkedToWebUser");
			if (co != null) selectIsLinkedToWebUser = true;
			co = sc.getConditionForField("DPplant_id");
			if (co != null) {
				filterForPlantID = ((Long) co.value).longValue();
				selectPLANT_ID_DorP = filterForPlantID > 0;
			}
			co = sc.getConditionForField("DefaultPlant_id");
			if (co != null) {
				filterForDefBUofPlantID = ((Long) co.value).longValue();
				selectPLANT_ID_Default = filterForDefBUofPlantID > 0;
			}
			co = sc.getConditionForField("consolidatedinvoice");
			if (co != null) {
				filterForConsolidatedInvoice = (String) co.value;
			}
			co = sc.getConditionForField("ExistsContractCustomer");
			if (co != null) {
				filterContract_ID = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("userGroupForFilterBU");
			if (co != null) {
				filterForBUPerUserGroup = getSession().getSysUserProfile().getUserGroup();
			}
			co = sc.getConditionForField("userGroupForFilterBU_orPBU_orI");
			if (co != null) {
				filterForBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID();
			}
			co = sc.getConditionForField("userGroupForFilterBU_orPBU");
			if (co != null) {
				filterForBU_orPBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID();
			}
			co = sc.getConditionForField("userGroupForFilterBU_orIBU");
			if (co != null) {
				filterForDefaultBUOrInvoicedBUPerUserGroup = getSession().getSysUserProfile().getUserGroup();
			}
			co = sc.getConditionForField("selectgarmentcustomers");
			if (co != null) {
				sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))";
			}
			co = sc.getConditionForField("CUSTOMERFUTUREACTIVE");
			futureDate = null;
			if (co != null) {
				futureDate = (Date) co.value;
				selectFutureDate = true;
			}

			co = sc.getConditionForField("hassurveytype");
			if (co != null) {
				filterHasSurveyType = ((Boolean) co.value).booleanValue();
			}
			co = sc.getConditionForField("filterForPWB");
			if (co != null) {
				filterForPWB = (Boolean)co.value;
			}
			co = sc.getConditionForField("filterForPWBScannedOut");
			if (co != null) {
				filterForPWBScannedOut = (Integer)co.value;
			}
			co = sc.getConditionForField("filterForNotDebtors");
			if (co != null) {
				sqlFilterForNotDebtors = " AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID";
			}
			// searchForDebtor overrides filterForNotDebtors when both are present.
			co = sc.getConditionForField("searchForDebtor");
			if (co != null) {
				sqlFilterForNotDebtors = " AND (CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID)";
			}

			co = sc.getConditionForField("BUSSINESSUNIT_ID_AndNotCA");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_AndNotCA = filterForBUID > 0;
			}
			co = sc.getConditionForField("CAinternalprocesssingbu_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
			if (co != null) {
				filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
			if (co != null) {
				filterForDefaultOrProcessingOrInvoicingBusinessUnitId = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("CAinternalProcesssBU_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("CAinternalProcesssBU_id_StandAlone");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("CAinternalOrProcesssBU_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("filterForRegularOrInternalCustomersOnly");
			if (co != null) {
				filterForRegularOrInternalCustomersOnly = ((Boolean) co.value).booleanValue();
			}
			co = sc.getConditionForField("QUALITYGRADE");
			if (co != null) {
				searchForQualityGrade = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("customerRagReason");
			if (co != null) {
				customerRagReason = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForDeliveryDayID");
			if (co != null) {
				filterForDeliveryDayID = (Long)co.value;
			}
			co = sc.getConditionForField("filterForPackingDayID");
			if (co != null) {
				filterForPackingDayID = (Long)co.value;
			}
			co = sc.getConditionForField("filterForORDeliveryBU");
			if (co != null) {
				filterForORDeliveryBU = (Long)co.value;
			}
			co = sc.getConditionForField("filterForNationalAccount");
			if (co != null) {
				filterForNationalAccount = (String)co.value;
			}
			co = sc.getConditionForField("filterForChain");
			if (co != null) {
				filterForChain = (String)co.value;
			}
			co = sc.getConditionForField("filterForBelongsToMA");
			if (co != null) {
				filterForBelongsToMA = ((Long)co.value).longValue();
			}
			co = sc.getConditionForField("filterForBelongsToDebtor");
			if (co != null) {
				filterForBelongsToDebtor = ((Long)co.value).longValue();
			}
			co = sc.getConditionForField("filterForExistInvoiceHeaderForBusinessUnitID");
			if (co != null) {
				filterForExistInvoiceHeaderForBusinessUnitID = ((Long)co.value).longValue();
			}

			co = sc.getConditionForField("ALLOWWEBWEARERS");
			if (co != null) {
				hasGarmentsWearersPortal = co.value.equals("Y") ? true : false;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForPLPCCustomerRelated");
			if (co != null) {
				filterForPLPCCustomerRelated = ((Boolean)co.value).booleanValue();
			}
			co = sc.getConditionForField("filterForRelatedPLPCProductID");
			if (co != null) {
				filterForRelatedPLPCProductID = ((Long)co.value).longValue();
			}
			co = sc.getConditionForField("filterForRelatedPLPCSizeID");
			if (co != null) {
				filterForRelatedPLPCSizeID = ((Long)co.value).longValue();
			}
			
			co = sc.getConditionForField("filterForReferenceWeighingSoilAndClean");
			if (co != null) {
				filterForReferenceWeighingSoilOrClean = ((Boolean)co.value).booleanValue();
			}

			CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
			// introduc o cerere initiala count
			if (visibleColumnsSpecification == null || visibleColumnsSpecification.equals("")) {
				visibleColumnsSpecification = getVisibleColumns(sc);
			}

			DbUtils.close(rs, stmt);
			// The first statement (the count) is built from sc, and the row query is built from
			// this copy. The second build therefore starts from the criteria exactly as they stood
			// before the first call, whatever the helper does to sc while building the count. The
			// removals of justFirstRecord, QUALITYGRADE, customerRagReason and ALLOWWEBWEARERS
			// happen before this point, so the copy lacks them too.
			SelectionCriteria originalSelectionCriteria = sc.makeCopy();
			stmt = pdCustomerHelper.createAndPrepareStatement(this, sc, getSession(),
					visibleColumnsSpecification, onlyDebtors,
					haveSoilWCateg, haveCleanWCateg, alsoNotExisting,
					hasBDE, hasMasterAccountManagement, hasInternalCalc, hasDirectInvoiceAllServices,
					loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
					hasGarmentsWearersPortal, hasWebPlannedData,
					allowedGarmentInsurances, true);
			// The count query yields one row with the number of matching customers. When
			// alsoNotExisting is set, a second row holds the number of not-existing customers, and
			// the two are added to size the progress bar. For example, 40 existing and 5
			// not-existing give 45 units. If the count query returns no row, unitsBar stays 1.
			rs = stmt.executeQuery();
			int unitsBar = 1;
			if (rs.next()) {
				unitsBar = rs.getInt(1);
			}
			// add noOfCustomers to noOfUnits in case of NotExisting
			if (alsoNotExisting) {
				if (rs.next()) {
					unitsBar += rs.getInt(1);
				}
			}

			if (rs != null) rs.close();
			DbUtils.close(stmt);
			stmt = pdCustomerHelper.createAndPrepareStatement(this, originalSelectionCriteria, getSession(),
					visibleColumnsSpecification, onlyDebtors,
					haveSoilWCateg, haveCleanWCateg, alsoNotExisting, hasBDE,
					hasMasterAccountManagement, hasInternalCalc, hasDirectInvoiceAllServices,
					loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
					hasGarmentsWearersPortal, hasWebPlannedData,
					allowedGarmentInsurances
					);
			rs = stmt.executeQuery();
			if (alsoNotExisting) {
				stmt1 = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
			}
			futureDate = pdCustomerHelper.getFutureDate();
			sqlWhere = pdCustomerHelper.getSqlWhere();
			// The fetch size is only used as the initial capacity; the list is replaced by the
			// helper's result below.
			dataArray = new ArrayList(rs.getFetchSize());
			// A count select short-circuits here: the returned list holds one Long, the count, and
			// no rows are mapped.
			if (sc.getVisibleColumns() != null && isCountSelect(sc) && rs.next()) {
				dataArray.add(rs.getLong(1));
				return dataArray;
			}
			boolean oneRecordFound = false;
			// A zero count keeps the bar size set at start-up instead of setting it to 0.
			if (unitsBar>0 && proxyPL != null) {
				proxyPL.setNoOfUnitsBar(unitsBar);
			}
			dataArray = pdCustomerHelper.getArrayCollection(rs, getSession(), proxyPL,
					alsoNotExisting, justFirstRecord, stmt1,
					!visibleColumnsSpecification.equals(""), pdBusinessUnit,
					pdCurrency, pdDeliveryTerm,
					bPayByCust, hasBDE, hasMasterAccountManagement, hasTrade,
					unitsBar, hasDirectInvoiceAllServices,
					loadInformPriceUpdate,
					searchForQualityGrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS, hasWebPlannedData, hasCustomerRagReason);
			oneRecordFound = (dataArray != null && dataArray.size()>0);

			//se incearca sa se dea o eroare adecvata, stabilind care informatie invalideaza conditiile.
			if (!oneRecordFound && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?")>=0) {
				String errorMsg = "";

				if (hasGarmentsWearersPortal)
					errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer61");

				long filterByCustActivitiesProcessBu = -1;
				// prepare error statement
				String newSql = "SELECT distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, BU.PLANT_ID, CUSTOMER.PAYMENTTYPE, CBI.sendinvoiceby, BU.CODE, BU.DESCRIPTION ";
				StringBuilder builder = new StringBuilder();
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{newSql});

				int noOfCond = sc.getNoConditions();
				// Stays 0 if no condition is named customernumber. The check on sqlWhere above is
				// what makes such a condition expected to be present.
				int saveIndexCustomerNumber = 0;
				// The skip of customernumber here must match the skip in the recheck loop below.
				// Otherwise posToTakeObject would read the wrong column for every later condition.
				for (int i = 0; i<noOfCond; i++) {
					if (sc.getField(i).equals("customernumber")) {
						saveIndexCustomerNumber = i;
					} else {
						ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ",
								getDBColumnByProperty(sc.getField(i))});
					}
				}

				if (filterForRegularOrInternalCustomersOnly) {
					ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ", "CUSTOMER.CUSTOMERTYPE"});
				}

				newSql = builder.toString();

				String newSqlTables = " FROM CUSTOMER ";
				newSqlTables += " left outer join CUSTOMERBILLINGINFO CBI" +
				"                   on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
				// ADDRESS and BU are joined in this WHERE clause. Their table names are appended
				// after the outer joins, so the FROM list reads CUSTOMER, the left joins, then
				// BUSINESSUNIT BU and ADDRESS.
				String newSqlWhere = " where ADDRESS.ADDRESS_ID = VISITADDRESS_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID and " + getDBColumnByProperty("customernumber") + " = ? ";
				// Each view or CUSTOMERACTIVITIES alias is joined only when a selected column
				// refers to it. The test is a case-sensitive search for the alias prefix in the
				// column list, so a column mapped with different casing would not trigger its
				// join.
				if (newSql.indexOf("V_CUSTOMERSPERBUSINESSUNIT.")!=-1) {
					newSqlTables = newSqlTables.concat(" left outer join V_CUSTOMERSPERBUSINESSUNIT " +
					" on CUSTOMER.CUSTOMER_ID = V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID ");
				}
				if (newSql.indexOf("v_customersperbusinessunitDI.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDI " +
					" on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDI.CUSTOMER_ID ");
				}
				if (newSql.indexOf("v_customersperbusinessunitDP.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDP " +
					" on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDP.CUSTOMER_ID ");
				}
				if (newSql.indexOf("CUSTOMERACTIVITIESI.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESI " +
					" on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESI.CUSTOMER_ID ");
				}
				if (newSql.indexOf("CUSTOMERACTIVITIESP.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESP " +
					" on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESP.CUSTOMER_ID ");
				}
				boolean isFilterForCommonCust = false;
				int filterOpForCommonCust = 0;
				Long filterValue = null;
				Long foundValue = null;
				newSql += newSqlTables +
				", BUSINESSUNIT BU, ADDRESS " +
				newSqlWhere;
				DbUtils.close(stmt);
				stmt = con.prepareStatement(newSql);
				// Binds the customer number from the original condition, so the customer is found
				// regardless of every other filter. Their mismatches are then explained one by
				// one.
				stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));

				rs = stmt.executeQuery();

				if (rs.next()) {
					// posToTakeObject advances over the eight fixed columns. After this, position
					// 9 is the first condition column.
					int posToTakeObject = 1;
					long customerID = rs.getLong(posToTakeObject++);
					long debtorID = rs.getLong(posToTakeObject++);
					long defaultBUID = rs.getLong(posToTakeObject++);
					long defaultBUPlantID = rs.getLong(posToTakeObject++);
					long payType = rs.getLong(posToTakeObject++);
					long sendInvoiceBy = rs.getLong(posToTakeObject++);
					String defaultBUCode = rs.getString(posToTakeObject++);
					String defaultBUDescription = rs.getString(posToTakeObject++);

					//check: customer = debtor
					if (onlyDebtors && customerID != debtorID) {
						errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_it_s_own");
					}
					if (!sqlFilterForNotDebtors.equals("") && customerID == debtorID) {
						errorMsg += "\n  - " + getResourceBundle().getString("msgis_it_s_own");
					}
					// recheck filters
					//foreach conditie in sc
					for (int i = 0; i<noOfCond; i++) {
						//skip customernumber
						if (sc.getField(i).equals("customernumber")) {
							// No increment here: the SELECT list also omitted customernumber.
							continue; // skip because it must match
						}
						Object dbObj = rs.getObject(posToTakeObject);
						Object wantedObg = sc.getValue(i);
						if (sc.getField(i).equals("businessunit_id") ||
								sc.getField(i).equals("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer1");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");
							}
						} else if (sc.getField(i).equals("defaultbu_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, defaultBUID)) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer36");
							}
						} else if (sc.getField(i).equals("processedbu_id")) {
							try {
								filterByCustActivitiesProcessBu = ((Long)wantedObg).longValue();
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							}

							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer3");
							}
						} else if (sc.getField(i).equals("invoicedbu_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer4");
							}
						} else if (sc.getField(i).equals("DIbusinessunit_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer5");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer6");
							}
						} else if (sc.getField(i).equals("DPbusinessunit_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer7");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer8");
							}
						} else if (sc.getField(i).equals("active_YN")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
								if (wantedObg.equals("Y"))
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
								else
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");
							}
						} else if (sc.getField(i).equals("dateactive")) {
							Date dbDate = rs.getDate(posToTakeObject);
							if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
							}
						} else if (sc.getField(i).equals("dateinactive")) {
							Date dbDate = rs.getDate(posToTakeObject);
							if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
								Date wantedDate = (Date)sc.getValue(i);
								Date today = new Date(System.currentTimeMillis());
								// Operator 5 with a stored inactive date after the wanted date,
								// which lies today or earlier, gets a dedicated message. Every
								// other mismatch reports the stored inactive date.
								if (sc.getRelOperator(i) == 5 && dbDate.after(wantedDate) && wantedDate.compareTo(today)<=0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate;
								}
							}
						} else if (sc.getField(i).equals("debtorID")) {
							// For debtorID and masteraccount a message is added on every pass: one
							// text when the stored value equals the wanted one and another when it
							// does not.
							if (wantedObg.equals(dbObj) && dbObj != null)
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer12");
							else
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer11");
						} else if (sc.getField(i).equals("masteraccount")) {
							if (wantedObg.equals(dbObj) && dbObj != null)
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer14");
							else
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer13");
						} else if (sc.getField(i).equals("customerRelated")) {
							int dbCustRelated = rs.getInt(posToTakeObject);
							int wantedCustRelated = ((Integer)wantedObg).intValue();
							// Operators 1, 2 and 5 are compared directly here. The message depends
							// only on the stored code, 0 to 5; any other stored code adds nothing.
							if ((sc.getRelOperator(i) == 1 && dbCustRelated != wantedCustRelated) ||
									(sc.getRelOperator(i) == 2 && dbCustRelated == wantedCustRelated) ||
									(sc.getRelOperator(i) == 5 && dbCustRelated > wantedCustRelated)
									) {
								if (dbCustRelated == 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer19");
								} else if (dbCustRelated == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer20");
								} else if (dbCustRelated == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer21");
								} else if (dbCustRelated == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer22");
								} else if (dbCustRelated == 4) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommonCustRelated");
								} else if (dbCustRelated == 5) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerOtherCustRelated");
								}
							}
						} else if (sc.getField(i).equals("usesgarmentdispenser")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
								if (wantedObg.equals("Y"))
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer23");
								else
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer24");
							}
						} else if (sc.getField(i).equals("invoicefrequency")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer27") + " " + rs.getLong(posToTakeObject);
							}
						} else if (sc.getField(i).equals("ownedcontainer")) {
							int dbOwnedCont = rs.getInt(posToTakeObject);
							int wantedOwnedCont = ((Integer)wantedObg).intValue();
							// Only operators 1 and 2 are checked. Stored codes outside 0 to 3 add
							// no message.
							if ((sc.getRelOperator(i) == 1 && dbOwnedCont != wantedOwnedCont) ||
									(sc.getRelOperator(i) == 2 && dbOwnedCont == wantedOwnedCont)) {
								if (dbOwnedCont == 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer29");
								} else if (dbOwnedCont == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer30");
								} else if (dbOwnedCont == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer31");
								} else if (dbOwnedCont == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer32");
								}
							}
						} else if (sc.getField(i).equals("cluster_id")) {
							long clusterID = rs.getLong(posToTakeObject);
							// Operator 13 expects no cluster and operator 14 expects one. Both are
							// tested through wasNull, because getLong returns 0 for NULL.
							if (sc.getRelOperator(i) == 13) {
								if (!rs.wasNull())
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer33");
							} else if (sc.getRelOperator(i) == 14) {
								if (rs.wasNull())
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer34");
							} else if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), clusterID)) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer35");
							}
						} else if (sc.getField(i).equals("COMMONCUSTOMER")) {
							// The common-customer value is only remembered here and reported after
							// the loop. filterValue stays null, so the generic message for other
							// operators prints null as the wanted value.
							isFilterForCommonCust = true;
							filterValue = null;
							filterOpForCommonCust = sc.getRelOperator(i);
							long ccustID = rs.getLong(posToTakeObject);
							foundValue = null;
							if (!rs.wasNull()) {
								foundValue = ccustID;
							}
						} //MAIN_LOCKER_CUSTOMER_TYPE
						else if (sc.getField(i).equals("MAIN_LOCKER_CUSTOMER_TYPE")) {
							int dbValue = rs.getInt(posToTakeObject);
							int wantedOwnedCont = ((Integer)wantedObg).intValue();
							// A wanted value of 2 with operator 1 always adds its message, without
							// looking at the stored value.
							if (wantedOwnedCont == 2 && sc.getRelOperator(i) == 1) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer31");
							} else
							if ((sc.getRelOperator(i) == 1 && dbValue != wantedOwnedCont) ||
									(sc.getRelOperator(i) == 2 && dbValue == wantedOwnedCont)) {
								if (dbValue == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer3");
								} else if (dbValue == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer1");
								} else if (dbValue == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer2");
								}
							}
						} else { // all the others
							if (wantedObg instanceof Long || wantedObg instanceof Integer) {
								long dbObjAsLong = rs.getLong(posToTakeObject);
								// NULL numeric columns are compared as 0. This is also why a value
								// of 0 or less falls into the existence message further down.
								if (rs.wasNull()) {
									dbObjAsLong = 0;
								}
								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, Long.valueOf(dbObjAsLong))) {
									if (sc.getField(i).equalsIgnoreCase("customertype")) {
										errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +" "+
										getDBColumnByPropertyName(sc.getField(i)) + " " +
										getResourceBundle().getString("msgPDCustomer38") + " " +
										getResourceBundle().getString("msgPDCustomer45");
									} else if (sc.getField(i).equalsIgnoreCase("VARIABLESERVICES")) { //VARIABLESERVICES
										// Codes other than 1 and 2 fall back to the default text.
										int val = (int)dbObjAsLong;
										String msg1 = getResourceBundle().getString("msgPDCustomer4911");
										switch (val) {
											case 1:
												msg1 = getResourceBundle().getString("msgPDCustomer4912");
												break;
											case 2:
												msg1 = getResourceBundle().getString("msgPDCustomer4913");
												break;
											default:
												msg1 = getResourceBundle().getString("msgPDCustomer4911");
										}
										errorMsg += "\n -  "+getResourceBundle().getString("msgPDCustomer491")+" "+msg1;
									} else if (sc.getField(i).equalsIgnoreCase("contractusage")) { //contractusage
										// Codes other than 0 and 1 are shown as "-".
										String msg1 = "-";
										switch ((int)dbObjAsLong) {
											case 0:
												msg1 = getResourceBundle().getString("msgPDCustomer4920") + getResourceBundle().getString("msgPDCustomer4920add");
												break;
											case 1:
												msg1 = getResourceBundle().getString("msgPDCustomer4921");
												break;
										}
										errorMsg += "\n -  "+getResourceBundle().getString("msgPDCustomer492")+" "+msg1;
									} else if (sc.getField(i).equalsIgnoreCase("currency_id")) { //Currency
										errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCurrency");
									} else if (dbObjAsLong<=0) { //Existance customer
										errorMsg += "\n - "+getResourceBundle().getString("msgCustomerExistance");
									} else if (getDBColumnByPropertyName(sc.getField(i)).equals("CUSTOMER.PLANTDEPARTMENT_ID")) {
										errorMsg += "\n - " +
										getResourceBundle().getString("msgItem") + " " + 
										getResourceBundle().getString("Plant_department") + ": " +
										getPlantDeparment(dbObjAsLong);
									}
								}
							} else if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +" "+
								getDBColumnByPropertyName(sc.getField(i)) + ". " +
								getResourceBundle().getString("msgPDCustomer37") + " " +
								dbObj + ", " +
								getResourceBundle().getString("msgPDCustomer38") + " " +
								getMsgShouldBe(sc.getRelOperator(i)) + " ";
								// Boolean criteria are shown as Y/N, matching the flags stored in
								// the database.
								if (wantedObg instanceof Boolean) {
									errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
								} else {
									errorMsg += wantedObg;
								}
							}
						}
						// Advances once per non-skipped condition, keeping reads in step with the
						// SELECT list.
						posToTakeObject++;
					}

					if (filterForRegularOrInternalCustomersOnly) {
						// Only customer types 0 and 1 pass this filter.
						int dbValue = rs.getInt(posToTakeObject++);
						if (dbValue != 0 && dbValue != 1) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer_CustomerTypeMismatch");
						}
					}

					if (filterForConsolidatedInvoice != null) {
						newSql = "SELECT CONSOLIDATEDINVOICE FROM CUSTOMERBILLINGINFO WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						// Consolidated invoicing is looked up on the debtor, not on the customer
						// itself.
						stmt2.setLong(1, debtorID);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							String consolidatedInvoiced = rs2.getString(1);
							if (!filterForConsolidatedInvoice.equals(consolidatedInvoiced)) {
								if (consolidatedInvoiced.equals("Y"))
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer25");
								else
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer26");
							}
						}
					}

					if (filterContract_ID != -1) {
						newSql = " select CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC \r\n" +
								" join CONTRACT CO on CO.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
								" where CO.CONTRACT_ID = " + filterContract_ID + " and CC.CUSTOMER_LINK_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer63");
						}
					}

					if (filterHasSurveyType) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERSURVEYTYPE WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer42");
						}
					}

					if (filterForBUPerUserGroup != null) {
						// Checks only the default business unit against the user group's business
						// units.
						newSql = "SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE BUUG.BUSINESSUNIT_ID = " +
								defaultBUID + " AND " +
								"BUUG.USERGROUP_ID = " + filterForBUPerUserGroup.getID();
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer28") +
									filterForBUPerUserGroup.getGroupName();
						}
					}

					if (filterForDefaultBUOrInvoicedBUPerUserGroup != null) {
						// Passes if either the default BU belongs to the user group (first branch)
						// or any activity of the customer is invoiced by one of its BUs (second
						// branch). Any row at all counts as a match.
						newSql = "SELECT 1\n" +
								"  FROM BUSINESSUNITSPERUSERGROUP BUUG\n" +
								" WHERE BUUG.USERGROUP_ID = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID() +
								"   AND BUUG.BUSINESSUNIT_ID = " + defaultBUID +
								" UNION ALL\n" +
								"SELECT 2\n" +
								"  FROM CUSTOMERACTIVITIES CA\n" +
								" WHERE CA.INVOICEBUSINESSUNIT_ID IN\n" +
								"       (SELECT BUPUG.BUSINESSUNIT_ID\n" +
								"          FROM BUSINESSUNITSPERUSERGROUP BUPUG\n" +
								"         WHERE BUPUG.Usergroup_Id = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID() +
								" )\n" +
								"   AND CA.CUSTOMER_ID = " + customerID;
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer57");
						}
					}

					if (selectFutureDate) {
						newSql = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							boolean isActive = "Y".equals(rs2.getString(2));
							if (isActive) {
								Date dbDate1 = rs2.getDate(3);
								Date dbDate2 = rs2.getDate(4);
								// Before the inactive date the activation date is reported,
								// otherwise the inactive date.
								if (futureDate.compareTo(dbDate2) < 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate1;
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate2;
								}
							} else {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
							}
						}
					}

					// The default BU is treated as a match. When the filter BU is the default one,
					// the message changes to say the customer does not process or invoice there,
					// instead of naming the default BU.
					if (selectBUSSINESSUNIT_ID_DorPorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							if (filterForBUID != defaultBUID) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
								errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") +
										defaultBUCode + " " + defaultBUDescription;
							} else {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer3");
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer6");
							}
						}
					}

					if (selectBUSSINESSUNIT_ID_DorIorCAIorP) {
						newSql = " SELECT CUSTOMER_ID FROM CUSTOMER CUSTOMER WHERE CUSTOMER_ID = ? AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? OR \n" +
								"            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE \n" +
								"                          CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?))";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						stmt2.setLong(4, filterForBUID);
						stmt2.setLong(5, filterForBUID);
						rs2 = stmt2.executeQuery();
						// A filter BU equal to the default BU never produces a message here.
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
							errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") +
									defaultBUCode + " " + defaultBUDescription;
						}
					}

					if (selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID in\n" +
								"       (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID\n" +
								"          FROM ORDELIVERBUSINESSUNIT ORBU\n" +
								"         WHERE ORBU.ORBUSINESSUNIT_ID = ?)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer50");
						}
					}

					if (selectExistsInSortBatchContents) {
						// This check is not tied to the current customer: it only fails when no
						// customer at all appears in SORTBATCHCONTENTS.
						newSql = "SELECT 1\n" +
								"          FROM CUSTOMER C\n" +
								"         WHERE C.CUSTOMER_ID IN\n" +
								"               (SELECT DISTINCT S.CUSTOMER_ID FROM SORTBATCHCONTENTS S)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer51");
						}
					}

					if (selectIsLinkedToWebUser) {
						// Requires both a web-user link and an activity invoiced or processed by
						// the filter BU.
						newSql = "SELECT 1\n" +
								"          FROM CUSTOMER C\n" +
								"         WHERE C.CUSTOMER_ID = ?" +
								"         AND C.CUSTOMER_ID IN\n" +
								"               (SELECT DISTINCT WUC.CUSTOMER_ID FROM WEBUSERCUSTOMER WUC)" +
								"\t\t\t\t\tAND (C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer52");
						}
					}

					if (selectBUSSINESSUNIT_ID_PorIorDandnotCA) {
						newSql = "SELECT 1 FROM CUSTOMERACTIVITIES CA \n" +
								"WHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						boolean existsCASpecific = rs2.next();
						newSql = "select 1 from customeractivities ca where ca.customer_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						// An error is reported when there is no activity for the filter BU and
						// either the filter BU is not the default BU or the customer has
						// activities elsewhere. A customer with no activities counts as served by
						// its default BU.
						if ((filterForBUID != defaultBUID || existsCA) && !existsCASpecific) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer46");
							errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") +
									defaultBUCode + " " + defaultBUDescription;
						}
					}

					// Two checks: processing by the filter BU directly, and processing by a BU
					// serving a stockroom managed by the filter BU. Each one is skipped when the
					// filter BU is the default BU.
					if (selectBUSSINESSUNIT_ID_DorP_SR) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
						}
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, STOCKROOMSSERVICINGBU SRSBU, STOCKROOM SR WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = SRSBU.BUSINESSUNIT_ID and SRSBU.STOCKROOM_ID = SR.STOCKROOM_ID AND SR.MANAGEDBYBU_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer47");
						}
					}

					if (selectBUSSINESSUNIT_ID_PorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INVOICEBUSINESSUNIT_ID = ?) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer2");
						}
					}

					if (selectBUSSINESSUNIT_ID_DorP) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
						}
					}

					if (selectBUSSINESSUNIT_ID_DorPandPD) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
						}
						newSql = "SELECT C.PLANTDEPARTMENT_ID FROM CUSTOMER C WHERE C.CUSTOMER_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						rs2.next();
						// The customer's plant department must equal the session's current plant
						// department.
						if (rs2.getLong(1) != getSession().getCurrentPlantDepartmentID()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer401");
						}
					}

					if (selectPLANT_ID_DorP) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT bu WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForPlantID);
						rs2 = stmt2.executeQuery();
						// A plant equal to the default BU's plant counts as a match.
						if (!rs2.next() && filterForPlantID != defaultBUPlantID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer45");
						}
					}

					if (selectPLANT_ID_Default) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMER C, BUSINESSUNIT BU WHERE C.CUSTOMER_ID = ?   AND C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID AND BU.PLANT_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForDefBUofPlantID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForPlantID != defaultBUPlantID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer49");
						}
					}

					if (selectBUSSINESSUNIT_ID_DorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.INVOICEBUSINESSUNIT_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer41");
						}
					}

					if (filterForPWB != null) {
						newSql = "SELECT CUSTOMER_ID, CLIENTFILTERASSIGNPRODUCT FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasOneRecord = rs2.next();
						// Checks in both directions: requested PWB needs a residential-settings
						// row, and excluded PWB must not have one.
						if (filterForPWB && !hasOneRecord) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer43");
						} else if (!filterForPWB && hasOneRecord) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer44");
						}
					}

					if (filterForPWBScannedOut != null) {
						newSql = "SELECT OUTREGISTRATION FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasOneRecord = rs2.next();
						// A customer without a residential-settings row produces no message. Only
						// wanted values 1 and 0 have texts.
						if (hasOneRecord && filterForPWBScannedOut.intValue() != rs2.getInt(1)) {
							if (filterForPWBScannedOut.intValue() == 1) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer53");
							} else if (filterForPWBScannedOut.intValue() == 0) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer54");
							}
						}
					}

					if (haveSoilWCateg) {
						newSql = "SELECT count(1) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTSOILED = 'Y'";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						int count = 0;
						if (rs2.next()) {
							count = rs2.getInt(1);
						}
						if (count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerSWC");
						}
					}

					if (haveCleanWCateg) {
						newSql = "SELECT count(*) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTCLEAN = 'Y'";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						int count = 0;
						if (rs2.next()) {
							count = rs2.getInt(1);
						}
						if (count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCWC");
						}
					}

					// Runs only when both product and size are given. The size star definition is
					// also accepted as a match, and only price-list rows active today count.
					if (filterForRelatedPLPCProductID > 0 && filterForRelatedPLPCSizeID > 0) {
						newSql = "SELECT count(*) FROM PRODUCTLISTPERCUSTOMER PLPC" +
								"      WHERE PLPC.CUSTOMER_ID = ?" +
								"      AND PLPC.PRODUCT_ID = ?" +
								"      AND (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?)" +
								"      AND PLPC.DATEACTIVE <= SYSDATE" +
								"      AND PLPC.DATEINACTIVE > SYSDATE" +
								(filterForPLPCCustomerRelated ? " AND PLPC.CUSTOMERRELATED = 'Y'" : "");
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForRelatedPLPCProductID);
						stmt2.setLong(3, filterForRelatedPLPCSizeID);
						stmt2.setLong(4, pdSizeDefinition.getSizeStarID());
						if (rs2 != null)
							rs2.close();
						rs2 = stmt2.executeQuery();
						int count = 0;
						if (rs2.next()) {
							count = rs2.getInt(1);
						}
						if (count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRelatedPLPC");
						}
					}

					if (isFilterForCommonCust) {
						// Operator 13 reports the common customer's number when one is set.
						// Operator 14 reports when none is set. Other operators fall back to the
						// generic mismatch text.
						if (filterOpForCommonCust == 13) {
							if (foundValue != null) {
								// recuperez si afisam numarul de client al common-ului.
								newSql = "select c.customernumber from customer c where c.customer_id = ? ";
								// Stays -1 when the common customer id has no customer row.
								long ccNr = -1;
								if (stmt2 != null)
									stmt2.close();
								stmt2 = con.prepareStatement(newSql);
								stmt2.setLong(1, foundValue);
								rs2 = stmt2.executeQuery();
								if (rs2.next()) {
									ccNr = rs2.getLong(1);
								}
								errorMsg += "\n - " +
								getResourceBundle().getString("msgPDCustomerCommon42") + " " + ccNr;
							}
						} else
						if (filterOpForCommonCust == 14) {
							if (foundValue == null) {
								errorMsg += "\n - " +
								getResourceBundle().getString("msgPDCustomerCommon43");
							}
						} else {
							errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +
							" COMMONCUSTOMER_ID. " +
							getResourceBundle().getString("msgPDCustomer37") + " " +
							foundValue + ", " +
							getResourceBundle().getString("msgPDCustomer38") + " " +
							filterValue;
						}
					}
				
					// Passes if the customer sends invoices by method 3 itself, or its pay-by
					// customer does.
					if (isFilterForEDIFAKTOIO) {
						newSql = "SELECT CUSTOMERBILLINGINFO.CUSTOMER_ID   FROM"+
						" CUSTOMERBILLINGINFO,"+
						" CUSTOMER payByCust,"+
						" CUSTOMERBILLINGINFO cbi "+
						" WHERE CUSTOMERBILLINGINFO.PAYBYCUSTOMER_LINK_ID = payByCust.CUSTOMER_id"+
						" AND cbi.CUSTOMER_id = payByCust.CUSTOMER_id "+
						" AND        cbi.sendinvoiceby = 3"+
						" and CUSTOMERBILLINGINFO.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean foundEDIForPayBy = false;
						if (rs2.next()) {
							if (rs2.getLong(1) == customerID && !rs.wasNull()) {
								foundEDIForPayBy = true;
							}
						}
						if (sendInvoiceBy != 3 && !foundEDIForPayBy) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerEDI");
						}
					}

					if (remitIdentification != null) { //RemitIdentification
						// Looks up the remit identification in the session's current business unit
						// only.
						long bu_ID = getSession().getCurrentBusinessUnit().getID();
						newSql = " select count(distinct(a.billtocustomer_link_id)) ";
						newSql += "  from artransaction a";
						newSql += " where a.businessunit_id = ?";
						newSql += " and a.remitidentification = ? ";

						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, bu_ID);
						stmt2.setString(2, remitIdentification);

						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							if (rs2.getLong(1) == 0 && !rs.wasNull()) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
							}
						}
					}
					if (referenceNo != null) { //ReferenceNo
						long systemUser_ID = getSession().getSysUserProfile().getID();
						// Counts distinct customers billed, or paid for, under this reference
						// number, restricted to BUs of the current user's group. A count of 0 adds
						// the same message as the remit check.
						newSql = " select count(distinct(nvl(VPAYBY.CUSTOMER_ID ,a.billtocustomer_link_id)))\n";
						newSql +=
								"  from artransaction a\n"+
								"  LEFT OUTER JOIN((INVOICEHEADER H\n"+
								"  LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID,\n"+
								"                          PB.CUSTOMER_ID,\n"+
								"                          PB.DEFAULTBUSINESSUNIT_ID\n"+
								"                     FROM INVOICEHEADEREXTRAINFO IEX, CUSTOMER PB\n"+
								"                    WHERE IEX.PAYBYCUSTOMER_LINK_ID = PB.CUSTOMER_ID\n"+
								"                      AND PB.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n"+
								"                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"+
								"                                         USERGROUP                 UG,\n"+
								"                                         SYSTEMUSER                SU\n"+
								"                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"+
								"                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"+
								"                                     AND SU.SYSTEMUSER_ID = "+systemUser_ID+" )) VPAYBY ON VPAYBY.INVOICEHEADER_ID =\n"+
								"                                                                     H.INVOICEHEADER_ID)) ON A.INVOICEHEADER_ID = H.INVOICEHEADER_ID\n"+
								" where (  (select billTo.Defaultbusinessunit_Id\n"+
								"            from customer billTo\n"+
								"            where billTo.Customer_Id = a.billtocustomer_link_id) IN (SELECT BUPUG.BUSINESSUNIT_ID\n"+
								"                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"+
								"                                         USERGROUP                 UG,\n"+
								"                                         SYSTEMUSER                SU\n"+
								"                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"+
								"                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"+
								"                                     AND SU.SYSTEMUSER_ID = "+systemUser_ID+" ) \n"+
								"        OR VPAYBY.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n"+
								"                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"+
								"                                         USERGROUP                 UG,\n"+
								"                                         SYSTEMUSER                SU\n"+
								"                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"+
								"                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"+
								"                                     AND SU.SYSTEMUSER_ID = "+systemUser_ID+" ) )\n"+
								"   and a.remitidentification = ? ";

						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						// the user id is already part of the statement; only the reference number is bound
						stmt2.setString(1, referenceNo);

						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							if (rs2.getLong(1) == 0 && !rs.wasNull()) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
							}
						}
					}
					//invoice frequency per activity
					if(isFilterForInvoiceFrequencyPerAcitvity) {
						newSql = "select C.CUSTOMER_ID, C.SPLITINVOICESPERACTIVITY, C.INVOICEFREQUENCY_ID, IFQ.INVOICEFREQUENCYNUMBER \n" +
								 "from CUSTOMER C, INVOICEFREQUENCY IFQ \n" +
								 "WHERE C.CUSTOMER_ID = ? \n" + 
								 "      AND IFQ.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID ";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);			
						rs2 = stmt2.executeQuery();
						if(rs2.next()) {	
							boolean isSplitInvoice = "Y".equalsIgnoreCase(rs2.getString(2));								
							String errSplit = "";		
							//split invoice per activity
							if(isSplitInvoice) {
								errSplit = getResourceBundle().getString("msgPDCustomerInvoiceFrequencyPerAcitvity2") +
											" " + invFreqNrForInvoiceFrequencyPerAcitvity;					
							}
							else {								
								errSplit = getResourceBundle().getString("msgPDCustomerInvoiceFrequencyPerAcitvity1") +
											" " + rs2.getLong(4); 						
							}	
							errorMsg += "\n - " + errSplit;
						}
					}			
				
					// Set only by the selectgarmentcustomers condition and checked for any
					// delivery day with merchandise type 2.
					if (!sqlFiltersOnCustDelDays.trim().equals("")) {
						newSql = " SELECT CUSTOMER_ID   FROM CUSTOMERDELIVERYDAY  WHERE CUSTOMER_ID = ? and TYPEOFMERCHADISE = 2";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean foundGarmentDeliveryDays = false;
						if (rs2.next()) {
							if (rs2.getLong(1) == customerID && !rs.wasNull()) {
								foundGarmentDeliveryDays = true;
							}
						}
						if (!foundGarmentDeliveryDays) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerGarmDelDays");
						}
					}
					// future active
					if (selectFutureDate) { // incerc sa gasesc si sa afisez motivul 
						newSql = " SELECT CUSTOMER_ID "+
						"  FROM CUSTOMER "+
						" WHERE CUSTOMER_ID = ? "+
						"AND "+
						" NOT (" +
						"(CUSTOMER.ACTIVE = 'Y' AND "+
						"CUSTOMER.DATEACTIVE <= ? AND "+
						"CUSTOMER.DATEINACTIVE >= ?)"+
						"    OR "+
						"   (CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE >= ? )"+
						")  ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setDate(2, futureDate);
						stmt2.setDate(3, futureDate);
						stmt2.setDate(4, futureDate);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerNotFutureActive")+ " "+futureDate+"!";
						}
					}
					if (selectBUSSINESSUNIT_ID_AndNotCA) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						// Without activities, only a filter BU different from the default BU
						// fails. With activities, one must be invoiced by the filter BU.
						if (!existsCA) {
							if (filterForBUID != defaultBUID) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer48");
							}
						} else {
							newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
									 " ca.invoicebusinessunit_id = ?";
							if (stmt2 != null)
								stmt2.close();
							stmt2 = con.prepareStatement(newSql);
							stmt2.setLong(1,customerID);
							stmt2.setLong(2,filterForBUID);
							rs2 = stmt2.executeQuery();
							existsCA = rs2.next();
							if (!existsCA) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer48");
							}
						}
					}
					//Internal business unity to Filter by : CAinternalprocesssingbu_id
					if (filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
								 " ca.internalprocessingbu_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2,filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer55");
						}
					}
					//internal/processing/invoicing

					if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ?"+
								" and (ca.INTERNALPROCESSINGBU_ID = ? "+
								"or ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
						stmt2.setLong(3, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
						stmt2.setLong(4, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer223");
						}
					}
				
					//processing/invoicing
					if (filterForDefaultOrProcessingOrInvoicingBusinessUnitId > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ?"+
						 " and (ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2,filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
						stmt2.setLong(3,filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer223");
						}
					}

					//Internal business unity to Filter by : CAinternalProcesssBU_id
					if (filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
								 " ca.internalprocessingbu_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer56");
						}

						// Also set when the criteria carry processedbu_id. Reports a customer
						// whose activities use the requested process BU and internal BU, but on
						// rows where the two do not appear together.
						if (filterByCustActivitiesProcessBu > 0) {
							newSql = "select 1 from customeractivities ca where ca.customer_id = ? and"+
							" (ca.processbusinessunit_id <> ? or ca.internalprocessingbu_id <> ?)";
							newSql += "\n and exists (select 2 from customeractivities ca2 where "+
							"ca2.customer_id = ca.customer_id and ca2.processbusinessunit_id = ?)";
							newSql += "\n and exists (select 2 from customeractivities ca2 where " +
							"ca2.customer_id = ca.customer_id and ca2.internalprocessingbu_id = ?)";
							if (stmt2 != null)
								stmt2.close();
							stmt2 = con.prepareStatement(newSql);
							stmt2.setLong(1,customerID);
							stmt2.setLong(2,filterByCustActivitiesProcessBu);
							stmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
							stmt2.setLong(4,filterByCustActivitiesProcessBu);
							stmt2.setLong(5, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
							rs2 = stmt2.executeQuery();
							existsCA = rs2.next();
							if (existsCA) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer58");
							}
						}
					}

					//Internal business unity to Filter by : CAinternalProcesssBU_id_StandAlone
					if (filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
								" ca.internalprocessingbu_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer56");
						}
					}

					if (filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
											 " ( ca.internalprocessingbu_id = ? "+
											 " or ca.PROCESSBUSINESSUNIT_ID = ? ) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2,filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
						stmt2.setLong(3,filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer55");
						}
					}
					//driving- and packing day 
					if(filterForDeliveryDayID > 0) {
						newSql = "SELECT 1\n" +
								 "  FROM ROUTESTOP RS, ROUTE R\n" +
								 " WHERE RS.ROUTE_ID = R.ROUTE_ID\n" +
								 "   AND R.DRIVINGDAY_ID = ? \n" + 
								 "   AND RS.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, filterForDeliveryDayID);
						stmt2.setLong(2, customerID);
						rs2 = stmt2.executeQuery();
						boolean existRouteStop = rs2.next();
						if (!existRouteStop) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer59");
						}
					}
					if(filterForPackingDayID > 0) {
						newSql = "SELECT 1\n" +
								 "  FROM ROUTESTOP RS, ROUTE R\n" +
								 " WHERE RS.ROUTE_ID = R.ROUTE_ID\n" +
								 "   AND R.PACKINGDAY_ID = ? \n" + 
								 "   AND RS.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, filterForPackingDayID);
						stmt2.setLong(2, customerID);
						rs2 = stmt2.executeQuery();
						boolean existRouteStop = rs2.next();
						if (!existRouteStop) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer60");
						}
					}
					// OR-DeliveryBU
					if(filterForORDeliveryBU >= -1) {
						newSql = "SELECT 1\n" +
								 "  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
								 " WHERE CA.CUSTOMER_ID = ?\n" +
								 "   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
						if(hasInternalCalc) {
							newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
						} else {
							newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";
						}
						if(filterForORDeliveryBU > -1 && hasInternalCalc) {
							newSql += "  AND CA.Internalprocessingbu_Id = ? ";
						}		 
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						int index = 1;
						stmt2.setLong(index++, customerID);
						if(!hasInternalCalc) stmt2.setLong(index++, filterForORDeliveryBU);
						if(filterForORDeliveryBU > -1 && hasInternalCalc) stmt2.setLong(index++, filterForORDeliveryBU);
						rs2 = stmt2.executeQuery();
						boolean existCustomerORDelBU = rs2.next();
						if (!existCustomerORDelBU) {
							errorMsg += "\n - " + getResourceBundle().getString("msgExistCustomerORDelBU");
						}
					}
					// OR-ProcessingBU
					if(filterForORProcessingBU > -1) {
						newSql = "SELECT 1\n" +
								 "  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
								 " WHERE CA.CUSTOMER_ID = ?\n" +
								 "   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
						if(hasInternalCalc) {
							newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
						} else {
							newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";
						}
						if(filterForORProcessingBU > -1 && hasInternalCalc) {
							newSql += "  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
						}		 
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						int index = 1;
						stmt2.setLong(index++, customerID);
						if(!hasInternalCalc) stmt2.setLong(index++, filterForORProcessingBU);
						if(filterForORProcessingBU > -1 && hasInternalCalc) stmt2.setLong(index++, filterForORProcessingBU);
						rs2 = stmt2.executeQuery();
						boolean existCustomerORDelBU = rs2.next();
						if (!existCustomerORDelBU) {
							errorMsg += "\n - " + getResourceBundle().getString("msgExistCustomerORProcBU");
						}
					}
				
					// Either a clean category with reference weighing or a soiled category with
					// soil reference weighing is enough.
					if(filterForReferenceWeighingSoilOrClean) {
						newSql = "SELECT 1 " +
								 "  from WEIGHINGCATEGPERCUSTOMER WCPC" +
								 " where WCPC.CUSTOMER_ID = ? " +
								 "   and ((WCPC.WEIGHTCLEAN = 'Y' and " +
								 "WCPC.REFERENCEWEIGHING = 'Y') or "+
								 "       (WCPC.WEIGHTSOILED = 'Y' and " +
								 "WCPC.REFERENCEWEIGHINGSOIL = 'Y'))";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasWCPC = rs2.next();
						if (!hasWCPC) {
							errorMsg += "\n - " + getResourceBundle().getString("msgNoReferenceWeighing");
						}
					}
					// customers without garment insurance are rejected when 0 is not among the allowed values
					if(allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty() 
							&& !allowedGarmentInsurances.contains(0)) {
						newSql = "select 1\n" +
								 "  from CUSTOMER C\n" +
								 " where C.CUSTOMER_ID = ?\n" +
								 "   and C.GARMENTINSURANCE = 0";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer62");
						}
					}
				} else {
					errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
				}
				// Always thrown at the end of the diagnostic, including for an empty message.
				throw new WarningException(errorMsg, "");
			}

			return dataArray;
		} catch (ProcessCancelledException pce) {
			return dataArray;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// stmt1 exists only when alsoNotExisting was set.
				if (alsoNotExisting && stmt1 != null) stmt1.close();
				if (rs2 != null) rs2.close();
				if (stmt2 != null) stmt2.close();
				// Ends the progress display on every path, including errors and cancellation.
				if (proxyPL != null) proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Reached only after an exception was passed to the handler without being rethrown.
		return null;
	}

    /**
     * Method loadCustForSearchField
     * 
     * @param customerNumber
     *            long
     * @param searchForNotExisting
     *            boolean
     * @return Customer
     * @throws ServerArchipelException
     */
    @Override
    public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting)
            throws ServerArchipelException {
        // A null garment-insurance list is passed through to the full overload.
        return loadCustForSearchField(customerNumber, searchForNotExisting, null);
    }

    /**
     * Although this method name says that it loads only basic information (what is displayed on a combo box
     * for example), it loads all columns of the customer, not only those shown in a search field.
     */
    @Override
    public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting,
            ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            boolean hasBDE = false;
            try {
                // Each module lookup failure silently means "module not present", so a failing
                // AppServer gives a smaller column set rather than an error. Only WEBPLANNEDDATA
                // reports its failure.
                hasBDE = AppServer.getInstance().hasModule("BDE");
            } catch (java.lang.Exception ex) {
                hasBDE = false;
            }

            boolean hasTrade = false;
            try {
                hasTrade = AppServer.getInstance().hasModule("TRADE");
            } catch (java.lang.Exception ex) {
                hasTrade = false;
            }

            boolean hasCUSTOMERRAGREASON = false;
            try {
                hasCUSTOMERRAGREASON = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
            } catch (java.lang.Exception ex) {
                hasCUSTOMERRAGREASON = false;
            }

            boolean hasMasterAccountManagement = false;
            try {
                hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
            } catch (java.lang.Exception ex) {
                hasMasterAccountManagement = false;
            }

            boolean hasCUSTOMERBONUS = false;
            try {
                hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
            } catch (java.lang.Exception ex) {
                hasCUSTOMERBONUS = false;
            }

            boolean hasDirectInvoiceAllServices = false;
            try {
                hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
            } catch (java.lang.Exception ex) {
                hasDirectInvoiceAllServices = false;
            }

            int chainPerGeneralPriceListSystemSetting = 0;
            try {
                chainPerGeneralPriceListSystemSetting = AppServer.getIntSettingValue("CHAINPERGENERALPRICELIST");
            } catch (Exception e) {
                chainPerGeneralPriceListSystemSetting = 0;
            }

            int ssALLOWCUSTLOCKERSHARING = 0;
            try {
                ssALLOWCUSTLOCKERSHARING = AppServer.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
            } catch (java.lang.Exception e) {
                ssALLOWCUSTLOCKERSHARING = 0;
            }

            // Price-update information is loaded only when the setting equals exactly 1. Any other
            // value, or a failed lookup, disables it.
            boolean loadInformPriceUpdate = (chainPerGeneralPriceListSystemSetting == 1);
            boolean hasWebPlannedData = false;
            try {
                hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
            } catch (java.lang.Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            String sqlStatement = "";
            CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
            sqlStatement = pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE, hasMasterAccountManagement,
                    hasDirectInvoiceAllServices, loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, false,
                    hasCUSTOMERBONUS, hasWebPlannedData);

            // The billing info and its pay-by customer are outer-joined so customers without
            // billing info still match. The comma-joined tables below are inner joins, so a
            // customer lacking a visit address, debtor, master account or default business unit is
            // not found.
            sqlStatement += " from CUSTOMER " + "   left outer join "
                    + "           ( CUSTOMERBILLINGINFO CBI left outer join CUSTOMER C1 "
                    + "                                  on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID ) "
                    + "            on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            // C2 is joined only with BDE because the BDE column list is the one that refers to it.
            if (hasBDE) {
                sqlStatement += " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";
            }

            sqlStatement += " , ADDRESS , CUSTOMER A, CUSTOMER B, BUSINESSUNIT BU   " + " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID AND CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID "
                    + " AND B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID AND "
                    + " CUSTOMER.CUSTOMERNUMBER = ? ";

            // The extra select is appended straight after the first query with no UNION keyword.
            // The getAllSqlColumnsSearchField flag set to true here produces the second column
            // list for CUSTOMER_LINK rows that have no CUSTOMER.
            if (searchForNotExisting) {
                sqlStatement += pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
                        hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
                        ssALLOWCUSTLOCKERSHARING == 1, true, hasCUSTOMERBONUS, hasWebPlannedData)
                        + " from CUSTOMER_LINK where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and "
                        + " CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);

                // A row whose first column is 0 can come only from the CUSTOMER_LINK part. That
                // customer is returned as a bare Customer carrying the link ID, or null if there
                // is no link row.
                if (searchForNotExisting && id == 0) {
                    // The statement and result set are closed before being reassigned. Otherwise
                    // the finally block would close only the second pair.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
                    stmt.setLong(1, customerNumber);

                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        cust = new Customer(rs.getLong(1));
                        return cust;
                    }
                    return null;
                }
                cust = pdCustomerHelper.fillCustomer_ForAllColumns(rs, getSession(), pdBusinessUnit, pdCurrency,
                        pdDeliveryTerm, true, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
                        loadInformPriceUpdate, hasTrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
                        hasWebPlannedData);
                // setHasRagReasons is called only when at least one reason row exists. Otherwise
                // the Customer keeps whatever default it was built with.
                if (hasCUSTOMERRAGREASON) {
                    String newSql = "select 1 from customerragreason cr" + "\nwhere cr.customer_id = ? ";
                    PreparedStatement stmt2 = null;
                    ResultSet rs2 = null;
                    try {
                        stmt2 = con.prepareStatement(newSql);
                        stmt2.setLong(1, cust.getID());
                        rs2 = stmt2.executeQuery();
                        if (rs2.next()) {
                            rs2.getLong(1);
                            if (rs2.wasNull()) {
                                cust.setHasRagReasons(false);
                            } else {
                                cust.setHasRagReasons(true);
                            }
                        }
                    } finally {
                        if (rs2 != null)
                            rs2.close();
                        if (stmt2 != null)
                            stmt2.close();
                    }
                }

            }
        } catch (java.lang.Exception e) {
            // Errors are passed to the handler instead of being rethrown here. Unless it throws,
            // the method returns null, or a partly filled customer.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    } // loadCustForSearchField()

    /**
     * Loads all possible customers for a paybylist. Returns a list of DTOPayByCustomer objects, or a list with
     * a single Customer when only the first record is requested.
     * 
     * @see obvatia.dto.customer.DTOPayByCustomer
     */
    @Override
    public ArrayList getAllPayByCustomersForSearchField(CallbackObject pl, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = null;
        try {
            Customer cust = null;
            DTOPayByCustomer dtoCust = null;
            int idx = 1;
            Language lang = getSession().getCurrentLanguage();

            // A bit of dirty code. Instead of adding another member variable to the
            // SelectionCriteria class we pass the additional parameter through it
            // and immediately remove it from the SC

            if (sc == null) {
                sc = new SelectionCriteria();
            }

            boolean sendPayByList = false;
            SelectionCriteria.ConditionObject co = null;

            // These pseudo-conditions must be removed before getSQLWhere and doBindVariables run,
            // otherwise they would be turned into SQL on nonexistent columns.
            co = sc.getConditionForField("sendPayByList");
            if (co != null) {
                sendPayByList = true;
                sc.removeCondition(co);
                co = null;
            }

            long excludeCustomerID = -1;
            co = sc.getConditionForField("excludeCustomerID");
            if (co != null) {
                // The cast assumes the condition value is a Long. Any other type throws
                // ClassCastException, which none of the catch clauses below handle.
                excludeCustomerID = ((Long) co.value).longValue();
                sc.removeCondition(co);
                co = null;
            }
            
            // Only the first record is loaded, as a full Customer
            boolean justFirstRecord = false;
            co = sc.getConditionForField("justFirstRecord");
            if (co != null) {
                justFirstRecord = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
                co = null;
            }

            String sqlStatement = "select CUSTOMER.customer_id, CUSTOMER.name, CUSTOMER.customernumber, CUSTOMER.SEARCHNAME, CUSTOMER.Phoneno, "
                    + "CUSTOMER.active, CUSTOMER.dateactive, CUSTOMER.dateinactive"
                    + " \n ";
            if (justFirstRecord) {
                sqlStatement += "       , CUSTOMER.invoiceaddress_id, CUSTOMER.extraname1, CUSTOMER.extraname2, CUSTOMER.edimethod, CBI.sendinvoiceby"
                        + " \n "
                        + "       , CBI.paymentterms_id, pt.code"
                        + " \n "
                        + "       , (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id and ptd.language_id = ?)"
                        + "\n"
                        + "       , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp"
                        + " \n ";
            }
            sqlStatement +=
                      "from customer "
                    + ((justFirstRecord) ? " left outer join address ia on ia.address_id = CUSTOMER.invoiceaddress_id " : " ")
                    + "     , customerbillinginfo cbi"
                    + ((justFirstRecord) ? " , paymentterms pt \n " : " ")
                    + "where CUSTOMER.customer_id = CBI.customer_id and CBI.paybycustomer <> ? \n "
                    + ((justFirstRecord) ? " and CBI.paymentterms_id = pt.paymentterms_id \n " : " ");

            if (sendPayByList) {
                // A pay-by list goes only to customers with paybycustomer 1 or 2 that also print
                // invoices. The same rule, read inversely, produces
                // msgis_not_set_to_receive_paybylist below.
                sqlStatement += " and CBI.paybycustomer in (1,2) \n ";
                sqlStatement += " and CBI.printinvoice = " + 1 + "\n ";
            }

            // Zero and negative values mean nothing is excluded. The default of -1 keeps the
            // placeholder out of the SQL.
            if (excludeCustomerID > 0) {
                sqlStatement += " and CUSTOMER.customer_id <> ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere == null) {
                sqlWhere = "";
            } else {
                sqlWhere = " AND " + sqlWhere;
            }

            // In first-record mode there is no ordering, so the single record returned is
            // whichever row the database yields first.
            sqlStatement += sqlWhere + ((justFirstRecord) ? ""
            : " order by CUSTOMER.customernumber "); 
            stmt = con.prepareStatement(sqlStatement);

            // Binding order follows placeholder order in the SQL: the language sub-select
            // (first-record mode only), then paybycustomer <> 0, then the excluded customer, then
            // the criteria.
            idx = 1;
            if (justFirstRecord) {
                stmt.setLong(idx++, lang.getID());
            }
            stmt.setInt(idx++, 0);
            if (excludeCustomerID > 0) {
                stmt.setLong(idx++, excludeCustomerID);
            }
            // idx has already moved past the fixed parameters. With justFirstRecord and an
            // excluded ID, those are language, paybycustomer and customer ID, so the criteria
            // bindings start at 4. Their order must match the order of the placeholders in the SQL
            // text.
            doBindVariables(idx, stmt, sc); // idx => now it is not 1. In this way the bindings will be aware of the correct index
            rs = stmt.executeQuery();
            lines = new ArrayList();
            while (rs.next()) {
                idx = 1;
                if (justFirstRecord) {
                    cust = new Customer(rs.getLong(idx++));
                    cust.setName(rs.getString(idx++));
                    cust.setNumber(rs.getLong(idx++));
                    cust.setSearchName(rs.getString(idx++));
                    cust.setPhoneNo(rs.getString(idx++));
                    // Active is true only for "Y", in any letter case. A NULL ACTIVE column throws
                    // NullPointerException here.
                    cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                    cust.setDateActive(rs.getDate(idx++));
                    cust.setDateInactive(rs.getDate(idx++));
                    
                    cust.setInvoiceAddress(new Address(rs.getLong(idx++)));
                    // wasNull refers to the last getLong, so it must follow directly. A null
                    // INVOICEADDRESS_ID would otherwise become an Address with ID 0 instead of no
                    // address.
                    if (rs.wasNull()) {
                        cust.setInvoiceAddress(null);
                    }
                    cust.setExtraname1(rs.getString(idx++));
                    cust.setExtraname2(rs.getString(idx++));
                    cust.setEdiMethod(rs.getInt(idx++));
                    
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
                        cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));
                        cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                        cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
                        cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                        
                    if (cust.getInvoiceAddress() != null) {
                        cust.getInvoiceAddress().setStreet(rs.getString(idx++));
                        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
                        cust.getInvoiceAddress().setCity(rs.getString(idx++));
                        cust.getInvoiceAddress().setState(rs.getString(idx++));
                        cust.getInvoiceAddress().setCounty(rs.getString(idx++));
                        cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
                        
                        cust.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
                        cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
                        
                        cust.getInvoiceAddress().setSystemUserID(rs.getLong(idx++));
                        cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
                    } else {
                        // The ten invoice-address columns are skipped so that idx stays aligned
                        // with the select list when the invoice address is null. Nothing is read
                        // after this point, but any column appended later depends on this count
                        // matching the address columns above.
                        idx += 10;
                    }
                    
                    lines.add(cust);
                    
                    // Returns after the first row, so the list holds exactly one Customer. Callers
                    // receive Customer objects in this mode and DTOPayByCustomer objects in the
                    // other.
                    return lines;
                } else {
                    dtoCust = new DTOPayByCustomer(rs.getLong(idx++));
                    dtoCust.setName(rs.getString(idx++));
                    dtoCust.setNumber(rs.getLong(idx++));
                    dtoCust.setSearchName(rs.getString(idx++));
                    dtoCust.setPhoneNo(rs.getString(idx++));
                    dtoCust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                    dtoCust.setDateActive(rs.getDate(idx++));
                    dtoCust.setDateInactive(rs.getDate(idx++));
                }
                lines.add(dtoCust);
            }

            boolean oneRecordFound = (lines != null && lines.size() > 0) ? true : false;

            // Because we want to have additionalmessages
            // Check if custammer.customernumber has been searched.

            if (!oneRecordFound && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >= 0) {
                // First we get the sql for the whole conditions 
                String errorMsg = "";
                String newSql = "SELECT CUSTOMER.CUSTOMER_ID, CBI.CUSTOMER_ID, CBI.PAYBYCUSTOMER, CBI.printinvoice ";

                // Create the header of the select statement
                StringBuilder builder = new StringBuilder();
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { newSql });

                // Add the fields to the select statement
                // We do not add the customernumber. 
                // We know the customernumber is used for this function: start from left with numbering
                int noOfCond = sc.getNoConditions();
                // Stays at 0 if no customernumber field is present. The SQL-text check above makes
                // that unlikely, but the binding would then use the first condition's value.
                int saveIndexCustomerNumber = 0;

                for (int i = 0; i < noOfCond; i++) {
                    if (sc.getField(i).equals("customernumber")) {
                        saveIndexCustomerNumber = i;
                    } else {
                        ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { ", ",
                                getDBColumnByProperty(sc.getField(i)) });
                    }
                }

                newSql = builder.toString();
                // The tables are hard coded here
                String newSqlTables = " FROM CUSTOMER "
                        + "left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

                // Only the customer-number condition is bound here, so the customer is found even
                // when other criteria or the pay-by filter would exclude it. The other criteria
                // appear only as extra select columns from position 5 on, in the order they occur
                // in the selection criteria.
                String newSqlWhere = " where " + getDBColumnByProperty("customernumber") + " = ? ";
                newSql += newSqlTables + newSqlWhere;
                DbUtils.close(stmt);
                stmt = con.prepareStatement(newSql);
                stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));

                rs = stmt.executeQuery();
                if (rs.next()) {
                    // Error message constructed
                    int cbiPayByCustomer = rs.getInt(3);
                    int cbiPrintInvoice = rs.getInt(4);
                    int posToTakeObject = 5;
                    if (cbiPayByCustomer == 0) {
                        errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_a_pay_by");
                    }

                    if (sendPayByList && (cbiPayByCustomer == 0 || cbiPayByCustomer == 3 || cbiPrintInvoice != 1)) {
                        errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_set_to_receive_paybylist");
                    }

                    for (int i = 0; i < noOfCond; i++) {
                        if (!(sc.getField(i).equals("customernumber"))) {
                            Object dbObj = rs.getObject(posToTakeObject);
                            Object wantedObg = sc.getValue(i);
                            if (sc.getField(i).equals("businessunit_id")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs
                                        .getLong(posToTakeObject))) {
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer1");
                                    errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");
                                }
                            } else if (sc.getField(i).equals("active_YN")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs
                                        .getString(posToTakeObject))) {
                                    if (wantedObg.equals("Y")) {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
                                    } else {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");
                                    }
                                }
                            } else if (sc.getField(i).equals("dateactive")) {
                                Date dbDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
                                }
                            } else // Test to see whether a date inactive differenct is a problem or not.
                            if (sc.getField(i).equals("dateinactive")) {
                                Date dbDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                                    Date wantedDate = (Date) sc.getValue(i);
                                    Date today = new Date(System.currentTimeMillis());

                                    // Operator 5 with a database date after the requested,
                                    // non-future date gets its own message. Every other mismatch
                                    // reports the stored date.
                                    if (sc.getRelOperator(i) == 5
                                            && dbDate.after(wantedDate) && (wantedDate.compareTo(today) <= 0)) {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
                                    } else {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " "
                                                + dbDate;
                                    }
                                }
                            } else // Standard tests do not fit. The user needs to be explained details about
                            // the error
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                                errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " ";
                                errorMsg += getDBColumnByPropertyName(sc.getField(i));
                                errorMsg += ". " + getResourceBundle().getString("msgPDCustomer37") + " " + dbObj
                                        + ", " + getResourceBundle().getString("msgPDCustomer38") + " ";

                                errorMsg += getMsgShouldBe(sc.getRelOperator(i)) + " ";

                                if (wantedObg instanceof Boolean) {
                                    errorMsg += (((Boolean) wantedObg).booleanValue()) ? "Y" : "N";
                                } else {
                                    errorMsg += wantedObg;
                                }
                            }
                            // Advanced only for non-customer-number fields, matching how the
                            // select columns were appended.
                            posToTakeObject++;
                        } // if ! customernumber
                    } // for
                } else {
                    // No customer carries that number at all.
                    errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
                }

                throw new WarningException(errorMsg, "");
            } // if !oneRecordFound
        } catch (IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } catch (WarningException e) {
            ExceptionHandlerServer.handle(e);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    /**
     * Returns the details collection for the given selection criteria.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getDetailsCollection(sc);
    }

    /**
     * Method getDetailsCollection. Same as getDetailsCollection(sc, false, false).
     */
    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getDetailsCollection(sc, false, false);
    }

	// Builds the customer query from the selection criteria, runs it and maps
	// each returned row onto a Customer object.
	@Override
	public ArrayList getDetailsCollection(SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException
	{
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasMinInvoiceAmntToBeReached = AppServer.getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
		try
		{
			String whereClause = this.getSQLWhere(sc);
			// The position of every column in this list must match the idx++ reads in the mapping
			// loop below. Adding, removing or moving a column shifts every later read unless the
			// loop is changed the same way.
			String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  " +
					"CUSTOMER.NAME, CUSTOMER.PHONENO, CUSTOMER.LEGALNAME, CUSTOMER.FAXNO, " +
					"CUSTOMER.EMAIL, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.REMARK, " +
					"CUSTOMER.SICCODE, CUSTOMER.SEARCHNAME, CUSTOMER.LEGACYCUSTOMERNUMBER, " +
					"CUSTOMER.OCCUPANCYFROMSTOCKCOUNT, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, " +
					"CUSTOMER.MASTERACCOUNT_ID, CUSTOMER.MASTERACCOUNT, CUSTOMER.MARKETSEGMENT_ID, " +
					"CUSTOMER.SALESAREA_ID, CUSTOMER.CURRENCY_ID, CUSTOMER.COUNTRY_ID, " +
					"CUSTOMER.LANGUAGE_ID, CUSTOMER.VISITADDRESS_ID, CUSTOMER.MAILADDRESS_ID, " +
					"CUSTOMER.COMMUNICATIONMETHOD_ID, CUSTOMER.SOILCOUNT, CUSTOMER.DELIVERYNOTELAYOUT_ID, " +
					"CUSTOMER.CONSIGNMENTNOTELAYOUT_ID, CUSTOMER.consignmentnotelevel, " +
					"CUSTOMER.INTERNETORDERING, CUSTOMER.IMPORTOCCUPANCYHHT, CUSTOMER.RETURNLINEN, " +
					"CUSTOMER.RETURNGARMENTS, CUSTOMER.CODEGARMENTSUNIQUELY, " +
					" CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP, " +
					"ADDRESS.ZIPCODE, ADDRESS.CITY, BUSINESSUNIT.CODE, A.CUSTOMERNUMBER,  " +
					"B.CUSTOMERNUMBER, MARKETSEGMENT.CODE,  SALESAREA.CODE, CURRENCY.CODE, " +
					"LANGUAGES.CODE, COMMUNICATIONMETHOD.CODE, FORMLAYOUT.CODE,  COUNTRY.CODE, DNL.CODE,  " +
					"CUSTOMER.LOCKERMANAGEMENT, CUSTOMER.USESGARMENTDISPENSER,  " +
					"CUSTOMER.SWINGSUITDELIVERY, CUSTOMER.GARMENTRENTSPECIFICATION, CUSTOMER.CHARGEREPAIRS,  " +
					"CUSTOMER.DAYSNOPREPCHARGE, CUSTOMER.DAYSSPECIALGRADE, CUSTOMER.FIRSTDAYSGRADE_ID, " +
					"CUSTOMER.FIRSTISSUEGRADE_ID,  CUSTOMER.QUALITYGRADE_ID, CUSTOMER.SERVICETEAM_ID,  " +
					"CUSTOMER.STANDARDQTYDEFINITION, CUSTOMER.CORRECTSHORTAGES, CUSTOMER.CORRECTOVERDELIVERIES , " +
					" Q1.CODE, Q2.CODE, Q3.CODE, SERVICETEAM.CODE, " +
					" CUSTOMER.INVOICELAYOUT_ID,INVL.CODE,CUSTOMER.INVOICECOPIES,CUSTOMER.MINIMUMINVOICEAMOUNT," +
					"CUSTOMER.TAXABLE,CUSTOMER.PAYMENTMETHOD, " +
					" CUSTOMER.PAYMENTTYPE, " +
					" CUSTOMER.STATES_ID, STATES.NAME, " +
					" CUSTOMER.COUNTYTAXAUTHORITY_ID, COUNTY.NAME,  " +
					" CUSTOMER.CITYTAXAUTHORITY_ID, CITY.NAME , " +
					" CUSTOMER.CUSTOMERMARKINGGARMENT, CUSTOMER.INVOICEFREQUENCY_ID, " +
					" ADDRESS.STATE, ADDRESS.STREET, ADDRESS.STREET2, " +
					" CUSTOMER.CODELABELLAYOUT_ID,CUSTOMER.NAMELABELLAYOUT_ID,CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE," +
					"CUSTOMER.EMBLEMSPECIFICATION, " +
					" LABELLAYOUT.DESCRIPTION, LABELLAYOUT2.DESCRIPTION, " +
					" CUSTOMER.ALLOWNEGATIVESTOCKCOUNT, CUSTOMER.OUTSCANSORT, " +
					" CUSTOMER.CHARGEWASHFIRSTISSUE,CUSTOMER.ALLOWAUTOMATICSALES,CUSTOMER.CUSTOMERRELATED, " +
					" CUSTOMER.CHARGERESIDUALVALUE, " +
					" CUSTOMERCLUSTER.CLUSTER_ID, case WHEN 1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN CUSTOMERCLUSTER.CODE " +
					" WHEN 0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN null " +
					" ELSE '<multiple>' END," +
					"CUSTOMER.RENTPERIOD,CUSTOMER.SPLITINVOICES,CUSTOMER.VATNUMBER, " +
					" CHAIN.CHAIN_ID,CHAIN.CODE, CUSTOMER.GARMENTINSURANCE, " +
					" CUSTOMER.INVOICEADDRESS_ID, CUSTOMER.ILNNUMBER, " +
					" CUSTOMER.USESBUNDLES, " +
          " CUSTOMER.EXTRANAME1, CUSTOMER.EXTRANAME2, CUSTOMER.SCANSONDELIVERYNOTE, CUSTOMER.ASSOCIATIONTYPE, " +
          "  CUSTOMER.DIRECTINVDELIVERIES, CUSTOMER.DIRECTINVCLEANWEIGHTS, CUSTOMER.DIRECTINVSOILWEIGHTS, CUSTOMER.DIRECTINVMINIMUMAMOUNT, " +
					" CUSTOMER.USECOVERPAGE, CUSTOMERINTERNETOPTIONS.ORDERSALESITEMS, CUSTOMERINTERNETOPTIONS.ORDERGARMENTS, " +
					" CUSTOMERINTERNETOPTIONS.ORDERLINEN, CUSTOMERINTERNETOPTIONS.MAINTAINSTOCKLEVELS, CUSTOMERINTERNETOPTIONS.MAINTAINSTDDEL, CUSTOMER.BULKPACKING, " +
					" CUSTOMER.OWNEDCONTAINER, CUSTOMER.EDIMETHOD, B.EDIMETHOD, CUSTOMER.delnoteforbulkputupitems, " +
					" B.OWNEDCONTAINER mastAccnt_OwnedContainer, A.OWNEDCONTAINER bill_OwnedContainer, " +
					" CUSTOMER.INSURANCEPRICETYPE, CUSTOMER.PASSERBYCUSTOMER, " +
					" CUSTOMER.MISTURNOVERSEGMENT_ID, MISTURNOVERSEGMENT.CODE, " +
					" CUSTOMER.DEPOSITSTOCKALLOWED,CUSTOMER.SEASONAUTOFLAGALLOWED,CUSTOMER.SIGNATUREREQUIRED, CUSTOMER.Weeklymininvamount, " +
					" CUSTOMER.outscanconfirmwearerchng, CUSTOMER.flatratedtypecharge, customer.inscanbasedforecast, customer.loadingprogram, " +
					" CUSTOMER.DIRECTINVSALESNOTES, CUSTOMER.DELIVERYNOTEWITHPRICES, CUSTOMER.AUTOLOADPACKING, " +
					" CUSTOMER.chargeprecharges, CUSTOMER.chargerestockingfee, CUSTOMER.chargestockcharge, " +
					" CUSTOMER.PLANTDEPARTMENT_ID, PD.CODE, CUSTOMER.CHARGELOSSCHARGE, " +
					" CUSTOMER.NATIONALACCOUNT_ID, NATIONALACCOUNT.NAME, " +
					" CUSTOMER.INHERITMAPRICELIST, CUSTOMER.RESTRICTONMAPRODUCTS, " +
					" CUSTOMER.CHARGEREPAIRCOG " +
					",CUSTOMER.COMPLETNESSCHECKCONTAINER, CUSTOMER.ALLOCATIONMETHOD, CUSTOMER.cogallowedonlyplpc, " +
					" CUSTOMER.standardsbasedon,CUSTOMER.CUSTOMERRANKING_ID, CUSTOMERRANKING.RANKING, CUSTOMER.COCNUMBER, CUSTOMER.PNNUMBER, CUSTOMER.USEWEARERGARMENTSBUDGET, " +
					" CBI.CONSOLIDATEDINVOICE," +
					"CUSTOMER.allowothercontracts,Customer.allowotherpricelists, Customer.masteraccountrelation, CUSTOMER.priceconcerncode, CUSTOMER.priceconcerncode, " +
					"CUSTOMER.SUPPRESSPRINTDELNOTE, CUSTOMER.SUPPRESSPRINTDELNOTEBATCH , CHAIN.NAME, NATIONALACCOUNT.CODE, CUSTOMER.customertype, " +
					"CUSTOMER.orderingstockroom_id, STOCKROOM.CODE, STOCKROOM.NAME, CUSTOMER.SOLDTOCUSTOMER, CUSTOMER.BILLTOCUSTOMER, CUSTOMER.MININVAMOUNTTOBEREACHED, CUSTOMER.SPLITINVOICESPERACTIVITY, " +
					"CUSTOMER.CONTRACTPERIOD, CUSTOMER.PROLONGATIONPERIOD, CUSTOMER.CANCELADVANCEPERIOD, PT.CODE, " +
					"CUSTOMER.TAXEXEMPTCODE, CUSTOMER.CONTRACTUSAGE, CUSTOMER.INOUTSCANCONFIRMDEPTCHANGE, CUSTOMER.DIRECTINVALLSERVICES, " +
					"CUSTOMER.INTERNALCALCPERCENTAGELOG, CUSTOMER.INTERNALCALCPERCENTAGECOG, CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT, CUSTOMER.TARGETACCOUNT, " +
					"CUSTOMER.ALLOWCHARGERETURNRENT, CUSTOMER.RETURNRENTWEEKS, CUSTOMER.ALLOWCHARGEMINRENT, CUSTOMER.MINRENTWEEKS, CUSTOMER.SHOWREASONCODEOUTSCAN, CUSTOMER.AUTOSOILPERCENTAGE ";
			// The tables after the last outer join are inner-joined through the where clause. A
			// customer missing its visit address, business unit, debtor, master account, segment,
			// area, currency, language, communication method, country, delivery note layout or
			// invoice layout is therefore not returned at all.
			String sqlTables = " from CUSTOMER " +
					" left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID " +
					" left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID " +
					" left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID " +
					" left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID " +
					" left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
					" left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID " +
					" left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID " +
					" left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID " +
					" left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID " +
					" left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID " +
					" left outer join CUSTOMERSPERCLUSTER on CUSTOMERSPERCLUSTER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
					" left outer join CUSTOMERCLUSTER on CUSTOMERSPERCLUSTER.CLUSTER_ID = CUSTOMERCLUSTER.CLUSTER_ID " +
					" left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID " +
					" left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID " +
					" left outer join CUSTOMERBILLINGINFO CBI on CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID " +
					" left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID " +
					" left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID " +
					" left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
					" left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID " +
					" left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID" +
					" left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID, " +
					"ADDRESS, BUSINESSUNIT, CUSTOMER A, CUSTOMER B, MARKETSEGMENT, SALESAREA, "
							+ " CURRENCY, LANGUAGES, COMMUNICATIONMETHOD, COUNTRY, FORMLAYOUT DNL, FORMLAYOUT INVL ";
			String sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID " +
					"and BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID " +
					" and A.CUSTOMER_ID = CUSTOMER.DEBTOR_ID and B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID " +
					" and MARKETSEGMENT.MARKETSEGMENT_ID = CUSTOMER.MARKETSEGMENT_ID " +
					"and SALESAREA.SALESAREA_ID = CUSTOMER.SALESAREA_ID " +
					" and CURRENCY.CURRENCY_ID = CUSTOMER.CURRENCY_ID " +
					"and LANGUAGES.LANGUAGE_ID = CUSTOMER.LANGUAGE_ID " +
					" and COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID = " +
					"CUSTOMER.COMMUNICATIONMETHOD_ID " +
					" and CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
					" and CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID " +
					" and CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID ";
			// A null clause means no criteria were given, so only the fixed join conditions apply
			// and no variables are bound.
			if (whereClause != null)
			{
				sqlWhere = sqlWhere + " and " + whereClause;
				// The extra tables are added only when the generated clause refers to their alias.
				// Without the matching FROM entry the statement would refer to an unknown alias.
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1)
				{
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
				if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1)
				{
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
				if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1)
				{
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			}
			// Each flag narrows the result to customers that have at least one weighing category
			// with that weight type. When both flags are set, a customer must have both kinds.
			if (haveSoilWCateg)
			{
				sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTSOILED = 'Y') ");
			}
			if (haveCleanWCateg)
			{
				sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTCLEAN = 'Y') ");
			}

			String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			// Bind variables exist only when a clause was produced, so binding is skipped
			// otherwise to match the statement text.
			if (whereClause != null)
			{
				this.doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; the list still grows with the rows.
			dataArray = new ArrayList(rs.getFetchSize());
			Customer customer = null;
			// The starting value of -1 lets the first row always pass the duplicate check.
			long prev_id = -1;
			long custId = -1;
			int idx = 1;
			while (rs.next())
			{
				// idx restarts at 1 for every row. Each read below, or each idx++ skip, takes
				// exactly one selected column in order.
				idx = 1;
				custId = rs.getLong(idx++);
				// the cluster join can repeat a customer; only its first row is used
				if (prev_id == custId)
				{
					continue;
				}
				else
				{
					prev_id = custId;
				}
				customer = new Customer();
				
				customer.setID(prev_id);
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setPhoneNo(rs.getString(idx++));
				customer.setLegalName(rs.getString(idx++));
				customer.setFaxNo(rs.getString(idx++));
				customer.setEMail(rs.getString(idx++));
				customer.setDateActive(rs.getDate(idx++));
				customer.setDateInactive(rs.getDate(idx++));
				customer.setActive(rs.getString(idx++).equals("Y"));
				customer.setRemark(rs.getString(idx++));
				customer.setSicCode(rs.getString(idx++));
				customer.setSearchName(rs.getString(idx++));
				customer.setLegacyCustomerNumber(rs.getString(idx++));
				customer.setOccupancyFromStockCount(rs.getString(idx++).equals("Y"));
				customer.setDebtor(new Debtor(rs.getLong(idx++)));
				customer.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
				customer.setUseMasterAccount(rs.getInt(idx++));
				customer.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
				customer.setSalesArea(new SalesArea(rs.getLong(idx++)));
				customer.setCurrency(new Currency(rs.getLong(idx++)));
				customer.setCountry(new Country(rs.getLong(idx++)));
				customer.setLanguage(new Language(rs.getLong(idx++)));
				customer.setVisitAddress(new Address(rs.getLong(idx++)));
				customer.setMailAddress(new Address(rs.getLong(idx++)));
				customer.setCommunicationMethod(
						new CommunicationMethod(rs.getLong(
								idx++)));
				customer.setSoilCount(rs.getString(idx++).equals("Y"));
				customer.setDeliveryNoteLayout(new FormLayout(rs.getLong(idx++)));
				// wasNull refers to the column just read. A null layout id therefore leaves the
				// layout null instead of creating it with id 0.
				long consigID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setConsignmentNoteLayout(null);
				}
				else
				{
					customer.setConsignmentNoteLayout(new FormLayout(consigID));
				}
				customer.setConsignmentNoteLevel(rs.getInt(idx++));
				customer.setInternetOrdering(rs.getString(idx++).equals("Y"));
				customer.setImportOccupancyHHT(rs.getString(idx++).equals("Y"));
				customer.setReturnLinen(rs.getInt(idx++));
				customer.setReturnGarments(rs.getInt(idx++));
				customer.setCodeGarmentsUniquely(rs.getString(idx++).equals("Y"));
				customer.setSystemUserID(rs.getLong(idx++));
				customer.setTimestamp(rs.getTimestamp(idx++));
				customer.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
				customer.getVisitAddress().setCity(rs.getString(idx++));
				customer.getDefaultBU().setCode(rs.getString(idx++));
				customer.getDebtor().setNumber(rs.getLong(idx++));
				customer.getMasterAccount().setNumber(rs.getLong(idx++));
				customer.getMarketSegment().setCode(rs.getString(idx++));
				customer.getSalesArea().setCode(rs.getString(idx++));
				customer.getCurrency().setCode(rs.getString(idx++));
				customer.getLanguage().setCode(rs.getString(idx++));
				customer.getCommunicationMethod().setCode(rs.getString(idx++));
				// The layout code column is always skipped when there is no layout, so the columns
				// after it stay aligned.
				if (customer.getConsignmentNoteLayout() != null)
				{
					customer.getConsignmentNoteLayout().setCode(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				customer.getCountry().setCode(rs.getString(idx++));
				customer.getDeliveryNoteLayout().setCode(rs.getString(idx++));
				customer.setLockerManagement(rs.getString(idx++).equals("Y"));
				customer.setUsesGarmentDispenser(rs.getString(idx++).equals("Y"));
				customer.setSwingSuitDelivery(rs.getString(idx++).equals("Y"));
				customer.setGarmentRentSpecification(rs.getInt(idx++));
				customer.setChargeRepairs(rs.getInt(idx++));
				customer.setDaysNoPrepCharge((short) rs.getInt(idx++));
				customer.setDaysSpecialGrade((short) rs.getInt(idx++));
				long firstDaysGradeID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setFirstDaysGrade(null);
				}
				else
				{
					customer.setFirstDaysGrade(new QualityGrade(firstDaysGradeID));
				}
				long firstIssueGradeID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setFirstIssueGrade(null);
				}
				else
				{
					customer.setFirstIssueGrade(new QualityGrade(firstIssueGradeID));
				}
				long qualityGradeID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setQualityGrade(null);
				}
				else
				{
					customer.setQualityGrade(new QualityGrade(qualityGradeID));
				}
				long serviceTeamID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setServiceTeam(null);
				}
				else
				{
					customer.setServiceTeam(new ServiceTeam(serviceTeamID));
				}
				customer.setStandardQtyDefinition(rs.getInt(idx++));
				customer.setCorrectShortages(rs.getString(idx++).equals("Y"));
				customer.setCorrectOverDeliveries(rs.getString(idx++).equals("Y"));
				// Each grade and the service team get a code only if their id was not null above.
				// Otherwise the column is skipped to keep the positions in step.
				if (customer.getFirstDaysGrade() != null)
				{
					customer.getFirstDaysGrade().setCode(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				if (customer.getFirstIssueGrade() != null)
				{
					customer.getFirstIssueGrade().setCode(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				if (customer.getQualityGrade() != null)
				{
					customer.getQualityGrade().setCode(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				if (customer.getServiceTeam() != null)
				{
					customer.getServiceTeam().setCode(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				customer.setInvoiceLayout(new FormLayout(rs.getLong(idx++)));
				customer.getInvoiceLayout().setCode(rs.getString(idx++));
				customer.setInvoiceCopies(rs.getInt(idx++));
				customer.setMinimumInvoiceAmount(rs.getDouble(idx++));
				customer.setTaxable(rs.getString(idx++).equals("Y"));
				customer.setPaymentMethod(rs.getInt(idx++));
				customer.setPaymentType(rs.getInt(idx++));
				// The id and its name are adjacent columns. On a null id the name column is
				// skipped with idx++, so the next read lands on the county id.
				long states_id = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setStates(null);
					idx++;
				}
				else
				{
					customer.setStates(new States(states_id));
					customer.getStates().setName(rs.getString(idx++));
				}
				long county_id = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setCountyTaxAuthority(null);
					idx++;
				}
				else
				{
					customer.setCountyTaxAuthority(new CityCounty(county_id));
					customer.getCountyTaxAuthority().setName(
							rs.getString(idx++));
				}
				long city_id = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setCityTaxAuthority(null);
					idx++;
				}
				else
				{
					customer.setCityTaxAuthority(new CityCounty(city_id));
					customer.getCityTaxAuthority().setName(
							rs.getString(idx++));
				}
				customer.setMarkingGarment(rs.getString(idx++));
				customer.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				customer.getVisitAddress().setState(rs.getString(idx++));
				customer.getVisitAddress().setStreet(rs.getString(idx++));
				customer.getVisitAddress().setStreet2(rs.getString(idx++));
				long codeLabelLayoutID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setCodeLabelLayout(null);
				}
				else
				{
					customer.setCodeLabelLayout(new LabelLayout(codeLabelLayoutID));
				}
				long nameLabelLayoutID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setNameLabelLayout(null);
				}
				else
				{
					customer.setNameLabelLayout(new LabelLayout(nameLabelLayoutID));
				}
				customer.setAllowPrepChargePerTemplate(rs.getString(idx++).equals("Y"));
				customer.setEmblemSpecification(rs.getInt(idx++));
				// The descriptions come after the two flag columns that sit between them and the
				// ids. They are matched to whichever layouts were created above.
				if (customer.getCodeLabelLayout() != null)
				{
					customer.getCodeLabelLayout().setDescription(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				if (customer.getNameLabelLayout() != null)
				{
					customer.getNameLabelLayout().setDescription(rs.getString(idx++));
				}
				else
				{
					idx++;
				}
				customer.setAllowNegativeStockCount(rs.getString(idx++).equals("Y"));
				customer.setOutScanSort(rs.getInt(idx++));
				customer.setChargeWashFirstIssue(rs.getString(idx++).equals("Y"));
				customer.setAllowAutomaticSales(rs.getString(idx++).equals("Y"));
				customer.setCustomerRelated(rs.getInt(idx++));
				customer.setChargeResidualValue(rs.getString(idx++).equals("Y"));

				// When there is no cluster, the following code column is skipped and the cluster
				// list is left as the Customer sets it by default. Otherwise a single-entry list
				// is built holding the cluster from this row.
				long id101 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setInvoiceCluster(null);
					idx++;

				}
				else
				{
					Cluster clust = new Cluster(id101);
					clust.setCode(rs.getString(idx++));
					CustomersPerCluster cpc = new CustomersPerCluster();
					cpc.setCluster(clust);
					ArrayList all = new ArrayList();
					all.add(cpc);
					customer.setAllCustomersPerCluster(all);
				}
				customer.setRentPeriod(rs.getInt(idx++));
				customer.setSplitInvoices(rs.getInt(idx++));
				customer.setVatNumber(rs.getString(idx++));
				long id106 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setChain(null);
					idx++;
				}
				else
				{
					customer.setChain(new Chain(id106));
					customer.getChain().setCode(rs.getString(idx++));
				}
				customer.setGarmentInsurance(rs.getInt(idx++));
				
				long id109 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setInvoiceAddress(null);
				}
				else
				{
					customer.setInvoiceAddress(new Address(id109));
				}
				customer.setIlnNumber(rs.getLong(idx++));
				customer.setUsesBundles(rs.getString(idx++).equals("Y"));
				
				customer.setExtraname1(rs.getString(idx++));
				customer.setExtraname2(rs.getString(idx++));
				customer.setScansOnDeliveryNote(rs.getInt(idx++));
				customer.setAssociationType(rs.getInt(idx++));
				customer.setDirectInvDeliveries(rs.getString(idx++).equals("Y"));
        customer.setDirectInvCleanWeights(rs.getString(idx++).equals("Y"));
        customer.setDirectInvSoilWeights(rs.getString(idx++).equals("Y"));
        customer.setDirectInvMinimumAmount(rs.getDouble(idx++));
        customer.setUseCoverPage(rs.getString(idx++).equals("Y"));
        // Internet options come from an outer join and may be missing entirely. A missing option
        // therefore reads as null and is treated as false.
        CustomerInternetOptions cio = new CustomerInternetOptions();
        cio.setID(customer.getID());
        String hlp = "";
        hlp = rs.getString(idx++);
        cio.setOrderSalesItems(hlp != null ? hlp.equals("Y") : false);
        hlp = rs.getString(idx++);
        cio.setOrderGarments(hlp != null ? hlp.equals("Y") : false);
        hlp = rs.getString(idx++);
        cio.setOrderLinen(hlp != null ? hlp.equals("Y") : false);
        hlp = rs.getString(idx++);
        cio.setMaintainStockLevels(hlp != null ? hlp.equals("Y") : false);
        hlp = rs.getString(idx++);
        cio.setMaintainStdDeliv(hlp != null ? hlp.equals("Y") : false);
        customer.setCustomerInternetOptions(cio);
        customer.setBulkDelivery(rs.getString(idx++).equals("Y"));
                
				// Columns read here in order are the customer's own owned container and EDI
				// method, the master account's EDI method, the bulk put-up delivery note flag, and
				// then the owned container of the master account and of the debtor.
				customer.setOwnedContainer(rs.getInt(idx++));
				customer.setEdiMethod(rs.getInt(idx++));
				customer.getMasterAccount().setEdiMethod(rs.getInt(idx++));
				customer.setDelnoteForBulkputupItems(rs.getInt(idx++));
				customer.getMasterAccount().setOwnedContainer(rs.getInt(idx++));
				customer.getDebtor().setOwnedContainer(rs.getInt(idx++));
				customer.setInsurancePriceType(rs.getInt(idx++));
				customer.setPasserByCustomer(rs.getString(idx++).equals("Y"));
				// The billing info is always created here, so the payment terms and consolidated
				// invoice values below always have an object to fill.
				customer.setCustomerBillingInfo(new CustomerBillingInfo());
				long id138 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					customer.setMISTurnoverSegment(null);
					idx++;
				}
				else
				{
					customer.setMISTurnoverSegment(new MISTurnoverSegment(id138));
					customer.getMISTurnoverSegment().setCode(rs.getString(idx++));
				}
				customer.setDepositStockAllowed(rs.getString(idx++).equals("Y"));
				customer.setSeasonAutoflagAllowed(rs.getString(idx++).equals("Y"));
				customer.setSignatureRequired(rs.getString(idx++).equals("Y"));
				
				customer.setWeeklyMinInvAmount(rs.getString(idx++).equals("Y"));
				customer.setOutscanconfirmwearerchng(rs.getString(idx++).equals("Y"));
				customer.setFlatRatedTypeCharge(rs.getString(idx++).equals("Y"));
				customer.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
				customer.setLoadingProgram(rs.getString(idx++));

				customer.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
				customer.setDeliveryNoteWithPrices(rs.getString(idx++).equals("Y"));
				customer.setAutoLoadPacking(rs.getString(idx++).equals("Y"));
				customer.setChargePreCharge(rs.getString(idx++).equals("Y"));
				customer.setChargeRestockingFee(rs.getString(idx++).equals("Y"));
				customer.setChargeStockCharge(rs.getString(idx++).equals("Y"));
				
				long id152 = rs.getLong(idx++);
        if (rs.wasNull())
        {
          customer.setPlantDepartment(null);
          idx++;
        } else {
          customer.setPlantDepartment(new PlantDepartment(id152));
          customer.getPlantDepartment().setCode(rs.getString(idx++));
        }
				customer.setChargeLossCharge(rs.getString(idx++).equals("Y"));
				long id155 = rs.getLong(idx++);
        if (rs.wasNull())
        {
          customer.setNationalAccount(null);
          idx++;
        } else {
          customer.setNationalAccount(new NationalAccount(id155));
          customer.getNationalAccount().setName(rs.getString(idx++));
        }
				customer.setInheritMaPriceList(rs.getString(idx++).equals("Y"));
        customer.setRestrictOnMAProducts(rs.getString(idx++).equals("Y"));
        customer.setChargeRepairCog(rs.getInt(idx++));
        customer.setCompletnessCheckContainer(rs.getString(idx++).equals("Y"));
        customer.setAllocationMethod(rs.getInt(idx++));
				customer.setCOGAllowedOnlyPLPC(rs.getString(idx++).equals("Y"));
        customer.setStandardsBasedOn(rs.getInt(idx++));
        long id164 = rs.getLong(idx++);
        if (rs.wasNull())
        {
          customer.setCustomerRanking(null);
          idx++;
        } else {
          customer.setCustomerRanking(new CustomerRanking(id164));
          customer.getCustomerRanking().setRanking(rs.getString(idx++));
        }
        customer.setCocNumber(rs.getString(idx++));
        customer.setPnNumber(rs.getString(idx++));
        customer.setCorrectShortages(rs.getString(idx++).equals("Y"));
				
        // Billing info comes from an outer join; a null value is mapped to false.
        String isConsolidatedInv = rs.getString(idx++);
				if (rs.wasNull())
				{
					// null = N 
					customer.getCustomerBillingInfo().setConsolidatedInvoice(false);
				}
				else
				{
					customer.getCustomerBillingInfo().setConsolidatedInvoice(isConsolidatedInv.equals("Y"));
				}
				
        customer.setAllowOtherContracts(rs.getString(idx++).equals("Y"));
        customer.setAllowOtherPriceLists(rs.getString(idx++).equals("Y"));
        customer.setMasterAccountRelation(rs.getInt(idx++));
        customer.setPriceConcernCode(rs.getString(idx++));
        // This reads the second PRICECONCERNCODE column in the select list, in the position used
        // for the invoice coupling code.
        customer.setInvoiceCouplingCode(rs.getString(idx++));
        customer.setSuppressPrintDelNote(rs.getString(idx++).equals("Y"));
        customer.setSuppressPrintDelNoteBatch(rs.getString(idx++).equals("Y"));
        // The name and code are always read to keep the positions in step, but are stored only
        // when the chain or national account exists.
        String chainName = rs.getString(idx++);
        if (customer.getChain() != null) customer.getChain().setName(chainName);
        String nationalAccountCode = rs.getString(idx++);
        if (customer.getNationalAccount() != null) customer.getNationalAccount().setCode(nationalAccountCode);
        customer.setCustomerType(rs.getInt(idx++));

        long orderingStockRoom_id = rs.getLong(idx++);
        // Two columns, code and name, follow the stockroom id, so both are skipped when the id is
        // null.
        if (rs.wasNull())
        {
          customer.setOrderingStockRoom(null);
          idx++;
          idx++;
        } else {
          customer.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
          customer.getOrderingStockRoom().setCode(rs.getString(idx++));
          customer.getOrderingStockRoom().setName(rs.getString(idx++));
        }
        // These two columns are always selected but are stored only for this company code.
        // Otherwise they are skipped.
        if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
        {
          customer.setSoldToCustomer(rs.getString(idx++));
          customer.setBillToCustomer(rs.getString(idx++));
        }
        else
        {
          idx += 2;
        }
				// The column is always selected. The setting decides whether it is stored or
				// skipped.
				if(hasMinInvoiceAmntToBeReached)
				{
					customer.setMinInvoiceAmountToBeReached(rs.getDouble(idx++));
				}
				else
				{
					idx++;
				}
				// The column is always selected. It is stored only when invoice splitting per
				// activity applies, and skipped otherwise.
				if(hasInvoicePerActivity())
				{
					customer.setSplitInvoicesPerActivity(rs.getString(idx++).equalsIgnoreCase("Y"));
				}
				else
				{
					idx++;
				}
				customer.setContractPeriod(rs.getInt(idx++));
				customer.setProlongationPeriod(rs.getInt(idx++));
				customer.setCancelAdvancePeriod(rs.getInt(idx++));
				if(customer.getCustomerBillingInfo() != null)
				{					
					customer.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms());
					customer.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
				}
				customer.setTaxExemptCode(rs.getString(idx++));
				customer.setContractUsage(rs.getInt(idx++));
				customer.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
				customer.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(idx++)));
				double intCalc = rs.getDouble(idx++);
				// A null percentage is stored as -999, not 0, so readers can tell "not set" apart
				// from zero.
				if (rs.wasNull())
				{
					customer.setInternalCalcPercentageLog(-999);
				}
				else
				{
					customer.setInternalCalcPercentageLog(intCalc);
				}
				intCalc = rs.getDouble(idx++);
        if (rs.wasNull())
        {
          customer.setInternalCalcPercentageCog(-999);
        }
        else
        {
          customer.setInternalCalcPercentageCog(intCalc);
        }
        customer.setPrintLoadOptimizerDocument(rs.getByte(idx++));
        // The target account column is always selected but is stored only when isAMM() holds.
        if(isAMM())
        {
          customer.setTargetAccount("Y".equalsIgnoreCase(rs.getString(idx++)));
        }
        else
        {
          idx++;
        }
        customer.setAllowChargeReturnRent(rs.getByte(idx++));
        customer.setReturnRentWeeks(rs.getInt(idx++));
        customer.setAllowChargeMinRent(rs.getByte(idx++));
        customer.setMinRentWeeks(rs.getInt(idx++));
        customer.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));
        customer.setAutoSoilPercentage(rs.getDouble(idx++));
				dataArray.add(customer);
			}
			// On success the full list is returned, with one Customer per distinct customer id.
			return dataArray;
		}
		catch (IllegalArgumentException | SQLException e)
		{
			// After a SQL or argument error has been handled, the method falls through and returns
			// whatever customers were added before the failure. This is an empty list if the
			// failure happened before the first row.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closing happens on every path, including the early return from inside the try block.
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	@Override
	public ArrayList getInUseByCustomerCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try{
			// check if we need to filter by customer cluster
			SelectionCriteria.ConditionObject co = sc.getConditionForField("customercluster");
			long filterForCluster = -1;
			boolean isCustomerCluster = false;
			if (co != null) {
				isCustomerCluster = true;
				// The condition value must be a Long; any other type throws ClassCastException,
				// which the catch below does not handle.
				filterForCluster = ((Long)co.value).longValue();
				
				// Removed so getSQLWhere and doBindVariables do not see it; the cluster filter is
				// added as a separate subquery with its own placeholder after the others.
				sc.removeCondition(co);			
			}
		
			// process the where condition
			String whereClause = getSQLWhere(sc);
			
			String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, "+
						" CUSTOMER.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, "+
						"CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP";
			String sqlTables = " from CUSTOMER ";
			String sqlWhere = "";
			if(whereClause!=null){
				sqlWhere = new StringBuilder(" where ").append(whereClause).toString();

				//check if we need to join with CUSTOMERSPERBUSINESSUNIT view
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.")!=-1)
				{				
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				//check if we need to join with CUSTOMERACTIVITIES table
				if (whereClause.indexOf("CUSTOMERACTIVITIESI.")!=-1)
				{				
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
				if (whereClause.indexOf("CUSTOMERACTIVITIESP.")!=-1)
				{				
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			}
			
			if (isCustomerCluster) {
				// Keyword depends on whether a where clause was already started: with filter
				// conditions this gives " where ... AND CUSTOMER_ID IN (...)", without them "
				// WHERE CUSTOMER_ID IN (...)".
				sqlWhere = sqlWhere.concat(whereClause!=null?" AND ":" WHERE ");
				sqlWhere = sqlWhere.concat(" CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERSPERCLUSTER CPC WHERE  CPC.CLUSTER_ID = ?) ");
			}
			
			sqlStatement = new StringBuilder(sqlColumns).append(sqlTables).append(
					sqlWhere).append(" ORDER BY CUSTOMER.CUSTOMERNUMBER").toString();
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			if(whereClause!=null){
				doBindVariables(stmt, sc);
				// The cluster placeholder comes after every placeholder bound by doBindVariables,
				// so its index is one past the remaining condition count; the cluster condition
				// was removed from sc first, so it is not counted here.
				index = sc.getNoConditions()+1;
			}
			
			if (isCustomerCluster) {
				stmt.setLong(index, filterForCluster);
			}			
			
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and can be 0; it serves just as the starting
			// capacity.
			dataArray = new ArrayList(rs.getFetchSize());
            long prev_id=-1;
			while(rs.next()){
                // skip further rows of the same customer
                if (prev_id==rs.getLong(1))
                    continue;
                prev_id=rs.getLong(1);
				Customer customer = new Customer();
				customer.setID(prev_id);
				customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
				customer.setDateActive(rs.getDate(4));
				customer.setDateInactive(rs.getDate(5));
				// Throws NullPointerException if ACTIVE is null; any value other than "Y" gives
				// inactive.
				customer.setActive(rs.getString(6).equals("Y") ? true : false);
				customer.setSystemUserID(rs.getLong(7));
				customer.setTimestamp(rs.getTimestamp(8));
				dataArray.add(customer);  
			}

		}catch(IllegalArgumentException | SQLException e){
			// On failure the list built so far is returned, possibly partly filled, unless the
			// handler throws.
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return dataArray;
	}

	@Override
	public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
		return isCustomerProcessedOrInvoicedByBU(customerID, businessUnitID, true, false);
	}

	@Override
	public boolean isCustomerProcessedOrInvoicedByBU(long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			sqlStatement = "select COUNT(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?";
			if(processed) {
				sqlStatement += " and PROCESSBUSINESSUNIT_ID = ?";
			}
			if(invoiced) {
				sqlStatement += " and INVOICEBUSINESSUNIT_ID = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++,customerID);
			if(processed) {
				stmt.setLong(i++,businessUnitID);
			}
			if(invoiced) {
				stmt.setLong(i++,businessUnitID);
			}
			
			rs = stmt.executeQuery();
			// COUNT(*) always yields a row; this guard only covers a driver returning none.
			if(!rs.next()) {
				return false;
			}
			return rs.getInt(1) > 0;
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Any error is reported to the handler and treated as "not processed".
			return false;
		}finally {
			try {
				DbUtils.close(rs,stmt);
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}			
		}
}
	
	@Override
	public Language getCustomerLanguage(long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		Language lang = null;
		try {
			sqlStatement = "select language_id from CUSTOMER where CUSTOMERNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerNumber);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				long langID = rs.getLong(1);
				lang = new Language(langID);
				genericLoadInfo(lang);
			}
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {
				if(rs!=null) {
					rs.close();
				}
				if(stmt!=null) {
					stmt.close();
				}
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}			
		}
		return lang;
	}
	
	@Override
	public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(long customerID, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			
			// Both branches need the same number of placeholders as setLong calls below: four
			// here, six in the else.
			if (businessUnitID <= 0) {
				sqlStatement = "SELECT 1 \n" + 
						"FROM customeractivities ca, customer c \n" + 
						"WHERE c.customer_id = ca.customer_id \n" + 
						"      AND c.customer_id = ? \n" + 
						"      AND \n" + 
						"      ( c.defaultbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" + 
						"       OR \n" + 
						"       ca.processbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" + 
						"       OR \n" + 
						"       ca.invoicebusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" + 
						"      ) \n"; 
			}
			else {
				sqlStatement = "SELECT 1 \n" + 
						"FROM customeractivities ca, customer c \n" + 
						"WHERE c.customer_id = ca.customer_id \n" + 
						"      AND c.customer_id = ? \n" + 
						"      AND (c.defaultbusinessunit_id = ? OR ca.processbusinessunit_id = ? OR ca.invoicebusinessunit_id = ?) \n" + 
						"      AND EXISTS (SELECT 1 FROM businessunitsperusergroup buug WHERE buug.businessunit_id = ? AND buug.usergroup_id = ?) \n";
			}
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// The group ID is bound once for each of the three subqueries.
			if (businessUnitID <= 0) {
				stmt.setLong(idx++, customerID) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
			}
			else {
				stmt.setLong(idx++, customerID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
			}
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return false;
			}
			// A match always selects 1, so any row means true.
			return rs.getInt(1) > 0;
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}finally {
			try {
				DbUtils.close(rs,stmt);
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}			
		}
	}

	@Override
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
	}

	@Override
	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster,  null);
	}
	
	@Override
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID)  throws ServerArchipelException{
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID)  throws ServerArchipelException{
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
	}
	
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster)  throws ServerArchipelException{
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
	}

	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster)  throws ServerArchipelException{
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
	}
		
	@Override
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
	}

	@Override
	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
	}
	
	@Override
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)  throws ServerArchipelException{
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)  throws ServerArchipelException{
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
	}
	
	/**
	 * Overloads fill defaultOrInvoicedBU, then filterInvBUOrNotCA, with false, and finally pass a
	 * null last argument to the full form.
	 */
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit,
									 boolean invoicedbusinessunit,						  
									 long businessunit_id,
									 boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, SelectionCriteria sc) throws ServerArchipelException
	{
		return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, false, sc);
	}

	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit,
													 boolean invoicedbusinessunit,
													 long businessunit_id,
													 boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc) throws ServerArchipelException
	{
		return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, false);

	}
	
	@Override
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit,
                                                 boolean invoicedbusinessunit,
                                                 long businessunit_id,
									 boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException  {   

		return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA, null);
	}

	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID,
			boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU,
			SelectionCriteria sc, boolean filterInvBUOrNotCA, ArrayList allowedGarmentInsurances)
			throws ServerArchipelException {
		java.sql.Connection con = Transaction.getConnection();
		SelectionCriteria.ConditionObject co = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// When both defaultBU and processedbusinessunit are set, one OR clause over the default
		// and process business unit is used instead of the two separate filters, so each separate
		// filter checks this flag before adding itself.
		boolean defaultOrProcessedBU = (defaultBU && processedbusinessunit);

		try {
			// The outer query picks the customer whose CUSTOMERNUMBER equals the min or max found
			// by the inner query built below. The second column is null when the customer has no
			// residential settings row.
			String sqlStatement = "select CUSTOMER.CUSTOMER_ID, "
					+ " (select CRS.CUSTOMER_ID from CustomerResidentialSettings CRS where   CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) "
					+ "from CUSTOMER " + "where CUSTOMERNUMBER = ";
			String sqlAddit = "";
			if (min) {
				sqlAddit = "select min(CUSTOMER.CUSTOMERNUMBER) ";
			} else {
				sqlAddit = "select max(CUSTOMER.CUSTOMERNUMBER) ";
			}
			String sqlTables = "from CUSTOMER ";
			String sqlWhere = null;
			if (onlyDebtors)
				sqlWhere = " where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
			if (onlyActive) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere += " CUSTOMER.ACTIVE = 'Y' and ? between CUSTOMER.DATEACTIVE and CUSTOMER.DATEINACTIVE ";
			}
			if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere += " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? ";
			}
			if (invoicedbusinessunit && !defaultOrInvoicedBU) {
				// Both the invoiced and the processed filters join CUSTOMERACTIVITIES. This check
				// keeps the table from being listed twice in the FROM clause.
				if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1)
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? ");
			}
			if (defaultOrInvoicedBU) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or (CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or "
								+ " exists ( "
								+ "   select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where "
								+ "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
			}
			if (processedbusinessunit && !defaultOrProcessedBU) {
				if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1)
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ");
			}
			if (defaultOrProcessedBU) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or "
								+ " exists ( "
								+ "   select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where "
								+ "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.PROCESSBUSINESSUNIT_ID = ?)) ");
			}
			if (onlyConsolidatedInvoice) {
				sqlTables = sqlTables.concat(", CUSTOMERBILLINGINFO ");
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" CUSTOMERBILLINGINFO.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERBILLINGINFO.CONSOLIDATEDINVOICE = 'Y' ");
			}
			// -1 means no invoice frequency filter. The id is written into the SQL text rather
			// than bound, so it takes no bind position.
			if (invoiceFrequencyID != -1) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";

				// With the INVOICEPERACTIVITY module, customers that split invoices per activity
				// match on the frequency of any of their activities instead of their own.
				boolean hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
				if (hasInvoicePerActivity) {
					sqlWhere = sqlWhere.concat("  ( "
							+ "(CUSTOMER.SPLITINVOICESPERACTIVITY = 'N' AND CUSTOMER.INVOICEFREQUENCY_ID = "
							+ invoiceFrequencyID + ") \n " + "  OR \n" + "   "
							+ "(CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES \n"
							+ "                                         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n"
							+ "                                         AND CUSTOMERACTIVITIES.INVOICEFREQUENCY_ID = "
							+ invoiceFrequencyID + ")) " + " ) ");
				} else {
					sqlWhere = sqlWhere.concat(" CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + " ");
				}
			}
			if (filterForNullCluster) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" not exists ( select 1 from CUSTOMERSPERCLUSTER CC3 where CC3.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ");
			}
			if (filterInvBUOrNotCA) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" (((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) and not exists( select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where \n"
								+ "    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) "
								+ " or exists (select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where "
								+ "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
			}

			// Lists of eight or more add no garment insurance filter at all, and neither do null
			// or empty lists. The bind block below uses the same test so the placeholder count
			// stays in step.
			if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()
					&& allowedGarmentInsurances.size() < 8) {
				// one garment insurance
				if (allowedGarmentInsurances.size() == 1) {
					sqlWhere += " and CUSTOMER.GARMENTINSURANCE = ? ";
				}
				// all garment insurance except one
				else if (allowedGarmentInsurances.size() == 7) {
					sqlWhere += " and CUSTOMER.GARMENTINSURANCE <> ? ";
				}
				// more garment insurances
				else {
					sqlWhere += " and CUSTOMER.GARMENTINSURANCE IN (";
					StringBuilder result = new StringBuilder(sqlWhere);
					// Size minus one "?, " entries plus the closing "?)" give one placeholder per
					// element. For example, size 3 gives "IN (?, ?, ?)".
					for (int i = 0; i < allowedGarmentInsurances.size() - 1; i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[] { "?, " });
					}
					sqlWhere = result.toString();
					sqlWhere += "?) ";
				}
			}

			String sqlAdditionalWhere = this.getSQLWhere(sc);
			// The selection criteria may give back null or the text "null", and both mean no extra
			// condition. Its variables are bound after all the others, starting at the current
			// index i.
			if (sqlAdditionalWhere != null && !sqlAdditionalWhere.equals("null")) {

				sqlWhere = sqlWhere.concat(" " + "AND " + sqlAdditionalWhere);

			}

			if (sqlWhere != null)
				sqlStatement += "(" + sqlAddit + sqlTables + sqlWhere + ")";
			else
				sqlStatement += "(" + sqlAddit + sqlTables + ")";
			// Parameters are bound positionally, so the binds below must follow exactly the order
			// and count in which the clauses above were appended. Adding, removing or reordering a
			// clause means changing the matching bind block too.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			// The current date is bound for the DATEACTIVE/DATEINACTIVE range check.
			if (onlyActive)
				stmt.setDate(i++, new Date(System.currentTimeMillis()));
			if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU)
				stmt.setLong(i++, businessunit_id);
			if (invoicedbusinessunit && !defaultOrInvoicedBU)
				stmt.setLong(i++, businessunit_id);
			if (defaultOrInvoicedBU) {
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
			}
			if (processedbusinessunit && !defaultOrProcessedBU)
				stmt.setLong(i++, businessunit_id);
			if (defaultOrProcessedBU) {
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
			}
			if (filterInvBUOrNotCA) {
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
			}

			if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()
					&& allowedGarmentInsurances.size() < 8) {
				// one of the garment insurances
				if (allowedGarmentInsurances.size() != 7) {
					// Each element must be an Integer, or the cast fails. One value per element
					// fills the placeholders made for the "=" or "IN" clause.
					Iterator it = allowedGarmentInsurances.iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						stmt.setInt(i++, ((Integer) obj).intValue());
					}
				} else { // all of the garment insurances, except one
					// With seven of the values 0 to 7 allowed, the query uses "GARMENTINSURANCE <>
					// ?" and binds the single missing value. For example, {0,1,2,3,5,6,7} binds 4.
					// Duplicates in the list can leave more than one value missing, and then the
					// lowest one is bound.
					if (!allowedGarmentInsurances.contains(0))
						stmt.setInt(i++, 0);
					else if (!allowedGarmentInsurances.contains(1))
						stmt.setInt(i++, 1);
					else if (!allowedGarmentInsurances.contains(2))
						stmt.setInt(i++, 2);
					else if (!allowedGarmentInsurances.contains(3))
						stmt.setInt(i++, 3);
					else if (!allowedGarmentInsurances.contains(4))
						stmt.setInt(i++, 4);
					else if (!allowedGarmentInsurances.contains(5))
						stmt.setInt(i++, 5);
					else if (!allowedGarmentInsurances.contains(6))
						stmt.setInt(i++, 6);
					else if (!allowedGarmentInsurances.contains(7))
						stmt.setInt(i++, 7);
				}
			}
			this.doBindVariables(i, stmt, sc);
			rs = stmt.executeQuery();
			// Only the first row is read. Having no row, for example because no customer passes
			// the filters, is reported as ExhaustedResultSetException.
			if (rs.next()) {
				long id = rs.getLong(1);
				Customer cust = new Customer(id);
				long crsID = rs.getLong(2);
				// A null settings id is mapped to -1 so that the check below skips creating the
				// settings object.
				if (rs.wasNull()) {
					crsID = -1;
				}

				this.loadInfo(cust);
				if (crsID > 0) {
					cust.setCustomerResidentialSettings(new CustomerResidentialSettings(crsID));
				}
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (java.sql.SQLException | ServerArchipelException e) {
			// SQL errors and the no-data case go to the server handler. This method returns null
			// only if the handler returns normally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
		return this.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances)
			throws ServerArchipelException {
		// Fixed defaults: no debtor, active, frequency, consolidated, cluster or combined business
		// unit filters apply.
		return this.getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
		return this.getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, onlyActive, -1, false, false, null);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
		return this.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances)
			throws ServerArchipelException {
		// Same defaults as getMinCustomer, but it asks for the highest customer number.
		return this.getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
		return this.getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, onlyActive, -1, false, false, null);
	}

	@Override
	public Customer findByInternetLoginInfo(String userName, String password) throws ServerArchipelException {
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CUSTOMER_ID from CUSTOMERINTERNETOPTIONS where LOGINNAME = ? "
					+ "and PASSWORD = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, userName);
			// The password is encrypted before the comparison, so the column is matched against
			// the encrypted form.
			stmt.setString(2, ABSCripto.encryptPassword(password));
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				this.loadInfo(cust);
				// The internet options share the customer's id and are loaded after being attached
				// to the customer.
				CustomerInternetOptions cio = new CustomerInternetOptions();
				cio.setID(cust.getID());
				cust.setCustomerInternetOptions(cio);
				genericLoad(cust.getCustomerInternetOptions());
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/*
	 * This method checks if in a certain date, the customer can be delivered an
	 * order
	 *
	 * @param customerID ID of the customer
	 * @param date Date to be checked
	 * @return TRUE if the customer can receive orders in that date<br>
	 * FALSE if the customer can't receive orders in that date
	 */
	@Override
	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date) throws ServerArchipelException {
		// 0 stands for any close status other than 4, so closing days with status 1 or 2 are
		// checked.
		return this.isCustomerDeliveredOnDate(customerID, date, 0); // treated as a closestatus other than 4
	}

	/**
	 * This method checks if in a certain date, the customer can be delivered an
	 * order
	 *
	 * @param customerID  ID of the customer
	 * @param date        Date to be checked
	 * @param closeStatus closestatus of the checked order <br>
	 *                    4 checks only non business days with closestatus 4,
	 *                    any other value checks closestatus 1 or 2
	 * @return TRUE if the customer can receive orders in that date<br>
	 *         FALSE if the customer can't receive orders in that date<br>
	 */
	@Override
	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date, int closeStatus)
			throws ServerArchipelException {
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;

		try {
			// Only customer-wide non-business days count, meaning those with no department or
			// department 0. A row comes back only when the customer exists and has no matching
			// closing day, so an unknown customer id gives false.
			sqlStatement = new StringBuilder(
					"select c.customer_id  from customer c where c.customer_id = ? and not exists (select 1 from  nonbusinessday "
							+ " where nonbusinessday = ? and nonbusinessday.customer_id = c.customer_id and nvl(nonbusinessday.department_id, 0) = 0"
							+ " and ")
					.append(closeStatus == 4 ? "nonbusinessday.closestatus = 4) "
							: "(nonbusinessday.closestatus = 1 or nonbusinessday.closestatus = 2)) ")
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/** checks if there are other customers with the same login name and password */
	@Override
	public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID)
			throws ServerArchipelException {
		long nr = 0;
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;

		try {
			// The password is bound exactly as it is given, with no encryption here. The
			// customer's own row is left out by CUSTOMER_ID.
			sqlStatement = "SELECT COUNT(*) FROM CUSTOMERINTERNETOPTIONS WHERE LOGINNAME = ? AND PASSWORD = ? AND CUSTOMER_ID != ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, loginName);
			stmt.setString(2, password);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				nr = rs.getLong(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Any count above zero means the login name and password pair is already in use.
		if (nr > 0)
			return true;
		else
			return false;
	}

	/**
	 * Method which returns the number of customers that use the Garment Dispenser,
	 * and belong to the current BU or have the current BU in the List of Process BU
	 * 
	 * @return long value
	 */
	@Override
	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
		long nr = 0;
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;
		try {
			// A customer is counted once, whether it matches through the default business unit, a
			// process business unit activity, or both.
			sqlStatement = "select count(*) from customer a where a.usesgarmentdispenser = 'Y' and (a.defaultbusinessunit_id = ? or exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = a.customer_id and PROCESSBUSINESSUNIT_ID = ?))";
			stmt = con.prepareStatement(sqlStatement);
			// The current business unit id fills both placeholders.
			stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				nr = rs.getLong(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return nr;
	}

	/**
	 * Returns one DeliveryDay per stored row for this customer and merchandise type. If the error
	 * handler returns instead of throwing, the result is null.
	 */
	@Override
	public ArrayList loadDeliveryDays(long customerID, int typeOfMerchandise)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		
		try {
			
			stmtLoadAll = 
				con.prepareStatement("select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ");
			
			stmtLoadAll.setLong(1,customerID);
			stmtLoadAll.setInt(2,typeOfMerchandise);

			rs = stmtLoadAll.executeQuery();

			ArrayList deliveryDays = new ArrayList();

			while (rs.next()) {
				
				// Columns are read by position, so this depends on the select list order.
				// SYSTEMUSER_ID and TIMESTAMP are selected but not read.
				int idx = 1;
				Day day = new Day(rs.getLong(idx++));

				genericLoadInfo(day);

				DeliveryDay deliveryDay = new DeliveryDay(day);
				// An empty DELIVERYTYPE makes charAt(0) throw. That exception reaches the handler
				// and the method then returns null.
				deliveryDay.setDeliveryType(rs.getString(idx++).charAt(0));
	
				deliveryDays.add(deliveryDay);
			}

			return deliveryDays;
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				if(stmtLoadAll != null) stmtLoadAll.close();
				DbUtils.close(rs);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
		
		return null;
	}
	
	@Override
	public ArrayList getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException{		
		Connection  con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			
			String sqlStatement = "select distinct d.day_id , d.customer_id  from customerdeliveryscheme d where d.customer_id = ? order by d.day_id asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			// Fetch size is only a capacity hint for the list; the list still grows to fit all
			// rows.
			ArrayList days = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				genericLoadInfo(day);
				days.add(day);
			}

			return days;
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}		
		return null;
	}
	
	/**
	 * Replaces all delivery days for the customer and merchandise type. The old rows are deleted
	 * first, so a null or empty list leaves none stored.
	 */
	@Override
	public void storeDeliveryDays(long customerID, int typeOfMerchandise,
			ArrayList deliveryDays) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// Every row written in one call gets the same timestamp.
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		
		try 
		{
			// delete
			stmt = con.prepareStatement("delete from CUSTOMERDELIVERYDAY  where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ");
			
			stmt.setLong(1,customerID);
			stmt.setLong(2,typeOfMerchandise);

			stmt.execute();

			// The delete statement is closed before stmt is reused for the insert, so only one
			// statement is held at a time.
			DbUtils.close(stmt);

			// add
			if(deliveryDays == null || deliveryDays.size() == 0)
				return;
			
			stmt = con.prepareStatement(ADD_DELIVERYDAY);

			
			Iterator it = deliveryDays.iterator();
			DeliveryDay deliveryDay;
			
			while(it.hasNext())
			{
				deliveryDay = (DeliveryDay)it.next();
				
				int idx = 1;

				stmt.setLong(idx++,customerID);			
				stmt.setLong(idx++,deliveryDay.getID());
				stmt.setInt(idx++,typeOfMerchandise);
				stmt.setString(idx++,String.valueOf(deliveryDay.getDeliveryType()));

				stmt.setLong(idx++,getSysUserID());
				stmt.setTimestamp(idx++,sysDate);
				
				// The delete already ran, so a constraint violation here can only come from a
				// repeated day in the list. The first occurrence wins and the rest of the list is
				// still inserted.
				try
				{
					stmt.execute();
				}
				catch(SQLIntegrityConstraintViolationException e)
				{
					// duplicate delivery days are skipped
				}
			}
		} 
		catch (SQLException sqle) 
		{
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList getAllDeliveryDays(long customerID,
			int typeOfMerchandise) throws ServerArchipelException {
		return loadDeliveryDays(customerID,typeOfMerchandise);
	}
	
	/**
	 * Returns active customers in the inclusive customer number range that are processed by the
	 * business unit. They must also either have a delivery day on the weekday of deliveryDate or a
	 * stop on that date at the plant. In that stop test, statuses 1 and 2 do not count.
	 */
	@Override
	public ArrayList<Customer> getAllActiveCustomersProcessedByBU(Date deliveryDate, long businessUnitID, long minCustomerNumber, 
																  long maxCustomerNumber, long plantID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> al = null;

		try {

			int idx = 1;
			Connection con = Transaction.getConnection();

			String sqlStatement = new StringBuilder("select c.customer_id, ")
				.append(getTableFields(true))
				.append(" from CUSTOMER C ")
				.append(" ,CUSTOMER ma ")
				.append(" where C.CUSTOMERNUMBER >= ? and ")
				.append(" C.CUSTOMERNUMBER <= ? and ")
				.append(" C.ACTIVE = 'Y' and ")
				.append("   c.masteraccount_id = ma.customer_id ")
				.append(" and exists (select 1 from CUSTOMERACTIVITIES ")
				.append("where CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID and ")
				.append("CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ")

				.append(" and (exists (select 1 from CUSTOMERDELIVERYDAY, DAY ")
				.append("where CUSTOMERDELIVERYDAY.CUSTOMER_ID = C.CUSTOMER_ID and ")
				.append("CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and ")
				.append("DAY.DAYNUMBER = ?) ")

				.append(" or exists (select 1 from ROUTECONTROL RC, STOP S ")
				 .append(" where RC.DRIVINGDATE = ?  ")
				 .append(" and RC.PLANT_ID = ? ")
				 .append(" and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID ")
				 .append(" and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ")
				 .append(" and S.STATUS NOT IN (?, ?)))")
				 .toString();

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;

				stmt.setLong(index++,minCustomerNumber);
				stmt.setLong(index++,maxCustomerNumber);
				stmt.setLong(index++,businessUnitID);
				// The weekday is converted with ABSUtil.getABSDayOfWeek so it matches
				// DAY.DAYNUMBER rather than a Calendar constant.
				stmt.setInt(index++,ABSUtil.getABSDayOfWeek(deliveryDate));
				stmt.setDate(index++,deliveryDate);
				stmt.setLong(index++,plantID);
				stmt.setInt(index++,1);
				stmt.setInt(index++,2);

				rs = stmt.executeQuery();
			
				al = new ArrayList<Customer>(rs.getFetchSize());

				while (rs.next()) {
					idx = 1;
					Customer cust = new Customer(rs.getLong(idx++));
	
					// Fields after customer_id are read from position 2 onward, matching
					// getTableFields(true) in the select list.
					idx = readDataIntoObject(rs, cust, idx, true);
	
					al.add(cust);
				}
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return al;
	}

	@Override
	public ArrayList getAllCustomersProcessedAndInvoicedByBU(long processBUID,long invoiceBUID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			int idx = 1;
			Connection con = Transaction.getConnection();

			// GROUP BY returns each customer once even with several activity rows. An invoiceBUID
			// of 0 or less drops the invoice filter, and then the bindings must skip it too.
			String sqlStatement = new StringBuilder("\tselect g.customer_id")
				.append("\n        from   customeractivities g")
				.append("\n        where  g.processbusinessunit_id = ?")
				.append(invoiceBUID > 0 ? "\n        and    g.invoicebusinessunit_id = ?" : "")
				.append("\n        group by g.customer_id")
				.toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++,processBUID);
			if (invoiceBUID > 0)
			{
				stmt.setLong(index++,invoiceBUID);
			}

			rs = stmt.executeQuery();
		
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				idx = 1;
				// Only the ID is set; the rest of each Customer is not loaded here.
				Customer cust = new Customer(rs.getLong(idx++));
				al.add(cust);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * Builds four UNION ALL branches. The first two select customers who are their own debtor,
	 * either without or with a route stop. The last two select customers billed through another
	 * debtor whose billing info has statementpercustomer = 'Y', again without and with a route
	 * stop. Route branches fill stop, route and driving day; the others put -1 in those three
	 * columns.
	 */
	@Override
	public ArrayList getSelectedCustomersForStatement(int sortOn,long minCustNo,long maxCustNo, long frequencyID, String minChainCode, String maxChainCode, long formLayoutID, long defaultBUId) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{

			// the chain codes are bound as statement parameters
			String maxChain = String.valueOf(maxChainCode);

			// When sortOn is 5, ch.code becomes column 8; every branch must add it so the UNION
			// ALL branches keep the same column count.
			String sqlStatement = new StringBuilder("select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1 ")
				.append(sortOn == 5 ? ", ch.code " : "")
				.append(" from customer c")
				.append(minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
				.append(", invoicefrequency i, customerbillinginfo b, address a ")
				.append("where ")
				.append(" c.customernumber >= ? and ")
				.append(" c.customernumber <= ? and ")
				.append(defaultBUId == -1 ? "" : " c.defaultbusinessunit_id = ? and ")
				.append(" c.mailaddress_id = a.address_id and ")
				.append(" c.debtor_id = c.customer_id and ")
				.append(" c.customer_id = b.customer_id  ")
				.append(formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
				.append(minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "")
				.append(" and ((b.statementfrequency_id = i.invoicefrequency_id ").toString();

			// The extra placeholder exists only when frequencyID is above -1, so the bindings
			// below branch on the same test.
			if (frequencyID > -1)
			{
				sqlStatement += "   and i.invoicefrequency_id = ?  ";
			}

			sqlStatement += "  )"
					+ "or( "
					+ "   b.sendstatement = 2  "
					+ " )) "
					+ "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) "				
					
					+ "union all   "					
					
					+ "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id "
					+ (sortOn == 5 ? ", ch.code " : "")
					+ " from customer c "
					+ (minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
					+ ", invoicefrequency i, customerbillinginfo b, address a, routestop rs, route r "
					+ "where "
					+ " c.customernumber >= ? and "
					+ " c.customernumber <= ? and "
					+ (defaultBUId == -1 ? "" : " c.defaultbusinessunit_id = ? and ")
					+ " c.mailaddress_id = a.address_id and "
					+ " c.debtor_id = c.customer_id and "
					+ " c.customer_id = b.customer_id  "
					+ (formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
					+ " and ((b.statementfrequency_id = i.invoicefrequency_id ";

			if (frequencyID > -1)
			{
				sqlStatement += "   and i.invoicefrequency_id = ?  ";
			}

			sqlStatement += "  )"
					+ "or( "
					+ "   b.sendstatement = 2  "
					+ " )) "
					+ "and c.customer_id = rs.customer_id "
					+ "and rs.route_id = r.route_id "
					+ (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "")

					+ "union all   "

					+ "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1"
					+ (sortOn == 5 ? ", ch.code " : "")
					+ " from customer c "
					+ (minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
					+ ", address a "
					+ "where   "
					+ "  c.mailaddress_id = a.address_id  "
					+ "  and c.customer_id in ( "
					+ "    select c.customer_id "
					+ "    from customer c, customer c1, customerbillinginfo b "
					+ "    where c.customer_id != c.debtor_id and "
					+ "    c.debtor_id = c1.customer_id and "
					+ "    c1.customer_id = b.customer_id and "
					+ (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "")
					+ "    c1.customernumber >= ? and "
					+ "    c1.customernumber <= ?  and "
					+ (defaultBUId == -1 ? "" : " c1.defaultbusinessunit_id = ? and ")
					+ "    b.statementpercustomer = 'Y' "
					+ "  )  "
				
					+ "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) "
					+ (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "")

					+ "union all   "

					+ "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id "
					+ (sortOn == 5 ? ", ch.code " : "")
					+ " from customer c"
					+ (minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
					+ ", address a, routestop rs, route r "
					+ "where   "
					+ "  c.mailaddress_id = a.address_id and "
					+ "  c.customer_id in ( "
					+ "    select c.customer_id "
					+ "    from customer c, customer c1, customerbillinginfo b "
					+ "    where c.customer_id != c.debtor_id and "
					+ "    c.debtor_id = c1.customer_id and "
					+ "    c1.customer_id = b.customer_id and "
					+ (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "")
					+ "    b.statementpercustomer = 'Y' and "
					+ "    c1.customernumber >= ? and "
					+ "    c1.customernumber <= ? "
					+ (defaultBUId == -1 ? "" : " and c1.defaultbusinessunit_id = ? ")
					+ "  )  "
					+ "and c.customer_id = rs.customer_id "
					+ "and rs.route_id = r.route_id "
					+ (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "");
			
			// Sorting uses column positions: 2 is customernumber, 3 is name, 4 is zipcode, 8 is
			// chain code. Any other value sorts by route number, driving day, stop number, then
			// customer number.
			if (sortOn == 1){
				sqlStatement += " order by 2 ";
			}else if (sortOn == 2){
				sqlStatement += " order by 3 ";
			}else if (sortOn == 3){
				sqlStatement += " order by 4 ";
			}else if (sortOn == 5){
				sqlStatement += " order by 8, 2 ";
			}else{
				sqlStatement += " order by 6,7,5,2 ";
			}
				
			
			stmt = con.prepareStatement(sqlStatement);

			// Bindings must follow the order of the "?" marks in the final SQL text. Any change to
			// which fragments add a placeholder must be mirrored here.
			int index = 1;

			stmt.setLong(index++,minCustNo);
			stmt.setLong(index++,maxCustNo);
			if (defaultBUId != -1)
			{
				stmt.setLong(index++,defaultBUId);
			}
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
			
			if (frequencyID > -1)
			{						
				stmt.setLong(index++,frequencyID);
				stmt.setLong(index++,minCustNo);
				stmt.setLong(index++,maxCustNo);
				if (defaultBUId != -1)
				{
					stmt.setLong(index++,defaultBUId);
				}				
				stmt.setLong(index++,frequencyID);
			}
			else
			{
				stmt.setLong(index++,minCustNo);
				stmt.setLong(index++,maxCustNo);
				if (defaultBUId != -1)
				{
					stmt.setLong(index++,defaultBUId);
				}				
			}
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
			
			
			stmt.setLong(index++,minCustNo);
			stmt.setLong(index++,maxCustNo);
			if (defaultBUId != -1)
			{
				stmt.setLong(index++,defaultBUId);
			}				
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
			
			stmt.setLong(index++,minCustNo);
			stmt.setLong(index++,maxCustNo);
			if (defaultBUId != -1)
			{
				stmt.setLong(index++,defaultBUId);
			}			
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
				
			rs = stmt.executeQuery();
		
			result = new ArrayList(rs.getFetchSize());
			
			// One customer can come from several branches or route stops. Only the first
			// occurrence is kept, so the result holds customer IDs as Long in query sort order.
			// contains is linear, so this is quadratic in the row count.
			while (rs.next()) {
				
				Long customerId = rs.getLong(1);
				if (!result.contains(customerId)){
					result.add(customerId);
				}
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	@Override
	public PersistentObject getCustomerForStatement(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			String sqlStatement =
					"select C.CUSTOMERNUMBER,\r\n" +
					"       C.NAME,\r\n" +
					"       C.PAYMENTMETHOD,\r\n" +
					"       D.CUSTOMER_ID,\r\n" +
					"       D.CUSTOMERNUMBER,\r\n" +
					"       D.NAME,\r\n" +
					"       D.CURRENCY_ID,\r\n" +
					"       D.PAYMENTMETHOD,\r\n" +
					"       D.PAYMENTTYPE,\r\n" +
					"       A.ADDRESS_ID,\r\n" +
					"       A.COUNTY,\r\n" +
					"       A.CITY,\r\n" +
					"       A.STATE,\r\n" +
					"       A.ZIPCODE,\r\n" +
					"       A.STREET,\r\n" +
					"       A.STREET2,\r\n" +
					"       B.STATEMENTFREQUENCY_ID,\r\n" +
					"       B.FINANCECHARGEPUTON,\r\n" +
					"       B.FINANCECHARGEDAYS,\r\n" +
					"       B.GENERATEPAYMENT,\r\n" +
					"       B.PROFILENUMBER,\r\n" +
					"       B.STATEMENTPERCUSTOMER,\r\n" +
					"       B.STATEMENTCUTOFFDATE,\r\n" +
					"       B.SENDSTATEMENTBYEMAIL,\r\n" +
					"       R.INVOICEAMOUNTDECIMALS,\r\n" +
					"       C.LEGALNAME,\r\n" +
					"       D.LEGALNAME,\r\n" +
					"       C.VISITADDRESS_ID,\r\n" +
					"       C.ACTIVE\r\n" +
					"  from CUSTOMER C, CUSTOMER D\r\n" +
					"  left outer join ADDRESS A\r\n" +
					"    on D.INVOICEADDRESS_ID = A.ADDRESS_ID, CUSTOMERBILLINGINFO B, CURRENCY R\r\n" +
					" where C.CUSTOMER_ID = ?\r\n" +
					"   and C.DEBTOR_ID = D.CUSTOMER_ID\r\n" +
					"   and B.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
					"   and D.CURRENCY_ID = R.CURRENCY_ID\r\n ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// At most one row is read; if the customer id, its debtor, billing info or currency
			// row is missing, the inner joins yield no row and null is returned.
			if (rs.next())
			{
				cust = new Customer(customerID);
				// Column positions follow the select list exactly; adding, removing or reordering
				// a selected column requires moving the matching getter here, since idx only
				// counts upward.
				int idx = 1;
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				cust.setPaymentMethod(rs.getInt(idx++));

				Debtor debtor = new Debtor(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++));
				debtor.setName(rs.getString(idx++));

				Currency c = new Currency(rs.getLong(idx++));
				debtor.setCurrency(c);

				debtor.setPaymentMethod(rs.getInt(idx++));
				debtor.setPaymentType(rs.getInt(idx++));

				// The invoice address is left-joined, so a debtor without one still yields a row;
				// getLong then returns 0 and the address fields come back null.
				Address ad = new Address(rs.getLong(idx++));
				ad.setCounty(rs.getString(idx++));
				ad.setCity(rs.getString(idx++));
				ad.setState(rs.getString(idx++));
				ad.setZipCodeNotNull(rs.getString(idx++));
				ad.setStreet(rs.getString(idx++));
				ad.setStreet2(rs.getString(idx++));
				cust.setMailAddress(ad);

				// Billing info is keyed by the debtor's id, not the customer's, because
				// CUSTOMERBILLINGINFO is joined on D.CUSTOMER_ID.
				CustomerBillingInfo cb = new CustomerBillingInfo(debtor.getID());
				// The contact person lookup runs on the same connection between column reads; it
				// must not consume columns, so idx is untouched here.
				cb.setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				cb.setContactPerson(pdContactPerson.getInvoiceContactPerson(debtor.getID()));
				cb.setFinanceChargePutOn(rs.getInt(idx++));
				cb.setFinanceChargeDays(rs.getInt(idx++));
				cb.setGeneratePayment(rs.getInt(idx++));
				cb.setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
				cb.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
				cb.setStatementCutOffDate(rs.getDate(idx++));
				cb.setSendStatementByEMail("Y".equals(rs.getString(idx++)));
				// Decimal places are stored on the shared Currency object already attached to the
				// debtor, so the debtor sees the value too.
				c.setInvoiceAmountDecimals(rs.getInt(idx++));
				cust.setLegalName(rs.getString(idx++));
				debtor.setLegalName(rs.getString(idx++));
				// Only the visit address id comes from this query; genericLoadInfo then fills the
				// rest of that address in a separate load.
				cust.setVisitAddress(new Address(rs.getLong(idx++)));
				genericLoadInfo(cust.getVisitAddress());
				debtor.setCustomerBillingInfo(cb);
				debtor.setStatementComment(pdCustomerBillingComment.loadStatementComment(debtor.getID()));
				cust.setDebtor(debtor);
				// ACTIVE is the last selected column, so this read must stay last.
				cust.setActive("Y".equals(rs.getString(idx++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}

	@Override
	public PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException
	{
		// The min and max lookups differ only in the first flag and the seventh argument; all
		// other arguments are identical.
		return getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, true, false, true, -1, false, false, null);
	}

	@Override
	public PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException
	{
		return getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, true, false, false, -1, false, false, null);
	}

	@Override
	public void setCustomerInactive(Customer customer, java.sql.Date inactiveDate) throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID;
		// The session user and the current time are recorded with the change so the row shows who
		// deactivated it and when.
		sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		try {
			// No check of the update count: an unknown customer id changes nothing and raises no
			// error.
			String sqlStatement = "UPDATE CUSTOMER  SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timeStamp);
			stmt.setLong(4, customer.getID());
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Gets the Database Column name assigned to a property.
     * @param property property name
     * @return database column name
     * @throws IllegalArgumentException if the property is not known
     */
    public static String getDBColumnByPropertyName(final String property) {
        // Matching is exact and case-sensitive: each property must be spelled with the same case
        // as in its branch, so "Name" fails where "name" succeeds. A null property throws
        // NullPointerException here, before any branch is tried.
        if (property.equals("businessunit_id")) {
            // Each returned string is spliced into SQL as a column expression. It names a table or
            // alias such as V_CUSTOMERSPERBUSINESSUNIT, so the calling query must contain a table
            // or view with that name or alias.
            return "V_CUSTOMERSPERBUSINESSUNIT.BUSINESSUNIT_ID";
        } else if (property.equals("DIbusinessunit_id")) {
            // Business-unit filters differ only by the view they read from. The DI, DP and DPSR
            // suffixes each pick a different v_customersperbusinessunit view, and each view must
            // be joined under exactly that name.
            return "v_customersperbusinessunitDI.BUSINESSUNIT_ID";
        } else if (property.equals("DPbusinessunit_id")) {
            return "v_customersperbusinessunitDP.BUSINESSUNIT_ID";
        } else if (property.equals("DPbusinessunit_id_sr")) {
            return "v_customersperbusinessunitDPSR.BUSINESSUNIT_ID";
        } else if (property.equals("processedbu_id")) {
            // The processed and invoiced business-unit columns come from two aliases,
            // CUSTOMERACTIVITIESP and CUSTOMERACTIVITIESI, so a query can filter on both at once.
            return "CUSTOMERACTIVITIESP.PROCESSBUSINESSUNIT_ID";
        } else if (property.equals("invoicedbu_id")) {
            return "CUSTOMERACTIVITIESI.INVOICEBUSINESSUNIT_ID";
        } else if (property.equals("defaultbu_id")) {
            return "CUSTOMER.DEFAULTBUSINESSUNIT_ID";
        } else if (property.equals("defaultinvoicebu_id")) {
            return "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID";
        } else if (property.equals("customernumber")) {
            return "CUSTOMER.CUSTOMERNUMBER";
        } else if (property.equals("name")) {
            return "CUSTOMER.NAME";
        } else if (property.equals("searchname")) {
            return "CUSTOMER.SEARCHNAME";
        } else if (property.equals("phoneno")) {
            return "CUSTOMER.PHONENO";
        } else if (property.equals("faxno")) {
            return "CUSTOMER.FAXNO";
        } else if (property.equals("additionalname")) {
            return "CUSTOMER.ADDITIONALNAME";
        } else if (property.equals("email")) {
            return "CUSTOMER.EMAIL";
        } else if (property.equals("dateactive")) {
            return "CUSTOMER.DATEACTIVE";
        } else if (property.equals("dateinactive")) {
            return "CUSTOMER.DATEINACTIVE";
        } else if (property.equals("masteraccount")) {
            return "CUSTOMER.MASTERACCOUNT";
        } else if (property.equals("legalname")) {
            return "CUSTOMER.LEGALNAME";
        } else if (property.equals("siccode")) {
            return "CUSTOMER.SICCODE";
        } else if (property.equals("remark")) {
            return "CUSTOMER.REMARK";
        } else if (property.equals("occupancy_from_stock")) {
            return "CUSTOMER.OCCUPANCYFROMSTOCKCOUNT";
        } else if (property.equals("legacycode")) {
            return "CUSTOMER.LEGACYCUSTOMERNUMBER";
        } else if (property.equals("defaultbu")) {
            return "BUSINESSUNIT.CODE";
        } else if (property.equals("defaultbudesc")) {
            return "BUSINESSUNIT.DESCRIPTION";
        } else if (property.equals("debtor")) {
            // The debtor and the master account both read CUSTOMERNUMBER, but from two aliases, A
            // and B. This only works when the query joins CUSTOMER twice more under those aliases.
            return "A.CUSTOMERNUMBER";
        } else if (property.equals("masteraccountnumber")) {
            return "B.CUSTOMERNUMBER";
        } else if (property.equals("marketsegment")) {
            return "MARKETSEGMENT.CODE";
        } else if (property.equals("salesarea")) {
            return "SALESAREA.CODE";
        } else if (property.equals("currency")) {
            return "CURRENCY.CODE";
        } else if (property.equals("country")) {
            return "COUNTRY.CODE";
        } else if (property.equals("language")) {
            return "LANGUAGES.CODE";
        } else if (property.equals("communicationmethod")) {
            return "COMMUNICATIONMETHOD.CODE";
        } else if (property.equals("soilcount")) {
            return "CUSTOMER.SOILCOUNT";
        } else if (property.equals("deliverynote_layout")) {
            return "DNL.CODE";
        } else if (property.equals("consignmentnote")) {
            return "FORMLAYOUT.CODE";
        } else if (property.equals("consignmentlevel")) {
            return "CUSTOMER.CONSIGNMENTNOTELEVEL";
        } else if (property.equals("internet_ordering")) {
            return "CUSTOMER.INTERNETORDERING";
        } else if (property.equals("import_occupancy")) {
            return "CUSTOMER.IMPORTOCCUPANCYHHT";
        } else if (property.equals("returnlinen")) {
            return "CUSTOMER.RETURNLINEN";
        } else if (property.equals("returngarments")) {
            return "CUSTOMER.RETURNGARMENTS";
        } else if (property.equals("codegarmentsuniquely")) {
            return "CUSTOMER.CODEGARMENTSUNIQUELY";
        } else if (property.equals("lockermanagement")) {
            return "CUSTOMER.LOCKERMANAGEMENT";
        } else if (property.equals("usesgarmentdispenser")) {
            return "CUSTOMER.USESGARMENTDISPENSER";
        } else if (property.equals("swingsuitdelivery")) {
            return "CUSTOMER.SWINGSUITDELIVERY";
        } else if (property.equals("garmentrentspecification")) {
            return "CUSTOMER.GARMENTRENTSPECIFICATION";
        } else if (property.equals("chargerepairs")) {
            return "CUSTOMER.CHARGEREPAIRS";
        } else if (property.equals("daysnoprepcharge")) {
            return "CUSTOMER.DAYSNOPREPCHARGE";
        } else if (property.equals("daysspecialgrade")) {
            return "CUSTOMER.DAYSSPECIALGRADE";
        } else if (property.equals("firstdaysgrade")) {
            // Three quality-grade properties point at Q1, Q2 and Q3, three aliases of one code
            // table. Each needs its own join in the calling query.
            return "Q1.CODE";
        } else if (property.equals("firstissuegrade")) {
            return "Q2.CODE";
        } else if (property.equals("qualitygrade")) {
            return "Q3.CODE";
        } else if (property.equals("serviceteam")) {
            return "SERVICETEAM.CODE";
        } else if (property.equals("standardqtydefinition")) {
            return "CUSTOMER.STANDARDQTYDEFINITION";
        } else if (property.equals("correctshortages")) {
            return "CUSTOMER.CORRECTSHORTAGES";
        } else if (property.equals("correctoverdeliveries")) {
            return "CUSTOMER.CORRECTOVERDELIVERIES";
        } else if (property.equals("BUSSINESSUNIT_ID_AndNotCA")) {
            return "v_customersperbusinessunitDNOI.BUSINESSUNIT_ID";
        } else if (property.equals("active_YN")) {
            return "CUSTOMER.ACTIVE";
        } else if (property.equals("invoicelayout") || property.equals("invoicelayout1") || property.equals("invoicelayout2")) {
            return "INVL.CODE";
        } else if (property.equals("invoicecopies") || property.equals("invoicecopies1") || property.equals("invoicecopies2")) {
            return "CUSTOMER.INVOICECOPIES";
        } else if (property.equals("mininvoiceamount") || property.equals("mininvoiceamount1") || property.equals("mininvoiceamount2")) {
            return "CUSTOMER.MINIMUMINVOICEAMOUNT";
        } else if (property.equals("taxable") || property.equals("taxable1") || property.equals("taxable2")) {
            return "CUSTOMER.TAXABLE";
        } else if (property.equals("paymentmethod")) {
            return "CUSTOMER.PAYMENTMETHOD";
        } else if (property.equals("paymenttype") || property.equals("paymenttype1") || property.equals("paymenttype2")) {
            return "CUSTOMER.PAYMENTTYPE";
        } else if (property.equals("states")) {
            return "STATES.NAME";
        } else if (property.equals("countytax")) {
            return "COUNTY.NAME";
        } else if (property.equals("citytax")) {
            return "CITY.NAME";
        } else if (property.equals("markinggarment")) {
            return "CUSTOMER.CUSTOMERMARKINGGARMENT";
        } else if (property.equals("invoicefrequency") || property.equals("invoicefrequency1") || property.equals("invoicefrequency2")) {
            return "CUSTOMER.INVOICEFREQUENCY_ID";
        } else if (property.equals("debtorID")) {
            return "CUSTOMER.DEBTOR_ID";
        } else if (property.equals("masteraccount_id")) {
            return "CUSTOMER.MASTERACCOUNT_ID";
        } else if (property.equals("codelabellayout")) {
            return "LABELLAYOUT.DESCRIPTION";
        } else if (property.equals("namelabellayout")) {
            return "LABELLAYOUT2.DESCRIPTION";
        } else if (property.equals("allowprepchargepertemplate")) {
            return "CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE";
        } else if (property.equals("emblemspecification")) {
            return "CUSTOMER.EMBLEMSPECIFICATION";
        } else if (property.equals("allownegativestockcount")) {
            return "CUSTOMER.ALLOWNEGATIVESTOCKCOUNT";
        } else if (property.equals("outscansort")) {
            return "CUSTOMER.OUTSCANSORT";
        } else if (property.equals("chargeWashFirstIssue")) {
            return "CUSTOMER.CHARGEWASHFIRSTISSUE";
        } else if (property.equals("allowAutomaticSales")) {
            return "CUSTOMER.ALLOWAUTOMATICSALES";
        } else if (property.equals("customerRelated")) {
            return "CUSTOMER.CUSTOMERRELATED";
        } else if (property.equals("chargeResidualValue")) {
            return "CUSTOMER.CHARGERESIDUALVALUE";
        } else if (property.equals("invoicecluster") || property.equals("invoicecluster1") || property.equals("invoicecluster2")) {
            // the single cluster code, NULL for none, '<multiple>' for more than one
            return "(CASE \n"
                    + "WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n"
                    + "THEN (SELECT CC.CODE FROM CUSTOMERCLUSTER CC, CUSTOMERSPERCLUSTER CPC2 \n"
                    + "      WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CC.CLUSTER_ID = CPC2.CLUSTER_ID)\n"
                    + "WHEN (0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n"
                    + "THEN NULL \n"
                    + "ELSE '<multiple>' \n"
                    + "END) ";
        } else if (property.equals("rentperiod")) {
            return "CUSTOMER.RENTPERIOD";
        } else if (property.equals("splitinvoices") || property.equals("splitinvoices1") || property.equals("splitinvoices2")) {
            return "CUSTOMER.SPLITINVOICES";
        } else if (property.equals("vatnumber")) {
            return "CUSTOMER.VATNUMBER";
        } else if (property.equals("cluster_id")) {
            return "CUSTOMER.CLUSTER_ID";
        } else if (property.equals("chain")) {
            return "CHAIN.CODE";
        } else if (property.equals("garmentinsurance")) {
            return "CUSTOMER.GARMENTINSURANCE";
        } else if (property.equals("ilnnumber")) {
            return "CUSTOMER.ILNNUMBER";
        } else if (property.equals("usesbundles")) {
            return "CUSTOMER.USESBUNDLES";
        } else if (property.equals("extraname1") || property.equals("extraname11") || property.equals("extraname12")) {
            return "CUSTOMER.EXTRANAME1";
        } else if (property.equals("extraname2") || property.equals("extraname21") || property.equals("extraname22")) {
            return "CUSTOMER.EXTRANAME2";
        } else if (property.equals("SCANSONDELIVERYNOTE")) {
            // This expression ends in a trailing space, and several others below start or end with
            // one. The returned text is spliced into SQL as it stands, so callers should not
            // compare it to a bare column name.
            return "CUSTOMER.SCANSONDELIVERYNOTE ";
        } else if (property.equals("associationType")) {
            return "CUSTOMER.ASSOCIATIONTYPE";
        } else if (property.equals("directinvdeliveries")) {
            return "CUSTOMER.DIRECTINVDELIVERIES";
        } else if (property.equals("directinvcleanweights")) {
            return "CUSTOMER.DIRECTINVCLEANWEIGHTS";
        } else if (property.equals("directsoilweights")) {
            return "CUSTOMER.DIRECTINVSOILWEIGHTS";
        } else if (property.equals("directinvminiumamount")) {
            return "CUSTOMER.DIRECTINVMINIMUMAMOUNT";
        } else if (property.equals("usecoverpage")) {
            return "CUSTOMER.USECOVERPAGE";
        } else if (property.equals("bulkdelivery")) {
            return "CUSTOMER.BULKPACKING";
        } else if (property.equals("ownedcontainer")) {
            return "CUSTOMER.OWNEDCONTAINER";
        } else if (property.equals("EDIMETHOD")) {
            return "CUSTOMER.EDIMETHOD";
        } else if (property.equals("delnoteforbulkputupitems")) {
            return "CUSTOMER.DELNOTEFORBULKPUTUPITEMS";
        } else if (property.equals("passerbycustomer")) {
            return "CUSTOMER.PASSERBYCUSTOMER";
        } else if (property.equals("misturnoversegment_code")) {
            return "MISTURNOVERSEGMENT.CODE";
        } else if (property.equals("seasonautoflagallowed")) {
            return "CUSTOMER.SEASONAUTOFLAGALLOWED";
        } else if (property.equals("depositStockAllowed")) {
            return "CUSTOMER.DEPOSITSTOCKALLOWED";
        } else if (property.equals("signaturerequired")) {
            return "CUSTOMER.SIGNATUREREQUIRED";
        } else if (property.equals("weeklyMinInvAmount")) {
            return "CUSTOMER.WEEKLYMININVAMOUNT";
        } else if (property.equals("outscanconfirmwearerchng")) {
            return "CUSTOMER.OUTSCANCONFIRMWEARERCHNG";
        } else if (property.equals("flatratedtypecharge")) {
            return "CUSTOMER.FLATRATEDTYPECHARGE";
        } else if (property.equals("inscanbasedforecast")) {
            return "CUSTOMER.INSCANBASEDFORECAST";
        } else if (property.equals("loadingprogram")) {
            return "CUSTOMER.LOADINGPROGRAM";
        } else if (property.equals("directInvSalesNotes")) {
            return "CUSTOMER.DIRECTINVSALESNOTES";
        } else if (property.equals("deliverynotewithprices")) {
            return "CUSTOMER.DELIVERYNOTEWITHPRICES";
        } else if (property.equals("autoloadpacking")) {
            return "CUSTOMER.AUTOLOADPACKING";
        } else if (property.equals("chargeprecharges")) {
            return "CUSTOMER.CHARGEPRECHARGES";
        } else if (property.equals("chargerestockingfee")) {
            return "CUSTOMER.CHARGERESTOCKINGFEE";
        } else if (property.equals("chargestockcharge")) {
            return "CUSTOMER.CHARGESTOCKCHARGE";
        } else if (property.equals("plantdepartment")) {
            return "PD.CODE";
        } else if (property.equals("plantdepartment_id")) {
            return "CUSTOMER.PLANTDEPARTMENT_ID";
        } else if (property.equals("chargelosscharge")) {
            return "CUSTOMER.CHARGELOSSCHARGE";
        } else if (property.equals("nationalaccount")) {
            return "NATIONALACCOUNT.NAME";
        } else if (property.equals("inheritmapricelist")) {
            return "CUSTOMER.INHERITMAPRICELIST";
        } else if (property.equals("restrictonmaproducts")) {
            return "CUSTOMER.RESTRICTONMAPRODUCTS";
        } else if (property.equals("completnessCheckContainer")) {
            return "CUSTOMER.COMPLETNESSCHECKCONTAINER";
        } else if (property.equals("chargerepaircog")) {
            return "CUSTOMER.CHARGEREPAIRCOG";
        } else if (property.equals("allocationmethod")) {
            return "CUSTOMER.ALLOCATIONMETHOD";
        } else if (property.equals("cogallowedonlyplpc")) {
            return "CUSTOMER.COGALLOWEDONLYPLPC";
        } else if (property.equals("COMMONCUSTOMER")) {
            return "CUSTOMER.COMMONCUSTOMER_ID";
        } else if (property.equals("COMMONCUSTOMER2")) {
            return "CUSTOMER.COMMONCUSTOMER_ID";
        } else if (property.equals("COMMONCUSTOMERNUMBER")) {
            return "COMMON.CUSTOMERNUMBER";
        } else if (property.equals("useWearerGarmentsBudget")) {
            return "CUSTOMER.USEWEARERGARMENTSBUDGET";
        } else if (property.equals("paybycustomer")) {
            // paybycustomer, commoncustomernr and COMMONCUSTOMERNUMBER each read CUSTOMERNUMBER
            // through a separate alias of CUSTOMER: C1, C2 and COMMON. A further join of CUSTOMER
            // is needed for each.
            return "C1.CUSTOMERNUMBER";
        } else if (property.equals("isPayByCustomer")) {
            // Several properties read from CBI: isPayByCustomer, consolidatedinvoice,
            // printInvoice, fullPaymentOnDelivery and EMAILCONSOLIDATEDINVOICE. The query must
            // join a table under that alias.
            return "CBI.PAYBYCUSTOMER";
        } else if (property.equals("commoncustomernr")) {
            return "C2.CUSTOMERNUMBER";
        } else if (property.equals("COC#")) {
            return " CUSTOMER.COCNUMBER";
        } else if (property.equals("consolidatedinvoice")) {
            return "CBI.CONSOLIDATEDINVOICE";
        } else if (property.equals("allowOtherContracts")) {
            // The table part is written as "Customer" in mixed case here and in other branches. It
            // still has to resolve to the same table as CUSTOMER, which depends on the database
            // treating unquoted names case-insensitively.
            return "Customer.ALLOWOTHERCONTRACTS";
        } else if (property.equals("allowOtherPricelists")) {
            return "Customer.ALLOWOTHERPRICELISTS";
        } else if (property.equals("masterAccountRelation")) {
            return "Customer.MASTERACCOUNTRELATION";
        } else if (property.equals("INFORMPRICEUPDATE")) {
            return "CUSTOMER.INFORMPRICEUPDATE";
        } else if (property.equals("priceconcerncode")) {
            return "Customer.PRICECONCERNCODE";
        } else if (property.equals("invoicecouplingcode")) {
            return "Customer.INVOICECOUPLINGCODE";
        } else if (property.equals("SUPPRESSPRINTDELNOTE")) {
            return "Customer.SUPPRESSPRINTDELNOTE";
        } else if (property.equals("SUPPRESSPRINTDELNOTEBATCH")) {
            return "Customer.SUPPRESSPRINTDELNOTEBATCH";
        } else if (property.equals("chainname")) {
            return "CHAIN.NAME";
        } else if (property.equals("nacode")) {
            return "NATIONALACCOUNT.CODE";
        } else if (property.equals("customertype")) {
            return "CUSTOMER.CUSTOMERTYPE";
        } else if (property.equals("stockroomcode")) {
            return "STOCKROOM.CODE";
        } else if (property.equals("stockroomname")) {
            return "STOCKROOM.NAME";
        } else if (property.equals("PaymentTermsCode")) {
            return "PT.CODE";
        } else if (property.equals("contractusage")) {
            return "Customer.CONTRACTUSAGE";
        } else if (property.equals("Customer_id")) {
            return "Customer.Customer_ID";
        } else if (property.equals("taxexemptcode")) {
            return "CUSTOMER.TAXEXEMPTCODE";
        } else if (property.equals("printInvoice")) {
            return "CBI.PRINTINVOICE";
        } else if (property.equals("consolidatedinvoicelayout")) {
            return "FL.CODE";
        } else if (property.equals("SALESEMPLNUMBER1") || property.equals("SALESEMPLNUMBER10")) {
            return "EMP1.EMPLOYEENUMBER";
        } else if (property.equals("SALESEMPLNAME1")) {
            return "EMP1.NAME";
        } else if (property.equals("SALESEMPLNUMBER2")) {
            return "EMP2.EMPLOYEENUMBER";
        } else if (property.equals("SALESEMPLNAME2")) {
            return "EMP2.NAME";
        } else if (property.equals("VARIABLESERVICES")) {
            return "Customer.VARIABLESERVICES";
        } else if (property.equals("CUSTOMERRANKING_ID")) {
            return "Customer.CUSTOMERRANKING_ID";
        } else if (property.equals("EXPORTDELNOTEINFO")) {
            return "CUSTOMER.EXPORTDELNOTEINFO";
        } else if (property.equals("servEmpNo")) {
            return " SEMP.EMPLOYEENUMBER ";
        } else if (property.equals("servEmpName")) {
            return " SEMP.NAME ";
        } else if (property.equals("CRMCUSTOMERNUMBER")) {
            return "CUSTOMER.CRMCUSTOMERNUMBER ";
        } else if (property.equals("defaultinvoicebu")) {
            return "INVOICEBU.CODE";
        } else if (property.equals("CPNUMBER")) {
            // CPNAME and contactpersonname both yield CP.NAME.
            return "CP.CONTACTPERSONNUMBER";
        } else if (property.equals("CPNAME")) {
            return "CP.NAME";
        } else if (property.equals("LABELCOLOR")) {
            return "CUSTOMER.LABELCOLOR";
        } else if ("CONSIGNMENTNOTETOEMAIL".equals(property)) {
            return "CUSTOMER.CONSIGNMENTNOTETOEMAIL ";
        } else if ("CUSTOMERSPERCLUSTER.CLUSTER_ID".equals(property)) {
            return "CUSTOMERSPERCLUSTER.CLUSTER_ID ";
        } else if ("contactpersonname".equals(property)) {
            return "CP.NAME";
        } else if ("contactpersonphone".equals(property)) {
            return "CP.PHONE";
        } else if ("PRINTLOADOPTIMIZERDOCUMENT".equals(property)) {
            return "CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT";
        } else if (property.equals("ranking")) {
            return "CUSTOMERRANKING.RANKING";
        } else if (property.equals("TARGETACCOUNT")) {
            return "CUSTOMER.TARGETACCOUNT";
        } else if (property.equals("MAIN_LOCKER_CUSTOMER_TYPE")) {
            return "CUSTOMER.MAINCUSTOMERTYPE";
        } else if (property.equals("SORT_CUSTOMER")) {
            return "CUSTOMER.SORTCUSTOMER_ID";
        } else if (property.equalsIgnoreCase("taxexemptcertificatedocument")) {
            return "CUSTOMER.TAXEXEMPTCERTIFICATEDOCUMENT";
        } else if (property.equals("RETURNRENTWEEKS")) {
            return "CUSTOMER.RETURNRENTWEEKS";
        } else if (property.equals("ALLOWCHARGEMINRENT")) {
            return "CUSTOMER.ALLOWCHARGEMINRENT";
        } else if (property.equals("MINRENTWEEKS")) {
            return "CUSTOMER.MINRENTWEEKS";
        } else if (property.equals("OTHERCUSTOMER_ID")) {
            return "CUSTOMER.OTHERCUSTOMER_ID";
        } else if (property.equals("OTHERCUSTOMERNUMBER")) {
            return "OTHER.CUSTOMERNUMBER";
        } else if (property.equals("BONUSPAIDTO")) {
            return "CUSTOMER.BONUSPAIDTO";
        } else if (property.equals("secondlanguage")) {
            // The second language is looked up with a correlated subquery, not a join. It yields
            // NULL when CUSTOMER.SECONDLANGUAGE_ID has no matching LANGUAGES row, and the
            // correlation needs CUSTOMER in the outer query.
            return " (SELECT L.CODE\n"
                    + "FROM LANGUAGES L\n"
                    + "WHERE L.LANGUAGE_ID = CUSTOMER.SECONDLANGUAGE_ID )";
        } else if (property.equals("ALLOWWEBWEARERS")) {
            return "CUSTOMERINTERNETOPTIONS.ALLOWWEBWEARERS";
        } else if (property.equals("WEBWEARERSEMAILADDRESS")) {
            return "CUSTOMERINTERNETOPTIONS.WEBWEARERSEMAILADDRESS";
        } else if (property.equals("GARMENTSPORTAL")) {
            return "CUSTOMERINTERNETOPTIONS.GARMENTSWEBPORTAL";
        } else if (property.equals("ediinfocode")) {
            return "EDIINFO.CODE";
        } else if (property.equals("ediinfodescription")) {
            return "EDIINFO.DESCRIPTION";
        } else if (property.equals("edivalue1")) {
            return "CUSTOMER.edivalue1";
        } else if (property.equals("edivalue2")) {
            return "CUSTOMER.edivalue2";
        } else if (property.equals("edivalue3")) {
            return "CUSTOMER.edivalue3";
        } else if (property.equals("edivalue4")) {
            return "CUSTOMER.edivalue4";
        } else if (property.equals("porequired")) {
            return "CUSTOMER.porequired";
        } else if (property.equals("subcontractor")) {
            return "CUSTOMER.subcontractor";
        } else if (property.equals("COMPETITOR.CODE")) {
            return "COMPETITOR.CODE";
        } else if (property.equals("COMPETITOR.NAME")) {
            return "COMPETITOR.NAME";
        } else if (property.equals("fullPaymentOnDelivery")) {
            return "CBI.FULLPAYMENTONDELIVERY";
        } else if (property.equals("customGarmentCharge")) {
            return "Customer.CUSTOMGARMENTCHARGE";
        } else if (property.equals("currency_id")) {
            return "Customer.CURRENCY_ID";
        } else if (property.equals("EMAILCONSOLIDATEDINVOICE")) {
            return "CBI.EMAILCONSOLIDATEDINVOICE";
        } else {
            // The exception is thrown for any name not listed above, including an empty string.
            // This keeps unrecognised input from being passed into the SQL.
            throw new IllegalArgumentException("Wrong column property " + property);
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Address properties are resolved by the address delegate
        if (property.startsWith("deliveryaddress.")) {
            // The offset is the prefix length: "deliveryaddress." is 16 characters, so
            // "deliveryaddress.street" is looked up as "street". The same holds for the 15 and 12
            // below.
            return PDAddress.getDBColumnByPropertyName(property.substring(16));
        }
        if (property.startsWith("invoiceaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(15));
        }
        if (property.startsWith("mailaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(12));
        }
        return getDBColumnByPropertyName(property);
    }

    @Override
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        final CustomerLink customerLink = (CustomerLink)po;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {
            stmtLoadLink = con.prepareStatement("select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?");
            stmtLoadLink.setLong(1,customerLink.getID());
            rs = stmtLoadLink.executeQuery();

            if (rs.next()) {
                int idx = 1;
                customerLink.setCustomerNumber(rs.getLong(idx++));
                customerLink.setName(rs.getString(idx++));
                // LEGACYCUSTOMERNUMBER is skipped
                idx++;
                customerLink.setSystemUserID(rs.getLong(idx++));
                customerLink.setTimestamp(rs.getTimestamp(idx++));
            } else {
                // A missing link row is turned into an SQLException carrying the NO_DATA_FOUND
                // code, so it goes through the same handler as real database errors.
                throw new SQLException("",""  ,ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink!=null) {
                  stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadCustomerShortInfo(PersistentObject po) throws ServerArchipelException {
        final Customer customerLink = (Customer)po;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {
            stmtLoadLink = con.prepareStatement("select c.customernumber, c.name, c.defaultbusinessunit_id,\n" +
            "       c.systemuser_id, c.timestamp, c.active, c.dateInactive, c.dateactive\n" +
            "  from customer c where c.customer_id = ? ");
            stmtLoadLink.setLong(1, customerLink.getID());
            rs = stmtLoadLink.executeQuery();

            if (rs.next()) {
                int idx = 1;
                customerLink.setNumber(rs.getLong(idx++));
                customerLink.setName(rs.getString(idx++));
                customerLink.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                customerLink.setSystemUserID(rs.getLong(idx++));
                customerLink.setTimestamp(rs.getTimestamp(idx++));
                // Only an exact "Y" marks the customer active; null or any other value means
                // inactive.
                customerLink.setActive("Y".equals(rs.getString(idx++)));
                customerLink.setDateInactive(rs.getDate(idx++));
                customerLink.setDateActive(rs.getDate(idx++));
            } else {
                throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink!=null) {
                  stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadInfoForPrintQueue(Customer customer) throws ServerArchipelException {
        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        try {
            String sqlStatement=  "select BU.PLANT_ID, "+//1
                "PLANT.CODE, "+//2
                "PLANT.NAME, "+//3
                "PLANT.LANGUAGE_ID, "+//4
                "CUST.DEFAULTBUSINESSUNIT_ID, "+//5
                "BU.CODE, " + //6
                "BU.DESCRIPTION, " + //7
                "CUST.CUSTOMERNUMBER, "+//8
                "CUST.SEARCHNAME, "+//9
                "CUST.NAME, "+//10
                "CUST.CUSTOMERMARKINGGARMENT, "+//11
                "CUST.DEBTOR_ID, "+//12
                "DEBT.CUSTOMERNUMBER "+//13
                "from CUSTOMER CUST, "+
                "CUSTOMER DEBT, "+
                "BUSINESSUNIT BU, "+
                "PLANT "+
                "where CUST.CUSTOMER_ID = ? and "+
                "CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and "+
                "CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and "+
                "BU.PLANT_ID = PLANT.PLANT_ID ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,customer.getID());
            rs=stmt.executeQuery();
            if (rs.next()) {
                // Columns are read by fixed position, matching the numbered select list above.
                // Reordering the select means renumbering these reads.
                customer.setDefaultBU(new BusinessUnit(rs.getLong(5)));
                customer.getDefaultBU().setPlant(new Plant(rs.getLong(1)));
                customer.getDefaultBU().getPlant().setCode(rs.getString(2));
                customer.getDefaultBU().getPlant().setName(rs.getString(3));
                customer.getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(4)));
                customer.getDefaultBU().setCode(rs.getString(6));
                customer.getDefaultBU().setDescription(rs.getString(7));
                customer.setNumber(rs.getLong(8));
                customer.setSearchName(rs.getString(9));
                customer.setName(rs.getString(10));
                customer.setMarkingGarment(rs.getString(11));
                customer.setDebtor(new Debtor(rs.getLong(12)));
                customer.getDebtor().setNumber(rs.getLong(13));
            } else {
                // All tables are inner joined, so a customer without a debtor, default business
                // unit or plant also ends up here as no data found.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    @Override
    public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException {
        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        try {
            String sqlStatement="select a.customerrelated,\r\n" +//1
            "       b.customer_id,\r\n" + //2
            "       b.customernumber,\r\n" +  //3
            "       c.customer_id,\r\n" +//4
            "       c.customernumber,\r\n" +//5
            "       d.customer_id,\r\n" +//6
            "       d.customernumber,\r\n" +//7
            "       e.customer_id,\r\n" + //8
            "       e.customernumber,\r\n" + //9
            "       a.orderingstockroom_id,\r\n" + //10
            "       a.phaseddeliverywo,\r\n" + //11
            "       a.phaseddeliverysalesnote,\r\n" + //12
            "       a.directinvsalesnotes\r\n" + //13
            "  from customer a\r\n" +
            "  left outer join customer b\r\n" +
            "    on a.debtor_id = b.customer_id\r\n" +
            "  left outer join customer c\r\n" +
            "    on a.masteraccount_id = c.customer_id\r\n" +
            "  left outer join customer d\r\n" +
            "    on a.commoncustomer_id = d.customer_id\r\n" +
            "  left outer join customer e\r\n" +
            "    on a.othercustomer_id = e.customer_id\r\n" +
            " where a.customer_id = ?";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,customer.getID());
            rs=stmt.executeQuery();
            if (rs.next()) {
                int index=1;
                customer.setCustomerRelated(rs.getInt(index++));
                // Each related customer's number is set only after its ID, since the number goes
                // onto the object just created. This relies on the outer join giving null for ID
                // and number together.
                long rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setDebtor(new Debtor(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getDebtor().setNumber(rslong);
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setMasterAccount(new MasterAccount(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getMasterAccount().setNumber(rslong);
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setCommonCustomer(new Customer(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getCommonCustomer().setNumber(rslong);
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setOtherCustomer(new Customer(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getOtherCustomer().setNumber(rslong);
                // An explicit null clears any stock room the passed-in customer already held.
                final long orderingStockRoomId = rs.getLong(index++);
                if(!rs.wasNull()) customer.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
                else customer.setOrderingStockRoom(null);
                customer.setPhasedDeliveryWO(rs.getInt(index++));
                customer.setPhasedDeliverySalesNotes(rs.getInt(index++));
                customer.setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any error the customer is returned as filled so far. If no row matched, it comes
            // back unchanged.
            return customer;
        } finally {
            DbUtils.close(rs,stmt);
        }
        return customer;
    }

    @Override
    public Customer getCustomerRelatedInfo(final long id) throws ServerArchipelException {
        // This defaults to loading the related customer's minimal info rather than returning just
        // its ID and code.
        return (this.getCustomerRelatedInfo(id ,true));
    }

    @Override
    public Customer getCustomerRelatedInfo(final long id, final boolean loadMinimalInfo)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CUSTOMERRELATED, "+//1
            "DEBTOR_ID, " +//2
            "MASTERACCOUNT_ID, " +//3
            "COMMONCUSTOMER_ID, "+//4
            "OTHERCUSTOMER_ID " +//5
            "from CUSTOMER where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int customerRelated = rs.getInt(1);
                // CUSTOMERRELATED selects whose data applies: 0 gives no customer, 1 the customer
                // itself, 2 its debtor, 3 its master account, 4 its common customer and 5 its
                // other customer. Any other value leaves the result null.
                if(customerRelated == 0) return null;
                // One is related to himself
                Customer cust = null;
                if(customerRelated == 1) {
                    cust = new Customer(id);
                }
                if(customerRelated == 2) {
                    cust = new Customer(rs.getLong(2));
                }
                if(customerRelated == 3) {
                    cust = new Customer(rs.getLong(3));
                }
                boolean allowCommonCustomer = false;
                allowCommonCustomer =  AppServer.getInstance().hasModule("BDE") ||  AppServer.getInstance().hasModule("BUSINESSINTELLIGENCE") ||  AppServer.getInstance().getDatabaseCode().equals("AMM");
                // Code 4 is honoured only when one of these modules is present or the database
                // code matches. Otherwise the result stays null, just as for an unknown code.
                if(customerRelated == 4 && allowCommonCustomer) {
                    final long customerID = rs.getLong(4);
                    // A null reference column yields null rather than a customer with ID 0.
                    if(rs.wasNull()) return null;

                    cust = new Customer(customerID);
                }
                if(customerRelated == 5) {
                    final long customerID = rs.getLong(5);
                    if(rs.wasNull()) return null;

                    cust = new Customer(customerID);
                }
                if(cust != null) {
                    // With minimal info, the object is replaced by a fresh cached or database load
                    // of that customer. Its CUSTOMERRELATED value is then the related customer's
                    // own, not the code read here.
                    if(loadMinimalInfo) {
                        cust = getCustomerMinimalInfo(cust.getID());
                    } else {
                        cust.setCustomerRelated(customerRelated);
                    }
                }
                // The result can be null for code 0, for an unknown code, for code 4 when not
                // allowed, or for a null reference column.
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerMinimalInfo(long id) throws ServerArchipelException {
        // Check cache
        final Object cacheKey = new StringBuilder("#").append(PDCustomer.class)
                                                  .append("#").append(id)
                                                  .append("#").toString();

        // Cache problems are only logged and never fail the call. The method then falls back to
        // reading the database.
        try {
            if (Transaction.isCaching() &&
                    AppServer.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {

                return (Customer)AppServer.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "SELECT C.CUSTOMERNUMBER, "+//1
            "C.NAME,"+//2
            "C.PAYMENTTYPE,"+//3
            "C.SEARCHNAME,"+//4
            "C.LEGALNAME, "+//5
            "C.GARMENTINSURANCE, "+//6
            "C.EDIMETHOD, "+//7
            "C.OWNEDCONTAINER,  "+//8
            "C.INSCANBASEDFORECAST , " +//9
            "C.MASTERACCOUNT_ID, "+//10
            " C.DEFAULTBUSINESSUNIT_ID, " +//11
            "P.PLANTDEPARTMENT_ID,  "+ //12
            "P.CODE, P.DESCRIPTION, "+ //13
            " C.USEWEARERGARMENTSBUDGET, " + //15
            "C.ORDERINGSTOCKROOM_ID, "+//16
            "C.DEBTOR_ID, "+//17
            "C.COMMONCUSTOMER_ID, "+//18
            "C.OTHERCUSTOMER_ID, "+//19
            "C.CUSTOMERRELATED  , " + //20
            "C.ACTIVE, " + //21
            "C.DATEACTIVE, " + //22
            "C.DATEINACTIVE , " + //23
            "C.SERVICETEAM_ID ," +  //24
            "(select cr.ranking from customerranking cr " +  //25
            " where cr.customerranking_id = C.customerranking_id) , " +
            "C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.INOUTSCANCONFIRMDEPTCHANGE, " + //29
            "C.INVOICEFREQUENCY_ID, C.EMAIL, C.INFORMPRICEUPDATE, C.SORTCUSTOMER_ID, C.BONUS, C.BONUSINTERVAL, C.BONUSPAYABLE, C.RETURNSAMECONTAINER " + //37
            " FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON " +
            "C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID  JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID  " +
            "WHERE CUSTOMER_ID = ? " ;
            stmt = con.prepareStatement( sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                final Customer cust = new Customer(id);
                int index = 1;
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setPaymentType(rs.getInt(index++));
                cust.setSearchName(rs.getString(index++));
                cust.setLegalName(rs.getString(index++));
                cust.setGarmentInsurance(rs.getInt(index++));
                cust.setEdiMethod(rs.getInt(index++));
                cust.setOwnedContainer(rs.getInt(index++));
                cust.setInscanBasedForecast("Y".equals(rs.getString(index++)));
                // getLong returns 0 for a SQL null, so a master account object is always set, with
                // ID 0 when the column is empty.
                cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                // The plant department comes from an outer join, so its ID may be null. When it
                // is, code and description are not read, but the index still skips both columns to
                // stay aligned with the select list.
                final long id101 = rs.getLong(index++);
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                    index++;
                    index++ ;
                } else {
                    cust.setPlantDepartment(new PlantDepartment(id101));
                    cust.getPlantDepartment().setCode(rs.getString(index++));
                    cust.getPlantDepartment().setDescription(rs.getString(index++));
                }
                cust.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
                final long idStockroom = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }
                long idDebtor = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setDebtor(new Debtor(idDebtor));
                }
                long idCommonCust = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }
                long idOtherCust = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }
                cust.setCustomerRelated(rs.getInt(index++)) ;
                // Any casing of "Y" counts as active here. Other flags in this method compare
                // against "Y" exactly.
                cust.setActive( rs.getString( index++ ).equalsIgnoreCase("Y") ? true:false );
                cust.setDateActive(rs.getDate(index++));
                cust.setDateInactive(rs.getDate(index++));
                final long idServiceTeam = rs.getLong(index++) ;
                if( ! rs.wasNull() )
                {
                    cust.setServiceTeam(new ServiceTeam(idServiceTeam));
                }
                // The ranking comes from a scalar subquery, so it is null when the customer has no
                // ranking row. The ranking object only carries that text under the placeholder ID
                // -1.
                final CustomerRanking cr = new CustomerRanking( ( long )-1 );
                cr.setRanking( rs.getString( index++ ) );
                cust.setCustomerRanking( cr );
                cust.setCurrency(new Currency(rs.getLong(index++)));
                cust.getCurrency().setDecimals(rs.getInt(index++));
                cust.getCurrency().setCode(rs.getString(index++));

                cust.setInOutscanConfirmDept( "Y".equalsIgnoreCase( rs.getString(index++) ) ? true:false );
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                cust.setEMail(rs.getString(index++));
                cust.setInformPriceUpdate( "Y".equalsIgnoreCase( rs.getString(index++) ) ? true:false );
                // The parameter is reused to hold the sort customer ID. The customer object and
                // the cache key were already built from the original ID, so they are not affected.
                id = rs.getLong(index++);
                if(!rs.wasNull()) cust.setSortCustomer(new Customer(id));
                cust.setBonus(rs.getDouble(index++));
                cust.setBonusInterval(rs.getInt(index++));
                cust.setBonusPayable("Y".equals(rs.getString(index++)));
                cust.setReturnSameContainer("Y".equals(rs.getString(index++)));
                // The customer is cached only after every field has been filled. A failure to
                // cache is logged and the loaded customer is still returned.
                try {
                    if (Transaction.isCaching()) {
                        AppServer.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, cust);
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLogOnly(ex.toString());
                }

                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (ExhaustedResultSetException | SQLException | IllegalArgumentException  e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public Customer getCustomerVariableServices(long id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "SELECT  C.VARIABLESERVICES  FROM CUSTOMER C  WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                final Customer cust = new Customer(id);
                // Only the ID and the variable services value are filled; every other field stays
                // at its constructor default.
                cust.setVariableServices(rs.getInt(1));
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerMinimalInfoForPDA(long id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Currency is inner joined, so a customer without a currency row is reported as no
            // data found.
            final String sqlStatement = " SELECT C.CURRENCY_ID , C.MINIMUMINVOICEAMOUNT, C.COUNTRY_ID, C.STATES_ID, CC.DECIMALS " +
            " \tFROM CUSTOMER C, CURRENCY CC WHERE C.CURRENCY_ID = CC.CURRENCY_ID  AND C.CUSTOMER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                final Customer cust = new Customer(id);
                cust.setCurrency(new Currency(rs.getLong(index++)));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                // Country and state are optional. They are set only when the column is not null,
                // so otherwise the customer keeps whatever its constructor gave.
                long countryID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setCountry(new Country(countryID));
                }
                long stateID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setStates(new States(stateID));
                }

                // Decimals is the fifth column and is read last, onto the currency created from
                // the first column.
                cust.getCurrency().setDecimals(rs.getInt(index++));
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getLastDistibutionOfLastDepartment(final long customerID) throws
        ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns the distribution point with the highest number among the active points of one
        // department. That department is the customer's active one with the highest department
        // number that still has at least one active distribution point. Both placeholders take the
        // customer ID.
        final String sqlStatement = "select a.distributionpoint_id \n" +
            "  from distributionpoint a\n" +
            "   where a.distributionpointnumber =\n" +
            "       (select max(distributionpointnumber)\n" +
            "          from distributionpoint c\n" +
            "         where c.active = 'Y'\n" +
            "           and a.department_id = c.department_id\n" +
            "           and c.department_id =\n" +
            "               (select b.department_id\n" +
            "                  from department b\n" +
            "                 where b.customer_id = ? \n" +
            "                   and b.departmentnumber =\n" +
            "                       (select max(department.departmentnumber)\n" +
            "                          from department\n" +
            "                         where customer_id = ? \n" +
            "                           and active = 'Y'\n" +
            "                           and 1 <= (select count(*)\n" +
            "                                       from distributionpoint dp\n" +
            "                                      where dp.active = 'Y'\n" +
            "                                        and dp.department_id =\n" +
            "                                            department.department_id))))";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
            else {
                // This exception is thrown inside the try, so the catch below passes it to the
                // handler like any other failure.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only if the handler returns instead of throwing, so callers can see 0 for both
        // "no row" and "error".
        return 0;
    }

    @Override
    public ArrayList getVisitDaysOfCustomer(final long customerID,
                                            final long departmentID,
                                            final int typeOfMerchandise) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement =
            "select distinct c.day_id from customerdeliveryday c where c.customer_id = ? "
            ;
        // The department filter keeps only days that are not already delivery days of that
        // department. A department ID of 0 or less switches it off.
        if (departmentID > 0) {
            sqlStatement += "and not exists (select dd.day_id from deliveryday dd where  " +
                "dd.department_id = ? and " +
                "dd.day_id = c.day_id) ";
        }
        if (typeOfMerchandise > 0) {
            sqlStatement += "and c.typeofmerchadise = ? ";
        }
        sqlStatement += "order by c.day_id asc ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Placeholder positions shift with the optional filters. With both a department and a
            // merchandise type, the positions are 1, 2 and 3. With only a type, the type goes at
            // position 2. These positions must stay in step with the clauses appended above.
            if (departmentID > 0) {
                stmt.setLong(2, departmentID);
                if (typeOfMerchandise > 0) {
                    stmt.setInt(3, typeOfMerchandise);
                }
            }
            else {
                if (typeOfMerchandise > 0) {
                    stmt.setInt(2, typeOfMerchandise);
                }
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity; the list still grows to hold every
            // row.
            ArrayList a = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                a.add(rs.getInt(1));
            }
            return a;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);

        }
        // Reached only if the handler returns instead of throwing, so callers get null rather than
        // an empty list.
        return null;
    }

    /**
     * Searches all active customer from a cluster to invoice
     * @param clusterID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated) throws
        ServerArchipelException {
        // Applies no rent-period or business-unit restriction and no correction-only mode.
        return getCustomersToInvoice(clusterID, onlyConsolidated, null, null, false);
    }

    /**
     * Searches all active customer from a cluster to invoice
     * @param clusterID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated,
                                           ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws ServerArchipelException {
        return getCustomersToInvoice(clusterID, onlyConsolidated,
        							allowedCustomerRentPeriods,
                                    invoicedBU,
                                    onlyGenerateCorectionInv, false);
    }

    /**
     * Searches all active customers from a cluster to invoice
     * @param clusterID long
     * @param onlyConsolidated boolean - if the customer should be billed on the consolidated invoice or not - true or false 
     * @param allowedCustomerRentPeriods ArrayList - a collection of CustomerRentPeriod objects that contains a list of selected customers and their hireperiods
     * @param invoicedBU BusinessUnit
     * @param onlyGenerateCorectionInv boolean
     * @param filterOnDefaultOrProcessedBU boolean 
     * @throws ServerArchipelException
     * @return ArrayList 
     */
    @Override
    public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated,  			
    		ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
    	
    	// All later flags default to false, which selects the plain invoicing statement.
    	return getCustomersToInvoice(clusterID, onlyConsolidated,  			
				allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
    }
    
    /**
     * Searches all active customer from a cluster to invoice
     * @param clusterID long
     * @param onlyConsolidated boolean - if the customer should be billed on the consolidated invoice or not - true or false 
     * @param allowedCustomerRentPeriods ArrayList - a collection of CustomerRentPeriod objects that contains a list of selected customers and their hireperiods
     * @param invoicedBU BusinessUnit
     * @param onlyGenerateCorectionInv boolean
     * @param filterOnDefaultOrProcessedBU boolean - should the resulting query include customers that have a default BU the same as the <i>invoicedBU</i> or must <i>invoicedBU</i> be one of the BUs that needs to be processed
     * @param onlyPWBCustomers is set to true if we want to get only PWB Customers
     * @throws ServerArchipelException
     * @return ArrayList 
     */
    @Override
	public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated,
			ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
			boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU,
			boolean onlyPWBCustomers, boolean corectionsOnly, boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices)  throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One timestamp feeds every date placeholder, so all date comparisons in the statement use
        // the same instant.
        Date dateActive = new Date(System.currentTimeMillis());

        try {

            // The first three arguments of -1 disable the invoice-frequency and customer-number
            // range filters. This overload selects by cluster instead.
            String sqlStatement = getStatementCustomersToInvoice(-1, -1, -1, onlyConsolidated, false,
            													allowedCustomerRentPeriods,  invoicedBU, onlyGenerateCorectionInv,
            													filterOnDefaultOrProcessedBU, onlyPWBCustomers, 
            													false, clusterID, corectionsOnly, fromConsolidatedInvoice, finalizeRevenueInvoices);
            
            // The generated statement has no ordering, so it is appended here. Any clause added
            // later must come before it.
            sqlStatement += "order by CUST.CUSTOMERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            // Positions are assigned strictly in sequence. The statement built above must contain
            // its placeholders in this same order and number for each flag combination.
            int bind = 1;
            // The cluster placeholder exists only for a positive cluster ID.
            if (clusterID > 0) {
                stmt.setLong(bind++, clusterID);
            }
            if (invoicedBU != null) {
            		// When filtering on default or processed BU, the unit ID is bound three times.
            		// The third bind is dropped only when finalizeRevenueInvoices and
            		// fromConsolidatedInvoice are both true.
            		if (filterOnDefaultOrProcessedBU) {
			           stmt.setLong(bind++, invoicedBU.getID());
			           stmt.setLong(bind++, invoicedBU.getID());
            			if (!finalizeRevenueInvoices || !fromConsolidatedInvoice) {
			           stmt.setLong(bind++, invoicedBU.getID());
            			}
            		} else {
            		    // Without that filter, the unit ID is bound once, and only when both
            		    // finalizeRevenueInvoices and fromConsolidatedInvoice are false.
            		    if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {	
            		        stmt.setLong(bind++, invoicedBU.getID());
            		    }
            		} 
            }
						
			// Each of the two correction flags adds one integer followed by six dates. If both are
			// set, both groups are bound, the first group before the second.
			if (onlyGenerateCorectionInv) {
				stmt.setInt(bind++, 1);
				for (int i=0;i<6;i++)
					stmt.setDate(bind++, dateActive);
			}
			
			if (corectionsOnly) {  
				stmt.setInt(bind++,3);
				for (int i=0;i<6;i++)
					stmt.setDate(bind++, dateActive);
				
			}

            rs = stmt.executeQuery();
            return getCustomersToInvoiceFromRS(rs);
        }
        catch (Exception e) {
            // Reached only if the handler returns instead of throwing, so callers get null.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
	}

    /**
     * Searches all active customer
     * @param minCustomerNo long
     * @param maxCustomerNo long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated, boolean excludeCustomersInCluster) throws
        ServerArchipelException {
        // Runs with no rent-period or business-unit restriction and no correction-only mode.
        return getCustomersToInvoice(invoiceFrequencyID,
                                     minCustomerNo,
                                     maxCustomerNo,
                                     onlyConsolidated, excludeCustomersInCluster,null,null, false);
    }

    /**
     * Searches all active customer
     * @param minCustomerNo long
     * @param maxCustomerNo long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated, boolean excludeCustomersInCluster,ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws
        ServerArchipelException {
        return getCustomersToInvoice(invoiceFrequencyID,
                                     minCustomerNo,
                                     maxCustomerNo,
                                     onlyConsolidated, excludeCustomersInCluster,allowedCustomerRentPeriods,
                                     invoicedBU, onlyGenerateCorectionInv, false);
    }

    /**
     * Searches all active customer
     * @param minCustomerNo long
     * @param maxCustomerNo long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated, boolean excludeCustomersInCluster,ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv,
                                           boolean filterOnDefaultOrProcessedBU) throws
        ServerArchipelException {
    	
        // The trailing false values switch off the PWB, correction-only, consolidated-invoice and
        // revenue-finalisation variants.
        return getCustomersToInvoice(invoiceFrequencyID, minCustomerNo, maxCustomerNo,
        			onlyConsolidated, excludeCustomersInCluster,allowedCustomerRentPeriods,
                    invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
    }

    /**
     * Builds the customer selection SQL for invoicing. Every "?" it adds must be bound in exactly
     * the same order by the caller. The "?" marks appear in this order: the two cluster-join
     * frequencies, the cluster ID, the customer number range, the invoice frequency, the cluster
     * exclusion, the business unit, then the correction blocks. Rent periods are written into the
     * text as literals, so they add no "?".
     */
    public String getStatementCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo,
                                                 boolean onlyConsolidated,
                                                 boolean excludeCustomersInCluster,
                                                 ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                                 boolean onlyGenerateCorectionInv,
                                                 boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers,
                                                 boolean onlyFirstColumn, long clusterID, boolean corectionsOnly,
                                                 boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices)
            throws ServerArchipelException {
        // With onlyFirstColumn only CUSTOMER_ID is selected; otherwise the long column list
        // follows. Adding, removing or reordering columns shifts the position of every later
        // column, including the CC and clust CLUSTER_ID columns appended after the branch.
        String sqlStatement = "select CUST.CUSTOMER_ID "
                + ((onlyFirstColumn) ? ""
                : ", CUST.CUSTOMERNUMBER, CUST.NAME, CUST.PAYMENTMETHOD, CUST.DATEACTIVE, CUST.DATEINACTIVE, " +
                "CUST.INVOICEFREQUENCY_ID, CUST.CURRENCY_ID, CURRENCY.INVOICEAMOUNTDECIMALS, CUST.DEBTOR_ID, DEBT" +
                ".CUSTOMERNUMBER, DEBT.NAME, CBI.CREDITSQUEEZEPERC, DEBT.INVOICEADDRESS_ID, CUST.STATES_ID, CUST" +
                ".CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, CUST.LANGUAGE_ID, CUST.MINIMUMINVOICEAMOUNT, " +
                "CUST.TAXABLE, CUST.CHARGEREPAIRS, CUST.CHARGERESIDUALVALUE, CUST.DAYSNOPREPCHARGE, DEBT" +
                ".COUNTRY_ID, CUST.SPLITINVOICES, CUST.COUNTRY_ID, CUST.GARMENTRENTSPECIFICATION, CUST.LEGALNAME, " +
                "DEBT.LEGALNAME, CUST.INVOICEADDRESS_ID, CUST.EXTRANAME1, CUST.EXTRANAME2, DEBT.EXTRANAME1, DEBT" +
                ".EXTRANAME2, CURRENCY.EXCHANGERATE, CBI.CONSOLIDATEDINVOICE, CUST"
                + ".DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, CUST" +
                ".DIRECTINVMINIMUMAMOUNT, PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, CUST" +
                ".VISITADDRESS_ID, CLM.CUSTOMER_ID, CLM.CHARGERENT, CLM.CHARGESERVICE, CLM.FIXEDNUMBERBANK, CUST" +
                ".GARMENTRENTSPECIFICATION, CUST.RENTPERIOD, CUST.CODELABELLAYOUT_ID, CUST.NAMELABELLAYOUT_ID, " +
                "LLCODE.CODE, LLNAME.CODE, PT.PAYMENTDISCOUNT, CUST.WEEKLYMININVAMOUNT, CURRENCY.CODE, "
                + "  CBI.financechargeputon, CBI.financechargedays, CUST.chargelosscharge, CUST.garmentinsurance, " +
                "CUST.INSURANCEPRICETYPE, CUST.chargerepaircog, CUST.emblemspecification, CUST" +
                ".DEFAULTBUSINESSUNIT_ID, CURRENCY.DECIMALS "
                + " , CBI.printinvoice,CBI.paybycustomer_link_id "
                + " , (SELECT pCBI.PAYBYCUSTOMER FROM CUSTOMERBILLINGINFO pCBI WHERE pCBI.CUSTOMER_ID = CBI" +
                ".paybycustomer_link_id) ")
                + " , CR.CUSTOMER_ID " + " , CUST.CONTRACTUSAGE " + " , clust.CLUSTER_ID, \n"
                + "CUST.SPLITINVOICESPERACTIVITY, cust.mininvamounttobereached, CC.CLUSTER_ID "
                + ", (select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID), "
                + "CUST.VARIABLESERVICES, CUST.CHARGESERVICECOSTS, CUST.MININVOICEPERSPLITGROUP "
                + ", CBI.sendinvoiceby, CUST.chargelossforpoolitems,  DEBT.EMAIL, CUST"
                + ".sendinvoiceto, CUST.EMAIL,CUST.DEPRECIATIONLOSSCHARGE, CUST.RECEIVEFROMLAUNDRYSCAN, "
                + "CUST.SENDTOLAUNDRYSCAN, CUST.REPAIRSPECIFICATIONONINVOICE, CUST.CONTRACTCOEFFICIENT, CUST" +
                ".INVOICECURRENCY_ID,"
                + "(SELECT C.DEFAULTCURRENCY_ID FROM PLANT P, BUSINESSUNIT BU, COUNTRY C WHERE C" +
                ".COUNTRY_ID=P.COUNTRY_ID AND P.PLANT_ID=BU.PLANT_ID AND BU.BUSINESSUNIT_ID =CUST" +
                ".DEFAULTINVOICEBUSINESSUNIT_ID), PT.PAYMENTTERMTYPE "
                + "from CUSTOMER CUST left outer join CUSTOMERLOCKERMANAGEMENT CLM on CUST.CUSTOMER_ID = CLM" +
                ".CUSTOMER_ID "
                + " left outer join (select CC.CUSTOMER_ID,CC.CLUSTER_ID from CUSTOMERSPERCLUSTER CC "
                + ((invoiceFrequencyID > 0) ? ", "
                + "\tCUSTOMERCLUSTER C                                  "
                + "\t\t\t\twhere C.INVOICEFREQUENCY_ID = ? and                                       "
                + "\tCC.CLUSTER_ID  = C.CLUSTER_ID ) "
                : ")") + " CC "
                + "\t\t\t\t\t\ton CC.CUSTOMER_ID = CUST.CUSTOMER_ID "
                + " left outer join LABELLAYOUT LLCODE ON LLCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID "
                + " left outer join LABELLAYOUT LLNAME ON LLNAME.LABELLAYOUT_ID = CUST.NAMELABELLAYOUT_ID "
                + " left outer join CUSTOMERRESIDENTIALSETTINGS CR ON CR.CUSTOMER_ID = CUST.CUSTOMER_ID, "

                + " CUSTOMER DEBT left outer join (select CC2.CUSTOMER_ID,CC2.CLUSTER_ID from CUSTOMERSPERCLUSTER CC2 "
                + " "
                + ((invoiceFrequencyID > 0)
                ? ", CUSTOMERCLUSTER C2 \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
                + "where C2.INVOICEFREQUENCY_ID = ? and\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
                + "    CC2.CLUSTER_ID  = C2.CLUSTER_ID ) "
                : ")") + " clust "
                + "\t\t\t\t\t\t\t on DEBT.CUSTOMER_ID = clust.CUSTOMER_ID " +

                ", CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT " + "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and "
                + ((clusterID > 0) ? " CC.CLUSTER_ID = ? and " : "") +
                "CUST.DEBTOR_ID = CBI.CUSTOMER_ID and " + "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and " +
                "CUST.ACTIVE = 'Y' and " + "CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID ";

        // The range filter is added when either bound is positive, and both bounds are then bound.
        // For example, min 0 and max 500 yields CUSTOMERNUMBER >= 0 and <= 500.
        if (minCustomerNo > 0 || maxCustomerNo > 0) {
            // When finalizing revenue invoices, the range selects the debtors of customers whose
            // numbers fall in the range, not the customers themselves. Only rows whose CUSTOMER_ID
            // is such a debtor are kept.
            if (finalizeRevenueInvoices) {
                sqlStatement += "and CUST.CUSTOMER_ID in (select distinct CT.DEBTOR_ID "
                        + "from CUSTOMER CT where CT.CUSTOMERNUMBER >= ? and CT.CUSTOMERNUMBER <= ?)";
            } else {
                sqlStatement += "and CUST.CUSTOMERNUMBER >= ? and CUST.CUSTOMERNUMBER <= ? ";
            }
        }

        // Only -1 disables the frequency filter. Any other value, including 0, adds a frequency
        // "?" here even though the cluster joins above add theirs only when the value is above 0.
        if (invoiceFrequencyID != -1) {
            // A customer that splits invoices per activity qualifies when any of its activities
            // has the frequency. Other customers qualify by their own frequency. This form needs
            // two bindings of the same ID; the else branch needs one.
            if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                sqlStatement += "  and ((CUST.SPLITINVOICESPERACTIVITY = 'N' and \n"
                        + "         \t\t\t\t\t\t\t\t\t\t\t\t\t\t CUST.INVOICEFREQUENCY_ID = ? ) \n"
                        + "         \t\t\t\t\t\t\t\t\t\t\t\t\t\t or \n"
                        + "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(CUST.SPLITINVOICESPERACTIVITY = 'Y' and \n"
                        + "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t exists (select 1\n"
                        + "                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t from  CUSTOMERACTIVITIES CA \n"
                        + "                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t where CA.INVOICEFREQUENCY_ID = ? and \n"
                        + "                       \t\t\t\t\t\t\t\t\t\t\t\t\t\t CA" +
                        ".CUSTOMER_ID = CUST.CUSTOMER_ID)))";
            } else {
                sqlStatement += "and CUST.INVOICEFREQUENCY_ID = ? ";
            }
        }

        // The consolidated-only filter keeps customers that are their own debtor with
        // consolidation enabled. It is skipped when finalizing revenue invoices for a customer
        // number range, because that range already selects debtors.
        if (onlyConsolidated && (!finalizeRevenueInvoices || (minCustomerNo < 1 && maxCustomerNo < 1))) {
            sqlStatement += "and CUST.CUSTOMER_ID = DEBT.CUSTOMER_ID and CBI.CONSOLIDATEDINVOICE = 'Y' ";
        }

        // With per-activity invoicing, only clusters of the given invoice frequency exclude a
        // customer, and this needs a bound frequency. Otherwise membership in any cluster excludes
        // it and no "?" is added.
        if (excludeCustomersInCluster) {
            if (hasInvoicePerActivity()) {
                sqlStatement += " and not exists ( select 1 \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC1, CUSTOMERCLUSTER " +
                        "C1 \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC1.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t      CC1.CLUSTER_ID  = C1.CLUSTER_ID and \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  C1.INVOICEFREQUENCY_ID = ? )";
            } else {
                sqlStatement += " and not exists ( select 1 \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC3 \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC3.CUSTOMER_ID = CUST" +
                        ".CUSTOMER_ID) \n";
            }
        }

        // The periods are written into the SQL as numbers rather than bound. Every element must be
        // a non-null Integer, or the cast or toString call throws. For example, [1, 4] gives
        // "CUST.RENTPERIOD IN (1, 4 ) ".
        if ((allowedCustomerRentPeriods != null) && (allowedCustomerRentPeriods.size() >= 1)) {
            Iterator it = allowedCustomerRentPeriods.iterator();
            boolean firstPeriod = true;

            sqlStatement += " and CUST.RENTPERIOD IN (";

            StringBuilder builder = new StringBuilder();
            ABSUtil.concatenateStringsToStringBuilder(builder, sqlStatement);

            while (it.hasNext()) {
                if (!firstPeriod) {
                    ABSUtil.concatenateStringsToStringBuilder(builder, ", ");
                }

                firstPeriod = false;
                Integer intPeriod = (Integer) it.next();

                ABSUtil.concatenateStringsToStringBuilder(builder, intPeriod.toString());
            }

            ABSUtil.concatenateStringsToStringBuilder(builder, " ) ");
            sqlStatement = builder.toString();
        }

        // The business unit filter has three "?" (default BU, default invoice BU, activity BU). In
        // the finalize-from-consolidated case it has two, matched against the debtors of
        // qualifying customers. Without the default/processed option, it has one, and none at all
        // when finalizing or coming from a consolidated invoice.
        if (invoicedBU != null) {
            if (filterOnDefaultOrProcessedBU) {
                if (finalizeRevenueInvoices && fromConsolidatedInvoice) {
                    sqlStatement += "and CUST.CUSTOMER_ID in" + " (select distinct CT.DEBTOR_ID"
                            + " from CUSTOMER CT where ((CT.DEFAULTBUSINESSUNIT_ID = ?) or exists"
                            + "  (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA"
                            + "   where CA.CUSTOMER_ID = CT.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?)))";
                } else {
                    sqlStatement += "and ((CUST.DEFAULTBUSINESSUNIT_ID = ?) or" +
                            " (CUST.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or exists " + "(select CA.CUSTOMER_ID from " +
                            "CUSTOMERACTIVITIES CA " + "where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and "
                            + "CA.INVOICEBUSINESSUNIT_ID = ?)) ";
                }
            } else {
                if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    sqlStatement += "and exists (select 1 from " +
                            "CUSTOMERACTIVITIES CA " + "where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and "
                            + "CA.INVOICEBUSINESSUNIT_ID = ?) ";
                }
            }
        }
        // Both correction filters take one billing method followed by six dates. The caller binds
        // today's date to all six.
        if (onlyGenerateCorectionInv) {
            sqlStatement += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC \n"
                    + "                      where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                    + "                            PLPC.CHANGESPERWEEK = 'N' AND PLPC.BILLINGMETHOD = ? AND \n"
                    + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or "
                    + "(PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                    + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or "
                    + "(PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";

        }

        if (onlyPWBCustomers) {
            sqlStatement += "and exists (select 1 from customerresidentialsettings crs "
                    + "where crs.customer_id = CUST.customer_id)";
        }
        if (corectionsOnly) {
            sqlStatement += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC "
                    + "                      where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and "
                    + "                            PLPC.INVOICEFREQRELATEDRENTPRICE = 'Y' AND PLPC" +
                    ".INVENTORYBILLINGTYPE = 0 AND "
                    + "                            PLPC.BILLINGMETHOD = ? AND "
                    + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or "
                    + "(PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                    + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or "
                    + "(PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }

        return sqlStatement;
    }

    /**
     * Returns customers eligible for invoicing, ordered by customer number. On an SQL or
     * application error, the error is passed to ExceptionHandlerServer and null is returned.
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo,
                                           boolean onlyConsolidated,
                                           boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv,
                                           boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers,
                                           boolean corectionsOnly, boolean fromConsolidatedInvoice,
                                           boolean finalizeRevenueInvoices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Today's date, bound to every date parameter of the query
        java.sql.Date dateActive = new java.sql.Date(System.currentTimeMillis());

        try {
            // Always requests the full column list and no cluster filter (-1), so no cluster ID
            // "?" is present in the statement.
            String sqlStatement = this.getStatementCustomersToInvoice(invoiceFrequencyID, minCustomerNo,
                    maxCustomerNo, onlyConsolidated, excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU,
                    onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, onlyPWBCustomers, false, -1,
                    corectionsOnly, fromConsolidatedInvoice, finalizeRevenueInvoices);

            // The builder's text ends with a space or a closing parenthesis in every branch, so
            // the appended clause stays separated.
            sqlStatement += "order by CUST.CUSTOMERNUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            int bind = 1;

            // First frequency binding, for the CUSTOMERSPERCLUSTER join aliased CC.
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            // Second frequency binding, for the join aliased clust. Both exist only when the ID is
            // above 0, matching the builder.
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            if (minCustomerNo > 0 || maxCustomerNo > 0) {
                stmt.setLong(bind, minCustomerNo);
                bind++;
                stmt.setLong(bind, maxCustomerNo);
                bind++;
            }

            // Must mirror the builder's condition exactly. The extra binding covers the
            // CUSTOMERACTIVITIES subquery in the per-activity form.
            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    bind++;
                }

                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            // Binds only when the builder used the frequency-based exclusion; the plain exclusion
            // has no "?".
            if (excludeCustomersInCluster && hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            if (invoicedBU != null) {
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;

                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;

                    // Skipped only in the finalize-from-consolidated case, whose subquery has two
                    // "?" instead of three.
                    if (!finalizeRevenueInvoices || !fromConsolidatedInvoice) {
                        stmt.setLong(bind, invoicedBU.getID());
                        bind++;
                    }

                } else if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                }
            }

            if (onlyGenerateCorectionInv) {
                // billing method
                stmt.setInt(bind++, 1);

                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            if (corectionsOnly) {
                // billing method
                stmt.setInt(bind++, 3);

                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            rs = stmt.executeQuery();

            return getCustomersToInvoiceFromRS(rs);
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Closes the result set and statement even on return or error. The connection comes
            // from Transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the earliest cut-off date of the customer picked first by the query, or null when no
     * customer matches or an exception is handled.
     */
    @Override
    public Date getLastCustomerCutOffDate(Cluster cluster,
                                          InvoiceFrequency invoiceFrequency,
                                          long minCustomerNo,
                                          long maxCustomerNo,
                                          boolean onlyConsolidated,
                                          boolean excludeCustomersInCluster,
                                          ArrayList allowedCustomerRentPeriods,
                                          BusinessUnit invoicedBU,
                                          boolean onlyGenerateCorectionInv,
                                          boolean filterOnDefaultOrProcessedBU,
                                          boolean onlyPWBCustomers) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One timestamp is taken per call, so every correction-invoice date parameter gets the
        // same value.
        Date dateActive = new Date(System.currentTimeMillis());

        try {
            long invoiceFrequencyID = -1;
            if (invoiceFrequency != null) {
                invoiceFrequencyID = invoiceFrequency.getID();
            }
            long clusterID = -1;
            if (cluster != null) {
                clusterID = cluster.getID();
            }

            // A customer number of 0 is treated like -1, meaning no bound, so the range filter
            // below is skipped when both bounds are 0 or -1.
            if (minCustomerNo == 0) {
                minCustomerNo = -1;
            }

            if (maxCustomerNo == 0) {
                maxCustomerNo = -1;
            }

            // The sub-select decides which placeholders exist; every condition that adds a "?"
            // there must add a matching bind below, in the same order.
            String sqlSelectCustomers = getStatementCustomersToInvoice(
                    invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated, excludeCustomersInCluster,
                    allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, onlyPWBCustomers,
                    true, clusterID, false, false, false
            );

            // Rows are grouped per customer and sorted by their earliest cut-off date, descending,
            // so the first row holds the latest of the per-customer minimums.
            String sqlStatement = new StringBuilder("select min(CUSTOMERACTIVITIES.CUTOFFDATE), CUSTOMER_ID \n")
                    .append("from CUSTOMERACTIVITIES \n")
                    .append("where CUSTOMER_ID in ( ").append(sqlSelectCustomers).append(") and INVOICEBUSINESSUNIT_ID = ? and CUTOFFDATE is not null \n")
                    .append("group by CUSTOMER_ID \n")
                    .append("order by min(CUSTOMERACTIVITIES.CUTOFFDATE) desc").toString();

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the order of the placeholders in the customer sub-select
            int bind = 1;
            // When invoicing per activity is enabled, the sub-select takes the invoice frequency
            // twice before any other parameter, even when it is -1.
            if (hasInvoicePerActivity()) {
                stmt.setLong(bind++, invoiceFrequencyID);
                stmt.setLong(bind++, invoiceFrequencyID);
            }
            // The cluster is bound only when a cluster was given, because the sub-select then
            // holds exactly one cluster placeholder.
            if (clusterID != -1) {
                stmt.setLong(bind++, clusterID);
            }
            // Both bounds are bound together when either one is set, so a range with one open end
            // is sent with -1 for that end.
            if ((minCustomerNo != -1) || (maxCustomerNo != -1)) {
                stmt.setLong(bind++, minCustomerNo);
                stmt.setLong(bind++, maxCustomerNo);
            }
            // The frequency filter needs one extra placeholder when invoicing per activity is
            // enabled.
            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity()) {
                    stmt.setLong(bind++, invoiceFrequencyID);
                }
                stmt.setLong(bind++, invoiceFrequencyID);
            }
            // Excluding clustered customers adds one frequency placeholder only when invoicing per
            // activity is enabled.
            if (excludeCustomersInCluster && hasInvoicePerActivity()) {
                stmt.setLong(bind++, invoiceFrequencyID);
            }

            // Filtering on the default or processed business unit uses the unit id three times;
            // otherwise the unit id is used once.
            if (invoicedBU != null) {
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind++, invoicedBU.getID());
                    stmt.setLong(bind++, invoicedBU.getID());
                    stmt.setLong(bind++, invoicedBU.getID());
                } else {
                    stmt.setLong(bind++, invoicedBU.getID());
                }
            }

            // Correction-only runs bind the flag 1 and then the same date six times; the count has
            // to match the sub-select.
            if (onlyGenerateCorectionInv) {
                stmt.setInt(bind++, 1);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }
            // The last placeholder is the outer INVOICEBUSINESSUNIT_ID, so it is always bound
            // last, using the session's current business unit.
            stmt.setLong(bind, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first row is read, so only one date is returned even when several
                // customers match.
                return rs.getDate(1);
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // The statement and result set are closed here; the connection stays open because it
            // belongs to the transaction.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Maps each row of the customers-to-invoice query to a Customer. It reads by column position,
     * so the order of the select list must stay fixed.
     */
    private ArrayList getCustomersToInvoiceFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
        // The fetch size is only a capacity hint; a fetch size of 0 still gives a list that grows
        // as needed.
        ArrayList result = new ArrayList(rs.getFetchSize());
        while (rs.next()) {
            Customer cust = new Customer(rs.getLong(1));
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            cust.setPaymentMethod(rs.getInt(4));
            cust.setDateActive(rs.getDate(5));
            cust.setDateInactive(rs.getDate(6));
            cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));
            cust.setCurrency(new Currency(rs.getLong(8)));
            cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
            cust.setDebtor(new Debtor(rs.getLong(10)));
            cust.getDebtor().setNumber(rs.getLong(11));
            cust.getDebtor().setName(rs.getString(12));
            cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
            cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(13));
            cust.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt("printinvoice"));

            // A null pay-by-customer link leaves the field unset instead of creating a customer
            // with id 0.
            long cpi = rs.getLong("paybycustomer_link_id");
            if (!rs.wasNull()) {
                cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(cpi));
            }

            // The null check runs right after each getLong, because wasNull only reports on the
            // last column read.
            long id;
            id = rs.getLong(14);
            if (rs.wasNull()) {
                cust.getDebtor().setInvoiceAddress(null);
            } else {
                cust.getDebtor().setInvoiceAddress(new Address(id));
            }
            id = rs.getLong(15);
            if (rs.wasNull()) {
                cust.setStates(null);
            } else {
                cust.setStates(new States(id));
            }

            id = rs.getLong(16);
            if (rs.wasNull()) {
                cust.setCityTaxAuthority(null);
            } else {
                cust.setCityTaxAuthority(new CityCounty(id));
            }

            id = rs.getLong(17);
            if (rs.wasNull()) {
                cust.setCountyTaxAuthority(null);
            } else {
                cust.setCountyTaxAuthority(new CityCounty(id));
            }
            // The language is always loaded, even when the id column is null and getLong returned
            // 0.
            Language lang = new Language(rs.getLong(18));
            genericLoad(lang);
            cust.setLanguage(lang);
            cust.setMinimumInvoiceAmount(rs.getDouble(19));
            // equals is called on the column value, so a null in this column throws; "Y".equals in
            // other places accepts null.
            cust.setTaxable(rs.getString(20).equals("Y"));
            cust.setChargeRepairs(rs.getInt(21));
            cust.setChargeResidualValue("Y".equals(rs.getString(22)));
            cust.setDaysNoPrepCharge(rs.getShort(23));
            cust.getDebtor().setCountry(new Country(rs.getLong(24)));
            cust.setSplitInvoices(rs.getInt(25));
            cust.setCountry(new Country(rs.getLong(26)));
            cust.setGarmentRentSpecification(rs.getInt(27));
            cust.setLegalName(rs.getString(28));
            cust.getDebtor().setLegalName(rs.getString(29));

            id = rs.getLong(30);
            if (rs.wasNull()) {
                cust.setInvoiceAddress(null);
            } else {
                cust.setInvoiceAddress(new Address(id));
            }
            if (cust.getDebtor().getInvoiceAddress() != null) {
                genericLoadInfo(cust.getDebtor().getInvoiceAddress());
            }
            if (cust.getInvoiceAddress() != null) {
                genericLoadInfo(cust.getInvoiceAddress());
            }
            cust.setExtraname1(rs.getString(31));
            cust.setExtraname2(rs.getString(32));
            cust.getDebtor().setExtraname1(rs.getString(33));
            cust.getDebtor().setExtraname2(rs.getString(34));

            cust.getCurrency().setExchangeRate(rs.getDouble(35));
            cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(rs.getString(36).equals("Y"));
            cust.setDirectInvDeliveries(rs.getString(37).equals("Y"));
            cust.setDirectInvCleanWeights(rs.getString(38).equals("Y"));
            cust.setDirectInvSoilWeights(rs.getString(39).equals("Y"));
            cust.setDirectInvMinimumAmount(rs.getDouble(40));
            cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(41)));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(42));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(43));

            id = rs.getLong(44);
            if (rs.wasNull()) {
                cust.setVisitAddress(null);
            } else {
                cust.setVisitAddress(new Address(id));
                genericLoadInfo(cust.getVisitAddress());
            }

            id = rs.getLong(45);
            if (!rs.wasNull()) {
                cust.setCustomerLockerManagement(new CustomerLockerManagement());
                cust.getCustomerLockerManagement().setChargeRent(rs.getInt(46));
                cust.getCustomerLockerManagement().setChargeService(rs.getInt(47));
                cust.getCustomerLockerManagement().setFixedNumberBank(rs.getInt(48));
            }

            // Column 49 sets the garment rent specification again, overwriting the value from
            // column 27.
            cust.setGarmentRentSpecification(rs.getInt(49));
            cust.setRentPeriod(rs.getInt(50));
            // The layout is built before the null check; a null id replaces it with null, and
            // otherwise the code comes from column 53.
            cust.setCodeLabelLayout(new LabelLayout(rs.getLong(51)));
            if (rs.wasNull()) {
                cust.setCodeLabelLayout(null);
            } else {
                cust.getCodeLabelLayout().setCode(rs.getString(53));
            }
            // The name layout id is in column 52 and its code in column 54, so the codes are read
            // out of order.
            cust.setNameLabelLayout(new LabelLayout(rs.getLong(52)));
            if (rs.wasNull()) {
                cust.setNameLabelLayout(null);
            } else {
                cust.getNameLabelLayout().setCode(rs.getString(54));
            }
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(55));

            cust.setWeeklyMinInvAmount(rs.getString(56).equals("Y"));
            cust.getCurrency().setCode(rs.getString(57));

            cust.getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(58));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(59));

            cust.setChargeLossCharge(rs.getString(60).equals("Y"));

            cust.setGarmentInsurance(rs.getInt(61));
            cust.setInsurancePriceType(rs.getInt(62));

            cust.setChargeRepairCog(rs.getInt(63));
            cust.setEmblemSpecification(rs.getInt(64));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(65)));

            cust.getCurrency().setDecimals(rs.getInt(66));

            // The pay-by type in column 69 is read only when column "paybycustomer_link_id" was
            // not null.
            if (cust.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().setCustomerBillingInfo(new CustomerBillingInfo(cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID()));
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo().setPayByCustomerType(rs.getInt(69));
            }

            // Only the presence of column 70 matters; the id itself is not kept.
            id = rs.getLong(70);
            if (!rs.wasNull()) {
                cust.setCustomerResidentialSettings(new CustomerResidentialSettings());
            }

            cust.setContractUsage(rs.getInt(71));
            cust.getDebtor().setInvoiceCluster(new Cluster(rs.getLong(72)));
            cust.setSplitInvoicesPerActivity(rs.getString(73).equals("Y"));
            cust.setMinInvoiceAmountToBeReached(rs.getDouble(74));

            // The customer's own invoice cluster is set only when the column is not null, while
            // the debtor's cluster is always created.
            long clustId = rs.getLong(75);
            if (!rs.wasNull()) {
                cust.setInvoiceCluster(new Cluster(clustId));
            }
            cust.getDebtor().getCountry().setCode(rs.getString(76));
            cust.setVariableServices(rs.getInt(77));
            cust.setChargeServiceCosts(rs.getString(78).equals("Y"));
            cust.setMinInvoicePerSplitGroup(rs.getString(79).equals("Y"));
            cust.getDebtor().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(80));

            cust.setChargeLossForPoolItems(rs.getInt(81));
            cust.getDebtor().setEMail(rs.getString(82));

            cust.setSendInvoiceTo(rs.getInt(83));
            cust.setEMail(rs.getString(84));
            cust.setDepreciationLossCharge("Y".equals(rs.getString(85)));
            cust.setReceiveFromLaundryScan("Y".equals(rs.getString(86)));
            cust.setSendToLaundryScan("Y".equals(rs.getString(87)));
            cust.setRepairSpecifOnInvoice(rs.getInt(88));
            cust.setContractCoefficient(rs.getDouble(89));
            id = rs.getLong(90);
            if (rs.wasNull()) {
                cust.setInvoiceCurrency(null);
            } else {
                // When invoice currency is disabled, a non-null id is ignored and the field keeps
                // whatever value it had before.
                if (hasInvoiceCurrency()) {
                    cust.setInvoiceCurrency(new Currency(id));
                    genericLoadInfo(cust.getInvoiceCurrency());
                }
            }

            id = rs.getLong(91);
            if (rs.wasNull()) {
                cust.setPlantCurrency(null);
            } else {
                if (hasInvoiceCurrency()) {
                    cust.setPlantCurrency(new Currency(id));
                    genericLoadInfo(cust.getPlantCurrency());
                }
            }
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentTermType(rs.getByte(92));
            result.add(cust);
        }
        return result;
    }

    @Override
    public void loadCustomerInfoForInvoice(Customer cust) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            // Columns are read by position, so the order of this select list is the contract with
            // the mapping below; the three leading constants only pad positions 1 to 3 so real
            // data starts at column 4. The first parameter filters the billing comment by type and
            // the second is the customer id.
            String sqlStatement =
                "select 1, 1, 1," +
                        "  CUST.PAYMENTMETHOD, CUST.DATEACTIVE, CUST.DATEINACTIVE, CUST.INVOICEFREQUENCY_ID, CUST.CURRENCY_ID," +
                        " CURRENCY.INVOICEAMOUNTDECIMALS," +
                        " CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER, DEBT.NAME, CBI.CUSTOMER_ID," +
                        " CBI.CREDITLIMIT, DEBT.INVOICEADDRESS_ID, CUST.STATES_ID," +
                        " CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, CUST.LANGUAGE_ID," +
                        " CUST.MINIMUMINVOICEAMOUNT, CUST.TAXABLE, CUST.COUNTRY_ID, CUST.VISITADDRESS_ID, CUST.paymentmethod," +
                        " CURRENCY.DECIMALS, CUST.LEGALNAME, DEBT.LEGALNAME, CUST.INVOICEADDRESS_ID," +
          				" CUST.EXTRANAME1, CUST.EXTRANAME2, DEBT.EXTRANAME1, DEBT.EXTRANAME2," +
                        " CBI.CONSOLIDATEDINVOICE, CBI.CREDITSQUEEZEPERC, CBI.PAYMENTTERMS_ID" +
                        ", CUST.PASSERBYCUSTOMER, CUST.INVOICECOPIES, CUST.ACTIVE, cc.cluster_id" +
                        ",CUST.WEEKLYMININVAMOUNT, CUST.GARMENTINSURANCE, CUST.rentperiod, CUST.PAYMENTTYPE" +
                        ", CUST.DEFAULTBUSINESSUNIT_ID, CUST.remark " +
                        ", " +
                        " BU.CODE, BU.DESCRIPTION, ST.SERVICETEAM_ID, " +
                        " ST.CODE , ST.DESCRIPTION, " +
                        "  CUST.SPLITINVOICES" +
                        ", DEBT.COUNTRY_ID , (select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID)" +
                        ", DEBT.CURRENCY_ID" +
                        ", CBI.paybycustomer_link_id, CUST.CHARGELOSSCHARGE, cbi.paymentterms_id" +
                ", cbi.statementcutoffdate, cbi.statementfrequency_id  " +
                " , (select pt.netpaymentdays from paymentterms pt where cbi.paymentterms_id = pt.paymentterms_id)" +
                ", ccdebt.cluster_id" +
                ", DEBT.paymentmethod, DEBT.paymenttype, CBI.generatepayment, CBI.profilenumber " +
                "," +	"(select min(ccom.description) from customerbillingcomment ccom where  ccom.customer_id =\n" +
                "                                                 CUST.CUSTOMER_ID and ccom.type = ?),\n" +
                "contpers.customer_id, contpers.name, contpers.email, contpers.phone " +
                ", DEBT.EMAIL, CBI.SENDDIRECTINVOICEBYEMAIL, CBI.SENDDIRECTINVOICEBYFAX " +
                ", DEBT.Contractusage, CUST.POREQUIRED, CUST.SUBCONTRACTOR " +
                ", CUST.INVOICECURRENCY_ID "
					+ (hasInvoiceCurrency() ? ", (SELECT C.DEFAULTCURRENCY_ID FROM PLANT P, BUSINESSUNIT BU, COUNTRY C WHERE C.COUNTRY_ID=P.COUNTRY_ID AND P.PLANT_ID=BU.PLANT_ID AND BU.BUSINESSUNIT_ID =CUST.DEFAULTINVOICEBUSINESSUNIT_ID) ":", 1 ")+
                ", CURRENCY.ROUNDINGMETHOD " +
                        " from CUSTOMER CUST " +
                        " left outer join contactperson contpers on contpers.customer_id = CUST.CUSTOMER_ID and contpers.invoicecontactperson = 'Y' \n" +
                        " left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = CUST.customer_id" +
            			" left outer join  SERVICETEAM ST  on ST.SERVICETEAM_ID = CUST.SERVICETEAM_ID   " +
                        ", CUSTOMERBILLINGINFO CBI, " +
                        "CUSTOMER DEBT" +
                        " left outer join (customerspercluster cpcdebt left outer join customercluster ccdebt on ccdebt.cluster_id = cpcdebt.cluster_id) on cpcdebt.customer_id = DEBT.customer_id, " +
                        " CURRENCY , " +
                        " BUSINESSUNIT BU " +
                        "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and " +
                        "CUST.DEBTOR_ID = CBI.CUSTOMER_ID and " +
                        "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and " +
                        "CUST.CUSTOMER_ID = ? " +
                        " and rownum = 1 " +
                        " AND BU.BUSINESSUNIT_ID = CUST.DEFAULTBUSINESSUNIT_ID " ;

            stmt = con.prepareStatement(sqlStatement);
            // Binds comment type 2 for the statement-comment subselect; the customer id follows as
            // parameter 2.
            stmt.setInt(1, 2);
            stmt.setLong(2, cust.getID());

            rs = stmt.executeQuery();

            // No matching row (for example a customer without billing info, currency or default
            // business unit, all inner-joined) leaves the customer untouched without error.
            if(!rs.next()){
                //--- nothing to do
            }
            else{
                cust.setPaymentMethod(rs.getInt(4));
                cust.setDateActive(rs.getDate(5));
                cust.setDateInactive(rs.getDate(6));
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));
                // The invoice frequency number is taken to equal its id.
                cust.getInvoiceFrequency().setInvoiceFrequencyNumber((int)cust.getInvoiceFrequency().getID());
                cust.setCurrency(new Currency(rs.getLong(8)));

                cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
                cust.getCurrency().setDecimals(rs.getInt(25));
                cust.setDebtor(new Debtor(rs.getLong(10)));
                cust.getDebtor().setNumber(rs.getLong(11));
                cust.getDebtor().setName(rs.getString(12));

                // Billing info is joined on the debtor id, so this column carries the debtor id,
                // not the customer id.
                long cbiID = rs.getLong(13);
                if(!rs.wasNull()){
                    cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(cbiID));
                    cust.getDebtor().getCustomerBillingInfo().setCreditLimit(rs.getDouble(14));
                    // Flag columns read with equals("Y") on the column value throw on NULL; the
                    // surrounding catch hands that to the exception handler and the rest of the
                    // mapping is skipped.
                    cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice( rs.getString(33).equals("Y") );
                    cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc( rs.getDouble(34));
                }
                else{
                    cust.getDebtor().setCustomerBillingInfo(null);
                }

                long id = rs.getLong(15);
                if(rs.wasNull()){
                    cust.getDebtor().setInvoiceAddress(null);
                }
                else{
                    cust.getDebtor().setInvoiceAddress(new Address(id));
                }

                id = rs.getLong(16);
                if(rs.wasNull()){
                    cust.setStates(null);
                }
                else{
                    cust.setStates(new States(id));
                }

                id = rs.getLong(17);
                if(rs.wasNull()){
                    cust.setCityTaxAuthority(null);
                }
                else{
                    cust.setCityTaxAuthority(new CityCounty(id));
                }

                id = rs.getLong(18);
                if(rs.wasNull()){
                    cust.setCountyTaxAuthority(null);
                }
                else{
                    cust.setCountyTaxAuthority(new CityCounty(id));
                }

                // The language is always created, even when the id column is NULL, in which case
                // getLong yields 0.
                Language lang = new Language(rs.getLong(19));

                genericLoad(lang);

                cust.setLanguage(lang);

                cust.setMinimumInvoiceAmount( rs.getDouble(20));
                cust.setTaxable( rs.getString(21).equals("Y"));
                cust.setCountry(new Country(rs.getLong(22)));

                // The visit address is always created and loaded even if its id is NULL, unlike
                // the invoice addresses.
                cust.setVisitAddress(new Address(rs.getLong(23)));

                // Column 24 is CUST.paymentmethod again, so this overwrites the value set from
                // column 4 with the same data.
                cust.setPaymentMethod( rs.getInt(24));

                // The billing info shares the debtor's invoice address object rather than getting
                // its own.
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                	cust.getDebtor().getCustomerBillingInfo().setInvoiceAddress(cust.getDebtor().getInvoiceAddress());

                cust.setLegalName( rs.getString(26));
                cust.getDebtor().setLegalName( rs.getString(27));

                id = rs.getLong(28);
                if(rs.wasNull()) cust.setInvoiceAddress(null);
                else cust.setInvoiceAddress( new Address(id));

                if(cust.getInvoiceAddress() != null) genericLoadInfo(cust.getInvoiceAddress());

                cust.setExtraname1(rs.getString(29));
                cust.setExtraname2(rs.getString(30));
                cust.getDebtor().setExtraname1(rs.getString(31));
                cust.getDebtor().setExtraname2(rs.getString(32));

                genericLoadInfo(cust.getVisitAddress());

                if(cust.getDebtor().getInvoiceAddress() != null)
                    genericLoadInfo(cust.getDebtor().getInvoiceAddress());

                // The customer invoice address was already loaded just above, so this second load
                // repeats the same work.
                if(cust.getInvoiceAddress() != null)
                    genericLoadInfo(cust.getInvoiceAddress());

                if (cust.getDebtor().getCustomerBillingInfo() != null) {
                    // Payment terms from column 35 are replaced below by column 57, which selects
                    // the same cbi.paymentterms_id, this time with net payment days added.
                    cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(35)));
                }

                cust.setPasserByCustomer( rs.getString(36).equals("Y"));
                cust.setInvoiceCopies(rs.getInt(37));
                cust.setActive(rs.getString(38).equals("Y"));

                // The cluster comes from an outer join, so NULL means the customer belongs to no
                // cluster; with several clusters, rownum = 1 keeps an arbitrary one.
                long clusterID = rs.getLong(39);
                if (!rs.wasNull()){
                    cust.setInvoiceCluster(new Cluster(clusterID));
                }
                cust.setWeeklyMinInvAmount(rs.getString(40).equals("Y"));
                cust.setGarmentInsurance(rs.getInt(41));

                cust.setRentPeriod(rs.getInt(42));
                cust.setPaymentType(rs.getInt(43));
                // The business unit is inner-joined on the default business unit id, so it exists
                // whenever a row is returned.
                cust.setDefaultBU(new BusinessUnit(rs.getLong(44)));
                cust.setRemark(rs.getString(45));
                cust.getDefaultBU().setCode(rs.getString(46));
                cust.getDefaultBU().setDescription(rs.getString(47));

                // The service team is outer-joined; code and description are only meaningful when
                // its id is not NULL.
                long servTeamID = rs.getLong(48);
                if (!rs.wasNull()){
                    cust.setServiceTeam(new ServiceTeam(servTeamID));
                    cust.getServiceTeam().setCode(rs.getString(49));
                    cust.getServiceTeam().setDescription(rs.getString(50));
                }

                cust.setSplitInvoices(rs.getInt(51));

                cust.getDebtor().setCountry(new Country(rs.getLong(52)));
                cust.getDebtor().getCountry().setCode(rs.getString(53));

                cust.getDebtor().setCurrency(new Currency(rs.getLong(54)));

                long payByCust_id = rs.getLong(55);
                if(!rs.wasNull() && cust.getDebtor().getCustomerBillingInfo() != null){
                    cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(payByCust_id));
                }
                cust.setChargeLossCharge( rs.getString(56).equals("Y"));

                // From column 57 on, positions are tracked with a running index so that skipped
                // groups (when no billing info row exists) still advance past their columns; any
                // column added or removed in the select list before this point shifts every read
                // below.
                int idx = 57;
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                {
                	cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                	cust.getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
                	cust.getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                	cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
                }
                else
                	idx += 4;

                long debtorclusterID = rs.getLong(idx++);
                if (!rs.wasNull())
                	cust.getDebtor().setInvoiceCluster(new Cluster(debtorclusterID));

                cust.getDebtor().setPaymentMethod(rs.getInt(idx++));
                cust.getDebtor().setPaymentType(rs.getInt(idx++));
                // Unlike the other billing-info groups, this branch has no else that advances idx,
                // so when billing info is null the next reads start two columns early, at
                // generatepayment rather than the statement comment.
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                {
                	cust.getDebtor().getCustomerBillingInfo().setGeneratePayment(rs.getInt(idx++));
                	// The profile number is stored encrypted and is decrypted while loading.
                	cust.getDebtor().getCustomerBillingInfo().setProfileNumber( ABSCripto.decryptPassword( rs.getString(idx++)));
                }

                // statement comment of the customer
                String comm = rs.getString(idx++);
                if (!rs.wasNull()){
                	CustomerBillingComment comments = new CustomerBillingComment();
                	comments.setDescription(comm);
                	cust.getDebtor().setStatementComment(comments);
                }

                //loading contact person
                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	ContactPerson cp = new ContactPerson(id);
                	cp.setName(rs.getString(idx++));
                	cp.setEMail(rs.getString(idx++));
                	cp.setPhone(rs.getString(idx++));
                	// This dereferences the billing info without a null check, so a contact person
                	// row combined with a missing billing info row raises a NullPointerException
                	// that ends up in the exception handler.
                	cust.getDebtor().getCustomerBillingInfo().setContactPerson(cp);
                }else{
                	// Skip name, email and phone so the debtor email column is read at the right
                	// position when no invoice contact person exists.
                	idx++;
                	idx++;
                	idx++;
                }

                cust.getDebtor().setEMail(rs.getString(idx++));
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                {
                	cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByEmail("Y".equalsIgnoreCase(rs.getString(idx++)));
                	cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByFax("Y".equalsIgnoreCase(rs.getString(idx++)));
                }
                else
                {
                	idx++;
                	idx++;
                }
                cust.getDebtor().setContractUsage(rs.getInt(idx++));
                cust.setPoRequired(rs.getInt(idx++));
                cust.setSubcontractor(rs.getInt(idx++));
                // Column CUST.INVOICECURRENCY_ID; a value of 0 (which getLong also returns for SQL
                // NULL) or no invoice-currency support leaves the invoice currency null.
                long invoiceCurrencyID = rs.getLong(idx++);
                if (hasInvoiceCurrency() && invoiceCurrencyID > 0)
                {
                	cust.setInvoiceCurrency(new Currency(invoiceCurrencyID));
                	genericLoadInfo(cust.getInvoiceCurrency());
                }
                else
                	cust.setInvoiceCurrency(null);
                // This column is the plant's default currency when hasInvoiceCurrency() is true,
                // otherwise the constant 1 placed by the query; with the constant, the plant
                // currency is left untouched rather than set.
                invoiceCurrencyID = rs.getLong(idx++);
                if (rs.wasNull())
                	cust.setPlantCurrency(null);
                else if (hasInvoiceCurrency())
                {
                	cust.setPlantCurrency(new Currency(invoiceCurrencyID));
                	genericLoadInfo(cust.getPlantCurrency());
                }
                cust.getCurrency().setRoundingMethod(rs.getInt(idx++));
            }
        }
        catch(Exception e){
            // Exceptions are passed to the handler instead of being thrown here, so a failure part
            // way leaves the customer partially filled.
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadDebtorInfoForInvoice(Debtor debtor) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            String sqlStatement =
                "select CBI.CONSOLIDATEDINVOICE from CUSTOMERBILLINGINFO CBI where CBI.CUSTOMER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, debtor.getID());

            rs = stmt.executeQuery();

            // Without a billing info row the debtor's existing billing info is kept unchanged.
            if(!rs.next()){
                //--- nothing to do
            }
            else{

                // Billing info is keyed by the debtor's own id.
                debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
                debtor.getCustomerBillingInfo().setConsolidatedInvoice( rs.getString(1).equals("Y"));
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads only the taxable flag and country; an unknown customer leaves the object unchanged.
     */
    public void loadCustomerInfoForCappedInvoice(Customer cust) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement =
                "select cust.taxable, cust.country_id\n" +
                "from customer cust\n" +
                "where cust.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());

            rs = stmt.executeQuery();

            if (rs.next()){
                // "Y".equals tolerates a NULL taxable flag, reading it as not taxable.
                cust.setTaxable("Y".equals(rs.getString(1)));
                cust.setCountry( new Country( rs.getLong(2) ) );
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Currency getCustomerCurrency(long customer_id) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement =
                "select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);

            rs = stmt.executeQuery();

            // An unknown customer throws here, but the catch hands it to the handler and the
            // method returns null if the handler does not rethrow.
            if(!rs.next()){
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            else{

                Currency currency = new Currency(rs.getLong(1));
                genericLoadInfo(currency);

                return currency;
            }

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getCustomerCurrencyByWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns -1 when the wearer employment has no matching customer.
        long currencyID = -1;

        try{
            String sqlStatement =
                    "select C.CURRENCY_ID " +
                    "  from CUSTOMER C " +
                    "  join WEARER W " +
                    "    on W.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "  join WEAREREMPLOYMENT WE " +
                    "    on WE.WEARER_ID = W.WEARER_ID " +
                    " where WE.WEAREREMPLOYMENT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);

            rs = stmt.executeQuery();

            if(rs.next()){
                currencyID = rs.getLong(1);
            }

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }

        return currencyID;
    }

    @Override
    public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customer_id, long bu_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        try{
            sqlStatement =
                "select 1 from customeractivities ca where ca.customer_id = ? and  ca.internalprocessingbu_id = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);
            stmt.setLong(2, bu_id);

            rs = stmt.executeQuery();

            // True as soon as any activity links this customer to the business unit.
            if(!rs.next())
                return false;
            return true;
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally{
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public boolean existsCustomersForDebtor(long debtor_id,
                                                  boolean onlyActiveDeliveryCust,
                                                  Date dateInactive) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        try{
            sqlStatement =
                "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> DEBTOR_ID AND DEBTOR_ID = ? " ;

            if(onlyActiveDeliveryCust){
                if(dateInactive != null){
                    // With a date, only customers active and becoming inactive after that date
                    // count; the bound parameter at position 2 exists only in this branch.
                    sqlStatement += " AND ( (ACTIVE = 'Y') AND (DATEINACTIVE > ?)) ";
                }
                else{
                  sqlStatement += " AND (ACTIVE = 'Y') ";
                }
              
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, debtor_id);
            if(onlyActiveDeliveryCust){
                if(dateInactive != null){
                    stmt.setDate(2, dateInactive);
                }
            }
            rs = stmt.executeQuery();

            if(!rs.next())
                return false;
            return true;
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateCustomerRelated(long customer_id, int value) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try{

            sqlStatement = "update customer set customerrelated = ? where customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, customer_id);
            // Runs within the shared transaction connection; an id matching no row updates nothing
            // without error.
            stmt.execute();

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getCustomerRelatedValue(long id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement = "select CUSTOMERRELATED from CUSTOMER where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            if(!rs.next()){
                // A missing customer is routed to the handler, and 0 is returned if it does not
                // rethrow, which is indistinguishable from a stored value of 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            else{

               return rs.getInt(1);
            }

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return 0;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    /*
       Get the contractUsage value for a given customer.
     */
     @Override
     public int getCustomerContractType(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                       "select c.contractusage from customer c where c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().
                        getString("No_data_found"));
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);         
        }
    }

    @Override
    public ArrayList getAllDebtors() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement =
                    "select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = DEBTOR_ID order by CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            while (rs.next()) {
                Debtor debt =
                    new Debtor(rs.getLong(1));
                result.add(debt);
            }
            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);         
        }
    }

    @Override
    public ArrayList<Customer> getAllPayByCustomers(long plantID,
                                                    int documentType,
                                                    boolean directInvoice,
                                                    boolean sendEmail) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            // Parameter order is fixed: paybycustomer, the two sendinvoiceby values, the plant for
            // the exists subquery, then documenttype, status code, email/fax status, status type
            // and the plant again. The text appended below must keep exactly nine placeholders in
            // this order.
            sqlStatement =
                "select c.customer_id, c.customernumber, c.name, bu.businessunit_id, p.plant_id, p.name, p.code\n" +
                "  from customerbillinginfo cbi, customer c, businessunit bu, plant p\n" +
                " where cbi.customer_id = c.customer_id\n" +
                "   and c.defaultbusinessunit_id = bu.businessunit_id\n" +
                "   and bu.plant_id = p.plant_id \n" +
                "   and cbi.paybycustomer = ?\n" +
                "   and cbi.sendinvoiceby in (?, ?)\n" +
                "   and exists\n" +
                " (select 1 from invoiceheader i\n" +
                " where i.billtocustomer_link_id = cbi.customer_id\n" +
                " and i.invoicebusinessunit_id in ( \n" +
                "           select bu.businessunit_id \n" +
                "             from businessunit bu\n" +
                "             where bu.plant_id = ? \n" +
                "     )) \n" +
                "   and not exists\n" +
                " (select 1\n" +
                "  from invoiceheader i, status s \n" +
                " where i.billtocustomer_link_id = cbi.customer_id \n" +
                " and i.status_id = s.status_id \n" +
                 "  and i.documenttype = ? \n" +  // 1 - Invoice, 2 = Statement
                "  and s.code = ? \n ";
                // Only one of the email or fax status columns is compared, so the same
                // ninth-from-last slot (parameter 7) serves both channels.
                sqlStatement +=
                        sendEmail ? " and i.emailstatus = ? " : " and i.faxstatus = ? ";
            // documentType 1 is an invoice. A direct invoice is one with invoicefrequency_id 0, so
            // the direct and periodic runs never pick the same invoice header.
            if (documentType == 1) {
                if (directInvoice) { // direct invoice
                    sqlStatement +=
                            sendEmail ? " and cbi.senddirectinvoicebyemail = 'Y' \n " :
                            " and cbi.senddirectinvoicebyfax = 'Y' \n ";
                    sqlStatement += " and i.invoicefrequency_id = 0 \n";
                } else {
                    sqlStatement +=
                            sendEmail ? " and cbi.sendinvoicebyemail = 'Y' \n " :
                            " and cbi.sendinvoicebyfax = 'Y' \n ";
                    sqlStatement +=
                            " and i.invoicefrequency_id <> 0\n ";
                }
            }
            // documentType 2 is a statement; it checks only the statement send flag, with no
            // frequency filter. Any other value adds no flag condition at all.
            if (documentType == 2)
                sqlStatement +=
                        sendEmail ? " and cbi.sendstatementbyemail = 'Y' \n " :
                        " and cbi.sendstatementbyfax = 'Y' \n ";
            // This closes the not exists subquery. A customer is returned only if it has no
            // invoice header of this type at the plant that still carries the matching email or
            // fax status.
            sqlStatement +=
                    " and s.statustype=?\n" +
                    "  and i.invoicebusinessunit_id in ( \n" +
                    "           select bu.businessunit_id \n" +
                    "             from businessunit bu\n" +
                    "             where bu.plant_id = ? \n" +
                    "     )) \n" +
                    "order by c.defaultbusinessunit_id" ;
            stmt = con.prepareStatement(sqlStatement);
            // The sendinvoiceby filter accepts values 1 and 2, and paybycustomer must be 1.
            stmt.setLong(1, 1L);
            stmt.setLong(2, 1L);
            stmt.setLong(3, 2L);
            stmt.setLong(4, plantID);
            stmt.setInt(5, documentType);
            stmt.setString(6, "2");
            stmt.setInt(7, 1);
            // The status code follows the document type: "IN" for invoices, anything else is
            // treated as a statement ("ST").
            stmt.setString(8, (documentType == 1) ? "IN" : "ST");
            stmt.setLong(9, plantID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust =
                    new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(4)));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(5)));
                cust.getDefaultBU().getPlant().setName(rs.getString(6));
                cust.getDefaultBU().getPlant().setCode(rs.getString(7));
                result.add(cust);
            }
            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);         
        }
    }
   
    @Override
    public Address getVisitAddress(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement =
                "select a.visitaddress_id,b.street,b.zipcode,b.city, b.street2" +
                " from customer a, address b where a.customer_id = ? and a.visitaddress_id = b.address_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            Address address = new Address(rs.getLong(1));
            address.setStreet(rs.getString(2));
            address.setZipCodeNotNull(rs.getString(3));
            address.setCity(rs.getString(4));
            address.setStreet2(rs.getString(5));
            return address;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);         
        }

    }

    @Override
    public ArrayList getCustomersToPrintOrderForm(RouteControl rc) throws ServerArchipelException {
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList al = null;
         try {
            Connection con = Transaction.getConnection();
            // The first branch takes a customer's stops with a delivery point only when none of
            // its stops on this route control lacks one. The second branch takes the stops without
            // a delivery point. This keeps the two kinds from being mixed for one customer. The
            // union also removes duplicate rows across the branches.
            String sqlStatement = "select * from " +
                    "(select distinct a.customer_id, " +
                    "               b.stopnumber, " +
                    "               b.routestop_id, " +
                    "               b.deliverypoint_id, " +
                    "               r.routenumber || ' ' || r.description " +
                    " from customer a, stop b, communicationmethod c, routestop rs, route r"+
                    " where a.customer_id = b.customer_link_id "+
                    "  and a.communicationmethod_id = c.communicationmethod_id "+
                    "  and c.code = 'ORDER' "+
                    "  and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id "+
                    "  and b.status in (0,3)  "+
                    "  and b.deliverypoint_id is not null and not exists (select "+
                    "                b1.deliverypoint_id "+
                    " from stop b1, routestop rs1 where a.customer_id = b1.customer_link_id "+
                    "  and b1.routecontrol_id = ? and b1.routestop_id = rs1.routestop_id "+
                    "  and b1.deliverypoint_id is null)"+
                    " union "+
                    "select distinct a.customer_id, "+
                    "               b.stopnumber, "+
                    "               b.routestop_id, "+
                    "               b.deliverypoint_id, "+
                    "               r.routenumber || ' ' || r.description " +
                    " from customer a, stop b, communicationmethod c, routestop rs, route r"+
                    " where a.customer_id = b.customer_link_id "+
                    "  and a.communicationmethod_id = c.communicationmethod_id "+
                    "  and c.code = 'ORDER' "+
                    "  and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id "+
                    "  and b.status in (0,3)  "+
                    "  and b.deliverypoint_id is null) order by 2" ;

            // printOrderForm 1 sorts by stop number ascending; any other value sorts descending.
            // The keyword is appended after "order by 2", so it must stay the last text in the
            // statement.
            if (rc.getRoute().getPrintOrderForm() == 1)
                sqlStatement += " asc";
             else
                sqlStatement += " desc";

            stmt = con.prepareStatement(sqlStatement);
            // All three placeholders are the same route control ID, one for each branch and one
            // for the not exists subquery.
            stmt.setLong(1, rc.getID());
            stmt.setLong(2, rc.getID());
            stmt.setLong(3, rc.getID());

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows as rows are read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Customer c = new Customer(rs.getLong(1));
                long id = rs.getLong(3);
                // The columns are numeric and can be null, so wasNull is checked after getLong,
                // which reads a null as 0. Both cases end up storing 0, so a real 0 cannot be told
                // apart from null.
                if (!rs.wasNull()) {
                    c.setTdcCode(id);
                } else
                    c.setTdcCode(0L);
                id = rs.getLong(4);
                if (!rs.wasNull()) {
                     c.setIlnNumber(id);
                } else
                    c.setIlnNumber(0L);
                // This column holds the route number and description joined with a space.
                c.setExtraname1(rs.getString(5));
                al.add(c);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);         
        }
        // On failure the handler is called and the result is still returned; it is null if the
        // failure came before the list was created.
        return al;
    }

    @Override
    public boolean isCustomerCommMethodOrder(ArrayList customerIDs) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (customerIDs == null || customerIDs.size() == 0)
            return false;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                "select c.customer_id" +
                " from customer c, communicationmethod cm" +
                " where c.communicationmethod_id = cm.communicationmethod_id " +
                "      and cm.code = 'ORDER' " +
                "      and (  ";

            StringBuilder builder = new StringBuilder();
            ABSUtil.concatenateStringsToStringBuilder(builder,
                                                      sqlStatement);

            // One "c.customer_id = ?" term is added per ID, joined by OR. A large list gives a
            // long statement with as many bind parameters.
            for (int k = 0; k < customerIDs.size(); k++) {
                ABSUtil.concatenateStringsToStringBuilder(builder,
                                                          " (c.customer_id = ? ) ");
                if (k < customerIDs.size() - 1)
                    ABSUtil.concatenateStringsToStringBuilder(builder,
                                                              " OR ");

            }
            ABSUtil.concatenateStringsToStringBuilder(builder,
                                                      "          ) ");
            sqlStatement = builder.toString();

            stmt = con.prepareStatement(sqlStatement);
            for (int k = 0; k < customerIDs.size(); k++) {
                long custID = (Long)customerIDs.get(k);
                stmt.setLong(k + 1, custID);
            }

            rs = stmt.executeQuery();
            if (rs.next()) { // there is at least one record returned by the query.
                return true;
            }
            return false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);         
        }

    }

    @Override
    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Conditions handled here with hand-written SQL are removed from sc before
            // getSQLWhere, so they are not rendered twice. The garment dispenser condition is the
            // exception: it stays in sc and is bound by doBindVariables.
            SelectionCriteria.ConditionObject co =
                sc.getConditionForField("DPbusinessunit_id");
            // -1 marks "no business unit filter", so a real ID of -1 would skip binding its two
            // parameters.
            long filterForBUID = -1;
            String sqlFilters = "";
            if (co != null) {

                sqlFilters =
                        " (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.CUSTOMER_ID " +
                        "IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES " +
                        "CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) ";
                filterForBUID = (Long)co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterForDebtorsOnly");
            String sqlFilterForDebtors = "";
            if (co != null) {
                sqlFilterForDebtors =
                        " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("usesgarmentdispenser");
            String sqlCustomerGD = "";
            if (co != null) {
                // the condition stays in sc and is part of the generated where clause
                sqlCustomerGD =
                        " AND CUSTOMER.CUSTOMER_ID = CGD.CUSTOMER_ID ";
            }

            co = sc.getConditionForField("CustomerRole");
            String sqlCustomerRole = "";
            if (co != null) {
                sqlCustomerRole = 
                        " AND CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID  AND CBI.CUSTOMERROLE = ?" + 
                        " AND  CUSTOMER.ACTIVE = ?";
                sc.removeCondition(co);
            }

            String sqlWhere = getSQLWhere(sc);

            // "0 = 0" lets every following fragment start with AND. Extra tables are joined only
            // when their fragment is present, so a missing join condition never produces a cross
            // product.
            String sqlStatement =
                "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, " +
                " CUSTOMER.NAME " + (!sqlCustomerGD.isEmpty() ? " , CGD.INTERFACE " : "") + 
                "from CUSTOMER" + (!sqlCustomerRole.isEmpty() ? " , CustomerBillingInfo cbi " : "") + 
                (!sqlCustomerGD.isEmpty() ? " ,CUSTOMERGARMENTDISPENSER CGD " : "") + 
                "  WHERE  0 = 0 " + sqlFilterForDebtors + " " + sqlCustomerRole + " " + sqlCustomerGD;

            if (!sqlFilters.trim().equals("")) {

                sqlStatement =
                        sqlStatement.concat(" AND " + sqlFilters);
            }
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStatement =
                    sqlStatement.concat(" ORDER BY CUSTOMER.CUSTOMERNUMBER");
            stmt = con.prepareStatement(sqlStatement);
            // Binding order must match the textual order of the fragments. The customer-role
            // fragment comes before the business unit filter in the text, yet the business unit
            // IDs are bound first, so combining both filters misaligns parameters 1–4.
            int i = 1;
            if (filterForBUID != -1) {
                stmt.setLong(i++, filterForBUID);

                stmt.setLong(i++, filterForBUID);
            }
            if(!sqlCustomerRole.isEmpty()){
                // Customer role 1 and active 'Y' are fixed for the role filter; the role
                // condition's own value is not used.
                stmt.setInt(i++, 1);

                stmt.setString(i++, "Y");
            }
            if (sqlWhere != null)
                doBindVariables(i, stmt, sc);

            rs = stmt.executeQuery();
            dataArray = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Customer customer = new Customer();
                customer.setID(rs.getLong(1));
                customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
                if (!sqlCustomerGD.isEmpty())
                    customer.setGarmentBatchSorting(rs.getInt(4));
                dataArray.add(customer);
            }

        } catch (IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);         
        }

        return dataArray;
    }

    @Override
    public int getNrActiveDepartments(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select count(*) from DEPARTMENT where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            // count(*) always returns one row, so this branch is a guard only.
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().
                        getString("No_data_found"));
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);         
        }

    }

    /**
     * This updates every active department of the customer at once. The flag is stored as 'Y' or
     * 'N', along with the current user and timestamp.
     */
    public void updateStandardPackAmount(long customerID,
                                         boolean value) throws ServerArchipelException {                            
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is taken before the update, so all rows changed by this statement get the
        // same value.
        java.sql.Timestamp timestamp =
            new Timestamp(System.currentTimeMillis()); //get current system timestamp

        try {
            String sqlStatement = "update DEPARTMENT set STANDARDPACKAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, value ? "Y" : "N");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);         
        }
    }
    
    @Override
    public void updateUsesBundles(long customerID, boolean value) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.Timestamp timestamp =
            new Timestamp(System.currentTimeMillis()); //get current system timestamp

        try {
            // The flag is stored as 'Y' or 'N' together with the current user and timestamp. An
            // unknown customer ID updates no rows and gives no error.
            String sqlStatement = "update CUSTOMER set USESBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, value ? "Y" : "N");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);         
        }
    }

	/**
	 * Copies the customer's deliveryDays of one day to another day. A deliveryDay is only copied when the target day has none for the same
	 * type of merchandise. A 'B' on the from day turns the target's deliveryType into 'B', a 'D' on the from day turns a target 'P' into 'D'.
	 * The department deliveryDays are copied along.
	 * 
	 * @param customerID
	 * @param fromDayID
	 * @param toDayID
	 * @throws ServerArchipelException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void copyDeliveryDay(final long customerID, final long fromDayID, final long toDayID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			final ArrayList days = this.getAllDeliveryDays(customerID, LINEN_TYPE);
			// The day list is read before any insert below, so dayExists reflects whether the
			// target day was already among the customer's days before the copy started.
			final boolean dayExists = days.contains(new Day(toDayID));

			// Only merchandise types that the target day lacks are inserted, so a second run with
			// the same days inserts nothing new. The new rows get the target day, the current
			// system user and one shared timestamp.
			String sqlStatement = "insert into CUSTOMERDELIVERYDAY(CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select CUSTOMER_ID, ?, DELIVERYTYPE, TYPEOFMERCHADISE, ?, ?"
					+ " from CUSTOMERDELIVERYDAY CDD1"
					+ " where CDD1.CUSTOMER_ID = ? and CDD1.DAY_ID = ? and not exists (select 1 from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CDD1.CUSTOMER_ID and CDD2.DAY_ID = ? and CDD2.TYPEOFMERCHADISE = CDD1.TYPEOFMERCHADISE)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, this.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.setLong(5, fromDayID);
			stmt.setLong(6, toDayID);
			stmt.executeUpdate();
			stmt.close();

			// This runs after the insert, and the inserted rows already carry the from day's
			// delivery type, so in effect it changes target rows that existed before the copy. A
			// 'B' on the from day wins over any other type for the same merchandise.
			sqlStatement = "update CUSTOMERDELIVERYDAY"
					+ " set DELIVERYTYPE = 'B' where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE != 'B' "
					+ "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? and CDD2.DELIVERYTYPE = 'B' and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Only a 'P' is raised to 'D', so a target row that is already 'B' keeps its 'B'.
			// Running this after the 'B' update means a row that became 'B' above is no longer 'P'
			// and is left alone.
			sqlStatement = "update CUSTOMERDELIVERYDAY "
					+ " set DELIVERYTYPE = 'D' where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = 'P' "
					+ "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? and CDD2.DELIVERYTYPE = 'D' and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// This removes the customer's department rows on the target day for departments that
			// have no row on the from day. It limits itself to departments of this customer,
			// because DELIVERYDAY has no customer column.
			sqlStatement = "delete from DELIVERYDAY where DAY_ID = ? and exists "
					+ "(select 1 from DEPARTMENT where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "and DEPARTMENT.CUSTOMER_ID = ?) "
					+ "and not exists (select 1 from DELIVERYDAY DD1 where DD1.DEPARTMENT_ID = DELIVERYDAY.DEPARTMENT_ID and DD1.DAY_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Department days are copied only when the target day was not a delivery day of the
			// customer before the copy. Otherwise the departments keep what they had on the target
			// day, minus what was deleted above.
			if (!dayExists) {
				// The not exists guard keeps a department from getting a second row for the target
				// day.
				sqlStatement = "insert into DELIVERYDAY(DAY_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP)"
						+ " select ?, DEPARTMENT_ID, ?, ?"
						+ " from DELIVERYDAY DD1"
						+ " where DD1.DAY_ID = ?"
						+ " and not exists (select 1 from DELIVERYDAY DD2 where DD2.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DD2.DAY_ID = ?) "
						+ "and exists (select 1 from DEPARTMENT where DEPARTMENT.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ?)";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, toDayID);
				stmt.setLong(2, this.getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, fromDayID);
				stmt.setLong(5, toDayID);
				stmt.setLong(6, customerID);
				stmt.executeUpdate();
			}
		} catch (final Exception e) {
			// Failures go to the handler, and the statements are closed in finally whatever
			// happens. Nothing here commits or rolls back; that is left to the transaction that
			// owns the connection.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Deletes the customer's deliveryDays and the department deliveryDays of the given day.
	 * 
	 * @param customerID
	 * @param fromDayID
	 * @throws ServerArchipelException
	 */
	@Override
	public void deleteDeliveryDay(final long customerID, final long fromDayID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The customer rows are removed first, then the rows of the customer's departments,
			// which are found through DEPARTMENT.
			String sqlStatement = "delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			sqlStatement = "delete from DELIVERYDAY where DAY_ID = ? and exists "
					+ "(select 1 from DEPARTMENT where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "and DEPARTMENT.CUSTOMER_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, fromDayID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Selects the customers for which an order form is to be printed. Selection type 1 selects on driving day and communication method,
	 * type 2 also on depot, route number and plant, type 3 on customer number and communication method of the active customers.
	 * 
	 * @param deliveryDate
	 * @param selectionType
	 * @param minDepotCode
	 * @param maxDepotCode
	 * @param minRouteNr
	 * @param maxRouteNr
	 * @param minCustomerNr
	 * @param maxCustomerNr
	 * @param minCommMeth
	 * @param maxCommMeth
	 * @param languageID
	 * @param plantID
	 * @return the selected customers
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCustomersToPrintOrderForm(final Date deliveryDate, final int selectionType, final String minDepotCode, final String maxDepotCode,
			final long minRouteNr, final long maxRouteNr, final long minCustomerNr, final long maxCustomerNr, final String minCommMeth, final String maxCommMeth,
			final long languageID, final long plantID) throws ServerArchipelException {

		final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// This is the weekday number of the delivery date as the application counts it. It is
			// matched against day.daynumber in selections 1 and 2.
			final int dayNr = ABSUtil.getABSDayOfWeek(deliveryDate);
			final Connection con = Transaction.getConnection();

			/**
			 * Selections 1 and 2 union the route stops with a deliverypoint, for customers that have no stop without a deliverypoint on the same
			 * route, and the route stops without a deliverypoint.
			 */
			String sqlStatement = "";
			switch (selectionType) {
			case 1:
				sqlStatement = new StringBuilder(
						"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id,"
								+ "  r.routenumber || ' ' || r.description "
								+ " from route r, routestop rs, customer c, day dy, communicationmethod cm "
								+ "where  "
								+ "      dy.daynumber = ? and  "
								+ "      r.drivingday_id = dy.day_id "
								+ "      and rs.route_id = r.route_id "
								+ "      and rs.customer_id = c.customer_id "
								+ "      and cm.communicationmethod_id = c.communicationmethod_id "
								+ "      and cm.code >= ? and cm.code <= ? "
								+ "      and rs.deliverypoint_id is not null "
								+ "and not exists (select rs1.deliverypoint_id "
								+ " from routestop rs1 where c.customer_id = rs1.customer_id "
								+ "  and rs1.route_id = r.route_id "
								+ "  and rs1.deliverypoint_id is null) ").append(
										languageID != -1 ? " and c.language_id = ? " : "").append("union ").append(
												"select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id ")
												.append(" ,  r.routenumber || ' ' || r.description ")
												.append("from route r, routestop rs, customer c, day dy, communicationmethod cm ").append("where  ")
												.append("      dy.daynumber = ? and  ").append("      r.drivingday_id = dy.day_id ")
												.append("      and rs.route_id = r.route_id ")
												.append("      and rs.customer_id = c.customer_id ")
												.append("      and cm.communicationmethod_id = c.communicationmethod_id ")
												.append("      and cm.code >= ? and cm.code <= ? ")
												.append("      and rs.deliverypoint_id is null ").append(languageID != -1 ? " and c.language_id = ? " : "").append(")")
						.toString();
				break;
			case 2:
				sqlStatement = new StringBuilder(
						"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id"
								+ " ,  r.routenumber || ' ' || r.description "
								+ "from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm where "
								+ "       d.code >= ? and d.code <= ? "
								+ "       and dy.daynumber = ? "
								+ "       and r.depot_id = d.depot_id "
								+ "      and r.drivingday_id = dy.day_id "
								+ "      and rs.route_id = r.route_id "
								+ "      and rs.customer_id = c.customer_id "
								+ "      and cm.communicationmethod_id = c.communicationmethod_id "
								+ "      and cm.code >= ? and cm.code <= ? "
								+ "      and r.routenumber >= ? and r.routenumber <= ? "
								+ "      and rs.deliverypoint_id is not null "
								+ "and not exists (select rs1.deliverypoint_id "
								+ " from routestop rs1 where c.customer_id = rs1.customer_id "
								+ "  and rs1.route_id = r.route_id "
								+ "  and rs1.deliverypoint_id is null) ").append(languageID != -1 ? " and c.language_id = ? " : "").append("    and d.plant_id=? ")
												   .append("union ")
												   .append(
														   "select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id")
														   .append(" ,  r.routenumber || ' ' || r.description ")
														   .append("from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm ")
														   .append("where  ")
														   .append("      d.code >= ? and d.code <= ?  ")
														   .append("      and dy.daynumber = ?  ")
														   .append("      and r.depot_id = d.depot_id ")
														   .append("      and r.drivingday_id = dy.day_id ")
														   .append("      and rs.route_id = r.route_id ")
														   .append("      and rs.customer_id = c.customer_id ")
														   .append("      and cm.communicationmethod_id = c.communicationmethod_id ")
														   .append("      and cm.code >= ? and cm.code <= ? ")
														   .append("      and r.routenumber >= ? and r.routenumber <= ? ")
														   .append("      and rs.deliverypoint_id is null ").append(languageID != -1 ? " and c.language_id = ?" : "")
														   .append("      and d.plant_id=? ")
														   .append(")").toString();
				break;
			case 3:
				sqlStatement = new StringBuilder(
						"select c.customer_id, c.customernumber from customer c, communicationmethod cm where c.customernumber >= ? and c.customernumber <= ? and "
								+ "      cm.code >= ? and cm.code <= ? and "
								+ "      cm.communicationmethod_id = c.communicationmethod_id and "
								+ "      c.active = 'Y' and ? between c.dateactive and c.dateinactive ").append(
										languageID != -1 ? " and c.language_id = ? " : "").toString();
				break;
			default:
				// no selection
			}
			/**
			 * Selections 1 and 2 are sorted on route number and stop number, selection 3 on customer number.
			 */
			if (selectionType == 1 || selectionType == 2) {
				// ORDER BY uses column positions. Position 3 is routenumber and position 4 is
				// stopnumber in both halves of the union, so the select lists must keep this
				// column order.
				sqlStatement = new StringBuilder(sqlStatement).append(" ORDER BY 3, 4 ").toString();
			}
			if (selectionType == 3) {
				sqlStatement = new StringBuilder(sqlStatement).append(" ORDER BY c.customernumber ").toString();
			}
			stmt = con.prepareStatement(sqlStatement);
			// The placeholders are bound in the order they appear in the SQL text. The language
			// placeholder exists only when languageID is not -1, so every bind after it shifts by
			// one in that case. In selection 2 the plant is bound last in each half, after the
			// language.
			int idx = 1;

			switch (selectionType) {
			case 1:
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				break;
			case 2:
				stmt.setString(idx++, minDepotCode);
				stmt.setString(idx++, maxDepotCode);
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				stmt.setLong(idx++, minRouteNr);
				stmt.setLong(idx++, maxRouteNr);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				stmt.setLong(idx++, plantID);

				stmt.setString(idx++, minDepotCode);
				stmt.setString(idx++, maxDepotCode);
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				stmt.setLong(idx++, minRouteNr);
				stmt.setLong(idx++, maxRouteNr);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				stmt.setLong(idx++, plantID);
				break;
			case 3:
				stmt.setLong(idx++, minCustomerNr);
				stmt.setLong(idx++, maxCustomerNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				// Activity is checked against today's date, not the delivery date, so a customer
				// who becomes active after today is not selected even for a later delivery date.
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
				if (languageID != -1) {
					stmt.setLong(idx, languageID);
				}
				idx++;
				break;
			default:
				// no selection
			}
			rs = stmt.executeQuery();

			long idrsID;
			Customer c;
			// The fetch size is only used as the starting capacity of the list. It does not limit
			// how many rows are read.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// In selections 1 and 2 the same customer can come back once per route stop, and
				// each visited row is added, so the list can hold one Customer per stop.
				c = new Customer(rs.getLong(1));
				/*
				 * Selections 1 or 2 reveal customers linked to a route
				 */
				if (selectionType != 3) {
					/*
					 * These customers must be contained on the visitdays of the selected deliverytype- and week and will not be printed it they aren't. If the customer for
					 * some reason is off duty, but needs an orderform, that customer can be found in selection type 3, manually.
					 */
					if (deliverySchemeProcedures.isCustomerVisited(deliveryDate, c.getID(), false, true)) {
						// The Customer fields are reused to carry route data: tdcCode holds
						// routestop_id, ilnNumber holds deliverypoint_id, contractWeeksLeft holds
						// route_id and extraname1 holds the route number plus description. A SQL
						// NULL is stored as 0 here.
						idrsID = rs.getLong(5);
						if (!rs.wasNull()) {
							c.setTdcCode(idrsID);
						} else {
							c.setTdcCode(0L);
						}
						idrsID = rs.getLong(6);
						if (!rs.wasNull()) {
							c.setIlnNumber(idrsID);
						} else {
							c.setIlnNumber(0L);
						}
						idrsID = rs.getLong(7);
						if (!rs.wasNull()) {
							c.setContractWeeksLeft(idrsID);
						} else {
							c.setContractWeeksLeft(0L);
						}
						c.setExtraname1(rs.getString(8));
						al.add(c);
					}
				}
				// Selection 3 adds each customer once, as judged by Customer's equals. Rows that
				// are already in the list are skipped.
				if (selectionType == 3 && !al.contains(c)) {
					al.add(c);
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/*
	 * Add actions which are to be performed after a po is removed from the database
	 */
	@Override
	protected void actionsAfterRemovePO(final long id) throws ServerArchipelException {
		// The id is placed in the session by actionsBeforeRemovePO. It is cleared after use so
		// that a later removal does not delete the same address again.
		if (getSessionVariable("visitAddressID", null) != null) {
			this.removeAddress((Long) getSessionVariable("visitAddressID", null));
			setSessionVariable("visitAddressID", null);
		}
	}

	/*
	 * Add actions which are to be performed before a po is removed from the database
	 */

	@Override
	protected void actionsBeforeRemovePO(final long id) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Before the customer is removed, every link row that points at it or at its
			// departments is detached by setting the reference to null. The link rows themselves
			// stay.
			String sqlStatement = "UPDATE distributionpoint_link SET distributionpoint_id = null "
					+ "WHERE department_link_id IN       " + " (select department_link_id from department_link a, customer_link b " + "			where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
			// The distribution point links are cleared before the department links, because their
			// subselect finds its rows through department_link and customer_link, which are
			// updated next.
			sqlStatement = "UPDATE department_link SET department_id = null "
					+ "WHERE department_link_id IN      " + " (select department_link_id from department_link a, customer_link b " + "			where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
			// customer_link must be detached after the two statements above, because their
			// subselects find the rows through customer_link.customer_id.
			sqlStatement = "update customer_link set customer_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			sqlStatement = "update costcenter_link set costcenter_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			sqlStatement = "update deliverypoint_link set deliverypoint_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			/*
			 * The visit address is saved to the session first; after the po is removed, it is deleted in actionsAfterRemovePO.
			 */
			setSessionVariable("visitAddressID", null);
			// The address can only be deleted after the customer row is gone, which is why only
			// its id is kept here.
			sqlStatement = "select visitaddress_id from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				setSessionVariable("visitAddressID", rs.getLong(1));
			}
			stmt.close();
			rs.close();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private void removeAddress(final long addressID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		try {
			sqlStatement = "delete from address where address_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, addressID);
			stmt.executeUpdate();
			stmt.close();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
	}

	private boolean existsCustomerLockerManagement(final long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMERLOCKERMANAGEMENT WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// This returns true when at least one row exists. It also returns false when the query
			// fails, after the handler has run.
			if (!rs.next()) {
				/*
				 * No locker management exists
				 */
				return false;
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;

	}

	@Override
	public long getBulkDeliveryDepartment(final long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// When several departments are marked for bulk deliveries, whichever row the database
			// returns first is used. The result is -1 when there is none or when the query fails.
			sqlStatement = "SELECT D.DEPARTMENT_ID FROM DEPARTMENT D WHERE D.BULKDELIVERIESDEPT = 'Y' AND D.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				/*
				 * There is no bulk deliveries department
				 */
				return -1;
			} else {
				return rs.getLong(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Sets BULKDELIVERIESDEPT to 'N' for all departments of the given customer.
	 * @throws ServerArchipelException
	 */
	private void updateDepartmentsForBulkDelivery(final long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// This clears the bulk flag on all of the customer's departments, so a department can
			// then be marked again without two of them holding 'Y'.
			sqlStatement = "UPDATE DEPARTMENT SET DEPARTMENT.BULKDELIVERIESDEPT = 'N' WHERE DEPARTMENT.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.executeUpdate();
			stmt.close();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

  @Override
  public boolean isCustomerActive(long customerID, Date date)
      throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      // A row exists only when the customer is marked 'Y' and the date lies within
      // DATEACTIVE..DATEINACTIVE, both inclusive. The same date is bound to both bounds.
      sqlStatement = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE "
          + "FROM CUSTOMER C "
          + "WHERE C.CUSTOMER_ID = ? "
          + "      AND C.ACTIVE = 'Y' "
          + "      AND C.DATEACTIVE <= ? "
          + "      AND C.DATEINACTIVE >= ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setDate(2, date);
      stmt.setDate(3, date);

      rs = stmt.executeQuery();
      // Only existence matters; the selected columns are not read.
      if (rs.next()) {
        return true;
      }
      else {
        return false;
      }

    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Any failure reports the customer as inactive when the handler does not rethrow.
      return false;
    }
    finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * @param customerID long
   * @return Customer
   * @throws ServerArchipelException
   */
  @Override
  public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer customer = null;

    try {
      stmt = con.prepareStatement(
          "SELECT C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.PHASEDDELIVERYWO " +
          "FROM CUSTOMER C " +
          "WHERE C.CUSTOMER_ID = ? "
          );

      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      // CUSTOMER_ID is expected to be unique, so only the first row is mapped.
      if (rs.next()) {
        customer = new Customer(customerID);
        // A null ACTIVE value throws here, and the exception handler then leaves a partly filled
        // customer to be returned.
        customer.setActive(rs.getString(1).equals("Y"));
        customer.setDateActive(rs.getDate(2));
        customer.setDateInactive(rs.getDate(3));
        customer.setPhasedDeliveryWO(rs.getInt(4));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }
    // Returns null when no customer has this id.
    return customer;
  }

  @Override
  public long getMaxCustomerNumber() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;

    try {
      String sqlStatement = "select max(CUSTOMERNUMBER) " +
          "  from CUSTOMER  ";
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
      if (rs.next()) {
        number = rs.getLong(1);
      }
      // The increment happens even when max returns null, because getLong then yields 0, so an
      // empty table gives 1.
      number++;
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }

    // On an exception before the increment, 0 is returned when the handler does not rethrow.
    return number;
  }

  @Override
  public long getFirstFreeCustomerNumber() throws ServerArchipelException {
    // -1 for both bounds means no range, so the search starts at 1.
    return getFirstFreeCustomerNumber( -1, -1);
  }

  /**
   * bij opgave van minnr en maxnr wordt alleen binnen dat bereik gezocht
   * @param custMin long
   * @param custMax long
   * @return long
   * @throws ServerArchipelException
   */
  @Override
  public long getFirstFreeCustomerNumber(long custMin, long custMax) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;
    long id = -1;

    try {
      String sqlStatement = " select CUSTOMERNUMBER " +
          "  from CUSTOMER ";

      // Both bounds must be given to restrict the search; passing -1 for either one searches all
      // customer numbers.
      if (custMin != -1 && custMax != -1) {
        sqlStatement += " where customernumber >= ? and customernumber <= ? ";
      }
      sqlStatement += " order by CUSTOMERNUMBER ";
      stmt = con.prepareStatement(sqlStatement);

      // Parameters are bound only when the range clause was appended, so these two checks must
      // stay identical.
      if (custMin != -1 && custMax != -1) {
        stmt.setLong(1, custMin);
        stmt.setLong(2, custMax);
      }
      rs = stmt.executeQuery();

      // Rows come in ascending order; the first gap above a seen number is returned. Example:
      // numbers 1,2,3,5 give 4.
      while (rs.next()) {
        number = rs.getLong(1);

        // id holds the previous customer number; -1 marks that no row has been read yet.
        if (id != -1) {
          if ( (number - id) > 1) {
            return id + 1;
          }
        }
        else {
          // First row only: a free slot exists below it when unbounded and the lowest number
          // exceeds 1, or when bounded and the lowest number exceeds custMin. Example: range
          // 100..200 whose lowest used number is 103 returns 100.
          if ( (number > 1 && custMin == -1) || (custMin != -1 && number > custMin)) {
            if (custMin == -1) {
              return 1;
            }
            else {
              return custMin;
            }
          }
        }

        id = number;

      }
      // A bounded range whose highest used number equals custMax has no gap left, so -1 signals
      // that the range is full.
      if (custMin != -1 && custMax != -1) {
        if (id == custMax) {
          return -1;
        }
      }

      if (id == -1) {
        if (custMin == -1) {
          return 1;
        }
        else {
          return custMin;
        }
      }
      else {
        return id + 1;
      }
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }

    // Reached only after an exception that the handler did not rethrow; it returns the last number
    // read, or 0 when no row was read.
    return number;

  }

  /**
   * Bij DEFAULTCUSTOMERNR = 2 wordt vanaf het hoogste klantnummer + 1 gezocht naar een nummer
   * dat niet in de customerinterface voorkomt.
   *
   * @return long
   * @throws ServerArchipelException
   */
  @Override
  public long getFirstFreeCustomerNumberCRM() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;

    try {
      int defaultCustNr = AppServer.getIntSettingValue("DEFAULTCUSTOMERNR");

      if (defaultCustNr == 2) {
        boolean found = false;
        // Starts from max(CUSTOMERNUMBER) + 1, as computed by getMaxCustomerNumber.
        number = getMaxCustomerNumber();
        stmt = con.prepareStatement("select absdeltocustomernr " +
            "      from  customerinterface  where absdeltocustomernr = ?");
        // Probes upward from the next free customer number until no interface row uses it. The
        // same prepared statement is reused and only the parameter is rebound each time.
        while (!found) {
          stmt.setLong(1, number);
          // Each iteration opens a new result set over the previous one; only the last is closed
          // in the finally block.
          rs = stmt.executeQuery();
          if (rs.next()) {
            number++;
          }
          else {
            found = true;
          }
        }

      }
      else {
        // Finds the lowest customer number whose successor is used neither as a customer number
        // nor as an interface number; only the first row is read.
        stmt = con.prepareStatement("select CUSTOMERNUMBER \n" +
            "      from CUSTOMER c \n" +
            "      where\n" +
            "       (c.customernumber + 1 )not in (select customernumber from customer ) and \n" +
            "       (c.customernumber + 1) not in (select absdeltocustomernr from customerinterface where absdeltocustomernr is not null)  \n" +
            "       order by CUSTOMERNUMBER ");
        rs = stmt.executeQuery();
        // With no customers at all no row is returned, and 0 is the result.
        if (rs.next()) {
          number = rs.getLong(1) + 1;
        }
      }
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }

    return number;
  }

  /**
   * verkrijg ID van alle klanten die een masteraccount hebben opgegeven die hebben id masteraccountID
   * @param masterAccountID long
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList ar = new ArrayList();

    try {
      sqlStatement = "SELECT CUSTOMER_ID " +
          "FROM CUSTOMER " +
          "WHERE CUSTOMER_ID <> MASTERACCOUNT_ID " +
          "AND MASTERACCOUNT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, masterAccountID);

      rs = stmt.executeQuery();
      Customer c = null;
      while (rs.next()) {
        c = new Customer(rs.getLong(1));
        ar.add(c);
      }

      return ar;
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return ar;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Geeft aan of deze klant als 'payBy'-klant is opgegeven voor andere, actieve klanten.
   * @param customerID long
   * @return boolean
   * @throws ServerArchipelException
   */
  @Override
  public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "select 1 \n" +
          "from customer c, customerbillinginfo cbi\n" +
          "where cbi.customer_id = c.customer_id \n" +
          "and cbi.paybycustomer_link_id = ? \n" +
          "and cbi.customer_id <> ? \n" +
          "and c.active =  ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, customerID);
      stmt.setString(3, "Y");

      rs = stmt.executeQuery();
      // Any matching row is enough, so the query selects a constant.
      return rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * valideer aanwezigheid module
   * @return boolean
   */
  private boolean hasPWBBASSIS() {
    // A failed module lookup is only logged and treated as the module being absent.
    try {
      return AppServer.getInstance().hasModule("PWBBASIS");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * valideer aanwezigheid module
   * @return boolean
   */
  private boolean hasResidentialFlatRate() {
    try {
      return AppServer.getInstance().hasModule("CLIENTCEILINGAMOUNT");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * valideer aanwezigheid module
   * @return boolean
   */
  private boolean hasCappedClientInvoices() {
    try {
      return AppServer.getInstance().hasModule("CAPPEDCLIENTINVOICES");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * is de BDE-module aanwezig
   * @return boolean
   */
  private boolean hasBDE() {
    try {
      return AppServer.getInstance().hasModule("BDE");
    }
    catch (Exception e) {
      // Logged with an empty message, unlike the lookups that pass the exception message.
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  /**
   * is de INVOICEPERACTIVITY-module aanwezig
   * @return boolean
   */
  private boolean hasInvoicePerActivity() {
    try {
      return AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  /**
   * is de EDIFAKTUS-module aanwezig
   * @return boolean
   */
  private boolean hasEDIFaktUS() {
    try {
      return AppServer.getInstance().hasModule("EDIFAKTUS");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  private boolean hasINTERTRADE() {
    try {
      return AppServer.getInstance().hasModule("INTERTRADE");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  private boolean hasContractPO() {
    try {
      return AppServer.getInstance().hasModule("CONTRACTPO");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  private boolean hasKNT() {
    try {
      return AppServer.getInstance().hasModule("KNT");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  private boolean hasInvoiceCurrency() {
    try {
      return AppServer.getInstance().hasModule("INVOICECURRENCY");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * vullen laatste surveydatum.
   */
  @Override
  public void updateLastSurveyDate(long customerID, Date date) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    // The timestamp is taken before the update starts and is written together with the current
    // system user.
    Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

    try {
      sqlStatement =
          "update CUSTOMER set LASTSURVEYDATE = ?, " +
          "SYSTEMUSER_ID = ?, " +
          "TIMESTAMP = ? " +
          "where CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, timestamp);
      stmt.setLong(4, customerID);

      stmt.executeUpdate();
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // close all statements
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean isCustomerInscanBasedForecast(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT inscanbasedforecast " +
          "FROM CUSTOMER " +
          "WHERE CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      else {
        // A null column value throws, and the catch block then returns false.
        return rs.getString(1).equals("Y");
      }

    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public long getFirstDeliverToCustomerNumber(long debtorID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT c1.customer_id " +
          "FROM CUSTOMER c1 " +
          "WHERE c1.debtor_id = ? " +
          " and c1.customernumber = (select min(c2.customernumber) " +
          "                 from customer c2 where c2.debtor_id = c1.debtor_id) " +
          "";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, debtorID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        // -1 means the debtor has no customers.
        return -1;
      }
      else {
        return rs.getLong(1);
      }
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerID, long businessUnitID) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // count(*) always returns one row; the result is true when the business unit is the
      // customer's default one or processes any of its activities.
      String sqlStatement =
          "select count(*) from customer where customer_id = ? " +
          "and (defaultbusinessunit_id = ? or exists (select 1 from customeractivities where customer_id = ? and processbusinessunit_id = ?))";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, businessUnitID);
      stmt.setLong(3, customerID);
      stmt.setLong(4, businessUnitID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      else {
        return rs.getInt(1) > 0;
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return false;
    }
    finally { // close all statements
      // Errors from closing are handled here, so they do not replace the returned value.
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  @Override
  public boolean isCustomerChargeRestockingFee(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT chargerestockingfee " +
          "FROM CUSTOMER " +
          "WHERE CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      else {
        // The flag counts only when its value is exactly "Y"; a null value goes to the catch block
        // and yields false.
        return rs.getString(1).equals("Y");
      }

    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

	@Override
	public void exportOracleAccountReceivableCustomerInfo(ABSResourceBundle res, PlantProcess plantprocess, String TAB) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;

		File exportFile = null;   
		BufferedWriter buf=null;
		
		try {
			conn = Transaction.getConnection();
			
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3);
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3);

			logOk.addMessageLine("");
			
			String exportDirName = null;
			String exportFileName = null;
			try {
				exportDirName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
			} catch (Exception ex) {
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system")+" "+"FINEXPORTDIRECTORY");
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}
			
			try {
				exportFileName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPACCFILENAME");
			} catch (Exception ex) {
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system")+" "+"FINEXPACCFILENAME");
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}

			File dir = new File(exportDirName);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			exportFile = new File(dir.getPath()+File.separatorChar+exportFileName);
			try {
				buf=new BufferedWriter(new FileEncodingWriter(exportFile));
			} catch (Exception ex) {
				logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file")+" "+
						exportFile.getPath());
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}
				
					
			// Three row sets are joined with union all, so a customer can appear more than once:
			// 'S' with the visit address, 'B' with the invoice address, and, for customers whose
			// debtor is another customer, a second 'S' row using the debtor's billing info and
			// contact person. Only customers invoiced by a business unit of the given plant are
			// included. The three placeholders all take the plant ID. "order by 1" sorts by
			// customer number, so a customer's rows stay together.
			stmt = conn.prepareStatement(
				"select distinct c.customernumber, c.name, \n" +
				"				(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" +
				"				'S', a.street, a.street2, '', '',  \n" +
				"				a.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"				'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"				'', '', c.phoneno , '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber, m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end ), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n"+
				"        c.states_id \n"+
				"	from  customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"	      left outer join chain ch on c.chain_id = ch.chain_id, \n" + 
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"				customerbillinginfo cbi, address a, country, paymentterms pt,  \n" +
				"       marketsegment m \n" +
				"	where c.customer_id = ca.customer_id and \n" +
				"				ca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"				c.defaultbusinessunit_id = def.businessunit_id and \n" +
				"				c.customer_id = cbi.customer_id and \n" +
				"				c.visitaddress_id = a.address_id and \n" +
				"				c.country_id = country.country_id and \n" +
				"				cbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and " +
				"				b.plant_id = ? \n"+
				"union all \n"+
				"select distinct c.customernumber, c.name, \n" +
				"				(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" +
				"				'B', a.street, a.street2, '', '',  \n" +
				"				a.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"				'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"				'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n"+
				"        c.states_id \n"+				
				"	from customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"	      left outer join chain ch on c.chain_id = ch.chain_id, \n" +				
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"				customerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"	where c.customer_id = ca.customer_id and \n" +
				"				ca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"				c.defaultbusinessunit_id = def.businessunit_id and \n" +
				"				c.customer_id = cbi.customer_id and \n" +
				"				c.invoiceaddress_id = a.address_id and \n" +
				"				c.country_id = country.country_id and \n" +
				"				cbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and " +
				"				b.plant_id = ? \n"+
				"union all \n"+
				"select distinct c.customernumber, c.name, \n" +
				"				(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" +
				"				'S', a.street, a.street2, '', '',  \n" +
				"				a.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"				'', (select cp.name from contactperson cp where cp.customer_id = c.debtor_id and cp.invoicecontactperson = 'Y'), \n" +
				"				'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n"+
				"        c.states_id \n"+				
				"	from customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"	      left outer join chain ch on c.chain_id = ch.chain_id, \n" +				
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"				customerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"	where c.customer_id = ca.customer_id and \n" +
				"				ca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"				c.defaultbusinessunit_id = def.businessunit_id and \n" +
				"				c.customer_id != c.debtor_id and \n" +
				"				c.debtor_id = cbi.customer_id and \n" +
				"				c.visitaddress_id = a.address_id and \n" +
				"				c.country_id = country.country_id and \n" +
				"				cbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and " +
				"				b.plant_id = ? \n"+
				"	order by 1");

			// All three bound values must be the same plant ID, one for each union branch. Adding
			// a branch needs another setLong.
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setLong(2, plantprocess.getPlant().getID());
			stmt.setLong(3, plantprocess.getPlant().getID());
			rs = stmt.executeQuery();
			
			int countColumns = rs.getMetaData().getColumnCount();
			
			double perc = 0;

			//--- exported fields
			Object o = null;
			StringBuilder line = null;
			long custNr;
			
			while (rs.next()) {
				line=new StringBuilder("");
				//----columns
				for (int i=1; i < countColumns; i++) {
					o = rs.getObject(i);
					// wasNull must be checked after getObject on the same column; a SQL null
					// becomes an empty field, so every line keeps the same number of TAB-separated
					// fields.
					if (!rs.wasNull()) {
						// The first column gets no leading TAB, so each line starts with the
						// customer number and has exactly countColumns fields.
						ABSUtil.concatenateStringsToStringBuilder(line,
								new String[]{((i == 1) ? "" : TAB), o.toString() });
					} else {
						ABSUtil.concatenateStringsToStringBuilder(line,
								new String[]{ ((i == 1) ? "" : TAB), ""});
					}
				}
				// last column (states_id) decides whether a tax percentage is exported
				rs.getLong(countColumns);
				if (rs.wasNull()) {
					// A customer without a state gets 0 as its tax percentage instead of a
					// looked-up rate.
					ABSUtil.concatenateStringsToStringBuilder(line,
							new String[]{((countColumns == 1) ? "" : TAB), "0"});
				} else {
					// Column 1 is c.customernumber, so the percentage lookup is keyed by customer
					// number, not customer_id.
					custNr = rs.getLong(1);
					perc = getPercentageForExport(custNr);
					ABSUtil.concatenateStringsToStringBuilder(line,
							new String[]{((countColumns == 1) ? "" : TAB), String.valueOf(perc)});
				}

				buf.write(line.toString());
				buf.newLine();
			}
			// Everything written so far is flushed even if some rows were skipped. On an SQL or IO
			// error partway through, the file keeps the lines written before the error.
			buf.flush();
		} catch (IOException | ServerArchipelException | SQLException ex) {
			ExceptionHandlerServer.handle(ex, " ");
		} finally {
			// The writer is closed before the statement and the logs are ended. Any exception here
			// is only handled, so later cleanup steps after a failing one are skipped.
			try {
				if (buf!=null)
					buf.close();
				DbUtils.close(rs, stmt);
				
				if (logFailed != null) {
					logFailed.end();
				}
				if (logOk != null) {
					logOk.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	
	
	
	private double getPercentageForExport(long custNr) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The sum is a float and is widened to double on return, so the exported value can show
		// float rounding, for example 7.2 exported as 7.199999809265137.
		float perc = 0;
		
		try {
			Connection con = Transaction.getConnection();
			// States, cities and counties each contribute one rate of taxtype 1. Cities must have
			// type 1 and counties type 2. With the nested left joins, a missing rate row leaves
			// that authority's columns null instead of dropping the customer.
			String sqlStatement = "	select c.states_id, s.startdatetaxrate, s.oldtaxrate, s.newtaxrate, "+
			" c.citytaxauthority_id, t.startdatetaxrate, t.oldtaxrate, t.newtaxrate, "+ 
			" c.countytaxauthority_id, t1.startdatetaxrate, t1.oldtaxrate, t1.newtaxrate "+
			" FROM customer c "+
			" left outer join statestaxrate s on c.states_id = s.states_id and s.taxtype = 1 "+
	    " left outer join (citycounty cc "+
      "            left join citycountytaxrate t "+ 
      "               on  cc.citycounty_id = t.citycounty_id and  t.taxtype = 1 )"+
      "              on  c.citytaxauthority_id = cc.citycounty_id and cc.type = 1 "+
			" left outer join (citycounty cc1 "+
      "                left join citycountytaxrate t1 "+
      "                 on  cc1.citycounty_id = t1.citycounty_id and  t1.taxtype = 1 )"+
      "               on  c.countytaxauthority_id = cc1.citycounty_id and cc1.type = 2 "+
			" where c.customernumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custNr);
			rs = stmt.executeQuery();
			Date d;
	    Date today = new Date(System.currentTimeMillis());
			// customernumber may match several rows, or one join may return several rate rows.
			// Every returned row is added to the sum. For example, state 6.0 plus county 1.5 gives
			// 7.5.
			while (rs.next()) {
				//state
				rs.getLong(1);
				if (!rs.wasNull()) {
					d = rs.getDate(2);
					// Until startdatetaxrate is reached the old rate applies, and from that day on
					// the new rate. The result depends on how compareSQLDates handles a null start
					// date.
					if (ABSUtil.compareSQLDates(d, today) > 0) {
						perc += rs.getDouble(3);
					} else {
						perc += rs.getDouble(4);
					}
				}
				//city
				rs.getLong(5);
				if (!rs.wasNull()) {
					d = rs.getDate(6);
					if (ABSUtil.compareSQLDates(d, today) > 0) {
						perc += rs.getDouble(7);
					} else {
						perc += rs.getDouble(8);
					}
				}
				//county
				rs.getLong(9);
				if (!rs.wasNull()) {
					d = rs.getDate(10);
					if (ABSUtil.compareSQLDates(d, today) > 0) {
						perc += rs.getDouble(11);
					} else {
						perc += rs.getDouble(12);
					}
				}
			}
			return perc;
		} catch (Exception e) {
			// On any error the partial sum is returned after handling, not an exception.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return perc;
	}
	
	

	@Override
	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException {
		return importPaymentConditionsFromFromAxapta(updateInfo, logFailed, res, null);
	}
	
	@Override
	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res, PlantProcess plantprocess) throws ServerArchipelException {
		Connection conn = null;                                                                                            
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			long customerNumber;
			try {
				// The customer number goes through intValue, so values beyond the int range wrap
				// before being used as a long parameter.
				customerNumber = Long.valueOf((String)updateInfo.get(0)).intValue();
			} catch (NumberFormatException nfe) {
				// A non-numeric account number is turned into a message exception. The outer catch
				// logs it against ACCOUNTNR and returns false.
				throw new Exception(getResourceBundle().getString("msgImportFromAxapta_5"));
			}
			
			String paymentCode = (String)updateInfo.get(1);
			int defaultPaymentType = 1;
			try {
				// Without a plant process the global setting is used. If the setting can't be
				// read, the payment type stays 1 and the import goes on.
				if (plantprocess == null) {
					defaultPaymentType = AppServer.getIntSettingValue("DEFAULTPAYMENTTYPE");
				} else {
					defaultPaymentType = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEFAULTPAYMENTTYPE"); 
				}
			} catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting DEFAULTPAYMENTTYPE");
			}
			// Payment method INCC always maps to payment type 6, and every other code maps to the
			// default. A null in element 2 throws, which the outer catch reports.
			int paymentType = ((String)updateInfo.get(2)).equals("INCC") ? 6 : defaultPaymentType;
			String bankAccount = (String)updateInfo.get(3);
			
			conn = Transaction.getConnection();
			
			//get the customer_id
			stmt = conn.prepareStatement("select customer_id, debtor_id from customer where customernumber = ?");
			stmt.setLong(1, customerNumber);
			rs = stmt.executeQuery();
			
			// An unknown customer is logged as failed and skipped, not treated as an error.
			if (!rs.next()) {
				logFailed.addMessageLine(
						getResourceBundle().getString("Customer")+" "
						+customerNumber+" "
						+getResourceBundle().getString("msgImportFromAxapta_6"));
				return false;
			}
			long customerID = rs.getLong(1);
			long debtorID = rs.getLong(2);
			
			// Only customers that are their own debtor are updated; customers billed through
			// another debtor are refused.
			if (customerID != debtorID) {
				logFailed.addMessageLine(
						getResourceBundle().getString("Customer")+" "
						+customerNumber+" "
						+getResourceBundle().getString("msgImportFromAxapta_7"));
				return false;
			}
			
			// The first statement must be closed here, because the variable is reassigned. The
			// finally block only closes the last statement.
			stmt.close();
			long sysUserID = getSession().getSysUserProfile().getID();
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			
			// Both updates share one timestamp and user so the two rows stay consistent. Commit or
			// rollback is left to the surrounding transaction.
			stmt = conn.prepareStatement("update customer set paymenttype = ?, systemuser_id = ?, timestamp = ? where customer_id = ?");
			stmt.setInt(1, paymentType);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
			stmt.close();
			
			stmt = conn.prepareStatement(
				"update customerbillinginfo \t" +
				"set paymentterms_id = (select paymentterms_id from paymentterms where code = ?), \t" +
				"		bankaccount = ?, systemuser_id = ?, timestamp = ? \t" +
				"where customer_id = ?");
			stmt.setString(1, paymentCode);
			stmt.setString(2, bankAccount);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, customerID);
			stmt.executeUpdate();
			
			return true;
			
		} catch (Exception ex) {
			logFailed.addMessageLine(
					"ACCOUNTNR "+(String)updateInfo.get(0)+": "+ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	

	@Override
	public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select splitinvoices from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A missing customer returns 0, the same as a customer with no split invoices. An
			// error also yields 0 after handling.
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

    @Override
    public boolean isCustomerAcceptAllProducts(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT acceptallproduct FROM customerresidentialsettings WHERE customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // A missing settings row counts as "not accepting all products"; any value other than
            // "Y" is also false.
            if (!rs.next()) {
                return false;
            } else {
                // A null column value makes equals throw, which the catch turns into false.
                return rs.getString(1).equals("Y");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public long getMaxLegacyCustomerNumber() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select getmaxlegacycustomernumber() from dual ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // When the database function yields null, getLong gives 0, the same as the no-row and
            // failure results.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public boolean isMasterAccountInheritPriceList(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT inheritmapricelist FROM customer WHERE customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // Only the exact value "Y" enables inheriting; a missing customer or a failure yields
            // false.
            if (!rs.next()) {
                return false;
            } else {
                return rs.getString(1).equals("Y");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void updateCustomerForRecordLost(Customer customer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        // One timestamp is taken per call and stored as the row's modification time next to the
        // acting user.
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "UPDATE CUSTOMER SET LOSTDATE = ?, CONTRACTWEEKSLEFT = ?, LOSTREVENUEAMOUNT = ? , " +
                              "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
                              "WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, customer.getLostDate());
            stmt.setLong(index++, customer.getContractWeeksLeft());
            stmt.setDouble(index++, customer.getLostRevenueAmount());
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            // The update changes nothing if no row has this ID, and no error is raised.
            stmt.setLong(index++, customer.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }
    @Override
    public long getCustomerContainerOwner(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select a.ownedcontainer, a.debtor_id, a.masteraccount_id, a.commoncustomer_id, a.othercustomer_id from customer a where a.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing customer row is thrown here, but the catch below hands it to the
                // exception handler and the method then returns 0, the same as an unknown
                // ownedcontainer value.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            } else {
                // ownedcontainer selects which related customer owns the containers
                int ownedContainer = rs.getInt(1);
                switch (ownedContainer) {
                    case 1:
                        return customerID;
                    case 2:
                        return rs.getLong(2);
                    case 3:
                        return rs.getLong(3);
                    case 4:
                        return rs.getLong(4);
                    case 5:
                        return rs.getLong(5);
                    default:
                        return 0;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    private int getMaxPriorityPriceList(long customerID, int priceType)
                                        throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select max(priority) from pricelistpercustomer where customer_id = ? and pricetype = ? " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            // An aggregate always returns a row, so 0 here only covers failures.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void createCogPriceListPerCustomer(long customerID)
                                         throws ServerArchipelException{
        long cogGenPriceID = 0;
        try {
            cogGenPriceID =
                HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE",
                                          AppServer.getStringSettingValue("COGPRICETABLECODE"),
                                          "PRICETYPE", Integer.valueOf(1));
        } catch (ServerArchipelException e) {
            // Don't do anything, ID stays 0, return from method
        } catch (IllegalArgumentException e) {
            // Don't do anything, ID stays 0, return from method
        }
        // Without a COG price table code setting or a matching general price list the lookup fails
        // or yields 0, and the method then creates nothing.
        if(cogGenPriceID<= 0) return;
        // The new entry goes below every existing type-1 entry for this customer: with priorities
        // 1 and 3 present it gets 4, and with none present max() is SQL NULL, getInt gives 0, and
        // it gets 1.
        int priority = getMaxPriorityPriceList(customerID, 1) + 1;
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short)1);
        plpc.setPriority((short)priority);
        plpc.setGeneralPriceList(new GeneralPriceList(cogGenPriceID));
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSUtil.getABSMaxDate());

        // The row is inserted only when this customer, price type and price list are not yet
        // linked, so repeated calls add no duplicates; the priority computed above is then simply
        // discarded.
        if(!pdPriceListPerCustomer.existsCustAndPriceTypeAndPriceListCodeCombination(customerID,
                                                                                 1,
                                                                                 cogGenPriceID)){
            genericCreate(plpc);
        }
    }
    @Override
    public ArrayList getCustomerForCobraExport(String minClusterCode,
                                               String maxClusterCode,
                                               Language lang)
                                               throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select DISTINCT c.customer_id, d.customer_id, d.customernumber, d.name, d.invoiceaddress_id, "
                           + "       c.customernumber, c.name, c.visitaddress_id, "
                           + "       c.phoneno, c.faxno, c.dateactive, c.dateinactive, "
                           + "       c.marketsegment_id, mg.code, "
                           + "       (select mgd.description from marketsegment_desc mgd "
                           + "        where mgd.marketsegment_id = mg.marketsegment_id "
                           + "              and mgd.language_id = ?) "
                           + "from customer c, customer d, customercluster cc, marketsegment mg, customerspercluster cpc "
                           + "where cpc.customer_id = c.customer_id and cpc.cluster_id = cc.cluster_id "
                           + "      and cc.code >= ? and cc.code <= ? "
                           + "      and c.debtor_id <> c.customer_id "
                           + "      and c.debtor_id = d.customer_id "
                           + "      and c.marketsegment_id = mg.marketsegment_id ORDER BY c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            // The language binds first because its placeholder sits in the select list, before the
            // two cluster-code bounds. Both bounds are inclusive string comparisons.
            int idx = 1;
            stmt.setLong(idx++, lang.getID());
            stmt.setString(idx++, minClusterCode);
            stmt.setString(idx++, maxClusterCode);
            Customer cust = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx =1;
                cust = new Customer(rs.getLong(idx++));
                cust.setDebtor(new Debtor(rs.getLong(idx++)));
                cust.getDebtor().setNumber(rs.getLong(idx++));
                cust.getDebtor().setName(rs.getString(idx++));
                long id = rs.getLong(idx++);
                // wasNull must be checked right after the getLong it refers to; a null invoice
                // address leaves the debtor without an address instead of one with ID 0.
                if(rs.wasNull())
                   cust.getDebtor().setInvoiceAddress(null);
                else
                   cust.getDebtor().setInvoiceAddress(new Address(id));
                if(cust.getDebtor().getInvoiceAddress() != null){
                    genericLoadInfo(cust.getDebtor().getInvoiceAddress());
                }
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                // The visit address is always built and loaded, even when the column is null and
                // getLong therefore gives 0.
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                genericLoadInfo(cust.getVisitAddress());
                cust.setPhoneNo(rs.getString(idx++));
                cust.setFaxNo(rs.getString(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                cust.getMarketSegment().setCode(rs.getString(idx++));
                // Only the description in the requested language is attached; the subselect yields
                // null when none exists.
                cust.getMarketSegment().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                all.add(cust);
            }
            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned, so a partial list is indistinguishable
            // from a complete one.
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public ArrayList getAllCustomersForAverageCalcDelStd(long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = "select DISTINCT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.STANDARDSBASEDON " +
                "from CUSTOMER, PLANT, BUSINESSUNIT where CUSTOMER.ACTIVE = 'Y' " +
                "AND PLANT.PLANT_ID = ? " +
                "AND BUSINESSUNIT.PLANT_ID = PLANT.PLANT_ID " +
                "AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID)) " +
                 "AND CUSTOMER.STANDARDSBASEDON > 0 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust  = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setStandardsBasedOn(rs.getInt(4));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null on failure but an empty list when the plant has no matching customers.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getScansOnDeliveryNoteForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = " select c.scansondeliverynote from customer c where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // -1 marks an unknown customer or a failed query; a null column value gives 0.
            if (!rs.next()) {
                return -1;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "  SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2 " + //Kledij
                            "  and cd.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // The customer counts as garment only while at least one delivery day has merchandise
            // type 2.
            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void updateCustomerEdiMethod(long customer_id, int value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update customer set edimethod = ? where customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, customer_id);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    @Override
    public ArrayList getAllCustomersForPosExport(java.sql.Date cDate, Language lang)
                                                 throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList result = null;
        try {
            sqlStatement = "select c.customer_id, c.customernumber, c.phoneno, c.legalname, \n"
                + "       c.exportdatefin, c.dateactive, c.dateinactive, c.remark, \n"
                + "       c.mailaddress_id, \n"
                + "       cbi.district, cbi.statementflagcode, \n"
                + "       cbi.paymentterms_id, (select pyd.description from paymentterms_desc pyd where pyd.paymentterms_id = cbi.paymentterms_id and pyd.language_id = ?), \n"
                + "       c.country_id, country.code, \n"
                + "       c.defaultbusinessunit_id, bu.code, plant.plant_id, plant.code, plant.name \n"
                + "from customer c, customerbillinginfo cbi, businessunit bu, plant, country \n"
                + "where c.customer_id = cbi.customer_id AND \n"
                + "      c.defaultbusinessunit_id = bu.businessunit_id AND \n"
                + "      c.country_id = country.country_id AND \n" +
                "      bu.plant_id = plant.plant_id and \n"
                + "      (nvl(c.exportdatefin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or (c.exportdatefin is not null and c.exportdatefin < cbi.timestamp)) AND \n"
                + "      c.dateinactive >= ? \n"
                + "order by c.customernumber ";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders in the SQL text: the language of the payment
            // terms subselect comes first, then the inactive-date cutoff.
            int idx = 1;
            stmt.setLong(idx++, lang.getID());
            stmt.setDate(idx++, cDate);
            Customer cust = null;
            result = new ArrayList();
            rs = stmt.executeQuery();
            while(rs.next()) {
                // Column indexes restart at 1 for every row, and the reads below must keep the
                // exact order of the select list.
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
                cust.setExportDateFin(rs.getTimestamp(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setRemark(rs.getString(idx++));

                cust.setMailAddress(new Address(rs.getLong(idx++)));
                genericLoadInfo(cust.getMailAddress());

                // The billing info gets the customer's own ID, matching the join on c.customer_id
                // = cbi.customer_id.
                cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
                cust.getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
                cust.getCustomerBillingInfo().setStatementFlagCode(rs.getInt(idx++));
                cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

                cust.setCountry(new Country(rs.getLong(idx++)));
                cust.getCountry().setCode(rs.getString(idx++));

                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
                cust.getDefaultBU().getPlant().setName(rs.getString(idx++));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null on a failed query but an empty list when no customer qualifies, and
            // must tell the two apart.
            result = null;
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void updateCustomerForPosExport(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "UPDATE CUSTOMER SET EXPORTDATEFIN = ?, " +
                              "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
                              "WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, custID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
          DbUtils.close(stmt);
        }
    }
    @Override
    public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Type 1 counts the debtor's customers that have no EDI info, type 2 counts billing
            // infos paid by this ID that have no EDI info, and type 3 counts all of the debtor's
            // customers. In all three the debtor's own row is left out, and any other type returns
            // -1.
            if(type == 1) {
                String sqlStatement = "SELECT count(C.CUSTOMER_ID)\n" +
                    "  from CUSTOMER C " +
                    " where C.DEBTOR_ID = ? and c.customer_id != c.debtor_id " +
                    "   and not exists (SELECT cei.CUSTOMER_ID " +
                    "          FROM CUSTOMEREDIINFO cei " +
                    "         WHERE C.CUSTOMER_ID = CEI.CUSTOMER_ID) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                // A count query always returns one row, so this branch only guards against an
                // unexpected driver result.
                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                } else {
                    return rs.getInt(1);
                }
            } else if (type == 2) {
                String sqlStatement = "select count(*) from customerbillinginfo cbi where cbi.paybycustomer_link_id = ? and " +
                      "      not exists (SELECT cei.CUSTOMER_ID " +
                      "          FROM CUSTOMEREDIINFO cei " +
                      "         WHERE Cbi.CUSTOMER_ID = CEI.CUSTOMER_ID)";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                } else {
                    return rs.getInt(1);
                }
            } else if (type == 3) {
                String sqlStatement = "SELECT count(C.CUSTOMER_ID) from CUSTOMER C " +
                		" where C.DEBTOR_ID = ? and C.customer_id != C.debtor_id" ;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                } else {
                    return rs.getInt(1);
                }
            } else
                return -1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public Customer getCustomerAndCurrencyByCustomerNumber(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement = " select c.customer_id from customer c where c.customernumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            // The customer number is assumed unique; only the first matching row is used, and null
            // is returned when none matches or the load fails.
            if (rs.next()) {
                cust = new Customer(rs.getLong(1));
                loadInfo(cust);
                // The currency is loaded after loadInfo, which is expected to set it on the
                // customer.
                genericLoadInfo(cust.getCurrency());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

    @Override
    public ArrayList getDeltoCustomersForDebtorMasterAccount(long customerID, boolean searchForMasterAccount, boolean allBu) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        // A missing current business unit becomes -1, which disables the business-unit filter
        // below even when allBu is false.
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;

        try {
            // Retrieve list of customers with the same debtor/masteraccount
            String sqlStatement = new StringBuilder(
                    " select c.customer_id, c.customernumber, c.name, "
                    + "       c.visitaddress_id, a.street, a.zipcode, a.city, "
                    + "        c.systemuser_id, c.timestamp, \n"
                    + "         c.defaultbusinessunit_id, bu.code, bu.description \n"
                    + "  from customer c, businessunit bu, address a \n"
                    + "  where c.customer_id <> ? and \n"
                    + "        c.defaultbusinessunit_id = bu.businessunit_id and"
                    + "        a.address_id = c.visitaddress_id and \n"
                    + "       (c.debtor_id = ? ")
                    .append(searchForMasterAccount ? " or c.masteraccount_id = ? " : " ")
                    .append(" ) ")
                    .append(!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ")
                    .append(" order by c.customernumber ")
                    .toString();

            // Parameter order must follow the SQL text: the excluded customer, the debtor match,
            // then the master-account match only when searchForMasterAccount adds its placeholder,
            // then the business unit only when that filter was appended. Changing a condition in
            // one place without the other shifts every later index.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, customerID);
            // The same customerID is bound as the debtor id, so this only finds customers whose
            // debtor_id equals the given customer's id, not customers sharing that customer's
            // debtor.
            stmt.setLong(idx++, customerID);
            if (searchForMasterAccount) {
                stmt.setLong(idx++, customerID);
            }

            if (!allBu && businessUnitId != -1) {
                stmt.setLong(idx++, businessUnitId);
            }

            rs = stmt.executeQuery();

            // getFetchSize is only a driver hint and may be 0; it is used just as the starting
            // capacity, and the list grows as rows are added.
            ArrayList customers = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Column positions restart at 1 for each row and must match the select list order:
                // id, number, name, address id, street, zipcode, city, user, timestamp, business
                // unit id, code, description.
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));
                cust.setSystemUserID(rs.getLong(idx++));
                cust.setTimestamp(rs.getTimestamp(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setDescription(rs.getString(idx++));
                customers.add(cust);
            }
            return customers;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Any failure is passed to the handler; if the handler returns instead of throwing,
            // callers get null rather than an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts billing-info rows that name this customer as their pay-by customer; 0 is returned
     * both when none exist and when the query fails after handling.
     */
    @Override
    public int getNumberOfCustomersConnectedToPayBy(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int nr = 0;

        try {
            String sqlStatement = " select count(cb.customer_id) from customerbillinginfo cb where cb.paybycustomer_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                nr = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nr;
    }

    /**
     * Returns null when no customer has this id. Debtor and MasterAccount are built from getLong,
     * so a NULL column yields an object with id 0 rather than no object.
     */
    @Override
    public Customer getCustomerInfoMasterAcc(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer c = null;

        try {
            String sqlStatement = " select c.customer_id, c.customernumber, c.name, c.debtor_id, c.masteraccount_id, c.masteraccount\n"
                    + "from customer c\n"
                    + "where c.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(1, custID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                c = new Customer(rs.getLong(idx++));
                c.setNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setDebtor(new Debtor(rs.getLong(idx++)));
                c.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                // The masteraccount column is read as an int flag for whether the master account
                // is used.
                c.setUseMasterAccount(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Only the id is read here; the remaining fields come from loadInfo. If several customers
     * share a number, only the first row returned is used.
     */
    @Override
    public Customer getCustomerInfoByNumber(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer c = null;

        try {
            String sqlStatement = " select c.customer_id from customer c where c.customernumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                c = new Customer(rs.getLong(1));
                loadInfo(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * The name match ignores case on both sides. With several matches the row chosen is whichever
     * the database returns first, since there is no ordering.
     */
    @Override
    public Customer getFirstCustomerByName(String customerName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer c = null;

        try {
            String sqlStatement = " select c.customer_id from customer c where UPPER(c.name) = UPPER(?) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, customerName);

            rs = stmt.executeQuery();

            if (rs.next()) {
                c = new Customer(rs.getLong(1));
                loadInfo(c);
                loadCustomerResidentialSettings(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Only active customers joined to a market segment and sales area are returned. With isMer the
     * customercluster table is added to the from list and the extra where conditions join it, so
     * both appends must change together.
     */
    @Override
    public ArrayList getCustomersForRoutePlanningExport(boolean isMer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customers = null;

        try {
            String sqlStatement = new StringBuilder(
                    " select c.customer_id, c.customernumber, c.name, c.dateactive, c.dateinactive, "
                    + "\n         c.marketsegment_id, m.code, "
                    + "\n         c.salesarea_id, s.code \n"
                    + "         , (Select count(cdd.day_id) from CustomerDeliveryDay cdd where cdd.Typeofmerchadise = 1 and cdd.customer_id = c.customer_id) \n"
                    + "  from customer c, marketsegment m, salesarea s \n ")
                    .append(isMer ? "     , customercluster cc \n " : " ")
                    .append(" where c.active = 'Y' \n ")
                    .append(
                            "      and c.marketsegment_id = m.marketsegment_id \n "
                            + "      and c.salesarea_id = s.salesarea_id \n ")
                    .append(isMer
                            ? "      and c.cluster_id = cc.cluster_id and cc.code >= '40' and cc.code <= '49' \n"
                            + "       and exists (select pg.productgroup_id from productgrouppercustomer pgc, productgroup pg where pgc.customer_id = c.customer_id \n"
                            + "                   and pgc.productgroup_id = pg.productgroup_id and pg.code = '30') \n"
                            + "       and not exists (select 1 from routestop rs, route r \n"
                            + "                      where rs.customer_id = c.customer_id \n"
                            + "                            and rs.route_id = r.route_id \n"
                            + "                            and ((r.routenumber = 42 and r.drivingday_id = 1) or (r.routenumber between 0 and 39))) "
                            : " ")
                    .append(" order by c.customernumber ").toString();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            rs = stmt.executeQuery();

            // On failure after the handler returns, customers stays null; with no rows it is an
            // empty list.
            customers = new ArrayList(rs.getFetchSize());
            Customer cust = null;
            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                cust.getMarketSegment().setCode(rs.getString(idx++));
                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                // The tenth column is the delivery-day count from the subquery, kept in the
                // charge-repairs field.
                cust.setChargeRepairs(rs.getInt(idx++));
                customers.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customers;
    }

    /**
     * Exports customers of the session's current business unit, ordered by customer number,
     * optionally limited to a customer-number range and filtered by export state; valueSelected
     * picks that state.
     */
    @Override
    public ArrayList exportCustomerToProteus(long custMin, long custMax, int valueSelected) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCP1 = null;
        PreparedStatement stmtCP2 = null;
        PreparedStatement stmtIBU = null;
        PreparedStatement stmtCPC = null;
        PreparedStatement stmtPaymentTerm = null;
        ResultSet rs = null;
        ResultSet rsCP1 = null;
        ResultSet rsCP2 = null;
        ResultSet rsIBU = null;
        ResultSet rsCPC = null;
        ResultSet rsPT = null;
        ArrayList arr = null;
        try
        {
            // Column order here fixes every index read in the loop: 1 to 35 are read sequentially,
            // 36 to 55 by absolute position. Adding or moving a select item shifts all of them.
            String s = "  select  c.customer_id, c.customernumber, c.name, bu.code, bu.proteuslaundrycode, c.searchname,    \n" + "                  c.salesarea_id,  sa.code, c.visitaddress_id, c.legalname, a.street, a.zipcode, a.city, \n" + "                  ct.description, c.phoneno, c.faxno, c.priceconcerncode,  \n" + "                  cc.cluster_id, cc.code, c.invoicecouplingcode, c.remark,   \n" + "                  cbi.customer_id, cbi_deb.customer_id, cr.code,  \n" + "                  c.paymentmethod, c.vatnumber, ct.code, \n" + "                  c.minimuminvoiceamount, c.extraname1 , l.code ,  l.legacylanguagecode ,                   c.serviceemployee_id, e.employeenumber, c.serviceteam_id, st.code , \n" + "                  ad.address_id, ad.street, ad.zipcode, ad.city , deb.invoiceaddress_id ,  \n" + "                  ad_deb.zipcode, ad_deb.street, ad_deb.city , deb.customernumber , c.taxable,                  c.exportdatefin , na.nationalaccount_id,  na.code , ch.chain_id, ch.code, \n" + "                   c.siccode, l.description, c.priceconcerncode, \n" + "                  (select e.searchname from contractspercustomer cpc,employee e where cpc.accountmanager_id=e.employee_id \n" + "                  and c.customer_id=cpc.customer_id and rownum=1 ),deb.legalname \n" + "           from   customer c    \n" + "                  left outer join ( customerbillinginfo cbi  \n" + "                        left outer join bankinstitution bi on bi.bankinstitution_id = cbi.bankinstitution_id) \n" + "                        on cbi.customer_id = c.customer_id \n" + "                  left outer join customerbillinginfo cbi_deb on  c.debtor_id = cbi_deb.customer_id  \n" + "                  left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id                    left outer join serviceteam st on st.serviceteam_id = c.serviceteam_id            \n" + "                  left outer join address ad on ad.address_id = c.invoiceaddress_id \n" + "                  left outer join employee e on e.employee_id = c.serviceemployee_id  \n" + "                  left outer join nationalaccount na on na.nationalaccount_id = c.nationalaccount_id  \n" + "                  left outer join chain ch on ch.chain_id = c.chain_id ,  \n" + "                  customer deb \n" + "                  left outer join address ad_deb on ad_deb.address_id = deb.invoiceaddress_id ,\n" + "                  businessunit bu , \n" + "                  address a , country ct , salesarea sa , currency cr  , languages l    \n";
            s = s + "        where\n     (c.defaultbusinessunit_id = ? or \n      exists (select * from customeractivities ca where ca.invoicebusinessunit_id = ? \n                             and  ca.customer_id=c.customer_id))\n      and bu.businessunit_id = c.defaultbusinessunit_id \n      and a.address_id = c.visitaddress_id \n      and ct.country_id = c.country_id \n      and sa.salesarea_id = c.salesarea_id\n      and cr.currency_id = c.currency_id \n      and l.language_id = c.language_id \n       and  deb.customer_id = c.debtor_id \n";
            // Bind positions 3 and 4 exist only when both bounds differ from -1, and they must
            // stay after the two business-unit parameters; a single -1 bound drops the range
            // filter entirely.
            if(custMin != -1L && custMax != -1L)
                s = s + " and c.customernumber >= ? and c.customernumber <= ? ";
            // Mode 1 keeps customers never exported: a null exportDateFin counts the same as the
            // 01/01/0001 date. Any mode other than 1 or 2 adds no export filter.
            if(valueSelected == 1)
                s = s + " and nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            // Mode 2 also takes customers whose own row or billing row has a timestamp newer than
            // the last export.
            if(valueSelected == 2)
                s = s + " and (nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or c.exportDateFin < c.timestamp or c.exportDateFin < cbi.timestamp ) ";
            s = s + " order by c.customernumber";
            stmt = con.prepareStatement(s);
            // The same business unit fills both placeholders, so a customer qualifies by default
            // unit or by any activity invoiced through it.
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            if(custMin != -1L && custMax != -1L)
            {
                stmt.setLong(3, custMin);
                stmt.setLong(4, custMax);
            }
            int i = 1;
            rs = stmt.executeQuery();
            arr = new ArrayList(rs.getFetchSize());
            Customer c = null;
            // These lookups are prepared once and re-executed per customer; each previous result
            // set is closed before the statement runs again.
            stmtCP1 = con.prepareStatement(" select cp.phone from contactperson cp  where cp.customer_id = ? and\n cp.invoicecontactperson = 'Y' order by cp.contactpersonnumber ");
            stmtCP2 = con.prepareStatement(" select cp.name from contactperson cp  where cp.customer_id = ? \n order by cp.contactpersonnumber ");
            stmtIBU = con.prepareStatement(" select bu.proteuslaundrycode from customer c, customeractivities ca, businessunit bu\n where c.customer_id = ca.customer_id and\n ca.invoicebusinessunit_id  = bu.businessunit_id and c.customer_id = ? ");
            stmtCPC = con.prepareStatement("select cc.contractspercustomer_id, e1.employeenumber, e2.employeenumber  \n            from contractspercustomer cc  \n            left outer join employee e1 on cc.salesemployee_id = e1.employee_id \n            left outer join employee e2 on cc.accountmanager_id = e2.employee_id  \n            where cc.customer_id = ? and \n            cc.dateactive <= ? and cc.dateinactive >= ?   \n            order by cc.dateactive desc");
            stmtPaymentTerm = con.prepareStatement("select pt.code, pt.netpaymentdays\n from paymentterms pt where pt.paymentterms_id = ?");
            // One date taken before the loop, so every customer's contract window is checked
            // against the same day.
            Date currentDate = new Date(Calendar.getInstance().getTimeInMillis());
            do
            {
                if(!rs.next())
                    break;
                i = 1;
                long idCust = rs.getLong(i++);
                c = new Customer(idCust);
                stmtCP1.setLong(1, idCust);
                if(rsCP1 != null)
                    rsCP1.close();
                rsCP1 = stmtCP1.executeQuery();
                if(rsCP1.next())
                    c.setABSDelToCustomer(rsCP1.getString(1));
                stmtCP2.setLong(1, idCust);
                if(rsCP2 != null)
                    rsCP2.close();
                rsCP2 = stmtCP2.executeQuery();
                // The names of the first two contact persons are appended to extraname2, each padded to 25 characters
                int j = 1;
                while(rsCP2.next())
                {
                    String pn = rsCP2.getString(1);
                    // Names longer than 15 characters are cut to 15 and then padded to 25, so each
                    // name takes exactly 25 characters. For example, "Smith" becomes "Smith" plus
                    // 20 spaces, and two names give 50 characters.
                    if(pn != null && !pn.equals("") && pn.length() > 15)
                        pn = pn.substring(0, 15);
                    else if(pn == null)
                        pn = "";
                    if(c.getExtraname2() != null)
                        c.setExtraname2((new StringBuilder()).append(c.getExtraname2()).append(ABSUtil.rightPad(pn, 25, ' ')).toString());
                    else
                        c.setExtraname2(ABSUtil.rightPad(pn, 25, ' '));
                    // j starts at 1, so the loop stops after the second name; customers with fewer
                    // contacts get fewer blocks, and none leaves extraname2 untouched.
                    if(++j >= 3)
                        break;
                }
                stmtIBU.setLong(1, idCust);
                if(rsIBU != null)
                    rsIBU.close();
                rsIBU = stmtIBU.executeQuery();
                // The default business unit set here is the session's current unit, not the one
                // read from column 4; columns 4 and 5 then overwrite its code and laundry code.
                c.setDefaultBU(getSession().getCurrentBusinessUnit());
                if(rsIBU.next())
                    c.getDefaultBU().setClientInvoiceNumberPrefix(rsIBU.getString(1));
                stmtCPC.setLong(1, idCust);
                stmtCPC.setDate(2, currentDate);
                stmtCPC.setDate(3, currentDate);
                if(rsCPC != null)
                    rsCPC.close();
                rsCPC = stmtCPC.executeQuery();
                // Ordered by dateactive descending, so only the most recently started contract
                // active today is used.
                if(rsCPC.next())
                {
                    c.setContractWeeksLeft(rsCPC.getLong(2));
                    c.setCocNumber(rsCPC.getString(3));
                }
                c.setNumber(rs.getLong(i++));
                c.setName(rs.getString(i++));
                c.getDefaultBU().setCode(rs.getString(i++));
                c.getDefaultBU().setProteusLaundryCode(rs.getString(i++));
                c.setSearchName(rs.getString(i++));
                c.setSalesArea(new SalesArea(rs.getLong(i++)));
                c.getSalesArea().setCode(rs.getString(i++));
                c.setVisitAddress(new Address(rs.getLong(i++)));
                c.setLegalName(rs.getString(i++));
                c.getVisitAddress().setStreet(rs.getString(i++));
                c.getVisitAddress().setZipCodeNotNull(rs.getString(i++));
                c.getVisitAddress().setCity(rs.getString(i++));
                c.setCountry(new Country());
                c.getCountry().setDescription(rs.getString(i++));
                c.setPhoneNo(rs.getString(i++));
                c.setFaxNo(rs.getString(i++));
                c.setPriceConcernCode(rs.getString(i++));
                long id = rs.getLong(i++);
                // wasNull refers to the cluster id just read. When it is null the cluster code
                // column is skipped with i++ so the index stays aligned.
                if(!rs.wasNull())
                {
                    c.setInvoiceCluster(new Cluster(id));
                    c.getInvoiceCluster().setCode(rs.getString(i++));
                } else
                {
                    i++;
                }
                c.setInvoiceCouplingCode(rs.getString(i++));
                c.setRemark(rs.getString(i++));
                id = rs.getLong(i++);
                // The customer's own billing info (column 22) wins; in that case column 23 is
                // skipped. Otherwise the debtor's billing info (column 23) is used, and a load
                // failure there is handled without aborting the export.
                if(!rs.wasNull())
                {
                    c.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    genericLoad(c.getCustomerBillingInfo());
                    i++;
                } else
                {
                    id = rs.getLong(i++);
                    if(!rs.wasNull())
                        try
                        {
                            c.setCustomerBillingInfo(new CustomerBillingInfo(id));
                            genericLoad(c.getCustomerBillingInfo());
                        }
                        catch(Exception ex)
                        {
                            ExceptionHandlerServer.handle(ex);
                        }
                }
                // Payment-term code and net days are filled only when billing info with payment
                // terms was loaded; if the lookup returns several rows, the last one wins.
                if(c.getCustomerBillingInfo() != null && c.getCustomerBillingInfo().getPaymentTerms() != null)
                {
                    stmtPaymentTerm.setLong(1, c.getCustomerBillingInfo().getPaymentTerms().getID());
                    if(rsPT != null)
                        rsPT.close();
                    for(rsPT = stmtPaymentTerm.executeQuery(); rsPT.next();)
                    {
                        c.getCustomerBillingInfo().getPaymentTerms().setCode(rsPT.getString(1));
                        c.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rsPT.getInt(2));
                    }

                }
                c.setCurrency(new Currency());
                c.getCurrency().setCode(rs.getString(i++));
                c.setPaymentMethod(rs.getInt(i++));
                c.setVatNumber(rs.getString(i++));
                c.getCountry().setCode(rs.getString(i++));
                c.setMinimumInvoiceAmount(rs.getDouble(i++));
                c.setExtraname1(rs.getString(i++));
                c.setLanguage(new Language());
                c.getLanguage().setCode(rs.getString(i++));
                c.getLanguage().setLegacyLanguageCode(rs.getString(i++));
                id = rs.getLong(i++);
                // The employee number column is consumed in both branches; in the null case it is
                // skipped so that column 34 is read next.
                if(!rs.wasNull())
                {
                    c.setServiceEmployee(new Employee());
                    c.getServiceEmployee().setEmployeeNumber(rs.getLong(i++));
                } else
                {
                    c.setServiceEmployee(null);
                    i++;
                }
                // This is column 34; after this block i is 36, and the remaining reads switch to
                // fixed column numbers.
                id = rs.getLong(i++);
                if(!rs.wasNull())
                {
                    c.setServiceTeam(new ServiceTeam());
                    c.getServiceTeam().setCode(rs.getString(i++));
                } else
                {
                    c.setServiceTeam(null);
                    i++;
                }
                id = rs.getLong(36);
                // The invoice address comes from the customer's own invoice address (36 to 39). If
                // none exists, the debtor's invoice address (40 to 43) is used, and there zipcode
                // precedes street.
                if(!rs.wasNull())
                {
                    c.setInvoiceAddress(new Address(id));
                    c.getInvoiceAddress().setStreet(rs.getString(37));
                    c.getInvoiceAddress().setZipCodeNotNull(rs.getString(38));
                    c.getInvoiceAddress().setCity(rs.getString(39));
                } else
                {
                    id = rs.getLong(40);
                    if(!rs.wasNull())
                    {
                        c.setInvoiceAddress(new Address(id));
                        c.getInvoiceAddress().setZipCodeNotNull(rs.getString(41));
                        c.getInvoiceAddress().setStreet(rs.getString(42));
                        c.getInvoiceAddress().setCity(rs.getString(43));
                    }
                }
                // Column 44 is the debtor's customer number, taken from the mandatory join on
                // c.debtor_id.
                c.setDebtor(new Debtor());
                c.getDebtor().setNumber(rs.getLong(44));
                c.setTaxable(rs.getString(45).equals("Y"));
                c.setExportDateFin(rs.getTimestamp(46));
                // National account and chain are created only when their ids are non-null;
                // otherwise they are set to null explicitly.
                long idNA = rs.getLong(47);
                if(!rs.wasNull())
                {
                    c.setNationalAccount(new NationalAccount(idNA));
                    c.getNationalAccount().setCode(rs.getString(48));
                } else
                {
                    c.setNationalAccount(null);
                }
                long idCH = rs.getLong(49);
                if(!rs.wasNull())
                {
                    c.setChain(new Chain(idCH));
                    c.getChain().setCode(rs.getString(50));
                } else
                {
                    c.setChain(null);
                }
                if(!rs.wasNull())
                {
                    c.setSicCode(rs.getString(51));
                    c.getLanguage().setDescription(rs.getString(52));
                    c.setPriceConcernCode(rs.getString(53));
                    c.setLoadingProgram(rs.getString(54));
                    c.getDebtor().setLegalName(rs.getString(55));
                } else
                {
                    c.setSicCode(null);
                    c.getLanguage().setDescription(null);
                    c.setPriceConcernCode(null);
                    c.setLoadingProgram(null);
                    c.getDebtor().setLegalName("");
                }
                arr.add(c);
            } while(true);
        }
        catch(IllegalArgumentException ilaex)
        {
            // Errors are handled here and not rethrown. The caller receives the customers
            // collected so far, or null if the failure happened before the list was created.
            ExceptionHandlerServer.handle(ilaex);
        }
        catch(SQLException sqlex)
        {
            ExceptionHandlerServer.handle(sqlex);
        }
        catch(ServerArchipelException saex)
        {
            ExceptionHandlerServer.handle(saex);
        }
        finally
        {
            // All sub-result sets and statements are closed here, since the loop only closes
            // result sets before re-executing.
            try
            {
                DbUtils.close(rs, stmt);
            	if (rsCP1 != null) rsCP1.close();
            	if (stmtCP1 != null) stmtCP1.close();
            	if (rsCP2 != null) rsCP2.close();
            	if (stmtCP2 != null) stmtCP2.close();
            	if (rsIBU != null) rsIBU.close();
            	if (stmtIBU != null) stmtIBU.close();
            	if (stmtCPC != null) stmtCPC.close();
            	if (rsCPC != null) rsCPC.close();
            	if (rsPT != null) rsPT.close();
            	if (stmtPaymentTerm != null) stmtPaymentTerm.close();
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return arr;
    }

    /**
     * True only when the SUPPRESSPRINTDELNOTE value of this customer's row reads "Y"; any other
     * value gives false.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException {
        String wClName[] = new String[1];
        Object wClVal[] = new Object[1];
        wClName[0] = "CUSTOMER_ID";
        wClVal[0] = customerID;

        Object retVal;

        retVal = HelperService.getObjectByCode("CUSTOMER", "SUPPRESSPRINTDELNOTE", 1, wClName, wClVal);

        return retVal.toString().equals("Y");
    }

    /**
     * Same rule as the single-note flag, read from SUPPRESSPRINTDELNOTEBATCH.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNoteBatch(long customerID) throws ServerArchipelException {
        String wClName[] = new String[1];
        Object wClVal[] = new Object[1];
        wClName[0] = "CUSTOMER_ID";
        wClVal[0] = customerID;

        Object retVal;

        retVal = HelperService.getObjectByCode("CUSTOMER", "SUPPRESSPRINTDELNOTEBATCH", 1, wClName, wClVal);

        return retVal.toString().equals("Y");
    }

    /**
     * True when the user group is linked to the customer's default business unit, and optionally
     * to any business unit that invoices or processes the customer's activities.
     */
    @Override
    public boolean isCustomerAccesibleForUserGroup(long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sSQL = "  select count(1)  "
                        + " from businessunitsperusergroup buug  "
                        + " where buug.usergroup_id = ?  "
                        + " and buug.businessunit_id in ( "
                        + "      select c.defaultbusinessunit_id from customer c where c.customer_id = ? ";

            // Each optional union adds one customer_id placeholder. The binding below must follow
            // the same flag order: invoiced first, then processed.
            if (checkInvoiced)
                sSQL += "    union "
                     +  "    select distinct ca.invoicebusinessunit_id from customeractivities ca where ca.customer_id = ? ";

            if (checkProcessed)
                sSQL += "    union "
                     +  "    select distinct ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? ";

            sSQL += "  )";

            stmt = con.prepareStatement(sSQL);

            // Placeholders are numbered from 1 through pre-increment, so the user group is always
            // first and the customer id fills every later slot.
            int i = 0;

            stmt.setLong(++i, userGroupID);
            stmt.setLong(++i, customerID);

            if (checkInvoiced)
                stmt.setLong(++i, customerID);

            if (checkProcessed)
                stmt.setLong(++i, customerID);

            rs = stmt.executeQuery();

            if (!rs.next())
                return false;

            // The union removes duplicate unit ids, so the count is the number of matching links;
            // any positive count grants access.
            return rs.getInt(1) > 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Counts the customer's product-list entries with automatic sales on whose product has
     * typeofmerchandise 2; at least one gives true.
     */
    @Override
    public boolean existsPLPCForCustWithAutomaticSalesON(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sSQL = "select COUNT(1) from productlistpercustomer plpc, product p "
                        + " where plpc.customer_id = ? "
                        + " and   plpc.automaticsales = 'Y'  "
                        + " and   p.product_id = plpc.product_id  "
                        + " and   p.typeofmerchandise = 2 ";

            stmt = con.prepareStatement(sSQL);

            int i = 0;

            stmt.setLong(++i, customerID);

            rs = stmt.executeQuery();

            if (!rs.next())
                return false;

            return rs.getInt(1) > 0;

        } catch (Exception e) {
            // A failure is handled and reported as no such entry.
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private String getPlantDeparment(long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select pd.description from plantdepartment pd where pd.plantdepartment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // A single space is returned when the department is missing or the query fails, never
            // null.
            if (!rs.next()) {
                return " ";
            }
            return rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return " ";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCustomersForExportToIndaut(long plantId)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        Address madr = null;
        Address vadr = null;
        Address invadr = null;
        MarketSegment mkseg = null;
        Debtor debt = null;
        CustomerBillingInfo cbi = null;
        ServiceTeam st = null;
        SalesArea sa = null;
        String remark = null;
        try {

            Connection con = Transaction.getConnection();
            // Columns are read back by position below, so the select list and the read order in
            // the loop must change together.
            String sqlStatement = "select cu.customer_id, cu.customernumber, cu.searchname, cu.name, cu.mailaddress_id, mailadr.street, mailadr.zipcode, mailadr.city, \n"
                    + "       cu.visitaddress_id, adr.street, adr.zipcode, adr.city, coalesce(invadr.address_id, debtadr.address_id), \n"
                    + "       cu.phoneno, cu.faxno, debt.customernumber, mark.code, coalesce((select cbid.consolidatedinvoice\n"
                    + "                                                                                               from customerbillinginfo cbid\n"
                    + "                                                                                               where cbid.customer_id=debt.customer_id ),'N') consolidated,\n"
                    + "       cu.remark , cu.active, cu.dateactive ,cu.extraname1, \n"
                    + "       serv.code, s.code, cu.dateinactive, (select r.code\n"
                    + "                                            from reasoncode r, contractspercustomer cc\n"
                    + "                                            where cc.customer_id=cu.customer_id\n"
                    + "                                            and cc.lostreason_id=r.reasoncode_id\n"
                    + "                                            and cc.dateactive >= (select max(cc2.dateactive)\n"
                    + "                                                                  from contractspercustomer cc2\n"
                    + "                                                                  where cc2.customer_id=cu.customer_id )) reasoncd,\n"
                    + "       cu.legalname,cu.legacycustomernumber                                                                \n"
                    + "from   customer cu left outer join address invadr on cu.invoiceaddress_id=invadr.address_id\n"
                    + "       left outer join serviceteam serv on cu.serviceteam_id=serv.serviceteam_id\n"
                    + "       , address mailadr, address adr, \n"
                    + "        customer debt left outer join address debtadr on debt.invoiceaddress_id=debtadr.address_id,\n"
                    + "       marketsegment mark, salesarea s, businessunit dbu \n"
                    + "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"
                    + "(dbu.plant_id = ? \n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buproc\n"
                    + "          where cua.processbusinessunit_id = buproc.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buproc.plant_id = ? )\n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buinv\n"
                    + "          where cua.invoicebusinessunit_id = buinv.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buinv.plant_id = ? ))\n"
                    + "and cu.mailaddress_id = mailadr.address_id\n"
                    + "and cu.visitaddress_id = adr.address_id\n"
                    + "and cu.debtor_id = debt.customer_id\n"
                    + "and cu.marketsegment_id=mark.marketsegment_id\n"
                    + "and cu.salesarea_id =s.salesarea_id";

            stmt = con.prepareStatement(sqlStatement);
            // The same plant id fills all three placeholders: the default business unit's plant
            // and the two customeractivities checks. A customer matching any of them is exported
            // once, since the EXISTS tests do not multiply rows.
            stmt.setLong(1, plantId);
            stmt.setLong(2, plantId);
            stmt.setLong(3, plantId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                Customer cu = new Customer(rs.getLong(idx++));
                cu.setNumber(rs.getLong(idx++));
                cu.setSearchName(rs.getString(idx++));
                cu.setName(rs.getString(idx++));
                madr = new Address(rs.getLong(idx++));
                madr.setStreet(rs.getString(idx++));
                madr.setZipCodeNotNull(rs.getString(idx++));
                madr.setCity(rs.getString(idx++));
                cu.setMailAddress(madr);
                vadr = new Address(rs.getLong(idx++));
                vadr.setStreet(rs.getString(idx++));
                vadr.setZipCodeNotNull(rs.getString(idx++));
                vadr.setCity(rs.getString(idx++));
                cu.setVisitAddress(vadr);
                // This id is the customer's own invoice address or, when that is absent, the
                // debtor's invoice address, because of the coalesce in the select.
                invadr = new Address(rs.getLong(idx++));
                // Only the id comes from the result set; genericLoadInfo fills the rest of the
                // address, so it does not move idx.
                this.genericLoadInfo(invadr);
                cu.setInvoiceAddress(invadr);
                cu.setPhoneNo(rs.getString(idx++));
                cu.setFaxNo(rs.getString(idx++));
                debt = new Debtor();
                debt.setNumber(rs.getLong(idx++));
                cu.setDebtor(debt);
                mkseg = new MarketSegment();
                mkseg.setCode(rs.getString(idx++));
                cu.setMarketSegment(mkseg);
                cbi = new CustomerBillingInfo();
                // The sub-select is wrapped in coalesce with 'N', so a debtor without billing info
                // reads as not consolidated instead of failing on null.
                cbi.setConsolidatedInvoice(rs.getString(idx++).equals("Y"));
                cu.getDebtor().setCustomerBillingInfo(cbi);
                remark = rs.getString(idx++);
                // Semicolons and newlines become spaces, so an exported remark stays on one line
                // and free of semicolons. Null and empty remarks pass through unchanged.
                if (remark != null && !remark.equals("")) {
                    remark = remark.replace(';', ' ');
                    remark = remark.replace('\n', ' ');
                }

                cu.setRemark(remark);
                // A null ACTIVE value throws here; the catch then returns the customers read so
                // far, not an empty list.
                cu.setActive(rs.getString(idx++).equals("Y"));
                cu.setDateActive(rs.getDate(idx++));
                cu.setExtraname1(rs.getString(idx++));
                st = new ServiceTeam();
                st.setCode(rs.getString(idx++));
                cu.setServiceTeam(st);
                sa = new SalesArea();
                sa.setCode(rs.getString(idx++));
                cu.setSalesArea(sa);
                cu.setDateInactive(rs.getDate(idx++));
                cu.setVatNumber(rs.getString(idx++));
                cu.setLegalName(rs.getString(idx++));
                cu.setLegacyCustomerNumber(rs.getString(idx++));
                al.add(cu);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public PersistentObject getCustomerForDistributionPoint(long id)
            throws ServerArchipelException {
        Customer customer = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT B.CUSTOMER_ID "
                    + " FROM DISTRIBUTIONPOINT A "
                    + " LEFT OUTER JOIN DELIVERYPOINT B ON A.DELIVERYPOINT_ID = B.DELIVERYPOINT_ID where a.DISTRIBUTIONPOINT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // No row means the distribution point does not exist. A point without a delivery point
            // still gives a row, through the outer join.
            if (!rs.next()) {
                return null;
            }
            // Only the id is set on the returned customer; nothing else is loaded.
            return new Customer(rs.getLong(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Customer> getCollectionByCustomerNumberRange(long minNumber, long maxNumber)
            throws ServerArchipelException {
        ArrayList list = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement = " select c.customer_id, c.customernumber "
                    + " from customer c "
                    + "where c.customernumber >= ? "
                    + " and c.customernumber <= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minNumber);
            stmt.setLong(2, maxNumber);

            rs = stmt.executeQuery();

            while (rs.next()) {
                cust = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                list.add(cust);
            }

            return list;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public InvoiceFrequency getCustomerDefaultFrequency(long custID)
            throws ServerArchipelException {
        Customer customer = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = new StringBuilder("SELECT CU.INVOICEFREQUENCY_ID,I.INVOICEFREQUENCYNUMBER, I.FACTORYDESCRIPTION, ")
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("I.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY"))
                    .append("FROM CUSTOMER CU, INVOICEFREQUENCY I\n")
                    .append("WHERE CU.CUSTOMER_ID = ? \n")
                    .append("AND I.INVOICEFREQUENCY_ID = CU.INVOICEFREQUENCY_ID").toString();

            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // Placeholder 1 belongs to the description sub-select, which comes before the WHERE
            // clause in the text, so the language id must be bound before the customer id.
            stmt.setLong(1, languageID);
            stmt.setLong(2, custID);
            rs = stmt.executeQuery();
            // Returns null when the customer is missing or has no matching invoice frequency,
            // because of the inner join.
            if (!rs.next()) {
                return null;
            }
            InvoiceFrequency invf = new InvoiceFrequency(rs.getLong(1));
            invf.setInvoiceFrequencyNumber(rs.getInt(2));
            invf.setFactoryDescription(rs.getString(3));
            // Only the description in the current session language is attached; the frequency
            // carries no other translations.
            DescriptionObject dobj = new DescriptionObject();
            dobj.setDescription(rs.getString(4));
            dobj.setLanguage(new Language(languageID));
            invf.addDescription(dobj);

            return invf;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getCustomerDefaultBusinessUnitID(long custID)
            throws ServerArchipelException {
        Customer customer = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT CU.DEFAULTBUSINESSUNIT_ID FROM CUSTOMER CU WHERE CU.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // -1 stands for both a missing customer and a failed query.
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getCustomerPlantID(long custID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PLANT_ID from CUSTOMER C, PLANTDEPARTMENT P where C.CUSTOMER_ID = ? and C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // -1 for a missing customer, a customer without a matching plant department, or a
                // failed query.
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(long businessUnitID, boolean onlyActive)
            throws ServerArchipelException {
        // Maps each debtor to the customers billed through it. Rows are ordered by debtor_id, so
        // all rows for one debtor arrive together.
        HashMap<Customer, ArrayList<Customer>> ret = new HashMap<Customer, ArrayList<Customer>>();
        ArrayList<Customer> list = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = " SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DEBTOR_ID, D.CUSTOMERNUMBER, D.NAME, CBI.FINANCECHARGEPUTON, CBI.STATEMENTPERCUSTOMER \n"
                    + " FROM CUSTOMER C, CUSTOMER D, CUSTOMERBILLINGINFO CBI\n"
                    + " WHERE C.DEBTOR_ID = D.CUSTOMER_ID\n"
                    + "       AND D.CUSTOMER_ID = CBI.CUSTOMER_ID\n"
                    + "       AND C.ACTIVE = ? \n"
                    + "       AND (C.DEFAULTBUSINESSUNIT_ID = ? \n"
                    + "             OR\n"
                    + "            C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n"
                    + "                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?)\n"
                    + "           ) order by c.debtor_id";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The flag selects customers whose ACTIVE equals it: passing false returns only
            // inactive customers, not all of them.
            stmt.setString(idx++, onlyActive ? "Y" : "N");
            stmt.setLong(idx++, businessUnitID);
            // The business unit id is bound twice: as the default business unit and as the invoice
            // business unit in customeractivities.
            stmt.setLong(idx++, businessUnitID);

            Customer cust = null;

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                Debtor debtor = new Debtor(rs.getLong(idx++));
                debtor.setNumber(rs.getLong(idx++));
                debtor.setName(rs.getString(idx++));

                CustomerBillingInfo cbi = new CustomerBillingInfo();
                cbi.setFinanceChargePutOn(rs.getInt(idx++));
                cbi.setStatementPerCustomer("Y".equalsIgnoreCase(rs.getString(idx++)));
                debtor.setCustomerBillingInfo(cbi);

                cust.setDebtor(debtor);

                // The first row for a debtor only creates the key; the list is built just below.
                if (!ret.keySet().contains(debtor)) {
                    ret.put(debtor, null);
                }
                list = ret.get(debtor);
                if (list == null) {
                    list = new ArrayList();
                    // On the first row for a debtor, a customer that is its own debtor is left out
                    // of its list. Rows after that are added without this check.
                    if (cust.getID() != debtor.getID()) {
                        list.add(cust);
                    }
                    ret.put(debtor, list);
                } else {
                    list.add(cust);
                }

            }

            return ret;
        } catch (Exception e) {
            // On failure the map holds the debtors read so far.
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public ArrayList getDebtorsForFinanceChargeGeneration(long businessUnitID, boolean onlyActive)
            throws ServerArchipelException {
        ArrayList list = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only customers that are their own debtor qualify, so each row is a debtor.
            String sqlStatement
                    = " SELECT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n"
                    + " FROM CUSTOMER \n"
                    + " WHERE CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID \n"
                    + "       AND CUSTOMER.ACTIVE = ? \n"
                    + "       AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n"
                    + "             OR\n"
                    + "            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n"
                    + "                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?) \n"
                    + "           ) ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // As in the map variant, false selects inactive customers only.
            stmt.setString(idx++, onlyActive ? "Y" : "N");
            stmt.setLong(idx++, businessUnitID);
            stmt.setLong(idx++, businessUnitID);

            Customer cust = null;

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                list.add(cust);
            }
            return list;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long isDeliveryDay(long customerID, int dayNumber)
            throws ServerArchipelException {
        // Passing -1 means no merchandise filter is added to the query.
        return isDeliveryDay(customerID, dayNumber, -1);
    }

    @Override
    public long isDeliveryDay(long customerID, int dayNumber, int typeOfMerchandise)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Returns the DAY_ID of a delivery day matching the customer and day number, or -1
            // when there is none or the query fails. Only the first row is used.
            stmtLoadAll = con.prepareStatement(
                    new StringBuilder("select ")
                    .append(" c.DAY_ID from CUSTOMERDELIVERYDAY c, DAY d ")
                    .append("where CUSTOMER_ID = ? ")
                    .append("and d.DAYNUMBER = ? ")
                    .append("and c.DAY_ID = d.DAY_ID ")
                    .append(typeOfMerchandise > 0 ? " and c.TYPEOFMERCHADISE = ? " : "").toString());
            stmtLoadAll.setLong(1, customerID);
            stmtLoadAll.setInt(2, dayNumber);
            if (typeOfMerchandise > 0) {
                // merchandise types 3 and 4 are looked up under type 1
                if (typeOfMerchandise == 3 || typeOfMerchandise == 4) {
                    stmtLoadAll.setInt(3, 1);
                } else {
                    stmtLoadAll.setInt(3, typeOfMerchandise);
                }
            }

            rs = stmtLoadAll.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            // Close failures are handled here so they never replace the value already returned.
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

    }

    @Override
    public boolean existsCommonCustomer(long customerID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // The condition added below is appended after "1 = 1", which lets it start with AND.
        String sql = "SELECT COUNT(*) FROM CUSTOMER C WHERE 1 = 1 ";
        sc.addCondition("C.COMMONCUSTOMER_ID", 1, customerID, 9);
        // A result that cannot be converted becomes -1 and counts as not existing.
        int count = ABSUtil.toInt(selectOneColumnGeneric(sql, sc),-1);
        if (count > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean existsNonActiveSDLPerCustomer(long customerID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Counts standard delivery lines whose DATEINACTIVE is already past, over delivery schemes
        // of the given customer and product lists of that same customer.
        String sql = "SELECT COUNT(*)   FROM CUSTOMERDELIVERYSCHEME  A,DELIVERYSCHEME B, DAY   ,STANDARDDELIVERYLINE C  , PRODUCTLISTPERCUSTOMER D  "
                + "WHERE   A.DAY_ID = DAY.DAY_ID    "
                + "AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID    "
                + "AND C.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "
                + "AND   C.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID "
                + "AND   D.CUSTOMER_ID =A.CUSTOMER_ID    AND C.DATEINACTIVE < SYSDATE     ";
        sc.addCondition("A.CUSTOMER_ID", 1, customerID, 9);
        // As above, a result that cannot be converted gives -1 and thus false.
        int count = ABSUtil.toInt(selectOneColumnGeneric(sql, sc),-1);
        if (count > 0) {
            return true;
        }
        return false;
    }

     /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCustomerInACluster(obvatia.util.ProxyCallbackProgressListener, java.util.ArrayList, long, java.sql.Date, long)
     */
    @SuppressWarnings("unchecked")
	public ArrayList getCustomerInACluster(ProxyCallbackProgressListener proxyPL, ArrayList customersIDs, long clusterID, Date invoiceDate, long currentBU_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ArrayList custnotInvoiced = null;
        ResultSet rs = null;

        try {
            int nr = 0 ;
             String sqlStatement = "select cu.customer_id, cu.customernumber, cu.name, bu.code\n" +
             	                   "  from customer cu, customerspercluster cc, businessunit bu, customeractivities cua \n" +
             	                   " where cu.customer_id = cc.customer_id \n" +
             	                   "   and cu.defaultbusinessunit_id = bu.businessunit_id\n" +
                                   "   and cc.cluster_id = ? " +
                                   "   and cu.dateactive < ? " +
                                   "   and bu.businessunit_id = ? " +
                                   "   and cua.customer_id = cu.customer_id " +
                                   "   and cua.invoicebusinessunit_id = ? and cua.cutoffdate <= ? ";
            if (customersIDs != null && customersIDs.size() > 0 ) {
                String sqlStatement1 = null ;
                // Each "not in" list holds at most 900 placeholders, so longer id lists are split
                // into several lists joined with "and". For example, 1900 ids give three lists of
                // 900, 900 and 100.
                int iCustSize = 900 ;  // maximum number of ids per "not in" list
                int k ;
                int j ;
                Iterator itVar = customersIDs.iterator() ;
                Iterator itValue = customersIDs.iterator() ;
                sqlStatement1 = sqlStatement ;
                
                StringBuilder sBuilder = new StringBuilder();
      		    ABSUtil.concatenateStringsToStringBuilder(sBuilder, sqlStatement1) ;
                 // The outer bound allows size/900 + 1 lists, but the hasNext check stops early
                 // when the size is an exact multiple. For example, 1800 ids give two lists, not
                 // three.
                 for (k=0; k<= (customersIDs.size()/iCustSize) && itVar.hasNext(); k++) {
                    // The first id of each list is used up here, so the inner loop starts at 1 and
                    // adds at most 899 more placeholders.
                    itVar.next() ;
                    ABSUtil.concatenateStringsToStringBuilder(sBuilder, new String[]{ " and cu.customer_id not in (? " }) ;
                    for (j=1; itVar.hasNext() && j < iCustSize; j++) {
                        itVar.next() ;
                        ABSUtil.concatenateStringsToStringBuilder(sBuilder, new String[]{ ",? "}) ;
                    }
                    ABSUtil.concatenateStringsToStringBuilder(sBuilder, new String[]{ " ) "} ) ;
                    if (logger.isDebugEnabled())
                        logger.debug("sqlStatement = " + sBuilder.toString());
                }  
                sqlStatement1 = sBuilder.toString() ;
                stmt = con.prepareStatement(sqlStatement1);
                // Five fixed parameters come first, in the order of the base statement. The ids
                // follow from index 6 in the same iteration order used to write the placeholders,
                // so both loops must walk the list the same way.
                int i = 1 ;
                stmt.setLong(i++, clusterID);
                stmt.setDate(i++, invoiceDate);
                stmt.setLong(i++, currentBU_ID);
                // The current business unit is bound twice: once for the customer's default unit
                // and once for the invoicing unit in customeractivities.
                stmt.setLong(i++, currentBU_ID);
                stmt.setDate(i++, invoiceDate);
                for (k=0; k<=(customersIDs.size()/iCustSize); k++) {
                    for (j=0; itValue.hasNext() && j<iCustSize; j++)  {
                        long customerID = (Long)itValue.next() ;
                        if (logger.isDebugEnabled())
                            logger.debug("customerID = " + i + " " + customerID);
                        stmt.setLong(i++, customerID);
                    }
                }
                rs = stmt.executeQuery(); 
            }
            else {
                stmt = con.prepareStatement(sqlStatement) ;
                stmt.setLong(1, clusterID);
                stmt.setDate(2, invoiceDate);
                stmt.setLong(3, currentBU_ID);
                stmt.setLong(4, currentBU_ID);
                stmt.setDate(5, invoiceDate);
                rs = stmt.executeQuery();
            }
            // The list is created only when the first row arrives, so the method returns null, not
            // an empty list, when no customer qualifies or the query fails.
            while (rs.next()) {
                long custId = rs.getLong(1) ;
                if (custnotInvoiced == null)
                    custnotInvoiced = new ArrayList() ;
                String buCode = rs.getString(4) ;
                // Rows whose business unit code isIBUCodeFromLST accepts are skipped. They are
                // neither returned nor counted in nr.
                if (!AppServer.getInstance().isBUCodeFromLST(buCode)) {
                    custnotInvoiced.add(custId) ;
                    // The progress line shows the customer id and the customer number, each
                    // left-padded to 20 characters.
                    proxyPL.setMessage(ABSUtil.LeftPadAndTrim(String.valueOf(custId), 20, ' ') + ABSUtil.LeftPadAndTrim(String.valueOf(rs.getLong(2)), 20, ' ')) ;
                    nr++ ;
                }
            }
            proxyPL.setMessage("Number of customers updated  " + nr) ;
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return custnotInvoiced ;
    }
    
    public String getExtraname1ByCustomerId(long customerId)throws ServerArchipelException{
    	Connection con = Transaction.getConnection();        
    	String extraname1 = null;      	
		PreparedStatement stmt     = null;
        ResultSet  	      rs       = null;
        Customer	      c        = null;
        
        try{
        	String sqlStatement = " select c.extraname1 from customer c where c.customer_id=?";
            stmt = con.prepareStatement(sqlStatement);  
            stmt.setLong(1, customerId );
            rs = stmt.executeQuery();
            // Only the first row is read. extraname1 stays null when the customer does not exist
            // or the query fails.
            if(rs.next()){                	
            	extraname1 =rs.getString(1);                	                
            }           
        }catch(Exception e){
            	ExceptionHandlerServer.handle(e);
        }finally{
                DbUtils.close(rs, stmt);
        }
        return extraname1;
    }
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#updateSalesPerson(int, java.lang.String, int, long, java.lang.String, long, java.lang.String)
     */
    @SuppressWarnings("unchecked")
	public ArrayList updateSalesPerson(int selectZIPCode, String zipCode, int selectReplace, 
            long currentSalesPersonID, 
            String currentPerson, 
            long newSalesPersonID, String newPerson) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet  rs = null ;
        ArrayList result = new ArrayList() ;
        String line = "" ;
        String plpcIDs = "" ;
        try {
            String sqlStatement = "SELECT CU.CUSTOMERNUMBER, CU.NAME, A.ZIPCODE, (SELECT AC.CODE FROM ACTIVITY AC WHERE AC.ACTIVITY_ID = CA.ACTIVITY_ID) \"ACTIVITY\", PG.CODE \"PRODUCTGROUP\"," +
                                 "PR.CODE \"PRODUCT\", (SELECT SD.CODE FROM SIZEDEFINITION SD WHERE SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) \"SIZE\", " +
                                 "(SELECT FM.CODE FROM FINISHINGMETHOD FM WHERE FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) \"FM\", " +
                                 " PLPC.SALESEMPLOYEE_ID, PLPC.PRODUCTLISTPERCUSTOMER_ID, (SELECT RPAD(TO_CHAR(E.EMPLOYEENUMBER),5,' ') || RPAD(E.SEARCHNAME,10,' ') FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = PLPC.SALESEMPLOYEE_ID) \"OLDEMP\"" +
            				     " FROM CUSTOMER CU, ADDRESS A, CUSTOMERACTIVITIES CA,  PRODUCTGROUPPERCUSTOMER PGC, PRODUCTGROUP PG, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT PR " +
            				     "WHERE CU.VISITADDRESS_ID = A.ADDRESS_ID ";
            // A selectZIPCode of 1 matches the zip code exactly. Any other value does a prefix
            // match, and the "%" is appended at bind time below.
            if (selectZIPCode == 1 )
                sqlStatement += "AND A.ZIPCODE = ? " ;
            else
                sqlStatement += "AND A.ZIPCODE LIKE ? " ;
            sqlStatement += "AND CA.CUSTOMER_ID = CU.CUSTOMER_ID AND (CU.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) " + 
                            "AND PGC.CUSTOMER_ID = CU.CUSTOMER_ID AND PG.PRODUCTGROUP_ID = PGC.PRODUCTGROUP_ID AND PG.ACTIVITY_ID = CA.ACTIVITY_ID AND PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID AND PLPC.CUSTOMER_ID = CU.CUSTOMER_ID AND PLPC.PRODUCT_ID = PR.PRODUCT_ID AND PLPC.DATEINACTIVE > SYSDATE ";
            // A selectReplace of 2 limits the rows to those assigned to currentSalesPersonID.
            // Otherwise every active product list row in the selection is reassigned.
            if (selectReplace == 2)
                sqlStatement += " AND PLPC.SALESEMPLOYEE_ID = ? "  ;
            sqlStatement += " ORDER BY CU.CUSTOMERNUMBER," +
                            "\"ACTIVITY\", PG.CODE, \"PRODUCT\", \"SIZE\"," +
                            "\"FM\" ";
            stmt = con.prepareStatement(sqlStatement);  
            // Parameters are bound in the order the clauses were appended: zip code, the business
            // unit twice, then the optional sales employee.
            int index = 1 ;
            if (selectZIPCode == 1 )
                stmt.setString(index++, zipCode);
            else
                stmt.setString(index++, zipCode + "%" );
                // These two binds run for both zip code branches. They fill the default and
                // process business unit placeholders with the session's current unit.
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
            if (selectReplace == 2)
                stmt.setLong(index++, currentSalesPersonID);
            rs = stmt.executeQuery() ;
            StringBuilder buffr = new StringBuilder() ;
            ABSUtil.concatenateStringsToStringBuilder(buffr, plpcIDs) ;
            // Each row becomes a fixed-width report line. Column 11 is the "OLDEMP" subselect, so
            // the old sales person is placed after the zip code even though it is selected last.
            while(rs.next()) {
            // line : customer number, name, zip code, old sales person, activity, product group, product, size, finishing method
                line = ABSUtil.rightPad(rs.getString(1), 9, ' ') + 
                       ABSUtil.rightPad(rs.getString(2), 20, ' ') +
                       ABSUtil.rightPad(rs.getString(3), 15, ' ') +
                       ABSUtil.rightPad(rs.getString(11), 15, ' ') +
                       ABSUtil.rightPad(rs.getString(4), 8, ' ') +
                       ABSUtil.rightPad(rs.getString(5), 10, ' ') +
                       ABSUtil.rightPad(rs.getString(6), 15, ' ') +
                       ABSUtil.rightPad(rs.getString(7), 4, ' ') +
                       ABSUtil.rightPad(rs.getString(8), 4, ' ') ;
                result.add(line) ;
                // The product list ids are collected as "id, id, " so that one update can cover
                // every row that was listed.
                ABSUtil.concatenateStringsToStringBuilder(buffr, new String[]{rs.getString(10), ", "}) ;
            }
            plpcIDs = buffr.toString() ;
            // A length above 2 means at least one id was collected. The trailing ", " is cut off;
            // for example, "12, 34, " becomes "( 12, 34 )".
            if (plpcIDs.length() > 2) {
                plpcIDs = "( " + plpcIDs.substring(0, plpcIDs.length()-2) + " )" ;
                String sqlUpdate = "UPDATE PRODUCTLISTPERCUSTOMER PLPC SET PLPC.SALESEMPLOYEE_ID = ?, PLPC.TIMESTAMP = ?" +
                                   " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID IN " + plpcIDs ;
                // The select statement is closed before the variable is reused, because the
                // finally block closes only the statement it holds last.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlUpdate) ;
                stmt.setLong(1, newSalesPersonID);
                // All reassigned rows get the same timestamp, taken once from the clock.
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis())); 
                stmt.executeUpdate() ;
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(rs, stmt) ;
            }
            catch(Exception e) { 
                ExceptionHandlerServer.handle(e) ;
            }
        }
        // The report lines are returned even when the update fails, because errors are passed to
        // the handler rather than rethrown.
        return result ;
    }
    

    
    
    
    
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCustomersForProductConversion(long, int)
     */
    @SuppressWarnings("unchecked")
	public ArrayList getCustomersForProductConversion(long customerID, int selectionType) throws ServerArchipelException {
        Connection  con     = Transaction.getConnection();    
        PreparedStatement 	stmt  		= null; 
        ResultSet  	      	rs    		= null;  
        ArrayList data = null; 
        
        try{
            String sqlStatement = "SELECT c.customer_id, c.customernumber, c.name, c.contractusage \n" +
                                  "FROM customer c \n" +
                                  "WHERE " ;
            String sqlWhere = "" ;
            // Types 1 to 4 select the active customers linked through the debtor, master account,
            // common customer or other customer. Any other value returns just the given customer,
            // whether active or not.
            switch(selectionType) {
            case 1:
                sqlWhere = " c.debtor_id = ? AND c.active = 'Y' " ;
                break;
            case 2:
                sqlWhere = " c.masteraccount_id = ? AND c.masteraccount in (?, ?) AND c.active = 'Y' " ;
                break;
            case 3:
                sqlWhere = " c.commoncustomer_id = ? AND c.active = 'Y' " ;
                break;
            case 4:
                sqlWhere = " c.othercustomer_id = ? AND c.active = 'Y' " ;
                break;
            default:
                sqlWhere = " c.customer_id = ? " ;
                break;
            }
            sqlStatement += sqlWhere +
                            " ORDER BY c.customernumber " ;
            stmt = con.prepareStatement(sqlStatement);  
            int idx = 1;
            Customer c = null ;
            stmt.setLong(idx++, customerID);
            // Type 2 also restricts the master account kind to the values 2 and 3.
            if (selectionType == 2) {
                // master account types 2 and 3
                stmt.setInt(idx++, 2) ;
                stmt.setInt(idx++, 3) ;
            }
            rs = stmt.executeQuery(); 
            // The fetch size is used only as the initial capacity. The list still grows with every
            // row read.
            data = new ArrayList(rs.getFetchSize() );
            while( rs.next() ){
                idx = 1;
                c = new Customer(rs.getLong( idx++ ), rs.getLong( idx++ ));
                c.setName  (rs.getString( idx++ )) ;
                c.setContractUsage(rs.getInt(idx++)) ;
                data.add( c );
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);        	
        }finally{
            DbUtils.close(rs, stmt);
        }
        // data stays null if the query fails before the list is created.
        return data;        
    }

        /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCountryIDForCustomerID(long)
     */
    public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        // The result is 0 when the customer does not exist.
        long countryID = 0 ;
        try {
            String sqlStatement = "SELECT COUNTRY_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?" ;
            stmt = con.prepareStatement(sqlStatement) ;
            stmt.setLong(1, customerID) ;
            rs = stmt.executeQuery() ;
            if (rs.next())
                countryID = rs.getLong(1) ;
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return countryID ;
    }
    
    
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getDeltoCustomersForDebtorOrPayBy(long, boolean)
     */
    @SuppressWarnings("unchecked")
	public ArrayList getDeltoCustomersForDebtorOrPayBy(long customerID, boolean allBu) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        ArrayList customers = null;
        // Without a current business unit, -1 is used, and the unit filter below is then left out
        // even when allBu is false.
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1 ;
        try {
            // Delivery customers are returned if their bill-to customer either is the given
            // customer or names it as pay-by customer. The given customer itself is excluded.
            String sqlStatement = " select c.customer_id,\n" +
                                  "       c.customernumber,\n" +
                                  "       c.name,\n" +
                                  "       c.visitaddress_id, " +
                                  "      a.street, a.zipcode, a.city, \n" +
                                  "       c.systemuser_id,\n" +
                                  "       c.timestamp,\n" +
                                  "       c.defaultbusinessunit_id,\n" +
                                  "       bu.code, bu.description,\n" +
                                  "       billTo.Customernumber, billTo.Name,\n" +
                                  "       p.code, p.name\n" +
                                  "  from customer c, businessunit bu, customerbillinginfo cbi, customer_link billTo, plant p, " +
                                  "      address a \n" +
                                  " where c.customer_id <> ? \n" +
                                  "   and c.defaultbusinessunit_id = bu.businessunit_id\n" +
                                  "   and bu.plant_id = p.plant_id\n" +
                                  "   and c.debtor_id = billTo.Customer_Link_Id\n" +
                                  "   and cbi.customer_id = billTo.Customer_Link_Id\n" +
                                  "   and (cbi.paybycustomer_link_id = ? OR cbi.customer_id = ?) " +
                                  "   and a.address_id = c.visitaddress_id \n " +                            
                                  (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ")+
                                  " order by c.customernumber " ;
            stmt = con.prepareStatement(sqlStatement) ;
            int idx = 1;
            // customerID fills three placeholders: the exclusion, the pay-by match and the bill-to
            // match.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            if (!allBu && businessUnitId != -1)
                stmt.setLong(idx++, businessUnitId);
            rs = stmt.executeQuery() ;
            customers = new ArrayList(rs.getFetchSize()) ;
            Customer cust = null ;
            // The idx reads must follow the select list column by column. Adding or reordering a
            // column shifts every later value.
            while(rs.next()) {
                idx = 1 ;
                cust = new Customer(rs.getLong(idx++)) ;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++)) ;
                cust.setVisitAddress(new Address(rs.getLong(idx++))) ;
                cust.getVisitAddress().setStreet(rs.getString(idx++)) ;
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++)) ;
                cust.getVisitAddress().setCity(rs.getString(idx++)) ;
                cust.setSystemUserID(rs.getLong(idx++)) ;
                cust.setTimestamp(rs.getTimestamp(idx++)) ;
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++))) ;
                cust.getDefaultBU().setCode(rs.getString(idx++)) ;
                cust.getDefaultBU().setDescription(rs.getString(idx++)) ;
                // The debtor and plant objects carry only the number/name and code/name read here.
                // No ids are set on them.
                cust.setDebtor(new Debtor()) ;
                cust.getDebtor().setNumber(rs.getLong(idx++)) ;
                cust.getDebtor().setName(rs.getString(idx++)) ;
                cust.getDefaultBU().setPlant(new Plant()) ;
                cust.getDefaultBU().getPlant().setCode(rs.getString(idx++)) ;
                cust.getDefaultBU().getPlant().setName(rs.getString(idx++)) ;
                customers.add(cust) ;
            }
        } 
        catch(Exception e) {
            // On failure this method returns null, while an empty result gives an empty list.
            ExceptionHandlerServer.handle(e);
            return null ;
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return customers ;
    }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#isRestrictOnMAProducts(long)
     */
    public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"} ;
        Object[] colValues = {customerID} ;
        Object result = HelperService.getObjectByCode("CUSTOMER", "RESTRICTONMAPRODUCTS", 1, colNames, colValues) ;
        // Only the exact value "Y" counts as restricted. Any other value returns false.
        return result.toString().equals("Y");
    }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getBillToCustomerID(long)
     */
    public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        // -1 marks a customer that does not exist. A row with a null DEBTOR_ID yields 0 from
        // getLong.
        long billToCustomerID = -1 ;
        try {
            String sqlStatement = "SELECT DEBTOR_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?" ;
            stmt = con.prepareStatement(sqlStatement) ;
            stmt.setLong(1, delToCustomerID) ;
            rs = stmt.executeQuery() ;
            if (rs.next())
                billToCustomerID = rs.getLong(1) ;
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return billToCustomerID ;
    }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getAddressForCustomer(long, java.lang.String)
     */
    public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        // An empty Address is returned when the type is rejected, no row matches or the query
        // fails.
        Address address = new Address() ;
        try {
            // addressType is part of a column name, so only word characters are accepted
            if (addressType != null && !addressType.matches("\\w*"))
                return address ;
            // addressType is the prefix of the customer column that holds the address id. For
            // example, "visit" selects c.visitaddress_id.
            String sqlStatement = "select a.street, a.zipcode, a.city\n" +
                                  "  from customer c, address a\n" +
                                  " where c."+ addressType + "address_id = a.address_id\n" +
                                  "   and c.customer_id = ?\n" ;
            stmt = con.prepareStatement(sqlStatement) ;
            stmt.setLong(1, customerID) ;
            rs = stmt.executeQuery() ;
            if (rs.next()) {
                address.setStreet(rs.getString(1)) ;
                address.setZipCodeNotNull(rs.getString(2)) ;
                address.setCity(rs.getString(3)) ;
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return address ;
    }

	/**
	*	Checks whether the customer, with consolidated invoicing, has invoice business units
	*	that the debtor has neither as activity nor as default business unit
	*/
	@Override
	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		// The customer's activity business units are compared with the debtor's activity units and
		// with the debtor's default unit; a row counts only if it matches neither.
		String sqlStatement =		
			" select count(1) "		
			+ " from customer cu, customeractivities cca "			
			+ " where cu.customer_id = cca.customer_id"			
			+ " and cu.customer_id = ? "			
			+ " and 'Y' = (select cbi.consolidatedinvoice"			
				+ "             from customerbillinginfo cbi"
				+ "             where cbi.customer_id = ?) "
			+ " and cca.invoicebusinessunit_id not in (select dca.invoicebusinessunit_id"								
				+ "   from customer deb, customeractivities dca"
				+ "   where deb.customer_id = dca.customer_id"
				+ " and deb.customer_id = ?) " 
			+ " and cca.invoicebusinessunit_id != (select deb.defaultbusinessunit_id"
				+ "   from customer deb"
				+ " where deb.customer_id = ?) "
				;
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Only the first parameter is the customer; the other three all bind the debtor id.
			stmt.setLong(1, customerID);
			stmt.setLong(2, debtorID);
			stmt.setLong(3, debtorID);
			stmt.setLong(4, debtorID);
			
			rs = stmt.executeQuery();

			if(rs.next()) {
					result = rs.getLong(1) > 0;
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


    @Override
    public ArrayList getCustomerInfoForCFD(long id) throws ServerArchipelException {
            
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customerInfo = null;
        try {
            String sqlStatement = " select c.customernumber, c.name, \n" +
                "       c.defaultbusinessunit_id, \n" +
                "       c.phoneno, \n" +
                "       c.debtor_id, \n" +
                "       cu.currency_id, cu.code, cu.description, cu.exchangerate, cu.decimals, cu.invoiceamountdecimals \n" +
                "  from customer c, currency cu \n" +
                " where c.customer_id = ? \n" +
                "   and c.currency_id = cu.currency_id ";        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customerInfo = new ArrayList();
                Customer cust = new Customer(id);
                int idx = 1;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.setPhoneNo(rs.getString(idx++));
                long debtor_id = rs.getLong(idx++);
                cust.setDebtor(new Debtor(debtor_id));
                // The billing info is keyed by the debtor id, not the customer id, and its fields
                // are read by the genericLoad call below.
                cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(debtor_id));
                Currency curr = new Currency(rs.getLong(idx++));
                cust.setCurrency(curr);
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.getCurrency().setDescription(rs.getString(idx++));
                cust.getCurrency().setExchangeRate(rs.getDouble(idx++));
                cust.getCurrency().setDecimals(rs.getInt(idx++));
                cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                
                genericLoad(cust.getDebtor().getCustomerBillingInfo());
                customerInfo.add(cust);
                // The returned list always holds the customer first and the debtor's credit
                // history second; callers depend on this order.
                CustomerCreditHistory custCreditHist = pdCustomerBillingInfo.getCustomerCreditHistory(cust.getDebtor().getID());
                customerInfo.add(custCreditHist);
            }else throw new ExhaustedResultSetException (getResourceBundle().getString("No_data_found"));
        } catch (SQLException | IllegalArgumentException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerInfo;
    }	

	
	/**
	* 
	* returns the occurrences of the customer cost specification in the tables productlistpercustomer and weighingcategpercustomer
	*/
	@Override
	public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) 
    throws ServerArchipelException {
		// Both counts are summed so usages in either table are found. UNION removes duplicate
		// rows, so if both tables give the same count, e.g. 2 and 2, the sum is 2, not 4.
		String sql = new StringBuilder(" SELECT SUM(TC.OCCURRENCES) FROM ( ")
			.append("SELECT COUNT(*) OCCURRENCES ")
			.append("FROM PRODUCTLISTPERCUSTOMER PLPC ")
			.append("WHERE PLPC.CUSTOMER_ID = ").append(customerID)
			.append(" AND PLPC.CUSTOMERCOSTSPECIFICATION_ID = ").append(customerCostSpecificationID)
			.append(" UNION")
			.append(" SELECT COUNT(*) OCCURRENCES")
			.append(" FROM WEIGHINGCATEGPERCUSTOMER WCPC")
			.append(" WHERE WCPC.CUSTOMER_ID = ").append(customerID)
			.append(" AND WCPC.CUSTOMERCOSTSPECIFICATION_ID = ").append(customerCostSpecificationID)
			.append(") TC ").toString();
		
		// A null or unreadable result becomes 0.
		int count = ABSUtil.toInt(selectOneColumnGeneric(sql),0);

		return count;
	}


	/**
	* 
	* Counts the other active customer cost specifications of the customer
	*/
	@Override
	public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) 
		throws ServerArchipelException {
		// Counts active specifications of the customer other than the given one, so a result of 0
		// means the given one is the only active one or there is none.
		String sql = new StringBuilder("SELECT COUNT(*) FROM CUSTOMERCOSTSPECIFICATION CCS")
			.append(" WHERE CCS.ACTIVE = 'Y'")
			.append(" AND CCS.CUSTOMER_LINK_ID = ").append(customerID)
			.append(" AND CCS.CUSTOMERCOSTSPECIFICATION_ID != ").append(customerCostSpecificationID)
			.toString();
		
		int count = ABSUtil.toInt(selectOneColumnGeneric(sql),0);

		return count;	
	}


	@Override
	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException{
		String csvFileSeparator = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			Connection con = Transaction.getConnection();
			String sqlStatement = " select c.csvFileSeparator from customer c" +
			" where c.customernumber=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customernumber);
			rs = stmt.executeQuery();
			if(rs.next())
				csvFileSeparator = rs.getString(1);
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return csvFileSeparator;
	}

	
	/**
	*	Is the customer set to export the delivery notes to CSV?
	*/
	@Override
	public boolean isExportDeliveryNotesToCSV(long ID) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select exportdelnoteinfo" +
					" from customer c" +
					" where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			// A missing customer and a value other than 'Y' in any case both give false.
			if (!rs.next()) {
				return false;

			}
			return "Y".equalsIgnoreCase(rs.getString(1));

		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	/**
	* 
	*load the customer with the given search name for LC transactions
	*/
	@Override
	public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1) 
		throws ServerArchipelException{	
		return getCustomerForLCTTransaction(customerName, res1, false);
		}
			
			
	@Override
	public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1, boolean forIssueBagContents) 
		throws ServerArchipelException{	
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Customer cust=null;
			try {
	
				String sqlStatement = 
		"SELECT C.CUSTOMERNUMBER, C.NAME" +
		",C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME" +
		", C.GARMENTINSURANCE, C.EDIMETHOD" +
		", C.OWNEDCONTAINER,  C.INSCANBASEDFORECAST" + 
		" , C.MASTERACCOUNT_ID" +
		",  C.DEFAULTBUSINESSUNIT_ID" +
		", P.PLANTDEPARTMENT_ID" +
		",  P.CODE" +
		", P.DESCRIPTION" +
		",  C.USEWEARERGARMENTSBUDGET" +
		", C.ORDERINGSTOCKROOM_ID" +
		", C.DEBTOR_ID" +
		", C.COMMONCUSTOMER_ID" +
		", C.OTHERCUSTOMER_ID" +
		", C.CUSTOMERRELATED" +
		"  , C.ACTIVE" +
		", C.DATEACTIVE" +
		", C.DATEINACTIVE" +
		" , C.SERVICETEAM_ID" +
		" ,(select cr.ranking" +
		" from customerranking cr" +
		"  where cr.customerranking_id = C.customerranking_id)" +
		" , C.CURRENCY_ID" +
		", CC.DECIMALS" +
		", CC.CODE" +
		", C.CUSTOMER_ID" + 
		
		"  FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P" +
		" ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID" +
		"  JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID" +

		"  WHERE searchname = ? ";			

				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, customerName);
				
				int rows = 0;

				
				rs = stmt.executeQuery();
		
				while(rs.next()) {
					++rows;	
					// More than one customer with the same search name is an error, not a pick of
					// the first match; the message key depends on whether the lookup is for bag
					// contents.
					if(rows > 1)
						throw new ServerArchipelException(forIssueBagContents ? 
							res1.getString("msgMultipleCustomers1") : 
							res1.getString("msgMultipleCustomers"));
					// The customer id is read from the last select column, 29; the other fields
					// are read by fixed position 1 to 28, so any column added or moved in the
					// select list shifts every index below.
					cust = new Customer(rs.getLong(29));				
					cust.setNumber(rs.getLong(1));
					cust.setName(rs.getString(2));
					cust.setPaymentType(rs.getInt(3));
					cust.setSearchName(rs.getString(4));
					cust.setLegalName(rs.getString(5));
					cust.setGarmentInsurance(rs.getInt(6));
					cust.setEdiMethod(rs.getInt(7));
					cust.setOwnedContainer(rs.getInt(8));
					// A null INSCANBASEDFORECAST, USEWEARERGARMENTSBUDGET or ACTIVE value throws a
					// NullPointerException here, which the catch clause does not list.
					cust.setInscanBasedForecast(rs.getString(9).equals("Y"));
					cust.setMasterAccount(new MasterAccount(rs.getLong(10)));
					
					cust.setDefaultBU(new BusinessUnit(rs.getLong(11)));
		
					// The plant department comes from a left outer join, so its id may be null;
					// wasNull must be checked right after this getLong, before any other column is
					// read.
					long plantDepartmentId = rs.getLong(12);
					if (rs.wasNull())
						cust.setPlantDepartment(null);
					else{
						cust.setPlantDepartment(new PlantDepartment(plantDepartmentId));
						cust.getPlantDepartment().setCode(rs.getString(13));
						cust.getPlantDepartment().setDescription(rs.getString(14));
					}
					
					 cust.setWearerGarmentsBudget(rs.getString(15).equals("Y"));
		
					 long idStockroom = rs.getLong(16);
		
					 if(!rs.wasNull()){
						 cust.setOrderingStockRoom(new StockRoom(idStockroom));
					 }else{
						 cust.setOrderingStockRoom(null);
					 }
					 long idDebtor = rs.getLong(17); 
					 if (!rs.wasNull())
						 cust.setDebtor(new Debtor(idDebtor));
					 long idCommonCust = rs.getLong(18);
					 if (!rs.wasNull())
						 cust.setCommonCustomer(new Customer(idCommonCust));
					 
					 long idOtherCust = rs.getLong(19);
					 if (!rs.wasNull())
						 cust.setOtherCustomer(new Customer(idOtherCust));
					 
					 cust.setCustomerRelated(rs.getInt(20));
					 
					cust.setActive(rs.getString(21).equalsIgnoreCase("Y"));
					cust.setDateActive(rs.getDate(22));
					cust.setDateInactive(rs.getDate(23));
					
					long idServiceTeam = rs.getLong(24);
					if (!rs.wasNull())
						cust.setServiceTeam(new ServiceTeam(idServiceTeam));
					
					// The ranking comes from a scalar subquery and is null when the customer has
					// no ranking; the id -1 only carries the ranking text and names no stored row.
					CustomerRanking cr = new CustomerRanking(-1);
					cr.setRanking(rs.getString(25));
					cust.setCustomerRanking(cr);
					cust.setCurrency(new Currency(rs.getLong(26)));
					cust.getCurrency().setDecimals(rs.getInt(27));
					cust.getCurrency().setCode(rs.getString(28));
				}				
				// No matching search name is also an error, so a non-null result always means
				// exactly one row matched.
				if(rows == 0){
					throw new ServerArchipelException(forIssueBagContents ? 
						res1.getString("msgCustomerNotFound1") : 
						res1.getString("msgCustomerNotFound"));
				}

			} catch (SQLException | IllegalArgumentException| ServerArchipelException e) {
				// Both the not-found and the duplicate exceptions are thrown inside the try and
				// land in this catch, so they reach the caller only through the handler, and this
				// method then returns null.
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return cust;			
		}	
	
	/**
	 * if CRM number already exists then display existing
	 * -if True ->throws Exception with the name and code of the customer for which
	 * CRM Number already exists.	
	 * @param exceptThisID - except this customer ID
	 * @param crmNo
	 * @throws ServerArchipelException
	 */
	private void checkCRMNumber(long exceptThisID, String crmNo) 
			throws ServerArchipelException {
			// The customer's own id is excluded so that saving an existing customer does not clash
			// with its own CRM number.
			DTONumber dto = getCustomerForCrmNumber(exceptThisID, crmNo);
			
			if (dto != null)
				throw new ServerArchipelException(getResourceBundle().getString(
						"CRMAlreadyExists") 
						+" "+dto.getNumber()+" "+dto.getName());
	}
	
	/**
	 * Returns the customer dto for the passed CRM Number
	 * 
	 * @param exceptThisID - except this customer ID
	 * @param crmNo 
	 * @return the customer id, number and name, or null if none is found
	 * @throws ServerArchipelException
	 */
	@Override
	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTONumber dto = null;

		try{
			String sqlStatement = "select c.customer_id"
				+ ", c.customernumber"
				+ ", c.name" 
			+ "   from customer c "
			+ " where c.customer_id <> ? " 
			+ "   and c.crmcustomernumber = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, exceptThisID);
			stmt.setString(2, crmNo);
			
			rs = stmt.executeQuery();
			if (rs.next()){
				int i=1;
				// load DtoNumber id, number,name
				dto = new DTONumber(rs.getLong(i++), rs.getLong(i++), rs.getString(i++));

			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return dto;
	}
	/**
	 * Returns the highest customer number of the internal business unit, apart from the given one,
	 * or -1 if there is none.
	 */
	@Override
	public long getHighstCustNoForInternalBU(long internalBUID,
			long exceptCustNo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// nvl turns an empty max into -1, so a row always comes back; -1 means no other
			// customer number exists for the business unit.
			String sqlStatement = "select " + 
			"nvl(max(c.customernumber), -1) "+
					"  from customer c "
					+ " where c.internalbusinessunit_id = ? " 
					+ "   and c.customernumber <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, internalBUID);
			stmt.setLong(2, exceptCustNo);
			
			rs = stmt.executeQuery();
			if (!rs.next()){
				return -1; // no valid customer number
			}else
			    return rs.getLong(1);
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return -1;
	}

@Override
public PersistentObject getCustomerInfoForCostCenter(long id) throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    Customer customer = new Customer(id);
    ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            String sqlString ="" + TABLE_FIELDS_INI +
                // invoice address of the customer, else of the debtor
                "      ,coalesce(c.invoiceaddress_id,d.invoiceaddress_id), " +
                "\t\t\t\tcoalesce(CIA.street, DIA.street), " +
                "       coalesce(CIA.street2, DIA.street2), " +
                "       coalesce(CIA.zipcode, DIA.zipcode), " +
                "       coalesce(CIA.city, DIA.city), " +
                "       coalesce(CIA.state, DIA.state), " +
                "       coalesce(CIA.county, DIA.county), " +
                "       coalesce(CIA.housenumber, DIA.housenumber), " +
                "       coalesce(CIA.housenumberext, dIA.housenumberext) " +
                
                "" +
                "  from customer c " + 
                "  left outer join address CIA on c.invoiceaddress_id = cia.address_id, " +
            		" customer d " + 
                "  left outer join address DIA on d.invoiceaddress_id = dia.address_id, " +
            		" CUSTOMER ma " + 
                 " where c.customer_id = ? " +
                 "   and c.debtor_id = d.customer_id " +
                 "   and c.masteraccount_id = ma.customer_id ";

            stmt = conn.prepareStatement(sqlString);
            int index = 1;
            stmt.setLong(index, customer.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // readDataIntoObject fills the fields of TABLE_FIELDS_INI and returns the index of
                // the next unread column, where the invoice address columns start.
                int idx = readDataIntoObject(rs, customer, 1, true);
                // load invoice address
                long idInvoiceAddress = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    Address address =
                        new Address(idInvoiceAddress);
                    customer.setInvoiceAddress(address);
                    customer.getInvoiceAddress().setStreet(rs.getString(idx++));
                    customer.getInvoiceAddress().setStreet2(rs.getString(idx++));
                    customer.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
                    customer.getInvoiceAddress().setCity(rs.getString(idx++));
                    customer.getInvoiceAddress().setState(rs.getString(idx++));
                    customer.getInvoiceAddress().setCounty(rs.getString(idx++));
                    customer.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
                    customer.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));                    
                }else{
                    // Skips the eight address columns so that idx stays aligned with the select
                    // list if more columns are ever read after the address.
                    ++idx;++idx;++idx;++idx;++idx;++idx;++idx;++idx;
                }
            } else {
                // An unknown id is raised as a no-data SQLException so the common handler treats
                // it like any other missing row.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
        } catch (IllegalArgumentException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    // A Customer object is returned even when no row matched; only its id is certain to be set.
    return customer;
}

	/**
	* Checks whether unique items are related to the customer, its debtor and, when given,
	* its master account, common customer or other customer
	* @return true if at least one such item exists
	* @throws ServerArchipelException
	*/
	@Override
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID,
										long commonCustomerID, long otherCustomerID) 
											throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	// The IN list always holds the customer and the debtor; each optional id adds a placeholder
	// only when positive, so 0 or a negative value means "not given".
	int noParam = 2;
	
	if (masterAccountID > 0)
	    noParam ++;
	if (commonCustomerID > 0)
	    noParam ++;
	if (otherCustomerID > 0)
	    noParam ++;
	try{
		String sqlStatement = " select 1 from uniqueitem ui "
				+ " where "
				+ " ui.relatedcustomer_id"+
					" in (" + getParams(noParam) + ")";

		stmt = con.prepareStatement(sqlStatement);

		int index = 1;
		// Bind order must match the order of the counts above. Example: master account 7, common
		// customer 0, other customer 9 gives four placeholders bound as customer, debtor, 7, 9.
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, debtorID);
		if (masterAccountID > 0)
		    stmt.setLong(index++, masterAccountID);
		if (commonCustomerID > 0)
		    stmt.setLong(index++, commonCustomerID);
		if (otherCustomerID > 0)
		    stmt.setLong(index++, otherCustomerID);

		rs = stmt.executeQuery();
		// One matching row is enough; the query is not counted, only checked for any result.
		if (!rs.next())
			return false;
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} finally {
		DbUtils.close(rs, stmt);
	}
	return true;
	} 

	/**
	*	return customer number, name and profile number
	*/
	@Override
	public Customer loadCustInfoForCCT(long customerID)
		throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = new Customer(customerID);
		try {
			String sqlStatement = " select c.customernumber, c.name" + ", cbi.profilenumber" + "\n"+
								  "  from customer c, customerbillinginfo cbi" +"\n"+
								  " where c.customer_id = cbi.customer_id" +"\n"+
								  "   and c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// The inner join returns no row when the customer has no billing info; then only the
			// customer id is set.
			if(rs.next()){
					cust.setNumber(rs.getLong(1));
					cust.setName(rs.getString(2));
					CustomerBillingInfo custBillingInfo = new CustomerBillingInfo();
					cust.setCustomerBillingInfo(custBillingInfo);
					// The profile number is stored encrypted and is decrypted on read.
					cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(3)));
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria.ConditionObject co = null;
		String filterSortGroup = null, filterShortName = null;
		long workstationId = -1;
		if (sc != null) {
			// Each consumed condition is removed from sc, so the caller's criteria object no
			// longer holds these fields after the call.
			co = sc.getConditionForField("filterSortGroup");
			if (co != null) {
				filterSortGroup = (String) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("filterShortName");
			if (co != null) {
				filterShortName = (String) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("workstation_id");
			if (co != null) {
				// The value is cast to Long, so a workstation_id condition with any other value
				// type fails here, before the try block.
				workstationId = (Long) co.value;
				sc.removeCondition(co);
			}
		}
		try {
			// Column order is fixed and read by position below: id, number, name, sort group, the
			// four sorting-method columns, client count, session count. Adding a column or a
			// filter means shifting every index after it.
			String sql = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER , " + " C.NAME, upper(CRS.SORTGROUP), " + " SM.LTXSORTINGMETHOD_ID, "
					+ " SM.CODE, " + " SM.DESCRIPTION, " + " SM.SORTTYPE, "
					+ "(SELECT COUNT (0) " + "FROM 		CLIENT CLI ,"
					+ " CLIENTRESIDENT CLIR " + "WHERE 	CLI.CUSTOMER_ID=C.CUSTOMER_ID " + "AND 	CLI.CLIENT_ID=CLIR.CLIENT_ID "
					+ "AND 	CLI.DATEACTIVE <= SYSDATE " + "AND	CLI.DATEINACTIVE > SYSDATE " + "AND	CLIR.CLIENT_ID=CLI.CLIENT_ID "
					+ "AND	CLIR.LAUNDRYSERVICESPARTICIPANT='Y'  ) AS NO_OF_CLIENTS 	 "
					+ ", 	(select count(0)" + "           from LTXSortSession LSS, Ltxsortingstation LSST"
					+ "          where LSS.Customer_ID = c.Customer_ID" + "            and LSS.LTXSORTINGSTATION_ID = lsst.ltxsortingstation_id"
					+ "            and lsst.workstation_id = ? ) "

					+ " FROM 	CUSTOMER C, 	CUSTOMERRESIDENTIALSETTINGS CRS, 	LTXSORTINGMETHOD SM "
					+ " WHERE 	C.CUSTOMER_ID=CRS.CUSTOMER_ID " + " AND 	CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID "
					+ (filterSortGroup != null ? " AND UPPER(CRS.SORTGROUP) LIKE UPPER(?)" : "")
					+ (filterShortName != null ? " AND UPPER(C.NAME) like UPPER(?)" : "")
					+ " AND CRS.CUSTOMERCLIENTS = 0 " + "	ORDER BY C.CUSTOMERNUMBER";
			stmt = con.prepareStatement(sql);
			// The workstation id is always bound as parameter 1 because its placeholder sits in
			// the select list, ahead of any WHERE filter. When no workstation_id condition is
			// given it stays -1.
			stmt.setLong(1, workstationId);
			// the optional prefix filters follow the workstation parameter
			int paramIdx = 2;
			if (filterSortGroup != null) {
				// A trailing % makes the filter a case-insensitive prefix match. For example, "ab"
				// matches "ABC" and "Abx".
				stmt.setString(paramIdx++, filterSortGroup + "%");
			}
			if (filterShortName != null) {
				stmt.setString(paramIdx++, filterShortName + "%");
			}

			rs = stmt.executeQuery();
			ArrayList customerList = new ArrayList();
			while (rs.next()) {
				int idx = 1;

				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
				customer.getCustomerResidentialSettings().setSortGroup(rs.getString(idx++));

				long idSortingMethod = rs.getLong(idx++);
				// When the sorting method id is NULL, its three detail columns are skipped so that
				// idx stays aligned with the two count columns.
				if (!rs.wasNull()) {
					customer.getCustomerResidentialSettings().setLtxSortingMethod(new LTXSortingMethod(idSortingMethod));
					customer.getCustomerResidentialSettings().getLtxSortingMethod().setCode(rs.getString(idx++));
					customer.getCustomerResidentialSettings().getLtxSortingMethod().setDescription(rs.getString(idx++));
					customer.getCustomerResidentialSettings().getLtxSortingMethod().setSortType(rs.getInt(idx++));
				} else {
					idx++;
					idx++;
					idx++;
				}

				customer.setOwnedContainer(rs.getInt(idx++));

				// The customer is marked active only when no sort session exists for it on this
				// workstation (a count of 0).
				customer.setActive(rs.getInt(idx++) == 0);

				customerList.add(customer);
			}
			return customerList;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure the exception goes to the handler and the caller receives null, not an
			// empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadCustomerInfoForInvoiceHeader(InvoiceHeader invoiceheader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The customer columns and their joins are added only when the sold-to customer is the
			// debtor. In that case one query fills both, and the column positions read below
			// depend on this same condition.
			String sqlStatement = "select "
					+ (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()
							? "CUSTOMER.ACTIVE, " + "CUSTOMER.SERVICETEAM_ID, " + "SERVICETEAM.CODE, " + "SERVICETEAM.DESCRIPTION, "
									+ "CUSTOMER.DEFAULTBUSINESSUNIT_ID, " + "defBU.CODE, " + "defBU.DESCRIPTION, " + "CUSTOMER.COUNTRY_ID, "
									+ "p.code, " + "p.name, "
							: "") + "cbi.consolidatedinvoice, CBI.PRINTINVOICE" + ", ( select FL.CODE" + "    from   FORMLAYOUT FL"
							+ "    where  FL.FORMLAYOUT_ID = cbi.CONSOLIDATEDINVOICELAYOUT_ID) " + "from CUSTOMER "
							+ (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()
									? "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID"
											+ " left outer join (BUSINESSUNIT defBU" + " join plant p on p.plant_id = defbu.plant_id)"
											+ " on     CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID "
									: "") + "left outer join CUSTOMERBILLINGINFO cbi on CUSTOMER.CUSTOMER_ID = cbi.CUSTOMER_ID "
							+ "where CUSTOMER.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The query is always keyed on the debtor. A null debtor throws before the query runs,
			// while the SQL string is being built.
			stmt.setLong(1, invoiceheader.getDebtor().getID());
			rs = stmt.executeQuery();
			int index = 1;
			long serviceTeamID;
			if (rs.next()) {
				// first evaluate if customer is soldTo otherwise evaluate for debtor info

				if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()) {
					// active og flag om kunden er aktiv eller ej
					String active = rs.getString(index++);
					// A NULL ACTIVE column leaves the customer's active flag unchanged.
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setActive(active.equals("Y"));
					}
					serviceTeamID = rs.getLong(index++);
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
						invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
					} else {
						index++;
						index++;
					}
					// The default business unit is always created, even when its id is NULL. In
					// that case getLong yields 0.
					invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
					invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
					invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
				}
				// debtor info
				invoiceheader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());

				String consolidatedInv = rs.getString(index++);
				// The consolidated flag is set only for a non-null value, so a customer without a
				// billing-info row keeps the default of a new CustomerBillingInfo.
				if (!rs.wasNull() && consolidatedInv != null)
					invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(consolidatedInv.equals("Y"));

				if (invoiceheader.getDebtor() != null && invoiceheader.getDebtor().getCustomerBillingInfo() != null) {
					invoiceheader.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(index++));
					invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoiceLayout(new FormLayout());
					invoiceheader.getDebtor().getCustomerBillingInfo().getConsolidatedInvoiceLayout().setCode(rs.getString(index++));
				} else {
					index++;
					index++;
				}
			}

			// When the sold-to customer differs from the debtor, a second query loads its details.
			// The first result set and statement are closed before the variables are reused,
			// because the finally block closes only the last pair.
			if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID()) {
				// soldTo info

				sqlStatement = "select " + "CUSTOMER.ACTIVE, " + "CUSTOMER.SERVICETEAM_ID, " + "SERVICETEAM.CODE, "
						+ "SERVICETEAM.DESCRIPTION, " + "CUSTOMER.DEFAULTBUSINESSUNIT_ID, " + "defBU.CODE, " + "defBU.DESCRIPTION, "
						+ "CUSTOMER.COUNTRY_ID, " + "p.code, " + "p.name "

						+ "from CUSTOMER " + "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "
						+ "left outer join (BUSINESSUNIT defBU " + "join plant p on p.plant_id = defbu.plant_id) "
						+ "on     CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID "

						+ "    " + "where CUSTOMER.CUSTOMER_ID = ?";

				rs.close();
				stmt.close();
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, invoiceheader.getCustomer().getID());
				rs = stmt.executeQuery();
				index = 1;
				if (rs.next()) {
					// active og flag om kunden er aktiv eller ej
					String active = rs.getString(index++);
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setActive(active.equals("Y"));
					}
					serviceTeamID = rs.getLong(index++);
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
						invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
					} else {
						index++;
						index++;
					}
					invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
					invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
					invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer cu) throws ServerArchipelException {
		// A null customer is returned unchanged without touching the connection.
		if (cu == null)
			return cu;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n"
					+ "       CLM.USELOCKEROBLIGATED,  C.USEWEARERGARMENTSBUDGET, C.SORTCUSTOMER_ID, C.MAINCUSTOMERTYPE \n" + " FROM CUSTOMER C\n"
					+ " LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ " LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n" + " WHERE \n"
					+ " C.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cu.getID());
			rs = stmt.executeQuery();
			int i = 1;
			if (rs.next()) {
				cu.setUseDispenserObligated("Y".equals(rs.getString(i++)));
				cu.setChargeRepairs(rs.getInt(i++));
				// A NULL in this column is stored as -1, which keeps it distinct from a real 0.
				if (rs.wasNull())
					cu.setChargeRepairs(-1);

				cu.setDaysNoPrepCharge(rs.getShort(i++));

				cu.setUseLockerObligated("Y".equals(rs.getString(i++)));
				cu.setWearerGarmentsBudget("Y".equals(rs.getString(i++)));

				long id = rs.getLong(i++);
				// A NULL sort customer explicitly clears any previously set sort customer.
				if (!rs.wasNull())
					cu.setSortCustomer(new Customer(id));
				else
					cu.setSortCustomer(null);
				cu.setMainCustomerType(rs.getInt(i++));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the customer is returned with whatever fields were filled before the
			// error.
			return cu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cu;
	}

	@Override
	public int getOutstandingWOTypePerCustomer(long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Each branch counts open orders (status code not 30 or 40) for one group of origins
			// and tags the result with a check number 1 to 3. Ordering by checkNo makes the first
			// non-zero group win. For example, counts 0, 2, 5 return 2.
			String sqlStatement = "(select count(1), 1 checkNo\n" + "from workorder wo, status s\n" + "where s.status_id = wo.status_id\n"
					+ "and s.statustype = 'WO'\n" + "and s.code not in ('30','40')\n" + "and wo.customer_link_id = ?\n"
					+ "and wo.origin in (6,7)\n" + ")\n" + "UNION\n" + "(\n" + "select count(1), 2 checkNo\n" + "from workorder wo, status s\n"
					+ "where s.status_id = wo.status_id\n" + "and s.statustype = 'WO'\n" + "and s.code not in ('30','40')\n"
					+ "and wo.customer_link_id = ?\n" + "and wo.origin in (8,9)\n" + ")\n" + "UNION\n" + "(\n"
					+ "select count(1), 3 checkNo\n" + "from workorder wo, status s\n" + "where s.status_id = wo.status_id\n"
					+ "and s.statustype = 'MO'\n" + "and s.code not in ('30','40')\n" + "and wo.customer_link_id = ?\n"
					+ "and wo.origin in (10,11)\n" + ")\n" + "order by checkNo";
			stmt = con.prepareStatement(sqlStatement);
			// The same customer id fills all three placeholders, one for each UNION branch.
			stmt.setLong(1, customerId);
			stmt.setLong(2, customerId);
			stmt.setLong(3, customerId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (rs.getInt(1) > 0) {
					// some kind of outstanding wo exist
					return rs.getInt(2);
				}
			}
			// 0 means no outstanding order in any group. It is also returned when an error occurs.
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Retrieves only the invoice frequency and the direct inventory deliveries flag of the customer.
	 */
	@Override
	public void loadCustomerInfoForPackingNote(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select c.invoicefrequency_id, c.directinvdeliveries\n" + "from customer c\n" + "where c.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());

			rs = stmt.executeQuery();

			// When no customer row matches, the object is left untouched.
			if (!rs.next())
				return;

			cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(1)));
			// A NULL directinvdeliveries value throws here, and the exception goes to the handler
			// after the invoice frequency has already been set.
			cust.setDirectInvDeliveries((rs.getString(2)).equals("Y"));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadCustomerNumberAndName(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select c.customernumber, c.name \n" + "from customer c\n" + "where c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());

			rs = stmt.executeQuery();

			// An unknown id leaves the number and name unchanged.
			if (!rs.next())
				return;

			cust.setNumber(rs.getLong(1));
			cust.setName((rs.getString(2)));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getCustomersForClientExcessAmountInvoice(ArrayList customers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{ 
			long finalisedStatusID = AppServer.getInstance().getStatusID( "IN","2", this.getSession().getLocale() );		
					
			// Both queries read the same column order, and the reader below depends on it by
			// position; adding or moving a column means shifting every later index++ read.
			String sqlStatement = new StringBuilder()
					.append("select ih.invoiceheader_id,\n")
					.append("       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,ih.deltocustomernumber, ih.deltocustomername, \n")
					.append("       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n") 
					.append("       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n")
					.append("       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n")
					.append("       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n")
					.append("       il.amount,\n")
					.append("       ihc.client_link_id,\n")
					.append("       ihc.clientnumber,\n")
					.append("       ihc.name,\n")
					.append("       ilt.subtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n") 
					.append("from invoicelineexcessamount ilea,\n")
					.append("       invoiceheader           ih,\n")
					.append("       invoiceline             il,\n")
					.append("       invoiceheaderclient     ihc, customer c, invoicelinesubtype ilt, customerbillinginfo cbi, paymentterms pt\n")
					.append(" where ilea.invoiceline_id = il.invoiceline_id\n")
					.append("   and ih.invoiceheader_id = il.invoiceheader_id\n")
					.append("   and ihc.invoiceheader_id = ih.invoiceheader_id\n")
					.append("   and ilea.customerinvoiceline_id is null \n")
					.append("   and (").append(ABSUtil.prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size())).append(")")
					.append("   and  c.customer_id = ilea.invoicecustomer_link_id\n") 
					.append("   and il.invoicelinetype_id = ilt.invoicelinesubtype_id\n")
					.append("   and ih.billtocustomer_link_id = cbi.customer_id\n")
					.append("   and pt.paymentterms_id = cbi.paymentterms_id\n")
					.append("   and ih.status_id = ? \n") 
					.append(" order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, ilt.subtype, il.taxgroupcode")
					.toString(); 
			// The IN condition must have exactly customers.size() placeholders, because the loop
			// below binds one customer id per slot starting at 1.
			stmt = con.prepareStatement(sqlStatement);
 
			// With n customers the ids fill parameters 1..n and the status id goes to n+1; for
			// example, 3 customers put the status at parameter 4.
			int index = 1;
			// set customers
	        for (int i = 0; i < customers.size(); i++) {
				stmt.setLong(i + 1, ((Customer)customers.get(i)).getID());
				index = i+1;
	        }														
			// Moves past the last customer slot so the status parameter follows the ids.
			index++;
			stmt.setLong(index++, finalisedStatusID);
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
 
			while(rs.next()){
				// Every row is read from column 1 in select order, so the counter is reset for
				// each row.
				index = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));

				// invoice to customer
				Debtor billToCust = new Debtor(rs.getLong(index++)); 
				billToCust.setNumber(rs.getLong(index++));
				billToCust.setName(rs.getString(index++));
				billToCust.setLegalName(rs.getString(index++));
				billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				billToCust.setTaxable("Y".equals(rs.getString(index++)));
				
				// delivery to customer
				Customer delToCust = new Customer(rs.getLong(index++)); 
				// These columns are read even though the object is replaced on the next line,
				// because skipping them would shift every later index.
				delToCust.setNumber(rs.getLong(index++));
				delToCust.setName(rs.getString(index++));
				// Replaces the delivery customer with what getCustomerMinimalInfo loads for that
				// id, so the number and name just set are not kept.
				delToCust = getCustomerMinimalInfo(delToCust.getID());

				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing address apart
				// from id 0; it must be called right after the read it checks.
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setInvoiceAddress(null);
				} else {
					billToCust.setInvoiceAddress(new Address(id));
				    // Only the invoice address is loaded in full; the visit address keeps just its
				    // id.
				    genericLoadInfo(billToCust.getInvoiceAddress());
				}
				
				id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setVisitAddress(null);
				} else {
				    billToCust.setVisitAddress(new Address(id));
				}	
					
				billToCust.setPaymentMethod(rs.getInt(index++));								
				billToCust.setCurrency(new Currency(rs.getLong(index++)));
				billToCust.setCountry(new Country(rs.getLong(index++)));
				billToCust.setContractUsage(rs.getInt(index++));
				
				// State, city tax authority and county tax authority are optional; a NULL column
				// leaves the reference null instead of pointing at id 0.
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setStates(null);											
				} else {
					billToCust.setStates(new States(id));
				}
											
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCityTaxAuthority(null);
				} else {
					billToCust.setCityTaxAuthority(new CityCounty(id));
				}

				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCountyTaxAuthority(null);
				} else {
					billToCust.setCountyTaxAuthority(new CityCounty(id));
				}

				delToCust.setDebtor(billToCust);
				// Billing info is keyed by the debtor's id, so the debtor must be set on the
				// delivery customer before this line.
				delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));						
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));

				// invoice address taken from the bill-to customer
				delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
				// visit address is the delivery address of the invoice header
				Address deliveryAddress = new Address(); 
				deliveryAddress.setStreet(rs.getString(index++));
				deliveryAddress.setStreet2(rs.getString(index++));
				deliveryAddress.setZipCode(rs.getString(index++));
				deliveryAddress.setCity(rs.getString(index++));
				deliveryAddress.setState(rs.getString(index++));
				deliveryAddress.setCounty(rs.getString(index++));
				delToCust.setVisitAddress(deliveryAddress);

                ih.setCustomer(delToCust);				

				ih.setSumInvoiceLineAmounts(rs.getDouble(index++));				

				// client
				ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
				ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
				ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
				ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));

				// EDI method
				ih.setEDIMethod(rs.getInt(index++));

				// These reads continue in select order after the client name, so the value types
				// must match the columns at those positions.
				ih.setSystemUserID(rs.getLong(index++));
				ih.setAccountingString(rs.getString(index++));
				
                // Header and delivery customer refer to the same Debtor instance.
                ih.setDebtor(delToCust.getDebtor());
                // Replaces the customer's states with an empty States object after everything else
                // about the customer is set.
                ih.getCustomer().setStates(new States());
                
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));
				
                // Called once per row, so a customer that appears on several rows is loaded
                // several times.
                loadCustomerInfoForCappedInvoice(ih.getCustomer());

				al.add(ih);				
			}
			
		}catch(IllegalArgumentException | SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
        // Returns the rows in the query's order: customer number, delivery customer number, client
        // number, subtype, then tax group code.
        return al;
	}	

	/**
	 * Same rows as above, but the customer table is joined on the header's bill-to customer, and
	 * the result is grouped per customer.
	 */
	@Override
	public HashMap getInvoicesPerCustomerForClientExcessAmount(ArrayList customers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Grouping uses the Customer object as the key, so Customer's equals and hashCode decide
		// which invoices end up in the same list.
		HashMap invoicesPerCustomer = new HashMap();
		try{ 
			long finalisedStatusID = AppServer.getInstance().getStatusID( "IN","2", this.getSession().getLocale() );		
					
			String sqlStatement = new StringBuilder()
					.append("select ih.invoiceheader_id,\n")
					.append("       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,ih.deltocustomernumber, ih.deltocustomername, \n") 
					.append("       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n") 
					.append("       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n") 
					.append("       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n") 
					.append("       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n") 
					.append("       il.amount,\n") 
					.append("       ihc.client_link_id,\n") 
					.append("       ihc.clientnumber,\n") 
					.append("       ihc.name,\n") 
					.append("       ilt.subtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n") 
					.append("from invoicelineexcessamount ilea,\n") 
					.append("       invoiceheader           ih,\n") 
					.append("       invoiceline             il,\n") 
					.append("       invoiceheaderclient     ihc, customer c, invoicelinesubtype ilt, customerbillinginfo cbi, paymentterms pt\n") 
					.append(" where ilea.invoiceline_id = il.invoiceline_id\n") 
					.append("   and ih.invoiceheader_id = il.invoiceheader_id\n") 
					.append("   and ihc.invoiceheader_id = ih.invoiceheader_id\n") 
					.append("   and ilea.customerinvoiceline_id is null \n") 
					.append("   and (").append(ABSUtil.prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size())).append(")") 
					.append("   and  c.customer_id = ih.billtocustomer_link_id\n")
					.append("   and il.invoicelinetype_id = ilt.invoicelinesubtype_id\n")
					.append("   and ih.billtocustomer_link_id = cbi.customer_id\n")
					.append("   and pt.paymentterms_id = cbi.paymentterms_id\n")
					.append("   and ih.status_id = ? \n")   
					.append(" order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, ilt.subtype, il.taxgroupcode")
					.toString(); 
			stmt = con.prepareStatement(sqlStatement);
 
			int index = 1;
			// set customers
	        for (int i = 0; i < customers.size(); i++) {
				stmt.setLong(i + 1, ((Customer)customers.get(i)).getID());
				index = i+1;
	        }														
			index++;
			stmt.setLong(index++, finalisedStatusID);
			rs = stmt.executeQuery();
 
			// The column reading matches the method above line for line; keep both in step when
			// the select changes.
			while(rs.next()){
				index = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));

				// invoice to customer
				Debtor billToCust = new Debtor(rs.getLong(index++)); 
				billToCust.setNumber(rs.getLong(index++));
				billToCust.setName(rs.getString(index++));
				billToCust.setLegalName(rs.getString(index++));
				billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				billToCust.setTaxable("Y".equals(rs.getString(index++)));
				
				// delivery to customer
				Customer delToCust = new Customer(rs.getLong(index++)); 
				delToCust.setNumber(rs.getLong(index++));
				delToCust.setName(rs.getString(index++));
				delToCust = getCustomerMinimalInfo(delToCust.getID());

				long id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setInvoiceAddress(null);
				} else {
					billToCust.setInvoiceAddress(new Address(id));
				    genericLoadInfo(billToCust.getInvoiceAddress());
				}
				
				id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setVisitAddress(null);
				} else {
				    billToCust.setVisitAddress(new Address(id));
				}	
					
				billToCust.setPaymentMethod(rs.getInt(index++));								
				billToCust.setCurrency(new Currency(rs.getLong(index++)));
				billToCust.setCountry(new Country(rs.getLong(index++)));
				billToCust.setContractUsage(rs.getInt(index++));
				
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setStates(null);											
				} else {
					billToCust.setStates(new States(id));
				}
											
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCityTaxAuthority(null);
				} else {
					billToCust.setCityTaxAuthority(new CityCounty(id));
				}

				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCountyTaxAuthority(null);
				} else {
					billToCust.setCountyTaxAuthority(new CityCounty(id));
				}

				delToCust.setDebtor(billToCust);
				delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));						
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));

				// invoice address taken from the bill-to customer
				delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
				// visit address is the delivery address of the invoice header
				Address deliveryAddress = new Address(); 
				deliveryAddress.setStreet(rs.getString(index++));
				deliveryAddress.setStreet2(rs.getString(index++));
				deliveryAddress.setZipCode(rs.getString(index++));
				deliveryAddress.setCity(rs.getString(index++));
				deliveryAddress.setState(rs.getString(index++));
				deliveryAddress.setCounty(rs.getString(index++));
				delToCust.setVisitAddress(deliveryAddress);

                ih.setCustomer(delToCust);				

				ih.setSumInvoiceLineAmounts(rs.getDouble(index++));			

				// client
				ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
				ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
				ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
				ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));

				// EDI method
				ih.setEDIMethod(rs.getInt(index++));

				ih.setSystemUserID(rs.getLong(index++));
				ih.setAccountingString(rs.getString(index++));
				
                ih.setDebtor(delToCust.getDebtor());
                ih.getCustomer().setStates(new States());
                
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));

				// A missing list marks the first invoice for this customer, so the extra customer
				// info is loaded only once per key.
				ArrayList al = (ArrayList)invoicesPerCustomer.get(ih.getCustomer());
				if (al == null){
					al = new ArrayList();
					loadCustomerInfoForCappedInvoice(ih.getCustomer());
				}
				al.add(ih);
				// Putting the list back is harmless for an existing key and stores the new list
				// for a first one.
				invoicesPerCustomer.put(ih.getCustomer(), al);
			}
			
		}catch(IllegalArgumentException | SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
        return invoicesPerCustomer;
	}

    /**
     * Returns the customer named as debtor_id of the given customer, with only id, number and name
     * set.
     */
    @Override
    public Customer getDebtorForCustomer(long custID) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       Customer customer = null;
       try {
          String sqlStatement =
              "select b.customer_id, b.customernumber, b.name from customer a,customer b where a.customer_id = ? and a.debtor_id = b.customer_id";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, custID);

          rs = stmt.executeQuery();
          
          int idx = 1;

          // At most one row is read; any further rows are ignored.
          if (rs.next()) {
             customer = new Customer(rs.getLong(idx++));
             customer.setNumber(rs.getLong(idx++));
             customer.setName(rs.getString(idx++));
          } 
       } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
       } finally {
          DbUtils.close(rs, stmt);
       }
       return customer;
    }

    /**
     * Returns the default business unit of the customer with code and description, or null when
     * there is no such customer or no default set.
     */
    @Override
    public BusinessUnit getCustomerDefalutBU(long custID) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       BusinessUnit bu = null;
       try {
          String sqlStatement =
              "select bu.businessunit_id, bu.code, bu.description\n" +
              "                                  from customer c, businessunit bu\n" +
              "                                  where c.defaultbusinessunit_id = bu.businessunit_id\n" +
              "                                  and c.customer_id = ?";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, custID);

          rs = stmt.executeQuery();
          
          int idx = 1;

          if (rs.next()) {
          	bu = new BusinessUnit( rs.getLong(idx++) );
          	bu.setCode( rs.getString(idx++));
          	bu.setDescription( rs.getString(idx++));
          } 
       } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
       } finally {
          DbUtils.close(rs, stmt);
       }
       return bu;
    }

    @Override
    public Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException {
        String sqlStatement = "";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            sqlStatement = "" +
                    "SELECT C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.PAYMENTTYPE,\n" +
                    "       C.SEARCHNAME,\n" +
                    "       C.LEGALNAME,\n" +
                    "       C.GARMENTINSURANCE,\n" +
                    "       C.EDIMETHOD,\n" +
                    "       C.OWNEDCONTAINER,\n" +
                    "       C.INSCANBASEDFORECAST,\n" +
                    "       C.MASTERACCOUNT_ID,\n" +
                    "       C.DEFAULTBUSINESSUNIT_ID,\n" +
                    "       P.PLANTDEPARTMENT_ID,\n" +
                    "       P.CODE,\n" +
                    "       P.DESCRIPTION,\n" +
                    "       C.USEWEARERGARMENTSBUDGET,\n" +
                    "       C.ORDERINGSTOCKROOM_ID,\n" +
                    "       C.DEBTOR_ID,\n" +
                    "       C.COMMONCUSTOMER_ID,\n" +
                    "       C.OTHERCUSTOMER_ID,\n" +
                    "       C.CUSTOMERRELATED,\n" +
                    "       C.ACTIVE,\n" +
                    "       C.DATEACTIVE,\n" +
                    "       C.DATEINACTIVE,\n" +
                    "       C.SERVICETEAM_ID,\n" +
                    "       C.CUSTOMERRANKING_ID, \n" +
                    "       C.CURRENCY_ID,\n" +
                    "       CC.DECIMALS,\n" +
                    "       CC.CODE,\n" +
                    "       C.INOUTSCANCONFIRMDEPTCHANGE,\n" +
                    "       C.INVOICEFREQUENCY_ID,\n" +
                    "       C.EMAIL, " +
                    "C.VISITADDRESS_ID, " +
                    "C.COUNTRY_ID, " +
                    "C.MARKETSEGMENT_ID, " +
                    "C.SALESAREA_ID, " +
                    "C.REMARK, " +
                    "C.DELIVERYTERM_ID, " +
                    "C.CUSTOMERTYPE, \n" +
                    "       CBI.CUSTOMER_ID, " +
                    "CBI.BANKINSTITUTION_ID, " +
                    "CBI.LAUNDRYBANKINSTITUTION_ID,\n" +
                    "       C.DEFAULTINVOICEBUSINESSUNIT_ID, " +
                    "C.DIRECTINVSALESNOTES\n" +
                "  FROM CUSTOMER C\n" +
                  "  LEFT OUTER JOIN PLANTDEPARTMENT P\n" +
                    "    ON C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID\n"  +
                  "  JOIN CURRENCY CC\n" +
                    "    ON CC.CURRENCY_ID = C.CURRENCY_ID\n" +
                    "LEFT OUTER JOIN CUSTOMERBILLINGINFO CBI ON C.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
                " WHERE C.CUSTOMER_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx, id);
            // execute the statement
            rs = stmt.executeQuery();

            long id101;
            // An unknown id is turned into ExhaustedResultSetException, which the catch below
            // passes to the handler, so the caller gets null back if the handler does not rethrow.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            Customer cust = new Customer(id);

            // The reads below depend on the SELECT column order; idx starts at 1 because the same
            // variable was just used as the parameter index and never advanced.
            cust.setNumber(rs.getLong(idx++));
            cust.setName(rs.getString(idx++));
            cust.setPaymentType(rs.getInt(idx++));
            cust.setSearchName(rs.getString(idx++));
            cust.setLegalName(rs.getString(idx++));
            cust.setGarmentInsurance(rs.getInt(idx++));
            cust.setEdiMethod(rs.getInt(idx++));
            cust.setOwnedContainer(rs.getInt(idx++));
            // getString returns null when INSCANBASEDFORECAST is NULL, so this call would throw;
            // the value must be present for the customer to load.
            cust.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
            cust.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

            // Plant Department
            id101 = rs.getLong(idx++);
            if (rs.wasNull()) {
                cust.setPlantDepartment(null);
                // The code and description columns are still in the row when there is no plant
                // department, so idx skips both to stay aligned with the SELECT.
                idx++;
                idx++;
            } else {
                cust.setPlantDepartment(new PlantDepartment(id101));
                cust.getPlantDepartment().setCode(rs.getString(idx++));
                cust.getPlantDepartment().setDescription(rs.getString(idx++));
            }
            // end of Plant Department

            cust.setWearerGarmentsBudget(rs.getString(idx++).equals("Y"));

            // Stock Room
            long idStockroom = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setOrderingStockRoom(new StockRoom(idStockroom));
            } else {
                cust.setOrderingStockRoom(null);
            }
            // Debtor
            long idDebtor = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setDebtor(new Debtor(idDebtor));
            }
            // Common & Other customer
            long idCommonCust = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCommonCustomer(new Customer(idCommonCust));
            }
            long idOtherCust = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setOtherCustomer(new Customer(idOtherCust));
            }
            cust.setCustomerRelated(rs.getInt(idx++));
            cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
            cust.setDateActive(rs.getDate(idx++));
            cust.setDateInactive(rs.getDate(idx++));

            // Service team & Ranking
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setServiceTeam(new ServiceTeam(id));
                genericLoad(cust.getServiceTeam());
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCustomerRanking(new CustomerRanking(id));
                genericLoadInfo(cust.getCustomerRanking());
            }
            // The inner JOIN on CURRENCY means a customer whose currency row is missing yields no
            // row at all and ends in the No_data_found exception.
            cust.setCurrency(new Currency(rs.getLong(idx++)));
            cust.getCurrency().setDecimals(rs.getInt(idx++));
            cust.getCurrency().setCode(rs.getString(idx++));

            // The constant is compared first so a NULL flag reads as false instead of throwing.
            cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
            cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));

            // E-Mail
            cust.setEMail(rs.getString(idx++));

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setVisitAddress(new Address(id));
                genericLoadInfo(cust.getVisitAddress());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCountry(new Country(id));
                genericLoadInfo(cust.getCountry());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setMarketSegment(new MarketSegment(id));
                genericLoadInfo(cust.getMarketSegment());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setSalesArea(new SalesArea(id));
                genericLoadInfo(cust.getSalesArea());
            }

            cust.setRemark(rs.getString(idx++));

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setDeliveryTerm(new DeliveryTerm(id));
                genericLoadInfo(cust.getDeliveryTerm());
            }

            cust.setCustomerType(rs.getInt(idx++));

            // CBI.CUSTOMER_ID is NULL when the left join finds no billing info, and then the two
            // bank institution columns are NULL too.
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                genericLoad(cust.getCustomerBillingInfo());
            }

            id = rs.getLong(idx++);
            // A bank institution is attached only when billing info was loaded, because it is
            // stored on that object.
            if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                cust.getCustomerBillingInfo().setBankInstitution(new BankInstitution(id));
                genericLoad(cust.getCustomerBillingInfo().getBankInstitution());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                cust.getCustomerBillingInfo().setLaundryBankInstitution(new BankInstitution(id));
                genericLoad(cust.getCustomerBillingInfo().getLaundryBankInstitution());
            }

            // A NULL DEFAULTINVOICEBUSINESSUNIT_ID still creates a BusinessUnit, with id 0, since
            // getLong returns 0 for NULL.
            cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++)));

            cust.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));

            return cust;

        } catch (SQLException | ServerArchipelException | IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException {
        String sqlStatement = "" + 
        		"select cu.customerrelated\n" +
        		"  from customer cu, workorder wo\n" + 
            	" where cu.customer_id = wo.customer_link_id\n" + 
            	"   and wo.workorder_id = ?"; 
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, workorderID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            int customerrelated = rs.getInt(1);
            if (customerrelated != 0) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public boolean getCleanReturnFreeOfCharge(long customerID) throws ServerArchipelException {
        String sqlStatement = "select cleanReturnFreeOfCharge  from customer where customer_id = ? ";


        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        con = Transaction.getConnection();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            String cleanReturnFreeOfCharge = rs.getString(1);
            if (rs.wasNull()) {
                return false;
            }
            return cleanReturnFreeOfCharge.equals("Y");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public int getCustomerSortingPriority(long customerID) throws ServerArchipelException {
        ArrayList visitDays = getVisitDaysOfCustomer(customerID, 0, 0);
        int priority = (visitDays != null ? visitDays.size() : 0);
        // maps the number of visit days to a sorting priority:
        // 1 visit day -> 4, 5 visit days -> 1, 6 or 7 visit days -> 2, otherwise 3

        switch (priority) {
        case 1:
            priority = 4;
            break;
        case 5:
            priority = 1;
            break;
        case 6:
        case 7:
            priority = 2;
            break;
        default:
            priority = 3;
            break;
        }

        return priority;
    }

    @Override
    public ArrayList getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select c.customer_id, c.customernumber, c.name, c.searchname, c.systemuser_id from customer c where c.siccode_id = ?"; 
            int idx = 1;
            stmtLoadAll = con.prepareStatement(sqlStatement);
            // Execute the Query
            stmtLoadAll.setLong(1, sicCodeID);
            rs = stmtLoadAll.executeQuery();

            ArrayList customers = new ArrayList();
            while (rs.next()) {
                idx = 1;
                Customer c = new Customer(rs.getLong(idx++));
                c.setNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setSearchName(rs.getString(idx++));
                c.setSystemUserID(rs.getLong(idx++));
                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // The statement is closed here and the result set by DbUtils, so a failure while
                // closing goes to the handler and not to the caller.
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    @Override
    public boolean isWearerGarmentBudget(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.usewearergarmentsbudget from customer c where c.customer_id = ?"; 
            stmt = con.prepareStatement(sqlStatement);
            /* Parameters */
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            int idx = 1;
            if (!rs.next()) {
                return false;
            } else {
                return "Y".equals(rs.getString(idx));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public void addCustomerSpecialPriceList(long customerID) throws ServerArchipelException {
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short) 10);
        plpc.setGeneralPriceList(null);
        plpc.setPriority((short) 1);
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSUtil.getABSMaxDate());
        genericCreate(plpc);
    }

    @Override
    public ArrayList getCustomersWithSpecialScan(long batchID) throws ServerArchipelException {
        String sqlStatement = "";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        try {

            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // If either setting can't be read, both fall back to 0, so items show at once and the
            // day window starts at today.
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            // Both settings are put into the SQL text as ints, not bound, so only batch_id is a ?
            // parameter.
            sqlStatement = "select c.customer_id, c.name, c.customernumber , count(uri.primaryid)\n" + 
            		"from " + 
            		"uniqueresidentialitem uri," + 
            		"customer_link c, " + 
            		"client cl , specialscans ss\n" +
            		"where uri.client_id = cl.client_id\n"+ 
            		"and cl.customer_id = c.customer_id\n" + 
            		"and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?)\n" +
            		"and uri.stay_id = ss.stay_id "+ 
            		"   and ss.stay_id != (select s.stay_id from stay s where s.staynr = 25 "+ 

            		" and s.staytype = 5) "+ 
            		"and uri.timestamp < sysdate - numtodsinterval("+showSpecialScansAfter+" ,'hour')\n" +
            		"and getdateonly(uri.timestamp) > sysdate - ("+specialScansExpiration+")\n" + 
            		"group by c.customer_id, c.name, c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();

            ArrayList customers = new ArrayList();
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                Customer c = new Customer(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setNumber(rs.getLong(idx++));
                // The fourth column is the item count, which is kept in the allocation method
                // field.
                c.setAllocationMethod(rs.getInt(idx++));
                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(long batchID) throws ServerArchipelException {
        // -1 for both filters turns off the client and presort conditions, since each is applied
        // only when greater than 0.
        return getCustomersWithSpecialScanInfo(batchID, -1, -1);
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        String sqlStatement = "";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        try {

            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            sqlStatement = "select uri.primaryid, " +
                    " c.customernumber, cl.clientnumber, p.code,\n"+
                    getCFsDescriptionSubSelect("p.product_id", "product", "" + getSession().getCurrentLanguage().getID()) + ", "+
                    getCFsDescriptionSubSelect("s.stay_id", "stay", "" + getSession().getCurrentLanguage().getID())+","+
                    "(select Max (RIS.Timestamp) from residentialitemscan RIS where RIS.UNIQUERESIDENTIALITEM_LINK_ID = URI.UniqueResidentialItem_ID and RIS.TransactionType_ID = ss.TransactionType_ID )\n"+
                    "from " +
                    "uniqueresidentialitem uri," +
                    "customer_link c, " +
                    "client cl , " +
                    "specialscans ss, "+
                    "product_link p, "+
                    "uniqueresidentialitemproduct up, "+
                    "stay s \n"+
                    "where uri.client_id = cl.client_id\n" +
                    "and cl.customer_id = c.customer_id\n" +
                    "and exists (select 1 from clientdeliverynote" +
                    " cdn where cdn.customer_link_id = c.customer_id" +
                    " and cdn.batch_id = ?"+
                    ((presortNumber > 0) ? " and cdn.presortnumber = ? ": "") +
                    " )\n" +
                    "and uri.stay_id = ss.stay_id\n"+
                    "and uri.uniqueresidentialitem_id = up.uniqueresidentialitem_id\n" +
                    "and up.product_id = p.product_id and s.stay_id = ss.stay_id \n"+
                    "and uri.timestamp < sysdate - numtodsinterval("+showSpecialScansAfter+" , 'hour')\n" +
                    "and getdateonly(uri.timestamp) > sysdate - (" + specialScansExpiration + ")\n" +
                    ((clientID > 0) ? "and cl.client_id = ?\n" : "") +
                    "order by c.CustomerNumber, cl.ClientNumber, p.Code";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, batchID);

            if(presortNumber > 0) {
                stmt.setInt(index++, presortNumber);
            }

            if (clientID > 0) {
                stmt.setLong(index++, clientID);
            }
            rs = stmt.executeQuery();

            ArrayList customers = new ArrayList();
            int idx = 1;
            while (rs.next()) {
                ArrayList row = new ArrayList();
                idx = 1;
                row.add(rs.getString(  idx++));
                row.add(Long.valueOf(rs.getLong(idx++)));
                row.add(Long.valueOf(rs.getLong(idx++)));
                row.add(rs.getString(idx++));
                row.add(rs.getString(idx++));
                row.add(rs.getString(idx++));
                row.add(rs.getTimestamp(idx++));
                customers.add(row);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<Customer> getAllCustomersWithWebPlannedData(long webUserID) throws ServerArchipelException {
        String sqlStatement = "";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<Customer> result = new ArrayList<Customer>();


        try {
            sqlStatement = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.ALLOWRECALCPLANNEDDATA from WEBUSERCUSTOMER, CUSTOMER where "+
                    "WEBUSERCUSTOMER.WEBUSER_ID = ? and WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"+
                    " order by CUSTOMER.CUSTOMERNUMBER";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setAllowRecalcPlannedData(rs.getInt(4));

                // add the customer to the list
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled error this returns the rows read so far, not null like the other list
        // methods.
        return result;
    }

  @Override
  public ArrayList getCustomerInfoForAspect4(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select c.active, c.dateactive, c.dateinactive,       "
              + "(select max(glr.description)         "
              + "from   contractspercustomer cc         "
              + "join   gainlostreason_desc glr         "
              + "on     glr.gainlostreason_id = cc.gainreason_id         "
              + "where  sysdate between cc.dateactive and cc.dateinactive         "
              + "and    cc.customer_id = c.customer_id         "
              + "and    glr.language_id = ?) gainreasondesc,       "
              + "(select max(lcp.name)         "
              + "from   contractspercustomer cc         "
              + "join   competitor lcp         "
              + "on     lcp.competitor_id = cc.lostcompetitor_id         "
              + "where  sysdate between cc.dateactive and cc.dateinactive         "
              + "and    cc.customer_id = c.customer_id) lostcompetitorname,       "
              + "(select max(glr.description)         "
              + "from   contractspercustomer cc         "
              + "join   gainlostreason_desc glr         "
              + "on     glr.gainlostreason_id = cc.lostreason_id         "
              + "where  sysdate between cc.dateactive and cc.dateinactive         "
              + "and    cc.customer_id = c.customer_id         "
              + "and    glr.language_id = ?) lostreasondesc,       "
              + "c.masteraccount masteraccount,       "
              + "se.employeenumber salesemployeenumber, coalesce(scc.code, c.siccode) siccode,       "
              + "scc.description siccodedesc,       "
              + "decode(c.paymenttype, 0, 'Cash', 1, 'Check', 2, 'Credit Card', 3, 'EFT', 4, 'EDI',               "
              + "5, 'Accept Giro', 6, 'Automatic Collection', '7', 'Via Pay by Customer',               "
              + "'Unknown') paymenttype, c.ilnnumber, cedi.requisitionnumber,       "
              + "cedi.accountingstring, c.customernumber, c.name customername,       "
              + "(select ac.employeenumber         "
              + "from   employee ac         "
              + "where  ac.employee_id = x.accountmanager_id) accountmanagernumber,       "
              + "(select ac.name from employee ac where ac.employee_id = x.accountmanager_id)"
              + " accountmanagername,       "
              + "se.name salesemployeename,       "
              + "c.legacycustomernumber from customer c left outer join customerediinfo cedi"
              + " on cedi.customer_id = c.customer_id left outer join (select max(cc"
              + ".accountmanager_id) accountmanager_id, cc.customer_id                  from   "
              + "contractspercustomer cc                  where  sysdate between cc.dateactive and "
              + "cc.dateinactive                  group  by cc.customer_id) x on x.customer_id ="
              + " c.customer_id left outer join siccode scc on to_char(scc.siccode_id) = c"
              + ".siccode left outer join employee se on se.employee_id = c.salesemployee1_id where c"
              + ".customer_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      // Both language parameters filter the gain-reason and lost-reason descriptions to the
      // session language.
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, customerID);

      rs = stmt.executeQuery();
      ArrayList row = new ArrayList();
      int idx = 1;

      // If no customer matches, an empty list is returned rather than null. Null is returned only
      // after a handled exception.
      if (rs.next()) {
        // The list follows the select-column order exactly. Adding or moving a column in the SQL
        // shifts every later index. The 20 reads match the 20 selected columns.
        row.add(rs.getString(idx++));
        row.add(rs.getDate(idx++));
        row.add(rs.getDate(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        // getLong returns 0 for a SQL NULL, so a missing master account, SIC code or account
        // manager number shows up as 0L.
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
      }

      return row;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  @Override
  public Customer getCustomerInfo(long id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select SCANSONDELIVERYNOTE, chargerestockingfee from CUSTOMER where CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      // A customer with no row still gets a Customer object with default values. A missing
      // restocking flag or any value other than "Y" reads as false.
      Customer cust = new Customer(id);
      if (rs.next()) {
        cust.setScansOnDeliveryNote(rs.getInt(1));
        cust.setChargeRestockingFee("Y".equals(rs.getString(2)));
      }

      return cust;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  /**
   * Returns <code>true</code> if a parent customer has child customers, <code>
   * false</code> otherwise.
   *
   * @param customerID
   * @return boolean
   */
  @Override
  public boolean existsCustomersForLockerMainCustomer(long customerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> SORTCUSTOMER_ID "
              + "AND SORTCUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();

      if (rs.next()) return true;
      else return false;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  /**
   * Returns <code>true</code> if a parent customer has the selected child customers, <code>false
   * </code> otherwise.
   *
   * @param mainCustomerID
   * @param subCustomerID
   * @return boolean
   */
  @Override
  public boolean existsCustomersForLockerSubCustomer(long mainCustomerID, long subCustomerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    try {
      sqlStatement =
          "select dp.deliverypoint_id from deliverypoint dp\n"
              + "where dp.customer_id = ?\n"
              + "and dp.maincustomerdeliverypoint_id in (\n"
              + "    select dpl.deliverypoint_id from deliverypoint_link dpl where dpl.customer_link_id = ?\n"
              + ") ";

      stmt = con.prepareStatement(sqlStatement);

      // The child's delivery points are bound first. The second parameter selects the linked
      // delivery points whose customer_link_id is the parent.
      stmt.setLong(1, subCustomerID);
      stmt.setLong(2, mainCustomerID);

      rs = stmt.executeQuery();

      if (rs.next()) return true;
      else return false;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  /**
   * Returns the routes of the child customer's linked delivery points that its parent customer
   * does not have.
   *
   * @param subCustomerID
   * @return list of DTORoute
   */
  @Override
  public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID)
      throws ServerArchipelException {
    return existsRoutesForLockerSubCustomer(subCustomerID, -1);
  }

  /**
   * Returns the routes of the child customer's linked delivery points that its parent customer
   * does not have, limited to the given route when <code>routeID</code> is positive.
   *
   * @param subCustomerID
   * @param routeID
   * @return list of DTORoute
   */
  @Override
  public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID, long routeID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;
    ArrayList routes = new ArrayList();

    try {
      // routes of the child customer's delivery points that are linked to a delivery point
      // of the parent customer, where the parent customer has no stop on that route

      sqlStatement  = "select dynamicsql.*, rownum rnum\n" +
                     "          from (\n" +
                     "\n" +
                     "select  x.route_id, x.dpcode, r.routenumber, r.description, mc.customernumber, mc.name, x.maindp \n" +
                     "        from (select c.sortcustomer_id maincustomer_id, dp.code dpcode, rs.route_id ,maindp.code maindp\n" +
                     "                from customer c, deliverypoint dp, routestop rs , customer mainc, deliverypoint maindp\n" +
                     "               where dp.customer_id = c.customer_id \n" +
                     "                 and dp.deliverypoint_id = rs.deliverypoint_id \n" +
                     "                 and c.customer_id = ?\n" +
                     "                 and c.maincustomertype = ?\n" +
                     "                 and c.sortcustomer_id=mainc.customer_id\n" +
                     "                 and mainc.maincustomertype=?\n" +
                     "                 and dp.maincustomerdeliverypoint_id=maindp.deliverypoint_id\n" +
                     "                 and maindp.customer_id=mainc.customer_id \n" +
                     "               group by c.sortcustomer_id, rs.route_id,dp.code,maindp.code) x, \n" +
                     "             route r, \n" +
                     "             customer mc \n" +
                     "       where r.route_id = x.route_id \n" +
                     "         and mc.customer_id = x.maincustomer_id \n" +
                     "         and not exists \n" +
                     "       (select 1 \n" +
                     "                from customer c2, deliverypoint dp2, routestop rs2 \n" +
                     "               where dp2.customer_id = c2.customer_id \n" +
                     "                 and rs2.deliverypoint_id = dp2.deliverypoint_id \n" +
                     "                 and c2.customer_id = x.maincustomer_id \n" +
                     "                 and rs2.route_id = x.route_id) \n" +
                     (routeID > 0 ? "         and x.route_id=?\n" : "") +
                     "               \n" +
                     "       order by 1)dynamicsql\n" +
                     "         where rownum <= ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, subCustomerID);
      // Type 3 binds c.maincustomertype, the child customer; type 2 binds mainc.maincustomertype,
      // the parent customer. The main-customer query below binds them the other way round.
      stmt.setLong(idx++, 3L);
      stmt.setLong(idx++, 2L);

      // The route filter is bound only when routeID is positive, matching the conditional SQL
      // fragment. The default overload passes -1, so no route filter is applied.
      if (routeID > 0){
        stmt.setLong(idx++, routeID);
      }

      // The outer rownum filter keeps at most 15 rows. The inner "order by 1" sorts by route_id
      // before rownum is applied, so the first 15 routes by id are returned.
      stmt.setLong(idx++, 15L);

      rs = stmt.executeQuery();

      DTORoute route = null;

      while (rs.next()){

            // Columns are read by position: route_id, child delivery point code, route number,
            // route description, parent customer number, parent name, parent delivery point code.
            // The trailing rnum column is never read.
            idx = 1;

            route = new DTORoute(rs.getLong(idx++));

            route.setDeliveryScheme(new DeliveryScheme());

            route.getDeliveryScheme().setCode(rs.getString(idx++));
            route.setNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            // The driving-day slot holds the parent customer's number and name, not a day. Callers
            // read the parent customer from it.
            route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));

            // The scheme's user-language description holds the parent customer's delivery point
            // code. The scheme code holds the child's own delivery point code.
            route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));

            routes.add(route);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return routes;
  }

  /**
   * Returns the given route if the parent customer of the child customer has it, at the given
   * delivery point when <code>deliveryPointID</code> is positive, or <code>null</code> otherwise.
   *
   * @return DTORoute
   */
  @Override
  public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;
    DTORoute route = null;

    try {
      sqlStatement =
          "select r.route_id,\n"
              + "       r.routenumber,\n"
              + "       r.description, \n"
              + "       c.customernumber, \n"
              + "       c.name\n"
              + "  from customer c, deliverypoint dp,  routestop rs ,  route r\n"
              + " where dp.customer_id = c.customer_id\n"
              + "   and rs.deliverypoint_id = dp.deliverypoint_id\n"
              + "   and c.customer_id = ( select c2.sortcustomer_id from customer c2 where c2.customer_id = ? )\n"
              + "   and r.route_id = rs.route_id\n"
              + "   and rs.route_id = ?\n";

      // The extra filter is appended only for a positive id. Without it, the route matches at any
      // of the parent's delivery points.
      if (deliveryPointID > 0) {
        sqlStatement = sqlStatement + "and rs.deliverypoint_id = ?";
      }

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, subCustomerID);
      stmt.setLong(2, routeID);

      if (deliveryPointID > 0) {
        stmt.setLong(3, deliveryPointID);
      }

      rs = stmt.executeQuery();

      if (rs.next()) {
        // Only the first matching row is used. Column 4 and column 5 are the parent customer's
        // number and name, stored in the driving-day slot.
        route = new DTORoute(rs.getLong(1));
        route.setNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
        route.setDrivingDay(new DTOCodeDesc(rs.getLong(4), rs.getString(5)));
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return route;
  }

  /**
   * Returns the routes of the parent customer's linked delivery points that its child customers
   * do not have.
   *
   * @return list of DTORoute
   */
  @Override
  public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID)
          throws ServerArchipelException {
    return existsRoutesForLockerMainCustomer(mainCustomerID, -1);
  }

    /**
     * Returns the routes of the parent customer's linked delivery points that its child customers
     * do not have, limited to the given route when <code>routeID</code> is positive.
     *
     * @return list of DTORoute
     */
    @Override
    public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID, long routeID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        ArrayList routes = new ArrayList();

        try {
        sqlStatement = "select dynamicsql.*, rownum rnum\n"
                + "          from (\n"
                + "          select   x.route_id, x.code, r.routenumber, r.description, mc.customernumber, mc.name,x.subdpcode\n"
                + "  from (select rs.route_id, dp.code,subdp.code subdpcode\n"
                + "          from customer c, deliverypoint dp, routestop rs, customer subc, deliverypoint subdp\n"
                + "         where dp.customer_id = c.customer_id\n"
                + "           and dp.deliverypoint_id = rs.deliverypoint_id\n"
                + "           and c.customer_id = ? \n"
                + "           and c.maincustomertype = ?\n"
                + "           and subc.sortcustomer_id=c.customer_id\n"
                + "            and subc.maincustomertype = ?\n"
                + "           and subdp.maincustomerdeliverypoint_id=dp.deliverypoint_id\n"
                + "           and subdp.customer_id=subc.customer_id\n"
                + "         group by c.sortcustomer_id, rs.route_id,dp.code,subdp.code) x,\n"
                + "       route r,\n"
                + "       customer mc\n"
                + " where r.route_id = x.route_id\n"
                + "   and mc.sortcustomer_id = ? \n"
                + "   and mc.maincustomertype = ?\n"
                + "   and not exists\n"
                + " (select 1\n"
                + "          from deliverypoint dp2, routestop rs2\n"
                + "         where dp2.customer_id = mc.customer_id\n"
                + "           and rs2.deliverypoint_id = dp2.deliverypoint_id\n"
                + "           and rs2.route_id = x.route_id)\n"
                + (routeID>0 ? "and x.route_id=?\n":"")
                + "          order by 1 )dynamicsql\n"
                + "         where rownum <= ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, mainCustomerID);
            // Type 2 binds the parent customer c and type 3 binds the child customers subc. Type 3
            // is bound again for mc.
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            // mc ranges over all type-3 customers that have this parent as sortcustomer. A route
            // is kept only for the children that have no stop on it. The same route can therefore
            // appear once per such child.
            stmt.setLong(idx++, mainCustomerID);
            stmt.setLong(idx++, 3L);

            if (routeID > 0)
            stmt.setLong(idx++, routeID);

            // The row cap is the same 15 as in the child-side query.
            stmt.setLong(idx++, 15L);

            rs = stmt.executeQuery();

            DTORoute route = null;

            while (rs.next()) {
                idx = 1;
                route = new DTORoute(rs.getLong(idx++));

                route.setDeliveryScheme(new DeliveryScheme());

                // The scheme code holds the parent's delivery point code, and the user-language
                // description holds the child's linked delivery point code. This is the mirror of
                // the child-side query.
                route.getDeliveryScheme().setCode(rs.getString(idx++));
                route.setNumber(rs.getInt(idx++));
                route.setDescription(rs.getString(idx++));
                // The driving-day slot holds the child customer's number and name.
                route.setDrivingDay(
                        new DTOCodeDesc(
                                rs.getLong(idx++),
                                rs.getString(idx++)));

                route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));

                routes.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routes;
    }

  /**
   * Checks if any locker is linked to a child customer and returns <code>true</code> if they are,
   * <code>
   * false</code> otherwise.
   *
   * @return boolean
   */
  @Override
  public boolean areLockersLinkedToSubCustomer(long subCustomerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    boolean exists = false;

    try {
      sqlStatement =
          "SELECT MIN(dp.deliverypoint_id) FROM deliverypoint dp WHERE dp.customer_id = ? AND "
              + "dp.maincustomerdeliverypoint_id IS NOT NULL";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, subCustomerID);

      // MIN over an empty set still returns one row, holding NULL, so wasNull is what detects "no
      // linked delivery point".
      rs = stmt.executeQuery();

      if(rs.next()) {
        long id = rs.getLong(1);

        exists = (!rs.wasNull() && (id > 0));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return exists;
  }

  /**
   * Unlinks locker for a customer, from a CUSTOMER/WEARER/WEARERREMPLOYMENT/DELIVERYPOINT table and
   * updates the LOCKERSTATUS FIELD of type <code>long</code> to '1'. It also sets the
   * SORTCUSTOMER_ID of the customer to null.
   *
   * @param subCustomerID ID of the customer to be updated.
   * @param customerType type the customer is given.
   */
  @Override
  public void unlinkLockersForSubCustomer(long subCustomerID, int customerType)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = null;

    // One timestamp is shared by all five updates, so every touched row carries the same change
    // time.
    Timestamp today = new Timestamp(System.currentTimeMillis());

    try {
      // unlink lockers from WEARERS in LOCKER table.
      sqlStatement  = "update locker l\n" +
                 "   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
                 " where l.locker_id in (select we.locker_id\n" +
                 "                         from wearer w, weareremployment we\n" +
                 "                        where w.customer_id = ?\n" +
                 "                          and we.wearer_id = w.wearer_id" +
                 "                          and we.externallocker_id is not null )";


      stmt = con.prepareStatement(sqlStatement);

      stmt.setTimestamp(1, today);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setLong(3, subCustomerID);
      stmt.executeUpdate();
      stmt.close();

      // unlink external lockers of WEARERSREMPLOYMENT in LOCKER table.
      sqlStatement  = "update locker l\n" +
                      "   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
                      " where l.locker_id in (select we.externallocker_id\n" +
                      "                         from wearer w, weareremployment we\n" +
                      "                        where w.customer_id = ?\n" +
                      "                          and we.wearer_id = w.wearer_id)";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, today);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, subCustomerID);
            stmt.executeUpdate();
            stmt.close();

            // unlink lockers from WEARERSREMPLOYMENT.
            sqlStatement  = "update weareremployment we\n" +
                       "   set we.externallocker_id = null, we.timestamp = ?, we.systemuser_id = ?,   we.deliverypoint_id =\n" +
                       "       (select l.deliverypoint_id\n" +
                       "          from locker l\n" +
                       "         where l.locker_id = we.locker_id), we.locker_id = null \n" +
                       " where we.wearer_id in (select w.wearer_id from wearer w where w.customer_id = ? ) and we.externallocker_id is not null";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, today);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, subCustomerID);
            stmt.executeUpdate();
            stmt.close();

            // remove the link from the child customer's delivery points
            // to the parent customer's delivery points.

            sqlStatement  = " update deliverypoint dp\n" +
                       "    set dp.maincustomerdeliverypoint_id = null,dp.timestamp=?,dp.systemuser_id=?\n" +
                       "    where dp.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, today);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, subCustomerID);
            stmt.executeUpdate();
            stmt.close();

            // set the given customer type and remove the link to the parent customer.

            sqlStatement  = "update customer c set c.maincustomertype=?,c.timestamp=?,c.systemuser_id=?,c.sortcustomer_id = null\n" +
                       "where c.customer_id=?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, customerType);
            stmt.setTimestamp(2, today);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, subCustomerID);
            stmt.executeUpdate();

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
            // Only the last statement is left open here, since each earlier one is closed right
            // after it executes.
            DbUtils.close(stmt);
    }
  }

  /**
   * Returns the parent customer's delivery point, the linked delivery point of the child customer
   * and the parent customer, in that order, or an empty list if there is no link.
   *
   * @param subCustomerID
   * @return list of DTOCodeDesc
   */
  @Override
  public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID)
          throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    ArrayList<DTOCodeDesc> list = null;

    try {
        sqlStatement = "select *\n" +
                "  from (select sc.customer_id,\n" +
            "               sc.maincustomertype,\n" +
            "               sc.sortcustomer_id,\n" +
            "               sc.customernumber   sc_customerno,\n" +
            "               sc.name             sc_customername,\n" +
            "               dp.code             sc_depcode,\n" +
            "               dp.description      sc_depdesc,\n" +
            "               mc.customernumber   mc_customerno,\n" +
            "               mc.name             mc_customername,\n" +
            "               mcdp.code           mc_depcode,\n" +
            "               mcdp.description    mc_depdesc\n" +
            "          from customer      sc,\n" +
            "               deliverypoint dp,\n" +
            "               deliverypoint mcdp,\n" +
            "               customer      mc\n" +
            "         where dp.customer_id = sc.customer_id\n" +
            "           and sc.lockermanagement = 'Y'\n" +
            "           and sc.maincustomertype = 3\n" +
            "           and dp.maincustomerdeliverypoint_id is not null\n" +
            "           and sc.sortcustomer_id is not null\n" +
            "           and sc.customer_id = ?\n" +
            "           and mcdp.customer_id = sc.sortcustomer_id\n" +
            "           and mcdp.deliverypoint_id = dp.maincustomerdeliverypoint_id\n" +
            "           and mc.customer_id = sc.sortcustomer_id\n" +
            "         order by dp.code) x\n" +
            " where rownum = 1";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, subCustomerID);
      rs = stmt.executeQuery();

      // The list is created only after the query runs, so a handled exception before that point
      // returns null. No match returns an empty list.
      list = new ArrayList<>();

      if (rs.next()) {
          // The child's delivery point has no id, so -1 marks it. Its code and description are
          // columns 6 and 7.
          DTOCodeDesc scDep = new DTOCodeDesc(-1L, rs.getString(6), rs.getString(7));
          DTOCodeDesc mcCust = new DTOCodeDesc(rs.getLong(8), rs.getString(9));
          DTOCodeDesc mcDep = new DTOCodeDesc(-1L, rs.getString(10), rs.getString(11));

          // The add order is the contract: parent delivery point, then child delivery point, then
          // parent customer.
          list.add(mcDep);
          list.add(scDep);
          list.add(mcCust);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

	@Override
	/**
	 * Checks if a customer with the given id exists in the customer list visible
	 * by the current user group, i.e. the customer's activities or default
	 * business units belong to one of the business units of that group.
	 */
	public boolean existsCustomersForBUPerUserGroup(long customer_id)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList array = new ArrayList();

		try {
			//Find out what BU's are visible by the current user group
			sqlStatement = "select bug.businessunit_id from " +
						   "businessunitsperusergroup bug where\n" +
						   "bug.usergroup_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getUserGroup().getID());

			rs = stmt.executeQuery();
			while (rs.next()) {
				array.add(rs.getLong(1));
			}
			rs.close();
			stmt.close();

			// With no visible business units the IN lists would be empty, so the query is skipped
			// and the customer counts as not visible.
			if (array.size() == 0)
				return false;

      // The BU id list is bound four times, once per IN list, so getParams(array.size()) must
      // match each loop below; with 3 BUs the query takes 3*4+1 = 13 parameters, the customer id
      // last at index 13.
      sqlStatement = new StringBuilder(
            "SELECT 1\n").append(
            "FROM CUSTOMER CUSTOMER WHERE\n").append(
            " EXISTS (SELECT 1 \n").append(
            "          FROM CUSTOMERACTIVITIES CA  \n").append(
            "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  \n").append(
            "           AND (CA.PROCESSBUSINESSUNIT_ID in (").append(getParams(array.size())).append(") OR CA.INVOICEBUSINESSUNIT_ID in (").append(getParams(array.size())).append("))\n").append(
            "            OR CUSTOMER.DEFAULTBUSINESSUNIT_ID in (").append(getParams(array.size())).append(") OR \n").append(
            "            CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID in (").append(getParams(array.size())).append("))                \n").append(
            "   AND CUSTOMER.CUSTOMER_ID =? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the IN lists in the SQL: process BU, invoice BU, default BU,
			// default invoice BU, then the customer id.
			Iterator it = array.iterator();
			int idx = 1;
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			it = array.iterator();
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			
			it = array.iterator();
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			
			it = array.iterator();
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			
			// The customer id is always the last placeholder, after all four BU lists.
			stmt.setLong(idx++, customer_id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	// Returns [Timestamp, Long sysuser id] for the customer, or null when the row is missing or
	// the query fails; callers index the list by position.
	@Override
	public ArrayList loadTimestampAndSysuser(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList list = null;
		try {
			sqlStatement = "select c.timestamp,c.systemuser_id from customer c where c.customer_id=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			//Read data
			list = new ArrayList();
			list.add(rs.getTimestamp(1));
			list.add(Long.valueOf(rs.getLong(2)));
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Returns the first sub customer (maincustomertype 3 sorted under the main customer) that has
	// no delivery point stop on the given route, or null if every sub customer is already on it.
	@Override
	public DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DTORoute route = null;
		try {
			sqlStatement = "select c.customernumber, \n" +
						   "       c.name\n" +
						   "  from customer c\n" +
						   " where c.sortcustomer_id = ? \n" +
						   "   and c.maincustomertype = 3\n" +
						   "and not exists (   \n" +
						   "    select 1\n" +
						   "  from deliverypoint dp2,  routestop rs2 \n" +
						   " where dp2.customer_id  = c.customer_id\n" +
						   "   and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
						   "   and rs2.route_id = ?\n" +
						   ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, mainCustomerID);
			stmt.setLong(2, routeID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			//Read data
			route = new DTORoute(-1L);
			route.setID(rs.getLong(1));
			route.setDescription(rs.getString(2));

			return route;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Returns the stored tax exempt certificate document path, or null when the customer is
	// missing, the column is null or the query fails.
	@Override
	public String getPathToOpenFile(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String path = null;

		try {
			sqlStatement = "select cu.taxexemptcertificatedocument\n"
					+ "  from customer cu\n"
					+ " where cu.customer_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				path = rs.getString(1);
			}
			return path;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return path;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Sets both scrutiny exclude flags to the same 1/0 value for every customer whose default
	// business unit belongs to the plant; no other customers are touched.
	@Override
	public void updateAllCustomersForCurrentPlant(long plantID,
			boolean customerExcludeScrutiny) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update customer c " + "   set c.scrutinyexcludecheckbags = ?, c.scrutinyexcludecheckdv = ? "
					+ " where c.defaultbusinessunit_id in "
					+ "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, customerExcludeScrutiny ? 1 : 0);
			stmt.setInt(2, customerExcludeScrutiny ? 1 : 0);
			stmt.setLong(3, plantID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Marks all product lists of the customer as not charging outstanding loans.
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	private void updatePLPCNotChargeOutstandingLoans(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con
					.prepareStatement(" UPDATE PRODUCTLISTPERCUSTOMER PLPC "
							+ " SET PLPC.NOTCHARGEOUTSTANDINGLOANS = ?, PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ? "
							+ " WHERE PLPC.CUSTOMER_ID = ? ");
			stmt.setString(1, "Y");
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System
					.currentTimeMillis()));
			stmt.setLong(4, customerID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	// False when the product list has no customer row or the query fails; a null flag column would
	// throw and also end as false.
	@Override
	public boolean isCustomerReturnCleanPerPLPC(long plpcID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "SELECT C.CLEANRETURNFREEOFCHARGE FROM CUSTOMER C, PRODUCTLISTPERCUSTOMER PLPC "
					+ "WHERE C.CUSTOMER_ID = PLPC.CUSTOMER_ID " + "AND PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only an exact "Y" counts as clean return free of charge.
				result = rs.getString(1).equals("Y");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// Returns null, not an empty list, when the query fails; callers must handle both.
	@Override
	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> al = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = new StringBuilder("select c.customer_id, ").
                  append(getTableFields(true)).
                  append("FROM ROUTECONTROL RC, ROUTE R LEFT OUTER JOIN DEPOT D ON D.DEPOT_ID = R.DEPOT_ID, STOP S, CUSTOMER C, CUSTOMER MA ").
                  append(" WHERE RC.ROUTE_ID = R.ROUTE_ID ").
                  append("   AND R.DRIVINGDAY_ID = ? ").
                  append("   AND MA.CUSTOMER_ID = C.CUSTOMER_ID ").
                  append("   AND RC.DRIVINGDATE = ? ").
                  append("   AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID ").
                  append("   AND S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ").
                  append("   AND EXISTS (SELECT 1 ").
                  append("          FROM CUSTOMERACTIVITIES\n").
                  append("         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID ").
                  append("           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ").
                  append("   AND C.ACTIVE = 'Y' ").
                  append("   AND EXISTS (SELECT 1 ").
                  append("          FROM DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D ").
                  append("         WHERE DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID ").
                  append("           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ").
                  append("           AND D.CUSTOMER_ID = C.CUSTOMER_ID ").
                  append("           AND DV.DELIVERYDATE <= ? ").
                  append(" AND DV.PROCESSED = ?) ").
                  append("   AND S.STATUS NOT IN (?, ?) ").
                  append("   AND NVL (S.ROUTESTOP_ID, 0) = 0 ").toString();
            // Optional filters: one depot code selects a route number range in that depot, two
            // different codes select a depot code range, and no depot with a route number other
            // than -1 selects depotless routes in that range.
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    sqlStatement += " and D.CODE = ? and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
                }  else {
                    sqlStatement += " and D.CODE >= ? and D.CODE <= ?";
                } 
            } else if (minRouteNumber != -1) {
                sqlStatement += " and nvl(R.DEPOT_ID, 0) = 0 and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
            }

            // Bind order must match the fixed placeholders first, then the optional filter
            // placeholders in the same branch order as above.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The driving day is derived from the delivery date, so it must stay in step with the
            // driving date bound next.
            stmt.setInt(index++, ABSUtil.getABSDayOfWeek(deliveryDate));
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index++ , businessUnitID);
            stmt.setDate(index++,deliveryDate);
            // Only unprocessed delivery variations ("N") dated on or before the delivery date
            // qualify.
            stmt.setString(index++, "N");
            // Stops with status 1 or 2 are excluded.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    stmt.setString(index++, minDepotCode);
                    stmt.setInt(index++, minRouteNumber);
                    stmt.setInt(index++, maxRouteNumber);
                } else {
                    stmt.setString(index++, minDepotCode);
                    stmt.setString(index++, maxDepotCode);
                } 
            } else if (minRouteNumber != -1) {
                stmt.setInt(index++, minRouteNumber);
                stmt.setInt(index++, maxRouteNumber);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                // Customer fields start at column 2 because column 1 holds the customer id.
                this.readDataIntoObject(rs, cust, 2, true);
                al.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Customer getCustomerDetailsForUniqueItem(long id) throws ServerArchipelException {
        return getCustomerDetailsForUniqueItem(id, false);
    }

	// When fromContract is false the customer comes from getCustomerVariableServices, otherwise a
	// bare Customer with only the id; both then get sorting, number and name. Returns null on no
	// row or failure.
	@Override
	public Customer getCustomerDetailsForUniqueItem(long id,
			boolean fromContract) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT  C.GARMENTBATCHSORTING, C.CUSTOMERNUMBER, C.NAME "
					+ "  FROM CUSTOMER C "
					+ " WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing customer is raised as an exception, then caught below, so the caller
				// sees null.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			Customer cust = null;
			if (!fromContract) {
				cust = getCustomerVariableServices(id);
			} else {
				cust = new Customer(id);
			}
			cust.setGarmentBatchSorting(rs.getInt(1));
			cust.setNumber(rs.getLong(2));
			cust.setName(rs.getString(3));
			return cust;
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return null;
	}

	// Each of the three grades is read as id, code, priority; a null id leaves the grade null and
	// its two columns are skipped so later grades keep their offsets.
	@Override
	public void loadCustomerGrades(Customer customer)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement="select \n" +
					"c.qualitygrade_id, qg.code, qg.priority ,\n" +
					"c.firstdaysgrade_id, fday.code, fday.priority,\n" +
					"c.firstissuegrade_id, fissue.code, fissue.priority\n"+
					"\n" +
					"from customer c \n" +
					"\n" +
					"left outer join qualitygrade qg on qg.qualitygrade_id=c.qualitygrade_id\n" +
					"\n" +
					"left outer join qualitygrade fday on fday.qualitygrade_id=c.firstdaysgrade_id\n" +
					"\n" +
					"left outer join qualitygrade fissue on fissue.qualitygrade_id=c.firstissuegrade_id\n" +
					"\n" +
					"where c.customer_ID=? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			int index=1;
			if (rs.next())
			{
				// The index is shared across all three grades: columns 1-3, 4-6 and 7-9.
				long qualityGradeID=rs.getLong(index++);
				if (rs.wasNull())
				{
					customer.setQualityGrade(null);
					//skip code and priority
					index++;
					index++;
				}else
				{
					customer.setQualityGrade(new QualityGrade(qualityGradeID));
					customer.getQualityGrade().setCode(rs .getString(index++));
					customer.getQualityGrade().setPriority(rs.getInt(index++));
				}

				long firstDaysGradeID=rs.getLong(index++);
				if (rs.wasNull())
				{
					customer.setFirstDaysGrade(null);
					//skip code and priority
					index++;
					index++;
				}else
				{
					customer.setFirstDaysGrade(new QualityGrade(firstDaysGradeID));
					customer.getFirstDaysGrade().setCode(rs .getString(index++));
					customer.getFirstDaysGrade().setPriority(rs.getInt(index++));
				}

				long firstIssueGradeID=rs.getLong(index++);
				if (rs.wasNull())
				{
					customer.setFirstIssueGrade(null);
					//skip code and priority
					index++;
					index++;
				}else
				{
					customer.setFirstIssueGrade(new QualityGrade(firstIssueGradeID));
					customer.getFirstIssueGrade().setCode(rs .getString(index++));
					customer.getFirstIssueGrade().setPriority(rs.getInt(index++));
				}
				
			}		
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

	}
	
    /**
	 * Used by LA to load a LACustomerDTO object.
	 * 
	 * @param customer
	 * @param hasShipmentCheckScanModule
	 * @return LACustomerDTO, or null if the customer is not found
	 * @throws ServerArchipelException
	 */
	@Override
	public LACustomerDTO loadLACustomer(LACustomerDTO customer, boolean hasShipmentCheckScanModule)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
	      // The inventory flag is Y only when the plant setting RECORDONSITEINVENTORY is Y and the
	      // customer has at least one product list active today with on site inventory counting.
	      String sqlStatement = "select c.customer_id,\n" +
          "       c.name,\n" +
          "       c.customernumber,\n" +
					"       a.street,\n" +
					"       a.street2,\n" + 
					"       a.zipcode,\n" +
					"       a.city,\n" + 
					"       a.state,\n" +
					"       co.code,\n" +
					"       co.description,\n" +
          "       case when s.value = 'Y'   \n" +
          "         then \n" +
          "           case when (select count(1)\n" +
          "           from productlistpercustomer p\n" +
					"          where p.customer_id=c.customer_id\n" +
					"            and p.dateactive <= trunc(sysdate)\n" +
					"            and p.dateinactive >= trunc(sysdate)\n" +
          "            and p.onsiteinventorycount='Y') > 0\n" +
          "          then 'Y'\n" +
          "      else 'N'\n" +
          "         end\n" +
          "         else 'N'\n" +
          "       end inventoryYN,\n" +
          "       case when (select count(1) \n" +
          "         from stockcountschedule sc \n" +
          "        where sc.customer_id=c.customer_id \n" + 
          "          and sc.replenishmenttype=0) > 0\n" +
          "         then 'Y'\n" +
          "         else 'N'\n" +
          "       end stockcountYN,\n" +
          "       nvl(ci.orderbydatewebportal,'N') orderbydateYN,\n" +
          "       case when c.allocationmethod > 0 then 'Y' else 'N' end ReallocationYN,\n" +
          "       nvl(ci.orderlinen,'N') OrderLinenYN,\n" +
          "       nvl(ci.ordergarments,'N') OrderGarmentsYN,\n" +
          "       nvl(ci.ordersalesitems,'N') OrderSalesItemsYN, \n" +
          "       c.importoccupancyhht RecordOccupancyYN, \n" +
          "       c.allownegativestockcount AllowNegStockCountYN, \n" +
          "       c.SENDTOLAUNDRYSCAN sendtolaundryscanYN, \n" +
          "       c.RECEIVEFROMLAUNDRYSCAN receivefromlaundryscanYN, \n " +
		  "\t\t\tc.losschargetrigger,\n"+
		  "       c.chargelossuniquepooldays\n"+
		  "  from customer c \n" +
		  "       left outer join customerinternetoptions ci on (ci.customer_id = c.customer_id),\n" +
          "       address a, \n" +
          "       businessunit b,\n" +
          "       systemsetting s,\n" +
          "       country co\n" +
          " where c.customer_id = ?\n" +
          "   and a.address_id = c.visitaddress_id\n" +
          "   and b.businessunit_id = c.defaultbusinessunit_id\n" +
          "   and s.plant_id = b.plant_id\n" +
          "   and c.country_id = co.country_id\n" +
          "   and s.name = 'RECORDONSITEINVENTORY'";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, customer.getCustomerID());
	      rs = stmt.executeQuery();
	      if (rs.next() == false) {
			return null;
		}
		// Column 1 is the customer id already known to the caller, so reading starts at 2.
		int index = 2;
		customer.setCustomerName(rs.getString(index++));
		customer.setCustomerNumber(rs.getLong(index++));
		String street1 = rs.getString(index++);
		String street2 = rs.getString(index++);
		String zipCode = rs.getString(index++);
		String city = rs.getString(index++);
		String state = rs.getString(index++);
		String countryCode = rs.getString(index++);
		String countryDescription = rs.getString(index++);
		Address address = new Address();
		address.setStreet(street1);
		address.setStreet2(street2);
		address.setZipCode(zipCode);
		address.setCity(city);
		address.setState(state);
		boolean displayStreet = true;
		// If the DISPLAYSTREET2 setting cannot be read, street2 is still shown.
		try {
			displayStreet = AppServer.getBooleanSettingValue("DISPLAYSTREET2");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		// The address string is built here, between reading the country columns and the flag
		// columns, which does not affect the column index.
		customer.setCustomerAddressString(address
				.getAddressFormatedByCountryCode(countryCode,
						countryDescription, displayStreet));
		customer.setInventoryYN("Y".equalsIgnoreCase(rs
				.getString(index++)));
		customer.setStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderByDateYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setReallocationYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setRecordOccupancyYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setAllowNegStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
		// The laundry scan flags are on only when the customer flag is Y and the shipment check
		// scan module is present.
		customer.setSendToLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
                customer.setReceiveFromLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
		customer.setLossForPoolTrigger(rs.getInt(index++));
		customer.setLossForPoolDays(rs.getInt(index++));
		return customer;
	} catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
	}
	}

	/**
	 * Fills the given DTO in place from the customer, its visit address, country and internet
	 * options, and returns that same object, or null when nothing matched or loading failed.
	 */
	@Override
	public GACustomerDTO loadGACustomer(GACustomerDTO customer)
			throws ServerArchipelException {
		// The inner joins on ADDRESS, BUSINESSUNIT, SYSTEMSETTING and COUNTRY mean no row comes
		// back when any of them is missing, including a plant without a RECORDONSITEINVENTORY
		// setting, so the method then returns null. Only the internet options are outer-joined,
		// and their absent flags fall back to 'N' through NVL.
		final String sqlStatement = "select C.CUSTOMER_ID,\r\n" + 
				"       C.NAME,\r\n" + 
				"       C.CUSTOMERNUMBER,\r\n" + 
				"       A.STREET,\r\n" + 
				"       A.STREET2,\r\n" + 
				"       A.ZIPCODE,\r\n" + 
				"       A.CITY,\r\n" + 
				"       A.STATE,\r\n" + 
				"       CO.CODE,\r\n" + 
				"       CO.DESCRIPTION,\r\n" + 
				"       case\r\n" + 
				"         when S.VALUE = 'Y' then\r\n" + 
				"          case\r\n" + 
				"            when (select count(1)\r\n" + 
				"                    from PRODUCTLISTPERCUSTOMER P\r\n" + 
				"                   where P.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
				"                     and P.DATEACTIVE <= TRUNC(sysdate)\r\n" + 
				"                     and P.DATEINACTIVE >= TRUNC(sysdate)\r\n" + 
				"                     and P.ONSITEINVENTORYCOUNT = 'Y') > 0 then\r\n" + 
				"             'Y'\r\n" + 
				"            else\r\n" + 
				"             'N'\r\n" + 
				"          end\r\n" + 
				"         else\r\n" + 
				"          'N'\r\n" + 
				"       end INVENTORYYN,\r\n" + 
				"       NVL(CI.ORDERLINEN, 'N') ORDERLINENYN,\r\n" + 
				"       NVL(CI.ORDERGARMENTS, 'N') ORDERGARMENTSYN,\r\n" + 
				"       NVL(CI.ORDERSALESITEMS, 'N') ORDERSALESITEMSYN,\r\n" + 
				"       case\r\n" + 
				"         when CI.GASALOCKERFEEDSCAN > 0 then\r\n" + 
				"          'Y'\r\n" + 
				"         else\r\n" + 
				"          'N'\r\n" + 
				"       end LOCKERFEEDSCANYN\r\n" + 
				"  from CUSTOMER C\r\n" + 
				"  left outer join CUSTOMERINTERNETOPTIONS CI\r\n" + 
				"    on (CI.CUSTOMER_ID = C.CUSTOMER_ID), ADDRESS A, BUSINESSUNIT B,\r\n" + 
				" SYSTEMSETTING S, COUNTRY CO\r\n" + 
				" where C.CUSTOMER_ID = ?\r\n" + 
				"   and A.ADDRESS_ID = C.VISITADDRESS_ID\r\n" + 
				"   and B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID\r\n" + 
				"   and S.PLANT_ID = B.PLANT_ID\r\n" + 
				"   and C.COUNTRY_ID = CO.COUNTRY_ID\r\n" + 
				"   and S.NAME = 'RECORDONSITEINVENTORY'\r\n";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
	
			stmt.setLong(1, customer.getCustomerID());
	
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 (CUSTOMER_ID) is skipped because the DTO already carries the ID that
				// was bound as the parameter; reading starts at column 2 and the order of the
				// getters must match the select list exactly.
				int index = 2;
				customer.setCustomerName(rs.getString(index++));
				customer.setCustomerNumber(rs.getLong(index++));
	
				String street1 = rs.getString(index++);
				String street2 = rs.getString(index++);
				String zipCode = rs.getString(index++);
				String city = rs.getString(index++);
				String state = rs.getString(index++);
				String countryCode = rs.getString(index++);
				String countryDescription = rs.getString(index++);
	
				Address address = new Address();
				address.setStreet(street1);
				address.setStreet2(street2);
				address.setZipCode(zipCode);
				address.setCity(city);
				address.setState(state);

				// Defaults to true so that when the DISPLAYSTREET2 setting cannot be read, the
				// handler records the error and street2 is still shown.
				boolean displayStreet = true;
	
				try {
					displayStreet = AppServer
							.getBooleanSettingValue("DISPLAYSTREET2");
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
	
				customer.setCustomerAddressString(address
						.getAddressFormatedByCountryCode(countryCode,
								countryDescription, displayStreet));
	
				// The index continues from the address columns: INVENTORYYN is column 11, then
				// ORDERLINENYN, ORDERGARMENTSYN, ORDERSALESITEMSYN and LOCKERFEEDSCANYN as 12 to
				// 15. Inserting a column in the select shifts every later read.
				customer.setInventoryYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setOrderLinenYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setOrderSalesYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setLockerFeedScanYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
			} else {
				// Null tells the caller the customer was not found; the same null is returned
				// after any exception, so callers cannot tell the two cases apart.
				customer = null;
			}
	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			customer = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customer;
	}

	/**
	 * Returns the plant's time zone offset in hours for the customer's default business unit; 0
	 * when the customer is unknown, the plant has no offset, or the query fails.
	 */
	@Override
	public long getTimeZoneHrsDiff(long customerID) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long timestampDiff = 0;
		try {
			String sqlStatement = "select nvl(p.timezonehrsdiff, 0)\n" +
					"  from plant p, businessunit b, customer c\n" +
					" where p.plant_id = b.plant_id\n" +
					"   and b.businessunit_id = c.defaultbusinessunit_id\n" +
					"   and c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				timestampDiff = rs.getLong(1);
			}
			
			else {
				timestampDiff = 0;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return timestampDiff;
	}
	
	/**
	 * Lists other customers the web user is linked to that have delivery days for merchandise type
	 * 2 and the garments web portal enabled, excluding the current customer. Returns null on
	 * failure, not an empty list.
	 */
	@Override
	public ArrayList<Customer> loadCustomersForMoveWearerEmployment(long customerID, long webUserID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadCustomers = null;
		ResultSet rs = null;
		// One timestamp from the application clock is used; trunc() in the query cuts it to
		// midnight, so customers inactive from today onward are excluded.
		final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		
		final String query = "select c.customer_id, c.customernumber, c.name from customer c, " +
			     "\nwebusercustomer wuc, customerinternetoptions cio" +
			     "\nwhere c.customer_id = wuc.customer_id" +
			     "\nand c.customer_id = cio.customer_id" +     
			     "\nand c.dateinactive > trunc( ? )" +
			     "\nand c.customer_id != ?" +
			     "\nand wuc.webuser_id = ?" +
			     "\nand wuc.customer_id != ?" +
			     "\nand exists (select 1 from customerdeliveryday cdd where cdd.customer_id = c.customer_id and cdd.typeofmerchadise = ?) and cio.garmentsWebPortal= ? ";
		
		try {
			stmtLoadCustomers = con.prepareStatement(query);
			
			stmtLoadCustomers.setTimestamp(1, sysDate);
			// Parameters 2 and 4 both bind customerID, excluding it both on the customer and on
			// the web user link.
			stmtLoadCustomers.setLong(2, customerID);
			stmtLoadCustomers.setLong(3, webUserID);
			stmtLoadCustomers.setLong(4, customerID);
			stmtLoadCustomers.setLong(5, 2L);
			stmtLoadCustomers.setString(6, "Y");
			
			rs = stmtLoadCustomers.executeQuery();
			ArrayList customersForMoveWearerEmployment = new ArrayList<Customer>();
			while(rs.next()){
				Customer customer;
				int idx = 1;
				
				customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
					
				customersForMoveWearerEmployment.add(customer);
			}
			return customersForMoveWearerEmployment;
				
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			try {
				DbUtils.close(rs);
				if(stmtLoadCustomers != null)
					stmtLoadCustomers.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * The department clause limits the count to the user's assigned departments when any exist,
	 * and counts all active departments when the user has none. Each subquery repeats the customer
	 * and web user, hence six bindings in pairs.
	 */
	@Override
	public int countMoveToCostCentersForCustomerWebUserCount(long customerID,
			long webUserID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int costCenterCount = 0;
		try {
			final String sqlStatement = "select count(distinct cc.costcenter_id)\n" +
					"from webusercustomer wcu, costcenter cc, distributionpoint dp, department dpt \n" +
					"where cc.customer_id = wcu.customer_id \n" +
					"and dp.costcenter_id = cc.costcenter_id\n" +
					"and dpt.department_id = dp.department_id\n" +
					"and dpt.active = 'Y'\n" +
					"and wcu.customer_id = ?\n" +
					"and wcu.webuser_id = ?\n" +
					"and ((dp.department_id in (select wd.department_id\n" +
					"                             from webusercustomer wc, webuserdepartment wd\n" +
					"                            where wd.webusercustomer_id = wc.webusercustomer_id\n" +
					"                              and wc.customer_id = ?\n" +
					"                              and wc.webuser_id = ?))\n" + 
					" or  (not exists (select 1\n" + 
					"                    from webusercustomer wc, webuserdepartment wd\n" + 
					"                   where wd.webusercustomer_id = wc.webusercustomer_id\n" + 
					"                     and wc.customer_id = ?\n" + 
					"                     and wc.webuser_id = ?)))\n";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, webUserID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, webUserID);
			stmt.setLong(5, customerID);
			stmt.setLong(6, webUserID);
			rs = stmt.executeQuery();
			if (rs.next()){
				costCenterCount = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return costCenterCount;

	}

	/**
	 * True only when a customer with this ID exists and has CUSTOMERRELATED = 1. Only SQLException
	 * is caught here, so other runtime failures propagate to the caller.
	 */
	@Override
	public boolean isRelatedCommonCustomer(long commonCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean valueLoadedSuccessfully = true;
		
		try {
			sqlStatement = 	"SELECT C.CUSTOMER_ID FROM CUSTOMER C " +
					"WHERE C.CUSTOMER_ID = ? " +
					"      AND C.CUSTOMERRELATED = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, commonCustomerID);
			stmt.setInt(2, 1);
			rs = stmt.executeQuery();
			if (!rs.next()) return false;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return valueLoadedSuccessfully;	
	}

	/**
	 * Returns [bonuspaidto, debtor_id, masteraccount_id, bonuscustomer_id] in that fixed order, or
	 * an empty list when the customer is missing or the query fails. A NULL ID column comes back
	 * as 0 from getLong, not as the -1 default.
	 */
	@Override
	public ArrayList getDebtorMAAndBonusCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList debtMABns = new ArrayList();
		try {
			final String sqlStatement = 
				"select c.bonuspaidto, c.debtor_id, c.masteraccount_id, c.bonuscustomer_id\n" +
				"  from customer c\n" +
				" where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int bonuspaidto = 0;
			long debtID = -1;
			long maID = -1;
			long bnsID = -1;
			
			if (rs.next()) {
				bonuspaidto = rs.getInt(1);
				debtID = rs.getLong(2);
				maID = rs.getLong(3);
				bnsID = rs.getLong(4);
				debtMABns.add(bonuspaidto);
				debtMABns.add(debtID);
				debtMABns.add(maID);
				debtMABns.add(bnsID);
			}
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return debtMABns;
	}
	
	/**
	 * Builds the SET clause only from the selected flags, for example ident2 and ident4 give " set
	 * c.edivalue2 = ? , c.edivalue4 = ? ". The bind loop below must follow the same flag order,
	 * with the ediinfo_id as the last parameter.
	 */
	@Override
	public void updateCustomerEdiValues(long ediinfo_id, boolean ident1, 
			boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		String setString = "";
		
		try {
			if(ident1) setString = " set c.edivalue1 = ? ";
			if(ident2)
				if(setString.equals("")) setString = " set c.edivalue2 = ? ";
				else setString += ", c.edivalue2 = ? ";
			if(ident3)
				if(setString.equals("")) setString = " set c.edivalue3 = ? ";
				else setString += ", c.edivalue3 = ? ";
			if(ident4)
				if(setString.equals("")) setString = " set c.edivalue4 = ? ";
				else setString += ", c.edivalue4 = ? ";
			
			sqlStatement = "update customer c " +
					setString + " where c.ediinfo_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (ident1) stmt.setString(index++, "");
			if (ident2) stmt.setString(index++, "");
			if (ident3) stmt.setString(index++, "");
			if (ident4) stmt.setString(index++, "");
			// The index already points past the SET values, so this is parameter n + 1 for n
			// selected flags.
			stmt.setLong(index++, ediinfo_id);
			stmt.execute();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Repoints the consignment, EDI and survey type contact references from one person to the
	 * replacement. Each statement is closed before the variable is reused, so the finally block
	 * closes only the last one.
	 */
	@Override
	public void updateCustomerForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException { 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			DbUtils.close(stmt);
			/*consignment*/
			sqlStatement = 	"update customer c\n" +
					"   set c.consignmentcontactperson_id = ?\n" +
					" where c.consignmentcontactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			
			/*EDI*/
			sqlStatement = 	"update customerediinfo c\n" +
					"   set c.edicontactperson_id = ?\n" +
					" where c.edicontactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			
			/*Survey Type*/
			sqlStatement = "update customersurveytype c\n" +
					"   set c.contactperson_id = ?\n" +
					" where c.contactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
			
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns -1 when no customer has this ID or the lookup fails.
	 */
	@Override
	public long getCustomerNumberById(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long customerNumber = -1;

		try {
			sqlStatement = "select c.customernumber from customer c where c.customer_id = ? "; 


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerNumber = rs.getLong(1);	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerNumber;
	}
	
	/**
	 * Only customers whose default and default invoice business units both belong to the plant are
	 * updated; the timestamp and system user are stamped on each changed row.
	 */
	@Override
	public void updateCustomerSubContractor(int subcontractorValue, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		String setString = "";
		try {
			sqlStatement = "update customer c " +
					"   set c.subcontractor = ?, c.timestamp = ?, c.systemuser_id = ? " +
					" where c.defaultbusinessunit_id in " +
					"       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) " +
					"   and c.defaultinvoicebusinessunit_id in " +
					"       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, subcontractorValue);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.execute();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Copies encrypted IDs onto the customer and onto any debtor, master account and common
	 * customer objects already attached; linked objects that are not set are left untouched.
	 */
	public void loadEncryptedIds(Customer customer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement = 
				" select c.encryptedid, " +
				"\t\t\t\t(select dp.encryptedid from customer dp where dp.customer_id = c.debtor_id), " +
				"\t\t\t\t(select ma.encryptedid from customer ma where ma.customer_id = c.masteraccount_id), " +
				"\t\t\t\t(select cc.encryptedid from customer cc where cc.customer_id = c.commoncustomer_id) " +
				" from customer c " +
				" where c.customer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			
			// A missing customer raises the exception, which the catch below passes to the
			// handler, so the customer keeps its previous values.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle()
						.getString("No_data_found"));
			}
			
			customer.setEncryptedId(rs.getString(1));
			
			if(customer.getDebtor() != null) customer.getDebtor().setEncryptedId(rs.getString(2));
			if(customer.getMasterAccount() != null) customer.getMasterAccount().setEncryptedId(rs.getString(3));
			if(customer.getCommonCustomer() != null) customer.getCommonCustomer().setEncryptedId(rs.getString(4));
		
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private boolean hasFlexFields(){
		boolean hasFlexFields = false;
		try{
			hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
		} catch(Exception ex){
			hasFlexFields = false;
		}
		return hasFlexFields;
	}

	/**
	 * Returns null when the delivery point does not exist or the query fails.
	 */
	@Override
	public Customer getCustomerForDeliveryPoint(long deliveryPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {

			String sqlStatement = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME " +
					" FROM DELIVERYPOINT DP, CUSTOMER C " +
					" WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID " +
					" AND DP.DELIVERYPOINT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}
	
	/**
	 * Finds customers the web user is linked to with CUSTOMERCLIENTS = 0 and delivery days for
	 * merchandise type 5, excluding the given customer. Returns an empty list when none match or
	 * the query fails.
	 */
	@Override
	public List<Customer> getCustomersForMoveClientOnWeb(long excludedCustomerId,
			long webUserId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> customersList = new ArrayList<Customer>();
		try {

			final String sqlStatement =
				"select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME \n" +
				"  from CUSTOMER C, CUSTOMERRESIDENTIALSETTINGS CRS \n" +
				" where C.CUSTOMER_ID <> ? \n" +
				"   and CRS.CUSTOMER_ID = C.CUSTOMER_ID \n" +
				"   and CRS.CUSTOMERCLIENTS = ? \n" +
				"   and exists (select 1 \n" +
				"          from CUSTOMERDELIVERYDAY CDD \n" +
				"         where CDD.CUSTOMER_ID = C.CUSTOMER_ID \n" +
				"           and CDD.TYPEOFMERCHADISE = ?) \n" +
				"   and exists (select 1 \n" +
				"          from WEBUSERCUSTOMER WUC \n" +
				"         where WUC.WEBUSER_ID = ? \n" +
				"           and WUC.CUSTOMER_ID = C.CUSTOMER_ID) \n";

			stmt = con.prepareStatement(sqlStatement);
			int index =1;
			stmt.setLong(index++, excludedCustomerId);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 5);
			stmt.setLong(index++, webUserId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				customersList.add(cust);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customersList;
	}

	public boolean existsCustomerWithAddress(long prevAddressID) throws ServerArchipelException {
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The same id is bound to all three placeholders, so the three setLong calls below
			// must stay in step with the number of '?' in this text.
			String sqlStatement = 
			"select c.customer_id\n"+
		    "  from customer c\n"+
		    " where c.invoiceaddress_id = ?\n"+
		    "    or c.mailaddress_id = ?\n"+
		    "    or c.visitaddress_id = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, prevAddressID);
			stmt.setLong(index++, prevAddressID);
			stmt.setLong(index++, prevAddressID);
			rs = stmt.executeQuery();
			// Any matching row is enough. A true result means at least one customer still uses the
			// address as its invoice, mail or visit address.
			return rs.next();
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing, so a failed
		// query reads as "no customer uses the address".
		return false;
	}


	/**
	 * Any exception from the module lookup is only logged, and the method then answers false.
	 */
	private boolean hasDownPayments() {
		try {
			return AppServer.getInstance().hasModule("DOWNPAYMENTS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}


	/*
	 *  (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomer#getCustomerLanguageCode(long)
	 */
	public String getCustomerLanguageCode(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String languageCode = null;
		try {
			sqlStatement =
			"select l.code from customer c, languages l \n"+
			"where c.language_id = l.language_id \n"+
			"and c.customer_id = ? \n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			
			// With no customer row, or a customer whose language_id matches no languages row, the
			// inner join gives no row and the method returns null.
			if (rs.next()) {
				languageCode = rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}				
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return languageCode;
		

	}

	
	/**
	 * Fills returnGarments and returnLinen on the given customer in place. If no row matches
	 * c.getID(), the customer keeps its current values.
	 */
	public void loadCustReturnGarmentAndLinen(Customer c) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String languageCode = null;
		
		try {
			sqlStatement = "SELECT c.returngarments, c.returnlinen FROM customer c WHERE c.customer_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, c.getID());

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// getInt returns 0 for a SQL NULL, so a null column sets the value to 0.
				c.setReturnGarments(rs.getInt(1));
				c.setReturnLinen(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists each customer linked to a unique-item buffer entry of the plant, once only. The name
	 * reads as name plus number, for example "Smith (1042)".
	 */
	public List<DTONumber> findAllCustomersForProcessBuffer(long plantID) throws ServerArchipelException {
		String sql =
		" SELECT DISTINCT c.customer_id, \n" +  
		"          c.name || ' (' || c.customernumber || ')' name \n" +
        "     FROM uniqueitembufferinfo ubi, customer c \n" + 
        "    WHERE ubi.plant_id = ? \n" + 
		"      AND c.customer_id = ubi.relatedcustomer_link_id";
		
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	/**
	 * Same result shape as findAllCustomersForProcessBuffer, narrowed to buffer entries whose
	 * product is in the given product group.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(long plantID, long productGroupID) throws ServerArchipelException {
		String sql =
		" select distinct c.customer_id, \n" +  
		"                c.name || ' (' || c.customernumber || ')' name \n" +
        "  from uniqueitembufferinfo ubi, product p, customer c \n" + 
        " where ubi.plant_id = ? \n" + 
		"   and p.product_id = ubi.product_link_id \n" +
		"   and p.productgroup_id = ? \n" +
		"   and c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			// The bind order must match the order of the placeholders: plant first, then product
			// group.
			stmt.setLong(1, plantID);
			stmt.setLong(2, productGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	/**
	 * Same result shape as findAllCustomersForProcessBuffer, narrowed to buffer entries for a
	 * single product.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(long plantID, long productID) throws ServerArchipelException {
		String sql =
		" select distinct c.customer_id, \n" +  
		"                c.name || ' (' || c.customernumber || ')' name \n" +
        "  from uniqueitembufferinfo ubi, customer c \n" + 
        " where ubi.plant_id = ? \n" + 
        "   and ubi.product_link_id = ? \n" +
		"   and c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	/**
	 * Narrowed to buffer entries for both the given product and the given size definition.
	 * Placeholders bind in the order plant, product, size.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(long plantID, long productID, long sizeID) throws ServerArchipelException {
		String sql =
		"select distinct c.customer_id, \n" +  
		"                c.name || ' (' || c.customernumber || ')' name \n" +
        "  from uniqueitembufferinfo ubi, customer c \n" + 
        " where ubi.plant_id = ? \n" + 
        "   and ubi.product_link_id = ? \n" +
        "   and ubi.sizedefinition_link_id = ? \n" +
		"   and c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	public boolean isReturnSameContainer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
				"select C.RETURNSAMECONTAINER \n"+
		        "  from CUSTOMER C \n"+
			    " where C.CUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Only the exact string "Y" counts as true. "y", NULL and a missing customer all
				// give false.
				result = "Y".equals(rs.getString(1));
			}
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	public int getVariableServicesForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement =
			" select C.VARIABLESERVICES from CUSTOMER C where C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A missing customer and a NULL column both give 0, so callers cannot tell these
				// cases from a stored 0.
				result = rs.getInt(1);
			}
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the latest invoice date of invoices delivered to this customer.
	 */
	public Date getLastInvoiceDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Date lastInvoiceDate = null;
		
		try {
			sqlStatement = "SELECT MAX(IH.INVOICEDATE) FROM INVOICEHEADER IH WHERE IH.DELTOCUSTOMER_LINK_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			
			// MAX always yields one row, so a customer without invoices gives a SQL NULL, which
			// getDate turns into null.
			if (rs.next()) {
				// getDate returns a java.sql.Date, which has no time-of-day part.
				lastInvoiceDate = rs.getDate(1);
			} 
		}  catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastInvoiceDate;
		

	}

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getAllCustomersForRa(java.lang.String, obvatia.bl.garment.MobileDevice, java.sql.Date)
     */
    @Override
	public List<CustomerDTO> getAllCustomersForRa(String routeControlIDList,MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<CustomerDTO> customerDTOList = new ArrayList<>();
		// Both module flags are read once per call. The image-care flag changes a selected column
		// in both SQL texts and also how that column is mapped below, so the SQL and the mapping
		// must always use the same value.
		boolean hasImageCareModule = AppServer.getInstance().hasModule("IMAGECARE");
        boolean hasRouteAssistantBillDamageModule=AppServer.getInstance().hasModule("ROUTEASSISTANTBILLDAMAGE");

        try {
            // one bind parameter per route control id
            String[] routeControlIDs = routeControlIDList.split(",");
            StringBuilder routeControlPlaceholders = new StringBuilder();
            for (int i = 0; i < routeControlIDs.length; i++) {
                routeControlPlaceholders.append(i > 0 ? "," : "").append("?");
            }

            // Selects customers whose route stops are active on minRouteDate on routes driven by
            // this device's employee. The column list must match sqlStatement2 in count, order and
            // type, because the two can be joined with UNION.
            String sqlStatement1 = new StringBuilder("SELECT DISTINCT C.CUSTOMER_ID,\r\n")
                    .append("                C.CUSTOMERNUMBER,\r\n")
                    .append("                C.NAME,\r\n")
                    .append("                DP.DELIVERYPOINT_ID,\r\n")
                    .append("                A2.STREET,\r\n")
                    .append("                A.STREET,\r\n")
                    .append("                A.STREET2,\r\n")
                    .append("                A.CITY,\r\n")
                    .append("                A.STATE,\r\n")
                    .append("                A.ZIPCODE,\r\n")
                    .append("                C.PAYMENTMETHOD,\r\n")
                    .append("                C.LOCKERMANAGEMENT,\r\n")
                    .append("                CR.RANKING,\r\n")
                    .append(" \t\t\t\t\t\t\t C.DAYSSPECIALGRADE,\r\n")
                    .append("                C.FIRSTDAYSGRADE_ID,\r\n")
                    .append("                C.FIRSTISSUEGRADE_ID,\r\n")
                    .append("                C.QUALITYGRADE_ID,\r\n")
                    .append("                C.DATEACTIVE,\r\n")
                    .append("    \t\t\t\t\t\t C.EMAIL,\r\n")
                    .append("\t    \t\t\t\t\t (select min(DS.FREQUENCY)\r\n")
                    .append("                   from DELIVERYSCHEME DS, CUSTOMERDELIVERYSCHEME CDS\r\n")
                    .append("                  where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n")
                    .append("                    and CDS.CUSTOMER_ID = C.CUSTOMER_ID) as MINDELIVERYFREQUENCY,\r\n")
                    .append("                C.USEPRODSIZESURCHARGEPRICING as SIZEBILLINGGROUP,\r\n")
                    .append("                (select LISTAGG(CD.DAY_ID) WITHIN group(order by CD.DAY_ID) \r\n")
                    .append("                   from CUSTOMERDELIVERYDAY CD, ROUTESTOP RS, ROUTE R\r\n")
                    .append(" \t\t\t\t\t\t\t\t where CD.CUSTOMER_ID = RS.CUSTOMER_ID\r\n")
                    .append("   \t\t\t\t\t\t\t   and RS.ROUTE_ID = R.ROUTE_ID\r\n")
                    .append("   \t\t\t\t\t\t\t\t and RS.DATEACTIVE <= ?\r\n")
				//-------parameter #1: routestop.dateactive <= ?
                    .append("   \t\t\t\t\t\t\t\t and RS.DATEINACTIVE > ?\r\n")
				//-------parameter #2: routestop.dateinactive > ?
                    .append("   \t\t\t\t\t\t\t\t and CD.CUSTOMER_ID = C.CUSTOMER_ID\r\n")
                    .append("   \t\t\t\t\t\t\t\t and CD.TYPEOFMERCHADISE = ?\r\n")
				//-------parameter #3: CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?
                    .append("   \t\t\t\t\t\t\t\t and CD.DAY_ID = R.DRIVINGDAY_ID) as GARMENTROUTEDAY,")
                    .append("                C.RETURNLINEN,\r\n")
                    .append("                C.RETURNGARMENTS,\r\n")
                    .append("                (case when exists (select CT.ALLOWNONCONTRACTPRODUCTS\r\n")
                    .append("                          from CONTRACTCUSTOMER CC, CONTRACT CT\r\n")
                    .append("                         where CC.CONTRACT_ID = CT.CONTRACT_ID\r\n")
                    .append("                           and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n")
                    .append("                           and CT.ALLOWNONCONTRACTPRODUCTS = 'Y') then 'Y'\r\n")
                    .append("                  else 'N' end) as ALLOWNONCONTRACTPRODUCTS,")
                    .append((hasImageCareModule ? (" (select count(*)\r\n"
                            + " from CUSTOMERIMAGECAREPRICE CIP\r\n"
                            + " where CIP.CUSTOMER_ID = C.CUSTOMER_ID) as IMAGECAREPRICES,\r\n")
                            : "C.GARMENTINSURANCE,\r\n"))
                    .append("\t\t\t\t\t\t\t\t C.CHARGERESIDUALVALUE\r\n")
                    .append("  FROM ROUTE R\r\n")
                    .append("  JOIN ROUTESTOP RS\r\n")
                    .append("    ON R.ROUTE_ID = RS.ROUTE_ID\r\n")
                    .append("  JOIN EMPLOYEE EM\r\n")
                    .append("    ON R.DRIVER_ID = EM.EMPLOYEE_ID\r\n")
                    .append("  JOIN MOBILEDEVICE MD\r\n")
                    .append("    ON EM.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID\r\n")
                    .append("  JOIN CUSTOMER C\r\n")
                    .append("    ON RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n")
                    .append("  JOIN ADDRESS A\r\n")
                    .append("    ON C.VISITADDRESS_ID = A.ADDRESS_ID\r\n")
                    .append("  LEFT OUTER JOIN CUSTOMERRANKING CR\r\n")
                    .append("    ON C.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID\r\n")
                    .append("  LEFT OUTER JOIN DELIVERYPOINT DP\r\n")
                    .append("    ON RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n")
                    .append("  LEFT OUTER JOIN ADDRESS A2\r\n")
                    .append("    ON DP.DELIVERYADDRESS_ID = A2.ADDRESS_ID\r\n")
                    .append(" WHERE RS.DATEACTIVE <= ?\r\n")
				//-------parameter #4: routestop.dateactive <= ?
                    .append("   AND RS.DATEINACTIVE > ?\r\n")
				//-------parameter #5: routestop.dateinactive > ?
                    .append("   AND MD.MOBILEDEVICE_ID = ?\r\n")
				//-------parameter #6: device id   = ?
					.toString();

        // Selects customers from the stops of the given route controls. Its column list and its
        // three subquery parameters mirror sqlStatement1.
        String sqlStatement2 = new StringBuilder("SELECT DISTINCT C.CUSTOMER_ID,\r\n")
                .append("                C.CUSTOMERNUMBER,\r\n")
                .append("                C.NAME,\r\n")
                .append("                DP.DELIVERYPOINT_ID,\r\n")
                .append("                A2.STREET,\r\n")
                .append("                A.STREET,\r\n")
                .append("                A.STREET2,\r\n")
                .append("                A.CITY,\r\n")
                .append("                A.STATE,\r\n")
                .append("                A.ZIPCODE,\r\n")
                .append("                C.PAYMENTMETHOD,\r\n")
                .append("                C.LOCKERMANAGEMENT,\r\n")
                .append("                CR.RANKING,\r\n")
                .append(" \t\t\t\t\t\t\t C.DAYSSPECIALGRADE,\r\n")
                .append("                C.FIRSTDAYSGRADE_ID,\r\n")
                .append("                C.FIRSTISSUEGRADE_ID,\r\n")
                .append("                C.QUALITYGRADE_ID,\r\n")
                .append("                C.DATEACTIVE,")
                .append("    \t\t\t\t\t\t C.EMAIL,\r\n")
                .append("\t    \t\t\t\t\t (select min(DS.FREQUENCY)\r\n")
                .append("                   from DELIVERYSCHEME DS, CUSTOMERDELIVERYSCHEME CDS\r\n")
                .append("                  where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n")
                .append("                    and CDS.CUSTOMER_ID = C.CUSTOMER_ID) as MINDELIVERYFREQUENCY,\r\n")
                .append("                C.USEPRODSIZESURCHARGEPRICING as SIZEBILLINGGROUP,\r\n")
                .append("                (select LISTAGG(CD.DAY_ID) WITHIN group(order by CD.DAY_ID) \r\n")
                .append("                   from CUSTOMERDELIVERYDAY CD, ROUTESTOP RS, ROUTE R\r\n")
                .append(" \t\t\t\t\t\t\t\t where CD.CUSTOMER_ID = RS.CUSTOMER_ID\r\n")
                .append("   \t\t\t\t\t\t\t   and RS.ROUTE_ID = R.ROUTE_ID\r\n")
                .append("   \t\t\t\t\t\t\t\t and RS.DATEACTIVE <= ?\r\n")
					//-------parameter: routestop.dateactive <= ?
                .append("   \t\t\t\t\t\t\t\t and RS.DATEINACTIVE > ?\r\n")
					//-------parameter: routestop.dateinactive > ?
                .append("   \t\t\t\t\t\t\t\t and CD.CUSTOMER_ID = C.CUSTOMER_ID\r\n")
                .append("   \t\t\t\t\t\t\t\t and CD.TYPEOFMERCHADISE = ?\r\n")
					//-------parameter: CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?
                .append("   \t\t\t\t\t\t\t\t and CD.DAY_ID = R.DRIVINGDAY_ID) as GARMENTROUTEDAY,")
                .append("                C.RETURNLINEN,\r\n")
                .append("                C.RETURNGARMENTS,\r\n")
                .append("                (case when exists (select CT.ALLOWNONCONTRACTPRODUCTS\r\n")
                .append("                          from CONTRACTCUSTOMER CC, CONTRACT CT\r\n")
                .append("                         where CC.CONTRACT_ID = CT.CONTRACT_ID\r\n")
                .append("                           and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n")
                .append("                           and CT.ALLOWNONCONTRACTPRODUCTS = 'Y') then 'Y'\r\n")
                .append("                  else 'N' end) as ALLOWNONCONTRACTPRODUCTS,")
                .append((hasImageCareModule ? (" (select count(*)\r\n"
                        + " from CUSTOMERIMAGECAREPRICE CIP\r\n"
                        + " where CIP.CUSTOMER_ID = C.CUSTOMER_ID) as IMAGECAREPRICES,\r\n")
                        : "C.GARMENTINSURANCE,\r\n"))
                .append("\t\t\t\t\t\t\t\t C.CHARGERESIDUALVALUE\r\n")
                .append("  FROM STOP S\r\n")
                .append("  JOIN CUSTOMER C\r\n")
                .append("    ON C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n")
                .append("  JOIN ADDRESS A\r\n")
                .append("    ON C.VISITADDRESS_ID = A.ADDRESS_ID\r\n")
                .append("  LEFT OUTER JOIN CUSTOMERRANKING CR\r\n")
                .append("    ON C.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID\r\n")
                .append("  LEFT OUTER JOIN DELIVERYPOINT DP\r\n")
                .append("    ON S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n")
                .append("  LEFT OUTER JOIN ADDRESS A2\r\n")
                .append("    ON DP.DELIVERYADDRESS_ID = A2.ADDRESS_ID\r\n")
                .append(" WHERE S.ROUTECONTROL_ID IN (")
                .append(routeControlPlaceholders)
					//-------then one parameter per route control id
                .append(")")
				.toString();            
            // Bind order follows placeholder order in the final SQL text. With UNION that order
            // is: statement 1 subquery (date, date, type 2), statement 1 WHERE (date, date, device
            // id), statement 2 subquery (date, date, type 2), and then the route control ids. That
            // comes to 9 + n parameters, or 3 + n without UNION.
            int index=1;
            // UNION (like DISTINCT) drops rows that are identical in every column, so a customer
            // found by both queries appears once only if all of its columns match.
            if(mobileDevice.isLoadOffCycleCustomers()) {
                stmt = con.prepareStatement(sqlStatement1 + " UNION \r\n"
                  + sqlStatement2);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                // Merchandise type 2 is hardcoded for the GARMENTROUTEDAY subquery in both
                // statements.
                stmt.setInt(index++, 2);
                // parameters for the route stop date range of the first query
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setLong(index++, mobileDevice.getID());
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);
            } else {
                stmt = con.prepareStatement(sqlStatement2);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);
            }
            // The route control ids always come last because the IN list ends sqlStatement2.
            for (String routeControlID : routeControlIDs) {
                stmt.setLong(index++, Long.parseLong(routeControlID.trim()));
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                 // Column positions are read positionally and must track the SELECT list exactly.
                 index = 1;
                CustomerDTO customerDTO = new CustomerDTO();
                customerDTO.setId(rs.getLong(index++));
                customerDTO.setCustomerNumber(rs.getLong(index++));
                customerDTO.setCustomerName(rs.getString(index++));

                // getLong returns 0 for SQL NULL, so a stop without a delivery point falls through
                // to the visit address street.
                long deliveryPoint_ID = rs.getLong(index++);
                // With a delivery point, column 5 (the delivery address street) is read and index
                // becomes 6. Without one, ++index skips to column 6 (the visit street) and index
                // stays 6. Either way the index++ that follows moves to 7, which is STREET2.
                String string = (deliveryPoint_ID > 0 ? rs.getString(index++) : rs.getString(++index));
                customerDTO.setCustomerAddress1(string);
                index++;
                customerDTO.setCustomerAddress2(rs.getString(index++));
                customerDTO.setCustomerCity(rs.getString(index++));
                customerDTO.setCustomerState(rs.getString(index++));
                customerDTO.setCustomerZipCode(rs.getString(index++));
                customerDTO.setPaymentMethod(rs.getInt(index++));
                customerDTO.setLockerManagement("Y".equals(rs.getString(index++)));
                customerDTO.setCustomerRanking(rs.getString(index++));
                customerDTO.setDaysSpecialGrade(rs.getInt(index++));
                customerDTO.setFirstDayGradeId(rs.getLong(index++));
                customerDTO.setFirstIssueGradeId(rs.getLong(index++));
                // Column 17 is QUALITYGRADE_ID.
                customerDTO.setNextIssueGradeId(rs.getLong(index++));
                // Column 18 is C.DATEACTIVE. It is converted to a long by ABSUtil.
                customerDTO.setDateActive(ABSUtil.fromDateToLong(rs.getDate(index++)));
                customerDTO.setEmail(rs.getString(index++));
                customerDTO.setMinDeliveryFrequency(rs.getInt(index++));
                customerDTO.setSizeBillingGroup("Y".equals(rs.getString(index++)));
                // GARMENTROUTEDAY is the LISTAGG of matching DAY_IDs in ascending order. It is
                // null when no delivery day matches.
                customerDTO.setGarmentRouteDays(rs.getString(index++));
                customerDTO.setLinenDfltReturnSchedule(rs.getInt(index++));
                customerDTO.setGarmentDfltReturnSchedule(rs.getInt(index++));
                customerDTO.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
                // With image care this column is the count of CUSTOMERIMAGECAREPRICE rows, and any
                // count above 0 maps to insurance type 7, otherwise 0. For example, 3 prices gives
                // 7 and 0 prices gives 0. Without image care it is C.GARMENTINSURANCE, passed
                // through unchanged.
                int insuranceType = rs.getInt(index++);
                customerDTO.setInsuranceType((hasImageCareModule?(insuranceType>0?7:0):insuranceType));
                // The last column is CHARGERESIDUALVALUE. It only counts when the bill-damage
                // module is present.
                customerDTO.setAllowBillDamageNow(hasRouteAssistantBillDamageModule&&"Y".equals(rs.getString(index++)));
                customerDTOList.add(customerDTO);
            }
            return customerDTOList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerDTOList;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#isCustomerFullPaymentOnDelivery(long)
     */
    @Override
	public boolean isCustomerFullPaymentOnDelivery(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays false when no row matches or when the query fails.
        boolean isCustomerFullPayment = false;

        try {
            // The WHERE clause already keeps only rows with FULLPAYMENTONDELIVERY = 'Y', so
            // finding a row implies 'Y'. A customer whose debtor has no billing info returns no
            // row and therefore false.
            String sqlStatement = " select CBI.FULLPAYMENTONDELIVERY \n"
                + "  from CUSTOMER CUSTOMER \n"
                + "  left outer join(CUSTOMERBILLINGINFO CBI \n"
                + "  left outer join CUSTOMER C1 \n"
                + "    on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) on CUSTOMER.DEBTOR_ID = CBI.CUSTOMER_ID \n"
                + " where CBI.FULLPAYMENTONDELIVERY = 'Y' \n"
                + "   and CUSTOMER.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                isCustomerFullPayment = "Y".equals(rs.getString(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        // Errors while closing are also only handed to the handler, so this method returns its
        // value and does not throw from cleanup.
        try {
            DbUtils.close(rs, stmt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }       
        }
    
    return isCustomerFullPayment;
}
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getDeliveryDaysForCustomerAndDepartment(long, long, int)
     */
    @Override
	public List<Day> getDeliveryDaysForCustomerAndDepartment(
        long customerID, long departmentID, int typeOfMerchandise)
        throws ServerArchipelException {
        // Returns the customer's delivery days for the merchandise type that are not delivery days
        // of the department. The days are distinct and in ascending order.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Day> deliveryDays = new ArrayList<>();
        try {
            String sqlStatement = "select distinct cdd.day_id " + " from customerdeliveryday cdd "
                + " where cdd.customer_id = ? " + " and not exists "
                + "(select dd.day_id from deliveryday dd where " + " dd.department_id = ? and "
                + " dd.day_id = cdd.day_id) "
                + " and cdd.typeofmerchadise = ? " + " order by cdd.day_id asc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, departmentID);
            stmt.setInt(3, typeOfMerchandise);
            rs = stmt.executeQuery();

            while (rs.next()) {
                Day deliveryDay = new Day(rs.getInt(1));
                // Each Day is filled through genericLoadInfo before it is marked as an active
                // customer delivery day.
                genericLoadInfo(deliveryDay);
                deliveryDay.setActiveCustomerDeliveryDay(true);
                deliveryDays.add(deliveryDay);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return deliveryDays;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getChargeRepairsAndRepairsCOG(long)
     */
    @Override
	public DTONumber2 getChargeRepairsAndRepairsCOG(long custId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Stays null when the customer does not exist or when the query fails, so callers must
        // handle null.
        DTONumber2 customerChargeRepairs = null;
        
        try {
            String sql = "select C.CHARGEREPAIRS, C.CHARGEREPAIRCOG from CUSTOMER C where C.CUSTOMER_ID = ?";
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, custId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                // The DTO holds the customer id plus CHARGEREPAIRS and CHARGEREPAIRCOG read as
                // ints, with an empty text field.
                customerChargeRepairs = new DTONumber2(custId,rs.getInt(1), rs.getInt(2), "");
                }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerChargeRepairs;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return customerChargeRepairs;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getUseProdSizeSurchargePricing(long)
     */
    @Override
	public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException {
        // Only 'Y' means true. A missing customer, a NULL or any other value, and a failure all
        // give false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = "select C.USEPRODSIZESURCHARGEPRICING from CUSTOMER C where C.CUSTOMER_ID = ?";  
            stmt = con.prepareStatement(sql);         
            stmt.setLong(1, customerID);    
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            return "Y".equals(rs.getString(1));     
         
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
   }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#isCustomerChargeWashFirstIssue(long)
     */
    @Override
	public boolean isCustomerChargeWashFirstIssue(long customerID) throws ServerArchipelException {
        // Only 'Y' means true. A missing customer or a failure gives false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select c.chargewashfirstissue "
                + " from customer c "
                + " where c.customer_id =  ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            return ("Y".equals(rs.getString(1)));
            
         
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }       
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCustomerGarmentInsurance(long)
     */
    @Override
	public int getCustomerGarmentInsurance(long customerID) throws ServerArchipelException {
        // A missing customer returns 0. A NULL column also reads as 0 through getInt.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        ResultSet rs = null;
        
       try {
           String sql = "select C.GARMENTINSURANCE from CUSTOMER C where C.CUSTOMER_ID = ?";    
        	stmt = con.prepareStatement(sql);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return 0;
            return rs.getInt(1);

       } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
       } finally {
            DbUtils.close(rs, stmt);
       }    
             
        return 0;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getSendInvoiceTo(obvatia.bl.customer.Customer)
     */
    @Override
	public int getSendInvoiceTo(Customer cust) throws ServerArchipelException {
        // A missing customer or a failure gives 0. The lookup uses only cust.getID().
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select cust.sendinvoiceto\n"
                + "from customer cust\n"
                + "where cust.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();

            if (!rs.next()) return  0;
            return rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#loadCustomerMUAInfo(obvatia.bl.customer.Customer)
     */
    @Override
	public void loadCustomerMUAInfo(Customer customer) throws ServerArchipelException {
        // Sets number, name and language on the given customer in place.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
             stmt = con.prepareStatement("select  C.CUSTOMERNUMBER, C.NAME, C.LANGUAGE_ID from CUSTOMER C where C.CUSTOMER_ID = ?");
             stmt.setLong(1, customer.getID());
             rs = stmt.executeQuery();
             if(rs.next()){
                 int idx = 1;
                 customer.setNumber(rs.getLong(idx++));
                 customer.setName(rs.getString(idx++));
                 customer.setLanguage(new Language(rs.getLong(idx++)));
             }else throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
	/**
	 * Any failure while checking the module is logged only, and the module is then treated as
	 * absent.
	 */
	private boolean hasWEARERSERVICE() {
		try {
			return AppServer.getInstance().hasModule("WEARERSERVICE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

    @Override
    public boolean isAutoLoadPacking(long distributionPointID) throws ServerArchipelException{
        // The connection belongs to the current Transaction, so only the statement and result set
        // are closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement = "select C.AUTOLOADPACKING "
                                      + "from CUSTOMER C, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                                      + "where DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
                                      +   "and D.CUSTOMER_ID = C.CUSTOMER_ID "
                                      +   "and DP.DISTRIBUTIONPOINT_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, distributionPointID);

            rs = stmt.executeQuery();

            // Only the first row counts. Any value other than "Y", including NULL, means false,
            // and so does an unknown distribution point.
            while (rs.next()) {
                return "Y".equals(rs.getString(1));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // This is also reached after a handled exception, if ExceptionHandlerServer.handle returns
        // instead of throwing.
        return false;
    }
    
    @Override
    public Customer loadCustInfoForEbizWeb(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = new Customer(customerID);

        try {
            // This uses left joins, so a missing invoice or visit address still returns the
            // customer, with null address fields. The billing info is an inner join, so a customer
            // without a CUSTOMERBILLINGINFO row yields no row here.
            final String sqlStatement = "select C.CUSTOMERNUMBER, C.LEGALNAME, C.PHONENO, C.FAXNO, C.EMAIL, C.DEBTOR_ID,\n"+
			"       A1.STREET, A1.STREET2, A1.CITY, A1.STATE, A1.ZIPCODE,\n"+
			"       A2.STREET, A2.STREET2, A2.CITY, A2.STATE, A2.ZIPCODE,\n"+
			"       CBI.PROFILENUMBER\n"+
			"  from CUSTOMER C\n"+
			"  left outer join ADDRESS A1\n"+
			"    on C.INVOICEADDRESS_ID = A1.ADDRESS_ID\n"+
			"  left outer join ADDRESS A2\n"+
			"    on C.VISITADDRESS_ID = A2.ADDRESS_ID, CUSTOMERBILLINGINFO CBI\n"+                                     
            " where C.CUSTOMER_ID = CBI.CUSTOMER_ID\n"+
            "   and C.CUSTOMER_ID = ? ";

            
            stmt = con.prepareStatement(sqlStatement);
            
            int idx;
            idx = 1;
            stmt.setLong(idx, customerID);
           
            rs = stmt.executeQuery();

            // When no row is found, the returned Customer carries only the ID it was built with.
            // It is never null.
            if(rs.next() ) {
                // The column reads depend on the select order. idx advances through 18 columns,
                // and the last one is read without incrementing.
                idx = 1;                
                cust.setNumber(rs.getLong(idx++));                	
        	    cust.setLegalName(rs.getString(idx++));
        	    cust.setPhoneNo(rs.getString(idx++));
        	    cust.setFaxNo(rs.getString(idx++));
        	    cust.setEMail(rs.getString(idx++));
        	    
        	    Debtor debtor = new Debtor(rs.getLong(idx++));
        	    
        	    cust.setDebtor(debtor);
        	    
        	    Address invoiceAddress = new Address();
        	    invoiceAddress.setStreet(rs.getString(idx++));
        	    invoiceAddress.setStreet2(rs.getString(idx++));
        	    invoiceAddress.setCity(rs.getString(idx++));
        	    invoiceAddress.setState(rs.getString(idx++));
        	    invoiceAddress.setZipCode(rs.getString(idx++));
        	    
        	    cust.setInvoiceAddress(invoiceAddress);
        	    
        	    Address vizitAddress = new Address();
        	    vizitAddress.setStreet(rs.getString(idx++));
        	    vizitAddress.setStreet2(rs.getString(idx++));
        	    vizitAddress.setCity(rs.getString(idx++));
        	    vizitAddress.setState(rs.getString(idx++));
        	    vizitAddress.setZipCode(rs.getString(idx++));                        

        	    cust.setVisitAddress(vizitAddress);
        	    
        	    cust.setCustomerBillingInfo(new CustomerBillingInfo());
        	    
        	    // The profile number is passed through ABSCripto.decryptPassword before it is
        	    // stored on the billing info.
        	    cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx)));                 	  
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Closing is wrapped in its own handler, so a close failure goes through the same
            // exception handling as a query failure.
            try {
                DbUtils.close(rs, stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return cust;
    }
    
    @Override
    public int getCustomerGarmentRentSpecification(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	final String sqlStatement = " select C.GARMENTRENTSPECIFICATION \n"+
        	"  from CUSTOMER C  \n"+
        	" where  C.CUSTOMER_ID = ? ";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	
        	int idx;
        	idx = 1;
        	stmt.setLong(idx, customerId);
        	
        	rs = stmt.executeQuery();
        	
        	// A missing customer gives 0. A NULL column also reads as 0 through getInt.
        	if (rs.next()) {
        		return rs.getInt(1);
        	}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }
    
    @Override
    public ArrayList<Customer> getCustomersForTemporaryAssignmentComboBox(long uniqueItemID) throws ServerArchipelException {
        ArrayList<Customer> list = new ArrayList<Customer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;

        try {
            // A customer qualifies when the item's related-customer ID matches the column chosen
            // by CUSTOMERRELATED (2 to 5), or matches its own ID directly. The customer must also
            // have an activity for the product's group and a product-list entry for the item's
            // size or the star size.
            final String sqlStatement = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\r\n" + 
            			"  from CUSTOMER C, UNIQUEITEM UI\r\n" + 
            			" where ((C.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID) or\r\n" + 
            			"       ((C.DEBTOR_ID = UI.RELATEDCUSTOMER_ID) and (C.CUSTOMERRELATED = 2)) or\r\n" + 
            			"       ((C.MASTERACCOUNT_ID = UI.RELATEDCUSTOMER_ID) and\r\n" + 
            			"       (C.CUSTOMERRELATED = 3)) or\r\n" + 
            			"       ((C.COMMONCUSTOMER_ID = UI.RELATEDCUSTOMER_ID) and\r\n" + 
            			"       (C.CUSTOMERRELATED = 4)) or\r\n" + 
            			"       ((C.OTHERCUSTOMER_ID = UI.RELATEDCUSTOMER_ID) and\r\n" + 
            			"       (C.CUSTOMERRELATED = 5)))\r\n" + 
            			"   and UI.UNIQUEITEM_ID = ?\r\n" + 
            			"   and exists\r\n" + 
            			" (select 1\r\n" + 
            			"          from CUSTOMERACTIVITIES CA, PRODUCT P, PRODUCTGROUP PG\r\n" + 
            			"         where CA.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
            			"           and P.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
            			"           and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" + 
            			"           and CA.ACTIVITY_ID = PG.PRODUCTGROUP_ID\r\n" + 
            			"           and CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT_ID)\r\n" + 
            			"   and exists (select 1\r\n" + 
            			"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
            			"         where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
            			"           and PLPC.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
            			"           and ((PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID) or\r\n" + 
            			"               (PLPC.SIZEDEFINITION_ID = ?))\r\n" + 
            			"           and PLPC.DATEACTIVE <= SYSDATE\r\n" + 
            			"           and PLPC.DATEACTIVE > SYSDATE)\r\n" +
						"";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The first placeholder is the unique item, and the second is the star size definition
            // ID from pdSizeDefinition.
            stmt.setLong(index++, uniqueItemID);
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());

            rs = stmt.executeQuery();

            // An empty list means no customer matched, or the query failed and the handler did not
            // rethrow.
            while (rs.next()) {
                index = 1;
                cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                list.add(cust);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
    
    @Override
    public List<DTOCustomerInfo> getCustomersForSearch(String customerSearchName, Date date, boolean pendingNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Status IDs are looked up by group "PN" and code in the session locale. New and
        // in-progress are always included. Printed is added only when pendingNotes is false.
        long statusNew = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());        
        long statusInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
        long statusPrinted = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
        
        List<DTOCustomerInfo> customerList = new ArrayList<DTOCustomerInfo>();

        try {
        	// Setting value 0 filters on the production date, anything else on the delivery date.
        	final String sqlStatement = new StringBuilder(
        			"select distinct C.CUSTOMER_ID, "+
        	                "                C.CUSTOMERNUMBER, "+ 
        	                "                C.SEARCHNAME, "+
        	                "                C.NAME, "+ 
        	                "                A.CITY "+  
        	        "  from PACKINGNOTE PN "+
        	        "  join DISTRIBUTIONPOINT DP "+
        	        "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "+
        	        "  join DEPARTMENT D "+
        	        "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID "+
        	        "  join CUSTOMER C "+
        	        "    on D.CUSTOMER_ID = C.CUSTOMER_ID "+
        	        "  join ADDRESS A "+
        	        "    on C.VISITADDRESS_ID = A.ADDRESS_ID "+
        	        " where PN.PROCESSBUSINESSUNIT_ID = ? "+
        	        "   and C.SEARCHNAME like ? ")
        	        .append((getSSPackingNoteOverviewDate() == 0) ? 
        	        		"   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ")
        	        .append(pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?) ")
        	        .append(" order by C.SEARCHNAME")
        	        .toString();
        	        
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The value is used as a prefix match, so "ab" searches with "ab%". String.valueOf
            // turns a null name into the text "null", so null does not mean "match all".
            stmt.setString(index++, new StringBuilder(String.valueOf(customerSearchName)).append("%").toString());
            stmt.setDate(index++, date);
            stmt.setLong(index++, statusNew);
            stmt.setLong(index++, statusInProgress);            
            // The third status is bound only when the query asked for three. Binding it for
            // pending notes would point at a placeholder that does not exist.
            if (!pendingNotes) {
            	stmt.setLong(index, statusPrinted);
            }
            
            rs = stmt.executeQuery();

            while (rs.next()) {
            	index = 1;
                DTOCustomerInfo customer = new DTOCustomerInfo(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));
                customer.setCity(rs.getString(index++));
                customerList.add(customer);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return customerList;
    }
    
    //System setting telling which packing note date the overview search filters on; 0 if it cannot be read.
   private int getSSPackingNoteOverviewDate() {
        try {
    		return AppServer.getInstance().getIntSettingValue(
            		getSession().getCurrentBusinessUnit().getPlant(),
            		"PACKINGNOTEOVERVIEWDATE");        	
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, 
            		"Error getting system setting PACKINGNOTEOVERVIEWDATE");            
        }
        return 0;
    }
   
    @Override
    public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOCustomerInfo> customerList = new ArrayList<DTOCustomerInfo>();

        try {
        	// The WITH block keeps a customer when its default business unit is the current one,
        	// or when it has an activity processed by that unit. Both placeholders get the same
        	// unit ID. The age columns split "sysdate - oldest timestamp" into whole days, hours
        	// and minutes. For example, 2.5 days gives DAYS 2, HRS 12 (24 * 0.5) and MINS 0.
        	final String sqlStatement = 
        			"with CUSTOMERINFO as\n"+ 
        			" (select C.CUSTOMER_ID, C.NAME, C.CUSTOMERNUMBER, DP.DISTRIBUTIONPOINT_ID\n"+
        			"    from CUSTOMER C, DEPARTMENT DT, DISTRIBUTIONPOINT DP\n" +
        			"   where C.CUSTOMER_ID = DT.CUSTOMER_ID\n" +
        			"     and DT.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
        			"     and (C.DEFAULTBUSINESSUNIT_ID = ? or exists\n" +
        			"          (select 1\n" + 
        			"             from CUSTOMERACTIVITIES CA\n" + 
        			"            where CA.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
        			"              and CA.PROCESSBUSINESSUNIT_ID = ?)))\n" + 
                    "select CUSTOMERINFO.CUSTOMER_ID,\n"+ 
                	"       CUSTOMERINFO.CUSTOMERNUMBER,\n"+ 
                	"       CUSTOMERINFO.NAME,\n"+ 
                	"       TRUNC(sysdate - min(DV.TIMESTAMP)) DAYS,\n"+ 
                	"       TRUNC(24 * mod(sysdate - min(DV.TIMESTAMP), 1)) as HRS,\n"+ 
                	"       TRUNC(mod(mod(sysdate - min(DV.TIMESTAMP), 1) * 24, 1) * 60) as MINS\n"+ 
        			"  from DELIVERYVARIATIONS DV join CUSTOMERINFO on DV.DISTRIBUTIONPOINT_ID = CUSTOMERINFO.DISTRIBUTIONPOINT_ID\n"+ 
        			" where DV.PROCESSED = ?\n"+ 
        			"   and NVL(DV.PACKINGNOTE_ID, 0) = 0\n"+ 
        			"   and DV.ORIGIN = ?\n"+ 
        			" group by CUSTOMERINFO.CUSTOMER_ID,\n"+ 
        			"          CUSTOMERINFO.CUSTOMERNUMBER,\n"+ 
        			"          CUSTOMERINFO.NAME,\n"+ 
        			"          DV.DISTRIBUTIONPOINT_ID\n"+ 
        			" order by min(DV.TIMESTAMP)\n"
                    ;
 
        	 // The rows come back oldest first, because they are ordered by min(DV.TIMESTAMP).
        	 // Each distribution point forms its own group, so one customer can appear once for
        	 // each of its distribution points.
        	 stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The binds must follow the placeholder order: unit, unit, PROCESSED = 'N', ORIGIN =
            // 1. Only unprocessed variations that have no packing note (NULL or 0) are counted.
            stmt.setString(index++, "N");
            stmt.setInt(index++,
                        1);
            
                        
            rs = stmt.executeQuery();

            while (rs.next()) {
            	index = 1;
            	DTOCustomerInfo customer = new DTOCustomerInfo(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setDays(rs.getInt(index++));
                customer.setHours(rs.getInt(index++));                
                customer.setMin(rs.getInt(index++));
               
                customerList.add(customer);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return customerList;
    }
}
