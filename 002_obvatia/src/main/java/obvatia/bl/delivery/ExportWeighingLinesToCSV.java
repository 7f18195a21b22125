/*
 * Appends one comma-separated record per call to a file named after the workstation, describing a
 * weighing ticket line and the kind of change made to it. The constructor prepares the formats,
 * fixes the timestamp and resolves the output charset from a plant setting. addLine then loads the
 * line through the data-access field, builds the record and writes it in append mode.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Export weighing lines to csv file
 */
@Service
@Scope("prototype")
public class ExportWeighingLinesToCSV implements MethodObject
{
    /**
     * Field initialisers run before the constructor body, so the constructor can already read
     * language, plant and workstation from this session.
     */
    protected Session session = AppServer.getCurrentSession();
    private ABSResourceBundle res;
    protected String charsetName = "";
    private Charset asciiCharset;

    protected static final String CRLF = "\r\n";
    protected static final char SPACE = ' ';
    protected static final char  SEPARATOR = ',';

    /**
     * addLine writes its type argument unchanged as the first field, so these markers appear
     * there.
     */
    public static final String TYPE_REMOVE = "-";
    public static final String TYPE_ADD = "+";
    public static final String TYPE_CHANGE = "*";

    IPDWeighingTicketLine pdWeighingTicketLine;

    protected SimpleDateFormat dateFormat;
    protected SimpleDateFormat timeFormat;
    protected NumberFormat nf0, nf2;
    /**
     * Set once in the constructor, so every record from one instance carries the same date and
     * time, written as ddMMyyyy and HHmmss.
     */
    protected Date currentDate;


    public ExportWeighingLinesToCSV() throws ServerArchipelException
    {
        res = ABSResourceBundle.getBundle("ExportWeighingLinesToCSV_Res", new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
        dateFormat = new SimpleDateFormat("ddMMyyyy");
        timeFormat = new SimpleDateFormat("HHmmss");
        // Neither number format groups digits, so no thousands separator can put a comma inside a
        // field; nf0 writes whole numbers and nf2 always writes two decimals.
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
        nf2 = NumberFormat.getInstance();
        nf2.setMinimumFractionDigits(2);
        nf2.setMaximumFractionDigits(2);
        nf2.setGroupingUsed(false);
        currentDate = new Date(System.currentTimeMillis());
        int charsetSetting = 0;
        try
        {
            charsetSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                                                                                             "EXPORTCHARSET");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder(res.getString("Error_getting1")).append(SPACE).
                                                                                append("EXPORTCHARSET").toString());
            // A failed read is logged and falls back to setting 0, so construction still succeeds
            // with the charset ABSUtil maps 0 to.
            charsetSetting = 0;
        }
        charsetName = ABSUtil.getCharsetForSystemSetting(charsetSetting);
        asciiCharset = Charset.forName(charsetName);
    }

    /**
     * write new line weighing line to csv call whenever a weighing line was added/removed/modified
     *
     * @param exportPath, type, weighingLineID
     * @throws ServerArchipelException
     */
    public void addLine(String exportPath, String type, long weighingLineID) throws ServerArchipelException {
        // Without an export path the call writes nothing.
        if (exportPath==null){
            return;
        }
        String fileName = new StringBuilder("WEIGHDATA_").append(session.getWorkstationCode()).append(".csv").toString();
        File dir = new File(exportPath);
        File file = new File(dir, fileName);
        FileOutputStream fileOutput = null;
        OutputStreamWriter writer = null;
        String part;
        try {

            // The second argument selects append mode, so each call adds one line after those
            // already written.
            fileOutput = new FileOutputStream(file.getAbsolutePath(), true);
            writer = new OutputStreamWriter(fileOutput, asciiCharset);

            WeighingTicketLine ticketLine = pdWeighingTicketLine.getWeighingTicketLineForCSVExport(weighingLineID);
            part = "";
            String line = "";
            line += type+SEPARATOR;
            line += nf0.format(ticketLine.getWeighingTicket().getCustomer().getNumber())+SEPARATOR;
            part = ticketLine.getWeighingTicket().getCustomer().getName();
            if (part!=null){
                // Commas in the name would split the field, so they become spaces.
                part = part.replaceAll(",", " ");
            }
            line += part+ SEPARATOR;
            line += nf0.format(ticketLine.getDepartment().getNumber())+SEPARATOR;
            part = ticketLine.getWeighingCategory().getCode();
            if (part!=null){
                part = part.replaceAll(",", " ");
            }
            line += part+SEPARATOR;
            // With gross 125.5 and tare 20.25 the net is 105.25; under a comma-decimal locale nf2
            // gives 105,25, which the replace below turns into 105.25.
            double netto = ticketLine.getGrossWeight()-ticketLine.getTareWeight();
            part = nf2.format(netto);
            if (part!=null){
                part = part.replace(',', '.');
            }
            line += part+SEPARATOR;
            line += dateFormat.format(currentDate)+SEPARATOR;
            line += timeFormat.format(currentDate);
            line += CRLF;

            writer.write(line);
            
            // Setting the references to null keeps the finally block from closing these streams
            // again.
            if (writer!= null){writer.close(); writer = null;}
            if (fileOutput != null){fileOutput.close(); fileOutput = null;}
            
        } catch (IOException ex){
            // Only IOException is caught, and it is just logged, so the caller is not told of a
            // failed write; other exceptions reach the caller after the finally block closes the
            // streams.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try
            {
                if (writer!= null){writer.close();}
                if(fileOutput != null){fileOutput.close();}
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }
}
