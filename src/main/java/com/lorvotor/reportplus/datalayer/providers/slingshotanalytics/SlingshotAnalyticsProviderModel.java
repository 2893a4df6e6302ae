/*
 * Supplies fixed capability flags for the slingshot analytics provider as an XMLA-like model; the
 * flags match the plain slingshot model except that the default XMLA measures group is disabled.
 */
package com.lorvotor.reportplus.datalayer.providers.slingshotanalytics;

import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.IXmlaPretenderProviderModel;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class SlingshotAnalyticsProviderModel extends BaseProviderModel implements IXmlaPretenderProviderModel {
    public SlingshotAnalyticsProviderModel(){
        super(ProviderKeys.slingshotAnalyticsProviderKey);
    }

    @Override
    public boolean getIsDateFilterMandatory() {
        return false;
    }

    @Override
    public boolean getDisableXmlaMeasuresDefaultGroup() {
        return true;
    }

    @Override
    public boolean isDateField(String fieldName) {
        // No field name, including null, is ever treated as a date.
        return false;
    }

    @Override
    public boolean getAllowsUpdateWidgetWhenChangingDataSource() {
        return true;
    }
}
