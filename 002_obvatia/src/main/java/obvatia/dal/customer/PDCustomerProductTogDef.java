package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.product.Product;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the CustomerProductTogDef class
 */

@Repository
public  final class PDCustomerProductTogDef extends PersistenceDelegate<CustomerProductTogDef> implements IPDCustomerProductTogDef {
	/**
	 * The SQL strings are built once per instance and used for the generic create, store, remove
	 * and load operations.
	 */
	public PDCustomerProductTogDef()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}
	
	/*
	 * Gets the multiple vales of the class
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try {
			// The select already ends in a WHERE join condition, so any filter from the criteria
			// is appended with AND.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " +sqlWhere); 
			// Bind variables are set only when a filter was added, because the base select has no
			// placeholders.
			stmt = con.prepareStatement(sqlStatement);
			/* Set the where bind variables */ 
			if(sqlWhere!=null)doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 (customer id) is read above, so reading starts at column 2. The order
				// must match getSQLSelectAll.
				int index = 1;
				index ++;
				CustomerProductTogDef customerProductTogDef = new CustomerProductTogDef();
				customerProductTogDef.setCustomer(new Customer(id));
				customerProductTogDef.setType(rs.getInt(index++));

				long turnoverGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					customerProductTogDef.setTurnoverGroup(null);
				} else {
					customerProductTogDef.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
				}

				long productID = rs.getLong(index++);
				if (rs.wasNull()) {
					customerProductTogDef.setProduct(null);
				} else {
					customerProductTogDef.setProduct(new Product(productID));
				}

				customerProductTogDef.setPercentage(rs.getDouble(index++));
				customerProductTogDef.setSystemUserID(rs.getLong(index++));
				customerProductTogDef.setTimestamp(rs.getTimestamp(index++));
				// The inner join on TURNOVERGROUP_ID drops rows without a turnover group, so
				// getTurnoverGroup() is non-null here.
				customerProductTogDef.getTurnoverGroup().setCode(rs.getString(index++));
				customerProductTogDef.getTurnoverGroup().addDescription(
						new DescriptionObject('X', 
								getSession().getCurrentLanguage(), rs.getString(index++)));
				
				// TAXGROUP is outer-joined, so its id can be null. In that case its code column is
				// skipped by advancing the index, which keeps later positions aligned.
				long taxGroupID = rs.getLong(index++);
					if (!rs.wasNull()) {
						(customerProductTogDef.getTurnoverGroup()).setTaxGroup (new TaxGroup(taxGroupID));
						(customerProductTogDef.getTurnoverGroup()).getTaxGroup().setCode(rs.getString(index++));						
					} else {
						index ++;
					}
				

				al.add(customerProductTogDef);
			}
		} catch (Exception e) {
			// A failure is passed to the handler, and whatever rows were collected before it are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

	/* 
	 * The attributes of the persistent object are set in the order of the selected columns
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProductTogDef po) throws Exception {

		ResultSet rs = null;

		try {
			int index = 1;
			CustomerProductTogDef customerProductTogDef = po;

			// LOAD filters on CUSTOMER_ID only, so when a customer has several rows only the first
			// one returned is used.
			stmt.setLong(1, customerProductTogDef.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the customer id, which is already known from the object.
				index = 2;
				customerProductTogDef.setType(rs.getInt(index++));

				long turnoverGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					customerProductTogDef.setTurnoverGroup(null);
				} else {
					customerProductTogDef.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
				}

				long productID = rs.getLong(index++);
				if (rs.wasNull()) {
					customerProductTogDef.setProduct(null);
				} else {
					customerProductTogDef.setProduct(new Product(productID));
				}

				customerProductTogDef.setPercentage(rs.getDouble(index++));
				customerProductTogDef.setSystemUserID(rs.getLong(index++));
				customerProductTogDef.setTimestamp(rs.getTimestamp(index++));

			} else {
				// A missing row is reported as a NO_DATA_FOUND SQLException.
				throw(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			}

		} finally {
			/* Close the database resources */
			DbUtils.close(rs);
		}
	}

	/* 
	 * Gets the detail attributes. Only needed for class that have a super class or hierarchies
	 */
	@Override
	public void loadDetails(CustomerProductTogDef po)
	throws ServerArchipelException
	{
		/* There are no detail attributes defined */
	}


	/*
	 * The attributes of the persistent objects are entered in the prepared statement
	 */
	public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
	throws Exception {
		// This table has no generated id, so callers always get 0.
		long id = 0;
		int index = 1;

		CustomerProductTogDef customerProductTogDef = (CustomerProductTogDef)po;

		// The insert column order is customer, type, product, then turnover group. The bind order
		// here must follow it.
		if (createOperation) {
			// key columns are only set on insert
			stmt.setLong(index++, customerProductTogDef.getCustomer().getID());
			stmt.setInt(index++, customerProductTogDef.getType());
			stmt.setLong(index++, customerProductTogDef.getProduct().getID());
		}

		// A null turnover group is written as SQL NULL.
		if (customerProductTogDef.getTurnoverGroup() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, customerProductTogDef.getTurnoverGroup().getID());
		}
		index ++;

		stmt.setDouble(index++, customerProductTogDef.getPercentage());

		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp (System.currentTimeMillis()));

		// On update, parameters 1 to 4 fill the SET list and 5 to 8 fill the WHERE key. The WHERE
		// turnover group is taken from the same object as the SET value.
		if (createOperation == false) {
			//set the WHERE clause for update
			stmt.setLong(index++, customerProductTogDef.getCustomer().getID());
			stmt.setInt(index++, customerProductTogDef.getType());
			stmt.setLong(index++, customerProductTogDef.getProduct().getID());
			stmt.setLong(index++, customerProductTogDef.getTurnoverGroup().getID());
		}

		/* We execute the prepared statement */
		int rows = stmt.executeUpdate();

		/* If this is an update then we check we actually found a row to update */
		if(createOperation == false && rows == 0){
			// An update that matched no row is reported as NO_DATA_FOUND, just as a failed load
			// is.
			throw(new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND));
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Gets the Sql that selects a list of records
	 * @return
	 */
	private String getSQLSelectAll(){
		// Column order here is what getCollection reads by index. The description sub-select is in
		// the current session language.
		String sql = "select " +
		"A.CUSTOMER_ID, " +
		"A.TYPE, " +
		"A.TURNOVERGROUP_ID, " +
		"A.PRODUCT_ID, " +
		"A.PERCENTAGE, " +
		"A.SYSTEMUSER_ID, " +
		"A.TIMESTAMP, " +
		"B.CODE, " +
		this.getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(this.getSession().getCurrentLanguage().getID())) +
				",B.TAXGROUP_ID,C.CODE " ;
		sql = sql +
		" from CUSTOMERPRODUCTTOGDEF A, TURNOVERGROUP B left outer join TAXGROUP C on B.TAXGROUP_ID = C.TAXGROUP_ID where A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ";

		return sql;
	}

	/**
	 * Gets the SQL that selects one record
	 * @return
	 */
	private static String getSQLSelectOneRecord(){
		String sql =
			"select " +
			"CUSTOMER_ID, " +
			"TYPE, " +
			"TURNOVERGROUP_ID, " +
			"PRODUCT_ID, " +
			"PERCENTAGE, " +
			"SYSTEMUSER_ID, " +
			"TIMESTAMP from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ?";
		return sql;
	}

	/**
	 * Gets the SQL that inserts a record
	 * @return
	 */
	private static  String getSQLInsert(){
		String sql = new StringBuilder(
			"insert into CUSTOMERPRODUCTTOGDEF (" +
			"CUSTOMER_ID, " +
			"TYPE, " +
			"PRODUCT_ID, " +
			"TURNOVERGROUP_ID, " +
			"PERCENTAGE, " +
			"SYSTEMUSER_ID, " +
			"TIMESTAMP " +
			") values ( ").append(getParams(7)).append(" )").toString();
		return sql;
	}

	/**
	 * Gets the SQL that updates a record
	 * @return String
	 */
	private static String getSQLUpdate()
	{
		String sql =
			"update CUSTOMERPRODUCTTOGDEF set " +
			"TURNOVERGROUP_ID = ?, " +
			"PERCENTAGE = ?, " +
			"SYSTEMUSER_ID = ?, " +
			"TIMESTAMP = ? " +
			" where CUSTOMER_ID = ? AND TYPE = ? AND PRODUCT_ID = ? AND TURNOVERGROUP_ID = ? ";
		return sql;
	}

	/**
	 * Gets the SQL that deletes a reocord
	 * @return String
	 */
	private static String getSQLDelete(){
		String sql =
			"delete from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ? ";
		return sql;

	}

	/**
	 * Gets the FQN for a property based on that property
	 * @param property
	 * @return
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only these properties can be filtered on, and any other name throws. The "A." prefix
		// matches the table alias in getSQLSelectAll.
		if (property.equals("customer"))
			return "A.CUSTOMER_ID";
		else if (property.equals("product"))
			return "A.PRODUCT_ID";
		else if (property.equals("type"))
			return "A.TYPE";
		else {
			throw (new IllegalArgumentException("Wrong property : " + property));
		}
	}
	/**
	 * deletes the CustomerProductTog entry with the given CustomerID and ProductID, type and turnovergroup
	 * @param customerID customer_id (from CustomerProductTogDef)
	 * @param productID product_id
	 * @param type type
	 * @param turnoverGroupID turnovergroup_id
	 */
	@Override
	public void deleteCustomerProductTog(long customerID, long productID, int type, long turnoverGroupID) throws ServerArchipelException {
		String sqlStatement = null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Deletes exactly one combination of the key columns: customer, product, type and
			// turnover group.
			sqlStatement = 
				"delete from customerproducttogdef " +
				"where customer_id = ? and product_id = ? and type = ? and turnovergroup_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setInt(3, type);
			stmt.setLong(4, turnoverGroupID);


			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * 
	 * @param customerID
	 * @param productID
	 * @param invoiceLineTypeID
	 * @param amount
	 * @param invoiceAmountDecimals
	 * @param invoiceLineSubType
	 * @param invoiceLineActivities ArrayList with {@link InvoiceLineActivity}
	 * @param invLine
	 * @return HashMap with: key <TurnoverGroupID>||<BusinessUnitID> ; value <amount>
	 * @throws ServerArchipelException
	 */
	@Override
	public HashMap getCustomerProductTogForInvoiceLine(long customerID, long productID, long invoiceLineTypeID, double amount, int invoiceAmountDecimals, long invoiceLineSubType, ArrayList invoiceLineActivities, InvoiceLine invLine) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Invoice line types not listed in the switch keep type 1.
		int type = 1;

		HashMap result = null;

		try {
	
			// Maps invoice line type and sub type to the TYPE column. Line type 2 maps to 5 for
			// sub type 15 and to 2 otherwise, 1 maps to 1, 5 maps to 4, and 7 and 8 map to 3.
			switch((int) invoiceLineTypeID){
			case 2:
				// sub type 15 maps to its own type
				if(invoiceLineSubType == 15L){
					type = 5;
				}
				else{
					type = 2;
				}
				break;
			case 1:
				type = 1;
				break;
			case 5:
				type = 4;
				break;
			case 7:
			case 8:
				type = 3;
				break;
			}
			
			// Rows are ordered by turnover group, so the last row read has the highest turnover
			// group id. That row takes the rounding correction and is set on the invoice line.
			stmt = conn.prepareStatement("select turnovergroup_id, percentage \t" +
					"from customerproducttogdef \t" +
					"where customer_id = ? and product_id = ? and type = ? \t" +
					"order by turnovergroup_id");

			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setInt(3, type);

			rs = stmt.executeQuery();

			long tgID = 0;
			double amountPerTg = 0;
			double sumAmount = 0;
			double percentage = 0;
			Iterator it = null;
			InvoiceLineActivity ilA = null;

			// This is the business unit used for the map keys when there are no activities.
			long usedBU_ID = this.getSession().getCurrentBusinessUnit().getID();

			while(rs.next()){
				// The result stays null when the customer and product have no row of this type.
				if(result==null){
					result = new HashMap();
				}

				tgID = rs.getLong(1);
				percentage = rs.getDouble(2);

				// With activities, each activity amount is split by the percentage and keyed by
				// that activity's processing business unit. Two activities with the same unit
				// add up in one entry under the same turnover group.
				if(invoiceLineActivities != null && invoiceLineActivities.size() > 0){
					it = invoiceLineActivities.iterator();
					while(it.hasNext()){
						ilA = (InvoiceLineActivity)it.next();

						usedBU_ID = ilA.getProcessingBusinessUnit().getID();

						// Percentage is on a 0 to 100 scale. For example, an amount of 80 at 25
						// gives 20.
						amountPerTg = ilA.getAmount() *  percentage / 100;
						sumAmount += amountPerTg;
						String key = new StringBuilder(String.valueOf(tgID)).append("||").append(usedBU_ID).toString();
						if (result.containsKey(key)) {
							amountPerTg += ((Double) result.get(key)).doubleValue();
						}
						result.put(key, Double.valueOf(amountPerTg));
					}
				}
				else{
					// For example, an amount of 100 split 60/40 across two turnover groups gives
					// entries of 60 and 40.
					amountPerTg = amount *  percentage / 100;
					result.put(new StringBuilder(String.valueOf(tgID)).append("||").append(usedBU_ID).toString(), Double.valueOf(amountPerTg));
					sumAmount += amountPerTg;
				}
			}
			// The last key written absorbs the difference between the summed parts and the invoice
			// line amount. For example, parts summing to 99.99 against 100 raise the last part by
			// 0.01.
			if(sumAmount != 0 && ABSUtil.compareDoubles(sumAmount, invLine.getAmount()) != 0){
				// rounding difference is corrected on the last entry
				result.put(new StringBuilder(String.valueOf(tgID)).append("||").append(usedBU_ID).toString(), Double.valueOf(amountPerTg - (sumAmount - invLine.getAmount())));
			}
			// tgID stays 0 when no rows were read, and then the invoice line's turnover group is
			// left as it was.
			if(tgID > 0){
				invLine.setTurnoverGroup(new TurnoverGroup(tgID));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// A failure while closing the resources is handled here so that the result can still
			// be returned.
			try{
				DbUtils.close(rs, stmt);
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

		return result;
	}
}
