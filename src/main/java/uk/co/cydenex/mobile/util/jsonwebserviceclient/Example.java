/*
 * Runs a fixed list of JSON web service calls as HTTP POSTs and prints each request URL, its JSON
 * body and the parsed reply. After those calls it loads the category tree through
 * JSONDataConnector and prints it with one tab of indent per level. main queues RequestDetails
 * entries in order and hands each one to connect, which builds the URL from Protocol, Host and
 * ServiceBase. connect prints protocol and I/O errors instead of throwing them, so the loop moves
 * on to the next request.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import uk.co.cydenex.mobile.model.Category;

public class Example {

	static String SOAP_ACTION = "testWebServices";
	static String METHOD_NAME = "testWebServices";
	static String NAMESPACE = "urn:GRMGWSTestBeanVI";
	static String URL = "http://devhost.example/Scripts/WebServices/OutwardFacingServices.asmx/GetCategories";

	/**
	 * connect joins these as Protocol + "://" + Host + ServiceBase + method with no separator
	 * added, so ServiceBase must end with '/'; for example, "GetCategories" becomes the last path
	 * segment.
	 */
	static String Host = "devhost.example";
	static String Protocol = "http";
	static String ServiceBase = "/Scripts/WebServices/OutwardFacingServices.asmx/";
	
	/**
	 * Reads the stream a line at a time with the platform default charset and appends '\n' after
	 * every line. It closes the stream in finally even when reading fails, and on an IOException
	 * it returns whatever was read up to that point.
	 */
	private static String convertStreamToString (InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    
	    try {
	    	System.out.println("-------->  start chomping bytes.");
	    	while ((line = reader.readLine()) != null) {
	    		sb.append(line+"\n");
    		}
	    	System.out.println("-------->  done chomping bytes.");
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		is.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return sb.toString();
	}
	

	/**
	 * Builds a new DefaultHttpClient for each call. The reply is parsed by
	 * JSONObjectResponseHandler and printed only when the handler returns a non-null object.
	 */
	public static void connect(String method, Map<String, Object> params)
	{ 
		System.out.println("\n\n-------->  begin program");


		HttpClient httpclient = new DefaultHttpClient();

		String url = Protocol + "://" + Host + ServiceBase + method;
		System.out.println("--> Calling Service: " + url);

		HttpPost httpget = new HttpPost(url);
		httpget.setHeader("Accept", "application/json");  
		httpget.addHeader("Content-Type", "application/json; charset=utf-8");
		
		// A null map sends no body, as the GetCategories entry in main does; an empty map would
		// send "{}".
		if(params != null) {
			JSONObject jsonparams = new JSONObject(params);
			System.out.println("--> JSON Params: " + jsonparams.toString());
			try{
				StringEntity se = new StringEntity(jsonparams.toString());
				httpget.setEntity(se);
			} catch (UnsupportedEncodingException e1){
				e1.printStackTrace();
			}
		}

		try { 
			JSONObjectResponseHandler jhandler = new JSONObjectResponseHandler();
			JSONObject json = httpclient.execute(httpget, jhandler);
			if(json != null)
				System.out.println("Rest: " + "<jsonobject>\n"+ json.toString() + "\n</jsonobject>");
		} catch (ClientProtocolException e) 
		{ 
			e.printStackTrace(); 
		} catch (IOException e) 
		{ 
			e.printStackTrace(); 
		} 
	}
	private static class RequestDetails{
		public String method;
		public Map<String, Object> params;
		public RequestDetails(String method, Map<String, Object> params){
			this.method = method;
			this.params = params;
		}
	}

	public static void main(String[] args) throws JSONDataException, JSONRequestException {
		ArrayList<RequestDetails> methods_and_params = new ArrayList<RequestDetails>();

		Map <String, Object> requestParameters = new HashMap<String,Object>();
		requestParameters.put("Cat_id",new Integer(119));
		methods_and_params.add(new RequestDetails("GetMagsInCat",requestParameters));
		methods_and_params.add(new RequestDetails("GetCategories",null));
		
		// A fresh map is made for each new parameter set because RequestDetails keeps the map by
		// reference, so filling a reused map would change requests already queued. GetPrices and
		// GetIssues share this one map, so both send {"Mag_id":29}.
		requestParameters = new HashMap<String,Object>();
		requestParameters.put("Mag_id", new Integer(29));
		methods_and_params.add(new RequestDetails("GetPrices",requestParameters));
		methods_and_params.add(new RequestDetails("GetIssues",requestParameters));

		requestParameters = new HashMap<String,Object>();
		requestParameters.put("LastModifiedSince", "2009/01/10");
		methods_and_params.add(new RequestDetails("GetActiveMagazines", requestParameters));

		requestParameters = new HashMap<String,Object>();
		requestParameters.put("LastModifiedSince", "2009/01/01");
		methods_and_params.add(new RequestDetails("GetActiveMagazines", requestParameters));

		// Calls run in the order they were queued, so GetActiveMagazines is called twice, once
		// with each LastModifiedSince value.
		for(RequestDetails request : methods_and_params){
			connect(request.method, request.params);
		}

        // Exceptions from this typed path are not caught and end main.
        JSONDataConnector data = new JSONDataConnector();
        List<Category> categories = data.getCategories();
        for (Category c : categories) {
            printCategory(0, c);
        }
       
	}
    /**
     * Prints depth-first: the category goes on its own line with depth tabs, then its children at
     * depth+1, and a null child list ends that branch. For example, a root, its child and its
     * grandchild print with 0, 1 and 2 tabs.
     */
    private static void printCategory(int depth, Category cat) {
        indentPrint(depth,cat.getId() + " - " + cat.getName());
        int newdepth = depth+1;
        if (cat.getChildren() != null){
            for (Category c : cat.getChildren()){
                printCategory(newdepth, c);
            }
        }
    }
    private static void indentPrint(int depth,String txt){
        for (int i=0; i<depth; i++) System.out.print("\t");
        System.out.println(txt);
    }
}
