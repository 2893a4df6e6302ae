/*
 * Reuses the Excel data provider for Google Sheets, changing only its provider key and id, its
 * metadata provider and the single content type it accepts.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

import java.util.ArrayList;

public class GoogleSheetDataProvider extends ExcelDataProvider {

	public GoogleSheetDataProvider() {		
	}
	
	@Override
	public String getProviderKey() {
	  return ProviderKeys.googleSheetProviderKey;
	}

	@Override
	public String getProviderId(){
	  return ProviderKeys.googleSheetProviderKey;
	}

	@Override public IMetadataProvider getMetadataProvider() {
	  return new GoogleSheetMetadataProvider();
	}	

	@Override
	public ArrayList<String> getSupportedContentTypes() {
		ArrayList<String> list = new ArrayList<String>();
	    // The Google Apps spreadsheet MIME type.
	    list.add("application/vnd.google-apps.spreadsheet");
	    return list;
	}

}
