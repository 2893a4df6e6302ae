/*
 * Builds, once per class load, the column schema of each entity described in a bundled JSON
 * resource, and records which entity fields can be used in queries. The static initializer fills
 * the type table before loading entities, because loading reads that table both to pick column
 * types and to decide queryability. After that, entity and entityNames read the scheme map, and
 * isQueryable checks a set of "entity.property" keys that holds only exclusions.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;

import java.util.ArrayList;
import java.util.HashMap;

public class QuickBooksSchemeMan {

    public static String MINOR_VERSION = "51";
    private static HashMap scheme;
    private static HashMap notQueryableMap;

    /**
     * Maps the resource's type names to dashboard types, with Boolean read as a number. Types
     * missing from this table fall back to string columns and are never queryable.
     */
    private static HashMap typesMap;
    static {
        typesMap = new HashMap();
        typesMap.put("String", DashboardDataType.STRING1);
        typesMap.put("Boolean", DashboardDataType.NUMBER);
        typesMap.put("Decimal", DashboardDataType.NUMBER);
        typesMap.put("BigDecimal", DashboardDataType.NUMBER);
        typesMap.put("Integer", DashboardDataType.NUMBER);
        typesMap.put("Positive Integer", DashboardDataType.NUMBER);
        typesMap.put("Date", DashboardDataType.DATE);
        typesMap.put("DateTime", DashboardDataType.DATE_TIME);

        loadEntities();
    }

    public static ArrayList entityNames() {
        return NativeDictionaryUtility.getKeys(scheme);
    }
    /**
     * Returns null for a name that is not in the resource.
     */
    public static JSONPropertiesMapping entity(String name) {
        return (JSONPropertiesMapping)scheme.get(name);
    }

    private static void loadEntities() {
        String json = NativeConnectorsUtility.loadResource(QuickBooksSchemeMan.class, "QuickBooksEntities.json");
        CPJSONObject entities = CPJSONObject.createFromString(json);
        scheme = new HashMap();
        notQueryableMap = new HashMap();
        ArrayList allNames = entities.getKeys();

        // Every entity gets a mapping in the scheme, even if all of its properties are skipped
        // below.
        for (int k = 0; k < allNames.size(); k++) {
            String entityName =  (String)allNames.get(k);

            ArrayList propList = entities.resolveListForKey(entityName);

            JSONPropertiesMapping mapping = new JSONPropertiesMapping();
            scheme.put(entityName, mapping);

            for (int i = 0; i < propList.size(); i++) {
                CPJSONObject prop = CPJSONObject.createFromJSONObject(propList.get(i));
                String name = prop.resolveStringForKey("Name");
                // SyncToken and MetaData never become columns.
                if (name.equals("SyncToken") || name.equals("MetaData"))
                    continue;

                // currently not supported
                if (NativeStringUtility.endsWith(name, "[0..n]"))
                    continue;

                // Properties of the complex types listed next are skipped entirely, as are
                // list-valued names ending in "[0..n]" above.
                String type = prop.resolveStringForKey("Type");

                // currently not supported
                if (type.equals("TelephoneNumber") || type.equals("WebSiteAddress") || type.equals("PhysicalAddress")  || type.equals("Line")  || type.equals("LinkedTxn") || type.equals("EmailAddress") || type.equals("CustomField") || type.equals("DeliveryInfo"))
                    continue;

                DashboardDataType dashboardType = dashboardDataType(type);

                // A missing Filterable flag counts as false, which makes the property
                // non-queryable.
                boolean filterable = prop.resolveBoolForKey("Filterable", false);

                // A reference type becomes a two-step path to its nested value field, read as a
                // string. For example, a filterable CustomerRef of type ReferenceType maps to the
                // path CustomerRef then value; because its type is not in typesMap, it is still
                // non-queryable.
                boolean isReference = NativeStringUtility.endsWith(type, "Ref") || 
                                      NativeStringUtility.endsWith(type, "RefType") ||
                                      type.equals("ReferenceType");

                if (isReference) {
                    ArrayList path = new ArrayList();
                    path.add(new JSONPathElement(name));
                    path.add(new JSONPathElement("value"));
                    mapping.addPathProperty(path, name, false, DashboardDataType.STRING1); // reference values are read as strings
                }
                else mapping.addProperty(name, dashboardType);

                // A property is queryable only when it is filterable and of a known type other
                // than Boolean; a non-queryable property can still be a column.
                if (!filterable || !typesMap.containsKey(type)) setNonQueryable(entityName, name);
                else {
                    // currently not supported
                    if (type.equals("Boolean")) setNonQueryable(entityName, name);
                }
            }
        }
    }

    private static DashboardDataType dashboardDataType(String qbType) {
        if (typesMap.containsKey(qbType)) return (DashboardDataType)typesMap.get(qbType);
        else return DashboardDataType.STRING1;
    }

    /**
     * Only the presence of the dotted key is checked; the stored value is never read.
     */
    private static void setNonQueryable(String entityName, String prop) {
        notQueryableMap.put(entityName + "." + prop, "");
    }

    /**
     * Pairs never recorded, including unknown entities, return true.
     */
    public static boolean isQueryable(String entity, String propName) {
        return !notQueryableMap.containsKey(entity + "." + propName);
    }
}
