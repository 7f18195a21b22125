package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements  IPDCustomer{
  
  /**
   * TABLE_FIELDS_INI is final and is set only in the constructor, after TABLE_FIELDS exists.
   */
  protected final String TABLE_FIELDS_INI;  
    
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
            

}
