/* Stand-in for LuaJava's LuaObject (not served by any registry): a Lua value held from Java, on luaj. */
package org.keplerproject.luajava;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class LuaObject {
    private final LuaState L;
    final LuaValue value;

    LuaObject(LuaState L, LuaValue value) {
        this.L = L;
        this.value = value;
    }

    /** Calls the value with the arguments; its first result comes back as Double, Boolean, String or LuaObject. */
    public Object call(Object[] args) throws LuaException {
        LuaValue[] luaArgs = new LuaValue[args.length];
        for (int i = 0; i < args.length; i++) {
            luaArgs[i] = CoerceJavaToLua.coerce(args[i]);
        }
        LuaValue ret;
        try {
            ret = value.invoke(LuaValue.varargsOf(luaArgs)).arg1();
        } catch (LuaError e) {
            throw new LuaException(e.getMessage());
        }
        switch (ret.type()) {
        case LuaValue.TNUMBER: return Double.valueOf(ret.todouble());
        case LuaValue.TBOOLEAN: return Boolean.valueOf(ret.toboolean());
        case LuaValue.TSTRING: return ret.tojstring();
        case LuaValue.TTABLE: return new LuaObject(L, ret);
        // A function or userdata result gives null here; LuaJava gives a LuaObject or the wrapped
        // Java object.
        default: return null;
        }
    }

    public int getTableLen() {
        return value.rawlen();
    }

    public String getString() {
        return value.tojstring();
    }
}
