/*
 * OK-button handler: joins the six digit fields and closes the dialog only when the result has six
 * characters, that is when every field is filled. If any field is empty, the dialog stays open.
 */
package app.reader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class OkActionListener implements ActionListener {
    final CodeEntryDialog dialog;


    OkActionListener(CodeEntryDialog codeEntryDialog) {
        dialog = codeEntryDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String code = "";
        for (int i = 0; i < 6; i++) {
            JTextField digit = (JTextField) dialog.digitPanel.getComponent(i);
            code += digit.getText();
        }

        // all six digits
        if (code.length() == 6) {
            dialog.dispose();
        }
    }
}
