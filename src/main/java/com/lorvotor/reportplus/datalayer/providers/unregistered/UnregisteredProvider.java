/*
 * Answers requests for a source type that has no working provider, so saved items of that type
 * fail with a readable error. Every data, filter, verification and schema method invokes the error
 * block with the text from getUnregisteredErrorMessage and returns an empty TaskHandle; no success
 * block is called. Subclasses change only that message. Metadata requests go to an
 * UnregisteredMetadataProvider created for the same source type.
 */
package com.lorvotor.reportplus.datalayer.providers.unregistered;

import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IXmlaDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.XmlaDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaSchemaDatasetRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;

public class UnregisteredProvider extends BaseDataProvider implements IXmlaDataProvider
{
  /**
   * Created once in the constructor with the same source type and returned by getMetadataProvider;
   * it is not reassigned afterwards.
   */
  private UnregisteredMetadataProvider metadataProvider;

  public UnregisteredProvider(String sourceType)
  {
    super(sourceType);

    this.metadataProvider = new UnregisteredMetadataProvider(sourceType);
  }

  /**
   * The default text names the key from getProviderKey; subclasses such as
   * GoogleUniversalAnalyticsUnregisteredProvider override it to give a source-specific reason
   * instead.
   */
  protected String getUnregisteredErrorMessage(){
    return "Provider type not registered: " + this.getProviderKey();
  }

  @Override
  public IMetadataProvider getMetadataProvider()
  {
    return this.metadataProvider;
  }

  @Override
  public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader data, DataLayerSuccessBlock success, DataLayerErrorBlock error)
  {
    // The error block runs before this method returns, so the caller's error handler fires inside
    // the call itself, not later; the request and loader are ignored.
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    // A fresh handle is returned only to satisfy the signature; no work was started that it could
    // track.
    return new TaskHandle();
  }

  @Override
  public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader data, DataLayerSuccessBlock success, DataLayerErrorBlock error)
  {
    // Distinct-value requests take the same failure path as loadData and yield no values.
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }

  @Override
  public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock success, DataLayerErrorBlock error)
  {
    // Connection checks fail too, so the source type can never be verified as reachable.
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }

  @Override
  public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock success, DataLayerErrorBlock error)
  {
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }

  @Override
  public TaskHandle executeFilterQuery(IDataLayerContext context, XmlaFieldDataRequest request, DataLayerDataTableSuccessBlock success, DataLayerErrorBlock error)
  {
    // The XMLA filter and query methods below fail the same way; their data table success block is
    // never called.
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }

  @Override
  public TaskHandle executeGlobalFilterQuery(IDataLayerContext context, XmlaGlobalFilterDataRequest request, DataLayerDataTableSuccessBlock success, DataLayerErrorBlock error)
  {
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }

  @Override
  public TaskHandle executeQuery(IDataLayerContext context, XmlaDataRequest request, DataLayerDataTableSuccessBlock success, DataLayerErrorBlock error)
  {
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }

  @Override
  public TaskHandle getSchemaDataset(IDataLayerContext context, XmlaSchemaDatasetRequest request, DataLayerListSuccessBlock success, DataLayerErrorBlock error)
  {
    // Schema lookups also fail, so the list success block never receives a dataset.
    error.invoke(new ReportPlusError(getUnregisteredErrorMessage()));

    return new TaskHandle();
  }
}
