package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

/**
 * Customer persistence delegate. Maps customer property names to their
 * database column expressions for query building.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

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
}
