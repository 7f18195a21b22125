package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.bl.scan.VRepairHistory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use a fresh instance, so the counters and running totals below start
 * at zero per export; as a shared singleton they would accumulate across runs.
 */
@Service
@Scope(value="prototype")
public class ExportInvoicesToStralfors  implements MethodObject {

	/**
	 * Number of Invoice-records per customer
	 */
	private long numberOfRecordsPerPlant = 0;
	/**
	 * Number of Invoice-records per PayBy
	 */
	private long numberOfRecordsPerPayBy = 0;
	/**
	 * Number of Invoice-records per invoice
	 */
	private long numberOfRecordsPerInvoice = 0;
	/**
	 * Sequential number of the customer
	 */
	private int plantSeqNr = 0;

	// Running totals per detail record type
	private double totalResidualValue = 0.0;
	private double totalRepairs = 0.0;
	private double totalRestockingFee = 0.0;
	private double totalEmblems = 0.0;
	private double totalSales = 0.0;
	private double totalPrepCharge = 0.0;

	/**
	 * Builds one "RV" or "RF" detail line from a VOutOfCirculationHistory; obj must be that type
	 * or the casts throw ClassCastException.
	 */
	private String getResValueDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, int reportType, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		// Every detail record bumps all three counters together, so the invoice, PayBy and plant
		// counts stay consistent with the lines written.
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;

		// Calculate totals
		if (reportType == 1) {
			// reportType 1 means residual value; any other value is treated as a restocking fee,
			// yet both read getResidualvalue().
			sbuff = "RV|";
			totalResidualValue += ((VOutOfCirculationHistory)obj).getResidualvalue();
		} else {
			sbuff = "RF|";
			totalRestockingFee += ((VOutOfCirculationHistory)obj).getResidualvalue();
		}

		// The first seven key fields are laid out identically in every record type so lines of all
		// kinds can be grouped by plant, envelope, invoice and part.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";

		// EnvelopeNr. 9999
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

		// InvoiceSeqNr
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";

		// InvoicePart
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";

		// businessUnit
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";

		// Unlike the leading sequence numbers, the business unit, delivery and charge numbers pass
		// true as the third formatNumber flag.
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// Write wearernumber
		sbuff += formatNumber(((VOutOfCirculationHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// Text fields are fixed to a width per field, here 40 for the wearer name, matching the
		// same field in the other record types.
		sbuff += formatString( ((VOutOfCirculationHistory)obj).getWearerName() , 40) + "|";

		sbuff += formatString( ((VOutOfCirculationHistory)obj).getProductcode() , 12) + "|";

		sbuff += formatString( ((VOutOfCirculationHistory)obj).getProductdesc(), 30) + "|";
		//reason
		sbuff += formatString( ((VOutOfCirculationHistory)obj).getReasoncode(), 6) + "|";
		// Reason code and description sit together after the product fields, 6 and 30 wide.
		sbuff += formatString( ((VOutOfCirculationHistory)obj).getReasondesc(), 30) + "|";

		//IncircDate
		sbuff += formatString(formatDate(((VOutOfCirculationHistory)obj).getIncircdate()), 8) + "|";

		//OutOfCircDate
		sbuff += formatString(formatDate(((VOutOfCirculationHistory)obj).getOutofcircdate()), 8) + "|";

		/*Residual value*/
		sbuff += formatAmount(((VOutOfCirculationHistory)obj).getResidualvalue(), 12, false) + "|";

		//tobechargedpercentage
		sbuff += formatAmount(((VOutOfCirculationHistory)obj).getTobechargedpercentage(), 6, false) + "|";

		// Each record ends with CRLF regardless of platform, so the file has the same line endings
		// wherever it is produced.
		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "RP" repair line from a VRepairHistory; only the amount goes into totalRepairs,
	 * not price times minutes.
	 */
	private String getRepairDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalRepairs += ((VRepairHistory)obj).getAmount();

		// RepairHistory
		sbuff = "RP|";

		// PlantSeqNr
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";

		// EnvelopeNr. 9999
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

		// InvoiceSeqNr
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";

		// InvoicePart
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";

		// businessUnit
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		
		// delToCustSeqNr
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
				
		// garmChargeSeqNr
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";
		
		// Write wearernumber
		sbuff += formatNumber(((VRepairHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// Same 40-wide wearer name as the other record types.
		sbuff += formatString( ((VRepairHistory)obj).getWearerName() , 40) + "|";

		// RepairCode
		sbuff += formatString(((VRepairHistory)obj).getRepairCode(), 12) + "|";

		// RepairDesc
		sbuff += formatString(((VRepairHistory)obj).getRepairDesc(), 30) + "|";

		// Price per minute and unit price are both written at width 10.
		sbuff += formatAmount(((VRepairHistory)obj).getPricePerMinute(),10, false) + "|";

		sbuff += formatAmount(((VRepairHistory)obj).getUnitePrice(),10, false) +"|";

		// Minutes
		sbuff += formatAmount(((VRepairHistory)obj).getMinutes(),6, false) + "|";

		// Amount
		sbuff += formatAmount(((VRepairHistory)obj).getAmount(),12, false) + "|";

		// WearerCategoryCode
		sbuff += formatNumber(((VRepairHistory)obj).getCategory(), 1, true, true) + "|";

		// Quantity gets a width of only 1 here, while the sales, prep and emblem records use 6.
		sbuff += formatNumber(((VRepairHistory)obj).getQuantity(), 1, true, true) + "|";

		// CustomerOwned
		sbuff += formatString((((VRepairHistory)obj).isCustomerOwned() ? "Y" : "N"), 1) + "|";

		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "SA" sales line from a VGarmentSalesHistory and adds its amount to totalSales.
	 */
	private String getSalesDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalSales += ((VGarmentSalesHistory)obj).getAmount();

		// SalesHistory
		sbuff = "SA|";
		// The shared key fields repeat the layout used by the repair and residual records.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";		
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// Write wearernumber
		sbuff += formatNumber(((VGarmentSalesHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// Wearername
		sbuff += formatString( ((VGarmentSalesHistory)obj).getWearerName() , 40) + "|";

		// ProductCode
		sbuff += formatString( ((VGarmentSalesHistory)obj).getProductCode() , 12) + "|";

		// ProductDesc
		sbuff += formatString( ((VGarmentSalesHistory)obj).getProductDesc(), 30) + "|";

		// Size
		sbuff += formatString( ((VGarmentSalesHistory)obj).getSizeCode(), 12) + "|";

		// Sales price is written as a separate field ahead of quantity and the extended amount.
		sbuff += formatAmount(((VGarmentSalesHistory)obj).getSalesPrice() ,10, false) + "|";

		// Quantity
		sbuff += formatNumber(((VGarmentSalesHistory)obj).getQuantity(),6, false, true)+ "|";

		// Amount
		sbuff += formatAmount(((VGarmentSalesHistory)obj).getAmount(),12, false) + "|";

		// The discount percentage follows the amount, 6 wide, in the same way the residual record
		// writes its charged percentage.
		sbuff += formatAmount(((VGarmentSalesHistory)obj).getDiscountPercentage(),6, false) + "|";


		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "PC" preparation charge line from a VIssueHistory and adds the full prep charge
	 * to totalPrepCharge.
	 */
	private String getPrepChargeDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalPrepCharge += ((VIssueHistory)obj).getPrepCharge();

		// PrepCharge
		sbuff = "PC|";
		// The shared key fields repeat the layout of the other record types.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";		
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// WearerNumber
		sbuff += formatNumber(((VIssueHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// WearerName
		sbuff += formatString( ((VIssueHistory)obj).getWearerName() , 40) + "|";

		// ProductCode
		sbuff += formatString( ((VIssueHistory)obj).getProductCode() , 12) + "|";

		// ProductDesc
		sbuff += formatString( ((VIssueHistory)obj).getProductDesc(), 30) + "|";

		// SizeCode
		sbuff += formatString( ((VIssueHistory)obj).getSizeDefinitionCode(), 12) + "|";
		
		// SizeDesc
		sbuff += formatString( ((VIssueHistory)obj).getSizeDefinitionDesc(), 30) + "|";

		// Quantity
		sbuff += formatNumber(((VIssueHistory)obj).getQuantity(),6, false, true)+ "|";

		// Preparation Charge Price
		sbuff += formatAmount((((VIssueHistory)obj).getPrepCharge() != 0.0 ? ((VIssueHistory)obj).getPrepCharge() / ((VIssueHistory)obj).getQuantity() : 0.0) ,12, false) + "|";

		// Amount
		sbuff += formatAmount(((VIssueHistory)obj).getPrepCharge(),12, false) + "|";


		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "EM" emblem line from a VEmblemHistory and adds its amount to totalEmblems.
	 */
	private String getEmblemDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalEmblems += ((VEmblemHistory)obj).getAmount();

		// EmblemRecord
		sbuff = "EM|";
		// The shared key fields repeat the layout of the other record types.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";	
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// Wearer number is written 12 wide, as in every other record type.
		sbuff += formatNumber(((VEmblemHistory)obj).getWearerNumber(), 12, true, true) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getWearerName(), 40) + "|";

		// DistribPointNumber
		sbuff += formatNumber(((VEmblemHistory)obj).getDistribPointNumber(), 12, false, true) + "|";

		// The distribution point description sits directly after its number.
		sbuff += formatString( ((VEmblemHistory)obj).getDistribPointDesc(), 30) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getProductCode(), 12) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getProductDesc(), 30) + "|";

		// SizeCode
		sbuff += formatString( ((VEmblemHistory)obj).getSizeCode(), 12) + "|";

		// Quantity
		sbuff += formatNumber(((VEmblemHistory)obj).getQuantity(),6, false, true)+ "|";

		// Amount
		sbuff += formatAmount(((VEmblemHistory)obj).getAmount(),12, false) + "|";

		// EmblemTemplateLineDesc
		sbuff += formatString(((VEmblemHistory)obj).getEmblemTemplateLineDesc(), 80) + "|";

		// Template code and description follow the 80-wide template line description.
		sbuff += formatString(((VEmblemHistory)obj).getEmblemTemplateCode(), 6) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getEmblemTemplateDesc(), 30) + "|";

		// EmblemSpecification
		sbuff += formatNumber(((VEmblemHistory)obj).getEmblemSpecification(), 1, false, true) + "|";

		sbuff += "\r\n";

		return sbuff;
	}
}
