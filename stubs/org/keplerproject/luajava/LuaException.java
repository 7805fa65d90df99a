/* Stand-in for LuaJava's LuaException (not served by any registry): a Lua error seen from Java. */
package org.keplerproject.luajava;

public class LuaException extends Exception {
    public LuaException(String str) {
        super(str);
    }
}
