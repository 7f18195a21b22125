package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit{

  @Override
  public boolean hasSequences( String buCode) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";
    String hlpStr;

    try{
      // Looks up the sequence names in USER_SEQUENCES, so only the sequences of the connected
      // schema are seen. The result is true if at least one of the per-business-unit sequences
      // exists.
      sqlStatement = " SELECT 1 FROM DUAL WHERE EXISTS( select * from user_sequences s where ";
      hlpStr = "s.sequence_name = ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " )";
      stmt = con.prepareStatement(sqlStatement);
      // sequence names of the business unit, in the order of the placeholders above
      int idx = 1;
      stmt.setString(idx++, "SEQ_DELIVERYNOTE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CONSIGNMENT" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WEIGHINGTICKET" + "_" + buCode);
      stmt.setString(idx++, "SEQ_INVOICE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_STATEMENT" + "_" + buCode);
      stmt.setString(idx++, "SEQ_SOILTICKET" + "_" + buCode);
      stmt.setString(idx++, "SEQ_REMITBATCH" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CONTACTMGR" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WORKORDER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_UNIQUEITEM_" + buCode);
      stmt.setString(idx++, "SEQ_PURCHASEORDER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CLIENTINVOICE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CLIENTDELNOTE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_PICKLIST" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WEBORDER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WOREFERENCENUMBER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_EXTPRINTINVOICES" + "_" + buCode);
      stmt.setString(idx++, "SEQ_SHIPMENTLIST" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CLEANROOMBATCHNR" + "_" + buCode);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // When an error occurs the method reports true, so callers act as if sequences exist.
      return true;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }
  

  
  @Override
  public ArrayList getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dataArray = new ArrayList();
    Plant p= null;
    BusinessUnit bu;
    try {
      long sysUserID = getSysUserID();
      Connection con = Transaction.getConnection();
      String sqlStatement =
          "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, P.CODE, P.NAME "
          + "from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S, PLANT P "
          + "where S.SYSTEMUSER_ID = ? "
          + "       and S.USERGROUP_ID = BB.USERGROUP_ID "
          + "       and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
          + "       and B.PLANT_ID = P.PLANT_ID "
          + "      AND P.CODE >= ? AND P.CODE <= ? "
          + "      and B.CODE >= ? AND B.CODE <= ? order by P.CODE ASC, B.CODE ASC ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, sysUserID);
      stmt.setString(2, minPlantCode);
      stmt.setString(3, maxPlantCode);
      stmt.setString(4, minBUCode);
      stmt.setString(5, maxBUCode);

      rs = stmt.executeQuery();

      while (rs.next()) {
        bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        p = new Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);
        dataArray.add(bu);
      }

    } catch (Exception e) {
      // On failure the error is handled and the rows collected so far are returned, which may be
      // an empty list.
      ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
      }
    }
    return dataArray;
  }
  
  @Override
  public ArrayList getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dataArray = new ArrayList();
    Plant p= null;
    BusinessUnit bu;
    try {
      long sysUserID = getSysUserID();
      Connection con = Transaction.getConnection();
      String sqlStatement =
    		  "select distinct b.* from businessunitactivities ba, businessunit b where ba.invoicedbybusinessunit_id = b.businessunit_id and b.plant_id = ?";


      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      rs = stmt.executeQuery();

      // Columns are read by position from b.*, so the mapping depends on the column order of the
      // BUSINESSUNIT table.
      while (rs.next()) {
        bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        p = new Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
      }
    }
    return dataArray;
  }

  
  /**
   * Checks each number-prefix column and rejects the business unit if another row already uses the
   * same value. When the unit is already stored (id > 0), its own row is excluded from the count.
   */
  private void checkBUNoteNumberPrefix(BusinessUnit bu) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String prefixValue = null;
    // Each entry is both a column name placed directly into the SQL and a key for getPrefixValue.
    // A new entry needs a matching branch there, or its value binds as null.
    String[] prefix = { "PACKNOTENUMBERPREFIX",
                        "WEIGHINGTICKETNUMBERPREFIX",
                        "CONSIGNMENTNOTENUMBERPREFIX",
                        "INVOICENUMBERPREFIX",
                        "REMITBATCHNUMBERPREFIX",
                        "STATEMENTNUMBERPREFIX",
                        "SOILTICKETNUMBERPREFIX",
                        "CONTACTMGRNUMBERPREFIX",
                        "WORKORDERNUMBERPREFIX",
                        "PURCHASEORDERNUMBERPREFIX",
                        "CLIENTDELNOTENUMBERPREFIX", 
                        "CLIENTINVOICEPREFIX",
                        "PICKLISTNUMBERPREFIX", 
                        "WEBORDERNUMBERPREFIX" };


    try {
      for (int i = 0; i < prefix.length; i++ ) {
        // Closes the previous iteration's statement before a new one is prepared on the same
        // connection.
        DbUtils.close(stmt);
        stmt = conn.prepareStatement("select count(*) from businessunit where " + prefix[i] + " = ? " +
                        (bu.getID() > 0? "and businessunit_id != ?" : ""));
        stmt.setString(1, getPrefixValue(bu, prefix[i]));
        if (bu.getID() > 0)
          stmt.setLong(2, bu.getID());

        rs = stmt.executeQuery();
        if (rs.next()) {
          if (rs.getLong(1) > 0) {
            // A count above zero means the prefix is already taken, and the first clash found
            // stops the check.
            throw new UniqueConstrainedException("", getResourceBundle().getString("msgA_combination_of") + " (" + prefix[i] + ") " + getResourceBundle().getString("msgAlready_exists") );
          }
        } else {
            // A count(*) query always returns a row, so reaching this point means the result set
            // was unusable.
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        }
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally{
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Maps a prefix column name to the matching getter on the business unit. An unknown name returns
   * null.
   */
  private String getPrefixValue(BusinessUnit bu, String prefixColumn){
    if (prefixColumn.equals("PACKNOTENUMBERPREFIX")){
      return bu.getPackNoteNumberPrefix();
    }
    else if (prefixColumn.equals("WEIGHINGTICKETNUMBERPREFIX")){
      return bu.getWeighingTicketNumberPrefix();
    }
    else if (prefixColumn.equals("CONSIGNMENTNOTENUMBERPREFIX")){
      return bu.getConsignmentNoteNumberPrefix();
    }
    else if (prefixColumn.equals("INVOICENUMBERPREFIX")){
      return bu.getInvoiceNumberPrefix();
    }
    else if (prefixColumn.equals("REMITBATCHNUMBERPREFIX")){
      return bu.getRemitBatchNumberPrefix();
    }
    else if (prefixColumn.equals("STATEMENTNUMBERPREFIX")){
      return bu.getStatementNumberPrefix();
    }
    else if (prefixColumn.equals("SOILTICKETNUMBERPREFIX")){
      return bu.getSoilTicketNumberPrefix();
    }
    else if (prefixColumn.equals("CONTACTMGRNUMBERPREFIX")){
      return bu.getContactMgrNumberPrefix();
    }
    else if (prefixColumn.equals("WORKORDERNUMBERPREFIX")){
      return bu.getWorkOrderNumberPrefix();
    }
    else if (prefixColumn.equals("PURCHASEORDERNUMBERPREFIX")){
      return bu.getPurchaseOrderNumberPrefix();
    }
    else if (prefixColumn.equals("CLIENTDELNOTENUMBERPREFIX")) {
    	return bu.getClientDelNoteNumberPrefix();
    }
    else if (prefixColumn.equals("CLIENTINVOICEPREFIX")) {
    	return bu.getClientInvoiceNumberPrefix();
    }
    else if (prefixColumn.equals("PICKLISTNUMBERPREFIX")) {
    	return bu.getPickListNumberPrefix();
    	}
    else if (prefixColumn.equals("WEBORDERNUMBERPREFIX")) {
      return bu.getWebOrderNumberPrefix();
    }
    return null;
  }

  @Override
  public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";
    String currentBatchNo = "";
    try{
      // FOR UPDATE locks the business unit row until the transaction ends, so two callers reading
      // the same counter get consecutive numbers rather than the same one.
      sqlStatement = "select currentbatchno from businessunit b where b.businessunit_id = ? for update";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        currentBatchNo = rs.getString(1);
      } else {
        // An unknown business unit id yields an empty string, and neither table is updated.
        return "";
      }
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

      // The stored value is an 8-digit yyyyMMdd date followed by a 4-digit counter. A value from
      // an earlier day, a null or an empty value restarts the counter at 0001; a value from today
      // is incremented. Example: 202401150007 on that same day becomes 202401150008.
      if (currentBatchNo == null || currentBatchNo.equals("") || !(currentBatchNo.substring(0, 8).equals(sdf.format(new Date(System.currentTimeMillis()))))){
        currentBatchNo = sdf.format(new Date(System.currentTimeMillis())) + "0001";
      } else {
        currentBatchNo = currentBatchNo.substring(0, 8) +
                         ABSUtil.LeftPad(((Integer.parseInt(currentBatchNo.substring(8))) + 1) + "",
                                      4, '0');
      }

      // Both the business unit and the current workstation get the new number, in the same
      // transaction that holds the row lock.
      updateColumn("BUSINESSUNIT", "CURRENTBATCHNO", businessUnitID, currentBatchNo, Types.VARCHAR);
      updateColumn("WORKSTATION", "CURRENTBATCHNO", getSession().getWorkstation().getID(), currentBatchNo, Types.VARCHAR);

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      // On an SQL error the caller receives an empty string instead of a batch number.
      return "";
    } finally{
      DbUtils.close(rs, stmt);
    }

    return currentBatchNo;
  }


  @Override
  public BusinessUnit getMinBusinessUnitForPlantCode(String buCode) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;
    BusinessUnit bu = null;

    try{
      sqlStatement = " select b.businessunit_id from businessunit b where b.code = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, buCode);
      rs = stmt.executeQuery();
      if (rs.next()){
        bu = new BusinessUnit(rs.getLong(1));
        loadInfo(bu);
        genericLoadInfo(bu.getPlant());
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return bu;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return bu;
  }
  
  @Override
  public BusinessUnit getBusinessUnitCodeAndDesc(long buID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    return getBusinessUnitCodeAndDesc(con, buID);
  }

  
  @Override
  public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;
    BusinessUnit bu = null;

    try{
      sqlStatement = "select bu.businessunit_id,bu.code, bu.description\nfrom businessunit bu where bu.businessunit_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, buID);
      rs = stmt.executeQuery();
      if (rs.next()){
        bu = new BusinessUnit(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return bu;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return bu;
  }
  
  @Override
  public boolean isInquiryAllowed( long buID ) throws ServerArchipelException  {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement;
	    BusinessUnit bu = null;

	    try{
	      // AND binds tighter than OR, so a row is returned either when the user's group has
	      // switchboardclients = 1, or when the NOT EXISTS holds. The subquery uses min(), which
	      // always yields one row, so NOT EXISTS is never true.
	      sqlStatement = "select 1\n" +
	      			"from systemuser su, usergroup ug\n" +
	      			"where su.systemuser_id = ? \n" +
	      			"and su.usergroup_id = ug.usergroup_id\n" +
	      			"and ug.switchboardclients = ? or \n" +
	      			"not exists \n" +
	      			"(select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
	      			"                where bu.usergroup_id = sysu.usergroup_id \n" +
	      			"                    and sysu.systemuser_id = ?\n" +
	      			"                     and bu.businessunit_id = ?)";
	      stmt = con.prepareStatement(sqlStatement);
	      long sysID = getSession().getSysUserProfile().getID();
	      int idx = 1;
	      stmt.setLong(idx++, sysID);
	      stmt.setInt(idx++, 1);
	      stmt.setLong(idx++, sysID);
	      stmt.setLong(idx++, buID );
	      rs = stmt.executeQuery();
	      if (rs.next() ) {
	    		  return true;
	      }
	      return false;
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	      return false;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	  }
 
  @Override
  public BusinessUnit getBusinessUnitOfStop( long stopID) throws ServerArchipelException  {
    BusinessUnit businessUnit = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";

    try{
      sqlStatement =  "  select c.defaultbusinessunit_id\n"+
                        "     from stop s, customer_link cl, customer c\n"+
                        "     where s.stop_id = ? and\n"+
                        "     s.customer_link_id = cl.customer_link_id and \n"+
                        "     c.customer_id = cl.customer_id  "
      ;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()){
        long id = rs.getLong(1);
        // getLong returns 0 for a SQL NULL, so wasNull is what tells a missing default unit apart
        // from id 0.
        if (!rs.wasNull()){
          businessUnit = new BusinessUnit(id);
          load(businessUnit);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return businessUnit;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return businessUnit;
  }

  @Override
  public BusinessUnit getBusinessUnitOfRouteControl( long rcID) throws ServerArchipelException  {
      BusinessUnit businessUnit = null;
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = "";

      try{
        // Uses the route's lowest stop_id as its first stop and takes that stop's customer default
        // business unit, but only when that unit belongs to the route's plant. Otherwise no row is
        // returned and the result is null.
        sqlStatement =  " select c.defaultbusinessunit_id , s.stop_id , rc.routecontrol_id \n"+
                        "   from stop s, routecontrol rc, customer_link cl, customer c, businessunit bu \n"+
                        "    where s.routecontrol_id = rc.routecontrol_id and \n"+
                        "          s.stop_id = (select min(stop_id) from stop where stop.routecontrol_id =rc.routecontrol_id ) and\n"+
                        "          s.customer_link_id = cl.customer_link_id and \n"+
                        "          c.customer_id = cl.customer_id  and rc.routecontrol_id = ? and"+
                        "           bu.plant_id = rc.plant_id  and \n"+
                        "          c.defaultbusinessunit_id = bu.businessunit_id ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, rcID);
        rs = stmt.executeQuery();
        if (rs.next()){
          long id = rs.getLong(1);
          if (!rs.wasNull()){
            businessUnit = new BusinessUnit(id);
            load(businessUnit);
          }
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return businessUnit;
      } finally {
        DbUtils.close(rs, stmt);
      }

      return businessUnit;
    }
  
  
}
