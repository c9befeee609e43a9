/*
 * Wraps an int code from 0 to 2 as an operating mode named "Normal", "Eco" or "Dynamic". toString
 * gives the name for a code, and fromString parses a name in any letter case.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class Cq5OperatingMode extends et.cqnl.util.Enum {

    public static final int NORMAL = 0;
    private static final String NORMAL_S = "Normal";
    
    public static final int ECO = 1;
    private static final String ECO_S = "Eco";

    public static final int DYNAMIC = 2;
    private static final String DYNAMIC_S = "Dynamic";
    
    public Cq5OperatingMode( int inEnumValue ) {
        super ( inEnumValue );

        // For example, 3 or -1 throws IllegalArgumentException.
        if ( inEnumValue < 0 || inEnumValue >= 3 ) {
            throw new IllegalArgumentException( "Unsupported enum " + inEnumValue );
        }
    }

    public String toString() {
        switch ( _enumValue ) {
            case NORMAL: {
                return NORMAL_S;
            }
            case ECO: {
                return ECO_S;
            }
            case DYNAMIC: {
                return DYNAMIC_S;
            }
        }
        // Reached only if _enumValue holds a code outside 0 to 2, which the constructor rejects.
        throw new IllegalArgumentException();
    }

    /**
     * Matching ignores case, so "eco" and "ECO" both give code 1. Null throws
     * NullPointerException, and an unknown name throws IllegalArgumentException carrying that
     * name.
     */
    public static final Cq5OperatingMode fromString( String inString ) {
        if ( inString.equalsIgnoreCase( NORMAL_S ) ) {
            return new Cq5OperatingMode( NORMAL );
        }
        if ( inString.equalsIgnoreCase( ECO_S ) ) {
            return new Cq5OperatingMode ( ECO );
        }
        if ( inString.equalsIgnoreCase( DYNAMIC_S ) ) {
            return new Cq5OperatingMode( DYNAMIC );
        }
        throw new IllegalArgumentException( inString );
    }

}
