/*
 * Wraps an integer radio technology code in a checked value that converts to and from text. The
 * constructor accepts only codes 0 to 3, toString turns a code into its name, and fromString turns
 * a name into a new instance.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class RadioType extends et.cqnl.util.Enum
{
    /**
     * The codes do not follow declaration order: LTE is 0, GSM 1, CDMA 2 and WCDMA 3. Together
     * they fill the range 0 to 3 that the constructor checks.
     */
    public static final int CDMA = 2;
    private static final String CDMA_S = "CDMA";
    public static final int GSM = 1;
    private static final String GSM_S = "GSM";
    public static final int LTE = 0;
    private static final String LTE_S = "LTE";
    public static final int WCDMA = 3;
    private static final String WCDMA_S = "WCDMA";


    public RadioType(final int enumVal)
    {
        super(enumVal);
        
        // The check runs after the base constructor, so for example 4 or -1 throws
        // IllegalArgumentException.
        if ((enumVal < 0) || (enumVal >= 4))
        {
            throw new IllegalArgumentException("Unsupported enum " + enumVal);
        }
    }
    
    
    @Override
    public String toString()
    {
        switch (_enumValue)
        {
            default:
            {
                throw new IllegalArgumentException();
            }
            
            case CDMA:
            {
                return CDMA_S;
            }
            
            case GSM:
            {
                return GSM_S;
            }
            
            case LTE:
            {
                return LTE_S;
            }
            
            case WCDMA:
            {
                return WCDMA_S;
            }
        }
    }
    

    /**
     * Matching ignores case, so "lte" or "Lte" gives code 0. A null argument throws
     * NullPointerException from equalsIgnoreCase, and unknown text throws IllegalArgumentException
     * carrying that text.
     */
    public static final RadioType fromString(final String enumAsString)
    {
        if (enumAsString.equalsIgnoreCase(LTE_S))
        {
            return new RadioType(LTE);
        }
        if (enumAsString.equalsIgnoreCase(GSM_S))
        {
            return new RadioType(GSM);
        }
        if (enumAsString.equalsIgnoreCase(CDMA_S))
        {
            return new RadioType(CDMA);
        }
        if (enumAsString.equalsIgnoreCase(WCDMA_S))
        {
            return new RadioType(WCDMA);
        }
        
        throw new IllegalArgumentException(enumAsString);
        
    }
    
}
