package org.synebex;

/** An object that looks up and retrieves the value of a symbol.
 *
 */
public interface ValueLookup {
    /** Looks up the value of a symbol.
     * 
     *  @param symbol The symbol's name.
     *  @return The symbol's value.
     */
    Object lookup(String symbol);
}
