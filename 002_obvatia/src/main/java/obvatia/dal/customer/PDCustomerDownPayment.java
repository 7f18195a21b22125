/*
 * Reads and writes customer down payments in the CUSTOMERDOWNPAYMENT table as child rows of a
 * customer, handing the insert, update and delete SQL built here to PDPOChild. Reads come in three
 * shapes: loadAll joins cost center, invoice frequency and payment terms with descriptions in the
 * session language; load fills only the raw ids of one row; getCustomerDownPaymentsForInvoice
 * picks rows active on a date and keeps those whose frequency schedule lands on that date. create
 * and store both go through createOrStore, whose bind order must match the insert and update
 * strings. Two checks test for overlapping date ranges and for differing payment terms, and all
 * queries use Transaction.getConnection and close only their result set and statement.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDCustomerDownPayment
    extends PDPOChild<CustomerDownPayment>
    implements IPDCustomerDownPayment {

    /**
     * Built once when the class loads; its column order is what load reads by position.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    public PDCustomerDownPayment() {
        // The parameter order of these three strings is what createOrStore binds, so a column
        // added to one must be added at the same place in the binding code.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public ArrayList<CustomerDownPayment> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerDownPayment> al = null;
        try {
            StringBuilder sqlStatement = new StringBuilder();
            // Four placeholders: the first is the customer id in the currency sub-select, the next
            // two are bound to the language id inside the two description sub-selects (so each of
            // those must hold exactly one placeholder), and the last is the customer filter. The
            // joins are inner joins, so a row whose cost center, frequency or payment terms is
            // missing from its table is left out.
            sqlStatement.
                append(" select cdp.CUSTOMERDOWNPAYMENT_ID, ").
                append(" cdp.CUSTOMER_ID, ").
                append(" (select c.INVOICEAMOUNTDECIMALS from CURRENCY c, CUSTOMER cust where c.CURRENCY_ID = cust.CURRENCY_ID and " +
                       "cust.CUSTOMER_ID = ?), ").
                append(" cdp.STARTDATE, ").
                append(" cdp.ENDDATE, ").
                append(" cdp.COSTCENTER_ID, ").
                append(" cc.CODE, ").
                append(" cc.DESCRIPTION, ").
                append(" cdp.AMOUNT, ").
                append(" cdp.INVOICEFREQUENCY_ID, ").
                append(PDPOChild.getCFsDescriptionSubSelect("cdp.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY")).append(", ").
                append(" if.FACTORYDESCRIPTION, ").
                append(" if.INVOICEFREQUENCYNUMBER, ").
                append(" cdp.PAYMENTTERMS_ID, ").
                append(" pt.CODE, ").
                append(PDPOChild.getCFsDescriptionSubSelect("cdp.PAYMENTTERMS_ID", "PAYMENTTERMS")).append(", ").
                append(" cdp.SYSTEMUSER_ID, ").
                append(" cdp.TIMESTAMP ").
                append(" from CUSTOMERDOWNPAYMENT cdp, INVOICEFREQUENCY if, COSTCENTER cc, PAYMENTTERMS pt ").
                append(" where cdp.CUSTOMER_ID = ? ").
                append("   and cdp.COSTCENTER_ID = cc.COSTCENTER_ID ").
                append("   and cdp.INVOICEFREQUENCY_ID = if.INVOICEFREQUENCY_ID ").
                append("	 and cdp.PAYMENTTERMS_ID = pt.PAYMENTTERMS_ID");
            stmt = con.prepareStatement(sqlStatement.toString());
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(1, parentID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, parentID);
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and may be zero; it just sets the starting
            // capacity.
            al = new ArrayList<CustomerDownPayment>( rs.getFetchSize() );
            while( rs.next() ) {
                long id = rs.getLong(1);
                // Column 1 was read above, and the pre-increment makes the first read hit column
                // 2; the eighteen reads below must follow the select list exactly.
                int index = 1;
                CustomerDownPayment customerDownPayment = new CustomerDownPayment( id );
                customerDownPayment.setCustomer( new Customer(rs.getLong( ++index )) );
                // The currency carries only the invoice decimals, which the sub-select returns for
                // the customer on every row.
                customerDownPayment.getCustomer().setCurrency( new Currency() );
                customerDownPayment.getCustomer().getCurrency().setInvoiceAmountDecimals( rs.getInt( ++index ) );
                customerDownPayment.setStartDate( rs.getDate( ++index ) );
                customerDownPayment.setEndDate( rs.getDate( ++index ) );
                customerDownPayment.setCostCenter( new CostCenter(rs.getLong( ++index )) );
                customerDownPayment.getCostCenter().setCode( rs.getString( ++index ) );
                customerDownPayment.getCostCenter().setDescription( rs.getString( ++index ) );
                customerDownPayment.setAmount( rs.getDouble( ++index ) );
                customerDownPayment.setInvoiceFrequency( new InvoiceFrequency(rs.getLong( ++index )) );
				// The description was selected for the session language, so it is tagged with that
				// same language id.
				DescriptionObject dobj = new DescriptionObject();
				dobj.setDescription( rs.getString(++index) );
				dobj.setLanguage( new Language(languageID) );
                customerDownPayment.getInvoiceFrequency().addDescription(dobj);
                customerDownPayment.getInvoiceFrequency().setFactoryDescription(rs.getString( ++index ));
                customerDownPayment.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt( ++index ));
                customerDownPayment.setPaymentTerms( new PaymentTerms(rs.getLong( ++index )) );
                customerDownPayment.getPaymentTerms().setCode( rs.getString(++index) );
                dobj = new DescriptionObject();
                dobj.setDescription( rs.getString(++index) );
                dobj.setLanguage( new Language(languageID) );
                customerDownPayment.getPaymentTerms().addDescription(dobj);
                customerDownPayment.setSystemUserID( rs.getLong( ++index ) );
                customerDownPayment.setTimestamp( rs.getTimestamp( ++index ) );
                al.add( customerDownPayment );
            }
            return al;
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            return al;
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        CustomerDownPayment cdp = (CustomerDownPayment) po;
        // -1 stands for "no parent" when the object or its customer is null.
        if (cdp != null && cdp.getCustomer() != null) {
            return cdp.getCustomer().getID();
        }

        return -1;
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return null;
    }

    @Override
    public void load(CustomerDownPayment customerDownPayment) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement( LOAD );
            stmt.setLong( index, customerDownPayment.getID() );
            rs = stmt.executeQuery();
            // A missing row is raised as an SQLException with the NO_DATA_FOUND code, which the
            // catch below passes to the same handler as database errors.
            if( !rs.next() ) {
                throw new SQLException( "" ,"", ExceptionHandlerServer.NO_DATA_FOUND );
            }
            // Column 1 is the id the caller already set, so reading starts at column 2; unlike
            // loadAll this uses post-increment. Only ids are set on the related objects, and
            // loadDetails fills in the rest.
            index = 2;
            customerDownPayment.setCustomer( new Customer(rs.getLong( index++ )) );
            customerDownPayment.setStartDate( rs.getDate( index++ ) );
            customerDownPayment.setEndDate( rs.getDate( index++ ) );
            customerDownPayment.setCostCenter( new CostCenter(rs.getLong( index++ )) );
            customerDownPayment.setAmount( rs.getDouble( index++ ) );
            customerDownPayment.setInvoiceFrequency( new InvoiceFrequency(rs.getLong( index++ )) );
            customerDownPayment.setPaymentTerms( new PaymentTerms(rs.getLong( index++ )) );
            customerDownPayment.setSystemUserID( rs.getLong( index++ ) );
            customerDownPayment.setTimestamp( rs.getTimestamp( index++ ) );
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
        } finally {
            // Closing is wrapped so a failure here goes to the handler instead of leaving the
            // finally block as an exception.
            try {
                DbUtils.close( rs, stmt );
            } catch( Exception e ) {
                ExceptionHandlerServer.handle( e );
            }
        }
    }

    @Override
    public void loadDetails( CustomerDownPayment customerDownPayment ) throws ServerArchipelException {
        // Fills the four related objects whose ids load or loadAll set.
        genericLoadInfo( customerDownPayment.getCustomer() );
        genericLoadInfo( customerDownPayment.getCostCenter() );
        genericLoadInfo( customerDownPayment.getInvoiceFrequency() );
        genericLoadInfo( customerDownPayment.getPaymentTerms() );
    }

    /**
     * On create the new id is bound first, then nine fields, giving the ten insert values; on
     * store the nine fields fill the set clause and the id goes last for the where clause. The
     * customer column takes parentID, not the object's customer. Returns the new id on create and
     * 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, CustomerDownPayment customerDownPayment, long sysUserID,
                              boolean createOperation)
        throws Exception {

        long id = 0;
        int rows;
        int index = 1;
        if (createOperation) {
            try {
                // Any failure getting the next id becomes an SQLException carrying the localized
                // bundle message.
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENT");
            }
            catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The id is put on the object before the insert runs, so the object carries it whether
            // or not the insert succeeds.
            customerDownPayment.setID(id);
            stmt.setLong(index++, customerDownPayment.getID());
        }
        stmt.setLong( index++, parentID );
        stmt.setDate( index++, customerDownPayment.getStartDate() );
        stmt.setDate( index++, customerDownPayment.getEndDate() );
        stmt.setLong( index++, customerDownPayment.getCostCenter().getID() );
        stmt.setDouble( index++, customerDownPayment.getAmount() );
        stmt.setLong( index++, customerDownPayment.getInvoiceFrequency().getID() );
        stmt.setLong( index++, customerDownPayment.getPaymentTerms().getID() );
        stmt.setLong( index++, sysUserID );
        // The stored timestamp is the server clock at write time, not the value held on the
        // object.
        stmt.setTimestamp( index++, new Timestamp(System.currentTimeMillis()) );
        if (!createOperation) {
            stmt.setLong( index++, customerDownPayment.getID() );
        }
        rows = stmt.executeUpdate();
        // Only an update is checked for a hit; an update matching no row is raised as
        // NO_DATA_FOUND.
        if( !createOperation && rows == 0 ) {
            throw new SQLException( "" ,"", ExceptionHandlerServer.NO_DATA_FOUND );
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, CustomerDownPayment customerDownPayment, long sysUserID) throws Exception {
        return createOrStore(stmt, parentID, customerDownPayment, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerDownPayment customerDownPayment, long sysUserID) throws Exception {
        createOrStore(stmt, parentID, customerDownPayment, sysUserID, false);
    }

    private static String getSQLSelectOneRecord() {
        // Column order here fixes the positions read in load.
        return " select CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, COSTCENTER_ID, AMOUNT, " +
            "INVOICEFREQUENCY_ID, PAYMENTTERMS_ID, SYSTEMUSER_ID, TIMESTAMP " +
            " from CUSTOMERDOWNPAYMENT " +
            " where CUSTOMERDOWNPAYMENT_ID = ? ";
    }

    private static String getSQLInsert() {
        return
            new StringBuilder(" insert into CUSTOMERDOWNPAYMENT " ).
            append(" (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, COSTCENTER_ID, AMOUNT, INVOICEFREQUENCY_ID, ").
            append("PAYMENTTERMS_ID, SYSTEMUSER_ID, TIMESTAMP ) ").
            append(" values ( ").
            append(getParams(10)).
            append(" )").
            toString();
    }

    private static String getSQLUpdate() {
        return
            new StringBuilder(" update CUSTOMERDOWNPAYMENT " ).
            append(" set ").
            append(" CUSTOMER_ID = ?,").
            append(" STARTDATE = ?,").
            append(" ENDDATE = ?,").
            append(" COSTCENTER_ID = ?,").
            append(" AMOUNT = ?,").
            append(" INVOICEFREQUENCY_ID = ?,").
            append(" PAYMENTTERMS_ID = ?,").
            append(" SYSTEMUSER_ID = ?,").
            append(" TIMESTAMP = ? ").
            append(" where CUSTOMERDOWNPAYMENT_ID = ? ").
            toString();
    }

    private static String getSQLDelete() {
        return " delete from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ? ";
    }

    /**
     * Returns the customer's down payments that fall due on the given date,
     * marking those already invoiced in a non-credited invoice ending on that date.
     */
    @Override
    public ArrayList<CustomerDownPayment> getCustomerDownPaymentsForInvoice(long customerID, java.sql.Date downPaymentDate) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<CustomerDownPayment> al = new ArrayList<CustomerDownPayment>();
      try {
        StringBuilder sqlStatement = new StringBuilder();
        // The sub-select returns the invoice line that links this down payment to an uncredited
        // invoice whose end date is the given date, or null if none; the outer filter keeps rows
        // whose start and end dates enclose that date, earliest start first, then by id.
        sqlStatement
            .append("SELECT CDP.CUSTOMERDOWNPAYMENT_ID, ")
            .append("CDP.COSTCENTER_ID, ")
            .append("CDP.STARTDATE, ")
            .append("CDP.INVOICEFREQUENCY_ID, ")
            .append("CDP.AMOUNT, ")
            .append("CDP.PAYMENTTERMS_ID, ")
            .append("(SELECT CDPIL.INVOICELINE_ID ")
            .append("          FROM CUSTOMERDOWNPAYMENTINVLINE CDPIL, ")
            .append("               INVOICELINE                    IL, ")
            .append("               INVOICEHEADER                  IH ")
            .append("         WHERE CDPIL.CUSTOMERDOWNPAYMENT_ID = CDP.CUSTOMERDOWNPAYMENT_ID ")
            .append("           AND IL.INVOICELINE_ID = CDPIL.INVOICELINE_ID ")
            .append("           AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID ")
            .append("           AND IH.ENDDATE = ? AND IH.CREDITED = ?) ")
            .append("  FROM CUSTOMERDOWNPAYMENT CDP ")
            .append("WHERE CDP.CUSTOMER_ID = ? AND CDP.STARTDATE <= ? AND CDP.ENDDATE >= ? ")
            .append("ORDER BY CDP.STARTDATE ASC, CDP.CUSTOMERDOWNPAYMENT_ID ASC");
        stmt = con.prepareStatement(sqlStatement.toString());
        int idx = 1;
        stmt.setDate(idx++, downPaymentDate);
        stmt.setLong(idx++, 0); // not credited
        // The date is bound three times: once for the invoice end date and twice for the range
        // check.
        stmt.setLong(idx++, customerID);
        stmt.setDate(idx++, downPaymentDate);
        stmt.setDate(idx++, downPaymentDate);
        rs = stmt.executeQuery();
        while (rs.next()) {
          long id = rs.getLong(1);
          int index = 1;
          CustomerDownPayment customerDownPayment = new CustomerDownPayment(id);
          customerDownPayment.setCostCenter( new CostCenter( rs.getLong( ++index ) ) );
          customerDownPayment.setStartDate( rs.getDate( ++index ) );
          customerDownPayment.setInvoiceFrequency( new InvoiceFrequency(rs.getLong( ++index )) );
          customerDownPayment.setAmount( rs.getDouble( ++index ) );
          customerDownPayment.setPaymentTerms(
              new PaymentTerms(rs.getLong( ++index ))
          );
          // Payment terms are fully loaded row by row, one extra lookup each.
          genericLoadInfo(customerDownPayment.getPaymentTerms());
          // Only nullness matters: a non-null invoice line means the down payment was already
          // invoiced on that date.
          rs.getLong( ++index );
          customerDownPayment.setAlreadyInvoiced( !rs.wasNull() );
          // Being active on the date is not enough; the row is kept only if its frequency schedule
          // falls exactly on the date.
          if( isCustomerDownPaymentOnDate(customerDownPayment.getInvoiceFrequency(), customerDownPayment.getStartDate(), downPaymentDate) ) {
            al.add(customerDownPayment);
          }
        }
        return al;
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return al;
      } finally {
        DbUtils.close(rs, stmt);
      }
    }

    /**
     * True when the date equals the start date or one of the dates reached by stepping one
     * frequency period at a time from the start. For example, if each step added one month, start
     * Jan 15 and date Mar 15 would match on the second step, while date Mar 10 would stop when Mar
     * 15 passes it and give false. A date before the start returns false at once.
     */
    public boolean isCustomerDownPaymentOnDate(InvoiceFrequency invoiceFrequency, Date startDate, Date downPaymentDate) {
      if ( ABSUtil.compareSQLDates(startDate, downPaymentDate) == 0 ) {
        return true;
      }
      // Mutates the caller's frequency object, setting its number from its id, and the steps below
      // are computed from that object.
      invoiceFrequency.setInvoiceFrequencyNumber( (int) invoiceFrequency.getID() );
      Date standardDownPaymentDate = invoiceFrequency.getNextDateForFrequency(startDate, 1);
      // The loop ends only because each step moves the date forward past the target.
      while ( ABSUtil.compareSQLDates(standardDownPaymentDate, downPaymentDate) <= 0 ) {
        if ( ABSUtil.compareSQLDates(standardDownPaymentDate, downPaymentDate) == 0 ) {
          return true;
        }
        standardDownPaymentDate = invoiceFrequency.getNextDateForFrequency(standardDownPaymentDate, 1);
      }
      return false;
    }

    @Override
    public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, Date startDate, Date endDate)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder sqlStatement = new StringBuilder();
            // Overlap means the other row's end falls in the new range, its start falls in it, or
            // it spans the whole range; all bounds are inclusive, so a row ending on the new start
            // date counts. The row itself is excluded by id, so a new record passes an id that
            // matches no row. Example: new Mar 1 to Mar 31 against Feb 10 to Mar 5 overlaps by the
            // first test; Apr 1 to Apr 30 matches none.
            sqlStatement
                .append(" SELECT cdp.CUSTOMERDOWNPAYMENT_ID ")
                .append(" FROM CUSTOMERDOWNPAYMENT cdp ")
                .append(" WHERE cdp.CUSTOMERDOWNPAYMENT_ID != ? ")
                .append("	 AND cdp.CUSTOMER_ID = ? ")
                .append("   AND cdp.COSTCENTER_ID = ? ")
                .append("   AND ((cdp.ENDDATE >= ? AND cdp.ENDDATE <= ?) OR ")
                .append("       (cdp.STARTDATE >= ? AND cdp.STARTDATE <= ?) OR ")
                .append("       (cdp.STARTDATE <= ? AND cdp.ENDDATE >= ?))");
            stmt = con.prepareStatement(sqlStatement.toString());
            int index = 1;
            stmt.setLong(index++, customerDownPaymentID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, costCenterID);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failed query answers true, so callers treat an error as an overlap being present.
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	@Override
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sqlStatement = new StringBuilder();
			// True when another down payment of the same customer uses different payment terms, so
			// a true result means the customer's down payments would not all share one terms id.
			sqlStatement
			.append(" SELECT cdp.CUSTOMERDOWNPAYMENT_ID ")
			.append(" FROM CUSTOMERDOWNPAYMENT cdp ")
			.append(" WHERE cdp.CUSTOMERDOWNPAYMENT_ID != ? ")
			.append("	 AND cdp.CUSTOMER_ID = ? ")
			.append("	AND cdp.PAYMENTTERMS_ID <> ?");
			stmt = con.prepareStatement(sqlStatement.toString());
			int index = 1;
			stmt.setLong(index++, customerDownPaymentID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, paymentTermsID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// As with the overlap check, a failed query answers true.
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
