/*
 * Combines three Instagram sub-providers (insights, media and account) behind one provider and
 * rewrites load requests before they are split among them. Before loading, date sub-fields of
 * end_time and m.timestamp are folded back into the date field itself, and the selected fields are
 * grouped by owning sub-provider. The end_time filter is then dropped unless every field belongs
 * to insights. Tabular conversion uses end_time as its date field, and verifying a connection
 * obtains the Instagram token state and then runs an account-info request with it.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.controls.FacebookGetAccountInfo;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseXmlaPretenderProvider;
import com.lorvotor.reportplus.datalayer.providers.IComposableXmlaPretender;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * It implements all top level instagram provider logic, but most behavior is
 * implemented in sub-providers.
 */
public class InstagramDataProvider extends BaseXmlaPretenderProvider {
    /**
     * Kept separately so fixDateField can look up the m.timestamp label on the media sub-provider.
     */
    private InstagramMediaDataProvider mediaDataProvider;

    public InstagramDataProvider() {
      super(new InstagramMetadataProvider(), ProviderKeys.instagramProviderKey, createSubProvs(), null, false);
      ArrayList subProviders = getSubProviders(null);
      // Index 1 is the media sub-provider only because createSubProvs adds it second; reordering
      // that list breaks this cast.
      this.mediaDataProvider = (InstagramMediaDataProvider) subProviders.get(1);
    }
    
    private static ArrayList createSubProvs() {
    	ArrayList list = new ArrayList();
    	list.add(new InstagramInsightsDataProvider());
    	list.add(new InstagramMediaDataProvider());
    	list.add(new InstagramAccountDataProvider());
    	return list;
    }
    
    public TaskHandle toTabularDataSpec(IDataLayerContext dataLayerContext, WidgetDataRequest request, boolean pivotTableSourceDataRequest, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errHandler) {
      return new XmlaToTabularDataSpecConverter().getTabularDataSpecForRequest(dataLayerContext, request, "end_time", handler, errHandler);
    }

    /**
     * Replaces any selected field whose name starts with the given date field name followed by "."
     * with the date field itself, labelled as in the given sub-provider.
     */
    private static ProviderDataRequest fixDateField(String dateField, SimpleXmlaHierarchyHelper subProvider, IDataLayerContext dataLayerContext, ProviderDataRequest request, IDataLoader loader, DataLayerErrorBlock handler) {
      // The loop walks the incoming request's field list, and each match sets the edited list on a
      // new request built by providerDataRequest rather than on the caller's request.
      Iterator i = request.getSelectedFields().iterator();
      while (i.hasNext()) {
        Field field = (Field) i.next();
        // Example: with dateField "end_time", a field named "end_time.x" matches and is renamed to
        // "end_time", taking the label the sub-provider gives end_time; a field named just
        // "end_time" has no dot and is left as it is.
        if (NativeStringUtility.startsWith(field.getFieldName(), dateField + ".")) {
          // The schema handed to loader.prepare is built from the selected fields before the
          // rename, and a null result from prepare aborts with null, which
          // preProcessLoadDataRequest passes on.
          ArrayList<TableSchemaColumn> schema = EngineUtility.tableSchemaColumnList(request.getSelectedFields());
          ArrayList fields = DashboardModelUtils.cloneFieldList(request.getSelectedFields());
          Field f = DashboardModelUtils.getField(fields, field.getFieldName());
          f.setFieldName(dateField);
          f.setFieldLabel(subProvider.getField(dateField).getFieldLabel());

          request = InstagramDataProvider.providerDataRequest(request);
          request.setSelectedFields(fields);
          if (loader.prepare(schema, dataLayerContext, handler) == null) {
            return null;
          }
        }
      }
      
      return request;
    }

    
    protected ProviderDataRequest preProcessLoadDataRequest(IDataLayerContext dataLayerContext, ProviderDataRequest request, IDataLoader loader, DataLayerErrorBlock handler) {
      IComposableXmlaPretender insightsDataProvider = this.getInsightsDataProvider(request.getDataSourceItem()); 
      // The two date fixes run in order, insights end_time first and media m.timestamp second, and
      // a null from either one stops preprocessing.
      request = fixDateField("end_time", (SimpleXmlaHierarchyHelper) insightsDataProvider, dataLayerContext, request, loader, handler);
      if (request == null) {
        return null;
      }
      request = InstagramDataProvider.fixDateField("m.timestamp", this.mediaDataProvider, dataLayerContext, request, loader, handler);
      if (request == null) {
        return null;
      }
      
      // A null grouping also ends preprocessing with null.
      HashMap providerFields = this.fieldsByOwningProvider(request.getDataSourceItem(), request.getSelectedFields(), handler);
      if (providerFields == null) {
        return null;
      }
      
      // Example: fields from insights and media give two keys, so the filter is removed; media
      // fields alone lack the insights key, so it is removed; insights fields alone keep it.
      if (providerFields.size() > 1 || !providerFields.containsKey("insights")) {  
        request = InstagramDataProvider.providerDataRequest(request);
        // Unless only insights fields are involved, the end_time filter is removed from the request.

        ArrayList filterFields = DashboardModelUtils.cloneFieldList(request.getFilters());
        // The filter is taken out of the request's filter list and also cleared from the selected
        // end_time field, which carries its own filter.
        Field endTimeFilter = DashboardModelUtils.getField(filterFields, "end_time");
        filterFields.remove(endTimeFilter);
        request.setFilters(filterFields);
        
        ArrayList selectedFields = DashboardModelUtils.cloneFieldList(request.getSelectedFields());
        Field endTimeField = DashboardModelUtils.getField(selectedFields, "end_time");
        if (endTimeField != null) {
          endTimeField.setFilter(null);
        }
        request.setSelectedFields(selectedFields);
      }
      
      return request;
    }
    
    /**
     * Builds a new request that copies context, widget, data source, item, cache settings, fields
     * and filters, passing null for the two remaining constructor arguments.
     */
    private static ProviderDataRequest providerDataRequest(ProviderDataRequest request) {
      return new ProviderDataRequest(request.getRequestContext(), request.getWidgetId(), request.getDataSource(), request.getDataSourceItem() , request.getCacheSettings(), request.getSelectedFields(), 
          request.getFilters(), null, null);
    }
    

    /**
     * Holds the callbacks and the request shared by the anonymous blocks in verifyConnection; all
     * are set before the token lookup starts.
     */
    private class VerifyConnectionClosure {
    	RequestSuccessBlock accountSuccess;
    	RequestErrorBlock error;
    	
    	DataLayerErrorBlock errorHandler;
    	DataLayerSuccessBlock	handler;
    	ProviderVerifyConnectionRequest request;
    }

    public TaskHandle verifyConnection(IDataLayerContext dataLayerContext, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    	VerifyConnectionClosure closure = new VerifyConnectionClosure();
    	closure.request = request;
    	closure.handler = handler;
    	closure.errorHandler = errorHandler;
    	closure.accountSuccess = new RequestSuccessBlock() {
    		public void invoke(RequestBase request, Object info) {
    			closure.handler.invoke();
    		}
    	};
    	
    	closure.error = new RequestErrorBlock() {
    		public void invoke(RequestBase request, CloudError error) {
    			closure.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, closure.request.getDataSource().getId()));
    		}
    	};
    	
        // Once the token state is available, a FacebookGetAccountInfo request is built from it and
        // run through executeReq. Its success calls the data-layer handler, and its failure is
        // converted to a data-layer error tied to the data source id. The handle returned is the
        // one from the token lookup.
        return WebBasedProvidersUtility.getTokenState(dataLayerContext, closure.request.getContext(), closure.request.getDataSource(), CloudProviderTypeUtility.convertTypeToString(CloudProviderType.INSTAGRAM), new DataLayerObjectSuccessBlock() {
        	public void invoke(Object tokenState) {
        		FacebookGetAccountInfo req = new FacebookGetAccountInfo((TokenState) tokenState, closure.accountSuccess, closure.error);
        		InstagramDataProvider.this.executeReq(req);
        	}
        }, closure.errorHandler);
    }
    
}
