/*
 * Checked exception that JSONDataConnector throws when a parsed reply fails its checks.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

public class JSONDataException extends Exception {
    public JSONDataException(String message){
        super(message);
    }
    public JSONDataException(Throwable t){
        super(t);
    }
}
