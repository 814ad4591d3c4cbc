/*
 * Stand-in for JSR-172's Element: a named element of a type; one that may occur more than once holds an array
 * (byte[] of BYTE, String[] of STRING, Object[] otherwise). maxOccurs -1 is unbounded.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

public class Element extends Type {

	public final QName name;
	public final Type contentType;
	public final int minOccurs;
	public final int maxOccurs;
	public final boolean isNillable;

	public Element(QName name, Type type, int minOccurs, int maxOccurs, boolean nillable) {
		this.name = name;
		this.contentType = type;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.isNillable = nillable;
	}

	boolean isArray() {
		return maxOccurs == -1 || maxOccurs > 1;
	}
}
