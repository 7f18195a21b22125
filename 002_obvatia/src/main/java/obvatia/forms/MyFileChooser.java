package obvatia.forms;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser of the database tools. As its own property listener it shows the number of
 * selected files in the approve button's tool tip.
 */
public class MyFileChooser extends JFileChooser implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * @param currentDirectory folder shown first
     * @param directoriesOnly  only folders can be chosen
     * @param showHiddenFiles  hidden files are listed
     */
    public MyFileChooser(File currentDirectory, boolean directoriesOnly, boolean showHiddenFiles) {
        super(currentDirectory);
        setFileSelectionMode(directoriesOnly ? DIRECTORIES_ONLY : FILES_ONLY);
        // Hiding is the inverse of the flag.
        setFileHidingEnabled(!showHiddenFiles);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (SELECTED_FILES_CHANGED_PROPERTY.equals(evt.getPropertyName())
                || SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
            File[] files = getSelectedFiles();
            // In single selection getSelectedFiles is empty, so one selected file then counts as
            // 1; with nothing selected the count is 0.
            int count = files != null && files.length > 0 ? files.length : (getSelectedFile() != null ? 1 : 0);
            setApproveButtonToolTipText(count + " file(s) selected");
        }
    }
}
