/*
 * Builds XMLA SOAP Discover and Execute messages for an SSAS data source and sends them through a
 * transport that subclasses provide. Both public entry points, getSchemaDataset and executeQuery,
 * save their callbacks in a small state object, build the message, and pass it to executeRequest.
 * executeRequest picks the TCP or HTTP abstract method from the data source's "Mode" property. The
 * success callback casts the response to a String and passes it to a subclass parser, either
 * parseDiscoverResult or loadDataTable. The caller's handler runs only when that parser returns a
 * non-null result.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SsasNativeClientBase {
    /**
     * Returns true when the "Mode" property is missing or equals "Native"; any other value sends
     * requests over HTTP.
     */
    protected static boolean isTcpDataSource(BaseDataSource ds) {
        Object mode = ds.getProperties().getObjectValue("Mode");

        return mode == null || mode.equals("Native");
    }
	
        //#region GetSchemaDataset
	class GetSchemaDatasetState{
		public DataLayerListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	/**
	 * Runs an XMLA Discover for the given schema. The catalog is read from the "CATALOG_NAME"
	 * restriction, and the Properties section carries it only when it is non-empty.
	 */
	public TaskHandle getSchemaDataset(
		final IDataLayerContext context,
		final IDataLayerRequestContext requestContext,
		final BaseDataSource dataSource,
		final AuthenticationInfo authenticationInfo,
		String schemaName,
		HashMap restrictions,
		DataLayerListSuccessBlock handler,
		DataLayerErrorBlock errorHandler)
	{
		final GetSchemaDatasetState state = new GetSchemaDatasetState();
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		String catalog = getCatalog(restrictions);
		String discover = createDiscoverMessage(schemaName, catalog, restrictions, dataSource);
		
		return this.executeRequest(
			context, 
			requestContext,
			dataSource,
			authenticationInfo,
			"Discover",
			discover,
			new DataLayerObjectSuccessBlock(){

			// The transport gives the raw response as a String, so the cast depends on subclasses
			// always passing a String.
			@Override
			public void invoke(Object value) {
				String result = (String)value;
				// The parser gets the error handler, and a null result means the caller's success
				// handler is not called.
				ArrayList resultList = parseDiscoverResult(result, state.errorHandler);
				
				if(resultList != null){
					state.handler.invoke(resultList);
				}
			}
		},
			state.errorHandler);
	}
	//#endregion
	
	private TaskHandle executeRequest(
		IDataLayerContext context,
		IDataLayerRequestContext requestContext,
		BaseDataSource dataSource,
		AuthenticationInfo authenticationInfo,
		String soapAction,
		String message,
		DataLayerObjectSuccessBlock handler,
		DataLayerErrorBlock errorHandler)
	{
		//is tcp is handled by subclass
		if(isTcpDataSource(dataSource))
		{
			return this.executeTcpRequest(context, requestContext, dataSource, authenticationInfo, message, handler, errorHandler);
		}
		else{
			return this.executeHttpRequest(context, dataSource, authenticationInfo, soapAction, message, handler, errorHandler);
		}
	}
	
        //#region ExecuteQuery
                class ExecuteQueryState
                {	
                    public	XmlaMetadata	metadata;
                    public	XmlaDataSpec	dataSpec;
                    public	boolean	reserveRowForExternalGrandTotals;
                    public	DataLayerDataTableSuccessBlock	handler;
                    public	DataLayerErrorBlock	errorHandler;
                }
                /**
                 * Runs an MDX statement as an XMLA Execute. The catalog is looked up on the item
                 * first, then on the data source.
                 */
                public	TaskHandle	executeQuery(
                        final IDataLayerContext	context,
                        final IDataLayerRequestContext requestContext,
                        BaseDataSource dataSource,
                        BaseDataSourceItem dsItem,
                        AuthenticationInfo	authenticationInfo,
                        final XmlaMetadata	metadata,
                        final XmlaDataSpec	dataSpec,
                        String	mdx,
                        final boolean	reserveRowForExternalGrandTotals,
                        DataLayerDataTableSuccessBlock	handler,
                        DataLayerErrorBlock	errorHandler)
                {
                    final ExecuteQueryState state = new ExecuteQueryState();
                    state.metadata = metadata;
                    state.dataSpec = dataSpec;
                    state.reserveRowForExternalGrandTotals = reserveRowForExternalGrandTotals;
                    state.handler = handler;
                    state.errorHandler = errorHandler;

                    String catalogPropertyName = "Catalog";

                    String catalog = (String)dsItem.getProperties().getObjectValue(catalogPropertyName);

                    if (catalog == null)
                    {
                        catalog = (String)dataSource.getProperties().getObjectValue(catalogPropertyName);
                        // When neither the item nor the data source has a catalog, the error
                        // handler is called synchronously. A fresh TaskHandle is returned and
                        // nothing is sent.
                        if (catalog == null)
                        {
                            state.errorHandler.invoke(new ReportPlusError("Catalog is required"));
                            return new TaskHandle();
                        }
                    }

                    String executeMessage = createExecuteMessage(catalog, mdx, dataSource);

                    return this.executeRequest(
                            context,
                            requestContext,
                            dataSource,
                            authenticationInfo,
                            "Execute",
                            executeMessage,
                            new DataLayerObjectSuccessBlock(){

                            @Override
                            public void invoke(Object value) {
                                String result = (String)value;

                                // The subclass turns the response into a table. It is given the
                                // spec, the metadata and the grand-totals row flag, and a null
                                // table skips the success handler.
                                IDataTable table = loadDataTable(result, state.dataSpec, state.metadata, state.reserveRowForExternalGrandTotals, state.errorHandler);
                                if (table != null) {
                                    state.handler.invoke(table);
                                }
                            }
                        },
                            state.errorHandler);
                }
                //#endregion
	
	//#region Message createDiscoverMessage
	private static String createDiscoverMessage(String schemaName, String catalog, HashMap restrictions, BaseDataSource dataSource){
		String restrictionsXml = getRestrictionsXml(restrictions);
		String propertiesXml = getPropertiesXml(catalog, dataSource);
		
		//TODO escape requestType/schemaName.
		return	"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
                    "<soap:Body>\n" +
                    "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">\n" +
                    "<RequestType>" + schemaName + "</RequestType>\n" +
                     restrictionsXml +	propertiesXml +

                	"</Discover>\n" + 
                    "</soap:Body>\n" +
                    "</soap:Envelope>\n";
	}
	
	/**
	 * Builds an Execute envelope with the escaped MDX placed in Command/Statement. It is followed
	 * by the same Properties block that Discover uses.
	 */
	private static String	createExecuteMessage(
			String catalog,
			String mdxQuery,
			BaseDataSource dataSource)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + 
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
    			"<soap:Body>\n" + 
                "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\">\n" + 
                "<Command><Statement>" + xmlEscape(mdxQuery) + "</Statement></Command>" +
    			getPropertiesXml(catalog, dataSource) +
				"</Execute>\n" + 
    			"</soap:Body>\n" + 
                "</soap:Envelope>";
	}
	//#endregion
	
	private static String	getRestrictionsXml(HashMap restrictions)
	{
		// A null map gives an empty Restrictions element. An empty map still gives an empty
		// RestrictionList.
		if (restrictions == null)
		{
			return "<Restrictions/>";
		}
		
		StringBuilder b = new StringBuilder();
		b.append("<Restrictions>\n");
		b.append("<RestrictionList>\n");

		// Each key becomes an element name and its value the escaped text. For example,
		// {"CUBE_NAME": "Sales"} gives <CUBE_NAME>Sales</CUBE_NAME>, and entries whose value is
		// null are skipped.
		ArrayList	restrictionNames = NativeDictionaryUtility.getKeys(restrictions);
		for (int i =0; i < restrictionNames.size(); i++)
		{
			String	restrictionName = (String)restrictionNames.get(i);
			Object value = restrictions.get(restrictionName);
			if (value != null)
			{
				//generate restrictionName/value.tostring
				b.append("<");
				b.append(restrictionName);
				b.append(">");
					//TODO value types other than string
				b.append(xmlEscape(value.toString()));
				b.append("</");
				b.append(restrictionName);
				b.append(">\n");
			}
		}

		b.append("</RestrictionList>\n");
		b.append("</Restrictions>\n");

		return b.toString();
	}
	
	/**
	 * Always asks for Content "Data". Catalog and EffectiveUserName are added only when they are
	 * non-empty.
	 */
	private static String	getPropertiesXml(String catalog, BaseDataSource dataSource)
	{
		StringBuilder b = new StringBuilder();
		b.append("<Properties>\n");

		b.append("   <PropertyList>\n");
		b.append("       <Content>Data</Content>\n");

		if (!CPStringUtility.isNullOrEmpty(catalog))
		{
			b.append("       <Catalog>");
			b.append(xmlEscape(catalog));
			b.append("</Catalog>\n");
		}

		// The user name is read from the data source property whose key is
		// SsasProviderModel.effectiveUserName.
		String effectiveUserName = (String)dataSource.getProperties().getObjectValue(SsasProviderModel.effectiveUserName);
		if (!CPStringUtility.isNullOrEmpty(effectiveUserName))
		{
			b.append("       <EffectiveUserName>");
			b.append(xmlEscape(effectiveUserName));
			b.append("</EffectiveUserName>\n");
		}

		b.append("   </PropertyList>\n");

		b.append("</Properties>\n");

		return b.toString();
	}
	
	/**
	 * Escapes only "&", "<" and ">".
	 */
	private static String	xmlEscape(String s)
	{
            // "&" must be replaced first, or the "&" in "&lt;" would become "&amp;lt;". Example:
            // "a<b&c" becomes "a&lt;b&amp;c".
            String updatedString = NativeStringUtility.replace(s, "&", "&amp;");
            updatedString = NativeStringUtility.replace(updatedString, "<", "&lt;");
            updatedString = NativeStringUtility.replace(updatedString, ">", "&gt;");

            return updatedString;
	}
	
	/**
	 * A null map or a missing "CATALOG_NAME" entry gives null, so the Discover properties leave
	 * out Catalog.
	 */
	private static String getCatalog(HashMap restrictions)
	{
		if (restrictions == null)
		{
			return null;
		}

		Object catalogValue = restrictions.get("CATALOG_NAME");

		if (catalogValue == null)
		{
			return null;
		}

		return catalogValue.toString();
	}
	
	/**
	 * Returns false for null and true only for the two fixed error codes below.
	 */
	public static boolean isPermissionsError(String errorCode)
	{
		//Native xmla errors
		return 
		errorCode != null 
		&& (errorCode.equals("3239575553")
		|| errorCode.equals("XMLAnalysisError.0xc1180001"));
	}
	
	//#region AbstractMembers
	//tcp requests
	protected abstract TaskHandle executeTcpRequest(
		IDataLayerContext context,
		IDataLayerRequestContext requestContext,
		BaseDataSource dataSource,
		AuthenticationInfo authenticationInfo,
		String message,
		DataLayerObjectSuccessBlock handler,
		DataLayerErrorBlock errorHandler);
	
	//http requests
	protected abstract TaskHandle executeHttpRequest(
		IDataLayerContext context,
		BaseDataSource dataSource,
		AuthenticationInfo authenticationInfo,
		String soapAction,
		String message,
		DataLayerObjectSuccessBlock handler,
		DataLayerErrorBlock errorHandler);
	
	/**
	 * Returns the parsed rows, or null after reporting through errorHandler.
	 */
	protected abstract ArrayList parseDiscoverResult(String result, DataLayerErrorBlock errorHandler);
	
	/**
	 * Returns the loaded table, or null, in which case executeQuery does not call the caller's
	 * handler.
	 */
	protected abstract IDataTable loadDataTable(String result, XmlaDataSpec dataSpec, XmlaMetadata metadata, boolean reserveRowForExternalGrandTotals, DataLayerErrorBlock errorHandler);
	
	//#endregion AbstractMembers
}
