/*
 * Maps the CONTRACTPRODUCTBRAND link between contract products and contract brands to
 * ContractProductBrand objects through JDBC. The constructor hands the insert, update and delete
 * SQL to PDPOChild and keeps the single-row select in LOAD. create, store and remove only bind
 * values into statements they are given, run them, and throw SQLException to the caller. The
 * reading methods take their connection from Transaction, close their result set and statement in
 * finally, and pass failures to ExceptionHandlerServer.handle. The list queries also return
 * product, size and finishing method codes and descriptions in the session language.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

//<dpground>
//<dpimport>
//</dpimport>
//</dpground>
@Repository
//<dpclassheader>
public final class PDContractProductBrand extends PDPOChild<ContractProductBrand> implements IPDContractProductBrand {

//</dpclassheader>

	//<dpconstructor>
	public PDContractProductBrand() {
		
		// The SQL builders are static because a constructor may not call instance methods while
		// computing the arguments to super; the parent receives the insert, update and delete
		// texts, which create, store and remove later fill in through statements prepared from
		// them.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		// LOAD holds the same single-row select that load prepares, keyed by contract product id
		// and contract brand id.
		LOAD = getSQLSelectOneRecord();
	}

//</dpconstructor>

	/**
  * @see IPDContractProductBrand#loadAll(long)
  */
	//<dpoperation>
  //<dponame>loadAll</dponame>
	//<dpparentID>false</dpparentID>
  //<dpchildobject>ContractProductBrand</dpchildobject>	
  //<dpchildvo>ContractProductBrandVO</dpchildvo>
  @Override
  public ArrayList<ContractProductBrand> loadAll(
		//<dpparameters>
  	long brandID)
		//</dpparameters>
    throws ServerArchipelException
  {
		//<dpinitialise>
    Connection con =  Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    // al stays null until the query has run, so if ExceptionHandlerServer.handle returns normally
    // after a failure in preparing or executing, the method returns null rather than an empty
    // list.
    ArrayList<ContractProductBrand> al  = null;
		//</dpinitialise>
    
    try
    {
			//<dploadall>
    	String loadAll = 
    			new StringBuilder("select CPB.CONTRACTPRODUCT_ID, ")
    			.append("       CPB.CONTRACTBRAND_ID, ") 			
      		.append("				CP.PRODUCT_ID, ")
	  			.append("       (select P.CODE ")
	  			.append("          from PRODUCT P ")
	  			.append("         where P.PRODUCT_ID = CP.PRODUCT_ID) PRODUCT_CODE, ")
	  			.append(getCFsDescriptionSubSelect("CP.PRODUCT_ID", "PRODUCT"))
      		.append(", ")
      		.append("				CP.SIZEDEFINITION_ID, ")
	  			.append("       (select SD.CODE ")
	  			.append("          from SIZEDEFINITION SD ")
	  			.append("         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID) SIZE_CODE, ")
	  			.append(getCFsDescriptionSubSelect("CP.SIZEDEFINITION_ID", "SIZEDEFINITION"))
      		.append(", ")
      		.append("				CP.FINISHINGMETHOD_ID, ")
	  			.append("       (select FM.CODE ")
	  			.append("          from FINISHINGMETHOD FM ")
	  			.append("         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) FM_CODE, ")
	  			.append(getCFsDescriptionSubSelect("CP.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
      		.append(", ")
    			.append("       CP.RELEASED, ")
    			.append("				CP.STARTDATE, ")
    			.append("       CPB.SYSTEMUSER_ID, ")
    			.append("       CPB.TIMESTAMP ")
    			.append("  from CONTRACTPRODUCTBRAND CPB ")
    			.append("  join CONTRACTPRODUCT CP ")
    			.append("    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID ")
    			.append(" where CONTRACTBRAND_ID = ? ")
    			.toString();

    	// The query joins each link row to its contract product, so product, size and finishing
    	// method come back with their codes in one pass; the where clause limits rows to the
    	// requested brand.
    	stmtLoadAll = con.prepareStatement(loadAll);

    	// The first three placeholders sit in the three description subselects, which come before
    	// the brand filter in the text, so the session language is bound three times and brandID
    	// fourth; adding a column with its own placeholder means shifting these bindings.
    	long languageID = getSession().getCurrentLanguage().getID();
    	int index = 1;
    	stmtLoadAll.setLong(index++, languageID);
    	stmtLoadAll.setLong(index++, languageID);
    	stmtLoadAll.setLong(index++, languageID);
    	stmtLoadAll.setLong(index++, brandID);
			//</dploadall>
    
      rs = stmtLoadAll.executeQuery();
      // Created only after the query succeeds, so a brand with no linked products yields an empty
      // list rather than null.
      al = new ArrayList<ContractProductBrand>();
      
      while (rs.next())
      {
        
      	// Columns are read in select order: 1 contract product id, 2 contract brand id, 3 to 5
      	// product id, code and description, 6 to 8 size, 9 to 11 finishing method, 12 released, 13
      	// start date, 14 and 15 the audit columns; any change to the select list must keep this
      	// sequence.
      	index = 1;
      	
      	//<dploadcall>
      	ContractProductBrand contractproductbrand = new ContractProductBrand(rs.getLong(index++));
      	//</dploadcall>

        //<dpsetparents>
      	contractproductbrand.setContractBrandID(rs.getLong(index++));
      	// The related objects are built from their id only, then given the code and translated
      	// description the subselects returned, so no further lookup is needed.
      	contractproductbrand.setProduct(new Product(rs.getLong(index++)));

      	contractproductbrand.getProduct().setCode(rs.getString(index++));
      	contractproductbrand.getProduct().setDescription(rs.getString(index++));

      	contractproductbrand.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      	contractproductbrand.getSizeDefinition().setCode(rs.getString(index++));
      	contractproductbrand.getSizeDefinition().setDescription(rs.getString(index++));

      	contractproductbrand.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
      	contractproductbrand.getFinishingMethod().setCode(rs.getString(index++));
      	contractproductbrand.getFinishingMethod().setDescription(rs.getString(index++));

      	// RELEASED is stored as a text flag; only the exact value "Y" counts as released, and null
      	// or any other value gives false.
      	contractproductbrand.setReleased("Y".equals(rs.getString(index++)));
      	contractproductbrand.setStartDate(rs.getDate(index++));
      	contractproductbrand.setSystemUserID(rs.getLong(index++));
      	contractproductbrand.setTimestamp(rs.getTimestamp(index++));
      	//</dpsetparents>

        //<dpaddcontractproductbrand>
      	al.add(contractproductbrand);
        //</dpaddcontractproductbrand>
      }

    }

    catch (Exception e)
    {
      // Any failure, whether SQL or mapping, goes to the shared handler; the finally block still
      // closes the result set and statement.
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      //<dpfinallyloadall>
    	DbUtils.close(rs, stmtLoadAll);
			//</dpfinallyloadall>

      //<dpafterfinally>
			//</dpafterfinally>
    }
    
    // The connection itself comes from Transaction and is not closed here.
    return al;
  }
  //</dpoperation>


  /**
  * @see IPDContractProductBrand#load(ContractProductBrand)
  */
	//<dpoperation>
  //<dponame>load</dponame>
	//<dpparentID>false</dpparentID>
  @Override
  public void load(
		//<dpparameters>
  	ContractProductBrand contractproductbrand)
		//</dpparameters>
    throws ServerArchipelException
  {
		//<dpinitialise>
    int index = 1;
    Connection con =  Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
		//</dpinitialise>
    
    try
    {
      //<dpload>
      String sqlStatement = 
    			getSQLSelectOneRecord();

      stmt = con.prepareStatement(sqlStatement);

      // Binding order follows the where clause of getSQLSelectOneRecord: contract product id
      // first, contract brand id second.
      stmt.setLong(index++, contractproductbrand.getID());
      stmt.setLong(index++, contractproductbrand.getContractBrandID());
      //</dpload>
    
      rs = stmt.executeQuery();

      //<dpforselect>
      if (!rs.next())
      {
        // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, which the
        // catch block passes to the handler like any other failure.
        throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
      }
      //</dpforselect>

      index = 1;
      //<dpsetfields>
      contractproductbrand.setSystemUserID(rs.getLong(index++));
      // Only the audit columns are refreshed; every other field of the passed object is left as it
      // was.
      contractproductbrand.setTimestamp(rs.getTimestamp(index++));
      //</dpsetfields>

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      //<dpfinallyload>
    	DbUtils.close(rs, stmt);
			//</dpfinallyload>

      //<dpafterfinally>
			//</dpafterfinally>
    }
  }
  //</dpoperation>


  /**
  * Shared body of create and store: an insert binds the keys first,
  * an update binds them last and must hit at least one row.
  */
  public long createOrStore(
  	PreparedStatement stmt, 
  	long 			parentID,
  	ContractProductBrand 	contractproductbrand, 
  	long 					sysuserID,
  	boolean 				createOperation) 
  throws SQLException
  {
    // The counter serves both layouts: on insert the values take 1 contract product id, 2
    // parentID, 3 user, 4 time, matching the insert column list; on update user and time take 1
    // and 2, then the keys take 3 and 4 for the where clause.
    int index = 1;
    if (createOperation)
    {
      stmt.setLong(index++, contractproductbrand.getID());
      stmt.setLong(index++, parentID);
    }
    stmt.setLong(index++, sysuserID);
    // The timestamp comes from the application clock at binding time, not from the database.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation)
    {
      // The update keys come from the object itself, so parentID is not used on this path, while
      // an insert uses parentID as the contract brand id.
      stmt.setLong(index++, contractproductbrand.getID());
      stmt.setLong(index++, contractproductbrand.getContractBrandID());
    }
    
    int rows = stmt.executeUpdate();
    
    // Only updates are checked for a matched row; an update whose keys match nothing raises
    // NO_DATA_FOUND, while an insert's row count is not inspected.
    if (!createOperation && rows == 0)
    {
      throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
    }
    // The returned id is the contract product id already set on the object; no generated key is
    // read back.
    return contractproductbrand.getID();
  }


  /**
  * @see IPDContractProductBrand#create(PreparedStatement, long, ContractProductBrand, long)
  */
	//<dpsqloperation>
  //<dponame>create</dponame>
	//<dpoperationreturn>long</dpoperationreturn>
  @Override
  public long  create(
  	//<dpsqlparameters>
  	PreparedStatement stmt, 
  	long 			parentID,
  	ContractProductBrand 	contractproductbrand, 
  	long 					sysuserID) 
  throws SQLException
  //</dpsqlparameters> 
  {
    // Passing true binds both keys ahead of the audit values, as the insert column list requires.
    return createOrStore(stmt, parentID, contractproductbrand, sysuserID, true);
  }
  //</dpsqloperation>



  /**
  * @see IPDContractProductBrand#store(PreparedStatement, long, ContractProductBrand, long)
  */
	//<dpsqloperation>
  //<dponame>store</dponame>
  @Override
  public void store(
  	//<dpsqlparameters>
  	PreparedStatement	stmt, 
  	long 			   parentID,
  	ContractProductBrand	contractproductbrand, 
  	long 					sysuserID) 
  throws SQLException
  //</dpsqlparameters> 
  {
    // The returned id is discarded; the missing-row check for updates happens inside
    // createOrStore.
    createOrStore(stmt, parentID, contractproductbrand, sysuserID, false);
  }
  //</dpsqloperation>


  /**
  * @see PDPOChild#getParentID(PersistentObject)
  */
	//<dpparentcomp>
  @Override
  public long getParentID(
  	//<dpparentcompparameters>
  	PersistentObject po) 
	//</dpparentcompparameters>
  {
		//<dpparentinitialise>
  	ContractProductBrand contractproductbrand = (ContractProductBrand) po;
		//</dpparentinitialise>

    //<dpparentreturn>
  	return contractproductbrand.getContractBrandID();
		//</dpparentreturn>
  }
  //</dpparentcomp>


  /**
  * @see PDPOChild#getErrorMessage(PersistentObject)
  */
	//<dpparentcomp>
  @Override
  public String getErrorMessage(
  	//<dpparentcompparameters>
  	PersistentObject po) 
	//</dpparentcompparameters>
  {
  	ContractProductBrand contractproductbrand  = (ContractProductBrand) po;
    // The error text is whatever ContractProductBrand.toString yields for the object.
    return contractproductbrand.toString();
  }
  //</dpparentcomp>

  /**
  * @see PDPOChild#remove(PreparedStatement, long, PersistentObject)
  */
	//<dpsqloperation>
  //<dponame>remove</dponame>
  @Override
  protected void remove(
  	//<dpsqlparameters>
  	PreparedStatement stmt, 
  	long 			  parentID, 
  	ContractProductBrand po) 
  throws SQLException
  //</dpsqlparameters> 
  {
    // Placeholders follow getSQLDelete: contract product id first, then parentID as the contract
    // brand id.
    stmt.setLong(1, po.getID());
    stmt.setLong(2, parentID);
    
    int result = stmt.executeUpdate();
    
    // Deleting nothing counts as an error, so removing a link that is already gone raises
    // NO_DATA_FOUND.
    if (result < 1)
    {
      throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
    }
  }
  //</dpsqloperation>


  



  /**
  ** The static method to generate the SQL Select statement for reading one
  ** ContractProductBrand
  */
	//<dpsqlselectonerecord />
  private static String  getSQLSelectOneRecord()
  {
    // Returns only the audit columns of one link row, identified by the pair of contract product
    // id and contract brand id.
    return    
			" select SYSTEMUSER_ID,"
			+ " TIMESTAMP "
			+ " from CONTRACTPRODUCTBRAND "
			+ " where CONTRACTPRODUCT_ID = ?"
      + " and CONTRACTBRAND_ID = ? ";
  }
	//</dpsqlselectonerecord>

  /**
  * The static method to generate the SQL Insert statement (to be used
  * inside a transaction - do not insert autogenerated fields)
  */
	//<dpsqlinsert />
  private static String getSQLInsert()
  {
    // getParams(4) supplies the value list for the four listed columns, in the order createOrStore
    // binds them on insert.
    return 
			" insert into CONTRACTPRODUCTBRAND " +
			" (CONTRACTPRODUCT_ID, CONTRACTBRAND_ID, SYSTEMUSER_ID, TIMESTAMP) " +
			" values ( " + getParams(4) + " )";
  }
	//</dpsqlinsert>

  /**
  * The static method to generate the SQL Update statement (to be used
  * inside a transaction - do not update primary key and autogenerated fields)
  */
	//<dpsqlupdate />
  private static String getSQLUpdate()
  {
    // The key columns sit in the where clause and stay unchanged; only user and timestamp are
    // written, and createOrStore binds the keys after those two set values.
    return
			" update CONTRACTPRODUCTBRAND " +
			" set  SYSTEMUSER_ID = ?," +
			" TIMESTAMP = ? " +
      " where CONTRACTPRODUCT_ID = ?" +
      " and CONTRACTBRAND_ID = ? ";
  }
	//</dpsqlupdate>

  /**
  * The static method to generate the SQL DELETE statement
  */
	//<dpsqldelete />
  private static String getSQLDelete()
  {
    // Removes only the link holding both keys; links of the same contract product to other brands
    // stay.
    return
			" delete from CONTRACTPRODUCTBRAND where CONTRACTPRODUCT_ID = ? and CONTRACTBRAND_ID = ? ";
  }
	//</dpsqldelete>
/**
 * @see IPDContractProductBrand#getAvailableContractProductsForBrand(long, long)
 */
@Override
public ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException 
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
	ArrayList<ContractProductBrand> contractProducts = new ArrayList<ContractProductBrand>();
	// today carries the current time and serves as the lower bound for ENDDATE, so a contract
	// product ending before it is left out.
	Date today = new Date(System.currentTimeMillis());
	
    try
    {
    	// Candidates are contract products of the contract that have not ended, are not marked
    	// brandless with "Y" in CONTRACTPRODUCTMISCELLANEOUS and are not yet linked to this brand;
    	// user and timestamp come from the contract product because no link row exists yet.
    	String sqlStatement = 
			new StringBuilder("select CP.CONTRACTPRODUCT_ID, ")
	  		.append("				CP.PRODUCT_ID, ")
	  		.append("       (select P.CODE ")
	  		.append("          from PRODUCT P ")
	  		.append("         where P.PRODUCT_ID = CP.PRODUCT_ID) PRODUCT_CODE, ")
	  		.append(getCFsDescriptionSubSelect("CP.PRODUCT_ID", "PRODUCT"))
	  		.append(", ")
	  		.append("				CP.SIZEDEFINITION_ID, ")
			.append("       (select SD.CODE ")
			.append("          from SIZEDEFINITION SD ")
			.append("         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID) SIZE_CODE, ")
			.append(getCFsDescriptionSubSelect("CP.SIZEDEFINITION_ID", "SIZEDEFINITION"))
	  		.append(", ")
	  		.append("				CP.FINISHINGMETHOD_ID, ")
			.append("       (select FM.CODE ")
			.append("          from FINISHINGMETHOD FM ")
			.append("         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) FM_CODE, ")
			.append(getCFsDescriptionSubSelect("CP.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
	  		.append(", ")
	  		.append("       CP.RELEASED, ")
	  		.append("       CP.STARTDATE, ")
	  		.append("       CP.SYSTEMUSER_ID, ")
	  		.append("       CP.TIMESTAMP ")
	  		.append("  from CONTRACTPRODUCT CP ")
	  		.append(" where CP.CONTRACT_ID = ? ")
	  		.append("   and CP.ENDDATE >= ? ")
			.append("		and not exists (select 1 ")
      		.append("          						from CONTRACTPRODUCTMISCELLANEOUS CPM ")
      		.append("         					 where CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID ")
      		.append("           					 and CPM.BRANDLESS = ?)")
			.append("		and not exists (select 1 ")
      		.append("          						from CONTRACTPRODUCTBRAND CPB ")
      		.append("         					 where CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID ")
      		.append("           					 and CPB.CONTRACTBRAND_ID = ?)")
      		.toString();

    	stmt = con.prepareStatement(sqlStatement);
    	
    	long languageID = getSession().getCurrentLanguage().getID();

        int index = 1;
    	
        // Bindings follow placeholder order: three language ids for the description subselects,
        // then contract id, today, the brandless flag "Y" and the brand id for the last not-exists
        // test.
        stmt.setLong(index++, languageID);
        stmt.setLong(index++, languageID);
        stmt.setLong(index++, languageID);
        stmt.setLong(index++, contractID);
        stmt.setDate(index++, today);
        stmt.setString(index++,"Y");
        stmt.setLong(index++, brandID);

        rs = stmt.executeQuery();

        //<dpforselect>
        while (rs.next())
        {
        	// The select has no contract brand column, so positions shift one left compared with
        	// loadAll: 1 contract product id, 2 to 4 product, 5 to 7 size, 8 to 10 finishing
        	// method, 11 released, 12 start date, 13 and 14 audit.
        	index = 1;
        	ContractProductBrand contractproductbrand = new ContractProductBrand(rs.getLong(index++));
        	// The brand comes from the argument, since these rows are the ones not yet linked to
        	// it.
        	contractproductbrand.setContractBrandID(brandID);
          	contractproductbrand.setProduct(new Product(rs.getLong(index++)));
          	contractproductbrand.getProduct().setCode(rs.getString(index++));
          	contractproductbrand.getProduct().setDescription(rs.getString(index++));
          	contractproductbrand.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
          	contractproductbrand.getSizeDefinition().setCode(rs.getString(index++));
          	contractproductbrand.getSizeDefinition().setDescription(rs.getString(index++));
          	contractproductbrand.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
          	contractproductbrand.getFinishingMethod().setCode(rs.getString(index++));
          	contractproductbrand.getFinishingMethod().setDescription(rs.getString(index++));
          	contractproductbrand.setReleased("Y".equals(rs.getString(index++)));
          	contractproductbrand.setStartDate(rs.getDate(index++));
          	contractproductbrand.setSystemUserID(rs.getLong(index++));
          	contractproductbrand.setTimestamp(rs.getTimestamp(index++));

        	contractProducts.add(contractproductbrand);
        }
        //</dpforselect>
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // If the handler returns normally, callers get null rather than a partial list; the finally
      // block still closes the statement first.
      return null;
    }
    finally
    {
    	DbUtils.close(rs, stmt);
    }
    
    return contractProducts;
    }


		/**
		 * @see IPDContractProductBrand#getSelectedContractProductsForBrand(long)
		 */
		@Override
		public ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException 
		{
		    Connection con = Transaction.getConnection();
		    PreparedStatement stmt = null;
		    ResultSet rs = null;
			ArrayList<ContractProductBrand> contractProducts = new ArrayList<ContractProductBrand>();
		    
		    try
		    {
		    	// Same columns as the available query, but the join limits rows to contract
		    	// products already linked to the brand, with user and timestamp read from the link
		    	// row rather than the contract product.
		    	String sqlStatement = 
					new StringBuilder("select CP.CONTRACTPRODUCT_ID, ")
			  		.append("				CP.PRODUCT_ID, ")
			  		.append("       (select P.CODE ")
			  		.append("          from PRODUCT P ")
			  		.append("         where P.PRODUCT_ID = CP.PRODUCT_ID) PRODUCT_CODE, ")
			  		.append(getCFsDescriptionSubSelect("CP.PRODUCT_ID", "PRODUCT"))
			  		.append(", ")
			  		.append("				CP.SIZEDEFINITION_ID, ")
					.append("       (select SD.CODE ")
					.append("          from SIZEDEFINITION SD ")
					.append("         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID) SIZE_CODE, ")
					.append(getCFsDescriptionSubSelect("CP.SIZEDEFINITION_ID", "SIZEDEFINITION"))
			  		.append(", ")
			  		.append("				CP.FINISHINGMETHOD_ID, ")
					.append("       (select FM.CODE ")
					.append("          from FINISHINGMETHOD FM ")
					.append("         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) FM_CODE, ")
					.append(getCFsDescriptionSubSelect("CP.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
			  		.append(", ")
			  		.append("       CP.RELEASED, ")
			  		.append("       CP.STARTDATE, ")
			  		.append("       CPB.SYSTEMUSER_ID, ")
			  		.append("       CPB.TIMESTAMP ")
			  		.append("  from CONTRACTPRODUCT CP ")
			  		.append("	 join CONTRACTPRODUCTBRAND CPB ")
			  		.append(" 	 on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID ")
	      			.append(" where CPB.CONTRACTBRAND_ID = ? ")
	      			.toString();
	
		    	stmt = con.prepareStatement(sqlStatement);
		    	
		    	long languageID = getSession().getCurrentLanguage().getID();
	
		        int index = 1;
		    	
		        // Three language ids for the description subselects, then the brand id for the
		        // join filter.
		        stmt.setLong(index++, languageID);
		        stmt.setLong(index++, languageID);
		        stmt.setLong(index++, languageID);
		        stmt.setLong(index++, brandID);
	
		        rs = stmt.executeQuery();
	
		        //<dpforselect>
		        while (rs.next())
		        {
		        	index = 1;
		        	ContractProductBrand contractproductbrand = new ContractProductBrand(rs.getLong(index++));
		        	// brandID comes from the argument because the select does not return
		        	// CONTRACTBRAND_ID; the where clause makes it equal to each row's link.
		        	contractproductbrand.setContractBrandID(brandID);
		          	contractproductbrand.setProduct(new Product(rs.getLong(index++)));
		          	contractproductbrand.getProduct().setCode(rs.getString(index++));
		          	contractproductbrand.getProduct().setDescription(rs.getString(index++));
		          	contractproductbrand.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		          	contractproductbrand.getSizeDefinition().setCode(rs.getString(index++));
		          	contractproductbrand.getSizeDefinition().setDescription(rs.getString(index++));
		          	contractproductbrand.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		          	contractproductbrand.getFinishingMethod().setCode(rs.getString(index++));
		          	contractproductbrand.getFinishingMethod().setDescription(rs.getString(index++));
		          	contractproductbrand.setReleased("Y".equals(rs.getString(index++)));
		          	contractproductbrand.setStartDate(rs.getDate(index++));
		          	contractproductbrand.setSystemUserID(rs.getLong(index++));
		          	contractproductbrand.setTimestamp(rs.getTimestamp(index++));
	
		        	contractProducts.add(contractproductbrand);
		        }
		        //</dpforselect>
		    }
		    catch (Exception e)
		    {
		      ExceptionHandlerServer.handle(e);
		      // As in the available query, a handled failure yields null instead of the list.
		      return null;
		    }
		    finally
		    {
		    	DbUtils.close(rs, stmt);
		    }
		    
		    return contractProducts;
		    }

	/**
	 * @see IPDContractProductBrand#checkProductInABrand(long)
	 */
	@Override
	public boolean checkProductInABrand(long contractProductID) throws ServerArchipelException 
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		boolean result = false;

		// Looks for a link of the contract product to any brand, not a particular one.
		String sqlStatement = 
				"select 1 from CONTRACTPRODUCTBRAND where CONTRACTPRODUCT_ID = ? ";
    	
		try
	    {
	    	stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, contractProductID);
	        rs = stmt.executeQuery();
	        // True if at least one row exists; the row content is never read.
	        result = rs.next();
		    }
		    catch (Exception e)
		    {
		      ExceptionHandlerServer.handle(e);
		      // A handled failure yields false, the same answer as no link.
		      return result;
		    }
		    finally
		    {
		    	DbUtils.close(rs, stmt);
		    }
		    
		    return result;
		    }

	/**
	 * Reports whether the contract holds the product, optionally with a given finishing method, on
	 * a contract product flagged brandless with "Y".
	 */
	@Override
	public boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID)
			throws ServerArchipelException 
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		boolean result = false;
		
		// A finishing method id of zero or less drops that filter so any finishing method matches;
		// the binding below tests the same condition so the placeholder count lines up.
		String sqlStatement =
				new StringBuilder("select 1 ")
				.append("  from CONTRACTPRODUCT CP ") 
				.append("  join CONTRACTPRODUCTMISCELLANEOUS CPM ") 
				.append("    on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID ") 
				.append(" where CP.CONTRACT_ID = ? ")
				.append("   and CP.PRODUCT_ID = ? ")
				.append(finishingMethodID > 0 ? "   and CP.FINISHINGMETHOD_ID = ? " : "")
				.append("   and CPM.BRANDLESS = ? ")
				.toString();
		
		try
	    {
			stmt = con.prepareStatement(sqlStatement);
			// Example: with finishingMethodID 7 the placeholders are contract 1, product 2,
			// finishing method 3, flag 4; with 0 the flag moves to position 3.
			int idx = 1;
	        stmt.setLong(idx++, contractID);
	        stmt.setLong(idx++, productID);
	        if (finishingMethodID > 0)
	        {
	        	stmt.setLong(idx++, finishingMethodID);
	        }
	        stmt.setString(idx++, "Y");
	        rs = stmt.executeQuery();
	        // One matching row is enough; its content is not read.
	        result = rs.next();
		}
	    catch (Exception e)
	    {
	    	ExceptionHandlerServer.handle(e);
	    	// A handled failure yields false, the same as finding no brandless contract product.
	    	return result;
	    }
	    finally
	    {
	    	DbUtils.close(rs, stmt);
	    }
	    
	    return result;
	}

}
