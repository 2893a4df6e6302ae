package com.lorvotor.stubs;

import java.io.IOException;
import java.util.HashMap;

/**
 * What the stand-ins of Google's APIs share: every call must carry a Bearer token, a body must be
 * JSON, and errors have Google's shape ({"error": {"code", "message", "status"}}).
 */
public abstract class GoogleApiStandIn extends StandIn
{
	protected GoogleApiStandIn(String service)
	{
		super(service);
	}

	public void handle(Call call) throws Exception
	{
		String authorization = call.header("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer "))
			error(call, 401, "UNAUTHENTICATED", "Request is missing required authentication credential.");
		else if (call.method.equals("POST") && !String.valueOf(call.header("Content-Type")).startsWith("application/json"))
			error(call, 400, "INVALID_ARGUMENT", "Invalid JSON payload received.");
		else
			serve(call);
	}

	protected abstract void serve(Call call) throws Exception;

	protected static void error(Call call, int code, String status, String message) throws IOException
	{
		HashMap error = new HashMap();
		error.put("code", code);
		error.put("message", message);
		error.put("status", status);
		HashMap answer = new HashMap();
		answer.put("error", error);
		call.answerJson(code, answer);
	}
}
