/*
 * Persists invoice frequency records in the INVOICEFREQUENCY table and answers frequency questions
 * for billing. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements; the
 * base delegate prepares them and passes them to loadInfo, create and store, and the last two
 * share createOrStore. After a create or store, a record flagged as default makes every other
 * default record non-default. Descriptions are kept through a helper that initialize points at
 * INVOICEFREQUENCY_DESC once construction is done. Other queries work out a statement period for a
 * customer and reduce a customer's product frequency to one of three codes.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceFrequency extends PersistenceDelegate<InvoiceFrequency> implements IPDInvoiceFrequency
{
   /**
    * Supplies the loss periods that loadDetails attaches to a frequency.
    */
   private IPDInvoiceFrequencyLossPeriod pdInvoiceFrequencyLossPeriod;
   private final DescriptionObjectPDHelper pdDescriptionObject;
   @Autowired
   public PDInvoiceFrequency(DescriptionObjectPDHelper pdDescriptionObject)
   {
      this.pdDescriptionObject = pdDescriptionObject;
      
      // The placeholder order matters: CREATE binds the ID first and STORE binds it last, and
      // createOrStore fills both from one index counter.
      CREATE = "insert into INVOICEFREQUENCY "
            + "(invoicefrequency_id, factorydescription, invoicefrequencynumber, defaultfrequency, systemuser_id, timestamp, pricefrequencynumber ) "
            + "values (?, ?, ?, ?, ?, ?, ?)";

      STORE = "update INVOICEFREQUENCY set "
            + "factorydescription = ?, invoicefrequencynumber = ?, defaultfrequency = ?, systemuser_id = ?,  timestamp = ?, pricefrequencynumber = ?  where "
            + "invoicefrequency_id = ?";

      // loadInfo binds the ID to the one placeholder and reads columns 2 to 7 by position, so the
      // select list order must stay as written.
      LOAD = "select invoicefrequency_id, factorydescription, invoicefrequencynumber, defaultfrequency, systemuser_id, timestamp, pricefrequencynumber  from INVOICEFREQUENCY where "
            + "invoicefrequency_id = ? ";

      REMOVE = "delete from INVOICEFREQUENCY where invoicefrequency_id = ?";

   }

   @PostConstruct
   public void initialize()
   {
      // Runs after injection because the helper is only usable once the constructor has returned;
      // the helper then reads and writes descriptions through this table name.
      pdDescriptionObject.initialize("INVOICEFREQUENCY_DESC");
   }
   
   @Override
 protected void actionsAfterCreatePO(InvoiceFrequency obj)
         throws ServerArchipelException
 {
    // A newly created default frequency needs the same clearing of the other defaults as an
    // updated one.
    actionsAfterStorePO(obj);
 }
 @Override
 protected void actionsAfterStorePO(InvoiceFrequency obj)
         throws ServerArchipelException
 {
    InvoiceFrequency invf = obj;
    // Only a record saved as default triggers the scan, so storing non-default records costs no
    // extra query.
    if(!invf.isDefault()) return;
    // a new default frequency clears the default flag on all other frequencies
    SelectionCriteria sc = new SelectionCriteria();
    // The "id" property resolves to INVOICEFREQUENCY_ID through getDBColumnByProperty, and the
    // condition is built around this record's own ID.
    sc.addCondition("id", 2,
       invf.getID(), 9);
    ArrayList restfreq = getCollection(sc);
    if(restfreq == null || restfreq.size() == 0) return;
    Iterator it = restfreq.iterator();
    
    while(it.hasNext()) {
       InvoiceFrequency po = (InvoiceFrequency)it.next();
       
       // Only records that are still flagged are rewritten, which leaves non-default rows and
       // their timestamps untouched.
       if(po.isDefault()) {
          po.setDefault(false);
          // If storing po runs this hook again, it returns at the isDefault check because po's
          // flag is now false, so the clearing does not cascade.
          store(po);
       }
    }
 }
   @Override
   public ArrayList getCollection(SelectionCriteria sc)
      throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;

      try
      {
         // WHERE 0=0 lets any criteria be appended with a plain AND, whether or not a condition is
         // present.
         String sqlStatement = "SELECT INVOICEFREQUENCY_ID,FACTORYDESCRIPTION,INVOICEFREQUENCYNUMBER,"
               + "DEFAULTFREQUENCY,SYSTEMUSER_ID,TIMESTAMP,PRICEFREQUENCYNUMBER"
               + " FROM INVOICEFREQUENCY WHERE 0=0 ";
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null)
         {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }
         stmt = con.prepareStatement(sqlStatement);
         // Binding happens only when a WHERE clause was added, keeping the statement's placeholder
         // count and the bound values in step.
         if (sqlWhere != null)
         {
            // set the values into stmt
            doBindVariables(stmt, sc); 
         }
         rs = stmt.executeQuery();
         
         // The fetch size is only a starting capacity; the list grows as rows are added.
         al = new ArrayList(rs.getFetchSize());
         
         InvoiceFrequency invoicefrequency;
         long id;
         
         while (rs.next())
         {
            id = rs.getLong(1);
            invoicefrequency = new InvoiceFrequency(id);
            invoicefrequency.setFactoryDescription(rs.getString(2));
            invoicefrequency.setInvoiceFrequencyNumber(rs.getInt(3));
            // Only the exact value "Y" counts as default; any other stored value reads as false.
            invoicefrequency.setDefault(rs.getString(4).equals("Y") ? true : false);
            invoicefrequency.setSystemUserID(rs.getLong(5));
            invoicefrequency.setTimestamp(rs.getTimestamp(6));
            invoicefrequency.setPriceFrequencyNumber(rs.getInt(7));
            // Each row triggers its own description lookup, so a collection of n frequencies costs
            // n extra reads.
            invoicefrequency.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoicefrequency.getID()));
            al.add(invoicefrequency);
         }      
         
      } catch (java.lang.Exception e)
      {
         // If the handler returns instead of throwing, the method returns null or a partly filled
         // list.
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   @Override
   public void loadInfo(PreparedStatement stmt, InvoiceFrequency po) throws Exception
   {
      ResultSet rs = null;
      InvoiceFrequency invoicefrequency;
      
      try
      {
         invoicefrequency = po;
         // The LOAD statement has one placeholder, the frequency ID, and the object passed in is
         // filled in place rather than replaced.
         stmt.setLong(1, invoicefrequency.getID());
         rs = stmt.executeQuery();
         // A missing row becomes an SQLException carrying NO_DATA_FOUND, so a caller can tell "not
         // found" apart from a result with empty fields.
         if (rs.next() == false)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         
         invoicefrequency.setFactoryDescription(rs.getString(2));
         invoicefrequency.setInvoiceFrequencyNumber(rs.getInt(3));
         invoicefrequency.setDefault(rs.getString(4).equals("Y") ? true : false);
         invoicefrequency.setSystemUserID(rs.getLong(5));
         invoicefrequency.setTimestamp(rs.getTimestamp(6));
         invoicefrequency.setPriceFrequencyNumber(rs.getInt(7));
         invoicefrequency.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoicefrequency.getID()));
      } 
      finally
      {
         DbUtils.close(rs);
      }
   }

   @Override
   public void loadDetails(InvoiceFrequency po) throws ServerArchipelException
   {
      InvoiceFrequency invoicefrequency = po;

      /* Composite Associations */
      invoicefrequency.setInvoiceFrequencyLossPeriods(pdInvoiceFrequencyLossPeriod.loadAllInvoiceFrequencyLossPeriods(invoicefrequency.getID()));
   }

   /**
    * Binds values by position with a running index. For a create the ID goes at 1, the fields at 2
    * to 7 and the result is the new ID; for a store the fields go at 1 to 6, the ID at 7 and the
    * result is 0.
    */
   public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
   {
      long id = 0;
      int index = 1;
      InvoiceFrequency invoicefrequency = (InvoiceFrequency) po;
      
      if (createOperation)
      {
         // The new ID is assigned to the object before execution, so the description rows below
         // and the caller's object share it.
         id = getTableNextID(Transaction.getConnection(), "INVOICEFREQUENCY");
         stmt.setLong(index++, id);
         po.setID(id);
      }

      stmt.setString(index++, invoicefrequency.getFactoryDescription());
      stmt.setInt(index++, invoicefrequency.getInvoiceFrequencyNumber());
      stmt.setString(index++, invoicefrequency.isDefault() ? "Y" : "N");
      stmt.setLong(index++, sysUserID);
      // The timestamp is always the server's current time, not the object's timestamp field.
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setInt(index++, invoicefrequency.getPriceFrequencyNumber());
      if (!createOperation)
         stmt.setLong(index++, po.getID());

      int rows = stmt.executeUpdate();
      
      // An update that touches no row means the ID no longer exists, and that is reported as
      // NO_DATA_FOUND, the same as loadInfo does.
      if (!createOperation)
         if (rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      
      // Description Object
      if (createOperation)
         pdDescriptionObject.storeDescriptions(id, sysUserID, invoicefrequency.getAllDescriptions());
      else
         pdDescriptionObject.storeDescriptions(invoicefrequency.getID(), sysUserID, invoicefrequency.getAllDescriptions());

      return id;
   }

   @Override
   public long create(PreparedStatement stmt, InvoiceFrequency po, long sysUserID) throws Exception
   {
      // The object is passed through unchanged with the create flag set, so the new ID is set on
      // it and also returned.
      return createOrStore(stmt, (PersistentObject) po, sysUserID, true);
   }

   @Override
   public void store(PreparedStatement stmt, InvoiceFrequency po, long sysUserID) throws Exception
   {
      createOrStore(stmt, (PersistentObject) po, sysUserID, false);
   }

   @Override
   public InvoiceHeader getInvoiceHeaderStatementFreq(long customerID, Date stDate, Long debtorID) throws ServerArchipelException {
      
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
// The debtorID argument is overwritten here, so a caller's value never reaches the query, and the
// debtor read from the query stays local.
debtorID = null; 
      InvoiceHeader ih = new InvoiceHeader();

      try
      {
         Date date = getLastStatementDate(customerID);

         long freqID = -1;
         int sendStatement = -1;
         
         // The first branch matches a customer who is its own debtor and uses its own billing
         // info; the second matches a customer billed through another debtor and uses that
         // debtor's billing info.
         String sqlStatement = "select b.statementfrequency_id, c.debtor_id, b.sendstatement "
               + "from customer c, customerbillinginfo b, customer d "
               + "where ((c.customer_id = ?"
               + " and c.customer_id = b.customer_id"
               + " and c.debtor_id = c.customer_id"
               + " and c.debtor_id = d.customer_id )"
               + "or( c.customer_id = ?"
               + " and c.customer_id != c.debtor_id"
               + " and c.debtor_id = d.customer_id"
               + " and  d.customer_id = b.customer_id)) ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, customerID); 
         stmt.setLong(2, customerID); 
         rs = stmt.executeQuery();
         // Only the first row is read. When no row matches, freqID and sendStatement both stay -1
         // and the method returns null.
         if (rs.next())
         {
            freqID = rs.getLong(1);
            if(rs.wasNull())
               freqID = -1;
            debtorID = rs.getLong(2);
            sendStatement = rs.getInt(3);
         }
         
         // A missing frequency combined with sendStatement 2 becomes 0, which then takes the
         // week-based branches below.
         if(freqID == -1 && sendStatement == 2)
            freqID = 0;
            
         if(freqID == -1)
            return null;

         Calendar cal = Calendar.getInstance();
         cal.setTime(stDate);

         int monthNo = ABSUtil.getMonthNumber(cal.getTime());
         int weekNo = ABSUtil.getWeekNumber(cal.getTime());
         int yearNo = ABSUtil.getYearNumber(cal.getTime());

         // With no earlier statement, only the end of the period is set, taken from stDate: year
         // plus month for 100 or above 100, otherwise year plus week.
         if(date == null) {
            ih.setEndYear(yearNo);
            if(freqID == 100) {
               ih.setEndMonth(monthNo);
               return ih;
            }
            if(freqID == 10) {
               ih.setEndWeek(weekNo);
               return ih;
            }
            if(freqID > 100) {
               ih.setEndMonth(monthNo);
               return ih;
            }
            ih.setEndWeek(weekNo);
            return ih;
         }
         
         cal.setTime(date);

         // The period starts at the last statement date and ends at stDate. For example, freqID 10
         // sets start and end weeks, and 100 or 120 sets start and end months.
         int actualMonthNo = ABSUtil.getMonthNumber(date);
         int actualWeekNo = ABSUtil.getWeekNumber(date);
         int actualYearNo = ABSUtil.getYearNumber(date);
         ih.setStartYear(actualYearNo);
         ih.setEndYear(yearNo);

         if(freqID == 10) {
            ih.setStartWeek(actualWeekNo);
            ih.setEndWeek(weekNo);
            return ih;
         }
         if(freqID == 100) {
            ih.setStartMonth(actualMonthNo);
            ih.setEndMonth(monthNo);
            return ih;
         }
         if(freqID > 100) {
            ih.setStartMonth(actualMonthNo);
            ih.setEndMonth(monthNo);
            return ih;
         }
         ih.setStartWeek(actualWeekNo);
         ih.setEndWeek(weekNo);
         return ih;

      } catch (java.lang.Exception e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }
      return null;

   }

   private Date getLastStatementDate(long customerID) throws ServerArchipelException {
      
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
         
         // max() always yields one row, with a null value when no invoice matches, so the caller
         // receives null in that case.
         String sqlStatement = "select max(i.invoicedate) "
         + "from invoiceheader i "
         + "where i.documenttype = 2 "
         + "and i.invoicebusinessunit_id = ? "
         + "and (i.billtocustomer_link_id = ? "
         + "or i.deltocustomer_link_id = ?) ";
      
      try
      {
 
         stmt = con.prepareStatement(sqlStatement);
         // The search is limited to the session's current business unit and counts the customer as
         // either the bill-to or the delivery customer.
         stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
         stmt.setLong(2, customerID);
         stmt.setLong(3, customerID);
         rs = stmt.executeQuery();

         Date date = null;
         long freqID = -1;
         if (rs.next())
         {
            date = rs.getDate(1);
         }
         return date;

      } catch (java.lang.Exception e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }
      return null;
   }

   @Override
   public String getDBColumnByProperty(String property)
   {
      // "id" and "invoiceFrequency" both map to the primary key column; any other property name
      // throws IllegalArgumentException.
      if (property.equals("id"))
         return "INVOICEFREQUENCY_ID";
      else if (property.equals("invoiceFrequencyNumber"))
         return "INVOICEFREQUENCYNUMBER";
      else if (property.equals("invoiceFrequency"))
         return "INVOICEFREQUENCY_ID";
      else
         throw new IllegalArgumentException("Wrong property : " + property);
   }

   @Override
   public int getInvoiceFrequencyForPLPC(long customerID, long productID)
                                                throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int invoiceFrequencyNumber = -1;
      try
      {
         // Links the customer's product to its product group, that group's activity and the
         // customer's frequency for that activity; only the first row is used.
         String sqlStatement = 
"select invfreq.INVOICEFREQUENCYNUMBER "
+ "from INVOICEFREQUENCY invfreq, CUSTOMERACTIVITIES ca, PRODUCTLISTPERCUSTOMER plpc, PRODUCT p, PRODUCTGROUP pg "
+ "where invfreq.INVOICEFREQUENCY_ID = ca.INVOICEFREQUENCY_ID "
+ "and ca.CUSTOMER_ID = plpc.CUSTOMER_ID "
+ "and  ca.ACTIVITY_ID = pg.ACTIVITY_ID "
+ "and plpc.PRODUCT_ID = p.PRODUCT_ID "
+ "and p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID "
+ "and plpc.CUSTOMER_ID = ? "
+ "and plpc.PRODUCT_ID = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, customerID);
         stmt.setLong(2, productID);
         rs = stmt.executeQuery();
         // No matching row gives -1.
         if (!rs.next())
            return invoiceFrequencyNumber;
        invoiceFrequencyNumber = rs.getInt(1);
        // The stored number is reduced to three results: 40 is kept, each listed number becomes
        // 110, and everything else becomes 10. For example, 115 gives 110 and 20 gives 10.
        if(invoiceFrequencyNumber == 40)
           return 40;
        if(invoiceFrequencyNumber == 105 ||
           invoiceFrequencyNumber == 110 ||
           invoiceFrequencyNumber == 120 ||
           invoiceFrequencyNumber == 130 ||
           invoiceFrequencyNumber == 140 ||
           invoiceFrequencyNumber == 160 ||
           invoiceFrequencyNumber == 115 ||
           invoiceFrequencyNumber == 111 ||
           invoiceFrequencyNumber == 121 ||
           invoiceFrequencyNumber == 131 ||
           invoiceFrequencyNumber == 141 ||
           invoiceFrequencyNumber == 161 ||
           invoiceFrequencyNumber == 171 ||
           invoiceFrequencyNumber == 170 )
           return 110;
        return 10;
         
      } catch (java.lang.Exception e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }
         // Reached only when the handler returns after an exception; the result is then -1, or the
         // raw stored number if the failure came after it was read.
         return invoiceFrequencyNumber;
   }
   
}
