/*
 * Builds tax-authority request objects through adapter classes from the plant's tax export
 * settings. It POSTs each one with a RestTemplate to the settings' environment base plus an
 * operation name, and converts the replies into HuTaxToken or InvoiceHeaderTaxExport objects. The
 * installed error handler stops RestTemplate from throwing on error statuses, so each public
 * method gets the response back and branches on whether the status is 200 OK. Settings must be
 * present before any call, because every request reads them. manageInvoices expects a token such
 * as getToken returns, and queryInvoiceStatuses takes a transaction ID; where this class sets an
 * export status itself, 2 marks failure and 0 a DONE invoice.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.billing.HuTaxToken;
import obvatia.bl.billing.InvoiceHeaderTaxExport;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.ws.taxhu.types.BasicHeaderType;
import obvatia.ws.taxhu.types.BasicRequestType;
import obvatia.ws.taxhu.types.BasicResponseType;
import obvatia.ws.taxhu.types.InvoiceStatusType;
import obvatia.ws.taxhu.types.ManageInvoiceResponse;
import obvatia.ws.taxhu.types.ProcessingResultType;
import obvatia.ws.taxhu.types.QueryInvoiceStatusRequest;
import obvatia.ws.taxhu.types.QueryInvoiceStatusResponse;
import obvatia.ws.taxhu.types.TokenExchangeRequest;
import obvatia.ws.taxhu.types.TokenExchangeResponse;
import obvatia.ws.taxhu.types.UserHeaderType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class RestClientTaxHU {

    /**
     * Operation names are appended to settings.getEnvironment() with no separator, so the
     * environment value has to end exactly where the operation segment should begin.
     */
    public static final String TOKEN_EXCHANGE = "tokenExchange";

    public static final String MANAGE_INVOICE = "manageInvoice";

    public static final String QUERY_INVOICE = "queryInvoiceStatus";

    private static final String OK = "OK";

    private static final String WARN = "WARN";

    private static final String ERROR = "ERROR";

    private RestTemplate restTemplate;

    /**
     * Registered on restTemplate in the constructor; because it does not throw, non-OK replies
     * reach the status checks in the public methods instead of surfacing as exceptions.
     */
    private RestClientTaxHUErrorHandler exceptionHandler;

    private PlantTaxExportSettings settings;

    private Plant plant;

    /**
     * Leaves settings and plant null, so setSettings must be called before any request is built or
     * sent.
     */
    public RestClientTaxHU() {
        this(null, null);
    }

    public RestClientTaxHU(PlantTaxExportSettings plantTaxExportSettings, Plant plant) {
        this.settings = plantTaxExportSettings;
        this.plant = plant;
        this.restTemplate = new RestTemplate();
        exceptionHandler = new RestClientTaxHUErrorHandler();
        restTemplate.setErrorHandler(exceptionHandler);
    }

    public HuTaxToken getToken() throws Exception {

        ResponseEntity<TokenExchangeResponse> response = invokeService(createTokenExchangeRequestObject(), TOKEN_EXCHANGE);
        BasicResponseType responseEntity = response.getBody();
        HttpStatus status = response.getStatusCode();
        // Any status other than exactly 200 takes this branch, not only error statuses.
        // BasicResponseAdapter copies whatever the error body holds into an empty token object
        // rather than throwing.
        if (!HttpStatus.OK.equals(status)) {
            HuTaxToken dto = new HuTaxToken();
            ITaxHuAdapter adaptedResponse = new BasicResponseAdapter(responseEntity, dto);
            dto = (HuTaxToken) adaptedResponse.convert();
            return dto;
        } else {
            // On 200 the body is cast to TokenExchangeResponse, and the adapter receives the
            // settings as well as the body to build the token.
            ITaxHuAdapter adaptedResponse = new TokenExchangeResponseAdapter((TokenExchangeResponse) responseEntity, settings);
            return (HuTaxToken) adaptedResponse.convert();
        }
    }

    public PlantTaxExportSettings getSettings() {
        return settings;
    }

    public void setSettings(PlantTaxExportSettings settings) {
        this.settings = settings;
    }

    public InvoiceHeaderTaxExport manageInvoices(
            List<DTOManageInvoiceRequest> exportedInvoices, HuTaxToken token)
            throws Exception {
        // The request is built from the exported invoices and the token before anything is sent,
        // so a failure in the request adapter surfaces as an exception without any network call.
        ResponseEntity<ManageInvoiceResponse> response = invokeInvoiceService(createManageInvoicesRequest(exportedInvoices, token), MANAGE_INVOICE);
        BasicResponseType responseEntity = response.getBody();
        HttpStatus status = response.getStatusCode();
        if (!HttpStatus.OK.equals(status)) {
            InvoiceHeaderTaxExport dto = new InvoiceHeaderTaxExport();
            ITaxHuAdapter adaptedResponse = new BasicResponseAdapter(responseEntity, dto);
            dto = (InvoiceHeaderTaxExport) adaptedResponse.convert();
            // Status 2 flags the whole batch as failed on any non-200 reply, after the adapter has
            // filled in the error details.
            dto.setExportStatus(2);
            return dto;
        } else {
            ITaxHuAdapter adaptedResponse = new ManageInvoiceResponseAdapter((ManageInvoiceResponse) responseEntity);
            return (InvoiceHeaderTaxExport) adaptedResponse.convert();
        }
    }

    /**
     * Only a first processing result of DONE gives export status 0. Any other invoice status, an
     * empty body or a body without processing results all give a fresh object with status 2.
     */
    public InvoiceHeaderTaxExport queryInvoiceStatuses(String invoiceTransactionID) throws Exception {
        InvoiceStatusType response = invokeQueryInvoiceService(createQuerynvoicesRequest(invoiceTransactionID), QUERY_INVOICE);
        if (response != null) {
            InvoiceHeaderTaxExport dto = new InvoiceHeaderTaxExport();
            System.out.println(response);
            dto.setExportStatus(InvoiceStatusType.DONE.equals(response) ? 0 : 2);
            return dto;
        } else {
            InvoiceHeaderTaxExport dto = new InvoiceHeaderTaxExport();
            dto.setExportStatus(2);
            return dto;
        }
    }

    /**
     * The basic header and the user header share one request ID from the settings and one
     * timestamp, so both parts of the request carry the same identifiers.
     */
    private QueryInvoiceStatusRequest createQuerynvoicesRequest(
            String invoiceTransactionID) throws Exception {
        QueryInvoiceStatusRequest statusRequest = new QueryInvoiceStatusRequest();
        Date timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        String reqID = settings.getRequestID();
        ITaxHuAdapter basicHeader = new BasicHeaderRequestAdapter(reqID, timestamp);
        statusRequest.setHeader((BasicHeaderType) basicHeader.convert());
        ITaxHuAdapter userHeader = new UserHeaderRequestAdapter(settings, reqID, new StringBuffer(), timestamp);
        statusRequest.setUser((UserHeaderType) userHeader.convert());
        statusRequest.setTransactionId(invoiceTransactionID);
        return statusRequest;
    }

    private <T extends DTOManageInvoiceRequest> BasicRequestType createManageInvoicesRequest(
            List<T> exportedInvoices, HuTaxToken token) throws Exception {
        ITaxHuAdapter request = new ManageInvoiceRequestAdapter(exportedInvoices, token, settings, plant);
        return (BasicRequestType) request.convert();
    }

    /**
     * Returns the response whatever its status. The body is bound to TokenExchangeResponse even
     * for error replies, which getToken can still treat as a BasicResponseType because that is its
     * supertype.
     */
    private ResponseEntity<TokenExchangeResponse> invokeService(BasicRequestType object, String operation) throws IOException {
        ResponseEntity<TokenExchangeResponse> result = restTemplate.postForEntity(settings.getEnvironment().concat(TOKEN_EXCHANGE), object, TokenExchangeResponse.class);
        return result;
    }

    private ResponseEntity<ManageInvoiceResponse> invokeInvoiceService(BasicRequestType object, String operation) throws IOException {
        ResponseEntity<ManageInvoiceResponse> result = restTemplate.postForEntity(settings.getEnvironment().concat(MANAGE_INVOICE), object, ManageInvoiceResponse.class);
        return result;
    }

    // Returns the invoice status of the first processing result, or null if there is none.
    private InvoiceStatusType invokeQueryInvoiceService(BasicRequestType object, String operation) throws IOException {
        // Unlike the other calls, this one reads the body directly; an empty body or one without
        // processing results yields null rather than a status.
        ResponseEntity<QueryInvoiceStatusResponse> result = restTemplate.postForEntity(settings.getEnvironment().concat(QUERY_INVOICE), object, QueryInvoiceStatusResponse.class);
        QueryInvoiceStatusResponse queryResponse = result.getBody();
        if (queryResponse == null || queryResponse.getProcessingResults() == null) {
            return null;
        }
        List<ProcessingResultType> processingResults = queryResponse.getProcessingResults().getProcessingResult();
        for (ProcessingResultType processingResult : processingResults) {
            InvoiceStatusType invoiceStatus = processingResult.getInvoiceStatus();
            return invoiceStatus;
        }
        return null;
    }

    /**
     * The adapter derives the whole token exchange request from the settings alone.
     */
    private TokenExchangeRequest createTokenExchangeRequestObject() throws Exception {
        ITaxHuAdapter request = new TokenExchangeRequestAdapter(settings);
        return (TokenExchangeRequest) request.convert();
    }
}
