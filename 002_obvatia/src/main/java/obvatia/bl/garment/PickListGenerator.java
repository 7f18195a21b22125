/*
 * Builds pick lists from the rows returned for a set of work orders, then records the picking done
 * against them. processWOForPickList opens a timestamped log file. It lets createSeparatePickLists
 * turn the rows into pick lists, lines and line origins, opening a new pick list whenever the
 * stockroom changes between consecutive rows, and then lets linkQuantitiesToLocation spread each
 * line's quantity over its allowed stockroom locations. The confirmation methods add picked
 * quantities to lines and locations, lower stock quantities and reservations, and book stock
 * transactions that are linked back to the pick list line; for route-controlled pick lists they
 * also move stock to the truck location and into active-stock transactions. The log writer is
 * shared state: it is opened once, written by most helpers, and closed in the finally block of
 * processWOForPickList.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDPickListLineAS;
import obvatia.dal.garment.IPDPickListLineLocation;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPickListPickingSequence;
import obvatia.dal.garment.IPDPickListStockTransaction;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dto.DTONumber2;
import obvatia.dto.product.DTOConfirmPicking;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for every lookup, so the log writer and the
 * session captured at construction belong to the single caller that obtained the bean.
 */
@Service
@Scope("prototype")
public class PickListGenerator implements MethodObject {

    private transient ABSResourceBundle res;
    /**
     * The session is captured when the instance is created. Every module check, system setting,
     * locale, plant and user read below comes from the session that was active at that moment.
     */
    private Session session = AppServer.getCurrentSession();

    /**
     * stockRoomService creates or updates stock transactions and truck stock quantities. The pd*
     * collaborators load, store and query the pick list, stock, work order, packing note and truck
     * records that every method below works on.
     */
    private StockRoomService stockRoomService;
    private IPDStockRoom pdStockRoom;
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDPickList pdPickList;
    private IPDPickListLine pdPickListLine;
    private IPDPickListLineAS pdPickListLineAS;
    private IPDPickListLineOrigin pdPickListLineOrigin;
    private IPDPickListLineLocation pdPickListLineLocation;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDStockQuantity pdStockQuantity;
    private IPDStockTransaction pdStockTransaction;
    private IPDWorkOrder pdWorkOrder;
    private IPDPickListPickingSequence pdPickListPickingSequence;
    private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDTruck pdTruck;
    private IPDPickListStockTransaction pdPickListStockTransaction;

    /**
     * The log goes into this subfolder of the configured log folder, or into a folder of this name
     * relative to the working directory when no log folder is configured.
     */
    public static final String LOG_DIRECTORY = "processes";
    private static final String PROCESSING_FILE_NAME = "Pick_List";
    private static final String SPACE = " ";
    private static final String COMMA = ", ";
    private static final String SLASH = " / ";
    /**
     * addToLog appends this CRLF pair after every message, so log lines end the same way on any
     * host platform.
     */
    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";

    /**
     * Sets the width of the dashed separator rules and the limit used to wrap work order numbers
     * in the log header.
     */
    private static final int LINE_LENGTH = 120;
    /**
     * sdf stamps the run time in the log header. sdf2 builds the file name suffix from a compact
     * date, an underscore, then the hours, a literal h and the minutes.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss");
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat( "yyyyMMdd'_'HH'h'mm");
    /**
     * Stays null until createOrGetLogFile runs. addToLog writes to it with no null check, so the
     * log must be opened before createSeparatePickLists or linkQuantitiesToLocation write their
     * first entry.
     */
    private FileWriter logProcessing = null;

    protected Logger logger = Logger.getLogger( getClass());

    /**
     * Loads the PickList_Res bundle for the session language combined with the JVM default
     * country. Any failure is passed to ExceptionHandlerServer.handle instead of being recovered
     * here.
     */
    public PickListGenerator() throws ServerArchipelException {
        try {
            String languageCode = session.getCurrentLanguage().getCode();
            Locale defaultLocale = Locale.getDefault();
            String country = defaultLocale.getCountry();
            languageCode = languageCode.toLowerCase();

            // For example, a session language code of "NL" on a JVM whose default country is BE
            // gives the locale nl_BE.
            res = ABSResourceBundle.getBundle("PickList_Res", new Locale( languageCode, country));
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e);
        }
    }

    /**
     * Opens the log only once per instance: if a writer already exists, it is reused. Otherwise a
     * FileEncodingWriter is opened over a new timestamped file, and an IOException is rethrown as
     * a ServerArchipelException that keeps only the message.
     */
    private void createOrGetLogFile() throws ServerArchipelException {
        try {
            if( logProcessing != null){
                return;
            }
            logProcessing = new FileEncodingWriter(createLogFile( PROCESSING_FILE_NAME));
        }
        catch( IOException e){
            throw new ServerArchipelException( e.getMessage());
        }
    }

    /**
     * The order is fixed: open the log, create the pick lists, then link the created lines to
     * locations. Any exception goes to the central handler, and the finally block closes the log.
     * The field is not cleared after closing, so a later run on the same instance would get the
     * closed writer back from createOrGetLogFile.
     */
    public void processWOForPickList( ArrayList workOrders) throws ServerArchipelException {
        try {
            createOrGetLogFile();
            // The returned list holds each created line once. Merged lines are swapped for their
            // reloaded, updated copy, so the linking step sees every line's final summed quantity.
            ArrayList pllList = createSeparatePickLists( workOrders);
            linkQuantitiesToLocation( pllList);
        }
        catch( Exception e){
            ExceptionHandlerServer.handle( e);
        }
        finally {
            closeLog( logProcessing);
        }
    }

    /**
     * Works in two passes over the same rows. The first pass computes, per row, whether stock is
     * enough and by how much it falls short, and ANDs the flags per work order line. The second
     * pass settles each row's final flag, may trim its quantity for partial picking, then creates
     * or extends pick lists, lines and origins, and collects an error message for each rejected
     * row that has a positive shortfall. Grouping depends on the order of the rows: only
     * consecutive rows are compared.
     */
    public ArrayList createSeparatePickLists( ArrayList workOrders) throws ServerArchipelException {
        // The trackers start at -1 so that the first row never matches them. It therefore always
        // opens a pick list and a new line, as long as real IDs differ from -1.
        long prevStockRoomId = -1;
        long prevSrpgId = -1;
        long prevStockType = -1;
        ArrayList pllList = new ArrayList(); // list to store created PLLs
        try {
            addToLog( logProcessing, res.getString( "Create_unique_pick_list"));
            addToLog( logProcessing, NEWLINE);
            addToLog( logProcessing, res.getString( "date_time") + TAB + sdf.format( Calendar.getInstance().getTime()));
            addToLog( logProcessing, res.getString( "user") + TAB + TAB + session.getSysUserProfile().getFullName());
            addToLog( logProcessing, NEWLINE);
            
            // Each row carries the work order, work order line, stockroom, stock reservation per
            // grade, stock type, quantity and the available sums. The order of this list decides
            // both the stockroom grouping and the line merging below.
            ArrayList woList = pdPickList.getCollectionFromVCreatePickList( workOrders);

            addWorkOrdersToLog( logProcessing, woList);

            addToLog( logProcessing, NEWLINE);
            addToLog( logProcessing, res.getString( "created_pick_lists_for"));
            addToLog( logProcessing, NEWLINE);

            PickList pl = new PickList( -1);
            Iterator it = woList.iterator();
            boolean isFirst = true;
            boolean isCreated = false;
            int lineNumber = 0;
            String allErrorMessages = "";
            // Maps a work order line ID (boxed as a Long) to whether every row of that line has
            // enough stock.
            HashMap wolEnoughQty = new HashMap();
            
            while( it.hasNext()){
                int alreadyAllocatedQty = 0;
                VCreatePickList vcpl = (VCreatePickList) it.next();
                // With the advanced picking module, the quantity already allocated for the same
                // reservation per grade and stock type is subtracted from the available sum.
                // Without it, nothing is subtracted.
                if (hasModuleAdvancedPicking())	{
					alreadyAllocatedQty = pdPickList.getAlreadyAllocatedQty(vcpl.getStockReservationPerGrade().getID(), vcpl.getStockType());
				}
                
                // The enough-qty value is the shortfall: the requested quantity minus the
                // available quantity. For example, quantity 10, non-unique sum 8 and 1 already
                // allocated give an available quantity of 7, so the row is not enough and the
                // value is 3. A zero or negative value means surplus. Unknown stock types are
                // marked not enough, and their value is left as it was.
                switch( vcpl.getStockType()){
                    case 1:
                        vcpl.setEnoughQty( vcpl.getQuantity() <= vcpl.getSumQuantityNonUnique() - alreadyAllocatedQty);
                        vcpl.setEnoughQtyValue(vcpl.getQuantity() - (vcpl.getSumQuantityNonUnique() - alreadyAllocatedQty));
                        break;
                    case 2:
                        vcpl.setEnoughQty( vcpl.getQuantity() <= vcpl.getSumQuantityUnique() - alreadyAllocatedQty);
                        vcpl.setEnoughQtyValue(vcpl.getQuantity() - (vcpl.getSumQuantityUnique() - alreadyAllocatedQty));
                        break;
                    case 3:
                        vcpl.setEnoughQty( vcpl.getQuantity() <= vcpl.getSumQuantityUniqueWithModifications() 
                        - alreadyAllocatedQty);
                        vcpl.setEnoughQtyValue(vcpl.getQuantity() - (vcpl.getSumQuantityUniqueWithModifications() - alreadyAllocatedQty));
                        break;
                    default:
                       vcpl.setEnoughQty( false);
                        break;
                }
                
                // ANDs the flags together, so one short row marks its whole work order line as
                // short.
                long key = vcpl.getWorkOrderLine().getID();
                if (wolEnoughQty.containsKey(key)){
                    boolean enough = (Boolean)wolEnoughQty.get(key);
                    wolEnoughQty.put(key, enough && vcpl.getEnoughQty());
                }else{
                    wolEnoughQty.put(key, vcpl.getEnoughQty());
                }
            }
            
            // Second pass: the per-line result from the first pass is now complete for every row.
            it = woList.iterator();
            while( it.hasNext()){
                VCreatePickList vcpl = (VCreatePickList) it.next();
                boolean enough = vcpl.getEnoughQty();
                if (wolEnoughQty.containsKey(vcpl.getWorkOrderLine().getID())){
                    // Because && binds tighter than ||, this reads as (line enough and row enough)
                    // or (advanced picking and phased delivery allowed). A work order that allows
                    // phased delivery under the advanced module therefore counts as enough even
                    // when the row is short.
                    enough = (Boolean)wolEnoughQty.get(vcpl.getWorkOrderLine().getID()) && vcpl.getEnoughQty() || hasModuleAdvancedPicking() && vcpl.getWorkOrder().isAllowPhasedDelivery();
                }
                boolean notAllWOcanBePartiallyDelivered = false;
                // Reached only for a short row that the phased-delivery rule made acceptable. If
                // partial picking is allowed, the quantity drops by the shortfall: 10 with
                // shortfall 3 becomes 7 and counts as enough. A shortfall of 10 on 10 would leave
                // 0, so that row stays short. When partial picking is refused, the row stays short
                // and its error message gets the extra note.
                if (!vcpl.getEnoughQty() && enough){
                    if (pdWorkOrder.canPartiallyPickWO(vcpl)){
                        if (vcpl.getQuantity()-vcpl.getEnoughQtyValue() > 0){
                            vcpl.setQuantity(vcpl.getQuantity()-vcpl.getEnoughQtyValue());
                            vcpl.setEnoughQty(true);
                        }
                    }else{
                        notAllWOcanBePartiallyDelivered = true;
                    }
                }else{
                    // Otherwise the row takes the combined result, so a row with enough stock is
                    // still dropped when another row of the same work order line is short.
                    vcpl.setEnoughQty(enough);
                }
                
                if( vcpl.getEnoughQty()){
                    // A pick list is opened whenever the stockroom differs from the one last
                    // opened. Only consecutive rows are compared, so a stockroom that appears
                    // again after a different one gets a second pick list. Line numbering restarts
                    // at 1 for each new pick list.
                    if( prevStockRoomId != vcpl.getStockRoom().getID()){
                        pl = createPickList( vcpl);
                        addToLog( logProcessing, res.getString( "stockroom") + TAB + vcpl.getStockRoom().getCode() +
                                SPACE + vcpl.getStockRoom().getName());
                        addToLog( logProcessing, res.getString( "pick_list") + TAB + pl.getPicklistNumber());
                        addToLog( logProcessing, fillWithChars( "-", LINE_LENGTH));

                        addToLog( logProcessing, res.getString( "product") + TAB + TAB + res.getString( "size") +
                                TAB + res.getString( "grade") + TAB + res.getString( "cust") + TAB +
                                res.getString( "customer") + TAB + TAB + res.getString( "result") + TAB);
                        addToLog( logProcessing, TAB + TAB + TAB + TAB + res.getString( "owned") + TAB +
                                res.getString( "number") + TAB + res.getString( "name"));
                        addToLog( logProcessing, fillWithChars( "-", LINE_LENGTH));
                        isFirst = false;
                        prevStockRoomId = vcpl.getStockRoom().getID();
                        lineNumber = 1;
                    }

                    PickListLine pll = new PickListLine( -1);
                    // A row merges into the previous line only when its reservation per grade and
                    // stock type both equal those of the row before. The existing line is found by
                    // pick list, reservation and stock type, its quantity is raised by the row
                    // quantity, and it is stored again.
                    if( vcpl.getStockReservationPerGrade().getID() == prevSrpgId && vcpl.getStockType() == prevStockType){
                        long pickListLineId = 1;
                        // The placeholder value 1 is always replaced by this lookup of the line ID
                        // in the PICKLISTLINE table.
                        pickListLineId = HelperService.getIDByCode( "PICKLISTLINE", "PICKLISTLINE_ID", "PICKLIST_ID", Long.valueOf( pl.getID()),
                                "STOCKRESERVATIONPERGRADE_ID", Long.valueOf( vcpl.getStockReservationPerGrade().getID()),
                                "STOCKTYPE", Integer.valueOf( vcpl.getStockType()));
                        pll = new PickListLine( pickListLineId);
                        pdPickListLine.load( pll);
                        pll.setQtyToPick( pll.getQtyToPick() + vcpl.getQuantity());
                        pdPickListLine.store( pll);
                        // Replaces any earlier copy of this line in the result with the reloaded
                        // object, so linking uses the summed quantity rather than the quantity at
                        // creation.
                        updatePLLDataArray( pllList, pll);
                        isCreated = false;
                    } else{
                        // lineNumber is post-incremented, so the first line of each pick list gets
                        // 1 and the next one gets 2.
                        pll = createPickListLine( pl.getID(), vcpl.getStockReservationPerGrade().getID(),
                                vcpl.getStockType(), vcpl.getQuantity(), lineNumber++);
                        prevSrpgId = vcpl.getStockReservationPerGrade().getID();
                        prevStockType = vcpl.getStockType();
                        isCreated = true;
                    }
                    
                    // Every accepted row gets its own origin record, for both merged and new
                    // lines. The origin holds the row's quantity, possibly trimmed, and its work
                    // order line, which keeps per-order quantities visible under a merged line.
                    createPickListLineOrigin( pll.getID(), vcpl);
                    if( isCreated){
                        pllList.add( pll);
                    }
                    // Rows without a customer log empty customer number and name columns instead
                    // of failing on a null customer.
                    addToLogPickListLine( logProcessing, vcpl.getProduct().getCode(), 
                            vcpl.getSizeDefinition().getCode(), vcpl.getQualityGrade().getCode(), 
                            vcpl.isCustomerOwned(), 
                            vcpl.getCustomer() != null ? String.valueOf( vcpl.getCustomer().getNumber())  : "", 
                            vcpl.getCustomer() != null ? vcpl.getCustomer().getName() : "", 
                            res.getString( "pick_list_line") + SPACE + pll.getID() +
                                    SPACE + (isCreated ? res.getString( "created") : res.getString( "updated")));

                    
                }else{
                	// Only rows with a positive shortfall produce a message. A rejected row with
                	// an unknown stock type and no positive shortfall is skipped silently apart
                	// from the blank log line.
                	if (vcpl.getEnoughQtyValue()>0){
                    String errMsg = res.getString( "msgPickListCancelled") + SPACE + 
							vcpl.getProduct().getCode() + SLASH + SPACE + 
							vcpl.getSizeDefinition().getCode() + SLASH + SPACE + 
							vcpl.getQualityGrade().getCode() + SLASH + SPACE + 
							(vcpl.getStockType()==1 ? "NonUnique" : "Unique") + "\n" + 
							Math.abs(vcpl.getEnoughQtyValue()) + 
							res.getString( "msgPickListCancelledItemsMissing") + "\n" + 
							(notAllWOcanBePartiallyDelivered ? res.getString( "msgNotAllWOPartiallyDel") : "");
                    addToLog( logProcessing, errMsg);
                    // Messages are joined with a blank line between them, so the user gets one
                    // combined text.
                    allErrorMessages = allErrorMessages.length()==0 ? errMsg : allErrorMessages + "\n\n" + errMsg;
                	}
                }
                addToLog( logProcessing,NEWLINE);
            }
            
            // When some lines were created, the collected errors are reported through the handler
            // and the created lines are still returned. When none were created, the errors are
            // thrown and no lines go on to linking.
            if (allErrorMessages!=null && !allErrorMessages.equals("")){
            	if (pllList!=null && pllList.size()!=0){
            		ExceptionHandlerServer.handle( new ServerArchipelException(allErrorMessages),"system", "user mess", !hasModuleAdvancedPicking(), true);
            		return pllList;
            	}else{
            		throw new ServerArchipelException(allErrorMessages);
            	}
            }
            
            return pllList;
        }
        catch( Exception e){
            addToLog( logProcessing, "Error on createSeparatePickLists: " + e.getMessage());
            throw new ServerArchipelException( e.getMessage());
        }
    }

    /**
     * For each line, the allowed locations come from the DAO, each with a quantity. The line's
     * quantity is filled greedily in list order, remaining locations are linked with zero, and any
     * leftover quantity goes to the first link created.
     */
    public void linkQuantitiesToLocation( ArrayList pickListLines) throws ServerArchipelException {
        // id of the first location created for the current pick list line
        long firstPlloLineId = 0;

        int qtyNeeded = 0;
        int qtyToPick = 0;
        PickListLineLocation plll = null;
        Iterator itLines = pickListLines.iterator();

        addToLog( logProcessing, NEWLINE);
        addToLog( logProcessing, res.getString( "linking_locations"));
        addToLog( logProcessing, fillWithChars( "-", LINE_LENGTH));
        addToLog( logProcessing, res.getString( "row") + TAB + res.getString( "location") + TAB + TAB + res.getString( "result"));
        addToLog( logProcessing, fillWithChars( "-", LINE_LENGTH));

        try{
            while( itLines.hasNext()){
                PickListLine line = (PickListLine) itLines.next();
                qtyNeeded = line.getQtyToPick();
                qtyToPick = qtyNeeded;
                ArrayList<PickListLineLocation> allowedLocations = pdPickListLine.getCollectionForAllowedLocations(
                        line.getStockReservationPerGrade().getID(), line.getStockType());
                Iterator<PickListLineLocation> itLocations = allowedLocations.iterator();

                // Locations are distributed normally when there are none or the first one has a
                // non-negative quantity. A negative first location instead takes the whole line
                // quantity on its own, in the else branch. With an empty list, no location record is
                // created for the line.
                if( allowedLocations == null || allowedLocations.size() <= 0 || allowedLocations.get(0).getQtyToPick() >= 0){
                    while( itLocations.hasNext()){
                        PickListLineLocation location = itLocations.next();

                        // Example: a line of 10 with locations holding 4, 3 and 5 gets links of 4,
                        // 3 and 3. A fourth location would then be linked with 0.
                        if( qtyToPick > 0){
                            // if locations are exhausted, link the rest to the first location
                            if( !(location.getQtyToPick() < 0 && firstPlloLineId > 0)){
                                plll = createPickListLineLocation( line.getID(),
                                        location.getStockRoomLocation().getID(),
                                        location.getQtyToPick() >= qtyToPick ? qtyToPick : location.getQtyToPick());

                                if( location.getQtyToPick() >= qtyToPick){
                                    qtyToPick = 0;

                                    if( firstPlloLineId == 0){
                                        firstPlloLineId = plll.getID();
                                    }
                                }else{
                                    qtyToPick -= location.getQtyToPick();

                                    if( firstPlloLineId == 0){
                                        firstPlloLineId = plll.getID();
                                    }
                                }
                            }else{
                                break;
                            }
                        }else{// link the remaining locations with a zero quantity
                            plll = createPickListLineLocation( line.getID(),
                                    location.getStockRoomLocation().getID(), 0);
                        }
                        // The new link holds only the location ID, so loadInfo fills in its row
                        // and location codes before they are logged.
                        StockRoomLocation srl = plll.getStockRoomLocation();
                        pdStockRoomLocation.loadInfo( srl);
                        addToLog( logProcessing, (srl != null ? srl.getRowCode() : "") + TAB + (srl != null ? srl.getLocationCode() : "") + TAB + TAB + TAB +
                                res.getString( "linked_to") + SPACE + res.getString( "pick_list_line") + SPACE + res.getString( "with_id") + SPACE + plll.getPickListLine().getID());
                    }

                    // Covers locations that ran out before the line was filled. For example, 10
                    // over locations of 4 and 3 leaves 3, and the first link becomes 7.
                    if( qtyToPick > 0 && firstPlloLineId > 0){
                        plll = new PickListLineLocation( firstPlloLineId);
                        pdPickListLineLocation.load( plll);
                        plll.setQtyToPick( plll.getQtyToPick() + qtyToPick);
                        pdPickListLineLocation.store( plll);
                    }
                }else{
                    // the first allowed location has a negative quantity,
                    // so the whole quantity is assigned to it
                    createPickListLineLocation( line.getID(),
                            allowedLocations.get( 0).getStockRoomLocation().getID(), qtyToPick);
                }
                firstPlloLineId = 0; // reset the plloID
            }
        }catch( Exception e){
            addToLog( logProcessing, "Error on linkQuantitiesToLocation: " + e.getMessage());
            throw new ServerArchipelException( e.getMessage());
        }
    }

    /**
     * The pick list belongs to the business unit that manages the row's stockroom. It starts with
     * origin 1, type 1 and the status found for group PL, code 10, in the session locale, is
     * stamped with the current user and time, and has no area code or mobile device. The ID and
     * number read after creation come from the stored object.
     */
    private PickList createPickList( VCreatePickList vcpl) throws ServerArchipelException {
        PickList pl = new PickList( -1);

        StockRoom sr = new StockRoom( vcpl.getStockRoom().getID());
        pdStockRoom.load( sr);
        pl.setBusinessUnit( new BusinessUnit( sr.getManagedByBU().getID()));
        pl.setProcessingStockroom( sr);
        pl.setOrigin( 1);
        Status status = null;
        status = new Status( AppServer.getInstance().getStatusID( "PL", "10", session.getLocale()));
        pl.setStatus( status);
        pl.setPickListType( 1);
        pl.setCreationUser( session.getSysUserProfile());
        pl.setCreationTimestamp( new Timestamp( System.currentTimeMillis()));
        pl.setAreaCode( null);
        pl.setMobileDevice( null);
        pdPickList.create( pl);
        return pl;
    }

    /**
     * Creates one line of the given pick list for a reservation per grade and stock type, with its
     * quantity to pick and its line number.
     */
    private PickListLine createPickListLine( long pickListId, long srpgId, int stockType,
            int qty, int lineNumber) throws ServerArchipelException {
        PickListLine pll = new PickListLine( -1);
        pll.setPickList( new PickList( pickListId));
        pll.setStockReservationPerGrade( new StockReservationPerGrade( srpgId));
        pll.setStockType( stockType);
        pll.setQtyToPick( qty);
        pll.setLineNumber( lineNumber);
        pdPickListLine.create( pll);
        return pll;
    }

    /**
     * Ties the line to the work order line it serves. The link goes through the table name
     * WORKORDERLINE and the row ID, and records the row's origin type and quantity.
     */
    private PickListLineOrigin createPickListLineOrigin( long pickListLineId, VCreatePickList vcpl)
            throws ServerArchipelException {
        PickListLineOrigin pllo = new PickListLineOrigin( -1);
        pllo.setPickListLine( new PickListLine( pickListLineId));
        pllo.setBaseLineType( vcpl.getOrigin());
        pllo.setBaseLineTable( "WORKORDERLINE");
        pllo.setBaseLineTableLink( vcpl.getWorkOrderLine().getID());
        pllo.setQtyToPick( vcpl.getQuantity());
        pdPickListLineOrigin.create( pllo);
        return pllo;
    }

    /**
     * Links a pick list line to one stockroom location with the quantity to take from there; zero
     * is allowed.
     */
    private PickListLineLocation createPickListLineLocation( long pickListLineID,
            long stockRoomLocationID, int qty) throws ServerArchipelException {
        PickListLineLocation plll = new PickListLineLocation( -1);
        plll.setPickListLine( new PickListLine( pickListLineID));
        plll.setStockRoomLocation( new StockRoomLocation( stockRoomLocationID));
        plll.setQtyToPick( qty);
        pdPickListLineLocation.create( plll);
        return plll;
    }

    /**
     * Module checks are made against the plant code of the session's current business unit, so
     * results differ per plant.
     */
    public boolean hasModuleAdvancedPicking() throws ServerArchipelException {
		return AppServer.getInstance().hasModule( session.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
	}
    
    public boolean hasModuleMag() throws ServerArchipelException {
		return AppServer.getInstance().hasModule( session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
	}
    
    /**
     * A failed write is only logged, so a broken log file never interrupts pick list creation.
     */
    private void addToLog( FileWriter fw, String message){
        try{
            fw.write( message + NEWLINE);
        }
        catch( IOException e){
            ExceptionHandlerServer.handleWithLogOnly( e, res.getString( "Cannot_write_into_log"));
        }
    }

    /**
     * Writes one tab-separated row: product, size, grade, Y or N for customer-owned, customer
     * number and name, then the result text.
     */
    private void addToLogPickListLine( FileWriter fw, String product, String size, String grade,
            boolean customerOwned, String customerNumber, String customerName, String result){
        try{
            fw.write( arrangeProductCode( product) + TAB + size + TAB + grade + TAB +
                    (customerOwned ? "Y" : "N") + TAB + customerNumber + TAB + customerName + TAB + TAB + result + NEWLINE);
        }
        catch( IOException e){
            ExceptionHandlerServer.handleWithLogOnly( e, res.getString( "Cannot_write_into_log"));
        }
    }

    /**
     * Lists the selected work order numbers, comma-separated, on lines kept below LINE_LENGTH. A
     * number is skipped when its text already occurs in the line being built.
     */
    private void addWorkOrdersToLog( FileWriter fw, ArrayList woList){
        try{
            addToLog( logProcessing, res.getString( "selected_orders"));
            Iterator it = woList.iterator();
            String woLine = "";
            while( it.hasNext()){
                VCreatePickList vcpl = (VCreatePickList) it.next();
                if( woLine.indexOf( vcpl.getWorkOrder().getWorkOrderNumber() + "") >= 0){
                    continue;
                }else if( (woLine + vcpl.getWorkOrder().getWorkOrderNumber()).length() < LINE_LENGTH){
                    woLine += vcpl.getWorkOrder().getWorkOrderNumber() + COMMA;
                } else{
                    // print current line and start a new one with the current order
                    addToLog( fw, woLine.length() > 1 ? woLine.substring( 0, woLine.length() - 2) : woLine);
                    woLine = vcpl.getWorkOrder().getWorkOrderNumber() + COMMA;
                }
            }

            if( woLine.length() > 0){
                // The last line is written without NEWLINE; the addToLog(NEWLINE) that follows in
                // createSeparatePickLists ends it.
                fw.write( woLine.length() > 1 ? woLine.substring( 0, woLine.length() - 2) : woLine);
            }
        }
        catch( IOException e){
            ExceptionHandlerServer.handleWithLogOnly( e, res.getString( "Cannot_write_into_log"));
        }
        catch( Exception e){
            ExceptionHandlerServer.handleWithLogOnly( e, "");
        }
    }

    /**
     * Only builds the path, for example Pick_List plus the timestamp suffix and .log, inside the
     * log folder. The folder is created if needed, but the file itself is opened by the caller's
     * writer.
     */
    private File createLogFile( String fileName){
        Calendar cal = Calendar.getInstance();
        fileName += "_" + sdf2.format( cal.getTime()) + ".log";
        String folder = null;

        if( ABSFolders.getInstance().getLogFolder().length() > 0){
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
        } else{
            folder = LOG_DIRECTORY;
        }
        HelperTools.makeFolder( folder);

        return new File( folder, fileName);
    }

    /**
     * Errors while closing are only logged, so the finally block in processWOForPickList never
     * throws because of them.
     */
    private void closeLog( FileWriter logProcessing){
        try{
            if( logProcessing != null){
                logProcessing.close();
            }
        }
        catch( Exception ex){
            ExceptionHandlerServer.handleWithLogOnly( ex, res.getString( "Cannot_close_log_file"));
        }
    }

    /**
     * Repeats the text nr times; "-" with 120 gives the 120-dash separator rule.
     */
    private String fillWithChars( String toFill, int nr){
        StringBuffer s = new StringBuffer();
        for( int i = 0; i < nr; i++){
            s.append( toFill);
        }
        return s.toString();
    }

    /**
     * Codes of 7 characters or fewer get an extra tab, so the later columns stay aligned in the
     * log.
     */
    private String arrangeProductCode( String productCode){
        return productCode.length() > 7 ? productCode : productCode + TAB;
    }

    /**
     * Allows picking a certain quantity even if not all is defined on (each) NON UNIQUE
     * location(s)
     * @param isPickedWithDifferences
     * @param quantity
     * @param pickListID
     * @param pickListLineID
     * @param pickListLineLocationID
     * @param calledFromCompletePicking
     * @throws ServerArchipelException
     */
    public void processConfirmPickingNonUniqueAll(boolean isPickedWithDifferences, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID, boolean calledFromCompletePicking)throws ServerArchipelException {
        // The batch path runs only for a plain confirmation, not picked with differences and not
        // called from complete picking, on a pick list that isPickListNonUnique reports as all
        // non-unique. Then the quantity and IDs passed in are ignored and reused as working
        // variables: the open quantity (to pick minus picked) of each product, size and grade
        // group is confirmed over that group's locations, and the pick list is then completed.
        if (!isPickedWithDifferences && !calledFromCompletePicking)
        {
           boolean allNU = pdPickListLineLocation.isPickListNonUnique(pickListID);
           
           if (allNU){
                ArrayList<ConfirmPickedItems> cpiList = pdPickListLineLocation.getCollectionForConfirmPickedItems(pickListID,false);
                Iterator<ConfirmPickedItems> it = cpiList.iterator();
                // The prev* IDs mark the current product, size and grade group. The rows from the
                // DAO are expected to come grouped by these three IDs.
                long prevProd = 0;
                long prevSize = 0;
                long prevQuality = 0;
                int quantToPick = 0;
                int quantPicked = 0;
                int quantToPickedDiff = 0;
                int prevQuantToPick = 0;
                // jj counts the rows read so far, so the current row sits at index jj-1. ii is the
                // index of the first row not yet confirmed.
                int jj=0;
                int ii=0;
                boolean confirm = false;

                while (it.hasNext()){
                    jj++;
                    ConfirmPickedItems cpi = it.next();

                    // On a group change after the first group, confirm is set and the open
                    // quantity of the group that just ended moves into prevQuantToPick, ready to
                    // be distributed over that group's rows.
                    if (prevProd != cpi.getProduct().getID() || prevSize != cpi.getSizeDefinition().getID() || prevQuality != cpi.getQualityGrade().getID()){
                        if (prevProd != 0){
                            confirm = true;
                        }
                        prevProd = cpi.getProduct().getID();
                        prevSize = cpi.getSizeDefinition().getID();
                        prevQuality = cpi.getQualityGrade().getID();
                        quantToPick = 0;
                        quantPicked = 0;
                        prevQuantToPick = quantToPickedDiff;
                    }

                    // On the last row, its quantities are added early so that its group's open
                    // quantity is known inside the loop.
                    if (!it.hasNext()){
                        quantToPick += cpi.getPickListLineLocation().getQtyToPick();
                        quantPicked += cpi.getPickListLineLocation().getQtyPicked();
                        quantToPickedDiff = quantToPick-quantPicked;
                        confirm = true;

                        // Picks the row before the last one, or the only row when there is one. If
                        // it belongs to the same group, the last group is distributed in the loop
                        // below; jj++ widens that range to include the last row.
                        ConfirmPickedItems cpi1 = cpiList.get(jj>1 ? jj-2 : jj-1);
                        if (cpi1.getProduct().getID()==cpi.getProduct().getID() && cpi1.getSizeDefinition().getID()==cpi.getSizeDefinition().getID() && cpi1.getQualityGrade().getID()==cpi.getQualityGrade().getID()){
                            prevQuantToPick = quantToPickedDiff;
                            quantToPickedDiff = 0;
                            jj++;
                        }
                    }
                    // Spreads the group's open quantity over rows ii to jj-2, each row taking at
                    // most its own open quantity. For example, 5 open over rows with 3 and 2 open
                    // confirms 3, then 2.
                    if (prevQuantToPick>0 && confirm){

                        int k = 0;
                        int qtyTemp = prevQuantToPick;
                        for (int i=ii;i<jj-1;i++){
                            k++;
                            ConfirmPickedItems cpi1 = cpiList.get(i);
                            pickListLineID = cpi1.getPickListLine().getID();
                            pickListLineLocationID = cpi1.getPickListLineLocation().getID();
                            if (cpi1.getPickListLineLocation().getQtyToPick()-cpi1.getPickListLineLocation().getQtyPicked() >= qtyTemp){
                                quantity = qtyTemp;
                                qtyTemp = 0;
                            }else{
                                quantity = cpi1.getPickListLineLocation().getQtyToPick()-cpi1.getPickListLineLocation().getQtyPicked();
                                qtyTemp = qtyTemp-quantity;
                            }
                            if (quantity>0){
                                processConfirmPickingNonUnique(isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID);
                            }
                        }
                        confirm = false;
                        ii+= k;
                    }

                    // Handles a last row that forms a group of its own. It confirms up to that
                    // row's open quantity on that row alone.
                    if (quantToPickedDiff>0 && !it.hasNext()){
                        ConfirmPickedItems cpi1 = cpiList.get(jj-1);
                        pickListLineID = cpi1.getPickListLine().getID();
                        pickListLineLocationID = cpi1.getPickListLineLocation().getID();
                        if (cpi1.getPickListLineLocation().getQtyToPick()-cpi1.getPickListLineLocation().getQtyPicked() >= quantToPickedDiff){
                            quantity = quantToPickedDiff;
                        }else{
                            quantity = cpi1.getPickListLineLocation().getQtyToPick()-cpi1.getPickListLineLocation().getQtyPicked();
                        }
                        
                        if (quantity>0){
                            processConfirmPickingNonUnique(isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID);
                        }
                    }
                    quantToPick += cpi.getPickListLineLocation().getQtyToPick();
                    quantPicked += cpi.getPickListLineLocation().getQtyPicked();
                    quantToPickedDiff = quantToPick-quantPicked;
                }

                // Completes the pick list using the line ID from the last confirmation made, or
                // the one passed in if none was made.
                processCompletePicking(pickListID, pickListLineID, false);
             }else{
                 processConfirmPickingNonUnique(isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID);
             }
        }else{
            processConfirmPickingNonUnique(isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID);
        }
    }
    
    /**
     * Upon "Complete Picking" at 'Picking' we also need to select
     * from NON UNIQUE from pick list location.
     * @param isPickedWithDifferences
     * @param quantity
     * @param pickListID
     * @param pickListLineID
     * @param pickListLineLocationID
     * @throws ServerArchipelException
     */
    public void processConfirmPickingNonUnique(boolean isPickedWithDifferences, int quantity, 
    		long pickListID, long pickListLineID,long pickListLineLocationID) throws ServerArchipelException {
        if (logger.isInfoEnabled()) {
            logger.info("isPickedWithDifferences: " + isPickedWithDifferences);
        }

        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(currentTimestamp.getTime());

        // If the module lookup fails, the flag stays false after the handler has been called. If
        // the setting lookup fails, confirmPickNoScan stays 0, so only stock type 1 lowers stock
        // quantity and reservation.
        boolean hasModuleHTSSTOCKTRANSACTIONS = false;
        try {
            hasModuleHTSSTOCKTRANSACTIONS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "HTSSTOCKTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        int confirmPickNoScan = 0;
        try {
            confirmPickNoScan = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        PickListLine pickListLine = new PickListLine(pickListLineID);
        PickListLineLocation pickListLineLocation = new PickListLineLocation(pickListLineLocationID);
        PickList pickList = new PickList(pickListID);
        // load the initial pick list line location data
        pdPickListLineLocation.load(pickListLineLocation);
        pdPickListLine.load(pickListLine);
        pickListLine.setPickWithDiff(isPickedWithDifferences);
        pdPickList.load(pickList);

        //For 1st delivery logic
        //If qty given for picking is less than quantToPick-qtyPicked it means that the rest is for 1st delivery.
        //So we will calculate this 1st delivery quantity and deduct from Truck from the Plant and transfer quantity for 1st delivery
        //on the selected actual truck.
        int qtyNonUnique = quantity;
        // The first-delivery quantity is the confirmed quantity capped at the line's open quantity
        // (to pick minus picked minus truck difference), with a floor of 0. For example, 10 to
        // pick, 4 picked and a truck difference of 1 leave 5 open, so 3 gives 3 and 8 gives 5. It
        // must be computed before the line's picked quantity is raised below.
        int qtyFirstDeliv = 0;
        if (qtyNonUnique<pickListLine.getQtyToPick()-pickListLine.getQtyPicked()-pickListLine.getQtyTruckDifference()){
            qtyFirstDeliv = qtyNonUnique;
        }else{
            qtyFirstDeliv = pickListLine.getQtyToPick()-pickListLine.getQtyPicked()-pickListLine.getQtyTruckDifference();
            if (qtyFirstDeliv < 0){
                qtyFirstDeliv = 0;
            }
        }

        //Store PickListLineLocation
        pickListLineLocation.setQtyPicked(pickListLineLocation.getQtyPicked() + qtyNonUnique);		
        pickListLineLocation.setSystemUserID( session.getSysUserProfile().getID()); // set user for audit trail
        pickListLineLocation.setTimestamp( currentTimestamp); // set the date of picking for an audit trail
        pdPickListLineLocation.store(pickListLineLocation);

        //Adjust pickListLine
        pickListLine.setQtyPicked(pickListLine.getQtyPicked() + qtyNonUnique);		
        pickListLine.setSystemUserID( session.getSysUserProfile().getID());
        pickListLine.setTimestamp(new Timestamp( System.currentTimeMillis()));
        // A line counts as completely confirmed once its picked quantity reaches the quantity to
        // pick, or at once when it was picked with differences.
        if (pickListLine.getQtyPicked() >= pickListLine.getQtyToPick() || isPickedWithDifferences){
            pickListLine.setConfirmedCompletely(true);
        }
        pdPickListLine.store( pickListLine);

        //Update stock quantity
        StockQuantity sq = new StockQuantity();
        sq.setStockReservationPerGrade(pickListLine.getStockReservationPerGrade());
        sq.setStockRoomLocation(pickListLineLocation.getStockRoomLocation());
        pdStockQuantity.loadInfo(sq);
        if (pickListLine.getStockType() == 1){
            sq.setQtyNonUnique(sq.getQtyNonUnique() - quantity < 0 ? 0 : sq.getQtyNonUnique() - quantity);
        } else if (confirmPickNoScan == 1  && pickListLine.getStockType() == 2){
            sq.setQtyUnique(sq.getQtyUnique() - quantity < 0 ? 0 : sq.getQtyUnique() - quantity);
        } else if (confirmPickNoScan == 1  && pickListLine.getStockType() == 3){
            sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - quantity < 0 ? 0 : sq.getQtyUniqueWithModifications() - quantity);
        }
        pdStockQuantity.store(sq);

        //Update stock transaction
        String reasonCode = null;
        try {
            reasonCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORPICKING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + 
                    "REASONCODEFORPICKING" + " " + res.getString("systemsetting_"), false, true);
            reasonCode = null;
        }

        long reasonCodeID = -1;
        try {
            reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
        } catch (Exception ex) {
            throw new ServerArchipelException(	"The reason code \"" + reasonCode + "\" defined in system settings (" + "REASONCODEFORPICKING"
                    + ") not found in database. " + "\n Please define an appropriate reason code using reason code screen.", ex.getMessage());
        }

        // Gets the valuation method and calculation price for this single reservation per grade;
        // both are passed to the stock transactions booked below.
        ArrayList<ProductSizeQuality> pvList = new ArrayList<ProductSizeQuality>();
        ProductSizeQuality psq = new ProductSizeQuality();
        psq.setStockReservationPerGrade_ID(pickListLine.getStockReservationPerGrade().getID());
        pvList.add(psq);
        StockValueDTO valueDTO = pdStockRoom.getProductValue(pvList, -1, true);


        //Create the stock transaction only if the PickList is with Order Origin
        if (pickList.getOrigin() == 1) {
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
                    pickListLine.getStockReservationPerGrade().getID(), //stockReservationPerGrade_ID
                    reasonCodeID, //reasonCode_ID
                    -quantity, //quantity
                    pickListLine.getStockType() != 1, //registrationOfSerialNumber
                    410L, //transactionType_ID
                    false, //fromDashboard
                    currentDate, //stocktransactiondate
                    new Timestamp(System.currentTimeMillis()),//stockTransactionTime
                    pickListLineLocation.getStockRoomLocation().getID(), //sourceLocation_ID
                    -1, //targetLocation_ID
                    4, //creationtype
                    pickList.getPicklistNumber(), //reference
                    hasModuleHTSSTOCKTRANSACTIONS ? "C" : null, //bookingAction
                    valueDTO.getStockValuationMethod(), //stockValuationMethod
                    valueDTO.getCalculationPrice(), //price
                    -1, //body_ID
                    -1, //series_ID
                    ""//action
            );

            //create PickListStockTransaction
            PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
            pickListStockTransaction.setPickListLine(pickListLine);
            pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
            pickListStockTransaction.setQuantity(quantity);
            pdPickListStockTransaction.create(pickListStockTransaction);
        }

        // The reservation is loaded here for both origins: origin 1 lowers it, and origin 2 reads
        // its quality grade to choose the transfer type.
        StockReservationPerGrade srg = pickListLine.getStockReservationPerGrade();
        pdStockReservationPerGrade.load(srg);

        // The reservation follows the same rules as the stock quantity: stock type 1 always, types
        // 2 and 3 only with CONFIRMPICKNOSCAN set to 1, floored at 0. It is stored only for origin
        // 1.
        if (pickList.getOrigin() == 1) {
            if (pickListLine.getStockType() == 1) {
                srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - quantity < 0 ? 0 : srg.getQtyNonUniqueReserved() - quantity);
            } else if (confirmPickNoScan == 1  && pickListLine.getStockType() == 2){
                srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - quantity < 0 ? 0 : srg.getQtyUniqueReserved() - quantity);
            } else if (confirmPickNoScan == 1  && pickListLine.getStockType() == 3){
                srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - quantity < 0 ? 0 : srg.getQtyUniqueWithModifReserved() - quantity);
            }
            pdStockReservationPerGrade.storeInfo(srg);
        }

        //Pick list with route control origin: transfer to the truck location of the route
        if (pickList.getOrigin() == 2 && pickList.getRouteControl() != null) {
            // A result of -1 means the route has no truck location; the quantity update on the
            // truck is then skipped.
            long stockRoomLocationID = pdTruck.getStockRoomLocationFromTruck(pickList.getRouteControl().getID());
            
            // The product percentage is turned into a fraction: 30 gives 0.3 for the first
            // delivery and 0.7 for active stock.
            double percentage1stDelivery = pdStockReservationPerGrade.getProductPercentageForSRPG(pickListLine.getStockReservationPerGrade().getID())/100.0;
            double percentageActiveStock = 1-percentage1stDelivery;

            //If we have active truck to add the product on, do it
            if (stockRoomLocationID > -1) {
                // Adds the first-delivery quantity to the truck location. Any failure here stops
                // the confirmation with a stock error.
                try {
                    stockRoomService.createOrStoreStockQuantityNonUnique(pickListLine.getStockReservationPerGrade().getID(),
                            stockRoomLocationID, qtyFirstDeliv,true);
                } catch (Exception ex) {
                    throw new ServerArchipelException("Cannot update stock. \n" +
                            "Selected product not found on truck location.", ex.getMessage());
                }
            }

            //Transfering product from warehouse to truck stock
            long transactionTypeID = -1;
            // The grade's new-garment flag chooses between the two transfer transaction types, so
            // transactionTypeID is always set past this point.
            if (srg.getQualityGrade().isNewGarment())	{
                transactionTypeID = 405L;
            }else{
                transactionTypeID = 406L;
            }

            String code = null;
            long reasonCodeIDTruck = -1;
            // A null setting leaves the reason code at -1. A failing lookup stops the method with
            // a message that names the plant.
            try {
                code = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORTRUCKLOAD");
                if (code != null)	{
                    reasonCodeIDTruck = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", code);
                }
            }	catch(Exception ex){	
                String errMsg = new StringBuilder("Error when determine reasoncode based on ").append("REASONCODEFORTRUCKLOAD").append(" system setting for")
                .append(" plant ").append(session.getCurrentBusinessUnit().getPlant().getCode()).append(", please check!").toString();
                throw new ServerArchipelException(errMsg);
            }

            // The transfer is booked only with a truck reason code and a nonzero first-delivery
            // quantity. It moves that quantity from the picked location to the truck location.
            if (transactionTypeID > -1 &&  reasonCodeIDTruck > -1 && qtyFirstDeliv != 0){
                long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
                        srg.getID(), //stockReservationPerGrade_ID
                        reasonCodeIDTruck, //reasonCode_ID
                        qtyFirstDeliv, //quantity
                        false,  //registrationOfSerialNumber
                        transactionTypeID, //transactionType_ID
                        false,	//fromDashboard
                        currentDate, //stocktransactiondate
                        new Timestamp(System.currentTimeMillis()),//stocktransactiontime
                        pickListLineLocation.getStockRoomLocation().getID(), //sourceLocation_ID
                        stockRoomLocationID, //targetLocation_ID
                        5, //creationtype
                        pickList.getPicklistNumber(), //reference
                        hasModuleHTSSTOCKTRANSACTIONS ? "U" : null, //bookingAction
                        valueDTO.getStockValuationMethod(), //stockValuationMethod
                        valueDTO.getCalculationPrice(), //price
                        -1, //body_ID
                        -1, //series_ID
                        ""//action
                );

                //create PickListStockTransaction
                PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
                pickListStockTransaction.setPickListLine(pickListLine);
                pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                // The link record stores the confirmed quantity, while the transaction above moves
                // the first-delivery quantity.
                pickListStockTransaction.setQuantity(quantity);
                pdPickListStockTransaction.create(pickListStockTransaction);
            }else{
                String errMsg = new StringBuilder("Error on creating StockTransaction: ")
                .append(transactionTypeID == -1 ? " Transaction type not found " : "")
                .append(reasonCodeIDTruck == -1 ? " reasonCode based on " + "REASONCODEFORTRUCKLOAD" + " system setting not found" : "").toString();

                // A missing truck reason code stops the method. When the only cause is a zero
                // first-delivery quantity, the error is merely logged and processing continues.
                if( reasonCodeIDTruck == -1){
                    throw new ServerArchipelException(errMsg);
                }else{
                    logger.error(errMsg);
                }
            }

            // The active-stock and MO-sales reason codes are both required for origin 2. A null
            // setting leads to the exceptions thrown just below, even when no active-stock
            // transactions would follow.
            long reasonCodeActiveStock = -1;
            try {
                code = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORACTIVESTOCK");
                if (code != null)	{
                    reasonCodeActiveStock = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", code);
                }
            }	catch(Exception ex){	
                String errMsg = new StringBuilder("Error when determine reasoncode based on ").append("REASONCODEFORACTIVESTOCK").append(" system setting for")
                .append(" plant ").append(session.getCurrentBusinessUnit().getPlant().getCode()).append(", please check!").toString();
                throw new ServerArchipelException(errMsg);
            }

            long reasonCodeMOSales = -1;
            try {
                code = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORMOSALES");
                if (code != null)	{
                    reasonCodeMOSales = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", code);
                }
            }	catch(Exception ex){	
                String errMsg = new StringBuilder("Error when determine reasoncode based on ").append("REASONCODEFORMOSALES").append(" system setting for")
                .append(" plant ").append(session.getCurrentBusinessUnit().getPlant().getCode()).append(", please check!").toString();
                throw new ServerArchipelException(errMsg);
            }

            transactionTypeID = 22L;

            if (reasonCodeActiveStock == -1)	{
                throw new ServerArchipelException(" reasonCode based on " + "REASONCODEFORACTIVESTOCK" + " system setting not found ");
            }

            if (reasonCodeMOSales == -1)	{
                throw new ServerArchipelException(" reasonCode based on " + "REASONCODEFORMOSALES" + " system setting not found ");
            }

            //Creating the transactions for taking from and transfering to the active stock
            if (percentageActiveStock > 0  && !isPickedWithDifferences) {
                createTransactionsForPickListActiveStock(pickListLine, percentageActiveStock, quantity, 
                        reasonCodeActiveStock, reasonCodeMOSales, srg.getID(), pickListLineLocation.getStockRoomLocation().getID());
            }
        }
    }
        
    /**
     * Marks either the pick list line or, with forActiveStock, the active-stock line as completely
     * confirmed. It then sets the pick list to the status for group PL, code 30, with the session
     * user as picker and today as completion date. The pick list is stored before the work orders
     * of the list are confirmed according to its origin.
     */
    public void processCompletePicking(long pickListID,long pickListLineID,boolean forActiveStock) throws ServerArchipelException {
        if (!forActiveStock)	{
            PickListLine pickListLine = new PickListLine(pickListLineID);
            pdPickListLine.load(pickListLine);
            pickListLine.setConfirmedCompletely(true);
            pdPickListLine.store( pickListLine);
        } else	{
            PickListLineAS pickListLineAS = new PickListLineAS(pickListLineID);
            pdPickListLineAS.load(pickListLineAS);
            pickListLineAS.setConfirmedCompletely(true);
            pdPickListLineAS.store( pickListLineAS);
        }
        
        PickList pickList = new PickList(pickListID);
        pdPickList.load( pickList);
        
        long statusIDPickListConfirmed = AppServer.getInstance().getStatusID("PL", "30", session.getLocale());
        pickList.setStatus(new Status( statusIDPickListConfirmed));
        pickList.setPickUser( session.getSysUserProfile());
        pickList.setCompletionDate(new java.sql.Date(System.currentTimeMillis()));
        pdPickList.store( pickList);
        pdWorkOrder.confirmWorkOrderForPickListLine( pickListID,pickList.getOrigin());
    }
    
    /**
     * Books negative stock movements for the active-stock part of a confirmed line. Every amount
     * is rounded to a whole number through ABSUtil.round and negated, and each transaction is
     * linked back to the line through createPickListLineTransaction. Which amounts are booked
     * depends on the origin sums of the line.
     */
    public void createTransactionsForPickListActiveStock(PickListLine pickListLine, double percentageActiveStock, 
            long quantity, long reasonCodeActiveStock, long reasonCodeMOSales, long srgID, long locationID) 
    throws ServerArchipelException{
            // transactionTypeStockIssueID and transactionTypeStockSaleID hold the two transaction
            // type IDs used for every booking below.
            long transactionTypeStockIssueID = 22L;
            long transactionTypeStockSaleID = 50L;
            long stockTransID = -1;
            
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            Date currentDate = new Date(currentTimestamp.getTime());
            
            DTONumber2 dtoSum = pdPickListLineOrigin.getSumPLLOforOrigin(pickListLine.getID());
            // When the sum DTO's ID is 0, its first number is booked in full as a sale and its
            // second number in full as an issue, both under the active-stock reason code. Zero or
            // negative sums book nothing.
            if (dtoSum.getID() == 0)	{
                if (dtoSum.getNumber() > 0)	{
                    stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeActiveStock, 
                                -(int)ABSUtil.round(dtoSum.getNumber(), 0), 
                                false,	
                                transactionTypeStockSaleID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                    
                    createPickListLineTransaction(stockTransID, -(int)ABSUtil.round(dtoSum.getNumber(), 0), srgID, pickListLine);
                }
                
                if (dtoSum.getNumber2() > 0)	{
                    stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeActiveStock, 
                                -(int)ABSUtil.round(dtoSum.getNumber2(), 0), 
                                false,	
                                transactionTypeStockIssueID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                    
                    createPickListLineTransaction(stockTransID, -(int)ABSUtil.round(dtoSum.getNumber2(), 0), srgID, pickListLine);
                }
            } else	{
                DTOConfirmPicking dto = pdPickListLineOrigin.getPLLOSalesQuantities(pickListLine.getID());
                
                long qtySalesOriginSN = dto.getQtySalesOriginSN();				
                long qtySalesOriginMO = dto.getQtySalesOriginMO();
                long qtySales = qtySalesOriginSN + qtySalesOriginMO;
                long qtyNOSales = dto.getQtyNOSales();
                
                // With sales only: serial-number sales are booked in full, and MO sales are scaled
                // by the active-stock fraction. For example, 0.7 times 10 gives -7. Both use the
                // MO-sales reason code.
                if (qtySales > 0 && qtyNOSales == 0)	{
                    if (qtySalesOriginSN > 0)	{
                        stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeMOSales, 
                                -(int)ABSUtil.round(qtySalesOriginSN, 0),
                                false,	
                                transactionTypeStockSaleID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                        
                        createPickListLineTransaction(stockTransID, -(int)ABSUtil.round(qtySalesOriginSN, 0), srgID, pickListLine);
                    }
                    
                    if (qtySalesOriginMO > 0)	{
                        stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeMOSales, 
                                -(int)ABSUtil.round(percentageActiveStock * qtySalesOriginMO, 0), 
                                false,	
                                transactionTypeStockSaleID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                        
                        createPickListLineTransaction(stockTransID, 
                                -(int)ABSUtil.round(percentageActiveStock * qtySalesOriginMO, 0), 
                                srgID, pickListLine);
                    }
                } else if (qtySales == 0 && qtyNOSales > 0)	{
                    stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeActiveStock, 
                                -(int)ABSUtil.round(percentageActiveStock * quantity, 0),
                                false,	
                                transactionTypeStockIssueID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                    
                    createPickListLineTransaction(stockTransID, 
                            -(int)ABSUtil.round(percentageActiveStock * quantity, 0), 
                            srgID, pickListLine);
                } else if (qtySales > 0 && qtyNOSales > 0){
                    // With both kinds, the full breakdown is booked only once the line is fully
                    // picked; this relies on the line already stored with this confirmation's
                    // picked quantity. Before that, only the scaled confirmed quantity is booked
                    // as an issue.
                    if (pickListLine.getQtyToPick() == pickListLine.getQtyPicked())	{
                        if (qtySalesOriginSN > 0)	{
                            stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeMOSales, 
                                -(int)ABSUtil.round(qtySalesOriginSN, 0),
                                false,	
                                transactionTypeStockSaleID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                        
                            createPickListLineTransaction(stockTransID, -(int)ABSUtil.round(qtySalesOriginSN, 0), srgID, pickListLine);
                        }
                        
                        if (qtySalesOriginMO > 0)	{
                            stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeMOSales, 
                                -(int)ABSUtil.round(percentageActiveStock * qtySalesOriginMO, 0), 
                                false,	
                                transactionTypeStockSaleID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                        
                            createPickListLineTransaction(stockTransID, 
                                    -(int)ABSUtil.round(percentageActiveStock * qtySalesOriginMO, 0), srgID, pickListLine);
                        }
                        
                        stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeActiveStock, 
                                -(int)ABSUtil.round(percentageActiveStock * qtyNOSales, 0),
                                false,	
                                transactionTypeStockIssueID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                        
                        createPickListLineTransaction(stockTransID, 
                                -(int)ABSUtil.round(percentageActiveStock * qtyNOSales, 0), 
                                srgID, pickListLine);
                    } else	{
                        stockTransID = stockRoomService.createOrStoreStockTransaction(srgID,
                                reasonCodeActiveStock, 
                                -(int)ABSUtil.round(percentageActiveStock * quantity, 0),
                                false,	
                                transactionTypeStockIssueID, 
                                false, 
                                currentDate, 
                                currentTimestamp, 
                                locationID, 
                                -1, 
                                -1, 
                                "");
                        
                        createPickListLineTransaction(stockTransID, 
                                -(int)ABSUtil.round(percentageActiveStock * quantity, 0), 
                                srgID, pickListLine);
                    }
                }
            }
    }
    
    /**
     * Updates the new stock transaction with the reservation per grade, the pick list number as
     * reference and the fixed values shown, then records a link from the pick list line to it with
     * the given quantity.
     */
    public void createPickListLineTransaction(long stockTransID, int quantity, long srgID, PickListLine pickListLine) throws ServerArchipelException{	
        pdStockTransaction.updateStockTransaction(stockTransID, 
                ABSUtil.toLong(Long.valueOf(100022L), -1), 
                srgID, pickListLine.getPickList().getPicklistNumber(), 
                5);

        PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
        pickListStockTransaction.setPickListLine(pickListLine);
        pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransID));
        pickListStockTransaction.setQuantity(quantity);
        pdPickListStockTransaction.create(pickListStockTransaction);
    }

    /**
     * Releases work order line reservations after a mounting-order pick. Picked with differences
     * and quantity 0 only flags the line and returns. Otherwise the confirmed quantity is used up
     * across the linked work order lines' reservations in order, issued quantities on the origins
     * are updated where the stockroom registers picking, quantity filled is set, and the packing
     * note links are updated.
     */
    public void updateWorkOrderLineReservationsForMountingOrder( 
            long pickListID, int quantity, boolean pickedWithDifferences,
            long pickListLineID) 
            throws ServerArchipelException 
    {
        if (pickedWithDifferences && quantity == 0)	{
            PickListLine pllTemp = new PickListLine(pickListLineID);
            pdPickListLine.load(pllTemp);
            pllTemp.setPickWithDiff(pickedWithDifferences);
            pdPickListLine.store(pllTemp);
            return;
        }
        
        // determine quantities filled
        pdWorkOrderLine.updateIssuedQuantitiesForActiveStockPicking(pickListID);
        
        ArrayList<PickListLine> pickListLines = new ArrayList<PickListLine>();
        // With differences, only the given line is handled, with the quantity passed in. Otherwise
        // every line from getQuantitiesForMountingOrder is handled, each with its own open
        // quantity.
        if (pickedWithDifferences)	{
            PickListLine pllTemp = new PickListLine(pickListLineID);
            pdPickListLine.load(pllTemp);
            pllTemp.setPickWithDiff(pickedWithDifferences);
            pickListLines.add(pllTemp);
        }else	{
            pickListLines = pdPickListLine.getQuantitiesForMountingOrder(pickListID);
        }
        
        if (pickListLines != null && pickListLines.size() > 0) {
            Iterator iterPickListLines = pickListLines.iterator();
            ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
            reserve.initialize(session.getCurrentBusinessUnit().getPlant());
            
            ArrayList workOrderLines = null;
            ArrayList packingNoteLines = null;
            WorkOrderLineReservation wolr = null;
            WorkOrderLine wol = null;
            PackingNoteLine pnl = null;
            PickListLine pll = null;
            Iterator it = null;
            Iterator itPnl = null;
            Iterator iterReservations = null;
            ArrayList reservations = null;
            long qtyToPickPLO = 0; // the remaining qty for the new qtyToPick
            long qtyFilledWOL = 0; 
            int originWO;
            while (iterPickListLines.hasNext()) {
                pll = (PickListLine) iterPickListLines.next();
                
                if (!pickedWithDifferences)	{
                    quantity = pll.getQtyToPick() - pll.getQtyPicked();
                }
                
                // qtyToPickPLO is handed through successive updatePickListIssuedQuantity calls,
                // each returning what is left for the next work order line or packing note line.
                qtyToPickPLO = quantity;
                
                //GetAllRelatedWoLines With this PickListLine
                workOrderLines = pdWorkOrderLine.getWorkOrderLinesForMountingOrder(pll.getID()); 
                //also get packingNoteLines that are linked to mounting orders
                packingNoteLines = pdPackingNoteLine.getPackingNoteLinesForMountingOrder(pll.getID());
                
                int register;
                it = workOrderLines.iterator();
                itPnl = packingNoteLines.iterator();
                
                while (it.hasNext()) {
                    // Remembers the quantity before this work order line uses any of it. quantity
                    // keeps shrinking across the lines, so later lines only get what earlier ones
                    // left.
                    qtyFilledWOL = quantity;
                    wol = (WorkOrderLine) it.next();
                    originWO = wol.getWorkOrder().getOrigin();
                    
                    //Get all related WoLineReservations With this WorkOrderLine
                    reservations = reserve.getWorkOrderLineReservations(wol.getID()); 
                    iterReservations = reservations.iterator();
                    
                    // Reservations are used up in order. For example, 5 over reservations of 2 and
                    // 4 removes the first, cuts the second to 1, and stops with 0 left.
                    while (iterReservations.hasNext() && quantity > 0) {
                        wolr = (WorkOrderLineReservation) iterReservations.next();
                        if (wolr.getQuantity() <= quantity) {
                            quantity -= wolr.getQuantity();
                            pdWorkOrderLineReservation.removeWorkOrderLineReservation(wolr.getWorkOrderLineID(), wolr.getStocktype(), wolr.getStockReservationPerGrade().getID(), wolr.getSequenceNumber());
                        } else	{
                            wolr.setQuantity(wolr.getQuantity() - quantity);
                            pdWorkOrderLineReservation.store(wolr);
                            quantity = 0;
                        }
                        
                        // The query adds stockroom flags to a base of 0. It is positive only for
                        // origin 10 with REGISTERPICKINGFORMOUNTING set to Y, or origin 6 on a
                        // pick list of origin 2 with REGISTERPICKINGFORSALESNOTE set to Y. Any
                        // other case yields 0, and an unreadable result becomes -1.
                        String sql = "SELECT 0 ";
                        
                        if (originWO == 10)	{
                            sql += " + TO_NUMBER( DECODE( SR.REGISTERPICKINGFORMOUNTING, 'Y', '1', '0')) ";
                        }
                        
                        if (originWO == 6 && pll.getPickList().getOrigin() == 2)	{
                            sql += " + TO_NUMBER( DECODE( SR.REGISTERPICKINGFORSALESNOTE, 'Y', '1', '0')) ";
                        }
                        
                        sql += " FROM STOCKROOM SR, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRPG " +
                                " WHERE " +
                                " SRPG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                                " AND SDI.STOCKROOM_ID = SR.STOCKROOM_ID ";
                        
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("SRPG.STOCKRESERVATIONPERGRADE_ID", 1,
                                Long.valueOf(wolr.getStockReservationPerGrade().getID()), 9);
                        
                        register = ABSUtil.toInt( pdPickListLineOrigin.selectOneColumnGeneric(sql, sc), -1);
                        
                        if (register > 0)	{
                            qtyToPickPLO = pdPickListLineOrigin.updatePickListIssuedQuantity(
                                    qtyToPickPLO, 
                                    wol.getID(), 
                                    originWO, 
                                    "WORKORDERLINE",
                                    pickedWithDifferences);
                        }
                    } //end while on reservation iterator
                    
                    pdWorkOrderLine.loadInfo(wol);
                    
                    // Origin 10 takes the first-delivery quantity. Otherwise, with differences,
                    // the amount used on this line is added: 5 before and 2 after adds 3. Without
                    // differences, the line is filled up to ordered minus cancelled. The line is
                    // reloaded first, so these values are current.
                    if (originWO == 10)	{
                        wol.setQuantityFilled(wol.getQtyFirstDelivery());
                    } else	{
                        wol.setQuantityFilled( pickedWithDifferences ? 
														wol.getQuantityFilled() + ((int)qtyFilledWOL - quantity) : 
														wol.getQuantityOrdered() - wol.getQuantityCancelled());
                    }
                    pdWorkOrderLine.storeInfo(wol);
                } //end while on workOrderLine iterator

                // extra logic for PickListLines linked with PackingNoteLines
                while (itPnl.hasNext())	{
                    pnl = (PackingNoteLine) itPnl.next();
                    qtyToPickPLO = pdPickListLineOrigin.updatePickListIssuedQuantity(
                    		qtyToPickPLO, 
                    		pnl.getID(), 
                    		90, //origin
                    		"PACKINGNOTELINE", //link table
                    		pickedWithDifferences);
                }
            } //end while on picklist line iterator
        } // if (pickListLines != null && pickListLines.size() > 0){
    }
    
    /**
     * For every pick list line of the mounting order, each linked work order line of origin 10 is
     * set to filled up to its first-delivery quantity. Work order lines of other origins are
     * reloaded and stored unchanged.
     */
    public void updateWorkOrderLineASForMountingOrder( long pickListID, int quantity) 
    throws ServerArchipelException {
        //getAllRelatedPickListLines With this Pick List
        ArrayList pickListLines = pdPickListLine.getQuantitiesForMountingOrder(pickListID);
        
        if (pickListLines != null && pickListLines.size() > 0) {
            Iterator iterPickListLines = pickListLines.iterator();
            WorkOrderLine wol = null;
            PickListLine pll = null;
            
            while (iterPickListLines.hasNext()) {
                pll = (PickListLine) iterPickListLines.next();
                quantity = pll.getQtyToPick() - pll.getQtyPicked();
                
                //GetAllRelatedWoLines With this PickListLine
                ArrayList workOrderLines = pdWorkOrderLine.getWorkOrderLinesForMountingOrder(pll.getID());
                // The origin is read from the work order attached by the DAO, before loadInfo
                // reloads the line.
                int originWO;
                
                if (workOrderLines != null)	{
                    Iterator it = workOrderLines.iterator();
                
                    while (it.hasNext()) {
                        wol = (WorkOrderLine) it.next();
                        originWO = wol.getWorkOrder().getOrigin();
                        
                        pdWorkOrderLine.loadInfo(wol);
                        
                        if (originWO == 10)	{
                                wol.setQuantityFilled(wol.getQtyFirstDelivery());
                        } 
                        
                        pdWorkOrderLine.storeInfo(wol);
                    } 
                }
            }
        }
    }
    
    /**
     * Removes from the given list the work orders that have no locations
     * for creating a pick list.
     * @throws ServerArchipelException
     */
    public void checkLocationsAvailability( ArrayList<WorkOrder> workOrders) throws ServerArchipelException{
        try{
            ArrayList<WorkOrder> arrDelete = new ArrayList<WorkOrder>();
            Iterator<WorkOrder> it = workOrders.iterator();
            Iterator<WorkOrder> itDelete = workOrders.iterator();
            WorkOrder wo = null;
            
            boolean isOK = false;
            
            while (it.hasNext()){
                wo = it.next();
                isOK = pdWorkOrder.hasLocationsForCreatingPickList(wo.getID());
                
                if (!isOK){
                    arrDelete.add(wo);
                }
            }
            
            itDelete = arrDelete.iterator();
            while (itDelete.hasNext()){
                wo = itDelete.next();
                workOrders.remove(wo);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
    }
    
    
    /**
     * Removes every entry with the same ID, then appends the given object. The list thus keeps one
     * current copy per line ID, and an updated line moves to the end. For example, [A, B] updated
     * with B' becomes [A, B'].
     */
    private void updatePLLDataArray(ArrayList pllList, PickListLine pll) {
        Iterator it = pllList.iterator();
        PickListLine pllCrt;

        while (it.hasNext()) {
            pllCrt = (PickListLine) it.next();
            if (pllCrt.getID() == pll.getID()) {
                it.remove();
            }
        }
        pllList.add(pll);
    }
    
    /**
     * Distributes the picked quantity over the picking sequences of the given
     * pick list location and their originating pick list lines.
     */
    public void updatePickedQtysForOriginatingWOLines( long pickListID, long pickListLineID, 
            long pickListLocationID, int quantity) throws ServerArchipelException{
        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PICKLIST_ID", 1, pickListID, 9);
        sc.addCondition("PICKLISTLINE_ID", 1, pickListLineID, 9);
        sc.addCondition("PICKLISTLOCATION_ID", 1, pickListLocationID, 9);
        ArrayList<PickListPickingSequence> pickListPickingSequences = pdPickListPickingSequence.getCollection(sc);
        
        if( pickListPickingSequences != null && pickListPickingSequences.size() != 0){
	        Iterator<PickListPickingSequence> it = pickListPickingSequences.iterator();
	        PickListPickingSequence plps;
	        int remainder = quantity;
	        PickListLineOrigin plo;
	        
	        while( it.hasNext() && remainder > 0){
	            plps = it.next();
	            plo = new PickListLineOrigin( plps.getPickListLineOrigin().getID());
	            pdPickListLineOrigin.load( plo);
	            
	            // Strictly greater, so a remainder that exactly equals the open quantity takes the
	            // else branch, with the same result.
	            if( remainder > plps.getQtyToPick() - plps.getQtyPicked()){
	                // open quantity of this sequence, taken before it is marked as fully picked
	                int openQty = (plps.getQtyToPick() - plps.getQtyPicked());
	                plps.setQtyPicked( plps.getQtyToPick());
	                pdPickListPickingSequence.store( plps);
	                
	                plo.setQtyPicked( plo.getQtyPicked() + openQty);
	                pdPickListLineOrigin.store( plo);
	                remainder -= openQty;
	            }else{
	            	plps.setQtyPicked( plps.getQtyPicked() + remainder);
	                pdPickListPickingSequence.store( plps);
	                
                    plo.setQtyPicked( plo.getQtyPicked() + remainder);
                    pdPickListLineOrigin.store( plo);
	                remainder = 0;
	            }
	        }
        }
    }
}
