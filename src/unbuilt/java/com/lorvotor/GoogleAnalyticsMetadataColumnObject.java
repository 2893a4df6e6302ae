/*
 * Holds descriptive metadata for one Google Analytics column as simple string and boolean
 * properties. Each setter stores its value and returns it. The constructor sets only the id name,
 * and copyFrom fills in the rest from another instance.
 */
package com.lorvotor;

    public class GoogleAnalyticsMetadataColumnObject
    {
        private String _addedInApiVersion;
        /**
         * Setters return the value they store, so an assignment can be used inside an expression;
         * every other setter here follows the same pattern.
         */
        public String setAddedInApiVersion(String value) { _addedInApiVersion = value; return value; }
        public String getAddedInApiVersion() { return _addedInApiVersion; }

        private boolean _allowedInSegements;
        public boolean setAllowedInSegements(boolean value) { _allowedInSegements = value; return value; }
        public boolean getAllowedInSegements() { return _allowedInSegements; }

        private String _columnDataType;
        public String setColumnDataType(String value) { _columnDataType = value; return value; }
        public String getColumnDataType() { return _columnDataType; }

        private String _columnType;
        public String setColumnType(String value) { _columnType = value; return value; }
        public String getColumnType() { return _columnType; }

        private String _description;
        public String setDescription(String value) { _description = value; return value; }
        public String getDescription() { return _description; }

        private String _group;
        public String setGroup(String value) { _group = value; return value; }
        public String getGroup() { return _group; }

        private String _idName;
        public String setIdName(String value) { _idName = value; return value; }
        public String getIdName() { return _idName; }

        private String _replacedBy;
        public String setReplacedBy(String value) { _replacedBy = value; return value; }
        public String getReplacedBy() { return _replacedBy; }

        private String _status;
        public String setStatus(String value) { _status = value; return value; }
        public String getStatus() { return _status; }

        private String _uiName;
        public String setUiName(String value) { _uiName = value; return value; }
        public String getUiName() { return _uiName; }

        public GoogleAnalyticsMetadataColumnObject(String columnId)
        {
            // Only the id name is set; every other property starts null, or false for the
            // allowed-in-segments flag.
            this.setIdName(columnId);
        }

        /**
         * Copies every property except the id name, so this object keeps its own column id while
         * taking the rest of the other's metadata. The source must not be null, since its getters
         * are called directly.
         */
        public void copyFrom(GoogleAnalyticsMetadataColumnObject o)
        {
            this.setAddedInApiVersion(o.getAddedInApiVersion());
            this.setAllowedInSegements(o.getAllowedInSegements());
            this.setColumnDataType(o.getColumnDataType());
            this.setColumnType(o.getColumnType());
            this.setDescription(o.getDescription());
            this.setGroup(o.getGroup());
            this.setReplacedBy(o.getReplacedBy());
            this.setStatus(o.getStatus());
            this.setUiName(o.getUiName());
        }
    }
