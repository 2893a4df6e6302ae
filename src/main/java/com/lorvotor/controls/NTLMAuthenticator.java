package com.lorvotor.controls;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;
import okhttp3.Authenticator;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers an NTLM challenge for okhttp: the first 401 gets the negotiate message (type 1), the
 * server's challenge (type 2) gets the authenticate message (type 3). Gives up when the server
 * refuses the type 3 message or offers no NTLM.
 */
public class NTLMAuthenticator implements Authenticator {
	private static final int FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_OEM
		| NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE | NtlmFlags.NTLMSSP_REQUEST_TARGET | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
		| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2;

	private final String _user;
	private final String _password;
	private final String _domain;

	public NTLMAuthenticator(String user, String password, String domain) {
		_user = user;
		_password = password;
		_domain = domain;
	}

	@Override
	public okhttp3.Request authenticate(Route route, Response response) throws IOException {
		String challenge = null;
		for (String header : response.headers("WWW-Authenticate")) {
			if (header.startsWith("NTLM")) {
				challenge = header.substring(4).trim();
				break;
			}
		}
		if (challenge == null)
			return null;
		String sent = response.request().header("Authorization");
		String message;
		if (challenge.length() == 0) {
			// A refused type 3 message is answered with a bare "NTLM" again: stop there.
			if (sent != null && sent.startsWith("NTLM "))
				return null;
			message = Base64.encode(new Type1Message(FLAGS, _domain, null).toByteArray());
		} else {
			Type2Message type2 = new Type2Message(Base64.decode(challenge));
			message = Base64.encode(new Type3Message(type2, _password, _domain, _user, null, type2.getFlags()).toByteArray());
		}
		return response.request().newBuilder().header("Authorization", "NTLM " + message).build();
	}
}
