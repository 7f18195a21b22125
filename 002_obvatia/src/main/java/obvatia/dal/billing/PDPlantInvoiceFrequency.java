/*
 * Reads and writes rows of PLANTINVOICEFREQUENCY, each keyed by plant id, invoice frequency id and
 * document type. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE templates, and
 * loadInfo, createOrStore and removePlantInvoiceFrequency bind their placeholders in the same
 * order. The query methods run SQL on the connection from Transaction.getConnection() and build
 * PlantInvoiceFrequency objects with a nested InvoiceFrequency. They close what they open through
 * DbUtils and pass any failure to ExceptionHandlerServer.handle. Several queries bind fixed
 * frequency ids, frequency numbers or document types instead of taking them as arguments.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this delegate as a repository bean, and callers reach it through
 * IPDPlantInvoiceFrequency.
 */
@Repository
public final class PDPlantInvoiceFrequency extends PersistenceDelegate<PlantInvoiceFrequency> implements IPDPlantInvoiceFrequency {

  /**
   * Only sets the SQL templates. The order of each template's placeholders is the contract that
   * the bind methods below rely on.
   */
  public PDPlantInvoiceFrequency() {
    // Eight placeholders: the three key columns come first, then the five data columns. The create
    // branch of createOrStore fills them as indexes 1 to 8 in this order.
    CREATE = "insert into PLANTINVOICEFREQUENCY " +
      "(plant_id, invoicefrequency_id, documenttype, defaultfrequency, " +
      "correctioncutoffdate, systemuser_id, timestamp, keephistinvdataperiods) " +
      " values (?, ?, ?, ?, ?, ?, ?, ?)";
    // The five updated values come first and the three key columns last, in the WHERE clause. This
    // is why createOrStore binds the key after the data when it is not creating.
    STORE = "update PLANTINVOICEFREQUENCY set defaultfrequency = ?, " +
            "correctioncutoffdate = ?, systemuser_id = ?, " +
            " \ttimestamp = ?, keephistinvdataperiods = ? " +
            "  where plant_id = ? and invoicefrequency_id = ? and documenttype = ? ";
    // LOAD filters on plant, invoice frequency and document type, so loadInfo reads the row for the
    // object's own document type.
    LOAD = "select plant_id, invoicefrequency_id, documenttype, defaultfrequency, " +
    "correctioncutoffdate, systemuser_id, timestamp, keephistinvdataperiods from PLANTINVOICEFREQUENCY " +
    "where plant_id = ? " +
    " and \tinvoicefrequency_id = ? and documenttype = ? ";
    // Takes the same three-part key as LOAD and STORE. removePlantInvoiceFrequency binds it as
    // plant, frequency, document type.
    REMOVE = "delete from PLANTINVOICEFREQUENCY where plant_id = ? and invoicefrequency_id = ? and documenttype = ?";
  }

  /**
   * Returns every row that matches the selection criteria, each with its frequency filled in by
   * genericLoadInfo. Rows with frequency id 5 are left out unless the DIRECTINVOICEALLSERVICES
   * module is present.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    boolean directInvoiceAllServices = false;
    try {
      // If the module lookup throws, the exception is swallowed and the flag stays false, so the
      // query falls back to excluding frequency id 5.
      directInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
    } catch (ServerArchipelException e) {
      ;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try { // $NON-NLS-TRY-CATCH-BLOCK$
      // WHERE 0=0 lets each later condition start with "and"/" AND " whether or not the id-5
      // filter was added. For example, with the module absent and a criteria clause X, the text
      // ends "WHERE 0=0 and INVOICEFREQUENCY_ID <> 5 AND X".
      String sqlStatement = new StringBuilder(
        "SELECT PLANT_ID,INVOICEFREQUENCY_ID,DOCUMENTTYPE,DEFAULTFREQUENCY, ") // $NON-NLS-SQL$
        .append("SYSTEMUSER_ID,TIMESTAMP, CORRECTIONCUTOFFDATE, KEEPHISTINVDATAPERIODS ") // $NON-NLS-SQL$
        .append("FROM PLANTINVOICEFREQUENCY WHERE 0=0 ") // $NON-NLS-SQL$
        .append(!directInvoiceAllServices ? "and INVOICEFREQUENCY_ID <> 5" : "").toString(); // $NON-NLS$
      String sqlWhere = getSQLWhere(sc);
      // A null where-clause means the criteria add no filter, so no bind variables are set either.
      // The two checks must stay in step.
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString()); // $NON-NLS-SQL$
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      // The driver's fetch size only sets the list's starting capacity, not the row count. A fetch
      // size of 0 gives an empty list that grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        PlantInvoiceFrequency plantinvoicefrequency = new PlantInvoiceFrequency();
        plantinvoicefrequency.setPlant(new Plant(id));
        plantinvoicefrequency.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(2)));
        // The object's own ID is taken from the invoice frequency id in column 2, not from the
        // plant id.
        plantinvoicefrequency.setID(rs.getLong(2));
        plantinvoicefrequency.setDocumentType(rs.getInt(3));
        // Only the exact string "Y" maps to true. Every other flag value becomes false.
        plantinvoicefrequency.setDefaultFrequency(rs.getString(4).equals("Y"));  // $NON-NLS$ $NON-NLS$
        plantinvoicefrequency.setSystemUserID(rs.getLong(5));
        plantinvoicefrequency.setTimestamp(rs.getTimestamp(6));
        plantinvoicefrequency.setCorrectionDate(rs.getDate(7));
        plantinvoicefrequency.setKeepHistInvDataPeriods(rs.getInt(8));
        // Each row makes one further genericLoadInfo call for its InvoiceFrequency, so a result of
        // n rows costs n extra loads.
        genericLoadInfo(plantinvoicefrequency.getInvoiceFrequency());
        al.add(plantinvoicefrequency);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Runs on success and on failure, so the result set and statement are closed before al is
      // returned.
      DbUtils.close(rs, stmt);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
    return al;
  }

  /**
   * Looks up the plant's frequency for one document type whose invoicefrequencynumber is 110. It
   * returns only id, number and factory description, or null when no row matches.
   */
  @Override
  public InvoiceFrequency getMonthlyInvoiceFrequencyForStatementGenerationProcess(long plantId, int documentType) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InvoiceFrequency invoiceFrequency = null;

    int idx;

    try { // $NON-NLS-TRY-CATCH-BLOCK$
      String sqlStatement = "SELECT ifq.invoicefrequency_id, ifq.invoicefrequencynumber, ifq.factorydescription \n" + // $NON-NLS-SQL$
                            "FROM plantinvoicefrequency pifq, invoicefrequency ifq \n" + // $NON-NLS-SQL$
                            "WHERE pifq.invoicefrequency_id = ifq.invoicefrequency_id \n" + // $NON-NLS-SQL$
                            "      AND pifq.plant_id = ? \n" + // $NON-NLS-SQL$
                            "      AND pifq.documenttype = ? \n" + // $NON-NLS-SQL$
                            "      AND ifq.invoicefrequencynumber = ? "; // $NON-NLS-SQL$

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, plantId);
      stmt.setInt(idx++, documentType);
      // 110 is compared with ifq.invoicefrequencynumber, not with a frequency id.
      stmt.setInt(idx++, 110);

      rs = stmt.executeQuery();

      // Only the first matching row is read. Any further rows are ignored, and with no rows
      // invoiceFrequency stays null.
      if (rs.next()) {
        idx = 1;

        // invoice frequency
        invoiceFrequency = new InvoiceFrequency(rs.getLong(idx++));
        invoiceFrequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
        invoiceFrequency.setFactoryDescription(rs.getString(idx++));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
    return invoiceFrequency;
  }

  /**
   * Like getCollection, but joins INVOICEFREQUENCY in a single query so that each nested frequency
   * arrives already filled. It also attaches a description in the session's current language. It
   * applies no id-5 filter.
   */
  @Override
  public ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    // The language id is turned into a string and passed to getCFsDescriptionSubSelect, which adds
    // the description as the column after PRICEFREQUENCYNUMBER.
    long languageID = getSession().getCurrentLanguage().getID();

    int idx;
    try { // $NON-NLS-TRY-CATCH-BLOCK$
      // Column layout: 1 to 7 are plant-frequency fields, 8 to 13 are INV fields, and 14 comes
      // from the description sub-select. The idx++ reads below must follow this order exactly.
      String sqlStatement = new StringBuilder("SELECT PLANT_ID,\n") // $NON-NLS-SQL$
                                   .append("       PLANTINVOICEFREQUENCY.INVOICEFREQUENCY_ID,\n") // $NON-NLS-SQL$
                                   .append("       PLANTINVOICEFREQUENCY.DOCUMENTTYPE,\n") // $NON-NLS-SQL$
                                   .append("       PLANTINVOICEFREQUENCY.DEFAULTFREQUENCY,\n") // $NON-NLS-SQL$
                                   .append("       PLANTINVOICEFREQUENCY.SYSTEMUSER_ID,\n") // $NON-NLS-SQL$
                                   .append("       PLANTINVOICEFREQUENCY.TIMESTAMP,\n") // $NON-NLS-SQL$
                                   .append("       PLANTINVOICEFREQUENCY.CORRECTIONCUTOFFDATE,\n") // $NON-NLS-SQL$
                                   .append("       INV.INVOICEFREQUENCYNUMBER,\n") // $NON-NLS-SQL$
                                   .append("       INV.FACTORYDESCRIPTION,\n") // $NON-NLS-SQL$
                                   .append("       INV.SYSTEMUSER_ID,\n") // $NON-NLS-SQL$
                                   .append("       INV.TIMESTAMP,\n") // $NON-NLS-SQL$
                                   .append("       INV.DEFAULTFREQUENCY,\n") // $NON-NLS-SQL$
                                   .append("       INV.PRICEFREQUENCYNUMBER,")
                                   .append(getCFsDescriptionSubSelect("INV.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", new StringBuilder().append(languageID).toString()))
                                   .append( "  FROM PLANTINVOICEFREQUENCY,INVOICEFREQUENCY INV\n") // $NON-NLS-SQL$
                                   .append( "  WHERE PLANTINVOICEFREQUENCY.INVOICEFREQUENCY_ID = INV.INVOICEFREQUENCY_ID ").toString(); // $NON-NLS-SQL$

      // Criteria are appended with AND after the join condition, so the join always applies.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString()); // $NON-NLS-SQL$
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;
        PlantInvoiceFrequency plantinvoicefrequency = new PlantInvoiceFrequency();
        plantinvoicefrequency.setPlant(new Plant(rs.getLong(idx++)));
        // The frequency id is read once and used both for the nested InvoiceFrequency and as the
        // object's ID.
        long id = rs.getLong(idx++);
        plantinvoicefrequency.setInvoiceFrequency(new InvoiceFrequency(id));
        plantinvoicefrequency.setID(id);
        plantinvoicefrequency.setDocumentType(rs.getInt(idx++));
        plantinvoicefrequency.setDefaultFrequency(rs.getString(idx++).equals("Y"));  // $NON-NLS$  $NON-NLS$
        plantinvoicefrequency.setSystemUserID(rs.getLong(idx++));
        plantinvoicefrequency.setTimestamp(rs.getTimestamp(idx++));
        plantinvoicefrequency.setCorrectionDate(rs.getDate(idx++));

        // The InvoiceFrequency created just above is filled in place from columns 8 to 13, so the
        // returned plant object carries it fully loaded.
        InvoiceFrequency invoicefrequency = plantinvoicefrequency.getInvoiceFrequency();
        invoicefrequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
        invoicefrequency.setFactoryDescription(rs.getString(idx++));
        invoicefrequency.setSystemUserID(rs.getLong(idx++));
        invoicefrequency.setTimestamp(rs.getTimestamp(idx++));
        invoicefrequency.setDefault(rs.getString(idx++).equals("Y"));  // $NON-NLS$  $NON-NLS$
        invoicefrequency.setPriceFrequencyNumber(rs.getInt(idx++));
        // Column 14, the sub-select result, is wrapped as a description in the session's current
        // language.
        invoicefrequency.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        al.add(plantinvoicefrequency);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
    return al;
  }

  /**
   * Fills an existing object from the LOAD statement it is handed, keyed by the object's plant,
   * frequency and document type. It throws a NO_DATA_FOUND SQLException when the key matches no
   * row.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, PlantInvoiceFrequency po) throws Exception {
    ResultSet rs = null; // $NON-NLS-VARNAME$
    try {
      PlantInvoiceFrequency plantinvoicefrequency = po;

      // Plant and invoice frequency must be set before loading, or their bind variables below cannot
      // be filled.
      if (plantinvoicefrequency.getPlant() == null || plantinvoicefrequency.getInvoiceFrequency() == null)
        throw new SQLException("Fill plant and invFreq before load ", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // The bind order (plant, frequency, document type) matches the WHERE clause of LOAD.
      stmt.setLong(1, plantinvoicefrequency.getPlant().getID());
      stmt.setLong(2, plantinvoicefrequency.getInvoiceFrequency().getID());
      stmt.setInt(3, plantinvoicefrequency.getDocumentType());
      rs = stmt.executeQuery();
      if (rs.next()) {
        // LOAD's column order differs from getCollection's: here 5 is the cutoff date, 6 the user
        // and 7 the timestamp.
        plantinvoicefrequency.setDocumentType(rs.getInt(3));
        plantinvoicefrequency.setDefaultFrequency(rs.getString(4).equals("Y"));  // $NON-NLS$  $NON-NLS$ $NON-NLS$
        plantinvoicefrequency.setCorrectionDate(rs.getDate(5));
        plantinvoicefrequency.setSystemUserID(rs.getLong(6));
        plantinvoicefrequency.setTimestamp(rs.getTimestamp(7));
        plantinvoicefrequency.setKeepHistInvDataPeriods(rs.getInt(8));
      } else
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    } finally {
      // Only the result set is closed here. The statement is passed in and stays open for its
      // caller.
      DbUtils.close(rs);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
  }

  /**
   * Shared binder for CREATE and STORE. The flag decides whether the three key columns are bound
   * before or after the five data columns. Either way index runs from 1 to 8, so the statement
   * passed in must match the flag.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    PlantInvoiceFrequency plantinvoicefrequency = (PlantInvoiceFrequency)po;
    int index = 1;
    int rows;
    // On create the key takes indexes 1 to 3, and the data then takes 4 to 8.
    if (createOperation) {
      stmt.setLong(index++, plantinvoicefrequency.getPlant().getID());
      stmt.setLong(index++, plantinvoicefrequency.getInvoiceFrequency().getID());
      stmt.setInt(index++, plantinvoicefrequency.getDocumentType());
    }
    stmt.setString(index++, plantinvoicefrequency.isDefaultFrequency() ? "Y" : "N"); // $NON-NLS$  $NON-NLS$
    // A null correction date is never written. It is replaced by the fixed date that
    // ABSUtil.getDate builds.
    stmt.setDate(index++, plantinvoicefrequency.getCorrectionDate()!=null?plantinvoicefrequency.getCorrectionDate():ABSUtil.getDate(2099, 12, 31, 0, 0, 0, 0));
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is always the server's current time, not the object's own timestamp.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(index++, plantinvoicefrequency.getKeepHistInvDataPeriods());

    // On update the data took indexes 1 to 5, so the key fills 6 to 8 for STORE's WHERE clause.
    if (!createOperation) {
      stmt.setLong(index++, plantinvoicefrequency.getPlant().getID());
      stmt.setLong(index++, plantinvoicefrequency.getInvoiceFrequency().getID());
      stmt.setInt(index++, plantinvoicefrequency.getDocumentType());
    }

    rows = stmt.executeUpdate();
    // An update that touches no row is reported as NO_DATA_FOUND. A create is not checked for its
    // row count.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // Returns the plant id, not a generated key. The plant id is one part of the three-part key.
    return plantinvoicefrequency.getPlant().getID();
  }

  /**
   * Binds the key first, to match the CREATE template.
   */
  @Override
  public long create(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Binds the key last, to match the STORE template.
   */
  @Override
  public void store(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  // custom methods ---------------------------------------------------------------------------------------------------//

  @Override
  public void removePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype) throws ServerArchipelException {

    // Deletes one row by its full key with the REMOVE template, on the current transaction's
    // connection.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try { // $NON-NLS-TRY-CATCH-BLOCK$
      stmt = con.prepareStatement(REMOVE);
      stmt.setLong(1, plantID);
      stmt.setLong(2, invoiceFrequencyID);
      stmt.setInt(3, documenttype);
      int rows = stmt.executeUpdate();
      // A key that matches no row is turned into a NO_DATA_FOUND error, which goes to the handler
      // below.
      if (rows == 0)
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Closing has its own try, so a failure to close the statement also goes to
      // ExceptionHandlerServer.handle.
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    } // $NON-NLS$
  }

  /**
   * Returns the plant's rows for document type 1 whose frequency id is 10, 45, 110 or 0. Each row
   * comes with its joined InvoiceFrequency and a current-language description.
   */
  @Override
  public ArrayList getInvoiceFrequenciesForBDE(long plant_ID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    // The language id selects which description the sub-select returns as column 13.
    long languageID = getSession().getCurrentLanguage().getID();
    try { // $NON-NLS-TRY-CATCH-BLOCK$
      String sqlStatement = new StringBuilder("SELECT PIN.PLANT_ID,\n") // $NON-NLS-SQL$
                                .append("       PIN.INVOICEFREQUENCY_ID,\n") // $NON-NLS-SQL$
                                .append("       PIN.DOCUMENTTYPE,\n") // $NON-NLS-SQL$
                                .append("       PIN.DEFAULTFREQUENCY,\n") // $NON-NLS-SQL$
                                .append("       PIN.SYSTEMUSER_ID,\n") // $NON-NLS-SQL$
                                .append("       PIN.TIMESTAMP,\n") // $NON-NLS-SQL$
                                .append("       INV.FACTORYDESCRIPTION,\n") // $NON-NLS-SQL$
                                .append("       INV.INVOICEFREQUENCYNUMBER,\n") // $NON-NLS-SQL$
                                .append("       INV.DEFAULTFREQUENCY,\n") // $NON-NLS-SQL$
                                .append("       INV.SYSTEMUSER_ID,\n") // $NON-NLS-SQL$
                                .append("       INV.TIMESTAMP,\n") // $NON-NLS-SQL$
                                .append("       INV.PRICEFREQUENCYNUMBER,")
                                .append(getCFsDescriptionSubSelect("INV.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", new StringBuilder().append(languageID).toString())) // $NON-NLS-3$
                                .append("  FROM PLANTINVOICEFREQUENCY PIN,INVOICEFREQUENCY INV\n") // $NON-NLS-SQL$
                                .append(" WHERE PIN.PLANT_ID = ?\n") // $NON-NLS-SQL$
                                .append("   AND PIN.Invoicefrequency_Id = INV.Invoicefrequency_Id\n") // $NON-NLS-SQL$
                                .append("   AND (PIN.INVOICEFREQUENCY_ID = ? OR PIN.INVOICEFREQUENCY_ID = ? OR\n") // $NON-NLS-SQL$
                                .append("       PIN.INVOICEFREQUENCY_ID = ? OR PIN.INVOICEFREQUENCY_ID = ?)\n") // $NON-NLS-SQL$
                                .append("   AND DOCUMENTTYPE = ?").toString(); // $NON-NLS-SQL$
      // Six binds: the plant, four fixed frequency ids, then the document type. They follow the
      // order of the placeholders in the WHERE clause.
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plant_ID);  // $NON-NLS-BIND-VARIABLE$
      stmt.setInt(2, 10);  // $NON-NLS-BIND-VARIABLE$
      stmt.setInt(3, 45);  // $NON-NLS-BIND-VARIABLE$
      stmt.setInt(4, 110);  // $NON-NLS-BIND-VARIABLE$
      stmt.setInt(5, 0);  // $NON-NLS-BIND-VARIABLE$
      int docType = 1;
      stmt.setInt(6, docType);  // $NON-NLS-BIND-VARIABLE$

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        PlantInvoiceFrequency plantinvoicefrequency = new PlantInvoiceFrequency();
        plantinvoicefrequency.setPlant(new Plant(id));
        plantinvoicefrequency.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(2)));
        plantinvoicefrequency.setID(rs.getLong(2));
        plantinvoicefrequency.setDocumentType(rs.getInt(3));
        plantinvoicefrequency.setDefaultFrequency(rs.getString(4).equals("Y"));  // $NON-NLS$  $NON-NLS$
        plantinvoicefrequency.setSystemUserID(rs.getLong(5));
        plantinvoicefrequency.setTimestamp(rs.getTimestamp(6));
        // The nested frequency is filled from columns 7 to 12. The order here differs from
        // getInfoForComboBox, where the factory description follows the frequency number.
        InvoiceFrequency invoicefrequency = plantinvoicefrequency.getInvoiceFrequency();
        invoicefrequency.setFactoryDescription(rs.getString(7));
        invoicefrequency.setInvoiceFrequencyNumber(rs.getInt(8));
        invoicefrequency.setDefault(rs.getString(9).equals("Y"));  // $NON-NLS$  $NON-NLS$
        invoicefrequency.setSystemUserID(rs.getLong(10));
        invoicefrequency.setTimestamp(rs.getTimestamp(11));
        invoicefrequency.setPriceFrequencyNumber(rs.getInt(12));
        // Column 13 is the description produced by getCFsDescriptionSubSelect.
        invoicefrequency.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(13)));
        al.add(plantinvoicefrequency);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
    return al;
  }

  /**
   * Returns the lowest frequency id the plant has, skipping ids 0, 200 and 5. The result holds
   * only the id.
   */
  @Override
  public InvoiceFrequency getSmallestInvoiceFrequencyForPlant(long plant_ID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InvoiceFrequency invFreq = null;

    try { // $NON-NLS-TRY-CATCH-BLOCK$
      // MIN is an aggregate with no GROUP BY, so the query returns exactly one row even when
      // nothing matches.
      String sqlStatement = "SELECT MIN(INVOICEFREQUENCY_ID) " + // $HAR-SQL-COLUMNLIST$ $NON-NLS-SQL$
                            "  FROM PLANTINVOICEFREQUENCY " + // $NON-NLS-SQL$
                            " WHERE PLANT_ID = ? " + // $NON-NLS-SQL$
                            "   AND INVOICEFREQUENCY_ID <> ? " + // $NON-NLS-SQL$
                            "   AND INVOICEFREQUENCY_ID <> ? " + // $NON-NLS-SQL$
                            "   AND INVOICEFREQUENCY_ID <> ?  "; // $NON-NLS-SQL$
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, plant_ID);
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 200);
      stmt.setInt(index++, 5);

      rs = stmt.executeQuery();
      // With no qualifying rows MIN is SQL NULL, and getLong returns 0 for it. The method then
      // returns an InvoiceFrequency with id 0 rather than null.
      if (rs.next()) {
        invFreq = new InvoiceFrequency(rs.getLong(1));
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
    return invFreq;
  }

  /**
   * Maps the four property names that can be used in criteria to their columns. Any other name,
   * for example "timestamp", throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    if (property.equals("plant"))  // $NON-NLS$
      return "PLANT_ID"; // $NON-NLS-SQL$ COLUMN NAME
    else if (property.equals("documentType"))  // $NON-NLS$
      return "DOCUMENTTYPE"; // $NON-NLS-SQL$ COLUMN NAME
    else if (property.equals("invoiceFrequency"))  // $NON-NLS$
      return "INVOICEFREQUENCY_ID"; // $NON-NLS-SQL$ COLUMN NAME
    else if (property.equals("defaultFrequency"))  // $NON-NLS$
      return "DEFAULTFREQUENCY"; // $NON-NLS-SQL$ COLUMN NAME
    else
      throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());  // $NON-NLS$
  }

  /**
   * Checks whether the plant has a row with frequency id 112 for document type 1.
   */
  @Override
  public boolean isDefinedInvoiceFrequencyMontlyWithCoefficient(long plant_ID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InvoiceFrequency invFreq = null;

    try { // $NON-NLS-TRY-CATCH-BLOCK$
      String sqlStatement = "SELECT COUNT(1) " + // $HAR-SQL-COLUMNLIST$ $NON-NLS-SQL$
                            "  FROM PLANTINVOICEFREQUENCY " + // $NON-NLS-SQL$
                            " WHERE PLANT_ID = ? " + // $NON-NLS-SQL$
                            "   AND INVOICEFREQUENCY_ID = ? " + // $NON-NLS-SQL$
                            "   AND DOCUMENTTYPE = ?  "; // $NON-NLS-SQL$
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, plant_ID);
      // Both fixed values are bound with setLong, so the database converts the document type 1 for
      // comparison.
      stmt.setLong(index++, 112);
      stmt.setLong(index++, 1);

      rs = stmt.executeQuery();
      // COUNT always returns one row, so the result is true only when at least one matching row
      // exists. Otherwise, or after a handled failure, the method falls through to false.
      if (rs.next()) {
        if (rs.getLong(1) > 0)
          return true;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } // $NON-NLS-TRY-CATCH-BLOCK$ $NON-NLS-FINALLY-CATCH-BLOCK$
    return false;
  }


}
