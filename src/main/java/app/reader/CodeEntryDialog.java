/*
 * Shows a modal, always-on-top dialog in which the user types a six-character code, one character
 * per text field, and returns it through getCode. The constructor builds the panels and then calls
 * setVisible(true). Because the dialog is modal, that call blocks until OkActionListener,
 * CancelActionListener or DialogCloseListener disposes it, so getCode is read afterwards.
 * DigitLimitDocument and DigitNavigationFilter keep one character per field and move focus on
 * after each keystroke.
 */
package app.reader;

import com.lormeza.cisa.card.Start;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CodeEntryDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Holds exactly the six digit fields, in order, and nothing else. The listeners and getCode
     * read component i as digit i and cast it to JTextField.
     */
    JPanel digitPanel;

    public CodeEntryDialog() {

        setIconImage(Toolkit.getDefaultToolkit().getImage(CodeEntryDialog.class.getResource("/tray-icon.png")));
        // The window close button does nothing by itself; DialogCloseListener handles it, so
        // closing resets the fields the same way Cancel does.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new DialogCloseListener(this));
        setAlwaysOnTop(true);
        setModal(true);
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignOnBaseline(true);
        flowLayout.setHgap(15);
        flowLayout.setAlignment(FlowLayout.LEFT);
        flowLayout.setVgap(20);
        JPanel labelPanel = new JPanel(flowLayout);
        {
            JLabel instruction = new JLabel();
            instruction.setFont(new Font("Tahoma", Font.PLAIN, 13));
            instruction.setHorizontalAlignment(SwingConstants.LEFT);
            // Wrapping the text in html lets the JLabel break it over several lines.
            instruction.setText("<html>" + Start.bundle.getString("RequestCode") + "</html>");
            labelPanel.add(instruction);
        }


        FlowLayout flowLayout2 = new FlowLayout(FlowLayout.CENTER, 32, 0);

        digitPanel = new JPanel(flowLayout2);
        {
            for (int i = 0; i < 6; i++) {
                JTextField digitField = new JTextField("", 1);
                digitField.setFont(new Font("Tahoma", Font.PLAIN, 16));
                digitField.setPreferredSize(new Dimension(180, 30));
                // The document caps the field at one character, and the filter moves focus to the
                // next field once a character is entered.
                digitField.setNavigationFilter(new DigitNavigationFilter(this, digitField));
                digitField.setDocument(new DigitLimitDocument(1));
                digitPanel.add(digitField);
            }
        }


        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setHgap(8);
        flowLayout1.setVgap(8);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        JPanel buttonPanel = new JPanel(flowLayout1);
        {
            JButton okButton = new JButton();
            okButton.setPreferredSize(new Dimension(95, 25));
            okButton.setHorizontalTextPosition(SwingConstants.CENTER);
            buttonPanel.add(okButton);
            okButton.setText(Start.bundle.getString("ButtonOK"));
            okButton.addActionListener(new OkActionListener(this));

            JButton cancelButton = new JButton();
            buttonPanel.add(cancelButton);
            cancelButton.setPreferredSize(new Dimension(95, 25));
            cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
            cancelButton.setText(Start.bundle.getString("ButtonCancel"));
            cancelButton.addActionListener(new CancelActionListener(this));
        }

        Container contentPane1 = getContentPane();
        contentPane1.setLayout(new BorderLayout());
        contentPane1.add(labelPanel, BorderLayout.NORTH);
        contentPane1.add(digitPanel, BorderLayout.CENTER);
        contentPane1.add(buttonPanel, BorderLayout.SOUTH);


        this.setTitle("CISA Reader App - 2.6");
        this.setSize(402, 218);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }


    /**
     * Concatenates the six field texts in order: fields 4,0,7,1,9,2 give "407192". After Cancel or
     * close every field holds "-", giving "------", and empty fields add nothing.
     */
    public String getCode() {
        String code = "";
        for (int i = 0; i < 6; i++) {
            JTextField digit = (JTextField) digitPanel.getComponent(i);
            code = code + digit.getText();
        }
        return code;
    }


}
