/*
 * Sends form-encoded POSTs and plain GETs through Apache HttpClient, creating a new default client
 * on every call. Responses and failures are printed to standard output rather than returned,
 * except that the token POST reports success as a boolean and get returns the body text. I/O
 * errors are caught and printed as stack traces, so callers never see an exception from these
 * methods.
 */
package com.pelvivo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
    /**
     * Sends param as the single form field named command and only logs the outcome; any status
     * other than 200 prints the error body instead.
     */
    public void post(String url, String param) {
		CloseableHttpClient httpClient = HttpClients.createDefault();
	    HttpPost httppost = new HttpPost(url);
	    List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	    System.out.println(url);
	    System.out.println(param);
	    params.add(new BasicNameValuePair("command", param));	    	    
	    
	    try {
	        // The field is URL-encoded as UTF-8, so a value such as a b&c goes out as
	        // command=a+b%26c.
	        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        CloseableHttpResponse response = httpClient.execute(httppost);
	        int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				System.out.println("Demo.example -------->" + EntityUtils.toString(response.getEntity(), Consts.UTF_8));
			} else {
				// 如果失败读取返回HTML的错误信息
				InputStream isBody = response.getEntity().getContent(); 
				byte[] bytes = isBody.readAllBytes();
				// The failure body is decoded with the platform default charset, while the success
				// branch forces UTF-8.
				String str = new String(bytes);				
				System.out.println("Demo.example -------->fail");
				System.out.println(str);
			}    
                 
	    }catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    } catch (UnsupportedOperationException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
    
    /**
     * Posts sMsg as the form field input and sends sToken twice, as an auth header and as an auth
     * cookie; returns true only when the status is 200, 302 or 304.
     */
    public boolean post(String url, String sToken, String sMsg) {
    	boolean bReturn = false;
    	
		CloseableHttpClient httpClient = HttpClients.createDefault();
	    HttpPost httppost = new HttpPost(url);
	    List<NameValuePair> params = new ArrayList<NameValuePair>(2);	
	    
	    params.add(new BasicNameValuePair("input", sMsg));
	    
	    try {
	    	httppost.addHeader("auth" , sToken);  	
	    	httppost.addHeader("Cookie" , "auth="+sToken); 
	    	httppost.addHeader("content-type", "application/x-www-form-urlencoded");	        
	        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        CloseableHttpResponse response = httpClient.execute(httppost);
	        int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || statusCode == 302 || statusCode == 304) {
				System.out.println("Demo.example -------->" + EntityUtils.toString(response.getEntity(), Consts.UTF_8));
				bReturn = true;
			} else {
				// 如果失败读取返回HTML的错误信息
				InputStream isBody = response.getEntity().getContent(); 
				byte[] bytes = isBody.readAllBytes();
				String str = new String(bytes);				
				System.out.println("Demo.example -------->fail");
				System.out.println(str);
			} 
	                 
	    }catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    } catch (UnsupportedOperationException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    // Stays false on any other status and on any caught exception, including one thrown while
	    // reading a successful body.
	    return bReturn;
	}
    
    /**
     * Returns the response body with its line breaks removed, because readLine strips them and the
     * lines are joined directly; on an exception it returns whatever was read so far, which is an
     * empty string if the request itself failed.
     */
    public String get(String url) {
    	String sReturn = "";
		CloseableHttpClient httpClient = HttpClients.createDefault();
	    HttpGet httpget = new HttpGet(url);
	    
	    try {
	        HttpResponse response = httpClient.execute(httpget);
	        
	        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			 
			String line = "";
			while ((line = rd.readLine()) != null) {
				sReturn += line;
			}
                 
	    }catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    return sReturn ;
	}
}
