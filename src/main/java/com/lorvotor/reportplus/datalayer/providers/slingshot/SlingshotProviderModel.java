/*
 * Supplies fixed capability flags for the provider registered under the slingshot key, as an
 * XMLA-like provider model: no mandatory date filter, the default measures group is kept, and
 * widgets may update when the data source changes.
 */
package com.lorvotor.reportplus.datalayer.providers.slingshot;

import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.IXmlaPretenderProviderModel;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class SlingshotProviderModel extends BaseProviderModel implements IXmlaPretenderProviderModel {
    public SlingshotProviderModel(){
        super(ProviderKeys.slingshotProviderKey);
    }

    @Override
    public boolean getIsDateFilterMandatory() {
        return false;
    }

    @Override
    public boolean getDisableXmlaMeasuresDefaultGroup() {
        return false;
    }

    @Override
    public boolean getAllowsUpdateWidgetWhenChangingDataSource() {
        return true;
    }

    @Override
    public boolean isDateField(String fieldName)
    {
        // Every field name, including null, is reported as not a date.
        return false;
    }
}
