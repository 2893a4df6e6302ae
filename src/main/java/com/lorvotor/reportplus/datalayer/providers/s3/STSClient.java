/*
 * Sends a GetCallerIdentity call through the given AmazonClient's request builder and hands the
 * caller a map parsed from the XML reply. The static accountId then reads the account out of that
 * map. Errors go straight to the caller's CloudErrorBlock, and the built Request is returned to
 * the caller.
 */
package com.lorvotor.reportplus.datalayer.providers.s3;

import com.lorvotor.controls.AmazonClient;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;

import java.util.HashMap;

/**
 * Minimal AWS STS client. It only issues GetCallerIdentity, reusing the region and credentials of
 * the given AmazonClient.
 */
public class STSClient {

    /**
     * Supplies the region and the request builder for every call.
     */
    private AmazonClient amazonClient;

    public STSClient(AmazonClient amazonClient) {
        this.amazonClient = amazonClient;
    }

    class GetCallerIdentityState {
        public ObjectBlock success;
    }

    public Request getCallerIdentity(ObjectBlock success,
                          CloudErrorBlock errorHandler) {

        // Holds the caller's success block for the anonymous handler below, which converts the
        // reply before passing it on.
        final GetCallerIdentityState state = new GetCallerIdentityState();
        state.success = success;

        return this.amazonClient.createRequestBuilder("sts")
                .setURL("https://sts." + this.amazonClient.getRegion() + ".amazonaws.com/")
                .setHttpMethod(SessionHTTPMethod.POST)
                .setResponseType(SessionResponseType.XML)
                .setContentType("application/x-www-form-urlencoded")
                .setBody("Action=GetCallerIdentity&Version=2011-06-15")
                .setSuccessHandler(new ObjectBlock() {
                    public void invoke(Object o) {
                        // The success block receives the HashMap from callerIdentityResponse, not
                        // the raw XML.
                        state.success.invoke(STSClient.callerIdentityResponse(o));
                    }
                })
                .setErrorHandler(errorHandler)
                .build();
    }

    /**
     * Keys of the map that callerIdentityResponse builds and accountId reads.
     */
    private static String USER_ID = "UserId";
    private static String ACCOUNT_ID = "AccountId";

    /**
     * The response's Account element is stored under the "AccountId" key, which is the key
     * accountId reads.
     */
    private static HashMap callerIdentityResponse(Object xmlResponse) {
        HashMap dict = new HashMap();
        NativeXmlElementProxy result = ((NativeXmlProxy) xmlResponse).findFirstElementByName("GetCallerIdentityResult");
        dict.put(USER_ID, result.findFirstChildByName("UserId").getElementText());
        dict.put(ACCOUNT_ID, result.findFirstChildByName("Account").getElementText());
        return dict;
    }

    /**
     * Expects the map built from a GetCallerIdentity response.
     */
    public static String accountId(HashMap o) {
        return (String) o.get(ACCOUNT_ID);
    }

}
