/*
 * Abstract base type with no members; subclasses supply everything themselves.
 */
package com.lorvotor.reportplus.datalayer;

public abstract class CustomQuery {

}
