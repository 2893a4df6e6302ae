/*
 * Empty class with no members or behavior.
 */
package com.lorvotor.system;

public class Dummy {
}
