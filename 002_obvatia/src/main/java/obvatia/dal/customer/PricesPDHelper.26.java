package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Helper class for the PDs (PersistenceDelegates) related to prices.
 */
@Service
@Scope(value = "prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject
{

    private IPDSizeBillingGroup pdSizeBillingGroup;

    private boolean hasUnderUse;

    private boolean hasPriceRatification;

    /**
     * @return the number of records
     */
    @Override
    public int getNoOfPricesOutsidePLPCLifespan(ProductListPerCustomer plpc, boolean rent) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        try
        {
            Connection con = Transaction.getConnection();
            // The table name is built from the flag: CUSTOMERRENTPRICE when rent is true,
            // CUSTOMERWASHPRICE otherwise.
            String sqlStatement = new StringBuilder("select count(*) from CUSTOMER").append((rent)?"RENT":"WASH")
                  .append("PRICE CWP ").append("where CWP.PRODUCTLISTPERCUSTOMER_ID = ? and ")
                  .append("(CWP.STARTDATE < ? or CWP.STARTDATE > ?) ").toString();

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, plpc.getID());
            stmt.setDate(index++, plpc.getDateActive());
            stmt.setDate(index++, plpc.getDateInactive());
            rs = stmt.executeQuery();
            // count(*) always yields exactly one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * @return the average turnover over last 26 weeks.
     * @throws ServerArchipelException
     */
    public long getAverageTurnoverOverLast26Weeks(long customerID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            // Sums invoice totals of the customer with status type IN and code 2 dated within the
            // last 26 weeks up to today, both ends inclusive.
            String sqlStatement = "select sum(a.totalamountexclvat) from invoiceheader a, status s "
                  + "where a.status_id = s.status_id and s.statustype = ? "
                  + "and s.code = ? and a.invoicedate >= ? and a.invoicedate <= ? "
                  + "and a.deltocustomer_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "IN");
            stmt.setString(2, "2");
            stmt.setDate(3, ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()), -26));
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setLong(5, customerID);
            rs = stmt.executeQuery();
            if (!rs.next())
            {
                return 0;
            }

            // Average per week: for example a sum of 13000 over 26 weeks gives 500. A NULL sum
            // from no matching invoices reads as 0, so the result is 0.
            return Math.round((double)rs.getDouble(1) / 26);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /*
     * Flag to determine whether the COG wash price is shown separately.
     */
    private boolean washCOGPriceSeparate = false;

    /*
     * When set, only products that do not record passive stock are listed with a COG price.
     */
    private boolean isVEN = false;

    /**
     * @throws ServerArchipelException
     */
    @Override
    public boolean isWashCOGPriceDefined() throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        try
        {
            Connection con = Transaction.getConnection();
            String sqlStatement = " select count(*) from  GENERALPRICELIST GPL " 
            		 + " WHERE GPL.CODE = ? AND GPL.PRICETYPE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Counts general price lists with the COG table code and price type 1; any match means
            // a COG wash price is defined.
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1);
            rs = stmt.executeQuery();
            if (!rs.next())
                return false;
            return rs.getInt(1) > 0;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllProductsWithCOGPrice() throws ServerArchipelException
    {
    	Connection con =  Transaction.getConnection();    	
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;

        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        int index;    
        try
        {
            sqlStatement = new StringBuilder("select distinct P.PRODUCT_ID , P.CODE, ")                
					.append(
					   PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID",
					   "PRODUCT", String.valueOf(languageID)))
					.append(" from PRODUCT P, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ")
					.append("where  P.TYPEOFMERCHANDISE = ").append(
					String.valueOf(2))
					.append(" and GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
					" and GWP.PRODUCT_ID = P.PRODUCT_ID ").append(" and GPL.CODE = ? ").append(
					" and GPL.PRICETYPE = ? ").toString();
        	// The passive-stock filter is appended before order by and bound last, so the
        	// placeholder order stays code, price type, flag.
        	if (isVEN) {
        		sqlStatement += " and P.RECORDPASSIVESTOCK = ? ";
        	}
        	sqlStatement += " order by P.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            if (isVEN) {
				stmt.setString(index++, "N");
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; the list still grows to hold
            // every row.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
						rs.getString(3)));
                resultArrayList.add(product);
            }
            return resultArrayList;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Null rather than an empty list signals that the query failed and the handler did not
        // rethrow.
        return null;

    }

    /**
     * @param productID
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException
    {
    	Connection con =  Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();

        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        int index;
        SizeDefinition sizeStar = null;
        try
        {
            sqlStatement = new StringBuilder(
                               "select distinct SD.SIZEDEFINITION_ID, SD.CODE, ")
					.append(
                               PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID",
                               "SIZEDEFINITION", String.valueOf(languageID)))
					.append(" from SIZEDEFINITION SD, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ")
					.append("where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
                               " and GWP.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID ")
					.append(" and GPL.CODE = ? ").append(" and GPL.PRICETYPE = ? ").toString();

			// First query: checks whether the special star size itself has a COG price for this
			// product; it reuses the base select with one extra bound parameter, so the base
			// select's three placeholders must come first.
			stmt = con.prepareStatement(sqlStatement	+ " AND SD.SIZEDEFINITION_ID = ? order by SD.CODE ");
            index = 1;
            stmt.setLong(index++, productID);

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, getSpecialSizeStarID());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                sizeStar = new SizeDefinition(rs.getLong(1));
                sizeStar.setCode(rs.getString(2));
				sizeStar.addDescription(new DescriptionObject('X', getSession()
                        .getCurrentLanguage(), rs.getString(3)));
            }
            // The star lookup's statement is closed here because stmt is reassigned below; only
            // the last statement is closed in finally.
            stmt.close();

            // Without size selection a single size is returned: the star size if priced, otherwise
            // the first priced size by code, or null when the product has no priced size at all.
            if (getSSCogSelectSizeFM() == false) {
            	if (sizeStar != null) {
            		resultArrayList.add(sizeStar);
            		return resultArrayList;
            	}
            	else {
            		stmt = con.prepareStatement(
                            sqlStatement + " order by SD.CODE ");
            		index = 1;
            		stmt.setLong(index++, productID);
                    stmt.setString(index++, getSSCogPriceTableCode()); 
					stmt.setLong(index++, 1L);
            		rs = stmt.executeQuery();
            		
            		if (rs.next())
                    {
                        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                        sd.setCode(rs.getString(2));
                        sd.addDescription(new DescriptionObject('X', getSession()
								.getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(sd);
                        return resultArrayList;
                    }
            		return null;
            	}
            }
            
            
            stmt = con.prepareStatement(sqlStatement	+ " order by SD.CODE ");
            index = 1;
            stmt.setLong(index++, productID);

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
            rs = stmt.executeQuery();

            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                sd.setCode(rs.getString(2));
				sd.addDescription(new DescriptionObject('X',
						getSession().getCurrentLanguage(), rs.getString(3)));
                resultArrayList.add(sd);
            }
            // a star size exists: list all sizes of the product instead
            if (sizeStar != null)
            {
                stmt.close();

                sqlStatement = new StringBuilder("select distinct PS.SIZEDEFINITION_ID, SD.CODE, ")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID",
                            "SIZEDEFINITION", String.valueOf(languageID)))
					.append(" from PRODUCTSIZE PS, SIZEDEFINITION SD ")
					.append("where  PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID order by SD.CODE ")
					.toString();

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                rs = stmt.executeQuery();

                resultArrayList = new ArrayList(rs.getFetchSize());

                while (rs.next())
                {
                    SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                    sd.setCode(rs.getString(2));
					sd.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                    // The distinct select can still return a size twice if the description
                    // sub-select yields different text; contains relies on SizeDefinition equality
                    // to drop such repeats.
                    if (!resultArrayList.contains(sd))
                    {
                        resultArrayList.add(sd);
                    }
                }
            }

            return resultArrayList;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * @param productID
     * @param sizeDefinitionID
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID)
          throws ServerArchipelException
    {
    	Connection con =  Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();

        String sqlStatement = null;

        long languageID = getSession().getCurrentLanguage().getID();

        int index;
        FinishingMethod finMethStar = null;
        try
        {

            sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
                    .append(
                          PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                          "FINISHINGMETHOD", String.valueOf(languageID)))
					.append(" from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ")
					.append(" where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
                          " and GWP.PRODUCT_ID = ?  ").append(
                          " and (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) ").append(
                          " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID ").append(
                          " and GPL.CODE = ? ").append(" and GPL.PRICETYPE = ? ").toString();

			// The star finishing method is looked up under either the requested size or the star
			// size, so a price defined for the star size also applies to any concrete size.
			stmt = con.prepareStatement(sqlStatement
					+ " AND FM.FINISHINGMETHOD_ID = ? order by FM.CODE ");
            index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID());

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, getSpecialFinishingMethodID());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                finMethStar = new FinishingMethod(rs.getLong(1));
                finMethStar.setCode(rs.getString(2));
				finMethStar.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                        rs.getString(3)));
            }
            stmt.close();

            // The main list excludes the star finishing method itself and keeps only methods that
            // are also linked to the product through PRODUCTFINISHINGMETHOD.
            sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                          "FINISHINGMETHOD", String.valueOf(languageID)))
					.append(" from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL, PRODUCTFINISHINGMETHOD PFM  ")
					.append("where GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
                          " and GWP.PRODUCT_ID = ? and ").append(
                          " (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) ").append(
                          " and PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").append(
                          " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID ").append(
                          " and GPL.CODE = ? and GPL.PRICETYPE = ? and FM.FINISHINGMETHOD_ID <> ? ").append(
                          " order by FM.CODE ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, productID);

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, getSpecialFinishingMethodID());
            rs = stmt.executeQuery();
                                    
            // Without size or finishing-method selection one method is returned: the first priced
            // non-star method, else, when the star method is priced, the first method linked to
            // the product, else null.
            if ( !getSSCogSelectSizeFM() )
            {
        		if (rs.next())
                {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
					fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                            rs.getString(3)));
                    resultArrayList.add(fm);
                    return resultArrayList;
                }
                if (finMethStar != null)
                {
                    stmt.close();
                    sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
                          .append(
                                PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                                "FINISHINGMETHOD", String.valueOf(languageID)))
					   .append(" from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  ")
					   .append(" where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").append(
                                " order by FM.CODE ").toString();
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    stmt.setLong(index++, productID);
                    rs = stmt.executeQuery();
                    if (rs.next())
                    {
                        FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                        fm.setCode(rs.getString(2));
						fm.addDescription(new DescriptionObject('X',
                                getSession().getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(fm);
                        return resultArrayList;
                    }
                }
                return null;
            }

            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                fm.setCode(rs.getString(2));
				fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs
                        .getString(3)));
                resultArrayList.add(fm);
            }

            // a star finishing method exists: list all finishing methods of the product instead
            if (finMethStar != null)
            {
                stmt.close();
                sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
                      .append(PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                            "FINISHINGMETHOD", String.valueOf(languageID)))
					  .append(" from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  ").append(
                            " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").append(
                            " order by FM.CODE ").toString();
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                rs = stmt.executeQuery();
                resultArrayList = new ArrayList(rs.getFetchSize());

                while (rs.next())
                {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
					fm.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(fm);
                }
            }
            return resultArrayList;
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * @param b
     */
    @Override
    public void setWashCOGPriceSeparate(boolean b)
    {
        washCOGPriceSeparate = b;
    }

    /**
     * Get Price list per Invoice frequency
     * 
     * @param plpc
     * @throws ServerArchipelException
     */
    public ArrayList getAllCustomerInvoiceFrequencyPrices(ProductListPerCustomer plpc)
          throws ServerArchipelException
    {

        // Only lists whose rent price depends on invoice frequency have these rows; for all others
        // the result is null, not an empty list.
        if (!plpc.isInvoiceFreqRelatedRentPrice())
            return null;

        Connection con =  Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = new StringBuilder("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, INVOICEFREQUENCYNUMBER, " 
			                + "SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n "
					        +", CREATIONTIMESTAMP \n")
					.append((hasPriceRatification()) ?" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "") 
					.append(" , SIZEBILLINGGROUP_ID ")
					.append("from CUSTOMERRENTPRICE ")
					.append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
					.append("TYPEOFRENT = ?")
					.toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // Rows are filtered by the rent type derived from the under-use flag, and the same
            // value is stored on each price, so loaded prices always carry the type they were
            // selected with.
            stmt.setInt(2, plpc.getRentType(hasUnderUse()));
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                // column positions depend on whether the ratification columns are selected
                byte index = 1;            	
                byte idIndex = index++;
                byte priceIndex = index++;
                byte startDateIndex = index++;
                byte invoiceFreqIndex = index++;
                byte systemUserIndex = index++;
                byte timestampIndex = index++;
                byte creationUserIndex = index++;
                byte creationTimestampIndex = index++;
                byte ratificationStartIndex = 0;
                byte ratificationUserIndex = 0;
                byte ratificationTimestampIndex = 0;
                if (hasPriceRatification()) {
                    ratificationStartIndex = index++;
                    ratificationUserIndex = index++;
                    ratificationTimestampIndex = index++;
                }
                
                byte sizeBillingGroupIndex = index++;
                long sizeBillingGroupID;
                
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idIndex));
                crp.setPrice(rs.getDouble(priceIndex));
                crp.setStartDate(rs.getDate(startDateIndex));
                crp.setProductListPerCustomer(plpc);
                crp.setInvoiceFrequencyNumber(rs.getInt(invoiceFreqIndex));
                crp.setTypeOfRent((byte)plpc.getRentType(hasUnderUse()));
                crp.setSystemUserID(rs.getLong(systemUserIndex));
                crp.setTimestamp(rs.getTimestamp(timestampIndex));
                
                crp.setCreationUserID(rs.getLong(creationUserIndex));
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampIndex));                    

                if (hasPriceRatification())
                {
                    crp.setRatificationStartDate(rs.getDate(ratificationStartIndex));
                    crp.setRatificationUserID(rs.getLong(ratificationUserIndex));                
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampIndex));                    
                }
                // SIZEBILLINGGROUP_ID is nullable; getLong returns 0 for SQL NULL, so wasNull is
                // the only way to tell "no group" from an ID of 0.
                sizeBillingGroupID = rs.getLong(sizeBillingGroupIndex);
                if ( !rs.wasNull() )
                {
                    crp.setSizeBillingGroup( new SizeBillingGroup( sizeBillingGroupID) );
                    // Each price with a group triggers one extra load through pdSizeBillingGroup
                    // on the same thread's transaction, so a list of n prices may cost n further
                    // queries.
                    pdSizeBillingGroup.load( crp.getSizeBillingGroup() );                                    
                }
                                
                al.add(crp);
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
        // On an exception the handler runs and whatever has been collected so far is returned,
        // which may be null if the failure came before the list was created.
        return al;
    }



}
