/*
 * A Volley POST request that sends a multipart/form-data body built from parts added with addFile
 * and addString, and delivers the response body as a string. getBody has each part write itself
 * into an in-memory buffer in the order the parts were added, then appends the closing boundary.
 * The whole body, file contents included, is held in memory.
 */
package com.fenvozo.messenger.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultipartRequest extends Request<String> {

	/**
	 * Computed once when the class loads, so every request in the process shares this boundary
	 * with the parts that FileBody writes.
	 */
	public static final String BOUNDARY = "___________________" + System.currentTimeMillis();
	public static final String LINE_END = "\r\n";
	private static final String TAG = MultipartRequest.class.getSimpleName();
	private List<AbstractContentBody> mParams;
	private Response.Listener<String> mListener;

	public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener error) {
		super(Method.POST, url, error);
		mParams = new ArrayList<AbstractContentBody>();
		mListener = listener;
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY + "; charset=UTF-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (AbstractContentBody item : mParams) {
			item.writeTo(bos);
		}
		try {
			bos.write(("--" + BOUNDARY + "--" + LINE_END).getBytes());
			bos.flush();
		} catch (Exception e) {
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> ret = null;
		try {
			// Decodes with the charset from the response headers; any failure here goes to the
			// error listener as a ParseError, not to the success listener.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			ret = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			ret = Response.error(new ParseError(e));
		}
		return ret;
	}
    
    public void addFile(final String name, final File file, final String contentType) {
        mParams.add(new FileBody(name, file, contentType));
    }
    
    public void addString(final String name, final String value) {
    	mParams.add(new StringBody(name, value));
    }
}
