/*
 * Holds the name of an OData navigation property, fixed at construction through a private setter.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataBaseNavigationProperty {
    private String setName(String value) {
        this._name = value;
        return value;
    }

    private String _name;

    public String getName() {
        return this._name;
    }

    public ODataBaseNavigationProperty(String name) {
        this.setName(name);
    }
}
