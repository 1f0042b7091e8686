/*
 * Shared JSON header values that JSONDataSource uses; the private constructor prevents instances.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

public final class JSONClientCommon {
    
public static final String JSON_CONTENT_TYPE = "application/json";
public static final String JSON_DEFAULT_CHARSET = "utf-8";
private JSONClientCommon() {
    super();
}
}
