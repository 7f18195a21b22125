package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Export data access for invoice headers: builds the SQL text for the Proteus
 * export selections and runs the SMG invoice export update and query against
 * the database.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport
{
  /**
   * Builds the cost-report export query per invoice line. Positional parameters in order: the line
   * type for the CASE (only when not grouped), then header id, two excluded line types, the line
   * type (equal when grouped, excluded otherwise), and the line subtype. The caller must bind them
   * to match the chosen form.
   */
  public String prepareSelectForProteus_B1(boolean reasonCodeGroupped) throws ServerArchipelException
  {
    // Both forms return the same columns in the same order, so one reader can handle either. The
    // last column is 0 for grouped rows and 1 for ungrouped ones.
    String sql = "SELECT IL.INVOICELINE_ID, "+
        "       CC.COSTCENTER_ID, "+
        "       CC.CODE, "+
        "       IL.CODE, "+
        ( reasonCodeGroupped ?
        "       CRINFO.IHIST_PRICE, " :
        "CASE "+
        "                                                  WHEN IL.INVOICELINETYPE_ID = ? THEN "+
        "                                                  \t\tIL.AMOUNT / IL.BILLEDQTY "+
        "                                                  \tELSE "+
        "                                                  \t\tIL.PRICE "+
        "                                                \t\tEND,") +
        "       IL.DISCOUNTPERCENTAGE, " +
        "       IL.BILLEDQTY, "+
        "       DEP.DEPARTMENTNUMBER, "+
        "       CRI.YEAR, " +
        "       CRI.WEEK, " +
        ( reasonCodeGroupped ?
        "       CRINFO.IHIST_QTY, " :
        " CRI.QUANTITY, ") +
        "       ILP.BILLINGMETHOD, "+
        "       IL.INVOICELINETYPE_ID, "+
        "       ILP.DELIVERYSCHEMECODE, " +
        "       IL.INVOICELINESUBTYPE, "+
        ( reasonCodeGroupped ?
        "       CRINFO.IHIST_AMOUNT, " :
        " IL.AMOUNT, ") +
        ( reasonCodeGroupped ?
        " CRINFO.RCC, " :
        "       null, ") +
        "       CRI.YEAR * 100 + CRI.WEEK, "+
        ( reasonCodeGroupped ?
        " 0 " :
        " 1 ") +
        "  FROM INVOICEHEADER IH, INVOICELINE IL "+
        "  LEFT OUTER JOIN INVOICELINEPRODUCT ILP ON IL.INVOICELINE_ID = "+
        "                                            ILP.INVOICELINE_ID ";
        if(reasonCodeGroupped){
          // Aggregates issue history per reason code prefix, cost center, week and year for one
          // invoice header. SUM(AMOUNT)/SUM(QUANTITY) gives a weighted average price; for example,
          // 10 at 2.00 and 30 at 3.00 gives 110/40 = 2.75. Groups whose quantities sum to zero
          // make this division fail.
          sql += "LEFT OUTER JOIN (SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
                 "                           SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
                 "                           SUM(IHIST.QUANTITY) IHIST_QTY," +
                 "                           SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
                 "                           IHIST.INCIRCWEEK WEEK," +
                 "                           IHIST.INCIRCYEAR YEAR," +
                 "                           DIP.COSTCENTER_ID," +
                 "                           IHIST.INVOICEHEADER_ID" +
                 "                      FROM ISSUEHISTORY      IHIST," +
                 "                           DISTRIBUTIONPOINT DIP," +
                 "                           REASONCODE        RC," +
                 "                           CUSTOMER          C" +
                 "                     WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID " +
                 "                       AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
                 "                           DIP.DISTRIBUTIONPOINT_ID " +
                 "                       AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
                 "                       AND ISSUESTATUS = 0" +
                 "                       AND RC.ALLOWPREPCHARGES = 'Y'" +
                 "                     GROUP BY RC.CODE," +
                 "                              DIP.COSTCENTER_ID," +
                 "                              IHIST.INCIRCWEEK," +
                 "                              IHIST.INCIRCYEAR," +
                 "                              IHIST.INVOICEHEADER_ID) CRINFO ON CRINFO.INVOICEHEADER_ID =" +
                 "                                                                IL.INVOICEHEADER_ID    " ;


        }
        // The leading comma continues the FROM list after the outer joins. The grouped subquery
        // must come before it, since its join refers to IL.
        sql+= "                                            , "+
        " COSTREPORTINFO CRI, COSTCENTER CC, "+
        " DISTRIBUTIONPOINT DIP, " +
        " DEPARTMENT DEP " +
        " WHERE " +
        (reasonCodeGroupped? " CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID AND "+
                             "   CRINFO.WEEK = CRI.WEEK "+
                             "   AND CRINFO.YEAR = CRI.YEAR AND " : "" ) +
        "    IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "+
        "   AND IL.INVOICELINE_ID = CRI.INVOICELINE_ID "+
        "   AND CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
        "   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID "+
        "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
        "   AND IH.INVOICEHEADER_ID = ? " +
        "   AND IL.INVOICELINETYPE_ID <> ? "+
        "   AND IL.INVOICELINETYPE_ID <> ? "+
        (reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " :
        "   AND IL.INVOICELINETYPE_ID <> ?  " ) +
        (reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " :
        "   AND IL.INVOICELINESUBTYPE <> ?  " ) +
        "   AND IL.EXTEND = 'Y' ";

    return sql;
  }


  /**
   * Same as prepareSelectForProteus_B1, but it uses COSTCENTERINVOICELINE and has no invoice
   * header table. Year and week are fixed at 0, and the year*100+week column is left out, so this
   * form returns one column fewer. Parameters bind in the same order as in B1.
   */
  public String prepareSelectForProteus_B2(boolean reasonCodeGroupped) throws ServerArchipelException
  {
    String sql =
            " SELECT IL.INVOICELINE_ID, "+
            "       CC.COSTCENTER_ID, "+
            "       CC.CODE, "+
            "       IL.CODE, "+
            ( reasonCodeGroupped ?
            "  CRINFO.IHIST_PRICE, " :
            " CASE "+
            "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHEN IL.INVOICELINETYPE_ID = ? THEN " +
            "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tIL.AMOUNT / IL.BILLEDQTY " +
            "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tELSE  " +
            "           \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tIL.PRICE " +
            "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tEND,") +
            "       IL.DISCOUNTPERCENTAGE, " +
            "       IL.BILLEDQTY, "+
            "       DEP.DEPARTMENTNUMBER, "+
            "       0, " +
            "       0, " +
            ( reasonCodeGroupped ?
            "       CRINFO.IHIST_QTY, " :
            " CCIL.QUANTITY, ") +
            "       ILP.BILLINGMETHOD, "+
            "       IL.INVOICELINETYPE_ID, "+
            "       ILP.DELIVERYSCHEMECODE, " +
            "       IL.INVOICELINESUBTYPE, "+
            ( reasonCodeGroupped ?
            "       CRINFO.IHIST_AMOUNT, " :
            " IL.AMOUNT,  ") +
            ( reasonCodeGroupped ?
            " CRINFO.RCC, " :
            "       null, ") +
            ( reasonCodeGroupped ?
            " 0 " :
            " 1 ") +
            "  FROM INVOICELINE IL "+
            "  LEFT OUTER JOIN INVOICELINEPRODUCT ILP ON IL.INVOICELINE_ID = "+
            "                                            ILP.INVOICELINE_ID ";
     if(reasonCodeGroupped){
            sql += "  LEFT OUTER JOIN (SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
               "                           SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
               "                           SUM(IHIST.QUANTITY) IHIST_QTY," +
               "                           SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
               "                           IHIST.INCIRCWEEK WEEK," +
               "                           IHIST.INCIRCYEAR YEAR," +
               "                           DIP.COSTCENTER_ID," +
               "                           IHIST.INVOICEHEADER_ID" +
               "                      FROM ISSUEHISTORY      IHIST," +
               "                           DISTRIBUTIONPOINT DIP," +
               "                           REASONCODE        RC," +
               "                           CUSTOMER          C" +
               "                     WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID " +
               "                       AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
               "                           DIP.DISTRIBUTIONPOINT_ID " +
               "                       AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
               "                       AND ISSUESTATUS = 0" +
               "                       AND RC.ALLOWPREPCHARGES = 'Y'" +
               "                     GROUP BY RC.CODE," +
               "                              DIP.COSTCENTER_ID," +
               "                              IHIST.INCIRCWEEK," +
               "                              IHIST.INCIRCYEAR," +
               "                              IHIST.INVOICEHEADER_ID) CRINFO ON CRINFO.INVOICEHEADER_ID =" +
               "                                                                IL.INVOICEHEADER_ID ";
     }else{
          sql+=" ";
     }
    sql +=  " ";
    sql +=   " , COSTCENTERINVOICELINE CCIL, "+
            " COSTCENTER CC, "+
            " DISTRIBUTIONPOINT DIP, " +
            " DEPARTMENT DEP ";
    // Grouped rows match only on the cost center, not on week or year. Every week's group for that
    // cost center joins to each line.
    sql+=   " WHERE "+
            (reasonCodeGroupped ? " CRINFO.COSTCENTER_ID = DIP.COSTCENTER_ID AND " : "" )+
            "   IL.INVOICELINE_ID = CCIL.INVOICELINE_ID "+
            "   AND CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
            "   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID "+
            "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
            "   AND IL.INVOICEHEADER_ID = ? " +
            "   AND IL.INVOICELINETYPE_ID <> ? "+
            "   AND IL.INVOICELINETYPE_ID <> ? "+
            (reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " :
            "   AND IL.INVOICELINETYPE_ID <> ?  ") +
            (reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " :
            "   AND IL.INVOICELINESUBTYPE <> ?  ") +
            "   AND IL.EXTEND = 'Y'  ";
    return sql;
  }

  
  /**
   * updateInvoiceForSmgExport
   * @param invoiceID long
   * @param externalPrintRun long
   * @throws ServerArchipelException
   */
  @Override
  public void updateInvoiceForSmgExport(long invoiceID, long externalPrintRun) throws ServerArchipelException
  {
    // Uses the connection of the current transaction. Only the statement is closed here;
    // committing and closing the connection are left to the transaction.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    long sysUserID = getSession().getSysUserProfile().getID();
    java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());

    try {
      String sqlStatement =
        "UPDATE INVOICEHEADER " +
        " SET externalprintdate = ?, ExternalPrintRun = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
        " WHERE INVOICEHEADER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      // The print date is today's date at the time of the call, while TIMESTAMP keeps the full
      // instant that was captured before the try block.
      stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
      stmt.setLong(index++, externalPrintRun);
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, timeStamp);

      stmt.setLong(index++, invoiceID);

      // An unknown invoice id updates no rows, and no error is raised.
      stmt.executeUpdate();
    }
    catch (Exception e) {
      // Errors go to the shared handler instead of being thrown directly from here.
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  /**
* getCollectionForProcessExportInvoicesSmg
* @param businessUnitId long
* @param statusID long
* @return ArrayList<InvoiceHeader>
* @throws ServerArchipelException
*/
  @Override
  public ArrayList<InvoiceHeader> getCollectionForProcessExportInvoicesSmg(long businessUnitId, long statusID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<InvoiceHeader> invoices = new ArrayList<InvoiceHeader> ();
    try {
      // Selects finished invoices of document type 1 for one business unit and status that have
      // not yet been printed externally, have an invoice number above zero, and have printinvoice
      // 2. Results are in invoice-number order. Cover-page joins are outer joins, so a customer
      // without one still shows up.
      String sqlStatement = " SELECT i.invoiceheader_id, i.deltocustomer_link_id, i.deltocustomernumber, i.invoicenumber,\n"+
                            "        i.parentinvoiceheader_id,\n" +
                            "        i.invoicedate, i.startdate, i.enddate,\n"+
                            "        i.startweek, i.endweek, i.startmonth, i.endmonth, i.startyear, i.endyear,\n"+
                            "        i.deltocustomername, \n"+
                            "        del.language_id, d.code, d.translatedescription, i.prebillamount\n"+
                            "        , del.defaultbusinessunit_id, bu.plant_id, p.language_id, plang.code\n"+
                            "        , i.billtocustomer_link_id, i.billtocustomernumber, i.paythisamount\n"+
                            "        , cbi.sendinvoiceby, cbi.printinvoice, i.invoicefrequency_id, i.status_id\n"+
                            "        , dbt.country_id, cy.code, cry.currency_id, cry.invoiceamountdecimals\n"+
                            "        , ix.invoicecopies\n"+
                            "        , del.sendinvoiceto, del.country_id, delcp.customer_id, delcp.country_id \n"+
                            "        , billcp.customer_id, billcp.country_id \n"+
                            " FROM invoiceheader i \n"+
                            "      , customer del LEFT OUTER JOIN customercoverpageinfo delcp ON delcp.customer_id = del.customer_id AND del.usecoverpage = 'Y' \n"+
                            "      , languages d\n"+
                            "      , businessunit bu, plant p, languages plang, customerbillinginfo cbi\n" +
                            "      , customer dbt LEFT OUTER JOIN customercoverpageinfo billcp ON billcp.customer_id = dbt.customer_id AND dbt.usecoverpage = 'Y' \n"+
                            "      , country cy, currency cry\n" +
                            "      , invoiceheaderextrainfo ix\n"+
                            " WHERE i.documenttype = ?\n"+
                            "       AND i.invoicebusinessunit_id = ?\n"+
                            "       AND i.status_id = ?\n"+
                            "       AND i.externalprintdate IS NULL\n"+
                            "       AND i.deltocustomer_link_id = del.customer_id\n"+
                            "       AND del.language_id = d.language_id\n"+
                            "       AND del.defaultbusinessunit_id = bu.businessunit_id\n"+
                            "       AND bu.plant_id = p.plant_id\n"+
                            "       AND p.language_id = plang.language_id\n"+
                            "       AND cbi.customer_id = i.billtocustomer_link_id\n"+
                            "       AND dbt.customer_id = i.billtocustomer_link_id\n"+
                            "       AND dbt.country_id = cy.country_id\n"+
                            "       AND i.currency_id = cry.currency_id\n"+
                            "       AND i.invoiceheader_id = ix.invoiceheader_id\n"+
                            "       and i.invoicenumber > 0 \n"+
                            "       and cbi.printinvoice = 2\n"+
                            " ORDER BY i.invoicenumber ASC";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
 // i.documenttype = ?
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, businessUnitId);
      stmt.setLong(idx++, statusID);

      rs = stmt.executeQuery();
      InvoiceHeader ih = null;
      long id = -1;
      while (rs.next()) {
        // Columns are read by position, so every read below must match the order of the select
        // list. Adding or moving a column means shifting every later read.
        idx = 1;
        id = rs.getLong(idx++);
        ih = new InvoiceHeader(id);
        ih.setCustomer(new Customer(rs.getLong(idx++)));
        ih.getCustomer().setNumber(rs.getLong(idx++));
        ih.setInvoiceNumber(rs.getLong(idx++));

        // A null parent id is stored as -999 instead of the 0 that getLong returns for SQL NULL.
        id = rs.getLong(idx++);
        if(rs.wasNull()){
          // no parent invoice header.
          ih.setParentInvoiceHeaderID(-999);
        }else{
          ih.setParentInvoiceHeaderID(id);
        }

        ih.setInvoiceDate(rs.getDate(idx++));
        ih.setStartDate(rs.getDate(idx++));
        ih.setEndDate(rs.getDate(idx++));
        ih.setStartWeek(rs.getInt(idx++));
        ih.setEndWeek(rs.getInt(idx++));
        ih.setStartMonth(rs.getInt(idx++));
        ih.setEndMonth(rs.getInt(idx++));
        ih.setStartYear(rs.getInt(idx++));
        ih.setEndYear(rs.getInt(idx++));
        ih.getCustomer().setName(rs.getString(idx++));
        ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
        ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
        // Only the exact value "Y" turns translation on. A null translatedescription throws here,
        // and the catch block reports it.
        ih.getCustomer().getLanguage().setTranslateDescription(rs.getString(idx++).equals("Y"));
        ih.setPreBilledAmount(rs.getDouble(idx++));
        ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
        ih.getCustomer().getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(idx++)));
        ih.getCustomer().getDefaultBU().getPlant().getLanguage().setCode(rs.getString(idx++));

        ih.setBillToCustomer(new Customer(rs.getLong(idx++)));
        ih.getBillToCustomer().setNumber(rs.getLong(idx++));

        ih.setPayThisAmount(rs.getDouble(idx++));

        // sendinvoiceby is stored as the email status and printinvoice as the EDI method. The
        // query already limits printinvoice to 2.
        ih.setEmailStatus(rs.getInt(idx++));
        ih.setEDIMethod(rs.getInt(idx++));

        ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
        ih.setStatus(new Status(rs.getLong(idx++)));

        ih.getBillToCustomer().setCountry(new Country(rs.getLong(idx++)));
        ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));
        ih.setCurrency(new Currency(rs.getLong(idx++)));
        ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

        // A null invoicecopies counts as one copy. getInt returns 0 for SQL NULL, so wasNull must
        // be checked right after the read.
        int copies = rs.getInt(idx++);
        if(rs.wasNull()){
          copies = 1;
        }
        ih.setContainResidentialService(copies);

        ih.getCustomer().setSendInvoiceTo(rs.getInt(idx++));
        ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));

        // Cover-page columns come in pairs: customer_id then country_id. A null customer_id means
        // the outer join found no cover page, and idx++ skips the unread country column so the
        // next pair still lines up.
        id = rs.getLong(idx++);
        if(rs.wasNull()){
          ih.getCustomer().setUseCoverPage(false);
          idx++;
        }else{
          ih.getCustomer().setUseCoverPage(true);
          // The second column of the pair, delcp.country_id, is stored as a MarketSegment id. A
          // null there leaves the segment null while the cover page stays on.
          id = rs.getLong(idx++);
          if(rs.wasNull()){
            ih.getCustomer().setMarketSegment(null);
          }else{
            ih.getCustomer().setMarketSegment(new MarketSegment(id));
          }
        }

        // Same pair layout for the bill-to customer: billcp.customer_id then billcp.country_id.
        // Skipping or reading the second column keeps idx in step with the select list.
        id = rs.getLong(idx++);
        if(rs.wasNull()){
          ih.getBillToCustomer().setUseCoverPage(false);
          idx++;
        }else{
          ih.getBillToCustomer().setUseCoverPage(true);
          id = rs.getLong(idx++);
          if(rs.wasNull()){
            ih.getBillToCustomer().setMarketSegment(null);
          }else{
            ih.getBillToCustomer().setMarketSegment(new MarketSegment(id));
          }
        }

        // The debtor reuses the bill-to customer's id and number, so it takes the values set from
        // the same row.
        ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
        ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());
        invoices.add(ih);
      }
      // If an exception is handled without being rethrown, control reaches the final return and
      // gives back whatever rows were already collected.
      return invoices;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return invoices;
  }
  
}
