/*
 * Turns an asynchronous IBMHttpRequest into a blocking call: invoke starts the request and waits
 * on this object until the builder's ConnectionHandler stores a response and notifies it.
 */
package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.core.IBMHttpRequest;

/**
 * CLBaaSConnectionInvocation is only for internal use by Data SDK
 */
final class CLBaaSConnectionInvocation implements ICLConnectionInvocation {

	private final IBMHttpRequest mInvocation;
	private CLConnectionResponse mResponse;

	CLBaaSConnectionInvocation (IBMHttpRequest invocation, CLBaaSConnectionBuilder.ConnectionHandler delegate) {
		this.mInvocation = invocation;
		delegate.setInvocation(this.mInvocation, this);
	}

	@Override
	public synchronized CLConnectionResponse invoke() {
		this.mInvocation.invoke();
		try {
			// wait releases this lock so the synchronized setResponse can run, and looping on the
			// field covers early or spurious wakeups.
			while (this.mResponse == null) {
				this.wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		return this.mResponse;
	}

	synchronized void setResponse(CLConnectionResponse response) {
		this.mResponse = response;
	}
}
