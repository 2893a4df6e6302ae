package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.datalayer.IFormattingService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

/**
 * Interval is based on the given Boundaries. An interval can be with two boundaries,
 * one boundary or zero boundaries. If it is with zero boundaries - it is invalid. Boundaries must be numbers.
 */
class Interval {
    /**
     * An invalid interval never contains a point.
     */
    private boolean _isValid;
    public boolean getIsValid() { return _isValid; }
    private boolean setIsValid(boolean value) { return (_isValid = value); }

    private double _lowBoundary;
    public double getLowBoundary() { return _lowBoundary; }
    private double setLowBoundary(double value) { return (_lowBoundary = value); }

    private double _highBoundary;
    public double getHighBoundary() { return _highBoundary; }
    private double setHighBoundary(double value) { return (_highBoundary = value); }

    /**
     * NaN marks a missing boundary. Every interval starts with both boundaries missing and is
     * invalid until a constructor succeeds.
     */
    private Interval() { setLowBoundary(setHighBoundary(Double.NaN)); }
    public Interval(Object lowBoundary, Object highBoundary) {
        this();

        double low = NativeDataLayerUtility.isNumber(lowBoundary) ? NativeDataLayerUtility.toDouble(lowBoundary) : Double.NaN;
        double high = NativeDataLayerUtility.isNumber(highBoundary) ? NativeDataLayerUtility.toDouble(highBoundary) : Double.NaN;
        // A non-numeric boundary leaves the interval invalid.
        if (Double.isNaN(low) || Double.isNaN(high)) return;
        // A reversed pair such as (20, 10) stays invalid, so it contains nothing. Equal boundaries
        // are kept, but that interval is empty because the low end is exclusive.
        if (low <= high) {
            this.setLowBoundary(low);
            this.setHighBoundary(high);
            this.setIsValid(true);
        }
    }

    /**
     * Use this constructor to create an interval with only one boundary.
     * @param point A sinlge point.
     * @param isLessThanPoint If true - the interval will be up to the point. Otherwise - the interval will be from the point.
     */
    public Interval(Object point, boolean isLessThanPoint) {
        this();

        double p = NativeDataLayerUtility.isNumber(point) ? NativeDataLayerUtility.toDouble(point) : Double.NaN;
        if (Double.isNaN(p)) { this.setIsValid(false); return; }

        // The single boundary is inclusive as an upper end and exclusive as a lower end, matching
        // isPointInside.
        if (isLessThanPoint) {
            this.setHighBoundary(p);
            this.setLowBoundary(Double.NaN);
            this.setIsValid(true);
        } else {
            this.setHighBoundary(Double.NaN);
            this.setLowBoundary(p);
            this.setIsValid(true);
        }
    }

    /**
     * Intervals are open below and closed above, so adjacent intervals never share a point. With
     * boundaries 10 and 20, the value 20 belongs to 10 to 20, and 20.5 belongs to the interval
     * above.
     */
    public boolean isPointInside(Object point) {
        double actualPoint = NativeDataLayerUtility.toDouble(point);
        if (getIsValid() == false || Double.isNaN(actualPoint)) return false;

        if (Double.isNaN(this.getLowBoundary()) && !Double.isNaN(this.getHighBoundary()) && actualPoint <= this.getHighBoundary()) return true; // up to the high boundary. No low boundary
        if (Double.isNaN(this.getHighBoundary()) && !Double.isNaN(this.getLowBoundary()) && actualPoint > this.getLowBoundary()) return true; // greate than the low boundary. No high boundary
        // Any NaN boundary makes these comparisons false.
        return actualPoint > this.getLowBoundary() && actualPoint <= this.getHighBoundary();
    }

    public String getStringRepresentation(IFormattingService formattingService) {
        // Without a formatting service, boundaries print through Double.toString, so 10 shows as
        // "10.0".
        String lowBounderyAsString = Double.toString(this.getLowBoundary());
        String highBounderyAsString = Double.toString(this.getHighBoundary());
        if (formattingService != null) {
            NumberFormattingSpec defaultFormatting = Caster.dynamicCast(formattingService.getDefaultFormattingSpec(DashboardDataType.NUMBER), NumberFormattingSpec.class);

            lowBounderyAsString = formattingService.formatNumber(this.getLowBoundary(), defaultFormatting, false);
            highBounderyAsString = formattingService.formatNumber(this.getHighBoundary(), defaultFormatting, false);
        }

        if (Double.isNaN(this.getLowBoundary())) return "[< " + highBounderyAsString + "]"; // starts from infinity
        if (Double.isNaN(this.getHighBoundary())) return "[> " + lowBounderyAsString + "]"; // ends with infinity

        return "[" + lowBounderyAsString + ", " + highBounderyAsString + "]";
    }
}
