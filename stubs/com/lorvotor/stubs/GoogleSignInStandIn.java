package com.lorvotor.stubs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * A stand-in for Google's sign-in token endpoint (oauth2.googleapis.com/token), written from the
 * requests this project sends: a token refresh (grant_type refresh_token) with any refresh token
 * gets a new access token; a refresh without one gets Google's invalid_request fault.
 */
public class GoogleSignInStandIn extends StandIn
{
	public GoogleSignInStandIn()
	{
		super("google-signin");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		HashMap<String, String> form = Call.form(call.body());
		LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
		if (!call.method.equals("POST") || !call.path.equals("/token"))
		{
			call.answer(404, "Not found");
			return;
		}
		if (!"refresh_token".equals(form.get("grant_type")) || form.get("refresh_token") == null || form.get("refresh_token").isEmpty())
		{
			answer.put("error", "invalid_request");
			answer.put("error_description", "Missing required parameter: refresh_token");
			call.answerJson(400, answer);
			return;
		}
		answer.put("access_token", "ya29." + UUID.randomUUID());
		answer.put("expires_in", 3599);
		answer.put("token_type", "Bearer");
		call.answerJson(200, answer);
	}
}
