/*
 * Holds an element's namespace and name and computes its qualified name once in the constructor:
 * namespace, a dot, then the name, or the name alone when the namespace is null or empty. For
 * example ("Sales", "Order") gives "Sales.Order", while (null, "Order") and ("", "Order") both
 * give "Order". The setters are private, so all three values stay fixed after construction.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataQualifiedElement
{
    //Namespace--------------------------------------------------------------------------------------------------------
    private String _namespace;

    private String setNamespace(String value)
    {
        return _namespace = value;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    //Name-------------------------------------------------------------------------------------------------------------
    private String _name;

    private String setName(String value)
    {
        return _name = value;
    }

    public String getName()
    {
        return _name;
    }

    //QualifiedName----------------------------------------------------------------------------------------------------
    private String _qualifiedName;

    private String setQualifiedName(String value)
    {
        return _qualifiedName = value;
    }

    public String getQualifiedName()
    {
        return _qualifiedName;
    }

    //Constructor------------------------------------------------------------------------------------------------------
    public ODataQualifiedElement(String theNamespace, String name)
    {
        this.setNamespace(theNamespace);
        this.setName(name);
        // Checking for an empty string as well as null keeps a leading dot out of the qualified
        // name.
        if (this.getNamespace() == null || this.getNamespace().length() == 0)
        {
            this.setQualifiedName(this.getName());
        }
        else
        {
            this.setQualifiedName(this.getNamespace() + "." + this.getName());
        }
    }
}
