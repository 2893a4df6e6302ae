/*
 * Provides text-encoding helpers and encrypted storage for a key string. detectEncoding peeks at a
 * stream's first bytes for a byte-order mark, and the read helpers decode bytes with the Java
 * charset that getNativeEncodingCode maps each encoding name to, defaulting to UTF8.
 * saveEncryptionKey writes a fresh random IV followed by the AES-CBC ciphertext to the file named
 * by the inherited getEncryptionKeyFilePath. loadEncryptionKey reads either that layout or a
 * single block encrypted with FixedIV. Most failures are logged or printed and come back as null,
 * false or a UTF-8 default rather than as an exception.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeCryptoUtility;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeEncodingSupport extends NativeEncodingSupportBase {

	private static final String EncryptionKey = "YOUR_AES_KEY_16B";
	// Key files of one 16-byte block were saved with this IV; later ones begin with their own.
	private static final byte[] FixedIV = new byte[] {12, 34, 56, 78, 90, 87, 65, 43, 57, 28, 42, 41, 13, 12, 69, 17};
	private static final ILogger logger = LoggerFactory.getInstance().getLogger(NativeEncodingSupport.class.getSimpleName());

	public static FileEncodingInfo detectEncoding(InputStream stream) {
		try {
			byte[] buffer = new byte[512];
			// The stream must support mark and reset; resetting puts it back at its start, so the
			// mark bytes stay in the stream for the caller's reader.
			stream.mark(512);
			int maxLength = NativeDataLayerUtility.readBuffer(stream, buffer, 512);

			stream.reset();

			// Fewer than five bytes gives null rather than the UTF-8 default, so a file holding
			// only a three-byte UTF-8 mark is not identified.
			if (maxLength < 5) return null;

			switch (buffer[0]) {
			case -17: //0xEF
				if (maxLength > 2 && buffer[1] == -69 && buffer[2] == -65) { //0xEF0xBB0xBF
					return new FileEncodingInfo("UTF-8", true);
				}
				break;

			case -2: //0xFE
				if (maxLength > 1 && buffer[1] == -1) { //0xFEFF
					return new FileEncodingInfo("UTF-16 BE", true);
				}
				break;

			case -1: //0xFF
				if (maxLength > 1 && buffer[1] == -2) { //0xFFFE
					// The four-byte UTF-32 LE mark begins with the UTF-16 LE mark, so it must be
					// tested first.
					if (maxLength > 3 && buffer[2] == 0 && buffer[3] == 0) { //0xFFFE0000
						return new FileEncodingInfo("UTF-32 LE", true);
					}
					return new FileEncodingInfo("UTF-16 LE", true);
				}
				break;

			case 0:
				if (maxLength > 3 && buffer[1] == 0 && buffer[2] == -2 && buffer[3] == -1) { //0000FEFF
					return new FileEncodingInfo("UTF-32 BE", true);
				}
				break;
			}

			// With no known mark, UTF-8 is assumed and the second argument records that no mark
			// was found.
			return new FileEncodingInfo("UTF-8", false);
		} catch (IOException ex) {
			NativeDataLayerUtility.logMessage("ERROR: [NativeEncodingSupport - detectEncoding] " + ex.getMessage());
			return new FileEncodingInfo("UTF-8", false);
		}
	}

	public static char[] readCharacters(byte[] buffer, int start, int length, FileEncodingInfo encoding) {
		try {
			return new String(buffer, start, length, getNativeEncodingCode(encoding)).toCharArray();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The count of bytes at the end of the range that begin a character the range cuts off.
	 */
	public static int getCutOffBytesLength(byte[] buffer, int start, int length, FileEncodingInfo encoding) {
		// Decoding with endOfInput false leaves the bytes of an incomplete last character
		// unconsumed, and remaining() counts them: a UTF-8 range ending with two bytes of a
		// three-byte character gives 2.
		ByteBuffer bytes = ByteBuffer.wrap(buffer, start, length);
		Charset.forName(getNativeEncodingCode(encoding)).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE).decode(bytes, CharBuffer.allocate(length), false);
		return bytes.remaining();
	}

	/**
	 * With resetStream the position is restored after reading; readCount may be below length at
	 * the end of the stream, and only those bytes are decoded.
	 */
	public static char[] readCharactersFromStream(InputStream stream, int length, FileEncodingInfo encoding,boolean resetStream) {
		try {
			if(resetStream){
				stream.mark(length);
			}
			byte[] buffer = new byte[length];

			int readCount = NativeDataLayerUtility.readBuffer(stream, buffer, length);

			if(resetStream){
				stream.reset();
			}
			return readCharacters(buffer, 0, readCount, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String sha256Hash(String key) {
		byte[] hash = NativeCryptoUtility.sha256HashBytes(key.getBytes());
		// The input bytes come from the platform default charset. Padding to twice the hash length
		// keeps the leading zeros that BigInteger drops, so a 32-byte SHA-256 hash prints as 64
		// hex digits.
		return String.format("%0" + (hash.length * 2) + "x", new BigInteger(1, hash));
	}

	/**
	 * Maps this layer's encoding names to Java charset names; any name not listed falls back to
	 * UTF8.
	 */
	private static String getNativeEncodingCode(FileEncodingInfo encodingInfo) {
		if ("ASCII".equals(encodingInfo.encodingCode)) return "ASCII";
		if ("CP-1250".equals(encodingInfo.encodingCode)) return "Cp1250";
		if ("CP-1251".equals(encodingInfo.encodingCode)) return "Cp1251";
		if ("CP-1252".equals(encodingInfo.encodingCode)) return "Cp1252";
		if ("CP-1253".equals(encodingInfo.encodingCode)) return "Cp1253";
		if ("CP-1254".equals(encodingInfo.encodingCode)) return "Cp1254";
		if ("ISO 2022 Japanese".equals(encodingInfo.encodingCode)) return "ISO2022JP";
		if ("ISO Latin 1".equals(encodingInfo.encodingCode)) return "ISO8859_1";
		if ("ISO Latin 2".equals(encodingInfo.encodingCode)) return "ISO8859_2";
		if ("Japanese EUC".equals(encodingInfo.encodingCode)) return "EUC_JP";
		if ("Mac OS Roman".equals(encodingInfo.encodingCode)) return "MacRoman";
		if ("UTF-8".equals(encodingInfo.encodingCode)) return "UTF8";
		if ("UTF-16".equals(encodingInfo.encodingCode)) return "UTF-16";
		if ("UTF-16 LE".equals(encodingInfo.encodingCode)) return "UnicodeLittleUnmarked";
		if ("UTF-16 BE".equals(encodingInfo.encodingCode)) return "UnicodeBigUnmarked";
		if ("UTF-32 LE".equals(encodingInfo.encodingCode)) return "UTF_32LE";
		if ("UTF-32 BE".equals(encodingInfo.encodingCode)) return "UTF_32BE";
		return "UTF8";
	}

	private static SecretKey getSecretKey() throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException {
		// The key bytes come from the platform default charset; AES accepts only 16, 24 or 32
		// bytes, and any other length makes cipher initialization fail.
		SecretKey secretKey = new SecretKeySpec(EncryptionKey.getBytes(), 0, EncryptionKey.getBytes().length, "AES");
		return secretKey;
	}

	/**
	 * Both modes use the same key; saveEncryptionKey writes the IV before the encrypted key, so
	 * loadEncryptionKey decrypts with the IV the key was encrypted with.
	 */
	private static Cipher getCipher(int mode, byte[] iv) throws Exception {
		SecretKey secretKey = getSecretKey();
		IvParameterSpec ivParameters = new IvParameterSpec(iv);
		AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
		params.init(ivParameters);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, secretKey, params);

		return cipher;
	}

	public static String loadEncryptionKey(IDataLayerContext context) {
		try (InputStream stream = new FileInputStream(getEncryptionKeyFilePath(context))) {
			// A file of one 16-byte AES block holds a key saved with FixedIV; a longer one holds
			// the IV and then the encrypted key. Any failure is logged and gives null.
			byte[] buffer = stream.readAllBytes();
			// A file from saveEncryptionKey is at least 32 bytes, a 16-byte IV plus at least one
			// padded block, so exactly 16 bytes can only be the FixedIV layout.
			boolean fixedIV = buffer.length == 16;
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, fixedIV ? FixedIV : Arrays.copyOf(buffer, 16));
			byte[] byteText = fixedIV ? cipher.doFinal(buffer) : cipher.doFinal(buffer, 16, buffer.length - 16);
			// The decrypted bytes are decoded as UTF-8 to rebuild the key string.
			char[] charText = readCharacters(byteText, 0, byteText.length, new FileEncodingInfo("UTF-8", false));
			return NativeDataLayerUtility.createStringFromCharacters(charText, 0, charText.length);
		} catch (Exception exc) {
			logger.error("loadEncrytpionKey: " + exc.getMessage());
		}

		return null;
	}

	public static boolean deleteEncryptionKey(IDataLayerContext context) {
		try {
			// True is returned whether or not a file existed, without checking the result of
			// delete; only an exception from the path lookup or the file check gives false.
			String path = getEncryptionKeyFilePath(context);
			File file = new File(path);
			if(file.exists()){
				file.delete();
			}

			return true;
		} catch (Exception exc) {
			logger.error("saveEncryptionKey: " + exc.getMessage());
		}

		return false;
	}


	public static boolean saveEncryptionKey(IDataLayerContext context, String key) {
		try {
			byte[] iv = new byte[16];
			// A new random IV per save means the same key gives different file contents;
			// loadEncryptionKey reads the IV back from the first 16 bytes.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);
			byte[] byteDataToEncrypt = key.getBytes();
			byte[] byteCipherText = cipher.doFinal(byteDataToEncrypt);
			String path = getEncryptionKeyFilePath(context);
			File file = new File(path);
			// An existing file is removed first; otherwise its parent directories are created so
			// the output stream can open the path.
			if (file.exists()) {
				file.delete();
			} else {
				File dir = new File(file.getParent());
				dir.mkdirs();
			}

			try (FileOutputStream fos = new FileOutputStream(path)) {
				// The IV must be written before the ciphertext, since loading takes the first 16
				// bytes as the IV and decrypts the rest.
				fos.write(iv);
				fos.write(byteCipherText);
			}

			return true;
		} catch (Exception exc) {
			logger.error("saveEncryptionKey: " + exc.getMessage());
		}

		return false;
	}
}
