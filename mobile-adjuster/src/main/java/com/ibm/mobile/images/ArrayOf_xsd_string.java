/*
 * Holds a string array exchanged with the image web service and maps it to and from the JSR 172
 * SOAP runtime. populateTypeMap describes the type as a complex type with one repeated string
 * element and caches it in a shared table. serialize packs the array into a one-slot Object array,
 * and deserialize unpacks that same shape.
 */
package com.ibm.mobile.images;

import java.util.Hashtable;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public class ArrayOf_xsd_string {

	private String[] string;

	public String[] getString() {
		return string;
	}

	public void setString(String[] string) {
		this.string = string;
	}

	/**
	 * The field is null until an array is set, so the indexed accessors throw if it is still null
	 * or the index is out of range.
	 */
	public String getString(int i0) {
		return string[i0];
	}

	public void setString(int i0, String value) {
		string[i0] = value;
	}
	
	
	  /**
	   * Returns the cached type when its key is already in the table, so repeated calls share one
	   * instance; a null table is replaced by a new local one whose entry the caller never sees.
	   */
	  public static Type populateTypeMap(QName qname, Hashtable typeMap) {
		    if (typeMap == null) {
		      typeMap = new Hashtable();
		    }
		    String complexTypeName = "com_ibm_mobile_logic_images_ArrayOf_xsd_string";
		    if(typeMap.containsKey(complexTypeName)) {
		      return(Type) typeMap.get(complexTypeName);
		    }
		    ComplexType com_ibm_mobile_logic_images_ArrayOf_xsd_string = new ComplexType();
		    com_ibm_mobile_logic_images_ArrayOf_xsd_string.elements =
		            new Element[1];   
		    QName __QNAME_string = new QName("","string");
		    // The arguments are min occurs 0, max occurs -1 for unbounded, and nillable, so the
		    // array may be empty, any length or nil.
		    Element __ELEM_string = new Element(__QNAME_string,Type.STRING,0,-1,true);
		    com_ibm_mobile_logic_images_ArrayOf_xsd_string.elements[0] = __ELEM_string;
		    typeMap.put(complexTypeName,com_ibm_mobile_logic_images_ArrayOf_xsd_string);
		    return com_ibm_mobile_logic_images_ArrayOf_xsd_string;
		  }


		  //DO NOT REMOVE THIS VARIABLE!
		  private boolean recursionCheck = false;

		  public Object serialize() throws JAXRPCException {
		    if (this.recursionCheck) {
		      throw new JAXRPCException(
		              "An instance of " + this.getClass().getName() +
		              " exists in a circular reference." +
		              "  Serialization of this instance will fail.");
		    }
		    // The flag is set only while the field is read and is cleared before returning, so
		    // back-to-back calls each pass the check.
		    this.recursionCheck = true;
		    Object[] objs = {getString()};
		    this.recursionCheck = false;
		    return objs;
		  }

		  public void deserialize(Object soapStruct) {
		    Object[] values = (Object[])soapStruct;
		    // Null input or a length other than one leaves the field unchanged; an argument that
		    // is not an Object array fails the cast above with ClassCastException.
		    if (values == null || values.length != 1) return;
		    setString((String [])values[0]);
		  }
}
