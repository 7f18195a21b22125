package obvatia.dal.plant;

import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getInvoiceBUsFromCustomerActivities(long, long, long, boolean)
   */
  @Override
  public ArrayList getInvoiceBUsFromCustomerActivities(long customerID,
                                                       long processingBUID,
                                                       long internalBUID,
                                                       boolean checkDefaultBU) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dataArray = new ArrayList();
    
    // Read before the query so the same current BU id drives both the SQL text and the bound
    // parameters.
    long currentBUID = this.getSession().getCurrentBusinessUnit().getID();
    
    try {
      Connection con = Transaction.getConnection();
      // The SQL is assembled from optional filters, and each "?" added here must be matched by one
      // setLong below in the same order. A processingBUID or internalBUID of zero or less means
      // "no filter". The default-BU clause is added only when checkDefaultBU is set and neither
      // given BU id equals the session's current BU; it then limits rows to activities where the
      // current BU is the processing, internal or invoice BU. Example: customer 7, processingBUID
      // 3, internalBUID 0, current BU 5, checkDefaultBU true gives four placeholders bound as 7,
      // 3, 5, 5, 5.
      String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description\n" +
                            "  from customeractivities ca, businessunit bu" +
                            "  where ca.invoicebusinessunit_id = bu.businessunit_id" +
                            "    and ca.customer_id = ? " +
                            ( ( processingBUID > 0 ) ? " and ca.processbusinessunit_id = ? " : "" ) +
                            ( ( internalBUID > 0 ) ? " and ca.internalprocessingbu_id = ? " : "" ) +
                            ( ( ( checkDefaultBU ) && ( processingBUID != currentBUID ) && ( internalBUID != currentBUID ) ) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "" )
                            ;

      stmt = con.prepareStatement(sqlStatement);
      // Placeholders are numbered from 1 and idx advances once per bound value, so optional
      // filters shift the positions of the ones after them.
      int idx = 1;
      stmt.setLong(idx++, customerID);
      if (processingBUID > 0) {
        stmt.setLong(idx++, processingBUID);
      }
      if (internalBUID > 0) {
        stmt.setLong(idx++, internalBUID);
      }
      // Same condition as the SQL fragment above; the two must stay identical or the placeholder
      // count and the bound values drift apart.
      if ( ( checkDefaultBU ) && ( processingBUID != currentBUID ) && ( internalBUID != currentBUID ) ) {
        // Three placeholders in the OR clause, all bound to the current BU id.
        stmt.setLong(idx++, currentBUID);
        stmt.setLong(idx++, currentBUID);
        stmt.setLong(idx++, currentBUID);
      }

      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
    }
    finally {
      // Closing is wrapped separately so a failure while closing goes through the same handler
      // instead of escaping the finally block.
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1, getSession().getSysUserProfile().getName());
      }
    }
    // Returns an empty list when nothing matches or the query fails before any row is read.
    return dataArray;
  }
  
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getDepositStockLocationForBU(long)
   */
  @Override
  public String getDepositStockLocationForBU(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;
    
    try {
      String sqlStatement = "SELECT BU.DEPOSITLOCATIONORCONTENTS\n" + 
                            "  FROM BUSINESSUNIT BU\n" + 
                            " WHERE BU.BUSINESSUNIT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      
      rs = stmt.executeQuery();
      // Only the first row is read; null is returned when the business unit has no row.
      if ( rs.next() ) {
        result = rs.getString(1);
      }
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
    
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getCollectionForComboSubcontractor(int)
   */
  @Override
  public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException {
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Only business units whose plant has the given subcontractor value are returned; the plant is
    // filled with its id only.
    String sqlStatement = "select bu.businessunit_id, bu.code, bu.description, bu.plant_id " +
                          "  from businessunit bu " +
                          " where bu.plant_id in " +
                          "       (select p.plant_id from plant p where p.subcontractor = ?)";

    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, subcontractorValue);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        bu.setPlant(new Plant(rs.getLong(4)));
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1, getSession().getSysUserProfile().getName());
      }
    }
    return dataArray;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getPrewashDays(long, int)
   */
  @Override
  public int getPrewashDays(long businessUnitID, int dayID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int prewashDays = 0;

    try {
      // Rows are ordered newest start date first, so the first row is the definition in force
      // today; definitions starting in the future are excluded by the STARTDATE filter.
      String sqlStatement = " SELECT B.PREWASH_DAY1, B.PREWASH_DAY2, B.PREWASH_DAY3, B.PREWASH_DAY4," +
      "         B.PREWASH_DAY5, B.PREWASH_DAY6, B.PREWASH_DAY7" +
      "  FROM BUPREWASHDAYSDEFINITION B" +
      "  WHERE B.BUSINESSUNIT_ID = ?" +
      "  AND B.STARTDATE <= ?" +
      "  ORDER BY B.STARTDATE DESC ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, businessUnitID);
      // The cutoff is the current date at call time, not a date supplied by the caller.
      stmt.setDate(2, new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      // With no definition in force, the result stays 0.
      if ( rs.next() ) {
        // dayID selects the matching PREWASH_DAYn column
        switch (dayID)
        {
        case 1:
          prewashDays = rs.getInt(1);
          break;
        case 2:
          prewashDays = rs.getInt(2);
          break;
        case 3:
          prewashDays = rs.getInt(3);
          break;
        case 4:
          prewashDays = rs.getInt(4);
          break;
        case 5:
          prewashDays = rs.getInt(5);
          break;
        case 6:
          prewashDays = rs.getInt(6);
          break;
        case 7:
          prewashDays = rs.getInt(7);
          break;
        default:
          prewashDays = 0;
          break;
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    
    return prewashDays;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#updateBusinessUnitInvoicePeriodCloseDate(long, java.sql.Date)
   */
  @Override
  public void updateBusinessUnitInvoicePeriodCloseDate(long buId, Date invoicePeriodCloseDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    String sqlStatement = "update businessunit \n" + 
                          "   set INVOICEPERIODCLOSEDATE = ? " + 
                          " where businessunit_id = ? ";
    
    // The statement is closed by try-with-resources; no result set is opened for an update.
    try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
      // The close date is written as given, so a null value is passed straight to the driver.
      stmt.setDate(1, invoicePeriodCloseDate);
      stmt.setLong(2, buId);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUsForActivity(long)
   */
  @Override
  public ArrayList<BusinessUnit> getAllBUsForActivity(long activityID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    
    try {
      // Inner join on businessunitactivities; a business unit appears once per matching row in
      // that table, since there is no distinct.
      String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n" +
                            "  from businessunitactivities ba, businessunit bu\n" +
                            " where ba.activity_id = ?\n" +
                            "   and bu.businessunit_id = ba.businessunit_id\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, activityID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        int index = 1;
        BusinessUnit bu = new BusinessUnit();
        bu.setID( rs.getLong( index++ ) );
        bu.setCode( rs.getString( index++ ) );
        bu.setDescription( rs.getString( index++ ) );
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAvailableBusinessUnitsForWorkflow()
   */
  @Override
  public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Inner joins to division, region and plant, so a business unit missing any of these links is
    // left out of the result.
    String sqlStatement = "select B.BUSINESSUNIT_ID,\r\n" + 
                          "       B.CODE,\r\n" + 
                          "       B.DESCRIPTION,\r\n" + 
                          "       B.PLANT_ID,\r\n" + 
                          "       B.SYSTEMUSER_ID,\r\n" + 
                          "       B.TIMESTAMP,\r\n" + 
                          "       P.CODE,\r\n" + 
                          "       DV.CODE,\r\n" + 
                          "       REG.CODE\r\n" + 
                          "  from BUSINESSUNIT B, DIVISION DV, REGION REG, PLANT P\r\n" + 
                          " where B.DIVISION_ID = DV.DIVISION_ID\r\n" + 
                          "   and B.REGION_ID = REG.REGION_ID\r\n" +
                          "   and B.PLANT_ID = P.PLANT_ID\r\n" 
                          ;

    try {
      stmt = con.prepareStatement(sqlStatement);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        // Column order in the select must match the order of the reads below, because idx advances
        // by one per read.
        int index = 1;
        BusinessUnit bu = new BusinessUnit();
        bu.setID( rs.getLong( index++ ) );
        bu.setCode( rs.getString( index++ ) );
        bu.setDescription( rs.getString( index++ ) );
        // The plant is created first from its id, and its code is set later from column 7, so this
        // order must be kept.
        bu.setPlant( new Plant( rs.getLong( index++ ) ) );
        bu.setSystemUserID( rs.getLong( index++ ) );
        bu.setTimestamp( rs.getTimestamp( index++ ) );
        bu.getPlant().setCode( rs.getString( index++ ) );
        // Division and region are created with only their code filled in, not their ids.
        bu.setDivision( new Division() );
        bu.getDivision().setCode( rs.getString( index++ ) );
        bu.setRegion( new Region() );
        bu.getRegion().setCode( rs.getString( index++ ) );
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUsManagingStockForPlant(long)
   */
  @Override
  public ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(long plantID) throws ServerArchipelException {
    
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();

    try {
      // BUMANAGE and BUSERVICE are two aliases of the same table: the plant filter applies to the
      // business unit managing the stockroom, and the returned units are those the stockroom
      // services. The PLANT table is listed without a join condition, so distinct is needed to
      // collapse the repeated rows.
      String sqlStatement = "select  distinct BUSERVICE.BUSINESSUNIT_ID, BUSERVICE.CODE, BUSERVICE.DESCRIPTION\n" +
                            "  from BUSINESSUNIT          BUMANAGE,\n" +
                            "       STOCKROOM             S,\n" +
                            "       STOCKROOMSSERVICINGBU SRBU,\n" +
                            "       PLANT                 P,\n" +
                            "       BUSINESSUNIT          BUSERVICE\n" +
                            " where SRBU.STOCKROOM_ID = S.STOCKROOM_ID\n" +
                            "   and SRBU.BUSINESSUNIT_ID = BUSERVICE.BUSINESSUNIT_ID\n" +
                            "   and S.MANAGEDBYBU_ID = BUMANAGE.BUSINESSUNIT_ID\n" +
                            "   and BUMANAGE.PLANT_ID = ? "
                            ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  @Override
  public List<String> getDepositInSterileOrNonSterile(long buId, boolean isSterile) throws ServerArchipelException {
    List<String> list = new ArrayList<>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The column name is picked from a fixed pair by the boolean, so no caller text enters the
    // SQL.
    String sqlStatement = new StringBuilder("select ")
      .append(isSterile ? " ORDBU.DEPOSITINSTERILE " : " ORDBU.DEPOSITINNONSTERILE ")
      .append(" from ORDELIVERBUSINESSUNIT ORDBU ")
      .append(" where ORDBU.DELIVERTOBUSINESSUNIT_ID = ?")
    .toString();
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, buId);
      rs = stmt.executeQuery();
      // One entry per matching ORDELIVERBUSINESSUNIT row; entries may be null when the column is
      // empty.
      while ( rs.next() ) {
        list.add(rs.getString(1));
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }
  
  @Override
  public String getDepositSterileOrNonSterile(long ORBusinessUnitID, long deliverToBusinessUnitID, boolean isSterile, boolean outLocation)
      throws ServerArchipelException 
  {
    String result = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Builds the column name from fixed parts. Example: outLocation true and isSterile false give
    // DEPOSITOUTNONSTERILE; outLocation false and isSterile true give DEPOSITINSTERILE.
    String location = new StringBuilder(" ORDBU.DEPOSIT").append(outLocation ? "OUT" : "IN").toString();
    String sqlStatement = new StringBuilder("select ")
      .append(location)
      .append(isSterile ? "STERILE " : "NONSTERILE ")
      .append(" from ORDELIVERBUSINESSUNIT ORDBU ")
      .append(" where ORDBU.ORBUSINESSUNIT_ID = ? ")
      .append("   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? ")
    .toString();
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, ORBusinessUnitID);
      stmt.setLong(2, deliverToBusinessUnitID);
      rs = stmt.executeQuery();
      // Only the first matching row is read; null is returned when the pair has no row.
      if ( rs.next() ) {
        result = rs.getString(1);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUORDeliverToBU(long)
   */
  @Override
  public ArrayList getAllBUORDeliverToBU(long orBUID) throws ServerArchipelException {

    ArrayList dataArray = new ArrayList();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Returns the business units that the given OR business unit delivers to.
    String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID " +  
    "  from BUSINESSUNIT B, " +  
    "\t\t\t\tORDELIVERBUSINESSUNIT A" +  
    "  where A.ORBUSINESSUNIT_ID = ? " +
    "\t\tand A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, orBUID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        bu.setPlant(new Plant(rs.getLong(4)));
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }
  
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUORProducingForBU(long)
   */
  @Override
  public ArrayList<BusinessUnit> getAllBUORProducingForBU(long orBUID) throws ServerArchipelException {

    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The reverse direction of the query above: returns the OR business units that deliver to the
    // given business unit, with their deposit locations.
    String sqlStatement = "select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID, BU.DEPOSITLOCATIONSTERILE, BU.DEPOSITLOCATIONNONSTERILE " +  
    "  from BUSINESSUNIT BU, " +  
    "\t\t\t\tORDELIVERBUSINESSUNIT ORBU" +  
    "  where ORBU.DELIVERTOBUSINESSUNIT_ID = ? " +
    "\t\tand ORBU.ORBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ";
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, orBUID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        int idx = 1;
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(idx++));
        bu.setCode(rs.getString(idx++));
        bu.setDescription(rs.getString(idx++));
        bu.setPlant(new Plant(rs.getLong(idx++)));
        bu.setDepositLocationSterile(rs.getString(idx++));
        bu.setDepositLocationNonSterile(rs.getString(idx++));
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }
  
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getORDeliverBU(long, long)
   */
  @Override
  public ORDeliverBusinessUnit getORDeliverBU(long orBusinessUnitID, long deliveryToBusinessUnitID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ORDeliverBusinessUnit deliverBU = null;

    try {
      String sqlStatement = "select ORDBU.DEPOSITINSTERILE, ORDBU.DEPOSITOUTSTERILE, ORDBU.DEPOSITINNONSTERILE, ORDBU.DEPOSITOUTNONSTERILE " +  
      "  from ORDELIVERBUSINESSUNIT ORDBU" +  
      "  where ORDBU.ORBUSINESSUNIT_ID = ? " +
      "   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? "
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, orBusinessUnitID);
      stmt.setLong(2, deliveryToBusinessUnitID);
      
      rs = stmt.executeQuery();
      // The result stays null when no row links the two business units. Both units are filled in
      // from the arguments with their ids only.
      if ( rs.next() ) {
        int idx = 1;
        deliverBU = new ORDeliverBusinessUnit();
        deliverBU.setOrBU(new BusinessUnit(orBusinessUnitID));
        deliverBU.setDeliverToBU(new BusinessUnit(deliveryToBusinessUnitID));
        // Column order is in-sterile, out-sterile, in-nonsterile, out-nonsterile, and it must
        // match the setters below.
        deliverBU.setDepositInSterile(rs.getString(idx++));
        deliverBU.setDepositOutSterile(rs.getString(idx++));
        deliverBU.setDepositInNonSterile(rs.getString(idx++));
        deliverBU.setDepositOutNonSterile(rs.getString(idx++));
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return deliverBU;
  }
}
