package com.lorvotor.reportplus.datalayer.api;

/**
 * Plain holder for a group's id, display name, description and icon. Nothing is validated, so any
 * field may be null, and each setter returns the value it stored.
 */
public class GroupMetadata {
private String _id;
private String _displayName;
private String _description;
private MetadataIcon _icon;
	/** Gets or sets the identifier of this grouping element. */
public String setId(String value)
{
	_id = value;
	return value;
}

public String getId()
{
    return _id;
}
	/** Gets or sets the group's display name. */
public String setDisplayName(String value)
{
	_displayName = value;
	return value;
}

public String getDisplayName()
{
    return _displayName;
}
	/** Gets or sets the group's description, if any. */
public String setDescription(String value)
{
	_description = value;
	return value;
}

public String getDescription()
{
    return _description;
}
	/** Gets or sets the icon to display for the group, if any. */
public MetadataIcon setIcon(MetadataIcon value)
{
	_icon = value;
	return value;
}

public MetadataIcon getIcon()
{
    return _icon;
}

}
