/*
 * Enumerates user types, each carrying the numeric code returned by getType, numbered 1 to 6 in
 * declaration order.
 */
package ch.dalnelin.privatalk.commons.data;

public enum USER_TYPE {
    DEMO1( 1 ),
    DEMO5( 2 ),
    SOLO1( 3 ),
    TEAM5( 4 ),
    SME25( 5 ),
    LIGHT( 6 );

    int type;

    USER_TYPE( int i ) {
        type = i;
    }
    public int getType() {
        return type;
    }
}
