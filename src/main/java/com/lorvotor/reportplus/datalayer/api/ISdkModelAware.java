/*
 * Paired hooks that prepare a metadata item for the SDK model and undo that preparation.
 */
package com.lorvotor.reportplus.datalayer.api;

public  interface ISdkModelAware
{
void prepareForSdkModel(MetadataItem instance);
void unprepareForSdkModel(MetadataItem instance);
}
