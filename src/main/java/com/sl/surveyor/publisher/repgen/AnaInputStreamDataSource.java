package com.sl.surveyor.publisher.repgen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A DataSource for email attachments over the bytes of a stream or of a filled buffer. The stream
 * is read to its end and closed when the data source is made, so the content can be read again
 * each time the mail is written.
 */
public class AnaInputStreamDataSource implements DataSource {
	private final byte[] data;
	private final String name;
	private final String contentType;

	public AnaInputStreamDataSource(InputStream in, String name, String contentType) throws IOException {
		try {
			this.data = in.readAllBytes();
		} finally {
			in.close();
		}
		this.name = name;
		this.contentType = contentType;
	}

	public AnaInputStreamDataSource(ByteArrayOutputStream out, String name, String contentType) {
		this.data = out.toByteArray();
		this.name = name;
		this.contentType = contentType;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Read-only data source: " + name);
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return name;
	}
}
