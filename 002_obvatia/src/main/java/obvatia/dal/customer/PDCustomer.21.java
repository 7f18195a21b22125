package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer>
        implements IPDCustomer {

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

}
