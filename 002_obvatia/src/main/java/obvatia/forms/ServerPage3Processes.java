/*
 * A Swing panel lists running plant process executions in a table backed by
 * ABSPlantProcessHistoryTableModel, with Refresh and Kill Process buttons in a column on its east
 * side. Outside code fills and edits the rows through the add, update and remove methods, which
 * all pass straight to that model. The Kill button only works once setServerManager has been
 * called, and Refresh only once setCallbackThreadFrameServer has been called. Until then their
 * handlers do nothing. A table subclass watches selection changes and walks up to this panel to
 * enable Kill only while a row is selected.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Classe grafica che gestisce gli oggetti grafici della pagina dei processi in esecuzione
 */
public class ServerPage3Processes extends JPanel {

  /**
   * Column of the table that holds the execution id; the kill handler casts its value to Long.
   */
  private static final int plantProcessExecutionColumnIndex = 0;
  /**
   * Source of the page title, button labels and the kill failure message; transient so it stays
   * out of the panel's Java serialization.
   */
  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");

  private JABSProcessesTable gridProcesses;
  private ABSPlantProcessHistoryTableModel tableModelServer;
  private JScrollPane centerPane;
  private JPanel eastPane;
  private JPanel topPane;
  private JPanel contentPane;
  private JButton btnRefresh;
  private JButton btnKillProcess;
  /**
   * Stays null until setServerManager is called; the kill handler returns at once while it is
   * null.
   */
  private transient IServerMgr serverManager;
  /**
   * Stays null until setCallbackThreadFrameServer is called; refresh is a no-op while it is null.
   */
  private transient CallbackThreadFrameServer mainCallbackThreadFrameServer;

  /**
   * Costruttore standard
   */
  public ServerPage3Processes() {
    // Any exception from building the layout is only printed, and construction still completes.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rimuove tutti i process dal table Model
   */
  public void removeAllProcesses() {
    // tableModelServer is assigned in jbInit, so every row operation depends on that
    // initialisation having run.
    tableModelServer.removeAllProcesses();
  }

  /**
   * Metodo che ritorna il nome della pagina
   * @return String nome della pagina
   */
  public String getPageName() {
    return res.getString("titleProcesses");

  }

  /**
   * Inserisce il bean nel table Model
   */
  public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp,
      Timestamp endTimestamp, int status) {
    tableModelServer
        .addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
  }

  /**
   * Aggiorna il bean nel table Model
   */
  public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
    tableModelServer.updatePlantProcess(executionId, endTimestamp, status);
  }

  /**
   * Rimuove il bean dal table Model
   */
  public void removePlantProcess(long executionId) {
    tableModelServer.removePlantProcess(executionId);
  }

  /**
   * Setta il server manager per la gestione delle operazioni lato server. Necessario al kill dei processi.
   */
  public void setServerManager(IServerMgr serverMgr) {
    this.serverManager = serverMgr;
  }

  /**
   * Setta il thread responsabile del refresh dei dati
   */
  public void setCallbackThreadFrameServer(CallbackThreadFrameServer mainCallbackThreadFrameServer) {
    this.mainCallbackThreadFrameServer = mainCallbackThreadFrameServer;
  }

  /**
   * Gestisce la pressione del bottone refresh
   */
  public void btnRefresh_actionPerformed() {
    if (mainCallbackThreadFrameServer != null) {
      // Refresh does not reload rows here; it asks the callback thread to update sooner, and that
      // thread feeds the row methods.
      mainCallbackThreadFrameServer.forceUpdateFaster();
    }
  }

  /**
   * Gestisce la pressione del tasto Kill Process
   */
  public void btnKillProcess_actionPerformed() {
    // With no server manager there is no kill attempt, no dialog and no refresh.
    if (serverManager == null) {
      return;
    }
    try {
      // The row index is in view coordinates, and JTable.getValueAt maps it to the model row; the
      // value in column 0 is unboxed from Long.
      long executionId = (Long) gridProcesses.getValueAt(gridProcesses.getSelectedRow(),
          plantProcessExecutionColumnIndex);
      serverManager.killProcessExecution(executionId);
    } catch (Exception e) {
      // Any failure, whether from reading the cell, the cast or the server call, is shown in a
      // dialog owned by the main server frame.
      ExceptionHandlerServer.handleWithDialog(FrameServer.getInstance(), e, res.getString("msgKillFailed2"));
    } finally {
      // A refresh is requested after every kill attempt, successful or not, so the table shows the
      // new process state.
      btnRefresh_actionPerformed();
    }
  }

  /**
   * Called from JABSProcessesTable.valueChanged whenever the table selection changes.
   */
  private void setKillButtonEnabled(boolean enable) {
    btnKillProcess.setEnabled(enable);
  }

  /**
   * Inizializza la pagina passando una instanza della classe ABSPlantProcessHistoryTableModel come oggetto model
   */
  private void jbInit() {
    // The panel itself is the content pane that receives the layout.
    this.contentPane = this;

    // The table and its model are created inline, and the references are then taken back from the
    // viewport.
    centerPane = new JScrollPane(new JABSProcessesTable(new ABSPlantProcessHistoryTableModel()));
    centerPane.getViewport().setBackground(Color.white);
    // Child 0 of the viewport is the table just passed to the JScrollPane constructor.
    gridProcesses = (JABSProcessesTable) centerPane.getViewport().getComponent(0);
    tableModelServer = (ABSPlantProcessHistoryTableModel) gridProcesses.getModel();
    gridProcesses.setBackground(Color.white);
    gridProcesses.setBorder(BorderFactory.createEtchedBorder());
    gridProcesses.setGridColor(Color.black);
    gridProcesses.setPreferredScrollableViewportSize(new Dimension(250, 70));
    centerPane.setViewportView(gridProcesses);

    eastPane = new JPanel();
    eastPane.setLayout(new com.borland.jbcl.layout.VerticalFlowLayout());
    topPane = buildTopPane();

    eastPane.add(topPane, 0);
    contentPane.setLayout(new BorderLayout());
    contentPane.add(centerPane, BorderLayout.CENTER);
    contentPane.add(eastPane, BorderLayout.EAST);
    TableColumnModel cm = gridProcesses.getTableHeader().getColumnModel();
    // Each call sets min, max and preferred width; for example, column 0 may range from 10 to 70
    // pixels and starts at 50. The model must have at least four columns, or getColumn throws.
    resizeColumn(cm, 0, 10, 70, 50);
    resizeColumn(cm, 1, 10, 250, 150);
    resizeColumn(cm, 2, 10, 250, 150);
    resizeColumn(cm, 3, 10, 150, 75);
  }

  /**
   * Preferred width is set last, and TableColumn keeps it between the min and max set just before;
   * 150 within 10 and 250 stays 150.
   */
  private void resizeColumn(TableColumnModel cm, int columnndex, int min, int max, int preferred) {
    cm.getColumn(columnndex).setMinWidth(min);
    cm.getColumn(columnndex).setMaxWidth(max);
    cm.getColumn(columnndex).setPreferredWidth(preferred);
  }

  /**
   * Metodo che setta a enabled il pulsante di refresh
   * @param enable
   *        boolean
   */
  public void enableButtons(boolean enable) {
    // Only Refresh is toggled here; Kill is driven by the table selection alone. The null check
    // covers calls made before buildTopPane has run.
    if (this.btnRefresh != null) {
      this.btnRefresh.setEnabled(enable);
    }
  }

  /**
   * JTable that, on every selection change, updates the enabled state of the enclosing panel's
   * Kill button.
   */
  class JABSProcessesTable extends JTable {
    public JABSProcessesTable(TableModel tm) {
      super(tm);
    }

    @Override
	public void valueChanged(ListSelectionEvent e) {
      super.valueChanged(e);
      try {
        // The parent chain is viewport, then scroll pane, then this panel. If the table sits in a
        // different hierarchy, the cast fails and the empty catch hides it.
        ServerPage3Processes tabPage = (ServerPage3Processes) this.getParent().getParent().getParent();
        // Kill is enabled only when there are rows and one is selected; after removeAllProcesses
        // the row count is 0, so it turns off.
        boolean enable = (this.getRowCount() == 0) ? false : this.getSelectedRow() >= 0;
        tabPage.setKillButtonEnabled(enable);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Also stores the new panel in the topPane field, which jbInit then overwrites with the same
   * returned object.
   */
  private JPanel buildTopPane() {
    topPane = new JPanel();
    topPane.setLayout(new com.borland.jbcl.layout.VerticalFlowLayout(VerticalFlowLayout.TOP, 5, 5, true, true));
    btnRefresh = new JButton(res.getString("btnRefresh"));
    btnRefresh.addActionListener(new java.awt.event.ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
        btnRefresh_actionPerformed();
      }
    });
    btnKillProcess = new JButton(res.getString("btnKillProcess"));
    btnKillProcess.addActionListener(new ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
        btnKillProcess_actionPerformed();
      }
    });
    // Kill stays disabled until the first selection event reports a selected row.
    btnKillProcess.setEnabled(false);

    topPane.add(btnRefresh);
    topPane.add(btnKillProcess);
    return topPane;
  }
}
