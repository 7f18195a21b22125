/*
 * Reads and writes label quantities in table ORLABELSPERWORKSTATION, where each row is identified
 * by workstation, product, size definition, finishing method and sterilization run and also
 * carries a quantity, an optional delivery point, a user id and a timestamp. The instance
 * initializer fills the inherited CREATE, STORE, REMOVE and LOAD strings, and create, store and
 * loadInfo only bind values into a statement handed to them, so their bind order must match those
 * strings. getCollection, removeObject and the print-label and ORLabel update methods prepare
 * their own SQL on the connection from Transaction.getConnection. They close their statements but
 * leave the connection open.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDOrLabelsPerWorkstation extends PersistenceDelegate<OrLabelsPerWorkstation> implements IPDOrLabelsPerWorkstation {

    {
        // Runs for each instance. Each string's placeholder order is mirrored by the binding in
        // createOrStore, loadInfo and removeObject, so a column moved in one place must be moved
        // in the other.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The session language drives both the description subselects and the language stored in
        // each DescriptionObject, so the texts and their language tag always agree.
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String crtLanguageID = String.valueOf(languageID);
        try {
            boolean fromReprint = false;
            // fromreprint is a switch, not a column filter. It is removed from the criteria before
            // getSQLWhere and doBindVariables run, so only real column conditions reach them.
            // Boolean.valueOf gives true only for the text "true" in any letter case; any other
            // value keeps the normal mode.
            SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("fromreprint") : null;
            if(co!=null){
              fromReprint = Boolean.valueOf(co.value.toString());
              sc.removeCondition(co);
            }
            // The row loop reads columns by position, so this select order is a contract. In
            // reprint mode WORKSTATION_ID is dropped and QUANTITY is summed, which merges
            // workstations. Example: two workstations each holding 3 labels for the same product,
            // size, method, run and delivery point give one row with quantity 6.
            String sqlStatement = new StringBuilder(" SELECT ").
                append(!fromReprint ? "ORLW.WORKSTATION_ID, " : "").
                append("P.PRODUCT_ID, P.CODE, P.FABRIC_ID, P.EANNUMBER, ").
                append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", crtLanguageID)).
                append(", ").
                append("SZ.SIZEDEFINITION_ID, SZ.CODE, ").
                append(getCFsDescriptionSubSelect("orlw.sizedefinition_id", "SIZEDEFINITION", crtLanguageID)).
                append(",FM.FINISHINGMETHOD_ID, FM.CODE,\n").
                append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", crtLanguageID)).
                append(" ").
                append(", fm.pricefactor ").
                append(",ORLW.STERILIZATIONRUN_ID,ORLW.DELIVERYPOINT_ID,").
                append(!fromReprint ? "ORLW.QUANTITY " : "sum(ORLW.QUANTITY) ").
                append("FROM ORLABELSPERWORKSTATION ORLW, PRODUCT P, SIZEDEFINITION SZ, FINISHINGMETHOD FM\n").
                append("WHERE ORLW.PRODUCT_ID = P.PRODUCT_ID\n").
                append("AND ORLW.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n").
                append("AND FM.FINISHINGMETHOD_ID = ORLW.FINISHINGMETHOD_ID \n").toString();

            // A null result means no conditions remain. In that case no AND clause is added and
            // the bind step below is skipped as well.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder("AND ").append(sqlWhere).toString());
            }
            if(fromReprint){
                // Grouping only happens in reprint mode, where the summed QUANTITY needs the other
                // non-aggregated columns grouped.
                sqlStatement = sqlStatement.concat("GROUP BY  P.PRODUCT_ID, P.CODE, P.FABRIC_ID, P.EANNUMBER," +
                  "P.CODE, SZ.CODE,SZ.SIZEDEFINITION_ID, orlw.sizedefinition_id, FM.FINISHINGMETHOD_ID, FM.CODE,\nfm.pricefactor, " +
                  "ORLW.STERILIZATIONRUN_ID, ORLW.DELIVERYPOINT_ID ");
            }
            sqlStatement = sqlStatement.concat("ORDER BY P.CODE, SZ.CODE");

           stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a hint used as the initial capacity, so it does not limit how
            // many rows are added.
            al = new ArrayList(rs.getFetchSize() );
            int idx = 1;
            while (rs.next()) {
                // idx restarts at 1 for every row. In reprint mode there is no workstation column,
                // so the product id is read from column 1 instead of column 2 and every later
                // column shifts down by one.
                idx = 1;
                OrLabelsPerWorkstation orLabelsPerWorkstation = new OrLabelsPerWorkstation();

                if(!fromReprint){
                  orLabelsPerWorkstation.setWorkstation(new Workstation(rs.getLong(idx++)));
                }
                orLabelsPerWorkstation.setProduct(new Product(rs.getLong(idx++)));
                orLabelsPerWorkstation.getProduct().setCode(rs.getString(idx++));
                orLabelsPerWorkstation.getProduct().setFabric(new Fabric(rs.getLong(idx++)));
                orLabelsPerWorkstation.getProduct().setEANNumber(rs.getLong(idx++));
                orLabelsPerWorkstation.getProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));

                orLabelsPerWorkstation.setSize(new SizeDefinition(rs.getLong(idx++)));
                orLabelsPerWorkstation.getSize().setCode(rs.getString(idx++));
                orLabelsPerWorkstation.getSize().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));

                orLabelsPerWorkstation.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                orLabelsPerWorkstation.getFinishingMethod().setCode(rs.getString(idx++));
                orLabelsPerWorkstation.getFinishingMethod().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                // The price factor is read as an int, so a fractional value in the column is
                // truncated here.
                orLabelsPerWorkstation.getFinishingMethod().setPriceFactor(rs.getInt(idx++));

                orLabelsPerWorkstation.setSterilizationRun(new SterilizationRun(rs.getLong(idx++)));
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing delivery
                // point apart from a real id of 0.
                long id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    orLabelsPerWorkstation.
                        setDeliveryPoint(new DeliveryPoint(id));
                }else {
                    orLabelsPerWorkstation.setDeliveryPoint(null);                  
                }
                // This is the plain quantity in normal mode and the per-group sum in reprint mode.
                orLabelsPerWorkstation.setQuantity(rs.getInt(idx++));

                al.add(orLabelsPerWorkstation);
            }

        } catch (SQLException e) {
            // If the handler returns instead of throwing, the method still returns al. That is
            // null when the failure came before the list was created, and otherwise holds only the
            // rows read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            //close result set, prepared statement
             DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, OrLabelsPerWorkstation po) throws Exception {
        OrLabelsPerWorkstation orLabelsPerWorkstation = po;
        int index = 1;
        // Binds the five key values in the order of the WHERE clause built by
        // getSQLSelectOneRecord.
        stmt.setLong(index++, orLabelsPerWorkstation.getWorkstation().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getProduct().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getSize().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getFinishingMethod().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getSterilizationRun().getID());
         
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
                // This is the same code removeObject checks for.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            index = 1;
            // Reads the values in the column order of getSQLSelectOneRecord: quantity, user,
            // timestamp, delivery point.
            orLabelsPerWorkstation.setQuantity(rs.getInt(index++));
            orLabelsPerWorkstation.setSystemUserID(rs.getLong(index++));
            orLabelsPerWorkstation.setTimestamp(rs.getTimestamp(index++));
            long id = rs.getLong(index++);
            if(!rs.wasNull()){
                orLabelsPerWorkstation.
                    setDeliveryPoint(new DeliveryPoint(id));
            }else {
                orLabelsPerWorkstation.setDeliveryPoint(null);                              
            }
        } finally{
            if(rs!=null){
                rs.close();
            }
        }
    }

    /**
     * For an insert, the values follow the column list of getSQLInsert. For an update, the four
     * SET values come first and the five key values last, as in getSQLUpdate. id is never
     * assigned, so the result is 0 on every path.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
      long id = 0;
      int index = 1;
      OrLabelsPerWorkstation orLabelsPerWorkstation = (OrLabelsPerWorkstation) po;
      if(createOperation){
        index = 1;
        stmt.setLong(index++, orLabelsPerWorkstation.getWorkstation().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getProduct().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getSize().getID());
        stmt.setInt(index++, orLabelsPerWorkstation.getQuantity());
        stmt.setLong(index++, orLabelsPerWorkstation.getFinishingMethod().getID());
            
        stmt.setLong(index++, sysUserID);
        // The timestamp comes from the application server clock at bind time, not from the
        // database.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if(orLabelsPerWorkstation.getDeliveryPoint()!=null){
	        stmt.setLong(index++,orLabelsPerWorkstation.getDeliveryPoint().getID());
        } else{
	        // An absent delivery point is written as SQL NULL of type NUMERIC. It is read back as
	        // null by loadInfo and getCollection.
	        stmt.setNull(index++,java.sql.Types.NUMERIC);
        }
        stmt.setLong(index++, orLabelsPerWorkstation.getSterilizationRun().getID());
      } else {
        stmt.setInt(index++, orLabelsPerWorkstation.getQuantity());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if(orLabelsPerWorkstation.getDeliveryPoint()!=null){
	        stmt.setLong(index++,orLabelsPerWorkstation.getDeliveryPoint().getID());
        } else{
	        stmt.setNull(index++,java.sql.Types.NUMERIC);
        }
        stmt.setLong(index++, orLabelsPerWorkstation.getWorkstation().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getProduct().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getSize().getID());
        stmt.setLong(index++, orLabelsPerWorkstation.getFinishingMethod().getID());
        //add sterilization run id
         stmt.setLong(index++, orLabelsPerWorkstation.getSterilizationRun().getID());
      }

      int rows = stmt.executeUpdate();
      // Only updates are checked: an update that matched no row is turned into NO_DATA_FOUND,
      // while the insert row count is ignored.
      if(!createOperation && rows == 0){
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      return id;
    }

    @Override
    public void removeObject(PersistentObject obj) throws ServerArchipelException {
        // Unlike create and store, this method prepares the REMOVE statement itself and closes it
        // in finally.
        OrLabelsPerWorkstation orLabelsPerWorkstation = (OrLabelsPerWorkstation) obj;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE);
            int index = 1;
            stmt.setLong(index++, orLabelsPerWorkstation.getWorkstation().getID());
            stmt.setLong(index++, orLabelsPerWorkstation.getProduct().getID());
            stmt.setLong(index++, orLabelsPerWorkstation.getSize().getID());
            stmt.setLong(index++, orLabelsPerWorkstation.getFinishingMethod().getID());
            stmt.setLong(index++, orLabelsPerWorkstation.getSterilizationRun().getID());
            int result = stmt.executeUpdate();

            // Deleting nothing counts as a failure, so removing a row that is already gone reports
            // NO_DATA_FOUND.
            if (result < 1) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } catch (SQLException sqle) {
            // When logging is switched off, the not-found case becomes a NoDataFoundException
            // whose message is the localized database error text plus the code. Otherwise it goes
            // to the handler like any other SQLException.
            if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                if (isLogNoDataFoundException()) {
                   ExceptionHandlerServer.handle(sqle);
                } else {
                    throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + sqle.getErrorCode() + ".", sqle.getMessage());
                }
            } else {
               ExceptionHandlerServer.handle(sqle);
            }
        } catch (Exception e) {
           // This also catches runtime failures such as a null workstation, product, size, method
           // or run while binding.
           ExceptionHandlerServer.handle(e);
        } finally {
            // Close the statement.
           DbUtils.close(stmt);
        }
    }

  @Override
  public void deleteForPrintLabels(long workstation,long productID,long sizeDefinition,long fmID) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlString = null;
    try {
      //construct query string
      sqlString =
          "delete from ORLabelsPerWorkstation where workstation_id = ? and product_id = ? and sizedefinition_id = ? and finishingmethod_id = ?"
        ;
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, workstation);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinition);
      stmt.setLong(4, fmID);
      stmt.executeUpdate();
    } finally {
       DbUtils.close(stmt);
    }
  }

  @Override
  public void updateForPrintLabels(int quantity,long workstation,long productID,long sizeDefinition,long fmID) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlString = null;
    try {
      sqlString =
          "update ORLabelsPerWorkstation set quantity = ? where workstation_id = ? and product_id = ? and sizedefinition_id = ? and finishingmethod_id = ?"
        ;
      stmt = con.prepareStatement(sqlString);
      stmt.setInt(1, quantity);
      stmt.setLong(2, workstation);
      stmt.setLong(3,productID);
      stmt.setLong(4, sizeDefinition);
      stmt.setLong(5, fmID);
      stmt.executeUpdate();
    } finally {
       DbUtils.close(stmt);
    }
  }

    /**
     * The insert id from createOrStore is always 0.
     */
    @Override
    public long create(PreparedStatement stmt, OrLabelsPerWorkstation po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * An update that matches no row ends in the NO_DATA_FOUND exception raised by createOrStore.
     */
    @Override
    public void store(PreparedStatement stmt, OrLabelsPerWorkstation po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectOneRecord() {
        return new StringBuilder().append("select QUANTITY, SYSTEMUSER_ID,         TIMESTAMP, DELIVERYPOINT_ID ").append("from ORLABELSPERWORKSTATION  where WORKSTATION_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID =? AND FINISHINGMETHOD_ID =? AND STERILIZATIONRUN_ID = ?").toString();
    }

    /**
     * getParams(9) supplies the value list for the nine listed columns, in the order createOrStore
     * binds them on create.
     */
    private static String getSQLInsert() {
       return new StringBuilder().
                append("insert into ORLABELSPERWORKSTATION (")
               .append("WORKSTATION_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, FINISHINGMETHOD_ID, SYSTEMUSER_ID,TIMESTAMP, DELIVERYPOINT_ID, STERILIZATIONRUN_ID ")
               .append(") values ( ")
               .append(getParams(9))
               .append(" )").toString();
    }

    /**
     * Four SET values followed by five key conditions give nine binds, matching the else branch of
     * createOrStore.
     */
    private static String getSQLUpdate() {
        return new StringBuilder().
                append("update ORLABELSPERWORKSTATION set ").
                append(" QUANTITY = ?, SYSTEMUSER_ID  = ?,       TIMESTAMP = ?, DELIVERYPOINT_ID = ?  where WORKSTATION_ID = ? " +
                       "AND PRODUCT_ID = ? AND SIZEDEFINITION_ID =? AND FINISHINGMETHOD_ID =? AND STERILIZATIONRUN_ID = ?").toString();
    }

    /**
     * The five key placeholders are bound by removeObject in this order.
     */
    private static String getSQLDelete() {
        return new StringBuilder().
                append("delete from ORLABELSPERWORKSTATION where WORKSTATION_ID = ? AND PRODUCT_ID = ? " +
                       "AND SIZEDEFINITION_ID =? AND FINISHINGMETHOD_ID =? AND STERILIZATIONRUN_ID = ?").toString();
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only these two property names are mapped, and the comparison is case-sensitive. Any
        // other name throws IllegalArgumentException, and a null name throws NullPointerException
        // from equals.
        if (property.equals("workstation")) {
            return "ORLW.WORKSTATION_ID";
        } else if (property.equals("sterilizationrun")) {
            return "ORLW.STERILIZATIONRUN_ID";
        } else {
            throw new IllegalArgumentException(new StringBuilder().
                    append("Wrong property : ").
                    append(property).toString());
        }
    }
    
    @Override
    public void updateORLabelForWorkstation(OrLabelsPerWorkstation orLabelsPerWorkstation,OrLabelsPerWorkstation prevOrLabel) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlString = null;
    try {
      // the row is located by the previous product, size and finishing method
      sqlString =
          "update ORLABELSPERWORKSTATION O\r\n" + 
          "   set O.QUANTITY           = ?,\r\n" + 
          "       O.DELIVERYPOINT_ID   = ?,\r\n" + 
          "       O.PRODUCT_ID         = ?,\r\n" + 
          "       O.SIZEDEFINITION_ID  = ?,\r\n" + 
          "       O.FINISHINGMETHOD_ID = ?,\r\n" + 
          "       O.SYSTEMUSER_ID      = ?,\r\n" + 
          "       O.TIMESTAMP          = ?\r\n" + 
          " where O.WORKSTATION_ID = ?\r\n" + 
          "   and O.STERILIZATIONRUN_ID = ?" +
          "   and O.PRODUCT_ID = ? and O.SIZEDEFINITION_ID = ? and O.FINISHINGMETHOD_ID = ?";

      stmt = con.prepareStatement(sqlString);
      int index = 1;
      stmt.setInt(index++,orLabelsPerWorkstation.getQuantity());
      if(orLabelsPerWorkstation.getDeliveryPoint()!=null){
        stmt.setLong(index++,orLabelsPerWorkstation.getDeliveryPoint().getID());
      } else {
        stmt.setNull(index++,java.sql.Types.NUMERIC);
      }
      stmt.setLong(index++, orLabelsPerWorkstation.getProduct().getID());
      stmt.setLong(index++, orLabelsPerWorkstation.getSize().getID());
      stmt.setLong(index++, orLabelsPerWorkstation.getFinishingMethod().getID());
      // The user id comes from the current session, whereas createOrStore receives it as a
      // parameter.
      stmt.setLong(index++, getSysUserID());//sysUserId
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

      //where
      stmt.setLong(index++, orLabelsPerWorkstation.getWorkstation().getID());
      // The WHERE values are bound in clause order: workstation, run, then the previous product,
      // size and finishing method.
      stmt.setLong(index++, orLabelsPerWorkstation.getSterilizationRun().getID());
      stmt.setLong(index++, prevOrLabel.getProduct().getID());
      stmt.setLong(index++, prevOrLabel.getSize().getID());
      stmt.setLong(index++, prevOrLabel.getFinishingMethod().getID());
      stmt.executeUpdate();
    } catch (SQLException se) {
        // SQL failures go to the handler. A statement that matches no row raises nothing here.
        ExceptionHandlerServer.handle(se);
    } finally {
       DbUtils.close(stmt);
    }

  }

}
