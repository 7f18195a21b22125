/*
 * Reads and writes the CLIENTINVOICECATEGORYCHARGE rows that attach special charges to a client
 * invoice category, each keyed by the category id and the special charge id. The constructor hands
 * the insert, update and delete SQL to the PDPOChild base. createOrStore binds values into the
 * statements the caller passes in, with create choosing the insert layout and store the update
 * layout. loadAll, load and getLinesToInvoice query through the connection from
 * Transaction.getConnection() and turn rows into ClientInvoiceCategoryCharge or SpecialCharge
 * objects. Every caught exception goes to ExceptionHandlerServer.handle.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientInvoiceCategoryCharge extends PDPOChild<ClientInvoiceCategoryCharge> implements IPDClientInvoiceCategoryCharge
{
   public PDClientInvoiceCategoryCharge(){
      super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
      // Takes one parameter, the category id, so a single statement deletes every charge of that
      // category.
      REMOVE_ALL = "delete from CLIENTINVOICECATEGORYCHARGE where " + "CLIENTINVOICECATEGORY_ID = ? ";
   }
   /**
    * Method loadAll
    * This method is used to return an ArrayList of PO ClientInvoiceCategoryCharges
    * @param   parentID             a  long
    * @return  ArrayList < X >
    * @throws  ServerArchipelException
    */
 @Override
 public ArrayList<ClientInvoiceCategoryCharge> loadAll(long parentID)
      throws ServerArchipelException {
      int index;
      Connection con= Transaction.getConnection();
      PreparedStatement stmtLoadAll=null;
      ResultSet rs=null;
      ArrayList<ClientInvoiceCategoryCharge> al=null;
      // The session's current language id goes into the description subselect, so the special
      // charge description comes back in that language.
      String crtLanguageID = String.valueOf(this.getSession().getCurrentLanguage().getID());
      // The reading loop depends on this column order: SPECIALCHARGE_ID is 1,
      // CLIENTINVOICECATEGORY_ID 2, OVERRULED 3, STARTDATE to NEWAMOUNT 4 to 6, PRICEONDELNOTE 7,
      // INVOICETO 8, SYSTEMUSER_ID 9 and TIMESTAMP 10. Rows are sorted by the special charge code.
      String sqlStatement = "select CICSC.SPECIALCHARGE_ID, CICSC.CLIENTINVOICECATEGORY_ID," +
                            "       CICSC.OVERRULED, CICSC.STARTDATE, CICSC.OLDAMOUNT, CICSC.NEWAMOUNT," +
                            "       CICSC.PRICEONDELNOTE, CICSC.INVOICETO, CICSC.SYSTEMUSER_ID, CICSC.TIMESTAMP" +
                            ", SC.CODE, " +
                            getCFsDescriptionSubSelect("SC.SPECIALCHARGE_ID", "SPECIALCHARGE",
                                                       crtLanguageID) +
                            "from CLIENTINVOICECATEGORYCHARGE CICSC, SPECIALCHARGE SC " +
                            "where CICSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and " +
                            "      CICSC.CLIENTINVOICECATEGORY_ID = ? " +
                            "ORDER BY SC.CODE " ;
      try{
         stmtLoadAll = con.prepareStatement(sqlStatement);
         stmtLoadAll.setLong(1, parentID);
         rs = stmtLoadAll.executeQuery();
         // A query with no matching rows still returns this empty list.
         al = new ArrayList<ClientInvoiceCategoryCharge>();
         while (rs.next()){
            // The column cursor restarts at 1 for each row because the getters below read by
            // position.
            index = 1;
            ClientInvoiceCategoryCharge clientinvoicecategorycharge = new ClientInvoiceCategoryCharge(rs.getLong(index++));
            genericLoadInfo(clientinvoicecategorycharge, SpecialCharge.class);
            clientinvoicecategorycharge.setClientInvoiceCategory(new ClientInvoiceCategory(rs.getLong(index++)));
            // Only an exact "Y" counts as overruled, so "N" or a null column gives false.
            clientinvoicecategorycharge.setOverruled("Y".equals(rs.getString(index++)));
            if (clientinvoicecategorycharge.isOverruled()){
               clientinvoicecategorycharge.setStartDate(rs.getDate(index++));
               clientinvoicecategorycharge.setOldAmount(rs.getDouble(index++));
               clientinvoicecategorycharge.setNewAmount(rs.getDouble(index++));
            } else {
               // Skips the three override columns so index still lands on PRICEONDELNOTE. After
               // OVERRULED index is 4, and 4 + 3 = 7, the same value the three reads in the other
               // branch reach.
               index = index + 3;
            }
            clientinvoicecategorycharge.setPriceondelnote(rs.getDouble(index++));
            clientinvoicecategorycharge.setInvoiceTo(rs.getInt(index++));
            clientinvoicecategorycharge.setSystemUserID(rs.getLong(index++));
            clientinvoicecategorycharge.setTimestamp(rs.getTimestamp(index++));
            al.add(clientinvoicecategorycharge);
         }
     } catch(Exception e) {
        ExceptionHandlerServer.handle(e);
     }finally {
        try{
           DbUtils.close(rs);
           // The result set is closed before its statement.
           if (stmtLoadAll!=null) stmtLoadAll.close();
        } catch(Exception ex){
           ExceptionHandlerServer.handle(ex);
        }
     }
     return al;
  }

  /**
   * Method load
   */
  @Override
  public void load(ClientInvoiceCategoryCharge po) throws ServerArchipelException {
    int index = 1;
    ClientInvoiceCategoryCharge clientinvoicecategorycharge = po;
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs = null;
    try {
      String sqlStatement=getSQLSelectOneRecord();
      stmt=con.prepareStatement(sqlStatement);
      // The parameters follow the WHERE clause of getSQLSelectOneRecord: category id first, then
      // special charge id. The po must already carry its category.
      stmt.setLong(1, clientinvoicecategorycharge.getClientInvoiceCategory().getID());
      stmt.setLong(2, clientinvoicecategorycharge.getID());
      rs = stmt.executeQuery();
      if (rs.next()){
        genericLoadInfo(clientinvoicecategorycharge, SpecialCharge.class);
        // Jumps past the two key columns, which the po already holds, straight to OVERRULED at
        // column 3.
        index=3;
        clientinvoicecategorycharge.setOverruled("Y".equals(rs.getString(index++)));
        if (clientinvoicecategorycharge.isOverruled()){
          clientinvoicecategorycharge.setStartDate(rs.getDate(index++));
          clientinvoicecategorycharge.setOldAmount(rs.getDouble(index++));
          clientinvoicecategorycharge.setNewAmount(rs.getDouble(index++));
        } else {
          index = index + 3;
        }
        clientinvoicecategorycharge.setPriceondelnote(rs.getDouble(index++));
        clientinvoicecategorycharge.setInvoiceTo(rs.getInt(index++));
        clientinvoicecategorycharge.setSystemUserID(rs.getLong(index++));
        clientinvoicecategorycharge.setTimestamp(rs.getTimestamp(index++));
      } else {
        // With no matching row, the SQLException carries NO_DATA_FOUND as its vendor code and goes
        // to the handler below.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }



  /**
   * Method createOrStore
   * @param   stmt                 a  PreparedStatement
   * @param   parentID             a  long
   * @param   po                   a  PersistentObject
   * @param   sysUserID            a  long
   * @param   createOperation      a  boolean
   * @return  long
   * @throws  SQLException
   */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po,
                            long sysUserID, boolean createOperation)
        throws SQLException {
      // No key is generated here, because both key parts come from parentID and the po. The method
      // returns 0 in both modes.
      long id=0;
    int index;
      ClientInvoiceCategoryCharge clientinvoicecategorycharge = (ClientInvoiceCategoryCharge)po;
    index=1;
    // The statement comes from the caller and must match createOperation. The insert puts the keys
    // first (parameters 1 and 2, then eight values up to 10). The update puts the eight SET values
    // at 1 to 8 and the keys at 9 and 10.
    if (createOperation){
       stmt.setLong(index++, parentID);
       stmt.setLong(index++, clientinvoicecategorycharge.getID());
    }
    stmt.setString(index++, clientinvoicecategorycharge.isOverruled()?"Y":"N");
    // The start date and both amounts are written whether or not the charge is overruled.
    stmt.setDate(index++, clientinvoicecategorycharge.getStartDate());
    stmt.setDouble(index++, clientinvoicecategorycharge.getOldAmount());
    stmt.setDouble(index++, clientinvoicecategorycharge.getNewAmount());
    stmt.setDouble(index++, clientinvoicecategorycharge.getPriceondelnote());
    stmt.setInt(index++, clientinvoicecategorycharge.getInvoiceTo());

    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the server clock at write time, not a value taken from the po.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation){
        stmt.setLong(index++, parentID);
        stmt.setLong(index++, clientinvoicecategorycharge.getID());
    }
      int rows = stmt.executeUpdate();
    // An update that matches no row is reported as NO_DATA_FOUND. An insert is not checked this
    // way.
    if (!createOperation && rows == 0){
       throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

    @Override
    public long create(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws SQLException {
        return this.createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws SQLException {
        this.createOrStore(stmt, parentID, po, sysUserID, false);
    }

   /**
    * Method getParentID
    * @param   po                   a  PersistentObject
    * @return  long
    */
   @Override
  public long getParentID(PersistentObject po){
      ClientInvoiceCategoryCharge clientinvoicecategorycharge = (ClientInvoiceCategoryCharge)po;
      // The po must hold a non-null client invoice category.
      return clientinvoicecategorycharge.getClientInvoiceCategory().getID();
  }


   /**
    * Method getErrorMessage
    * @param   po                   a  PersistentObject
    * @return  String
    */
   @Override
  public String getErrorMessage(PersistentObject po){
      ClientInvoiceCategoryCharge clientinvoicecategorycharge = (ClientInvoiceCategoryCharge)po;
      // The message text depends on the po's toString.
      return "ClientInvoiceCategoryCharge: " + clientinvoicecategorycharge;
  }

  /**
   * The always-true 0=0 lets callers append "and ..." conditions without treating the first one
   * differently.
   */
  private static String getSQLSelectAll(){
    return "select CLIENTINVOICECATEGORY_ID, SPECIALCHARGE_ID, " +
           "OVERRULED, STARTDATE, OLDAMOUNT, NEWAMOUNT, PRICEONDELNOTE, " +
           "INVOICETO, SYSTEMUSER_ID, TIMESTAMP " +
           "from CLIENTINVOICECATEGORYCHARGE where 0=0 ";
  }


   /**
    * Method getSQLSelectOneRecord
    * @return  String
    */
   private static String getSQLSelectOneRecord(){
      return "select CLIENTINVOICECATEGORY_ID, SPECIALCHARGE_ID, " +
             "OVERRULED, STARTDATE, OLDAMOUNT, NEWAMOUNT, PRICEONDELNOTE, " +
             "INVOICETO, SYSTEMUSER_ID, TIMESTAMP " +
             "from CLIENTINVOICECATEGORYCHARGE  where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ? " ;
  }


  private static String getSQLInsert(){
    return "insert into CLIENTINVOICECATEGORYCHARGE " +
           "(CLIENTINVOICECATEGORY_ID, SPECIALCHARGE_ID, " +
           "OVERRULED, STARTDATE, OLDAMOUNT, NEWAMOUNT, PRICEONDELNOTE, " +
           "INVOICETO, SYSTEMUSER_ID, TIMESTAMP " +
           ") values ( " + getParams(10)+ " )";
  }


  private static String getSQLUpdate(){
    return "update CLIENTINVOICECATEGORYCHARGE set " +
           "OVERRULED = ?, STARTDATE = ?, OLDAMOUNT = ?, NEWAMOUNT = ?, PRICEONDELNOTE = ?, " +
           "INVOICETO = ?, SYSTEMUSER_ID  = ?, TIMESTAMP = ? " +
           " where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ?  " ;
  }


   /**
    * Method getSQLDelete
    * @return  String
    */
   private static String getSQLDelete(){
     return "delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ?  " ;
  }

   /**
    * Method removeClientInvoiceCategoryCharge
    * @param   parentID             a  long
    * @param   specialChargeID         a  long
    * @throws  ServerArchipelException
    */
  @Override
  public void removeClientInvoiceCategoryCharge(long parentID, long specialChargeID)
       throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try{
      // Binds the category id first, then the special charge id.
      stmt = con.prepareStatement(REMOVE);
      stmt.setLong(1, parentID);
      stmt.setLong(2, specialChargeID);
      int result = stmt.executeUpdate();
      // Deleting no row counts as an error and is raised as NO_DATA_FOUND.
      if (result < 1 ){
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(stmt);
    }
  }

  /**
   * Method getLinesToInvoice
   * Gets the special charges of a client invoice category to invoice
   * @param   clientInvoiceCategoryID          a  long
   * @return  ArrayList
   * @throws  ServerArchipelException
   */
  @Override
  public ArrayList<SpecialCharge> getLinesToInvoice(long clientInvoiceCategoryID)
    throws ServerArchipelException {
   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   ResultSet rs = null;
   ArrayList<SpecialCharge> lines = new ArrayList<SpecialCharge>();
   try {
      // Picks the category's charges whose special charge frequency is neither of two excluded
      // values and whose INVOICETO equals a given value. Results are sorted by the special charge
      // code.
      String sqlStatement = "select CICC.SPECIALCHARGE_ID, CICC.OVERRULED, CICC.STARTDATE, CICC.OLDAMOUNT, " +
                        "CICC.NEWAMOUNT from CLIENTINVOICECATEGORYCHARGE CICC, SPECIALCHARGE SC "+
                        "where CICC.CLIENTINVOICECATEGORY_ID = ? and CICC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID  " +
                        "and SC.FREQUENCY != ? and SC.FREQUENCY != ? "+
                        " and CICC.INVOICETO = ? ORDER BY SC.CODE ";
     stmt = con.prepareStatement(sqlStatement);
     int index = 1;
     stmt.setLong(index++, clientInvoiceCategoryID);
     // frequencies 5 and 6 are left out
     stmt.setInt(index++, 5);
     stmt.setInt(index++, 6);
     // INVOICETO must equal 1.
     stmt.setInt(index++, 1);
     rs = stmt.executeQuery();
     while (rs.next()) {
       index = 1;
       SpecialCharge specialCharge = new SpecialCharge(rs.getLong(index++));
       genericLoadInfo(specialCharge);
       // This check tolerates a null OVERRULED. When the charge is not overruled, the start date
       // and amounts are not set from this row.
       String overrulled = rs.getString(index++);
       if(overrulled != null && overrulled.equals("Y")) {
         specialCharge.setStartDate(rs.getDate(index++));
         specialCharge.setOldAmount(rs.getDouble(index++));
         // NEWAMOUNT is the last selected column, so index is not advanced.
         specialCharge.setNewAmount(rs.getDouble(index));
       }
       lines.add(specialCharge);
     }
     // The finally block still closes the result set and statement after this return.
     return lines;
   }catch(Exception ex) {
     ExceptionHandlerServer.handle(ex);
   }finally {
     DbUtils.close(rs, stmt);
   }
   // Reached only when the handler returns normally after an exception, so the caller then gets
   // null rather than a list.
   return null;
 }
}
