/*
 * Supplies the read configuration for one QuickBooks report field: a JSON path to the field's cell
 * in the row's ColData array, plus a date converter for date fields. The cell index follows the
 * order of fields in the request's BuildUrlContext fetch list.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadDynamicConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.HashMap;

public class QuickBooksOnlineFieldValueReader implements IFieldJsonReadDynamicConfiguration {
    
    @Override
    public HashMap configuration(RestApiProviderField field, RestApiExecution rae) {
        HashMap cfgJson = new HashMap();
        cfgJson.put("key", this.getFieldPath(field, rae.getBuildUrlContext()));
        // The match is by suffix, so any internal name ending in REPORT_DATE_FIELD gets the
        // converter; other fields get only the key.
        if (NativeStringUtility.endsWith(field.getInternalName(), QuickBooksProviderModel.REPORT_DATE_FIELD)) {
            cfgJson.put("valueConverter", new QuickBooksOnlineDateParser());
        }
        
        return cfgJson;
    }
    
    /**
     * The column index is the field's position in the fetch list. For example, the third fetched
     * field reads "/ColData/2/value".
     */
    private String getFieldPath(RestApiProviderField field, BuildUrlContext context) {
        int position = 0;
        for (int i = 0; i < context.getNamesOfFieldsToFetch().size(); i++) {
            String currentFieldName = context.getNamesOfFieldsToFetch().get(i);
            context.getConfiguration().fieldByInternalName(currentFieldName);
            if (field.getInternalName().equals(currentFieldName)) {
                // Breaking before the increment keeps the index zero-based; a field absent from
                // the list ends with position equal to the list size.
                break;
            }
            
            position++;
        }
        
        return "/ColData/" + position + "/value";
    }
    
    @Override
    public Object create(HashMap json) {
        // The json argument is ignored; each call returns a new reader, which holds no state.
        return new QuickBooksOnlineFieldValueReader();
    }
}
