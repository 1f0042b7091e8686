/*
 * Sends a JSONRequest as an HTTP POST and returns the reply parsed into a JSONObject. The host and
 * the secure protocol are set once, when the class loads, from Util.releaseMode. Each instance
 * caches the URL that getUrl builds for each service name. Any failure while building the body or
 * running the request surfaces as JSONRequestException.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import uk.co.cydenex.mobile.util.Util;
import uk.co.cydenex.mobile.util.web.HttpClientManager;

public class JSONDataSource {
	public static String
	JSON_HOST, 
	SECURE_JSON_PROTOCOL;
	public static enum ServiceEndpoint{PRODUCTION, DEVELOPMENT};
	
	/* Port numbers */
	private static final int
	HTTP_PORT = 80;
	private static final int
	HTTPS_PORT = 443;
	static {
		// Any releaseMode other than PRODUCTION, including null, selects the staging host and the
		// testing protocol.
		if(Util.releaseMode == ServiceEndpoint.PRODUCTION) {
			JSON_HOST = "prod.example";
			SECURE_JSON_PROTOCOL = HttpClientManager.SECURE_PROTOCOL;
		} else {
			JSON_HOST = "staging.example";
			SECURE_JSON_PROTOCOL = HttpClientManager.INSECURE_TESTING_PROTOCOL;
		}
	}
	private HashMap<String, String> URLs;
	public JSONDataSource() {
		URLs = new HashMap<String,String>();
	}
    public JSONObject getData(JSONRequest request) throws JSONRequestException {
        // The cache key is the service name alone, so the first request with a given name fixes
        // the URL for every later request with that name on this instance.
        String url = URLs.get(request.getSvcName());
        if (url == null) {
            url = getUrl(request);
            URLs.put(request.getSvcName(), url);
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Accept", JSONClientCommon.JSON_CONTENT_TYPE);  
        httpPost.addHeader("Content-Type", JSONClientCommon.JSON_CONTENT_TYPE 
                + "; charset="+ JSONClientCommon.JSON_DEFAULT_CHARSET);
		// Null parameters send a POST with no body; otherwise the map is encoded as JSON in UTF-8.
		if(request.getParams() != null) {
			JSONObject jsonparams = new JSONObject(request.getParams());
			try{
				StringEntity se = new StringEntity(jsonparams.toString(), JSONClientCommon.JSON_DEFAULT_CHARSET);
				httpPost.setEntity(se);
			} catch (UnsupportedCharsetException e1){
			    throw new JSONRequestException(e1);
			}
		}
        JSONObjectResponseHandler jhandler = new JSONObjectResponseHandler();
        // Catching Exception wraps every failure, including runtime exceptions thrown by the
        // response handler.
        try {
            return HttpClientManager.getHttpClient().execute(httpPost, jhandler);
        } catch (Exception e) {
            throw new JSONRequestException(e);
        }
    }
    private static String getUrl(JSONRequest request) {
        String protocol;
        if (request instanceof JSONRequest.SecureJSONRequest) {
            protocol = SECURE_JSON_PROTOCOL;
        } else {
            protocol = HttpClientManager.DEFAULT_PROTOCOL;
        }
        String host = JSON_HOST;
        int port;
        if (request instanceof JSONRequest.SecureJSONRequest) {
            port = HTTPS_PORT;
        } else {
            port = HTTP_PORT;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append("://").append(host).append(":").append(port)
                .append(request.getPath()).append(request.getSvcName());
        return sb.toString();
    }
}
