/*
 * Hands out single-letter table aliases in sequence starting at A, and reset restarts the sequence
 * from A.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.NativeStringUtility;

public class TableAliasGenerator {

    public TableAliasGenerator() {
        init();
    }
    
    private void init() {
        nextAlias = 'A';
    }
    
    public void reset() {
        init();
    }
    
    public String nextAlias() {
        String alias = NativeStringUtility.charToString(nextAlias);
        nextAlias++;

        return alias;
    }
    
    private char nextAlias;
}
