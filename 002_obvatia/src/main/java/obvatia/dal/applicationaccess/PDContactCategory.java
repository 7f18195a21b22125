/*
 * Persists contact categories in CONTACTCATEGORY, with their translated descriptions kept in
 * CONTACTCATEGORY_DESC through an injected DescriptionObjectPDHelper that is pointed at that table
 * after construction. The PersistenceDelegate base holds the four SQL strings set in the
 * constructor; create and store both go through createOrStore, which binds the parameters, runs
 * the statement and then writes the descriptions. After a create or store that marks a category as
 * default, the other categories that are still default lose that flag and are stored again.
 * Lookups read the Y/N column as a boolean and attach descriptions either from the helper or, when
 * a language code is given, from a join.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContactCategory
    extends PersistenceDelegate<ContactCategory> implements IPDContactCategory {

  /**
   * Shared helper that reads and writes the description rows; it is bound to CONTACTCATEGORY_DESC
   * in initialize.
   */
  private final DescriptionObjectPDHelper pdDescriptionObject;

  /**
   * Constructor.
   * @param pdDescriptionObject DescriptionObjectPDHelper
   */
  @Autowired
  public PDContactCategory(DescriptionObjectPDHelper pdDescriptionObject) {
    this.pdDescriptionObject = pdDescriptionObject;

    // Create puts the ID first, store puts it last in the where clause; createOrStore binds in
    // exactly these two orders.
    CREATE = "insert into CONTACTCATEGORY (contactcategory_id, code, defaultcontactcategory, systemuser_id, timestamp) values (?, ?, ?, ?, ?) ";
    STORE = "update CONTACTCATEGORY set code = ?, defaultcontactcategory = ?, systemuser_id = ?, timestamp = ? where contactcategory_id = ? ";
    LOAD = "select contactcategory_id, code, defaultcontactcategory, systemuser_id, timestamp from CONTACTCATEGORY where contactcategory_id = ? ";
    REMOVE = "delete from CONTACTCATEGORY where contactcategory_id = ? ";
  }


  @PostConstruct
  public void initialize() {
    // Runs after injection, so the helper knows its description table before any load or store of
    // descriptions.
    this.pdDescriptionObject.initialize("CONTACTCATEGORY_DESC");
  }

  /**
   * Actions to execute after the create operation has been executed.
   */
  protected void actionsAfterCreatePO(ContactCategory obj) throws ServerArchipelException {
    // Creating a default category needs the same clean-up of other defaults as storing one.
    actionsAfterStorePO(obj);
  }

  /** Performs specific business actions after store of persistent object. */
  protected void actionsAfterStorePO(ContactCategory obj) throws ServerArchipelException {
    ContactCategory comm = obj;
    // Only a category flagged as default affects the others; for a non-default one nothing else
    // changes.
    if (!comm.isDefaultContactCategory()) {
      return;
    }
    SelectionCriteria sc = new SelectionCriteria();
    // Selection of other than this comm.
    sc.addCondition("id", 2, Long.valueOf(comm.getID()), 9);
    ArrayList restCM = getCollection(sc);
    if ( (restCM == null) || (restCM.size() == 0)) {
      // No other contact categories in the system - we have nothing to check.
      return;
    }
    Iterator it = restCM.iterator();
    while (it.hasNext()) {
      ContactCategory cm = (ContactCategory) it.next();
      // Only categories still marked default are rewritten, so others are left with their
      // timestamp untouched.
      if (cm.isDefaultContactCategory()) {
        cm.setDefaultContactCategory(false);
        store(cm);
      }
    }
  }

  /**
   * Get all contact categories filled with the description on the given criteria.
   * @param sc SelectionCriteria
   * @return ArrayList
   */
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlStatement =
          "SELECT CONTACTCATEGORY_ID,CODE,DEFAULTCONTACTCATEGORY,SYSTEMUSER_ID,TIMESTAMP FROM CONTACTCATEGORY WHERE 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // Sorting by the flag descending puts the 'Y' category ahead of the 'N' ones, then orders by
      // code.
      sqlStatement = sqlStatement + " ORDER BY DEFAULTCONTACTCATEGORY DESC, CODE ASC";
      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when criteria produced a where clause, since otherwise the
      // statement has no placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        ContactCategory contactcategory = new ContactCategory(id);
        contactcategory.setCode(rs.getString(2));
        contactcategory.setDefaultContactCategory("Y".equals(rs.getString(3)));
        contactcategory.setSystemUserID(rs.getLong(4));
        contactcategory.setTimestamp(rs.getTimestamp(5));
        // Descriptions are loaded with a separate helper call per row.
        contactcategory.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(contactcategory.getID()));
        al.add(contactcategory);
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Loads additional info dependent of the object type from the database
   * and stores it in the object.
   *
   * @param stmt PreparedStatement
   * @param po PersistentObject
   */
  public void loadInfo(PreparedStatement stmt, ContactCategory po) throws Exception {

    ContactCategory contactcategory = po;

    // The caller supplies a statement prepared from LOAD; the ID is its only parameter and columns
    // 2 to 5 match that select list.
    stmt.setLong(1, contactcategory.getID());
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      contactcategory.setCode(rs.getString(2));
      contactcategory.setDefaultContactCategory("Y".equals(rs.getString(3)));
      contactcategory.setSystemUserID(rs.getLong(4));
      contactcategory.setTimestamp(rs.getTimestamp(5));
      contactcategory.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(contactcategory.getID()));
    }
    finally {
      // Only the result set is closed here; the statement belongs to the caller.
      DbUtils.close(rs);
    }
  }

  /**
   * Can be overriden to download complex composite objects.
   * Default implementation does nothing
   * @param po PersistentObject
   * @throws ServerArchipelException sae
   */
  public void loadDetails(ContactCategory po) throws ServerArchipelException {
    ContactCategory contactcategory = po;
  }

  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws
      Exception {
    long id = 0;

    ContactCategory contactcategory = (ContactCategory) po;

    int index = 1;
    // For create the new ID is drawn and bound as parameter 1; for store it is bound last.
    // Example: create binds id, code, flag, user, time as 1 to 5; store binds code, flag, user,
    // time, id as 1 to 5.
    if (createOperation) {
      id = getTableNextID(Transaction.getConnection(), "CONTACTCATEGORY");
      stmt.setLong(index++, id);
      po.setID(id);
    }
    stmt.setString(index++, contactcategory.getCode());
    // The boolean is stored as "Y" or "N", matching the "Y".equals checks on read.
    stmt.setString(index++, contactcategory.isDefaultContactCategory() ? "Y" : "N");
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // Zero rows only signals an error for an update; an update of an unknown ID becomes
    // NO_DATA_FOUND.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    // Descriptions are written after the main row, keyed by the new ID on create and the existing
    // ID on store.
    if (createOperation) {
      this.pdDescriptionObject.storeDescriptions(id, sysUserID, contactcategory.getAllDescriptions());
    }
    else {
      this.pdDescriptionObject.storeDescriptions(contactcategory.getID(), sysUserID, contactcategory.getAllDescriptions());
    }

    // Returns the new ID on create; on store it stays 0.
    return id;
  }

  /**
   * Create a new database record for this object
   * @param stmt PreparedStatement
   * @param po PersistentObject
   * @param sysUserID long
   * @throws Exception
   * @return long
   */
  public long create(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Save the object attributes in the database
   * @param stmt PreparedStatement
   * @param po PersistentObject
   * @param sysUserID long
   * @throws Exception
   */
  public void store(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * For given property returns the name of column in a database.
   * If property is not recognized the {@code java.lang.IllegalArgumentException} is thrown.
   * @param property String
   * @throws IllegalArgumentException
   * @return String
   */
  public String getDBColumnByProperty(String property) {
    // Only "id" maps to a column, so criteria on any other property fail with
    // IllegalArgumentException.
    if (property.equals("id")) {
      return "CONTACTCATEGORY_ID";
    }
    else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // Removes every description row of the category, so none is left pointing at the removed ID.
      String sqlStatement = "delete from CONTACTCATEGORY_DESC where CONTACTCATEGORY_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      stmt.executeUpdate();
      stmt.close();

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public ArrayList<ContactCategory> getAllContactCategoriesForLanguageCode(String languageCode) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ContactCategory> al = null;
    try {
      String sqlStatement = "";
      if (languageCode != null) {
        // With a language code the join limits the descriptions to that language's code; column 4
        // (lang.code) is selected but not read.
        sqlStatement = "select cc.contactcategory_id,        cc.code,        cc.defaultcontactcategory,        lang.code,        ccd.description  from contactcategory cc   "
            + "LEFT OUTER join contactcategory_desc ccd     on cc.contactcategory_id = ccd.contactcategory_id   JOIN languages lang     "
            + "ON (ccd.language_id = lang.language_id    AND lang.code = ?) ";
      }
      else {
        // Without a language the query returns only three columns, so descriptions must come from
        // the helper below.
        sqlStatement =
            " select cc.contactcategory_id,        cc.code,        cc.defaultcontactcategory   from contactcategory cc ";
      }

      stmt = con.prepareStatement(sqlStatement);
      if (languageCode != null) {
        stmt.setString(1, languageCode);
      }
      rs = stmt.executeQuery();
      al = new ArrayList<ContactCategory>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        ContactCategory contactcategory = new ContactCategory(id);
        contactcategory.setCode(rs.getString(2));
        contactcategory.setDefaultContactCategory("Y".equals(rs.getString(3)));
        // With a language code only the description in that language is read, otherwise all descriptions are loaded.
        if (languageCode != null) {
          contactcategory.setDescription(rs.getString(5));
        }
        else {
          contactcategory.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(contactcategory.getID()));
        }
        al.add(contactcategory);
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;

  }

}
