/*
 * Reads and writes OR pack product data, mainly the PRODUCTORPACK table, and answers the queries
 * behind OR pack labels, orders, history, assembly and cool-down checks. Every method takes its
 * connection from Transaction and builds SQL as text. It binds positional parameters in the same
 * order the placeholders were appended, and maps each row by a running column index into domain
 * objects or DTOs. Errors inside the query methods go to ExceptionHandlerServer, and statements
 * are closed in finally while the connection stays open. The session supplies language, business
 * unit, workstation and user, and AppServer supplies status ids, settings and installed modules.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.ExpirationCode;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.DTONumber;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOLabelsExecutor;
import obvatia.dto.ors.DTOORHistory;
import obvatia.dto.ors.DTOORPackStatusControlCustomer;
import obvatia.dto.ors.DTOORPackStatusControlCustomerDetails;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.dto.ors.DTOORPackStatusControlShowOrders;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository delegate for ProductORPack built on PersistenceDelegate. The constructor hands the
 * base class the PRODUCTORPACK statements, and loadInfo, create and store bind and read them
 * column by column. The other public methods serve screens with their own SQL over packs, unique
 * items, packing notes and the per-workstation label queue.
 */
@Repository
public final class PDProductORPack extends PersistenceDelegate<ProductORPack> implements
    IPDProductORPack
{
	/**
	 * Conversion lookup behind the phase-out flags in getORCustomerDetailsInfo, getOROrders and
	 * hasPhaseOutLines. It is called with no null check, so it must be set before those methods
	 * run. Any positive result of getPhaseOutConversionProduct counts as phase-out.
	 */
	private IPDProductConversionCPL pdProductConversionCPL;
	
    /**
     * Fills the inherited statement fields with the PRODUCTORPACK SQL built by the private static
     * helpers at the end of the class. The column order in those strings is the order that
     * createOrStore binds and loadInfo reads, so a change to one must be mirrored in the other.
     */
    public PDProductORPack()
    {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        // LOAD selects one row by PRODUCT_ID. loadInfo binds that id as parameter 1 and reads from
        // column 2 on.
        LOAD = getSQLSelectOneRecord();
        // LOCK_AND_GET_UPD_INFO reads the last user and timestamp with FOR UPDATE, so the row
        // stays locked until the surrounding transaction ends. createOrStore writes these two
        // columns on every save.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }


    /**
     * Returns every PRODUCTORPACK row that matches the criteria as a ProductORPack. Treatment
     * type, expiration code and label layout are set as id-only references and are not loaded. al
     * stays null until the query has run, so a failure before that point leaves null to return if
     * the handler does not throw.
     */
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // The connection belongs to Transaction and is never closed here. Only the statement and
        // the result set are released in finally.
        try { // conexiunea de care depind stmt si rs se stie deja...
            // construieste instructiunea sql
            String sqlStatement = getSQLSelectAll();
            // getSQLWhere yields null when the criteria produce no condition. The base text ends
            // in where 0=0, so a non-null clause is simply added after AND.
            String sqlWhere = this.getSQLWhere( sc );

            if ( sqlWhere != null ) {
                sqlStatement = sqlStatement.concat( new StringBuilder(" AND ").append( sqlWhere ).toString() );
            }

            stmt = con.prepareStatement( sqlStatement );

            //bindeza variabilele
            if ( sqlWhere != null ) {
                // The select-all text has no placeholders of its own, so the criteria values start
                // at parameter 1, which is the start doBindVariables uses without an index.
                doBindVariables( stmt, sc );
            }

            // executa instructiunea
            rs = stmt.executeQuery();

            // citeste valorile din ResultSet
            al = new ArrayList( rs.getFetchSize() );

            while ( rs.next() ) {
                // Column 1 is PRODUCT_ID and becomes the object id. The other columns follow
                // getSQLSelectAll: sterile, treatment type, expiration code, minimum stock, label
                // layout, user and timestamp.
                long id = rs.getLong( 1 );

                // Starts at 1 and is moved to 2 on the next step, past the id already read, so the
                // field reads below begin at the STERILE column.
                int index = 1;

                index++;
              
                ProductORPack productORPack = new ProductORPack( id );

				productORPack.setSterile(rs.getInt(index++)); //Sterile

				// getLong returns 0 for SQL NULL, so only wasNull tells a missing treatment type
				// apart from id 0. A missing one leaves the reference null instead of pointing to
				// a TreatmentType with id 0.
				long treatmentTypeID = rs.getLong(index++); //TreatmentType_Id
				if (rs.wasNull()) { // it's unlikely, but possible
					productORPack.setTreatmentType(null);
				} else {
					productORPack.setTreatmentType(new TreatmentType(treatmentTypeID));
				}
				
				// Same NULL check as for the treatment type. A pack without an expiration code
				// keeps a null reference.
				long expirationCodeID = rs.getLong(index++); // ExpirationCode_Id
				if (rs.wasNull()) { // it's unlikely, but possible
					productORPack.setExpirationCode(null);
				} else {
					productORPack.setExpirationCode(new ExpirationCode(expirationCodeID));
				}
				
				productORPack.setMinActiveStockLevel(rs.getInt(index++)); //MinActiveStockLevel
				// The label layout is wrapped without a NULL check. A NULL ASSEMBLYLABELLAYOUT_ID
				// therefore gives a LabelLayout with id 0.
				productORPack.setAssemlyLabelLayout(new LabelLayout(rs.getLong(index++))); // AssemblyLabelLayout_Id
				productORPack.setSystemUserID(rs.getLong(index++)); // SystemUser_Id
				productORPack.setTimestamp(rs.getTimestamp(index++)); // Timestamp
              
                al.add( productORPack );
            }
        } catch ( Exception e ) {
            // The handler receives every kind of exception raised while building, binding or
            // reading. What it does after logging decides whether the caller sees an exception or
            // the partly built list.
            ExceptionHandlerServer.handle( e );
        } finally { // inchide ResultSet-ul si Statement-ul ...
            DbUtils.close( rs, stmt );
        }

        return al;
    }// end getCollection(...) ------------------------------------------------


//  ----------------------------------------------------------------------------------------------~
  // Get all the OR Products (otherwise known as non absorbent products) which
  // have this specified expirationCodeID as their expirationcode.
  public ArrayList getAllProductsByExpirationCode( long expirationCodeID, SelectionCriteria sc) throws ServerArchipelException {
      Connection con = Transaction.getConnection();

      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      // Parameter order in the text: the product description language, the treatment type
      // description language, then the expiration code id. The criteria values therefore start at
      // parameter 4.
      int idx = 1;

      try {
          // construieste instructiunea sql
          String sqlStatement = "select porp.product_id, " +
		                        "       p.code, " +
		                        "       pd.description, " +
		                        "       tt.treatmenttype_id, " +
		                        "       tt.code, " +
		                        "       ttd.description, " +
                                "       tt.sterilizationtime, " +
                                "       tt.cooldowntime, " +
                                "       tt.sterilizationtemperature, " +
                                "       porp.sterile, " +
                                "       porp.minactivestocklevel, " +
                                "       porp.systemuser_id, " +
                                "       porp.timestamp  " +
                                "  from product p " +
                                "       left join product_desc pd on pd.product_id = p.product_id and pd.language_id = ?, " +
                                "       productorpack porp " +
                                "       left join treatmenttype tt on porp.treatmenttype_id = tt.treatmenttype_id " +
                                "       left join treatmenttype_desc ttd on ttd.treatmenttype_id = tt.treatmenttype_id and ttd.language_id = ? " +
                                " where porp.product_id = p.product_id " +
                                "   and porp.expirationcode_id = ? ";

          // The criteria are added after the fixed expiration-code filter. Their property names
          // resolve to the p, pd, tt, ttd and porp aliases that this query defines.
          String sqlWhere = this.getSQLWhere( sc );

          if ( sqlWhere != null ) {
              sqlStatement = sqlStatement.concat(new StringBuilder( " AND ").append( sqlWhere ).toString() );
          }

          // The two description joins are left joins restricted to the session language. A product
          // or treatment type without a translation still returns a row, with a NULL description.
          stmt = con.prepareStatement( sqlStatement );

          stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
          stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
          stmt.setLong(idx++, expirationCodeID);

          //bindeza variabilele
          if (sqlWhere != null) {
              // idx is 4 here, after both language ids and the expiration code id, so
              // doBindVariables places the criteria right behind them.
              doBindVariables(idx, stmt, sc);
          }

          // executa instructiunea
          rs = stmt.executeQuery();

          // citeste valorile din ResultSet
          al = new ArrayList(rs.getFetchSize());

          while (rs.next()) {
        	  
        	// Columns: 1 product id, 2 code, 3 description, 4 to 9 treatment type id, code,
        	// description, sterilization time, cool-down time and temperature, then 10 sterile, 11
        	// minimum stock, 12 user and 13 timestamp.
        	int index =  1;
        	    
            ProductORPack productORPack = new ProductORPack(rs.getLong(index++));

            productORPack.setCode(rs.getString(index++));
            ArrayList allDesc = new ArrayList();
            // Only the current language's description is kept, as a single DescriptionObject with
            // flag 'U'. It replaces any description list the new object may hold.
            allDesc.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
            productORPack.setAllDescriptions(allDesc);
            // A NULL treatment type id means the left join found no treatment type. All five
            // following columns are then NULL too.
            long treatmentTypeID = rs.getLong(index++); //TreatmentType_Id
            if (rs.wasNull()) { // it's unlikely, but possible
                productORPack.setTreatmentType(null);
                // Skips the five treatment type columns so that index lands on the sterile column.
                // After the id is read index is 5, and 5 + 5 = 10, which is porp.sterile.
                index += 5;
              } else {
                // With a treatment type present, its code, its description in the session language
                // and its three process values are filled in from the same row. No second load is
                // needed.
                TreatmentType tt = new TreatmentType(treatmentTypeID);
                productORPack.setTreatmentType(tt);
                tt.setCode(rs.getString(index++));
                allDesc = new ArrayList();
                allDesc.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                tt.setAllDescriptions(allDesc);
                tt.setSterilizationtime(rs.getInt(index++));
                tt.setCooldowntime(rs.getInt(index++));
                tt.setSterilizationtemperature(rs.getDouble(index++));
              }

            // Both branches leave index at 10 here, so the last four reads are the same for packs
            // with and without a treatment type.
            productORPack.setSterile(rs.getInt(index++)); //Sterile
            productORPack.setMinActiveStockLevel(rs.getInt(index++)); //MinActiveStockLevel
            productORPack.setSystemUserID(rs.getLong(index++)); // SystemUser_Id
            productORPack.setTimestamp(rs.getTimestamp(index++)); // Timestamp

            al.add(productORPack);
          }
       } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
       } finally { // inchide ResultSet-ul si Statement-ul ...
           DbUtils.close( rs, stmt );
       }

       return al;
 }// end getAllProductsByExpirationCode(...) ----------------------------------

	// ----------------------------------------------------------------------------------------------~
	public UniqueORPack getUniqueORPackWithContents(long uniqueItemID, boolean isRaggedItem) throws ServerArchipelException {
		// Uses two queries. The first finds the contents record most recently linked to the item.
		// The second reads the pack that owns those contents, with product, stay and status text
		// in the session language. Returns null when either query finds nothing, and also after a
		// handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Start values that are kept only if a query returns no row. In that case the method
		// returns null before either value is used.
		long uniqueorpackcontents_id = -1;
		long pack_id = -1;
		try {
			// construieste instructiunea sql
			String sqlStatement1 = "select upuc.uniqueorpackcontents_id from uniqueorpackuniquecontents upuc where upuc.uniqueitem_id = ? order by timestamp desc"; // latest timestamp
			// Ragged items are linked through their own table and id column, so the whole first
			// statement is swapped instead of being parameterized.
			if (isRaggedItem) {
				sqlStatement1 = "select uprc.uniqueorpackcontents_id from uniqueorpackragcontents uprc where uprc.raggeditem_id = ? order by timestamp desc"; // latest timestamp
			}
			// The three language placeholders cover the product, stay and status descriptions, and
			// the fourth is the contents id. The ui row is the pack's own unique item, reached
			// through upc.uniqueitem_id, not the scanned content item.
			String sqlStatement2 = "select ui.uniqueitem_id, " + "       ui.primaryid," + "\n      p.code," + "\n      (select pd.description" + "\n         from product_desc pd" + "\n        where pd.product_id = p.product_id" + "\n          and pd.language_id = ?)," + "\n      s.staynr," + "\n      (select sd.description" + "\n         from stay_desc sd" + "\n        where sd.stay_id = s.stay_id" + "\n          and sd.language_id = ?)," + "\n      st.code," + "\n      (select std.description" + "\n         from status_desc std" + "\n        where std.status_id = st.status_id" + "\n          and std.language_id = ?)" + "\n from uniqueorpackcontents upc," + "\n      uniqueitem           ui," + "\n      product              p," + "\n      stay                 s," + "\n      status               st" + "\nwhere ui.uniqueitem_id = upc.uniqueitem_id" + "\n  and ui.product_id = p.product_id" + "\n  and ui.stay_id = s.stay_id" + "\n  and ui.status_id = st.status_id" + "\n  and upc.uniqueorpackcontents_id = ?";
			stmt = con.prepareStatement(sqlStatement1);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// Only the first row is used. The timestamp descending order makes it the item's
			// latest link to a pack.
			if (!rs.next()) {
				return null;
			}
			uniqueorpackcontents_id = rs.getLong(1);

			// The first statement and result set are closed before the variables are reused. The
			// finally block therefore only has the second pair to close.
			DbUtils.close(rs, stmt);

			// construieste instructiunea sql
			stmt = con.prepareStatement(sqlStatement2);
			// The language id is read once and bound to all three description subqueries.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, uniqueorpackcontents_id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Column 1 is the pack's unique item id, which is also the id of the UniqueORPack.
			pack_id = rs.getLong(1);

			UniqueORPack up = new UniqueORPack(pack_id);

			up.setPrimaryID(rs.getString(2));
			up.setProduct(new Product());
			up.getProduct().setCode(rs.getString(3));
			// Column 4 is the product description in the session language, and it is stored
			// through setABCCode.
			up.getProduct().setABCCode(rs.getString(4));
			up.setStay(new Stay());
			up.getStay().setStayNr(rs.getInt(5));
			// The stay's description subquery and the status description below are both stored as
			// the factory description of their objects.
			up.getStay().setFactoryDescription(rs.getString(6));
			up.setStatus(new Status());
			up.getStatus().setCode(rs.getString(7));
			up.getStatus().setFactoryDescription(rs.getString(8));

			return up;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returning inside catch keeps the caller from seeing a partly filled pack after a
			// handled error.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

  // ----------------------------------------------------------------------------------------------
  public UniqueORPack getUniqueORPack(long uniqueItemID) throws ServerArchipelException {
	    // Reads the UNIQUEORPACK row for a unique item. The result is null when no row exists, and
	    // also after a handled error.
	    Connection con = Transaction.getConnection();
	    
	    PreparedStatement stmt = null;
	    ResultSet         rs   = null;
	    
	    UniqueORPack uniqueORPack = null;
	    
	    try {
			// construieste instructiunea sql
			String sqlStatement = "select UP.UNIQUEITEM_ID, UP.TREATMENTTYPE_ID, UP.STOCKEXPIRATIONDATE, UP.DEPOSITSTOCKLOCATION \n"
					+ "  from UNIQUEORPACK UP\n" + " where UP.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			// index is used only for reading columns. The single parameter is bound at position 1
			// directly.
			int index = 1;
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				uniqueORPack = new UniqueORPack(rs.getLong(index++));

				// A NULL treatment type leaves the reference null rather than creating a
				// TreatmentType with id 0.
				long treatmentTypeId = rs.getLong(index++); //TreatmentType_Id
				if (rs.wasNull()) { // it's unlikely, but possible
					uniqueORPack.setTreatmentType(null);
				} else {
					uniqueORPack.setTreatmentType(new TreatmentType(treatmentTypeId));
				}

				// The stock expiration date and the deposit location are copied as stored, so both
				// may be null.
				uniqueORPack.setStockExpirationDate(rs.getDate(index++)); // StockExpirationDate
				uniqueORPack.setDepositStockLocation(rs.getString(index++)); // DepositStockLocation
			}
	    } catch (Exception e) {
	      	ExceptionHandlerServer.handle(e);
	    } finally {
		    DbUtils.close( rs, stmt );
	    }

	    return uniqueORPack;
  }// end getUniqueORPack(...) --------------------------------------------------------------------

  // ------------------------------------------------------------------------
  public ArrayList getORHistory( SelectionCriteria sc, long ORpackID,boolean isRag) throws ServerArchipelException {
    // Builds one DTOORHistory per contents record that links the given item to an OR pack. Each
    // record carries creation, assembly, load, delivery, cancel and recall times with the employee
    // for each, plus the sterilization run. isRag switches both the link table and its id column
    // between ragged and unique items.
    Connection con = Transaction.getConnection();
    
    PreparedStatement stmt = null;
    ResultSet         rs   = null;
    ArrayList         al   = null;
    
    try
    {
      // construieste instructiunea sql
      String sqlStatement = new StringBuilder("select up.assembletimestamp,\n").append(       
      "       nvl(ui.primaryid,ri.primaryid),\n").append(
      "       sr.chargenumber,\n").append(
      "       s.code,\n").append(
      "       tt.code,\n").append(
      "       (select e.employeenumber\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = ups.sterilizationemployee_id),\n").append(
      "       (select rcd.description\n").append(
      "          from reasoncode_desc rcd\n").append(
      "         where rcd.language_id = ?\n").append(
      "           and rcd.reasoncode_id = sr.rejectreasoncode_id),\n").append(
      "       ui.expirationdate,\n").append(
      "       (select ttd.description\n").append(
      "          from treatmenttype_desc ttd\n").append(
      "         where ttd.language_id = ?\n").append(
      "           and ttd.treatmenttype_id = up.treatmenttype_id),\n").append(
      "       up.stockexpirationdate,\n").append(
      "       up.creationtimestamp,\n").append(
      "       (select e.employeenumber || ' | ' || e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = up.creationemployee_id),\n").append(
      "       (select ll.code || ' | ' || ll.description\n").append(
      "          from labellayout ll\n").append(
      "         where ll.labellayout_id = up.labellayout_id),\n").append(
      "       (select e.employeenumber || ' | ' || e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = up.assembleemployee_id),\n").append(
      "       up.loadtimestamp,\n").append(
      "       (select e.employeenumber || ' | ' || e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = up.loademployee_id),\n").append(
      "       up.deliverytimestamp,\n").append(
      "       (select e.employeenumber || ' | ' || e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = up.deliveryemployee_id),\n").append(
      "       up.canceltimestamp,\n").append(
      "       (select e.employeenumber || ' | ' || e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = up.cancelemployee_id),\n").append(
      "       up.recalltimestamp,\n").append(
      "       (select e.employeenumber || ' | ' || e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = up.recallemployee_id),\n").append(
      "       (select rc.code || ' | ' ||\n").append(
      "               (select rcd.description\n").append(
      "                  from reasoncode_desc rcd\n").append(
      "                 where rcd.language_id = ?\n").append(
      "                   and rcd.reasoncode_id = up.reasoncode_id)\n").append(
      "          from reasoncode rc\n").append(
      "         where rc.reasoncode_id = up.reasoncode_id),\n").append(
      "       (select su.username\n").append(
      "          from systemuser su\n").append(
      "         where su.systemuser_id = up.systemuser_id),\n").append(
      "       up.timestamp,\n").append(
      "       (select s.description\n").append(
      "          from sterilizer s\n").append(
      "         where s.sterilizer_id = sr.sterilizer_id),\n").append(
      "       ups.sterilizationtimestamp,\n").append(
      "       (select e.name\n").append(
      "          from employee e\n").append(
      "         where e.employee_id = ups.sterilizationemployee_id),\n").append(
      "       upc.packsequence,\n").append(
      "       upc.remark\n").append(
      "  from ").append(isRag ? "uniqueorpackragcontents" : "uniqueorpackuniquecontents").append(" upuc join uniqueorpackcontents upc on upuc.uniqueorpackcontents_id = upc.uniqueorpackcontents_id\n").append(
      "  join uniqueorpack up on upc.uniqueitem_id = up.uniqueitem_id\n").append(
      "  join uniqueitem ui on up.uniqueitem_id = ui.uniqueitem_id\n").append(
      "  left outer join raggeditem ri on up.uniqueitem_id = ri.raggeditem_id\n").append(
      "  left outer join uniqueorpacksterile ups on up.uniqueitem_id =\n").append(
      "                                             ups.uniqueitem_id\n").append(
      "  left outer join sterilizationrun sr on sr.sterilizationrun_id =\n").append(
      "                                         ups.sterilizationrun_id\n").append(
      "  left outer join sterilizer s on s.sterilizer_id = sr.sterilizer_id\n").append(
      "  left outer join treatmenttype tt on tt.treatmenttype_id =\n").append(
      "                                      up.treatmenttype_id\n").append(
      " where ").append(isRag ?  "upuc.raggeditem_id" : "upuc.uniqueitem_id").append(" = ?").toString();

    
      // The criteria are added after the link-id filter. The sr, s and tt aliases of this query
      // match the UPS_ChargeNumber, UPS_Sterilizer_Code and UP_TreatmentType_Code entries in
      // getDBColumnByProperty.
      String sqlWhere = getSQLWhere( sc );

      if (sqlWhere != null) {
          sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }
      
      stmt = con.prepareStatement( sqlStatement );
      long languageID = getSession().getCurrentLanguage().getID();
      // Placeholders in text order: the reject reason description language, the treatment type
      // description language, the pack reason code description language, then the link id.
      stmt.setLong(1, languageID);
      stmt.setLong(2, languageID);
      stmt.setLong(3, languageID);
      stmt.setLong(4, ORpackID);

      //bindeza variabilele
      if ( sqlWhere != null ) {
          // The criteria values start at parameter 5, right after the item or ragged item id.
          doBindVariables(5, stmt, sc );
      }
      
      // executa instructiunea
      rs = stmt.executeQuery();
      
      // citeste valorile din ResultSet
      al = new ArrayList();
      
      // A fresh DTO is created per row, so no value carries over between history entries.
      DTOORHistory dto = null;
      
      while ( rs.next() )
      {
    	 dto =new DTOORHistory(); 
    	// Thirty columns are read in select order, from the assemble timestamp through to the
    	// contents remark.
    	int index = 1;
    	dto.setUP_AssembleTimestamp(rs.getTimestamp(index++)); //AssembleTimestamp	  
    	// The SQL takes nvl(ui.primaryid, ri.primaryid), so a ragged item's primary id is used
    	// when the unique item has none.
    	dto.setUP_UniqueItem_PrimaryID(rs.getString(index++)); // UniqueItem.PrimaryID
        dto.setUPS_ChargeNumber(rs.getString(index++)); //Chargenumber
        // Comes from the sterilizer outer join and is NULL when the pack has no sterilization run.
        // The charge number above behaves the same way.
        dto.setUPS_Sterilizer_Code(rs.getString(index++)); //Sterilizer
        dto.setUP_TreatmentType_Code(rs.getString(index++)); //TreatmentType
        // The employee number subquery gives NULL without a sterilization record, and getLong
        // turns that into 0.
        dto.setUPS_Sterilization_EmployeeNumber(rs.getLong(index++)); //sterilizationrun.SterilizationEmployee
        dto.setUPS_RejectReasoncode_Description(rs.getString(index++)); //Sterilizationrun.RejectReasoncode
        dto.setUP_UniqueItem_ExpirationDate(rs.getTimestamp(index++)); //UniqueItem.ExpirationDate
        dto.setUP_TreatmentType_Description(rs.getString(index++)); //TreatmentType
        dto.setUP_StockExpirationDate(rs.getTimestamp(index++)); //StockExpirationDate
        dto.setUP_CreationTimestamp(rs.getTimestamp(index++)); //CreationTimestamp
        // The employee columns are text built in SQL as number, ' | ', name, so the DTO gets one
        // display string per role.
        dto.setUP_CreationEmployeeNumberName(rs.getString(index++)); //CreationEmployee
        dto.setUP_LabelLayout_Code_Description(rs.getString(index++)); //LabelLayout
        dto.setUP_AssembleEmployee_NumberName(rs.getString(index++)); //AssembleEmployee
        dto.setUP_LoadTimestamp(rs.getTimestamp(index++)); //LoadTimestamp
        dto.setUP_LoadEmployeeNumberName(rs.getString(index++)); //LoadEmployee
        dto.setUP_DeliverTimestamp(rs.getTimestamp(index++)); //DeliverTimestamp
        dto.setUP_DeliverEmployeeNumberName(rs.getString(index++)); //DeliveryEmployee
        dto.setUP_CancelTimestamp(rs.getTimestamp(index++)); //CancelTimestamp
        dto.setUP_CancelEmployeeNumberName(rs.getString(index++)); //CancelEmployee
        dto.setUP_RecallTimestamp(rs.getTimestamp(index++)); //RecallTimestamp
        dto.setUP_RecallEmployeeNumberName(rs.getString(index++)); //RecallEmployee
        // Code and description in the session language, joined with ' | '. A NULL description
        // makes the whole string NULL on databases that treat NULL concatenation as NULL, and
        // Oracle does not.
        dto.setUP_ReasonCode_CodeDescription(rs.getString(index++)); //ReasonCode
        dto.setUP_Systemuser_Username(rs.getString(index++)); // SystemUser username
        dto.setUP_Timestamp(rs.getTimestamp(index++)); //Timestamp
        dto.setUPS_Sterilizer_Description(rs.getString(index++)); //Sterilizer
        dto.setUPS_SterilizationTimestamp(rs.getTimestamp(index++)); //SterilizationTimestamp
        dto.setUPS_SterilizationEmployeeName(rs.getString(index++)); //SterilizationEmployee
        // getInt turns a NULL pack sequence into 0.
        dto.setUPC_PackSequence(rs.getInt(index++)); // PackSequence
        dto.setUPC_Remark(rs.getString(index++)); // Remark
         al.add(dto) ; 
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
    
    return al;
  }// end getORHistory(...) ---------------------------------------------------


    
    
  /** Used to load the object.
   *
   * @param stmt The prepared statement for loading a product object.
   * @param po The product object that we want to load.
   */
  public void loadInfo(PreparedStatement stmt, ProductORPack po) throws Exception {
    ResultSet rs = null;
        
    try {
      
      // The statement passed in is the LOAD text. It is owned by the caller, and only the result
      // set created here is closed.
      int index = 1;

      ProductORPack productORPack = po;
      stmt.setLong(1, productORPack.getID()); // Product_Id
      rs = stmt.executeQuery();
        
      // A missing product is reported as an SQLException whose error code is
      // ExceptionHandlerServer.NO_DATA_FOUND, instead of returning an unfilled object.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      
      // Column 1 is PRODUCT_ID, which the object already holds, so reading starts at STERILE in
      // column 2.
      index = 2; // Product_Id

      
      productORPack.setSterile(rs.getInt(index++)); //Sterile

      // NULL ids leave the references null, as in getCollection, rather than creating objects with
      // id 0.
      long treatmentTypeID = rs.getLong(index++); //TreatmentType_Id
      if (rs.wasNull()) { // it's unlikely, but possible
        productORPack.setTreatmentType(null);
      } else {
        productORPack.setTreatmentType(new TreatmentType(treatmentTypeID));
      }

      long expirationCodeID = rs.getLong(index++); // ExpirationCode_Id
      if (rs.wasNull()) { // it's unlikely, but possible
        productORPack.setExpirationCode(null);
      } else {
        productORPack.setExpirationCode(new ExpirationCode(expirationCodeID));
      }
    
      productORPack.setMinActiveStockLevel(rs.getInt(index++)); //MinActiveStockLevel
      // Unlike getCollection, the assembly label layout is fully loaded through genericLoad before
      // it is attached, which runs a further query.
      LabelLayout ll = new LabelLayout(rs.getLong(index++));
      this.genericLoad(ll);
      productORPack.setAssemlyLabelLayout(ll); // AssemblyLabelLayout_Id
      productORPack.setSystemUserID(rs.getLong(index++)); // SystemUser_Id
      productORPack.setTimestamp(rs.getTimestamp(index++)); // Timestamp

    } finally {
      // Only the result set is closed. The statement belongs to the caller.
      DbUtils.close(rs);
    }
  }// end loadInfo(...) -------------------------------------------------------

    
  /**
   * Only the expiration code is completed, through genericLoadInfo, and only when one is set.
   * Treatment type and label layout stay as loadInfo left them.
   */
  public void loadDetails(ProductORPack po) throws ServerArchipelException {
    ProductORPack productORPack = po;
    
    if (productORPack.getExpirationCode() != null) {
      this.genericLoadInfo(productORPack.getExpirationCode());
    }
  }// end loadDetails(...) ----------------------------------------------------
  
  
  /** Used to create or store the product object.
   *
   * @param stmt The prepared statement which is used to execute create/store actions of a product object into the database.
   * @param po The product object = that we want to create or store into the database.
   * @param sysUserID The user id of the person who calls this action (for updating SystemUserID field of product table).
   * @param createOperation true if create operation, and false if store operation.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception {
    // The returned id is the object's own id. Nothing is generated here, because PRODUCT_ID comes
    // in with the object for both create and store.
    long id = 0; 
    ProductORPack productORPack = (ProductORPack)po;
    id = productORPack.getID();
    int index = 1;

    // CREATE lists PRODUCT_ID first, so create binds it at 1 and shifts every later parameter by
    // one. STORE has seven SET values and PRODUCT_ID last as its where key. Both paths bind eight
    // parameters: create starts with the id, and store ends with it.
    if (createOperation) {
    	stmt.setLong(1, productORPack.getID()); // Product_Id
		index++;
	}
    
    stmt.setInt(index++, productORPack.getSterile()); // Sterile
    // A missing treatment type is bound as SQL NULL of type NUMERIC. index is advanced once after
    // the if, so both branches use the same slot.
    if (productORPack.getTreatmentType() == null) { // TreatmentType_Id
      stmt.setNull(index, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index, productORPack.getTreatmentType().getID());
    }
	index++;

    // Same pattern for the expiration code: NULL when absent, then one shared increment.
    if (productORPack.getExpirationCode() == null) { // ExpirationCode_Id
      stmt.setNull(index, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index, productORPack.getExpirationCode().getID());
    }
	index++;
    
    stmt.setInt(index++, productORPack.getMinActiveStockLevel()); // MinActiveStockLevel
    // The assembly label layout is read without a null check, so it must be set before create or
    // store.
    stmt.setLong(index++, productORPack.getAssemlyLabelLayout().getID()); // AssemblyLabelLayout_Id
    // sysUserID and the current time are written on every save, recording who changed the row last
    // and when. LOCK_AND_GET_UPD_INFO reads these two columns back.
    stmt.setLong(index++, sysUserID); // SystemUser_Id
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); // Timestamp
    // For store, index is 8 here, so the id fills the where clause of the update.
    if (!createOperation) {
        stmt.setLong(index++, po.getID());
    }

    int rows = stmt.executeUpdate();
    // An update that matched no row is reported as NO_DATA_FOUND. An insert is not checked this
    // way, because a failed insert raises its own SQLException.
    if ((!createOperation) && (rows == 0)) { // nu a fost nici o linie updatata
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    
    return id;
  }// end createOrStore(...) --------------------------------------------------


  /** Used as a branch of polymorphism for concrete classes
   */
  public long create(PreparedStatement stmt, ProductORPack po, long sysUserID ) throws Exception {
      // Same as store but with createOperation true, so PRODUCT_ID is bound first as an insert
      // column.
      return createOrStore(stmt, po, sysUserID, true );
  }// end create(...) ------------------------------------------------------


  /** Used as a branch of polymorphism for concrete classes
   */
  public void store(PreparedStatement stmt, ProductORPack po, long sysUserID ) throws Exception {
    // Discards the id that createOrStore returns, since store never changes it.
    createOrStore(stmt, po, sysUserID, false );
  }// end store(...) --------------------------------------------------------

  
  /**
   * Turns a criteria property name into the SQL column or scalar subquery that stands for it. The
   * tests run in order, the first equal name wins, and an unknown name gives null. Each result
   * uses aliases such as p, pd, tt, porp, pr, pn, pnl, pnlc, dp and sr, so it only works inside a
   * query that defines them. A null property throws NullPointerException on the first equals.
   */
  public String getDBColumnByProperty(String property) {
      if (property.equals("code")) return "P.CODE";
      if (property.equals("description")) return "PD.DESCRIPTION";

      if (property.equals("tType.code")) return "TT.CODE";
      if (property.equals("tType.description")) return "TTD.DESCRIPTION";
      if (property.equals("tType.sTime")) return "TT.STERILIZATIONTIME";
      if (property.equals("tType.cooldowntime")) return "TT.COOLDOWNTIME";
      if (property.equals("tType.sTemp")) return "TT.STERILIZATIONTEMPERATURE";

      if (property.equals("sterile")) return "PORP.STERILE";
      if (property.equals("minActiveStockLevel")) return "PORP.MINACTIVESTOCKLEVEL";
      if (property.equals("systemUser")) return "PORP.SYSTEMUSER";
      if (property.equals("timestamp")) return "PORP.TIMESTAMP";
      
      // These three entries match the aliases that getORHistory defines.
      if (property.equals("UPS_ChargeNumber")) return "sr.chargenumber";
      if (property.equals("UPS_Sterilizer_Code")) return "s.code";
      if (property.equals("UP_TreatmentType_Code")) return "tt.code";

      // Labels per workstation
      if (property.equals("productCode")) return "pr.code";
      // The entries from here on suit the label and order queries, which use the pr, sd, tt, ec,
      // ll, pg, wp, pn, pnl and pnlc aliases.
      if (property.equals("sizeDefinitionCode")) return "sd.code";
      if (property.equals("porpMinActiveStockLevel")) return "porp.minactivestocklevel";
      if (property.equals("treatmentTypeCode")) return "tt.code";
      if (property.equals("expirationCodeCode")) return "ec.code";
      if (property.equals("labelLayoutCode")) return "ll.code";
      if (property.equals("productGroupCode")) return "pg.code";
      if (property.equals("washingProcessCode")) return "wp.code";
      // Derived values are returned as parenthesized scalar subqueries, so they can stand anywhere
      // a plain column could.
      if (property.equals("PNProcessBUCode")) return "          (select bu.code\n"+
                                                      "          from businessunit bu\n"+
                                                      "         where bu.businessunit_id = pn.processbusinessunit_id)";
      if (property.equals("PNNoteNumber")) return "pn.notenumber";
      // The customer number is reached from the row's dp alias through its department_id to the
      // department's customer. It needs a dp that carries department_id, as the distributionpoint
      // alias in getOROrders does.
      if (property.equals("customerNumber")) return "(select c.customernumber\n"+
                                                      "          from customer c\n"+
                                                      "         where c.customer_id =\n"+
                                                      "               (select d.customer_id\n"+
                                                      "                  from department d\n"+
                                                      "                 where d.department_id = dp.department_id))";

      // Same path as the customer number, returning the customer name instead.
      if (property.equals("customerName")) return "(select c.name\n" +
                                                       "   from customer c\n" +
                                                       "   where c.customer_id =\n" +
                                                       "        (select d.customer_id\n" +
                                                       "         from department d\n" +
                                                       "         where d.department_id = dp.department_id))";

      // The department number is looked up from dp.department_id alone.
      if (property.equals("departmentNumber")) return "(select d.departmentnumber\n" +
                                                       " from department d\n" +
                                                       " where d.department_id = dp.department_id)";

      if (property.equals("PNDeliveryDate")) return "pn.deliverydate";
      if (property.equals("PNLToBeDeliveredAmount")) return "pnl.tobedeliveredamount";
      if (property.equals("PNLDeliveredAmount")) return "pnl.deliveredamount";
      if (property.equals("PNLCQuantity")) return "pnlc.quantity";

      // dp must be a distribution point alias here, since these read its number and description.
      if (property.equals("distributionPointNumber")) return "dp.distributionpointnumber";
      if (property.equals("distributionPointDesc")) return "dp.description";

      if (property.equals("sizeDefinitionCode")) return "(select sd.code\n" +
                                                             " from sizedefinition sd\n" +
                                                             " where sd.sizedefinition_id = pnl.sizedefinition_id)";

      if (property.equals("finishingMethodCode")) return "(select fm.code\n" +
                                                         " from finishingmethod fm\n" +
                                                         " where fm.finishingmethod_id = pnl.finishingmethod_id)";
      // Product activity on the pr alias, which the label queries also restrict to 'Y' in their
      // fixed text.
      if (property.equals("active")) return "pr.ACTIVE";

      // The selection entries read DP.CUSTOMER_ID, so they need a dp alias that carries
      // customer_id. The deliverypoint alias inside the packing-note subqueries of getORLabelsInfo
      // has it.
      if (property.equals("CustomerNumberSelection")) return "  DP.CUSTOMER_ID ";    
      // Goes from the delivery point's customer to its debtor's billing info and returns the
      // billing customer's id, so it compares against a customer id, not a number.
      if (property.equals("BillToNumberSelection")) return "  (SELECT CBILL.CUSTOMER_ID FROM CUSTOMER C, CUSTOMERBILLINGINFO CBI, CUSTOMER CBILL \n"+
																    		"   WHERE DP.CUSTOMER_ID=C.CUSTOMER_ID AND C.DEBTOR_ID=CBI.CUSTOMER_ID and CBI.CUSTOMER_ID=CBILL.CUSTOMER_ID) ";  
      // Compares against the master account id of the delivery point's customer.
      if (property.equals("MaccNumberSelection")) return "  (SELECT C.Masteraccount_Id FROM CUSTOMER C WHERE DP.CUSTOMER_ID=C.CUSTOMER_ID) ";

      // Compares directly against the delivery point id carried by the dp alias.
      if (property.equals("DeliveryPoint")) return "  DP.DELIVERYPOINT_ID ";
      

      // Compares against the chain code of the delivery point's customer, so the criteria value
      // must be a code.
      if (property.equals("ChainSelection")) return "  (SELECT CH.CODE FROM CUSTOMER C, CHAIN CH WHERE DP.CUSTOMER_ID=C.CUSTOMER_ID AND C.CHAIN_ID=CH.CHAIN_ID) ";


      // null signals an unknown property to the caller.
      return null;
  }// end getDBColumnByProperty(...) -----------------------------------------


  /** Returns the OR pack product of a unique item.
   *
   * @param uniqueItemID the id of a uniqueitem
   * @return The product OR pack with its sterile flag or <tt>null</tt> if not found.
   */
  public ProductORPack getProductOrPack(long uniqueItemID) throws ServerArchipelException {
    // Finds the OR pack product of the item's product. A product with no PRODUCTORPACK row, or a
    // missing item, gives null.
    Connection con = Transaction.getConnection();
        
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ProductORPack productOrPack = null;
    
    try {
      // construieste instructiunea sql
      String sqlStatement = "select pp.product_id, pp.sterile "+
                            "  from productorpack pp, uniqueitem ui "+
                            " where pp.product_id = ui.product_id "+
                            " and ui.uniqueitem_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, uniqueItemID);
      rs = stmt.executeQuery();

      // Only the product id and the sterile flag are set. The other pack fields are left at their
      // defaults.
      if (rs.next()) { // only one row for productorpack
        productOrPack = new ProductORPack(rs.getLong(1));
        productOrPack.setSterile(rs.getInt(2));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
        DbUtils.close(rs, stmt);
    }
    return productOrPack;
  }// end getProductOrPack(...) -----------------------------------------------


  /** Verifies if the given unique item id is the content of an OR pack
   *
   * @param uniqueItemID the id of a uniqueitem
   * @return Returns the UniqueORPack object containing the OR pack id or <tt>null</tt> if not an OR pack.
   */
  public UniqueORPack isORPackContents(long uniqueItemID) throws ServerArchipelException {
    // No status exclusion for delivered packs is requested here. The cancelled and recalled flags
    // are passed as false by the next overload, so those packs are still excluded.
    return isORPackContents(uniqueItemID, false);
  }// end isORPackContents(...) -----------------------------------------------

  
  /** Verifies if the given unique item id is the content of a not delivered OR pack
   *
   * @param uniqueItemID the id of a uniqueitem
   * @return Returns the UniqueORPack object containing the OR pack id or <tt>null</tt> if not an OR pack, being not delivered, not cancelled or not recalled
   */
  public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered) throws ServerArchipelException {
      // The inscan check is switched off by default.
      return isORPackContents(uniqueItemID, checkDelivered, false);
  }// end isORPackContents(...) -----------------------------------------------

  /**
   * Cancelled and recalled are both passed as false, so packs with status code '60' or '70' are
   * always excluded on this path.
   */
  public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered, boolean checkInscan) throws ServerArchipelException {
	  return isORPackContents(uniqueItemID, checkDelivered, checkInscan, false, false);
  }
  
  /** Verifies if the given unique item id is the content of a not delivered OR pack
   *
   * @param uniqueItemID the id of a uniqueitem
   * @return Returns the UniqueORPack object containing the OR pack id or <tt>null</tt> if not an OR pack
   */
  public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered, boolean checkInscan, 
		  boolean checkforCancelled, boolean checkForRecalled) throws ServerArchipelException {
    // Looks up the OR pack whose contents include the given unique item. Each flag left false adds
    // its status code to a NOT IN list on the pack: checkDelivered covers '50', checkforCancelled
    // covers '60' and checkForRecalled covers '70'. When all three are true no status filter is
    // added at all.
    Connection con = Transaction.getConnection();
        
    PreparedStatement stmt = null;
    ResultSet rs = null;
    UniqueORPack uniqueOrPack = null;

    // Worked traces of the built list. All flags false gives not in ( '50', '60', '70').
    // checkDelivered true with the others false gives not in ( '60', '70'). checkDelivered false
    // with both others true gives not in ( '50' ). The separator after each code depends on the
    // later flags, so no trailing comma is left in any of the eight combinations.
    try {
      // construieste instructiunea sql
      String sqlStatement = new StringBuilder("select up.uniqueitem_id, ui.primaryid\n").append(
                            "  from uniqueorpackuniquecontents upuc\n").append(
                            "  join uniqueorpackcontents upc\n").append(
                            "    on upuc.uniqueorpackcontents_id = upc.uniqueorpackcontents_id\n").append(
                            "  join uniqueorpack up\n").append(
                            "    on upc.uniqueitem_id = up.uniqueitem_id\n").append(
                            "  join uniqueitem ui\n").append(
                            "    on up.uniqueitem_id = ui.uniqueitem_id\n").append(
                            " where upuc.uniqueitem_id = ? ").append(
                            		(checkDelivered && checkforCancelled && checkForRecalled) ? "" : " and (select s.code from status s where ui.status_id = s.status_id) not in ( ").append(
                            !checkDelivered ? (checkforCancelled && checkForRecalled ? "'50' " : "'50', " )  : "").append(
                            !checkforCancelled ? (!checkForRecalled ? "'60', " : "'60' ") : "").append(
                            !checkForRecalled ? "'70'" : "").append(
                           (checkDelivered && checkforCancelled && checkForRecalled) ? "\n" : ") \n").append(
                            // no in scan after the OR pack was last changed
                            checkInscan ?
                            		" AND NOT EXISTS (SELECT 1\n" +
                            		"          FROM SCAN S\n" +
                            		"         WHERE S.UNIQUEITEM_LINK_ID = ?\n" +
                            		"           AND S.TRANSACTIONTYPE_ID = 1\n" +
                            		"           AND NVL(S.SCANTIMESTAMP, UP.TIMESTAMP) > UP.TIMESTAMP) " : "").append(
                            " order by ui.uniqueitem_id desc").toString();

      // With checkInscan, a pack is dropped if a SCAN row of transaction type 1 for the item is
      // later than the pack's TIMESTAMP. NVL turns a scan without a timestamp into UP.TIMESTAMP,
      // which is not later, so such scans never exclude a pack.
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, uniqueItemID);
      // The inscan subquery has its own placeholder and is bound to the same item id.
      if (checkInscan) {
      	stmt.setLong(2, uniqueItemID);
      }
      
      rs = stmt.executeQuery();

      // Rows are ordered by uniqueitem_id descending. When the item sits in several matching
      // packs, the one with the highest id is returned.
      if (rs.next()) { // only one row for orpack contents
        uniqueOrPack = new UniqueORPack(rs.getLong(1));
        uniqueOrPack.setPrimaryID(rs.getString(2));
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    }
    finally {
        DbUtils.close(rs, stmt);
    }
    return uniqueOrPack;
  }// end isORPackContents(...) -----------------------------------------------


  /** Verifies if the given unique item has finished the cooling down period
   *
   * @param uniqueItemID the id of a uniqueitem
   * @return Returns <tt>true</tt> if the ORPack has finished cooling down, being not an ORPack or <tt>false</tt> if it hasn't finished.
   */
  public boolean isORPackCooledDown(long uniqueItemID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
        
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Seconds since the sterilization timestamp. It stays -1 when that timestamp is NULL, so
		// the final comparison then fails for any positive cool-down time.
		long timeFromSterilization = -1;
		// Taken from the treatment type. Zero means no cool-down is needed, and the value stays -1
		// when the treatment type row is missing.
		long treatmentTypeCoolDown = -1; // in seconds
		Timestamp coolDownStartTime = null;
		Timestamp coolDownEndTime = null;

		try {
			// construieste instructiunea sql
			String sqlStatement1 = "select up.treatmenttype_id from uniqueorpack up where up.uniqueitem_id = ?";
			String sqlStatement2 = "select tt.cooldowntime from treatmenttype tt where tt.treatmenttype_id = ?";
			String sqlStatement3 = "select ups.sterilizationtimestamp, sr.cooldownstarttime, sr.cooldownendtime\n" + "  from uniqueorpack up, treatmenttype tt, uniqueorpacksterile ups, sterilizationrun sr\n" + "  where up.treatmenttype_id = tt.treatmenttype_id\n"
					+ "           and up.uniqueitem_id = ups.uniqueitem_id\n" + "           and up.uniqueitem_id = ?\n" + "           and sr.sterilizationrun_id = ups.sterilizationrun_id";

			// Step one: the pack's treatment type id. A pack without a treatment type counts as
			// cooled down.
			stmt = con.prepareStatement(sqlStatement1);
			stmt.setLong(1, uniqueItemID);
			long treatmentTypeID = -1;
			rs = stmt.executeQuery();
			if (rs.next()) { // only one row for orpack contents
				treatmentTypeID = rs.getLong(1);
			}
			if (rs.wasNull()) {
				return true;
			} // has no TT - default is OK

			stmt.close();
			// Step two: the cool-down time of that treatment type, in seconds as the comment on
			// treatmentTypeCoolDown states.
			stmt = con.prepareStatement(sqlStatement2);
			stmt.setLong(1, treatmentTypeID);
			rs = stmt.executeQuery();
			if (rs.next()) { // only one row for treatmenttype
				treatmentTypeCoolDown = rs.getLong(1);
			}
			// if treatmentTypeCoolDown == 0 than this pack does not need to cool down and can be sold
			if (treatmentTypeCoolDown == 0) {
				return true;
			}

			stmt.close();
			// Step three: the pack's sterilization record and its sterilization run. When none is
			// linked there is nothing to wait for, and true is returned.
			stmt = con.prepareStatement(sqlStatement3);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return true;
			} // no sterilization data
			Timestamp t = rs.getTimestamp(1); // sterilizationtimestamp
			if (!rs.wasNull()) {
				// The millisecond difference divided by 1000 gives whole seconds, rounded down.
				timeFromSterilization = (System.currentTimeMillis() - t.getTime()) / 1000;
			}

			// The cool-down start time is kept, but only the end time takes part in the decision
			// below.
			t = rs.getTimestamp(2);
			if (!rs.wasNull()) {
				coolDownStartTime = t;
			} // cooldownstartime
			else {
				coolDownStartTime = null;
			}

			t = rs.getTimestamp(3);
			if (!rs.wasNull()) {
				coolDownEndTime = t;
			} // cooldownendtime
			else {
				coolDownEndTime = null;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// if the sterilization run has a cool down end time, use it for deciding when the pack is cooled down;
		// otherwise compare the time since sterilization with the treatment type's cool down time
		if (coolDownEndTime != null) {
			// A run's recorded end time takes priority over the computed duration. A negative
			// compareTimestamps result is taken to mean the end time is before now.
			if (ABSUtil.compareTimestamps(coolDownEndTime, new Timestamp(System.currentTimeMillis()), true) < 0) { // cool down end time has passed
				return true;

			} else {
				return false;
			}
		} else {
			// Worked example: sterilized 900 seconds ago with a cool-down of 600 gives 900 >= 600,
			// so true. At 400 seconds it gives false.
			if (timeFromSterilization >= treatmentTypeCoolDown) {
				return true;
			} else {
				return false;
			}
		}

	}// end isORPackCooledDown(...) --------------------------------------------------------------------------


  /** Returns a collection of OR labels info. You can create the header from these info
   *
   * @param sc SelectionCriteria
   */
    public ArrayList getORLabelsInfo(SelectionCriteria sc, int sterile,int showLabels,long customerID,long deliveryPointID,
    		long procBusinessUnitID,long intBusinessUnitID, int dateType,Date fromDate,Date toDate) throws ServerArchipelException {
		// dateType 1 filters packing notes by production date and 2 by delivery date. Any other
		// value adds no date clause to the SQL.
		final int DATE_PRODUCTION = 1;
		final int DATE_DELIVERY = 2;
		
    	Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null ;
        ArrayList al = null;
		
         // Language, business unit and workstation are read from the session once. The workstation
         // scopes the queued label quantity read from orlabelsperworkstation.
         long languageID = getSession().getCurrentLanguage().getID();
         long currentBU = getSession().getCurrentBusinessUnit().getID();
         long workstationID=getSession().getWorkstation().getID();
         DeliveryPoint dp = null;
         // The delivery point is loaded only when one is given, so that its code can be compared
         // with each row's delivery point code at the end. It stays null otherwise.
         if(deliveryPointID>0){
        	  dp = new DeliveryPoint(deliveryPointID);
        	  this.genericLoad(dp);
         }
         
         // A PACKLABELPRINTING value above zero later restricts the result to combinations with
         // open packing-note line demand, pnl_view.sum > 0.
         int settingPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
         
         String sqlWhere =null;
         String sqlWhere1 =null;
         SelectionCriteria sc1 = null;
         // One customer-level condition is moved out of the criteria: CustomerNumberSelection,
         // else MaccNumberSelection, else ClusterCodeSelection, else ChainSelection. It goes into
         // sc1 and is removed from sc, because it must apply inside the two packing-note
         // subqueries where the c and dp aliases exist. sc is changed in place, so the caller's
         // criteria lose that condition.
         SelectionCriteria.ConditionObject co = sc.getConditionForField("CustomerNumberSelection");
         if (co == null) {
        	 co = sc.getConditionForField("MaccNumberSelection");
        	 if (co == null) {
        		 co = sc.getConditionForField("ClusterCodeSelection");
        	 }
        	 if (co == null) {
        		 co = sc.getConditionForField("ChainSelection");
        	 }
         }
         if (co!=null) {
        	 sc1 = new SelectionCriteria();
        	 sc1.addCondition(co);
        	 sc.removeCondition(co);
        	 sqlWhere1 =  getSQLWhere( sc1 );
         }
         // Counted after the removal, so it covers only the conditions that are bound at the very
         // end.
         int noOfConditions=sc.getNoConditions();
         
         sqlWhere =  this.getSQLWhere( sc );
         
         // With the ORSDEPOSIT module an extra count column is selected, which also adds eight
         // parameters and one more column to read per row.
         boolean hasORSDeposit= AppServer.getInstance().hasModule("ORSDEPOSIT");
         
         try {
        	 
        	// Counts pool items with POOLITEM bound to 3 of the row's product, size and finishing
        	// method at the deposit stay. Each pack must sit in its business unit's sterile or
        	// non-sterile deposit location, whichever matches the pack's sterile flag. A business
        	// unit qualifies as itself when ORSERVICINGBU is 0, or through the pack's producer
        	// when it is 1.
        	String countProducedOnDepositSelect = ",(select count(*) \n"+
        			"from UNIQUEITEM    UI1, UNIQUEORPACK UORP, PRODUCTORPACK PORPACK, BUSINESSUNIT BU \n"+
        			"where UI1.POOLITEM = ? \n"+
        			"  and UI1.PRODUCT_ID = UI_VIEW.PRODUCT_ID \n"+
        			"  and UI1.SIZEDEFINITION_ID = UI_VIEW.SIZEDEFINITION_ID \n"+
        			"  and UI1.FINISHINGMETHOD_ID = UI_VIEW.FINISHINGMETHOD_ID\n"+
        			"  and UI1.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n"+
        			"  and ((BU.ORSERVICINGBU = ? and BU.BUSINESSUNIT_ID = ?) or \n"+
        			"      (BU.ORSERVICINGBU = ? and UORP.PRODUCEDBYBU_ID = ?)) \n"+
        			"  and UI1.STAY_ID = ? \n"+
        			"  and UORP.UNIQUEITEM_ID = UI1.UNIQUEITEM_ID \n"+
        			"  and UI_VIEW.PRODUCT_ID = PORPACK.PRODUCT_ID \n"+
        			"  and (((PORPACK.STERILE = ?) and \n"+
        			"        (UORP.DEPOSITSTOCKLOCATION = BU.DEPOSITLOCATIONSTERILE)) or \n"+
        			"      ((PORPACK.STERILE = ?) and \n"+
        			"        (UORP.DEPOSITSTOCKLOCATION = BU.DEPOSITLOCATIONNONSTERILE)))) PRODUSED \n";
        	 
        	 
            // The outer query starts from mainview, which pairs each OR pack product with every
            // size and finishing method. It left-joins three totals: pnl_view for open line
            // demand, pnlc_view for demand through pack contents, and ui_view for item counts by
            // OR status. Columns 1 to 7 are codes and texts, 8 sterile, 9 and 10 the demand sums,
            // 11 to 13 the counts, 14 the minimum stock and 15 the queued labels.
            String sqlStatement =  new StringBuilder( "select pr.code,\n").append(
                    "       (select pd.description\n").append(
                    "          from product_desc pd\n").append(
                    "         where pd.product_id = pr.product_id\n").append(
                    "           and pd.language_id = ?),\n").append(
                    "       sd.code,\n").append(
                    "       (select sdd.description\n").append(
                    "          from sizedefinition_desc sdd\n").append(
                    "         where sdd.sizedefinition_id = mainview.sizedefinition_id\n").append(
                    "           and sdd.language_id = ?),\n").append(
                    "        fm.code,\n").append(
                    "        fm.color,\n").append(
                    "       (select fmd.description\n").append(
                    "          from finishingmethod_desc fmd\n").append(
                    "         where fmd.finishingmethod_id = mainview.finishingmethod_id\n").append(
                    "           and fmd.language_id = ?),\n").append(
                    "       mainview.sterile,\n").append(
                    "       pnl_view.sum,pnlc_view.sum ORDERED, ui_view.LABELS, ui_view.ASSEMBLED, ui_view.STERILIZED,\n").append(
                    "       mainview.minactivestocklevel,\n").append(
                    "       (select sum(orlw.quantity)\n").append(
                    "          from orlabelsperworkstation orlw\n").append(
                    "         where orlw.product_id = mainview.product_id\n").append(
                    "           and orlw.sizedefinition_id = mainview.sizedefinition_id\n").append(
                    "           and orlw.finishingmethod_id = mainview.finishingmethod_id\n").append(
                    "           and orlw.workstation_id = ?),\n").append(
                    "       tt.code,\n").append(
                    "       (select ttd.description\n").append(
                    "          from treatmenttype_desc ttd\n").append(
                    "         where ttd.treatmenttype_id = mainview.treatmenttype_id\n").append(
                    "           and ttd.language_id = ?),\n").append(
                    "       ec.code,\n").append( 
                    "       ec.description,\n").append( 
                    "       ll.code,\n").append(
                    "       ll.description,\n").append(
                    "       pg.code,\n").append(
                    "       (select pgd.description\n").append(
                    "          from productgroup_desc pgd\n").append(
                    "         where pgd.productgroup_id = pr.productgroup_id\n").append(
                    "           and pgd.language_id = ?),\n").append(
                    "       wp.code,\n").append(
                    "       (select wpd.description\n").append(
                    "          from washingprocess_desc wpd\n").append(
                    "         where wpd.washingprocess_id = pr.washingprocess_id\n").append(
                    "           and wpd.language_id = ?),\n").append(
                    "       mainview.product_id,\n").append(
                    "       mainview.sizedefinition_id,\n").append(
                    "       mainview.finishingmethod_id\n").append(
                    hasORSDeposit ? countProducedOnDepositSelect : "").append(
                    customerID > 0 ? "       ,plpc.customer_id, dp.code\n" : "").append(
                    "from\n").append(
                    " (select porp.product_id, ps.sizedefinition_id, pfm.finishingmethod_id, porp.sterile,porp.minactivestocklevel,\n").append( 
                    "   porp.treatmenttype_id, porp.expirationcode_id, porp.assemblylabellayout_id \n").append( 
                    " from productorpack porp, productsize ps, productfinishingmethod pfm \n").append( 
                    " where ps.product_id = pfm.product_id \n").append( 
                    " and porp.product_id = ps.product_id) mainview \n").append( 
                    "  join finishingmethod fm on mainview.finishingmethod_id = fm.finishingmethod_id \n").append(
                    "  left outer join treatmenttype tt on tt.treatmenttype_id = mainview.treatmenttype_id\n").append(
                    "  left outer join expirationcode ec on ec.expirationcode_id = mainview.expirationcode_id\n").append(
                    "  left outer join \n").append( 
                    "(select pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id,\n").append(
                    "      sum(pnl.tobedeliveredamount - pnl.deliveredamount) sum\n").append(
                    "  from packingnoteline pnl, packingnote pn, deliverypoint dp, customer c \n").append(
                    " where pnl.packingnote_id = pn.packingnote_id \n").append(
                    " and dp.deliverypoint_id = pn.deliverypoint_id ").append(
                    " and c.customer_id = dp.customer_id ")
                    .append(" and pn.status_id in (?, ?) \n").toString();
      
            // A negative procBusinessUnitID takes every processing business unit that delivers to
            // the current OR business unit through ordeliverbusinessunit. Otherwise only the given
            // one is used.
            if (procBusinessUnitID<0){
            	sqlStatement=new StringBuilder(sqlStatement).append(
            	"   and pn.processbusinessunit_id in \n").append( 
            	"       (select ordbu.delivertobusinessunit_id \n").append( 
            	"          from ordeliverbusinessunit ordbu \n").append( 
            	"         where ordbu.orbusinessunit_id = ?) \n").toString();
            }else{
            	sqlStatement=new StringBuilder(sqlStatement).append("and pn.processbusinessunit_id= ? \n").toString();
            }
            
            // Only lines still short of their to-be-delivered amount count as demand.
            sqlStatement=new StringBuilder(sqlStatement).append(
            "   and pnl.deliveredamount < pnl.tobedeliveredamount \n").toString();
            
            // Each optional filter adds exactly one placeholder. The bind code below repeats the
            // same conditions in the same order.
            if (intBusinessUnitID>0){
            	sqlStatement=new StringBuilder(sqlStatement).append("\n and  (pn.INTERNALPROCESSINGBU_ID = ? )").toString();
            }
            if (dateType==DATE_PRODUCTION){
            	sqlStatement=new StringBuilder(sqlStatement).append("\n and  (pn.productiondate between ? AND ? )").toString();
            }
            if (dateType==DATE_DELIVERY){
            	sqlStatement=new StringBuilder(sqlStatement).append("\n and  (pn.Deliverydate between ?  AND  ? )").toString();
            }
            if (deliveryPointID > 0) {
            	sqlStatement=new StringBuilder(sqlStatement).append("\n and  DP.DELIVERYPOINT_ID= ? ").toString();
            }
            // Notes without a plant department pass. Others need a matching ordeliverbusinessunit
            // row, where a NULL orplantdepartment_id accepts any department through nvl, or must
            // belong to a plant department of the given business unit's plant.
            sqlStatement=new StringBuilder(sqlStatement).append(
            		    "\n and (pn.PLANTDEPARTMENT_ID is null or (exists\n").append( 
            			"             (select 1 from  ordeliverbusinessunit ordbu\n").append( 
            			"            where pn.processbusinessunit_id=ordbu.delivertobusinessunit_id\n").toString();
            if (intBusinessUnitID>0){
            	sqlStatement=new StringBuilder(sqlStatement).append("  and pn.internalprocessingbu_id=ordbu.orbusinessunit_id\n").toString();
            }
            sqlStatement=new StringBuilder(sqlStatement).append(
            "  and nvl(ordbu.orplantdepartment_id, pn.plantdepartment_id)=pn.plantdepartment_id ))").toString();           
            // These parentheses close the plant-department OR group. The same clause is repeated
            // for pnlc_view, which needs its bind values again.
            sqlStatement=new StringBuilder(sqlStatement).append(
                    " or pn.plantdepartment_id in ( select pda.plantdepartment_id from plantdepartment pda, businessunit orbus where \n"+
                    	"     pda.plant_id = orbus.plant_id and orbus.businessunit_id = ?))  ").toString();
            // sc1's condition is placed inside pnl_view, before its group by, where its dp and c
            // aliases are in scope.
            if (sqlWhere1 != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder( " and ").append( sqlWhere1).toString() );
            }
            // Content demand is each content row's quantity times the line's open amount. For
            // example, 3 pieces per pack and 10 − 4 open gives 18.
            sqlStatement=new StringBuilder(sqlStatement).append(
            "   group by pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id) pnl_view  \n").append( 
            " on mainview.product_id = pnl_view.product_id \n").append( 
            " and mainview.sizedefinition_id = pnl_view.sizedefinition_id \n").append( 
            " and mainview.finishingmethod_id = pnl_view.finishingmethod_id \n").append( 
            "left outer join \n").append( 
            " (select pnlc.product_id, pnlc.sizedefinition_id, pnlc.finishingmethod_id, \n").append( 
            "  sum(pnlc.quantity * (pnl.tobedeliveredamount - pnl.deliveredamount)) sum \n").append( 
            "  from packingnotelinecontent pnlc, \n").append( 
            "       packingnoteline        pnl, \n").append( 
            "       packingnote            pn, \n").append( 
            "       deliverypoint          dp, \n").append( 
            "       customer               c \n").append( 
            "  where pnlc.packingnoteline_id = pnl.packingnoteline_id \n").append( 
            "    and pnl.packingnote_id = pn.packingnote_id \n").append( 
            "    and dp.deliverypoint_id = pn.deliverypoint_id \n").append( 
            "    and dp.customer_id = c.customer_id \n").append(             
            "     and pn.status_id in (?, ?) \n").toString();
                        
            // Mirrors the pnl_view filters exactly, so the same sequence of values is bound a
            // second time.
            if (procBusinessUnitID<0){
            	sqlStatement=new StringBuilder(sqlStatement).append(
            	"    and pn.processbusinessunit_id in \n").append( 
            	"       (select ordbu.delivertobusinessunit_id \n").append( 
            	"          from ordeliverbusinessunit ordbu \n").append( 
            	"        where ordbu.orbusinessunit_id = ?) \n").toString();
            }else{
            	sqlStatement=new StringBuilder(sqlStatement).append("and pn.processbusinessunit_id= ? \n").toString();
            }
            
            sqlStatement=new StringBuilder(sqlStatement).append(
            "   and pnl.deliveredamount < pnl.tobedeliveredamount \n").toString();            
            if (intBusinessUnitID>0){
            	sqlStatement=new StringBuilder(sqlStatement).append(  "\n and  (pn.INTERNALPROCESSINGBU_ID = ? )").toString();
            }
            if (dateType==DATE_PRODUCTION){
            	sqlStatement=new StringBuilder(sqlStatement).append(  "\n and  (pn.productiondate between ? AND ? )").toString();
            }
            if (dateType==DATE_DELIVERY){
            	sqlStatement=new StringBuilder(sqlStatement).append("\n and  (pn.Deliverydate between ?  AND  ? )").toString();
            }
            if (deliveryPointID > 0) {
            	sqlStatement=new StringBuilder(sqlStatement).append("\n and  DP.DELIVERYPOINT_ID= ? ").toString();
            }
            sqlStatement=new StringBuilder(sqlStatement).append(
            		    "\n and (pn.PLANTDEPARTMENT_ID is null or (exists\n").append( 
            			"             (select 1 from  ordeliverbusinessunit ordbu\n").append( 
            			"            where pn.processbusinessunit_id=ordbu.delivertobusinessunit_id\n").toString();
            if (intBusinessUnitID>0){
            	sqlStatement=new StringBuilder(sqlStatement).append("  and pn.internalprocessingbu_id=ordbu.orbusinessunit_id\n").toString();
            }
            sqlStatement=new StringBuilder(sqlStatement).append(
            "  and nvl(ordbu.orplantdepartment_id, pn.plantdepartment_id)=pn.plantdepartment_id ))").toString();
            sqlStatement=new StringBuilder(sqlStatement).append(
                    " or pn.plantdepartment_id in ( select pda.plantdepartment_id from plantdepartment pda, businessunit orbus where \n"+
                    	"     pda.plant_id = orbus.plant_id and orbus.businessunit_id = ?)  )").toString();
            if (sqlWhere1 != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder( " and ").append( sqlWhere1).toString() );
            }
            // LABELS counts the generated status, ASSEMBLED counts assembled and loaded, and
            // STERILIZED counts sterilized, for items of the current business unit only. The four
            // statuses are bound twice, once for the CASE sums and once for the IN list.
            sqlStatement=new StringBuilder(sqlStatement).append(
            "   group by pnlc.product_id, pnlc.sizedefinition_id, pnlc.finishingmethod_id) pnlc_view \n").append( 
            "  on mainview.product_id = pnlc_view.product_id \n").append( 
            "   and mainview.sizedefinition_id = pnlc_view.sizedefinition_id \n").append( 
            "   and mainview.finishingmethod_id = pnlc_view.finishingmethod_id \n").append( 
            "left outer join \n").append( 
            "    (select ui.product_id, ui.sizedefinition_id, ui.finishingmethod_id,\n").append( 
            "    SUM(case when ui.status_id = ? then 1 else 0 end) LABELS,\n").append( 
            "    SUM(case when ui.status_id in (?, ?) then 1 else 0 end) ASSEMBLED,\n").append( 
            "    SUM(case when ui.status_id = ? then 1 else 0 end) STERILIZED\n").append( 
            "    from uniqueitem ui where ui.status_id in (?, ?, ?, ?) and ui.businessunit_id = ? \n").append(  
            "    group by ui.product_id, ui.sizedefinition_id, ui.finishingmethod_id) ui_view \n").append(  
            "    on mainview.product_id = ui_view.product_id \n").append(  
            "    and mainview.sizedefinition_id = ui_view.sizedefinition_id \n").append(  
            "    and mainview.finishingmethod_id = ui_view.finishingmethod_id,\n").toString();  
              
            // With a customer, the customer's product list is joined, and a list size whose code
            // is '*' matches every size. Each row also carries plpc.customer_id and a delivery
            // point code reached through the per-distribution-point product list. The match
            // against customerID happens in Java below, not in SQL.
            if (customerID >0){
            	sqlStatement=new StringBuilder(sqlStatement).append(" productgroup pg, productlistpercustomer plpc, washingprocess wp,\n"+
            			" labellayout ll, sizedefinition sd, product pr\n"+
            			"  left join productlistperdistribpoint plpd\n"+
            			"    on plpd.product_id = pr.product_id\n"+
            			"  left outer join distributionpoint dip\n"+
            			"    on plpd.distributionpoint_id = dip.distributionpoint_id\n"+
            			"  left join deliverypoint dp\n"+
            			"    on dip.deliverypoint_id = dp.deliverypoint_id\n"+
            			" where mainview.product_id = pr.product_id\n"+
            			"   and ll.labellayout_id = mainview.assemblylabellayout_id\n"+
            			"   and sd.sizedefinition_id = mainview.sizedefinition_id\n"+
            			"   and pr.ACTIVE = 'Y'\n"+
            			"   and pr.packtype = 2\n"+
            			"   and pg.productgroup_id = pr.productgroup_id\n"+
            			"   and plpc.product_id = pr.product_id\n"+
            			"   and (plpc.sizedefinition_id = sd.sizedefinition_id or\n"+
            			"       plpc.sizedefinition_id =\n"+
            			"       (select sd1.sizedefinition_id\n"+
            			"           from sizedefinition sd1\n"+
            			"          where sd1.code = '*')) \n").toString();
            			sqlStatement=new StringBuilder(sqlStatement).append("   and wp.washingprocess_id = pr.washingprocess_id\n").toString();
            }else{
                // Without a customer, only active products of pack type 2 are kept. These are the
                // same fixed filters as in the customer branch.
                sqlStatement=new StringBuilder(sqlStatement).append(" productgroup pg, washingprocess wp,\n"+
                        " labellayout ll, sizedefinition sd, product pr\n"+                       
                        " where mainview.product_id = pr.product_id\n"+
                        "   and ll.labellayout_id = mainview.assemblylabellayout_id\n"+
                        "   and sd.sizedefinition_id = mainview.sizedefinition_id\n"+
                        "   and pr.ACTIVE = 'Y'\n"+
                        "   and pr.packtype = 2\n"+
                        "   and pg.productgroup_id = pr.productgroup_id\n").toString();
                        sqlStatement=new StringBuilder(sqlStatement).append("   and wp.washingprocess_id = pr.washingprocess_id\n").toString();
        }
            // sterile 2 keeps sterile packs only and 3 keeps non-sterile packs only. Any other
            // value adds no filter.
            if (sterile == 2){
            	sqlStatement = new StringBuilder(sqlStatement).append(" and mainview.sterile=1").toString();
            } else if (sterile == 3){
            	sqlStatement = new StringBuilder(sqlStatement).append(" and mainview.sterile=0").toString();
            }
            // Status ids are looked up by group and code for the session locale. The two PN codes
            // are the open packing-note statuses, and the four OR codes are the pack statuses
            // counted in ui_view.
            long statusPackingNote=AppServer.getInstance().getStatusID("PN","10",getSession().getLocale());
            long statusInProgress=AppServer.getInstance().getStatusID("PN","20",getSession().getLocale());
        	long statusGeneratedID=AppServer.getInstance().getStatusID("OR","10",getSession().getLocale());
            long statusAssembledID=AppServer.getInstance().getStatusID("OR","20",getSession().getLocale());
            long statusLoadedID=AppServer.getInstance().getStatusID("OR","25",getSession().getLocale());
            long statusSterilizedID=AppServer.getInstance().getStatusID("OR","30",getSession().getLocale());
            
        	if(settingPackLabelPrinting > 0) {
            	sqlStatement = new StringBuilder(sqlStatement).append(" and pnl_view.sum > 0 ").toString();
            }
        	
            // The remaining criteria go on the outer query, after every other placeholder, so they
            // are bound last.
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(new StringBuilder(" and ").append( sqlWhere ).toString() );
            sqlStatement=new StringBuilder(sqlStatement).append("\n order by pr.code, sd.code, fm.code").toString();
           
            stmt = con.prepareStatement( sqlStatement );
           
            // The bind order must follow the text order: the product, size and finishing method
            // description languages, the workstation for queued labels, then the treatment type,
            // product group and washing process description languages.
            int index = 1;
            stmt.setLong(index++,languageID);
            stmt.setLong(index++,languageID);
            stmt.setLong(index++,languageID);
            stmt.setLong(index++, workstationID);
            stmt.setLong(index++,languageID);
            stmt.setLong(index++,languageID);
            stmt.setLong(index++,languageID);
            // The eight deposit-count parameters come before the packing-note parameters because
            // that select column precedes the from clause.
            if (hasORSDeposit){
            	stmt.setInt(index++, 3); // UI1.POOLITEM = ?
            	stmt.setInt(index++, 0); // BU.ORSERVICINGBU = ?
            	stmt.setLong(index++, intBusinessUnitID>0 ? intBusinessUnitID : currentBU); // BU.BUSINESSUNIT_ID = ?
            	stmt.setInt(index++, 1); // BU.ORSERVICINGBU = ?
            	stmt.setLong(index++, intBusinessUnitID>0 ? intBusinessUnitID : currentBU); // UORP.PRODUCEDBYBU_ID = ?
            	stmt.setLong(index++, getStayDeposit());  // UI1.STAY_ID = ?
            	stmt.setInt(index++, 1);  // PORPACK.STERILE = ?
            	stmt.setInt(index++, 0);  // PORPACK.STERILE = ?
            }
            // pnl_view parameters: the two note statuses, then the processing business unit, which
            // is the current one when procBusinessUnitID is negative. Then come the internal
            // business unit if given, the date range, the delivery point if given, the business
            // unit for the plant-department clause, and finally the sc1 value.
            stmt.setLong(index++,statusPackingNote);
            stmt.setLong(index++,statusInProgress);
            if (procBusinessUnitID<0){
            	stmt.setLong(index++,currentBU);
            }else{
            	stmt.setLong(index++,procBusinessUnitID);
            }
            if (intBusinessUnitID>0){
            	stmt.setLong(index++,intBusinessUnitID);
            }
            stmt.setDate(index++,fromDate);
            stmt.setDate(index++,toDate);
            if (deliveryPointID>0){
            	stmt.setLong(index++,deliveryPointID);
            }
            // The plant-department clause uses the internal business unit when one is given, else
            // the current one.
            if (intBusinessUnitID>0){
            	stmt.setLong(index++,intBusinessUnitID);
            }else{
            	stmt.setLong(index++,currentBU);	
            }
            if (sqlWhere1 != null) {
                doBindVariables(index++, stmt, sc1);
                
            }
            // The same sequence again for pnlc_view, which has identical filters.
            stmt.setLong(index++, statusPackingNote );
            stmt.setLong(index++,statusInProgress);
            if (procBusinessUnitID<0){
            	stmt.setLong(index++,currentBU);
            }else{
            	stmt.setLong(index++,procBusinessUnitID);
            }
           
            if (intBusinessUnitID>0){
            	stmt.setLong(index++,intBusinessUnitID);
            }
            stmt.setDate(index++, fromDate );
            stmt.setDate(index++, toDate);
            if (deliveryPointID>0){
            	stmt.setLong(index++,deliveryPointID);
            }
            if (intBusinessUnitID>0){
            	stmt.setLong(index++, intBusinessUnitID);
            }else{
            	stmt.setLong(index++,currentBU);	
            }
            if (sqlWhere1 != null) {
            	doBindVariables(index++, stmt, sc1);
            }
            // The first four fill the CASE sums and the next four the status IN list. The current
            // business unit then limits the counted items.
            stmt.setLong(index++, statusGeneratedID);
            stmt.setLong(index++, statusAssembledID);
            stmt.setLong(index++, statusLoadedID);
            stmt.setLong(index++, statusSterilizedID);
            stmt.setLong(index++, statusGeneratedID);
            stmt.setLong(index++, statusAssembledID);
            stmt.setLong(index++, statusLoadedID);
            stmt.setLong(index++, statusSterilizedID);
            stmt.setLong(index++,currentBU);
            
      
            if (sqlWhere != null) {
               // bindeza variabilele
               doBindVariables(index++, stmt, sc);
               // doBindVariables starts at the current index, and index++ has already counted one
               // condition, so adding noOfConditions − 1 leaves index just past the criteria.
               index += noOfConditions-1;               
            }

            rs = stmt.executeQuery();

            al = new ArrayList();

            DTOORPackStatusControlLabels dto = null;
            long needed = -1;
            while (rs.next()) {
                dto = new DTOORPackStatusControlLabels();
                // Each row is read from column 1 with its own counter, so an early continue leaves
                // nothing behind for the next row.
                int ind = 1;              
                long thisCustomerID = 0;
                dto.setProductCode(rs.getString(ind++));
                dto.setProductDescription(rs.getString(ind++));
                dto.setProductSizeCode(rs.getString(ind++));
                dto.setProductSizeDescription(rs.getString(ind++));
                dto.setProductFinishingMethodCode(rs.getString(ind++));
                dto.setFinishingMethodColor(rs.getString(ind++));
                dto.setProductFinishingMethodDescription(rs.getString(ind++));
                dto.setProductORPackSterile(rs.getInt(ind++));
                // Ordered is open line demand plus content demand. getLong gives 0 for a NULL sum,
                // which is what a left join with no open orders returns.
                dto.setOrdered(rs.getLong(ind++) + rs.getLong(ind++)); //pnl_view.sum pnlc_view.sum
                dto.setLabels(rs.getLong(ind++)); // ui_view.Labels
                dto.setAssembled(rs.getLong(ind++)); // ui_view.ASSEMBLED
                dto.setSterilized(rs.getLong(ind++)); // ui_view.STERILIZED
                dto.setMinimumActiveStockLevel(rs.getLong(ind++));
                dto.setQueuedForPrinting(rs.getLong(ind++));
                
                // needed = ordered + minimum stock − labels − assembled − sterilized − queued. For
                // example, 10 + 5 − 2 − 3 − 4 − 1 = 5 labels still to print.
                needed = dto.getOrdered() + dto.getMinimumActiveStockLevel() - dto.getLabels() - dto.getAssembled() - dto.getSterilized() - dto.getQueuedForPrinting();
                
                // showLabels 1 drops rows where nothing is ordered, printed, queued, assembled or
                // sterilized and no labels are needed.
                if(showLabels == 1 && needed <= 0 && dto.getOrdered() == 0 && dto.getQueuedForPrinting() == 0 && dto.getLabels() == 0 && dto.getAssembled() == 0 && dto.getSterilized() == 0) {
                	continue;
                }
                dto.setNeeded(needed);
                // To be assembled is ordered minus what is already assembled or sterilized. For
                // example, 10 − 3 − 4 = 3.
                dto.setToBeAssembled(dto.getOrdered() - dto.getAssembled() - dto.getSterilized());
                // in case not sterile products are ordered, consider them already sterilized
                if(sterile == 3 || (sterile == 1 && dto.getProductORPackSterile() == 0)) {
                	dto.setToBeSterilized(0);
                } else {
                	dto.setToBeSterilized(dto.getOrdered() - dto.getSterilized());
                }
                // Sterile packs are ready only once sterilized, and non-sterile packs once
                // assembled. For example, ordered 10 with 4 sterilized leaves 6 not yet ready.
                if (dto.getProductORPackSterile() == 1) {
                	dto.setNotYetReady(dto.getOrdered() - dto.getSterilized());
                } else {
                	dto.setNotYetReady(dto.getOrdered() - dto.getAssembled());
                }
                // showLabels 2 keeps rows with packs to assemble, 3 keeps sterile rows with packs
                // to sterilize, and 4 keeps rows with packs not yet ready. The skip happens before
                // the remaining columns are read.
                if(showLabels == 2 && dto.getToBeAssembled() <= 0 ||
                   showLabels == 3 && (dto.getToBeSterilized() <= 0 || dto.getProductORPackSterile() == 0) ||
                   showLabels == 4 && dto.getNotYetReady() <= 0) {
                        continue;
                }
                
                dto.setTreatmentTypeCode(rs.getString(ind++));
                dto.setTreatmentTypeDescription(rs.getString(ind++));
                dto.setExpirationCodeCode(rs.getString(ind++));
                dto.setExpirationCodeDescription(rs.getString(ind++));
                dto.setLabelLayoutCode(rs.getString(ind++));
                dto.setLabelLayoutDescription(rs.getString(ind++));
                dto.setProductGroupCode(rs.getString(ind++));
                dto.setProductGroupDescription(rs.getString(ind++));
                dto.setWashingProcessCode(rs.getString(ind++));
                dto.setWashingProcessDescription(rs.getString(ind++));
                dto.setProductID(rs.getLong(ind++));
                dto.setProductSizeDefinitionID(rs.getLong(ind++));
                dto.setProductFinishingMethodID(rs.getLong(ind++));
                // The deposit count column exists only with ORSDEPOSIT, so reading it without the
                // module would shift every later column.
                if (hasORSDeposit) {
                	dto.setProducedOrOnDeposit(rs.getInt(ind++));
                }
                // The customer and delivery point of the row exist only when the customer's product list is joined.
                if (customerID > 0) {
                	thisCustomerID = rs.getLong(ind++);
                	dto.setDeliveryPointCode(rs.getString(ind++));
                }
                // Both business unit arguments are copied onto each DTO as given, including the
                // negative values that mean a default.
                dto.setProcBUID(procBusinessUnitID);
                dto.setIntBUID(intBusinessUnitID);
                // With a customer, a row is kept only if its customer matches, and when a delivery
                // point is given its code must also equal the loaded point's code. Without a
                // customer every row that passed the filters is kept.
                if (customerID >0 && thisCustomerID == customerID && deliveryPointID < 1) {
                    al.add(dto);
                }else if (customerID >0 && thisCustomerID == customerID && deliveryPointID > 0 && dp.getCode().equals(dto.getDeliveryPointCode())) {
                    al.add(dto);
                }else if (customerID < 1){
                    al.add(dto);
                }
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally { // inchide ResultSet-ul si Statement-ul...
            DbUtils.close(rs, stmt);
        }

        return al;
    }// end getORLabelsInfo(...) ------------------------------------------------


	/**
	 * 
	 * @return the default stay_id for OR deposit product; in case it's not defined, return 0
	 */
	private long getStayDeposit() {
		// Asks AppServer for the stay id with the arguments 3 and 45 as written. On any error the
		// message is only logged, and 0 is returned and bound into the deposit count.
		try {
			return AppServer.getInstance().getStayID(3, 45, getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}


    /** Returns a collection of orpack status control customer infos. You can create the header from these info
   *
   * @param sc SelectionCriteria
   */
    public ArrayList getORCustomerInfo(SelectionCriteria sc, int sterile, int showLabels, long customerID,long deliveryPointID,
    		long procBusinessUnitID,long intBusinessUnitID, int dateType,Date fromDate,Date toDate) throws ServerArchipelException {
        // Lists open packing notes in status PN 10 or 20 that have at least one active pack-type-2
        // line. Each row carries customer, department, distribution point, chain and ranking data,
        // plus three line sums limited to pack type 2.
        final int DATE_PRODUCTION = 1;
        final int DATE_DELIVERY = 2;
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null ;
    ArrayList al = null;
      // The current business unit stands in for a negative procBusinessUnitID in the processing
      // business unit filter.
      long businessUnitID=getSession().getCurrentBusinessUnit().getID();
      long statusPackingNote=AppServer.getInstance().getStatusID("PN","10",getSession().getLocale());
      long statusInProgress=AppServer.getInstance().getStatusID("PN","20",getSession().getLocale());
       
    try {
       // qtyordered sums only positive to-be-delivered amounts, while the assembled and delivered
       // sums take every pack-type-2 line of the note. The chain comes from a left join, so
       // customers without a chain still appear.
       String sqlStatement = "select c.customernumber,\n"+
							 "       c.name,\n"+
							 "       dep.departmentnumber,\n"+
							 "       dep.description depdesc,\n"+
							 "       dip.distributionpointnumber,\n"+
							 "       dip.description conspointdesc,\n"+
							 "       pn.productiondate,\n"+
							 "       pn.deliverydate,\n"+
							 "       (select sum( pnl.tobedeliveredamount) from packingnoteline   pnl, product pr where pnl.packingnote_id=pn.packingnote_id and pnl.tobedeliveredamount > 0 and pnl.product_id=pr.product_id and pr.packtype=2) qtyordered,\n"+
							 "       (select sum( pnl.assembledquantity) from packingnoteline   pnl, product pr where pnl.packingnote_id=pn.packingnote_id and pnl.product_id=pr.product_id and pr.packtype=2) assembledquantity,\n"+
							 "       (select sum( pnl.deliveredamount) from packingnoteline   pnl, product pr where pnl.packingnote_id=pn.packingnote_id and pnl.product_id=pr.product_id and pr.packtype=2) deliveredamount,\n"+
							 "       pn.notenumber,\n"+
							 "       pn.packingnote_id,\n"+
							 "       pn.processbusinessunit_id,\n"+
							 "       procbu.code procbucode,\n"+
							 "       procbu.description procbudesc,\n"+
							 "       pn.internalprocessingbu_id,\n"+
							"       pn.plantdepartment_id,\n"+
							 "       pn.pnremark,\n"+
							 "       ch.code CHAINCODE,\n"+
							 "       ch.name chaindesc,\n"+
							 "       (select cr.ranking\n"+
							 "          from customerranking cr\n"+
							 "         where c.customerranking_id = cr.customerranking_id) custranking,\n"+
							 "       c.customer_id,\n"+ 
							 "       dep.department_id,\n"+
							 "       dip.Distributionpoint_Id\n"+
							 "  from packingnote       pn,\n"+
							 "       distributionpoint dip,\n"+
							 "       department        dep,\n"+
							 "       deliverypoint     dp,\n"+
							 "       customer          c \n"+
							 " left outer join  chain ch on c.chain_id = ch.chain_id,\n"+
							 "       businessunit      procbu\n"+
							 " where pn.distributionpoint_id = dip.distributionpoint_id\n"+
							 "   and dip.department_id = dep.department_id\n"+
							 "   and dip.deliverypoint_id = dp.deliverypoint_id\n"+
							 "   and dp.customer_id = c.customer_id\n"+
							 "   and pn.processbusinessunit_id = procbu.businessunit_id\n"+
							 "   and dep.customer_id = c.customer_id\n"+
                             "   and exists ( select 1 from packingnoteline a, product pr where a.packingnote_id=pn.packingnote_id\n"+
				             "       and a.product_id=pr.product_id and pr.ACTIVE = 'Y' and pr.packtype = 2)"+
                             "   and pn.status_id in (?, ?)";
      // Unlike getORLabelsInfo, notes with no date in the chosen field are kept as well, through
      // the IS NULL alternative.
      if (dateType==DATE_PRODUCTION){
    	   sqlStatement=new StringBuilder(sqlStatement).append("\n and  (pn.productiondate between ? AND ? OR pn.productiondate is null)").toString();
	      }
      if (dateType==DATE_DELIVERY){
    	  sqlStatement=new StringBuilder(sqlStatement).append("\n and  (pn.Deliverydate between ?  AND  ? OR pn.Deliverydate is null)").toString();
	      }
      if (deliveryPointID > 0){
    	  sqlStatement=new StringBuilder(sqlStatement).append("\n and  DP.DELIVERYPOINT_ID= ? ").toString();
	      }
      if (intBusinessUnitID>0){
    	  sqlStatement=new StringBuilder(sqlStatement).append("\n and pn.internalprocessingbu_id = ? ").toString();
      }
      // A negative procBusinessUnitID means every processing business unit that delivers to the
      // current OR business unit.
      if (procBusinessUnitID<0){
      	sqlStatement=new StringBuilder(sqlStatement).append(" and pn.processbusinessunit_id in \n"+
    	"       (select ordbu.delivertobusinessunit_id \n" +
      	"          from ordeliverbusinessunit ordbu \n" +
      	"        where ordbu.orbusinessunit_id = ?) \n").toString();
      }else{
      	sqlStatement=new StringBuilder(sqlStatement).append("and pn.processbusinessunit_id= ? \n").toString();
      }
      // Here the ordeliverbusinessunit match always requires pn.internalprocessingbu_id to equal
      // the mapping's OR business unit, even when no internal business unit filter is given.
      sqlStatement=new StringBuilder(sqlStatement).append("and (pn.PLANTDEPARTMENT_ID is null or\n" +
                                                          "                          (exists (select 1\n" +
                                                          "                                      from ordeliverbusinessunit ordbu\n" +
                                                          "                                     where pn.processbusinessunit_id =\n" +
                                                          "                                           ordbu.delivertobusinessunit_id\n" +
                                                          "                                       and pn.internalprocessingbu_id =\n" +
                                                          "                                           ordbu.orbusinessunit_id\n" +
                                                          "                                       and nvl(ordbu.orplantdepartment_id,\n" +
                                                          "                                               pn.plantdepartment_id) =\n" +
                                                          "                                           pn.plantdepartment_id)) ").toString();
      sqlStatement=new StringBuilder(sqlStatement).append(
          " or pn.plantdepartment_id in ( select pda.plantdepartment_id from plantdepartment pda, businessunit orbus where \n" +
          "     pda.plant_id = orbus.plant_id and orbus.businessunit_id = ?) ) ").toString();
      // Counted before getSQLWhere so that the index can be moved past all criteria after binding.
      int noOfConditions = sc.getNoConditions();
      String sqlWhere=getSQLWhere( sc );
      if (sqlWhere != null) sqlStatement = sqlStatement.concat(new StringBuilder(" and ").append( sqlWhere ).toString() );     
      stmt = con.prepareStatement( sqlStatement );
      // Bind order: the statuses, the date range, the delivery point if any, the internal business
      // unit if any, the processing or current business unit, the plant-department business unit,
      // then the criteria.
      int i = 1;
      stmt.setLong(i++,statusPackingNote);
      stmt.setLong(i++,statusInProgress);
      stmt.setDate(i++,fromDate);
      stmt.setDate(i++,toDate);
      if (deliveryPointID>0){
    	  stmt.setLong(i++,deliveryPointID);
      }
      if (intBusinessUnitID>0){
      	  stmt.setLong(i++,intBusinessUnitID);
      }
      if (procBusinessUnitID<0){
    	 	stmt.setLong(i++,businessUnitID);
      }else{
        	stmt.setLong(i++,procBusinessUnitID); 
      }
      if (intBusinessUnitID>0){
      	   stmt.setLong(i++,intBusinessUnitID);
	  }else{
		 // Without an internal business unit, the plant-department clause falls back to the
		 // current business unit.
		 stmt.setLong(i++,this.getSession().getCurrentBusinessUnit().getID()); 
	  }
      if (sqlWhere != null) {
             // bindeza variabilele
          doBindVariables(i++, stmt, sc);
          // Moves index past the criteria in the same way as in getORLabelsInfo. Nothing is bound
          // after it.
          i += noOfConditions-1;
      }      
      rs = stmt.executeQuery();

      al = new ArrayList();

      DTOORPackStatusControlCustomer dto = null;
      int index=1;
      
      while (rs.next()) {
          dto = new DTOORPackStatusControlCustomer();
          index=1;
          // The customer, department and distribution point numbers are read as longs, so NULL
          // becomes 0.
          dto.setCustomerNumber(rs.getLong(index++));
          dto.setCustomerName(rs.getString(index++));
          dto.setDepartmentNumber(rs.getLong(index++));
          dto.setDepartmentDescription(rs.getString(index++));
          dto.setDistributionPointNumber(rs.getLong(index++));
          dto.setConsumptionPointDescription(rs.getString(index++));
          dto.setProductionDate(rs.getDate(index++));
          dto.setDeliveryDate(rs.getDate(index++));
          dto.setQtyOrdered(rs.getLong(index++));
          dto.setAssembledQty(rs.getLong(index++));
          dto.setDeliveredAmount(rs.getLong(index++));
          dto.setNoteNumber(rs.getLong(index++));
          dto.setPackingNoteID(rs.getLong(index++));
          dto.setProcessingBusinessUnitID(rs.getLong(index++));
          dto.setProcessingBusinessUnitCode(rs.getString(index++));
          dto.setProcessingBusinessUnitDesc(rs.getString(index++));
          dto.setInternalBusinessUnitID(rs.getLong(index++));
          dto.setPlantDepartmentID(rs.getLong(index++));
          dto.setRemark(rs.getString(index++));
          dto.setChainCode(rs.getString(index++));
          dto.setChainDescription(rs.getString(index++));
          // The ranking comes from a scalar subquery and is read as text. It is NULL when the
          // customer has no ranking.
          dto.setCustomerRanking(rs.getString(index++));
          dto.setCustomerID(rs.getLong(index++));
          dto.setDepartmentID(rs.getLong(index++));
          dto.setDistributionPointID(rs.getLong(index++));
          al.add(dto);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }// end getORCustomerInfo(...) ----------------------------------------------

    /**
     * Returns the pack-type-2 lines of one packing note. Each is flagged phase-out when the
     * conversion lookup gives a positive count for its product, size, finishing method,
     * distribution point and delivery date. The list starts empty, so a note without such lines
     * returns an empty list, and so does a handled error before any row is added.
     */
    public ArrayList getORCustomerDetailsInfo( long packingNoteID ) throws ServerArchipelException{

    	Connection con = Transaction.getConnection();
        
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = new ArrayList();
        
        long languageID =  getSession().getCurrentLanguage().getID();
         
         try {
             // The last five columns exist only as arguments for the phase-out lookup.
             // pn.deliverydate appears twice so it can serve both as a display field and as a
             // lookup argument.
             String sqlStatement = "select pr.code prodcode,\n"+
									"       (select pd.description\n"+
									"          from product_desc pd\n"+
									"         where pd.product_id = pr.product_id\n"+
									"           and pd.language_id = ?) proddesc,\n"+
									"       sd.code sizecode,\n"+
									"       (select sdesc.description\n"+
									"          from sizedefinition_desc sdesc\n"+
									"         where sd.sizedefinition_id = sdesc.sizedefinition_id\n"+
									"           and sdesc.language_id = ?) sizedesc,\n"+
									"       fm.code finmethod,\n"+
									"       (select fmdesc.description\n"+
									"          from finishingmethod_desc fmdesc\n"+
									"         where fmdesc.finishingmethod_id = fm.finishingmethod_id\n"+
									"           and fmdesc.language_id = ?) fmdesc,\n"+
									"       pn.productiondate,\n"+
									"       pn.deliverydate,\n"+
									"       pnl.tobedeliveredamount qtyordered,\n"+
									"       pnl.assembledquantity,\n"+
									"       pnl.deliveredamount,\n"+
									"       pnl.remarkforpackinginstructions,\n"+
									"       pnl.origin,\n"+
									"       pnl.packingnoteline_id, \n"+
									"       fm.color, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, pn.distributionpoint_id, pn.deliverydate \n"+
									"  from packingnoteline pnl,\n"+
									"       packingnote     pn,\n"+
									"       product         pr,\n"+
									"       finishingmethod fm,\n"+
									"       sizedefinition  sd\n"+
									" where pnl.packingnote_id = pn.packingnote_id\n"+
									"   and pnl.product_id = pr.product_id\n"+
									"   and pnl.sizedefinition_id = sd.sizedefinition_id\n"+
									"   and pnl.finishingmethod_id = fm.finishingmethod_id\n"+
									"   and pr.packtype= 2\n"+
									"   and pn.packingnote_id = ?\n";
           
            stmt = con.prepareStatement( sqlStatement );            
            int i = 1;
            // The three language ids fill the product, size and finishing method description
            // subqueries, in that order.
            stmt.setLong(i++,languageID);
            stmt.setLong(i++,languageID);
            stmt.setLong(i++,languageID);
            stmt.setLong(i++,packingNoteID);
            rs = stmt.executeQuery();
            DTOORPackStatusControlCustomerDetails dto = null;
            int index=1;
            while( rs.next() ){
                dto = new DTOORPackStatusControlCustomerDetails();
                index=1;
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodDesc(rs.getString(index++));
                dto.setProductionDate(rs.getDate(index++));
                dto.setDeliveryDate(rs.getDate(index++));
                dto.setToBeDelivered(rs.getLong(index++));
                dto.setAssambledAmount(rs.getLong(index++));
                dto.setDeliveredAmount(rs.getLong(index++));
                dto.setRemarkForPackingInstructions(rs.getString(index++));
                dto.setOrigin(rs.getLong(index++));
                dto.setPackingNoteLineID(rs.getLong(index++));
                dto.setFinishingMethodColor(rs.getString(index++));
            	// Java evaluates the five getter arguments left to right, so index runs through
            	// columns 16 to 20 in order: product, size, finishing method, distribution point
            	// and delivery date.
            	if (pdProductConversionCPL.getPhaseOutConversionProduct(rs.getLong(index++), rs.getLong(index++), rs.getLong(index++), rs.getLong(index++), rs.getDate(index++)) > 0) {
            		dto.setIsPhaseOut(true);
            	}
                al.add(dto);
            }// end loop
         }
         catch(SQLException e){
            ExceptionHandlerServer.handle(e);
         }
         catch(Exception e){
           ExceptionHandlerServer.handle(e);
         }
         finally {
              DbUtils.close(rs, stmt);
         }
         
         return al;
     }// end getORCustomerDetailsInfo(...) --------------------------------------


/**
* Get the ORpack orders
*/
public ArrayList getOROrders(long productID,long sizeDefinitionID,long finishingMethodID,long procBUID,long intBUID,SelectionCriteria sc) throws ServerArchipelException {
    // Lists open packing-note lines in status PN 10 or 20 that ask for the given product, size and
    // finishing method. A line matches either directly or through a content row, and each row
    // carries customer, department and distribution point text.
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null ;
    ArrayList al = null;
    long languageID = getSession().getCurrentLanguage().getID();
    long businessUnitID=getSession().getCurrentBusinessUnit().getID();
    try {
        // The content join leaves out lines that are themselves the requested item. Such a line
        // matches by its own ids and pnlc.quantity comes back NULL, read as 0. Other lines match
        // only through a content row of the item, so the product, size and finishing method are
        // bound three times.
        String sqlStatement = "select (select bu.code\n"+
					          "          from businessunit bu\n"+
					          "         where bu.businessunit_id = pn.processbusinessunit_id),\n"+
					          "       pn.notenumber,\n"+
					          "       (select c.customernumber\n"+
					          "          from customer c\n"+
					          "         where c.customer_id =\n"+
					          "               (select d.customer_id\n"+
					          "                  from department d\n"+
					          "                 where d.department_id = dp.department_id)),\n"+
					          "       (select c.name\n"+
					          "          from customer c\n"+
					          "         where c.customer_id =\n"+
					          "               (select d.customer_id\n"+
					          "                  from department d\n"+
					          "                 where d.department_id = dp.department_id)),\n"+
					          "       (select d.departmentnumber\n"+
					          "          from department d\n"+
					          "         where d.department_id = dp.department_id),\n"+
					          "       pn.deliverydate,\n"+
					          "       pnl.tobedeliveredamount,\n"+
					          "       pnl.deliveredamount,\n"+
					          "       pnlc.quantity,\n"+
					          "       (select bu.description\n"+
					          "          from businessunit bu\n"+
					          "         where bu.businessunit_id = pn.processbusinessunit_id),\n"+
					          "       (select d.description\n"+
					          "          from department d\n"+
					          "         where d.department_id = dp.department_id),\n"+
					          "       dp.distributionpointnumber,\n"+
					          "       dp.description,\n"+
					          "       (select sd.code\n"+
					          "          from sizedefinition sd\n"+
					          "         where sd.sizedefinition_id = pnl.sizedefinition_id),\n"+
					          "       (select sdd.description\n"+
					          "          from sizedefinition_desc sdd\n"+
					          "         where sdd.sizedefinition_id = pnl.sizedefinition_id\n"+
					          "           and sdd.language_id = ?),\n"+
					          "       (select fm.code\n"+
					          "          from finishingmethod fm\n"+
					          "         where fm.finishingmethod_id = pnl.finishingmethod_id),\n"+
					          "       (select fmd.description\n"+
					          "          from finishingmethod_desc fmd\n"+
					          "         where fmd.finishingmethod_id = pnl.finishingmethod_id\n"+
					          "           and fmd.language_id = ?),\n"+
					          "       (select fm.color\n"+
					          "          from finishingmethod fm\n"+
					          "         where fm.finishingmethod_id = pnl.finishingmethod_id), \n"+
					          "        pn.distributionpoint_id, pn.deliverydate \n"+
					          "  from packingnote pn join distributionpoint dp on\n"+
					          "        dp.distributionpoint_id = pn.distributionpoint_id\n"+
					          "  join (packingnoteline pnl\n"+
					          "  left outer join packingnotelinecontent pnlc on pnlc.packingnoteline_id = pnl.packingnoteline_id\n"+
					          " and not (pnl.product_id = ? and pnl.sizedefinition_id = ? and pnl.finishingmethod_id = ?))\n"+
					          " on pnl.packingnote_id = pn.packingnote_id\n" +
					          " where ((pnl.product_id = ? and pnl.sizedefinition_id = ? and pnl.finishingmethod_id = ?)\n"+
					          "        or (pnlc.product_id = ? and pnlc.sizedefinition_id = ? and pnlc.finishingmethod_id = ?))\n"+
					          "   and pn.status_id in (?, ?)\n";
        

        // A procBUID of zero or below takes every processing business unit that delivers to the
        // current business unit.
        if (procBUID<=0){
          	sqlStatement=new StringBuilder(sqlStatement).append(" and pn.processbusinessunit_id in \n"+
        	"       (select ordbu.delivertobusinessunit_id \n" +
          	"          from ordeliverbusinessunit ordbu \n" +
          	"         where ordbu.orbusinessunit_id = ?) \n").toString();
        }else{
          	sqlStatement=new StringBuilder(sqlStatement).append("and pn.processbusinessunit_id= ? \n").toString();
        }
        if (intBUID>0){
        	sqlStatement=new StringBuilder(sqlStatement).append("\n and  pn.INTERNALPROCESSINGBU_ID = ? ").toString();
        }
        sqlStatement=new StringBuilder(sqlStatement).append("\n and (pn.PLANTDEPARTMENT_ID is null or (exists\n" +
        		"             (select 1 from  ordeliverbusinessunit ordbu\n" +
        		"            where pn.processbusinessunit_id=ordbu.delivertobusinessunit_id\n").toString();
	    if (intBUID>0){
	       	sqlStatement=new StringBuilder(sqlStatement).append("  and pn.internalprocessingbu_id=ordbu.orbusinessunit_id\n").toString();
	    }
        sqlStatement=new StringBuilder(sqlStatement).append(
		"  and nvl(ordbu.orplantdepartment_id, pn.plantdepartment_id)=pn.plantdepartment_id ))").toString();           
       sqlStatement=new StringBuilder(sqlStatement).append(
	    " or pn.plantdepartment_id in ( select pda.plantdepartment_id from plantdepartment pda, businessunit orbus where \n" +
	        "     pda.plant_id = orbus.plant_id and orbus.businessunit_id = ?) ) ").toString();
        // Only lines still short of their to-be-delivered amount are listed.
        sqlStatement=new StringBuilder(sqlStatement).append(
        "   and pnl.deliveredamount < pnl.tobedeliveredamount").toString();
        long statusPackingNote=AppServer.getInstance().getStatusID("PN","10",getSession().getLocale());
        long statusInProgress=AppServer.getInstance().getStatusID("PN","20",getSession().getLocale());
        String sqlWhere = this.getSQLWhere(sc);
        if (sqlWhere != null) sqlStatement = sqlStatement.concat(new StringBuilder( " AND ").append( sqlWhere ).toString() );

        stmt = con.prepareStatement( sqlStatement );
        		// Bind order: two description languages, the three ids for the join exclusion, the
        		// three ids for direct lines, the three ids for contents, the two statuses, then
        		// the processing business unit.
        		int index = 1;
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setLong(index++,statusPackingNote);
                stmt.setLong(index++,statusInProgress);
                if (procBUID<=0){
                	stmt.setLong(index++,businessUnitID);
                }else{
                	stmt.setLong(index++,procBUID);
                }
                // The first internal business unit bind fills the INTERNALPROCESSINGBU_ID filter.
                // The second fills the plant-department clause, which falls back to the current
                // business unit.
                if (intBUID>0){
                	stmt.setLong(index++,intBUID);
                }
                if (intBUID>0){
                	stmt.setLong(index++, intBUID);
				}else{
					stmt.setLong(index++,this.getSession().getCurrentBusinessUnit().getID());	
				}
                // index is passed unchanged, since nothing is bound after the criteria.
                if (sqlWhere != null) doBindVariables(index, stmt, sc);

                rs = stmt.executeQuery();

                al = new ArrayList();

                DTOORPackStatusControlShowOrders dto = null;
                int needed = -1;
                while (rs.next()) {
                	int idx = 1;
                    dto = new DTOORPackStatusControlShowOrders();
                    dto.setPNBU(rs.getString(idx++));
                    dto.setPNNoteNumber(rs.getLong(idx++));
                    dto.setCustomerNumber(rs.getInt(idx++));
                    dto.setCustomerName(rs.getString(idx++));
                    dto.setDepartmentNumber(rs.getInt(idx++));
                    dto.setPNDeliveryDate(rs.getDate(idx++));
                    dto.setPNLToBeDeliveredAmount(rs.getInt(idx++));
                    dto.setPNLDeliveredAmount(rs.getInt(idx++));
                    dto.setPNLCQuantity(rs.getInt(idx++));
                    // Needed is to-be-delivered minus delivered plus the content quantity. A
                    // direct line with 10 to deliver and 4 delivered gives 6. A line found through
                    // contents with quantity 2 gives 10 − 4 + 2 = 8.
                    dto.setPNNEEDED(dto.getPNLToBeDeliveredAmount()-dto.getPNLDeliveredAmount()+dto.getPNLCQuantity());
                    
                    dto.setBusinessUnitDescription(rs.getString(idx++));
                    dto.setDepartmentDescription(rs.getString(idx++));
                    dto.setPNDistributionPointNumber(rs.getInt(idx++));
                    dto.setDistributionPointDescription(rs.getString(idx++));
                    dto.setPNLSizeDefinitionCode(rs.getString(idx++));
                    dto.setSizeDefinitionDescription(rs.getString(idx++));
                    dto.setPNLFinishingMethodCode(rs.getString(idx++));
                    dto.setFinishingMethodDescription(rs.getString(idx++));
                    dto.setFinishingMethodColor(rs.getString(idx++));
                      
                    // The product, size and finishing method passed in, not those of the line, go
                    // to the phase-out lookup together with the row's distribution point and
                    // delivery date.
                    if (pdProductConversionCPL.getPhaseOutConversionProduct(productID, sizeDefinitionID, finishingMethodID, rs.getLong(idx++), rs.getDate(idx++)) > 0) {
                  	  dto.setIsPhaseOut(true);
                    }

                    al.add(dto);
                }
              } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
              } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
              } finally { // inchide ResultSet-ul si Statement-ul...
                  DbUtils.close(rs, stmt);
              }

              return al;
  }// end getOROrders   -------------------------------------------



/**
 * Returns a collection of ORPackStatusControl orders with only some properties. You can create the header from these info
 * @param packingDate - Long
 * @param BUID userbu
 * @param productID if product not specified only pnl.deliveredamount < pnl.tobedeliveredamount will be selected
 */
public ArrayList getORProcessOrders(long BUID,long productID, int sterile,Long packingDate) throws ServerArchipelException {
    // Lists open packing notes in PN status 10 or 20, optionally for one processing business unit
    // and one production date. Only notes with open lines matching a product, a sterile flag or,
    // failing both, any pack-type-2 item are kept. Each note is also checked line by line for
    // phase-out products.
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    ResultSet rs = null ;
    ArrayList list = new ArrayList();
    // Used as the processing business unit when BUID is not positive.
    long businessUnitID=getSession().getCurrentBusinessUnit().getID();

    try {
    	   long statusInProgressID=AppServer.getInstance().getStatusID("PN","20",getSession().getLocale());
       	   long statusPackingNoteID=AppServer.getInstance().getStatusID("PN","10",getSession().getLocale());

       	   // Customer, department and distribution point texts come from correlated subqueries on
       	   // pn.distributionpoint_id. Delivery point and route details come through dp and
       	   // pn.route_id. The three language placeholders cover the driving day, the delivery
       	   // scheme and the packing day descriptions.
       	   String sqlStatement = "select (select bu.code\n"+
       	   						 "          from businessunit bu\n"+
       	   						 "         where bu.businessunit_id = pn.processbusinessunit_id),\n"+
       	   						 "       pn.notenumber,\n"+
       	   						 "       pn.packingnote_id,\n"+
       	   						 "       (select c.customernumber\n"+
       	   						 "          from customer c\n"+
       	   						 "         where c.customer_id =\n"+
       	   						 "               (select d.customer_id\n"+
       	   						 "                  from department d\n"+
       	   						 "                 where d.department_id =\n"+
       	   						 "                       (select dp.department_id\n"+
       	   						 "                          from distributionpoint dp\n"+
       	   						 "                         where dp.distributionpoint_id =\n"+
       	   						 "                               pn.distributionpoint_id))),\n"+
       	   						 "(select c.name\n"+
       	   						 "          from customer c\n"+
       	   						 "         where c.customer_id =\n"+
       	   						 "               (select d.customer_id\n"+
       	   						 "                  from department d\n"+
       	   						 "                 where d.department_id =\n"+
       	   						 "                       (select dp.department_id\n"+
       	   						 "                          from distributionpoint dp\n"+
       	   						 "                         where dp.distributionpoint_id =\n"+
       	   						 "                               pn.distributionpoint_id))),\n"+
       	   						 "       (select d.departmentnumber\n"+
       	   						 "          from department d\n"+
       	   						 "         where d.department_id =\n"+
       	   						 "               (select dp.department_id\n"+
       	   						 "                  from distributionpoint dp\n"+
       	   						 "                 where dp.distributionpoint_id = pn.distributionpoint_id)),\n"+
       	   						 "       pn.deliverydate,\n"+
       	   						 "      (select bu.description\n"+
       	   						 "          from businessunit bu\n"+
       	   						 "         where bu.businessunit_id = pn.processbusinessunit_id),\n"+
       	   						 "       (select d.description\n"+
       	   						 "          from department d\n"+
       	   						 "         where d.department_id =\n"+
       	   						 "               (select dp.department_id\n"+
       	   						 "                  from distributionpoint dp\n"+
       	   						 "                 where dp.distributionpoint_id = pn.distributionpoint_id)),\n"+
       	   						 "       (select dp.distributionpointnumber\n"+
       	   						 "          from distributionpoint dp\n"+
       	   						 "         where dp.distributionpoint_id = pn.distributionpoint_id),\n"+
       	   						 "       (select dp.description\n"+
       	   						 "          from distributionpoint dp\n"+
       	   						 "         where dp.distributionpoint_id = pn.distributionpoint_id),\n"+
       	   						 "       (select dep.code from deliverypoint dep where dep.deliverypoint_id = dp.deliverypoint_id),\n"+
       	   						 "       (select dep.description from deliverypoint dep where dep.deliverypoint_id = dp.deliverypoint_id),\n"+
       	   						 "       (select routenumber from route r where r.route_id = pn.route_id),\n"+
       	   						 "       (select r.description from route r where r.route_id = pn.route_id),\n"+
       	   						 "       (select dd.description from day_desc dd, route r where dd.day_id = r.drivingday_id and r.route_id = pn.route_id and dd.language_id = ?),\n"+
       	   						 "       (select d.description from depot d, route r where d.depot_id = r.depot_id and r.route_id = pn.route_id),\n"+
       	   						 "       (select dsd.description from deliveryscheme ds ,deliveryscheme_desc dsd, route r where dsd.language_id = ? and ds.deliveryscheme_id = dsd.deliveryscheme_id and ds.deliveryscheme_id = r.deliveryscheme_id and r.route_id = pn.route_id),\n"+
       	   						 "       (select dd.description from day_desc dd, route r where dd.day_id = r.packingday_id and r.route_id = pn.route_id and dd.language_id = ?),\n"+
       	   						 "       pn.deadline, pn.productiondate, pn.packingnote_id \n"+
       	   						 "       from packingnote pn\n"+
       	   						 "       left outer join distributionpoint dp on pn.distributionpoint_id = dp.distributionpoint_id\n"+
       	   						 "       where pn.status_id in (?, ?)\n";
        
        // Matches notes where the product is open either as a line of its own or as a content of
        // an open line. The product id is bound for both branches.
        String  productSQL = new StringBuilder( "and  ( exists (select * from packingnoteline pnl \n") 
                			.append("                      where pnl.packingnote_id = pn.packingnote_id \n") 
                			.append("                      and pnl.product_id = ? \n") 
                			.append("                      and pnl.deliveredamount < pnl.tobedeliveredamount)\n")
                			.append("           OR\n") 
                			.append("           exists (select * from packingnoteline pnl,packingnotelinecontent pnlc \n") 
                			.append("                      where pnl.packingnote_id = pn.packingnote_id\n") 
                			.append("                      and pnl.packingnoteline_id = pnlc.packingnoteline_id\n") 
                			.append("                      and pnlc.product_id = ?\n")
                			.append("                      and pnl.deliveredamount < pnl.tobedeliveredamount))")
                			.toString();

        // Matches notes with an open line, or a content of an open line, whose OR pack has the
        // given sterile flag.
        String sterileSql = new StringBuilder( " and  (  exists (select * from packingnoteline pnl,productorpack por \n")
                			.append("                      where pnl.packingnote_id = pn.packingnote_id \n")
                			.append("                      and por.product_id = pnl.product_id\n")
                			.append("                      and por.sterile = ?\n")
                			.append("                      and pnl.deliveredamount < pnl.tobedeliveredamount)\n")
                			.append("           OR\n")
                			.append("           exists (select * from packingnoteline pnl,packingnotelinecontent pnlc,productorpack por \n")
                			.append("                      where pnl.packingnote_id = pn.packingnote_id\n")
                			.append("                      and pnl.packingnoteline_id = pnlc.packingnoteline_id\n")
                			.append("                      and pnlc.product_id = por.product_id\n")
                			.append("                      and por.sterile = ?\n")
                			.append("                      and pnl.deliveredamount < pnl.tobedeliveredamount))\n")
                			.toString();
        
        // Used when neither a product nor a sterile flag is given: any open line or content of
        // pack type 2 qualifies.
        String allSQL = new StringBuilder(" and  ( exists (select * from packingnoteline pnl,product p \n")
					        			.append("                      where pnl.packingnote_id = pn.packingnote_id \n")
					        			.append("                      and pnl.product_id = p.product_id \n")
					        			.append("                      and p.packtype = 2\n")
					        			.append("                      and pnl.deliveredamount < pnl.tobedeliveredamount)\n")
					        			.append("           OR\n")
					        			.append("           exists (select * from packingnoteline pnl,packingnotelinecontent pnlc,product p \n")
					        			.append("                      where pnl.packingnote_id = pn.packingnote_id\n")
					        			.append("                      and pnl.packingnoteline_id = pnlc.packingnoteline_id\n")
					        			.append("                      and pnlc.product_id = p.product_id\n")
					        			.append("                      and p.packtype = 2\n")
					        			.append("                      and pnl.deliveredamount < pnl.tobedeliveredamount))")
					        			.toString();
        
        // check if we have a particular processing business unit
         if (BUID > 0){
        	// A positive BUID filters to that processing business unit. Otherwise every business
        	// unit that delivers to the current one is taken.
        	sqlStatement = new StringBuilder(sqlStatement).append("and pn.processbusinessunit_id = ?\n").toString();
        } else { // if no BUID = -1 considered
             sqlStatement = new StringBuilder(sqlStatement).append("and pn.processbusinessunit_id in\n")
             .append("    (select ordbu.delivertobusinessunit_id\n")
             .append("      from ordeliverbusinessunit ordbu\n")
             .append("      where ordbu.orbusinessunit_id = ?)\n").toString();
         }
         
         // A null packingDate adds no date filter and no parameter.
         if (packingDate != null){
        	 sqlStatement = new StringBuilder(sqlStatement).append("and pn.productiondate = ?\n").toString();
         }
        // Exactly one demand filter is added. A product takes precedence over the sterile flag,
        // and a negative sterile means any pack-type-2 item.
        if (productID > 0) {
        	sqlStatement = new StringBuilder(sqlStatement).append(productSQL).toString();
        } else if (sterile >= 0)  {
        	sqlStatement = new StringBuilder(sqlStatement).append(sterileSql).toString();
        } else {
        	sqlStatement = new StringBuilder(sqlStatement).append(allSQL).toString();
        }

        stmt = con.prepareStatement( sqlStatement );
        int index = 1;
        // Three language ids come first because the description subqueries stand in the select
        // list, before the where clause.
        stmt.setLong( index++, getSession().getCurrentLanguage().getID());
        stmt.setLong( index++, getSession().getCurrentLanguage().getID());
        stmt.setLong( index++, getSession().getCurrentLanguage().getID());
        stmt.setLong( index++, statusInProgressID);
        stmt.setLong( index++, statusPackingNoteID);
        if (BUID > 0){
			stmt.setLong( index++, BUID);
        } else { // if no BUID = -1 considered
        	stmt.setLong( index++, businessUnitID );
        }
		if (packingDate != null){
			// packingDate is a long converted by ABSUtil.fromLongToDate and compared by equality
			// with pn.productiondate.
			stmt.setDate( index++, ABSUtil.fromLongToDate(packingDate) );
		}
        
       // The filter branches are repeated in the same order as the SQL was built, so each filter
       // gets its two values.
       if (productID > 0) { // condition for a particular product
    	   stmt.setLong( index++, productID );
		   stmt.setLong( index++, productID );
	   } else if (sterile >= 0) {
		    stmt.setInt(index++, sterile);
			stmt.setInt(index++, sterile);
	    }
        rs = stmt.executeQuery();

        list = new ArrayList();

        DTOORPackStatusControlShowOrders dto = null;
        while ( rs.next() ) {
                dto = new DTOORPackStatusControlShowOrders();
                int idx = 1;
                dto.setPNBU(rs.getString(idx++));
                dto.setPNNoteNumber(rs.getLong(idx++));
                dto.setID(rs.getLong(idx++));

                dto.setCustomerNumber(rs.getInt(idx++));
                dto.setCustomerName(rs.getString(idx++));
                dto.setDepartmentNumber(rs.getInt(idx++));
                dto.setPNDeliveryDate(rs.getDate(idx++));
                dto.setBusinessUnitDescription(rs.getString(idx++));
                dto.setDepartmentDescription(rs.getString(idx++));
                dto.setPNDistributionPointNumber(rs.getInt(idx++));
                dto.setDistributionPointDescription(rs.getString(idx++));
                dto.setDeliveryPointCode(rs.getString(idx++));
                dto.setDeliveryPointDescription(rs.getString(idx++));
                // routeNumber is boxed, and wasNull tells a note without a route apart from route
                // 0, which leaves the route number null.
                Long routeNumber = rs.getLong(idx++);
                if (rs.wasNull()) {
                	dto.setRouteNumber(null);
                }
                else {
                	dto.setRouteNumber(routeNumber);
                }
                dto.setRouteDescription(rs.getString(idx++));
                dto.setRouteDayDescription(rs.getString(idx++));
                dto.setRouteDepot(rs.getString(idx++));
                dto.setRouteDeliverySchemeDescription(rs.getString(idx++));
                dto.setRoutePackingDayDescription(rs.getString(idx++));
                dto.setPNDeadline(rs.getDate(idx++));
                dto.setPNProductionDate(rs.getDate(idx++));
                
                // hasPhaseOutLines runs one more query per returned note, plus one conversion
                // lookup per line.
                if (hasPhaseOutLines(rs.getLong(idx++))) {
                	dto.setIsPhaseOut(true);
                }
                
                list.add(dto);
        }
      } catch(Exception e){
        ExceptionHandlerServer.handle(e);
      } finally {
    	  DbUtils.close(rs, stmt);
      }

      return list;
  }// end getORProcessOrders(...) ----------------------------------------------


  /**
   * Returns true at the first line of the note for which the conversion lookup gives a positive
   * count. It returns false when none does, when the note has no lines, or after a handled error.
   */
  private boolean hasPhaseOutLines(long pnID) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    
	    PreparedStatement stmt = null;
	    ResultSet         rs   = null;
	    
	    try {
           String sqlStatement = "SELECT PNL.PRODUCT_ID,\n" + 
	                                "       PNL.SIZEDEFINITION_ID,\n" + 
	                                "       PNL.FINISHINGMETHOD_ID,\n" + 
	                                "       PN.DISTRIBUTIONPOINT_ID,\n" + 
	                                "       PN.DELIVERYDATE\n" + 
	                                "  FROM PACKINGNOTELINE PNL, PACKINGNOTE PN\n" + 
	                                " WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" + 
	                                "   AND PNL.PACKINGNOTE_ID = ?";
	           
	           stmt = con.prepareStatement( sqlStatement );            
	           int i = 1;
	           stmt.setLong(i++, pnID);

	           rs = stmt.executeQuery();
	           
	           while (rs.next()) {
				   // The lookup gets each line's product, size and finishing method with the
				   // note's distribution point and delivery date. Product type is not checked
				   // here, so every line of the note is examined.
				   if (pdProductConversionCPL.getPhaseOutConversionProduct(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getDate(5)) > 0) {
					   return true;
				   }
	           }
	        }
	        catch(Exception e){
	           ExceptionHandlerServer.handle(e);
	        }
	        finally {
	             DbUtils.close(rs, stmt);
	        }
	        
	        return false;
	}


/**
*  Method to return a minimal list of OR Products.
*/
  public ArrayList getAllORProductsMinimalInfo() throws ServerArchipelException {
      // Loads the id, code, merchandise type, sterile flag and short and long descriptions in the
      // session language for every product of pack type 2 that has an OR pack row.
      Connection con = Transaction.getConnection();

      PreparedStatement stmt = null;

      String sqlStatement = null;
      ArrayList list = null;
      ResultSet rs = null;
      long languageID = getSession().getCurrentLanguage().getID();

      try {
          // The language id is written into the description subselects as text rather than bound,
          // so this statement has no parameters.
          sqlStatement = new StringBuilder("select p.product_id,p.code,p.typeofmerchandise,por.sterile, \n")
        		.append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT",languageID+"")).append(", ")
        		.append(PersistenceDelegate.getCFsLongDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT",languageID+""))
        		.append(" from product p , productorpack por\n")
        		.append(" where por.product_id = p.product_id\n")
        		.append(" and p.packtype = ").append(2).toString();
         
           stmt = con.prepareStatement( sqlStatement ); 
           rs = stmt.executeQuery();
           list = new ArrayList(rs.getFetchSize());
           while ( rs.next() ) {
        	   int idx = 1;
	           long id = rs.getLong( idx++ );
	           ProductORPack product = new ProductORPack(id);
	           product.setCode(rs.getString(idx++));
	           product.setTypeOfMerchandise(rs.getInt(idx++));
	           product.setSterile(rs.getInt(idx++));
	           // Descriptions are added with flag 'X' under the session language. A missing
	           // translation adds a DescriptionObject holding null text.
	           product.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(idx++)));
               product.addLongDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(idx++)));
	           list.add(product);
           }         
      }
      catch(Exception e){
        ExceptionHandlerServer.handle(e);
      }
      finally {
           DbUtils.close(rs, stmt);
      }
        
      return list;
  }// end getAllORProductsMinimalInfo(...) -----------------------------------

/**
 * Maintains the current workstation's label queue in orlabelsperworkstation. deleteAll clears
 * every row of the workstation and ignores the DTO. Otherwise the row keyed by workstation,
 * product, size and finishing method is deleted when the queued quantity is 0, updated when it
 * exists, or inserted.
 */
public void saveOrUpdateORLabelsPerWorkstation( DTOORPackStatusControlLabels dto, boolean deleteAll ) throws ServerArchipelException {
	Connection con = Transaction.getConnection();

	PreparedStatement stmt = null;

	String sqlStatement = null;
	if (deleteAll){
		try {				
			sqlStatement = "delete from orlabelsperworkstation  where workstation_id = ?";
			stmt = con.prepareStatement( sqlStatement );
			// The workstation always comes from the session, never from the DTO.
			stmt.setLong(1, getSession().getWorkstation().getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	} else {			
		PreparedStatement stmt2 = null;
		ResultSet rs = null;			
		long workstationID = getSession().getWorkstation().getID();
		try {		
			/*
			 * If Qty = 0 delete the record from ORLabelsPerWorkstation
			 */
			if( dto.getQueuedForPrinting() == 0){
				// The ids are numbers appended straight into the SQL text, so each call prepares a
				// different statement.
				sqlStatement = new StringBuilder("delete from orlabelsperworkstation orlw\n")
					.append( " where orlw.workstation_id = ").append( workstationID ).append( "\n")
					.append( "   and orlw.product_id = ").append(  dto.getProductID() ).append("\n")
					.append( "   and orlw.sizedefinition_id = ").append( dto.getProductSizeDefinitionID()).append( "\n")
					.append( "   and orlw.finishingmethod_id = ").append( dto.getProductFinishingMethodID()).toString();

			stmt = con.prepareStatement( sqlStatement );
			stmt.executeUpdate();
			
			} else {
		
				// An existence check decides between update and insert. It runs inside the
				// caller's transaction, with no lock on the row.
				sqlStatement = new StringBuilder("select orlw.product_id from orlabelsperworkstation orlw\n")
					.append(" where orlw.workstation_id = ").append(workstationID).append( "\n")
					.append( "   and orlw.product_id = ").append(dto.getProductID()).append( "\n")
					.append( "   and orlw.sizedefinition_id = ").append(dto.getProductSizeDefinitionID()).append( "\n")
					.append( "   and orlw.finishingmethod_id = ").append(dto.getProductFinishingMethodID()).toString();
			
				stmt = con.prepareStatement( sqlStatement );
				 rs = stmt.executeQuery();
				if ( rs.next() ) { 
					sqlStatement = new StringBuilder("update orlabelsperworkstation orlw set orlw.quantity = ").append(dto.getQueuedForPrinting()).append( "\n")
					.append(" where orlw.workstation_id = ").append( workstationID).append("\n")
					.append("   and orlw.product_id = ").append( dto.getProductID()).append( "\n")
					.append( "   and orlw.sizedefinition_id = ").append( dto.getProductSizeDefinitionID()).append( "\n")
					.append("   and orlw.finishingmethod_id = ").append( dto.getProductFinishingMethodID()).toString();
					// A second statement variable is needed because stmt still holds the open
					// result set of the existence check.
					stmt2 = con.prepareStatement( sqlStatement );
					stmt2.executeUpdate();
				} else {
					// Seven placeholders in column order: workstation, product, size, quantity,
					// finishing method, user, timestamp. They are bound in that order below.
					sqlStatement = new StringBuilder("insert into orlabelsperworkstation(Workstation_ID, Product_ID, SizeDefinition_ID, Quantity, Finishingmethod_id, Systemuser_id, Timestamp) values(")
						.append( getParams(7) ).append( ")").toString();
					int index = 1;
					stmt2 = con.prepareStatement( sqlStatement );
					stmt2.setLong( index++, workstationID );
					stmt2.setLong( index++ ,dto.getProductID() );
					stmt2.setLong( index++ ,dto.getProductSizeDefinitionID() );
					stmt2.setLong( index++, dto.getQueuedForPrinting() );
					stmt2.setLong( index++, dto.getProductFinishingMethodID() );
					// The row records the session user and the current time as its last change.
					stmt2.setLong( index++, getSession().getSysUserProfile().getID() );
					stmt2.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ));
					stmt2.executeUpdate();
				}
			}
			} catch( Exception e ){
				ExceptionHandlerServer.handle( e );
			} finally {
				try {
				    DbUtils.close( rs, stmt );
					// stmt2 is closed separately because DbUtils.close only receives the first
					// pair.
					if (stmt2 != null) stmt2.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handle( e );
				}
			}
	}
}// end saveOrUpdateORLabelsPerWorkstation   	

  
  //----------------------------------------------------------------------------
  public double getAvailableLabelsForProductID(long productID, long sizeID, long finishMethodID) throws ServerArchipelException {
      
      // Counts the current business unit's unique items of one product, size and finishing method
      // that are generated, assembled or loaded, or sterilized, and returns the sum as a double,
      // for example 2 + 3 + 4 = 9.0. It returns 0 when the combination is not an OR pack product
      // with that size and finishing method, or after a handled error.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long businessUnitID = getSession().getCurrentBusinessUnit().getID();
      
    try {
      String sqlStatement =  "select (select count(ui.uniqueitem_id) \n"+
                                    "                  from uniqueitem ui \n"+
                                    "                 where ui.product_id = pr.product_id \n"+
                                    "                   and ui.status_id = ? \n"+
                                    "                   and ui.businessunit_id = ? \n"+
                                    "                   and ui.sizedefinition_id = ps.sizedefinition_id \n"+
                                    "                   and ui.finishingmethod_id = pfm.finishingmethod_id ) as LABELS, \n"+
                                    "               (select count(ui.uniqueitem_id) \n"+
                                    "                  from uniqueitem ui \n"+
                                    "                 where ui.product_id = pr.product_id \n"+
                                    "                   and ui.status_id in (?, ?) \n"+
                                    "                   and ui.businessunit_id = ? \n"+
                                    "                   and ui.sizedefinition_id = ps.sizedefinition_id\n"+
                                    "                   and ui.finishingmethod_id = pfm.finishingmethod_id ) as ASSEMBLED, \n"+
                                    "               (select count(ui.uniqueitem_id) \n"+
                                    "                  from uniqueitem ui \n"+
                                    "                 where ui.product_id = pr.product_id \n"+
                                    "                   and ui.status_id = ? \n"+
                                    "                   and ui.businessunit_id = ?\n"+
                                    "                   and ui.sizedefinition_id = ps.sizedefinition_id\n"+
                                    "                   and ui.finishingmethod_id = pfm.finishingmethod_id ) \n"+
                                    "          from productorpack porp, product pr,productsize ps,sizedefinition sd,productfinishingmethod pfm,finishingmethod fm \n"+   
                                    "          where porp.product_id = pr.product_id\n"+
                                    "          and ps.product_id = pr.product_id\n"+
                                    "          and pfm.product_id = pr.product_id\n"+
                                    "          and sd.sizedefinition_id = ps.sizedefinition_id\n"+
                                    "          and pfm.finishingmethod_id = fm.finishingmethod_id \n"+
                                    "          and pr.product_id = ?\n"+
                                    "          and ps.sizedefinition_id = ?\n"+
                                    "          and fm.finishingmethod_id = ? ";
        
        // Status ids for OR codes 10, 20, 25 and 30 are looked up in the session locale. 20 and 25
        // are counted together.
        long statusGeneratedID=AppServer.getInstance().getStatusID("OR","10",getSession().getLocale());
        long statusAssembledID=AppServer.getInstance().getStatusID("OR","20",getSession().getLocale());
        long statusLoadedID=AppServer.getInstance().getStatusID("OR","25",getSession().getLocale());
        long statusSterilizedID=AppServer.getInstance().getStatusID("OR","30",getSession().getLocale());    
        
        stmt = con.prepareStatement( sqlStatement );

        // Placeholders 1 to 7 belong to the three count subqueries, and 8 to 10 to the outer
        // product, size and finishing method filter.
        stmt.setLong(1, statusGeneratedID);
        stmt.setLong(2, businessUnitID);
        stmt.setLong(3, statusAssembledID);
        stmt.setLong(4, statusLoadedID);
        stmt.setLong(5, businessUnitID);
        stmt.setLong(6, statusSterilizedID);
        stmt.setLong(7, businessUnitID);
        stmt.setLong(8, productID);
        stmt.setLong(9, sizeID);
        stmt.setLong(10, finishMethodID);
        
        rs = stmt.executeQuery();
        if (rs.next()){      	
	        int labels = rs.getInt(1);
	        int assembled = rs.getInt(2);
	        int sterilized = rs.getInt(3);
	        
	        return labels + assembled + sterilized;
        }
      
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally { // inchide ResultSet-ul si Statement-ul...
           DbUtils.close(rs, stmt);
    }
    return 0d;
  }

  /**
   * where 0=0 is always true and lets getCollection add ' AND ' plus criteria without checking
   * whether a where clause is present.
   */
  private static String getSQLSelectAll()
  {
      return
              " select " +
              "PRODUCT_ID, STERILE, TREATMENTTYPE_ID, EXPIRATIONCODE_ID, MINACTIVESTOCKLEVEL, ASSEMBLYLABELLAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP" +
              
              " from PRODUCTORPACK where 0=0";
  } // end getSQLSelectAll()


  /**
   * Column order is what loadInfo reads: STERILE in column 2 through TIMESTAMP in column 8.
   */
  private static String getSQLSelectOneRecord()
  {
      return
              "select " +
              "PRODUCT_ID, STERILE, TREATMENTTYPE_ID, EXPIRATIONCODE_ID, MINACTIVESTOCKLEVEL, ASSEMBLYLABELLAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP" +
              
              " from PRODUCTORPACK" +
              " where PRODUCT_ID = ?";
  } // end getSQLSelectOneRecord()


  /**
   * getParams(8) supplies one placeholder per column. createOrStore binds them in this order, with
   * PRODUCT_ID first.
   */
  private static String getSQLInsert()
  {
      return
              "insert into PRODUCTORPACK (" +
              "PRODUCT_ID, STERILE, TREATMENTTYPE_ID, EXPIRATIONCODE_ID, MINACTIVESTOCKLEVEL, ASSEMBLYLABELLAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP" +
              
              " ) values ( " +
              getParams( 8 ) + " " +
              ")";
  } // end getSQLInsert()


  /**
   * Seven SET values followed by the PRODUCT_ID key. createOrStore binds the key last when
   * storing.
   */
  private static String getSQLUpdate()
  {
      return
              "update PRODUCTORPACK set " +
              "STERILE = ?, " +
              "TREATMENTTYPE_ID = ?, " +
              "EXPIRATIONCODE_ID = ?, " +
              "MINACTIVESTOCKLEVEL = ?, " +
              "ASSEMBLYLABELLAYOUT_ID = ?, " +
              "SYSTEMUSER_ID = ?, " +
              "TIMESTAMP = ? " +
              
              " where PRODUCT_ID = ? ";
  } // end getSQLUpdate()


  /**
   * Deletes by PRODUCT_ID only, so the single parameter is the product id.
   */
  private static String getSQLDelete()
  {
      return
              "delete from PRODUCTORPACK where PRODUCT_ID = ? ";
  } // end getSQLDelete()


  /**
   * Reads the audit columns under FOR UPDATE, so the row stays locked for the rest of the
   * transaction.
   */
  private static String getLockAndGetUpdateInfo()
  {
      return
              "select " +
              "SYSTEMUSER_ID, TIMESTAMP" +
              
              " from PRODUCTORPACK where PRODUCT_ID = ? for update ";
  } // end getLockAndGetUpdateInfo()

    /** Gets the number of all labels created for a product.
     *
    */
    public int getLabelsPerORPack(long productID) throws ServerArchipelException{
        
        // Returns 0 when the product has no OR pack items outside status '60', 2 when at least one
        // of them is in status '10', and 1 otherwise. The value -1 remains only after a handled
        // error.
        Connection con = null;
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int result = -1;
        
        try{
            /*0  = no labels from query
            1  =  in progress
            2  = finished
            */
            con = Transaction.getConnection();
            // statusul OR
            long statusCancelledID = AppServer.getInstance().getStatusID("OR","60",this.getSession().getLocale());
            // Code '60' excludes items from the first count, and code '10' is what the second
            // count looks for.
            long statusGeneratedID = AppServer.getInstance().getStatusID("OR","10",this.getSession().getLocale());
            sqlStatement = "SELECT COUNT(*) FROM UNIQUEORPACK UOP, UNIQUEITEM UI  WHERE UOP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID  AND UI.STATUS_ID <> ?  AND UI.PRODUCT_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, statusCancelledID);
            stmt.setLong(2, productID);
            
            rs = stmt.executeQuery();
            // COUNT(*) always returns exactly one row, so next is not checked.
            rs.next();
            if(rs.getInt(1) > 0){
               // The first result set and statement are closed before the variables are reused.
               // finally then closes only the second pair.
               rs.close();
               stmt.close();
              sqlStatement = "SELECT COUNT(*) FROM UNIQUEORPACK UOP, UNIQUEITEM UI  WHERE UOP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID  AND UI.STATUS_ID = ?  AND UI.PRODUCT_ID = ? ";
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, statusGeneratedID);
              stmt.setLong(2, productID);
              rs = stmt.executeQuery();
              rs.next();
              if(rs.getInt(1) > 0){
                 result = 2; // finished
              }else{
                 result = 1; // in progress
              }
            }else{
              result = 0; // no labels
            }
            
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }// end getLabelsPerORPack(...) ----------------------------------------------------------------------

    /**
     * Starts from today, or from the PRODUCTION_DATE or DELIVERY_DATE criterion, with the delivery
     * date winning when both are set. It searches forward one day at a time for the first date on
     * which getDataForAssemblePacks returns rows. It returns that date, or today when none is
     * found.
     */
    public Date getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException {
    	Date checkDate = new Date(System.currentTimeMillis());
		SelectionCriteria.ConditionObject co = sc.getConditionForField("PRODUCTION_DATE");
		if (co!=null) {
			checkDate = (Date)co.value;
		}
		co = sc.getConditionForField("DELIVERY_DATE");
		if (co!=null) {
			checkDate = (Date)co.value;
		}

		// The first query runs with the criteria unchanged, so the starting date is checked before
		// any day is added.
		ArrayList<DTOAssemblePacks> al = getDataForAssemblePacks(sc);
		
		int count=0;
		// The loop runs while the result is null, or while it is empty and checkDate is still
		// before today plus seven days, since && binds tighter than ||. With compareSQLDates
		// negative while checkDate is earlier, and no data at all starting from today, it tries
		// days +1 to +7 and stops after seven passes.
		while (al==null || al.size()==0 && ABSUtil.compareSQLDates(checkDate, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()),7))<0){
			checkDate = ABSUtil.getDatePlusDays(checkDate, 1);
			co = sc.getConditionForField("PRODUCTION_DATE");
			if (co!=null) {
				sc.removeCondition(co);
				// The date condition is replaced rather than edited, using operator 1 and type 9
				// as written. Only conditions already present are replaced, so the caller's sc
				// ends up holding the last date tried.
				sc.addCondition("PRODUCTION_DATE",1,(Object)checkDate,9);
			}
			co = sc.getConditionForField("DELIVERY_DATE");
			if (co!=null) {
				sc.removeCondition(co);
				sc.addCondition("DELIVERY_DATE",1,(Object)checkDate,9);
			}
			al = getDataForAssemblePacks(sc);
			count++;
		}
		// The pass count is logged only for the SMG database code.
		if (isCustomerSMG()) {
			ExceptionHandler.addToLog("Executed WHILE loop from getFirstDateWithAssemblePacksData in PDProductORPack "+count+" times.");
		}
		
		// When nothing turns up within the window the date found is discarded and today is
		// returned. This relies on al being non-null once the loop has ended.
		if (al.size() == 0) {
			checkDate = new Date(System.currentTimeMillis());
		}
		
    	return checkDate;
    }

    /**
     * Reads V_ASSEMBLEPACKS rows visible to the current OR business unit through
     * ordeliverbusinessunit. GROUP_TYPE picks the shape: 1 lists distinct customers with work
     * left, and 2 lists the departments, distribution points and notes of one customer with summed
     * to-do quantity. Any other value, 3 by default, lists single lines, either for one
     * packing-note line or for one customer and distribution point.
     */
    public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;

          ArrayList<DTOAssemblePacks> ret = null;

          long languageId = getSession().getCurrentLanguage().getID();
          long currentBusinessUnitId = getSession().getCurrentBusinessUnit().getID();

          try {
        	// With INTERNALCALC, the view row's internal processing business unit must also equal
        	// the OR business unit.
        	boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
            int groupType = 3;
          	SelectionCriteria.ConditionObject co = sc.getConditionForField("GROUP_TYPE");
          	if (co!=null) groupType = (Integer)co.value;
          	
          	long plantDepartmentId = -1;
          	co = sc.getConditionForField("PLANT_DEPARTMENT_ID");
          	// Values are taken straight from the named conditions, and the criteria are never
          	// turned into SQL here. Only GROUP_TYPE, PLANT_DEPARTMENT_ID, the two dates,
          	// CUSTOMER_ID, DISTRIBUTION_POINT_ID and PACKINGNOTE_LINE_ID have any effect.
          	if (co!=null) plantDepartmentId = ((Long)co.value).intValue();
          	
          	Date productionDate = null;
          	co = sc.getConditionForField("PRODUCTION_DATE");
          	if (co!=null) productionDate = (Date)co.value;
          	Date deliveryDate = null;
          	co = sc.getConditionForField("DELIVERY_DATE");
          	if (co!=null) deliveryDate = (Date)co.value;
          	
          	long customerId = -1;
          	co = sc.getConditionForField("CUSTOMER_ID");
          	if (co!=null) customerId = ((Long)co.value).intValue();

          	long distributionPointId = -1;
          	co = sc.getConditionForField("DISTRIBUTION_POINT_ID");
          	if (co!=null) distributionPointId = ((Long)co.value).intValue();

          	long packingNoteLineId = -1;
          	co = sc.getConditionForField("PACKINGNOTE_LINE_ID");
          	if (co!=null) packingNoteLineId = ((Long)co.value).intValue();

          	
          String sqlStatement = "";
          switch (groupType) {
          	case 1: { // grouped by customer
              sqlStatement = new StringBuilder("SELECT DISTINCT v.customer_id, v.customernumber, v.customerName, v.ranking, v.chainCode, v.chainName \n")
                .append("FROM V_ASSEMBLEPACKS v, ordeliverbusinessunit ordelbu \n")
                .append( "WHERE v.plantdepartment_id = COALESCE(ordelbu.orplantdepartment_id, v.plantdepartment_id) \n")
                .append( "      AND v.processbusinessunit_id = ordelbu.delivertobusinessunit_id \n")
                .append( hasInternalCalc? "      AND v.internalprocessingbu_id = ordelbu.orbusinessunit_id \n":"")
                .append( "      AND ordelbu.orbusinessunit_id = ? \n")
                .append( productionDate!=null? "      AND v.productiondate <= TRUNC(?) \n" : "      AND v.deliverydate <= TRUNC(?) \n")
                .append( "      AND v.toDoQuantity > 0 \n")
                .append( "ORDER BY v.ranking NULLS LAST ").toString();
          		break;
          	}
          	case 2: { // grouped by distribution point
                // Group 2 needs CUSTOMER_ID, because its query filters on one customer. Without
                // it, -1 is bound and no row matches.
                sqlStatement = new StringBuilder("SELECT v.department_id, v.departmentnumber, v.departmentDescription \n")
          		.append("       , v.distributionpoint_id, v.distributionpointnumber, v.distributionPointDescription \n")
          		.append("       , v.packingnote_id, v.notenumber , SUM(v.toDoQuantity)\n")
                	.append("FROM V_ASSEMBLEPACKS v, ordeliverbusinessunit ordelbu \n")
                .append( "WHERE v.plantdepartment_id = COALESCE(ordelbu.orplantdepartment_id, v.plantdepartment_id) \n")
                .append( "      AND v.processbusinessunit_id = ordelbu.delivertobusinessunit_id \n")
                .append( hasInternalCalc? "      AND v.internalprocessingbu_id = ordelbu.orbusinessunit_id \n":"")
                .append( "      AND ordelbu.orbusinessunit_id = ? \n")
                .append( productionDate!=null? "      AND v.productiondate <= TRUNC(?) \n" : "      AND v.deliverydate <= TRUNC(?) \n")
          		.append("      AND v.customer_id = ?\n")
          		.append("GROUP BY v.department_id, v.departmentnumber, v.departmentDescription \n")
          		.append("         , v.distributionpoint_id, v.distributionpointnumber, v.distributionPointDescription \n")
          		.append("         , v.packingnote_id, v.notenumber \n")
          		.append("ORDER BY v.departmentnumber ASC, v.distributionpointnumber ASC, v.notenumber ASC ").toString();
          		break;
          	}
          	default: {
                // When a packing-note line id is given, the date, customer and distribution point
                // filters are dropped and only that line is selected.
                sqlStatement = new StringBuilder("SELECT v.packingnoteline_id, v.packingnote_id, v.notenumber, v.sequencenumber, v.product_id, v.productCode \n")
          		.append("       , (SELECT pd.description FROM product_desc pd WHERE pd.product_id = v.product_id AND pd.language_id = ?) \n")
                .append("       , (SELECT pd.longdescription FROM product_desc pd WHERE pd.product_id = v.product_id AND pd.language_id = ?) \n")
          		.append("       , v.department_id, v.distributionpoint_id, v.deliverypoint_id \n")
          		.append("       , v.sizedefinition_id, v.sizeCode \n")
                .append("       , (SELECT sd.description FROM sizedefinition_desc sd WHERE sd.sizedefinition_id = v.sizedefinition_id AND sd.language_id = ?) \n")
                .append("       , v.finishingmethod_id, v.finMethodCode \n")
          		.append("       , (SELECT fd.description FROM Finishingmethod_Desc fd WHERE fd.finishingmethod_id = v.finishingmethod_id AND fd.language_id = ?) \n")
                .append("       , v.finMethColor, v.tobedeliveredamount, v.assembledquantity, v.toDoQuantity, v.deliverydate \n")
	          	.append("FROM V_ASSEMBLEPACKS v, ordeliverbusinessunit ordelbu \n")
                	.append( "WHERE v.plantdepartment_id = COALESCE(ordelbu.orplantdepartment_id, v.plantdepartment_id) \n")
                .append( "      AND v.processbusinessunit_id = ordelbu.delivertobusinessunit_id \n")
                .append( hasInternalCalc? "      AND v.internalprocessingbu_id = ordelbu.orbusinessunit_id \n":"")
                .append( "      AND ordelbu.orbusinessunit_id = ? \n")
                .append( packingNoteLineId>0?
                	  "      AND v.packingnoteline_id = ? \n" :
                	 (productionDate!=null? "      AND v.productiondate <= TRUNC(?) \n" : "      AND v.deliverydate <= TRUNC(?) \n")+
                	  "      AND v.customer_id = ? \n"+
                	  "      AND v.distributionpoint_id = ? \n")
          		.append("ORDER BY v.productCode ASC, v.sizeCode ASC, v.finMethodCode ASC ").toString();          		
          		break;
          	}
          }
            stmt = con.prepareStatement( sqlStatement );
              int idx = 1;
            // Binding repeats the branches of the SQL build: the current business unit first for
            // groups 1 and 2, and four language ids first for the default shape.
            switch (groupType) {
            case 1:
                stmt.setLong(idx++, currentBusinessUnitId);
                // The production date is used when present, otherwise the delivery date. When
                // neither is given a null date is bound, TRUNC of NULL compares as unknown, and no
                // row matches.
                if(productionDate!=null)
                	stmt.setDate(idx++, productionDate);
                else
                	stmt.setDate(idx++, deliveryDate);
                break;
            case 2:
                stmt.setLong(idx++, currentBusinessUnitId);
                if(productionDate!=null)
                	stmt.setDate(idx++, productionDate);
                else
                	stmt.setDate(idx++, deliveryDate);
                stmt.setLong(idx++, customerId);
                break;
            default: // no group
            	stmt.setLong(idx++, languageId);
            	stmt.setLong(idx++, languageId);
            	stmt.setLong(idx++, languageId);
            	stmt.setLong(idx++, languageId);
            	stmt.setLong(idx++, currentBusinessUnitId);
          		
            	if (packingNoteLineId>0)
            		stmt.setLong(idx++, packingNoteLineId);
            	else {
                	if(productionDate!=null)
                		stmt.setDate(idx++, productionDate);
                	else
                		stmt.setDate(idx++, deliveryDate);
                	stmt.setLong(idx++, customerId);
           			stmt.setLong(idx++, distributionPointId);
            	}
                break;
            }


            // Measures only the query execution. Over 1000 ms is logged, and only for the SMG
            // database code.
            long before = System.currentTimeMillis(); 
		  	rs = stmt.executeQuery();
            long after = System.currentTimeMillis();
            if (isCustomerSMG() && (after-before)>1000l) {
            	ExceptionHandler.addToLog("Big time difference in getDataForAssemblePacks - PDProductORPack detected: TIME is "+(after-before)+" ms");
            }
            ret = new ArrayList<DTOAssemblePacks>();
            DTOAssemblePacks dto = null;
              
              while (rs.next()) {
          		idx = 1;
          		switch (groupType) {
				case 1:
					dto = new DTOAssemblePacks();
					dto.setCustomer(new DTONumber(rs.getLong(idx++)));
					dto.getCustomer().setNumber(rs.getLong(idx++));
					dto.getCustomer().setName(rs.getString(idx++));
					dto.setCustomerRanking(rs.getString(idx++));
					// The chain carries id 0 because only its code and name are selected.
					dto.setChain(new DTOCode(0, rs.getString(idx++), rs.getString(idx++)));
					break;
				case 2:
					dto = new DTOAssemblePacks();
					dto.setDepartment(new DTONumber(rs.getLong(idx++)));
					dto.getDepartment().setNumber(rs.getLong(idx++));
					dto.getDepartment().setName(rs.getString(idx++));
					dto.setDistributionPoint(new DTONumber(rs.getLong(idx++)));
					dto.getDistributionPoint().setNumber(rs.getLong(idx++));
					dto.getDistributionPoint().setName(rs.getString(idx++));
					dto.setPackingNote(new DTONumber(rs.getLong(idx++)));
					dto.getPackingNote().setNumber(rs.getLong(idx++));
					dto.setToDoQuantity(rs.getInt(idx++));
					break;
				default:
					dto = new DTOAssemblePacks(rs.getLong(idx++));
					dto.setPackingNote(new DTONumber(rs.getLong(idx++)));
					dto.getPackingNote().setNumber(rs.getLong(idx++));
					// The sequence number is read with getByte, so values must fit in -128 to 127.
					dto.setPackingNoteSequenceNumber(rs.getByte(idx++));
					// The product gets its id, code and short and long description from four
					// consecutive columns. Left-to-right argument evaluation keeps idx in step.
					dto.setProduct(new DTOCodeDescription(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++), rs.getString(idx++)));
					dto.setDepartment(new DTONumber(rs.getLong(idx++)));
					dto.setDistributionPoint(new DTONumber(rs.getLong(idx++)));
					dto.setDeliveryPoint(new DTONumber(rs.getLong(idx++)));
					dto.setSizeDefinition(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
					dto.setFinishingMethod(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
					dto.setFinMethodColor(rs.getString(idx++));
					dto.setToBeDeliveredQuantity(rs.getInt(idx++));
					dto.setAssembledQuantity(rs.getInt(idx++));
					dto.setToDoQuantity(rs.getInt(idx++));
					dto.setDeliveryDate(rs.getDate(idx++));
					break;
				} 
            	ret.add(dto);
          }
        } catch(Exception e) {
              ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }// end getDataForAssemblePacks(...) ---------------------------------------

public TreatmentType getTreatmentTypeFromProductORPack( long productID ) throws ServerArchipelException {
            // Returns the fully loaded treatment type of the product's OR pack. It returns null
            // when the column is NULL, and also after a handled error.
            Connection con = Transaction.getConnection();
            
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                String sqlStatement = "select porp.treatmenttype_id \n"+
                                      "from product p, productorpack porp \n"+
                                      "where p.product_id = porp.product_id \n"+
                                      "and p.product_id = ?";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong(1, productID);
                long treatmentTypeID = -1;
                
                rs = stmt.executeQuery();
                if( rs.next() ) { // only the first row...
                    treatmentTypeID = rs.getLong(1);
                }
                if (rs.wasNull())
                    return null;

                TreatmentType tt = new TreatmentType(treatmentTypeID);
                // genericLoad runs a further query to fill the treatment type beyond its id.
                this.genericLoad(tt); // load it

                return tt;
            } catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return null;
    }


    public long getAssemblyLabelLayoutIDFromProductORPack( long productID ) throws ServerArchipelException {
               // Returns the assembly label layout id. It returns -1 when the product has no OR
               // pack row, when the column is NULL, or after a handled error.
               Connection con = Transaction.getConnection();
               
            PreparedStatement stmt = null;
               ResultSet rs = null;

           try {
               String sqlStatement = "select porp.assemblylabellayout_id\n"+
                                     "from product p, productorpack porp\n"+
                                     "where p.product_id = porp.product_id\n"+
                                     "and p.product_id = ?";

               stmt = con.prepareStatement( sqlStatement );
               stmt.setLong(1, productID);
               long labelLayoutID = -1;
               
               rs = stmt.executeQuery();
               if( !rs.next() ) {
                   return -1;
                  }
               
               labelLayoutID = rs.getLong(1);

               if (rs.wasNull())
                    return -1;

               return labelLayoutID;

               }
           catch(Exception e){
                       ExceptionHandlerServer.handle(e);
               }
           finally {
                DbUtils.close(rs, stmt);
               }

           return -1;
    }


    public boolean existsORPackForUniqueItem( long uniqueItemID ) throws ServerArchipelException {
                // True only when the item has POOLITEM 1 and appears in
                // uniqueorpackuniquecontents. Any error gives false after handling.
                Connection con = Transaction.getConnection();
            
                PreparedStatement stmt = null;
                ResultSet rs = null;

        try {
                String sqlStatement = "SELECT 1\n" +
                    "  FROM UNIQUEITEM UI, UNIQUEORPACKUNIQUECONTENTS UPUC\n" +
                    " WHERE UI.POOLITEM = 1\n" +
                    "   AND UPUC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
                    "   AND UI.UNIQUEITEM_ID = ?\n";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong(1, uniqueItemID);
                
                rs = stmt.executeQuery();
                if( !rs.next() ) {
                    return false;
                }
        }
        catch(Exception e){
                    ExceptionHandlerServer.handle(e);
                    return false;
        }
        finally {
                 DbUtils.close(rs,stmt);
        }
        return true;
  }


    /**
     * -1 means no OR pack, no expiration code, or a handled error, since the inner join on
     * EXPIRATIONCODE drops packs without one. A NULL DAYSSTERILE is read as 0.
     */
    public int getDaySterileForProduct( long productID ) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                String sqlStatement = "SELECT EC.DAYSSTERILE\n"+
                                       "  FROM PRODUCT P, PRODUCTORPACK POP, EXPIRATIONCODE EC\n"+
                                       " WHERE P.PRODUCT_ID = POP.PRODUCT_ID\n"+
                                       "   AND POP.EXPIRATIONCODE_ID = EC.EXPIRATIONCODE_ID\n"+
                                       "   AND P.Product_Id = ?";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong(1, productID);
                
                rs = stmt.executeQuery();
                if( !rs.next() ) {
                    return -1;
                }

                return rs.getInt(1);
            }
            catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
            finally {
                DbUtils.close( rs, stmt );
            }
            return -1;
        }

   
    /**
     * Fills the passed Product and ProductORPack from one row. When the product has no OR pack row
     * neither object is changed. SQL errors are not handled here and reach the caller.
     */
    public void loadProductAndProductORPackForPrintLabels( long productID, Product p, ProductORPack porp) throws SQLException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt      = null;
        ResultSet         rs        = null;
        String            sqlString = null;
        
        try {
            sqlString = "select p.code,\n"+
                        "         p.supplier_id,\n"+ 
                        "         porp.sterile,\n"+
                        "         porp.treatmenttype_id,\n"+
                        "         porp.assemblylabellayout_id,\n"+
                        "         e.expirationcode_id,\n"+
                        "         e.dayssterile,\n"+
                        "         e.daysstock\n"+
                        "          from product p, productorpack porp left outer join expirationcode e on porp.expirationcode_id = e.expirationcode_id\n"+
                        "         where p.product_id = porp.product_id\n"+
                        "           and p.product_id = ?";
            
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                p.setCode(rs.getString(1));
                // The supplier is set as an id-only reference.
                p.setSupplier(new Supplier(rs.getLong(2)));
                porp.setSterile(rs.getInt(3));
                long id = 0;
                id = rs.getLong(4);
                if (!rs.wasNull())
                    porp.setTreatmentType(new TreatmentType(id));
                else
                    porp.setTreatmentType(null);
                // The label layout is set without a NULL check, so a missing layout gives a
                // LabelLayout with id 0.
                porp.setAssemlyLabelLayout(new LabelLayout(rs.getLong(5)));
                id = rs.getLong(6);
                ExpirationCode ec = null;
                // The expiration code is a new object without an id, holding only days sterile and
                // days in stock. A NULL expirationcode_id leaves the pack's expiration code null.
                if (!rs.wasNull()) {
                    ec = new ExpirationCode();
                    ec.setDaysSterile(rs.getInt(7));
                    ec.setDaysStock(rs.getInt(8));
                }
                porp.setExpirationCode(ec);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }// end loadProductAndProductORPackForPrintLabels(...) -----------------------------------------------------------------
        
    /**
     * Reads every queued label row of the given workstation with the product description and the
     * size and finishing method codes and descriptions. The three description subselects each take
     * the current language, so parameters 1 to 3 are the language and 4 is the workstation.
     */
    public List<DTOLabelsExecutor> getDTOLabelsExecutorsForPrintLabels(long workstation) throws SQLException {
        
        Connection         con        = Transaction.getConnection();
        PreparedStatement  stmt       = null;
        ResultSet          rs         = null;
        String             sqlString  = null;
        DTOLabelsExecutor  le         = null;
        List<DTOLabelsExecutor>  list = new ArrayList<DTOLabelsExecutor>();
        
        int ind = 1;
        try {
        	sqlString = new StringBuilder("select orlw.deliverypoint_id, orlw.product_id,")
	        .append(PersistenceDelegate.getCFsDescriptionSubSelect("orlw.PRODUCT_ID", "PRODUCT")).append(", orlw.sizedefinition_id, s.code, ")
	        .append(PersistenceDelegate.getCFsDescriptionSubSelect("orlw.sizedefinition_id", "SIZEDEFINITION")).append(", orlw.quantity,")
	        .append(" orlw.finishingmethod_id, fm.code, ").append(PersistenceDelegate.getCFsDescriptionSubSelect("orlw.finishingmethod_id", "FINISHINGMETHOD"))
	        .append(" from ORLabelsPerWorkstation orlw, sizedefinition s, finishingmethod fm where workstation_id = ? and orlw.sizedefinition_id = s.sizedefinition_id and orlw.finishingmethod_id = fm.finishingmethod_id").toString();

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, workstation);
            rs = stmt.executeQuery();
            while (rs.next()) {
            	ind = 1;
            	long    deliveryPointID = rs.getLong(ind++);
            	long    productID       = rs.getLong(ind++);
                String  productDescription       = rs.getString(ind++ );
                long    sizeDefinition  = rs.getLong(ind++);
                String  sizeCode                 = rs.getString(ind++);
                String  sizeDesc                 = rs.getString(ind++);
                // wasNull refers to the description just read, so a missing size description
                // becomes an empty string. The product description is not defaulted.
                if (rs.wasNull())
                    sizeDesc = "";
                int     quantity                  = rs.getInt(ind++);
                long    fmID                     = rs.getLong(ind++);
                String  fmCode                   = rs.getString(ind++);
                String  fmDesc                   = rs.getString(ind++);
                // The same default for a missing finishing method description.
                if (rs.wasNull())
                    fmDesc = "";
                le = new DTOLabelsExecutor();
                le.setDeliveryPointID(deliveryPointID);
                le.setProductID(productID);
                le.setProductDescription(productDescription);
                le.setSizeDefinition(sizeDefinition);
                le.setSizeCode(sizeCode);
                le.setSizeDesc(sizeDesc);
                le.setQuantity(quantity);
                le.setFmID(fmID);
                le.setFmCode(fmCode);
                le.setFmDesc(fmDesc);
                
                list.add(le);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }// end getDTOLabelsExecutorsForPrintLabels(...) --------------------------------------------------------------------------------------

	/**
	 * True when the database code equals the SMG customer code, ignoring case. Any failure is
	 * logged and counts as false. It only controls extra logging in this class.
	 */
	private boolean isCustomerSMG() {
		boolean isCustomerSMG = false;
		try {
			isCustomerSMG = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase(CustomerCode.SMG.getCode());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return isCustomerSMG;
	}

	/**
	 * Returns the pack's sterile flag. It returns 0 when the product has no OR pack row or after a
	 * handled error, so a missing product reads the same as a non-sterile one.
	 */
	@Override
	public int getSterile(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {
	        String sqlStatement = "select P.STERILE "+
	        					  "  from PRODUCTORPACK P "+
	        					  " where P.PRODUCT_ID = ?";

	        stmt = con.prepareStatement( sqlStatement );
	        stmt.setLong(1, productID);
	        
	        rs = stmt.executeQuery();
	        if( !rs.next() ) {
	            return 0;
	        }

	        return rs.getInt(1);
	    }
	    catch(Exception e){
	        ExceptionHandlerServer.handle(e);
	    }
	    finally {
	        DbUtils.close( rs, stmt );
	    }
	    return 0;
	}

}// end PDProductORPack ===========================================================================
