/*
 * Closes and reopens accounts-receivable financial periods for the session's current business
 * unit, doing all data work through pdARBalance. Closing first gathers the period totals and the
 * computed end balance into a new ARBalance. Unless this is the first period, it then runs a route
 * balance check and prints a reconciliation against the previous period's end balance, and it
 * stops if the two disagree. Only after that does it create the record and write the record's ID
 * onto transactions and route controls. Reopening reverses that ID stamping and deletes the
 * record. initialize should run first, because every amount is rounded to the decimals it sets.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the session and resource bundle captured
 * at construction belong to the thread that created it.
 */
@Service
@Scope("prototype")
public class MaintainARBalance implements MethodObject {

	ABSResourceBundle res = null;
	private Session session = AppServer.getCurrentSession();
	private IPDARBalance pdARBalance;
	private IPDPlant pdPlant;
	private IPDCurrency pdCurrency;
	/**
	 * Invoice-amount decimals used for all rounding and formatting below. The value is 0 until
	 * initialize runs, and 4 if the currency lookup there fails.
	 */
	int decimals;
	
	public MaintainARBalance(){
		res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
	}
	
	/**
	 * Follows the current business unit's plant to its country's default currency and reads how
	 * many decimals invoice amounts carry. Any failure along that chain is only logged, and the
	 * method falls back to 4 decimals.
	 */
	public void initialize() {
		try {
			Plant plant = new Plant(session.getCurrentBusinessUnit().getPlant().getID());
			pdPlant.load(plant);
			Currency currency = new Currency(plant.getCountry().getDefaultCurrency().getID());
			pdCurrency.load(currency);
			decimals = currency.getInvoiceAmountDecimals();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Failed to find currency !");
			decimals = 4;
		}
	}
	
	/**
	 * Undoes the balance links on transactions first, then on route controls, and removes the
	 * balance record last. Progress and errors go to the client listener, and endProcess runs on
	 * every path.
	 */
	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();

			updateAllTransactionsForReopen(arBalanceID);
			updateAllRouteControlsForReopen(arBalanceID);
			pdARBalance.remove(arBalanceID);

			proxyPL.setMessage(res.getString("proxyPL_Message667"));
		} catch (Exception ex) {
			proxyPL.setMessage(res.getString("msgError2") + ex.getMessage());
			ExceptionHandlerServer.handle(ex, res.getString("msgError2"));

		} finally {
			proxyPL.endProcess(session);
		}
	}
	
	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
			ARBalance prevBalance = null;

			ARBalance ab = new ARBalance();

			ab.setBusinessUnit(session.getCurrentBusinessUnit());
			ab.setEndDate(new Date(System.currentTimeMillis()));
			// The end balance is debits minus credits. The other fields hold the period's
			// movements; discounts are the type-4 credits net of the type-4 debits.
			ab.setEndBalance(ABSUtil.round(getEndBalance(), decimals));
			ab.setInvoiceAmount(ABSUtil.round(getAmountAR("D", 1), decimals));
			ab.setPaymentsAmount(ABSUtil.round(getAmountAR("C", 5), decimals));
			ab.setDiscountsAmount(ABSUtil.round(getAmountAR("C", 4) - getAmountAR("D", 4), decimals));
			ab.setMiscPlusAmount(ABSUtil.round(getMiscAmount(true), decimals));
			ab.setMiscMinAmount(ABSUtil.round(getMiscAmount(false), decimals));

			// Fixing both minimum and maximum fraction digits keeps the reconciliation columns
			// aligned; with 2 decimals, 1185 prints as 1,185.00 in an English locale.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(decimals);
			nf.setMinimumFractionDigits(decimals);

			// The first period has nothing to reconcile against, so it skips both the route check
			// and the printout and starts from a zero balance with no start date.
			if (!isFirstRecord()) {
				if (!checkAmounts1(proxyPL))
					return;

				prevBalance = getPreviousBalance();

				proxyPL.setMessage(res.getString(" proxyPL_Message7") + " "
						+ DateFormat.getDateTimeInstance().format(new Timestamp(System.currentTimeMillis())));
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message99"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(prevBalance.getEndBalance()), 12, ' '));
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message588"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getInvoiceAmount()), 12, ' ') + "+");
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message601"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getPaymentsAmount()), 12, ' ') + "-");
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message71"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getDiscountsAmount()), 12, ' ') + "-");
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message723"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getMiscPlusAmount()), 12, ' ') + "+");
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message731"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getMiscMinAmount()), 12, ' ') + "-");
				proxyPL.setMessage(ABSUtil.rightPad(" ", 25, ' ') + "    " + "-----------------");

				// Rolls the previous end balance forward through this period's movements. For
				// example, 1000 + 500 invoices - 300 payments - 20 discounts + 10 misc plus - 5
				// misc minus gives 1185.
				double newEndBalance = ABSUtil.round(prevBalance.getEndBalance() + ab.getInvoiceAmount()
						- ab.getPaymentsAmount() - ab.getDiscountsAmount() + ab.getMiscPlusAmount()
						- ab.getMiscMinAmount(), decimals);
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message754"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(newEndBalance), 12, ' '));

				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message76"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getEndBalance()), 12, ' ') + "-");

				proxyPL.setMessage(ABSUtil.rightPad(" ", 25, ' ') + "    " + "-----------------");
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("proxyPL_Message77"), 25, ' ') + "    "
						+ ABSUtil.LeftPad(nf.format(ab.getEndBalance() - newEndBalance), 12, ' '));

				// Both values are rounded to the same decimals before this exact comparison. Any
				// difference reports an error and returns before anything is written.
				if (ab.getEndBalance() != newEndBalance) {
					proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1"));
					return;
				} else
					proxyPL.setMessage(res.getString("proxyPL_Message78"));
			}

			if (prevBalance == null) {
				ab.setStartDate(null);
				ab.setStartBalance(0.0);
			} else {
				ab.setStartDate(prevBalance.getEndDate());
				ab.setStartBalance(prevBalance.getEndBalance());
			}

			// The generated ID is set on the object and then passed to both update calls, which
			// tie transactions and route controls to this period.
			long id = pdARBalance.create(ab);
			ab.setID(id);

			updateAllTransactions(id);
			updateAllRouteControls(id);

			proxyPL.setMessage(res.getString("proxyPL_Message79"));

		} catch (Exception ex) {
			proxyPL.setMessage(res.getString("msgError2") + ex.getMessage());
			ExceptionHandlerServer.handle(ex, res.getString("msgError2"));

		} finally {
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Prints the column header, then lets pdARBalance write the rows beneath it and report whether
	 * the amounts match. An exception goes to the handler and, if the handler returns, counts as a
	 * failed check.
	 */
	public boolean checkAmounts1(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {

		proxyPL.setMessage("Route balance check at "
				+ DateFormat.getDateTimeInstance().format(new Timestamp(System.currentTimeMillis())));
		proxyPL.setMessage("\n");

		proxyPL.setMessage(ABSUtil.rightPad("Date", 14, ' ') + ABSUtil.rightPad("Route", 8, ' ')
				+ ABSUtil.LeftPad("Total COD Route", 15, ' ') + "   "
				+ ABSUtil.LeftPad(res.getString("Total_COD_in_AR"), 15, ' ') + "   "
				+ ABSUtil.LeftPad(res.getString("Total_Charge_Route"), 18, ' ') + "   "
				+ ABSUtil.LeftPad(res.getString("TotalCharge_in_AR"), 18, ' '));
		try {

			boolean checkOK = pdARBalance.checkAmounts1(proxyPL, decimals);

			proxyPL.setMessage("");
			if (!checkOK)
				proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage2"));
			else
				proxyPL.setMessage(res.getString("proxyPL_Message80"));

			return checkOK;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return false;
	}

	public boolean isFirstRecord() throws ServerArchipelException {
		return pdARBalance.isFirstRecord();
	}

	/**
	 * Loads the full details of the previous balance. Returns null when there is none, or when the
	 * lookup fails and the handler returns.
	 */
	public ARBalance getPreviousBalance() throws ServerArchipelException {
		try {
			ARBalance arbalance = pdARBalance.getPreviousBalance();
			if (arbalance != null)
				pdARBalance.loadInfo(arbalance);
			return arbalance;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Returns 0.0 if an exception reaches the handler and the handler returns.
	 */
	public double getEndBalance() throws ServerArchipelException {
		try {
			double debits = pdARBalance.getEndBalanceDebit(decimals);
			double credits = pdARBalance.getEndBalanceCredit(decimals);
			return debits - credits;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return 0.0;
	}

	public double getAmountAR(String debitCredit, int transactionType) throws ServerArchipelException {
		return pdARBalance.getAmountAR(debitCredit, transactionType);
	}

	public double getMiscAmount(boolean plus) throws ServerArchipelException {
		return pdARBalance.getMiscAmount(plus);
	}

	public void updateAllTransactions(long id) throws ServerArchipelException {
		pdARBalance.updateAllTransactions(id);
	}

	public void updateAllRouteControls(long id) throws ServerArchipelException {
		pdARBalance.updateAllRouteControls(id);
	}

	public void updateAllTransactionsForReopen(long id) throws ServerArchipelException {
		pdARBalance.updateAllTransactionsForReopen(id);
	}

	public void updateAllRouteControlsForReopen(long id) throws ServerArchipelException {
		pdARBalance.updateAllRouteControlsForReopen(id);
	}
}
