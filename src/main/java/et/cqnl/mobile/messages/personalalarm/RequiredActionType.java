/*
 * Wraps an integer required-action code that must lie between 0 and 2. toString and a
 * case-insensitive fromString convert between the codes and the names None, GetTasks and
 * GotoFailsafe.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class RequiredActionType extends et.cqnl.util.Enum
{
    public static final int GETTASKS = 1;
    private static final String GETTASKS_S = "GetTasks";
    public static final int GOTOFAILSAFE = 2;
    private static final String GOTOFAILSAFE_S = "GotoFailsafe";
    public static final int NONE = 0;
    private static final String NONE_S = "None";
    
    
    public RequiredActionType(final int enumVal)
    {
        super(enumVal);
        
        // A code of 3 or a negative code throws IllegalArgumentException once the base constructor
        // has run.
        if ((enumVal < 0) || (enumVal >= 3))
        {
            throw new IllegalArgumentException("Unsupported enum " + enumVal);
        }
    }
    
    
    @Override
    public String toString()
    {
        // The default case throws for any code other than the three constants, so toString never
        // returns a fallback name.
        switch (_enumValue)
        {
            default:
            {
                throw new IllegalArgumentException();
            }
            
            case GETTASKS:
            {
                return GETTASKS_S;
            }
            
            case GOTOFAILSAFE:
            {
                return GOTOFAILSAFE_S;
            }
            
            case NONE:
            {
                return NONE_S;
            }
        }
    }
    

    /**
     * "gettasks" and "GETTASKS" both give code 1. Unknown text throws IllegalArgumentException,
     * and null throws NullPointerException from equalsIgnoreCase.
     */
    public static final RequiredActionType fromString(final String enumAsString)
    {
        if (enumAsString.equalsIgnoreCase(NONE_S))
        {
            return new RequiredActionType(NONE);
        }
        if (enumAsString.equalsIgnoreCase(GETTASKS_S))
        {
            return new RequiredActionType(GETTASKS);
        }
        if (enumAsString.equalsIgnoreCase(GOTOFAILSAFE_S))
        {
            return new RequiredActionType(GOTOFAILSAFE);
        }
        
        throw new IllegalArgumentException(enumAsString);
        
    }
    
}
