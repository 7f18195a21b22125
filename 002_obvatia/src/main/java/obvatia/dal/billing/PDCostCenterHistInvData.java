/*
 * Reads and writes COSTCENTERHISTINVDATA rows, each holding seven nullable links to other business
 * objects, a start date, a day count and six per-day nested tables (rent stop, actual price,
 * discount, quantity, sample quantity and calculated price). getCollection and loadInfo turn
 * result-set rows into CostCenterHistInvData objects, and they rebuild each nested table as an
 * ArrayList with one entry per day. getPrepareStatement builds an insert whose nested-table
 * constructors match daysInPeriod, and createOrStore then binds values into it in the same
 * positional order. When the database rejects that statement with ORA-00939, the record is written
 * through a stored procedure instead, with the per-day lists passed as Oracle ARRAY values built
 * by getArrayForDBProcedure. Removal works per invoice header, and a successful create marks the
 * header's status through the invoice-header delegate.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that supplies the SQL and the bind and read logic for CostCenterHistInvData to
 * the generic PersistenceDelegate machinery.
 */
@Repository
public final class PDCostCenterHistInvData extends PersistenceDelegate<CostCenterHistInvData> implements IPDCostCenterHistInvData {

	/**
	 * Placeholder tokens inside the insert SQL; getPrepareStatement replaces each one with as many
	 * nested-table element constructors as the record has days.
	 */
	private static final String ROWSINNESTEDTABLE_RENTSTOP 			= "ROWSINNESTEDTABLE_RENTSTOP";
	private static final String ROWSINNESTEDTABLE_ACTUALPRICE 		= "ROWSINNESTEDTABLE_ACTUALPRICE";
	private static final String ROWSINNESTEDTABLE_ACTUALDISCOUNT 	= "ROWSINNESTEDTABLE_ACTUALDISCOUNT";
	private static final String ROWSINNESTEDTABLE_ACTUALQUANTITY 	= "ROWSINNESTEDTABLE_ACTUALQUANTITY";
	private static final String ROWSINNESTEDTABLE_ACTUALSAMPLEQTY 	= "ROWSINNESTEDTABLE_ACTUALSAMPLEQTY";
	private static final String ROWSINNESTEDTABLE_CALCPRICE 		= "ROWSINNESTEDTABLE_CALCPRICE";
 
	/**
	 * Delegate used only in actionsAfterCreatePO to set the linked invoice header's status from 0
	 * to 1.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	
	/**
	 * Constructs a PDCostCenterHistInvData with the standard persistence operations
	 */
	public PDCostCenterHistInvData()
	{
	  	// The inherited statement slots are filled once per instance from the static builders
	  	// below, so every operation of the base class uses this table's SQL.
	  	CREATE  = getSQLInsert();
	  	STORE  =  getSQLUpdate();
	  	REMOVE  = getSQLDelete();
	  	LOAD  =  getSQLSelectOneRecord();
	  	LOCK_AND_GET_UPD_INFO  =  getLockAndGetUpdateInfo();
	}
	
	/**
	 * Loads all default(columns in table destination) values to collection for selected criteria 
	 */ 
	public ArrayList getCollection( SelectionCriteria sc )
						throws ServerArchipelException
	{
		// Runs on the connection of the current transaction; only the statement and the result set
		// are closed here, never the connection.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		OracleResultSet ors = null;
		ArrayList al = new ArrayList();		
		try
		{
			// The select ends in "where 0=0", so a generated condition can always be appended with
			// " AND " without checking for an existing WHERE clause.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere( sc );
			// With no criteria there is nothing to append and nothing to bind, and every row of
			// the table is returned.
			if ( sqlWhere != null )
			{
				sqlStatement = sqlStatement.concat ( new StringBuilder(" AND ").append( sqlWhere ).toString() );
				if ( sc != null )
				{
					// a "correction" condition is removed from the criteria and cut off the end of the statement
					SelectionCriteria.ConditionObject co = sc.getConditionForField( "correction" );
					// "correction" maps in getDBColumnByProperty to a complete "( ORIGIN = 0 )"
					// condition rather than to a column, so it cannot be bound like the other
					// fields.
					if ( co != null )
					{
						sc.removeCondition( co );
						// Removing the condition from sc and then dropping the last three
						// characters of the statement go together: doBindVariables below then
						// binds one value fewer than the generated WHERE text would otherwise
						// expect.
						sqlStatement = sqlStatement.substring( 0, sqlStatement.length() - 3  );
					}
				}
			}
			
			stmt = con.prepareStatement( sqlStatement );
			if ( sqlWhere != null )
			{
				// Binding is skipped when no WHERE text was produced, because the plain select has
				// no placeholders.
				doBindVariables( stmt, sc );		
			}
			ors  = ( OracleResultSet ) stmt.executeQuery();

			// Columns are read by position and must follow the column order of getSQLSelectAll
			// exactly; adding or reordering a column there means changing every index step here.
			while (ors.next())
			{
				long id = ors.getLong( 1 );				
				// Column 1 (the record ID) was already read, so reading starts at column 2 with
				// INVOICEHEADER_ID.
				int index = 1;
				index++;
				CostCenterHistInvData costcenterhistinvdata  = new CostCenterHistInvData( id );					
				// Each link is turned into an object that carries only its ID; wasNull separates a
				// NULL column from a real ID of 0, because getLong returns 0 for both.
				long id0 = ors.getLong ( index++ );
				if ( ors.wasNull() )
					costcenterhistinvdata.setInvoiceHeader( null );
				else	
					costcenterhistinvdata.setInvoiceHeader( new InvoiceHeader( id0 ) );
				long distributionPointID = ors.getLong ( index++ );
				if ( ors.wasNull() )				
					costcenterhistinvdata.setDistributionPoint( null );
				else
					costcenterhistinvdata.setDistributionPoint( new DistributionPoint( distributionPointID) );  
				long productID = ors.getLong ( index++ );
				if ( ors.wasNull() )				
					costcenterhistinvdata.setProduct( null );
				else
					costcenterhistinvdata.setProduct( new Product( productID ) );
				long sizeDefinitionID = ors.getLong ( index++ );
				if ( ors.wasNull() )				
					costcenterhistinvdata.setSizedefinition( null );
				else
					costcenterhistinvdata.setSizedefinition( new SizeDefinition( sizeDefinitionID ) );
				long finishingMethodID = ors.getLong ( index++ );
				if ( ors.wasNull() )				
					costcenterhistinvdata.setFinishingMethod( null );
				else
					costcenterhistinvdata.setFinishingMethod( new FinishingMethod( finishingMethodID ) );
				long deliverySchemeID = ors.getLong ( index++ );
				if ( ors.wasNull() )				
					costcenterhistinvdata.setDeliveryScheme( null );
				else
					costcenterhistinvdata.setDeliveryScheme( new DeliveryScheme( deliverySchemeID ) );
				long costCenterID = ors.getLong ( index++ );
				if ( ors.wasNull() )				
					costcenterhistinvdata.setCostCenter( null );
				else
					costcenterhistinvdata.setCostCenter( new CostCenter( costCenterID ) );
	
				// STARTDATE and DAYSINPERIOD come next, followed by the six nested-table columns
				// in the order CC_RENTSTOP, CC_ACTUALPRICE, CC_ACTUALDISCOUNT, CC_ACTUALQUANTITY,
				// CC_ACTUALSAMPLEQTY, CC_CALCPRICE.
				costcenterhistinvdata.setStartdate( ors.getDate( index++ ) );
				costcenterhistinvdata.setDaysInPeriod( ors.getInt( index++ ) );
				ArrayList rentStops = new ArrayList();
				Hashtable rentStopsHashtable = new Hashtable();
				// Each element of a nested table is a STRUCT whose attribute 0 is the day index
				// and whose attribute 1 is the value for that day.
				ARRAY rentStopsArray = ors.getARRAY( index++ );
				Object[] rentStopsObject = ( Object[]  ) rentStopsArray.getArray();				
				// The first pass keys each value by its stored day index, so the order of the
				// elements in the array does not matter; if an index appears twice, the later
				// element wins.
				for ( int count = 0; count < rentStopsObject.length; count++ )
				{
					Object[] rentStopsValue = ( ( STRUCT ) rentStopsObject[count]).getAttributes();
					String rentStop = ( String ) rentStopsValue[1];
					// A rent-stop string that contains "0x3" anywhere loses its first three
					// characters before ABSUtil.toInt converts it, with 0 passed as that call's
					// second argument.
					if ( rentStop.indexOf("0x3") > -1 )
						rentStop = rentStop.substring(3);					
					rentStopsHashtable.put( rentStopsValue[0], ABSUtil.toInt ( rentStop, 0 ) );
				}
				// The second pass rebuilds the list in day order 0..n-1, where n is the element
				// count. For example, elements (1, "7") and (0, "2") give [2, 7], and an index at
				// or above n is left out.
				for ( int count = 0; count < rentStopsObject.length; count++ )
				{
					// The lookup key is new BigDecimal(count), which has scale 0;
					// BigDecimal.equals compares scale too, so a stored index such as 1.0 would
					// not match and that day would be left out.
					if ( rentStopsHashtable.containsKey( new BigDecimal( count ) ) )
						rentStops.add( rentStopsHashtable.get( new BigDecimal( count ) ) );
				}				
				costcenterhistinvdata.setCc_rentstop( rentStops );
							
				// Actual prices follow the same two-pass pattern, with each NUMBER value stored as
				// a double.
				ArrayList actualPrices = new ArrayList();
				Hashtable actualPricesHashtable = new Hashtable();
				ARRAY actualPricesArray = ors.getARRAY( index++ );
				Object[] actualPricesObject = ( Object[]  ) actualPricesArray.getArray();				
				for ( int count = 0; count < actualPricesObject.length; count++ )
				{
					Object[] actualPricesValue = ( ( STRUCT ) actualPricesObject[count]).getAttributes();					
					// Attribute 1 is cast to BigDecimal, so a NULL price in the nested table makes
					// this line throw and ends the whole read in the catch block.
					actualPricesHashtable.put( actualPricesValue[0], ( ( BigDecimal ) actualPricesValue[1] ).doubleValue() );
				}
				for ( int count = 0; count < actualPricesObject.length; count++ )
				{
					if ( actualPricesHashtable.containsKey( new BigDecimal( count ) ) )
						actualPrices.add( actualPricesHashtable.get( new BigDecimal( count ) ) );
				}
				costcenterhistinvdata.setCc_actualprice( actualPrices );
								
				ArrayList actualDiscount = new ArrayList();
				Hashtable actualDiscountHashtable = new Hashtable();
				ARRAY actualDiscountArray = ors.getARRAY( index++ );
				Object[] actualDiscountObject = ( Object[] ) actualDiscountArray.getArray();				
				for ( int count = 0; count < actualDiscountObject.length; count++ )
				{
					Object[] actualDiscountValue = ( ( STRUCT ) actualDiscountObject[count]).getAttributes();
					actualDiscountHashtable.put( actualDiscountValue[0], ((BigDecimal)actualDiscountValue[1]).doubleValue() );
				}
				for ( int count = 0; count < actualDiscountObject.length; count++ )
				{
					if ( actualDiscountHashtable.containsKey( new BigDecimal( count ) ) )
						actualDiscount.add( actualDiscountHashtable.get( new BigDecimal( count ) ) );
				}
				costcenterhistinvdata.setCc_actualdiscount( actualDiscount );
				
				ArrayList actualQuantity = new ArrayList();
				Hashtable actualQuantityHashtable = new Hashtable();
				ARRAY actualQuantityArray = ors.getARRAY( index++ );
				Object[] actualQuantityObject = ( Object[] ) actualQuantityArray.getArray();				
				for ( int count = 0; count < actualQuantityObject.length; count++ )
				{
					Object[] actualQuantityValue = ( ( STRUCT ) actualQuantityObject[count]).getAttributes();
					// Quantities are converted with intValue, which drops any fraction; 2.9
					// becomes 2.
					actualQuantityHashtable.put( actualQuantityValue[0], ( ( BigDecimal ) actualQuantityValue[1] ).intValue() );
				}
				for ( int count = 0; count < actualQuantityObject.length; count++ )
				{
					if ( actualQuantityHashtable.containsKey( new BigDecimal( count ) ) )
						actualQuantity.add( actualQuantityHashtable.get( new BigDecimal( count ) ) );
				}
				costcenterhistinvdata.setCc_actualquantity( actualQuantity );
								
				ArrayList sampleQty = new ArrayList();
				Hashtable sampleQtyHashtable = new Hashtable();
				ARRAY sampleQtyArray = ors.getARRAY( index++ );
				Object[] sampleQtyObject = ( Object[] ) sampleQtyArray.getArray();				
				for ( int count = 0; count < sampleQtyObject.length; count++ )
				{
					Object[] sampleQtyValue = ( ( STRUCT ) sampleQtyObject[count]).getAttributes();
					sampleQtyHashtable.put( sampleQtyValue[0], ( ( BigDecimal ) sampleQtyValue[1] ).intValue() );
				}
				for ( int count = 0; count < sampleQtyObject.length; count++ )
				{
					if ( sampleQtyHashtable.containsKey( new BigDecimal( count ) ) )
						sampleQty.add( sampleQtyHashtable.get( new BigDecimal( count ) ) );
				}
				costcenterhistinvdata.setCc_actualsampleqty( sampleQty );		
								
				ArrayList calcPrices = new ArrayList();
				Hashtable calcPricesHashtable = new Hashtable();
				ARRAY calcPricesArray = ors.getARRAY( index++ );
				Object[] calcPricesObject = ( Object[] ) calcPricesArray.getArray();				
				for ( int count = 0; count < calcPricesObject.length; count++ )
				{
					Object[] calcPricesValue = ( ( STRUCT ) calcPricesObject[count]).getAttributes();
					calcPricesHashtable.put( calcPricesValue[0], ((BigDecimal)calcPricesValue[1]).doubleValue() );
				}
			
				for ( int count = 0; count < calcPricesObject.length; count++ )
				{
					if ( calcPricesHashtable.containsKey( new BigDecimal( count ) ) )
						calcPrices.add( calcPricesHashtable.get( new BigDecimal( count ) ) );
				}
				costcenterhistinvdata.setCc_calcprice(calcPrices);
				
				// The audit columns SYSTEMUSER_ID, TIMESTAMP and ORIGIN are the last three columns
				// of the select.
				costcenterhistinvdata.setSystemUserID( ors.getLong( index++ ) );
				costcenterhistinvdata.setTimestamp( ors.getTimestamp( index++ ) );
				costcenterhistinvdata.setOrigin( ors.getInt( index++ ) );
				
				al.add( costcenterhistinvdata );
			} // while
			return al;
		} 
		catch (Exception e)
		{
			// Any failure is passed to the central handler and the rows built so far are returned,
			// so a caller can get a partial list instead of an exception.
			ExceptionHandlerServer.handle( e );
			return al;
		}
		finally
		{
			// Closing happens whether the loop finished or failed; the connection stays open for
			// the transaction.
			DbUtils.close ( stmt );
			DbUtils.close ( ors );
		}
	}


	/**
	* Loads CostCenterHistInvData po attributes from data source
	*/
	public void loadInfo( PreparedStatement stmt, CostCenterHistInvData po )
		            throws Exception
	{ 
		OracleResultSet ors = null;
		ResultSet rs = null;
		try
		{
			int index = 1;
			CostCenterHistInvData costcenterhistinvdata = po;		
			// The LOAD statement has a single placeholder, the record ID, which comes from the
			// object being filled.
			stmt.setLong( 1, costcenterhistinvdata.getID() );						
			ors = ( OracleResultSet ) stmt.executeQuery();

			// A missing record is reported as a SQLException that carries the NO_DATA_FOUND code
			// from ExceptionHandlerServer.
			if ( !ors.next() )
				throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );

			// Column 1 is the ID that is already known, so reading starts at column 2, in the same
			// order as getSQLSelectOneRecord.
			index = 2;
			long invoiceHeaderID = ors.getLong ( index++ );
			if ( ors.wasNull() )
				costcenterhistinvdata.setInvoiceHeader( null );
			else	
				costcenterhistinvdata.setInvoiceHeader( new InvoiceHeader( invoiceHeaderID ) );
			long distributionPointID = ors.getLong ( index++ );
			if ( ors.wasNull() )				
				costcenterhistinvdata.setDistributionPoint( null );
			else
				costcenterhistinvdata.setDistributionPoint( new DistributionPoint( distributionPointID) );  
			long productID = ors.getLong ( index++ );
			if ( ors.wasNull() )				
				costcenterhistinvdata.setProduct( null );
			else
				costcenterhistinvdata.setProduct( new Product( productID ) );
			long sizeDefinitionID = ors.getLong ( index++ );
			if ( ors.wasNull() )				
				costcenterhistinvdata.setSizedefinition( null );
			else
				costcenterhistinvdata.setSizedefinition( new SizeDefinition( sizeDefinitionID ) );
			long finishingMethodID = ors.getLong ( index++ );
			if ( ors.wasNull() )				
				costcenterhistinvdata.setFinishingMethod( null );
			else
				costcenterhistinvdata.setFinishingMethod( new FinishingMethod( finishingMethodID ) );

			long deliverySchemeID = ors.getLong ( index++ );
			if ( ors.wasNull() )				
				costcenterhistinvdata.setDeliveryScheme( null );
			else
				costcenterhistinvdata.setDeliveryScheme( new DeliveryScheme( deliverySchemeID ) );
			long costCenterID = ors.getLong ( index++ );
			if ( ors.wasNull() )				
				costcenterhistinvdata.setCostCenter( null );
			else
				costcenterhistinvdata.setCostCenter( new CostCenter( costCenterID ) );
						
			costcenterhistinvdata.setStartdate( ors.getDate( index++ ) );
			costcenterhistinvdata.setDaysInPeriod( ors.getInt( index++ ) );
			ArrayList rentStops = new ArrayList();
			ARRAY rentStopsArray = ors.getARRAY( index++ );
			// Here each nested table is read through the array's own result set, one row per
			// element, instead of through STRUCT attributes as getCollection does.
			rs = rentStopsArray.getResultSet();
			while ( rs.next() ) 
			{
				// Per JDBC, column 1 of an array result set is the element position and column 2
				// is the element; the values are added in the order the result set returns them.
				String rentStop = rs.getString( 2 );
				rentStops.add( ABSUtil.toInt( rentStop, 0 ) );
			}
			// The shared rs variable is reassigned for each nested table, so each one is closed
			// before the next is opened; the finally block only covers the last one or a read that
			// failed.
			rs.close();
			costcenterhistinvdata.setCc_rentstop( rentStops );
			ArrayList actualPrices = new ArrayList();
			ARRAY actualPricesArray = ors.getARRAY( index++ );
			rs = actualPricesArray.getResultSet();
			while ( rs.next() ) 
			{
				double price = rs.getDouble( 2 );
				actualPrices.add( price );
			}
			rs.close();
			costcenterhistinvdata.setCc_actualprice( actualPrices );
			ArrayList actualDiscount = new ArrayList();
			ARRAY actualDiscountArray = ors.getARRAY( index++ );
			rs = actualDiscountArray.getResultSet();
			while ( rs.next() ) 
			{
				double discount = rs.getDouble( 2 );
				actualDiscount.add( discount );
			}
			rs.close();
			costcenterhistinvdata.setCc_actualdiscount( actualDiscount );
			ArrayList actualQuantity = new ArrayList();
			ARRAY actualQuantityArray = ors.getARRAY( index++ );
			rs = actualQuantityArray.getResultSet();
			while ( rs.next() ) 
			{
				int qty = rs.getInt( 2 );
				actualQuantity.add( qty );
			}
			rs.close();
			costcenterhistinvdata.setCc_actualquantity( actualQuantity );
			ArrayList sampleQty = new ArrayList();
			ARRAY sampleQtyArray = ors.getARRAY( index++ );
			rs = sampleQtyArray.getResultSet();
			while ( rs.next() ) 
			{
				int sample = rs.getInt( 2 );
				sampleQty.add( sample );
			}
			rs.close();
			costcenterhistinvdata.setCc_actualsampleqty( sampleQty );
			ArrayList calcPrices = new ArrayList();
			ARRAY calcPricesArray = ors.getARRAY( index++ );
			rs = calcPricesArray.getResultSet();
			while ( rs.next() ) 
			{
				double price = rs.getDouble( 2 );
				calcPrices.add( price );
			}
			rs.close();
			costcenterhistinvdata.setCc_calcprice( calcPrices );
							
			// The same three audit columns as in getCollection end the row.
			costcenterhistinvdata.setSystemUserID( ors.getLong( index++ ) );
			costcenterhistinvdata.setTimestamp( ors.getTimestamp( index++ ) );
			costcenterhistinvdata.setOrigin( ors.getInt( index++ ) );			
		} 
		finally
		{
			// The statement was passed in by the caller and is not closed here; only the result
			// sets opened in this method are.
			DbUtils.close( ors );
			DbUtils.close( rs );
		}	
	}

	/**
	* Loads CostCenterHistInvData po details from data source
	*/
	public void loadDetails( CostCenterHistInvData po )
		            throws ServerArchipelException
	{
	}
	 
		
	/**
	* Actions after create operation
	*/
	protected void actionsAfterCreatePO( CostCenterHistInvData obj )
		             throws ServerArchipelException
	{
		CostCenterHistInvData cchid = obj;
		InvoiceHeader ih = cchid.getInvoiceHeader();
		// Only a header whose status is still 0 is updated, so later creates for the same header
		// skip the extra update once its status reads 1.
		if ( ih != null && ih.getCostCenterHistInvDataStatus() == 0 )
		{
			try
			{
				// The header is updated by ID to status 1; a failure here is logged and does not
				// undo or fail the create.
				pdInvoiceHeader.updateCostCenterHistInvDataStatus( ih.getID(), 1L );    
			}
			catch ( Exception ex )
			{
				// not critical, so it is only handled and not rethrown
				ExceptionHandlerServer.handle( ex );
			}
		}
	} 

		
	/**
	 * Creates/store CostCenterHistInvData data
	 */	
	public long createOrStore( PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation )
			throws Exception
	{
		long id = 0;
		int index = 1;
		CostCenterHistInvData costcenterhistinvdata = ( CostCenterHistInvData ) po;

		// For a create the new ID is taken from getTableNextID for this table, set on the object
		// and bound as parameter 1; for a store, binding starts at 1 with INVOICEHEADER_ID and the
		// ID goes last.
		if ( createOperation )
		{   
			try 
			{
				// A failure to get the next ID is turned into a SQLException with a localized
				// message, so nothing is bound or executed.
				id = getTableNextID( Transaction.getConnection(), "COSTCENTERHISTINVDATA" );
			} 
			catch ( Exception ex ) 
			{
				// without the next ID the record cannot be created
				throw new SQLException ( getResourceBundle().getString("msgFail_to_get_nextID") );
			}
			costcenterhistinvdata.setID( id );
			stmt.setLong ( 1, costcenterhistinvdata.getID() );
			index++;	
		}
		// The seven link columns are bound in the same order as the insert column list, as NUMERIC
		// NULL when the link is absent.
		if ( costcenterhistinvdata.getInvoiceHeader() == null )
		{
			stmt.setNull( index, Types.NUMERIC );
		}
		else
		{
			stmt.setLong( index, costcenterhistinvdata.getInvoiceHeader().getID() );
		} 
		index++;
		if ( costcenterhistinvdata.getDistributionPoint() == null )
			stmt.setNull( index, Types.NUMERIC );
		else	
			stmt.setLong( index, costcenterhistinvdata.getDistributionPoint().getID());
		index++;
		if ( costcenterhistinvdata.getProduct() == null )
			stmt.setNull( index, Types.NUMERIC );
		else	
			stmt.setLong( index, costcenterhistinvdata.getProduct().getID() );
		index++;
		if ( costcenterhistinvdata.getSizedefinition() == null )
			stmt.setNull( index, Types.NUMERIC );
		else	
			stmt.setLong( index, costcenterhistinvdata.getSizedefinition().getID() );
		index++;
		if ( costcenterhistinvdata.getFinishingMethod() == null )
			stmt.setNull( index, Types.NUMERIC );
		else	
			stmt.setLong( index, costcenterhistinvdata.getFinishingMethod().getID() );
		index++;
		if ( costcenterhistinvdata.getDeliveryScheme() == null )
			stmt.setNull( index, Types.NUMERIC );
		else	
			stmt.setLong( index, costcenterhistinvdata.getDeliveryScheme().getID() );
		index++;
		if ( costcenterhistinvdata.getCostCenter() == null )
			stmt.setNull( index, Types.NUMERIC );
		else	
			stmt.setLong( index, costcenterhistinvdata.getCostCenter().getID() );
		index++;
		
		// Bind positions must match the statement from getPrepareStatement. For daysInPeriod 3 a
		// create binds 1 ID + 7 links + 2 + 6 tables × 3 days × 2 = 36 + 3 audit values, for 49
		// parameters, which matches 10 plain placeholders, 36 in constructors and 3 at the end.
		stmt.setDate( index++, costcenterhistinvdata.getStartdate() );
		int daysInPeriod = costcenterhistinvdata.getDaysInPeriod();
		stmt.setInt( index++, daysInPeriod );
		
		// Each day adds an (index, value) pair to one constructor. The lists must hold at least
		// daysInPeriod entries of the cast type, Integer or Double, or this throws
		// IndexOutOfBoundsException or ClassCastException before anything is executed.
		for ( int i = 0; i < daysInPeriod; i++ ) // CC_RENTSTOP
		{
			stmt.setInt( index++, i );
			stmt.setInt( index++, ( Integer ) costcenterhistinvdata.getCc_rentstop().get( i ) ); 
		}
		for ( int i = 0; i < daysInPeriod; i++ ) // CC_ACTUALPRICE
		{
			stmt.setInt( index++, i );
			stmt.setDouble( index++, ( Double ) costcenterhistinvdata.getCc_actualprice().get( i ) ); 
		}
		for ( int i = 0; i < daysInPeriod; i++ )// CC_ACTUALDISCOUNT
		{
			stmt.setInt( index++, i );
			stmt.setDouble( index++, ( Double ) costcenterhistinvdata.getCc_actualdiscount().get( i) ); 
		}
		for ( int i = 0; i < daysInPeriod; i++ )// CC_ACTUALQUANTITY
		{
			stmt.setInt( index++, i );
			stmt.setInt( index++, ( ( Integer ) costcenterhistinvdata.getCc_actualquantity().get( i ) ).intValue() ); 
		}
		for ( int i = 0; i < daysInPeriod; i++ )// CC_ACTUALSAMPLEQTY
		{
			stmt.setInt( index++, i );
			stmt.setInt( index++, ( ( Integer ) costcenterhistinvdata.getCc_actualsampleqty().get( i ) ).intValue() ); 
		}
		for ( int i = 0; i < daysInPeriod; i++ ) // CC_CALCPRICE
		{
			stmt.setInt( index++, i );
			stmt.setDouble( index++, ( Double ) costcenterhistinvdata.getCc_calcprice().get( i ) ); 
		}
		// The stored user and timestamp come from the call, not from the object, so each write
		// stamps the current user and the current time.
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
		stmt.setInt( index++, costcenterhistinvdata.getOrigin() );
		
	    // 2 CostcenterHistInvData update
		if ( !createOperation )
		{
			// For an update the record ID is the last parameter, after the audit values.
			stmt.setLong( index++, po.getID() );
		}
		// rows stays 0 if executeUpdate throws, and it is only checked for a store.
		int rows = 0;
		try
		{
			// When executeUpdate throws ORA-00939, rows stays 0 and the exception is logged, not
			// rethrown. On a create the generated id is still returned. Other errors are rethrown.
			rows = stmt.executeUpdate();
		}
		catch ( SQLException sqle )
		{
			// on ORA-00939 the data is written through the stored procedure instead
			boolean ora939 = sqle.getMessage() != null && sqle.getMessage().contains( "00939" );
			// The procedure receives the ID already set on the object, so on a create the ID
			// returned below is the one the procedure stored.
			if ( ora939 )
				createOrStoreDBProcedure( Transaction.getConnection(), costcenterhistinvdata, sysUserID );
			
			ExceptionHandlerServer.addToLog( new StringBuilder( "SQLException on PDCostCenterHistInvData.createOrStore(" )
											 .append ( costcenterhistinvdata.getInvoiceHeader() 
													   != null ? costcenterhistinvdata.getInvoiceHeader().getID() : "" ).append( "): " )
											 .append( sqle.getMessage() ).toString() );
			// Every SQLException is logged with the invoice header ID (or an empty string); only
			// errors other than ORA-00939 reach the caller.
			if ( !ora939 )
				throw sqle;
		}
		// For a store, zero affected rows is reported as NO_DATA_FOUND; this also applies when the
		// update was carried out through the procedure instead, because rows was never set.
		if ( !createOperation && rows == 0 ) 
		{
	   	    throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
		}
		// A store always returns 0, because id is only set on the create path.
		return id;
	}
	
	/**
	* Creates/stores CostCenterHistInvData data through the Ins_Data_CostCenterHistInvData procedure
	*/
	public void createOrStoreDBProcedure( Connection conn, CostCenterHistInvData costcenterhistinvdata,
										  long sysUserID )
			  throws ServerArchipelException, SQLException
	{	   
		ResultSet rs = null;
		// The unwrapped connection returned by getInternalConnection is used both for the call and
		// for building the STRUCT and ARRAY descriptors.
		if ( conn instanceof ABSConnection )
			conn = ((ABSConnection) conn).getInternalConnection();
		CallableStatement cs = null;
       
		// 19 placeholders: 13 scalar values first and then the six nested tables. This order
		// differs from the insert, where the tables sit between DAYSINPERIOD and the audit
		// columns.
		cs = conn.prepareCall ( "{call Ins_Data_CostCenterHistInvData( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) }" );
		int index = 1;
		// The ID is bound as is; on a create it was already assigned by createOrStore before the
		// insert failed.
		cs.setLong( index++, costcenterhistinvdata.getID() );
		if ( costcenterhistinvdata.getInvoiceHeader() == null )
		{
			cs.setNull( index, Types.NUMERIC );
		}
		else
		{
			cs.setLong( index, costcenterhistinvdata.getInvoiceHeader().getID() );
		} 
		index++;
		if ( costcenterhistinvdata.getDistributionPoint() == null )
			cs.setNull( index, Types.NUMERIC );
		else	
			cs.setLong( index, costcenterhistinvdata.getDistributionPoint().getID());
		index++;
		if ( costcenterhistinvdata.getProduct() == null )
			cs.setNull( index, Types.NUMERIC );
		else	
			cs.setLong( index, costcenterhistinvdata.getProduct().getID() );
		index++;
		if ( costcenterhistinvdata.getSizedefinition() == null )
			cs.setNull( index, Types.NUMERIC );
		else	
			cs.setLong( index, costcenterhistinvdata.getSizedefinition().getID() );
		index++;
		if ( costcenterhistinvdata.getFinishingMethod() == null )
			cs.setNull( index, Types.NUMERIC );
		else	
			cs.setLong( index, costcenterhistinvdata.getFinishingMethod().getID() );
		index++;
		if ( costcenterhistinvdata.getDeliveryScheme() == null )
			cs.setNull( index, Types.NUMERIC );
		else	
			cs.setLong( index, costcenterhistinvdata.getDeliveryScheme().getID() );
		index++;
		if ( costcenterhistinvdata.getCostCenter() == null )
			cs.setNull( index, Types.NUMERIC );
		else	
			cs.setLong( index, costcenterhistinvdata.getCostCenter().getID() );
		index++;
		cs.setDate( index++, costcenterhistinvdata.getStartdate() );
		int daysInPeriod = costcenterhistinvdata.getDaysInPeriod();
		cs.setInt( index++, daysInPeriod );
		// User, current time and origin come right after the day count here, before the array
		// parameters.
		cs.setLong( index++, sysUserID );
		cs.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
		cs.setInt( index++, costcenterhistinvdata.getOrigin() );
        
		try
		{
			// Each list is converted into a typed Oracle collection of daysInPeriod (index, value)
			// structs; any failure while building one is rethrown as ServerArchipelException with
			// the same message.
			cs.setArray ( index++, getArrayForDBProcedure( conn, costcenterhistinvdata.getCc_rentstop(), "ACTUALRENTSTOP_TABEL", "ACTUALRENTSTOP_TAB1", daysInPeriod ) );
			cs.setArray ( index++, getArrayForDBProcedure( conn, costcenterhistinvdata.getCc_actualprice(), "ACTUALPRICE_TABEL", "ACTUALPRICE_TAB1", daysInPeriod ) );
			cs.setArray ( index++, getArrayForDBProcedure( conn, costcenterhistinvdata.getCc_actualdiscount(), "ACTUALDISCOUNT_TABEL", "ACTUALDISCOUNT_TAB1", daysInPeriod ) );
			cs.setArray ( index++, getArrayForDBProcedure( conn, costcenterhistinvdata.getCc_actualquantity(), "ACTUALQUANTITY_TABEL", "ACTUALQUANTITY_TAB1", daysInPeriod ) );
			cs.setArray ( index++, getArrayForDBProcedure( conn, costcenterhistinvdata.getCc_actualsampleqty(), "ACTUALSAMPLEQTY_TABEL", "ACTUALSAMPLEQTY_TAB1", daysInPeriod ) );
			cs.setArray ( index++, getArrayForDBProcedure( conn, costcenterhistinvdata.getCc_calcprice(), "ACTUALCALCPRICE_TABEL", "ACTUALCALCPRICE_TAB1", daysInPeriod ) );
		}
		catch ( Exception e )
		{
			throw new ServerArchipelException( e.getMessage() );
		}
		// The boolean from execute only says whether the call produced a result set and is logged
		// at debug level; it does not signal success.
		boolean b = cs.execute();
		logger.debug( new StringBuilder ( "createOrStoreDBProcedure cs executed successfully=" ).append( b ).toString() );
		DbUtils.close( cs );
	}

	/**
	 * Builds an Oracle collection of the type named by arrDesc from the first size entries of
	 * arrType, each wrapped in a struct of the type named by structDesc with fields (day index,
	 * value). For example, size 2 and the list [4.5, 7.0] give (0, 4.5) and (1, 7.0). A list
	 * shorter than size throws IndexOutOfBoundsException, and extra entries are ignored.
	 */
	public ARRAY getArrayForDBProcedure( Connection conn, ArrayList arrType,
										 String structDesc, String arrDesc, int size )
				 throws Exception
	{	 
		StructDescriptor itemDescriptor = StructDescriptor.createDescriptor( structDesc, conn );
		STRUCT [] structs = new STRUCT[ size ];
		for ( int index = 0; index < size; index++ )
		{
			Object[] params = new Object[2];
			// The index is boxed as a Long to fill the first field of the struct type.
			params[0] = ( long ) index;
			params[1] = arrType.get( index );
			STRUCT struct = new STRUCT( itemDescriptor, conn, params );
			structs[ index ] = struct;
		}
		ArrayDescriptor desc = ArrayDescriptor.createDescriptor ( arrDesc, conn );
		ARRAY oracleArray = new ARRAY( desc, conn, structs );
		return oracleArray;
	}
	 	
		
	/**
	 * Method for creating data    
	 */	
	public long create( PreparedStatement stmt, CostCenterHistInvData po, long sysUserID )
			      throws Exception
	{
		// Create path: the new ID is generated and bound first, and that ID is returned.
		return createOrStore( stmt, po, sysUserID, true );
	}

	
	/**
	 * Stores data    
	 */
	public void store( PreparedStatement stmt, CostCenterHistInvData po, long sysUserID )
	 			 throws Exception
	{
		// Store path: the record ID is bound as the last parameter and the returned value is
		// discarded.
		createOrStore( stmt, po, sysUserID, false );			 
	}

	
	/**
	 * Returns SQL statement for selection of the list of all records from the DB   
	 */
	private static String getSQLSelectAll()
	{
		// The column order here defines the read positions in getCollection: ID at 1, the seven
		// links at 2–8, date and days at 9–10, the nested tables at 11–16 and the audit columns at
		// 17–19.
		return "select COSTCENTERHISTINVDATA_ID, INVOICEHEADER_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, COSTCENTER_LINK_ID, STARTDATE, DAYSINPERIOD, CC_RENTSTOP, CC_ACTUALPRICE, CC_ACTUALDISCOUNT, CC_ACTUALQUANTITY, CC_ACTUALSAMPLEQTY, CC_CALCPRICE, SYSTEMUSER_ID, TIMESTAMP, ORIGIN from COSTCENTERHISTINVDATA where 0=0";
	}

	
	/**
	 * Returns SQL statement for selection of the CostCenterHistInvData record from the DB   
	 */
	private static String getSQLSelectOneRecord()
	{
		// Same columns and order as the full select, limited to one ID, so loadInfo uses the same
		// positions.
		return "select COSTCENTERHISTINVDATA_ID, INVOICEHEADER_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, COSTCENTER_LINK_ID, STARTDATE, DAYSINPERIOD, CC_RENTSTOP, CC_ACTUALPRICE, CC_ACTUALDISCOUNT, CC_ACTUALQUANTITY, CC_ACTUALSAMPLEQTY, CC_CALCPRICE, SYSTEMUSER_ID, TIMESTAMP, ORIGIN from COSTCENTERHISTINVDATA where COSTCENTERHISTINVDATA_ID = ?";
	}

	
	/**
	 * Returns SQL statement for insertion of the CostcenterHistInvData record into the DB   
	 */
	private static String getSQLInsert()
	{
		// The ten leading placeholders cover the ID, the seven links, STARTDATE and DAYSINPERIOD;
		// each table constructor holds a token that must be replaced before the statement can be
		// prepared, and the last three placeholders take the user, time and origin.
		return "insert into COSTCENTERHISTINVDATA (COSTCENTERHISTINVDATA_ID, INVOICEHEADER_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, COSTCENTER_LINK_ID, STARTDATE, DAYSINPERIOD, CC_RENTSTOP, CC_ACTUALPRICE, CC_ACTUALDISCOUNT, CC_ACTUALQUANTITY, CC_ACTUALSAMPLEQTY, CC_CALCPRICE, SYSTEMUSER_ID, TIMESTAMP, ORIGIN )  VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
				"    actualrentstop_tab1(ROWSINNESTEDTABLE_RENTSTOP),  " + 
				 "    actualprice_tab1(ROWSINNESTEDTABLE_ACTUALPRICE), " +
				 "    actualdiscount_tab1(ROWSINNESTEDTABLE_ACTUALDISCOUNT), " +
				 "    actualquantity_tab1(ROWSINNESTEDTABLE_ACTUALQUANTITY), " +
				 "    actualsampleqty_tab1(ROWSINNESTEDTABLE_ACTUALSAMPLEQTY),  " + 
				 "    actualcalcprice_tab1(ROWSINNESTEDTABLE_CALCPRICE), " +
				 "    ?, ?, ?  "+
				" )";
	}

	
	/**
	 * Returns SQL statement for modification of the CostcenterHistInvData record into the DB   
	 */
	private static String getSQLUpdate()
	{
		return "";
	}

	
	/**
	 * Returns SQL statement for deletion of the CostcenterHistInvData records of an invoice header from the DB   
	 */
	private static String getSQLDelete()
	{
		// The delete is keyed by invoice header, not by record ID, so one call removes all rows of
		// that header.
		return "delete from COSTCENTERHISTINVDATA where invoiceheader_id = ? ";
	}

	
	/**
	 * Returns SQL statement for locking a CostCenterHistInvData record into the DB and selecting
	 * systemuser_id and timestamp of the record
	 */
	private static String getLockAndGetUpdateInfo()
	{
		return "select SYSTEMUSER_ID, TIMESTAMP from COSTCENTERHISTINVDATA where null for update ";
	}

	
	/**
	 * Returns a prepared statement with defined query  
	 */
	protected PreparedStatement getPrepareStatement( Connection conn, PersistentObject obj, boolean createOperation )
		                    throws ServerArchipelException
	{
		try
		{
			// A null object gives a null statement instead of an exception.
			CostCenterHistInvData costcenterhistinvdata = ( CostCenterHistInvData ) obj;
			if ( costcenterhistinvdata == null )
				return null;
			
			// The statement shape depends on the record: each nested-table constructor gets one
			// element constructor per day, so records with different day counts need different SQL
			// text.
			int daysInPeriod = costcenterhistinvdata.getDaysInPeriod();
			StringBuilder bindVar_RENTSTOP = new StringBuilder("");
			StringBuilder bindVar_ACTUALPRICE = new StringBuilder("");
			StringBuilder bindVar_ACTUALDISCOUNT = new StringBuilder("");
			StringBuilder bindVar_ACTUALQUANTITY = new StringBuilder("");
			StringBuilder bindVar_ACTUALSAMPLEQTY = new StringBuilder("");
			StringBuilder bindVar_CALCPRICE = new StringBuilder("");
			
			// The loop adds daysInPeriod-1 elements with a trailing comma and the line after it
			// adds the last one without a comma; for 3 days that gives
			// "ACTUALPRICE_TABEL(?,?),ACTUALPRICE_TABEL(?,?),ACTUALPRICE_TABEL(?,?)".
			for ( int i = 0; i < daysInPeriod - 1; i++ )
			{
				bindVar_RENTSTOP.append ( "ACTUALRENTSTOP_TABEL(?,?)," );
				bindVar_ACTUALPRICE.append ( "ACTUALPRICE_TABEL(?,?)," );
				bindVar_ACTUALDISCOUNT.append ( "ACTUALDISCOUNT_TABEL(?,?)," );
				bindVar_ACTUALQUANTITY.append ( "ACTUALQUANTITY_TABEL(?,?)," );
				bindVar_ACTUALSAMPLEQTY.append ( "ACTUALSAMPLEQTY_TABEL(?,?)," );
				bindVar_CALCPRICE.append ( "ACTUALCALCPRICE_TABEL(?,?)," );
			}
			// Because this element is always added, each constructor has at least one element even
			// when daysInPeriod is 0 or less.
			bindVar_RENTSTOP.append ( "ACTUALRENTSTOP_TABEL(?,?)" );
			bindVar_ACTUALPRICE.append ( "ACTUALPRICE_TABEL(?,?)" );
			bindVar_ACTUALDISCOUNT.append ( "ACTUALDISCOUNT_TABEL(?,?)" );
			bindVar_ACTUALQUANTITY.append ( "ACTUALQUANTITY_TABEL(?,?)" );
			bindVar_ACTUALSAMPLEQTY.append ( "ACTUALSAMPLEQTY_TABEL(?,?)" );
			bindVar_CALCPRICE.append ( "ACTUALCALCPRICE_TABEL(?,?)" );

			if ( createOperation )
			{
				// replaceAll treats its second argument as a replacement string, where only $ and
				// backslash are special, so the generated "?", "(" and "," are inserted literally.
				String sqlStatement = getSQLInsert();
				// replacing custom bind variables for nested table with standard bind variables
				sqlStatement = sqlStatement.replaceAll  ( "ROWSINNESTEDTABLE_RENTSTOP", bindVar_RENTSTOP.toString() );
				sqlStatement = sqlStatement.replaceAll  ( "ROWSINNESTEDTABLE_ACTUALPRICE", bindVar_ACTUALPRICE.toString() );
				sqlStatement = sqlStatement.replaceAll  ( "ROWSINNESTEDTABLE_ACTUALDISCOUNT", bindVar_ACTUALDISCOUNT.toString() );
				sqlStatement = sqlStatement.replaceAll  ( "ROWSINNESTEDTABLE_ACTUALQUANTITY", bindVar_ACTUALQUANTITY.toString() );
				sqlStatement = sqlStatement.replaceAll  ( "ROWSINNESTEDTABLE_ACTUALSAMPLEQTY", bindVar_ACTUALSAMPLEQTY.toString() );
				sqlStatement = sqlStatement.replaceAll  ( "ROWSINNESTEDTABLE_CALCPRICE", bindVar_CALCPRICE.toString() );
				return conn.prepareStatement ( sqlStatement );
			}
			return conn.prepareStatement ( STORE.replaceAll  ( "", "" ) );
		}
		catch ( Exception ex )
		{
			// Failures are passed to the central handler and reported to the caller as a null
			// statement.
			ExceptionHandlerServer.handle ( ex );
			return null;
		}
	}

	/**
	 * Returns the name of DB column by the name of the object instance variable 
	 */
	public String getDBColumnByProperty( String property )
	{
		// Maps property names used in selection criteria to columns; the comparison is exact and
		// case-sensitive.
		if ( property.equals("invoiceHeader") )
			return "INVOICEHEADER_ID";
		if ( property.equals("product") )
			return "PRODUCT_LINK_ID";
		if ( property.equals("sizedefinition") )
			return "SIZEDEFINITION_LINK_ID";
		if ( property.equals("finishingMethod") )
			return "FINISHINGMETHOD_ID";
		if ( property.equals("deliveryScheme") )
			return "DELIVERYSCHEME_ID";
		if ( property.equals("distributionPoint") )
			return "DISTRIBUTIONPOINT_LINK_ID";
		if ( property.equals("origin") )
			return "ORIGIN";
		// "correction" returns a complete condition instead of a column name; getCollection
		// handles this case separately when it builds the statement.
		if ( property.equals("correction") )
			return " ( ORIGIN = 0 )";
		// Any other name, including costCenter, throws IllegalArgumentException.
		throw new IllegalArgumentException( new StringBuilder ( "Wrong instance variable name : " )
				.append( property ).toString() );        
	}

	
	/**
	 * Removes the data of an invoice header    
	 */
	public void remove( long invoiceHeaderID )
			    throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{		
            // REMOVE deletes by invoice header, so the parameter is a header ID and not a record
            // ID.
            stmt = con.prepareStatement( REMOVE );
            stmt.setLong ( 1, invoiceHeaderID );
            int rows = stmt.executeUpdate();
            // A header with no rows counts as a failure and is signalled as NO_DATA_FOUND.
            if ( rows == 0 ) 
            {
            	throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
            }
		}
        catch ( Exception e )
        {
               // That signal, like any other SQL failure, is passed to
               // ExceptionHandlerServer.handle here instead of being thrown directly.
               ExceptionHandlerServer.handle( e );
        } 
		finally
		{
			DbUtils.close( stmt );
		}
	}

}
