/*
 * Casts the object to the given class if it is an instance of it, and otherwise returns null,
 * including when the object is null.
 */
package com.lorvotor.controls;

public class Caster
{
    public static <T> T dynamicCast(Object object, Class<T> castClass)
    {
        if (castClass.isInstance(object)) {
            return (T)object;
        }           

        return null;
    }
}
