/*
 * Wraps one HttpRequest call with JSON parsing, resending after lost connectivity, and result
 * filtering. execute starts an HttpRequest on a shared pool, or runs it inline when async is off.
 * HttpRequest then calls this object's asyncSuccess from the worker, followed by success or error.
 * Both success paths first drop replies whose code is -9. They then parse the String into JSON for
 * an ICallbackClientWeb, or pass the bytes to an ICallbackDownload. Setters must run before
 * execute, because execute and the resend thread read looping, times, progress, id and async.
 */
package com.evrivio.panda.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.evrivio.panda.utils.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ClientWeb implements ICallbackHttp {
	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 1024;
	private static final int KEEP_ALIVE = 1;
	
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * The queue holds 10 waiting tasks. The pool grows past its 5 core threads only once the queue
	 * is full, up to 1024 threads, and beyond that the executor's default policy rejects the task.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10); 

	private static final Executor THREAD_POOL_EXECUTOR
	= new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
		TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
	
	private ICallbackClientWeb callBack;
	private boolean looping;
	/**
	 * A value of -1 means unlimited resends; setLooping replaces it with a count.
	 */
	private int times = -1;
	private boolean async = true;
	private ClientParams clientParams;
	private Context context;
	private IProgress progress = null;
	private int id = 0;
	private boolean ignoreError;
	private boolean ignoreResult;
	
	public ClientWeb(Context context, ICallbackClientWeb callBack, ClientParams clientParams) {
		this.context = context;
		this.clientParams = clientParams;
		this.callBack = callBack;
	}
	
	public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}
	
	public void setIgnoreResult(boolean ignoreResult) {
		this.ignoreResult = ignoreResult;
	}
	
	public void setLooping(int times) {
		this.looping = true;
		this.times = times;
	}
	
	public void execute() {
		HttpRequest req = new HttpRequest(context, this);
		// Requests to the users controller, and any request while Utils.isAsync() is false, run on
		// the pool even after setAsync(false).
		if ("users".equals(clientParams.getController())) {
			async = true;
		}
		if (!Utils.isAsync()) {
			async = true;
		}
		req.setProgress(progress, id);
		if (async) {
			req.executeOnExecutor(THREAD_POOL_EXECUTOR, clientParams);
		} else {
			// The inline path runs the request and then the result handling on the caller's
			// thread, in the same order AsyncTask would use.
			Object o = req.doInBackground(clientParams);
			req.onPostExecute(o);
		}
	}

	@Override
	public void success(Object result) {
		boolean treated = treatReturn(result);
		if (treated) {
			if (callBack instanceof ICallbackDownload) {
				((ICallbackDownload)callBack).download((byte[])result);
			} else {
				JSONObject json;
				try {
					// A JSONException thrown by callBack.success is also caught here and reported
					// as ERROR_PARSER.
					json = new JSONObject((String)result);
					if (!ignoreResult) callBack.success(json);
				} catch (JSONException e) {
					Log.e("TALK", "Erro parser json", e);
					callBack.error(ClientStatus.ERROR_PARSER);
				}
			}
		}
	}

	@Override
	public void asyncSuccess(Object result) throws Exception {
		boolean treated = treatReturn(result);
		if (treated) {
			if (callBack instanceof ICallbackDownload) {
				((ICallbackDownload)callBack).asyncDownload((byte[])result);
			} else {
				// A parse failure here propagates to HttpRequest, which replaces the result with
				// ERROR.
				JSONObject json = new JSONObject((String)result);
				if (!ignoreResult) callBack.asyncSuccess(json);
			}
		}
	}
	
	@Override
	public void error(ClientStatus status) {
		Log.v("TALK", "ClientWeb: ERRO");
		// Without connection, waits for the network and sends the request again
		if (looping && (times == -1 || (times > 0 && --times >= 0)) && ClientStatus.NO_CONNECTION == status) {
			Thread thread  = new Thread(new Runnable(){
				@Override
				public void run() {
					while (!Utils.hasNetworkConnection(context)) {
						try {
							Thread.sleep(1000l);
						} catch (InterruptedException e) {
							Log.e("TALK", "Reenviando - Thread interrunpida");
							return;
						}
					}
					HttpRequest request = new HttpRequest(context, ClientWeb.this);
					request.setProgress(progress, id);
					// The resend uses AsyncTask's default executor, not THREAD_POOL_EXECUTOR, and
					// reports back into this same object, so the count in times keeps decreasing.
					request.execute(clientParams);
				}				
			});
			thread.start();
		} else if (!ignoreError) {
			callBack.error(status);
		}
	}
	
	// Returns false when the server answers with code -9
	private boolean treatReturn(Object result) {
		boolean ret = true;
		JSONObject json;
		try {
			if (result instanceof String) {
				json = new JSONObject((String)result);
			} else {
				byte[] returnByte = (byte[])result;
				
				// Byte bodies over 1024 bytes are not inspected and count as treated, as do bodies
				// that fail to parse or have no c.
				if (returnByte.length > 1024) {
					return ret;
				}
				json = new JSONObject(new String(returnByte));
			}
			// When this returns false, neither success nor error reaches callBack.
			if (json.getInt("c") == -9) ret = false; 
		} catch (Exception e) {}
		return ret;
	}
	
	public void setProgress(IProgress progress, int id) {
		this.progress = progress;
		this.id = id;
	}

	public void setAsync(boolean async) {
		this.async  = async;
	}
}
