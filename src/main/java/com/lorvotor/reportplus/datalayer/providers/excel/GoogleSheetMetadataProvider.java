/*
 * Excel metadata provider whose data source carries the Google Sheets data source id and provider
 * key.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class GoogleSheetMetadataProvider extends ExcelMetadataProvider {

	@Override
	protected DataSource getProviderDataSource() {
		DataSource ds = new DataSource();
		ds.setId(ProviderKeys.googleSheetDataSourceKey);
		ds.setProvider(ProviderKeys.googleSheetProviderKey);
		
		return ds;
	}

}
