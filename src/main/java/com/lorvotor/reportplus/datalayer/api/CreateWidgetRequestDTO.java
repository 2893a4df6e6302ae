/*
 * Creates a CreateWidgetRequest from a client JSON map, first moving dataSources under Context and
 * capitalizing the dataSourceItem, dataSpec and expiration keys so the base constructor can read
 * them.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class CreateWidgetRequestDTO extends CreateWidgetRequest implements IJSONDeserializable {

    public CreateWidgetRequestDTO(HashMap json) {
        super(CreateWidgetRequestDTO.transform(json));
    }
    
    private static HashMap transform(HashMap json)
    {
        DTOUtil.move(json, "dataSources", "Context", true);
        DTOUtil.capitalize(json, "dataSourceItem");
        DTOUtil.capitalize(json, "dataSpec");
        DTOUtil.capitalize(json, "expiration");
        return json;
    }

}
