/*
 * Supplies the fixed column layout for marketing-cloud records of a given object type. The public
 * lookup compares the requested type with the single known type name. On a match it returns a
 * newly built list of columns, each made by a small factory that sets the name, label and data
 * type. Any other type yields null, so callers must check the result. The only shared state is the
 * public static type name, which is mutable and read on every lookup.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class SalesForceMarketingCloudSchemaProvider {
    /**
     * This field is not final, so reassigning it changes which type string the lookup accepts.
     */
    public static String sendObjectType = "Send";

    /**
     * For example, "Send" returns a new 33-column list, while "send" (the comparison is
     * case-sensitive) or any other string returns null. A null objectType throws
     * NullPointerException because equals is called on it.
     */
    public static ArrayList < TableSchemaColumn > getSchemaForObjectType(String objectType) {
        if (objectType.equals(sendObjectType)) {
            return getSchemaForSendObjectType();
        }

        return null;
    }

    /**
     * A new list is built on every call, so callers may change the result without affecting later
     * calls. Column order follows the add order: 16 generic send fields, then 4 sent counts, then
     * 13 not-sent counts.
     */
    private static ArrayList < TableSchemaColumn > getSchemaForSendObjectType() {
        ArrayList < TableSchemaColumn > schema = new ArrayList < TableSchemaColumn > ();

        //Generic Send Fields
        schema.add(createSchemaColumn("ID", "Send ID", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("Status", "Send status", DashboardDataType.STRING1));
        // Timestamps, including the send window bounds further down, are typed DATE_TIME.
        schema.add(createSchemaColumn("SentDate", "Sent date", DashboardDataType.DATE_TIME));
        schema.add(createSchemaColumn("CreatedDate", "Created date", DashboardDataType.DATE_TIME));
        schema.add(createSchemaColumn("ModifiedDate", "Modified date", DashboardDataType.DATE_TIME));
        schema.add(createSchemaColumn("FromAddress", "Email from address", DashboardDataType.STRING1));
        schema.add(createSchemaColumn("FromName", "Email from name", DashboardDataType.STRING1));
        schema.add(createSchemaColumn("BCCEmail", "Email bcc address", DashboardDataType.STRING1));
        schema.add(createSchemaColumn("Subject", "Email subject", DashboardDataType.STRING1));
        schema.add(createSchemaColumn("EmailName", "Email name", DashboardDataType.STRING1));
        schema.add(createSchemaColumn("SendLimit", "Send limit", DashboardDataType.NUMBER));
        // Flag-like fields such as IsAlwaysOn and IsMultipart are typed NUMBER here, not a boolean
        // type.
        schema.add(createSchemaColumn("IsAlwaysOn", "Is always on", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("IsMultipart", "Is multipart", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("PreviewURL", "Preview URL", DashboardDataType.STRING1));
        schema.add(createSchemaColumn("SendWindowClose", "Send window close", DashboardDataType.DATE_TIME));
        schema.add(createSchemaColumn("SendWindowOpen", "Send window open", DashboardDataType.DATE_TIME));

        //Sent Fields
        schema.add(createSchemaColumn("NumberSent", "Emails sent", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("NumberDelivered", "Emails delivered", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("UniqueOpens", "Emails opens (unique)", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("UniqueClicks", "Emails clicks (unique)", DashboardDataType.NUMBER));

        //Not Sent Fields
        schema.add(createSchemaColumn("NumberTargeted", "Emails targeted", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("SoftBounces", "Soft bounces", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("HardBounces", "Hard bounces", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("OtherBounces", "Other bounces", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("NumberErrored", "Emails errored", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("ForwardedEmails", "Emails forwarded", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("Duplicates", "Duplicate addresses", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("MissingAddresses", "Missing addresses", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("InvalidAddresses", "Invalid addresses", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("Unsubscribes", "Unsubscribes", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("NumberExcluded", "Recipients excluded", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("ExistingUndeliverables", "Existing undeliverables", DashboardDataType.NUMBER));
        schema.add(createSchemaColumn("ExistingUnsubscribes", "Existing unsubscribes", DashboardDataType.NUMBER));

        return schema;
    };

    /**
     * Each call creates a separate TableSchemaColumn. The first argument becomes the column name
     * and the second the label shown to users.
     */
    private static TableSchemaColumn createSchemaColumn(String name, String label, DashboardDataType dataType) {
        TableSchemaColumn schemaColumn = new TableSchemaColumn();
        schemaColumn.setName(name);
        schemaColumn.setLabel(label);
        schemaColumn.setType(dataType);
        return schemaColumn;
    }
}
