/*
 * Reads and writes customer product tax definitions in CUSTOMERPRODUCTTAXDEF, where each row ties
 * a customer, a numeric type and a product to a tax group, stamped with the system user and the
 * time of the last write. The constructor hands the insert, update, delete, single-load and lock
 * statements to the PersistenceDelegate base, and create and store share one binding routine that
 * orders the parameters differently for insert and update. getCollection joins TAXGROUP and
 * filters by customer and product; getAllCustomerProductTaxTurnoverDefs builds on it, combining
 * those tax rows with turnover group lists into one summary object per product. All statements run
 * on the connection from Transaction.getConnection().
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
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

import org.springframework.stereotype.Repository;

/**
 * The row key is customer, type and product, yet the object's ID is the customer ID, as the
 * single-record load filters on CUSTOMER_ID alone.
 */
@Repository
public final class PDCustomerProductTaxDef extends PersistenceDelegate<CustomerProductTaxDef> implements IPDCustomerProductTaxDef {

    /**
     * Each statement text is built once here; the lock text may later get a wait clause appended
     * per call in lockAndGetUpdateInfo.
     */
    public PDCustomerProductTaxDef() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection    con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet           rs = null;
		ArrayList          al = null;

		try {     	
			String sqlStatement = getSQLSelectAll();
			// A null clause means the criteria hold no conditions, so nothing is appended and no
			// variables are bound.
			String sqlWhere = getSQLWhere(sc); 
			int index;
			
			if (sqlWhere != null){      
				// AND rather than WHERE, because the base select already ends with the join
				// condition on TAXGROUP_ID.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null){      
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// Create the collection with initial capacity
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {                     
				long id = rs.getLong(1);
				// Columns follow getSQLSelectAll: 1 customer ID (used as the object ID), 2 type, 3
				// product, 4 tax group, 5 system user, 6 timestamp, 7 and 8 the tax group's code
				// and description; the increment steps past column 1, already read.
				index = 1;
				CustomerProductTaxDef customerproducttaxdef = new CustomerProductTaxDef(id);
				index++;
				customerproducttaxdef.setType(rs.getInt(index++));
				long productID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing product from
				// an ID of 0.
				if (rs.wasNull()) 
					customerproducttaxdef.setProduct(null);
				else
					customerproducttaxdef.setProduct(new Product(productID));
				long taxGroupID = rs.getLong(index++);
				if (rs.wasNull()) 
					customerproducttaxdef.setTaxGroup(null);
				else
					customerproducttaxdef.setTaxGroup(new TaxGroup(taxGroupID));
				customerproducttaxdef.setSystemUserID(rs.getLong(index++));
				customerproducttaxdef.setTimestamp(rs.getTimestamp(index++));				
				// Because the inner join only returns rows with a matching TAXGROUP row, the tax
				// group created from column 4 is filled here with that group's code and
				// description.
				customerproducttaxdef.getTaxGroup().setCode(rs.getString(index++));
				customerproducttaxdef.getTaxGroup().setDescription(rs.getString(index++));
				al.add(customerproducttaxdef);
			}

			return al;
		} 
		catch (Exception e) { 
			// If handle returns instead of throwing, the caller gets whatever was collected so
			// far, or null when the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
			return al;
		} 
		finally {
			DbUtils.close(rs, stmt);
		}               
	}

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerProductTaxDef po) throws Exception {
        ResultSet rs = null;
        try {
        	int index = 1;
			CustomerProductTaxDef customerproducttaxdef = po;
        	// The single-record statement filters on CUSTOMER_ID only, so the object's ID must be
        	// the customer ID; when the customer has several type or product rows, the first row
        	// the database returns fills the object.
        	stmt.setLong(1, customerproducttaxdef.getID());
            rs = stmt.executeQuery();
            // read the current row
            if (rs.next() == false) {
                // An empty result becomes an SQLException carrying NO_DATA_FOUND as its vendor
                // code, the same signal used by store and by the lock.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            else {
                // Fill the object

                index = 2;
				customerproducttaxdef.setType(rs.getInt(index++));
				long productID = rs.getLong(index++); // PRODUCT_ID
				if (rs.wasNull()) 
					customerproducttaxdef.setProduct(null);
				else
					customerproducttaxdef.setProduct(new Product(productID));
				long taxGroupID = rs.getLong(index++); // TAXGROUP_ID
				if (rs.wasNull()) 
					customerproducttaxdef.setTaxGroup(null);
				else
					customerproducttaxdef.setTaxGroup(new TaxGroup(taxGroupID));
				customerproducttaxdef.setSystemUserID(rs.getLong(index++));
				customerproducttaxdef.setTimestamp(rs.getTimestamp(index++));
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }

	@Override
	public void loadDetails(CustomerProductTaxDef po) throws ServerArchipelException {
		CustomerProductTaxDef customerproducttaxdef = po;
	} 
	
	/**
	 * Binds the same six values for insert and update but in a different order: insert takes
	 * customer, type, product, then tax group, user and timestamp, matching getSQLInsert; update
	 * sets tax group, user and timestamp and then puts customer, type and product into its WHERE
	 * clause. Either way the index runs from 1 to 6. id is never assigned, so 0 is returned in
	 * both cases.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		CustomerProductTaxDef customerproducttaxdef = (CustomerProductTaxDef) po;
		if (createOperation) {           
			stmt.setLong(index++, customerproducttaxdef.getCustomer().getID());              
			stmt.setInt(index++, customerproducttaxdef.getType());                           
			stmt.setLong(index++, customerproducttaxdef.getProduct().getID());               
		}
		stmt.setLong(index++, customerproducttaxdef.getTaxGroup().getID());              
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server's current time, not the one held by the object, so each
		// write refreshes it.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {           
			stmt.setLong(index++, customerproducttaxdef.getCustomer().getID());              
			stmt.setInt(index++, customerproducttaxdef.getType());                           
			stmt.setLong(index++, customerproducttaxdef.getProduct().getID());               
		} 
		int rows = stmt.executeUpdate();
		// for store operation, the number of rows must not be 0 else exception
		if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProductTaxDef po, long sysUserID) throws Exception {
		// The key comes entirely from the customer, type and product on the object, so there is no
		// generated value to return.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProductTaxDef po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

    private static String getSQLSelectAll() {
        // getCollection reads these columns by position; adding or moving a column means shifting
        // its index counts there.
        return "select A.CUSTOMER_ID, A.TYPE, A.PRODUCT_ID, A.TAXGROUP_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, B.CODE, B.DESCRIPTION " +
               "from CUSTOMERPRODUCTTAXDEF A, TAXGROUP B " +
               "where A.TAXGROUP_ID = B.TAXGROUP_ID ";

    }

    private static String getSQLSelectOneRecord() {
        return "select CUSTOMER_ID, TYPE, PRODUCT_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP " +
               "from CUSTOMERPRODUCTTAXDEF " +
               "where CUSTOMER_ID = ?";
    }

    private static String getSQLInsert() {
        // getParams(6) supplies the placeholder list; its count must equal the six columns here
        // and the six binds in createOrStore.
        return "insert into CUSTOMERPRODUCTTAXDEF (CUSTOMER_ID, TYPE, PRODUCT_ID, TAXGROUP_ID, " + 
               "SYSTEMUSER_ID, TIMESTAMP ) values " +
               "( " + getParams(6) + " )";
    }

    private static String getSQLUpdate() {
        // Only tax group, user and timestamp change; customer, type and product identify the row
        // and cannot be altered through store.
        return "update CUSTOMERPRODUCTTAXDEF set " +
               "TAXGROUP_ID = ?, " + 
               "SYSTEMUSER_ID = ?, " + 
               "TIMESTAMP = ? " +                               
               " where CUSTOMER_ID = ? AND TYPE = ? AND PRODUCT_ID = ? ";
    }

    private static String getSQLDelete() {
        // The delete statement keys on CUSTOMER_ID alone, so it covers every type and product row
        // of that customer.
        return "delete from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // The full key is used, so locking one type or product leaves the customer's other
        // definitions unlocked.
        return "select SYSTEMUSER_ID, TIMESTAMP " + 
               "from CUSTOMERPRODUCTTAXDEF " + 
               "where CUSTOMER_ID = ? AND TYPE = ? AND PRODUCT_ID = ? for update ";
    }

    /**
     * Locks the one definition that a store updates: the customer (the ID), type and product.
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(CustomerProductTaxDef obj, String waitForLock) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A non-empty waitForLock is appended after FOR UPDATE; null or empty keeps the plain
            // statement.
            if (waitForLock != null && !waitForLock.equals("")) {
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
            } else {
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            }
            // obj.getID() is bound as CUSTOMER_ID, followed by type and product in the order of
            // the WHERE clause.
            stmt.setLong(1, obj.getID());
            stmt.setInt(2, obj.getType());
            stmt.setLong(3, obj.getProduct().getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
            // If handle returns instead of throwing, null is given back in place of update info.
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // get the DB column according to its property
        if (property.equals("customer")) return "A.CUSTOMER_ID";
        if (property.equals("product")) return "A.PRODUCT_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
	@Override
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException{
				
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList al = null;
		try{
			long countryID = 0;
			// The country is needed only for the producttax join, which exists only when a product
			// is given.
			if(productID > 0){
				countryID = HelperService.getIDByCode("CUSTOMER","CUSTOMER_ID","COUNTRY_ID", Long.valueOf(customerID));	
			}
			// With productID > 0 the columns are: 1 product ID, 2 code, 3 description in the
			// session language, 4 to 7 rent, wash, replacement and sales turnover groups, 8 to 11
			// their tax groups, 12 the product's tax group for the customer's country, 13 the wash
			// COG turnover group, 14 its tax group.
			sqlStatement = 
			"SELECT distinct p.product_id,p.code, " +
			getCFsDescriptionSubSelect("p.product_id","product",String.valueOf(super.getSession().getCurrentLanguage().getID())) +
			(productID > 0 ? ",p.rentturnovergroup_id, p.washturnovergroup_id,p.replacementturnovergroup_id, p.salesturnovergroup_id," 
			+ " tg1.taxgroup_id, tg2.taxgroup_id, tg3.taxgroup_id, tg4.taxgroup_id"
			+ " ,ptax.taxgroup_id, p.washcogturnovergroup_id, tg5.taxgroup_id " : "") +
			" FROM productlistpercustomer a, product p " +
			(productID > 0 ? "left outer join turnovergroup tg1 on p.rentturnovergroup_id = tg1.turnovergroup_id " +
			"left outer join turnovergroup tg2 on p.washturnovergroup_id = tg2.turnovergroup_id " +
			"left outer join turnovergroup tg3 on p.replacementturnovergroup_id = tg3.turnovergroup_id " +
			"left outer join turnovergroup tg4 on p.salesturnovergroup_id = tg4.turnovergroup_id " +
			"left outer join turnovergroup tg5 on p.washcogturnovergroup_id = tg5.turnovergroup_id " +
			"left outer join producttax ptax on p.product_id = ptax.product_id and ptax.country_id = ? " 
			: "") +
			"WHERE a.customer_id = ? and a.product_id = p.product_id " +	
			" and p.model = 'N'" ;
			
			if(productID > 0)
				sqlStatement += " and p.product_id = ? ";
			
			// DISTINCT collapses a parent reached through several listed model children into one
			// row, and the not-exists test leaves out parents the first part already lists.
			sqlStatement += " UNION " +
			" SELECT distinct p.parentproduct_Id, pp.code, " +   
			getCFsDescriptionSubSelect("p.parentproduct_Id","product",String.valueOf(super.getSession().getCurrentLanguage().getID())) +
			(productID > 0 ? ",pp.rentturnovergroup_id, pp.washturnovergroup_id,pp.replacementturnovergroup_id, pp.salesturnovergroup_id," +
			"tg1.taxgroup_id, tg2.taxgroup_id, tg3.taxgroup_id, tg4.taxgroup_id" +
			" ,ptax.taxgroup_id, pp.washcogturnovergroup_id, tg5.taxgroup_id " : "") +
			" FROM product p, product pp " +    
			(productID > 0 ? "left outer join turnovergroup tg1 on pp.rentturnovergroup_id = tg1.turnovergroup_id " +
			"left outer join turnovergroup tg2 on pp.washturnovergroup_id = tg2.turnovergroup_id " +
			"left outer join turnovergroup tg3 on pp.replacementturnovergroup_id = tg3.turnovergroup_id " +
			"left outer join turnovergroup tg4 on pp.salesturnovergroup_id = tg4.turnovergroup_id " +
			"left outer join turnovergroup tg5 on pp.washcogturnovergroup_id = tg5.turnovergroup_id " +
			"left outer join producttax ptax on pp.product_id = ptax.product_id and ptax.country_id = ? " 
			: "") +
			" WHERE pp.product_id = p.parentproduct_id and " +
			" exists (select * from  productlistpercustomer a  where   " +
			" a.customer_id = ? and a.product_id = p.product_id and p.model='Y') " +
			" and not exists( select * from productlistpercustomer a " +
			" where a.customer_id = ? and a.product_id = p.Parentproduct_id  ) " ;
			
			if(productID > 0)
				sqlStatement += " and p.parentproduct_Id = ? ";
			     
			stmt = con.prepareStatement(sqlStatement);
			// Binding follows placeholder order in the text: for productID 0 it is customer,
			// customer, customer; for productID 7 it is country, customer, 7, country, customer,
			// customer, 7, since each producttax join comes before its WHERE.
			int index = 1;
			if(productID > 0)
				stmt.setLong(index++, countryID);
			stmt.setLong(index++, customerID);  
			if(productID > 0)
				stmt.setLong(index++, productID);
			
			if(productID > 0)
				stmt.setLong(index++, countryID);
			stmt.setLong(index++, customerID);  
			stmt.setLong(index++, customerID);  
			if(productID > 0)
				stmt.setLong(index++, productID);
			
			rs = stmt.executeQuery();

			// Create the collection with initial capacity
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) { 
				CustomerProductTaxTurnoverDef obj = new CustomerProductTaxTurnoverDef();
				obj.setCustomerID(customerID);
				obj.setProduct(new Product(rs.getLong(1)));
				obj.getProduct().setCode(rs.getString(2));
				obj.getProduct().addDescription(new DescriptionObject('X', super.getSession().getCurrentLanguage(),rs.getString(3)));

				// Each product row triggers one getCollection query for its tax definitions and
				// five more below for turnover groups.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
				sc.addCondition("product", 1, Long.valueOf(obj.getProduct().getID()), 9);
				ArrayList taxes = this.getCollection(sc);
				if(taxes != null){
					Iterator it = taxes.iterator();
					while(it.hasNext()){
						CustomerProductTaxDef cptd = (CustomerProductTaxDef)it.next();
						// Types 1 to 5 select rent, wash, replacement, sales and wash COG tax;
						// other types are ignored, and a later row of the same type replaces an
						// earlier one.
						if(cptd.getType() == 1)
							obj.setRentTax(cptd.getTaxGroup());
						if(cptd.getType() == 2)
							obj.setWashTax(cptd.getTaxGroup());
						if(cptd.getType() == 3)
							obj.setReplacementTax(cptd.getTaxGroup());
						if(cptd.getType() == 4)
							obj.setSalesTax(cptd.getTaxGroup());
						if(cptd.getType() == 5)
							obj.setWashCOGTax(cptd.getTaxGroup());
					}
				}
				
				SelectionCriteria sc2 = new SelectionCriteria();
				sc2.addCondition("customer", 1, Long.valueOf(customerID), 9);
				sc2.addCondition("product", 1, Long.valueOf(obj.getProduct().getID()), 9);
				sc2.addCondition("type", 1, Integer.valueOf(1), 9);
				obj.setRentTurnoverGroups(genericGetAll(sc2, CustomerProductTogDef.class));
				// The type condition is removed before the next one is added, so each of the five
				// queries filters on exactly one type, using the same 1 to 5 codes as the tax
				// types.
				sc2.removeCondition(sc2.getConditionForField("type"));
				sc2.addCondition("type", 1, Integer.valueOf(2), 9);
				obj.setWashTurnoverGroups(genericGetAll(sc2, CustomerProductTogDef.class));
				sc2.removeCondition(sc2.getConditionForField("type"));
				sc2.addCondition("type", 1, Integer.valueOf(3), 9);
				obj.setReplacementTurnoverGroups(genericGetAll(sc2, CustomerProductTogDef.class));
				sc2.removeCondition(sc2.getConditionForField("type"));
				sc2.addCondition("type", 1, Integer.valueOf(4), 9);
				obj.setSalesTurnoverGroups(genericGetAll(sc2, CustomerProductTogDef.class));
				sc2.removeCondition(sc2.getConditionForField("type"));
				sc2.addCondition("type", 1, Integer.valueOf(5), 9);
				obj.setWashCOGTurnoverGroups(genericGetAll(sc2, CustomerProductTogDef.class));
				
				// The turnover and tax group columns only exist in the select when productID > 0,
				// so they are read only in that case.
				if(productID > 0){
					long rentTurnoverGroupID = rs.getLong(4); // RENTTURNOVERGROUP_ID
					// A tax group is read only when its turnover group is present; a null turnover
					// group leaves both unset on the product.
					if (!rs.wasNull()){ 
						obj.getProduct().setRentTurnoverGroup(new TurnoverGroup(rentTurnoverGroupID));
						long rentTaxGroupID = rs.getLong(8); // tg1.taxgroup_id
						if (!rs.wasNull())
							obj.getProduct().getRentTurnoverGroup().setTaxGroup(new TaxGroup(rentTaxGroupID));
					}
					long washTurnoverGroupID = rs.getLong(5); // WASHTURNOVERGROUP_ID
					if (!rs.wasNull()){ 
						obj.getProduct().setWashTurnoverGroup(new TurnoverGroup(washTurnoverGroupID));
						long washTaxGroupID = rs.getLong(9);
						if (!rs.wasNull())
							obj.getProduct().getWashTurnoverGroup().setTaxGroup(new TaxGroup(washTaxGroupID));
					}
					long replacementTurnoverGroupID = rs.getLong(6); // REPLACEMENTTURNOVERGROUP_ID
					if (!rs.wasNull()){ 
						obj.getProduct().setReplacementTurnoverGroup(new TurnoverGroup(replacementTurnoverGroupID));
						long replacementTaxGroupID = rs.getLong(10); 
						if (!rs.wasNull())
							obj.getProduct().getReplacementTurnoverGroup().setTaxGroup(new TaxGroup(replacementTaxGroupID));
					}
					long salesTurnoverGroupID = rs.getLong(7); // SALESTURNOVERGROUP_ID
					if (!rs.wasNull()){ 
						obj.getProduct().setSalesTurnoverGroup(new TurnoverGroup(salesTurnoverGroupID));
						long salesTaxGroupID = rs.getLong(11); 
						if (!rs.wasNull())
							obj.getProduct().getSalesTurnoverGroup().setTaxGroup(new TaxGroup(salesTaxGroupID));
					}
					// Wash COG sits at columns 13 and 14, after the product tax group at 12,
					// because it comes after ptax in the select list.
					long washCOGTurnoverGroupID = rs.getLong(13); 
					if (!rs.wasNull()){ 
						obj.getProduct().setWashCOGTurnoverGroup(new TurnoverGroup(washCOGTurnoverGroupID));
						long washCOGTaxGroupID = rs.getLong(14); 
						if (!rs.wasNull())
							obj.getProduct().getWashCOGTurnoverGroup().setTaxGroup(new TaxGroup(washCOGTaxGroupID));
					}
					long productTaxGroupID = rs.getLong(12); // ptax.taxgroup_id
					if (!rs.wasNull()) {
						obj.getProduct().setTaxGroup(new TaxGroup(productTaxGroupID));
					}
				}
				al.add(obj);
					
			}

			return al;
			} 		
			catch (Exception e){
				ExceptionHandlerServer.handle(e);//checked exceptions
				return al;
		} 		
		finally {
				DbUtils.close(rs,stmt);
		}
	}
	
	@Override
	public void deleteCustomerProductTax(long customerID, long productID) throws ServerArchipelException{
		String sqlStatement = null;
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			// Deletes every type for the customer and product pair; unlike store, zero matching
			// rows is not treated as an error.
			sqlStatement = "delete from customerproducttaxdef where customer_id = ? and product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.executeUpdate();
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);//checked exceptions
		}finally {
			DbUtils.close(stmt);
		}
	}

}
