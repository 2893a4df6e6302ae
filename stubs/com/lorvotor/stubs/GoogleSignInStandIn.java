package com.lorvotor.stubs;

import java.util.LinkedHashMap;

/**
 * A stand-in for Google sign-in, written from the requests this project sends: the token endpoint
 * (oauth2.googleapis.com/token: any refresh token gets a new access token, ya29.REFRESH-TOKEN;
 * none gets the invalid_request fault)
 * and the account of an access token (www.googleapis.com/oauth2/v2/userinfo), from
 * stubs/data/google-sign-in/users.csv.
 */
public class GoogleSignInStandIn extends GoogleApiStandIn
{
	public GoogleSignInStandIn()
	{
		super("google-sign-in");
	}

	public void handle(Call call) throws Exception
	{
		if (!call.path.equals("/token"))
			super.handle(call);
		else
		{
			String refreshToken = Call.form(call.body()).get("refresh_token");
			LinkedHashMap answer = new LinkedHashMap();
			if (refreshToken == null || refreshToken.isEmpty())
			{
				answer.put("error", "invalid_request");
				answer.put("error_description", "Missing required parameter: refresh_token");
			}
			else
			{
				answer.put("access_token", "ya29." + refreshToken);
				answer.put("expires_in", 3599);
				answer.put("token_type", "Bearer");
			}
			call.answerJson(answer.containsKey("error") ? 400 : 200, answer);
		}
	}

	protected void serve(Call call) throws Exception
	{
		String token = call.header("Authorization").substring("Bearer ".length());
		if (!call.path.equals("/oauth2/v2/userinfo"))
		{
			error(call, 404, "NOT_FOUND", "Not Found");
			return;
		}
		for (LinkedHashMap<String, String> user : rows("users.csv"))
			if (token.equals(user.remove("access_token")) || token.equals("ya29." + user.get("refresh_token")))
			{
				user.remove("refresh_token");
				call.answerJson(200, user);
				return;
			}
		error(call, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
	}
}
