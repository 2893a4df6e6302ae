/*
 * Turns a PEM-encoded private key held in a string into a java.security.PrivateKey, using the
 * Bouncy Castle classes bundled in the Snowflake JDBC driver. The public method wraps the text in
 * a reader for the private parser. The parser reads one PEM object, decrypts it with the
 * passphrase if it is an encrypted PKCS#8 block, and converts the key info.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import java.io.Reader;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;

import net.snowflake.client.jdbc.internal.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.PEMParser;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.InputDecryptorProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class PrivateKeyUtility {
	public static PrivateKey getPrivateKeyFromString(String pkPEMString, String pkPassphrase) throws Exception {
		try (Reader pkPemReader = new StringReader(pkPEMString)) {
			return getPrivateKey(pkPemReader, pkPassphrase);
		}
	}

	private static PrivateKey getPrivateKey(Reader pkPemReader, String pkPassphrase)
			throws Exception {
		PrivateKeyInfo privateKeyInfo = null;
		// Runs on every call; when a provider with that name is already installed,
		// Security.addProvider leaves the list unchanged and returns -1.
		Security.addProvider(new BouncyCastleProvider());

		try (PEMParser pemParser = new PEMParser(pkPemReader)) {
			// Only the first PEM object is read, and later blocks in the string are ignored.
			Object pemObject = pemParser.readObject();

			if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
				PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
				// The passphrase is used only in this branch and must then be non-null.
				InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder()
						.build(pkPassphrase.toCharArray());
				privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
			} else if (pemObject instanceof PrivateKeyInfo) {
				privateKeyInfo = (PrivateKeyInfo) pemObject;
			}
		}

		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);

		return converter.getPrivateKey(privateKeyInfo);
	}

}
