/*
 * Persists Fabric rows in the FABRIC table and hands each fabric's descriptions to a
 * DescriptionObjectPDHelper. The constructor fills the inherited CREATE, LOAD, STORE and REMOVE
 * statements, and create, loadInfo and store bind parameters in the column order of those strings;
 * getCollection builds and runs its own query. The write paths save the FABRIC row first and then
 * the descriptions, while the read paths load descriptions after mapping the row, so the helper
 * must be initialized before any of them runs.
 */
package obvatia.dal.product;

import obvatia.bl.product.Fabric;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDFabric extends PersistenceDelegate<Fabric> implements IPDFabric {
	/**
	 * Description helper set once by the constructor and shared by every read and write path here.
	 */
	private final DescriptionObjectPDHelper pdDescr;
	
	@Autowired
	public PDFabric(final DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescr = pdDescriptionObject;
        this.CREATE = "insert into FABRIC (fabric_id, code, systemuser_id, timestamp, usedforemblem) values (?, ?, ?, ?, ?)";
        this.LOAD = "select fabric_id, code, systemuser_id, timestamp, usedforemblem from FABRIC where fabric_id = ? ";
        // fabric_id is the fifth and last parameter, so store binds it after the four updated
        // columns.
        this.STORE = "update FABRIC set code = ?, systemuser_id = ?, timestamp = ?, usedforemblem = ?   where fabric_id = ?";
        this.REMOVE = "delete from FABRIC where fabric_id = ?";
	}
	
	/**
	 * Runs after injection, once the helper is set, so the helper is given FABRIC_DESC before any
	 * load or store uses it.
	 */
	@PostConstruct
	public void initialize() {
		this.pdDescr.initialize("FABRIC_DESC");
	}

	/**
	 * The timestamp written is the server's current time, not the one held by the fabric, and the
	 * emblem flag goes in as "Y" or "N". If no row has the ID, the NO_DATA_FOUND SQLException is
	 * thrown before any description is written.
	 */
	@Override
	public void store(final PreparedStatement stmt,	final Fabric obj,	final long sysUserID) throws Exception {
		int rows;
		Fabric fabric = obj;
	
		int index = 1;
		stmt.setString(index++, fabric.getCode());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, fabric.isUsedForEmblem() ? "Y" : "N");

		// where
		stmt.setLong(index++, obj.getID());

		rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	
		// store descriptions
		this.pdDescr.storeDescriptions(fabric.getID(), sysUserID, fabric.getAllDescriptions());
	}

	/**
	 * Returns the fabrics matching the criteria, sorted by FABRIC.CODE, with one description
	 * lookup per row. When getSQLWhere returns null, no WHERE is added and nothing is bound, so
	 * every fabric is read. Exceptions go to ExceptionHandlerServer.handle, and only the result
	 * set and statement are closed.
	 */
	@Override
	public ArrayList<Fabric> getCollection(final SelectionCriteria sc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement, sqlWhere;
		ArrayList<Fabric> al = null;

		try {
		  sqlStatement = "SELECT FABRIC_ID, CODE, SYSTEMUSER_ID, TIMESTAMP, USEDFOREMBLEM FROM FABRIC ";
		  sqlWhere = getSQLWhere(sc);

		  if (sqlWhere != null)
			  sqlStatement = sqlStatement.concat(new StringBuilder("WHERE ").append(sqlWhere).toString());

		  // sort
		  sqlStatement = sqlStatement.concat(" ORDER BY " + getDBColumnByProperty("code"));
  
		  // execute
		  stmt = con.prepareStatement(sqlStatement);
  
		  if (sqlWhere != null) {
			  doBindVariables(stmt, sc);
		  }
  
		  rs = stmt.executeQuery();
		  
		  al = new ArrayList<Fabric>(rs.getFetchSize());
		  while (rs.next()) {
			long id = rs.getLong(1);
			Fabric fabric = new Fabric(id);
			fabric.setCode(rs.getString(2));
			fabric.setSystemUserID(rs.getLong(3));
			fabric.setTimestamp(rs.getTimestamp(4));
			// Any stored value other than "Y" reads as false.
			fabric.setUsedForEmblem(rs.getString(5).equals("Y"));
			
			// load descriptions
			fabric.setAllDescriptions(this.pdDescr.loadDescriptions(id));

			al.add(fabric);
		  }
		} 
		catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}//end getCollection

	/**
	 * Fills a Fabric whose ID is already set; column 1 is skipped because it is that ID. A missing
	 * row throws the NO_DATA_FOUND SQLException before any field is changed.
	 */
	@Override
	public void loadInfo(final PreparedStatement stmt,	final Fabric obj) throws Exception {
		  Fabric fabric = obj;
		  ResultSet rs=null;
		  try {
			  stmt.setLong(1, fabric.getID());
      
			  rs = stmt.executeQuery();
  
			  if (!rs.next())
				  throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
  
			  fabric.setCode(rs.getString(2));
			  fabric.setSystemUserID(rs.getLong(3));
			  fabric.setTimestamp(rs.getTimestamp(4));
			  fabric.setUsedForEmblem(rs.getString(5).equals("Y"));
			  
			  // load descriptions
			  fabric.setAllDescriptions(this.pdDescr.loadDescriptions(fabric.getID()));
  
		  }
		  finally {
			  DbUtils.close(rs);
		  }
	}

	/**
	 * Sets the new ID on the fabric before binding, so the descriptions are stored under the same
	 * ID that is returned.
	 */
	@Override
	public long create(PreparedStatement stmt, Fabric obj, long sysUserID) throws Exception {
	    long id = 0;
	    Fabric fabric = obj;
	    id = getTableNextID(Transaction.getConnection(), "FABRIC");
	
	    int index = 1;
	    stmt.setLong(index++, id);
	    fabric.setID(id);
	    stmt.setString(index++, fabric.getCode());
	    stmt.setLong(index++, sysUserID);
	    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	    stmt.setString(index++, fabric.isUsedForEmblem() ? "Y" : "N");
	    stmt.execute();
	
	    // store descriptions
	    this.pdDescr.storeDescriptions(id, sysUserID, fabric.getAllDescriptions());
	
	    return id;
	}

	/**
	 * Only "code" and "usedForEmblem" are mapped, compared case-sensitively; any other name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(final String property) {
	    if (property.equals("code")) {
	        return "FABRIC.CODE";
	    } else if (property.equals("usedForEmblem")) {
	        return "FABRIC.USEDFOREMBLEM";
	    } else {
	        throw new IllegalArgumentException(new StringBuilder("Wrong column property ").append(property).toString());
	    }

	}
}
