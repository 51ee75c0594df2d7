/*
 * Text model that caps a field at maxLength characters and ignores null input.
 */
package app.reader;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DigitLimitDocument extends PlainDocument {
    private int maxLength;


    DigitLimitDocument(int aMaxLength) {
        this.maxLength = aMaxLength;
    }


    @Override
    public void insertString(int offset, String str, AttributeSet attributeSet)
            throws BadLocationException {
        if (str == null) {
            return;
        }
        if (getLength() + str.length() <= maxLength) {
            super.insertString(offset, str, attributeSet);
        } else {
            // When an insert is too long, characters after offset are removed first, then only
            // what still fits is inserted. With maxLength 1 and text "5", typing "7" at offset 0
            // replaces "5" with "7"; at offset 1 nothing is removed and nothing fits, so "5"
            // stays.
            super.remove(offset, Math.min(str.length(), getLength() - offset));
            super.insertString(offset, str.substring(0, Math.min(str.length(), maxLength - getLength())), attributeSet);
        }
    }
}
