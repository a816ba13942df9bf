/*
 * Holds a service call's parameters, its result and its finish listeners; subclasses name the
 * service method and perform the call.
 */
package net.quavivan.couponperks;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public abstract class SOAPRequest<Result>
{
	/**
	 * Must be set before makeSOAPRequest runs; the signed request also adds pSignature to this
	 * map.
	 */
	public Map<String, Object> parameters;
	public Result result;
	/**
	 * A set, so adding the same listener twice notifies it only once.
	 */
	protected HashSet<OnSOAPRequestFinishListener<Object>> listeners = new HashSet<OnSOAPRequestFinishListener<Object>>();
	
	public abstract String getMethodName();
	public abstract Result makeSOAPRequest();
	
	public void addOnSOAPRequestFinishListener(OnSOAPRequestFinishListener<Object> listener)
	{
		listeners.add(listener);
	}
	
	public Collection<OnSOAPRequestFinishListener<Object>> getListeners()
	{
		return listeners;
	}
}
