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

}
