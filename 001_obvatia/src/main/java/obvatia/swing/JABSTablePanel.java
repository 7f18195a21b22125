package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.JABSTable;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel with a titled table of objects. Subclasses give the model, the columns and the data
 * (getCollection); a double click opens the data entry dialog of the row, Delete deletes it.
 */
public abstract class JABSTablePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected JABSTable table;
    protected IABSTableModel tableModel;
    private final JABSFaddingLabel titleLabel = new JABSFaddingLabel();
    private final MouseAdapter doubleClick = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                editSelectedRow();
            }
        }
    };
    private final KeyAdapter deleteKey = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                deleteSelectedRow();
            }
        }
    };

    /**
     * @param showTitle     a title bar is shown above the table
     * @param selectionMode ListSelectionModel selection mode of the table
     */
    public JABSTablePanel(boolean showTitle, int selectionMode) {
        super(new BorderLayout());
        // Called from the constructor before subclass fields are initialised, so initTableModel
        // and initTableColumnModel must not rely on them.
        tableModel = initTableModel();
        TableColumnModel columnModel = initTableColumnModel();
        Enumeration<TableColumn> columns = columnModel.getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            // Columns without a header take the model's column name, looked up by model index
            // since the column order may differ.
            if (column.getHeaderValue() == null) {
                column.setHeaderValue(tableModel.getColumnName(column.getModelIndex()));
            }
        }
        // JABSTable turns sorting on, so view rows may differ from model rows; row lookups go
        // through getObjectAtViewRow.
        table = new JABSTable(tableModel, columnModel);
        table.setSelectionMode(selectionMode);
        table.addMouseListener(doubleClick);
        table.addKeyListener(deleteKey);
        // Without the title, the label still takes the setTitle text but is never shown.
        if (showTitle) {
            add(titleLabel, BorderLayout.NORTH);
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public JABSTable getTable() {
        return table;
    }

    protected abstract TableColumnModel initTableColumnModel();

    protected abstract IABSTableModel initTableModel();

    /**
     * The objects to show, selected by the conditions.
     */
    public abstract Collection getCollection(SelectionCriteria conditions) throws Exception;

    public abstract void deleteRecord(long id) throws Exception;

    /**
     * The dialog for entering or changing a row; null when the rows cannot be edited.
     */
    protected abstract DataEntryFormIC createDataEntryDialog() throws Exception;

    /**
     * Reloads the table with the objects of getCollection.
     */
    public void populate() {
        try {
            // On failure the handler reports it and the table keeps its old rows.
            tableModel.setCollection(getCollection(new SelectionCriteria()));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void editSelectedRow() {
        // -1 when no row is selected; the index is in view order.
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        try {
            DataEntryFormIC dialog = createDataEntryDialog();
            if (dialog != null) {
                dialog.mapObjectToForm(table.getObjectAtViewRow(row));
                dialog.setVisible(true);
                // The table reloads once setVisible returns, which for a modal dialog is after it
                // closes.
                populate();
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void deleteSelectedRow() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        Object obj = table.getObjectAtViewRow(row);
        // Rows that are not persistent objects are not deleted; no confirmation is asked.
        if (obj instanceof PersistentObject) {
            try {
                deleteRecord(((PersistentObject) obj).getID());
                populate();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    public void actionDestroy() {
        actionDestroy(true);
    }

    /**
     * Releases the listeners of the table.
     *
     * @param clearRows the rows are emptied as well
     */
    public void actionDestroy(boolean clearRows) {
        table.removeMouseListener(doubleClick);
        table.removeKeyListener(deleteKey);
        if (clearRows) {
            // A null collection empties the model.
            tableModel.setCollection(null);
        }
    }
}
