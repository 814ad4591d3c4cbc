/*
 * Stand-in for JSR-172's Type: the XML schema type of an element's content, with its text form for the
 * simple types.
 */
package javax.microedition.xml.rpc;

public class Type {

	public static final Type BYTE = new Type();
	public static final Type STRING = new Type();

	protected Type() {
	}

	String toText(Object value) {
		return String.valueOf(value);
	}

	Object fromText(String text) {
		return this == BYTE ? (Object) Byte.valueOf(text.trim()) : text;
	}
}
