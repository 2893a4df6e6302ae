package com.lorvotor.reportplus.datalayer;

public class MetricValue{

    /**
     * The name of the item.
     */
        private String _name;
        /**
         * The name of the item.
         */
        public String setName(String value){ _name = value; return value; }
        /**
         * The name of the item.
         */
        public String getName(){ return _name; }
    /**
     * The value for the metric.
     */
        private double _value;
        /**
         * The value for the metric.
         */
        public double setValue(double value){ _value = value; return value; }
        /**
         * The value for the metric.
         */
        public double getValue(){ return _value; }
    /**
     * Pairs a metric name with its numeric value. Both are stored as given, with no check for a
     * null name or a NaN value.
     */
    public MetricValue(String name, double value){
        
        setName(name);
        setValue(value);
    }
}
