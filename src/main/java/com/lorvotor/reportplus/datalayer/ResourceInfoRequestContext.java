/*
 * BaseRequestContext subtype with no members of its own; it adds nothing beyond its parent's
 * behaviour.
 */
package com.lorvotor.reportplus.datalayer;

public class ResourceInfoRequestContext extends BaseRequestContext {

}
