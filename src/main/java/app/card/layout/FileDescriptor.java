/*
 * Immutable record of a file number, a length and a description; getters expose the number and
 * length, while the description is stored but never read here.
 */
package app.card.layout;

public class FileDescriptor {
    private final int fileNumber;
    private final String description;
    private final int length;

    public FileDescriptor(int fileNumber, String description, int length) {
        this.fileNumber = fileNumber;
        this.description = description;
        this.length = length;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public int getLength() {
        return length;
    }
}
