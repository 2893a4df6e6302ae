/*
 * Bundles everything one entity-metadata request needs: entity name, position, keys, credentials,
 * SOAP authorization, ticket, context, data request and task handle. Each is a plain property
 * whose setter returns the value it stored. The constructor fills five of them and starts both
 * special-column lists empty, so the lookups and the schema scan can iterate them without null
 * checks. processSpecialPreColumns walks a schema, collects every non-final segment of dotted
 * column names into the pre list without duplicates, and derives the has-special-columns flag from
 * that list. Nothing in this file adds to the post list; containsPostColumn only reads it.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.DynamicsSoapAuthorization;
import com.lorvotor.controls.NativeStringUtility;

/** 
 Helper Object to pass data to metadata Requests
*/
public class DynamicsMetadataRequestObject
{

	/** 
	 The Entity Name
	*/
	private String _entityName;
	/**
	 * Every setter in this class returns its argument unchanged, so a caller can store and use a
	 * value in one expression.
	 */
	public String setEntityName(String value)
	{
		this._entityName = value;
		return value;
	}
	public String getEntityName()
	{
		return this._entityName;
	}

	/** 
	 Request Position
	*/
	private int _position;
	public int setPosition(int value)
	{
		this._position = value;
		return value;
	}
	public int getPosition()
	{
		return this._position;
	}

	/** 
	 Found Entity Keys
	*/
	private java.util.ArrayList _entityKeys;
	public java.util.ArrayList setEntityKeys(java.util.ArrayList value)
	{
		this._entityKeys = value;
		return value;
	}
	public java.util.ArrayList getEntityKeys()
	{
		return this._entityKeys;
	}

	/** 
	 AuthenticationCredentials
	*/
	private com.lorvotor.reportplus.datalayer.AuthenticationCredentials _credentials;
	public com.lorvotor.reportplus.datalayer.AuthenticationCredentials setCredentials(com.lorvotor.reportplus.datalayer.AuthenticationCredentials value)
	{
		this._credentials = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.AuthenticationCredentials getCredentials()
	{
		return this._credentials;
	}

	/** 
	 DynamicsSoapAuth
	*/
	private DynamicsSoapAuthorization _authorization;
	public DynamicsSoapAuthorization setAuthorization(DynamicsSoapAuthorization value)
	{
		this._authorization = value;
		return value;
	}
	public DynamicsSoapAuthorization getAuthorization()
	{
		return this._authorization;
	}

	/** 
	 CrmTicket
	*/
	private String _crmTicket;
	public String setCrmTicket(String value)
	{
		this._crmTicket = value;
		return value;
	}
	public String getCrmTicket()
	{
		return this._crmTicket;
	}

	/** 
	 Does the calculated fields have columns?
	*/
	private boolean _hasSpecialColumns;
	public boolean setHasSpecialColumns(boolean value)
	{
		this._hasSpecialColumns = value;
		return value;
	}
	public boolean getHasSpecialColumns()
	{
		return this._hasSpecialColumns;
	}

	/** 
	 The special columns pre request array.
	*/
	private java.util.ArrayList _specialColumnsPre;
	public java.util.ArrayList setSpecialColumnsPre(java.util.ArrayList value)
	{
		this._specialColumnsPre = value;
		return value;
	}
	public java.util.ArrayList getSpecialColumnsPre()
	{
		return this._specialColumnsPre;
	}

	/** 
	 The special columns post request array.
	*/
	private java.util.ArrayList _specialColumnsPost;
	public java.util.ArrayList setSpecialColumnsPost(java.util.ArrayList value)
	{
		this._specialColumnsPost = value;
		return value;
	}
	public java.util.ArrayList getSpecialColumnsPost()
	{
		return this._specialColumnsPost;
	}

	/** 
	 Is this request for a custom query?
	*/
	private boolean _isCustomQuery;
	public boolean setIsCustomQuery(boolean value)
	{
		this._isCustomQuery = value;
		return value;
	}
	public boolean getIsCustomQuery()
	{
		return this._isCustomQuery;
	}

	/** 
	 The DataLayerContext
	*/
	private com.lorvotor.reportplus.datalayer.IDataLayerContext _context;
	public com.lorvotor.reportplus.datalayer.IDataLayerContext setContext(com.lorvotor.reportplus.datalayer.IDataLayerContext value)
	{
		this._context = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.IDataLayerContext getContext()
	{
		return this._context;
	}

	/** 
	 The Dashboard Data Request
	*/
	private com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest _request;
	public com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest setRequest(com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest value)
	{
		this._request = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest getRequest()
	{
		return this._request;
	}

	/** 
	 The Task Handle for this request.
	*/
	private com.lorvotor.reportplus.datalayer.api.TaskHandle _taskHandle;
	public com.lorvotor.reportplus.datalayer.api.TaskHandle setTaskHandle(com.lorvotor.reportplus.datalayer.api.TaskHandle value)
	{
		this._taskHandle = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.api.TaskHandle getTaskHandle()
	{
		return this._taskHandle;
	}

	/**
	 * Lists and objects are kept as the passed references, so later changes the caller makes to
	 * entityKeys are seen through getEntityKeys.
	 */
	public DynamicsMetadataRequestObject(String entityName, int position, java.util.ArrayList entityKeys, com.lorvotor.reportplus.datalayer.AuthenticationCredentials credentials, DynamicsSoapAuthorization authorization)
	{
		this.setEntityName(entityName);
		this.setPosition(position);
		this.setEntityKeys(entityKeys);
		this.setCredentials(credentials);
		this.setAuthorization(authorization);
		// Both special-column lists must be non-null, because containsPreColumn,
		// containsPostColumn and processSpecialPreColumns call size() on them directly.
		this.setSpecialColumnsPre(new java.util.ArrayList());
		this.setSpecialColumnsPost(new java.util.ArrayList());
	}

	/**
	 * Linear, case-sensitive scan. Each entry is cast to String and has equals called on it, so
	 * entries must be non-null Strings. An empty list gives false.
	 */
	private boolean containsPreColumn(String columnName)
	{
		boolean containsColumn = false;
		for (int i = 0;i < this.getSpecialColumnsPre().size();i++ )
		{
				String specialColumnName = (String)this.getSpecialColumnsPre().get(i);
				if (specialColumnName.equals(columnName))
				{
					containsColumn = true;
					break;
				}
		}

		return containsColumn;
	}

	/**
	 * Same scan as containsPreColumn but over the post list, and public so callers outside the
	 * class can test membership.
	 */
	public boolean containsPostColumn(String columnName)
	{
		boolean containsColumn = false;
		for (int i = 0;i < this.getSpecialColumnsPost().size();i++ )
		{
				String specialColumnName = (String)this.getSpecialColumnsPost().get(i);
				if (specialColumnName.equals(columnName))
				{
					containsColumn = true;
					break;
				}
		}

		return containsColumn;
	}

	public void processSpecialPreColumns(java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> schema)
	{
		for(int i = 0;i < schema.size();i++)
		{
			com.lorvotor.reportplus.datalayer.TableSchemaColumn column = schema.get(i);
			// Only dotted names are treated as special; plain column names leave the pre list
			// untouched.
			if(NativeStringUtility.contains(column.getName(), "."))
			{
				String paths[] = NativeStringUtility.split(column.getName(), ".");
				// Example: "parentid.name" splits into 2 parts, and "parentid" is added once even
				// if several columns share that prefix.
				if(paths.length == 2)
				{
					if(!this.containsPreColumn(paths[0]))
					{
						this.getSpecialColumnsPre().add(paths[0]);
					}
				}
				else
				{
					// Every segment but the last is recorded. Example: "a.b.c" gives 3 parts,
					// calcPathCount 2, so "a" and "b" are added and "c" is not.
					int calcPathCount = paths.length - 1;
					for(int j = 0;j < calcPathCount;j++)
					{
						if(!this.containsPreColumn(paths[j]))
							this.getSpecialColumnsPre().add(paths[j]);
					}
				}
			}
		}

		// Computed from the whole list, which keeps entries from earlier calls. A second call with
		// a schema that has no dotted names still leaves the flag true.
		this.setHasSpecialColumns(this.getSpecialColumnsPre().size() > 0);
	}
}
