package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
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
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	public boolean existsCustomerWithAddress(long prevAddressID) throws ServerArchipelException {
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The same id is bound to all three placeholders, so the three setLong calls below
			// must stay in step with the number of '?' in this text.
			String sqlStatement = 
			"select c.customer_id\n"+
		    "  from customer c\n"+
		    " where c.invoiceaddress_id = ?\n"+
		    "    or c.mailaddress_id = ?\n"+
		    "    or c.visitaddress_id = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, prevAddressID);
			stmt.setLong(index++, prevAddressID);
			stmt.setLong(index++, prevAddressID);
			rs = stmt.executeQuery();
			// Any matching row is enough. A true result means at least one customer still uses the
			// address as its invoice, mail or visit address.
			return rs.next();
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing, so a failed
		// query reads as "no customer uses the address".
		return false;
	}


	/**
	 * Any exception from the module lookup is only logged, and the method then answers false.
	 */
	private boolean hasDownPayments() {
		try {
			return AppServer.getInstance().hasModule("DOWNPAYMENTS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}


	/*
	 *  (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomer#getCustomerLanguageCode(long)
	 */
	public String getCustomerLanguageCode(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String languageCode = null;
		try {
			sqlStatement =
			"select l.code from customer c, languages l \n"+
			"where c.language_id = l.language_id \n"+
			"and c.customer_id = ? \n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			
			// With no customer row, or a customer whose language_id matches no languages row, the
			// inner join gives no row and the method returns null.
			if (rs.next()) {
				languageCode = rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}				
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return languageCode;
		

	}

	
	/**
	 * Fills returnGarments and returnLinen on the given customer in place. If no row matches
	 * c.getID(), the customer keeps its current values.
	 */
	public void loadCustReturnGarmentAndLinen(Customer c) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String languageCode = null;
		
		try {
			sqlStatement = "SELECT c.returngarments, c.returnlinen FROM customer c WHERE c.customer_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, c.getID());

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// getInt returns 0 for a SQL NULL, so a null column sets the value to 0.
				c.setReturnGarments(rs.getInt(1));
				c.setReturnLinen(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists each customer linked to a unique-item buffer entry of the plant, once only. The name
	 * reads as name plus number, for example "Smith (1042)".
	 */
	public List<DTONumber> findAllCustomersForProcessBuffer(long plantID) throws ServerArchipelException {
		String sql =
		" SELECT DISTINCT c.customer_id, \n" +  
		"          c.name || ' (' || c.customernumber || ')' name \n" +
        "     FROM uniqueitembufferinfo ubi, customer c \n" + 
        "    WHERE ubi.plant_id = ? \n" + 
		"      AND c.customer_id = ubi.relatedcustomer_link_id";
		
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	/**
	 * Same result shape as findAllCustomersForProcessBuffer, narrowed to buffer entries whose
	 * product is in the given product group.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(long plantID, long productGroupID) throws ServerArchipelException {
		String sql =
		" select distinct c.customer_id, \n" +  
		"                c.name || ' (' || c.customernumber || ')' name \n" +
        "  from uniqueitembufferinfo ubi, product p, customer c \n" + 
        " where ubi.plant_id = ? \n" + 
		"   and p.product_id = ubi.product_link_id \n" +
		"   and p.productgroup_id = ? \n" +
		"   and c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			// The bind order must match the order of the placeholders: plant first, then product
			// group.
			stmt.setLong(1, plantID);
			stmt.setLong(2, productGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	/**
	 * Same result shape as findAllCustomersForProcessBuffer, narrowed to buffer entries for a
	 * single product.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(long plantID, long productID) throws ServerArchipelException {
		String sql =
		" select distinct c.customer_id, \n" +  
		"                c.name || ' (' || c.customernumber || ')' name \n" +
        "  from uniqueitembufferinfo ubi, customer c \n" + 
        " where ubi.plant_id = ? \n" + 
        "   and ubi.product_link_id = ? \n" +
		"   and c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	/**
	 * Narrowed to buffer entries for both the given product and the given size definition.
	 * Placeholders bind in the order plant, product, size.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(long plantID, long productID, long sizeID) throws ServerArchipelException {
		String sql =
		"select distinct c.customer_id, \n" +  
		"                c.name || ' (' || c.customernumber || ')' name \n" +
        "  from uniqueitembufferinfo ubi, customer c \n" + 
        " where ubi.plant_id = ? \n" + 
        "   and ubi.product_link_id = ? \n" +
        "   and ubi.sizedefinition_link_id = ? \n" +
		"   and c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<DTONumber>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return customers;
	}

	public boolean isReturnSameContainer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
				"select C.RETURNSAMECONTAINER \n"+
		        "  from CUSTOMER C \n"+
			    " where C.CUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Only the exact string "Y" counts as true. "y", NULL and a missing customer all
				// give false.
				result = "Y".equals(rs.getString(1));
			}
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	public int getVariableServicesForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement =
			" select C.VARIABLESERVICES from CUSTOMER C where C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A missing customer and a NULL column both give 0, so callers cannot tell these
				// cases from a stored 0.
				result = rs.getInt(1);
			}
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the latest invoice date of invoices delivered to this customer.
	 */
	public Date getLastInvoiceDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Date lastInvoiceDate = null;
		
		try {
			sqlStatement = "SELECT MAX(IH.INVOICEDATE) FROM INVOICEHEADER IH WHERE IH.DELTOCUSTOMER_LINK_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			
			// MAX always yields one row, so a customer without invoices gives a SQL NULL, which
			// getDate turns into null.
			if (rs.next()) {
				// getDate returns a java.sql.Date, which has no time-of-day part.
				lastInvoiceDate = rs.getDate(1);
			} 
		}  catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastInvoiceDate;
		

	}


}
