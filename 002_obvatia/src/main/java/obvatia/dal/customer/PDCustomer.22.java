package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Loads customers for invoicing and finds the earliest cut-off date among the customers a run
 * would invoice.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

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
}
