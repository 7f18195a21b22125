/*
 * Turns a list of invoices into one ManageInvoiceRequest. convert walks the invoices in list
 * order: it builds each invoice's XML with buildInvoiceData, BASE64-encodes it, picks the
 * operation with getOperation, and hashes the operation name plus the data. The hashes collect in
 * one buffer that goes to UserHeaderRequestAdapter, which gets the same request id and timestamp
 * as BasicHeaderRequestAdapter. The supplier part of the XML comes from the settings and the
 * plant, and everything else comes from each invoice.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.billing.HuTaxToken;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.dto.ws.taxhu.DTOCreditedInvoiceInfo;
import obvatia.dto.ws.taxhu.DTOCustomerInfo;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.ws.taxhu.types.BasicHeaderType;
import obvatia.ws.taxhu.types.InvoiceOperationListType;
import obvatia.ws.taxhu.types.InvoiceOperationType;
import obvatia.ws.taxhu.types.ManageInvoiceOperationType;
import obvatia.ws.taxhu.types.ManageInvoiceRequest;
import obvatia.ws.taxhu.types.UserHeaderType;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds a manageInvoice request: one operation per invoice with the invoice data as BASE64
 * encoded XML, the exchange token, and a request signature that covers the SHA3-512 hash of each
 * operation and its data. An invoice that credits another one is sent as STORNO when the credited
 * invoice is fully credited, as MODIFY otherwise; every other invoice as CREATE.
 */
public class ManageInvoiceRequestAdapter implements ITaxHuAdapter {

    /** Namespace of the invoice data. */
    public static final String INVOICE_DATA_NAMESPACE = "http://schemas.nav.gov.hu/OSA/3.0/data";

    private final List<? extends DTOManageInvoiceRequest> invoices;

    private final HuTaxToken token;

    private final PlantTaxExportSettings settings;

    private final Plant plant;

    /**
     * The list is kept as given, not copied, so changes made to it before convert are seen there.
     */
    public <T extends DTOManageInvoiceRequest> ManageInvoiceRequestAdapter(List<T> invoices, HuTaxToken token, PlantTaxExportSettings settings,
            Plant plant) {
        this.invoices = invoices;
        this.token = token;
        this.settings = settings;
        this.plant = plant;
    }

    @Override
    public Object convert() throws Exception {
        ManageInvoiceRequest request = new ManageInvoiceRequest();
        // One instant is taken here and given to both the header and the user adapter, so both
        // parts of the request carry the same timestamp.
        Date timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        String requestId = settings.getRequestID();
        // Hashes are appended in operation order with no separator. The finished buffer goes to
        // the user adapter, so the loop must finish before the user header is built.
        StringBuffer operationHashes = new StringBuffer();
        InvoiceOperationListType operations = new InvoiceOperationListType();
        operations.setCompressedContent(false);
        // Indexes start at 1 and follow list order: three invoices get 1, 2 and 3.
        int index = 1;
        for (DTOManageInvoiceRequest invoice : invoices) {
            InvoiceOperationType operation = new InvoiceOperationType();
            operation.setIndex(index++);
            operation.setInvoiceOperation(getOperation(invoice));
            // The XML is turned into UTF-8 bytes before BASE64 encoding, so non-ASCII names and
            // addresses are encoded byte for byte.
            String invoiceData = Base64.getEncoder().encodeToString(buildInvoiceData(invoice).getBytes(StandardCharsets.UTF_8));
            operation.setInvoiceData(invoiceData);
            // The hash input is the operation name followed by the BASE64 text, not the raw XML:
            // for example, CREATE followed by the encoded data of that invoice.
            operationHashes.append(RestClientTaxHUUtil.sha3512(operation.getInvoiceOperation().name() + invoiceData));
            operations.getInvoiceOperation().add(operation);
        }
        request.setHeader((BasicHeaderType) new BasicHeaderRequestAdapter(requestId, timestamp).convert());
        request.setUser((UserHeaderType) new UserHeaderRequestAdapter(settings, requestId, operationHashes, timestamp).convert());
        // The token is read through getDecodedToken on the HuTaxToken passed in; a null token
        // fails here, after all invoices have been built.
        request.setExchangeToken(token.getDecodedToken());
        request.setInvoiceOperations(operations);
        return request;
    }

    /**
     * No credit info means a new invoice, CREATE; a credited flag of 1 gives STORNO, and any other
     * value, such as 0, gives MODIFY.
     */
    private static ManageInvoiceOperationType getOperation(DTOManageInvoiceRequest invoice) {
        DTOCreditedInvoiceInfo credited = invoice.getCreditedInvoiceInfo();
        if (credited == null) {
            return ManageInvoiceOperationType.CREATE;
        }
        return credited.getCredited() == 1 ? ManageInvoiceOperationType.STORNO : ManageInvoiceOperationType.MODIFY;
    }

    /**
     * The invoice data XML of one invoice: number and dates, supplier and customer, references to
     * the credited invoice, the lines and the summary.
     */
    private String buildInvoiceData(DTOManageInvoiceRequest invoice) {
        // The currency decimals set the precision of the net, gross and rounding amounts; the HUF
        // VAT amounts always use 2.
        int decimals = invoice.getInvoiceCurrencyDecimals();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<InvoiceData xmlns=\"").append(INVOICE_DATA_NAMESPACE).append("\">");
        // Each element call writes nothing for a null value, so a missing date or name leaves the
        // element out instead of writing it empty.
        element(xml, "invoiceNumber", String.valueOf(invoice.getInvoiceNumber()));
        element(xml, "invoiceIssueDate", formatDate(invoice.getInvoiceDate()));
        xml.append("<invoiceMain><invoice>");
        DTOCreditedInvoiceInfo credited = invoice.getCreditedInvoiceInfo();
        // Only a crediting invoice gets a reference block, which names the invoice it credits.
        if (credited != null) {
            xml.append("<invoiceReference>");
            element(xml, "originalInvoiceNumber", String.valueOf(credited.getInvoiceNumber()));
            element(xml, "modifyWithoutMaster", "false");
            xml.append("</invoiceReference>");
        }
        xml.append("<invoiceHead>");
        xml.append("<supplierInfo>");
        element(xml, "supplierTaxNumber", settings.getTaxNumber());
        // Without a plant, neither a supplier name nor a supplier address is written; the tax
        // number still comes from the settings.
        element(xml, "supplierName", plant != null ? plant.getName() : null);
        if (plant != null && plant.getAddress() != null) {
            Address address = plant.getAddress();
            xml.append("<supplierAddress>");
            element(xml, "postalCode", address.getZipCode());
            element(xml, "city", address.getCity());
            element(xml, "street", address.getStreet());
            xml.append("</supplierAddress>");
        }
        xml.append("</supplierInfo>");
        DTOCustomerInfo customer = invoice.getCustomerInfo();
        xml.append("<customerInfo>");
        if (customer != null) {
            element(xml, "customerVatNumber", customer.getVatNumber());
            element(xml, "customerName", customer.getName());
        }
        // The address block is always written, even when every value in it is null and it stays
        // empty.
        xml.append("<customerAddress>");
        // The country comes from the customer info when that has one; otherwise it comes from the
        // invoice itself.
        element(xml, "countryCode", customer != null && customer.getCountryCode() != null ? customer.getCountryCode() : invoice.getCountry());
        element(xml, "postalCode", invoice.getZipCode());
        element(xml, "city", invoice.getCity());
        element(xml, "street", invoice.getStreet());
        element(xml, "number", invoice.getHouseNumber());
        xml.append("</customerAddress>");
        xml.append("</customerInfo>");
        xml.append("<invoiceDetail>");
        element(xml, "invoiceCategory", "NORMAL");
        element(xml, "invoiceDeliveryDate", formatDate(invoice.getTaxFulfilmentDate()));
        // The delivery period is written only when both the start and end dates are set; one alone
        // is dropped.
        if (invoice.getStartDate() != null && invoice.getEndDate() != null) {
            element(xml, "invoiceDeliveryPeriodStart", formatDate(invoice.getStartDate()));
            element(xml, "invoiceDeliveryPeriodEnd", formatDate(invoice.getEndDate()));
        }
        element(xml, "currencyCode", invoice.getCurrencyCode());
        element(xml, "invoiceAppearance", "ELECTRONIC");
        xml.append("</invoiceDetail>");
        xml.append("</invoiceHead>");
        xml.append("<invoiceLines>");
        // A null line list gives an empty invoiceLines element; each line carries only its number
        // and its line id as reference.
        if (invoice.getInvoiceLines() != null) {
            for (DTOInvoiceLineRequest line : invoice.getInvoiceLines()) {
                xml.append("<line>");
                element(xml, "lineNumber", String.valueOf(line.getLineNumber()));
                element(xml, "lineReference", String.valueOf(line.getInvoiceLineID()));
                xml.append("</line>");
            }
        }
        xml.append("</invoiceLines>");
        xml.append("<invoiceSummary><summaryNormal>");
        if (invoice.getInvoiceTaxLines() != null) {
            for (DTOInvoiceVATSummary vat : invoice.getInvoiceTaxLines()) {
                xml.append("<summaryByVatRate>");
                // Each VAT summary line writes only its HUF VAT amount, with two decimals.
                element(xml, "vatRateVatAmountHUF", formatAmount(vat.getVatAmountHUF(), 2));
                xml.append("</summaryByVatRate>");
            }
        }
        element(xml, "invoiceNetAmount", formatAmount(invoice.getTotalAmountExclVAT(), decimals));
        element(xml, "invoiceVatAmountHUF", formatAmount(invoice.getInvoiceVatAmountHUF(), 2));
        xml.append("</summaryNormal>");
        element(xml, "invoiceGrossAmount", formatAmount(invoice.getPayThisAmount(), decimals));
        element(xml, "invoiceRoundingAmount", formatAmount(invoice.getRoundingAmount(), decimals));
        xml.append("</invoiceSummary>");
        xml.append("</invoice></invoiceMain>");
        xml.append("</InvoiceData>");
        return xml.toString();
    }

    /**
     * Writes a simple element with its escaped text; a null value writes nothing at all.
     */
    private static void element(StringBuilder xml, String name, String value) {
        if (value == null) {
            return;
        }
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /**
     * Replaces the five XML special characters in one pass, so an ampersand added by an escape is
     * never escaped again: A&B becomes A&amp;B.
     */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '&':
                escaped.append("&amp;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&apos;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Gives null for a null date, so the element is left out; the pattern keeps only the day,
     * taken in the JVM default time zone.
     */
    private static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, and negative
     * decimals are treated as 0: 1234.5 with 2 gives 1234.50, and 1200.0 with -1 gives 1200.
     */
    private static String formatAmount(double amount, int decimals) {
        return String.format(Locale.ROOT, "%." + Math.max(decimals, 0) + "f", amount);
    }
}
