/*
 * Makes generic errors whose message is a JSON body show the API's own text. An OTHER error with
 * {"error":{"message": ...}} becomes a new OTHER error carrying just that message. Any other error
 * is returned unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;

public class GoogleSearchApiHelper
{
	public ReportPlusError processError(ReportPlusError e)
	{
		if (e.getErrorCode() == ReportPlusErrorCode.OTHER)
		{
			CPJSONObject json = createJsonFromErrorMessage(e.getErrorMessage());
			if (json != null)
			{
				CPJSONObject errorJson = json.resolveJSONForKey("error");
				if (errorJson != null)
				{
					String message = errorJson.resolveStringForKey("message");
					if (message != null)
					{
						e = new ReportPlusError(ReportPlusErrorCode.OTHER, message, null);
					}
				}
			}
		}
		
		return e;
	}
	private CPJSONObject createJsonFromErrorMessage(String errorMessage)
	{
		// Only messages that begin with "{" are parsed, so plain-text messages skip the parse.
		if (errorMessage != null && NativeStringUtility.startsWith(errorMessage, "{"))
		{
			return CPJSONObject.createFromString(errorMessage);
		}
		else
		{
			return null;
		}
	}
}
