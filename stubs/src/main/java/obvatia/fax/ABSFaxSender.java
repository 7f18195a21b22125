/*
 * Stand-in for the fax device (fax modem on a COM port or fax server) that the invoice and
 * statement runs send faxes through. No device can be reached here, so each fax is written to a
 * folder instead: one sub folder per fax holding a copy of every document plus fax.txt with the
 * dialling data. The folder is named by the system property obvatia.fax.outputdir (default
 * <java.io.tmpdir>/obvatia-fax). A fax written there is reported as sent.
 */
package obvatia.fax;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends documents by fax. initialize sets the number and line settings of the next fax, sendFax
 * sends the given files as one fax.
 */
public class ABSFaxSender {

    private static final Logger logger = Logger.getLogger(ABSFaxSender.class);

    /** System property naming the folder the faxes are written to. */
    public static final String OUTPUT_DIR_PROPERTY = "obvatia.fax.outputdir";

    private static int sequence = 0;

    private boolean debug;
    private String faxServer;
    private String faxNumber;
    private int comPort;
    private String modemInitString;
    private int flowControl;
    private String senderName;

    public ABSFaxSender() {
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Sets the dialling data of the next fax.
     *
     * @param faxServer fax server name, "0" for a local modem
     * @param faxNumber number to dial
     * @param comPort COM port of the local modem
     * @param modemInitString modem init string, may be null
     * @param flowControl flow control of the COM port
     * @param senderName name printed as sender in the fax header
     */
    public void initialize(String faxServer, String faxNumber, int comPort, String modemInitString, int flowControl, String senderName) {
        this.faxServer = faxServer;
        this.faxNumber = faxNumber;
        this.comPort = comPort;
        this.modemInitString = modemInitString;
        this.flowControl = flowControl;
        this.senderName = senderName;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    /**
     * Sends the files (full names) as one fax to the number given in initialize. Returns false when
     * no number is set, there is nothing to send, a file cannot be read or the fax cannot be
     * written.
     */
    public boolean sendFax(List<String> files) {
        if (faxNumber == null || faxNumber.trim().isEmpty()) {
            logger.warn("Fax not sent: no fax number");
            return false;
        }
        if (files == null || files.isEmpty()) {
            logger.warn("Fax to " + faxNumber + " not sent: no documents");
            return false;
        }
        List<File> documents = new ArrayList<File>();
        for (String name : files) {
            File file = name == null ? null : new File(name);
            if (file == null || !file.isFile() || !file.canRead()) {
                logger.warn("Fax to " + faxNumber + " not sent: document " + name + " cannot be read");
                return false;
            }
            documents.add(file);
        }
        try {
            File faxDir = createFaxDir();
            StringBuilder info = new StringBuilder();
            info.append("faxNumber=").append(faxNumber.trim()).append(System.lineSeparator());
            info.append("faxServer=").append(faxServer).append(System.lineSeparator());
            info.append("comPort=").append(comPort).append(System.lineSeparator());
            info.append("modemInitString=").append(modemInitString == null ? "" : modemInitString).append(System.lineSeparator());
            info.append("flowControl=").append(flowControl).append(System.lineSeparator());
            info.append("sender=").append(senderName == null ? "" : senderName).append(System.lineSeparator());
            info.append("sentAt=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(System.lineSeparator());
            int page = 1;
            for (File document : documents) {
                String copyName = page + "_" + document.getName();
                Files.copy(document.toPath(), new File(faxDir, copyName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                info.append("document.").append(page).append('=').append(document.getAbsolutePath()).append(System.lineSeparator());
                page++;
            }
            try (Writer writer = Files.newBufferedWriter(new File(faxDir, "fax.txt").toPath(), StandardCharsets.UTF_8)) {
                writer.write(info.toString());
            }
            if (debug) {
                logger.info("Fax to " + faxNumber + " with " + documents.size() + " document(s) written to " + faxDir);
            }
            return true;
        } catch (IOException e) {
            logger.error("Fax to " + faxNumber + " could not be written", e);
            return false;
        }
    }

    private File createFaxDir() throws IOException {
        String root = System.getProperty(OUTPUT_DIR_PROPERTY);
        File rootDir = root != null && !root.trim().isEmpty() ? new File(root.trim())
                : new File(System.getProperty("java.io.tmpdir"), "obvatia-fax");
        int seq;
        synchronized (ABSFaxSender.class) {
            seq = ++sequence;
        }
        String number = faxNumber.trim().replaceAll("[^0-9A-Za-z+]", "_");
        File faxDir = new File(rootDir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + seq + "_" + number);
        Files.createDirectories(faxDir.toPath());
        return faxDir;
    }
}
