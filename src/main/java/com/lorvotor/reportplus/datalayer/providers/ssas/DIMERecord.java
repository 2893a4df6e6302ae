/*
 * Builds and parses single DIME records: a 12-byte big-endian header, then options, id, type and
 * data, each padded to a multiple of 4 bytes. A record is filled from a byte array, from a stream
 * by loadFromStream, or through setters before serialize writes it out. Options, id and type are
 * written only on a record flagged first.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class DIMERecord {
	/**
	 * Header layout: byte 0 holds the version and the first, last and chunked flags, bytes 2-3 the
	 * options length, 4-5 the id length, 6-7 the type length and 8-11 the data length.
	 */
	private static final int DIME_HEADER_SIZE = 12;
	private int version;
	private boolean mb;
	private boolean me;
	private boolean cf;
	private String id;
	private String type;

	private int optionsLength;
	private int idLength;
	private int typeLength;
	private int dataLength;

	private boolean optionsNegotiationComplete;
	private boolean optionsRequestBinaryXml;
	private boolean optionsRequestCompressed;
	private boolean optionsResponseBinaryXml;
	private boolean optionsResponseCompressed;

	private byte[] data;

	/**
	 * Defaults describe one record that is both first and last, typed text/xml, with no id and
	 * only the negotiation-complete option bit set.
	 */
	public DIMERecord() {
		version = 1;
		mb = true;
		me = true;
		cf = false;

		optionsNegotiationComplete = true;
		optionsRequestBinaryXml = false;
		optionsRequestCompressed = false;
		optionsResponseBinaryXml = false;
		optionsResponseCompressed = false;

		type = "text/xml";
	}

	public DIMERecord(byte[] buffer) {
		this(buffer, buffer.length);
	}

	public DIMERecord(byte[] buffer, int length) {
		// Buffers under 24 bytes are rejected. The next checks keep the type and the data inside
		// length; for example, options 4, id 0, type 8 and data 10 put the type at 16 and the data
		// at 24 to 34.
		if (length < 24) {
			throw new RuntimeException("Invalid DIME record, length: " + length);
		}

		readHeaderFromBuffer(buffer);
		int pos = DIME_HEADER_SIZE + optionsAndIdSize();
		int typeSizeInBuffer = completeWithPadding(typeLength);
		// A data length with its top bit set reads back negative and is rejected here.
		if (pos + typeSizeInBuffer > length || dataLength < 0 || dataLength > length - pos - typeSizeInBuffer) {
			throw new RuntimeException("Invalid DIME record, length: " + length);
		}
		type = readStringFromBuffer(buffer, pos, typeLength);
		pos += typeSizeInBuffer;

		data = new byte[dataLength];
		System.arraycopy(buffer, pos, data, 0, dataLength);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setOptionsNegotiationComplete(boolean complete) {
		optionsNegotiationComplete = complete;
	}

	public void setOptionsResponseCompressed(boolean compressed) {
		optionsResponseCompressed = compressed;
	}

	public void setOptionsRequestCompressed(boolean compressed) {
		optionsRequestCompressed = compressed;
	}

	public void setOptionsRequestBinaryXml(boolean binary) {
		optionsRequestBinaryXml = binary;
	}

	public void setOptionsResponseBinaryXml(boolean binary) {
		optionsResponseBinaryXml = binary;
	}

	public void setIsLastRecord(boolean isLast) {
		this.me = isLast;
	}

	public boolean isLastRecord() {
		return me;
	}

	public void setIsFirstRecord(boolean isFirst) {
		this.mb = isFirst;
	}

	public boolean isFirstRecord() {
		return mb;
	}

	public void setIsSplitInMultipleRecords(boolean split) {
		cf = split;
	}

	public boolean isSplitInMultipleRecords() {
		return cf;
	}

	public void loadFromStream(InputStream readStream) throws IOException {
		byte[] dimeHeader = new byte[DIME_HEADER_SIZE];

		if (!readBuffer(dimeHeader, DIME_HEADER_SIZE, readStream)) {
			String errorMessage = "Failed to read DIME record, expected " + DIME_HEADER_SIZE + " bytes";
			throw new IOException(errorMessage);
		}

		readHeaderFromBuffer(dimeHeader);

		// Offsets are relative to the end of the 12-byte header, which has already been consumed;
		// with options 4, id 0 and type 8, the type starts at 4 and the data at 12.
		int typePos = completeWithPadding(optionsLength) + completeWithPadding(idLength);
		int dataPos = typePos + completeWithPadding(typeLength);

		if (dataLength <= 0) {
			throw new IOException("Empty DIME record received");
		}

		// Padding adds at most 3 bytes, so this bound keeps dataPos plus the padded length from
		// overflowing int.
		if (dataLength > Integer.MAX_VALUE - 3 - dataPos) {
			throw new IOException("Invalid DIME record length: " + dataLength);
		}

		// Continuing the example, data of 10 pads to 12, so 24 more bytes are read.
		int totalToRead = dataPos + completeWithPadding(dataLength);

		byte[] buffer = new byte[totalToRead];

		if (!readBuffer(buffer, totalToRead, readStream)) {
			throw new IOException("Communication lost");
		}

		type = readStringFromBuffer(buffer, typePos, typeLength);
		data = new byte[dataLength];
		System.arraycopy(buffer, dataPos, data, 0, dataLength);
	}

	private static boolean readBuffer(byte[] buffer, int length, InputStream readStream) throws IOException {
		int totalRead = 0;
		// A stream may return fewer bytes than asked, so reading repeats until length is reached;
		// end of stream (-1) returns false instead.
		while (totalRead < length) {
			int read = readStream.read(buffer, totalRead, length - totalRead);
			if (read < 0) {
				return false;
			}

			totalRead += read;
		}

		return true;
	}

	private static String readStringFromBuffer(byte[] buffer, int pos, int length) {
		// ISO-8859-1 maps each byte to one character, so the string length equals the byte count.
		return new String(buffer, pos, length, Charset.forName("ISO-8859-1"));
	}

	private void readHeaderFromBuffer(byte[] buffer) {
		// Bits are taken from the low end: bit 0 is chunked, bit 1 last record, bit 2 first
		// record, and the remaining bits are the version.
		int fb = buffer[0];
		cf = ((fb & 0x01) == 1);
		fb = fb >> 1;
		me = ((fb & 0x01) == 1);
		fb = fb >> 1;
		mb = ((fb & 0x01) == 1);
		fb = fb >> 1;
		version = fb;

		optionsLength = readInt16BromBuffer(buffer, 2);
		idLength = readInt16BromBuffer(buffer, 4);
		typeLength = readInt16BromBuffer(buffer, 6);
		dataLength = readInt32BromBuffer(buffer, 8);
	}

	private int optionsAndIdSize() {
		return completeWithPadding(optionsLength) + completeWithPadding(idLength);
	}

	/**
	 * Big-endian unsigned, giving 0 to 65535.
	 */
	private int readInt16BromBuffer(byte[] buffer, int pos) {
		int i = buffer[pos] & 0xff;
		i = (i << 8) | (buffer[pos + 1] & 0xff);
		return i;
	}

	private int readInt32BromBuffer(byte[] buffer, int pos) {
		int i = buffer[pos] & 0xff;
		i = (i << 8) | (buffer[pos + 1] & 0xff);
		i = (i << 8) | (buffer[pos + 2] & 0xff);
		i = (i << 8) | (buffer[pos + 3] & 0xff);
		return i;
	}

	/**
	 * Rounds up to the next multiple of 4: 5 gives 8, 8 stays 8, 0 stays 0.
	 */
	private static int completeWithPadding(int size) {
		int padding = size % 4;
		if (padding > 0) {
			return size + (4 - padding);
		}

		return size;
	}

	public byte[] serialize() {
		if (data == null) {
			return null;
		}

		// The extra 256 bytes must hold the header, options, id and type with their padding; the
		// result is trimmed to pos at the end.
		byte[] buffer = new byte[data.length + 256];
		int fb = version;
		fb = (fb << 1) | (mb ? 1 : 0);
		fb = (fb << 1) | (me ? 1 : 0);
		// The chunked bit is written only when the record is not the last. With the defaults
		// (version 1, first, last) the byte is 8|4|2 = 14.
		fb = (fb << 1) | (cf && !me ? 1 : 0);
		buffer[0] = (byte) fb;

		buffer[1] = (byte) (mb ? 0x10 : 0x0);
		buffer[2] = 0;
		// Options take 4 bytes on a first record and are absent otherwise.
		buffer[3] = (byte) (mb ? 4 : 0);

		idLength = (id == null || !mb ? 0 : id.length());
		buffer[4] = (byte) ((idLength >> 8) & 0xFF);
		buffer[5] = (byte) (idLength & 0xFF);

		typeLength = (type == null || !mb ? 0 : type.length());
		buffer[6] = (byte) ((typeLength >> 8) & 0xFF);
		buffer[7] = (byte) (typeLength & 0xFF);

		dataLength = data.length;
		buffer[8] = (byte) ((dataLength >> 24) & 0xFF);
		buffer[9] = (byte) ((dataLength >> 16) & 0xFF);
		buffer[10] = (byte) ((dataLength >> 8) & 0xFF);
		buffer[11] = (byte) (dataLength & 0xFF);

		int pos;
		if (mb) {
			// Bits from high to low: response compressed, response binary XML, request compressed,
			// request binary XML, negotiation complete; the defaults give 1.
			byte options = 0;
			options = (byte) (optionsResponseCompressed ? 1 : 0);
			options = (byte) ((options << 1) | (optionsResponseBinaryXml ? 1 : 0));

			options = (byte) ((options << 1) | (optionsRequestCompressed ? 1 : 0));
			options = (byte) ((options << 1) | (optionsRequestBinaryXml ? 1 : 0));

			options = (byte) ((options << 1) | (optionsNegotiationComplete ? 1 : 0));

			buffer[DIME_HEADER_SIZE] = options;

			buffer[DIME_HEADER_SIZE + 1] = 0;
			buffer[DIME_HEADER_SIZE + 2] = 0;
			buffer[DIME_HEADER_SIZE + 3] = 0;

			pos = DIME_HEADER_SIZE + 4;
		} else {
			pos = DIME_HEADER_SIZE;
		}

		if (id != null && mb && id.length() > 0) {
			byte[] idBytes;
			try {
				idBytes = id.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}

			System.arraycopy(idBytes, 0, buffer, pos, idBytes.length);

			pos += idBytes.length;

			int padding = idBytes.length % 4;
			if (padding > 0) {
				for (int p = 0; p < (4 - padding); p++) {
					buffer[pos++] = 0;
				}
			}
		}

		if (type != null && mb && type.length() > 0) {
			byte[] typeBytes;
			try {
				typeBytes = type.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}

			System.arraycopy(typeBytes, 0, buffer, pos, typeBytes.length);
			pos += typeBytes.length;
			int padding = typeBytes.length % 4;
			if (padding > 0) {
				for (int p = 0; p < (4 - padding); p++) {
					buffer[pos++] = 0;
				}
			}
		}

		if (data.length > 0) {
			System.arraycopy(data, 0, buffer, pos, data.length);
			pos += data.length;

			int padding = data.length % 4;
			if (padding > 0) {
				for (int p = 0; p < (4 - padding); p++) {
					buffer[pos++] = 0;
				}
			}
		}

		byte[] output = new byte[pos];
		System.arraycopy(buffer, 0, output, 0, pos);

		return output;
	}
}
