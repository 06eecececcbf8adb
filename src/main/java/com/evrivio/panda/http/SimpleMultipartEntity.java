/*
 * Parts are appended to one in-memory buffer as they are added; the closing boundary is added only
 * when the body is read by getContent or writeTo, so parts can be added until then. The content
 * type header carries the random boundary, and getContentLength counts the buffer plus the closing
 * line.
 */
package com.evrivio.panda.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data body built in memory. Each part is copied when added, so a stream can be
 * closed as soon as addPart returns; writeTo reports the percent written to the IProgress.
 */
public class SimpleMultipartEntity implements HttpEntity {
	private static final char[] CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final String boundary;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private IProgress progress = null;
	private int id = 0;

	public SimpleMultipartEntity() {
		StringBuilder sb = new StringBuilder();
		Random rand = new Random();
		// The boundary is 30 characters drawn from the 64-character set above.
		for (int i = 0; i < 30; i++) {
			sb.append(CHARS[rand.nextInt(CHARS.length)]);
		}
		boundary = sb.toString();
	}

	public void setProgress(IProgress progress, int id) {
		this.progress = progress;
		this.id = id;
	}

	public void addPart(String name, String value) throws IOException {
		// Names and values are written as UTF-8 without escaping.
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		write(value);
		write("\r\n");
	}

	/**
	 * Reads the whole stream at once; the caller closes it.
	 */
	public void addPart(String name, String fileName, InputStream in) throws IOException {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n"
				+ "Content-Transfer-Encoding: binary\r\n\r\n");
		byte[] buffer = new byte[4096];
		int l;
		while ((l = in.read(buffer)) != -1) {
			out.write(buffer, 0, l);
		}
		write("\r\n");
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	private byte[] getBody() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		out.writeTo(body);
		// The closing line is added to a copy, so the buffer stays open for more parts and
		// repeated reads give the same body.
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	@Override
	public long getContentLength() {
		// The closing line "--" + boundary + "--\r\n" adds 6 bytes to the boundary, e.g. 36 for a
		// 30-character boundary, which is ASCII so characters equal bytes.
		return out.size() + boundary.length() + 6;
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public boolean isRepeatable() {
		// The body is rebuilt from the buffer on each call, so it can be sent again.
		return true;
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public InputStream getContent() throws IOException {
		return new ByteArrayInputStream(getBody());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		byte[] body = getBody();
		if (progress != null) progress.initProgress(id);
		int off = 0;
		while (off < body.length) {
			// Writes in 4096-byte chunks; a 10000-byte body reports 40, 81 and 100. The long
			// product avoids int overflow, and the body is never empty because the closing line is
			// always there.
			int n = Math.min(4096, body.length - off);
			outstream.write(body, off, n);
			off += n;
			if (progress != null) progress.progress((int) (off * 100L / body.length), id);
		}
		outstream.flush();
		// endProgress is called only after the stream is flushed.
		if (progress != null) progress.endProgress(id);
	}

	@Override
	public void consumeContent() {
	}
}
