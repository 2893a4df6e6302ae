/*
 * Keyed store of lazily built objects: ensureElement returns the stored value or builds one
 * through the callback while holding the instance lock.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SSASCache
{
	private Map<String, Object> dictionary = Collections.synchronizedMap( new HashMap<String, Object>() );
	
	public SSASCache()
	{
	}
	
	public Object ensureElement( String key, SsasCacheCreateElementFunction createFunction )
	{
		synchronized( this ){
			if( !dictionary.containsKey( key ) ){
				
				// A null from the callback is returned but not stored, so the next call for that
				// key runs the callback again.
				Object o = createFunction.invoke();
				if( o != null ){
					dictionary.put( key, o );
				}
				return o;
			}
			return dictionary.get( key );
		}
	}
	
	public void clear()
	{
		dictionary.clear();
	}
	
	public static interface SsasCacheCreateElementFunction	
	{
		Object invoke();
	}
}
