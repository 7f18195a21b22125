package obvatia.dal.pwb;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote
{
  /**
   * This returns the delivery notes of one client, together with the batch, route, optional
   * packing note and correction note details needed for display, plus the invoice numbers.
   */
  @Override
  public ArrayList getCollectionForClient(long pClientID, Date pDeliveryDate, boolean pUninvoicedOnly)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    // This flag is read once and used both to build the select list and to read the rows. Both
    // must see the same value, or the positional column reads would drift.
    boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
    try
    {
      // Only notes for the given client whose delivery date is on or after pDeliveryDate are
      // returned. The inner joins to batch and customer drop notes that have no matching batch or
      // customer row.
      String sqlStatement =   "select cdn.CLIENTDELIVERYNOTE_ID, cdn.CLIENTDELIVERYNOTENUMBER, "+
                              "cdn.BATCH_ID, b.YEAR, b.week, b.batchnumber, "+
                              "cdn.CREATIONDATE, cdn.CLOSINGDATE, "+
                              "cdn.DELIVERYDATE, cdn.ROOMNUMBER, "+
                              "cdn.ROUTE_ID, r.routenumber, cdn.STOPNUMBER, "+
                              "cdn.ORIGIN, cdn.GROSSWEIGHT, "+
                              "cdn.TAREWEIGHT, cdn.STARTINSCAN, "+
                              "cdn.STARTOUTSCAN, cdn.SEQUENCENUMBER, "+
                              "cdn.SYSTEMUSER_ID, cdn.TIMESTAMP "+
                              (hasRESIDENTDELNOTE ? " ,cdn.packingnote_id "+
                              " ,(select pn.notenumber from packingnote pn where pn.packingnote_id = cdn.packingnote_id) packingnotenumber " : "")+
                              ", cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber "+
                              "from clientdeliverynote cdn left outer join route r on cdn.route_id = r.route_id left outer join clientdeliverynote cdn1 on cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id, "+
                              "batch b, customer c "+
                              "where cdn.batch_id = b.batch_id and "+
                              "cdn.customer_link_id = c.customer_id and "+
                              "cdn.client_link_id = ? and "+
                              "cdn.deliverydate >= ? ";

      //get only uninvoiced records
      if (pUninvoicedOnly)
      {
        // A note counts as uninvoiced if either of two things holds. The first is that the note
        // itself has no invoice line, has a weighing category, has a positive net weight (gross
        // minus tare, nulls read as 0) and a customer invoice method above 1. The second is that
        // at least one of its lines has no invoice line. nvl(x, 0) = 0 treats a null invoice line
        // the same as 0.
        sqlStatement =  sqlStatement +
                        " and "+
                        "((nvl(cdn.invoiceline_id, 0) = 0 and "+
                          "cdn.weighingcategory_link_id is not NULL and "+
                          "nvl(cdn.grossweight, 0) - nvl(cdn.tareweight, 0) > 0 and "+
                          " exists "+
                            "(select wcpc.weighingcategpercustomer_id "+
                             "from Weighingcategpercustomer wcpc "+
                             "where wcpc.weighingcategory_id = cdn.weighingcategory_link_id "+
                               "and wcpc.customer_id = c.customer_id\n"+
                               "and nvl(wcpc.invoicemethod, 0) > 1)\n"+
                        		" ) "+
                        "or "+
                        "exists (select cdnl.clientdeliverynoteline_id "+
                        "from clientdeliverynoteline cdnl "+
                        "where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and "+
                        "nvl(cdnl.invoiceline_id, 0) = 0)) ";
      }

      stmt = con.prepareStatement(sqlStatement);
      // The parameter order follows the placeholders in the SQL: the client id first, then the
      // delivery date. The optional uninvoiced filter adds no parameters.
      stmt.setLong(1, pClientID);
      stmt.setDate(2, pDeliveryDate);
      rs = stmt.executeQuery();
      // The fetch size is used only as the list's initial capacity. The list still grows for any
      // number of rows.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        // Columns are read by position, in exactly the order of the select list above. Adding,
        // removing or reordering a selected column means changing the reads in the same place.
        int index = 1;
        ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
        cdn.setNoteNumber(rs.getLong(index++));
        cdn.setBatch(new Batch(rs.getLong(index++)));
        cdn.getBatch().setYear(rs.getInt(index++));
        cdn.getBatch().setWeek(rs.getInt(index++));
        cdn.getBatch().setBatchNumber(rs.getLong(index++));
        cdn.setCreationDate(rs.getTimestamp(index++));
        cdn.setClosingDate(rs.getTimestamp(index++));
        cdn.setDeliveryDate(rs.getDate(index++));
        cdn.setRoomNumber(rs.getString(index++));
        // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing route from
        // id 0.
        long id = rs.getLong(index++); // route
        if (rs.wasNull())
        {
          cdn.setRoute(null);
          // A null route leaves its route number column unread, so the index is advanced anyway to
          // keep every later read on its own column.
          index++;
        }
        else
        {
          cdn.setRoute(new Route(id));
          cdn.getRoute().setRouteNumber(rs.getInt(index++));
        }
        // A null stop number is kept as null rather than becoming 0, which is what getInt alone
        // would give.
        int i = rs.getInt(index++);
        if (rs.wasNull())
        {
          cdn.setStopNumber(null);
        }
        else
        {
          cdn.setStopNumber(i);
        }
        cdn.setOrigin(rs.getInt(index++));
        cdn.setGrossWeight(rs.getDouble(index++));
        cdn.setTareWeight(rs.getDouble(index++));
        cdn.setStartInscan(rs.getTimestamp(index++));
        cdn.setStartOutscan(rs.getTimestamp(index++));
        cdn.setSequenceNumber(rs.getInt(index++));
        cdn.setSystemUserID(rs.getLong(index++));
        cdn.setTimestamp(rs.getTimestamp(index++));
        // These two columns are in the select list only when the RESIDENTDELNOTE module is active.
        // Reading them must be guarded by the same flag, or every later column would be read from
        // the wrong position.
        if (hasRESIDENTDELNOTE)
        {
          long idPN = rs.getLong(index++);
          if (!rs.wasNull())
          {
            cdn.setPackingNote(new PackingNote(idPN));
            cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
          }
          else
          {
            cdn.setPackingNote(null);
            // This skips the packing note number column when there is no packing note, matching
            // the increment done by the read in the other branch.
            index++;
          }
        }

        // When there is no correction note, the left outer join to cdn1 also gives a null number.
        // That number column is skipped by the shared increment below.
        long correctionClientDelNoteID = rs.getLong(index++);
        if (rs.wasNull())
        {
          cdn.setCorrectionClientDelNote(null);
        }
        else
        {
          ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
          // The note number is read without advancing the index. The single increment after this
          // if/else covers both branches, so the null branch also skips the number column.
          correctionClientDelNote.setNoteNumber(rs.getLong(index));
          cdn.setCorrectionClientDelNote(correctionClientDelNote);
        }
        index++;
        
        // This issues one extra lookup per note, so the cost grows with the number of rows
        // returned.
        cdn.setInvoiceNumbers(this.getInvoiceNumber(cdn.getID()));

        al.add(cdn);
      }
    }
    catch(Exception pE) //catch Exception
    {
      // Any failure, including one inside the row loop, is passed to the server handler. The
      // caller then gets null instead of a partial list, so callers must handle null as well as an
      // empty list.
      ExceptionHandlerServer.handle(pE);
      return null;
    }
    finally
    {
      // This runs on success and on failure, so the result set and statement are always closed.
      // The connection belongs to the transaction and is not closed here.
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  //**************************************************************************
  //* QUERY METHODS ( GET THE VIEW VALUES )
  //**************************************************************************

  // Get the string with the column names
  public static String getSQLSelectAllColumns()
  { return
      " cdn.CLIENTDELIVERYNOTE_ID, cdn.PROCESSBUSINESSUNIT_ID, cdn.INVOICEBUSINESSUNIT_ID, \n"+
      " cdn.CLIENTDELIVERYNOTENUMBER, cdn.BATCH_ID, cdn.SEQUENCENUMBER, cdn.CUSTOMER_LINK_ID, \n"+
      " cdn.CLIENT_LINK_ID, cdn.NAME, cdn.STREET, cdn.ZIPCODE, cdn.CITY, cdn.STATE, cdn.ROOMNUMBER, \n"+
      " cdn.ROUTE_ID, cdn.STOPNUMBER, cdn.ORIGIN, cdn.WEIGHINGCATEGORY_LINK_ID, cdn.TAREWEIGHT, \n"+
      " cdn.GROSSWEIGHT, cdn.WEIGHTDECIMALS, cdn.WEIGHINGSEQUENCENUMBER, cdn.WEIGHINGTIMESTAMP, \n"+
      " cdn.STARTINSCAN, cdn.STARTOUTSCAN, cdn.DELIVERYDATE, cdn.CREATIONDATE, cdn.CREATIONUSER_ID, \n"+
      " cdn.CLOSINGDATE, cdn.CLOSINGUSER_ID, cdn.BOXNUMBER, cdn.SYSTEMUSER_ID, cdn.TIMESTAMP , cdn.remark \n"+
      ", cdn.INVOICELINE_ID, cdn.INVOICEWEIGHT, cdn.WEIGHTPRICE, cdn.additionaltonote_id, cdn.CORRECTIONCLIENTDELNOTE_ID \n"+
      " , cdn.STATUS, cdn.emptied, cdn.presortnumber, cdn.internalprocessingbu_id, cdn.packingnote_id \n"+
      " , cdn.MOVEDFROMCLIENT_LINK_ID, cdn.MOVEDDATE, cdn.STOP_ID, cdn.ROUTECONTROL_ID, cdn.ORIGINALDELIVERYDATE" +
      ", c.clientnumber movedfromclient_number, c.name movedfromclient_name "+
      " , b.businessunit_id, b.year, b.week, b.batchnumber, b.batchcode, b.origin \n"+
      " , cu.customernumber, cu.name cust_name \n"+
      " , cl.clientnumber, cl.name client_name, cl.clienttype \n"+
      " , cust.customer_id, cust.customernumber, cust.name \n"+
      " , b.batchcolor_id \n"+
      " , cy.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals, cu.taxable, cl.searchname \n"+
      " , pbu.code, pbu.description, ibu.code, ibu.description, pn.notenumber, pn.status_id, cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber \n"; }

  // Get the string with the tables
  public static String getSQLSelectAllTables()
  { return
      " CLIENTDELIVERYNOTE cdn \n"+
      "     LEFT OUTER JOIN businessunit ibu ON ibu.businessunit_id = cdn.internalprocessingbu_id \n"+
      "     LEFT OUTER JOIN packingnote pn ON pn.packingnote_id = cdn.packingnote_id \n"+
      "     LEFT OUTER JOIN client_link c ON c.client_link_id = cdn.movedfromclient_link_id \n"+
      "     LEFT OUTER JOIN clientdeliverynote cdn1 ON cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id \n"+
      " , batch b left outer join customer cust on b.customer_link_id = cust.customer_id, \n"+
      " customer cu, currency cy, client cl, businessunit pbu \n"; }

  // Get the string with all the join fields/criteria (between the tables)
  public static String getSQLSelectAllWhere()
  { return
      " cdn.batch_id = b.batch_id \n"+
      "      and cdn.customer_link_id = cu.customer_id \n"+
      "      and cu.currency_id = cy.currency_id \n"+
      "      and cdn.client_link_id = cl.client_id \n"+
      "      and pbu.businessunit_id = cdn.processbusinessunit_id \n"; }

  // Get the string to get one record based on its id
  private static String getSQLSelectOneRecord()
  { return "select CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, "+
      "INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, "+
      "SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, "+
      "STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, "+
      "STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, TAREWEIGHT, GROSSWEIGHT, "+
      "WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, "+
      "STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, "+
      "CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, remark, "+
      " INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, "+
      "STATUS, EMPTIED, "+ 
      " PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, "+
      "MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, "+
      "ORIGINALDELIVERYDATE"+
      " from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?"; }

  // Get the string with all the columns that are used in the insert statement
  private static String getSQLInsert()
  { return
    "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, "+
    "INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, "+
    "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, ZIPCODE, CITY, STATE, "+
    "ROOMNUMBER, ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, "+
    "TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, "+
    "WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, "+
    "CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, "+
    "BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, REMARK , INVOICELINE_ID, "+
    "INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED, "+
    "PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, "+
    "MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, "+
    		"ORIGINALDELIVERYDATE) "+
    		"values ( "+getParams(49)+" )";
  }

  // Get the string with all the columns that are used in the update statement
  private static String getSQLUpdate()
  { return
   "update CLIENTDELIVERYNOTE set PROCESSBUSINESSUNIT_ID = ?, "+//1
   "INVOICEBUSINESSUNIT_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, BATCH_ID = ?, "+
   "SEQUENCENUMBER = ?, CUSTOMER_LINK_ID = ?, CLIENT_LINK_ID = ?, NAME = ?, "+
   "STREET = ?, ZIPCODE = ?, CITY = ?, STATE = ?, ROOMNUMBER = ?, "+
   "ROUTE_ID = ?, STOPNUMBER = ?, ORIGIN = ?, WEIGHINGCATEGORY_LINK_ID = ?, "+
   "TAREWEIGHT = ?, GROSSWEIGHT = ?, WEIGHTDECIMALS = ?, WEIGHINGSEQUENCENUMBER = ?, "+
   "WEIGHINGTIMESTAMP = ?, STARTINSCAN = ?, STARTOUTSCAN = ?, DELIVERYDATE = ?, "+
   "CREATIONDATE = ?, CREATIONUSER_ID = ?, CLOSINGDATE = ?, CLOSINGUSER_ID = ?, "+
   "BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REMARK = ?,  "+
   " INVOICELINE_ID = ?, INVOICEWEIGHT = ?, WEIGHTPRICE = ?, ADDITIONALTONOTE_ID = ?, CORRECTIONCLIENTDELNOTE_ID = ?, STATUS = ?, EMPTIED = ?, "+
   " PRESORTNUMBER = ?, INTERNALPROCESSINGBU_ID = ?, PACKINGNOTE_ID = ?, "+
   "MOVEDFROMCLIENT_LINK_ID = ?, MOVEDDATE = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ORIGINALDELIVERYDATE = ? where CLIENTDELIVERYNOTE_ID = ? "; }

   // Get the string for the delete statement
  private static String getSQLDelete()
  { return "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? "; }

 /**
  * The FOR UPDATE locks the row until the surrounding transaction ends. The returned user and
  * timestamp can then be compared with the caller's copy before writing.
  */
 private static String getLockAndGetUpdateInfo()
 { return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update "; }
  //**************************************************************************
  //* ADDITIONAL METHODS
  //**************************************************************************

  //--------------------------------------------------------------------------
  // Get the DB column for a specified property
  //--------------------------------------------------------------------------
  @Override
  public String getDBColumnByProperty(String pProperty)
  {
    // This maps a filter or sort property name to its SQL column or expression. The cdn, CU, CL
    // and B aliases must match the tables used by the query it is inserted into. Both "route" and
    // "route_id" map to the same column. The "Trunc" variants compare on the date only. An unknown
    // name throws IllegalArgumentException, and a null name throws NullPointerException.
    if (pProperty.equals("batch"))
      return "cdn.BATCH_ID";
    else if (pProperty.equals("boxNumber"))
      return "cdn.BOXNUMBER";
    else if (pProperty.equals("city"))
      return "cdn.CITY";
    else if (pProperty.equals("client"))
      return "cdn.CLIENT_LINK_ID";
    else if (pProperty.equals("closingDate"))
      return "cdn.CLOSINGDATE";
    else if (pProperty.equals("closingDateTrunc"))
      return "trunc(cdn.CLOSINGDATE)";
    else if (pProperty.equals("closingUserID"))
      return "cdn.CLOSINGUSER_ID";
    else if (pProperty.equals("creationDate"))
      return "cdn.CREATIONDATE";
    else if (pProperty.equals("creationDateTrunc"))
      return "trunc(cdn.CREATIONDATE)";
    else if (pProperty.equals("creationUserID"))
      return "cdn.CREATIONUSER_ID";
    else if (pProperty.equals("customerID"))
      return "cdn.CUSTOMER_LINK_ID";
    else if (pProperty.equals("deliveryDate"))
      return "cdn.DELIVERYDATE";
    else if (pProperty.equals("grossWeight"))
      return "cdn.GROSSWEIGHT";
    else if (pProperty.equals("invoiceBU"))
      return "cdn.INVOICEBUSINESSUNIT_ID";
    else if (pProperty.equals("name"))
      return "cdn.NAME";
    else if (pProperty.equals("noteNumber"))
      return "cdn.CLIENTDELIVERYNOTENUMBER";
    else if (pProperty.equals("origin"))
      return "cdn.ORIGIN";
    else if (pProperty.equals("processBU"))
      return "cdn.PROCESSBUSINESSUNIT_ID";
    else if (pProperty.equals("roomNumber"))
      return "cdn.ROOMNUMBER";
    else if (pProperty.equals("route"))
      return "cdn.ROUTE_ID";
    else if (pProperty.equals("route_id"))
      return "cdn.ROUTE_ID";
    else if (pProperty.equals("sequenceNumber"))
      return "cdn.SEQUENCENUMBER";
    else if (pProperty.equals("startInscan"))
      return "cdn.STARTINSCAN";
    else if (pProperty.equals("startOutscan"))
      return "cdn.STARTOUTSCAN";
    else if (pProperty.equals("state"))
      return "cdn.STATE";
    else if (pProperty.equals("stopNumber"))
      return "cdn.STOPNUMBER";
    else if (pProperty.equals("street"))
      return "cdn.STREET";
    else if (pProperty.equals("tareWeight"))
      return "cdn.TAREWEIGHT";
    else if (pProperty.equals("weighingCategory"))
      return "cdn.WEIGHINGCATEGORY_LINK_ID";
    else if (pProperty.equals("weightDecimals"))
      return "cdn.WEIGHTDECIMALS";
    else if (pProperty.equals("weightSequenceNumber"))
      return "cdn.WEIGHINGSEQUENCENUMBER";
    else if (pProperty.equals("zipCode"))
      return "cdn.ZIPCODE";
    else if (pProperty.equals("customerNr"))
      return "CU.CUSTOMERNUMBER";
    else if (pProperty.equals("customerName"))
      return "CU.NAME";
    else if (pProperty.equals("customer_id"))
      return "CU.CUSTOMER_ID";
    else if (pProperty.equals("client_id"))
      return "CL.CLIENT_ID";
    else if (pProperty.equals("clientNr"))
      return "CL.CLIENTNUMBER";
    else if (pProperty.equals("clientName"))
      return "CL.NAME";
    else if (pProperty.equals("batchNr"))
      return "B.BATCHNUMBER";
    else if (pProperty.equals("batchYear"))
      return "B.YEAR";
    else if (pProperty.equals("batchWeek"))
      return "B.WEEK";
    else if (pProperty.equals("presortNumber"))
        return "cdn.PRESORTNUMBER";
    else if (pProperty.equals("packingNote"))
        return "cdn.PACKINGNOTE_ID";
    else
      throw new IllegalArgumentException("Wrong property : " + pProperty);
  }
}
