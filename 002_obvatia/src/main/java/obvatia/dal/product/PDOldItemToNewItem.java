/*
 * Stores records in OLDITEMTONEWITEM that pair an old product, size definition and finishing
 * method with new ones, and runs the batch that moves references from old to new across the tables
 * listed in CONVERTPRODUCTTABLELIST. create, store and loadInfo fill the CREATE, STORE and LOAD
 * statements built in the constructor. getCollection builds its own query and filters it through
 * getDBColumnByProperty. convertOldProductToNewProduct first resets document flags with
 * fillAuxiliaryStatus, then handles every status-1 record: for each listed table,
 * doExtraCheckForSelectedTable logs conflicts and convertForSelectedTable runs the update. It then
 * inserts missing group and activity rows and sets the record to status 3, committing one record
 * at a time.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.OldItemToNewItem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * Every method takes its connection from Transaction and ends work with Transaction.commit or
 * rollback, so a rollback issued in the conversion undoes all uncommitted work on that
 * transaction, not only the statements opened in that method.
 */
@Repository
public final class PDOldItemToNewItem extends PersistenceDelegate<OldItemToNewItem> implements IPDOldItemToNewItem
{
	/**
	 * Table types come from CONVERTPRODUCTTABLELIST.tabletype and choose the key columns that
	 * prepareUpdateTable rewrites. Types 1 and 2 use product_id and sizedefinition_id, and type 1
	 * adds finishingmethod_id. Types 3 and 4 use product_link_id and sizedefinition_link_id, and
	 * type 3 adds finishingmethod_id. Type 5 uses product_id only and type 6 uses product_link_id
	 * only.
	 */
	private static final int TYPE_PRODUCT_SIZE_FINISHINGMETHOD = 1;
	private static final int TYPE_PRODUCT_SIZE = 2;
	private static final int TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD = 3;
	private static final int TYPE_PRODUCTLINK_SIZELINK = 4;
	private static final int TYPE_PRODUCT = 5;
	private static final int TYPE_PRODUCTLINK = 6;

	/** Used to get the ID of the "star" size definition during the conversion
	 */
	private IPDSizeDefinition pdSizeDefinition;
	
	/**
	 * Simple constructor
	 */
	public PDOldItemToNewItem()
	{
		// Twelve placeholders, bound by createOrStore in this column order: the new ID from
		// getTableNextID first, and markedasinactive ('Y' or 'N'), the acting user and the current
		// time last.
		CREATE = "insert into OLDITEMTONEWITEM (olditemtonewitem_id, oldproduct_id, oldsizedefinition_id, oldfinishingmethod_id, " +
				"newproduct_id, newsizedefinition_id " +
				"	, newfinishingmethod_id, conversiondate, status, markedasinactive, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// Same columns as CREATE but without the key, which moves to the twelfth placeholder in
		// the WHERE clause. createOrStore binds the key last, and only for a store.
		STORE = "update OLDITEMTONEWITEM set oldproduct_id = ?, oldsizedefinition_id = ?, oldfinishingmethod_id = ?, newproduct_id = ?,  "
				+ "	newsizedefinition_id = ?, newfinishingmethod_id = ?, conversiondate = ?, status = ?, markedasinactive = ?, " +
						"systemuser_id = ?, timestamp = ?   where olditemtonewitem_id = ?";

		// Each of the six description sub-selects takes one placeholder, which loadInfo binds to
		// the current language ID, so the record ID is placeholder 7. Product b and sizedefinition
		// c are inner-joined: a record whose old product or old size row is missing returns no
		// row, and loadInfo then throws NO_DATA_FOUND. The old finishing method and all new
		// references are outer-joined and may be NULL. loadInfo reads the 32 columns by position,
		// so a column added here must be matched there.
		LOAD = new StringBuilder("select a.olditemtonewitem_id, a.oldproduct_id, b.code, ").
				append(getCFsDescriptionSubSelect("A.OLDPRODUCT_ID", "PRODUCT")).append(", ").
				append("b.model, b.active, ").
				append("a.oldsizedefinition_id, c.code, ").
				append(getCFsDescriptionSubSelect("A.OLDSIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ").
				append("a.oldfinishingmethod_id, d.code, ").
				append(getCFsDescriptionSubSelect("A.OLDFINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ").
				append("a.newproduct_id, e.code, ").
				append(getCFsDescriptionSubSelect("A.NEWPRODUCT_ID", "PRODUCT")).append(", ").
				append("e.model, e.active, ").
				append("a.newsizedefinition_id, f.code, ").
				append(getCFsDescriptionSubSelect("A.NEWSIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ").
				append("a.newfinishingmethod_id, g.code, ").
				append(getCFsDescriptionSubSelect("A.NEWFINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", "). 
				append("b.sizetype_id, e.sizetype_id, CONVERSIONDATE, STATUS, a.SYSTEMUSER_ID, a.TIMESTAMP, b.typeofmerchandise, e.typeofmerchandise, a.markedasinactive ").
				append("from olditemtonewitem a left outer join finishingmethod d on a.oldfinishingmethod_id = d.finishingmethod_id ").
				append("left outer join product e on a.newproduct_id = e.product_id ").
				append("left outer join sizedefinition f on a.newsizedefinition_id = f.sizedefinition_id ").
				append("left outer join finishingmethod g on a.newfinishingmethod_id = g.finishingmethod_id, ").
				append(" product b, sizedefinition c ").
				append(" where a.oldproduct_id = b.product_id and ").
				append("       a.oldsizedefinition_id = c.sizedefinition_id and ").
				append("       a.olditemtonewitem_id = ? ").toString();

		REMOVE = "delete from OLDITEMTONEWITEM where olditemtonewitem_id = ?";
	}

	/**
	 * Returns the old-to-new item conversions that correspond to the given
	 * criteria, with:
	 * <p>
	 * 		* olditemtonewitem_id
	 * <p>
	 * 		* oldproduct_id, code, description
	 * <p>
	 * 		* oldsizedefinition_id, code, description
	 * <p>
	 * 		* oldfinishingmethod_id, code, description
	 * <p>
	 * 		* newproduct_id, code, description
	 * <p>
	 * 		* newsizedefinition_id, code, description
	 * <p>
	 * 		* newfinishingmethod_id, code, description
	 * <p>
	 * 		* conversiondate
	 * <p>
	 * 		* status
	 * <p>
	 * 		* systemuser_id
	 * <p>
	 * 		* timestamp
	 * @param sc selection criteria
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<OldItemToNewItem> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// The connection belongs to Transaction and is not closed here; the finally block closes
		// only the result set and the statement.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<OldItemToNewItem> al = null;
		// Every description built below is tagged with this language, because the sub-selects
		// return text in the session's current language only.
		Language crtLanguage = getSession().getCurrentLanguage();

		try 
		{
			// Column positions here differ from LOAD: dates and user come first, and model comes
			// before code. The loop below reads them by position. The old finishing method and all
			// new references are outer-joined, so their ID and code columns can be NULL.
			String sqlStatement = new StringBuilder("select a.olditemtonewitem_id, a.conversiondate, a.status, a.systemuser_id, a.timestamp, ").
					append("a.oldproduct_id, b.model, b.code, ").
					append(getCFsDescriptionSubSelect("A.OLDPRODUCT_ID", "PRODUCT")).append(", ").
					append("a.oldsizedefinition_id, c.code, ").
					append(getCFsDescriptionSubSelect("A.OLDSIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ").
					append("a.oldfinishingmethod_id, d.code, ").
					append(getCFsDescriptionSubSelect("A.OLDFINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ").
					append("a.newproduct_id, e.model, e.code, ").
					append(getCFsDescriptionSubSelect("A.NEWPRODUCT_ID", "PRODUCT")).append(", ").
					append("a.newsizedefinition_id, f.code, ").
					append(getCFsDescriptionSubSelect("A.NEWSIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ").
					append("a.newfinishingmethod_id, g.code, ").
					append(getCFsDescriptionSubSelect("A.NEWFINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", "). 
					append("b.active, b.typeofmerchandise, e.active, e.typeofmerchandise, a.markedasinactive ").
					append("from olditemtonewitem a left outer join finishingmethod d on a.oldfinishingmethod_id = d.finishingmethod_id ").
					append("left outer join product e on a.newproduct_id = e.product_id ").
					append("left outer join sizedefinition f on a.newsizedefinition_id = f.sizedefinition_id ").
					append("left outer join finishingmethod g on a.newfinishingmethod_id = g.finishingmethod_id, ").
					append(" product b, sizedefinition c ").
					append(" where a.oldproduct_id = b.product_id ").
					append(" and a.oldsizedefinition_id = c.sizedefinition_id  ").toString(); 

			// getSQLWhere turns the criteria into a condition on the aliases that
			// getDBColumnByProperty returns; null means there is no extra filter.
			String sqlWhere = getSQLWhere(sc); 
			
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" and ").
					append(sqlWhere).toString());

			// Rows are sorted by old product code only, so records with the same old product come
			// back in no defined order.
			sqlStatement = sqlStatement.concat("order by b.code ");
			
			
			stmt = con.prepareStatement(sqlStatement);

			// The code and description of the product
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// The code and description of the size definition
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			// The code and description of the finishing method
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			// The code and description of the new product
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			// The code and description of the new size definition
			stmt.setLong(5, getSession().getCurrentLanguage().getID());
			// The code and description of the new finishing method
			stmt.setLong(6, getSession().getCurrentLanguage().getID());

			// Criteria placeholders follow the six language placeholders, so binding starts at
			// index 7.
			if(sqlWhere != null)
				doBindVariables(7, stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size serves only as an initial capacity; the list grows as rows are read.
			al = new ArrayList<OldItemToNewItem>(rs.getFetchSize());
			while(rs.next())
			{
				long id = rs.getLong(1);
				OldItemToNewItem olditemtonewitem = new OldItemToNewItem(id);
				olditemtonewitem.setConversionDate(rs.getTimestamp(2));
				olditemtonewitem.setStatus(rs.getInt(3));
				olditemtonewitem.setSystemUserID(rs.getLong(4));
				olditemtonewitem.setTimestamp(rs.getTimestamp(5));

				// The code and description of the product
				id = rs.getLong(6);
				Product oldProduct = new Product(id);
				oldProduct.setModel(rs.getString(7).equals("Y"));
				oldProduct.setCode(rs.getString(8));
				// The object gets one description only, in the session's current language.
				oldProduct.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(9)));
				olditemtonewitem.setOldProduct(oldProduct);
	
				// The code and description of the size definition
				id = rs.getLong(10);
				SizeDefinition oldSizeDefinition = new SizeDefinition(id);
				oldSizeDefinition.setCode(rs.getString(11));
				oldSizeDefinition.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(12)));
				olditemtonewitem.setOldSizeDefinition(oldSizeDefinition);

				// The code and description of the finishing method
				id = rs.getLong(13);
				// The old finishing method is outer-joined but not tested with wasNull. A record
				// without one still gets a FinishingMethod, with ID 0 (what getLong returns for
				// SQL NULL) and a null code and description.
				FinishingMethod oldFinishingMethod = new FinishingMethod(id);
				oldFinishingMethod.setCode(rs.getString(14));
				oldFinishingMethod.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(15)));
				olditemtonewitem.setOldFinishingMethod(oldFinishingMethod);

				// The code and description of the new product
				id = rs.getLong(16);
				// wasNull refers to the last getter, getLong(16). When it is true the record has
				// no new product, and columns 17 to 19 are read and discarded.
				if(rs.wasNull())
				{
					olditemtonewitem.setNewProduct(null);
					rs.getString(17);
					rs.getString(18);
					rs.getString(19);
				}
				else
				{
					Product newProduct = new Product(id);
					newProduct.setModel(rs.getString(17).equals("Y"));
					newProduct.setCode(rs.getString(18));
					newProduct.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
					olditemtonewitem.setNewProduct(newProduct);
				}
	
				// The code and description of the new size definition
				id = rs.getLong(20);
				// Same pattern for the new size definition: a NULL ID at column 20 leaves it null,
				// and columns 21 and 22 are read and discarded.
				if(rs.wasNull())
				{
					olditemtonewitem.setNewSizeDefinition(null);
					rs.getString(21);
					rs.getString(22);
				}
				else
				{
					SizeDefinition newSizeDefinition = new SizeDefinition(id);
					newSizeDefinition.setCode(rs.getString(21));
					newSizeDefinition.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
					olditemtonewitem.setNewSizeDefinition(newSizeDefinition);
				}
	
				// The code and description of the new finishing method
				id = rs.getLong(23);
				// Same pattern for the new finishing method at columns 23 to 25.
				if(rs.wasNull())
				{
					olditemtonewitem.setNewFinishingMethod(null);
					rs.getString(24);
					rs.getString(25);
				}
				else
				{
					FinishingMethod newFinishingMethod = new FinishingMethod(id);
					newFinishingMethod.setCode(rs.getString(24));
					newFinishingMethod.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
					olditemtonewitem.setNewFinishingMethod(newFinishingMethod);
				}

				// Active flag and merchandise type come last in the select. Columns 28 and 29 are
				// read only when a new product was built above.
				oldProduct.setActive(rs.getString(26).equals("Y"));
				oldProduct.setTypeOfMerchandise(rs.getInt(27));
				if (olditemtonewitem.getNewProduct() != null) 
				{
					olditemtonewitem.getNewProduct().setActive(rs.getString(28).equals("Y"));
					olditemtonewitem.getNewProduct().setTypeOfMerchandise(rs.getInt(29));
				}
				
				// markedasinactive is stored as 'Y' or 'N'; any other non-null value reads as
				// false.
				olditemtonewitem.setMarkedAsInactive(rs.getString(30).equals("Y"));
				al.add(olditemtonewitem);
			}
			return al;
		}
		catch(SQLException e)
		{
			// SQL errors go to ExceptionHandlerServer.handle. If it returns, the caller gets the
			// rows read so far, or null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Provisioning the persistence object with all information
	 * related to this object.
	 * @param stmt the prepared LOAD statement
	 * @param po the object to fill
	 * @throws Exception 
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, OldItemToNewItem po) throws Exception
	{
		OldItemToNewItem olditemtonewitem = po;
		ResultSet rs = null;
		try
		{
			// The code and description of the old product
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// The code and description of the old size definition
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			// The code and description of the old finishing method
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			// The code and description of the new product
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			// The code and description of the new size definition
			stmt.setLong(5, getSession().getCurrentLanguage().getID());
			// The code and description of the new finishing method
			stmt.setLong(6, getSession().getCurrentLanguage().getID());
			// The record key is placeholder 7; the first six are the language IDs for the
			// description sub-selects, in the same order as in getCollection.
			stmt.setLong(7, olditemtonewitem.getID());
			rs = stmt.executeQuery();

			// The key is bound, so at most one row comes back. No row means the record, its old
			// product or its old size row is missing.
			if(rs.next())
			{
				// oldproduct_id
				long oldProductId = rs.getLong(2);
				if(rs.wasNull())
					olditemtonewitem.setOldProduct(null);
				else
					olditemtonewitem.setOldProduct(new Product(oldProductId));

				// oldsizedefinition_id
				long oldSizeDefinitionId = rs.getLong(7);
				if(rs.wasNull())
					olditemtonewitem.setOldSizeDefinition(null);
				else
					olditemtonewitem.setOldSizeDefinition(new SizeDefinition(oldSizeDefinitionId));

				// oldfinishingmethod_id
				long oldFinishingMethodId = rs.getLong(10);
				if(rs.wasNull())
					olditemtonewitem.setOldFinishingMethod(null);
				else
					olditemtonewitem.setOldFinishingMethod(new FinishingMethod(oldFinishingMethodId));

				// newproduct_id
				long newProductId = rs.getLong(13);
				if(rs.wasNull())
					olditemtonewitem.setNewProduct(null);
				else
					olditemtonewitem.setNewProduct(new Product(newProductId));
	
				// newsizedefinition_id
				long newSizeDefinitionId = rs.getLong(18);
				if(rs.wasNull())
					olditemtonewitem.setNewSizeDefinition(null);
				else
					olditemtonewitem.setNewSizeDefinition(new SizeDefinition(newSizeDefinitionId));
	
				// newfinishingmethod_id
				long newFinishingMethodId = rs.getLong(21);
				if(rs.wasNull())
					olditemtonewitem.setNewFinishingMethod(null);
				else
					olditemtonewitem.setNewFinishingMethod(new FinishingMethod(newFinishingMethodId));

				// conversiondate
				olditemtonewitem.setConversionDate(rs.getTimestamp(26));
				// status
				olditemtonewitem.setStatus(rs.getInt(27));
				// systemuser_id
				olditemtonewitem.setSystemUserID(rs.getLong(28));
				// timestamp
				olditemtonewitem.setTimestamp(rs.getTimestamp(29));
				// Column 32 is markedasinactive, 'Y' or 'N'.
				olditemtonewitem.setMarkedAsInactive(rs.getString(32).equals("Y"));

				// Old product and old size are filled without null checks. Both come from inner
				// joins in LOAD, so their IDs are never NULL when a row was returned.
				Product oldProduct = olditemtonewitem.getOldProduct();
				oldProduct.setCode(rs.getString(3));
				ArrayList<DescriptionObject> oldProductDesc = new ArrayList<DescriptionObject>(1);
				DescriptionObject dobOP = new DescriptionObject();
				dobOP.setLanguage(getSession().getCurrentLanguage());
				dobOP.setDescription(rs.getString(4));
				oldProductDesc.add(dobOP);
				// The old product is given a one-element description list holding only the
				// current-language text from column 4.
				oldProduct.setAllDescriptions(oldProductDesc);
				oldProduct.setModel(rs.getString(5).equals("Y"));
				oldProduct.setActive(rs.getString(6).equals("Y"));
				oldProduct.setTypeOfMerchandise(rs.getInt(30));
				
				SizeDefinition oldSize = olditemtonewitem.getOldSizeDefinition();
				oldSize.setCode(rs.getString(8));
				ArrayList<DescriptionObject> oldSizeDesc = new ArrayList<DescriptionObject>(1);
				DescriptionObject dobOS = new DescriptionObject();
				dobOS.setLanguage(getSession().getCurrentLanguage());
				dobOS.setDescription(rs.getString(9));
				oldSizeDesc.add(dobOS);
				oldSize.setAllDescriptions(oldSizeDesc);

				// Unlike the old product and size, the old finishing method is outer-joined and
				// may have been set to null above, so it needs this check.
				if(olditemtonewitem.getOldFinishingMethod() != null)
				{
					FinishingMethod oldFinMeth = olditemtonewitem.getOldFinishingMethod();
					oldFinMeth.setCode(rs.getString(11));
					ArrayList<DescriptionObject> oldFinMethDesc = new ArrayList<DescriptionObject>(1);
					DescriptionObject dobOF = new DescriptionObject();
					dobOF.setLanguage(getSession().getCurrentLanguage());
					dobOF.setDescription(rs.getString(12));
					oldFinMethDesc.add(dobOF);
					oldFinMeth.setAllDescriptions(oldFinMethDesc);
				}

				// Only the size type ID (column 24) is loaded; the rest of the SizeType stays at
				// its defaults.
				oldProduct.setSizeType(new SizeType());
				SizeType oldSizeType = oldProduct.getSizeType();
				oldSizeType.setID(rs.getLong(24));

				// The new product, size and finishing method are filled only when their IDs were
				// not NULL, from columns 14 to 17, 19 to 20 and 22 to 23.
				Product newProduct = olditemtonewitem.getNewProduct();
				if(newProduct != null)
				{
					newProduct.setCode(rs.getString(14));
					ArrayList<DescriptionObject> newProductDesc = new ArrayList<DescriptionObject>(1);
					DescriptionObject dobNP = new DescriptionObject();
					dobNP.setLanguage(getSession().getCurrentLanguage());
					dobNP.setDescription(rs.getString(15));
					newProductDesc.add(dobNP);
					newProduct.setAllDescriptions(newProductDesc);
					newProduct.setModel(rs.getString(16).equals("Y"));
					newProduct.setActive(rs.getString(17).equals("Y"));
					newProduct.setTypeOfMerchandise(rs.getInt(31));
				}
				
				SizeDefinition newSize = olditemtonewitem.getNewSizeDefinition();
				if(newSize != null)
				{
					newSize.setCode(rs.getString(19));
					ArrayList<DescriptionObject> newSizeDesc = new ArrayList<DescriptionObject>(1);
					DescriptionObject dobNS = new DescriptionObject();
					dobNS.setLanguage(getSession().getCurrentLanguage());
					dobNS.setDescription(rs.getString(20));
					newSizeDesc.add(dobNS);
					newSize.setAllDescriptions(newSizeDesc);
				}

				FinishingMethod newFinMeth = olditemtonewitem.getNewFinishingMethod();
				if(newFinMeth != null)
				{
					newFinMeth.setCode(rs.getString(22));
					ArrayList<DescriptionObject> newFinMethDesc = new ArrayList<DescriptionObject>(1);
					DescriptionObject dobNF = new DescriptionObject();
					dobNF.setLanguage(getSession().getCurrentLanguage());
					dobNF.setDescription(rs.getString(23));
					newFinMethDesc.add(dobNF);
					newFinMeth.setAllDescriptions(newFinMethDesc);
					}
				// The new product's size type comes from column 25 and is set only when a new
				// product exists.
				if(newProduct != null)
				{
					newProduct.setSizeType(new SizeType());
					SizeType newSizeType = newProduct.getSizeType();
					newSizeType.setID(rs.getLong(25));
				}
			}
			else{
				// An empty result is reported as an SQLException with NO_DATA_FOUND as its vendor
				// code, the same way createOrStore reports a store that matched no row.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Serves both create and store, because CREATE and STORE list the same columns in the same
	 * order; only the key's position differs, first for an insert and last for an update. Returns
	 * the new ID on create and 0 on store. The timestamp written is always the current time, not
	 * the object's own, and the user is the sysUserID argument.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		OldItemToNewItem olditemtonewitem = (OldItemToNewItem)po;
		if(createOperation)
		{
			// The new ID comes from getTableNextID and is set on the object before the insert
			// runs, so the object carries it even if executeUpdate then fails.
			id = getTableNextID(Transaction.getConnection(), "OLDITEMTONEWITEM");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		
		// oldproduct_id
		if(olditemtonewitem.getOldProduct() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, olditemtonewitem.getOldProduct().getID());
		
		// oldsizedefinition_id
		if(olditemtonewitem.getOldSizeDefinition() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, olditemtonewitem.getOldSizeDefinition().getID());
		
		// oldfinishingmethod_id
		if(olditemtonewitem.getOldFinishingMethod() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, olditemtonewitem.getOldFinishingMethod().getID());
		
		// newproduct_id
		if(olditemtonewitem.getNewProduct() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, olditemtonewitem.getNewProduct().getID());

		// newsizedefinition_id
		if(olditemtonewitem.getNewSizeDefinition() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, olditemtonewitem.getNewSizeDefinition().getID());

		// newfinishingmethod_id
		if(olditemtonewitem.getNewFinishingMethod() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, olditemtonewitem.getNewFinishingMethod().getID());

		// conversiondate
		stmt.setTimestamp(index++, olditemtonewitem.getConversionDate());

		// status
		stmt.setInt(index++, olditemtonewitem.getStatus());

		// markedasinactive
		stmt.setString(index++, olditemtonewitem.isMarkedAsInactive() ? "Y" :"N");
		
		// systemuser_id
		stmt.setLong(index++, sysUserID);
		
		// timestamp
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// On a store, placeholders 1 to 11 hold the columns, so the record key goes in placeholder
		// 12 of STORE.
		if(!createOperation)
			stmt.setLong(index++,  po.getID());
		
		int rows = stmt.executeUpdate();
		// An update that matched no row means no record has this ID; it is raised as
		// NO_DATA_FOUND, like an empty load.
		if(!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, OldItemToNewItem po, long sysUserID) throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, OldItemToNewItem po, long sysUserID) throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * Converts a list of old items to new items
	 * @param pl progress callback of the calling process
	 * @exception ServerArchipelException 
	 */
	@Override
	public void convertOldProductToNewProduct(CallbackObject pl) throws ServerArchipelException
	{
		// Logging the work
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		// Global variables
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtTable = null;
		PreparedStatement stmtUpdProduct = null,
						 stmtUpd = null,
						 stmtInsertPG = null,
						 stmtInsertBUA = null,
						 stmtInsertCA = null;
		ResultSet rs = null;
		ResultSet rsTable = null;
		int rows = 0;
		FileWriter logProcessing = null;
		// Read once before the run. convertForSelectedTable converts STANDARDINVENTORY only for
		// records whose old size equals this ID.
		long sizeStarID = pdSizeDefinition.getSizeStarID();

		// One entry per listed table, holding the upper-case name, the table type and a running
		// count of updated rows. The count is summed over all records and printed at the end.
		ArrayList<ArrayList<Object>> tableList = new ArrayList<ArrayList<Object>>();
		// Holds the OLDITEMTONEWITEM key of the record being processed; it is used to set that
		// record's status to 3.
		long id = -1;

		// This user stamps the deactivated product, the inserted group and activity rows, and the
		// status update. convertForSelectedTable gets its user through getSysUserID for each
		// table.
		long systemUserID = getSysUserID();
		boolean markedAsInactive = false;

		try
		{
			proxyPL.startProcess();

			String PROCESSING_FILE_NAME = "ConvertProducts";
			// createLogFile places the file in a ConvertProducts folder. The writer is given to
			// the listener and closed in the finally block.
			logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
			proxyPL.setFileWriter(logProcessing);

			// Global connection
			conn = Transaction.getConnection();
	
			// Get number of rows
			stmt = conn.prepareStatement("select count(*) from olditemtonewitem x where status = 1");
			// count(*) without grouping always returns exactly one row, so the result of rs.next()
			// is not checked.
			rs = stmt.executeQuery();
			rs.next();
			rows = rs.getInt(1);
			// With no status-1 records nothing is prepared, and the method goes straight to the
			// final commit and the finally block.
			if(rows > 0)
			{
				// Initialization
				fillAuxiliaryStatus(proxyPL);
				// The auxiliarystatus flags are committed before any conversion, so they stay set
				// even if a later record is rolled back. The auxiliarystatus = 1 filters in
				// prepareSqlAdditional read them.
				Transaction.commit();

				proxyPL.setMessage("Conversion started...");

				// Deactivates the old product. It runs only for records flagged markedasinactive,
				// and only when no table failed with an error other than a unique-constraint
				// error.
				stmtUpdProduct = conn.prepareStatement("update product set active = 'N', systemuser_id = ?, " +
						"timestamp = ? where product_id = ?");
				
				// Placeholders are conversion date, user, timestamp and record ID; both dates get
				// the current time.
				stmtUpd = conn.prepareStatement("update OLDITEMTONEWITEM set status = 3, conversiondate = ?, " +
						"systemuser_id = ?, timestamp = ? where olditemtonewitem_id = ?");

				// When the old and new products are in different product groups, copies the old
				// group's customer assignments to the new group. Customers already assigned to the
				// new group are skipped. invoicegroupingcode comes from the old assignment and
				// active from the new group. Binds are user, timestamp and old product ID.
				stmtInsertPG = conn.prepareStatement(
						"insert into productgrouppercustomer    (productgroup_id, customer_id, invoicegroupingcode, active, systemuser_id, timestamp) " +
						"select distinct d.productgroup_id, pgcs.customer_id, pgcs.invoicegroupingcode, pgd.active, ?, ? " +
						"	from olditemtonewitem a, product s, product d, productgrouppercustomer pgcs, productgroup pgd " +
						"	where a.oldproduct_id = ? and " +
						"			a.oldproduct_id = s.product_id and " +
						"			a.newproduct_id = d.product_id and " +
						"			s.productgroup_id = pgcs.productgroup_id and " +
						"			d.productgroup_id = pgd.productgroup_id and " +
						"			s.productgroup_id != d.productgroup_id and " +
						"			not exists (select pgcd.customer_id from productgrouppercustomer pgcd " + 
						"							where pgcd.productgroup_id = d.productgroup_id and " + 
						" 							pgcd.customer_id = pgcs.customer_id)"
				);
	
				// Runs once, before the record loop, and binds no record. Every OLDITEMTONEWITEM
				// row, of any status, whose old and new product groups have different activities
				// takes part. Both halves of the union add the new activity for business units
				// that already run the old one, one half as process unit and the other as invoice
				// unit of a customer activity. invoicedbybusinessunit_id is kept from the old
				// line. Binds are user and timestamp for each half.
				stmtInsertBUA = conn.prepareStatement(
						"insert into businessunitactivities(businessunit_id, activity_id, invoicedbybusinessunit_id, systemuser_id, timestamp) " +
						"select distinct cas.processbusinessunit_id, pgd.activity_id, buas.invoicedbybusinessunit_id, ?, ? " +
						"	from olditemtonewitem a, product s, product d, productgroup pgs, productgroup pgd,  " +
						"				businessunitactivities buas, customeractivities cas " +
						"	where a.oldproduct_id = s.product_id and " +
						"				a.newproduct_id = d.product_id and " + 
						"				s.productgroup_id = pgs.productgroup_id and " +
						"				d.productgroup_id = pgd.productgroup_id and " +
						"				pgs.activity_id = cas.activity_id and " +
						"				pgs.activity_id = buas.activity_id and " +
						"				buas.businessunit_id = cas.processbusinessunit_id and " +
						"				pgs.activity_id != pgd.activity_id and " +
						"				not exists (select buad.businessunit_id from businessunitactivities buad " +
						"								where buad.activity_id = pgd.activity_id and  " +
						"									buad.businessunit_id = cas.processbusinessunit_id)  " +
						"union " +
						"select distinct cas.invoicebusinessunit_id, pgd.activity_id, buas.invoicedbybusinessunit_id, ?, ? " +
						"	from olditemtonewitem a, product s, product d, productgroup pgs, productgroup pgd,  " +
						"				businessunitactivities buas, customeractivities cas " +
						"	where a.oldproduct_id = s.product_id and " +
						"				a.newproduct_id = d.product_id and " + 
						"				s.productgroup_id = pgs.productgroup_id and " +
						"				d.productgroup_id = pgd.productgroup_id and " +
						"				pgs.activity_id = cas.activity_id and " +
						"				pgs.activity_id = buas.activity_id and " +
						"				buas.businessunit_id = cas.invoicebusinessunit_id and " +
						"				pgs.activity_id != pgd.activity_id and " +
						"				not exists (select buad.businessunit_id from businessunitactivities buad " +
						"								where buad.activity_id = pgd.activity_id and " +
						"									buad.businessunit_id = cas.invoicebusinessunit_id)"
				);
	
				// For each customer activity on the old group's activity, adds the same customer
				// with the new group's activity and the same process and invoice units, and
				// finalinvoicecreated 'N'. Customers that already have that activity are skipped.
				// Binds are user, timestamp and old product ID.
				stmtInsertCA = conn.prepareStatement(
						"insert into customeractivities (customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id, " +
						"								finalinvoicecreated, systemuser_id, timestamp) " +
						"select distinct cas.customer_id, pgd.activity_id, cas.processbusinessunit_id, cas.invoicebusinessunit_id, 'N', ?, ? " +
						"	from olditemtonewitem a, product s, product d, productgroup pgs, productgroup pgd, customeractivities cas " +
						"	where a.oldproduct_id = ? and " +
						"				a.oldproduct_id = s.product_id and " +
						"				a.newproduct_id = d.product_id and " + 
						"				s.productgroup_id = pgs.productgroup_id and " +
						"				d.productgroup_id = pgd.productgroup_id and " +
						"				pgs.activity_id = cas.activity_id and " +
						"				pgs.activity_id != pgd.activity_id and " +
						"				not exists (select cad.customer_id from customeractivities cad " +
						"								where cad.activity_id = pgd.activity_id and  " +
						"									cad.customer_id = cas.customer_id)"
				);

				// Sorted by name, so tables are converted and reported in alphabetical order for
				// every record.
				stmtTable = conn.prepareStatement("select tablename, tabletype from convertproducttablelist " +
						"order by tablename");
				rsTable = stmtTable.executeQuery();

				//
				// The list of tables to convert, read from CONVERTPRODUCTTABLELIST
				//
				
				while(rsTable.next())
				{
					// The name is upper-cased because the per-table rules in the helper methods
					// compare with upper-case literals through equals and switch.
					ArrayList<Object> elem = new ArrayList<Object>(3);
					//tableName
					elem.add(rsTable.getString(1).toUpperCase());
					//table type (TYPE_... constants)
					elem.add(rsTable.getInt(2));
					//number of updated records
					elem.add(0L);
					tableList.add(elem);
				}

				// With no tables listed, each record would be set to status 3 without any table
				// changing. The run therefore stops here, and the catch below rolls back and logs
				// the error.
				if(tableList.size() < 1)
					throw new ServerArchipelException("Table CONVERTPRODUCTTABLELIST is empty!");	

				// Values for the record being processed, overwritten on each row; the codes are
				// used only in log messages.
				long productOldID;
				long sizeOldID;
				long finMethOldID;
				long productNewID;
				long sizeNewID;
				long finMethNewID;
				String oldProdCode;
				String oldSizeCode;
				String oldFmCode;
				String newProdCode;
				String newSizeCode;
				String newFmCode;

				// Update BUSINESSUNITACTIVITIES
				proxyPL.setNoOfUnitsBar(rows);
				proxyPL.setMessage("Create missing BUSINESSACTIVITIES lines...");
				stmtInsertBUA.setLong(1, systemUserID);
				stmtInsertBUA.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmtInsertBUA.setLong(3, systemUserID);
				stmtInsertBUA.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				// This insert is not committed on its own; it is committed together with the first
				// record's work.
				stmtInsertBUA.executeUpdate();
	
				// The count query is closed and stmt and rs are reused for the record query, so
				// the finally block closes whichever pair is current.
				DbUtils.close(rs, stmt);
				// Inner joins to all six referenced rows. A status-1 record whose new size or
				// finishing method is NULL, or whose referenced row is missing, is not returned
				// and stays at status 1.
				stmt = conn.prepareStatement("select x.oldproduct_id, x.oldsizedefinition_id, x.oldfinishingmethod_id, " +
						"			x.newproduct_id, x.newsizedefinition_id, x.newfinishingmethod_id, " +
						"			op.code, os.code, ofm.code, " +
						"			np.code, ns.code, nfm.code,        x.olditemtonewitem_id, markedasinactive " +
						"from olditemtonewitem x, product op, product np, " + 
						"			sizedefinition os, sizedefinition ns, finishingmethod ofm, finishingmethod nfm " + 
						"where status = 1 and " +
						"			x.oldproduct_id = op.product_id and x.newproduct_id = np.product_id and " +
						"			x.oldsizedefinition_id = os.sizedefinition_id and x.newsizedefinition_id = ns.sizedefinition_id and " +
						"			x.oldfinishingmethod_id = ofm.finishingmethod_id and x.newfinishingmethod_id = nfm.finishingmethod_id"
				);
				rs = stmt.executeQuery();
				while(rs.next())
				{
					// Set when a table fails with any error other than a unique-constraint error.
					// It skips the finishing phase, so the record keeps status 1 and is picked up
					// by the next run.
					boolean rollback = false;
					int idx = 1;
					productOldID = rs.getLong(idx++);
					sizeOldID = rs.getLong(idx++);
					finMethOldID = rs.getLong(idx++);
					productNewID = rs.getLong(idx++);
					sizeNewID = rs.getLong(idx++);
					finMethNewID = rs.getLong(idx++);
					oldProdCode = rs.getString(idx++);
					oldSizeCode = rs.getString(idx++);
					oldFmCode = rs.getString(idx++);
					newProdCode = rs.getString(idx++);
					newSizeCode = rs.getString(idx++);
					newFmCode = rs.getString(idx++);
					id = rs.getLong(idx++);
					// 'Y' means the old product is deactivated once all tables are converted.
					markedAsInactive = rs.getString(idx++).equals("Y");
					
					// Each processed line is committed on its own

					// Cross the table list
					for(ArrayList<Object> t : tableList)
					{
						// A new criteria object for each table. doExtraCheckForSelectedTable adds
						// the old and new IDs to it, and doAdditionalBind binds them into the NOT
						// IN sub-select of that table's update.
						SelectionCriteria sc = new SelectionCriteria();
						String tableName = (String)t.get(0);
						int tableType = (Integer)t.get(1);
						long count = (Long)t.get(2);
	
						try 
						{
							// A conflict found here is only logged. The criteria conditions are
							// added before the check query runs, so the update still proceeds, and
							// its NOT IN clause leaves the conflicting old rows unchanged.
							doExtraCheckForSelectedTable(conn, proxyPL, tableName, productNewID, sizeNewID,
																finMethNewID, 
																productOldID, sizeOldID, finMethOldID, sc);
						}
						catch (Exception ex) 
						{
							proxyPL.setMessage(new StringBuilder(getConvertProductResourceBundle().
									getString("msgCannot_convert1")).append(" ").
									append("(").append(oldProdCode).append(", ").
									append(oldSizeCode).append(", ").
									append(oldFmCode).append(") -> (").
									append(newProdCode).append(", ").
									append(newSizeCode).append(", ").
									append(newFmCode).append(") ").
									append("for the reported ").
									append(tableName).
									append(" records \n").toString());
						}

						
						// A UniqueConstrainedException skips this table only: a message is logged,
						// the next table is tried, and the record can still reach the finishing
						// phase.
						try
						{
							// User and timestamp are fetched again for each table, so rows updated
							// for one record may carry slightly different timestamps.
							long rowsUpdated = convertForSelectedTable(conn, proxyPL, tableType, tableName, sizeStarID, 
									getSysUserID(), new Timestamp(System.currentTimeMillis()),
									productOldID, sizeOldID, finMethOldID, productNewID, sizeNewID, finMethNewID, sc);
							count += rowsUpdated;
	
							// The total is written back with set because the Long held in the list
							// cannot change in place.
							t.set(2, count);
						} catch (UniqueConstrainedException e) 
						{
							//If the new record already exists in this table
							proxyPL.setMessage(new StringBuilder(tableName).append(" ").
									append(getConvertProductResourceBundle().getString("msgAlreadyExists_for")).append(" ").
									append("(").append(newProdCode).
									append(", ").append(newSizeCode).append(", ").
									append(newFmCode).append(")").toString());
						} catch (Exception ex) 
						{
							// Any other failure rolls back the uncommitted updates for this
							// record's earlier tables and logs the driver message with a
							// cannot-convert line. The remaining tables are skipped, and the loop
							// moves on to the next record.
							Transaction.rollback();
							rollback = true;
							proxyPL.setMessage(ex.getMessage());
							proxyPL.setMessage(new StringBuilder(getConvertProductResourceBundle().
									getString("msgCannot_convert1")).append(" ").
									append("(").append(oldProdCode).
									append(", ").append(oldSizeCode).
									append(", ").append(oldFmCode).append(") -> (").
									append(newProdCode).append(", ").append(newSizeCode).append(", ").
									append(newFmCode).append(") \n").toString());
							break;
						}
					} // foreach

					// Finishing phase
					if(!rollback)
					{
						// Update PRODUCT
						if(markedAsInactive)
						{
							// The old product is the key; the number of rows affected is not
							// checked.
							stmtUpdProduct.setLong(1, systemUserID);
							stmtUpdProduct.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
							stmtUpdProduct.setLong(3, productOldID);
							stmtUpdProduct.executeUpdate();
						}

						// For each processed record
						stmtInsertPG.setLong(1, systemUserID);
						stmtInsertPG.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmtInsertPG.setLong(3, productOldID);
	
						// Runs for every converted record; the not-exists test keeps a second run
						// for the same groups from inserting duplicates.
						stmtInsertPG.executeUpdate();

						stmtInsertCA.setLong(1, systemUserID);
						stmtInsertCA.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmtInsertCA.setLong(3, productOldID);
						// Same duplicate guard as above, on customer and activity.
						stmtInsertCA.executeUpdate();

						// Update OLDITEMTONEWITEM
						stmtUpd.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(2, systemUserID);
						stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(4, id);
						// Status 3 keeps the record out of later runs, because both the count and
						// the record query select status 1 only.
						stmtUpd.executeUpdate();
					}

					// Commits after every record, whether or not it failed, so records already
					// finished stay converted if a later record or the whole run fails. After a
					// rollback there is nothing new to commit.
					Transaction.commit();
						
					proxyPL.incrementBar();
				}

				// Write statistics
				proxyPL.setMessage(" ");
				// Totals per table across all records, written in table-name order.
				for(ArrayList<Object> t : tableList)
				{
					String tableName = (String)t.get(0);
					long count = (Long)t.get(2);

					proxyPL.setMessage(new StringBuilder(getConvertProductResourceBundle().
							getString("Table_text")).append(" ").
							append(tableName).append(": ").
							append(count).append(" ").
							append(getConvertProductResourceBundle().
							getString("rows_updated")).toString());
				}
			}
			// Final commit; when there were no pending records this is the only place the
			// transaction is ended.
			Transaction.commit();
		} catch (ProcessCancelledException ex) 
		{
			// A cancel rolls back only the work since the last per-record commit; records
			// committed before stay converted.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, getConvertProductResourceBundle().getString(
												"Converting_products"));
		}
		catch (Exception ex) 
		{
			// Any other error also rolls back to the last per-record commit, then the error goes
			// to the listener and the server log.
			Transaction.rollback();
			proxyPL.setMessage(new StringBuilder(getConvertProductResourceBundle().
								getString("msgError")).append("! ").
								append(ex.getMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, getConvertProductResourceBundle().
							getString("Converting_products"));
		}
		finally
		{
			// endProcess runs after success, cancel or error, and before the log file is closed.
			proxyPL.endProcess(getSession());
			try 
			{
				// The writer is still null if the failure happened before createLogFile returned.
				if(logProcessing != null) 
				{
					logProcessing.close();
				}
			} catch (Exception ex) 
			{
				ExceptionHandlerServer.handle(ex);
			}
	
			// Statements never prepared, because there was no pending record or the run failed
			// early, are still null here.
			DbUtils.close(rs, stmt);
			DbUtils.close(rsTable, stmtTable);
			DbUtils.close(stmtUpd);
			DbUtils.close(stmtUpdProduct);
			DbUtils.close(stmtInsertPG);
			DbUtils.close(stmtInsertBUA);
			DbUtils.close(stmtInsertCA);
		}
	}

	/**
	 * Moves one table's references from the old item to the new one and returns the number of rows
	 * updated. Errors are passed to the server exception handler, which rethrows them.
	 * The bind order is the new values, then the user and timestamp, then the old
	 * values, then any extra condition parameters, matching the SET and WHERE order of
	 * prepareUpdateTable.
	 */
	private long convertForSelectedTable(Connection conn, ProxyCallbackProgressListener proxyPL, 
			int tableType, String tableName, long sizeStarID, long systemUserID,
			Timestamp timestamp, long productOldID, long sizeOldID, long finMethOldID, 
			long productNewID, long sizeNewID, long finMethNewID, SelectionCriteria sc) throws Exception
	{
		// Stays 0 when the table is skipped. For example, with a star size ID of 5 and an old size
		// ID of 17, STANDARDINVENTORY returns 0 without preparing anything.
		long rowsUpdated = 0;
		PreparedStatement stmt = null;
		PreparedStatement stmtAditional = null;
	
		// Exception for table STANDARDINVENTORY
		if(tableName.equals("STANDARDINVENTORY") && sizeOldID != sizeStarID)
			return 0;
			
		try
		{
			// The extra clause is built first because prepareUpdateTable appends it after the key
			// conditions, and its placeholders follow the key placeholders.
			String sqlAdditional = prepareSqlAdditional(tableType, tableName);
			stmt = prepareUpdateTable(conn, tableType, tableName, sqlAdditional);
			stmtAditional = prepareAdditionalUpdate(conn, tableType, tableName);
			// For STANDARDLOCATIONPERPRODUCT, the size lines under the old product are moved from
			// the old size to the new size first. This must run before the main update, because
			// its EXISTS clause finds the parent rows by the old product ID.
			if(stmtAditional != null && tableName.equals("STANDARDLOCATIONPERPRODUCT"))
			{
				stmtAditional.setLong(1, sizeNewID);
				stmtAditional.setLong(2, sizeOldID);
				stmtAditional.setLong(3, productOldID);
				try 
				{
					// A DUP_VAL_ON_INDEX error means the size line already exists for the new
					// size; it is ignored and the old line keeps its old size. Every other
					// exception is rethrown to the outer catch.
					stmtAditional.executeUpdate();
				}
				catch (Exception uce)
				{
					// A duplicate size line is ignored, anything else is passed on
					if(!(uce instanceof SQLException) ||
						(((SQLException)uce).getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX))
						throw uce;
				}
			}

			// Set bind variables
			int i=1;
			// Bind order matches prepareUpdateTable: SET values (new IDs, user, timestamp), then
			// WHERE values (old IDs). For type 1: new product, size and finishing method take 1 to
			// 3, the user 4, the timestamp 5 and the old IDs 6 to 8, so i is 9 when
			// doAdditionalBind starts.
			if(tableType == TYPE_PRODUCT_SIZE_FINISHINGMETHOD ||
					tableType == TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD)
			{
				stmt.setLong(i++, productNewID);
				stmt.setLong(i++, sizeNewID);		
				stmt.setLong(i++, finMethNewID);
				stmt.setLong(i++, systemUserID);
				stmt.setTimestamp(i++,  timestamp);
				stmt.setLong(i++, productOldID);
				stmt.setLong(i++, sizeOldID);
				stmt.setLong(i++, finMethOldID);
			}

			// Types 2 and 4 use six placeholders, so the extra clause starts at 7. For example,
			// WEARERINVENTORY listed as type 2 would bind its four NOT IN placeholders at 7 to 10.
			if(tableType == TYPE_PRODUCT_SIZE ||
					tableType == TYPE_PRODUCTLINK_SIZELINK)
			{
				stmt.setLong(i++, productNewID);
				stmt.setLong(i++, sizeNewID);		
				stmt.setLong(i++, systemUserID);
				stmt.setTimestamp(i++,  timestamp);
				stmt.setLong(i++, productOldID);
				stmt.setLong(i++, sizeOldID);
			}

			// Types 5 and 6 use four placeholders, so the extra clause starts at 5.
			if(tableType == TYPE_PRODUCT ||
					tableType == TYPE_PRODUCTLINK)
			{
				stmt.setLong(i++, productNewID);
				stmt.setLong(i++, systemUserID);
				stmt.setTimestamp(i++,  timestamp);
				stmt.setLong(i++, productOldID);
			}

			doAdditionalBind(tableName, stmt, i, sc);

			// Number of rows in this table moved from the old item to the new one; it is added to
			// the table's total by the caller.
			rowsUpdated = stmt.executeUpdate();
		}
		catch (Exception ex) 
		{
			// Errors from preparing, from the size-line update or from the main update all arrive
			// here; both statements are closed in finally either way.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
			DbUtils.close(stmtAditional);
		}
		
		return rowsUpdated;
	}

	/**
	 * Returns the extra WHERE text for one table, or an empty string when the table has none. Each
	 * name matches at most one branch. Placeholders in the clause are bound by doAdditionalBind,
	 * after the key placeholders.
	 */
	private String prepareSqlAdditional(int tableType, String tableName) {
	   	String sqlAdditional = "";

		// Only lines flagged 1 by fillAuxiliaryStatus are moved, meaning those whose invoice,
		// packing note or work order has the statuses selected there.
		if(tableName.equals("PACKINGNOTELINE") || tableName.equals("PACKINGNOTELINECONTENT") ||
				tableName.equals("INVOICELINEPRODUCT") || tableName.equals("WORKORDERLINE"))
			sqlAdditional = " and auxiliarystatus = 1 ";

		// Only delivery variations still marked processed = 'N' are moved.
		if(tableName.equals("DELIVERYVARIATIONS"))
			sqlAdditional = " and processed = 'N' ";

		// The placeholder is bound to ABSUtil.getABSMaxDate in doAdditionalBind; only lines of
		// tickets with a count date before that value are moved.
		if(tableName.equals("SOILTICKETLINE"))
			sqlAdditional = " and exists (select a.soilticket_id from soilticket a " +
					"             where soilticketline.soilticket_id = a.soilticket_id " +
					"             and countdate < ?)";

		// Same date test for count lines, through their soilcount header.
		if(tableName.equals("SOILCOUNTLINE"))
			sqlAdditional = " and exists (select a.soilcount_id from soilcount a " +
					"             where soilcountline.soilcount_id = a.soilcount_id " +
					"               and countdate < ?)";

		// nvl maps a NULL packing note to 0, so scans with no packing note, whether NULL or 0, are
		// moved.
		if(tableName.equals("DELIVERYSCAN"))
			sqlAdditional = " and nvl(packingnote_id, 0) = 0";

		// Only lines of internet orders with a status below 3 are moved.
		if(tableName.equals("INTERNETORDERLINE"))
			sqlAdditional = " and exists (select a.internetorder_id from internetorder a " +
					"             where internetorderline.internetorder_id = a.internetorder_id " +
					"               and status < 3)";
		
		// Bound to the status ID that doAdditionalBind looks up.
		if(tableName.equals("STRAIGHTEVENRETURN"))
			sqlAdditional = " and straightevenreturn.status_id = ?";
		
		// Excludes old-item rows whose active period overlaps a row of the same customer that
		// already has the new product, size and finishing method. The six placeholders are the new
		// IDs and then the old IDs, the order in which doExtraCheckForSelectedTable adds them to
		// the criteria.
		if(tableName.equals("PRODUCTLISTPERCUSTOMER"))
			sqlAdditional = " and productlistpercustomer_id not in (select b.productlistpercustomer_id \n " +
					" from productlistpercustomer a, \n " +
					"      productlistpercustomer b \n " +
					"where a.customer_id = b.customer_id \n " +
					"  and a.productlistpercustomer_id != b.productlistpercustomer_id \n " +
					"  and (a.dateactive between b.dateactive and b.dateinactive or \n " +
					"      a.dateinactive between b.dateactive and b.dateinactive) \n " +
					"  and a.product_id = ? \n " +
					"  and a.sizedefinition_id = ? \n " +
					"  and a.finishingmethod_id = ? \n " +
					"  and b.product_id = ? \n " +
					"  and b.sizedefinition_id = ? \n " +
					"  and b.finishingmethod_id = ?)";

		// Excludes old-item rows of a wearer employment that already holds the new product and
		// size. Placeholders are new product, new size, old product, old size.
		if(tableName.equals("WEARERINVENTORY"))
			sqlAdditional = " and wearerinventory_id not in (select b.wearerinventory_id \n " +
					" from wearerinventory  a, \n " +
					"      wearerinventory  b \n " +
					"where a.weareremployment_id = b.weareremployment_id \n " +
					"  and a.wearerinventory_id != b.wearerinventory_id \n " +
					"  and a.product_id = ? \n " +
					"  and a.sizedefinition_id = ? \n " +
					"  and b.product_id = ? \n " +
					"  and b.sizedefinition_id = ?) \n";

		// Same pattern per wearer function, by product only. Placeholders are new product, then
		// old product.
		if(tableName.equals("STANDARDINVENTORY"))
			sqlAdditional = " and standardinventory_id not in (select b.standardinventory_id \n " +
					" from standardinventory a, \n " +
					"      standardinventory b \n " +
					"where a.wearerfunction_id = b.wearerfunction_id \n " +
					"  and a.standardinventory_id != b.standardinventory_id \n " +
					"  and a.product_id = ? \n " +
					"  and b.product_id = ?) \n";

		// Same pattern per distribution point, with all three IDs; six placeholders, new before
		// old.
		if(tableName.equals("PRODUCTLISTPERDISTRIBPOINT"))
			sqlAdditional = " and productlistperdistribpoint_id not in (select b.productlistperdistribpoint_id \n " +
					" from productlistperdistribpoint a, \n " +
					"      productlistperdistribpoint b \n " +
					"where a.distributionpoint_id = b.distributionpoint_id \n " +
					"  and a.productlistperdistribpoint_id != b.productlistperdistribpoint_id \n " +
					"  and a.product_id = ? \n " +
					"  and a.sizedefinition_id = ? \n " +
					"  and a.finishingmethod_id = ? \n " +
					"  and b.product_id = ? \n " +
					"  and b.sizedefinition_id = ? \n " +
					"  and b.finishingmethod_id = ?)";

		// Same pattern per stockroom, customer-owned flag and customer; nvl treats a missing
		// customer as 0, so two definitions without a customer count as the same customer.
		if(tableName.equals("STOCKDEFINITIONPERITEM"))
			sqlAdditional = " and stockdefinitionperitem_id not in (select b.stockdefinitionperitem_id \n " +
					" from stockdefinitionperitem a, \n " +
					"      stockdefinitionperitem b \n " +
					"where a.stockroom_id = b.stockroom_id \n " +
					"  and a.customerowned = b.customerowned \n " +
					"  and nvl(a.customer_id, 0) = nvl(b.customer_id, 0) \n " +
					"  and a.stockdefinitionperitem_id != b.stockdefinitionperitem_id \n " +
					"  and a.product_id = ? \n " +
					"  and a.sizedefinition_id = ? \n " +
					"  and b.product_id = ? \n " +
					"  and b.sizedefinition_id = ?)";

		// Same pattern per stockroom location, by product only.
		if(tableName.equals("STANDARDLOCATIONPERPRODUCT"))
			sqlAdditional = " and standardlocationperproduct_id not in (select b.standardlocationperproduct_id \n " +
					" from standardlocationperproduct a, \n " +
					"      standardlocationperproduct b \n " +
					"where a.stockroomlocation_id = b.stockroomlocation_id \n " +
					"  and a.standardlocationperproduct_id != b.standardlocationperproduct_id \n " +
					"  and a.product_id = ? \n " +
					"  and b.product_id = ?)";

		return sqlAdditional;
	}

	/**
	 * Binds the placeholders of the prepareSqlAdditional clause, starting at index i, the first
	 * index after the key binds. Tables without placeholders in their clause bind nothing.
	 */
	@SuppressWarnings("unused")
	private void doAdditionalBind(String tableName, PreparedStatement stmt, int i, SelectionCriteria sc) throws Exception 
	{
		if(tableName.equals("SOILTICKETLINE") ||
		   tableName.equals("SOILCOUNTLINE"))
			stmt.setDate(i++, ABSUtil.getABSMaxDate());

		// The status ID is looked up on every call, so once per record that reaches this table.
		if(tableName.equals("STRAIGHTEVENRETURN"))
			stmt.setLong(i++, AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale()));

		// doBindVariables binds the conditions that doExtraCheckForSelectedTable added to sc,
		// which are in the same order as the NOT IN placeholders.
		if(tableName.equals("PRODUCTLISTPERCUSTOMER") ||
			tableName.equals("WEARERINVENTORY") || 
			tableName.equals("STANDARDINVENTORY") || 
			tableName.equals("PRODUCTLISTPERDISTRIBPOINT") || 
			tableName.equals("STOCKDEFINITIONPERITEM") || 
			tableName.equals("STANDARDLOCATIONPERPRODUCT"))
			doBindVariables(i, stmt, sc);
	}

	/**
	 * Builds the UPDATE that moves the type's key columns from old to new values and stamps the
	 * user and timestamp, then appends the extra clause. The SET part always lists new IDs,
	 * systemuser_id and timestamp, and the WHERE part lists the old IDs in the same order, which
	 * the binding in convertForSelectedTable depends on. In type 3 only product and size use link
	 * columns; finishingmethod_id keeps its name.
	 */
	private PreparedStatement prepareUpdateTable(Connection conn, int tableType, String tableName, String sqlAdditional) throws Exception 
	{
		PreparedStatement stmt;
		String sql = "";

		if(tableType == TYPE_PRODUCT_SIZE_FINISHINGMETHOD)
			sql = new StringBuilder("update ").append(tableName).
					append(" set product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, ").
					append("      systemuser_id = ?, timestamp = ? ").
					append("  where product_id = ? and sizedefinition_id = ? and finishingmethod_id = ? ").
					append(sqlAdditional).toString();

		if(tableType == TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD)
			sql = new StringBuilder("update ").append(tableName).
					append(" set product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, ").
					append("      systemuser_id = ?, timestamp = ? ").
					append("  where product_link_id = ? and sizedefinition_link_id = ? and finishingmethod_id = ? ").
					append(sqlAdditional).toString();

		if(tableType == TYPE_PRODUCT_SIZE)
			sql = new StringBuilder("update ").append(tableName).
					append(" set product_id = ?, sizedefinition_id = ?, ").
					append("      systemuser_id = ?, timestamp = ? ").
					append("  where product_id = ? and sizedefinition_id = ? ").
					append(sqlAdditional).toString();

		if(tableType == TYPE_PRODUCTLINK_SIZELINK)
			sql = new StringBuilder("update ").append(tableName).
					append(" set product_link_id = ?, sizedefinition_link_id = ?, ").
					append("      systemuser_id = ?, timestamp = ? ").
					append("  where product_link_id = ? and sizedefinition_link_id = ? ").
					append(sqlAdditional).toString();

		if(tableType == TYPE_PRODUCT)
			sql = new StringBuilder("update ").append(tableName).
					append(" set product_id = ?, systemuser_id = ?, timestamp = ? ").
					append("  where product_id = ? ").
					append(sqlAdditional).toString();

		if(tableType == TYPE_PRODUCTLINK)
			sql = new StringBuilder("update ").append(tableName).
					append(" set product_link_id = ?, systemuser_id = ?, timestamp = ? ").
					append("  where product_link_id = ? ").
					append(sqlAdditional).toString();

		// Prepared anew for each table and record, and closed by convertForSelectedTable.
		stmt = conn.prepareStatement(sql);
		return stmt;
	}

	/**
	 * Only STANDARDLOCATIONPERPRODUCT has a companion update; for every other table this returns
	 * null and convertForSelectedTable skips it. Placeholders are new size, old size, old product.
	 */
	private PreparedStatement prepareAdditionalUpdate(Connection conn, int tableType, String tableName) throws Exception 
	{
		PreparedStatement stmt = null;
		
		if(tableName.equals("STANDARDLOCATIONPERPRODUCT"))
			stmt = conn.prepareStatement("update standardlocationpersize set sizedefinition_id = ? where sizedefinition_id = ? and " +
					"      exists (select standardlocationperproduct.standardlocationperproduct_id " +
					"              from standardlocationperproduct " +
					"              where standardlocationpersize.standardlocationperproduct_id = standardlocationperproduct.standardlocationperproduct_id and " +
					"                    standardlocationperproduct.product_id = ?)");

		return stmt;
	}
	
	/**
	 * Recomputes the auxiliarystatus flag on four line tables. Each table is reset to 0 first and
	 * then set to 1 for lines whose header is in the chosen statuses, so no flag from an earlier
	 * run survives. Status IDs are looked up through AppServer by group and code in the session
	 * locale. The caller commits right after.
	 */
	private void fillAuxiliaryStatus(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException 
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			proxyPL.setMessage("Fill status for INVOICELINEPRODUCT table...");
			stmt = conn.prepareStatement("update INVOICELINEPRODUCT set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			// Each statement is closed before the variable is reused; the close in finally covers
			// the one still open if an exception occurs.
			stmt.close();
			
			// Invoice lines are flagged when their invoice header has the status with group IN and
			// code 1.
			stmt = conn.prepareStatement("update INVOICELINEPRODUCT set auxiliarystatus = 1 where exists (select a.invoiceline_id from invoiceline a, invoiceheader b " +
											" where invoicelineproduct.invoiceline_id = a.invoiceline_id " +
											" and a.invoiceheader_id = b.invoiceheader_id " +
											" and b.status_id = ?)");
			stmt.setLong(1, AppServer.getInstance().getStatusID("IN","1", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

			proxyPL.setMessage("Fill status for PACKINGNOTELINE table...");
			stmt = conn.prepareStatement("update PACKINGNOTELINE set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			stmt.close();
			
			// Packing note lines are flagged when their packing note has either of the two PN
			// statuses.
			stmt = conn.prepareStatement("update PACKINGNOTELINE set auxiliarystatus = 1 where exists (select a.packingnote_id from packingnote a " +
					" where packingnoteline.packingnote_id = a.packingnote_id " +
					" and a.status_id in (?, ?))");

			stmt.setLong(1, AppServer.getInstance().getStatusID("PN","10", getSession().getLocale()));
			stmt.setLong(2, AppServer.getInstance().getStatusID("PN","20", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

			proxyPL.setMessage("Fill status for PACKINGNOTELINECONTENT table...");
			stmt = conn.prepareStatement("update PACKINGNOTELINECONTENT set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			stmt.close();

			// Contents are flagged through their packing note line's packing note, with the same
			// two statuses.
			stmt = conn.prepareStatement("update PACKINGNOTELINECONTENT set auxiliarystatus = 1 where exists (select a.packingnote_id from packingnote a, packingnoteline c" +
					" where packingnotelinecontent.packingnoteline_id = c.packingnoteline_id " +
					" and c.packingnote_id = a.packingnote_id " +
					" and a.status_id in (?, ?))");
			stmt.setLong(1, AppServer.getInstance().getStatusID("PN","10", getSession().getLocale()));
			stmt.setLong(2, AppServer.getInstance().getStatusID("PN","20", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

			proxyPL.setMessage("Fill status for WORKORDERLINE table...");
			stmt = conn.prepareStatement("update WORKORDERLINE set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			stmt.close();

			// The test is reversed here: work order lines are flagged unless their work order has
			// one of the two WO statuses.
			stmt = conn.prepareStatement("update WORKORDERLINE set auxiliarystatus = 1 where exists (select a.workorder_id from workorder a " +
					" where workorderline.workorder_id = a.workorder_id " +
					" and a.status_id not in (?, ?))");
			stmt.setLong(1, AppServer.getInstance().getStatusID("WO","30", getSession().getLocale()));
			stmt.setLong(2, AppServer.getInstance().getStatusID("WO","40", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException ex) 
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Logs one message per row where an old-item row and a new-item row would collide in the given
	 * table, and throws a ServerArchipelException with an empty message if any collision was
	 * found. It also adds the new and old IDs to sc, in the placeholder order of the matching NOT
	 * IN sub-select, for doAdditionalBind. Tables not named in the switch get no conditions and no
	 * check.
	 */
	private void doExtraCheckForSelectedTable(Connection conn, ProxyCallbackProgressListener proxyPL,
												String tableName, 
												long productNewID, long sizeNewID, long finMethNewID, 
												long productOldID, long sizeOldID, long finMethOldID,
												SelectionCriteria sc) throws ServerArchipelException 
												{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String stmtStr = null;
		String logMsg = null;
		boolean exception = false;
		
		try 
		{
			// A switch on a String compares with equals, so the upper-cased names from the table
			// list match these labels. In each case the conditions are added before the query, so
			// they stay in sc even when the check fails or finds conflicts.
			switch(tableName)
			{
			case "STOCKDEFINITIONPERITEM":
				sc.addEqualCondition("productNewID",productNewID);
				sc.addEqualCondition("sizeNewID",sizeNewID);
				sc.addEqualCondition("productOldID",productOldID);
				sc.addEqualCondition("sizeOldID",sizeOldID);
				
				// Each row is a stockroom, with a customer if there is one, where a definition
				// exists both for the new product and size and for the old ones. It uses the same
				// pairing as the STOCKDEFINITIONPERITEM clause in prepareSqlAdditional.
				stmtStr = "select sr.code, c.customernumber \n" +
							" from stockdefinitionperitem a left outer join customer c on c.customer_id = a.customer_id, \n" +
							"      stockroom              sr, \n" +
							"      stockdefinitionperitem b \n" +
							"where a.stockroom_id = sr.stockroom_id \n" +
							"  and nvl(a.customer_id, 0) = nvl(b.customer_id, 0) \n" +
							"  and a.stockroom_id = b.stockroom_id \n" +
							"  and a.customerowned = b.customerowned \n" +
							"  and a.stockdefinitionperitem_id != b.stockdefinitionperitem_id \n" +
							"  and a.product_id = ? \n" +
							"  and a.sizedefinition_id = ? \n" +
							"  and b.product_id = ? \n" +
							"  and b.sizedefinition_id = ?";
				stmt = conn.prepareStatement(stmtStr);
				int idx = 1;
				stmt.setLong(idx++, productNewID);
				stmt.setLong(idx++, sizeNewID);
				stmt.setLong(idx++, productOldID);
				stmt.setLong(idx++, sizeOldID);

				rs = stmt.executeQuery();
				while(rs.next())
				{
					exception = true;
					String customer = rs.getString(2);
					// A definition without a customer yields a null customer number, and then only
					// the stockroom is named.
					logMsg = new StringBuilder("New Stock Definition Item already exists for stockroom ").
					append(rs.getString(1)).
					append(customer == null ? "" : new StringBuilder(", customer ").append(rs.getString(2)).toString()).
					append(". Old Stock Definition  will not be replaced!").toString();
					proxyPL.setMessage(logMsg);
				}
				
				break;

			case "PRODUCTLISTPERCUSTOMER":
				sc.addEqualCondition("productNewID",productNewID);
				sc.addEqualCondition("sizeNewID",sizeNewID);
				sc.addEqualCondition("finMethNewID",finMethNewID);
				sc.addEqualCondition("productOldID",productOldID);
				sc.addEqualCondition("sizeOldID",sizeOldID);
				sc.addEqualCondition("finMethOldID",finMethOldID);
				
				// The overlap test is the same as in prepareSqlAdditional: a new-item row whose
				// active or inactive date falls within an old-item row's period for the same
				// customer.
				stmtStr = "select c.customernumber \n" +
							" from productlistpercustomer a, \n" +
							"      productlistpercustomer b, \n" +
							"      customer               c \n" +
							"where a.customer_id = b.customer_id \n" +
							"  and a.customer_id = c.customer_id \n" +
							"  and a.productlistpercustomer_id != b.productlistpercustomer_id \n" +
							"  and (a.dateactive between b.dateactive and b.dateinactive or \n" +
							"      a.dateinactive between b.dateactive and b.dateinactive) \n" +
							"  and a.product_id = ? \n" +
							"  and a.sizedefinition_id = ? \n" +
							"  and a.finishingmethod_id = ? \n" +
							"  and b.product_id = ? \n" +
							"  and b.sizedefinition_id = ? \n" +
							"  and b.finishingmethod_id = ? \n";
				stmt = conn.prepareStatement(stmtStr);
				idx = 1;
				stmt.setLong(idx++, productNewID);
				stmt.setLong(idx++, sizeNewID);
				stmt.setLong(idx++, finMethNewID);
				stmt.setLong(idx++, productOldID);
				stmt.setLong(idx++, sizeOldID);
				stmt.setLong(idx++, finMethOldID);

				rs = stmt.executeQuery();
				while(rs.next())
				{
					exception = true;
					logMsg = new StringBuilder("New PLPC overlaps with an existing PLPC for customer ").
							append(rs.getString(1)).
							append(". Old PLPC will not be replaced!").toString();
					proxyPL.setMessage(logMsg);
				}
				
				break;
				
			case "STANDARDLOCATIONPERPRODUCT":
				sc.addEqualCondition("productNewID",productNewID);
				sc.addEqualCondition("productOldID",productOldID);
				
				// Row and location codes are trimmed for the message only.
				stmtStr = "select sr.code, trim(srl.rowcode), trim(srl.locationcode) \n" +
							" from standardlocationperproduct a, \n" +
							"      stockroomlocation          srl, \n" +
							"      stockroom                  sr, \n" +
							"      standardlocationperproduct b \n" +
							"where a.stockroomlocation_id = srl.stockroomlocation_id \n" +
							"  and srl.stockroom_id = sr.stockroom_id \n" +
							"  and a.stockroomlocation_id = b.stockroomlocation_id \n" +
							"  and a.standardlocationperproduct_id != b.standardlocationperproduct_id \n" +
							"  and a.product_id = ? \n" +
							"  and b.product_id = ?";
				stmt = conn.prepareStatement(stmtStr);
				idx = 1;
				stmt.setLong(idx++, productNewID);
				stmt.setLong(idx++, productOldID);

				rs = stmt.executeQuery();
				while(rs.next())
				{
					exception = true;
					logMsg = new StringBuilder("Standard Product Location already exists for the new product, in stockroom ").
							append(rs.getString(1)).
							append(", row/location ").
							append(rs.getString(2)).append("/").append(rs.getString(3)).
							append(". Old Standard Location Per Product  will not be replaced!").toString();
					proxyPL.setMessage(logMsg);
				}
				
				break;

			case "STANDARDINVENTORY":
				sc.addEqualCondition("productNewID",productNewID);
				sc.addEqualCondition("productOldID",productOldID);
				
			// The customer is reached through the wearer function shared by the old and new lines.
			stmtStr = "select c.customernumber, wf.code \n" +
							" from standardinventory a, \n" +
							"      standardinventory b, \n" +
							"      wearerfunction    wf, \n" +
							"      customer c \n" +
							"where a.wearerfunction_id = b.wearerfunction_id \n" +
							"  and a.wearerfunction_id = wf.wearerfunction_id \n" +
							"  and wf.customer_id = c.customer_id \n" +
							"  and a.standardinventory_id != b.standardinventory_id \n" +
							"  and a.product_id = ? \n" +
							"  and b.product_id = ? \n";
				stmt = conn.prepareStatement(stmtStr);
				idx = 1;
				stmt.setLong(idx++, productNewID);
				stmt.setLong(idx++, productOldID);

				rs = stmt.executeQuery();
				while(rs.next())
				{
					exception = true;
					logMsg = new StringBuilder("New Standard Inventory Line already exists for customer ").
							append(rs.getString(1)).
							append(", wearer function ").
							append(rs.getString(2)).
							append(". Old Standard Inventory Line  will not be replaced!").toString();
					proxyPL.setMessage(logMsg);
				}
				
				break;
				
			case "PRODUCTLISTPERDISTRIBPOINT":
				sc.addEqualCondition("productNewID",productNewID);
				sc.addEqualCondition("sizeNewID",sizeNewID);
				sc.addEqualCondition("finMethNewID",finMethNewID);
				sc.addEqualCondition("productOldID",productOldID);
				sc.addEqualCondition("sizeOldID",sizeOldID);
				sc.addEqualCondition("finMethOldID",finMethOldID);
				
				// The customer is reached from the distribution point through its department.
				stmtStr = "select c.customernumber, d.departmentnumber, dp.distributionpointnumber \n" +
							" from productlistperdistribpoint a, \n" +
							"      distributionpoint          dp, \n" +
							"      department                 d, \n" +
							"      customer                   c, \n" +
							"      productlistperdistribpoint b \n" +
							"where a.distributionpoint_id = dp.distributionpoint_id \n" +
							"  and dp.department_id = d.department_id \n" +
							"  and d.customer_id = c.customer_id \n" +
							"  and a.distributionpoint_id = b.distributionpoint_id \n" +
							"  and a.productlistperdistribpoint_id != b.productlistperdistribpoint_id \n" +
							"  and a.product_id = ? \n" +
							"  and a.sizedefinition_id = ? \n" +
							"  and a.finishingmethod_id = ? \n" +
							"  and b.product_id = ? \n" +
							"  and b.sizedefinition_id = ? \n" +
							"  and b.finishingmethod_id = ?";
				stmt = conn.prepareStatement(stmtStr);
				idx = 1;
				stmt.setLong(idx++, productNewID);
				stmt.setLong(idx++, sizeNewID);
				stmt.setLong(idx++, finMethNewID);
				stmt.setLong(idx++, productOldID);
				stmt.setLong(idx++, sizeOldID);
				stmt.setLong(idx++, finMethOldID);

				rs = stmt.executeQuery();
				while(rs.next())
				{
					exception = true;
					logMsg = new StringBuilder("New PLPD already exists for customer ").
									append(rs.getString(1)).
									append(", department ").
									append(rs.getString(2)).
									append(", distribution point ").
									append(rs.getString(3)).
									append(". Old PLPD  will not be replaced!").toString();
					proxyPL.setMessage(logMsg);
				}
				
				break;
				
			case "WEARERINVENTORY":
				sc.addEqualCondition("productNewID",productNewID);
				sc.addEqualCondition("sizeNewID",sizeNewID);
				sc.addEqualCondition("productOldID",productOldID);
				sc.addEqualCondition("sizeOldID",sizeOldID);
			
				// The customer is reached through the employment's wearer; the message names
				// customer and wearer number.
				stmtStr = "select c.customernumber, w.wearernumber, we.sequencenumber \n" +
							" from wearerinventory  a, \n" +
							"      weareremployment we, \n" +
							"      wearer           w, \n" +
							"      customer         c, \n" +
							"      wearerinventory  b \n" +
							"where a.weareremployment_id = we.weareremployment_id \n" +
							"  and we.wearer_id = w.wearer_id \n" +
							"  and w.customer_id = c.customer_id \n" +
							"  and a.weareremployment_id = b.weareremployment_id \n" +
							"  and a.wearerinventory_id != b.wearerinventory_id \n" +
							"  and a.product_id = ? \n" +
							"  and a.sizedefinition_id = ? \n" +
							"  and b.product_id = ? \n" +
							"  and b.sizedefinition_id = ? \n";
				stmt = conn.prepareStatement(stmtStr);
				idx = 1;
				stmt.setLong(idx++, productNewID);
				stmt.setLong(idx++, sizeNewID);
				stmt.setLong(idx++, productOldID);
				stmt.setLong(idx++, sizeOldID);

				rs = stmt.executeQuery();
				while(rs.next())
				{
					exception = true;
					logMsg = new StringBuilder("New Wearer Inventory already exists for customer ").
							append(rs.getString(1)).
							append(", wearer number ").
							append(rs.getString(2)).
							append(". Old Wearer Inventory  will not be replaced!").toString();
					proxyPL.setMessage(logMsg);
				}

				break;
				
			default:
				break;
			}

			// Thrown only after every conflict has been logged; the caller catches it and adds its
			// own cannot-convert line, then still runs the update.
			if (exception) 
			{
				throw new ServerArchipelException("");
			}
		} 
		catch (SQLException ex) 
		{
			// Only SQLException is caught here, so the ServerArchipelException thrown above goes
			// straight to the caller.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Returns the column name which corresponds to an attribute
	 * of the entity when this attribute is used as part of the
	 * search criteria when getting a collection of instances
	 * of the PersistentObject::getCollection method
	 * @param property name of the object's property 
	 * @return String
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Reference properties map to the code column of their alias in getCollection's query (b
		// to g), so filters on them compare codes, not IDs. Any property not listed throws
		// IllegalArgumentException.
		if(property.equals("oldProduct"))
			return "B.CODE";

		if(property.equals("oldSizeDefinition"))
			return "C.CODE";

		if(property.equals("oldFinishingMethod"))
			return "D.CODE";

		if(property.equals("newProduct"))
			return "E.CODE";

		if(property.equals("newSizeDefinition"))
			return "F.CODE";

		if(property.equals("newFinishingMethod"))
			return "G.CODE";

		if(property.equals("status"))
			return "A.STATUS";
			
		if(property.equals("conversionDate"))
			return "A.CONVERSIONDATE";
		
		if(property.equals("markedAsInactive"))
			return "A.MARKEDASINACTIVE";

		throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
	}
	
    /**
     * Builds the log file name as the given prefix, an underscore, the pattern below and ".log".
     * The file goes in a ConvertProducts subfolder of the configured log folder, or in a relative
     * ConvertProducts folder when that setting is empty, and HelperTools.makeFolder is called on
     * the folder first.
     */
    private static synchronized File createLogFile(String fileName) {
    	// SimpleDateFormat is not thread-safe, so a new one is made on each call. The pattern
    	// gives an eight-digit date, an underscore, the hour, a literal h and the minute.
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        final Calendar cal = Calendar.getInstance();
        final String logMask = sdf.format(cal.getTime());
    	
        fileName = new StringBuilder(fileName).append("_").
        					append(logMask).
        					append(".log").toString();

        String folder = null;
        if(ABSFolders.getInstance().getLogFolder().length() > 0) {
    		folder = new StringBuilder(ABSFolders.getInstance().getLogFolder()).
    						append(File.separatorChar).
    						append("ConvertProducts").toString(); 
    	} else
    		folder = "ConvertProducts";

    	HelperTools.makeFolder(folder);
    	
        return new File (folder, fileName);
    }
    
	/**
	 * All localized texts of the conversion, such as msgCannot_convert1, msgAlreadyExists_for,
	 * Table_text, rows_updated, msgError and Converting_products, come from the ConvertProduct_Res
	 * bundle.
	 */
	private ABSResourceBundle getConvertProductResourceBundle()
    {
        return getResourceBundle("ConvertProduct_Res");
    }

}
