/*
 * STAND-IN for the browser's JavaScript bridge, which the browser's Java plug-in supplied and
 * which the JDK here lacks (its JSObject has no getWindow). Only the members fisCD calls. The
 * window it gives answers navigator.appName "Netscape", navigator.appVersion "5.0" and
 * window.name ""; eval and call run nothing: they keep what they were sent, in order, in sent,
 * and return null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Vector;

public class JSObject
{
	/** Every script and call sent to any window, in order. */
	public static final Vector sent = new Vector();

	private final Hashtable members = new Hashtable();

	private JSObject() {}

	public static JSObject getWindow(Applet applet)
	{
		JSObject window = new JSObject();
		JSObject navigator = new JSObject();
		navigator.members.put("appName", "Netscape");
		navigator.members.put("appVersion", "5.0");
		JSObject self = new JSObject();
		self.members.put("name", "");
		window.members.put("navigator", navigator);
		window.members.put("window", self);
		return window;
	}

	public Object getMember(String name)
	{
		return members.get(name);
	}

	public Object eval(String script)
	{
		sent.addElement(script);
		return null;
	}

	/**
	 * Ignores args, which the real bridge passes to the JavaScript function.
	 */
	public Object call(String function, Object[] args)
	{
		sent.addElement(function);
		return null;
	}
}
