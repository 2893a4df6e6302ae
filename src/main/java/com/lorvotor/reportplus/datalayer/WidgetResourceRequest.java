/*
 * Wraps one widget and a resource context holding the dashboard's data sources and user time zone,
 * and gives the data layer the cache settings to use for that widget. A request is built from a
 * dashboard model through create, or from a JSON map, and toJson writes it back under the same
 * "dataSources" and "selectedWidget" keys. Both constructors store the widget before calling
 * createCacheSettings, because that step reads the widget's data spec.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseWidget;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.api.DTOUtil;

import java.util.Calendar;
import java.util.HashMap;

public class WidgetResourceRequest implements IJSONDeserializable, IDataLayerDataSourceRequest
{
	private Widget _widget;

	private Widget setWidget(Widget value)
	{
		return this._widget = value;
	}

	public Widget getWidget()
	{
		return this._widget;
	}

	private ResourceContext _context;

	private ResourceContext setContext(ResourceContext value)
	{
		return this._context = value;
	}

	public ResourceContext getContext()
	{
		return this._context;
	}

	private RequestCacheSettings _cacheSettings;

	public RequestCacheSettings setCacheSettings(RequestCacheSettings value)
	{
		return this._cacheSettings = value;
	}

	public RequestCacheSettings getCacheSettings()
	{
		return this._cacheSettings;
	}

	public String getWidgetId()
	{
		return getWidget().getId();
	}

	/**
	 * The widget must be stored before createCacheSettings runs, since that method reads it; a
	 * null widget throws there.
	 */
	public WidgetResourceRequest(Widget w, ResourceContext ctx)
	{
		setWidget(w);
		setContext(ctx);
		createCacheSettings();
	}

	private void createCacheSettings()
	{
		// A missing data spec, or an expiration of zero or less, gives skip-cache settings.
		// Otherwise the expiration is negated before it is passed to
		// getDateTimeWithMinutesFromNow, so an expiration of 30 passes -30.
		if (getWidget().getDataSpec() != null && getWidget().getDataSpec().getExpiration() > 0)
			setCacheSettings(RequestCacheSettings.createNotOlderThanSettings(NativeDataLayerUtility.getDateTimeWithMinutesFromNow(-getWidget().getDataSpec().getExpiration())));
		else
			setCacheSettings(RequestCacheSettings.createSkipCacheSettings());
	}

	public WidgetResourceRequest(HashMap json)
	{
		String ctx_key = "Context";

		// The data sources are moved under the context key before building the context
		DTOUtil.move(json, "dataSources", ctx_key, true);
		// The context map now contains the moved data sources, so ResourceContext sees them under
		// its own key.
		setContext(new ResourceContext((HashMap)json.get(ctx_key)));

		setWidget((Widget)BaseWidget.fromJson((HashMap)json.get("selectedWidget")));

		createCacheSettings();

		// Runs after createCacheSettings so that it overrides any expiration-based cutoff with the
		// current time.
		if (JsonUtility.loadBool(json, "refresh"))
			this.getCacheSettings().setNotOlderThan(Calendar.getInstance());
	}

	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Only the data sources are taken from the context map, under its "DataSources" key, and
		// they are renamed back to "dataSources". Other context entries are not written.
		json.put("dataSources", getContext().toJson().get("DataSources"));
		json.put("selectedWidget", getWidget().toJson());
		return json;
	}

	public BaseRequestContext getBaseRequestContext()
	{
		return this.getContext();
	}

	public BaseDataSource getResourceOrMainDataSource()
	{
		// Unlike createCacheSettings, this does not check for a null data spec and throws if the
		// widget has none.
		return DashboardModelUtils.getResourceOrMainDataSource(getWidget().getDataSpec().getDataSourceItem(), getContext().getDataSources());
	}

	public static WidgetResourceRequest create(DashboardModel dashboardModel, Widget widget, String timezone)
	{
		var context = new ResourceContext();
		// Each data source reference is added to the new context's list one by one, so the model's
		// list itself is not shared with the request.
		for (var i = 0; i < dashboardModel.getDataSources().size(); i++)
			context.getDataSources().add(dashboardModel.getDataSources().get(i));

		var request = new WidgetResourceRequest(widget, context);
		// The time zone is set after construction because the cache settings do not depend on it.
		request.getContext().setUserTimeZone(timezone);
		return request;
	}
}
