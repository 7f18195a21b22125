/*
 * Maps carts between the CART table and Cart objects over JDBC, and runs the status changes
 * applied to carts as they are scanned, loaded, sterilized and tied to cleanroom batches. The
 * constructor hands the inherited statement fields this table's insert, update, delete, single-row
 * select and row-lock SQL. create and store both go through createOrStore; a store leaves a copy
 * of the cart in the session variable "oldCartUniqueID", which actionsAfterStorePO reads to decide
 * whether to insert or update the CARTUNIQUEID row. Methods that prepare their own statements take
 * the connection from Transaction.getConnection() and never commit or close it. Cart statuses are
 * rows of status type "CA", picked by code either in the SQL or through AppServer.getStatusID.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartInfo;
import obvatia.bl.ors.CartType;
import obvatia.bl.ors.CartUniqueID;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.VUPCartCurrentContents;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Cart delegate registered as a Spring repository bean; apart from the two delegate fields it
 * keeps no state between calls, and anything one call leaves for a later one is put in the
 * session.
 */
@Repository
public final class PDCart extends PersistenceDelegate<Cart> implements IPDCart {

	/**
	 * Status delegate that unload uses to resolve the status row with type "CA" and code "10" from
	 * that pair, so the cart can be set to that status by ID.
	 */
	private IPDStatus pdStatus;

	/**
	 * Product/pack delegate that the scan check asks whether the pack from a cart's most recent
	 * sterile record has cooled down.
	 */
	private IPDProductORPack pdProductORPack;
	
	/**
	 * The parameter order of CREATE and STORE must match the binding order in createOrStore, and
	 * the column order of LOAD must match the reads in loadInfo; changing one side alone shifts
	 * every later value.
	 */
	public PDCart() {
		this.CREATE = getSQLInsert();
		this.STORE  = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD   = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every cart matching the criteria, with its plant, unique ID, cart type, status and
	 * last workstation filled from joins, and the sterilization run fully loaded by a separate
	 * query for each cart that has one.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
	 // Result columns by position: 1 cart ID, 2-4 plant ID, code and name, 5 cart number, 6
	 // primary ID, 7-12 cart type ID, code, category, description, factory description and
	 // category again, 13-15 status ID, code and description, 16 last-used time, 17-19 workstation
	 // ID, code and description, 20 run ID, 21 user ID, 22 timestamp.
	 StringBuilder sqlStatementBuilder = new StringBuilder("select C.CART_ID, ")
	 .append(" C.PLANT_ID, P.CODE, P.NAME, C.CARTNUMBER, ")
	 .append(" CUID.PRIMARYID, C.CARTTYPE_ID, CT.CODE, CT.CATEGORY,")
	 .append(PersistenceDelegate.getCFsDescriptionSubSelect("CT.CARTTYPE_ID", "CARTTYPE"))
	 .append(", CT.FACTORYDESCRIPTION ")
	 .append(", CT.CATEGORY")
	 .append(", C.STATUS_ID, ST.CODE, ")
	 .append(PersistenceDelegate.getCFsDescriptionSubSelect("ST.STATUS_ID", "STATUS"))
	 .append(", C.LASTUSEDTIMESTAMP, ")
	 .append(" C.LASTWORKSTATION_ID, W.CODE, W.DESCRIPTION, C.STERILIZATIONRUN_ID, ")
	 .append(" C.SYSTEMUSER_ID, C.TIMESTAMP ")
	 .append("from CART C ")
	 .append(" LEFT OUTER JOIN  CARTUNIQUEID CUID ON C.CART_ID= CUID.CART_ID ")
	 .append(" LEFT OUTER JOIN WORKSTATION W ON C.LASTWORKSTATION_ID = W.WORKSTATION_ID, ")
	 .append(" CARTTYPE CT, PLANT P, STATUS ST ").append(" where C.CARTTYPE_ID = CT.CARTTYPE_ID ")
	 .append(" AND P.PLANT_ID = C.PLANT_ID ")
	 .append(" AND ST.STATUS_ID = C.STATUS_ID ");
			String sqlStatement = sqlStatementBuilder.toString();
			// Criteria use the column names that getDBColumnByProperty returns, so they may refer
			// to the aliases C, CUID, W, CT, P and ST defined here; a null result means no extra
			// filter.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// Appended with AND because the base query already ends in join conditions.
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);

			// The two description subselects, for cart type and for status, are the only
			// placeholders ahead of the criteria, and both take the session's current language.
			long languageID = getSession().getCurrentLanguage().getID();
			
			int i = 1;
			stmt.setLong(i++, languageID);
			stmt.setLong(i++, languageID);
			
			if (sqlWhere != null) {
				// Criteria values are bound from index 3 on, after the two language IDs.
				doBindVariables(i, stmt, sc);
			}
			rs = stmt.executeQuery(); 
			
			// The fetch size is only an initial capacity for the list; it grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id;
				id = rs.getLong(1);

				// Starts at 2 because column 1, the cart ID, has already been read.
				int index = 1;
				index++;
				
				Cart cart = new Cart(id);

				long idPlant = rs.getLong(index++);
				// With no plant ID the index steps over the plant code and name so the cart number
				// is still read from column 5.
				if (rs.wasNull()) {
					cart.setPlant(null);
					index+=2;
				} else {
					cart.setPlant(new Plant(idPlant));
					cart.getPlant().setCode(rs.getString(index++));
					DescriptionObject descObj = new DescriptionObject('X', new Language(languageID),rs.getString(index++));
					cart.getPlant().addDescription(descObj);
				}
				cart.setCartNumber(rs.getInt(index++));
				// A unique ID object is created for every row; since CARTUNIQUEID is outer-joined,
				// a cart without such a row gets one whose primary ID is null.
				cart.setCartUniqueID(new CartUniqueID(id));
				cart.getCartUniqueID().setPrimaryID(rs.getString(index++));

				long idcartType=rs.getLong(index++);
				if (rs.wasNull()) {
					cart.setCartType(null);
					index+=4;
				} else {
					cart.setCartType(new CartType(idcartType));
					cart.getCartType().setCode(rs.getString(index++));
					cart.getCartType().setCategory(rs.getInt(index++));
					String desc = rs.getString(index++);
					// A null cart type description adds no DescriptionObject, so the cart type
					// then has no entry for the current language.
					if(desc!=null){
						DescriptionObject descObj=new DescriptionObject('X', new Language(languageID),desc);
					    cart.getCartType().addDescription(descObj);
					}
					cart.getCartType().setFactoryDescription(rs.getString(index++));
					// The category is selected twice; the byte read from column 12 is the value
					// left on the cart type.
					cart.getCartType().setCategory(rs.getByte(index++));
				}

				long idStatus = rs.getLong(index++);
				// A null status skips the status code and description so the last-used time is
				// still read from column 16.
				if (rs.wasNull()) {
					cart.setStatus(null);
					index+=2;
				} else {
					cart.setStatus(new Status(idStatus));
					cart.getStatus().setCode(rs.getString(index++));

					DescriptionObject descObj = new DescriptionObject('X', new Language(languageID),rs.getString(index++));
					cart.getStatus().addDescription(descObj);
				}

				
				// getTimestamp already returns null for SQL NULL, so both branches end with the
				// column's value on the cart.
				Timestamp lastUsedTimestamp = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					cart.setLastUsedTimeStamp(null);
				} else {
					cart.setLastUsedTimeStamp(lastUsedTimestamp);
				}

				
				long idWorkstation = rs.getLong(index++);
				if (rs.wasNull()) {
					cart.setLastWorkstation(null);
					// Skips the workstation code and description so the run ID is read from column
					// 20.
					index+=2;
				} else {
					cart.setLastWorkstation(new Workstation(idWorkstation));
					cart.getLastWorkstation().setCode(rs.getString(index++));
					cart.getLastWorkstation().setDescription(rs.getString(index++));
				}

				
				long idSterilizationRun = rs.getLong(index++);
				if (rs.wasNull()) {
					// do nothing
				} else {
					// genericLoad runs one more query for each cart that is linked to a run, so
					// large result sets with many linked carts cost one round trip per such cart.
					SterilizationRun sr = new SterilizationRun();
					sr.setID(idSterilizationRun);
					genericLoad(sr);
					cart.setSterilizationRun(sr);
				}
				
				// User ID and timestamp are the same two columns that the lock statement selects
				// for update.
				cart.setSystemUserID(rs.getLong(index++));
				cart.setTimestamp(rs.getTimestamp(index++));
				al.add(cart);
			}

		} catch (Exception e) {
			// Errors are passed to the handler; if it returns instead of throwing, the list built
			// so far, or null if the failure came before the list was created, is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Cart po) throws Exception {
		ResultSet rs   = null;
		try
		{
			int index = 1;
			Cart cart = po;

			// The cart must already carry its ID; it is the only parameter of LOAD.
			stmt.setLong(1, cart.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2; the columns follow LOAD's order: plant, number,
				// type, status, last-used time, workstation, run, user, timestamp, cleanroom
				// batch.
				index = 2;
				long idPlant = rs.getLong(index++);
				if (rs.wasNull()) {
					cart.setPlant(null);
				} else {
					cart.setPlant(new Plant(idPlant));
				}
				cart.setCartNumber(rs.getInt(index++));

				
				long idcartType=rs.getLong(index++);
				if (rs.wasNull()) {
					cart.setCartType(null);
				} else {
					cart.setCartType(new CartType(idcartType));
				}

				long idStatus = rs.getLong(index++);
				if (rs.wasNull()) {
					cart.setStatus(null);
				} else {
					cart.setStatus(new Status(idStatus));
				}

				if (rs.wasNull()) {
					cart.setLastUsedTimeStamp(null);
				} else {
					cart.setLastUsedTimeStamp(rs.getTimestamp(index++));
				}

				long idWorkstation = rs.getLong(index++);
				if (rs.wasNull()) {
					cart.setLastWorkstation(null);
				} else {
					cart.setLastWorkstation(new Workstation(idWorkstation));
				}

				
				long idSterilizationRun = rs.getLong(index++);
				if (rs.wasNull()) {
					// do nothing
				} else {
					// The run is left as a stub holding only its ID here, unlike getCollection,
					// which loads it fully.
					SterilizationRun sr = new SterilizationRun();
					sr.setID(idSterilizationRun);
					cart.setSterilizationRun(sr);
				}

				cart.setSystemUserID(rs.getLong(index++));
				cart.setTimestamp(rs.getTimestamp(index++));

				long idCleanroomBatch = rs.getLong(index++);
				if (rs.wasNull()) {					
				} else {
					// A null batch ID leaves whatever cleanroom batch the cart object already had.
					CleanroomBatch cb = new CleanroomBatch();
					cb.setID(idCleanroomBatch);
					cart.setCleanroomBatch(cb);
				}

			} else {
				// No row for the ID is reported as an SQLException carrying the handler's
				// NO_DATA_FOUND code.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			if (rs != null ) {
				rs.close();
			}
		}
	}
	
	@Override
	public void loadDetails(Cart po) throws ServerArchipelException {
		Cart cart = po;
		if(cart.getStatus()!=null){
			genericLoadInfo(cart.getStatus());
		}
		if(cart.getCartType()!=null){
			genericLoadInfo(cart.getCartType());
		}
		if(cart.getLastWorkstation()!=null){
		    genericLoadInfo(cart.getLastWorkstation());
		}
		/**
		 * Because sometimes cartUniqueID is missing we will try to load:
		 * if not possible we will avoid error in handling exception
		 */
		CartUniqueID cartUniqueID = new CartUniqueID(cart.getID());
		// The false argument is passed through to genericLoadInfo; any exception from the lookup
		// is swallowed and leaves the cart without a unique ID.
		try {
			genericLoadInfo(cartUniqueID, false);
		} catch (Exception e) {
			cartUniqueID = null;
		}
		if(cart.getSterilizationRun()!=null){
		    genericLoadInfo(cart.getSterilizationRun());
		}
		if(cart.getCleanroomBatch()!=null){
		    genericLoadInfo(cart.getCleanroomBatch());
		}
		// Set last, so the cart's previous unique ID object is replaced in every case, either by
		// the loaded one or by null.
		cart.setCartUniqueID(cartUniqueID);
	}

	@Override
	protected void actionsAfterCreatePO(Cart obj) throws ServerArchipelException {
		if (obj.getCartUniqueID() != null) {
			genericCreate(obj.getCartUniqueID());
		}
	}

	@Override
	protected void actionsAfterStorePO(Cart obj) throws ServerArchipelException {
        Cart cart = obj;
        if (cart.getCartUniqueID() != null) {
        	// This is the cart copy put in the session by createOrStore during the same store; if
        	// it is absent the unique ID is inserted rather than updated.
        	Cart oldCartUniqueID = getSessionVariable("oldCartUniqueID", null);
            if (oldCartUniqueID != null) {
                try {
                    // A failed load of the existing unique ID row sets the marker to null, which
                    // switches the path below to an insert.
                    genericLoadInfo(new CartUniqueID(cart.getID()), false);
                } catch (Exception e) {
                    oldCartUniqueID = null;
                }
            }
            if (oldCartUniqueID == null) {
                genericCreate(cart.getCartUniqueID());
            } else {
                // The edited primary ID is kept aside across the load and put back afterwards, so
                // the row is stored with the new value rather than the one the load read.
                String newID = cart.getCartUniqueID().getPrimaryID();
                genericLoadInfo(cart.getCartUniqueID());
                cart.getCartUniqueID().setPrimaryID(newID);
                genericStore(cart.getCartUniqueID());
            }
        }
		
	}

	/**
	 * Binds and executes either INSERT or UPDATE on the CART table, returning the new cart ID on
	 * create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		Cart cart = (Cart)po;

        if (createOperation) {
            try {
                // On create the ID comes from the table's next-ID source before binding; a failure
                // there is rethrown as an SQLException with a localized message and no row is
                // written.
                id = getTableNextID(Transaction.getConnection(), "CART");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            cart.setID(id);
            // On create the ID is parameter 1 of the insert; on update it is bound last, as the
            // WHERE key.
            stmt.setLong(index++, cart.getID());
        } else {
            // On store a copy of the cart is put in the session before the update;
            // actionsAfterStorePO reads it back under the same name.
            setSessionVariable("oldCartUniqueID", cart.makeCopy());
        }

		// The plant is always that of the session's current business unit, not the plant held on
		// the cart, so storing a cart moves it to the caller's plant.
		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
		stmt.setLong(index++, cart.getCartNumber());
		// Cart type and status are dereferenced without a null check, so both must be set before
		// create or store.
		stmt.setLong(index++, cart.getCartType().getID());
		stmt.setLong(index++, cart.getStatus().getID());
		stmt.setTimestamp(index++, cart.getLastUsedTimeStamp());

		if (cart.getLastWorkstation() != null) {
			stmt.setLong(index++, cart.getLastWorkstation().getID());
		} else {
			// Optional references are written as SQL NULL of numeric type when absent.
			stmt.setNull(index++, Types.NUMERIC);
		}

		if(cart.getSterilizationRun() != null){
			stmt.setLong(index++, cart.getSterilizationRun().getID());
		}else{
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is the server clock at binding time, regardless of the cart's own
		// timestamp field.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if(cart.getCleanroomBatch() != null){
			stmt.setLong(index++, cart.getCleanroomBatch().getID());
		}else{
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (!createOperation) {
		    // Parameter 11 of the update, following the ten SET columns.
		    stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row (cart deleted meanwhile) raises NO_DATA_FOUND; an insert
		// is not checked for its row count.
		if(!createOperation && (rows == 0)){
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, Cart po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Cart po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Column order here fixes the index positions read in loadInfo.
	 */
	private static String getSQLSelectOneRecord() {
		return "select CART_ID, PLANT_ID, CARTNUMBER, "
		+ "CARTTYPE_ID, " + "STATUS_ID, LASTUSEDTIMESTAMP, "
		+ "LASTWORKSTATION_ID, STERILIZATIONRUN_ID, "
		+ "SYSTEMUSER_ID, TIMESTAMP, CLEANROOMBATCH_ID "
		+ "from CART "
		+ "where CART_ID = ?";
	}

	/**
	 * Eleven placeholders, one per column, in the order createOrStore binds them.
	 */
	private static String getSQLInsert() {
		return new StringBuilder("insert into CART "
				+ "(CART_ID, PLANT_ID, CARTNUMBER, "
				+ "CARTTYPE_ID,  "
				+ "STATUS_ID, LASTUSEDTIMESTAMP, "
				+ "LASTWORKSTATION_ID, STERILIZATIONRUN_ID "
				+ ", SYSTEMUSER_ID, TIMESTAMP,CLEANROOMBATCH_ID "
				+ ")"
				+ " values ( ").append(getParams(11)).append(" )").toString();
	}

	 /**
	  * Ten SET parameters followed by the cart ID as parameter 11.
	  */
	 private static String getSQLUpdate() {
		return "update CART "
		+ "set PLANT_ID = ?, "
		+ "CARTNUMBER = ?, "
		+ "CARTTYPE_ID = ?,  "
		+ "STATUS_ID = ?, LASTUSEDTIMESTAMP = ?, "
		+ "LASTWORKSTATION_ID = ?, STERILIZATIONRUN_ID = ? "
		+ ",SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
		+ "CLEANROOMBATCH_ID = ?   "
		+ "where CART_ID = ? ";
	}
	private static String getSQLDelete() {
		return "delete from CART where CART_ID = ? ";
	}
	/**
	 * Locks the cart row and returns its user ID and timestamp; the lock lasts for the rest of the
	 * transaction on the shared connection.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from CART where CART_ID = ? for update ";
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {
		// These first names use the aliases of the getCollection query (C, CUID, ST, W, CT).
		if (propertyName.equals("plant"))
			return "C.PLANT_ID";
		if (propertyName.equals("cartNumber"))
			 return "C.CARTNUMBER";
		if (propertyName.equals("cartUniqueID"))
			 return "CUID.PRIMARYID";
		if (propertyName.equals("status"))
			 return "ST.CODE";
		if (propertyName.equals("lastusedtimestamp"))
			 return "C.LASTUSEDTIMESTAMP";
		if (propertyName.equals("lastworkstation"))
			 return "W.CODE";
		if (propertyName.equals("lastworkstationDesc"))
			 return "W.DESCRIPTION";
		if (propertyName.equals("carttype"))
			 return "CT.CODE";
		if(propertyName.equals("sterilizationRun"))
			 return "C.STERILIZATIONRUN_ID";
		// From here on the names refer to aliases of the getCurrentContents query; pDesc, ttDesc
		// and sDesc are aliases of select-list subqueries, not table columns.
		if (propertyName.equals("ProductCode"))
			 return "p.code";
		if (propertyName.equals("ProductDescription"))
		     return "pDesc";
		if (propertyName.equals("PrimaryID"))
			 return "vup.primaryid";
		if (propertyName.equals("TreatmentCode"))
			 return "tt.code";
		if (propertyName.equals("TreatmentDescription"))
		     return "ttDesc";
		if (propertyName.equals("SizeCode"))
			 return "s.code";
		if (propertyName.equals("SizeDescription"))
		     return "sDesc";
		if (propertyName.equals("ExpirationDate"))
			 return "vup.expirationdate";
		if (propertyName.equals("StockExpirationDate"))
			 return "vup.stockexpirationdate";
		if (propertyName.equals("CreationTimestamp"))
			 return "vup.creationtimestamp";
		if (propertyName.equals("CreationEmployeeNumber"))
			 return "e1.employeenumber";
		if (propertyName.equals("CreationEmployeeName"))
			 return "e1.name";
		if (propertyName.equals("AssembleTimestamp"))
			 return "vup.assembletimestamp";
		if (propertyName.equals("AssembleEmployeeNumber"))
			 return "e2.employeenumber";
		if (propertyName.equals("AssembleEmployeeName"))
			 return "e2.name";
		if (propertyName.equals("LoadTimestamp"))
			 return "vup.loadtimestamp";
		if (propertyName.equals("LoadEmployeeNumber"))
			 return "e3.employeenumber";
		if (propertyName.equals("LoadEmployeeName"))
			 return "e3.name";
		if (propertyName.equals("carttypeCategory"))
		     return "CT.CATEGORY";
		if (propertyName.equals("cleanroomBatch")) {
		     return "C.CLEANROOMBATCH_ID";
		}
		// Any name not listed fails at once rather than producing SQL with an unknown column.
		throw new IllegalArgumentException("Wrong property : " + propertyName);
	}

	@Override
	public ArrayList getCurrentContents(SelectionCriteria sc, long cart_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			// Result columns by position: 1 item ID, 2-4 product, 5 primary ID, 6-8 treatment
			// type, 9-11 size, 12-13 expiration dates, 14-17 creation time and employee, 18-21
			// assembly time and employee, 22-25 load time and employee, 26-27 link timestamp and
			// user.
			String sqlStatement = " select vup.uniqueitem_id, "
				+ "vup.product_id, p.code, (select pld.description from product_link_desc pld where pld.product_link_id = p.product_id and pld.language_id = ?) pDesc, "
				+ "vup.primaryid, vup.treatmenttype_id, tt.code, (select ttd.description "
				+ "from treatmenttype_desc ttd "
				+ "where ttd.treatmenttype_id = tt.treatmenttype_id "
				+ "and ttd.language_id = ?) ttDesc, "
				+ "vup.sizedefinition_id, s.code, (select sld.description "
				+ "from sizedefinition_link_desc sld "
				+ "where sld.sizedefinition_link_id = s.sizedefinition_id "
				+ "and sld.language_id = ?) sDesc, "
				+ "vup.expirationdate, vup.stockexpirationdate, "
				+ " vup.creationtimestamp, vup.creationemployee_id, e1.employeenumber, e1.name, "
				+ " vup.assembletimestamp, vup.assembleemployee_id, e2.employeenumber, e2.name, "
				+ "vup.loadtimestamp, vup.loademployee_id, e3.employeenumber, e3.name, "
				+ "upc.timestamp, upc.systemuser_id "
				+ "from v_uniqueorpack vup "
				+ "left outer join product p on vup.product_id = p.product_id "
				+ "left outer join sizedefinition s on vup.sizedefinition_id = s.sizedefinition_id "
				+ "left outer join treatmenttype tt on vup.treatmenttype_id = tt.treatmenttype_id "
				+ "left outer join employee e1 on vup.creationemployee_id = e1.employee_id "
				+ "left outer join employee e2 on vup.assembleemployee_id = e2.employee_id "
				+ "left outer join employee e3 on vup.loademployee_id = e3.employee_id , uniqueorpackcart upc "
				+ "where vup.uniqueitem_id = upc.uniqueitem_id and upc.cart_id= ?";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);

            int i=1;
            // The first three placeholders are the language IDs of the product, treatment type and
            // size description subselects; the cart ID is the fourth.
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, cart_id);
            if (sqlWhere != null ) {
                // Criteria values are bound from index 5 on.
                doBindVariables(i, stmt, sc);
            }
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            int index = 0;

            while (rs.next()) {

                VUPCartCurrentContents vupCartCurrentContents = new VUPCartCurrentContents(rs.getLong(1));
                // Reading starts at column 2 because column 1 went into the constructor.
                index = 2;

                long idProduct = rs.getLong(index++);
                if (rs.wasNull()) {
                    vupCartCurrentContents.setProduct(null);
                }
                else {
                    vupCartCurrentContents.setProduct(new Product(idProduct));
                }

                if (vupCartCurrentContents.getProduct()!=null) {
                    vupCartCurrentContents.getProduct().setCode(rs.getString(index++));
                }
                else {
                    // Each null reference still advances the index past its code and description
                    // columns, so later reads stay on their columns; for a product-less row the
                    // primary ID is still read from column 5.
                    index++;
                }
                if (vupCartCurrentContents.getProduct()!=null) {
                    DescriptionObject dobj = new DescriptionObject();
                    dobj.setLanguage(new Language(languageID));
                    dobj.setDescription(rs.getString(index++));
                    vupCartCurrentContents.getProduct().addDescription(dobj);
                }
                else {
                    index++;
                }

                vupCartCurrentContents.setPrimaryID(rs.getString(index++));

                long idTreatmentType = rs.getLong(index++);
                if (rs.wasNull()) {
                    vupCartCurrentContents.setTreatmentType(null);
                }
                else {
                    vupCartCurrentContents.setTreatmentType(new TreatmentType(idTreatmentType));
                }

                if (vupCartCurrentContents.getTreatmentType()!=null) {
                    vupCartCurrentContents.getTreatmentType().setCode(rs.getString(index++));
                }
                else {
                    index++;
                }
                if (vupCartCurrentContents.getTreatmentType()!=null) {
                    DescriptionObject dobj = new DescriptionObject();
                    dobj.setLanguage(new Language(languageID));
                    dobj.setDescription(rs.getString(index++));
                    vupCartCurrentContents.getTreatmentType().addDescription(dobj);
                }
                else {
                    index++;
                }

                long idSize = rs.getLong(index++);
                if (rs.wasNull()) {
                    vupCartCurrentContents.setSizeDef(null);
                }
                else {
                    vupCartCurrentContents.setSizeDef(new SizeDefinition(idSize));
                }

                if (vupCartCurrentContents.getSizeDef()!=null) {
                    vupCartCurrentContents.getSizeDef().setCode(rs.getString(index++));
                }
                else {
                    index++;
                }
                if (vupCartCurrentContents.getSizeDef()!=null) {
                    DescriptionObject dobj = new DescriptionObject();
                    dobj.setLanguage(new Language(languageID));
                    dobj.setDescription(rs.getString(index++));
                    vupCartCurrentContents.getSizeDef().addDescription(dobj);
                }
                else {
                    index++;
                }

                // Expiration dates are read as dates, and the audit columns as full timestamps.
                vupCartCurrentContents.setExpirationDate(rs.getDate(index++));
                vupCartCurrentContents.setStockExpirationDate(rs.getDate(index++));

                vupCartCurrentContents.setCreationTimestamp(rs.getTimestamp(index++));
                long idEmployee = rs.getLong(index++);
                if (rs.wasNull()) {
                    vupCartCurrentContents.setCreationEmployee(null);
                }
                else {
                    vupCartCurrentContents.setCreationEmployee(new Employee(idEmployee));
                }

                if (vupCartCurrentContents.getCreationEmployee()!=null) {
                    vupCartCurrentContents.getCreationEmployee().setEmployeeNumber(rs.getInt(index++));
                    vupCartCurrentContents.getCreationEmployee().setName(rs.getString(index++));
                }
                else {
                    // Skips the employee number and name so the assembly time is still read from
                    // column 18.
                    index+=2;
                }

                vupCartCurrentContents.setAssembleTimestamp(rs.getTimestamp(index++));
                idEmployee = rs.getLong(index++);
                if (rs.wasNull()) {
                    vupCartCurrentContents.setAssembleEmployee(null);
                }
                else {
                    vupCartCurrentContents.setAssembleEmployee(new Employee(idEmployee));
                }

                if (vupCartCurrentContents.getAssembleEmployee()!=null) {
                    vupCartCurrentContents.getAssembleEmployee().setEmployeeNumber(rs.getInt(index++));
                    vupCartCurrentContents.getAssembleEmployee().setName(rs.getString(index++));
                }
                else {
                    index+=2;
                }

                vupCartCurrentContents.setLoadTimestamp(rs.getTimestamp(index++));
                idEmployee = rs.getLong(index++);
                if (rs.wasNull()) {
                    vupCartCurrentContents.setLoadEmployee(null);
                }
                else {
                    vupCartCurrentContents.setLoadEmployee(new Employee(idEmployee));
                }

                if (vupCartCurrentContents.getLoadEmployee()!=null) {
                    vupCartCurrentContents.getLoadEmployee().setEmployeeNumber(rs.getInt(index++));
                    vupCartCurrentContents.getLoadEmployee().setName(rs.getString(index++));
                }
                else {
                    index+=2;
                }

                vupCartCurrentContents.setUpcTimestamp(rs.getTimestamp(index++));
                // Column 27, the link's system user ID, is read as a string into the user name.
                vupCartCurrentContents.setUserName(rs.getString(index++));

                al.add(vupCartCurrentContents);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
	}
	
    @Override
    public int getNextValueForCartNumber(long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int maxCartNumber = 1;
        try {
            String sqlStatement = "select max(c.cartnumber) from cart c where c.plant_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // An aggregate without GROUP BY always yields one row; with no carts for the plant
                // getInt reads NULL as 0, wasNull is true and 0 is returned, while a maximum of 7
                // gives 8.
                maxCartNumber = rs.getInt(1);
                if (!rs.wasNull()) {
                    maxCartNumber++;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return maxCartNumber;
    }
	
       @Override
	public void updateCartForPackScan(Cart cart) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if (cart == null) { return; }
		// LIKE without wildcards matches the exact strings; if no such status exists, statusID
		// stays 0 and 0 is written.
		String sqlStatement = "select status_id from status where upper(statustype) like 'CA' and code like '30'";
		long statusID = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (rs.next()) {
				statusID = rs.getLong(1);
			}

			// The first statement is closed here because the variable is reused for the update;
			// the finally block then closes the second one.
			DbUtils.close(rs, stmt);

			sqlStatement = "update cart set status_id = ?, lastusedtimestamp = ?, lastworkstation_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where cart_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, statusID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getWorkstation().getID());
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(6, cart.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
    @Override
    public void updateCartToAvailable(long sterilizationRunID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            long statusAvailableCart = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale());
            // remove the pack links of all carts in the sterilization run
            sqlStatement = "delete from uniqueorpackcart up\n" 
            + "where up.cart_id in \n"
            + "(select c.cart_id\n"
            + "from cart c\n"
            + "where c.sterilizationrun_id = ?)";
            // The delete has to run before the update, because its subquery finds the carts
            // through their run ID, which the update sets to NULL.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, sterilizationRunID);
            stmt.executeUpdate();
            DbUtils.close(stmt);
            // The WHERE clause matches on the run ID that the same statement sets to NULL; each
            // matched row is changed, so all carts of the run are freed in one statement.
            sqlStatement = "update cart set status_id = ?, lastusedtimestamp = ?, lastworkstation_id = ?, sterilizationrun_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where sterilizationrun_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, statusAvailableCart);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getWorkstation().getID());
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, sterilizationRunID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // An unknown code leaves statusID at 0, and that value is both written and used in the run
        // check below.
        String sqlStatement = "select status_id from status where upper(statustype) like 'CA' and code = ?";
        long statusID = 0;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, statusType);
            rs = stmt.executeQuery();
            if ( rs.next() ) {
                statusID = rs.getLong(1);
            }
            DbUtils.close(rs, stmt);

            sqlStatement = new StringBuilder("update cart c set c.status_id = ?, ")
            .append("c.lastusedtimestamp = ?, ")
            .append("c.lastworkstation_id = ?, ")
            .append("c.SYSTEMUSER_ID = ?, ")
            .append("c.TIMESTAMP = ?")
            .append(sterilizationRunID > 0 ? ", c.sterilizationrun_id = ?" : "")
            .append(" where c.cart_id = ?")
            .toString();
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, statusID);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getWorkstation().getID());
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (sterilizationRunID > 0) stmt.setLong(idx++, sterilizationRunID);
            stmt.setLong(idx++, cartID);

            stmt.executeUpdate();
            DbUtils.close(stmt);
            
            //Update sterilization run

            sqlStatement = "SELECT 1\n" +
                    "          FROM CART C, STERILIZATIONRUN SR\n" +
                    "         WHERE C.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID\n" +
                    "           AND SR.CHARGETYPE = ?\n" +
                    "           AND SR.STATUS = ?\n" +
                    "           AND SR.STERILIZATIONRUN_ID = ?\n" +
                "           AND EXISTS (SELECT 1\n" +
                "             FROM CART CT\n" +
                "               WHERE CT.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID\n" +
                "               AND CT.STATUS_ID = ?)";
                // Checks whether the run has charge type 0 and status 4 and at least one of its
                // carts now holds the status just written.
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setLong(idx++, 0);
                stmt.setLong(idx++, 4);
                stmt.setLong(idx++, sterilizationRunID); 
                stmt.setLong(idx++, statusID);
                
                // Only the existence of a row matters; its value is never read.
                ResultSet rs2 = stmt.executeQuery();
                
                if(rs2.next()){
                    // When the check holds, the run's status is set to 5, with the session
                    // profile's ID and the current time as audit values.
                    String sqlUpdateSR = "UPDATE STERILIZATIONRUN SR SET SR.Status = ?, SR.TIMESTAMP = ?, SR.SYSTEMUSER_ID = ? WHERE SR.STERILIZATIONRUN_ID = ?";
                    
                    PreparedStatement stmt2 = con.prepareStatement(sqlUpdateSR);
                    int i = 1;
        			stmt2.setLong(i++, 5);
                            stmt2.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
                            stmt2.setLong(i++, getSession().getSysUserProfile().getID());
                            stmt2.setLong(i++, sterilizationRunID);
                            
                            stmt2.executeUpdate();
                            // Errors while closing this statement are passed to the handler
                            // without aborting the method.
                            try{
                                if(stmt2!=null) stmt2.close();
                            }catch (Exception e) {
                                ExceptionHandlerServer.handle(e);
                            }
                }
            
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public CartInfo getCartByIDCodeOrNumberCheck(String IDCode) throws ServerArchipelException  {
        return getCartByIDCodeOrNumberCheck(IDCode,-1,null);
    }

    @Override
    public CartInfo getCartByIDCodeOrNumberCheck(String IDCode, long sterilizerID, CartInfo firstScannedCart) throws ServerArchipelException {
        return getCartByIDCodeOrNumberCheck(IDCode,sterilizerID, firstScannedCart,true);
    }
    
    @Override
    public CartInfo getCartByIDCodeOrNumberCheck(String IDCode, long sterilizerID, CartInfo firstScannedCart, boolean checkForCounterSterilizationProcesses) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CartInfo cartInfo = null;
        
        // Finds, for the given primary ID compared case-insensitively, a sterile pack on that cart
        // whose sterilization time equals the latest one in the whole UNIQUEORPACKSTERILE table;
        // "rownum < 2" keeps a single row.
        String sqlCart =
            "select uops.uniqueitem_id from uniqueorpacksterile uops, cart c, cartuniqueid cuid "+
            "where c.cart_id = uops.cart_id and c.cart_id = cuid.cart_id "+
            "and upper(cuid.primaryid) = upper(?) and rownum < 2 and uops.sterilizationtimestamp = (select max(sterilizationtimestamp) from uniqueorpacksterile)";
        try {
        // The cool-down check runs only without a positive sterilizer ID; it passes when the
        // cart's pack does not carry that latest time.
        if (sterilizerID <= 0) {
            stmt = con.prepareStatement(sqlCart);
            stmt.setString(1, IDCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (!pdProductORPack.isORPackCooledDown(rs.getLong(1))) {
                    throw new ServerArchipelException("packNotCooledDown");
                }
            }
            
        }
        
        // Columns: 1 cart ID, 2 number, 3 plant, 4 type ID, 5 type code, 6 type description, 7
        // factory description, 8 status ID, 9 user, 10 timestamp, 11 status code, 12 maximum
        // volume, 13 category, 14 run ID.
        sqlCart = new StringBuilder("SELECT C.CART_ID,  C.CARTNUMBER,  C.PLANT_ID,  C.CARTTYPE_ID, CT.CODE, ")
            .append(PersistenceDelegate.getCFsDescriptionSubSelect("CT.CARTTYPE_ID", "CARTTYPE"))
            .append(", CT.FACTORYDESCRIPTION ")
            .append(", C.STATUS_ID, C.SYSTEMUSER_ID, C.TIMESTAMP, S.CODE, CT.MAXVOLUME, CT.CATEGORY, C.STERILIZATIONRUN_ID ")
            .append(" FROM CART C ")
            .toString();
            // The unique ID join and filter are added only for a non-blank code; with a blank or
            // null code the query takes the first cart of status type "CA" it returns.
            if ((IDCode != null) && (IDCode.trim().length() > 0)) {
                sqlCart += " LEFT OUTER JOIN  CARTUNIQUEID CUID ON C.CART_ID= CUID.CART_ID ";
            }
            sqlCart += " ,CARTTYPE CT, STATUS S " +
            "WHERE C.CARTTYPE_ID = CT.CARTTYPE_ID "+            
            " AND S.STATUS_ID = C.STATUS_ID "+
            " AND S.STATUSTYPE = ? ";
            if ((IDCode != null) && (IDCode.trim().length() > 0)) {
            // This comparison is exact, unlike the case-insensitive match of the cool-down query.
            sqlCart += " AND CUID.PRIMARYID  = ? ";
            }
            
            DbUtils.close(rs, stmt);
            
            stmt = con.prepareStatement(sqlCart);

            long languageID = getSession().getCurrentLanguage().getID();
            
            // Binding order: language for the type description, then the status type, then the
            // code when present.
            int i = 1;
            stmt.setLong(i++, languageID);
            stmt.setString(i++, "CA");
            if ((IDCode != null) && (IDCode.trim().length() > 0)) {
                stmt.setString(i++, IDCode);
            }
            rs = stmt.executeQuery(); 
            if (rs.next()) {
                long id;
                id = rs.getLong(1);
                int index = 1;
                index++;
                cartInfo = new CartInfo(id);
                cartInfo.setCartNumber(rs.getInt(index++));
                cartInfo.setPlant(new Plant(rs.getLong(index++)));
                cartInfo.setCartType(new CartType(rs.getLong(index++)));
                cartInfo.getCartType().setCode(rs.getString(index++));
                
                    String desc = rs.getString(index++);
                    if(desc!=null){
                        DescriptionObject descObj=new DescriptionObject('X', new Language(languageID),desc);
                        cartInfo.getCartType().addDescription(descObj);
                    }
                
                cartInfo.getCartType().setFactoryDescription(rs.getString(index++));
                cartInfo.setStatus(new Status(rs.getLong(index++)));
                cartInfo.setSystemUserID(rs.getLong(index++));
                cartInfo.setTimestamp(rs.getTimestamp(index++));
                cartInfo.getStatus().setCode(rs.getString(index++));
                cartInfo.getCartType().setMaxVolume(rs.getInt(index++));
                cartInfo.getCartType().setCategory(rs.getInt(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    cartInfo.setSterilizationRun(null);
                }
                else {
                    cartInfo.setSterilizationRun(new SterilizationRun(id));
                }
                // A cart from another plant than the session's business unit is rejected before
                // the status checks.
                if (cartInfo.getPlant().getID() != getSession().getCurrentBusinessUnit().getPlant().getID()){
                    throw new ServerArchipelException("otherPlant");                
                }
                if (checkForCounterSterilizationProcesses) {
                    // With a positive sterilizer the cart must have status code "30"; otherwise it
                    // must have "10" or "20". Skipping the checks leaves both paths open.
                    if (sterilizerID > 0) {
                        if (!cartInfo.getStatus().getCode().equals("30")) {
                            throw new ServerArchipelException("cartNotInSterilizer");
                        }
                    }
                    else {
                        if (!cartInfo.getStatus().getCode().equals("10") && !cartInfo.getStatus().getCode().equals("20")) {
                            throw new ServerArchipelException("cartNoAvailable");
                        }
                    }
                }
                // The scanned code is set as the primary ID without a further query.
                if ((IDCode != null) && (IDCode.trim().length() > 0)) {
                    cartInfo.setCartUniqueID(new CartUniqueID(cartInfo.getID()));
                    cartInfo.getCartUniqueID().setPrimaryID(IDCode);
                }

                String sqlCartInfo= new StringBuilder("SELECT UP.TREATMENTTYPE_ID, P.VOLUMEUNITS,  ")
                .append(PersistenceDelegate.getCFsDescriptionSubSelect("UP.TREATMENTTYPE_ID", "TREATMENTTYPE"))
                .append(" , TT.COLOR, TT.CODE, TT.ALLOWRESTERILIZATION ").toString();
                // For a sterilizer ID of 0 or more, column 7 counts that sterilizer's processes
                // for the pack's treatment type; at -1 the column and its parameter are both left
                // out.
                if (sterilizerID > -1) {
                    sqlCartInfo += " ,(SELECT COUNT ('A') FROM  STERILIZER ST, STERILIZERPROCESS SP "+
                        "WHERE SP.TREATMENTTYPE_ID=TT.TREATMENTTYPE_ID AND ST.STERILIZER_ID=? "+
                        "AND ST.STERILIZER_ID=SP.STERILIZER_ID ) "; // number of processes of the sterilizer for the treatment type
                }
                sqlCartInfo+=
                "FROM UNIQUEORPACKCART UPC, UNIQUEORPACK UP, UNIQUEITEM UI, PRODUCT P, TREATMENTTYPE TT "+
                "WHERE UPC.UNIQUEITEM_ID = UP.UNIQUEITEM_ID AND "+
                "UP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID AND "+
                "UI.PRODUCT_ID = P.PRODUCT_ID AND "+
                "TT.TREATMENTTYPE_ID = UP.TREATMENTTYPE_ID AND "+
                "UPC.CART_ID = ?";
                // The cart row has been read fully, so its result set and statement are closed
                // before the statement variable is reused for the contents query.
                rs.close();
                stmt.close();
                stmt = con.prepareStatement(sqlCartInfo);
                int idx =1;
                stmt.setLong(idx++, languageID);
                if (sterilizerID > -1) {
                	stmt.setLong(idx++, sterilizerID);
                }
                stmt.setLong(idx++, cartInfo.getID());
                rs = stmt.executeQuery();
                int packsNo = 0;
                int counterSterilizationProcesses = 0;
                double packsVol = 0;
                long treatmentTypeID = 0;
                
                int idxCart = 1;
                while (rs.next()) {
                    // treatmentTypeID 0 marks "not yet seen", so only the first row's treatment
                    // type, description, colour, code and resterilization flag are stored; later
                    // rows only add to the pack count and volume.
                    if (treatmentTypeID == 0) {
                        treatmentTypeID = rs.getLong(1);
                        cartInfo.setTreatmentTypeID(treatmentTypeID);
                      
                        	String desc1 = rs.getString(3);
                        	if(desc1!=null){
        					DescriptionObject descObj=new DescriptionObject('X', new Language(languageID),desc1);
                        		cartInfo.setTreatmentTypeDesc(descObj.getDescription());
                        }
                      
                        cartInfo.setTreatmentTypeColor(rs.getString(4));
                        cartInfo.setTreatmentTypeCode(rs.getString(5));
                        // Only the exact string "Y" sets the flag; null or any other value leaves
                        // it false.
                        cartInfo.setTreatmentAllowResterilization("Y".equals(rs.getString(6)));
                        if (sterilizerID > -1) {
                            cartInfo.setDummyCounterTreatmentType(rs.getInt(7));
                        }
                    }
                    packsNo++;
                    packsVol += rs.getDouble(2);
                    // Adds the first row's process count once per pack, so the total is zero when
                    // the cart has no packs or the sterilizer has no process for that treatment
                    // type; 3 packs with a count of 2 give 6.
                    counterSterilizationProcesses += cartInfo.getDummyCounterTreatmentType();
                }
                
                if (sterilizerID > -1 && counterSterilizationProcesses == 0) {
                    if(checkForCounterSterilizationProcesses){
                        throw new ServerArchipelException("sterilizationNotAvailable");
                    }
                }
                // Every cart scanned after the first must share its treatment type; an empty cart
                // has type ID 0 here.
                if ((firstScannedCart != null) && (firstScannedCart.getTreatmentTypeID() != cartInfo.getTreatmentTypeID())) {
                    throw new ServerArchipelException("sterilizationDifferent");
                }
                cartInfo.setPacksLoadedNo(packsNo);
                cartInfo.setPacksLoadedVolume(packsVol);
            }
            else {
                // Distinguishes an unknown ID code from the case where no cart at all matched.
                if ((IDCode != null) && (IDCode.trim().length() > 0)) {                    
                    throw new ServerArchipelException("noIDCode");
                }
                throw new ServerArchipelException("noCart");                
            }
        } catch (Exception e) {
            // The false argument is passed to the handler here and in several methods below,
            // unlike the single-argument calls elsewhere.
            ExceptionHandlerServer.handle(e, false);            
        } finally {
            DbUtils.close(rs, stmt);
        }
 	
        return cartInfo;
    }
    
    @Override
    public void unload(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlString = "select count(uniqueitem_id) from uniqueorpackcart where cart_id = ?";
        
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, cartID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The count query always returns one row; only a count of zero triggers the status
                // change.
                if (rs.getInt(1) == 0) {
                    Status newStatus = new Status();
                    newStatus.setStatusType("CA");
                    newStatus.setCode("10");
                    pdStatus.loadByUniqueIndex(newStatus);
                    DbUtils.close(rs, stmt);
                    sqlString = "update cart set status_id = ? where cart_id = ?";
                    stmt = con.prepareStatement(sqlString);
                    stmt.setLong(1, newStatus.getID());
                    stmt.setLong(2, cartID);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, false);            
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException {
        long count = 0;
        
        long statusId = AppServer.getInstance().getStatusID("CA", "20", getSession().getLocale());
        
        String sqlString =
            " SELECT COUNT ('A') FROM UNIQUEORPACKCART UPC1, CART C, UNIQUEORPACK UP, TREATMENTTYPE TT "+
            "WHERE UPC1.UNIQUEITEM_ID = UP.UNIQUEITEM_ID AND "+
            "TT.TREATMENTTYPE_ID = UP.TREATMENTTYPE_ID AND "+
            "C.CART_ID = UPC1.CART_ID";
        
        SelectionCriteria sc = new SelectionCriteria();
        // The filters go through SelectionCriteria instead of the SQL text, so the query ends
        // without a WHERE clause of its own.
        sc.addCondition("C.STATUS_ID", 1, Long.valueOf(statusId), 9);
        sc.addCondition("C.PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
        sc.addCondition("TT.TREATMENTTYPE_ID", 1, Long.valueOf(treatmentTypeID), 9);
        count = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

    	if (count > 0) {
    		return true;
    	} 
    	return false;
    }
    
    @Override
    public void disconnectCart(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        try {

            long status = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale()); // available

            String sqlString = "UPDATE cart c SET c.sterilizationrun_id = ?, c.status_id = ? WHERE c.cart_id = ?";
        	
            stmt = con.prepareStatement(sqlString);
            int index = 1;
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setLong(index++, status );
            stmt.setLong(index++, cartID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, false);            
        } finally {
            DbUtils.close(stmt);
        }
    }

	@Override
	public void updateCartForSterilizationRun(long srID, long status) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlUpdateCart = "UPDATE CART C SET C.Status_Id = ?, C.Sterilizationrun_Id = ? WHERE c.sterilizationrun_id = ? ";
			stmt = con.prepareStatement(sqlUpdateCart);
			int index = 1;
			stmt.setLong(index++, status );
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, srID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, false);            
		} finally {
			DbUtils.close(stmt);
		}		
	}

    @Override
    public Cart getFirstCartForSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Cart cart = null;
        
        try {            
            long statusId = AppServer.getInstance().getStatusID("CA", "40", getSession().getLocale());
            
            String sqlStatement = "select c.cart_id \n" +
            "      from cart c \n" +
            "      where c.sterilizationrun_id = ?\n" +
            "      and c.status_id = ?\n" +
            "      order by c.LASTUSEDTIMESTAMP desc";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sterilizationRunID);
            stmt.setLong(2, statusId);
            
            rs = stmt.executeQuery();
            int idx = 1;
            // Only the first row is needed; the ORDER BY makes it the latest by last-used time.
            if (!rs.next()) { return null; }
            idx = 1;
            cart = new Cart(rs.getLong(idx++));
                        
            
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    	
        
        return cart;
    }	

    @Override
    public void connectCartToSterilizationRun(long sterilizationRunID, ArrayList cartsIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        
        try {            
            String sqlStatement = new StringBuilder("update cart c\n")
            .append(" set c.sterilizationrun_id = ?\n") 
            .append(" where c.cart_id in (")
            .append(getParams(cartsIDs.size()))
            .append(") \n")
            .toString();
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, sterilizationRunID);
            for (int i = 0 ; i < cartsIDs.size() ; i++) {
                // Each entry must be a Long; other types fail at the cast.
                stmt.setLong(idx++, (Long)cartsIDs.get(i));
            }
    
            stmt.executeUpdate();
                        
            
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    	return;
    }
    
    @Override
    public boolean isCartStillAvailable(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            
            String sqlStatement = 
                "select 1 " +
                "  from cart c "+
                " where c.cart_id = ? " +
                "   and c.status_id in " +
                "       (select s.status_id " +
                "          from status s " +
                "         where s.statustype = ? " +
                "           and (s.code = ? or s.code = ?)) " 
                ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cartID);
            stmt.setString(2, "CA");
            stmt.setString(3, "10");
            stmt.setString(4, "20");
            
            rs = stmt.executeQuery();
            if ( !rs.next() ) {
                return false;
            }            
            
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return true;
    }
    
	@Override
	public List<Cart> getCollectionForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Cart> al = null;
		try {
			// "0 = 0" lets criteria always be appended with a leading AND.
			String sqlStatement = "select C.CART_ID, C.CARTNUMBER, CUID.PRIMARYID \n "
					+ " from CART C \n "
					+ " left outer join CARTUNIQUEID CUID \n "
					+ "   on CUID.CART_ID = C.CART_ID \n "
					+ " join CARTTYPE CT \n "
					+ "   on C.CARTTYPE_ID = CT.CARTTYPE_ID \n "
					+ " join STATUS ST \n "
					+ "   on ST.STATUS_ID = C.STATUS_ID \n "
					+ "where 0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (sqlWhere != null) {
				// Criteria values are bound from index 1, as the base query has no placeholders.
				doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>();
			while (rs.next()) {
				index = 1;
				Cart cart = new Cart(rs.getLong(index++));
				cart.setCartNumber(rs.getInt(index++));
				String primaryID = rs.getString(index++);
				if (!rs.wasNull()) {
					// The unique ID object is created only when a primary ID exists, and it
					// carries no cart ID.
					cart.setCartUniqueID(new CartUniqueID());
					cart.getCartUniqueID().setPrimaryID(primaryID);
				}

				al.add(cart);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	@Override
	public List<Cart> getCollectionForComboBoxModifyBatch(SelectionCriteria sc, long cleanroomBatchId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Cart> al = null;
		try {
			String sqlStatement = "select C.CART_ID, C.CARTNUMBER, CUID.PRIMARYID " +
					"         from CART C " + "          left outer join CARTUNIQUEID CUID "
					+ "          on CUID.CART_ID = C.CART_ID "
					+ "         join CARTTYPE CT            on C.CARTTYPE_ID = CT.CARTTYPE_ID  "			+
    				"\t\t\t\tjoin STATUS ST     \t\t\t\ton ST.STATUS_ID = C.STATUS_ID "              
    				+ "         where            (ST.STATUS_ID = ? or C.CLEANROOMBATCH_ID = ? ) ";

			long status = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale());

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}

			stmt = con.prepareStatement(
					sqlStatement);
			stmt.setLong(1, status);

			stmt.setLong(2, cleanroomBatchId);

			// Parameters 1 and 2 are the status and batch ID, so criteria are bound from 3.
			int index = 3;
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>();

			while (rs.next()) {
				index = 1;
				Cart cart = new Cart(rs.getLong(index++));
				cart.setCartNumber(rs.getInt(index++));
				String primaryID = rs.getString(index++);
				if (!rs.wasNull()) {
					cart.setCartUniqueID(new CartUniqueID());
					cart.getCartUniqueID().setPrimaryID(primaryID);
				}

				al.add(cart);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	@Override
	public boolean disconnectCartFromCleanroombatch(long cartID, long cleanroomBatchID) throws ServerArchipelException {

    	// Returns false without any query only when both IDs are non-positive.
    	if (cartID <= 0 && cleanroomBatchID <= 0) {
    		return false;
    	}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			long status = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale()); // available

			String sqlStatement =
				" UPDATE CART C SET C.CLEANROOMBATCH_ID = ?, " +
				" C.STATUS_ID = ?, C.TIMESTAMP = ?, C.SYSTEMUSER_ID = ?, C.LASTWORKSTATION_ID = ?, C.LASTUSEDTIMESTAMP = ? ";
				
			// A positive cart ID takes precedence; otherwise the cart is the batch's internal
			// cart, found through CLEANROOMBATCH.INTERNALCART_ID.
			if (cartID > 0) {
				sqlStatement +=
						" WHERE  C.CART_ID = ? ";
			} else {
				sqlStatement +=
						" WHERE  C.CART_ID = (SELECT CB.INTERNALCART_ID " +
	                    "                       FROM CLEANROOMBATCH CB " +
	                    "                      WHERE CB.CLEANROOMBATCH_ID = ?) ";
			}
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// 1.
			stmt.setNull(index++, Types.NUMERIC);

			// 2.
			stmt.setLong(index++, status);

			// 3.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

			// 4.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			// 5.
			stmt.setLong(index++, getSession().getWorkstationID());
			
			// 6.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

			// 7.
			if (cartID > 0) {
				stmt.setLong(index++, cartID);
			} else {
				stmt.setLong(index++, cleanroomBatchID);
			}

			// The updated row count is not checked, so true is returned even when no cart matched;
			// false comes only from a handled exception.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}
		return true;
	}

	@Override
	public boolean connectCartToCleanroombatch(long cleanroombatchId, long cartID) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			
			long status = AppServer.getInstance().getStatusID("CA", "20", getSession().getLocale());
			
			String sqlStatement =
				" UPDATE CART C SET C.CLEANROOMBATCH_ID = ?, " +
				" C.STATUS_ID = ?, C.TIMESTAMP = ?, C.SYSTEMUSER_ID = ?, C.LASTWORKSTATION_ID = ?, C.LASTUSEDTIMESTAMP = ? " +
				" WHERE  C.CART_ID = ? ";
				
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// 1.
			stmt.setLong(index++, cleanroombatchId);

			// 2.
			stmt.setLong(index++, status );

			// 3.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

			// 4.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());

			// 5.
			stmt.setLong(index++, getSession().getWorkstationID());
			
			// 6.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			
			// 7.
			stmt.setLong(index++, cartID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}
		return true;
	
	}
	
	@Override
	public boolean checkCartLinkedToCleanroomBatch(long cleanroomBatchId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try {
			
			// When the batch has no internal cart or that cart has no batch, the subquery gives
			// NULL, the comparison is not true and no row returns, so the result is false.
			String sqlStatement = "\tselect (1) " +
				"\tfrom CLEANROOMBATCH CB " +
				"\twhere CB.CLEANROOMBATCH_ID = ? " +
				"\tand (select C.CLEANROOMBATCH_ID" +
				"        from CART C" +
				"      where C.CART_ID = CB.INTERNALCART_ID) = CB.CLEANROOMBATCH_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchId);
			
			rs = stmt.executeQuery();

			if( rs.next() ) {
				result = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
			 
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	
	}
	
}
