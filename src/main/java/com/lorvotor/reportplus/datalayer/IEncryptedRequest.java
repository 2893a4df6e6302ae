package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.StringForObjectBlock;

import java.util.HashMap;

/**
 * IRequest, which can encrypt sensitive data with the request execution key persisted on the server
 */
public interface IEncryptedRequest {

    /**
     * keyProvider supplies the key used to encrypt the sensitive entries in the JSON map.
     */
    HashMap toJsonWithEncriptedData(StringForObjectBlock keyProvider);
}
