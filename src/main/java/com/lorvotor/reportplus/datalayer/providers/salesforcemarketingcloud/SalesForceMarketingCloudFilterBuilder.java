/*
 * Turns the dashboard's field filters into one filter XML string for a Marketing Cloud request.
 * processFilters walks the fields and skips any that have no filter or use the all-values type.
 * For each remaining field it looks up the provider field and its projection name in the REST API
 * configuration, then builds one filter part from the filter type: a not-null check for
 * empty-value filtering, EQUALS or IN for selected values, or comparison operators for numeric,
 * string and date rules. appendFilters folds the parts into nested complex filters and renders
 * them once through an XML builder, and every value goes through a single shared serializer.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.SalesForceMarketingCloudXmlBuilder;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;
import java.util.Calendar;

public class SalesForceMarketingCloudFilterBuilder {

  private IDataLayerContext _dataLayerContext;

  /**
   * Kept only to pass, together with the data layer context, to FilterUtility.computeDateTimeRange
   * when a date rule is resolved into concrete bounds.
   */
  private RequestContext _requestContext;

  private SalesForceMarketingCloudValueSerializer _valueSerializer;

  /**
   * Maps dashboard field names to provider fields; the projection name read from it becomes the
   * field identifier in every generated condition.
   */
  private RestApiConfiguration _configuration;

  public SalesForceMarketingCloudFilterBuilder(IDataLayerContext dataLayerContext, RequestContext requestContext,
      RestApiConfiguration configuration) {
    _dataLayerContext = dataLayerContext;
    _requestContext = requestContext;
    _configuration = configuration;
    _valueSerializer = new SalesForceMarketingCloudValueSerializer();
  }

  /**
   * Returns null both for a null list and when no field yields a part, so callers get null rather
   * than an empty filter when nothing restricts the query.
   */
  public String processFilters(ArrayList<Field> filters, DataLayerErrorBlock errorHandler) {
    if (filters == null) {
      return null;
    }
    ArrayList filterParts = new ArrayList();
    for (Field field : filters) {
      SalesForceMarketingCloudFilter filterPart = null;
      Filter filter = field.getFilter();
      // ALL_VALUES places no restriction, so such fields skip even the configuration lookup.
      if (filter != null && filter.getFilterType() != DashboardFilterEnumType.ALL_VALUES) {
        // The returned provider field is dereferenced directly, so every filtered field name has
        // to resolve in the configuration.
        RestApiProviderField pf = _configuration.field(field.getFieldName());
        String fieldIdentifier = pf.getProjectionName();
        if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES) {
          filterPart = processEmptyValuesRule(fieldIdentifier, field.getFieldType());
        } else if ((filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null)) {
          filterPart = processSelectedValuesRule(filter.getSelectedValues(), fieldIdentifier, field.getFieldType(), errorHandler);
        } else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
          // Other filter types get no branch, and a rule whose filter class does not match the
          // field type also comes back null; in both cases the field is left out.
          filterPart = processFilterRule(field, filter, fieldIdentifier, field.getFieldType());
        }
        if (filterPart != null) {
          filterParts.add(filterPart);
        }
      }
    }
    return appendFilters(filterParts);
  }

  /**
   * Folds left to right, passing the newest part first and the accumulated filter second; for
   * parts A, B, C the result is Complex(C, Complex(B, A)).
   */
  private String appendFilters(ArrayList filters) {
    if (filters.size() > 0) {
      SalesForceMarketingCloudXmlBuilder xml = new SalesForceMarketingCloudXmlBuilder();
      SalesForceMarketingCloudFilter filter = ((SalesForceMarketingCloudFilter) filters.get(0));
      for (int i = 1; i < filters.size(); i++) {
        filter = new SalesForceMarketingCloudComplexFilter(((SalesForceMarketingCloudFilter) filters.get(i)), filter);
      }
      // Only the outermost filter is rendered, so it is responsible for writing its nested parts
      // into the same builder.
      filter.buildXml(xml);
      return xml.getString();
    } else {
      return null;
    }
  }

  private SalesForceMarketingCloudFilter processEmptyValuesRule(String fieldIdentifier, DashboardDataType fieldType) {
    // The condition carries no value and does not depend on the field type.
    return new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, SalesForceMarketingCloudSimpleOperator.IS_NOT_NULL);
  }

  private SalesForceMarketingCloudFilter processSelectedValuesRule(ArrayList<FilterValue> selectedValues,
      String fieldIdentifier, DashboardDataType fieldType, DataLayerErrorBlock errorHandler) {
    SalesForceMarketingCloudSimpleFilter filter;
    // Date, date-time and time fields all set this flag on the filter, whichever operator is
    // chosen below.
    boolean hasDateValues = (fieldType == DashboardDataType.DATE_TIME || fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.TIME);
    // Exactly one value gives EQUALS; any other count, including an empty list, gives IN, which
    // then holds no values when the list is empty.
    if (selectedValues.size() == 1) {
      FilterValue filterValue = selectedValues.get(0);
      filter = new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, SalesForceMarketingCloudSimpleOperator.EQUALS);
      filter.setHasDateValues(hasDateValues);
      // In the single-value case the serialized value is added even when it is null, whereas the
      // IN branch below drops null results.
      String serializedValue = _valueSerializer.serializeValue(filterValue.getValue(), fieldType, errorHandler);
      filter.addValue(serializedValue);
    } else {
      filter = new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, SalesForceMarketingCloudSimpleOperator.IN);
      filter.setHasDateValues(hasDateValues);
      for (int i = 0; i < selectedValues.size(); i++) {
        FilterValue filterValue = selectedValues.get(i);
        String serializedValue = _valueSerializer.serializeValue(filterValue.getValue(), fieldType, errorHandler);
        if (serializedValue != null) {
          filter.addValue(serializedValue);
        }
      }
    }
    return filter;
  }

  private SalesForceMarketingCloudFilter processFilterRule(Field field, Filter filter, String fieldIdentifier, DashboardDataType fieldType) {
    SalesForceMarketingCloudFilter filterRule = null;
    // Both the filter subclass and the field type must match; for example, a NumberFilter on a
    // STRING1 field returns null.
    if ((Object) filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER) {
      filterRule = processNumericFilter((NumberFilter) (Object) filter, fieldIdentifier);
    } else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1) {
      filterRule = processStringFilter((StringFilter) filter, fieldIdentifier);
    } else if ((Object) filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME || fieldType == DashboardDataType.TIME)) {
      filterRule = processDateFilter(field, (DateTimeFilter) (Object) filter, fieldIdentifier);
    }
    return filterRule;
  }

  private SalesForceMarketingCloudFilter processNumericFilter(NumberFilter filter, String fieldIdentifier) {
    SalesForceMarketingCloudSimpleOperator op = SalesForceMarketingCloudSimpleOperator.__DEFAULT;
    // Only the four comparison rules are mapped, and any other rule type returns null so that the
    // field adds no condition.
    switch (filter.getRuleType()) {
      case BELOW_VALUE:
        op = SalesForceMarketingCloudSimpleOperator.LESS_THAN;
        break;
      case BELOW_EQUALS_VALUE:
        op = SalesForceMarketingCloudSimpleOperator.LESS_THAN_OR_EQUAL;
        break;
      case ABOVE_VALUE:
        op = SalesForceMarketingCloudSimpleOperator.GREATER_THAN;
        break;
      case ABOVE_EQUALS_VALUE:
        op = SalesForceMarketingCloudSimpleOperator.GREATER_THAN_OR_EQUAL;
        break;
      default:
        return null;
    }

    SalesForceMarketingCloudSimpleFilter mcFilter = new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, op);
    // The value is unwrapped to a primitive double before serialization, so the number is
    // formatted by serializeDoubleValue rather than by the type-driven path used for selected
    // values.
    String serializedValue = _valueSerializer.serializeDoubleValue(NativeDataLayerUtility.unwrapDouble(filter.getValue()));
    mcFilter.addValue(serializedValue);
    return mcFilter;
  }

  private SalesForceMarketingCloudFilter processStringFilter(StringFilter filter, String fieldIdentifier) {
    SalesForceMarketingCloudSimpleOperator op = SalesForceMarketingCloudSimpleOperator.__DEFAULT;
    // CONTAINS becomes LIKE; the string itself is added unchanged and is never passed to the
    // serializer.
    switch (filter.getRuleType()) {
      case EQUALS:
        op = SalesForceMarketingCloudSimpleOperator.EQUALS;
        break;
      case NOT_EQUALS:
        op = SalesForceMarketingCloudSimpleOperator.NOT_EQUALS;
        break;
      case CONTAINS:
        op = SalesForceMarketingCloudSimpleOperator.LIKE;
        break;
      default:
        return null;
    }

    SalesForceMarketingCloudSimpleFilter mcFilter = new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, op);
    mcFilter.addValue(filter.getValue());
    return mcFilter;
  }

  private SalesForceMarketingCloudFilter processDateFilter(Field field, DateTimeFilter filter, String fieldIdentifier) {
    // A null range means the rule resolves to no bounds, so the field adds no condition.
    DateRange range = FilterUtility.computeDateTimeRange(field, filter, _dataLayerContext, _requestContext);
    if (range == null) {
      return null;
    }

    Calendar from = range.getFrom();
    Calendar to = range.getTo();
    // Decides whether the bounds are serialized in the local time zone, and applies to both the
    // lower and the upper bound.
    boolean localTimeZone = FilterUtility.computeDisplayInLocalTimeZone(field);

    SalesForceMarketingCloudFilter result = null;
    SalesForceMarketingCloudSimpleFilter fromFilter = null;
    SalesForceMarketingCloudSimpleFilter toFilter = null;

    if (!NativeNullableUtility.isNullDateTime(from)) {
      // The lower bound is inclusive and the upper bound exclusive, so a range from day D to day
      // D+1 matches exactly day D.
      fromFilter = new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, SalesForceMarketingCloudSimpleOperator.GREATER_THAN_OR_EQUAL);
      fromFilter.addValue(serializeDateValue(NativeNullableUtility.unwrapDateTime(from), localTimeZone));
    }
    if (!NativeNullableUtility.isNullDateTime(to)) {
      toFilter = new SalesForceMarketingCloudSimpleFilter(fieldIdentifier, SalesForceMarketingCloudSimpleOperator.LESS_THAN);
      toFilter.addValue(serializeDateValue(NativeNullableUtility.unwrapDateTime(to), localTimeZone));
    }

    // With both bounds the two comparisons are combined, one bound alone is returned as is, and
    // with neither the result stays null.
    if (fromFilter != null && toFilter != null) {
      result = new SalesForceMarketingCloudComplexFilter(fromFilter, toFilter);
    } else if (fromFilter != null) {
      result = fromFilter;
    } else if (toFilter != null) {
      result = toFilter;
    }

    return result;
  }

  private String serializeDateValue(Calendar value, boolean localTimeZone) {
    return _valueSerializer.serializeDateValue(value, localTimeZone);
  }

}
