/*
 * Pairs a referenced entity name with the referencing attribute, both public fields that the
 * constructor sets and callers may change directly.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsManyToOneRelationship 
{
	public String referencedEntity;
	public String referencingAttribute;

	public DynamicsManyToOneRelationship(String referenceEntity, String referenceAttribute)
	{
		referencedEntity = referenceEntity;
		referencingAttribute = referenceAttribute;
	}
}
