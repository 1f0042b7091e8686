/*
 * Converts an Apache HttpClient response into a JSONObject, accepting only a 200 status with a
 * declared length between 0 and 10 MB and a JSON content type. Every other outcome, including a
 * null response, becomes a ClientProtocolException.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectResponseHandler implements ResponseHandler<JSONObject> {
    protected final static long MAX_RESPONSE_SIZE = 10 * 1024 * 1024L; //10MB Max Response Size

    @Override
    public JSONObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
    	if(response == null) {
    		throw new ClientProtocolException("Null Response");
    	}
    	final HttpEntity entity = response.getEntity();
    	if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
    	    long size = entity.getContentLength();
    	    // A length of -1 means the size is unknown, as with chunked responses, and is rejected
    	    // too.
    	    if(size > MAX_RESPONSE_SIZE || size < 0L){  //Obvious length sanity check
    	    	throw new ClientProtocolException("Unsupported Response Content-Length: " + size);
    	    }
	    	// This is a prefix test, so a type that carries a charset parameter still passes.
	    	if(!entity.getContentType().getValue().startsWith(JSONClientCommon.JSON_CONTENT_TYPE)) {  //Obvious content type sanity check
	    		throw new ClientProtocolException("Unsupported Response Content-Type: " + entity.getContentType().getValue());
	    	}
	    	
	    	//Grab the JSON string
			final String body = EntityUtils.toString(entity, JSONClientCommon.JSON_DEFAULT_CHARSET);
	
			try {
				return new JSONObject(body);
			} catch (ParseException e) {
				throw new ClientProtocolException("JSON Content Parse Error.");
			} catch (JSONException e) {
				throw new ClientProtocolException("JSONException: " + e.getMessage() + " --- " + body);
			}
    		
    	}else{
    		//Grab the reponse message
        	final String body = EntityUtils.toString(entity);
        	// The error body is read with the entity's own charset or the library default and
        	// appended to the message after the status code and reason phrase.
        	throw new ClientProtocolException("Non-OK Response From Server: " + "[" + response.getStatusLine().getStatusCode() + "] " + response.getStatusLine().getReasonPhrase() + " [[ " + body + "]]");
    	}
    }
}
