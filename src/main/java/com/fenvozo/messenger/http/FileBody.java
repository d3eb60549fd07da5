/*
 * Writes one file as a multipart/form-data part into a stream: a header block using the boundary
 * shared with MultipartRequest, then the raw file bytes, then a trailing CRLF. The constructor
 * only stores its values, and the file is read inside writeTo, so the file must exist when the
 * request body is built rather than when this object is created.
 */
package com.fenvozo.messenger.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Binary body part backed by a file.
 * </p>
 */
public class FileBody extends AbstractContentBody {
	private static final int BUFFER_SIZE = 1024;
    private final File mFile;
    private final String mName;
    private final String mContentType;

    public FileBody(String name, final File file, final String contentType) {
        super();
        mName = name;
        mFile = file;
        mContentType = contentType;
    }

    public String getName() {
        return mName;
    }

    public File getFile() {
        return this.mFile;
    }

    public String getContentType() {
        return mContentType;
    }
    
	@Override
	public void writeTo(OutputStream out) {
//		mutipart 폼데이타 셋팅
		InputStream is = null;
		try {
//			action양식
			StringBuilder sb = new StringBuilder();
			// The field name of the part is always file, and the filename comes from the file
			// itself; the name passed to the constructor is not used here.
			sb.append("--").append(MultipartRequest.BOUNDARY).append(CRLF);
			sb.append("Content-Disposition: form-data; ").append("name=\"file\"; ").append("filename=\"").append(mFile.getName()).append("\" ").append(CRLF);
			if (!TextUtils.isEmpty(mContentType)) 
				sb.append("Content-Type: ").append(mContentType).append(CRLF);
			sb.append("Content-Transfer-Encoding: binary").append(CRLF);
			sb.append(CRLF);
			out.write(sb.toString().getBytes());

//			파일내용을 입력
			is = new BufferedInputStream(new FileInputStream(mFile));
			int len = 0;
			// Each chunk is sized by available() and capped at 1024 bytes, and the loop ends when
			// a read returns no bytes.
			byte[] bytes = new byte[Math.min(is.available(), BUFFER_SIZE)];
			len = is.read(bytes, 0, bytes.length);
			while (len > 0) {
				out.write(bytes, 0, len);
				bytes = new byte[Math.min(is.available(), BUFFER_SIZE)];
				len = is.read(bytes, 0, bytes.length);
			}
			out.write(CRLF.getBytes());
			out.flush();
		} catch (Exception e) {
			Log.e("", "", e);
			// An unreadable file fails the request instead of sending a part cut short.
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
	}
}
