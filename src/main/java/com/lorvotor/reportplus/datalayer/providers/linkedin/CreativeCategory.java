package com.lorvotor.reportplus.datalayer.providers.linkedin;

/**
 * The category of creatives, shows what type of creatives to return in analytics data
 *
 */
public enum CreativeCategory
{
    /**
     * shares  of LinkedIn posts for each creative
     */
    SHARES(0),

    /**
     * Posts of LinkedIn posts for each creative
     */
    POSTS(1),

    /**
     * IN_MAIL contents of LinkedIn posts for each creative
     */
    IN_MAIL_CONTENTS(2),

    /**
     * Campaign contents of LinkedIn posts for each creative
     */
    CAMPAIGNS(3);

    private int _value;
    public int getValue()
    {
        return _value;
    }

    CreativeCategory(int value)
    {
        _value = value;
    }

    /**
     * Maps the numeric value used by getValue back to a constant. Any other number, for example 7
     * or -1, yields __DEFAULT, which is SHARES.
     */
    public static CreativeCategory valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return SHARES;
            case 1:
                return POSTS;
            case 2:
                return IN_MAIL_CONTENTS;
            case 3:
                return CAMPAIGNS;
            default:
                return __DEFAULT;
        }
    }
    /**
     * Declared after the constants so that SHARES already exists when this field is initialised.
     */
    public static final  CreativeCategory __DEFAULT = SHARES;
}
