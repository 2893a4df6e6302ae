/*
 * Lets an implementer expose the ISqlDataStore it works with.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.reveal.core.sql.ISqlDataStore;

public interface IProvideSqlDataStore {
    ISqlDataStore getSqlDataStore();
}
