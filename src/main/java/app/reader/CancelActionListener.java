/*
 * Cancel-button handler: closes the code dialog and overwrites each of its six digit fields with
 * "-", so a later getCode returns "------" instead of the typed characters.
 */
package app.reader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class CancelActionListener implements ActionListener {
    final CodeEntryDialog dialog;


    CancelActionListener(CodeEntryDialog codeEntryDialog) {
        this.dialog = codeEntryDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
        for (int i = 0; i < 6; i++) {
            JTextField digit = (JTextField) dialog.digitPanel.getComponent(i);
            digit.setText("-");
        }
    }
}
