package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    @Override
    public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID,
                                              boolean onlyAvailableStock) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            //SELECT PRODUCT DETAILS
            // per product: free non-unique stock plus free unique stock in the stock rooms servicing the current business unit
            sqlStatement = new StringBuilder(" select prodid, prodcode, proddescr, sum(a)  ")
                .append("from (select prodid, prodcode, proddescr, sum(NUN) a  ")
                .append("from (SELECT p.product_id prodid,  p.code prodcode, ")
                .append(this.getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + ""))
                .append(" proddescr, ")
                .append(" SRPG.STOCKRESERVATIONPERGRADE_ID id, ")
                .append(" (")
                .append(" (select sum(SQ.QTYNONUNIQUE) ")
                .append("  from STOCKQUANTITY SQ ")
                .append("  where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) ")
                .append(" + SRPG.QTYNONUNIQUE - srpg.qtynonuniquereserved) NUN ")
                .append("FROM STOCKROOMSSERVICINGBU    SRBU, ")
                .append("  STOCKDEFINITIONPERITEM   SDPI, ")
                .append("  STOCKRESERVATIONPERGRADE SRPG, ")
                .append("  Product                  p ")
                .append(" WHERE SRBU.BUSINESSUNIT_ID = ? AND ")
                .append(" SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ")
                .append(" SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND ")
                .append(" SDPI.PRODUCT_ID = p.product_id AND ")
                .append(sizeID > 0 ? " SDPI.SIZEDEFINITION_ID = ? AND " : "")
                .append(" p.productgroup_id = ? AND p.active = 'Y') ")
                .append(" where NUN > 0 ")
                .append(" group by prodid, prodcode, proddescr ")
                .append(" UNION ALL ")
                .append(" select prodid, prodcode, proddescr, sum(UN) a ")
                .append(" from (SELECT p.product_id prodid, ")
                .append(" p.code prodcode, ")
                .append(" ")
                .append(this.getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + ""))
                .append(" proddescr, ")
                .append(" SRPG.STOCKRESERVATIONPERGRADE_ID id, ")
                .append(" (select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS) ")
                .append("   from STOCKQUANTITY SQ ")
                .append("   where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) - ")
                .append("       (srpg.qtyuniquereserved +srpg.qtyuniquewiithmodifreserved) UN ")
                .append(" FROM STOCKROOMSSERVICINGBU    SRBU, ")
                .append(" STOCKDEFINITIONPERITEM   SDPI, ")
                .append(" STOCKRESERVATIONPERGRADE SRPG, ")
                .append(" Product                  p ")
                .append(" WHERE SRBU.BUSINESSUNIT_ID = ? AND ")
                .append(" SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ")
                .append(" SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND ")
                .append(" SDPI.PRODUCT_ID = p.product_id AND ")
                .append(sizeID > 0 ? " SDPI.SIZEDEFINITION_ID = ? AND " : "")
                .append(" p.productgroup_id = ? AND p.active = 'Y') ")
                .append(" where UN > 0 ")
                .append(" group by prodid, prodcode, proddescr ")
                .append(" order by 2) ")
                .append(" group by prodid, prodcode, proddescr ")
                .append(" order by prodcode ").toString();

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in the order they appear in the SQL: business unit, optional
            // size, product group, once for the non-unique branch and again for the unique branch.
            // The size parameter is bound only when sizeID > 0, matching the conditional filter in
            // the text, so a size of zero or less searches all sizes.
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            if (sizeID > 0) {
                stmt.setLong(index++, sizeID);
            }
            stmt.setLong(index++, productGroupID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            if (sizeID > 0) {
                stmt.setLong(index++, sizeID);
            }
            stmt.setLong(index++, productGroupID);

            rs = stmt.executeQuery();

            // The fetch size is only a starting capacity hint; the list grows as rows are added.
            all = new ArrayList(rs.getFetchSize());


            while (rs.next()) {
              SubstituteProduct sp = new SubstituteProduct();

              Product product = new Product(rs.getLong(1));
              product.setCode(rs.getString(2));
              product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));

              sp.setProduct(product);
              // The summed column can be SQL NULL, for instance when STOCKQUANTITY has no rows for
              // a reservation; wasNull leaves the quantity unset instead of recording zero.
              long qtyOnStock = rs.getLong(4);
              if (!rs.wasNull()) {
                sp.setQtyOnStock(qtyOnStock);
              }

              // A product with no recorded quantity is kept only when onlyAvailableStock is false;
              // with the flag set it must have a quantity above zero.
              if (!onlyAvailableStock || (onlyAvailableStock && sp.getQtyOnStock() != null && sp.getQtyOnStock() > 0)) {
                all.add(sp);
              }

            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

     /**
  *
  * Retrieve the list of all substitute sizes for specified size id, product id and the current business unit
  *
  * @param productID the determined product
  * @param sizeID the determined size
  * @param onlyAvailableStock Boolean
  * @return ArrayList of SubstituteSize
  */
 @Override
 public ArrayList getAllSubstituteSizes(long productID, long sizeID,
                                        boolean onlyAvailableStock) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;
     ResultSet rs = null;
     ArrayList all = null;
     String sqlStatement = null;
     try {

         // One row per size and quality grade. Column 5 is free non-unique stock, column 6 the
         // total unique stock and column 7 the negated unique reservations, so the free unique
         // quantity is column 6 plus column 7. For example, 10 unique on hand with 3 reserved
         // gives 10 + (-3) = 7. Column 8 is the grade priority.
         sqlStatement = new StringBuilder("select d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, \n ")
             .append("     sum((select sum(SQ.QTYNONUNIQUE)               from STOCKQUANTITY SQ")
             .append("              where SQ.STOCKRESERVATIONPERGRADE_ID =  c.STOCKRESERVATIONPERGRADE_ID)         + c.qtynonunique - c.qtynonuniquereserved),  \n ")
             .append("     sum((select sum(f.qtyunique+f.qtyuniquewithmodifications) \n")
             .append("\t\t\t  \t\tfrom stockquantity f where f.stockreservationpergrade_id = c.stockreservationpergrade_id)), \n")
             .append("\t\t\t -sum(c.qtyuniquereserved+c.qtyuniquewiithmodifreserved), e.priority  \n")
             .append("from stockdefinitionperitem a, stockroomsservicingbu b, stockreservationpergrade c, sizedefinition d, qualitygrade e  \n")
             .append("where b.businessunit_id = ? and  \n\t\t\t")
             .append("a.stockroom_id = b.stockroom_id and \n\t\t\t")
             .append("a.product_id = ? and  \n\t\t\t")
             .append(sizeID > 0? "a.sizedefinition_id = ? and " : "")
             .append("\n\t\t\ta.stockdefinitionperitem_id = c.stockdefinitionperitem_id and ")
             .append("\n\t\t\ta.sizedefinition_id = d.sizedefinition_id and  ")
             .append("\n\t\t\tc.qualitygrade_id = e.qualitygrade_id  ")
             .append("\ngroup by d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, e.priority")
         .toString();

         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
         stmt.setLong(2, productID);
         // Parameter 3 exists only when sizeID > 0, because the size filter is added to the SQL
         // text only then.
         if(sizeID > 0)
         {
             stmt.setLong(3, sizeID);
         }
         rs = stmt.executeQuery();
         all = new ArrayList(rs.getFetchSize());
         ArrayList sizes = new ArrayList();
         while (rs.next()) {

             SubstituteSize ss = new SubstituteSize();
             SizeDefinition size = new SizeDefinition(rs.getLong(1));
             size.setCode(rs.getString(2));
             QualityGrade qg = new QualityGrade(rs.getLong(3));
             qg.setCode(rs.getString(4));
             qg.setPriority(rs.getInt(8));
             ss.setSize(size);
             ss.setQualityGrade(qg);
             ss.setQtyNonUnique(rs.getLong(5));
             ss.setQtyUnique(rs.getLong(6) + rs.getLong(7));


             // Reservations can exceed stock and give negative quantities. These are clamped to
             // zero so callers never see a negative amount.
             if (ss.getQtyNonUnique() < 0) {
                 ss.setQtyNonUnique(0L);
             }
             if (ss.getQtyUnique() < 0) {
                 ss.setQtyUnique(0L);
             }

             // The size objects go into the list of sizes already seen, which is used below to
             // avoid adding a size twice.
             if (!onlyAvailableStock ||
                     (onlyAvailableStock && (ss.getQtyNonUnique() > 0 || ss.getQtyUnique() > 0))) {
               all.add(ss);
               sizes.add(size);
           }

         }


         // without the stock restriction, the product's other sizes are listed too, with no quality grade
         if(!onlyAvailableStock)
         {
             ArrayList productSizes = genericLoadAll(productID, ProductSize.class);
             if(productSizes != null)
             {

                 Iterator it = productSizes.iterator();
                 while (it.hasNext())
                 {
                     ProductSize ps = (ProductSize) it.next();

                     if (ps.getCode().equals("*") || sizes.contains(new SizeDefinition(ps.getID())))
                     {
                       continue;
                     }


                     SubstituteSize ss = new SubstituteSize();
                     ss.setSize(new SizeDefinition(ps.getID()));
                     ss.getSize().setCode(ps.getCode());
                     // A null quality grade marks a size that is defined for the product but has
                     // no stock rows in the servicing stock rooms.
                     ss.setQualityGrade(null);
                     all.add(ss);
                 }
             }

         }

     }
     catch (Exception e) {
         ExceptionHandlerServer.handle(e);
     }
     finally {
         DbUtils.close(rs, stmt);
     }
     return all;
 }

     @Override
     public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException
     {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList all = null;
         String sqlStatement = null;


         try {
                 //SELECT PRODUCT DETAILS
             sqlStatement = new StringBuilder("select distinct a.product_id , a.code , ")
                            .append(this.getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID() + ""))
                            .append(" , A.USEGRADECATEGORYDEFECT ")
                            .append(" from product a , stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq  ")
                            .append(" where a.active = 'Y' and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and ")
                            .append(" sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and  ")
                            .append(" sdi.product_id = a.product_id and sq.stockroomlocation_id = ?").toString();

             stmt = con.prepareStatement(sqlStatement);

             stmt.setLong(1, locationID);

             rs = stmt.executeQuery();
             all = new ArrayList(rs.getFetchSize());

             while (rs.next())
             {
                 Product product = new Product(rs.getLong(1));
                 product.setCode(rs.getString(2));
                 product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage() , rs.getString(3)));
                 // Only the exact value "Y" enables the flag; null or any other value disables it.
                 product.setUseGradeCategoryDefect("Y".equals(rs.getString(4)));

                 all.add(product);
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
         return all;
     }

  /**
   * When createOrStore is true a row is inserted, otherwise the row for the product ID is updated.
   * The bind order differs between the two: PRODUCT_ID comes first for the insert and last for the
   * update, in the where clause. Errors are not handled here and go to the caller.
   */
  public void createOrStoreProductDetailMicross (Connection conn,
        PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception
  {
        ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
        PreparedStatement stmt = null;

        try
        {
            stmt = conn.prepareStatement(createOrStore ?
                "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, "
                +     "CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) "
                +     " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                :
                "update PRODUCTDETAILMICROSS  set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
                +     "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, "
                +     "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                +     " where PRODUCT_ID = ? "

            );

            int index = 1;
            if (createOrStore)
            {
                stmt.setLong(index++, productDetailMicross.getID());
            }
            stmt.setInt(index++, productDetailMicross.getStorageLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine2());
            stmt.setInt(index++, productDetailMicross.getCleanLine());
            stmt.setDouble(index++, productDetailMicross.getAmberWeight());
            stmt.setDouble(index++, productDetailMicross.getRedWeight());
            stmt.setDouble(index++, productDetailMicross.getOverWeight());
            stmt.setInt(index++, productDetailMicross.getDryProgram());
            stmt.setLong(index++, sysUserID);
            // The timestamp is taken from the application server clock, not the database clock.
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            if (!createOrStore)
            {
                stmt.setLong(index++, productDetailMicross.getID());
            }

            stmt.executeUpdate();
        }
        finally {
            DbUtils.close(stmt);
        }
  }

  /**
   * This reads the record for the object's ID into the object. If no row exists, an
   * ExhaustedResultSetException is raised and then passed to the handler along with the product ID
   * in the message.
   */
  public void loadProductDetailMicross(Connection conn, PersistentObject obj)
          throws ServerArchipelException, SQLException
  {
      ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
          stmt = conn.prepareStatement(
              "select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, "
              + "       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, "
              + "SYSTEMUSER_ID, TIMESTAMP "
              + " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");

          int index = 1;
          stmt.setLong(index++, productDetailMicross.getID());

          rs = stmt.executeQuery();
          if (rs.next())
          {
              // column 1 is PRODUCT_ID, already known
              readDataIntoObjectMicross(rs, productDetailMicross, 2);
          }
          else
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
      catch (Exception ex) {
          ExceptionHandlerServer.handle(ex, "",
                  getResourceBundle().getString("msgPDProduct25") + " ID = "
                                                      + productDetailMicross.getID() + " " + getResourceBundle().getString("msgPDProduct19"),
                  false, true);
      }
      finally {
          if(rs != null)
          {
              rs.close();
          }
          DbUtils.close(stmt);
      }
  }

  /**
   * Reads ten consecutive columns starting at index, in the same order as the select in
   * loadProductDetailMicross. It returns the index just past the last column read, so a caller can
   * keep reading further columns.
   */
  public int readDataIntoObjectMicross(ResultSet rs,
      ProductDetailMicross productDetailMicross, int index) throws Exception {

      productDetailMicross.setStorageLine(rs.getInt(index++));
      productDetailMicross.setOverFlowLine(rs.getInt(index++));
      productDetailMicross.setOverFlowLine2(rs.getInt(index++));
      productDetailMicross.setCleanLine(rs.getInt(index++));
      productDetailMicross.setAmberWeight(rs.getDouble(index++));
      productDetailMicross.setRedWeight(rs.getDouble(index++));
      productDetailMicross.setOverWeight(rs.getDouble(index++));
      productDetailMicross.setDryProgram(rs.getInt(index++));
      productDetailMicross.setSystemUserID(rs.getLong(index++));
      productDetailMicross.setTimestamp(rs.getTimestamp(index++));

      return index;
  }

     @Override
     public void loadProductDefined(Product prod, long customerID) throws ServerArchipelException
     {
         PreparedStatement stmt = null;
         ResultSet rs = null;

         java.sql.Date now = new java.sql.Date(System.currentTimeMillis());

         // An inactive product is never marked as defined, and it returns without querying.
         if (!prod.isActive()) {
             prod.setProductDefined(false);
             return;
         }

         try {
             // The generated fragment expects three placeholders before product_id, in this order:
             // customer ID, then the current date twice.
             final String LOAD_PRODUCT_DEFINED =
                 " select "
                 +  PDWearerInventory.getExistPLPCForWearerInventory("PRODUCT", false, false)
                 + "   from PRODUCT where product_id = ? ";

             stmt = Transaction.getConnection().prepareStatement(LOAD_PRODUCT_DEFINED);

             int index = 1;
             stmt.setLong(index++, customerID);
             stmt.setDate(index++, now);
             stmt.setDate(index++, now);
             stmt.setLong(index++, prod.getID());

             rs = stmt.executeQuery();

             if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

             // A NULL result from the fragment would cause a NullPointerException here, which is
             // then passed to the handler.
             prod.setProductDefined(rs.getString(1).equalsIgnoreCase("Y"));
         }

         catch (Exception ex) {
             ExceptionHandlerServer.handle(ex, "");
         }

         finally {
             try {
                 DbUtils.close(rs, stmt);
             }
             catch (Exception ex) {
               ExceptionHandlerServer.handle(ex, "");
             }
         }
     }

    /** Check whether the ProductDetailMicross record exists for given product
    *
    * @param conn Connection
    * @param productID ID of product, for which we are looking for ProductDetailMicross record
    * @return boolean if some row exists then yes , otherwise no
    */
   public boolean existsProductDetailMicross(Connection conn, long productID)
           throws ServerArchipelException, SQLException
   {
       PreparedStatement stmt = null;
       ResultSet rs = null;

       try {
           stmt = conn.prepareStatement(
                "SELECT PRODUCT_ID FROM PRODUCTDETAILMICROSS " +
                    "WHERE PRODUCT_ID = ? ");
           stmt.setLong(1, productID);
           rs = stmt.executeQuery();
           // This is false when no row exists. If the handler returns instead of throwing, the
           // method falls through to return false.
           return rs.next() && rs.getLong(1) == productID;
       }
       catch (Exception ex) {
           ExceptionHandlerServer.handle(ex, "");
       }
       finally {
           if(rs != null)
           {
               rs.close();
           }
           DbUtils.close(stmt);
       }

       return false;
   }

    public void removeProductDetailMicross(Connection conn, PersistentObject obj) throws Exception
    {

        ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
        PreparedStatement stmt = null;

        try
        {
            // Deleting a product with no record affects zero rows and raises no error.
            stmt = conn.prepareStatement("delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
            stmt.setLong(1, productDetailMicross.getID());
            stmt.executeUpdate();
        }
        finally {
            DbUtils.close(stmt);
        }
    }

     @Override
     public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         try{
             // This counts customers that have the product in a turnover group whose tax group
             // differs from newTaxID and that have no customer-specific tax definition for the
             // product. Those are the customers whose effective tax would change.
             String sqlStatement = "SELECT COUNT (DISTINCT CPTOGDEF.CUSTOMER_ID) FROM CUSTOMERPRODUCTTOGDEF CPTOGDEF, TURNOVERGROUP TG " +
                                         "WHERE CPTOGDEF.PRODUCT_ID = ? AND CPTOGDEF.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID AND TG.TAXGROUP_ID <> ? AND " +
                                         "NOT EXISTS (SELECT 1 FROM CUSTOMERPRODUCTTAXDEF CPTAXDEF      WHERE CPTAXDEF.CUSTOMER_ID = CPTOGDEF.CUSTOMER_ID " +
                                         "and CPTAXDEF.PRODUCT_ID = ?) ";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setLong(1, productID);
             stmt.setLong(2, newTaxID);
             stmt.setLong(3, productID);
             rs = stmt.executeQuery();
             if(rs.next()){
                 return rs.getLong(1);
             }
         }
         catch (Exception e){
             ExceptionHandlerServer.handle(e);
         }finally
         {
             DbUtils.close(rs, stmt);
         }
         // The method returns 0 only when the handler swallows an error, because COUNT always
         // returns exactly one row.
         return 0;
     }



}
