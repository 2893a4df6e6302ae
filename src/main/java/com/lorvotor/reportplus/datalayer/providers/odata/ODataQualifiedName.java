/*
 * Holds a name and an optional namespace, and checks whether an ODataQualifiedElement carries the
 * same name and, when a namespace is set, the same namespace.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataQualifiedName
{
    private String _name;
    private String setName(String value) { _name = value;return value; }
    public String getName() { return _name; }

    private String _namespace;
    private String setNamespace(String value) { _namespace = value;return value; }
    public String getNamespace() { return _namespace; }

    public ODataQualifiedName(String name, String theNamespace)
    {
        setName(name);
        setNamespace(theNamespace);
    }

    /**
     * A null namespace acts as a wildcard: only the names are compared, so "Product" matches
     * Product in any namespace, while "NS"+"Product" needs both parts equal.
     */
    public boolean matchesQualifiedElement(ODataQualifiedElement qElement)
    {
        if (getNamespace() != null)
            return getNamespace().equals(qElement.getNamespace()) && getName().equals(qElement.getName());
        else
            return getName().equals(qElement.getName());
    }
}
