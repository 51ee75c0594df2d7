/*
 * Mutable holder of a client ID, device name, serial number and language, all public fields set
 * together by the constructor.
 */
package app.reader;

public class AppSession {
    public String clientID;
    public String deviceName;
    public String serialNumber;
    public String language;

    public AppSession(String clientID, String deviceName, String serialNumber, String language) {
        this.clientID = clientID;
        this.deviceName = deviceName;
        this.serialNumber = serialNumber;
        this.language = language;
    }
}
