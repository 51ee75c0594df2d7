/*
 * Caret filter for one code field. Any move of the caret to position 1 or beyond, as happens after
 * a character is typed, puts the caret back at 0 and hands focus to the next component, so typing
 * flows from field to field.
 */
package app.reader;

import javax.swing.JTextField;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

class DigitNavigationFilter extends NavigationFilter {
    final JTextField field;
    final CodeEntryDialog dialog;


    DigitNavigationFilter(CodeEntryDialog codeEntryDialog, JTextField digitField) {
        dialog = codeEntryDialog;
        field = digitField;
    }

    @Override
    public void setDot(NavigationFilter.FilterBypass fb, int dot, Position.Bias bias) {
        if (dot >= 1) {
            fb.setDot(0, bias);
            field.transferFocus();
        } else {
            fb.setDot(dot, bias);
        }
    }

    @Override
    public void moveDot(NavigationFilter.FilterBypass fb, int dot, Position.Bias bias) {
        if (dot >= 1) {
            fb.setDot(0, bias);
            field.transferFocus();
        } else {
            fb.moveDot(dot, bias);
        }
    }
}
