package com.af.v4.system.common.expression.core;

import com.af.v4.system.common.core.exception.LogicException;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.json.JsonParser;

/**
 * STAND-IN for the logic language's engine, which is not rebuilt here: the logic source is run as
 * JavaScript by Mozilla Rhino. parse() compiles it (a syntax error is a RuntimeException); run()
 * binds the call's params as the JS object {@code data}, plus the given globals, and answers the
 * value of the last statement (a JS object as JSONObject, an array as JSONArray). A script error
 * becomes a LogicException carrying the script's stack.
 */
public class Program {

    private static final String SOURCE_NAME = "logic";

    private final String source;

    public Program(String source) {
        this.source = source;
    }

    public void parse() {
        try (Context cx = enter()) {
            cx.compileString(source, SOURCE_NAME, 1, null);
        }
    }

    public Object run(JSONObject data, Map<String, Object> globals) {
        try (Context cx = enter()) {
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "data", new JsonParser(cx, scope).parseValue(data.toString()));
            globals.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
            return toJava(cx, scope, cx.evaluateString(scope, source, SOURCE_NAME, 1, null));
        } catch (RhinoException e) {
            throw new LogicException(e.details(), e.getScriptStackTrace());
        } catch (JsonParser.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private static Object toJava(Context cx, Scriptable scope, Object value) {
        if (value instanceof Wrapper wrapper) {
            return wrapper.unwrap();
        }
        if (value instanceof NativeArray) {
            return new JSONArray((String) NativeJSON.stringify(cx, scope, value, null, null));
        }
        if (value instanceof Scriptable) {
            return new JSONObject((String) NativeJSON.stringify(cx, scope, value, null, null));
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value == Undefined.instance ? null : value;
    }
}
