/*
 * Stand-in for the browser's LiveConnect (not the browser itself): the page's window is the global of one
 * Nashorn JavaScript engine, in which the page script runs (`window` names that global). Only the members
 * the applet calls are here. Like a browser's one JavaScript thread, one call runs in the window at a time.
 */
package netscape.javascript

import java.applet.Applet
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror

class JSObject {
	private static final Object LOCK = new Object()
	private static JSObject window
	private final ScriptObjectMirror object

	private JSObject(ScriptObjectMirror object) {
		this.object = object
	}

	static JSObject getWindow(Applet applet) {
		synchronized (LOCK) {
			if (window == null) {
				def engine = new NashornScriptEngineFactory().getScriptEngine()
				window = new JSObject((ScriptObjectMirror) engine.eval("var window = this; this"))
			}
			return window
		}
	}

	Object eval(String script) {
		synchronized (LOCK) { return toJava(object.eval(script)) }
	}

	Object getMember(String name) {
		synchronized (LOCK) { return toJava(object.getMember(name)) }
	}

	Object getSlot(int index) {
		synchronized (LOCK) { return toJava(object.getSlot(index)) }
	}

	void setMember(String name, Object value) {
		synchronized (LOCK) { object.setMember(name, toScript(value)) }
	}

	Object call(String name, Object[] args) {
		synchronized (LOCK) { return toJava(object.callMember(name, args.collect { toScript(it) } as Object[])) }
	}

	private static Object toJava(Object value) {
		if (ScriptObjectMirror.isUndefined(value)) {
			return null
		}
		return value instanceof ScriptObjectMirror ? new JSObject(value) : value
	}

	// Java values arrive as plain JavaScript values: numbers as JavaScript numbers, text as strings
	private static Object toScript(Object value) {
		if (value instanceof JSObject) {
			return value.object
		}
		if (value instanceof Number && !(value instanceof Integer)) {
			return value.doubleValue()
		}
		return value instanceof CharSequence || value instanceof java.util.Date ? value.toString() : value
	}
}
