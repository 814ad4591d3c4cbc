/*
 * Client-side proxy that sends each ManagerService call as a SOAP operation through the JSR 172
 * runtime. On first use, each method builds the Element descriptions of its request and response
 * and caches them in the per-stub typeMap. It then creates an Operation, copies the stub's
 * properties onto it, and invokes it with the arguments in declared element order. Properties
 * start with only the endpoint address, built from the configured host and port, and only names in
 * the shared propertyNames list can be set or read.
 */
package com.ibm.mobile.images;

import com.ibm.mobile.adjuster.service.MobileConstants;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;

public class ManagerServiceSoap_Stub  implements Stub, ManagerService {
	
  /**
   * Read once when the class loads, so later changes to the configured host or port reach a stub
   * only if its endpoint is reset through _setProperty.
   */
  private static String webSvcHost = MobileConstants.get(MobileConstants.IMG_SERVERADDR);
  private static String webSvcPort = MobileConstants.get(MobileConstants.IMG_SERVERPORT);

  public Operation operation = null;
  /**
   * Keyed by strings such as __ELEM_uploadImage; holds the request and response Elements of each
   * operation plus the array type added by ArrayOf_xsd_string.
   */
  public Hashtable typeMap = new Hashtable();
  /**
   * Values must be String, except the session-maintain entry, which must be Boolean, because
   * setPropertiesOnOperation casts them that way.
   */
  public Hashtable properties = new Hashtable();
  /**
   * This list is static and shared by all stubs; the constructor fills it with the four names only
   * once, while it is still empty.
   */
  public static Vector propertyNames = new Vector();

  public ManagerServiceSoap_Stub() {
    // The endpoint is the only property set by default; it joins the static host and port with the
    // fixed service path.
    this.properties.put(Stub.ENDPOINT_ADDRESS_PROPERTY,
            "http://" + webSvcHost + ":" + webSvcPort + "/claimimages/services/ManagerService");
    // Locking the shared list means concurrently built stubs see it either empty or complete, so
    // the four names are added only once.
    synchronized (propertyNames) {
      if (propertyNames.isEmpty()) {
        this.propertyNames.addElement(Stub.ENDPOINT_ADDRESS_PROPERTY);
        this.propertyNames.addElement(Stub.USERNAME_PROPERTY);
        this.propertyNames.addElement(Stub.PASSWORD_PROPERTY);
        this.propertyNames.addElement(Stub.SESSION_MAINTAIN_PROPERTY);
      }
    }
  }

  /**
   * Names outside the four listed ones are rejected with JAXRPCException; accepted values are
   * stored unchecked and are only cast when an operation is invoked.
   */
  public void _setProperty(String name, Object value) throws JAXRPCException {
    if (!this.propertyNames.contains(name))
      throw new JAXRPCException("property not supported: " + name);
    properties.put(name, value);
  }

  public Object _getProperty(String name) throws JAXRPCException {
    if (!this.propertyNames.contains(name))
      throw new JAXRPCException("property not supported: " + name);
    return properties.get(name);
  }

  /**
   * Copies every stored property onto the operation; a session-maintain value that is not Boolean,
   * or any other value that is not String, throws ClassCastException here.
   */
  private void setPropertiesOnOperation(Operation operation) throws JAXRPCException {
    Enumeration iterator = this.properties.keys();
    while (iterator.hasMoreElements()) {
      String s = (String) iterator.nextElement();
      if (s.equals(Stub.SESSION_MAINTAIN_PROPERTY)) {
        operation.setProperty(s, ((Boolean) this.properties.get(s)).toString());
      } else {
        operation.setProperty(s, (String) this.properties.get(s));
      }
    }
  }

  /**
   * Sends a request with no parameters and returns the single string in the response, which may be
   * null because the element is nillable.
   */
  public String testRepositoryConnection() throws RemoteException, JAXRPCException {
    Element[] inputTypes = new Element[0];
    Element __ELEM_testRepositoryConnection = null;
    QName __QNAME_testRepositoryConnection = null;
    Object[] inputObjects = new Object[0];
    Element[] outTypes = new Element[1];
    Element __ELEM_testRepositoryConnectionResponse = null;
    QName __QNAME_testRepositoryConnectionResponse = null;
    Object[] returnObjectArray = null;
    Object returnObject = null;
    // Only the request key is tested because the else branch always stores both keys together.
    if (this.typeMap.containsKey("__ELEM_testRepositoryConnection")) {
      __ELEM_testRepositoryConnection = (Element) this.typeMap.get("__ELEM_testRepositoryConnection");
      __ELEM_testRepositoryConnectionResponse = (Element) this.typeMap.get("__ELEM_testRepositoryConnectionResponse");
    } else {
      QName __QNAME_testRepositoryConnectionReturn = new QName("", "testRepositoryConnectionReturn");
      // Min 0, max 1, nillable: the return string may be absent or nil.
      Element __ELEM_testRepositoryConnectionReturn = new Element(__QNAME_testRepositoryConnectionReturn, Type.STRING, 0, 1, true);
      outTypes[0] = __ELEM_testRepositoryConnectionReturn;
      ComplexType testRepositoryConnection = new ComplexType();
      testRepositoryConnection.elements = inputTypes;
      __QNAME_testRepositoryConnection = new QName("http://images.logic.mobile.ibm.com", "testRepositoryConnection");
      __ELEM_testRepositoryConnection = new Element(__QNAME_testRepositoryConnection, testRepositoryConnection, 1, 1, false);
      ComplexType testRepositoryConnectionResponse = new ComplexType();
      testRepositoryConnectionResponse.elements = outTypes;
      __QNAME_testRepositoryConnectionResponse = new QName("http://images.logic.mobile.ibm.com", "testRepositoryConnectionResponse");
      __ELEM_testRepositoryConnectionResponse = new Element(__QNAME_testRepositoryConnectionResponse, testRepositoryConnectionResponse, 1, 1, false);
      this.typeMap.put("__ELEM_testRepositoryConnection", __ELEM_testRepositoryConnection);
      this.typeMap.put("__ELEM_testRepositoryConnectionResponse", __ELEM_testRepositoryConnectionResponse);
    }
    // Rebuilt on every call because the cached branch leaves this QName null.
    __QNAME_testRepositoryConnection =
        new QName("http://images.logic.mobile.ibm.com", "testRepositoryConnection");
    Operation operation = Operation.newInstance(__QNAME_testRepositoryConnection, __ELEM_testRepositoryConnection, __ELEM_testRepositoryConnectionResponse);
    this.setPropertiesOnOperation(operation);
    // The runtime returns one value per response element, in order, so slot 0 holds the return
    // element.
    returnObjectArray = (Object[]) operation.invoke(inputObjects);
    returnObject = returnObjectArray[0];
    return (String) returnObject;
  }

  public ArrayOf_xsd_string listServerClaimsWithImages() throws RemoteException, JAXRPCException {
    Element[] inputTypes = new Element[0];
    Element __ELEM_listServerClaimsWithImages = null;
    QName __QNAME_listServerClaimsWithImages = null;
    Object[] inputObjects = new Object[0];
    Element[] outTypes = new Element[1];
    Element __ELEM_listServerClaimsWithImagesResponse = null;
    QName __QNAME_listServerClaimsWithImagesResponse = null;
    Object[] returnObjectArray = null;
    Object returnObject = null;

    if (this.typeMap.containsKey("__ELEM_listServerClaimsWithImages")) {
      __ELEM_listServerClaimsWithImages = (Element) this.typeMap.get("__ELEM_listServerClaimsWithImages");
      __ELEM_listServerClaimsWithImagesResponse = (Element) this.typeMap.get("__ELEM_listServerClaimsWithImagesResponse");
    } else {
      QName __QNAME_listServerClaimsWithImagesReturn = new QName("", "listServerClaimsWithImagesReturn");
      // Also registers the string-array complex type in this stub's typeMap and uses it as the
      // type of the return element.
      Element __ELEM_listServerClaimsWithImagesReturn = new Element(__QNAME_listServerClaimsWithImagesReturn, 
		      ArrayOf_xsd_string.populateTypeMap(null, this.typeMap), 0, 1, true);
      outTypes[0] = __ELEM_listServerClaimsWithImagesReturn;
      ComplexType listServerClaimsWithImages = new ComplexType();
      listServerClaimsWithImages.elements = inputTypes;
      __QNAME_listServerClaimsWithImages = new QName("http://images.logic.mobile.ibm.com", "listServerClaimsWithImages");
      __ELEM_listServerClaimsWithImages = new Element(__QNAME_listServerClaimsWithImages, listServerClaimsWithImages, 1, 1, false);
      ComplexType listServerClaimsWithImagesResponse = new ComplexType();
      listServerClaimsWithImagesResponse.elements = outTypes;
      __QNAME_listServerClaimsWithImagesResponse = new QName("http://images.logic.mobile.ibm.com", "listServerClaimsWithImagesResponse");
      __ELEM_listServerClaimsWithImagesResponse = new Element(__QNAME_listServerClaimsWithImagesResponse, listServerClaimsWithImagesResponse, 1, 1, false);
      this.typeMap.put("__ELEM_listServerClaimsWithImages", __ELEM_listServerClaimsWithImages);
      this.typeMap.put("__ELEM_listServerClaimsWithImagesResponse", __ELEM_listServerClaimsWithImagesResponse);
    }
    __QNAME_listServerClaimsWithImages =
        new QName("http://images.logic.mobile.ibm.com", "listServerClaimsWithImages");
    Operation operation = Operation.newInstance(__QNAME_listServerClaimsWithImages, __ELEM_listServerClaimsWithImages, __ELEM_listServerClaimsWithImagesResponse);
    this.setPropertiesOnOperation(operation);
    returnObjectArray = (Object[]) operation.invoke(inputObjects);
    returnObject = returnObjectArray[0];
    ArrayOf_xsd_string result = null;
    // A nil return yields null rather than an empty wrapper; otherwise the runtime's Object array
    // is unpacked by deserialize.
    if (returnObject != null) {
      result = new ArrayOf_xsd_string();
      result.deserialize(returnObject);
    }
    return result;
  }

  /**
   * Sends the bytes and file name in one request and expects no response body, which is why
   * Operation.newInstance gets a null output element.
   */
  public void uploadImage(byte[] _imageData, String _fileName) throws RemoteException, JAXRPCException {
    Element[] inputTypes = new Element[2];
    Element __ELEM_uploadImage = null;
    QName __QNAME_uploadImage = null;
    Object[] inputObjects = new Object[2];

    if (this.typeMap.containsKey("__ELEM_uploadImage")) {
      __ELEM_uploadImage = (Element) this.typeMap.get("__ELEM_uploadImage");

    } else {
      QName __QNAME_imageData = new QName("", "imageData");
      // The bytes are described as a repeated element with no upper bound that is not nillable.
      Element __ELEM_imageData = new Element(__QNAME_imageData, Type.BYTE, 0, -1, false);
      inputTypes[0] = __ELEM_imageData;
      QName __QNAME_fileName = new QName("", "fileName");
      Element __ELEM_fileName = new Element(__QNAME_fileName, Type.STRING, 0, 1, true);
      inputTypes[1] = __ELEM_fileName;
      ComplexType uploadImage = new ComplexType();
      uploadImage.elements = inputTypes;
      __QNAME_uploadImage = new QName("http://images.logic.mobile.ibm.com", "uploadImage");
      __ELEM_uploadImage = new Element(__QNAME_uploadImage, uploadImage, 1, 1, false);
      this.typeMap.put("__ELEM_uploadImage", __ELEM_uploadImage);
    }
    __QNAME_uploadImage = new QName("http://images.logic.mobile.ibm.com", "uploadImage");
    // Argument order must match inputTypes: image data at index 0, file name at index 1.
    inputObjects[0] = _imageData;
    inputObjects[1] = _fileName;
    Operation operation = Operation.newInstance(__QNAME_uploadImage, __ELEM_uploadImage, null);
    this.setPropertiesOnOperation(operation);
    // Any value returned by invoke is ignored, since no response element is described.
    operation.invoke(inputObjects);
    return;
  }

  /**
   * Sends the file name and returns the response's byte sequence cast to byte[]; a null return
   * element yields null.
   */
  public byte[] downloadImage(String _fileName) throws RemoteException, JAXRPCException {
    Element[] inputTypes = new Element[1];
    Element __ELEM_downloadImage = null;
    QName __QNAME_downloadImage = null;
    Object[] inputObjects = new Object[1];
    Element[] outTypes = new Element[1];
    Element __ELEM_downloadImageResponse = null;
    QName __QNAME_downloadImageResponse = null;
    Object[] returnObjectArray = null;
    Object returnObject = null;

    // Request and response Elements are cached together under separate keys, so checking one key
    // is enough.
    if (this.typeMap.containsKey("__ELEM_downloadImage")) {
      __ELEM_downloadImage = (Element) this.typeMap.get("__ELEM_downloadImage");
      __ELEM_downloadImageResponse = (Element) this.typeMap.get("__ELEM_downloadImageResponse");

    } else {
      QName __QNAME_fileName = new QName("", "fileName");
      Element __ELEM_fileName = new Element(__QNAME_fileName, Type.STRING, 0, 1, true);
      inputTypes[0] = __ELEM_fileName;
      QName __QNAME_downloadImageReturn = new QName("", "downloadImageReturn");
      Element __ELEM_downloadImageReturn = new Element(__QNAME_downloadImageReturn, Type.BYTE, 0, -1, false);
      outTypes[0] = __ELEM_downloadImageReturn;
      ComplexType downloadImage = new ComplexType();
      downloadImage.elements = inputTypes;
      __QNAME_downloadImage = new QName("http://images.logic.mobile.ibm.com", "downloadImage");
      __ELEM_downloadImage = new Element(__QNAME_downloadImage, downloadImage, 1, 1, false);
      ComplexType downloadImageResponse = new ComplexType();
      downloadImageResponse.elements = outTypes;
      __QNAME_downloadImageResponse = new QName("http://images.logic.mobile.ibm.com", "downloadImageResponse");
      __ELEM_downloadImageResponse = new Element(__QNAME_downloadImageResponse, downloadImageResponse, 1, 1, false);
      this.typeMap.put("__ELEM_downloadImage", __ELEM_downloadImage);
      this.typeMap.put("__ELEM_downloadImageResponse", __ELEM_downloadImageResponse);
    }
    // Needed for the same reason as in testRepositoryConnection: the cached branch leaves this
    // QName null.
    __QNAME_downloadImage = new QName("http://images.logic.mobile.ibm.com", "downloadImage");
    inputObjects[0] = _fileName;
    Operation operation = Operation.newInstance(__QNAME_downloadImage, __ELEM_downloadImage, __ELEM_downloadImageResponse);
    this.setPropertiesOnOperation(operation);
    returnObjectArray = (Object[]) operation.invoke(inputObjects);
    returnObject = returnObjectArray[0];
    return (byte[]) returnObject;
  }

}
