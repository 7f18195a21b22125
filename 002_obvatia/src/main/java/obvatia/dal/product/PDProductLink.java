/*
 * Loads product links from PRODUCT_LINK, either as a light list matching selection criteria or as
 * one full record. Two description helpers, bound after injection to PRODUCT_DESC and
 * PRODUCT_LINK_DESC, supply descriptions: the linked product's when there is a product, otherwise
 * the link's own. create and store are deprecated stubs that write nothing.
 */
package obvatia.dal.product;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProductLink extends PersistenceDelegate<ProductLink> implements IPDProductLink
{
	private final DescriptionObjectPDHelper pdDescriptionObject; 
	private final DescriptionObjectPDHelper pdLinkDescriptionObject; 

	@Autowired
	public PDProductLink(DescriptionObjectPDHelper pdDescriptionObject, 
						 DescriptionObjectPDHelper pdLinkDescriptionObject) 
	{
		this.pdDescriptionObject = pdDescriptionObject; 
		this.pdLinkDescriptionObject = pdLinkDescriptionObject;
		LOAD = 
			"select product_link_id, product_id, code, legacyproductcode, systemuser_id, timestamp from PRODUCT_LINK " + 
			"where product_link_id = ? "; 
	}
	
	/**
	 * Runs after construction, so each helper has its description table before any loadInfo call
	 * uses it.
	 */
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("PRODUCT_DESC"); 
		pdLinkDescriptionObject.initialize("PRODUCT_LINK_DESC"); 
	}

	public ArrayList<ProductLink> getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductLink> al = null;
		try 
		{
			// 0=0 keeps the statement valid when there are no criteria and lets a criteria clause
			// be appended with AND.
			String sqlStatement = "SELECT product_link_id, systemuser_id, timestamp FROM PRODUCT_LINK " +
									"WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Binding only when getSQLWhere produced a clause keeps the number of bound values
			// equal to the number of placeholders.
			if(sqlWhere != null)
			{
				// binding variables
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<ProductLink>(rs.getFetchSize());
			// Only the ID, user and timestamp are filled. The product, code and descriptions come
			// from loadInfo.
			while(rs.next())
			{
				long id = rs.getLong(1);  
				ProductLink productlink = new ProductLink(id); 
				productlink.setSystemUserID(rs.getLong(2)); 
				productlink.setTimestamp(rs.getTimestamp(3)); 
				al.add(productlink); 
			}
			return al;
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return al;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		} 
	}
	@Override
	public void loadInfo(PreparedStatement stmt, ProductLink po) throws Exception 
	{
		ProductLink productlink = po;
		ResultSet rs = null; 
		try 
		{
			stmt.setLong(1, productlink.getID()); 
			rs = stmt.executeQuery(); 
			// A missing link is reported as an SQLException with NO_DATA_FOUND.
			if (!rs.next()) 
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			long productId = rs.getLong(2); 
			// getLong returns 0 for SQL NULL, so wasNull is what separates a link without a
			// product from one with a product ID.
			if(rs.wasNull())
			{
				productlink.setProduct(null); 
			}
			else
			{
				productlink.setProduct(new Product(productId)); 
			}
			productlink.setCode(rs.getString(3)); 
			productlink.setLegacyProductCode(rs.getString(4)); 
			productlink.setSystemUserID(rs.getLong(5)); 
			productlink.setTimestamp(rs.getTimestamp(6)); 
			
			// descriptions and long descriptions 
			ArrayList descriptionsAndLongDescriptions = null; 
			// Without a product, the link's own descriptions are loaded by link ID. With one, the
			// product's descriptions are loaded by product ID.
			if(productlink.getProduct() == null)
			{
				descriptionsAndLongDescriptions = (ArrayList) pdLinkDescriptionObject.loadCodesAndDescriptions(productlink.getProduct() != null? productlink.getProduct().getID() : productlink.getID()); 
			}
			else
			{
				descriptionsAndLongDescriptions = (ArrayList) pdDescriptionObject.loadCodesAndDescriptions(productlink.getProduct() != null? productlink.getProduct().getID() : productlink.getID()); 
			}
			// Only the first element of the helper's result is used as the description list.
			productlink.setAllDescriptions((ArrayList) descriptionsAndLongDescriptions.get(0));
		} 
		finally 
		{
			DbUtils.close(rs);
		} 
	}
	/**
	 * Deprecated: inserts nothing and returns -1.
	 */
	@Deprecated
	public long create(PreparedStatement stmt, ProductLink po, long sysUserID) throws Exception 
	{
		return -1; 
	}
	/**
	 * Deprecated: writes nothing.
	 */
	@Deprecated
	public void store(PreparedStatement stmt, ProductLink obj, long sysUserID) throws Exception 
	{
	}
	
}
