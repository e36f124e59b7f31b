/*
 * Sends HTTP requests chosen by a method string and returns the response entity to the caller.
 * tryOpenUrl turns a JSON object of inputs into a query string, url-encoded form fields or
 * multipart string parts, and hands the request to a private builder for GET, POST, file download
 * or upload. Every builder ends in execute. execute adds a User-Agent header and runs the request
 * on the client that TeamHttpClient returns for the stored Context. It logs the status and
 * headers, and throws RestHttpException for any status other than 200. IOExceptions from the
 * network or from file writing are rethrown as HttpException carrying the original exception's
 * text.
 */
package com.zalravia.Team.Http;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalravia.Team.General.Log;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamHttpHelper {
	private final static String TAG = "TeamHttpHelper";
	/**
	 * Carries the failing status code and the response body read as text, which is null when the
	 * response had no entity; the message joins them, e.g. "404:not found".
	 */
	public static class RestHttpException extends Exception {
		private static final long serialVersionUID = 1L;
		public int statusCode;
		public String responseBody;

		public RestHttpException(int statusCode, String responseBody) {
			super(statusCode + ":" + responseBody);
			this.statusCode = statusCode;
			this.responseBody = responseBody;
		}
	}

	public static class BadRequestException extends Exception {
		private static final long serialVersionUID = 1L;

		public BadRequestException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	
    /**
     * Used only to obtain the shared client in execute.
     */
    private Context mContext;
    public TeamHttpHelper(Context context){
		mContext = context;
	} 
	
	/**
	 * Method names are matched case-sensitively, and an unrecognised name sends nothing and
	 * returns null. DOWNLOAD also returns null because its body goes to a file. For DOWNLOAD and
	 * UPLOAD the local path key is removed so the URL is built from the other inputs only, then
	 * put back so the caller's JSONObject still holds it afterwards.
	 */
	public HttpEntity tryOpenUrl(String method,String url,JSONObject inputs) throws RestHttpException, HttpException {
		Log.d(TAG,"url="+url);
		Log.d(TAG,">>>send:"+(inputs == null ? null : inputs.names()));
		HttpEntity rst=null;
		if(method.equals("GET")){
			String newLink=TeamHttpUtils.buildURL(url, inputs);
			rst=doGet(newLink);
		}
		else if(method.equals("DOWNLOAD")){
			String filePath=TeamJsonUtils.getFromJSON(inputs, "DownloadPath").toString();
			inputs.remove("DownloadPath");
			String newLink=TeamHttpUtils.buildURL(url, inputs);
			TeamJsonUtils.putToJson(inputs, "DownloadPath", filePath);
			doGetToFile(newLink,filePath);
		}
		else if(method.equals("POST")){
			rst=doPost(url,inputs);
		}
		else if(method.equals("UPLOAD")){
			String filePath=TeamJsonUtils.getFromJSON(inputs, "filePath").toString();
			inputs.remove("filePath");
			String newLink=TeamHttpUtils.buildURL(url, inputs);
			TeamJsonUtils.putToJson(inputs, "filePath", filePath);
			rst=doUploadFile(newLink,filePath,"fileData",null);
		}else if(method.equals("MULTIPART")){
			// MULTIPART sends every input as a UTF-8 string part and adds no image, since
			// imageData is null.
			rst=doPostMultipart(url,inputs,null,"");
		}
		return rst;			
	}
	
	private HttpEntity doGet(String url)
			throws RestHttpException, HttpException {
		// Only the part before the first '?' is logged, so query parameters stay out of the log.
		Log.i("doGet", "url="+url.split("\\?")[0]);
		HttpGet request = new HttpGet(url);
		return execute(request);
	}
	
	/**
	 * Creates missing parent directories and the file before streaming into it; the stream is
	 * closed in finally even when writeTo fails.
	 */
	private void doGetToFile(String url, String localFilePath) throws RestHttpException, HttpException{
		Log.i("doGetToFile", "url="+url.split("\\?")[0]+" outPath="+localFilePath);
		HttpGet request = new HttpGet(url);
		try {
			HttpEntity entity = execute(request);
			File f=new File(localFilePath);
			if(!f.exists()){
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(f);
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new HttpException("IOException "+e.toString());
		}		
	}
		
	private HttpEntity doPost(String url, JSONObject params)
			throws RestHttpException, HttpException {
		Log.i("doPost", "url="+url);
		HttpPost request = new HttpPost(url);
		// A null params posts a request with no body.
		if (params != null) {
			List<NameValuePair> parameters=makeJsonToNameValuePair(params);
			HttpEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity(parameters, "utf8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// Copies the form entity's content type onto the request headers as well as attaching
			// the entity.
			request.addHeader(entity.getContentType());
			request.setEntity(entity);
		}
		return execute(request);
	}
		
	private HttpEntity doPostMultipart(String url, JSONObject params,Object imageData,String key)
			throws RestHttpException, HttpException {
		Log.i("doPostMultipart", "url="+url);
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		List<NameValuePair> lst = makeJsonToNameValuePair(params);
		for (NameValuePair kv : lst) {
			multipartAddKV(reqEntity, kv.getName(), kv.getValue());
		}
		// A String is treated as a file path and sent as image/jpeg; a Bitmap is compressed to
		// JPEG at quality 100 and sent as bytes named image.jpg; any other value, null included,
		// adds no image part.
		if(String.class.isInstance(imageData)){
			FileBody fb=new FileBody(new File((String) imageData), "image/jpeg");
			reqEntity.addPart(key, fb);
		}else if(Bitmap.class.isInstance(imageData)){
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			Bitmap image=(Bitmap) imageData;
			image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			reqEntity.addPart(key,new ByteArrayBody(data, "image.jpg"));			
		}
		request.setEntity(reqEntity);
		return execute(request);
	}
	
	/**
	 * Params may be null; with a null filePath only the string parts are sent. The file part goes
	 * under key, e.g. "fileData" from tryOpenUrl.
	 */
	public  HttpEntity doUploadFile(String url, String filePath,String key, JSONObject params)
			throws RestHttpException, HttpException {
		Log.i("doUploadFile", "url="+url.split("\\?")[0]);
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		if (params != null) {
			List<NameValuePair> lst = makeJsonToNameValuePair(params);
			for (NameValuePair kv : lst) {
				multipartAddKV(reqEntity, kv.getName(), kv.getValue());
			}
		}
		if(filePath!=null){
			FileBody fb=new FileBody(new File(filePath));
			reqEntity.addPart(key, fb);
		}
		request.setEntity(reqEntity);
		return execute(request);
	}

	private HttpEntity execute(HttpRequestBase request) throws RestHttpException, HttpException {
		request.addHeader("User-Agent", TAG);
		try {
			HttpResponse resp = TeamHttpClient.getHttpClient(mContext).execute(request);
			StatusLine status=resp.getStatusLine();
			int statusCode=status.getStatusCode();
			Log.i(TAG, "response="+resp);
			Log.i(TAG, "statusCode="+statusCode);
			Log.i(TAG, "toString="+status.toString());
			Header[] headers=resp.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Log.i(TAG, "header: name="+headers[i].getName()+" value="+headers[i].getValue());
			}

			HttpEntity entity = resp.getEntity();
			Log.i(TAG, "entity="+entity);
			// Only exactly 200 counts as success, so 201 or 204 also throw. The error body is read
			// into a string before throwing.
			if (resp.getStatusLine().getStatusCode() != 200) {
				String response = entity == null ? null : EntityUtils.toString(entity);
				Log.e(TAG, "http errorcode: "
						+ resp.getStatusLine().getStatusCode() + " response: "
						+ response);
				throw new RestHttpException(resp.getStatusLine().getStatusCode(),response);
			}
			// The entity is returned unread; the caller must consume it.
			return entity;
		} catch (IOException e) {
			e.printStackTrace();
			throw new HttpException("IOException "+e.toString());
		}
	}
	
	/**
	 * Encodes the value as UTF-8 text before adding it as a part.
	 */
	private static void multipartAddKV(MultipartEntity reqEntity, String key, String value) {
		StringBody body = null;
		try {
			body = new StringBody(value,Charset.forName("utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		reqEntity.addPart(key, body);
	}
	
	/**
	 * Each value is converted with toString, so numbers become decimal text and nested objects or
	 * arrays become JSON text, e.g. {"a":1,"b":[2,3]} gives a=1 and b=[2,3]. A key whose lookup
	 * throws JSONException is skipped. The list follows the order of keys().
	 */
	private static List<NameValuePair> makeJsonToNameValuePair(JSONObject json) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		Iterator<?> it=json.keys();
		while (it.hasNext()) {
			try {
				String key=it.next().toString();
				String value=json.get(key).toString();
				list.add(new BasicNameValuePair(key, value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}
	
}
