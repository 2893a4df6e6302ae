/*
 * Describes a data layer failure: a numeric code, a message, an optional detail, an optional map
 * of extra string entries, and the underlying exception with its stack trace text. Every
 * convenience constructor chains into the five-argument one, which derives the stack trace from
 * the native error. The static createError factories build OTHER or size-limit errors from
 * exceptions, CPError values, size limits or unknown providers. toJson and the map constructor
 * carry the code, message, detail and additional info across JSON. The native error and stack
 * trace are not written, so they are null after a round trip.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

public class ReportPlusError
{
    // Keys for entries in the additional info map
    public static String ADDITIONAL_INFO_NOT_FOUND = "not-found";

    public static String ADDITIONAL_INFO_DS_ID = "ds-id";

    public static String ADDITIONAL_INFO_CLOUD_PROVIDER_ID = "cloud-prov-id";

    public static String ADDITIONAL_INFO_CLOUD_PROVIDER_MISSING_SCOPES = "cloud-prov-scopes";

    public static String ADDITIONAL_INFO_NOT_MATCH_ACCOUNTS = "different-accounts";

    public static String ADDITIONAL_INFO_CLOUD_FILE_OWNER = "cloud-file-owner";

    public static String ADDITIONAL_INFO_CLOUD_FILE_NAME = "cloud-file-name";

    public static String ADDITIONAL_INFO_TUPLE_IDENTITY_FIELD_NAME = "tuple-id-field-name";

    private static final String ATTR_ERRORMESSAGE = "errorMessage";

    private static final String ATTR_ERRORCODE = "errorCode";

    private static final String ATTR_ERRORDETAIL = "errorDetail";

    private static final String ATTR_ADDITIONAL_INFO = "additionalInfo";

    private ReportPlusErrorCode setErrorCode(ReportPlusErrorCode value)
    {
        _errorCode = value;
        return value;
    }

    /**
     * Every constructor overwrites this initial value.
     */
    private ReportPlusErrorCode _errorCode = ReportPlusErrorCode.__DEFAULT;

    public ReportPlusErrorCode getErrorCode()
    {
        return _errorCode;
    }

    private String setErrorMessage(String value)
    {
        _errorMessage = value;
        return value;
    }

    private String _errorMessage;

    public String getErrorMessage()
    {
        return _errorMessage;
    }

    private String setErrorDetail(String value)
    {
        _errorDetail = value;
        return value;
    }

    private String _errorDetail;

    public String getErrorDetail()
    {
        return _errorDetail;
    }

    private Exception setNativeError(Exception value)
    {
        _nativeError = value;
        return value;
    }

    private Exception _nativeError;

    public Exception getNativeError()
    {
        return _nativeError;
    }

    private String setStackTrace(String value)
    {
        _stackTrace = value;
        return value;
    }

    private String _stackTrace;

    public String getStackTrace()
    {
        return _stackTrace;
    }

    private HashMap setAdditionalInfo(HashMap value)
    {
        _additionalInfo = value;
        return value;
    }

    private HashMap _additionalInfo;

    public HashMap getAdditionalInfo()
    {
        return _additionalInfo;
    }

    /**
     * additionalInfo is kept as the passed reference, so later addAdditionalInfo calls write into
     * the caller's map.
     */
    public ReportPlusError(ReportPlusErrorCode errorCode, String errorMessage, String errorDetail, HashMap additionalInfo, Exception nativeError)
    {
        setErrorCode(errorCode);
        setErrorMessage(errorMessage);
        setErrorDetail(errorDetail);
        setNativeError(nativeError);
        setAdditionalInfo(additionalInfo);
        // The stack trace text is captured from nativeError once, when the error is built.
        setStackTrace(NativeDataLayerUtility.getStackTrace(nativeError));
    }

    public ReportPlusError(ReportPlusErrorCode errorCode, String errorMessage, String errorDetail, Exception nativeError)
    {
        this(errorCode, errorMessage, errorDetail, null, nativeError);
    }

    public ReportPlusError(ReportPlusErrorCode errorCode, String errorMessage, Exception nativeError)
    {
        this(errorCode, errorMessage, null, null, nativeError);
    }

    public ReportPlusError(String errorMessage, String errorDetail)
    {
        this(ReportPlusErrorCode.OTHER, errorMessage, errorDetail, null, null);
    }

    public ReportPlusError(String errorMessage)
    {
        this(ReportPlusErrorCode.OTHER, errorMessage, null, null, null);
    }

    /**
     * Rebuilds an error from the map toJson writes. The numeric code goes through
     * ReportPlusErrorCode.valueOf, so an unknown number becomes UNABLE_TO_CONNECT, and the native
     * error and stack trace stay null.
     */
    public ReportPlusError(HashMap json)
    {
        setErrorCode(ReportPlusErrorCode.valueOf(JsonUtility.loadInt(json, ATTR_ERRORCODE)));
        setErrorMessage(JsonUtility.loadString(json, ATTR_ERRORMESSAGE));
        setErrorDetail(JsonUtility.loadString(json, ATTR_ERRORDETAIL));
        setAdditionalInfo((HashMap) JsonUtility.loadObject(json, ATTR_ADDITIONAL_INFO));
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        // The code is stored as its integer value, which the map constructor turns back into an
        // enum constant.
        json.put(ATTR_ERRORCODE, this.getErrorCode().getValue());
        JsonUtility.saveObject(json, ATTR_ERRORMESSAGE, this.getErrorMessage());
        JsonUtility.saveObject(json, ATTR_ERRORDETAIL, this.getErrorDetail());
        JsonUtility.saveObject(json, ATTR_ADDITIONAL_INFO, this.getAdditionalInfo());
        return json;
    }

    public static ReportPlusError createError(Exception ex)
    {
        // Throwable.toString gives the class name followed by the message, and that becomes the
        // error message.
        String message = ex.toString();
        return new ReportPlusError(ReportPlusErrorCode.OTHER, message, ex);
    }

    public static ReportPlusError createError(Exception ex, String message)
    {
        return new ReportPlusError(ReportPlusErrorCode.OTHER, message, ex);
    }

    public static ReportPlusError createError(CPError cpError)
    {
        ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.OTHER, cpError.getErrorMessage(), cpError.getErrorDetail(), cpError.getNativeError());
        return rpError;
    }

    public static ReportPlusError createDownloadSizeLimitReachedError()
    {
        ReportPlusErrorCode errorCode = ReportPlusErrorCode.DATA_SIZE_LIMIT_REACHED_FILE_SIZE;
        String message = "The data you are trying to download is too large. Please contact us if you would like to increase these limits.";
        return new ReportPlusError(errorCode, message, null);
    }

    /**
     * Builds the message from the data source description, or from its id when the description is
     * null or empty. A name longer than 25 characters is cut to 25 plus "...", so a 30-character
     * name shows as 28 characters, while a name of exactly 25 characters is left whole.
     */
    public static ReportPlusError createProviderNotFoundError(BaseDataSource ds, boolean isSdk)
    {
        String dsName = ds.getDescription();

        if (CPStringUtility.isNullOrEmpty(dsName))
        {
            dsName = ds.getId();
        }

        if (dsName.length() > 25)
        {
            dsName = CPStringUtility.substring(dsName, 0, 25) + "...";
        }

        String error = "The data source '" + dsName + "' is of an unknown type ('" + ds.getProvider() + "'). Please make sure the appropriate data source package has been imported and registered.";

        return new ReportPlusError(ReportPlusErrorCode.OTHER, error, null);
    }

    /**
     * Null values are ignored and the map is created on first use. A non-null pair therefore
     * always lands in the map and replaces any earlier value under the same name.
     */
    public void addAdditionalInfo(String name, String value)
    {
        if (value != null)
        {
            if (getAdditionalInfo() == null)
            {
                setAdditionalInfo(new HashMap());
            }
            getAdditionalInfo().put(name, value);
        }
    }

    public boolean containsAdditionalInfo(String name)
    {
        if (getAdditionalInfo() == null)
        {
            return false;
        }
        return getAdditionalInfo().containsKey((Object) name);
    }

    /**
     * Returns null both when there is no map and when the name is absent; a stored value is cast
     * to String.
     */
    public String getAdditionalInfo(String name)
    {
        if (containsAdditionalInfo(name))
        {
            return (String) getAdditionalInfo().get((Object) name);
        }

        return null;
    }

    /**
     * Builds "Code <code>: <message>", using "<no message>" when the message is null, and adds the
     * detail line when there is one. It then appends the native error text, or the stored stack
     * trace only when there is no native error.
     */
    @Override
    public String toString()
    {
        ReportPlusErrorCode code = this.getErrorCode();
        String exceptionMessage = "Code " + (code) + ": " + (this.getErrorMessage() != null ? this.getErrorMessage() : "<no message>");

        if (this.getErrorDetail() != null)
        {
            exceptionMessage += "\n Detail: " + this.getErrorDetail();
        }

        if (this.getNativeError() != null)
        {
            exceptionMessage += "\n" + NativeStringUtility.nativeErrorToString(this.getNativeError());
        }
        else if(this.getStackTrace() != null)
        {
            exceptionMessage += "\n" + this.getStackTrace();
        }

        return exceptionMessage;
    }
}
