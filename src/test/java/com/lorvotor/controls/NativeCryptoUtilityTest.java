/*
 * Checks that NativeCryptoUtility's RSASSA-PSS SHA-512 verifier accepts a signature the JDK made
 * for these exact bytes and key. It must reject that signature when one byte of the data changes
 * or when the modulus comes from another key, and must return false rather than throw on malformed
 * signatures. Keys are passed as unsigned big-endian modulus and exponent bytes.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class NativeCryptoUtilityTest {
	private static byte[] unsigned(java.math.BigInteger value) {
		byte[] bytes = value.toByteArray();
		// toByteArray is two's complement, so a value whose top bit is set gets an extra leading
		// zero byte. A 2048-bit modulus comes out as 257 bytes, and dropping that byte leaves 256.
		return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	@Test
	public void verifiesOnlyASignatureOfTheseBytesByThisKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		byte[] data = "header.payload".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("RSASSA-PSS");
		// SHA-512 with MGF1 over SHA-512, a 64-byte salt and trailer field 1 are the parameters
		// the signature must carry for this verifier to accept it.
		signer.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
		signer.initSign(pair.getPrivate());
		signer.update(data);
		byte[] signature = signer.sign();
		RSAPublicKey key = (RSAPublicKey)pair.getPublic();
		byte[] modulus = unsigned(key.getModulus());
		byte[] exponent = unsigned(key.getPublicExponent());

		assertTrue(NativeCryptoUtility.verifySignature_RSASSA_PSS_SHA512_2048(data, signature, modulus, exponent));
		// Only the case of the last letter differs, so a single changed byte must fail.
		byte[] otherData = "header.payloaD".getBytes(StandardCharsets.UTF_8);
		assertFalse(NativeCryptoUtility.verifySignature_RSASSA_PSS_SHA512_2048(otherData, signature, modulus, exponent));
		KeyPair otherPair = generator.generateKeyPair();
		byte[] otherModulus = unsigned(((RSAPublicKey)otherPair.getPublic()).getModulus());
		assertFalse(NativeCryptoUtility.verifySignature_RSASSA_PSS_SHA512_2048(data, signature, otherModulus, exponent));
	}

	@Test
	public void refusesMalformedSignatureWithoutThrowing() {
		byte[] modulus = CPStringUtility.base64UrlDecode("sYxl8kG1hjmgxS5PSj-TGzIw2gRUHKM_zaeurUgUmoVbyxkrR-TpE4TQ1mc4oIzL9G0WxYdbZPQvzhL92p0PUbt9hRPi9nnHVQKrlE2k4Z1SMtuz1POg7uyGeBWAvGRRIYkKWDLHuIvDhaB16lQvfbIU-u1FQ62VDv56Wuy5_NT67r-SDiBVP6mwLosVyJE_yG1ICJXK8otyAXYF6UHDg2wV8-81jOkySlYUJuxTVwW_zIh4n6rZK4v1N9Aluq6QdOzLgFVIjbzXYU_dF0vbqb6baGnV7VPMRVVS5tU7gbboZWpm6ktCLKyPGeptyYmyCelxu7-9Jb2152N7NFzC-Q");
		byte[] exponent = CPStringUtility.base64UrlDecode("AQAB");
		byte[] data = "a.b".getBytes(StandardCharsets.UTF_8);
		assertFalse(NativeCryptoUtility.verifySignature_RSASSA_PSS_SHA512_2048(data, new byte[] { 1, 2, 3 }, modulus, exponent));
		// The three-byte array is too short, and 256 zero bytes have the length of a 2048-bit
		// signature but are no valid signature; both must give false.
		assertFalse(NativeCryptoUtility.verifySignature_RSASSA_PSS_SHA512_2048(data, new byte[256], modulus, exponent));
	}
}
