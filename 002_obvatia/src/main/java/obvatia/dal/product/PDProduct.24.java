package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence for Product rows, with lookups by customer product list, conversion state and lot
 * number. Most queries take the connection from Transaction and leave it open; only the result set
 * and statement are closed here.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDSizeDefinition pdSizeDefinition;

	private IPDFinishingMethod pdFinishingMethod;

	
	/**
	 * Get the garments for web list for the parameter customer
	 */
	@Override
	public ArrayList<Product> getGarmentsForWeb(long customerID, long languageID) throws ServerArchipelException {
		// The returned list is null if an exception is raised before the list is created, and
		// holds the rows read so far if one is raised later.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// result list
		ArrayList<Product> al = null;
		Product product = null;

		try {
			// The description subquery is bound to languageID (parameter 1) and is also the sort
			// key, so products with no description in that language are sorted by a null value.
			String sqlStatement = "select distinct p.product_id, p.code, p.image_id, \n" 
					+"(select description \n"
						+"from product_desc \n" 
						+"where product_desc.product_id = p.product_id and \n" 
							+"product_desc.language_id = ?) descr \n" 
					+"  from productlistpercustomer plpc, product p\n"
					+ " where plpc.product_id = p.product_id\n" 
					+ " and plpc.customer_id = ?\n" 
					+ " and p.typeofmerchandise = 2\n" 
					+ " order by descr \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();

			// Instantiate the result list
			al = new ArrayList<Product>(rs.getFetchSize());

			while (rs.next()) {
				
				product = new Product(rs.getLong(1));

				product.setCode(rs.getString(2));

				// The image id is read only to test it for SQL NULL. Any non-null image marks the
				// product as benchmark relevant.
				rs.getLong(3);
				if (!rs.wasNull())
					product.setBenchmarkRelevant(true);
				else
					product.setBenchmarkRelevant(false);

				String description = rs.getString(4);
				// The fallback uses the session's current language and locale, not the languageID
				// argument.
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("product", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				
				product.addDescription(new DescriptionObject('X', null, description));

				
				al.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Get all products of the customer with an active product list entry,
	 * optionally restricted to a product group
	 * 
	 * @param productGroupID
	 *            product group, ignored if not greater than 0
	 * @param customerID
	 *            customer
	 * @return the products, or null on error
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID)
			throws ServerArchipelException {	
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		// The statement is built from pieces that depend on whether a product group is set. The
		// PRODUCTGROUP table and its join and filter are added only when productGroupID > 0, so
		// parameter 3 exists only in that case.
		try {
			// get all productid 
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT";

			// add extra table if needed
			if (productGroupID > 0)
				sqlStatement = sqlStatement.concat(", PRODUCTGROUP ");

			sqlStatement = sqlStatement
					.concat(" where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
									+ " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and "
									+ " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE");

			if (productGroupID > 0)
				sqlStatement = sqlStatement
						.concat(" and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ " PRODUCTGROUP.PRODUCTGROUP_ID = ?");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Only product list entries active today count. This date is compared inclusively with
			// BETWEEN against DATEACTIVE and DATEINACTIVE.
			stmt.setDate(2, new Date(System.currentTimeMillis()));

			if (productGroupID > 0) {
				stmt.setLong(3, productGroupID);
			}

			rs = stmt.executeQuery();

			// Instantiate the result list
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// create the product object with the product id
				Product product = new Product(rs.getLong(1));
				// load all other properties
				loadInfo(product);

				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any error this method returns null rather than a partial list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Checks whether a finishing method size exists for the product and
	 * finishing method
	 * 
	 * @param productID,
	 *            fmID long
	 * @return true if exist, else false
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsFinMethodSize(long productID, long fmID) throws ServerArchipelException {
		return pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
    }


    @Override
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate,
            int productCategory) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String conditionForProductCategory = "";
        String customerField = "customer_id";

        // customerSelection picks the customer column used in the SQL text below. Values other
        // than 0-4 keep customer_id. The concatenated value is always one of these five fixed
        // names, never caller text.
        switch (customerSelection) {
        case 0:
            customerField = "customer_id";
            break;
        case 1:
            customerField = "debtor_id";
            break;
        case 2:
            customerField = "masteraccount_id";
            break;
        case 3:
            customerField = "commoncustomer_id";
            break;
        case 4:
            customerField = "othercustomer_id";
            break;
        }

        switch (productCategory) {
        case 0:
            conditionForProductCategory = " p.typeofmerchandise = ? ";
            break;
        case 1:
            conditionForProductCategory = " p.packtype = ? ";
            break;
        case 2:
            conditionForProductCategory = " p.typeofmerchandise = ? and p.packtype <> ? ";
            break;
        }
        
        
        try {
            // The query is a UNION of two halves with the same shape. The first keeps list entries
            // whose (product, size definition) pair has no productconversionsize match. The second
            // keeps entries whose list row has no conversion line and whose product has no
            // conversion at all for the customer. UNION also removes duplicate rows between the
            // halves.
            sqlStatement = new StringBuilder("  select p.product_id, ").
                append( "         p.code, ").
                append( getCFsDescriptionSubSelect("p.product_id", "product", "?")).
                append( ", ").
                append( "         s1.sizetype_id, ").
                append( "         s1.code, ").
                append( getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?")).
                append( "    from product p, sizetype s1 ").
                append( "   where ").append(conditionForProductCategory).
                append( "     and s1.sizetype_id = p.sizetype_id ").
                append( "     and p.product_id in ( ").
                append( "                    select plpc.product_id ").
                append( "                      from productlistpercustomer plpc, customer c ").
                append( "                     where plpc.customer_id = c.customer_id ").
                append( "                       and plpc.dateactive <= ? ").
                append( "                       and plpc.dateinactive > ? ").
                append( "                       and c.").append( customerField ).append(" = ? ").
                append( "            and ( ( plpc.product_id, plpc.sizedefinition_id )  not in\n").
                append( "               (select pc.sourceproduct_id, ps.sourcesizedefinition_id\n").
                append( "                  from productconversion pc\n").
                append( "                  left outer join productconversionline pcl\n").
                append( "                    on pc.productconversion_id = pcl.productconversion_id\n").
                append( "                , productconversionsize ps\n").
                append( "                 where pc.customer_link_id = plpc.customer_id\n").
                append( "                      and pc.productconversion_id=ps.productconversion_id\n").
                append( "                   and pc.sourceproduct_id = plpc.product_id\n").
                append( "                   and pc.customer_link_id = c.customer_id\n").
                append( "                   and pc.sourceproduct_id = p.product_id\n").
                append( "                   and nvl(pcl.sourceplpc_id, plpc.productlistpercustomer_id) =\n").
                append( "                       plpc.productlistpercustomer_id\n").
                append( "                   and nvl(pc.sourceproduct_id, plpc.product_id) =\n").
                append( "                       plpc.product_id\n").append("                   ) ").
                append( ")").
                append( "                         ) ").
                append( " UNION ").
                append( "  select p.product_id, ").
                append( "         p.code, ").
                append( getCFsDescriptionSubSelect("p.product_id", "product", "?")).
                append( ", ").append( "         s1.sizetype_id, ").
                append( "         s1.code, ").
                append( getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?")).
                append( "    from product p, sizetype s1 ").
                append( "   where ").append( conditionForProductCategory ).
                append( "     and s1.sizetype_id = p.sizetype_id ").
                append( "     and p.product_id in ( ").append( "                    select plpc.product_id ").
                append( "                      from productlistpercustomer plpc, customer c ").
                append( "                     where plpc.customer_id = c.customer_id ").
                append( "                       and plpc.dateactive <= ? ").
                append( "                       and plpc.dateinactive > ? ").
                append( "                       and c.").append( customerField ).append(" = ? ").
                append( "                       and plpc.productlistpercustomer_id not in\n").
                append( "               (select pcl.sourceplpc_id\n").
                append( "                  from productconversionline pcl, productconversion pc\n").
                append( "                 where pc.productconversion_id = pcl.productconversion_id\n").
                append( "                   and pc.sourceproduct_id = p.product_id\n").
                append( "                   and pc.customer_link_id = c.customer_id\n")
                .append( "                \n")
                .append( "                )\n")
                .append( "           and p.product_id not in\n")
                .append( "               (select pc.sourceproduct_id\n")
                .append( "                  from productconversion pc\n")
                .append( "                 where pc.sourceproduct_id = p.product_id\n")
                .append( "                   and pc.customer_link_id = c.customer_id) ")
                .append( "                         ) ").toString();

            // Parameters must be bound in the order the placeholders appear in the text. For each
            // half, that order is: the two description subselects in the select list (language),
            // then the category condition, then dateactive, dateinactive and the customer value.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // Category 2 has two placeholders: the first value goes to typeofmerchandise and the
            // second to packtype <>. Categories 0 and 1 each take one value.
            switch (productCategory) {
            case 0:
                stmt.setLong(idx++, 2L);
                break;
            case 1:
                stmt.setLong(idx++, 2L);
                break;
            case 2:
                stmt.setLong(idx++, 1L);
                stmt.setLong(idx++, 2L);
                break;
            }
            // Both dates are today. Together they select entries with dateactive <= today <
            // dateinactive, so the end date is exclusive here.
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);
            // The second half repeats the exact binding sequence of the first. The two blocks must
            // be changed together, or every later index shifts.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            switch (productCategory) {
            case 0:
                stmt.setLong(idx++, 2L);
                break;
            case 1:
                stmt.setLong(idx++, 2L);
                break;
            case 2:
                stmt.setLong(idx++, 1L);
                stmt.setLong(idx++, 2L);
                break;
            }
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);
            
            rs = stmt.executeQuery();

            // Instantiate the result list
            resultArrayList = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                // The column order follows the select list: product id, code, description, then
                // size type id, code, description.
                idx = 1;
                Product product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                SizeType st = new SizeType(rs.getLong(idx++));
                st.setCode(rs.getString(idx++));
                st.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                product.setSizeType(st);
                // Sizes and finishing methods are loaded with separate queries for each product,
                // using the same customer column chosen above.
                product.setAllProductSizes(pdSizeDefinition.getAllSizesForConversion(customerID, customerField, product
                        .getID()));
                product.setAllProductFinishingMethods(pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField,
                        product.getID()));                
                resultArrayList.add(product);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any error this method returns null rather than a partial list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    @Override
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID,
            long productId, int customerSelection) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPlpcEmblemTemplateInfo> resultArrayList = null;
        String customerField = "customer_id";

        // This uses the same mapping as refreshProductsForConversion: values other than 0-4 keep
        // customer_id.
        switch (customerSelection) {
        case 0:
            customerField = "customer_id";
            break;
        case 1:
            customerField = "debtor_id";
            break;
        case 2:
            customerField = "masteraccount_id";
            break;
        case 3:
            customerField = "commoncustomer_id";
            break;
        case 4:
            customerField = "othercustomer_id";
            break;
        }
        
        
        try {
            // The LEFT OUTER JOIN keeps list entries that have no emblem template. For those rows
            // the template columns come back as NULL.
            String sqlStatement = new StringBuilder("SELECT DISTINCT plpc.customer_id, plpc.sizedefinition_id, plpc.finishingmethod_id, et.emblemtemplate_id, et.code, et.description \n")
                .append("FROM productlistpercustomer plpc LEFT OUTER JOIN emblemtemplate et on plpc.emblemtemplate_id = et.emblemtemplate_id ")
                .append("    , customer c, product p \n")
                .append("WHERE plpc.customer_id = c.customer_id \n")
                .append("      AND plpc.product_id = p.product_id \n")
                .append("      AND plpc.product_id = ? \n")
                .append("      AND p.typeofmerchandise = ? \n")
                .append("      AND plpc.dateactive <= ? \n")
                .append("      AND plpc.dateinactive > ? \n")
                .append("      AND c.").append(customerField).append(" = ? \n")
                .append(" ").toString();

            stmt = con.prepareStatement(sqlStatement);
            // One date is used for both bounds, so an entry is active when dateactive <= today <
            // dateinactive.
            Date sysDate = new Date(System.currentTimeMillis());
            int idx = 1;
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, 2L);
            stmt.setDate(idx++, sysDate);
            stmt.setDate(idx++, sysDate);
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();

            // Instantiate the result list
            resultArrayList = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                idx = 1;
                DTOPlpcEmblemTemplateInfo dto = new DTOPlpcEmblemTemplateInfo();
                dto.setCustomerId(rs.getLong(idx++));
                dto.setSizeDefinitionId(rs.getLong(idx++));
                dto.setFinishingMethodId(rs.getLong(idx++));
                long id = rs.getLong(idx++);
                // wasNull refers to the emblem template id just read. A missing template is stored
                // as -1.
                if (!rs.wasNull()) {
                    dto.setEmblemTemaplateId(id);
                    dto.setEmblemTemplateCode(rs.getString(idx++));
                    dto.setEmblemTemplateDescription(rs.getString(idx++));
                } else {
                    // no emblem template: skip its code and description columns
                    dto.setEmblemTemaplateId(-1L);
                    idx++;
                    idx++;
                }
                resultArrayList.add(dto);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

	@Override
	public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
		// "0 = 0" lets SelectionCriteria append its conditions, which presumably start with AND.
		String sqlStatement = "SELECT PRODUCT.UNIQUEPOOLITEM FROM PRODUCT WHERE 0 = 0 ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9);
		
		String s = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
		
		// Only the exact value "Y" counts as true. Null, no row, or any other value gives false.
		return "Y".equals(s);
	}

	@Override
	public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, long webUserLanguageId) throws ServerArchipelException {

		// This list is never null. After an error it holds the rows read so far.
		ArrayList<Product> list = new ArrayList<Product>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			
			sqlStatement = 
			     " SELECT distinct p.product_id, p.code, (SELECT pd.description FROM product_desc pd WHERE pd.product_id = p.product_id AND pd.language_id = ?) \n"
				+" FROM product p, productlistpercustomer plpc \n"
				+" WHERE p.product_id = plpc.product_id \n"
				+"       AND p.typeofmerchandise = ? \n"
				+"       AND plpc.customer_id = ? \n"
				+" ORDER BY p.code ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;

			stmt.setLong(idx++, webUserLanguageId);
			// This bind fills the typeofmerchandise placeholder.
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, customerId);			

			Product p = null;
			
			rs = stmt.executeQuery();
			while (rs.next()) {
			
				idx = 1;
				
				// products
				p = new Product(rs.getLong(idx++));
				p.setCode(rs.getString(idx++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));

				list.add(p);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID)
			throws ServerArchipelException {

		ArrayList list = new ArrayList();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The two description subselects sit in the select list, before the WHERE clause, so their
		// language parameters are bound first. The optional pieces are appended in the same order
		// they are bound below.
		String sqlStatement =
		new StringBuilder("select vlr.lotnumber, bu.code, bu.description, sd.code,")
			.append (getCFsDescriptionSubSelect("vlr.sizedefinition_link_id", "sizedefinition", "?"))
			.append (" , vlr.quantity, vlu.quantity, vlr.Businessunit, vlr.Sizedefinition_link_id, ")
			.append( "vlr.Product_link_id, p.code, ")
			.append( getCFsDescriptionSubSelect("vlr.product_link_id", "product", "?"))
			.append (" from v_lotnumberreceived vlr left outer join v_lotnumberused vlu \n")
			.append( "                                                   on vlr.product_link_id = vlu.product_id and ")
			.append( "                         vlr.sizedefinition_link_id = vlu.sizedefinition_id\n")
			.append( "                         and vlr.lotnumber = vlu.lotnumber,\n")
			.append( "     sizedefinition sd,\n")
			.append( "     businessunit bu,\n")
			.append( "     product p\n")
			.append( "where vlr.product_link_id = ? ")
			.append( " and p.product_id = vlr.product_link_id ")
			.append(lotNumber != null && lotNumber.length() > 0 ? " and vlr.lotnumber like ?||'%'" : "")
			.append( businessUnitID > 0 ? " and vlr.businessunit = ?" : " and vlr.businessunit in (select businessunit_id from businessunitsperusergroup buu where buu.usergroup_id = ?)")
			.append( " and vlr.businessunit = bu.businessunit_id and sd.sizedefinition_id = vlr.sizedefinition_link_id")
			.append(showOnlyAvailable ? " and vlr.quantity > nvl(vlu.quantity, 0)" : "").toString(); 

		DTOProductLotNumber dto;
		
		try {

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, productID);

			// These conditions must stay the same as the ones used while building the SQL, or the
			// parameter indexes no longer match the placeholders.
			if (lotNumber != null && lotNumber.length() > 0) {
				stmt.setString(index++, lotNumber);
			}
			
			if (businessUnitID > 0) {
				stmt.setLong(index++, businessUnitID);
			}
			
			else {
				long userGroupID = getSession().getSysUserProfile().getUserGroup().getID();
				stmt.setLong(index++, userGroupID);
				
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				
				// lot number received
				dto = new DTOProductLotNumber();
				
				dto.setLotNumber(rs.getString(1));
				dto.setBusinessUnitCode(rs.getString(2));
				dto.setBusinessUnitDescription(rs.getString(3));
				dto.setSizeDefinitionCode(rs.getString(4));
				dto.setSizeDefinitionDescription(rs.getString(5));
				dto.setQuantityVLR(rs.getInt(6));
				// getInt returns 0 when no used-quantity row joined.
				dto.setQuantityVLU(rs.getInt(7));
				dto.setBusinessUnitID(rs.getLong(8));
				dto.setSizeDefinitionID(rs.getLong(9));
				dto.setProductID(rs.getLong(10));
				dto.setProductCode(rs.getString(11));
				dto.setProductDescription(rs.getString(12));
				
				list.add(dto);				
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		// This list is never null. After an error it holds the rows read so far.
		return list;
	}

}
