/*
 * Stand-in for LuaJava's LuaState (not served by any registry): the calls main.java makes, on luaj,
 * with a value stack as in the C API.
 */
package org.keplerproject.luajava;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

public class LuaState {
    public static final int LUA_ERRRUN = 2;
    public static final int LUA_ERRSYNTAX = 3;
    public static final int LUA_ERRMEM = 4;
    public static final int LUA_ERRERR = 5;

    private final Globals globals = new Globals();
    private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

    LuaState() {
        LoadState.install(globals);
        LuaC.install(globals);
    }

    public void openLibs() {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());
        globals.load(new JseOsLib());
    }

    public void close() {
        // Only the value stack is emptied, where LuaJava's close frees the native Lua state.
        stack.clear();
    }

    /** Pushes the compiled chunk, or its error message with LUA_ERRSYNTAX. */
    public int LloadBuffer(byte[] buff, String name) {
        try {
            stack.add(globals.load(new ByteArrayInputStream(buff), name, "bt", globals));
            return 0;
        } catch (LuaError e) {
            stack.add(LuaValue.valueOf(e.getMessage()));
            return LUA_ERRSYNTAX;
        }
    }

    /** Calls the function below nArgs arguments; pushes nResults results (all when negative), or the error message with LUA_ERRRUN. */
    public int pcall(int nArgs, int nResults, int errFunc) {
        // errFunc is ignored, where Lua would run that handler on a runtime error.
        int base = stack.size() - nArgs - 1;
        LuaValue fn = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nArgs]);
        setTop(base);
        try {
            Varargs ret = fn.invoke(LuaValue.varargsOf(args));
            int n = nResults < 0 ? ret.narg() : nResults;
            for (int i = 1; i <= n; i++) {
                stack.add(ret.arg(i));
            }
            return 0;
        } catch (LuaError e) {
            stack.add(LuaValue.valueOf(e.getMessage()));
            return LUA_ERRRUN;
        }
    }

    private LuaValue get(int idx) {
        return stack.get(idx < 0 ? stack.size() + idx : idx - 1);
    }

    private void setTop(int top) {
        int n = top < 0 ? stack.size() + top + 1 : top;
        while (stack.size() > n) {
            stack.remove(stack.size() - 1);
        }
        while (stack.size() < n) {
            stack.add(LuaValue.NIL);
        }
    }

    public boolean isString(int idx) {
        return get(idx).isstring();
    }

    public String toString(int idx) {
        LuaValue v = get(idx);
        return v.isstring() ? v.tojstring() : null;
    }

    public void pop(int n) {
        setTop(-n - 1);
    }

    public void pushJavaObject(Object obj) {
        stack.add(CoerceJavaToLua.coerce(obj));
    }

    public void setGlobal(String name) {
        globals.set(name, get(-1));
        pop(1);
    }

    public LuaObject getLuaObject(String globalName) {
        return new LuaObject(this, globals.get(globalName));
    }

    public LuaObject getLuaObject(LuaObject parent, int index) throws LuaException {
        if (!parent.value.istable()) {
            throw new LuaException("not a table");
        }
        return new LuaObject(this, parent.value.get(index));
    }
}
