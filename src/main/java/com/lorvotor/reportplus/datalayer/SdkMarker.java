/*
 * Empty class with no fields or methods; it carries no state or behaviour of its own.
 */
package com.lorvotor.reportplus.datalayer;

public class SdkMarker {
}
