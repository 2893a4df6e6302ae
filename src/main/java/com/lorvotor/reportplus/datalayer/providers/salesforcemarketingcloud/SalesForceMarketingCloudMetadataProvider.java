/*
 * Supplies the Marketing Cloud parts that its base metadata provider asks for: the provider id,
 * the account list and a fixed set of object types. getAccounts first runs authentication, then
 * uses the token to retrieve Account objects. It turns each Results element into an account item
 * and passes the list to the caller's handler. The retrieval task is attached to the handle that
 * getAccounts returns at once, and a small state object carries the context, data source and
 * callbacks into the nested callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public class SalesForceMarketingCloudMetadataProvider extends SalesForceMarketingCloudBaseMetadataProvider {

  public static final String ProviderId = "SALESFORCE_MARKETING_CLOUD";

  @Override
  protected String getProviderId() {
    return ProviderId;
  }

  /**
   * Holds what the asynchronous callbacks still need after getAccounts has returned.
   */
  class GetAccountsState {

    public TaskHandle mainTask;
    public IDataLayerRequestContext requestContext;
    public BaseDataSource ds;
    public DataLayerListSuccessBlock handler;
    public DataLayerErrorBlock errorHandler;
  }

  @Override
  protected TaskHandle getAccounts(final IDataLayerContext context, final IDataLayerRequestContext requestContext,
      BaseDataSource ds,
      MetadataItem metadataItem,
      final DataLayerListSuccessBlock handler,
      final DataLayerErrorBlock errorHandler) {
    final GetAccountsState state = new GetAccountsState();
    state.requestContext = requestContext;
    state.ds = ds;
    state.handler = handler;
    state.errorHandler = errorHandler;
    // The handle is created up front so it can be returned before authentication finishes; the
    // retrieval task is attached to it later, inside the callback.
    state.mainTask = new TaskHandle();

    SalesForceMarketingCloudProvider.runWithAuthentication(context, state.requestContext, state.ds,
        new DataLayerObjectSuccessBlock() {

      @Override
      public void invoke(Object authTokenObject) {
        AuthenticationToken authToken = (AuthenticationToken) authTokenObject;
        ArrayList properties = new ArrayList();
        properties.add("ID");
        properties.add("AccountType");
        properties.add("Name");
        SalesForceMarketingCloudClient client = new SalesForceMarketingCloudClient();

        // The retrieval's own task is added to the main handle, so whatever the caller does with
        // that handle can reach the request in flight.
        state.mainTask.addInternalTask(client.retrieveObject(state.requestContext.getApplicationContextId(), null, "Account",
            properties,
            null,
            authToken,
            new DataLayerObjectSuccessBlock() {

          @Override
          public void invoke(Object response) {
            NativeXmlProxy xml = (NativeXmlProxy) response;
            // The parsed list is passed to the handler; errors from either authentication or
            // retrieval go to the same error handler.
            ArrayList accounts = parseAccountResponse(xml, state.ds);
            state.handler.invoke(accounts);
          }
        },
            state.errorHandler));
      }
    }, state.errorHandler);

    return state.mainTask;
  }

  /**
   * Every Results element must contain ID and Name children, because their text is read without a
   * null check; the requested AccountType value is not read here.
   */
  private ArrayList parseAccountResponse(NativeXmlProxy xml, BaseDataSource ds) {
    ArrayList accounts = new ArrayList();
    ArrayList results = xml.findElementsByName("Results");
    for (int i = 0; i < results.size(); i++) {
      NativeXmlElementProxy element = (NativeXmlElementProxy) results.get(i);
      String id = element.findFirstChildByName("ID").getElementText();
      String name = element.findFirstChildByName("Name").getElementText();
      accounts.add(SalesForceMarketingCloudProviderModel.createAccountDataSourceItem(ds, id, name));
    }
    return accounts;
  }

  /**
   * Needs no request; it always returns the same two entries, Send and Triggered Send, for the
   * given data source.
   */
  @Override
  protected ArrayList getObjectTypes(BaseDataSource ds) {
    ArrayList types = new ArrayList();
    types.add(SalesForceMarketingCloudProviderModel.createObjectTypeDataSourceItem(ds, SalesForceMarketingCloudProviderModel.ENTITY_SEND, "Send"));
    types.add(SalesForceMarketingCloudProviderModel.createObjectTypeDataSourceItem(ds, SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND, "Triggered Send"));
    return types;
  }
}
