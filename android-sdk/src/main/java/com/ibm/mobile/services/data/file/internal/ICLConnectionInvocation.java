/*
 * Callback interface whose invoke() yields a CLConnectionResponse.
 */
package com.ibm.mobile.services.data.file.internal;

public interface ICLConnectionInvocation
{
	CLConnectionResponse invoke();
}
