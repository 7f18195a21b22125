package obvatia.dal.pwb;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/*
 * Persistence delegate for client delivery notes: reads a note's fields from a result set,
 * loads its details and info, and writes its values into a prepared statement for create and store.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

	/**
	 * Maps one result-set row onto the note, starting at firstIndex and returning the index just
	 * past the last column read, so callers can keep reading later columns from the same row. The
	 * column order here must match the SELECT exactly, since every read is positional.
	 */
	public static int setFieldsFromRS( int firstIndex, ClientDeliveryNote clientdeliverynote, ResultSet rs, boolean justForLoadInfo ) throws SQLException {
		int index = firstIndex;

		clientdeliverynote.setID( rs.getLong( index ) );
		index++;
		clientdeliverynote.setProcessBU( new BusinessUnit( rs.getLong( index ) ) );
		index++;

		// Invoice BU is nullable: getLong returns 0 for SQL NULL, so wasNull is the only way to
		// tell an absent reference from an ID of 0.
		long id = rs.getLong(index);
		if (rs.wasNull()) {
			clientdeliverynote.setInvoiceBU(null);
		} else {
			clientdeliverynote.setInvoiceBU(new BusinessUnit(id));
		}

		index++;
		clientdeliverynote.setNoteNumber( rs.getLong( index ) );
		index++;
		clientdeliverynote.setBatch( new Batch( rs.getLong( index ) ) );
		index++;
		clientdeliverynote.setSequenceNumber( rs.getInt( index ) );
		index++;
		clientdeliverynote.setCustomer( new Customer( rs.getLong( index ) ) );
		index++;
		clientdeliverynote.setClient( new Client( rs.getLong( index ) ) );
		index++;
		clientdeliverynote.setName( rs.getString( index ) );
		index++;
		clientdeliverynote.setStreet( rs.getString( index ) );
		index++;
		clientdeliverynote.setZipCodeNotNull( rs.getString( index ) );
		index++;
		clientdeliverynote.setCity( rs.getString( index ) );
		index++;
		clientdeliverynote.setState( rs.getString( index ) );
		index++;
		clientdeliverynote.setRoomNumber( rs.getString( index ) );
		index++;
		id = rs.getLong( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setRoute( null );
		} else {
			clientdeliverynote.setRoute( new Route( id ) );
		}

		index++;
		int i = rs.getInt( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setStopNumber( null );
		} else {
			clientdeliverynote.setStopNumber( Integer.valueOf( i ) );
		}

		index++;
		clientdeliverynote.setOrigin( rs.getInt( index ) );
		index++;
		id = rs.getLong( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setWeighingCategory( null );
		} else {
			clientdeliverynote.setWeighingCategory( new WeighingCategory( id ) );
		}

		index++;
		clientdeliverynote.setTareWeight( rs.getDouble( index ) );
		index++;
		clientdeliverynote.setGrossWeight( rs.getDouble( index ) );
		index++;
		clientdeliverynote.setWeightDecimals( rs.getInt( index ) );
		index++;
		clientdeliverynote.setWeightSequenceNumber( rs.getString( index ) );
		index++;
		clientdeliverynote.setWeighingTimestamp( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setStartInscan( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setStartOutscan( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setDeliveryDate( rs.getDate( index ) );
		index++;
		clientdeliverynote.setCreationDate( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setCreationUserID( rs.getLong( index ) );
		index++;
		clientdeliverynote.setClosingDate( rs.getTimestamp( index ) );
		index++;
		id = rs.getLong( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setClosingUserID( null );
		} else {
			clientdeliverynote.setClosingUserID( Long.valueOf( id ) );
		}

		index++;
		clientdeliverynote.setBoxNumber( rs.getInt( index ) );
		index++;
		clientdeliverynote.setSystemUserID( rs.getLong( index ) );
		index++;
		clientdeliverynote.setTimestamp( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setRemark( rs.getString( index ) );
		index++;

		long id2 = rs.getLong( index );

		if ( !rs.wasNull() ) {
			clientdeliverynote.setInvoiceLine( new InvoiceLineProduct( id2 ) );
		} else {
			clientdeliverynote.setInvoiceLine( null );
		}

		index++;
		clientdeliverynote.setInvoiceWeight( rs.getDouble( index ) );
		index++;
		clientdeliverynote.setWeightPrice( rs.getDouble( index ) );
		index++;

		// Unlike the other nullable references, a NULL here leaves the existing additional-to note
		// untouched rather than clearing it.
		long additionalNoteID = rs.getLong( index );
		if ( !rs.wasNull() ) {
			clientdeliverynote.setAdditionalToNote( new ClientDeliveryNote( additionalNoteID ) );
		}
		index++;

		long correctionDelNoteID = rs.getLong( index ); 
		if ( !rs.wasNull() ) {
			clientdeliverynote.setCorrectionClientDelNote( new ClientDeliveryNote( correctionDelNoteID ) );
		}
		index++;

		clientdeliverynote.setStatus( rs.getInt( index ) );
		index++;
		clientdeliverynote.setEmptied( rs.getInt( index ) );
		index++;
		int presortNumber = rs.getInt( index );
		if ( rs.wasNull() ) {
			clientdeliverynote.setPresortNumber( null );
		} else {
			clientdeliverynote.setPresortNumber( Integer.valueOf( presortNumber ) );
		}
		index++;
		long internalProcessingBUID = rs.getLong( index ); 
		if ( rs.wasNull() ) {
			clientdeliverynote.setInternalProcessingBU( null );
		} else {
			clientdeliverynote.setInternalProcessingBU( new BusinessUnit( internalProcessingBUID ) );
		}
		index++;

		long packingNoteID = rs.getLong( index ); 
		if ( rs.wasNull() ) {
			clientdeliverynote.setPackingNote( null );
		} else {
			clientdeliverynote.setPackingNote( new PackingNote( packingNoteID ) );
		}
		index++;

		long movedFromClientID = rs.getLong( index ); 
		if ( rs.wasNull() ) {
			clientdeliverynote.setMovedFromClient( null );
		} else {
			clientdeliverynote.setMovedFromClient( new ClientLink( movedFromClientID ) );
		}
		index++;
		clientdeliverynote.setMovedDate( rs.getDate( index ) );
		index++;

		// Stop and route control are only set when non-null; a NULL leaves whatever the object
		// already held.
		id = rs.getLong(index);
		if (!rs.wasNull()) {
			clientdeliverynote.setStop(new Stop(id));
		}
		index++;

		id = rs.getLong(index);
		if (!rs.wasNull()) {
			clientdeliverynote.setRouteControl(new RouteControl(id));
		}
		index++;

		clientdeliverynote.setOriginalDeliveryDate( rs.getDate( index ) );
		index++;
		
		// The extra joined columns are only read in the full load. With justForLoadInfo true the
		// method stops here, so the loadInfo query must select exactly the base columns.
		if ( !justForLoadInfo ) {

			// Two columns are always consumed here, even when there is no moved-from client, so
			// every later column stays at its fixed position.
			if ( clientdeliverynote.getMovedFromClient() != null ) {
				clientdeliverynote.getMovedFromClient().setClientNumber( rs.getLong( index ) );
				index++;
				clientdeliverynote.getMovedFromClient().setClientName( rs.getString( index ) );
				index++;
			} else {
				index++;
				index++;
			}

			clientdeliverynote.getBatch().setBusinessUnit( new BusinessUnit( rs.getLong( index ) ) );
			index++;
			clientdeliverynote.getBatch().setYear( rs.getInt( index ) );
			index++;
			clientdeliverynote.getBatch().setWeek( rs.getInt( index ) );
			index++;
			clientdeliverynote.getBatch().setBatchNumber( rs.getLong( index ) );
			index++;
			clientdeliverynote.getBatch().setBatchCode( rs.getString( index ) );
			index++;
			clientdeliverynote.getBatch().setOrigin( rs.getInt( index ) );
			index++;

			clientdeliverynote.getCustomer().setNumber( rs.getLong( index ) );
			index++;
			clientdeliverynote.getCustomer().setName( rs.getString( index ) );
			index++;

			clientdeliverynote.getClient().setClientNumber( rs.getLong( index ) );
			index++;
			clientdeliverynote.getClient().setName( rs.getString( index ) );
			index++;
			clientdeliverynote.getClient().setClientType( rs.getInt( index ) );
			index++;

			// The batch customer takes three columns (ID, number, name). When the ID is NULL the
			// other two are skipped so the index still advances by three.
			long customer_id = rs.getLong( index ); 
			if ( rs.wasNull() ) {
				clientdeliverynote.getBatch().setCustomer( null );
				index++;
				index++;
				index++;
			} else {
				clientdeliverynote.getBatch().setCustomer( new Customer( customer_id ) );
				index++;
				clientdeliverynote.getBatch().getCustomer().setNumber( rs.getLong( index ) );
				index++;
				clientdeliverynote.getBatch().getCustomer().setName( rs.getString( index ) );
				index++;
			}

			clientdeliverynote.getBatch().setBatchColor( new BatchColor(rs.getLong( index )) );
			index++;

			clientdeliverynote.getCustomer().setCurrency( new Currency( rs.getLong( index ) ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setCode( rs.getString( index ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setDescription( rs.getString( index ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setDecimals( rs.getInt( index ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setInvoiceAmountDecimals( rs.getInt( index ) );
			index++;
			// Taxable is true only for "Y" in any case. NULL or any other value gives false.
			clientdeliverynote.getCustomer().setTaxable( "Y".equalsIgnoreCase( rs.getString( index ) ) );
			index++;
			clientdeliverynote.getClient().setSearchName( rs.getString( index ) );
			index++;

			clientdeliverynote.getProcessBU().setCode( rs.getString( index ) );
			index++;
			clientdeliverynote.getProcessBU().setDescription( rs.getString( index ) );
			index++;
			// Code and description are skipped as a pair when there is no internal processing BU,
			// keeping the index in step with the SELECT.
			if ( clientdeliverynote.getInternalProcessingBU() != null ) {
				clientdeliverynote.getInternalProcessingBU().setCode( rs.getString( index ) );
				index++;
				clientdeliverynote.getInternalProcessingBU().setDescription( rs.getString( index ) );
				index++;
			} else {
				index++;
				index++;
			}

			// The packing note number and status each take one column and are skipped when the
			// note has no packing note.
			if ( clientdeliverynote.getPackingNote() != null ) {
				clientdeliverynote.getPackingNote().setNoteNumber( rs.getLong( index ) );
				index++;
			} else {
				index++;
			}

			if ( clientdeliverynote.getPackingNote() != null ) {
				clientdeliverynote.getPackingNote().setStatus( new Status( rs.getLong( index ) ) );
				index++;
			} else {
				index++;
			}

			// The index is advanced before wasNull is checked, so the next read is the correction
			// note's number. The index is then advanced again whether or not the ID was NULL,
			// keeping the two-column layout. This overwrites the correction note set from the base
			// columns earlier.
			long correctionClientDelNoteID = rs.getLong( index ); 
			index++;
			if ( rs.wasNull() ) {
				clientdeliverynote.setCorrectionClientDelNote( null );
			} else {
				ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote( correctionClientDelNoteID );
				correctionClientDelNote.setNoteNumber( rs.getLong( index ) );
				clientdeliverynote.setCorrectionClientDelNote( correctionClientDelNote );
			}
			index++;
		}

		return index;
	}

	@Override
	public void loadInfo( PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
		ClientDeliveryNote clientdeliverynote = po;
		ResultSet rs = null;

		try {
			stmt.setLong( 1, clientdeliverynote.getID() );

			rs = stmt.executeQuery();

			if ( rs.next() ) {
				setFieldsFromRS( 1, clientdeliverynote, rs, true );
			} else {
				throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}

		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails( ClientDeliveryNote po ) throws ServerArchipelException {
		ClientDeliveryNote clientdeliverynote = po;

		genericLoadInfo( clientdeliverynote.getCustomer() );
		clientdeliverynote.setClient( pdClient.getClientByID( clientdeliverynote.getClient().getID() ) );

		if ( clientdeliverynote.getMovedFromClient() != null ) {
			pdClient.loadInfoLink( clientdeliverynote.getMovedFromClient() );
		}

		if ( clientdeliverynote.getRoute() != null ) {
			genericLoadInfo( clientdeliverynote.getRoute() );
		}

		loadAdditionalInfo( clientdeliverynote, true );

		clientdeliverynote.setNumberOfLabels( getNumberOfLabels( clientdeliverynote.getID() ) );
		clientdeliverynote.setInvoiceNumbers( getInvoiceNumber( clientdeliverynote.getID() ) );

		if ( clientdeliverynote.getInternalProcessingBU() != null ) {
			genericLoadInfo( clientdeliverynote.getInternalProcessingBU() );
		}

		if ( clientdeliverynote.getPackingNote() != null ) {
			genericLoadInfo( clientdeliverynote.getPackingNote() );
		}
	}

	@Override
	public long getNoteNumber( String buCode ) throws ServerArchipelException {
		return super.getSequenceNextVal( "SEQ_CLIENTDELNOTE_" + buCode );
	}

	/**
	 * True only when the note has a non-zero box number, the PWBSORT module is active, and at
	 * least one workstation in the current plant has a paternoster for this session's workstation.
	 */
	private boolean paterNosterCheckOk( ClientDeliveryNote cdn ) throws ServerArchipelException {
		if ( cdn.getBoxNumber() == 0 ) {
			return false;
		}
		if (!AppServer.getInstance().hasModule( "PWBSORT" ) ) {
			return false;
		}

		if (pdWorkstation.getNoOfWorkstationsWithPaterNoster( getSession().getCurrentBusinessUnit().getPlant().getID(), getSession().getWorkstation().getID() ) > 0 ) {
			return true;
		}

		return false;
	}

	/**
	 * Shared binder for insert and update. Parameters are bound positionally in the same column
	 * order for both; only the leading ID on create and the trailing ID on update differ, so the
	 * SQL for create and store must list columns identically. Returns the new ID on create and 0
	 * on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) po;

		if (createOperation) {
			try {
				// Any failure getting the next ID is rethrown as an SQLException with a localized
				// message; the original cause is not kept.
				id = getTableNextID( Transaction.getConnection(), "CLIENTDELIVERYNOTE" );
			} catch (Exception ex) {
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID") );
			}
			// The ID is written onto the object before binding, so the caller sees it even if the
			// insert later fails.
			clientdeliverynote.setID( id );

			stmt.setLong( index++, clientdeliverynote.getID() );
		}

		stmt.setLong( index++, clientdeliverynote.getProcessBU().getID() );

		// Each nullable reference binds an explicit typed NULL instead of dereferencing a null
		// object.
		if( clientdeliverynote.getInvoiceBU() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong( index++, clientdeliverynote.getInvoiceBU().getID() );

		stmt.setLong( index++, clientdeliverynote.getNoteNumber() );
		stmt.setLong( index++, clientdeliverynote.getBatch().getID() );
		stmt.setInt( index++, clientdeliverynote.getSequenceNumber() );
		stmt.setLong( index++, clientdeliverynote.getCustomer().getID() );
		stmt.setLong( index++, clientdeliverynote.getClient().getID() );
		stmt.setString( index++, clientdeliverynote.getName() );
		stmt.setString( index++, clientdeliverynote.getStreet() );

		if ( clientdeliverynote.getZipCode() != null ) {
			stmt.setString( index++, clientdeliverynote.getZipCode() );
		} else {
			stmt.setNull( index++, Types.VARCHAR );
		}

		stmt.setString( index++, clientdeliverynote.getCity() );
		stmt.setString( index++, clientdeliverynote.getState() );
		stmt.setString( index++, clientdeliverynote.getRoomNumber() );

		if ( clientdeliverynote.getRoute() == null ) {
			stmt.setNull( index++, Types.NUMERIC );
		} else {
			stmt.setLong( index++, clientdeliverynote.getRoute().getID() );
		}
		if ( clientdeliverynote.getStopNumber() == null ) {
			stmt.setNull( index++, Types.INTEGER );
		} else {
			stmt.setInt( index++, clientdeliverynote.getStopNumber().intValue() );
		}

		stmt.setInt( index++, clientdeliverynote.getOrigin() );

		if ( clientdeliverynote.getWeighingCategory() == null ) {
			stmt.setNull( index++, Types.NUMERIC );
		} else {
			stmt.setLong( index++, clientdeliverynote.getWeighingCategory().getID() );
		}

		stmt.setDouble( index++, clientdeliverynote.getTareWeight() );
		stmt.setDouble( index++, clientdeliverynote.getGrossWeight() );
		stmt.setInt( index++, clientdeliverynote.getWeightDecimals() );
		stmt.setString( index++, clientdeliverynote.getWeightSequenceNumber() );

		if ( clientdeliverynote.getWeighingTimestamp() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getWeighingTimestamp() );
		}

		if ( clientdeliverynote.getStartInscan() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getStartInscan() );
		}

		if ( clientdeliverynote.getStartOutscan() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getStartOutscan() );
		}

		stmt.setDate( index++, clientdeliverynote.getDeliveryDate() );
		stmt.setTimestamp( index++, clientdeliverynote.getCreationDate() );
		stmt.setLong( index++, clientdeliverynote.getCreationUserID() );

		if ( clientdeliverynote.getClosingDate() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getClosingDate() );
		}

		if ( clientdeliverynote.getClosingUserID() == null ) {
			stmt.setNull( index++, Types.NUMERIC );
		} else {
			stmt.setLong( index++, clientdeliverynote.getClosingUserID().longValue() );
		}

		stmt.setInt( index++, clientdeliverynote.getBoxNumber() );
		// The last-changed user and timestamp come from the call and the current clock, not from
		// the object, so they are refreshed on every create and store.
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
		stmt.setString( index++, clientdeliverynote.getRemark() );

		if ( clientdeliverynote.getInvoiceLine() != null ) {
			stmt.setLong( index++, clientdeliverynote.getInvoiceLine().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		stmt.setDouble( index++, clientdeliverynote.getInvoiceWeight() );
		stmt.setDouble( index++, clientdeliverynote.getWeightPrice() );

		if ( clientdeliverynote.getAdditionalToNote() != null ) {
			stmt.setLong( index++, clientdeliverynote.getAdditionalToNote().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		if ( clientdeliverynote.getCorrectionClientDelNote() != null ) {
			stmt.setLong( index++, clientdeliverynote.getCorrectionClientDelNote().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		stmt.setInt( index++, clientdeliverynote.getStatus() );
		stmt.setInt( index++, clientdeliverynote.getEmptied() );

		if ( clientdeliverynote.getPresortNumber() != null ) {
			stmt.setInt( index++, clientdeliverynote.getPresortNumber().intValue() );
		} else {
			stmt.setNull( index++, Types.INTEGER );
		}

		if ( clientdeliverynote.getInternalProcessingBU() != null ) {
			stmt.setLong( index++, clientdeliverynote.getInternalProcessingBU().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		if ( clientdeliverynote.getPackingNote() != null ) {
			stmt.setLong( index++, clientdeliverynote.getPackingNote().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		if ( clientdeliverynote.getMovedFromClient() != null ) {
			stmt.setLong( index++, clientdeliverynote.getMovedFromClient().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		stmt.setDate( index++, clientdeliverynote.getMovedDate() );

		// A stop whose ID is 0 or negative is stored as NULL, the same as no stop.
		if( clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() > 0 ) {
			stmt.setLong(index++, clientdeliverynote.getStop().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if( clientdeliverynote.getRouteControl() != null ) {
			stmt.setLong(index++, clientdeliverynote.getRouteControl().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		// When no original delivery date is set, the current delivery date is stored in its place,
		// so the column is filled whenever the delivery date is.
		stmt.setDate( index++, clientdeliverynote.getOriginalDeliveryDate() != null ? clientdeliverynote.getOriginalDeliveryDate() : clientdeliverynote.getDeliveryDate() );

		if (!createOperation) {
			// For an update the note ID is the final parameter, used by the WHERE clause.
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();		

		if ( !createOperation ) {
			// An update that touches no rows means the note no longer exists; this is reported as
			// NO_DATA_FOUND. Inserts are not checked.
			if ( rows == 0 ) {
				throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}
		}

		return id;
	}

	@Override
	public long create( PreparedStatement stmt, ClientDeliveryNote po, long sysUserID ) throws Exception {
		return createOrStore( stmt, po, sysUserID, true );
	}

	@Override
	public void store( PreparedStatement stmt, ClientDeliveryNote po, long sysUserID ) throws Exception {
		createOrStore( stmt, po, sysUserID, false );
	}

	private IPDClient pdClient;

	private IPDWorkstation pdWorkstation;
}
