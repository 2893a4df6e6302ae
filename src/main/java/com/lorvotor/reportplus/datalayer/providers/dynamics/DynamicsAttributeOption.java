/*
 * Pairs an option value with a DynamicsLocLabel, both given to the constructor; each setter stores
 * its argument as given, with no null check, and returns it.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsAttributeOption {
    private DynamicsAttributeOptionValue _optionValue;

    public DynamicsAttributeOptionValue setOptionValue(DynamicsAttributeOptionValue value) {
        _optionValue = value;
        return value;
    }

    public DynamicsAttributeOptionValue getOptionValue() {
        return _optionValue;
    }

    private DynamicsLocLabel _userLocLabel;

    public DynamicsLocLabel setUserLocLabel(DynamicsLocLabel value) {
        _userLocLabel = value;
        return value;
    }

    public DynamicsLocLabel getUserLocLabel() {
        return _userLocLabel;
    }

    /**
     * Both arguments are stored as given, not copied.
     */
    public DynamicsAttributeOption(DynamicsAttributeOptionValue attributeOptionValue, DynamicsLocLabel attributeLocLabel) {
        setOptionValue(attributeOptionValue);
        setUserLocLabel(attributeLocLabel);
    }
}
