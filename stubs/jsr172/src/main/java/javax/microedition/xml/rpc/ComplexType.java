/*
 * Stand-in for JSR-172's ComplexType: a sequence of elements; its value is an Object[] with one slot each.
 */
package javax.microedition.xml.rpc;

public class ComplexType extends Type {

	public Element[] elements;

	public ComplexType() {
	}
}
