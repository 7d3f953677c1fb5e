package com.soldatra.clicksmartapp.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JpegStreamReader extends DataInputStream {

	// JPEG data begins with frame marker 0xFFD8 and ends with 0xFFD9
	protected final byte[] startMarker = {(byte)0xFF, (byte)0xD8};
	protected final byte[] endMarker = {(byte)0xFF, (byte)0xD9};

	// JPEG data is preceded by the following header (among others)
	private final String contentLengthHeader = "Content-Length";
	protected int contentLength = -1;

	public JpegStreamReader(InputStream input) {
		super(new BufferedInputStream(input, 40000 + 100));
	}

	protected int findMarker(DataInputStream istream, byte[] buff) {
		int matched = 0;
		// read at most 40000 + 100 bytes
		for (int i = 0; i < 40000 + 100; i++) {
			try {
				byte b = 0;
				if ((b=(byte)istream.readUnsignedByte()) == buff[matched]) {
					matched++;
					// return if we've matched entire marker
					if (matched == buff.length) {
						return i+1;
					}
				} else {
					matched = 0;
				}
			} catch (IOException exception) {
				return -1;
			}
		}
		return -1;
	}

	protected int findMarkerStart(DataInputStream istream, byte[] buff) {
		int markerStart = findMarker(istream, buff);
		if (markerStart > 0) {
			return (markerStart - buff.length);
		}
		return markerStart;
	}

	@SuppressWarnings("resource")
	protected int parseContentLength(byte[] headerBytes) throws IOException {
		
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		
		
		Properties props = new Properties();
		
		props.load(headerIn);
		       
		int contentLength = Integer.parseInt(props.getProperty(contentLengthHeader));
		return contentLength;
	}

	public ByteArrayInputStream readImageStream() throws IOException {
		// hold mark at start of image
		mark(40000 + 100);
		ByteArrayInputStream imageIn = null;
		// search for start marker, returns how many bytes were skipped
		int headerLength;
		if ((headerLength=findMarkerStart(this, startMarker)) == -1) {
			return null;
		}
		// buffer with size of headers
		byte[] headerBytes = new byte[headerLength];
		// put stream back to image start
		reset();
		// read contents of headers
		readFully(headerBytes);
		
		// parse content length
		try {
			contentLength = parseContentLength(headerBytes);
		} catch (NumberFormatException exception) {
			// content length header invalid or not present, find end of imageIn
			contentLength = findMarker(this, endMarker);
			if (contentLength == -1) {
				return null;
			}
		}
		// put stream back to imageIn start (after headers)
		reset();
		// create byte array to hold imageIn, with size content length
		byte[] imageBytes = new byte[contentLength];
		// skip past headers
		skipBytes(headerLength);
		// read image bytes
		readFully(imageBytes);
		// create stream from imageBytes
		imageIn = new ByteArrayInputStream(imageBytes);
		return imageIn;
	}

	public Bitmap readBitmap() throws IOException {
		// hold mark at start of image
		mark(40000 + 100);
		Bitmap bitmap = null;
		// search for start marker, returns how many bytes were skipped
		int headerLength;
		if ((headerLength=findMarkerStart(this, startMarker)) == -1) {
			return null;
		}
		// buffer with size of headers
		byte[] headerBytes = new byte[headerLength];
		// put stream back to image start
		reset();
		// read contents of headers
		readFully(headerBytes);
		
		// parse content length
		try {
			contentLength = parseContentLength(headerBytes);
		} catch (NumberFormatException exception) {
			// content length header invalid or not present, find end of imageIn
			contentLength = findMarker(this, endMarker);
			if (contentLength == -1) {
				return null;
			}
		}
		// put stream back to imageIn start (after headers)
		reset();
		// create byte array to hold imageIn, with size content length
		byte[] imageBytes = new byte[contentLength];
		// skip past headers
		skipBytes(headerLength);
		// read image bytes
		readFully(imageBytes);
		// decode bitmap from imageBytes
		bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
		return bitmap;
	}
	
	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
        }
	}
}
