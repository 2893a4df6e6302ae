/*
 * Supplies the crypto pieces for signing and sealing messages once a session key exists: factories
 * for RC4, HMAC-MD5 and MD5, key derivation, and a signature builder. getKeyForSigning and
 * getKeyForSealing hash the session key with a constant that depends on direction, giving 16-byte
 * keys. The sealing key feeds createRC4, and mac then takes that cipher together with the signing
 * key. Algorithm lookup or key errors are rethrown as RuntimeException.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NTLMSupport {
	
	/**
	 * First four bytes of every signature built by mac.
	 */
	private static final byte[] MAC_VERSION = { 1, 0, 0, 0 };
	/**
	 * Each constant ends in a NUL character that is hashed along with the text; the client and
	 * server variants differ, so each direction derives its own keys.
	 */
	private static final String clientSigningMagicString = "session key to client-to-server signing key magic constant\0";
	private static final String clientSealingMagicString = "session key to client-to-server sealing key magic constant\0";
	private static final String serverSigningMagicString = "session key to server-to-client signing key magic constant\0";
	private static final String serverSealingMagicString = "session key to server-to-client sealing key magic constant\0";

	public static Cipher createRC4( byte[] key )
	{
		try{
			// RC4 is a stream cipher, so each update on the returned Cipher continues its
			// keystream; callers must use it in the same order as the peer does.
			Cipher rc4 = Cipher.getInstance( "RC4" );
			rc4.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "RC4" ) );
			return rc4;
		}catch( Exception exc ){
			throw new RuntimeException( "Internal error creating RC4 algorithm", exc );
		}
	}
	
	public static Mac createHmacMD5( byte[] key )
	{
		try{
			Mac hmacMD5 = Mac.getInstance( "HmacMD5" );
			hmacMD5.init( new SecretKeySpec( key, "HmacMD5" ) );
			return hmacMD5;
		}catch( Exception exc ){
			throw new RuntimeException( "Invalid key for HMAC MD5 algorithm", exc );
		}
	}

	public static byte[] calculateMD5( byte[] data )
	{
		MessageDigest md5 = createMD5();
		md5.update( data );
		return md5.digest();
	}
	
	public static MessageDigest createMD5()
	{
		try{
			return MessageDigest.getInstance( "MD5" );
		}catch( NoSuchAlgorithmException exc ){
			throw new RuntimeException( "Internal error creating MD5 algorithm", exc );
		}
	}
	
	/**
	 * Creates the message signature: version, RC4-sealed HMAC checksum and sequence number.
	 */
	public static byte[] 
	mac( int seqNum, byte[] signingKey, Cipher sealingKey, byte[] message, int messageOffset,
			int messageLength )
	{
		
		// The HMAC covers the 4-byte little-endian sequence number followed by the message slice.
		Mac hmacMD5 = createHmacMD5( signingKey );
		hmacMD5.update( intToBytes( seqNum ) );
		hmacMD5.update( message, messageOffset, messageLength );
		
		// the checksum is the first 8 bytes of the HMAC, encrypted with the sealing key
		byte[] md5Result = hmacMD5.doFinal();
		byte[] checksum = new byte[ 8 ];
		try{
			// This update moves the shared cipher's keystream forward by 8 bytes, so later use of
			// the same Cipher continues after the checksum.
			sealingKey.update( md5Result, 0, 8, checksum );		
		}catch( Exception exc ){
			throw new RuntimeException( "Internal error", exc );
		}
		
		// signature = version + checksum + sequence number
		return concat( MAC_VERSION, checksum, intToBytes( seqNum ) );
	}
	
	/**
	 * Derives the sealing key from the session key.
	 */
	public static byte[] getKeyForSealing( boolean client, byte[] randomSessionKey )
	{
		String magicString = client ? clientSealingMagicString : serverSealingMagicString;
		// MD5 over the session key followed by the magic string's bytes in the platform charset,
		// producing a 16-byte key.
		return calculateMD5( concat( randomSessionKey, magicString.getBytes() ) );
	}
	
	/**
	 * Derives the signing key from the session key.
	 */
	public static byte[] getKeyForSigning( boolean client, byte[] randomSessionKey )
	{
		String magicString = client ? clientSigningMagicString : serverSigningMagicString;
		return calculateMD5( concat( randomSessionKey, magicString.getBytes() ) );
	}

	/**
	 * Takes in various byte[] buffers and returns them appended together. 
	 */
	private static byte[] concat( byte[] ... buffers )
	{
		// Two passes are made: the first sums the lengths so the output is allocated once, and the
		// second copies in argument order; no arguments give an empty array.
		int len = 0;
		for( byte[] buffer : buffers ){
			len += buffer.length;
		}
		byte[] output = new byte[ len ];
		int pos = 0;
		for( byte[] buffer : buffers ){
			System.arraycopy( buffer, 0, output, pos, buffer.length );
			pos += buffer.length;
		}
		return output;
	}
	
	public static byte[] intToBytes(final int v)
	{
		// little-endian
		byte[] out = new byte[4];
		// The low byte goes first, so v = 258 gives {2, 1, 0, 0}; the unsigned shift keeps
		// negative values intact byte by byte.
		out[0] = (byte)(v);
	    out[1] = (byte)(v >>> 8);
	    out[2] = (byte)(v >>> 16);
	    out[3] = (byte)(v >>> 24);

	    return out;
	}
}
