/*
 * Stores a visualization's description, its manual and disabled flags, and its status, pending
 * description and resolution strings, and converts them to and from a JSON map. The flags are
 * boxed so they can stay null when unset, apart from false. shouldSerialize tells callers whether
 * the object carries a description or either flag, judged only from those three values.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class VisualizationAI implements IDashboardModelObject
{
	
	private String _description;
	/**
	 * Boxed Booleans rather than primitives, so null stays possible; they are read and written
	 * through the optional-bool helpers instead of loadBool and saveBool.
	 */
	private Boolean _manual;
	private Boolean _disabled;
	private String _status;
	private String _pendingDescription;
	private String _resolution;
	
	

	public String setDescription(String value) 
	{ 
		_description = value; 
		return value; 
	}
	
	public String getDescription() 
	{ 
		return _description; 
	}
	
	
	
	public Boolean setManual(Boolean value) 
	{ 
		_manual = value; 
		return value; 
	}
	
	public Boolean getManual() 
	{ 
		return _manual; 
	}
	
	
	
	public Boolean setDisabled(Boolean value) 
	{ 
		_disabled = value; 
		return value; 
	}
	
	public Boolean getDisabled() 
	{ 
		return _disabled; 
	}
	
	
	
	public String setStatus(String value) 
	{ 
		_status = value; 
		return value; 
	}
	
	public String getStatus() 
	{ 
		return _status; 
	}
	
	
	
	public String setPendingDescription(String value)
	{ 
		_pendingDescription = value; 
		return value; 
	}
	
	public String getPendingDescription() 
	{ 
		return _pendingDescription; 
	}
	
	
	
	public String setResolution(String value) 
	{ 
		_resolution = value; 
		return value; 
	}
	
	public String getResolution() 
	{ 
		return _resolution; 
	}
	


	// default ctor
    public VisualizationAI()
    {
        super();

    }

    // deep copy
    public VisualizationAI(VisualizationAI other)
    {
        super();

setDescription(other.getDescription());
setManual(other.getManual());
setDisabled(other.getDisabled());
setStatus(other.getStatus());
setPendingDescription(other.getPendingDescription());
setResolution(other.getResolution());

    }

    // create from Json
    public VisualizationAI(HashMap json)
    {
        super();

// Reads Description only when the key exists, matching toJson, which leaves the key out when the
// description is null.
if (JsonUtility.containsKey(json, "Description")) { setDescription(JsonUtility.loadString(json, "Description")); }
setManual(JsonUtility.loadOptionalBool(json, "Manual"));
setDisabled(JsonUtility.loadOptionalBool(json, "Disabled"));
setStatus(JsonUtility.loadString(json, "Status"));
setPendingDescription(JsonUtility.loadString(json, "PendingDescription"));
setResolution(JsonUtility.loadString(json, "Resolution"));

    }

    public Object clone()
    {
        return (Object) new VisualizationAI(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject( json, "_type", JsonUtility.getClassTypeName(this));

// Skipping a null description keeps the key absent, so reading this map back leaves the
// description null.
if (this.getDescription() != null) { JsonUtility.saveObject(json, "Description", getDescription()); }
JsonUtility.saveOptionalBool(json, "Manual", getManual());
JsonUtility.saveOptionalBool(json, "Disabled", getDisabled());
JsonUtility.saveObject(json, "Status", getStatus());
JsonUtility.saveObject(json, "PendingDescription", getPendingDescription());
JsonUtility.saveObject(json, "Resolution", getResolution());

        return json;
    }

    /**
     * True when the description is non-null or either flag is not null as judged by
     * NativeNullableUtility.isNullBool. Status, PendingDescription and Resolution are never
     * consulted, so setting only them does not change the result.
     */
    public boolean shouldSerialize()
    {
        return this.getDescription() != null
            || ! NativeNullableUtility.isNullBool( this.getDisabled() )
            || ! NativeNullableUtility.isNullBool( this.getManual() );
    }
}
