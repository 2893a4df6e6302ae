/*
 * Runs an NTLM handshake inside SOAP Authenticate envelopes carried in DIME records, then seals
 * and unseals traffic with the keys it negotiated. Calls must come in order. start produces the
 * negotiate (Type 1) message. processServerResponse turns the server's challenge into a Type 3
 * message and derives the keys through initEncryption. A later reply with an empty SspiHandshake
 * element sets authenticated. encryptData and decryptData rely on the ciphers and signing keys set
 * by initEncryption, and each advances its own sequence counter, so messages must be processed in
 * the same order on both sides. A private Base64 decoder reads the server's token.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public class SSPIHandler {

    /**
     * Set only when the server answers with an empty SspiHandshake element; nothing resets it.
     */
    private boolean authenticated;
	private String domain;
    private String user;
    private String password;
    /**
     * Kept from start so the Type 3 message is built with the same flags.
     */
    private int negotiateFlags;
    /**
     * Both ciphers stay null until initEncryption runs, so encryptData and decryptData need a
     * completed challenge step first.
     */
    private Cipher clientSealingCipher;
    private Cipher serverSealingCipher;
    private byte[] clientSigningKey;
    private byte[] serverSigningKey;
    /**
     * Per-direction message counters fed into the MAC; each is incremented only after a frame is
     * built or verified.
     */
    private int outgoingSeqNum;
    private int incomingSeqNum;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public DIMERecord start(String domain, String user, String password) {
    	this.domain = domain;
        this.user = user;
        this.password = password;
        // NTLM negotiate flags
        this.negotiateFlags = 0;
        this.negotiateFlags |= 0x40000000;
        this.negotiateFlags |= 0x20000000;
        this.negotiateFlags |= 0x80000;
        this.negotiateFlags |= 0x8000;
        this.negotiateFlags |= 0x200;
        this.negotiateFlags |= 0x10;
        this.negotiateFlags |= 4;
        this.negotiateFlags |= 1;
        this.negotiateFlags |= 0x20;

        // The negotiate message is sent with no domain and no workstation.
        Type1Message type1Message = new Type1Message(this.negotiateFlags, null, null);
        type1Message.setSuppliedDomain(null);
        type1Message.setSuppliedWorkstation(null);
        byte[] negotiateMessage = type1Message.toByteArray();
        String base64Data = Base64.encode(negotiateMessage);
        String prefix = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
        + "<Body>\n"
        + "<Authenticate xmlns=\"http://schemas.microsoft.com/analysisservices/2003/ext\">\n"
        + "<SspiHandshake>";
        String suffix = "</SspiHandshake>\n"
        + "</Authenticate></Body></Envelope>";
        String dimeData = prefix + base64Data + suffix;
        try {
        	DIMERecord record = new DIMERecord();
        	record.setData(dimeData.getBytes("UTF-8"));
        	record.setOptionsNegotiationComplete(false);
            return record;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // this should never happen
        }
    }

    /**
     * Returns null when the record has no data or carries no handshake token; otherwise returns
     * the Type 3 reply to send.
     */
    public DIMERecord processServerResponse(DIMERecord record) throws IOException {

    	byte[] data = record.getData();
    	if (data == null)
    		return null;

        try {
            String xml = new String(data, "UTF-8");
            String beginToken = "<SspiHandshake>";
            String endToken = "</SspiHandshake>";
            int startIndex = xml.indexOf(beginToken);
        	int endIndex = xml.indexOf(endToken);

            if(startIndex < 0) {
            	// an empty handshake element means the server accepted the credentials
            	int errorIdx = xml.indexOf("<SspiHandshake/>");
            	if(errorIdx >= 0) {
            		this.authenticated = true;
            	}
            	// Null is returned both on acceptance and on an unrecognised reply, so callers
            	// must use isAuthenticated to tell the two apart.
            	return null;
            }

            int bodyStart = startIndex + beginToken.length();
            // The token is the trimmed text between the opening and closing SspiHandshake tags.
            String responseEncoded = xml.substring(bodyStart, endIndex).trim();

            byte[] token = base64DecodeString(responseEncoded);
            Type2Message type2Message = new Type2Message(token);

            this.domain = (this.domain == null) ? "" : domain;

            // The workstation name is fixed, and the flags chosen in start are reused.
            Type3Message type3Message = new Type3Message(type2Message, this.password, this.domain, this.user, "WORKSTATION", this.negotiateFlags);
            byte[] type3Data = type3Message.toByteArray();

            String type3Encoded = Base64.encode(type3Data);
            String prefix = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
            + "<Body>\n"
            + "<Authenticate xmlns=\"http://schemas.microsoft.com/analysisservices/2003/ext\">\n"
            + "<SspiHandshake>";

            String suffix = "</SspiHandshake>\n"
            + "</Authenticate></Body></Envelope>";

            String dimeData = prefix + type3Encoded + suffix;

            // The Type 3 master key is the session key from which all four keys are derived.
            // Encryption is therefore set up before the server has confirmed the credentials.
            byte[] randomSessionKey = type3Message.getMasterKey();

            initEncryption(randomSessionKey);

            DIMERecord type3Record = new DIMERecord();
            type3Record.setData(dimeData.getBytes("UTF-8"));
            return type3Record;
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);	// this should never happen
        }
    }

    /**
     * Derives separate sealing and signing keys for each direction and creates one RC4 cipher per
     * sealing key. The returned string joins the four keys, each Base64-encoded, with '|'.
     */
    public String initEncryption(byte[] randomSessionKey) {

        byte[] clientSealingKey;
        byte[] serverSealingKey;
        clientSealingKey = NTLMSupport.getKeyForSealing(true, randomSessionKey);
        serverSealingKey = NTLMSupport.getKeyForSealing(false, randomSessionKey);
        clientSigningKey = NTLMSupport.getKeyForSigning(true, randomSessionKey);
        serverSigningKey = NTLMSupport.getKeyForSigning(false, randomSessionKey);

        clientSealingCipher = NTLMSupport.createRC4(clientSealingKey);
        serverSealingCipher = NTLMSupport.createRC4(serverSealingKey);
        return Base64.encode(clientSealingKey) + "|" + Base64.encode(serverSealingKey) + "|" + Base64.encode(clientSigningKey) + "|" + Base64.encode(serverSigningKey);
    }

    public byte[] encryptData(byte[] data, int srcPos, int length) throws IOException {
        try {
            Base64.encode(data);
            byte[] encrypted = new byte[length];

            // Sealing runs before the MAC because the MAC call receives the same client cipher;
            // swapping the two calls would change its output.
            clientSealingCipher.update(data, srcPos, length, encrypted);

            byte[] mac = NTLMSupport.mac(outgoingSeqNum, clientSigningKey, clientSealingCipher, data, srcPos, length);

            // The frame is a 4-byte header, then the ciphertext, then the MAC. For a 300-byte
            // payload and a 16-byte MAC the header is 0x2C 0x01 0x10 0x00, each length being
            // little-endian in 16 bits, so each must stay below 65536.
            data = new byte[4 + encrypted.length + mac.length];

            data[1] = (byte) (encrypted.length >> 8 & 255);
            data[0] = (byte) (encrypted.length & 255);
            data[3] = (byte) (mac.length >> 8 & 255);
            data[2] = (byte) (mac.length & 255);

            System.arraycopy(encrypted, 0, data, 4, encrypted.length);
            System.arraycopy(mac, 0, data, 4 + encrypted.length, mac.length);

            outgoingSeqNum++;
            Base64.encode(data);
            return data;
        } catch (Exception exc) {
            throw new IOException(exc);
        }
    }

    /**
     * Reads the header written in the same layout as encryptData, unseals dataLen bytes starting
     * at offset 4, and checks the MAC against the token that follows. On a mismatch it throws and
     * incomingSeqNum stays unchanged.
     */
    public byte[] decryptData(byte[] inputData) throws IOException {
        int dataLen = inputData[1] & 255;
        dataLen = dataLen << 8 | inputData[0] & 255;
        int tokenLen = inputData[3] & 255;
        tokenLen = tokenLen << 8 | inputData[2] & 255;
        byte[] data = new byte[dataLen];
        try {
            this.serverSealingCipher.update(inputData,
                    4,
                    dataLen,
                    data);
        } catch (Exception exc) {
            throw new IOException(exc);
        }
        byte[] mac = NTLMSupport.mac(incomingSeqNum, this.serverSigningKey, this.serverSealingCipher, data, 0, data.length);
        byte[] token = new byte[tokenLen];
        System.arraycopy(inputData, 4 + dataLen, token, 0, tokenLen);
        if (!compareByteArrays(mac, token))
            throw new IOException("Packet signature validation failed");
        incomingSeqNum++;
        return data;
    }

    /**
     * Arrays of different length never match; otherwise it stops at the first differing byte.
     */
    private static boolean compareByteArrays(byte[] b1, byte[] b2) {
        if (b1.length != b2.length)
            return false;
        int len = b1.length;
        for (int i = 0; i < len; ++i) {
            if (b1[i] != b2[i])
                return false;
        }
        return true;
    }

	/**
	 * The position of each character in this table is its 6-bit value.
	 */
	private static final char[] encodingTable =
			{'A','B','C','D','E','F','G','H','I','J','K','L','M',
        'N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
        'a','b','c','d','e','f','g','h','i','j','k','l','m',
        'n','o','p','q','r','s','t','u','v','w','x','y','z',
        '0','1','2','3','4','5','6','7','8','9','+','/'};

    private static final byte[] decodingTable = calcDecodingTable();

    /**
     * Every byte value starts at -1 and only the 64 table characters get their index, so a
     * negative lookup marks an invalid character.
     */
    private static byte[] calcDecodingTable() {
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) {
            table[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            table[encodingTable[i]] = (byte) i;
        }
        return table;
    }

    /**
     * Spaces, newlines and '=' are skipped. Any other character outside the table, or a final
     * group of a single character, makes the method return null. The output is sized at 3 bytes
     * per 4 characters and trimmed to the bytes actually written.
     */
    private static byte[] base64DecodeString(String string) {
        if (string.length() == 0) {
            return new byte[0];
        }
        char[] characters = string.toCharArray();
        byte[] bytes = new byte[((characters.length + 3) / 4) * 3];
        int length = 0;
        int i = 0;
        while (true) {
            byte[] buffer = new byte[4]; // 4 bytes group from string converted number
            short bufferLength = 0;
            // get 4 bytes from octets string and check None-digits characters.
            while (bufferLength < 4 && i != characters.length) {
                if (!Character.isSpaceChar(characters[i]) && characters[i] != '\n' && characters[i] != '=') {
                    buffer[bufferLength] = decodingTable[(short)characters[i]];
                    if (buffer[bufferLength++] < 0)
                        return null;
                }
                i++;
            }
            // add the calculated bytes to decoded result
            if (bufferLength == 0) {
                byte[] result = new byte[length];
                System.arraycopy(bytes, 0, result, 0, length);
                return result;
            }
            if (bufferLength == 1) {
                return null;
            }

            // A group of 2 characters yields 1 byte, 3 yield 2 and 4 yield 3. The byte cast drops
            // the bits shifted past 8.
            bytes[length++] = (byte) ((buffer[0] << 2) | (buffer[1] >> 4));

            if (bufferLength > 2) {
                bytes[length++] = (byte) ((buffer[1] << 4) | (buffer[2] >> 2));
            }

            if (bufferLength > 3) {
                bytes[length++] = (byte) ((buffer[2] << 6) | buffer[3]);
            }
        }
    }
}
