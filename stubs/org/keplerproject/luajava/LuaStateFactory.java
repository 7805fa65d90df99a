/* Stand-in for LuaJava's LuaStateFactory (not served by any registry): hands out LuaStates that run on luaj. */
package org.keplerproject.luajava;

public class LuaStateFactory {
    public static LuaState newLuaState() {
        return new LuaState();
    }
}
