/*
 * Caches entity metadata per pair of entity name and token id, so the same object name seen under
 * two tokens is stored twice. get returns null both for a missing key and for a key stored with
 * null, and set overwrites any earlier entry.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.TokenObject;

import java.util.HashMap;

public class SalesForceEntityMetadataCache 
{
	private HashMap _metadataDict;
	
	public SalesForceEntityMetadataCache() 
	{
		this._metadataDict = new HashMap();
	}
	
	public SalesForceEntityMetadata get(String entityName, TokenObject token)
	{
		String key = this.getKey(entityName, token);
					
		if (this._metadataDict.containsKey(key))
		{
			return (SalesForceEntityMetadata)(this._metadataDict.get(key));
		}
		
		return null;
	}
	
	public void set(String entityName, TokenObject token, SalesForceEntityMetadata entityMetadata)
	{
		 String key = this.getKey(entityName, token);
		 this._metadataDict.put(key, entityMetadata);		
	}
	
	public boolean containsKey(String entityName, TokenObject token)
	{
		 String key = this.getKey(entityName, token);
		 return this._metadataDict.containsKey(key);
	} 
	
	/**
	 * Joins the token's "id" value and the entity name with a bar, so "Account" under id "t1"
	 * gives "t1|Account"; a null token makes this throw NullPointerException.
	 */
	private String getKey(String entityName, TokenObject token)
	{
		String tokenId = token.resolveStringForKey("id");
		String key = tokenId + "|" + entityName;
		return key;
	}

}
