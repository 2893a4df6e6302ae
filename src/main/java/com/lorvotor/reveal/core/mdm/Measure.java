/*
 * A model attribute used as a measure; it adds nothing to Attribute's fields.
 */
package com.lorvotor.reveal.core.mdm;

@SuppressWarnings("all")
public class Measure extends Attribute {
	
}
