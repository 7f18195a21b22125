/*
 * Reads statement documents from the database over the connection supplied by Transaction: headers
 * are INVOICEHEADER rows of document type 2, and their lines are STATEMENTLINE rows. Each method
 * builds SQL whose placeholders depend on its arguments and binds values in the order those
 * placeholders appear. The result set and statement are closed in finally. Any exception goes to
 * ExceptionHandlerServer, and the method then returns whatever it had built so far, which can be
 * null for the two ArrayList methods or 0 for the numeric ones. getStatemens folds a flat joined
 * result into one StatementDTO per customer, each holding its statement lines.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.ra.StatementDTO;
import obvatia.dto.ra.StatementLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStatementHeader extends PDGenericInvoiceHeader implements IPDStatement {
   /**
    * Bound to the DEBITCREDIT test in getStatemens, so lines marked with this code come back with
    * their amount negated.
    */
   public static final String CREDIT = "C";
   /**
    * Status type paired with STATUS_PROCESSED to pick out processed statements, either through a
    * STATUS join or by resolving a status ID.
    */
   public static final String STATEMENT_STATUS = "ST";
   public static final String STATUS_PROCESSED = "2";
   /**
    * Compared as a string with IH.DOCUMENTTYPE, while getStatementsForReprint writes the same type
    * as the literal 2 in its SQL.
    */
   public static final String STATEMENT_TYPE_DOCUMENT = "2";

    public PDStatementHeader() {
        super("SEQ_STATEMENT_", 2);
    }

    /**
     * Returns the statements whose debit lines match the given AR transactions, as loaded
     * InvoiceHeader objects ordered by invoice number, highest first. The caller's openCharges
     * list is changed: the customer's pay-by charges are appended to it before matching.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getStatementsForOpenCharges(final ArrayList openCharges, final long billToCustomerLink_ID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            String sqlStatement = null;
            String setIDOpenCharges = "";
            // Pay-by charges are added only for a positive customer link whose billing info
            // reports a non-zero pay-by customer type; otherwise only the IDs already in the list
            // are used.
            if (billToCustomerLink_ID > 0) {
                //select so called Paid by charges:
                final CustomerBillingInfo cbi = new CustomerBillingInfo(billToCustomerLink_ID);
                genericLoadInfo(cbi);
                if (cbi.getPayByCustomerType() != 0) {
                    ArrayList arTransactionIDs = new ArrayList();

                    // Finds open debit transactions on invoices whose extra info names this
                    // customer as payer, keeping only top-level transactions: those with no parent
                    // (null or 0) or that are their own parent.
                    sqlStatement =
                        "    SELECT A.ARTRANSACTION_ID\n" +
                        "          FROM ARTRANSACTION A,\n" +
                        "          INVOICEHEADEREXTRAINFO  IHEXTR\n" +
                        "         WHERE IHEXTR.PAYBYCUSTOMER_LINK_ID = ? \n" +
                        "           AND A.ISOPEN_YN = 'Y' \n" +
                        "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                        "           AND (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                        "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                        "           AND A.DEBITCREDIT = 'D'";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, billToCustomerLink_ID);

                    rs = stmt.executeQuery();
                    // The fetch size is only a capacity hint, not the row count, so the list still
                    // grows as rows are added.
                    arTransactionIDs = new ArrayList(rs.getFetchSize());
                    long id = -1;
                    while (rs.next()) {
                        id = rs.getLong(1);
                        arTransactionIDs.add(id);
                    }
                    // Appended as Long values, with no check against IDs already present, so a
                    // charge passed in and also found here is bound twice.
                    openCharges.addAll(arTransactionIDs);
                }
            }

            //work on open charges:
            DbUtils.close(stmt);

            // Builds the ID condition for exactly openCharges.size() IDs. The loop below binds one
            // Long per element in list order, so the two counts must match. With three charges,
            // parameters 1 to 3 are bound.
            final String whereCondition = ABSUtil.prepareConditionsForSqlInSplitted("A.ARTRANSACTION_ID",
                    openCharges.size());
            // Statement lines are matched to AR transactions by date, by reference (the invoice
            // number as text) and by transaction type. The outer query then turns the matching
            // lines into distinct statement headers.
            sqlStatement = new StringBuilder(
                "select distinct i.invoiceheader_id, i.invoicenumber from invoiceheader i, statementline sl " +
                    "where sl.invoiceheader_id = i.invoiceheader_id and sl.statementline_id in( " +
                    "SELECT /*+ index(S XSPEEDSTATEMENTLINE)*/ S.STATEMENTLINE_ID FROM STATEMENTLINE  S, ARTRANSACTION A " +
                    "WHERE S.DEBITCREDIT = 'D' AND S.TRANSACTIONDATE = A.ARTRANSACTIONDATE " +
                    "AND S.TRANSACTIONREFERENCE = to_char(A.INVOICENUMBER) " +
                    "AND S.TRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID AND ( " +
                    whereCondition + " )" +
                    " ) order by i.invoicenumber desc").toString();

            stmt = con.prepareStatement(sqlStatement,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int index = 1;
            //set A.Artransaction_ID:
            if (null != openCharges && openCharges.size() > 0) {
                for (Object anOpenCharges : openCharges) {
                    // Each element must be a Long. Any other type throws ClassCastException, which
                    // the catch block passes to the handler.
                    final Long arTransactionID = (Long) anOpenCharges;
                    stmt.setLong(index++, arTransactionID);
                }
            }


            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            long id = -1;
            InvoiceHeader statement = null;
            while (rs.next()) {
                id = rs.getLong(1);
                statement = new InvoiceHeader(id);
                // Each statement ID is wrapped in an InvoiceHeader and filled through loadInfo
                // before it is added.
                loadInfo(statement);
                al.add(statement);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the invoice numbers of statements (document type 2) dated on the given date for
     * customers in a number range. Optional filters are switched off by sentinel values: null
     * minChainCode, -1 for the business unit and the layout, and a negative frequency.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getStatementsForReprint(final Date date, final long minCustNo,
                                             final long maxCustNo, final int sortOn, final long frequencyID,
                                             final String minChainCode, final String maxChainCode, final
                                             long layoutID,
                                             final long defaultBUId) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Placeholders appear in this order: date, upper customer number, lower customer
            // number, business unit, frequency, the two chain codes, then layout. The bindings
            // below follow the same order, so any new filter must be inserted at the matching
            // position in both places.
            String sqlStatement = new StringBuilder("select i.invoicenumber from invoiceheader i, customer c ")
                .append(minChainCode != null ? ", chain ch " : "")
                .append(layoutID != -1 ? " , customerbillinginfo b " : " ")
                .append("where i.documenttype = 2 and ")
                .append("i.invoicedate = ? and ").append("c.customer_id = i.billtocustomer_link_id and ")
                .append("c.customernumber <= ? and ").append("c.customernumber >= ? ")
                .append(defaultBUId == -1 ? "" : " and c.defaultbusinessunit_id = ? ")
                .append(frequencyID > -1 ? " and i.INVOICEFREQUENCY_ID = ? " : " ")
                .append(minChainCode != null ? " and c.chain_id = ch.chain_id  and ch.code >= ? and ch.code <= ? " : "")
                .append(layoutID != -1 ? "  and c.customer_id = b.customer_id\n" +
                    "   and b.statementlayout_id = ? " : " ").toString();

            // A sortOn of 1 sorts by bill-to customer number and 2 by customer name; any other
            // value sorts by zip code.
            if (sortOn == 1) {
                sqlStatement += " order by i.billtocustomernumber ";
            } else if (sortOn == 2) {
                sqlStatement += " order by i.billtocustomername ";
            } else {
                sqlStatement += " order by i.zipcode ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            // The "<=" condition comes first in the SQL, so maxCustNo takes parameter 2 and
            // minCustNo takes parameter 3.
            stmt.setLong(2, maxCustNo);
            stmt.setLong(3, minCustNo);

            // The optional filters are numbered from 4. For example, with a business unit of 5, no
            // frequency and chain codes given, the unit is parameter 4 and the chain codes are 5
            // and 6.
            int idx = 4;
            if (defaultBUId != -1) {
                stmt.setLong(idx++, defaultBUId);
            }

            if (frequencyID > -1) {
                stmt.setLong(idx++, frequencyID);
            }

            if (minChainCode != null) {
                stmt.setString(idx++, minChainCode);
                stmt.setString(idx++, maxChainCode);
            }

            if (layoutID > -1) {
                stmt.setLong(idx++, layoutID);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            long id = -1;
            while (rs.next()) {
                id = rs.getLong(1);
                // The list holds Long invoice numbers, not header IDs.
                al.add(id);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gives the customer's route number only when exactly one distinct route has a stop for that
     * customer. It returns 0 when there is none.
     */
    @Override
    public int getRouteNumberForCustomer(final long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int routeNr = 0;
        try {
            con = Transaction.getConnection();
            final String sqlStatement = "select distinct r.routenumber from " +
                "routestop rs, route r where rs.route_id = r.route_id and rs.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                routeNr = rs.getInt(1);
            }
            // A second distinct row means the customer is on several routes, so the answer is
            // ambiguous and 0 is returned.
            if (rs.next()) {
                return 0;
            }
            return routeNr;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the failure happens after the first row was read, that route number is still
            // returned.
            return routeNr;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * For each requested bill-to customer, returns its latest processed statement together with
     * all of its lines, with customers in ascending ID order.
     */
    @Override
    public List<StatementDTO> getStatemens(final List<Long> customerIDList) throws ServerArchipelException {
    	
    	// Returns null rather than an empty list, so no ID condition is ever built from an empty
    	// list.
    	if(null == customerIDList || customerIDList.isEmpty()) {
    		return null;
    	}
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This placeholder DTO is expected to report customer ID 0, which the loop reads as "no
        // statement started yet".
        StatementDTO statementDTO = new StatementDTO();
        List<StatementDTO> statementDTOList = new ArrayList<StatementDTO>();
        List<StatementLineDTO> statementLineDTOList = new ArrayList<StatementLineDTO>();


        try {

            // Selects the latest statement per customer. The inner query takes the latest invoice
            // date, the middle one the highest invoice number on that date, and the outer one
            // returns every line of that statement. The customer condition gets no bound
            // parameters below, so it is built from the list values themselves.
            final String sqlStatement = new StringBuilder("select IH.BILLTOCUSTOMER_LINK_ID,\r\n")
                .append("       IH.INVOICEHEADER_ID,\r\n")
                .append("       IH.INVOICENUMBER,\r\n")
                .append("       IH.INVOICEDATE,\r\n")
                .append("       IH.PREBILLAMOUNT,\r\n")
                .append("       SL.STATEMENTLINE_ID,\r\n")
                .append("       SL.INVOICEHEADER_ID as STATEMENT_ID,\r\n")
                .append("       SL.TRANSACTIONDATE,\r\n")
                .append("       SL.DEBITCREDIT,\r\n")
                .append("       case\r\n")
                .append("         when SL.DEBITCREDIT = ? then\r\n")
                .append("          SL.AMOUNT * -1\r\n")
                .append("         else\r\n")
                .append("          SL.AMOUNT\r\n")
                .append("       end as AMOUNT,\r\n")
                .append("       (select case\r\n")
                .append("                 when (SL.INVOICEHEADER_ID is not null) then\r\n")
                .append("                  TO_CHAR(AR.INVOICENUMBER)\r\n")
                .append("                 else\r\n")
                .append("                  ART.CODE\r\n")
                .append("               end\r\n")
                .append("          from ARTRANSACTION AR\r\n")
                .append("          left outer join ARTRANSACTIONTYPE ART\r\n")
                .append("            on ART.ARTRANSACTIONTYPE_ID = AR.ARTRANSACTIONTYPE_ID\r\n")
                .append("         where AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID) as STATEMENTLINEDESC\r\n")
                .append("  from INVOICEHEADER IH\r\n")
                .append("  join STATEMENTLINE SL\r\n")
                .append("    on IH.INVOICEHEADER_ID = SL.INVOICEHEADER_ID, STATUS S\r\n")
                .append(" where S.STATUS_ID = IH.STATUS_ID\r\n")
                .append("   and S.STATUSTYPE = ?\r\n")
                .append("   and S.CODE = ?\r\n")
                .append("   and IH.DOCUMENTTYPE = ?\r\n")
                .append("   and ")
                .append(ABSUtil.prepareConditionsForSqlInSplitted("IH.BILLTOCUSTOMER_LINK_ID",
                    customerIDList, customerIDList.size()))
                .append("   and IH.INVOICENUMBER in\r\n")
                .append("       (select max(IH2.INVOICENUMBER)\r\n")
                .append("          from INVOICEHEADER IH2, STATUS S2\r\n")
                .append("         where S2.STATUS_ID = IH2.STATUS_ID\r\n")
                .append("           and S2.STATUSTYPE = ?\r\n")
                .append("           and S2.CODE = ?\r\n")
                .append("           and IH2.DOCUMENTTYPE = ?\r\n")
                .append("           and IH2.BILLTOCUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID\r\n")
                .append("           and IH2.INVOICEDATE in\r\n")
                .append("               (select max(IH3.INVOICEDATE)\r\n")
                .append("                  from INVOICEHEADER IH3, STATUS S3\r\n")
                .append("                 where S3.STATUS_ID = IH3.STATUS_ID\r\n")
                .append("                   and S3.STATUSTYPE = ?\r\n")
                .append("                   and S3.CODE = ?\r\n")
                .append("                   and IH3.DOCUMENTTYPE = ?\r\n")
                .append("                   and IH3.BILLTOCUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID))\r\n")
                .append("\t\torder by IH.BILLTOCUSTOMER_LINK_ID asc")
                .toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // CREDIT fills the CASE in the select list, which comes before the WHERE clause. After
            // it come three identical status-type, status-code and document-type triples, for the
            // outer query, IH2 and IH3 in that order.
            stmt.setString(index++, CREDIT);
            stmt.setString(index++, STATEMENT_STATUS);
            stmt.setString(index++, STATUS_PROCESSED);
            stmt.setString(index++, STATEMENT_TYPE_DOCUMENT);
            stmt.setString(index++, STATEMENT_STATUS);
            stmt.setString(index++, STATUS_PROCESSED);
            stmt.setString(index++, STATEMENT_TYPE_DOCUMENT);
            stmt.setString(index++, STATEMENT_STATUS);
            stmt.setString(index++, STATUS_PROCESSED);
            stmt.setString(index++, STATEMENT_TYPE_DOCUMENT);

            rs = stmt.executeQuery();
            // Rows are ordered by customer ID, so each customer's lines arrive together. For rows
            // for customers 7, 7, 9: the first row starts statement 7, the second adds a line to
            // it, and the third closes 7 with two lines and starts 9.
            while (rs.next()) {
                index = 1;
                final long currentCustomerID = rs.getLong(index++);
                //first entry in set
                if (statementDTO.getCustomerID() == 0) {
                    statementDTO = new StatementDTO();
                    statementDTO.setCustomerID(currentCustomerID);
                    statementDTO.setInvoiceID(rs.getLong(index++));
                    statementDTO.setStatementNumber(rs.getLong(index++));
                    statementDTO.setStatementDate(ABSUtil.fromDateToLong(rs.getDate(index++)));
                    statementDTO.setPrebilledAmount(rs.getDouble(index++));
                } else if ((statementDTO.getCustomerID() > 0) && (statementDTO.getCustomerID() != currentCustomerID)) {
                    statementDTO.setStatementLineList(statementLineDTOList);
                    statementDTOList.add(statementDTO);
                    statementLineDTOList = new ArrayList<StatementLineDTO>();
                    statementDTO = new StatementDTO();
                    statementDTO.setCustomerID(currentCustomerID);
                    statementDTO.setInvoiceID(rs.getLong(index++));
                    statementDTO.setStatementNumber(rs.getLong(index++));
                    statementDTO.setStatementDate(ABSUtil.fromDateToLong(rs.getDate(index++)));
                    statementDTO.setPrebilledAmount(rs.getDouble(index++));
                } else {
                    //Next ststementLine
                    index = 6;
                }
                final StatementLineDTO statementLineDTO = new StatementLineDTO();
                statementLineDTO.setId(rs.getLong(index++));
                statementLineDTO.setStatementID(rs.getLong(index++));
                statementLineDTO.setTransactionDate(ABSUtil.fromDateToLong(rs.getDate(index++)));
                statementLineDTO.setDebitCredit(rs.getString(index++));
                statementLineDTO.setAmount(rs.getDouble(index++));
                statementLineDTO.setStatementLineDesc(rs.getString(index++));
                statementLineDTOList.add(statementLineDTO);
            }
            // add the last statement:
            if (0 != statementDTO.getCustomerID()) {
                statementDTO.setStatementLineList(statementLineDTOList);
                statementDTOList.add(statementDTO);
            }
            return statementDTOList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return statementDTOList;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the invoice number of a processed statement that has at least one line, in the
     * session's current business unit, with the given end date and bill-to customer. It also
     * matches the delivery customer when that ID is positive. Returns 0 when no row is found.
     */
    @Override
    public long getDelToCustomerExistingStatement(final long billToCustomerID, final long delToCustomerID,
                                                  final Date cutOffDate) throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long statementNumber = 0;

        try {

            String sqlStatement = "select IH.INVOICENUMBER\n" +
                "  from INVOICEHEADER IH\n" +
                "  join STATEMENTLINE SL\n" +
                "    on IH.INVOICEHEADER_ID = SL.INVOICEHEADER_ID\n" +
                " where IH.STATUS_ID = ?\n" +
                "   and IH.DOCUMENTTYPE = ?\n" +
                "   and IH.INVOICEBUSINESSUNIT_ID = ?\n" +
                "   and IH.ENDDATE = ?\n" +
                "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n";
            if (delToCustomerID > 0) {
                // The delivery-customer condition is added only for a positive ID, which matches
                // the binding further down.
                sqlStatement += "   and IH.DELTOCUSTOMER_LINK_ID = ?";
            }

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The processed status is resolved to its ID through AppServer, using the session
            // locale, rather than joining the STATUS table.
            stmt.setLong(index++, AppServer.getInstance().getStatusID(STATEMENT_STATUS, STATUS_PROCESSED,
                getSession().getLocale()));
            stmt.setString(index++, STATEMENT_TYPE_DOCUMENT);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(index++, cutOffDate);
            stmt.setLong(index++, billToCustomerID);
            if (delToCustomerID > 0) {
                // This is the last parameter, so index is not advanced.
                stmt.setLong(index, delToCustomerID);
            }
            rs = stmt.executeQuery();
            // Only the first row is read. If several statements match, which one is returned
            // depends on the database's row order.
            if (rs.next()) {
                statementNumber = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returned after finally, so a failure before a row is read gives 0.
        return statementNumber;
    }

}
