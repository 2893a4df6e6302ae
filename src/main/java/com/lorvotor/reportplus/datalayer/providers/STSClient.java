/*
 * Calls the AWS Security Token Service GetCallerIdentity action through an AmazonClient and turns
 * its XML reply into a map of user id and account id. getCallerIdentity returns the built Request,
 * and the success callback receives that map; accountId reads the account back out of it.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.AmazonClient;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;

import java.util.HashMap;

public class STSClient {
    /**
     * Map keys for the parsed reply; the XML element Account is stored under "AccountId".
     */
    private static String  USER_ID = "UserId";
    private static String  ACCOUNT_ID = "AccountId";

	private AmazonClient amazonClient;

	public STSClient(AmazonClient amazonClient) {
        this.amazonClient = amazonClient;
    }

	class GetCallerIdentityClosure {
		public ObjectBlock success;
	}

    public Request getCallerIdentity(ObjectBlock success, CloudErrorBlock errorHandler) {
		final GetCallerIdentityClosure closure = new GetCallerIdentityClosure();
		closure.success = success;

		// A form-encoded POST to the root of the STS endpoint, with the action and API version in
		// the body.
		return amazonClient.createRequestBuilder("sts")
                .setURL(amazonClient.getEndpointUrl("sts") + "/")
                .setHttpMethod(SessionHTTPMethod.POST)
                .setResponseType(SessionResponseType.XML)
                .setContentType("application/x-www-form-urlencoded")
                .setBody("Action=GetCallerIdentity&Version=2011-06-15")
                .setSuccessHandler(new ObjectBlock() {
                    public void invoke(Object xmlResponse) {
                        // The success callback gets the parsed map, not the raw XML.
                        closure.success.invoke(STSClient.callerIdentityResponse(xmlResponse));
                    }

                })
                .setErrorHandler(errorHandler)
                .build();
    }

    /**
     * Reads the text of the UserId and Account children of the first GetCallerIdentityResult
     * element.
     */
    private static HashMap callerIdentityResponse(Object xmlResponse) {
		HashMap dict = new HashMap();
		NativeXmlElementProxy result = ((NativeXmlProxy) xmlResponse).findFirstElementByName("GetCallerIdentityResult");
		dict.put(USER_ID, result.findFirstChildByName("UserId").getElementText());
		dict.put(ACCOUNT_ID, result.findFirstChildByName("Account").getElementText());

		return dict;
    }

	/**
	 * Expects a map built by callerIdentityResponse.
	 */
	public static String accountId(HashMap o) {
        return (String)o.get(ACCOUNT_ID);
    }

}
