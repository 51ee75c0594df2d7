package app.card;

/**
* Return type for returning data from Card.
* Depending on the Return Code received after a communication
* the data will be available if ResultCode is OK else it will be NULL.
*
*/

public class CardResult {

    /**
     * Usually the hex status word such as "9000"; "-1" flags a wrong reply length, "-2" an unknown
     * command type.
     */
    public String returnCode;
    public String data;
    public String description;

    /**
    * Formatted Output of returned data.
    */
    @Override
    public String toString() {
        StringBuffer  str= new StringBuffer();

        str.append("Return Code  : " + returnCode + "\n" );
        str.append("Description  : " + description + "\n" );
        str.append("Data         : " + data + "\n" );
        return str.toString();
    }
}
