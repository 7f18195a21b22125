/*
 * Backs UHF reader monitoring for a plant by mailing the plant's configured recipients when a
 * reader's status changes, recording reader status rows, and assembling the data shown for
 * production process buffers. Work flows from the caller's IDs through the data-access objects
 * held in the fields, which load entities, run the buffer queries and persist status. The class
 * itself keeps no per-call state between methods. Buffer overview data is grouped by sequence
 * number, while the detail and customer lookups answer for a single buffer or plant under the same
 * kind of filter options object.
 */
package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDProductionProcessBuffer;
import obvatia.dal.scan.IPDUniqueItemBufferInfo;
import obvatia.dal.uhf.IPDUHFConcentrator;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dal.uhf.IPDUhfReaderConfiguration;
import obvatia.dto.DTONumber;
import obvatia.dto.uhf.BufferSizeTrendGraphValueDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.InfluxOutfluxGraphValueDTO;
import obvatia.dto.uhf.ProductPerProcessBufferDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.dto.uhf.ProductionProcessBufferDetailsDTO;
import obvatia.dto.uhf.TimeInBufferGraphDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose session access comes from GenericService through getSession, used
 * here to pick the locale of resource bundles.
 */
@Service
public class UhfService extends GenericService {
    /**
     * Data-access objects the methods delegate to for loading, querying and storing entities.
     */
    private IPDEmailSetting pdEmailSetting;
    private IPDUhfReaderConfiguration pdUhfReaderConfiguration;
    private IPDPlant pdPlant;
    private IPDUHFConcentrator pdUhfConcentrator;
    private IPDUHFReaderStatus pdUhfReaderStatus;
    private IPDProductionProcessBuffer pdProductionProcessBuffer;
    private IPDUniqueItemBufferInfo pdUniqueItemBufferInfo;
    private IPDCustomer pdCustomer;

    /**
     * Looks up the reader and its plant, then sends one mail using the plant's single email
     * setting for the fixed document type and the plant's SMTP system settings. The subject uses
     * the failure or solved resource strings according to statusChangedToFailure. Every exception,
     * including the ServerArchipelException raised on a mail API mismatch, ends in the outer catch
     * and goes to ExceptionHandlerServer.handle, so what reaches the caller depends on that
     * handler.
     */
    public void sendEmailForUhfReaderStatusChange(long uhfReaderConfigurationId, boolean statusChangedToFailure) throws ServerArchipelException {
        try {
            Session session = this.getSession();
            UhfReaderConfiguration uhfReaderConfiguration = new UhfReaderConfiguration(uhfReaderConfigurationId);
            // The reader must be loaded first, since its plant is read from it and then loaded in
            // turn before the plant ID is used in the criteria.
            this.pdUhfReaderConfiguration.loadInfo(uhfReaderConfiguration);
            Plant plant = uhfReaderConfiguration.getPlant();
            this.pdPlant.loadInfo(plant);
            ABSResourceBundle res = ABSResourceBundle.getBundle("UHFConcentrator_Res", session.getLocale());
            int documentType = 22;
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("PLANT_ID", 1, plant.getID(), 9);
            sc.addCondition("documentType", 1, (long)documentType, 9);
            ArrayList<EmailSetting> alEmailSettings = this.pdEmailSetting.getCollection(sc);
            // Mail is sent only when exactly one setting matches; with none, or with two or more,
            // the else branch just logs the plant code and document type and nothing is sent.
            if (alEmailSettings != null && alEmailSettings.size() == 1) {
                UHFConcentrator concentrator = this.pdUhfConcentrator.findConcentratorForUhfReaderConfiguration(uhfReaderConfigurationId);
                String smtpServerName = "";
                String mailUserName = "";
                String mailUserPass = "";
                int mailPort = 0;

                // Each of these four settings is read in its own try, so a failure only logs and
                // leaves the empty or zero default, and the mail is still attempted with it.
                try {
                    smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
                }

                try {
                    mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
                }

                try {
                    mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
                }

                try {
                    mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
                }

                // Unlike the settings above, this read is not guarded, so a failure here skips the
                // mail and goes straight to the outer catch.
                boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");
                MailSender mailSender = new MailSender();

                // The mail API version is checked before any sender setup; on failure the message
                // joins the mail API and server versions with texts from the ServerMessages_Res
                // bundle.
                try {
                    AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
                } catch (Exception e) {
                    ABSResourceBundle res2 = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
                    throw new ServerArchipelException(res2.getString("msgEmail3") + " " + AppServer.getInstance().getMailApiVersion() + " " + res2.getString("msgEmail4") + " " + AppServer.getInstance().getServerVersion());
                }

                // Any nonzero DEBUG_LEVEL turns on sender debugging; only zero leaves it off.
                mailSender.setDebug(AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
                EmailSetting emailSetting = alEmailSettings.get(0);
                mailSender.setSmtpServer(smtpServerName);
                mailSender.setMailPort(mailPort);
                mailSender.setUserName(mailUserName);
                mailSender.setPassword(mailUserPass);
                mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
                String[] to = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToAccount());
                String[] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
                String[] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());
                // The subject is prefix, reader word, reader description and suffix joined by
                // single spaces, taken from the msgFailure pair or the msgSolved pair.
                String subject = statusChangedToFailure ? (new StringBuilder(String.valueOf(res.getString("msgFailure1")))).append(" ").append(res.getString("msgUhfReader")).append(" ").append(uhfReaderConfiguration.getDescription()).append(" ").append(res.getString("msgFailure2")).toString() : (new StringBuilder(String.valueOf(res.getString("msgSolved1")))).append(" ").append(res.getString("msgUhfReader")).append(" ").append(uhfReaderConfiguration.getDescription()).append(" ").append(res.getString("msgSolved2")).toString();
                String body = emailSetting.getBody();
                if (body == null) {
                    body = "";
                }

                // Trimming first means a body of only spaces counts as empty. Example: "  Hello "
                // becomes "Hello" plus two CRLF pairs before the msgMailBody text, while an empty
                // body starts straight with that text.
                body = body.trim();
                if (!body.isEmpty()) {
                    body = (new StringBuilder(String.valueOf(body))).append("\r\n").append("\r\n").toString();
                }

                // The concentrator console address is appended when one was found for the reader;
                // otherwise the body ends in the msgMailBody text and a trailing space.
                body = (new StringBuilder(String.valueOf(body))).append(res.getString("msgMailBody")).append(" ").append(concentrator != null ? concentrator.getConsoleAddress() : "").toString();
                // A nonzero delay blocks the calling thread for that many milliseconds before
                // sending.
                if (emailSetting.getDelay() != 0) {
                    Thread.sleep(emailSetting.getDelay());
                }

                mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, body);
            } else {
                ExceptionHandlerServer.addToLog((new StringBuilder(String.valueOf(res.getString("msgNoEmailSetting1")))).append(" ").append(plant.getCode()).append(" ").append(res.getString("msgNoEmailSetting2")).append(" ").append(documentType).toString());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    /**
     * Writes a reader's status: an existing row gets the new status and is stored, while null
     * means no row yet and a fresh one is created. The configuration ID is used only in that
     * create branch.
     */
    public void updateStatusForUhfReaderConfiguration(UHFReaderStatus uhfReaderStatus, long uhfReaderConfigurationId, int status) throws ServerArchipelException {
        if (uhfReaderStatus != null) {
            uhfReaderStatus.setStatus(status);
            // Status -1 changes the status without touching the last-seen time, so the previous
            // timestamp stays; any other value stamps the current time.
            if (status != -1) {
                uhfReaderStatus.setTimeStampLastSeen(new Timestamp(System.currentTimeMillis()));
            }

            this.pdUhfReaderStatus.store(uhfReaderStatus);
        } else {
            // A new row gets its creation timestamp but no last-seen time, whatever the status.
            uhfReaderStatus = new UHFReaderStatus(uhfReaderConfigurationId);
            uhfReaderStatus.setTimestamp(new Timestamp(System.currentTimeMillis()));
            uhfReaderStatus.setStatus(status);
            this.pdUhfReaderStatus.create(uhfReaderStatus);
        }

    }

    /**
     * Builds one DTO per active buffer of the plant, each with its trend values, current item
     * count and reader status, then groups them by the buffer's sequence number so buffers sharing
     * a number end up in one list. A null collection returns an empty map, and an empty collection
     * also yields an empty map through groupingBy.
     */
    public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant_id", 1, plantID, 9);
        sc.addCondition("active", 1, "Y", 9);
        ArrayList<ProductionProcessBuffer> productionProcessBuffers = this.pdProductionProcessBuffer.getCollection(sc);
        if (productionProcessBuffers == null) {
            return Collections.emptyMap();
        } else {
            List<ProductionProcessBufferDTO> productionBuffers = new ArrayList<>();
            Iterator<ProductionProcessBuffer> bufferIterator = productionProcessBuffers.iterator();

            while(bufferIterator.hasNext()) {
                ProductionProcessBuffer ppb = bufferIterator.next();

                int readerStatus;
                List<BufferSizeTrendGraphValueDTO> bufferSizeTrendGraphValues;
                // readerStatus is -1 while it is passed to the trend queries and only afterwards
                // replaced by the buffer's real reader status for the DTO, so moving that lookup
                // above them would change what those queries receive.
                readerStatus = -1;
                bufferSizeTrendGraphValues = this.pdUniqueItemBufferInfo.getTrendGraphValuesForProductionProcessBuffer(plantID, ppb.getID(), filterOptions, readerStatus);
                // When the filtered trend has no points, the zero-scans query supplies the series
                // instead; that fallback takes no filter options.
                if (bufferSizeTrendGraphValues == null || bufferSizeTrendGraphValues.isEmpty()) {
                    bufferSizeTrendGraphValues = this.pdUniqueItemBufferInfo.getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(plantID, ppb.getID(), readerStatus);
                }

                int numberOfItemsInBuffer = this.pdUniqueItemBufferInfo.getNumberOfItemsInBuffer(ppb.getID(), plantID, filterOptions);
                readerStatus = this.pdUhfReaderStatus.findUhfReaderStatusForProductionProcessBuffer(ppb.getID());
                productionBuffers.add(new ProductionProcessBufferDTO(ppb, bufferSizeTrendGraphValues, numberOfItemsInBuffer, readerStatus));
            }

            // Within each list, buffers keep the order the collection returned them in. Example:
            // sequence numbers 1, 2, 1 give two keys, with key 1 holding the first and third
            // buffer.
            return productionBuffers.stream().collect(Collectors.groupingBy((pb) -> {
                return pb.getProductionProcessBuffer().getSequenceNumber();
            }));
        }
    }

    /**
     * Runs four independent queries for one buffer under the same filter options and packs the
     * results into a details DTO; each list is stored as returned.
     */
    public ProductionProcessBufferDetailsDTO getProductionProcessBufferDetails(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {
        ProductionProcessBufferDetailsDTO details = new ProductionProcessBufferDetailsDTO();
        List<ProductPerProcessBufferDTO> productsPerProcessBuffer = this.pdUniqueItemBufferInfo.findTopProductsPerProcessBuffer(plantID, productionProcessBufferID, filterOptions);
        List<TimeInBufferGraphDTO> timeInBufferGraphValues = this.pdUniqueItemBufferInfo.findTimeInBufferGraphValuesForProductionProcessBuffer(plantID, productionProcessBufferID, filterOptions);
        // -1 is passed here and to the trend query as the reader status argument, matching what
        // the overview method passes before it looks up the real status.
        List<InfluxOutfluxGraphValueDTO> influxOutfluxGraphValues = this.pdUniqueItemBufferInfo.findInfluxOutfluxGraphValuesForProductionProcessBuffer(plantID, productionProcessBufferID, filterOptions, -1);
        List<BufferSizeTrendGraphValueDTO> bufferSizeTrend = this.pdUniqueItemBufferInfo.getTrendGraphValuesForProductionProcessBuffer(plantID, productionProcessBufferID, filterOptions, -1);
        // Same fallback as in the overview: a null or empty trend is replaced by the zero-scans
        // series.
        if (bufferSizeTrend == null || bufferSizeTrend.isEmpty()) {
            bufferSizeTrend = this.pdUniqueItemBufferInfo.getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(plantID, productionProcessBufferID, -1);
        }

        details.setProductsPerProcessBuffer(productsPerProcessBuffer);
        details.setTimeInBufferGraphValues(timeInBufferGraphValues);
        details.setInfluxOutfluxGraphValues(influxOutfluxGraphValues);
        details.setBufferSizeTrendValues(bufferSizeTrend);
        return details;
    }

    /**
     * Picks the narrowest customer query the filters allow, checking in order product with size,
     * product alone, product group, and finally no filter; an ID counts as set only when above
     * zero. Example: product 5, size 0, group 3 gives the product-only query and the group is
     * ignored.
     */
    public List<DTONumber> findAllCustomersForProcessBuffer(long plantID, FilterOptionsMonitorSelectionDTO filters) throws ServerArchipelException {
        return filters.getProductID() > 0L && filters.getSizeDefinitionID() > 0L ? this.pdCustomer.findCustomersForProcessBufferWithFilterOnProductAndSize(plantID, filters.getProductID(), filters.getSizeDefinitionID()) : (filters.getProductID() > 0L ? this.pdCustomer.findCustomersForProcessBufferWithFilterOnProduct(plantID, filters.getProductID()) : (filters.getProductGroupID() > 0L ? this.pdCustomer.findCustomersForProcessBufferWithFilterOnProductGroup(plantID, filters.getProductGroupID()) : this.pdCustomer.findAllCustomersForProcessBuffer(plantID)));
    }
}
