/*
 * Describes one end of an OData association by its type name, role name and multiplicity, each set
 * once through the constructor and read back through a getter.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataAssociationEnd {
    private String setType(String value) {
        this._type = value;
        return value;
    }

    private String _type;

    public String getType() {
        return this._type;
    }

    private String setRole(String value) {
        this._role = value;
        return value;
    }

    private String _role;

    public String getRole() {
        return this._role;
    }

    private ODataMultiplicity setMultiplicity(ODataMultiplicity value) {
        this._multiplicity = value;
        return value;
    }

    /**
     * The __DEFAULT initializer lasts only until the constructor runs, which always overwrites it
     * with the multiplicity passed in, null included.
     */
    private ODataMultiplicity _multiplicity = ODataMultiplicity.__DEFAULT;

    public ODataMultiplicity getMultiplicity() {
        return this._multiplicity;
    }

    public ODataAssociationEnd(String type, String role, ODataMultiplicity multiplicity) {
        this.setType(type);
        this.setRole(role);
        this.setMultiplicity(multiplicity);
    }
}
