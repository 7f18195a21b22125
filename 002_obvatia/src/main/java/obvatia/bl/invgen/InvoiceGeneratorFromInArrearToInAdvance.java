/*
 * Regenerates existing invoice headers through CustomerInvoiceGeneratorFromAdvanceInArrear. For
 * each header, doGenerate collects any split-up companion invoices plus the header itself and
 * passes each one to a customer generator fetched for that invoice, then logs errors and totals.
 * endOperations afterwards marks every input header as credited and stores it. The collection and
 * per-object hooks do nothing.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorFromAdvanceInArrear;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceGeneratorFromInArrearToInAdvance extends AbstractInvoiceGenerator<InvoiceHeader> {

	/**
	 * Runs in a new, committing transaction for each header. A sequence failure or any other
	 * exception is logged and passed to ExceptionHandlerServer. Whatever happens, the finally
	 * block writes the invoice count and the total and last amounts, rounded to 7 decimals. Always
	 * returns null.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(InvoiceHeader ih) throws ServerArchipelException {

		try {

			ArrayList<InvoiceHeader> addInvoices = getSplitUpInvoices(ih);

			for(InvoiceHeader iheader : addInvoices) {

				CustomerInvoiceGeneratorFromAdvanceInArrear cig = Main.getBean(CustomerInvoiceGeneratorFromAdvanceInArrear.class);

				InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
				// Every invoice in the list, split-up companions included, is generated for the
				// original header's customer.
				custParams.setCustomer(ih.getCustomer());
				cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
				cig.setParentAbstractInvoiceGenerator(this);

				cig.doGenerate(iheader, invoiceEntities, custParams);
			}

		} catch (SeqNextValFailure snvfe) {

			writeProcessLOG(snvfe.getMessage());
			ExceptionHandlerServer.handle(snvfe);

		} catch (Exception ex) {

			writeProcessLOG("tproxyPL_ErrorMessage1" + ex.getMessage());
			ExceptionHandlerServer.handle(ex,res.getString("Generate_Invoices"));

		} finally {

			// Failures while writing the totals are only logged with handleWithLogOnly.
			try {

				writeMessage(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
				writeMessage(res.getString("Total_invoice_amount") + " " +
						ABSUtil.round(generatedAmount, 7) +
						", "+res.getString("last_gen_invoice")+" " +
						ABSUtil.round(lastGeneratedAmount, 7));

			} catch (Exception ex) {

				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}

		}

		return null;
	}

	/**
	 * Loads the header's stored data first. Split-up companions are queried only when the header
	 * has both a split-up code and a customer, and a null result becomes an empty list. The
	 * original is appended last: with two companions the list is [companion1, companion2,
	 * original], so the original is generated last.
	 */
	private ArrayList<InvoiceHeader> getSplitUpInvoices(InvoiceHeader ih) throws ServerArchipelException {

		InvoiceHeader originalInvoiceHeader = ih;
		pdInvoiceHeader.load(originalInvoiceHeader);
		ArrayList<InvoiceHeader> addInvoices = new ArrayList<InvoiceHeader>();

		@SuppressWarnings("unused")
		InvoiceHeader creditInvoiceHeader = null;
		if (originalInvoiceHeader.getSplitUpCode() != null &&
				originalInvoiceHeader.getCustomer() != null) {

			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(), originalInvoiceHeader.getCustomer().getID(),
					originalInvoiceHeader.getInvoiceDate(),
					originalInvoiceHeader.getInvoiceFrequency().getID(),
					originalInvoiceHeader.getInvoiceBusinessUnit().getID(),
					0, "2");
		}

		if (addInvoices == null)
			addInvoices = new ArrayList<InvoiceHeader>();

		addInvoices.add(originalInvoiceHeader);

		return addInvoices;
	}

	@Override
	protected void endOperations(List<InvoiceHeader> inputParams)
			throws ServerArchipelException {
		// The cast requires inputParams to be an ArrayList; any other List implementation throws
		// ClassCastException. Each header is then given a credited flag of 1 and stored.
		ArrayList<InvoiceHeader> invoiceHeaders = (ArrayList<InvoiceHeader>)inputParams;
		for(InvoiceHeader ih : invoiceHeaders) {
			ih.setCredited(1);
			pdInvoiceHeader.store(ih);
		}

	}

	/**
	 * Nothing is collected here; generation works from each loaded header and its split-up
	 * companions.
	 */
	@Override
	protected List<?> collect(
			InvoiceHeader po,
			GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(InvoiceHeader obj)
			throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(InvoiceHeader obj)
			throws ServerArchipelException {
	}
	@Override
	protected void initializeFixedData(List<InvoiceHeader> inputParams,
			InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
	}

}
