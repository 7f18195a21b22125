package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Repository that reads accounts-receivable transactions for the apply-cash screen. Each row is
 * mapped by column position, so the SELECT list and the reading loop must stay in the same order.
 */
@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

    /**
     * Returns the open debit transactions a customer can settle with cash. These are rows where
     * the customer is the bill-to or the pay-by, sorted by transaction date. The result is null if
     * an exception is raised before the list is created.
     */
    @Override
    public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria pSelectionCriteria) throws ServerArchipelException {
        // The connection comes from the surrounding Transaction and is not closed here. Only the
        // result set and statement are released in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Reset for every row from that row's currency, so amounts in different currencies each
        // use their own precision.
        int noOfDecimals = 0;
        // A value of -1 stays in place when no custToApply condition is given. All customer
        // placeholders are then bound to -1.
        long cust_ID = -1;
        // Values of zero or below leave out the extra invoice-header filter and its placeholders
        // entirely.
        long invoiceHeaderID = -1;

        try {
            // get customer ID
            if (pSelectionCriteria != null) {
                // The condition value must be a Long. Any other type throws ClassCastException,
                // which the catch block below handles.
                SelectionCriteria.ConditionObject co = pSelectionCriteria.getConditionForField("custToApply");
                if (co != null) {
                    cust_ID = (Long) co.value;
                    // The condition is removed from the caller's criteria object, so the caller
                    // sees it gone after this call.
                    pSelectionCriteria.removeCondition(co);
                }
            }

            if (pSelectionCriteria != null) {
                // Unlike custToApply, this condition is read but left in the criteria.
                SelectionCriteria.ConditionObject co = pSelectionCriteria.getConditionForField("creditCardPortalInvHeaderID");
                if (co != null) {
                    // Any positive value adds one "A.INVOICEHEADER_ID = ?" filter to each of the
                    // four UNION branches. That makes 4 extra placeholders.
                    invoiceHeaderID = (Long) co.value;
                }
            }

            // Four branches are joined with UNION. Part 1 selects invoice-linked rows where the
            // customer is pay-by, and part 1.1 selects invoice-linked rows where the customer is
            // bill-to. Parts 2 and 3 select rows without an invoice header. UNION drops identical
            // rows, so a transaction matched by both part 1 and part 1.1 appears once. Every
            // branch must list the same columns in the same order, because the loop below reads
            // them by index. The language ID is concatenated into the text rather than bound, so
            // it adds no placeholder. In INVOICEINEARLPPAYMENTTERM, -1 means the transaction has
            // no statement line. Otherwise the value is the lowest statement line ID whose invoice
            // is older than the discount days, or NULL if there is none. All branches keep only
            // open debit rows that are their own parent or have no parent, and they exclude type
            // number 2.
            String sqlStatement = new StringBuilder(" SELECT *\n"
                    + "  FROM (\n"
                    + "        -- PART 1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n"
                    + "        SELECT /*+INDEX(A XIE4ARTRANSACTION)*/\n"
                    + "         A.ARTRANSACTION_ID,\n"
                    + "          A.ARTRANSACTIONDATE,\n"
                    + "          A.DEBITCREDIT,\n"
                    + "          A.CURRENCY_ID,\n"
                    + "          (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "             FROM CURRENCY\n"
                    + "            WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "          A.AMOUNT,\n"
                    + "          A.INVOICENUMBER,\n"
                    + "          A.TOTALAPPLIEDAMOUNT,\n"
                    + "          A.ISOPEN_YN,\n"
                    + "          A.ARTRANSACTIONTYPE_ID,\n"
                    + "          ART.TYPENUMBER,\n"
                    + "          (SELECT DESCRIPTION\n"
                    + "             FROM ARTRANSACTIONTYPE_DESC\n"
                    + "            WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                  A.ARTRANSACTIONTYPE_ID\n"
                    + "              AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "          DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "          DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "          DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "          A.ROUTE_ID,\n"
                    + "          (SELECT ROUTE.ROUTENUMBER\n"
                    + "             FROM ROUTE\n"
                    + "            WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "          BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "          BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "          BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "          A.INVOICEHEADER_ID,\n"
                    + "          IHEXTR.PAYMENTDISCOUNT,\n"
                    + "          IHEXTR.DISCOUNTDAYS,\n"
                    + "          IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n"
                    + "          (SELECT PB.CUSTOMERNUMBER\n"
                    + "             FROM CUSTOMER_LINK PB\n"
                    + "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n"
                    + "          (SELECT PB.NAME\n"
                    + "             FROM CUSTOMER_LINK PB\n"
                    + "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n"
                    + "          A.PROCESSBUSINESSUNIT_ID,\n"
                    + "          (SELECT PL.CODE FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "          (SELECT PL.NAME FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "          A.BUSINESSUNIT_ID,\n"
                    + "          (CASE\n"
                    + "            WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                    FROM STATEMENTLINE S\n"
                    + "                   WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "             (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "               WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                 AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                 AND GETDATEDIFF(SYSDATE,\n"
                    + "                                 (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                    FROM INVOICEHEADER I\n"
                    + "                                   WHERE I.INVOICEHEADER_ID = S.INVOICEHEADER_ID)) >\n"
                    + "                     IHEI.DISCOUNTDAYS)\n"
                    + "            ELSE\n"
                    + "             -1\n"
                    + "          END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "          A.ORIGINALTRANSACTION_ID,\n"
                    + "          A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND IHEXTR.PAYBYCUSTOMER_LINK_ID = ? -- SELECT INVOICES OF THAT HAVE THIS CUSTOMER AS PAY BY\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n"
                    + "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2\n"
                    + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "")
                    + "        UNION\n"
                    + "        -- PART 1.1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n"
                    + "        SELECT A.ARTRANSACTION_ID,\n"
                    + "               A.ARTRANSACTIONDATE,\n"
                    + "               A.DEBITCREDIT,\n"
                    + "               A.CURRENCY_ID,\n"
                    + "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "                  FROM CURRENCY\n"
                    + "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "               A.AMOUNT,\n"
                    + "               A.INVOICENUMBER,\n"
                    + "               A.TOTALAPPLIEDAMOUNT,\n"
                    + "               A.ISOPEN_YN,\n"
                    + "               A.ARTRANSACTIONTYPE_ID,\n"
                    + "               ART.TYPENUMBER,\n"
                    + "               (SELECT DESCRIPTION\n"
                    + "                  FROM ARTRANSACTIONTYPE_DESC\n"
                    + "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                       A.ARTRANSACTIONTYPE_ID\n"
                    + "                   AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "               A.ROUTE_ID,\n"
                    + "               (SELECT ROUTE.ROUTENUMBER\n"
                    + "                  FROM ROUTE\n"
                    + "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "               A.INVOICEHEADER_ID,\n"
                    + "               IHEXTR.PAYMENTDISCOUNT,\n"
                    + "               IHEXTR.DISCOUNTDAYS,\n"
                    + "               IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n"
                    + "               (SELECT PB.CUSTOMERNUMBER\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n"
                    + "               (SELECT PB.NAME\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n"
                    + "               A.PROCESSBUSINESSUNIT_ID,\n"
                    + "               (SELECT PL.CODE\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "               (SELECT PL.NAME\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "               A.BUSINESSUNIT_ID,\n"
                    + "               (CASE\n"
                    + "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                         FROM STATEMENTLINE S\n"
                    + "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "                  (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                      AND GETDATEDIFF(SYSDATE,\n"
                    + "                                      (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                         FROM INVOICEHEADER I\n"
                    + "                                        WHERE I.INVOICEHEADER_ID =\n"
                    + "                                              S.INVOICEHEADER_ID)) >\n"
                    + "                          IHEI.DISCOUNTDAYS)\n"
                    + "                 ELSE\n"
                    + "                  -1\n"
                    + "               END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "               A.ORIGINALTRANSACTION_ID,\n"
                    + "               A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND BCL.CUSTOMER_ID = ?            -- SELECT INVOICES OF THIS BILL TO CUSTOMER OR\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n"
                    + "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2\n"
                    + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "")
                    + "        UNION\n"
                    + "        -- PART 2 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS NOT A BILL TO\n"
                    + "        SELECT A.ARTRANSACTION_ID,\n"
                    + "               A.ARTRANSACTIONDATE,\n"
                    + "               A.DEBITCREDIT,\n"
                    + "               A.CURRENCY_ID,\n"
                    + "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "                  FROM CURRENCY\n"
                    + "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "               A.AMOUNT,\n"
                    + "               A.INVOICENUMBER,\n"
                    + "               A.TOTALAPPLIEDAMOUNT,\n"
                    + "               A.ISOPEN_YN,\n"
                    + "               A.ARTRANSACTIONTYPE_ID,\n"
                    + "               ART.TYPENUMBER,\n"
                    + "               (SELECT DESCRIPTION\n"
                    + "                  FROM ARTRANSACTIONTYPE_DESC\n"
                    + "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                       A.ARTRANSACTIONTYPE_ID\n"
                    + "                   AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "               A.ROUTE_ID,\n"
                    + "               (SELECT ROUTE.ROUTENUMBER\n"
                    + "                  FROM ROUTE\n"
                    + "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "               A.INVOICEHEADER_ID,\n"
                    + "               0 PAYMENTDISCOUNT,\n"
                    + "               0 DISCOUNTDAYS,\n"
                    + "               NULL PAYBY_CUSTOMER_ID,\n"
                    + "               NULL PAYBY_CUSTOMERNUMBER,\n"
                    + "               NULL PAYBY_NAME,\n"
                    + "               A.PROCESSBUSINESSUNIT_ID,\n"
                    + "               (SELECT PL.CODE\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "               (SELECT PL.NAME\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "               A.BUSINESSUNIT_ID,\n"
                    + "               (CASE\n"
                    + "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                         FROM STATEMENTLINE S\n"
                    + "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "                  (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                      AND GETDATEDIFF(SYSDATE,\n"
                    + "                                      (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                         FROM INVOICEHEADER I\n"
                    + "                                        WHERE I.INVOICEHEADER_ID =\n"
                    + "                                              S.INVOICEHEADER_ID)) >\n"
                    + "                          IHEI.DISCOUNTDAYS)\n"
                    + "                 ELSE\n"
                    + "                  -1\n"
                    + "               END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "               A.ORIGINALTRANSACTION_ID,\n"
                    + "               A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n"
                    + "         CUSTOMER BC,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND BCL.CUSTOMER_ID = ? -- SELECT FROM THIS BILL TO CUSTOMER\n"
                    + "           AND BC.CUSTOMER_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND BC.DEBTOR_ID <> BC.CUSTOMER_ID -- NOT A BILL TO\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2\n"
                    + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "")
                    + "        UNION\n"
                    + "        -- PART 3 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER,  CUSTOMER IS A BILL TO\n"
                    + "        SELECT A.ARTRANSACTION_ID,\n"
                    + "               A.ARTRANSACTIONDATE,\n"
                    + "               A.DEBITCREDIT,\n"
                    + "               A.CURRENCY_ID,\n"
                    + "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "                  FROM CURRENCY\n"
                    + "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "               A.AMOUNT,\n"
                    + "               A.INVOICENUMBER,\n"
                    + "               A.TOTALAPPLIEDAMOUNT,\n"
                    + "               A.ISOPEN_YN,\n"
                    + "               A.ARTRANSACTIONTYPE_ID,\n"
                    + "               ART.TYPENUMBER,\n"
                    + "               (SELECT DESCRIPTION\n"
                    + "                  FROM ARTRANSACTIONTYPE_DESC\n"
                    + "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                       A.ARTRANSACTIONTYPE_ID\n"
                    + "                   AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "               A.ROUTE_ID,\n"
                    + "               (SELECT ROUTE.ROUTENUMBER\n"
                    + "                  FROM ROUTE\n"
                    + "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "               A.INVOICEHEADER_ID,\n"
                    + "               0 PAYMENTDISCOUNT,\n"
                    + "               0 DISCOUNTDAYS,\n"
                    + "               CBI.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n"
                    + "               (SELECT PB.CUSTOMERNUMBER\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n"
                    + "               (SELECT PB.NAME\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n"
                    + "               A.PROCESSBUSINESSUNIT_ID,\n"
                    + "               (SELECT PL.CODE\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "               (SELECT PL.NAME\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "               A.BUSINESSUNIT_ID,\n"
                    + "               (CASE\n"
                    + "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                         FROM STATEMENTLINE S\n"
                    + "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "                  (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                      AND GETDATEDIFF(SYSDATE,\n"
                    + "                                      (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                         FROM INVOICEHEADER I\n"
                    + "                                        WHERE I.INVOICEHEADER_ID =\n"
                    + "                                              S.INVOICEHEADER_ID)) >\n"
                    + "                          IHEI.DISCOUNTDAYS)\n"
                    + "                 ELSE\n"
                    + "                  -1\n"
                    + "               END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "               A.ORIGINALTRANSACTION_ID,\n"
                    + "               A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID,\n"
                    + "         CUSTOMERBILLINGINFO CBI, CUSTOMER_LINK BCL,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND A.BILLTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID -- INNER JOIN WITH CUSTOMER BILLING INFO\n"
                    + "           AND (BCL.CUSTOMER_ID = ? OR -- SELECT FROM THIS BILL TO CUSTOMER\n"
                    + "               CBI.PAYBYCUSTOMER_LINK_ID = ?) -- SELECT ROWS FOR PAY BY\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2 " + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "") + ") X\n"
                    + " ORDER BY X.ARTRANSACTIONDATE\n").toString();
            // The placeholder count is 5 without an invoice header filter and 9 with one. Part 3
            // uses two customer placeholders, and each branch adds one header placeholder when the
            // filter is on.
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the textual order of the "?" marks, one branch at a time.
            // Reordering the branches in the SQL requires reordering these calls too.
            int idx = 1;

            // PART 1 TRANSACTIONS WITH LINK TO INVOICEHEADER
            stmt.setLong(idx++, cust_ID);
            // This must use the same test as the SQL builder. Otherwise the number of bound values
            // would not match the placeholders.
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            // PART 1.1 TRANSACTIONS WITH LINK TO INVOICEHEADER
            stmt.setLong(idx++, cust_ID);
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }

            // PART 2 WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS NOT A BILL TO
            stmt.setLong(idx++, cust_ID);
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }

            // PART 3 WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS A BILL TO
            stmt.setLong(idx++, cust_ID);
            // The second binding fills the pay-by alternative in part 3's OR. The same customer ID
            // is used for both.
            stmt.setLong(idx++, cust_ID);
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            // Rows arrive ordered by ARTRANSACTIONDATE. Ties have no defined order.
            rs = stmt.executeQuery();
            // The list is created only after the query succeeds, so an earlier failure returns
            // null rather than an empty list.
            al = new ArrayList();
            ARTransaction artransaction = null;
            while (rs.next()) {
                // Column index restarts for each row. Every branch below must advance it exactly
                // once per column, whether or not the value is used.
                idx = 1;
                long artrans_id = rs.getLong(idx++);
                artransaction = new ARTransaction(artrans_id);
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setCurrency(new Currency(rs.getLong(idx++)));
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                // Amount and applied total are rounded to this currency's invoice decimals, not a
                // fixed precision.
                noOfDecimals = artransaction.getCurrency().getInvoiceAmountDecimals();
                artransaction.setAmount(ABSUtil.round(rs.getDouble(idx++), noOfDecimals));
                // JDBC getLong returns 0 for a NULL invoice number.
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setTotalAppliedAmount(ABSUtil.round(rs.getDouble(idx++), noOfDecimals));
                // Only the exact string "Y" counts as open. NULL or any other value gives false.
                artransaction.setIsOpen_YN("Y".equals(rs.getString(idx++)));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                ArrayList allDescriptions = new ArrayList();
                // The type receives a one-entry description list in the session language. A
                // missing translation yields a null description.
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // The delivery customer comes from a LEFT OUTER JOIN, so it may be NULL.
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setDelToCustomerLink(null);
                    // Skips the delivery customer number and name columns to keep the index
                    // aligned with the SELECT list.
                    idx++;
                    idx++;
                } else {
                    artransaction.setDelToCustomerLink(new CustomerLink(id));
                    artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(idx++));
                    artransaction.getDelToCustomerLink().setName(rs.getString(idx++));
                }
                // Route is optional. When it is NULL, its route number column is skipped.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setRoute(null);
                    idx++;
                } else {
                    artransaction.setRoute(new Route(id, false));
                    artransaction.getRoute().setRouteNumber(rs.getInt(idx++));
                }
                // The bill-to link comes from an inner join and is always present.
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx++));
                artransaction.getBillToCustomerLinK().setName(rs.getString(idx++));
                // Parts 2 and 3 select only rows with a NULL invoice header, so their rows take
                // the null branch.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setInvoiceHeader(null);
                } else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                }
                // invoiceheader extra info
                if (artransaction.getInvoiceHeader() != null) {
                    // Discount and discount days are stored only when an invoice header exists.
                    // Parts 2 and 3 return 0 in these columns anyway.
                    artransaction.getInvoiceHeader().setPaymentDiscount(rs.getDouble(idx++));
                    artransaction.getInvoiceHeader().setPaymentDiscountDays(rs.getInt(idx++));
                } else {
                    // Skips PAYMENTDISCOUNT and DISCOUNTDAYS.
                    idx++;
                    idx++;
                }
                // pay by info
                if (artransaction.getInvoiceHeader() != null) {
                    // Pay-by data has only an invoice header to hang on. Part 3 rows can carry a
                    // pay-by customer, but it is dropped here because they have no header.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        artransaction.getInvoiceHeader().setPayByCustomer(new Customer(id, 0L));
                        artransaction.getInvoiceHeader().getPayByCustomer().setNumber(rs.getLong(idx++));
                        artransaction.getInvoiceHeader().getPayByCustomer().setName(rs.getString(idx++));
                    } else {
                        // Skips the pay-by number and name when the pay-by ID is NULL.
                        idx++;
                        idx++;
                    }
                } else {
                    // Skips all three pay-by columns: ID, number and name.
                    idx++;
                    idx++;
                    idx++;
                }
                // processbusinessunit/plant
                artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));
                // The plant is built from code and name only and carries no ID.
                artransaction.getProcessBusinessUnit().setPlant(new Plant());
                artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(idx++));
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                // early payment term
                long statementlineID = rs.getLong(idx++);
                // True when the transaction has no statement line (-1). Also true when none of its
                // statement lines falls on an invoice older than the discount days (NULL). Any
                // real statement line ID means the early payment term has passed.
                artransaction.setInvoiceInEarlyPaymentTerm((rs.wasNull() || statementlineID == -1));
                // artransaction original transaction
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                // payment type
                artransaction.setPaymenttype(rs.getInt(idx++));
                // The applied amount is set to what is still open. For example, an amount of
                // 100.00 with 40.00 already applied gives 60.00.
                artransaction.setAppliedAmount((artransaction.getAmount() - artransaction.getTotalAppliedAmount()));
                al.add(artransaction);
            }


        } catch (Exception e) {
            // Any failure, including SQL errors and a wrong condition value type, ends up here.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement even after an exception. The connection stays
            // open for the enclosing Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
