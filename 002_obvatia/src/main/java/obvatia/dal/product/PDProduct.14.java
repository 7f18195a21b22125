package obvatia.dal.product;

import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for products.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
	/**
	 * @see IPDProduct#getAllProductsPerCustomerForStock(long, long, boolean)
	 */
	@Override
	public ArrayList getAllProductsPerCustomerForStock(final long businessUnitID , final long customerID ,final boolean onlyActive) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "+
								" and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND  PRODUCT.RECORDPASSIVESTOCK ='Y' AND PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED ='Y' ";

			// The business-unit filter is added only for a positive ID. Zero or a negative value
			// skips it, and then no placeholder is bound for it below.
			if (businessUnitID > 0) {
				sqlStatement += "and exists (select 1 " +
								"from CUSTOMERACTIVITIES, PRODUCTGROUP " +
								"where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and " +
								"CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? and " +
								"CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and " +
								"PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID) ";
			}

			// With onlyActive, a customer line must cover today inclusively at both ends.
			// Otherwise any line not yet inactive counts, including lines that only become active
			// in the future.
			if (onlyActive)
			{
				sqlStatement += " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			}
			else
			{
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ";
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are numbered in the order the clauses were appended: customer, then the
			// optional business unit, then today's date. The conditions here must mirror the
			// string building above.
			int idx=1;
			stmt.setLong(idx++, customerID);

			if (businessUnitID > 0) {
				stmt.setLong(idx++, businessUnitID);
			}

			// Today is taken from the server clock at call time, not from the database.
			java.sql.Date today = new java.sql.Date (System.currentTimeMillis());
			stmt.setDate(idx++, today);
			rs = stmt.executeQuery();

			// The fetch size only sizes the list at the start and does not limit how many rows are
			// read.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			Product product;
			while(rs.next())
			{
				// Column 1 is the distinct product ID. loadInfo fills in the rest of each product
				// one at a time.
				product = new Product(rs.getLong(1));
				this.loadInfo(product);
				resultArrayList.add(product);
			}
			// On any exception the handler is called and the method falls through to return null,
			// so callers must accept null as well as an empty list.
			return resultArrayList;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null ;
	}
	
	/**
	 * This method returns all the products that a distribution Point has.
	 *
	 *@param customerID contains the customer ID
	 *@param distribPointID contains the distribution point ID
	 *@param departmentID contains the department ID
	 *@param deliveryDate must be passed so we can check which dates have a standarddelivery for the given delivery date
	 *
	 *@exception ServerArchipelException
	 *@return ArrayList contains the products found per distribution point.
	 */
	@Override
	public ArrayList getAllProductsPerDistributionPoint(final long customerID, final long distribPointID, final long departmentID, final Date deliveryDate, final boolean onlySER)
		throws ServerArchipelException{
			// Convenience overload that does not restrict results to the pack-type filter
			// (isORPack false).
			return this.getAllProductsPerDistributionPoint(customerID, distribPointID, departmentID, deliveryDate, onlySER,false);
		}

	/**
	 *{@inheritDoc}
	 */
	@Override
	public ArrayList getAllProductsPerDistributionPoint(final long customerID, final long distribPointID, final long departmentID, final Date deliveryDate, final boolean onlySER, final boolean isORPack)
		throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		
		try
		{						
			// Builds one statement whose placeholders are, in order: customer, distribution point,
			// department, then the delivery date twice. The optional onlySER and isORPack
			// fragments add no placeholders, so the fixed binding below stays valid whatever flags
			// are passed.
			sqlStatement = new StringBuilder("select distinct P.PRODUCT_ID \n")
			 .append("\t\t\t from  STANDARDDELIVERYLINE SDL\t\n")
             .append("             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n")
             .append("             STANDARDDELIVERY SD, \n")
             .append("             standarddeliveryamount sda, \n")
			 .append("\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n")
             .append("             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n")
			 .append("\t\t\t where \n")
			 .append("\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n")
			 .append("\t\t\t       DIP.ACTIVE = 'Y' AND  \n")
			 .append("\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n")
			 .append("\t\t\t       DEP.ACTIVE = 'Y' AND       \n")
			 .append("\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n")
			 .append("\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n")
			 .append("\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n")
			 .append("\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? and \n")
             .append("            DEP.DEPARTMENT_ID = ? and \n")
             .append("            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n")
             .append("            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n")
             .append("            P.TYPEOFMERCHANDISE <> 5 AND \n")
             .append("            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n")
             .append("            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n")
             .append("            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n")
             .append("            sda.day_id = D.DAY_ID \n")
             .append(onlySER ? "and exists " +
                     "(select 1 " +
                     "from productlistpercustomer plpc " +
                     "            where plpc.productlistpercustomer_id = sdl.productlistpercustomer_id " +
                     "              and plpc.straightevenexchange = 'Y')" : "")
             .append(isORPack ? "and P.PACKTYPE = 2" : "")
             .append("            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n")
             .append(		 "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n")
             .append(		 "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n")
             .append(		 "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n")
			.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, distribPointID);
			stmt.setLong(3, departmentID);
			// The same delivery date fills both ends of the window: a line counts when it became
			// active on or before that date and goes inactive strictly after it. A line whose
			// DATEINACTIVE equals the delivery date is excluded.
			stmt.setDate(4, deliveryDate);
			stmt.setDate(5, deliveryDate);
			rs = stmt.executeQuery();
			
			// getFetchSize is only a driver hint used as the starting capacity. The list still
			// grows as rows are read, and a hint of zero is allowed.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			Product product;
			while(rs.next())
			{
				// Only the ID comes from the query; loadInfo fills in the rest of the product, so
				// each row costs a further load.
				product = new Product(rs.getLong(1));
				this.loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null ;
	}
	
	/** 
	 * This method will return a list of products they are related with an specific treatment check scheme.
	 * The products will return the basic values for code, descriptions, product group, fabric, washing process,
	 * type of merchandise and supplier.
	 * <br>If a selectionCriteria is passed a where clause that filters the data is created.
	 * 
	 * @return Returns the list of products of the specific treatment check scheme.
	 *
	 * @param treatmentCheckSchemeID The ID of the treatment check scheme.
	 * @param sc The selection criteria to filter the data that will be returned.
	 * 
	 * @throws ServerArchipelException With the exception that come from the server.
	 */
	@Override
	public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) 
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> products = null;
		Product product;
		String sqlStatement = null;
		long langID;
		String whereClause;
		
		try
		{
			// Placeholders 1 to 4 are the session language, used for the product, product group,
			// fabric and washing process descriptions. Placeholder 5 is the treatment check
			// scheme. Extra filter placeholders from the selection criteria start at 6.
			sqlStatement = 
				"select product.code,\n" +
				"       (select pd.description\n" + 
				"          from product_desc pd\n" + 
				"         where pd.product_id = product.product_id\n" + 
				"           and pd.language_id = ?),\n" + 
				"       (select pg.code\n" + 
				"          from productgroup pg\n" + 
				"         where pg.productgroup_id = product.productgroup_id),\n" +
				"       (select f.code from fabric f where f.fabric_id = product.fabric_id),\n" + 
				"       (select wp.code\n" + 
				"          from washingprocess wp\n" + 
				"         where wp.washingprocess_id = product.washingprocess_id),\n" + 
				"       (select pgd.description\n" + 
				"          from productgroup_desc pgd\n" + 
				"         where pgd.productgroup_id =\n" + 
				"               (select pg.productgroup_id\n" + 
				"                  from productgroup pg\n" + 
				"                 where pg.productgroup_id = product.productgroup_id)\n" + 
				"           and pgd.language_id = ?),\n" + 
				"       (select fd.description\n" + 
				"          from fabric_desc fd\n" + 
				"         where fd.fabric_id =\n" + 
				"               (select f.fabric_id\n" + 
				"                  from fabric f\n" + 
				"                 where f.fabric_id = product.fabric_id)\n" + 
				"           and fd.language_id = ?),\n" + 
				"       (select wpd.description\n" + 
				"          from washingprocess_desc wpd\n" + 
				"         where wpd.washingprocess_id =\n" + 
				"               (select wp.washingprocess_id\n" + 
				"                  from washingprocess wp\n" + 
				"                 where wp.washingprocess_id = product.washingprocess_id)\n" + 
				"           and wpd.language_id = ?),\n" + 
				"       product.typeofmerchandise,\n" + 
				"       (select s.suppliernumber\n" + 
				"          from supplier s\n" + 
				"         where s.supplier_id = product.supplier_id),\n" + 
				"       (select s.name from supplier s where s.supplier_id = product.supplier_id),\n" +
				"       product.systemuser_id,\n" + 
				"\t\t\t\tproduct.timestamp\n" +
				"  from product where product.treatmentcheckscheme_id = ?\n";
			
			// A null where clause means no criteria filter; in that case neither the extra text
			// nor its bind variables are added.
			whereClause = this.getSQLWhere(sc);
			if(whereClause != null) sqlStatement += " and " + whereClause;

			stmt = con.prepareStatement(sqlStatement);
			// All description subselects use the current session language, so the text returned
			// depends on the caller's session.
			langID = this.getSession().getCurrentLanguage().getID();
			stmt.setLong(1, langID);
			stmt.setLong(2, langID);
			stmt.setLong(3, langID);
			stmt.setLong(4, langID);
			stmt.setLong(5, treatmentCheckSchemeID);
			// The index 6 follows the five fixed placeholders above. Adding a placeholder to the
			// base query means shifting this start index.
			if(whereClause != null) this.doBindVariables(6, stmt, sc);
			rs = stmt.executeQuery();

			products = new ArrayList<Product>(rs.getFetchSize());
			while(rs.next())
			{
				// Only the fields the select provides are set. The product has no ID, and the
				// related objects are fresh instances holding just a code or name.
				product = new Product();
				product.setCode(rs.getString(1));
				product.setShortDescription(rs.getString(2));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(3));
				product.setFabric(new Fabric());
				product.getFabric().setCode(rs.getString(4));
				product.setWashingProcess(new WashingProcess());
				product.getWashingProcess().setCode(rs.getString(5));
				// The column order here must match the select list. Columns 6 to 8 are read into
				// these setters even though the select fills them with the group, fabric and
				// washing process descriptions.
				product.setABCCode(rs.getString(6));
				product.setLegacyProductCode(rs.getString(7));
				product.setSortAddress(rs.getString(8));
				product.setTypeOfMerchandise(rs.getInt(9));
				product.setSupplier(new Supplier());
				// getInt returns 0 when the supplier number is SQL NULL, so a product without a
				// supplier shows supplier number 0.
				product.getSupplier().setSupplierNumber(rs.getInt(10));
				product.getSupplier().setName(rs.getString(11));
				product.setSystemUserID(rs.getLong(12));
				// Column 13 is the row timestamp.
				product.setTimestamp(rs.getTimestamp(13));
				products.add(product);
			}

			return products;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null ;
	}

	/**
	 * Maps a product property name to its database column or SQL expression.
	 */
	public String getDBColumnByPropertyName(String property)
	{
		// Throws IllegalArgumentException for an unknown property, so each filter or sort property
		// must be listed here. Names are matched exactly, and case matters. Several entries refer
		// to table aliases (a, pdm, PARENTPRODUCT, PRODUCT_DESC and others) that must exist in the
		// query that uses the column. The language-dependent entries place the current session
		// language ID directly into the SQL text.
		if(property.equals("description"))
			return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
			 		"PRODUCT", String.valueOf(this.getSession().getCurrentLanguage().getID()));
		else if(property.equals("code")) return "PRODUCT.CODE";
		else if(property.equals("longDescription"))
			return PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID",
			 	"PRODUCT", String.valueOf(this.getSession().getCurrentLanguage().getID()));
		else if(property.equals("shortDescription")) return "PRODUCT.SHORTDESCRIPTION";
		else if(property.equals("autoReplacement")) return "PRODUCT.AUTOREPLACEMENT";
		else if(property.equals("garmentSet")) return "PRODUCT.GARMENTSET";
		else if(property.equals("active")) return "PRODUCT.ACTIVE";
		else if(property.equals("legacyProductCode")) return "PRODUCT.LEGACYPRODUCTCODE";
		else if(property.equals("minimumTurnAround")) return "PRODUCT.MINIMUMTURNAROUND";
		else if(property.equals("model")) return "PRODUCT.MODEL";
		else if(property.equals("occupancyRelated")) return "PRODUCT.OCCUPANCYRELATED";
		else if(property.equals("pack")) return "PRODUCT.PACK";
		else if(property.equals("packingAmount")) return "PRODUCT.PACKINGAMOUNT";
		else if(property.equals("packingSequence")) return "PRODUCT.PACKINGSEQUENCE";
		else if(property.equals("recordPassiveStock")) return "PRODUCT.RECORDPASSIVESTOCK";
		else if(property.equals("soilCountMethod")) return "PRODUCT.SOILCOUNTMETHOD";
		else if(property.equals("specialSize")) return "PRODUCT.SPECIALSIZE";
		else if(property.equals("theoreticalWeight")) return "PRODUCT.THEORETICALWEIGHT";
		else if(property.equals("typeOfMerchandise")) return "PRODUCT.TYPEOFMERCHANDISE";
		else if(property.equals("volumeUnits")) return "PRODUCT.VOLUMEUNITS";
		else if(property.equals("parentProduct.code")) return "a.CODE";
		else if(property.equals("parentProduct")) return "PRODUCT.PARENTPRODUCT_ID";
		else if(property.equals("invoiceColumn")) return "PRODUCT.INVOICECOLUMN";
		else if(property.equals("maxWashes")) return "PRODUCT.MAXWASHES";
		else if(property.equals("exchangeMethod")) return "PRODUCT.EXCHANGEMETHOD";
		else if(property.equals("squareMeters")) return "PRODUCT.SQUAREMETERS";
		else if(property.equals("language_id")) return "PRODUCT_DESC.LANGUAGE_ID";
		else if(property.equals("businessunit_id")) return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
		else if(property.equals("RANKING")) return "PRODUCTRANKING.RANKING";
		else if(property.equals("productGroup")) return "PRODUCT.PRODUCTGROUP_ID";
		else if(property.equals("parentproductgroup_id")) return "PARENTPRODUCT.PRODUCTGROUP_ID";		
		else if(property.equals("product_id")) return "PRODUCT.PRODUCT_ID";
		else if(property.equals("uniquePoolItem")) return "PRODUCT.UNIQUEPOOLITEM";
		else if(property.equals("putUpType")) return "PRODUCT.PUTUPTYPE";
		else if(property.equals("finishingcode")) return "FINISHINGCODE.FINISHINGCODE";
		else if(property.equals("fulfillmentgroup")) return "PRODUCT.FULFILLMENTGROUP";
		else if(property.equals("misproduct")) return "MISPRODUCT.CODE";
		else if(property.equals("benchmarkrelevant")) return "PRODUCT.BENCHMARKRELEVANT";
		else if(property.equals("storageLine")) return "pdm.STORAGELINE";
		else if(property.equals("overFlowLine")) return "pdm.OVERFLOWLINE";
		else if(property.equals("overFlowLine2")) return "pdm.OVERFLOWLINE2";
		else if(property.equals("cleanLine")) return "pdm.CLEANLINE";
		else if(property.equals("amberWeight")) return "pdm.AMBERWEIGHT";
		else if(property.equals("redWeight")) return "pdm.REDWEIGHT";
		else if(property.equals("overWeight")) return "pdm.OVERWEIGHT";
		else if(property.equals("dryProgram")) return "pdm.DRYPROGRAM";
		else if(property.equals("maxcartqty")) return "PRODUCT.MAXCARTQTY";
		else if(property.equals("optimafactor")) return "PRODUCT.OPTIMAFACTOR";
		else if(property.equals("packType")) return "PRODUCT.PACKTYPE";
		else if(property.equals("productGroupCode")) return 	"       (select pg.code\n" + 
				"          from productgroup pg\n" + 
				"         where pg.productgroup_id = product.productgroup_id)";
		else if(property.equals("fabricCode")) return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
		else if(property.equals("washingProcessCode")) return 	"       (select wp.code\n" + 
				"          from washingprocess wp\n" + 
				"         where wp.washingprocess_id = product.washingprocess_id)";
		else if(property.equals("productGroupDesc")) return 	"       (select pgd.description\n" + 
				"          from productgroup_desc pgd\n" + 
				"         where pgd.productgroup_id =\n" + 
				"               (select pg.productgroup_id\n" + 
				"                  from productgroup pg\n" + 
				"                 where pg.productgroup_id = product.productgroup_id)\n" + 
				"           and pgd.language_id = "+ this.getSession().getCurrentLanguage().getID() +")";  
		else if(property.equals("fabricDesc")) return 	"       (select fd.description\n" + 
				"          from fabric_desc fd\n" + 
				"         where fd.fabric_id =\n" + 
				"               (select f.fabric_id\n" + 
				"                  from fabric f\n" + 
				"                 where f.fabric_id = product.fabric_id)\n" + 
				"           and fd.language_id = " + this.getSession().getCurrentLanguage().getID() +")";
		else if(property.equals("washingProcessDesc")) return 	"       (select wpd.description\n" + 
				"          from washingprocess_desc wpd\n" + 
				"         where wpd.washingprocess_id =\n" + 
				"               (select wp.washingprocess_id\n" + 
				"                  from washingprocess wp\n" + 
				"                 where wp.washingprocess_id = product.washingprocess_id)\n" + 
				"           and wpd.language_id = " + this.getSession().getCurrentLanguage().getID() +")";
		else if(property.equals("supplierNumber")) return 	"       (select s.suppliernumber\n" + 
				"          from supplier s\n" + 
				"         where s.supplier_id = product.supplier_id)";
		else if(property.equals("supplierName")) return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";
		else if(property.equals("productranking_id")) return "PRODUCT.PRODUCTRANKING_ID";
		else if(property.equals("lotnumberrequired")) return "PRODUCT.LOTNUMBERREQUIRED";
		else if(property.equals("minApprovalQty")) return "PRODUCT.MINAPPROVALQTY";
		else if(property.equals("totalPackWeight")) return "PRODUCT.TOTALPACKWEIGHT";
		else if(property.equals("packVolumeUnits")) return "PRODUCT.PACKVOLUMTEUNITS";
		else if (property.equals("materialBudgetProtection")) return  "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" + 
				"         when 1 then\r\n" + 
				"          'Y'\r\n" + 
				"         else\r\n" + 
				"          'N'\r\n" + 
				"       END)"; 
		else if(property.equals("customGarmentCharge")) return "PRODUCT.CUSTOMGARMENTCHARGE";
		else if(property.equals("cleanRoomBatchPairScan")) return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
		else if(property.equals("uhfTagged")) return "PRODUCT.UHFTAGGED";
		else throw new IllegalArgumentException("Wrong column property "+ property);
	}
	
	/**
	 * Properties with a known prefix are handed to the related delegate with the prefix removed.
	 * For example, "productGroup.code" is resolved as "code" by the product-group delegate. The
	 * color and fabric prefixes always map to the code column, whatever follows the dot. Anything
	 * without a listed prefix falls back to the product's own mapping.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ( property.startsWith("supplier.") ) return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
		else if(property.startsWith("color.")) return "COLOR.CODE";
		else if(property.startsWith("fabric.")) return "FABRIC.CODE";
		else if(property.startsWith("productGroup.")) return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
		else if(property.startsWith("sizeType.")) return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
		else if(property.startsWith("washingProcess.")) return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
		else if ( property.startsWith("weighingCategory.")) return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
		else if(property.startsWith("taxgroup.")) return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
		else return getDBColumnByPropertyName(property);
	}

}
