/*
 * Turns a customer web-service request into persistent customer objects, passes them to a customer
 * back-office bean, and builds customer XML responses in the other direction. doExecute unmarshals
 * the request body into a CustomerRequest and the header into an ABSServiceHeader, maps each
 * CustomerType that converts without error to a CustomerWebSrv through
 * mapWebSrvObjectToPersistentObject, and returns the bean's result with its marshalled server
 * response. The static convert methods go from a list of Customer objects to a CustomerResponse
 * XML string, either in full, with IDs only, or with a single ID of -1. Private helpers translate
 * addresses, dates and delivery entries between the two models, using -999, empty strings or null
 * where values are absent.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerLockerPrice;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRestockingFeePrice;
import obvatia.bl.customer.CustomerStockChargePrice;
import obvatia.bl.customer.CustomerWebSrv;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.InterfaceBOSWebSrvCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.customerrequest.CustomerRequest;
import obvatia.webservice.generated.xmlbindings.customerrequest.CustomerType;
import obvatia.webservice.generated.xmlbindings.customerresponse.CustomerIDType;
import obvatia.webservice.generated.xmlbindings.customerresponse.CustomerResponse;
import obvatia.webservice.generated.xmlbindings.customerresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

/**
 * Request handler for the customer service, run through the WebServiceProcess framework. The
 * request mapping is instance code that uses the private instance helpers. The response builders
 * are static and can be called without an instance, so they use only the static helpers.
 */
public class ProcessCustomer extends WebServiceProcess {
	/**
	 * Back-office bean, looked up again on every doExecute call and kept in this field. Both
	 * processCustomer and getABSServerResponse are called on it, so the header response comes from
	 * the same bean instance that processed the customers.
	 */
	InterfaceBOSWebSrvCustomer interfaceBOS;
	
    /**
     * Runs one customer request from start to finish. It unmarshals and maps the body, unmarshals
     * the header, copies the header's function onto the request, lets the bean process the list,
     * and finally marshals the bean's server response as the header reply. Because the body is
     * mapped before the header is read, a body that fails to unmarshal throws before the header is
     * touched.
     */
    @Override
    public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
        WebServiceResponse webServiceResponse = new WebServiceResponse();
    	// The bean must be in place before processCustomer is called below. Main.getBean resolves
    	// it by its interface type.
    	interfaceBOS = Main.getBean(InterfaceBOSWebSrvCustomer.class);
        // The JAXB context path is the package name of a generated binding class. The same
        // variable is reassigned later for the header and for the response, because each XML part
        // is bound by a different generated package.
        String jaxbContext = CustomerRequest.class.getPackage().getName();
        // The body arrives as an Object on the WebServiceRequest and is cast to String before
        // unmarshalling. The result is then cast to CustomerRequest, so XML with any other root
        // type fails here with a ClassCastException.
        CustomerRequest custRequest = (CustomerRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

        // Holds one CustomerWebSrv for each customer element that mapped without throwing. An
        // element whose mapping failed is only logged, so this list can be shorter than the
        // customer list in the request.
        ArrayList custList = mapWebSrvObjectToPersistentObject(custRequest);

        // convert object from correct 'jaxbContent'
        jaxbContext = ABSServiceHeader.class.getPackage().getName();
        // The header is unmarshalled with the ABSServiceHeader binding package, separately from
        // the body, because the two XML parts are bound by different generated packages.
        ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
        // Set function in webServiceRequest
        webServiceRequest.setFunction(msgHeader.getFunction());
        
        // processCustomer receives the session, the mapped list and the parsed header, whose
        // function has just been copied onto the request. Its return value becomes the response
        // body unchanged.
        webServiceResponse.setWebServiceResponse(interfaceBOS.processCustomer(session, custList, msgHeader));
        jaxbContext = ABSServiceResponse.class.getPackage().getName();
        // getABSServerResponse is read only after processCustomer has returned. It is marshalled
        // with the ABSServiceResponse binding package to form the header part of the reply.
        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOS.getABSServerResponse()));
        // The reply carries two XML strings: the body returned by the bean and the marshalled
        // server response header.
        return webServiceResponse;
    }

    /**
     * This method maps object from specific JAXB object to persistent object
     * 
     * @param webSrvObject object picked in XML request, with binding of 'Customer'
     * @return ArrayList
     */
    protected ArrayList mapWebSrvObjectToPersistentObject(Object webSrvObject) {

        // Maps a CustomerRequest to a list of CustomerWebSrv objects. A null argument gives null,
        // and a non-null object of any other type gives an empty list. Absent numeric choice
        // fields become -999. A lookup reference such as country or chain is attached only when
        // its code is non-empty. An optional boolean is copied only when its isSet flag is true;
        // otherwise its setter is never called.
        if (webSrvObject == null) {
            return null;
        }

        // Taken once per call. Every insurance, restocking-fee and stock-charge price created
        // below uses this date as its start date, so all customers in one request share the same
        // date.
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

        // Day
        Day day = null;

        // DeliveryDay
        DeliveryDay deliveryDay = null;
        // day, deliveryDay and customerPrepCharge are declared outside the loop and reassigned at
        // each use. Each assignment creates a new object, so no instance is carried over from one
        // customer to the next.
        CustomerPrepCharge customerPrepCharge = null;

        // Collects the successfully mapped customers in request order. It is returned even when it
        // stays empty.
        ArrayList retList = new ArrayList();
        String customerTypeStr = null;
        if (webSrvObject instanceof CustomerRequest) {
            CustomerRequest customerWebSrv = (CustomerRequest) webSrvObject;
            List customerListWS = customerWebSrv.getCustomer();
            Iterator iterator = customerListWS.iterator();
            while (iterator.hasNext()) {

                // The request list is not generically typed, so each element is cast to the
                // generated CustomerType. This cast sits outside the per-customer try block, so an
                // element of another type would throw and end the whole mapping instead of
                // skipping one customer.
                CustomerType customerTypeWS = (CustomerType) iterator.next();

                // Get package from which the webservice objects were
                // provided by JAXB.
                customerTypeStr = CustomerRequest.class.getPackage().getName();

                // All the work for one customer runs inside this try. Any exception, such as a
                // null value being unboxed or a failing cast, is logged by the catch at the end of
                // the block. That customer is then skipped, and the loop carries on with the next
                // one.
                try {
                    CustomerWebSrv customer = new CustomerWebSrv();
                    customer.setNumber(customerTypeWS.getCustomerNumber());
                    // The name is passed through ABSUtil.substr with a limit of 40. The legal
                    // name, search name and extra names below are copied without such a limit.
                    customer.setName(ABSUtil.substr(customerTypeWS.getName(), 40));
                    customer.setLegacyCustomerNumber(customerTypeWS.getLegacyCustomerNumber());
                    customer.setLegalName(customerTypeWS.getLegalName());
                    // The search name, and the phone number below, fall back to an empty string
                    // instead of null when absent or empty. The fax number, e-mail and remark are
                    // copied as given, null included.
                    customer.setSearchName((isNotNullField(customerTypeWS.getSearchName()) ? customerTypeWS.getSearchName() : ""));
                    // Get Debtor number.
                    if ((customerTypeWS.isSetDebtorNumber())&&(customerTypeWS.getDebtorNumber() > 0)) {
                        // A debtor reference is created only for a supplied number above zero. For
                        // example, a debtor number of 0 leaves the customer without a Debtor, and
                        // convertCustomerToXML then reports 0 again.
                        Debtor debtor = new Debtor();
                        debtor.setNumber(customerTypeWS.getDebtorNumber());
                        customer.setDebtor(debtor);
                    }
                    // Only a date that is present is converted. If getDateFromDateTimeStamp throws
                    // ABSWebServiceException, ABSUtil.getABSNullDate() is stored instead, so the
                    // customer is not dropped. A missing date leaves dateActive unset.
                    try {
                        if (customerTypeWS.getDateActive()!= null){
                            customer.setDateActive(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(customerTypeWS.getDateActive()));
                        }
                    } catch(ABSWebServiceException ex){
                        customer.setDateActive(ABSUtil.getABSNullDate());
                    }
                    //default BusinessUnit
                    customer.setDefaultBU(new BusinessUnit());
                    // A BusinessUnit is always attached, even when the request gives no code; in
                    // that case it carries a null code.
                    customer.getDefaultBU().setCode(customerTypeWS.getDefaultBusinessUnit());
                    // Numeric choice fields arrive as BigInteger and are narrowed with intValue. A
                    // missing element becomes -999, which keeps it apart from an explicit 0. For
                    // example, a customer type of 2 is stored as 2, and no element at all is
                    // stored as -999.
                    customer.setCustomerType(customerTypeWS.getCustomerType()!=null?customerTypeWS.getCustomerType().intValue():-999);
                    
                    // Set mailAddress.
                    customer.setMailAddress(fromWsAddressToCustomerAddress(customerTypeWS.getMailAddress()));

                    customer.setEMail(customerTypeWS.getEmailAddress());

                    // Get Country code.
                    if (isNotNullField(customerTypeWS.getCountryCode())) {
                        // Lookup references such as this Country carry only the code.
                        // isNotNullField stops an empty string from creating a reference with a
                        // blank code. The same pattern repeats for language, market segment,
                        // national account, sales area, chain and the other codes below.
                        Country country = new Country();
                        country.setCode(customerTypeWS.getCountryCode());
                        customer.setCountry(country);
                    }

                    // The phone number defaults to an empty string. The fax number is copied as
                    // given.
                    customer.setPhoneNo(isNotNullField(customerTypeWS.getPhoneNumber()) ? customerTypeWS.getPhoneNumber() : "");
                    customer.setFaxNo(customerTypeWS.getFaxNumber());
                    // Get language code.
                    if (isNotNullField(customerTypeWS.getLanguageCode())) {
                        Language language = new Language();
                        language.setCode(customerTypeWS.getLanguageCode());
                        customer.setLanguage(language);
                    }

                    // Set service employee number.
                    Employee employee = new Employee();
                    // set -999 if flag ServiceEmployee not set.
                    employee.setEmployeeNumber((customerTypeWS.isSetServiceEmployeeNumber()) && (customerTypeWS.getServiceEmployeeNumber().longValue() > 0) ? customerTypeWS.getServiceEmployeeNumber().longValue() : -999L);
                    // An Employee is attached in every case. Its number is -999 when the flag is
                    // unset or the value is zero or negative. For example, 0 becomes -999 and 42
                    // stays 42.
                    customer.setServiceEmployee(employee);
                    //MarketSegment
                    if (isNotNullField(customerTypeWS.getMarketSegmentCode())) {
                        MarketSegment marketSegment = new MarketSegment();
                        marketSegment.setCode(customerTypeWS.getMarketSegmentCode());
                        customer.setMarketSegment(marketSegment);
                    }

                    // The SIC code is copied as given, including null.
                    customer.setSicCode(customerTypeWS.getSICCode());

                    //NationalAccount
                    if (isNotNullField(customerTypeWS.getNationalAccountCode())) {
                        NationalAccount nationalAccount = new NationalAccount();
                        nationalAccount.setCode(customerTypeWS.getNationalAccountCode());
                        customer.setNationalAccount(nationalAccount);
                    }

                    //Salesarea
                    if (isNotNullField(customerTypeWS.getSalesAreaCode())) {
                        SalesArea salesArea = new SalesArea();
                        salesArea.setCode(customerTypeWS.getSalesAreaCode());
                        customer.setSalesArea(salesArea);
                    }

                    // Get chain code.
                    if (isNotNullField(customerTypeWS.getChainCode())) {
                        Chain chain = new Chain();
                        chain.setCode(customerTypeWS.getChainCode());
                        customer.setChain(chain);
                    }

                    // Set masterAccount.
                    if (customerTypeWS.getMasterAccount() != null) {
                        // This block runs only when the master-account usage element is present.
                        // Inside it, the account number falls back to -999 when unset, so a usage
                        // value without a number still attaches a MasterAccount.
                        MasterAccount masterAccount = new MasterAccount();
                        if (customerTypeWS.isSetMasterAccountNumber())
                            masterAccount.setNumber(customerTypeWS.getMasterAccountNumber());
                        else
                            masterAccount.setNumber(-999L);
                        
                        customer.setUseMasterAccount(customerTypeWS.getMasterAccount()!=null?customerTypeWS.getMasterAccount().intValue():-999);
                        customer.setMasterAccount(masterAccount);
                    }

                    // The association type follows the same rule as the other choice fields:
                    // intValue, or -999 when absent.
                    customer.setAssociationType(customerTypeWS.getAssociationType()!=null?customerTypeWS.getAssociationType().intValue():-999);
                    // Optional flags use the *Obj setters and are set only when the request marks
                    // them as present. Every optional flag from here to the end of the loop
                    // follows this pattern.
                    if (customerTypeWS.isSetInheritMAPriceList())
                        customer.setInheritMAPriceListObj(customerTypeWS.isInheritMAPriceList());

                    if (customerTypeWS.isSetRestrictOnMAProduct())
                        customer.setRestrictOnMAProductsObj(customerTypeWS.isRestrictOnMAProduct());

                    // Get currency code.
                    if (isNotNullField(customerTypeWS.getCurrencyCode())) {
                        Currency currency = new Currency();
                        currency.setCode(customerTypeWS.getCurrencyCode());
                        customer.setCurrency(currency);
                    }
                    
                    customer.setRemark(customerTypeWS.getRemark());
                    // The COC number, and the PN number below, are set to null explicitly when
                    // unset, instead of leaving the setter uncalled.
                    if (customerTypeWS.isSetCOCNumber())
                        customer.setCocNumber(customerTypeWS.getCOCNumber());
                    else
                        customer.setCocNumber(null);
                    
                    if (customerTypeWS.isSetPNNumber())
                        customer.setPnNumber(customerTypeWS.getPNNumber());
                    else
                        customer.setPnNumber(null);

                    //customer ranking
                    if (isNotNullField(customerTypeWS.getCustomerRanking())) {
                        // The ranking is wrapped in a CustomerRanking only when it is a non-empty
                        // string.
                        CustomerRanking customerRanking = new CustomerRanking();
                        customerRanking.setRanking(customerTypeWS.getCustomerRanking());
                        customer.setCustomerRanking(customerRanking);
                    }

                    // Set commonCustomer.
                    if (customerTypeWS.isSetCommonCustomerNumber()) {
                        // A common-customer reference is created whenever the number element is
                        // present, even for a value of 0. The debtor, by contrast, needs a value
                        // above zero.
                        Customer commonCustomer = new Customer();
                        commonCustomer.setNumber(customerTypeWS.getCommonCustomerNumber());
                        customer.setCommonCustomer(commonCustomer);
                    }

                    // Get acquisition code.
                    if (isNotNullField(customerTypeWS.getAquisitionCode())) {
                        // The acquisition code is read from the element spelled getAquisitionCode
                        // and stored as an AcquisitionCode reference.
                        AcquisitionCode acquisitionCode = new AcquisitionCode();
                        acquisitionCode.setCode(customerTypeWS.getAquisitionCode());
                        customer.setAcquisitionCode(acquisitionCode);
                    }

                    if (customerTypeWS.isSetSoilCount())
                        customer.setSoilCountObj(customerTypeWS.isSoilCount());

                    // Return linen, standard quantity definition and standards basis are choice
                    // fields with -999 as the fallback.
                    customer.setReturnLinen(customerTypeWS.getReturnLinen()!=null?customerTypeWS.getReturnLinen().intValue():-999);
                    customer.setStandardQtyDefinition(customerTypeWS.getStandardQuantityDefinition()!=null?customerTypeWS.getStandardQuantityDefinition().intValue():-999);
                    customer.setStandardsBasedOn(customerTypeWS.getStandardsBasedOn()!=null?customerTypeWS.getStandardsBasedOn().intValue():-999);
                    
                    // Get communication method.
                    if (isNotNullField(customerTypeWS.getCommunicationMethodCode())) {
                        CommunicationMethod communicationMethod = new CommunicationMethod();
                        communicationMethod.setCode(customerTypeWS.getCommunicationMethodCode());
                        customer.setCommunicationMethod(communicationMethod);
                    }

                    // Internet options are built only when the internet-ordering flag is present.
                    // Each option is true only if its own flag is both present and true, so a
                    // missing option is stored as false here rather than left unset.
                    if (customerTypeWS.isSetInternetOrdering()) {
                        customer.setInternetOrderingObj(customerTypeWS.isInternetOrdering());
                        CustomerInternetOptions cio = new CustomerInternetOptions();
                        cio.setOrderSalesItems(customerTypeWS.isSetOrderSalesItems() && customerTypeWS.isOrderSalesItems());
                        cio.setOrderGarments(customerTypeWS.isSetOrderGarments() && customerTypeWS.isOrderGarments());
                        cio.setGarmentsUseFunctions(customerTypeWS.isSetGarmentsUseFunctions() && customerTypeWS.isGarmentsUseFunctions());
                        cio.setOrderLinen(customerTypeWS.isSetOrderLinen() && customerTypeWS.isOrderLinen());
                        cio.setMaintainStockLevels(customerTypeWS.isSetMaintainStockLevels() && customerTypeWS.isMaintainStockLevels());
                        cio.setMaintainStdDeliv(customerTypeWS.isSetMaintainStdDelLevels() && customerTypeWS.isMaintainStdDelLevels());
                        customer.setCustomerInternetOptions(cio);
                    }

                    if (customerTypeWS.isSetImportOccupancyHHT())
                        customer.setImportOccupancyHHTObj(customerTypeWS.isImportOccupancyHHT());

                    // customerRelated uses the -999 fallback like the other choice fields.
                    customer.setCustomerRelated(customerTypeWS.getCustomerRelated()!=null?customerTypeWS.getCustomerRelated().intValue():-999);

                    if (customerTypeWS.isSetInscanBasedForecast())
                        customer.setInscanBasedForecastObj(customerTypeWS.isInscanBasedForecast());

                    if (isNotNullField(customerTypeWS.getOrderingStockroomCode())) {
                        // The ordering stockroom is referenced by code only and attached only when
                        // that code is non-empty.
                        StockRoom orderingStockRoom = new StockRoom();
                        orderingStockRoom.setCode(customerTypeWS.getOrderingStockroomCode());
                        customer.setOrderingStockRoom(orderingStockRoom);
                    }

                    // Set visitAddress.
                    customer.setVisitAddress(fromWsAddressToCustomerAddress(customerTypeWS.getVisitAddress()));

                    // Owned container, and allocation method below, fall back to -999.
                    customer.setOwnedContainer(customerTypeWS.getOwnedContainer()!=null?customerTypeWS.getOwnedContainer().intValue():-999);
                    //"Usage of completness check container"
                    if (customerTypeWS.isSetCompletenessCheckContainer())
                        customer.setCompletnessCheckContainerObj(customerTypeWS.isCompletenessCheckContainer());

                    if (customerTypeWS.isSetBulkPacking())
                        customer.setBulkDeliveryObj(customerTypeWS.isBulkPacking());

                    customer.setAllocationMethod(customerTypeWS.getAllocationMethod()!=null?customerTypeWS.getAllocationMethod().intValue():-999);

                    if (customerTypeWS.isSetUseBundles())
                        customer.setUsesBundlesObj(customerTypeWS.isUseBundles());

                    if (customerTypeWS.isSetCorrectionShortages())
                        customer.setCorrectShortagesObj(customerTypeWS.isCorrectionShortages());

                    if (customerTypeWS.isSetCorrectOverDeliveries())
                        customer.setCorrectOverDeliveriesObj(customerTypeWS.isCorrectOverDeliveries());
                    
                    if(customerTypeWS.isSetPasserByCustomer())
                        customer.setPasserByCustomerObj(customerTypeWS.isPasserByCustomer());

                    if (customerTypeWS.isSetSignatureRequired())
                        customer.setSignatureRequiredObj(customerTypeWS.isSignatureRequired());

                    /* <CustomerDelivery> => delivery dates and delivery schemes */
                    if ((customerTypeWS.isSetCustomerDelivery())&&(customerTypeWS.getCustomerDelivery()!=null)) {
                        // Each CustomerDelivery element yields one delivery scheme and one
                        // delivery day. Schemes are kept one per element, but days are
                        // de-duplicated with contains, which relies on DeliveryDay equality. For
                        // example, two elements for day 1 with scheme codes A and B give two
                        // schemes but, if the days compare equal, only one delivery day.
                        ArrayList deliveryDays = new ArrayList();
                        ArrayList deliverySchemes = new ArrayList();
                        Iterator it = customerTypeWS.getCustomerDelivery().iterator();
                        while (it.hasNext()) {
                            // The element is converted twice: once into a DeliveryDay and once
                            // into a CustomerDeliveryScheme. The scheme conversion reads the
                            // delivery day without a null check, so an element without a day
                            // throws and the customer is skipped.
                            CustomerType.CustomerDelivery cdt = (CustomerType.CustomerDelivery) it.next();
                            DeliveryDay delivDay = convertWSDeliveryDayToPersistentObject(cdt);
                            CustomerDeliveryScheme customerDeliveryScheme = convertWSDeliverySchemeToPersistentObject(cdt);
                            // Every incoming scheme is flagged 'I'. The delivery day may carry 'X'
                            // instead, when its deliveryOn is false.
                            customerDeliveryScheme.setDbFlag('I');
                            deliverySchemes.add(customerDeliveryScheme);
                            //delivery day could be duplicated
                            if (!deliveryDays.contains(delivDay))
                                deliveryDays.add(delivDay);
                        }
                        // set ALL delivery days and schemes.
                        customer.setLinenDeliveryDays(deliveryDays);
                        // Both lists replace whatever the customer had before. Without
                        // CustomerDelivery elements, both are set to null rather than to empty
                        // lists.
                        customer.setAllDeliverySchemes(deliverySchemes);
                    } else {
                        customer.setLinenDeliveryDays(null);
                        customer.setAllDeliverySchemes(null);
                    }

                    if (customerTypeWS.isSetSuppressPrintDelNote())
                        customer.setSuppressPrintDelNoteObj(customerTypeWS.isSuppressPrintDelNote());

                    // Get delivery note layout.
                    if (isNotNullField(customerTypeWS.getDeliveryNoteLayoutCode())) {
                        // Layouts are referenced by code plus a two-letter type tag. This one uses
                        // "DN"; the consignment-note, invoice, consolidated-invoice and statement
                        // layouts below use "CN", "IN", "CI" and "ST".
                        FormLayout deliveryNoteLayout = new FormLayout();
                        deliveryNoteLayout.setCode(customerTypeWS.getDeliveryNoteLayoutCode());
                        deliveryNoteLayout.setType("DN");
                        customer.setDeliveryNoteLayout(deliveryNoteLayout);
                    }

                    // The delivery-note setting for bulk put-up items, and the consignment-note
                    // level below, fall back to -999.
                    customer.setDelnoteForBulkputupItems(customerTypeWS.getDelNoteForBulkPutUpItems()!=null?customerTypeWS.getDelNoteForBulkPutUpItems().intValue():-999);

                    if (customerTypeWS.isSetDeliveryNoteWithPrices())
                        customer.setDeliveryNoteWithPricesObj(customerTypeWS.isDeliveryNoteWithPrices());

                    customer.setConsignmentNoteLevel(customerTypeWS.getConsignmentNoteLevel()!=null?customerTypeWS.getConsignmentNoteLevel().intValue():-999);

                    // Get Consignment note Layout.
                    if (isNotNullField(customerTypeWS.getConsigmentNoteLayoutCode())) {
                        FormLayout consignmentNoteLayout = new FormLayout();
                        consignmentNoteLayout.setCode(customerTypeWS.getConsigmentNoteLayoutCode());
                        consignmentNoteLayout.setType("CN");
                        customer.setConsignmentNoteLayout(consignmentNoteLayout);
                    }

                    // Get invoiceFrequency.
                    if (customerTypeWS.getInvoiceFrequencyNumber() != null) {
                        // An invoice frequency is attached only for a non-null number. The
                        // BigInteger is narrowed with intValue, so a value beyond the int range
                        // keeps only its low-order 32 bits.
                        InvoiceFrequency invoiceFrequency = new InvoiceFrequency();
                        invoiceFrequency.setInvoiceFrequencyNumber(customerTypeWS.getInvoiceFrequencyNumber().intValue());
                        customer.setInvoiceFrequency(invoiceFrequency);
                    }

                    // The rent period falls back to -999 like the other choice fields.
                    customer.setRentPeriod(customerTypeWS.getRentPeriod()!=null?customerTypeWS.getRentPeriod().intValue():-999);

                    // Get cluster code.
                    if (isNotNullField(customerTypeWS.getClusterCode())) {
                        // create inner <Customers> pointing to set up clusterCode
                        ArrayList custemersPerClusterList = new ArrayList();
                        // Only one cluster code can arrive per customer. The list therefore holds
                        // a single CustomersPerCluster that links this same customer object to the
                        // cluster, and convertCustomerToXML reads the first entry of such a list.
                        CustomersPerCluster customersPerCluster = new CustomersPerCluster();
                        Cluster cluster = new Cluster();
                        cluster.setCode(customerTypeWS.getClusterCode());
                        customersPerCluster.setCustomer(customer);
                        customersPerCluster.setCluster(cluster);
                        // Insert this Customer in the list
                        custemersPerClusterList.add(customersPerCluster);
                        // set these in Customer
                        customer.setAllCustomersPerCluster(custemersPerClusterList);
                    }

                    // Amounts are narrowed with floatValue, and an absent amount becomes -999.0.
                    // The amount to be reached and the direct-invoice minimum amount below follow
                    // the same rule.
                    if (customerTypeWS.isSetMinimumInvoiceAmount())
                        customer.setMinimumInvoiceAmount(customerTypeWS.getMinimumInvoiceAmount().floatValue());
                    else
                        customer.setMinimumInvoiceAmount(-999.0);

                    if (customerTypeWS.isSetWeeklyMinInvAmount())
                        customer.setWeeklyMinInvAmountObj(customerTypeWS.isWeeklyMinInvAmount());

                    // Invoice copies, and split invoices below, are choice fields with -999 as the
                    // fallback.
                    customer.setInvoiceCopies(customerTypeWS.getInvoiceCopies()!=null?customerTypeWS.getInvoiceCopies().intValue():-999);

                    if (customerTypeWS.isSetMinInvAmountToBeReached())
                        customer.setMinInvoiceAmountToBeReached(customerTypeWS.getMinInvAmountToBeReached().floatValue());
                    else
                        customer.setMinInvoiceAmountToBeReached(-999.0);

                    if (customerTypeWS.isSetSplitInvoicesPerActivity())
                        customer.setSplitInvoicesPerActivityObj(customerTypeWS.isSplitInvoicesPerActivity());

                    customer.setSplitInvoices(customerTypeWS.getSplitInvoices()!=null?customerTypeWS.getSplitInvoices().intValue():-999);

                    // Get Invoice Layout.
                    if (isNotNullField(customerTypeWS.getInvoiceLayoutCode())) {
                        // The invoice layout gets the "IN" type tag and is attached only for a
                        // non-empty code.
                        FormLayout invoiceLayout = new FormLayout();
                        invoiceLayout.setCode(customerTypeWS.getInvoiceLayoutCode());
                        invoiceLayout.setType("IN");
                        customer.setInvoiceLayout(invoiceLayout);
                    }

                    if (customerTypeWS.isSetDirectInvDeliveries())
                        customer.setDirectInvDeliveriesObj(customerTypeWS.isDirectInvDeliveries());

                    if (customerTypeWS.isSetDirectInvCleanWeights())
                        customer.setDirectInvCleanWeightsObj(customerTypeWS.isDirectInvCleanWeights());

                    if (customerTypeWS.isSetDirectInvSoilWeights())
                        customer.setDirectInvSoilWeightsObj(customerTypeWS.isDirectInvSoilWeights());

                    if (customerTypeWS.isSetDirectInvSalesNotes())
                        customer.setDirectInvSalesNotesObj(customerTypeWS.isDirectInvSalesNotes());

                    if (customerTypeWS.isSetDirectInvMinimumAmount())
                        customer.setDirectInvMinimumAmount(customerTypeWS.getDirectInvMinimumAmount().floatValue());
                    else
                        customer.setDirectInvMinimumAmount(-999.0);

                    if (customerTypeWS.isSetTaxable())
                        customer.setTaxableObj(customerTypeWS.isTaxable());

                    // The VAT number, and the extra names below, are copied as given, null
                    // included.
                    customer.setVatNumber(customerTypeWS.getVATNumber());

                    // sendInvoiceTo falls back to -999 when absent.
                    customer.setSendInvoiceTo(customerTypeWS.getSendInvoiceTo()!=null?customerTypeWS.getSendInvoiceTo().intValue():-999);

                    customer.setExtraname1(customerTypeWS.getExtraName1());

                    customer.setExtraname2(customerTypeWS.getExtraName2());

                    // Set invoiceAddress.
                    customer.setInvoiceAddress(fromWsAddressToCustomerAddress(customerTypeWS.getInvoiceAddress()));

                    // A fresh CustomerBillingInfo is built for each customer and attached before
                    // the payment and bank fields below. Those fields write into it through
                    // getCustomerBillingInfo(), so this attach step must stay ahead of them.
                    CustomerBillingInfo customerBillingInfo = new CustomerBillingInfo();

                    if (customerTypeWS.isSetConsolidatedInvoice())
                        customer.setConsolidatedInvoiceObj(customerTypeWS.isConsolidatedInvoice());

                    // Get Consolidated Invoice Layout.
                    if (isNotNullField(customerTypeWS.getConsolidatedInvoiceLayoutCode())) {
                        FormLayout consolidatedInvoiceLayout = new FormLayout();
                        consolidatedInvoiceLayout.setCode(customerTypeWS.getConsolidatedInvoiceLayoutCode());
                        consolidatedInvoiceLayout.setType("CI");
                        // The consolidated-invoice layout goes onto the billing info, while the
                        // consolidated-invoice flag just above goes onto the customer itself.
                        customerBillingInfo.setConsolidatedInvoiceLayout(consolidatedInvoiceLayout);
                    }

                    // Print-invoice and send-invoice-by are choice fields with -999 as the
                    // fallback.
                    customerBillingInfo.setPrintInvoice(customerTypeWS.getPrintInvoice()!=null?customerTypeWS.getPrintInvoice().intValue():-999);
                    customerBillingInfo.setSendInvoiceBy(customerTypeWS.getSendInvoiceBy()!=null?customerTypeWS.getSendInvoiceBy().intValue():-999);

                    //set CustomerBillingInfo with data collected
                    customer.setCustomerBillingInfo(customerBillingInfo);

                    // Edi
                    if (customerTypeWS.isSetUseCoverPage())
                        customer.setUseCoverPageObj(customerTypeWS.isUseCoverPage());

                    // The ILN number is passed through unchanged to the Obj setter.
                    customer.setIlnNumberObj(customerTypeWS.getILNNumber());

                    // The EDI info stores the method with -999 as fallback, while the
                    // customer-level EDI method set after it falls back to 0. For a request
                    // without an EDI method, the two therefore hold -999 and 0.
                    CustomerEDIInfo cei = new CustomerEDIInfo();
                    cei.setEdiMethod(customerTypeWS.getEDIMethod()!=null?customerTypeWS.getEDIMethod().intValue():-999);
                    if (customerTypeWS.isSetEDIContactPersonNumber()) {
                        // A contact person is created only when its number is present. The number
                        // is narrowed with intValue, and the name is copied as given.
                        ContactPerson contactPerson = new ContactPerson();
                        contactPerson.setContactPersonNumber(customerTypeWS.getEDIContactPersonNumber().intValue());
                        contactPerson.setName(customerTypeWS.getEDIContactPersonName());
                        cei.setContactPerson(contactPerson);
                    }
                    cei.setRequisitionNumber(customerTypeWS.getRequisitionNumber());
                    cei.setAccountingString(customerTypeWS.getAccountingString());
                    customer.setCustomerEDIInfo(cei);
                    customer.setEdiMethod(customerTypeWS.getEDIMethod()!=null?customerTypeWS.getEDIMethod().intValue():0);

                    // Get Payment terms.
                    if ((customer.getCustomerBillingInfo() != null) && (isNotNullField(customerTypeWS.getPaymentTermsCode()))) {
                        // Payment terms are stored on the billing info, not on the customer, and
                        // only for a non-empty code.
                        PaymentTerms paymentTerms = new PaymentTerms();
                        paymentTerms.setCode(customerTypeWS.getPaymentTermsCode());
                        customer.getCustomerBillingInfo().setPaymentTerms(paymentTerms);
                    }

                    // The payment type is stored on the customer itself, with -999 as the
                    // fallback.
                    customer.setPaymentType(customerTypeWS.getPaymentType()!=null?customerTypeWS.getPaymentType().intValue():-999);

                    // Get Pay by customer number.
                    if (customer.getCustomerBillingInfo() != null) {
                        if (customerTypeWS.isSetPayByCustomerNumber()) {
                            // A pay-by customer reference is created for any supplied number, zero
                            // included.
                            Customer c = new Customer();
                            c.setNumber(customerTypeWS.getPayByCustomerNumber());
                            customer.getCustomerBillingInfo().setPayByCustomer(c);
                        }

                        // The credit squeeze is narrowed with floatValue and becomes -999.0 when
                        // unset.
                        if (customerTypeWS.isSetCreditSqueeze())
                            customer.getCustomerBillingInfo().setCreditSqueezePerc(customerTypeWS.getCreditSqueeze().floatValue());
                        else
                            customer.getCustomerBillingInfo().setCreditSqueezePerc(-999.0);

                        // The pay-by-customer type is the choice element getPayByCustomer, stored
                        // with the -999 fallback. It is separate from the pay-by customer number
                        // above.
                        customer.getCustomerBillingInfo().setPayByCustomerType(customerTypeWS.getPayByCustomer()!=null?customerTypeWS.getPayByCustomer().intValue():-999);

                        if (isNotNullField(customerTypeWS.getBankInstitutionIDCode())) {
                            // The customer's bank institution is identified by its ID code. The
                            // laundry bank institution below uses the same kind of reference.
                            BankInstitution bankInstitution = new BankInstitution();
                            bankInstitution.setIdCode(customerTypeWS.getBankInstitutionIDCode());
                            customer.getCustomerBillingInfo().setBankInstitution(bankInstitution);
                         }

                        // The bank account and IBAN are copied as given, null when absent.
                        customer.getCustomerBillingInfo().setBankAccount(customerTypeWS.getBankAccount());
                        customer.getCustomerBillingInfo().setIbanno(customerTypeWS.getIBANNr());
                        
                        // Get laundry bankInstitution.
                        if (isNotNullField(customerTypeWS.getLaundryBankIDCode())) {
                            BankInstitution laundryBankInstitution = new BankInstitution();
                            laundryBankInstitution.setIdCode(customerTypeWS.getLaundryBankIDCode());
                            customer.getCustomerBillingInfo().setLaundryBankInstitution(laundryBankInstitution);
                        }

                        // Credit limit, delinquent mark and the finance-charge and statement-copy
                        // counts below all use intValue with a -999 fallback.
                        customer.getCustomerBillingInfo().setCreditLimit(customerTypeWS.getCreditLimit()!=null?customerTypeWS.getCreditLimit().intValue():-999);
                        customer.getCustomerBillingInfo().setDelinquentMarkAfter(customerTypeWS.getDelinquentMarkAfter()!=null?customerTypeWS.getDelinquentMarkAfter().intValue():-999);

                        // Get Collection responsible number.
                        if (customerTypeWS.isSetCollectionResponsibleEmployeeNumber()) {
                            Employee collectionResponsible = new Employee();
                            // The collection-responsible employee is attached whenever its number
                            // element is present, with no check on the value.
                            collectionResponsible.setEmployeeNumber(customerTypeWS.getCollectionResponsibleEmployeeNumber());
                            customer.getCustomerBillingInfo().setCollectionResponsible(collectionResponsible);
                        }

                        customer.getCustomerBillingInfo().setFinanceChargePutOn(customerTypeWS.getFinanceChargePutOn()!=null?customerTypeWS.getFinanceChargePutOn().intValue():-999);
                        customer.getCustomerBillingInfo().setFinanceChargeDays(customerTypeWS.getFinanceChargeDays()!=null?customerTypeWS.getFinanceChargeDays().intValue():-999);
                        customer.getCustomerBillingInfo().setStatementCopies(customerTypeWS.getStatementCopies()!=null?customerTypeWS.getStatementCopies().intValue():-999);

                        // This flag is set on the customer itself, not on the billing info, even
                        // though it sits inside the billing block.
                        if (customerTypeWS.isSetAttachInvoiceCopies())
                            customer.setAttachInvoiceCopiesObj(customerTypeWS.isAttachInvoiceCopies());

                        customer.getCustomerBillingInfo().setSendStatement(customerTypeWS.getSendStatement()!=null?customerTypeWS.getSendStatement().intValue():-999);

                        // Get Statement layout.
                        if (isNotNullField(customerTypeWS.getStatementLayoutCode())) {
                            FormLayout statementLayout = new FormLayout();
                            statementLayout.setCode(customerTypeWS.getStatementLayoutCode());
                            statementLayout.setType("ST");
                            // The statement layout gets the "ST" type tag and is stored on the
                            // billing info.
                            customer.getCustomerBillingInfo().setStatementLayout(statementLayout);
                        }

                        // Get statementFrequency.
                        if (customerTypeWS.getStatementFrequencyNumber() != null) {
                            // The statement frequency reuses the InvoiceFrequency type and is
                            // attached only for a non-null number.
                            InvoiceFrequency invoiceFrequency = new InvoiceFrequency();
                            invoiceFrequency.setInvoiceFrequencyNumber(customerTypeWS.getStatementFrequencyNumber().intValue());
                            customer.getCustomerBillingInfo().setStatementFrequency(invoiceFrequency);
                        }
                    }

                    // Get state.
                    if (isNotNullField(customerTypeWS.getStateCode())) {
                        States states = new States();
                        // States, and the two tax authorities below, are attached only for
                        // non-empty input. The tax authorities are CityCounty objects identified
                        // by name, not by code.
                        states.setCode(customerTypeWS.getStateCode());
                        customer.setStates(states);
                    }

                    // Get County Tax Authority.
                    if (isNotNullField(customerTypeWS.getCountyTaxAuthorityName())) {
                        CityCounty cityCounty = new CityCounty();
                        cityCounty.setName(customerTypeWS.getCountyTaxAuthorityName());
                        customer.setCountyTaxAuthority(cityCounty);
                    }

                    // Get City Tax Authority.
                    if (isNotNullField(customerTypeWS.getCityTaxAuthorityName())) {
                        CityCounty cityCounty = new CityCounty();
                        cityCounty.setName(customerTypeWS.getCityTaxAuthorityName());
                        customer.setCityTaxAuthority(cityCounty);
                    }

                    // The tax-exempt code is copied as given.
                    customer.setTaxExemptCode(customerTypeWS.getTaxExemptCode());

                    if (customer.getCustomerBillingInfo() != null) {
                        // Consolidated report invoice and statement per customer are set on the
                        // customer object, inside the billing-info check.
                        if (customerTypeWS.isSetConsolidatedReportInv())
                            customer.setConsolidatedReportInvoiceObj(customerTypeWS.isConsolidatedReportInv());

                        if (customerTypeWS.isSetStatementPerCustomer())
                            customer.setStatementPerCustomerObj(customerTypeWS.isStatementPerCustomer());
                    }

                    // Each customer gets a fresh, empty garment-delivery list, so a request with
                    // no weekday flags yields an empty list rather than null. Each weekday whose
                    // flag is present and true adds one DeliveryDay, with Day IDs 1 to 7 in
                    // weekday order, Monday first.
                    customer.setGarmentDeliveryDays(new ArrayList());

                    if (customerTypeWS.isSetGarmentsDeliveryMonday() && customerTypeWS.isGarmentsDeliveryMonday()) {
                        // Monday is Day 1. For example, Monday and Friday both true give the list
                        // [Day(1), Day(5)], in that order.
                        day = new Day(1);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    if (customerTypeWS.isSetGarmentsDeliveryTuesday() && customerTypeWS.isGarmentsDeliveryTuesday()) {
                        day = new Day(2);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    if (customerTypeWS.isSetGarmentsDeliveryWedneday() && customerTypeWS.isGarmentsDeliveryWedneday()) {
                        day = new Day(3);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    if (customerTypeWS.isSetGarmentsDeliveryThursday() && customerTypeWS.isGarmentsDeliveryThursday()) {
                        day = new Day(4);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    if (customerTypeWS.isSetGarmentsDeliveryFriday() && customerTypeWS.isGarmentsDeliveryFriday()) {
                        day = new Day(5);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    if (customerTypeWS.isSetGarmentsDeliverySaturday() && customerTypeWS.isGarmentsDeliverySaturday()) {
                        day = new Day(6);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    if (customerTypeWS.isSetGarmentsDeliverySunday() && customerTypeWS.isGarmentsDeliverySunday()) {
                        day = new Day(7);
                        deliveryDay = new DeliveryDay(day);
                        customer.getGarmentDeliveryDays().add(deliveryDay);
                    }

                    // Get serviceTeam code.
                    if (isNotNullField(customerTypeWS.getServiceTeamCode())) {
                        // The service team is referenced by code only when that code is non-empty.
                        ServiceTeam serviceTeam = new ServiceTeam();
                        serviceTeam.setCode(customerTypeWS.getServiceTeamCode());
                        customer.setServiceTeam(serviceTeam);
                    }

                    // Return-garments-on, outscan sort and scans-on-delivery-note are choice
                    // fields with -999 as the fallback.
                    customer.setReturnGarments(customerTypeWS.getReturnGarmentsOn()!=null?customerTypeWS.getReturnGarmentsOn().intValue():-999);
                    customer.setOutScanSort(customerTypeWS.getOutscanSort()!=null?customerTypeWS.getOutscanSort().intValue():-999);
                    customer.setScansOnDeliveryNote(customerTypeWS.getScansOnDeliveryNote()!=null?customerTypeWS.getScansOnDeliveryNote().intValue():-999);

                    if (customerTypeWS.isSetSuppressPrintDelNoteBatch())
                        customer.setSuppressPrintDelNoteBatchObj(customerTypeWS.isSuppressPrintDelNoteBatch());

                    // The locker-management block near the end of the loop depends on this flag
                    // having been copied. That block builds a CustomerLockerManagement only when
                    // getLockerManagementObj() is non-null.
                    if (customerTypeWS.isSetLockerManagement())
                        customer.setLockerManagementObj(customerTypeWS.isLockerManagement());

                    // "Use locker obligated"
                    if (customerTypeWS.isSetUseLockerObligated())
                        customer.setUseLockerObligatedObj(customerTypeWS.isUseLockerObligated());

                    if (customerTypeWS.isSetUsesGarmentDispenser())
                        customer.setUsesGarmentDispenserObj(customerTypeWS.isUsesGarmentDispenser());

                    if (customerTypeWS.isSetCodeGarmentsUniquely())
                        customer.setCodeGarmentsUniquelyObj(customerTypeWS.isCodeGarmentsUniquely());

                    if (customerTypeWS.isSetCOGAllowedOnlyPLPC())
                        customer.setCOGAllowedOnlyPLPCObj(customerTypeWS.isCOGAllowedOnlyPLPC());

                    if (customerTypeWS.isSetSwingSuitDelivery())
                        customer.setSwingSuitDeliveryObj(customerTypeWS.isSwingSuitDelivery());

                    if (customerTypeWS.isSetAllowAutomaticSales())
                        customer.setAllowAutomaticSalesObj(customerTypeWS.isAllowAutomaticSales());

                    if (customerTypeWS.isSetSeasonAutoFlagAllowed())
                        customer.setSeasonAutoflagAllowedObj(customerTypeWS.isSeasonAutoFlagAllowed());

                    if (customerTypeWS.isSetDepositStockAllowed())
                        customer.setDepositStockAllowedObj(customerTypeWS.isDepositStockAllowed());

                    // The garment marking is copied as given, null included.
                    customer.setMarkingGarment(customerTypeWS.getCustomerMarkingGarment());

                    if (isNotNullField(customerTypeWS.getCodeLabelLayoutCode())) {
                        // The code label and name label layouts are both LabelLayout references,
                        // each attached only for a non-empty code.
                        LabelLayout codeLabel = new LabelLayout();
                        codeLabel.setCode(customerTypeWS.getCodeLabelLayoutCode());
                        customer.setCodeLabelLayout(codeLabel);
                    }

                    if (isNotNullField(customerTypeWS.getNameLabelLayoutCode())) {
                        LabelLayout codeLabel = new LabelLayout();
                        codeLabel.setCode(customerTypeWS.getNameLabelLayoutCode());
                        customer.setNameLabelLayout(codeLabel);
                    }

                    // Days special grade is narrowed with shortValue, falling back to (short)
                    // -999.
                    customer.setDaysSpecialGrade(customerTypeWS.getDaysSpecialGrade()!=null?customerTypeWS.getDaysSpecialGrade().shortValue():(short) -999);

                    if (isNotNullField(customerTypeWS.getFirstDayGradeCode())) {
                        // Each of the three quality grades below gets its own QualityGrade object,
                        // created only for a non-empty code.
                        QualityGrade qualityGrade = new QualityGrade();
                        qualityGrade.setCode(customerTypeWS.getFirstDayGradeCode());
                        customer.setFirstDaysGrade(qualityGrade);
                    }

                    if (isNotNullField(customerTypeWS.getFirstIssueGradeCode())) {
                        QualityGrade qualityGrade = new QualityGrade();
                        qualityGrade.setCode(customerTypeWS.getFirstIssueGradeCode());
                        customer.setFirstIssueGrade(qualityGrade);
                    }

                    if (isNotNullField(customerTypeWS.getQualityGradeCode())) {
                        QualityGrade qualityGrade = new QualityGrade();
                        qualityGrade.setCode(customerTypeWS.getQualityGradeCode());
                        customer.setQualityGrade(qualityGrade);
                    }

                    // Garment rent specification, insurance and insurance price type are choice
                    // fields with -999 as the fallback.
                    customer.setGarmentRentSpecification(customerTypeWS.getGarmentRentSpecification()!=null?customerTypeWS.getGarmentRentSpecification().intValue():-999);
                    customer.setGarmentInsurance(customerTypeWS.getInsurance()!=null?customerTypeWS.getInsurance().intValue():-999);
                    customer.setInsurancePriceType(customerTypeWS.getInsurancePriceType()!=null?customerTypeWS.getInsurancePriceType().intValue():-999);

                    if (customerTypeWS.isSetInsurancePrice()) {
                        customer.setAllInsurancePrices(new ArrayList());
                        // The insurance price becomes a one-element list with today's start date
                        // and the 'I' flag. The price is narrowed with floatValue.
                        CustomerInsurancePrice cip = new CustomerInsurancePrice();
                        cip.setStartDate(today);
                        cip.setDbFlag('I');
                        cip.setPrice(customerTypeWS.getInsurancePrice().floatValue());
                        customer.getAllInsurancePrices().add(cip);
                    }

                    if (customerTypeWS.isSetChargeRestockingFee())
                        customer.setChargeRestockingFeeObj(customerTypeWS.isChargeRestockingFee());

                    if (customerTypeWS.isSetRestockingFeePrice()) {
                        // The restocking fee, and the stock charge below, follow the same
                        // one-element-list pattern: today's start date, the 'I' flag and a
                        // floatValue price.
                        CustomerRestockingFeePrice customerRestockingFeePrice = new CustomerRestockingFeePrice();
                        customerRestockingFeePrice.setPrice(customerTypeWS.getRestockingFeePrice().floatValue());
                        customerRestockingFeePrice.setDbFlag('I');
                        customerRestockingFeePrice.setStartDate(today);
                        ArrayList list = new ArrayList();
                        list.add(customerRestockingFeePrice);
                        customer.setAllRestockingFeePrices(list);
                    }

                    if (customerTypeWS.isSetChargeStockCharge())
                        customer.setChargeStockChargeObj(customerTypeWS.isChargeStockCharge());

                    if (customerTypeWS.isSetStockChargePrice()) {
                        CustomerStockChargePrice customerStockChargePrice = new CustomerStockChargePrice();
                        customerStockChargePrice.setPrice(customerTypeWS.getStockChargePrice().floatValue());
                        customerStockChargePrice.setDbFlag('I');
                        customerStockChargePrice.setStartDate(today);
                        ArrayList list = new ArrayList();
                        list.add(customerStockChargePrice);
                        customer.setAllStockChargePrices(list);
                    }

                    // Charge repairs and charge repairs COG are choice fields with -999 as the
                    // fallback.
                    customer.setChargeRepairs(customerTypeWS.getChargeRepairs()!=null?customerTypeWS.getChargeRepairs().intValue():-999);
                    customer.setChargeRepairCog(customerTypeWS.getChargeRepairsCOG()!=null?customerTypeWS.getChargeRepairsCOG().intValue():-999);

                    if (customerTypeWS.isSetChargeResidualValue())
                        customer.setChargeResidualValueObj(customerTypeWS.isChargeResidualValue());

                    if (customerTypeWS.isSetChargeLossCharge())
                        customer.setChargeLossChargeObj(customerTypeWS.isChargeLossCharge());

                    if (customerTypeWS.isSetChargeWashFirstIssue())
                        customer.setChargeWashFirstIssueObj(customerTypeWS.isChargeWashFirstIssue());

                    if (customerTypeWS.isSetChargePrepCharge())
                        customer.setChargePreChargeObj(customerTypeWS.isChargePrepCharge());

                    // Prep charge prices are mapped one per element, and only for a non-empty
                    // list. Each entry gets a ReasonCode built from its code, even when that code
                    // is null. It gets a start date only when a date is given, and
                    // ABSUtil.getABSNullDate() when that date cannot be converted.
                    if ((customerTypeWS.getPrepChargePriceType() != null) && (customerTypeWS.getPrepChargePriceType().size() > 0)) {
                        customer.setAllPrepChargePrices(new ArrayList());
                        Iterator iter = customerTypeWS.getPrepChargePriceType().iterator();
                        while (iter.hasNext()) {
                            CustomerType.PrepChargePriceType prepChargePriceType = (CustomerType.PrepChargePriceType) iter.next();
                            customerPrepCharge = new CustomerPrepCharge();
                            customerPrepCharge.setPrice(prepChargePriceType.getPrepChargePrice());
                            ReasonCode rc = new ReasonCode();
                            rc.setCode(prepChargePriceType.getPrepChargeReasonCode());
                            customerPrepCharge.setReasonCode(rc);
                            if (prepChargePriceType.getPrepChargePriceDate()!=null){
                                try {
                                    customerPrepCharge.setStartDate(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(prepChargePriceType.getPrepChargePriceDate()));
                                } catch(ABSWebServiceException ex){
                                    customerPrepCharge.setStartDate(ABSUtil.getABSNullDate());
                                }
                            }
                            // Entries are appended to the list created just above, in request
                            // order. None of them carries a dbFlag.
                            customer.getAllPrepChargePrices().add(customerPrepCharge);
                        }
                    }

                    if (customerTypeWS.isSetFlatRatedTypeCharge())
                        customer.setFlatRatedTypeChargeObj(customerTypeWS.isFlatRatedTypeCharge());

                    // Days without prep charge uses shortValue with a (short) -999 fallback.
                    // Emblem specification uses intValue with -999.
                    customer.setDaysNoPrepCharge(customerTypeWS.getDaysNoPrepCharge()!=null?customerTypeWS.getDaysNoPrepCharge().shortValue():(short) -999);
                    customer.setEmblemSpecification(customerTypeWS.getEmblemSpecification()!=null?customerTypeWS.getEmblemSpecification().intValue():-999);

                    if ((customerTypeWS.getCustomerLabelPriceType() != null) && (customerTypeWS.getCustomerLabelPriceType().size() > 0)) {
                        Iterator iter = customerTypeWS.getCustomerLabelPriceType().iterator();
                        ArrayList customerLabelLayoutPrices = new ArrayList();
                        // The separate code-label and name-label price lists are reset to empty.
                        // All incoming label prices go into the combined list that is set after
                        // the loop.
                        customer.setAllCodeLabelLayoutPrices(new ArrayList());
                        customer.setAllNameLabelLayoutPrices(new ArrayList());
                        CustomerLabelLayoutPrice customerLabelLayoutPrice = null;
                        while (iter.hasNext()) {
                            CustomerType.CustomerLabelPriceType customerLabelPriceType = (CustomerType.CustomerLabelPriceType) iter.next();
                            customerLabelLayoutPrice = new CustomerLabelLayoutPrice();
                            // The label type keeps the BigInteger value narrowed with intValue, or
                            // -999 when absent. The start date follows the same fallback rules as
                            // the prep charges.
                            customerLabelLayoutPrice.setLabelType(customerLabelPriceType.getCustomerLabelType()!=null?customerLabelPriceType.getCustomerLabelType().intValue():-999);
                            if (customerLabelPriceType.getCustomerLabelPriceDate()!=null){
                                try {
                                    customerLabelLayoutPrice.setStartDate(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(customerLabelPriceType.getCustomerLabelPriceDate()));
                                } catch(ABSWebServiceException ex){
                                    customerLabelLayoutPrice.setStartDate(ABSUtil.getABSNullDate());
                                }
                            }
                            customerLabelLayoutPrice.setPrice(customerLabelPriceType.getCustomerLabelPrice());
                            // Every label price is flagged 'I' before it is added.
                            customerLabelLayoutPrice.setDbFlag('I');
                            customerLabelLayoutPrices.add(customerLabelLayoutPrice);
                        }
                        customer.setAllCustomerLabelLayoutPrices(customerLabelLayoutPrices);
                    }

                    // Locker management is built only when getLockerManagementObj() is non-null.
                    // That depends on the lockerManagement flag copied earlier in this loop, so
                    // that earlier step must stay ahead of this block.
                    if (customer.getLockerManagementObj() != null) {
                        customer.setCustomerLockerManagement(new CustomerLockerManagement());
                        // Charge rent, and the fixed number bank and charge service below, are
                        // choice fields with -999 as the fallback.
                        customer.getCustomerLockerManagement().setChargeRent(customerTypeWS.getLockerChargeRent()!=null?customerTypeWS.getLockerChargeRent().intValue():-999);
                        if ((customerTypeWS.getCustomerLockerPriceType() != null) && (customerTypeWS.getCustomerLockerPriceType().size() > 0)) {
                            Iterator iter = customerTypeWS.getCustomerLockerPriceType().iterator();
                            ArrayList customerLockerPrices = new ArrayList();
                            while (iter.hasNext()) {
                                CustomerType.CustomerLockerPriceType customerLockerPriceTypeType = (CustomerType.CustomerLockerPriceType) iter.next();
                                CustomerLockerPrice customerLockerPrice = new CustomerLockerPrice();
                                 // The start date is set only when a rent price date is given. It
                                 // falls back to ABSUtil.getABSNullDate() when the conversion
                                 // throws ABSWebServiceException.
                                 if (customerLockerPriceTypeType.getLockerRentPriceDate()!=null) {
                                    try {
                                        customerLockerPrice.setStartDate(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(customerLockerPriceTypeType.getLockerRentPriceDate()));
                                    } catch(ABSWebServiceException ex){
                                        customerLockerPrice.setStartDate(ABSUtil.getABSNullDate());
                                    }
                                }
                                // Each locker price is flagged 'I'. Its price type is narrowed
                                // with intValue, or set to -999 when absent.
                                customerLockerPrice.setDbFlag('I');
                                customerLockerPrice.setPricetype(customerLockerPriceTypeType.getLockerRentPriceType()!=null?customerLockerPriceTypeType.getLockerRentPriceType().intValue():-999);
                                customerLockerPrice.setPrice(customerLockerPriceTypeType.getLockerRentPrice());
                                customerLockerPrices.add(customerLockerPrice);
                            }
                            // Rent prices are set only for a non-empty list. Otherwise the setter
                            // is never called.
                            customer.getCustomerLockerManagement().setAllRentPrices(customerLockerPrices);
                        }
                        customer.getCustomerLockerManagement().setFixedNumberBank(customerTypeWS.getLockerFixedNumberBank()!=null?customerTypeWS.getLockerFixedNumberBank().intValue():-999);
                        customer.getCustomerLockerManagement().setChargeService(customerTypeWS.getLockerChargeService()!=null?customerTypeWS.getLockerChargeService().intValue():-999);
                    }

                    // The price concern code is turned into a String with toString(); an absent
                    // code stays null.
                    customer.setPriceConcernCode(customerTypeWS.getPriceConcernCode()!=null?customerTypeWS.getPriceConcernCode().toString():null);
                    customer.setInvoiceCouplingCode(customerTypeWS.getInvoiceCouplingCode());

                    // This is reached only when every step above succeeded, so a customer is
                    // either added fully mapped or not at all.
                    retList.add(customer);
                } catch (Exception ex) {
                    // The failure of one customer is logged and swallowed. Nothing is reported to
                    // the caller apart from that customer being missing from the returned list.
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error !" +
                            "error : " + ex.getMessage());
                }
            }// end while; CustomerRequest
            // Returned for a CustomerRequest, even if every customer failed and the list is empty.
            return retList;
        }
        
        // Reached only for a non-null argument that is not a CustomerRequest, in which case the
        // list is empty.
        return retList;
    } // end mapWebSrvObjectToPersistentObject

    /**
     * This method converts persistent object to webservice response XML object
     * 
     * @param customerList
     *            of persistent objects
     * @return the response as XML string
     * @throws JAXBException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String convertCustomerToXML(ArrayList customerList) throws JAXBException, FileNotFoundException, IOException {
        // Get package from which the webservice objects were provided by
        // JAXB.
        String jaxbContext = CustomerResponse.class.getPackage().getName();

        // Get Object Factory
        ObjectFactory objFactory = new ObjectFactory();
        // The response factory supplies the wrapper and the CustomerIDType. The request factory
        // supplies CustomerType and its nested delivery, prep-charge, label and locker entries,
        // since each response entry wraps the same CustomerType type used in requests.
        obvatia.webservice.generated.xmlbindings.customerrequest.ObjectFactory objFactoryReq = new obvatia.webservice.generated.xmlbindings.customerrequest.ObjectFactory();

        // create customerResponse;
        CustomerResponse custResponse = objFactory.createCustomerResponse();

        // Holders for the nested entries, reused across iterations. Each is assigned a fresh
        // factory object before it is added, so no entry is shared between customers.
        CustomerType.CustomerDelivery customerDeliveryType = null;
        CustomerType.PrepChargePriceType prepChargePriceTypeType = null;
        CustomerType.CustomerLabelPriceType customerLabelPriceTypeType = null;
        CustomerType.CustomerLockerPriceType lockerRentPriceTypeType = null;

        // iterate over customerList send back
        Iterator itList = customerList.iterator();

        DeliveryDay deliveryDay = null;

        // Builds one CustomerIDType for each customer with a number above zero. A customer with
        // number 0 or below is skipped silently.
        while (itList.hasNext()) {

            Customer customer = (Customer) itList.next();

            // create customerType
            if (customer.getNumber() > 0) {
                // A new CustomerType is filled for each customer. Int fields become BigInteger
                // through their decimal string, so a stored -999 is sent as -999.
                CustomerType customerTypeWS = objFactoryReq.createCustomerType();

                customerTypeWS.setCustomerNumber(customer.getNumber());

                customerTypeWS.setName(customer.getName());
                customerTypeWS.setLegacyCustomerNumber(customer.getLegacyCustomerNumber());
                customerTypeWS.setLegalName(customer.getLegalName());
                customerTypeWS.setSearchName(customer.getSearchName());
                // Absent references are reported as 0L for numbers and null for codes. For
                // example, a customer without a debtor gets debtor number 0.
                customerTypeWS.setDebtorNumber((customer.getDebtor() != null ? customer.getDebtor().getNumber() : 0L));
                customerTypeWS.setDateActive(fromSQLDateToDateTimeStampResponse(customer.getDateActive()));
                // The default business unit is read without a null check, so every customer passed
                // in must have one.
                customerTypeWS.setDefaultBusinessUnit(customer.getDefaultBU().getCode());

                // For example, a customer type of 3 becomes the string "3" and then BigInteger 3,
                // and a stored -999 becomes BigInteger -999.
                customerTypeWS.setCustomerType(new BigInteger(customer.getCustomerType() + ""));

                customerTypeWS.setMailAddress(fromCustomerAddressToWsAddress(customer.getMailAddress()));

                customerTypeWS.setEmailAddress(customer.getEMail());
                // The country and language are sent as codes, or null when the reference is
                // missing.
                customerTypeWS.setCountryCode((customer.getCountry() != null ? customer.getCountry().getCode() : null));

                customerTypeWS.setPhoneNumber(customer.getPhoneNo());
                customerTypeWS.setFaxNumber(customer.getFaxNo());
                customerTypeWS.setLanguageCode((customer.getLanguage() != null ? customer.getLanguage().getCode() : null));

                //service employee
                customerTypeWS.setServiceEmployeeNumber((customer.getServiceEmployee() != null ? customer.getServiceEmployee().getEmployeeNumber() : 0L));

                // The market segment, national account, sales area and chain are each sent as a
                // code, or null.
                customerTypeWS.setMarketSegmentCode((customer.getMarketSegment() != null ? customer.getMarketSegment().getCode() : null));
                customerTypeWS.setSICCode(customer.getSicCode());
                customerTypeWS.setNationalAccountCode((customer.getNationalAccount() != null ? customer.getNationalAccount().getCode() : null));
                customerTypeWS.setSalesAreaCode((customer.getSalesArea() != null ? customer.getSalesArea().getCode() : null));
                customerTypeWS.setChainCode((customer.getChain() != null ? customer.getChain().getCode() : null));
                // The master account number and usage are sent only when a master account is
                // present. Otherwise both stay unset in the XML object.
                if (customer.getMasterAccount() != null) {
                    customerTypeWS.setMasterAccountNumber(customer.getMasterAccount().getNumber());
                    customerTypeWS.setMasterAccount(new BigInteger(customer.getUseMasterAccount() + ""));
                }

                customerTypeWS.setAssociationType(new BigInteger(customer.getAssociationType() + ""));
                customerTypeWS.setInheritMAPriceList(customer.isInheritMAPriceList());
                customerTypeWS.setRestrictOnMAProduct(customer.isRestrictOnMAProducts());
                // The currency is read without a null check, so a customer without a currency
                // throws here and aborts the whole conversion.
                customerTypeWS.setCurrencyCode(customer.getCurrency().getCode());
                customerTypeWS.setRemark(customer.getRemark());
                customerTypeWS.setCOCNumber(customer.getCocNumber());
                customerTypeWS.setPNNumber(customer.getPnNumber());
                // The ranking and acquisition code are sent as strings or null. The common
                // customer number becomes 0 when there is no common customer.
                customerTypeWS.setCustomerRanking((customer.getCustomerRanking() != null ? customer.getCustomerRanking().getRanking() : null));
                customerTypeWS.setCommonCustomerNumber((customer.getCommonCustomer() != null ? customer.getCommonCustomer().getNumber() : 0L));
                customerTypeWS.setAquisitionCode((customer.getAcquisitionCode() != null ? customer.getAcquisitionCode().getCode() : null));
                customerTypeWS.setSoilCount(customer.isSoilCount());
                customerTypeWS.setReturnLinen(new BigInteger(customer.getReturnLinen() + ""));
                customerTypeWS.setStandardQuantityDefinition(new BigInteger(customer.getStandardQtyDefinition() + ""));
                customerTypeWS.setStandardsBasedOn(new BigInteger(customer.getStandardsBasedOn() + ""));
                customerTypeWS.setCommunicationMethodCode((customer.getCommunicationMethod() != null ? customer.getCommunicationMethod().getCode() : null));
                customerTypeWS.setInternetOrdering(customer.isInternetOrdering());
                // Internet options are copied only when the options object exists. Otherwise those
                // flags stay unset.
                if (customer.getCustomerInternetOptions() != null) {
                    customerTypeWS.setOrderSalesItems(customer.getCustomerInternetOptions().isOrderSalesItems());
                    customerTypeWS.setOrderGarments(customer.getCustomerInternetOptions().isOrderGarments());
                    customerTypeWS.setGarmentsUseFunctions(customer.getCustomerInternetOptions().isGarmentsUseFunctions());
                    customerTypeWS.setMaintainStockLevels(customer.getCustomerInternetOptions().isMaintainStockLevels());
                    customerTypeWS.setMaintainStdDelLevels(customer.getCustomerInternetOptions().isMaintainStdDeliv());
                }
                customerTypeWS.setImportOccupancyHHT(customer.isImportOccupancyHHT());
                customerTypeWS.setCustomerRelated(new BigInteger(customer.getCustomerRelated() + ""));
                customerTypeWS.setInscanBasedForecast(customer.isInscanBasedForecast());
                customerTypeWS.setOrderingStockroomCode((customer.getOrderingStockRoom() != null ? customer.getOrderingStockRoom().getCode() : null));
                customerTypeWS.setVisitAddress(fromCustomerAddressToWsAddress(customer.getVisitAddress()));
                customerTypeWS.setOwnedContainer(new BigInteger(customer.getOwnedContainer() + ""));
                customerTypeWS.setCompletenessCheckContainer(customer.isCompletnessCheckContainer());
                customerTypeWS.setBulkPacking(customer.isBulkDelivery());
                customerTypeWS.setAllocationMethod(new BigInteger(customer.getAllocationMethod() + ""));
                customerTypeWS.setUseBundles(customer.isUsesBundles());
                customerTypeWS.setCorrectionShortages(customer.isCorrectShortages());
                customerTypeWS.setCorrectOverDeliveries(customer.isCorrectOverDeliveries());
                customerTypeWS.setPasserByCustomer(customer.isPasserByCustomer());
                customerTypeWS.setSignatureRequired(customer.isSignatureRequired());
                // Every scheme is sent back as a delivery entry of type "D" with deliveryOn true.
                // It carries the scheme's day ID and scheme code. The linen delivery days
                // themselves are not read here.
                if ((customer.getAllDeliverySchemes() != null) && (customer.getAllDeliverySchemes().size() > 0)) {
                    Iterator itSch = customer.getAllDeliverySchemes().iterator();
                    while (itSch.hasNext()) {
                        CustomerDeliveryScheme customerDeliveryScheme = (CustomerDeliveryScheme) itSch.next();
                        customerDeliveryType = objFactoryReq.createCustomerTypeCustomerDelivery();
                        // The day ID is turned into a BigInteger through its decimal string. For
                        // example, day 4 becomes 4.
                        customerDeliveryType.setDeliveryDay(new BigInteger(customerDeliveryScheme.getDay().getID() + ""));
                        customerDeliveryType.setDeliveryOn(true);
                        customerDeliveryType.setDeliverySchemeCode(customerDeliveryScheme.getCode());
                        customerDeliveryType.setDeliveryType("D");
                        customerTypeWS.getCustomerDelivery().add(customerDeliveryType);
                    }
                }

                customerTypeWS.setSuppressPrintDelNote(customer.isSuppressPrintDelNote());
                customerTypeWS.setDeliveryNoteLayoutCode((customer.getDeliveryNoteLayout() != null ? customer.getDeliveryNoteLayout().getCode() : null));
                customerTypeWS.setDelNoteForBulkPutUpItems(new BigInteger(customer.getDelnoteForBulkputupItems() + ""));
                customerTypeWS.setDeliveryNoteWithPrices(customer.isDeliveryNoteWithPrices());
                customerTypeWS.setConsignmentNoteLevel(new BigInteger(customer.getConsignmentNoteLevel() + ""));
                customerTypeWS.setConsigmentNoteLayoutCode((customer.getConsignmentNoteLayout() != null ? customer.getConsignmentNoteLayout().getCode() : null));
                // The invoice frequency number is 0 when there is no frequency.
                customerTypeWS.setInvoiceFrequencyNumber(customer.getInvoiceFrequency() !=null ? new BigInteger(customer.getInvoiceFrequency().getInvoiceFrequencyNumber() + "") : new BigInteger("0"));
                customerTypeWS.setRentPeriod(new BigInteger(customer.getRentPeriod() + ""));
                // Only the first cluster entry is reported. A null cluster in it gives a null
                // code.
                if ((customer.getAllCustomersPerCluster() != null) && (customer.getAllCustomersPerCluster().size() > 0)) {
                    CustomersPerCluster customersPerCluster = (CustomersPerCluster) customer.getAllCustomersPerCluster().get(0);
                    customerTypeWS.setClusterCode(customersPerCluster.getCluster() != null?customersPerCluster.getCluster().getCode(): null);
                }
                // Stored double amounts are cast to float for the XML, so a stored -999.0 is sent
                // as -999.0f.
                customerTypeWS.setMinimumInvoiceAmount((float)customer.getMinimumInvoiceAmount());
                customerTypeWS.setWeeklyMinInvAmount(customer.isWeeklyMinInvAmount());
                customerTypeWS.setInvoiceCopies(new BigInteger(customer.getInvoiceCopies() + ""));
                customerTypeWS.setMinInvAmountToBeReached((float)customer.getMinInvoiceAmountToBeReached());
                customerTypeWS.setSplitInvoicesPerActivity(customer.isSplitInvoicesPerActivity());
                customerTypeWS.setSplitInvoices(new BigInteger(customer.getSplitInvoices() + ""));
                customerTypeWS.setInvoiceLayoutCode((customer.getInvoiceLayout() != null ? customer.getInvoiceLayout().getCode() : null));
                customerTypeWS.setDirectInvDeliveries(customer.isDirectInvDeliveries());
                customerTypeWS.setDirectInvCleanWeights(customer.isDirectInvCleanWeights());
                customerTypeWS.setDirectInvSoilWeights(customer.isDirectInvSoilWeights());
                customerTypeWS.setDirectInvSalesNotes(customer.isDirectInvSalesNotes());
                customerTypeWS.setDirectInvMinimumAmount((float)customer.getDirectInvMinimumAmount());
                customerTypeWS.setTaxable(customer.isTaxable());
                customerTypeWS.setVATNumber(customer.getVatNumber());
                customerTypeWS.setSendInvoiceTo(new BigInteger(customer.getSendInvoiceTo() + ""));
                customerTypeWS.setExtraName1(customer.getExtraname1());
                customerTypeWS.setExtraName2(customer.getExtraname2());
                customerTypeWS.setInvoiceAddress(fromCustomerAddressToWsAddress(customer.getInvoiceAddress()));
                // The consolidated-invoice flag, its layout and the print and send options are
                // read from the billing info. They stay unset when the customer has none.
                if (customer.getCustomerBillingInfo() != null) {
                    customerTypeWS.setConsolidatedInvoice(customer.getCustomerBillingInfo().isConsolidatedInvoice());
                    customerTypeWS.setConsolidatedInvoiceLayoutCode(
                            customer.getCustomerBillingInfo().getConsolidatedInvoiceLayout() != null ? customer.getCustomerBillingInfo().getConsolidatedInvoiceLayout().getCode() : null);
                    customerTypeWS.setSendInvoiceBy(
                            new BigInteger(customer.getCustomerBillingInfo().getSendInvoiceBy() + ""));
                    customerTypeWS.setPrintInvoice(
                            new BigInteger(customer.getCustomerBillingInfo().getPrintInvoice() + ""));
                }
                customerTypeWS.setUseCoverPage(customer.isUseCoverPage());
                // The ILN number is sent through string concatenation, so its text form is
                // whatever that concatenation yields for the stored value.
                customerTypeWS.setILNNumber((customer.getIlnNumber() + ""));
                // The EDI method and contact details are sent only when EDI info exists. A missing
                // contact person is reported as number 0.
                if (customer.getCustomerEDIInfo() != null) {
                    customerTypeWS.setEDIMethod(new BigInteger(customer.getCustomerEDIInfo().getEdiMethod() + ""));
                    customerTypeWS.setEDIContactPersonNumber((customer.getCustomerEDIInfo().getContactPerson() != null ? Long.valueOf(customer.getCustomerEDIInfo().getContactPerson().getContactPersonNumber()) : Long.valueOf(0L)));
                    customerTypeWS.setRequisitionNumber(customer.getCustomerEDIInfo().getRequisitionNumber());
                    customerTypeWS.setAccountingString(customer.getCustomerEDIInfo().getAccountingString());
                }

                // The payment terms code is read from the billing info, or left unset when the
                // customer has none.
                if (customer.getCustomerBillingInfo() != null) {
                    customerTypeWS.setPaymentTermsCode((customer.getCustomerBillingInfo().getPaymentTerms() != null ? customer.getCustomerBillingInfo().getPaymentTerms().getCode() : null));
                }
                // The payment type is on the customer itself and is always sent.
                customerTypeWS.setPaymentType(new BigInteger(customer.getPaymentType() + ""));
                if (customer.getCustomerBillingInfo() != null) {
                    // The pay-by customer number becomes 0 when there is no pay-by customer.
                    customerTypeWS.setPayByCustomerNumber((customer.getCustomerBillingInfo().getPayByCustomer() != null ?
                            customer.getCustomerBillingInfo().getPayByCustomer().getNumber() :
                            0L));
                    customerTypeWS.setCreditSqueeze((float)customer.getCustomerBillingInfo().getCreditSqueezePerc());
                    customerTypeWS.setPayByCustomer(new BigInteger(customer.getCustomerBillingInfo().getPayByCustomerType() + ""));
                    customerTypeWS.setBankInstitutionIDCode((customer.getCustomerBillingInfo().getBankInstitution() != null ? customer.getCustomerBillingInfo().getBankInstitution().getIdCode() : null));
                    customerTypeWS.setBankAccount(customer.getCustomerBillingInfo().getBankAccount());
                    customerTypeWS.setIBANNr(customer.getCustomerBillingInfo().getIbanno());

                    customerTypeWS.setLaundryBankIDCode((customer.getCustomerBillingInfo().getLaundryBankInstitution() != null ? customer.getCustomerBillingInfo().getLaundryBankInstitution().getIdCode() : null));
                    // The credit limit is cast to int before being turned into a BigInteger, so
                    // any fraction is dropped.
                    customerTypeWS.setCreditLimit(new BigInteger(((int)(customer.getCustomerBillingInfo().getCreditLimit())) + ""));
                    customerTypeWS.setDelinquentMarkAfter(new BigInteger(customer.getCustomerBillingInfo().getDelinquentMarkAfter() + ""));
                    // The collection-responsible employee number becomes 0 when no employee is
                    // set.
                    customerTypeWS.setCollectionResponsibleEmployeeNumber((customer.getCustomerBillingInfo().getCollectionResponsible() != null ? customer.getCustomerBillingInfo().getCollectionResponsible().getEmployeeNumber() : 0L));
                    customerTypeWS.setFinanceChargePutOn(new BigInteger(customer.getCustomerBillingInfo().getFinanceChargePutOn() + ""));
                    customerTypeWS.setFinanceChargeDays(new BigInteger(customer.getCustomerBillingInfo().getFinanceChargeDays() + ""));
                    customerTypeWS.setStatementCopies(new BigInteger(customer.getCustomerBillingInfo().getStatementCopies() + ""));
                    customerTypeWS.setAttachInvoiceCopies((customer.getCustomerBillingInfo() != null ? customer.getCustomerBillingInfo().isAttachInvoiceCopies() : false));
                    customerTypeWS.setSendStatement(new BigInteger(customer.getCustomerBillingInfo().getSendStatement() + ""));
                    // The statement layout is sent as a code, or null.
                    customerTypeWS.setStatementLayoutCode((customer.getCustomerBillingInfo().getStatementLayout() != null ? customer.getCustomerBillingInfo().getStatementLayout().getCode() : null));
                    customerTypeWS.setStatementFrequencyNumber(customer.getInvoiceFrequency() != null ? new BigInteger(customer.getInvoiceFrequency().getInvoiceFrequencyNumber() + "") : null);
                    customerTypeWS.setConsolidatedReportInv(customer.getCustomerBillingInfo().isConsolidatedReportInv());
                    customerTypeWS.setStatementPerCustomer(customer.getCustomerBillingInfo().isStatementPerCustomer());
                }
                // The state and the county and city tax authorities are reported as code or name,
                // or null when the reference is missing.
                customerTypeWS.setStateCode((customer.getStates() != null ? customer.getStates().getCode() : null));
                customerTypeWS.setCountyTaxAuthorityName((customer.getCountyTaxAuthority() != null ? customer.getCountyTaxAuthority().getName() : null));
                customerTypeWS.setCityTaxAuthorityName((customer.getCityTaxAuthority() != null ? customer.getCityTaxAuthority().getName() : null));
                customerTypeWS.setTaxExemptCode(customer.getTaxExemptCode());
                // Each garment delivery day sets the matching weekday flag to true. Flags for days
                // not in the list stay unset, and an ID not covered by the switch is ignored.
                if ((customer.getGarmentDeliveryDays() != null) && (customer.getGarmentDeliveryDays().size() > 0)) {
                    Iterator itDay = customer.getGarmentDeliveryDays().iterator();
                    while (itDay.hasNext()) {
                        deliveryDay = (DeliveryDay) itDay.next();
                        // day IDs run from 1 (Monday) to 7 (Sunday)
                        switch ((int)deliveryDay.getID()) {
                            case 1:
                                customerTypeWS.setGarmentsDeliveryMonday(true);
                                break;
                            case 2:
                                customerTypeWS.setGarmentsDeliveryTuesday(true);
                                break;
                            case 3:
                                customerTypeWS.setGarmentsDeliveryWedneday(true);
                                break;
                            case 4:
                                customerTypeWS.setGarmentsDeliveryThursday(true);
                                break;
                            case 5:
                                customerTypeWS.setGarmentsDeliveryFriday(true);
                                break;
                            case 6:
                                customerTypeWS.setGarmentsDeliverySaturday(true);
                                break;
                            case 7:
                                customerTypeWS.setGarmentsDeliverySunday(true);
                                break;
                            default:
                                break;
                        }

                    }
                }
                // The service team is sent as a code, or null.
                customerTypeWS.setServiceTeamCode((customer.getServiceTeam() != null ? customer.getServiceTeam().getCode() : null));
                // Return garments, outscan sort and scans on the delivery note are always sent, as
                // BigInteger.
                customerTypeWS.setReturnGarmentsOn(new BigInteger(customer.getReturnGarments() + ""));
                customerTypeWS.setOutscanSort(new BigInteger(customer.getOutScanSort() + ""));
                customerTypeWS.setScansOnDeliveryNote(new BigInteger(customer.getScansOnDeliveryNote() + ""));
                customerTypeWS.setSuppressPrintDelNoteBatch(customer.isSuppressPrintDelNoteBatch());
                customerTypeWS.setLockerManagement(customer.isLockerManagement());
                // Use-locker-obligated is taken from the CustomerLockerManagement object, not from
                // a customer-level flag, and is sent only when that object exists.
                if (customer.getCustomerLockerManagement() != null)
                    customerTypeWS.setUseLockerObligated(customer.getCustomerLockerManagement().isUseLockerObligated());
                customerTypeWS.setUsesGarmentDispenser(customer.isUsesGarmentDispenser());
                customerTypeWS.setCodeGarmentsUniquely(customer.isCodeGarmentsUniquely());
                customerTypeWS.setCOGAllowedOnlyPLPC(customer.isCOGAllowedOnlyPLPC());
                customerTypeWS.setSwingSuitDelivery(customer.isSwingSuitDelivery());
                customerTypeWS.setAllowAutomaticSales(customer.isAllowAutomaticSales());
                customerTypeWS.setSeasonAutoFlagAllowed(customer.isSeasonAutoflagAllowed());
                customerTypeWS.setDepositStockAllowed(customer.isDepositStockAllowed());
                // The garment marking is sent as stored.
                customerTypeWS.setCustomerMarkingGarment(customer.getMarkingGarment());
                customerTypeWS.setCodeLabelLayoutCode((customer.getCodeLabelLayout() != null ? customer.getCodeLabelLayout().getCode() : null));
                customerTypeWS.setNameLabelLayoutCode((customer.getNameLabelLayout() != null ? customer.getNameLabelLayout().getCode() : null));
                // Days special grade, a short, goes through the same string-to-BigInteger step.
                // For example, -999 becomes -999.
                customerTypeWS.setDaysSpecialGrade(new BigInteger(customer.getDaysSpecialGrade() + ""));
                customerTypeWS.setFirstDayGradeCode((customer.getFirstDaysGrade() != null ? customer.getFirstDaysGrade().getCode() : null));
                customerTypeWS.setFirstIssueGradeCode((customer.getFirstIssueGrade() != null ? customer.getFirstIssueGrade().getCode() : null));
                customerTypeWS.setQualityGradeCode((customer.getQualityGrade() != null ? customer.getQualityGrade().getCode() : null));
                customerTypeWS.setGarmentRentSpecification(new BigInteger(customer.getGarmentRentSpecification() + ""));
                customerTypeWS.setInsurance(new BigInteger(customer.getGarmentInsurance() + ""));
                customerTypeWS.setInsurancePriceType(new BigInteger(customer.getInsurancePriceType() + ""));
                // Only the first insurance price is reported. The restocking fee and stock charge
                // below likewise report only their first entry.
                if ((customer.getAllInsurancePrices() != null) && (customer.getAllInsurancePrices().size() > 0)) {
                    customerTypeWS.setInsurancePrice((float)customer.getAllInsurancePrices().get(0).getPrice());
                }
                customerTypeWS.setChargeRestockingFee(customer.isChargeRestockingFee());
                if ((customer.getAllRestockingFeePrices() != null) && (customer.getAllRestockingFeePrices().size() > 0)) {
                    CustomerRestockingFeePrice price = customer.getAllRestockingFeePrices()
                            .get(0);
                    customerTypeWS.setRestockingFeePrice((float)price.getPrice());
                }
                customerTypeWS.setChargeStockCharge(customer.isChargeStockCharge());
                if ((customer.getAllStockChargePrices() != null) && (customer.getAllStockChargePrices().size() > 0))
                    customerTypeWS.setStockChargePrice((float)customer.getAllStockChargePrices().get(0).getPrice());
                // Every prep charge is reported, each with its price cast to float, its start date
                // as a DateTimeStamp with zero time, and its reason code or null.
                if ((customer.getAllPrepChargePrices() != null) && (customer.getAllPrepChargePrices().size() > 0)) {
                    Iterator itPrepCharge = customer.getAllPrepChargePrices().iterator();
                    while (itPrepCharge.hasNext()) {
                        CustomerPrepCharge prepCharge = (CustomerPrepCharge) itPrepCharge.next();
                        prepChargePriceTypeType = objFactoryReq.createCustomerTypePrepChargePriceType();
                        prepChargePriceTypeType.setPrepChargePrice((float)prepCharge.getPrice());
                        prepChargePriceTypeType.setPrepChargePriceDate(fromSQLDateToDateTimeStampResponse(prepCharge.getStartDate()));
                        prepChargePriceTypeType.setPrepChargeReasonCode((prepCharge.getReasonCode() != null ? prepCharge.getReasonCode().getCode() : null));
                        customerTypeWS.getPrepChargePriceType().add(prepChargePriceTypeType);
                    }
                }
                // Charge repairs and charge repairs COG are always sent, as BigInteger.
                customerTypeWS.setChargeRepairs(new BigInteger(customer.getChargeRepairs() + ""));
                customerTypeWS.setChargeRepairsCOG(new BigInteger(customer.getChargeRepairCog() + ""));
                customerTypeWS.setChargeResidualValue(customer.isChargeResidualValue());
                customerTypeWS.setChargeLossCharge(customer.isChargeLossCharge());
                customerTypeWS.setChargeWashFirstIssue(customer.isChargeWashFirstIssue());
                customerTypeWS.setChargePrepCharge(customer.isChargePreCharge());
                customerTypeWS.setFlatRatedTypeCharge(customer.isFlatRatedTypeCharge());
                // Days without prep charge and the emblem specification are always sent, as
                // BigInteger.
                customerTypeWS.setDaysNoPrepCharge(new BigInteger(customer.getDaysNoPrepCharge() + ""));
                customerTypeWS.setEmblemSpecification(new BigInteger(customer.getEmblemSpecification() + ""));
                // Every label price is reported with its price, start date and label type. The
                // separate code-label and name-label lists are not read.
                if ((customer.getAllCustomerLabelLayoutPrices() != null) && (customer.getAllCustomerLabelLayoutPrices().size() > 0)) {
                    Iterator itLabelLayoutPrice = customer.getAllCustomerLabelLayoutPrices().iterator();
                    while (itLabelLayoutPrice.hasNext()) {
                        CustomerLabelLayoutPrice customerLabelLayoutPrice = (CustomerLabelLayoutPrice) itLabelLayoutPrice.next();
                        customerLabelPriceTypeType = objFactoryReq.createCustomerTypeCustomerLabelPriceType();
                        customerLabelPriceTypeType.setCustomerLabelPrice((float)customerLabelLayoutPrice.getPrice());
                        customerLabelPriceTypeType.setCustomerLabelPriceDate(fromSQLDateToDateTimeStampResponse(customerLabelLayoutPrice.getStartDate()));
                        customerLabelPriceTypeType.setCustomerLabelType(new BigInteger(customerLabelLayoutPrice.getLabelType() + ""));
                        customerTypeWS.getCustomerLabelPriceType().add(customerLabelPriceTypeType);
                    }
                }
                // Locker details are sent only when locker management exists. Rent prices, when
                // present, fill the locker price list.
                if (customer.getCustomerLockerManagement() != null) {
                    customerTypeWS.setLockerChargeRent(new BigInteger(customer.getCustomerLockerManagement().getChargeRent() + ""));
                    if ((customer.getCustomerLockerManagement().getAllRentPrices() != null) && (customer.getCustomerLockerManagement().getAllRentPrices().size() > 0)) {
                        Iterator itRentPrice = customer.getCustomerLockerManagement().getAllRentPrices().iterator();
                        while (itRentPrice.hasNext()) {
                            CustomerLockerPrice customerLockerPrice = (CustomerLockerPrice) itRentPrice.next();
                            lockerRentPriceTypeType = objFactoryReq.createCustomerTypeCustomerLockerPriceType();
                            lockerRentPriceTypeType.setLockerRentPrice((float)customerLockerPrice.getPrice());
                            lockerRentPriceTypeType.setLockerRentPriceDate(fromSQLDateToDateTimeStampResponse(customerLockerPrice.getStartDate()));
                            lockerRentPriceTypeType.setLockerRentPriceType(new BigInteger(customerLockerPrice.getPricetype() + ""));
                            customerTypeWS.getCustomerLockerPriceType().add(lockerRentPriceTypeType);
                        }
                    }
                    else
                    {
                        // Service prices are sent only when there are no rent prices. Both kinds
                        // go into the same locker price list, each with its price type.
                        if ((customer.getCustomerLockerManagement().getAllServicePrices() != null) && (customer.getCustomerLockerManagement().getAllServicePrices().size() > 0)) {
                            Iterator itServicePrice = customer.getCustomerLockerManagement().getAllServicePrices().iterator();
                            while (itServicePrice.hasNext()) {
                                CustomerLockerPrice customerLockerPrice = (CustomerLockerPrice) itServicePrice.next();
                                lockerRentPriceTypeType = objFactoryReq.createCustomerTypeCustomerLockerPriceType();
                                lockerRentPriceTypeType.setLockerRentPrice((float)customerLockerPrice.getPrice());
                                lockerRentPriceTypeType.setLockerRentPriceDate(fromSQLDateToDateTimeStampResponse(customerLockerPrice.getStartDate()));
                                lockerRentPriceTypeType.setLockerRentPriceType(new BigInteger(customerLockerPrice.getPricetype() + ""));
                                customerTypeWS.getCustomerLockerPriceType().add(lockerRentPriceTypeType);
                            }
                        }
                        
                    }
                    
                    // The fixed number bank and charge service are sent whenever locker management
                    // exists.
                    customerTypeWS.setLockerFixedNumberBank(new BigInteger(customer.getCustomerLockerManagement().getFixedNumberBank() + ""));
                    customerTypeWS.setLockerChargeService(new BigInteger(customer.getCustomerLockerManagement().getChargeService() + ""));
                }
                // The price concern code and the invoice coupling code are copied as given.
                customerTypeWS.setPriceConcernCode(customer.getPriceConcernCode());
                customerTypeWS.setInvoiceCouplingCode(customer.getInvoiceCouplingCode());

                // Each CustomerType is wrapped with the customer's persistent ID, so the caller
                // receives both the ID and the full settings.
                CustomerIDType customerIDType = objFactory.createCustomerIDType();
                customerIDType.setCustomer(customerTypeWS);
                customerIDType.setCustomerID(customer.getID());

                // add to list
                custResponse.getCustomerID().add(customerIDType);
                
            }
        } // end while

        // convert object to XML
        String convertedToXML = convertObjectToXML(jaxbContext, custResponse);
        return convertedToXML;
    }

    /**
     * This method converts persistent objects to webservice response XML object It must be with only Customer ID (no settings) 
     * 
     * @param customerList
     *              list of persistent objects
     * @return the response as XML string
     * @throws JAXBException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String convertCustomerMinimalToXML(ArrayList customerList) throws JAXBException, FileNotFoundException, IOException {
        // Get package from which the webservice objects were provided by
        // JAXB.
        String jaxbContext = CustomerResponse.class.getPackage().getName();

        // Get Object Factory
        ObjectFactory objFactory = new ObjectFactory();

        // create customerResponse;
        CustomerResponse custResponse = objFactory.createCustomerResponse();
        //iterate over customerList send back
        Iterator itList = customerList.iterator();
        // Builds a response that holds only customer IDs, with no settings. As in the full
        // conversion, customers with a number of 0 or below are left out.
        while (itList.hasNext()) {

            Customer customer = (Customer) itList.next();

            // create customerType
            if (customer.getNumber() > 0) {
                // The entry carries only the ID. Its customer element stays unset.
                CustomerIDType customerIDType = objFactory.createCustomerIDType();
                customerIDType.setCustomerID(customer.getID());
                // add to list
                custResponse.getCustomerID().add(customerIDType);
            }
        } // end while

        // convert object to XML
        String convertedToXML = convertObjectToXML(jaxbContext, custResponse);
        // An empty input list yields a response with no customer IDs.
        return convertedToXML;
    }

    /*
     * Builds a response holding a single customer ID of -1.
     */
    public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException {
        // Always produces a response with exactly one CustomerIDType, whose ID is -1 and whose
        // customer element is empty. It uses the same binding package as the other response
        // builders.
        String jaxbContext = CustomerResponse.class.getPackage().getName();
        ObjectFactory objFactory = new ObjectFactory();
        CustomerResponse custResponse = objFactory.createCustomerResponse();
        CustomerIDType custIDType = objFactory.createCustomerIDType();
        custIDType.setCustomerID(-1L);
        custResponse.getCustomerID().add(custIDType);
        // convert object to XML
        String convertedToXML = convertObjectToXML(jaxbContext, custResponse);
        return convertedToXML;
    }

    /**
     * Returns true if string is neither null nor empty
     * @param obj
     * @return boolean
     */
    private boolean isNotNullField(String obj) {
        // Returns true only for a non-null, non-empty string. For example, null and "" give false,
        // while " " gives true, because whitespace is not trimmed.
        if ((obj != null) && !obj.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts dateTimeStamp to SQL Date
     * 
     * @param date dateTimeStamp to convert
     * @return Date
     */
    private Date fromDateTimeStampRequestToSQLDate(DateTimeStamp date) {
        // Converts a request DateTimeStamp to a java.sql.Date through ABSUtil.getTimestamp. A null
        // input gives null.
        if (date == null) {
            return null;
        }
        // Missing time parts are set to 0 on the DateTimeStamp passed in, so the caller's object
        // is changed. The null checks in the call below then always find values.
        if (date.getMilliseconds()==null) date.setMilliseconds(new BigInteger("0"));
        if (date.getSeconds()==null) date.setSeconds(new BigInteger("0"));
        if (date.getMinutes()==null) date.setMinutes(new BigInteger("0"));
        if (date.getHours()==null) date.setHours(new BigInteger("0"));

        // Year, month and day are unboxed without null checks. A stamp missing any of them throws
        // a NullPointerException.
        Timestamp tsDA = ABSUtil.getTimestamp(date.getYear().intValue(),date.getMonth().intValue(),date.getDay().intValue(),
                date.getHours()==null?0:date.getHours().intValue(),
                date.getMinutes()==null?0:date.getMinutes().intValue(),
                date.getSeconds()==null?0:date.getSeconds().intValue(),
                date.getMilliseconds()==null?0:date.getMilliseconds().intValue());
        // The result keeps the full millisecond value of the timestamp, time of day included.
        return new java.sql.Date(tsDA.getTime());

    }
    /**
     * Converts SQL date to dateTimeStamp
     * 
     * @param date to convert
     * @return DateTimeStamp
     */
    private static DateTimeStamp fromSQLDateToDateTimeStampResponse(java.sql.Date date) {
        // Converts a java.sql.Date to a DateTimeStamp carrying only the calendar date. A null
        // input gives null.
        try {
            if (date == null) {
                return null;
            }
            obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
            DateTimeStamp dateTime = objFactoryTypes.createDateTimeStamp();
            // The time parts are always zero, so any time of day held in the date is dropped.
            dateTime.setMilliseconds(new BigInteger("0"));
            dateTime.setMinutes(new BigInteger("0"));
            dateTime.setSeconds(new BigInteger("0"));
            dateTime.setHours(new BigInteger("0"));
            // Day, month and year come from the ABSUtil helpers and are turned into BigInteger
            // through their decimal string.
            dateTime.setDay(new BigInteger(ABSUtil.getDayOfMonth(date) + ""));
            dateTime.setMonth(new BigInteger(ABSUtil.getMonthNumber(date) + ""));
            dateTime.setYear(new BigInteger(ABSUtil.getYearNumber(date) + ""));
            return dateTime;
        } catch (Exception ex) {
            // Any failure is logged, and null is returned, so the caller gets an unset date rather
            // than an exception.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return null;
        }
    }

    /**
     * Converts a webservice address object to a persistent address object.
     * 
     * @param wsAddress webservice address to convert
     * @return Address
     */
    private Address fromWsAddressToCustomerAddress(AddressType wsAddress) {
        // Copies a request address field by field into a new Address. A null input gives null,
        // which the mapping stores as a null mail, visit or invoice address.
        if (wsAddress == null) {
            return null;
        }
        Address address = new Address();
        address.setCity(wsAddress.getCity());

        address.setCounty(wsAddress.getCounty());
        address.setState(wsAddress.getState());
        address.setStreet(wsAddress.getStreet());
        address.setStreet2(wsAddress.getStreet2());
        // A missing zip code becomes an empty string. The other address fields keep null.
        address.setZipCode(wsAddress.getZipcode()!=null?wsAddress.getZipcode():"");
        return address;
    }

    /**
     * Converts a persistent address object to a webservice address object.
     * 
     * @param address
     * @return AddressType
     */
	private static AddressType fromCustomerAddressToWsAddress(Address address) {
		// Builds a new AddressType from an Address with the generic-types factory. A null address
		// gives null.
		if (address == null) {
			return null;
		}

		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactory = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();

		AddressType wsAddress = objFactory.createAddressType();
		wsAddress.setCity(address.getCity());
		wsAddress.setCounty(address.getCounty());
		wsAddress.setState(address.getState());
		wsAddress.setStreet(address.getStreet());
		wsAddress.setStreet2(address.getStreet2());
		// A null zip code is sent as an empty string, matching the request-side rule.
		wsAddress.setZipcode(address.getZipCode()!=null?address.getZipCode():"");
		return wsAddress;
	}

    /**
     * This method converts a webservice delivery entry to a persistent delivery day.
     * 
     * @param customerDeliveryType
     * @return DeliveryDay, or null if no delivery day is given
     */
    private DeliveryDay convertWSDeliveryDayToPersistentObject(CustomerType.CustomerDelivery customerDeliveryType) {
        // Returns null when the entry has no delivery day.
        if (customerDeliveryType.getDeliveryDay() == null) {
            return null;
        }

        // Wraps the day number, as a long, in a Day and then a DeliveryDay.
        Day day = new Day(customerDeliveryType.getDeliveryDay().longValue());
        DeliveryDay deliveryDay = new DeliveryDay(day);

        // Only the first character of a non-empty delivery type is kept. For example, "D" and
        // "Delivery" both give 'D'.
        if (isNotNullField(customerDeliveryType.getDeliveryType())) {
            deliveryDay.setDeliveryType(customerDeliveryType.getDeliveryType().charAt(0));
        }

        // set for deleting if deliveryOn = false
        if (!customerDeliveryType.isDeliveryOn())
            deliveryDay.setDbFlag('X');

        // The day is flagged 'X' when deliveryOn is false, and otherwise keeps whatever flag
        // DeliveryDay starts with.
        return deliveryDay;
    }
    /**
     * This method converts a webservice delivery entry to a persistent delivery scheme.
     * 
     * @param customerDeliveryType
     * @return CustomerDeliveryScheme
     */
    private CustomerDeliveryScheme convertWSDeliverySchemeToPersistentObject(CustomerType.CustomerDelivery customerDeliveryType) {
        // The delivery day is read without a null check. An entry without a day throws here, which
        // drops the whole customer in the mapping loop.
        Day day = new Day(customerDeliveryType.getDeliveryDay().longValue());
        CustomerDeliveryScheme customerDeliveryScheme = new CustomerDeliveryScheme();
        customerDeliveryScheme.setCode(customerDeliveryType.getDeliverySchemeCode());
        customerDeliveryScheme.setDay(day);
        // The returned scheme has only its code and day set. The caller then flags it 'I'.
        return customerDeliveryScheme;
    }
    
}
