package com.lorvotor.controls;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;

public class NativeCryptoUtility {
	public static byte[] sha256HashBytes(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Verifies an RSASSA-PSS signature (SHA-512, MGF1 with SHA-512, 64-byte salt) of data with the
	 * 2048-bit public key given by its big-endian modulus and exponent. Any signature that cannot
	 * be verified, malformed ones included, gives false.
	 */
	public static boolean verifySignature_RSASSA_PSS_SHA512_2048(byte[] data, byte[] signature, byte[] modulus, byte[] exponent) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
			Signature verifier = Signature.getInstance("RSASSA-PSS");
			verifier.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, PSSParameterSpec.TRAILER_FIELD_BC));
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}
}
