package com.lorvotor.reportplus.dashboardmodel;

// Marker interface for types that can be deserialized from JSON
public interface IJSONDeserializable {
}
