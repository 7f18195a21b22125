package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Data access for products. Every method takes its connection from the current Transaction, so it
 * runs inside the caller's transaction and never commits.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private IPDSizeDefinition pdSizeDefinition;

	/**
	 * receivedOrUsed: 1 reads the receive-in-stock history of the lot,
	 * 2 reads the packs in which the lot was used.
	 */
	@Override
	public ArrayList getCollectionForProductLotNumberDetails(long businessUnitID,
			long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed)
			throws ServerArchipelException{
		ArrayList list = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtSupplier1 = null;
		PreparedStatement stmtSupplier2 = null;
		ResultSet rs = null;
		ResultSet rsSupplier = null;
		DTOProductLotNumberDetails dto;
		String sqlStatement = null;
		String sqlStatementSupplier1 = null;
		String sqlStatementSupplier2 = null;
		
	// Only the values 1 and 2 of receivedOrUsed build a statement. Each branch below must keep its
	// binds and column reads in step with its own SQL.
	if(receivedOrUsed == 1){
     sqlStatement =	"select rsh.receivedate,\n"+        
"       rsh.quantity,\n"+       
"       stk.code,\n"+      
"       stk.name,\n"+     
"       rsh.rowcode,\n"+      
"       rsh.locationcode,\n"+     
"       ssu.username,\n"+       
"       rsh.timestamp,\n"+      
"       rsh.purchaseordernumber,\n"+ 
"       rsh.customer_link_id,\n"+          
"       rsh.customerowned,\n"+
"       rsh.stockroom_id\n"+  
"       from receiveinstockhistory rsh,\n"+  
"       stockroom stk, systemuser ssu\n"+  
"       where rsh.processbusinessunit_id = ?\n"+  
"       and rsh.product_link_id = ?\n"+  
"       and rsh.sizedefinition_link_id = ?\n"+
"       and upper(rsh.lotnumber) = upper(?)\n"+  
"       and rsh.stockroom_id = stk.stockroom_id\n"+  
"       and rsh.systemuser_id = ssu.systemuser_id\n"+  
"       order by rsh.receivedate desc";
		
	}	else if(receivedOrUsed == 2){
		sqlStatement =	"select vuorp.assembletimestamp,\n"+                         
        "       c.customernumber,\n"+  
        "       c.name,\n"+  
        "       vuorp.primaryid,\n"+  
        "       vuorp.chargenumber,\n"+  
        "       upc.remark,\n"+
        "       upc.packsequence,\n"+  
        "       uop.deliverytimestamp,\n"+  
        "       s.code,\n"+  
        "" +getCFsDescriptionSubSelect("vuorp.status_id", "status", "?")+", "+
        "       e.employeenumber,\n"+  
        "       e.name,\n"+  
        "       ste.code,\n"+  
        "       ste.description,\n"+  
        "       p.code,\n"+  
        ""+getCFsDescriptionSubSelect("vuorp.product_id","product", "?")+", "+  
        "       upc.qtynonunique,\n"+  
        "       pkn.notenumber\n"+  
        "  from uniqueorpackcontents upc,\n"+  
        "       v_uniqueorpack       vuorp left outer join customer c on vuorp.customer_id = c.customer_id\n"+
        "                                  left outer join sterilizer ste on vuorp.sterilizer_id = ste.sterilizer_id\n"+   
        "                                  left outer join packingnote pkn on vuorp.packingnote_id = pkn.packingnote_id,\n"+
        "       employee             e,\n"+  
        "       uniqueorpack         uop,\n"+  
        "       status               s,\n"+  
        "       product              p\n"+  
        " where vuorp.uniqueitem_id = uop.uniqueitem_id\n"+  
        "   and vuorp.uniqueitem_id = upc.uniqueitem_id\n"+  
        "   and vuorp.assembleemployee_id = e.employee_id\n"+  
        "   and vuorp.status_id = s.status_id\n"+  
        "   and vuorp.product_id = p.product_id\n"+  
        "   and upc.product_id = ?\n"+  
        "   and upc.sizedefinition_id = ?\n"+ 
        "   and upper(upc.lotnumber) = upper(?)\n"+  
        " order by vuorp.assembletimestamp desc\n"; 
		
	}
	
	sqlStatementSupplier1 =	"select SPL.SUPPLIERNUMBER, SPL.NAME\n"+      
	                        "  from SUPPLIER SPL, PURCHASEORDERHEADER POH\n"+ 
	                        " where SPL.SUPPLIER_ID = POH.SUPPLIER_ID\n"+   
	                        "   and POH.BUSINESSUNIT_ID = ?\n"+   
	                        "   and POH.PURCHASEORDERNUMBER = ?";
	
	sqlStatementSupplier2 =	"select SPL.SUPPLIERNUMBER, SPL.NAME\n"+     
	                        "  from SUPPLIER SPL, STOCKDEFINITIONPERITEM STKI\n"+
	                        " where STKI.STOCKROOM_ID = ?\n"+    
	                        "   and STKI.PRODUCT_ID = ?\n"+  
	                        "   and STKI.SIZEDEFINITION_ID = ?\n"+   
	                        "   and STKI.CUSTOMER_ID = ?\n"+    
	                        "   and UPPER(STKI.CUSTOMEROWNED) = UPPER(?)";


		try {
			stmt = con.prepareStatement(sqlStatement);
			stmtSupplier1 = con.prepareStatement(sqlStatementSupplier1);
			stmtSupplier2 = con.prepareStatement(sqlStatementSupplier2);
			
			int index = 1;
			if(receivedOrUsed == 1){
				stmt.setLong(index++, businessUnitID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				stmt.setString(index++, lotNumber);
			}else if(receivedOrUsed == 2){
				// Two language IDs come first because the two description sub-selects in the
				// select list come before the where clause placeholders. Product, size and lot
				// follow in where clause order.
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				stmt.setString(index++, lotNumber);
			}
			// The fetch loop keeps the order of the SQL, so the newest receipt or assembly comes
			// first.
			rs = stmt.executeQuery();
			while (rs.next()) {
				dto = new DTOProductLotNumberDetails();
				if(receivedOrUsed == 1){
					dto.setDate(rs.getDate(1));
					dto.setQuantity(rs.getInt(2));
					dto.setStockRoomCode(rs.getString(3));
					dto.setStockRoomName(rs.getString(4));
					dto.setRowCode(rs.getString(5));
					dto.setLocationCode(rs.getString(6));
					dto.setUsername(rs.getString(7));
					dto.setTimestamp(rs.getTimestamp(8));
					
					// supplier comes from the purchase order if there is one, else from the stock definition
					int poNumber = rs.getInt(9);
					// A null purchase order number means the receipt had no purchase order. The
					// supplier is then looked up through the stock definition of the stockroom,
					// customer and ownership flag instead.
					if(!rs.wasNull()){
						stmtSupplier1.setLong(1, businessUnitID);
						stmtSupplier1.setInt(2, poNumber);
						// Each history row runs one supplier query. The result set from the
						// previous row is closed before it is replaced, so only one is open at a
						// time.
						DbUtils.close(rsSupplier);
						rsSupplier = stmtSupplier1.executeQuery();
					}else{
						// The column numbers follow the select list: 12 is stockroom_id, 10 is
						// customer_link_id and 11 is customerowned.
						long stockRoomID = rs.getLong(12);
						long customerID = rs.getLong(10);
					    String custOwned = rs.getString(11);
					    stmtSupplier2.setLong(1, stockRoomID);
						stmtSupplier2.setLong(2, productID);
						stmtSupplier2.setLong(3, sizeDefinitionID);
						stmtSupplier2.setLong(4, customerID);
						stmtSupplier2.setString(5, custOwned);
						
						DbUtils.close(rsSupplier);
						rsSupplier = stmtSupplier2.executeQuery();
						
					}
					// When no supplier row matches, the supplier number and name are left unset on
					// the DTO.
					if(rsSupplier.next()){
						dto.setSupplierNumber(rsSupplier.getInt(1));
						dto.setSupplierName(rsSupplier.getString(2));
					}
				}else if(receivedOrUsed == 2){
					dto.setTimestamp(rs.getTimestamp(1));
					
					int custNo = rs.getInt(2);
					// The customer comes from a left outer join, so it can be null. A missing
					// customer number is stored as -1, because getInt would otherwise return 0.
					if(rs.wasNull()){
						dto.setCustomerNumber(-1);
					}else{
						dto.setCustomerNumber(custNo);
					}
					String custName = rs.getString(3);
					// A null name is stored as null explicitly, so it is not confused with an
					// empty string.
					if(rs.wasNull()){
						dto.setCustomerName(null);
					}else{
						dto.setCustomerName(custName);
					}
					dto.setPrimaryID(rs.getString(4));
					dto.setChargeNumber(rs.getString(5));
					dto.setRemark(rs.getString(6));
					dto.setPackSequence(rs.getInt(7));
					dto.setDeliveryTimestamp(rs.getTimestamp(8));
					dto.setStatusCode(rs.getString(9));
					dto.setStatusDescription(rs.getString(10));
					dto.setEmployeeNumber(rs.getInt(11));
					dto.setEmployeeName(rs.getString(12));
					dto.setSterilizerCode(rs.getString(13));
					dto.setSterilizerDescription(rs.getString(14));
					dto.setProductCode(rs.getString(15));
					dto.setProductDescription(rs.getString(16));
					dto.setQuantity(rs.getInt(17));
					// Packing note is also an outer join. getLong returns 0 when there is no note.
					dto.setNoteNumber(rs.getLong(18));
				}
				
				list.add(dto);

			}
			// On success the full list is returned. In the catch block the rows read before the
			// failure are returned after the exception has been handled.
			return list;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

			return list;
		} finally {
			// All three statements and both result sets are closed here. This happens whether the
			// loop finished, threw, or never ran the supplier queries.
			DbUtils.close(rs, stmt);
			DbUtils.close(rsSupplier);
			DbUtils.close(stmtSupplier1);
			DbUtils.close(stmtSupplier2);
		}
	}
	
	@Override
	public ArrayList<Product> getResidentialItemsForWeb(
			long customerID, long languageID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> al = null;
		Product product = null;
		// The same date is bound to all three date placeholders, so every comparison uses one
		// moment. The outer filter drops rows whose DATEINACTIVE equals today. The exists check
		// uses between, which keeps that boundary day.
		Date today = new Date(System.currentTimeMillis());
		// The star size ID is read once before the query. It is compared with each row's size
		// definition to tell special sizes from normal ones.
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		try {

			String sqlStatement = "select distinct P.PRODUCT_ID,\n"
					+ "                P.CODE,\n"
					+ "                (select DESCRIPTION\n"
					+ "                   from PRODUCT_DESC\n"
					+ "                  where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID\n"
					+ "                    and PRODUCT_DESC.LANGUAGE_ID = ?) DESCR,\n"
					+ "                P.WASHINGPROCESS_ID,\n"
					+ "                P.COLOR_ID,\n"
					+ "                PLPC.SIZEDEFINITION_ID,\n"
					+ "                (select WSD.DESCRIPTION\n"
					+ "                   from WASHINGPROCESS_DESC WSD\n"
					+ "                  where WSD.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID\n"
					+ "                    and WSD.LANGUAGE_ID = ?),\n"
					+ "                (select WS.CODE\n"
					+ "                   from WASHINGPROCESS WS\n"
					+ "                  where WS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID)\n"
					+ "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
					+ " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
					+ "\t\tand PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "   and PLPC.CUSTOMER_ID = ?\n"
					+ "   and P.TYPEOFMERCHANDISE = ?\n"
					+ "   and PLPC.DATEACTIVE <= ?\n"
					+ "   and PLPC.DATEINACTIVE > ?\n"
					+ "   and (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
					+ "       or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC1\n"
					+ "                     where PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
					+ "                       and PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
					+ "                       and ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
					+ "                       and PLPC1.CLIENTFILTERSTANDARD = ?))\n";
			// Rows are sorted by the DESCR alias of the description sub-select, not by a table
			// column.
			sqlStatement += " order by descr\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The binds follow the placeholder order: two language IDs for the sub-selects, then
			// the customer, then merchandise type 5, then the date window. After that come 2,
			// compared with CLIENTFILTERASSIGNPRODUCT, the date for the exists check, and 1 for
			// CLIENTFILTERSTANDARD.
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, 5);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setInt(idx++, 2);
			stmt.setDate(idx++, today);
			stmt.setInt(idx++, 1);
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint for the list. The list still grows with each
			// row added.
			al = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));

				String description = rs.getString(3);
				// When the product has no description in the requested language, the description
				// is taken from the session's current language and locale instead.
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription(
							"product", product.getID(), getSession()
									.getCurrentLanguage().getID(), getSession()
									.getLocale());
				product.addDescription(new DescriptionObject('X', null, description));

				product.setWashingProcess(new WashingProcess(rs.getLong(4)));
				product.setColor(new Color(rs.getLong(5)));

				long sizeID = rs.getLong(6);
				// A row with the star size marks the product as special size and sets no size
				// type. Any other ID becomes the size type.
				if (sizeID == sizeStarID) {
					product.setSpecialSize(true);
				} else {
					product.setSizeType(new SizeType(sizeID));
				}

				// The washing process description can be null when no text exists for the
				// language. It is added as it stands.
				product.getWashingProcess().addDescription(
						new DescriptionObject('X', null, rs.getString(7)));
				product.getWashingProcess().setCode(rs.getString(8));
				al.add(product);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Unlike the lot details method, an error here returns null rather than a partial
			// list, so callers must check for null.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getDBColumnNameByIndex(int index) {

		// Maps a column index from the caller to an SQL expression to sort or filter on. The index
		// numbers must stay in step with the columns that calling code uses. Description columns
		// return a correlated sub-select in the session's current language. That language ID is
		// written into the SQL text as a number rather than bound.
		switch (index){
			case 0:
				return "PRODUCT.CODE";
	    	case 1:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
	   		case 2:
				return "PRODUCTGROUP.CODE";
	   		case 3:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID()));
	   		case 4:
				return  "PRODUCT.PACKINGSEQUENCE";
	   		case 5:
				return  "PRODUCT.PACK";
	   		case 6:
				return  "PRODUCT.ACTIVE";
	   		case 7:
				return  "PRODUCT.PACKINGAMOUNT";
	   		case 8:
				return  "PRODUCT.GARMENTSET";
	   		case 9:
				return  "PRODUCT.MODEL";
	   		case 10:
				return  "PRODUCT.OCCUPANCYRELATED";
	   		case 11:
				return  "PRODUCT.SPECIALSIZE";
			case 12:
				return "PRODUCT.VOLUMEUNITS";
			case 13:
				return "PRODUCT.THEORETICALWEIGHT";	
			case 14:
				return "PRODUCT.LEGACYPRODUCTCODE";	
			case 15:
				return "PRODUCT.SYSTEMUSER_ID";
			case 16:
				return "PRODUCT.TIMESTAMP";
			case 17:
				return "FABRIC.CODE";
			case 18:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 19:
				return "COLOR.CODE";
			case 20:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 21:
				return "SUPPLIER.SUPPLIERNUMBER";
			case 22:
				return "SUPPLIER.NAME";
			case 23:
				return "SIZETYPE.CODE";
			case 24:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 25:
				return "WASHINGPROCESS.CODE";
			case 26:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 27:
				return "WEIGHINGCATEGORY.CODE";
			case 28:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 29:
				// The alias a refers to the parent product join in the query that uses this
				// mapping.
				return "a.CODE";
			case 30:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 31:
				return "REGISTRATIONUNIT.CODE";
			case 32:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 33:
				return  PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 34:
				return  "PRODUCT.SHORTDESCRIPTION";

			case 35:
				return  "PRODUCT.TYPEOFMERCHANDISE";
			case 36:
				return  "PRODUCT.MAXWASHES";
			case 37:
				return  "PRODUCT.PUTUPTYPE";
			case 38:
				return  "PRODUCT.SOILCOUNTMETHOD";
			case 39:
				return  "PRODUCT.RECORDPASSIVESTOCK";
			case 40:
				return  "PRODUCT.EXCHANGEMETHOD";
			case 41:
				return  "PRODUCT.UNIQUEPOOLITEM";
			case 42:
				return  "FINISHINGCODE.FINISHINGCODE";
			case 43:
				return  "TAXGROUP.CODE";
			case 44:
				return  "TAXGROUP.DESCRIPTION";
			case 45:
				return  "PRODUCTRANKING.RANKING";
			case 46:
				return "PRODUCT.SQUAREMETERS";
			case 47:
				return "PRODUCT.FULFILLMENTGROUP";
			case 48:
				return "PRODUCT.EANNUMBER";
			case 49:
				return "PRODUCT.STOREACTIVESTOCKLOCATION";
			case 50:
				return "MISPRODUCT.CODE";
			case 51:
				return "pdm.STORAGELINE";
			case 52:
				return "pdm.OVERFLOWLINE";
			case 53:
				return "pdm.OVERFLOWLINE2";
			case 54:
				return "pdm.CLEANLINE";
			case 55:
				return "pdm.AMBERWEIGHT";
			case 56:
				return "pdm.REDWEIGHT";
			case 57:
				return "pdm.OVERWEIGHT";
			case 58:
				return "pdm.DRYPROGRAM";
			case 59:
				return "PRODUCT.MAXCARTQTY";
			case 60:
				return "PRODUCT.OPTIMAFACTOR";
			case 61:
				return "provgr.PROVISIONGROUP_ID";	
			case 62:
				return "S.CODE";
			case 63:
				return "S.NAME";
			case 64:
				return "PRODUCT.FIXEDSTOCKROOM";
			case 65:
				return "PRODUCT.PACKINGGROUP";
			case 66:
				return "PRODUCT.PACKINGPRODUCTTYPE";
			case 67:
				return "PRODUCT.MINAPPROVALQTY";
			case 68:
				return "PRODUCT.TOTALPACKWEIGHT";
			case 69:
				return "PRODUCT.PACKVOLUMEUNITS";
			case 70:
				// A value of 1 shows as Y. Every other value, null included, shows as N.
				return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" + 
						"         when 1 then\r\n" + 
						"          'Y'\r\n" + 
						"         else\r\n" + 
						"          'N'\r\n" + 
						"       END)";
			case 71:
				return "PRODUCT.CUSTOMGARMENTCHARGE";
			case 72:
				return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
			// Indexes 72 to 79 have no mapping and fall through to the empty string.
			case 80:
				return "PRODUCT.UHFTAGGED";
		}
		// Any index without a case, negative ones included, returns an empty string instead of
		// throwing.
		return("");
	}
}
