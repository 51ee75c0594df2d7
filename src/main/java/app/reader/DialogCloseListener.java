/*
 * Handles the dialog's window close button, which CodeEntryDialog otherwise ignores. It disposes
 * the dialog and sets all six digit fields to "-", with the same result as Cancel.
 */
package app.reader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JTextField;

class DialogCloseListener extends WindowAdapter {
    final CodeEntryDialog dialog;


    DialogCloseListener(CodeEntryDialog codeEntryDialog) {
        dialog = codeEntryDialog;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        dialog.dispose();
        for (int i = 0; i < 6; i++) {
            JTextField digit = (JTextField) dialog.digitPanel.getComponent(i);
            digit.setText("-");
        }
    }
}
