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
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product>
    implements IPDProduct
{


  // Get Products for Global Access



  
  /*
   * reads the gacustomerproduct rows of the customer,
   * with the descriptions in the given language
   */
  private ArrayList<obvatia.dto.ga.GAProductDTO> getProductDataOnlyGA(long languageID, long customerID)
          throws ServerArchipelException
  {
    ArrayList<obvatia.dto.ga.GAProductDTO> products = new ArrayList<obvatia.dto.ga.GAProductDTO>();
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {

      final String sqlStatement = 
          "select a.gacustomerproduct_id,\n" + 
          "       a.customer_id,\n" + 
          "       a.product_id,\n" + 
          "       a.sizedefinition_id,\n" + 
          "       a.finishingmethod_id,\n" + 
          "       a.productcode,\n" + 
          "       a.sizecode,\n" + 
          "       a.finmethodcode,\n" + 
          "       nvl(a.productcustomdesc,\n" + 
          "           (select pd.description\n" + 
          "              from product_desc pd\n" + 
          "             where pd.product_id = a.product_id\n" + 
          "               and pd.language_id = ?)) productdesc,\n" + 
          "       (select sd.description\n" + 
          "          from sizedefinition_desc sd\n" + 
          "         where sd.sizedefinition_id = a.sizedefinition_id\n" + 
          "           and sd.language_id = ?) sizedesc,\n" + 
          "       (select fd.description\n" + 
          "          from finishingmethod_desc fd\n" + 
          "         where fd.finishingmethod_id = a.finishingmethod_id\n" + 
          "           and fd.language_id = ?) finmethoddesc,\n" + 
          "       a.typeofmerchandise,\n" + 
          "       a.sizesequence,\n" + 
          "       a.codeuniquely,\n" +           
          "       a.onsiteinventorycount\n" + 
          "  from gacustomerproduct a\n" + 
          " where a.customer_id = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,languageID);
      stmt.setLong(2,languageID);
      stmt.setLong(3,languageID);
      stmt.setLong(4,customerID);

      GAProductDTO product = null;

      rs = stmt.executeQuery();

      // Columns indexes in the resultset
      int index = 1;

      while (rs.next())
      {
        // Columns are read in the select order, so adding or moving a selected column requires
        // moving the matching setter.
        index = 1;
        product = new GAProductDTO();
        product.setCustomerProductID(rs.getLong(index++));
        product.setCustomerID(rs.getLong(index++));
        product.setProductID(rs.getLong(index++));
        product.setSizeDefinitionID(rs.getLong(index++));
        product.setFinishingMethodID(rs.getLong(index++));
        product.setProductCode(rs.getString(index++));
        product.setSizeCode(rs.getString(index++));
        product.setFinishingMethodCode(rs.getString(index++));
        product.setProductDescription(rs.getString(index++));
        product.setSizeDescription(rs.getString(index++));
        product.setFinishingMethodDescription(rs.getString(index++));
        product.setTypeOfMerchandise(rs.getLong(index++));
        product.setSizeSequence(rs.getLong(index++));
        product.setCodeUniquely(rs.getString(index++));
        product.setOnSiteInventory(rs.getString(index++));
        products.add(product);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    // On failure the rows read before the error are returned, possibly none.
    return products;
  }

  /*
   * this method return ArrayList of ProducData objects filled from database data
   * Parameters: webUserID = ID of the web user who will see the Global Access view
   * 
   * the getProductDataForGA sequence:
   * 1. determine the language for description translation
   * 2. populate the gacustomerproduct with the last data
   * 3. get the updated data 
   * 
   */
  @Override
  public ArrayList<obvatia.dto.ga.GAProductDTO> getProductDataForGA(long webUserID, long customerID) throws ServerArchipelException
  {
    // 1. determine the language for description translation

    long languageID = determineLanguageTranslateDesciptionGA(webUserID,customerID);

    // 2. populate the gacustomerproduct with the last data
    populateLastCustomerProductGA(customerID);

    // 3. get the updated data
    return getProductDataOnlyGA(languageID,customerID);

  }


  private long determineLanguageTranslateDesciptionGA(long webUserID, long customerID) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Stays -1 when the web user is not linked to the customer, or the query fails; the caller
    // passes it on to the description lookups unchanged.
    long languageID = -1;
    try
    {

      // The language falls back in order: web user's language, customer's language, plant's
      // language, then the lowest language id, each only if marked translatedescription = 'Y'. The
      // last fallback makes the value null only when no language is translated.
      String sqlStatement = "select w.webuser_id,\n" +
                            "       c.customer_id,\n" +
                            "       coalesce((select l1.language_id\n" +
                            "                  from languages l1\n" +
                            "                 where l1.language_id = w.language_id\n" +
                            "                   and l1.translatedescription = 'Y'),\n" +
                            "                (select l2.language_id\n" +
                            "                   from languages l2\n" +
                            "                  where l2.language_id = c.language_id\n" +
                            "                    and l2.translatedescription = 'Y'),\n" +
                            "                (select l3.language_id\n" +
                            "                   from languages l3\n" +
                            "                  where l3.language_id = p.language_id\n" +
                            "                    and l3.translatedescription = 'Y'),\n" +
                            "                (select min(l4.language_id)\n" +
                            "                   from languages l4\n" +
                            "                  where l4.translatedescription = 'Y')) language_id\n" +
                            "  from webusercustomer wc, webuser w, customer c, plant p\n" +
                            " where wc.webuser_id = w.webuser_id\n" +
                            "   and wc.customer_id = c.customer_id\n" +
                            "   and p.plant_id = w.plant_id\n" +
                            "   and w.webuser_id = ?\n" +
                            "   and c.customer_id = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,webUserID);
      stmt.setLong(2,customerID);

      rs = stmt.executeQuery();

      if (rs.next())
      {
        // getLong returns 0 for a null language_id, so an all-null coalesce yields 0, not -1.
        languageID = rs.getLong(3);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return languageID;

  }


  private void populateLastCustomerProductGA(long customerID) throws ServerArchipelException
  {
    CallableStatement stmt = null;
    try
    {

      Connection conn = Transaction.getConnection();

      stmt = conn.prepareCall("{call populate_gacustomerproduct(?)}");

      // prepareCall is not expected to return null; this guard only leaves the method without
      // calling the procedure.
      if (stmt == null)
        return;

      int i = 1;

      stmt.setLong(i++, customerID);


      stmt.execute();

    }
    catch (Exception thr)
    {
      ExceptionHandlerServer.handle(thr);
      Transaction.rollback();
    }
    finally
    {
      DbUtils.close(stmt);
    }

  }
  
  
                                 
  @Override
  public List<ProductDTO> getAllProductsForRA(List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> packingNoteList)
     throws ServerArchipelException
  {
   
    // A null or empty customer list returns null without touching the database, because the IN
    // conditions below need at least one id.
    if ((customerIDList != null) && (!customerIDList.isEmpty()))
    {
      Connection con = Transaction.getConnection();
      
      PreparedStatement stmt = null;
      ResultSet rs = null;
      
      List<ProductDTO> list = null;
      
      String sqlStatement = null;
      
      boolean hasSmartBarcodes = AppServer.getInstance().hasModule("SMARTBARCODES");
      
      try
      {
        // The query unions up to four sources of products for the customers: their product list
        // (plus products on the given packing notes), products in wearer inventory not already on
        // the list, products on unrelated loans, and the explicitly given contract product ids.
        // Each branch must select the same columns in the same order, including the optional sort
        // group column, or the union fails.
        sqlStatement =  new StringBuilder ("select p.product_id,\n")
                            .append("       p.code,\n")
                            .append("       nvl((select pd.description\n")
                            .append("              from product_desc pd\n")
                            .append("              where pd.product_id = p.product_id\n")
                            .append("              and pd.language_id = ?),p.code) description,\n")
                            .append("       p.productgroup_id,\n")
                            .append("       p.typeofmerchandise,\n")
                            .append("       p.active\n")
                            .append(hasSmartBarcodes ? ", (select psg.code\n" + 
                                                     "          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
                                                     "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
                                                     : "") 
                            .append(" from product p\n")
                            .append(" where p.typeofmerchandise <= 3\n")
                            .append(" and p.product_id in ((select pl.product_id\n")
                            .append("                          from productlistpercustomer pl\n")
                            .append("                         where ").append(ABSUtil.prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size())).append(") \n")
                            .append((packingNoteList != null) && (packingNoteList.size() > 0) ? 
                               new StringBuilder ("                      union \t\t\t\t\t\t\t\t\t\t\t (select distinct PNL.PRODUCT_ID\r\n" + 
                                                  "  \t\t\t\t\t\t\t\t\t\t     from PACKINGNOTELINE PNL\r\n" + 
                                                  " \t\t\t\t\t\t\t\t\t\t\t  where ")
                                                  .append(ABSUtil.prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNoteList, packingNoteList.size()))
                                                  .append(")")
                                                  .toString() : " ")
                            .append(" ) \n")
                            .append(" union\n")
                            .append(" select p.product_id,\n")
                            .append("       p.code,\n")
                            .append("       nvl((select pd.description\n")
                            .append(" \t\t\t\t\t\tfrom product_desc pd\n")
                            .append("\t\t\t\t\t\t  where pd.product_id = p.product_id\n")
                            .append(" \t\t\t\t\t\tand pd.language_id = ?),p.code) description,\n") 
                            .append("       p.productgroup_id,\n")
                            .append("       p.typeofmerchandise,\n")
                            .append("       p.active\n")
                            .append(hasSmartBarcodes ? ", (select psg.code\n" + 
                                                     "          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
                                                     "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
                                                     : "") 
                            .append(" from product p\n")
			                      .append(" where p.typeofmerchandise <= 3\n")
			                      .append(" and p.product_id in (select wi.product_id\n")
					                  .append("\t\t\t\t\t\t\t\t\t\t   from wearerinventory wi, wearer w, weareremployment we\n") 
			                      .append(" \t\t\t\t\t\t\t\t\t\t where wi.weareremployment_id = we.weareremployment_id\n") 
				                    .append(" \t\t\t\t\t\t\t\t\t\t and w.wearer_id = we.wearer_id\n")
				                    .append("                      and ").append(ABSUtil.prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()))
			                      .append(") ")
					                  .append(" and p.product_id not in (select pl.product_id\n") 
					                  .append("                          from productlistpercustomer pl\n")
				                    .append("                          where  ").append(ABSUtil.prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()))
				                    .append(") ")
				                    .append(" union\n")
				                    .append("\tselect p.product_id,\n")
				                    .append("       p.code,\n")
				                    .append("       nvl((select pd.description\n")
				                    .append("             from product_desc pd\n")
				                    .append("            where pd.product_id = p.product_id\n")
				                    .append("              and pd.language_id = ?),\n")
				                    .append("           p.code) description,\n")
				                    .append("       p.productgroup_id,\n")
				                    .append("       p.typeofmerchandise,\n")
				                    .append("       p.active\n")
				                    .append(hasSmartBarcodes ? ", (select psg.code\n" + 
				                                             "          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
		                                                     "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
		                                                     : "") 
		                            .append(" from unrelatedloan u, product p\n")
		                            .append(" where u.product_id = p.product_id\n")
		                            .append(" and ").append(ABSUtil.prepareConditionsForSqlInSplitted("U.CUSTOMER_ID", customerIDList, customerIDList.size()))
		                            .append((rsContractsProdIds != null) && (rsContractsProdIds.size() > 0) ? 
		                            		   new StringBuilder(" union\n")
		                            		.append("\tselect p.product_id,\n")
		                            		.append("       p.code,\n")
		                            		.append("       nvl((select pd.description\n")
		                            		.append("             from product_desc pd\n")
		                            		.append("            where pd.product_id = p.product_id\n")
		                            		.append("              and pd.language_id = ?),\n")
		                            		.append("           p.code) description,\n")
		                            		.append("       p.productgroup_id,\n")
		                            		.append("       p.typeofmerchandise,\n")
		                            		.append("       p.active\n")
		                            		.append(hasSmartBarcodes ? ", (select psg.code\n" + 
		                            				"          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
		                            				"        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
		                            				: "") 
		                            	    .append(" from product p\n")
		                            	    .append(" where ").append(ABSUtil.prepareConditionsForSqlInSplitted("P.PRODUCT_ID", rsContractsProdIds, rsContractsProdIds.size()))
		                            	    .toString() : "")
		                            	    .toString(); 

        stmt = con.prepareStatement(sqlStatement);
        // Parameter positions follow the order of the "?" markers in the text: the first three are
        // the language of the description subselects in the product-list, wearer-inventory and
        // unrelated-loan branches. The IN lists built by prepareConditionsForSqlInSplitted add no
        // "?" before them, so these indexes stay fixed however many customers are passed.
        stmt.setLong(1, getSession().getCurrentLanguage().getID());
        stmt.setLong(2, getSession().getCurrentLanguage().getID());
        stmt.setLong(3, getSession().getCurrentLanguage().getID());
        // The fourth "?" exists only when the contract-products branch was appended, so this bind
        // must use the same condition as the builder above, or the statement gets a missing or
        // extra parameter.
        if ((rsContractsProdIds != null) && (rsContractsProdIds.size() > 0))
          stmt.setLong(4, getSession().getCurrentLanguage().getID());
        rs = stmt.executeQuery();
        // getFetchSize is only a driver hint used as the initial capacity; the list still grows to
        // the real row count.
        list = new ArrayList<ProductDTO>(rs.getFetchSize());
        while (rs.next())
        {
          ProductDTO prodDTO = new ProductDTO();
          int index = 1;
          prodDTO.setId(rs.getLong(index++));
          prodDTO.setProductCode(rs.getString(index++));
          prodDTO.setProductDesc(rs.getString(index++));
          prodDTO.setProductGroupID(rs.getLong(index++));
          prodDTO.setTypeOfMerchandise(rs.getInt(index++));
          prodDTO.setActiveYN("Y".equals(rs.getString(index++)));
          // The last column exists only when the SMARTBARCODES module added the productsortgroup
          // subselect; without it the sort group is set to an empty string rather than read, so
          // index is never advanced past the sixth column.
          prodDTO.setProductSortGroup(hasSmartBarcodes ? rs.getString(index++) : "");
          list.add(prodDTO);
        }
      }
      catch (SQLException sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
      // Stays null when the query throws, since list is only created after executeQuery succeeds;
      // callers get null for both an empty customer list and a failed query, but an empty list for
      // no matching rows.
      return list;
    }
    else
      return null;
  }


  @Override
  public String getProductDescriptionForProduct(long productID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    String sqlStatement = null;
    String result = null;
    
    
    try
    {
      sqlStatement = "SELECT PD.LONGDESCRIPTION\n" +
                     "  FROM PRODUCT_DESC PD\n" +
                     " WHERE PD.PRODUCT_ID = ?\n" +
                     "   AND PD.LANGUAGE_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, getSession().getCurrentLanguage().getID());    
      rs = stmt.executeQuery();
      if (rs.next())
        result = rs.getString(1);        
    }
    catch (SQLException sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  
  @Override
  public Product getProductMinimalInfo(long productID) throws ServerArchipelException 
  {
    return getProductMinimalInfo(productID, getSession().getCurrentLanguage().getID());
  }

  public Product getProductMinimalInfo(long productID, long languageID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try 
    {
      // The first "?" is the language in the description subselect, the second the product link
      // id, so binds go language then id.
      String sqlStatement = new StringBuilder ("select p.code, \n")
                                .append(getCFsDescriptionSubSelect("p.product_link_id", "PRODUCT_LINK", "?"))
                                .append("  from product_link p\n")
                                .append(" where p.product_link_id = ?")
                                .toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, languageID);    
      stmt.setLong(2, productID);    
      rs = stmt.executeQuery();
      int idx = 1;
      if (rs.next())
      {
        // The product is built with the id passed in, not read from the row, and gets exactly one
        // description in the requested language.
        Product product = new Product(productID);
        product.setCode(rs.getString(idx++));
        ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
        DescriptionObject dobProd = new DescriptionObject();    
        dobProd.setLanguage(new Language(languageID));
        dobProd.setDescription(rs.getString(idx++));
        descrProd.add(dobProd);
        product.setAllDescriptions(descrProd);
        return product;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Returns null both when no product link row matches and when the query failed.
    return null;
  }
  
  

  @Override
  public ArrayList<Product> getAllProductsForWebReport(ArrayList<Long> customerIDs, long languageID) throws ServerArchipelException
  {

    // A null or empty list returns null; on a query failure the list built so far, possibly empty,
    // is returned.
    if ((customerIDs != null) && (customerIDs.size() != 0))
    {
  
      PreparedStatement stmt = null;
      ResultSet rs = null;
  
      ArrayList<Product> al = new ArrayList<Product>();
      Product p = null;
  
      try
      {
  
        Connection con = Transaction.getConnection();
  
        String sqlStatement =  new StringBuilder ("select distinct p.product_id, p.code,\n")
                                   .append("                        (select description\n")
                                   .append("                           from product_desc\n")
                                   .append("                          where product_desc.product_id = p.product_id\n")
                                   .append("                            and product_desc.language_id = ?)\n")
                                   .append("  from product                    p\n")
																   .append("\t join productlistperdistribpoint plpd on plpd.product_id = p.product_id\r\n")
                                   .append("  join  distributionpoint          dip on plpd.distributionpoint_id = dip.distributionpoint_id and dip.active='Y'\r\n")
                                   .append("  join  department                 dep on dip.department_id = dep.department_id and dep.active='Y'\r\n")
                                   .append("  and dep.customer_id in (").append(getParams(customerIDs.size())).append(")\n")
                                   .append("  join  standarddeliveryline       sdl on sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and sdl.dateinactive >= ?\n")
                                   .toString();
        // Builds the cut-off date for inactive standard delivery lines: the year is last year,
        // then day-of-year 1 followed by month February, which gives 1 February of the previous
        // year, e.g. a run in 2025 binds 2025-1 = 2024, so 2024-02-01. The time of day is left as
        // the current time.
        Calendar cal = Calendar.getInstance();
        
        cal.set(Calendar.YEAR, ABSUtil.getYearNumber(new java.sql.Date(System.currentTimeMillis())) - 1);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
  
        int idx = 1;
        
        java.util.Date date = cal.getTime();
        
        java.sql.Date dateSQL = new java.sql.Date(date.getTime());
  
        stmt = con.prepareStatement(sqlStatement);
  
        // Binding order follows the text: language first, then one "?" per customer id produced by
        // getParams, then the date; getParams must return exactly customerIDs.size() markers.
        stmt.setLong(idx++, languageID);
        for (Long customerID: customerIDs)
          stmt.setLong(idx++, customerID);
        stmt.setDate(idx++, dateSQL);
        rs = stmt.executeQuery();
  
        while (rs.next())
        {
          p = new Product(rs.getLong(1));
          p.setCode(rs.getString(2));
          String desc = rs.getString(3);
          // The description carries the 'X' marker and no language, while the same text is also
          // set as the plain description.
          p.addDescription(new DescriptionObject('X', null, desc));
          p.setDescription(desc);
          al.add(p);
        }
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
  
      return al;
    }
    else
      return null;
  }  

  
  
  /**
   * Exceptions are not handled here but propagate to the caller, which owns the connection and the
   * transaction.
   */
  public void createOrStoreProductInfo(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception
  {
    ProductInfo pi = (ProductInfo)obj;
    PreparedStatement stmt = null;
    int index = 1;
    try
    {
      // createOrStore true inserts a new row with an empty blob for INFO, false updates file name,
      // user and timestamp of the existing product and document type row. The blob content is not
      // written here.
      String sql = null;
      if (createOrStore)
        sql = "insert into PRODUCTINFO" + 
              "(PRODUCT_ID" + 
              ", DOCUMENTTYPE" + 
              ", FILENAME" + 
              ", INFO" + 
              ", SYSTEMUSER_ID" + 
              ", TIMESTAMP" + 
              ")  " + 
              "values (?, ?, ?, empty_blob(), ?, ?)";
      else
        sql = "update PRODUCTINFO " + 
              " set FILENAME = ?" + 
              ", SYSTEMUSER_ID = ?" + 
              ", TIMESTAMP = ? " +
              " where PRODUCT_ID = ?" + 
              " and DOCUMENTTYPE = ?";
      stmt = conn.prepareStatement(sql);

      // The insert binds id and document type first, the update binds them last in its where
      // clause, so the shared middle binds keep the same order in both.
      if (createOrStore) 
      {
        stmt.setLong(index++, pi.getID());
        stmt.setLong(index++, pi.getDocumentType());
      }
      stmt.setString(index++, pi.getFileName());
      stmt.setLong(index++, sysUserID);
      // The timestamp is the application server's current time, not the database's.
      stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
      if (!createOrStore) 
      {
        stmt.setLong(index++, pi.getID());
        stmt.setLong(index++, pi.getDocumentType());
      }
      // An update matching no row changes nothing and raises no error.
      stmt.executeUpdate();
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Deleting a row that does not exist is not an error. The statement is closed in the body and
   * again in finally, so DbUtils.close must tolerate an already closed statement.
   */
  public void removeProductInfo(Connection conn, long productID, int docType) throws Exception
  {
    PreparedStatement stmt = null;
    try
    {
      String sql = "delete from PRODUCTINFO " +
                   "where PRODUCT_ID = ? and DOCUMENTTYPE = ?";     
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, productID);
      stmt.setLong(2, docType);
      stmt.executeUpdate();
      stmt.close();
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
}
