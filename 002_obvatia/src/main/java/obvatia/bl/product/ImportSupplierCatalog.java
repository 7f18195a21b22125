/*
 * Imports a supplier's catalog from text lines already held in memory, one line per product size,
 * and creates, changes or inactivates the supplier products and their prices for a given start
 * date. initialize stores its inputs, sets up the date and number formats and the log charset,
 * then runs the whole import at once. importLines opens a time-stamped log file and parses each
 * line by the import format: formats 1 and 3 are comma separated, format 2 is semicolon separated.
 * It hands the columns to a processor that finds the supplier product by supplier, product code
 * and size code and applies the ADD, CHG or DEL action. The shared counters added, changed,
 * inactivated and errors feed the closing summary, and every message goes to both the progress
 * listener and the log file.
 */
package obvatia.bl.product;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSizePerSupProduct;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.product.IPDSupplierProductPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ImportSupplierCatalog implements IImportSupplierCatalog,MethodObject{
      // flags
      boolean debug=false; // if true no transactions are committed
      /**
       * Callback for the caller; importLines wraps it in a ProxyCallbackProgressListener, which
       * gets every message shown in the log.
       */
      CallbackObject progressListener;
      /**
       * Built from the id alone in initialize; pdSupplier.loadInfo fills in the number and name
       * for the header, and its id is part of the lookup key on every line.
       */
      Supplier supplier;
      /**
       * Selects the log name, header text, parser and processor. A value other than 1, 2 or 3
       * makes importLines return before any log file is opened, with only the finally block's
       * endProcess run.
       */
      int importFormat;
      String fileName;
      /**
       * Start date of every price row the import creates. A CHG also uses it as the key to find
       * the existing price row when a price for this date already exists.
       */
      Date startDate;
      /**
       * Raw lines, each cast to String in turn. Null counts as zero lines: the progress bar gets
       * size 0 and the loop body never runs.
       */
      ArrayList linesFile;
      Session session;

	  /**
	   * Log file prefix for formats 1 and 2; format 3 uses LOG_NAME_STEP.
	   */
	  private final static String LOG_NAME = "ImportRedKap";
	  private final static String LOG_NAME_STEP = "ImportStep";

      private final static char SPACE = ' ';
      /**
       * Separates the fields of formats 1 and 3; SEPARATOR does the same for format 2.
       */
      private final static char COMMA_SEPARATOR = ',';
      private final static char SEPARATOR = ';';
      /**
       * Ends every log line with a carriage return and line feed, on any platform.
       */
      private final static String NEWLINE = "\r\n";
      private final static String UNDERSCORE = "_";
      private final static String DASH = "-";
      /**
       * CHAR_MIN and CHAR_MAX bound the printable ASCII range that checkLegal accepts, from the
       * space up to the tilde.
       */
      private final static Character CHAR_MIN = ' ';
      private final static Character CHAR_MAX = '~';

      /**
       * Builds the time stamp in log file names; created in initialize.
       */
      private SimpleDateFormat dateTimeFormat;
      /**
       * Parses prices with '.' as the only decimal separator. Each processor first rewrites the
       * price text into that form.
       */
      private DecimalFormat floatFormat;
      protected NumberFormat numberFormat = NumberFormat.getInstance();

      /**
       * The counters start at zero for each instance and are only ever incremented. The summary in
       * importLines prints them.
       */
      long added=0;
      long changed=0;
      long inactivated=0;
      long errors=0;
      /**
       * Data access objects used on every line: pdSupplier loads the supplier header data, and the
       * other three create, load and store product, price and link rows.
       */
      IPDSupplier pdSupplier;
      IPDSupplierProduct pdSupplierProduct;
      IPDSupplierProductPrice pdSupplierProductPrice;
      IPDProductSizePerSupProduct pdProductSizePerSupProduct;

      /**
       * Encoding of the log file, taken from the EXPORTCHARSET setting in initialize.
       */
      protected String charsetName = "";


    /**
     * Stores the inputs and then runs the import synchronously, so it returns only after every
     * line has been handled. The data access fields must already be set, because importLines uses
     * pdSupplier straight away.
     */
    public void initialize(CallbackObject pl, long supplierID, int importFormat, String fileName, Date startDate,
                               ArrayList linesFile, Session session) throws ServerArchipelException{
          this.progressListener = pl;
          supplier = new Supplier(supplierID);
          this.importFormat = importFormat;
          this.fileName = fileName;
          this.startDate = startDate;
          this.linesFile = linesFile;
          this.session = session;
          // Quoted parts of the pattern are literal, so the stamp reads underscore, year-month-day
          // digits, underscore, hour, the letter h, minutes. Since importLines also inserts
          // UNDERSCORE after the prefix, the file name has two underscores before the date.
          dateTimeFormat = new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");

          // Fixing the decimal separator to '.' makes price parsing independent of the server's
          // default locale.
          DecimalFormatSymbols symbols = new DecimalFormatSymbols();
          symbols.setDecimalSeparator('.');
          floatFormat = new DecimalFormat("#########0.0#", symbols);
          floatFormat.setRoundingMode(RoundingMode.HALF_UP);

          // If the setting cannot be read, the error is only logged and 0 is used. ABSUtil then
          // maps the number to a charset name.
          int chset = 0;
          try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
          charsetName = ABSUtil.getCharsetForSystemSetting(chset);
          // The import runs inside initialize; no separate start call exists in this class.
          importLines();
    }

    /**
     * Drives one whole import: it sets up the log, writes the header, handles each line with
     * per-line error counting, writes the totals, and always closes the log and ends the progress
     * process.
     */
    private void importLines()throws ServerArchipelException{
      FileOutputStream los = null;
      OutputStreamWriter oswlog = null;
      // startProcess and endProcess are paired. endProcess sits in the finally block, so it also
      // runs after a cancel, an error or the early return for an unknown format.
      ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressListener);
      try{
        proxyPL.startProcess();
        // Must run before the header, which prints the supplier number and name. A failure here
        // skips the whole import through the generic catch.
        this.pdSupplier.loadInfo(supplier);
		File logFile = null;

      	// Picks the log file name. The default case returns before any file or writer exists, so
      	// the finally block has nothing to close.
      	switch(importFormat)
          {
			case 1 :
				  logFile = new File(ABSFolders.getInstance().getLogFolder(), LOG_NAME + UNDERSCORE + dateTimeFormat.format(new java.util.Date()) + ".log");
			break;
			case 2 :
				  logFile = new File(ABSFolders.getInstance().getLogFolder(), LOG_NAME + UNDERSCORE + dateTimeFormat.format(new java.util.Date()) + ".log");
			break;
			case 3 :
				  logFile = new File(ABSFolders.getInstance().getLogFolder(), LOG_NAME_STEP + UNDERSCORE + dateTimeFormat.format(new java.util.Date()) + ".log");
			break;
			default :
			return;
          }

          // The second argument appends when the file already exists. The name only has minute
          // precision, so two imports started in the same minute for the same format share one
          // file.
          los = new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
          // An unsupported charset name throws here, and the generic catch ends the import before
          // any line is read.
          oswlog = new OutputStreamWriter(los, charsetName);
        String msg="";
        msg = "Import Supplier Catalog - format ";

        // Supplier import format
      	switch(importFormat)
          {
        	  case 1: msg +="Red Kap";
        	  break;
        	  case 2: msg +="Standard Suppliers format";
        	  break;
        	  case 3: msg +="Step";
        	  break;
        	  default:
        	  return;
          }
        showMessage(proxyPL, oswlog, msg);
        showMessage(proxyPL,oswlog,"Filename: " + fileName);
        showMessage(proxyPL,oswlog, "Supplier: " + formatLong(supplier.getSupplierNumber(),10)+ SPACE +supplier.getName());
        showMessage(proxyPL,oswlog, "Import date: "+ ABSUtil.getDefaultDateFormat().format(new java.util.Date()));
        showMessage(proxyPL, oswlog, "");
        // The widths 30, 20 and 50 match the columns that the row-level showMessage overloads
        // write for each line.
        showMessage(proxyPL,oswlog,formatString("Code",30) + SPACE + formatString("Size",20) +
            SPACE + formatString("Description",50) + SPACE + "Remark");

        proxyPL.setNoOfUnitsBar(this.linesFile==null ? 0 : this.linesFile.size());

        // Lines are handled one at a time in list order. Each line's database work is committed or
        // rolled back before the next one starts.
        for (int i=0;this.linesFile !=null && i<this.linesFile.size();++i){
          String line = (String) this.linesFile.get(i);

          // Only parse failures are caught here. Each processor handles its own database and
          // runtime errors, so one bad line never ends the loop.
          try {
            switch(importFormat)
            {
              case 1 :
                RedKapColumns cols1 = getRedKapColumns(line);
                processRedKapColumns(proxyPL, oswlog, cols1,importFormat);
              break;
          	  case 2:
                 RedKapColumns cols2 = getSTDSUPPLIERColumns(line);
                 processRedKapColumns(proxyPL, oswlog, cols2, importFormat);
              break;
              case 3:
                StepColumns cols3 = getStepColumns(line);
                processStepColumns(proxyPL, oswlog, cols3);
              break;
              default :
                return;
            } // switch
          }
          catch(IllegalCharactersException ice){
              showMessage(proxyPL, oswlog, "Illegal characters in line");
              this.errors++;
          }
          catch(WrongFormatException wfe){
            showMessage(proxyPL, oswlog, "Invalid line format");
            this.errors++;
          }

          // The bar advances for every line, whether it succeeded or failed.
          proxyPL.incrementBar();
        }

        this.showMessage(proxyPL, oswlog, "");
        // Every label plus its padding is 33 characters wide. For example, "Number of products
        // added:" is 25 characters plus 8 spaces, and "Number of products inactivated:" is 31 plus
        // 2. So the five-wide, right-aligned numbers line up.
        int maxCharsTotals = 5;
        this.showMessage(proxyPL, oswlog,"Number of products added:" + spaces(8) + formatLong(this.added, maxCharsTotals));
        this.showMessage(proxyPL, oswlog,"Number of products changed:" + spaces(6) + this.formatLong(this.changed, maxCharsTotals));
        this.showMessage(proxyPL, oswlog, "Number of products inactivated:" + spaces(2)+ this.formatLong(this.inactivated, maxCharsTotals));
        this.showMessage(proxyPL, oswlog,"Number of errors encountered:" + spaces(4) + this.formatLong(this.errors, maxCharsTotals));

      }
      catch( ProcessCancelledException pce){
      }
      catch(Exception ex){
          ExceptionHandlerServer.handle(ex);
      }
      finally{
        // Closing the writer first flushes its buffered text into the file stream before that
        // stream is closed.
        try {
          if (oswlog != null)
            oswlog.close();
          if (los != null)
            los.close();
        }
        catch (Exception ex) {
          try {
            ExceptionHandlerServer.handle(ex, "","",false,true);
          }
          catch(Exception ex2){}
        }
        proxyPL.endProcess(this.session);
      }
    }



  /**
   * Format 1 has seven comma-separated fields: action, product code, two size codes, category
   * code, description and price. The price takes everything after the sixth comma, so a price such
   * as 1,234.50 keeps its comma, and a description cannot contain one.
   */
  private RedKapColumns getRedKapColumns(String line) throws IllegalCharactersException,WrongFormatException{
    if (line == null)
      return null;
    try {
      RedKapColumns cols = new RedKapColumns();

      // A missing comma gives -1. The first substring that ends at that -1 then throws, and this
      // is turned into WrongFormatException. For example, with only five commas endcol6 is -1, and
      // the description substring fails.
      int endcol1 = line.indexOf(COMMA_SEPARATOR);
      int endcol2 = line.indexOf(COMMA_SEPARATOR, endcol1 + 1);
      int endcol3 = line.indexOf(COMMA_SEPARATOR, endcol2 + 1);
      int endcol4 = line.indexOf(COMMA_SEPARATOR, endcol3 + 1);
      int endcol5 = line.indexOf(COMMA_SEPARATOR, endcol4 + 1);
      int endcol6 = line.indexOf(COMMA_SEPARATOR, endcol5 + 1);

      // Only the action is trimmed. The codes keep any surrounding spaces, and these become part
      // of the lookup key.
      cols.action = this.checkLegal(line.substring(0, endcol1));
      if (cols.action != null)
        cols.action = cols.action.trim();
      cols.productCode = this.checkLegal(line.substring(endcol1 + 1, endcol2));
      cols.sizeCode1 = this.checkLegal(line.substring(endcol2 + 1, endcol3));
      cols.sizeCode2 = this.checkLegal(line.substring(endcol3 + 1, endcol4));
      // category code is validated but not used
      String cat_code = this.checkLegal(line.substring(endcol4 + 1,endcol5));
      cols.description =  this.checkLegal(line.substring(endcol5 + 1, endcol6));
      cols.price = this.checkLegal(line.substring(endcol6 + 1, line.length()));
      return cols;
    }
    catch (IllegalCharactersException ice) {
      throw ice;
    }
    catch (Exception iae) {
      throw new WrongFormatException();
    }
  }
  
 /**
  * Format 3 has ten comma-separated fields: action, product code, two size codes, description,
  * price, laundry product code and two laundry size codes. The last field takes the rest of the
  * line, and every field goes through checkLegal.
  */
 private StepColumns getStepColumns(String line) throws IllegalCharactersException,WrongFormatException{
    if (line == null)
      return null;
    try {
      StepColumns cols = new StepColumns();

      int endcol1 = line.indexOf(COMMA_SEPARATOR);
      int endcol2 = line.indexOf(COMMA_SEPARATOR, endcol1 + 1);
      int endcol3 = line.indexOf(COMMA_SEPARATOR, endcol2 + 1);
      int endcol4 = line.indexOf(COMMA_SEPARATOR, endcol3 + 1);
      int endcol5 = line.indexOf(COMMA_SEPARATOR, endcol4 + 1);
      int endcol6 = line.indexOf(COMMA_SEPARATOR, endcol5 + 1);
      int endcol7 = line.indexOf(COMMA_SEPARATOR, endcol6 + 1);
      int endcol8 = line.indexOf(COMMA_SEPARATOR, endcol7 + 1);
      int endcol9 = line.indexOf(COMMA_SEPARATOR, endcol8 + 1);

      cols.action = this.checkLegal(line.substring(0, endcol1));
      if (cols.action != null)
        cols.action = cols.action.trim();
      cols.productCode = this.checkLegal(line.substring(endcol1 + 1, endcol2));
      cols.sizeCode1 = this.checkLegal(line.substring(endcol2 + 1, endcol3));
      cols.sizeCode2 = this.checkLegal(line.substring(endcol3 + 1, endcol4));
      cols.description = this.checkLegal(line.substring(endcol4 + 1, endcol5));
      cols.price = this.checkLegal(line.substring(endcol5 + 1, endcol6));
      cols.laundryProductCode = this.checkLegal(line.substring(endcol6 + 1,endcol7));
      cols.laundrySizeCode1 = this.checkLegal(line.substring(endcol7 + 1,  endcol8));
      cols.laundrySizeCode2 = this.checkLegal(line.substring(endcol8 + 1,  line.length()));
      return cols;
    }
    catch (IllegalCharactersException ice) {
      throw ice;
    }
    catch (Exception iae) {
      throw new WrongFormatException();
    }
  }
  
  
  
  

  // parses a line in the standard supplier format (semicolon separated)
  private RedKapColumns getSTDSUPPLIERColumns(String line) throws IllegalCharactersException,WrongFormatException{
	    // Same seven-field layout as format 1, but split on semicolons. Only the action goes
	    // through checkLegal; the other fields are taken exactly as they appear in the line.
	    if (line == null)
	      return null;
	    try {
	      RedKapColumns cols = new RedKapColumns();

	      int endcol1 = line.indexOf(SEPARATOR);
	      int endcol2 = line.indexOf(SEPARATOR, endcol1 + 1);
	      int endcol3 = line.indexOf(SEPARATOR, endcol2 + 1);
	      int endcol4 = line.indexOf(SEPARATOR, endcol3 + 1);
	      int endcol5 = line.indexOf(SEPARATOR, endcol4 + 1);
	      int endcol6 = line.indexOf(SEPARATOR, endcol5 + 1);

	      cols.action = this.checkLegal(line.substring(0, endcol1));
	      if (cols.action != null)
	        cols.action = cols.action.trim();
	      cols.productCode = line.substring(endcol1 + 1, endcol2);
	      cols.sizeCode1 = line.substring(endcol2 + 1, endcol3);
	      cols.sizeCode2 = line.substring(endcol3 + 1, endcol4);
	      String cat_code = line.substring(endcol4 + 1, endcol5);
	      cols.description =  line.substring(endcol5 + 1, endcol6);
	      // The description is capped at 50 characters, and the full text is kept as the remark.
	      // For example, a 60-character description stores all 60 as the remark and the first 50
	      // as the description. Shorter descriptions leave the remark null.
	      if(cols.description.length()>50) {
	    	  cols.remark= cols.description;
	    	  cols.description= cols.description.substring(0,50);  
	      }
	      // The price is the rest of the line after the sixth semicolon.
	      cols.price = line.substring(endcol6 + 1, line.length());
	      return cols;
	    }
	    catch (IllegalCharactersException ice) {
	      throw ice;
	    }
	    catch (Exception iae) {
	      throw new WrongFormatException();
	    }
	  }


  /**
   * Applies one format 1 or format 2 line. It validates the action, code and price, builds the
   * product and price objects, looks up an existing product, and then runs the ADD, CHG or DEL
   * branch. Each branch that writes commits on its own.
   */
  private void processRedKapColumns(ProxyCallbackProgressListener pl, OutputStreamWriter log, RedKapColumns cols,int importFormat){
    try {
      // The action must be exactly ADD, CHG or DEL in upper case; it was already trimmed, so
      // spaces around it do not matter.
      if (cols.action == null || cols.action.length() == 0 ||
          !(cols.action.equals("ADD") || cols.action.equals("CHG") || cols.action.equals("DEL"))) {
        this.errors++;
        showMessage(pl, log, cols,"Invalid action");
        return;
      }
      if (cols.productCode == null || cols.productCode.length() == 0) {
        this.errors++;
        showMessage(pl, log, cols,"No product code");
        return;
      }
      double purchasePrice=0;
      try{
        // Format 1 treats commas as thousands separators. "1,234" becomes "1,234.00" and then
        // "1234.00", which parses to 1234.0. "12.5" only loses any commas.
        if(importFormat==1) {
           if (cols.price.indexOf(".") < 0)
       	  cols.price = cols.price.trim() + ".00";
           cols.price = cols.price.replaceAll(",", "");
        }
        // check Standard Suppliers Importformat
        else if(importFormat==2) {
           if(cols.price.indexOf(",")<0 && cols.price.indexOf(".")<0) {
         	 cols.price = cols.price.trim() + ".00";
           }
           if(cols.price.indexOf(",")>-1) {
           	 cols.price= cols.price.replace(".", "").replace(",", ".");
           }
           
        }
       
        // A text with no leading number throws ParseException, and the line then counts as an
        // invalid price.
        purchasePrice = floatFormat.parse(cols.price).doubleValue();
      }
      catch(Exception ex){
        this.errors++;
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
        showMessage(pl, log, cols,"Invalid purchase price");
        return;
      }

      // supplierproduct
      SupplierProduct supplierProduct = new SupplierProduct();
      supplierProduct.setSupplier(this.supplier);
      supplierProduct.setSupplierProductCode(cols.productCode);
      // The size codes are joined with "/" for format 1 and with "-" for format 2. So "M" and "32"
      // become "M/32" or "M-32", and the same sizes give different lookup keys in the two formats.
      if(importFormat==1)
      	 supplierProduct.setSupplierSizeCode(cols.sizeCode1 + "/" + cols.sizeCode2);
      else if(importFormat==2) {
         supplierProduct.setSupplierSizeCode(cols.sizeCode1 + "-" + cols.sizeCode2);
      }
      supplierProduct.setSupplierProductDescription(cols.description);

      // These defaults are written when a product is created. The change branch calls load before
      // it overwrites the description and remark.
      SupplierDelDays sdd= new SupplierDelDays();
      sdd.setDays(1);
      supplierProduct.setDeliveryDay(sdd);
      supplierProduct.setMinOrderQty(1);
      supplierProduct.setBoxQuantity(1);
      supplierProduct.setUnique(false);
      supplierProduct.setActive(true);
      supplierProduct.setRemark(cols.remark);


      //supplierproductprice
      SupplierProductPrice supplierProductPrice = new SupplierProductPrice();
      supplierProductPrice.setSupplierProduct(supplierProduct);
      supplierProductPrice.setStartDate(this.startDate);
      supplierProductPrice.setPrice(purchasePrice);
      // Only format 2 price rows get the copy flag set to 1.
      if(importFormat==2) {
          supplierProductPrice.setUseForPriceCopy(1);
      }


      try {
        // check if product exists
        try {
          // Finds the product by supplier id, product code and size code. When no row matches,
          // ExhaustedResultSetException leads to -1, which the branches below test with <= 0 to
          // mean "not found".
          supplierProduct.setID(HelperService.getIDByCode("SUPPLIERPRODUCT", "SUPPLIERPRODUCT_ID",
                                                  "SUPPLIER_ID",this.supplier.getID(),
                                                  "SUPPLIERPRODUCTCODE",supplierProduct.getSupplierProductCode(),
                                                  "SUPPLIERSIZECODE",supplierProduct.getSupplierSizeCode()));
        }
        catch (ExhaustedResultSetException ers) {
          supplierProduct.setID( -1);
        }
        catch (ServerArchipelException sae) {
          this.errors++;
          showMessage(pl, log, cols, "Error searching Supplier Product " + sae.getMessage());
          return;
        }

        // actions
        boolean addOpButChanged=false;
        if (cols.action.equals("ADD")) {
          // add new supplier product
          if (supplierProduct.getID() <= 0) { // new supplier product
            try {
              supplierProduct.setID(this.pdSupplierProduct.create(supplierProduct));
            }
            catch (ServerArchipelException sae) {
              this.errors++;
              showMessage(pl, log, cols, "Error adding Supplier Product " + sae.getMessage());
              return;
            }
            // A failure here reaches the outer ServerArchipelException catch, which rolls back
            // before any commit, so the uncommitted product insert is discarded too.
            this.pdSupplierProductPrice.create(supplierProductPrice);

            // Each line commits on its own. With debug set, the changes are left uncommitted.
            if (!this.debug)
              Transaction.commit();

            this.added++;
            showMessage(pl, log, cols,"New product");
            return; // succesfully added

          }
          else {
            // set action to change
            cols.action = "CHG";
            addOpButChanged = true;
          }
        }
        // change  supplier product
        if (cols.action.equals("CHG")) {
          // A CHG for a product that does not exist creates it along with its price, and it counts
          // as added, not changed.
          if (supplierProduct.getID() <= 0) {
            //cannot change, product size does not exist yet. Add it
            try {
              supplierProduct.setID(this.pdSupplierProduct.create(supplierProduct));
            }
            catch (ServerArchipelException sae) {
              this.errors++;
              showMessage(pl, log, cols, "Error adding Supplier Product " + sae.getMessage());
              return;
            }
            this.pdSupplierProductPrice.create(supplierProductPrice);
            if (!this.debug)
              Transaction.commit();

            this.added++;
            showMessage(pl, log, cols,"New product");
            return; // succesfully added

          }
          // change description and price
          this.pdSupplierProduct.load(supplierProduct);

          // After the stored product is loaded, only the description and remark are replaced. For
          // format 1 the remark field is never filled, so the stored remark becomes null; for
          // format 2 it holds the long description or null.
          supplierProduct.setSupplierProductDescription(cols.description);
          supplierProduct.setRemark(cols.remark);
          this.pdSupplierProduct.store(supplierProduct);


          try {
            try {
              // When a price for this start date already exists, the UniqueConstrainedException
              // path looks up that row by product id and start date and stores the new price on
              // it.
              this.pdSupplierProductPrice.create(supplierProductPrice,false);
            }
            catch (UniqueConstrainedException uce) {
              supplierProductPrice.setID(HelperService.getIDByCode("SUPPLIERPRODUCTPRICE", "SUPPLIERPRODUCTPRICE_ID",
                                                                   "SUPPLIERPRODUCT_ID",supplierProduct.getID(),
                                                                   "STARTDATE", this.startDate));
              supplierProductPrice.setPrice(purchasePrice);
              this.pdSupplierProductPrice.store(supplierProductPrice);
            }
          }
          catch (Exception ex) {
            this.errors++;
            showMessage(pl, log, cols, "Error changing Supplier Product Price" + ex.getMessage());
            return;
          }

          if (!this.debug)
            Transaction.commit();

          this.changed++;
          if(addOpButChanged){
            showMessage(pl, log, cols,"Product already exists.Product changed.");
          }
          else {
            showMessage(pl, log, cols,"Product changed");
          }
          return;
        }

        if (cols.action.equals("DEL")) {
          // A DEL for an unknown product is only counted and reported; nothing is written.
          if (supplierProduct.getID() <= 0) {
            // cannot delete , product size does not exist
            this.errors++;
            showMessage(pl, log, cols, "Deleted product/size does not exist.");
            return;
          }

          this.pdSupplierProduct.load(supplierProduct);
          supplierProduct.setActive(false);//supplier product is not deleted, just deactivated.
          this.pdSupplierProduct.store(supplierProduct);

          if (!this.debug)
            Transaction.commit();

          this.inactivated++;
          showMessage(pl, log, cols,"Product deleted");
          return;
        }
      }
      catch (ServerArchipelException saefinal) {
        Transaction.rollback();
        showMessage(pl, log, cols,"Database error while processing line.");
        ExceptionHandlerServer.handleWithLogOnly(saefinal, "Database error while processing line.");
        return;
      }
    }
    catch (Exception ex) {
      try{
        Transaction.rollback();
        showMessage(pl, log, cols, "Error while processing line.");
      }
      catch(Exception ex2){
        ExceptionHandlerServer.handleWithLogOnly(ex2, "" );
      }
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error while processing line.");
      return;
    }
  }

  
  /**
   * Applies one format 3 line. It works like the format 1 and 2 processor, but it also requires a
   * laundry product and writes a link row that ties the supplier product to that laundry product
   * and size definition.
   */
  private void processStepColumns(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols){
    try {
      if (cols.action == null || cols.action.length() == 0 ||
          !(cols.action.equals("ADD") || cols.action.equals("CHG") || cols.action.equals("DEL"))) {
        this.errors++;
        showMessage(pl, log, cols,"Invalid action");
        return;
      }
      if (cols.productCode == null || cols.productCode.length() == 0) {
        this.errors++;
        showMessage(pl, log, cols,"No product code");
        return;
      }
      double purchasePrice=0;
      try{
       // The price is normalised as in format 1: ".00" is added when there is no dot, and then
       // every comma is removed in either case, so "1,234" parses to 1234.0.
       if (cols.price.indexOf(".") < 0)
       	  cols.price = cols.price.trim() + ".00";
           cols.price = cols.price.replaceAll(",", "");
        purchasePrice = floatFormat.parse(cols.price).doubleValue();
      }
      catch(Exception ex){
        this.errors++;
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
        showMessage(pl, log, cols,"Invalid purchase price");
        return;
      }

      // The size code key is built by getConcatenatedSizeCode, the same helper the log message
      // uses.
      String sizeCode = getConcatenatedSizeCode(cols);

      // supplierproduct
      SupplierProduct supplierProduct = new SupplierProduct();
      supplierProduct.setSupplier(this.supplier);
      supplierProduct.setSupplierProductCode(cols.productCode);
      supplierProduct.setSupplierSizeCode(sizeCode);
      supplierProduct.setSupplierProductDescription(cols.description);

      SupplierDelDays sdd= new SupplierDelDays();
      sdd.setDays(1);
      supplierProduct.setDeliveryDay(sdd);
      supplierProduct.setMinOrderQty(1);
      supplierProduct.setBoxQuantity(1);
      supplierProduct.setUnique(false);
      supplierProduct.setActive(true);
      supplierProduct.setRemark(null);
      supplierProduct.setTransportchargepercentage(0);


      //supplierproductprice
      SupplierProductPrice supplierProductPrice = new SupplierProductPrice();
      supplierProductPrice.setSupplierProduct(supplierProduct);
      supplierProductPrice.setStartDate(this.startDate);
      supplierProductPrice.setPrice(purchasePrice);

      //productsizepersupproduct
      if (cols.laundryProductCode == null || cols.laundryProductCode.length() == 0) {
        this.errors++;
        showMessage(pl, log, cols,"No laundry product code");
        return;
      }
      // Joined like the supplier size codes: both parts give "S/L", one part gives that part
      // alone, and no parts give "".
      String laundrySizeCode="";
      if(cols.laundrySizeCode1 != null && cols.laundrySizeCode1.length()>0 &&
         cols.laundrySizeCode2 != null && cols.laundrySizeCode2.length()>0) {
        laundrySizeCode= cols.laundrySizeCode1 + "/" + cols.laundrySizeCode2;
      }
      else if(cols.laundrySizeCode1 != null && cols.laundrySizeCode1.length()>0){
          laundrySizeCode=  cols.laundrySizeCode1;
      }
      else if(cols.laundrySizeCode2 != null && cols.laundrySizeCode2.length()>0){
            laundrySizeCode= cols.laundrySizeCode2;
      }

      ProductSizePerSupProduct productSizePerSupProduct= new ProductSizePerSupProduct();
      // Both lookups run outside the inner try blocks. Any exception they throw, such as for an
      // unknown code, goes to the final catch, which rolls back and reports the line without
      // changing the error counter.
      productSizePerSupProduct.setProduct(new Product(HelperService.getIDByCode("PRODUCT", "CODE",
                                                        "PRODUCT_ID",cols.laundryProductCode)));
      productSizePerSupProduct.setSizeDefinition(new SizeDefinition(HelperService.getIDByCode("SIZEDEFINITION", "CODE",
                                                                      "SIZEDEFINITION_ID",laundrySizeCode)));
      // -1 is a placeholder; the real supplier product id is filled in once the product has been
      // created or found.
      productSizePerSupProduct.setSupplierProductID(-1);


      try {
        // check if product exists
        try {
          supplierProduct.setID(HelperService.getIDByCode("SUPPLIERPRODUCT", "SUPPLIERPRODUCT_ID",
                                                  "SUPPLIER_ID",this.supplier.getID(),
                                                  "SUPPLIERPRODUCTCODE",supplierProduct.getSupplierProductCode(),
                                                  "SUPPLIERSIZECODE",supplierProduct.getSupplierSizeCode()));
        }
        catch (ExhaustedResultSetException ers) {
          supplierProduct.setID( -1);
        }
        catch (ServerArchipelException sae) {
          this.errors++;
          showMessage(pl, log, cols, "Error searching Supplier Product " + sae.getMessage());
          return;
        }

        // actions
        boolean addOpButChanged=false;
        if (cols.action.equals("ADD")) {
          // add new supplier product
          if (supplierProduct.getID() <= 0) { // new supplier product
            try {
              supplierProduct.setID(this.pdSupplierProduct.create(supplierProduct));
            }
            catch (ServerArchipelException sae) {
              this.errors++;
              showMessage(pl, log, cols, "Error adding Supplier Product " + sae.getMessage());
              return;
            }

            //supplier product price
            this.pdSupplierProductPrice.create(supplierProductPrice);

            //productSizePerSuppProduct
            productSizePerSupProduct.setSupplierProductID(supplierProduct.getID());
            // The product, price and link inserts are committed together in the commit below.
            this.pdProductSizePerSupProduct.create(productSizePerSupProduct);

            if (!this.debug)
              Transaction.commit();

            this.added++;
            showMessage(pl, log, cols,"New product");
            return; // succesfully added

          }
          else {
            // set action to change
            cols.action = "CHG";
            addOpButChanged = true;
          }
        }
        // change  supplier product
        if (cols.action.equals("CHG")) {
          if (supplierProduct.getID() <= 0) {
            //cannot change, product size does not exist yet. Add it
            try {
              supplierProduct.setID(this.pdSupplierProduct.create(supplierProduct));
            }
            catch (ServerArchipelException sae) {
              this.errors++;
              showMessage(pl, log, cols, "Error adding Supplier Product " + sae.getMessage());
              return;
            }

            //supplier product price
            this.pdSupplierProductPrice.create(supplierProductPrice);

            //productSizePerSuppProduct
            productSizePerSupProduct.setSupplierProductID(supplierProduct.getID());
            this.pdProductSizePerSupProduct.create(productSizePerSupProduct);

            if (!this.debug)
              Transaction.commit();

            this.added++;
            showMessage(pl, log, cols,"New product");
            return; // succesfully added

          }
          // change description and price
          this.pdSupplierProduct.load(supplierProduct);

          // Format 3 changes only the description here; the stored remark stays as it is.
          supplierProduct.setSupplierProductDescription(cols.description);
          this.pdSupplierProduct.store(supplierProduct);


          try {
            try {
              this.pdSupplierProductPrice.create(supplierProductPrice,false);
            }
            catch (UniqueConstrainedException uce) {
              supplierProductPrice.setID(HelperService.getIDByCode("SUPPLIERPRODUCTPRICE", "SUPPLIERPRODUCTPRICE_ID",
                                                                   "SUPPLIERPRODUCT_ID",supplierProduct.getID(),
                                                                   "STARTDATE", this.startDate));
              supplierProductPrice.setPrice(purchasePrice);
              this.pdSupplierProductPrice.store(supplierProductPrice);
            }
          }
          catch (Exception ex) {
            this.errors++;
            showMessage(pl, log, cols, "Error changing Supplier Product Price " + ex.getMessage());
            return;
          }

          // link the laundry product size to the supplier product; an existing link is kept
          try {
            try{
              // The id is set here, because on this path the product already existed and the
              // earlier setSupplierProductID calls did not run.
              productSizePerSupProduct.setSupplierProductID(supplierProduct.getID());
              this.pdProductSizePerSupProduct.create(productSizePerSupProduct,false);
            }
            catch(UniqueConstrainedException uce){
              // this is OK
            }
          }
          catch (Exception ex) {
            this.errors++;
            showMessage(pl, log, cols, "Error changing Product Size per Supplier Product " + ex.getMessage());
            return;
          }

          if (!this.debug)
            Transaction.commit();

          this.changed++;
          if(addOpButChanged){
            showMessage(pl, log, cols,"Product already exists. Product changed.");
          }
          else {
            showMessage(pl, log, cols,"Product changed");
          }
          return;
        }

        // A DEL in format 3 also stores the line's description on the inactivated product.
        if (cols.action.equals("DEL")) {
          if (supplierProduct.getID() <= 0) {
                // cannot delete , product size does not exist
                this.errors++;
                showMessage(pl, log, cols, "Deleted product/size does not exist.");
                return;
              }

          this.pdSupplierProduct.load(supplierProduct);
          supplierProduct.setActive(false);
          supplierProduct.setSupplierProductDescription(cols.description);
          this.pdSupplierProduct.store(supplierProduct);

          if (!this.debug)
            Transaction.commit();

          this.inactivated++;
          showMessage(pl, log, cols,"Product deleted.");
          return;
        }
      }
      catch (ServerArchipelException saefinal) {
        Transaction.rollback();
        showMessage(pl, log, cols,"Database error while processing line.");
        ExceptionHandlerServer.handleWithLogOnly(saefinal, "Database error while processing line.");
        return;
      }
    }
    catch (Exception ex) {
      try{
        Transaction.rollback();
        showMessage(pl, log, cols, "Error while processing line.");
      }
      catch(Exception ex2){
        ExceptionHandlerServer.handleWithLogOnly(ex2, "" );
      }
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error while processing line.");
      return;
    }
  }

  /**
   * Returns the field unchanged when every character lies between space and tilde; null also
   * passes through. A tab, which is below the space, or an accented letter, which is above the
   * tilde, throws IllegalCharactersException.
   */
  private String checkLegal(String field) throws IllegalCharactersException{
    if (field == null)
      return field;
    for (int i = 0; i < field.length(); i++) {
      if (field.charAt(i) < CHAR_MIN || field.charAt(i) > CHAR_MAX) {
        throw new IllegalCharactersException();
      }
    }
    return field;
  }

  /**
   * Carries no message; importLines catches it and reports "Illegal characters in line".
   */
  static class IllegalCharactersException extends Exception {
  }

  /**
   * Carries no message; importLines catches it and reports "Invalid line format".
   */
  static class WrongFormatException extends Exception {
  }

  static class SupplierCatalogColumnsLog {
    public SupplierCatalogColumnsLog() {
    }
  }

  /**
   * Holds the parsed fields for formats 1 and 2. The remark is set only by the format 2 parser,
   * and toString leaves it out.
   */
  static class RedKapColumns {
      String action;
      String productCode;
      String sizeCode1;
      String sizeCode2;
      String description;
      String price;
      String remark;


      public RedKapColumns() {
        }

      @Override
      public String toString(){
        return "action=" + action + " productCode=" + productCode + " sizeCode1=" + sizeCode1 + " sizeCode2=" + sizeCode2 +
                " description=" + description +
                " price=" + price;
      }
    }

    /**
     * Holds the parsed fields for format 3; the three laundry fields identify the product size to
     * link.
     */
    static class StepColumns {
      String action;
      String productCode;
      String sizeCode1;
      String sizeCode2;
      String description;
      String price;
      String laundryProductCode;
      String laundrySizeCode1;
      String laundrySizeCode2;



      public StepColumns() {
      }

      @Override
      public String toString(){
        return "action = " + action + " productCode = " + productCode +
          " sizeCode1 = " + sizeCode1 + " sizeCode2 = " + sizeCode2
          + " description = " + description + " price = " + price  + " laundryProductCode = " +
          laundryProductCode + " laundrySizeCode1 = " + laundrySizeCode1 + " laundrySizeCode2 = " + laundrySizeCode2;

      }
    }

    /**
     * Writes a row in the header's 30/20/50 layout. The sizes are always joined with "/" here, so
     * a format 2 row shows "M/32" even though its key uses "M-32".
     */
    private void showMessage(ProxyCallbackProgressListener pl, OutputStreamWriter log, RedKapColumns cols,
                             String message) throws Exception{
      String msg = "";
      // formatString returns "" for null without padding, so a null field shortens the row and
      // shifts the columns after it.
      msg = formatString(cols.productCode, 30) + SPACE;
      msg += formatString(cols.sizeCode1 + "/" + cols.sizeCode2, 20) + SPACE;
      msg += formatString(cols.description,50) + SPACE;
      msg += message;
      showMessage(pl,log ,msg);
    }

    /**
     * Uses the same concatenated size code as the format 3 lookup key, so the logged size matches
     * the stored one.
     */
    private void showMessage(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols,
                             String message) throws Exception{
      String msg = "";

      String sizeCode = getConcatenatedSizeCode(cols);

      msg = formatString(cols.productCode, 30) + SPACE;
      msg += formatString(sizeCode, 20) + SPACE;
      msg += formatString(cols.description,50) + SPACE;
      msg += message;
      showMessage(pl,log ,msg);
    }

    /**
     * Every message ends here: first the progress listener, then the log file. A cancel raised by
     * the listener propagates up to importLines.
     */
    private void showMessage(ProxyCallbackProgressListener pl, OutputStreamWriter log, String message) throws Exception{
      pl.setMessage(message);
      log.write(message + NEWLINE);
    }

    /**
     * Sends the text to the listener as an error message and also writes it to the log.
     */
    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, OutputStreamWriter log, String message) throws
        ProcessCancelledException, IOException {
      proxyPL.setErrorMessage(message);
      log.write(message + NEWLINE);
    }

/**
 * Returns the given number of spaces; zero or a negative count gives an empty string.
 */
private String spaces(int spaces){
  StringBuffer s = new StringBuffer("");
  for(int i=0;i<spaces;++i){
    s.append(SPACE);
  }
  return s.toString();
}

    /**
     * Pads on the left up to the width and never truncates. For example, 42 with width 5 gives "
     * 42", and 123456 stays six characters long.
     */
    private String formatLong(long value,int noOfChars) {
      String retValue = String.valueOf(value);
      while (retValue.length() < noOfChars)
        retValue = " " + retValue;
      return retValue;
    }



  /**
   * Replaces double quotes with single quotes, then pads on the right or truncates to exactly
   * noOfChars. For example, "AB" with width 4 gives "AB  ", and a 60-character description with
   * width 50 keeps its first 50.
   */
  private String formatString(String value, int noOfChars) {
    // replace double quotes
    if(value == null){
      return "";
    }
    StringBuffer retValue = new StringBuffer(value.replace('"', '\''));
    while (retValue.toString().length() < noOfChars) {
      retValue.append(" ");
    }
    if (retValue.toString().length() > noOfChars) {
      return retValue.substring(0, noOfChars);
    }
    return retValue.toString();
  }

  /**
   * Joins both size codes with "/" when both are non-empty; otherwise it uses whichever one is
   * present, or "" when neither is. For example, "M" and "" give "M".
   */
  private String getConcatenatedSizeCode(StepColumns cols){
      String sizeCode = "";
        if(cols.sizeCode1 != null && cols.sizeCode1.length()>0 &&
           cols.sizeCode2 != null && cols.sizeCode2.length()>0) {
          sizeCode = cols.sizeCode1 + "/" + cols.sizeCode2;
        }
        else if(cols.sizeCode1 != null && cols.sizeCode1.length()>0){
            sizeCode = cols.sizeCode1;
        }
        else if(cols.sizeCode2 != null && cols.sizeCode2.length()>0){
            sizeCode = cols.sizeCode2;
        }
        return sizeCode;
    }

  private String formatString(String value) {
    return formatString(value,0);
  }
}
