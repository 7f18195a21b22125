package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPredefinedReport;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.delivery.IPDDeliveryAverage;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.SelectionCriteria;

import java.awt.Dialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {
    private static final String COMMAND_FILE = "command.file";

    private IPDPlantProcess pdPlantProcess;
    private IPDProduct pdProduct;
    private IPDPlant pdPlant;
    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDResidentialItemScan pdResidentialItemScan;
    private IPDDeliveryAverage pdDeliveryAverage;
    private IPDPredefinedReport pdPredefinedReport;
    private IPDApplicationServer pdApplicationServer;
    private IPDWorkstation pdWorkstation;

    public void onProcessExecFinally( long absLogProcessJob_id ) throws ServerArchipelException
    {
        // set end timestamp if job is logged for this PlantProcess
        if( absLogProcessJob_id > 0 )
        {
            Main.getBean( LogProcessJob.class ).updateAbsLogProcessJobForEndTimestamp( absLogProcessJob_id );
        }
    }

    private void processSendContainerUsageReportByEmail( PlantProcess plantprocess ) throws Exception
    {
        SendReportsByEmail sendReportsByEmail = (SendReportsByEmail)Main.getBean( SendContainerUsageReportsByEmail.class );
        sendReportsByEmail.sendReportsByEmail( plantprocess, plantprocess.getAbsLogProcessJob() );
    }

    private void processImportPERLStockCounts( long plantId ) throws Exception
    {
        pdPlantProcess.processImportPERLStockCounts( plantId );
    }

    private void processDeliveryEfficiencyCheck( long plantId ) throws Exception
    {
        pdPlantProcess.processDeliveryEfficiencyCheck( plantId );
    }

    private void processChargeToProductWeekly( PlantProcess plantprocess ) throws Exception
    {
        pdPlantProcess.processChargeToProductWeekly( plantprocess );
    }

    private void processChargeToProductDaily( PlantProcess plantprocess ) throws Exception
    {
        pdPlantProcess.processChargeToProductDaily( plantprocess );
    }

    public boolean isWorkflowDialogLicensedForPlant( String dialogCode, long plantID )
    {
        boolean licensed = false;
        // A null or empty dialog code is never licensed, and the plant's dialog list is not loaded
        // at all.
        if( dialogCode == null || dialogCode.isEmpty() )
            return licensed;
        List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant( plantID );
        for( Dialogs licensedDialog : licensedDialogs )
        {
            if( licensedDialog.getCode().equals( dialogCode ) )
            {
                if( licensedDialog.isDemo() )
                {
                    java.util.Date demoEndDate = licensedDialog.getDemoEndDate();
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.setTime( demoEndDate );
                    // The demo stays licensed through its whole end day: one day is added to the
                    // end date before comparing, so an end date of the 10th still passes on the
                    // 10th and fails from the 11th on.
                    cal.add( Calendar.DAY_OF_YEAR, 1 );
                    Calendar currentDate = Calendar.getInstance();
                    // An expired demo breaks out with licensed still false, so a later matching
                    // entry for the same code is never consulted.
                    if( cal.before( currentDate ) )
                        break;
                }
                licensed = true;
                break;
            }
        }
        return licensed;
    }

    private List<DTOCode> getPlantsNotLicensedForWorkflowDialog( String dialogCode, List<Long> plantIDs ) throws ServerArchipelException
    {
        List<DTOCode> plantsNotLicensed = new ArrayList<DTOCode>();
        if( plantIDs != null && !plantIDs.isEmpty() )
            for( Long plantID : plantIDs )
            {
                if( !isWorkflowDialogLicensedForPlant( dialogCode, plantID ) )
                {
                    plantsNotLicensed.add( pdPlant.getPlantCodeAndNameByID( plantID ) );
                }
            }
        return plantsNotLicensed;
    }

    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs( List<String> dialogCodes, List<Long> plantIDs ) throws ServerArchipelException
    {
        Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<String, List<DTOCode>>();
        // An empty or null list of dialogs or plants gives an empty map; only dialogs with at
        // least one unlicensed plant become keys.
        if( dialogCodes == null || dialogCodes.isEmpty() || plantIDs == null || plantIDs.isEmpty() )
            return notLicensedDialogs;
        for( String dialogCode : dialogCodes )
        {
            List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog( dialogCode, plantIDs );
            if( notLicensedPlantIDs != null && !notLicensedPlantIDs.isEmpty() )
            {
                notLicensedDialogs.put( dialogCode, notLicensedPlantIDs );
            }
        }
        return notLicensedDialogs;
    }

    public void exportSystemSettingsPerPlant( Plant plant, String fileName ) throws ServerArchipelException
    {
        AppServer appServer = AppServer.getInstance();
        Path path = Paths.get( fileName );
        try
        {
            // The settings file is written in ISO-8859-1, so characters outside that set cannot be
            // written as they are.
            BufferedWriter fileOutput = Files.newBufferedWriter( path, Charset.forName( "ISO-8859-1" ) );
            Hashtable<String, SystemSettingMin> systemSettingPerPlant = appServer.getSystemSettingsList( plant );
            SystemSettingDebugProcessing systemSettingDebugProcessing = Main.getBean( SystemSettingDebugProcessing.class );
            systemSettingDebugProcessing.exportSystemSettingsPerPlant( fileOutput, systemSettingPerPlant );
        }
        catch( IOException e )
        {
            ExceptionHandlerServer.handle( e );
        }
    }

    /**
     * return list of bundle products & ProductSize
     *
     * @throws ServerArchipelException
     */
    public ArrayList dynamicGetAllBundleProducts( SelectionCriteria sc, long customerID, long productID, boolean distinct, String shortDesc ) throws ServerArchipelException
    {
        ArrayList bundleProductsList = new ArrayList();
        if( customerID < 1 )
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<ProductFinishingMethod>();
            ArrayList productsAndSizeList = pdProduct.dynamicGetBundleProductsCollection( sc, productID, shortDesc, distinct );
            // With a begin row of zero the raw product and size rows are returned as they are,
            // without expanding them per finishing method.
            if( sc.getBeginRow() == 0 )
            {
                return productsAndSizeList;
            }
            // Rows come grouped by product, so finishing methods are loaded only when the product
            // ID changes; this relies on rows of one product being adjacent, otherwise the same
            // product is looked up again.
            long previousProductID = -1;
            for( Iterator<BundleProduct> it = productsAndSizeList.iterator(); it.hasNext(); )
            {
                BundleProduct product = it.next();
                if( previousProductID != product.getID() )
                {
                    productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods( product.getID() );
                }
                previousProductID = product.getID();
                // Each product row yields one bundle product per finishing method, so a product
                // without finishing methods contributes nothing.
                for( ProductFinishingMethod productFinishingMethod : productFinishingMethodList )
                {
                    BundleProduct bundleProduct = createNewBundleProduct( product, productFinishingMethod );
                    bundleProductsList.add( bundleProduct );
                }
            }
            return bundleProductsList;
        }
        else
        {
            bundleProductsList = pdProduct.dynamicGetBundleProductsCollectionForCustomer( sc, customerID, shortDesc, distinct );
        }
        return bundleProductsList;
    }

    public List<BundleProduct> getAllBundleProducts( long customerID, long productID, boolean distinct, String shortDesc ) throws ServerArchipelException
    {
        List<BundleProduct> bundleProductsList = new ArrayList<BundleProduct>();
        if( customerID < 1 )
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<ProductFinishingMethod>();
            List<BundleProduct> productsAndSizeList = pdProduct.getBundleProductsCollection( productID, shortDesc, distinct );
            // Same expansion as the paged variant: finishing methods are reloaded only when the
            // product ID changes between consecutive rows.
            long previousProductID = -1;
            for( Iterator<BundleProduct> it = productsAndSizeList.iterator(); it.hasNext(); )
            {
                BundleProduct product = it.next();
                if( previousProductID != product.getID() )
                {
                    productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods( product.getID() );
                }
                previousProductID = product.getID();
                for( ProductFinishingMethod productFinishingMethod : productFinishingMethodList )
                {
                    BundleProduct bundleProduct = createNewBundleProduct( product, productFinishingMethod );
                    bundleProductsList.add( bundleProduct );
                }
            }
            return bundleProductsList;
        }
        else
        {
            bundleProductsList = pdProduct.getBundleProductsCollectionForCustomer( customerID, shortDesc, distinct );
        }
        return bundleProductsList;
    }

    private BundleProduct createNewBundleProduct( BundleProduct product, ProductFinishingMethod productFinishingMethod )
    {
        BundleProduct bundleProduct = new BundleProduct( product.getID() );
        bundleProduct.setPack( product.isPack() );
        bundleProduct.setCode( product.getCode() );
        // Only the description in the session's current language is carried over.
        bundleProduct.addDescription( product.getDescription( getSession().getCurrentLanguage() ) );
        bundleProduct.setShortDescription( product.getShortDescription() );
        // Only the first size of the source product is copied, so the source must carry at least
        // one size.
        bundleProduct.addProductSize( (ProductSize)( product.getAllProductSizes().get( 0 ) ) );
        bundleProduct.addProductFinishingMethod( productFinishingMethod );
        return bundleProduct;
    }

    private void processCreateResidentialInscan( PlantProcess plantprocess ) throws SQLException, ServerArchipelException
    {
        pdResidentialItemScan.processCreateResidentialInscan( plantprocess );
    }

    private void processFillDeliveryAverage( PlantProcess plantprocess ) throws SQLException, ServerArchipelException
    {
        pdDeliveryAverage.processFillDeliveryAverage( plantprocess );
    }

    public void storeFixedInfo( String[] fixedInfo, long systemUserID, Timestamp currentTime ) throws ServerArchipelException
    {
        long dialogID = -1;
        long predefinedReportID = -1;
        ArrayList<PredefinedReport> list = null;
        // One PredefinedReport is reused for every record, so each field that differs per record
        // must be set again inside the loop; the ID is reset to -1 for that reason.
        PredefinedReport predefs = new PredefinedReport();
        predefs.setDialogs( new Dialogs( -1 ) );
        predefs.setSystemUserID( systemUserID );
        predefs.setTimestamp( currentTime );
        SelectionCriteria sc = new SelectionCriteria();
        // The array is read in records of five: dialog code, report file name, then Dutch, English
        // and German descriptions. Integer division drops a trailing partial record, so 12 entries
        // give two records and the last two are ignored.
        for( int i = 0; i < fixedInfo.length / 5; i++ )
        {
            predefs.setRptFileName( fixedInfo[ ( i * 5 ) + 1 ] );
            predefs.setNlDescription( fixedInfo[ ( i * 5 ) + 2 ] );
            predefs.setEnDescription( fixedInfo[ ( i * 5 ) + 3 ] );
            predefs.setGeDescription( fixedInfo[ ( i * 5 ) + 4 ] );
            try
            {
                dialogID = HelperService.getIDByCode( "DIALOGS", "CODE", "DIALOG_ID", fixedInfo[ ( i * 5 ) + 0 ] );
            }
            catch( Exception ex )
            {
                String msg = "Predefined report " + fixedInfo[ ( i * 5 ) + 1 ] + " " + "not inserted because dialog" + " " + fixedInfo[ ( i * 5 ) + 0 ] + " " + "not found" + ".";
                ExceptionHandlerServer.addToLogOnly( msg, 2 );
                // A record whose dialog code cannot be resolved is only logged and skipped; the
                // remaining records are still stored.
                continue;
            }
            predefs.getDialogs().setID( dialogID );
            predefs.setID( -1 );
            try
            {
                sc.resetConditions();
                sc.addCondition( "dialogs", 1, dialogID, 9 );
                sc.addCondition( "rptFileName", 1, fixedInfo[ ( i * 5 ) + 1 ], 9 );
                list = pdPredefinedReport.getCollection( sc );
                // An existing report is updated only when exactly one row matches dialog and file
                // name; none or several matches lead to a new row being created.
                if( list.size() == 1 )
                {
                    predefinedReportID = list.get( 0 ).getID();
                    predefs.setID( predefinedReportID );
                }
            }
            catch( NoDataFoundException exNoData )
            {
            }
            if( predefs.getID() > 0 )
            {
                pdPredefinedReport.storeInfo( predefs );
            }
            else
            {
                pdPredefinedReport.createInfo( predefs );
            }
        }
    }

    public void setInactiveDialogs( LicInfo licInfo ) throws Exception
    {
        ArrayList<Dialogs> dlgs = new ArrayList<Dialogs>();

        for( int i = 0; i < licInfo.getPlants().size(); i++ )
        {
            PlantInfo plantInfo = (PlantInfo)licInfo.getPlants().get( i );
            for( int j = 0; j < plantInfo.getModuleList().size(); j++ )
            {
                Module module = (Module)plantInfo.getModule( j );
                dlgs.addAll( module.getDialogList() );
            }
        }

        // Without any licensed dialog nothing is deactivated and FlagOptions are left untouched.
        if( dlgs.size() <= 0 )
            return;

        // Tracks whether any licensed dialog has the code DeliveryNote; it is passed on together
        // with the code list.
        boolean isDeliveryNote = ( (Dialogs)dlgs.get( 0 ) ).getCode().equals( "DeliveryNote" );
        StringBuilder strCodes = new StringBuilder();
        ABSUtil.concatenateStringsToStringBuilder( strCodes, "'" + ( (Dialogs)dlgs.get( 0 ) ).getCode() + "'" );
        // Builds a quoted, comma separated list of distinct codes, for example 'A','B'. Each code
        // is compared with all earlier entries, so a code licensed for several plants or modules
        // appears once.
        for( int i = 1; i < dlgs.size(); i++ )
        {
            String dlgCode = ( (Dialogs)dlgs.get( i ) ).getCode();
            boolean found = false;
            for( int j = 0; j < i; j++ )
            {
                if( dlgCode.equals( ( (Dialogs)dlgs.get( j ) ).getCode() ) )
                {
                    found = true;
                    break;
                }
            }

            if( found == false )
            {
                ABSUtil.concatenateStringsToStringBuilder( strCodes, ",'" + dlgCode + "'" );
                if( isDeliveryNote == false )
                    isDeliveryNote = dlgCode.equals( "DeliveryNote" );
            }
        }

        // 1. Now LicInfo has only the active dialogs configured for this server,
        // 2. Deactivate all Dialogs, which are not active for at least one plant
        pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense( isDeliveryNote, strCodes );

        // 3. Delete from FlagOptions
        pdApplicationServer.deleteFromFlagOptions();
    }

    /**
     * Get the workstation object based on the station number
     */
    public Workstation getWorkstationForLoginWebMobileUser( String stationNo )
    {
        Workstation ws = null;
        try
        {
            // Any failure, including a workstation without business unit or plant, is logged and
            // reported as an invalid web service workstation.
            ws = (Workstation)pdWorkstation.getWorkstation( stationNo, false, true );
            pdPlant.loadInfo( ( (Plant)ws.getBusinessUnit().getPlant() ) );
        }
        catch( Exception e )
        {
            ExceptionHandlerServer.addToLog( "Unable to retrieve workstation code: " + stationNo );

            throw new InvalidWebServiceWorkstationException();
        }

        return ws;
    }

    public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck()
    {
        try
        {
            return pdApplicationServer.getDBConsistencyCheck();
        }
        catch( ServerArchipelException e )
        {
            ExceptionHandlerServer.handleWithLogOnly( e, "" );
        }
        // Null is returned when the check fails; the error is only logged.
        return null;
    }

    /**
     * Get all plant-processes attached to this server
     *
     * @throws ServerArchipelException
     */
    public ArrayList<PlantProcess> getAllServerProcesses( boolean newSchedMechanism, long appServerClusterId, String hostName, int portNumber ) throws ServerArchipelException
    {
        ArrayList<PlantProcess> al = null;
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            // The new scheduling mechanism selects processes by cluster ID; otherwise they are
            // matched by server host name and port.
            if( newSchedMechanism )
            {
                sc.addCondition( "APPSERVERCLUSTER_ID", 1, appServerClusterId, 9 );
            }
            else
            {
                sc.addCondition( "appServerName", 1, hostName, 9 );
                sc.addCondition( "appServerPort", 1, portNumber, 9 );
            }
            sc.addCondition( "active", 1, true, 9 );
            al = pdPlantProcess.getCollection( sc );

            // if there is no Fax license don't show that plantprocess
            for( Iterator<PlantProcess> it = al.iterator(); it.hasNext(); )
            {
                PlantProcess pp = it.next();
                // Processes 26, 27 and 28 are shown only for plants holding FAXMODULE; any failure
                // while checking the license counts as no license and the process is dropped.
                if( pp.getPlant() != null && ( pp.getProcess().getID() == 28L || pp.getProcess().getID() == 26L || pp.getProcess().getID() == 27L ) )
                {
                    boolean hasFaxLicense = false;
                    try
                    {
                        hasFaxLicense = AppServer.getInstance().hasModule( pp.getPlant().getCode(), "FAXMODULE" );
                    }
                    catch( Exception ex )
                    {
                        hasFaxLicense = false;
                    }
                    if( hasFaxLicense == false )
                    {
                        it.remove();
                    }
                }
            }
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handle( ex, ABSResourceBundle.getBundle( "ServerMessages_Res" ).getString( "msgFail_to_load" ) );
        }
        // If loading fails the error is handed to the handler and al may still be null.
        return al;
    }

    public ApplicationServer refreshAppicationServerInfo( String hostName, int serverPort, String serverKey )
    {
        ApplicationServer myAppServer = null;
        try
        {
            // The host name is matched in upper case and stored in upper case on the returned
            // server.
            myAppServer = pdApplicationServer.getRegisteredServer( hostName.toUpperCase().toUpperCase(), serverPort );
            myAppServer.setServerName( hostName.toUpperCase() );
            myAppServer.setServerPort( serverPort );
            myAppServer.setServerKey( serverKey );
        }
        catch( ServerArchipelException ex )
        {
            ExceptionHandlerServer.handleWithLogOnly( ex, "" );
        }
        // Null is returned when the server lookup fails, so callers must expect it.
        return myAppServer;
    }

    public Dialogs findDialogByCode( ArrayList<Dialogs> allDlgs, String code )
    {
        // Returns the first dialog with an equal code, or null when none matches.
        for( int i = 0; i < allDlgs.size(); i++ )
        {
            Dialogs dlg = (Dialogs)allDlgs.get( i );
            if( dlg.getCode().equals( code ) )
                return dlg;
        }
        return null;
    }

    public File getDirectoryName( boolean forCreateDatabase ) throws ServerArchipelException
    {
        File dir = new File( "" );
        try
        {
            String dirName;
            dirName = ABSFolders.getInstance().getSQLScriptsFolder();
            // For database creation the create database folder replaces the general SQL scripts
            // folder.
            if( forCreateDatabase )
            {
                dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
            }
            dir = new File( dirName );
            if( !dir.isDirectory() )
            {
                throw new ServerArchipelException( "Directory " + dirName + " " + "not found" + ".", "" );
            }
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handle( ex, " " );
        }

        // A missing folder raises an exception that is passed to the handler; if the handler does
        // not throw, the empty path object is returned.
        return dir;
    }

    public String getFileName( File dir, String templateFileName ) throws ServerArchipelException
    {
        String fileName = null;
        final String template = templateFileName;
        FilenameFilter ff;
        try
        {
            ff = new FilenameFilter() {
                @Override
                public boolean accept( File dir, String name )
                {
                    // Matches names that start with the template and end in .sql, both ignoring
                    // case.
                    if( name.toLowerCase().startsWith( template.toLowerCase() ) && name.toLowerCase().endsWith( ".sql" ) )
                    {
                        return true;
                    }
                    return false;
                }
            };
            String[] files = dir.list( ff );
            if( files != null && files.length > 0 )
            {
                // The last entry of the listing is taken; File.list gives no guaranteed order, so
                // which match wins depends on the file system.
                fileName = dir + String.valueOf( File.separatorChar ) + files[ files.length - 1 ];
            }
            else
            {
                throw new ServerArchipelException( "No file starting with " + templateFileName + " " + "found" + ".", "" );
            }
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handle( ex, " " );
        }

        return fileName;
    }

    public void updateSystemSettingsForNewPlants( String dirCreateDatabase, String fileSystemSettings )
    {
        File f = null;
        OutputStreamWriter fileOutput = null;
        try
        {
            // The array holds exactly the eleven script lines written below; adding a line
            // requires raising its size.
            String[] line = new String[ 11 ];
            String logName = dirCreateDatabase + String.valueOf( File.separatorChar ) + "insertnewplantsfromlicense.log";
            int i = 0;
            // Any SQL error ends SQL*Plus with the SQL code, so the script stops at the first
            // failure.
            line[ i++ ] = "whenever sqlerror exit sql.sqlcode\r\n";
            line[ i++ ] = "set echo on\r\n";
            line[ i++ ] = "set define off\r\n";
            line[ i++ ] = ( "spool \"" + logName ) + "\"" + "\r\n";
            line[ i++ ] = "clear sql;\r\n";
            line[ i++ ] = ( "@\"" + fileSystemSettings ) + "\"" + "\r\n";
            line[ i++ ] = "clear sql;\r\n";
            line[ i++ ] = "set define on\r\n";
            line[ i++ ] = "set echo off\r\n";
            line[ i++ ] = "spool off\r\n";
            line[ i++ ] = "exit\r\n";
            String commandFileName = COMMAND_FILE;
            f = new File( dirCreateDatabase + File.separator + commandFileName );
            // An old command file is removed first so the script is always written fresh.
            f.delete();
            f.createNewFile();
            fileOutput = new FileEncodingWriter( f );
            for( i = 0; i < line.length; i++ )
            {
                fileOutput.write( line[ i ] );
            }
            fileOutput.flush();
            fileOutput.close();

            String dbUrl = ServerMgr.getInstance().getDBConnectionURL();
            String selectedUserName = ServerMgr.getInstance().getDBUser();
            String selectedUserPassword = ServerMgr.getInstance().getDBPassword();

            // The command runs sqlplus from the database home with user, password and connect
            // string, and starts the generated command file from the create database folder.
            String command = ServerMgr.getInstance().getDatabaseHomeDir() + File.separator + "bin" + File.separator + "sqlplus " + selectedUserName + "/" + selectedUserPassword + "@" + dbUrl + " " + "\"" + "@"
                    + dirCreateDatabase + File.separator + commandFileName + "\"";

            ABSUtil.executeCommand( ExceptionHandlerServer.getErrorLog(), command );
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handleWithDialog( (Dialog)null, ex, "Failed to run System Settings script on new plants!" );
        }
        finally
        {
            try
            {
                // The writer is already closed on success; closing again here covers the paths
                // where an exception left it open.
                if( fileOutput != null )
                {
                    fileOutput.close();
                    fileOutput = null;
                }
                f = null;
            }
            catch( IOException ex )
            {
            }
        }
    }
}
