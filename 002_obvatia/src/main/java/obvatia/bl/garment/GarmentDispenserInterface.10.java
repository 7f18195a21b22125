package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject
{

    ABSResourceBundle res;
    
    /**
     * SimpleDateFormat is not thread-safe. These instances are only safe to share because the bean
     * is prototype-scoped, giving each user its own copy.
     */
    protected SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
   
    
    
    /**
     * Merges the per-customer EXP2UNI.TXT files under dirPath into one file at
     * dirPath/intType/DOWNLOAD/EXP2UNI.TXT. The merged file starts with a new header, followed by
     * each customer file's lines with their own headers dropped. A customer file that is missing
     * or unreadable is logged and skipped, so the output can hold fewer lines than nRecord
     * suggests.
     */
    private void exportInInterfaceTypeFile(long nRecord, String intType, ArrayList arrayRecord, String dirPath,ScheduledProcessLogFile log)
    {
        BufferedWriter writer = null;
        
        String pathFile = dirPath + File.separatorChar +  intType +File.separatorChar+ "DOWNLOAD" ;

        File dir = new File(pathFile);
        
        try
        {
            boolean folderCreated = false;
            
            if (!dir.isDirectory())
            {
                // mkdirs also creates any missing parents, such as the intType folder. A false
                // result aborts the whole export through the outer IOException handler, before any
                // file is opened.
                folderCreated = dir.mkdirs();
                
                if (!folderCreated)
                {
                    throw new IOException("Failed to create file!");
                }
            }
            
            pathFile = dir.getPath();
            
            pathFile = pathFile + File.separatorChar+ "EXP2UNI.TXT"; 
            
            Charset asciiCharset = getAsciiCharset();
            
            // The output file is written with the same charset that is used to read the customer
            // files, so copied lines keep their encoding.
            writer = new BufferedWriter(new FileEncodingWriter(pathFile,asciiCharset));

            // Header record: "0","yyyyMMdd","HHmm","nRecord", for example
            // "0","20240131","0915","3". Date and time come from two separate Calendar reads, so a
            // run right at midnight can pair one day's date with the next day's time.
            writer.write("\"" + "0" + "\"" + "," + "\"" + fmt.format(Calendar.getInstance().getTime()) + "\"" + ",");
            writer.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\"" + "," + "\"" + nRecord + "\"");
            writer.write("\r\n");
            
            // With nRecord of 0 or less, only the header is written and arrayRecord is never read.
            // Otherwise every element must be a Long, or the cast throws ClassCastException.
            if (nRecord > 0)
            {
               for (Iterator itCust = arrayRecord.iterator(); itCust.hasNext();)
                {
                    long custNr = ((Long) itCust.next()).longValue();  
                    
                    String pathCustFile = dirPath + File.separatorChar +  custNr + File.separatorChar+ "DOWNLOAD" + File.separatorChar +"EXP2UNI.TXT";

                    BufferedReader input = null;

                   try
                   { 
                       FileInputStream fis= new FileInputStream(pathCustFile);
                       
                       
                       input = new BufferedReader(new InputStreamReader(fis, asciiCharset));

                       String line = null;
                       
                       boolean firstLine = true;
                       
                       // skip the header line of each customer file
                       while ((line = input.readLine()) != null)
                       {
                           if (firstLine)
                           {
                               firstLine = false;
                               continue;
                           }
                           
                           writer.write(line);
                           writer.write("\r\n");                         
                          
                       }
                       
                   }
                   catch (FileNotFoundException ex)
                   {
                       try
                       {
                           log.addMessageLinePlusNewLine(res.getString("msgErrorFileNotFound_") + " " + pathCustFile);
                       }
                       catch (ServerArchipelException e)
                       {
                           // This logs the original FileNotFoundException, not the logging failure
                           // e.
                           ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        
                       }
                   }
                   catch (IOException ex) 
                   {
                       
                       try
                       {
                           log.addMessageLinePlusNewLine(res.getString("msgErrorRead") + " " + pathCustFile);
                       }
                       catch (ServerArchipelException e)
                       {
                           ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        
                       }
                      
                   }
                    finally
                    {
                        try
                        {
                        // input is still null when the FileInputStream constructor threw, so there
                        // is nothing to close in that case.
                        if (input != null)
                        { 
                            input.close();
                        }
                        }
                        catch (IOException ex)
                        {
                         
                        }
                    }    
             }
           }// END_IF nRecord > 0
            
        }
        catch (IOException ex)
        {
           
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));   
           
        }
        finally
        {
            try
            {
                 if (writer != null)
                 {
                     writer.close();
                 }
                
            }
            catch (IOException ex)
            {
                 ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));
            }
        }
    }

}
