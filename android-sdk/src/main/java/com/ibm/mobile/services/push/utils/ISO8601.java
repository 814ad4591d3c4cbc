/*
 * Writes times in the ISO 8601 form that the push service reads (the internal package's ISO8601).
 */
package com.ibm.mobile.services.push.utils;

public class ISO8601 extends com.ibm.mobile.services.push.internal.utils.ISO8601 {
}
