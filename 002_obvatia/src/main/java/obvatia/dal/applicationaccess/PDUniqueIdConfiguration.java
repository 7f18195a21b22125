/*
 * Stores unique ID code configurations in the UNIQUEIDCONFIGURATION table and keeps one database
 * sequence per generating configuration in step with each row. The SQL strings set in the
 * constructor are filled in by createOrStore and read back by loadInfo, and they must keep the
 * same column order. After each create or store, a hook creates the sequence or drops it,
 * depending on the current and the previously loaded generate flag. Removal runs as a before/after
 * pair that passes the loaded row through a session variable. The remaining query methods check
 * range overlaps, count codes in use and look up configurations, all on the Transaction
 * connection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. The generic PersistenceDelegate base runs the CREATE, STORE, LOAD and
 * REMOVE statements prepared here and calls the create, store, loadInfo and action hooks defined
 * below.
 */
@Repository
public final class PDUniqueIdConfiguration extends PersistenceDelegate<UniqueIdConfiguration> implements IPDUniqueIdConfiguration {

  /**
   * Sets the four base-class SQL strings that the inherited create, store, load and remove paths
   * prepare and then hand to create, store and loadInfo.
   */
  public PDUniqueIdConfiguration(){
      // Column order here is the bind order in createOrStore when it is creating: the id first,
      // then fourteen values. getParams(15) supplies the value list, so its count must match these
      // fifteen columns.
      CREATE="insert into UNIQUEIDCONFIGURATION " +
             "(uniqueidconfiguration_id, businessunit_id, packagetype, type, length, minimumrange " +
             "\t, maximumrange, primaryid, purchaseprice, supplier_id, currency_id, generateidcodes " +
             "\t, idcodeformat, systemuser_id, timestamp) values ("+getParams(15)+") ";
      // The key is the last placeholder, at position 15. This is why createOrStore binds the id
      // after the fourteen data values when it is not creating.
      STORE="update UNIQUEIDCONFIGURATION " +
            "set businessunit_id = ?, packagetype = ?, type = ?, length = ?,  " +
            "\tminimumrange = ?, maximumrange = ?, primaryid = ?, purchaseprice = ?, " +
            "supplier_id = ?, currency_id = ?,  " +
            "\tgenerateidcodes = ?, idcodeformat = ?, systemuser_id = ?, " +
            "timestamp = ?   " +
            "where uniqueidconfiguration_id = ? ";
      // loadInfo reads by position, so column 2 is the business unit, 10 the supplier, 11 the
      // currency, 12 the generate flag and 15 the timestamp. Reordering this list means
      // renumbering loadInfo as well.
      LOAD="select uniqueidconfiguration_id, businessunit_id, packagetype, type, length, " +
           "minimumrange " +
           "\t, maximumrange, primaryid, purchaseprice, supplier_id, currency_id, generateidcodes " +
           "\t, idcodeformat, systemuser_id, timestamp from UNIQUEIDCONFIGURATION where uniqueidconfiguration_id = ? ";
      REMOVE="delete from UNIQUEIDCONFIGURATION where uniqueidconfiguration_id = ? ";
  }

  @Override
  protected void actionsAfterCreatePO(UniqueIdConfiguration obj) throws ServerArchipelException{
    // A new row runs the same sequence step as an update: with generation on, the sequence is
    // created; otherwise nothing is done, because isPrevGenerateIDCodes is only set by loadInfo.
    actionsAfterStorePO(obj);
  }

  /**
   * Creates the ID code sequence when generation is on. It drops the sequence only when generation
   * is now off but was on when the row was last loaded, which relies on loadInfo having set the
   * previous flag on this same object. For example, a stored package type 1 configuration of unit
   * code X switched from Y to N drops SEQ_UNIQUEITEM_X_1.
   */
  @Override
  protected void actionsAfterStorePO(UniqueIdConfiguration obj) throws ServerArchipelException{
    UniqueIdConfiguration uniqueidconfiguration = obj;
    //Before createSequence
    try{
      // Each store with generation on calls createSequence again, even when the range has not
      // changed. Package type 3 uses the fixed code CONTAINER instead of a business unit code, so
      // it does not need a business unit.
      if (uniqueidconfiguration.isGenerateIDCodes()){
        // package type 3: containers
        if(uniqueidconfiguration.getPackageType() == 3 ){
          createSequence(String.valueOf(uniqueidconfiguration.getPackageType()),"CONTAINER",uniqueidconfiguration.getMinimumRange(),uniqueidconfiguration.getMaximumRange());
        }else{
          createSequence(String.valueOf(uniqueidconfiguration.getPackageType()),uniqueidconfiguration.getBusinessUnit().getCode(),uniqueidconfiguration.getMinimumRange(),uniqueidconfiguration.getMaximumRange());
        }
      }else{
        // The null check on the business unit comes first because the non-container branch reads
        // its code to build the sequence name.
        if(uniqueidconfiguration.getBusinessUnit()!=null && uniqueidconfiguration.isPrevGenerateIDCodes()){
          if(uniqueidconfiguration.getPackageType() == 3){
            dropSequence("SEQ_UNIQUEITEM_CONTAINER_"+uniqueidconfiguration.getPackageType());
          }else{
            dropSequence("SEQ_UNIQUEITEM_"+uniqueidconfiguration.getBusinessUnit().getCode()+"_"+uniqueidconfiguration.getPackageType());
          }
        }
      }
    }catch(Exception e){
        ExceptionHandlerServer.handle(e);
    }
  }

  /**
   * Any failure while asking AppServer for the BAGTAGS module counts as the module being absent,
   * so countIDCodesInUse falls back to the UNIQUEITEM query.
   */
  private boolean hasBagTags() {
    boolean hasBagTags = false;
    try {
      hasBagTags = AppServer.getInstance().hasModule("BAGTAGS");
    }catch( Exception ex ) {
      hasBagTags = false;
    }
    return  hasBagTags;
  }

  /**
   * Runs before the row is deleted, because after removal loadInfo would find no data. The
   * business unit is fully loaded here so that its code is available for the sequence name later.
   */
  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException{
    //Before dropSequence
    UniqueIdConfiguration configObject = new UniqueIdConfiguration(id);
    loadInfo(configObject);
    if (configObject.getBusinessUnit() != null){
        genericLoadInfo(configObject.getBusinessUnit());
    }
    // Hands the loaded configuration to actionsAfterRemovePO through the session under the key
    // configObject. The two hooks must run in this order within one session.
    setSessionVariable("configObject", configObject);
  }

  @Override
  protected void actionsAfterRemovePO(long id) throws ServerArchipelException{
    // Reads back the object stored by actionsBeforeRemovePO, which holds the row's values from
    // before the delete.
    UniqueIdConfiguration configObject = getSessionVariable("configObject",null);
    // Uses the same names as actionsAfterStorePO: SEQ_UNIQUEITEM_CONTAINER_3 for containers and
    // SEQ_UNIQUEITEM_<unit code>_<package type> otherwise. Failures of the drop are ignored here.
    if (configObject.isGenerateIDCodes()){
     try {
        if(configObject.getPackageType() == 3){
          dropSequence("SEQ_UNIQUEITEM_CONTAINER_"+configObject.getPackageType());
        }else{
          dropSequence("SEQ_UNIQUEITEM_"+configObject.getBusinessUnit().getCode()+"_"+configObject.getPackageType());
        }
      }catch(Exception e ){
      }
    }
  }

  /**
   * Lists configurations joined to their currency, supplier and business unit codes and ordered by
   * length. The optional business unit list is applied before the ordinary selection criteria.
   */
  @Override
  public ArrayList<UniqueIdConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<UniqueIdConfiguration> al = null;
    try {
      String sqlStatement = "SELECT A.UNIQUEIDCONFIGURATION_ID,A.BUSINESSUNIT_ID,A.PACKAGETYPE,A.TYPE,A.LENGTH,A.MINIMUMRANGE,A.MAXIMUMRANGE,A.PRIMARYID,A.PURCHASEPRICE,A.SUPPLIER_ID,A.CURRENCY_ID,A.GENERATEIDCODES,A.IDCODEFORMAT,A.SYSTEMUSER_ID,A.TIMESTAMP, BUSINESSUNIT.CODE,CURRENCY.CODE,SUPPLIER.SUPPLIERNUMBER,SUPPLIER.NAME FROM UNIQUEIDCONFIGURATION A left outer join CURRENCY on A.CURRENCY_ID = CURRENCY.CURRENCY_ID  left outer join SUPPLIER on A.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID  left outer join BUSINESSUNIT on A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";
      String sqlWhere = "WHERE (1 = 1) ";
      SelectionCriteria.ConditionObject co = null;
	  ArrayList bUs = null;
	  // The customerActivitiesBUs condition holds a list of BusinessUnit objects rather than a
	  // column value. It is removed from the caller's criteria so that getSQLWhere does not turn
	  // it into SQL a second time. This changes the passed SelectionCriteria.
	  if (sc!=null && sc.getConditionForField("customerActivitiesBUs")!=null){
		  co = sc.getConditionForField("customerActivitiesBUs");

		  if(co != null) {
				bUs = (ArrayList)co.value;
				sc.removeCondition(sc.getConditionForField("customerActivitiesBUs"));
		  }
		  // With three units, for example, one IN condition on A.BUSINESSUNIT_ID with three
		  // placeholders is appended. An empty list adds no filter.
		  if(bUs != null && bUs.size() > 0)
			sqlWhere += (" AND " + ABSUtil.prepareConditionsForSqlInSplitted("A.BUSINESSUNIT_ID", bUs.size()));
	  }

      // The criteria placeholders come after the business unit placeholders in the WHERE text, so
      // binding must follow the same order.
      String sqlWhereSC = getSQLWhere(sc);
      if (sqlWhereSC != null)
        sqlWhere = sqlWhere.concat(" AND " + sqlWhereSC);
      sqlStatement = sqlStatement.concat(sqlWhere + " ORDER BY A.LENGTH ");
      stmt = con.prepareStatement(sqlStatement);
      //fill bind variables for the business units, then from selection criteria
      int index = 1;
	  // The business unit IDs fill positions 1..n, and index ends at n+1, where doBindVariables
	  // starts. Without a unit list, it starts at 1.
	  if (bUs!=null){
		Iterator buIterator = bUs.iterator();
		while (buIterator.hasNext())
		{
			stmt.setLong(index++, ((BusinessUnit)buIterator.next()).getID());
		}
      }

      // sqlWhere always holds at least the 1 = 1 prefix here, so doBindVariables is called
      // whenever the statement gets this far.
      if (sqlWhere!=null) doBindVariables(index, stmt, sc);
      rs = stmt.executeQuery();
      // The fetch size only sets the list's starting capacity. The list still grows with every row
      // read.
      al = new ArrayList<UniqueIdConfiguration>(rs.getFetchSize());

      while (rs.next()) {
        long id = rs.getLong(1);
        UniqueIdConfiguration uniqueidconfiguration = new UniqueIdConfiguration(id);
        long buID = rs.getLong(2);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing business unit apart
        // from an ID of 0. The supplier and currency columns are handled the same way below.
        if (rs.wasNull()) {
        uniqueidconfiguration.setBusinessUnit(null);
        } else {
        uniqueidconfiguration.setBusinessUnit(new BusinessUnit(buID));
        }
      uniqueidconfiguration.setPackageType(rs.getInt(3));
      //PackageType
      uniqueidconfiguration.setType(rs.getInt(4));
      //Type
      uniqueidconfiguration.setLength(rs.getInt(5));
      //Length
      uniqueidconfiguration.setMinimumRange(rs.getString(6));
      //MinimumRange
      uniqueidconfiguration.setMaximumRange(rs.getString(7));
      //MaximumRange
      uniqueidconfiguration.setPrimaryID("Y".equals(rs.getString(8)));
      //PrimaryID
      uniqueidconfiguration.setPurchasePrice(rs.getDouble(9));
      //PurchasePrice
      long supplierID = rs.getLong(10);
        if (rs.wasNull()) {
        uniqueidconfiguration.setSupplier(null);
        } else {
        uniqueidconfiguration.setSupplier(new Supplier(supplierID));
      }
      long currencyID = rs.getLong(11);
        if (rs.wasNull()) {
        uniqueidconfiguration.setCurrency(null);
        } else {
        uniqueidconfiguration.setCurrency(new Currency(currencyID));
      }
      // Flags are stored as Y/N strings. Any other value, including NULL, reads as false.
      uniqueidconfiguration.setGenerateIDCodes("Y".equals(rs.getString(12)));
      //GenerateIDCodes
      uniqueidconfiguration.setFormat(rs.getInt(13));
      //Format
      uniqueidconfiguration.setSystemUserID(rs.getLong(14));
      //SystemUserID
      uniqueidconfiguration.setTimestamp(rs.getTimestamp(15));
       //Timestamp
      if (uniqueidconfiguration.getBusinessUnit() != null){
        // Columns 16 to 19 come from the outer joins and are only copied when the matching foreign
        // key was present, so the referenced objects carry their display codes without a separate
        // load.
        uniqueidconfiguration.getBusinessUnit().setCode(rs.getString(16));
      }
      if (uniqueidconfiguration.getCurrency() != null){
        uniqueidconfiguration.getCurrency().setCode(rs.getString(17));
      }
      if (uniqueidconfiguration.getSupplier() != null){
        uniqueidconfiguration.getSupplier().setSupplierNumber(rs.getInt(18));
        uniqueidconfiguration.getSupplier().setName(rs.getString(19));
      }
      al.add(uniqueidconfiguration);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, UniqueIdConfiguration po) throws Exception {
    UniqueIdConfiguration uniqueidconfiguration = po;
    //Uniqueidconfiguration_ID
    stmt.setLong(1, uniqueidconfiguration.getID());
    ResultSet rs=null;
    try{
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, so the
        // failure passes through the ordinary SQL error path.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      long buID = rs.getLong(2);
        if (rs.wasNull()) {
        uniqueidconfiguration.setBusinessUnit(null);
        } else {
        uniqueidconfiguration.setBusinessUnit(new BusinessUnit(buID));
        }
      //BusinessUnit_ID

      uniqueidconfiguration.setPackageType(rs.getInt(3));
      //PackageType
      uniqueidconfiguration.setType(rs.getInt(4));
      //Type
      uniqueidconfiguration.setLength(rs.getInt(5));
      //Length
      uniqueidconfiguration.setMinimumRange(rs.getString(6));
      //MinimumRange
      uniqueidconfiguration.setMaximumRange(rs.getString(7));
      //MaximumRange
      uniqueidconfiguration.setPrimaryID("Y".equals(rs.getString(8)));
      //PrimaryID
      uniqueidconfiguration.setPurchasePrice(rs.getDouble(9));
      //PurchasePrice
      long supplierID = rs.getLong(10);
        if (rs.wasNull()) {
        uniqueidconfiguration.setSupplier(null);
        } else {
        uniqueidconfiguration.setSupplier(new Supplier(supplierID));
      }
      long currencyID = rs.getLong(11);
        if (rs.wasNull()) {
        uniqueidconfiguration.setCurrency(null);
        } else {
        uniqueidconfiguration.setCurrency(new Currency(currencyID));
      }
      //Currency_ID
      uniqueidconfiguration.setGenerateIDCodes("Y".equals(rs.getString(12)));
      //GenerateIDCodes
      uniqueidconfiguration.setPrevGenerateIDCodes(uniqueidconfiguration.isGenerateIDCodes());
      uniqueidconfiguration.setFormat(rs.getInt(13));
      //Format
      uniqueidconfiguration.setSystemUserID(rs.getLong(14));
      //SystemUserID
      uniqueidconfiguration.setTimestamp(rs.getTimestamp(15));
      //Timestamp

    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Completes a loaded configuration with its business unit details, the next sequence value when
   * generation is on, and the count and min/max of codes already in use within its range.
   */
  @Override
  public void loadDetails(UniqueIdConfiguration po) throws ServerArchipelException {
    UniqueIdConfiguration uniqueidconfiguration = po;
    if(uniqueidconfiguration.getBusinessUnit() != null){
      genericLoadInfo(uniqueidconfiguration.getBusinessUnit());
      if (uniqueidconfiguration.isGenerateIDCodes()){
        try {
          // The name follows the SEQ_UNIQUEITEM_<unit code>_<package type> pattern used when
          // dropping. The business unit has just been loaded, so its code is available.
          uniqueidconfiguration.setSequenceNextVal(getSequenceNextNumber("SEQ_UNIQUEITEM_"+uniqueidconfiguration.getBusinessUnit().getCode()+"_"+uniqueidconfiguration.getPackageType()));
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
      }
    }
    // Containers pass -1 as the business unit ID because the container queries in
    // countIDCodesInUse bind no business unit. Every other package type reads the business unit's
    // ID.
    if (uniqueidconfiguration.getPackageType() == 3 ){
      countIDCodesInUse(uniqueidconfiguration.isPrimaryID(), -1, uniqueidconfiguration.getMinimumRange(), uniqueidconfiguration.getMaximumRange(), uniqueidconfiguration.getLength(), uniqueidconfiguration);
    }else{
      countIDCodesInUse(uniqueidconfiguration.isPrimaryID(), uniqueidconfiguration.getBusinessUnit().getID(), uniqueidconfiguration.getMinimumRange(), uniqueidconfiguration.getMaximumRange(), uniqueidconfiguration.getLength(), uniqueidconfiguration);
    }
  }

  /**
   * Binds one configuration into either the CREATE or the STORE statement. When creating, a new
   * table id is fetched and bound at position 1 and stored on the object, and the data values
   * follow at 2 to 15. When storing, the data values take 1 to 14 and the existing id goes at 15,
   * matching the STORE text.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception {
    long id = 0;
    int index = 1;
    UniqueIdConfiguration uniqueidconfiguration = (UniqueIdConfiguration)po;
    if (createOperation) {
      // The id comes from getTableNextID on the transaction's connection and is set on the object
      // before the insert runs, so it is on the object even if the insert then fails.
      id = getTableNextID(Transaction.getConnection(), "UNIQUEIDCONFIGURATION");
      stmt.setLong(index++, id);
      po.setID(id);
    }
    //BusinessUnit_ID
    if (uniqueidconfiguration.getBusinessUnit() == null) {
      // Null references are bound as typed NUMERIC nulls, and the same is done for the supplier
      // and currency.
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index++, uniqueidconfiguration.getBusinessUnit().getID());
    }
    stmt.setInt(index++, uniqueidconfiguration.getPackageType());
    //PackageType
    stmt.setInt(index++, uniqueidconfiguration.getType());
    //Type
    stmt.setInt(index++, uniqueidconfiguration.getLength());
    //Length
    stmt.setString(index++, uniqueidconfiguration.getMinimumRange());
    //MinimumRange
    stmt.setString(index++, uniqueidconfiguration.getMaximumRange());
    //MaximumRange
    stmt.setString(index++, uniqueidconfiguration.isPrimaryID() ? "Y" : "N");
    //PrimaryID
    stmt.setDouble(index++, uniqueidconfiguration.getPurchasePrice());
    //PurchasePrice
    if (uniqueidconfiguration.getSupplier() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index++, uniqueidconfiguration.getSupplier().getID());
    }
    if (uniqueidconfiguration.getCurrency() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index++, uniqueidconfiguration.getCurrency().getID());
    }
    stmt.setString(index++, uniqueidconfiguration.isGenerateIDCodes() ? "Y" : "N");
    //GenerateIDCodes
    stmt.setInt(index++, uniqueidconfiguration.getFormat());
    //Format
    stmt.setLong(index++, sysUserID);
    //SystemUserID
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    // The timestamp bound just above is the current server time, not the object's own timestamp.
    // The key is only appended for updates.
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matches no row, for example a deleted id, raises NO_DATA_FOUND. An insert
    // affecting zero rows is not checked.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    // Returns the new id for inserts and 0 for updates.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, UniqueIdConfiguration po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, UniqueIdConfiguration po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Creates the sequence for a configuration; the four arguments are passed through unchanged.
   */
  public void createSequence(String extracode, String bucode, String startValue, String endValue) throws ServerArchipelException {
      createSequenceOracle(extracode,bucode,startValue,endValue);
  }

  /**
   * Calls PACK_UTILITIES.CREATEIDCODESEQUENCE with the SEQ_UNIQUEITEM prefix, the package type
   * code, the table and column that hold the codes, the business unit code and the range ends. The
   * dropped names SEQ_UNIQUEITEM_<code>_<type> are built from the same parts.
   */
  public void createSequenceOracle(String extracode, String bucode, String startValue, String endValue) throws ServerArchipelException {
    Connection conn=null;
    CallableStatement stmt=null;
    try{
        String tableName = "UNIQUEITEM";
        String primaryid="PRIMARYID";
        // Maps the package type code to the table that holds its codes. Type 2 uses
        // ACTIVESTOCKLOCATION with column UNIQUEID, types 3, 4 and 5 use their own tables with
        // PRIMARYID, and any other code keeps UNIQUEITEM.PRIMARYID.
        if (extracode.equals("2")){
            tableName = "ACTIVESTOCKLOCATION";
            primaryid = "UNIQUEID";
        }
        if (extracode.equals("3")){
            tableName = "CONTAINER";
        }
        if (extracode.equals("4")){
            tableName = "UNIQUEBUNDLE";
        }
        if (extracode.equals("5")){
            tableName = "UNIQUERESIDENTIALITEM";
        }
        String sqlStr="{call PACK_UTILITIES.CREATEIDCODESEQUENCE("+getParams(9)+")} ";
        conn= Transaction.getConnection();
        stmt=conn.prepareCall(sqlStr);
        stmt.setString(1, "SEQ_UNIQUEITEM");
        stmt.setString(2,extracode);
        stmt.setString(3,tableName);
        stmt.setString(4,primaryid);
        stmt.setString(5,bucode);
        stmt.setString(6,startValue);
        stmt.setString(7,endValue);
        stmt.setString(8,"BUSINESSUNIT_ID");
        // The ninth argument is always passed as an empty string.
        stmt.setString(9,"");
        stmt.execute();
    }catch (SQLException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
      throw new ServerArchipelException("",ex.getMessage());
    }catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }finally {
      DbUtils.close(stmt);
    }
  }

  private void dropSequence(String seqName) throws SQLException {
      dropSequenceOracle(seqName);
  }

  /**
   * Builds the DDL by concatenating the sequence name, so the name cannot be a bind parameter. Any
   * SQLException from the drop is discarded, so a missing sequence does not stop the caller.
   */
  private void dropSequenceOracle(String seqName) throws SQLException {
   PreparedStatement stmt=null;
   ResultSet rs=null;
   Connection conn= Transaction.getConnection();
   String sqlStatement="drop sequence "+seqName;
   try{
        stmt=conn.prepareStatement(sqlStatement);
        rs=stmt.executeQuery();
    } catch (SQLException e) {
    } finally {
      DbUtils.close(rs,stmt);
    }
  }


  /***************************************************************************
         checks for overlapping between ranges of id codes
         return an Arraylist with the overlapping uniqueidconfiguration objects
  ***************************************************************************/
  @Override
  public ArrayList checkOverlapMinMaxRanges(long id, long bu_id, String minValue, String maxValue, int type) throws ServerArchipelException {
    // Finds other configurations of the same package type and code length whose text range touches
    // [minValue, maxValue]. bu_id of 0 or less searches every business unit.
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
      // Two ranges overlap when the existing minimum <= the new maximum and the existing maximum
      // >= the new minimum. Both are compared as strings, which matches numeric order only because
      // the length filter keeps equal lengths. For example, a new 1000-1999 against an existing
      // 1500-2500 matches, since 1500 <= 1999 and 2500 >= 1000.
      String sqlStatement = "SELECT A.UNIQUEIDCONFIGURATION_ID,A.PACKAGETYPE,A.TYPE,A.LENGTH,A.MINIMUMRANGE,A.MAXIMUMRANGE,A.BUSINESSUNIT_ID,BUSINESSUNIT.CODE, A.GENERATEIDCODES FROM UNIQUEIDCONFIGURATION A left outer join BUSINESSUNIT on A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID WHERE A.UNIQUEIDCONFIGURATION_ID != ? AND A.MINIMUMRANGE <= ? AND A.MAXIMUMRANGE >= ? AND "+getSQLLenghtFunction()+"(MINIMUMRANGE) =  ? AND A.PACKAGETYPE = ? ";
      if (bu_id > 0)
        sqlStatement += " AND A.BUSINESSUNIT_ID = ?  ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      stmt.setString(2, maxValue);
      stmt.setString(3, minValue);
      // The length filter uses minValue's length, so minValue and maxValue are expected to have
      // the same length.
      stmt.setInt(4, minValue.length());
      stmt.setInt(5, type);
      // The sixth placeholder exists only when bu_id > 0, matching the condition that added it to
      // the SQL.
      if (bu_id > 0)
        stmt.setLong(6,bu_id);

      rs = stmt.executeQuery();
      ArrayList all = new ArrayList();
      while (rs.next()){
        long confID = rs.getLong(1);
        UniqueIdConfiguration uniqueidconfiguration = new UniqueIdConfiguration(confID);
        uniqueidconfiguration.setPackageType(rs.getInt(2));
        uniqueidconfiguration.setType(rs.getInt(3));
        uniqueidconfiguration.setLength(rs.getInt(4));
        uniqueidconfiguration.setMinimumRange(rs.getString(5));
        uniqueidconfiguration.setMaximumRange(rs.getString(6));
        BusinessUnit bu = null;
        long buID = rs.getLong(7);
        if(!rs.wasNull()){
          bu = new BusinessUnit(buID);
          bu.setCode(rs.getString(8));
        }
        uniqueidconfiguration.setBusinessUnit(bu);
        uniqueidconfiguration.setGenerateIDCodes(rs.getString(9).equals("Y"));

        all.add(uniqueidconfiguration);
      }
      return all;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Checks across all business units whether another generating configuration of this type and
   * code length overlaps the range numerically. id -1 means the configuration is new, so no row is
   * excluded.
   */
  @Override
  public boolean existsRangesOverlapForType(long id, String minValue, String maxValue, int type) throws ServerArchipelException {
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
      // The three OR branches cover an existing minimum inside the new range, an existing maximum
      // inside it, and an existing range enclosing it. For a new 100-200 against an existing
      // 50-300, only the third branch matches. to_number converts the ranges to numbers for the
      // comparison.
      String sqlStatement = "select uic.minimumrange, uic.*\n" +
        "  from uniqueidconfiguration uic\n" +
        "   where uic.packagetype = ?\n" +
        "   and uic.generateidcodes = 'Y'\n" +
        " and "+getSQLLenghtFunction()+"(MINIMUMRANGE) =  ?"+
        "   and ((to_number(uic.minimumrange) >= ? and to_number(uic.minimumrange) <= ?) or\n" +
        "      (to_number(uic.maximumrange) >= ? and to_number(uic.maximumrange) <= ?) or \n" +
        "      (to_number(uic.minimumrange) <= ? and to_number(uic.maximumrange) >= ?))\n";
      if(id != -1) {
        sqlStatement += " and uic.uniqueidconfiguration_id != ?";
      }

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, type);
      stmt.setLong(index++, minValue.length());
      stmt.setString(index++, minValue);
      stmt.setString(index++, maxValue);
      stmt.setString(index++, minValue);
      stmt.setString(index++, maxValue);
      stmt.setString(index++, minValue);
      stmt.setString(index++, maxValue);
      if(id != -1) {
        stmt.setLong(index++, id);
      }
      rs = stmt.executeQuery();

      // Any matching row means overlap, and only the first is read.
      return rs.next();
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally {
      DbUtils.close(rs, stmt);
    }

    // Reached only when ExceptionHandlerServer.handle returns. The method then reports an overlap.
    return true;
  }

  /**
   * The query is chosen by package type. Later assignments override earlier ones: types 5, 3, 2
   * and 4 each have their own table. Type 8 uses BAGTAG only when the BAGTAGS module is present;
   * otherwise it falls back to UNIQUEITEM, which is filtered by business unit like the default.
   * Codes are compared as strings, and the length filter keeps string order equal to numeric
   * order.
   */
  public void countIDCodesInUse(boolean primary, long bu_id, String minValue, String maxValue, int length, UniqueIdConfiguration config) throws ServerArchipelException {
    // Queries aggregate in one row, so the count, minimum and maximum in use are read together.
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
      // Default for primary codes. The later package type checks replace this text, so the last
      // matching assignment decides the query.
      String sqlStatement = "SELECT count(*),min(PRIMARYID),max(PRIMARYID) FROM UNIQUEITEM A WHERE A.BUSINESSUNIT_ID = ? AND A.PRIMARYID >= ? AND A.PRIMARYID <= ? AND "+getSQLLenghtFunction()+"(A.PRIMARYID) = ?";
      // Secondary codes for the default case come from SECONDARYUNIQUEITEM.
      if(!primary) sqlStatement = "SELECT count(*),min(SECONDARYID),max(SECONDARYID) FROM SECONDARYUNIQUEITEM A WHERE A.BUSINESSUNIT_ID = ? AND A.SECONDARYID >= ? AND A.SECONDARYID <= ? AND "+getSQLLenghtFunction()+"(A.SECONDARYID) = ?";
      if (config.getPackageType() == 5){
        if(primary){
          sqlStatement = "SELECT count(*),min(PRIMARYID),max(PRIMARYID) FROM UNIQUERESIDENTIALITEM A WHERE A.BUSINESSUNIT_ID = ? AND A.PRIMARYID >= ? AND A.PRIMARYID <= ? AND "+getSQLLenghtFunction()+"(A.PRIMARYID) = ?";
        }else{
          sqlStatement = "SELECT count(*),min(SECONDARYID),max(SECONDARYID) FROM SECONDARYIDRESIDENTIALITEM A WHERE A.BUSINESSUNIT_ID = ? AND A.SECONDARYID >= ? AND A.SECONDARYID <= ? AND "+getSQLLenghtFunction()+"(A.SECONDARYID) = ?";
        }
      }

      // Container queries have no business unit condition, which is why loadDetails passes -1 for
      // package type 3 and the bind below skips the business unit.
      if (config.getPackageType() == 3 ){
        sqlStatement = "SELECT COUNT(*), MIN(C.PRIMARYID), MAX(C.PRIMARYID) FROM CONTAINER C WHERE C.PRIMARYID >= ? AND C.PRIMARYID <= ? AND "+getSQLLenghtFunction()+"(C.PRIMARYID) = ? ";
        if(!primary){
          sqlStatement =
            "select count(*), min(t.secondaryid), max(t.secondaryid) " +
            "from secondarycontainer t " +
            "where t.secondaryid >= ? and t.secondaryid <= ? and " + getSQLLenghtFunction() + "(t.secondaryid) = ? ";

        }
      }

      if (config.getPackageType() == 2 ){
        sqlStatement = "select COUNT(*), MIN(T.UNIQUEID), MAX(T.UNIQUEID) from ACTIVESTOCKLOCATION T WHERE T.BUSINESSUNIT_ID = ? AND T.UNIQUEID >= ? AND T.UNIQUEID <= ? AND "+getSQLLenghtFunction()+"(T.UNIQUEID) = ? ";
      }
      if (config.getPackageType() == 4 ){
        sqlStatement = "SELECT COUNT(*), MIN(C.PRIMARYID), MAX(C.PRIMARYID) FROM UNIQUEBUNDLE C WHERE C.BUSINESSUNIT_ID = ? AND  C.PRIMARYID >= ? AND C.PRIMARYID <= ? AND "+getSQLLenghtFunction()+"(C.PRIMARYID) = ? ";
      }
      // Only package type 8 with the module present switches to BAGTAG. Without the module, type 8
      // keeps the UNIQUEITEM or SECONDARYUNIQUEITEM query.
      if (config.getPackageType() == 8 && hasBagTags()){
        sqlStatement = "SELECT COUNT(*), MIN(B.PRIMARYID), MAX(B.PRIMARYID) FROM BAGTAG B WHERE B.PRIMARYID >= ? AND B.PRIMARYID <= ? AND "+getSQLLenghtFunction()+"(B.PRIMARYID) = ? ";
      }
      stmt = con.prepareStatement(sqlStatement);
      int paramIndex = 1;
      // containers (3) and bag tags (8 with BAGTAGS) are not filtered by business unit
      if (config.getPackageType() != 3  && !(config.getPackageType() == 8 && hasBagTags()) ){
        stmt.setLong(paramIndex++, bu_id);
      }
      stmt.setString(paramIndex++, minValue);
      stmt.setString(paramIndex++, maxValue);
      stmt.setInt(paramIndex++, length);

      rs = stmt.executeQuery();

      // COUNT without GROUP BY yields one row even when nothing matches: a count of 0 with null
      // minimum and maximum.
      if (rs.next()){
        config.setNrIDCodesInUse(rs.getLong(1));
        config.setMinIDCodesInUse(rs.getString(2));
        config.setMaxIDCodesInUse(rs.getString(3));
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally {
      DbUtils.close(rs, stmt);
    }
  }


  //returns true if a secondaryid configuration object was configured for packageType
  @Override
  public boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException {
    // Returns true when at least one secondary (PRIMARYID = 'N') configuration exists for the
    // package type within the scope below.
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
      String sqlStatement = "SELECT A.UNIQUEIDCONFIGURATION_ID FROM UNIQUEIDCONFIGURATION A WHERE A.PACKAGETYPE = ? AND A.PRIMARYID = 'N' AND ";
      // Types 1 and 5 are looked up for the session's current business unit. Every other type
      // counts only configurations without a business unit, with NULL and 0 both treated as none
      // through nvl.
      if (packageType == 1 || packageType == 5){
        sqlStatement += " A.BUSINESSUNIT_ID = ? ";
      }else{
        sqlStatement += " nvl(A.BUSINESSUNIT_ID, 0) = 0 ";
      }
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setInt(i++, packageType);
      if (packageType == 1 || packageType == 5){
        stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID() );
      }
      // Criteria placeholders start right after the package type and the optional business unit.
      if (sqlWhere!=null) doBindVariables(i++, stmt, sc);

      rs = stmt.executeQuery();
      if (rs.next()){
        return true;
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Maps selection criteria property names to columns that use the A alias. bu_plantID refers to
   * the BUSINESSUNIT table that getCollection joins. Any unlisted name throws
   * IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property){
    if (property.equals("packageType")) return "A.PACKAGETYPE";
    if (property.equals("type")) return "A.TYPE";
    if (property.equals("generateIDCodes")) return "A.GENERATEIDCODES";
    if (property.equals("id")) return "A.UNIQUEIDCONFIGURATION_ID";
    if (property.equals("businessUnit")) return "A.BUSINESSUNIT_ID";
    if (property.equals("minimumRange")) return "A.MINIMUMRANGE";
    if (property.equals("maximumRange")) return "A.MAXIMUMRANGE";
    if (property.equals("primaryID")) return "A.PRIMARYID";
    if (property.equals("bu_plantID")) return "BUSINESSUNIT.PLANT_ID";
    else throw new IllegalArgumentException("Wrong property : " + property);
  }


  @Override
  public UniqueIdConfiguration getGenerateConfiguration(int packageType) throws ServerArchipelException {
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    // Looks up the session's current business unit and package type, and fills only the id and
    // length. Package type 7 matches whatever its generate flag is. If several rows match, only
    // the first returned is used.
    UniqueIdConfiguration configuration = null;
    try {
      // package type 7 does not require generated id codes
      String sqlStatement = "SELECT UNIQUEIDCONFIGURATION_ID,LENGTH FROM UNIQUEIDCONFIGURATION  WHERE BUSINESSUNIT_ID = ? AND PACKAGETYPE = ? "+(packageType != 7 ?"AND GENERATEIDCODES = 'Y'":"");

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      stmt.setInt(2, packageType);
      rs = stmt.executeQuery();
      // No matching row gives null rather than an exception.
      if(!rs.next()){
        return configuration;
      }
      long id = rs.getLong(1);
      configuration = new UniqueIdConfiguration(id);
      configuration.setLength(rs.getInt(2));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return configuration;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return configuration;
  }


  //Get all the distinct length values for a package type, optionally restricted to a plant
  @Override
  public ArrayList<Integer> getAllDistinctIDLengths(long plant_id, int type) throws ServerArchipelException {
     // Returns the distinct code lengths in ascending order. plant_id -1 covers all business
     // units; any other value restricts to business units of that plant.
     Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      String sqlStatement = "";
      if(plant_id != -1){
        sqlStatement =
            "SELECT DISTINCT A.LENGTH "+
            " FROM UNIQUEIDCONFIGURATION A " +
            "WHERE " +
            " A.PACKAGETYPE = ? AND A.BUSINESSUNIT_ID in (select B.BUSINESSUNIT_ID FROM BUSINESSUNIT B WHERE B.PLANT_ID = ? ) "+
            " ORDER BY A.LENGTH ";
      }else{
        sqlStatement = "SELECT DISTINCT A.LENGTH "+
        " FROM UNIQUEIDCONFIGURATION A " +
            "WHERE " +
            " A.PACKAGETYPE = ? "+
            " ORDER BY A.LENGTH ";
      }

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, type);
      if(plant_id != -1){
        stmt.setLong(2, plant_id);
      }

      rs = stmt.executeQuery();
      ArrayList<Integer> all = new ArrayList<Integer>();
      while (rs.next())
      all.add(rs.getInt(1));
      return all;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  @Override
  public UniqueIdConfiguration getMatchedConfigurationForIDCode(long businessUnitID, int packageType, String IDCode) throws ServerArchipelException {
    // A null or blank code returns null without touching the database.
    if(IDCode != null && !IDCode.trim().equalsIgnoreCase("")) {
      Connection con= Transaction.getConnection();
      PreparedStatement stmt=null;
      ResultSet rs=null;
      UniqueIdConfiguration configuration = null;
      try {
        // A code matches when its length equals the configuration length and it lies within the
        // range as a string. For example, 004512 matches a length 6 configuration from 004000 to
        // 004999. Only the first matching row is used.
        String sqlStatement = "select uic.uniqueidconfiguration_id, uic.type, uic.primaryid, uic.generateidcodes \n" +
                "from uniqueidconfiguration uic \n" +
                "where uic.businessunit_id = ? \n" +
                "      and uic.packagetype = ? \n" +
                "      and uic.length = ? \n" +
                "      and uic.minimumrange <= ? and ? <= uic.maximumrange";

        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, businessUnitID);
        stmt.setInt(idx++, packageType);
        stmt.setInt(idx++, IDCode.length());
        stmt.setString(idx++, IDCode);
        stmt.setString(idx++, IDCode);
        rs = stmt.executeQuery();
        if(!rs.next()){
          return configuration;
        } else {
          idx = 1;
          long uic_id = rs.getLong(idx++);
          configuration = new UniqueIdConfiguration(uic_id);
          configuration.setType(rs.getInt(idx++));
          configuration.setPrimaryID("Y".equals(rs.getString(idx++)));
          configuration.setGenerateIDCodes("Y".equals(rs.getString(idx++)));
          // The package type is copied from the argument rather than read from the row, since the
          // query already filters on it.
          configuration.setPackageType(packageType);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return configuration;
      } finally {
        DbUtils.close(rs, stmt);
      }
      return configuration;
    }
    return null;
  }

  /**
   * Same lookup as getGenerateConfiguration but for an explicit business unit instead of the
   * session's current one.
   */
  @Override
  public UniqueIdConfiguration getGenerateConfigurationBU(int packageType, long buID) throws ServerArchipelException {
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    UniqueIdConfiguration configuration = null;
    try {
      String sqlStatement = "SELECT UNIQUEIDCONFIGURATION_ID,LENGTH FROM UNIQUEIDCONFIGURATION  WHERE BUSINESSUNIT_ID = ? AND PACKAGETYPE = ? "+(packageType != 7 ?"AND GENERATEIDCODES = 'Y'":"");

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, buID);
      stmt.setInt(2, packageType);
      rs = stmt.executeQuery();
      if(!rs.next()){
        return configuration;
      }
      long id = rs.getLong(1);
      configuration = new UniqueIdConfiguration(id);
      configuration.setLength(rs.getInt(2));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return configuration;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return configuration;
  }

  /**
   * Returns every configuration of the package type across all business units, with id, length and
   * range only. On failure the list is returned empty or partly filled.
   */
  @Override
  public ArrayList getConfigurationForPackingAssistant(int packageType) throws ServerArchipelException {
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    ArrayList all = new ArrayList();
    try {
      String sqlStatement = "SELECT UNIQUEIDCONFIGURATION_ID, LENGTH, MINIMUMRANGE, MAXIMUMRANGE FROM UNIQUEIDCONFIGURATION  WHERE PACKAGETYPE = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, packageType);
      rs = stmt.executeQuery();
      while(rs.next()){
        long id = rs.getLong(1);
        UniqueIdConfiguration uniqueidconfiguration = new UniqueIdConfiguration(id);
        uniqueidconfiguration.setLength(rs.getInt(2));
        uniqueidconfiguration.setMinimumRange(rs.getString(3));
        uniqueidconfiguration.setMaximumRange(rs.getString(4));
        all.add(uniqueidconfiguration);
      }
      return all;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }

  /**
   * Checks for any configuration of package type 3. A failed query reports false.
   */
  @Override
  public boolean existsConfigurationForContainers() throws ServerArchipelException {
    Connection con= Transaction.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      String sqlStatement = "SELECT 1 FROM UNIQUEIDCONFIGURATION  WHERE PACKAGETYPE = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, 3);
      rs = stmt.executeQuery();
      if(!rs.next()){
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }

  @Override
  public int getModeForAssignChipScan(long buID, int packageType) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // code types: 'B' for type 1, 'C' for type 2
    int mode = 1;
    // Decides the chip scan mode from the primary and secondary configurations of types 1 and 2 in
    // one business unit. Each type is aggregated into a comma list per primary flag, as B for type
    // 1 and C for type 2. Any missing or unexpected row raises an exception, which is handed to
    // ExceptionHandlerServer.handle; if that returns, the default mode 1 is kept.
    try {
      try {
        // On versions from 11.2 up, listagg builds the sorted code list. Older versions call
        // stragg instead. Sorting in descending order puts the Y (primary) group before the N
        // group.
        String sqlStatement =
          "SELECT primaryid, " +
          ( AppServer.getInstance().isOracleVersionGreaterOrEqualWith(11, 2) ? "listagg(code, ',') WITHIN GROUP(ORDER BY code)" : "stragg(code)" ) + " codes " +
          "  FROM (select distinct decode(uidc.type, 1, 'B', 2, 'C') code, " +
          "                        uidc.primaryid " +
          "          from uniqueidconfiguration uidc " +
          "         where uidc.packagetype = ? " +
          "           and uidc.type in (1, 2) " +
          "           and uidc.businessunit_id = ?) " +
          " GROUP BY primaryid " +
          " order by primaryid desc";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setInt(1, packageType);
        stmt.setLong(2, buID);
        rs = stmt.executeQuery();
        // The first row must be the primary group, so a unit with only secondary configurations
        // fails this check.
        if( !rs.next() ){
          throw new ServerArchipelException("");
        }
        String primaryId;
        primaryId = rs.getString(1);
        if( !primaryId.equalsIgnoreCase("Y") ) {
          throw new ServerArchipelException("");
        }
        primaryId = rs.getString(2);
        // The second row must be the secondary group. Without secondary configurations, no mode is
        // chosen.
        if( !rs.next() ){
          throw new ServerArchipelException("");
        }
        String secondaryId;
        secondaryId = rs.getString(1);
        if( !secondaryId.equalsIgnoreCase("N") ) {
          throw new ServerArchipelException("");
        }
        secondaryId = rs.getString(2);

        // The same single code for both, for example B and B, cannot be resolved and is rejected.
        if( primaryId.length() == 1 && primaryId.equalsIgnoreCase(secondaryId) ) {
          throw new ServerArchipelException("");
        }
        // Mode 2 when the primary list is B alone, or B,C with secondary C. For example, primary B
        // with secondary C gives mode 2.
        if( primaryId.equalsIgnoreCase("B") || ( primaryId.equalsIgnoreCase("B,C") && secondaryId.equalsIgnoreCase("C") ) ) {
          mode = 2;
        }

        // Mode 1 when the primary is C alone, or B,C with secondary B.
        if( primaryId.equalsIgnoreCase("C") || ( primaryId.equalsIgnoreCase("B,C") && secondaryId.equalsIgnoreCase("B") ) ) {
          mode = 1;
        }

        // When both lists are B,C, the company short name decides between the two CustomerCode
        // constants. Any other company keeps mode 1.
        if( primaryId.equalsIgnoreCase("B,C") && secondaryId.equalsIgnoreCase("B,C")  ) {
          String companyName = AppServer.getInstance().getCompanyShortName();
          if(CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
            mode = 1;
          }
          if(CustomerCode.DFD.getCode().equalsIgnoreCase(companyName)) {
            mode = 2;
          }
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    } finally {
      DbUtils.close(rs, stmt);
    }

    return mode;
  }

  /**
   * Like getGenerateConfiguration but with no business unit filter. The first row the query
   * returns is used, and the query does not order the rows.
   */
  @Override
  public UniqueIdConfiguration getGenerateConfigurationForDatabase(int packageType) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    UniqueIdConfiguration configuration = null;
    try {
      String sqlStatement = "SELECT UNIQUEIDCONFIGURATION_ID,LENGTH FROM UNIQUEIDCONFIGURATION  WHERE PACKAGETYPE = ? " + (packageType != 7 ? "AND GENERATEIDCODES = 'Y'" : "");

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, packageType);
      rs = stmt.executeQuery();
      if(!rs.next()) {
        return configuration;
      }
      long id = rs.getLong(1);
      configuration = new UniqueIdConfiguration(id);
      configuration.setLength(rs.getInt(2));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return configuration;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return configuration;
  }


  /**
   * Builds a DTO for each configuration with id, length, type, range and code format.
   */
  @Override
  public List<UniqueIdConfigurationDTO> getConfigurationsForPlantAndPackType(int packType) throws ServerArchipelException {
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  List<UniqueIdConfigurationDTO> all = new LinkedList<UniqueIdConfigurationDTO>();
	  try {
		  String sqlStatement =
			  "SELECT UIC.UNIQUEIDCONFIGURATION_ID,\r\n" +
			  "       UIC.LENGTH,\r\n" +
			  "       UIC.PACKAGETYPE,\r\n" +
			  "       UIC.MINIMUMRANGE,\r\n" +
			  "       UIC.MAXIMUMRANGE,\r\n" +
			  "\t\t\t\tUIC.IDCODEFORMAT\r\n" +
			  "  FROM UNIQUEIDCONFIGURATION UIC\r\n";
		  // A packType of 0 or less applies no filter and returns every configuration.
		  if(packType > 0) {
			  sqlStatement +=
				  "  WHERE UIC.PACKAGETYPE = ? ";
		  }
		  stmt = con.prepareStatement(sqlStatement);
		  if(packType > 0) {
			  stmt.setInt(1, packType);
		  }
		  rs = stmt.executeQuery();
		  while (rs.next()) {
			  UniqueIdConfigurationDTO uidc = new UniqueIdConfigurationDTO();

			  uidc.setId(rs.getLong(1));
			  uidc.setLength(rs.getInt(2));
			  uidc.setPackageType(rs.getInt(3));
			  uidc.setMinRange(rs.getString(4));
			  uidc.setMaxRange(rs.getString(5));
			  uidc.setIdcodeformat(rs.getInt(6));
			  all.add(uidc);
		  }
		  return all;
	  } catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
	  } finally {
		  DbUtils.close(rs, stmt);
	  }
	  return all;
  }
}
