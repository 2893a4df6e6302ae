/*
 * Builds a verify-connection request from a JSON map: the parent class reads its fields from the
 * map first, then the "identifier" entry is stored.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;

import java.util.HashMap;

public class AdditionalMetadataRequestDTO extends ProviderVerifyConnectionRequest {

  private String _identifier;
  public String setIdentifier(String value)
  { return _identifier = value; }
  public String getIdentifier()
  { return _identifier; }

  public AdditionalMetadataRequestDTO(HashMap json) {
    super(json);
    setIdentifier(JsonUtility.loadString(json, "identifier"));
  }
}
