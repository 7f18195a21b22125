/*
 * Maps invoice jobs between the INVOICEJOB table and InvoiceJob objects: it builds the insert,
 * update, delete, load and lock SQL once, binds and reads their columns, and lists jobs by
 * selection criteria. Lists resolve the cluster and the invoice, generation-run and simulation-run
 * frequencies through outer joins. Each frequency's description comes from a subselect in the
 * session's current language. Every column is read or bound through a running index, so the order
 * of the SQL select or parameter list and the order of the get/set calls must be changed together.
 * Further queries resolve a business unit's or cluster's invoice frequency and the schedules due
 * for processing.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The persistence Delegate Class for InvoiceJob.
 */
@Repository
public final class PDInvoiceJob extends PersistenceDelegate<InvoiceJob>
implements IPDInvoiceJob
{

	/**
	 * Builds the SQL once per instance into the inherited CREATE, STORE, REMOVE, LOAD and
	 * LOCK_AND_GET_UPD_INFO fields; loadInfo, create and store bind parameters against exactly
	 * these texts.
	 */
	public PDInvoiceJob() {

		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();		
		// Columns 1-15 are the job's own columns, followed by number and description of the
		// generation-run frequency (16-17) and of the simulation-run frequency (18-19). The two
		// "?" inside the subselects are the language placeholders 1 and 2, and the job ID is
		// placeholder 3, as bound in loadInfo.
		LOAD = 
			"select " +
		    "A.INVOICEJOB_ID, " +
		    "A.CODE, " +
		    "A.DESCRIPTION, " +
		    "A.ACTIVE, " +
		    "A.CLUSTER_ID, " +
		    "A.INVOICEFREQUENCY_ID, " +
		    "A.INVOICETYPE, " +
		    "A.GENERATIONRUNFREQUENCY_ID, " +
		    "A.GENERATIONRUNJOBDAY, " +
		    "A.SIMULATIONRUNFREQUENCY_ID, " +
		    "A.SIMULATIONRUNJOBDAY, " +
		    "A.EMAILADDRESSSUMMARY, " +
		    "A.EXCLUDECUSTOMERSINCLUSTER, " +
		    "A.SYSTEMUSER_ID, " +
		    "A.TIMESTAMP, " + 
		    " F1.INVOICEFREQUENCYNUMBER, "  +
		    getCFsDescriptionSubSelect("A.GENERATIONRUNFREQUENCY_ID", "INVOICEFREQUENCY", "?")  + ", " +
		    " F2.INVOICEFREQUENCYNUMBER, "  +
		    getCFsDescriptionSubSelect("A.SIMULATIONRUNFREQUENCY_ID", "INVOICEFREQUENCY", "?") +
			"from INVOICEJOB A " + 
			"LEFT OUTER JOIN INVOICEFREQUENCY F1 ON A.GENERATIONRUNFREQUENCY_ID = F1.INVOICEFREQUENCY_ID " +
			"LEFT OUTER JOIN INVOICEFREQUENCY F2 ON A.SIMULATIONRUNFREQUENCY_ID = F2.INVOICEFREQUENCY_ID " +
			"where INVOICEJOB_ID = ?";
		// Row-locking select used for the inherited update check; it returns the SYSTEMUSER_ID and
		// TIMESTAMP that createOrStore writes.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Lists all jobs matching the criteria, each with its cluster and its three frequencies
	 * already filled from joined columns, so no per-row load is needed for them.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc)
  		throws ServerArchipelException {
	
  		final Connection con = Transaction.getConnection();

  		PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    final long currLanguageID = getSession().getCurrentLanguage().getID();
	    int index;
	
	    try{
	    	// The language ID is written into the SQL text rather than bound, so the only
	    	// placeholders in the statement are those added by getSQLWhere and bound by
	    	// doBindVariables. The aliases F, G, S and CS are the names getDBColumnByProperty
	    	// refers to.
	    	final String sqlStatement = new StringBuilder(	"select ")
   			.append("A.INVOICEJOB_ID, A.CODE, A.DESCRIPTION, A.ACTIVE, A.CLUSTER_ID, CS.CODE, CS.DESCRIPTION, ")
   			.append(" A.INVOICEFREQUENCY_ID, F.INVOICEFREQUENCYNUMBER, ")
   			.append(getCFsDescriptionSubSelect("A.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(currLanguageID))).append(", ")
   			.append(	" A.INVOICETYPE, ")
			.append(	" A.GENERATIONRUNFREQUENCY_ID, G.INVOICEFREQUENCYNUMBER, ")
			.append(getCFsDescriptionSubSelect("A.GENERATIONRUNFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(currLanguageID))).append(", ")
			.append(	" A.GENERATIONRUNJOBDAY,")
			.append(	" A.SIMULATIONRUNFREQUENCY_ID, S.INVOICEFREQUENCYNUMBER, ")
			.append(getCFsDescriptionSubSelect("A.SIMULATIONRUNFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(currLanguageID))).append(", ")
			.append(	" A.SIMULATIONRUNJOBDAY, A.EMAILADDRESSSUMMARY, A.EXCLUDECUSTOMERSINCLUSTER, A.SYSTEMUSER_ID, A.TIMESTAMP ")
			.append(	"from INVOICEJOB A ")
			.append(	" LEFT OUTER JOIN INVOICEFREQUENCY F ON A.INVOICEFREQUENCY_ID = F.INVOICEFREQUENCY_ID ")
			.append(	" LEFT OUTER JOIN INVOICEFREQUENCY G ON A.GENERATIONRUNFREQUENCY_ID = G.INVOICEFREQUENCY_ID ")
			.append(	" LEFT OUTER JOIN INVOICEFREQUENCY S ON A.SIMULATIONRUNFREQUENCY_ID = S.INVOICEFREQUENCY_ID")
			.append(	" LEFT OUTER JOIN CUSTOMERCLUSTER CS ON A.CLUSTER_ID = CS.CLUSTER_ID")
			.append(	" where 0=0").toString();

	        final String sqlWhere = getSQLWhere(sc);
	        
	        String sqlStatementWithSC = sqlStatement;
	        
	        // The fixed "where 0=0" lets optional criteria always be appended with " AND ",
	        // whether or not other conditions exist.
	        if(sqlWhere != null){
		        sqlStatementWithSC = sqlStatementWithSC.concat(
			        new StringBuilder(" AND ")
		        	.append(sqlWhere)
		        	.toString()
			    );
	        }
	        
	        stmt = con.prepareStatement(sqlStatementWithSC);

	        // Binding happens only when getSQLWhere produced a condition, since otherwise the
	        // statement has no placeholders.
	        if(sqlWhere != null){
	        	doBindVariables(stmt, sc);
	        }

	        rs = stmt.executeQuery();
        
	        al = new ArrayList(rs.getFetchSize());
	        
	        InvoiceJob invoicejob;
	        Cluster cluster;
	        long id;
	        
	        while(rs.next()){
	        		
	        	id = rs.getLong(1);
	        	// index starts at the ID column and every read pre-increments it, so each optional
	        	// block must consume or skip exactly as many columns as it has: 23 columns per row
	        	// in all.
	        	index = 1;

	        	invoicejob = new InvoiceJob(id);
	        	invoicejob.setCode(rs.getString( ++index ));
	        	invoicejob.setDescription(rs.getString( ++index ));
	        	invoicejob.setActive("Y".equals(rs.getString( ++index )));


	            final long clusterID =  rs.getLong( ++index );

	            // No cluster: its code and description columns (6 and 7) are skipped by advancing
	            // two, so the next read lands on INVOICEFREQUENCY_ID at column 8.
	            if (rs.wasNull()) {
	                invoicejob.setCluster(null);
	                index = index + 2;
	            }
	            else {
	                cluster = new Cluster(clusterID);
	                invoicejob.setCluster(cluster);
	                invoicejob.getCluster().setCode(rs.getString( ++index ));
	                invoicejob.getCluster().setDescription(rs.getString( ++index ));

	                // Code and description come from the join; the cluster and then its own
	                // invoice frequency are additionally passed to genericLoadInfo, and the
	                // frequency is set back on the cluster.
	                genericLoadInfo(cluster);	                

	                final InvoiceFrequency invoiceFrequency = cluster.getInvoiceFrequency();
	                genericLoadInfo(invoiceFrequency);
	                
	                invoicejob.getCluster().setInvoiceFrequency(invoiceFrequency);
	            }
	     
	            
	            final long invoiceFrequencyID =  rs.getLong( ++index );

	            // Same skip rule as for the cluster: without an ID the number and description
	            // columns (9 and 10) are jumped, giving INVOICETYPE at 11.
	            if (rs.wasNull()) {
	                invoicejob.setInvoiceFrequency(null);
	                index = index + 2;
	            }
	            else {
	                invoicejob.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
		        	invoicejob.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt( ++index ));
	                if(invoicejob.getInvoiceFrequency() != null) {
	                		// The description is tagged with the session's current language, the
	                		// same language whose ID was written into the subselect.
	                		invoicejob.getInvoiceFrequency().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString( ++index ) ) );
	                }else{
	                	index ++;
	                }
		        }

	        	invoicejob.setInvoiceType(rs.getByte( ++index ));
	
	            final long generationRunFrequencyID =  rs.getLong( ++index );
	
	            // Without a generation-run frequency columns 13 and 14 are skipped, so
	            // GENERATIONRUNJOBDAY is still read from column 15.
	            if (rs.wasNull()) {
	                invoicejob.setGenerationRunFrequency(null);
	                index = index + 2;
	            }
	            else {
	                invoicejob.setGenerationRunFrequency(new InvoiceFrequency(generationRunFrequencyID));
			            invoicejob.getGenerationRunFrequency().setInvoiceFrequencyNumber(rs.getInt( ++index ));			          
			            invoicejob.getGenerationRunFrequency().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString( ++index )));
		          }
	            
	        	// The job day is read whether or not a generation-run frequency exists.
	        	invoicejob.setGenerationRunJobDay(rs.getInt( ++index ));

	                
	            final long simulationRunFrequencyID =  rs.getLong( ++index );
	
	            // Without a simulation-run frequency columns 17 and 18 are skipped, so
	            // SIMULATIONRUNJOBDAY is read from column 19.
	            if (rs.wasNull()) {
	                invoicejob.setSimulationRunFrequency(null);
	                index = index + 2;
	            }
	            else {
	                invoicejob.setSimulationRunFrequency(new InvoiceFrequency(simulationRunFrequencyID));
			    		 	
			            invoicejob.getSimulationRunFrequency().setInvoiceFrequencyNumber(rs.getInt( ++index ));
			          
			            invoicejob.getSimulationRunFrequency().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString( ++index )));
	            }
	            
	        
	            // The last five columns (19-23) have no optional parts; ACTIVE and
	            // EXCLUDECUSTOMERSINCLUSTER map to true only for the exact string "Y".
	            invoicejob.setSimulationRunJobDay(rs.getInt( ++index ));
	        	invoicejob.setEmailAddressSummary(rs.getString( ++index ));
	        	invoicejob.setExcludeCustomersIncluster("Y".equals(rs.getString( ++index )));
	        	invoicejob.setSystemUserID(rs.getLong( ++index ));
	        	invoicejob.setTimestamp(rs.getTimestamp( ++index ));
	
	        	al.add(invoicejob);
	        }
			
	        return al;
	
	    }catch(Exception e){
	        // If handle returns instead of throwing, the caller gets the rows read so far, or null
	        // when the failure came before the list was created.
	        ExceptionHandlerServer.handle(e);
	        return al;
	    }finally{
	        // Only the result set and statement are closed; the connection comes from Transaction
	        // and is not passed here.
	        DbUtils.close(rs, stmt);
	    }
	}
	

	/**
	 * Fills an existing InvoiceJob from one LOAD row. Cluster and invoice frequency are loaded
	 * completely through genericLoad, while the generation-run and simulation-run frequencies get
	 * only ID, number and description from the joined columns.
	 */
	@Override
	public void loadInfo(final PreparedStatement stmt, final InvoiceJob po) throws Exception {

	    ResultSet rs = null;

		try {

			int index = 1;
			final InvoiceJob invoicejob = po;

			// Parameters follow LOAD: 1 and 2 are the language IDs of the two description
			// subselects, 3 is the job ID.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, invoicejob.getID());
	
			rs = stmt.executeQuery();
	
			// A missing row raises an SQLException with empty reason and state and NO_DATA_FOUND
			// as vendor code.
			if(!rs.next()){
	            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	        }
	
			// Column 1 is the ID the object already has, so reading starts at column 2 and
			// post-increments from there.
			index = 2;
			invoicejob.setCode(rs.getString( index++ ));
			invoicejob.setDescription(rs.getString( index++ ));
			invoicejob.setActive("Y".equals(rs.getString( index++ )));


			final long clusterID =  rs.getLong( index++ );

			if (rs.wasNull()) {
				invoicejob.setCluster(null);
			}
			else {
		    		final Cluster cluster = new Cluster(clusterID);
				genericLoad(cluster);
				invoicejob.setCluster(cluster);
		}
		
		
			final long invoiceFrequencyID =  rs.getLong( index++ );

			if (rs.wasNull()) {
				invoicejob.setInvoiceFrequency(null);
			}
			else {
		    		final InvoiceFrequency invoiceFrequency = new InvoiceFrequency(invoiceFrequencyID);
				genericLoad(invoiceFrequency);
				invoicejob.setInvoiceFrequency(invoiceFrequency);
			}


			invoicejob.setInvoiceType(rs.getByte( index++ ));

	    	// Only the ID is set here; this frequency's number and description sit at columns
	    	// 16-17, after the timestamp, and are filled further down.
	    	final long generationRunFrequencyID =  rs.getLong( index++ );

		        if (rs.wasNull()) {
		            invoicejob.setGenerationRunFrequency(null);
		        }
		        else {
		            invoicejob.setGenerationRunFrequency(new InvoiceFrequency(generationRunFrequencyID));
		 	
		        }
		        invoicejob.setGenerationRunJobDay(rs.getInt( index++ ));
	
		final long simulationRunFrequencyID =  rs.getLong( index++ );

		        if (rs.wasNull()) {
		            invoicejob.setSimulationRunFrequency(null);
		        }
		        else {
		            invoicejob.setSimulationRunFrequency(new InvoiceFrequency(simulationRunFrequencyID));
		 	
		        }
		        invoicejob.setSimulationRunJobDay(rs.getInt( index++ ));
		        
	        // Boolean columns are stored as "Y"/"N"; any other value reads as false.
	        invoicejob.setEmailAddressSummary(rs.getString( index++ ));
	        invoicejob.setExcludeCustomersIncluster("Y".equals(rs.getString( index++ )));


	        invoicejob.setSystemUserID(rs.getLong( index++ ));
	        invoicejob.setTimestamp(rs.getTimestamp( index++ ));

	        // Columns 16-19 are read only for frequencies created above; a null frequency skips
	        // its two columns so the simulation pair still starts at column 18.
	        if (invoicejob.getGenerationRunFrequency() != null) {
	           invoicejob.getGenerationRunFrequency().setInvoiceFrequencyNumber(rs.getInt( index++ ));
	           invoicejob.getGenerationRunFrequency().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString( index++ )));
			            
	        }
	        else {
	           index = index + 2;
	        }
	        
	        if (invoicejob.getSimulationRunFrequency() != null) {
		           invoicejob.getSimulationRunFrequency().setInvoiceFrequencyNumber(rs.getInt( index++ ));
		           invoicejob.getSimulationRunFrequency().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString( index++ )));
		    		 	
		    }
		    else {
		           // Nothing is read after this skip; it keeps the index consistent with the
		           // column layout.
		           index = index + 2;
		    }
	        
		}
		finally {
			DbUtils.close(rs);
		}
	}
	

	/**
	 * Loads all business-unit links of the job by its ID through genericLoadAll and replaces the
	 * job's list with them.
	 */
	@Override
	public void loadDetails(final InvoiceJob po) throws ServerArchipelException {
		final InvoiceJob invoicejob = po;
		invoicejob.setAllInvoiceJobBusinessUnits(genericLoadAll(invoicejob.getID(), InvoiceJobBusinessUnit.class));
	}
	

   /**
    * Binds one job to either CREATE or STORE and runs it. Create binds 15 parameters with the new
    * ID first (ID=1, CODE=2 ... TIMESTAMP=15); store binds the same 14 values as 1-14 and the job
    * ID as 15 for the where clause.
    */
   public long createOrStore(
                              final PreparedStatement stmt
                            , final PersistentObject po
                            , final long sysUserID
                            , final boolean createOperation) throws Exception{
      long id = 0;        
      int index = 1;        
      final InvoiceJob invoicejob = (InvoiceJob) po;
      
      if(createOperation){
        try{          
          // Any failure to obtain the next ID is rethrown as an SQLException carrying the
          // resource-bundle message msgFail_to_get_nextID.
          id = getTableNextID(Transaction.getConnection(), "INVOICEJOB");
        } catch(final Exception ex){
          throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));          
        }
        // The new ID is set on the object before binding, so the caller's object carries it after
        // the insert.
        invoicejob.setID(id);

        stmt.setLong(index++, invoicejob.getID());
      }
      stmt.setString(index++, invoicejob.getCode());
      stmt.setString(index++, invoicejob.getDescription());
      stmt.setString(index++, invoicejob.isActive() ? "Y" : "N");

      // Optional references are bound as NUMERIC nulls; the index is advanced after the if/else so
      // both branches use the same position.
      if (invoicejob.getCluster() == null) {
          stmt.setNull(index, Types.NUMERIC);
      } else {
          stmt.setLong(index, invoicejob.getCluster().getID() );
      }
      index++;

      if (invoicejob.getInvoiceFrequency() == null) {
          stmt.setNull(index, Types.NUMERIC);
      } else {
          stmt.setLong(index, invoicejob.getInvoiceFrequency().getID() );
      }
      index++;

      stmt.setByte(index++, invoicejob.getInvoiceType());          
      if (invoicejob.getGenerationRunFrequency() == null) {
          stmt.setNull(index, Types.NUMERIC);
      } else {
          stmt.setLong(index, invoicejob.getGenerationRunFrequency().getID() );
      }
      index++;
      stmt.setInt(index++, invoicejob.getGenerationRunJobDay());          
      
      if (invoicejob.getSimulationRunFrequency() == null) {
          stmt.setNull(index, Types.NUMERIC);
      } else {
          stmt.setLong(index, invoicejob.getSimulationRunFrequency().getID() );
      }
      index++;
      
      stmt.setInt(index++, invoicejob.getSimulationRunJobDay());
      stmt.setString(index++, invoicejob.getEmailAddressSummary());
      stmt.setString(index++, invoicejob.isExcludeCustomersIncluster() ? "Y" : "N");

      // The writing user and the current server time are stored, not the values held on the
      // object; the lock query reads these two columns back.
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
      
      // Only an update has the trailing where-clause placeholder for the job ID.
      if(!createOperation){
        stmt.setLong(index++, po.getID());
      }        
      
      final int rows = stmt.executeUpdate();

      // An update touching no row raises NO_DATA_FOUND; the insert's row count is not checked.
      if(!createOperation){ 
         if(rows == 0){ 
    		 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
         } 
      } 
      // Returns the new ID on create and 0 on store.
      return id;
   }   

	/**
	 * Inserts the job through createOrStore and returns the ID drawn from the INVOICEJOB sequence.
	 */
	@Override
	public long create(final PreparedStatement stmt, final InvoiceJob po, final long sysUserID)  
		throws Exception{
   	
      return createOrStore(stmt, po, sysUserID, true);      
	}
 

	/**
	 * Updates the job through createOrStore, discarding the returned 0.
	 */
	@Override
	public void store(final PreparedStatement stmt, final InvoiceJob po, final long sysUserID)  
		throws Exception{    	        
      createOrStore(stmt, po, sysUserID, false);		
	}
	
	/**
	 * Saves the business-unit links of a newly created job under its fresh ID through
	 * genericStoreAll.
	 */
	@Override
	protected void actionsAfterCreatePO(final InvoiceJob obj) throws ServerArchipelException {
		genericStoreAll(obj.getID(), obj.getAllInvoiceJobBusinessUnits());
	}

	/**
	 * getParams(15) supplies the placeholders for the 15 listed columns, matching the order
	 * createOrStore binds them on create.
	 */
	private static String getSQLInsert(){
		return new StringBuilder(
			"insert into INVOICEJOB (" ).append(
			"INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, CLUSTER_ID, INVOICEFREQUENCY_ID, INVOICETYPE, GENERATIONRUNFREQUENCY_ID, " +
			"GENERATIONRUNJOBDAY, SIMULATIONRUNFREQUENCY_ID, SIMULATIONRUNJOBDAY, EMAILADDRESSSUMMARY, EXCLUDECUSTOMERSINCLUSTER, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
			.append(getParams(15)).append(" )"
			).toString();
	} 
	
	/**
	 * Fourteen set placeholders followed by the job ID, matching createOrStore's order on store.
	 */
	private static String getSQLUpdate(){
		return 
			"update INVOICEJOB set " +
			"CODE = ?, DESCRIPTION = ?, ACTIVE = ?, CLUSTER_ID = ?, INVOICEFREQUENCY_ID = ?, INVOICETYPE = ?, GENERATIONRUNFREQUENCY_ID = ?, " +
			"GENERATIONRUNJOBDAY = ?, SIMULATIONRUNFREQUENCY_ID = ?, SIMULATIONRUNJOBDAY = ?, EMAILADDRESSSUMMARY = ?, EXCLUDECUSTOMERSINCLUSTER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  " + 
			 "where INVOICEJOB_ID = ? ";
	}
	
	private static String getSQLDelete(){
		return "delete from INVOICEJOB where INVOICEJOB_ID = ? ";
	}
	
	/**
	 * FOR UPDATE locks the job row while returning the last user and timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOB where INVOICEJOB_ID = ? for update ";
	}



	/**
     * Returns the database column mapped to the property <code>propertyName</code>
     * @param propertyName
     * @return java.lang.String
     * @see java.lang.IllegalArgumentException
     */
    @Override
    public String getDBColumnByProperty(String propertyName) {

		// The returned names use getCollection's aliases: A is INVOICEJOB, and F, G and S are the
		// three INVOICEFREQUENCY joins that exist only in that query.
		if(propertyName.equals("code")) {
			return "A.CODE";
		}
		if(propertyName.equals("description")) {
			return "A.DESCRIPTION";
		}
		if(propertyName.equals("active")) {
			return "A.ACTIVE";
		}
		if(propertyName.equals("invoiceFrequencyNumber")) {
			return "F.INVOICEFREQUENCYNUMBER";
		}
		if(propertyName.equals("invoiceType")) {
			return "A.INVOICETYPE";
		}
		if(propertyName.equals("emailAddressSummary")) {
			return "A.EMAILADDRESSSUMMARY";
		}
		if(propertyName.equals("generationRunFrequencyNumber")) {
			return "G.INVOICEFREQUENCYNUMBER";
		}
		if(propertyName.equals("simulationRunFrequencyNumber")) {
			return "S.INVOICEFREQUENCYNUMBER";
		}
        // generationRunJobDayNumber and simulationRunJobDayNumber map to the same frequency-number
        // columns as the generation-run and simulation-run frequency numbers.
        if(propertyName.equals("generationRunJobDayNumber")) {
			return "G.INVOICEFREQUENCYNUMBER";
		}
		
        // Description properties map to a subselect with the current language ID written in, the
        // same expression getCollection selects.
        if(propertyName.equals("generationRunJobDayDescription")) {
			return getCFsDescriptionSubSelect("A.GENERATIONRUNFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(getSession().getCurrentLanguage().getID()));
		}
        if(propertyName.equals("simulationRunJobDayNumber")) {
			return "S.INVOICEFREQUENCYNUMBER";
		}
        
        if(propertyName.equals("simulationRunJobDayDescription")) {
			return getCFsDescriptionSubSelect("A.SIMULATIONRUNFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(getSession().getCurrentLanguage().getID()));
		}
		
        // Any property not listed above raises IllegalArgumentException naming it.
        throw new IllegalArgumentException(new StringBuilder("Wrong column property name : ").append(propertyName).toString());
	}

	/**
	 * Lightweight list for selection lists: only ID, code and description, with no joins, so
	 * criteria can only use A columns.
	 */
	@Override
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		  final Connection con = Transaction.getConnection();

		  PreparedStatement stmt = null;
		    ResultSet rs = null;
		    ArrayList al = null;

		    try{
		    	final String sqlStatement = new StringBuilder(
					"select ")
					.append("INVOICEJOB_ID, CODE, DESCRIPTION " +
							"from INVOICEJOB A where 0=0 ").toString();

		        final String sqlWhere = getSQLWhere(sc);
		        String sqlStatementWithSC = sqlStatement;
		        if(sqlWhere != null){
			        sqlStatementWithSC = sqlStatementWithSC.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			    }

		        stmt = con.prepareStatement(sqlStatementWithSC);

		        if(sqlWhere != null){
		        	doBindVariables(stmt, sc);
		        }

		        rs = stmt.executeQuery();

		        // Each row is read from column 1 in fixed order; idx is reset per row.
		        al = new ArrayList(rs.getFetchSize());
		        int idx=1;
		        while(rs.next()){
		        	idx=1;
		        	final InvoiceJob invoicejob = new InvoiceJob(rs.getLong(idx++));
		        	invoicejob.setCode(rs.getString(idx++));
		        	invoicejob.setDescription(rs.getString(idx++));
		        	al.add(invoicejob);
		        }
		        return al;

		    }catch(final Exception e){
		        ExceptionHandlerServer.handle(e);
		        return al;
		    }finally{
		        DbUtils.close(rs, stmt);
		    }
	}

	/**
	 * Returns the invoice frequency of the job linked to business unit buID, provided that
	 * frequency is also one of the frequencies of the unit's plant, -999 when no row qualifies,
	 * and 0 if an error is handled.
	 */
	@Override
	public long getInvoiceFrequencyID(long buID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// Example: unit 7 in plant 3, plant 3 allows frequencies 2 and 5, the job linked to
			// unit 7 has frequency 5, so 5 is returned; with frequency 4 no row matches and -999
			// results. With several rows only the first is read, and without an order by the SQL
			// does not fix which.
			final String sqlStatement =
				"select ij.INVOICEFREQUENCY_ID " +
					" from PLANTINVOICEFREQUENCY pif, INVOICEJOB ij, BUSINESSUNIT bu, INVOICEJOBBUSINESSUNIT ijbu" +
					" where ijbu.BUSINESSUNIT_ID = ?" +
					" and ijbu.BUSINESSUNIT_ID = bu.BUSINESSUNIT_ID " +
					" and bu.PLANT_ID = pif.PLANT_ID" +
					" AND pif.INVOICEFREQUENCY_ID = ij.INVOICEFREQUENCY_ID " +
					" and ij.INVOICEJOB_ID = ijbu.INVOICEJOB_ID ";


			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, buID);

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("sqlStatement = ").append(sqlStatement).toString());
				logger.debug(new StringBuilder("param ").append(index-1).append(" = ").append(buID).toString());
			}

			rs = stmt.executeQuery();

			if(!rs.next()){
				//No frequency returned
				return -999;
			}

			return rs.getLong(1);

		}catch(final Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Returns the cluster's INVOICEFREQUENCY_ID; 0 comes back when the cluster does not exist,
	 * when the column is SQL NULL (getLong yields 0), or when an error is handled.
	 */
	@Override
	public long getInvoiceFrequencyFromCluster(long clusterID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			final String sqlStatement =
					" select C.INVOICEFREQUENCY_ID " +
							" from CUSTOMERCLUSTER C " +
							" WHERE C.cluster_id = ?";


			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, clusterID);

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("sqlStatement = ").append(sqlStatement).toString());
				logger.debug(new StringBuilder("param ").append(index-1).append(" = ").append(clusterID).toString());
			}

			rs = stmt.executeQuery();

			if(!rs.next()){
				return 0;
			}

			return rs.getLong(1);

		}catch(final Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the schedules due by sysdate, each with a minimal InvoiceJob holding only ID,
	 * cluster, the cluster's invoice frequency and the job's invoice frequency.
	 */
	@Override
	public ArrayList<InvoiceJobSchedule> getInvoiceJobScheduleForProcess(java.sql.Date sysdate) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceJobSchedule> al = null;
		int index;

		try{
			// Only status 1 schedules of active jobs with a processing date on or before sysdate
			// qualify, oldest date first, then by priority, then by job code.
			final String sqlStatement = "select ij.INVOICEJOB_ID, ij.CLUSTER_ID, ij.INVOICEFREQUENCY_ID,\tijs.INVOICEJOBSCHEDULE_ID " +
					" from  INVOICEJOBSCHEDULE ijs, INVOICEJOB ij" +
					" where ij.ACTIVE='Y' " +
					" and ijs.INVOICEJOB_ID=ij.INVOICEJOB_ID" +
					" and ijs.STATUS=1" +
					" and ijs.PROCESSINGDATE <= ? " +
					" order by ijs.PROCESSINGDATE, ijs.PRIORITY, ij.CODE" ;


			stmt = con.prepareStatement(sqlStatement);

			stmt.setDate(1, sysdate);

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("sqlStatement = ").append(sqlStatement).toString());
				logger.debug(new StringBuilder("param 1 = ").append(sysdate).toString());
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			InvoiceJob invoicejob;

			long id;

			while(rs.next()){

				id = rs.getLong(1);
				// Columns are 1 job ID, 2 cluster ID, 3 invoice frequency ID and 4 schedule ID,
				// read by pre-incrementing index.
				index = 1;

				invoicejob = new InvoiceJob(id);

				final long clusterID =  rs.getLong( ++index );

				if (rs.wasNull()) {
					invoicejob.setCluster(null);
				}
				else {
					invoicejob.setCluster(new Cluster(clusterID));
					// Runs one extra query per row on the same connection while this result set is
					// open; a cluster without a frequency gets InvoiceFrequency(0).
					invoicejob.getCluster().setInvoiceFrequency(new InvoiceFrequency (getInvoiceFrequencyFromCluster(clusterID) ));
				}


				final long invoiceFrequencyID =  rs.getLong( ++index );

				if (rs.wasNull()) {
					invoicejob.setInvoiceFrequency(null);
				}
				else {
					invoicejob.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
				}

				// Column 4 holds the schedule ID, which becomes the identity of the returned
				// schedule.
				final InvoiceJobSchedule invoicejobSchedule = new InvoiceJobSchedule (rs.getLong(++index));
				invoicejobSchedule.setInvoiceJob(invoicejob);

				al.add(invoicejobSchedule);
			}

			return al;

		}catch(final Exception e){
			ExceptionHandlerServer.handle(e);
			return al;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

}
