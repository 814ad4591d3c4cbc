package com.ibm.mobile.services.core.events;

/**
 * This event is invoked when the PelmeRix context's plugins are fully initialized and ready
 * for use
 */
public class IBMInitializationCompleteEvent extends IBMBaseEvent {

}
