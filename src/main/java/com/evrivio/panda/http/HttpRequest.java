/*
 * Runs one HTTP POST as an AsyncTask and reports the outcome through an ICallbackHttp.
 * doInBackground picks either a text request, with a form or multipart body and the response read
 * as a String, or a binary download, with the response read as bytes and progress reported. Both
 * paths turn every failure into a ClientStatus instead of throwing. A successful body goes to
 * callback.asyncSuccess on the worker thread before the method returns. onPostExecute then sends a
 * status to callback.error and anything else to callback.success, and cookies pass between
 * requests through the PersistentCookieStore attached to the HTTP context.
 */
package com.evrivio.panda.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evrivio.panda.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

public class HttpRequest extends AsyncTask<ClientParams, Object, Object> {
	/**
	 * Base URL, overridable through the talk.domain system property; the controller and action are
	 * appended as path segments.
	 */
	public static final String TALK_DOMAIN = System.getProperty("talk.domain", "https://backend.example/api/");
	private Context context;
	private ICallbackHttp callback;
	private BasicHttpContext httpContext;
	private CookieStore cookieStore;
	private IProgress progress = null;
	private int id = 0;
	
	public HttpRequest(Context context, ICallbackHttp callback) {
		this.context = context;
		this.callback = callback;
		httpContext = new BasicHttpContext();
		cookieStore = new PersistentCookieStore(context.getApplicationContext());
		// Attaching the store to httpContext makes client.execute read and store cookies through
		// it.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	@Override
    public Object doInBackground(ClientParams... params) {
		// Null or empty params yield null, which onPostExecute passes to callback.success as a
		// result that is not a status.
		if (params != null && params.length > 0 && params[0] != null) {
	        if (params[0].isDownload()) {
	        	return downloadFile(params[0]);
	        } else {
	        	return downloadString(params[0]);
	        } 
		}
		return null;
    }

    private Object downloadString(ClientParams clientParam) {
		Object result;
		DefaultHttpClient client = null;
		try {
			// Example: controller messages and action send give TALK_DOMAIN followed by
			// messages/send.
			String url = TALK_DOMAIN + clientParam.getController() + "/" + clientParam.getAction();
			
			Log.v("TALK", "Acessando: "+url);
			
			final HttpParams httpParameters = new BasicHttpParams(); 
			// The connect timeout is 30 s and the read timeout 60 s. Exceeding either ends in the
			// IOException handlers below as NO_CONNECTION.
			int timeoutConnection = 30000;
    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    		int timeoutSocket = 60000;
    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			client = new DefaultHttpClient(httpParameters);
			
			Map<String, String> data = clientParam.getValues();
			// The token and, for the users controller, the app level go into the map from
			// getValues before the body is built, so both body types include them.
			String token = Utils.getToken(context);
			if (token != null) {
				data.put("token", token);
			}
			
			if (clientParam.getController().equals("users")) {
				data.put("appLevel", Utils.getVersionLevel(context));
			}
			
			HttpPost request = new HttpPost(url);
			
			// For an upload, each value becomes a text part and the file is added as the part
			// named filename; the progress listener is passed to the entity.
			if (clientParam.isUpload()) {
				SimpleMultipartEntity reqEntity = new SimpleMultipartEntity();
				reqEntity.setProgress(progress, id);
				
				if (data != null) {
					for(Map.Entry<String, String> entry : data.entrySet()) {
					    String key = entry.getKey();
					    String value = entry.getValue();
						reqEntity.addPart(key, value);
					}
				}
				
				FileInputStream fis = new FileInputStream(clientParam.getFileUpload());
				
				reqEntity.addPart("filename", "filename", fis);
				
				fis.close();
				
				request.setEntity(reqEntity);
			} else {
				request.setEntity(new UrlEncodedFormEntity(getDataToSend(data), HTTP.UTF_8));
			}
			
			HttpResponse response = client.execute(request, httpContext);
			
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream responseIS = entity.getContent();

				// readLine drops line breaks, so a multi-line body is joined into one line.
				BufferedReader br = new BufferedReader(new InputStreamReader(responseIS, HTTP.UTF_8));
				StringBuilder sb = new StringBuilder();
				
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				
				br.close();
				responseIS.close();
				
				String s = sb.toString();
				result = s;
				// A blank 200 response counts as ERROR, and its headers are printed to standard
				// output.
				if (s.trim().equals("")) {
					Header[] headers = response.getAllHeaders();
					for (Header h : headers) {
						System.out.println(h.getName() + " - " + h.getValue());
					}
					Log.v("TALK", "Retornou Vazio");
					result = ClientStatus.ERROR;
					return result;
				} else {
					Log.v("TALK", "Retornou: "+s);
				
					try {
						// This runs on the worker thread before onPostExecute. If it throws, the
						// String is replaced by ERROR, so callback.error runs instead of
						// callback.success.
						callback.asyncSuccess(result);
					} catch (Exception ae) {
						Log.v("TALK", "Erro ao chamar async", ae);
						result = ClientStatus.ERROR;
					}
				}
			} else {
				// Any status other than 200 becomes ERROR_HTTP without the body being read.
				Log.v("TALK", "Retornou codigo:"+code);
				result = ClientStatus.ERROR_HTTP;
			}
		} catch (UnknownHostException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (HttpHostConnectException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (ConnectTimeoutException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (UnsupportedEncodingException e) {
			Log.v("TALK", e.getMessage(), e);
			result = ClientStatus.ERROR;
		} catch (IOException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (OutOfMemoryError e) {
			Log.v("TALK", "OutOfMemory: "+e.getMessage()+e);
			result = ClientStatus.OUT_OF_MEMORY;
		} catch (Throwable e) {
			Log.v("TALK", "Erro não tratado: "+e.getMessage(), e);
			result = ClientStatus.ERROR;
		} finally {
			// Each request has its own client; shutting it down closes its connection.
			if (client != null) client.getConnectionManager().shutdown();
		}
		return result;
	}

	private Object downloadFile(ClientParams clientParam) {
		Object result;
		DefaultHttpClient client = null;
		try {
			String url;
			// A url value in the params replaces the TALK_DOMAIN address, and it is still sent in
			// the form body along with the other values.
			if (clientParam.getValues().get("url") == null) {
				url = TALK_DOMAIN + clientParam.getController() + "/" + clientParam.getAction();
			} else {
				url = clientParam.getValues().get("url");
			}
			
			final HttpParams httpParameters = new BasicHttpParams(); 
			int timeoutConnection = 30000;
    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    		// The read timeout here is 120 s, against 60 s for text requests.
    		int timeoutSocket = 120000;
    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			client = new DefaultHttpClient(httpParameters);
			
			Map<String, String> data = clientParam.getValues();
			
			HttpPost request = new HttpPost(url);
			
			request.setEntity(new UrlEncodedFormEntity(getDataToSend(data), HTTP.UTF_8));
			
			HttpResponse response = client.execute(request, httpContext);
			
			// Any status but 200 is reported as ERROR_HTTP, so an error page never comes back as
			// file bytes.
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				Log.v("TALK", "Retornou codigo:"+code);
				return ClientStatus.ERROR_HTTP;
			}
			HttpEntity entity = response.getEntity();
			InputStream responseIS = entity.getContent();

			byte[] buffer = new byte[16384];
            ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
			
			int readLength;
			
			int progressNow = 0;
			
			int total = 0;
			
			if (progress != null) progress.initProgress(id);
			
			// Content-Length sets the total used for percentages, and total stays 0 when the
			// header is absent. A malformed value throws NumberFormatException, which the
			// Throwable clause turns into ERROR.
			Header[] headers = response.getAllHeaders();
			for (Header h : headers) {
				if ("Content-Length".equals(h.getName())) {
					total = Integer.parseInt(h.getValue().replace(":", "").trim());
				}
			}
			
			while ((readLength = responseIS.read(buffer)) != -1) {
				dataBuffer.write(buffer, 0, readLength);
				if (progress != null) {
					progressNow += readLength;
					// Long multiplication keeps progressNow * 100 from overflowing int on large
					// files; for example, 8192 of 32768 bytes gives 25. Without a total, every
					// update reports 0.
					if (total > 0) progress.progress((int) (((long) progressNow * 100)/total), id);
					else progress.progress(0, id);
				}
			}
			// This is reached only when the whole body was read; after an exception, initProgress
			// has no matching endProgress.
			if (progress != null) progress.endProgress(id);
			
            result = dataBuffer.toByteArray();
            responseIS.close();
            
            try {
				// As in downloadString, an exception from asyncSuccess replaces the bytes with
				// ERROR.
				callback.asyncSuccess(result);
			} catch (Exception ae) {
				Log.v("TALK", "Erro ao chamar async", ae);
				result = ClientStatus.ERROR;
			}
			
		} catch (UnknownHostException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (HttpHostConnectException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (ConnectTimeoutException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (UnsupportedEncodingException e) {
			Log.v("TALK", e.getMessage(), e);
			result = ClientStatus.ERROR;
		} catch (IOException e) {
			Log.v("TALK", "Sem conexão: "+e.getMessage()+e);
			result = ClientStatus.NO_CONNECTION;
		} catch (Throwable e) {
			Log.v("TALK", "Erro não tratado: "+e.getMessage(), e);
			result = ClientStatus.ERROR;
		} finally {
			// Each request has its own client; shutting it down closes its connection.
			if (client != null) client.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	public void onPostExecute(Object result) {
		// A cancelled task reports nothing.
		if (!isCancelled()) {
			if (result instanceof ClientStatus) {
				ClientStatus status = (ClientStatus)result;
				// These four are the only statuses the two download methods return, so every
				// failure reaches callback.error. Anything else, whether a String, a byte[] or
				// null, goes to success.
				if (status == ClientStatus.NO_CONNECTION || status == ClientStatus.ERROR || status == ClientStatus.OUT_OF_MEMORY
						|| status == ClientStatus.ERROR_HTTP) {
					callback.error(status);
				}
			} else {
				callback.success(result);
			}
		}
	}
	
	/**
	 * Copies the map entries into form pairs in the map's iteration order; values are left as they
	 * are and encoded later by UrlEncodedFormEntity as UTF-8.
	 */
	private List<NameValuePair> getDataToSend(Map<String, String> data) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            nameValuePairs.add(new BasicNameValuePair(key, value));
        }
        return nameValuePairs;
	}

	/**
	 * Must be set before execution, because the upload entity and the download loop read these
	 * fields.
	 */
	public void setProgress(IProgress progress, int id) {
		this.progress = progress;
		this.id = id;
	}
}
