/*
 * Persists and queries the ALTERNATIVESIZEDEFINITION link table, where each row pairs a size
 * definition with another size definition offered as its alternative, plus a sequence number and
 * audit columns. Inserts, updates and single deletes follow the PDPOChild pattern: the constructor
 * hands the three SQL strings to the base class, and create and store bind those placeholders for
 * a given parent size definition ID. The read methods take their connection from Transaction,
 * build SQL that includes descriptions in the session's current language, and map the rows onto
 * SizeDefinition objects. The product-specific lookup also consults the ALLOWALTERNATIVESIZES
 * setting and pdProductSize.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AlternativeSizeDefinition;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDAlternativeSizeDefinition extends PDPOChild<AlternativeSizeDefinition> implements IPDAlternativeSizeDefinition {


	/**
	 * Product-size access used by getAllAlternativeSizesForProductSize to find the product's
	 * standard size for a size definition.
	 */
	private IPDProductSize pdProductSize;


	/**
	 * The placeholder order in each statement fixes the binding order in create, store and remove:
	 * insert takes parent, alternative, sequence, timestamp and user, while update and delete end
	 * with the parent and alternative IDs as the key.
	 */
	public PDAlternativeSizeDefinition() {
		super(
				"INSERT INTO ALTERNATIVESIZEDEFINITION " + 
				"(SIZEDEFINITION_ID, ALTERNATIVESIZEDEFINITION_ID, SEQUENCENUMBER, TIMESTAMP, SYSTEMUSER_ID ) " +
				"values (?, ?, ?, ?, ?) " ,

				"UPDATE ALTERNATIVESIZEDEFINITION SET " +
				"SEQUENCENUMBER = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
				" WHERE SIZEDEFINITION_ID = ? AND ALTERNATIVESIZEDEFINITION_ID = ? " , 

				"DELETE FROM ALTERNATIVESIZEDEFINITION WHERE SIZEDEFINITION_ID = ? AND ALTERNATIVESIZEDEFINITION_ID = ? "
				);  
	}  

	/**
	 * Binds the five insert placeholders in column order and returns parentID, because the row has
	 * no generated key of its own and is identified by the size definition and alternative pair.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, AlternativeSizeDefinition po, long sysUserID) throws SQLException { 
		AlternativeSizeDefinition altSizeDefinition = po;
		//sizeDefinition 
		stmt.setLong(1, parentID);
		stmt.setLong(2, altSizeDefinition.getAlternativesizedefinition().getID());
		stmt.setLong(3, altSizeDefinition.getSequenceNumber());
		// The timestamp is the server time at insert, not a value held on the object.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, sysUserID);
		stmt.execute();
		return parentID; 
	}

	/**
	 * Updates only the sequence number and the audit columns. The key pair sits in the WHERE
	 * clause, so switching to a different alternative takes a remove followed by a new create.
	 * Zero matched rows means the pair does not exist and is reported as NO_DATA_FOUND.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, AlternativeSizeDefinition po, long sysUserID) throws SQLException {
		AlternativeSizeDefinition altSizeDefinition = po;
		int index = 1;	 
		stmt.setLong(index++, altSizeDefinition.getSequenceNumber());
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, sysUserID);

		stmt.setLong(index++, parentID); // the original record
		stmt.setLong(index++,  altSizeDefinition.getAlternativesizedefinition().getID());   // the original record
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return; 
	}

	/**
	 * Deletes one pair using the inherited REMOVE statement, binding parent and then alternative
	 * as its WHERE clause requires. A missing pair raises NO_DATA_FOUND, which goes to
	 * ExceptionHandlerServer.handle like any other failure. Only the statement is closed; the
	 * connection stays with Transaction.
	 */
	public void remove(long sizeDefinitionID, long altSizeDefinitionID) throws ServerArchipelException { 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try { 
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1,sizeDefinitionID);
			stmt.setLong(2, altSizeDefinitionID);
			int rows = stmt.executeUpdate();
			if (rows == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} finally { 
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<AlternativeSizeDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException { 
		return null;
	}

	/**
	 * Gives the owning size definition's ID, the value stored in SIZEDEFINITION_ID. The cast
	 * throws ClassCastException for any other PersistentObject type.
	 */
	@Override
	public long getParentID(PersistentObject po) { 
		AlternativeSizeDefinition altSizeDef = (AlternativeSizeDefinition) po;
		return altSizeDef.getSizedefinition().getID(); 
	}


	/**
	 * Returns the alternatives of one size definition in SEQUENCENUMBER order. Each is joined to
	 * its own SIZEDEFINITION row for code, description in the session language, width, length and
	 * the unfinished-length flag.
	 */
	@Override
	public ArrayList<AlternativeSizeDefinition> loadAll(long sizeDefID) throws ServerArchipelException { 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AlternativeSizeDefinition> al = null;

		try { 
			StringBuilder sqlStatementBldr = new StringBuilder();
			sqlStatementBldr.append("SELECT A.SIZEDEFINITION_ID, A.ALTERNATIVESIZEDEFINITION_ID, A.SEQUENCENUMBER, A.TIMESTAMP, A.SYSTEMUSER_ID , SIZEDEFINITION.CODE,  ");                  
			// The language ID is inlined as text into the description subselect, so the size
			// definition ID is the only placeholder.
			sqlStatementBldr.append(PDPOChild.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID() )));
			sqlStatementBldr.append(" DESCRIPTION ");    
			sqlStatementBldr.append(" , SIZEDEFINITION.UNFINISHEDLENGTH, SIZEDEFINITION.WIDTH, SIZEDEFINITION.LENGTH "); 
			sqlStatementBldr.append(" FROM ALTERNATIVESIZEDEFINITION A, SIZEDEFINITION WHERE "); 
			sqlStatementBldr.append(" A.SIZEDEFINITION_ID = ? AND ");
			sqlStatementBldr.append("A.ALTERNATIVESIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ");   

			String sqlStatement = sqlStatementBldr.toString();
			sqlStatement = sqlStatement.concat(" ORDER BY A.SEQUENCENUMBER ");
			stmt = con.prepareStatement(sqlStatement);  

			stmt.setLong(1, sizeDefID);	


			rs = stmt.executeQuery();
			// The fetch size serves only as an initial capacity; the list grows as rows are added,
			// even when the driver reports 0.
			al = new ArrayList(rs.getFetchSize());  
			int i = 1;
			while (rs.next()) { 
				AlternativeSizeDefinition altSizeDefinition = new AlternativeSizeDefinition(); 
				// The index i walks the SELECT list in order and is reset to 1 after each row, so
				// adding or moving a selected column shifts every read below it.
				altSizeDefinition.setSizedefinition(new SizeDefinition(rs.getLong(i++)));; // we supply the same def ID 
				altSizeDefinition.setAlternativesizedefinition(new SizeDefinition(rs.getLong(i++)));
				altSizeDefinition.setSequenceNumber(rs.getShort(i++));

				altSizeDefinition.setTimestamp(rs.getTimestamp(i++)); 
				altSizeDefinition.setSystemUserID(rs.getLong(i++));
				altSizeDefinition.getAlternativesizedefinition().setCode(rs.getString(i++));
				altSizeDefinition.getAlternativesizedefinition().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));

				// Only the exact string Y counts as true; N or NULL give false.
				altSizeDefinition.getAlternativesizedefinition().setUnfinishedLength("Y".equals(rs.getString(i++))); 
				altSizeDefinition.getAlternativesizedefinition().setWidth(rs.getString(i++)); 
				altSizeDefinition.getAlternativesizedefinition().setLength(rs.getString(i++));
 
				al.add(altSizeDefinition);
				i=1;
			} // end while

		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} finally { 
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getErrorMessage(PersistentObject po) { 

		
		AlternativeSizeDefinition altsizeDef = (AlternativeSizeDefinition) po;
		
		return " ";

	}

	/**
	 * Drops every alternative row of one size definition. Unlike remove, zero deleted rows is not
	 * an error, so this can run for a size that has no alternatives.
	 */
	@Override
	public void removeAllPerSize(long sizeDefinitionID) throws ServerArchipelException { 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			stmt = con.prepareStatement("DELETE FROM ALTERNATIVESIZEDEFINITION WHERE SIZEDEFINITION_ID = ?");
			stmt.setLong(1, sizeDefinitionID);
			stmt.executeUpdate();

		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Defaults to excluding sizes that are already alternatives of sizeDefID.
	 */
	@Override
	public ArrayList getAllFinishedSizeDefinitions(long sizeDefID) throws ServerArchipelException { 
		return getAllFinishedSizeDefinitions(sizeDefID, true);
	}

	/**
	 * Lists candidate alternatives: finished sizes (UNFINISHEDLENGTH 'N') other than the '*' code
	 * and sizeDefID itself, sorted by CODE. Sizes already linked to sizeDefID are optionally left
	 * out.
	 */
	@Override
	public ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException { 

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList al = null;

			try { 
				StringBuilder sqlStatementBldr = new StringBuilder();
				sqlStatementBldr.append("SELECT SIZEDEFINITION_ID, CODE, ");                  
				sqlStatementBldr.append(PDPOChild.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(" ");
				sqlStatementBldr.append(" , SIZEDEFINITION.WIDTH, SIZEDEFINITION.LENGTH "); 
				sqlStatementBldr.append(" FROM SIZEDEFINITION ");
				sqlStatementBldr.append(" WHERE UNFINISHEDLENGTH = 'N' AND "); // filter on finished sizes
				sqlStatementBldr.append(" CODE <> '*' AND ");
				sqlStatementBldr.append(" SIZEDEFINITION_ID <> ? ");

				if(filterOnAlternativeSize){
					sqlStatementBldr.append(" AND SIZEDEFINITION_ID NOT IN ");
					sqlStatementBldr.append(" ( SELECT ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION WHERE SIZEDEFINITION_ID = ? )");
				}
				   
				String sqlStatement = sqlStatementBldr.toString();
				sqlStatement = sqlStatement.concat(" ORDER BY CODE ");
				stmt = con.prepareStatement(sqlStatement);  

				// Placeholders are bound in text order: first the language ID for the description
				// subselect, which is built here without a language argument, then sizeDefID for
				// the self-exclusion. Only with the filter is sizeDefID bound a second time, for
				// the NOT IN subquery. Example: sizeDefID 12 with the filter binds (language, 12,
				// 12); without it, (language, 12).
				stmt.setLong(1, getSession().getCurrentLanguage().getID());	
				stmt.setLong(2, sizeDefID);
				if(filterOnAlternativeSize){
					stmt.setLong(3, sizeDefID);	
				}

				rs = stmt.executeQuery();
				al = new ArrayList(rs.getFetchSize());  
				int i = 1;
				while (rs.next()) { 
					SizeDefinition sdef = new SizeDefinition(rs.getLong(i++));;
					sdef.setCode(rs.getString(i++));
					sdef.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++)); 
					// The WHERE clause keeps only UNFINISHEDLENGTH 'N' rows, so the flag is set
					// without reading it.
					sdef.setUnfinishedLength(false);
					sdef.setWidth(rs.getString(i++));
					sdef.setLength(rs.getString(i++)); 
					al.add(sdef);
					i=1;
				} // end while

			} catch (Exception e) { 
				ExceptionHandlerServer.handle(e); 
			} finally { 
				DbUtils.close(rs, stmt);
			}
			return al;
		}
	
	/**
	 * Returns the alternatives linked to sizeDefID, limited by the join to a product whose
	 * PRODUCTSIZE rows carry that size, combined by UNION with the single SIZEDEFINITION row for
	 * standardSizeID. UNION also drops rows duplicated between the two branches.
	 */
	@Override
	public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try { 
			/*
			 * When alternative sizes are allowed, the product's standard size for this size is
			 * added to the result through the union, if it differs from the given size.
			 */
			long standardSizeID = -1;
			boolean allowAlternativeSizes = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
			// With the setting off, with no standard size, or with a standard size equal to
			// sizeDefID, standardSizeID stays -1, and the second branch then matches only a size
			// definition whose ID is -1.
			if(allowAlternativeSizes){
				ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(productID, sizeDefID);
				if(standardSize != null && standardSize.getID() != sizeDefID){
					standardSizeID = standardSize.getID();
				}
			}
		
			StringBuilder sqlStatementBldr = new StringBuilder();
			sqlStatementBldr.append(" SELECT SD.SIZEDEFINITION_ID, SD.CODE, SD.UNFINISHEDLENGTH,  SD.LEGACYSIZECODE, SD.WIDTH , SD.LENGTH,  SD.USEDFOREMBLEM, SD.UNFINISHEDSIZEDEFINITION_ID, SD.RESERVEALTERNATIVESIZE, ");                  
			sqlStatementBldr.append(PDPOChild.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID())));		
			sqlStatementBldr.append(" DESCRIPTION ");    
			sqlStatementBldr.append(" FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD, PRODUCTSIZE PS");
			sqlStatementBldr.append(" WHERE  ");  
			sqlStatementBldr.append(" PS.PRODUCT_ID = ? ");
			sqlStatementBldr.append(" AND  ASD.ALTERNATIVESIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ");
			sqlStatementBldr.append(" AND PS.SIZEDEFINITION_ID = ASD.SIZEDEFINITION_ID "); 
			sqlStatementBldr.append(" AND ASD.SIZEDEFINITION_ID = ? ");
			
			sqlStatementBldr.append("  ");
			sqlStatementBldr.append("union  ");
			sqlStatementBldr.append(" ");
			sqlStatementBldr.append("select "); 
			sqlStatementBldr.append("       SD.SIZEDEFINITION_ID, ");
			sqlStatementBldr.append("       SD.CODE, ");
			sqlStatementBldr.append("       SD.UNFINISHEDLENGTH, ");
			sqlStatementBldr.append("       SD.LEGACYSIZECODE, ");
			sqlStatementBldr.append("       SD.WIDTH, ");
			sqlStatementBldr.append("       SD.LENGTH, ");
			sqlStatementBldr.append("       SD.USEDFOREMBLEM, ");
			sqlStatementBldr.append("       SD.UNFINISHEDSIZEDEFINITION_ID, ");
			sqlStatementBldr.append("       SD.RESERVEALTERNATIVESIZE, "); 
			
			sqlStatementBldr.append("       (select DESCRIPTION "); 
			sqlStatementBldr.append("          from SIZEDEFINITION_DESC "); 
			sqlStatementBldr.append("         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "); 
			sqlStatementBldr.append("           and LANGUAGE_ID = ?) DESCRIPTION "); 
			
			sqlStatementBldr.append("            ");
			sqlStatementBldr.append("  FROM SIZEDEFINITION SD   ");
			sqlStatementBldr.append("  where SD.SIZEDEFINITION_ID = ? ");
			    
			String sqlStatement = sqlStatementBldr.toString();
			  
			stmt = con.prepareStatement(sqlStatement);  

			// The four placeholders in text order are: product and size for the first branch, then
			// language and standard size ID for the second. The first branch inlines the language
			// into its description subselect, so it uses no placeholder for it.
			stmt.setLong(1, productID);	
			stmt.setLong(2, sizeDefID);
			stmt.setLong(3, getSession().getCurrentLanguage().getID());	
			 
			stmt.setLong(4, standardSizeID);
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());  
			int idx = 1;
			while (rs.next()) { 
				// idx restarts at 1 for every row and follows the nine leading columns of the
				// SELECT list; the trailing DESCRIPTION column is not read.
				idx = 1; 
				SizeDefinition sdef = new SizeDefinition(rs.getLong(idx++));;
				sdef.setCode(rs.getString(idx++));
				sdef.setUnfinishedLength(rs.getString(idx++).equals("Y")); 
				sdef.setLegacySizeCode(rs.getString(idx++));
				sdef.setWidth(rs.getString(idx++));
				sdef.setLength(rs.getString(idx++));
				sdef.setUsedForEmblem(rs.getString(idx++).equals("Y")); 
				long unfinishedSizeDefID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing unfinished
				// size apart from a real ID.
				if(rs.wasNull()){
					sdef.setUnfinishedSizeDefinition(null);	
				} else {
					sdef.setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
				}
				sdef.setReserveAlternativeSize("Y".equals(rs.getString(idx++))); 
				al.add(sdef);
			} // end while

		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} finally { 
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Checks the reverse link: it counts rows where alternativeSIzeToCheck is the owner and
	 * sizeDefID is its alternative. Example: with sizeDefID 3 and a size to check of 8, the result
	 * is true only if size 8 lists size 3 as an alternative.
	 */
	@Override
	public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {

		long count = 0;
		String sqlStatement = "SELECT count(0)  FROM ALTERNATIVESIZEDEFINITION A, SIZEDEFINITION WHERE "+
				 "A.ALTERNATIVESIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "; 

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("A.SIZEDEFINITION_ID", 1, alternativeSIzeToCheck, 9);
		// reverse check:
		sc.addCondition("A.ALTERNATIVESIZEDEFINITION_ID", 1, sizeDefID, 9);

		
		// A count of 0, or the -1 fallback passed to toInt, gives false.
		count = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc),-1);
		if(count > 0){
			return true;
		} else {
			return false;
		}
	}
}
