/* Stand-in for LuaJava's JavaFunction (not served by any registry): a Java function bound to a LuaState. */
package org.keplerproject.luajava;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;
}
