package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.springframework.stereotype.Repository;

// Persistence delegate for products: lookups, queries and the product conversion procedure.
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
	
	/**
	 * Fills the product's info slots from PRODUCTINFO. Each row goes to the slot chosen by its
	 * document type. A later row with the same type replaces an earlier one. Types outside 0 to 6
	 * are read but never attached. Errors are passed to the handler and not rethrown.
	 */
	public void loadProductInfo(Connection conn, PersistentObject obj)throws Exception{
	
		Product p = (Product) obj;
		ResultSet rs	= null;
		PreparedStatement stmt = null;
		ProductInfo pi = null;

    	try {

    		stmt = conn.prepareStatement("select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " 
    									 + " from PRODUCTINFO where PRODUCT_ID = ?");

    		stmt.setLong(1, p.getID());
    		
    		rs = stmt.executeQuery();
    		
    		while (rs.next()) {
    			
    			// A new ProductInfo is built per row so that slots never share one instance.
    			pi = new ProductInfo(p.getID());
    			
    			int docType = rs.getInt(2);
    			
    			pi.setFileName(rs.getString(3));
    			
    			pi.setSystemUserID(rs.getLong(4));
    			
    			pi.setTimestamp(rs.getTimestamp(5));
    			
    			// the document type decides which info slot of the product is filled
    			switch (docType){
    			
    			case 0:
    				pi.setDocumentType(docType);
    				p.setProductInfo(pi);
    				break;

    			case 1:
    				pi.setDocumentType(docType);
    				p.setProdInfoTechnicalSketches(pi);
    				break;
    				
    			case 2:
    				pi.setDocumentType(docType);
    				p.setProdInfoCertificates(pi);
    				break;

    			case 3:
    				pi.setDocumentType(docType);
    				p.setProdInfoProductDataSheetIntern(pi);
    				break;
    				
    			case 4:
    				pi.setDocumentType(docType);
    				p.setProdInfoProductDataSheetExtern(pi);
    				break;
    				
    			case 5:
    				pi.setDocumentType(docType);
    				p.setProdInfoInternalMeasurementTable(pi);
    				break;
    				
    			case 6:
    				pi.setDocumentType(docType);
    				p.setProdInfoMiscellaneous(pi);
    				break;

    			}
    			
    		}
			
    	} catch (Exception e2) {
			ExceptionHandlerServer.handle(e2);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}


	@Override
	public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT LACP.PRODUCT_ID,LACP.SIZEDEFINITION_ID,LACP.Finishingmethod_Id "
					+ " FROM LACUSTOMERPRODUCT LACP WHERE LACP.LACUSTOMERPRODUCT_ID = ?";
		LAProductDTO product = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, laCustomerProductID);
			rs = stmt.executeQuery();
			// Returns null when no row matches. Only the first matching row is used.
			if(!rs.next()) {
				return null;
			} else {
				product = new LAProductDTO();
				product.setProductID(rs.getLong(1));
				// getLong yields 0 for a NULL size definition or finishing method.
				product.setSizeDefinitionID(rs.getLong(2));
				product.setFinishingMethodID(rs.getLong(3));
			}
		} catch (Exception e) {
			// On an error the caller also gets null, so it cannot tell a failure apart from a
			// missing row.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			
			DbUtils.close(rs, stmt);
			
		}
		return product;
	}


	@Override
	public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date,
			ArrayList<Long> productIDs) throws ServerArchipelException {
			
		PreparedStatement 			stmt 				= null;
		ResultSet					rs					= null;
		int                         i                   = 1;
		
		ArrayList<Product>          al                  = new ArrayList<Product>();
		
			try {
				
				Connection con = Transaction.getConnection();
				
				String sqlStatement 
				= new StringBuilder("select distinct plpc.product_id, p.code, \n ")
						.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?")))
			    .append(" from product                    p, ")
			    .append("    productlistpercustomer       plpc ")
			    .append(" where p.product_id = plpc.product_id ")
			    .append("   and p.active = 'Y' ")
			    .append("   and p.typeofmerchandise in (").append(1).append(", ")
			                                             .append(2).append(", ")
			                                             .append(3).append(") ")
			    .append("   and plpc.dateactive <= ? ")
			    .append("   and plpc.dateinactive >= ? ")
			    .append("   and plpc.customer_id = ?").toString();
				
				// The NOT IN clause is added only for a non-empty list, because "not in ( )" with
				// no values is invalid SQL. With three ids, three placeholders are appended and
				// bound at indexes 5 to 7.
				if(productIDs.size() > 0) {
					
					sqlStatement = new StringBuilder(sqlStatement)
									.append("\t\tand plpc.product_id not in ( ") 
									.append(getParams(productIDs.size())).append(" )").toString();
				}
				
	            stmt = con.prepareStatement(sqlStatement);
	           
	            // The bind order follows the placeholder order in the SQL. The language comes
	            // first because the description subselect sits in the SELECT list. The date is
	            // bound twice for dateactive and dateinactive, then the customer. The excluded
	            // product ids follow from index 5 onward.
	            stmt.setLong(i++, languageId);
	            stmt.setDate(i++, date);
	            stmt.setDate(i++, date);
	            stmt.setLong(i++, customerId);
	            
	            if(productIDs != null) {
	            	productIDs.isEmpty();
	            }
	            
	            // The loop binds one placeholder per id, in list order, matching the parameters
	            // appended above.
	            for (Long l : productIDs) {
					
	            	stmt.setLong(i++, l);
	            }
	            
	            rs = stmt.executeQuery();
	            
	            while(rs.next()) {
	            	
	            	// DISTINCT keeps one row per product even when several customer list rows
	            	// match.
	            	Product p = new Product(rs.getLong(1));
	            	
	            	p.setCode(rs.getString(2));
	            	
	            	// Each product gets a single description, in the requested language only.
	            	ArrayList descrProd = new ArrayList(1);
					
					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(languageId));
					descObjProd.setDescription(rs.getString(3));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(3));
	            	
	            	al.add(p);
	            }
	                        
			} catch(Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}
		
			return al;
		
	}
	

		@Override
		public boolean isAlternativeSizeReservation(long productID) throws ServerArchipelException {
			
			// The constant condition gives the selection criteria an existing WHERE clause to add
			// conditions to.
			String sqlStatement = "SELECT PRODUCT.ALTERNATIVESIZERESERVATION FROM PRODUCT WHERE 0 = 0 ";
			
			SelectionCriteria sc = new SelectionCriteria();
			
			sc.addCondition("PRODUCT.PRODUCT_ID", 1, productID, 9);
			
			String s = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
			
			// Only the exact value "Y" counts as true. NULL or any other value means false.
			return "Y".equals(s);
		}
		
		
		private boolean hasFlexFields() {
			boolean hasFlexFields = false;
			try {
				// Any failure while asking for the module is treated as the module being absent.
				hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
			} catch (Exception ex) {
				hasFlexFields = false;
			}
			return hasFlexFields;
		}
		
		
		@Override
		public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID)
				throws ServerArchipelException {
			
			PreparedStatement stmt = null;
			ResultSet rs = null;

			List<Product> al = new ArrayList<Product>();

			int idx = 1;

			try {

				Connection con = Transaction.getConnection();

				// The description subselect holds the first placeholder, so the language must be
				// bound before the merchandise type and the id.
				String sqlStatement = new StringBuilder("SELECT P.PRODUCT_ID,\n")
				.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?"))).append("  FROM PRODUCT P\n")
				.append(" WHERE P.TYPEOFMERCHANDISE <> ?\n")
				.append("   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n")
				.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n")
				.append("         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n")
				.append("         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n")
				.append("           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n")
				.append("         AND ASP.AGGSUPPLIERPRODUCT_ID = ?) ")
				.toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				// Products whose type of merchandise equals 5 are excluded.
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, aggSupplierProductID);


				rs = stmt.executeQuery();

				while (rs.next()) {

					Product p = new Product(rs.getLong(1));
					
					// loadInfo runs once for each returned product, adding work per row.
					loadInfo(p);

					ArrayList descrProd = new ArrayList(1);

					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(2));
					al.add(p);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;
		}

		@Override
		public int getPackingSequenceForDeliveryVariations(long	productID) throws ServerArchipelException {
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// -999 marks an unset packing sequence. It is returned when the plant has no settings
			// row, when the value is NULL, or when an error occurs.
			int packingSequence = -999;

			try {
				
				String sql 											= "SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = ? AND PPS.PLANT_ID = ?";
				
				stmt 													= con.prepareStatement(sql);
				
				stmt.setLong(1,								productID);
				// The plant comes from the session's current business unit, so the result depends
				// on who is calling.
				stmt.setLong(2,								getSession().getCurrentBusinessUnit().getPlant().getID());

				rs 													= stmt.executeQuery();
				
								
				if (rs.next()) {
					
					packingSequence								= rs.getInt(1);
					
					// a NULL packing sequence counts as not set
					if (rs.wasNull()){
						
						packingSequence 						= -999;
					}
				}

			} catch (Exception e2) {
				
				ExceptionHandlerServer.handle(e2);

			} finally {
				
				DbUtils.close(rs, stmt);
				
			}
			
			return packingSequence;
		}

		
		@Override
		public String convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID,
			long plantID, boolean includePriceLists, boolean testRun, 
			long	abslogProcessJobPartID) throws ServerArchipelException {

			Connection conn = Transaction.getConnection();
			CallableStatement stmt = null;
			StringBuilder sb = new StringBuilder("");
			int i = 1;

			try {

				// The placeholder order must match the procedure signature: from product, from
				// size, into product, into size, plant, price-list flag, test flag, language, user
				// profile, job part, then the two OUT values.
				stmt = conn.prepareCall("{call productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
				
				stmt.setLong(i++,	fromProductID);
				
				// A value of -1 means no size and is sent as SQL NULL rather than as the number
				// -1. The same rule applies to intoSizeID and plantID.
				if (fromSizeID == -1){
					stmt.setNull(i++, Types.NUMERIC);
				} else {
					stmt.setLong(i++, fromSizeID);
				}
				
				stmt.setLong(i++, intoProductID);
				
				if (intoSizeID == -1){
					stmt.setNull(i++, Types.NUMERIC);
				} else {
					stmt.setLong(i++, intoSizeID);
				}
				
				if (plantID == -1){
					stmt.setNull(i++, Types.NUMERIC);
				} else {
					stmt.setLong(i++, plantID);
				}
				
				// The booleans are passed to the procedure as the strings "Y" and "N".
				if (includePriceLists){
					stmt.setString(i++, "Y");
				} else {
					stmt.setString(i++, "N");
				}

				if (testRun){
					stmt.setString(i++, "Y");
				} else {
					stmt.setString(i++, "N");
				}
				
				stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setLong(i++, abslogProcessJobPartID);
				
				// Positions 11 and 12 are OUT parameters. They are initialised to NULL and then
				// registered, and each step moves i on by one.
				stmt.setNull(i, Types.NUMERIC);	
				stmt.registerOutParameter(i++, Types.NUMERIC);
				
				stmt.setNull(i, Types.VARCHAR);	
				stmt.registerOutParameter(i++, Types.VARCHAR);

				stmt.execute();
				
				// Both OUT parameters were registered after i had passed them, so i-2 is the
				// NUMERIC result and i-1 the VARCHAR result. With 12 placeholders, i ends at 13
				// and reads positions 11 and 12. The returned text is "<number>///<text>". A NULL
				// number comes back as 0.
				ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{String.valueOf(stmt.getLong(i-2)), "///" , stmt.getString(i-1)});

			} catch (SQLException e) {
				
				ExceptionHandlerServer.handle(e);
			
			} finally {
				DbUtils.close(stmt);
			}
			
			return sb.toString();

		}

		@Override
		public int getORPackContentsAllowed(long productID) throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// 0 is returned when no product matches, when the column is NULL (getInt maps NULL to
			// 0), or when an error occurs.
			int result = 0;

			try {

				String sql =  "SELECT PRODUCT.ORPACKCONTENTSALLOWED FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";

				stmt = con.prepareStatement(sql);
				stmt.setLong(1, productID);

				rs = stmt.executeQuery();

				if (rs.next()) {
					result = rs.getInt(1);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return result;

		}
		
		
		@Override
		public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID)
				throws ServerArchipelException {
			
			PreparedStatement stmt = null;
			ResultSet rs = null;

			List<Product> al = new ArrayList<Product>();

			int idx = 1;

			try {

				Connection con = Transaction.getConnection();

				// This query is the same as the one per aggregated supplier product, except that
				// it filters on the supplier model. The bind order is the same: language,
				// merchandise type, model id.
				String sqlStatement = new StringBuilder("SELECT P.PRODUCT_ID,\n")
				.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?"))).append("  FROM PRODUCT P\n")
				.append(" WHERE P.TYPEOFMERCHANDISE <> ?\n")
				.append("   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n")
				.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n")
				.append("         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n")
				.append("         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n")
				.append("           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n")
				.append("         AND ASP.SUPPLIERMODEL_ID = ?) ")
				.toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, supplierModelID);


				rs = stmt.executeQuery();

				while (rs.next()) {

					Product p = new Product(rs.getLong(1));
					
					loadInfo(p);

					ArrayList descrProd = new ArrayList(1);

					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(2));
					al.add(p);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;
		}
		
		
		@Override
		public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID)
				throws ServerArchipelException {
			
			PreparedStatement stmt = null;
			ResultSet rs = null;

			List<Product> al = new ArrayList<Product>();

			int idx = 1;

			try {

				Connection con = Transaction.getConnection();

				// Only the product-size link table is checked here, so no join to the aggregate
				// tables is needed.
				String sqlStatement = new StringBuilder("SELECT P.PRODUCT_ID,\n")
				.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?"))).append("  FROM PRODUCT P\n")
				.append(" WHERE P.TYPEOFMERCHANDISE <> ?\n")
				.append("   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n")
				.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n")
				.append("         WHERE PSA.PRODUCT_ID = P.PRODUCT_ID\n")
				.append("           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?) ")
				.toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, aggSupplierProductSizeID);


				rs = stmt.executeQuery();

				while (rs.next()) {

					Product p = new Product(rs.getLong(1));
					
					loadInfo(p);

					ArrayList descrProd = new ArrayList(1);

					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(2));
					al.add(p);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;
		}
		
		@Override
		public List<DTOCode> findAllProductsForProcessBuffer(long productGroupID, long plantID) throws ServerArchipelException {
			
			// The language condition sits in WHERE instead of in the ON clause. This turns the
			// outer join into an inner one, so products with no description in the session
			// language are left out.
			String sql =  "SELECT DISTINCT p.product_id, pd.description || ' (' || p.code || ')' name \n"
					+	  "  FROM uniqueitembufferinfo ubi, product p \n" 
					+	  "  LEFT OUTER JOIN product_desc pd \n" 
					+	  "    ON pd.product_id = p.product_id \n" 
					+	  " WHERE ubi.plant_id = ? \n" 
					+	  "   AND p.product_id = ubi.product_link_id \n" 
					+	  "   AND p.productgroup_id = ? \n" 
					+	  "   AND pd.language_id = ? ";
			
			
			List<DTOCode> products = new ArrayList<>();
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				
				
				stmt = con.prepareStatement(sql);

				stmt.setLong(1, 	plantID);
				stmt.setLong(2, 	productGroupID);
				stmt.setLong(3, 	getSession().getCurrentLanguage().getID());

				rs = stmt.executeQuery();

				while(rs.next()) {
					
					// The code argument is always empty. The name carries "description (code)".
					DTOCode product	= new DTOCode(rs.getLong(1), "", rs.getString(2));
					
					products.add(product);
					
				}
				
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return products;
			
		}

		@Override
		public List<ItemDispenseProductDTO> getAllProducts(List<Long> productIds, long languageId) throws ServerArchipelException {
			
			Connection con = Transaction.getConnection();

			PreparedStatement stmt = null;

			ResultSet rs = null;

			List<ItemDispenseProductDTO> products = new ArrayList<>();

			try {

				// The only placeholder bound is the language, at index 1. The product ids are
				// written into the condition text itself.
				String sqlStatement = new StringBuilder(
				"select P.PRODUCT_ID, \r\n" + 
				"                NVL((select PD.DESCRIPTION \r\n" + 
				"                      from PRODUCT_DESC PD \r\n" + 
				"                     where PD.PRODUCT_ID = P.PRODUCT_ID \r\n" + 
				"                       and PD.LANGUAGE_ID = ?), \r\n" + 
				"                    P.CODE) DESCRIPTION, \r\n" + 
				"                (select I.IMAGE from IMAGE I where I.IMAGE_ID = P.IMAGE_ID) \r\n" + 
				"  from PRODUCT P \r\n" + 
						" where ").append(ABSUtil.prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIds, productIds.size())).toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, languageId);

				rs = stmt.executeQuery();

				while (rs.next()) {
					
					ItemDispenseProductDTO product = new ItemDispenseProductDTO();
					
					product.setId(rs.getLong(1));

					product.setDescription(rs.getString(2));

					byte[] imageBytes = rs.getBytes(3);
					
					// The image is Base64-encoded only when present. Products without an image
					// keep their default image value.
					if(imageBytes != null) {
						
						product.setImage(Base64.getEncoder().encodeToString(imageBytes));
					}

					products.add(product);
				}
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return products;

		}

		@Override
		public int getProductPackingGroup(long productID) throws ServerArchipelException {	
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// As with the pack contents value, 0 covers a missing product, a NULL column and an
			// error.
			int result = 0;

			try {

				String sql =  "SELECT PRODUCT.PACKINGGROUP FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";

				stmt = con.prepareStatement(sql);
				stmt.setLong(1, productID);

				rs = stmt.executeQuery();

				if (rs.next()) {
					result = rs.getInt(1);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return result;

		}

	}
