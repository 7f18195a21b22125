package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private IPDLanguage pdLanguage;
	
	/* 
	 * removes the given character; for numbers "," becomes "."
	 * 
	 **/
	private String fmtForWeeklyExport(String value, String delimiter, boolean isTheoreticalWeight){
		
		if(value == null) return "";
		 
		if(isTheoreticalWeight == true){
			if(delimiter.equals(",")){
				return value.trim().replace(delimiter, ".");
			}
			else{
				if(delimiter.equals(".")){
					return value.trim().replace(delimiter, ".");
				}	
			}
		}
		
		return value.trim().replace(delimiter, "");		
	}
	
	
	@Override
	public ArrayList getPricesPerProduct(PreparedStatement ps1, PreparedStatement ps2, long productID)
		throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList pricePerProduct = new ArrayList();
		
		try {
			// Only parameter 3 is set here because the caller has already bound parameters 1
			// (excluded size definition) and 2 (reference date) on both statements; the same
			// statements are reused for every product.
			ps1.setLong(3, productID);
			
			rs = ps1.executeQuery();
			
			if(rs.next()){
				pricePerProduct.add(new Double (rs.getDouble(1)));
			}
			else
			{
				pricePerProduct.add(new Double (0));
			}
					
			ps2.setLong(3, productID);
					
			// The first result set is closed before the second query runs, so only one of the two
			// result sets is open at a time; the finally block closes whichever one remains.
			DbUtils.close(rs);
			
			rs = ps2.executeQuery();
			
			int i = 0;
			// Takes at most two rows from the second query, then pads with zeros, so the list
			// always ends up with exactly three prices: the first query's price followed by two
			// others. On an exception, fewer entries may be returned.
			for(i = 0; rs.next() && i < 2; i++){
				pricePerProduct.add(new Double (rs.getDouble(1)));
			}
			
			for(; i < 2; i++){
				pricePerProduct.add(new Double (0));				
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try{
				DbUtils.close(rs);
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}		
		return pricePerProduct;
	}	
	/**
	 * Loads the products for the Proteus export, together with their purchase prices.
	 */	
	@Override
	public ArrayList getProductsForProteusExport(String minProductCode, String maxProductCode, int productsToExport, boolean onlyActive)
		throws ServerArchipelException
	{
	  Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      PreparedStatement stmt_price = null;
      PreparedStatement stmt_price2 = null;
      ArrayList products = null;      
       
      try{
      	Date todayDate = new Date(System.currentTimeMillis());
      	long sizeStarID =HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
      	Language l_fi = pdLanguage.getLanguageForCode("FI_FI");
   		Language l_sv = pdLanguage.getLanguageForCode("SV_SE");
   		String codeDescFI =  null;
   		String codeDescSV = null;
   		
   		// language of the current plant
		Language crtLanguage = getSession().getCurrentBusinessUnit().getPlant().getLanguage();
		long languageID = crtLanguage.getID();
		Language currentLanguage = new Language();
		currentLanguage.setID(languageID);
		// Uses a fresh Language carrying only the plant language's ID, filled by genericLoadInfo,
		// for the current-language description.
		genericLoadInfo(currentLanguage);
   		
      	con = Transaction.getConnection();            
         
   		String sqlStatement = " select p.product_id, p.code, ";
   		if(l_fi != null)
   			sqlStatement += PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(l_fi.getID())) + ", ";
   		else
   			codeDescFI = "";
   		
   		if(l_sv != null)
   			sqlStatement += PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(l_sv.getID()))+ ", ";
   		else
   			codeDescSV = "";
   		
   		sqlStatement += "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ), "+
   				 		"     p.exportdate, p.active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code," +
   				 		"     coalesce((select t.code from turnovergroup t where t.turnovergroup_id = p.washturnovergroup_id), " +
   				 		"              (select t.code from turnovergroup t where t.turnovergroup_id = pg.washturnovergroup_id )), " +
   				 		"      pr.code           ";
   				 		
   		sqlStatement += " ,  (select tg.taxrate  from producttax pt , taxgroup tg " +
   				 		" where pt.product_id = p.product_id and pt.country_id = ? and tg.taxgroup_id = pt.taxgroup_id)  ";
   		
   		sqlStatement += " ,  (select tg.taxrate from productgrouptax pgt , taxgroup tg " +
   				 		" where pgt.productgroup_id = p.productgroup_id and pgt.country_id = ? and tg.taxgroup_id = pgt.taxgroup_id)  ";

   		sqlStatement += " from product p left outer join  weighingcategory wc on p.weighingcategory_id = wc.weighingcategory_id ,"+
   		                " product pr , registrationunit ru, productgroup pg "+
   						" where p.parentproduct_id = pr.product_id and "+
   						"       p.registrationunit_id = ru.registrationunit_id and "+
   						"       p.productgroup_id = pg.productgroup_id and "+
   						"       p.typeofmerchandise in (1,2,3)";
   		
   		// The code range applies only when both bounds are given; if either is null, no range is
   		// bound and the parameter count stays at 2.
   		if(minProductCode != null && maxProductCode != null)
   			sqlStatement += " and p.code >= ? and p.code <= ? ";
   		
   		// productsToExport 2 selects never-exported products, where a null exportdate is mapped to
   		// 01/01/0001; 3 also includes products changed after their last export. Any other value
   		// adds no export-date filter.
   		if(productsToExport == 2)   	
   		 sqlStatement += " and nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
   		else{
   			 if(productsToExport == 3)   	
   				 sqlStatement += " and ( nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or p.exportdate < p.timestamp) "; 			
   		}
   		
   		if(onlyActive)
   			sqlStatement += " and p.active = 'Y' ";
   		

         stmt = con.prepareStatement(sqlStatement);
         
         stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
         stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
         
         // Indexes 1 and 2 are taken by the two country placeholders in the tax subselects, which
         // appear in the SELECT list before any WHERE placeholder, so the code range parameters
         // start at 3.
         int index = 3;
         if(minProductCode != null && maxProductCode != null){
        	 stmt.setString(index++, minProductCode);
        	 stmt.setString(index++, maxProductCode);
         }
                           
         rs = stmt.executeQuery();         
         
         stmt_price = con.prepareStatement(
         		   " select spp.purchaseprice from \n"+
   				   "      product p, supplier s, supplierproduct sp, sizedefinition sd, productsize ps ,\n"+ 
	   			   "      supplierproductprice spp,  productsizepersupproduct pspsp  where \n"+
	   			   "      p.supplier_id = s.supplier_id and sp.supplier_id = s.supplier_id   and \n"+
	   			   "      pspsp.supplierproduct_id = sp.supplierproduct_id and  \n"+
	   		       "      pspsp.product_id = p.product_id and  \n"+
	   		       "      pspsp.sizedefinition_id = ps.sizedefinition_id and  "+
	   		       "      ps.sizedefinition_id = sd.sizedefinition_id and \n"+ 
	   		       "      ps.product_id = p.product_id and \n"+
	   		       "      sd.sizedefinition_id <> ? and spp.startdate <= ? and \n"+ 
	   		       "      spp.supplierproduct_id = sp.supplierproduct_id  and \n"+ 
	   		       "      p.product_id = ?  and spp.purchaseprice <> 0    \n"+ 
  		           "       order by ps.sequencenumber asc ");		
         
         stmt_price.setLong(1, sizeStarID);
         stmt_price.setDate(2, todayDate);
 
         stmt_price2 = con.prepareStatement(
         		   " select spp.purchaseprice from "+
	   			   "       product p, supplierproduct sp, sizedefinition sd, productsize ps ,"+ 
		   		   "       supplierproductprice spp,  productsizepersupproduct pspsp   where \n"+
		   		   "       ps.sizedefinition_id = sd.sizedefinition_id and \n"+
		   		   "       pspsp.supplierproduct_id = sp.supplierproduct_id and  \n"+
		   		   "       pspsp.product_id = p.product_id and  \n"+
		   		   "       pspsp.sizedefinition_id = ps.sizedefinition_id and "+ 
		   		   "        ps.product_id = p.product_id and sp.supplier_id <> p.supplier_id and\n"+
		   		   "       sd.sizedefinition_id <> ? and spp.startdate <= ?  and \n"+ 
		   		   "       spp.supplierproduct_id = sp.supplierproduct_id and p.product_id = ? and spp.purchaseprice <> 0  ");
         
         stmt_price2.setLong(1, sizeStarID);
         stmt_price2.setDate(2, todayDate);
         
         products = new ArrayList();
         Product product = null;
         
         while(rs.next()){
      	int i =1;
      	product = new Product(rs.getLong(i++));
      	product.setCode(rs.getString(i++));
		
      	// A null marker means the Finnish description column was selected and must be read; a
      	// non-null empty string means the column is absent, so the column index must not advance.
      	// The same rule holds for Swedish below.
      	if(codeDescFI == null){
      		product.addDescription(new DescriptionObject('X', l_fi, rs.getString(i++)));
      	}
      	else
      	{
      		product.addDescription(new DescriptionObject('X', l_fi, codeDescFI));
      	}

      	if(codeDescSV == null)	
      		product.addDescription(new DescriptionObject('X', l_sv, rs.getString(i++)));
      	else
      		product.addDescription(new DescriptionObject('X', l_sv, codeDescSV));

      	product.addDescription(new DescriptionObject('X', currentLanguage, rs.getString(i++)));
      	
      	Timestamp ts = rs.getTimestamp(i++);
      	//exportDate, active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code,
		product.setExportDate((rs.wasNull()?null:ts));
		product.setActive(rs.getString(i++).equals("Y"));
		product.setRegistrationUnit( new RegistrationUnit());
		product.getRegistrationUnit().setCode(rs.getString(i++));
		product.setTheoreticalWeight(rs.getDouble(i++));
		int index_ean = i++;
		// Checks the column as a string because getLong returns 0 for SQL NULL; a missing EAN
		// becomes the fixed value 1111111 instead of 0.
		if(rs.getString(index_ean) != null)
			product.setEANNumber(rs.getLong(index_ean));
		else
			product.setEANNumber(1111111);
		
		product.setProductGroup(new ProductGroup());
		product.getProductGroup().setCode(rs.getString(i++));
		
		product.setWeighingCategory(new WeighingCategory());
		product.getWeighingCategory().setCode(rs.getString(i++));
		
		product.setWashTurnoverGroup(new TurnoverGroup());
		product.getWashTurnoverGroup().setCode(rs.getString(i++));
		
		product.setParentProduct(new Product());
		
		String prodCode = rs.getString(i++);
		// A product whose parent is itself gets a null parent code, so only a real parent code is
		// exported.
		if(prodCode.equals(product.getCode()))
			product.getParentProduct().setCode(null);
		else
			product.getParentProduct().setCode(prodCode);

//		****************** TAXRATE : PRODUCTTAX OR PRODUCTGROUPTAX (kept in the exchange method field)
		int taxGroupID = rs.getInt(i++);
		if(!rs.wasNull())
			product.setExchangeMethod(taxGroupID);
		else{
			taxGroupID = rs.getInt(i++);
			if(!rs.wasNull())
				product.setExchangeMethod(taxGroupID);
			else
				product.setExchangeMethod(0);
		}
		
		product.setAllModificationGroups(getPricesPerProduct(stmt_price, stmt_price2, product.getID()));
		
		
		products.add(product);    	 
         }
      	
      }	
      catch(SQLException ex){
         ExceptionHandlerServer.handle(ex);
      }
      finally{
          try{
          	DbUtils.close(rs, stmt);
          	if(stmt_price != null)
          		stmt_price.close();
          	
          	if(stmt_price2 != null)
          		stmt_price2.close();
          	
          } catch(Exception e){
          	ExceptionHandlerServer.handle(e);
          }
      }
      // products stays null if an SQLException occurs before the list is created.
      return products;
	}

	
	/* Update the export date for the given product */
	@Override
	public void updateExportDate(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		long sysUserID = getSession().getSysUserProfile().getID();
		// The same instant is written as both the export date and the row timestamp. A later edit
		// moves the timestamp past exportdate, which is what productsToExport 3 detects.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
      
    	try {
       			       
    		String sqlStatement = "UPDATE product SET exportdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE PRODUCT_ID = ? ";

    		stmt = con.prepareStatement(sqlStatement);
			
    		int index = 1;

    		stmt.setTimestamp(index++, timeStamp);
    		stmt.setLong(index++, sysUserID);
    		stmt.setTimestamp(index++, timeStamp);
    		stmt.setLong(index++, productID);

    		stmt.executeUpdate();
      	} catch (Exception ex) {
      		ExceptionHandlerServer.handle(ex);
      	} finally {
      		DbUtils.close(stmt);
      	}    
	}		
	
	@Override
	public ArrayList getProductsForExportToIndaut(long idLanguage) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Product pr = null;
		ProductGroup productgroup = null;
		RegistrationUnit ru = null;
		try{
			Connection con = Transaction.getConnection();
			String sqlStatement = "select pr.product_id, pr.code , ( select product_desc.description \n" +
				"\t                                                     from product_desc \n" +
				"\t\t                                                   where product_desc.language_id= ? and" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
				"\t\t\t\t\t\t\t\t\tpr.product_id=product_desc.product_id ) \n" +
				",\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
				" pg.code, pr.packingsequence,\n"+
				"      \t\t\t\t\t\t\t\t\t\t\t pr.occupancyrelated, r.code, pr.theoreticalweight\n" +
				"\t\t\t\t\t\t\t\t\t\tfrom product pr , productgroup pg, registrationunit r " +
				"\n\t\t\t\t\t\t\t\t\t\twhere pr.productgroup_id=pg.productgroup_id" +
				"\n\t\t\t\t\t\t\t\t\t\t\t\t\tand r.registrationunit_id=pr.registrationunit_id";   
				
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, idLanguage);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				pr= new Product(rs.getLong(i++));
				pr.setCode(rs.getString(i++));
				pr.setShortDescription(rs.getString(i++));
				// A product without a description in the requested language gets a single space
				// rather than null.
				if(rs.wasNull())
					pr.setShortDescription(" ");
				
				productgroup = new ProductGroup();
				productgroup.setCode(rs.getString(i++));
				pr.setProductGroup(productgroup);
				pr.setPackingSequence(rs.getInt(i++));
				pr.setOccupancyRelated(rs.getString(i++).equals("Y"));
				ru = new RegistrationUnit();
				ru.setCode(rs.getString(i++));
				pr.setRegistrationUnit(ru);
				pr.setTheoreticalWeight(rs.getDouble(i++));
				
				al.add(pr);
			}
			
			return al;
		}catch (Exception e1) {
			// Errors are only logged here, and whatever rows were read before the failure are
			// still returned.
			ExceptionHandlerServer.handleWithLogOnly(e1, "");
			return al;
		}	finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc)
		throws ServerArchipelException {
		// Delegates with buID -1, meaning products are not limited to a business unit.
		return getAllProductsMinimalInfo(sc, -1);
	}
	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc, long buID) 
		throws ServerArchipelException {
		
    	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    Product product = new Product();
	    Language crtLanguage = getSession().getCurrentLanguage();
	    long languageID = crtLanguage.getID();
	    String crtLanguageID = String.valueOf(languageID);
        WeighingCategory wc = null;
        ProductGroup pg = null;
	     
	    try {
    		String sqlStatement = 
    			" SELECT PRODUCT.PRODUCT_ID, " +
    			" PRODUCT.CODE, PRODUCT.TYPEOFMERCHANDISE, " +
    			" PRODUCT.UNIQUEPOOLITEM, " +
    			getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " +
    			getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + " ," +
    			"PRODUCT.RECORDPASSIVESTOCK " +
    			"FROM PRODUCT ";
    		
    		// "0 = 0" lets every later condition be appended with " and " whatever the criteria
    		// produce.
    		String sqlWhere = " WHERE 0 = 0 ";
    		String whereClause = getSQLWhere(sc);

    		if (whereClause != null)
      			sqlWhere += " and " + whereClause;   
    		

    		if (buID != -1) {
    			sqlWhere += " and exists" +
    					" (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
    					" where BUSINESSUNIT_ID = ? and " +
    					" BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
    					" pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
    		}

    		sqlStatement += sqlWhere;
			sqlStatement += " ORDER BY PRODUCT.CODE ";

			stmt = con.prepareStatement(sqlStatement);

	    	int numberOfConditions = 0;			  	
		  	if (whereClause != null){	
		  		doBindVariables(stmt, sc);
		  		if (sc != null)
		    		numberOfConditions = sc.getNoConditions();
		  	}
		  	
		  	// The value -1 means no business unit filter; only other IDs add the EXISTS clause
		  	// restricting products to groups whose activity belongs to that unit.
		  	if (buID != -1) {
		  		numberOfConditions++;
		  		// The business unit placeholder follows all criteria placeholders, so its index is
		  		// the condition count plus one; with no criteria it is 1.
		  		stmt.setLong(numberOfConditions, buID);
		  	}

      		rs = stmt.executeQuery();

      		al = new ArrayList(rs.getFetchSize());

    		while(rs.next()) {
    			int i = 1;
    			long id = rs.getLong(i++);
               
	       		product = new Product(id);

				product.setCode(rs.getString(i++));
				
	    		product.setTypeOfMerchandise(rs.getInt(i++));
				
	    		product.setUniquePoolItem(rs.getString(i++).equals("Y"));
	    		product.addDescription(
	    			new DescriptionObject('X', crtLanguage, rs.getString(i++)));
	    		product.addLongDescription(
		    			new DescriptionObject('X', crtLanguage, rs.getString(i++)));
	    		product.setRecordPassiveStock(rs.getString(i++).equals("Y"));
	    		
		       	al.add(product);
		       	
		       	
    		}
	    }
	    catch(Exception ex){
	       	ExceptionHandlerServer.handle(ex);
			// On any failure this returns null rather than an empty list, so callers must check
			// for null.
			return null;
	    }
	    finally  	{
	       	DbUtils.close(rs, stmt);
	    } 
		return al;
	}
	
	
}
