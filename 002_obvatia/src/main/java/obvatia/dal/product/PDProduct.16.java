package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Image;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	private final DescriptionObjectPDHelper pdLinkDescriptionObject;

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo( long customerID,
			boolean excludeConvertedPlpc )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder(
					"select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " )
							.append( this.getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) )
							.append( ", PRODUCT.SIZETYPE_ID" )
							.append(
									" from PRODUCTLISTPERCUSTOMER, PRODUCT " )
							.append(
									" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " )
							.append( "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
							.append( "PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
							.append( "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " )
							.append( " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE " )
							.append( "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE " ).toString( );
			// The NOT EXISTS clause adds two placeholders, so the binding below must add the same
			// two values under the same flag or the parameter count will not match.
			if ( excludeConvertedPlpc ) {
				sqlStatement = new StringBuilder( sqlStatement )
						.append(
								" AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" )
						.append(
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" )
						.append(
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" )
						.append(
								"                       AND pc.status = ? AND pc.startdate <= ?) " ).toString( );
			}
			// UNION ALL keeps duplicates between the branches: the first returns model products
			// that have a parent, the second returns parent products that are not models.
			sqlStatement = new StringBuilder( sqlStatement ).append( " union all " )
					.append( " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " )
					.append( getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) )
					.append( ", PRODUCT.SIZETYPE_ID" )
					.append( " from PRODUCTLISTPERCUSTOMER, PRODUCT " )
					.append( " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " )
					.append(
							" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append(
							" PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
					.append( " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " )
					.append( " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE "
							+ "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  " ).toString( );
			// Appended after the second branch's date condition so it filters only that branch; it
			// uses the same two placeholders as the first branch.
			if ( excludeConvertedPlpc ) {
				sqlStatement = new StringBuilder( sqlStatement )
						.append(
								" AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" )
						.append(
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" )
						.append(
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" )
						.append(
								"                       AND pc.status = ? AND pc.startdate <= ?) " ).toString( );
			}
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			Date sysDate = new java.sql.Date( System.currentTimeMillis( ) );
			// First placeholder is the language ID inside the description sub-select; bind order
			// must follow the text order of the placeholders: language, customer, date, then
			// status and start date only when the NOT EXISTS clause was appended, repeated for the
			// second branch.
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			if ( excludeConvertedPlpc ) {
				// Status 1 is the conversion status that makes a price list line count as
				// converted; the same value is bound for both branches.
				stmt.setInt( index++, 1 );
				stmt.setDate( index++, sysDate );
			}
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			if ( excludeConvertedPlpc ) {
				stmt.setInt( index++, 1 );
				stmt.setDate( index++, sysDate );
			}
			rs = stmt.executeQuery( );
			// The fetch size is only a capacity hint for the list and does not limit how many rows
			// are read.
			resultArrayList = new ArrayList<>( rs.getFetchSize( ) );
			while ( rs.next( ) ) {
				Product product = new Product( rs.getLong( 1 ) );
				product.setCode( rs.getString( 2 ) );
				DescriptionObject descObj = new DescriptionObject( );
				descObj.setLanguage( getSession( ).getCurrentLanguage( ) );
				descObj.setDescription( rs.getString( 3 ) );
				product.addDescription( descObj );
				product.setSizeType( new SizeType( rs.getLong( 4 ) ) );
				resultArrayList.add( product );
			}
			return resultArrayList;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return null;
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Like the minimal-info query, but a line outside its active date range is still returned when
	 * a product conversion with status 1 has started for the source product and is linked to this
	 * customer directly, through its debtor or through its master account.
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement( long customerID )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection( );
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder(
					"select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " ).append( this.getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) ).append( ", PRODUCT.SIZETYPE_ID" )
							.append(
									" from PRODUCTLISTPERCUSTOMER, PRODUCT " )
							.append(
									" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " )
							.append( "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
							.append( "PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
							.append( "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " )
							.append(
									" and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " )
							.append( "        or exists \n" )
							.append( "        (select 1 \n" )
							.append( "           from PRODUCTCONVERSION PC \n" )
							.append( "           join CUSTOMER C \n" )
							.append(
									"             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID)  \n" )
							.append(
									"                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID)  \n" )
							.append(
									"                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n" )
							.append(
									"          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n" )
							.append(
									"            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" )
							.append(
									"            and PC.STATUS = ? \n" )
							.append(
									"            and PC.STARTDATE <= ?)) \n" )
							.toString( );
			sqlStatement = new StringBuilder( sqlStatement ).append( " union all " )
					.append( " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " )
					.append( getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) )
					.append( ", PRODUCT.SIZETYPE_ID" )
					.append( " from PRODUCTLISTPERCUSTOMER, PRODUCT " )
					.append( " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " )
					.append(
							" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append( " PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
					.append( " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " )
					.append(
							" and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE)  " )
					.append( "       or exists \n" )
					.append( "        (select 1 \n" )
					.append( "           from PRODUCTCONVERSION PC \n" )
					.append( "           join CUSTOMER C \n" )
					.append(
							"             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID)  \n" )
					.append(
							"                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID)  \n" )
					.append(
							"                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n" )
					.append(
							"          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n" )
					.append(
							"            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" )
					.append(
							"            and PC.STATUS = ? \n" )
					.append(
							"            and PC.STARTDATE <= ?)) \n" )
					.toString( );
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			java.sql.Date sysDate = new java.sql.Date( System.currentTimeMillis( ) );
			// Each branch takes five values in this order: language, customer, date, status,
			// conversion start date. The order must follow the placeholders in the text.
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			stmt.setInt( index++, 1 );
			stmt.setDate( index++, sysDate );
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			stmt.setInt( index++, 1 );
			stmt.setDate( index++, sysDate );
			rs = stmt.executeQuery( );
			resultArrayList = new ArrayList<>( rs.getFetchSize( ) );
			while ( rs.next( ) ) {
				Product product = new Product( rs.getLong( 1 ) );
				product.setCode( rs.getString( 2 ) );
				DescriptionObject descObj = new DescriptionObject( );
				descObj.setLanguage( getSession( ).getCurrentLanguage( ) );
				descObj.setDescription( rs.getString( 3 ) );
				product.addDescription( descObj );
				product.setSizeType( new SizeType( rs.getLong( 4 ) ) );
				resultArrayList.add( product );
			}
			return resultArrayList;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return null;
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Returns web-orderable garments for a customer, optionally limited to one wearer function; -1
	 * means no limit. The result has no duplicate products and is ordered by product ID.
	 */
	@Override
	public ArrayList getGarmentsForWEB( long customerID, long wearerFunctionID, long languageID )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection( );
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		final Boolean showLong = AppServer.getBooleanSettingValue( "SHOWLONGPRODUCTDESC" );
		try {
			// Model products, plus parent products that have no model in the customer's active list
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, PRODUCT.CODE, PRODUCT.IMAGE_ID, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?), (select LONGDESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?)" + " from PRODUCTLISTPERCUSTOMER, PRODUCT"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " + "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " + "PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 and " + "PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and "
					+ "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " + " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE " + "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			// Adds one placeholder, bound right after the first branch's date.
			if ( wearerFunctionID != -1 ) {
				sqlStatement = new StringBuilder( sqlStatement ).append( " and exists (select PRODUCT_ID from STANDARDINVENTORY " )
						.append( "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and " )
						.append( "STANDARDINVENTORY.WEARERFUNCTION_ID = ?) " ).toString( );
			}
			// Parent products are listed only when no active model child of theirs is in the same
			// customer's list, so a parent and its model never both appear.
			sqlStatement = new StringBuilder( sqlStatement ).append( " union all " ).append( " select distinct PRODUCT.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, " ).append( "PRODUCT.CODE, PRODUCT.IMAGE_ID, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?), " )
					.append( "(select LONGDESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?)  " ).append( " from PRODUCTLISTPERCUSTOMER, PRODUCT " ).append( " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " )
					.append( " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append( " PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 and " )
					.append( " PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
					.append( " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " )
					.append(
							" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE " )
					.append(
							" and not exists (select B.PRODUCT_ID " )
					.append(
							"from PRODUCTLISTPERCUSTOMER A, PRODUCT B " )
					.append(
							"where A.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and " )
					.append(
							"A.PRODUCT_ID = B.PRODUCT_ID and " )
					.append(
							"B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and " )
					.append(
							"B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append(
							"? between A.DATEACTIVE and A.DATEINACTIVE) " ).toString( );
			if ( wearerFunctionID != -1 ) {
				sqlStatement = new StringBuilder( sqlStatement ).append( " and exists (select PRODUCT_ID from STANDARDINVENTORY " ).append( "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and " ).append( "STANDARDINVENTORY.WEARERFUNCTION_ID = ?) " ).toString( );
			}
			// The ORDER BY applies to the whole UNION result. PRODUCT_ID is the first column name
			// shared by both branches.
			sqlStatement = new StringBuilder( sqlStatement ).append( "order by PRODUCT_ID" ).toString( );
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			// Binding order for the first branch: description language, long description language,
			// customer, date, then wearer function if it is set. The second branch adds one more
			// date for the NOT EXISTS sub-select before its optional wearer function.
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, new java.sql.Date( System.currentTimeMillis( ) ) );
			if ( wearerFunctionID != -1 ) {
				stmt.setLong( index++, wearerFunctionID );
			}
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, new java.sql.Date( System.currentTimeMillis( ) ) );
			// The date for the NOT EXISTS sub-select, which checks whether a model child is
			// active.
			stmt.setDate( index++, new java.sql.Date( System.currentTimeMillis( ) ) );
			if ( wearerFunctionID != -1 ) {
				stmt.setLong( index++, wearerFunctionID );
			}
			rs = stmt.executeQuery( );
			resultArrayList = new ArrayList<>( rs.getFetchSize( ) );
			while ( rs.next( ) ) {
				Product product = new Product( rs.getLong( 1 ) );
				// The customer's custom code and custom description come first; the product's own
				// code fills in when the custom code is null.
				product.setCode( rs.getString( 2 ) );
				product.addDescription( new DescriptionObject( 'X', null, rs.getString( 3 ) ) );
				if ( product.getCode( ) == null ) {
					product.setCode( rs.getString( 4 ) );
				}
				long imageID = rs.getLong( 5 );
				if ( !rs.wasNull( ) ) {
					product.setImage( new Image( imageID ) );
				}
				// Because of the precedence here, an empty custom description is replaced by the
				// long description even when SHOWLONGPRODUCTDESC is off. A null custom description
				// is replaced only when the setting is on.
				if ( ( showLong && product.getStrDescription( ) == null ) || "".equals( product.getStrDescription( ) ) ) {
					product.setAllDescriptions( new ArrayList<>( ) );
					product.addDescription( new DescriptionObject( 'X', null, rs.getString( 7 ) ) );
				}
				// If the text is still null or empty, the short description in the requested
				// language is used, and after that a lookup in the session language.
				if ( product.getStrDescription( ) == null || "".equals( product.getStrDescription( ) ) ) {
					product.setAllDescriptions( new ArrayList<>( ) );
					product.addDescription( new DescriptionObject( 'X', null, rs.getString( 6 ) ) );
				}
				if ( product.getStrDescription( ) == null || "".equals( product.getStrDescription( ) ) ) {
					product.setAllDescriptions( new ArrayList<>( ) );
					product.addDescription( new DescriptionObject( 'X', null, DescriptionObjectPDHelper.getDescription( "PRODUCT", product.getID( ), getSession( ).getCurrentLanguage( ).getID( ), getSession( ).getLocale( ) ) ) );
				}
				// Guards against a product coming back more than once, for example when more than
				// one list line matches. This depends on how Product defines equality.
				if ( !resultArrayList.contains( product ) ) {
					resultArrayList.add( product );
				}
			}
			return resultArrayList;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return null;
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Returns null after the handler runs if the lookup fails, unless the handler itself throws.
	 */
	@Override
	public String getDescription( long parentID, long languageID )
			throws ServerArchipelException {
		try {
			return pdDescriptionObject.getDescription( parentID, languageID );
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle( ex );
		}
		return null;
	}

	@Override
	public String getLinkDescription( long parentID, long languageID ) throws ServerArchipelException {
		try {
			return pdLinkDescriptionObject.getDescription( parentID, languageID );
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle( ex );
		}
		return null;
	}

	/**
	 * Reads the emblem row for a product ID that is already set. A missing row raises
	 * ExhaustedResultSetException, which is passed to the handler with the product ID in the
	 * message.
	 */
	public void loadEmblemProduct( Connection conn, PersistentObject obj )
			throws ServerArchipelException, SQLException {
		EmblemProduct eProduct = ( EmblemProduct ) obj;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement( "select PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, " + "SYSTEMUSER_ID, TIMESTAMP " + " from EMBLEMPRODUCT where PRODUCT_ID = ?" );
			stmt.setLong( 1, eProduct.getID( ) );
			rs = stmt.executeQuery( );
			if ( !rs.next( ) ) {
				throw new ExhaustedResultSetException( getResourceBundle( ).getString( "No_data_found" ) );
			}
			// Reading starts at column 2 because column 1 is PRODUCT_ID, which is already known.
			this.readDataIntoObjectEmblem( rs, eProduct, 2 );
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle( ex, "", getResourceBundle( ).getString( "msgPDProduct18" ) + "ID = " + eProduct.getID( ) + " " + getResourceBundle( ).getString( "msgPDProduct19" ), false, true );
		} finally {
			if ( rs != null ) {
				rs.close( );
			}
			DbUtils.close( stmt );
		}
	}

	/**
	 * Reads six columns from idx on: type, font, text color, border color, user, timestamp.
	 * Returns the next unread index; for example, idx 2 returns 8.
	 */
	public int readDataIntoObjectEmblem( ResultSet rs, EmblemProduct eProduct, int idx ) throws SQLException {
		long id;
		eProduct.setEmblemType( rs.getInt( idx++ ) );
		eProduct.setFont( new EmblemFont( rs.getLong( idx++ ) ) );
		id = rs.getLong( idx++ );
		// A NULL color ID gives a null color instead of a Color with ID 0.
		if ( rs.wasNull( ) ) {
			eProduct.setTextColor( null );
		} else {
			eProduct.setTextColor( new Color( id ) );
		}
		id = rs.getLong( idx++ );
		if ( rs.wasNull( ) ) {
			eProduct.setBorderColor( null );
		} else {
			eProduct.setBorderColor( new Color( id ) );
		}
		eProduct.setSystemUserID( rs.getLong( idx++ ) );
		eProduct.setTimestamp( rs.getTimestamp( idx++ ) );
		return idx;
	}

}
