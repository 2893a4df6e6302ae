/*
 * Holds an OData association: a namespace-qualified element, built through ODataQualifiedElement,
 * that links two ODataAssociationEnd values, which the constructor stores and the getters expose.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataAssociation extends ODataQualifiedElement {
    private ODataAssociationEnd setEnd1(ODataAssociationEnd value) {
        this._end1 = value;
        return value;
    }

    private ODataAssociationEnd _end1;

    public ODataAssociationEnd getEnd1() {
        return this._end1;
    }

    private ODataAssociationEnd setEnd2(ODataAssociationEnd value) {
        this._end2 = value;
        return value;
    }

    private ODataAssociationEnd _end2;

    public ODataAssociationEnd getEnd2() {
        return this._end2;
    }

    /**
     * The end setters are private and called only here, so both ends are fixed once the object is
     * built; null ends are stored as given.
     */
    public ODataAssociation(String theNamespace, String name, ODataAssociationEnd end1, ODataAssociationEnd end2) {
        super(theNamespace, name);
        this.setEnd1(end1);
        this.setEnd2(end2);
    }
}
