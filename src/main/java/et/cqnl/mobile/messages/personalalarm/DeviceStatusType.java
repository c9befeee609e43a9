/*
 * Wraps an int code from 0 to 5 as a device status: inactive, ok, unknown, warning, error or
 * disconnected. Each code maps to and from a display name. The constructor rejects other codes,
 * toString returns the name, and fromString parses names regardless of case.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class DeviceStatusType extends et.cqnl.util.Enum {

    public static final int INACTIVE = 0;
    private static final String INACTIVE_S = "InActive";
    
    public static final int OK = 1;
    private static final String OK_S = "Ok";

    public static final int UNKNOWN = 2;
    private static final String UNKNOWN_S = "Unknown";

    public static final int WARNING = 3;
    private static final String WARNING_S = "Warning";

    public static final int ERROR = 4;
    private static final String ERROR_S = "Error";

    public static final int DISCONNECTED = 5;
    private static final String DISCONNECTED_S = "Disconnected";
    
    public DeviceStatusType( int inEnumValue ) {
        super ( inEnumValue );

        // Codes 0 to 5 are valid; 6 or any negative code throws IllegalArgumentException.
        if ( inEnumValue < 0 || inEnumValue >= 6 ) {
            throw new IllegalArgumentException( "Unsupported enum " + inEnumValue );
        }
    }

    public String toString() {
        switch ( _enumValue ) {
            case INACTIVE: {
                return INACTIVE_S;
            }
            case OK: {
                return OK_S;
            }
            case UNKNOWN: {
                return UNKNOWN_S;
            }
            case WARNING: {
                return WARNING_S;
            }
            case ERROR: {
                return ERROR_S;
            }
            case DISCONNECTED: {
                return DISCONNECTED_S;
            }
        }
        // Reached only when _enumValue lies outside 0 to 5, which the constructor rejects.
        throw new IllegalArgumentException();
    }

    /**
     * Comparison ignores case, so "WARNING" yields code 3, whose toString is "Warning", and a
     * round trip therefore normalises case. The inactive name is spelled "InActive", which
     * "inactive" also matches. Unknown text throws IllegalArgumentException carrying that text,
     * and null throws NullPointerException.
     */
    public static final DeviceStatusType fromString( String inString ) {
        if ( inString.equalsIgnoreCase( INACTIVE_S ) ) {
            return new DeviceStatusType( INACTIVE );
        }
        if ( inString.equalsIgnoreCase( OK_S ) ) {
            return new DeviceStatusType( OK );
        }
        if ( inString.equalsIgnoreCase( UNKNOWN_S ) ) {
            return new DeviceStatusType( UNKNOWN );
        }
        if ( inString.equalsIgnoreCase( WARNING_S ) ) {
            return new DeviceStatusType( WARNING );
        }
        if ( inString.equalsIgnoreCase( ERROR_S ) ) {
            return new DeviceStatusType( ERROR );
        }
        if ( inString.equalsIgnoreCase( DISCONNECTED_S ) ) {
            return new DeviceStatusType( DISCONNECTED );
        }
        throw new IllegalArgumentException( inString );
    }

}
