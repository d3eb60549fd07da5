/*
 * Writes one text field of a multipart/form-data body: the boundary line, a Content-Disposition
 * header naming the field, a UTF-8 text Content-Type, a blank line, the value and a trailing CRLF.
 */
package com.fenvozo.messenger.http;

import android.util.Log;

import java.io.OutputStream;

/**
 * <p>
 * Text body part: one form field.
 * </p>
 */
public class StringBody extends AbstractContentBody {
    private final String mName;
    private final String mValue;

    public StringBody(String name, String value) {
        super();
        mName = name;
        mValue = value;
    }

	@Override
	public void writeTo(OutputStream out) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(MultipartRequest.BOUNDARY).append(CRLF);
			sb.append("Content-Disposition: form-data; ").append("name=\"").append(mName).append("\"").append(CRLF);
			sb.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);
			sb.append(CRLF);
			out.write(sb.toString().getBytes());
			// The value is encoded as UTF-8 to match the charset declared in the part header.
			out.write(mValue.getBytes("UTF-8"));
			out.write(CRLF.getBytes());
			out.flush();
		} catch (Exception e) {
			// A write failure is logged and not rethrown, so the caller carries on with the next
			// part.
			Log.e("", "", e);
		}
	}
}
