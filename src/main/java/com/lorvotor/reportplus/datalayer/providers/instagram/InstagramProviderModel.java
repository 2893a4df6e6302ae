/*
 * Declares Instagram provider settings. A date filter is always mandatory, only a field named
 * end_time counts as a date, and the default measures group is disabled. It also holds the page
 * parameter name and page group id that the metadata provider puts on items, and gets the account
 * id through the Facebook OAuth helper.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.FacebookOAuthProvider;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.IProviderBaseDataSource;
import com.lorvotor.reportplus.datalayer.api.IXmlaPretenderProviderModel;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class InstagramProviderModel extends BaseProviderModel
implements
IXmlaPretenderProviderModel, IProviderBaseDataSource 
{

  public static String PAGE_PARAM = "page";
  public static String instagramPagesGroupId = "GROUP-PAGES";
  
  public InstagramProviderModel() {
		super(ProviderKeys.instagramProviderKey);
	}
	
  public String dataSourceSelectorSubtitle(BaseDataSource datasource)
  {
    return datasource.getDescription();
  }
	
	public boolean getIsDateFilterMandatory() {
		return true;
	}
	
	public boolean getDisableXmlaMeasuresDefaultGroup() {
		return true;
	}
	
	public boolean isDateField(String fieldName) {
	    // Exact, case-sensitive match: end_time is a date field but End_Time is not, and a null
	    // name throws.
	    boolean result = fieldName.equals("end_time");
	    
		return result;
	}
	
	public boolean getAllowsUpdateWidgetWhenChangingDataSource() {
		return true;
	}
  
  public CloudProviderType getCloudProviderType() {
		return CloudProviderType.INSTAGRAM;
	}
  
  public String accountId(TokenState provider) {
    // The Instagram account id comes from the Facebook token logic, applied to this token state.
    return FacebookOAuthProvider.accountId(provider);
  }
  
}
