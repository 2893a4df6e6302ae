package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicsEntityMetadata {
    /**
     * Dictionary with the context of the linked entities
     */
    private HashMap _entityContext;
    public HashMap setEntityContext(HashMap value){
        _entityContext = value;
        return value;
    }

    public HashMap getEntityContext(){ return _entityContext; }

    // [alias: entityMetadata]
    private HashMap _linkedEntitiesByAlias;
    public HashMap setLinkedEntitiesByAlias(HashMap value){
        _linkedEntitiesByAlias = value;
        return value;
    }

    public HashMap getLinkedEntitiesByAlias(){ return _linkedEntitiesByAlias; }

    private HashMap _linkedFields;
    public HashMap setLinkedFields(HashMap value){
        _linkedFields = value;
        return value;
    }

    public HashMap getLinkedFields(){ return _linkedFields; }

    private String _pathComponent;
    public String setPathComponent(String value){
        _pathComponent = value;
        return value;
    }

    public String getPathComponent(){ return _pathComponent; }

    private String _logicalName;
    public String setLogicalName(String value){
        _logicalName = value;
        return value;
    }

    public String getLogicalName(){ return _logicalName; }

    private String _userLocLabel;
    public String setUserLocLabel(String value){
        _userLocLabel = value;
        return value;
    }

    public String getUserLocLabel(){ return _userLocLabel; }

    /**
     * Becomes true only through setAttributes, even when the list passed is null or empty. The
     * constructor's empty list leaves it false, so a fresh object can be told apart from one whose
     * attributes were set.
     */
    private boolean _attributesLoaded;
    public boolean getAttributesLoaded(){ return _attributesLoaded; }

    private ArrayList _attributes;
    public ArrayList getAttributes(){ return _attributes; }
    public void setAttributes(ArrayList attributes){
        _attributes = attributes;
        _attributesLoaded = true;
    }

    private ArrayList _manyToOneRelationships;
    public ArrayList getManyToOneRelationships(){ return _manyToOneRelationships; }
    /**
     * The constructor does not set this list, so it stays null until this is called, and
     * manyToOneRelationshipForAttribute returns null meanwhile.
     */
    public void setManyToOneRelationships(ArrayList rels){
        _manyToOneRelationships = rels;
    }

    private String _primaryKey;
    public String setPrimaryKey(String value){
        _primaryKey = value;
        return value;
    }

    public String getPrimaryKey(){ return _primaryKey; }

    private String _primaryField;
    public String setPrimaryField(String value){
        _primaryField = value;
        return value;
    }

    public String getPrimaryField(){ return _primaryField; }


    public DynamicsEntityMetadata(String entityLogicalName){
        setLogicalName(entityLogicalName);
        // Dynamics Context init
        setEntityContext(new HashMap());
        setLinkedEntitiesByAlias(new HashMap());
        setLinkedFields(new HashMap());

        // Assigned directly rather than through setAttributes, which leaves _attributesLoaded
        // false.
        _attributes = new ArrayList();
    }

    /**
     * Returns an attribute metadata item with the specified logical name, if present.
     * @param logicalName
     * @return DynamicsAttributeMetadata
     **/
    public DynamicsAttributeMetadata attributeForLogicalName(String logicalName){
        ArrayList results = new ArrayList();

        if (_attributes == null){
            return null;
        }
        // The scan does not stop at the first hit, so when several attributes share a logical name
        // the last one in list order is returned; an element with a null logical name throws
        // NullPointerException.
        for (int i = 0; i < _attributes.size(); i++){
            DynamicsAttributeMetadata attributeMetadata = (DynamicsAttributeMetadata)_attributes.get(i);
			if (attributeMetadata.getLogicalName().equals(logicalName)){
				results.add(attributeMetadata);
			}
		}

		if (results.size() == 0){
			return null;
		}
		return (DynamicsAttributeMetadata)results.get(results.size() - 1);
    }

    /**
     * Returns an attribute metadata item for the specified field ID, if present.
     * @param fieldId
     * @return DynamicsAttributeMetadata
     */
    public DynamicsAttributeMetadata attributeForFieldId(String fieldId){
		String logicalName = logicalNameForFieldId(fieldId);
		return attributeForLogicalName(logicalName);
    }

    // e.g. parentaccountid@odata.bind
    public String logicalNameForFieldId(String fieldId){
        String[] strings = NativeStringUtility.split(fieldId, "@");

		if (strings.length == 2){
			return strings[0];
		}
		return fieldId;
    }

    /**
     * Returns a many-to-one relationship object, if available, for the attribute with the specified logical name.
     * @param attribute
     * @return DynamicsManyToOneRelationship
     */
    public DynamicsManyToOneRelationship manyToOneRelationshipForAttribute(String attribute){
        ArrayList results = new ArrayList();
        if (_manyToOneRelationships == null){
            return null;
        }
        for (int i = 0; i < _manyToOneRelationships.size(); i++){
            DynamicsManyToOneRelationship manyToOneRelationship = (DynamicsManyToOneRelationship)_manyToOneRelationships.get(i);

            // Compares the public referencingAttribute field; as with attributes, the last
            // matching relationship in list order is returned.
            if (manyToOneRelationship.referencingAttribute.equals(attribute)){
                results.add(manyToOneRelationship);
            }
        }

        if (results.size() == 0){
            return null;
        }

        return (DynamicsManyToOneRelationship)results.get(results.size() - 1);
    }
}
