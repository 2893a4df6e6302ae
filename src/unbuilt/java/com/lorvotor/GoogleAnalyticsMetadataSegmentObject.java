/*
 * Holds the properties of one Google Analytics segment as plain strings, each with a setter that
 * stores and returns the value.
 */
package com.lorvotor;

    public class GoogleAnalyticsMetadataSegmentObject
    {
        private String _segmentType;
        public String setSegmentType(String value) { _segmentType = value; return value; }
        public String getSegmentType() { return _segmentType; }

        private String _definition;
        public String setDefinition(String value) { _definition = value; return value; }
        public String getDefinition() { return _definition; }

        private String _idName;
        public String setIdName(String value) { _idName = value; return value; }
        public String getIdName() { return _idName; }

        private String _segmentId;
        public String setSegmentId(String value) { _segmentId = value; return value; }
        public String getSegmentId() { return _segmentId; }

        private String _selfLink;
        public String setSelfLink(String value) { _selfLink = value; return value; }
        public String getSelfLink() { return _selfLink; }

        private String _uiName;
        public String setUiName(String value) { _uiName = value; return value; }
        public String getUiName() { return _uiName; }

        public GoogleAnalyticsMetadataSegmentObject(String segmentId){
            // The constructor argument is stored as the id name; the separate segment id property
            // stays null until setSegmentId is called.
            this.setIdName(segmentId);
        }
    }
