package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads invoice headers and their lines for Unitex printing. Every row is read by a running column
 * index, so the select lists and the read order here must change together.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport {
	
	private boolean hasEasyCare() {
		try {
			return AppServer.getInstance().hasModule("EASYCARE");
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public ArrayList getInvoiceHeadersForUnitexPrinting( ArrayList invoices , boolean passIDs) throws ServerArchipelException {
		
		// A null or empty list returns null rather than an empty list, so callers must check for
		// null.
		if( invoices == null || invoices.size() == 0 ) {
			return null;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		String sqlStatement = null;

		try {
			
			StringBuffer sqlIn = new StringBuffer(" ( ");

			for( int i = 0 ; i < invoices.size() ; i++ ) {
	            // Each element must be a Long; a different type throws ClassCastException, which
	            // the catch below hands to the exception handler. Values are written into the SQL
	            // text, so three ids 5, 7, 9 give " ( 5, 7, 9)".
	            sqlIn.append( ((Long)invoices.get(i)).longValue() ).append( i == (invoices.size() - 1) ? "" : ", " );
			}
	        sqlIn.append(")");
			
	        
			sqlStatement = new StringBuilder("select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.realcollectiontype, ih.invoicecomments, \n")
							.append("        ih.totalamountexclvat, ih.paythisamount, ih.prebillamount, ih.paidamount, \n")
							.append("        ih.totalminusadjustment, ih.totalplusadjustment, \n")
							.append("        ih.billtocustomer_link_id, ih.billtocustomernumber, ih.billtocustomername, \n")
							.append("        ih.street, ih.street2, ih.state, ih.city, ih.zipcode, ih.county, \n")
							.append("        ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n")
							.append("        ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode, ih.deltocounty, \n")
							.append("        deltoCust.minimuminvoiceamount, deltoCust.Customermarkinggarment, \n")
							.append("        rs.routestop_id, rs.routelistinstructions, rs.soiltickets, rs.stopnumber, \n")
							.append("        ih.routecontrol_id, rc.drivingdate, ih.route_id, ih.routenumber, ih.stop_id, ih.stopnumber, \n")
							.append("        ih.invoicebusinessunit_id, bu.code, bu.description, \n")
							.append("        bu.plant_id, p.code, p.name, p.phoneno, p.address_id, \n")
							.append("        ih.status_id, st.statustype, st.code, \n")
							.append("        ih.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals \n")
							.append("        , (select MAX(ilv.percentage) from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n")
							.append("           where il.invoiceline_id = ilv.invoiceline_id and \n")
							.append("                 il.invoicelinetype_id = ilt.invoicelinetype_id and \n")
							.append("                 ilt.type = 18 and il.invoiceheader_id = ih.invoiceheader_id ) \n")
							.append("        , coalesce( (select c1.invoicecopies from customer c1 where c1.customer_id = ih.deltocustomer_link_id), 0) \n")
							.append("        , (select c.code from chain c where c.chain_id = deltoCust.Chain_Id) \n")
							.append("        , (select fl.code from formlayout fl, customer billto where fl.formlayout_id = billto.invoicelayout_id \n")
							.append("                            and ih.billtocustomer_link_id = billto.customer_id) from "
									+ "invoiceheader ih \n")
							.append("          left outer join customer deltoCust on \n")
							.append("               ih.deltocustomer_link_id = deltoCust.Customer_Id \n")
							.append("          left outer join routecontrol rc on \n")
							.append("               ih.routecontrol_id = rc.routecontrol_id \n")
							.append("          left outer join routestop rs on \n")
							.append("               rs.route_id = ih.route_id \n")
							.append("               and rs.customer_id = ih.deltocustomer_link_id \n")
							.append("               and rs.stopnumber = ih.stopnumber \n")
							.append("      , businessunit bu, plant p \n")
							.append("      , status st, currency cy \n")
							.append(" where ").append( passIDs ? " ih.invoiceheader_id " : " ih.invoicenumber " ).append(" IN ").append( sqlIn.toString() ).append(" \n ")
							.append("      and ih.documenttype = ").append( 1 ).append(" \n ")
							.append("      and ih.invoicebusinessunit_id = bu.businessunit_id \n ")
							.append("      and bu.plant_id = p.plant_id \n ")
							.append("      and ih.status_id = st.status_id \n ")
							.append("      and ih.currency_id = cy.currency_id ")
		            	.toString();
			
			// The statement has no bind parameters; the ids are already in the SQL text.
			stmt = con.prepareStatement( sqlStatement );
			
			int idx = 1;
			InvoiceHeader ih = null;
			Route route = null;
			Stop stop = null;
			long id = -1;
			
			data = new ArrayList();
		    rs = stmt.executeQuery();
		    while ( rs.next() ) {
		    	
		    	idx = 1;
		    	
				ih = new InvoiceHeader( rs.getLong(idx++) );

				ih.setInvoiceDate( rs.getDate(idx++) );
				ih.setInvoiceNumber( rs.getLong(idx++) );
				ih.setRealCollectionType( rs.getInt(idx++) );
				ih.setInvoiceComments( rs.getString(idx++) );
				ih.setTotalAmountExclVAT( rs.getDouble(idx++) );
				ih.setPayThisAmount( rs.getDouble(idx++) );
				ih.setPreBilledAmount( rs.getDouble(idx++) );
				
				// Possibly null
				double d = rs.getDouble(idx++);
				// A null paid amount leaves the header's own default in place instead of setting
				// 0.
				if( !rs.wasNull() ) {
					ih.setPaidAmount( d );
				}
				
				ih.setTotalMinusAdjustment( rs.getDouble(idx++) );
				ih.setTotalPlusAdjustment( rs.getDouble(idx++) );
				
				ih.setDebtor( new Debtor( rs.getLong(idx++) ) );
				ih.getDebtor().setNumber( rs.getLong(idx++) );
				ih.getDebtor().setName( rs.getString(idx++) );
				
				ih.setAddress( new Address() );
				ih.getAddress().setStreet( rs.getString(idx++) );
				ih.getAddress().setStreet2( rs.getString(idx++) );
				ih.getAddress().setState( rs.getString(idx++) );
				ih.getAddress().setCity( rs.getString(idx++) );

				// Possibly null
				String zipCode = rs.getString( idx++ );
				// A null zip code is stored as an empty string, never null.
				if( rs.wasNull() ) {
					ih.getAddress().setZipCode( "" );
				} else {
					ih.getAddress().setZipCode( zipCode );
				}

				ih.getAddress().setCounty( rs.getString(idx++) );
	
				ih.setCustomer( new Customer() );
				
				// Possibly null
				id = rs.getLong(idx++);
				// Without a delivery customer, the customer keeps its default id, but its number,
				// name and address fields are still read from the null columns.
				if( !rs.wasNull() ) {
					ih.getCustomer().setID( id );
 				}
				
				ih.getCustomer().setNumber( rs.getLong(idx++) );
				ih.getCustomer().setName( rs.getString(idx++) );
				
				ih.getCustomer().setInvoiceAddress( new Address() );
				ih.getCustomer().getInvoiceAddress().setStreet( rs.getString(idx++) );
				ih.getCustomer().getInvoiceAddress().setStreet2( rs.getString(idx++) );
				ih.getCustomer().getInvoiceAddress().setState( rs.getString(idx++) );
				ih.getCustomer().getInvoiceAddress().setCity( rs.getString(idx++) );

				// Possibly null
				zipCode = rs.getString( idx++ );
				if( rs.wasNull() ) {
					ih.getCustomer().getInvoiceAddress().setZipCode( "" );
				} else {
					ih.getCustomer().getInvoiceAddress().setZipCode( zipCode );
				}

				ih.getCustomer().getInvoiceAddress().setCounty( rs.getString(idx++) );
				ih.getCustomer().setMinimumInvoiceAmount( rs.getDouble( idx++ ) );
			
				ih.setCustomerMarkingGarment( rs.getString( idx++ ) );

				// The route stop and route control are always created with id -1, so the null
				// checks further down are always true and the route is always attached.
				ih.setRouteStop( new RouteStop( -1L ) );

				// Possibly null
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					ih.getRouteStop().setID( id );
					// The instructions column is read as a character stream, so it can be a large
					// text column.
					ih.getRouteStop().setRoutListInstructions( getStrFromReader(rs.getCharacterStream( idx++ )) );
					ih.getRouteStop().setSoilTickets( rs.getInt(idx++) );
					
					// The stop number. Can be overwritten by the stop number of the invoice header
					ih.getRouteStop().setStopNumber( rs.getInt(idx++) );
				} else {
					// With no route stop, skip its instructions, soil tickets and stop number
					// columns so idx stays aligned with the select list; the else branches below
					// do the same for their optional columns.
					idx++;
					idx++;
					idx++;
				}
				
				ih.setRouteControl( new RouteControl( -1L ) );

				// Possibly null
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					ih.getRouteControl().setID( id );
					ih.getRouteControl().setDrivingDate( rs.getDate( idx++ ) );
				} else {
					idx++;
				}
				
				// Route
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					route = new Route( id );
					route.setRouteNumber( rs.getInt(idx++) );
				} else {
					// route and stop are reset on every row so a value from the previous row never
					// carries over.
					route = null;
					idx++;
				}
				
				// Stop
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					stop = new Stop( id );
					stop.setStopNumber( rs.getInt(idx++) );
 				} else {
 					stop = null;
 					idx++;
 				}
				
				ih.setStop( stop );

				
				if( ih.getRouteStop() != null ) {
					ih.getRouteStop().setRoute( route );

					// Stop number is from the invoiceheader. If null, then from the routestop
					if( stop != null ) {
						ih.getRouteStop().setStopNumber( stop.getStopNumber() );
					}
				}
				if( ih.getRouteControl() != null ) {
					ih.getRouteControl().setRoute( route );
				}
					
				ih.setInvoiceBusinessUnit( new BusinessUnit( rs.getLong(idx++) ) );
				ih.getInvoiceBusinessUnit().setCode( rs.getString(idx++) );
				ih.getInvoiceBusinessUnit().setDescription( rs.getString(idx++) );
				
				ih.getInvoiceBusinessUnit().setPlant( new Plant( rs.getLong(idx++) ) );
				ih.getInvoiceBusinessUnit().getPlant().setCode( rs.getString(idx++) );
				ih.getInvoiceBusinessUnit().getPlant().setName( rs.getString(idx++) );
				ih.getInvoiceBusinessUnit().getPlant().setPhoneNo( rs.getString(idx++) );

				ih.getInvoiceBusinessUnit().getPlant().setAddress( new Address( rs.getLong(idx++) ) );

				// Loads the plant address from its id; this runs once per row, so each invoice
				// costs one extra lookup.
				genericLoadInfo( ih.getInvoiceBusinessUnit().getPlant().getAddress() );
				
				ih.setStatus( new Status( rs.getLong(idx++) ) );
				ih.getStatus().setStatusType( rs.getString(idx++) );
				ih.getStatus().setCode( rs.getString(idx++) );
				
				ih.setCurrency( new Currency( rs.getLong(idx++) ) );
				ih.getCurrency().setCode( rs.getString(idx++) );
				ih.getCurrency().setDescription( rs.getString(idx++) );
				ih.getCurrency().setDecimals( rs.getInt(idx++) );

				ih.getCurrency().setInvoiceAmountDecimals( rs.getInt(idx++) );

				// Holds the largest percentage among this invoice's type 18 lines; a null result
				// is read as 0.
				ih.setDummyDouble( rs.getDouble(idx++) ); // Max percentage of the type 18 lines of the invoice
				
				// The select returns 0 when the delivery customer has no invoice copies value.
				ih.getCustomer().setInvoiceCopies( rs.getInt(idx++) );
				
				ih.getCustomer().setChain( new Chain() );
				ih.getCustomer().getChain().setCode( rs.getString(idx++) );
				
				ih.getDebtor().setInvoiceLayout( new FormLayout() );
				ih.getDebtor().getInvoiceLayout().setCode( rs.getString(idx++) );
				
				data.add( ih );
		    }		    
		} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}

	/**
	 * Get invoicelines for Unitex printing
	 * 
     * @param invoiceHeaderID long
	 * @param invoiceLineType int - the type of invoiceline
     * @param languageID long - the language used for size description
     * @return ArrayList
	 * @throws ServerArchipelException
	 */
    @Override
	public ArrayList getInvoiceLinesForUnitexPrinting( long invoiceHeaderID, int invoiceLineType , long languageID ) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select ilp.invoiceline_id, il.invoiceline_id, \n" +
	        	"        il.linenumber, il.invoicelinesubtype, \n" +
	        	"        il.code, il.description, \n" +
	        	"        il.price, il.amount, il.extend, \n" +
	        	"        il.adjustmentbilledqty, il.adjustedamount, il.adjustedprice, \n" +
	        	"        il.adjustmentreason_id, rc.code, \n" +
	        	"        il.invoicelinetype_id, ilt.type, \n" +
	        	"        ilp.deliveredqty, ilp.inventoryqty, ilp.minimumquantity, ilp.minimumpercentage, ilp.invoiceqtycolumn, \n" +
	        	"        ilp.billingmethod, ilp.deliveryschemecode, \n" +
	        	"        ilp.weareremployment_link_id, ilp.wearernumber, ilp.wearername, ilp.wearerlocker, ilp.wearerbank, \n" +
	        	"        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription \n" +
	        	"        , il.billedqty \n" +
	        	" from invoiceline il \n" +
	        	"         left outer join invoicelineproduct ilp on \n" +
	        	"              il.invoiceline_id = ilp.invoiceline_id \n" +
	        	"         left outer join invoicelinevarious ilv on \n" +
	        	"              il.invoiceline_id = ilv.invoiceline_id \n" +
	        	"         left outer join reasoncode rc on \n" +
	        	"              il.adjustmentreason_id = rc.reasoncode_id \n" +
	        	"      , invoicelinetype ilt \n" +
	        	" where il.invoiceheader_id = ? \n" +
	        	"       and il.invoicelinetype_id = ilt.invoicelinetype_id \n ";

			// A negative type excludes that type, a positive one selects only that type
			if( invoiceLineType < 0 ) {
				sqlStatement += " and ilt.type <> " + ( -1 * invoiceLineType ) + " \n ";
			}

			if( invoiceLineType > 0 ) {
				sqlStatement += " and ilt.type = " + invoiceLineType + " \n ";
			}

			// Type 16 lines with a negative various percentage are always left out. The ordering
			// puts wearer product lines first, then other product lines, then the rest, then types
			// 16, 18 and 17, each group sorted by wearer number and code.
			sqlStatement += "  and not (ilt.type = " + 16 + " \n " +
				"           and ilv.invoiceline_id is not null \n " +
				"           and ilv.percentage < 0) \n " +
                " order by " +
                		" (case when ilp.WearerEmployment_Link_ID is not null and ilp.Product_Link_ID is not null then 1 \n" +
                		"       when ilp.WearerEmployment_Link_ID is null and ilp.Product_Link_ID is not null then 2 \n" +
                		"       when ilt.type = " + 16 + " then 4 \n" +
                		"       when ilt.type = " + 18 + " then 5 \n" +
                		"       when ilt.type = " + 17 + " then 6 \n" +
                		"       else 3 end), \n" +
                		"    ilp.wearernumber,\n" +
                		"    il.code ";
			
			stmt = con.prepareStatement( sqlStatement );
			
			int idx = 1;
			InvoiceLine il = null;
			InvoiceLineProduct ilp = null;
			Language language = new Language( languageID );

			long id = -1;
			data = new ArrayList();

			stmt.setLong( idx++, invoiceHeaderID );

		    rs = stmt.executeQuery();
		    while ( rs.next() ) {

				idx = 1;
				il = null;
				ilp = null;
				
				id = rs.getLong( idx++ );
				// The first column is the product line id, which is null when the line has no
				// product row; it then becomes a various line built from the second column.
				if( !rs.wasNull() ) {
					// This is an InvoiceLineProduct
					il = new InvoiceLineProduct( id );
					ilp = (InvoiceLineProduct)il;
					// Skip the second id column, which duplicates the product line id.
					idx++;
				} else {
					// This is an InvoiceLineVarious
					il = new InvoiceLineVarious( rs.getLong( idx++ ) );
					ilp = null;
				}  
				il.setLineNumber( rs.getInt( idx++ ) );
				
				il.setInvoiceLineSubType( rs.getLong( idx++ ) );
				
				il.setCode( rs.getString( idx++ ) );
				il.setDescription( rs.getString( idx++ ) );
				
				il.setPrice( rs.getDouble( idx++ ) );
				il.setAmount( rs.getDouble( idx++ ) );
				// Only the exact value "Y" sets extend; null or anything else gives false.
				il.setExtend( "Y".equals( rs.getString( idx++ ) ) );
				
				il.setAdjustmentBilledQty( rs.getDouble( idx++ ) );
				il.setAdjustmentAmount( rs.getDouble( idx++ ) );
				il.setAdjustmentPrice( rs.getDouble( idx++ ) );

				id = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					il.setAdjustmentReason( new ReasonCode( id ) );
					il.getAdjustmentReason().setCode( rs.getString( idx++ ) );
				} else {
					il.setAdjustmentReason( null );
					// Skip the reason code column so the index stays aligned.
					idx++;
				}
				
				il.setInvoiceLineType( new InvoiceLineType( rs.getLong( idx++ ) ) );
				il.getInvoiceLineType().setType( rs.getInt( idx++ ) );
				
				if( ilp != null ) {
					ilp.setDeliveredQty( rs.getDouble( idx++ ) );
					ilp.setInventoryQty( rs.getDouble( idx++ ) );
					ilp.setMinQuantity( rs.getLong( idx++ ) );
					ilp.setMinPercentage( rs.getDouble( idx++ ) );
					ilp.setInvoiceQtyColumn( rs.getLong( idx++ ) );
				} else {
					// Various lines skip the five product quantity columns; every skip count must
					// match the columns the product branch reads.
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}
				
				if( ilp != null ) {
					ilp.setBillingMethod( rs.getInt( idx++ ) );
					ilp.setDeliverySchemeCode( rs.getString( idx++ ) );
				} else {
					idx++;
					idx++;
				}

				if( ilp != null ) {
					id = rs.getLong( idx++ );
					if( !rs.wasNull() ) {
						ilp.setWearerEmployment( new WearerEmployment( id ) );
						ilp.getWearerEmployment().setWearer( new Wearer() );
						ilp.getWearerEmployment().getWearer().setWearerNumber( rs.getLong( idx++ ) );
						ilp.getWearerEmployment().getWearer().setFullName( rs.getString( idx++ ) );
						ilp.getWearerEmployment().setLocker( new Locker() );
						ilp.getWearerEmployment().getLocker().setLocker( rs.getString( idx++ ) );
						ilp.getWearerEmployment().getLocker().setBank( rs.getString( idx++ ) );
					} else {
						// A product line without a wearer skips number, name, locker and bank; a
						// various line also skips the employment id, making five.
						idx++;
						idx++;
						idx++;
						idx++;
					}
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}

				if( ilp != null ) {
					// Product lines always get a size definition; its id stays unset when the link
					// is null and its code becomes "" instead of null.
					ilp.setSizeDefinition( new SizeDefinition() );

					id = rs.getLong(idx++);
					if( !rs.wasNull() ) {
						ilp.getSizeDefinition().setID(id);
					}

					String hlp = rs.getString(idx++);
					ilp.getSizeDefinition().setCode( hlp == null ? "" : hlp );

					hlp = rs.getString(idx++);
					// The size description is stored under the requested language, even when it is
					// null.
					ilp.getSizeDefinition().addDescription(
									new DescriptionObject(
											'X',
											language,
											hlp));

				} else {
					idx++;
					idx++;
					idx++;
				}

				// Billed quantity is the last column and is read for every line type.
				il.setBilledQty( rs.getDouble( idx++ ) );
				
				data.add( il );
		    }		    
		} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}

}
