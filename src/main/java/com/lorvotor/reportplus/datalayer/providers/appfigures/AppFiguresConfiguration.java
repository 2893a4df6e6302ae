package com.lorvotor.reportplus.datalayer.providers.appfigures;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;

/**
 * The AppFigures settings: the "resources" and "tabularDataSources" lists that describe each
 * preset path, read from the bundled appfigures.json.
 */
public class AppFiguresConfiguration
{
	private CPJSONObject _appFiguresSettings;

	public AppFiguresConfiguration()
	{
		_appFiguresSettings = CPJSONObject.createFromString(NativeConnectorsUtility.loadResource(AppFiguresConfiguration.class, "appfigures.json"));
	}

	public CPJSONObject getAppFiguresSettings()
	{
		return _appFiguresSettings;
	}
}
