/*
 * Reads and writes stock transfer lines in the STOCKTRANSFERLINE table and runs the push-order
 * queries and quantity updates built on them. The constructor fills the inherited load, create,
 * store and remove statements. createOrStore binds objects into the insert and update statements,
 * and fromRSToStockTransferLine maps result rows back into objects, using the column order of
 * LOAD_ALL. Each method takes its connection from Transaction.getConnection(), and several read
 * the current session for business unit, language or locale. Column order in the SQL text and
 * index order in the bind and read code must stay in step.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Fills the LOAD, CREATE, STORE and REMOVE statements of the generic persistence delegate in its
 * constructor. The inherited load, store, create and genericLoadInfo calls made below depend on
 * those statements.
 */
@Repository
public class PDStockTransferLine extends PersistenceDelegate<StockTransferLine> implements IPDStockTransferLine 
{
	/**
	 * fromRSToStockTransferLine reads these 19 columns by position, so their order here must match
	 * its reads. TIMESTAMP is not selected. "where 0=0" lets every filter be appended as " AND
	 * ...".
	 */
	private final String LOAD_ALL=" select STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID, "+
	        "SOURCESTOCKROOMLOCATION_ID, PRODUCT_LINK_ID, "+
			" SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, UNIQUELYCODED, CUSTOMER_LINK_ID, "+
            " CUSTOMEROWNED, PIECEVALUE_CURRENCY_ID, QTYSHIPPED, PIECEVALUE, "+
            " QTYACCEPTED, SHIPPINGUSER_ID, ACCEPTINGUSER_ID, REJECTINGUSER_ID, "+
            " QTYREJECTED, SYSTEMUSER_ID, PURCHASEORDERLINE_ID " + 
			" from STOCKTRANSFERLINE " +
			" where 0=0 ";

    public PDStockTransferLine()
    {
        // The key is the only placeholder, and loadInfo binds it as parameter 1.
        LOAD=LOAD_ALL + " and STOCKTRANSFERLINE_ID = ? ";
        // Lists 20 columns to match the 20 placeholders from getParams(20). createOrStore binds
        // the ID first, TIMESTAMP nineteenth and PURCHASEORDERLINE_ID twentieth.
        CREATE=" insert into STOCKTRANSFERLINE ( STOCKTRANSFERLINE_ID, "+
            "STOCKTRANSFERHEADER_ID, SOURCESTOCKROOMLOCATION_ID, PRODUCT_LINK_ID, "+
            " SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, UNIQUELYCODED, CUSTOMER_LINK_ID, "+
            " CUSTOMEROWNED, PIECEVALUE_CURRENCY_ID, QTYSHIPPED, PIECEVALUE, "+
            " QTYACCEPTED, SHIPPINGUSER_ID, ACCEPTINGUSER_ID, REJECTINGUSER_ID, "+
            " QTYREJECTED, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERLINE_ID"
            + " ) values ( " + getParams(20) + " ) ";
        // Sets the same 19 columns in the same order as CREATE and puts the key last, 20
        // parameters in all. This lets createOrStore share one binding sequence for both
        // statements.
        STORE=" update STOCKTRANSFERLINE "+
                                " set  STOCKTRANSFERHEADER_ID = ?, "+
                                " SOURCESTOCKROOMLOCATION_ID = ?, "+
                                " PRODUCT_LINK_ID = ?,  " +
                                " SIZEDEFINITION_LINK_ID = ?, "+
                                " QUALITYGRADE_ID = ?, "+
                                " UNIQUELYCODED = ?, "+
                                " CUSTOMER_LINK_ID = ?,  " +
                                " CUSTOMEROWNED = ?, "+
                                " PIECEVALUE_CURRENCY_ID = ?, "+
                                " QTYSHIPPED = ?, "+
                                " PIECEVALUE = ?,  "+
                                " QTYACCEPTED = ?, "+
                                " SHIPPINGUSER_ID = ?, "+
                                " ACCEPTINGUSER_ID = ?, "+
                                " REJECTINGUSER_ID = ?,  "+
                                " QTYREJECTED = ?, "+
                                " SYSTEMUSER_ID  = ?, "+
                                "TIMESTAMP = ?, "+
                                " PURCHASEORDERLINE_ID = ? "+
                                " where STOCKTRANSFERLINE_ID = ? ";
        REMOVE="delete from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ?";
    }
    
	/**
	 * Binds the line ID and maps only the first row. If no row comes back, it throws an
	 * SQLException whose vendor code is ExceptionHandlerServer.NO_DATA_FOUND.
	 */
	public void loadInfo(PreparedStatement stmt, StockTransferLine po) throws Exception
	{
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try
		{
			rs=stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
			fromRSToStockTransferLine(rs,po);
		}
		finally
		{
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}	

	/**
	 * Loads in place the referenced objects that fromRSToStockTransferLine created with only their
	 * IDs. Header, product, size, grade and currency are always loaded. Source location, customer
	 * and shipping user are loaded only when set. Accepting and rejecting users, the system user
	 * and the purchase order line are not loaded here.
	 */
	public void loadDetails(StockTransferLine po) throws ServerArchipelException
	{
		StockTransferLine stl=po;
		genericLoadInfo(stl.getStockTransferHeader());
		if (stl.getSourceStockroomLocation()!=null)
			genericLoadInfo(stl.getSourceStockroomLocation());
		genericLoadInfo(stl.getProductLink());
		genericLoadInfo(stl.getSizeDefinitionLink());
		genericLoadInfo(stl.getQualityGrade());
		if (stl.getCustomerLink()!=null)
			genericLoadInfo(stl.getCustomerLink());
		genericLoadInfo(stl.getPieceValueCurrency());
		if(stl.getShippingUser()!=null)
			genericLoadInfo(stl.getShippingUser());
	}	

	/**
	 * Builds LOAD_ALL plus one clause per recognised condition and binds the collected values in
	 * the order they were added. Each row becomes a StockTransferLine holding only referenced IDs.
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con=Transaction.getConnection();
        PreparedStatement stmt =null;		
		ResultSet rs = null;
        ArrayList al=null;		
		String sql=LOAD_ALL;
		ArrayList<Object> params=new ArrayList<Object>();
		
		// With a null criteria object, every line in the table is returned.
		if (sc!=null)
		{
			int noOfCond = sc.getNoConditions();
			for (int i=0;i<noOfCond;i++)
			{
				// The field tests are separate ifs, not a chain. A field name that matches none of
				// them adds nothing to the query.
				if (sc.getField(i).equals("STOCKTRANSFERHEADER_ID"))
				{
					sql+=" AND STOCKTRANSFERHEADER_ID = ? ";
					params.add(sc.getValue(i));
				}//if
		        // Selects the lines of every header that shares an internal purchase order header
		        // with the header whose ID is given. For value 42, that means all headers whose
		        // INTERNALPURCHASEORDERHEADER_ID equals header 42's, including 42 itself.
		        if (sc.getField(i).equals("sth.INTERNALPURCHASEORDERHEADER_ID")) 
		        { 
		        	sql+= " AND STOCKTRANSFERHEADER_ID in (" +
		        			"    Select sth.stocktransferheader_id\n" +
							"    from stocktransferheader sthint, stocktransferheader sth\n" +
		        			"   where sth.stocktransferheader_id = STOCKTRANSFERLINE.Stocktransferheader_Id \n" +
		        			"   and sthint.INTERNALPURCHASEORDERHEADER_ID = sth.INTERNALPURCHASEORDERHEADER_ID\n" +
							"    and sthint.stocktransferheader_id = ? " +
							") ";
					params.add(sc.getValue(i));
		        }
				if (sc.getField(i).equals("PRODUCT_LINK_ID"))
				{
					sql+=" AND PRODUCT_LINK_ID = ? ";
					params.add(sc.getValue(i));
				}//if
				if (sc.getField(i).equals("SIZEDEFINITION_LINK_ID"))
				{
					sql+=" AND SIZEDEFINITION_LINK_ID = ? ";
					params.add(sc.getValue(i));
				}//if
				if (sc.getField(i).equals("QUALITYGRADE_ID"))
		        {
					 sql+= " AND QUALITYGRADE_ID = ? ";
					 params.add(sc.getValue(i));
		        }//if
				if (sc.getField(i).equals("CUSTOMER_LINK_ID"))
		        {
					// Relational operator 13 turns the value text into a null test and binds no
					// parameter. The text is trimmed and its inner whitespace collapsed, so "not
					// null" gives "is not null". Any other text gives "is null".
					if (sc.getRelOperator(i)==13)
					{
						String nullCheck = String.valueOf(sc.getValue(i)).trim().replaceAll("\\s+", " ");
						sql+= " AND CUSTOMER_LINK_ID is " + ("not null".equalsIgnoreCase(nullCheck) ? "not null" : "null") + " ";
					}
					else
					{
						sql+= " AND CUSTOMER_LINK_ID = ? ";
						params.add(sc.getValue(i));
					}
		        }//if
				if (sc.getField(i).equals("CUSTOMEROWNED"))
		        {
					 sql+= " AND CUSTOMEROWNED = ? ";
					 // The value is converted to its string form because the column holds 'Y' or
					 // 'N'.
					 params.add(String.valueOf(sc.getValue(i)));
		        }//if
				if (sc.getField(i).equals("UNIQUELYCODED"))
		        {
					 sql+= " AND UNIQUELYCODED = ? ";
					 params.add(sc.getValue(i));
		        }
				// The ORDER BY is appended as is. Any condition handled after it would put an AND
				// clause behind the ORDER BY, so it has to be the last condition in the criteria.
				if (sc.getField(i).equals("order by QTYSHIPPED - (QTYACCEPTED + QTYREJECTED)"))
				{
					sql+= " order by QTYSHIPPED - (QTYACCEPTED + QTYREJECTED)";					
				}//if
			}//for
		}//if
        try
        {
            stmt = con.prepareStatement(sql);
            for (int p=0;p<params.size();p++)
            {
                stmt.setObject(p+1, params.get(p));
            }//for
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity.
            al=new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
            	// The placeholder ID -1 is overwritten by the mapped row ID.
            	StockTransferLine stl=new StockTransferLine(-1);
            	fromRSToStockTransferLine(rs,stl);
            	al.add(stl);
            }//while
            return al;
		}
        catch(Exception e)
        {
            // If the handler returns instead of throwing, the method returns whatever al holds:
            // null when the failure came before the query produced a result set.
            ExceptionHandlerServer.handle(e);
            return al;
        }
		finally
		{
			DbUtils.close(rs,stmt);
		}
	}	
	
	/**
	 * Returns the newly allocated ID.
	 */
	public long create(PreparedStatement stmt,StockTransferLine po,long sysUserID) throws Exception
	{
		return createOrStore(stmt,po,sysUserID,true);
	}
    
    public void store(PreparedStatement stmt,StockTransferLine po,long sysUserID) throws Exception
	{
		createOrStore(stmt,po,sysUserID,false);
	}
	    
    /**
     * Binds parameters in the exact column order of CREATE or STORE. For a create, index 1 is the
     * new ID, 2 is the header and so on, ending with 19 for the timestamp and 20 for the purchase
     * order line. For a store, the header is 1, the purchase order line is 19 and the ID is 20.
     */
    public long createOrStore(PreparedStatement stmt,PersistentObject po,long sysUserID,boolean createOperation) throws Exception
    {
        StockTransferLine stl=(StockTransferLine)po;
        long id=stl.getID();
        int rows;
        int idx=1;
        
        if (createOperation)
        {
            // The new ID is taken from getTableNextID and set on the object before the insert
            // runs, so the object carries it even if the insert then fails.
            id=getTableNextID(Transaction.getConnection(),"STOCKTRANSFERLINE");
            stmt.setLong(idx++, id);
            po.setID(id);
        }//if
        
        // Header, product, size, grade and piece value currency are dereferenced without a null
        // check, so they must be set. The optional references below are bound as NUMERIC NULL when
        // absent.
        stmt.setLong(idx++, stl.getStockTransferHeader().getID());
        if (stl.getSourceStockroomLocation()!=null)
            stmt.setLong(idx++, stl.getSourceStockroomLocation().getID());	    
        else
            stmt.setNull(idx++,Types.NUMERIC);

        stmt.setLong(idx++, stl.getProductLink().getID());
        stmt.setLong(idx++, stl.getSizeDefinitionLink().getID());
        stmt.setLong(idx++, stl.getQualityGrade().getID());
        stmt.setLong(idx++,stl.getUniquelyCoded());
        
        if (stl.getCustomerLink()!=null)
        	stmt.setLong(idx++,stl.getCustomerLink().getID());	
        else
            stmt.setNull(idx++,Types.NUMERIC);
        
        // The boolean is stored as 'Y' or 'N'. fromRSToStockTransferLine reads it back as true
        // only for "Y".
        stmt.setString(idx++,(stl.isCustomerOwned()?"Y":"N"));
        stmt.setLong(idx++, stl.getPieceValueCurrency().getID());
        stmt.setDouble(idx++, stl.getQtyShipped());
        stmt.setDouble(idx++, stl.getPieceValue());
        stmt.setDouble(idx++, stl.getQtyAccepted());
		
        if (stl.getShippingUser()!=null)
            stmt.setLong(idx++, stl.getShippingUser().getID());
        else
            stmt.setNull(idx++,Types.NUMERIC);

        if (stl.getAcceptingUser()!=null)
            stmt.setLong(idx++, stl.getAcceptingUser().getID());
        else
            stmt.setNull(idx++,Types.NUMERIC);
		
        if (stl.getRejectingUser()!=null)
            stmt.setLong(idx++, stl.getRejectingUser().getID());
        else
            stmt.setNull(idx++,Types.NUMERIC);

        stmt.setDouble(idx++, stl.getQtyRejected());
        // SYSTEMUSER_ID receives the caller's sysUserID, not the line's own system user. TIMESTAMP
        // is set to the current server time on every create and store.
        stmt.setLong(idx++,sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
       
		if (stl.getPurchaseOrderLine()!=null)
			stmt.setLong(idx++, stl.getPurchaseOrderLine().getID());
		else
			stmt.setNull(idx++,Types.NUMERIC);
		
        if (!createOperation)
            stmt.setLong(idx++,po.getID());
        
        rows = stmt.executeUpdate();
        
        // An update that matches no row raises NO_DATA_FOUND. The row count of an insert is not
        // checked.
        if (!createOperation && rows == 0)
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        
        return id;
    }//createOrStore

    /**
     * Reads the columns positionally, in LOAD_ALL order. Each referenced entity becomes a new
     * object holding only its ID, which loadDetails can fill later.
     */
    public StockTransferLine fromRSToStockTransferLine(ResultSet rs,PersistentObject po) throws SQLException
    {
        StockTransferLine stl=(StockTransferLine)po;
		int index=1;
		long id=rs.getLong(index++);
		stl.setStockTransferLineID(id);
		stl.setID(id);
		stl.setStockTransferHeader(new StockTransferHeader(rs.getLong(index++)));
        // getLong returns 0 for SQL NULL, so wasNull, called right after the read, is what tells
        // an absent reference from ID 0. Header, product, size, grade and currency are read
        // without this check, so a NULL there becomes an object with ID 0.
        id=rs.getLong(index++);
        if (rs.wasNull()) 
            stl.setSourceStockroomLocation(null);
        else 
            stl.setSourceStockroomLocation(new StockRoomLocation(id));
        
        stl.setProductLink(new Product(rs.getLong(index++)));
        stl.setSizeDefinitionLink(new SizeDefinition(rs.getLong(index++)));
        stl.setQualityGrade(new QualityGrade(rs.getLong(index++)));
        stl.setUniquelyCoded(rs.getInt(index++));
        
        id=rs.getLong(index++);
        if (rs.wasNull())
            stl.setCustomerLink(null);
        else
            stl.setCustomerLink(new Customer(id));
                                 
        // Any value other than "Y", NULL included, maps to false.
        stl.setCustomerOwned("Y".equals(rs.getString(index++)));
        stl.setPieceValueCurrency(new Currency(rs.getLong(index++)));               
                    
        stl.setQtyShipped(rs.getDouble(index++));
        stl.setPieceValue(rs.getDouble(index++));
        stl.setQtyAccepted(rs.getDouble(index++));
        
        id=rs.getLong(index++);
        if (rs.wasNull())
            stl.setShippingUser(null);
        else
            stl.setShippingUser(new SysUserProfile(id));
                    
        id =rs.getLong(index++);
        if (rs.wasNull())
            stl.setAcceptingUser(null);
        else
            stl.setAcceptingUser(new SysUserProfile(id));
        id =rs.getLong(index++);
        if (rs.wasNull())
            stl.setRejectingUser(null);
        else
            stl.setRejectingUser(new SysUserProfile(id));
        stl.setQtyRejected(rs.getDouble(index++));
        id=rs.getLong(index++);
        if (rs.wasNull())
            stl.setSystemUser(null);
        else
            stl.setSystemUser(new SysUserProfile(id));
        
        id=rs.getLong(index++);
		if (!rs.wasNull())
            stl.setPurchaseOrderLine(new PurchaseOrderLine(id));
		else
			stl.setPurchaseOrderLine(null);
		
        return stl;
    }

	/**
	 * Return the update and insert text whose placeholder order createOrStore binds against.
	 */
	public String getStoreDeclaration(){return STORE;}
	public String getCreateDeclaration(){return CREATE;}
	
	/**
	* Adds the given quantity to the rejected quantity of the stock transfer line
	* that matches the given purchase order line.
	*/
		public void updateQuantityCancelledForPOL(long purchaseOrderLineID,int qty) throws ServerArchipelException
		{
			// Uses the getSQLQTyShipped query to find a line matching the purchase order line, and
			// only the first row returned is used. If no row comes back, nothing changes. The line
			// is loaded in full and written back by storeInfo, which rewrites every column and the
			// timestamp. For example, QTYREJECTED 3 with qty 2 becomes 5.
			Connection con=Transaction.getConnection();
	        PreparedStatement stmt =null;		
			ResultSet rs = null;
			
	        try
	        {
				String sqlStatement = getSQLQTyShipped();
		        stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, purchaseOrderLineID);
	            rs = stmt.executeQuery();
	            
	            if (rs.next())
	            {  	                
	        		long stlID = rs.getLong(1);
	        		StockTransferLine stockTransferLine = new StockTransferLine(stlID);
	            	load(stockTransferLine);
	            	stockTransferLine.setQtyRejected(stockTransferLine.getQtyRejected()+qty);
	            	storeInfo(stockTransferLine);
	            }
			}
	        catch(Exception e)
	        {
	            // Failures are passed to the handler; this method does not throw them.
	            ExceptionHandlerServer.handle(e);
	            return;
	        }
			finally
			{
				DbUtils.close(rs,stmt);
			}
	        
		}

	/**
	 * updates the qtyaccepted of the push order line
	 */
	public void updateQuantityReceivedForSDOPush(long stockTransferLineID, int qty ) throws ServerArchipelException
	{
			// A single guarded UPDATE adds qty to QTYACCEPTED only if accepted plus rejected would
			// not then exceed shipped. With shipped 10, accepted 6 and rejected 1, qty 3 passes
			// because 7 <= 7, and accepted becomes 9. qty 4 fails because 7 <= 6 is false, and
			// nothing changes.
			Connection con=Transaction.getConnection();
	        PreparedStatement stmt =null;		
	        try
	        {
	            String sqlStatement =
	            	" UPDATE STOCKTRANSFERLINE STL " +
		        	" SET STL.QTYACCEPTED = STL.QTYACCEPTED + ? " +
		    		" WHERE STL.STOCKTRANSFERLINE_ID = ? " +
		    		" AND ( STL.QTYACCEPTED + STL.QTYREJECTED) <= (STL.QTYSHIPPED - ? ) " +
					" ";
	            
	            stmt = con.prepareStatement(sqlStatement);
              	// qty is bound twice: once as the increment and once inside the guard.
              	stmt.setInt(1, qty);
              	stmt.setLong(2, stockTransferLineID);
              	stmt.setInt(3, qty);
	            
              	// The row count is not checked, so a failed guard or an unknown ID leaves the line
              	// unchanged without any signal.
              	stmt.executeUpdate();
	
	        }
	        catch(Exception e)
	        {
	            ExceptionHandlerServer.handle(e);
	        }
	        finally
	        {
				// Closing is wrapped so that a close failure goes to the handler instead of
				// escaping the finally block.
				try {
					DbUtils.close(stmt);
				} catch (Exception e1) {
		            ExceptionHandlerServer.handle(e1);
				}
	        }
		}

	/**
	 * if a uniquely coded line, not linked to or owned by a customer, exists
	 * for the same header
	 * AND the same product
	 * AND the same size
	 * AND the same grade
	 * the issued items are added to its shipped quantity,
	 * if not a new line is created.
	 * return the STL that is used (new or one existing)
	 */
	public StockTransferLine createOrUpdateStockTransferlineForPushOrder(long stockTransferHeaderID, int nrIssuedItems, long productID, long sizeID, long gradeID ) throws ServerArchipelException
	{
		// -1 stands for "no matching line" and selects the create branch below.
		long stlID = -1;
		// The fixed filters limit the search to uniquely coded lines (value 2) that have no
		// customer and are not customer owned. Unlike existRecordForUniqueItems, this lookup does
		// not test the open quantity.
		String sqlString=
			" SELECT STL.STOCKTRANSFERLINE_ID" +
			" FROM STOCKTRANSFERLINE STL " +	
			" WHERE STL.CUSTOMER_LINK_ID is NULL " +
			" AND STL.CUSTOMEROWNED = 'N' " +
			" AND STL.UNIQUELYCODED =  2";
		
		SelectionCriteria sc = new SelectionCriteria();
		// Header, product, size and grade are passed as criteria conditions, which
		// selectOneColumnGeneric combines with the fixed filters above.
		sc.addCondition("STL.STOCKTRANSFERHEADER_ID",1,Long.valueOf(stockTransferHeaderID),9);
		sc.addCondition("STL.PRODUCT_LINK_ID",1,Long.valueOf(productID),9);
		sc.addCondition("STL.SIZEDEFINITION_LINK_ID",1,Long.valueOf(sizeID),9);
		sc.addCondition("STL.QUALITYGRADE_ID",1,Long.valueOf(gradeID),9);

		Object obj = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
		// No row or a null value converts to -1, which leads to creating a new line.
		stlID = ABSUtil.toLong(obj,-1L);
				
		StockTransferLine stl = new StockTransferLine(stlID);
		// An existing line is loaded, its shipped quantity raised by the issued count and stored.
		// For example, shipped 4 with 3 issued becomes 7.
		if (stlID > 0) {
			loadInfo(stl);
			stl.setQtyShipped(stl.getQtyShipped() + nrIssuedItems);
			store(stl);
		} else {
			long productionOrderID = System.currentTimeMillis();

			// The new line gets only the key fields, the uniquely coded flag, the shipped count
			// and a zero piece value. Source location, users and purchase order line keep whatever
			// the constructor gave them.
			stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
			stl.setProductLink(new Product(productID));
			stl.setSizeDefinitionLink(new SizeDefinition(sizeID));
			stl.setQualityGrade(new QualityGrade(gradeID));
			stl.setCustomerLink(null);
			stl.setCustomerOwned(false);
			stl.setUniquelyCoded(2);
			stl.setQtyShipped(nrIssuedItems);
			stl.setPieceValue(0d);
			
			long currencyCountryID = -1;
			// the piece value currency is the default currency of the business unit's country
			try {
				currencyCountryID = HelperService.getIDByCode("COUNTRY", "COUNTRY_ID",
						"DEFAULTCURRENCY_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID()));
				Currency cc = new Currency(currencyCountryID);
				stl.setPieceValueCurrency(cc);
			} catch (Exception e) {
				// Any failure in the currency lookup is rethrown as a ServerArchipelException
				// carrying only the message, and no line is created.
				throw new ServerArchipelException(e.getMessage());
			}

			// create allocates the ID through getTableNextID, so the returned line carries it.
			create(stl);
		}
		
		return stl;
	}
	
	/**
	 * Maps a localised column heading from the resource bundle to the SQL expression for that
	 * column. The aliases stu, p, sd, q, stl, sth and wo exist only in the getLinesForPushREC
	 * statement, so these expressions are valid only inside it.
	 */
	public String getDBColumnByProperty(String property)
	{
		if (property.equals(getResourceBundle().getString("colIDCode")))
			return "stu.primary_id";

		if (property.equals(getResourceBundle().getString("colProduct")))
			return "p.code";

		if (property.equals(getResourceBundle().getString("colSizeCode")))
			return "sd.code ";

		if (property.equals(getResourceBundle().getString("colGradeCode")))
			return "q.code ";

		// This is the open quantity. For example, 10 shipped minus 6 accepted minus 1 rejected
		// gives 3.
		if (property.equals(getResourceBundle().getString("colQuantity")))
			return  "stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected";		

		if (property.equals(getResourceBundle().getString("colPushOrderNo")))
			return 	"(select po.purchaseordernumber " +
					"\t\t\tfrom purchaseorderheader po " +
					"\t\t\twhere po.purchaseorderheader_id = " +
					"\t\t\tsth.internalpurchaseorderheader_id ) ";

		if (property.equals(getResourceBundle().getString("colFromBU")))
			return "(select bu_source.code from businessunit bu_source where bu_source.businessunit_id=sth.sourcebusinessunit_id )";

		if (property.equals(getResourceBundle().getString("colFromStock")))
			return "(select sr_source.code from stockroom sr_source where sr_source.stockroom_id=sth.sourcestockroom_id )";

		if (property.equals(getResourceBundle().getString("colDeliveryDate")))
			return 	"wo.neededdate";		

		// A heading with no mapping is rejected, so every heading a caller uses must be listed
		// above.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * returns the open push order lines to be received into the filtered stock room
	 * of the current business unit
	 */
	public ArrayList<StockTransferLine> getLinesForPushREC(long workOrderID,SelectionCriteria sc) throws ServerArchipelException
	{
		// Lists lines with open quantity on unaccepted headers. Their work order must have one of
		// two fixed origins and the looked-up status, and they must target the session's business
		// unit and the chosen stock room. Special filter conditions are read first and removed
		// from sc, so getSQLWhere turns only the remaining conditions into SQL.
		Connection con=Transaction.getConnection();

        PreparedStatement stmtLoadAll =null;		
		ResultSet rs = null;
		ArrayList<StockTransferLine> al=new ArrayList<StockTransferLine>();
		String sqlStatement;
		String sqlWhere;
		String operator;

		long stockRoomID = -1;
		long stockTransferHeaderID  = -1;

		int productCodeOperation = -1;
		String productCode = null;
		String productCodeValue = null;
		Date requestedDeliveryDateFrom = null;
		Date requestedDeliveryDateTo = null;

		SelectionCriteria.ConditionObject co = null;

		// If no stock room filter is given, stockRoomID stays -1 and is still bound below.
		if (sc!=null)
			co = sc.getConditionForField("filterForStockRoomID");
		if (co != null) {
			stockRoomID = (Long)co.value;
			sc.removeCondition(co);
		}
		
		co=null;
		if (sc!=null)
			co = sc.getConditionForField("filterForStockTransferHeaderID");
		if (co != null) {
			stockTransferHeaderID = (Long)co.value;
			sc.removeCondition(co);
		}
		
		co=null;
		if (sc!=null)
			co = sc.getConditionForField("filterForProductCodeOperation");
		// Operation 0 is an exact match, 1 a prefix match and 2 a contains match. For example,
		// "ABC" becomes "ABC%" under 1 and "%ABC%" under 2.
		if (co != null) {
			productCodeOperation = (Integer)co.value;
			sc.removeCondition(co);
			co= sc.getConditionForField("filterForProductCode");
			if (co != null) {
				if (productCodeOperation == 0) {
					operator="=";
					productCode = " AND P.CODE " + operator + " ? ";
					productCodeValue = (String)co.value;
				} else if (productCodeOperation == 1) {
					operator="like";
					productCode = " AND P.CODE " + operator + " ? ";
					productCodeValue = ((String)co.value)+"%";
				} else if (productCodeOperation == 2) {
					operator="like";
					productCode = " AND P.CODE " + operator + " ? ";
					productCodeValue = "%"+ ((String)co.value)+"%";
				}
				// The product code condition is removed even when the operation is not 0, 1 or 2,
				// in which case no code filter is applied.
				sc.removeCondition(co);
			}
		}

		co = null;
        if(sc!= null)
            co = sc.getConditionForField("filterForRequestedDeliveryDateFrom");
        if(co != null) {
        	requestedDeliveryDateFrom=(Date)co.value;
            sc.removeCondition(co);
		}

		co = null;
        if(sc!= null)
            co = sc.getConditionForField("filterForRequestedDeliveryDateTo");
        if(co != null) {  	
        	requestedDeliveryDateTo=(Date)co.value;
            sc.removeCondition(co);
		}

		
		try
		{
			// The outer join adds unaccepted unique items. A line gives one row per matching
			// stocktransferuniqueitem row, or one row with null stu columns when none match. The
			// column order here is the order the loop below reads.
			sqlStatement = "select stl.stocktransferline_id, stu.primary_id idcode, " +
					"       p.code         productcode,  UPPER ( " +
					getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))+") PRODUCT_DESC, " +
					"       sd.code sizecode, " +
					"       q.code  grade, " +
					"        " +					
					"       stl.uniquelycoded, " +
					"        " +					
					"       wo.workordernumber workorderno, " +
					" \t\t\t(select bu_source.code from businessunit bu_source where bu_source.businessunit_id=sth.sourcebusinessunit_id )," +
					"       (select sr_source.code from stockroom sr_source where sr_source.stockroom_id=sth.sourcestockroom_id ), " +
					"       wo.neededdate deliverydate, " +
					"       (select po.purchaseordernumber " +
					"          from purchaseorderheader po " +
					"         where po.purchaseorderheader_id = " +
					"               sth.internalpurchaseorderheader_id) purchaseorderno, " +
					"        " +
					"       stl.qtyshipped qtyshipped, " +
					"       stl.qtyaccepted qtyaccepted, " +
					"       stl.qtyrejected qtyrejected, " +
					"        " +
				    "       stl.timestamp, stu.timestamp, " +
					"       stl.systemuser_id, stu.systemuser_id " +
					" " +
					"  from stocktransferline       stl left outer join stocktransferuniqueitem stu on  stu.stocktransferline_id = stl.stocktransferline_id and stu.accepted = 'N', " +
					"       stocktransferheader     sth, " +
					"       businessunit bu, " +
					"       stockroom    sr, " +
					"       workorder wo, " +
					"       product        p, " +
					"       sizedefinition sd, " +
					"       qualitygrade   q " +
					" " +
					" where stl.stocktransferheader_id = sth.stocktransferheader_id " +
					"   and bu.businessunit_id = sth.targetbusinessunit_id " +
					"   and sr.stockroom_id = sth.targetstockroom_id " +
					"   and wo.workorder_id = sth.stockdeliveryworkorder_id " +
					"   and p.product_id = stl.product_link_id " +
					"   and sd.sizedefinition_id = stl.sizedefinition_link_id " +
					"   and q.qualitygrade_id = stl.qualitygrade_id " +
					"   and sth.accepted = 'N' " +
					"   and (stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected) > 0 " +
					"   and wo.origin in ( ?, ? ) " +
					"\t\tand wo.status_id  = ? " +

					" \tand bu.businessunit_id = ? " +
					" \tand sr.stockroom_id = ? " +
					"";
			
			// Optional clauses are appended in the same order their values are bound after the
			// five fixed parameters.
			if (stockTransferHeaderID != -1)
				sqlStatement += " and STH.StockTransferHeader_ID = ? ";
						
			if (productCode != null)
				sqlStatement += productCode;

				if (requestedDeliveryDateFrom != null)
		            sqlStatement+="and wo.neededdate >= ?";
				
				if (requestedDeliveryDateTo != null)
		           sqlStatement+="and wo.neededdate <= ?";
				
			// Returns null when no conditions remain, and then nothing is added.
			sqlWhere=getSQLWhere(sc);
			if (sqlWhere!=null)
				sqlStatement=sqlStatement.concat(" AND "+sqlWhere);
				
            stmtLoadAll = con.prepareStatement(sqlStatement);
            
            // The five fixed parameters come first: two origin values, the status ID, the business
            // unit and the stock room.
            int index=1;
			stmtLoadAll.setLong(index++,9L);
			stmtLoadAll.setLong(index++,8L);
			// The status ID is looked up from code "WO"/"30" in the session locale.
			long statusCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			stmtLoadAll.setLong(index++,statusCompleted);
			
			stmtLoadAll.setLong(index++,getSession().getCurrentBusinessUnit().getID());
			stmtLoadAll.setLong(index++,stockRoomID);

			if (stockTransferHeaderID != -1)
				stmtLoadAll.setLong(index++,stockTransferHeaderID);
			
			if (productCode != null)
				stmtLoadAll.setString(index++,productCodeValue);
			
			if (requestedDeliveryDateFrom != null)
				stmtLoadAll.setDate(index++,requestedDeliveryDateFrom);
			
			if (requestedDeliveryDateTo != null)
				stmtLoadAll.setDate(index++,requestedDeliveryDateTo);

			// Criteria values are bound starting at the next free index.
			if (sqlWhere != null)
				doBindVariables(index, stmtLoadAll, sc);
			
			rs = stmtLoadAll.executeQuery();		
			
			while (rs.next())
			{
				int idx=1;
			    
				long id = rs.getLong(idx++);
				StockTransferLine stl = new StockTransferLine(id);
				
				// Header, product, size and grade are placeholder objects with ID -1 that carry
				// only codes and descriptions for display.
				stl.setStockTransferHeader(new StockTransferHeader(-1));
				stl.setIdCode(rs.getString(idx++));
				stl.setProductLink(new Product(-1));
				stl.getProductLink().setCode(rs.getString(idx++));
	            
				ArrayList descr = new ArrayList(1);
				DescriptionObject dob = new DescriptionObject();
				dob.setLanguage(getSession().getCurrentLanguage());
				dob.setDescription(rs.getString(idx++));
				descr.add(dob);
				stl.getProductLink().setAllDescriptions(descr);
				stl.setSizeDefinitionLink(new SizeDefinition(-1));
				stl.getSizeDefinitionLink().setCode(rs.getString(idx++));
				stl.setQualityGrade(new QualityGrade(-1));
				stl.getQualityGrade().setCode(rs.getString(idx++));
				stl.setUniquelyCoded(rs.getInt(idx++));
				
				// The work order number is read as a long and is set only when not NULL.
				id = rs.getLong(idx++);
	            if (!rs.wasNull()) {
					stl.getStockTransferHeader().setStockDeliveryWorkOrder(new WorkOrder(-1));
					stl.getStockTransferHeader().getStockDeliveryWorkOrder().setWorkOrderNumber(id);
	            }
	            
				String code = rs.getString(idx++);
	            if (!rs.wasNull()) {
	            	stl.getStockTransferHeader().setSourceBusinessUnit(new BusinessUnit(-1));
	            	stl.getStockTransferHeader().getSourceBusinessUnit().setCode(code);
	            }					
                
				code = rs.getString(idx++);
	            if (!rs.wasNull()) {
					stl.getStockTransferHeader().setSourceStockroom(new StockRoom(-1));
	            	stl.getStockTransferHeader().getSourceStockroom().setCode(code);
	            }

				stl.getStockTransferHeader().getStockDeliveryWorkOrder().setNeededDate(rs.getDate(idx++));

				id = rs.getLong(idx++);
	            if (!rs.wasNull()) {
	            	stl.getStockTransferHeader().setInternalPurchaseOrderHeader(new PurchaseOrderHeader(-1));
					stl.getStockTransferHeader().getInternalPurchaseOrderHeader().setPurchaseOrderNumber(id);
	            }
	            
				int qtyShipped = rs.getInt(idx++);
				// For uniquely coded lines the quantities are capped at one item per row. For
				// example, shipped 5 becomes 1, rejected 3 becomes 1, and a non-negative accepted
				// value becomes 0. Other lines keep the values as read.
				stl.setQtyShipped(stl.getUniquelyCoded()==0?qtyShipped:Math.min(1,qtyShipped));
				int qtyAccepted=rs.getInt(idx++);
				stl.setQtyAccepted(stl.getUniquelyCoded()==0?qtyAccepted:Math.min(0,qtyAccepted));
				int qtyRejected=rs.getInt(idx++);
				stl.setQtyRejected(stl.getUniquelyCoded()==0?qtyRejected:Math.min(1,qtyRejected));
				
				// timestamp
				if (stl.getUniquelyCoded()==0)
				{
					stl.setTimestamp(rs.getTimestamp(idx++));
					idx++;
				}
				else //for uniquely coded lines the timestamp of the unique item is used
				{
					idx++;
					stl.setTimestamp(rs.getTimestamp(idx++));
				}						
				
				if (stl.getUniquelyCoded()==0)
				{
					stl.setSystemUserID(rs.getLong(idx++));
					idx++;
				}
				else //for uniquely coded lines the system user of the unique item is used
				{
					idx++;
					stl.setSystemUserID(rs.getLong(idx++));
				}	
				al.add(stl);
			}
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{			
				DbUtils.close(rs);
				if (stmtLoadAll != null)
				{	stmtLoadAll.close();
				} 	
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;		
	}
	
	/**
	 * Runs the getSQLQTyShipped query for the purchase order line and uses only the first matching
	 * row. It packs ordered quantity (column 3), shipped quantity (column 2) and the new cancelled
	 * quantity into a DTONumber2.
	 */
	public DTONumber2 checkShippedQty(long purchaseOrderLineID, int qtyCancelledNew) throws ServerArchipelException
	{
		Connection con=Transaction.getConnection();
        PreparedStatement stmt =null;		
		ResultSet rs = null;
		DTONumber2 dto = null;
        try
        {
			String sqlStatement = getSQLQTyShipped();
	        stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            rs = stmt.executeQuery();
            
            if (rs.next())
            {  	                
        		long lqty  = rs.getLong(2); // shipped
        		lqty  = rs.getLong(3);

        		dto = new DTONumber2(rs.getLong(3), rs.getLong(2), qtyCancelledNew, null);
            }
		}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
		finally
		{
			DbUtils.close(rs,stmt);
		}
	    
        // Null when no line matches, or when a failure came before the first row was read.
        return dto;
	}

	/**
	 * Finds stock transfer lines that can serve a purchase order line through the header's
	 * internal purchase order. The product and size must be equal. The grade priority must be at
	 * or above the priority of the requested grade. Uniquely coded 2 pairs with UNIQUEITEM 'Y' and
	 * 0 with 'N'. Customers must be equal, with both null counting as equal. The line must not be
	 * customer owned. It returns line ID, shipped, ordered and cancelled quantities.
	 */
	private String getSQLQTyShipped() throws ServerArchipelException
	{
		String sqlStatement =
		 " SELECT STL.STOCKTRANSFERLINE_ID,  STL.QTYSHIPPED, POL.QUANTITYORDERED, POL.QUANTITYCANCELLED " +
		"  FROM STOCKTRANSFERLINE   STL," +
		"        STOCKTRANSFERHEADER STH," +
		"        PURCHASEORDERHEADER POH," + 
		"        PURCHASEORDERLINE   POL " + 
		" WHERE POH.PURCHASEORDERHEADER_ID = STH.INTERNALPURCHASEORDERHEADER_ID " +
		"   AND STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID " +
		"   AND POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID " +
		"   AND STL.PRODUCT_LINK_ID = POL.PRODUCT_LINK_ID " +
		"   AND STL.SIZEDEFINITION_LINK_ID = POL.SIZEDEFINITION_LINK_ID " +

		"   AND STL.QUALITYGRADE_ID IN " +
		"       (SELECT QG_ALL.QUALITYGRADE_ID " +
		"          FROM QUALITYGRADE QG_ALL " +
		"         WHERE QG_ALL.PRIORITY >= " +
		"               (SELECT QG.PRIORITY " +
		"                  FROM QUALITYGRADE QG " +
		"                 WHERE QG.QUALITYGRADE_ID = POL.REQUESTEDGRADE_ID)) " +

		"   AND UNIQUELYCODED = DECODE(POL.UNIQUEITEM, 'Y', 2, 'N', 0) " +
		"   AND NVL(STL.CUSTOMER_LINK_ID, -1) = NVL(POH.CUSTOMER_LINK_ID, -1) " +
		"   AND STL.CUSTOMEROWNED = 'N' " +
		"   AND POL.PURCHASEORDERLINE_ID = ? " +
		" ";

		return sqlStatement;
	}

	/**
	 * returns true IF an open, uniquely coded line that is not linked to or owned
	 * by a customer exists for the given header, product, size and grade
	 */
	public boolean existRecordForUniqueItems(long stockTransferHeaderID, long productID, 
			long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException
	{
		// Checks for an open uniquely coded line: shipped minus accepted minus rejected must be
		// above zero. For example, shipped 5, accepted 3 and rejected 2 leaves 0, so that line
		// does not count.
		Connection con=Transaction.getConnection();
        PreparedStatement stmt =null;		
		ResultSet rs = null;
        int index=1;
        try
        {
			String sqlStatement =
					"select 1 "+
					"  from STOCKTRANSFERLINE "+
					" where STOCKTRANSFERHEADER_ID = ? "+					
					"   and PRODUCT_LINK_ID = ? "+
					"   and SIZEDEFINITION_LINK_ID = ? "+
					"   and QUALITYGRADE_ID = ? "+
					"   and UNIQUELYCODED = ? "+
					"   and CUSTOMER_LINK_ID is null "+
					"   and CUSTOMEROWNED = ? "+
					"   and QTYSHIPPED - (QTYACCEPTED + QTYREJECTED) > 0 "
					;

	        stmt= con.prepareStatement(sqlStatement);
	        stmt.setLong(index++,stockTransferHeaderID);
	        stmt.setLong(index++,productID);
	        stmt.setLong(index++,sizeDefinitionID);
	        stmt.setLong(index++,qualityGradeID);
	        stmt.setLong(index++,2L);
	        stmt.setString(index++,"N");    
	        rs = stmt.executeQuery();
	        if (rs.next())
	        	return true;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
	        DbUtils.close(rs,stmt);
        }
		// Also reached after a handled failure, so false can mean an error as well as no match.
		return false;
	}	
}
